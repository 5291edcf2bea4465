/*
 * Runs one crawl job for a relational source. A job either records table metadata in the metadata
 * store, or ingests data by submitting worker tasks, one per table or per chunk, to a thread pool.
 * doCrawl is the entry point: it builds a DBConnection, calls crawlSchema, importDB or
 * importECBSource according to job type and source kind, then records status, notifications and
 * end time. The ingestion paths share a ConnectionPool that must grant connections before each
 * task is submitted. They then wait on every future, run post hooks, compute categorical data and
 * may invalidate Impala metadata. The JobParameters object is mutated along the way (driver,
 * progressFactor, crawlStatus).
 */
package milerix.discovery.dbcrawler.rdbms;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import milerix.discovery.dbcrawler.rdbms.databases.bigquery.BigQueryImport;
import milerix.discovery.dbcrawler.rdbms.utils.ConnectionPool;
import milerix.discovery.dbcrawler.rdbms.utils.CrawlWorkerThread;
import milerix.discovery.dbcrawler.rdbms.utils.DBConnection;
import milerix.discovery.dbcrawler.rdbms.utils.DBCrawler;
import milerix.discovery.dbcrawler.rdbms.utils.DBImport;
import milerix.discovery.dbcrawler.rdbms.utils.DBUtils;
import milerix.discovery.dbcrawler.rdbms.utils.WorkLoadComparator;
import milerix.discovery.eventhook.EventHookUtil;
import milerix.discovery.filecrawler.generic.mapreduce.DataRestructure;
import milerix.discovery.metadata.CategoricalData;
import milerix.discovery.metadata.FindDuplicates;
import milerix.discovery.notification.NotificationSender;
import milerix.discovery.sqoop.SqoopUtil;
import milerix.discovery.utils.CrawlUtils;
import milerix.discovery.utils.JobParameters;
import milerix.discovery.utils.JobParameters.JobType;
import milerix.discovery.utils.QueryUtils;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.ExceptionHandling.IngestionException;
import milerix.tools.Governor;
import milerix.tools.SerializationFormat;
import milerix.tools.config.IWConfigManager;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.hive.HiveUtils;
import milerix.tools.impala.ImpalaJDBCHelper;
import milerix.tools.impala.ImpalaMetadataUpdater;
import milerix.tools.mongodb.store;
import milerix.tools.notification.EVENT;
import milerix.tools.notification.EVENT_MESSAGE;
import milerix.tools.notification.NOTIFICATION_JOB_TYPE;
import milerix.tools.notification.Notification;
import milerix.tools.notification.helper.NotificationHelper;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.utils.Chunk;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;
import milerix.tools.utils.IngestionFileSystemUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.ToolRunner;
import org.bson.types.ObjectId;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Not thread-safe per instance: dbConn is replaced inside importDB and closed by several methods,
 * so one instance should run one job at a time.
 */
public class CrawlController {
	private static final Logger LOGGER = LoggerFactory.getLogger(CrawlController.class.getName());
	/**
	 * Replaced by the constructor argument; doCrawl substitutes a fresh instance if it is null.
	 */
	public ProgressUtil progressUtil = new ProgressUtil();
	JobParameters params = null;
	/**
	 * Built in doCrawl, rebuilt in importDB, and closed in the finally blocks of doCrawl,
	 * crawlSchema and importDB; reopenConnection and configureSqoopParams call connect() on it.
	 */
	private DBConnection dbConn = null;
	/**
	 * Chosen once per instance in the constructor and handed to every CrawlWorkerThread this class
	 * creates; cleanFolders(String, boolean) resolves its own filesystem instead.
	 */
	private final FileSystem fs;
	/**
	 * Static, so the value is shared by every instance in the JVM; crawlSchema sets it and passes
	 * it on explicitly to the additional-info and defaults steps.
	 */
	public static Boolean onlySelectedTablesRecrawl = false;

	public CrawlController(JobParameters params) {
		// Delegates with a new ProgressUtil so both constructors share the same setup path.
		this(params, new ProgressUtil());
	}

	public CrawlController(JobParameters params, ProgressUtil progressUtil) {
		super();
		this.params = params;
		this.progressUtil = progressUtil;
		// The driver class is written into the shared params object, so every later DBConnection,
		// DBImport and SqoopUtil call built from params.driver uses it.
		if (DBCrawler.isSqlServerJTDS(params.databaseType)) {
			this.params.driver = "net.sourceforge.jtds.jdbc.Driver";
		}
		// Hive sources use the default filesystem; every other type resolves one from the source
		// base path, which needs params.sourceID to be a valid ObjectId hex string or the ObjectId
		// constructor throws IllegalArgumentException.
		if (params.databaseType.equalsIgnoreCase("HIVE")) {
			fs = IngestionFileSystemUtil.getDefaultFileSystem();
		} else {
			String sourceBasePath = IWPathUtil.getSourceBasePath(new ObjectId(params.sourceID));
			fs = IngestionFileSystemUtil.getFileSystem(sourceBasePath);
		}
	}	

	/**
	 * Returns params.crawlStatus. importDB and importECBSource set it through setCrawlStatus;
	 * crawlSchema never touches it. Every Throwable is caught here and turned into failure
	 * notifications and job errors instead of being rethrown, and the finally block always records
	 * the end time.
	 */
	public Boolean doCrawl() {
		
		boolean isErrorRecorded = false;
		// Parsed up front so the SCHEMA failure branch in the catch block can pass the source id
		// to Governor.
		ObjectId entityId = new ObjectId(params.sourceID);

		// Only logged alongside the end time in the finally block; the stored job end time comes
		// from progressUtil.
		long crawlStartTime = System.currentTimeMillis();	
		try {
			
			// Built before any other step so that the catch block can probe the source with it and
			// the finally block can close it.
			dbConn = new DBConnection(params.driver, params.dbUrl, params.dbUser, params.dbPassword, params.dbSchema,
					params.jobId, IWJob.JOB_TYPE.CRAWL.name());
			LOGGER.info("\nMILERIX:Starting Db discovery...\n");
			if (progressUtil == null) {
				progressUtil = new ProgressUtil();
			}
			// Job start time is written before any crawling, so a failed job still shows both
			// start and end times.
			progressUtil.updateJobStartTime(params.jobId);
			// Per-source local scratch directory under tempDir/discovery/<sourceID>; a failed
			// mkdirs is only logged and does not stop the job.
			File directory = new File(params.tempDir + "/discovery/" + params.sourceID);
			if (!directory.exists()) {
				boolean success = directory.mkdirs();
				if (success) {
					LOGGER.info("User directory created");
				} else {
					LOGGER.info("User directory not created");
				}
			}
			// The user-scoped store is needed only by crawlSchema, which passes it to importSchema
			// for the inserts and updates of table and source documents.
			store metadatastore = new store(params.userID);
			// SCHEMA jobs crawl metadata only; every other job type ingests data, and ECB sources
			// take their own ingestion path.
			if (params.jobType.equals(JobType.SCHEMA)) {
				// Get database metadata
				crawlSchema(metadatastore);
				ProgressUtil.addToJobSummary(params.jobId, IWJob.JOB_TYPE.CRAWL.name(), "Crawling metadata completed");
			} else {
				LOGGER.info("\nMILERIX:Starting Staging jobs...\n");
				if (params.isECBSource()) {
					importECBSource();
				} else {
					importDB();
				}
			}		
			// For data jobs this flag reflects whether any table failed; a schema job reaches here
			// only if crawlSchema returned without throwing.
			if (params.crawlStatus) {
				progressUtil.updateStatus(params.jobId, "completed");
				Notification crawlNotification = new Notification(EVENT.SYSTEM,
						NOTIFICATION_JOB_TYPE.SOURCE_CRAWL,
						EVENT_MESSAGE.CRAWL_SUCCESS, new ObjectId(params.sourceID));
				LOGGER.info("\nIngesting:Done!\n");
				// For schema jobs the generic success notification is replaced by the meta-crawl
				// one, and Governor is told the additional metadata fetch finished, so only one
				// notification is stored.
				if (params.jobType.equals(JobType.SCHEMA)) {
					Governor.sourceAdditionalMetaFetchCompleted(params.jobId, params.sourceID);
					crawlNotification = new Notification(EVENT.SYSTEM,
							NOTIFICATION_JOB_TYPE.SOURCE_CRAWL,
							EVENT_MESSAGE.SOURCE_META_CRAWL_SUCCESS,
							new ObjectId(params.sourceID));
					LOGGER.info("\nCRAWLING:Done!\n");
				}
				NotificationHelper.addToMongo(crawlNotification);
			} else {
				sendFailNotification();
			}

			// The external notification runs on the success path with the real status, and again
			// in the catch block with false.
			NotificationSender notificationSender = new NotificationSender(params.jobId, params.crawlStatus);
			notificationSender.sendCrawlNotification(params);
			
		} catch (Throwable t) {
			if (t instanceof IWException) {
				IWException e = (IWException) t;
				sendFailNotification();
			} else {
				LOGGER.error("Job Failed due to " + t.getMessage(), t);
				sendFailNotification();
				progressUtil.addError(params.jobId, t);
			}
			NotificationSender notificationSender = new NotificationSender(params.jobId, false);
			notificationSender.sendCrawlNotification(params);
			// Distinguishes an unreachable source from other failures by trying a fresh
			// connection; ECB sources are skipped because their ingestion path never opens one.
			if (dbConn != null && !params.isECBSource()) {
				Connection newConn = null;
				try {
					newConn = dbConn.connect();
				} catch (IWException e) {
					// connect() throws rather than returning null when the source is unreachable
				}
				// A null result or an IWException from connect() both leave newConn null and add
				// the explicit connection error.
				if (newConn == null) {
					progressUtil.addError(params.jobId,
							"Database connection not available");
				}
			}
			// Schema jobs also report the failure to Governor so the source's metadata state
			// reflects it.
			if (params.jobType.equals(JobType.SCHEMA)) {
				Governor.sourceMetaOrAdditionalMetaFetchFailed(
						params.jobId, entityId.toString());
			}

		} finally {
			long crawlEndTime = System.currentTimeMillis();
			LOGGER.info(
					"Crawl Job: Start Time : {} and End Time: {}",
					crawlStartTime, crawlEndTime);
			
			// Runs on both paths; on failure sendFailNotification has already written an end time,
			// and this overwrites it with a slightly later one.
			progressUtil.updateJobEndTime(params.jobId);
			dbConn.close();
		}
		return params.crawlStatus;
	}

	/**
	 * Has two modes. If the job names specific tables, only those are crawled through
	 * generateTableJSON and merged with importSchema. Otherwise DBCrawler.getTablesAndViews
	 * handles the whole schema, given dbConn and the store. Both modes then mark metadata done in
	 * Governor and, if the source document lists tables, fetch row counts and sample data and
	 * apply defaults. dbConn is closed in the finally block, even on failure.
	 */
	protected void crawlSchema(store metadatastore) throws Exception {

		try {
			JSONObject schemaJSON = new JSONObject();
			JSONArray tables = new JSONArray();
			HashMap<String, String> dbSchemaMap = new HashMap<String, String>();
			DBCrawler dbCrawler = new DBCrawler(params.jobId, progressUtil, params.databaseType);
			LOGGER.info("Getting database metadata");
			ProgressUtil.addToJobSummary(params.jobId, IWJob.JOB_TYPE.CRAWL.name(), "Crawling metadata");
			// A non-empty table list on the job object switches to the selected-tables recrawl.
			BasicDBList tablesList = IWUtil.getTableList(params.jobId);
			Connection conn = null;
			DatabaseMetaData dbmd = null;
			if(tablesList!= null && !tablesList.isEmpty()) {
				onlySelectedTablesRecrawl = true;
				LOGGER.info("Crawling metadata of only the selected tables");
				Set<String> ingestedTables  = new HashSet<>();
				int tableCount = 0;
				Iterator<Object> iter = tablesList.iterator();
				while (iter.hasNext()) {
					// The connection is opened lazily and reopened after the periodic close below;
					// DatabaseMetaData is refreshed with it because metadata objects belong to the
					// connection that produced them.
					if(conn==null || conn.isClosed()) {
						conn = dbConn.connect();
						dbmd = dbCrawler.getDbMeta(conn);
					}
					DBObject tableObj = (DBObject) iter.next();
					ObjectId tblId = (ObjectId) tableObj.get("_id");
					// The job entry supplies only the _id; name and type are read from the stored
					// table document, which must exist or the following get calls throw a
					// NullPointerException.
					DBObject origTableObject = store.getObjectById("tables", tblId);					
					String tableName = (String) origTableObject.get("origTableName");
					String type = (String) origTableObject.get("type");
					String schemaName = params.dbSchema;
					// IGNITE tables carry their own schema name; all other types use the job's
					// dbSchema.
					if(params.databaseType.equalsIgnoreCase("IGNITE")){
						schemaName = (String) origTableObject.get("origSchemaName");
					}					
					// Tables whose stored state is "ready" keep their metadata; they are skipped
					// and never reach importSchema.
					if(origTableObject.get("state")!=null && origTableObject.get("state").equals("ready")) {
						LOGGER.warn("Table "+tableName +" has already been ingested. Metadata will not be crawled again.");
						ingestedTables.add(tableName);
						continue;
					}
					JSONObject newTableJSON = dbCrawler.generateTableJSON(conn, schemaName, dbmd, tableName, type, params.databaseType);
					tables.add(newTableJSON);
					// Putting the same array again on every pass is harmless; schemaJSON stays
					// empty only when every listed table was skipped, and then importSchema is not
					// called.
					schemaJSON.put("tables", tables);
					tableCount++;					
					// Every metaCrawlConnectionThreshold-th table closes the connection so the
					// next loop iteration opens a fresh one. With a threshold of 50 it closes
					// after tables 50, 100 and so on. The threshold must be positive, because zero
					// makes the modulo throw ArithmeticException.
					if(tableCount % IWConstants.metaCrawlConnectionThreshold ==0 && conn!=null) {
						conn.close();
					}
				}
				if (!schemaJSON.isEmpty()) {
					LOGGER.info("Got the JSON object for schemas of selected tables.");
					importSchema(schemaJSON, metadatastore, params.databaseType);
				}
			}else {
				onlySelectedTablesRecrawl = false;
				LOGGER.info("Crawling metadata for all the tables in the database");
				dbCrawler.getTablesAndViews(dbConn, params.dbSchema, dbCrawler, params.databaseType, params, metadatastore);
			}
			// Hive sources record the schema name on the source document for later lookups.
			if(params.databaseType.equalsIgnoreCase("hive")){
				DBObject update = new BasicDBObject();
				update.put("hive_schema", params.dbSchema);
				store.set("sources", update, params.sourceID);
			}
			ProgressUtil.updateProgress(params.jobId, 10);
			// Governor marks the base metadata fetch as complete before the slower row-count and
			// sample steps run.
			Governor.sourceMetaFetchCompleted(params.jobId, params.sourceID);
			// The connection may be closed after the threshold, or never opened in all-tables
			// mode, so it is (re)opened for the additional-info step.
			if(conn==null || conn.isClosed()) {
				conn = dbConn.connect();
			}
			
			//Additional table info
			BasicDBObject sourceObj = (BasicDBObject) store.getObjectById("sources", new ObjectId(params.sourceID));
			// The source is read again because importSchema or getTablesAndViews has just
			// rewritten its tables list.
			BasicDBList tablesListInSource = (BasicDBList) sourceObj.get("tables");
			if(tablesListInSource != null && !tablesListInSource.isEmpty()) {
				// Row counts and sample data come first, then defaults, and both use the same
				// selected-or-all table set.
				getAdditionalTableInfo(conn, dbCrawler, params.databaseType, onlySelectedTablesRecrawl);
				addDefaultsAfterSchemaCrawl(onlySelectedTablesRecrawl);
			}
			ProgressUtil.updateProgress(params.jobId, 10);
			
		} catch (Exception ex) {
			// Rethrown unchanged so doCrawl's catch handles reporting; the finally below still
			// closes dbConn, and doCrawl closes it again in its own finally.
			throw ex;
		} finally {
			dbConn.close();
		}
	}

