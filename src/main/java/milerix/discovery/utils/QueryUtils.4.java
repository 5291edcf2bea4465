package milerix.discovery.utils;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.mongodb.store;
import milerix.tools.utils.IWUtil;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryUtils {
	public static final Logger LOGGER = LoggerFactory.getLogger(QueryUtils.class);

	/**
	 * Builds a query for the latest audit timestamp among rows joined to the audit table. Any scd
	 * type other than "scd-1" or "scd-2", including null, returns sqlStmt unchanged, as does scd-1
	 * with both insert and update disabled.
	 */
	private static String getQueryBasedIngestTSIgnite(String schema,
			String tableName, String cdcStartTime, String sqlStmt,
			String auditTableSchema, String auditTable, String joinColumn,
			String auditTsColumn, String insertJoinColumn,
			String updateJoinColumn, String scdType,
			boolean queryInsertEnabled, boolean queryUpdateEnabled,
			String slidingWindowEndTimestamp, boolean isSlidingWindowEndSpecified) {
		// scd-2 always joins on insertJoinColumn and passes the raw string to to_timestamp, while
		// the scd-1 branches first wrap it in CAST as TIMESTAMP.
		if (scdType != null && scdType.equals("scd-2")) {
			if (!isSlidingWindowEndSpecified) {
				sqlStmt = "select max(B.\"" + auditTsColumn + "\") as maxTS FROM \"" + schema +
						  "\".\"" +
						  tableName +
						  "\" A JOIN \"" + auditTableSchema + "\".\"" + auditTable + "\" B ON" +
						  " A.\"" + insertJoinColumn + "\" = B.\"" + joinColumn + "\" where" +
						  " (B.\"" + auditTsColumn + "\" >= to_timestamp('" +
						  cdcStartTime + "','" + IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT + "'))";
			} else {
				// between is inclusive, so rows stamped exactly at either window edge are counted.
				sqlStmt = "select max(B.\"" + auditTsColumn + "\") as maxTS FROM \"" + schema +
						  "\".\"" +
						  tableName +
						  "\" A JOIN \"" + auditTableSchema + "\".\"" + auditTable + "\" B ON" +
						  " A.\"" + insertJoinColumn + "\" = B.\"" + joinColumn + "\" where" +
						  " (B.\"" + auditTsColumn + "\" between to_timestamp(\'" +
						  cdcStartTime + "\',\'" + IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT + "\')" +
						  " AND to_timestamp('" + slidingWindowEndTimestamp + "' ,'" + IWConstants
						  .IGNITE_DATE_TIME_MILLIS_FORMAT + "'))";
			}
		} else if (scdType != null && scdType.equals("scd-1")) {
			// This condition reduces to queryUpdateEnabled alone. Whenever updates are enabled the
			// update join column is used, and the insert join column applies only to insert-only
			// tables.
			if ((queryInsertEnabled && queryUpdateEnabled) || queryUpdateEnabled) {
				if (!isSlidingWindowEndSpecified) {
					sqlStmt = "select max(B.\"" + auditTsColumn + "\") FROM \"" + schema + "\"." +
							  "\"" + tableName + "\" A JOIN \"" + auditTableSchema + "\"." +
							  "\"" + auditTable + "\" B ON A.\"" + updateJoinColumn + "\" = " +
							  "B.\"" + joinColumn + "\" " + "where (B.\"" + auditTsColumn +
							  "\" >= to_timestamp(CAST(\'" + cdcStartTime + "\' as TIMESTAMP)" +
							  ",\'" + IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT + "\'))";
				} else {
					sqlStmt = "select max(B.\"" + auditTsColumn + "\") FROM \"" + schema + "\"." +
							  "\"" + tableName + "\" A JOIN \"" + auditTableSchema + "\"." +
							  "\"" + auditTable + "\" B ON A.\"" + updateJoinColumn + "\" = " +
							  "B.\"" + joinColumn + "\" " + "where (B.\"" + auditTsColumn +
							  "\" between to_timestamp(CAST(\'" + cdcStartTime + "\' as " +
							  "TIMESTAMP),\'" + IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT + "\')" +
							  " AND to_timestamp(CAST(\'" + slidingWindowEndTimestamp + "\' as " +
							  "TIMESTAMP),\'" + IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT + "\'))";
				}
			} else if (queryInsertEnabled) {
				if (!isSlidingWindowEndSpecified) {
					sqlStmt = "select max(B.\"" + auditTsColumn + "\") FROM \"" + schema + "\"." +
							  "\"" + tableName + "\" A JOIN \"" + auditTableSchema + "\"." +
							  "\"" + auditTable + "\" B ON A.\"" + insertJoinColumn + "\" = " +
							  "B.\"" + joinColumn + "\" " + "where (B.\"" + auditTsColumn +
							  "\" >= to_timestamp(CAST(\'" + cdcStartTime + "\' as TIMESTAMP)" +
							  ",\'" + IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT + "\'))";
				} else {
					sqlStmt = "select max(B.\"" + auditTsColumn + "\") FROM \"" + schema + "\"." +
							  "\"" + tableName + "\" A JOIN \"" + auditTableSchema + "\"." +
							  "\"" + auditTable + "\" B ON A.\"" + insertJoinColumn + "\" = " +
							  "B.\"" + joinColumn + "\" " + "where (B.\"" + auditTsColumn +
							  "\" between to_timestamp(CAST(\'" + cdcStartTime + "\' as " +
							  "TIMESTAMP),\'" + IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT + "\')" +
							  " AND to_timestamp(CAST(\'" + slidingWindowEndTimestamp + "\' as " +
							  "TIMESTAMP),\'" + IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT + "\'))";
				}
			}
		}
		return sqlStmt;
	}

	/**
	 * Returns the Teradata incremental select for one table. It returns null when sync_type is
	 * neither timestamp based nor query based, or when the requested queryType is disabled or is
	 * neither "insert" nor "update". Any failure, including a missing sync_type or a null flag
	 * value, is rethrown as IWException.
	 */
	public static String getTeradataIncrementalCDCQuery(DBObject tableObjFromConf,
														DBObject origTableObject, String dbschema,
														String queryType, String loadTime) {

		String updateQuery,insertQuery,query = null,whereClause = null;
		boolean insertEnabled=false;
		boolean updateEnabled=false;
		try {
			String tableId = tableObjFromConf.get("_id").toString();
			String COMPARATOR = getComparator(tableId);
			String cdcStartTimeString  = IngestionConfig.getStringFromTable(IngestionGlobalParams
					.getJobObject(), tableId.toString(), "cdc_start_time_place_holder",
					"last_ingested_timestamp");
			String cdcEndTimeString  = IngestionConfig.getStringFromTable(IngestionGlobalParams
					.getJobObject(), tableId.toString(), "cdc_end_time_place_holder",
					"cdc_end_timestamp");
			String origTableName = (String)origTableObject.get("origTableName");
			DBObject confObj = (DBObject)tableObjFromConf.get("ingestion_configuration");
			String startTime = getCDCStartTime(new ObjectId(tableId));
			// This value is taken before the sliding-window shift. The insert query substitutes
			// it, while the timestamp clauses and the update query use the shifted startTime.
			String currStartTime = getCDCStartTime(new ObjectId(tableId));
			startTime = getSlidingWindowStartTime(startTime, confObj);
			String endTime = loadTime;
			endTime = getSlidingWindowEndTime(endTime, confObj);
			if(endTime!=null && !endTime.contains(":")){
				//Append midnight when no time part is given.
				endTime= endTime+" 00:00:00";
			}
			String ingestTimestamp = null;
			String updateTimestamp = null;
			String tableType  = (String)confObj.get("sync_type");
			if(tableType.equals("cdc-timestamp-column")) {
				ingestTimestamp  = (String)confObj.get("timestamp_column_insert");
				updateTimestamp = (String)confObj.get("timestamp_column_update");
				ingestTimestamp = getOriginalColumnName(origTableObject, ingestTimestamp);
				updateTimestamp = getOriginalColumnName(origTableObject, updateTimestamp);
				// With both columns configured, a row qualifies if either its insert stamp or its
				// update stamp falls in the window. Only the insert-stamp lower bound uses
				// COMPARATOR; the update-stamp lower bound is always >=. Both upper bounds are
				// inclusive.
				if(ingestTimestamp!=null && !ingestTimestamp.isEmpty() && updateTimestamp!=null &&
						!updateTimestamp.isEmpty()) {
					whereClause =  " where ("+"\""+ingestTimestamp+"\""+" "+COMPARATOR+" cast( '" +
							startTime+"' as timestamp)"+" AND \""+ingestTimestamp+"\""+" <= cast( '"+
							endTime+"' as timestamp )"+") OR ("+"\""+updateTimestamp+"\""+" >= cast( '"+
							startTime+"' as timestamp)"+" AND \""+updateTimestamp+"\""+" <= cast( '"+
							endTime+"' as timestamp))";
				} else if(ingestTimestamp!=null && !ingestTimestamp.isEmpty()) {
					whereClause = " where "+"\""+ingestTimestamp+"\""+" "+COMPARATOR+" cast( '" +
							startTime+"' as timestamp)"+" AND \""+ingestTimestamp+"\""+" <= cast( '"+
							endTime+"' as timestamp )";
				} else if(updateTimestamp!=null && !updateTimestamp.isEmpty()) {
					whereClause = " where "+"\""+updateTimestamp+"\""+" "+COMPARATOR+" cast( '" +
							startTime+"' as timestamp)"+" AND \""+updateTimestamp+"\""+" <= cast( '"+
							endTime+"' as timestamp)";
				}

				query = "select * from \"" + dbschema + "\".\"" + origTableName + "\" " +whereClause;
				LOGGER.info("Teradata timestamp based incremental CDC query:" +query);
			} else if(tableType.equals("cdc-query")){
				insertQuery = (String)confObj.get("query_insert");
				updateQuery = (String)confObj.get("query_update");
				// An absent flag leaves the operation disabled, and a present flag must hold a
				// Boolean.
				if(confObj.containsField("query_insert_enabled")) {
					insertEnabled = (Boolean) confObj.get("query_insert_enabled");
				}
				if(confObj.containsField("query_update_enabled")) {
					updateEnabled = (Boolean) confObj.get("query_update_enabled");
				}
				String tableCategory = (String)confObj.get("scd_type");
				if (insertEnabled && queryType.equals("insert")){
					// replaceAll treats the placeholder as a regular expression and treats "$" or
					// "\" in the replacement as special, so a placeholder containing regex
					// metacharacters matches differently from its literal text.
					insertQuery = insertQuery.replaceAll(cdcStartTimeString, "'"+currStartTime+"'");
					insertQuery = insertQuery.replaceAll(cdcEndTimeString,"'"+endTime+"'");
					// The inner query is aliased ZIW_TEMP1 because the insert system columns read
					// ZIW_TEMP1.ZIW_REC_ADD_TS. The update path uses ZIW_TEMP2 for the same
					// reason.
					insertQuery = getTeradataFullyQualifiedQuery(tableObjFromConf,origTableObject,"insert",tableCategory)+" from (" +
							insertQuery + ") as ZIW_TEMP1";
					query = "select * from (" + insertQuery +") as ZIW_TEMP";
					LOGGER.info("Teradata incremental Insert Query:"+query);
				}
				if (updateEnabled && queryType.equals("update")) {
					// The update select list is built from the stored table document rather than
					// from the object passed in.
					origTableObject = store.getObjectById("tables", new ObjectId(tableId));
					updateQuery = updateQuery.replaceAll(cdcStartTimeString, "'"+startTime+"'");
					updateQuery = updateQuery.replaceAll(cdcEndTimeString, "'"+endTime+"'");
					updateQuery = getTeradataFullyQualifiedQuery(tableObjFromConf,origTableObject,"update",tableCategory)+" from (" +
							updateQuery + ") as ZIW_TEMP2";
					query = "select * from (" + updateQuery +") as ZIW_TEMP";
					LOGGER.info("Teradata incremental Update Query:"+query);
				}
			}
		}catch(Exception ex) {
			throw new IWException(ex);
		}
		return query;
	}

	/**
	 * Returns only the select list, system columns first and then source columns, with no FROM
	 * clause, which the caller appends. For "full-load" the text also opens "select * from (
	 * select " and leaves that parenthesis for the caller to close.
	 */
	public static String getTeradataFullyQualifiedQuery(DBObject tableObj, DBObject origTableObject, String queryType, String tableCategory) {
		StringBuilder query = null;
		String modifiedName = null;
		String originalName = null;
		String coltype = null;
		String startDateString = null;
		String endDateTimestampString = null;
		String endDateString = null;
		String targetEndDate = null;
		String targetEndTimestamp = null;
		String statusFlag = "I";
		SimpleDateFormat iwDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat iwDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try{
			String currTime = IWUtil.getLocalTimeStamp();
			// SimpleDateFormat.parse reads only the leading text its pattern matches, so one local
			// timestamp yields both a date-only value and a second-precision value for the target
			// start columns.
			String dateString = iwDateFormat.format(iwDateFormat.parse(currTime));
			String timeStampString = iwDateTimeFormat.format(iwDateTimeFormat.parse(currTime));
			if(queryType.equals("insert") || queryType.equals("full-load")) {
				startDateString = "ZIW_TEMP1.ZIW_REC_ADD_TS";
				endDateTimestampString = "'"+IWConstants.END_TIMESTAMP_STRING+"'";
				endDateString = "'"+IWConstants.END_DATE_STRING+"'";
				targetEndDate = endDateString;
				targetEndTimestamp = endDateTimestampString;
				statusFlag = "I";
			}else if (queryType.equals("update")) {
				startDateString = "ZIW_TEMP2.ZIW_REC_ADD_TS";
				statusFlag = "U";
				// For any other category, or for a queryType other than insert, full-load or
				// update, the unset strings concatenate as the word null. That produces CAST(null
				// AS ...), so those columns come out as SQL NULL.
				if (tableCategory != null && tableCategory.equals("scd-1")) {
					endDateTimestampString = "'"+IWConstants.END_TIMESTAMP_STRING+"'";
					endDateString = "'"+IWConstants.END_DATE_STRING+"'";
					targetEndDate = endDateString;
					targetEndTimestamp = endDateTimestampString;
				}
				if (tableCategory != null && tableCategory.equals("scd-2")) {
					// An scd-2 update ends the source range one second before the new record's add
					// time, and its target end is the current load time.
					endDateTimestampString = "ZIW_TEMP2.ZIW_REC_ADD_TS -INTERVAL '1' SECOND";
					endDateString = "ZIW_TEMP2.ZIW_REC_ADD_TS";
					targetEndDate = "'"+dateString+"'";
					targetEndTimestamp = "'"+timeStampString+"'";
				}
			}
			if(queryType.equalsIgnoreCase("full-load")) {
				query = new StringBuilder("select * from ( select ");
			}else{
				query = new StringBuilder("select ");
			}
			//Add the system columns ahead of the source columns.
			query.append(" 'null' as ZIW_ROW_ID")
					.append(",cast("+startDateString+" as DATE) as ZIW_SOURCE_START_DATE")
					.append("," + "cast(" + startDateString+" as TIMESTAMP) as ZIW_SOURCE_START_TIMESTAMP")
					.append("," + "cast(" + "'" + timeStampString + "' as TIMESTAMP) as ZIW_TARGET_START_TIMESTAMP")
					.append(",cast(" + "'" + dateString + "' as DATE) as ZIW_TARGET_START_DATE")
					.append(",CAST("+ endDateString + " AS DATE) as ZIW_SOURCE_END_DATE")
					.append(",CAST("+ endDateTimestampString + " AS TIMESTAMP) as ZIW_SOURCE_END_TIMESTAMP")
					.append(",CAST("+ targetEndDate + " AS DATE) as ZIW_TARGET_END_DATE")
					.append(",CAST("+ targetEndTimestamp + " AS TIMESTAMP) as ZIW_TARGET_END_TIMESTAMP")
					.append("," + "'true' as ZIW_ACTIVE")
					.append(",'false' as ZIW_IS_DELETED")
					.append(",'"+statusFlag + "' as ZIW_STATUS_FLAG");

			BasicDBList columnList = (BasicDBList)origTableObject.get("source_columns");

			/**
			 * Add derived split_by_key_derive_column to the list columnList, so that query would include
			 * split_by_key_derive_column.
			 * Note:- It would add derived split_by_key column to the columnList, that query would
			 * return value of derived split_by_key column.
			 */
			CrawlUtils.addDerivedSplitColumnIfNeeded(tableObj, origTableObject, columnList,
					IngestionGlobalParams.getJobId());
			// Every source column is appended with a leading comma, which works only because the
			// system columns always come first.
			for (Iterator column = columnList.iterator(); column.hasNext();) {
				BasicDBObject col = (BasicDBObject) column.next();
				if (!shouldColumnBeAddedToQuery(col)) {
					continue;
				}
				// Empty column documents contribute nothing to the select list.
				if (col.isEmpty()) {
					continue;
				} else {
					originalName = (String) col.get("origName");
					modifiedName = (String) col.get("name");
					coltype = (String) col.get("type");
					Boolean  isDateTime = (Boolean)col.get("isDateTime");
					Boolean hasTimeComponent = false;
					Boolean hasTimestampComponent = false;
					String format = null;
					Boolean splitBy_key_derive_column = false;
					Boolean isAuditColumnSplit = false;

					String splitByformat = null;
					if(col.containsField("split_by_key_derive_column")) {
						splitBy_key_derive_column = (Boolean) col.get
								("split_by_key_derive_column");
						if(col.containsField("isAuditColumn")) {
							isAuditColumnSplit = (Boolean) col.get
									("isAuditColumn");
						}
						splitByformat = (String) col.get("date_format");
					}


					if(splitByformat != null &&	splitBy_key_derive_column){
						/**
						 * Derive the split value from the parent column using its date format.
						 */
						String parent_column = (String) col.get("parent_col");
						// The parent column is rendered with the configured date format, cut to
						// varchar(20) and cast to integer. A format such as 'YYYYMM' therefore
						// yields a six-digit number under the derived column's own name.
						query.append(",\"")
								.append(parent_column)
								.append("\" (format '")
								.append(splitByformat)
								.append("')(varchar(20)) (integer) as \"")
								.append(modifiedName)
								.append("\" ");
					}else {

						/**
						 * For columns with a time zone, convert them to the target time zone.
						 */

						if (coltype.equalsIgnoreCase("TIMESTAMP WITH TIME ZONE") || coltype
								.equalsIgnoreCase("TIME WITH TIME ZONE")) {
							// Here the table's "_id" must be an ObjectId, unlike the incremental
							// query, which only calls toString on it.
							ObjectId tableId = (ObjectId) tableObj.get("_id");
							String targetTimezone = IngestionConfig.getStringFromTable
									(IngestionGlobalParams.getJobObject(), tableId.toHexString(),
											"iw_target_timezone", "gmt");
							// The target zone defaults to "gmt" when the table config sets none,
							// and the converted value keeps the renamed column name.
							query.append(",\"").append(originalName).append("\" at time zone '")
									.append(targetTimezone).append("' as \"")
									.append(modifiedName)
									.append("\" ");
						} else {
							query.append(",\"").append(originalName).append("\" as \"")
									.append(modifiedName).append("\" ");
						}
					}
				}
			}
		}catch(Exception ex){
			throw new IWException(ex);
		}
		return query.toString();
	}
}
