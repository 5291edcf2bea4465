/*
 * Parses one SQL INSERT, UPDATE or DELETE statement and turns it into a map from column name to
 * string value plus a set of ZIW_ bookkeeping fields. parseQuery reads the table's column list
 * from the job Configuration, splits it into CLOB/BLOB columns and all other (queried) columns,
 * then hands the statement to the parser for its operation. Those parsers use JSqlParser to pull
 * column/value pairs from the VALUES list, the SET list or the WHERE clause, and pass each value
 * through getValue, which strips SQL quoting and can reformat configured date-function calls with
 * Joda-Time. A parser returns an empty map unless every queried column received a value; otherwise
 * it nulls the LOB columns and adds status, active, deleted and start/end timestamp and date
 * fields. All state travels in method arguments; the logger is the only field.
 */
package milerix.tools.cdc;

import com.google.common.base.Throwables;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.utils.IWUtil;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.update.Update;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IWOracleSQLParser {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(IWOracleSQLParser.class);
	
    /**
     * Returns an empty map when the operation is not INSERT, UPDATE or DELETE (in any case) or
     * when the chosen parser did not find every queried column; otherwise it returns that parser's
     * map with ZIW_ROW_ID and ZIW_SCN added.
     */
    public static Map<String, String> parseQuery(String operation, String timestamp, String sql_redo, String scn, Configuration jobConf, String date){
        // One parser manager per call, passed to whichever operation parser runs.
        CCJSqlParserManager queryParser = new CCJSqlParserManager();
        String ROWID = null;

        Map<String,String> valueMap = new HashMap<>();
        // table.columns must hold a JSON array of column objects, or this cast fails.
        BasicDBList columnList = (BasicDBList) JSON.parse(jobConf.get("table.columns"));
        HashMap<String, DBObject> sourceQueriedColumnMap = new HashMap<>();
        HashMap<String, DBObject> sourceDummyColumnMap = new HashMap<>();

        addColumnsToMap(columnList, sourceQueriedColumnMap, sourceDummyColumnMap);
        boolean removeEscapeChar = jobConf.getBoolean("remove.extra.single.quote", true);
        boolean escapeEscapeCharInData = jobConf.getBoolean("escape.escape.char.in.data", true);
        boolean isEscaped = false;
        // Each backslash is doubled when the text holds a backslash-quote pair; for example it\'s
        // becomes it\\'s. isEscaped then makes both getValue overloads run unescapeJava, which
        // turns the doubled backslash back into one.
        if(escapeEscapeCharInData &&  sql_redo.contains("\\'")){
                // Both arguments are double-escaped because replaceAll takes a regex and a
                // replacement string: the first matches one backslash, the second writes two.
                sql_redo = sql_redo.replaceAll("\\\\", "\\\\\\\\");
                isEscaped = true;
        }
        
        
        // Each matching branch replaces valueMap; any other operation leaves it empty.
        if(operation.equalsIgnoreCase("INSERT")){
            valueMap = parseInsertQuery(sql_redo, timestamp, date, queryParser, jobConf, sourceQueriedColumnMap,
                sourceDummyColumnMap, isEscaped);
        }

        if(operation.equalsIgnoreCase("UPDATE")){

            valueMap = parseUpdateQuery(sql_redo, timestamp, date, queryParser, jobConf, sourceQueriedColumnMap,
                sourceDummyColumnMap,isEscaped);
        }

        if(operation.equalsIgnoreCase("DELETE")){
            valueMap = parseDeleteQuery(sql_redo, timestamp, date, queryParser, jobConf, sourceQueriedColumnMap,
                sourceDummyColumnMap, isEscaped);
        }
        
        // An empty result stays empty, so the row and SCN fields are not added to it.
        if(valueMap.isEmpty()){
        	return valueMap;
        }
        
        valueMap.put("ZIW_ROW_ID", ROWID);
        valueMap.put("ZIW_SCN", scn);

        return valueMap;
    }

    /**
     * Each non-empty entry must carry a String origName and an Integer sqlType from
     * java.sql.Types; a missing sqlType throws a NullPointerException. Entries sharing an origName
     * overwrite each other, and empty objects are skipped.
     */
    private static void addColumnsToMap(BasicDBList columnsList, Map<String,DBObject> sourceQueriedColumnMap,
                                        Map<String,DBObject> sourceColumnDummyMap){
        Map<String,String> columnDataTypes = new HashMap<>();
        Iterator<Object> columnIterator = columnsList.iterator();
        while(columnIterator.hasNext()){
            BasicDBObject col = (BasicDBObject) columnIterator.next();
            if(!col.isEmpty()){
                String originalName = (String)col.get("origName");
                Integer sqlType = (Integer)col.get("sqlType");
                // LOB values are not taken from the statement; these columns are later set to null
                // in every operation's result.
                if(sqlType.equals(java.sql.Types.CLOB) || sqlType.equals(java.sql.Types.BLOB)){
                        sourceColumnDummyMap.put(originalName, col);
                }else{
                        sourceQueriedColumnMap.put(originalName, col);
                }
            }
        }
    }

    /**
     * The oracle.date.functions key must be set, or the split throws outside the try. The "(" is
     * removed because the string path passes names such as TO_DATE( which then match an entry
     * to_date ignoring case. Entries are not trimmed, so in a list written as "A, B" the second
     * entry is " B".
     */
    private static boolean isDateFunction(String functionName, Configuration jobConf){
        boolean returnVal = false;
        
    	String dateFunctions = jobConf.get("oracle.date.functions");
    	String[] functionSplits = dateFunctions.split(",");
    	
        for(int k=0; k < functionSplits.length; k++){
        	try{
        		String funName = functionName.replaceAll("\\(", "");
                    if(!funName.equalsIgnoreCase(functionSplits[k])){
                        continue;
                    }    
        	}catch(Exception e) {
        		LOGGER.error(Throwables.getStackTraceAsString(e));
        		throw new IWException("Error finding out function type", e);
        	};
        	
            returnVal = true;
            return true;
        }
        
        return returnVal;
    }

    /**
     * Pairs columns and values by position, so the value list must be at least as long as the
     * column list. Lookup in sourceColumnMap is case-sensitive, so only names matching origName
     * exactly (after double quotes are removed) are kept; LOB and unknown columns are skipped.
     * Existing keys are overwritten, which lets UPDATE SET values replace the WHERE values already
     * in the map.
     */
    private static void createMapFromExpression(Map<String, String> map, List<Column> columnList, List<Expression> values, 
	Configuration jobConf, HashMap<String,  DBObject> sourceColumnMap, boolean isEscaped){
        Boolean isTimeFormatNeeded = Boolean.valueOf(jobConf.get("is.time.format.needed"));

        // A statement with no columns or no values is rejected instead of producing an empty row.
        if (columnList.isEmpty() || values.isEmpty()) {
            throw new IWException("query column list or value list is empty");
        }

        for (int i = 0; i < columnList.size(); i++) {
            String key = columnList.get(i).toString().replace("\"", "").trim();
            if (!sourceColumnMap.containsKey(key)) {
                continue;
            }
            DBObject colObject = sourceColumnMap.get(key);
                String formatToParse = null;
            // A per-column format from table.columns overrides pattern detection in getFormat.
            if (colObject.containsField("format")) {
                formatToParse = (String) colObject.get("format");
            }
            String value = getValue(values.get(i).toString().trim(), jobConf, formatToParse, 
			isEscaped);
            // The literal NULL (upper case only) and an empty or null value are both stored as
            // null, but the key is still added, so the column counts toward the completeness
            // check.
            if(!StringUtils.isEmpty(value)) {
            	if(value.equals("NULL")) {
            		map.put(key, null);
				} else {
            		map.put(key, value);
				}
			}
			else {
            	map.put(key, value);
			}
        }
    }
    
    /**
     * Both configured patterns are required even when value is empty. The timestamp pattern is
     * tried first, so a value that both patterns accept counts as a timestamp. Returns null when
     * neither pattern parses the whole value, and getFormaatedDate then throws.
     */
    public static String getFormat(String value, Configuration jobConf) {
    	String dateFormat = jobConf.get("source.date.format");
    	String timestampFormat = jobConf.get("source.timestamp.format");
    	
    	if(!(StringUtils.isNotEmpty(dateFormat) && StringUtils.isNotEmpty(timestampFormat))) {
    		throw new IWException("Default date and timestamp format not specified");
    	}
    	
    	String[] formats = {timestampFormat, dateFormat};
    	String format = null;
    	if(StringUtils.isNotEmpty(value)) { 
    		for(String parse : formats) {
				DateTimeFormatter formatter = DateTimeFormat.forPattern(parse);
				try{
					formatter.parseDateTime(value);
					format = parse;
					break;
				} catch(Exception e){
					// not this format, try the next one
				}
        	}	
    	}
    	return format;
    }
    
    /**
     * Returns null for empty input or "null" in any case. Output has six fraction digits, but
     * Joda-Time holds only milliseconds, so the last three digits are zeros and a date-only input
     * gets a time of 00:00:00.000000.
     */
    public static String getFormaatedDate(String value, String format) {
    	
    	if(StringUtils.isEmpty(value) || value.equalsIgnoreCase("null"))
    		return null;
    		
    	if(StringUtils.isEmpty(format)) {
    		throw new IWException("Format to parse date " + value + " cannot be null");
    	}
    	
    	String outputformat = "yyyy-MM-dd HH:mm:ss.SSSSSS";
    	DateTimeFormatter outputValueFormatter = DateTimeFormat.forPattern(outputformat);
    	DateTimeFormatter inputFormat = DateTimeFormat.forPattern(format);
        try{
            DateTime dt = inputFormat.parseDateTime(value);
            return dt.toString(outputValueFormatter);
        } catch(Exception e){
        	e.printStackTrace();
        	throw new IWException("Cannot parse date " + value, e);
        }
        
    }
    

    /**
     * Used by the parsed-expression WHERE path. It unescapes if needed, strips one outer single
     * quote from each end, and collapses doubled quotes: 'it''s' becomes it's. Empty text returns
     * null.
     */
    private static String getValue(Expression expr, Configuration jobConf, String formatToParse, 
    	boolean isEscaped){
		try {
			if(expr == null){
				return null;
			}
			Boolean isTimeFormatNeeded = Boolean.valueOf(jobConf.get("is.time.format.needed"));
			String value = expr.toString();

			if(isEscaped){
				value = StringEscapeUtils.unescapeJava(value);
			}
			value = StringUtils.removeEnd(StringUtils.removeStart(value, "'"), "'").replaceAll("''","'");
			if(StringUtils.isEmpty(value)) {
				return null;
			}
			if(StringUtils.isNotEmpty(value) && expr instanceof Function){
				Function function = (Function)expr;

				String functionName = function.getName();
				// Only configured date functions are handled; the first argument is taken without
				// its single quotes.
				if(StringUtils.isNotEmpty(functionName) && isDateFunction(functionName, jobConf)){
					String val = StringUtils.strip(function.getParameters().getExpressions().get(0).toString(), "'");
							
					// Boolean.valueOf gives false for a missing key or any text but "true", so by
					// default the value stays the function's full text.
					if(isTimeFormatNeeded) {
						if(StringUtils.isNotEmpty(formatToParse)){
							value = getFormaatedDate(val, formatToParse);
						} else {
							value = getFormaatedDate(val, getFormat(val, jobConf));
						}							
					}
				} 
			}  
			return value;
		} catch (Exception e) {
			// Any failure, including a missing function argument or a bad date, is rethrown with
			// the expression text.
			throw new IWException("Error while parsing value " + expr.toString(), e);
		}
    }

    /**
     * Used for VALUES and SET items and for the string WHERE path; works on the expression's text,
     * not its syntax tree.
     */
    private static String getValue(String value, Configuration jobConf, String formatToParse, 
				    boolean isEscaped){
	if(isEscaped){
		value = StringEscapeUtils.unescapeJava(value);
	}
        Boolean isTimeFormatNeeded = Boolean.valueOf(jobConf.get("is.time.format.needed"));
        // a function call such as FUN('arg', ...) splits into the function name and its quoted arguments
        String[] valueSplits = value.split("'");

        // TO_DATE('x','fmt') splits on quotes into TO_DATE(, x, a comma, fmt and ), five pieces,
        // so fun is TO_DATE( and val is x. A plain literal 'abc' gives two pieces, because split
        // drops trailing empty strings, and goes to the else branch. A literal with a doubled
        // quote such as 'it''s' gives four pieces, lands here, and is stripped below unless its
        // first piece is a configured function name.
        if(valueSplits.length > 2) {
        	String val = valueSplits[1];
        	String fun = valueSplits[0];
        	
        	if(isDateFunction(fun, jobConf)) {
                // When no reformatting is asked for, only the raw first argument is returned, not
                // the whole call as in the Expression overload.
                if(isTimeFormatNeeded){   
                	if(StringUtils.isNotEmpty(formatToParse)){
    					val = getFormaatedDate(valueSplits[1], formatToParse);
    				} else {
    					val = getFormaatedDate(valueSplits[1], getFormat(valueSplits[1], jobConf));
    				}
            	}	
            	} else {
					// Here an empty result is returned as an empty string rather than null.
					val = StringUtils.removeEnd(StringUtils.removeStart(value, "'"), "'").replaceAll("''","'");
			}
            
            return val;	
        } else {
			// A number such as 123 passes through unchanged; NULL stays the text NULL, which
			// callers map to null.
			String val = StringUtils.removeEnd(StringUtils.removeStart(value, "'"), "'").replaceAll("''","'");
			if(StringUtils.isEmpty(val)) {
				return null;
			}
			return val; 
		} 
    }

    /**
     * Used when use.jsql.and.expression is false; the returned case-insensitive map replaces the
     * caller's map.
     */
    private static Map<String, String> parseWhereClause(String whereClause, Configuration jobConf,
                                                        HashMap<String, DBObject> sourceColumnMap, boolean isEscaped){
        Map<String, String> whereClauseMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        try {
            // The delimiter needs a space on each side of and. The lookahead splits only where an
            // even number of single quotes follows, meaning outside a literal: in A = 'x and y'
            // AND B = 2 the first and has one quote after it, so only the second splits.
            String delimiter = " (?i)and ";
            // splitting at and that is not inside single quotes
            String[] conditions = whereClause.split(delimiter + "(?=(?:(?:[^']*+'){2})*+[^']*+$)");

            for (String condition : conditions) {
                String[] tokens = null;

                // = is checked first; a condition with neither = nor IS is rejected.
                if(StringUtils.containsIgnoreCase(condition, "=")){
                    tokens = condition.split("=");
                } else {
                    if(StringUtils.containsIgnoreCase(condition, " is ")){
                        tokens = condition.split(" (?i)IS ");
                    } else {
                       throw new IWException("Unable to split condition " + condition);
                    }

                }

                int i = 0;
                // Tokens are read as key/value pairs. An unknown key advances by one only, so the
                // next token is then tried as a key; for a normal two-token condition this simply
                // ends the loop.
                while (i < tokens.length - 1) {

                    String key = tokens[i++].replace("\"", "").trim();
                    if (!sourceColumnMap.containsKey(key)) {
                        continue;
                    }
                    DBObject colObject = sourceColumnMap.get(key);
                    String formatToParse = null;

                    if (colObject.containsField("format")) {
                        formatToParse = (String) colObject.get("format");
                    }
                    // The semicolon is removed because the last condition carries the statement's
                    // terminator.
                    String value = getValue(tokens[i++].replace(";", "").trim(), jobConf, formatToParse, isEscaped);
                    if(!StringUtils.isEmpty(value)) {
                    	if(value.equals("NULL")) {
                    		whereClauseMap.put(key, null);
						} else {
                    		whereClauseMap.put(key, value);
						}
					}
					else {
                    	whereClauseMap.put(key, value);
					}
                }
            }

            return whereClauseMap;
        }
        catch (Exception e){
            e.printStackTrace();
            throw new IWException("Error parsing where clause " + whereClause, e);
        }
    }

    /**
     * JSqlParser nests A AND B AND C as ((A AND B) AND C), so the right side is one condition and
     * the recursion walks left. Left operands other than =, IS NULL or AND are skipped, while such
     * a right operand makes addEntryToMap throw. A WHERE clause with one condition is not an
     * AndExpression, so the caller's cast fails and is rethrown as IWException.
     */
    private static void parseWhereClause(AndExpression exp, Map<String, String> map,
                                         Configuration jobConf, HashMap<String, DBObject> sourceColumnMap,
                                            boolean isEscaped){

        try{
            if(StringUtils.isNotEmpty(exp.getRightExpression().toString())){
                addEntryToMap(exp.getRightExpression(), map, jobConf, sourceColumnMap, isEscaped);
            }

            if(exp.getLeftExpression() instanceof EqualsTo || exp.getLeftExpression() instanceof IsNullExpression){
                addEntryToMap(exp.getLeftExpression(), map, jobConf, sourceColumnMap, isEscaped);
            } else {
                if (exp.getLeftExpression() instanceof AndExpression) {
                    parseWhereClause((AndExpression) exp.getLeftExpression(), map, jobConf, sourceColumnMap, isEscaped);
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
            throw new IWException("Error parsing where clause "+ exp.toString(), e);
        }

    }

    /**
     * Only keys found exactly in sourceColumnMap are stored. For IS NULL, val stays null, so
     * getValue returns null and the key is stored with a null value.
     */
    private static void addEntryToMap(Expression condition, Map<String, String> map,
                                      Configuration jobConf, HashMap<String, DBObject> sourceColumnMap,
    								boolean isEscaped){
        try{
            String key = null;
            String value = null;
            Expression val = null;

            if (condition instanceof EqualsTo){
                EqualsTo equalsExpr = (EqualsTo) condition;
                key = StringUtils.strip(equalsExpr.getLeftExpression().toString().trim(), "\"");
                // One double quote is removed from each end of the column text, so a quoted name
                // matches its origName.
                key = StringUtils.removeEnd(
                    StringUtils.removeStart(
                            equalsExpr.getLeftExpression().toString().trim(), "\""), "\"");
                val = equalsExpr.getRightExpression();
            } else if(condition instanceof IsNullExpression){
                IsNullExpression isNullExpr = (IsNullExpression) condition;
                key = StringUtils.strip(isNullExpr.getLeftExpression().toString().trim(), "\"");
                key = StringUtils.removeEnd(
                    StringUtils.removeStart(
                            isNullExpr.getLeftExpression().toString().trim(), "\""), "\"");
                value = null;
            }   else {
                throw new IWException("Unable to split condition " + condition.toString());
            }
            if (sourceColumnMap.containsKey(key)) {
                DBObject colObject = sourceColumnMap.get(key);
                String formatToParse = null;

                if (colObject.containsField("format")) {
                    formatToParse = (String) colObject.get("format");
                }
                value = getValue(val, jobConf, formatToParse, isEscaped);
                // Empty text and the literal NULL both become null.
                if(StringUtils.isEmpty(value)) {
			value = null;
		}
		else if(value.equals("NULL")) {
                    value = null;
                }
                map.put(key, value);
            }
        }
        catch (Exception e){
            e.printStackTrace();
            throw new IWException("Error parsing condition " + condition.toString(), e);
        }

    }

    /**
     * Returns an empty map when not every queried column is present in the statement; otherwise an
     * open, active row with status I.
     */
    private static Map<String, String> parseInsertQuery(String sql_redo, String timestamp, String date, 
						CCJSqlParserManager queryParser, Configuration jobConf, 
						HashMap<String, DBObject> sourceQueriedColumnMap, 
						HashMap<String, DBObject> sourceColumnDummyMap, boolean isEscaped){
        Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        boolean mapDateToTimestamp = jobConf.getBoolean("map.oracle.date.to.timestamp", false);

        try {
            // The text must parse to an Insert with a plain VALUES list; any other form fails a
            // cast and is rethrown as IWException.
            Insert insert = (Insert) queryParser.parse(new StringReader(sql_redo));
            List<Column> columnList = insert.getColumns();
            List<Expression> values = ((ExpressionList) insert.getItemsList()).getExpressions();
            createMapFromExpression(map, columnList, values, jobConf, sourceQueriedColumnMap, isEscaped);
        } catch(Exception e){
        		LOGGER.error(Throwables.getStackTraceAsString(e));
        		throw new IWException("Error parsing insert query " + sql_redo, e);
        }

        // Only known queried names enter the map, so equal sizes mean each queried column got a
        // value; anything less empties the map, and parseQuery returns it as is.
        if(map.size() != sourceQueriedColumnMap.size()){
            map.clear();
            return map;
        }

        for(String key : sourceColumnDummyMap.keySet()){
            map.put(key, null);
        }

        // The end fields come from end.timestamp.string, marking the row as still current.
        map.put("ZIW_IS_DELETED", "false");
        map.put("ZIW_ACTIVE", "true");
        map.put("ZIW_SOURCE_START_TIMESTAMP", timestamp);
        map.put("ZIW_TARGET_START_TIMESTAMP", IWUtil.getLocalTimeStamp());
        map.put("ZIW_SOURCE_END_TIMESTAMP", jobConf.get("end.timestamp.string"));
        map.put("ZIW_TARGET_END_TIMESTAMP", jobConf.get("end.timestamp.string"));
        map.put("ZIW_STATUS_FLAG", "I");
        // map.oracle.date.to.timestamp defaults to false; when true, the _DATE fields get the same
        // values as the _TIMESTAMP fields instead of date and end.date.string.
        if (mapDateToTimestamp) {
            map.put("ZIW_SOURCE_START_DATE", timestamp);
            map.put("ZIW_TARGET_START_DATE", IWUtil.getLocalTimeStamp());
            map.put("ZIW_SOURCE_END_DATE", jobConf.get("end.timestamp.string"));
            map.put("ZIW_TARGET_END_DATE", jobConf.get("end.timestamp.string"));
        } else {
            map.put("ZIW_SOURCE_START_DATE", date);
            map.put("ZIW_TARGET_START_DATE", IWUtil.getLocalDate());
            map.put("ZIW_SOURCE_END_DATE", jobConf.get("end.date.string"));
            map.put("ZIW_TARGET_END_DATE", jobConf.get("end.date.string"));
        }
        return map;
    }


    /**
     * Returns an empty map unless the WHERE and SET lists together cover every queried column;
     * otherwise a current row with status U.
     */
    private static  Map<String, String> parseUpdateQuery(String sql_redo, String timestamp, String date,
                                                           CCJSqlParserManager queryParser, Configuration jobConf,
                                                           HashMap<String, DBObject> sourceQueriedColumnMap, 
  							   HashMap<String, DBObject> sourceColumnDummyMap, boolean isEscaped){

        Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        boolean mapDateToTimestamp = jobConf.getBoolean("map.oracle.date.to.timestamp", false);
        boolean useJsqlParserAndExpression = jobConf.getBoolean("use.jsql.and.expression", true);

        try {
            Update update = (Update) queryParser.parse(new StringReader(sql_redo));
            Expression expr = update.getWhere();

            // The WHERE clause is read first so that SET values, added next, overwrite the same
            // columns with their new values.
            if(useJsqlParserAndExpression){
                parseWhereClause((AndExpression) expr, map, jobConf, sourceQueriedColumnMap, isEscaped);
            }   else {
                map = parseWhereClause(expr.toString(), jobConf, sourceQueriedColumnMap, isEscaped);
            }

            List<Column> columnList = update.getColumns();
            List<Expression> values = update.getExpressions();
            createMapFromExpression(map, columnList, values, jobConf, sourceQueriedColumnMap, isEscaped);
        } catch(Exception e){
        		LOGGER.error(Throwables.getStackTraceAsString(e));
        		throw new IWException("Error parsing update query " + sql_redo, e);
        }
        
        
        if(map.size() != sourceQueriedColumnMap.size()){
            map.clear();
            return map;
        }

        for(String key : sourceColumnDummyMap.keySet()){
            map.put(key, null);
        }

        map.put("ZIW_IS_DELETED", "false");
        map.put("ZIW_ACTIVE", "true");
        map.put("ZIW_SOURCE_START_TIMESTAMP", timestamp);
        map.put("ZIW_TARGET_START_TIMESTAMP", IWUtil.getLocalTimeStamp());
        map.put("ZIW_SOURCE_END_TIMESTAMP", jobConf.get("end.timestamp.string"));
        map.put("ZIW_TARGET_END_TIMESTAMP", jobConf.get("end.timestamp.string"));
        map.put("ZIW_STATUS_FLAG", "U");
        // ROWID is removed after the size check, so a ROWID column still counts toward
        // completeness but is not in the output; the case-insensitive map removes any casing of
        // it.
        map.remove("ROWID");

        if (mapDateToTimestamp) {
            map.put("ZIW_SOURCE_START_DATE", timestamp);
            map.put("ZIW_TARGET_START_DATE", IWUtil.getLocalTimeStamp());
            map.put("ZIW_SOURCE_END_DATE", jobConf.get("end.timestamp.string"));
            map.put("ZIW_TARGET_END_DATE", jobConf.get("end.timestamp.string"));
        } else {
            map.put("ZIW_SOURCE_START_DATE", date);
            map.put("ZIW_TARGET_START_DATE", IWUtil.getLocalDate());
            map.put("ZIW_SOURCE_END_DATE", jobConf.get("end.date.string"));
            map.put("ZIW_TARGET_END_DATE", jobConf.get("end.date.string"));
        }

        return map;
    }

    /**
     * Only the WHERE clause is read, so it alone must name every queried column, or the result is
     * empty.
     */
    private static Map<String, String> parseDeleteQuery(String sql_redo, String timestamp, String date,
                                                        CCJSqlParserManager queryParser, Configuration jobConf,
                                                        HashMap<String, DBObject> sourceQueriedColumnMap, 
  							HashMap<String, DBObject> sourceColumnDummyMap, boolean isEscaped){

        Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        boolean mapDateToTimestamp = jobConf.getBoolean("map.oracle.date.to.timestamp", false);
        boolean useJsqlParserAndExpression = jobConf.getBoolean("use.jsql.and.expression", true);

        try {
            Delete delete = (Delete) queryParser.parse(new StringReader(sql_redo));
            Expression expr = delete.getWhere();
            if(useJsqlParserAndExpression){
                parseWhereClause((AndExpression) expr, map, jobConf, sourceQueriedColumnMap, isEscaped);
            } else {
                map = parseWhereClause(expr.toString(), jobConf, sourceQueriedColumnMap, isEscaped);
            }
            
        } catch(Exception e){
        		LOGGER.error(Throwables.getStackTraceAsString(e));
        		throw new IWException("Error parsing delete query " + sql_redo , e);
        }
        
        if(map.size() != sourceQueriedColumnMap.size()){
            map.clear();
            return map;
        }

        for(String key : sourceColumnDummyMap.keySet()){
            map.put(key, null);
        }

        // Marks the row closed: not active, no source start, and the statement's timestamp as the
        // source end, with status D.
        map.put("ZIW_IS_DELETED", "true");
        map.put("ZIW_ACTIVE", "false");
        map.put("ZIW_SOURCE_START_TIMESTAMP", null);
        map.put("ZIW_TARGET_START_TIMESTAMP", IWUtil.getLocalTimeStamp());
        map.put("ZIW_SOURCE_END_TIMESTAMP", timestamp);
        map.put("ZIW_TARGET_END_TIMESTAMP", IWUtil.getLocalTimeStamp());
        map.put("ZIW_STATUS_FLAG", "D");
        map.remove("ROWID");

        // The same flag as for INSERT chooses timestamp or date values; the source start date
        // stays null in both cases.
        if (mapDateToTimestamp) {
            map.put("ZIW_SOURCE_START_DATE", null);
            map.put("ZIW_TARGET_START_DATE", IWUtil.getLocalTimeStamp());
            map.put("ZIW_SOURCE_END_DATE", timestamp);
            map.put("ZIW_TARGET_END_DATE", IWUtil.getLocalTimeStamp());
        } else {
            map.put("ZIW_SOURCE_START_DATE", null);
            map.put("ZIW_TARGET_START_DATE", IWUtil.getLocalDate());
            map.put("ZIW_SOURCE_END_DATE", date);
            map.put("ZIW_TARGET_END_DATE", IWUtil.getLocalDate());
        }
        return map;
    } 

}
