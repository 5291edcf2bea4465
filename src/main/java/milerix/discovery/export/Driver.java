/*
 * Runs one data export job named by the jobId command-line option: it loads the job record, builds
 * one worker per configured table of a source or pipeline, and runs the workers on a fixed thread
 * pool. Each worker writes a Hive table to a filesystem or relational destination. The static
 * fields set by initialize and setParams hold the job state that every helper reads, so initialize
 * must run before anything else. buildExportWorkers submits the tasks and fills the future map;
 * handleExportWorkers then waits on each one and sets the job status, and the finally block closes
 * Spark, the heartbeat and the pool.
 */
package milerix.discovery.export;

import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.export.api.destination.Destination;
import milerix.discovery.export.filesystem.FileExportHiveConfig;
import milerix.discovery.export.filesystem.FilesystemDestination;
import milerix.discovery.export.rdbms.destination.RDBMSDestinationFactory;
import milerix.discovery.export.utils.ExportUtils;
import milerix.discovery.export.utils.FilesystemExportUtils;
import milerix.discovery.notification.NotificationSender;
import milerix.discovery.utils.SparkUtils;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.Governor;
import milerix.tools.config.IWConf;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.job.Job;
import milerix.tools.manifest.ManifestUtil;
import milerix.tools.metadata.manager.MetadataManager;
import milerix.tools.mongodb.store;
import milerix.tools.notification.EVENT;
import milerix.tools.notification.EVENT_MESSAGE;
import milerix.tools.notification.NOTIFICATION_JOB_TYPE;
import milerix.tools.notification.Notification;
import milerix.tools.notification.helper.NotificationHelper;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.security.authentication.AuthenticationUtil;
import milerix.tools.utils.IWUtil;
import milerix.tools.utils.IngestionPreJobHook;

import io.milerix.metadata.iwmeta.job.export.file.ExportTableConfiguration;

import java.io.IOException;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All state is static and the class is used only through main, so one process runs exactly one
 * export job.
 */
public class Driver {

	/**
	 * Key under which each table's export type is stored in the per-table attributes passed to
	 * notifications.
	 */
	private static final String EXPORT_TYPE = "export_type";
	private static final String SOURCE = "source";
	/**
	 * Option name on the command line, so the job is launched with -jobId followed by the job's
	 * ObjectId string.
	 */
	private static final String JOB_ID = "jobId";

	/**
	 * Filled from the job record by setParams. These are read by every helper, including
	 * worker-building code, so they are only meaningful after initialize has run.
	 */
	private static String entityId = null;
	private static String jobId = null;
	private static String entityType = null;
	private static BasicDBObject jobObj = null;
	private static String jobType = null;

	/* Logger */
	private static final Logger LOGGER = LoggerFactory.getLogger(Driver.class.getName());

