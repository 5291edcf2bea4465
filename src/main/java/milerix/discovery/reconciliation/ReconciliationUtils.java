/*
 * Builds row-count and aggregation queries that reconcile a source database table against its Hive
 * copy over a time window, and reads that window back out of a generated Hive query. The window
 * comes from the date_range_type property and related entries in a DBObject. It resolves to start
 * and end timestamp strings from fixed dates, calendar helpers, the current server time, or an end
 * timestamp the caller passes in, which getMaxReconcileTimestampFromTarget can supply from the
 * Hive table. Source filters are written in each database's dialect, Hive filters cast the column
 * to timestamp, and an optional user where clause is ANDed on. Escape characters, schema and
 * database type come from the connMap string map.
 */
package milerix.discovery.reconciliation;

import com.mongodb.BasicDBList;
import com.mongodb.DBObject;

import milerix.discovery.utils.QueryUtils;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.utils.IWUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * The class has no fields, so each method works only from its arguments plus the job object read
 * through IngestionGlobalParams.
 */
public class ReconciliationUtils {
    
    /**
     * Recovers the reconciliation window from a Hive query in the shape getTargetWhereCondition
     * writes. It returns START_TIMESTAMP and END_TIMESTAMP for bounded ranges, and only
     * END_TIMESTAMP for all_dates. A query without a lowercase "where" yields an empty map.
     */
    public static Map<String, Date> getLowandHighWatermarksFromHiveQuery(String hiveQuery, DBObject propertiesObj) {
    	// With a case-insensitive map, callers can read keys such as end_timestamp in any letter
    	// case.
    	Map<String, Date> map = new TreeMap<String, Date>(String.CASE_INSENSITIVE_ORDER);

		if (hiveQuery.contains("where")) {
				// Drops the Group By and Order By tail that aggregation queries carry, so the last
				// where part holds only the filter.
				hiveQuery = hiveQuery.split("(?i)group")[0]; 

				try {
					String[] queryParts = hiveQuery.split("(?i)where");

					// The text after the first "where" in any case, e.g. " cast(`c` as timestamp)
					// >=('S') and cast( `c` as timestamp) <=('E')" for a bounded query.
					String whereClause = queryParts[1];

					// A missing date_range_type throws here and ends up as the IWException below.
					String dateRangeType = propertiesObj.get("date_range_type").toString();

					//use where clause
					if (!dateRangeType.equalsIgnoreCase("all_dates")) {
						// Splitting on " and " with whitespace on both sides gives the >= half
						// first and the <= half second; any user condition appended later lands in
						// parts that are not read.
						String[] ts = whereClause.split("(?i)\\sand\\s");
						// In the example, the part after ">=" is "('S') "; removing parentheses
						// and quotes leaves "S ".
						String startTs = extarctCleanDateAsString(ts[0].split(">=")[1]);
						// Timestamp.valueOf needs a yyyy-mm-dd hh:mm:ss form, so a date-only value
						// gets midnight appended.
						if(startTs != null && !startTs.contains(":")) {
							startTs = startTs.trim()+" 00:00:00";
						}
						Date startDt = Timestamp.valueOf(startTs);

						String endTs = extarctCleanDateAsString(ts[1].split("<=")[1]);
						if(endTs != null && !endTs.contains(":")) {
							endTs = endTs.trim()+" 00:00:00";
						}
						Date endDt = Timestamp.valueOf(endTs);
						
						map.put("START_TIMESTAMP", startDt);
						map.put("END_TIMESTAMP", endDt);
					} else {
						String endTs = null;
						
						// With no "and", the clause is the single <= filter; with one, it was
						// joined to a user condition and the <= filter is the part before it.
						if (!StringUtils.containsIgnoreCase(whereClause, "and")) {
							endTs = extarctCleanDateAsString(whereClause.split("<=")[1]);
							if(endTs != null && !endTs.contains(":")) {
								endTs = endTs.trim()+" 00:00:00";
							}
						} else {
							String ts = whereClause.split("(?i)\\sand\\s")[0];
							endTs = extarctCleanDateAsString(ts.split("<=")[1]);
							if(endTs != null && !endTs.contains(":")) {
								endTs = endTs.trim()+" 00:00:00";
							}
						}
						Date endDt = Timestamp.valueOf(endTs);
						map.put("END_TIMESTAMP", endDt);
					}

				} catch (Exception e) {
					// Index errors from an unexpected shape, and bad timestamp text, both surface
					// as an IWException naming the query after the group tail has been cut.
					e.printStackTrace();
					throw new IWException("Error parsing update query " +hiveQuery);
				}

		}

     	return map;
    }

