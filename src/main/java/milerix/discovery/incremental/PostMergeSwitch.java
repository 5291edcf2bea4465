/*
 * Runs the switch step that follows a merge for every table of one ingestion job. The job id comes
 * from the command line, and the job, its source and its table list are loaded from the store.
 * Each table is switched on a fixed thread pool through a SwitchTable tool, with ingest metrics
 * written before and after, pending merge records cleared on success, and a switch notification
 * sent. Results are gathered in completion order into a shared failure flag that sets the job's
 * final status. Calls must run in order: constructor, startJob, switchTables, endJob, as main
 * does.
 */
package milerix.discovery.incremental;

import com.google.common.base.Throwables;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.dbcrawler.rdbms.utils.DBConnection;
import milerix.discovery.eventhook.EventHookUtil;
import milerix.discovery.notification.NotificationSender;
import milerix.discovery.utils.CrawlUtils;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.Governor;
import milerix.tools.config.IWConfigManager;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.config.SourceConfig;
import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.hive.HiveUtils;
import milerix.tools.job.Job;
import milerix.tools.manifest.ManifestUtil;
import milerix.tools.mongodb.store;
import milerix.tools.notification.EVENT;
import milerix.tools.notification.EVENT_MESSAGE;
import milerix.tools.notification.NOTIFICATION_JOB_TYPE;
import milerix.tools.notification.Notification;
import milerix.tools.notification.helper.NotificationHelper;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.security.authentication.AuthenticationUtil;
import milerix.tools.timer.TaskTimer;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;
import milerix.tools.utils.IngestionPreJobHook;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.collections.CollectionUtils;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

/**
 * Worker threads only read instance fields (isEncodePartition, progressFactorPerTable, sourceObj);
 * the counters and flags below are written only on the thread running switchTables.
 */
public class PostMergeSwitch {
	public static final Logger LOGGER = Logger.getLogger(PostMergeSwitch.class);
	public static final String JOB_ID = "jobId";
	private String jobType;
	private String sourceId;
	private BasicDBObject sourceObj;
	private ProgressUtil progressUtil = new ProgressUtil();
	/**
	 * Share of progressFactor given to each table, e.g. 100 over 4 tables gives 25.0; with an
	 * empty table list the double division yields Infinity.
	 */
	double progressFactorPerTable;
	private DBObject jobObj;
	/**
	 * Reset at the start of switchTables and set by failTable and runPostHook; its negation is the
	 * job result and also gates Impala cache invalidation.
	 */
	private boolean atLeastOneSwitchOrPosthookFailed;
	/**
	 * Failed-table count for the current switchTables run, compared with the table count to abort
	 * the job when every table failed.
	 */
	private int fail_counter;
	private DBObject params;	
	/**
	 * Read from source config key ENCODE_PRIMARY_PARTITION, default false, and handed to each
	 * SwitchTable.
	 */
	private boolean isEncodePartition=false;
	private double progressFactor;
	private String jobId;
	public final String SOURCE = "source";
	private BasicDBList tablesToSwitch;
	public static final String DB_USER = "username";
	public static final String DB_PASSWORD = "password";
	public static final String DB_DRIVER = "driver_name";
	public static final String DB_SCHEMA = "schema";
	public static final String DB_URL_OPTION = "connection_string";
	public static final String DB_TYPE = "database";
	/**
	 * Static connection values filled by getDBConn; being static they are shared by all instances
	 * and threads, and each call overwrites them.
	 */
	public static String dbUrl;
	public static String databaseType;
	public static String dbUser;
	public static String dbPassword;
	public static String driver;
	public static String dbSchema;
	
	/**
	 * The init calls must stay in this order: initializeBaseParams sets jobId, params, sourceId
	 * and jobType, which the next two read.
	 */
	public PostMergeSwitch(String jobId, double progressFactor) {
		this.progressFactor =progressFactor;
		initializeBaseParams(jobId);
		initializeSrcVars();
		initializeTableList();
		isEncodePartition = SourceConfig.getBoolean(sourceId, "ENCODE_PRIMARY_PARTITION",false);
	}
	