	public static void main(String[] args) {

		ProgressUtil progressUtil = new ProgressUtil();
		ExecutorService executor = null;
		Job heartBeatJob = null;
		try {
			// Must come first: jobId, jobObj, jobType, entityId and entityType are all null until
			// this call, and every later step reads them.
			initialize(args);
			IngestionPreJobHook.configureLoggerForIngestion();


			DriverManager.getLoginTimeout();
			ManifestUtil.printManifestFile();
			
			// Heartbeat for this job, started before any work and stopped in the finally block.
			heartBeatJob = new Job(jobId);
			heartBeatJob.init();

			LOGGER.info("\nMILERIX:Starting datalake export...\n");

			progressUtil.updateJobStartTime(jobId);
			progressUtil.updateStatus(jobId, "running");

			// The "tables" list under params drives everything below; each element carries
			// "table", "_id" and "export_configuration".
			BasicDBObject params = (BasicDBObject) jobObj.get("params");
			// The source record is loaded for pipelines too; its hive_schema is used only for
			// source entities, but it is passed to every relational destination.
			BasicDBObject sourceObj = (BasicDBObject) store.getObjectById("sources", new ObjectId(entityId));
			// Global params must be set here, before the parallelization factor below is read from
			// IngestionGlobalParams.getJobObject().
			IngestionGlobalParams.setParams(jobId, entityId);
			IngestionGlobalParams.setJobObject();
			IngestionGlobalParams.setSourceObj();
			
			// Login happens before any destination is built or any worker runs.
			if(AuthenticationUtil.isKerberosEnabled()) {
				AuthenticationUtil.loginWithDefaultKerberosCredentials(jobId, IWJob.JOB_TYPE.EXPORT.name());
			}
			
			if (entityType.equalsIgnoreCase("source") || entityType.equalsIgnoreCase("pipeline")) {
				BasicDBList tablesList = (BasicDBList) params.get("tables");
				List<String> tableGroup = new ArrayList<String>();
				// Table names are collected only for the log line below; the workers are built
				// from tablesList itself.
				for (Iterator<Object> iter = tablesList.iterator(); iter.hasNext();) {
					BasicDBObject tableObj = (BasicDBObject) iter.next();
					String tableName = (String) tableObj.get("table");
					tableGroup.add(tableName);
				}

				int numTables = tablesList.size();
				if (numTables > 1) {
					LOGGER.info("Tables in table group : " + tableGroup);
				}
				boolean overallStatus = true;
				// With zero tables the job is marked failed here. The build loop then creates
				// nothing, and handleExportWorkers, given overallStatus false, records the failure
				// again and sends a failed notification.
				if (numTables == 0) {
					ProgressUtil.addToJobSummary(jobId, jobType,
							"Got job with zero tables, please configure export and restart ");
					progressUtil.updateStatus(jobId, "failed");
					overallStatus = false;
				}
				// Pool size comes from the job's configuration, falling back to the platform
				// default, and caps how many tables export at once.
				Integer parallelizationFactor = IngestionConfig.getIntFromSource(IngestionGlobalParams.getJobObject(),
						"export_parallelization_factor", IWConstants.EXPORT_PARALLELIZATION_FACTOR);
				executor = Executors.newFixedThreadPool(parallelizationFactor);

				/*
				 * Create export workers
				 */
				Map<ExportWorkerThread, Future<Boolean>> futureMap = new HashMap<>();
				Map<String, Object> tableAttributes = Maps.newHashMap();

				// Becomes false when a table is disabled or its worker cannot be built. It is
				// ANDed with the worker results, so with three tables where one is disabled and
				// the other two succeed, the job still ends as failed.
				AtomicBoolean buildStatus = new AtomicBoolean(true);
				tableAttributes = buildExportWorkers(executor, sourceObj, tablesList, numTables, futureMap, buildStatus);

				/*
				 * Wait for workers
				 */
				boolean status = handleExportWorkers(progressUtil, overallStatus, futureMap, tablesList, tableAttributes,
						buildStatus);
				// handleExportWorkers returns only the worker outcome, so the build outcome is
				// folded in here before the notification is sent.
				status = status && buildStatus.get();
				NotificationSender notificationSender = new NotificationSender(jobId, status);
				notificationSender.sendExportEventNotification(jobId, status, tableAttributes, tablesList);
			} else {
				LOGGER.warn("Unknown entity type: " + entityType);
			}
			progressUtil.updateJobEndTime(jobId);
		} catch (Exception e) {
			LOGGER.error(Throwables.getStackTraceAsString(e));
			// jobObj is null when the job record was never loaded; in that case an empty table
			// list is reported.
			BasicDBObject params = jobObj == null ? null : (BasicDBObject) jobObj.get("params");
			BasicDBList tablesList = params == null ? new BasicDBList() : (BasicDBList) params.get("tables");
			NotificationSender notificationSender = new NotificationSender(jobId, false);
			notificationSender.sendExportEventNotification(jobId, false, Maps.newHashMap(), tablesList);
			ProgressUtil.addToJobSummary(jobId, jobType,
					"Export failed. There may be something wrong with the inputs " + e.getMessage());
			ProgressUtil.addToJobSummary(jobId, jobType, "Export failed. Please see detailed logs.");
			LOGGER.error(Throwables.getStackTraceAsString(e));
			progressUtil.updateStatus(jobId, "failed");
		} finally {
			// Runs on success and failure alike, so Spark, the heartbeat and the pool are released
			// even after an exception.
			closeSparkSession();
			progressUtil.updateJobEndTime(jobId);
			if(heartBeatJob != null) {
				heartBeatJob.shutdown();
			}
			// The executor stays null for unknown entity types or failures before the pool is
			// created; the resulting exception is swallowed by the catch below.
			try {
				/*
				 * Shutdown export worker threads
				 */
				executor.shutdownNow();
			} catch(Exception e) {
				// ignored, executor may never have been created
			}
		}
	}