    /**
     * Strips every parenthesis and single quote, so "('S')" becomes "S"; surrounding spaces are
     * left for the callers' trim.
     */
    private static String extarctCleanDateAsString(String ts) {
    	ts = ts.replaceAll("\\(", "");

    	ts = ts.replaceAll("\\)", "");

    	ts = ts.replaceAll("'", "");

    	return ts;
	}

	/**
	 * Reads the source type from connMap's dbType entry and delegates with a null starting
	 * condition. Types the dialect builder does not handle therefore give null, or only the user
	 * condition when one is enabled.
	 */
	private static String getSourceWhereCondition(Map<String, String> connMap, String orignialInsertCol, String queryType, String dateRangeType, DBObject prObject, DBObject originalTableObj, Connection hiveConnection, String endTimestamp, String currentServerTime) throws SQLException {
		String whereCondition = null;
		String database = connMap.get("dbType");
		whereCondition = getDatabaseWhereConditition(connMap, orignialInsertCol, dateRangeType, whereCondition, database, prObject, originalTableObj, hiveConnection, endTimestamp, currentServerTime);
		return  whereCondition;
	}

	/**
	 * Resolves the start and end strings for the range type, renders them for the source dialect,
	 * then ANDs any enabled user condition. For this_month and this_week with
	 * reconciliation_column, the passed endTimestamp is kept and only the start is computed. The
	 * same applies to an unmatched range type, where the start is not set at all.
	 */
	private static String getDatabaseWhereConditition(Map<String, String> connMap, String orignialInsertCol,
			String dateRangeType, String whereCondition, String database, DBObject propertiesObj, DBObject originalTableObj, Connection hiveConnection,
			String endTimestamp, String currentServerTime) throws SQLException {
		String startTimestamp = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String reconColName = (String) propertiesObj.get("reconcile_column_name");

		 // original column name
		reconColName = IWUtil.getOriginalColumnName(originalTableObj, reconColName);

		if(!StringUtils.isEmpty(dateRangeType) && dateRangeType.equalsIgnoreCase("fixed")) {
			// The fixed range formats the stored from_date and to_date with the yyyy-MM-dd
			// HH:mm:ss pattern.
			startTimestamp = getFromTimestamp(propertiesObj, sdf);
			endTimestamp = getToTimestamp(propertiesObj, sdf);
			
		} else if(!StringUtils.isEmpty(dateRangeType) && dateRangeType.equalsIgnoreCase("last_month")) {
			startTimestamp = ReconcileCalendarUtils.getStartTimestampOfLastMonth();
			endTimestamp = ReconcileCalendarUtils.getEndTimestampOfLastMonth();
			
		} else if(!StringUtils.isEmpty(dateRangeType) && dateRangeType.equalsIgnoreCase("last_week")) {
			startTimestamp = ReconcileCalendarUtils.getStartTimestampOfLastWeek();
			endTimestamp = ReconcileCalendarUtils.getEndTimestampOfLastWeek();

		} else if(!StringUtils.isEmpty(dateRangeType) && dateRangeType.equalsIgnoreCase("this_month")) {	
			String reconBase = (String) propertiesObj.get("reconciliation_base");
			// The reconciliation_base property must be present for this range type, since it is
			// dereferenced directly.
			if(reconBase.equalsIgnoreCase("server_timestamp")) {
				//from start of the month to current server timestamp
				startTimestamp = ReconcileCalendarUtils.getStartTimestampOfThisMonth();
				endTimestamp = currentServerTime;
				
			} else if(reconBase.equalsIgnoreCase("reconciliation_column")) {
				//from start of the month to the given end timestamp
				startTimestamp = ReconcileCalendarUtils.getStartTimestampOfThisMonth();
			}

		} else if(!StringUtils.isEmpty(dateRangeType) && dateRangeType.equalsIgnoreCase("this_week")) {
			String reconBase = (String) propertiesObj.get("reconciliation_base");
			if(reconBase.equalsIgnoreCase("server_timestamp")) {
				//from start of the week to current server timestamp
				startTimestamp = ReconcileCalendarUtils.getStartTimestampOfThisWeek();
				endTimestamp = currentServerTime;

			} else if(reconBase.equalsIgnoreCase("reconciliation_column")) {
				startTimestamp = ReconcileCalendarUtils.getStartTimestampOfThisWeek();
			}

		} else if(!StringUtils.isEmpty(dateRangeType) && dateRangeType.equalsIgnoreCase("daily")) {
			String reconBase = (String) propertiesObj.get("reconciliation_base");
			if(reconBase.equalsIgnoreCase("server_timestamp")) {
				//daily interval window
				startTimestamp = ReconcileCalendarUtils.getDailyIntervalStartTimestamp();
				endTimestamp = ReconcileCalendarUtils.getDailyIntervalEndTimestamp();
			} else if(reconBase.equalsIgnoreCase("reconciliation_column")) {
				// With reconciliation_column, the daily window is derived from the passed end
				// timestamp through the calendar helpers, and both bounds replace the inputs.
				startTimestamp = ReconcileCalendarUtils.get24HourOldStartTimestamp(endTimestamp);
				endTimestamp = ReconcileCalendarUtils.get24HourOldEndTimestamp(endTimestamp);
			}
		}

		// Construct where condition on dbtype
		whereCondition = getWhereConditionConstruct(connMap, whereCondition, database, endTimestamp, startTimestamp, reconColName, dateRangeType);

		// The enable_where property must hold a Boolean when present, because it is cast straight
		// to boolean.
		if(propertiesObj.containsField("enable_where") && (boolean)propertiesObj.get("enable_where")) {
			String userDefinedWhereCond = getUserDefinedWhereCondition(propertiesObj); 
			whereCondition = getConsolidatedWhereCondition(whereCondition, userDefinedWhereCond);
		}

		return whereCondition;
	}