	/**
	 * Loads each stored table document, lets IWUtil fill in defaults and writes it back. It throws
	 * AssertionError if IWUtil reports that the schema was never crawled.
	 */
	private void addDefaultsAfterSchemaCrawl(Boolean onlySelectedTablesRecrawl) {
		
		if(IWUtil.assertSchemaCrawled(params.sourceID)) {
			BasicDBObject sourceObj = (BasicDBObject) store.getObjectById("sources", new ObjectId(params.sourceID));
			BasicDBList tablesList = (BasicDBList) sourceObj.get("tables");
			if(onlySelectedTablesRecrawl) {
				// In selected mode only the job's tables are updated, so untouched tables keep
				// their current settings.
				tablesList = IWUtil.getTableList(params.jobId) ;
			}
			Iterator<Object> iter = tablesList.iterator();
			while (iter.hasNext()) {
				ObjectId tableObjId;
				// The two lists have different shapes: the job list holds documents carrying an
				// _id, while the source's tables field holds bare ObjectIds, so the element cast
				// differs.
				if(onlySelectedTablesRecrawl) {
					DBObject tableObj = (DBObject) iter.next();
					tableObjId = (ObjectId) tableObj.get("_id");
				} else {
					tableObjId = (ObjectId) iter.next();
				}
				DBObject tableObject = store.getObjectById("tables", tableObjId);
				IWUtil.addDefaultsAfterSchemaCrawl(tableObject);
				store.set("tables", tableObject, tableObjId);
			}
		} else {
			throw new AssertionError("Schema does not exist. Please inspect.");
		}
	}