	/**
	 * Blocks on each worker's future in HashMap iteration order, not submission order. A failing
	 * table immediately marks the job failed and is reported to Governor; a succeeding table is
	 * reported as completed. After all futures are done, one final status and one system
	 * notification are written, picked by entity type and by whether every worker and every build
	 * step succeeded. The returned value excludes buildStatus, which main combines itself.
	 */
	private static boolean handleExportWorkers(ProgressUtil progressUtil, boolean overallStatus,
			Map<ExportWorkerThread, Future<Boolean>> futureMap, BasicDBList tableList,
			Map<String, Object> tableAttributes, AtomicBoolean buildStatus) {
		for (Map.Entry<ExportWorkerThread, Future<Boolean>> entry : futureMap.entrySet()) {
			try {
				ExportWorkerThread workerThread = entry.getKey();
				// get() waits for the worker to finish. An exception thrown inside the worker
				// arrives as an ExecutionException and takes the catch path, which counts that
				// table as failed.
				boolean retVal = entry.getValue().get();
				String tableId = workerThread.getDestination().getEntityId();
				if (!retVal) {
					overallStatus = false;
					progressUtil.updateStatus(jobId, "failed");
					Governor.tableExportDataFailed(jobId, tableId, jobType);
				} else {
					Governor.tableExportDataCompleted(jobId, tableId);
					LOGGER.info("Updating progress");
				}
			} catch (Throwable t) {
				overallStatus = false;
				ProgressUtil.addToJobSummary(jobId, jobType, " Caught exception: " + t.getMessage());
				LOGGER.error(ExceptionUtils.getFullStackTrace(t));
				progressUtil.updateStatus(jobId, "failed");
				String tableId = entry.getKey().getDestination().getEntityId();
				Governor.tableExportDataFailed(jobId, tableId, jobType);
			}
		}
		// if all export workers are successful
		if (overallStatus && buildStatus.get()) {
			progressUtil.updateStatus(jobId, "completed");
			// Pipeline and source exports use different notification types, but the messages
			// mirror each other.
			if (entityType.equalsIgnoreCase("pipeline")) {

				Notification exportNotification = new Notification(EVENT.SYSTEM,
						NOTIFICATION_JOB_TYPE.PIPELINE_EXPORT_DATA, EVENT_MESSAGE.PIPELINE_EXPORT_DATA_SUCCESS,
						entityId);
				NotificationHelper.addToMongo(exportNotification);
			} else {

				Notification exportNotification = new Notification(EVENT.SYSTEM,
						NOTIFICATION_JOB_TYPE.SOURCE_EXPORT_DATA, EVENT_MESSAGE.SOURCE_EXPORT_DATA_SUCCESS, entityId);
				NotificationHelper.addToMongo(exportNotification);
			}
		} else {
			// if any of the worker fail, set the job failed
			ProgressUtil.addToJobSummary(jobId, jobType, "Export for some tables failed. Please see detailed logs.");
			progressUtil.updateStatus(jobId, "failed");
			if (entityType.equalsIgnoreCase("pipeline")) {

				Notification exportNotification = new Notification(EVENT.SYSTEM,
						NOTIFICATION_JOB_TYPE.PIPELINE_EXPORT_DATA, EVENT_MESSAGE.PIPELINE_EXPORT_DATA_FAILED,
						entityId);
				NotificationHelper.addToMongo(exportNotification);
			} else {
				Notification exportNotification = new Notification(EVENT.SYSTEM,
						NOTIFICATION_JOB_TYPE.SOURCE_EXPORT_DATA, EVENT_MESSAGE.SOURCE_EXPORT_DATA_FAILED, entityId);
				NotificationHelper.addToMongo(exportNotification);
			}
			LOGGER.debug("Export for some tables failed");
		}
		return overallStatus;
	}