	private void initializeSrcVars() {
		sourceObj = (BasicDBObject) store.getObjectById("sources", new ObjectId(sourceId));
	}
	
	/**
	 * Tables come from the job when its params hold "tables"; for a
	 * source_structured_fetch_metadata job they come from the source; any other job type without
	 * tables throws IWException.
	 */
	private void initializeTableList() {
		if (params.containsField("tables")) {
			tablesToSwitch =  IWUtil.getTableList(jobId);
		} else if (jobType.equals("source_structured_fetch_metadata")) {
			tablesToSwitch =  IWUtil.getTablesFromSource(sourceId);
		} else {
			throw new IWException("job does not contains tables field");
		}
		progressFactorPerTable  = progressFactor / tablesToSwitch.size();
	}

	/**
	 * Loads the job document and its params; getSourceId throws AssertionError when "source" is
	 * absent, and jobType must be non-empty.
	 */
	private void initializeBaseParams(String jobId) {
		this.jobId = jobId;
		jobObj = CrawlHelper.getJobObject(jobId);
		params = CrawlHelper.getParams(jobObj);
		this.sourceId = getSourceId(params);
		this.jobType = getJobType(params);
	}
	
	private String getSourceId(DBObject params) {
		if (params.containsField(SOURCE)) {
			return (String) params.get(SOURCE);
		} else {
			throw new AssertionError("source for job is not specified");
		}
	}	
	
	private String getJobType(DBObject params) {
		return CrawlHelper.getNonEmpty(params, "jobType");
	}
	/**
	 * Global ingestion params are set before the switch object is built because the static
	 * switchTable, running on worker threads, reads the job and source id from
	 * IngestionGlobalParams. The heartbeat job is shut down on every exit path.
	 */
	public static void main(String[] args){
		BasicConfigurator.configure();   
		ManifestUtil.printManifestFile();
		IWUtil.registerForShutDown(10);
		String jobId = PostMergeSwitch.getJobId(args);
		Job heartBeatJob = new Job(jobId);
		try{
			heartBeatJob.init();
			DBObject job = store.getObjectById("jobs", new ObjectId(jobId));
			// The job document's entityId is taken as the source id; a null value stops the run
			// before any status update.
			ObjectId sourceId = (ObjectId) job.get("entityId");
			if (sourceId == null) {
				throw new AssertionError("SourceID:" + jobId + " not found in MongoDB.");
			}
			 IngestionPreJobHook.configureLoggerForIngestion();
			IngestionGlobalParams.setParams(jobId, sourceId.toString());
			IngestionGlobalParams.setJobObject();
			IngestionGlobalParams.setSourceObj();
			IngestionGlobalParams.setJobObject();
			// Kerberos login happens before any Hive or Hadoop work is started.
			if (AuthenticationUtil.isKerberosEnabled()) {
				AuthenticationUtil.loginWithDefaultKerberosCredentials(jobId, IWJob.JOB_TYPE.CRAWL.name());
			}
			// 100 is the whole job's progress, split evenly across tables.
			PostMergeSwitch mergeSwitch = new PostMergeSwitch(jobId, 100);			
			mergeSwitch.startJob();
			boolean jobStatus;
			try {
				jobStatus = mergeSwitch.switchTables();
			} catch (RuntimeException e) {
				mergeSwitch.endJob(false);
				throw e;
			}
			mergeSwitch.endJob(jobStatus);
		} finally{
			heartBeatJob.shutdown();
		}

	}
	
