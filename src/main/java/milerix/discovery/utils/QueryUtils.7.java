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

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds source-side SQL for incremental CDC pulls and for the projection that adds ZIW audit
 * columns.
 */
public class QueryUtils {

    public static final Logger LOGGER =
            LoggerFactory.getLogger(QueryUtils.class);

    /**
     * Returns the Sybase incremental query for a table, or null when sync_type or queryType
     * matches no branch.
     */
    public static String getSybaseIncrementalCDCQuery(DBObject tableObjectFromJob,
                                                      DBObject origTableObject,
                                                      String dbSchema,
                                                      String queryType,
                                                      String loadTime) {

        String whereClause = null;
        String query = null;
        try {
            String tableId = tableObjectFromJob.get("_id").toString();
            String COMPARATOR = getComparator(tableId);
            String cdcStartTimeString = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(),
                    tableId.toString(),
                    "cdc_start_time_place_holder", "last_ingested_timestamp");
            String cdcEndTimeString = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(),
                    tableId.toString(),
                    "cdc_end_time_place_holder", "cdc_end_timestamp");

            String origTableName = (String) origTableObject.get("origTableName");

            DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
            ObjectId tableObjId = new ObjectId(tableId);
            String startTime = getCDCStartTime(tableObjId);
            String currStartTime = getCDCStartTime(new ObjectId(tableId));
            startTime = getSlidingWindowStartTime(startTime, confObj);

