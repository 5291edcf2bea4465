/*
 * Builds and runs Sqoop imports that copy tables from an Ignite database over JDBC into a Hadoop
 * target directory. getQuery assembles a SELECT with a fixed set of ZIW_ audit columns, a
 * projection of each source column and a chunk WHERE clause, and stores that clause in the Sqoop
 * parameter map. importTable reads the prepared statement from params under "query" and, for CDC
 * runs, wraps it with the insert or update where-clauses, running the two cdc-query imports in
 * parallel when both are enabled. runSqoop turns the connection fields set by the constructor, the
 * shared Hadoop configuration and the parameter map into Sqoop options and hands them to
 * IWDataTransfer. getSchemaDeltaQuery and importTableSchemaPatch form a second path that
 * re-imports key columns together with newly added source columns.
 */
package milerix.discovery.dbcrawler.rdbms.databases.ignite;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.dbcrawler.rdbms.utils.DBImport;
import milerix.discovery.dbcrawler.rdbms.utils.DBUtils;
import milerix.discovery.dbcrawler.rdbms.utils.IWDataTransfer;
import milerix.discovery.sqoop.SqoopUtil;
import milerix.discovery.utils.CrawlUtils;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
 * Connection settings assigned in the constructor are read later by runSqoop, and the isCDC flag
 * decides both how importTable wraps the query and whether runSqoop passes record and path
 * processors.
 */
public class IgniteImport extends DBImport {
    private static final Logger LOGGER = LoggerFactory
            .getLogger(IgniteImport.class.getName());
    /**
     * Returned by getDBType, which getChunkWhereClause passes to
     * CrawlUtils.fetchNullTimestampedRecords so the null-timestamp filter is built for this
     * database type.
     */
    private String dbType = "IGNITE";
    /**
     * Hadoop configuration read once at construction and handed to every IWDataTransfer.runImport
     * call made by runSqoop.
     */
    private Configuration conf;


    /**
     * Both url and jdbc_str receive the same URL; jdbc_str, driver, id and pw become the
     * --connect, --driver, --username and --password options in runSqoop.
     */
    public IgniteImport(String url, String dbUser, String dbPassword, String driver, String jobId, boolean isCDC, boolean isTPTorBCP) {

        this.url = url;
        this.driver = driver;
        this.id = dbUser;
        this.pw = dbPassword;
        this.jdbc_str = url;
        this.jobId = jobId;
        this.isCDC = isCDC;
        this.isTPTorBCP = isTPTorBCP;
        conf = IngestionFileSystemUtil.getConf();

    }

    /**
     * Appends twelve audit columns directly after the word SELECT; the first item has no leading
     * comma, so query must end with SELECT and each later column added by addColumnToQuery starts
     * with a comma. The start values are SQL expressions inserted verbatim, so they can be column
     * references or literals. The target start values come from the wall-clock time at query
     * generation, the end values are fixed constants, and every row is marked active, not deleted,
     * with status flag 'I'.
     */
    private String getAuditColumnQualifiedConstruct(String startDateString, String startTimestampString, String query, String dateString, String timeStampString) {
        query = query + " 'null' as " + "ZIW_ROW_ID" +
                ", CAST(" + startDateString + " as DATE) as " + "ZIW_SOURCE_START_DATE" +
                "," + startTimestampString + " as " + "ZIW_SOURCE_START_TIMESTAMP" +
                ",TO_TIMESTAMP('" + timeStampString + "', '" + IWConstants.IGNITE_DATE_TIME_FORMAT + "') as " + "ZIW_TARGET_START_TIMESTAMP" +
                ", CAST(" + dateString + " as DATE) as " + "ZIW_TARGET_START_DATE" +
                ",  DATE '"+ IWConstants.END_DATE_STRING +"' as " + "ZIW_SOURCE_END_DATE" +
                ",TO_TIMESTAMP('"+ IWConstants.END_TIMESTAMP_STRING +"', '"+ IWConstants.IGNITE_DATE_TIME_FORMAT + "') as " + "ZIW_SOURCE_END_TIMESTAMP" +
                ", CAST('" + IWConstants.END_DATE_STRING + "' as DATE) as " + "ZIW_TARGET_END_DATE" +
                ",TO_TIMESTAMP('"+ IWConstants.END_TIMESTAMP_STRING +"', '"+IWConstants.IGNITE_DATE_TIME_FORMAT + "') as " + "ZIW_TARGET_END_TIMESTAMP" +
                ",'true' as " + "ZIW_ACTIVE" +
                ",'false' as " + "ZIW_IS_DELETED" +
                ",'I' as " + "ZIW_STATUS_FLAG";
        return query;
    }

    /**
     * When isCDC is true, or the sync type is one of the three CDC kinds, the caller's start
     * expressions are kept. For example, an initial non-CDC load with sync type
     * cdc-timestamp-column keeps the source column as the start. A full load, by contrast, gets
     * CURRENT_DATE and SYSDATE. An empty sync type also keeps the caller's values.
     */
    private String getAppropriateAuditColumnConstruct(String syncType, String query, String startDateString, String startTimestampString, String dateString, String timeStampString) {
        // Non-incremental loads take the current time as the source start
        if (!isCDC && !StringUtils.isEmpty(syncType) && !syncType.equalsIgnoreCase("cdc-timestamp-column") && !syncType.equalsIgnoreCase("cdc-batch-id") && !syncType.equalsIgnoreCase("cdc-query")) {
            startDateString = "CURRENT_DATE";
            startTimestampString = " TO_TIMESTAMP(SYSDATE, '" + IWConstants.IGNITE_DATE_TIME_FORMAT + "') ";
        }
        query = getAuditColumnQualifiedConstruct(startDateString, startTimestampString, query, dateString, timeStampString);
        return query;

    }