	/**
	 * All tables are submitted first, then exactly one result per table is taken in completion
	 * order. The IdentityHashMap links each Future back to its table by reference, since take
	 * returns the same Future instance that submit gave.
	 */
	private boolean  switchTables() {
		atLeastOneSwitchOrPosthookFailed = false;
		// Pool size comes from the job's table_group setting or the global default.
		ExecutorService executor = Executors.newFixedThreadPool(getNumberOfParallelTables(params));
        ExecutorCompletionService<Boolean> executorCompletionService = new ExecutorCompletionService<Boolean>(executor);
		try {
			Map<Future<Boolean>, DBObject> futures = new IdentityHashMap<Future<Boolean>, DBObject>();
			ListIterator<Object> tableIterator = tablesToSwitch.listIterator();
			while (tableIterator.hasNext()) {
				DBObject tableObjFromJob = (DBObject) tableIterator.next();
				ObjectId tableId = (ObjectId) tableObjFromJob.get("_id");
				DBObject postHookObj = (DBObject) tableObjFromJob.get("post_hook_script");
				// The worker gets the table document from the "tables" collection with the job
				// entry's post_hook_script placed on it, plus the job's own table entry.
				DBObject tableObj = store.getObjectById("tables",tableId);
				tableObj.put("post_hook_script", postHookObj); // Reset the post hook object
				futures.put(submitJob(executorCompletionService, tableObj,tableObjFromJob), tableObj);
            }
            List<DBObject> successfulTableObjects = new ArrayList<>();

            //get the results
            int size = tablesToSwitch.size();
            fail_counter = 0;
            String tableName = null;
            // Counts down once per submitted task, so the loop ends after the last result.
            while (size-- > 0) {
                boolean status = false;
                String errorMsg = "";
                DBObject tableObj=null;
                try {
                    // take blocks until some task finishes; future.get rethrows a task exception
                    // wrapped in ExecutionException, and the catch below records it as a failure.
                    Future<Boolean> future = executorCompletionService.take();
                    tableObj = futures.get(future);
                    tableName = (String) tableObj.get("origTableName");
                    status = future.get().booleanValue();
                    successfulTableObjects.add(tableObj);
                }catch(Throwable e){
                    LOGGER.error("Table " + tableName + " failed  " + e.getMessage() + "Stacktrace: " + Throwables.getStackTraceAsString(e));
                    errorMsg = e.getMessage();
                }
				if (status) {
					LOGGER.info("Table " + tableName + " processed successfully");
                    ProgressUtil.addToJobSummary(jobId, IWJob.JOB_TYPE.CRAWL.name(), "Table " + tableName + " processed successfully");
				} else {
					// failTable raises fail_counter and sets the failure flag.
					failTable("Table " + tableName + " failed. "+errorMsg);
				}

                // tableObj is null only when take or the map lookup threw; otherwise the post hook
                // runs for failed tables too, with status false.
                if(tableObj != null) {
                    this.runPostHook(tableObj,status);
                }
                // fail_counter can only reach the table count on the last result, so this throws
                // only when every table failed. The outer catch wraps the exception again, and
                // main then ends the job as failed.
                if (tablesToSwitch.size() == fail_counter) {
					throw new IWException("All Tables Failed, finishing the job.");
                }
			}

            // Runs only after every table has reported.
            futures.clear();

            String dataLakeSchema = HiveUtils.getHiveSchemaName(sourceId);
            List<String> dataLakeTableNames = generateTableNames(successfulTableObjects);
            boolean shouldRefreshImpalaCache = IWConfigManager.shouldInvalidateImpalaCache();
            // Invalidation runs only when the config asks for it and no switch or post hook
            // failed. invalidateMetadata already logs or throws by the same rule, so this catch
            // mostly sees its IWException when failOnInvalidationFailure is on, and rethrows.
            if(shouldRefreshImpalaCache && !atLeastOneSwitchOrPosthookFailed) {
                try {
                    invalidateMetadata(dataLakeTableNames, dataLakeSchema);
                } catch(Exception e) {
                    String message =  "Failed to invalidate impala cache for tables: " + dataLakeTableNames;
                    if(IWConfigManager.failOnInvalidationFailure()) {
                        throw new IWException(message);
                    }
                    LOGGER.error("Failed to invalidate Impala cache due to ", e);
                    ProgressUtil.addToJobSummary(jobId,IWJob.JOB_TYPE.CRAWL.name(), message);
                }
            }
            return !atLeastOneSwitchOrPosthookFailed;

        } catch (Throwable ex) {
			LOGGER.error(Throwables.getStackTraceAsString(ex));
			throw new IWException(ex);
		}finally {
			LOGGER.info("Shutting down all threads.");
			// shutdownNow interrupts any task still running, e.g. when submission fails partway
			// through the table list.
			executor.shutdownNow();
		}
	}

