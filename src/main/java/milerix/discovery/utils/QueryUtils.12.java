package milerix.discovery.utils;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.hive.HiveUtils;
import milerix.tools.mongodb.store;
import milerix.tools.utils.IWUtil;
import milerix.tools.utils.MergeOnReadUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryUtils {

    public static final Logger LOGGER = LoggerFactory.getLogger(QueryUtils.class);

    public static void handleTimeStampColChange(BasicDBObject tableObjectFromJob, DBObject tableObject, DBObject sourceObj, String jobId, String tsInsertCol, String tsUpdateCol, String sync_type, Boolean isCDC, Boolean fromRealTime) {
        String hiveTableName = IWUtil.getHiveTableNameForTable(tableObjectFromJob);
        // For CDC tables the maximum is read from the CDC table, or from the realtime view when
        // fromRealTime is set.
        if (isCDC) {
            if (!fromRealTime)
                hiveTableName = MergeOnReadUtils.getCDCTableName(hiveTableName);
            else
                hiveTableName = MergeOnReadUtils.getRealtimeViewName(hiveTableName);
        }
        String tsInsertColVal = null;
        String tsUpdateColVal = null;
        Connection conn = null;
        try {
            conn = HiveUtils.getConnection(jobId, "CRAWL");
            HiveUtils.setHiveQueueName(conn);
            String hiveSchema = null;
            try {
                hiveSchema = HiveUtils.getHiveSchemaName(sourceObj);
            } catch (IOException e) {
                throw new IWException(e);
            }

            if (StringUtils.isNotEmpty(tsInsertCol)) {
                tsInsertColVal = IWUtil.getColAsStringFromDB(conn, hiveTableName, tsInsertCol, hiveSchema, 
                                                      "HIVE", "cdc-timestamp-column");
            }
            if (StringUtils.isNotEmpty(tsUpdateCol)) {
                tsUpdateColVal = IWUtil.getColAsStringFromDB(conn, hiveTableName, tsUpdateCol, hiveSchema, 
                                                      "HIVE", "cdc-timestamp-column");
            }
            String currentTsValue = (String) tableObject.get("last_ingested_cdc_value");
            String maxTs = compareTS(tsInsertColVal, tsUpdateColVal, currentTsValue);
            DBObject ingestionConf = (DBObject) tableObjectFromJob.get("ingestion_configuration");
            // When timestamps come from the file, the current time replaces the value computed
            // from the table.
            if (ingestionConf.containsField("extract_timestamp_from_file") && ingestionConf.get("extract_timestamp_from_file") != null && ingestionConf.get("extract_timestamp_from_file").equals(true)) {
                maxTs = IWUtil.getCurrentTimeStamp();
            }
            updateStartTime("table", tableObjectFromJob.get("_id").toString(), maxTs, sync_type);
        } catch (SQLException | IOException e) {
            throw new IWException(e);
        } finally {
            // A failure to close is only printed, so it never hides an exception from the try
            // block.
            if (conn != null)
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
        }
    }

    public static void handleAppendModeWaterMarkColChange(BasicDBObject tableObjectFromJob, DBObject tableObject, DBObject sourceObj, String jobId, String sync_type, String waterMarkCol, int watermarkColumnSQLType, Boolean isCDC, Boolean fromRealTime) {
        String hiveTableName = IWUtil.getHiveTableNameForTable(tableObjectFromJob);
        if (isCDC) {
            if (!fromRealTime)
                hiveTableName = MergeOnReadUtils.getCDCTableName(hiveTableName);
            else
                hiveTableName = MergeOnReadUtils.getRealtimeViewName(hiveTableName);
        }

        String waterMarkColMaxVal = null;
        String max = null;
        Connection conn = null;

        try {
            conn = HiveUtils.getConnection(jobId, "CRAWL");
            HiveUtils.setHiveQueueName(conn);
            String hiveSchema = null;
            try {
                hiveSchema = HiveUtils.getHiveSchemaName(sourceObj);
            } catch (IOException e) {
                throw new IWException(e);
            }

            String currentMaxValue = (String) tableObject.get("last_ingested_cdc_value");
            // DATE and TIMESTAMP watermarks are stored as a start time under the
            // "cdc-timestamp-column" sync type, whatever sync_type was passed. Every other SQL
            // type is compared numerically as a batch id.
            if (watermarkColumnSQLType == Types.DATE || watermarkColumnSQLType == Types.TIMESTAMP) {
                waterMarkColMaxVal = IWUtil.getColAsStringFromDB(conn, hiveTableName, waterMarkCol, hiveSchema,
                                                          "HIVE", "cdc-timestamp-column");
                max = compareTS(waterMarkColMaxVal, null, currentMaxValue);
                updateStartTime("table", tableObjectFromJob.get("_id").toString(), max, "cdc-timestamp-column");
            } else {
                waterMarkColMaxVal = IWUtil.getColAsStringFromDB(conn, hiveTableName, waterMarkCol, hiveSchema,
                                                          "HIVE", "cdc-batch-id");
                max = compareBatchIds(waterMarkColMaxVal, currentMaxValue);
                IWUtil.updateMaxBatchId(tableObjectFromJob.get("_id").toString(), max, false);
            }

        } catch (SQLException | IOException e) {
            throw new IWException(e);
        } finally {
            if (conn != null)
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
        }
    }

    private static String compareTS(String tsInsertColVal, String tsUpdateColVal, String currentValue) {
        if (tsInsertColVal != null && !tsInsertColVal.contains(":"))
            tsInsertColVal = (tsInsertColVal + " 00:00:00");
        if (tsUpdateColVal != null && !tsUpdateColVal.contains(":"))
            tsUpdateColVal = (tsUpdateColVal + " 00:00:00");
        // Values without a colon are plain dates and get midnight appended so Timestamp.valueOf
        // can parse them. Anything after a "+" is dropped before parsing, and an empty value ranks
        // as Long.MIN_VALUE. A malformed column value is not caught here and propagates as
        // IllegalArgumentException; only the stored value below falls back.
        long insertTsLong = StringUtils.isEmpty(tsInsertColVal) ? Long.MIN_VALUE : Timestamp.valueOf(tsInsertColVal.split("\\+")[0]).getTime();
        long updateTsLong = StringUtils.isEmpty(tsUpdateColVal) ? Long.MIN_VALUE : Timestamp.valueOf(tsUpdateColVal.split("\\+")[0]).getTime();
        long currentTsLong = Long.MIN_VALUE;
        try {
            currentTsLong = StringUtils.isEmpty(currentValue) ? Long.MIN_VALUE : Timestamp.valueOf(currentValue.split("\\+")[0]).getTime();
        } catch (IllegalArgumentException ex) {
            // an unparsable stored value is treated as the lowest possible timestamp
        }
        // When insert and update tie, the insert value wins. If the winner is not below the stored
        // value, it is returned, including any appended midnight. Otherwise the stored string is
        // returned unchanged. When all three are empty or unparsable, the insert value is
        // returned, which may be null.
        if (insertTsLong >= updateTsLong) {
            if (insertTsLong >= currentTsLong)
                return tsInsertColVal;
        } else {
            if (updateTsLong >= currentTsLong)
                return tsUpdateColVal;
        }
        return currentValue;
    }

    public static void handleBatchIdColChange(DBObject tableObjectFromJob, DBObject tableObject, DBObject sourceObj, String jobId, Boolean isCDC, Boolean fromRealTime) {

        String hiveTableName = IWUtil.getHiveTableNameForTable(tableObjectFromJob);
        if (isCDC) {
            if (!fromRealTime)
                hiveTableName = MergeOnReadUtils.getCDCTableName(hiveTableName);
            else
                hiveTableName = MergeOnReadUtils.getRealtimeViewName(hiveTableName);
        }
        Connection conn = null;
        try {
            conn = HiveUtils.getConnection(jobId, "CRAWL");
            HiveUtils.setHiveQueueName(conn);
            String hiveSchema = null;
            try {
                hiveSchema = HiveUtils.getHiveSchemaName(sourceObj);
            } catch (IOException e) {
                throw new IWException(e);
            }
            // getNonNull is used here, while the other handlers read ingestion_configuration
            // directly.
            DBObject intendedConf = (DBObject) CrawlHelper.getNonNull(tableObjectFromJob, "ingestion_configuration");
            String colName = (String) intendedConf.get("batch_id_cdc_column");
            String maxBatchIdFromTable = IWUtil.getColAsStringFromDB(conn, hiveTableName, colName, hiveSchema,
                                                              "HIVE", "cdc-batch-id");
            String currentMaxBatchIdFromtable = (String) tableObject.get("last_ingested_cdc_value");
            String max = compareBatchIds(maxBatchIdFromTable, currentMaxBatchIdFromtable);
            IWUtil.updateMaxBatchId(tableObjectFromJob.get("_id").toString(), max, false);
        } catch (SQLException | IOException e) {
            throw new IWException(e);
        } finally {
            if (conn != null)
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Any other dbType gives an empty list. A null dbType throws NullPointerException from the
     * string switch.
     */
    public static List<Integer> getStringTypes(String dbType) {
        List<Integer> stringTypes = new ArrayList();
        switch (dbType) {
            // There is no break here, so ORACLE also receives the TERADATA types. Its list has
            // nine entries, with VARCHAR, CHAR and CLOB appearing twice.
            case "ORACLE":
                stringTypes.addAll(Arrays.asList(Types.CLOB, Types.NCLOB, Types.VARCHAR, Types.NVARCHAR, Types.CHAR, Types.NCHAR));
            case "TERADATA":
                stringTypes.addAll(Arrays.asList(Types.VARCHAR, Types.CHAR, Types.CLOB));
                break;
            default:
                break;
        }
        return stringTypes;
    }

    /**
     * The table value must be a numeric string; only the stored value falls back to Long.MIN_VALUE
     * when it is empty or not numeric. On a tie the table value is returned. For example, table
     * "120" against stored "99" gives "120", and table "5" against stored "abc" gives "5".
     */
    private static String compareBatchIds(String maxBatchIdFromTable, String currentMaxBatchIdFromtable) {
        BigDecimal maxBatchIdFromTableAsDec = new BigDecimal(maxBatchIdFromTable);
        BigDecimal currentMaxBatchIdFromtableAsDec;
        try {
            currentMaxBatchIdFromtableAsDec = (StringUtils.isEmpty(currentMaxBatchIdFromtable)) ? new BigDecimal(Long.MIN_VALUE) : new BigDecimal(currentMaxBatchIdFromtable);
        } catch (NumberFormatException ex) {
            currentMaxBatchIdFromtableAsDec = new BigDecimal(Long.MIN_VALUE);
        }
        if (currentMaxBatchIdFromtableAsDec.compareTo(maxBatchIdFromTableAsDec) > 0) {
            return currentMaxBatchIdFromtable;
        } else {
            return maxBatchIdFromTable;
        }
    }

    private static String getComparator(String tableId) {
        Boolean useGte = IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(), tableId, "USE_GTE_FOR_CDC", true);
        String comparator = useGte ? ">=" : ">";
        LOGGER.info("Using comparator: "+comparator+" for fetching cdc");
        return comparator;
    }

    public static String getRedshiftFullyQualifiedQuery(DBObject tableObj, DBObject origTableObject, String queryType, String tableCategory) {
        StringBuilder query;
        String startDateString = null;
        String endDateTimestampString = null;
        String endDateString = null;
        String targetEndDate = null;
        String targetEndTimestamp = null;
        String statusFlag = "I";
        SimpleDateFormat iwDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat iwDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            String currTime = IWUtil.getLocalTimeStamp();
            // The local timestamp is parsed and reformatted so that every target start column in
            // one query shares the same instant, in date and in datetime form.
            String dateString = iwDateFormat.format(iwDateFormat.parse(currTime));
            String timeStampString = iwDateTimeFormat.format(iwDateTimeFormat.parse(currTime));
            if (queryType.equals("insert") || queryType.equals("full-load")) {
                startDateString = "ZIW_TEMP1.ZIW_REC_ADD_TS";
                endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING + "'";
                endDateString = "'" + IWConstants.END_DATE_STRING + "'";
                targetEndDate = endDateString;
                targetEndTimestamp = endDateTimestampString;
                statusFlag = "I";
            } else if (queryType.equals("update")) {
                startDateString = "ZIW_TEMP2.ZIW_REC_ADD_TS";
                statusFlag = "U";
                // An scd-1 update keeps the open-ended end date and timestamp, the same as an
                // insert.
                if (tableCategory != null && tableCategory.equals("scd-1")) {
                    endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING + "'";
                    endDateString = "'" + IWConstants.END_DATE_STRING + "'";
                    targetEndDate = endDateString;
                    targetEndTimestamp = endDateTimestampString;

                }
                // An scd-2 update closes the source period one second before the new record's add
                // time and stamps the target end with the current time. For any other category, or
                // any other queryType, the end values stay null and StringBuilder writes them as
                // CAST(null AS ...).
                if (tableCategory != null && tableCategory.equals("scd-2")) {
                    endDateTimestampString = "DATEADD(sec,-1,ZIW_TEMP2.ZIW_REC_ADD_TS)";
                    endDateString = "ZIW_TEMP2.ZIW_REC_ADD_TS";
                    targetEndDate = "'" + dateString + "'";
                    targetEndTimestamp = "'" + timeStampString + "'";
                }
            }
            // For full-load the opening parenthesis of the outer select is left unclosed here. The
            // caller must append the FROM part and close it.
            if (queryType.equalsIgnoreCase("full-load")) {
                query = new StringBuilder("select * from ( select");
            } else {
                query = new StringBuilder("select");
            }
            query.append(" 'null' as ZIW_ROW_ID")
                    .append(",cast(").append(startDateString).append(" as date) as ").append("ZIW_SOURCE_START_DATE")
                    .append(",").append("cast(").append(startDateString).append(" as datetime) as ").append("ZIW_SOURCE_START_TIMESTAMP")
                    .append(",").append("cast('").append(timeStampString).append("' as datetime) as ").append("ZIW_TARGET_START_TIMESTAMP")
                    .append(",cast('").append(dateString).append("' as date) as ").append("ZIW_TARGET_START_DATE")
                    .append(",CAST(").append(endDateString).append(" AS date) as ").append("ZIW_SOURCE_END_DATE")
                    .append(",CAST(").append(endDateTimestampString).append(" AS datetime) as ").append("ZIW_SOURCE_END_TIMESTAMP")
                    .append(",CAST(").append(targetEndDate).append(" AS date) as ").append("ZIW_TARGET_END_DATE")
                    .append(",CAST(").append(targetEndTimestamp).append(" AS datetime) as ").append("ZIW_TARGET_END_TIMESTAMP")
                    .append(",").append("'").append("true").append("' as ").append("ZIW_ACTIVE")
                    .append(",'").append("false").append("' as ").append("ZIW_IS_DELETED")
                    .append(",'").append(statusFlag).append("' as ").append("ZIW_STATUS_FLAG");
            BasicDBList columnList = (BasicDBList) origTableObject.get("source_columns");
            // This runs before the loop, so the loop sees the column list as this call leaves it.
            CrawlUtils.addDerivedSplitColumnIfNeeded(tableObj, origTableObject, columnList,  IngestionGlobalParams.getJobId());
            for (Iterator column = columnList.iterator(); column.hasNext(); ) {
                BasicDBObject col = (BasicDBObject) column.next();
                if (shouldColumnBeAddedToQuery(col)) {
                    if (!col.isEmpty()) {
                        String originalName = (String) col.get("origName");
                        String modifiedName = (String) col.get("name");
                        String coltype = (String) col.get("type");
                        Boolean isDateTime = (Boolean) col.get("isDateTime");
                        Boolean isDate = false;
                        Boolean isTimeStamp = false;
                        String format = null;
                        Boolean splitBy_key_derive_column = false;
                        Boolean isAuditColumnSplit = false;
                        String splitByformat = null;

                        if (col.containsField("split_by_key_derive_column")) {
                            splitBy_key_derive_column = (Boolean) col.get("split_by_key_derive_column");
                            if(col.containsField("isAuditColumn")) {
                                isAuditColumnSplit = (Boolean) col.get("isAuditColumn");
                            }
                            splitByformat = (String) col.get("date_format");
                        }

                        // A derived split column is emitted as an EXTRACT over its parent column
                        // with no alias. The continue skips the plain column projection at the end
                        // of the loop body.
                        if(splitByformat != null && splitBy_key_derive_column) {
                            String parent_column = (String) col.get("parent_col");
                            if(splitByformat.equalsIgnoreCase(IWConstants.REDSHIFT_SPLIT_YEAR_MONTH_FORMAT) ){
                                // Year and month are joined without a separator or padding.
                                query.append(", CONCAT(EXTRACT( ").append("y")
                                        .append(" from \"").append(parent_column).append("\"),").
                                        append("EXTRACT( ").append("mon")
                                        .append(" from \"").append(parent_column).append("\")) ");
                                continue;
                            }
                            else if(splitByformat.equalsIgnoreCase(IWConstants.REDSHIFT_SPLIT_MONTH_DAY_FORMAT) ){
                                query.append(", CONCAT(EXTRACT( ").append("mon")
                                        .append(" from \"").append(parent_column).append("\"),").
                                        append("EXTRACT( ").append("d")
                                        .append(" from \"").append(parent_column).append("\")) ");
                                continue;
                            }
                            else
                            {
                                // Any other format string is used directly as the EXTRACT field
                                // name.
                                query.append(", EXTRACT( ").append(splitByformat)
                                        .append(" from \"").append(parent_column).append("\") ");
                                continue;
                            }
                        }
                        query.append(",\"").append(originalName).append("\" as \"").append(modifiedName).append("\" ");
                    }
                }
            }
        } catch (Exception ex) {
            throw new IWException(ex);
        }
        return query.toString();
    }


    public static String getRedshiftIncrementalCDCQuery(DBObject tableObjFromJob, DBObject origTableObject, String dbschema,
                                                        String queryType, String loadTime) {

        String whereClause = null;
        String query = null;

        try {
            String tableId = tableObjFromJob.get("_id").toString();
            // USE_GTE_FOR_CDC defaults to true. With ">=" the range includes rows whose value
            // equals the start time; with ">" those rows are left out.
            final String COMPARATOR = getComparator(tableId);
            // These placeholders are passed to replaceAll, so they are treated as regular
            // expressions. They default to "last_ingested_timestamp" and "cdc_end_timestamp".
            String cdcStartTimeString = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "cdc_start_time_place_holder", "last_ingested_timestamp");
            String cdcEndTimeString = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "cdc_end_time_place_holder", "cdc_end_timestamp");
            String origTableName = (String) origTableObject.get("origTableName");
            DBObject confObj = (DBObject) tableObjFromJob.get("ingestion_configuration");
            // currStartTime keeps the stored start time without the sliding-window adjustment. The
            // insert query uses it, while the update query uses the adjusted startTime.
            String startTime = getCDCStartTime(new ObjectId(tableId));
            String currStartTime = getCDCStartTime(new ObjectId(tableId));
            startTime = getSlidingWindowStartTime(startTime, confObj);
            String endTime = loadTime;
            endTime = getSlidingWindowEndTime(endTime, confObj);
            // A date-only end time gets midnight appended so the datetime cast receives a full
            // timestamp.
            if (endTime != null && !endTime.contains(":"))
                endTime = endTime + " 00:00:00";
            String tableType = (String) confObj.get("sync_type");
            if (tableType.equals("cdc-timestamp-column")) {
                String ingestTimestamp = (String) confObj.get("timestamp_column_insert");
                ingestTimestamp = getOriginalColumnName(origTableObject, ingestTimestamp);
                String updateTimestamp = (String) confObj.get("timestamp_column_update");
                updateTimestamp = getOriginalColumnName(origTableObject, updateTimestamp);
                // When both columns are set, a row matches if either column falls in the window.
                // The end bound is always inclusive.
                if (ingestTimestamp != null && !ingestTimestamp.isEmpty() && updateTimestamp != null && !updateTimestamp.isEmpty()) {
                    whereClause = " where (\"" + ingestTimestamp + "\" " + COMPARATOR + " cast( " + "'" + startTime + "'" + " as datetime) AND \"" + ingestTimestamp + "\" <= cast( " + "'" + endTime + "'" + " as datetime )) OR (\"" +
                            updateTimestamp + "\" " + COMPARATOR + " cast( " + "'" + startTime + "'" + " as datetime) AND \"" + updateTimestamp + "\" <= cast( " + "'" + endTime + "'" + " as datetime))";
                } else if (ingestTimestamp != null && !ingestTimestamp.isEmpty()) {
                    whereClause = " where \"" + ingestTimestamp + "\" " + COMPARATOR + " cast( " + "'" + startTime + "'" + " as datetime) AND \"" + ingestTimestamp + "\" <= cast( " + "'" + endTime + "'" + " as datetime )";
                } else if (updateTimestamp != null && !updateTimestamp.isEmpty()) {
                    whereClause = " where \"" + updateTimestamp + "\" " + COMPARATOR + " cast( " + "'" + startTime + "'" + " as datetime) AND \"" + updateTimestamp + "\" <= cast( " + "'" + endTime + "'" + " as datetime)";
                }
                query = "select * from \"" + dbschema + "\".\"" + origTableName + "\" " + whereClause;

                LOGGER.info("Redshift timestamp based incremental CDC query:" + query);

            } else if (tableType.equals("cdc-query")) {
                String insertQuery = (String) confObj.get("query_insert");
                String updateQuery = (String) confObj.get("query_update");
                boolean insertEnabled = false;
                boolean updateEnabled = false;

                if (confObj.containsField("query_insert_enabled"))
                    insertEnabled = (Boolean) confObj.get("query_insert_enabled");
                if (confObj.containsField("query_update_enabled"))
                    updateEnabled = (Boolean) confObj.get("query_update_enabled");
                String tableCategory = (String) confObj.get("scd_type");

                // Only the branch matching queryType and enabled in the configuration builds a
                // query. If neither does, or sync_type is neither supported value, null is
                // returned.
                if (insertEnabled && queryType.equals("insert")) {
                    insertQuery = insertQuery.replaceAll(cdcStartTimeString, "'" + currStartTime + "'");
                    insertQuery = insertQuery.replaceAll(cdcEndTimeString, "'" + endTime + "'");
                    insertQuery = getRedshiftFullyQualifiedQuery(tableObjFromJob, origTableObject, "insert", tableCategory) + " from (" + insertQuery + ") as ZIW_TEMP1";
                    query = "select * from (" + insertQuery + ") as ZIW_TEMP";
                    LOGGER.info("Redshift incremental Insert Query:" + query);
                }
                if (updateEnabled && queryType.equals("update")) {
                    // The table document is read again from the "tables" collection before the
                    // update select list is built from it.
                    origTableObject = store.getObjectById("tables", new ObjectId(tableId));
                    updateQuery = updateQuery.replaceAll(cdcStartTimeString, "'" + startTime + "'");
                    updateQuery = updateQuery.replaceAll(cdcEndTimeString, "'" + endTime + "'");
                    updateQuery = getRedshiftFullyQualifiedQuery(tableObjFromJob, origTableObject, "update", tableCategory) + " from (" + updateQuery + ") as ZIW_TEMP2";
                    query = "select * from (" + updateQuery + ") as ZIW_TEMP";
                    LOGGER.info("Redshift incremental Update Query:" + query);
                }
            }
            return query;
        } catch (Exception ex) {
            throw new IWException(ex);
        }
    }
}
