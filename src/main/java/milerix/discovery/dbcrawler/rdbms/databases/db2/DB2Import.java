/*
 * Builds DB2 select statements for full loads, several change-data-capture (CDC) modes and schema
 * patches, then runs them as Sqoop-style imports through IWDataTransfer.runImport. For cdc-agent
 * it runs an engine script instead. getQuery and getSchemaDeltaQuery assemble the SQL text and
 * store a chunk filter in the caller's parameter map. importTable and importTableSchemaPatch take
 * the query back from params, wrap it for the sync type and pass it to runSqoop, which turns
 * connection fields, per-table config and params into an argument array. Table metadata is read
 * from the "tables" store collection, and the inherited isCDC flag steers most branches.
 */
package milerix.discovery.dbcrawler.rdbms.databases.db2;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.dbcrawler.rdbms.utils.DBImport;
import milerix.discovery.dbcrawler.rdbms.utils.DBUtils;
import milerix.discovery.dbcrawler.rdbms.utils.IWDataTransfer;
import milerix.discovery.sqdata.EngineScriptGenerator;
import milerix.discovery.sqdata.GenerateDDL;
import milerix.discovery.sqoop.SqoopUtil;
import milerix.discovery.utils.CrawlUtils;
import milerix.discovery.utils.DataMaskingUtils;
import milerix.discovery.utils.QueryUtils;
import milerix.discovery.utils.TaskListExecutor;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.model.RDBMSMappings;
import milerix.tools.mongodb.store;
import milerix.tools.progress.ProgressUtil;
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

public class DB2Import extends DBImport {
  private static final Logger LOGGER = LoggerFactory.getLogger(DB2Import.class.getName());

  private String dbType = "DB2";
  /**
   * Hadoop configuration fetched once at construction and passed unchanged to every
   * IWDataTransfer.runImport call this instance makes.
   */
  private Configuration conf;

