/*
 * Builds SQL Server extraction queries from table metadata held in MongoDB and runs them either as
 * a Sqoop import or as a generated BCP script, returning that tool's status code. importTable
 * prepares the target directory and shapes the query by sync type, then hands off to fetchData,
 * which appends the where clause and chooses BCP or Sqoop. For cdc-query with both inserts and
 * updates enabled, it submits two fetches to a task executor. getQuery assembles the select list
 * with audit columns, masking and split-key derivation, and for non-CDC runs stores the chunk
 * filter in the params map under chunkWhereClause, where fetchData later reads it. Connection
 * settings, the job id and the CDC and BCP flags are set once by the constructor and read by every
 * method.
 */
package milerix.discovery.dbcrawler.rdbms.databases.sqlserver;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.dbcrawler.rdbms.utils.DBImport;
import milerix.discovery.dbcrawler.rdbms.utils.DBUtils;
import milerix.discovery.dbcrawler.rdbms.utils.IWDataTransfer;
import milerix.discovery.sqoop.SqoopUtil;
import milerix.discovery.utils.BCPScriptGenerator;
import milerix.discovery.utils.CrawlUtils;
import milerix.discovery.utils.DataMaskingUtils;
import milerix.discovery.utils.QueryUtils;
import milerix.discovery.utils.TaskListExecutor;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.model.RDBMSMappings;
import milerix.tools.mongodb.store;
import milerix.tools.utils.Chunk;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;
import milerix.tools.utils.IngestionFileSystemUtil;
import milerix.tools.utils.TptBcpShutdownHookHandler;

import java.io.IOException;
import java.sql.Timestamp;
import java.sql.Types;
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
 * SQL Server variant of DBImport; the connection fields, jobId, isCDC and isTPTorBCP it assigns
 * are not declared here, so they come from the superclass and are shared with its code.
 */
public class SQLServerImport extends DBImport {
    private final static Logger LOGGER = LoggerFactory.getLogger(SQLServerImport.class.getName());
    /**
     * Hadoop configuration handed to IWDataTransfer.runImport on every Sqoop run; it is fetched
     * once, at construction.
     */
    private Configuration conf;

    /**
     * url is stored twice, as url and as jdbc_str; runSqoop connects through jdbc_str and runBCP
     * passes url. dbUser and dbPassword become id and pw, which are passed to both tools.
     */
    public SQLServerImport(String url, String dbUser, String dbPassword, String driver, String jobId, boolean isCDC, boolean isTPTorBCP){
        this.url=url;
        this.driver=driver;
        this.id=dbUser;
        this.pw=dbPassword;
        this.jdbc_str=url;

        this.jobId=jobId;
        this.isCDC =isCDC;
        this.isTPTorBCP=isTPTorBCP;
        this.conf = IngestionFileSystemUtil.getConf();
    }

    /**
     * The isCDC and isTPTorBCP parameters shadow the instance fields, so each caller picks the
     * path explicitly. When isTPTorBCP is set, the script suffix is normally the MD5 hex of the
     * MapReduce job name. In CDC mode it becomes the fixed marker _insert_ or _update_, chosen by
     * isInsert. Every other case goes through the Sqoop path.
     */
    public int fetchData(String aTableName,String tableId,Map<String, String> params, String query,String targetDir, boolean isCDC, boolean isInsert, boolean isTPTorBCP,
                         DBObject tableObj, boolean isSchemaChanged, HashMap<String, DBObject> newColumns, boolean isEncodePartition) throws IOException {
        String mrJobName=params.get("mrJobName");
        String scriptSuffix=org.apache.commons.codec.digest.DigestUtils.md5Hex(mrJobName);
        if (isTPTorBCP){
            if(isCDC){
                if (isInsert)
                    scriptSuffix="_insert_";
                else
                    scriptSuffix="_update_";
            }
            // BCP gets the chunk filter appended as plain text with no $CONDITIONS token, because
            // no split substitution happens on that path.
            String fullQuery = getWhereClauseAddedQueryForBCP(query,params);
            return runBCP(aTableName,tableObj, fullQuery,targetDir,scriptSuffix,mrJobName,isSchemaChanged,newColumns);
        }
        String fullQuery = this.getWhereClauseAddedQueryForSqoop(query,params);
        // For an ECB source, nothing runs here: the finished query is stored in params under
        // dataFetchQuery for later use, and 0 is reported as success.
        if(CrawlHelper.isECBSource(IngestionGlobalParams.sourceObj)){
            LOGGER.info("Generated Query for ECB: "+fullQuery);
            params.put("dataFetchQuery",fullQuery);
            return 0;
        }
        return runSqoop(tableId,params,targetDir,fullQuery, params.get("mapcolumns"),isEncodePartition);
    }

    public int runBCP(String aTableName,DBObject tableObj, String fullQuery,String targetDir,String scriptSuffix,String jobName, boolean isSchemaChanged, HashMap<String, DBObject> newColumns){
        // Brackets the script run with a job-status record. The record is registered with the
        // shutdown hook handler before the run starts, so an interrupted process can still be
        // tracked.
        long startTime = System.currentTimeMillis();
        ObjectId mrjobId = IWUtil.addfakeTPTJobStatus(aTableName,jobId, jobName);
        TptBcpShutdownHookHandler.addJobToShutDown(mrjobId);
        BCPScriptGenerator bcpGen = new BCPScriptGenerator(jobId, url, id, pw, tableObj, fullQuery, isCDC, scriptSuffix, isSchemaChanged, newColumns);
        bcpGen.setTargetDir(targetDir);
        int retVal = bcpGen.runCommand();
        long endTime = System.currentTimeMillis();
        // Elapsed time is in whole seconds, rounded down and floored at 1. For example, a 400 ms
        // run gives 0, which is raised to 1, and a 2.7 s run gives 2.
        long totalTime = (endTime-startTime)/1000;
        if (totalTime<1)
            totalTime=1;
        // runCommand's return code becomes both the recorded job status and this method's result.
        IWUtil.updatefakeTPTJobStatus(mrjobId,totalTime,retVal);
        return retVal;
    }

