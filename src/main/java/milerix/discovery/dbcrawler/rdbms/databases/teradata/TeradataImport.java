/*
 * Extracts one Teradata table for an ingestion job, either through a Sqoop import to
 * Snappy-compressed Avro files or through a generated TPT script. getQuery builds the select list
 * from the table metadata held in the "tables" collection, with ZIW_* audit columns, masking,
 * time-zone conversion and derived split columns. It also stores mapcolumns, and for non-CDC loads
 * chunkWhereClause, into the params map. importTable or importTableSchemaPatch then append the
 * FROM part for the sync type and call fetchData, which adds the chunk and filter conditions.
 * fetchData then either runs the extraction or, for ECB sources, only puts the final query (and
 * the TPT script) into params and returns 0. Connection details, job id and the CDC/TPT flags are
 * the superclass fields set once in the constructor; source and job settings come from the global
 * IngestionGlobalParams objects.
 */
package milerix.discovery.dbcrawler.rdbms.databases.teradata;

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
import milerix.discovery.utils.TPTScriptGenerator;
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
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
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

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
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
 * Teradata-specific import strategy; the rest of the pipeline drives it through the overridden
 * DBImport methods and the query, script and mapcolumns values it writes into the params maps.
 */
public class TeradataImport extends DBImport {

	private static final Logger LOGGER = LoggerFactory.getLogger(TeradataImport.class.getName());
	/**
	 * Hadoop configuration captured at construction and handed to the sequential fetchData calls;
	 * the concurrent insert/update path fetches its own configuration instead.
	 */
	private Configuration conf = null;

	/**
	 * The URL is kept twice: jdbc_str feeds Sqoop's --connect argument and url feeds
	 * TPTScriptGenerator, so both extraction routes use the same connection string.
	 */
	public TeradataImport(String aUrl, String adriver, String aid, String apw, String jobId, boolean isCDC,boolean isTPTorBCP)  {
		driver = adriver;
		url = aUrl;
		id = aid;
		pw = apw;
		jdbc_str = aUrl;
		this.jobId = jobId;
		this.isCDC = isCDC;
		this.isTPTorBCP = isTPTorBCP;
		this.conf = IngestionFileSystemUtil.getConf();
	}

	/**
	 * Prepares the table's base directory, completes the query prefix in params "query" (as built
	 * by getQuery) for the sync type, and returns the fetchData status. For CDC runs the result is
	 * 1 when nothing was fetched.
	 */
	@Override
	public int importTable(String aTableName, String schema, String sourceId,
						   DBObject tableObjectFromJob, Map<String, String> params,
                           boolean isAppend, String targetDir, String cdcUpdatesDIR, boolean isSchemaChanged, boolean isEncodePartition, String loadTime) throws IOException {
		String tableId = tableObjectFromJob.get("_id").toString();
		Connection conn = null;
		String query = params.get("query");
		String mrJobName = params.get("mrJobName");
		ObjectId tableIdObject = new ObjectId(tableId);
		// The table document is reloaded by id rather than taken from the job object; this stored
		// copy is what fetchData, the TPT generator and the CDC query builder read.
		DBObject tableObj = store.getObjectById("tables", tableIdObject);
		DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
		String syncType = (String) confObj.get("sync_type");
		String baseTableDir = IWConstants.IW_PREFIX + IWPathUtil.getSourceTableBasePath(tableIdObject);
		FileSystem fs = IngestionFileSystemUtil.getFileSystem(baseTableDir);
		Path targetPath = new Path(targetDir);
		Path baseTablePath = new Path(baseTableDir);
		// When the base directory is missing it is created; otherwise a leftover target directory
		// from an earlier run is deleted recursively, so the import writes into an empty location.
		if(fs != null) {
			if (!fs.exists(baseTablePath)) {
				fs.mkdirs(baseTablePath);
			} else if (fs.exists(targetPath)) {
				fs.delete(targetPath, true);
			}
		}
		// In CDC mode the select list gets "from (" and each where-clause text from params is
		// closed with ") as IW_TERADATA_TABLE". For example, "select ... " + "from (" + inner text
		// + ") as IW_TERADATA_TABLE" makes the select list read from a derived table.
		if(isCDC) {
			query = query + "from (";
			String insertCDCQuery = null;
			String updateCDCQuery = null;
			// Starts at 1, so a cdc-query configuration with neither inserts nor updates enabled,
			// or a sync type matched by no branch, returns 1 without fetching anything.
			int cdcStatus = 1;
			// Timestamp and batch-id CDC need a single pass, run as an insert fetch from the
			// precomputed cdcInsertWhereClause.
			if(syncType.equalsIgnoreCase("cdc-timestamp-column") || syncType.equalsIgnoreCase("cdc-batch-id")) {
				String singleQuery = params.get("cdcInsertWhereClause");
				String cdcQuery = query + singleQuery + ") as IW_TERADATA_TABLE";
				LOGGER.debug("CDCQuery: " + cdcQuery);
				return fetchData(aTableName, schema, sourceId, tableId, params, cdcQuery, targetDir, isCDC,
						true, IngestionFileSystemUtil.getConf(), isTPTorBCP, tableObj, false, isSchemaChanged, null,
						isEncodePartition, (DBObject) tableObjectFromJob.get("ingestion_configuration"));

			}else if(syncType.equals("cdc-query")) {

				// Both flags default to false when absent from the ingestion configuration; a
				// stored value that is not a Boolean fails the cast.
				boolean insertEnabled = false;
				boolean updateEnabled = false;
				if (confObj.containsField("query_insert_enabled"))
					insertEnabled = (boolean) confObj.get("query_insert_enabled");
				if (confObj.containsField("query_update_enabled"))
					updateEnabled = (boolean) confObj.get("query_update_enabled");

				if (insertEnabled) {
					String queryBasedInsertQuery = params.get("cdcInsertWhereClause");
					// After a schema change the precomputed clause no longer matches the columns,
					// so the insert query is rebuilt from the current metadata and loadTime.
					if(isSchemaChanged)// tableObj is passed twice so that the query is built from the actual columns only
						queryBasedInsertQuery = QueryUtils.getTeradataIncrementalCDCQuery(tableObj, tableObj, schema, "insert", loadTime);
					insertCDCQuery = query + queryBasedInsertQuery + ") as IW_TERADATA_TABLE";
					LOGGER.debug("CDCQuery: " + insertCDCQuery);
				}


				if (updateEnabled) {
					String queryBasedUpdateQuery = params.get("cdcUpdateWhereClause");
					// Same rebuild as for inserts, here with the "update" mode.
					if(isSchemaChanged)// tableObj is passed twice so that the query is built from the actual columns only
						queryBasedUpdateQuery = QueryUtils.getTeradataIncrementalCDCQuery(tableObj, tableObj, schema, "update", loadTime);
					updateCDCQuery = query + queryBasedUpdateQuery + ") as IW_TERADATA_TABLE";
					LOGGER.debug("CDCQuery: " + updateCDCQuery);
				}

				// With both kinds enabled, inserts and updates are fetched concurrently. For TPT
				// they go to sibling folders of targetDir: "/t" becomes "/t/inserts/" for inserts
				// and "/t/updates/" for updates. For Sqoop, updates go to cdcUpdatesDIR.
				if (insertEnabled && updateEnabled) {
					String updateDir = cdcUpdatesDIR;
					if(isTPTorBCP) {
						updateDir = targetDir + "/updates/";
						targetDir += "/inserts/";
					}
					// Each task gets its own copy of params, because fetchData and runSqoop read
					// mrJobName and className from the map and the ECB path writes keys into it.
					// Two concurrent tasks writing one HashMap would collide.
					HashMap<String,String> cloneMap = new HashMap<String,String>(params);
					HashMap<String,String> paramsMap = new HashMap<String,String>(params);
					String jobName =paramsMap.get("mrJobName");
					// Suffixes keep the two jobs and their generated record classes apart: a job
					// "J" with class "C" becomes "J:Inserts"/"C_inserts" and
					// "J:Updates"/"C_updates".
					paramsMap.put("mrJobName",jobName+":Inserts");
					cloneMap.put("mrJobName",jobName+":Updates");
				
					String className = paramsMap.get("className");
					paramsMap.put("className", className +"_inserts");
					cloneMap.put("className", className + "_updates");
					
					// Effectively final copies, because the anonymous Callables may only capture
					// locals that are never reassigned; targetDir is reassigned above and so
					// cannot be captured directly.
					String tabName 				= aTableName;
					String schName 				= schema;
					String srcId 				= sourceId;
					String tabId 				= tableId;
					String insertQuery 			= insertCDCQuery;
					String updateQuery 			= updateCDCQuery;
					String tarDir				= targetDir;
					Configuration config 		= IngestionFileSystemUtil.getConf();
					DBObject tblObject 			= tableObj;
					String updatesDir			= updateDir;
					// The insert task passes isInsert true and the update task false, which
					// selects the "_insert_" or "_update_" TPT script suffix and is passed to
					// runSqoop.
					List<FutureTask<Integer>> taskList = new ArrayList<FutureTask<Integer>>();
					FutureTask<Integer> futureTask_1 = new FutureTask<Integer>(new Callable<Integer>() {

						@Override
						public Integer call() throws IOException {
							return fetchData(tabName, schName, srcId, tabId, paramsMap, insertQuery, tarDir, isCDC, true, config, isTPTorBCP, tblObject, false, isSchemaChanged, null, isEncodePartition, (DBObject) tableObjectFromJob.get("ingestion_configuration"));
						}
					});
					taskList.add(futureTask_1);

					FutureTask<Integer> futureTask_2 = new FutureTask<Integer>(new Callable<Integer>() {
						@Override
						public Integer call() throws IOException {
							return fetchData(tabName, schName, srcId, tabId, cloneMap, updateQuery, updatesDir, isCDC, false, config, isTPTorBCP, tblObject, false, isSchemaChanged, null, isEncodePartition, (DBObject) tableObjectFromJob.get("ingestion_configuration"));
						}
					});
					taskList.add(futureTask_2);
					TaskListExecutor te = new TaskListExecutor();
					// Both tasks are handed to TaskListExecutor with the value 2, and its return
					// value becomes the method's status.
					cdcStatus = te.executor(taskList,2);
					}else if(insertEnabled) {
						cdcStatus = fetchData(aTableName, schema, sourceId, tableId, params, insertCDCQuery, targetDir, isCDC,
								true, this.conf, isTPTorBCP, tableObj, false, isSchemaChanged, null, isEncodePartition, (DBObject) tableObjectFromJob.get("ingestion_configuration"));
				} else if (updateEnabled) {
					// Updates only: the data is written to targetDir, not cdcUpdatesDIR, with
					// isInsert false.
					cdcStatus = fetchData(aTableName, schema, sourceId, tableId, params, updateCDCQuery, targetDir, isCDC,
							false, this.conf, isTPTorBCP, tableObj, false, isSchemaChanged, null, isEncodePartition, (DBObject) tableObjectFromJob.get("ingestion_configuration"));
				}

			}
			return cdcStatus;
		}
		else {
			// Full load: appends the quoted source table, e.g. schema S and table T give ` from
			// "S"."T" `. For cdc-query the select built by getQuery already carries its own FROM
			// subquery.
			if(!syncType.equals("cdc-query")){
				query = query + " from \"" + schema + "\".\"" + aTableName + "\" ";
			}
			return fetchData(aTableName, schema, sourceId, tableId, params, query, targetDir, isCDC,
					false, this.conf, isTPTorBCP, tableObj, isAppend, isSchemaChanged, null, isEncodePartition, (DBObject) tableObjectFromJob.get("ingestion_configuration"));
		}
	}