    /**
     * Joins the source table A with the rows of the external audit table B whose audit timestamp
     * is not later than loadTime, and exposes B's timestamp as ZIW_REC_ADD_TS. The result is used
     * as the subquery under the cdc-query projection in getQuery.
     */
    private String getInnerQuery(String dbSchema,String loadTime,String tableName, DBObject origTabObj,DBObject confObj) {
        String auditTableSchema = (String) confObj.get("external_audit_schema");
        String auditTable = (String) confObj.get("external_audit_table");
        String joinColumn = (String) confObj.get("external_audit_join_column");
        String auditTsColumn = (String) confObj.get("external_audit_timestamp_column");
        String insertJoinColumn = (String) confObj.get("query_insert_column");
        String updateJoinColumn = (String) confObj.get("query_update_column");
        // The configured column names are mapped back to the source's original names through the
        // table document, because the quoted identifiers in the SQL must match the source exactly.
        insertJoinColumn = IWUtil.getOriginalColumnName(origTabObj,insertJoinColumn);
        updateJoinColumn = IWUtil.getOriginalColumnName(origTabObj,updateJoinColumn);
        boolean queryInsertEnabled = false;
        boolean queryUpdateEnabled = false;
        // A missing flag stays false; a stored value is cast straight to Boolean.
        if (confObj.containsField("query_insert_enabled")) {
            queryInsertEnabled = (Boolean) confObj.get("query_insert_enabled");
        }
        if (confObj.containsField("query_update_enabled")) {
            queryUpdateEnabled = (Boolean) confObj.get("query_update_enabled");
        }
        // Chooses the join key. With inserts disabled and updates enabled, an update column UPD_ID
        // gives ON A."UPD_ID" = B."<join column>". In every other combination the insert column is
        // used.
        if(!queryInsertEnabled && queryUpdateEnabled) {
            insertJoinColumn = updateJoinColumn;
        }
        // Every identifier is double-quoted so its case is preserved. loadTime is first cast to
        // TIMESTAMP and then parsed with the millisecond format, so it is compared at millisecond
        // precision.
        String innerQuery = "SELECT A.*,B.\"" + auditTsColumn + "\" AS ZIW_REC_ADD_TS from \"" + dbSchema + "\".\""
                + tableName + "\" A "
                + "JOIN "
                + "(SELECT \"" + joinColumn + "\",\"" + auditTsColumn + "\" FROM \"" + auditTableSchema + "\".\"" + auditTable + "\" WHERE \"" + auditTsColumn
                + "\" <= TO_TIMESTAMP(CAST('" + loadTime + "' as TIMESTAMP), '" + IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT + "')) B "
                + "ON A.\"" + insertJoinColumn + "\" = B.\"" + joinColumn + "\"";

        return innerQuery;
    }