  /**
   * Fills connection fields inherited from DBImport. jdbc_str gets the same value as url and
   * becomes the --connect argument, and id and pw become --username and --password in runSqoop.
   */
  public DB2Import(String url, String dbUser, String dbPassword, String driver, String jobId, boolean isCDC,
      boolean isTPTorBCP) {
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
   * Chooses the import path from isCDC and the table's sync_type, prepares the output directory,
   * and returns the status of the import it runs. For a non-CDC run, or a CDC sync type that no
   * branch matches, control falls through to the plain runSqoop call at the end.
   */
  @Override
  public int importTable(String aTableName, String schema, String sourceId, DBObject tableObjectFromJob,
      Map<String, String> params, boolean isAppend, String targetDir, String cdcUpdatesDIR, boolean isSchemaChanged,
      boolean isEncodedPartition, String loadTime) throws IOException {
    // get the target directory where we dump our files .
    // if needed first delete it and re create it.
    LOGGER.info("target directory for storing data files  :" + targetDir);
    // The id from the job's table object locates the base HDFS path and is later used to reload
    // the stored table document.
    String tableId = tableObjectFromJob.get("_id").toString();
    String baseTableDir = IWPathUtil.getSourceTableBasePath(new ObjectId(tableId));
    boolean insertEnabled = false;
    boolean updateEnabled = false;
    FileSystem fs = IngestionFileSystemUtil.getFileSystem(baseTableDir);
    Path targetPath = new Path(targetDir);
    Path baseTablePath = new Path(baseTableDir);
    // A missing base directory is created. The target directory is deleted recursively only when
    // the base directory already exists, so the import starts from an empty target.
    if (fs != null) {
      if (!fs.exists(baseTablePath)) {
        fs.mkdirs(baseTablePath);
      } else if (fs.exists(targetPath)) {
        fs.delete(targetPath, true);
      }
    }
    // The prepared SELECT text arrives in params under "query". The CDC branches below wrap or
    // extend it before running it.
    String query = params.get("query");
    ObjectId tableIdObject = new ObjectId(tableId);
    // This copy of the table comes fresh from the store rather than from the job object. Only the
    // schema-change CDC queries and the agent path use it.
    DBObject tableObj = store.getObjectById("tables", tableIdObject);
    DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
    String syncType = (String) confObj.get("sync_type");
    // A missing mapping list becomes empty, so handleUnsupportedType starts a new list rather than
    // appending to null.
    String mapColumns = params.get("mapcolumns");
    if (mapColumns == null) {
      mapColumns = "";
    }

    // Both conditions test isCDC first, so sync_type is only evaluated for CDC runs. A non-CDC
    // table goes straight to the final runSqoop.
    if (isCDC && !syncType.equalsIgnoreCase("cdc-agent")) {

      String queryBasedInsertQuery = null;
      String queryBasedUpdateQuery = null;
      String insertCDCQuery = null;
      String updateCDCQuery = null;
      // Starting value 1 is what cdc-query returns when neither inserts nor updates are enabled
      // and no import runs.
      int cdcStatus = 1;

      // Wraps the column list in an outer select and places the stored insert filter as the inner
      // source. With query Q and clause C the text becomes "select * from ( Q from (
      // C)ziw_cdc_temp1)ziw_cdc_temp2 )IW_DB2_TABLE", and CrawlUtils then adds the where part from
      // params.
      if (syncType.equalsIgnoreCase("cdc-timestamp-column")
          || syncType.equalsIgnoreCase("cdc-batch-id")) {

        query = "select * from ( " + query + "from ( ";
        String singleQuery = params.get("cdcInsertWhereClause");

        query = query + singleQuery + ")ziw_cdc_temp1)ziw_cdc_temp2 )"
            + "IW_DB2_TABLE";
        query = CrawlUtils.getWhereClauseAddedQueryForSqoop(query, params);
        LOGGER.debug("CDCQuery: " + query);
        return runSqoop(tableId, params, targetDir, query, mapColumns, isEncodedPartition);
      } else if (syncType.equalsIgnoreCase("cdc-log")) {
        // Build Query for CDC Insert Records
        query = query + "from ( ";
        String singleQuery = params.get("cdcInsertWhereClause");
        query = query + singleQuery + ")ziw_cdc_temp1)ziw_cdc_temp2 ";

        query = CrawlUtils.getWhereClauseAddedQueryForSqoop(query, params);
        LOGGER.debug("CDCQuery: " + query);
        return runSqoop(tableId, params, targetDir, query, mapColumns, isEncodedPartition);

      } else if (syncType.equalsIgnoreCase("cdc-query")) {
        // Both flags default to false when the configuration lacks the field.
        if (confObj.containsField("query_insert_enabled")) {
          insertEnabled = (Boolean) confObj.get("query_insert_enabled");
        }
        if (confObj.containsField("query_update_enabled")) {
          updateEnabled = (Boolean) confObj.get("query_update_enabled");
        }

        if (insertEnabled) {
          query = "select * from (";
          queryBasedInsertQuery = params.get("cdcInsertWhereClause");
          // After a schema change, the stored clause is discarded and regenerated from the current
          // table metadata for this load time, so new columns are included.
          if (isSchemaChanged) {
            queryBasedInsertQuery = QueryUtils.getDB2IncrementalCDCQuery(tableObj, tableObj, schema, "insert",
                loadTime);
          }

          insertCDCQuery = query + queryBasedInsertQuery + ") " + "IW_DB2_TABLE";
          insertCDCQuery = CrawlUtils.getWhereClauseAddedQueryForSqoop(insertCDCQuery, params);
          LOGGER.debug("CDCQuery: " + insertCDCQuery);
        }
        if (updateEnabled) {
          query = "select * from (";
          queryBasedUpdateQuery = params.get("cdcUpdateWhereClause");
          if (isSchemaChanged) {
            queryBasedUpdateQuery = QueryUtils.getDB2IncrementalCDCQuery(tableObj, tableObj, schema, "update",
                loadTime);
          }

          updateCDCQuery = query + queryBasedUpdateQuery + ") as " + "IW_DB2_TABLE";
          updateCDCQuery = CrawlUtils.getWhereClauseAddedQueryForSqoop(updateCDCQuery, params);
          LOGGER.debug("CDCQuery: " + updateCDCQuery);
        }
        // With both directions enabled, the two imports run as parallel tasks. Inserts are written
        // to targetDir and updates to cdcUpdatesDIR, and the combined status comes from
        // TaskListExecutor.
        if (insertEnabled && updateEnabled) {

          // Run the insert and update imports in parallel
          final String updateDir = cdcUpdatesDIR;
          // Each task gets its own copy of params, so renaming the job and class for one task
          // changes neither the caller's map nor the other task's map.
          final HashMap<String, String> cloneMap = new HashMap<>(params);
          final HashMap<String, String> paramsMap = new HashMap<>(params);
          String jobName = paramsMap.get("mrJobName");
          paramsMap.put("mrJobName", jobName + ":Inserts");
          cloneMap.put("mrJobName", jobName + ":Updates");

          // The _inserts and _updates suffixes give the two concurrent imports distinct generated
          // class names and MapReduce job names. For example, className T becomes T_inserts and
          // T_updates.
          String className = paramsMap.get("className");
          paramsMap.put("className", className + "_inserts");
          cloneMap.put("className", className + "_updates");


          // Anonymous classes can capture only final or effectively final locals, and some of
          // these variables are reassigned above, so final copies are taken.
          final String tabId = tableId;
          final String insertQuery = insertCDCQuery;
          final String updateQuery = updateCDCQuery;
          final String tarDir = targetDir;
          final String updatesDir = updateDir;
          final String mapCols = mapColumns;

          List<FutureTask<Integer>> taskList = new ArrayList<>();

          FutureTask<Integer> futureTask_1 = new FutureTask<Integer>(
              new Callable<Integer>() {
                @Override
                public Integer call() throws IOException {
                  return runSqoop(tabId, paramsMap, tarDir, insertQuery, mapCols, isEncodedPartition);
                }
              }
              );
          taskList.add(futureTask_1);

          FutureTask<Integer> futureTask_2 = new FutureTask<Integer>(
              new Callable<Integer>() {
                @Override
                public Integer call() throws IOException {
                  return runSqoop(tabId, cloneMap, updatesDir, updateQuery, mapCols, isEncodedPartition);
                }
              }
              );
          taskList.add(futureTask_2);
          TaskListExecutor te = new TaskListExecutor();
          cdcStatus = te.executor(taskList,2);
        } else if (insertEnabled) {
          // With only one direction enabled, the original params are used unchanged and output
          // goes to targetDir, including the updates-only case.
          cdcStatus = runSqoop(tableId, params, targetDir, insertCDCQuery, mapColumns, isEncodedPartition);
        } else if (updateEnabled) {
          cdcStatus = runSqoop(tableId, params, targetDir, updateCDCQuery, mapColumns, isEncodedPartition);
        }
        return cdcStatus;
      }
    } else if (isCDC && syncType.equalsIgnoreCase("cdc-agent")) {
        LOGGER.info(params.toString());
        return runEngineScriptToDumpData(tableObj, jobId, sourceId, targetDir);
    }
    return runSqoop(tableId, params, targetDir, query, mapColumns, isEncodedPartition);
  }


  /**
   * Records a job status entry, regenerates the table DDL, and generates an engine script keyed by
   * the last component of targetDir (for "/data/t1/run42" that is "run42"). It runs the parse step
   * and runs the engine only if parsing returned 0. Elapsed time and status are then written to
   * the status entry, and on success local files are copied to HDFS. Any exception from the script
   * steps is rethrown as IWException.
   */
  public int runEngineScriptToDumpData(DBObject tableObj, String jobId, String sourceId, String targetDir) {

    // run engine script and copy data to HDFS
    long startTime = System.currentTimeMillis();
    ObjectId mrjobId = IWUtil.addfakeTPTJobStatus((String)tableObj.get("table"), jobId, "Extracting cdc records for " + tableObj.get("table"));
    GenerateDDL ddlGenerator = new GenerateDDL(tableObj, sourceId);
    ddlGenerator.runDDLQueryAndSave();
    int status = 0;

    Path targetDirPath = new Path(targetDir);
    String timestamp = targetDirPath.getName();
    LOGGER.info("targetDirPath : " + targetDir);
    LOGGER.info("timestamp : " + timestamp);

    EngineScriptGenerator esg = new EngineScriptGenerator(tableObj, jobId, sourceId, timestamp);
    try {
      esg.genScript();
      status = esg.runSqdataParseCommand();
      if (status == 0) {
        status = esg.runSqdataEngine();
      }

    } catch (Exception e) {
      LOGGER.info("Error while parsing engine script and running it");
      throw new IWException("Error running Engine Script", e);
    }

    long endTime = System.currentTimeMillis();
    long totalTime = (endTime - startTime) / 1000;
    // Integer division turns runs shorter than a second into 0 (850 ms gives 0), so the duration
    // is raised to 1 second before it is recorded.
    if (totalTime < 1) {
      totalTime = 1;
    }
    IWUtil.updatefakeTPTJobStatus(mrjobId, totalTime, status);

    if (status == 0) {
      ProgressUtil.addToJobSummary(jobId, "CDC data through agent has been extracted succesfully for table : " + tableObj.get("table"));
      ProgressUtil.addToJobSummary(jobId, "Copying files from local to hdfs");
      // On success, the returned status becomes the copy step's result.
      status = esg.copyFilesFromLocalToHdfs(timestamp);
      ProgressUtil.addToJobSummary(jobId, "Successfully Copied  files from local to hdfs");

    }

    return status;
  }

  /**
   * Turns connection details, per-table config and params into an import argument array, and
   * returns the status from IWDataTransfer.runImport. Options follow a fixed order: connection,
   * query, fetch size, target and directory settings, Snappy compression, split-by, the --iw-*
   * options, the type mappings, the CDC processors, then job name, class name and table id.
   */
  public int runSqoop(String tableId, Map<String, String> params, String targetDir, String query, String mapColumns,
      boolean isEncodedPartition) {

    // Mappings for columns that carry an explicit javaType are merged in before the list is
    // filtered against the query further down.
    mapColumns = handleUnsupportedType(mapColumns, tableId);
    List<String> arguments = new ArrayList<>();
    arguments.add("--connect");
    arguments.add(this.jdbc_str);

    arguments.add("--driver");
    arguments.add(this.driver);
    arguments.add("--username");
    arguments.add(this.id);
    arguments.add("--password");
    arguments.add(this.pw);
    arguments.add("--query");
    arguments.add(query);
    arguments.add("--fetch-size");
    // Rows per fetch come from the table's fetch_size setting and default to 1000 when it is not
    // configured.
    int fetchSize = IngestionConfig.getIntFromTable(IngestionGlobalParams.getJobObject(), tableId, "fetch_size", 1000);
    arguments.add(fetchSize + "");

    arguments.add("--target-dir");
    arguments.add(targetDir);
    // SqoopUtil and IWUtil.setSplitBy add their options to the same list in place, so they take
    // effect through the shared arguments object.
    SqoopUtil.setSqoopDirectoryArguments(arguments);
    arguments.add("--compress");
    arguments.add("--compression-codec");
    arguments.add("org.apache.hadoop.io.compress.SnappyCodec");
    IWUtil.setSplitBy(params, arguments);

    arguments.add("--iw-import");
    // These three options are added only when their keys exist. The reducer, partition, natural
    // key and job id values below are added without a check, so a missing key puts a null element
    // into the array.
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
    arguments.add("--iw-encode-primary-partition");
    arguments.add(String.valueOf(isEncodedPartition));
    // Mappings are pruned by IWUtil.clearNonUsedMappedColumns against the query, using a double
    // quote as the quote character. If nothing but blanks remains, --map-column-java is left out
    // entirely.
    if (!StringUtils.isEmpty(mapColumns)) {
      LOGGER.info("mapcolumns before : " + mapColumns);
      mapColumns = IWUtil.clearNonUsedMappedColumns(query, mapColumns, "\"");
      LOGGER.info("mapcolumns after : " + mapColumns);
      if (!StringUtils.isEmpty(mapColumns.trim())) {
        arguments.add("--map-column-java");
        arguments.add(mapColumns);
      }

    }
    // In CDC mode the processor class names are read from params keys spelled exactly like the
    // option names, including the leading dashes.
    if (isCDC) {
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

    // Adding property for store dsplit data

    boolean storeDSplitData = IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(), tableId,
        "STORE_DSPLIT_DATA", false);
    // --iw-store-dsplit-data is a bare flag with no value, added only when the table enables
    // STORE_DSPLIT_DATA.
    if (storeDSplitData) {
      arguments.add("--iw-store-dsplit-data");
    }

    String[] options = new String[arguments.size()];
    arguments.toArray(options);
    return IWDataTransfer.runImport(jobId, options, conf);
  }

  /**
   * Returns the SELECT text used by importTable, or "" for cdc-log in CDC mode. Otherwise it
   * builds "select * from ( select", then audit columns, then one entry per source column. For
   * non-CDC runs it adds the from clause, an optional row limit and the closing alias, then the
   * where part. For cdc-query the whole query is replaced by a join against an audit table. It
   * also records a watermark and stores chunkWhereClause in sqoopParams, and any failure is
   * rethrown as IWException.
   */
  @Override
  public String getQuery(DBObject tableObjFromJob, Map<String, String> sqoopParams, String dbSchema, Chunk chunk,
      String loadTime) {
    DBObject confObj = (DBObject) tableObjFromJob.get("ingestion_configuration");
    DBObject maskedColumns = (DBObject) confObj.get("maskedColumns");

    String syncType = (String) confObj.get("sync_type");
    if (syncType.equalsIgnoreCase("cdc-log") && isCDC) {
      return "";
    } else {
      String query = "select * from (";
      query += " select";

      String mapColumns = "ZIW_ROW_ID=String";

      // Both strings come from the same formatter applied to the same local time, so the target
      // date and target timestamp literals hold identical "yyyy-MM-dd HH:mm:ss" text.
      String currTime = IWUtil.getLocalTimeStamp();

      try {
        String startDateString = null;
        String startTimestampString = null;

        SimpleDateFormat iwDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateString = iwDateTimeFormat.format(iwDateTimeFormat.parse(currTime));
        String timeStampString = iwDateTimeFormat.format(iwDateTimeFormat.parse(currTime));
        String tableName = DBUtils.getTableName(tableObjFromJob, dbSchema);

        // The watermark is written to the store before the query is built, so it is recorded even
        // if a later step throws.
        addLastIngestedWatermark(tableObjFromJob, timeStampString);

        DBObject tableObjFromMongo = store.getObjectById("tables", (ObjectId) tableObjFromJob.get("_id"));

        if (!StringUtils.isEmpty(syncType)) {

          if (syncType.equalsIgnoreCase("cdc-timestamp-column")) {
            String ingestTimestamp = (String) confObj.get("timestamp_column_insert");
            ingestTimestamp = QueryUtils.getOriginalColumnName(tableObjFromMongo, ingestTimestamp);
            String updateTimestamp = (String) confObj.get("timestamp_column_update");
            updateTimestamp = QueryUtils.getOriginalColumnName(tableObjFromMongo, updateTimestamp);

            // When both insert and update timestamp columns are configured, the insert column
            // wins. Either one is cast to date and to timestamp to fill the source start audit
            // columns.
            if (ingestTimestamp != null && !ingestTimestamp.isEmpty() && updateTimestamp != null
                && !updateTimestamp.isEmpty()) {
              startDateString = " cast(\"" + ingestTimestamp + "\" as date)";
              startTimestampString = " cast(\"" + ingestTimestamp + "\" as timestamp) ";

            } else if (ingestTimestamp != null && !ingestTimestamp.isEmpty()) {
              startDateString = " cast(\"" + ingestTimestamp + "\" as date)";
              startTimestampString = " cast(\"" + ingestTimestamp + "\" as timestamp) ";

            } else if (updateTimestamp != null && !updateTimestamp.isEmpty()) {
              startDateString = " cast(\"" + updateTimestamp + "\" as date)";
              startTimestampString = " cast(\"" + updateTimestamp + "\" as timestamp) ";
            }
          } else if (syncType.equalsIgnoreCase("cdc-query")) {
            String insertJoinColumn = (String) confObj.get("query_insert_column");
            insertJoinColumn = QueryUtils.getOriginalColumnName(tableObjFromMongo, insertJoinColumn);

            String innerQuery = getInnerQuery(dbSchema, loadTime, tableName, tableObjFromMongo, confObj);
            innerQuery = addRowsExtractConstruct(tableObjFromJob, innerQuery);
            // overriding the query ,constructed in all above if conditions .
            query = QueryUtils.getDB2FullyQualifiedQuery(tableObjFromMongo, tableObjFromMongo, "full-load", null)
                + " from (" + innerQuery + ") as " + "ZIW_TEMP1"+")as "+"ZIW_TEMP2" ;

          }else {
              // For other sync types, the source start values are the current local time as
              // literal casts. For non-CDC runs getAppropriateAuditColumnConstruct later replaces
              // them with current_timestamp.
              startDateString = "cast('" + dateString + "' as date) ";
              startTimestampString = "cast('" + timeStampString + "' as timestamp) ";
            }
          }
          // The audit columns come first and end without a trailing comma. Each source column
          // below is therefore emitted with a leading comma, for example ,"CUST ID" as "cust_id".
          if (!syncType.equals("cdc-query")) {
            query = getAppropriateAuditColumnConstruct(syncType, query, startDateString, startTimestampString,
                dateString, timeStampString);
            BasicDBList columnList = (BasicDBList) tableObjFromMongo.get("source_columns");
            // columnList is handed to CrawlUtils.addDerivedSplitColumnIfNeeded before it is
            // iterated, so the loop works on whatever list that call leaves.
            CrawlUtils.addDerivedSplitColumnIfNeeded(tableObjFromJob, tableObjFromMongo, columnList, jobId);
            Iterator<Object> column = columnList.iterator();

            while (column.hasNext()) {
              BasicDBObject col = (BasicDBObject) column.next();
              BasicDBObject maskedColumnObject = new BasicDBObject();
              if (QueryUtils.shouldColumnBeAddedToQuery(col)) {
                String originalName = (String) col.get("origName");
                String modifiedName = (String) col.get("name");
                String coltype = (String) col.get("type");
                Integer sqlType = (Integer) col.get("sqlType");

                boolean maskData = false;
                String maskType = "";
                // Masking settings are looked up by the column's modified name, not by its source
                // name.
                if ((maskedColumns != null) && (maskedColumns.get(modifiedName) != null)) {
                  LOGGER.info("The column " + originalName + " is going to be masked");
                  maskedColumnObject = (BasicDBObject) maskedColumns.get(modifiedName);
                  maskData = true;
                  maskType = (String) maskedColumnObject.get("masking_type");
                }

                Boolean isDateTime = (Boolean) col.get("isDateTime");
                String format = null;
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
                // A derived split column with a date format is rendered through
                // QueryUtils.addDB2SplitByConstruct, and in that case no masking is applied to it.
                if ((null != splitByformat) && splitBy_key_derive_column) {
                  query = QueryUtils.addDB2SplitByConstruct(query, col, modifiedName, isAuditColumnSplit,
                      splitByformat);
                } else if (maskData) {
                  String replaceRegexPattern = (String) maskedColumnObject.get("replace_pattern");
                  // A masked column without a replace pattern is still selected, but copied
                  // unmasked.
                  if (replaceRegexPattern == null) {
                    LOGGER.warn("The replace pattern needs to be specified. No masking will be performed.");
                    query += ",\"" + originalName + "\" as \"" + modifiedName + "\" ";
                  } else if (maskType.equalsIgnoreCase("fixed")) {
                    String replacePattern = (String) maskedColumnObject.get("replace_pattern");
                    LOGGER.info("Replacing the entire column with a fixed value i.e: " + replacePattern);
                    query += DataMaskingUtils.getDB2FixedColumnAddStatement(originalName, modifiedName, syncType,
                        replacePattern);
                  } else if (maskType.equalsIgnoreCase("Regex-based")) {
                    String findRegexPattern = (String) maskedColumnObject.get("find_pattern");
                    LOGGER.info("The regular expression to search for is: " + findRegexPattern);
                    LOGGER.info("Replacing the found regular expression with: " + replaceRegexPattern);
                    query += DataMaskingUtils.getDB2RegexMaskedColumnAddStatement(originalName, modifiedName, syncType,
                        sqlType, findRegexPattern, replaceRegexPattern);
                  }
                } else {
                  query += ",\"" + originalName + "\" as \"" + modifiedName + "\" ";
                }

                if (isDateTime) {
                  format = CrawlUtils.getFormatForDateTimeColumn(col, format);
                }
              }
            }
          }

          // Only non-CDC runs with a sync type get a from clause here. In CDC mode the query stops
          // after the column list and the source is supplied later. The chunk filter is stored in
          // sqoopParams first so the where step can read it.
          if ((!isCDC) && (!StringUtils.isEmpty(syncType))) {
            sqoopParams.put("chunkWhereClause", getChunkWhereClause(chunk, syncType, loadTime, tableObjFromMongo, sqoopParams));
            if (!syncType.equalsIgnoreCase("cdc-query")) {
              // The from clause, limit and alias close the inner select. With schema S, table T
              // and limit 500 this gives ' from "S"."T" FETCH FIRST  500 ROWS ONLY  ) "T"'. The
              // outer select * wrapper lets the later where clause use audit aliases such as
              // ZIW_SOURCE_START_TIMESTAMP.
              query += " from \"" + dbSchema + "\".\"" + tableName + "\"";
              query = addRowsExtractConstruct(tableObjFromMongo, query);
              query += " ) \"" + tableName + "\"";
            }
            query = CrawlUtils.getWhereClauseAddedQueryForSqoop(query, sqoopParams);
          }
        
        LOGGER.info("Query : " + query);
        return query;
      } catch (Exception ex) {
        throw new IWException(ex);
      }

    }
  }


  /**
   * Reloads the stored table document, sets temp_cdc_watermark to the given time and writes the
   * document back matched on _id. Timestamp.valueOf needs "yyyy-mm-dd hh:mm:ss" text, which
   * getQuery supplies.
   */
  private void addLastIngestedWatermark(DBObject tableObjectFromJob, String timeStampString) {
    store metadatastore = new store("");
    DBObject searchObj = new BasicDBObject();
    searchObj.put("_id", tableObjectFromJob.get("_id"));
    Date targetEndDate = Timestamp.valueOf(timeStampString);
    DBObject modifiedtableObj = store.getObjectById("tables", (ObjectId) tableObjectFromJob.get("_id"));
    modifiedtableObj.put("temp_cdc_watermark", targetEndDate);
    metadatastore.update("tables", modifiedtableObj, searchObj);
  }

  /**
   * Appends a DB2 row limit to the query when extract_row_limit is configured for the table.
   */
  private String addRowsExtractConstruct(DBObject tableObj, String query) {
    ObjectId tableId = (ObjectId) tableObj.get("_id");
    int sqoopLimit =
        IngestionConfig.getIntFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "extract_row_limit", 0);
    LOGGER.info("Crawling with IWConstants.sqoopLimit " + sqoopLimit);
    // The default of 0, or any negative value, means no limit. A limit of 500 appends " FETCH
    // FIRST  500 ROWS ONLY ".
    if (sqoopLimit > 0) {
      LOGGER.info("IWConstants.sqoopLimit " + " FETCH FIRST " + sqoopLimit + " ROWS ONLY ");
      query += " FETCH FIRST " + " " + sqoopLimit + " ROWS ONLY ";
    }
    return query;
  }

