/*
 * Parses a SQL string with JSqlParser and walks a SELECT's parse tree as both a select visitor and
 * a from-item visitor. The first table reached is taken as the fact table. For each join, the
 * right item is visited and both aliases are required. The two aliases and the join's ON
 * expression then go to a JoinExpressionVisitor that every join shares. The statement is then
 * printed back to text, and non-SELECT input is returned unchanged.
 */
package milerix.tools.kylin.query;

import milerix.tools.ExceptionHandling.IWException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.FromItemVisitor;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectVisitor;
import net.sf.jsqlparser.statement.select.SubJoin;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.select.Union;
import net.sf.jsqlparser.statement.select.WithItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnowFlakeToStarQueryRewriter implements FromItemVisitor, SelectVisitor {

	private static final Logger LOGGER = LoggerFactory.getLogger(SnowFlakeToStarQueryRewriter.class);
	/**
	 * The fact table. It is set once by visit(Table) and read for every join's alias check.
	 */
	private Table fromTable = null;
	private List<String> joinInfos = new ArrayList<String>();
	JoinExpressionVisitor jev = new JoinExpressionVisitor();

	/**
	 * Counts every Table visited. Only its zero value matters, because that decides which table
	 * becomes fromTable.
	 */
	private int numTables = 0;

	@Override
	public void visit(PlainSelect plainSelect) {
		plainSelect.getFromItem().accept(this);
		if (plainSelect.getJoins() != null) {
			for (Object join : plainSelect.getJoins()) {
				Join j = (Join) join;
				LOGGER.debug("\n\nJoin " + j);
				j.getRightItem().accept(this);
				// Visiting the right item never replaces fromTable once it is set, so every join
				// is checked against the same fact alias.
				String factAlias = fromTable.getAlias();
				if (isNullOrEmpty(factAlias)) {
					throw new IWException("Missing fact table alias : " + fromTable);
				}
				String joinTableAlias = j.getRightItem().getAlias();
				if (isNullOrEmpty(joinTableAlias)) {
					throw new IWException("Missing join table alias : " + j);
				}
				jev.parse(factAlias, joinTableAlias, j.getOnExpression());
			}
		}
	}

	@Override
	public void visit(Table table) {
		// Only the first Table reached becomes fromTable. visit(PlainSelect) visits the FROM item before any
		// join, so that is the FROM table, or the first table inside it.
		if (numTables == 0) {
			this.fromTable = table;
		}

		LOGGER.debug("Table num : " + numTables++);
		LOGGER.debug("Table name : " + table.getWholeTableName());
		LOGGER.debug("Table alias : " + table.getAlias());
		LOGGER.debug("Table name : " + table.getName());
	}

	@Override
	public void visit(SubSelect subSelect) {
		// Walks the inner SELECT with the same state, so its joins are also parsed against the
		// outer fact alias.
		subSelect.getSelectBody().accept(this);

	}

	/**
	 * Left empty, so tables inside a parenthesised join are not visited.
	 */
	@Override
	public void visit(SubJoin subjoin) {

	}

	private boolean isNullOrEmpty(String val) {
		return val == null || val.isEmpty();
	}

	/**
	 * Entry point for the walk. Statements other than Select are ignored.
	 */
	public void parse(Statement stmt) {
		if (stmt instanceof Select) {
			Select selectStatement = (Select) stmt;
			((Select) stmt).getSelectBody().accept(this);
		}
	}

	/**
	 * Union branches are not walked, so their joins never reach the join visitor.
	 */
	@Override
	public void visit(Union union) {
	}

	public void visit(WithItem withItem) {

	}

	public static String convertToStarJoin(String sql) {
		LOGGER.debug("Original Query : \n" + sql);
		CCJSqlParserManager pm = new CCJSqlParserManager();
		try {
			Statement stmt = pm.parse(new StringReader(sql));
			if (!(stmt instanceof Select)) {
				return sql;
			}

			SnowFlakeToStarQueryRewriter starQueryRewriter = new SnowFlakeToStarQueryRewriter();

			starQueryRewriter.parse(stmt);
			String rewrittenQuery = stmt.toString();
			// Compares text, so a statement printed back with only different spacing or case still
			// counts as modified.
			if (!sql.equals(rewrittenQuery)) {
				LOGGER.info("Modified Query : \n" + rewrittenQuery);
			} else {
				LOGGER.info("Incoming query not modified");
			}
			return rewrittenQuery;
		} catch (JSQLParserException e) {
			// Parse errors here, and below any failure during the walk including the missing-alias
			// IWException, are logged and rewrapped in a new IWException.
			LOGGER.error("Unable to parse Query : \n" + sql);
			throw new IWException(e);
		} catch (Exception ex) {
			LOGGER.error("Error while trying to rewrite query : \n" + sql);
			throw new IWException(ex);
		}
	}
}