    /**
     * Starts from "SELECT * FROM ( SELECT", chooses the audit start expressions by sync type,
     * appends the audit columns and the column projections, and closes the inner select with FROM
     * schema.table and a table-name alias. It then stores the chunk clause in sqoopParams and
     * appends it together with the Sqoop placeholder. Any failure, including the IWExceptions
     * raised for audit-derived columns, is rethrown as an IWException with ERROR_GENERATING_QUERY.
     */
    @Override
    public String getQuery(DBObject tableObj, Map<String, String> sqoopParams,String dbSchema, Chunk chunk, String loadTime){
        DBObject confObj = (DBObject) tableObj.get("ingestion_configuration");
        String syncType = (String) confObj.get("sync_type");
        String query = "SELECT * FROM (";
        query = query + " SELECT";
        String mapColumns = "";
        // A single timestamp drives both target audit values, so every row of one import carries
        // the same target start date and time.
        String currTime = IWUtil.getLocalTimeStamp();
        try {
            String startDateString = null, startTimestampString = null;
            SimpleDateFormat iwDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat iwDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // The date format parses only the leading yyyy-MM-dd part of the timestamp, then
            // re-formats it and wraps it in quotes as a SQL literal. The timestamp string is left
            // unquoted because the TO_TIMESTAMP calls add the quotes.
            String dateString = "'" + iwDateFormat.format(iwDateFormat.parse(currTime)) + "'";
            String timeStampString = iwDateTimeFormat.format(iwDateTimeFormat.parse(currTime));
            String tableName = DBUtils.getTableName(tableObj, dbSchema);
            // Reloaded from the "tables" collection by _id so that configured column names can be
            // resolved to original source names.
            DBObject origtableObjFromMongo = store.getObjectById("tables", (ObjectId) tableObj.get("_id"));
            if (!StringUtils.isEmpty(syncType)) {
                // The insert timestamp column is preferred, and the update column is used only
                // when no insert column is set. If neither is configured, both start values stay
                // null and the concatenation later writes the SQL text null into the audit
                // expressions.
                if ((syncType.equalsIgnoreCase("cdc-timestamp-column"))) {
                    String ingestTimestamp = (String) confObj.get("timestamp_column_insert");
                    ingestTimestamp = IWUtil.getOriginalColumnName(origtableObjFromMongo, ingestTimestamp);
                    String updateTimestamp = (String) confObj.get("timestamp_column_update");
                    updateTimestamp = IWUtil.getOriginalColumnName(origtableObjFromMongo, updateTimestamp);
                    if (ingestTimestamp != null && !ingestTimestamp.isEmpty() && updateTimestamp != null && !updateTimestamp.isEmpty()) {
                        startDateString = "\"" + ingestTimestamp + "\"";
                        startTimestampString = " TO_TIMESTAMP(TO_CHAR(\"" + ingestTimestamp + "\" , '" + IWConstants.IGNITE_DATE_TIME_FORMAT + "'),'" + IWConstants.IGNITE_DATE_TIME_FORMAT + "') ";
                    } else if (ingestTimestamp != null && !ingestTimestamp.isEmpty()) {
                        startDateString = "\"" + ingestTimestamp + "\"";
                        startTimestampString = " TO_TIMESTAMP(TO_CHAR(\"" + ingestTimestamp + "\" , '" + IWConstants.IGNITE_DATE_TIME_FORMAT + "'),'" + IWConstants.IGNITE_DATE_TIME_FORMAT + "') ";
                    } else if (updateTimestamp != null && !updateTimestamp.isEmpty()) {
                        startDateString = "\"" + updateTimestamp + "\"";
                        startTimestampString = " TO_TIMESTAMP(TO_CHAR(\"" + updateTimestamp + "\" , '" + IWConstants.IGNITE_DATE_TIME_FORMAT + "'),'" + IWConstants.IGNITE_DATE_TIME_FORMAT + "') ";
                    }
                } else if (syncType.equalsIgnoreCase("cdc-query")) {
                    String auditTableSchema = (String) confObj.get("external_audit_schema");
                    String auditTable = (String) confObj.get("external_audit_table");
                    String joinColumn = (String) confObj.get("external_audit_join_column");
                    String auditTsColumn = (String) confObj.get("external_audit_timestamp_column");
                    String insertJoinColumn = (String) confObj.get("query_insert_column");
                    String innerQuery = getInnerQuery(dbSchema,loadTime,tableName,origtableObjFromMongo,confObj);
                    query = QueryUtils.getIgniteFullyQualifiedQuery(origtableObjFromMongo, origtableObjFromMongo, "full-load", null) + " from (" + innerQuery
                            + ") as ZIW_TEMP1) as ZIW_TEMP2";
                } else {
                    startDateString = dateString;
                    startTimestampString = " TO_TIMESTAMP('" + timeStampString + "' , '" + IWConstants.IGNITE_DATE_TIME_FORMAT + "')";
                }
                if (!syncType.equals("cdc-query")) {
                    LOGGER.info("Crawling with IWConstants.sqoopLimit " + 0);
                    query = getAppropriateAuditColumnConstruct(syncType, query, startDateString, startTimestampString, dateString, timeStampString);
                    // The columns come from a freshly loaded table document.
                    // CrawlUtils.addDerivedSplitColumnIfNeeded is given that column list before
                    // iteration, so any derived split column it adds is projected as well.
                    DBObject tableObjFromMongo = store.getObjectById("tables", (ObjectId) tableObj.get("_id"));
                    BasicDBList columnList = (BasicDBList) tableObjFromMongo.get("source_columns");

                    CrawlUtils.addDerivedSplitColumnIfNeeded(tableObj, tableObjFromMongo, columnList, jobId);

                    Iterator<Object> column = columnList.iterator();
                    while (column.hasNext()) {
                        BasicDBObject col = (BasicDBObject) column.next();
                        // QueryUtils.shouldColumnBeAddedToQuery decides which columns reach the
                        // projection.
                        if (QueryUtils.shouldColumnBeAddedToQuery(col)) {
                            String originalName = (String) col.get("origName");
                            String modifiedName = (String) col.get("name");
                            String coltype = (String) col.get("type");
                            query = addColumnToQuery(query, col, originalName, modifiedName);
                        }
                    }
                }
                // The chunk clause is built only for non-CDC runs. In CDC runs importTable adds
                // the where-clauses it receives in params instead.
                if (!isCDC && !StringUtils.isEmpty(syncType)) {
                    // Stored under "chunkWhereClause" because
                    // CrawlUtils.getWhereClauseAddedQueryForSqoop reads it from the map when
                    // appending the Sqoop placeholder.
                    sqoopParams.put("chunkWhereClause", getChunkWhereClause(chunk, syncType, loadTime, origtableObjFromMongo, sqoopParams));
                    if (!syncType.equalsIgnoreCase("cdc-query")) {
                        // The chunk clause is attached after this outer alias. That lets it filter
                        // on ZIW_SOURCE_START_TIMESTAMP, which exists only as a column of the
                        // inner select.
                        query = query + " from \"" + dbSchema + "\".\"" + tableName + "\" ) \"" + tableName + "\"";
                        CrawlUtils.addMapColumns(sqoopParams, mapColumns);
                    }
                    query = CrawlUtils.getWhereClauseAddedQueryForSqoop(query, sqoopParams);
                }
            }
            return query;
        } catch (Exception e) {
            throw new IWException("Error generating query ", e, IngestionException.ERROR_GENERATING_QUERY);
        }
    }


    /**
     * Produces one comma-prefixed projection. A derived split column becomes an integer, for
     * example parent ORDER_DT with format MM and name order_month gives ,CAST(TO_CHAR("ORDER_DT",
     * 'MM') as INT) as "ORDER_MONTH". A derived partition column stays text with its alias
     * unchanged, for example ,TO_CHAR("ORDER_DT", 'YYYY') as "order_year". Any other column gives
     * ,"origName" as "name". The split case is checked first, so it wins when a column carries
     * both flags.
     */
    private String addColumnToQuery(String query, BasicDBObject col, String originalName, String modifiedName) {
        Boolean partition_key_derive_column = false;
        Boolean isAuditColumn = false;
        Boolean splitBy_key_derive_column = false;
        Boolean isAuditColumnSplit = false;
        String format = null;
        String splitByformat = null;
        // The flags and the date format are read only when their marker key exists, and
        // isAuditColumn is read separately for the partition case and the split case.
        if (col.containsField("partition_key_derive_column")) {
            partition_key_derive_column = (Boolean) col.get("partition_key_derive_column");
            if (col.containsField("isAuditColumn")) {
                isAuditColumn = (Boolean) col.get("isAuditColumn");
            }
            format = (String) col.get("date_format");
        }
        if (col.containsField("split_by_key_derive_column")) {
            splitBy_key_derive_column = (Boolean) col.get("split_by_key_derive_column");
            if (col.containsField("isAuditColumn")) {
                isAuditColumnSplit = (Boolean) col.get("isAuditColumn");
            }
            splitByformat = (String) col.get("date_format");
        }
        // Columns derived from audit columns cannot be split or partitioned here and raise an
        // IWException, which getQuery wraps again.
        if (splitByformat != null && splitBy_key_derive_column) {
            if (isAuditColumnSplit) {
                throw new IWException("Audit column split is not supported");
            } else {
                String parent_column = (String) col.get("parent_col");
                query = query + ",CAST(TO_CHAR(\"" + parent_column + "\", '" + splitByformat + "') as INT) as \"" + modifiedName.toUpperCase() + "\"";
            }
        } else if (format != null && partition_key_derive_column) {
            if (isAuditColumn) {
                throw new IWException("Audit column partition is not supported");
            } else {
                String parent_column = (String) col.get("parent_col");
                query = query + ",TO_CHAR(\"" + parent_column + "\", '" + format + "') as \"" + modifiedName + "\"";
            }
        } else {
            query = query + ",\"" + originalName + "\" as \"" + modifiedName + "\" ";
        }
        return query;
    }