	/**
	 * For each table in scope it may fetch a row count and sample data through DBCrawler, using
	 * the one connection passed in. It throws AssertionError if the schema was never crawled, and
	 * a SQLException from DBCrawler aborts the remaining tables.
	 */
	private void getAdditionalTableInfo(Connection conn, DBCrawler dbCrawler, String databaseType, Boolean onlySelectedTablesRecrawl)
			throws SQLException {

		if(IWUtil.assertSchemaCrawled(params.sourceID)) {
			BasicDBObject sourceObj = (BasicDBObject) store.getObjectById("sources", new ObjectId(params.sourceID));
			BasicDBList tablesList = (BasicDBList) sourceObj.get("tables");
			if(onlySelectedTablesRecrawl) {
				tablesList = IWUtil.getTableList(params.jobId) ;
			}
			// Iterates either the source's ObjectId list or the job's document list; see
			// addDefaultsAfterSchemaCrawl for why the element type differs.
			Iterator<Object> iter = tablesList.iterator();
			
			while (iter.hasNext()) {
				ObjectId tableObjId;
				if(onlySelectedTablesRecrawl) {
					DBObject tableObj = (DBObject) iter.next();
					tableObjId = (ObjectId) tableObj.get("_id");
				} else {
					tableObjId = (ObjectId) iter.next();
				}
					
				DBObject table = store.getObjectById("tables", tableObjId);
				String tableName = (String) table.get("origTableName");
				String tableType = (String) table.get("type");	
				Boolean isNewTable = false;
				Boolean hasRowCount = false;
				if(table.containsField("isNewTable")) {
					isNewTable = (Boolean) table.get("isNewTable");
				}
				// hasRowCount is false for new tables (set in importSchema) and true when an
				// overwrite kept the old rowCount, so only those tables are counted again.
				if(table.containsField("hasRowCount")) {
					hasRowCount =  (Boolean) table.get("hasRowCount");
				}
				
				String schemaName = params.dbSchema;
				if(databaseType.equalsIgnoreCase("IGNITE")){
					schemaName = (String) table.get("origSchemaName");
				}
				// A row count is fetched only when disable_row_count reads false and the table has
				// no row count yet.
				if(!IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "disable_row_count", true)) {
					if(!hasRowCount){
						dbCrawler.getRowCount(conn, params.databaseType, schemaName, tableName, tableType, tableObjId);
					}
				}
				
				// Sample data needs disable_additional_table_info to read false, and Hive sources
				// are always excluded.
				if(!IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "disable_additional_table_info", true)) {
					if(!databaseType.equalsIgnoreCase("HIVE")) {
						// sample data is not fetched for Hive sources
						dbCrawler.getSampleData(conn, params.databaseType, schemaName, tableName, tableType, tableObjId);
					}
				}
			}
		} else {
			throw new AssertionError("Schema does not exist. Please inspect.");
		}
	}

	/**
	 * Merges freshly crawled table JSON into the metadata store. Existing tables and views of the
	 * source are mapped by origTableName. A table already mapped is overwritten only when
	 * overwrite_existing_tables is set; otherwise its stored metadata is kept. New tables get
	 * default ingestion settings and creator fields. The source's tables list is then replaced
	 * with the merged id list, and default paths are added for non-Hive sources.
	 */
	public void importSchema(JSONObject schemaJson, store metadatastore, String databaseType) {

		// Keyed by origTableName with hex ids as values; views share the same map, so a view and a
		// table with the same name collide and the later one wins.
		Map<String, String> tableNameToObjIdMap = new HashMap<String, String>();
		DBObject sourcesObj = store.getObjectById("sources", new ObjectId(params.sourceID));
		BasicDBList sourceTables = new BasicDBList();

		if (sourcesObj.containsField("tables")) {
			// Only import new tables
			BasicDBList tables = (BasicDBList) sourcesObj.get("tables");
			Iterator<Object> iter = tables.iterator();
			while (iter.hasNext()) {
				ObjectId tableObjId = (ObjectId) iter.next();
				DBObject table = store.getObjectById("tables", tableObjId);
				// A tables entry pointing to a missing document aborts the whole import with an
				// IWException, before any write.
				if (table == null) {
					throw new IWException("Schema crawling failed. Schema inconsistent");
				} else {
					tableNameToObjIdMap.put(table.get("origTableName").toString(), tableObjId.toHexString());
					sourceTables.add(tableObjId);
				}

			}
		}
		//For Views
		if (sourcesObj.containsField("views")) {
			// Only import new tables
			BasicDBList tables = (BasicDBList) sourcesObj.get("views");
			Iterator<Object> iter = tables.iterator();
			while (iter.hasNext()) {
				ObjectId tableObjId = (ObjectId) iter.next();
				DBObject table = store.getObjectById("views", tableObjId);
				tableNameToObjIdMap.put(table.get("origTableName").toString(), tableObjId.toHexString());
				sourceTables.add(tableObjId);
			}
		}

		// The JSON must contain a "tables" array; crawlSchema only calls this after adding at
		// least one table.
		JSONArray tables = (JSONArray) schemaJson.get("tables");
		JSONArray views = (JSONArray) schemaJson.get("views");
     

		ListIterator<JSONObject> tableIter = tables.listIterator();
		while (tableIter.hasNext()) {
			JSONObject obj = tableIter.next();
			String origTableName = (String) obj.get("origTableName");
			LOGGER.info("Importing schema for the table " + origTableName);
			String tableNameWithSchema = (String) obj.get("table");
			// Keeps only the text after the last dot and strips backticks: "`sales`.`orders`"
			// gives "orders". With no dot, lastIndexOf returns -1 and the whole string is used.
			int lastIndexOfDot = tableNameWithSchema.lastIndexOf('.');
			String tableName = tableNameWithSchema.substring(lastIndexOfDot + 1, tableNameWithSchema.length()).replace("`", "");
			ObjectId tableObjectID = null;
			DBObject oldTableObj = new BasicDBObject();
			// An existing table keeps its stored "table" name instead of the derived one, so a
			// recrawl reuses the same name.
			if (tableNameToObjIdMap.containsKey(origTableName)) {
				tableObjectID = new ObjectId(tableNameToObjIdMap.get(origTableName));
				oldTableObj = store.getObjectById("tables", tableObjectID); 
				tableName = (String) oldTableObj.get("table");
			}
			// A name already used by another source is only logged; the import goes on.
			Boolean isDuplicateTableName = IWUtil.isDuplicateTable(tableName, params.sourceID);
			if (isDuplicateTableName) {
				LOGGER.info("Table : " + tableName + " exists in another source");
			}
			LOGGER.info("\nMILERIX:Crawling TABLE " + tableName + "\n");
			
			// in place swap to table name
			
			obj.remove("table");
			// The name is replaced before getSearchString runs, so the search field is built from
			// the final table name.
			obj.put("table", tableName);
			String searchString = IWUtil.getSearchString(obj);
			obj.put("search", searchString);


			if (tableNameToObjIdMap.containsKey(origTableName)) {
				LOGGER.info(origTableName + " Already exists in the schema");
				// check if we need to over write this meta-data
				if (params.overwrite_existing_tables) {
					LOGGER.info("Overwriting schema for table " + tableName);
					// Round-trips through JSON text to turn the simple-json object into a DBObject
					// that the store can update.
					DBObject updatedTableObj = (BasicDBObject) JSON.parse(obj
							.toString());
					// The source reference is added after parsing because the crawled JSON does
					// not carry it.
					updatedTableObj.put("source", new ObjectId(
							params.sourceID));

					//In case of re-crawl there exist configuration for table. So passing updatedTableObj as-is does not work.
					
					// i.e if configuration, or ingestion_configuration or export_configuration. Otherwise will carry on with default configuration. 
					if (oldTableObj.containsField("configuration")) {
						DBObject configuration = (DBObject) oldTableObj.get("configuration");
						updatedTableObj.put("configuration", configuration);
					}
					
					if (oldTableObj.containsField("ingestion_configuration")) {
						DBObject configuration = (DBObject) oldTableObj.get("ingestion_configuration");
						updatedTableObj.put("ingestion_configuration", configuration);
					}
					
					if (oldTableObj.containsField("export_configuration")) {
						DBObject export_configuration = (DBObject) oldTableObj.get("export_configuration");
						updatedTableObj.put("export_configuration", export_configuration);
					}
					
					
					// Unless a full schema refresh is configured, the crawl state,
					// CDC watermarks and row count of the table are preserved
					
					
					if(!IWConstants.TABLE_SCHEMA_FULL_REFRESH) {
						if(oldTableObj.containsField("state")){
							String state = (String) oldTableObj.get("state");
							updatedTableObj.put("state", state);
						}
						if(oldTableObj.containsField("isCrawled")){
							// These casts require the stored types: isCrawled must be a Boolean,
							// the watermarks Date, and rowCount a Long; an Integer rowCount would
							// throw ClassCastException.
							boolean isCrawled = (Boolean) oldTableObj.get("isCrawled");
							updatedTableObj.put("isCrawled", isCrawled);
						}
						if(oldTableObj.containsField("last_ingested_cdc_value")){
							String cdcStartTime = (String) oldTableObj.get("last_ingested_cdc_value");
							updatedTableObj.put("last_ingested_cdc_value", cdcStartTime);
						}
						if(oldTableObj.containsField("last_ingested_cdc_watermark")){
							Date cdcWaterMark = (Date) oldTableObj.get("last_ingested_cdc_watermark");
							updatedTableObj.put("last_ingested_cdc_watermark", cdcWaterMark);
						}
						if(oldTableObj.containsField("last_merged_timestamp")){
							Date lastmergedtimestamp = (Date) oldTableObj.get("last_merged_timestamp");
							updatedTableObj.put("last_merged_timestamp", lastmergedtimestamp);
						}
						if(oldTableObj.containsField("rowCount")){
							long rowCount = (Long) oldTableObj.get("rowCount");
							updatedTableObj.put("rowCount", rowCount);
							// Marks the kept count as present so getAdditionalTableInfo skips
							// counting this table again.
							updatedTableObj.put("hasRowCount", true);
					   }

					} else {
						updatedTableObj.put("hasRowCount", false);
					}
				
					
					// hive_table_name follows the resolved table name so later Hive steps find the
					// same table.
					updatedTableObj.put("hive_table_name", tableName);
					DBObject query = new BasicDBObject();
					query.put("_id", tableObjectID);
					metadatastore.update("tables", updatedTableObj, query);
					ProgressUtil.addToJobSummary(params.jobId, IWJob.JOB_TYPE.CRAWL.name(), "Crawled metadata for table "+tableName);
				}

				// Without overwrite the stored document is left as it is; the id was already added
				// while the source list was read, and the contains check prevents a duplicate.
				if (!params.overwrite_existing_tables) {
					// add this to sources
					if (!sourceTables.contains(tableObjectID)) {
						sourceTables.add(tableObjectID);
					}
					ProgressUtil.addToJobSummary(params.jobId, IWJob.JOB_TYPE.CRAWL.name(), "Crawled metadata for table "+tableName);
				}
			} else {
				// New tables get defaults, the isNewTable flag and hasRowCount false, so the
				// additional-info step counts their rows.
				IWUtil.setDefaultIngestionConfigurationOptions(obj, tableName, params.sourceID, params.databaseType);				
				obj.put("isNewTable", true);
				obj.put("hasRowCount", false);
				tableObjectID = metadatastore.insert("tables", obj);
				// The table is inserted first to obtain its id, then re-read and updated with the
				// source reference and creator fields.
				DBObject tableObj = store.getObjectById("tables", tableObjectID);
				tableObj.put("source", new ObjectId(params.sourceID));

				//Need to add who created the table and when. So fetch this from job
				DBObject jobObject = store.getObjectById("jobs", new ObjectId(params.jobId));
				try {
					// createdBy comes from the job document; if it is missing, the
					// NullPointerException becomes a RuntimeException that aborts the rest of the
					// import.
					String createdBy = jobObject.get("createdBy").toString();
					tableObj.put("createdBy", createdBy);
					tableObj.put("createdAt", new Date());
				} catch (Exception e) {
					LOGGER.error("Job Object does not contain created by or created at");
					throw new RuntimeException(e.getMessage());
				}
				
				DBObject query = new BasicDBObject();
				query.put("_id", tableObjectID);
				metadatastore.update("tables", tableObj, query);

				// Recording the new id means a second entry with the same origTableName in this
				// crawl is treated as existing and is not inserted twice.
				tableNameToObjIdMap.put(origTableName, tableObjectID.toHexString());
				sourceTables.add(tableObjectID);
				ProgressUtil.addToJobSummary(params.jobId, IWJob.JOB_TYPE.CRAWL.name(), "Crawled metadata for table "+tableName);
			}
		}

		
		if (sourcesObj.containsField("tables")) {
			sourcesObj.removeField("tables");
		}
		// The source's list is replaced wholesale: existing ids (views included) first, then new
		// tables in crawl order.
		sourcesObj.put("tables", sourceTables);

		LOGGER.info("Updating Source");
		DBObject searchObj = new BasicDBObject();
		searchObj.put("_id", new ObjectId(params.sourceID));
		metadatastore.update("sources", sourcesObj, searchObj);
	
		LOGGER.info("Updating metadata");
		// Default storage paths are added only for non-Hive sources, after the source document is
		// saved.
		if(!databaseType.equalsIgnoreCase("HIVE")) {
			LOGGER.info("Adding Default paths");
			CrawlUtils.addDefaultPathsForEachTable(params.sourceID, params.jobId);
		}
	}

	/**
	 * Ingests data for the job's tables. If the job is not an overwrite, CDC or CDC_MERGE job, no
	 * table is crawled; only the Impala invalidation and Sqoop cleanup run, and the current
	 * crawlStatus is returned. Otherwise it builds the table and chunk maps, works out the
	 * progress step, opens the connections it needs and submits one task per table or chunk,
	 * waiting in a loop while the pool refuses connections. It then waits on every future, runs
	 * post hooks, closes connections, computes categorical data and sets crawlStatus before
	 * rethrowing the first recorded exception.
	 */
	public boolean importDB()
			throws Exception { 
		// Get tables for the job object
		if (!IWUtil.assertSchemaCrawled(params.sourceID)) {
			throw new AssertionError("Schema does not exist. Please inspect.");
		}
		String jobType = params.jobType.toString();
		// DATA jobs are full initialize-and-ingest, CDC jobs are CDC groups, and CDC_MERGE jobs
		// are "ingest now"; the three flags are mutually exclusive.
		boolean isInitializeAndIngest = jobType.equals(JobType.DATA.toString());
		boolean isCDCGroup = jobType.equals(JobType.CDC.toString());
		boolean isIngestNow = jobType.equals(JobType.CDC_MERGE.toString());

		// Full jobs clear every table's folders and sample tables up front, so the per-table
		// cleanup below is skipped for them.
		if (isInitializeAndIngest) {
			LOGGER.info("Initialize and ingest will clean all the folders first.");
			// Should clean data for all jobs of category source_crawl
			cleanFoldersAndHive();
		}
		LOGGER.info("The value of isIngestNow is: " + isIngestNow);
		LOGGER.info("The value of isCDCGroup is: " + isCDCGroup);
		boolean overwrite = params.overwrite;
		Set<String> successTables = new HashSet<>();
		// Keyed by id string, this map feeds generateTableNames after the loop; it stays empty
		// when the gate below is not entered.
		Map<String, DBObject> tableIdtoObjectMapForInvalidation = new HashMap<>();
		Map<ObjectId, DBObject> tableIdtoObjectMap = null;
		if (overwrite || isCDCGroup || isIngestNow) {
			// Getting the corresponding table object Ids from job object
			BasicDBList tablesList = IWUtil.getTableList(params.jobId);
			Collections.sort(tablesList,new WorkLoadComparator() {}); // Get Bigger loads to come first and then the rest
																// of crawls.
			tableIdtoObjectMap = Collections.synchronizedMap(new LinkedHashMap<ObjectId, DBObject>());
			Map<ObjectId, BasicDBList> tableToChunksMap = Collections.synchronizedMap(new LinkedHashMap<ObjectId, BasicDBList>());
			int numCrawls = 0;
			Iterator<Object> iter = tablesList.iterator();
			while (iter.hasNext()) {
				DBObject tableObj = (DBObject) iter.next();
				ObjectId tableId = (ObjectId) tableObj.get("_id");
				// Each chunk counts as one crawl and an unchunked table counts as one: tables with
				// 4 chunks, none, and 2 chunks give numCrawls 7.
				BasicDBList chunks = IWUtil.getChunks(tableObj);
				if (chunks != null && !chunks.isEmpty()) {
					numCrawls += chunks.size();
				}else {
					numCrawls+=1;
				}
					tableIdtoObjectMap.put(tableId, tableObj);
					tableIdtoObjectMapForInvalidation.put(tableId.toString(), tableObj);
					// A table id listed twice merges its chunk lists, while the map keeps the
					// first job document and its position.
					if(tableToChunksMap.containsKey(tableId)) {
						tableToChunksMap.get(tableId).addAll(chunks);
					}else {
						tableToChunksMap.put(tableId, chunks);
					}				
			}
			
			// Snapshot taken before the main loop empties tableIdtoObjectMap, so the categorical
			// step still sees every table.
			Map<ObjectId, DBObject> tableIdtoObjectMapForCategorical = new LinkedHashMap<>(tableIdtoObjectMap);
			if(!isCDCGroup && !IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "disable_categorical_data", true)) {
				// NUM_CRAWL_TASKS is static and shared by every job in the JVM; it is 3 when
				// categorical data will run for a non-CDC job and 1 otherwise.
				ProgressUtil.NUM_CRAWL_TASKS = 3;
			} else {
				ProgressUtil.NUM_CRAWL_TASKS = 1;
			}
			// With 3 tasks and 7 crawls each step is 90/21, about 4.29, halved to about 2.14 for a
			// source merge. The arithmetic is in double, so numCrawls 0 gives Infinity rather than
			// an exception.
			params.progressFactor = 90.00 / (ProgressUtil.NUM_CRAWL_TASKS * numCrawls);
			LOGGER.debug("Progressfactor for individual job:" + params.progressFactor);
			Boolean sourceMerge = params.sourceMerge;
			if (sourceMerge != null && sourceMerge) {
				params.progressFactor /= 2;
				LOGGER.debug("Progressfactor for compound job:" + params.progressFactor);
			}
			long sqoopStartTime = new Date().getTime();
			DBUtils dbutil = new DBUtils(params.databaseType);
			// Setting up the threadpool
			int numThreads = numCrawls;
			LOGGER.info("Num of tables: "+ numThreads);
			int numParallelEntities;
			if(params.maxParallelEntities > 0){
				numParallelEntities = params.maxParallelEntities;
			} else {
				numParallelEntities = IWConstants.sourceIngestParallelism;
			}
			// The thread pool caps how many tasks run at once, while ConnectionPool separately
			// caps how many source connections they may hold.
			ExecutorService executor = Executors.newFixedThreadPool(numParallelEntities);
			Map<CrawlWorkerThread, Future<Boolean>> futureMap = new HashMap<CrawlWorkerThread, Future<Boolean>>();
			ArrayList<Exception> exceptionList = new ArrayList<Exception>();
			boolean atleastOneTableFailed = false;
			// Used here only by SqoopUtil.addDerivedSplitBy; each worker gets its own DBImport
			// from getCrawlWorkerThread.
			DBImport dbImport = dbutil.getDB(params.dbUrl, params.dbUser, params.dbPassword, params.driver, params.jobId, isCDCGroup, params.isTPTorBCP);
			// A non-positive maxConnections falls back to one connection for the whole job.
			int maxConnectionsPerJob = 1;
			if(params.maxConnections > 0){
				maxConnectionsPerJob = params.maxConnections;
			}
			ConnectionPool connectionPool = new ConnectionPool(maxConnectionsPerJob);
			DBConnection dbConnOgg = null;
			Connection connOgg = null;
			dbConn = new DBConnection(params.driver, params.dbUrl,
						params.dbUser, params.dbPassword, params.dbSchema, params.jobId, IWJob.JOB_TYPE.CRAWL.name());
			Connection conn = null;
			// For ORACLE, a job whose tables are all OGG-fed CDC tables opens no source
			// connection, and conn stays null; OGG tables use connOgg instead.
			if (params.databaseType.equalsIgnoreCase("ORACLE")) {
				if (isInitializeAndIngest || CrawlUtils.anyNonOggTable(tableIdtoObjectMap)) {
					LOGGER.info("Making a connection to the source because not all tables are OGG or it is a full-load job");
					conn = dbConn.connect();
				}
			} else {
				conn = dbConn.connect();
			}
			try {
				long newLogFileSequenceNumber = 0;
				// CDC and CDC_MERGE jobs fetch one log sequence number up front and pass it to
				// every table.
				if(isCDCGroup || isIngestNow) {
					newLogFileSequenceNumber = CrawlUtils.oracleLogBasedCDCUsingTempTable(params, conn);
				}				
				int totalNumberOfTables = tableIdtoObjectMap.size();
				// On every path each visited entry is removed, either after submission, when
				// skipped or after a failure, so the outer loop ends once the map is empty.
				while (tableIdtoObjectMap.size() > 0) {
					Iterator mapIter = tableIdtoObjectMap.entrySet().iterator();
					while(mapIter.hasNext()) {
						Map.Entry<ObjectId, DBObject> entry = (Map.Entry) mapIter.next();
						try{
							// The job document supplies ingestion_configuration and receives the
							// derived fields below, while the stored table document supplies
							// columns and names.
							DBObject tableObjFromJob = entry.getValue();  // get the table configuration with ingestion configuration from the job
							ObjectId tableId = entry.getKey();
							DBObject origTableObject = store.getObjectById("tables", tableId);
							BasicDBList columnList = (BasicDBList) origTableObject.get("source_columns");
							String origtableName = origTableObject.get("origTableName").toString();
							DBObject confObj = (DBObject) tableObjFromJob.get("ingestion_configuration");
							// A missing ingestion_configuration throws a NullPointerException,
							// which the Throwable catch below records before moving to the next
							// table.
							String syncType = (String) confObj.get("sync_type");
							boolean isCDCTable = CrawlUtils.checkIfIsCDCForRDBMS(origTableObject, syncType, isIngestNow, isCDCGroup);
							boolean isFullLoadTable = !isCDCTable;
							
							// Only full-load tables face the precision and scale check; CDC tables
							// are never skipped by it.
							if (isFullLoadTable && !checkTableCrawlable(origTableObject)) {
								String message = "Skipping ingesting of table "+ origtableName+
										". Configure the table and try again.";
								ProgressUtil.addToJobSummary(params.jobId, message);
								mapIter.remove();
								continue;
							}
							
							// Only the first OGG table builds dbConnOgg and opens connOgg from its
							// settings. Later OGG tables reuse it.
							if (syncType.equalsIgnoreCase("cdc-ogg") && isCDCTable) {
								// The OGG settings come from this table's configuration, but only
								// the first OGG table's values are used to open connOgg, with the
								// job's driver.
								String oggurl = (String) confObj.get("ogg_connection_url");
								String oggusername = (String) confObj.get("ogg_connection_username");
								String oggpassword = IWUtil.decryptPassword((String) confObj.get("ogg_connection_password"));
								String oggschema = (String) confObj.get("ogg_connection_schema");
								if(connOgg == null) {
									dbConnOgg = new DBConnection(params.driver, oggurl,
											oggusername, oggpassword, oggschema, params.jobId, IWJob.JOB_TYPE.CRAWL.name());
									connOgg = dbConnOgg.connect();
								}
							}
							// Tables without a source_columns list, or with an empty one, are
							// skipped; only the missing-list case also writes a job summary entry.
							if (origTableObject.containsField("source_columns")
									&& columnList != null) {
								if (!columnList.isEmpty() && columnList.size() > 0) {
									tableObjFromJob.put("origTableName",
											origtableName);
									// There should be a check for derived column.
									// If it is already present, it should not be
									// added
									CrawlUtils.addDerivedColumn(tableId, params.databaseType,tableObjFromJob);
									// Both calls mutate tableObjFromJob in place, so the worker
									// built later sees the derived column and split-by.
									SqoopUtil.addDerivedSplitBy(tableObjFromJob, dbImport);
									
									DBObject sourcesObj = store.getObjectById(
											"sources", new ObjectId(
													params.sourceID));
									String hiveSchemaName = HiveUtils
											.getHiveSchemaName(sourcesObj);
									// Iterate over groups for takss upload.
									// Crawl table in groups in parallel if table
									// is big
									BasicDBList chunks = tableToChunksMap.get(tableId);
									Collections.sort(chunks,new WorkLoadComparator() {}); // Get Bigger loads to come first and then the rest
																						// of crawls.
									String loadTime = null;
									// A chunked table gets one task per chunk from crawlChunks,
									// which acquires connections per chunk; an exception from it
									// reaches the Throwable catch, not the IWException handler
									// below.
									if (chunks != null && !chunks.isEmpty()) {
										if(isCDCTable && syncType.equalsIgnoreCase("cdc-ogg")) {
											crawlChunks(isCDCTable, dbutil, executor, futureMap, connectionPool,
													newLogFileSequenceNumber, tableObjFromJob, tableId, origTableObject, syncType,
													sourcesObj, hiveSchemaName, chunks, connOgg, mapIter);
										} else {
											crawlChunks(isCDCTable, dbutil, executor, futureMap, connectionPool,
										newLogFileSequenceNumber, tableObjFromJob, tableId, origTableObject, syncType,
										sourcesObj, hiveSchemaName, chunks, conn, mapIter);
										}
										mapIter.remove();
									} else {
										// An unchunked table asks for its own connection count,
										// worked out against the total number of tables.
										int numConnectionsTable = CrawlUtils.getNumConnectionsForEntity(params.maxConnections, tableObjFromJob, totalNumberOfTables);
										boolean connectionGranted =false;
										// Spins until the pool grants the connections, sleeping
										// IW_CONNECTION_SLEEP_TIME seconds (30 is passed) between
										// tries. Other releases depend on the running workers,
										// which receive the pool.
										while(!connectionGranted) {
											if(connectionPool.grantConnections(numConnectionsTable)) {
												connectionGranted = true;
												// A full-load table in a CDC or CDC_MERGE job is
												// cleaned just before its task is submitted, and
												// only once connections are granted.
												if (isFullLoadTable && !isInitializeAndIngest) {
													// if it is not a full job then only clean the folders of full-load tables
													// for full jobs, everything has already been cleared
													LOGGER.info("Cleaning the folders and hive for existing data of table " + origTableObject.get("_id"));
													cleanFoldersAndHiveForTable(origTableObject);
												}
												LOGGER.info("Granted " + numConnectionsTable + " connections");
												try {
													// OGG-fed CDC tables read through connOgg; every
													// other table uses the job's conn.
													if (isCDCTable && syncType.equalsIgnoreCase("cdc-ogg")) {
														crawlTable(isCDCTable, dbutil, executor, futureMap,
																connectionPool, newLogFileSequenceNumber,
																tableObjFromJob, tableId, origTableObject, syncType,
																sourcesObj, connOgg, numConnectionsTable);
													} else {
														crawlTable(isCDCTable, dbutil, executor, futureMap,
																connectionPool, newLogFileSequenceNumber,
																tableObjFromJob, tableId, origTableObject, syncType,
																sourcesObj, conn, numConnectionsTable);
													}
												} catch (IWException ex) {
													connectionPool.releaseConnections(numConnectionsTable);
													ProgressUtil.addToJobSummary(params.jobId, "table "+tableObjFromJob.get("origTableName") +" failed due to "+Throwables.getStackTraceAsString(ex));
													atleastOneTableFailed = true;
												} catch (RuntimeException ex) {
													connectionPool.releaseConnections(numConnectionsTable);
													throw ex;
												}
												mapIter.remove();
											} else {
												int sleepSeconds = IngestionConfig.getIntFromSource(
														IngestionGlobalParams.getJobObject(),
														"IW_CONNECTION_SLEEP_TIME",
														30);
												LOGGER.info("Sleeping for "+sleepSeconds+" seconds ");
												// Thread.sleep takes milliseconds, hence the factor
												// 1000; an interrupt ends up in the Throwable catch
												// and drops the table.
												Thread.sleep(sleepSeconds*1000);
											}
										}
									}
								} else {
									LOGGER.info(IWUtil
											.formatLogMessage(
													"Skipping table {} because this does not have any columns",
													Arrays.asList(tableId
															.toHexString()),
													"tables"));
									mapIter.remove();
								}
								
							} else {
								LOGGER.info(IWUtil
										.formatLogMessage(
												"Skipping table {} because this does not have any columns",
												Arrays.asList(tableId
														.toHexString()),
												"tables"));
								ProgressUtil.addToJobSummary(params.jobId, IWJob.JOB_TYPE.CRAWL.name(),IWUtil
										.formatLogMessage(
												"Colum list is empty for table  {} so skipping it",
												Arrays.asList(tableId
														.toHexString()),
												"tables"));
								mapIter.remove();
							}
						} catch (Throwable ex) {
							mapIter.remove();
							LOGGER.error("Error while creating crawl Threads. ", ex);
							exceptionList.add(new Exception(Throwables.getStackTraceAsString(ex)));
						}
					}
				}
					boolean tableStateSet = false;
					// futureMap is a HashMap, so futures are awaited in no fixed order; get()
					// blocks until each task finishes.
					for(Map.Entry<CrawlWorkerThread, Future<Boolean>> future : futureMap.entrySet()) {
						CrawlWorkerThread thread = future.getKey();
						BasicDBList chunkList = null;
						try {
							// A task that throws surfaces here as an ExecutionException and is
							// handled in the Throwable branch.
							boolean status = future.getValue().get();
							LOGGER.info("Status for table:"+ status);
							// A true status adds the table to successTables, which drives Impala
							// invalidation; a table counts once even if several of its chunks
							// succeed.
							if(status) {
								successTables.add(thread.getTableId().toString());
								chunkList = tableToChunksMap.get(thread.getTableId());
								if(chunkList != null && !chunkList.isEmpty()) {
									if(!tableStateSet){
										Governor.tableCrawlCompleted(params.jobId, thread.getTableId().toString());
										tableStateSet = true;
									}
									LOGGER.info("Chunk "+thread.getChunk().toString()+" done.");
								}
								// The post hook always runs; its failure fails the job only when
								// runPostHook reports it must.
								if (!runPostHook(thread.getTablesObj(), true)) {
									atleastOneTableFailed = true;
								}
							} else {
								atleastOneTableFailed = true;
								chunkList = tableToChunksMap.get(thread.getTableId());
								// Failed tasks still run the post hook with status false so hooks
								// see the outcome, but its result is ignored.
								runPostHook(thread.getTablesObj(), false);
							}
								
						} catch (Throwable ex) {
							if(chunkList != null && ! chunkList.isEmpty() && !tableStateSet) {
								Governor.tableCrawlFailed(params.jobId, thread.getTableId().toString(), IngestionGlobalParams.getJobObject().get("jobType").toString());
								tableStateSet = true;
							}
							runPostHook(thread.getTablesObj(), false);
							boolean status = false;
							atleastOneTableFailed = true;
							LOGGER.error("Error while crawling table " + thread.toString() , ex);
							exceptionList.add(new Exception(ex));
						}
					}
					LOGGER.debug("Finished all threads for crawling");
					long sqoopEndTime = new Date().getTime();
					LOGGER.info("Time for crawling all tables(in secs): "
							+ (sqoopEndTime - sqoopStartTime) / 1000);
					// One final progress step is added after every future has been awaited.
					ProgressUtil.updateProgress(params.jobId,
							params.progressFactor);
			} finally {
				LOGGER.info("Shutting down the crawl threads..");
				// In the normal path every future has already finished; if an exception escaped
				// the try, shutdownNow interrupts tasks that are still running.
				executor.shutdownNow();
				// CDC_MERGE jobs drop the temporary log table created through
				// oracleLogBasedCDCUsingTempTable, if a connection exists.
				if(isIngestNow && conn != null) {
					CrawlUtils.cleanLogTempTableIfRequired(params, conn);
				}
				if(dbConn != null)
					dbConn.close();
				if(dbConnOgg != null) {
					dbConnOgg.close();
				}
			}
			
			// Computing Categorical Data
			computeCategoricalData(isIngestNow, tableIdtoObjectMapForCategorical);
		
			// An exception that progressUtil classifies as a NameNode exception is rethrown first,
			// ahead of the first recorded exception.
			for(Exception ex: exceptionList){
				if(progressUtil.isNameNodeException(ex)){
					throw ex;
				}
			}
			// Status is set before any rethrow, so the value doCrawl returns matches the table
			// outcomes even when this method throws.
			params.setCrawlStatus(!atleastOneTableFailed);
			if(exceptionList.size() > 0){
				throw exceptionList.get(0);
			}
		}
		// necessary flags
		final boolean hasCrawlFailed = !params.crawlStatus;
		final String dataLakeSchema = HiveUtils.getHiveSchemaName(params.sourceID);
		final boolean shouldRefreshImpalaCache = IWConfigManager.shouldInvalidateImpalaCache();
		List<String> tableNames = new ArrayList<>();
		if (shouldRefreshImpalaCache){
			try {
				// A success id missing from the invalidation map makes generateTableNames throw;
				// that error and any invalidation failure are then fatal or only logged, depending
				// on failOnInvalidationFailure.
				tableNames = generateTableNames(successTables, tableIdtoObjectMapForInvalidation);
				invalidateMetadata(tableNames, isIngestNow, isInitializeAndIngest, hasCrawlFailed, dataLakeSchema,
						params.jobId, params.jobType.name());
			} catch(Exception e){
				String message = "Failed to invalidate impala cache for tables: "+tableNames;
				if(IWConfigManager.failOnInvalidationFailure()){
					throw new IWException(message, e);
				} else{
					LOGGER.error("Failed to invalidate Impala cache due to ",e);
					ProgressUtil.addToJobSummary(params.jobId, IWJob.JOB_TYPE.CRAWL.name(),message);
				}
			}
		}
		LOGGER.info("Removing sqoop files after the job has been completed:");
		// Not reached when any earlier step throws.
		CrawlUtils.removeSqoopDir(IWPathUtil.getSqoopDirectoryPath());
		return params.crawlStatus;
	}
	
	/**
	 * Follows importDB but never opens a source connection: conn stays null and the log sequence
	 * number stays 0. Tables with chunks are removed without a task, the precision check is not
	 * applied, and each unchunked table is submitted through crawlECBTable. Waiting on futures,
	 * categorical data, status and Impala invalidation work as in importDB.
	 */
	public boolean importECBSource()
		throws Exception { 
		// Get tables for the job object
			if (!IWUtil.assertSchemaCrawled(params.sourceID)) {
				throw new AssertionError("Schema does not exist. Please inspect.");
			}
			String jobType = params.jobType.toString();
			boolean isInitializeAndIngest = jobType.equals(JobType.DATA.toString());
			boolean isCDCGroup = jobType.equals(JobType.CDC.toString());
			boolean isIngestNow = jobType.equals(JobType.CDC_MERGE.toString());
	
			if (isInitializeAndIngest) {
				LOGGER.info("Initialize and ingest will clean all the folders first.");
				// Should clean data for all jobs of category source_crawl
				cleanFoldersAndHive();
			}
			LOGGER.info("The value of isIngestNow is: " + isIngestNow);
			LOGGER.info("The value of isCDCGroup is: " + isCDCGroup);
			boolean overwrite = params.overwrite;
			Set<String> successTables = new HashSet<>();
			Map<String, DBObject> tableIdtoObjectMapForInvalidation = new HashMap<>();
			if (overwrite || isCDCGroup || isIngestNow) {
				// Getting the corresponding table object Ids from job object
				BasicDBList tablesList = IWUtil.getTableList(params.jobId);
				// Sorting keeps the same workload order as importDB, although only unchunked
				// tables get tasks here.
				Collections.sort(tablesList,new WorkLoadComparator() {}); // Get Bigger loads to come first and then the rest
																	// of crawls.
				 Map<ObjectId, DBObject> tableIdtoObjectMap = Collections.synchronizedMap(new LinkedHashMap<ObjectId, DBObject>());
				Map<ObjectId, BasicDBList> tableToChunksMap = Collections.synchronizedMap(new LinkedHashMap<ObjectId, BasicDBList>());
				int numCrawls = 0;
				Iterator<Object> iter = tablesList.iterator();
				while (iter.hasNext()) {
					DBObject tableObj = (DBObject) iter.next();
					ObjectId tableId = (ObjectId) tableObj.get("_id");
					BasicDBList chunks = IWUtil.getChunks(tableObj);
					if (chunks != null && !chunks.isEmpty()) {
						numCrawls += chunks.size();
					}else {
						numCrawls+=1;
					}
						tableIdtoObjectMap.put(tableId, tableObj);
						tableIdtoObjectMapForInvalidation.put(tableId.toString(), tableObj);
						if(tableToChunksMap.containsKey(tableId)) {
							tableToChunksMap.get(tableId).addAll(chunks);
						}else {
							tableToChunksMap.put(tableId, chunks);
						}				
				}
				
				// Snapshot taken before the loop empties the map, so the categorical step sees
				// every table, chunked ones included.
				Map<ObjectId, DBObject> tableIdtoObjectMapForCategorical = new LinkedHashMap<>(tableIdtoObjectMap);
				if(!isCDCGroup && !IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "disable_categorical_data", true)) {
					ProgressUtil.NUM_CRAWL_TASKS = 3;
				} else {
					ProgressUtil.NUM_CRAWL_TASKS = 1;
				}
				// Same arithmetic as importDB: 3 tasks and 4 crawls give 90/12 = 7.5 per step.
				params.progressFactor = 90.00 / (ProgressUtil.NUM_CRAWL_TASKS * numCrawls);
				LOGGER.debug("Progressfactor for individual job:" + params.progressFactor);
				Boolean sourceMerge = params.sourceMerge;
				if (sourceMerge != null && sourceMerge) {
					params.progressFactor /= 2;
					LOGGER.debug("Progressfactor for compound job:" + params.progressFactor);
				}
				long sqoopStartTime = new Date().getTime();
				DBUtils dbutil = new DBUtils(params.databaseType);
				// Setting up the threadpool
				int numThreads = numCrawls;
				LOGGER.info("Num of tables: "+ numThreads);
				int numParallelEntities;
				if(params.maxParallelEntities > 0){
					numParallelEntities = params.maxParallelEntities;
				} else {
					numParallelEntities = IWConstants.sourceIngestParallelism;
				}
				ExecutorService executor = Executors.newFixedThreadPool(numParallelEntities);
				Map<CrawlWorkerThread, Future<Boolean>> futureMap = new HashMap<CrawlWorkerThread, Future<Boolean>>();
				ArrayList<Exception> exceptionList = new ArrayList<Exception>();
				boolean atleastOneTableFailed = false;
				DBImport dbImport = dbutil.getDB(params.dbUrl, params.dbUser, params.dbPassword, params.driver, params.jobId, isCDCGroup, params.isTPTorBCP);
				int maxConnectionsPerJob = 1;
				if(params.maxConnections > 0){
					maxConnectionsPerJob = params.maxConnections;
				}
				ConnectionPool connectionPool = new ConnectionPool(maxConnectionsPerJob);
				// Stays null for the whole method; crawlECBTable passes it on without using it.
				Connection conn = null;
				try {
					long newLogFileSequenceNumber = 0;
					
					int totalNumberOfTables = tableIdtoObjectMap.size();
					while (tableIdtoObjectMap.size() > 0) {
						Iterator mapIter = tableIdtoObjectMap.entrySet().iterator();
						while(mapIter.hasNext()) {
							Map.Entry<ObjectId, DBObject> entry = (Map.Entry) mapIter.next();
							try{
								DBObject tableObjFromJob = entry.getValue();  // get the table configuration with ingestion configuration from the job
								ObjectId tableId = entry.getKey();
								DBObject origTableObject = store.getObjectById("tables", tableId);
								BasicDBList columnList = (BasicDBList) origTableObject.get("source_columns");
								String origtableName = origTableObject.get("origTableName").toString();
								DBObject confObj = (DBObject) tableObjFromJob.get("ingestion_configuration");
								String syncType = (String) confObj.get("sync_type");
								boolean isCDCTable = CrawlUtils.checkIfIsCDCForRDBMS(origTableObject, syncType, isIngestNow, isCDCGroup);
								boolean isFullLoadTable = !isCDCTable;
								
								if (origTableObject.containsField("source_columns")
										&& columnList != null) {
									if (!columnList.isEmpty() && columnList.size() > 0) {
										tableObjFromJob.put("origTableName",
												origtableName);
										// There should be a check for derived column.
										// If it is already present, it should not be
										// added
										CrawlUtils.addDerivedColumn(tableId, params.databaseType,tableObjFromJob);
										SqoopUtil.addDerivedSplitBy(tableObjFromJob, dbImport);
										
										DBObject sourcesObj = store.getObjectById(
												"sources", new ObjectId(
														params.sourceID));
										String hiveSchemaName = HiveUtils
												.getHiveSchemaName(sourcesObj);
										// Iterate over groups for takss upload.
										// Crawl table in groups in parallel if table
										// is big
										BasicDBList chunks = tableToChunksMap.get(tableId);
										Collections.sort(chunks,new WorkLoadComparator() {}); // Get Bigger loads to come first and then the rest
															// of crawls.
										String loadTime = null;
										// Chunked tables leave the map here with no task and no
										// summary entry, so they do not reach successTables.
										if (chunks != null && !chunks.isEmpty()) {																			
												mapIter.remove();
												continue;											
										} else {
											int numConnectionsTable = CrawlUtils.getNumConnectionsForEntity(params.maxConnections, tableObjFromJob, totalNumberOfTables);
											boolean connectionGranted =false;
											while(!connectionGranted) {
												// Connections are still granted per table so the job
												// keeps to maxConnections, even without a source
												// connection.
												if(connectionPool.grantConnections(numConnectionsTable)) {
													connectionGranted = true;
													if (isFullLoadTable && !isInitializeAndIngest) {
														// if it is not a full job then only clean the folders of full-load tables
														// for full jobs, everything has already been cleared
														LOGGER.info("Cleaning the folders and hive for existing data of table " + origTableObject.get("_id"));
														cleanFoldersAndHiveForTable(origTableObject);
													}
													LOGGER.info("Granted " + numConnectionsTable + " connections");
													try {
														crawlECBTable(isCDCTable, dbutil, executor, futureMap,
																	connectionPool, newLogFileSequenceNumber,
																	tableObjFromJob, tableId, origTableObject, syncType,
																	sourcesObj, conn, numConnectionsTable);
													} catch (IWException ex) {
														connectionPool.releaseConnections(numConnectionsTable);
														ProgressUtil.addToJobSummary(params.jobId, "table "+tableObjFromJob.get("origTableName") +" failed due to "+Throwables.getStackTraceAsString(ex));
														atleastOneTableFailed = true;
													} catch (RuntimeException ex) {
														connectionPool.releaseConnections(numConnectionsTable);
														throw ex;
													}
													mapIter.remove();
												} else {
													int sleepSeconds = IngestionConfig.getIntFromSource(
															IngestionGlobalParams.getJobObject(),
															"IW_CONNECTION_SLEEP_TIME",
															30);
													LOGGER.info("Sleeping for "+sleepSeconds+" seconds ");
													Thread.sleep(sleepSeconds*1000);
												}
											}
										}
									} else {
										LOGGER.info(IWUtil
												.formatLogMessage(
														"Skipping table {} because this does not have any columns",
														Arrays.asList(tableId
																.toHexString()),
														"tables"));
										mapIter.remove();
									}
									
								} else {
									LOGGER.info(IWUtil
											.formatLogMessage(
													"Skipping table {} because this does not have any columns",
													Arrays.asList(tableId
															.toHexString()),
													"tables"));
									ProgressUtil.addToJobSummary(params.jobId, IWJob.JOB_TYPE.CRAWL.name(),IWUtil
											.formatLogMessage(
													"Colum list is empty for table  {} so skipping it",
													Arrays.asList(tableId
															.toHexString()),
													"tables"));
									mapIter.remove();
								}
							} catch (Throwable ex) {
								mapIter.remove();
								LOGGER.error("Error while creating crawl Threads. ", ex);
								exceptionList.add(new Exception(Throwables.getStackTraceAsString(ex)));
							}
						}
					}
						boolean tableStateSet = false;
						// Waits on every submitted task in HashMap order; the handling matches
						// importDB.
						for(Map.Entry<CrawlWorkerThread, Future<Boolean>> future : futureMap.entrySet()) {
							CrawlWorkerThread thread = future.getKey();
							BasicDBList chunkList = null;
							try {
								boolean status = future.getValue().get();
								LOGGER.info("Status for table:"+ status);
								if(status) {
									successTables.add(thread.getTableId().toString());
									chunkList = tableToChunksMap.get(thread.getTableId());
									if(chunkList != null && !chunkList.isEmpty()) {
										if(!tableStateSet){
											Governor.tableCrawlCompleted(params.jobId, thread.getTableId().toString());
											tableStateSet = true;
										}
										LOGGER.info("Chunk "+thread.getChunk().toString()+" done.");
									}
									if (!runPostHook(thread.getTablesObj(), true)) {
										atleastOneTableFailed = true;
									}
								} else {
									atleastOneTableFailed = true;
									chunkList = tableToChunksMap.get(thread.getTableId());
									runPostHook(thread.getTablesObj(), false);
								}
									
							} catch (Throwable ex) {
								if(chunkList != null && ! chunkList.isEmpty() && !tableStateSet) {
									Governor.tableCrawlFailed(params.jobId, thread.getTableId().toString(), IngestionGlobalParams.getJobObject().get("jobType").toString());
									tableStateSet = true;
								}
								runPostHook(thread.getTablesObj(), false);
								boolean status = false;
								atleastOneTableFailed = true;
								LOGGER.error("Error while crawling table " + thread.toString() , ex);
								exceptionList.add(new Exception(ex));
							}
						}
						LOGGER.debug("Finished all threads for crawling");
						long sqoopEndTime = new Date().getTime();
						LOGGER.info("Time for crawling all tables(in secs): "
								+ (sqoopEndTime - sqoopStartTime) / 1000);
						ProgressUtil.updateProgress(params.jobId,
								params.progressFactor);
				} finally {
					LOGGER.info("Shutting down the crawl threads..");
					// Only the executor needs shutting down; this path holds no source
					// connections.
					executor.shutdownNow();
				}
				
				// Computing Categorical Data
				computeCategoricalData(isIngestNow, tableIdtoObjectMapForCategorical);
			
				for(Exception ex: exceptionList){
					if(progressUtil.isNameNodeException(ex)){
						throw ex;
					}
				}
				// Set before the first recorded exception is rethrown, as in importDB.
				params.setCrawlStatus(!atleastOneTableFailed);
				if(exceptionList.size() > 0){
					throw exceptionList.get(0);
				}
			}
			// necessary flags
			final boolean hasCrawlFailed = !params.crawlStatus;
			final String dataLakeSchema = HiveUtils.getHiveSchemaName(params.sourceID);
			final boolean shouldRefreshImpalaCache = IWConfigManager.shouldInvalidateImpalaCache();
			List<String> tableNames = new ArrayList<>();
			if (shouldRefreshImpalaCache){
				try {
					tableNames = generateTableNames(successTables, tableIdtoObjectMapForInvalidation);
					invalidateMetadata(tableNames, isIngestNow, isInitializeAndIngest, hasCrawlFailed, dataLakeSchema,
							params.jobId, params.jobType.name());
				} catch(Exception e){
					String message = "Failed to invalidate impala cache for tables: "+tableNames;
					if(IWConfigManager.failOnInvalidationFailure()){
						throw new IWException(message, e);
					} else{
						LOGGER.error("Failed to invalidate Impala cache due to ",e);
						ProgressUtil.addToJobSummary(params.jobId, IWJob.JOB_TYPE.CRAWL.name(),message);
					}
				}
			}
			LOGGER.info("Removing sqoop files after the job has been completed:");
			CrawlUtils.removeSqoopDir(IWPathUtil.getSqoopDirectoryPath());
			return params.crawlStatus;
		}

	/**
	 * An explicit isTableCrawlable flag wins. Otherwise a NUMERIC or DECIMAL column, judged by
	 * targetSqlType when present, fails on precision above 38, negative scale or precision below
	 * scale. Precision 10 with scale 12 fails, 40 with 0 fails, and 38 with 0 passes. No column
	 * list means crawlable.
	 */
	private boolean checkTableCrawlable(DBObject origTableObject) {
		if (origTableObject.containsKey("isTableCrawlable")) {
			return (Boolean) origTableObject.get("isTableCrawlable");
		}
		BasicDBList columnList = (BasicDBList) origTableObject.get("source_columns");
		if (columnList == null) {
			return true;
		}
		for (Object column : columnList) {
			// sqlType must be stored as an Integer; a missing value makes the unboxing throw.
			int sqlType = (Integer) (((BasicDBObject)column).get("sqlType"));
			if (((BasicDBObject)column).containsKey("targetSqlType")) {
				sqlType = (Integer) (((BasicDBObject)column).get("targetSqlType"));
			}
			
			if (sqlType == java.sql.Types.NUMERIC || sqlType == java.sql.Types.DECIMAL) {
				
				// Target precision and scale may be stored as numbers or strings because they are
				// parsed through String.valueOf; the source values must be Integers.
				int precision = ((BasicDBObject)column).containsKey("targetPrecision") ? Integer.parseInt(String.valueOf(((BasicDBObject)column).get("targetPrecision"))) : (Integer) (((BasicDBObject)column).get("precision"));
				int scale = ((BasicDBObject)column).containsKey("targetScale") ? Integer.parseInt(String.valueOf(((BasicDBObject)column).get("targetScale"))) : (Integer) (((BasicDBObject)column).get("scale"));
				
				if (precision > 38 ||  scale < 0 || precision < scale) {
					return false;
				}
			}
		}
		return true; 
	}

	/**
	 * Returns without action when the crawl failed, Impala support is disabled, or the job is
	 * neither CDC_MERGE nor DATA, so CDC group jobs never invalidate. Otherwise it invalidates
	 * every given table name in the data-lake schema in "fullLoad" mode.
	 */
	static void invalidateMetadata(List<String> tableNames, boolean isIngestNow,
			boolean isInitializeAndIngest, boolean hasCrawlFailed, String dataLakeSchema,
			String jobId, String jobType) {
		LOGGER.debug(String.format("Proposing to invalidate tables %s, with params isIngestNow %s, isInitializeAndIngest %s, hasCrawlFailed %s, dataLakeSchema %s",
				tableNames, isIngestNow, isInitializeAndIngest, hasCrawlFailed,dataLakeSchema));
		Boolean impalaNotSupported = !IWConfigManager.isClouderaImpalaSupportEnabled();
		boolean noInvalidationNeeded = !isIngestNow && !isInitializeAndIngest;
		if (hasCrawlFailed || impalaNotSupported || noInvalidationNeeded) {
			return;
		}
		ImpalaJDBCHelper impalaJDBCHelper =  HiveUtils.buildImpalaJDBCHelper(dataLakeSchema, jobId, jobType);
		ImpalaMetadataUpdater impalaMetadataUpdater = new ImpalaMetadataUpdater(impalaJDBCHelper, "fullLoad");
		impalaMetadataUpdater.invalidateMetadata(tableNames);
	}

	/**
	 * Builds the Hive table names of the successfully crawled tables,
	 * including their history views where required.
	 * @param successTableIds
	 * @param tableIdtoObjectMap
	 * @return
	 */
	static List<String> generateTableNames(Set<String> successTableIds, Map<String, DBObject> tableIdtoObjectMap) {
		// Names come from each job table's "table" field; for "orders" with a history view
		// required the result holds "history_orders" then "orders".
		List<String> successTableNames = new ArrayList<>();
		for (String successTableId : successTableIds) {
			DBObject tableObject = tableIdtoObjectMap.get(successTableId);
			// An id without a job table object throws a NullPointerException with this message;
			// importDB treats that like any other invalidation failure.
			Preconditions.checkNotNull(tableObject,"No table object found for tableId: "+ successTableId);
			String tableName = (String) tableObject.get("table");
			if (IWUtil.isHistoryViewRequired(tableObject)) {
					successTableNames.add("history_"+tableName);
			}
			successTableNames.add(tableName);
		}
		return successTableNames;
	}

	private boolean runPostHook(DBObject tableObj, boolean status) {
		// The hook always runs. With FAIL_JOB_ON_POST_HOOK_FAILURE off the method returns true
		// without reading the hook result; with it on, the hook's Boolean decides, and a null
		// there would fail on unboxing.
		Boolean eventHookStatus = EventHookUtil.runEventHook(tableObj, params.jobId, status);
		return !IWConstants.FAIL_JOB_ON_POST_HOOK_FAILURE || eventHookStatus;
	}

	/**
	 * Submits one worker per chunk of a table. When no chunk has been crawled yet, it first checks
	 * partitions, drops the Hive table and history table, resets the row count and cleans folders.
	 * One load time is computed for all chunks. Already crawled chunks may be skipped, and each
	 * remaining chunk waits for its own connection grant. Any failure removes that chunk and
	 * throws an IWException, abandoning the rest of the table's chunks.
	 */
	private void crawlChunks(boolean isCDC, DBUtils dbutil, ExecutorService executor,
			Map<CrawlWorkerThread, Future<Boolean>> futureMap, ConnectionPool connectionPool,
			long logFileSequenceNumber, DBObject tableObjFromJob, ObjectId tableId, DBObject origTableObject, String syncType,
			DBObject sourcesObj, String hiveSchemaName, BasicDBList chunks, Connection conn, Iterator mapIter)
			throws IOException {
		// Chunk values recorded as crawled for this table; an empty set means a fresh start, and
		// that also sets the first-batch flag passed to the workers.
		Set<String> crawledChunks = IWUtil.crawledChunks(tableId);
		// For MYSQL and MARIADB the passed connection is closed and a new one opened. The caller's
		// variable still refers to the closed connection, which is why each call reopens.
		conn=reopenConnection(conn);
		if (crawledChunks.isEmpty()) {
			LOGGER.info(IWUtil.formatLogMessage("Starting crawl for table {}",
					Arrays.asList(tableId.toHexString()), "tables"));
			// A table over the partition limit throws here, before any Hive table or folder is
			// touched.
			checkNumberOfPartitions(tableObjFromJob, origTableObject);
			HiveUtils.dropTable(hiveSchemaName, tableObjFromJob.get("table").toString(),
					params.jobId, IWJob.JOB_TYPE.CRAWL.name());
			HiveUtils.dropTable(hiveSchemaName, "history_" + tableObjFromJob.get("table").toString(),
					params.jobId, IWJob.JOB_TYPE.CRAWL.name());
			IWUtil.resetTableRowCount(tableId);
	
			cleanFolders(tableId);
		}
		String dbType = params.databaseType;
		LOGGER.info("DbType: " + params.databaseType);
		String loadTime;
		// ORACLE cdc-log reads the sequence number itself only when the job-level lookup returned
		// 0; its load time is the database's current timestamp.
		if (params.databaseType.equalsIgnoreCase("ORACLE") && syncType.equalsIgnoreCase("cdc-log")) {
			if(logFileSequenceNumber == 0){
				logFileSequenceNumber = IWUtil.getMaxLogFileSequenceNumber(origTableObject, conn, isCDC, syncType, false, false, params.databaseType, params.sourceID);
			}
			loadTime = CrawlUtils.getCurrentTimeStampFromDB(conn);
		} else {
			String schemaName = params.dbSchema;
			if(params.databaseType.equalsIgnoreCase("IGNITE")){
				schemaName = (String) origTableObject.get("origSchemaName");
			}
			// Other types compute the load time with isChunkLoad true and the first-batch flag
			// from crawledChunks.
			loadTime = CrawlUtils.getLoadTimeStamp(syncType, origTableObject,
					conn, schemaName, isCDC, true, crawledChunks.isEmpty(), logFileSequenceNumber, params.databaseType, tableObjFromJob);
			LOGGER.info("Got load time "+loadTime);
		}

		// Workers receive the same value as both the old and new sequence numbers.
		long newLogFileSequenceNumber = logFileSequenceNumber;
		int totalNumberOfChunks = chunks.size();
		// Every path removes the current chunk or throws, so the outer loop ends once the list is
		// empty.
		while (chunks.size() > 0) {
			Iterator<Object> iter = chunks.iterator();
			while (iter.hasNext()) {
				try {
					DBObject chunkObject = (DBObject) iter.next();
					Object chunkValue = chunkObject.get("value");
					// A chunk already crawled is skipped only when SKIP_RELOADED_CHUNKS allows it
					// for this table; otherwise it is loaded again.
					if (crawledChunks.contains(chunkValue)
							&& IngestionConfig.getBooleanFromTable(
									IngestionGlobalParams.getJobObject(),
									tableId.toString(),
									"SKIP_RELOADED_CHUNKS", true)) {
						LOGGER.info("Chunk " + chunkValue
								+ " is already crawled. Skipping!!");
						iter.remove();
						continue;
					}
					// A fresh Chunk is built from the job table for each chunk and given the
					// chunk's value as text.
					Chunk chunk = CrawlUtils.getChunk(tableObjFromJob, params.databaseType);
					if (chunkValue != null) {
						chunk.setChunkValue(chunkValue.toString());
					}
					// Connections per chunk are sized against the total chunk count taken before
					// skipping began.
					int numConnectionsChunk = CrawlUtils.getNumConnectionsForEntity(params.maxConnections, chunkObject, totalNumberOfChunks);
					boolean connectionGranted = false;
					while (!connectionGranted) {
						if (connectionPool.grantConnections(numConnectionsChunk)) {
							connectionGranted = true;
							LOGGER.info("Granted " + numConnectionsChunk + " connections");
							LOGGER.info(IWUtil.formatLogMessage("Attempting to start crawl for table : {}, chunk:"+ chunkValue, Arrays.asList(tableId.toHexString()),
									"tables"));

							try {
								CrawlWorkerThread worker = getCrawlWorkerThread(tableObjFromJob, tableId, isCDC, 
										chunk, dbutil, sourcesObj, origTableObject, loadTime, true, crawledChunks.isEmpty(), 
										 params.isTPTorBCP, 
										logFileSequenceNumber, newLogFileSequenceNumber, numConnectionsChunk, connectionPool);
								futureMap.put(worker, executor.submit(worker));
							} catch (RuntimeException e) {
								// Connections are released only when building or submitting the
								// worker fails; after that the pool belongs to the worker.
								connectionPool.releaseConnections(numConnectionsChunk);
								throw e;
							}
							iter.remove();
						} else {
							int sleepSeconds = IngestionConfig.getIntFromSource(IngestionGlobalParams.getJobObject(), "IW_CONNECTION_SLEEP_TIME", 30);
							LOGGER.info("Sleeping for " + sleepSeconds + " seconds ");
							Thread.sleep(sleepSeconds * 1000);
						}
					}
				} catch (Exception ex) {
					LOGGER.error("Error while crawling table. ", ex);
					iter.remove();
					// The chunk is removed before rethrowing, and the IWException ends submission
					// for the remaining chunks of this table.
					throw new IWException(ex);
				}
			}
		}
			
	}

	/**
	 * Builds and submits the single worker for an unchunked ECB table. CDC tables that
	 * DataRestructure says need restructuring throw REORGANIZE_REQUIRED, and importDB marks the
	 * table failed. The load time is the current timestamp from IWUtil and the log sequence number
	 * is always 0.
	 */
	private void crawlECBTable(boolean isCDC,
			DBUtils dbutil,
			ExecutorService executor, 
			Map<CrawlWorkerThread, Future<Boolean>> futureMap,
			ConnectionPool connectionPool,
			long newLogFileSequenceNumber, 
			DBObject tableObjFromJob, 
			ObjectId tableId,
			DBObject origTableObject,
			String syncType,
			DBObject sourcesObj, 
			Connection conn, 
			int numConnectionsTable) {
		
		if (isCDC && DataRestructure.isReorgRequired(origTableObject, tableObjFromJob,
						new ObjectId(params.jobId), sourcesObj)) {
					ProgressUtil.addToJobSummary(params.jobId,
							IWJob.JOB_TYPE.CRAWL.name(),
							"Please run restructuring for table "
							+ origTableObject.get("origTableName") 
							+ " to proceed with cdc ");
					throw new IWException(IngestionException.REORGANIZE_REQUIRED);
				}
			String tableName = (String) origTableObject.get("table");
			long logFileSequenceNumber = 0;
			// For SQL Server or DB2 cdc-log tables, a stored CDC start time equal to this
			// timestamp clears the load time. configureSqoopParams then sets an empty query for
			// CDC unless the sync type is cdc-batch-id. The stored start time must not be null.
			String loadTime = IWUtil.getCurrentTimeStamp();			
				LOGGER.info(IWUtil.formatLogMessage(
						"Starting crawl for table {}",
						Arrays.asList(tableId.toHexString()), "tables"));
				if (params.databaseType.equalsIgnoreCase("SQL Server")
						&& isCDC && syncType.equalsIgnoreCase("cdc-log")) {
					String cdcStartTime = QueryUtils.getCDCStartTime(tableId);
					if(cdcStartTime.equalsIgnoreCase(loadTime)) {
						loadTime = null;
					}
				}
				if (params.databaseType.equalsIgnoreCase("DB2")
						&& isCDC && syncType.equalsIgnoreCase("cdc-log")) {
					String cdcStartTime = QueryUtils.getCDCStartTime(tableId);
					if(cdcStartTime.equalsIgnoreCase(loadTime)) {
						loadTime = null;
					}
				}
				
				// isChunkLoad false selects the unchunked worker constructor in
				// getCrawlWorkerThread.
				CrawlWorkerThread worker = getCrawlWorkerThread(tableObjFromJob,
						tableId, isCDC, null,
						dbutil,
						sourcesObj, origTableObject, loadTime, false, false, 
						params.isTPTorBCP, logFileSequenceNumber, newLogFileSequenceNumber, numConnectionsTable, connectionPool);
				futureMap.put(worker, executor.submit(worker));
	}

	/**
	 * Only MYSQL and MARIADB connections are recycled; every other type gets the same connection
	 * back. A null connection for those two types fails on isClosed and comes back as a
	 * RuntimeException.
	 */
	private Connection reopenConnection(Connection conn) {
		if(params.databaseType.equalsIgnoreCase("MYSQL") || params.databaseType.equalsIgnoreCase("MARIADB")){
			try {
				if(conn.isClosed()) {
					conn = dbConn.connect();
				} else {
					conn.close();
					conn = dbConn.connect();
				}
			} catch (Exception e) {
				LOGGER.error(e.getMessage());
				throw new RuntimeException("Error while reopening the connection ", e);
			}			
		}
		return conn;
	}

	/**
	 * Prepares and submits the single worker for an unchunked table. It checks the table through
	 * JDBC metadata (except for OGG) and checks whether CDC needs restructuring. It then works out
	 * the load time and log sequence numbers for the database and sync type, applies the SQL
	 * Server and DB2 equality rule, and submits the worker.
	 */
	private void crawlTable(boolean isCDC,
			DBUtils dbutil,
			ExecutorService executor, 
			Map<CrawlWorkerThread, Future<Boolean>> futureMap,
			ConnectionPool connectionPool,
			long newLogFileSequenceNumber, 
			DBObject tableObjFromJob, 
			ObjectId tableId,
			DBObject origTableObject,
			String syncType,
			DBObject sourcesObj, 
			Connection conn, 
			int numConnectionsTable) {
		conn = reopenConnection(conn);
		if(!syncType.equalsIgnoreCase("cdc-ogg")) {
			// A failing metadata lookup becomes an IWException, which importDB records as a failed
			// table.
			checkIfTableExistsInDB(conn, origTableObject);
		}
		// CDC tables that need restructuring stop here with a summary message and
		// REORGANIZE_REQUIRED.
		if (isCDC && DataRestructure.isReorgRequired(origTableObject, tableObjFromJob,
				new ObjectId(params.jobId), sourcesObj)) {
			ProgressUtil.addToJobSummary(params.jobId,
					IWJob.JOB_TYPE.CRAWL.name(),
					"Please run restructuring for table "
					+ origTableObject.get("origTableName") 
					+ " to proceed with cdc ");
			throw new IWException(IngestionException.REORGANIZE_REQUIRED);
		}

		String tableName = (String) origTableObject.get("table");
		long logFileSequenceNumber = 0;
		String loadTime;
		LOGGER.info(IWUtil.formatLogMessage("Starting crawl for table {}",
				Arrays.asList(tableId.toHexString()), "tables"));
		// ORACLE cdc-log compares log sequence numbers. With a last value of 120, a new value of
		// 125 fetches a load time, 120 gives a null load time, and 0 becomes 120 with a null load
		// time. Non-CDC runs copy the last value and always fetch a load time.
		if (params.databaseType.equalsIgnoreCase("ORACLE")
				&& syncType.equalsIgnoreCase("cdc-log")) {
			logFileSequenceNumber = IWUtil.getMaxLogFileSequenceNumber(origTableObject, conn, isCDC, syncType, false, false, params.databaseType, params.sourceID);
			LOGGER.info("Last log sequence number for table  "+tableName+" was "+logFileSequenceNumber);
			if(isCDC) {
			// Without the temp-table option the new sequence number is read from the database
			// here; with it, the value importDB passed in is kept.
			if(!IngestionConfig.getBooleanFromSource(
					IngestionGlobalParams.getJobObject(),
					"USE_TEMP_TABLE_FOR_LOG_BASED_CDC", true)) {
				newLogFileSequenceNumber = IWUtil.getMaxLogSequenceNumberFromDB(conn, params.sourceID);
			}
			if(newLogFileSequenceNumber > logFileSequenceNumber && newLogFileSequenceNumber != 0) {
				loadTime = CrawlUtils.getOracleLogBasedCDCLoadTime(
						conn, params.dbSchema, tableName, params.sourceID, params.jobId, isCDC, tableId);
			} else {
				if(newLogFileSequenceNumber == 0) {
					newLogFileSequenceNumber = logFileSequenceNumber;
				}
				loadTime = null;
			}
						
			} else {
				newLogFileSequenceNumber = logFileSequenceNumber;
				loadTime = CrawlUtils.getOracleLogBasedCDCLoadTime(
						conn, params.dbSchema, tableName, params.sourceID, params.jobId, isCDC, tableId);
			}
		} else {
			String schemaName = params.dbSchema;
			if(params.databaseType.equalsIgnoreCase("IGNITE")){
				schemaName = (String) origTableObject.get("origSchemaName");
			}
			// Other types and sync types take the load time from CrawlUtils with both chunk flags
			// false.
			loadTime = CrawlUtils.getLoadTimeStamp(syncType,
					origTableObject, conn, schemaName, isCDC, false, false,
					logFileSequenceNumber, params.databaseType, tableObjFromJob);
		}
		
		// A stored CDC start time equal to the computed load time clears it, so
		// configureSqoopParams sets an empty query; the stored value must not be null.
		if (params.databaseType.equalsIgnoreCase("SQL Server")
				&& isCDC && syncType.equalsIgnoreCase("cdc-log")) {
			String cdcStartTime = QueryUtils.getCDCStartTime(tableId);
			if(cdcStartTime.equalsIgnoreCase(loadTime)) {
				loadTime = null;
			}
		}
		if (params.databaseType.equalsIgnoreCase("DB2")
				&& isCDC && syncType.equalsIgnoreCase("cdc-log")) {
			String cdcStartTime = QueryUtils.getCDCStartTime(tableId);
			if(cdcStartTime.equalsIgnoreCase(loadTime)) {
				loadTime = null;
			}
		}
		// Unchunked worker with no Chunk; the log sequence numbers reach configureSqoopParams,
		// which forwards them only when both are positive.
		CrawlWorkerThread worker = getCrawlWorkerThread(tableObjFromJob,
				tableId, isCDC, null,
				dbutil,
				sourcesObj, origTableObject, loadTime, false, false, 
				params.isTPTorBCP, logFileSequenceNumber, newLogFileSequenceNumber, numConnectionsTable, connectionPool);
		futureMap.put(worker, executor.submit(worker));
	}

	/**
	 * JDBC getTables treats the schema and table names as patterns, so '_' or '%' can match other
	 * tables; the exact equality check on TABLE_NAME filters those out. The ResultSet is closed by
	 * try-with-resources.
	 */
	private boolean checkIfTableExistsInDB(Connection conn, DBObject origTableObject) {
		LOGGER.info("Validating if the table exists in the database");
		boolean tExists = false;
		String tableName = (String)origTableObject.get("table");
		String schemaName =(String) origTableObject.get("schema");
		try (ResultSet rs = conn.getMetaData().getTables(null, schemaName, tableName, null)) {
			while (rs.next()) {
				String tName = rs.getString("TABLE_NAME");
				if (tName != null && tName.equals(tableName)) {
					tExists = true;
					break;
				}
			}
		} catch (SQLException e) {
			LOGGER.info("Table : " +tableName+ " does not exist in the database");
			throw new IWException(e);
		}
		LOGGER.info("Table : " +tableName+ " exists in the database");
		return tExists;
	}

	/**
	 * Runs only when isCDC is false and disable_categorical_data reads false, and only for ORC
	 * tables. A table is processed only when every chunk has been crawled. FindDuplicates and then
	 * CategoricalData run through ToolRunner; a non-zero exit is only reported. Any exception
	 * aborts the remaining tables as ERROR_COMPUTING_CATEGORICAL_DATA.
	 */
	private void computeCategoricalData(boolean isCDC, Map<ObjectId, DBObject> tableIdtoObjectMap) {
		if(!isCDC && !IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "disable_categorical_data", true)) {
			if(tableIdtoObjectMap != null) {
				for(Map.Entry<ObjectId, DBObject> entry : tableIdtoObjectMap.entrySet()) {
					ObjectId tableId = entry.getKey();
					DBObject tableObjectFromJob = entry.getValue();
					String tableStorageFormat = IWUtil.getStorageFormat(tableObjectFromJob);
					// The storage format is compared case-insensitively with the ORC enum name, so
					// "orc" and "ORC" both match.
					if(tableStorageFormat.equalsIgnoreCase(SerializationFormat.ORC.name().toUpperCase())){
						try {
							if(IWUtil.haveAllChunksCrawled(tableId, params.jobId, IWJob.JOB_TYPE.CRAWL.name())) {
								String tableName = (String) tableObjectFromJob.get("table");
								ProgressUtil.addToJobSummary(params.jobId, IWJob.JOB_TYPE.CRAWL.name(),IWUtil
										.formatLogMessage(
												"Computing categorical data for table: {}",
												Arrays.asList(tableId.toHexString()),
												"tables"));
								LOGGER.info(IWUtil.formatLogMessage("Counting duplicates for table: {}",
										Arrays.asList(tableId.toHexString()), "tables"));
								// Arguments are the table id and job id; CategoricalData also
								// receives the overwrite flag as text.
								int retVal = ToolRunner.run(new FindDuplicates(), new String[] {tableId.toString(), params.jobId});
								if(retVal != 0) {
									LOGGER.info(IWUtil.formatLogMessage("Find Duplicates job failed for table: {}", Arrays.asList(tableId.toHexString()), "tables"));
									ProgressUtil.addToJobSummary(params.jobId,
											IWJob.JOB_TYPE.CRAWL.name(),
											IWUtil.formatLogMessage("Find Duplicates job failed for table: {}",
													Arrays.asList(tableId.toHexString()), "tables"));
								}
								// Each ORC table adds two progress steps whether or not the jobs
								// ran; non-ORC tables add none.
								ProgressUtil.updateProgress(params.jobId,
										params.progressFactor);
								LOGGER.info(IWUtil
										.formatLogMessage(
												"Generating categorical data for table: {}",
												Arrays.asList(tableId
														.toHexString()),
												"tables"));
								retVal = ToolRunner.run(new CategoricalData(), new String[] {tableId.toString(), String.valueOf(params.overwrite), params.jobId});
								if(retVal != 0) {
									LOGGER.info(IWUtil.formatLogMessage("CategoricalData job failed for table: {}", Arrays.asList(tableId.toHexString()), "tables"));
									ProgressUtil.addToJobSummary(params.jobId,
											IWJob.JOB_TYPE.CRAWL.name(),
											IWUtil.formatLogMessage("Failed computing categorical data for table : {}",
													Arrays.asList(tableId.toHexString()),
													"tables"));
								}
								ProgressUtil.updateProgress(params.jobId,
										params.progressFactor);
							} else {
								ProgressUtil.updateProgress(params.jobId,
										params.progressFactor);
								ProgressUtil.updateProgress(params.jobId,
										params.progressFactor);
								LOGGER.info("As all chunks are not crawled.Skipping categorical data and duplicates for table "+tableObjectFromJob.get("table").toString());
							}
						}catch (Exception ex) {
							throw IWException.wrap(ex, IngestionException.ERROR_COMPUTING_CATEGORICAL_DATA);
						}
					} else {
						LOGGER.info("skipping Categorical and find duplicates since table storage format is not ORC for table "+tableObjectFromJob.get("table").toString());
					}
				}
			}
		}
	}
	

	/**
	 * Returns -1 without querying when the check is disabled. Otherwise it counts partitions
	 * through CrawlUtils with the job's connection settings, and throws an IWException when the
	 * count exceeds the configured maximum; for example a count of 1200 against a maximum of 1000
	 * throws.
	 */
	private long checkNumberOfPartitions(DBObject tableObj, DBObject origTableObject) {
		if(!IWConstants.check_number_of_partitions) {
			return -1L;
		}
		LOGGER.info("Checking number of partitions for table : "+origTableObject.get("origTableName"));
		String schemaName = params.dbSchema;
		if(params.databaseType.equalsIgnoreCase("IGNITE")){
			schemaName = (String) origTableObject.get("origSchemaName");
		}
		long numberOfPartitions = CrawlUtils.getNumberOfPartitions(tableObj, origTableObject, 
				params.driver, params.dbUrl, schemaName, params.databaseType,
				params.dbUser, params.dbPassword, params.jobId, IWJob.JOB_TYPE.CRAWL.name());

		if (numberOfPartitions > IWConstants.max_number_of_partitions) {
			String maxPartitionExceededErrorMessage = String
					.format("Too many partitions: %s, The maximum number of partitions configured is: %s please change the partition key and try again!!",
							numberOfPartitions, IWConstants.max_number_of_partitions);
			LOGGER.error(maxPartitionExceededErrorMessage);
			throw new IWException(maxPartitionExceededErrorMessage);
		}

		LOGGER.info("Will create " + numberOfPartitions + " primary partitions");
		return numberOfPartitions;
	}

	/**
	 * Assembles one worker. A fresh DBImport is built, swapped for the OGG connection settings and
	 * schema on ORACLE cdc-ogg CDC tables. The case-insensitive Sqoop parameter map is filled
	 * through configureSqoopParams, and the unchunked or chunked CrawlWorkerThread constructor is
	 * chosen by isChunkLoad.
	 */
	private CrawlWorkerThread getCrawlWorkerThread(DBObject tableObjFromJob, ObjectId tableId,
			boolean isCDC, Chunk chunk, DBUtils dbutil, DBObject sourcesObj,
			DBObject origTableObject, String loadTime, boolean isChunkLoad, boolean firstChunkBatch,
			boolean isTPTorBCP, long maxLogSequenceNumber, long newLogFileSequenceNumber, int numConnectionsTable, ConnectionPool connectionPool) {

		DBImport dbImport = dbutil.getDB(params.dbUrl, params.dbUser, params.dbPassword,
				params.driver, params.jobId, isCDC, params.isTPTorBCP);

		String origtableName = origTableObject.get("origTableName").toString();
		DBObject confObj = (DBObject) tableObjFromJob
				.get("ingestion_configuration");
		String syncType = (String) confObj.get("sync_type");

		// Case-insensitive keys, so "Query" and "query" refer to the same entry.
		Map<String, String> iwSqoopParams = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		String schemaName = params.dbSchema;
		if(params.databaseType.equalsIgnoreCase("IGNITE")){
			schemaName = (String) origTableObject.get("origSchemaName");
		}
		if (params.databaseType.equalsIgnoreCase("ORACLE")
				&& syncType.equalsIgnoreCase("cdc-ogg") && isCDC) {
			String oggurl = (String) confObj.get("ogg_connection_url");
			String oggusername = (String) confObj
					.get("ogg_connection_username");
			String oggpassword = IWUtil.decryptPassword((String) confObj
					.get("ogg_connection_password"));
			// OGG CDC reads from the OGG schema, and the query below is built against it.
			schemaName = (String) confObj.get("ogg_connection_schema");
			dbImport = dbutil.getDB(oggurl, oggusername, oggpassword,
					params.driver, params.jobId, isCDC, params.isTPTorBCP);
		}
		//Methods to get table specific sqoop params is generated here 
		configureSqoopParams(tableObjFromJob, isCDC, chunk, origTableObject, loadTime,
				isTPTorBCP, maxLogSequenceNumber, newLogFileSequenceNumber, numConnectionsTable, dbImport,
				origtableName, confObj, syncType, iwSqoopParams, schemaName, params, dbConn);

		// Using null chunk for small tables.
		// Chunks are added to table object and we don't see that here.
		if(!isChunkLoad){
			return new CrawlWorkerThread(tableId, tableObjFromJob, iwSqoopParams, dbImport, progressUtil, isCDC, params, sourcesObj, loadTime, connectionPool, fs);
		}
		if(params.databaseType.equalsIgnoreCase("BIGQUERY")){
			// BigQueryImport.setChunk is static, so each chunk submission overwrites the value
			// before its worker is created.
			BigQueryImport.setChunk(chunk);
		}
		return new CrawlWorkerThread(tableId, tableObjFromJob, iwSqoopParams, dbImport, progressUtil, isCDC, params, sourcesObj, chunk, loadTime, isChunkLoad, firstChunkBatch, connectionPool, fs);
	}

	/**
	 * Fills iwSqoopParams in a set order. For cdc-batch-id tables it puts maxBatchId: the load
	 * time for ECB sources, otherwise a database lookup, or a sliding window when a start or end
	 * batch id is configured. SqoopUtil then adds its parameters, followed by sourceID and, when
	 * both are positive, the log sequence numbers. The query goes in last because getQuery reads
	 * the filled map.
	 */
	public static void configureSqoopParams(DBObject tableObjFromJob, boolean isCDC, Chunk chunk,
			DBObject origTableObject, String loadTime,
			boolean isTPTorBCP, long maxLogSequenceNumber, long newLogFileSequenceNumber, int numConnectionsTable,
			DBImport dbImport, String origtableName, DBObject confObj, String syncType,
			Map<String, String> iwSqoopParams, String schemaName, JobParameters params, DBConnection dbConn) {
		

		
		if (syncType.equalsIgnoreCase("cdc-batch-id")) {
			String batchColName = (String) confObj
					.get("batch_id_cdc_column");
			// The configured batch column is mapped back to its original source column name before
			// any lookup.
			batchColName = QueryUtils.getOriginalColumnName(origTableObject,
					batchColName);

			// A configured start or end batch id overrides the sliding window
			boolean isStartbatchIdSpecified = confObj.containsField("cdc_start_batchid");
			boolean isEndbatchIdSpecified = confObj.containsField("cdc_end_batchid");
			String maxBatchId = null;
			if(!params.isECBSource()) {
				if(!isStartbatchIdSpecified && !isEndbatchIdSpecified) {
					if ( isCDC) {
						// CDC lookups start from last_ingested_cdc_value; each lookup calls
						// dbConn.connect() for its connection.
						maxBatchId = (String) origTableObject.get("last_ingested_cdc_value");
						maxBatchId = IWUtil.getColAsStringFromDBForCDC(dbConn.connect(), origtableName,
								batchColName, schemaName, params.databaseType, "cdc-batch-id",
								maxBatchId);
					} else {
						maxBatchId = IWUtil.getColAsStringFromDB(dbConn.connect(), origtableName,
								batchColName, schemaName, params.databaseType,
								"cdc-batch-id");
					}
				} else {
					maxBatchId = IWUtil.getSlidingWindowMaxBatchId(dbConn.connect(), confObj, origtableName, batchColName, schemaName, params.databaseType, isStartbatchIdSpecified, isEndbatchIdSpecified);
				}
				iwSqoopParams.put("maxBatchId", maxBatchId);
			} else {
				iwSqoopParams.put("maxBatchId", loadTime);
			}
		}
		SqoopUtil.getIWSqoopParams(tableObjFromJob, isCDC, chunk,
				origTableObject, params.driver, params.dbUrl,
				params.databaseType, schemaName, params.dbUser,
				params.dbPassword, params.jobId, IWJob.JOB_TYPE.CRAWL.name(), isTPTorBCP, numConnectionsTable,
				loadTime, iwSqoopParams);
		iwSqoopParams.put("sourceID", params.sourceID);
		// Both numbers must be positive, so non-Oracle tables, where they are 0, carry neither
		// key.
		if(maxLogSequenceNumber > 0 && newLogFileSequenceNumber > 0) {
			iwSqoopParams.put("maxLogSequenceNumber", maxLogSequenceNumber + "");
			iwSqoopParams.put("newLogFileSequenceNumber", newLogFileSequenceNumber + "");
		}
		// A CDC table with a null or empty load time gets an empty query, unless it is
		// cdc-batch-id, which is driven by maxBatchId instead.
		if(isCDC && StringUtils.isEmpty(loadTime) && !syncType.equalsIgnoreCase("cdc-batch-id")) {
			LOGGER.warn("Load time for cdc is null so skipping the data pull");
			//Set the query to empty here
			iwSqoopParams.put("query", "");
		} else {
			iwSqoopParams
					.put("query",
							dbImport.getQuery(tableObjFromJob, iwSqoopParams, schemaName,
									chunk, loadTime));
		}
	}

	/**
	 * Does the same lookup as the non-window branch of configureSqoopParams, but passes null
	 * instead of a connection to the IWUtil helpers; the CDC variant starts from
	 * last_ingested_cdc_value.
	 */
	public static String getMaxBatchIdSQL(String origtableName, String batchColName,
			String schemaName, String databaseType, Boolean isCDC, DBObject origTableObject) {
		String maxBatchId;
		if ( isCDC) {
			maxBatchId = (String) origTableObject.get("last_ingested_cdc_value");
			maxBatchId = IWUtil.getColAsStringFromDBForCDC(null, origtableName,
					batchColName, schemaName, databaseType, "cdc-batch-id",
					maxBatchId);
		} else {
			maxBatchId = IWUtil.getColAsStringFromDB(null, origtableName,
					batchColName, schemaName, databaseType,
					"cdc-batch-id");
		}
		return maxBatchId;
	}

	/**
	 * Clears pending CDC, merge and stage-process job ids for the table, cleans its folders and
	 * drops its sample table "table_<id hex>_sample" from the global sample schema.
	 */
	private void cleanFoldersAndHiveForTable(DBObject tableObj) throws Exception {
			ObjectId tableId = (ObjectId) tableObj.get("_id");
			// Remove cdc_jobIds as well
			IWUtil.removePendingCDCJobIdsForTable(tableId);
			IWUtil.removePendingMergeJobIdsForTable(tableId);
			IWUtil.removePendingStageprocessJobsForTable(tableId);
			String hiveTableName = "table_"+tableId.toHexString()+"_sample";
			LOGGER.info("tableId:"+tableId.toHexString());
			cleanFolders(tableId);
			HiveUtils.dropTableIfExists(
					IWConstants.DF_GlOBAL_SAMPLE_SCHEMA, hiveTableName,
					params.jobId, "Ingestion");
	}

	/**
	 * Applies the per-table cleanup to every table on the job's list, but only when the source
	 * document has a tables field.
	 */
	private void cleanFoldersAndHive() throws Exception {

		// Delete all folders and recreate paths

		DBObject sourcesObj = store.getObjectById("sources", new ObjectId(
				params.sourceID));
		if (sourcesObj.containsField("tables")) {
			BasicDBList tablesList = IWUtil.getTableList(params.jobId);
			Iterator<Object> iter = tablesList.iterator();
			while (iter.hasNext()) {
				DBObject tableObj = (DBObject) iter.next();
				ObjectId tableId = (ObjectId) tableObj.get("_id");
				// Remove cdc_jobIds as well
				IWUtil.removePendingCDCJobIdsForTable(tableId);
				IWUtil.removePendingMergeJobIdsForTable(tableId);
				IWUtil.removePendingStageprocessJobsForTable(tableId);
				String hiveTableName = "table_"+tableId.toHexString()+"_sample";
				LOGGER.info("tableId:"+tableId.toHexString());
				cleanFolders(tableId);
				HiveUtils.dropTableIfExists(
						IWConstants.DF_GlOBAL_SAMPLE_SCHEMA, hiveTableName,
						params.jobId, "Ingestion");
			}
		}
	}

	/**
	 * Paths passed true are removed outright; paths passed false are emptied and recreated. The
	 * CSV path is cleaned only for the two tpt job categories or when the job is not TPT or BCP.
	 */
	private void cleanFolders(ObjectId tableId) throws IOException {
		cleanFolders(IWPathUtil.getSourceTableCDCPath(tableId), false);
		cleanFolders(IWPathUtil.getSourceTableSchemaPatchPath(tableId), true);
		cleanFolders(IWPathUtil.getSourceTableSamplePath(tableId), true);
		cleanFolders(IWPathUtil.getSourceTableHistoryPath(tableId), false);
		cleanFolders(IWPathUtil.getSourceTableTempPath(tableId), false);
		cleanFolders(IWPathUtil.getSourceTableBasePath(tableId) + "/error/", false);
		cleanFolders(IWPathUtil.getSourceTableHistoryPreSwitchPath(tableId), true);
		cleanFolders(IWPathUtil.getSourceTableMergePreSwitchPath(tableId), true);
		if (params.jobCategeory
				.equalsIgnoreCase("source_crawl_stage_tpt")
				|| params.jobCategeory
						.equalsIgnoreCase("source_crawl_tpt")
				|| !params.isTPTorBCP) {
			cleanFolders(IWPathUtil.getSourceTableCsvPath(tableId), false);
		}
	}

	/**
	 * An existing path is deleted only when params.overwrite is set, then recreated unless
	 * deleteFlag is true; without overwrite its contents stay. A missing path is created unless
	 * deleteFlag is true. The filesystem is resolved from the prefixed path with a new
	 * Configuration, not from the instance field.
	 */
	private void cleanFolders(String path, boolean deleteFlag) throws IOException {
		LOGGER.info("Emptying " + path + "."
				+ (deleteFlag ? " Will delete the folder as well. " : "."));
		Path sqoopPath = new Path(IWConstants.IW_PREFIX+path);
		FileSystem fs = sqoopPath.getFileSystem(new Configuration());
		if (fs.exists(sqoopPath)) {
			if (params.overwrite) {
				fs.delete(sqoopPath, true);
				if (!deleteFlag) {
					fs.mkdirs(sqoopPath);
				}
			}
		} else {
			if (!deleteFlag) {
				fs.mkdirs(sqoopPath);
			}
		}
	}

	/**
	 * Stores the schema or data failure notification, then marks the job failed and writes its end
	 * time; doCrawl's finally writes the end time again afterwards.
	 */
	private void sendFailNotification() {
		Notification crawlNotification;
		if (params.jobType.equals(JobType.SCHEMA)) {
			crawlNotification = new Notification(
					EVENT.SYSTEM, NOTIFICATION_JOB_TYPE.SOURCE_CRAWL,
					EVENT_MESSAGE.SOURCE_META_CRAWL_FAILED,
					new ObjectId(params.sourceID));
		} else {
			crawlNotification = new Notification(
					EVENT.SYSTEM, NOTIFICATION_JOB_TYPE.SOURCE_CRAWL,
					EVENT_MESSAGE.CRAWL_FAILED,
					new ObjectId(params.sourceID));
		}

		NotificationHelper.addToMongo(crawlNotification);
		progressUtil.updateStatus(params.jobId, "failed");
		progressUtil.updateJobEndTime(params.jobId);
	}
}
