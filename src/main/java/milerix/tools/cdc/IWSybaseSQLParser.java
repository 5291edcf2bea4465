/*
 * Turns one redo SQL statement into a map from column name to value for change capture. parseQuery
 * picks a helper by the statement's leading keyword. Each helper parses the text with JSqlParser
 * and gathers pairs: from the INSERT column and value lists, from the UPDATE SET list laid over
 * its WHERE equalities, or from the DELETE WHERE equalities alone. It then adds the ZIW_ audit
 * columns and the status flag I, U or D. Quotes are stripped, so every value comes back as plain
 * text, and parse failures surface as IWException carrying the statement.
 */
package milerix.tools.cdc;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.utils.IWUtil;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.update.Update;

import org.apache.hadoop.conf.Configuration;

public class IWSybaseSQLParser {
    /**
     * Returns an empty map for text that starts with no known keyword; otherwise it returns the
     * helper's case-insensitive map plus a ZIW_ROW_ID entry set from ROWID.
     */
    public static Map<String, String> parseQuery(String sql_redo, Configuration jobConf) {
        CCJSqlParserManager queryParser = new CCJSqlParserManager();
        String ROWID = null;
        Map<String, String> valueMap = new HashMap<String, String>();
        // These checks are separate and case-sensitive, and match the keyword that starts the
        // statement. Text starting with none of them yields an empty map.
        if (sql_redo.trim().startsWith("INSERT")) {
            valueMap = parseInsertQuery(sql_redo, queryParser, jobConf);
        }
        if (sql_redo.trim().startsWith("UPDATE")) {
            valueMap = parseUpdateQuery(sql_redo, queryParser, jobConf);
        }
        if (sql_redo.trim().startsWith("DELETE")) {
            valueMap = parseDeleteQuery(sql_redo, queryParser, jobConf);
        }
        if (valueMap.isEmpty()) return valueMap;
        valueMap.put("ZIW_ROW_ID", ROWID);
        return valueMap;
    }

    /**
     * Pairs the i-th column with the i-th value while walking the column list, so the value list
     * must be at least as long or get throws. Double quotes are dropped from column names and
     * single quotes from values, so "NAME" = 'Bob' becomes NAME -> Bob. A later pair replaces an
     * earlier one with the same key, and in the update path a pair also replaces the WHERE entry.
     */
    private static void createMapFromExpression(Map<String, String> map, List<Column> columnList, List<Expression> values, Configuration jobConf) {
        if (columnList.isEmpty() || values.isEmpty())
            throw new IWException("query column list or value list is empty");
        else {
            for (int i = 0; i < columnList.size(); i++) {
                String key = columnList.get(i).toString().replace("\"", "").trim();
                String value = values.get(i).toString().trim().replace("'", "");
                map.put(key, value);
            }
        }
    }

