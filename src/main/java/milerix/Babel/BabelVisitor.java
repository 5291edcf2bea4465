package milerix.Babel;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link BabelParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface BabelVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link BabelParser#prog}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitProg(BabelParser.ProgContext ctx);
	/**
	 * Visit a parse tree produced by the {@code directive}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDirective(BabelParser.DirectiveContext ctx);
	/**
	 * Visit a parse tree produced by the {@code colterminal}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitColterminal(BabelParser.ColterminalContext ctx);
	/**
	 * Visit a parse tree produced by the {@code nanterminal}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNanterminal(BabelParser.NanterminalContext ctx);
	/**
	 * Visit a parse tree produced by the {@code integerterminal}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIntegerterminal(BabelParser.IntegerterminalContext ctx);
	/**
	 * Visit a parse tree produced by the {@code comparege}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitComparege(BabelParser.ComparegeContext ctx);
	/**
	 * Visit a parse tree produced by the {@code falseterminal}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFalseterminal(BabelParser.FalseterminalContext ctx);
	/**
	 * Visit a parse tree produced by the {@code comparele}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitComparele(BabelParser.CompareleContext ctx);
	/**
	 * Visit a parse tree produced by the {@code division}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDivision(BabelParser.DivisionContext ctx);
	/**
	 * Visit a parse tree produced by the {@code multiplication}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMultiplication(BabelParser.MultiplicationContext ctx);
	/**
	 * Visit a parse tree produced by the {@code compareeq}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCompareeq(BabelParser.CompareeqContext ctx);
	/**
	 * Visit a parse tree produced by the {@code power}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPower(BabelParser.PowerContext ctx);
	/**
	 * Visit a parse tree produced by the {@code func}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFunc(BabelParser.FuncContext ctx);
	/**
	 * Visit a parse tree produced by the {@code infterminal}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInfterminal(BabelParser.InfterminalContext ctx);
	/**
	 * Visit a parse tree produced by the {@code or}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOr(BabelParser.OrContext ctx);
	/**
	 * Visit a parse tree produced by the {@code sububtraction}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSububtraction(BabelParser.SububtractionContext ctx);
	/**
	 * Visit a parse tree produced by the {@code bracexp}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBracexp(BabelParser.BracexpContext ctx);
	/**
	 * Visit a parse tree produced by the {@code comparel}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitComparel(BabelParser.ComparelContext ctx);
	/**
	 * Visit a parse tree produced by the {@code funcexp}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFuncexp(BabelParser.FuncexpContext ctx);
	/**
	 * Visit a parse tree produced by the {@code equal}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEqual(BabelParser.EqualContext ctx);
	/**
	 * Visit a parse tree produced by the {@code stringterminal}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStringterminal(BabelParser.StringterminalContext ctx);
	/**
	 * Visit a parse tree produced by the {@code addition}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAddition(BabelParser.AdditionContext ctx);
	/**
	 * Visit a parse tree produced by the {@code polarize}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPolarize(BabelParser.PolarizeContext ctx);
	/**
	 * Visit a parse tree produced by the {@code compareg}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCompareg(BabelParser.ComparegContext ctx);
	/**
	 * Visit a parse tree produced by the {@code and}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAnd(BabelParser.AndContext ctx);
	/**
	 * Visit a parse tree produced by the {@code not}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNot(BabelParser.NotContext ctx);
	/**
	 * Visit a parse tree produced by the {@code compareneq}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCompareneq(BabelParser.CompareneqContext ctx);
	/**
	 * Visit a parse tree produced by the {@code nullterminal}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNullterminal(BabelParser.NullterminalContext ctx);
	/**
	 * Visit a parse tree produced by the {@code floatterminal}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFloatterminal(BabelParser.FloatterminalContext ctx);
	/**
	 * Visit a parse tree produced by the {@code trueterminal}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTrueterminal(BabelParser.TrueterminalContext ctx);
	/**
	 * Visit a parse tree produced by the {@code array}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitArray(BabelParser.ArrayContext ctx);
	/**
	 * Visit a parse tree produced by the {@code shortifelse}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitShortifelse(BabelParser.ShortifelseContext ctx);
	/**
	 * Visit a parse tree produced by {@link BabelParser#exprlist}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExprlist(BabelParser.ExprlistContext ctx);
	/**
	 * Visit a parse tree produced by {@link BabelParser#eos}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEos(BabelParser.EosContext ctx);
	/**
	 * Visit a parse tree produced by {@link BabelParser#formallist}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFormallist(BabelParser.FormallistContext ctx);
	/**
	 * Visit a parse tree produced by {@link BabelParser#parameter}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParameter(BabelParser.ParameterContext ctx);
	/**
	 * Visit a parse tree produced by {@link BabelParser#sublist}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSublist(BabelParser.SublistContext ctx);
	/**
	 * Visit a parse tree produced by {@link BabelParser#sub}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSub(BabelParser.SubContext ctx);
	/**
	 * Visit a parse tree produced by the {@code split}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSplit(BabelParser.SplitContext ctx);
	/**
	 * Visit a parse tree produced by the {@code validate}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitValidate(BabelParser.ValidateContext ctx);
	/**
	 * Visit a parse tree produced by the {@code range}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRange(BabelParser.RangeContext ctx);
	/**
	 * Visit a parse tree produced by the {@code iscategory}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIscategory(BabelParser.IscategoryContext ctx);
	/**
	 * Visit a parse tree produced by the {@code derive}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDerive(BabelParser.DeriveContext ctx);
	/**
	 * Visit a parse tree produced by the {@code removerows}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRemoverows(BabelParser.RemoverowsContext ctx);
	/**
	 * Visit a parse tree produced by the {@code drop}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDrop(BabelParser.DropContext ctx);
	/**
	 * Visit a parse tree produced by the {@code rename}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRename(BabelParser.RenameContext ctx);
	/**
	 * Visit a parse tree produced by the {@code replace}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitReplace(BabelParser.ReplaceContext ctx);
	/**
	 * Visit a parse tree produced by the {@code concat}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitConcat(BabelParser.ConcatContext ctx);
	/**
	 * Visit a parse tree produced by the {@code abs}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAbs(BabelParser.AbsContext ctx);
	/**
	 * Visit a parse tree produced by the {@code exp}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExp(BabelParser.ExpContext ctx);
	/**
	 * Visit a parse tree produced by the {@code pow}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPow(BabelParser.PowContext ctx);
	/**
	 * Visit a parse tree produced by the {@code log}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLog(BabelParser.LogContext ctx);
	/**
	 * Visit a parse tree produced by the {@code ceil}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCeil(BabelParser.CeilContext ctx);
	/**
	 * Visit a parse tree produced by the {@code ln}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLn(BabelParser.LnContext ctx);
	/**
	 * Visit a parse tree produced by the {@code sqrt}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSqrt(BabelParser.SqrtContext ctx);
	/**
	 * Visit a parse tree produced by the {@code floor}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFloor(BabelParser.FloorContext ctx);
	/**
	 * Visit a parse tree produced by the {@code modulo}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitModulo(BabelParser.ModuloContext ctx);
	/**
	 * Visit a parse tree produced by the {@code date}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDate(BabelParser.DateContext ctx);
	/**
	 * Visit a parse tree produced by the {@code time}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTime(BabelParser.TimeContext ctx);
	/**
	 * Visit a parse tree produced by the {@code datediff}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDatediff(BabelParser.DatediffContext ctx);
	/**
	 * Visit a parse tree produced by the {@code month}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMonth(BabelParser.MonthContext ctx);
	/**
	 * Visit a parse tree produced by the {@code monthname}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMonthname(BabelParser.MonthnameContext ctx);
	/**
	 * Visit a parse tree produced by the {@code year}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitYear(BabelParser.YearContext ctx);
	/**
	 * Visit a parse tree produced by the {@code day}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDay(BabelParser.DayContext ctx);
	/**
	 * Visit a parse tree produced by the {@code dayofweek}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDayofweek(BabelParser.DayofweekContext ctx);
	/**
	 * Visit a parse tree produced by the {@code weeknumber}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitWeeknumber(BabelParser.WeeknumberContext ctx);
	/**
	 * Visit a parse tree produced by the {@code quarter}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitQuarter(BabelParser.QuarterContext ctx);
	/**
	 * Visit a parse tree produced by the {@code trim}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTrim(BabelParser.TrimContext ctx);
	/**
	 * Visit a parse tree produced by the {@code upper}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitUpper(BabelParser.UpperContext ctx);
	/**
	 * Visit a parse tree produced by the {@code lower}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLower(BabelParser.LowerContext ctx);
	/**
	 * Visit a parse tree produced by the {@code left}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLeft(BabelParser.LeftContext ctx);
	/**
	 * Visit a parse tree produced by the {@code right}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRight(BabelParser.RightContext ctx);
	/**
	 * Visit a parse tree produced by the {@code substr}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSubstr(BabelParser.SubstrContext ctx);
	/**
	 * Visit a parse tree produced by the {@code convertint}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitConvertint(BabelParser.ConvertintContext ctx);
	/**
	 * Visit a parse tree produced by the {@code convertdouble}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitConvertdouble(BabelParser.ConvertdoubleContext ctx);
	/**
	 * Visit a parse tree produced by the {@code convertfloat}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitConvertfloat(BabelParser.ConvertfloatContext ctx);
	/**
	 * Visit a parse tree produced by the {@code convertlong}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitConvertlong(BabelParser.ConvertlongContext ctx);
	/**
	 * Visit a parse tree produced by the {@code contains}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitContains(BabelParser.ContainsContext ctx);
	/**
	 * Visit a parse tree produced by the {@code format}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFormat(BabelParser.FormatContext ctx);
	/**
	 * Visit a parse tree produced by the {@code formatdate}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFormatdate(BabelParser.FormatdateContext ctx);
	/**
	 * Visit a parse tree produced by the {@code splitter}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSplitter(BabelParser.SplitterContext ctx);
	/**
	 * Visit a parse tree produced by the {@code uuid}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitUuid(BabelParser.UuidContext ctx);
	/**
	 * Visit a parse tree produced by the {@code pk}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPk(BabelParser.PkContext ctx);
	/**
	 * Visit a parse tree produced by the {@code columnID}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitColumnID(BabelParser.ColumnIDContext ctx);
	/**
	 * Visit a parse tree produced by the {@code columnINT}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitColumnINT(BabelParser.ColumnINTContext ctx);
}
