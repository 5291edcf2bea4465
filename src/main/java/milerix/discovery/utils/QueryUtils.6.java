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
    public final static Logger LOGGER = LoggerFactory.getLogger(QueryUtils.class);




    /**
     * Builds the select list of audit columns followed by the source columns; the caller appends
     * the from clause.
     */
    public static String getMySQLFullyQualifiedQuery(DBObject tableObj, DBObject origTableObject, String queryType, String tableCategory) {

        String startDateString = null;
        String endDateTimestampString = null;
        String endDateString = null;
        String targetEndDate = null;
        String targetEndTimestamp = null;
        String statusFlag = "I";

        String query = "";
        SimpleDateFormat iwDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat iwDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {


            String currTime = IWUtil.getLocalTimeStamp();
            // parse stops once the pattern is matched, so dateString keeps only the date and
            // timeStampString keeps whole seconds of the same local time.
            String dateString = iwDateFormat.format(iwDateFormat.parse(currTime));
            String timeStampString = iwDateTimeFormat.format(iwDateTimeFormat.parse(currTime));

            if (queryType.equals("insert") || queryType.equals("full-load")) {
                // The caller must alias the source subquery ZIW_TEMP1 for insert and full-load,
                // and ZIW_TEMP2 for update.
                startDateString = "ZIW_TEMP1.ZIW_REC_ADD_TS";
                endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING +"'";
                endDateString =  "'" + IWConstants.END_DATE_STRING +"'";
                targetEndDate = endDateString;
                targetEndTimestamp = endDateTimestampString;
                statusFlag = "I";

            } else if (queryType.equals("update")) {
                startDateString = "ZIW_TEMP2.ZIW_REC_ADD_TS";
                statusFlag = "U";
                // On update, the end columns are filled only for scd-1 and scd-2.
                if (tableCategory != null && tableCategory.equals("scd-1")) {
                    endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING +"'";
                    endDateString = "'" + IWConstants.END_DATE_STRING +"'";
                    targetEndDate = endDateString;
                    targetEndTimestamp = endDateTimestampString;
                }
                if (tableCategory != null && tableCategory.equals("scd-2")) {
                    // An scd-2 update ends the source version one second before the new row's add
                    // time, so 10:00:00 gives 09:59:59.
                    endDateTimestampString = "DATE_SUB(ZIW_TEMP2.ZIW_REC_ADD_TS, interval 1 SECOND)";
                    endDateString = "ZIW_TEMP2.ZIW_REC_ADD_TS";
                    // For scd-2 the target end is the current run time, not the far-future end
                    // constants.
                    targetEndDate = "'" + dateString + "'";
                    targetEndTimestamp = "'" + timeStampString + "'";
                }
            }

            if (queryType.equalsIgnoreCase("full-load")) {
                // The parenthesis stays open; the caller appends the source and closes it.
                query = "select * from ( select";
            } else {
                query = "select";
            }
            // ZIW_ROW_ID, ZIW_ACTIVE and ZIW_IS_DELETED are string literals, not SQL null or
            // booleans.
            query += " " + "'null'" + " as " + "ZIW_ROW_ID"
                    + "," + "STR_TO_DATE(" + startDateString + ",'%Y-%m-%d') "+ " as " + "ZIW_SOURCE_START_DATE"
                    + "," + "STR_TO_DATE(" + startDateString + ",'%Y-%m-%d %H:%i:%s') as " + "ZIW_SOURCE_START_TIMESTAMP"
                    + "," + "STR_TO_DATE('" + timeStampString + "','%Y-%m-%d %H:%i:%s') as " + "ZIW_TARGET_START_TIMESTAMP"
                    + "," + "STR_TO_DATE('" + dateString + "','%Y-%m-%d') as " + "ZIW_TARGET_START_DATE"
                    + "," + "STR_TO_DATE(" + endDateString + ",'%Y-%m-%d') as " + "ZIW_SOURCE_END_DATE"
                    + "," + "STR_TO_DATE(" + endDateTimestampString + ",'%Y-%m-%d %H:%i:%s') as " + "ZIW_SOURCE_END_TIMESTAMP"
                    + "," + "STR_TO_DATE(" + targetEndDate + ",'%Y-%m-%d') as " + "ZIW_TARGET_END_DATE"
                    + "," + "STR_TO_DATE(" + targetEndTimestamp + ",'%Y-%m-%d %H:%i:%s') as " + "ZIW_TARGET_END_TIMESTAMP"
                    + "," + "'true'" + " as " + "ZIW_ACTIVE"
                    + "," + "'false'" + " as " + "ZIW_IS_DELETED"
                    + "," + "'" + statusFlag + "'" + " as " + "ZIW_STATUS_FLAG";

            BasicDBList columnList = (BasicDBList) origTableObject.get("source_columns");

            // Adds the derived split-by column to the column list when needed
            CrawlUtils.addDerivedSplitColumnIfNeeded(tableObj, origTableObject, columnList, IngestionGlobalParams.getJobId());
            for (Iterator column = columnList.iterator(); column.hasNext(); ) {
                BasicDBObject col = (BasicDBObject) column.next();
                // Columns rejected by shouldColumnBeAddedToQuery and empty column objects are left
                // out of the select list.
                if (shouldColumnBeAddedToQuery(col) && !col.isEmpty()) {
                    String originalName = (String) col.get("origName");
                    String modifiedName = (String) col.get("name");
                    String coltype = (String) col.get("type");
                    Boolean isDateTime = (Boolean) (col.get("isDateTime") );
                    Boolean isAuditColumn = false;
                    Boolean isIncrementalColumn = false;
                    String format = null;
                    Boolean splitBy_key_derive_column = false;
                    Boolean isAuditColumnSplit = false;
                    String splitByformat = null;
                    // isAuditColumn and date_format are read only for split-by derived columns;
                    // isAuditColumn defaults to false.
                    if(col.containsField("split_by_key_derive_column")){
                        splitBy_key_derive_column = (Boolean) col.get("split_by_key_derive_column");
                        if(col.containsField("isAuditColumn"))
                        isAuditColumnSplit = (Boolean) col.get("isAuditColumn");
                        splitByformat = (String) col.get("date_format");
                    }
                            // Only a split-by derived column that has a date_format gets the
                            // split-by construct; other columns are renamed as they are.
                            if (splitByformat != null && splitBy_key_derive_column) {
                                query = addMySQLSplitByConstruct(query,col,modifiedName,isAuditColumnSplit,splitByformat);
                            }
                            else {
                                // MySQL quotes names with backticks.
                                query += ",`" + originalName + "` as `" + modifiedName + "` ";
                            }

                }
            }

        } catch (Exception ex) {
            // Any failure, such as an unparsable local timestamp or an absent source_columns list,
            // is rethrown wrapped in IWException.
            throw new IWException(ex);
        }

        return query;
    }

    //contruct Incremental CDC Query for DB2 table and return.
    public static String getDB2IncrementalCDCQuery(DBObject tableObjFromJob, DBObject origTableObject, String dbSchema, String queryType, String loadTime) {
        String whereClause = null;
        String query = null;
        try {
            String tableId = tableObjFromJob.get("_id").toString();
            // COMPARATOR sets the lower bound; the upper bound is always inclusive <=.
            String COMPARATOR = getComparator(tableId);
            // replaceAll treats the placeholder as a regex, and any $ or \ in the replacement time
            // is read specially.
            String cdcStartTimeString = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(),tableId.toString(),"cdc_start_time_place_holder","last_ingested_timestamp");
            String cdcEndTimeString = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(),tableId.toString(),"cdc_end_time_place_holder","cdc_end_timestamp");
            String origTableName = (String) origTableObject.get("origTableName");
            com.mongodb.DBObject confObj = (DBObject) tableObjFromJob.get("ingestion_configuration");
            String tableType = (String) confObj.get("sync_type");
            ObjectId tableObjId = new ObjectId(tableId);
            // startTime and currStartTime start from the same value; only startTime may be shifted
            // below.
            String startTime = getCDCStartTime(tableObjId);
            String currStartTime = getCDCStartTime(new ObjectId(tableId));
            // Log-based CDC keeps its start time unshifted, but the end time below is always
            // passed through the sliding window.
            if (!tableType.equalsIgnoreCase("cdc-log")) {
                startTime = getSlidingWindowStartTime(startTime, confObj);
            }
            String CDSchema = null;
            String CDTableName = null;
            if (tableType.equalsIgnoreCase("cdc-log")) {
                CDSchema = IWUtil.getCDSchemaName(dbSchema, confObj);
                CDTableName = IWUtil.getCDTableName(dbSchema, origTableName, confObj);
            }
            String endTime = loadTime;
            endTime = getSlidingWindowEndTime(endTime, confObj);
            // A date-only end time is padded to midnight, so the upper bound covers the start of
            // that day.
            if (endTime != null && !endTime.contains(":"))
                endTime = endTime + " 00:00:00";
            String ingestTimestamp = (String) confObj.get("timestamp_column_insert");
            // Config column names are mapped back to source names because the query runs against
            // the source table.
            ingestTimestamp = getOriginalColumnName(origTableObject, ingestTimestamp);
            String updateTimestamp = (String) confObj.get("timestamp_column_update");
            updateTimestamp = getOriginalColumnName(origTableObject, updateTimestamp);
            // The sync type must match "cdc-timestamp-column" or "cdc-query" exactly, while
            // "cdc-log" is matched ignoring case.
            if(tableType.equals("cdc-timestamp-column")){
                // With both columns set, a row matches when either its insert or its update time
                // falls in the window.
                if (ingestTimestamp != null && !ingestTimestamp.isEmpty() && updateTimestamp != null && !updateTimestamp.isEmpty()) {
                    whereClause = " where (\"" + ingestTimestamp + "\" " + COMPARATOR + " cast ( '" + startTime + "' as timestamp) AND \"" + ingestTimestamp + "\" <= cast( '" + endTime + "' as timestamp )) OR " +
                            "(\"" + updateTimestamp + "\" " + COMPARATOR + " cast( '" + startTime + "' as timestamp) AND \"" + updateTimestamp + "\" <= cast( '" + endTime + "' as timestamp))";
                } else if (ingestTimestamp != null && !ingestTimestamp.isEmpty()) {
                    whereClause = " where \"" + ingestTimestamp + "\" " + COMPARATOR + " cast( '" + startTime + "' as timestamp) AND \"" + ingestTimestamp + "\" <= cast( '" + endTime + "' as timestamp)";
                } else if (updateTimestamp != null && !updateTimestamp.isEmpty()) {
                    whereClause = " where \"" + updateTimestamp + "\" " + COMPARATOR + " cast( '" + startTime + "' as timestamp) AND \"" + updateTimestamp + "\" <= cast( '" + endTime + "' as timestamp)";
                }
                // Double quotes keep the schema and table names case-sensitive in DB2.
                query = "select * from \"" + dbSchema + "\".\"" + origTableName + "\" " + whereClause;
                LOGGER.info("DB2 timestamp based Incremental CDC Query:" + query);
            }
            // Log based CDC joins the change-data table with ASN.IBMSNAP_UOW on the commit sequence.
            else if(tableType.equalsIgnoreCase("cdc-log")) {
                // The window is exclusive at the start and inclusive at the end, so back-to-back
                // runs sharing a bound read each commit once.
                whereClause = " where asn.IBMSNAP_LOGMARKER>'" + startTime +
                        "' and asn.IBMSNAP_LOGMARKER<='" + endTime +
                        "' and cd.IBMSNAP_OPERATION in ('I','U','D')";
                query = "select asn.IBMSNAP_LOGMARKER,cd.* from ASN.IBMSNAP_UOW asn join " + CDSchema + "." + CDTableName +
                        " cd on asn.IBMSNAP_COMMITSEQ=cd.IBMSNAP_COMMITSEQ" + whereClause;
                System.out.println("Incremental Log based CDC query:" + query);
            }

            else if (tableType.equals("cdc-query")) {
                String insertQuery = (String) confObj.get("query_insert");
                String updateQuery = (String) confObj.get("query_update");
                boolean insertEnabled = false;
                boolean updateEnabled = false;
                // Each query is enabled only when its flag is present and true.
                if (confObj.containsField("query_insert_enabled"))
                    insertEnabled = (Boolean) confObj.get("query_insert_enabled");
                if (confObj.containsField("query_update_enabled"))
                    updateEnabled = (Boolean) confObj.get("query_update_enabled");

                String tableCategory = (String) confObj.get("scd_type");
                // queryType picks at most one branch; if that query is disabled, the method
                // returns null.
                if (insertEnabled && queryType.equals("insert")) {
                    // The insert query uses currStartTime, which never gets the sliding-window
                    // shift; the update query below uses the shifted startTime.
                    insertQuery = insertQuery.replaceAll(cdcStartTimeString, "'" + currStartTime + "'");
                    insertQuery = insertQuery.replaceAll(cdcEndTimeString, "'" + endTime + "'");
                    // The user query is wrapped in the fully qualified query with the audit columns.
                    insertQuery = getDB2FullyQualifiedQuery(tableObjFromJob, origTableObject, "insert", tableCategory) + " from (" + insertQuery + ") ZIW_TEMP1";
                    query = "select * from (" + insertQuery + ")ZIW_TEMP";
                    LOGGER.info("DB2 incremental Insert Query:" + query);
                }
                if (updateEnabled && queryType.equals("update")) {
                    // origTableObject is reloaded from the tables collection here, so the update
                    // columns come from the stored table and not from the caller's object.
                    origTableObject = store.getObjectById("tables",new ObjectId(tableId));
                    updateQuery = updateQuery.replaceAll(cdcStartTimeString, "'" + startTime + "'");
                    updateQuery = updateQuery.replaceAll(cdcEndTimeString, "'" + endTime + "'");
                    // The alias ZIW_TEMP2 matches the ZIW_TEMP2.ZIW_REC_ADD_TS the update audit
                    // columns read.
                    updateQuery = getDB2FullyQualifiedQuery(tableObjFromJob, origTableObject, "update", tableCategory) + " from (" + updateQuery + ")ZIW_TEMP2";
                    query = "select * from (" + updateQuery + ")ZIW_TEMP";
                    LOGGER.info("DB2 incremental Update Query:" + query);
                }
            }
        } catch (Exception ex) {
            throw new IWException(ex);
        }
        return query;
    }


    /**
     * Same layout as the MySQL query, using Sybase casts and dateadd in place of STR_TO_DATE and
     * DATE_SUB.
     */
    public static String getSybaseFullyQualifiedQuery(DBObject tableObj, DBObject origTableObject, String queryType, String tableCategory) {

        String startDateString = null;
        String endDateTimestampString = null;
        String endDateString = null;
        String targetEndDate = null;
        String targetEndTimestamp = null;
        String statusFlag = "I";

        String query = "";
        SimpleDateFormat iwDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat iwDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {


            String currTime = IWUtil.getLocalTimeStamp();
            String dateString = iwDateFormat.format(iwDateFormat.parse(currTime));
            String timeStampString = iwDateTimeFormat.format(iwDateTimeFormat.parse(currTime));

            if (queryType.equals("insert") || queryType.equals("full-load")) {
                startDateString = "ZIW_TEMP1.ZIW_REC_ADD_TS";
                endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING +"'";
                endDateString =  "'" + IWConstants.END_DATE_STRING +"'";
                targetEndDate = endDateString;
                targetEndTimestamp = endDateTimestampString;
                statusFlag = "I";

            } else if (queryType.equals("update")) {
                startDateString = "ZIW_TEMP2.ZIW_REC_ADD_TS";
                statusFlag = "U";
                if (tableCategory != null && tableCategory.equals("scd-1")) {
                    endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING +"'";
                    endDateString = "'" + IWConstants.END_DATE_STRING +"'";
                    targetEndDate = endDateString;
                    targetEndTimestamp = endDateTimestampString;
                }
                if (tableCategory != null && tableCategory.equals("scd-2")) {
                    // As in the MySQL query, 10:00:00 gives 09:59:59, one second before
                    // ZIW_REC_ADD_TS.
                    endDateTimestampString = "dateadd(ss,-1,ZIW_TEMP2.ZIW_REC_ADD_TS)";
                    endDateString = "ZIW_TEMP2.ZIW_REC_ADD_TS";
                    targetEndDate = "'" + dateString + "'";
                    targetEndTimestamp = "'" + timeStampString + "'";
                }
            }

            if (queryType.equalsIgnoreCase("full-load")) {
                query = "select * from ( select";
            } else {
                query = "select";
            }
            query += " " + "'null'" + " as " + "ZIW_ROW_ID"
                    + "," + "cast(" + startDateString + " as date)"+ " as " + "ZIW_SOURCE_START_DATE"
                    + "," + "cast(" + startDateString + " as timestamp) as " + "ZIW_SOURCE_START_TIMESTAMP"
                    + "," + "cast('" + timeStampString + "' as timestamp) as " + "ZIW_TARGET_START_TIMESTAMP"
                    + "," + "cast('" + dateString + "' as date) as " + "ZIW_TARGET_START_DATE"
                    + "," + "CAST(" + endDateString + " AS date) as " + "ZIW_SOURCE_END_DATE"
                    + "," + "CAST(" + endDateTimestampString + " AS timestamp) as " + "ZIW_SOURCE_END_TIMESTAMP"
                    + "," + "CAST(" + targetEndDate + " AS date) as " + "ZIW_TARGET_END_DATE"
                    + "," + "CAST(" + targetEndTimestamp+ " AS timestamp) as " + "ZIW_TARGET_END_TIMESTAMP"
                    + "," + "'true'" + " as " + "ZIW_ACTIVE"
                    + "," + "'false'" + " as " + "ZIW_IS_DELETED"
                    + "," + "'" + statusFlag + "'" + " as " + "ZIW_STATUS_FLAG";

            BasicDBList columnList = (BasicDBList) origTableObject.get("source_columns");

            // Adds the derived split-by column to the column list when needed
            CrawlUtils.addDerivedSplitColumnIfNeeded(tableObj, origTableObject, columnList, IngestionGlobalParams.getJobId());
            for (Iterator column = columnList.iterator(); column.hasNext(); ) {
                BasicDBObject col = (BasicDBObject) column.next();
                if (shouldColumnBeAddedToQuery(col) && !col.isEmpty()) {
                    String originalName = (String) col.get("origName");
                    String modifiedName = (String) col.get("name");
                    String coltype = (String) col.get("type");
                    Boolean isDateTime = (Boolean) (col.get("isDateTime") );
                    Boolean isAuditColumn = false;
                    Boolean isIncrementalColumn = false;
                    String format = null;
                    Boolean splitBy_key_derive_column = false;
                    Boolean isAuditColumnSplit = false;
                    String splitByformat = null;
                    if(col.containsField("split_by_key_derive_column")){
                        splitBy_key_derive_column = (Boolean) col.get("split_by_key_derive_column");
                        if(col.containsField("isAuditColumn"))
                        isAuditColumnSplit = (Boolean) col.get("isAuditColumn");
                        splitByformat = (String) col.get("date_format");
                    }
                    if (splitByformat != null && splitBy_key_derive_column)  {
                        query = addSybaseSplitByConstruct(query,col,modifiedName,isAuditColumnSplit,splitByformat);
                    }
                    else {
                        // Sybase quotes names with double quotes.
                        query += ",\"" + originalName + "\" as \"" + modifiedName + "\" ";

                    }

                }
            }


        } catch (Exception ex) {
            throw new IWException(ex);
        }

        return query;
    }



}