	/**
	 * Walks the tables in order, resolves each table's destination and submits its worker at once,
	 * so earlier tables may already be exporting while later ones are still being built. It
	 * returns per-table attributes keyed "exported_table_N" for the notification, and it signals
	 * disabled or failed tables through the shared status flag.
	 */
	private static Map<String, Object> buildExportWorkers(ExecutorService executor, BasicDBObject sourceObj,
			BasicDBList tablesList, int numTables, Map<ExportWorkerThread, Future<Boolean>> futureMap,
			AtomicBoolean status) throws SQLException, IOException {
		// Counts only tables that get attributes, starting at 1. For tables A (disabled), B and C,
		// B is stored as exported_table_1 and C as exported_table_2.
		int tableIndex = 1;
		Map<String, Object> tableAttributes = Maps.newHashMap();
		for (Iterator<Object> iter = tablesList.iterator(); iter.hasNext();) {
			BasicDBObject tableObj = (BasicDBObject) iter.next();
			String tableName = (String) tableObj.get("table");
			try {
				ObjectId tableId = (ObjectId) tableObj.get("_id");
				BasicDBObject mongoTableObj = (BasicDBObject) store.getObjectById("tables", tableId);
				BasicDBObject exportObj = (BasicDBObject) tableObj.get("export_configuration");
				BasicDBObject connection = (BasicDBObject) exportObj.get("connection");
				// A missing connection becomes an empty object, so the getString lookups below
				// return null instead of dereferencing a null object.
				if (connection == null) {
					connection = new BasicDBObject();
				}
				BasicDBObject confObj;
				String hiveSchema;
				Map<String, String> attributes = Maps.newHashMap();

				String databaseType = connection.getString("database");
				String exportType = exportObj.getString("export_type");

				// A disabled table gets no worker and no attributes entry, but it still marks the
				// build as failed, so the whole job ends as failed.
				if ("disabled".equalsIgnoreCase(exportType)) {
					LOGGER.info("Export is disabled for table: " + mongoTableObj.get("table") + ", skipping export.");
					ProgressUtil.addToJobSummary(jobId, jobType,
							"Export is disabled for table " + mongoTableObj.get("table") + ".");
					// dont create any worker
					status.set(false);
					continue;
				}
				boolean isCDC = isCDC(exportType);
				LOGGER.debug("got export type: " + exportType);
				LOGGER.debug("Got isCDC: " + isCDC);

				// source schema is stored in a different path for pipeline
				attributes.put(EXPORT_TYPE, exportType);
				// Source tables keep their settings under ingestion_configuration and take the
				// Hive schema from the source record. Pipeline tables use configuration and carry
				// their own hive_schema_name.
				if (entityType.equalsIgnoreCase("source")) {
					confObj = (BasicDBObject) mongoTableObj.get("ingestion_configuration");
					hiveSchema = (String) sourceObj.get("hive_schema");
				} else {
					confObj = (BasicDBObject) mongoTableObj.get("configuration");
					hiveSchema = (String) confObj.get("hive_schema_name");
				}
				attributes.put("hive_schema_name", hiveSchema);
				Destination destination = null;
				LOGGER.info("Got export destination: " + databaseType);
				attributes.put("database", databaseType);
				// Only the value FILESYSTEM, in any case, goes to the file path; every other
				// database type is handed to the relational destination factory.
				if (databaseType.equalsIgnoreCase("FILESYSTEM")) {
					LOGGER.info("Starting file export");

					destination = getFileDestination(connection, MetadataManager.getFileExportConfiguration(tableObj),
							hiveSchema, isCDC, IWUtil.getHiveTableNameForTable(tableId.toString()), numTables,
							exportObj);
				} else {
					destination = getRDBMSDestination(sourceObj, numTables, tableId, mongoTableObj, exportObj,
							connection, databaseType, confObj, hiveSchema);
				}

				attributes.put("hive_table_name", IWUtil.getHiveTableNameForTable(tableId.toString()));
				// Attributes are recorded before the null check below, so a table whose
				// destination is null still has an entry.
				tableAttributes.put(String.format("exported_table_%s", tableIndex), attributes);
				tableIndex++;
				if (destination != null) {
					LOGGER.info("Adding destination for tableId " + tableId);
					ExportWorkerThread workerThread = new ExportWorkerThread(destination, isCDC);
					futureMap.put(workerThread, executor.submit(workerThread));
				} else {
					LOGGER.warn("Got null destination for tableId " + tableId);
					throw new IWException("Unable to instantiate destination");
				}
			} catch (SQLException | IOException e) {
				LOGGER.error("couldn't build export worker for table " + tableName + ".", e);
				ProgressUtil.addToJobSummary(jobId, "couldn't build export worker for table " + tableName
						+ ".Please see logs for the error occurred!!");
				status.set(false);
				// rethrow so the whole job fails
				throw e;
			}
		}
		return tableAttributes;
	}

