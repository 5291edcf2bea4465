/*
 * Walks an ANTLR parse tree of transform rules and turns each statement into a Program whose
 * expression is Java source text built on a stack, then hands the programs to an executor chosen
 * by job type. Statement handlers such as exitDrop open a Program and set current_context to 1, so
 * the next column names the target. exitDirective switches to 2, where terminals, columns and
 * function names push text fragments that operator and function exits pop and combine, while
 * function arities travel on a second stack. Each column used in an expression is rendered as a
 * parse of cells[location - 1] and cast by comparing its type with a running return-type decision.
 * exitEos files the finished expression and program, and exitProg runs the executor and clears the
 * stacks.
 */
package milerix.Babel;

import com.mongodb.DBObject;

import milerix.Babel.Executor.DataModelTransformExecutor;
import milerix.Babel.Executor.StarSchemaTransformExecutor;
import milerix.tools.config.IWConstants;
import milerix.tools.model.conversion;
import milerix.tools.mongoLogger.MongoDbLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.apache.commons.lang.StringUtils;

/**
 * Listener that turns parsed Babel transform rules into programs and hands
 * them to the matching transform executor.
 */
public class BabelEventListner extends BabelBaseListener {
	private BabelParser parser = null;
	/**
	 * Column metadata: columnLocs maps a name to its location, columnNames maps a location back to
	 * its name, and columnTypes maps a name to its database type string. Locations are one-based,
	 * since the generated code reads cells[location - 1].
	 */
	private Map<String, Integer> columnLocs = null;
	private Map<String, String> columnTypes = null;
	private Map<Integer, String> columnNames = null;
	private String datamodelTableId = null;
	private String cubeId = null;
	private String factName = null;
	/**
	 * Chooses the executor in exitProg: the two data-model job types go to
	 * DataModelTransformExecutor and every other value to StarSchemaTransformExecutor.
	 */
	private IWConstants.TRANSFORM_JOB_TYPE jobType;
	/**
	 * Programs completed by exitEos, in statement order, and executed together in exitProg.
	 */
	private List<Program> programs = new ArrayList<Program>();
	/**
	 * Set by the statement handlers (exitDrop, exitDerive and so on) and reset to null by exitEos;
	 * the column and function handlers dereference it, so they rely on a statement handler having
	 * run first.
	 */
	private Program current_program = null;
	/**
	 * Arity of each function whose call is being built, pushed together with the function name and
	 * popped by exitFunc, so nested calls each see their own count.
	 */
	private Stack<Integer> current_function_no_of_param = new Stack<Integer>();
	/**
	 * Set to 1 by exitFormat and exitSplitter and reset only by init and exitProg; while non-zero,
	 * exitFormallist pushes the counted arity and toString casts are not applied to column
	 * arguments.
	 */
	private int variable_function_parameter_context = 0;
	/**
	 * Operand stack of Java source fragments; leaf handlers push, operator and function exits pop
	 * their operands and push the combined text, leaving one fragment per statement for exitEos.
	 */
	private Stack<ExpressionNode> expressionStack = new Stack<ExpressionNode>();
	/**
	 * 0 outside a statement, 1 while the target column is read, 2 while the expression is read;
	 * most handlers do nothing unless the context is 2.
	 */
	private int current_context = 0;
	/**
	 * Zero unless the rule-number constructor is used; passed to
	 * DataModelTransformExecutor.execute for each program.
	 */
	private int transRuleNum = 0;
	/**
	 * Maps database type names to Java type names; created in init with the MySQL2Java mapping and
	 * used by getTypeConversion and acceptColumn.
	 */
	private conversion typemap = null;
	/**
	 * True when the target column is not among the input columns, which makes acceptColumn derive
	 * the return type from the expression instead of the target's type.
	 */
	private Boolean isNewSource = null;
	/**
	 * Raised by exitPk and handed to DataModelTransformExecutor in exitProg.
	 */
	private Boolean isPrimaryKey = false;
	/**
	 * Java type name the expression is expected to produce; empty until a typed function or the
	 * first expression column sets it, then used by acceptColumn to pick casts.
	 */
	private String currentRetTypeDecision = "";
	private String jobId = "";
	private DBObject datamodelTablesObj = null;
	/**
	 * Java numeric type names that acceptColumn treats as interchangeable through a cast.
	 */
	final List<String> mathsOp = Arrays.asList("Integer", "Long", "Float", "Double");
	/**
	 * Database type names that acceptColumn promotes to a DECIMAL return type with a Double
	 * decision when such a column decides the type.
	 */
	final List<String> mathsOpDB = Arrays.asList("NUMBER", "INT", "INTEGER", "SMALLINT", "MEDIUMINT", "BIGINT", "LONG", "FLOAT", "DOUBLE", "DECIMAL", "BINARY_FLOAT", "BINARY_DOUBLE", "TINYINT", "BYTEINT");
	final List<String> stringOp = Arrays.asList("String");
	/**
	 * Text of the second splitcondition argument, recorded in exitFunc and passed to
	 * DataModelTransformExecutor.
	 */
	private String num_split_param = "";
	/**
	 * Set by the date-difference and longFromDate handlers so that acceptColumn gives a
	 * non-numeric column an empty cast rather than rejecting it with null; cleared at each
	 * statement end.
	 */
	private Boolean strToNumConversion = false;

	private static final MongoDbLogger LOGGER = new MongoDbLogger(BabelBaseListener.class.getName());