	/**
	 * Completes the query and chooses one of four routes: ECB with TPT stores a generated script
	 * in params, plain TPT calls runTPT, ECB without TPT stores the query, and otherwise runSqoop.
	 * Both ECB routes return 0 without moving data.
	 */
	public int fetchData(String aTableName, String schema, String sourceId, String tableId,
						 Map<String, String> params, String query, String targetDir, boolean isCDC, boolean isInsert,
						 Configuration conf, boolean isTPTorBCP, DBObject tableObj, boolean isAppend, boolean isSchemaChanged,
						 HashMap<String, DBObject> newColumns, boolean isEncodePartition, DBObject tableConf) throws IOException {
		String mrJobName = params.get("mrJobName");
		// The default suffix is the 32-character MD5 hex of the job name; for CDC TPT runs it is
		// replaced by the fixed "_insert_" or "_update_" text.
		String scriptSuffix = DigestUtils.md5Hex(mrJobName);

		LOGGER.info("tableConf "+ tableConf);

		//Added for allowing dirty read
		String fullQuery="";
		// The lock modifier has to come before the select, so it opens fullQuery and the
		// where-clause builders append after it. A stored value that is not a Boolean fails the
		// cast.
		if(tableConf.containsField("lock_row_for_access_enabled")) {
			boolean is_lock_row_for_access_enabled = (boolean) tableConf.get("lock_row_for_access_enabled");
		    if (is_lock_row_for_access_enabled) {
		    	fullQuery="LOCK ROW FOR ACCESS ";
			}
		}

		if (isTPTorBCP) {
			fullQuery=fullQuery+getWhereClauseAddedQueryForTPT(query, params, tableObj);
		} else {
			fullQuery=fullQuery+getWhereClauseAddedQueryForSqoop(query, params, tableObj);
		}

		LOGGER.info("Final Query "+fullQuery);

		if (isTPTorBCP) {
			//Settings for TPT load
			if (isCDC) {
				if (isInsert){
					scriptSuffix = "_insert_";
				}
				else{
					scriptSuffix = "_update_";
				}
			}

			// For ECB sources the script is generated but not run: the target directory is left as
			// the literal "${TARGET_DIR}" placeholder, the HDFS destination is switched off, and
			// the script and its TPT settings go into params for whoever runs it.
			if (CrawlHelper.isECBSource(IngestionGlobalParams.sourceObj)) {
				LOGGER.info("Generated Query for ECB: " + fullQuery);
				params.put("dataFetchQuery", fullQuery);
				// Generate TPT script
				DBObject sourceObj = IngestionGlobalParams.getSourceObj();
				// get throws if the source object has no connection field, so a misconfigured
				// source fails here rather than in the generator.
				DBObject connObj = (DBObject) get(sourceObj, "connection");
				boolean isTDWalletEnabled = checkIfTDWalletEnabled(connObj);
				String tdWalletKeyUsedForPassword = null;
				if(isTDWalletEnabled) {
					tdWalletKeyUsedForPassword = getTDWalletKeyUsedForPassword(connObj);
				}
				TPTScriptGenerator tg = new TPTScriptGenerator(jobId, id, pw, url, tableObj, fullQuery, isCDC,
						scriptSuffix, isSchemaChanged, newColumns, tableConf, isTDWalletEnabled,tdWalletKeyUsedForPassword);
				tg.setTargetDir("${TARGET_DIR}");
				tg.setUseHDFSAsDestination(false);
				String script = tg.generate();
				params.put("tpt_fetch_script", script);
				params.put("TPT_SHARED_MEMORY_SIZE_IN_MB", tg.getSharedMemorySize());
				params.put("tpt_job_restart_limit", tg.getRestartLimit().toString());
				params.put("enable_tpt_log", tg.isTPTLogEnabled().toString());
				params.put("tpt_checkpoint_interval_in_seconds", tg.getCheckPointInterval().toString());
				return 0;
			} else {
				return runTPT(aTableName, tableObj, fullQuery, targetDir, scriptSuffix, mrJobName, isSchemaChanged, newColumns,tableConf);
			}
		}
		//Settings for normal load
		else {
			if (CrawlHelper.isECBSource(IngestionGlobalParams.sourceObj)) {
				LOGGER.info("Generated Query for ECB: " + fullQuery);
				params.put("dataFetchQuery", fullQuery);
				return 0;
			}
			return runSqoop(aTableName, schema, sourceId, tableId, params, fullQuery, targetDir, isCDC,
					isInsert, conf, isEncodePartition);
		}
	}

