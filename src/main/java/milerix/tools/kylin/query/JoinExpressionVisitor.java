package milerix.tools.kylin.query;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rewrites a join's ON condition in place so that it links the joined table to the fact table:
 * every column qualified by a table other than the fact or the joined one is requalified with the
 * fact alias, e.g. "d1.d2_id = d2.id" joined on d2 becomes "f.d2_id = d2.id".
 */
public class JoinExpressionVisitor {

	private static final Logger LOGGER = LoggerFactory.getLogger(JoinExpressionVisitor.class);

	public void parse(String factAlias, String joinTableAlias, Expression expression) {
		if (expression instanceof BinaryExpression) {
			parse(factAlias, joinTableAlias, ((BinaryExpression) expression).getLeftExpression());
			parse(factAlias, joinTableAlias, ((BinaryExpression) expression).getRightExpression());
		} else if (expression instanceof Parenthesis) {
			parse(factAlias, joinTableAlias, ((Parenthesis) expression).getExpression());
		} else if (expression instanceof Column) {
			Table table = ((Column) expression).getTable();
			String qualifier = table == null ? null : table.getName();
			if (qualifier != null && !qualifier.equalsIgnoreCase(factAlias) && !qualifier.equalsIgnoreCase(joinTableAlias)) {
				LOGGER.debug("Join column " + expression + " moved to fact alias " + factAlias);
				table.setSchemaName(null);
				table.setName(factAlias);
			}
		}
	}
}