	/**
	 * Chooses a full or incremental file export. It is incremental only when the export type is
	 * cdc, a tables_export record exists for the table, and that record holds a previous exported
	 * timestamp. Otherwise the full table is exported. A SQLException from the metadata helpers is
	 * wrapped in IWException.
	 */
	private static Destination getFileDestination(BasicDBObject connection,
			ExportTableConfiguration fileExportConfiguration, String hiveSchema, Boolean isCDC, String tableName,
			Integer numTables, BasicDBObject exportObj) {

		try {
			LOGGER.debug("Got file export job metadata: ");
			LOGGER.debug(fileExportConfiguration.toString());
			String incrementalColumn = FilesystemExportUtils.getTimestampColumn(entityType);
			// Each table gets an equal share of the job's progress, for example 25.0 with four
			// tables. The build loop only runs when there is at least one table, so numTables is
			// never zero here.
			Double progressWeight = 100.0 / numTables;
			DBObject tableExportObj = FilesystemExportUtils
					.getExportTableObject(fileExportConfiguration.getTableId().getOid());

			if (tableExportObj != null) {
				LOGGER.debug("Got non-null tables_export object: ");
				LOGGER.debug(tableExportObj.toString());
			} else {
				LOGGER.debug("No existing tables_export object found");
			}

			Boolean isIncremental = false;
			ProgressUtil.addToJobSummary(jobId, "Collecting metadata for export job");
			Timestamp previousExportedTimestamp = FilesystemExportUtils.getPreviousExportedTimestamp(tableExportObj);
			// The current export timestamp is computed before the mode is chosen and is passed to
			// the config in both full and incremental modes.
			Timestamp currentExportTimestamp = FilesystemExportUtils.calculateExportTimestamp(entityType, hiveSchema,
					tableName, jobId, jobType);

			if (isCDC && (tableExportObj != null)) {
				if (previousExportedTimestamp == null) {
					LOGGER.info(
							"Got incremental job type but null previousExportedTimestamp from export metadata, executing full load");
					ProgressUtil.addToJobSummary(jobId,
							"Detected first export job for table " + tableName + ", executing full export");
				} else {
					LOGGER.info("Loading incremental data");
					isIncremental = true;
				}
			} else {
				LOGGER.info("Loading full data");
			}

			Timestamp now = Timestamp.valueOf(IWUtil.getCurrentTimeStamp());
			String partitionDefaultValue = fileExportConfiguration.getExportConfiguration().getPartitionDefaultValue();

			// A Spark session is created only when the table asks for the SPARK engine.
			// "FILE_EXPORT" is one of the names that shouldCreateSparkSession accepts.
			if (exportObj.getString("execution_engine_export") != null
					&& "SPARK".equalsIgnoreCase(exportObj.getString("execution_engine_export"))) {
				createSparkSession("FILE_EXPORT");
			}

			FileExportHiveConfig config = FilesystemExportUtils.buildExportConfig(jobId, jobType, jobObj, connection,
					fileExportConfiguration, hiveSchema, isIncremental, previousExportedTimestamp,
					currentExportTimestamp, now, incrementalColumn, progressWeight, partitionDefaultValue);

			LOGGER.debug("Got final export config:");
			LOGGER.debug(config.toString());

			return new FilesystemDestination(config);
		} catch (SQLException e) {
			throw new IWException("Unable to build filesystem destination", e);
		}

	}