  /**
   * Builds the inner query for CDC query-based sync by joining the table with its external audit table.
   */
  private String getInnerQuery(String dbSchema, String loadTime, String tableName, DBObject origTabObj,
      DBObject confObj) {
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
    // column.
    if (!queryInsertEnabled && queryUpdateEnabled) {
      insertJoinColumn = updateJoinColumn;
    }
    // Produces text such as: select A.*,B."TS" AS ZIW_REC_ADD_TS from "S"."T" A JOIN (select
    // "K","TS" from "AS"."AT" where "TS" <= CAST('<loadTime>' AS timestamp )) B ON A."IC" = B."K".
    // Audit rows after the load time are excluded, and each matching audit row yields one joined
    // row.
    return "select " + "A.*" + ",B.\"" + auditTsColumn + "\" AS "
        + "ZIW_REC_ADD_TS" + " from \"" + dbSchema + "\".\"" + tableName + "\" A JOIN " + "(" + "select \""
        + joinColumn + "\",\"" + auditTsColumn + "\"" + " from " + "\"" + auditTableSchema + "\".\"" + auditTable
        + "\"" + " where " + "\"" + auditTsColumn + "\"" + " <= CAST(" + "'" + loadTime + "'" + " AS timestamp "
        + ")) B ON A.\"" + insertJoinColumn + "\" = " + "B.\"" + joinColumn + "\"";
  }

