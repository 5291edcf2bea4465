/*
 * Builds and runs Sqoop imports that copy MySQL tables into the ingestion file system, adding
 * ZIW_* audit columns and CDC filters to each row. getQuery assembles a select of audit columns
 * plus source columns (masked or derived as configured) and, for non-CDC runs, stores a per-chunk
 * where clause in the Sqoop params. importTable then wraps a query from params for the table's
 * sync type and hands it to runSqoop, which turns settings into Sqoop arguments and calls
 * IWDataTransfer.runImport. getSchemaDeltaQuery and importTableSchemaPatch do the same for a
 * schema patch, reading key columns plus newly found ones. Table metadata is read from the
 * "tables" collection through store, and getQuery writes this run's timestamp back there as
 * temp_cdc_watermark.
 */
package milerix.discovery.dbcrawler.rdbms.databases.mysql;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.dbcrawler.rdbms.utils.DBImport;
import milerix.discovery.dbcrawler.rdbms.utils.DBUtils;
import milerix.discovery.dbcrawler.rdbms.utils.IWDataTransfer;
import milerix.discovery.sqoop.SqoopUtil;
import milerix.discovery.utils.CrawlUtils;
import milerix.discovery.utils.DataMaskingUtils;
import milerix.discovery.utils.QueryUtils;
import milerix.discovery.utils.TaskListExecutor;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.ExceptionHandling.IngestionException;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.model.RDBMSMappings;
import milerix.tools.mongodb.store;
import milerix.tools.utils.Chunk;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;
import milerix.tools.utils.IngestionFileSystemUtil;

import java.io.IOException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.bson.types.ObjectId;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fields url, driver, id, pw, jdbc_str, jobId, isCDC and isTPTorBCP are inherited from DBImport
 * and filled by the constructor.
 */
public class MySQLImport extends DBImport {
    private static final Logger LOGGER = LoggerFactory.getLogger(MySQLImport.class.getName());


    /**
     * Returned by getDBType, which getChunkWhereClause passes to
     * CrawlUtils.fetchNullTimestampedRecords.
     */
    private String dbType = "MYSQL";

    /**
     * Hadoop configuration taken once at construction and passed to every IWDataTransfer.runImport
     * call made by runSqoop.
     */
    private Configuration conf;

    /**
     * url is kept both as url and as jdbc_str, the latter being what runSqoop passes to --connect;
     * dbUser and dbPassword become id and pw.
     */
    public MySQLImport(String url, String dbUser, String dbPassword, String driver, String jobId, boolean isCDC, boolean isTPTorBCP)
    {
        this.url = url;
        this.driver = driver;
        this.id = dbUser;
        this.pw = dbPassword;
        this.jdbc_str = url;
        this.jobId = jobId;
        this.isCDC = isCDC;
        this.isTPTorBCP = isTPTorBCP;
        this.conf = IngestionFileSystemUtil.getConf();
    }

    /**
     * Appends twelve audit columns to a select list ending in ' select', so it must be called
     * before any source column is added; each source column later comes with its own leading
     * comma. ZIW_ROW_ID is the string 'null', not SQL NULL. Source start values are SQL
     * expressions from the caller, target start values come from this run's clock strings, and
     * every end column uses END_DATE_STRING or END_TIMESTAMP_STRING. Every row gets status 'I',
     * active 'true' and deleted 'false'.
     */
    private String getAuditColumnQualifiedConstruct(String startDateString, String startTimestampString, String query,
                                                    String dateString, String timeStampString)
    {
        String fullQuery = query + " 'null' as " + "ZIW_ROW_ID" + ","
                + startDateString + " as " + "ZIW_SOURCE_START_DATE" + ","
                + startTimestampString + " as " + "ZIW_SOURCE_START_TIMESTAMP" + ","
                + "STR_TO_DATE('" + timeStampString + "','" + IWConstants.mysqlDateTimeFormat + "') as " + "ZIW_TARGET_START_TIMESTAMP" + ","
                + "STR_TO_DATE('" + dateString + "','%Y-%m-%d') as " + "ZIW_TARGET_START_DATE" + ","
                + "STR_TO_DATE('" + IWConstants.END_DATE_STRING + "','%Y-%m-%d') as " + "ZIW_SOURCE_END_DATE" + ","
                + "STR_TO_DATE('" + IWConstants.END_TIMESTAMP_STRING + "','" + IWConstants.mysqlDateTimeFormat + "') as " + "ZIW_SOURCE_END_TIMESTAMP" + ","
                + "STR_TO_DATE('" + IWConstants.END_DATE_STRING + "','%Y-%m-%d') as " + "ZIW_TARGET_END_DATE" + ","
                + "STR_TO_DATE('" + IWConstants.END_TIMESTAMP_STRING + "','" + IWConstants.mysqlDateTimeFormat + "') as " + "ZIW_TARGET_END_TIMESTAMP" + ","
                + "'true' as " + "ZIW_ACTIVE" + ","
                + "'false' as " + "ZIW_IS_DELETED" + ","
                + "'I' as " + "ZIW_STATUS_FLAG";

        return fullQuery;
    }

    /**
     * Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss form, which getQuery supplies; any other
     * string throws IllegalArgumentException, which getQuery wraps as IWException. The document is
     * reloaded by _id rather than taken from the job object, and the update matches on that same
     * _id.
     */
    private void addLastIngestedWatermark(DBObject tableObjectFromJob, String timeStampString)
    {
        store metadatastore = new store("");
        DBObject searchObj = new BasicDBObject();
        searchObj.put("_id",tableObjectFromJob.get("_id"));
        Date targetEndDate = Timestamp.valueOf(timeStampString);

        DBObject modifiedtableObj = store.getObjectById("tables",(ObjectId) tableObjectFromJob.get("_id"));

        modifiedtableObj.put("temp_cdc_watermark",targetEndDate);
        metadatastore.update("tables",modifiedtableObj,searchObj);
    }