	/**
	 * Joins the range filter and the user condition: with both, "range and (user)"; with only the
	 * user condition, " where (user )"; with neither, null.
	 */
	private static String getConsolidatedWhereCondition(String whereCondition, String userDefinedWhereCond) {
		if(whereCondition != null) {
		if(userDefinedWhereCond != null) {
			whereCondition = whereCondition + " and ("+userDefinedWhereCond+")";
			}
		} else {
			if(userDefinedWhereCond != null) {
				whereCondition = " where ("+userDefinedWhereCond+" )";
			}
		}
		
		return whereCondition;
	}

	// user defined where condition, if any
	private static String getUserDefinedWhereCondition(DBObject propertiesObj) {
		String userDefinedWhere = null;

		// Without a where_condition property this returns null, so enable_where alone adds
		// nothing.
		if(propertiesObj.containsField("where_condition")) {
			userDefinedWhere =  propertiesObj.get("where_condition").toString();
		}

		return userDefinedWhere;
	}

	/**
	 * Picks a dialect by case-insensitive dbType. Oracle and Ignite use to_timestamp; SQL Server
	 * casts to datetime2 or datetime; MySQL and MariaDB use STR_TO_DATE. Netezza, SAP Hana,
	 * Vertica and Redshift cast to datetime, and DB2, Teradata, SybaseIQ and PostgreSQL cast to
	 * timestamp. Any other type returns the passed condition unchanged. Every form quotes the
	 * column with escapeChar and uses inclusive bounds.
	 */
	private static String getWhereConditionConstruct(Map<String, String> connMap, String whereCondition, String database, String endTimestamp, String startTimestamp, String reconColName, String dateRangeType ) {
		if(!StringUtils.isEmpty(database) && database.equalsIgnoreCase("ORACLE")) {
			if(!StringUtils.isEmpty(dateRangeType) && dateRangeType.equalsIgnoreCase("all_dates")) {
				// all_dates bounds only the end, so every row up to the end timestamp is counted.
				whereCondition = " where " + connMap.get("escapeChar") + reconColName + connMap.get("escapeChar") + " <= to_timestamp('"+endTimestamp+"','"+IWConstants.oracleDateTimeFormat+"')";
			} else {
				whereCondition = " where "+ connMap.get("escapeChar") + reconColName + connMap.get("escapeChar") + ">= to_timestamp('"+startTimestamp+"','"+IWConstants.oracleDateTimeFormat+"') and "
						+ connMap.get("escapeChar") + reconColName + connMap.get("escapeChar") + "<= to_timestamp('"+endTimestamp+"','"+IWConstants.oracleDateTimeFormat+"')";
			}
		} else if(!database.equalsIgnoreCase("DB2")
				&& !database.equalsIgnoreCase("TERADATA")
				&& !database.equalsIgnoreCase("SybaseIQ")
				&& !database.equalsIgnoreCase("POSTGRESQL")) {
			if(!database.equalsIgnoreCase("Netezza") && !database.equalsIgnoreCase("SAP Hana")
					&& !database.equalsIgnoreCase("VERTICA")&& !database.equalsIgnoreCase("REDSHIFT")) {
				if(database.equalsIgnoreCase("SQL Server")) {

					   String timestampFormat = "datetime2";

						// The sql_server_jtds job flag switches the cast target from datetime2 to
						// datetime.
						if(IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "sql_server_jtds", false)) {
							timestampFormat = "datetime";
						}

						if(!StringUtils.isEmpty(dateRangeType) && dateRangeType.equalsIgnoreCase("all_dates")) {
							whereCondition = " where "+ connMap.get("escapeChar") + reconColName + connMap.get("escapeChar") + "<= cast('"+endTimestamp+"' as "+timestampFormat+")";
						} else {
							whereCondition = " where "+ connMap.get("escapeChar") + reconColName + connMap.get("escapeChar") + ">= cast('"+startTimestamp+"' as "+timestampFormat+") and "
									+ connMap.get("escapeChar") + reconColName + connMap.get("escapeChar") + "<= cast('"+endTimestamp+"' as "+timestampFormat+")";
						}
				}
				else if(database.equalsIgnoreCase("MYSQL") || database.equalsIgnoreCase("MARIADB")) {
					if(!StringUtils.isEmpty(dateRangeType) && dateRangeType.equalsIgnoreCase("all_dates")) {
						// The format '%Y-%m-%d %H:%i:%s' matches the yyyy-MM-dd HH:mm:ss strings
						// produced above.
						whereCondition = " where "+ connMap.get("escapeChar") + reconColName + connMap.get("escapeChar") + "<= STR_TO_DATE('"+endTimestamp+"','%Y-%m-%d %H:%i:%s')";
					} else {
						whereCondition = " where "+ connMap.get("escapeChar") + reconColName + connMap.get("escapeChar") + ">= STR_TO_DATE('"+startTimestamp+"','%Y-%m-%d %H:%i:%s') and "
								+ connMap.get("escapeChar") + reconColName + connMap.get("escapeChar") + "<= STR_TO_DATE('"+endTimestamp+"','%Y-%m-%d %H:%i:%s')";
					}
				}
			} else {
				// This branch covers only Netezza, SAP Hana, Vertica and Redshift, which the
				// condition above excludes from the SQL Server and MySQL paths.
				if(!StringUtils.isEmpty(dateRangeType) && dateRangeType.equalsIgnoreCase("all_dates")) {
					whereCondition = " where "+ connMap.get("escapeChar") + reconColName + connMap.get("escapeChar") + "<= cast('"+endTimestamp+"' as datetime)";
				} else {
					whereCondition = " where "+ connMap.get("escapeChar") + reconColName + connMap.get("escapeChar") + ">= cast('"+startTimestamp+"' as datetime) and "
							+ connMap.get("escapeChar") + reconColName + connMap.get("escapeChar") + "<= cast('"+endTimestamp+"' as datetime)";
				}
			}
		} else {
			// Reached only for DB2, Teradata, SybaseIQ and PostgreSQL.
			if(!StringUtils.isEmpty(dateRangeType) && dateRangeType.equalsIgnoreCase("all_dates")) {
				whereCondition = " where "+ connMap.get("escapeChar") + reconColName + connMap.get("escapeChar") + "<= cast('"+endTimestamp+"' as timestamp)";
			} else {
				whereCondition = " where "+ connMap.get("escapeChar") + reconColName + connMap.get("escapeChar") + ">= cast('"+startTimestamp+"' as timestamp) and "
						+ connMap.get("escapeChar") + reconColName + connMap.get("escapeChar") + "<= cast('"+endTimestamp+"' as timestamp)";
			}
		}