  /**
   * Every branch delegates to getAuditColumnQualifiedConstruct. In CDC mode, a sync type outside
   * the named ones returns the query unchanged.
   */
  private String getAppropriateAuditColumnConstruct(String syncType, String query, String startDateString,
      String startTimestampString, String dateString, String timeStampString) {
    if (isCDC) {
      if (!StringUtils.isEmpty(syncType) && syncType.equalsIgnoreCase("cdc-timestamp-column")
          || syncType.equalsIgnoreCase("cdc-batch-id")
          || syncType.equalsIgnoreCase("cdc-log")) {

        query = getAuditColumnQualifiedConstruct(startDateString, startTimestampString, query, dateString,
            timeStampString, syncType);

      } else if (!StringUtils.isEmpty(syncType) && syncType.equalsIgnoreCase("cdc-query")) {
        query = getAuditColumnQualifiedConstruct(startDateString, startTimestampString, query, dateString,
            timeStampString, syncType);
      }
    } else {
      if (!StringUtils.isEmpty(syncType) && syncType.equalsIgnoreCase("cdc-timestamp-column")
          || syncType.equalsIgnoreCase("cdc-batch-id")) {

        query = getAuditColumnQualifiedConstruct(startDateString, startTimestampString, query, dateString,
            timeStampString, syncType);

      } else if (!StringUtils.isEmpty(syncType) && syncType.equalsIgnoreCase("cdc-query")) {

        query = getAuditColumnQualifiedConstruct(startDateString, startTimestampString, query, dateString,
            timeStampString, syncType);

      } else {

        // For non-CDC runs with other sync types, the start values passed in are replaced with
        // DB2's current_timestamp, so source start reflects query execution time.
        startDateString = " cast(current_timestamp as date) ";
        startTimestampString = " cast(current_timestamp as timestamp) ";

        query = getAuditColumnQualifiedConstruct(startDateString, startTimestampString, query, dateString,
            timeStampString, syncType);

      }
    }
    LOGGER.info("DB2 complete query with Audit Columns : " + query);
    return query;
  }


