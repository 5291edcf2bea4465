/*
 * Builds Oracle SQL for full loads, for timestamp-column, batch-id, OGG and query-based CDC, and
 * for LogMiner log-based CDC, then turns the table's settings into a Sqoop-style argument list and
 * runs it through IWDataTransfer.runImport. getQuery and getSchemaDeltaQuery write the SELECT
 * text. getQuery also puts mapcolumns, chunkWhereClause, boundingQuery and
 * lastLogIngestedTimeStamp into the shared params map. importTable and importTableSchemaPatch read
 * keys of those same names from the map they receive and pass the results to runSqoop, so that map
 * is the channel between query building and the import run. Table settings come from the job's
 * ingestion_configuration and from the "tables" documents in MongoDB, and the inherited isCDC flag
 * decides which branch each builder takes.
 */
package milerix.discovery.dbcrawler.rdbms.databases.oracle;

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
import milerix.tools.config.IWConfigManager;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.config.SourceConfig;
import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.model.RDBMSMappings;
import milerix.tools.mongodb.store;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.security.authentication.AuthenticationUtil;
import milerix.tools.utils.Chunk;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;
import milerix.tools.utils.IngestionFileSystemUtil;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.ParseException;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Oracle form of DBImport. The constructor fills the inherited connection and job fields. isCDC is
 * read in importTable, getQuery, runSqoop and getAuditColumnQualifiedConstruct to choose between
 * CDC and full-load SQL, so one instance serves only one of the two modes.
 */
public class OracleImport extends DBImport {

    private static final Logger LOGGER = LoggerFactory.getLogger(OracleImport.class.getName());
    /**
     * Hadoop configuration, taken once in the constructor and handed to every
     * IWDataTransfer.runImport call made by runSqoop.
     */
    private Configuration conf;

