/*
 * Merges pending incremental (CDC) data for every table of one source into that table's merged
 * data, running the tables in parallel on a fixed thread pool. execute loads the source and the
 * job's table list, submits one task per table, then waits on each result, runs the table's post
 * hook and marks the whole job passed or failed. Each task either moves append-only data straight
 * into the merged location or configures and runs a ParallelMergeExecutor, records ingest metrics
 * before and after, and updates the governor. For certain global job types a successful merge is
 * followed by a table switch. The fields jobId, sourceID, sourceName, progressUtil and sourceObj
 * are filled by execute or by the public runMerge overloads and read by every later step, so one
 * of those must run first.
 */
package milerix.discovery.incremental;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.eventhook.EventHookUtil;
import milerix.discovery.notification.NotificationSender;
import milerix.discovery.utils.CrawlUtils;
import milerix.discovery.utils.JobParameters;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.Governor;
import milerix.tools.config.IWConfigManager;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;
import milerix.tools.hadoop.hdfs.HDFSUtils;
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
import milerix.tools.security.authorization.AuthorizationUtil;
import milerix.tools.security.authorization.api.PolicyUtilsAPI;
import milerix.tools.timer.TaskTimer;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;
import milerix.tools.utils.IngestionFileSystemUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.util.ToolRunner;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CDCParallelMerge {
	private static final Logger LOGGER = LoggerFactory.getLogger(CDCParallelMerge.class.getName());
	/**
	 * Set from params by execute or the public runMerge overloads; the helper methods read this
	 * field rather than taking it as an argument.
	 */
	private String jobId = null;
	private String sourceID;
	/**
	 * Created per entry point; passJob and sendFailNotification use it for status and end time, so
	 * it must be non-null before either runs.
	 */
	private ProgressUtil progressUtil = null;
	JobParameters params = null;

	public static final String DB_USER = "username";
	public static final String DB_PASSWORD = "password";
	public static final String DB_DRIVER = "driver_name";
	public static final String DB_SCHEMA = "schema";
	public static final String DB_URL_OPTION = "connection_string";
	public static final String DB_TYPE = "database";
	public String dbUrl;
	public String databaseType;
	public String dbUser;
	public String dbPassword;
	public String driver;
	public String dbSchema;
	/**
	 * Passed on to partition registration, to the merge executor and to the post-merge switch, so
	 * all three treat partition directory names the same way.
	 */
	public boolean encodedPartition = false;
	private Boolean fullJoinMerge = null;
	/**
	 * One of MERGE, REORGANIZE or DELETE, derived once from the job parameters in the constructor.
	 */
	private String jobType = "MERGE";

	public static final String MERGE_JOB_TYPE = "MERGE";
	public static final String REORGANIZE_JOB_TYPE = "REORGANIZE";
	public static final String DELETE_JOB_TYPE = "DELETE";

	public CDCParallelMerge(JobParameters params, boolean encodedPartition) {
		this.params = params;
		// DELETE_ENTITY maps to DELETE, REORGANIZE to REORGANIZE, and anything else, including a
		// null job type, to MERGE.
		this.jobType = getJobType(params);
		this.encodedPartition = encodedPartition;
	}

	/**
	 * Reads ENCODE_PRIMARY_PARTITION from the global job object, defaulting to false when it is
	 * absent.
	 */
	public CDCParallelMerge(JobParameters params) {
		this(params, IngestionConfig.getBooleanFromSource(
				IngestionGlobalParams.getJobObject(), "ENCODE_PRIMARY_PARTITION", false));
	}

	public static void main(String[] args) throws Exception {
		ManifestUtil.printManifestFile();
		IWUtil.registerForShutDown(10);
		JobParameters params = new JobParameters(args);
		// The heartbeat job is started before the merge and shut down in finally, so it stops even
		// when execute throws.
		Job heartBeatJob = new Job(params.jobId);
		try {
			heartBeatJob.init();
			CDCParallelMerge merge = new CDCParallelMerge(params);
			merge.execute();
		} finally {
			heartBeatJob.shutdown();
		}
	}

	private String sourceName = null;

	/**
	 * Shared by all table tasks; loaded here by execute, or lazily by appendMerge and the merge
	 * runner when a public runMerge overload was the entry point.
	 */
	private BasicDBObject sourceObj;

	public boolean execute() throws IOException {
		return execute(new HashMap<String, Object>());
	}

	/**
	 * The map is handed unchanged to every table task as its thread properties, so callers can put
	 * keys such as reducer, fullJoinMerge or file-based-source there to steer every table's merge.
	 */
	public boolean execute(final HashMap<String, Object> map) throws IOException {
		boolean status = false;
		List<String> dataLakeTableNames = new ArrayList<>();
		ExecutorService executor = null;

		try {
			sourceID = params.sourceID;
			jobId = params.jobId;
			progressUtil = new ProgressUtil();
			// Logs in before any store or HDFS access, since every later step reads from them.
			if (AuthenticationUtil.isKerberosEnabled()) {
				AuthenticationUtil.loginWithDefaultKerberosCredentials(jobId, IWJob.JOB_TYPE.CRAWL.name());
			}
			sourceObj = (BasicDBObject) store.getObjectById("sources", new ObjectId(sourceID));
			sourceName = sourceObj.getString("name");
			final BasicDBList tablesToCrawl = IWUtil.getTableList(jobId);
			// Each table's share of an 80-point progress budget: with 4 tables, 80 / 4 = 20 per
			// table.
			double progressFactor = 80d / (double) tablesToCrawl.size();
			ProgressUtil.updateProgress(jobId, 10);
			final Boolean sourceMerge = params.sourceMerge;
			if (sourceMerge != null && sourceMerge.booleanValue()) {
				// When the merge is part of a source merge, each table gets half its share, so 4
				// tables get 10 each.
				progressFactor /= 2d;
			} else {
				progressUtil.updateJobStartTime(jobId);
			}
			// The pool size caps how many tables merge at once; any further tasks wait in the
			// executor's queue.
			executor = Executors.newFixedThreadPool(getNumberOfParallelTables());
			Map<DBObject, Future<Boolean>> futures = new HashMap<DBObject, Future<Boolean>>();

			final double progressFactorPerTable = progressFactor;
			ListIterator<Object> tableIterator = tablesToCrawl.listIterator();
			while (tableIterator.hasNext()) {
				final DBObject tableObj = (DBObject) tableIterator.next();
				final String tableName = (String) tableObj.get("table");
				// Collected before the merge runs so Impala metadata is invalidated for every
				// listed table, whether or not its merge succeeded.
				dataLakeTableNames.add(HiveUtils.cleanHiveTableName(tableName));
				futures.put(tableObj, executor.submit(new Callable<Boolean>() {

					@Override
					public Boolean call() throws Exception {
						// Uses the overload that updates the governor, so each table's merge
						// completion or failure is reported from inside its own thread.
						return runMerge(tableObj, sourceName, sourceMerge.booleanValue(), progressFactorPerTable, map);
					}
				}));
			}
			boolean atleastOneJobFailed = false;
			List<String> failureStms = new ArrayList<String>();
			// Entries come out in HashMap order, not table-list order; each get() blocks until
			// that table's task is done.
			for (Map.Entry<DBObject, Future<Boolean>> future : futures.entrySet()) {
				Future<Boolean> myFuture = future.getValue();
				DBObject tableObj = future.getKey();
				// A task that threw surfaces here as an ExecutionException, which goes to the
				// outer catch, fails the job and leaves the remaining futures unchecked.
				if ((future.getValue().get()) != true) {
					atleastOneJobFailed = true;
					failureStms.add(
							"merge for table " + future.getKey().get("name") + " failed!!. See logs for more info");
					// The post hook still runs for a failed table, told that the merge failed; its
					// own result is ignored because the job is already failing.
					runPostHook(tableObj, false);
				} else {
					// A successful merge can still fail the job if its post hook fails and the
					// configuration says post-hook failures count.
					if (!runPostHook(tableObj, true)) {
						atleastOneJobFailed = true;
					}
				}
			}
			if (atleastOneJobFailed) {
				for (String stmt : failureStms) {
					LOGGER.error(stmt);
				}
				// Failure messages are logged together after all tables finish, not as each one
				// fails.
				failJob();
			} else {
				passJob();
				status = true;
			}
		} catch (Exception e) {
			LOGGER.error("Error Occured due to " + e.getMessage(), e);
			failJob();
		} finally {
			// On every path, so the pool's threads don't keep the process alive after a task threw.
			if (executor != null) {
				executor.shutdownNow();
			}
			// Runs on both success and failure, after the pool is stopped, to reset HDFS
			// permissions for the crawled source.
			if (AuthorizationUtil.isAuthEnabled()) {
				PolicyUtilsAPI policyUtilsAPI = AuthorizationUtil.getPolicyUtils(jobId);
				policyUtilsAPI.setOwnerOnlyHDFSPermissionsForCrawl(sourceID, true);
			}
		}

		// Runs after the finally block, with status false for any failure path, so invalidation is
		// told whether the crawl failed.
		invalidateMetadataIfReq(dataLakeTableNames, false, status);
		return status;
	}

	/**
	 * Asks CrawlUtils to refresh Impala metadata for the given Hive table names in the source's
	 * schema. If that throws, the job fails only when failOnInvalidationFailure is set; otherwise
	 * the error is logged and added to the job summary.
	 */
	private void invalidateMetadataIfReq(List<String> dataLakeTableNames, boolean isFullLoad, boolean status) {
		try {
			String dataLakeSchema = HiveUtils.getHiveSchemaName(sourceObj);
			boolean hasCrawlFailed = !status;
			CrawlUtils.invalidateMetadataForImpala(dataLakeTableNames, false, hasCrawlFailed, dataLakeSchema,
					jobId, jobType);
		} catch (Exception e) {
			String message = "Failed to invalidate impala cache for tables: " + dataLakeTableNames;
			if (IWConfigManager.failOnInvalidationFailure()) {
				throw new IWException(message);
			}
			LOGGER.error("Failed to invalidate Impala cache due to ", e);
			ProgressUtil.addToJobSummary(jobId, IWJob.JOB_TYPE.CRAWL.name(), message);
		}
	}

	// A failing post hook only fails the job when configured to do so
	private boolean runPostHook(DBObject tableObj, boolean status) {
		// The hook always runs; the configuration decides only whether its result counts.
		Boolean eventHookStatus = EventHookUtil.runEventHook(tableObj, jobId, status);
		return IWConstants.FAIL_JOB_ON_POST_HOOK_FAILURE ? eventHookStatus : true;
	}

	/**
	 * Uses the job parameter maxParallelEntities when it is positive, otherwise the configured
	 * source ingest parallelism. For example, maxParallelEntities of 0 falls through to the
	 * configured value.
	 */
	private int getNumberOfParallelTables() {
		int numParallelEntities = 2;
		if (params.maxParallelEntities > 0) {
			numParallelEntities = params.maxParallelEntities;
		} else {
			numParallelEntities = IWConstants.sourceIngestParallelism;
		}
		return numParallelEntities;
	}

	private void passJob() {
		// Progress is set before status and end time, so the last progress step is recorded while
		// the job still shows as running.
		ProgressUtil.updateProgress(jobId, 10);
		progressUtil.updateStatus(jobId, "completed");
		progressUtil.updateJobEndTime(jobId);
	}

	private void failJob() {
		sendFailNotification();
	}

	/**
	 * Public overloads for merging a single table outside execute: each fills in defaults
	 * (progress factor 0, governor update on, empty thread properties) and ends in the overload
	 * below.
	 */
	public boolean runMerge(DBObject tableObj, boolean updateGovernor) {
		return runMerge(tableObj, 0, updateGovernor);
	}

	public boolean runMerge(DBObject tableObj, double progressFactor) {
		return runMerge(tableObj, progressFactor, true);
	}

	public boolean runMerge(DBObject tableObj, double progressFactor, boolean updateGovernor) {
		return runMerge(tableObj, progressFactor, updateGovernor, new HashMap<String, Object>());
	}

	public boolean runMerge(DBObject tableObj, double progressFactor, boolean updateGovernor,
			Map<String, Object> threadProps) {
		// Re-reads the ids and source name into the shared fields, because a direct caller may
		// never have run execute.
		sourceID = params.sourceID;
		jobId = params.jobId;
		progressUtil = new ProgressUtil();
		BasicDBObject sourceObj = (BasicDBObject) store.getObjectById("sources", new ObjectId(sourceID));
		sourceName = sourceObj.getString("name");
		// Direct single-table calls are never treated as part of a source merge.
		return runMerge(tableObj, sourceName, false, progressFactor, updateGovernor, threadProps);
	}

	private boolean runMerge(DBObject tableObj, String sourceName, boolean sourceMerge, double progressFactor,
			HashMap<String, Object> threadProps) {
		return runMerge(tableObj, sourceName, sourceMerge, progressFactor, true, threadProps);
	}

	private boolean runMerge(DBObject tableObjFromJob, String sourceName, boolean sourceMerge, double progressFactor,
			boolean updateGovernor, Map<String, Object> threadProps) {
		// tableObjFromJob is the table entry from the job's table list; tableObject is the stored
		// table document fetched by the same _id.
		ObjectId tableId = (ObjectId) tableObjFromJob.get("_id");
		DBObject tableObject = store.getObjectById("tables", tableId);
		boolean status = true;
		// Append-only tables skip the merge executor and have their CDC files moved straight into
		// the merged location, unless the caller marked the data as coming from a file-based
		// source.
		if (!threadProps.containsKey("file-based-source") && IWUtil.isAppendOnlyTable(tableObjFromJob)) {
			status = appendMerge(tableObjFromJob, jobId, sourceMerge, sourceID, sourceName, progressFactor,
					threadProps);
		} else if (!runMerge(tableObjFromJob, tableObject, sourceName, sourceMerge, progressFactor, threadProps,
				"REORGANIZE".equals(jobType) ? MERGE_JOB_TYPE : jobType)) {
			status = false;
		}
		if (updateGovernor) {
			// The governor hears the outcome of both the append path and the full merge path.
			tableMergeDeltaCompleted(tableId, status);
		} else {
			LOGGER.warn("Not updating governor for this merge.");
		}
		return status;
	}

	/**
	 * Records start metrics, registers any Hive partitions the new data needs, counts the CDC
	 * records, then moves the CDC directory tree into the merged location and records end metrics.
	 * Any Throwable is caught, recorded as a failed append and returned as false.
	 */
	private boolean appendMerge(DBObject tableObjFromJob, String jobId, boolean sourceMerge, String sourceID,
			String sourceName, double progressFactor, Map<String, Object> threadProps) {
		preAppend(tableObjFromJob, jobId, sourceMerge);
		ObjectId tableId = (ObjectId) tableObjFromJob.get("_id");
		FormatUtils formatUtils = FormatUtilsFactory.getFormatUtil(tableObjFromJob);
		long cdcRecordCount = 0;
		Path cdcLoc = null;
		FileSystem fs = null;
		try {
			// CDC data sits under a subdirectory named after the storage format in lower case.
			cdcLoc = new Path(getCDCLoc(tableId) + "/" + formatUtils.getFormatName().toLowerCase());
			fs = IngestionFileSystemUtil.getFileSystem(cdcLoc.toString());
			List<String> partitionCols = MergeUtils.getPartitionKey(tableObjFromJob, jobId);
			// Only tables with primary partition columns need new Hive partitions registered
			// before the move.
			boolean hasprimaryPartitions = !CollectionUtils.isEmpty(partitionCols);
			String tableName = (String) tableObjFromJob.get("origTableName");
			if(sourceObj == null) {
				sourceObj = (BasicDBObject) store.getObjectById("sources",
						new ObjectId(sourceID));
			}
			String dataLakeSchema = HiveUtils.getHiveSchemaName(sourceObj);
			Path fullCrawlLoc = new Path(IWPathUtil.getSourceTableMergedHivePath(tableId, formatUtils.getFormatName()));
			// The column type information is needed to add partitions.
			TypeInfo typeInfo = MergeUtils.getTypeInfo(fullCrawlLoc, cdcLoc, fs, formatUtils, tableId);
			if (hasprimaryPartitions) {
				// Starts the partition walk at depth 0 with no partition names collected yet.
				createNewPartitionsForAppend(cdcLoc, fullCrawlLoc, fs, partitionCols, tableName, encodedPartition, dataLakeSchema, typeInfo, new ArrayList<String>(), 0);
			}
			// Counted before the move so the number of inserted records reflects the whole CDC
			// batch.
			cdcRecordCount = formatUtils.getDirRecCount(cdcLoc, fs); // incremental data record count in cdc...
			// The move happens only after partitions are registered, so the moved files already
			// have Hive partitions pointing at them.
			HDFSUtils.recusriveDirMerge(cdcLoc, fullCrawlLoc, fs, jobId, jobId, "MERGE", true);
			postAppend(tableObjFromJob, jobId, true, sourceMerge, cdcRecordCount, formatUtils, cdcLoc, fs);
			return true;
		} catch (Throwable e) {
			// Success metrics are only written after the move returns; any throw before then
			// records the append as failed with whatever count was taken.
			postAppend(tableObjFromJob, jobId, false, sourceMerge, cdcRecordCount, formatUtils, cdcLoc, fs);
			LOGGER.error(ExceptionUtils.getStackTrace(e));
		}
		return false;
	}

	/**
	 * Walks the CDC directory tree one level per partition column, building the list of partition
	 * directory names, and at full depth adds a Hive partition if it does not already exist. For
	 * columns [a, b] with CDC directories p1/q1 and p1/q2, it checks partitions [p1, q1] and [p1,
	 * q2].
	 */
	private void createNewPartitionsForAppend(Path cdcPath, Path fullCrawlLoc, FileSystem fs,
			List<String> partitionColumns, String tableName, boolean encodedPartition,
			String hiveSchema, TypeInfo typeInfo, List<String> primaryPartitionNames, int index) throws FileNotFoundException, IOException, SQLException {
		// Reaching the end of the partition columns means primaryPartitionNames holds one name per
		// column.
		if (index == partitionColumns.size()) {
			if (!HiveUtils.partitionExists(hiveSchema, tableName,
					primaryPartitionNames.toArray(new String[primaryPartitionNames.size()]), jobId,
					IWJob.JOB_TYPE.CRAWL.name(), encodedPartition)) {
				// We need to add the partition..
				HiveUtils.addHivePartition(sourceID, hiveSchema, tableName, fullCrawlLoc, tableName, hiveSchema, fs, typeInfo, encodedPartition, partitionColumns,
						primaryPartitionNames);
			}
		} else {
			FileStatus[] fileStatuses = fs.listStatus(cdcPath);
			for (FileStatus fileStatus : fileStatuses) {
				Path path = fileStatus.getPath();
				// Copied per child so sibling directories do not share and grow one list.
				ArrayList<String> newPrimaryPartitionNames = new ArrayList<String>(primaryPartitionNames);
				newPrimaryPartitionNames.add(path.getName());
				// The matching merged-table path is built in step with the CDC path, so at the
				// leaf it points at the target partition directory.
				createNewPartitionsForAppend(path, new Path(fullCrawlLoc.toString() + "/" + path.getName()), fs, partitionColumns,
						tableName, encodedPartition, hiveSchema, typeInfo, newPrimaryPartitionNames, index + 1);
			}
		}
	}

	/**
	 * Writes end metrics for an append-only load, then updates the stored row count and watermarks
	 * according to whether the move succeeded.
	 */
	private void postAppend(DBObject tableObject, String jobId,
			boolean isSuccess, Boolean sourceMerge, long cdcBeforeCount, FormatUtils formatUtils, Path cdcLoc, FileSystem fs) {
		ObjectId tableId = (ObjectId) tableObject.get("_id");
		Map<String, Object> map = new HashMap<String, Object>();
		Date merge_end_time = new Date();
		map.put("merge_end_time", merge_end_time);
		map.put("ingest_status", isSuccess);
		// Every CDC record counts as inserted; an append never updates or deletes.
		map.put("records_inserted", cdcBeforeCount);
		map.put("records_updated", 0);
		map.put("records_deleted", 0);
		// The target total is computed as the stored count plus the CDC batch, before the stored
		// row count itself is updated below.
		map.put("total_records_in_target", IWUtil.getCurrentRowCount(tableId) + cdcBeforeCount);
		if (sourceMerge != null && sourceMerge) {
			// Duration is only recorded when running as part of a source merge, where the
			// pending_merges record holds the CDC timings.
			map.put("ingest_duration", calculateDuration(jobId, tableId.toString(), merge_end_time));
		}
		IWUtil.recordIngestMetrics(jobId, tableId.toString(), map);
		if (isSuccess) {
			// On success the last merged time and the CDC watermark advance, and the row count
			// grows by the full CDC batch.
			IWUtil.storeLastMergedTimeStamp(tableId);
			IWUtil.storeLastIngestedCDCWatermark(tableId);
			IWUtil.updateMongoRowCount(tableId.toString(), jobId, "MERGE", cdcBeforeCount, false);
		} else {
			long cdcAfterCount;
			try {
				// After a partial move, the records no longer in the CDC directory are those that
				// reached the target.
				cdcAfterCount = formatUtils.getDirRecCount(cdcLoc, fs);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			// Adds only the moved records, clamped at zero: with 1000 before and 400 still in CDC,
			// 600 are added.
			IWUtil.updateMongoRowCount(tableId.toString(), jobId, "MERGE", Math.max(0L, cdcBeforeCount - cdcAfterCount), false);
		}
	}

	/**
	 * Records the start metrics for an append-only load; the same fields as preJob but without the
	 * pending_merges record.
	 */
	private void preAppend(DBObject tableObjFromJob, String jobId, Boolean sourceMerge) {
		Map<String, Object> map = new HashMap<String, Object>();
		ObjectId tableId = (ObjectId) tableObjFromJob.get("_id");
		map.put("source_id", new ObjectId(sourceID));
		// The ingest type is merge only when sourceMerge is explicitly false; both null and true
		// give cdc+merge.
		if (sourceMerge != null && !sourceMerge) {
			map.put("ingest_type", "merge");
		} else {
			map.put("ingest_type", "cdc+merge");
		}
		map.put("ingest_status", false);
		map.put("merge_start_time", new Date());
		map.put("total_records_in_target", IWUtil.getCurrentRowCount(tableId));
		IWUtil.recordIngestMetrics(jobId, tableId.toString(), map);
	}

	/**
	 * Runs the full merge for one table: configures a ParallelMergeExecutor with paths, keys,
	 * partitions and reducer, runs it through ToolRunner, then records metrics and, on success,
	 * switches the table. Every Throwable is caught and turned into a false result, and a job
	 * summary line is written either way.
	 */
	private boolean runMerge(final DBObject tableObjFromJob, DBObject tableObject, String sourceName, boolean sourceMerge,
							 double progressFactor, final Map<String, Object> threadProps, String jobType) {
		ObjectId tableId = (ObjectId) tableObjFromJob.get("_id");

		TaskTimer timer = new TaskTimer();
		timer.start();

		boolean status = false;
		// Tables stored as text are skipped and reported as successful, without timing or the
		// final summary line.
		if (IWUtil.isTextStorageSelected(tableObject)) {
			ProgressUtil.addToJobSummary(params.jobId, IWJob.JOB_TYPE.CRAWL.name(),
					"Skipping " + jobType + " for table " + tableObject.get("origTableName"));
			return true;
		}

		ParallelMergeExecutor merge = new ParallelMergeExecutor();

		String tableName = null;
		try {
			List<String> partitionCols = MergeUtils.getPartitionKey(tableObjFromJob, jobId);
			boolean hasprimaryPartitions = !CollectionUtils.isEmpty(partitionCols);
			tableName = (String) tableObject.get("origTableName");
			ProgressUtil.addToJobSummary(params.jobId, IWJob.JOB_TYPE.CRAWL.name(),
					"Running " + jobType + " for table " + tableName);
			FormatUtils formatUtils = FormatUtilsFactory.getFormatUtil(tableObjFromJob);
			String cdcLoc = getCDCLoc(tableId) + "/" + formatUtils.getFormatName().toLowerCase();
			String fullCrawlLoc = IWPathUtil.getSourceTableMergedHivePath(tableId, formatUtils.getFormatName());
			String historyLoc = IWPathUtil.getSourceTableHistoryHivePath(tableId, formatUtils.getFormatName());
			String mergePreSwitch = IWPathUtil.getSourceTableMergePreSwitchHivePath(tableId,
					formatUtils.getFormatName());
			String historyPreSwitchLoc = IWPathUtil.getSourceTableHistoryPreSwitchHivePath(tableId,
					formatUtils.getFormatName());
			String deleteQueriesLoc = IWPathUtil.getSourceTableDeleteQueryPath(tableId);
			LOGGER.info(
					IWUtil.formatLogMessage("starting " + jobType + " for Table {} ", tableId.toHexString(), "tables"));

			if(sourceObj == null) {
				sourceObj = (BasicDBObject) store.getObjectById("sources",
						new ObjectId(sourceID));
			}
			merge.jobType = jobType;
			merge.deleteQuery = getDeleteQuery();
			merge.sourceObj = sourceObj;
			// Every HDFS location is given the IW_PREFIX before it reaches the executor.
			merge.cdcLoc = IWConstants.IW_PREFIX + cdcLoc;
			merge.fullCrawlLoc = IWConstants.IW_PREFIX + fullCrawlLoc;
			merge.historyLoc = IWConstants.IW_PREFIX + historyLoc;
			merge.mergePreSwitchLoc = IWConstants.IW_PREFIX + mergePreSwitch;
			merge.historyPreSwitchLoc = IWConstants.IW_PREFIX + historyPreSwitchLoc;
			merge.deleteQueriesLoc = IWConstants.IW_PREFIX + deleteQueriesLoc;
			merge.jobID = jobId;
			merge.tableId = tableId;
			merge.sourceId = sourceID;
			merge.tableName = tableName;
			merge.sourceName = sourceName;
			merge.hasPrimaryPartitions = hasprimaryPartitions;
			merge.hiveDBName = HiveUtils.getHiveSchemaName(sourceID);
			merge.partitionColumns = partitionCols;
			merge.naturalKeyCols = MergeUtils.getNaturalKeys(tableObjFromJob, params.jobId);
			// SCD type 2 is selected only by the exact value scd-2; any other value leaves it
			// false.
			merge.isSCD2 = "scd-2".equals(IWUtil.getSCDType(tableObjFromJob));
			String syncType = IWUtil.getSyncType(tableObjFromJob);

			boolean cvsIgnoreDuplicatesInMerge = IngestionConfig.getBooleanFromTable(
					IngestionGlobalParams.getJobObject(), tableId.toString(), "dup_ignored_in_merge", false);

			// When duplicates are to be ignored in merge and the caller supplied no reducer, the
			// dedupe reducer wins; a reducer passed in the thread properties always overrides that
			// setting.
			if (cvsIgnoreDuplicatesInMerge && (Class<? extends Reducer>) threadProps.get("reducer") == null) {
				merge.reducerImpl = QueryBasedDedupeReducer.class;
				LOGGER.info(Thread.currentThread().getName() + " reducer impl class  " + merge.reducerImpl);
			} else {
				// The full-join choice comes from the thread properties when given, otherwise from
				// MergeUtils; the reducer is the one given in the thread properties or, failing
				// that, one chosen by MergeUtils.
				merge.reducerImpl = getReducer(isFullJoinMerge(syncType, (Boolean) threadProps.get("fullJoinMerge")),
						syncType, (Class<? extends Reducer>) threadProps.get("reducer"));
			}

			merge.syncType = syncType;
			merge.progressFactor = progressFactor;
			merge.tableObj = tableObjFromJob;
			merge.numParallelMergeTasks = IWUtil.getNumParallelMergeTasks(tableObjFromJob);
			merge.numParallelInMemLoads = IWUtil.getNumParallelInMemLoads(tableObjFromJob);
			merge.isHistVwRequired = IWUtil.isHistoryViewRequired(tableObjFromJob);
			merge.formatUtils = formatUtils;
			merge.numberOfSecondaryPartitions = getNumSecondaryPartitions(tableObjFromJob);
			merge.isEncodedPrimaryPartition = encodedPartition;
			// Taken from the instance field, because the jobType parameter has already turned
			// REORGANIZE into MERGE.
			merge.isReorganizeJob = "REORGANIZE".equals(this.jobType) ? true : false;
			// Captured before the run so that only these CDC job ids are cleared from the table
			// after a successful merge.
			merge.pendingCDCJobIds = MergeUtils.getPendingCDCJobIds(tableId);
			merge.isDeleteJob = "DELETE".equals(jobType) ? true : false;
			// Start metrics are written before the executor runs, so merge_start_time covers only
			// the merge itself.
			preJob(jobId, tableId, sourceID, sourceMerge);
			// Starts at a non-zero code so that a run that throws is treated as a failed merge.
			int exitCode = 1;
			try {
				exitCode = ToolRunner.run(merge, new String[] {});
			} catch (Throwable ex) {
				LOGGER.error("Merge failed due to " + ex.getMessage(), ex);
			}
			if (exitCode == 0) {
				LOGGER.info(
						IWUtil.formatLogMessage("Merging for table {} succeeded", tableId.toHexString(), "tables"));
				// Any exception from postJob, including a failed switch, goes to the outer catch
				// and leaves status false even though the merge itself passed.
				postJob(jobId, sourceObj, sourceMerge, true, merge.mergeJobs, merge.pendingCDCJobIds, tableObject,
						tableObjFromJob, encodedPartition);
				status = true;
			} else {
				LOGGER.error(IWUtil.formatLogMessage("Merging for table {} failed", tableId.toHexString(), "tables"));
				// Failure metrics and notifications are still recorded for a failed merge; only
				// the switch and pending-CDC cleanup are skipped.
				postJob(jobId, sourceObj, sourceMerge, false, merge.mergeJobs, merge.pendingCDCJobIds, tableObject,
						tableObjFromJob, encodedPartition);
			}
		} catch (Throwable ex) {
			LOGGER.error("Failed to merge due to " + ex.getMessage(), ex);
		}

		timer.stop();

		LOGGER.debug(Thread.currentThread().getName() + " Seconds taken for merge of table " + tableName + ":"
				+ timer.getTaskDuration());

		ProgressUtil.addToJobSummary(jobId, IWJob.JOB_TYPE.CRAWL.name(),
				jobType + " " + (status ? "passed" : "failed") + " for " + tableName);
		return status;
	}

	private String getDeleteQuery() {
		return params.delete_query;
	}

	private String getCDCLoc(ObjectId tableId)
	{
		// The delete path is used only when the field matches the DELETE_ENTITY job type's string
		// form; any other job type reads the CDC path.
		if(jobType.equals(JobParameters.JobType.DELETE_ENTITY.toString()))
			return IWPathUtil.getSourceTableDeletePath(tableId);
		return IWPathUtil.getSourceTableCDCPath(tableId);
	}

	private String getJobType(JobParameters params) {
		if (params.jobType != null && params.jobType.equals(JobParameters.JobType.DELETE_ENTITY)) {
			return DELETE_JOB_TYPE;
		}
		if (params.jobType != null && params.jobType.equals(JobParameters.JobType.REORGANIZE)) {
			return REORGANIZE_JOB_TYPE;
		}
		return MERGE_JOB_TYPE;
	}

	private Class<? extends Reducer> getReducer(boolean fullJoinMerge, String syncType,
			Class<? extends Reducer> reducerImpl) {
		// A reducer given by the caller is used as is; MergeUtils is asked only when none was
		// given.
		if (reducerImpl == null) {
			reducerImpl = MergeUtils.getReducer(fullJoinMerge, syncType, params.jobId, sourceObj);
		}

		LOGGER.info(Thread.currentThread().getName() + " reducerimpl class  " + reducerImpl);

		return reducerImpl;
	}

	private int getNumSecondaryPartitions(DBObject tableObjFromJob) {
		return IWUtil.getNumberOfSecondaryPartitions(tableObjFromJob);
	}

	private boolean isFullJoinMerge(String syncType, Boolean fullJoinMerge) {
		// A null value means the caller did not decide, so the sync type and job decide instead.
		if (fullJoinMerge == null) {
			return MergeUtils.isFullJoinMerge(syncType, jobId);
		}
		return fullJoinMerge;
	}

	private void tableMergeDeltaCompleted(ObjectId tableId, boolean status) {
		if (status) {
			Governor.tableMergeDeltaCompleted(jobId, tableId.toString());
		} else {
			// The failure is reported with the job type from the global job object, not from this
			// instance.
			Governor.tableMergeDeltaFailed(jobId, tableId.toString(),
					IngestionGlobalParams.getJobObject().get("jobType").toString());
		}
	}

	/**
	 * Writes start metrics for a merge to both the pending_merges record and the ingest metrics.
	 * calculateDuration later reads merge_start_time back from pending_merges.
	 */
	private static void preJob(String jobId, ObjectId tableId, String sourceID, Boolean sourceMerge) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("source_id", new ObjectId(sourceID));
		if (sourceMerge != null && !sourceMerge) {
			map.put("ingest_type", "merge");
		} else {
			map.put("ingest_type", "cdc+merge");
		}
		map.put("ingest_status", false);
		map.put("merge_start_time", new Date());
		map.put("total_records_in_target", IWUtil.getCurrentRowCount(tableId));
		IWUtil.recordMetrics(jobId, tableId.toString(), map, "pending_merges");
		IWUtil.recordIngestMetrics(jobId, tableId.toString(), map);
	}

	/**
	 * Sums inserted, updated and deleted counts from the successful merge sub-jobs, records end
	 * metrics, sends the merge notification and, on success, moves the consumed CDC job ids into
	 * the pending_merges record before trying the switch.
	 */
	private static void postJob(String jobId, DBObject sourceObject, Boolean sourceMerge, boolean isSuccess,
			List<MapSideMerge> mergeJobs, Set<String> pendingCDCJobIds, DBObject tableObject, DBObject tableObjFromJob,
			boolean encodedPartition) {
		ObjectId tableId = (ObjectId) tableObject.get("_id");
		long recordsIngested = getInsertRecords(mergeJobs);
		long recordsUpdated = getUpdateRecords(mergeJobs);
		long recordsDeleted = getDeleteRecords(mergeJobs);
		Map<String, Object> pendingMergesMap = new HashMap<String, Object>();
		Date merge_end_time = new Date();
		pendingMergesMap.put("merge_end_time", merge_end_time);
		pendingMergesMap.put("ingest_status", isSuccess);
		pendingMergesMap.put("records_inserted", recordsIngested);
		pendingMergesMap.put("records_updated", recordsUpdated);
		pendingMergesMap.put("records_deleted", recordsDeleted);
		pendingMergesMap.put("total_records_in_target", IWUtil.getCurrentRowCount(tableId));
		if (sourceMerge != null && sourceMerge) {
			pendingMergesMap.put("ingest_duration", calculateDuration(jobId, tableId.toString(), merge_end_time));
		}
		Map<String, Object> mergeMetrics = new HashMap<String, Object>();
		// Copied before the $push is added, so the notification gets plain metrics without the
		// update operator.
		mergeMetrics.putAll(pendingMergesMap);

		if (isSuccess) {
			LOGGER.info("merge for table " + tableId + " is successfull. Removing pending cdc job ids");

			BasicDBList pendingCDCJobIdList = IWUtil.getBasicDbList(pendingCDCJobIds);
			// The consumed CDC job ids are removed from the table and pushed into the record's
			// pending_cdcs list in a single $push with $each.
			IWUtil.removePendingCDCJobIds(pendingCDCJobIdList, tableId);

			DBObject each = new BasicDBObject();
			each.put("$each", pendingCDCJobIdList);
			DBObject push = new BasicDBObject();
			push.put("pending_cdcs", each);
			pendingMergesMap.put("$push", push);
		}

		IWUtil.recordMetrics(jobId, tableId.toString(), pendingMergesMap, "pending_merges");

		NotificationSender notificationSender = new NotificationSender(jobId, isSuccess);
		notificationSender.sendMergeEventNotification(jobId, isSuccess, (String) tableObject.get("table"), tableId,
				mergeMetrics, "Merge for table '%s'");

		IWUtil.recordIngestMetrics(jobId, tableId.toString(), pendingMergesMap);
		// The switch runs last, after metrics and the notification are written, and only after a
		// successful merge. Its RuntimeException reaches the caller's catch and marks the table failed.
		if (isSuccess) {
			trySwitch(tableObject, tableObjFromJob, encodedPartition, sourceObject, jobId);
		}
	}

	private static void trySwitch(DBObject tableObject, DBObject tableObjFromJob, boolean encodedPartition,
			DBObject sourceObject, String jobId) {
		ObjectId tableId = (ObjectId) tableObject.get("_id");
		// Whether to switch depends on the global job object's job type, not on the MERGE,
		// REORGANIZE or DELETE value of the instance.
		String jobType = (String) IngestionGlobalParams.getJobObject().get("jobType");
		boolean shouldRunSwitch = shouldRunSwitch(jobType);
		LOGGER.info(
				(shouldRunSwitch ? "Running" : "Skipping") + " switch for table " + tableId + ":" + tableObject.get("origTableName"));
		if (shouldRunSwitch) {
			// The governor is told about the switch before it runs; a false result from the switch
			// becomes a RuntimeException for the caller.
			Governor.tableSwitchAfterMerge(jobId, tableId.toString());
			if (!PostMergeSwitch.switchTable(tableObject, tableObjFromJob, encodedPartition, 0, (BasicDBObject) sourceObject)) {
				throw new RuntimeException("Switching for " + tableObject.get("origTableName") + " failed");
			}
		}
	}

	/**
	 * Switching follows the merge only for these seven job types; any other value, including null,
	 * skips it.
	 */
	private static boolean shouldRunSwitch(String jobType) {
		Set<String> jobTypesToRunSwitch = new HashSet<String>();
		jobTypesToRunSwitch.add("source_cdc_merge");
		jobTypesToRunSwitch.add("source_structured_cdc_merge");
		jobTypesToRunSwitch.add("source_semistructured_cdc_merge");
		jobTypesToRunSwitch.add("source_stage_cdc_merge_tpt");
		jobTypesToRunSwitch.add("source_stage_cdc_merge_bcp");
		jobTypesToRunSwitch.add("delete_entity_records");
		jobTypesToRunSwitch.add("source_cdc");
		return jobTypesToRunSwitch.contains(jobType);
	}

	/**
	 * Only successful merge sub-jobs add to the count; a null list gives 0.
	 */
	private static long getInsertRecords(List<MapSideMerge> mergeJobs) {
		long count = 0l;
		if (mergeJobs == null) {
			return count;
		}
		for (MapSideMerge job : mergeJobs) {
			if (job.isSuccessFull) {
				count = count + job.insertedRecords;
			}
		}
		return count;
	}

	private static long getDeleteRecords(List<MapSideMerge> mergeJobs) {
		long count = 0l;
		if (mergeJobs == null) {
			return count;
		}
		for (MapSideMerge job : mergeJobs) {
			if (job.isSuccessFull) {
				count = count + job.deletedRecords;
			}
		}
		return count;
	}

	/**
	 * Reads the CDC timings and merge start from the pending_merges record for this job and table,
	 * and returns whole seconds of CDC time plus merge time. With 90500 ms of CDC and 30000 ms of
	 * merge, (90500 + 30000) / 1000 = 120 after integer truncation.
	 */
	private static long calculateDuration(String jobId, String tableId, Date merge_end_time) {
		DBObject query = new BasicDBObject();
		query.put("job_id", new ObjectId(jobId));
		query.put("table_id", new ObjectId(tableId));
		DBObject metrics = store.findOne("pending_merges", query);
		Date cdc_start_time = (Date) metrics.get("cdc_start_time");
		Date cdc_end_time = (Date) metrics.get("cdc_end_time");
		Date merge_start_time = (Date) metrics.get("merge_start_time");
		long cdcDuration = cdc_end_time.getTime() - cdc_start_time.getTime();
		long mergeDuration = merge_end_time.getTime() - merge_start_time.getTime();
		return (cdcDuration + mergeDuration) / 1000;
	}

	/**
	 * Counts updated records the same way as getInsertRecords: successful sub-jobs only, and 0 for
	 * a null list.
	 */
	private static long getUpdateRecords(List<MapSideMerge> mergeJobs) {
		long count = 0l;
		if (mergeJobs == null) {
			return count;
		}
		for (MapSideMerge job : mergeJobs) {
			if (job.isSuccessFull) {
				count = count + job.updatedRecords;
			}
		}
		return count;
	}

	private void sendFailNotification() {
		// The notification is stored against the source, not a single table, since one failure
		// fails the whole job.
		Notification crawlNotification = new Notification(EVENT.SYSTEM, NOTIFICATION_JOB_TYPE.SOURCE_CRAWL,
				EVENT_MESSAGE.CRAWL_FAILED, new ObjectId(sourceID));
		NotificationHelper.addToMongo(crawlNotification);
		// The status and end time are written after the notification is stored; progressUtil must
		// already exist here.
		progressUtil.updateStatus(jobId, "failed");
		progressUtil.updateJobEndTime(jobId);
	}
}