  /**
   * Returns "" or a clause beginning with " where ", which the where step joins to $CONDITIONS.
   * Without a chunk, only timestamp-column runs with a load time and batch-id runs with maxBatchId
   * get a filter. With a chunk, an equality or IS NULL test on the chunk column comes first,
   * followed by the sync-type bound joined with "and".
   */
  private String getChunkWhereClause(Chunk chunk, String syncType, String loadTime, DBObject tableObjectFromMongo,
      Map<String, String> sqoopParams) {
    StringBuilder where = new StringBuilder();
    String escapeChar = "\"";
    if (chunk == null) {
      // This clause opens with a parenthesis. The builder is then passed to
      // CrawlUtils.fetchNullTimestampedRecords with this class's DB type before being returned.
      if (syncType.equalsIgnoreCase("cdc-timestamp-column") && loadTime != null) {
        where.append(" where (" + "ZIW_SOURCE_START_TIMESTAMP" + " <= cast('").append(loadTime)
        .append("' as timestamp)");
        CrawlUtils.fetchNullTimestampedRecords(tableObjectFromMongo, where, this.getDBType());
        return where.toString();

      } else if (syncType.equalsIgnoreCase("cdc-batch-id")
          && sqoopParams.get("maxBatchId") != null) {
        String batchIdColName = (String) ((DBObject) tableObjectFromMongo.get("ingestion_configuration"))
            .get("batch_id_cdc_column");
        String origBatchIdColName = QueryUtils.getOriginalColumnName(tableObjectFromMongo, batchIdColName);
        where.append(" where (" + escapeChar + origBatchIdColName + escapeChar + " <= ")
        .append(sqoopParams.get("maxBatchId")).append(")");

        return where.toString();
      } else if (syncType.equalsIgnoreCase("cdc-batch-id")
          && sqoopParams.get("maxBatchId") != null) {
        String batchIdColName = (String) ((DBObject) tableObjectFromMongo.get("ingestion_configuration"))
            .get("batch_id_cdc_column");
        String origBatchIdColName = QueryUtils.getOriginalColumnName(tableObjectFromMongo, batchIdColName);
        where.append(" where (" + escapeChar + origBatchIdColName + escapeChar + " <= ")
        .append(sqoopParams.get("maxBatchId")).append(")");
        return where.toString();
      }
      return "";
    }
    where.append(" where ");
    // A chunk with a derive function compares varchar_format of the column with the chunk's format
    // rather than the raw column.
    if ((chunk.getDeriveFunction() != null) && (!chunk.getDeriveFunction().isEmpty())) {
      where.append(" varchar_format(\"").append(chunk.getChunkColumn()).append("\", '").append(chunk.getFormat())
      .append("') ");
    } else {
      where.append("\"");
      where.append(chunk.getChunkColumn()).append("\" ");
    }
    // Single quotes in the value are doubled to keep the SQL literal intact. Chunk column R with
    // value O'Neil gives ' where "R"  = 'O''Neil' '.
    if (chunk.getChunkValue() == null) {
      where.append("IS NULL ");
    } else {
      where.append(" = '").append(String.valueOf(chunk.getChunkValue()).replace("'", "''")).append("' ");
    }

    if (syncType.equalsIgnoreCase("cdc-timestamp-column")) {
      where.append(" and " + "ZIW_SOURCE_START_TIMESTAMP" + " <= cast('").append(loadTime)
      .append("' as timestamp)");
    } else if (syncType.equalsIgnoreCase("cdc-batch-id")
        && sqoopParams.get("maxBatchId") != null) {

      String batchIdColName = (String) ((DBObject) tableObjectFromMongo.get("ingestion_configuration"))
          .get("batch_id_cdc_column");
      String origBatchIdColName = QueryUtils.getOriginalColumnName(tableObjectFromMongo, batchIdColName);
      where.append(" and (" + escapeChar + origBatchIdColName + escapeChar + " <= ")
      .append(sqoopParams.get("maxBatchId")).append(")");
    }

    return where.toString();
  }