	/**
	 * Records a job status entry, registers it with the TPT/BCP shutdown hook handler, writes and
	 * executes the script, then records the duration and return code. The script file is removed
	 * afterwards unless store_tpt_script is set for the table.
	 */
	private int runTPT(String aTableName, DBObject tableObj, String fullQuery,
					   String targetDir, String scriptSuffix, String jobName, boolean isSchemaChanged, HashMap<String, DBObject> newColumns, DBObject tableConf) {
		long startTime = System.currentTimeMillis();
		ObjectId tableId = (ObjectId) tableObj.get("_id");
		DBObject sourceObj = IngestionGlobalParams.getSourceObj();
		DBObject connObj = (DBObject) get(sourceObj, "connection");
		boolean isTDWalletEnabled = checkIfTDWalletEnabled(connObj);
		String tdWalletKeyUsedForPassword = null; 
		if(isTDWalletEnabled) {
			tdWalletKeyUsedForPassword = getTDWalletKeyUsedForPassword(connObj);
		}
		boolean storeTPTScript = IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "store_tpt_script", false);
 		// The returned id ties the status entry, the shutdown registration and the final status
 		// update to one run.
 		ObjectId mrjobId = IWUtil.addfakeTPTJobStatus(aTableName, jobId, jobName);
		TptBcpShutdownHookHandler.addJobToShutDown(mrjobId);	
		TPTScriptGenerator tg = new TPTScriptGenerator(jobId, id, pw, url, tableObj, fullQuery, isCDC,
				scriptSuffix, isSchemaChanged, newColumns,tableConf, isTDWalletEnabled, tdWalletKeyUsedForPassword);
		tg.setTargetDir(targetDir);
		tg.genScript();
		String scriptFilePath = tg.getFilePath();
		int retVal = tg.executeCommand();
	