    /**
     * Reloads the table document and appends name=javaType for each column that has a type, has a
     * non-empty javaType and whose javaType was not generated. For example, an empty input with
     * columns A (String) and B (Long) gives "A=String,B=Long". A null input is treated as empty.
     * tableId must be a valid ObjectId hex string, or the ObjectId constructor throws.
     */
    private String handleUnsupportedType(String mapColumns, String tableId) {
        ObjectId tableIdObject = new ObjectId(tableId);
        DBObject tableObj = store.getObjectById("tables", tableIdObject);
        RDBMSMappings mapping = new RDBMSMappings("ORACLE");
        BasicDBList columnList = (BasicDBList) tableObj.get("source_columns");
        Iterator<Object> column = columnList.iterator();
        while(column.hasNext()) {
            BasicDBObject col = (BasicDBObject) column.next();
            if(!col.isEmpty()) {
                String originalName = (String) col.get("origName");
                String modifiedName = (String) col.get("name");
                String coltype = (String) col.get("type");
                if(!StringUtils.isEmpty(coltype)) {
                    String javaType = col.getString("javaType");
                    if(!StringUtils.isEmpty(javaType) && !col.getBoolean("isJavaTypeGenerated")) {
                        LOGGER.info("IGNITE Query generation: Found unsupported type " + coltype + " trying to cast it to " + javaType
                                + " disclaimer value might be null for this column");
                        if(StringUtils.isEmpty(mapColumns)) {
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
     * Builds the filter that getQuery stores under "chunkWhereClause". With no chunk, only the
     * timestamp and batch-id sync types produce a filter, and every other case returns an empty
     * string. With a chunk, the chunk column is compared first and the sync-type limit is added
     * with AND.
     */
    private String getChunkWhereClause(Chunk chunk, String syncType, String loadTime, DBObject tableObjectFromMongo, Map<String, String> sqoopParams) {
        StringBuilder where = new StringBuilder();
        String escapeChar="\"";
        if (chunk == null) {
            // The opening parenthesis stays open here. CrawlUtils.fetchNullTimestampedRecords
            // receives the same builder to complete the condition before it is returned.
            if (syncType.equalsIgnoreCase("cdc-timestamp-column") && loadTime != null) {
                where.append(" where (" + "ZIW_SOURCE_START_TIMESTAMP" + " <= to_timestamp(CAST('" + loadTime + "' as TIMESTAMP),'" + IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT + "')");
                CrawlUtils.fetchNullTimestampedRecords(tableObjectFromMongo, where, getDBType());
                return where.toString();
            } else if (syncType.equalsIgnoreCase("cdc-batch-id")) {
                // The batch limit applies only when maxBatchId is present, and its value is
                // appended unquoted. For example, column BATCH_NO and maxBatchId 42 give where
                // ("BATCH_NO" <= 42).
                if (sqoopParams.get("maxBatchId") != null) {
                    String batchIdColName = (String) ((DBObject) tableObjectFromMongo.get("ingestion_configuration")).get("batch_id_cdc_column");
                    String origBatchIdColName = QueryUtils.getOriginalColumnName(tableObjectFromMongo, batchIdColName);
                    where.append(" where (" + escapeChar + origBatchIdColName + escapeChar + " <= ").append(sqoopParams.get("maxBatchId")).append(")");
                    return where.toString();
                }
            }
            return "";
        }
        where.append(" where ");
        // With a derive function, the column is compared as formatted text through TO_CHAR with
        // the chunk's format, so the chunk value must be in that same text form.
        if (chunk.getDeriveFunction() != null && !chunk.getDeriveFunction().isEmpty()) {
            where.append(" TO_CHAR(\"" + chunk.getChunkColumn() + "\", '" + chunk.getFormat() + "') ");
        } else {
            where.append("\"" + chunk.getChunkColumn() + "\" ");
        }

        // A null chunk value becomes IS NULL, because = NULL would match no rows. Other values are
        // quoted with doubled single quotes, so O'Hare becomes 'O''Hare'.
        if (chunk.getChunkValue() == null) {
            where.append("IS NULL ");
        } else {
            where.append(" = \'" + String.valueOf(chunk.getChunkValue()).replace("'", "''") + "\' ");
        }

        // In the chunk case loadTime is embedded without a null check, unlike the no-chunk branch
        // above.
        if (syncType.equalsIgnoreCase("cdc-timestamp-column")) {
            where.append(" AND " + "ZIW_SOURCE_START_TIMESTAMP" + " <= to_timestamp(CAST('" + loadTime + "' as TIMESTAMP),'" + IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT + "')");
        } else if (syncType.equalsIgnoreCase("cdc-batch-id")) {
            if (sqoopParams.get("maxBatchId") != null) {
                String batchIdColName = (String) ((DBObject) tableObjectFromMongo.get("ingestion_configuration")).get("batch_id_cdc_column");
                String origBatchIdColName = QueryUtils.getOriginalColumnName(tableObjectFromMongo, batchIdColName);
                where.append(" AND (" + escapeChar + origBatchIdColName + escapeChar + " <= ").append(sqoopParams.get("maxBatchId")).append(")");

            }
        }
        return where.toString();
    }

    /**
     * Makes sure the table's base directory exists, or removes an existing target directory so
     * Sqoop can write a new one. It then picks the statement. Non-CDC runs and unlisted sync types
     * import params' "query" unchanged. CDC timestamp and batch-id runs wrap it around the
     * cdcInsertWhereClause subquery. cdc-query runs build separate insert and update statements.
     */
    @Override
    public int importTable(String aTableName, String schema, String sourceId, DBObject tableObjectFromJob, Map<String, String> params, boolean isAppend, String targetDir, String cdcUpdatesDIR, boolean isSchemaChanged, boolean isEncodePartition,String loadTime) throws IOException {
        String tableId = tableObjectFromJob.get("_id").toString();
        String baseTableDir = IWPathUtil.getSourceTableBasePath(new ObjectId(tableId));
        boolean insertEnabled = false;
        boolean updateEnabled = false;
        FileSystem fs = IngestionFileSystemUtil.getFileSystem(baseTableDir);
        Path targetPath = new Path(targetDir);
        Path baseTablePath = new Path(baseTableDir);
        // The target is deleted only when the base directory already existed, because a freshly
        // created base directory is treated as having no earlier target.
        if(fs != null) {
            if(!fs.exists(baseTablePath)) {
                fs.mkdirs(baseTablePath);
            } else if(fs.exists(targetPath)) {
                fs.delete(targetPath, true); //delete the target if it already exists
            }
        }
        String query = params.get("query");
        ObjectId tableIdObject = new ObjectId(tableId);
        DBObject tableObj = store.getObjectById("tables", tableIdObject);
        DBObject confObj = (DBObject) tableObj.get("ingestion_configuration");
        String syncType = (String) confObj.get("sync_type");
        String mapColumns = params.get("mapcolumns");
        // A missing mapcolumns entry becomes an empty string, so runSqoop's check for an empty
        // value covers both cases.
        if(mapColumns == null) {
            mapColumns = "";
        }
        if(isCDC) {
            String queryBasedInsertQuery = null, queryBasedUpdateQuery = null, insertCDCQuery = null, updateCDCQuery = null;
            // Returned unchanged when cdc-query has neither inserts nor updates enabled.
            int cdcStatus = 1;
            if (syncType.equalsIgnoreCase("cdc-timestamp-column") || syncType.equalsIgnoreCase("cdc-batch-id")) {
                // params' "query" is expected to hold the projection without its FROM, and the
                // cdcInsertWhereClause value supplies the source subquery that goes inside the
                // aliases.
                query = "SELECT * FROM ( " + query + "FROM ( " ;
                String singleQuery = params.get("cdcInsertWhereClause");
                query = query + singleQuery + ")ziw_cdc_temp1)ziw_cdc_temp2 )IW_IGNITE_TABLE";
                query = CrawlUtils.getWhereClauseAddedQueryForSqoop(query, params);
                LOGGER.debug("CDCQuery: " + query);
                return runSqoop(tableId, params, targetDir, query, mapColumns, isEncodePartition);

            } else if (syncType.equalsIgnoreCase("cdc-query")) {
                if(confObj.containsField("query_insert_enabled")) {
                    insertEnabled = (Boolean) confObj.get("query_insert_enabled");
                }
                if(confObj.containsField("query_update_enabled")) {
                    updateEnabled = (Boolean) confObj.get("query_update_enabled");
                }
                if(insertEnabled) {
                    query = "SELECT * FROM (";
                    queryBasedInsertQuery = params.get("cdcInsertWhereClause");
                    // After a schema change, the stored where-clauses no longer match the columns,
                    // so QueryUtils regenerates the incremental insert or update query for the
                    // current table document and loadTime.
                    if(isSchemaChanged) {
                        queryBasedInsertQuery = QueryUtils.getIgniteIncrementalCDCQuery(tableObj, tableObj, schema, "insert", loadTime);
                    }
                    insertCDCQuery = query + queryBasedInsertQuery + ") IW_RDBMS_TABLE";
                    insertCDCQuery = CrawlUtils.getWhereClauseAddedQueryForSqoop(insertCDCQuery, params);
                    LOGGER.debug("CDCQuery: " + insertCDCQuery);
                }
                if(updateEnabled) {
                    query = "SELECT * FROM (";
                    queryBasedUpdateQuery = params.get("cdcUpdateWhereClause");
                    if(isSchemaChanged) {
                        queryBasedUpdateQuery = QueryUtils.getIgniteIncrementalCDCQuery(tableObj, tableObj, schema, "update", loadTime);
                    }
                    updateCDCQuery = query + queryBasedUpdateQuery + ") as IW_RDBMS_TABLE";
                    updateCDCQuery = CrawlUtils.getWhereClauseAddedQueryForSqoop(updateCDCQuery, params);
                    LOGGER.debug("CDCQuery: " + updateCDCQuery);
                }
                // Runs two Sqoop jobs concurrently: inserts go to targetDir and updates go to
                // cdcUpdatesDIR. Each job gets its own copy of params, so concurrent reads don't
                // share one map, and the copies carry distinct names. For example, mrJobName
                // load_T becomes load_T:Inserts and load_T:Updates, and the class name gets
                // _inserts or _updates.
                if(insertEnabled && updateEnabled) {
                    final String updateDir = cdcUpdatesDIR;
                    HashMap<String, String> cloneMap = new HashMap<String, String>(params);
                    HashMap<String, String> paramsMap = new HashMap<String, String>(params);
                    String jobName = paramsMap.get("mrJobName");
                    paramsMap.put("mrJobName", jobName+":Inserts");
                    cloneMap.put("mrJobName", jobName+":Updates");
                    String className = paramsMap.get("className");
                    paramsMap.put("className", className+"_inserts");
                    cloneMap.put("className", className+"_updates");


                    // Anonymous Callable classes can capture only final or effectively final
                    // locals, so the values are copied into finals first.
                    final String tabName = aTableName;
                    final String schName = schema;
                    final String srcId = sourceId;
                    final String tabId = tableId;

                    final String insertQuery = insertCDCQuery;
                    final String updateQuery= updateCDCQuery;
                    final String tarDir = targetDir;
                    final DBObject tblObject = tableObj;
                    final String updatesDir = updateDir;
                    final String mapCols = mapColumns;
                    List<FutureTask<Integer>> taskList = new ArrayList<>();
                    FutureTask<Integer> futureTask_1 = new FutureTask<Integer>(new Callable<Integer>() {
                        @Override
                        public Integer call() throws IOException {
                            return runSqoop(tabId, paramsMap, tarDir, insertQuery, mapCols, isEncodePartition);
                        }
                    });
                    taskList.add(futureTask_1);
                    FutureTask<Integer> futureTask_2 = new FutureTask<Integer>(new Callable<Integer>() {
                        @Override
                        public Integer call() throws IOException {
                            return runSqoop(tabId, cloneMap, updatesDir, updateQuery, mapCols, isEncodePartition);
                        }
                    });
                    taskList.add(futureTask_2);
                    TaskListExecutor te = new TaskListExecutor();
                    // Both tasks are handed to TaskListExecutor, and its combined status is
                    // returned as the result of the CDC import.
                    cdcStatus = te.executor(taskList, 2);
                } else if(insertEnabled) {
                    // A single-direction cdc-query import uses the original params and always
                    // writes to targetDir, even when only updates are enabled.
                    cdcStatus = runSqoop(tableId, params, targetDir, insertCDCQuery, mapColumns, isEncodePartition);
                } else if(updateEnabled) {
                    cdcStatus = runSqoop(tableId, params, targetDir, updateCDCQuery, mapColumns, isEncodePartition);
                }
                return cdcStatus;
            }
        }
        return runSqoop(tableId, params, targetDir, query, mapColumns, isEncodePartition);
    }

    /**
     * Collects Sqoop options in a fixed order: connection, query, target directory, SqoopUtil
     * directory settings, Snappy compression, split-by from params, and then the platform-specific
     * --iw options. The converted array goes to IWDataTransfer.runImport, whose status is
     * returned.
     */
    public int runSqoop(String tableId,Map<String,String> params,String targetDir, String query, String mapColumns, boolean isEncodePartition) {
        // Unsupported-type mappings from the table document are merged into the caller's mappings
        // before any filtering happens.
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
        arguments.add("--target-dir");
        arguments.add(targetDir);
        SqoopUtil.setSqoopDirectoryArguments(arguments);
        arguments.add("--compress");
        arguments.add("--compression-codec");
        arguments.add("org.apache.hadoop.io.compress.SnappyCodec");

        IWUtil.setSplitBy(params, arguments);

        arguments.add("--iw-import");

        if(params.containsKey("iw_naturalKeyColNames")) {
            arguments.add("--iw-natural-key-cols");
            arguments.add(params.get("iw_naturalKeyColNames"));
        }

        if(params.containsKey("iw_partition")) {
            arguments.add("--iw-primary-partition-key");
            arguments.add(params.get("iw_partition"));
        }

        if(params.containsKey("regex_derived_columns")) {
            arguments.add("--iw-regex-derived-columns");
            arguments.add(params.get("regex_derived_columns"));
        }

        // iw_noReducers, iw_secPartitions, iw_naturalKey, iw_jobId, mrJobName and className are
        // added without a presence check, so callers have to supply every one of them.
        arguments.add("--iw-reducers");
        arguments.add(params.get("iw_noReducers"));


        arguments.add("--iw-secondary-partitions");
        arguments.add(params.get("iw_secPartitions"));
        arguments.add("--iw-natural-key-name");
        arguments.add(params.get("iw_naturalKey"));
        arguments.add("--iw-jobId");
        arguments.add(params.get("iw_jobId"));
        if(!StringUtils.isEmpty(mapColumns)) {
            LOGGER.info("mapcolumns before : " + mapColumns);
            // Mappings for columns that do not appear in the final query, matched with the
            // double-quote identifier character, are removed. The option is then added only if
            // something non-blank remains.
            mapColumns = IWUtil.clearNonUsedMappedColumns(query, mapColumns, "\"");
            LOGGER.info("mapcolumns after : " + mapColumns);
            if(!StringUtils.isEmpty(mapColumns.trim())) {
                arguments.add("--map-column-java");
                arguments.add(mapColumns);
            }
        }
        // The processor class names are read from params keys spelled exactly like the option
        // names.
        if(isCDC){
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

        arguments.add("--iw-ignite");

        // The STORE_DSPLIT_DATA table setting is looked up in the global job object and defaults
        // to false when absent.
        boolean storeDSplitData = IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(), tableId, "STORE_DSPLIT_DATA", false);
        if(storeDSplitData) {
            arguments.add("--iw-store-dsplit-data");
        }

        String[] options = new String[arguments.size()];
        arguments.toArray(options);



        return IWDataTransfer.runImport(jobId, options, conf);
    }

    /**
     * The same path processor class is returned for every sync type and TPT setting.
     */
    @Override
    public String getPathProcessor(String syncType, boolean isTPT) {
        return "milerix.tools.mrcommons.CDCCatOnePathProcessor";
    }

    /**
     * Matches the sync type exactly and case-sensitively. The TPT flag changes the result only for
     * cdc-timestamp-column, cdc-query and cdc-batch-id share the full-load processor, and any
     * other value, including null or empty, returns null.
     */
    @Override
    public String getRecordProcessor(String syncType, boolean isTPT) {
        if (syncType != null && !syncType.equals("")) {
            if (syncType.equals("cdc-timestamp-column")) {
                if (isTPT)
                    return "milerix.tools.cdc.HiveStructCDCRecordProcessor";
                else
                    return "milerix.tools.cdc.CDCRecordProcessor";
            } else if (syncType.equals("cdc-query")) {
                return "milerix.tools.mrcommons.IWFullLoadRecordProcessor";
            } else if (syncType.equals("cdc-batch-id")) {
                return "milerix.tools.mrcommons.IWFullLoadRecordProcessor";
            }
        }
        return null;
    }

    /**
     * Builds an unfiltered select that returns ZIW_ROW_ID, the existing columns needed to identify
     * and place rows, and every column in newColumns. Each existing column is added at most once,
     * checked in this order: natural key, non-derived non-audit partition key, split key, then
     * parent of a regex-derived column. For example, with natural key [ID] and split key ID, ID is
     * appended once by the natural-key branch, and the later branches see columnAdded set.
     */
    @Override
    public String getSchemaDeltaQuery(DBObject tableObjectFromJob, Map<String, String> sqoopParams, String dbSchema, Chunk chunk, HashMap<String, DBObject> newColumns) {
        StringBuilder query = new StringBuilder("select * from(select  'null' as ZIW_ROW_ID");
        DBObject origtableObjFromMongo = store.getObjectById("tables", (ObjectId) tableObjectFromJob.get("_id"));
        String tableName = DBUtils.getTableName(origtableObjFromMongo, dbSchema);
        List<String> naturalKeyComponents = IWUtil.naturalKeyFromTable(tableObjectFromJob);
        List<String> partitionKeyComponents = IWUtil.partitionKey(tableObjectFromJob);
        String splitKey = QueryUtils.getSplitByKey(tableObjectFromJob);
        BasicDBList columnList = (BasicDBList) origtableObjFromMongo.get("source_columns");

        String regexJsonString = null;
        // regex_derived_columns holds a JSON array of objects with a parent_col field. Malformed
        // JSON raises IllegalArgumentException carrying the raw string.
        if(sqoopParams.containsKey("regex_derived_columns")) {
            regexJsonString = sqoopParams.get("regex_derived_columns") ;
        }
        JSONArray regexDerivedColumns = new JSONArray();
        JSONParser parser;
        JSONObject jsonObject;
        try {
            if(regexJsonString != null && !regexJsonString.isEmpty()) {
                parser = new JSONParser();
                regexDerivedColumns = (JSONArray) parser.parse(regexJsonString);
            }
        }
        catch(ParseException pe){
            throw new IllegalArgumentException("cannot parse : " + regexJsonString, pe);
        }

        DBObject tableObjectFromMongo = store.getObjectById("tables", (ObjectId) tableObjectFromJob.get("_id"));

        // CrawlUtils.addDerivedSplitColumnIfNeeded is given the column list before iteration, so a
        // derived split column it adds can match the split key below.
        CrawlUtils.addDerivedSplitColumnIfNeeded(tableObjectFromJob, tableObjectFromMongo, columnList, jobId);


        Iterator<Object> column = columnList.iterator();
        while(column.hasNext()) {
            BasicDBObject col = (BasicDBObject) column.next();
            if(QueryUtils.shouldColumnBeAddedToQuery(col)) {
                String originalName = (String) col.get("origName");
                String modifiedName = (String) col.get("name");
                boolean columnAdded = false;
                if(!naturalKeyComponents.isEmpty()) {
                    if(naturalKeyComponents.contains(modifiedName) || naturalKeyComponents.contains(originalName)) {
                        query.append(",\"").append(originalName).append("\" as \"").append(modifiedName).append("\" ");
                        columnAdded = true;
                    }
                }

                if(!CollectionUtils.isEmpty(partitionKeyComponents) && !columnAdded) {
                    if((partitionKeyComponents.contains(modifiedName) || partitionKeyComponents.contains(originalName))
                            && !col.containsField("partition_key_derive_column") && !col.containsField("isAuditColumn")) {
                        query.append(",\"").append(originalName).append("\" as \"").append(modifiedName).append("\" ");
                        columnAdded = true;
                    }
                }

                // addSplitByKeyToSchemaDeltaQuery returns a String, so the length is compared
                // before and after to detect whether it appended the column.
                int lengthBeforeSplit = query.length();
                if(CollectionUtils.isEmpty(partitionKeyComponents) && !columnAdded) {
                    query = new StringBuilder().append(addSplitByKeyToSchemaDeltaQuery(query.toString(), splitKey, col, originalName, modifiedName));
                } else {
                    // With partition keys present, the split key is projected only when it is not
                    // already one of them, compared ignoring case.
                    if(!StringUtils.isEmpty(splitKey) && (!CollectionUtils.isEmpty(partitionKeyComponents) && !IWUtil.containsIgnoreCase(partitionKeyComponents, splitKey)) && !columnAdded) {
                        query = new StringBuilder().append(addSplitByKeyToSchemaDeltaQuery(query.toString(), splitKey, col, originalName, modifiedName));
                    }
                }
                columnAdded = columnAdded || query.length() > lengthBeforeSplit;
                for (int i =0; i < regexDerivedColumns.size(); i++) {
                    jsonObject = (JSONObject) regexDerivedColumns.get(i);
                    String parent_col_name = jsonObject.get("parent_col").toString();
                    // The regex parent name is compared case-sensitively with the column's
                    // modified name.
                    if (parent_col_name.equals(col.get("name")) && !columnAdded) {
                        query.append(",\"").append(originalName).append("\" as \"").append(modifiedName).append("\" ");
                        break;
                    }
                }
            }
        }

        // New columns follow the existing ones in HashMap iteration order, which has no fixed
        // sequence.
        for(String colName: newColumns.keySet()) {
            DBObject newColumnFromSource = newColumns.get(colName);
            String originalName = (String) newColumnFromSource.get("origName");
            String modifiedName = (String) newColumnFromSource.get("name");
            query.append(",\"").append(originalName).append("\" as \"").append(modifiedName).append("\" ");
        }
        // No WHERE clause is added here; importTableSchemaPatch appends the chunk clause and the
        // Sqoop placeholder.
        query.append(" from \"").append(dbSchema).append("\".\"").append(tableName).append("\") ")
                .append("\"").append(tableName).append("\"");
        LOGGER.info("Ignite Schema change query : " + query);
        return query.toString();
    }

    /**
     * Appends a projection only when the column matches splitKey by either name, ignoring case;
     * otherwise the query is returned unchanged. The derived-split form is the same integer cast
     * that addColumnToQuery uses, with an upper-cased alias.
     */
    private String addSplitByKeyToSchemaDeltaQuery(String query, String splitKey, BasicDBObject col, String originalName, String modifiedName) {
        if(!StringUtils.isEmpty(splitKey) && (splitKey.equalsIgnoreCase(modifiedName) || splitKey.equalsIgnoreCase(originalName))) {
            System.out.println("table has split by");
            Boolean splitBy_key_derive_column = false;
            Boolean isAuditColumnSplit = false;
            String splitByformat = null;
            if(col.containsField("split_by_key_derive_column")) {
                System.out.println("its a derived split");
                splitBy_key_derive_column = (Boolean) col.get("split_by_key_derive_column");
                if(col.containsField("isAuditColumn")) {
                    isAuditColumnSplit = (Boolean) col.get("isAuditColumn");
                }
                splitByformat = (String) col.get("date_format");
            }
            if(splitByformat != null && splitBy_key_derive_column) {
                if(isAuditColumnSplit) {
                    throw new IWException("Derive from audit column is not supported");
                } else {
                    String parent_column = (String) col.get("parent_col");
                    query = query + ",CAST(TO_CHAR(\"" + parent_column + "\", '" + splitByformat + "') as INT) as \"" + modifiedName.toUpperCase() + "\"";
                    System.out.println("added split by derive query");
                }
            } else {
                query = query + ",\"" + originalName + "\" as \"" + modifiedName + "\" ";
            }
        }
        return query;
    }
    /*
      @param query query to be modified
     * This function Searches for a parameter named "chunkWhereClause" in params and appends it to the query passed,
     * followed by the sqoop $CONDITIONS placeholder.
     * returns the query.
     */
    public String getWhereClauseAddedQueryForSqoop(String query, Map<String, String> params) {
        String conditionString = "";
        String whereClause = params.get("chunkWhereClause");
        System.out.println(whereClause);
        // Sqoop replaces $CONDITIONS with each mapper's split predicate. A stored clause such as
        // where "R" = 'x' gives where "R" = 'x' AND $CONDITIONS, and without one the query ends in
        // WHERE $CONDITIONS.
        if (whereClause != null && !whereClause.isEmpty()) {
            whereClause = whereClause + " AND ";
        } else {
            whereClause = " WHERE ";
        }

        conditionString = whereClause + " $CONDITIONS";
        query = query + conditionString;
        return query;
    }

    /**
     * Imports the schema-delta statement stored in params under "query" into a dedicated
     * schema-patch directory, which IWUtil chooses by table id and the isTPTorBCP flag. A null
     * mapcolumns is accepted, because runSqoop's handleUnsupportedType treats it as empty.
     */
    @Override
    public int importTableSchemaPatch(String aTableName, String schema, String sourceId, DBObject tableObjectFromJob, Map<String, String> params,
                               HashMap<String, DBObject> newColumns, boolean isEncodePartition) throws IOException{
        String tableId = tableObjectFromJob.get("_id").toString();
        String query = params.get("query");
        String fullQuery = getWhereClauseAddedQueryForSqoop(query, params);
        ObjectId tableIdObject = new ObjectId(tableId);
        String targetDir = IWUtil.getSchemaPatchTargetDir(tableIdObject, isTPTorBCP);
        String mapColumns = params.get("mapcolumns");
        return runSqoop(tableId, params, targetDir, fullQuery, mapColumns, isEncodePartition);
    }

    /**
     * Split values are reported as BIGINT, which can hold the INT values produced by derived split
     * columns.
     */
    @Override
    public Integer getSQLTypeForSplit() {
        return java.sql.Types.BIGINT;
    }

    @Override
    public String getDataTypeForSplit() {
        return "BIGINT";
    }

    /**
     * Maps a derive function name to its IWConstants format, and returns null for unknown names.
     * derive_function must be non-null, because equals is called on it.
     */
    @Override
    public String getSplitFormat(String derive_function) {
        if (derive_function.equals("day-num-in-month")) {
            return IWConstants.SPLIT_DAY_NUM_IN_MONTH_FORMAT;
        } else if (derive_function.equals("month")) {
            return IWConstants.SPLIT_MONTH_FORMAT;
        } else if (derive_function.equals("month-num-overall")) {
            return IWConstants.SPLIT_MONTH_NUM_OVERALL_FORMAT;
        } else if (derive_function.equals("quarter")) {
            return IWConstants.SPLIT_QUARTER_FORMAT;
        } else if (derive_function.equals("quarter-year")) {
            return IWConstants.SPLIT_QUARTER_YEAR_FORMAT;
        } else if (derive_function.equals("year")) {
            return IWConstants.SPLIT_YEAR_FORMAT;
        } else if (derive_function.equals("year-month")) {
            return IWConstants.SPLIT_YEAR_MONTH_FORMAT;
        } else if (derive_function.equals("month-day")) {
            return IWConstants.SPLIT_MONTH_DAY_FORMAT;
        }
        return null;
    }

    /**
     * Always returns "IGNITE".
     */
    @Override
    public String getDBType() {
        return dbType;
    }
}