    private String getAppropriateAuditColumnConstruct(String syncType, String query, String startDateString, String startTimestampString,
                                                      String dateString, String timeStampString)
    {
        // Start values chosen by getQuery are kept for CDC runs, an empty sync type and the three
        // CDC sync types; any other sync type, such as a full load, replaces them with the MySQL
        // server's current_timestamp.
        if(isCDC || StringUtils.isEmpty(syncType) || syncType.equalsIgnoreCase("cdc-timestamp-column") || syncType.equalsIgnoreCase("cdc-batch-id") || syncType.equalsIgnoreCase("cdc-query"))
        {
            // first time ingestion
            // incremental ingest
        }
        else
        {
            // normal full load ingest
            startDateString = " STR_TO_DATE(current_timestamp,'%Y-%m-%d') ";
            startTimestampString = " STR_TO_DATE(current_timestamp,'"+IWConstants.mysqlDateTimeFormat+"') ";
        }

        query = getAuditColumnQualifiedConstruct(startDateString,startTimestampString,query,dateString,timeStampString);

        return query;
    }

    /**
     * Joins the source table (A) with an external audit table (B) so each source row carries B's
     * audit timestamp as ZIW_REC_ADD_TS. Only audit rows at or before loadTime take part, which
     * fixes the run's cut-off; since a plain JOIN in MySQL is inner, source rows without a
     * matching audit row are dropped. Schema, table and column names are all backtick-quoted.
     */
    private String getInnerQuery(String dbSchema, String loadTime, String tableName, DBObject origTabObj, DBObject confObj)
    {
        String auditTableSchema = (String)confObj.get("external_audit_schema");
        String auditTable = (String)confObj.get("external_audit_table");
        String joinColumn = (String)confObj.get("external_audit_join_column");
        String auditTsColumn = (String)confObj.get("external_audit_timestamp_column");
        String insertJoinColumn = (String) confObj.get("query_insert_column");
        String updateJoinColumn = (String) confObj.get("query_update_column");

        // The configuration holds renamed column names; the join needs the names as they exist in
        // the source table.
        insertJoinColumn = QueryUtils.getOriginalColumnName(origTabObj, insertJoinColumn);
        updateJoinColumn = QueryUtils.getOriginalColumnName(origTabObj, updateJoinColumn);

        // Flags absent from the configuration count as false.
        boolean queryInsertEnabled = false;
        boolean queryUpdateEnabled = false;
        if(confObj.containsField("query_insert_enabled")) {
            queryInsertEnabled = (Boolean) confObj.get("query_insert_enabled");
        }

        if(confObj.containsField("query_update_enabled")) {
            queryUpdateEnabled = (Boolean) confObj.get("query_update_enabled");
        }
        //If insert flag is not present and update flag is present,consider only update column
        if(!queryInsertEnabled && queryUpdateEnabled)
        {
            // With only updates enabled the join uses the update column; with both flags or
            // neither, the insert column is used.
            insertJoinColumn=updateJoinColumn;
        }

        String innerQuery = "select A.*,B.`"+ auditTsColumn +"` AS ZIW_REC_ADD_TS from `" + dbSchema + "`.`" +tableName +
                "` A JOIN (select `"+joinColumn + "`,`" + auditTsColumn + "` from `" +
                auditTableSchema + "`.`" + auditTable + "` where `"+ auditTsColumn + "` <= "
                + "STR_TO_DATE('" + loadTime + "','" + IWConstants.mysqlDateTimeFormat + "')) B ON A.`"
                + insertJoinColumn + "` = B.`" + joinColumn + "`";
        return innerQuery;
    }