		// Ignite falls through the branches above without a match, so its condition is set only
		// here, using Ignite's millisecond date-time format.
		if(!StringUtils.isEmpty(database) && database.equalsIgnoreCase("IGNITE")) {
			if(!StringUtils.isEmpty(dateRangeType) && dateRangeType.equalsIgnoreCase("all_dates")) {
				whereCondition = " where "+ connMap.get("escapeChar") + reconColName + connMap.get("escapeChar") + "<= to_timestamp('"+endTimestamp+"','"+IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT+"')";
			} else {
				whereCondition = " where "+ connMap.get("escapeChar") + reconColName + connMap.get("escapeChar") + ">= to_timestamp('"+startTimestamp+"','"+IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT+"') and "
						+ connMap.get("escapeChar") + reconColName + connMap.get("escapeChar") + "<= to_timestamp('"+endTimestamp+"','"+IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT+"')";
			}
		} 
		
		return whereCondition;
	}

	/**
	 * Reads the largest value of the reconciliation column in the Hive table, for use as the end
	 * timestamp of later windows. It throws IWException, after recording a job summary message,
	 * when the table object has no configuration. The result is null when the column has no
	 * non-null value.
	 */
	public static String getMaxReconcileTimestampFromTarget(String jobId, Map<String, String> connMap, DBObject propertiesObj, DBObject originalTableObj, Connection hiveConnection) throws SQLException {
		String endTimestamp = null;
		String hiveQuery = null;
		ResultSet resultSet = null;
		DBObject configObj = null;
		new ProgressUtil();
		String reconColName = (String) propertiesObj.get("reconcile_column_name");

		if(originalTableObj != null && originalTableObj.containsField("configuration")) {
			configObj = (DBObject)originalTableObj.get("configuration");
			// Schema and table names are wrapped in hiveEscapeChar, and the Hive table name comes
			// from the configuration's hive_table_name.
			hiveQuery = "select max("+connMap.get("hiveEscapeChar")+reconColName+connMap.get("hiveEscapeChar")+") "
					+ "from " +  connMap.get("hiveEscapeChar") +connMap.get("hiveSchema") +connMap.get("hiveEscapeChar") + "." + connMap.get("hiveEscapeChar") +  configObj.get("hive_table_name") + connMap.get("hiveEscapeChar") ;
			    resultSet = executeQuery(hiveConnection, hiveQuery);
				try {
					// Keeps the last non-null value read; a max query returns one row.
					while(resultSet.next()) {
						Object end = resultSet.getObject(1);
						if(end != null)
						endTimestamp = end.toString();
					}
				} catch (SQLException e) {
					throw new IWException(e);
				} finally {
					// executeQuery leaves its statement open, so it is fetched from the result set
					// and closed here along with the result set.
					if (resultSet != null) {
						Statement stmt = resultSet.getStatement();
						resultSet.close();
						if (stmt != null)
							stmt.close();
					}
				}

			// A date-typed max prints without a time part, so midnight is appended to match the
			// other timestamp strings.
			if(endTimestamp != null && !endTimestamp.contains(":")) {
				endTimestamp = endTimestamp.trim()+" 00:00:00";
			}
		} else {
			// The summary message is recorded before throwing, so the job shows why it stopped.
			ProgressUtil.addToJobSummary(jobId, "Configuration is empty! Please check whether the table is ingested or not.");
			throw new IWException("configuration can not be empty! ");
		}
		return endTimestamp;
	}

    /**
     * Expects to_date to hold a java.util.Date, formatted through its epoch millis with the given
     * pattern.
     */
    public static String getToTimestamp(DBObject propertiesObj, SimpleDateFormat sdf){
        Date toDate = (Date) propertiesObj.get("to_date");
        return sdf.format(toDate.getTime());
    }

    /**
     * Same as getToTimestamp but reads from_date.
     */
    public static String getFromTimestamp(DBObject propertiesObj, SimpleDateFormat sdf){
        Date fromDate = (Date) propertiesObj.get("from_date");
        return sdf.format(fromDate.getTime());
    }

    /**
     * Returns an open result set whose statement the caller must close, as
     * getMaxReconcileTimestampFromTarget does through getStatement. Any failure is wrapped in
     * IWException.
     */
    public static ResultSet executeQuery(Connection conn, String query) {
		try {
			PreparedStatement prepStmt = conn.prepareStatement(query);
			return prepStmt.executeQuery();
		} catch (Exception e) {
			throw new IWException(e);
		}
	}

    /**
     * Builds the Hive side of a reconciliation: count(*) for row_count, or the aggregation
     * function over its column for aggregation. Each form is filtered by getTargetWhereCondition.
     * Any other query type returns null.
     */
    public static String getTargetReconciliationQuery(Map<String, String> connMap, DBObject originalTableObj, DBObject configObj,
    		String dateRangeType, String queryType, DBObject propertiesObj, String endTimestamp, String currentServerTime) {
    	String hiveQuery = null;
    	String reconColName = (String) propertiesObj.get("reconcile_column_name");

    	if(queryType != null && queryType.equalsIgnoreCase("row_count")) {
			hiveQuery = "select count(*) "
					+ "from " +  connMap.get("hiveEscapeChar") +connMap.get("hiveSchema") +connMap.get("hiveEscapeChar") + "." + connMap.get("hiveEscapeChar") +  configObj.get("hive_table_name") + connMap.get("hiveEscapeChar") ;
			// get where condition
			String whereCondition = getTargetWhereCondition(connMap, reconColName, queryType, dateRangeType, propertiesObj, originalTableObj, configObj, endTimestamp, currentServerTime);
			// A null or empty condition leaves the query unfiltered.
			if(!StringUtils.isEmpty(whereCondition)) {
				hiveQuery = hiveQuery + " "+whereCondition;
			}

    	} else if(queryType != null && queryType.equalsIgnoreCase("aggregation")) {
			String aggFunc = (String) propertiesObj.get("aggregation_function");
			String aggColumn = (String) propertiesObj.get("aggregation_column");
    		String groupByConstruct = getGroupByConstruct("hive", originalTableObj, propertiesObj, connMap);
			hiveQuery = "select "+aggFunc+"("+connMap.get("hiveEscapeChar")+aggColumn+connMap.get("hiveEscapeChar")+") "; 
			if(!StringUtils.isEmpty(groupByConstruct)) {
				// The group list ends with a comma, so the last character is dropped before the
				// columns join the select list.
				hiveQuery = hiveQuery  + ", "+groupByConstruct.substring(0,groupByConstruct.length()-1);
			}
			hiveQuery = hiveQuery + " FROM "+connMap.get("hiveEscapeChar") +connMap.get("hiveSchema")+connMap.get("hiveEscapeChar") + "." + connMap.get("hiveEscapeChar")+configObj.get("hive_table_name")+connMap.get("hiveEscapeChar");
			// get where condition
			String whereCondition = getTargetWhereCondition(connMap, reconColName, queryType, dateRangeType, propertiesObj, originalTableObj, configObj, endTimestamp, currentServerTime);

			if(!StringUtils.isEmpty(whereCondition)) {
				hiveQuery = hiveQuery + " "+whereCondition;
			}

			// group by construct
			if(!StringUtils.isEmpty(groupByConstruct)) {
				// The same group columns drive both Group By and Order By here and in the source
				// query.
				hiveQuery = hiveQuery + " Group By " + groupByConstruct.substring(0, groupByConstruct.length()-1);
				// adding order by 
				hiveQuery = hiveQuery + " Order By " + groupByConstruct.substring(0, groupByConstruct.length()-1);
			}
    	}
        return hiveQuery;
	}

   /**
    * Returns the escaped group columns, each followed by a comma. With group columns a and b and a
    * backtick escape, it gives "`a`,`b`,". That is 8 characters, so substring(0, 7) in the callers
    * yields "`a`,`b`". With no group columns the result is empty.
    */
   private static String getGroupByConstruct(String source, DBObject origTableObj, DBObject propertiesObj, Map<String, String> connMap) {
	    StringBuilder groupByConstruct = new StringBuilder();
		String escapeChar = null;

		if(source != null && source.equalsIgnoreCase("hive")) {
			escapeChar = connMap.get("hiveEscapeChar");
		} else if (source != null && source.equalsIgnoreCase("source")) {
			escapeChar = connMap.get("escapeChar");
		}
		// group by construct
		BasicDBList groupByCols = (BasicDBList) propertiesObj.get("group_by_columns");
		if(groupByCols != null && groupByCols.size() > 0) {
			ListIterator<Object> col = groupByCols.listIterator();
			while(col.hasNext()) {
				String groupCol = (String) col.next();
				// Only the source side maps stored names to the source's column names; Hive uses
				// them as stored.
				if(source != null && !source.equalsIgnoreCase("hive")) {
					groupCol = QueryUtils.getOriginalColumnName(origTableObj, groupCol);
				}
				groupByConstruct.append(escapeChar).append(groupCol).append(escapeChar).append(",");
			}
		}
		return groupByConstruct.toString();
   }


	/**
	 * Builds the Hive filter, with the same window rules as the source side but always casting the
	 * column to timestamp and comparing it with the quoted string. Its bounded form is what
	 * getLowandHighWatermarksFromHiveQuery parses back.
	 */
	private static String getTargetWhereCondition(Map<String, String> connMap, String reconColName, String queryType, String dateRangeType, DBObject propertiesObj, DBObject originalTableObj, DBObject configObj, String endTimestamp, String currentServerTime) {
		String whereCondition = null;
		String startTimestamp = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		if(!StringUtils.isEmpty(dateRangeType) && dateRangeType.equalsIgnoreCase("all_dates")) {
			// all_dates skips window resolution and bounds only the end, using the endTimestamp
			// passed in.
			whereCondition = " where cast( "+ connMap.get("hiveEscapeChar") + reconColName + connMap.get("hiveEscapeChar") + " as timestamp) <='" + endTimestamp + "'";
		} else {
			if (!StringUtils.isEmpty(dateRangeType) && dateRangeType.equalsIgnoreCase("fixed")) {
				startTimestamp = getFromTimestamp(propertiesObj, sdf);
				endTimestamp = getToTimestamp(propertiesObj, sdf);

			} else if (!StringUtils.isEmpty(dateRangeType) && dateRangeType.equalsIgnoreCase("last_month")) {
				startTimestamp = ReconcileCalendarUtils.getStartTimestampOfLastMonth();
				endTimestamp = ReconcileCalendarUtils.getEndTimestampOfLastMonth();

			} else if (!StringUtils.isEmpty(dateRangeType) && dateRangeType.equalsIgnoreCase("last_week")) {
				startTimestamp = ReconcileCalendarUtils.getStartTimestampOfLastWeek();
				endTimestamp = ReconcileCalendarUtils.getEndTimestampOfLastWeek();

			} else if (!StringUtils.isEmpty(dateRangeType) && dateRangeType.equalsIgnoreCase("this_month")) {
				String reconBase = (String) propertiesObj.get("reconciliation_base");
				if (reconBase.equalsIgnoreCase("server_timestamp")) {
					//from start of the month to current server timestamp
					startTimestamp = ReconcileCalendarUtils.getStartTimestampOfThisMonth();
					endTimestamp = currentServerTime;

				} else if (reconBase.equalsIgnoreCase("reconciliation_column")) {
					//from start of the month to the given end timestamp
					startTimestamp = ReconcileCalendarUtils.getStartTimestampOfThisMonth();
				}

			} else if (!StringUtils.isEmpty(dateRangeType) && dateRangeType.equalsIgnoreCase("this_week")) {
				String reconBase = (String) propertiesObj.get("reconciliation_base");
				if (reconBase.equalsIgnoreCase("server_timestamp")) {
					//from start of the week to current server timestamp
					startTimestamp = ReconcileCalendarUtils.getStartTimestampOfThisWeek();
					endTimestamp = currentServerTime;

				} else if (reconBase.equalsIgnoreCase("reconciliation_column")) {
					startTimestamp = ReconcileCalendarUtils.getStartTimestampOfThisWeek();
				}

			} else if(!StringUtils.isEmpty(dateRangeType) && dateRangeType.equalsIgnoreCase("daily")) {
				String reconBase = (String) propertiesObj.get("reconciliation_base");
				if(reconBase.equalsIgnoreCase("server_timestamp")) {
					//daily interval window
					startTimestamp = ReconcileCalendarUtils.getDailyIntervalStartTimestamp();
					endTimestamp = ReconcileCalendarUtils.getDailyIntervalEndTimestamp();
				} else if(reconBase.equalsIgnoreCase("reconciliation_column")) {
					startTimestamp = ReconcileCalendarUtils.get24HourOldStartTimestamp(endTimestamp);
					endTimestamp = ReconcileCalendarUtils.get24HourOldEndTimestamp(endTimestamp);
				}
			}

			// The "and" separating the two bounds has a space on each side, which the watermark
			// parser's split relies on.
			whereCondition = " where cast(" + connMap.get("hiveEscapeChar") + reconColName + connMap.get("hiveEscapeChar") + " as timestamp) >=('" + startTimestamp + "') and cast( " +
					 "" + connMap.get("hiveEscapeChar") + reconColName + connMap.get("hiveEscapeChar") + " as timestamp) <=('" + endTimestamp + "')";
		}

		if(propertiesObj.containsField("enable_where") && (boolean)propertiesObj.get("enable_where")) {
			String userDefinedWhereCond = getUserDefinedWhereCondition(propertiesObj); 
			whereCondition = getConsolidatedWhereCondition(whereCondition, userDefinedWhereCond);
		}
		return whereCondition;
	}

    /**
     * Builds the source side of a reconciliation against schema.table quoted with escapeChar,
     * reading date_range_type from the properties. For aggregation, the aggregated column is
     * mapped to its source name.
     */
    public static String getSourceReconciliationQuery(Map<String, String> connMap, DBObject originalTableObj, String tableName,
			DBObject configObj, String queryType, DBObject propertiesObj, Connection hiveConnection, String endTimestamp, String currentServerTime) throws SQLException {
    	String sourceQuery = null;
    	String schemaName = connMap.get("schema");
    	String whereCondition = null;
    	// For Ignite, the schema comes from the table object's origSchemaName instead of connMap.
    	if(connMap.get("dbType").equalsIgnoreCase("IGNITE")) {
    		schemaName = (String) originalTableObj.get("origSchemaName");
    	}

    	String reconColName = (String) propertiesObj.get("reconcile_column_name");
        String dateRangeType = (String) propertiesObj.get("date_range_type");

    	if(queryType != null && queryType.equalsIgnoreCase("row_count")) {
    		sourceQuery = "select count(*) "
					+ "from " + connMap.get("escapeChar") + schemaName + connMap.get("escapeChar") + "." + connMap.get("escapeChar") + tableName + connMap.get("escapeChar");
    		// get where condition
    		whereCondition = getSourceWhereCondition(connMap, reconColName, queryType, dateRangeType, propertiesObj, originalTableObj, hiveConnection, endTimestamp, currentServerTime);

    		if(!StringUtils.isEmpty(whereCondition)) {
    			sourceQuery = sourceQuery + " "+whereCondition;
    		}

    	} else if(queryType.equalsIgnoreCase("aggregation")) {
    		String groupByConstruct = getGroupByConstruct("source", originalTableObj, propertiesObj, connMap);
			String aggFunc = (String) propertiesObj.get("aggregation_function");
			String aggColumn = (String) propertiesObj.get("aggregation_column");
			    aggColumn = QueryUtils.getOriginalColumnName(originalTableObj, aggColumn);
			sourceQuery = "select "+aggFunc+"("+connMap.get("escapeChar")+aggColumn+connMap.get("escapeChar")+") "; 
			if(!StringUtils.isEmpty(groupByConstruct)) {
				// As on the Hive side, the trailing comma of the group list is removed before the
				// columns join the select list.
				sourceQuery = sourceQuery + ","+groupByConstruct.substring(0,groupByConstruct.length()-1);
			}
			sourceQuery = sourceQuery + " FROM "+connMap.get("escapeChar") +schemaName+connMap.get("escapeChar") + "." + connMap.get("escapeChar")+tableName+connMap.get("escapeChar");
    		// get where condition
    		whereCondition = getSourceWhereCondition(connMap, reconColName, queryType, dateRangeType, propertiesObj, originalTableObj, hiveConnection, endTimestamp, currentServerTime);

    		if(!StringUtils.isEmpty(whereCondition)) {
    			sourceQuery = sourceQuery + " "+whereCondition;
    		}

    		// group by construct
    		if(!StringUtils.isEmpty(groupByConstruct)) {
    			// The grouping and ordering columns match the Hive query's group columns, here
    			// under their source names.
    			sourceQuery = sourceQuery + " Group By " + groupByConstruct.substring(0, groupByConstruct.length()-1);
    			// adding order by 
    			sourceQuery = sourceQuery + " Order By " + groupByConstruct.substring(0, groupByConstruct.length()-1);
    		}
    	}
		return sourceQuery;
	}

}