	/**
	 * Fixed arity of each built-in, pushed onto current_function_no_of_param by the name handlers
	 * so exitFunc knows how many operands to pop; format and splitcondition rely on exitFormallist
	 * for their count.
	 */
	private Map<String, Integer> ParamNoMap = new HashMap<String, Integer>() {{
		put("Math.abs", 1);
		put("Math.exp", 1);
		put("Math.pow", 2);
		put("Math.log10", 1);
		put("Math.log", 1);
		put("Math.ceil", 1);
		put("Math.ln", 1);
		put("Math.sqrt", 1);
		put("Math.floor", 1);
		put("getDate", 2);
		put("addInterval", 7);
		put("subInterval", 7);
		put("getTime", 1);
		put("dateDiff", 2);
		put("getMonth", 1);
		put("getMonthName", 1);
		put("getYear", 1);
		put("getDay", 1);
		put("getDayOfWeek", 1);
		put("getWeekNumber", 1);
		put("getQuarter", 1);
		put("formatDate", 2);
		put("trim", 1);
		put("upper", 1);
		put("lower", 1);
		put("left", 2);
		put("right", 2);
		put("format", 2);
		put("substr", 3);
		put("contains", 2);
		put("extractmatchgroup", 3);
		put("convertInt", 1);
		put("convertDouble", 1);
		put("convertFloat", 1);
		put("convertLong", 1);
		put("format", 1);
		put("uuid", 0);
		put("pk", 0);
		put("today", 0);
		put("splitcondition", 2);
		put("daysBetween", 2);
		put("daysSince", 1);
		put("monthsBetween", 2);
		put("monthsSince", 1);
		put("yearsBetween", 2);
		put("yearsSince", 1);
		put("isTodayBetween", 2);
		put("isTodayBefore", 1);
		put("isTodayAfter", 1);
		put("isToday", 1);
		put("longFromDate", 1);
		put("equals", 2);
	}};

	private Map<String, String> mapJava2MySQL = new HashMap<String, String>() {{
		put("Double", "DOUBLE");
		put("Float", "FLOAT");
		put("Integer", "INT");
		put("Long", "BIGINT");
		put("Boolean", "BOOLEAN");
		put("String", "VARCHAR");
		put("byte[]", "BLOB");
	}};


	/**
	 * Creates a listener for a data model table transform.
	 */
	public BabelEventListner(BabelParser parser
			, Map<String, String> acolTypes
			, Map<Integer, String> acolNameFromLocs
			, Map<String, Integer> acolLocsFromName,
							 String aSourceId,
							 IWConstants.TRANSFORM_JOB_TYPE aJobType, DBObject aDatamodelTablesObj, String aJobId) throws Exception {

		this.parser = parser;
		this.columnTypes = acolTypes;
		this.columnNames = acolNameFromLocs;
		this.columnLocs = acolLocsFromName;
		this.datamodelTableId = aSourceId;
		this.jobType = aJobType;
		this.datamodelTablesObj = aDatamodelTablesObj;
		this.jobId = aJobId;
		init();

	}


	/**
	 * Creates a listener for a data model table transform along with the rule number.
	 */
	public BabelEventListner(BabelParser parser
			, Map<String, String> acolTypes
			, Map<Integer, String> acolNameFromLocs
			, Map<String, Integer> acolLocsFromName,
							 String aSourceId,
							 IWConstants.TRANSFORM_JOB_TYPE aJobType, DBObject aDatamodelTablesObj, String aJobId, int transRuleNum) throws Exception {

		this.parser = parser;
		this.columnTypes = acolTypes;
		this.columnNames = acolNameFromLocs;
		this.columnLocs = acolLocsFromName;
		this.datamodelTableId = aSourceId;
		this.jobType = aJobType;
		this.datamodelTablesObj = aDatamodelTablesObj;
		this.jobId = aJobId;
		// The only constructor that records a rule number; the other two leave transRuleNum at
		// zero.
		this.transRuleNum = transRuleNum;
		init();

	}


	/**
	 * Creates a listener for a cube fact transform.
	 */
	public BabelEventListner(BabelParser parser
			, Map<String, String> acolTypes
			, Map<Integer, String> acolNameFromLocs
			, Map<String, Integer> acolLocsFromName
			, String aCubeId, String afactName, IWConstants.TRANSFORM_JOB_TYPE aJobType, String aJobId) throws Exception {

		this.parser = parser;
		this.columnTypes = acolTypes;
		this.columnNames = acolNameFromLocs;
		this.columnLocs = acolLocsFromName;
		// Leaves datamodelTableId and datamodelTablesObj null; exitProg passes those only to
		// DataModelTransformExecutor, chosen by job type.
		this.cubeId = aCubeId;
		this.factName = afactName;
		this.jobType = aJobType;
		this.jobId = aJobId;
		init();
	}

	/**
	 * Resets per-parse state; the constructors call it after storing their arguments, and it
	 * builds the type map that getTypeConversion and acceptColumn depend on.
	 */
	public void init() {
		current_program = null;
		isNewSource = false;
		typemap = new conversion(conversion.TypeMapping.MySQL2Java);
		currentRetTypeDecision = "";
		variable_function_parameter_context = 0;
		num_split_param = "";

		// The asserts run only when the JVM enables assertions; they check that no operands or
		// arities are left over from an earlier walk.
		assert (current_function_no_of_param.empty());
		assert (expressionStack.empty());
	}