	/**
	 * Reads connection details, decrypts the password, upper-cases all key and index column names,
	 * fills defaults for optional fields, and passes everything to RDBMSDestinationFactory, which
	 * picks the destination by databaseType.
	 */
	private static Destination getRDBMSDestination(BasicDBObject sourceObj, int numTables, ObjectId tableId,
			BasicDBObject mongoTableObj, BasicDBObject exportObj, BasicDBObject connection, String databaseType,
			BasicDBObject confObj, String hiveSchema) throws SQLException {

		String dbUrl = connection.getString("connection_string");
		String dbUser = connection.getString("username");
		String encryptedPassword = (String) connection.get("password");
		// A blank or missing password stays an empty string; decryption runs only on a non-blank
		// value.
		String dbPassword = "";
		if (StringUtils.isNotBlank(encryptedPassword)) {
			dbPassword = IWUtil.decryptPassword(encryptedPassword);
		}
		String driver = connection.getString("driver_name");
		String dbTableName = connection.getString("table");
		// Only Phoenix, MapR-DB JSON and PostgreSQL targets actually start Spark here; for other
		// types the call does nothing.
		createSparkSession(databaseType);
		String dbName = "";
		String dbSchema = "";
		if (databaseType.equalsIgnoreCase("SQL Server")) {
			String dbUrlTemp = dbUrl.split("database=")[1];
			dbName = dbUrlTemp.split(";")[0];
			dbSchema = connection.getString("schema");
		} else {
			dbName = connection.getString("schema");
			dbSchema = "";
		}
		String stagingSchema = connection.getString("staging_schema");

		// process fields from mongodb
		BasicDBObject targetSpecificParamsObj = (BasicDBObject) exportObj.get("target_specific_params");

		// A copy of the target parameters, so the factory receives a plain map instead of the
		// Mongo document.
		Map<String, Object> targetSpecificParams = new HashMap<>(targetSpecificParamsObj.toMap());

		List<DestinationColumn> columnList = new ArrayList<>();
		if (exportObj.containsField("columns")) {
			BasicDBList dbColumnList = (BasicDBList) exportObj.get("columns");
			columnList = ExportUtils.convertToDestinationColumnList(dbColumnList);
		}

		List<DBObject> indexesObjectList = new ArrayList<>();
		// Index column names are upper-cased in place. The list object taken from exportObj is
		// modified, so the document held by this table entry changes too.
		if (exportObj.containsField("indexes")) {
			indexesObjectList = (List<DBObject>) exportObj.get("indexes");
			for (int i = 0; i < indexesObjectList.size(); i++) {
				DBObject indexInfo = indexesObjectList.get(i);
				List<String> indexColumns = (List<String>) indexInfo.get("index_columns");
				for (int j = 0; j < indexColumns.size(); j++) {
					indexColumns.set(j, indexColumns.get(j).toUpperCase());
				}
				indexInfo.put("index_columns", indexColumns);
				indexesObjectList.set(i, indexInfo);
			}
		}

		List<String> naturalKeyList = new ArrayList<>();
		if (exportObj.containsField("natural_key")) {
			naturalKeyList = (List<String>) exportObj.get("natural_key");
			for (int i = 0; i < naturalKeyList.size(); i++) {
				naturalKeyList.set(i, naturalKeyList.get(i).toUpperCase());
			}
		}

		List<String> partitionKeyList = new ArrayList<>();
		if (exportObj.containsField("partition_key")) {
			partitionKeyList = (List<String>) exportObj.get("partition_key");
			for (int i = 0; i < partitionKeyList.size(); i++) {
				partitionKeyList.set(i, partitionKeyList.get(i).toUpperCase());
			}
		}

		List<String> primaryIndexList = new ArrayList<>();
		if (exportObj.containsField("primary_index")) {
			primaryIndexList = (List<String>) exportObj.get("primary_index");
			for (int i = 0; i < primaryIndexList.size(); i++) {
				primaryIndexList.set(i, primaryIndexList.get(i).toUpperCase());
			}
		}

		List<String> primaryKeyList = new ArrayList<>();
		if (exportObj.containsField("primary_key")) {
			primaryKeyList = (List<String>) exportObj.get("primary_key");
			for (int i = 0; i < primaryKeyList.size(); i++) {
				primaryKeyList.set(i, primaryKeyList.get(i).toUpperCase());
			}
		}

		// CLUSTERED is used when the export configuration does not name an index type.
		String primaryKeyIndexType = "CLUSTERED";
		if (exportObj.containsField("primary_key_index_type")) {
			primaryKeyIndexType = (String) exportObj.get("primary_key_index_type");
		}

		// Zero is passed when num_mappers is absent.
		Integer numMappers = 0;
		if (exportObj.containsField("num_mappers")) {
			numMappers = (Integer) exportObj.get("num_mappers");
		}
		String hiveTableName = (String) confObj.get("hive_table_name");

		// A float share of the progress, for example 33.333332 with three tables.
		float progressWeight = 100.0f / numTables;

		return RDBMSDestinationFactory.getDestination(databaseType, dbUser, dbPassword, dbUrl, driver, dbName,
				dbSchema, stagingSchema, dbTableName, hiveSchema, hiveTableName, targetSpecificParams, columnList,
				partitionKeyList, indexesObjectList, primaryKeyIndexType, primaryKeyList, naturalKeyList,
				primaryIndexList, numMappers, progressWeight, tableId.toString(), "table", sourceObj, mongoTableObj,
				entityType, jobId, jobType);
	}

