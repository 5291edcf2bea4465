/*
 * Runs the ingestion of one source table, or of one chunk of it, for either a full load or a CDC
 * delta, and reports the outcome as a Boolean from call(). call() drives the flow: it imports rows
 * into staging directories, optionally converts staged CSV, JSON or ECB files into the lake format
 * through TextCrawlMR jobs, then creates or refreshes Hive tables and views, and finally records
 * ingest metrics, Governor state and notifications. The constructors derive the target
 * directories, table names and flags from the job's table object and the parameter map. The later
 * steps read those fields and pass an integer status between them, where 0 means success.
 * Timestamps written to the pending_stage_processes collection after an import are how the later
 * conversion step finds which staged directories still need converting.
 */
package milerix.discovery.dbcrawler.rdbms.utils;

import com.google.common.base.Throwables;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import milerix.discovery.filecrawler.generic.CrawlHelperFactory;
import milerix.discovery.filecrawler.generic.mapreduce.DataRestructure;
import milerix.discovery.filecrawler.generic.mapreduce.TextCrawlMR;
import milerix.discovery.incremental.CDCParallelMerge;
import milerix.discovery.metadata.ECBAgentSource;
import milerix.discovery.notification.NotificationSender;
import milerix.discovery.schemachange.SchemaSynchronizer;
import milerix.discovery.utils.CrawlUtils;
import milerix.discovery.utils.JobParameters;
import milerix.discovery.utils.QueryUtils;
import milerix.discovery.utils.TaskListExecutor;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.Governor;
import milerix.tools.cloud.AuthUtil;
import milerix.tools.config.ECBIngestionUtil;
import milerix.tools.config.IWConf;
import milerix.tools.config.IWConfigManager;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;
import milerix.tools.hadoop.conf.IWConfiguration;
import milerix.tools.hadoop.hdfs.HDFSUtils;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.hive.DataLakeMetadata;
import milerix.tools.hive.HiveUtils;
import milerix.tools.mongodb.store;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.security.authentication.AuthenticationUtil;
import milerix.tools.timer.TaskTimer;
import milerix.tools.utils.Bzip2CompressionUtil;
import milerix.tools.utils.Chunk;
import milerix.tools.utils.CreateTableUtils;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;
import milerix.tools.utils.IngestionFileSystemUtil;
import milerix.tools.utils.MergeOnReadUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Workers compare equal by chunk, CDC mode and table id, so two workers for the same table, chunk
 * and mode are interchangeable in hash-based collections.
 */
public class CrawlWorkerThread implements Callable<Boolean> {

	/**
	 * Read from the table's "create_dup_err_table" setting with a default of false; when true,
	 * createHiveObjects also builds a "<table>_error" table partitioned by iw_job_id.
	 */
	private final Boolean isDuplicatesErrorVwReq;
	private final ObjectId tableId;
	private final DBObject tableObjectFromJob;
	private final Map<String, String> sqoopParams;
	private final DBImport si;
	/**
	 * Set only by crawlData on the DB2 cdc-agent or TPT/BCP CDC branch, to the last element of the
	 * target directory; stays null on every other path.
	 */
	private String timestamp = null;
	private ProgressUtil progressUtil;
	private boolean isCDC;
	private final JobParameters params;
	/**
	 * Null for a whole-table run. A non-null chunk turns on append mode, per-chunk status updates,
	 * chunk count validation and the chunk_col/chunk_val metric keys.
	 */
	private Chunk chunk;
	private final DBObject sourcesObj;
	/**
	 * High watermark for the load. For CDC an empty value makes call() skip the fetch and report
	 * no records; crawlData sets it to null for full-load SybaseIQ cdc-log tables before storing
	 * the offset.
	 */
	private String loadTime = null;
	/**
	 * Together with firstChunkBatch this limits start-time updates in crawlData to non-chunk loads
	 * or the first batch of chunks, so later batches do not move the table's watermark.
	 */
	private boolean isChunkLoad = false;
	private boolean firstChunkBatch = false;
	private final SchemaSynchronizer ss;
	private final DBObject tablesObj;
	private String tableName = null;
	private String origTableName = null;
	private String cdcTableName = null;
	private String realTimeViewName = null;
	private boolean enable_schema_sync = false;
	/**
	 * Share of overall job progress this worker adds in updateProgress and hands to schema sync
	 * and CDC merge; see calculateProgressFactor for how it is split.
	 */
	private double progressFactor = 0.0;
	private final DBObject confObject;
	private final String syncType;
	/**
	 * Starts as the "mrJobName" parameter. crawlCSV and crawlECBFiles replace it with the
	 * conversion job name on full loads, and postJob runs after them, so the retrieved-record
	 * lookup then uses the conversion job's name.
	 */
	private String mrJobName;
	/**
	 * MD5 hex of the initial job name, fixed in the constructor, so the target paths built from it
	 * do not change when mrJobName is later renamed.
	 */
	private final String jobNameHash;
	/**
	 * True only when the chunk constructor received a non-null chunk; it selects append-style
	 * target directories and skips the temp-to-original rename in postCrawlData.
	 */
	private boolean isAppend;
	private String targetDir;
	private String updateDir;
	/**
	 * Same as targetDir except that the TPT/BCP flag is always passed as false, so chunk appends
	 * read from the non-TPT layout.
	 */
	private String hiveDir;
	private int newLogFileSequenceNumber;
	private final Logger LOGGER = LoggerFactory.getLogger(CrawlWorkerThread.class.getName());
	private FormatUtils formatUtils;
	/**
	 * Number of pooled connections held for this table, taken from "iw_noMappers" (default 1); the
	 * same count is released on the early reorg exit and in call()'s finally block.
	 */
	private int numConnectionForTable=1;
	private ConnectionPool connectionPool=null;
	private boolean isEncodePartition = false;
	private final FileSystem fs;
	private String insertDir;
	/**
	 * True only for DB2 CDC with sync type "cdc-agent"; that mode stages JSON dumps that crawlJson
	 * converts instead of merging CSV output.
	 */
	private boolean isSqdataLogBased;

	public Chunk getChunk() {
		return chunk;
	}