    /**
     * The URL is stored both as url and as jdbc_str, and runSqoop reads jdbc_str for --connect.
     * dbUser and dbPassword become id and pw and feed --username and --password. isTPTorBCP is
     * kept for importTableSchemaPatch, which passes it when resolving its target directory.
     */
    public OracleImport(String url, String dbUser, String dbPassword, String driver, String jobId, boolean isCDC, boolean isTPTorBCP) {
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
     * Prepares the target directory, then either runs the import or stops early. The
     * timestamp-column, batch-id and OGG CDC types rebuild the column list around an incoming CDC
     * source query. cdc-query runs separate insert and update extracts. Every other case,
     * including full load and cdc-log, falls through to the final block, which either stores the
     * query for an ECB source or runs it once through runSqoop. The returned int is the status
     * from runSqoop or from the task executor.
     */
    @Override
    public int importTable(String aTableName, String schema, String sourceId, DBObject tableObjectFromJob, Map<String, String> params,
                           boolean isAppend, String targetDir, String cdcUpdatesDIR, boolean isSchemaChanged, boolean isEncodePartition, String loadTime) throws IOException, ParseException {

        String tableId = tableObjectFromJob.get("_id").toString();
        String baseTableDir = IWPathUtil.getSourceTableBasePath(new ObjectId(tableId));
        FileSystem fs = IngestionFileSystemUtil.getFileSystem(baseTableDir);
        Path targetPath = new Path(targetDir);
        Path baseTablePath = new Path(baseTableDir);
        // When no file system can be resolved, directory preparation is skipped entirely and the
        // import still runs.
        if (fs != null) {
            if (!fs.exists(baseTablePath)) {
                fs.mkdirs(baseTablePath);
            } else {
                // targetDir is removed recursively only when the table base path already exists,
                // so a rerun writes into an empty directory rather than into leftovers from an
                // earlier run.
                if (fs.exists(targetPath))
                    fs.delete(targetPath, true);
            }
        }

        ObjectId tableIdObject = new ObjectId(tableId);

        // Two copies of the table are used. confObj and its masking settings come from the job's
        // copy, while the table type comes from the stored "tables" document.
        DBObject tableObj = store.getObjectById("tables", tableIdObject);
        DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
        DBObject maskedColumns = (DBObject) confObj.get("maskedColumns");
        LOGGER.info("The columns configured to be masked are: " + maskedColumns);
        boolean mapDateToTimestamp = QueryUtils.getOracleMapDateToTimestamp(confObj);
        String syncType = (String) confObj.get("sync_type");
        String query = params.get("query");
        // Holds a comma-separated list of name=JavaType pairs for --map-column-java. It starts
        // from any mapcolumns value that getQuery left in params, and column entries are added
        // later with a leading comma.
        StringBuilder mapColumns = new StringBuilder();
        if (StringUtils.isNotEmpty(params.get("mapcolumns"))) {
            mapColumns.append(params.get("mapcolumns"));
        }
        String boundingQuery = params.get("boundingQuery");
        String lastLogIngestedTimeStamp = params.get("lastLogIngestedTimeStamp");
        String maxLogSequenceNumber = params.get("maxLogSequenceNumber");
        // Defaults to one mapper. runSqoop uses this value only as the fallback for the
        // NUMBER_OF_TABLE_SPLITS table setting.
        String numMappers = "1";
        if (params.containsKey("iw_noMappers")) {
            numMappers = params.get("iw_noMappers");
        }
        // The SCN expression placed in ZIW_SCN comes from source configuration. For a real table
        // under cdc-log it is replaced by Oracle's ORA_ROWSCN pseudocolumn, which every row
        // exposes.
        String scnVal = IWConfigManager.oracleRowSCN(sourceId);
        String type = (String) tableObj.get("type");
        if (type.equalsIgnoreCase("table") && syncType.equalsIgnoreCase("cdc-log")) {
            scnVal = "ORA_ROWSCN";
        }
        // The CDC branch covers only timestamp-column, batch-id, OGG and cdc-query. A cdc-log job
        // passes through it without building anything and reaches the final runSqoop call with the
        // query from params.
        if (isCDC) {
            String singleQuery = null;
            // Outside cdc-log, an empty mapping is seeded with ZIW_ROW_ID=String, because the
            // audit columns begin with the literal 'null' as ZIW_ROW_ID and the column needs an
            // explicit Java type.
            if (StringUtils.isEmpty(mapColumns) && !syncType.equalsIgnoreCase("cdc-log")) {
                mapColumns = new StringBuilder("ZIW_ROW_ID=String");
            }
            // dateString and timeStampString are made the same way, so they hold the same text.
            // The parse and format round trip forces currTime into yyyy-MM-dd HH:mm:ss and throws
            // ParseException out of importTable if currTime does not parse with that pattern.
            SimpleDateFormat iwDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String currTime = IWUtil.getLocalTimeStamp();
            new RDBMSMappings("ORACLE");
            String dateString = iwDateTimeFormat.format(iwDateTimeFormat.parse(currTime));
            String timeStampString = iwDateTimeFormat.format(iwDateTimeFormat.parse(currTime));
            DBObject tableObjFromMongo = store.getObjectById("tables", (ObjectId) tableObj.get("_id"));
            // Source start values default to the current database time. The date form is truncated
            // to the day, or becomes a full TO_TIMESTAMP when Oracle DATE values are mapped to
            // timestamps.
            String startDateString = " TO_DATE(TO_CHAR(SYSDATE ,'YYYY-MM-DD'),'YYYY-MM-DD') ";
            if (mapDateToTimestamp)
                startDateString = " TO_TIMESTAMP(TO_CHAR(SYSDATE ,'YYYY-MM-DD HH24:MI:SS'),'YYYY-MM-DD HH24:MI:SS') ";
            String startTimestampString = " TO_TIMESTAMP(TO_CHAR(SYSDATE ,'YYYY-MM-DD HH24:MI:SS'),'YYYY-MM-DD HH24:MI:SS') ";
            String ingestTimestamp = (String) confObj.get("timestamp_column_insert");
            ingestTimestamp = QueryUtils.getOriginalColumnName(tableObjFromMongo, ingestTimestamp);
            String updateTimestamp = (String) confObj.get("timestamp_column_update");
            updateTimestamp = QueryUtils.getOriginalColumnName(tableObjFromMongo, updateTimestamp);
            // Picks the column that feeds the source start values. The insert timestamp column
            // wins whenever it is set, whether or not an update column exists; the update column
            // is used only on its own; otherwise SYSDATE stays. For example, with only
            // timestamp_column_insert set to CREATED_AT, the start date becomes
            // TO_DATE(TO_CHAR("CREATED_AT",'YYYY-MM-DD'),'YYYY-MM-DD').
            if (ingestTimestamp != null && !ingestTimestamp.isEmpty() && (updateTimestamp != null && !updateTimestamp.isEmpty())) {
                startDateString = " TO_DATE(TO_CHAR(\"" + ingestTimestamp + "\" ,'YYYY-MM-DD'),'YYYY-MM-DD') ";
                if (mapDateToTimestamp)
                    startDateString = " TO_TIMESTAMP(TO_CHAR(\"" + ingestTimestamp + "\" ,'YYYY-MM-DD HH24:MI:SS'),'YYYY-MM-DD HH24:MI:SS') ";
                startTimestampString = " TO_TIMESTAMP(TO_CHAR(\"" + ingestTimestamp + "\" ,'YYYY-MM-DD HH24:MI:SS'),'YYYY-MM-DD HH24:MI:SS') ";
            } else if (ingestTimestamp != null && !ingestTimestamp.isEmpty()) {
                startDateString = " TO_DATE(TO_CHAR(\"" + ingestTimestamp + "\" ,'YYYY-MM-DD'),'YYYY-MM-DD') ";
                if (mapDateToTimestamp)
                    startDateString = " TO_TIMESTAMP(TO_CHAR(\"" + ingestTimestamp + "\" ,'YYYY-MM-DD HH24:MI:SS'),'YYYY-MM-DD HH24:MI:SS') ";
                startTimestampString = " TO_TIMESTAMP(TO_CHAR(\"" + ingestTimestamp + "\" ,'YYYY-MM-DD HH24:MI:SS'),'YYYY-MM-DD HH24:MI:SS') ";
            } else if (updateTimestamp != null && !updateTimestamp.isEmpty()) {
                startDateString = " TO_DATE(TO_CHAR(\"" + updateTimestamp + "\" ,'YYYY-MM-DD'),'YYYY-MM-DD') ";
                if (mapDateToTimestamp)
                    startDateString = " TO_TIMESTAMP(TO_CHAR(\"" + updateTimestamp + "\" ,'YYYY-MM-DD HH24:MI:SS'),'YYYY-MM-DD HH24:MI:SS') ";
                startTimestampString = " TO_TIMESTAMP(TO_CHAR(\"" + updateTimestamp + "\" ,'YYYY-MM-DD HH24:MI:SS'),'YYYY-MM-DD HH24:MI:SS') ";
            }
            // Rebuilds the SELECT around an inner CDC query. The audit columns come first, then
            // one expression for each source column, then the cdcInsertWhereClause text as the
            // FROM source, and finally the where clause and $CONDITIONS placeholder.
            if (syncType != null && (syncType.equalsIgnoreCase("cdc-timestamp-column")
                    || syncType.equalsIgnoreCase("cdc-batch-id") || syncType.equalsIgnoreCase("cdc-ogg"))) {
                query = query + " select ";
                query = getAuditColumnQualifiedConstruct(startDateString, startTimestampString,
                        query, dateString, timeStampString, scnVal, mapDateToTimestamp, syncType, tableId);
                // CrawlUtils.addDerivedSplitColumnIfNeeded receives this list before iteration
                // starts, so any change it makes to the list is seen by the loop below.
                BasicDBList columnList = (BasicDBList) tableObjFromMongo.get("source_columns");
                CrawlUtils.addDerivedSplitColumnIfNeeded(tableObjectFromJob, tableObjFromMongo, columnList, jobId);
                Iterator column = columnList.iterator();
                while (column.hasNext()) {
                    BasicDBObject col = (BasicDBObject) column.next();
                    BasicDBObject maskedColumnObject = new BasicDBObject();
                    // Columns rejected by QueryUtils.shouldColumnBeAddedToQuery get no expression
                    // at all, and no mapping entry either.
                    if (QueryUtils.shouldColumnBeAddedToQuery(col)) {
                        String originalName = (String) col.get("origName");
                        String modifiedName = (String) col.get("name");
                        String coltype = (String) col.get("type");
                        Integer sqlType = col.getInt("sqlType");
                        boolean maskData = false;
                        String maskType = "";
                        // A column is masked only when maskedColumns has an entry under its
                        // modified name; masking_type then selects the fixed or regex branch
                        // further down.
                        if ((maskedColumns != null) && (maskedColumns.get(modifiedName) != null)) {
                            LOGGER.info("The column " + originalName + " is going to be masked");
                            maskedColumnObject = (BasicDBObject) maskedColumns.get(modifiedName);
                            maskData = true;
                            maskType = (String) maskedColumnObject.get("masking_type");
                        }
                        Boolean partition_key_derive_column = false;
                        Boolean isAuditColumn = false;
                        String format = null;
                        // date_format and isAuditColumn are read only when the partition-derive
                        // flag field exists. Without that field, format stays null and the
                        // partition-derive branch cannot be taken.
                        if (col.containsField("partition_key_derive_column")) {
                            partition_key_derive_column = (Boolean) col.get("partition_key_derive_column");
                            if (col.containsField("isAuditColumn"))
                                isAuditColumn = (Boolean) col.get("isAuditColumn");
                            format = (String) col.get("date_format");
                        }
                        Boolean splitBy_key_derive_column = false;
                        Boolean isAuditColumnSplit = false;
                        String splitByformat = null;
                        // The split-derive flags come from the same date_format and isAuditColumn
                        // fields as the partition flags above. The split branch is tested first,
                        // so a column carrying both flags is emitted as a split column.
                        if (col.containsField("split_by_key_derive_column")) {
                            splitBy_key_derive_column = (Boolean) col.get("split_by_key_derive_column");
                            if (col.containsField("isAuditColumn"))
                                isAuditColumnSplit = (Boolean) col.get("isAuditColumn");
                            splitByformat = (String) col.get("date_format");
                        }

                        // A javaType that was set by hand rather than generated adds a
                        // name=JavaType pair, which Sqoop uses to read a type it cannot map by
                        // itself. The log message warns that such values may come back null.
                        if (!StringUtils.isEmpty(coltype)) {
                            String javaType = col.getString("javaType");
                            if (!StringUtils.isEmpty(javaType) && !col.getBoolean("isJavaTypeGenerated")) {
                                LOGGER.info("Oracle Query generation: Found unsupported type " + coltype + " trying to cast it to " + javaType + " disclimer value might be null for this column");
                                mapColumns.append(",").append(modifiedName).append("=").append(javaType);
                            }
                        }
                        // Order of precedence for each column: split-derived, then
                        // partition-derived, then zoned timestamp or time types, then masking,
                        // then XMLType, then a plain quoted select.
                        if (splitByformat != null && splitBy_key_derive_column) {
                            if (isAuditColumnSplit) {
                                // An audit-based split column formats the load time, not a row
                                // value, and casts it to INT. Every row therefore gets the same
                                // number; for example, a format of 'MM' gives a single month
                                // number between 1 and 12.
                                query = query + ",CAST(TO_CHAR(to_timestamp('" + timeStampString + "', '" + IWConstants.oracleDateTimeFormat + "'), '" + splitByformat + "') as INT) as \"" + modifiedName + "\" ";
                            } else {
                                String parent_column = (String) col.get("parent_col");
                                query = query + ",CAST(TO_CHAR(\"" + parent_column + "\", '" + splitByformat + "') as INT) as \"" + modifiedName.toUpperCase() + "\"";
                            }
                        } else if (format != null && partition_key_derive_column) {
                            if (isAuditColumn) {
                                query = query + ",TO_CHAR(to_timestamp('" + timeStampString + "', '" + IWConstants.oracleDateTimeFormat + "'), '" + format + "') as \"" + modifiedName + "\" ";
                            } else {
                                String parent_column = (String) col.get("parent_col");
                                query = query + ",TO_CHAR(\"" + parent_column + "\", '" + format + "') as \"" + modifiedName + "\"";
                            }
                        } else if (coltype.equalsIgnoreCase("TIMESTAMP WITH TIME ZONE") || coltype.equalsIgnoreCase("TIME WITH TIME ZONE")) {
                            query = processTimestampWithTimezone(query, originalName, modifiedName, tableId);
                        } else {
                            if (maskData) {
                                String replaceRegexPattern = (String) maskedColumnObject.get("replace_pattern");
                                // When no replace_pattern is set, the column is selected unmasked,
                                // and only a warning is logged.
                                if (replaceRegexPattern == null) {
                                    LOGGER.warn("The replace pattern needs to be specified. No masking will be performed.");
                                    query = query + getColumnAddStatement(originalName, modifiedName, syncType, sqlType);
                                } else if (maskType.equalsIgnoreCase("fixed")) {
                                    String replacePattern = (String) maskedColumnObject.get("replace_pattern");
                                    LOGGER.info("Replacing the entire column with a fixed value i.e: " + replacePattern);
                                    query += DataMaskingUtils.getOracleFixedMaskedColumnAddStatement(originalName,
                                            modifiedName, syncType, replacePattern);
                                } else if (maskType.equalsIgnoreCase("Regex-based")) {
                                    String find_pattern = (String) maskedColumnObject.get("find_pattern");
                                    LOGGER.info("The regular expression to search for is: " + find_pattern);
                                    LOGGER.info("Replacing the found regular expression with: " + replaceRegexPattern);
                                    query += DataMaskingUtils.getOracleRegexMaskedColumnAddStatement(originalName, modifiedName, syncType, sqlType,
                                            find_pattern, replaceRegexPattern);
                                }
                            } else {
                                // XMLType values are read through getClobVal() so they arrive as
                                // character data.
                                if (sqlType == java.sql.Types.SQLXML) {
                                    query = query + ",(\"" + originalName + "\").getClobVal() as \"" + modifiedName + "\" ";
                                } else {
                                    query = query + ",\"" + originalName + "\" as \"" + modifiedName + "\" ";
                                }
                            }
                        }
                    }
                }
                // The CDC source query for inserts in params becomes the inner row source. Both
                // audit and column expressions are evaluated over its result.
                singleQuery = params.get("cdcInsertWhereClause");
                // The first closing parenthesis ends the inner FROM (...). The second pairs with
                // the opening that the incoming query prefix must have supplied. IW_ORACLE_TABLE
                // is the alias for the combined row set.
                query += " FROM (" + singleQuery + ")) IW_ORACLE_TABLE";
                // Adds the chunk condition, any crawl filter and the $CONDITIONS placeholder, so
                // the text now ends inside a where clause.
                query = getWhereClauseAddedQueryForSqoop(query, params, tableObj, syncType);
                LOGGER.info("query:" + query);
                ObjectId tableObjId = (ObjectId) tableObjectFromJob.get("_id");
                int sqoopLimit = IngestionConfig.getIntFromTable(IngestionGlobalParams.getJobObject(), tableObjId.toString(), "extract_row_limit", 0);
                // extract_row_limit caps the rows read. Because the query already ends in a where
                // clause, the limit is added as AND ROWNUM<=n; for example, a limit of 500 adds "
                // AND ROWNUM<=500". A limit of 0, the default, adds nothing.
                if (sqoopLimit > 0) {
                    query = query + " AND ROWNUM<=" + sqoopLimit;
                }
                LOGGER.debug(jobId, IWJob.JOB_TYPE.CRAWL.name(), "CDCQuery:" + query);
            } else if (syncType != null && syncType.equalsIgnoreCase("cdc-query")) {
                String queryBasedInsertQuery = null;
                String queryBasedUpdateQuery = null;
                String insertCDCQuery = null;
                String updateCDCQuery = null;
                // Starts at 1, so a job with neither query_insert_enabled nor query_update_enabled
                // returns 1 without running anything.
                int cdcStatus = 1;
                boolean insertEnabled = false;
                boolean updateEnabled = false;
                if (confObj.containsField("query_insert_enabled")) {
                    insertEnabled = (Boolean) confObj.get("query_insert_enabled");
                }
                if (confObj.containsField("query_update_enabled")) {
                    updateEnabled = (Boolean) confObj.get("query_update_enabled");
                }
                if (insertEnabled) {
                    query = "select * from (";
                    queryBasedInsertQuery = params.get("cdcInsertWhereClause");
                    // After a schema change, the stored insert query from params is replaced by
                    // one regenerated from the table document for loadTime.
                    if (isSchemaChanged) {
                        queryBasedInsertQuery = QueryUtils.getOracleIncrementalCDCQuery(tableObj, tableObj, schema, "insert", loadTime);
                    }
                    // The insert query is wrapped as select * from (...) IW_ORACLE_TABLE, so the
                    // where clause added next applies to the query's output columns.
                    insertCDCQuery = query + queryBasedInsertQuery + ") IW_ORACLE_TABLE";
                    insertCDCQuery = getWhereClauseAddedQueryForSqoop(insertCDCQuery, params, tableObj, syncType);
                    LOGGER.debug("CDCQuery: " + insertCDCQuery);
                }
                if (updateEnabled) {
                    query = "select * from (";
                    queryBasedUpdateQuery = params.get("cdcUpdateWhereClause");
                    // The update side follows the insert side: params text normally, regenerated
                    // from the table document after a schema change.
                    if (isSchemaChanged) {
                        queryBasedUpdateQuery = QueryUtils.getOracleIncrementalCDCQuery(tableObj, tableObj, schema, "update", loadTime);
                    }
                    updateCDCQuery = query + queryBasedUpdateQuery + ") IW_ORACLE_TABLE";
                    updateCDCQuery = getWhereClauseAddedQueryForSqoop(updateCDCQuery, params, tableObj, syncType);
                    LOGGER.debug("CDCQuery: " + updateCDCQuery);
                }
                // With both sides enabled, the two extracts run as concurrent tasks instead of one
                // after the other.
                if (insertEnabled && updateEnabled) {
                    // Each task gets its own copy of params, because runSqoop writes
                    // numberOFTableSplits and iw_splitBy into the map it receives. The
                    // :Inserts/:Updates job-name suffixes and _inserts/_updates class-name
                    // suffixes keep the two runs' names apart.
                    HashMap<String, String> cloneMap = new HashMap<String, String>(params);
                    HashMap<String, String> paramsMap = new HashMap<String, String>(params);
                    String jobName = paramsMap.get("mrJobName");
                    paramsMap.put("mrJobName", jobName + ":Inserts");
                    cloneMap.put("mrJobName", jobName + ":Updates");
                    String className = paramsMap.get("className");
                    paramsMap.put("className", className + "_inserts");
                    cloneMap.put("className", className + "_updates");
                    // Locals captured by the anonymous Callables must be effectively final. query
                    // and mapColumns are reassigned above, so their current values are copied into
                    // fresh locals first.
                    String tabId = tableId;
                    String insertQuery = insertCDCQuery;
                    String updateQuery = updateCDCQuery;
                    String mapCols = mapColumns.toString();
                    String tarDir = targetDir;
                    String updatesDir = cdcUpdatesDIR;
                    String mappers = numMappers;
                    List<FutureTask<Integer>> taskList = new ArrayList<>();

                    // Insert extract: the Inserts copy of params, targetDir and the insert query.
                    FutureTask<Integer> futureTask_1 = new FutureTask<Integer>(new Callable<Integer>() {
                        @Override
                        public Integer call() throws IOException {
                            return runSqoop(tabId, paramsMap, tarDir, syncType, insertQuery, mapCols, boundingQuery,
                                    maxLogSequenceNumber, mappers, isEncodePartition, mapDateToTimestamp, sourceId);
                        }
                    });
                    taskList.add(futureTask_1);

                    // Update extract: the Updates copy of params, cdcUpdatesDIR and the update
                    // query. Everything else matches the insert task.
                    FutureTask<Integer> futureTask_2 = new FutureTask<Integer>(new Callable<Integer>() {
                        @Override
                        public Integer call() throws IOException {
                            return runSqoop(tabId, cloneMap, updatesDir, syncType, updateQuery, mapCols, boundingQuery,
                                    maxLogSequenceNumber, mappers, isEncodePartition, mapDateToTimestamp, sourceId);
                        }
                    });
                    taskList.add(futureTask_2);

                    // TaskListExecutor receives both tasks with 2 as its second argument, and its
                    // int result becomes this job's status.
                    TaskListExecutor te = new TaskListExecutor();
                    cdcStatus = te.executor(taskList, 2);
                } else if (insertEnabled) {
                    cdcStatus = runSqoop(tableId, params, targetDir, syncType, insertCDCQuery, mapColumns.toString(),
                            boundingQuery, maxLogSequenceNumber, numMappers, isEncodePartition, mapDateToTimestamp, sourceId);
                } else if (updateEnabled) {
                    cdcStatus = runSqoop(tableId, params, targetDir, syncType, updateCDCQuery, mapColumns.toString(),
                            boundingQuery, maxLogSequenceNumber, numMappers, isEncodePartition, mapDateToTimestamp, sourceId);
                }
                // cdc-query returns here, so it never reaches the ECB check or the is_committed
                // step below.
                return cdcStatus;
            }
        }
        // For an ECB source nothing runs here. The built query is left in params under
        // dataFetchQuery and 0 is returned.
        if (CrawlHelper.isECBSource(IngestionGlobalParams.sourceObj)) {
            LOGGER.info("Generated Query for ECB: " + query);
            params.put("dataFetchQuery", query);
            return 0;
        } else {
            query = query.replaceFirst("AND \\$CONDITIONS", "AND (is_committed = 1) AND \\$CONDITIONS");
            LOGGER.debug("CDC query after adding is_committed condition:" + query);
            return runSqoop(tableId, params, targetDir, syncType, query, mapColumns.toString(),
                    boundingQuery, maxLogSequenceNumber, numMappers, isEncodePartition, mapDateToTimestamp, sourceId);
        }
    }

    /**
     * Turns the query and table settings into the argument array for IWDataTransfer.runImport and
     * returns its result. It writes numberOFTableSplits, and for cdc-log also iw_splitBy and
     * boundary_query, into params, so callers running in parallel must pass separate maps.
     */
    private int runSqoop(String tableId, Map<String, String> params, String targetDir, String syncType, String query,
                         String mapColumns, String boundingQuery, String maxLogSequenceNumber, String numMappers, boolean isEncodePartition, boolean mapDateToTimestamp, String sourceId) throws IOException {
        // Per-table NUMBER_OF_TABLE_SPLITS wins. Otherwise the mapper count is used; for example,
        // "1" when iw_noMappers was absent.
        String numberOfSplits = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId, "NUMBER_OF_TABLE_SPLITS", numMappers);

        params.put("numberOFTableSplits", numberOfSplits);
        List<String> arguments = new ArrayList<String>();
        arguments.add("--connect");
        arguments.add(jdbc_str);
        arguments.add("--username");
        arguments.add(id);
        arguments.add("--password");
        arguments.add(pw);
        arguments.add("--query");
        arguments.add(query);
        arguments.add("--fetch-size");
        // fetch_size defaults to 1000 rows per round trip and is passed as text.
        int fetchSize = IngestionConfig.getIntFromTable(IngestionGlobalParams.getJobObject(), tableId, "fetch_size", 1000);
        arguments.add(fetchSize + "");
        arguments.add("--target-dir");
        arguments.add(targetDir);
        // SqoopUtil receives the list after --target-dir, and its effect is on the same list that
        // is later turned into options.
        SqoopUtil.setSqoopDirectoryArguments(arguments);
        DBObject tableObjectFromMongo = store.getObjectById("tables", new ObjectId(tableId));
        // Re-reads the table document so that overridden data formats are applied to its columns
        // before the import starts.
        CrawlUtils.addOverridenDataFormatAttributesToColumns(tableObjectFromMongo);
        // Log-based CDC always splits on the configured log split column.
        // LOG_BASED_CDC_SPLIT_BY_COLUMN is used when the table does not set
        // log_based_split_by_column. A non-empty bounding query is also passed as boundary_query,
        // which getLogBasedCDCBoundingQuery builds as a MIN/MAX over that column or over scn.
        if (syncType.equalsIgnoreCase("cdc-log") && isCDC) {
            CrawlUtils.addTImestampFormatsToColumns(sourceId, tableObjectFromMongo);
            if (!StringUtils.isEmpty(boundingQuery)) {
                String splitByColumn = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(),
                        "log_based_split_by_column", IWConstants.LOG_BASED_CDC_SPLIT_BY_COLUMN);
                params.put("iw_splitBy", splitByColumn);
                params.put("boundary_query", boundingQuery);
                IWUtil.setSplitBy(params, arguments);
            } else {
                params.put("iw_splitBy", IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(),
                        "log_based_split_by_column", IWConstants.LOG_BASED_CDC_SPLIT_BY_COLUMN));
                IWUtil.setSplitBy(params, arguments);
            }

        } else {
            // Outside log-based CDC, split settings come only from what params already holds.
            IWUtil.setSplitBy(params, arguments);
        }
        arguments.add("--iw-import");
        // TLS for the RDBMS connection adds an enabled flag and the SSL properties string from
        // SqoopUtil.
        boolean isSSLEnabled = AuthenticationUtil.isRDBMSIngestionTLSEnabled();
        if (isSSLEnabled) {
            arguments.add("--iw-ssl-enabled");
            arguments.add("--iw-ssl-props");
            arguments.add(SqoopUtil.addSSLPropertiesToSqoop());
        }
        // Natural key, primary partition and regex-derived columns are added only when their keys
        // exist in params.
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
        // Reducers, secondary partitions, natural key name and job id are added unconditionally,
        // so whatever params holds for these keys, null included, goes into the list.
        arguments.add("--iw-reducers");
        arguments.add(params.get("iw_noReducers"));
        arguments.add("--iw-secondary-partitions");
        arguments.add(params.get("iw_secPartitions"));
        arguments.add("--iw-natural-key-name");
        arguments.add(params.get("iw_naturalKey"));
        arguments.add("--iw-jobId");
        arguments.add(params.get("iw_jobId"));
        if (mapDateToTimestamp) {
            arguments.add("--iw-map-oracle-date-to-timestamp");
        }
        // Except for cdc-log, the mapping list is first pruned by IWUtil.clearNonUsedMappedColumns
        // against the query text, using the double quote as the identifier quote.
        // --map-column-java is sent only if something non-blank remains.
        if(!StringUtils.isEmpty(mapColumns)) {
            LOGGER.info("mapcolumns before : " +mapColumns);
            if(!syncType.equalsIgnoreCase("cdc-log")) {
                mapColumns = IWUtil.clearNonUsedMappedColumns(query, mapColumns, "\"");
            }
            LOGGER.info("mapcolumns after : " +mapColumns);
            if (!(StringUtils.isEmpty(mapColumns) || StringUtils.isEmpty(mapColumns.trim()))) {
                arguments.add("--map-column-java");
                arguments.add(mapColumns);
            }
        }
        // Every CDC run sends the path processor named in params under the key
        // "--iw-path-processor".
        if(isCDC && syncType != null) {
            arguments.add("--iw-path-processor");
            arguments.add(params.get("--iw-path-processor"));
            // Log-based CDC reads through a generic crawler input format and sends the source's
            // default timestamp and date formats for parsing redo values.
            if (syncType.equalsIgnoreCase("cdc-log")) {
                arguments.add("--iw-log-based-cdc-default-timestamp-format");
                arguments.add(SourceConfig.getString(sourceId, "SOURCE_TIME_FORMAT", IWConstants.SOURCE_TIME_FORMAT));
                arguments.add("--iw-log-based-cdc-default-date-format");
                arguments.add(SourceConfig.getString(sourceId, "SOURCE_DATE_FORMAT", IWConstants.SOURCE_DATE_FORMAT));
                arguments.add("--iw-use-gen-crawler");
                arguments.add("--iw-gen-crawl-inputformat");
                arguments.add("milerix.tools.filecrawler.generic.inputformat.oracle.LogBasedCDCInputFormat");
                // When USE_TEMP_TABLE_FOR_LOG_BASED_CDC is off, the import starts LogMiner itself.
                // The dictionary path is the source's log dictionary directory plus the configured
                // file name. maxLogSequenceNumber is passed as the value of
                // --iw-last-log-ingested-timestamp.
                if(!IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "USE_TEMP_TABLE_FOR_LOG_BASED_CDC", true)) {
                    arguments.add("--iw-start-oracle-log-miner");
                    arguments.add("--iw-oracle-log-mnr-dtnry-path");
                    arguments.add(IWPathUtil.getLogBasedDicitionaryPath(sourceId) + IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(), "ORACLE_LOGMINER_DICTIONARY_FILE_NAME", IWConstants.ORACLE_LOGMINER_DICTIONARY_FILE_NAME));
                    arguments.add("--iw-last-log-ingested-timestamp");
                    // An empty or null maxLogSequenceNumber stops the run with IWException before
                    // the import starts.
                    if (StringUtils.isEmpty(maxLogSequenceNumber)) {
                        throw new IWException("Max log sequence number cannot be null for log based cdc");
                    }
                    arguments.add(maxLogSequenceNumber);
                }
            } else if (syncType.equalsIgnoreCase("cdc-timestamp-column") || syncType.equalsIgnoreCase("cdc-batch-id")
                    || syncType.equalsIgnoreCase("cdc-ogg")) {
                // Timestamp-column, batch-id and OGG CDC name their record processor through
                // getRecordProcessor, with isTPTorBCP fixed to false.
                arguments.add("--iw-record-processor");
                arguments.add(getRecordProcessor(syncType, false, mapDateToTimestamp));
            }
        }
        arguments.add("--mapreduce-job-name");
        arguments.add(params.get("mrJobName"));
        arguments.add("--class-name");
        arguments.add(params.get("className"));
        arguments.add("--iw-tableId");
        arguments.add(tableId);
        arguments.add("--iw-encode-primary-partition");
        arguments.add(String.valueOf(isEncodePartition));
        // STORE_DSPLIT_DATA adds a bare flag, off by default.
        boolean storeDSplitData = IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(), tableId,
                "STORE_DSPLIT_DATA", false);
        if (storeDSplitData) {
            arguments.add("--iw-store-dsplit-data");
        }
        // The list is copied into a String array in insertion order, which is the option order
        // runImport sees.
        String[] options = new String[arguments.size()];
        arguments.toArray(options);
        return IWDataTransfer.runImport(this.jobId, options, conf);
    }

    /**
     * Builds the extract SELECT and, as side effects, writes mapcolumns and sometimes
     * chunkWhereClause, boundingQuery and lastLogIngestedTimeStamp into sqoopParams. It also
     * records a temp watermark on the stored table. cdc-log CDC gets a LogMiner or temp-table
     * query. Other CDC types get only the opening text. Full loads get audit columns, one
     * expression per column, the chunk where clause and $CONDITIONS. Any failure is rethrown as
     * IWException.
     */
    @Override
    public String getQuery(DBObject tableObjFromJob, Map<String, String> sqoopParams, String dbSchema, Chunk chunk, String loadTime) {
        DBObject confObj = (DBObject) tableObjFromJob.get("ingestion_configuration");
        DBObject maskedColumns = (DBObject) confObj.get("maskedColumns");
        boolean mapDateToTimestamp = QueryUtils.getOracleMapDateToTimestamp(confObj);
        ObjectId tableId = (ObjectId) tableObjFromJob.get("_id");
        new RDBMSMappings("ORACLE");
        String syncType = (String) confObj.get("sync_type");
        String tableName = DBUtils.getTableName(tableObjFromJob, dbSchema);
        String currTime = IWUtil.getLocalTimeStamp();
        String sourceId = sqoopParams.get("sourceID");
        DBObject tableObjFromMongo = store.getObjectById("tables", (ObjectId) tableObjFromJob.get("_id"));
        LOGGER.info("The masking configuration is: " + maskedColumns);
        // Same choice of start-date source as importTable: the insert timestamp column first, then
        // the update column, otherwise SYSDATE. These strings are used only by
        // getAuditColumnQualifiedConstruct.
        String startDateString = " to_date(to_char(sysdate,'YYYY-MM-DD'),'YYYY-MM-DD') ";
        if (mapDateToTimestamp)
            startDateString = " to_timestamp(to_char(sysdate,'YYYY-MM-DD HH24:MI:SS'),'YYYY-MM-DD HH24:MI:SS') ";
        String startTimestampString = " to_timestamp(to_char(sysdate,'YYYY-MM-DD HH24:MI:SS'),'YYYY-MM-DD HH24:MI:SS') ";
        String ingestTimestamp = (String) confObj.get("timestamp_column_insert");
        ingestTimestamp = QueryUtils.getOriginalColumnName(tableObjFromMongo, ingestTimestamp);
        String updateTimestamp = (String) confObj.get("timestamp_column_update");
        updateTimestamp = QueryUtils.getOriginalColumnName(tableObjFromMongo, updateTimestamp);
        if (ingestTimestamp != null && !ingestTimestamp.isEmpty() && (updateTimestamp != null && !updateTimestamp.isEmpty())) {
            startDateString = " TO_DATE(TO_CHAR(\"" + ingestTimestamp + "\" ,'YYYY-MM-DD'),'YYYY-MM-DD') ";
            if (mapDateToTimestamp)
                startDateString = " TO_TIMESTAMP(TO_CHAR(\"" + ingestTimestamp + "\" ,'YYYY-MM-DD HH24:MI:SS'),'YYYY-MM-DD HH24:MI:SS') ";
            startTimestampString = " TO_TIMESTAMP(TO_CHAR(\"" + ingestTimestamp + "\" ,'YYYY-MM-DD HH24:MI:SS'),'YYYY-MM-DD HH24:MI:SS') ";
        } else if (ingestTimestamp != null && !ingestTimestamp.isEmpty()) {
            startDateString = " TO_DATE(TO_CHAR(\"" + ingestTimestamp + "\" ,'YYYY-MM-DD'),'YYYY-MM-DD') ";
            if (mapDateToTimestamp)
                startDateString = " TO_TIMESTAMP(TO_CHAR(\"" + ingestTimestamp + "\" ,'YYYY-MM-DD HH24:MI:SS'),'YYYY-MM-DD HH24:MI:SS') ";
            startTimestampString = " TO_TIMESTAMP(TO_CHAR(\"" + ingestTimestamp + "\" ,'YYYY-MM-DD HH24:MI:SS'),'YYYY-MM-DD HH24:MI:SS') ";
        } else if (updateTimestamp != null && !updateTimestamp.isEmpty()) {
            startDateString = " TO_DATE(TO_CHAR(\"" + updateTimestamp + "\" ,'YYYY-MM-DD'),'YYYY-MM-DD') ";
            if (mapDateToTimestamp)
                startDateString = " TO_TIMESTAMP(TO_CHAR(\"" + updateTimestamp + "\" ,'YYYY-MM-DD HH24:MI:SS'),'YYYY-MM-DD HH24:MI:SS') ";
            startTimestampString = " TO_TIMESTAMP(TO_CHAR(\"" + updateTimestamp + "\" ,'YYYY-MM-DD HH24:MI:SS'),'YYYY-MM-DD HH24:MI:SS') ";
        }
        // Every non-log query is an outer select over an inner one. The where clause added later
        // applies to the outer level, so it can compare derived aliases such as
        // ZIW_SOURCE_START_TIMESTAMP.
        StringBuilder query = new StringBuilder("select * from (");
        try {
            BasicDBList columnList;
            BasicDBObject col;
            Iterator column;
            // Both strings come from the same round trip of currTime, so they are equal; a
            // ParseException here ends up as IWException through the catch block.
            SimpleDateFormat iwDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Starts with ZIW_ROW_ID=String for the literal 'null' ZIW_ROW_ID column; the
            // log-based path replaces it with an empty builder.
            StringBuilder mapColumns = new StringBuilder("ZIW_ROW_ID=String");
            String dateString = iwDateTimeFormat.format(iwDateTimeFormat.parse(currTime));
            String timeStampString = iwDateTimeFormat.format(iwDateTimeFormat.parse(currTime));
            // Runs before any branch, so every getQuery call, CDC or not, overwrites
            // temp_cdc_watermark on the stored table with the current time.
            addLastIngestedWatermark(tableObjFromJob, timeStampString);
            // The SCN expression comes from source settings, with ORA_ROWSCN used for a table
            // under cdc-log, as in importTable.
            String scnVal = IWConfigManager.oracleRowSCN(sourceId);
            String type = (String) tableObjFromMongo.get("type");
            if (type.equalsIgnoreCase("table") && syncType.equalsIgnoreCase("cdc-log")) {
                scnVal = "ORA_ROWSCN";
            }
            // Within CDC, only cdc-log builds text here. For other CDC sync types nothing is
            // appended, so the returned text is just "select * from (".
            if (isCDC) {
                if (syncType != null && syncType.equalsIgnoreCase("cdc-log")) {
                    mapColumns = new StringBuilder();
                    // With the temp-table approach, the query reads a per-group log table. Without
                    // it, it reads LogMiner's view directly, and a lastLogIngestedTimeStamp is
                    // computed for runSqoop.
                    boolean useTempTableApproach = IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "USE_TEMP_TABLE_FOR_LOG_BASED_CDC", true);
                    boolean iswideTable = false;
                    if (confObj.containsField("is_wide_table")) {
                        iswideTable = (Boolean) confObj.get("is_wide_table");
                    }
                    String startTime = QueryUtils.getCDCStartTime(tableId);
                    // Without the temp table, lastLogIngestedTimeStamp is loadTime adjusted by
                    // cdc_log_offset, which defaults to 1, as computed by
                    // QueryUtils.getOffsetComputedTS.
                    if(!useTempTableApproach) {
                        int cdcLogOffset = IngestionConfig.getIntFromTable(IngestionGlobalParams.getJobObject(), tableId.toHexString(), "cdc_log_offset", 1);
                        sqoopParams.put("lastLogIngestedTimeStamp", QueryUtils.getOffsetComputedTS(loadTime, cdcLogOffset));
                    }
                    else
                    {
                        // A wide table over the temp table concatenates its redo into one SQL_REDO
                        // value, so that column is mapped to a Java String.
                        if (iswideTable) {
                            mapColumns.append("SQL_REDO=String");
                        }
                    }
                    // TABLE_SCHEMA on the table overrides dbSchema as the owner used to filter log
                    // rows.
                    String tableSchema = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toHexString(),
                            "TABLE_SCHEMA", dbSchema);
                    String tempDBNAme = IWUtil.getTempDBName(dbSchema, sourceId);
                    query = new StringBuilder().append(getLogBasedCDCQuery(tableSchema, mapDateToTimestamp, tableName, query.toString(), useTempTableApproach, iswideTable, sourceId, loadTime, sqoopParams, tableId, tempDBNAme));
                    // The bounding query gives Sqoop its MIN/MAX split range and reaches runSqoop
                    // through params as boundingQuery.
                    String boundingQuery = getLogBasedCDCBoundingQuery(tableSchema, tableName, useTempTableApproach, sourceId, startTime, loadTime, tableId, tempDBNAme);
                    sqoopParams.put("boundingQuery", boundingQuery);
                    int sqoopLimit = IngestionConfig.getIntFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "extract_row_limit", 0);
                    // Wide-table and LogMiner-direct queries end in GROUP BY, so the ROWNUM limit
                    // has to wrap them in an outer select. The non-wide temp-table query ends in a
                    // where clause and can take AND ROWNUM<=n directly.
                    if(sqoopLimit > 0) {
                        if (iswideTable || !useTempTableApproach) {
                            query = new StringBuilder("select * from (").append(query).append(") where ROWNUM<=").append(sqoopLimit);
                        } else {
                            query.append(" AND ROWNUM<=").append(sqoopLimit);
                        }
                    }
                }
            } else {
                // Continues the "select * from (" prefix into the inner select that carries the
                // audit columns.
                query.append("select");
                LOGGER.info("Generating query for the " + type + " " + tableName);
                if (!StringUtils.isEmpty(syncType) && (syncType.equalsIgnoreCase("cdc-timestamp-column")
                        || syncType.equalsIgnoreCase("cdc-batch-id") || syncType.equalsIgnoreCase("cdc-ogg"))) {
                    // Timestamp-column, batch-id and OGG get audit columns whose source start
                    // values follow the configured timestamp columns. The full-load forms below
                    // always use SYSDATE.
                    query = new StringBuilder().append(getAuditColumnQualifiedConstruct(startDateString, startTimestampString,
                            query.toString(), dateString, timeStampString, scnVal, mapDateToTimestamp, syncType, tableId.toHexString()));
                } else if (!StringUtils.isEmpty(syncType) && syncType.equalsIgnoreCase("cdc-query")) {
                    store.getObjectById("tables", (ObjectId) tableObjFromJob.get("_id"));
                    String innerQuery = getInnerQuery(dbSchema, loadTime, tableName, tableObjFromMongo, confObj);
                    String rootFullQuery = QueryUtils.getOracleFullyQualifiedQuery(tableObjFromMongo, tableObjFromMongo, "full-load", null);
                    query = new StringBuilder(rootFullQuery + " from (" + innerQuery + ") ZIW_TEMP1)ZIW_TEMP2");
                } else if (mapDateToTimestamp) {
                    String statusFlag = "'I'";
                    query.append(" 'null' as ZIW_ROW_ID,").append(scnVal).append(" as ").append("ZIW_SCN").append(",")
                            .append("CAST(SYSDATE as TIMESTAMP) as ").append("ZIW_SOURCE_START_DATE").append(",")
                            .append("CAST(SYSDATE as TIMESTAMP) as ").append("ZIW_SOURCE_START_TIMESTAMP").append(",")
                            .append("to_timestamp(").append("'").append(timeStampString)
                            .append("', '").append(IWConstants.oracleDateTimeFormat)
                            .append("') as ").append("ZIW_TARGET_START_TIMESTAMP").append(",")
                            .append("to_timestamp(").append("'").append(timeStampString)
                            .append("', '").append(IWConstants.oracleDateTimeFormat).append("') as ").append("ZIW_TARGET_START_DATE").append(",")
                            .append("to_timestamp('").append(IWConstants.END_TIMESTAMP_STRING)
                            .append("','").append(IWConstants.oracleDateTimeFormat).append("') as ").append("ZIW_SOURCE_END_DATE").append(",")
                            .append("TO_TIMESTAMP('").append(IWConstants.END_TIMESTAMP_STRING)
                            .append("','").append(IWConstants.oracleDateTimeFormat).append("') as ").append("ZIW_SOURCE_END_TIMESTAMP").append(",")
                            .append("TO_TIMESTAMP('").append(IWConstants.END_TIMESTAMP_STRING)
                            .append("','").append(IWConstants.oracleDateTimeFormat).append("') as ").append("ZIW_TARGET_END_DATE").append(",")
                            .append("TO_TIMESTAMP('").append(IWConstants.END_TIMESTAMP_STRING)
                            .append("','").append(IWConstants.oracleDateTimeFormat).append("') as ").append("ZIW_TARGET_END_TIMESTAMP").append(",")
                            .append("'true' as ").append("ZIW_ACTIVE").append(",")
                            .append("'false' as ").append("ZIW_IS_DELETED").append(",")
                            .append(statusFlag).append(" as ").append("ZIW_STATUS_FLAG");
                } else {
                    // Full load without mapping: the source start date stays an Oracle DATE, and
                    // target start and the end-date columns use DATE formats, while the
                    // *_TIMESTAMP columns stay TIMESTAMP.
                    String statusFlag = "'I'";
                    query.append(" 'null' as ZIW_ROW_ID,").append(scnVal).append(" as ").append("ZIW_SCN").append(",")
                            .append("SYSDATE as ").append("ZIW_SOURCE_START_DATE").append(",")
                            .append("CAST(SYSDATE as TIMESTAMP) as ").append("ZIW_SOURCE_START_TIMESTAMP").append(",")
                            .append("to_timestamp(").append("'").append(timeStampString)
                            .append("', '").append(IWConstants.oracleDateTimeFormat)
                            .append("') as ").append("ZIW_TARGET_START_TIMESTAMP").append(",")
                            .append("to_date(").append("'").append(dateString)
                            .append("', '").append(IWConstants.oracleDateTimeFormatSecOnly)
                            .append("') as ").append("ZIW_TARGET_START_DATE").append(",")
                            .append("TO_DATE('").append(IWConstants.END_DATE_STRING)
                            .append("','").append(IWConstants.oracleDateFormat)
                            .append("') as ").append("ZIW_SOURCE_END_DATE").append(",")
                            .append("TO_TIMESTAMP('").append(IWConstants.END_TIMESTAMP_STRING)
                            .append("','").append(IWConstants.oracleDateTimeFormat)
                            .append("') as ").append("ZIW_SOURCE_END_TIMESTAMP").append(",")
                            .append("TO_DATE('").append(IWConstants.END_DATE_STRING).append("','")
                            .append(IWConstants.oracleDateFormat).append("') as ").append("ZIW_TARGET_END_DATE").append(",")
                            .append("TO_TIMESTAMP('").append(IWConstants.END_TIMESTAMP_STRING)
                            .append("','").append(IWConstants.oracleDateTimeFormat).append("') as ").append("ZIW_TARGET_END_TIMESTAMP").append(",")
                            .append("'true' as ").append("ZIW_ACTIVE").append(",")
                            .append("'false' as ").append("ZIW_IS_DELETED").append(",")
                            .append(statusFlag).append(" as ").append("ZIW_STATUS_FLAG");
                }
                // Column expressions are added for every sync type except cdc-query, whose select
                // already came from QueryUtils. An empty syncType skips this block, so no FROM is
                // added either.
                if (!StringUtils.isEmpty(syncType) && !syncType.equalsIgnoreCase("cdc-query")) {
                    columnList = (BasicDBList) tableObjFromMongo.get("source_columns");
                    CrawlUtils.addDerivedSplitColumnIfNeeded(tableObjFromJob, tableObjFromMongo, columnList, jobId);
                    column = columnList.iterator();
                    while (column.hasNext()) {
                        col = (BasicDBObject) column.next();
                        BasicDBObject maskedColumnObject = new BasicDBObject();
                        // Empty column objects are skipped as well as the ones rejected by
                        // shouldColumnBeAddedToQuery.
                        if (QueryUtils.shouldColumnBeAddedToQuery(col) && !col.isEmpty()) {
                            String originalName = (String) col.get("origName");
                            String modifiedName = (String) col.get("name");
                            String coltype = (String) col.get("type");
                            boolean maskData = false;
                            String maskType = "";
                            if ((maskedColumns != null) && (maskedColumns.get(modifiedName) != null)) {
                                LOGGER.info("The column " + originalName + " is going to be masked");
                                maskedColumnObject = (BasicDBObject) maskedColumns.get(modifiedName);
                                maskData = true;
                                maskType = (String) maskedColumnObject.get("masking_type");
                            }
                            String format = null;
                            Boolean partition_key_derive_column = false;
                            Boolean isAuditColumn = false;
                            Boolean splitBy_key_derive_column = false;
                            Boolean isAuditColumnSplit = false;
                            String splitByformat = null;
                            // Unlike importTable, this loop checks only the split-derive flags.
                            // Partition-derive flags and zoned timestamp types get no special
                            // branch, and those columns go through masking or
                            // getColumnAddStatement.
                            if (col.containsField("split_by_key_derive_column")) {
                                splitBy_key_derive_column = (Boolean) col.get("split_by_key_derive_column");
                                if (col.containsField("isAuditColumn")) {
                                    isAuditColumnSplit = (Boolean) col.get("isAuditColumn");
                                }
                                splitByformat = (String) col.get("date_format");
                            }
                            if (!StringUtils.isEmpty(coltype)) {
                                String javaType = col.getString("javaType");
                                if (!StringUtils.isEmpty(javaType) && !col.getBoolean("isJavaTypeGenerated")) {
                                    LOGGER.info("Oracle Query generation: Found unsupported type " + coltype + " trying to cast it to " + javaType + " disclimer value might be null for this column");
                                    mapColumns.append(",").append(modifiedName).append("=").append(javaType);
                                }
                            }
                            if (splitByformat != null && splitBy_key_derive_column) {
                                if (isAuditColumnSplit) {
                                    // An audit-based split column cannot be built in this path.
                                    // The IWException thrown here is caught below and rethrown
                                    // wrapped in a new IWException.
                                    throw new IWException("Audit column split is not supported");
                                } else {
                                    String parent_column = (String) col.get("parent_col");
                                    query.append(",CAST(TO_CHAR(\"").append(parent_column).append("\", '").append(splitByformat).append("') as INT) as \"").append(modifiedName.toUpperCase()).append("\"");
                                }
                            } else {
                                // sqlType drives getColumnAddStatement: XMLType is read through
                                // getClobVal(), and under cdc-log BLOB and CLOB are replaced by
                                // empty values.
                                Integer sqlType = col.getInt("sqlType");
                                if (maskData) {
                                    String replaceRegexPattern = (String) maskedColumnObject.get("replace_pattern");
                                    if (replaceRegexPattern == null) {
                                        LOGGER.warn("The replace pattern needs to be specified. No masking will be performed.");
                                        query.append(getColumnAddStatement(originalName, modifiedName, syncType, sqlType));
                                    } else if (maskType.equalsIgnoreCase("fixed")) {
                                        String replacePattern = (String) maskedColumnObject.get("replace_pattern");
                                        LOGGER.info("Replacing the entire column with a fixed value i.e: " + replacePattern);
                                        query.append(DataMaskingUtils.getOracleFixedMaskedColumnAddStatement(originalName,
                                                modifiedName, syncType, replacePattern));
                                    } else if (maskType.equalsIgnoreCase("Regex-based")) {
                                        String find_pattern = (String) maskedColumnObject.get("find_pattern");
                                        LOGGER.info("The regular expression to search for is: " + find_pattern);
                                        LOGGER.info("Replacing the found regular expression with: " + replaceRegexPattern);
                                        query.append(DataMaskingUtils.getOracleRegexMaskedColumnAddStatement(originalName, modifiedName, syncType, sqlType,
                                                find_pattern, replaceRegexPattern));
                                    }
                                } else {
                                    query.append(getColumnAddStatement(originalName, modifiedName, syncType, sqlType));
                                }
                            }
                        }
                    }
                    // Closes the inner select with FROM "schema"."table" and aliases it with the
                    // quoted table name. The outer "select * from (" therefore selects from this
                    // alias.
                    query.append(" from \"").append(dbSchema).append("\".\"").append(tableName).append("\" ) ").append("\"").append(tableName).append("\"");
                }

                if (!isCDC) {
                    // Stores the chunk condition for the where clause. This block is inside the
                    // non-CDC branch, so here it always runs.
                    sqoopParams.put("chunkWhereClause", getChunkWhereClause(chunk, syncType, loadTime, tableObjFromMongo, sqoopParams));
                }
                if (mapColumns != null && mapColumns.length() > 0) {
                    if (mapColumns.charAt(mapColumns.length() - 1) == ',')
                        mapColumns = new StringBuilder().append(mapColumns.substring(0, mapColumns.length() - 1));
                    sqoopParams.put("mapcolumns", mapColumns.toString());
                } else {
                    sqoopParams.put("mapcolumns", null);
                }
                // Appends the chunk condition, the crawl filter for the sync types that use one,
                // and $CONDITIONS, which Sqoop replaces with each mapper's split range.
                query = new StringBuilder().append(getWhereClauseAddedQueryForSqoop(query.toString(), sqoopParams, tableObjFromMongo, syncType));
                // extract_row_limit adds AND ROWNUM<=n after $CONDITIONS; 0, the default, means no
                // limit.
                int sqoopLimit = IngestionConfig.getIntFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "extract_row_limit", 0);
                if(sqoopLimit > 0) {
                    query.append(" AND ROWNUM<=").append(sqoopLimit);
                }
            }
            // Runs for every branch. For cdc-log it publishes either null or "SQL_REDO=String",
            // and for full loads it writes the same value again.
            if (mapColumns != null && mapColumns.length() > 0) {
                if (mapColumns.charAt(mapColumns.length() - 1) == ',')
                    mapColumns = new StringBuilder().append(mapColumns.substring(0, mapColumns.length() - 1));
                sqoopParams.put("mapcolumns", mapColumns.toString());
            } else {
                sqoopParams.put("mapcolumns", null);
            }
        } catch (Exception e) {
            LOGGER.error("Error while generating query", e);
            throw new IWException("Error while generating query", e);
        }
        return query.toString();
    }

    /**
     * Returns the SELECT MIN/MAX that bounds Sqoop's split range for log-based CDC. sourceId,
     * startTime and loadTime do not change the text.
     */
    private String getLogBasedCDCBoundingQuery(String dbSchema, String tableName, boolean useTempTableApproach, String sourceId, String startTime, String loadTime, ObjectId tableId, String tempDBNAme) {
        String boundingQuery = "";
        if (useTempTableApproach) {
            String grpId = CrawlUtils.getSubEntityID(jobId);
            String tempTableName = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(),
                    "temp_log_table_name", IWConstants.TEMP_LOG_TABLE_NAME) + grpId;
            String splitByColumn = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(),
                    "log_based_split_by_column", IWConstants.LOG_BASED_CDC_SPLIT_BY_COLUMN);
            // Temp-table form: MIN/MAX of the configured split column over this group's temp log
            // table. The schema name is compared as given, while the table name is upper-cased.
            boundingQuery = "select MIN(" + splitByColumn + "), MAX(" + splitByColumn + ") FROM \"" + tempDBNAme
                    + "\"." + tempTableName + " where seg_owner = '" + dbSchema + "' AND table_name = '"
                    + tableName.toUpperCase() + "'";
        } else {
            // Direct LogMiner form: MIN/MAX of scn for this owner and table, limited to INSERT,
            // DELETE and UPDATE rows. Both owner and table names are upper-cased.
            boundingQuery = "SELECT MIN(scn), MAX(scn) FROM sys.v_$logmnr_contents WHERE seg_owner = '"
                    + dbSchema.toUpperCase() + "' AND TABLE_NAME = '" + tableName.toUpperCase() + "'" + " AND OPERATION IN ('INSERT', 'DELETE', 'UPDATE') ";
        }
        return boundingQuery;
    }

    /**
     * Builds the log-based CDC SELECT. The incoming query argument is replaced by an empty string,
     * so the result holds only log rows. Each form places $CONDITIONS in the innermost where, so
     * Sqoop's split predicate filters raw log rows before any grouping.
     */
    private String getLogBasedCDCQuery(String dbSchema, boolean mapDateToTimestamp, String tableName, String query,
                                       boolean useTempTable, boolean isWideTable, String sourceId, String loadTime, Map<String, String> sqoopParams,
                                       ObjectId tableId, String tempDBNAme) {
        // The concat order and the control-character switch are constants here, not per-table
        // settings.
        String concat_order = IWConstants.LOG_BASED_CDC_LOG_CONCAT_ORDER;
        boolean clean_control_char = IWConstants.ORACLE_LOG_BASED_CDC_CLEAN_CONTROL_CHARACTERS;
        query = "";

        // When USE_UDF_FOR_WIDE_TABLE_CONCAT is on, redo pieces are joined by the function text in
        // WIDE_TABLE_CONCAT_UDF_NAME instead of the built-in xmlagg form.
        boolean useUDFForConcat = IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(),
                "USE_UDF_FOR_WIDE_TABLE_CONCAT", false);

        String concatMethodName = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(),
                "WIDE_TABLE_CONCAT_UDF_NAME", "stragg(sql_redo_record(sql_redo,query_order))");

        boolean addInnerSelectQueryParallelism = IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(),
                tableId.toHexString(), "ADD_LOG_BASED_SELECT_QUERY_PARALLELISM", IWConstants.ADD_LOG_BASED_SELECT_QUERY_PARALLELISM);

        int selectQueryParallelismFactor = IngestionConfig.getIntFromTable(IngestionGlobalParams.getJobObject(),
                tableId.toHexString(), "SELECT_QUERY_PARALLELISM_FACTOR", 1);

        if (useTempTable) {
            // The temp log table name is the configured base name followed by the job's sub-entity
            // id, so each group reads its own table.
            String grpId = CrawlUtils.getSubEntityID(jobId);
            String tempTableName = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(),
                    "temp_log_table_name", IWConstants.TEMP_LOG_TABLE_NAME) + grpId;
            ProgressUtil.addToJobSummary(jobId, IWJob.JOB_TYPE.CRAWL.name(),
                    "Temp table created successfully");

            // Wide table: several redo rows of one change are grouped by rs_id, scn, table,
            // operation, time, status, owner and ssn, and their sql_redo is concatenated into one
            // value.
            if (isWideTable) {
                query = query + "select rs_id,scn,table_name,op as operation";
                if (mapDateToTimestamp) {
                    query = query + ",CAST(cdctimestampcol as TIMESTAMP) as "
                            + "cdcdate";
                } else {
                    query = query + ",CAST(cdctimestampcol as date) as "
                            + "cdcdate";
                }
                query = query + ",CAST(cdctimestampcol as TIMESTAMP) as "
                        + "cdctimestamp" + ",status";
                // In the UDF branch, the configured expression stands in for the sql_redo column
                // as given, arguments included.
                if (useUDFForConcat) {
                    query = query
                            + "," + concatMethodName + " as sql_redo";
                } else {
                    // The xmlagg form wraps each redo piece in an XML element, aggregates them in
                    // ROWNUM order, extracts the text as a CLOB, and dbms_xmlgen.convert with mode
                    // 1 decodes entities back. The variant below first strips control characters
                    // with regexp_replace.
                    if (clean_control_char) {
                        query = query
                                + ",dbms_xmlgen.convert(xmlagg(XMLELEMENT(E,regexp_replace( sql_redo, '[[:cntrl:]]', '')||'') order by ROWNUM "+concat_order+").extract('//text()').getclobval() ,1) as sql_redo";
                    } else {
                        query = query + ",dbms_xmlgen.convert(xmlagg(XMLELEMENT(E,sql_redo||'') order by ROWNUM "+concat_order+").extract('//text()').getclobval() ,1) as sql_redo";
                    }
                }
                query = query
                        + ",seg_owner,ssn from ( ";
                if (addInnerSelectQueryParallelism) {
                    query = query + "SELECT /*+ PARALLEL(" + selectQueryParallelismFactor + ") */ rs_id,scn,table_name,operation as op,";
                } else {
                    query = query + "SELECT rs_id,scn,table_name,operation as op,";
                }
                // Reads the temp log table, filtered on owner and upper-cased table name; the
                // owner is compared as given in this form.
                query = query + "CAST(tscolumn as TIMESTAMP) as cdctimestampcol,status,sql_redo,seg_owner,ssn,query_order FROM \""
                        + tempDBNAme + "\"." + tempTableName + " where seg_owner = '" + dbSchema
                        + "' AND table_name = '" + tableName.toUpperCase() + "'";
                // With the UDF, the inner rows are ordered by query_order and concat_order so that
                // redo pieces reach the aggregate in sequence.
                if(useUDFForConcat) {
                    query = query + " AND  $CONDITIONS order by query_order "+concat_order+" ) ";
                } else {
                    query = query + " AND  $CONDITIONS ) ";
                }
                query = query + "GROUP BY rs_id,scn,table_name,op,cdctimestampcol,status,seg_owner,ssn";

            } else if (mapDateToTimestamp) {
                query = query + "SELECT scn,table_name,operation,CAST(tscolumn as TIMESTAMP) as "
                        + "cdcdate" + ",CAST(tscolumn as TIMESTAMP) as "
                        + "cdctimestamp" + ",status,sql_redo,seg_owner,ssn FROM \"" + tempDBNAme + "\"." + tempTableName
                        + " where seg_owner = '" + dbSchema.toUpperCase()
                        + "' AND table_name = '" + tableName.toUpperCase() + "' AND $CONDITIONS ";
            } else {
                query = query + "SELECT scn,table_name,operation,CAST(tscolumn as date) as "
                        + "cdcdate" + ",CAST(tscolumn as TIMESTAMP) as "
                        + "cdctimestamp" + ",status,sql_redo,seg_owner,ssn FROM \"" + tempDBNAme + "\"." + tempTableName
                        + " where seg_owner = '" + dbSchema.toUpperCase()
                        + "' AND table_name = '" + tableName.toUpperCase() + "' AND $CONDITIONS ";
            }
        } else {
            // Direct LogMiner source: the same grouped shape as the wide-table form, reading
            // sys.v_$logmnr_contents and its timestamp column.
            if (mapDateToTimestamp) {
                query = query + "select rs_id,scn,table_name,op as operation,CAST(cdctimestampcol as TIMESTAMP) as "
                        + "cdcdate" + ",CAST(cdctimestampcol as TIMESTAMP) as "
                        + "cdctimestamp" + ",status";
            } else {
                query = query + "select rs_id,scn,table_name,op as operation,CAST(cdctimestampcol as date) as "
                        + "cdcdate" + ",CAST(cdctimestampcol as TIMESTAMP) as "
                        + "cdctimestamp" + ",status";
            }
            // In the direct LogMiner form with DATE mapping off, "(sql_redo)" is appended after
            // the configured UDF text; with mapping on, the text is used as given.
            if (useUDFForConcat) {
                if (mapDateToTimestamp) {
                    query = query
                            + "," + concatMethodName + " as sql_redo";
                } else {
                    query = query
                            + "," + concatMethodName + "(sql_redo) as sql_redo";
                }
            } else {
                if (clean_control_char) {
                    query = query
                            + ",dbms_xmlgen.convert(xmlagg(XMLELEMENT(E,regexp_replace( sql_redo, '[[:cntrl:]]', '')||'') order by ROWNUM "+concat_order+").extract('//text()').getclobval() ,1) as sql_redo";
                } else {
                    query = query + ",dbms_xmlgen.convert(xmlagg(XMLELEMENT(E,sql_redo||'') order by ROWNUM "+concat_order+").extract('//text()').getclobval() ,1) as sql_redo";
                }
            }
            // The two LogMiner tails differ only in spacing; both group the same columns used in
            // the wide temp-table form.
            if (mapDateToTimestamp) {
                query = query
                        + ",seg_owner,ssn from ( SELECT rs_id,scn,table_name,operation as op,CAST(timestamp as TIMESTAMP) as cdctimestampcol,status,sql_redo,seg_owner,ssn FROM sys.v_$logmnr_contents where seg_owner = '"
                        + dbSchema.toUpperCase() + "' AND table_name = '"
                        + tableName.toUpperCase() + "'  AND  $CONDITIONS ) GROUP BY rs_id,scn,table_name,op,cdctimestampcol,status,seg_owner,ssn";
            } else {
                query = query
                        + ",seg_owner,ssn from ( SELECT rs_id,scn,table_name,operation as op,CAST(timestamp as TIMESTAMP) as cdctimestampcol,status,sql_redo,seg_owner,ssn FROM sys.v_$logmnr_contents where seg_owner = '"
                        + dbSchema.toUpperCase() + "' AND table_name = '"
                        + tableName.toUpperCase() + "'"
                        + " AND  $CONDITIONS ) GROUP BY rs_id,scn,table_name,op,cdctimestampcol,status,seg_owner,ssn";
            }
        }
        return query;
    }

    /**
     * Adds a partition column derived from parent_col with TO_CHAR and the given format, keeping
     * the modified name's case. An audit-based partition column is refused with IWException.
     */
    private String processDerivedPartitionCol(String query, BasicDBObject col, String modifiedName, String format, Boolean isAuditColumn) {
        if (isAuditColumn) {
            throw new IWException("Audit column partition is not supported");
        } else {
            String parent_column = (String) col.get("parent_col");
            query = query + ",TO_CHAR(\"" + parent_column + "\", '" + format + "') as \"" + modifiedName + "\"";
        }

        return query;
    }

    /**
     * Converts a zoned value with AT TIME ZONE into the table's iw_target_timezone, "gmt" by
     * default. For example, a column TS gets ,"TS" at time zone 'gmt' as "TS".
     */
    private String processTimestampWithTimezone(String query, String originalName, String modifiedName, String tableId) {
        String targetTimezone = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId, "iw_target_timezone", "gmt");
        query = query + ",\"" + originalName + "\" at time zone '" + targetTimezone + "' as \"" + modifiedName + "\" ";
        return query;
    }

    /**
     * Appends the fixed set of ZIW_* audit columns to the query text. The caller's start
     * expressions feed the source start columns, the load time feeds target start, and
     * END_DATE_STRING or END_TIMESTAMP_STRING feed the four end columns. OGG changes the SCN,
     * start timestamp and status flag.
     */
    private String getAuditColumnQualifiedConstruct(String startDateString, String startTimestampString, String query,
                                                    String dateString, String timeStampString, String scnVal, boolean mapDateToTimestamp, String syncType, String tableId) {
        String statusFlag = "'I'";
        String dmlCol = null;
        String refreshCol = null;
        String sequenceNoCol = null;
        // An OGG full load, outside CDC, writes 0 as ZIW_SCN.
        if (syncType.equalsIgnoreCase("cdc-ogg") && !isCDC) {
            scnVal = "0";
        }
        // OGG CDC reads its change metadata from table-configurable columns: DML_COL (default
        // SOURCE_DML_TYPE), OGG_REFRESH_COL (default REFRESH_DATETIME) and SEQUENCE_NO_COL
        // (default CSN). The sequence column becomes ZIW_SCN.
        if (syncType.equalsIgnoreCase("cdc-ogg") && isCDC) {
            dmlCol = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId, "DML_COL",
                    "SOURCE_DML_TYPE");
            refreshCol = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId,
                    "OGG_REFRESH_COL", "REFRESH_DATETIME");
            sequenceNoCol = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId,
                    "SEQUENCE_NO_COL", "CSN");
            scnVal = sequenceNoCol;
            // The status flag becomes the first character of the DML column; Oracle treats a
            // SUBSTR start of 0 as 1. The OGG start timestamp is replaced with one built from the
            // refresh column, overriding the value the caller passed.
            statusFlag = "cast(SUBSTR(\"" + dmlCol + "\",0,1) as varchar(1))";
            startTimestampString = "to_timestamp(to_char(" + refreshCol + ",'" + IWConstants.oracleDateTimeFormat + "'),'"
                    + IWConstants.oracleDateTimeFormat + "')";
        }
        // With DATE mapping, all target and end values are TIMESTAMPs. Otherwise the target start
        // date and the source and target end dates use DATE formats.
        if (mapDateToTimestamp)
            return query + " 'null' as " + "ZIW_ROW_ID" + "," + scnVal + " as " + "ZIW_SCN" + "," + startDateString
                    + " as " + "ZIW_SOURCE_START_DATE" + "," + startTimestampString
                    + " as " + "ZIW_SOURCE_START_TIMESTAMP" + ",to_timestamp('" + timeStampString
                    + "', '" + IWConstants.oracleDateTimeFormat + "') as " + "ZIW_TARGET_START_TIMESTAMP"
                    + ",to_timestamp('" + timeStampString
                    + "', '" + IWConstants.oracleDateTimeFormat + "') as " + "ZIW_TARGET_START_DATE"
                    + ",to_timestamp('" + IWConstants.END_TIMESTAMP_STRING + "', '" + IWConstants.oracleDateTimeFormat + "') as " + "ZIW_SOURCE_END_DATE"
                    + ",to_timestamp('" + IWConstants.END_TIMESTAMP_STRING + "', '" +IWConstants.oracleDateTimeFormat + "') as " + "ZIW_SOURCE_END_TIMESTAMP"
                    + ",to_timestamp('" + IWConstants.END_TIMESTAMP_STRING + "', '" +IWConstants.oracleDateTimeFormat + "') as " + "ZIW_TARGET_END_DATE"
                    + ",to_timestamp('" + IWConstants.END_TIMESTAMP_STRING + "', '" + IWConstants.oracleDateTimeFormat + "') as " + "ZIW_TARGET_END_TIMESTAMP"
                    + ",'true' as " + "ZIW_ACTIVE" + ",'false' as " + "ZIW_IS_DELETED"
                    + "," + statusFlag + " as " + "ZIW_STATUS_FLAG";
        return query + " 'null' as " + "ZIW_ROW_ID" + "," + scnVal + " as " + "ZIW_SCN" + "," + startDateString
                + " as " + "ZIW_SOURCE_START_DATE" + "," + startTimestampString
                + " as " + "ZIW_SOURCE_START_TIMESTAMP" + ",to_timestamp('" + timeStampString
                + "', '" + IWConstants.oracleDateTimeFormat + "') as " + "ZIW_TARGET_START_TIMESTAMP"
                + ",to_date('" + dateString
                + "', '" + IWConstants.oracleDateTimeFormatSecOnly + "') as " + "ZIW_TARGET_START_DATE"
                + ",to_date('" + IWConstants.END_DATE_STRING + "', '" + IWConstants.oracleDateFormat + "') as " + "ZIW_SOURCE_END_DATE"
                + ",to_timestamp('" + IWConstants.END_TIMESTAMP_STRING + "', '" +IWConstants.oracleDateTimeFormat + "') as " + "ZIW_SOURCE_END_TIMESTAMP"
                + ",to_date('" + IWConstants.END_DATE_STRING + "', '" + IWConstants.oracleDateFormat + "') as " + "ZIW_TARGET_END_DATE"
                + ",to_timestamp('" + IWConstants.END_TIMESTAMP_STRING + "', '" + IWConstants.oracleDateTimeFormat + "') as " + "ZIW_TARGET_END_TIMESTAMP"
                + ",'true' as " + "ZIW_ACTIVE" + ",'false' as " + "ZIW_IS_DELETED"
                + "," + statusFlag + " as " + "ZIW_STATUS_FLAG";
    }

    /**
     * Builds the where text that getWhereClauseAddedQueryForSqoop extends. Without a chunk it adds
     * only the CDC upper bound; with a chunk it equates the chunk column, formatted by TO_CHAR
     * when a derive function is set, to the chunk value, and then adds the CDC bound with "and".
     */
    private String getChunkWhereClause(Chunk chunk, String syncType, String loadTime, DBObject tableObjectFromMongo,
                                       Map<String, String> sqoopParams) {
        StringBuilder where = new StringBuilder();
        String escapeChar = "\"";
        // Without a chunk, timestamp-column CDC needs a non-null loadTime and batch-id needs
        // maxBatchId in params. In every other case it returns "", which the where helpers treat
        // as no chunk clause.
        if (chunk == null) {
            // For timestamp CDC, add a where clause for new records
            if (syncType.equalsIgnoreCase("cdc-timestamp-column") && (loadTime != null)) {
                where.append(" where (ZIW_SOURCE_START_TIMESTAMP <= to_timestamp('").append(loadTime).append("','").append(IWConstants.oracleDateTimeFormat).append("')");
                // The builder still has the opening parenthesis unclosed when it is handed to
                // CrawlUtils.fetchNullTimestampedRecords, which extends it in place before the
                // text is returned.
                CrawlUtils.fetchNullTimestampedRecords(tableObjectFromMongo, where,this.getDBType());

                return where.toString();
            } else if (syncType.equalsIgnoreCase("cdc-batch-id") && sqoopParams.get("maxBatchId") != null) {
                DBObject confObj = (DBObject) tableObjectFromMongo.get("ingestion_configuration");
                String batchIdColName = (String) confObj.get("batch_id_cdc_column");
                String origBatchIdColName = QueryUtils.getOriginalColumnName(tableObjectFromMongo, batchIdColName);
                where.append(" where (" + escapeChar + origBatchIdColName + escapeChar + " <= ").append(sqoopParams.get("maxBatchId")).append(")");
                return where.toString();
            } else
                return "";
        }

        where.append(" where ");
        // A derived chunk compares TO_CHAR(column, format); a plain chunk compares the quoted
        // column itself.
        if (chunk.getDeriveFunction() != null && !chunk.getDeriveFunction().isEmpty()) {
            where.append(" TO_CHAR(\"").append(chunk.getChunkColumn())
                    .append("\", '").append(chunk.getFormat()).append("') ");
        } else {
            where.append("\"").append(chunk.getChunkColumn()).append("\" ");
        }
        // A null chunk value matches with IS NULL. Other values are compared as quoted strings
        // with single quotes doubled; for example, it's becomes 'it''s'.
        if (chunk.getChunkValue() == null) {
            where.append("IS NULL ");
        } else {
            where.append(" = '").append(String.valueOf(chunk.getChunkValue()).replace("'", "''"))
                    .append("' ");
        }

        // The same CDC upper bounds as above, joined to the chunk condition with "and". The
        // timestamp bound is added here even when loadTime is null.
        if (syncType.equalsIgnoreCase("cdc-timestamp-column")) {
            where.append(" and ZIW_SOURCE_START_TIMESTAMP <= to_timestamp('").append(loadTime).append("','").append(IWConstants.oracleDateTimeFormat).append("')");
        } else if (syncType.equalsIgnoreCase("cdc-batch-id") && sqoopParams.get("maxBatchId") != null) {
            DBObject confObj = (DBObject) tableObjectFromMongo.get("ingestion_configuration");
            String batchIdColName = (String) confObj.get("batch_id_cdc_column");
            String origBatchIdColName = QueryUtils.getOriginalColumnName(tableObjectFromMongo, batchIdColName);
            where.append(" and (" + escapeChar + origBatchIdColName + escapeChar + " <= ").
                    append(sqoopParams.get("maxBatchId")).append(")");
        }
        return where.toString();

    }

    /**
     * Appends the chunk where clause with "and", or " where " when there is none, followed by
     * $CONDITIONS and no crawl filter. For example, with no chunk clause "...alias" becomes
     * "...alias where  $CONDITIONS".
     */
    public String getWhereClauseAddedQueryWithoutFilterQueryForSqoop(String query, Map<String, String> params) {
        String conditionString = "";
        String whereClause = params.get("chunkWhereClause");
        LOGGER.debug("WhereClause :" + whereClause);
        if (whereClause != null && !whereClause.isEmpty()) {
            whereClause += " and ";
        } else {
            whereClause = " where ";
        }
        conditionString = whereClause + " $CONDITIONS";
        query += conditionString;
        return query;
    }

    /**
     * Like the method above, but for full-load, cdc-query, batch-id and timestamp-column it also
     * inserts the table's crawl filter. For example, chunk " where "R" = 'EU' " and filter A>1
     * give " where "R" = 'EU'  and A>1 and  $CONDITIONS".
     */
    public String getWhereClauseAddedQueryForSqoop(String query, Map<String, String> params, DBObject tableObj, String syncType) {
        String filterCond = "";
        // cdc-log, OGG and a null syncType never get the crawl filter.
        if ((syncType != null) && (syncType.equalsIgnoreCase("full-load") || syncType.equalsIgnoreCase("cdc-query")
                || syncType.equalsIgnoreCase("cdc-batch-id") || syncType.equalsIgnoreCase("cdc-timestamp-column"))) {
            boolean isFilterEnabled = IWUtil.checkWhetherFilterConditionIsPresent(tableObj);
            if (isFilterEnabled) {
                filterCond = IWUtil.getCrawlFilterCondition(tableObj);
            }
            if (StringUtils.isNotEmpty(filterCond)) {
                filterCond += " and ";
            }
        }
        String conditionString = "";
        // The text always ends in $CONDITIONS, which Sqoop requires in a free-form query and
        // replaces with each split's range.
        String whereClause = params.get("chunkWhereClause");
        LOGGER.debug("WhereClause :" + whereClause);
        if (whereClause != null && !whereClause.isEmpty()) {
            whereClause += " and ";
        } else {
            whereClause = " where ";
        }
        conditionString = whereClause + filterCond + " $CONDITIONS";
        query += conditionString;
        return query;
    }

    /**
     * Builds the query-based CDC source: the table joined to an external audit table on the join
     * column, keeping only audit rows with a timestamp at or before loadTime. The audit timestamp
     * is carried out as ZIW_REC_ADD_TS.
     */
    private String getInnerQuery(String dbSchema, String loadTime, String tableName, DBObject origTabObj, DBObject confObj) {
        String auditTableSchema = (String) confObj.get("external_audit_schema");
        String auditTable = (String) confObj.get("external_audit_table");
        String joinColumn = (String) confObj.get("external_audit_join_column");
        String auditTsColumn = (String) confObj.get("external_audit_timestamp_column");
        String insertJoinColumn = (String) confObj.get("query_insert_column");
        String updateJoinColumn = (String) confObj.get("query_update_column");
        insertJoinColumn = QueryUtils.getOriginalColumnName(origTabObj, insertJoinColumn);
        updateJoinColumn = QueryUtils.getOriginalColumnName(origTabObj, updateJoinColumn);

        boolean queryInsertEnabled = false;
        boolean queryUpdateEnabled = false;
        if (confObj.containsField("query_insert_enabled")) {
            queryInsertEnabled = (Boolean) confObj.get("query_insert_enabled");
        }
        if (confObj.containsField("query_update_enabled")) {
            queryUpdateEnabled = (Boolean) confObj.get("query_update_enabled");
        }

        // When only updates are enabled, the join uses the update column in place of the insert
        // column; in every other case the insert column is used.
        if (!(queryInsertEnabled) && queryUpdateEnabled) {
            insertJoinColumn = updateJoinColumn;
        }

        return "select A.*,B.\"" + auditTsColumn + "\" AS ZIW_REC_ADD_TS from \"" + dbSchema + "\".\"" + tableName + "\" A JOIN " +
                "(select \"" + joinColumn + "\",\"" + auditTsColumn + "\" from \"" + auditTableSchema + "\".\"" + auditTable + "\" where \"" + auditTsColumn + "\" <= " +
                "to_timestamp('" + loadTime + "','" + IWConstants.oracleDateTimeFormat + "')) B ON A.\"" + insertJoinColumn + "\" = B.\"" + joinColumn + "\"";
    }

    /**
     * Builds a select for a schema patch. It keeps natural-key columns, non-derived partition-key
     * columns, the split key where needed, and regex-derived parent columns, then adds every new
     * column, all from the stored table.
     */
    @Override
    public String getSchemaDeltaQuery(DBObject tableObjectFromJob, Map<String, String> sqoopParams, String dbSchema,
                                      Chunk chunk, HashMap<String, DBObject> newColumns) {
        StringBuilder query = new StringBuilder("select * from(select  'null' as ZIW_ROW_ID");
        DBObject origtableObjFromMongo = store.getObjectById("tables", (ObjectId) tableObjectFromJob.get("_id"));
        String tableName = DBUtils.getTableName(origtableObjFromMongo, dbSchema);
        DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
        String syncType = (String) confObj.get("sync_type");
        List<String> naturalKeyComponents = IWUtil.naturalKeyFromTable(tableObjectFromJob);
        List<String> partitionKeyComponents = IWUtil.partitionKey(tableObjectFromJob);
        String splitKey = QueryUtils.getSplitByKey(tableObjectFromJob);
        BasicDBList columnList = (BasicDBList) origtableObjFromMongo.get("source_columns");
        String regexJsonString = null;
        // regex_derived_columns is a JSON array. A value that does not parse ends the method with
        // IllegalArgumentException, while an absent or empty value leaves the array empty.
        if (sqoopParams.containsKey("regex_derived_columns")) {
            regexJsonString = sqoopParams.get("regex_derived_columns");
        }
        JSONArray regexDerivedColumns = new JSONArray();
        JSONParser parser = new JSONParser();

        try {
            if (regexJsonString != null && !regexJsonString.isEmpty())
                regexDerivedColumns = (JSONArray) parser.parse(regexJsonString);
        } catch (org.json.simple.parser.ParseException pe) {
            throw new IllegalArgumentException("cannot parse : " + regexJsonString, pe);
        }
        DBObject tableObjectFromMongo = store.getObjectById("tables", (ObjectId) tableObjectFromJob.get("_id"));
        CrawlUtils.addDerivedSplitColumnIfNeeded(tableObjectFromJob, tableObjectFromMongo, columnList, jobId);
        Iterator column = columnList.iterator();
        while (column.hasNext()) {
            BasicDBObject col = (BasicDBObject) column.next();
            if (QueryUtils.shouldColumnBeAddedToQuery(col)) {
                String originalName = (String) col.get("origName");
                String modifiedName = (String) col.get("name");
                boolean columnAdded = false;
                // Natural-key columns are matched on either name and are always kept.
                if (!naturalKeyComponents.isEmpty()
                        && (naturalKeyComponents.contains(modifiedName)
                        || naturalKeyComponents.contains(originalName))) {
                    query.append(",\"").append(originalName).append("\" as \"").append(modifiedName).append("\" ");
                    columnAdded = true;
                }
                // Partition-key columns are kept only when the column has neither a
                // partition_key_derive_column nor an isAuditColumn field, so derived partition
                // values are not re-selected.
                if (!CollectionUtils.isEmpty(partitionKeyComponents) && !columnAdded
                        && (partitionKeyComponents.contains(modifiedName)
                        || partitionKeyComponents.contains(originalName))
                        && (!col.containsField("partition_key_derive_column") && !col.containsField("isAuditColumn"))) {
                    query.append(",\"").append(originalName).append("\" as \"").append(modifiedName).append("\" ");
                    columnAdded = true;
                }
                // Comparing lengths shows whether addSplitByKeyToSchemaDeltaQuery added the split
                // column, which keeps the regex loop from adding it twice.
                int lengthBeforeSplit = query.length();
                // The split key is added when no partition key exists, or when it is not itself
                // one of the partition keys, matched case-insensitively.
                if (CollectionUtils.isEmpty(partitionKeyComponents) && !columnAdded) {
                    query = new StringBuilder().append(addSplitByKeyToSchemaDeltaQuery(query.toString(), splitKey, col, originalName, modifiedName));
                } else if (!StringUtils.isEmpty(splitKey) && !CollectionUtils.isEmpty(partitionKeyComponents)
                        && !IWUtil.containsIgnoreCase(partitionKeyComponents, splitKey) && !columnAdded) {
                    query = new StringBuilder().append(addSplitByKeyToSchemaDeltaQuery(query.toString(), splitKey, col, originalName, modifiedName));
                }
                columnAdded = columnAdded || query.length() > lengthBeforeSplit;
                // A column that is the parent of a regex-derived column is kept if nothing above
                // added it. The break stops after the first match, so it appears at most once.
                for (int i = 0; i < regexDerivedColumns.size(); i++) {
                    JSONObject jsonObject = (JSONObject) regexDerivedColumns.get(i);
                    String parent_col_name = jsonObject.get("parent_col").toString();
                    if (parent_col_name.equals(col.get("name")) && !columnAdded) {
                        query.append(",\"").append(originalName).append("\" as \"").append(modifiedName).append("\" ");
                        break;
                    }
                }
            }
        }

        //Adding new Columns to Schema
        for (String colName : newColumns.keySet()) {
            // New columns from the source are appended in map iteration order: zoned types are
            // converted to the table's target time zone, and all other columns go through
            // getColumnAddStatement.
            DBObject newColumnFromSource = newColumns.get(colName);
            String originalName = (String) newColumnFromSource.get("origName");
            String modifiedName = (String) newColumnFromSource.get("name");
            String coltype = (String) newColumnFromSource.get("type");
            if (coltype.equalsIgnoreCase("TIMESTAMP WITH TIME ZONE") || coltype.equalsIgnoreCase("TIME WITH TIME ZONE")) {
                ObjectId tableId = (ObjectId) origtableObjFromMongo.get("_id");
                String targetTimezone = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toHexString(),
                        "iw_target_timezone", "gmt");
                query.append(",\"").append(originalName).append("\" at time zone '").append(targetTimezone).append("' as \"").append(modifiedName).append("\" ");
            } else {
                Integer sqlType = (Integer) newColumnFromSource.get("sqlType");
                query.append(getColumnAddStatement(originalName, modifiedName, syncType, sqlType));
            }
        }

        // Closes the inner select over "schema"."table", using the same alias form as the
        // full-load query.
        query.append(" from \"").append(dbSchema).append("\".\"").append(tableName).append("\") ").append("\"").append(tableName).append("\"");

        LOGGER.info("Oracle Schema change query : " + query);
        return query.toString();
    }

    /**
     * Adds the column only when it is the split key, matched on either name ignoring case. A
     * derived split column is cast from TO_CHAR(parent_col, format) to INT under an upper-cased
     * alias, and an audit-based one is refused with IWException.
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
            if (splitByformat != null && splitBy_key_derive_column) {
                if (isAuditColumnSplit) {
                    throw new IWException("Derive from audit column is not supported");
                } else {
                    String parent_column = (String) col.get("parent_col");
                    query = query + ",CAST(TO_CHAR(\"" + parent_column + "\", '" + splitByformat + "') as INT) as \"" + modifiedName.toUpperCase() + "\"";
                }
            } else
                query = query
                        + ",\"" + originalName
                        + "\" as \"" + modifiedName + "\" ";
        }
        return query;
    }

    /**
     * Runs a schema-patch extract. The query from params gets the chunk clause and $CONDITIONS but
     * no crawl filter, and the output goes to the table's schema-patch directory, not to a
     * caller-given target.
     */
    @Override
    public int importTableSchemaPatch(String aTableName, String schema, String sourceId, DBObject tableObjectFromJob, Map<String, String> params, HashMap<String, DBObject> newColumns, boolean isEncodePartition) throws IOException {
        String tableId = tableObjectFromJob.get("_id").toString();
        String query = params.get("query");
        DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
        store.getObjectById("tables", new ObjectId(tableId));
        String syncType = (String) confObj.get("sync_type");
        String fullQuery = getWhereClauseAddedQueryWithoutFilterQueryForSqoop(query, params);
        ObjectId tableIdObject = new ObjectId(tableId);
        boolean mapDateToTimestamp = QueryUtils.getOracleMapDateToTimestamp(confObj);
        // The patch directory depends on the table id and on isTPTorBCP as set in the constructor.
        String targetDir = IWUtil.getSchemaPatchTargetDir(tableIdObject, this.isTPTorBCP);
        String maxLogSequenceNumber = params.get("maxLogSequenceNumber");
        String numMappers = "1";
        if (params.containsKey("iw_noMappers")) {
            numMappers = params.get("iw_noMappers");
        }
        String mapColumns = params.get("mapcolumns");
        String boundingQuery = params.get("boundingQuery");
        return runSqoop(tableId, params, targetDir, syncType, fullQuery, mapColumns, boundingQuery,
                maxLogSequenceNumber, numMappers, isEncodePartition, mapDateToTimestamp, sourceId);
    }

    /**
     * Maps a derive-function name to its split format constant, for example "quarter" to
     * SPLIT_QUARTER_FORMAT. Names are matched case-sensitively, an unknown name returns null, and
     * a null argument throws NullPointerException.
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
     * Split columns built by the CAST(... as INT) expressions above are reported as NUMERIC,
     * matching getDataTypeForSplit.
     */
    @Override
    public Integer getSQLTypeForSplit() {
        return java.sql.Types.NUMERIC;
    }

    @Override
    public String getDataTypeForSplit() {
        return "NUMERIC";
    }

    /**
     * Returns the same path processor class name whatever the sync type or flag.
     */
    @Override
    public String getPathProcessor(String syncType, boolean isTPTorBCP){
        return "milerix.tools.mrcommons.CDCCatOnePathProcessor";
    }

    /**
     * Saves the given time as temp_cdc_watermark on the stored table by loading the document,
     * setting the field and updating it by _id.
     */
    private void addLastIngestedWatermark(DBObject tableObjectFromJob, String timeStampString) {
        store metadatastore = new store("");

        DBObject searchObj = new BasicDBObject();
        searchObj.put("_id", tableObjectFromJob.get("_id"));
        // Timestamp.valueOf accepts yyyy-[m]m-[d]d hh:mm:ss, which the yyyy-MM-dd HH:mm:ss text
        // from getQuery satisfies; other text throws IllegalArgumentException.
        Date targetEndDate = Timestamp.valueOf(timeStampString);
        DBObject modifiedtableObj = store.getObjectById("tables", (ObjectId) tableObjectFromJob.get("_id"));
        modifiedtableObj.put("temp_cdc_watermark", targetEndDate);
        LOGGER.info("Updating temp cdc watermark for the table : " + ((ObjectId) tableObjectFromJob.get("_id")).toHexString() + " with value " + targetEndDate);
        metadatastore.update("tables", modifiedtableObj, searchObj);
    }

    /**
     * Chooses the record processor for a sync type. Timestamp-column CDC picks a HiveStruct,
     * Oracle query-based or plain CDC processor by flags; cdc-query and batch-id use the full-load
     * processor; OGG uses its own. Batch-id is matched case-sensitively, and any other or empty
     * type returns null.
     */
    @Override
    public String getRecordProcessor(String syncType, boolean isTPTorBCP, boolean mapDateToTimestamp ) {
        if(syncType != null && !syncType.equals("")) {
            if(syncType.equalsIgnoreCase("cdc-timestamp-column")){
                if(isTPTorBCP) {
                    return "milerix.tools.cdc.HiveStructCDCRecordProcessor";
                } else if(mapDateToTimestamp){
                    return "milerix.tools.cdc.OracleQueryBasedCDCRecordProcessor";
                } else {
                    return "milerix.tools.cdc.CDCRecordProcessor";
                }
            }
            else if(syncType.equalsIgnoreCase("cdc-query")){
                return "milerix.tools.mrcommons.IWFullLoadRecordProcessor";
            }
            else if (syncType.equals("cdc-batch-id")) {
                return "milerix.tools.mrcommons.IWFullLoadRecordProcessor";
            } else if (syncType.equalsIgnoreCase("cdc-ogg")){
                return "milerix.tools.cdc.OggRecordProcessor";
            }
        }
        return null;
    }

    /**
     * The two-argument form returns null; the processor choice above is made only by the
     * three-argument form.
     */
    @Override
    public String getRecordProcessor(String syncType, boolean isTPTorBCP) {
        return null;
    }

    @Override
    public String getDBType() {
        return "ORACLE";
    }

    /**
     * Builds one ,"orig" as "alias" select item. Under cdc-log, BLOB and CLOB columns become
     * EMPTY_BLOB() or EMPTY_CLOB() and other types fall through. XMLType is read through
     * getClobVal(). A null sqlType throws NullPointerException.
     */
    private static String getColumnAddStatement(String originalName, String modifiedName, String syncType, Integer sqlType) {
        if (syncType.equalsIgnoreCase("cdc-log")) {
            if(sqlType.equals(java.sql.Types.BLOB))
                return ",EMPTY_BLOB() as \"" + modifiedName + "\"";
            else if (sqlType.equals(java.sql.Types.CLOB))
                return ",EMPTY_CLOB() as \"" + modifiedName + "\"";
        }
        if (sqlType.equals(java.sql.Types.SQLXML)) {
            return ",(\"" + originalName + "\").getClobVal() as \"" + modifiedName + "\" ";
        } else {
            return ",\"" + originalName + "\" as \"" + modifiedName + "\" ";
        }
    }
}