            String endTime = loadTime;
            endTime = getSlidingWindowEndTime(endTime, confObj);
            // A value with no ':' is taken as date-only and padded to midnight, so that it casts
            // as a timestamp. A value shaped like yyyy-MM-dd becomes "yyyy-MM-dd 00:00:00".
            if ((endTime != null) && (!endTime.contains(":"))) {
                // a bare date gets a midnight time part
                endTime = endTime + " 00:00:00";
            }
            String tableType = (String) confObj.get("sync_type");
            String ingestTimestamp = (String) confObj.get("timestamp_column_insert");
            // Configured timestamp columns are mapped to their source names, because the query
            // runs against the source table.
            ingestTimestamp = getOriginalColumnName(origTableObject, ingestTimestamp);
            String updateTimestamp = (String) confObj.get("timestamp_column_update");
            updateTimestamp = getOriginalColumnName(origTableObject, updateTimestamp);
            // sync_type must be present. A null value throws, and the exception surfaces as
            // IWException. Any other sync type leaves query null.
            if (tableType.equals("cdc-timestamp-column")) {
                if (ingestTimestamp != null && !ingestTimestamp.isEmpty() && updateTimestamp != null
                        && !updateTimestamp.isEmpty()) {

                    // With both columns set, a row qualifies when either its insert or its update
                    // timestamp falls in the window. The lower-bound operator comes from
                    // getComparator, while the upper bound is always inclusive.
                    whereClause = " where (\"" + ingestTimestamp + "\" " + COMPARATOR + " cast ( '" + startTime + "' as timestamp)"
                            + " AND " + "\"" + ingestTimestamp
                            + "\" <= cast( '" + endTime + "' as timestamp )) OR " + "(\"" + updateTimestamp + "\""
                            + " " + COMPARATOR + " cast( '" + startTime + "' as timestamp) AND" + " " + "\"" + updateTimestamp
                            + "\" <= cast( '" + endTime + "' as timestamp))";

                } else if (ingestTimestamp != null && !ingestTimestamp.isEmpty()) {
                    whereClause = " where \"" + ingestTimestamp + "\" " + COMPARATOR + " " + "cast( '" + startTime + "' as timestamp)"
                            + " AND " + "\"" + ingestTimestamp + "\" <= cast( '" + endTime + "' as timestamp)";

                } else if (updateTimestamp != null && !updateTimestamp.isEmpty()) {
                    whereClause = " where \"" + updateTimestamp + "\" " + COMPARATOR + " " + "cast( '" + startTime + "' as timestamp)"
                            + " AND " + "\"" + updateTimestamp + "\" <= cast( '" + endTime + "' as timestamp)";
                }
                query = "select * from \"" + dbSchema + "\"." + "\"" + origTableName + "\" " + whereClause;
                LOGGER.info("Sybase timestamp based Incremental CDC Query:" + query);
            } else if (tableType.equals("cdc-query")) {
                String insertQuery = (String) confObj.get("query_insert");
                String updateQuery = (String) confObj.get("query_update");
                boolean insertEnabled = false;
                boolean updateEnabled = false;
                if (confObj.containsField("query_insert_enabled")) {
                    // A key that is present but holds null fails on unboxing. A missing key leaves
                    // the flag false.
                    insertEnabled = (Boolean) confObj.get(("query_insert_enabled"));
                }
                if (confObj.containsField("query_update_enabled")) {
                    updateEnabled = (Boolean) confObj.get("query_update_enabled");
                }
                String tableCategory = (String) confObj.get("scd_type");
                // Only the branch matching queryType builds a query. A disabled flag or an unknown
                // type returns null.
                if (insertEnabled && queryType.equals("insert")) {

                    // replaceAll reads the placeholder as a regular expression, and a '$' or '\'
                    // in the replacement has special meaning. The insert path substitutes
                    // currStartTime, the start time before the sliding-window adjustment. The
                    // update path below uses the adjusted startTime.
                    insertQuery = insertQuery.replaceAll(cdcStartTimeString, "'" + currStartTime + "'");
                    insertQuery = insertQuery.replaceAll(cdcEndTimeString, "'" + endTime + "'");
                    insertQuery = getSybaseFullyQualifiedQuery(tableObjectFromJob, origTableObject, "insert", tableCategory)  + " from (" + insertQuery + ") ZIW_TEMP1";
                    query = "select * from " + "(" + insertQuery + ")ZIW_TEMP";
                    LOGGER.info("Sybase incremental Insert Query:" + query);
                }
                if (updateEnabled && queryType.equals("update")) {
                    // The update path reloads the table record from the "tables" collection, so
                    // its projection uses the stored columns rather than the object passed in.
                    origTableObject = store.getObjectById("tables", new ObjectId(tableId));
                    updateQuery = updateQuery.replaceAll(cdcStartTimeString, "'" + startTime + "'");
                    updateQuery = updateQuery.replaceAll(cdcEndTimeString, "'" + endTime + "'");
                    updateQuery = getSybaseFullyQualifiedQuery(tableObjectFromJob, origTableObject, "update", tableCategory) + " from (" + updateQuery + ")ZIW_TEMP2" ;
                    query = "select * from " + "(" + updateQuery + ")ZIW_TEMP";
                    LOGGER.info("Sybase incremental Update Query:" + query);
                }
            }
        } catch (Exception ex) {
            // Every failure, including a null dereference from missing configuration, is rethrown
            // as IWException.
            throw new IWException(ex);
        }
        return query;
    }


    /**
     * Builds the DB2 select list: ZIW audit columns first, then the source columns. The caller
     * adds the FROM part.
     */
    public static String getDB2FullyQualifiedQuery(DBObject tableObj,
                                                   DBObject origTableObject,
                                                   String queryType,
                                                   String tableCategory) {
        try {
            String startDateString = null;
            String endDateTimestampString = null;
            String endDateString = null;
            String targetEndDate = null;
            String targetEndTimestamp = null;
            String statusFlag = "I";
            // SimpleDateFormat is not thread-safe, so new instances are made on every call instead
            // of being shared.
            SimpleDateFormat iwDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat iwDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            String currTime = IWUtil.getLocalTimeStamp();
            // The round trip through parse and format cuts currTime to its date part and, below,
            // to whole seconds. currTime must start in yyyy-MM-dd form or parse throws.
            String dateString = iwDateFormat.format(iwDateFormat.parse(currTime));
            String timeStampString = iwDateTimeFormat.format(iwDateTimeFormat.parse(currTime));

            if (queryType.equals("insert") || queryType.equals("full-load")) {
                // Inserts read the add timestamp through alias ZIW_TEMP1 and updates through
                // ZIW_TEMP2. The FROM clause wrapped around this projection must use the matching
                // alias.
                startDateString = "ZIW_TEMP1." + "ZIW_REC_ADD_TS";
                endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING + "'";
                endDateString = "'" + IWConstants.END_DATE_STRING + "'";

                targetEndDate = endDateString;
                targetEndTimestamp = endDateTimestampString;

                statusFlag = "I";

            } else if (queryType.equals("update")) {
                startDateString = "ZIW_TEMP2." + "ZIW_REC_ADD_TS";

                statusFlag = "U";


                // For an scd_type other than scd-1 or scd-2, the end values stay null and are
                // emitted as CAST(null AS ...), so those columns come out NULL.
                if (tableCategory != null && tableCategory.equals("scd-1")) {
                    endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING + "'";
                    endDateString = "'" + IWConstants.END_DATE_STRING + "'";

                    targetEndDate = endDateString;
                    targetEndTimestamp = endDateTimestampString;

                }

                if (tableCategory != null && tableCategory.equals("scd-2")) {
                    // For scd-2 an update closes the prior version one second before the new row's
                    // add timestamp. The target end is stamped with the current run's date and
                    // time.
                    endDateTimestampString = "(ZIW_TEMP2." + "ZIW_REC_ADD_TS" + "-1 SECOND)";
                    endDateString = "ZIW_TEMP2." + "ZIW_REC_ADD_TS";

                    targetEndDate = "'" + dateString + "'";
                    targetEndTimestamp = "'" + timeStampString + "'";

                }
            }

            String query;
            // For full-load the returned text opens "select * from ( select" and leaves the
            // parenthesis unclosed, so whoever appends the FROM part must also close it.
            if (queryType.equalsIgnoreCase("full-load")) {
                query = "select * from ( select";
            } else {
                query = "select";
            }

			/* Static Columns */
            query += " 'null'"  + " as " + "ZIW_ROW_ID";

            query += ",cast(" + startDateString + " as date)" + " as " + "ZIW_SOURCE_START_DATE" +
                    ",cast(" + startDateString + " as timestamp)" + " as " + "ZIW_SOURCE_START_TIMESTAMP" +
                    ",cast('" + timeStampString + "' as timestamp)" + " as " + "ZIW_TARGET_START_TIMESTAMP" +
                    ",cast('" + dateString + "' as date)" + " as " + "ZIW_TARGET_START_DATE" +
                    ",CAST(" + endDateString + " AS date)" + " as " + "ZIW_SOURCE_END_DATE" +
                    ",CAST(" + endDateTimestampString + " AS timestamp)" + " as " + "ZIW_SOURCE_END_TIMESTAMP" +
                    ",CAST(" + targetEndDate + " AS date)" + " as " + "ZIW_TARGET_END_DATE" +
                    ",CAST(" + targetEndTimestamp + " AS timestamp)" + " as " + "ZIW_TARGET_END_TIMESTAMP" +
                    ",'" + "true" + "'" + " as " + "ZIW_ACTIVE" +
                    ",'" + "false" + "'" + " as " + "ZIW_IS_DELETED" +
                    ",'" + statusFlag + "'" + " as " + "ZIW_STATUS_FLAG";

            BasicDBList columnList = (BasicDBList) origTableObject.get("source_columns");
            // This runs before the loop, so any column it puts into columnList is projected as
            // well.
            CrawlUtils.addDerivedSplitColumnIfNeeded(tableObj, origTableObject, columnList, IngestionGlobalParams.getJobId());
            for (Object column : columnList) {
                BasicDBObject col = (BasicDBObject) column;
                if (shouldColumnBeAddedToQuery(col)) {

                    // Column entries that pass the filter but hold no fields add nothing to the
                    // projection.
                    if (col.isEmpty()) {
                        continue;
                    }
                    String originalName = (String) col.get("origName");
                    String modifiedName = (String) col.get("name");
                    String coltype = (String) col.get("type");

                    Boolean isDateTime = (Boolean) col.get("isDateTime");
                    Boolean isDB2Time = false;
                    Boolean isVarchar = false;

                    String format = null;
                    Boolean splitBy_key_derive_column = false;
                    Boolean isAuditColumnSplit = false;
                    String splitByformat = null;

                    if (col.containsField("split_by_key_derive_column")) {
                        splitBy_key_derive_column = (Boolean) col.get("split_by_key_derive_column");
                        if (col.containsField("isAuditColumn")) {
                            isAuditColumnSplit = (Boolean) col.get("isAuditColumn");
                        }
                        splitByformat = (String)col.get("date_format");
                    }
                    // Split-by derived columns that carry a date_format get the DB2 split
                    // construct. Every other column is projected by its quoted source name under
                    // its quoted target name, which keeps case as stored.
                    if(splitByformat != null && splitBy_key_derive_column) {
                        query = addDB2SplitByConstruct(query, col, modifiedName, isAuditColumnSplit, splitByformat);
                    } else
                    query += "," + "\"" + originalName + "\"" + " as " + "\"" + modifiedName + "\" ";
                }
            }
            return query;
        } catch (Exception ex) {
            throw new IWException(ex);
        }
    }


    /**
     * Oracle counterpart of the Sybase builder, plus a cdc-ogg branch that reads a GoldenGate
     * capture table.
     */
    public static String getOracleIncrementalCDCQuery(DBObject tableObjectFromJob,
                                                      DBObject origTableObject,
                                                      String dbSchema,
                                                      String queryType,
                                                      String loadTime) {

        String whereClause = null;
        String query = null;
        try {
            String tableId = tableObjectFromJob.get("_id").toString();
            String COMPARATOR = getComparator(tableId);
            String cdcStartTimeString = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(),
                    tableId.toString(),
                    "cdc_start_time_place_holder", "last_ingested_timestamp");
            String cdcEndTimeString = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(),
                    tableId.toString(),
                    "cdc_end_time_place_holder", "cdc_end_timestamp");
            String origTableName = (String) origTableObject.get("origTableName");

            DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
            boolean mapDateToTimestamp = getOracleMapDateToTimestamp(confObj);
            ObjectId tableObjId = new ObjectId(tableId);
            String startTime = getCDCStartTime(tableObjId);
            String currStartTime = getCDCStartTime(new ObjectId(tableId));
            startTime = getSlidingWindowStartTime(startTime, confObj);
            String endTime = loadTime;
            endTime = getSlidingWindowEndTime(endTime, confObj);
            if ((endTime != null) && (!endTime.contains(":"))) {
                endTime = endTime + " 00:00:00";
            }
            String tableType = (String) confObj.get("sync_type");
            String ingestTimestamp = (String) confObj.get("timestamp_column_insert");
            ingestTimestamp = getOriginalColumnName(origTableObject, ingestTimestamp);
            String updateTimestamp = (String) confObj.get("timestamp_column_update");
            updateTimestamp = getOriginalColumnName(origTableObject, updateTimestamp);
            if (tableType.equals("cdc-timestamp-column")) {
                if (ingestTimestamp != null && !ingestTimestamp.isEmpty() && updateTimestamp != null
                        && !updateTimestamp.isEmpty()) {

                    // The start and end strings must match IWConstants.oracleDateTimeFormat, or
                    // to_timestamp fails on the source.
                    whereClause = " where (\"" + ingestTimestamp + "\" " + COMPARATOR + " to_timestamp( '" + startTime + "', '" + IWConstants.oracleDateTimeFormat + "')"
                            + " AND " + "\"" + ingestTimestamp
                            + "\" <= to_timestamp( '" + endTime + "', '" + IWConstants.oracleDateTimeFormat + "' )) OR " + "(\"" + updateTimestamp + "\""
                            + " " + COMPARATOR + " to_timestamp( '" + startTime + "', '" + IWConstants.oracleDateTimeFormat + "') AND" + " " + "\"" + updateTimestamp
                            + "\" <= to_timestamp( '" + endTime + "', '" + IWConstants.oracleDateTimeFormat + "'))";

                } else if (ingestTimestamp != null && !ingestTimestamp.isEmpty()) {
                    whereClause = " where \"" + ingestTimestamp + "\" " + COMPARATOR + " " + "to_timestamp( '" + startTime + "', '" + IWConstants.oracleDateTimeFormat + "')"
                            + " AND " + "\"" + ingestTimestamp + "\" <= to_timestamp( '" + endTime + "', '" + IWConstants.oracleDateTimeFormat + "' )";

                } else if (updateTimestamp != null && !updateTimestamp.isEmpty()) {
                    whereClause = " where \"" + updateTimestamp + "\" " + COMPARATOR + " " + "to_timestamp( '" + startTime + "', '" + IWConstants.oracleDateTimeFormat + "')"
                            + " AND " + "\"" + updateTimestamp + "\" <= to_timestamp( '" + endTime + "', '" + IWConstants.oracleDateTimeFormat + "')";
                }
                query = "select * from \"" + dbSchema + "\"." + "\"" + origTableName + "\" " + whereClause;
                LOGGER.info("Oracle timestamp based Incremental CDC Query:" + query);
            } else if (tableType.equals("cdc-query")) {
                String insertQuery = (String) confObj.get("query_insert");
                String updateQuery = (String) confObj.get("query_update");
                boolean insertEnabled = false;
                boolean updateEnabled = false;
                if (confObj.containsField("query_insert_enabled")) {
                    insertEnabled = (Boolean) confObj.get(("query_insert_enabled"));
                }
                if (confObj.containsField("query_update_enabled")) {
                    updateEnabled = (Boolean) confObj.get("query_update_enabled");
                }
                String tableCategory = (String) confObj.get("scd_type");
                if (insertEnabled && queryType.equals("insert")) {

                    // Same rule as the Sybase path: placeholders are regexes, and inserts use the
                    // unadjusted start time while updates use the sliding-window start.
                    insertQuery = insertQuery.replaceAll(cdcStartTimeString, "'" + currStartTime + "'");
                    insertQuery = insertQuery.replaceAll(cdcEndTimeString, "'" + endTime + "'");
                    insertQuery = getOracleFullyQualifiedQuery(tableObjectFromJob, origTableObject, "insert", tableCategory)  + " from (" + insertQuery + ") ZIW_TEMP1";
                    query = "select * from " + "(" + insertQuery + ")ZIW_TEMP";
                    LOGGER.info("Oracle incremental Insert Query:" + query);
                }
                if (updateEnabled && queryType.equals("update")) {
                    // The update projection is built from the table record reloaded from the
                    // store, not from the caller's object.
                    origTableObject = store.getObjectById("tables", new ObjectId(tableId));
                    updateQuery = updateQuery.replaceAll(cdcStartTimeString, "'" + startTime + "'");
                    updateQuery = updateQuery.replaceAll(cdcEndTimeString, "'" + endTime + "'");
                    updateQuery = getOracleFullyQualifiedQuery(tableObjectFromJob, origTableObject, "update", tableCategory) + " from (" + updateQuery + ")ZIW_TEMP2" ;
                    query = "select * from " + "(" + updateQuery + ")ZIW_TEMP";
                    LOGGER.info("Oracle incremental Update Query:" + query);
                }
            } else if (tableType.equalsIgnoreCase("cdc-ogg")) {
                // The refresh and DML column names can be set per table. The defaults apply when
                // none are set.
                String refreshCol = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId,
                        "OGG_REFRESH_COL", "REFRESH_DATETIME");
                String dmlCol = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId,
                        "DML_COL", "SOURCE_DML_TYPE");
                // With no recorded start time, the configured PAST_TIMESTAMP is used, defaulting
                // to the earliest year so that the first run takes every captured row.
                if (StringUtils.isEmpty(startTime)) {
                    startTime = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId, "PAST_TIMESTAMP", "0001-01-01 00:00:00");
                }
                // For OGG capture the lower bound is always inclusive (>=) rather than
                // getComparator's choice, and only rows of the listed DML types are read.
                whereClause = " where \"" + refreshCol + "\"" + " >= " + "to_timestamp( '" + startTime + "', '" + IWConstants.oracleDateTimeFormat + "')"
                        + " AND " + "\"" + refreshCol + "\" <= to_timestamp( '" + endTime + "', '" + IWConstants.oracleDateTimeFormat + "')"
                        + " AND " + "\"" + dmlCol + "\" in ('INSERT','SQL COMPUPDATE','DELETE')";

                // OGG reads from its own capture schema and table, not from dbSchema and the
                // source table name.
                String oggschema = (String) confObj.get("ogg_connection_schema");
                String tableName = (String) confObj.get("ogg_captured_instance_name");
                query = "select * from \"" + oggschema + "\"." + "\"" + tableName + "\" " + whereClause;
                LOGGER.info("Ogg incremental Query : " + query);
            }
        } catch (Exception ex) {
            throw new IWException(ex);
        }
        return query;
    }

}