  /**
   * Reloads the table document and appends name=javaType, comma-separated, for each non-empty
   * column that has a type and a javaType not marked as generated. Starting from
   * "ZIW_ROW_ID=String", a column AMT with javaType String gives "ZIW_ROW_ID=String,AMT=String". A
   * null or empty input starts a new list.
   */
  private String handleUnsupportedType(String mapColumns, String tableId) {
    ObjectId tableIdObject = new ObjectId(tableId);
    DBObject tableObj = store.getObjectById("tables", tableIdObject);
    new RDBMSMappings("DB2");
    BasicDBList columnList = (BasicDBList) tableObj.get("source_columns");
    Iterator<Object> column = columnList.iterator();
    while (column.hasNext()) {
      BasicDBObject col = (BasicDBObject) column.next();       // loop for the columns of that table.

      if (!col.isEmpty()) {

        String originalName = (String) col.get("origName");
        String modifiedName = (String) col.get("name");
        String coltype = (String) col.get("type");

        if (!StringUtils.isEmpty(coltype)) {
          String javaType = col.getString("javaType");
          if (!StringUtils.isEmpty(javaType) && !(col.getBoolean("isJavaTypeGenerated"))) {
            LOGGER.info("Found unsupported type " + coltype + " trying to cast it to " + javaType
                + " disclaimer value might be null for this column");
            if (StringUtils.isEmpty(mapColumns)) {
              mapColumns = modifiedName + "=" + javaType;
            } else {
              mapColumns = mapColumns + "," + modifiedName + "=" + javaType;
            }
          }
        }
      }
    }
    return mapColumns;
  }