    @Override
    public int importTable(String aTableName,String schema, String sourceId, DBObject tableObjectFromJob, Map<String, String> params, boolean isAppend, String targetDir, String cdcUpdatesDIR, boolean isSchemaChanged, boolean isEncodePartition, String loadTime) throws IOException {
        // The _id string must be a valid ObjectId hex, otherwise the new ObjectId calls below
        // throw.
        String tableId=tableObjectFromJob.get("_id").toString();
        String baseTableDir=IWPathUtil.getSourceTableBasePath(new ObjectId(tableId));
        boolean insertEnabled=false;
        boolean updateEnabled=false;
        FileSystem fs = IngestionFileSystemUtil.getFileSystem(baseTableDir);
        Path targetPath =new Path(targetDir);
        Path baseTablePath=new Path(baseTableDir);
        // When no filesystem is returned, the directory steps are skipped. A missing base
        // directory is created; if the base directory already exists, a leftover target directory
        // is deleted recursively, so the import starts from an empty location.
        if (fs!=null) {
            if (!fs.exists(baseTablePath)){
                fs.mkdirs(baseTablePath);
            }else{
                if (fs.exists(targetPath)){
                    fs.delete(targetPath,true);
                }
            }
        }
        String query=params.get("query");
        ObjectId tableIdObject=new ObjectId(tableId);
        // The table document is re-read from the tables collection rather than taken from the job
        // copy. The BCP generator and the schema-change helpers receive this stored version.
        DBObject tableObj = store.getObjectById("tables", tableIdObject);
        DBObject confObj= (DBObject) tableObjectFromJob.get("ingestion_configuration");
        DBObject maskedColumns=(DBObject)confObj.get("maskedColumns");
        String syncType = (String) confObj.get("sync_type");
        String mapColumns= params.get("mapcolumns");
        if (mapColumns==null)
            mapColumns="";
        if (isCDC) {
            String queryBasedInsertQuery =null;
            String queryBasedUpdateQuery =null;
            String insertCDCQuery =null;
            String updateCDCQuery = null;
            int cdcStatus = 1;
            // The base query from getQuery has no FROM in CDC mode, so it is closed here around
            // the insert where clause. For a base query Q and clause W, the result is "select *
            // from ( Q from ( W) ziw_cdc_temp1) ziw_cdc_temp2) IW_SQLSERVER_TABLE", fetched once
            // as inserts.
            if (syncType.equalsIgnoreCase("cdc-timestamp-column") || syncType.equalsIgnoreCase("cdc-batch-id")) {
                query = "select * from ( "+query+"from ( ";
                String singleQuery = params.get("cdcInsertWhereClause");
                query += singleQuery+") ziw_cdc_temp1) ziw_cdc_temp2) IW_SQLSERVER_TABLE";
                LOGGER.info("CDCQuery: " + query);
                return fetchData(aTableName,tableId, params, query, targetDir,isCDC,true, isTPTorBCP, tableObj, isSchemaChanged,null,isEncodePartition);
            } else if (syncType.equalsIgnoreCase("cdc-log")) {
                query += "from ( ";
                String singleQuery = params.get("cdcInsertWhereClause");
                query += singleQuery+") ziw_cdc_temp1) ziw_cdc_temp2 ";
                LOGGER.info("CDCQuery: " + query);
                return fetchData(aTableName,tableId, params, query, targetDir,isCDC,true, isTPTorBCP, tableObj, isSchemaChanged,null,isEncodePartition);
            } else if(syncType.equalsIgnoreCase("cdc-query")){
                if(confObj.containsField("query_insert_enabled")) {
                    insertEnabled = (Boolean) confObj.get("query_insert_enabled");
                }
                if(confObj.containsField("query_update_enabled")) {
                    updateEnabled = (Boolean) confObj.get("query_update_enabled");
                }

                if (insertEnabled){
                    query = "select * from (";
                    queryBasedInsertQuery = params.get("cdcInsertWhereClause");
                    // After a schema change, the clause passed in params is discarded. It is
                    // regenerated from the stored table object for this load time, so it reflects
                    // the current column set.
                    if(isSchemaChanged) {
                        queryBasedInsertQuery = QueryUtils.getSQLServerIncrementalCDCQuery(tableObj, tableObj, schema, "insert", loadTime, isTPTorBCP);
                    }
                    insertCDCQuery = query+queryBasedInsertQuery+") IW_SQLSERVER_TABLE";
                    LOGGER.info("CDCQuery: " + insertCDCQuery);
                }

                if (updateEnabled){
                    query = "select * from (";
                    queryBasedUpdateQuery=params.get("cdcUpdateWhereClause");
                    if(isSchemaChanged) {
                        queryBasedUpdateQuery = QueryUtils.getSQLServerIncrementalCDCQuery(tableObj, tableObj, schema, "update", loadTime, isTPTorBCP);
                    }
                    updateCDCQuery = query+queryBasedUpdateQuery+") as IW_SQLSERVER_TABLE";
                    LOGGER.info("CDCQuery: " + updateCDCQuery);
                }

                // With both sides on, BCP writes into the inserts and updates subdirectories of
                // targetDir, while Sqoop sends updates to cdcUpdatesDIR. Each side gets its own
                // copy of params, so each can carry a distinct job and class name. For example,
                // job J becomes J:Inserts and J:Updates, and class C becomes C_inserts and
                // C_updates.
                if (insertEnabled && updateEnabled){
                    String updateDir=cdcUpdatesDIR;
                    if (isTPTorBCP){
                        updateDir=targetDir+"/updates/";
                        targetDir=targetDir+"/inserts/";
                    }
                    final HashMap<String,String> cloneMap = new HashMap<String,String>(params);
                    final HashMap<String,String> paramsMap = new HashMap<String,String>(params);
                    String jobName=paramsMap.get("mrJobName");
                    paramsMap.put("mrJobName",(jobName+":Inserts"));
                    cloneMap.put("mrJobName",(jobName+":Updates"));
                    String className=paramsMap.get("className");
                    paramsMap.put("className",(className+"_inserts"));
                    cloneMap.put("className",(className+"_updates"));

                    // Anonymous Callables can capture only effectively final locals. targetDir and
                    // tableObj are reassigned or shared above, so final copies are taken here.
                    final String tabName=aTableName;
                    final String tabId=tableId;
                    final String insertQuery=insertCDCQuery;
                    final String updateQuery=updateCDCQuery;
                    final String tarDir=targetDir;
                    final DBObject tblObject = tableObj;
                    final String updatesDir=updateDir;
                    List<FutureTask<Integer>> taskList = new ArrayList<FutureTask<Integer>>();
                    FutureTask<Integer> futureTask_1 = new FutureTask<Integer>(new Callable<Integer>(){
                        @Override
                        public Integer call() throws IOException {
                            return fetchData(tabName,tabId, paramsMap, insertQuery, tarDir,isCDC,true, isTPTorBCP, tblObject, isSchemaChanged,null,isEncodePartition);
                        }
                    });
                    taskList.add(futureTask_1);
                    FutureTask<Integer> futureTask_2 = new FutureTask<Integer>(new Callable<Integer>(){
                        @Override
                        public Integer call() throws IOException {
                            return fetchData(tabName,tabId, cloneMap, updateQuery, updatesDir,isCDC,false, isTPTorBCP, tblObject, isSchemaChanged,null,isEncodePartition);
                        }
                    });
                    taskList.add(futureTask_2);
                    // Both FutureTasks go to the executor with the value 2, and the status it
                    // returns becomes cdcStatus.
                    TaskListExecutor te = new TaskListExecutor();
                    cdcStatus = te.executor(taskList,2);
                } else if (insertEnabled){
                    cdcStatus = fetchData(aTableName,tableId, params, insertCDCQuery, targetDir,isCDC,true, isTPTorBCP, tableObj, isSchemaChanged,null,isEncodePartition);
                } else if(updateEnabled) {
                    cdcStatus = fetchData(aTableName,tableId, params, updateCDCQuery, targetDir,isCDC,false, isTPTorBCP, tableObj, isSchemaChanged,null,isEncodePartition);
                }
                // If neither side is enabled, no fetch runs and the initial status of 1 is
                // returned.
                return cdcStatus;
            }
        }
        // Non-CDC loads, and CDC sync types not matched above, run the query unchanged as a
        // non-insert fetch.
        return fetchData(aTableName,tableId, params, query, targetDir,isCDC,false, isTPTorBCP, tableObj, isSchemaChanged,null,isEncodePartition);
    }

