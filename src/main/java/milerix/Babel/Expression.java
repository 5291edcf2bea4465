/*
 * Collects an ordered list of ExpressionNode trees and turns them into source text: each generate
 * call folds the non-null nodes left to right into one string, then, if that string is non-empty,
 * hands it to an ExpressionTemplate set up with the stored return type and evaluator class name
 * and returns the template's output; otherwise it returns an empty string.
 */
package milerix.Babel;

import java.util.ArrayList;
import java.util.List;

public class Expression {
	List<ExpressionNode> tokens = null;
	String  retType = "";
	String evaluatorClassName = "Evaluator";
	
	public Expression()
	{
		tokens = new ArrayList<ExpressionNode>();
	}
	
	public void add(ExpressionNode node)
	{
		tokens.add( node);
		
	}
	
	public List<ExpressionNode> get()
	{
		return tokens;
		
	}
	
	public ExpressionNode getAt(int i)
	{
		return tokens.get(i);
		
	}

	public void setReturnType(String aRetType) {
		retType = aRetType;
	}

	public String getReturnType() {
		return retType;
	}

	public String getEvaluatorClassName() {
		return evaluatorClassName;
	}

	public void setEvaluatorClassName(String evaluatorClassName) {
		this.evaluatorClassName = evaluatorClassName;
	}
	
	public String generate()
	{
		String in = "";
		for(ExpressionNode en : tokens)
		{
			// ExpressionNode.generate returns the accumulated text including its input
			if(en != null)
				in = en.generate(in);
		}
		
		// An empty fold, such as when no nodes were added, skips the template entirely.
		if(!in.isEmpty())
		{
			ExpressionTemplate template = new ExpressionTemplate(retType);
			template.setEvaluatorClassName(evaluatorClassName);
			template.generateEvaluateFunction(in);
			return template.generate();
		}
		else
			return "";
	}
	
	public String generate(String actionName, int modifiedColumnIndex)
	{
		String in = "";
		for(ExpressionNode en : tokens)
		{
			if(en != null)
				in = en.generate(in);
		}
		
		Boolean isNewCol = false;
		// Only the action name derive, matched case-insensitively, marks the result as a new
		// column; any other name leaves isNewCol false.
		if (actionName.equalsIgnoreCase("derive"))
		{
			isNewCol = true;
		}
		if(!in.isEmpty())
		{
			ExpressionTemplate template = new ExpressionTemplate(retType);
			template.setEvaluatorClassName(evaluatorClassName);
			template.generateEvaluateFunction(in, isNewCol, modifiedColumnIndex);
			return template.generate();
		}
		else
			return "";
	}
}
