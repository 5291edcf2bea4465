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

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryUtils {

	public static final Logger LOGGER = LoggerFactory.getLogger(QueryUtils.class);

    /**
     * Builds the incremental select for a SQL Server table according to its sync_type, which is
     * timestamp column, CDC change table or user-supplied query.
     */
    public static String getSQLServerIncrementalCDCQuery(DBObject tableObjectFromJob,
            DBObject origTableObject,
            String dbschema,
    	String queryType,
        String loadTime ,boolean isTPTorBCP) {

        String whereClause = null;
        String query = null;
        try {
            String tableId = tableObjectFromJob.get("_id").toString();
            String COMPARATOR = getComparator(tableId);
        	// These tokens are what lines 103 to 122 replace inside the configured insert and
        	// update queries.
        	String cdcStartTimeString = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "cdc_start_time_place_holder","last_ingested_timestamp");
	    	String cdcEndTimeString = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "cdc_end_time_place_holder", "cdc_end_timestamp");
        	String origTableName = (String) tableObjectFromJob.get("origTableName");
            DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
            String tableType = (String)confObj.get("sync_type");
            String captureInstanceName = getCaptureInstanceName(dbschema,origTableName,confObj);
            // This is the change table of the capture instance in the cdc schema, quoted as one
            // identifier.
            String capturedTableName = "\"" + captureInstanceName + "_ct" + "\"";
            String startTime = getCDCStartTime(new ObjectId(tableId));
			// This is read again so it keeps the raw CDC start. Only startTime gets the sliding
			// window, so the insert query is filled from this unwindowed value while the update
			// query uses startTime.
			String currStartTime = getCDCStartTime(new ObjectId(tableId));
            // The sliding window moves the start only for timestamp and query based types. Line 49
            // applies the end window to every type.
            if(!tableType.equalsIgnoreCase("cdc-log")){
                startTime = getSlidingWindowStartTime(startTime,confObj);
            }
            String endTime = loadTime;
            endTime = getSlidingWindowEndTime(endTime,confObj);

            // A date-only end time gets midnight appended, so it compares as a full timestamp. A
            // null end time is left as is.
            if (endTime != null && !endTime.contains(":")) {
                endTime += " 00:00:00";
            }

            // When the source sets sql_server_jtds, casts use datetime instead of datetime2. That
            // flag must agree with getSQLServerFullyQualifiedQuery, which checks the same setting.
            String timestampFormatSqlServer = "datetime2";
            if(IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(),"sql_server_jtds", false))
                timestampFormatSqlServer = "datetime";

            // This match is case-sensitive, while "cdc-log" is matched ignoring case. A null
            // sync_type fails at line 45 and surfaces as an IWException.
            if (tableType.equals("cdc-timestamp-column")) {

                String ingestTimestamp = (String)confObj.get("timestamp_column_insert");
                ingestTimestamp = getOriginalColumnName(origTableObject,ingestTimestamp);
                
                String updateTimestamp = (String)confObj.get("timestamp_column_update");
                updateTimestamp = getOriginalColumnName(origTableObject,updateTimestamp);

                // With both columns set, a row qualifies when either its insert or its update
                // timestamp falls in the window. Each range is closed above with <=.
                if (ingestTimestamp != null && !ingestTimestamp.isEmpty()
                    && updateTimestamp != null && !updateTimestamp.isEmpty()) {

                    whereClause = " where (cast(\"" + ingestTimestamp + "\" as " + timestampFormatSqlServer + ") " + COMPARATOR +" cast( '" + startTime + "' as "+ timestampFormatSqlServer + ") AND cast(\""
                        + ingestTimestamp + "\" as "+ timestampFormatSqlServer + ") <= cast( '"+ endTime + "' as "+ timestampFormatSqlServer + " )) OR (cast(\""
                        + updateTimestamp + "\" as "+ timestampFormatSqlServer + ") " + COMPARATOR +" cast( '" + startTime + "' as "+ timestampFormatSqlServer + ") AND cast(\""
                        + updateTimestamp + "\" as "+ timestampFormatSqlServer + ") <= cast( '"+ endTime + "' as " + timestampFormatSqlServer + "))";

                } else if (ingestTimestamp != null && !ingestTimestamp.isEmpty()) {

                    whereClause = " where cast(\"" + ingestTimestamp + "\" as " + timestampFormatSqlServer + ") " + COMPARATOR +" cast( '" + startTime + "' as "+ timestampFormatSqlServer + ") AND cast(\""
                        + ingestTimestamp + "\" as "+ timestampFormatSqlServer + ") <= cast( '"+ endTime + "' as "+ timestampFormatSqlServer + " )";

                } else if (updateTimestamp != null && !updateTimestamp.isEmpty()) {
                    whereClause = " where cast(\"" + updateTimestamp + "\" as " + timestampFormatSqlServer + ") " + COMPARATOR +" cast( '" + startTime + "' as "+ timestampFormatSqlServer + ") AND cast(\""
                        + updateTimestamp + "\" as "+ timestampFormatSqlServer + ") <= cast( '"+ endTime + "' as " + timestampFormatSqlServer + ")";

                }
                query = "select * from " + "\"" + dbschema + "\"" + "." + "\"" + origTableName + "\"" + " " + whereClause;
                LOGGER.info("SQLServer timestamp based incremental CDC query:" + query);
            } else if (tableType.equalsIgnoreCase("cdc-log")) {
                // Both bounds are inclusive and compare the commit time mapped from each row's
                // start LSN. Rows are also filtered by the listed __$operation codes.
                whereClause = " where sys.fn_cdc_map_lsn_to_time(__$START_LSN) >='" + startTime + "' " +
                    "and sys.fn_cdc_map_lsn_to_time(__$START_LSN) <='" + endTime + "' " +
                    "and __$operation in (1,2,4)";
                query = "select * from cdc." + capturedTableName + whereClause;
                LOGGER.info("SQLServer Incremental Log based CDC query:" + query);
            } else if (tableType.equals("cdc-query")) {
                String insertQuery = (String)confObj.get("query_insert");
                String updateQuery = (String)confObj.get("query_update");
                boolean insertEnabled = false;
                boolean updateEnabled = false;
                // A missing enable flag counts as disabled.
                if (confObj.containsField("query_insert_enabled")) insertEnabled = (Boolean) confObj.get("query_insert_enabled");
                if (confObj.containsField("query_update_enabled")) updateEnabled = (Boolean) confObj.get("query_update_enabled");
                String tableCategory = (String) confObj.get("scd_type");
                // At most one branch runs per call, chosen by queryType. If the flag is off, or
                // queryType is neither value, the method returns null. An unknown sync_type also
                // returns null.
                if (insertEnabled && queryType.equals("insert")) {

					// replaceAll treats the placeholder as a regular expression, and '$' or '\' in
					// the replacement are special, so such characters are interpreted rather than
					// copied literally.
					insertQuery = insertQuery.replaceAll(cdcStartTimeString,
						"'" + currStartTime + "'");
					insertQuery = insertQuery.replaceAll(cdcEndTimeString,
						"'" + endTime + "'");
					// The insert query is wrapped as ZIW_TEMP1 because the "insert" audit columns
					// read ZIW_TEMP1.ZIW_REC_ADD_TS. The configured insert query must therefore
					// return a column named ZIW_REC_ADD_TS, and renaming either alias breaks the
					// generated SQL.
					insertQuery = getSQLServerFullyQualifiedQuery(tableObjectFromJob,
						origTableObject,
						"insert",
						tableCategory, isTPTorBCP) + " from (" + insertQuery + ") as ZIW_TEMP1";

                    query = "select * from (" + insertQuery + ") as ZIW_TEMP";
                    LOGGER.info("SQLServer incremental Insert Query:" + query);
                }
                if (updateEnabled && queryType.equals("update")) {
					// The update path builds its columns from the document stored in "tables" for
					// this id, not from the object the caller passed. The reassignment stays local
					// to this method.
					origTableObject = (DBObject) store.getObjectById(
						"tables",
						new ObjectId(tableId));

					updateQuery = updateQuery.replaceAll(cdcStartTimeString,
						"'" + startTime + "'");
					updateQuery = updateQuery.replaceAll(cdcEndTimeString,
						"'" + endTime + "'");
					// The alias is ZIW_TEMP2 to match the "update" audit columns, which read
					// ZIW_TEMP2.ZIW_REC_ADD_TS. The configured update query must return
					// ZIW_REC_ADD_TS.
					updateQuery = getSQLServerFullyQualifiedQuery(tableObjectFromJob,
						origTableObject,
						"update",
						tableCategory, isTPTorBCP) + " from (" + updateQuery + ") as ZIW_TEMP2";

                    query = "select * from (" + updateQuery + ") as ZIW_TEMP";
                    LOGGER.info("SQL Server incremental Update Query:" + query);
                }
            }
        } catch (Exception ex) {
           // Every failure, including null or cast errors from the configuration, is rethrown as
           // IWException.
           throw new IWException(ex);
        }
        return query;
    }

    /**
     * Constructs a SQL Server specific query which handles CDC attributes.
     * 
     * @param DBObject tableObj - table configuration
     * @param DBObject origTableObject - source table configuration
     * @param String queryType - full-load/insert/update
     * @param String tableCategory - scd-1/scd-2
     * @param boolean isTPTorBCP - whether column names are quoted for BCP
     * @return generated query in string format.
     */
    public static String getSQLServerFullyQualifiedQuery(DBObject tableObj, DBObject origTableObject, String queryType,
	String tableCategory, boolean isTPTorBCP) {
	
		String startDateString = null;
		String endDateTimestampString = null;
		String endDateString = null;
		String targetEndDate = null;
		String targetEndTimestamp = null;
		String statusFlag = "I";
		String dateFormat = "date";
        String timestampFormatSqlServer = "datetime2";
        if(IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(),"sql_server_jtds", false)) {
            dateFormat = "datetime";
            timestampFormatSqlServer = "datetime";
        }

		SimpleDateFormat iwDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");
		SimpleDateFormat iwDateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
		StringBuilder query;

		try {
			String currTime = IWUtil.getLocalTimeStamp();
			// Parsing and re-formatting keeps only the leading date, or the date and whole seconds
			// at line 174, of the local timestamp. Any trailing text such as fractional seconds is
			// dropped.
			String dateString = iwDateFormat.format(iwDateFormat.parse(currTime));
			String timeStampString = iwDateTimeFormat.format(
				iwDateTimeFormat.parse(currTime));

			if (queryType.equals("insert") || queryType.equals("full-load")) {
				startDateString = "ZIW_TEMP1.ZIW_REC_ADD_TS";
				endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING + "'";
				endDateString = "'" + IWConstants.END_DATE_STRING + "'";
				targetEndDate = endDateString;
				targetEndTimestamp = endDateTimestampString;
				statusFlag = "I";
			} else if (queryType.equals("update") ) {
				startDateString = "ZIW_TEMP2.ZIW_REC_ADD_TS";
				statusFlag = "U";
				// For an update whose scd_type is neither scd-1 nor scd-2, the end values stay
				// null and are emitted as CAST(null ...), so those columns come out as SQL NULL.
				if (tableCategory != null && tableCategory.equals("scd-1")) {
					endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING + "'";
					endDateString = "'" + IWConstants.END_DATE_STRING + "'";
					targetEndDate = endDateString;
					targetEndTimestamp = endDateTimestampString;
				}
				if (tableCategory != null && tableCategory.equals("scd-2")) {
  					// For scd-2 the earlier version closes one second before the new record's add
  					// time, so an add time of 10:00:00 gives 09:59:59. The target end is the
  					// current run time.
  					endDateTimestampString = "DATEADD(SECOND,-1,ZIW_TEMP2.ZIW_REC_ADD_TS)";
					endDateString = "ZIW_TEMP2.ZIW_REC_ADD_TS";
					targetEndDate = "'" + dateString + "'";
					targetEndTimestamp = "'" + timeStampString + "'";
				}
            }
			
			// For full-load the outer "select * from (" is left open, so the caller has to append
			// the closing parenthesis and the rest of the statement.
			if (queryType.equalsIgnoreCase("full-load")) {
				query = new StringBuilder("select * from ( select");
			} else {
				query = new StringBuilder("select");
			}
			
			String seqval = " cast(null as bigint) ";
			
			boolean isSeqValPresent = IWUtil.checkWhetherSeqValColisPresent(origTableObject);
			// ZIW_SEQVAL is added as a null bigint only when the source has a seqval column. Both
			// column lists must stay in the same order apart from it.
			if(isSeqValPresent){		
				query.append(" 'null' as ZIW_ROW_ID, " +
								seqval + " as " + "ZIW_SEQVAL" +
								", cast(" + startDateString +
								" as " + dateFormat +") as " + "ZIW_SOURCE_START_DATE" +
								"," +"cast(" +
								startDateString +
								" as " + timestampFormatSqlServer +") as " + "ZIW_SOURCE_START_TIMESTAMP" +
								"," + "cast('" +
								timeStampString + "' as " + timestampFormatSqlServer +") as " + "ZIW_TARGET_START_TIMESTAMP"+
								",cast('" + dateString + "' as " + dateFormat + ") as " + "ZIW_TARGET_START_DATE" +
								",CAST(" + endDateString + " AS " + dateFormat + ") as " + "ZIW_SOURCE_END_DATE" +
								",CAST(" + endDateTimestampString + " AS " + timestampFormatSqlServer + ") as " + "ZIW_SOURCE_END_TIMESTAMP" +
								",CAST(" + targetEndDate + " AS " + dateFormat + ") as " + "ZIW_TARGET_END_DATE" +
								",CAST(" + targetEndTimestamp + " AS " + timestampFormatSqlServer + ") as " + "ZIW_TARGET_END_TIMESTAMP"+
								"," + "'true'" + " as " + "ZIW_ACTIVE" + "," +
								"'false'" + " as " + "ZIW_IS_DELETED" +
								",'" + statusFlag + "' as " + "ZIW_STATUS_FLAG");
			}else{
			query.append(" 'null' as ZIW_ROW_ID, cast(" +
								startDateString +
								" as " + dateFormat +") as " + "ZIW_SOURCE_START_DATE" +
								"," +
								"cast(" +
								startDateString +
								" as " + timestampFormatSqlServer +") as " + "ZIW_SOURCE_START_TIMESTAMP" +
								"," +
								"cast('" +
								timeStampString + "' as " + timestampFormatSqlServer +") as " + "ZIW_TARGET_START_TIMESTAMP"+
								",cast('" + dateString + "' as " + dateFormat + ") as " + "ZIW_TARGET_START_DATE" +
								",CAST(" + endDateString + " AS " + dateFormat + ") as " + "ZIW_SOURCE_END_DATE" +
								",CAST(" + endDateTimestampString + " AS " + timestampFormatSqlServer + ") as " + "ZIW_SOURCE_END_TIMESTAMP" +
								",CAST(" + targetEndDate + " AS " + dateFormat + ") as " + "ZIW_TARGET_END_DATE" +
								",CAST(" + targetEndTimestamp + " AS " + timestampFormatSqlServer + ") as " + "ZIW_TARGET_END_TIMESTAMP"+
								"," +
								"'true'" + " as " + "ZIW_ACTIVE" + "," +
								"'false'" + " as " + "ZIW_IS_DELETED" +
								",'" + statusFlag + "' as " + "ZIW_STATUS_FLAG");
			}	
			BasicDBList columnList = (BasicDBList) origTableObject.get("source_columns");
			// This runs before the loop, so the loop sees the column list as this call leaves it.
			CrawlUtils.addDerivedSplitColumnIfNeeded(tableObj,origTableObject,columnList,IngestionGlobalParams.getJobId());
			for (Iterator<Object> column = columnList.iterator(); column.hasNext();)
				{
					BasicDBObject col = (BasicDBObject) column.next();
					// Empty column entries and those rejected by shouldColumnBeAddedToQuery are
					// left out of the select.
					if (shouldColumnBeAddedToQuery(col) && !col.isEmpty()) {
					String originalName = (String) col.get("origName");
					String modifiedName = (String) col.get("name");
					String coltype = (String) col.get("type");
						Boolean isDateTime = (Boolean) col.get("isDateTime");
						Boolean isEpochMsecTime = false;
						Boolean isEpochTime = false;

						String format = null;
					Boolean splitBy_key_derive_column = false;
					Boolean isAuditColumnSplit = false;
					String splitByformat = null;
					if (col.containsField("split_by_key_derive_column")) {
						splitBy_key_derive_column = (Boolean) col
							.get("split_by_key_derive_column");
						if (col.containsField("isAuditColumn")) {
							isAuditColumnSplit = (Boolean) col.get("isAuditColumn");
						}
						splitByformat = (String) col.get("date_format");
					}
					// A derived split column needs both the flag and a date_format. Its parent
					// value is formatted to digits and cast to INT, and the alias is upper-cased.
					if (splitByformat != null
						&& splitBy_key_derive_column) {
						String parent_column = (String) col
							.get("parent_col");
							query.append(",CAST(format(\"").append(parent_column).append("\", '").append(splitByformat).append("') as INT) as \"")
							.append(modifiedName.toUpperCase()).append("\"");
					} else {
							// Other columns keep their configured alias unchanged. Quoting of the
							// source name is left to addQuoteNameForBCP.
							query.append(",").append(addQuoteNameForBCP(tableObj ,originalName,isTPTorBCP,coltype)).append(" as \"").append(modifiedName).append("\" ");
					}
				}
			}
		} catch (Exception ex) {
			throw new IWException(ex);
		}
		return query.toString();
	}

    /**
     * Constructs a Netezza specific query which handles CDC attributes.
     * 
     * @param DBObject tableObj - table configuration
     * @param DBObject origTableObject - source table configuration
     * @param String queryType - full-load/insert/update
     * @param String tableCategory - scd-1/scd-2
     * @return generated query in string format.
     */
    public static String getNetezzaFullyQualifiedQuery(DBObject tableObj, DBObject origTableObject, String queryType,
	String tableCategory) {
	
		String startDateString = null;
		String endDateTimestampString = null;
		String endDateString = null;
		String targetEndDate = null;
		String targetEndTimestamp = null;
		String statusFlag = "I";

		SimpleDateFormat iwDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");
		SimpleDateFormat iwDateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
		StringBuilder query;

		try {
			String currTime = IWUtil.getLocalTimeStamp();
			String dateString = iwDateFormat.format(iwDateFormat.parse(currTime));
			String timeStampString = iwDateTimeFormat.format(
				iwDateTimeFormat.parse(currTime));

			if (queryType.equals("insert") || queryType.equals("full-load")) {
				startDateString = "ZIW_TEMP1.ZIW_REC_ADD_TS";
				endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING + "'";
				endDateString = "'" + IWConstants.END_DATE_STRING + "'";
				targetEndDate = endDateString;
				targetEndTimestamp = endDateTimestampString;
				statusFlag = "I";
			} else if (queryType.equals("update") ) {
				startDateString = "ZIW_TEMP2.ZIW_REC_ADD_TS";
				statusFlag = "U";
				if (tableCategory != null && tableCategory.equals("scd-1")) {
					endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING + "'";
					endDateString = "'" + IWConstants.END_DATE_STRING + "'";
					targetEndDate = endDateString;
					targetEndTimestamp = endDateTimestampString;
				}
				if (tableCategory != null && tableCategory.equals("scd-2")) {
  					// This is the same scd-2 rule as the SQL Server query, with one second
  					// subtracted through an interval cast.
  					endDateTimestampString = "ZIW_TEMP2.ZIW_REC_ADD_TS"
						+ "+cast('-1  seconds' as interval)";
					endDateString = "ZIW_TEMP2.ZIW_REC_ADD_TS";
					targetEndDate = "'" + dateString + "'";
					targetEndTimestamp = "'" + timeStampString + "'";
				}

            }
				
			// Unlike the SQL Server version, full-load gets no outer subquery here.
			query = new StringBuilder("select");
			query.append(" 'null' as ZIW_ROW_ID,cast(").append(startDateString)
                .append(" as date) as ")
                .append("ZIW_SOURCE_START_DATE")
                .append(",").append("cast(").append(startDateString)
					.append(" as datetime) as ")
					.append("ZIW_SOURCE_START_TIMESTAMP")
					.append(",").append("cast('").append(timeStampString)
					.append("' as datetime) as ")
					.append("ZIW_TARGET_START_TIMESTAMP")
					.append(",cast('").append(dateString).append("' as date) as ")
					.append("ZIW_TARGET_START_DATE")
					.append(",CAST(").append(endDateString).append(" AS date) as ")
					.append("ZIW_SOURCE_END_DATE")
					.append(",CAST(").append(endDateTimestampString).append(" AS datetime) as ")
					.append("ZIW_SOURCE_END_TIMESTAMP")
					.append(",CAST(").append(targetEndDate).append(" AS date) as ")
					.append("ZIW_TARGET_END_DATE")						
					.append(",CAST(").append(targetEndTimestamp).append(" AS datetime) as ")
					.append("ZIW_TARGET_END_TIMESTAMP")
					.append(",").append("'true'" + " as ").append("ZIW_ACTIVE").append(",")
					.append("'false'" + " as ").append("ZIW_IS_DELETED")
					.append(",'").append(statusFlag).append("' as ").append("ZIW_STATUS_FLAG");
			
			BasicDBList columnList = (BasicDBList) origTableObject.get("source_columns");
			CrawlUtils.addDerivedSplitColumnIfNeeded(tableObj,origTableObject,columnList,IngestionGlobalParams.getJobId());
			for (Iterator<Object> column = columnList.iterator(); column.hasNext();)
				{
					BasicDBObject col = (BasicDBObject) column.next();
					if (shouldColumnBeAddedToQuery(col) && !col.isEmpty()) {
					String originalName = (String) col.get("origName");
					String modifiedName = (String) col.get("name");
					String coltype = (String) col.get("type");
						String javaType = null;
						if (col.containsKey("javaType"))
							javaType = (String) col.get("javaType");
						Boolean isDateTime = (Boolean) col.get("isDateTime");
						Boolean isEpochMsecTime = false;
						Boolean isEpochTime = false;

						String format = null;
					Boolean splitBy_key_derive_column = false;
					Boolean isAuditColumnSplit = false;
					String splitByformat = null;
					if (col.containsField("split_by_key_derive_column")) {
						splitBy_key_derive_column = (Boolean) col
							.get("split_by_key_derive_column");
						if (col.containsField("isAuditColumn")) {
							isAuditColumnSplit = (Boolean) col.get("isAuditColumn");
						}
						splitByformat = (String) col.get("date_format");
					}
					if (splitByformat != null
						&& splitBy_key_derive_column) {
						String parent_column = (String) col
							.get("parent_col");
						query.append(",CAST(TO_CHAR(\"").append(parent_column).append("\", '").append(splitByformat)
							.append("') as INT) as \"").append(modifiedName.toUpperCase()).append("\"");
					} else {
					// Zoned values are converted to the table's iw_target_timezone, with "gmt"
					// when unset. This cast requires the table _id to be an ObjectId.
					if (coltype.equalsIgnoreCase("TIMESTAMP WITH TIME ZONE") || coltype.equalsIgnoreCase("TIME WITH TIME ZONE")) {
							ObjectId tableId = (ObjectId) tableObj.get("_id");
						String targetTimezone = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toHexString(), "iw_target_timezone", "gmt");
							query.append(",\"").append(originalName)
							.append("\" at time zone '").append(targetTimezone).append("' as \"").append(modifiedName).append("\" ");
					} else if (coltype.equalsIgnoreCase("INTERVAL")
							&& StringUtils.isNotEmpty(javaType)){
							// Epoch minus the seconds field leaves the larger units in seconds,
							// scaled by 1,000,000, and then the microseconds field is added. For 1
							// min 2.5 s, epoch is 62.5 and seconds is 2.5, giving 60,000,000 plus
							// the microseconds field.
							if (javaType.equalsIgnoreCase("Long")){
								// interval converted to microseconds
								query.append(",(((extract(epoch from \"" + originalName + "\")-extract(seconds from \"" + originalName + "\"))*1000*1000)+extract(microseconds from \"" + originalName + "\"))").append(" as \"").append(modifiedName).append("\" ");
							} else {
								query.append(",\"").append(originalName).append("\" as \"").append(modifiedName).append("\" ");
							}
						} else {
							query.append(",\"").append(originalName).append("\" as \"").append(modifiedName).append("\" ");
					}
				}
			}
		}
		} catch (Exception ex) {
			throw new IWException(ex);
		}
		return query.toString();
	}

}