    /**
     * Builds a Sqoop-style argument array, in the order the options are appended, and runs it
     * through IWDataTransfer.runImport, which returns the exit status.
     */
    public int runSqoop(String tableId,Map<String, String> params, String targetDir, String query, String mapColumns,boolean isEncodePartition){
        // Column-to-Java type overrides from table metadata are added to whatever mapping the
        // caller passed in.
        mapColumns=handleUnsupportedType(mapColumns,tableId);
        List<String > arguments =new ArrayList<String>();
        arguments.add("--connect");arguments.add(jdbc_str);
        arguments.add("--driver");arguments.add(driver);
        arguments.add("--username");arguments.add(id);
        arguments.add("--password");arguments.add(pw);
        arguments.add("--query");arguments.add(query);
        arguments.add("--fetch-size");
        // Rows fetched per round trip come from the per-table fetch_size setting, defaulting to
        // 1000.
        int fetchSize = IngestionConfig.getIntFromTable(IngestionGlobalParams.getJobObject(),tableId, "fetch_size", 1000);
        arguments.add(fetchSize+"");
        arguments.add("--target-dir");
        arguments.add(targetDir);
        SqoopUtil.setSqoopDirectoryArguments(arguments);
        arguments.add("--compress");
        // Output is always compressed with the Snappy codec.
        arguments.add("--compression-codec");arguments.add("org.apache.hadoop.io.compress.SnappyCodec");
        IWUtil.setSplitBy(params,arguments);
        arguments.add("--iw-import");
        // The natural key, partition and regex-derived options are added only when their keys are
        // present. The reducer, secondary partition, natural key name and job id options that
        // follow are always added with whatever value params holds.
        if(params.containsKey("iw_naturalKeyColNames")){
            arguments.add("--iw-natural-key-cols");
            arguments.add(params.get("iw_naturalKeyColNames"));
        }

        if(params.containsKey("iw_partition")){
            arguments.add("--iw-primary-partition-key");
            arguments.add(params.get("iw_partition"));
        }

        if(params.containsKey("regex_derived_columns")) {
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
        // The mapping is pruned against the query, with double quote as the identifier quote,
        // dropping columns the query does not select. It is passed only if something non-blank
        // remains.
        if(!StringUtils.isEmpty(mapColumns)) {
            LOGGER.info("mapcolumns before : "+mapColumns);
            mapColumns=IWUtil.clearNonUsedMappedColumns(query,mapColumns,"\"");
            LOGGER.info("mapcolumns after : "+mapColumns);
            if(!org.apache.commons.lang3.StringUtils.isEmpty(mapColumns.trim())) {
                arguments.add("--map-column-java");arguments.add(mapColumns);
            }
        }
        // In CDC mode, the processor class names are read from params under keys that themselves
        // start with "--".
        if(isCDC) {
            arguments.add("--iw-record-processor");arguments.add(params.get("--iw-record-processor"));
            arguments.add("--iw-path-processor");arguments.add(params.get("--iw-path-processor"));
        }
        arguments.add("--mapreduce-job-name");arguments.add(params.get("mrJobName"));
        arguments.add("--class-name");arguments.add(params.get("className"));
        arguments.add("--iw-tableId");
        arguments.add(tableId);
        arguments.add("--iw-encode-primary-partition");
        arguments.add(String.valueOf(isEncodePartition));
        // STORE_DSPLIT_DATA is a per-table flag that adds a bare switch with no value.
        boolean storeDSplitData = IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(),tableId, "STORE_DSPLIT_DATA", false);
        if(storeDSplitData){
            arguments.add("--iw-store-dsplit-data");
        }

        final String[] options =
                new String[arguments.size()];
        arguments.toArray(options);
        return IWDataTransfer.runImport(jobId, options, conf);
    }