	/**
	 * This method pops 2 operands and pushes back the binary expression
	 * combining them with the operator.
	 *
	 * @param op
	 */
	protected void exitRealArithmeticExpression(String op) {
		// Right is popped first because it was pushed last; popping in the other order would swap
		// the operands of -, / and the comparisons.
		ExpressionNode right = expressionStack.pop();
		ExpressionNode left = expressionStack.pop();

		// Parenthesizing keeps grouping when results nest: 1 + 2 then * 3 gives "((1 + 2) * 3)".
		expressionStack.push(new ExpressionNode("(" + left.getType() + " " + op + " " + right.getType() + ")"));
	}

	/**
	 * When we see a <Polarize>, we simply add the sign to the sub-expression
	 * top of the stack.
	 *
	 * This method pops out one expression from stack and pushes it back.
	 *
	 */
	@Override
	public void exitPolarize(BabelParser.PolarizeContext ctx) {
		ExpressionNode unpolarized_expr = expressionStack.pop();
		// The first child holds the sign, so "-" on top of "(a + b)" yields "-(a + b)".
		expressionStack.push(new ExpressionNode(ctx.getChild(0).getText() + unpolarized_expr.getType()));
	}

	@Override
	public void enterProg(BabelParser.ProgContext ctx) {
		// Each program starts outside any statement, so terminals are ignored until a directive
		// switches to expression context.
		current_context = 0;
	}

	@Override
	public void exitProg(BabelParser.ProgContext ctx) {

		// Only TRANSFORM_DW_LOCAL and TRANSFORM_DW_MR take the data-model path; the return-type
		// decision and split parameter passed here are those left by the last statement.
		if ((jobType.equals(IWConstants.TRANSFORM_JOB_TYPE.TRANSFORM_DW_LOCAL)) || (jobType.equals(IWConstants.TRANSFORM_JOB_TYPE.TRANSFORM_DW_MR))) {
			DataModelTransformExecutor e = new DataModelTransformExecutor(isNewSource, jobType,
					datamodelTableId, isPrimaryKey, currentRetTypeDecision, jobId, datamodelTablesObj, num_split_param);
			// The data-model executor runs once per program, each with the same rule number, in
			// the order the statements were parsed.
			for (Program p : programs) {
				e.execute(p, transRuleNum);
			}

		} else {
			// The star-schema executor receives the whole program list in one call.
			StarSchemaTransformExecutor e = new StarSchemaTransformExecutor(jobId, cubeId, factName, currentRetTypeDecision);
			e.execute(programs);
		}

		// Clearing after execution lets the listener be walked again without leftover operands,
		// arities or split state.
		expressionStack.clear();
		assert (expressionStack.empty());
		current_function_no_of_param.clear();
		assert (current_function_no_of_param.empty());
		variable_function_parameter_context = 0;
		num_split_param = "";
	}

	@Override
	public void exitDirective(BabelParser.DirectiveContext ctx) {
		// The directive follows the target column, so from here on columns and literals are
		// treated as expression operands.
		current_context = 2;
	}

	@Override
	public void exitEos(BabelParser.EosContext ctx) {
		// A statement without an expression leaves the stack empty and its program gets no node;
		// otherwise the single remaining fragment is the whole expression.
		if (!expressionStack.empty()) {
			Expression e = current_program.getExpression();
			ExpressionNode node = expressionStack.pop();
			e.add(node);
		}
		// The program is filed even when empty so every statement reaches the executor.
		programs.add(current_program);
		current_program = null;
		// strToNumConversion must not leak into the next statement, or string columns there would
		// escape rejection in acceptColumn.
		strToNumConversion = false;

		// Back to statement level, so literals between statements are ignored.
		current_context = 0;
	}

	@Override
	public void enterShortifelse(BabelParser.ShortifelseContext ctx) {
		// Forces expression context so the condition and both branches are pushed even if no
		// directive has switched it yet.
		if (current_context != 2)
			current_context = 2;
	}

	@Override
	public void exitShortifelse(BabelParser.ShortifelseContext ctx) {
		if (current_context == 2) {
			// The operands come off in reverse push order: false branch, then true branch, then
			// condition, giving "cond ? a : b".
			ExpressionNode iffalse = expressionStack.pop();
			ExpressionNode iftrue = expressionStack.pop();
			ExpressionNode condition = expressionStack.pop();
			expressionStack.push(new ExpressionNode(condition.getType() + " ? " + iftrue.getType() + " : " + iffalse.getType()));
		}
	}

	@Override
	public void exitComparege(BabelParser.ComparegeContext ctx) {
		// Comparisons reuse the binary helper, so a >= b becomes the text "(a >= b)".
		exitRealArithmeticExpression(">=");
	}

	@Override
	public void exitComparele(BabelParser.CompareleContext ctx) {
		exitRealArithmeticExpression("<=");
	}

	@Override
	public void exitComparel(BabelParser.ComparelContext ctx) {
		exitRealArithmeticExpression("<");
	}

	@Override
	public void exitCompareg(BabelParser.ComparegContext ctx) {
		exitRealArithmeticExpression(">");
	}

	@Override
	public void exitCompareeq(BabelParser.CompareeqContext ctx) {
		exitRealArithmeticExpression("==");
	}

	@Override
	public void exitCompareneq(BabelParser.CompareneqContext ctx) {
		exitRealArithmeticExpression("!=");
	}

	/**
	 * This method pops 2 nos and pushes the difference.
	 */
	@Override
	public void exitSububtraction(BabelParser.SububtractionContext ctx) {
		exitRealArithmeticExpression("-");
	}