    /**
     * Builds the Sqoop free-form query for one table and chunk: an outer 'select * from (' around
     * a select of audit and source columns, so an outer where can filter on aliases like
     * ZIW_SOURCE_START_TIMESTAMP, which MySQL does not allow in the WHERE of the select that
     * defines them. As side effects it writes the table's watermark and, for non-CDC runs, stores
     * the chunk filter in sqoopParams under chunkWhereClause. Any failure is rethrown as
     * IWException with ERROR_GENERATING_QUERY.
     */
    @Override
    public String getQuery(DBObject tableObjectFromJob, Map<String, String> sqoopParams, String dbSchema, Chunk chunk , String loadTime)
    {
        // The job's table object must carry an ingestion_configuration; sync_type and
        // maskedColumns may be absent.
        DBObject confObj= (DBObject) tableObjectFromJob.get("ingestion_configuration");
        DBObject maskedColumns = (DBObject) confObj.get("maskedColumns");
        String syncType = (String) confObj.get("sync_type");

        String query = "select * from (";
        query += " select";

        String mapColumns = "";
        String currTime = IWUtil.getLocalTimeStamp();
        try {
            String startDateString = null;
            String startTimestampString = null;
            SimpleDateFormat iwDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat iwDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // DateFormat.parse ignores text after what the pattern consumes, so parsing with the
            // date-only pattern drops the time and dateString is that day at 00:00:00, while
            // timeStampString keeps the time to the second. A currTime not starting with
            // yyyy-MM-dd throws ParseException, caught below.
            String dateString = iwDateTimeFormat.format(iwDateFormat.parse(currTime));
            String timeStampString = iwDateTimeFormat.format(iwDateTimeFormat.parse(currTime));

            String tableName = DBUtils.getTableName(tableObjectFromJob, dbSchema);

            // Runs before any sync-type branch, so every call, full loads included, moves the
            // stored watermark to this run's time.
            addLastIngestedWatermark(tableObjectFromJob,timeStampString);

            DBObject origtableObjFromMongo = store.getObjectById("tables",(ObjectId) tableObjectFromJob.get("_id"));
            ObjectId tableId = (ObjectId) tableObjectFromJob.get("_id");
            // Per-table extract_row_limit; the default 0 means no limit clause is added.
            int sqoopLimit = IngestionConfig.getIntFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "extract_row_limit", 0);
            if(!StringUtils.isEmpty(syncType)) {
                if (syncType.equalsIgnoreCase("cdc-timestamp-column")) {
                    String ingestTimestamp = (String) confObj.get("timestamp_column_insert");
                    ingestTimestamp = QueryUtils.getOriginalColumnName(origtableObjFromMongo, ingestTimestamp);
                    String updateTimestamp = (String) confObj.get("timestamp_column_update");
                    updateTimestamp = QueryUtils.getOriginalColumnName(origtableObjFromMongo, updateTimestamp);
                    // When both insert and update timestamp columns are set the insert column
                    // wins, so this branch and the next produce the same strings; the update
                    // column is used only when it is the sole one configured. With neither
                    // configured both strings stay null, and string concatenation writes the word
                    // null into the SQL.
                    if (ingestTimestamp != null && !ingestTimestamp.isEmpty() && updateTimestamp != null && !updateTimestamp.isEmpty()) {
                        startDateString = " STR_TO_DATE(`" + ingestTimestamp + "`,'%Y-%m-%d') ";
                        startTimestampString = " STR_TO_DATE(`" + ingestTimestamp + "`,'" + IWConstants.mysqlDateTimeFormat + "') ";

                    } else if (ingestTimestamp != null && !ingestTimestamp.isEmpty()) {
                        startDateString = " STR_TO_DATE(`" + ingestTimestamp + "`,'%Y-%m-%d') ";
                        startTimestampString = " STR_TO_DATE(`" + ingestTimestamp + "`,'" + IWConstants.mysqlDateTimeFormat + "') ";

                    } else if (updateTimestamp != null && !updateTimestamp.isEmpty()) {
                        startDateString = " STR_TO_DATE(`" + updateTimestamp + "`,'%Y-%m-%d') ";
                        startTimestampString = " STR_TO_DATE(`" + updateTimestamp + "`,'" + IWConstants.mysqlDateTimeFormat + "') ";
                    }
                } else if (syncType.equalsIgnoreCase("cdc-query")) {
                    // Query-based CDC replaces the whole select built so far with a column list
                    // from QueryUtils in full-load form around the audit-table join, so none of
                    // the audit columns or masking from this method apply.
                    String innerQuery = getInnerQuery(dbSchema, loadTime, tableName, origtableObjFromMongo, confObj);

                    query = QueryUtils.getMySQLFullyQualifiedQuery(origtableObjFromMongo, origtableObjFromMongo,
                            "full-load", null) + " from (" + innerQuery + ") as ZIW_TEMP1) as ZIW_TEMP2";
                } else {
                    // Any other sync type stamps rows with this run's date and time as literals;
                    // unless isCDC is set, getAppropriateAuditColumnConstruct then swaps them for
                    // the server's current_timestamp.
                    startDateString = "STR_TO_DATE('" + dateString + "','%Y-%m-%d') ";
                    startTimestampString = "STR_TO_DATE('" + timeStampString + "','" + IWConstants.mysqlDateTimeFormat + "') ";
                }

                if (!syncType.equals("cdc-query")) {
                    query = getAppropriateAuditColumnConstruct(syncType, query, startDateString, startTimestampString, dateString, timeStampString);

                    DBObject tableObjFromMongo = store.getObjectById("tables", (ObjectId) tableObjectFromJob.get("_id"));
                    BasicDBList columnList = (BasicDBList) tableObjFromMongo.get("source_columns");

                    // columnList is handed to CrawlUtils.addDerivedSplitColumnIfNeeded before
                    // iteration, so entries that call adds are selected along with the stored
                    // ones.
                    CrawlUtils.addDerivedSplitColumnIfNeeded(tableObjectFromJob, tableObjFromMongo, columnList, jobId);
                    Iterator column = columnList.iterator();
                    while (column.hasNext()) {
                        BasicDBObject col = (BasicDBObject) column.next();
                        BasicDBObject maskedColumnObject = new BasicDBObject();

                        // Columns rejected by QueryUtils.shouldColumnBeAddedToQuery are skipped;
                        // masking rules are looked up by the renamed name, not the source name.
                        if (QueryUtils.shouldColumnBeAddedToQuery(col)) {
                            String originalName = (String) col.get("origName");
                            String modifiedName = (String) col.get("name");
                            String coltype = (String) col.get("type");
                            Integer sqlType = (Integer) col.get("sqlType");
                            boolean maskData = false;
                            String maskType = "";

                            if (maskedColumns != null && maskedColumns.get(modifiedName) != null) {
                                LOGGER.info("The column " + originalName + " is going to be masked");
                                maskedColumnObject = (BasicDBObject) maskedColumns.get(modifiedName);
                                maskData = true;
                                maskType = (String) maskedColumnObject.get("masking_type");
                            }
                            query = addColumnToQuery(query, col, originalName, modifiedName, sqlType, maskedColumnObject, maskData, maskType);
                        }
                    }
                }

                // Chunk filters, the from clause and $CONDITIONS are added only for non-CDC runs
                // with a sync type; for CDC runs the query is returned without a from clause.
                if (!isCDC && !StringUtils.isEmpty(syncType)) {
                    // Stored in sqoopParams first because that map is what the where-clause step
                    // below receives.
                    sqoopParams.put("chunkWhereClause",  getChunkWhereClause(chunk, syncType, loadTime, origtableObjFromMongo, sqoopParams));
                    if (!syncType.equalsIgnoreCase("cdc-query")) {
                        // Example: schema sales, table orders and limit 100 give ' from
                        // `sales`.`orders`  limit 100 ) `orders`', so the limit caps rows inside
                        // the inner select before any outer filter.
                        query = query + " from `" + dbSchema + "`.`" + tableName + "` ";
                        if (sqoopLimit > 0)
                            query = query + " limit " + sqoopLimit;
                        query = query + " ) `" + tableName + "`";
                        CrawlUtils.addMapColumns(sqoopParams, mapColumns);
                    }
                    query = CrawlUtils.getWhereClauseAddedQueryForSqoop(query, sqoopParams);
                }
                LOGGER.info("Query Without Audit Columns : " + query);
            }
            return query;
        } catch (Exception e) {
            throw new IWException("Error generating query", e, IngestionException.ERROR_GENERATING_QUERY);
        }
    }

    /**
     * Appends one select-list entry with a leading comma and returns the extended query. A derived
     * split column becomes CAST(DATE_FORMAT(parent, format) as SIGNED) under the upper-cased name,
     * e.g. parent `created` with format '%m' yields an integer month such as 7. Otherwise the
     * column is copied as `orig` as `name`, masked when maskData is set.
     */
    private String addColumnToQuery(String query, BasicDBObject col, String originalName, String modifiedName, Integer sqlType, BasicDBObject maskedColumnObject, boolean maskData, String maskType) {
        Boolean isLongVarcharSplitColumn = false;
        Boolean useHexStringSplit = false;

        Boolean splitBy_key_derive_column = false;
        Boolean isAuditColumnSplit = false;
        String format = null;
        String splitByformat = null;

        if (col.containsField("split_by_key_derive_column")) {
            splitBy_key_derive_column = (Boolean) col.get("split_by_key_derive_column");
            if (col.containsField("isAuditColumn"))
                isAuditColumnSplit = (Boolean) col.get("isAuditColumn");
            splitByformat = (String) col.get("date_format");
        }

        // Deriving a split column from an audit column is rejected with
        // AUDIT_COLUMN_SPLIT_DERIVE_NOT_SUPPORTED.
        if (splitByformat != null && splitBy_key_derive_column == true) {
            if (isAuditColumnSplit) {
                throw new IWException(IngestionException.AUDIT_COLUMN_SPLIT_DERIVE_NOT_SUPPORTED);
            }
            String parent_column = (String) col.get("parent_col");
            query = query + ",CAST(DATE_FORMAT(`" + parent_column + "`, '" + splitByformat
                    + "') as SIGNED) as `" + modifiedName.toUpperCase() + "`";

        } else {
            if (maskData) {
                String replaceRegexPattern = (String) maskedColumnObject.get("replace_pattern");
                // Without a replace_pattern the column is selected unmasked; with one, a masking
                // type other than fixed or Regex-based (compared ignoring case) appends nothing,
                // so the column is left out of the select list.
                if (replaceRegexPattern == null) {
                    LOGGER.warn("The replace pattern needs to be specified. No masking will be performed.");
                    query += "," + "`" + originalName + "` as `" + modifiedName + "` ";
                } else {
                    if (maskType.equalsIgnoreCase("fixed")) {
                        String replacePattern = (String) maskedColumnObject.get("replace_pattern");
                        LOGGER.info("Replacing the entire column with a fixed value i.e: " + replacePattern);
                        // The DataMaskingUtils output is appended directly, with no comma added
                        // here, unlike the other branches.
                        query += DataMaskingUtils.getMariaDBFixedColumnAddStatement(originalName, modifiedName, replacePattern);
                    } else if (maskType.equalsIgnoreCase("Regex-based")) {
                        String findRegexPattern = (String) maskedColumnObject.get("find_pattern");
                        LOGGER.info("The regular expression to search for is: " + findRegexPattern);
                        LOGGER.info("Replacing the found regular expression with: " + replaceRegexPattern);
                        query += DataMaskingUtils.getMariaDBRegexMaskedColumnAddStatement(originalName, modifiedName, sqlType, findRegexPattern, replaceRegexPattern);
                    }
                }
            } else {
                query += "," + "`" + originalName + "` as `" + modifiedName + "` ";
            }
        }
        return query;
    }

    /**
     * Collects Sqoop --map-column-java entries from the stored table: each non-empty column with a
     * type and a javaType that is set and not generated adds name=javaType, using the renamed
     * name. Example: mapColumns empty and columns A (String) and B (Long) give 'A=String,B=Long';
     * starting from 'X=Integer' gives 'X=Integer,A=String,B=Long'.
     */
    private String handleUnsupportedType(String mapColumns, String tableId) {
        ObjectId tableIdObject = new ObjectId(tableId);

        DBObject tableObj = store.getObjectById("tables", tableIdObject);
        new RDBMSMappings("MYSQL");

        BasicDBList columnList = (BasicDBList) tableObj.get("source_columns");

        Iterator column = columnList.iterator();
        while (column.hasNext()) {
            BasicDBObject col = (BasicDBObject) column.next();

            if (!col.isEmpty()) {
                String originalName = (String) col.get("origName");
                String modifiedName = (String) col.get("name");
                String coltype = (String) col.get("type");

                if(!StringUtils.isEmpty(coltype)){
                    // Obtain the java type for the sqoop options
                    String javaType = col.getString("javaType");

                    // Only map java types that are set and were not generated
                    if (!StringUtils.isEmpty(javaType) && !col.getBoolean("isJavaTypeGenerated"))
                    {
                        LOGGER.info("Found unsupported type "
                                + coltype + " trying to cast it to "
                                + javaType + " disclaimer value might be null for this column");
                        if (StringUtils.isEmpty(mapColumns)) {
                            mapColumns = modifiedName + "=" + javaType;
                        } else {
                            mapColumns += "," + modifiedName + "=" + javaType;
                        }
                    }
                }
            }
        }
        return mapColumns;
    }

    
    /**
     * Returns the where clause for one chunk of a non-CDC import, or an empty string when there is
     * nothing to filter; a non-empty result starts with ' where ' and is later extended with ' and
     * ' plus $CONDITIONS, so it must be a complete condition.
     */
    private String getChunkWhereClause(Chunk chunk, String syncType, String loadTime, DBObject tableObjectFromMongo, Map<String, String> sqoopParams) {
        StringBuilder where = new StringBuilder();
        String escapeChar = "`";
        if (chunk == null) {
            // Without a chunk, timestamp-column sync keeps rows started at or before loadTime; the
            // builder goes to CrawlUtils.fetchNullTimestampedRecords with its parenthesis still
            // open, and is returned after that call.
            if(syncType.equalsIgnoreCase("cdc-timestamp-column") && loadTime != null){
                where.append(" where (" + "ZIW_SOURCE_START_TIMESTAMP" + " <= STR_TO_DATE('"
                		+ loadTime + "','"+ IWConstants.mysqlDateTimeFormat +"')");
                   CrawlUtils.fetchNullTimestampedRecords(tableObjectFromMongo,where,getDBType());
                    return where.toString();
            } else if(syncType.equalsIgnoreCase("cdc-batch-id") && sqoopParams.get("maxBatchId") != null) {
            	String batchIdColName = (String) ((DBObject) tableObjectFromMongo.get("ingestion_configuration")).get("batch_id_cdc_column");
            	String origBatchIdColName = QueryUtils.getOriginalColumnName(tableObjectFromMongo, batchIdColName);
            	where.append(" where (" + escapeChar + origBatchIdColName + escapeChar + " <= ").append(sqoopParams.get("maxBatchId")).append(")");
            	return where.toString();
            } else {
                if(syncType.equalsIgnoreCase("cdc-batch-id") && sqoopParams.get("maxBatchId") != null) {
                    String batchIdColName = (String) ((DBObject) tableObjectFromMongo.get("ingestion_configuration")).get("batch_id_cdc_column");
                    String origBatchIdColName = QueryUtils.getOriginalColumnName(tableObjectFromMongo, batchIdColName);
                    where.append(" where (" + escapeChar + origBatchIdColName + escapeChar + " <= ").append(sqoopParams.get("maxBatchId")).append(")");
                    return where.toString();
                }
                // Other sync types, or a missing loadTime or maxBatchId, produce no filter.
                return "";
            }
        } else {
            where.append(" where ");

            // A chunk on a derived column compares DATE_FORMAT(column, format) instead of the raw
            // column.
            if(chunk.getDeriveFunction() != null && !chunk.getDeriveFunction().isEmpty()) {
                where.append(" DATE_FORMAT(`").append(chunk.getChunkColumn()).append("`, '").append(chunk.getFormat()).append("') ");
            } else {
                where.append("`").append(chunk.getChunkColumn()).append("` ");
            }

            // A null chunk value needs IS NULL because = NULL never matches; other values are
            // single-quoted with inner quotes doubled, e.g. region with O'Neil gives ' where
            // `region`  = 'O''Neil' '.
            if(chunk.getChunkValue() == null)
                where.append("IS NULL ");
            else
                where.append(" = '").append(String.valueOf(chunk.getChunkValue()).replace("'", "''")).append("' ");
            // Here loadTime is turned into a datetime with cast(... as datetime), so it must be a
            // string MySQL can cast, unlike the STR_TO_DATE form used when there is no chunk.
            if (syncType.equalsIgnoreCase("cdc-timestamp-column")) {
                where.append(" and " + "ZIW_SOURCE_START_TIMESTAMP" + " <= cast('")
                        .append(loadTime).append("' as datetime)");
            } else if(syncType.equalsIgnoreCase("cdc-batch-id") && sqoopParams.get("maxBatchId") != null){
                String batchIdColName = (String) ((DBObject) tableObjectFromMongo.get("ingestion_configuration")).get("batch_id_cdc_column");
                String origBatchIdColName = QueryUtils.getOriginalColumnName(tableObjectFromMongo, batchIdColName);
                where.append(" and (" + escapeChar + origBatchIdColName + escapeChar + " <= ").append(sqoopParams.get("maxBatchId")).append(")");

            }
        }

        return where.toString();
    }
    
    
    
    /**
     * Runs the Sqoop import for one table into targetDir and returns the status from runSqoop, or
     * from TaskListExecutor when two imports run together. The base query comes from params under
     * 'query'; CDC runs wrap it according to the sync type, other runs use it as is.
     */
    @Override
    public int importTable(String aTableName, String schema, String sourceId, DBObject tableObjectFromJob,
                           Map<String, String> params, boolean isAppend, String targetDir, String cdcUpdatesDIR, boolean isSchemaChanged, boolean isEncodePartition, String loadTime) throws IOException {
        String tableId = tableObjectFromJob.get("_id").toString();

        String baseTableDir = IWPathUtil.getSourceTableBasePath(new ObjectId(tableId));

        boolean insertEnabled=false;
        boolean updateEnabled=false;
        FileSystem fs = IngestionFileSystemUtil.getFileSystem(baseTableDir);

        Path targetPath = new Path(targetDir);
        Path baseTablePath = new Path(baseTableDir);

        // A missing table base directory is created; if the base already exists, earlier output in
        // targetDir is deleted recursively so the import writes into an empty location.
        if (fs!=null){
            if(!fs.exists(baseTablePath))
            {
                fs.mkdirs(baseTablePath);
            }
            else if (fs.exists(targetPath)){
                fs.delete(targetPath,true);
            }

        }



        String query = params.get("query");
        ObjectId tableIdObject = new ObjectId(tableId);
        DBObject tableObj = store.getObjectById("tables",tableIdObject);
        DBObject confObj=(DBObject) tableObjectFromJob.get("ingestion_configuration");
        String syncType = (String) confObj.get("sync_type");
        String mapColumns = params.get("mapcolumns");
        if(mapColumns==null)
            mapColumns="";
        if(isCDC) {

            String queryBasedInsertQuery=null;
            String queryBasedUpdateQuery=null;
            String insertCDCQuery=null;
            String updateCDCQuery=null;

            int cdcStatus=1;

            // Timestamp and batch-id CDC put the params select list around the derived table from
            // cdcInsertWhereClause, giving 'select * from ( <select list>from ( <cdc
            // query>)ziw_cdc_temp1)ziw_cdc_temp2 )IW_RDBMS_TABLE', then append the where clause
            // and $CONDITIONS.
            if (syncType.equalsIgnoreCase("cdc-timestamp-column") || syncType.equalsIgnoreCase("cdc-batch-id")) {
                query = "select * from ( " + query + "from ( ";
                String singleQuery = params.get("cdcInsertWhereClause");
                query = query + singleQuery + ")ziw_cdc_temp1)ziw_cdc_temp2 )"+ "IW_RDBMS_TABLE";

                query = CrawlUtils.getWhereClauseAddedQueryForSqoop(query, params);
                LOGGER.debug("CDCQuery:" + query);
                return runSqoop(tableId, params, targetDir, query, mapColumns, isEncodePartition);
            } else if(syncType.equalsIgnoreCase("cdc-query")) {
                if(confObj.containsField("query_insert_enabled")) {
                    insertEnabled = (Boolean) confObj.get("query_insert_enabled");
                }

                if(confObj.containsField("query_update_enabled")) {
                    updateEnabled = (Boolean) confObj.get("query_update_enabled");
                }
                //If insert flag is present
                if(insertEnabled){
                    query="select * from ("; //adding outer query
                    queryBasedInsertQuery= params.get("cdcInsertWhereClause");
                    // After a schema change the insert query is regenerated by QueryUtils from the
                    // stored table and loadTime instead of taken from params; the update branch
                    // below does the same.
                    if(isSchemaChanged)
                        queryBasedInsertQuery=QueryUtils.getMySQLIncrementalCDCQuery(tableObj,tableObj,schema, "insert",loadTime);
                    insertCDCQuery=query+queryBasedInsertQuery+")" + " "+ "IW_RDBMS_TABLE";
                    insertCDCQuery = CrawlUtils.getWhereClauseAddedQueryForSqoop(insertCDCQuery, params);
                    LOGGER.debug("CDCQuery: " + insertCDCQuery);
                }

                if(updateEnabled){
                    query="select * from ("; //adding outer query
                    queryBasedUpdateQuery= params.get("cdcUpdateWhereClause");
                    if(isSchemaChanged)
                        queryBasedUpdateQuery=QueryUtils.getMySQLIncrementalCDCQuery(tableObj,tableObj,schema, "update",loadTime);
                    updateCDCQuery=query+queryBasedUpdateQuery+") as "+ "IW_RDBMS_TABLE";
                    updateCDCQuery = CrawlUtils.getWhereClauseAddedQueryForSqoop(updateCDCQuery, params);
                    LOGGER.debug("CDCQuery: " + updateCDCQuery);
                }
                //Query based CDC implementation

                if(insertEnabled && updateEnabled)
                {
                    // Each parallel import gets its own copy of params with a distinct mrJobName
                    // (:Inserts, :Updates) and className (_inserts, _updates), so the two Sqoop
                    // jobs neither share one mutable map nor generate the same class name.
                    HashMap<String, String> cloneMap = new HashMap<>(params);
                    HashMap<String, String> paramsMap = new HashMap<>(params);

                    String jobName= paramsMap.get("mrJobName");
                    paramsMap.put("mrJobName",jobName+":Inserts");
                    cloneMap.put("mrJobName",jobName+":Updates");

                    String className= paramsMap.get("className");
                    paramsMap.put("className",className+"_inserts");
                    cloneMap.put("className",className+"_updates");

                    // These copies give the anonymous Callables effectively final locals to
                    // capture; insertCDCQuery, updateCDCQuery and mapColumns are reassigned above
                    // and could not be captured directly.
                    String tabId=tableId;
                    String insertQuery=insertCDCQuery;
                    String updateQuery=updateCDCQuery;
                    String tarDir=targetDir;
                    String updatesDir=cdcUpdatesDIR;
                    String mapCols= mapColumns;
                    List<FutureTask<Integer>> taskList = new ArrayList<>();
                    // Inserts are written to targetDir and updates to cdcUpdatesDIR.
                    FutureTask<Integer> futureTask_1 = new FutureTask<>(new Callable<Integer>() {
                        @Override
                        public Integer call() throws IOException {
                            return runSqoop(tabId, paramsMap, tarDir, insertQuery, mapCols, isEncodePartition);
                        }
                    });
                    taskList.add(futureTask_1);
                    FutureTask<Integer> futureTask_2 = new FutureTask<>(new Callable<Integer>() {
                        @Override
                        public Integer call() throws IOException {
                            return runSqoop(tabId, cloneMap, updatesDir, updateQuery, mapCols, isEncodePartition);
                        }
                    });
                    taskList.add(futureTask_2);
                    TaskListExecutor te = new TaskListExecutor();
                    // Both tasks go to TaskListExecutor with 2 as its second argument, and its
                    // return value becomes the status.
                    cdcStatus = te.executor(taskList, 2);
                }

                else if(insertEnabled)
                    cdcStatus = runSqoop(tableId, params, targetDir, insertCDCQuery, mapColumns, isEncodePartition);
                else if(updateEnabled)
                    cdcStatus = runSqoop(tableId, params, targetDir, updateCDCQuery, mapColumns, isEncodePartition);

                return cdcStatus;
            }

        }
        // Non-CDC runs, and CDC runs with any other sync type, import the params query unchanged.
        return runSqoop(tableId, params, targetDir, query, mapColumns, isEncodePartition);
    }



    /**
     * Turns connection settings, the query and the params map into Sqoop command-line arguments
     * and runs them through IWDataTransfer.runImport with jobId and conf, returning its status.
     * iw_noReducers, iw_secPartitions, iw_naturalKey, iw_jobId, mrJobName, className and, for CDC,
     * the two processor keys are added as read from params, so callers are expected to set them.
     */
    public int runSqoop(String tableId, Map<String, String> params, String targetDir, String query, String mapColumns, boolean isEncodePartition){
    	// mapColumns is extended from the stored table here, before it is pruned against the query
    	// below.
    	mapColumns = handleUnsupportedType(mapColumns, tableId);
    	
        List<String> arguments = new ArrayList<String>();
        arguments.add("--connect");
        arguments.add(jdbc_str);
        arguments.add("--driver");
        arguments.add(driver);
        arguments.add("--username");
        arguments.add(id);
        arguments.add("--password");
        arguments.add(pw);
        arguments.add("--query");
        arguments.add(query);
        arguments.add("--fetch-size");
        // Per-table fetch_size, 1000 when not configured.
        int fetchSize = IngestionConfig.getIntFromTable(IngestionGlobalParams.getJobObject(),tableId, "fetch_size", 1000);
        arguments.add(fetchSize+"");
        arguments.add("--target-dir");
        arguments.add(targetDir);
        SqoopUtil.setSqoopDirectoryArguments(arguments);
        arguments.add("--compress");
        arguments.add("--compression-codec");
        arguments.add("org.apache.hadoop.io.compress.SnappyCodec");
        IWUtil.setSplitBy(params, arguments);
        arguments.add("--iw-import");
        if (params.containsKey("iw_naturalKeyColNames")) {
            arguments.add("--iw-natural-key-cols");
            arguments.add(params.get("iw_naturalKeyColNames"));
        }

        if (params.containsKey("iw_partition")) {
            arguments.add("--iw-primary-partition-key");
            arguments.add(params.get("iw_partition"));
        }
        if (params.containsKey("regex_derived_columns")) {
            arguments.add("--iw-regex-derived-columns");
            arguments.add(params.get("regex_derived_columns"));
        }
        arguments.add("--iw-reducers");
        arguments.add(params.get("iw_noReducers"));
        arguments.add("--iw-secondary-partitions");
        arguments.add(params.get("iw_secPartitions"));
        arguments.add("--iw-natural-key-name");
        arguments.add(params.get("iw_naturalKey"));
        arguments.add("--iw-jobId");
        arguments.add(params.get("iw_jobId"));

        // IWUtil.clearNonUsedMappedColumns prunes the mappings against the query, with backtick as
        // the quote character, and --map-column-java is passed only when something non-blank
        // remains.
        if(!StringUtils.isEmpty(mapColumns)) {
            LOGGER.info("mapcolumns before : " +mapColumns);
            mapColumns = IWUtil.clearNonUsedMappedColumns(query, mapColumns,"`");
            LOGGER.info("mapcolumns after : " +mapColumns);
            if(!StringUtils.isEmpty(mapColumns.trim())){
                arguments.add("--map-column-java");
                arguments.add(mapColumns);
            }



            }
        // CDC imports pass record and path processor class names, which params holds under keys
        // spelled like the flags themselves.
        if(isCDC) {
            arguments.add("--iw-record-processor");
            arguments.add(params.get("--iw-record-processor"));
            arguments.add("--iw-path-processor");
            arguments.add(params.get("--iw-path-processor"));
        }
        arguments.add("--mapreduce-job-name");
        arguments.add(params.get("mrJobName"));

        arguments.add("--class-name");
        arguments.add(params.get("className"));

        arguments.add("--iw-tableId");
        arguments.add(tableId);

        arguments.add("--iw-encode-primary-partition");
        arguments.add(String.valueOf(isEncodePartition));
        // STORE_DSPLIT_DATA is a per-table flag, off by default; when on, the bare
        // --iw-store-dsplit-data switch is added.
        boolean storeDSplitData = IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(),tableId, "STORE_DSPLIT_DATA", false);
        if (storeDSplitData) {
            arguments.add("--iw-store-dsplit-data");
        }
        String[] options = new String[arguments.size()];
        arguments.toArray(options);

        return IWDataTransfer.runImport(jobId, options, conf);
    }

    @Override
    public String getPathProcessor(String syncType, boolean isTPTorBCP){
        return "milerix.tools.mrcommons.CDCCatOnePathProcessor";
    }

    @Override
    public String getRecordProcessor(String syncType, boolean isTPTorBCP) {
        if (syncType != null && !syncType.equals("")) {
            if (syncType.equals("cdc-timestamp-column")) {
                 if(isTPTorBCP) {
                    return "milerix.tools.cdc.HiveStructCDCRecordProcessor";
                } else {
                    return "milerix.tools.cdc.CDCRecordProcessor";
                }
            } else if (syncType.equals("cdc-query")) {
                return "milerix.tools.mrcommons.IWFullLoadRecordProcessor";
            } else if (syncType.equals("cdc-batch-id")) {
                return "milerix.tools.mrcommons.IWFullLoadRecordProcessor";
            }
        }
        return null;
    }

    @Override
    public String getSchemaDeltaQuery(DBObject tableObjectFromJob, Map<String, String> sqoopParams, String dbSchema, Chunk chunk, HashMap<String, DBObject> newColumns) {
        StringBuilder query = new StringBuilder("select * from(select " + " 'null' as " + "ZIW_ROW_ID");

        DBObject origtableObjFromMongo = store.getObjectById("tables",(ObjectId) tableObjectFromJob.get("_id"));
        String tableName = DBUtils.getTableName(origtableObjFromMongo, dbSchema);
        List<String> naturalKeyComponents = IWUtil.naturalKeyFromTable(tableObjectFromJob);
        List<String> partitionKeyComponents = IWUtil.partitionKey(tableObjectFromJob);
        String splitKey = QueryUtils.getSplitByKey(tableObjectFromJob);
        BasicDBList columnList = (BasicDBList) origtableObjFromMongo.get("source_columns");

        // regex_derived_columns holds a JSON array whose objects name their parent under
        // parent_col; malformed JSON becomes IllegalArgumentException.
        String regexJsonString = null;
        if (sqoopParams.containsKey("regex_derived_columns")) {
            regexJsonString = sqoopParams.get("regex_derived_columns");
        }
        JSONArray regexDerivedColumns = new JSONArray();
        try {
            if (regexJsonString != null && !regexJsonString.isEmpty())
                regexDerivedColumns = (JSONArray) new JSONParser().parse(regexJsonString);
        } catch (ParseException pe) {
            throw new IllegalArgumentException("cannot parse : " + regexJsonString, pe);
        }
        DBObject tableObjectFromMongo = store.getObjectById("tables",(ObjectId) tableObjectFromJob.get("_id"));

        CrawlUtils.addDerivedSplitColumnIfNeeded(tableObjectFromJob, tableObjectFromMongo, columnList, jobId);
        Iterator column = columnList.iterator();
        while (column.hasNext()) {
            BasicDBObject col = (BasicDBObject) column.next();

            if (QueryUtils.shouldColumnBeAddedToQuery(col)) {
                String originalName = (String) col.get("origName");
                String modifiedName = (String) col.get("name");

                boolean columnAdded=false;
                if (!naturalKeyComponents.isEmpty()&&((naturalKeyComponents.contains(modifiedName) || naturalKeyComponents.contains(originalName)))) {
                    query.append(",").append("`").append(originalName).append("` as `").append(modifiedName).append("` ");
                    columnAdded=true;
                }

                // Partition-key columns that are derived or audit columns are not selected
                // directly.
                if (!CollectionUtils.isEmpty(partitionKeyComponents) && !columnAdded && (partitionKeyComponents.contains(modifiedName) || partitionKeyComponents.contains(originalName))
                        && !col.containsField("partition_key_derive_column") && !col.containsField("isAuditColumn"))
                {
                    query.append(",").append("`").append(originalName).append("` as `").append(modifiedName).append("` ");
                    columnAdded=true;
                }

                // The split key is considered when there is no partition key, or when it is not
                // among the partition keys (ignoring case); comparing the length before and after
                // shows whether the helper appended anything.
                int lengthBeforeSplit = query.length();
                if (CollectionUtils.isEmpty(partitionKeyComponents) && !columnAdded)
                    query = new StringBuilder(addSplitByKeyToSchemaDeltaQuery(query.toString(), splitKey, col, originalName, modifiedName));
                else if (!StringUtils.isEmpty(splitKey) && !CollectionUtils.isEmpty(partitionKeyComponents) && !IWUtil.containsIgnoreCase(partitionKeyComponents, splitKey) && !columnAdded)
                    query = new StringBuilder(addSplitByKeyToSchemaDeltaQuery(query.toString(), splitKey, col, originalName, modifiedName));

                columnAdded = columnAdded || query.length() > lengthBeforeSplit;
                for (int i = 0; i < regexDerivedColumns.size(); i++) {
                    JSONObject jsonObject = (JSONObject) regexDerivedColumns.get(i);
                    String parent_col_name = jsonObject.get("parent_col").toString();

                    // A regex-derived parent is matched by its renamed name and added once, even
                    // when several derived columns share it.
                    if (parent_col_name.equals(col.get("name")) && !columnAdded) {
                        query.append(",").append("`").append(originalName).append("` as `").append(modifiedName).append("` ");
                        break;
                    }
                }
            }
        }

        //To add delta columns to the query
        for(String colName : newColumns.keySet()){
            // newColumns is a HashMap, so new columns appear in its iteration order, not in source
            // order.
            DBObject newColumnFromSource = newColumns.get(colName);
            String originalName = (String) newColumnFromSource.get("origName");
            String modifiedName = (String) newColumnFromSource.get("name");
            String coltype = (String) newColumnFromSource.get("type");
            query.append(",").append("`").append(originalName).append("` as `").append(modifiedName).append("` ");
        }

        // Closes the inner select and aliases it with the table name, e.g. ' from
        // `sales`.`orders`) `orders`'.
        query.append(" from `").append(dbSchema).append("`.`").append(tableName).append("`) ").append("`").append(tableName).append("`");

        LOGGER.info("Schema change query : " + query);
        return query.toString();
    }

    /**
     * Adds the column only when it is the split key, matched ignoring case against either name;
     * otherwise the query comes back unchanged. Derived split columns use the same
     * CAST(DATE_FORMAT(...) as SIGNED) form as addColumnToQuery.
     */
    private String addSplitByKeyToSchemaDeltaQuery(String query, String splitKey, BasicDBObject col, String originalName, String modifiedName) {
        if (!StringUtils.isEmpty(splitKey) && (splitKey.equalsIgnoreCase(modifiedName) || splitKey.equalsIgnoreCase(originalName))) {
            Boolean splitBy_key_derive_column = false;
            Boolean isAuditColumnSplit = false;
            String splitByformat = null;

            if (col.containsField("split_by_key_derive_column")) {
                splitBy_key_derive_column = (Boolean) col.get("split_by_key_derive_column");
                if (col.containsField("isAuditColumn"))
                    isAuditColumnSplit = (Boolean) col.get("isAuditColumn");
                splitByformat = (String) col.get("date_format");
            }

            if (splitByformat != null && splitBy_key_derive_column == true) {
                // Deriving from an audit column is not supported, so abort
                if (isAuditColumnSplit) {
                    throw new IWException("Derive from audit column is not supported");
                }
                String parent_column = (String) col.get("parent_col");
                query = query + ",CAST(DATE_FORMAT(`" + parent_column + "`, '" + splitByformat
                        + "') as SIGNED) as `" + modifiedName.toUpperCase() + "`";
            } else {
                query += "," + "`" + originalName + "` as `" + modifiedName + "` ";
            }
        }
        return query;
    }

    /**
     * Appends the params chunk filter plus Sqoop's $CONDITIONS token, which Sqoop replaces with
     * each mapper's split range. Example: ' where `region`  = 'EU' ' gives '... 'EU'  and
     * $CONDITIONS'; a missing or empty filter gives '... where  $CONDITIONS'.
     */
    public String getWhereClauseAddedQueryForSqoop(String query, Map<String, String> params) {
        String conditionString = "";
        String whereClause =   params.get("chunkWhereClause");
        LOGGER.info("WhereClause : "+whereClause);
        if(whereClause != null&& !whereClause.isEmpty())
        {
            whereClause += " and ";
        } else
        {
            whereClause = " where ";
        }
        conditionString += whereClause + " $CONDITIONS";
        query += conditionString;
        return query;
    }

    @Override
    public int importTableSchemaPatch(String aTableName, String schema, String sourceId, DBObject tableObjectFromJob, Map<String, String> params, HashMap<String, DBObject> newColumns, boolean isEncodePartition) throws IOException {
        String tableId = tableObjectFromJob.get("_id").toString();
        String query = params.get("query");

        query = getWhereClauseAddedQueryForSqoop(query,params);

        ObjectId tableIdObject = new ObjectId(tableId);
        String targetDir = IWUtil.getSchemaPatchTargetDir(tableIdObject, isTPTorBCP);
        String mapColumns = params.get("mapcolumns");
        return runSqoop(tableId, params, targetDir, query, mapColumns, isEncodePartition);
    }

    @Override
    public Integer getSQLTypeForSplit() {
        return Types.BIGINT;
    }

    @Override
    public String getDataTypeForSplit() {
        return "BIGINT";
    }

    @Override
    public String getSplitFormat(String derive_function) {
        if(derive_function.equals("day-num-in-month")) {
            return IWConstants.MYSQL_SPLIT_DAY_NUM_IN_MONTH_FORMAT;
        }
        else if(derive_function.equals("month")) {
            return IWConstants.MYSQL_SPLIT_MONTH_FORMAT;
        }
        else if(derive_function.equals("month-num-overall")) {
            return IWConstants.MYSQL_SPLIT_MONTH_NUM_OVERALL_FORMAT;
        }
        else if(derive_function.equals("year")) {
            return IWConstants.MYSQL_SPLIT_YEAR_FORMAT;
        }
        else if(derive_function.equals("year-month")) {
            return IWConstants.MYSQL_SPLIT_YEAR_MONTH_FORMAT;
        }
        else if(derive_function.equals("month-day")) {
            return IWConstants.MYSQL_SPLIT_MONTH_DAY_FORMAT;
        }
        else return null;
    }

    @Override
    public String getDBType() {
        return dbType;
    }
}