	/**
	 * Only the exact, case-sensitive value "cdc" selects change-data export; "full_load" and every
	 * other value give false.
	 */
	private static boolean isCDC(String exportType) {
		boolean isCDC = false;
		if (exportType.equals("full_load")) {
			isCDC = false;
		} else if (exportType.equals("cdc")) {
			isCDC = true;
		}
		return isCDC;
	}

	/*
	 * Parses line parameters for jobId
	 */
	private static void initialize(String[] args) throws ParseException {

		// A required option is enforced by the parser, which throws before the hasOption check
		// when -jobId is absent.
		Options options = createOptions();
		CommandLine line = getCommandLine(options, args);

		if (line.hasOption(JOB_ID)) {
			jobId = line.getOptionValue(JOB_ID);
			LOGGER.info("EXPORTING: Got paramsId: {}", jobId);
			setParams(jobId);
		} else {
			throw new AssertionError("params ID for job is not specified");
		}
	}

	private static CommandLine getCommandLine(Options options, String[] args) throws ParseException {
		CommandLineParser parser = new GnuParser();
		return parser.parse(options, args);
	}

	private static Options createOptions() {
		Options options = new Options();
		// OptionBuilder keeps static builder state, so these calls must stay together and in order
		// before create(), which builds the option and resets that state.
		OptionBuilder.withType(String.class);
		OptionBuilder.withArgName("jobId");
		OptionBuilder.hasArg();
		OptionBuilder.isRequired();
		OptionBuilder.withDescription("ObjectId for config object");
		options.addOption(OptionBuilder.create(JOB_ID));
		return options;
	}

	private static void setParams(String jobId) {
		// The jobId must be a valid ObjectId string; otherwise the ObjectId constructor throws,
		// and main's catch handles it with jobObj still null.
		jobObj = (BasicDBObject) store.getObjectById("jobs", new ObjectId(jobId));
		jobType = jobObj.getString("jobType");
		entityId = jobObj.get("entityId").toString();
		entityType = (String) jobObj.get("entityType");
	}

	/**
	 * The Spark application is named after the type, for example "PHOENIXExportViaSpark"; extra
	 * properties come from the configured file path or its default.
	 */
	private static void createSparkSession(String databaseType) {
		if (shouldCreateSparkSession(databaseType)) {
			String extraPropertiesPath = IWConf.getConfig().getString("spark_export_extra_classpath",
					"/opt/milerix/conf/spark-export.conf");
			SparkUtils.initialize(databaseType + "ExportViaSpark", extraPropertiesPath);
		}
	}

	private static boolean shouldCreateSparkSession(String databaseType) {
		return (databaseType.equalsIgnoreCase("PHOENIX") || databaseType.equalsIgnoreCase("MAPRDBJSON")
				|| databaseType.equalsIgnoreCase("POSTGRESQL") || "FILE_EXPORT".equalsIgnoreCase(databaseType));
	}

	/**
	 * Called from main's finally block on every run, whether or not a session was created; the
	 * returned flag is ignored there.
	 */
	private static boolean closeSparkSession() {

		return SparkUtils.close();
	}
}