	/**
	 * Field setup order matters: enable_schema_sync must be set before calculateProgressFactor,
	 * and progressFactor before the SchemaSynchronizer is built, because each later step reads the
	 * earlier field.
	 */
	public CrawlWorkerThread(ObjectId tableId, DBObject tableObjectFromJob, Map<String, String> sqoopParams, DBImport si,
			ProgressUtil progressUtil, boolean isCDC, JobParameters params,
			DBObject sourcesObj, String loadTime, ConnectionPool connectionPool, FileSystem fs) {
		this.tableId = tableId;
		this.tableObjectFromJob = tableObjectFromJob;
		this.sqoopParams = sqoopParams;
		this.fs = fs;
		// Integer.parseInt throws NumberFormatException if "iw_noMappers" is present but not
		// numeric, which aborts construction.
		if(sqoopParams.containsKey("iw_noMappers")) 
			numConnectionForTable = Integer.parseInt(sqoopParams.get("iw_noMappers"));
		this.connectionPool = connectionPool;
		this.si = si;
		this.progressUtil = progressUtil;
		this.isCDC = isCDC;
		this.params = params;
		this.sourcesObj = sourcesObj;
		this.loadTime = loadTime;

		// Loads the stored table record and then overlays the job's post_hook_script on it, so the
		// job's value (even null) replaces the stored one in this in-memory copy.
		this.tablesObj = store.getObjectById("tables", tableId);
		DBObject postHookObj = (DBObject) tableObjectFromJob
				.get("post_hook_script");
		tablesObj.put("post_hook_script", postHookObj);

		this.confObject = (DBObject) tableObjectFromJob.get("ingestion_configuration");
		// The ingestion configuration and its sync_type are dereferenced directly, so both must be
		// present in the job's table object or construction fails with a NullPointerException.
		this.syncType = (String) confObject.get("sync_type");
		this.tableName = (String) tableObjectFromJob.get("table");
		// For CDC on "cdc-ogg" the source name comes from ogg_captured_instance_name; in every
		// other case it is the job's origTableName.
		this.origTableName = syncType.equalsIgnoreCase("cdc-ogg") && isCDC ? (String) confObject.get("ogg_captured_instance_name") : (String) tableObjectFromJob.get("origTableName");
		this.cdcTableName = MergeOnReadUtils.getCDCTableName(tableName);
		this.realTimeViewName = MergeOnReadUtils.getRealtimeViewName(tableName);

		this.enable_schema_sync = CrawlUtils.isSchemaSyncEnabled(tableObjectFromJob);
		this.progressFactor = calculateProgressFactor();
		this.mrJobName = sqoopParams.get("mrJobName");
		String lsn = sqoopParams.get("newLogFileSequenceNumber");
		// A missing or empty sequence number becomes 0; a non-empty value is parsed and must be
		// numeric.
		if(!StringUtils.isEmpty(lsn))
			this.newLogFileSequenceNumber = Integer.parseInt(sqoopParams.get("newLogFileSequenceNumber"));
		else
			this.newLogFileSequenceNumber = 0;
		this.jobNameHash = DigestUtils.md5Hex(mrJobName);
		this.isSqdataLogBased = params.databaseType.equalsIgnoreCase("DB2") && isCDC && syncType.equalsIgnoreCase("cdc-agent");
		// Directories computed here assume isAppend is false; the chunk constructor recomputes
		// them once isAppend is known.
		this.targetDir = IWUtil.getTargetDir(tableId, params.jobId, false, jobNameHash, params.isTPTorBCP, isCDC, isSqdataLogBased);
		this.hiveDir = IWUtil.getTargetDir(tableId, params.jobId, false, jobNameHash, false, isCDC, isSqdataLogBased);
		this.updateDir = IWUtil.getUpdateDeltaTargetDir(tableId, params.jobId, "updates", isCDC);
		this.insertDir = IWUtil.getUpdateDeltaTargetDir(tableId, params.jobId, "inserts", isCDC);
		this.formatUtils = FormatUtilsFactory.getFormatUtil(tableObjectFromJob);
		// Partition encoding comes from the job-level ENCODE_PRIMARY_PARTITION flag, default
		// false, and is passed to every conversion and table creation below.
		this.isEncodePartition = IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "ENCODE_PRIMARY_PARTITION", false);
		this.ss = new SchemaSynchronizer(params, progressUtil, progressFactor, isEncodePartition);
		this.isDuplicatesErrorVwReq = IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "create_dup_err_table", false);
		// Writes the load time into the caller's parameter map as "bq_high_watermark", so the
		// change is visible to anyone else holding that map.
		if("BIGQUERY".equalsIgnoreCase(params.databaseType) && StringUtils.isNotBlank(loadTime))
			sqoopParams.put("bq_high_watermark", loadTime);
	}

	/**
	 * Splits the job's progress share among the stages this worker will report. With
	 * params.progressFactor 0.9: CDC with source merge gives 0.3 when schema sync is on and 0.45
	 * when off; CDC without source merge gives 0.45 with schema sync and 0.9 without; full loads
	 * keep 0.9.
	 */
	public double calculateProgressFactor() {
		if(isCDC) {
			if(params.sourceMerge) {
				return enable_schema_sync ? params.progressFactor/3 : params.progressFactor/2;
			} else {
				return enable_schema_sync ? params.progressFactor/2 : params.progressFactor;
			}
		}
		return params.progressFactor;
	}

	public DBObject getTablesObj() {
		return tablesObj;
	}

	/**
	 * Chunk-aware constructor: it runs the base constructor, then sets the chunk flags and
	 * rebuilds the target, Hive, update and insert directories, because isAppend is only known
	 * after the chunk is assigned.
	 */
	public CrawlWorkerThread(ObjectId tableId, DBObject tableObjectFromJob,
			Map<String, String> sqoopParams, DBImport si,
			ProgressUtil progressUtil, boolean isCDC, JobParameters params,
			DBObject sourcesObj, Chunk chunk, String loadTime,
			boolean isChunkLoad, boolean firstChunkBatch, ConnectionPool connectionPool, FileSystem fs) {
		this(tableId, tableObjectFromJob, sqoopParams, si, progressUtil, isCDC, params,
				sourcesObj, loadTime, connectionPool, fs);
		this.chunk = chunk;
		this.isChunkLoad = isChunkLoad;
		this.firstChunkBatch = firstChunkBatch;
		this.isAppend = this.chunk != null;
		this.isSqdataLogBased = params.databaseType.equalsIgnoreCase("DB2") && isCDC && syncType.equalsIgnoreCase("cdc-agent");
		// Recomputed with the real isAppend so chunk runs write into append-specific directories.
		this.targetDir = IWUtil.getTargetDir(tableId, params.jobId, isAppend, jobNameHash, params.isTPTorBCP, isCDC, isSqdataLogBased);
		this.hiveDir = IWUtil.getTargetDir(tableId, params.jobId, isAppend, jobNameHash, false, isCDC, isSqdataLogBased);
		this.updateDir = IWUtil.getUpdateDeltaTargetDir(tableId, params.jobId, "updates", isCDC);
		this.insertDir = IWUtil.getUpdateDeltaTargetDir(tableId, params.jobId, "inserts", isCDC);
	}


	/**
	 * Returns the result of postJob, except that when the crawl was not marked complete but the
	 * status is 0, it returns true regardless of postJob. Exceptions from the try block are
	 * wrapped in IWException and rethrown after the finally block has released connections and
	 * recorded metrics.
	 */
	@Override
	public Boolean call() {
		boolean jobStatus=false;


		// Leaves before the try block, so the connections must be released here explicitly; the
		// finally block below is not reached on this path.
		if (isCDC
				&& DataRestructure.isReorgRequired(tablesObj, tableObjectFromJob,
						new ObjectId(params.jobId), sourcesObj)) {
			ProgressUtil
			.addToJobSummary(params.jobId, "Ingestion",
					"Please run restructuring for table " + origTableName
					+ " to proceed with cdc ");
			connectionPool.releaseConnections(numConnectionForTable);
			return false;
		}
		LOGGER.debug(
				Thread.currentThread().getName() + " Start.");
		// Status code shared across the stages: 0 means success and any other value failure.
		AtomicInteger retVal = new AtomicInteger(0);
		// Passed to the Hive table helpers so tables are dropped and recreated;
		// postFormatConversion and postCrawlData only change their own copy of it for successful
		// chunks.
		boolean dropAndCreate = true;
		TaskTimer timer = new TaskTimer();
		timer.start();
		Date startTime = new Date(System.currentTimeMillis());
		// Captured before crawlData runs so it can compare the stored CDC value with the new load
		// time to tell an ad hoc CDC run from a regular one.
		String currCDCStartTime = (String) tablesObj
				.get("last_ingested_cdc_value");
		boolean isCrawlCompleted = false;
		// Shared parameter map is updated in place with the sync type and path/record processor
		// names that the import and CSV conversion steps read back.
		sqoopParams.put("syncType", syncType);
		sqoopParams.put("--iw-path-processor",si.getPathProcessor(syncType, params.isTPTorBCP));
		sqoopParams.put("--iw-record-processor",si.getRecordProcessor(syncType, params.isTPTorBCP));
		// Oracle tables replace the record processor with one that also takes the
		// date-to-timestamp mapping from the configuration.
		if(si.getDBType().equalsIgnoreCase("ORACLE")) {
			boolean mapDateToTimestamp = QueryUtils.getOracleMapDateToTimestamp(confObject);
			sqoopParams.put("--iw-record-processor",si.getRecordProcessor(syncType, params.isTPTorBCP, mapDateToTimestamp));
		}
		try {
			retVal.set(0);
			if (params.fetchData) {
				boolean canCrawl = true;
				// A chunk that is not eligible for crawling skips the fetch but still reaches the
				// completion check with status 0.
				if (chunk != null) {
					canCrawl = IWUtil.canCrawl(chunk.getChunkValue(), tableId);
				}
				if (canCrawl) {
					LOGGER.debug("Load time "+loadTime);
					// Writes the start-of-ingest metrics entry with zero deleted records before
					// any data moves.
					preJob(startTime, 0);
					// A CDC run with no load time has nothing new to fetch; it is treated as
					// success and only a summary line is written.
					if(isCDC && StringUtils.isEmpty(loadTime)) {
						retVal.set(0);
						ProgressUtil.addToJobSummary(params.jobId, "Ingestion", "No records found for table: " + tableName);
					}
					else {
						retVal.set(crawlData(
								startTime, currCDCStartTime, dropAndCreate));
					}
				}
				// Marks the crawl complete only for a successful non-TPT/BCP run that is not DB2
				// "cdc-agent"; those two modes finish in the conversion step below instead.
				if (!params.isTPTorBCP && retVal.get() == 0 && (!params.databaseType.equalsIgnoreCase("DB2") || !isCDC || !syncType.equalsIgnoreCase("cdc-agent")))
					isCrawlCompleted = true;
			}
			// DB2 "cdc-agent" CDC always goes through conversion because its staged output is
			// JSON, even when convertToHiveFormat is off.
			boolean convertToHiveFormatTable = params.convertToHiveFormat || (isCDC && params.databaseType.equalsIgnoreCase("DB2") && syncType.equalsIgnoreCase("cdc-agent"));
			if (retVal.get() == 0 && convertToHiveFormatTable) {
				boolean convertToHiveFormat = true;
				if (chunk != null) {
					convertToHiveFormat = IWUtil
							.convertToHiveFormat(chunk.getChunkValue(), tableId);
				}
				if (convertToHiveFormat) {
					// Governor stage moves happen only for whole-table, non-DB2 runs that fetched
					// data, so chunk runs and DB2 runs leave the stage unchanged here.
					if(params.fetchData && chunk == null && !params.databaseType.equalsIgnoreCase("DB2")) {
						if (!isCDC) {
							Governor.tableCrawlAfterStage(params.jobId,
									tableId.toHexString());
						} else {
							Governor.tableFetchAfterStage(params.jobId,
									tableId.toHexString());
						}
					}
					// For a TPT/BCP full load with no load time the full-load directory is created
					// up front so later steps find it even if nothing was written.
					if (!isCDC && params.isTPTorBCP && StringUtils.isEmpty(loadTime)) {
						fs.mkdirs(new Path(IWPathUtil.getSourceTableTPTFullLoadPath(tableId)));
					}
					List<Integer> hiveFormatConversionResults = null;					
					// Checks run in order: ECB sources first, then DB2 "cdc-agent" JSON, then CSV
					// when text storage is not selected; text storage skips conversion with a
					// single success result.
					if (params.isECBSource()) {
						hiveFormatConversionResults = crawlECBFiles();
					}
					else if(params.databaseType.equalsIgnoreCase("DB2") && syncType.equalsIgnoreCase("cdc-agent")) {
						hiveFormatConversionResults = crawlJson();
					}
					else if(!IWUtil.isTextStorageSelected(tablesObj)) {
						hiveFormatConversionResults = crawlCSV();
					}
					else {
						hiveFormatConversionResults = new ArrayList<>();
						hiveFormatConversionResults.add(0);
					}
					boolean isHiveFormatConversionSuccessfull = true;
					// Any non-zero job result fails the conversion; an empty result list, as
					// crawlJson returns for non-CDC runs, counts as success.
					for(int result: hiveFormatConversionResults) {
						if(result != 0) isHiveFormatConversionSuccessfull = false;
					}
					if(isHiveFormatConversionSuccessfull)
						retVal.set(0);
					else retVal.set(1);
					retVal.set(postFormatConversion(retVal,dropAndCreate));
					isCrawlCompleted = true;
				}
			}
		} catch (Exception ex) {
			LOGGER.error(
					"Error during table crawl due to " + ex.getMessage(), ex);
			retVal.set(1);
			throw new IWException(ex);
		} finally {
			connectionPool.releaseConnections(numConnectionForTable);
			// Successful full loads write a second pre-job metrics entry whose records_deleted
			// value is the table's current row count.
			if (!isCDC){
				if(retVal.get() == 0) {
					preJob(startTime, IWUtil.getCurrentRowCount(tableId));
				}
			}
			jobStatus = postJob(startTime, retVal.get() == 0);
			
			// The maximum log sequence number and, for non-ECB sources, the maximum batch id are
			// stored only after a completed crawl, so a failed or partial run leaves them
			// unchanged.
			if(isCrawlCompleted) {
				IWUtil.updateMaxLogSequenceNumber(tableId.toHexString(), newLogFileSequenceNumber);
				if(!params.isECBSource())
					IWUtil.updateMaxBatchId(tableId.toHexString(), sqoopParams.get("maxBatchId"), isCDC);
			} else if(retVal.get() == 0 ){
				jobStatus = true;
			}
			
			timer.stop();
		}
		if(isCrawlCompleted) {
			LOGGER.debug(IWUtil.formatLogMessage(
					Thread.currentThread().getName()
					+ " Seconds taken for table {} : " + timer.getTaskDuration(),
					tableId.toHexString(), "tables"));
		}
		return jobStatus;
	}

	/**
	 * Converts each pending JSON dump for the table into the lake format, oldest timestamp first,
	 * appending into the Hive target directory. A timestamp's source directory, pending entry and
	 * local data file are removed only after its conversion returns 0, so failed ones stay
	 * pending. Non-CDC runs return an empty list.
	 */
	private List<Integer> crawlJson() {
		ProgressUtil.addToJobSummary(params.jobId, "Converting the "+tableName+" json dump from agent to " + formatUtils.getFormatName());
		List<Integer> results = new ArrayList<>();
		String jobName = tableName;
		boolean deleteSource = true;
		String jsonSourcePath = IWPathUtil.getSourceTableSqdataCDCPath(tableId);
		LOGGER.info("JsonSourcePath : " + jsonSourcePath);
		String hiveTargetDir = IWUtil.getHiveTargetDir(tableId, params.jobId, isAppend, jobNameHash, isCDC);
		CrawlHelper nativeCrawlHelper = null;
		// Only DB2 gets the native JSON crawl helper; other database types pass null to
		// TextCrawlMR.
		if(params.databaseType.equalsIgnoreCase("DB2")) {
			LOGGER.info("native CrawlHelper is initialized : SqdataJsonCrawlHelper");
			nativeCrawlHelper = CrawlHelperFactory.getSqdataJsonCrawlHelper();
		}
		try {
			if (isCDC) {					
				String pathProcessor = sqoopParams.get("--iw-path-processor");
				String recordProcessor = "milerix.tools.filecrawler.generic.mapreduce.SqdataCDCRecordProcessor";
				// The file system is resolved from the source path itself, so it may differ from
				// the worker's fs field.
				FileSystem fs = IngestionFileSystemUtil.getFileSystem(jsonSourcePath);
				LOGGER.info("Json path : "+jsonSourcePath);
				Path src = new Path(jsonSourcePath);
				// No staging directory means nothing is pending, which is reported as one
				// successful result.
				if (!fs.exists(src)) {
					LOGGER.info(String.format("%s Conversion :  Source directory does not exist so exiting",formatUtils.getFormatName()));
					results.add(0);
				} else {
					List<String> timestamps = getMongoEntriesForPendingStageProcess(tableId);
					for (String timestamp : timestamps) {
						String jsonSourcePathWithTimeStamp = jsonSourcePath + "/" + timestamp;
						// A pending entry without its directory aborts the loop with an exception,
						// leaving later timestamps unconverted.
						if (!fs.exists(new Path(jsonSourcePathWithTimeStamp))) {
							throw new IWException("Could not find directory: "
									+ jsonSourcePathWithTimeStamp + " but timestamp was found in mongo");
						}
						String conVjobName = jobName + " delta "+ formatUtils.getFormatName()+" Conversion";
						 TextCrawlMR gc = new TextCrawlMR(jsonSourcePathWithTimeStamp,
								hiveTargetDir, tablesObj, sourcesObj, params.jobId,
								conVjobName, deleteSource,pathProcessor,recordProcessor, nativeCrawlHelper, isEncodePartition);
						// Append mode keeps output from earlier timestamps in the target directory
						// instead of replacing it.
						gc.setAppend(true);
						int convRes = gc.run(new String[] {});
						results.add(convRes);
						if (convRes == 0) {
							ProgressUtil.addToJobSummary(params.jobId, "Conversion from json to "+formatUtils.getFormatName()+" for "+tableName+" is succesfull");
							cleanUp(fs,timestamp,jsonSourcePathWithTimeStamp); 
							cleanUpFiles(IWPathUtil.getTargetDataPathForSqdataTable(tableId.toHexString(), timestamp));
						}
					}
				}
			}
			return results;
		}catch (Exception e) {
			throw new IWException(e);
		}
	}
	
	/**
	 * Builds the Hive table over delimited text output, optionally bzip2-compresses the data, then
	 * adds the ziw_ingested_timestamp partition to the "<table>_materialized" table. Returns true
	 * only if table creation succeeded and, when bzip2 is used, compression finished.
	 */
	private boolean postFormatConversionForTextStorage(boolean dropAndCreate) throws IOException, SQLException {
		LOGGER.info("Creating hive table for table : " + tableName);
		String hivePath = IWPathUtil.getSourceTableTPTPath(tableId);
		String schemaName = HiveUtils.getHiveSchemaName(sourcesObj);
		
		// Per-table TPT settings with defaults of a double quote for enclosing, a backslash for
		// escaping and "|" as the delimiter.
		String encloseChar = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "tpt_file_enclose_char", "\"");
		String escapeQuoteDelimiterChar = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "tpt_file_quote_escape_char", "\\");
		String delimiter = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toHexString(), "tpt_delimiter", "|");
		String hiveZipPath = hivePath;
		
		// With any compression codec other than "none", the table points at the merged location:
		// ".../csv/x" becomes ".../merged/x".
		if(!IWConstants.CSV_COMPRESSION_CODEC.equalsIgnoreCase("none"))
			hiveZipPath = hivePath.replaceAll("/csv/", "/merged/");
		List<String> stmts = CreateTableUtils.getCreateHiveTableStatementForCSV(schemaName, tableId, delimiter, 
					encloseChar, escapeQuoteDelimiterChar, hiveZipPath, true, dropAndCreate, 0);

		boolean hiveTableSuccess = HiveUtils.createHiveTable(schemaName, tableName, stmts, params.jobId, IWJob.JOB_TYPE.CRAWL.name());
		LOGGER.info("Hive table creation status: " + hiveTableSuccess);
		
		boolean compressStatus = true;
		// For full loads the merged directory is moved to a temporary location before compressing
		// the csv path and deleted afterwards; CDC runs compress without that move.
		if(IWConstants.CSV_COMPRESSION_CODEC.equalsIgnoreCase("bzip2")) {
			String hiveTempPath = hiveZipPath.replaceAll("/merged/", "/merged_temp/");
			if(!isCDC)
				HDFSUtils.move(new Path(hiveZipPath), new Path(hiveTempPath), fs);
			compressStatus = false;
			LOGGER.info("Starting bzip2 compression on " + hivePath);
			// compressStatus only turns true when compressRecursive returns normally; any
			// exception is wrapped and rethrown rather than returned as false.
			try {
				Bzip2CompressionUtil.compressRecursive(hivePath);
				compressStatus = true;
			} catch(Exception e) {
				throw new IWException("Error while compressing files.", e);
			}
			if(!isCDC)
				HDFSUtils.delete(new Path(hiveTempPath), fs);
		}
		
		List<String> partitionCols = new ArrayList<>();
		partitionCols.add("ziw_ingested_timestamp");
		
		Map<String, Boolean> isPartitionColStringMap = new HashMap<>();
		isPartitionColStringMap.put("ziw_ingested_timestamp", true);
		
		List<String> addPartitionStatements = HiveUtils.addPartitionStmts(schemaName, tableName+"_materialized", partitionCols, hiveZipPath, isPartitionColStringMap, false, params.jobId); 
		HiveUtils.execStmts(params.jobId,"TPT CSV Crawl",addPartitionStatements);
		
		// The uncompressed csv directory is removed only when deletion is enabled and a
		// compression codec is in use, so the uncompressed data is kept when no codec is set.
		if(IWConstants.DELETE_CSV && !IWConstants.CSV_COMPRESSION_CODEC.equalsIgnoreCase("none"))
			HDFSUtils.delete(new Path(hivePath), fs);
		
		// Both flags are plain booleans computed above, so the bitwise AND just requires both to
		// be true.
		return hiveTableSuccess & compressStatus;
	}

	/**
	 * Returns 0 or 1 after conversion. Text storage goes straight to the text table build.
	 * Otherwise a successful run appends a chunk if present, records the chunk status, then either
	 * creates Hive objects for a full load or refreshes CDC partitions; a failed run marks the
	 * crawl failed and returns 1.
	 */
	private int postFormatConversion( AtomicInteger retVal, boolean dropAndCreate) throws IOException, SQLException {
		if (retVal.get() == 0 && IWConstants.isTextStorageEnabled && IWUtil.isTextStorageSelected(tablesObj)) {
			return postFormatConversionForTextStorage(dropAndCreate) ? 0 : 1;
		} else if(retVal.get() == 0) {
			retVal.set(appendIfNeeded(retVal.get()));
			if (chunk != null) {
				if (retVal.get() == 0)
					dropAndCreate = false;
				// The chunk status reflects the append result: "success" if it returned 0,
				// otherwise "data_fetch_complete" so the fetched data is not reported as failed.
				String chunkStatus = getChunkStatusAfterFormatConversion(retVal);
				IWUtil.updateChunkStatus(params.jobId,
						IWJob.JOB_TYPE.CRAWL.name(), tableId,
						chunk.getChunkValue(), 0, chunkStatus);
			}

			if (!isCDC) {
				if ((retVal.get() == 0) && !createHiveObjects(dropAndCreate)) {
					return 1;
				}
			} else if (!addNewPartitionsPostCDC()) {
					return 1;
			}
		}else {
			params.setCrawlStatus(false);
			return 1;
		}
		return 0;
	}
	
	/**
	 * Finishes a successful or failed import. TPT/BCP runs without conversion report Governor
	 * stage completion or failure here, because no conversion step follows. Any failure marks the
	 * crawl failed and returns 1; on success it appends chunks, records the chunk status, renames
	 * the temp target and builds Hive objects for full loads, or refreshes CDC partitions.
	 */
	private int postCrawlData(AtomicInteger retVal, boolean dropAndCreate)
			throws IOException {
		// Recomputed locally with the same rule as the field.
		boolean isSqdataLogBased = params.databaseType.equalsIgnoreCase("DB2") && isCDC && syncType.equalsIgnoreCase("cdc-agent");
		if (params.isTPTorBCP && !params.convertToHiveFormat) {
			if (retVal.get() == 0) {
				if (isCDC) {
					Governor.tableStageDeltaCompleted(params.jobId,
							tableId.toHexString());
				} else if (chunk == null) {
					Governor.tableStageDataCompleted(params.jobId,
							tableId.toHexString());

				}

			} else {

				if (isCDC) {

					Governor.tableStageDeltaFailed(params.jobId,
							tableId.toHexString(),
							IngestionGlobalParams.getJobObject().get("jobType")
							.toString());
				} else if (chunk == null) {

					Governor.tableStageDataFailed(params.jobId,
							tableId.toHexString(),
							IngestionGlobalParams.getJobObject().get("jobType")
							.toString());

				}

			}

		}
		if (retVal.get() != 0) {
			params.setCrawlStatus(false);
			return 1;
		}

		// TPT/BCP and DB2 log-based output is not appended here because it still has to go through
		// conversion first.
		if (!params.isTPTorBCP && !isSqdataLogBased)
			retVal.set(appendIfNeeded(retVal.get()));

		if (chunk != null) {
			if (retVal.get() == 0)
				dropAndCreate = false;
			// TPT/BCP chunks are marked "data_fetch_complete" because conversion still has to run,
			// while other successful chunks are marked "success".
			String chunkStatus = getChunkStatusAfterCrawlData(retVal);
			IWUtil.updateChunkStatus(params.jobId, IWJob.JOB_TYPE.CRAWL
					.name(), tableId, chunk.getChunkValue(), 0,
					chunkStatus);

		}

		if (!isCDC
				&& !params.isTPTorBCP) {
			if (retVal.get() == 0) {
				// Whole-table loads write to a temporary target that must be renamed into place
				// before the Hive tables are built over it; appended chunks skip the rename.
				if (!isAppend) {
					if (!IWUtil.renameTempTargetToOriginal(tableId, fs)) {
						return 1;
					}
				}
				if (!createHiveObjects(dropAndCreate)) {
					return 1;
				}
			}
		}

		if (isCDC && !params.isTPTorBCP && !isSqdataLogBased) {

			if (!addNewPartitionsPostCDC()) {
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Ensures the CDC directory exists, reads the schema from the merged data path, then creates
	 * the CDC table without dropping it and rebuilds the realtime view. The bitwise AND runs the
	 * view creation even if the CDC table step failed, and the result is true only if both
	 * succeeded.
	 */
	private boolean addNewPartitionsPostCDC() throws IllegalArgumentException,
	IOException {
		String schemaName = HiveUtils.getHiveSchemaName(sourcesObj);
		String hivePath = IWPathUtil.getSourceTableMergedHivePath(tableId,
				formatUtils.getFormatName());
		String cdcPath = IWPathUtil.getSourceTableCDCHivePath(tableId,
				formatUtils.getFormatName());
		HDFSUtils.mkdirs(cdcPath);
		List<String> partitionCols = IWUtil.partitionKey(tableObjectFromJob);
		TypeInfo hiveSchema = formatUtils.getHiveSchema(new Path(hivePath), fs, tableId);
		boolean hiveTableSuccess = createCurrentView(schemaName, cdcTableName,
				cdcPath, partitionCols, hiveSchema, false
				)
				& createRealtimeView(schemaName,
						realTimeViewName, tableName, cdcTableName, hiveSchema,
						formatUtils.getFormatName(), false);
		return hiveTableSuccess;
	}

	/**
	 * Both callers pass 0, and only chunk runs do any work. The chunk's row count is checked
	 * against the expected count; a mismatch fails with 1 only when "fail_chunk_on_count_mismatch"
	 * is set for the table, otherwise the chunk output in hiveDir is appended to the table. Append
	 * errors become an IWException.
	 */
	private int appendIfNeeded(int res) {
		if (res == 0) {
			if (chunk != null) {
				boolean status = IWUtil.validateChunkCount(params.jobId,
						IWJob.JOB_TYPE.CRAWL.name(), tableId, chunk.getChunkValue(), mrJobName);
				if (
						IngestionConfig.getBooleanFromTable(
								IngestionGlobalParams.getJobObject(),
								tableId.toString(),
								"fail_chunk_on_count_mismatch",
								false) && (!status)) {

					return 1;
				}
				
				try {
					IWUtil.append(tableId, hiveDir, chunk != null, jobNameHash,
							params.jobId, IWJob.JOB_TYPE.CRAWL.name(),
							fs, formatUtils);
				} catch (Exception e) {
					throw new IWException("error while appending chunk");
				}
			}
		}
		return 0;
	}

	/**
	 * Maps the crawl status to a chunk state: success gives "data_fetch_complete" for TPT/BCP and
	 * "success" otherwise; failure gives "failure".
	 */
	private String getChunkStatusAfterCrawlData(AtomicInteger retVal) {
		String chunkStatus;
		if (retVal.get() == 0) {
			if (params.isTPTorBCP) {
				chunkStatus = "data_fetch_complete";
			} else {
				chunkStatus = "success";
			}
		} else {
			chunkStatus = "failure";
		}
		return chunkStatus;
	}

	/**
	 * After conversion a failure falls back to "data_fetch_complete", since the fetched data is
	 * still in place.
	 */
	private String getChunkStatusAfterFormatConversion(AtomicInteger retVal) {
		String chunkStatus;
		if (retVal.get() == 0) {
			chunkStatus = "success";
		} else {
			chunkStatus = "data_fetch_complete";
		}
		return chunkStatus;
	}

	/**
	 * Imports the table from the source and returns 0 on success. It picks the source schema, runs
	 * schema sync when it is enabled and a load time exists, calls the import, moves or records
	 * the staged output for CDC, updates stored offsets or start times, and ends with
	 * postCrawlData.
	 */
	private Integer crawlData(Date startTime, String currCDCStartTime,
			boolean dropAndCreate) throws Exception {
		AtomicInteger retValue = new AtomicInteger(0);
		Boolean isSchemaChanged = false;
		String schemaName = params.dbSchema;
		// The source schema is params.dbSchema unless the type is IGNITE (origSchemaName) or
		// Oracle "cdc-ogg" CDC (ogg_connection_schema).
		if(params.databaseType.equalsIgnoreCase("IGNITE")) {
			schemaName = (String) tableObjectFromJob.get("origSchemaName");	
		}
		if(params.databaseType.equalsIgnoreCase("ORACLE")&& syncType.equalsIgnoreCase("cdc-ogg") && isCDC) {
			schemaName = (String) confObject.get("ogg_connection_schema");
		}
		if (enable_schema_sync && !StringUtils.isEmpty(loadTime)) {
			// For "cdc-log" the change is only detected here and synchronized after the import;
			// other sync types synchronize now, and if the schema changed they rebuild the query
			// and reload the column lists so the import uses the new shape.
			if(syncType.equals("cdc-log")) {
				isSchemaChanged = ss.isSchemaChanged(tableId, tableObjectFromJob,
						sourcesObj, sqoopParams, isCDC, formatUtils.getFormatName().toLowerCase());
			} else {
				isSchemaChanged = ss.synchronizeSchema(tableId, tableObjectFromJob,
						sourcesObj, sqoopParams, isCDC, formatUtils.getFormatName().toLowerCase());
				if(isSchemaChanged) {
					sqoopParams.put("query", si.getQuery(tableObjectFromJob, sqoopParams,schemaName, chunk, loadTime));
					tablesObj.put("columns", IWUtil.getColumnsFromTable("columns",tableId));
					tablesObj.put("source_columns", IWUtil.getColumnsFromTable("source_columns",tableId));
				}
			}
		}

		log();

		// CDC "cdc-log" with a null load time skips the import and reports success, except for
		// SybaseIQ and DB2. An empty but non-null load time does not take this branch.
		if(isCDC && syncType.equalsIgnoreCase("cdc-log") && (loadTime == null) && 
				(!params.databaseType.equalsIgnoreCase("SybaseIQ")) && (!params.databaseType.equalsIgnoreCase("DB2"))) {
			retValue.set(0);
		} else {		
			retValue.set(si.importTable(origTableName, schemaName, params.sourceID, tableObjectFromJob, sqoopParams,
					isAppend, targetDir, updateDir, isSchemaChanged, isEncodePartition, loadTime));

			// relogin into the kerberized cluster after the import
			if(AuthenticationUtil.isKerberosEnabled()) {
				AuthenticationUtil.reloginUserWithDefaultKerberosCredentials();
			}

			if (retValue.get() == 0) {
				if (isCDC) {
					if(!params.isTPTorBCP && (!params.databaseType.equalsIgnoreCase("DB2") || !syncType.equalsIgnoreCase("cdc-agent"))) {
						//Only for CSV output, update/insert merge is needed
						recusriveDirMergeIfNeeded(updateDir,targetDir,UUID.randomUUID().toString() + "_");
						Path sourceTableCDCPath = new Path(IWPathUtil.getSourceTableCDCPath(tableId));
						IWUtil.recordMetrics(params.jobId, tableId.toString(), null, "pending_cdcs");
						try {
							HDFSUtils.recusriveDirMerge(new Path(targetDir), sourceTableCDCPath, fs, params.jobId+"_", params.jobId, IWJob.JOB_TYPE.CRAWL.name(), true);
						}catch(Throwable ex) {
							LOGGER.error("Error while dir recursive  merge",ex);
							IWUtil.rollBackCDCFileMove(params.jobId,tableId,fs);
							throw new RuntimeException(ex);
						}
					} else {
						// the last path element of the target dir is the timestamp recorded for the pending conversion
						 Path targetDirPath = new Path(targetDir);
						 String timestamp = targetDirPath.getName();
						 // The pending entry is what crawlCSV and crawlJson read later to find
						 // this directory; cleanUp removes it once conversion succeeds.
						 insertMongoEntryForPendingStageProcess(tableId,timestamp);
						 this.timestamp = timestamp;
					}
				}
				LOGGER.info("sqoop job successful");


				// SybaseIQ "cdc-log" stores an offset rather than a start time, and a full load
				// stores null so the next CDC run starts with no offset.
				if (params.databaseType.equalsIgnoreCase("SybaseIQ") && syncType.equalsIgnoreCase("cdc-log")) {
					if (!isCDC) {
						loadTime = null;
					}
					QueryUtils.updateOffset("table", tableId.toHexString(), loadTime);
				} else if (!isChunkLoad || firstChunkBatch) {
					if (!isCDC) {
						if (!StringUtils.isEmpty(syncType)) {
							QueryUtils.updateStartTime("table",
									tableId.toHexString(), loadTime, syncType);
						}
					} else if (!StringUtils.isEmpty(syncType) && IWUtil.isNotAdhocIngestion(loadTime, currCDCStartTime, syncType)) {
						LOGGER.info("Not an adhoc CDC Ingestion");
						QueryUtils.updateStartTime("table",
								tableId.toHexString(), loadTime, syncType);
					} else if (syncType.equalsIgnoreCase("cdc-batch-id")) {
						QueryUtils.updateStartTime("table",
								tableId.toHexString(), loadTime, syncType);
					}
				}
				Boolean isSchemaSyncd = true;
				// Deferred "cdc-log" schema sync runs only when a change was detected before the
				// import; a failed sync turns the status into 1, which postCrawlData then treats
				// as failure.
				if (enable_schema_sync && !StringUtils.isEmpty(loadTime) 
						&& syncType.equals("cdc-log") && isSchemaChanged) {
					IWUtil.recordMetrics(params.jobId, tableId.toString(), null, "pending_cdcs");
					isSchemaSyncd = ss.synchronizeSchema(tableId,tableObjectFromJob, sourcesObj, sqoopParams, isCDC,formatUtils.getFormatName().toLowerCase());
				}

				if (!isSchemaSyncd) {
					retValue.set(1);
				}
				retValue.set(postCrawlData(retValue, dropAndCreate));
			} else {
				retValue.set(1);
			}
		}
		return retValue.get();
	}



	/**
	 * Logs the staging header and adds a job summary line naming either the table or the chunk
	 * value being ingested.
	 */
	private void log() {
		LOGGER.info(IWUtil.formatLogMessage(
				"\n MILERIX:Staging TABLE {} \n", tableId.toHexString(),
				"tables"));
		if (!isChunkLoad) {
			ProgressUtil.addToJobSummary(params.jobId, IWJob.JOB_TYPE.CRAWL.name(),
					IWUtil.formatLogMessage("Ingesting table {} ",
							tableId.toHexString(), "tables"));
		} else {
			ProgressUtil.addToJobSummary(params.jobId, IWJob.JOB_TYPE.CRAWL.name(),
					IWUtil.formatLogMessage("Ingesting Chunk : "
							+ getChunk().getChunkValue() + " for table {} ",
							tableId.toHexString(), "tables"));
		}
		if (isChunkLoad && !firstChunkBatch) {
			LOGGER.info("Not updating the table load time as this chunk group is not the first.");
		} else {
			LOGGER.info("tableLoadTime:" + loadTime);
		}
	}

	/**
	 * Adds this worker's progress share to the job; postJob calls it once per run.
	 */
	private void updateProgress() {
		ProgressUtil.updateProgress(params.jobId, progressFactor);
		LOGGER.info("Updating progress. Current Thread: " + Thread.currentThread().getName());
	}

	/**
	 * Creates the lake tables for a full load: the current table, the history table and union view
	 * when history is required, the CDC table and realtime view unless MERGE_ON_READ_ENABLED is
	 * false, and the error table when requested. Error-table failures are only logged and do not
	 * change the result; any other throwable is wrapped in IWException.
	 */
	private boolean createHiveObjects(boolean dropAndCreate) {
		try {

			// Boolean.valueOf treats anything but "true" (case-insensitive) as false, so any other
			// configured value turns table creation off and the method reports success.
			boolean createTables = Boolean.valueOf(IWConf.getConfig()
					.getString("lake_hive_tables_create", "true"));
			if (!createTables) {
				LOGGER.warn("Not creating lake hive table as its disabled");
				return true;
			}
			LOGGER.debug(IWUtil.formatLogMessage(
					"Creating hive create table stmt for lake {} ",
					tableId.toHexString(), "tables"));
			String schemaName = HiveUtils.getHiveSchemaName(sourcesObj);
			String hivePath = IWPathUtil.getSourceTableMergedHivePath(tableId,
					formatUtils.getFormatName());
			String cdcPath = IWPathUtil.getSourceTableCDCHivePath(tableId,
					formatUtils.getFormatName());
			HDFSUtils.mkdirs(cdcPath);
			List<String> partitionCols = IWUtil.partitionKey(tableObjectFromJob);
			LOGGER.info("Reading hive schema from path " + hivePath);
			TypeInfo hiveSchema = formatUtils.getHiveSchema(new Path(hivePath), fs, tableId);
			boolean shouldCreateRealtimeView = IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "MERGE_ON_READ_ENABLED", true);
			// The bitwise AND makes the history step run even if the current table failed, while
			// the OR skips it entirely when no history view is required.
			boolean hiveTableSuccess = createCurrentView(schemaName, tableName,
					hivePath, partitionCols, hiveSchema, dropAndCreate
					)
					&
					(!IWUtil.isHistoryViewRequired(tableObjectFromJob) || createFullView(
							schemaName, tableName, hivePath, partitionCols,
							dropAndCreate, fs));

			// The view creation comes first in the AND chain, so it is still attempted when an
			// earlier step already failed.
			if (shouldCreateRealtimeView)
				hiveTableSuccess = 
				createCurrentView(schemaName, cdcTableName, cdcPath,
						partitionCols, hiveSchema, dropAndCreate)
						&
						createRealtimeView(schemaName,
								realTimeViewName, tableName, cdcTableName,
								hiveSchema, formatUtils.getFormatName(),
								dropAndCreate) && hiveTableSuccess;

			if (isDuplicatesErrorVwReq) {
				try {
					List<String> errorPartitionCols = new ArrayList<>();
					errorPartitionCols.add("iw_job_id");
					String errHivePath = IWPathUtil.getSourceTableBasePath(tableId) + "error";
					createErrorView(schemaName, tableName, errHivePath, errorPartitionCols, dropAndCreate);
				} catch (Exception ex) {
					LOGGER.error("Error during hive table creation for error records: " + ex.getMessage(),ex);
				}
			}

			return hiveTableSuccess;
		} catch (Throwable ex) {
			throw new IWException(ex);
		}
	}

	/**
	 * Builds the realtime view over the base and CDC tables using the comparator column, and tells
	 * the helper whether the table's sync type is "full-load". Any exception is logged and
	 * reported as false.
	 */
	private boolean createRealtimeView(String schemaName,
			String realTimeViewName, String tableName, String cdcTableName,
			TypeInfo hiveSchema, String storageFormat, boolean dropAndCreate) {
		boolean status = false;
		try {
			String comparisonColumnName = MergeOnReadUtils.getComparatorColumn(
					sourcesObj, tableObjectFromJob, false);
			Boolean isFullLoadSyncTypeTable = IWUtil.getSyncType(
					tableObjectFromJob).equals("full-load");
			status = HiveUtils.createRealtimeView(schemaName, realTimeViewName,
					tableName, cdcTableName, hiveSchema, storageFormat,
					comparisonColumnName, isFullLoadSyncTypeTable,
					dropAndCreate, params.jobId, IWJob.JOB_TYPE.CRAWL.name());
		} catch (Exception ex) {
			LOGGER.error("Error during lake hive table creation due to "
					+ ex.getMessage(), ex);
		}
		return status;
	}

	/**
	 * Uses the fixed error-record schema, names the table "<table>_error" and places it under the
	 * error path.
	 */
	private boolean createErrorView(String schemaName, String tableName,String errHivePath,
			List<String> partitionCols, boolean dropAndCreate) throws IOException {
		boolean status = false;
		TypeInfo errorTableHiveSchema = FormatUtils.getErrorTypeInfo();
		status = HiveUtils.createHiveTable(schemaName, tableName + "_error", errHivePath, errorTableHiveSchema, partitionCols,
				params.jobId, IWJob.JOB_TYPE.CRAWL.name(), dropAndCreate, formatUtils.getFormatName(), isEncodePartition, false);
		return status;
	}

	/**
	 * Mirrors the merged directory layout into the history location, creates "history_<table>"
	 * over it with the merged data's schema, and unions it with the current table as
	 * "full_vw_<table>" (for "orders": "history_orders" and "full_vw_orders"). Exceptions give
	 * false.
	 */
	private boolean createFullView(String schemaName, String tableName,
			String hivePath, List<String> partitionCols, boolean dropAndCreate, FileSystem fs) {
		boolean success;
		try {
			String historyHivePath = IWPathUtil.getSourceTableHistoryHivePath(tableId, formatUtils.getFormatName().toLowerCase());
			fs.mkdirs(new Path(historyHivePath));
			IWUtil.replicateMergeDirStructureToHistory(new Path(hivePath), new Path(historyHivePath), fs);
			TypeInfo hiveSchema = formatUtils.getHiveSchema(new Path(hivePath), fs, tableId);
			String viewName = "full_vw_" + tableName;
			success = HiveUtils.createHiveTable(schemaName, "history_" + tableName, historyHivePath, hiveSchema,
					partitionCols, params.jobId, IWJob.JOB_TYPE.CRAWL.name(), dropAndCreate, formatUtils.getFormatName(),
					isEncodePartition, false) &
					HiveUtils.createUnionView(viewName, schemaName, tableName, "history_" + tableName,
							params.jobId, IWJob.JOB_TYPE.CRAWL.name(), dropAndCreate);
		} catch (Exception ex) {
			success = false;
			LOGGER.error(
					"Error during lake history hive table creation due to "
							+ ex.getMessage(), ex);
		}
		return success;
	}

	/**
	 * Creates or replaces one Hive table and, only when that succeeds, stores the schema in the
	 * data lake metadata; exceptions are logged and reported as false.
	 */
	private boolean createCurrentView(String schemaName, String tableName,
			String hivePath, List<String> partitionCols, TypeInfo hiveSchema, boolean dropAndCreate) {
		boolean status = false;


		try {


			status = HiveUtils
					.createHiveTable(schemaName, tableName, hivePath,
							hiveSchema, partitionCols, params.jobId,
							IWJob.JOB_TYPE.CRAWL.name(), dropAndCreate, formatUtils.getFormatName(), isEncodePartition, false);
			if (status) {
				DataLakeMetadata.updateDataLakeSchemaInMetastore(
						formatUtils, hiveSchema,
						tableId);
			}

		} catch (Exception ex) {
			LOGGER.error(
					"Error during lake hive table creation \n "
							+ Throwables.getStackTraceAsString(ex));
		}
		return status;
	}

	/**
	 * Records the start-of-ingest metrics. CDC runs get a cdc_start_time; full loads get a
	 * full_load_start_time and records_deleted, plus the chunk column and value for chunk runs.
	 * ingest_status starts false in both cases.
	 */
	private void preJob(Date startTime, long recordsDeleted) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("source_id", new ObjectId(params.sourceID));
		map.put("date", startTime);
		if (isCDC) {
			map.put("ingest_type", "cdc");
			map.put("cdc_start_time", startTime);
			map.put("ingest_status", false);
		} else {
			map.put("ingest_type", "full-load");
			map.put("full_load_start_time", startTime);
			map.put("records_deleted", recordsDeleted);
			map.put("ingest_status", false);
			if (chunk != null) {
				map.put("chunk_col", chunk.getChunkColumn());
				map.put("chunk_val", chunk.getChunkValue());
			}
		}
		IWUtil.recordIngestMetrics(params.jobId, tableId.toString(), map);
	}

	/**
	 * Records end-of-ingest metrics, updates progress, sends the notification, then delegates to
	 * the private postJob, whose result may differ from success when a CDC merge runs. Retrieved
	 * records are looked up by mrJobName, and the duration is whole seconds: a start at
	 * 10:00:00.000 and an end at 10:01:30.500 give 90.
	 */
	protected boolean postJob(Date startTime, boolean success) {
		Map<String, Object> map = new HashMap<>();
		long time = System.currentTimeMillis();
		Date endTime = new Date(time);
		map.put("ingest_status", success);
		String notificationMessage = "Full load for table '%s' is successful";
		long retrievedRecords = IWUtil.getRetrievedRecords(params.jobId, mrJobName);
		LOGGER.info(mrJobName+" brought "+retrievedRecords+" records with loadtime less than equal to "+loadTime+" from source");
		if (success) {
			long recordsInTarget;
			// CDC success records zero inserted rows and reads the row count instead of updating
			// it, because the merge applies the rows later.
			if (isCDC) {
				map.put("cdc_end_time", endTime);
				recordsInTarget = IWUtil.getCurrentRowCount(tableId);
				LOGGER.info("Writing to pending cdcs for table "+tableId.toString()+" and jobId "+params.jobId);
				IWUtil.recordMetrics(params.jobId,tableId.toString(), null, "pending_cdcs");
				map.put("records_inserted", 0);
				notificationMessage = "CDC for table '%s' is successful";
			} else if (chunk != null) {
				// Chunk and whole-table runs both update the stored row count from the retrieved
				// records; the final argument differs, false for a chunk and true for a whole
				// table.
				recordsInTarget = IWUtil.updateMongoRowCount(tableId.toString(), params.jobId,IWJob.JOB_TYPE.CRAWL.name(), retrievedRecords,false);

				map.put("records_inserted", retrievedRecords);
				IWUtil.storeLastMergedTimeStamp(tableId);
				IWUtil.overwriteTableConf(
						(DBObject) tableObjectFromJob.get("ingestion_configuration"),
						(ObjectId) tablesObj.get("_id"),
						(ObjectId) sourcesObj.get("_id"));
				map.put("chunk_col", chunk.getChunkColumn());
				map.put("chunk_val", chunk.getChunkValue());
			} else {
				recordsInTarget = IWUtil.updateMongoRowCount(tableId.toString(), params.jobId,IWJob.JOB_TYPE.CRAWL.name(), retrievedRecords,true);

				map.put("records_inserted", retrievedRecords);
				map.put("full_load_end_time", endTime);
				IWUtil.storeLastMergedTimeStamp(tableId);
				IWUtil.overwriteTableConf(
						(DBObject) tableObjectFromJob
						.get("ingestion_configuration"),
						(ObjectId) tablesObj.get("_id"),
						(ObjectId) sourcesObj.get("_id"));
			}
			IWUtil.storeLastIngestedCDCWatermark(tableId);
			map.put("total_records_in_target", recordsInTarget);
			map.put("ingest_duration", (time - startTime.getTime()) / 1000);
		} else {
			notificationMessage = "Full load for table '%s' failed";
			if (isCDC) {
				map.put("cdc_end_time", endTime);
				map.put("records_inserted", 0);
				notificationMessage = "CDC for table '%s' failed";
			} else if (chunk != null) {
				map.put("records_inserted", retrievedRecords);
			} else {
				map.put("records_inserted", retrievedRecords);
				map.put("full_load_end_time", endTime);
			}
			map.put("total_records_in_target", IWUtil.getCurrentRowCount(tableId));
			map.put("ingest_duration", (time - startTime.getTime()) / 1000);
		}
		IWUtil.recordIngestMetrics(params.jobId, tableId.toString(), map);
		updateProgress();
		
		NotificationSender notificationSender = new NotificationSender(params.jobId, success);
		notificationSender.sendDataCrawlNotification(success, tableName, tableId, map, notificationMessage, params.jobId);
		return (postJob(success,isCDC));
	}

	/**
	 * Applies Governor state changes first, and these may change the outcome (a failed CDC merge
	 * turns success into false). Success marks the table successful and, for BigQuery when
	 * enabled, refreshes the stored row count from Hive; a failure there is only logged. A failure
	 * marks the table failed.
	 */
	private boolean postJob(boolean success,boolean isCDC) {
		success = unlockGovernorStates(success);
		if (success) {
			IWUtil.successTable(tableId, params.jobCategeory);
			params.setCrawlStatus(success);
			try
			{
				if("BIGQUERY".equalsIgnoreCase(params.databaseType) && IWConfigManager.updateIngestedRowCount())
				{

					String hiveSchema = HiveUtils.getHiveSchemaName(sourcesObj);
					String rowCount = HiveUtils.getRowCount(hiveSchema, tableName,null,null,params.jobId,params.jobType.name(),false);
					IWUtil.updateMongoRowCount(tableId.toString(), params.jobId,params.jobType.name(), Long.parseLong(rowCount),true);
				}
			}
			catch(Exception e)
			{
				LOGGER.warn("Failed to set ingested count",e);
			}
		} else {
			IWUtil.failTable(tableId, "", params.jobId, isCDC);
			params.setCrawlStatus(success);

		}
		return success;
	}

	/**
	 * Whole-table full loads report crawl completion. CDC with text storage skips the merge. CDC
	 * with source merge returns the merge result. Other CDC runs report delta fetch completion.
	 * Chunked full loads change no Governor state here.
	 */
	private boolean unlockGovernorStates(boolean success) {
		if (!isCDC && chunk==null) {
			tableCrawlCompleted(success);
			return success;
		}
		if (isCDC) {
			if(IWUtil.isTextStorageSelected(tableId)) {
				LOGGER.info("Skipping MERGE for table with Text storage format");
				return success;
			}
			if (params.sourceMerge) {
				return tableMergeAfterFetch(success);
			} else {
				tableDeltaFetchCompleted(success);
				return success;
			}
		}
		return success;
	}

	private void tableDeltaFetchCompleted(boolean success) {
		if (params.isTPTorBCP){
			// will happen only if option to export data and convert to hive format has been selected
			if(params.convertToHiveFormat) {
				setFetchDeltaState(success);
			}
		}
		else
			setFetchDeltaState(success);
	}

	/**
	 * Adds a summary line and moves the Governor state to delta fetched or delta failed, using the
	 * job type from the global job object on failure.
	 */
	private void setFetchDeltaState(boolean success) {
		if (success) {
			ProgressUtil.addToJobSummary(params.jobId, IWJob.JOB_TYPE.CRAWL.name(),
					"Successfully ingested delta for table " + tableName);
			Governor.tableDeltaFetchCompleted(params.jobId,
					tableId.toString());
		} else {
			ProgressUtil.addToJobSummary(params.jobId, IWJob.JOB_TYPE.CRAWL.name(),
					"Failed to ingest delta for table " + tableName);
			Governor.tableDeltaFetchFailed(
					params.jobId,
					tableId.toString(),
					IngestionGlobalParams.getJobObject().get("jobType")
					.toString());
		}
	}

	/**
	 * Only a successful fetch runs the parallel CDC merge, and its result becomes the outcome. A
	 * failed fetch skips the merge and returns false.
	 */
	private boolean tableMergeAfterFetch(boolean success) {
		if (success) {
			Governor.tableMergeAfterFetch(params.jobId,tableId.toString());
			CDCParallelMerge merge = new CDCParallelMerge(params, isEncodePartition);
			ProgressUtil.addToJobSummary(params.jobId, IWJob.JOB_TYPE.CRAWL.name(),
					"CDC completed for table " + tableName);
			return merge.runMerge(tableObjectFromJob,progressFactor);
		} else {
			ProgressUtil.addToJobSummary(params.jobId, IWJob.JOB_TYPE.CRAWL.name(),
					"CDC Failed. Wont run merge for table " + tableName);
			return false;
		}
	}

	/**
	 * Adds a summary line and moves the Governor state to crawl completed or crawl failed for the
	 * whole table.
	 */
	private void tableCrawlCompleted(boolean success) {
		if (success) {
			ProgressUtil.addToJobSummary(params.jobId, IWJob.JOB_TYPE.CRAWL.name(),
					"Successfully ingested table " + tableName);
			Governor.tableCrawlCompleted(params.jobId,tableId.toString());
		} else {
			ProgressUtil.addToJobSummary(params.jobId, IWJob.JOB_TYPE.CRAWL.name(),
					"Failed to ingest table " + tableName);
			Governor.tableCrawlFailed(params.jobId,tableId.toString(), IngestionGlobalParams.getJobObject().get("jobType").toString());
		}
	}


	/**
	 * Uses the same three fields as equals, so equal workers always hash alike; 1231 and 1237 are
	 * the values Boolean.hashCode uses for true and false.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((chunk == null) ? 0 : chunk.hashCode());
		result = prime * result + (isCDC ? 1231 : 1237);
		result = prime * result + ((tableId == null) ? 0 : tableId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CrawlWorkerThread other = (CrawlWorkerThread) obj;
		if (chunk == null) {
			if (other.chunk != null)
				return false;
		} else if (!chunk.equals(other.chunk))
			return false;
		if (isCDC != other.isCDC)
			return false;
		if (tableId == null) {
			if (other.tableId != null)
				return false;
		} else if (!tableId.equals(other.tableId))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "CrawlWorkerThread [tableId=" + tableId + ", isCDC=" + isCDC
				+ ", chunk=" + chunk + "]";
	}

	public ObjectId getTableId() {
		return tableId;
	}


	/**
	 * Maps each subdirectory's numeric name, made non-negative with Math.abs, to its full path, in
	 * ascending order because the map is a TreeMap. Files are ignored, a missing path gives an
	 * empty map, and a non-numeric directory name throws NumberFormatException. Names such as "5"
	 * and "-5" share one key, so the later listing wins.
	 */
	protected Map<Long, String> getSortedPaths(Path path,FileSystem fs) throws IOException {


		Map<Long, String> paths = new TreeMap<Long, String>();
		if(!fs.exists(path)){
			return paths;
		}
		FileStatus[] dirs = fs.listStatus(path);

		for (FileStatus fileStatus : dirs) {
			if (fileStatus.isDirectory()) {
				long name = Math
						.abs(Long.parseLong(fileStatus.getPath().getName()));
				paths.put(name, fileStatus.getPath().toString());
			}
		}
		return paths;

	}

	/**
	 * Converts staged CSV into the lake format. Full loads run one TextCrawlMR job over the whole
	 * staging path. CDC runs convert each pending timestamp directory, oldest first; "cdc-query"
	 * tables with both inserts and updates enabled convert the two subfolders in parallel and
	 * merge them. Each timestamp's source and pending entry are removed only after success.
	 */
	private List<Integer> crawlCSV() {
		List<Integer> results = new ArrayList<>();
		String jobName = tableName;
		boolean deleteSource = true;
		String csvSourcePath = IWUtil.getCSVSourcePath(tableId, params.jobId, isAppend, jobNameHash, isCDC);

		String hiveTargetDir = IWUtil.getHiveTargetDir(tableId, params.jobId, isAppend, jobNameHash, isCDC);
		CrawlHelper nativeCrawlHelper = null;
		// TERADATA uses the TPT helper and "SQL Server" the BCP helper; other database types pass
		// null.
		if(params.databaseType.equalsIgnoreCase("TERADATA")) {
			LOGGER.info("nativeCrawlHelper initialized with TPTCrawlHelper");
			nativeCrawlHelper = CrawlHelperFactory.getTPTCrawlHelper();
		} else if (params.databaseType.equalsIgnoreCase("SQL Server")) {
			LOGGER.info("nativeCrawlHelper initialized with BCPCrawlHelper");
			nativeCrawlHelper = CrawlHelperFactory.getBCPCrawlHelper();
		}
		try {
			if (isCDC) {					
				String pathProcessor = sqoopParams.get("--iw-path-processor");
				// The configured record processor is used only for "cdc-timestamp-column"; other
				// sync types pass an empty name.
				String recordProcessor = "";
				if(syncType.equalsIgnoreCase("cdc-timestamp-column"))
					recordProcessor = sqoopParams.get("--iw-record-processor");
				FileSystem fs = IngestionFileSystemUtil.getFileSystem(csvSourcePath);
				Path src = new Path(csvSourcePath);
				if (!fs.exists(src)) {
					LOGGER.info(String.format("%s Conversion :  Source directory does not exist so exiting",formatUtils.getFormatName()));
					results.add(0);
				} else {
					List<String> timestamps = getMongoEntriesForPendingStageProcess(tableId);
					for (String timestamp : timestamps) {
						String csvSourcePathWithTimeStamp = csvSourcePath + "/" + timestamp;
						if (!fs.exists(new Path(csvSourcePathWithTimeStamp))) {
							throw new IWException("Could not find directory: "
									+ csvSourcePathWithTimeStamp + " but timestamp was found in mongo");
						}
						if(syncType.equalsIgnoreCase("cdc-query")) {
							
							boolean insertEnabled = false;
							boolean updateEnabled = false;
							// The stored flags are cast to Boolean, so a flag that is present must
							// hold a boolean value; a missing flag counts as false.
							if (confObject.containsField("query_insert_enabled")) {
								insertEnabled =  (Boolean)confObject.get("query_insert_enabled");
							}
							if (confObject.containsField("query_update_enabled")) {
								updateEnabled =  (Boolean)confObject.get("query_update_enabled");
							}
							if (insertEnabled && updateEnabled){
								String mrJobnameInserts = jobName + " inserts "+ formatUtils.getFormatName()+" Conversion";
								String mrJobnameUpdates = jobName + " updates "+ formatUtils.getFormatName()+" Conversion";
								// The locals are copied into effectively final variables because
								// the anonymous Callables below can only capture effectively final
								// values.
								String csvPathProcessor = pathProcessor;
								String csvRecordProcessor = recordProcessor;
								String jobID = params.jobId;
								String csvDeltaInsertsPath = csvSourcePathWithTimeStamp + "/inserts";
								String csvDeltaUpdatesPath = csvSourcePathWithTimeStamp + "/updates";
								DBObject tblObject = tableObjectFromJob;
								String updatesDir = updateDir + "/" + timestamp;
								String insertsDir = insertDir + "/" + timestamp;
								boolean deleteSourceAfterCrawl = deleteSource;
								List<FutureTask<Integer>> taskList = new ArrayList<>();
								if(fs.exists(new Path(csvDeltaInsertsPath))){
									// nativeCrawlHelper is assigned more than once above, so it is
									// not effectively final and has to be copied before the inner
									// class can use it.
									CrawlHelper finalNativeCrawlHelper = nativeCrawlHelper;
									FutureTask<Integer> futureTask_1 = new FutureTask<Integer>(new Callable<Integer>(){
										@Override
										public Integer call() throws Exception {
											TextCrawlMR gcInserts = new TextCrawlMR(csvDeltaInsertsPath, insertsDir, tblObject, sourcesObj, jobID, mrJobnameInserts, deleteSourceAfterCrawl,csvPathProcessor,csvRecordProcessor, finalNativeCrawlHelper, isEncodePartition);
											return gcInserts.run(new String[] {});
										}
									});

									taskList.add(futureTask_1);
								}

								if(fs.exists(new Path(csvDeltaUpdatesPath))) {
									CrawlHelper finalNativeCrawlHelper1 = nativeCrawlHelper;
									FutureTask<Integer> futureTask_2 = new FutureTask<Integer>(new Callable<Integer>(){
										@Override
										public Integer call() throws Exception {
											TextCrawlMR gcUpdates = new TextCrawlMR(csvDeltaUpdatesPath, updatesDir, tblObject, sourcesObj, jobID, mrJobnameUpdates, deleteSourceAfterCrawl,csvPathProcessor,csvRecordProcessor, finalNativeCrawlHelper1, isEncodePartition);
											return gcUpdates.run(new String[] {});
										}
									});

									taskList.add(futureTask_2);
								}
								if (taskList.size() > 0) {
									TaskListExecutor te = new TaskListExecutor();
									// Up to two conversion tasks are submitted; a return of 0 is
									// treated as success of all of them, and only then are updates
									// merged into inserts and the inserts moved into the Hive
									// target.
									int ret = te.executor(taskList,2);
									if (ret == 0) {
										recusriveDirMergeIfNeeded(updatesDir, insertsDir, UUID.randomUUID().toString() + "_");
										IWUtil.recordMetrics(params.jobId,tableId.toString(), null, "pending_cdcs");
										FileSystem targetfs = IngestionFileSystemUtil.getFileSystem(insertsDir);
										try {
											HDFSUtils.recusriveDirMerge(new Path(insertsDir), new Path(hiveTargetDir), targetfs, params.jobId+"_", params.jobId, IWJob.JOB_TYPE.CRAWL.name(), true);
										}catch(Throwable ex) {
											LOGGER.error(Throwables.getStackTraceAsString(ex));
											// A failed move rolls back the CDC file move before
											// rethrowing, so the timestamp directory and its
											// pending entry are kept for a retry.
											IWUtil.rollBackCDCFileMove(params.jobId,tableId,targetfs);
											throw new RuntimeException(ex);
										}
										cleanUp(fs,timestamp,csvSourcePathWithTimeStamp); 
									}
									results.add(ret);
								}
								else {
									// When neither inserts nor updates exist, the timestamp counts
									// as done and its source and pending entry are removed.
									results.add(0);
									cleanUp(fs,timestamp,csvSourcePathWithTimeStamp); 
								}
							} else{
								String conVjobName = jobName + " delta "+ formatUtils.getFormatName()+" Conversion";
								// With only one of inserts and updates enabled, the whole
								// timestamp directory is converted into the inserts location and
								// then merged into the Hive target.
								String insertsDir = insertDir + "/" + timestamp;
								TextCrawlMR gc = new TextCrawlMR(csvSourcePathWithTimeStamp,
										insertsDir, tablesObj, sourcesObj, params.jobId,
										conVjobName, deleteSource,pathProcessor,recordProcessor, nativeCrawlHelper, isEncodePartition);

								gc.setAppend(true);
								int convRes = gc.run(new String[] {});
								results.add(convRes);
								if (convRes == 0) {
									IWUtil.recordMetrics(params.jobId,tableId.toString(), null, "pending_cdcs");
									FileSystem targetfs = IngestionFileSystemUtil.getFileSystem(insertsDir);
									try {
										HDFSUtils.recusriveDirMerge(new Path(insertsDir), new Path(hiveTargetDir), targetfs, params.jobId+"_", params.jobId, IWJob.JOB_TYPE.CRAWL.name(), true);
									}catch(Throwable ex) {
										LOGGER.error(Throwables.getStackTraceAsString(ex));
										IWUtil.rollBackCDCFileMove(params.jobId, tableId,targetfs);
										throw new RuntimeException(ex);
									}
									cleanUp(fs,timestamp,csvSourcePathWithTimeStamp); 
								}
							}
						}
						else {
							// All other CDC sync types convert straight into the Hive target
							// directory in append mode.
							String conVjobName = jobName + " delta "+ formatUtils.getFormatName()+" Conversion";
							TextCrawlMR gc = new TextCrawlMR(csvSourcePathWithTimeStamp,
									hiveTargetDir, tablesObj, sourcesObj, params.jobId,
									conVjobName, deleteSource,pathProcessor,recordProcessor, nativeCrawlHelper, isEncodePartition);
							gc.setAppend(true);
							int convRes = gc.run(new String[] {});
							results.add(convRes);
							if (convRes == 0) {
								cleanUp(fs,timestamp,csvSourcePathWithTimeStamp); 
							}
						}
					}
				}
			} else {
				if (chunk != null) {
					// Renaming mrJobName here changes which job's record count postJob reports
					// later; for chunk 7 of "orders" with format "ORC" the name becomes "orders
					// chunk : 7 ORC Conversion".
					jobName = jobName + " chunk : " + chunk.getChunkValue()  + " "+ formatUtils.getFormatName()+" Conversion";
				} else {
					jobName = jobName + " "+ formatUtils.getFormatName()+" Conversion";
				}
				this.mrJobName = jobName;
				LOGGER.info("Calling TextCrawlMR for full-load");
				TextCrawlMR gc = new TextCrawlMR(csvSourcePath, hiveTargetDir, tableObjectFromJob, (BasicDBObject) sourcesObj, params.jobId, jobName, deleteSource, nativeCrawlHelper, isEncodePartition);
				results.add(gc.run(new String[] {}));
			}
			return results;
		}catch (Exception e) {
			throw new IWException(e);
		}
	}

	/**
	 * Converts files delivered for an ECB source, using the Avro helper unless the source runs on
	 * TPT. CDC runs convert every pending job-id directory under the table path, including
	 * subdirectories, in append mode; full loads convert only this job's directory.
	 */
	private List<Integer> crawlECBFiles() {
		List<Integer> results = new ArrayList<>();
		String jobName = tableName;
		boolean deleteSource = true;
		String sourceId = params.sourceID;
		ECBAgentSource source = params.getECBSource();
		// For source "s1" and table id "t1" the path is "<source URL>/s1/t1/", and each job's data
		// sits in a subdirectory below it.
		String sourcePath = source.getSourcePathAsURL() + "/" + sourceId + "/" + tableId + "/";
		String hiveTargetDir = IWUtil.getHiveTargetDir(tableId, params.jobId, isAppend, jobNameHash, isCDC);
		
		CrawlHelper nativeCrawlHelper = CrawlHelperFactory.getAvroCrawlHelper();
		
		if(source.isOnTPT()) {
			LOGGER.info("Using TPT crawler for ECB Source " ); 
			nativeCrawlHelper = CrawlHelperFactory.getTPTCrawlHelper(); 
		}
		// Configures ECB credentials for this source and job before the source file system is
		// resolved.
		AuthUtil.configureforECBJob(params.sourceID,params.jobId);
		try {
			if (isCDC) {
				String pathProcessor = sqoopParams.get("--iw-path-processor");
				String recordProcessor = "";
				if (syncType.equalsIgnoreCase("cdc-timestamp-column"))
					recordProcessor = sqoopParams.get("--iw-record-processor");
				Path src = new Path(sourcePath);
				LOGGER.info("Source path to use for conversion jobs "+sourcePath);
				FileSystem fs = src.getFileSystem(IWConfiguration.getConf());
				if (!fs.exists(src)) {
					LOGGER.info(String.format("%s Conversion :  Source directory does not exist so exiting", formatUtils.getFormatName()));
					results.add(0);
				} else {
					List<Path> jobIdLocations = ECBIngestionUtil.getPendingJobIdsToConvert(fs, src);
					for (Path dir : jobIdLocations) {
						// A directory listed as pending but no longer present aborts the
						// conversion with an exception.
						if (!fs.exists(dir)) {
							throw new IWException("Couldn't find directory: " + dir + " but was listed just now");
						}
						String conVjobName = jobName + " delta "+ formatUtils.getFormatName()+" Conversion";

						TextCrawlMR gc = new TextCrawlMR(dir.toString(), hiveTargetDir, 
								tablesObj, sourcesObj, params.jobId,
								conVjobName, deleteSource,pathProcessor,recordProcessor, 
								nativeCrawlHelper, isEncodePartition);
						gc.setAppend(true);
						gc.setIngestSubdirs(true);
						int convRes = gc.run(new String[] {});
						results.add(convRes);
					}
				}
			} else {
				if (chunk != null) {
					jobName = jobName + " chunk : " + chunk.getChunkValue()  + " "+ formatUtils.getFormatName()+" Conversion";
				} else {
					jobName = jobName + " "+ formatUtils.getFormatName()+" Conversion";
				}
				this.mrJobName = jobName;
				String jobDir = sourcePath + "/" + params.jobId;
				LOGGER.info("Calling TextCrawlMR for full-load with source path "+jobDir);
				TextCrawlMR gc = new TextCrawlMR(jobDir,
						hiveTargetDir, tableObjectFromJob, 
						(BasicDBObject) sourcesObj, params.jobId, jobName, deleteSource, 
						nativeCrawlHelper, isEncodePartition);
				results.add(gc.run(new String[] {}));
			}
			return results;
		}catch (Exception e) {
			throw new IWException(e);
		}
	}

	/**
	 * Deletes the source directory before removing its pending entry, so if the delete throws, the
	 * entry remains and the timestamp is retried on the next run.
	 */
	private void cleanUp(FileSystem fs, String timestamp, String sourcePathWithTimeStamp) throws IOException {
		fs.delete(new Path(sourcePathWithTimeStamp), true);
		deleteMongoEntryForPendingStageProcess(tableId,timestamp);
	}
	
	/**
	 * Deletes a path on the local disk through java.io.File; a failed delete is only logged, and
	 * File.delete does not remove a non-empty directory.
	 */
	private void cleanUpFiles(String sourcePathWithTimeStamp) {
		File dataFile = new File(sourcePathWithTimeStamp);
		if(dataFile.delete()) {
			LOGGER.info(dataFile.getName() + " is deleted from local");
		} else {
			LOGGER.error("Delete operation is failed for " + dataFile.getName());
		}
	}

	/**
	 * Returns the table's pending timestamps sorted numerically rather than as text, so "99" comes
	 * before "100". A timestamp that is not a number makes the sort throw NumberFormatException.
	 */
	private List<String> getMongoEntriesForPendingStageProcess(ObjectId tableId) {
		new store("");
		List<String> timestampList = new ArrayList<>();
		BasicDBObject pendingStageQuery = new BasicDBObject();
		pendingStageQuery.put("table_id", tableId);
		DBCursor cursor = new store("").find("pending_stage_processes", pendingStageQuery);
		while(cursor.hasNext()) {
			timestampList.add(cursor.next().get("timestamp").toString());
		}
		Collections.sort(timestampList, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				Long l1 = Long.parseLong(o1);
				Long l2 = Long.parseLong(o2);
				return (l1<l2 ? -1 : (l1.longValue()==l2.longValue() ? 0 : 1));
			}
		});
		return timestampList;
	}

	private void deleteMongoEntryForPendingStageProcess(ObjectId tableId, String timestamp) {
		DBObject queryObj = getQueryObjectForPendingStageProcess(tableId, timestamp);
		new store("").remove("pending_stage_processes", queryObj);
	}

	/**
	 * The inserted document is the same table-id and timestamp pair that
	 * deleteMongoEntryForPendingStageProcess uses as its filter, so a removal matches exactly this
	 * entry.
	 */
	private void insertMongoEntryForPendingStageProcess(ObjectId tableId, String timestamp) {
		DBObject queryObj = getQueryObjectForPendingStageProcess(tableId, timestamp);
		new store("").insert("pending_stage_processes", queryObj);
	}
	
	private DBObject getQueryObjectForPendingStageProcess(ObjectId tableId, String timestamp) {
		DBObject queryObj = new BasicDBObject();
		queryObj.put("table_id", tableId);
		queryObj.put("timestamp", timestamp);
		return queryObj;
	}

	/**
	 * Merges srcPath into targetPath with the given file prefix, but only for CDC "cdc-query"
	 * tables with both inserts and updates enabled; otherwise nothing happens. An IOException
	 * becomes an IWException, and the method otherwise returns true.
	 */
	public boolean recusriveDirMergeIfNeeded(String srcPath,String targetPath,String prefix) {
		if(isCDC && syncType.equals("cdc-query")) {
			boolean insertEnabled = false;
			boolean updateEnabled = false;
			if (confObject.containsField("query_insert_enabled")) {
				insertEnabled =  (Boolean)confObject.get("query_insert_enabled");
			}
			if (confObject.containsField("query_update_enabled")) {
				updateEnabled =  (Boolean)confObject.get("query_update_enabled");
			}
			if (insertEnabled && updateEnabled){
				try {
					FileSystem fs = IngestionFileSystemUtil.getFileSystem(srcPath);
					HDFSUtils.recusriveDirMerge(new Path(srcPath), new Path(targetPath), fs, prefix, params.jobId, IWJob.JOB_TYPE.CRAWL.name());
				} catch (IOException e) {
					e.printStackTrace();
					throw new IWException("Exception during recursive directory merge");
				}
			}
		}
		return true;
	}
}