	/**
	 * This method pops 2 nos and pushes the sum.
	 */
	@Override
	public void exitAddition(BabelParser.AdditionContext ctx) {
		exitRealArithmeticExpression("+");
	}

	@Override
	public void exitMultiplication(BabelParser.MultiplicationContext ctx) {
		exitRealArithmeticExpression("*");
	}

	@Override
	public void exitDivision(BabelParser.DivisionContext ctx) {
		exitRealArithmeticExpression("/");
	}

	/**
	 * In the target position, this method sets the program's source column
	 * and its return type.
	 * Inside an expression, it pushes the column value converted and cast
	 * to the expression's type.
	 */

	@Override
	public void exitColumnID(BabelParser.ColumnIDContext ctx) {
		// In the target position no code is pushed; the column only sets the program's source and,
		// for an existing column, its return type.
		if (current_context == 1) {
			String col_name = ctx.getText();
			if (columnLocs.containsKey(col_name)) {
				int col_loc = columnLocs.get(col_name);
				String col_type = columnTypes.get(col_name);
				isNewSource = false;
				current_program.setSource(col_loc);
				current_program.setNewSourceName(col_name);

				Expression e = current_program.getExpression();
				e.setReturnType(col_type);
			} else {
				// A name not among the inputs gets the location after the last one, so with five
				// input columns the new source is 6.
				int col_loc = columnLocs.size() + 1;
				isNewSource = true;
				// Clearing the decision lets the first function or column in the expression fix
				// the return type.
				currentRetTypeDecision = "";
				current_program.setSource(col_loc);
				current_program.setNewSourceName(col_name);
			}
		} else if (current_context == 2) {
			String col_name = ctx.getText();
			// A name missing from columnLocs gives a null location, and unboxing it into col_loc
			// throws NullPointerException.
			int col_loc = columnLocs.get(col_name);
			String col_type = columnTypes.get(col_name);
			// Subtracting one turns the one-based location into the cells index, so location 3 of
			// an INT column reads cells[2].
			String col = getTypeConversion(col_type, col_loc - 1);
			String cast = acceptColumn(col_loc, col_type, ctx);
			// A null cast means acceptColumn found the column's type unusable for the expression's
			// return type.
			if (cast == null) {
				throw new IllegalArgumentException();
			}
			if (!cast.isEmpty()) {
				// A numeric cast string is never prepended. A numeric cast wraps the parsed value in its
				// box and unboxes it to the primitive, so "(Double)" turns
				// (Integer.parseInt(cells[2])) into new
				// Double((Integer.parseInt(cells[2]))).doubleValue(). A toString cast wraps the
				// parsed value in that call, except in format's arguments, where "%f" takes the
				// number.
				if (cast.equals(("(Double)"))) {
					col = "new Double(" + col + ").doubleValue()";
				} else if (cast.equals(("(Integer)"))) {
					col = "new Integer((int) " + col + ").intValue()";
				} else if (cast.equals(("(Long)"))) {
					col = "new Long((long) " + col + ").longValue()";
				} else if (cast.equals(("(Float)"))) {
					col = "new Float(" + col + ").floatValue()";
				} else if (cast.endsWith(".toString") && variable_function_parameter_context == 0) {
					col = cast + "(" + col + ")";
				}

			}
			// The converted, possibly cast, column read is pushed as an operand.
			expressionStack.push(new ExpressionNode(col));
		}
	}

	@Override
	public void exitColumnINT(BabelParser.ColumnINTContext ctx) {
		if (current_context == 1) {
			// The rule text carries one leading character before the location number, which is
			// dropped before parsing; the location is then mapped to a name.
			String col_name = columnNames.get(Integer.parseInt((ctx.getText().substring(1))));
			if (columnLocs.containsKey(col_name)) {
				int col_loc = columnLocs.get(col_name);
				String col_type = columnTypes.get(col_name);
				isNewSource = false;
				current_program.setSource(col_loc);
				current_program.setNewSourceName(col_name);

				Expression e = current_program.getExpression();
				e.setReturnType(col_type);
			} else {
				// As in exitColumnID, an unknown column gets the location after the last input
				// column and clears the return-type decision.
				int col_loc = columnLocs.size() + 1;
				isNewSource = true;
				currentRetTypeDecision = "";
				current_program.setSource(col_loc);
			}
		} else if (current_context == 2) {
			// Expression use mirrors exitColumnID, with the name found from the location in the
			// rule text.
			String col_name = columnNames.get(Integer.parseInt((ctx.getText().substring(1))));
			int col_loc = columnLocs.get(col_name);
			String col_type = columnTypes.get(col_name);
			String col = getTypeConversion(col_type, col_loc - 1);
			String cast = acceptColumn(col_loc, col_type, ctx);
			if (cast == null) {
				throw new IllegalArgumentException();
			}
			if (!cast.isEmpty()) {
				if (cast.equals(("(Double)"))) {
					col = "new Double(" + col + ").doubleValue()";
				} else if (cast.equals(("(Integer)"))) {
					col = "new Integer((int) " + col + ").intValue()";
				} else if (cast.equals(("(Long)"))) {
					col = "new Long((long) " + col + ").longValue()";
				} else if (cast.equals(("(Float)"))) {
					col = "new Float(" + col + ").floatValue()";
				} else if (cast.endsWith(".toString") && variable_function_parameter_context == 0) {
					col = cast + "(" + col + ")";
				}

			}
			expressionStack.push(new ExpressionNode(col));
		}
	}