	/**
	 * The callable reads isEncodePartition, progressFactorPerTable and sourceObj from this
	 * instance when it runs on the worker thread.
	 */
	private Future<Boolean> submitJob(ExecutorCompletionService<Boolean> executorCompletionService, final DBObject tableObj,final DBObject tableObjectFromJob) {
		return executorCompletionService.submit(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return switchTable(tableObj,tableObjectFromJob, isEncodePartition, progressFactorPerTable,sourceObj);
			}
		});
	}


	/**
	 * Runs the SwitchTable tool for one table and returns true only when ToolRunner reports exit
	 * code 0. Any Throwable inside the try is logged and recorded through postJob as a failure; an
	 * exception thrown by that postJob call leaves this method and surfaces through future.get.
	 */
	public static Boolean switchTable(DBObject tableObject, DBObject tableObjFromJob,boolean isEncodePartition,
			double progressFactorPerTable, BasicDBObject sourceObj) {
		DBObject jobObject = IngestionGlobalParams.getJobObject();
		String jobId = jobObject.get("_id").toString();
		DBObject params = CrawlHelper.getParams(jobObject);
		String jobType = CrawlHelper.getNonEmpty(params, "jobType");
		String sourceId = IngestionGlobalParams.getSourceId();
		ObjectId tableId = (ObjectId) tableObjFromJob.get("_id");
		TaskTimer timer = new TaskTimer();
		timer.start();
		boolean status = false;
		// Text-storage tables are skipped and count as successful, with no metrics, timer log or
		// notification.
		if (IWUtil.isTextStorageSelected(tableObject)) {
            ProgressUtil.addToJobSummary(jobId,IWJob.JOB_TYPE.CRAWL.name(), "Skipping " + jobType + " for table " + tableObject.get("origTableName"));
			return true;
		}

		SwitchTable merge = new SwitchTable();
		String tableName = null;
		try{
			preJob(jobId, tableId, sourceId);

			List<String> partitionCols = MergeUtils.getPartitionKey(tableObjFromJob, jobId);
			// True when the job gives at least one partition column; CollectionUtils.isEmpty
			// treats null as empty.
			boolean hasprimaryPartitions = !CollectionUtils.isEmpty(partitionCols) ? true : false;

			tableName = (String) tableObject.get("origTableName");
            ProgressUtil.addToJobSummary(jobId,IWJob.JOB_TYPE.CRAWL.name(), "Running " + jobType + " for table " + tableName);

			FormatUtils formatUtils = FormatUtilsFactory.getFormatUtil(tableObjFromJob);
			// All five paths are derived from the table id and the storage format name, then get
			// IW_PREFIX below.
			String fullCrawlLoc = IWPathUtil.getSourceTableMergedHivePath(tableId, formatUtils.getFormatName());
			String cdcLoc = IWPathUtil.getSourceTableCDCHivePath(tableId, formatUtils.getFormatName());
			String mergePreSwitch = IWPathUtil.getSourceTableMergePreSwitchHivePath(tableId, formatUtils.getFormatName());
			String historyLoc = IWPathUtil.getSourceTableHistoryHivePath(tableId, formatUtils.getFormatName());
			String historyPreSwitchLoc = IWPathUtil.getSourceTableHistoryPreSwitchHivePath(tableId, formatUtils.getFormatName());

			LOGGER.info(IWUtil.formatLogMessage("starting " + jobType +" for Table {} ", tableId.toHexString(), "tables"));
			// Loads the source only when the caller passed none.
			if(sourceObj == null){
				sourceObj = (BasicDBObject) store.getObjectById("sources", new ObjectId(sourceId));
			}
			merge.jobType = jobType;
			merge.sourceObj = sourceObj;
			merge.cdcLoc = IWConstants.IW_PREFIX + cdcLoc;
			merge.fullCrawlLoc = IWConstants.IW_PREFIX + fullCrawlLoc;
			merge.historyLoc = IWConstants.IW_PREFIX + historyLoc;
			merge.historyPreSwitchLoc = IWConstants.IW_PREFIX + historyPreSwitchLoc;
			merge.mergePreSwitch = IWConstants.IW_PREFIX + mergePreSwitch;
			merge.jobID = jobId;
			merge.tableId = tableId;
			merge.sourceId = sourceId;
			merge.tableName = tableName;
			merge.hasPrimaryPartitions = hasprimaryPartitions;
			merge.hiveDBName = HiveUtils.getHiveSchemaName(sourceId);
			merge.partitionColumns = partitionCols;
			merge.naturalKeyCols= MergeUtils.getNaturalKeys(tableObjFromJob, jobId);
			merge.progressFactor = progressFactorPerTable;
			merge.tableObj = tableObjFromJob;
			merge.numParallelMergeTasks = IWUtil.getNumParallelMergeTasks(tableObjFromJob);
			merge.isHistVwRequired = IWUtil.isHistoryViewRequired(tableObjFromJob);
			merge.formatUtils = formatUtils;
			merge.isEncodedPrimaryPartition = isEncodePartition;
			String syncType = IWUtil.getSyncType(tableObjFromJob);
			// The reducer depends on whether this sync type uses a full-join merge.
			merge.reducerImpl = MergeUtils.getReducer(MergeUtils.isFullJoinMerge(syncType, jobId), syncType, jobId, sourceObj);
			merge.syncType = syncType;
			// Pending merge jobs for this table; their counts are summed in postJob and the
			// records are deleted after success, and the CDC job ids are derived from them.
			merge.pendingMergeJobIds = MergeUtils.getPendingMergeJobIds(tableId);
			LOGGER.info(IWUtil.formatLogMessage("pending merge job Ids " + merge.pendingMergeJobIds , tableId.toHexString(),"tables"));
			merge.pendingCDCJobIds = MergeUtils.getPendingCDCJobIds(merge.pendingMergeJobIds);
			LOGGER.info(IWUtil.formatLogMessage("pending cdc job Ids " + merge.pendingCDCJobIds , tableId.toHexString(),"tables"));
			// Runs the tool with no arguments; any nonzero exit code takes the failure path.
			int exitCode = ToolRunner.run(merge, new String[0]);
			if (exitCode == 0) {
				LOGGER.info(IWUtil.formatLogMessage("Merging for table {} succeeded", tableId.toHexString(), "tables"));
				postJob(merge, tableId.toString(), jobId, jobType, true);
				status = true;
			} else {
				LOGGER.error(IWUtil.formatLogMessage("Merging for table {} failed", tableId.toHexString(), "tables"));
				postJob(merge, tableId.toString(), jobId, jobType, false);
			}

		}catch (Throwable ex) {
			LOGGER.error(Throwables.getStackTraceAsString(ex));
            ex.printStackTrace();
			postJob(merge, tableId.toString(), jobId, jobType, false);
        }
		// Timing and the pass/fail summary line are written for both success and failure.
		timer.stop();
		LOGGER.debug(Thread.currentThread().getName()+" Seconds taken for merge of table " + tableName + ":" + timer.getTaskDuration());
        ProgressUtil.addToJobSummary(jobId,IWJob.JOB_TYPE.CRAWL.name(), jobType+" "+(status ? "passed":"failed")+" for "+tableName);
		return status;
	}



	/**
	 * Writes the opening metrics row for this job and table with ingest_status false;
	 * calculateDuration later depends on the switch_start_time stored here.
	 */
	private static void preJob(String jobId, ObjectId tableId, String sourceID) {
		Map<String,Object> map =  new HashMap<>();
		map.put("source_id", new ObjectId(sourceID));
		map.put("ingest_type", "switch");
		map.put("ingest_status", false);
		map.put("switch_start_time", new Date());
		map.put("total_records_in_target", IWUtil.getCurrentRowCount(tableId));
		IWUtil.recordIngestMetrics(jobId,tableId.toString(),map);
	}

	/**
	 * Completes the metrics row with the end time, outcome, record counts, current row count and
	 * duration in seconds.
	 */
	private static void updateMetrics(String jobId, ObjectId tableId,long recordsInserted, long recordsUpdated, long recordsDeleted, boolean isSuccess) {
		Map<String,Object> map =  new HashMap<>();
		Date switch_end_time = new Date();

		map.put("switch_end_time", switch_end_time);
		map.put("ingest_status", isSuccess);
		map.put("records_inserted", recordsInserted);
		map.put("records_updated", recordsUpdated);
		map.put("records_deleted", recordsDeleted);
		map.put("total_records_in_target", IWUtil.getCurrentRowCount(tableId));
		map.put("ingest_duration", calculateDuration(jobId, tableId.toString(), switch_end_time));
		IWUtil.recordIngestMetrics(jobId, tableId.toString(), map);
	}

	/**
	 * Finds the metrics row for this job and table and returns whole seconds since its
	 * switch_start_time, truncated: 90900 ms gives 90. It needs preJob to have run for the same
	 * pair.
	 */
	private static long calculateDuration(String jobId, String tableId, Date switch_end_time) {
		DBObject query = new BasicDBObject();
		query.put("job_id",new ObjectId(jobId));
		query.put("table_id", new ObjectId(tableId));
		DBObject metrics = store.findOne("metrics_table_ingestion",query);
		Date switch_start_time = (Date) metrics.get("switch_start_time");
		long totalDuration = switch_end_time.getTime() - switch_start_time.getTime();
		return totalDuration/1000;
	}

	/**
	 * Counts are summed only on success; a missing field adds 0 and present values must be stored
	 * as Long. Two pending merges with records_inserted 5 and 3 give 8. On success, pending merges
	 * are deleted, the merge time and CDC watermark are stored and the Governor is told the switch
	 * completed; on failure only the Governor is told. A notification is sent in both cases.
	 */
	private static void postJob(SwitchTable merge, String tableId, String jobId,String jobType,boolean isSuccessful) {
		BasicDBList pendingMerges = merge.pendingMergeJobIds;
		long recordsInserted=0;
		long recordsUpdated = 0;
		long recordsDeleted = 0;
		if(isSuccessful){
			for(int i=0;i<pendingMerges.size();i++){
				DBObject pendingMerge = (DBObject) pendingMerges.get(i);
				recordsInserted += pendingMerge.containsField("records_inserted") ? (Long)pendingMerge.get("records_inserted") : 0;
				recordsUpdated += pendingMerge.containsField("records_updated") ? (Long)pendingMerge.get("records_updated") : 0;
				recordsDeleted += pendingMerge.containsField("records_deleted") ? (Long)pendingMerge.get("records_deleted") : 0;
			}
		}
		updateMetrics(jobId,new ObjectId(tableId),recordsInserted,recordsUpdated,recordsDeleted,isSuccessful);
		if(isSuccessful) {
			MergeUtils.deleteFromPendingMergesCollection(pendingMerges);
			IWUtil.storeLastMergedTimeStamp(merge.tableId);
			IWUtil.storeLastIngestedCDCWatermark(merge.tableId);
			Governor.tableSwitchCompleted(jobId,tableId,jobType);
		} else {
			Governor.tableSwitchFailed(jobId,tableId,jobType);
		}
		NotificationSender notificationSender = new NotificationSender(jobId,isSuccessful);
		notificationSender.sendSwitchNotification(jobId,isSuccessful,(String)IWUtil.getTableFromJob(jobId,tableId).get("table"),tableId);
	}

	/**
	 * Passes the count to IWUtil.updateMongoRowCount for this table and job, with false as the
	 * final flag.
	 */
	private static void updateMongoCount(long count, ObjectId tableId, String jobId,String jobType) {
		IWUtil.updateMongoRowCount(tableId.toString(), jobId, jobType, count,false);
	}

	/**
	 * Net row change over the pending merges: inserted minus deleted, with null fields as 0.
	 * Values are parsed from their string form, so any numeric type works. Inserted 10, deleted 4,
	 * then inserted 2 gives 8.
	 */
	private static long calculateMongoCount(BasicDBList pendingMerges) {
		long count=0;
		for(Object object:pendingMerges){
			DBObject dbObject = (DBObject) object;
			count += dbObject.get("records_inserted")!=null?Long.parseLong(dbObject.get("records_inserted").toString()):0;
			count -= dbObject.get("records_deleted")!=null?Long.parseLong(dbObject.get("records_deleted").toString()):0;
		}
		return count;
	}

	/**
	 * A failure either becomes an IWException when failOnInvalidationFailure is set, or is logged
	 * and added to the job summary.
	 */
	private void invalidateMetadata(List<String> dataLakeTableNames, String dataLakeSchema) {
		try {
			CrawlUtils.invalidateMetadataForImpala(dataLakeTableNames, false, false, dataLakeSchema, jobId, jobType);
		} catch(Exception e) {
			String message =  "Failed to invalidate impala cache for tables: " + dataLakeTableNames;
			if(IWConfigManager.failOnInvalidationFailure()) {
				throw new IWException(message);
			}
			LOGGER.error("Failed to invalidate Impala cache due to ", e);
			ProgressUtil.addToJobSummary(jobId,IWJob.JOB_TYPE.CRAWL.name(), message);
		}
	}

	/**
	 * A false hook result fails the job only when FAIL_JOB_ON_POST_HOOK_FAILURE is on; a true
	 * result never clears an earlier failure.
	 */
	private void runPostHook(DBObject tableObj,boolean status) {
		Boolean eventHookStatus = EventHookUtil.runEventHook(tableObj,jobId,status);
		if(IWConstants.FAIL_JOB_ON_POST_HOOK_FAILURE && !eventHookStatus) {
			atLeastOneSwitchOrPosthookFailed = true;
		}
	}

	/**
	 * Runs on the result-collecting thread, so the counter and flag are not updated concurrently.
	 */
	private void failTable(String message) {
		ProgressUtil.addToJobSummary(jobId,IWJob.JOB_TYPE.CRAWL.name(), message);
		this.fail_counter += 1;
		atLeastOneSwitchOrPosthookFailed = true;
		LOGGER.warn(message);
	}

	/**
	 * Uses the "table" field; a table needing a history view also adds its view name first, so
	 * "orders" gives ["history_orders", "orders"].
	 */
	public List<String> generateTableNames(List<DBObject> successfulTableObjects) {
		List<String> successTableNames = new ArrayList<>();
		for(DBObject tableObject : successfulTableObjects) {

			String tableName = (String) tableObject.get("table");
			if(IWUtil.isHistoryViewRequired(tableObject)) {
				successTableNames.add("history_" + tableName);
			}
			successTableNames.add(tableName);
		}
		return successTableNames;
	}

	/**
	 * The global default is used unless params hold table_group.max_parallel_entities, which must
	 * be stored as an Integer. A value of zero or less makes newFixedThreadPool throw
	 * IllegalArgumentException.
	 */
	private int getNumberOfParallelTables(DBObject params){
		int parallelism = IWConstants.sourceIngestParallelism;
		DBObject tableOrChunkGroup = new BasicDBObject();
		if(params.containsField("table_group")) {
			tableOrChunkGroup = (DBObject) params.get("table_group");
			if(tableOrChunkGroup.containsField("max_parallel_entities")) {
				parallelism = (Integer) tableOrChunkGroup.get("max_parallel_entities");
			}
		}
		LOGGER.info("setting parallelism to "+parallelism);
		return parallelism;
	}


	/**
	 * Parse errors, including a missing required jobId option, are rethrown wrapped in
	 * IWException.
	 */
	public static String getJobId(String[] args) {
		Options options = createOptions();
		CommandLine line;
		try {
			line = getCommandLine(options, args);
		} catch (ParseException e) {
			throw new IWException(e);
		}
		if (line.hasOption(JOB_ID)) {
			String jobId = line.getOptionValue(JOB_ID);
			LOGGER.info("Got paramsId:" + jobId);
			return jobId;
		} else {
			throw new AssertionError("params ID for job is not specified");
		}
	}
	


	private static CommandLine getCommandLine(Options options, String[] args) throws ParseException {
		CommandLineParser parser = new GnuParser();
		return parser.parse(options, args);
	}

	/**
	 * Defines one required option, jobId, that takes one argument, e.g. -jobId followed by the
	 * job's hex id.
	 */
	private static Options createOptions() {
		Options options = new Options();
		@SuppressWarnings("static-access")
		Option option = OptionBuilder.withType(String.class).withArgName(JOB_ID).hasArg().isRequired()
				.withDescription("ObjectId for config object").create(JOB_ID);
		options.addOption(option);
		return options;
	}

	/**
	 * Sets the job status to completed or failed, stores a matching success or failure
	 * notification for the source, then records the end time.
	 */
	private void endJob(boolean status) {
		Notification crawlNotification;
		if (status) {
			progressUtil.updateStatus(jobId, "completed");
			crawlNotification = new Notification(EVENT.SYSTEM, NOTIFICATION_JOB_TYPE.SOURCE_CRAWL, EVENT_MESSAGE.CRAWL_SUCCESS,
					new ObjectId(sourceId));
			LOGGER.info("\nCRAWLING:Done!\n");
		} else {
			progressUtil.updateStatus(jobId, "failed");
			crawlNotification = new Notification(EVENT.SYSTEM, NOTIFICATION_JOB_TYPE.SOURCE_CRAWL, EVENT_MESSAGE.CRAWL_FAILED,
					new ObjectId(sourceId));

		}
		NotificationHelper.addToMongo(crawlNotification);
		progressUtil.updateJobEndTime(jobId);
	}

	/**
	 * Marks the job running with a start time; main calls this before switchTables.
	 */
	private void startJob() {
		progressUtil.updateStatus(jobId, "running");
		progressUtil.updateJobStartTime(jobId);
	}

	/**
	 * Each of the six connection fields is required, and a missing one throws AssertionError
	 * naming it. The password is decrypted before use, and the connection is opened with "merge"
	 * as its label.
	 */
	private static DBConnection getDBConn(DBObject sourceObj, String jobId) {
		DBObject connObj = (DBObject) sourceObj.get("connection");
		if (connObj.containsField(DB_URL_OPTION)) {
			dbUrl = (String) connObj.get(DB_URL_OPTION);
		} else {
			throw new AssertionError("connection_string for job is not specified");
		}
		if (connObj.containsField(DB_TYPE)) {
			databaseType = (String) connObj.get(DB_TYPE);
		} else {
			throw new AssertionError("database for job is not specified");
		}
		if (connObj.containsField(DB_USER)) {
			dbUser = (String) connObj.get(DB_USER);
		} else {
			throw new AssertionError("username for job is not specified");
		}
		if (connObj.containsField(DB_PASSWORD)) {
			dbPassword = (String) connObj.get(DB_PASSWORD);
			dbPassword = IWUtil.decryptPassword(dbPassword);
		} else {
			throw new AssertionError("password for job is not specified");
		}
		if (connObj.containsField(DB_DRIVER)) {
			driver = (String) connObj.get(DB_DRIVER);
		} else {
			throw new AssertionError("driver_name for job is not specified");
		}
		if (connObj.containsField(DB_SCHEMA)) {
			dbSchema = (String) connObj.get(DB_SCHEMA);
		} else {
			throw new AssertionError("schema for job is not specified");
		}
		DBConnection dbConn = null;
		LOGGER.info("Calling ValidateSource");
		dbConn = new DBConnection(driver, dbUrl, dbUser, dbPassword, dbSchema, jobId, "merge");
		return dbConn;
	}
}