		long endTime = System.currentTimeMillis();
		// Duration in whole seconds, floored at 1; for example a 450 ms run gives 0, which is
		// raised to 1.
		long totalTime = (endTime - startTime) / 1000;
		if(totalTime < 1) {
			totalTime = 1;
		}
		LOGGER.info("File " + scriptFilePath + " created");
		IWUtil.updatefakeTPTJobStatus(mrjobId, totalTime, retVal);
		// A failure to delete the script is only logged and does not change the returned execution
		// code.
		if(!storeTPTScript){
			try {
				boolean isScriptDeleted = Files.deleteIfExists(Paths.get(scriptFilePath));
				if(!isScriptDeleted) {
					LOGGER.warn("File " + scriptFilePath + " could not be deleted.");
				}
			} catch (Exception e) {
				LOGGER.warn("File " + scriptFilePath + " could not be deleted.");
				ExceptionUtils.getRootCauseMessage(e);
			}
		}else{
			LOGGER.info("Scripts will be stored.");
		}
		return retVal;
	}
	/**
	 * Strict field lookup: a missing field throws IWException instead of returning null, so later
	 * casts never see an absent value.
	 */
	public static Object get(DBObject obj, String name) {
		if(obj.containsField(name))
			return obj.get(name);
		else
			throw new IWException("Object does not contain " + name + " field");
	}
	/**
	 * A wallet-enabled connection must name the wallet key, otherwise script generation is aborted
	 * with IWException.
	 */
	private String getTDWalletKeyUsedForPassword(DBObject connObj) {
		if(connObj.containsField("teradata_wallet_key")) {
			return (String) connObj.get("teradata_wallet_key");
		}else{
			throw new IWException("Wallet Key to retrieve password has not been specified");
		}
	}

	/**
	 * Only a stored Boolean true enables the wallet; a missing field, false, or a string such as
	 * "true" all give false.
	 */
	private boolean checkIfTDWalletEnabled(DBObject connObj) {
		if(connObj.containsField("is_teradata_wallet") && connObj.get("is_teradata_wallet").equals(true))
			return true;
		return false;
	}

	/**
	 * Sqoop form of the where clause: it always ends with the $CONDITIONS token that Sqoop
	 * requires in a free-form --query. With no chunk and no filter the query gains " where
	 * $CONDITIONS"; with chunk ` where "C" = '5' ` and filter x>1 it gains ` where "C" = '5'  and
	 * x>1 and  $CONDITIONS`.
	 */
	public String getWhereClauseAddedQueryForSqoop(String query, Map<String, String> params, DBObject tableObj) {
		String filterCond = "";
		Boolean isSchemaPatchJob = false;

		if (params.containsKey("schema_patch_job")) {
			isSchemaPatchJob = Boolean.valueOf(params.get("schema_patch_job"));
		}
		boolean isFilterEnabled = IWUtil.checkWhetherFilterConditionIsPresent(tableObj);
		// Schema-patch jobs skip the crawl filter, because importTableSchemaPatch sets
		// schema_patch_job to "true" in params.
		if (isFilterEnabled && isSchemaPatchJob == false) {
			filterCond = IWUtil.getCrawlFilterCondition(tableObj);
		}
		if (StringUtils.isNotEmpty(filterCond)) {
			filterCond += " and ";
		}

		String whereClause = params.get("chunkWhereClause");
		if (whereClause != null && !whereClause.isEmpty()) {
			whereClause += " and ";
		} else {
			whereClause = " where ";
		}

		String conditionString = whereClause + filterCond + " $CONDITIONS";
		query = query + conditionString;
		return query;
	}
	/**
	 * TPT form: there is no $CONDITIONS token, and every single quote in the finished query is
	 * doubled, so 'A' becomes ''A''. Quotes already doubled in a chunk value, such as '', become
	 * ''''.
	 */
	public String getWhereClauseAddedQueryForTPT(String query, Map<String, String> params, DBObject tableObj) {
		String filterCond = "";
		Boolean isSchemaPatchJob = false;

		if (params.containsKey("schema_patch_job")) {
			isSchemaPatchJob = Boolean.valueOf(params.get("schema_patch_job"));
		}
		boolean isFilterEnabled = IWUtil.checkWhetherFilterConditionIsPresent(tableObj);
		if (isFilterEnabled && isSchemaPatchJob == false) {
			filterCond = IWUtil.getCrawlFilterCondition(tableObj);
		}
		String whereClause = params.get("chunkWhereClause");
		String finalWhereClause=null;

		// With both a chunk clause and a filter, the filter follows after "  and "; with only a
		// filter it gets its own " where "; with neither the query just gets a space.
		if(whereClause != null && !whereClause.isEmpty()){
			if(StringUtils.isNotEmpty(filterCond)){
				finalWhereClause = whereClause + "  and " + filterCond;
			}else{
				finalWhereClause = whereClause ;
			}
		}else{
			if(StringUtils.isNotEmpty(filterCond)){
				finalWhereClause = " where " + filterCond;
			}else{
				finalWhereClause =" ";
			}
		}

		query = query + finalWhereClause;
		query = query.replaceAll("'", "''");
                LOGGER.info("TPT-query "+query);
		return 	query;
	}
	/**
	 * Schema-patch import: writes to the schema-patch target directory, marks params with
	 * schema_patch_job so the crawl filter is skipped, and passes isSchemaChanged true with the
	 * new columns. Unlike importTable, no FROM clause is appended here, so the query in params
	 * must already contain one. The caller's params map is modified.
	 */
	@Override
	public int importTableSchemaPatch(String aTableName, String schema,
									  String sourceId, DBObject tableObjectFromJob,
									  Map<String, String> params, HashMap<String, DBObject> newColumns, boolean isEncodePartition) throws IOException {

		String tableId = tableObjectFromJob.get("_id").toString();
		String query = params.get("query");
		String mrJobName = params.get("mrJobName");
		ObjectId tableIdObject = new ObjectId(tableId);
		DBObject tableObj = store.getObjectById("tables", tableIdObject);
		boolean isAppend = false;
		String targetDir;
		String scriptSuffix =  DigestUtils.md5Hex(mrJobName);

		targetDir = IWUtil.getSchemaPatchTargetDir(tableIdObject, isTPTorBCP);
		params.put("schema_patch_job", String.valueOf(true));


		return fetchData(aTableName, schema, sourceId, tableId, params, query, targetDir, isCDC, false, this.conf, isTPTorBCP, tableObj, isAppend, true, newColumns, isEncodePartition, (DBObject) tableObjectFromJob.get("ingestion_configuration"));
	}

	/**
	 * Builds the Sqoop command line and runs it through IWDataTransfer.runImport, returning its
	 * result. Output is Avro compressed with Snappy. An inline-lob-limit of 0 makes Sqoop store
	 * every large object outside the record, and the fetch size defaults to 1000 rows unless
	 * fetch_size is set for the table.
	 */
	public int runSqoop(String aTableName, String schema, String sourceId, String tableId,
						Map<String, String> params, String query, String targetDir,
						boolean isCDC, boolean isInsert, Configuration conf, boolean isEncodePartition) {
		String mapColumns = params.get("mapcolumns");
		List<String> arguments = new ArrayList<String>();
		arguments.add("--driver");
		arguments.add("com.teradata.jdbc.TeraDriver");
		arguments.add("--connect");
		arguments.add(jdbc_str);
		arguments.add("--username");
		arguments.add(id);
		arguments.add("--password");
		arguments.add(pw);
		arguments.add("--query");
		arguments.add(query);
		arguments.add("--fetch-size");
		int fetchSize = IngestionConfig.getIntFromTable(IngestionGlobalParams.getJobObject(), tableId, "fetch_size", 1000);
		arguments.add(fetchSize + "");
		arguments.add("--target-dir");
		arguments.add(targetDir);
		SqoopUtil.setSqoopDirectoryArguments(arguments);
		arguments.add("--as-avrodatafile");

		arguments.add("--compress");
		arguments.add("--compression-codec");
		arguments.add("org.apache.hadoop.io.compress.SnappyCodec");
		arguments.add("--inline-lob-limit");
		arguments.add("0");
		IWUtil.setSplitBy(params, arguments);
		// The column type mapping is first reduced to the columns the query actually uses; if
		// nothing remains after trimming, --map-column-java is left out.
		if (!StringUtils.isEmpty(mapColumns)) {
			LOGGER.info("mapcolumns before : " + mapColumns);
			mapColumns = IWUtil.clearNonUsedMappedColumns(query, mapColumns, "\"");
			LOGGER.info("mapcolumns after : " + mapColumns);
			if(!StringUtils.isEmpty(mapColumns.trim())) {
				arguments.add("--map-column-java");
				arguments.add(mapColumns);
			}
		}
		arguments.add("--mapreduce-job-name");
		arguments.add(params.get("mrJobName"));
		arguments.add("--class-name");
		arguments.add(params.get("className"));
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
		// These four options are always added, whatever value the params hold under their keys.
		arguments.add("--iw-reducers");
		arguments.add(params.get("iw_noReducers"));
		arguments.add("--iw-secondary-partitions");
		arguments.add(params.get("iw_secPartitions"));
		arguments.add("--iw-natural-key-name");
		arguments.add(params.get("iw_naturalKey"));
		arguments.add("--iw-jobId");
		arguments.add(params.get("iw_jobId"));
		// CDC imports also pass the processor class names, stored in params under keys spelled
		// exactly like the command-line options.
		if(isCDC){
			arguments.add("--iw-record-processor");
			arguments.add(params.get("--iw-record-processor"));
			arguments.add("--iw-path-processor");
			arguments.add(params.get("--iw-path-processor"));
		}
		arguments.add("--iw-tableId");
		arguments.add(tableId);
		arguments.add("--iw-encode-primary-partition");
		arguments.add(String.valueOf(isEncodePartition));
		// The store-dsplit flag is switched on only when STORE_DSPLIT_DATA is set for the table in
		// the job.
		boolean storeDSplitData = IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(), tableId, "STORE_DSPLIT_DATA", false);
		if(storeDSplitData){
			arguments.add("--iw-store-dsplit-data");
		}

		String[] options = new String[arguments.size()];
		arguments.toArray(options);
		return IWDataTransfer.runImport(jobId, options, conf);
	}

	/**
	 * Builds the select for a schema patch. Alongside a literal ZIW_ROW_ID it keeps only existing
	 * columns that serve as natural key, partition key, split key (Sqoop only) or parent of a
	 * regex-derived column, then adds every new column. It ends with a FROM on the quoted schema
	 * and table.
	 */
	@Override
	public String getSchemaDeltaQuery(DBObject tableObjectFromJob, Map<String, String> sqoopParams, String dbSchema, Chunk chunk, HashMap<String, DBObject> newColumns) {
		StringBuilder query = new StringBuilder("select ");
		query.append(" 'null' as ");
		query.append("ZIW_ROW_ID");
		final DBObject origtableObjFromMongo = store.getObjectById("tables",
				(ObjectId) tableObjectFromJob.get("_id"));
		String tableName = DBUtils.getTableName(origtableObjFromMongo, dbSchema);
		List<String> naturalKeyComponents = IWUtil.naturalKeyFromTable(tableObjectFromJob);
		List<String> partitionKeyComponents = IWUtil.partitionKey(tableObjectFromJob);
		String splitKey = QueryUtils.getSplitByKey(tableObjectFromJob);
		BasicDBList columnList = (BasicDBList) origtableObjFromMongo.get("source_columns");
		String regexJsonString = null;
		if (sqoopParams.containsKey("regex_derived_columns")) {
			regexJsonString = sqoopParams.get("regex_derived_columns");
		}
		JSONArray regexDerivedColumns = new JSONArray();
		try {
			// A missing or empty regex definition leaves an empty array, so the regex check in the
			// loop does nothing; malformed JSON becomes IllegalArgumentException.
			if (regexJsonString != null && !regexJsonString.isEmpty()) {
				regexDerivedColumns = (JSONArray) new JSONParser().parse(regexJsonString);
			}
		} catch (ParseException pe) {
			throw new IllegalArgumentException("cannot parse : " + regexJsonString, pe);
		}
		final DBObject tableObjectFromMongo = store.getObjectById("tables",
				(ObjectId) tableObjectFromJob.get("_id"));
		CrawlUtils.addDerivedSplitColumnIfNeeded(tableObjectFromJob ,tableObjectFromMongo, columnList, jobId);
		Iterator<Object> column = columnList.iterator();
		while (column.hasNext()) {
			BasicDBObject col = (BasicDBObject) column.next();
			if (QueryUtils.shouldColumnBeAddedToQuery(col)) {
				String originalName = ((String) col.get("origName"));
				String modifiedName = ((String) col.get("name"));
				// columnAdded keeps a column that already matched an earlier rule from being
				// selected again by the partition, split or regex rules.
				boolean columnAdded = false;
				if (!naturalKeyComponents.isEmpty() && (naturalKeyComponents.contains(modifiedName)
						|| naturalKeyComponents.contains(originalName))) {
					query.append(",");
					query.append("\"");
					query.append(originalName);
					query.append("\"");
					query.append(" as ");
					query.append("\"");
					query.append(modifiedName);
					query.append("\"");
					query.append(" ");
					columnAdded = true;
				}
				// Partition-key columns are skipped when they are derived
				// (partition_key_derive_column) or flagged as audit columns.
				if (!CollectionUtils.isEmpty(partitionKeyComponents) && !columnAdded
						&& (partitionKeyComponents.contains(modifiedName)
						|| partitionKeyComponents.contains(originalName))
						&& !col.containsField("partition_key_derive_column")) {
					if (!col.containsField("isAuditColumn")) {
						query.append(",");
						query.append("\"");
						query.append(originalName);
						query.append("\"");
						query.append(" as ");
						query.append("\"");
						query.append(modifiedName);
						query.append("\"");
						query.append(" ");
						columnAdded = true;
					}
				}
				// The split key is only selected for Sqoop, and only when it is not already part
				// of the partition key.
				if (!StringUtils.isEmpty(splitKey) && !IWUtil.containsIgnoreCase(partitionKeyComponents, splitKey)
						&& !columnAdded && !isTPTorBCP
						&& (splitKey.equalsIgnoreCase(modifiedName) || splitKey.equalsIgnoreCase(originalName))) {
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
					// A derived split column becomes a Teradata format-cast chain, for example
					// `"ORDER_DT" (format 'YYYYMM')(varchar(20)) (integer) as "SPLIT"`, which
					// yields integers such as 202403. Deriving from an audit column is rejected
					// here, although getQuery supports it.
					if (splitByformat != null && splitBy_key_derive_column) {
						if (isAuditColumnSplit) {
							throw new IWException("Derive from audit column is not supported");
						}
						String parent_column = (String) col.get("parent_col");
						query.append(",");
						query.append("\"");
						query.append(parent_column);
						query.append("\" (format '");
						query.append(splitByformat);
						query.append("')(varchar(20)) (integer) as ").append("\"").append(modifiedName).append("\" ");
					} else {
						query.append(",");
						query.append("\"");
						query.append(originalName);
						query.append("\"");
						query.append(" as ");
						query.append("\"");
						query.append(modifiedName);
						query.append("\"");
						query.append(" ");
						columnAdded = true;
					}

				}
				for (int i = 0; i < regexDerivedColumns.size(); i++) {
					JSONObject jsonObject = (JSONObject) regexDerivedColumns.get(i);
					String parent_col_name = jsonObject.get("parent_col").toString();
					if (parent_col_name.equals(col.get("name")) && !columnAdded) {
						query.append(",");
						query.append("\"");
						query.append(originalName);
						query.append("\"");
						query.append(" as ");
						query.append("\"");
						query.append(modifiedName);
						query.append("\"");
						query.append(" ");
						break;
					}
				}
			}
		}
		// Every new column is appended. Time-zone types are converted with AT TIME ZONE to the
		// table's iw_target_timezone, which defaults to "gmt"; all other types are selected by
		// original name and aliased to the modified name.
		for (String colName : newColumns.keySet()) {
			DBObject newColumnFromSource = newColumns.get(colName);
			String originalName = (String) newColumnFromSource.get("origName");
			String modifiedName = (String) newColumnFromSource.get("name");
			String coltype = (String) newColumnFromSource.get("type");
			int colSize = (Integer) newColumnFromSource.get("size");
			if (coltype.equalsIgnoreCase("TIMESTAMP WITH TIME ZONE") || coltype.equalsIgnoreCase("TIME WITH TIME ZONE")) {
				ObjectId tableId = (ObjectId) origtableObjFromMongo.get("_id");
				String targetTimezone = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toHexString(), "iw_target_timezone", "gmt");
				query.append(",\"").append(originalName).append("\" at time zone '").append(targetTimezone).append("' as \"")
						.append(modifiedName).append("\" ");
			} else {
				query.append(",");
				query.append("\"");
				query.append(originalName);
				query.append("\"");
				query.append(" as ");
				query.append("\"");
				query.append(modifiedName);
				query.append("\"");
				query.append(" ");
			}

		}
		query.append(" from ").append("\"").append(dbSchema).append("\".").append("\"")
				.append(tableName).append("\"").append(" ");
		LOGGER.info("Schema Change Query : " + query.toString());
		return query.toString();
	}

	/**
	 * Builds the select list for a table and, as side effects, stores the load time as
	 * temp_cdc_watermark on the table document and puts mapcolumns into sqoopParams; non-CDC runs
	 * also put chunkWhereClause. Any exception is rethrown as IWException carrying the original
	 * message and cause.
	 */
	@Override
	public String getQuery(DBObject tableObjectFromJob, Map<String, String> sqoopParams, String dbSchema,
						   Chunk chunk, String loadTime) {
		StringBuilder query;
		try {
			new RDBMSMappings("TERADATA");
			query = new StringBuilder("select");
			ObjectId tableObjId = (ObjectId) tableObjectFromJob.get("_id");
			// A positive extract_row_limit turns the query into a TOP query, e.g. a limit of 100
			// gives "select top 100 "; 0, the default, means no limit.
			int sqoopLimit = IngestionConfig.getIntFromTable(IngestionGlobalParams.getJobObject(), tableObjId.toString(), "extract_row_limit", 0);
			if (sqoopLimit > 0) {
				query.append(" top ").append(sqoopLimit).append(" ");
			}
			// The Sqoop type mapping starts with ZIW_ROW_ID mapped to String; each unsupported
			// source type later adds ",name=javaType".
			StringBuilder mapColumns = new StringBuilder("ZIW_ROW_ID" + "=String");
			SimpleDateFormat iwDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat iwDateTimeFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
			DBObject maskedColumns = (DBObject) confObj.get("maskedColumns");
			LOGGER.info("The columns configured to be masked are: " + maskedColumns);
			String syncType = (String) confObj.get("sync_type");
			String tableName = DBUtils.getTableName(tableObjectFromJob, dbSchema);
			String currTime = IWUtil.getLocalTimeStamp();
			// Parsing and reformatting reduces the local time stamp to the "yyyy-MM-dd" and
			// "yyyy-MM-dd HH:mm:ss" patterns; DateFormat.parse reads only as much text as the
			// pattern needs, so trailing fractions are dropped.
			String dateString = iwDateFormat.format(iwDateFormat.parse(currTime));
			String timeStampString = iwDateTimeFormat.format(iwDateTimeFormat.parse(currTime));
			String auditTableSchema = (String) confObj.get("external_audit_schema");
			String auditTable = (String) confObj.get("external_audit_table");
			String joinColumn = (String) confObj.get("external_audit_join_column");
			String auditTsColumn = (String) confObj.get("external_audit_timestamp_column");
			final DBObject tableObjFromMongo = store.getObjectById("tables",
					(ObjectId) tableObjectFromJob.get("_id"));
			// The reformatted time stamp has exactly the layout Timestamp.valueOf accepts, so the
			// watermark is written before any query text is built.
			addLastIngestedWatermark(tableObjectFromJob, timeStampString);
			// CDC select lists: cdc-query selects every column, while timestamp and batch-id stamp
			// each row with the load date and time as start values, the END constants as end
			// values, active, not deleted and status 'I'.
			if (isCDC && !(syncType == null) && !syncType.isEmpty()) {
				if(syncType.equals("cdc-query"))
					query.append(" * ");
				else if(syncType.equals("cdc-timestamp-column")||syncType.equalsIgnoreCase("cdc-batch-id")){

					query.append(" 'null' as ").append("ZIW_ROW_ID").append(",");
					query.append("cast(").append("'").append(dateString).append("'").append(" as DATE)")
							.append(" as ").append("ZIW_SOURCE_START_DATE").append(",");
					query.append("cast(").append("'").append(timeStampString).append("'").append(" as TIMESTAMP) ").append("ZIW_SOURCE_START_TIMESTAMP").append(",");
					query.append("cast(").append("'").append(timeStampString).append("'").append(" as TIMESTAMP) as ").append("ZIW_TARGET_START_TIMESTAMP").append(",");
					query.append("cast(").append("'").append(dateString).append("'").append(" as DATE) as ")
							.append("ZIW_TARGET_START_DATE").append(",");
					query.append("CAST('").append(IWConstants.END_DATE_STRING).append("' AS DATE) as ")
							.append("ZIW_SOURCE_END_DATE").append(",");
					query.append("CAST('").append(IWConstants.END_TIMESTAMP_STRING).append("' AS TIMESTAMP) as ")
							.append("ZIW_SOURCE_END_TIMESTAMP").append(",");
					query.append("CAST('").append(IWConstants.END_DATE_STRING).append("' AS DATE) as ")
							.append("ZIW_TARGET_END_DATE").append(",");
					query.append("CAST('").append(IWConstants.END_TIMESTAMP_STRING).append("' AS TIMESTAMP) as ")
							.append("ZIW_TARGET_END_TIMESTAMP").append(",");
					query.append("'true' as ").append("ZIW_ACTIVE").append(",");
					query.append("'false' as ").append("ZIW_IS_DELETED").append(",");
					query.append("'I' as ").append("ZIW_STATUS_FLAG");
				}
			}
			// Full loads choose the row start date and time by sync type: cdc-timestamp-column
			// casts the source insert column (or the update column when there is no insert
			// column), cdc-query builds a join against the external audit table, and all others
			// use the load time.
			if (!isCDC) {
				final DBObject origtableObjFromMongo = store.getObjectById("tables",
						(ObjectId) tableObjectFromJob.get("_id"));
				String startDateString = null;
				String startTimestampString = null;
				if (syncType.equalsIgnoreCase("cdc-timestamp-column")) {
					String ingestTimestamp = (String) confObj.get("timestamp_column_insert");
					String updateTimestamp = (String) confObj.get("timestamp_column_update");
					ingestTimestamp = QueryUtils.getOriginalColumnName(origtableObjFromMongo, ingestTimestamp);
					updateTimestamp = QueryUtils.getOriginalColumnName(origtableObjFromMongo, updateTimestamp);
					// When both timestamp columns are configured, the insert column wins.
					if (!(ingestTimestamp == null) && !ingestTimestamp.isEmpty() && !(updateTimestamp == null)
							&& !updateTimestamp.isEmpty()){
						startDateString = new StringBuilder().append("cast(\"").append(ingestTimestamp).append("\" as DATE) ").toString();
						startTimestampString = new StringBuilder().append("cast(\"").append(ingestTimestamp).append("\" as TIMESTAMP) ").toString();
					}else if (!(ingestTimestamp == null) && !ingestTimestamp.isEmpty()){
						startDateString = new StringBuilder().append("cast(\"").append(ingestTimestamp).append("\" as DATE) ").toString();
						startTimestampString = new StringBuilder().append("cast(\"").append(ingestTimestamp).append("\" as TIMESTAMP) ").toString();
					}
					else if (!(updateTimestamp == null) && !updateTimestamp.isEmpty()){
						startDateString = new StringBuilder().append("cast(\"").append(updateTimestamp).append("\" as DATE) ").toString();
						startTimestampString = new StringBuilder().append("cast(\"").append(updateTimestamp).append("\" as TIMESTAMP) ").toString();
					}
				}else if (syncType.equals("cdc-query")){
					query = new StringBuilder("select * from ( ");
					String insertJoinColumn = (String) confObj.get("query_insert_column");
					String updateJoinColumn = (String) confObj.get("query_update_column");
					insertJoinColumn = QueryUtils.getOriginalColumnName(origtableObjFromMongo, insertJoinColumn);
					updateJoinColumn = QueryUtils.getOriginalColumnName(origtableObjFromMongo, updateJoinColumn);
					String scdType = (String) confObj.get("scd_type");
					boolean queryInsertEnabled = false, queryUpdateEnabled = false;
					if(confObj.containsField("query_insert_enabled"))
						queryInsertEnabled = (boolean)confObj.get("query_insert_enabled");
					if(confObj.containsField("query_update_enabled"))
						queryUpdateEnabled = (boolean)confObj.get("query_update_enabled");
					// With only updates enabled, the audit join goes through the update column
					// instead of the insert column.
					if(!queryInsertEnabled && queryUpdateEnabled)
						insertJoinColumn = updateJoinColumn;
					// Joins the table to the audit rows whose timestamp is at or before loadTime
					// and exposes the audit timestamp as ZIW_REC_ADD_TS; the outer fully qualified
					// select then reads from this result as ZIW_TEMP1 inside ZIW_TEMP2.
					String innerQuery = "select A.*,B.\"" + auditTsColumn + "\" AS " + "ZIW_REC_ADD_TS" + " from \"" + dbSchema + "\".\"" + tableName + "\" A JOIN (select \"" + joinColumn + "\",\"" + auditTsColumn + "\" from \"" + auditTableSchema + "\".\"" + auditTable + "\" where \"" + auditTsColumn + "\" <= CAST('" + loadTime + "' AS TIMESTAMP )) B ON A.\"" + insertJoinColumn +"\" = B.\"" + joinColumn + "\"";
					query = new StringBuilder(QueryUtils.getTeradataFullyQualifiedQuery(origtableObjFromMongo, origtableObjFromMongo, "full-load", null) + " from (" + innerQuery + ") as ZIW_TEMP1) as ZIW_TEMP2");
				}
				else {
					startDateString = new StringBuilder().append("cast('").append(dateString).append("' as DATE) ").toString();
					startTimestampString = new StringBuilder().append("cast('").append(timeStampString).append("' as TIMESTAMP) ").toString();
				}
				if(!syncType.equals("cdc-query")) {
					query.append(" 'null' as ");
					query.append("ZIW_ROW_ID");
					query.append(",");
					query.append(startDateString).append("as ").append("ZIW_SOURCE_START_DATE").append(",");
					query.append(startTimestampString).append("as ").append("ZIW_SOURCE_START_TIMESTAMP")
							.append(",");
					query.append("cast('").append(timeStampString).append("' as TIMESTAMP) as ")
							.append("ZIW_TARGET_START_TIMESTAMP").append(",");
					query.append("cast('").append(dateString).append("' as DATE) as ")
							.append("ZIW_TARGET_START_DATE").append(",");
					query.append("CAST('").append(IWConstants.END_DATE_STRING).append("' AS DATE) as ")
							.append("ZIW_SOURCE_END_DATE").append(",");
					query.append("CAST('").append(IWConstants.END_TIMESTAMP_STRING).append("' AS TIMESTAMP) as ")
							.append("ZIW_SOURCE_END_TIMESTAMP").append(",");
					query.append("CAST('").append(IWConstants.END_DATE_STRING).append("' AS DATE) as ")
							.append("ZIW_TARGET_END_DATE").append(",");
					query.append("CAST('").append(IWConstants.END_TIMESTAMP_STRING).append("' AS TIMESTAMP) as ")
							.append("ZIW_TARGET_END_TIMESTAMP").append(",");
					query.append("'true' as ").append("ZIW_ACTIVE").append(",");
					query.append("'false' as ").append("ZIW_IS_DELETED").append(",");
					query.append("'I' as ").append("ZIW_STATUS_FLAG");
				}
			}
			// cdc-query already has its complete select, so the per-column list is built only for
			// the other sync types. Each entry starts with a comma because the audit columns come
			// first.
			if(!syncType.equals("cdc-query")) {
				BasicDBList columnList = (BasicDBList) tableObjFromMongo.get("source_columns");
				CrawlUtils.addDerivedSplitColumnIfNeeded(tableObjectFromJob, tableObjFromMongo, columnList, jobId);
				Iterator<Object> column = columnList.iterator();
				while (column.hasNext()) {
					BasicDBObject col = (BasicDBObject) column.next();
					BasicDBObject maskedColumnObject = new BasicDBObject();
					if(QueryUtils.shouldColumnBeAddedToQuery(col)) {
						String originalName = ((String) col.get("origName"));
						String modifiedName = ((String) col.get("name"));
						String coltype = (String) col.get("type");
						int colSize = (Integer) col.get("size");
						boolean maskData = false;
						String maskType = "";
						// Masking is keyed by the modified column name and needs an entry in the
						// table's maskedColumns configuration.
						if (maskedColumns != null && maskedColumns.get(modifiedName) != null) {
							LOGGER.info("The column " + originalName + " is going to be masked");
							maskedColumnObject = (BasicDBObject) maskedColumns.get(modifiedName);
							maskData = true;
							maskType = (String) maskedColumnObject.get("masking_type");
						}
						Boolean isDateTime = (Boolean) col.get("isDateTime");
						Boolean isZoneAdjust = false, isTimeZone = false;
						String format = null;
						Boolean splitBy_key_derive_column = false;
						Boolean isAuditColumnSplit =false;
						String splitByformat = null;
						if (col.containsField("split_by_key_derive_column")) {
							splitBy_key_derive_column = (Boolean) col
									.get("split_by_key_derive_column");
							if (col.containsField("isAuditColumn")) {
								isAuditColumnSplit = (Boolean) col.get("isAuditColumn");
							}
							splitByformat = (String) col.get("date_format");
						}

						if (!StringUtils.isEmpty(coltype)) {
							final String javaType = col.getString("javaType");
							// A javaType counts only when it was not generated automatically; such
							// columns are cast by Sqoop through the type mapping and, as the log
							// warns, may come out null.
							if (!StringUtils.isEmpty(javaType) && !col.getBoolean("isJavaTypeGenerated")){
								LOGGER.info("Found unsupported type " + coltype + " trying to cast it to " + javaType
										+ " disclimer value might be null for this column");
								mapColumns.append(",").append(modifiedName).append("=").append(javaType);
							}
						}
						// A split column derived from an audit column formats the load timestamp,
						// so every row gets the same split value; otherwise the parent column's
						// date is formatted and cast to an integer.
						if (splitByformat != null && splitBy_key_derive_column) {
							if (isAuditColumnSplit){
								query.append(",cast('").append(timeStampString).append("'")
										.append(" as TIMESTAMP) (format '")
										.append(splitByformat).append("') ")
										.append("(integer) as \"").append(modifiedName).append("\" ");
							} else {
								String parent_column = (String) col.get("parent_col");
								query.append(",");
								query.append("\"");
								query.append(parent_column);
								query.append("\" (format '");
								query.append(splitByformat);
								query.append("')(varchar(20)) (integer) as ").append("\"").append(modifiedName).append("\" ");
							}
						} else if (coltype.equalsIgnoreCase("TIMESTAMP WITH TIME ZONE") || coltype.equalsIgnoreCase("TIME WITH TIME ZONE")) {
							ObjectId tableId = (ObjectId) tableObjFromMongo.get("_id");
							String targetTimezone = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(),
									tableId.toHexString(), "iw_target_timezone", "gmt");
							query.append(",\"").append(originalName).append("\" at time zone '").append(targetTimezone)
									.append("' as \"").append(modifiedName).append("\" ");

						} else {
							// The declared type with size, e.g. VARCHAR(50), is passed to the
							// masking helpers so the masked expression can keep the column's type.
							String oldColType = coltype + "(" + colSize + ")";
							Integer sqlType = col.getInt("sqlType");
							if (maskData) {
								String replaceRegexPattern = (String) maskedColumnObject.get("replace_pattern");
								// Without a replace pattern the column is selected unmasked, with
								// only a warning.
								if(replaceRegexPattern == null) {
									LOGGER.warn("The replace pattern needs to be specified. No masking will be performed.");
									query.append(",");
									query.append("\"");
									query.append(originalName);
									query.append("\"");
									query.append(" as ");
									query.append("\"");
									query.append(modifiedName);
									query.append("\"");
									query.append(" ");
								}else if (maskType.equalsIgnoreCase("fixed")) {
									String replacePattern = (String) maskedColumnObject.get("replace_pattern");
									LOGGER.info("Replacing the entire column with a fixed value i.e: " + replacePattern);
									query.append(DataMaskingUtils.getTeradataFixedMaskedColumnAddStatement(originalName, modifiedName,
											syncType, oldColType, replacePattern, Integer.valueOf(colSize)));
								} else if (maskType.equalsIgnoreCase("Regex-based")) {
									String findRegexPattern = (String) maskedColumnObject.get("find_pattern");
									LOGGER.info("The regular expression to search for is: " + findRegexPattern);
									LOGGER.info("Replacing the found regular expression with: " + replaceRegexPattern);
									query.append(DataMaskingUtils.getTeradataRegexMaskedColumnAddStatement(originalName, modifiedName, syncType,
											sqlType, oldColType, findRegexPattern, replaceRegexPattern));
								}
							}else{
								query.append(",");
								query.append("\"");
								query.append(originalName);
								query.append("\"");
								query.append(" as ");
								query.append("\"");
								query.append(modifiedName);
								query.append("\"");
								query.append(" ");
							}
						}
					}



				}
			}
			// A trailing comma is removed, so "ZIW_ROW_ID=String,C1=Integer," becomes
			// "ZIW_ROW_ID=String,C1=Integer".
			if (mapColumns != null && mapColumns.length() > 0) {
				if (mapColumns.charAt(mapColumns.length() - 1) == ',') {
					mapColumns = new StringBuilder().append(mapColumns.substring(0, mapColumns.length() - 1));
				}
				sqoopParams.put("mapcolumns", mapColumns.toString());
			} else {
				sqoopParams.put("mapcolumns", null);
			}
			// CDC runs take their conditions from the CDC where clauses in params, so only full
			// loads get a chunk clause, which fetchData later reads.
			if (!isCDC) {
				sqoopParams.put("chunkWhereClause",
						getChunkWhereClause(chunk, syncType, loadTime, tableObjFromMongo, sqoopParams));
			}
		} catch (Exception ex) {
			throw new IWException(ex.getMessage(), ex);
		}
		LOGGER.info(query.toString());
		return query.toString();
	}

	/**
	 * Builds the where clause for one chunk and the CDC upper bound. A loadTime without a colon
	 * gets " 00:00:00" appended so that CAST to TIMESTAMP works. With no chunk and no matching CDC
	 * condition the result is empty, and the where builders then open their own WHERE.
	 */
	private String getChunkWhereClause(Chunk chunk, String syncType, String loadTime,
			DBObject tableObjectFromMongo, Map<String, String> sqoopParams) {
		StringBuilder where = new StringBuilder();
		String escapeChar = "\"";
		if (loadTime != null && !loadTime.contains(":"))
			loadTime += " 00:00:00";
		if (chunk == null) {
			// ZIW_SOURCE_START_TIMESTAMP refers to the alias defined in getQuery's select list;
			// fetchNullTimestampedRecords then extends the open parenthesis.
			if (syncType.equalsIgnoreCase("cdc-timestamp-column") && !(loadTime == null)) {
				where.append(" where (" + "ZIW_SOURCE_START_TIMESTAMP" + " <= CAST('").append(loadTime).append("' AS TIMESTAMP) ");
				CrawlUtils.fetchNullTimestampedRecords(tableObjectFromMongo, where, getDBType());
			} else if (syncType.equalsIgnoreCase("cdc-batch-id") && sqoopParams.get("maxBatchId") != null) {
				// The batch bound compares the original column name with maxBatchId, e.g. ` where
				// ("BATCH_NO" <= 42)`.
				String batchIdColName = (String) ((DBObject) tableObjectFromMongo
						.get("ingestion_configuration")).get("batch_id_cdc_column");
				String origBatchIdColName = QueryUtils.getOriginalColumnName(tableObjectFromMongo, batchIdColName);
				where.append(" where (" + escapeChar + origBatchIdColName + escapeChar + " <= ")
						.append(sqoopParams.get("maxBatchId")).append(")");
			} else {
				return "";
			}
		} else {
			where.append(" where ");
			// Derived chunks compare the column formatted as text, e.g. `"ORDER_DT" (format
			// 'YYYYMM') (varchar(20))`, with the chunk value.
			if (chunk.getDeriveFunction() != null && !chunk.getDeriveFunction().isEmpty()){
				where.append("\"").append(chunk.getChunkColumn()).append("\" (format '")
						.append(chunk.getFormat()).append("') (varchar(20)) ");
			} else {
				where.append("\"").append(chunk.getChunkColumn()).append("\" ");
			}

			// A null chunk value needs IS NULL, because "= NULL" never matches; other values have
			// single quotes doubled, so O'Neil becomes 'O''Neil'.
			if (chunk.getChunkValue() == null) {
				where.append("IS NULL ");
			} else {
				where.append(" = '").append(String.valueOf(chunk.getChunkValue()).replace("'", "''")).append("' ");
			}
			if (syncType.equalsIgnoreCase("cdc-timestamp-column")) {
				where.append(" and " + "ZIW_SOURCE_START_TIMESTAMP"
						+ " <= CAST('").append(loadTime).append("' AS TIMESTAMP) ");
			} else if (syncType.equalsIgnoreCase("cdc-batch-id")
					&& sqoopParams.get("maxBatchId") != null) {
				String batchIdColName = (String) ((DBObject) tableObjectFromMongo
						.get("ingestion_configuration")).get("batch_id_cdc_column");

				String origBatchIdColName = QueryUtils.getOriginalColumnName(tableObjectFromMongo, batchIdColName);
				where.append(" and (" + escapeChar + origBatchIdColName + escapeChar + " <= ")
						.append(sqoopParams.get("maxBatchId")).append(")");
			}
		}
		return where.toString();
	}

	/**
	 * Maps a derive-function name to its split format constant; unknown names return null, and a
	 * null name throws NullPointerException.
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
		} else if(derive_function.equals("month-day")) {
			return IWConstants.SPLIT_MONTH_DAY_FORMAT;
		}
		else {
			return null;
		}
	}

	/**
	 * Reloads the table document, sets temp_cdc_watermark to the load time and writes it back
	 * under the same _id. A time stamp Timestamp.valueOf rejects throws here, and getQuery wraps
	 * the exception.
	 */
	private void addLastIngestedWatermark(DBObject tableObjectFromJob, String timeStampString) {
		store metadatastore = new store("");
		DBObject searchObj = new BasicDBObject();
		searchObj.put("_id" , tableObjectFromJob.get("_id"));
		Date targetEndDate = Timestamp.valueOf(timeStampString);
		DBObject modifiedtableObj = store.getObjectById("tables",
				(ObjectId) tableObjectFromJob.get("_id"));
		modifiedtableObj.put("temp_cdc_watermark", targetEndDate);
		metadatastore.update("tables", modifiedtableObj, searchObj);
	}

	/**
	 * INTEGER matches the (integer) cast used for derived split expressions.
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
	 * The same path processor class is returned whatever the sync type or extraction mode.
	 */
	@Override
	public String getPathProcessor(String syncType, boolean isTPTorBCP) {
		return "milerix.tools.mrcommons.CDCCatOnePathProcessor";
	}

	/**
	 * Picks the record processor class for a CDC sync type. Timestamp-column CDC has a separate
	 * class for TPT output; cdc-query and batch-id share one class; a null, empty or unrecognised
	 * sync type returns null.
	 */
	@Override
	public String getRecordProcessor(String syncType, boolean isTPTorBCP) {
		if (syncType == null || syncType.equals(""))
			return null;
		if (syncType.equals("cdc-timestamp-column")){
			if (isTPTorBCP)
				return "milerix.tools.cdc.HiveStructCDCRecordProcessor";
			return "milerix.tools.cdc.CDCRecordProcessor";
		} else if (syncType.equals("cdc-query")){
			return "milerix.tools.mrcommons.IWFullLoadRecordProcessor";
		} else if (syncType.equals("cdc-batch-id")){
			return "milerix.tools.mrcommons.IWFullLoadRecordProcessor";
		}
		return null;
	}

	/**
	 * This value is also passed to fetchNullTimestampedRecords when building the chunk clause.
	 */
	@Override
	public String getDBType() {
		return "TERADATA";
	}
}