	@Override
	public void exitStringterminal(BabelParser.StringterminalContext ctx) {
		// Literals are pushed verbatim as Java source, and only inside expressions.
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode(ctx.getText()));
		}
	}

	@Override
	public void exitFloatterminal(BabelParser.FloatterminalContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode(ctx.getText()));
		}
	}

	@Override
	public void exitIntegerterminal(BabelParser.IntegerterminalContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode(ctx.getText()));
		}
	}

	@Override
	public void exitColterminal(BabelParser.ColterminalContext ctx) {
		if (current_context == 2) {
			ExpressionNode column = expressionStack.pop();
			expressionStack.push(column);
		}
	}

	@Override
	public void exitFunc(BabelParser.FuncContext ctx) {
		if (current_context == 2) {
			// Operands sit above the function name on the stack, so the name is popped last; a
			// missing arity entry makes this pop throw EmptyStackException.
			int no_of_param = current_function_no_of_param.pop();
			if (no_of_param == 0) {
				ExpressionNode function = expressionStack.pop();
				expressionStack.push(new ExpressionNode(function.getType() + "()"));
			} else if (no_of_param == 1) {
				ExpressionNode parameter = expressionStack.pop();
				ExpressionNode function = expressionStack.pop();
				expressionStack.push(new ExpressionNode(function.getType() + "(" + parameter.getType() + ")"));
			} else if (no_of_param == 2) {
				ExpressionNode parameter2 = expressionStack.pop();
				ExpressionNode parameter1 = expressionStack.pop();
				ExpressionNode function = expressionStack.pop();
				// A two-argument splitcondition is rewritten into a split on the program's own
				// source cell: source 4 gives "cells[3].split(p1,p2)".
				if (function.getType().equals("splitcondition")) {
					ExpressionNode expr = new ExpressionNode("cells[" + (current_program.getSource() - 1) + "].split(" + parameter1.getType() + "," + parameter2.getType() + ")");
					// The raw text of the second argument is kept for the data-model executor.
					num_split_param = parameter2.getType();
					expressionStack.push(expr);
				} else {
					expressionStack.push(new ExpressionNode(function.getType() + "(" + parameter1.getType() + "," + parameter2.getType() + ")"));
				}
			} else if (no_of_param == 3) {
				ExpressionNode parameter3 = expressionStack.pop();
				ExpressionNode parameter2 = expressionStack.pop();
				ExpressionNode parameter1 = expressionStack.pop();
				ExpressionNode function = expressionStack.pop();
				expressionStack.push(new ExpressionNode(function.getType() + "(" + parameter1.getType() + "," + parameter2.getType() + "," + parameter3.getType() + ")"));
			} else {
				// Calls with more than three operands pop them last-first into a list.
				ArrayList<String> params = new ArrayList<String> ();
				for (int i = 0; i < no_of_param; i++) {
					ExpressionNode parameter = expressionStack.pop();
					params.add(parameter.getType());
				}
				ExpressionNode function = expressionStack.pop();
				// Reversing restores source order, so four operands a, b, c, d popped as d, c, b,
				// a render as "f(a,b,c,d)".
				Collections.reverse(params);
				expressionStack.push(new ExpressionNode(function.getType() + "(" + StringUtils.join(params.toArray(), ',') + ")"));
			}
		}
	}

	@Override
	public void exitFormallist(BabelParser.FormallistContext ctx) {
		if (current_context == 2) {
			// Only variable-arity calls count here, since fixed-arity names pushed their count
			// already; with n parameters there are 2n - 1 children, so 5 children give 5 - 2 = 3.
			if (variable_function_parameter_context != 0) {
				// children are parameters separated by commas
				current_function_no_of_param.push(ctx.getChildCount() - (ctx.getChildCount() - 1) / 2);
			}
		}
	}

	@Override
	public void exitFloor(BabelParser.FloorContext ctx) {
		if (current_context == 2) {
			// Each name handler follows the same pattern: push the Java call name, then push its
			// arity from ParamNoMap for exitFunc to pop.
			expressionStack.push(new ExpressionNode("Math.floor"));
			current_function_no_of_param.push(ParamNoMap.get("Math.floor"));
		}
	}

	@Override
	public void exitAbs(BabelParser.AbsContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("Math.abs"));
			current_function_no_of_param.push(ParamNoMap.get("Math.abs"));
		}
	}

	@Override
	public void exitExp(BabelParser.ExpContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("Math.exp"));
			current_function_no_of_param.push(ParamNoMap.get("Math.exp"));
		}
	}

	@Override
	public void exitPow(BabelParser.PowContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("Math.pow"));
			current_function_no_of_param.push(ParamNoMap.get("Math.pow"));
		}
	}

	@Override
	public void exitLog(BabelParser.LogContext ctx) {
		if (current_context == 2) {
			// The rule named log maps to Math.log10, while ln maps to Math.log below.
			expressionStack.push(new ExpressionNode("Math.log10"));
			current_function_no_of_param.push(ParamNoMap.get("Math.log10"));
		}
	}

	@Override
	public void exitCeil(BabelParser.CeilContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("Math.ceil"));
			current_function_no_of_param.push(ParamNoMap.get("Math.ceil"));
		}
	}

	@Override
	public void exitLn(BabelParser.LnContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("Math.log"));
			current_function_no_of_param.push(ParamNoMap.get("Math.log"));
		}
	}

	@Override
	public void exitSqrt(BabelParser.SqrtContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("Math.sqrt"));
			current_function_no_of_param.push(ParamNoMap.get("Math.sqrt"));
		}
	}

	/**
	 * This method pops 2 nos and pushes the result of modulo.
	 */
	@Override
	public void exitModulo(BabelParser.ModuloContext ctx) {
		exitRealArithmeticExpression("%");
	}

	@Override
	public void exitDate(BabelParser.DateContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("getDate"));
			current_function_no_of_param.push(ParamNoMap.get("getDate"));
			// Date-producing functions set a "Date" decision, which is in neither stringOp nor
			// mathsOp, so acceptColumn adds no cast to later expression columns.
			currentRetTypeDecision = "Date";
			Expression e = current_program.getExpression();
			e.setReturnType("DATE");
		}
	}

	@Override
	public void exitAddinterval(BabelParser.AddintervalContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("addInterval"));
			current_function_no_of_param.push(ParamNoMap.get("addInterval"));
			currentRetTypeDecision = "Date";
			Expression e = current_program.getExpression();
			e.setReturnType("DATE");
		}
	}

	@Override
	public void exitSubinterval(BabelParser.SubintervalContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("subInterval"));
			current_function_no_of_param.push(ParamNoMap.get("subInterval"));
			currentRetTypeDecision = "Date";
			Expression e = current_program.getExpression();
			e.setReturnType("DATE");
		}
	}

	@Override
	public void exitTime(BabelParser.TimeContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("getTime"));
			current_function_no_of_param.push(ParamNoMap.get("getTime"));
		}
	}

	@Override
	public void exitDatediff(BabelParser.DatediffContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("dateDiff"));
			current_function_no_of_param.push(ParamNoMap.get("dateDiff"));
		}
	}

	@Override
	public void exitDaysbetween(BabelParser.DaysbetweenContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("daysBetween"));
			current_function_no_of_param.push(ParamNoMap.get("daysBetween"));
			Expression e = current_program.getExpression();
			// Date differences produce a Long, stored as BIGINT, and enable strToNumConversion so
			// date text columns are accepted as arguments.
			e.setReturnType("BIGINT");
			currentRetTypeDecision = "Long";
			// strToNumConversion stays on until the current statement ends.
			strToNumConversion = true;
		}
	}

	@Override
	public void exitDayssince(BabelParser.DayssinceContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("daysSince"));
			current_function_no_of_param.push(ParamNoMap.get("daysSince"));
			Expression e = current_program.getExpression();
			e.setReturnType("BIGINT");
			currentRetTypeDecision = "Long";
			strToNumConversion = true;
		}
	}

	@Override
	public void exitMonthsbetween(BabelParser.MonthsbetweenContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("monthsBetween"));
			current_function_no_of_param.push(ParamNoMap.get("monthsBetween"));
			Expression e = current_program.getExpression();
			e.setReturnType("BIGINT");
			currentRetTypeDecision = "Long";
			strToNumConversion = true;
		}
	}

	@Override
	public void exitMonthssince(BabelParser.MonthssinceContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("monthsSince"));
			current_function_no_of_param.push(ParamNoMap.get("monthsSince"));
			Expression e = current_program.getExpression();
			e.setReturnType("BIGINT");
			currentRetTypeDecision = "Long";
			strToNumConversion = true;
		}
	}

	@Override
	public void exitYearsbetween(BabelParser.YearsbetweenContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("yearsBetween"));
			current_function_no_of_param.push(ParamNoMap.get("yearsBetween"));
			Expression e = current_program.getExpression();
			e.setReturnType("BIGINT");
			currentRetTypeDecision = "Long";
			strToNumConversion = true;
		}
	}

	@Override
	public void exitYearssince(BabelParser.YearssinceContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("yearsSince"));
			current_function_no_of_param.push(ParamNoMap.get("yearsSince"));
			Expression e = current_program.getExpression();
			e.setReturnType("BIGINT");
			currentRetTypeDecision = "Long";
			strToNumConversion = true;
		}
	}

	@Override
	public void exitMonth(BabelParser.MonthContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("getMonth"));
			current_function_no_of_param.push(ParamNoMap.get("getMonth"));
		}
	}

	@Override
	public void exitMonthname(BabelParser.MonthnameContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("getMonthName"));
			current_function_no_of_param.push(ParamNoMap.get("getMonthName"));
		}
	}

	@Override
	public void exitYear(BabelParser.YearContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("getYear"));
			current_function_no_of_param.push(ParamNoMap.get("getYear"));
		}
	}

	@Override
	public void exitDay(BabelParser.DayContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("getDay"));
			current_function_no_of_param.push(ParamNoMap.get("getDay"));
		}
	}

	@Override
	public void exitDayofweek(BabelParser.DayofweekContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("getDayOfWeek"));
			current_function_no_of_param.push(ParamNoMap.get("getDayOfWeek"));
		}
	}

	@Override
	public void exitWeeknumber(BabelParser.WeeknumberContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("getWeekNumber"));
			current_function_no_of_param.push(ParamNoMap.get("getWeekNumber"));
		}
	}

	@Override
	public void exitQuarter(BabelParser.QuarterContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("getQuarter"));
			current_function_no_of_param.push(ParamNoMap.get("getQuarter"));
		}
	}

	@Override
	public void exitFormatdate(BabelParser.FormatdateContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("formatDate"));
			current_function_no_of_param.push(ParamNoMap.get("formatDate"));
		}
	}

	@Override
	public void exitTrim(BabelParser.TrimContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("trim"));
			current_function_no_of_param.push(ParamNoMap.get("trim"));
		}
	}

	@Override
	public void exitUpper(BabelParser.UpperContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("upper"));
			current_function_no_of_param.push(ParamNoMap.get("upper"));
		}
	}

	@Override
	public void exitLower(BabelParser.LowerContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("lower"));
			current_function_no_of_param.push(ParamNoMap.get("lower"));
		}
	}

	@Override
	public void exitLeft(BabelParser.LeftContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("left"));
			current_function_no_of_param.push(ParamNoMap.get("left"));
		}
	}

	@Override
	public void exitRight(BabelParser.RightContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("right"));
			current_function_no_of_param.push(ParamNoMap.get("right"));
		}
	}

	@Override
	public void exitSubstr(BabelParser.SubstrContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("substr"));
			current_function_no_of_param.push(ParamNoMap.get("substr"));
		}
	}

	@Override
	public void exitUuid(BabelParser.UuidContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("uuid"));
			current_function_no_of_param.push(ParamNoMap.get("uuid"));
			Expression e = current_program.getExpression();
			e.setReturnType("VARCHAR");
			currentRetTypeDecision = "String";
		}
	}

	@Override
	public void exitPk(BabelParser.PkContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("pk"));
			current_function_no_of_param.push(ParamNoMap.get("pk"));
			Expression e = current_program.getExpression();
			e.setReturnType("VARCHAR");
			// pk yields a string key and marks the transform as producing a primary key for the
			// data-model executor.
			isPrimaryKey = true;
			currentRetTypeDecision = "String";
		}
	}

	@Override
	public void exitToday(BabelParser.TodayContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("today"));
			current_function_no_of_param.push(ParamNoMap.get("today"));
			Expression e = current_program.getExpression();
			e.setReturnType("VARCHAR");
			currentRetTypeDecision = "String";
		}
	}

	@Override
	public void exitLongfromdate(BabelParser.LongfromdateContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("longFromDate"));
			current_function_no_of_param.push(ParamNoMap.get("longFromDate"));
			Expression e = current_program.getExpression();
			e.setReturnType("BIGINT");
			currentRetTypeDecision = "Long";
			strToNumConversion = true;
		}
	}

	@Override
	public void exitConvertint(BabelParser.ConvertintContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("convertInt"));
			current_function_no_of_param.push(ParamNoMap.get("convertInt"));
		}
	}

	@Override
	public void exitConvertdouble(BabelParser.ConvertdoubleContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("convertDouble"));
			current_function_no_of_param.push(ParamNoMap.get("convertDouble"));
		}
	}

	@Override
	public void exitConvertfloat(BabelParser.ConvertfloatContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("convertFloat"));
			current_function_no_of_param.push(ParamNoMap.get("convertFloat"));
		}
	}

	@Override
	public void exitConvertlong(BabelParser.ConvertlongContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("convertLong"));
			current_function_no_of_param.push(ParamNoMap.get("convertLong"));
		}
	}

	@Override
	public void exitIstodaybetween(BabelParser.IstodaybetweenContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("isTodayBetween"));
			current_function_no_of_param.push(ParamNoMap.get("isTodayBetween"));
		}
	}

	@Override
	public void exitIstodayafter(BabelParser.IstodayafterContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("isTodayAfter"));
			current_function_no_of_param.push(ParamNoMap.get("isTodayAfter"));
		}
	}

	@Override
	public void exitIstodaybefore(BabelParser.IstodaybeforeContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("isTodayBefore"));
			current_function_no_of_param.push(ParamNoMap.get("isTodayBefore"));
		}
	}

	@Override
	public void exitIstoday(BabelParser.IstodayContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("isToday"));
			current_function_no_of_param.push(ParamNoMap.get("isToday"));
		}
	}

	@Override
	public void exitExtractmatchgroup(BabelParser.ExtractmatchgroupContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("extractmatchgroup"));
			current_function_no_of_param.push(ParamNoMap.get("extractmatchgroup"));
		}
	}

	@Override
	public void exitContains(BabelParser.ContainsContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("contains"));
			current_function_no_of_param.push(ParamNoMap.get("contains"));
		}
	}

	@Override
	public void exitEquals(BabelParser.EqualsContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("equals"));
			current_function_no_of_param.push(ParamNoMap.get("equals"));
		}
	}

	@Override
	public void exitFormat(BabelParser.FormatContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("String.format"));
			// No arity is pushed here; exitFormallist counts the arguments because the flag is
			// set, and the flag also stops toString casts from wrapping column arguments.
			variable_function_parameter_context = 1;
			currentRetTypeDecision = "String";
			Expression e = current_program.getExpression();
			e.setReturnType("VARCHAR");
		}
	}

	@Override
	public void exitSplitter(BabelParser.SplitterContext ctx) {
		if (current_context == 2) {
			expressionStack.push(new ExpressionNode("splitcondition"));
			// Like format, the argument count comes from exitFormallist; exitFunc then rewrites
			// the two-argument form into a split of the source cell.
			variable_function_parameter_context = 1;
		}
	}

	@Override
	public void exitDrop(BabelParser.DropContext ctx) {
		// Setting context 1 makes the next column the program's target; each statement handler
		// only names its program and attaches an empty Expression.
		Program p = new Program();
		current_program = p;
		current_context = 1;
		p.setExpression(new Expression());
		current_program.setName("Drop");
	}

	@Override
	public void exitRemoverows(BabelParser.RemoverowsContext ctx) {
		Program p = new Program();
		current_program = p;
		current_context = 1;
		p.setExpression(new Expression());
		current_program.setName("Removerows");
	}

	@Override
	public void exitRename(BabelParser.RenameContext ctx) {
		Program p = new Program();
		current_program = p;
		current_context = 1;

		p.setExpression(new Expression());
		current_program.setName("Rename");
	}

	@Override
	public void exitReplace(BabelParser.ReplaceContext ctx) {
		Program p = new Program();
		current_program = p;
		current_context = 1;
		p.setExpression(new Expression());
		current_program.setName("Replace");
	}

	@Override
	public void exitDerive(BabelParser.DeriveContext ctx) {
		Program p = new Program();
		current_program = p;
		current_context = 1;
		p.setExpression(new Expression());
		current_program.setName("Derive");
	}

	@Override
	public void exitSplit(BabelParser.SplitContext ctx) {
		Program p = new Program();
		current_program = p;
		current_context = 1;
		p.setExpression(new Expression());
		current_program.setName("Split");
	}

	@Override
	public void exitConcat(BabelParser.ConcatContext ctx) {
		Program p = new Program();
		current_program = p;
		current_context = 1;
		p.setExpression(new Expression());
		current_program.setName("Concat");
	}

	@Override
	public void visitErrorNode(ErrorNode node) {
		// Throwing aborts the walk at the first syntax error, so no program reaches an executor.
		System.out.println("\nSomething went wrong here: " + node.getText());
		throw new IllegalArgumentException(node.getText());
	}

	private String getTypeConversion(String baseType, int col) {
		// The database type is first mapped to a Java type; the Java type picks how the cell text
		// is parsed.
		String protoType = typemap.get(baseType);
		String ret = "";
		// A Double column at index 2 becomes "(Double.parseDouble(cells[2]))"; string and Decimal
		// columns read the raw cell text.
		if (protoType.equals("Double")) {
			ret = "(Double.parseDouble(cells[" + col + "]))";
		} else if (protoType.equals("Float")) {
			ret = "(Float.parseFloat(cells[" + col + "]))";
		} else if (protoType.equals("Integer")) {
			ret = "(Integer.parseInt(cells[" + col + "]))";
		} else if (protoType.equals("Long")) {
			ret = "(Long.parseLong(cells[" + col + "]))";
		} else if (protoType.equals("Boolean")) {
			ret = "(Boolean.parseBoolean(cells[" + col + "]))";
		} else if (protoType.equals("String")) {
			ret = "(cells[" + col + "])";
		} else if (protoType.equals("byte[]")) {
			ret = "(ByteString.copyFromUtf8(cells[" + col + "]))";
		} else if (protoType.equals("Decimal")) {
			ret = "(cells[" + col + "])";
		}
		// A Java type outside the listed ones yields an empty string, which exitColumnID would
		// push as an empty operand.
		return ret;
	}

	/**
	 * Returns the cast to apply to an input column, an empty string for none,
	 * or null when the column type cannot be used in the expression.
	 */
	private String acceptColumn(int col, String type, ParserRuleContext ctx) {
		// Empty means no cast is needed; the decision is taken against the expression's running
		// return type for new targets, or against the target column's own type otherwise.
		String cast = "";
		String convertedInputType = typemap.get(type);
		// A new target, or a program without a source, has no column type to match, so the
		// expression's decision governs.
		if (isNewSource || current_program.getSource() == 0) {
			if (!currentRetTypeDecision.isEmpty()) {
				// A match returns no cast; otherwise a string result turns numeric input into
				// text, e.g. an Integer column gets "Integer.toString".
				if (currentRetTypeDecision == convertedInputType) {
					return cast;
				} else if (stringOp.contains(currentRetTypeDecision)) {
					if (mathsOp.contains(convertedInputType)) {
						cast = convertedInputType + ".toString";
					}
				} else if (mathsOp.contains(currentRetTypeDecision)) {
					if (mathsOp.contains(convertedInputType)) {
						cast = "(Double)";
					} else if (!this.strToNumConversion) {
						cast = null;
					}
				}
			} else {
				// The first column with no decision yet fixes it: numeric database types become
				// DECIMAL with a Double decision, so later numeric columns are cast to Double, and
				// other types keep their own type.
				currentRetTypeDecision = convertedInputType;
				Expression e = current_program.getExpression();
				System.out.println("Return type is :" + type);
				if (mathsOpDB.contains(type)) {
					e.setReturnType("DECIMAL");
					currentRetTypeDecision = "Double";
				} else {
					e.setReturnType(type);
				}
			}
		} else {
			// An existing target column dictates the type: its location is mapped back to a name
			// and then to a Java type.
			int retCol = current_program.getSource();
			String retType = columnTypes.get(columnNames.get(retCol));
			String convertedRetType = typemap.get(retType);
			if (convertedRetType == convertedInputType) {
				return cast;
			} else if (stringOp.contains(convertedRetType)) {
				if (mathsOp.contains(convertedInputType)) {
					cast = convertedInputType + ".toString";
				}
			} else if (mathsOp.contains(convertedRetType)) {
				if (mathsOp.contains(convertedInputType)) {
					// A numeric target casts numeric input to its own type, e.g. "(Long)" for a
					// BIGINT target, which exitColumnID expands into a boxed long conversion.
					cast = "(" + convertedRetType + ")";
				} else {
					// Non-numeric input into a numeric target column is rejected, and the caller
					// throws IllegalArgumentException.
					cast = null;
				}
			}
		}
		return cast;
	}
}