    @Override
    public String getQuery(DBObject tableObjectFromJob,Map<String, String> sqoopParams,String dbSchema,Chunk chunk,String loadTime){
        DBObject confObj= (DBObject) tableObjectFromJob.get("ingestion_configuration");
        DBObject maskedColumns=(DBObject)confObj.get("maskedColumns");
        String dateFormat = "date";
        String timestampFormat = "datetime2";
        // The source-level sql_server_jtds flag switches both date and timestamp casts to
        // datetime; otherwise date and datetime2 are used.
        if(IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "sql_server_jtds", false)) {
            dateFormat="datetime";
            timestampFormat = "datetime";
        }
        String syncType=(String)confObj.get("sync_type");
        String query = "select * from (";
        query+=" select";
        String mapColumns="ZIW_ROW_ID=" +"String";
        String currTime=IWUtil.getLocalTimeStamp();
        try{
            String startDateString=null;
            String startTimestampString=null;
            SimpleDateFormat iwDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Both strings come from the same parse and format of the local timestamp, so they are
            // equal full timestamps; the date part comes only from the later cast to date. A
            // currTime that does not match the pattern throws and is wrapped at the end.
            String dateString=iwDateTimeFormat.format(iwDateTimeFormat.parse(currTime));
            String timeStampString=iwDateTimeFormat.format(iwDateTimeFormat.parse(currTime));
            String tableName=DBUtils.getTableName(tableObjectFromJob, dbSchema);
            // The load timestamp is written to the table document as a temporary watermark before
            // any query text is built.
            addLastIngestedWatermark(tableObjectFromJob, timeStampString);
            DBObject tableObjFromMongo = store.getObjectById("tables", (ObjectId) tableObjectFromJob.get("_id"));
            if (!StringUtils.isEmpty(syncType)){
                // The insert timestamp column is preferred; the first two branches are identical
                // whenever it is set. The update column is used only when the insert column is
                // missing. If neither is set, the start date and timestamp strings stay null.
                if (syncType.equalsIgnoreCase("cdc-timestamp-column" )){
                    String ingestTimestamp= (String)confObj.get("timestamp_column_insert");
                    ingestTimestamp = QueryUtils.getOriginalColumnName(tableObjFromMongo, ingestTimestamp);
                    String updateTimestamp= (String)confObj.get("timestamp_column_update");
                    updateTimestamp = QueryUtils.getOriginalColumnName(tableObjFromMongo, updateTimestamp);
                    if (ingestTimestamp!=null && !ingestTimestamp.isEmpty() && updateTimestamp!=null && !updateTimestamp.isEmpty()) {
                        startDateString = " cast(\"" + ingestTimestamp + "\" as "+dateFormat+")";
                        startTimestampString = " cast(\"" + ingestTimestamp + "\" as "+timestampFormat+") ";
                    }
                    else if(ingestTimestamp!=null && !ingestTimestamp.isEmpty()) {
                        startDateString = " cast(\"" + ingestTimestamp + "\" as "+dateFormat+")";
                        startTimestampString = " cast(\"" + ingestTimestamp + "\" as "+timestampFormat+") ";
                    }
                    else if (updateTimestamp!=null && !updateTimestamp.isEmpty()) {
                        startDateString = " cast(\"" + updateTimestamp + "\" as "+dateFormat+")";
                        startTimestampString = " cast(\"" + updateTimestamp + "\" as "+timestampFormat+") ";
                    }
                } else if (syncType.equalsIgnoreCase("cdc-query")){
                    String insertJoinColumn = (String) confObj.get("query_insert_column");
                    insertJoinColumn = QueryUtils.getOriginalColumnName(tableObjFromMongo, insertJoinColumn);
                    String innerQuery = getInnerQuery(dbSchema,loadTime,tableName, tableObjFromMongo, confObj);
                    query = QueryUtils.getSQLServerFullyQualifiedQuery(tableObjFromMongo,tableObjFromMongo,"full-load",null,isTPTorBCP)+" from ("+innerQuery +") as ZIW_TEMP1)as ZIW_TEMP2";
                } else {
                    startDateString="cast('"+dateString+"' as "+dateFormat+") ";
                    startTimestampString="cast('"+timeStampString+"' as "+timestampFormat+") ";
                }
            }

            if (!syncType.equals("cdc-query")){
                query = addRowsExtractConstruct(query, tableObjectFromJob);
                // getAuditColumnQualifiedConstruct begins with the ZIW_ROW_ID column and no
                // leading comma. That is why every source column below is appended with a leading
                // comma.
                query = getAppropriateAuditColumnConstruct(syncType, query, startDateString, startTimestampString, dateString, timeStampString, tableObjFromMongo);
                BasicDBList columnList =(BasicDBList)tableObjFromMongo.get("source_columns");
                BasicDBObject maskedColumnObject=new BasicDBObject();
                // A derived split column may be added to columnList here, before iteration, so it
                // is emitted like any other column.
                CrawlUtils.addDerivedSplitColumnIfNeeded(tableObjectFromJob, tableObjFromMongo, columnList, jobId);
                Iterator<Object> column= columnList.iterator();
                while(column.hasNext()){
                    BasicDBObject col =(BasicDBObject) column.next();
                    if(QueryUtils.shouldColumnBeAddedToQuery(col)) {
                        String originalName = (String) col.get("origName");
                        String modifiedName = (String) col.get("name");
                        String coltype = (String) col.get("type");
                        Boolean isDateTime = (Boolean) col.get("isDateTime");
                        String format = null;
                        boolean maskData = false;
                        String maskType = "";
                        // Masking settings are keyed by modified column name. Only the fixed type
                        // with a replace_pattern actually masks; any other setup selects the
                        // column unchanged and logs a warning.
                        if (maskedColumns != null && maskedColumns.get(modifiedName) != null) {
                            LOGGER.info("The column " + originalName + " is going to be masked");
                            maskedColumnObject = (BasicDBObject) maskedColumns.get(modifiedName);
                            maskData = true;
                            maskType = (String) maskedColumnObject.get("masking_type");
                        }
                        Boolean splitBy_key_derive_column = false;
                        Boolean isAuditColumnSplit = false;
                        String splitByformat = null;
                        if (col.containsField("split_by_key_derive_column")) {
                            splitBy_key_derive_column = (Boolean) col.get("split_by_key_derive_column");
                            if (col.containsField("isAuditColumn")) {
                                isAuditColumnSplit = (Boolean) col.get("isAuditColumn");
                            }
                            splitByformat = (String) col.get("date_format");
                        }
                        // A derived split-key column is emitted through addSplitByConstruct, which
                        // takes precedence over masking for that column.
                        if (splitByformat != null && splitBy_key_derive_column) {
                            query = CrawlUtils.addSplitByConstruct(query, col, modifiedName, isAuditColumnSplit, splitByformat);
                        } else if (maskData) {
                            String replaceRegexPattern = (String) maskedColumnObject.get("replace_pattern");
                            if (replaceRegexPattern == null) {
                                LOGGER.warn("The replace pattern needs to be specified. No masking will be performed.");
                                query += "," + QueryUtils.addQuoteNameForBCP(tableObjectFromJob, originalName, isTPTorBCP,coltype) + " as \"" + modifiedName + "\" ";
                            } else if (maskType.equalsIgnoreCase("fixed")) {
                                String replacePattern = (String) maskedColumnObject.get("replace_pattern");
                                LOGGER.info("Replacing the entire column with a fixed value i.e: " + replacePattern);
                                query += DataMaskingUtils.getSQLServerFixedColumnAddStatement(QueryUtils.addQuoteNameForBCP(tableObjectFromJob, originalName, isTPTorBCP,coltype), modifiedName, replacePattern);
                            } else {
                                LOGGER.warn("The masking type " + maskType + " is not applied in the query. No masking will be performed.");
                                query += "," + QueryUtils.addQuoteNameForBCP(tableObjectFromJob, originalName, isTPTorBCP,coltype) + " as \"" + modifiedName + "\" ";
                            }
                        } else {
                            query += "," + QueryUtils.addQuoteNameForBCP(tableObjectFromJob, originalName, isTPTorBCP,coltype) + " as \"" + modifiedName + "\" ";
                        }
                        if (isDateTime) {
                            format=CrawlUtils.getFormatForDateTimeColumn(col,format);
                        }

                    }
                }

            }

            // The chunk filter is computed only for non-CDC runs with a sync type and is passed to
            // fetchData through sqoopParams. The filter references audit aliases such as
            // ZIW_SOURCE_START_TIMESTAMP, which is why the inner select is wrapped in an outer
            // "select * from (...)".
            if(!isCDC && !StringUtils.isEmpty(syncType)) {
                sqoopParams.put("chunkWhereClause", getChunkWhereClause(chunk, syncType, loadTime, tableObjFromMongo, sqoopParams));
                if (!syncType.equalsIgnoreCase("cdc-query")){
                    // The inner derived table is aliased with the table name, for example "select
                    // * from ( select ... from "S"."T" ) "T"", so that fetchData can append the
                    // where clause after it.
                    query += " from \""+dbSchema+"\".\""+tableName+"\" )" + " \""+tableName+"\"";
                }
            }

            LOGGER.info("SQLServer query: " + query);
            return query;
        }catch (Exception ex){
            // Any failure while building the query, including parsing, lookups and casts, is
            // rethrown through IWException.wrap.
            throw IWException.wrap(ex);
        }
    }

    /**
     * Re-reads the table document, sets temp_cdc_watermark to the load time, and writes the whole
     * document back matched by _id. Timestamp.valueOf needs the yyyy-MM-dd HH:mm:ss form produced
     * in getQuery, or it throws.
     */
    private void addLastIngestedWatermark(DBObject tableObjectFromJob, String timeStampString){
        store metadatastore=new store("");
        com.mongodb.DBObject searchObj = new BasicDBObject();
        searchObj.put("_id",tableObjectFromJob.get("_id"));
        Timestamp targetEndDate=Timestamp.valueOf(timeStampString);
        DBObject modifiedtableObj = store.getObjectById("tables",(ObjectId) tableObjectFromJob.get("_id") );
        modifiedtableObj.put("temp_cdc_watermark",targetEndDate);
        metadatastore.update("tables",modifiedtableObj,searchObj);
    }

    /**
     * Must be called right after "select", so that TOP comes before the column list. An
     * extract_row_limit of 500 turns "... select" into "... select TOP 500"; zero or a negative
     * limit leaves the query unchanged.
     */
    private String addRowsExtractConstruct(String query, DBObject origTableObj) {
        ObjectId tableId = (ObjectId) origTableObj.get("_id");
        int sqoopLimit = IngestionConfig.getIntFromTable(IngestionGlobalParams.getJobObject(),tableId.toString(), "extract_row_limit", 0);
        if (sqoopLimit > 0) {
            LOGGER.info("IWConstants.sqoopLimit " + sqoopLimit);
            query += " TOP " + sqoopLimit;
        }
        return query;
    }

    /**
     * Joins source table A to the external audit table B, keeping only audit rows stamped at or
     * before loadTime, and exposes B's timestamp as ZIW_REC_ADD_TS. The join uses the insert
     * column, or the update column when only updates are enabled.
     */
    private String getInnerQuery(String dbSchema, String loadTime, String tableName, DBObject origTabObj, DBObject confObj){
        String timestampFormat = "datetime2";
        if(IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "sql_server_jtds", false))
            timestampFormat = "datetime";
        String auditTableSchema = (String)confObj.get("external_audit_schema");
        String auditTable = (String)confObj.get("external_audit_table");
        String joinColumn = (String)confObj.get("external_audit_join_column");
        String auditTsColumn = (String)confObj.get("external_audit_timestamp_column");
        String insertJoinColumn = (String) confObj.get("query_insert_column");
        String updateJoinColumn = (String) confObj.get("query_update_column");
        insertJoinColumn = QueryUtils.getOriginalColumnName(origTabObj, insertJoinColumn);
        updateJoinColumn = QueryUtils.getOriginalColumnName(origTabObj, updateJoinColumn);
        boolean queryInsertEnabled = false;
        boolean queryUpdateEnabled = false;
        if(confObj.containsField("query_insert_enabled")) {
            queryInsertEnabled = (Boolean) confObj.get("query_insert_enabled");
        }
        if(confObj.containsField("query_update_enabled")) {
            queryUpdateEnabled = (Boolean) confObj.get("query_update_enabled");
        }
        if(!queryInsertEnabled && queryUpdateEnabled){
            insertJoinColumn = updateJoinColumn;
        }
        String innerQuery = "select ";
        // The result has the shape: select [TOP n] A.*, B."ts" AS ZIW_REC_ADD_TS from
        // "schema"."table" A JOIN (select "jc","ts" from "as"."at" where "ts" <= CAST('loadTime'
        // AS datetime2 )) B ON A."col" = B."jc".
        innerQuery = addRowsExtractConstruct(innerQuery, origTabObj) + " A.*,"+"B.\""+auditTsColumn + "\" AS ZIW_REC_ADD_TS " +
                "from \""+dbSchema+"\".\""+tableName + "\" A JOIN (select \""+joinColumn+"\",\""+auditTsColumn+"\" from \""+auditTableSchema+"\".\""+auditTable+"\" where \""+auditTsColumn+"\" <= CAST('"+loadTime+"' AS "+timestampFormat+" )) B ON A.\""+
                insertJoinColumn + "\" = B.\""+joinColumn+"\"";
        return innerQuery;
    }

    /**
     * Appends the audit columns in the form the sync type needs. In CDC mode, an unmatched sync
     * type leaves the query unchanged. Outside CDC mode, every path appends them; for types
     * without their own source timestamp, the source start columns use the server's
     * current_timestamp.
     */
    private String getAppropriateAuditColumnConstruct(String syncType, String query, String startDateString,
                                                      String startTimestampString, String dateString, String timeStampString, DBObject tableObjectFromMongo) {
        String dateFormat = "date";
        String timestampFormat = "datetime2";
        if(IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "sql_server_jtds", false)) {
            dateFormat="datetime";
            timestampFormat="datetime";
        }
        if (isCDC) {
            if (!StringUtils.isEmpty(syncType) && syncType.equalsIgnoreCase("cdc-timestamp-column") || syncType.equalsIgnoreCase("cdc-batch-id") || syncType.equalsIgnoreCase("cdc-log")) {
                query = getAuditColumnQualifiedConstruct(startDateString, startTimestampString,
                        query, dateString, timeStampString, syncType,tableObjectFromMongo);
            } else if (!StringUtils.isEmpty(syncType) && syncType.equalsIgnoreCase("cdc-query")) {
                query = getAuditColumnQualifiedConstruct(startDateString, startTimestampString, query, dateString, timeStampString, syncType, tableObjectFromMongo);
            }
        } else {
            if(!StringUtils.isEmpty(syncType) && syncType.equalsIgnoreCase("cdc-timestamp-column") || syncType.equalsIgnoreCase("cdc-batch-id") ){
                query = getAuditColumnQualifiedConstruct(startDateString, startTimestampString, query, dateString, timeStampString, syncType, tableObjectFromMongo);
            } else if(!StringUtils.isEmpty(syncType) && syncType.equalsIgnoreCase("cdc-query")){
                query = getAuditColumnQualifiedConstruct(startDateString, startTimestampString, query, dateString, timeStampString, syncType, tableObjectFromMongo);
            } else {
                startDateString=" cast(current_timestamp as "+dateFormat+") ";
                startTimestampString=" cast(current_timestamp as "+timestampFormat+") ";
                query = getAuditColumnQualifiedConstruct(startDateString, startTimestampString, query, dateString, timeStampString, syncType, tableObjectFromMongo);
            }
        }
        LOGGER.info("SQLServer query : " + query);
        return query;
    }

    /**
     * Without a chunk, only timestamp or batch-id loads get a bound, otherwise the result is
     * empty. With a chunk, the filter compares the chunk column, or its format() output for
     * derived splits, with the chunk value. Single quotes in the value are doubled, so a'b becomes
     * 'a''b', and a null value becomes IS NULL.
     */
    private String getChunkWhereClause(Chunk chunk, String syncType, String loadTime,DBObject tableObjectFromMongo, Map<String, String> sqoopParams) {
        String timestampFormat = "datetime2";
        if(IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "sql_server_jtds", false))
            timestampFormat = "datetime";
        StringBuilder where = new StringBuilder();
        String escapeChar = "\"";
        if (chunk == null) {
            if (syncType.equalsIgnoreCase("cdc-timestamp-column") && loadTime != null) {
                where.append(" where (ZIW_SOURCE_START_TIMESTAMP <= cast('").append(loadTime).append("' as "+timestampFormat+")");
                CrawlUtils.fetchNullTimestampedRecords(tableObjectFromMongo, where,getDBType());
                return where.toString();
            } else if (syncType.equalsIgnoreCase("cdc-batch-id") && sqoopParams.get("maxBatchId")!=null){
                String batchIdColName = (String) ((DBObject) tableObjectFromMongo.get("ingestion_configuration")).get("batch_id_cdc_column");
                String origBatchIdColName = QueryUtils.getOriginalColumnName(tableObjectFromMongo,batchIdColName);
                where.append(" where ("+escapeChar+origBatchIdColName+escapeChar+" <= ").append(sqoopParams.get("maxBatchId")).append(")");
                return where.toString();

            }
            return "";
        }
        where.append(" where ");
        if (chunk.getDeriveFunction() != null && !chunk.getDeriveFunction().isEmpty()) {
            where.append(" format(\"")
                    .append(chunk.getChunkColumn())
                    .append("\", '")
                    .append(chunk.getFormat())
                    .append("') ");
        } else {
            where.append("\"")
                    .append(chunk.getChunkColumn())
                    .append("\" ");
        }
        if (chunk.getChunkValue() == null) {
            where.append("IS NULL ");
        } else {
            where.append(" = '")
                    .append(String.valueOf(chunk.getChunkValue()).replace("'", "''"))
                    .append("' ");
        }
        // With a chunk, the load-time or batch bound is added with "and" after the chunk
        // condition, so the two filters combine.
        if (syncType.equalsIgnoreCase("cdc-timestamp-column")) {
                where.append(" and ZIW_SOURCE_START_TIMESTAMP <= cast('").append(loadTime).append("' as "+timestampFormat+")");
        } else if (syncType.equalsIgnoreCase("cdc-batch-id") && sqoopParams.get("maxBatchId")!=null){
            String batchIdColName = (String) ((DBObject) tableObjectFromMongo.get("ingestion_configuration")).get("batch_id_cdc_column");
            String origBatchIdColName = QueryUtils.getOriginalColumnName(tableObjectFromMongo,batchIdColName);
            where.append(" and ("+escapeChar+origBatchIdColName+escapeChar+" <= ").append(sqoopParams.get("maxBatchId")).append(")");

        }
        return where.toString();
    }

    /**
     * For each non-empty column that has a type and an explicit, non-generated javaType, a
     * name=javaType pair is appended. For example, an incoming "A=String" with column B mapped to
     * Long becomes "A=String,B=Long".
     */
    private String handleUnsupportedType(String mapColumns,String tableId) {
        ObjectId tableIdObject=new ObjectId(tableId);
        DBObject tableObj = store.getObjectById("tables", tableIdObject);
        new RDBMSMappings("SQL Server");
        BasicDBList columnList =(BasicDBList)tableObj.get("source_columns");
        Iterator<Object> column= columnList.iterator();
        while(column.hasNext()) {
            BasicDBObject col =(BasicDBObject) column.next();
            if(!col.isEmpty() ){
                String originalName = (String) col.get("origName");
                String modifiedName = (String) col.get("name");
                String coltype = (String) col.get("type");
                if(!org.apache.commons.lang3.StringUtils.isEmpty(coltype)) {
                    String javaType = col.getString("javaType");
                    if(!org.apache.commons.lang3.StringUtils.isEmpty(javaType)&& !col.getBoolean("isJavaTypeGenerated")) {
                        LOGGER.info("Found unsupported type " + coltype + " trying to cast it to " + javaType+" disclimer value might be null for this column");
                        if (org.apache.commons.lang3.StringUtils.isEmpty(mapColumns))
                            mapColumns = modifiedName + "=" + javaType;
                        else
                            mapColumns += "," + modifiedName + "=" + javaType;
                    }
                }
            }
        }
        return mapColumns;
    }

    /**
     * Builds the audit column list that opens the select: ZIW_ROW_ID, then ZIW_SEQVAL when
     * present, then the source and target start and end columns, the active and deleted flags, and
     * the status flag. Target start values are the load-time literals, and end values use the
     * IWConstants end date and timestamp.
     */
    private String getAuditColumnQualifiedConstruct(String startDateString, String startTimestampString, String query, String dateStringinUTC,
                                                    String timeStampStringinUTC, String syncType, DBObject tableObjectFromMongo) {
        String statusFlag = "'I'";
        String dateFormat = "date";
        String timestampFormat = "datetime2";
        String seqval = " cast(null as bigint) ";
        if(IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "sql_server_jtds", false)) {
            dateFormat="datetime";
            timestampFormat = "datetime";
        }
        // For cdc-log in CDC mode, the values come from the SQL Server change-table columns: the
        // status flag from __$operation, and the start time mapped from __$START_LSN. The sequence
        // value defaults to ROW_NUMBER ordered by __$SEQVAL and can be overridden by the
        // SQLSERVER_SEQVAL_FUNC source setting. Otherwise the status is 'I' and the sequence value
        // is a null bigint.
        if (syncType.equalsIgnoreCase("cdc-log") && isCDC) {
            statusFlag = "cast(__$operation as varchar(1))";
            startTimestampString = "sys.fn_cdc_map_lsn_to_time(__$START_LSN)";
            startDateString = "cast(sys.fn_cdc_map_lsn_to_time(__$START_LSN) as " + dateFormat + ")";
            String seqValfun = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(), "SQLSERVER_SEQVAL_FUNC", "ROW_NUMBER() OVER(ORDER BY __$SEQVAL ASC)");
            seqval = " " + seqValfun + "  ";
        }
        boolean isSeqValPresent = IWUtil.checkWhetherSeqValColisPresent(tableObjectFromMongo);
        String auditQuery = ", " +
                startDateString + " as " +
                "ZIW_SOURCE_START_DATE" + "," +
                startTimestampString + " as " +
                "ZIW_SOURCE_START_TIMESTAMP" + ", cast('" +
                timeStampStringinUTC + "' as "+timestampFormat+") as " +
                "ZIW_TARGET_START_TIMESTAMP" + ", cast('" +
                dateStringinUTC + "' as "+dateFormat+") as " +
                "ZIW_TARGET_START_DATE" + ",cast('" +
                IWConstants.END_DATE_STRING + "' as "+dateFormat+") as " +
                "ZIW_SOURCE_END_DATE" + ",cast('" +
                IWConstants.END_TIMESTAMP_STRING + "' as "+timestampFormat+") as " +
                "ZIW_SOURCE_END_TIMESTAMP" + ",cast('" +
                IWConstants.END_DATE_STRING + "' as "+dateFormat+") as " +
                "ZIW_TARGET_END_DATE" + ",cast('" +
                IWConstants.END_TIMESTAMP_STRING + "' as "+timestampFormat+") as " +
                "ZIW_TARGET_END_TIMESTAMP" + ",'true' as " +
                "ZIW_ACTIVE" + ",'false' as " +
                "ZIW_IS_DELETED" + "," +
                statusFlag + " as " + "ZIW_STATUS_FLAG";
        // ZIW_SEQVAL is emitted only when the stored table metadata has that column, keeping the
        // select aligned with the stored schema.
        if(isSeqValPresent) {
            LOGGER.info("The newly added audit col seqval is present");
            return (query + " 'null' as " + "ZIW_ROW_ID" + ", " + seqval + " as " + "ZIW_SEQVAL" + auditQuery);
        }else {
            LOGGER.info("The newly added audit col seqval is not present");
            return (query + " 'null' as " + "ZIW_ROW_ID" + auditQuery);
        }
    }

    @Override
    public String getSchemaDeltaQuery(DBObject tableObjectFromJob, Map<String, String> sqoopParams, String dbSchema, Chunk chunk, HashMap<String,DBObject> newColumns) {
        StringBuilder query = new StringBuilder("select * from(select  'null' as " + "ZIW_ROW_ID");
        DBObject origtableObjFromMongo = store.getObjectById("tables", (ObjectId) tableObjectFromJob.get("_id"));
        String tableName= DBUtils.getTableName(origtableObjFromMongo,dbSchema);
        List<String> naturalKeyComponents = IWUtil.naturalKeyFromTable(tableObjectFromJob);
        List<String> partitionKeyComponents = IWUtil.partitionKey(tableObjectFromJob);
        String splitKey = QueryUtils.getSplitByKey(tableObjectFromJob);
        BasicDBList columnList = (BasicDBList)origtableObjFromMongo.get("source_columns");
        // Reading the regex derived columns
        String regexJsonString = null;
        // regex_derived_columns is a JSON array whose objects carry a parent_col name; text that
        // cannot be parsed becomes an IllegalArgumentException.
        if(sqoopParams.containsKey("regex_derived_columns")){
            regexJsonString = sqoopParams.get("regex_derived_columns");
        }
        JSONArray regexDerivedColumns = new JSONArray();
        try {
            if (regexJsonString!=null && !regexJsonString.isEmpty()){
                regexDerivedColumns = (JSONArray) new JSONParser().parse(regexJsonString);
            }
        }catch (ParseException pe){
            throw new IllegalArgumentException("cannot parse : " + regexJsonString);
        }
        DBObject tableObjectFromMongo = store.getObjectById("tables", (ObjectId) tableObjectFromJob.get("_id"));
        CrawlUtils.addDerivedSplitColumnIfNeeded(tableObjectFromJob, tableObjectFromMongo, columnList, jobId);
        Iterator<Object> column= columnList.iterator();
        while(column.hasNext()) {
            BasicDBObject col =(BasicDBObject) column.next();
            if(QueryUtils.shouldColumnBeAddedToQuery(col)) {
                String originalName = (String)col.get("origName");
                String  modifiedName = (String)col.get("name");
                String colType = (String) col.get("type");
                boolean columnAdded = false;

                // Adding natural keys
                if (!naturalKeyComponents.isEmpty() && (naturalKeyComponents.contains(modifiedName) || naturalKeyComponents.contains(originalName))) {
                    query.append(",").append(QueryUtils.addQuoteNameForBCP(tableObjectFromJob, originalName, isTPTorBCP, colType)).append(" as \"").append(modifiedName).append("\" ");
                    columnAdded = true;
                }

                // Adding the partition keys; derived and audit partition columns are left out
                if(!CollectionUtils.isEmpty(partitionKeyComponents) && !columnAdded && (partitionKeyComponents.contains(modifiedName) || partitionKeyComponents.contains(originalName))
                        && !col.containsField("partition_key_derive_column") && !col.containsField("isAuditColumn")){
                    query.append(",").append(QueryUtils.addQuoteNameForBCP(tableObjectFromJob, originalName, isTPTorBCP, colType)).append(" as \"").append(modifiedName).append("\" ");
                    columnAdded = true;
                }


                // If no partition keys are present then adding the split key
                int lengthBeforeSplit = query.length();
                // The split key is added only outside BCP, and only when there are no partition
                // keys or the partition keys do not include the split key.
                if(CollectionUtils.isEmpty(partitionKeyComponents) && !columnAdded && !isTPTorBCP){
                    query = new StringBuilder(addSplitByKeyToSchemaDeltaQuery(tableObjectFromJob, query.toString(), splitKey, col, originalName, modifiedName));
                    // If partition keys are present but don't include the split key
                }else if(!StringUtils.isEmpty(splitKey) && !CollectionUtils.isEmpty(partitionKeyComponents) && !IWUtil.containsIgnoreCase(partitionKeyComponents,splitKey) && !columnAdded && !isTPTorBCP){
                    query = new StringBuilder(addSplitByKeyToSchemaDeltaQuery(tableObjectFromJob, query.toString(), splitKey, col, originalName, modifiedName));
                }
                // The length comparison detects whether the split-key helper appended anything, so
                // that column is not added again as a regex parent.
                columnAdded = columnAdded || query.length() > lengthBeforeSplit;
                // If regex_derived_column this comprises of parent column then add parent column to derive regex child column.
                for (int i = 0; i < regexDerivedColumns.size(); i++) {
                    JSONObject jsonObject = (JSONObject) regexDerivedColumns.get(i);
                    String parent_col_name=jsonObject.get("parent_col").toString();
                    if(parent_col_name.equals(col.get("name")) && (!columnAdded)) {
                        query.append(",").append(QueryUtils.addQuoteNameForBCP(tableObjectFromJob, originalName,isTPTorBCP,colType)).append(" as \"").append(modifiedName).append("\" ");
                        break;
                    }
                }
            }
        }
        // New columns are appended unconditionally after the existing ones, using their original
        // names re-aliased to their modified names.
        for(String colName: newColumns.keySet()){
            DBObject newColumnFromSource = newColumns.get(colName);
            String originalName = (String)newColumnFromSource.get("origName");
            String  modifiedName = (String)newColumnFromSource.get("name");
            String coltype = (String)newColumnFromSource.get("type");
            query.append(",").append(QueryUtils.addQuoteNameForBCP(tableObjectFromJob,originalName, isTPTorBCP,coltype)).append(" as \"").append(modifiedName).append("\" ");
        }
        query.append(" from \"").append(dbSchema).append("\".\"").append(tableName).append("\") ").append("\"").append(tableName).append("\"");
        LOGGER.info("SQLServer Schema change query : " + query);
        return query.toString();
    }

    /**
     * Appends only when the column matches the split key by either name, case-insensitively. A
     * derived split becomes an integer cast: parent ORDER_DT, format yyyyMM and name sk give
     * ,CAST(FORMAT("ORDER_DT", 'yyyyMM') as INT) as "SK". A derived split on an audit column
     * throws.
     */
    private String addSplitByKeyToSchemaDeltaQuery(DBObject tableObjFromJob, String query, String splitKey, BasicDBObject col, String originalName, String modifiedName) {
        if (!StringUtils.isEmpty(splitKey) && (splitKey.equalsIgnoreCase(modifiedName) || splitKey.equalsIgnoreCase(originalName))) {
            Boolean splitBy_key_derive_column = false;
            Boolean isAuditColumnSplit = false;
            String splitByformat = null;
            if (col.containsField("split_by_key_derive_column")) {
                splitBy_key_derive_column = (Boolean) col.get("split_by_key_derive_column");
                if (col.containsField("isAuditColumn")) {
                    isAuditColumnSplit = (Boolean) col.get("isAuditColumn");
                }
                splitByformat = (String) col.get("date_format");
            }
            if (splitByformat != null && splitBy_key_derive_column) {
                if (isAuditColumnSplit) {
                    throw new IWException("Derive from audit column is not supported");
                }
                String parent_column =  (String) col.get("parent_col");
                query = query + ",CAST(FORMAT(\"" + parent_column + "\", \'" + splitByformat + "\') as INT) as \"" + modifiedName.toUpperCase() + "\"";
                System.out.println("added split by derive query");
            } else {
                query = query + "," + QueryUtils.addQuoteNameForBCP(tableObjFromJob, originalName, isTPTorBCP, col.get("type").toString()) + " as \"" +
                        modifiedName + "\" ";
            }
        }
        return query;
    }

    /**
     * Sqoop free-form queries need the $CONDITIONS token, which Sqoop replaces with split ranges.
     * With no chunk filter, " where  $CONDITIONS" is appended; with a filter W, the result is "W
     * and  $CONDITIONS".
     */
    public String getWhereClauseAddedQueryForSqoop(String query, Map<String, String> params) {
        String conditionString = "";
        String whereClause = params.get("chunkWhereClause");
        LOGGER.info("WhereClause : " + whereClause);
        if (whereClause != null && !whereClause.isEmpty()) {
            whereClause += " and ";
        } else
            whereClause = " where ";
        conditionString = whereClause + " $CONDITIONS";
        query += conditionString;
        return query;
    }

    /**
     * An absent or empty filter becomes a single space, so the query is only padded.
     */
    public String getWhereClauseAddedQueryForBCP(String query, Map<String, String> params) {
        String whereClause = params.get("chunkWhereClause");
        if (whereClause==null || whereClause.isEmpty())
            whereClause = " ";
        LOGGER.info("BCP-query 1: "+query);
        query += (" "+whereClause);
        LOGGER.info("BCP-query 2: "+query);
        return query;
    }

    @Override
    public int importTableSchemaPatch(String aTableName, String schema, String sourceId,
                                      DBObject tableObjectFromJob, Map<String, String> params,
                                      HashMap<String,DBObject> newColumns,boolean isEncodePartition) throws IOException {
        String tableId = tableObjectFromJob.get("_id").toString();
        String query = params.get("query");
        ObjectId tableIdObject = new ObjectId(tableId);
        DBObject tableObj = store.getObjectById("tables",tableIdObject);
        String targetDir = IWUtil.getSchemaPatchTargetDir(tableIdObject, isTPTorBCP);
        String mapColumns= params.get("mapcolumns");
        return fetchData(aTableName,tableId, params, query, targetDir,isCDC,false, isTPTorBCP, tableObj, true,newColumns,isEncodePartition);
    }

    @Override
    public String getSplitFormat(String derive_function) {
        if(derive_function.equals("day-num-in-month")){
            return IWConstants.SPLIT_DAY_NUM_IN_MONTH_FORMAT;
        }else if(derive_function.equals("month")){
            return IWConstants.SPLIT_MONTH_FORMAT;
        }
        else if(derive_function.equals("month-num-overall")){
            return IWConstants.SPLIT_MONTH_NUM_OVERALL_FORMAT;
        }
        else if(derive_function.equals("quarter")){
            return IWConstants.SPLIT_QUARTER_FORMAT;
        }
        else if(derive_function.equals("quarter-year")){
            return IWConstants.SPLIT_QUARTER_YEAR_FORMAT;
        }
        else if(derive_function.equals("year")){
            return IWConstants.SPLIT_YEAR_FORMAT;
        }
        else if(derive_function.equals("year-month")){
            return IWConstants.SPLIT_YEAR_MONTH_FORMAT;
        }
        else if(derive_function.equals("month-day")){
            return IWConstants.SPLIT_MONTH_DAY_FORMAT;
        }
        else{
            return  null;
        }
    }

    @Override
    public Integer getSQLTypeForSplit() {
        return Types.INTEGER;
    }

    @Override
    public String getDataTypeForSplit() {
        return "INTEGER";
    }

    @Override
    public String getPathProcessor(String syncType, boolean isTPTorBCP){
        return "milerix.tools.mrcommons.CDCCatOnePathProcessor";
    }

    @Override
    public String getRecordProcessor(String syncType, boolean isTPTorBCP){

        if (syncType!= null && !syncType.equals("")){
            if (syncType.equals("cdc-timestamp-column")){
                if (isTPTorBCP)
                    return "milerix.tools.cdc.HiveStructCDCRecordProcessor";
                else
                {
                    if(IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "sql_server_jtds", false)) {
                        return "milerix.tools.cdc.JTDSRecordProcessor";
                    } else {
                        return "milerix.tools.cdc.CDCRecordProcessor";
                    }
                }
            }
            else if (syncType.equals("cdc-query"))
                return "milerix.tools.mrcommons.IWFullLoadRecordProcessor";
            else if (syncType.equals("cdc-batch-id"))
                return "milerix.tools.mrcommons.IWFullLoadRecordProcessor";
            else if (syncType.equalsIgnoreCase("cdc-log"))
                return "milerix.tools.cdc.SQLServerLogRecordProcessor";
        }
        return null;
    }

    @Override
    public String getDBType(){
        return "SQL Server";
    }
}