  /**
   * Appends the fixed audit column list with no leading comma, so it must directly follow "select"
   * and come before any comma-prefixed source columns. Target start values are literals, end
   * values come from IWConstants, ZIW_ACTIVE is 'true' and ZIW_IS_DELETED is 'false'. The status
   * flag is 'I', except for cdc-log in CDC mode, where the flag and start values come from the
   * IBMSNAP_OPERATION and IBMSNAP_LOGMARKER columns.
   */
  public String getAuditColumnQualifiedConstruct(String startDateString, String startTimestampString, String query,
      String dateStringinUTC, String timeStampStringinUTC, String syncType) {
    String statusFlag = "'" + "I" + "'";
    if (syncType.equalsIgnoreCase("cdc-log") && isCDC) {
      statusFlag = "IBMSNAP_OPERATION";
      startTimestampString = "IBMSNAP_LOGMARKER";
      startDateString = "cast(" + "IBMSNAP_LOGMARKER" + " as date)";
    }
    return query + " 'null' as " + "ZIW_ROW_ID" + "," + startDateString + " as "
        + "ZIW_SOURCE_START_DATE" + "," + startTimestampString + " as "
        + "ZIW_SOURCE_START_TIMESTAMP" + ", cast('" + timeStampStringinUTC + "' as timestamp) as "
        + "ZIW_TARGET_START_TIMESTAMP" + ", cast('" + dateStringinUTC + "' as date) as "
        + "ZIW_TARGET_START_DATE" + ",cast('" + IWConstants.END_DATE_STRING + "' as date) as "
        + "ZIW_SOURCE_END_DATE" + ",cast('" + IWConstants.END_TIMESTAMP_STRING
        + "' as timestamp) as " + "ZIW_SOURCE_END_TIMESTAMP" + ",cast('" + IWConstants.END_DATE_STRING + "' as date) as "
        + "ZIW_TARGET_END_DATE" + ",cast('" + IWConstants.END_TIMESTAMP_STRING + "' as timestamp) as "
        + "ZIW_TARGET_END_TIMESTAMP" + "," + "'true' as " + "ZIW_ACTIVE" + ","
        + "'false' as " + "ZIW_IS_DELETED" + "," + statusFlag + " as "
        + "ZIW_STATUS_FLAG";
  }

