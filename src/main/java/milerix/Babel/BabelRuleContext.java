package milerix.Babel;

import java.lang.reflect.InvocationTargetException;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * Super class of the parse contexts of BabelParser (Babel.g4, contextSuperClass). The parser is generated
 * without a listener, to keep the committed BabelListener, so this hands each context to that listener's
 * enterX/exitX, X being the context's rule or alternative label.
 */
public class BabelRuleContext extends ParserRuleContext {

	public BabelRuleContext() {
	}

	public BabelRuleContext(ParserRuleContext parent, int invokingStateNumber) {
		super(parent, invokingStateNumber);
	}

	@Override
	public void enterRule(ParseTreeListener listener) {
		dispatch("enter", listener);
	}

	@Override
	public void exitRule(ParseTreeListener listener) {
		dispatch("exit", listener);
	}

	private void dispatch(String event, ParseTreeListener listener) {
		if (!(listener instanceof BabelListener))
			return;
		String name = getClass().getSimpleName();
		try {
			BabelListener.class.getMethod(event + name.substring(0, name.length() - "Context".length()), getClass())
					.invoke(listener, this);
		} catch (NoSuchMethodException e) {
			// a rule whose alternatives are all labelled (expr) has no event of its own
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException)
				throw (RuntimeException) e.getCause();
			throw new IllegalStateException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