    /**
     * Reads WHERE text made of ANDed equalities into a case-insensitive map. It splits on the
     * whole word AND in any case, then splits each piece on '=' and takes the tokens two at a time
     * as key and value, ignoring a trailing odd token. Any exception is printed and rethrown as
     * IWException naming the clause.
     */
    private static Map<String, String> parseWhereClause(String whereClause, Configuration jobConf) {
        Map<String, String> whereClauseMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        try {
            String delimiter = "(?i)\\band\\b"; // Regex for case-insensitive search for 'and'
            // The lookahead allows a split only when an even number of single quotes follows, that
            // is, outside a quoted literal. ID = 5 AND NAME = 'x and y' gives ID -> 5 and NAME ->
            // x and y.
            String[] conditions = whereClause.split(delimiter + "(?=(?:(?:[^']*+'){2})*+[^']*+$)");
            for (String condition : conditions) {
                String[] tokens = condition.split("=");
                for (int i = 0; i < tokens.length - 1; ) {
                    String key = tokens[i++].replace("\"", "").trim();
                    String value = tokens[i++].replace(";", "").trim().replace("'", "");
                    whereClauseMap.put(key, value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IWException("Error parsing where clause " + whereClause);
        }
        return whereClauseMap;
    }

    private static Map<String, String> parseInsertQuery(String sql_redo, CCJSqlParserManager queryParser, Configuration jobConf) {
        Map<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        try {
            // Both casts expect an INSERT with a plain VALUES list; any other shape throws, and
            // the catch reports it as an insert parse error.
            Insert insert = (Insert) queryParser.parse(new StringReader(sql_redo));
            List<Column> columnList = insert.getColumns();
            List<Expression> values = ((ExpressionList) insert.getItemsList()).getExpressions();
            createMapFromExpression(map, columnList, values, jobConf);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IWException("Error parsing insert query " + sql_redo);
        }
        // add in the values for audit and recon columns
        map.put("ZIW_IS_DELETED", "false");
        map.put("ZIW_ACTIVE", "true");
        // Start values come from IWUtil's current local time and date. End values come from the
        // job keys end.timestamp.string and end.date.string, and they are null when those keys are
        // unset.
        map.put("ZIW_SOURCE_START_TIMESTAMP", IWUtil.getLocalTimeStamp());
        map.put("ZIW_TARGET_START_TIMESTAMP", IWUtil.getLocalTimeStamp());
        map.put("ZIW_SOURCE_END_TIMESTAMP", jobConf.get("end.timestamp.string"));
        map.put("ZIW_TARGET_END_TIMESTAMP", jobConf.get("end.timestamp.string"));
        map.put("ZIW_STATUS_FLAG", "I");
        map.put("ZIW_SOURCE_START_DATE", IWUtil.getLocalDate());
        map.put("ZIW_TARGET_START_DATE", IWUtil.getLocalDate());
        map.put("ZIW_SOURCE_END_DATE", jobConf.get("end.date.string"));
        map.put("ZIW_TARGET_END_DATE", jobConf.get("end.date.string"));
        return map;
    }

    private static Map<String, String> parseUpdateQuery(String sql_redo, CCJSqlParserManager queryParser, Configuration jobConf) {
        Map<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        try {
            Update update = (Update) queryParser.parse(new StringReader(sql_redo));
            Expression expr = update.getWhere();
            // The WHERE map goes in first so that the SET values laid on it next win on equal
            // keys: SET NAME = 'b' WHERE NAME = 'a' leaves NAME -> b. A missing WHERE leaves expr
            // null, and the resulting exception is rethrown as an update parse error.
            map = parseWhereClause(expr.toString(), jobConf);
            List<Column> columnList = update.getColumns();
            List<Expression> values = update.getExpressions();
            createMapFromExpression(map, columnList, values, jobConf);

        } catch (Exception e) {
            e.printStackTrace();
            throw new IWException("Error parsing update query " + sql_redo);
        }
        // add in the values for audit and recon columns
        map.put("ZIW_IS_DELETED", "false");
        map.put("ZIW_ACTIVE", "true");
        map.put("ZIW_SOURCE_START_TIMESTAMP", IWUtil.getLocalTimeStamp());
        map.put("ZIW_TARGET_START_TIMESTAMP", IWUtil.getLocalTimeStamp());
        map.put("ZIW_SOURCE_END_TIMESTAMP", jobConf.get("end.timestamp.string"));
        map.put("ZIW_TARGET_END_TIMESTAMP", jobConf.get("end.timestamp.string"));
        map.put("ZIW_STATUS_FLAG", "U");
        // ROWID is removed in any letter case, because the map compares keys case-insensitively.
        map.remove("ROWID");
        map.put("ZIW_SOURCE_START_DATE", IWUtil.getLocalDate());
        map.put("ZIW_TARGET_START_DATE", IWUtil.getLocalDate());
        map.put("ZIW_SOURCE_END_DATE", jobConf.get("end.date.string"));
        map.put("ZIW_TARGET_END_DATE", jobConf.get("end.date.string"));
        return map;
    }

    private static Map<String, String> parseDeleteQuery(String sql_redo, CCJSqlParserManager queryParser, Configuration jobConf) {
        Map<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        try {
            Delete delete = (Delete) queryParser.parse(new StringReader(sql_redo));
            Expression expr = delete.getWhere();
            map = parseWhereClause(expr.toString(), jobConf);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IWException("Error parsing delete query " + sql_redo);
        }
        // add in the values for audit and recon columns
        map.put("ZIW_IS_DELETED", "true");
        map.put("ZIW_ACTIVE", "false");
        // Delete rows get no source start values, and every other timestamp and date is the
        // current local one from IWUtil, not the configured end value.
        map.put("ZIW_SOURCE_START_TIMESTAMP", null);
        map.put("ZIW_TARGET_START_TIMESTAMP", IWUtil.getLocalTimeStamp());
        map.put("ZIW_SOURCE_END_TIMESTAMP", IWUtil.getLocalTimeStamp());
        map.put("ZIW_TARGET_END_TIMESTAMP", IWUtil.getLocalTimeStamp());
        map.put("ZIW_STATUS_FLAG", "D");
        map.remove("ROWID");
        map.put("ZIW_SOURCE_START_DATE", null);
        map.put("ZIW_TARGET_START_DATE", IWUtil.getLocalDate());
        map.put("ZIW_SOURCE_END_DATE", IWUtil.getLocalDate());
        map.put("ZIW_TARGET_END_DATE", IWUtil.getLocalDate());
        return map;
    }
}