  /**
   * Builds the query for a schema patch. From the previously ingested columns it keeps only
   * natural key, partition key, split key and regex-parent columns, and then adds every new source
   * column. Unlike getQuery, it emits only 'null' as ZIW_ROW_ID and no other audit columns. It
   * ends with ' from "S"."T") "T"'.
   */
  @Override
  public String getSchemaDeltaQuery(DBObject tableObjectFromJob, Map<String, String> sqoopParams, String dbSchema,
      Chunk chunk, HashMap<String, DBObject> newColumns) {
    StringBuilder query = new StringBuilder("select * from(select " + " 'null' as ZIW_ROW_ID");

    DBObject origtableObjFromMongo = store.getObjectById("tables", (ObjectId) tableObjectFromJob.get("_id"));

    String tableName = DBUtils.getTableName(origtableObjFromMongo, dbSchema);
    List<String> naturalKeyComponents;
    naturalKeyComponents = IWUtil.naturalKeyFromTable(tableObjectFromJob);
    List<String> partitionKeyComponents = IWUtil.partitionKey(tableObjectFromJob);
    String splitKey = QueryUtils.getSplitByKey(tableObjectFromJob);
    LOGGER.info("Got partition keys " + StringUtils.join(partitionKeyComponents, ','));
    LOGGER.info("Got split key " + splitKey);
    // previously ingested columns of this table
    BasicDBList columnList = (BasicDBList) origtableObjFromMongo.get("source_columns");

    String regexJsonString = null;
    if (sqoopParams.containsKey("regex_derived_columns")) {
      regexJsonString = sqoopParams.get("regex_derived_columns");
    }
    JSONArray regexDerivedColumns = new JSONArray();
    try {
      if (regexJsonString != null && !regexJsonString.isEmpty()) {
        // regex_derived_columns must be a JSON array of objects carrying parent_col. Unparseable
        // text becomes an IllegalArgumentException.
        regexDerivedColumns = (JSONArray) new JSONParser().parse(regexJsonString);
      }
    } catch (ParseException pe) {
      throw new IllegalArgumentException("cannot parse : " + regexJsonString, pe);
    }

    DBObject tableObjectFromMongo = store.getObjectById("tables", (ObjectId) tableObjectFromJob.get("_id"));
    CrawlUtils.addDerivedSplitColumnIfNeeded(tableObjectFromJob, tableObjectFromMongo, columnList, jobId);
    Iterator<Object> column = columnList.iterator();
    while (column.hasNext()) {
      BasicDBObject col = (BasicDBObject) column.next();
      if (QueryUtils.shouldColumnBeAddedToQuery(col)) {
        String originalName = (String) col.get("origName");
        String modifiedName = (String) col.get("name");

        boolean columnAdded = false;

        if (!naturalKeyComponents.isEmpty()) {
          if (naturalKeyComponents.contains(modifiedName) || naturalKeyComponents.contains(originalName)) {
            query.append(",\"").append(originalName).append("\" as \"").append(modifiedName).append("\" ");
            columnAdded = true;
          }
        }
        // Partition key columns are skipped when they carry a partition_key_derive_column or
        // isAuditColumn field. Only the presence of the field is checked, not its value.
        if ((!CollectionUtils.isEmpty(partitionKeyComponents)) && (!columnAdded)) {
          if (((partitionKeyComponents.contains(modifiedName))
              || (partitionKeyComponents.contains(originalName)))
              && !(col.containsField("partition_key_derive_column")) // split and partition can't be
              // audit column together
              && !(col.containsField("isAuditColumn"))) {
            query.append(",\"").append(originalName).append("\" as \"").append(modifiedName).append("\" ");
            columnAdded = true;
          }
        }

        // The split key is added only when there are no partition keys, or when it is not itself a
        // partition key. Comparing lengths before and after shows whether the helper appended
        // anything.
        int lengthBeforeSplit = query.length();
        if (CollectionUtils.isEmpty(partitionKeyComponents)) {
          if (!columnAdded) {
            query = new StringBuilder().append(
                addSplitByKeyToSchemaDeltaQuery(query.toString(), splitKey, col, originalName, modifiedName));
          }

        } else if (!StringUtils.isEmpty(splitKey) && (!CollectionUtils.isEmpty(partitionKeyComponents))) {
          if ((!IWUtil.containsIgnoreCase(partitionKeyComponents, splitKey)) && (!columnAdded)) {
            query = new StringBuilder().append(
                addSplitByKeyToSchemaDeltaQuery(query.toString(), splitKey, col, originalName, modifiedName));
          }

        }

        // columnAdded is updated here so a split key column is not added a second time as a regex
        // parent.
        columnAdded = columnAdded || query.length() > lengthBeforeSplit;
        // By default append the column if its a regex derived column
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
    // Append the new columns from the source
    for (String colName : newColumns.keySet()) {
      DBObject newColumnFromSource = newColumns.get(colName);
      String originalName = (String) newColumnFromSource.get("origName");
      String modifiedName = (String) newColumnFromSource.get("name");
      String coltype = (String) newColumnFromSource.get("type");
      query.append(",\"").append(originalName).append("\" as \"").append(modifiedName).append("\" ");
    }
    query.append(" from \"").append(dbSchema).append("\".\"").append(tableName).append("\") ").append("\"")
    .append(tableName).append("\"");
    LOGGER.info("DB2 Schema change query :" + query);
    return query.toString();
  }

  /**
   * Returns the query unchanged unless the column matches splitKey by either name, ignoring case.
   * A derived split column becomes CAST(VARCHAR_FORMAT("parent", 'fmt') as INT) with an
   * upper-cased alias, and a split derived from an audit column throws IWException.
   */
  private String addSplitByKeyToSchemaDeltaQuery(String query, String splitKey, BasicDBObject col,
      String originalName, String modifiedName) {
    if (!StringUtils.isEmpty(splitKey) && (splitKey.equalsIgnoreCase(modifiedName)
        || splitKey.equalsIgnoreCase(originalName))) {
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
      if ((null != splitByformat) && splitBy_key_derive_column) {
        if (isAuditColumnSplit) {
          throw new IWException("Derive from audit column is not supported");
        } else {
          String parent_column = (String) col.get("parent_col");
          query += ",CAST(VARCHAR_FORMAT(\"" + parent_column + "\", '" + splitByformat + "') as INT) as \""
              + modifiedName.toUpperCase() + "\"";
        }
      } else {
        query += ",\"" + originalName + "\" as \"" + modifiedName + "\" ";
      }
    }
    return query;
  }


  /**
   * Sqoop free-form queries need $CONDITIONS. With chunkWhereClause ' where "R" = 'E' ' the result
   * ends ' where "R" = 'E'  and  $CONDITIONS'. With no clause it ends ' where  $CONDITIONS'.
   */
  public String getWhereClauseAddedQueryForSqoop(String query, Map<String, String> params) {
    String conditionString = "";
    String whereClause = params.get("chunkWhereClause");
    LOGGER.info("WhereClause : " + whereClause);
    if (whereClause != null && !whereClause.isEmpty()) {
      whereClause += " and ";
    } else {
      whereClause = " where ";
    }
    // Sqoop free-form queries need $CONDITIONS, appended at the end of the query
    conditionString = whereClause + " $CONDITIONS";
    query += conditionString;
    return query;
  }

  /**
   * Runs the prepared query from params into the schema-patch directory given by IWUtil. A null
   * mapcolumns value is acceptable because handleUnsupportedType and runSqoop both test it with
   * StringUtils.isEmpty.
   */
  @Override
  public int importTableSchemaPatch(String aTableName, String schema, String sourceId, DBObject tableObjectFromJob,
      Map<String, String> params, HashMap<String, DBObject> newColumns, boolean isEncodedPartition)
          throws IOException {

    String tableId = tableObjectFromJob.get("_id").toString();

    String query = params.get("query");
    String fullQuery = getWhereClauseAddedQueryForSqoop(query, params);

    ObjectId tableIdObject = new ObjectId(tableId);

    String targetDir = IWUtil.getSchemaPatchTargetDir(tableIdObject, isTPTorBCP);

    String mapColumns = params.get("mapcolumns");

    return runSqoop(tableId, params, targetDir, fullQuery, mapColumns, isEncodedPartition);
  }

  /**
   * Maps a derive function name to its IWConstants format and returns null for any other name.
   * derive_function must not be null, because equals is called on it.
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
   * An integer split type matches the CAST(... as INT) produced for derived split columns.
   */
  @Override
  public Integer getSQLTypeForSplit() {
    return Types.INTEGER;
  }

  @Override
  public String getDataTypeForSplit() {
    return "INTEGER";
  }

  /**
   * The same path processor is returned for every sync type and mode.
   */
  @Override
  public String getPathProcessor(String syncType, boolean isTPTorBCP) {
    return "milerix.tools.mrcommons.CDCCatOnePathProcessor";
  }

  /**
   * Null, empty and unrecognised sync types give null. cdc-timestamp-column depends on isTPTorBCP,
   * and cdc-query and cdc-batch-id share the full-load processor. Only cdc-log is matched ignoring
   * case.
   */
  @Override
  public String getRecordProcessor(String syncType, boolean isTPTorBCP) {
    if (syncType == null || (syncType.equals(""))) {
      return null;
    } else {
      if (syncType.equals("cdc-timestamp-column")) {
        if (isTPTorBCP) {
          return "milerix.tools.cdc.HiveStructCDCRecordProcessor";
        } else {
          return "milerix.tools.cdc.CDCRecordProcessor";
        }
      }
      if (syncType.equals("cdc-query")) {
        return "milerix.tools.mrcommons.IWFullLoadRecordProcessor";
      }
      if (syncType.equals("cdc-batch-id")) {
        return "milerix.tools.mrcommons.IWFullLoadRecordProcessor";

      }
      if (syncType.equalsIgnoreCase("cdc-log")) {
        return "milerix.tools.cdc.DB2LogRecordProcessor";
      }

    }
    return null;

  }

  /**
   * getChunkWhereClause passes this value to CrawlUtils when building the timestamp filter.
   */
  @Override
  public String getDBType() {
    return "DB2";
  }
}
