package milerix.Babel;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * A listener for the parse trees built by BabelParser. Each parser rule such as prog or directive
 * has one enter method and one exit method. Each labeled alternative, such as addition or
 * colterminal, has its own context type and its own enter/exit pair. For those alternatives, the
 * listener sees the specific label (for example enterAddition) and not a single entry for the
 * shared rule.
 */
public interface BabelListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#prog}.
	 * @param ctx the parse tree
	 */
	void enterProg(BabelParser.ProgContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#prog}.
	 * @param ctx the parse tree
	 */
	void exitProg(BabelParser.ProgContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#directive}.
	 * @param ctx the parse tree
	 */
	void enterDirective(BabelParser.DirectiveContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#directive}.
	 * @param ctx the parse tree
	 */
	void exitDirective(BabelParser.DirectiveContext ctx);
	/**
	 * Enter a parse tree produced by the {@code colterminal}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void enterColterminal(BabelParser.ColterminalContext ctx);
	/**
	 * Exit a parse tree produced by the {@code colterminal}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void exitColterminal(BabelParser.ColterminalContext ctx);
	/**
	 * Enter a parse tree produced by the {@code nanterminal}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void enterNanterminal(BabelParser.NanterminalContext ctx);
	/**
	 * Exit a parse tree produced by the {@code nanterminal}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void exitNanterminal(BabelParser.NanterminalContext ctx);
	/**
	 * Enter a parse tree produced by the {@code integerterminal}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void enterIntegerterminal(BabelParser.IntegerterminalContext ctx);
	/**
	 * Exit a parse tree produced by the {@code integerterminal}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void exitIntegerterminal(BabelParser.IntegerterminalContext ctx);
	/**
	 * Enter a parse tree produced by the {@code comparege}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void enterComparege(BabelParser.ComparegeContext ctx);
	/**
	 * Exit a parse tree produced by the {@code comparege}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void exitComparege(BabelParser.ComparegeContext ctx);
	/**
	 * Enter a parse tree produced by the {@code falseterminal}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void enterFalseterminal(BabelParser.FalseterminalContext ctx);
	/**
	 * Exit a parse tree produced by the {@code falseterminal}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void exitFalseterminal(BabelParser.FalseterminalContext ctx);
	/**
	 * Enter a parse tree produced by the {@code comparele}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void enterComparele(BabelParser.CompareleContext ctx);
	/**
	 * Exit a parse tree produced by the {@code comparele}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void exitComparele(BabelParser.CompareleContext ctx);
	/**
	 * Enter a parse tree produced by the {@code division}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void enterDivision(BabelParser.DivisionContext ctx);
	/**
	 * Exit a parse tree produced by the {@code division}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void exitDivision(BabelParser.DivisionContext ctx);
	/**
	 * Enter a parse tree produced by the {@code multiplication}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void enterMultiplication(BabelParser.MultiplicationContext ctx);
	/**
	 * Exit a parse tree produced by the {@code multiplication}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void exitMultiplication(BabelParser.MultiplicationContext ctx);
	/**
	 * Enter a parse tree produced by the {@code compareeq}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void enterCompareeq(BabelParser.CompareeqContext ctx);
	/**
	 * Exit a parse tree produced by the {@code compareeq}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void exitCompareeq(BabelParser.CompareeqContext ctx);
	/**
	 * Enter a parse tree produced by the {@code power}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void enterPower(BabelParser.PowerContext ctx);
	/**
	 * Exit a parse tree produced by the {@code power}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void exitPower(BabelParser.PowerContext ctx);
	/**
	 * Enter a parse tree produced by the {@code func}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void enterFunc(BabelParser.FuncContext ctx);
	/**
	 * Exit a parse tree produced by the {@code func}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void exitFunc(BabelParser.FuncContext ctx);
	/**
	 * Enter a parse tree produced by the {@code infterminal}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void enterInfterminal(BabelParser.InfterminalContext ctx);
	/**
	 * Exit a parse tree produced by the {@code infterminal}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void exitInfterminal(BabelParser.InfterminalContext ctx);
	/**
	 * Enter a parse tree produced by the {@code or}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void enterOr(BabelParser.OrContext ctx);
	/**
	 * Exit a parse tree produced by the {@code or}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void exitOr(BabelParser.OrContext ctx);
	/**
	 * Enter a parse tree produced by the {@code sububtraction}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void enterSububtraction(BabelParser.SububtractionContext ctx);
	/**
	 * Exit a parse tree produced by the {@code sububtraction}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void exitSububtraction(BabelParser.SububtractionContext ctx);
	/**
	 * Enter a parse tree produced by the {@code bracexp}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void enterBracexp(BabelParser.BracexpContext ctx);
	/**
	 * Exit a parse tree produced by the {@code bracexp}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void exitBracexp(BabelParser.BracexpContext ctx);
	/**
	 * Enter a parse tree produced by the {@code comparel}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void enterComparel(BabelParser.ComparelContext ctx);
	/**
	 * Exit a parse tree produced by the {@code comparel}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void exitComparel(BabelParser.ComparelContext ctx);
	/**
	 * Enter a parse tree produced by the {@code funcexp}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void enterFuncexp(BabelParser.FuncexpContext ctx);
	/**
	 * Exit a parse tree produced by the {@code funcexp}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void exitFuncexp(BabelParser.FuncexpContext ctx);
	/**
	 * Enter a parse tree produced by the {@code equal}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void enterEqual(BabelParser.EqualContext ctx);
	/**
	 * Exit a parse tree produced by the {@code equal}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void exitEqual(BabelParser.EqualContext ctx);
	/**
	 * Enter a parse tree produced by the {@code stringterminal}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void enterStringterminal(BabelParser.StringterminalContext ctx);
	/**
	 * Exit a parse tree produced by the {@code stringterminal}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void exitStringterminal(BabelParser.StringterminalContext ctx);
	/**
	 * Enter a parse tree produced by the {@code addition}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void enterAddition(BabelParser.AdditionContext ctx);
	/**
	 * Exit a parse tree produced by the {@code addition}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void exitAddition(BabelParser.AdditionContext ctx);
	/**
	 * Enter a parse tree produced by the {@code polarize}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void enterPolarize(BabelParser.PolarizeContext ctx);
	/**
	 * Exit a parse tree produced by the {@code polarize}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void exitPolarize(BabelParser.PolarizeContext ctx);
	/**
	 * Enter a parse tree produced by the {@code compareg}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void enterCompareg(BabelParser.ComparegContext ctx);
	/**
	 * Exit a parse tree produced by the {@code compareg}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void exitCompareg(BabelParser.ComparegContext ctx);
	/**
	 * Enter a parse tree produced by the {@code and}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void enterAnd(BabelParser.AndContext ctx);
	/**
	 * Exit a parse tree produced by the {@code and}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void exitAnd(BabelParser.AndContext ctx);
	/**
	 * Enter a parse tree produced by the {@code not}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void enterNot(BabelParser.NotContext ctx);
	/**
	 * Exit a parse tree produced by the {@code not}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void exitNot(BabelParser.NotContext ctx);
	/**
	 * Enter a parse tree produced by the {@code compareneq}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void enterCompareneq(BabelParser.CompareneqContext ctx);
	/**
	 * Exit a parse tree produced by the {@code compareneq}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void exitCompareneq(BabelParser.CompareneqContext ctx);
	/**
	 * Enter a parse tree produced by the {@code nullterminal}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void enterNullterminal(BabelParser.NullterminalContext ctx);
	/**
	 * Exit a parse tree produced by the {@code nullterminal}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void exitNullterminal(BabelParser.NullterminalContext ctx);
	/**
	 * Enter a parse tree produced by the {@code modulo}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void enterModulo(BabelParser.ModuloContext ctx);
	/**
	 * Exit a parse tree produced by the {@code modulo}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void exitModulo(BabelParser.ModuloContext ctx);
	/**
	 * Enter a parse tree produced by the {@code floatterminal}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void enterFloatterminal(BabelParser.FloatterminalContext ctx);
	/**
	 * Exit a parse tree produced by the {@code floatterminal}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void exitFloatterminal(BabelParser.FloatterminalContext ctx);
	/**
	 * Enter a parse tree produced by the {@code trueterminal}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void enterTrueterminal(BabelParser.TrueterminalContext ctx);
	/**
	 * Exit a parse tree produced by the {@code trueterminal}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void exitTrueterminal(BabelParser.TrueterminalContext ctx);
	/**
	 * Enter a parse tree produced by the {@code array}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void enterArray(BabelParser.ArrayContext ctx);
	/**
	 * Exit a parse tree produced by the {@code array}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void exitArray(BabelParser.ArrayContext ctx);
	/**
	 * Enter a parse tree produced by the {@code shortifelse}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void enterShortifelse(BabelParser.ShortifelseContext ctx);
	/**
	 * Exit a parse tree produced by the {@code shortifelse}
	 * labeled alternative in {@link milerix.Babel.BabelParser}.
	 * @param ctx the parse tree
	 */
	void exitShortifelse(BabelParser.ShortifelseContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#exprlist}.
	 * @param ctx the parse tree
	 */
	void enterExprlist(BabelParser.ExprlistContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#exprlist}.
	 * @param ctx the parse tree
	 */
	void exitExprlist(BabelParser.ExprlistContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#eos}.
	 * @param ctx the parse tree
	 */
	void enterEos(BabelParser.EosContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#eos}.
	 * @param ctx the parse tree
	 */
	void exitEos(BabelParser.EosContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#formallist}.
	 * @param ctx the parse tree
	 */
	void enterFormallist(BabelParser.FormallistContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#formallist}.
	 * @param ctx the parse tree
	 */
	void exitFormallist(BabelParser.FormallistContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#parameter}.
	 * @param ctx the parse tree
	 */
	void enterParameter(BabelParser.ParameterContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#parameter}.
	 * @param ctx the parse tree
	 */
	void exitParameter(BabelParser.ParameterContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#sublist}.
	 * @param ctx the parse tree
	 */
	void enterSublist(BabelParser.SublistContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#sublist}.
	 * @param ctx the parse tree
	 */
	void exitSublist(BabelParser.SublistContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#sub}.
	 * @param ctx the parse tree
	 */
	void enterSub(BabelParser.SubContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#sub}.
	 * @param ctx the parse tree
	 */
	void exitSub(BabelParser.SubContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#split}.
	 * @param ctx the parse tree
	 */
	void enterSplit(BabelParser.SplitContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#split}.
	 * @param ctx the parse tree
	 */
	void exitSplit(BabelParser.SplitContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#validate}.
	 * @param ctx the parse tree
	 */
	void enterValidate(BabelParser.ValidateContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#validate}.
	 * @param ctx the parse tree
	 */
	void exitValidate(BabelParser.ValidateContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#range}.
	 * @param ctx the parse tree
	 */
	void enterRange(BabelParser.RangeContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#range}.
	 * @param ctx the parse tree
	 */
	void exitRange(BabelParser.RangeContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#iscategory}.
	 * @param ctx the parse tree
	 */
	void enterIscategory(BabelParser.IscategoryContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#iscategory}.
	 * @param ctx the parse tree
	 */
	void exitIscategory(BabelParser.IscategoryContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#derive}.
	 * @param ctx the parse tree
	 */
	void enterDerive(BabelParser.DeriveContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#derive}.
	 * @param ctx the parse tree
	 */
	void exitDerive(BabelParser.DeriveContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#removerows}.
	 * @param ctx the parse tree
	 */
	void enterRemoverows(BabelParser.RemoverowsContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#removerows}.
	 * @param ctx the parse tree
	 */
	void exitRemoverows(BabelParser.RemoverowsContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#drop}.
	 * @param ctx the parse tree
	 */
	void enterDrop(BabelParser.DropContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#drop}.
	 * @param ctx the parse tree
	 */
	void exitDrop(BabelParser.DropContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#rename}.
	 * @param ctx the parse tree
	 */
	void enterRename(BabelParser.RenameContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#rename}.
	 * @param ctx the parse tree
	 */
	void exitRename(BabelParser.RenameContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#replace}.
	 * @param ctx the parse tree
	 */
	void enterReplace(BabelParser.ReplaceContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#replace}.
	 * @param ctx the parse tree
	 */
	void exitReplace(BabelParser.ReplaceContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#concat}.
	 * @param ctx the parse tree
	 */
	void enterConcat(BabelParser.ConcatContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#concat}.
	 * @param ctx the parse tree
	 */
	void exitConcat(BabelParser.ConcatContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#abs}.
	 * @param ctx the parse tree
	 */
	void enterAbs(BabelParser.AbsContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#abs}.
	 * @param ctx the parse tree
	 */
	void exitAbs(BabelParser.AbsContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#exp}.
	 * @param ctx the parse tree
	 */
	void enterExp(BabelParser.ExpContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#exp}.
	 * @param ctx the parse tree
	 */
	void exitExp(BabelParser.ExpContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#pow}.
	 * @param ctx the parse tree
	 */
	void enterPow(BabelParser.PowContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#pow}.
	 * @param ctx the parse tree
	 */
	void exitPow(BabelParser.PowContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#log}.
	 * @param ctx the parse tree
	 */
	void enterLog(BabelParser.LogContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#log}.
	 * @param ctx the parse tree
	 */
	void exitLog(BabelParser.LogContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#ceil}.
	 * @param ctx the parse tree
	 */
	void enterCeil(BabelParser.CeilContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#ceil}.
	 * @param ctx the parse tree
	 */
	void exitCeil(BabelParser.CeilContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#ln}.
	 * @param ctx the parse tree
	 */
	void enterLn(BabelParser.LnContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#ln}.
	 * @param ctx the parse tree
	 */
	void exitLn(BabelParser.LnContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#sqrt}.
	 * @param ctx the parse tree
	 */
	void enterSqrt(BabelParser.SqrtContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#sqrt}.
	 * @param ctx the parse tree
	 */
	void exitSqrt(BabelParser.SqrtContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#floor}.
	 * @param ctx the parse tree
	 */
	void enterFloor(BabelParser.FloorContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#floor}.
	 * @param ctx the parse tree
	 */
	void exitFloor(BabelParser.FloorContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#date}.
	 * @param ctx the parse tree
	 */
	void enterDate(BabelParser.DateContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#date}.
	 * @param ctx the parse tree
	 */
	void exitDate(BabelParser.DateContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#addinterval}.
	 * @param ctx the parse tree
	 */
	void enterAddinterval(BabelParser.AddintervalContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#addinterval}.
	 * @param ctx the parse tree
	 */
	void exitAddinterval(BabelParser.AddintervalContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#subinterval}.
	 * @param ctx the parse tree
	 */
	void enterSubinterval(BabelParser.SubintervalContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#subinterval}.
	 * @param ctx the parse tree
	 */
	void exitSubinterval(BabelParser.SubintervalContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#time}.
	 * @param ctx the parse tree
	 */
	void enterTime(BabelParser.TimeContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#time}.
	 * @param ctx the parse tree
	 */
	void exitTime(BabelParser.TimeContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#datediff}.
	 * @param ctx the parse tree
	 */
	void enterDatediff(BabelParser.DatediffContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#datediff}.
	 * @param ctx the parse tree
	 */
	void exitDatediff(BabelParser.DatediffContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#month}.
	 * @param ctx the parse tree
	 */
	void enterMonth(BabelParser.MonthContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#month}.
	 * @param ctx the parse tree
	 */
	void exitMonth(BabelParser.MonthContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#monthname}.
	 * @param ctx the parse tree
	 */
	void enterMonthname(BabelParser.MonthnameContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#monthname}.
	 * @param ctx the parse tree
	 */
	void exitMonthname(BabelParser.MonthnameContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#year}.
	 * @param ctx the parse tree
	 */
	void enterYear(BabelParser.YearContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#year}.
	 * @param ctx the parse tree
	 */
	void exitYear(BabelParser.YearContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#day}.
	 * @param ctx the parse tree
	 */
	void enterDay(BabelParser.DayContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#day}.
	 * @param ctx the parse tree
	 */
	void exitDay(BabelParser.DayContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#dayofweek}.
	 * @param ctx the parse tree
	 */
	void enterDayofweek(BabelParser.DayofweekContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#dayofweek}.
	 * @param ctx the parse tree
	 */
	void exitDayofweek(BabelParser.DayofweekContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#weeknumber}.
	 * @param ctx the parse tree
	 */
	void enterWeeknumber(BabelParser.WeeknumberContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#weeknumber}.
	 * @param ctx the parse tree
	 */
	void exitWeeknumber(BabelParser.WeeknumberContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#quarter}.
	 * @param ctx the parse tree
	 */
	void enterQuarter(BabelParser.QuarterContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#quarter}.
	 * @param ctx the parse tree
	 */
	void exitQuarter(BabelParser.QuarterContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#trim}.
	 * @param ctx the parse tree
	 */
	void enterTrim(BabelParser.TrimContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#trim}.
	 * @param ctx the parse tree
	 */
	void exitTrim(BabelParser.TrimContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#upper}.
	 * @param ctx the parse tree
	 */
	void enterUpper(BabelParser.UpperContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#upper}.
	 * @param ctx the parse tree
	 */
	void exitUpper(BabelParser.UpperContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#lower}.
	 * @param ctx the parse tree
	 */
	void enterLower(BabelParser.LowerContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#lower}.
	 * @param ctx the parse tree
	 */
	void exitLower(BabelParser.LowerContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#left}.
	 * @param ctx the parse tree
	 */
	void enterLeft(BabelParser.LeftContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#left}.
	 * @param ctx the parse tree
	 */
	void exitLeft(BabelParser.LeftContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#right}.
	 * @param ctx the parse tree
	 */
	void enterRight(BabelParser.RightContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#right}.
	 * @param ctx the parse tree
	 */
	void exitRight(BabelParser.RightContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#substr}.
	 * @param ctx the parse tree
	 */
	void enterSubstr(BabelParser.SubstrContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#substr}.
	 * @param ctx the parse tree
	 */
	void exitSubstr(BabelParser.SubstrContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#convertint}.
	 * @param ctx the parse tree
	 */
	void enterConvertint(BabelParser.ConvertintContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#convertint}.
	 * @param ctx the parse tree
	 */
	void exitConvertint(BabelParser.ConvertintContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#convertdouble}.
	 * @param ctx the parse tree
	 */
	void enterConvertdouble(BabelParser.ConvertdoubleContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#convertdouble}.
	 * @param ctx the parse tree
	 */
	void exitConvertdouble(BabelParser.ConvertdoubleContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#convertfloat}.
	 * @param ctx the parse tree
	 */
	void enterConvertfloat(BabelParser.ConvertfloatContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#convertfloat}.
	 * @param ctx the parse tree
	 */
	void exitConvertfloat(BabelParser.ConvertfloatContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#convertlong}.
	 * @param ctx the parse tree
	 */
	void enterConvertlong(BabelParser.ConvertlongContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#convertlong}.
	 * @param ctx the parse tree
	 */
	void exitConvertlong(BabelParser.ConvertlongContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#contains}.
	 * @param ctx the parse tree
	 */
	void enterContains(BabelParser.ContainsContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#contains}.
	 * @param ctx the parse tree
	 */
	void exitContains(BabelParser.ContainsContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#equals}.
	 * @param ctx the parse tree
	 */
	void enterEquals(BabelParser.EqualsContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#equals}.
	 * @param ctx the parse tree
	 */
	void exitEquals(BabelParser.EqualsContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#format}.
	 * @param ctx the parse tree
	 */
	void enterFormat(BabelParser.FormatContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#format}.
	 * @param ctx the parse tree
	 */
	void exitFormat(BabelParser.FormatContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#formatdate}.
	 * @param ctx the parse tree
	 */
	void enterFormatdate(BabelParser.FormatdateContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#formatdate}.
	 * @param ctx the parse tree
	 */
	void exitFormatdate(BabelParser.FormatdateContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#splitter}.
	 * @param ctx the parse tree
	 */
	void enterSplitter(BabelParser.SplitterContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#splitter}.
	 * @param ctx the parse tree
	 */
	void exitSplitter(BabelParser.SplitterContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#uuid}.
	 * @param ctx the parse tree
	 */
	void enterUuid(BabelParser.UuidContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#uuid}.
	 * @param ctx the parse tree
	 */
	void exitUuid(BabelParser.UuidContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#pk}.
	 * @param ctx the parse tree
	 */
	void enterPk(BabelParser.PkContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#pk}.
	 * @param ctx the parse tree
	 */
	void exitPk(BabelParser.PkContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#today}.
	 * @param ctx the parse tree
	 */
	void enterToday(BabelParser.TodayContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#today}.
	 * @param ctx the parse tree
	 */
	void exitToday(BabelParser.TodayContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#daysbetween}.
	 * @param ctx the parse tree
	 */
	void enterDaysbetween(BabelParser.DaysbetweenContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#daysbetween}.
	 * @param ctx the parse tree
	 */
	void exitDaysbetween(BabelParser.DaysbetweenContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#dayssince}.
	 * @param ctx the parse tree
	 */
	void enterDayssince(BabelParser.DayssinceContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#dayssince}.
	 * @param ctx the parse tree
	 */
	void exitDayssince(BabelParser.DayssinceContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#monthsbetween}.
	 * @param ctx the parse tree
	 */
	void enterMonthsbetween(BabelParser.MonthsbetweenContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#monthsbetween}.
	 * @param ctx the parse tree
	 */
	void exitMonthsbetween(BabelParser.MonthsbetweenContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#monthssince}.
	 * @param ctx the parse tree
	 */
	void enterMonthssince(BabelParser.MonthssinceContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#monthssince}.
	 * @param ctx the parse tree
	 */
	void exitMonthssince(BabelParser.MonthssinceContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#yearsbetween}.
	 * @param ctx the parse tree
	 */
	void enterYearsbetween(BabelParser.YearsbetweenContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#yearsbetween}.
	 * @param ctx the parse tree
	 */
	void exitYearsbetween(BabelParser.YearsbetweenContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#yearssince}.
	 * @param ctx the parse tree
	 */
	void enterYearssince(BabelParser.YearssinceContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#yearssince}.
	 * @param ctx the parse tree
	 */
	void exitYearssince(BabelParser.YearssinceContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#istodaybetween}.
	 * @param ctx the parse tree
	 */
	void enterIstodaybetween(BabelParser.IstodaybetweenContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#istodaybetween}.
	 * @param ctx the parse tree
	 */
	void exitIstodaybetween(BabelParser.IstodaybetweenContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#istodaybefore}.
	 * @param ctx the parse tree
	 */
	void enterIstodaybefore(BabelParser.IstodaybeforeContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#istodaybefore}.
	 * @param ctx the parse tree
	 */
	void exitIstodaybefore(BabelParser.IstodaybeforeContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#istodayafter}.
	 * @param ctx the parse tree
	 */
	void enterIstodayafter(BabelParser.IstodayafterContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#istodayafter}.
	 * @param ctx the parse tree
	 */
	void exitIstodayafter(BabelParser.IstodayafterContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#istoday}.
	 * @param ctx the parse tree
	 */
	void enterIstoday(BabelParser.IstodayContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#istoday}.
	 * @param ctx the parse tree
	 */
	void exitIstoday(BabelParser.IstodayContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#longfromdate}.
	 * @param ctx the parse tree
	 */
	void enterLongfromdate(BabelParser.LongfromdateContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#longfromdate}.
	 * @param ctx the parse tree
	 */
	void exitLongfromdate(BabelParser.LongfromdateContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#extractmatchgroup}.
	 * @param ctx the parse tree
	 */
	void enterExtractmatchgroup(BabelParser.ExtractmatchgroupContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#extractmatchgroup}.
	 * @param ctx the parse tree
	 */
	void exitExtractmatchgroup(BabelParser.ExtractmatchgroupContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#columnID}.
	 * @param ctx the parse tree
	 */
	void enterColumnID(BabelParser.ColumnIDContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#columnID}.
	 * @param ctx the parse tree
	 */
	void exitColumnID(BabelParser.ColumnIDContext ctx);
	/**
	 * Enter a parse tree produced by {@link milerix.Babel.BabelParser#columnINT}.
	 * @param ctx the parse tree
	 */
	void enterColumnINT(BabelParser.ColumnINTContext ctx);
	/**
	 * Exit a parse tree produced by {@link milerix.Babel.BabelParser#columnINT}.
	 * @param ctx the parse tree
	 */
	void exitColumnINT(BabelParser.ColumnINTContext ctx);
}
