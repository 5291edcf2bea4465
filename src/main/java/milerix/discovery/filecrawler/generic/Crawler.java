/*
 * Runs one ingestion job for a file-based source. It reads the job and source records from the
 * Mongo store, works out the job type and the tables to process, then handles the tables in
 * parallel on a fixed thread pool. Each table goes, by job type, to a full load, CDC, merge, CDC
 * plus merge, metadata refresh or reorganisation. A full load or CDC stages files from the local
 * filesystem, SFTP, HDFS (optionally unzipped), Salesforce or a REST endpoint into a Hadoop path.
 * Files whose audited checksum or timestamp is unchanged are hidden from MapReduce through a
 * per-thread Hadoop configuration, then a record-level MapReduce crawl or Hive table and partition
 * statements run over the rest, followed by audit, archiving, metrics, notifications and Governor
 * calls. The constructor must run before crawl(), because it fills the job, source and connection
 * fields that every worker thread reads.
 */
package milerix.discovery.filecrawler.generic;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.primitives.Booleans;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import milerix.discovery.eventhook.EventHookUtil;
import milerix.discovery.filecrawler.FileAndFileSystem;
import milerix.discovery.filecrawler.generic.bson.DumpMongoCollection;
import milerix.discovery.filecrawler.generic.csv.CSVCrawlHelper;
import milerix.discovery.filecrawler.generic.mapreduce.DataRestructure;
import milerix.discovery.filecrawler.generic.mapreduce.TextCrawlMR;
import milerix.discovery.filecrawler.salesforce.SalesForceBulkConnector;
import milerix.discovery.incremental.CDCParallelMerge;
import milerix.discovery.incremental.FileBasedMergeReducer;
import milerix.discovery.incremental.FileBatchIdBasedMergeReducer;
import milerix.discovery.notification.NotificationSender;
import milerix.discovery.utils.CrawlUtils;
import milerix.discovery.utils.JobParameters;
import milerix.discovery.utils.QueryUtils;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.Governor;
import milerix.tools.cloud.AuthUtil;
import milerix.tools.config.ECBIngestionUtil;
import milerix.tools.config.IWConfigManager;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.dao.Column;
import milerix.tools.filecrawler.Utils;
import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.filecrawler.generic.control.api.ControlFileReader;
import milerix.tools.filecrawler.generic.typedetection.Datatype;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;
import milerix.tools.hadoop.conf.IWConfiguration;
import milerix.tools.hadoop.hdfs.HDFSUtils;
import milerix.tools.hadoop.mapreduce.IWJob.JOB_TYPE;
import milerix.tools.hive.HiveUtils;
import milerix.tools.hive.SQLStatementGenerator;
import milerix.tools.impala.ImpalaJDBCHelper;
import milerix.tools.impala.ImpalaMetadataUpdater;
import milerix.tools.job.Job;
import milerix.tools.manifest.ManifestUtil;
import milerix.tools.mongodb.store;
import milerix.tools.mrcommons.IWHelper;
import milerix.tools.notification.EVENT;
import milerix.tools.notification.EVENT_MESSAGE;
import milerix.tools.notification.NOTIFICATION_JOB_TYPE;
import milerix.tools.notification.Notification;
import milerix.tools.notification.helper.NotificationHelper;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.security.aes.EncryptionUtil;
import milerix.tools.security.authentication.AuthenticationUtil;
import milerix.tools.stub.CustomRestSparkWrapper;
import milerix.tools.stub.GenericRestSparkWrapper;
import milerix.tools.stub.GenericRestUtility;
import milerix.tools.timer.TaskTimer;
import milerix.tools.utils.ByteUtils;
import milerix.tools.utils.Bzip2CompressionUtil;
import milerix.tools.utils.CreateTableUtils;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;
import milerix.tools.utils.IngestionFileSystemUtil;
import milerix.tools.utils.IngestionPreJobHook;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Each instance serves exactly one job id. The constructor resolves everything needed up front.
 * The static doCrawl entry points wrap construction, the parallel crawl and the job status
 * updates.
 */
public class Crawler {
  /**
   * Passed as the database type to CrawlUtils.addDerivedColumn by both the full-load and the CDC
   * paths.
   */
  public static final String GENERIC_CRAWL_DB_TYPE = "file";


  /**
   * getJobType builds these values from the job's "jobType" string. The *_cdc_merge strings map to
   * INGEST_NOW rather than CDC_MERGE.
   */
  public static enum DFIJobType {
    CRAWL, CDC, CDC_MERGE,MERGE, META_CRAWL,REORG, INGEST_NOW
  }

  public final static Logger LOG = Logger.getLogger(Crawler.class);
  /**
   * Key in the job params under which the source id is stored as a string; getSourceId reads it.
   */
  public final String SOURCE = "source";
  private String jobId;
  private DFIJobType jobType;
  /**
   * The share of the job's total progress this run may add. initializeTableList divides it evenly
   * across the tables.
   */
  private double progressFactor;
  private ProgressUtil progressUtil = new ProgressUtil();
  private String sourceId;
  private BasicDBObject sourceObj;
  private String sourceBasePath;
  private String sftpUsername;
  private String sftpPassword;
  private int sftpPort;
  private String sftpHost;
  private String hostType;
  private DBObject sourceConnection;
  private boolean isSFTPSource;
  private BasicDBList tablesToCrawl;
  /**
   * The progress each table adds when it finishes, for example 100 across 4 tables gives 25.
   * runCDCMerge gives half to the CDC step and half to the merge.
   */
  double progressFactorPerTable;
  private DBObject jobObj;
  /**
   * Reset at the start of crawl() and set by failTable or by a failed post hook. Its negation is
   * crawl()'s result, and it also gates the Impala cache invalidation.
   */
  private boolean atLeastOneCrawlOrPosthookFailed;
  /**
   * Counts failed tables in the collecting loop of crawl(). When it reaches the table count, the
   * job aborts.
   */
  private int fail_counter;

  /**
   * Base Hadoop configuration. Each table gets its own copy in callCrawler, so the filter paths
   * added for one table never reach another.
   */
  private Configuration conf;
  // Tables are crawled in parallel: each one's files to skip go to its own copy of conf, set in callCrawler.
  private final ThreadLocal<Configuration> tableConf = new ThreadLocal<Configuration>();
  /**
   * File system of the source's hdfs_path. Staged copies, unzipped files and Hive schema reads are
   * written to or read from it.
   */
  private FileSystem outputFs;
  /**
   * Local file system, used to stat files staged by SFTP downloads before they are audited.
   */
  private FileSystem local_fs;
  /**
   * Shared store handle for the files_ingestion audit queries. It is also passed into CrawlHelper
   * when audit entries are written.
   */
  private store mongoStore = new store("");
  /**
   * Job-level append flag taken from the params. runFullLoad computes its own local append mode
   * from the table configuration instead.
   */
  private boolean appendMode;
  private DBObject params;
  /**
   * Read from the job's ENCODE_PRIMARY_PARTITION setting, default false. It is passed to partition
   * statement generation and to TextCrawlMR, and it also encodes partition values extracted from
   * file names.
   */
  private boolean isEncodePartition = false;
  boolean calculateFileLevelIngestionMetrics = IWConstants.CALC_FILE_LEVEL_ING_METRICS;

  /**
   * Fully qualified class name handed to every TextCrawlMR as its record processor.
   */
  private static final String recordProcessor = "milerix.tools.filecrawler.generic.mapreduce.FileBasedCDCRecordProcessor";

  /**
   * The order is required. initializeBaseParams sets jobId, params, sourceId, jobType and conf.
   * initializeSrcVars needs conf to open the output file system, and initializeTableList needs
   * params and jobType. The partition-encoding flag is read last, after IngestionGlobalParams
   * holds the job object.
   */
  public Crawler(String jobId, double progressFactor) {
    this.progressFactor = progressFactor;
    initializeBaseParams(jobId);
    initializeSrcVars();
    initializeTableList();
    isEncodePartition = IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "ENCODE_PRIMARY_PARTITION", false);
  }

  /**
   * Loads the source document by sourceId and takes its hdfs_path and connection. It derives
   * hostType, binds outputFs to the hdfs_path's file system (an IOException becomes a
   * RuntimeException), then reads the SFTP credentials.
   */
  private void initializeSrcVars() {

    sourceObj = (BasicDBObject) store.getObjectById("sources", new ObjectId(sourceId));
    String targetBasePath = CrawlHelper.getNonEmpty(sourceObj, "hdfs_path");
    sourceConnection = (DBObject) CrawlHelper.getNonNull(sourceObj, "connection");
    hostType = CrawlHelper.getHostType(jobId, sourceObj, sourceConnection);
    try {
      outputFs = new Path(targetBasePath).getFileSystem(conf);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    sftpInit();
  }

  /**
   * Only a "remote" host type (case-insensitive) has SFTP credentials. The port goes through
   * toString so that numeric or string storage both parse. The password stays encrypted here;
   * callSFTP decrypts it.
   */
  private void sftpInit() {

    if ("remote".equalsIgnoreCase(hostType)) {
      sftpUsername = (String) CrawlHelper.getNonNull(sourceConnection, "username");
      sftpPassword = (String) CrawlHelper.getNonNull(sourceConnection, "password");
      sftpHost = (String) CrawlHelper.getNonNull(sourceConnection, "host");
      sftpPort =
        Integer.parseInt(CrawlHelper.getNonNull(sourceConnection, "port").toString());
    }
  }

  /**
   * A progress factor of 0 makes every per-table progress update add nothing.
   */
  public Crawler(String jobId) {
    this(jobId, 0);
  }

  /**
   * IngestionGlobalParams must be filled before setAuthenticationConfiguration, because that
   * method reads the job object back from IngestionGlobalParams rather than from the local jobObj.
   */
  private void initializeBaseParams(String jobId) {
    this.jobId = jobId;
    jobObj = CrawlHelper.getJobObject(jobId);
    params = CrawlHelper.getParams(jobObj);
    sourceId = getSourceId(params);
    IngestionGlobalParams.setParams(jobId, sourceId);
    IngestionGlobalParams.setJobObject();
    IngestionGlobalParams.setSourceObj();
    IngestionPreJobHook.configureLoggerForIngestion();
    setAuthenticationConfiguration(jobId, sourceId);
    appendMode = CrawlHelper.getAppendMode((BasicDBObject) params);
    jobType = getJobType(params);
    conf = IWConfiguration.getConf();
    local_fs = HDFSUtils.getLocalFileSystem();
  }

  /**
   * Maps the job string by exact, case-sensitive comparison. For example
   * "source_semistructured_cdc_merge" gives INGEST_NOW, and "source_reorganize" gives REORG. Any
   * other string, including an upper-case variant, ends in the IWException below.
   */
  private DFIJobType getJobType(DBObject params) {
    String jobType = CrawlHelper.getNonEmpty(params, "jobType");

    if (jobType.equals("source_structured_crawl")
        ||
        jobType.equals("source_semistructured_crawl")
        ) {
      return DFIJobType.CRAWL;
    }
    if (jobType.equals("source_structured_cdc")
        ||
        jobType.equals("source_semistructured_cdc")
        ) {
      return DFIJobType.CDC;
    }
    if (jobType.equals("source_structured_merge")
        ||
        jobType.equals("source_semistructured_merge")
        ) {
      return DFIJobType.MERGE;
    }

    if (jobType.equals("source_structured_cdc_merge")
        || jobType.equals("source_semistructured_cdc_merge")) {
      return DFIJobType.INGEST_NOW;
    }

    if (jobType.equals("source_structured_fetch_metadata")) {
      return DFIJobType.META_CRAWL;
    }
    if (jobType.equals("source_reorganize") || jobType.equals("source_structured_reorganize")
        || jobType.equals("source_semistructured_reorganize")) {
      return DFIJobType.REORG;
    }
    else {
      throw new IWException("unknown job type for dfi:" + jobType);
    }
  }

  /**
   * Throws AssertionError, an Error, so a missing source escapes code that catches only Exception.
   */
  private String getSourceId(DBObject params) {
    if (params.containsField(SOURCE)) {
      return (String) params.get(SOURCE);
    } else {
      throw new AssertionError("source for job is not specified");
    }
  }

  /**
   * Only a META_CRAWL job may leave out the "tables" field, and then every table of the source is
   * refreshed. With an empty table list the double division gives Infinity (or NaN for a factor of
   * 0) instead of throwing.
   */
  private void initializeTableList() {
    if (params.containsField("tables")) {
      tablesToCrawl = IWUtil.getTableList(jobId);
    } else {
      if (!jobType.equals(DFIJobType.META_CRAWL))
        throw new IWException("job does not contains tables field");
      tablesToCrawl = IWUtil.getTablesFromSource(sourceId);
    }

    progressFactorPerTable = progressFactor / tablesToCrawl.size();
  }

  /**
   * The convenience form used by main: it updates the job status and gives the job the full
   * progress share of 100.
   */
  public static boolean doCrawl(String jobId) {
    return doCrawl(jobId, true, 100);
  }

  /**
   * The Kerberos login comes before construction because the constructor already opens Hadoop file
   * systems. Callers that manage job status themselves pass updateJobStatus false, which skips
   * startJob and endJob but still returns the crawl result.
   */
  public static boolean doCrawl(String jobId, boolean updateJobStatus, double progressFactor) {
    if (AuthenticationUtil.isKerberosEnabled()) {
      AuthenticationUtil.loginWithDefaultKerberosCredentials(jobId, JOB_TYPE.CRAWL.name());
    }
    Crawler crawler = new Crawler(jobId, progressFactor);

    if (updateJobStatus)
      crawler.startJob();

    boolean jobStatus = crawler.crawl();

    if (updateJobStatus) {
      crawler.endJob(jobStatus);
    }
    return (jobStatus);
  }

  /**
   * The heartbeat job starts before the crawl and is shut down in finally, so it stops even when
   * doCrawl throws.
   */
  public static void main(String[] args) {
    ManifestUtil.printManifestFile();
    IWUtil.registerForShutDown(10);
    String jobId = CrawlHelper.getJobId(args);

    Job heartBeatJob = new Job(jobId);
    try {
      heartBeatJob.init();
      doCrawl(jobId);
    } finally {
      heartBeatJob.shutdown();
    }
  }

  /**
   * ECB authentication is used only when the job is an ECB job and its params hold an ecbAgent
   * with a cloud_type field. Every other case uses AuthUtil.configure with the job and source ids.
   */
  private static void setAuthenticationConfiguration(String jobId, String sourceId) {
    IngestionGlobalParams.getSourceObj();
    DBObject job = IngestionGlobalParams.getJobObject();
    DBObject params = (DBObject) job.get("params");
    DBObject ecbAgent = null;
    if (params != null) {
      ecbAgent = (DBObject) params.get("ecbAgent");
    }
    LOG.info("Configuring Authentication");
    LOG.debug("Got ECB Agent: " + ecbAgent);
    if (CrawlHelper.isECBJob(job) && ecbAgent != null && ecbAgent.containsField("cloud_type")) {
      String cloudType = (String) ecbAgent.get("cloud_type");
      LOG.info("Got cloud type: " + cloudType);
      AuthUtil.configureforECBJob(sourceId, job);
    } else {
      AuthUtil.configure(jobId, sourceId);
    }

  }

  /**
   * Builds JSON shaped as
   * {"credentials":{"user":{"access_token","expiration_time_millis","refresh_token"}}} from the
   * three arguments.
   */
  private static String getCredentialsJson(String tokenValue, String refreshToken, long expirationDate) {
    JSONObject root = new JSONObject();
    JSONObject credentials = new JSONObject();
    JSONObject user = new JSONObject();
    user.put("access_token", tokenValue);
    user.put("expiration_time_millis", expirationDate);
    user.put("refresh_token", refreshToken);
    credentials.put("user", user);
    root.put("credentials", credentials);
    return root.toJSONString();
  }

  /**
   * The Governor lock is released first, then the job status and a success or failure notification
   * are written. The end time is recorded on both outcomes.
   */
  protected void endJob(boolean status) {

    unlockSource(status);
    Notification crawlNotification;
    if (status) {
      progressUtil.updateStatus(jobId, "completed");
      crawlNotification =
          new Notification(EVENT.SYSTEM, NOTIFICATION_JOB_TYPE.SOURCE_CRAWL, EVENT_MESSAGE.CRAWL_SUCCESS, new ObjectId(
              sourceId));
      LOG.info("\nCRAWLING:Done!\n");
    } else {
      progressUtil.updateStatus(jobId, "failed");
      crawlNotification =
          new Notification(EVENT.SYSTEM, NOTIFICATION_JOB_TYPE.SOURCE_CRAWL, EVENT_MESSAGE.CRAWL_FAILED, new ObjectId(
              sourceId));
    }
    NotificationHelper.addToMongo(crawlNotification);
    progressUtil.updateJobEndTime(jobId);
  }

  /**
   * Only metadata-fetch jobs hold Governor state here. On success both the meta and the
   * additional-meta fetch are marked complete; on failure a single combined failure call is made.
   */
  private void unlockSource(boolean status) {

    if (jobType.equals(DFIJobType.META_CRAWL)) {
      if (status) {
        Governor.sourceMetaFetchCompleted(jobId, sourceId);
        Governor.sourceAdditionalMetaFetchCompleted(jobId, sourceId);
      } else {
        Governor.sourceMetaOrAdditionalMetaFetchFailed(jobId, sourceId);
      }
    }
  }

  protected void startJob() {
    progressUtil.updateStatus(jobId, "running");
    progressUtil.updateJobStartTime(jobId);
  }

  /**
   * The default comes from IWConstants.sourceIngestParallelism. A table_group with
   * max_parallel_entities overrides it, for example max_parallel_entities 3 gives a 3-thread pool.
   * The value must be stored as an Integer, because the cast accepts no other numeric type.
   */
  private int getNumberOfParallelTables(DBObject params) {
    int parallelism = IWConstants.sourceIngestParallelism;
    DBObject tableOrChunkGroup = new BasicDBObject();

    if (params.containsField("table_group")) {
      tableOrChunkGroup = (DBObject) params.get("table_group");
      if (tableOrChunkGroup.containsField("max_parallel_entities")) {
        parallelism = (Integer) tableOrChunkGroup.get("max_parallel_entities");
      }
    }

    LOG.info("setting parallelism to " + parallelism);
    return parallelism;
  }

  /**
   * REST sources with Spark-based REST ingestion enabled are handed whole to a Spark wrapper and
   * return before any table is submitted. Everything else submits one task per table, then
   * collects the results in completion order.
   */
  protected boolean crawl() {
    atLeastOneCrawlOrPosthookFailed = false;
    ExecutorService executor = Executors.newFixedThreadPool(getNumberOfParallelTables(params));
    ExecutorCompletionService<Boolean> executorCompletionService = new ExecutorCompletionService<>(executor);
    boolean sparkEnableForREST = IWConstants.sparkBasedRestIngestionEnabled;
    sourceBasePath = CrawlHelper.getSourceBasePath(sourceObj);

    if (CrawlHelper.isCustomRestSource(sourceObj) && sparkEnableForREST) {
      return CustomRestSparkWrapper.crawl(jobId);
    }

    if (CrawlHelper.isRestSource(sourceObj) && sparkEnableForREST) {
      return GenericRestSparkWrapper.crawl(jobId);
    }

    try {
      // Keyed by identity of the Future, so each completed Future taken from the completion
      // service maps back to the table document it was submitted with.
      Map<Future<Boolean>, DBObject> futures = new IdentityHashMap<Future<Boolean>, DBObject>();
      ListIterator<Object> tableIterator = tablesToCrawl.listIterator();
      while (tableIterator.hasNext()) {

        DBObject tableObjFromJob = (DBObject) tableIterator.next();
        ObjectId tableId = (ObjectId) tableObjFromJob.get("_id");
        DBObject postHookObj = (DBObject) tableObjFromJob.get("post_hook_script");
        // The table document is re-read from the store, and the job's post_hook_script is copied
        // onto it because runPostHook later receives this document, not the job entry.
        DBObject tableObj = store.getObjectById("tables", tableId);
        tableObj.put("post_hook_script", postHookObj);
        futures.put(submitJob(executorCompletionService, tableObj, tableObjFromJob), tableObj);
      }

      List<DBObject> successfulTableObjects = new ArrayList();
      // One take() per submitted table. take() blocks until the next task finishes, so tables are
      // reported in finish order, not list order.
      int size = tablesToCrawl.size();
      fail_counter = 0;
      String tableName = null;
      while (size-- > 0) {
        boolean status = false;
        String errorMsg = "";
        DBObject tableObj = null;
        try {
          Future<Boolean> future = executorCompletionService.take();
          tableObj = futures.get(future);
          tableName = (String) tableObj.get("origTableName");
          status = future.get();
          successfulTableObjects.add(tableObj);

        } catch (Throwable e) {
          LOG.error("Table " + tableName + " failed  " + e.getMessage() + "Stacktrace: " + Throwables.getStackTraceAsString(e));
          errorMsg = e.getMessage();
        }
        if (status) {
          // A table already in state "ready" gets a different summary line saying its metadata was
          // not refreshed.
          if (tableObj.get("state") != null && tableObj.get("state").equals("ready")) {
            LOG.info("Metadata for the Table " + tableName + " will not be re-crawled.");
            ProgressUtil.addToJobSummary(jobId, JOB_TYPE.CRAWL.name(), "Metadata for Table " + tableName + " will not be refreshed as it has already been ingested.");

          } else {
            LOG.info("Table " + tableName + " processed successfully");
            ProgressUtil.addToJobSummary(jobId, JOB_TYPE.CRAWL.name(), "Table " + tableName + " processed successfully");
          }

        } else {
          // A failed MongoDB table has its BSON dump removed from HDFS before the failure is
          // counted.
          if (isMongoIngestion(sourceObj)) {
            deleteDumpFileFromHDFS(tableObj);
          }
          failTable("Table " + tableName + " failed. " + errorMsg);
        }
        // The post hook runs after both success and failure, and receives the table's status.
        if (tableObj != null) {
          runPostHook(tableObj, status);
        }
        // For example, with 3 tables and 3 failures the job throws here. The outer catch rethrows
        // it wrapped in an IWException, and finally then interrupts any remaining threads.
        if (tablesToCrawl.size() == fail_counter) {
          throw new IWException("All Tables Failed, finishing the job.");
        }
      }

      futures.clear();

      String dataLakeSchema = HiveUtils.getHiveSchemaName(sourceId);
      List<String> dataLakeTableNames = generateTableNames(successfulTableObjects);
      boolean shouldRefreshImpalaCache = IWConfigManager.shouldInvalidateImpalaCache();
      // Impala metadata is invalidated only when configured and when no table or post hook failed.
      // A failed invalidation either fails the job or is only logged, depending on
      // failOnInvalidationFailure.
      if (shouldRefreshImpalaCache && !atLeastOneCrawlOrPosthookFailed) {
        try {
          invalidateMetadata(dataLakeTableNames, dataLakeSchema);
        } catch (Exception e) {
          String message = "Failed to invalidate impala cache for tables: " + dataLakeTableNames;
          if (IWConfigManager.failOnInvalidationFailure()) {
            throw new IWException(message);
          } else {
            LOG.error("Failed to invalidate Impala cache due to ", e);
            ProgressUtil.addToJobSummary(jobId, JOB_TYPE.CRAWL.name(), message);
          }
        }
      }
      return !atLeastOneCrawlOrPosthookFailed;
    } catch (Throwable ex) {
      LOG.error(Throwables.getStackTraceAsString(ex));
      throw new IWException(ex);
    } finally {
      LOG.info("Shutting down all threads.");
      // shutdownNow interrupts tasks still running, which matters when the loop above aborts
      // early.
      executor.shutdownNow();
    }
  }

  /**
   * Only INGEST_NOW, CRAWL, MERGE and REORG jobs invalidate Impala metadata, and only when Impala
   * support is enabled. CDC and META_CRAWL jobs always log that no invalidation is needed.
   */
  public void invalidateMetadata(List<String> dataLakeTableNames, String dataLakeSchema) {
    Boolean impalaSupport = IWConfigManager.isClouderaImpalaSupportEnabled();
    LOG.debug(String.format("Invalidating Metadata for tables: %s of dataLakeSchema: %s with jobType: %s", dataLakeTableNames, dataLakeSchema, jobType));
    boolean invalidationNeeded = false;
    if (jobType == DFIJobType.INGEST_NOW || jobType == DFIJobType.CRAWL || jobType == DFIJobType.MERGE || jobType == DFIJobType.REORG) {
      invalidationNeeded = true;
    }
    if (impalaSupport && invalidationNeeded) {
      ImpalaJDBCHelper impalaJDBCHelper = HiveUtils.buildImpalaJDBCHelper(dataLakeSchema, this.jobId, this.jobType.name());
      ImpalaMetadataUpdater impalaMetadataUpdater = new ImpalaMetadataUpdater(impalaJDBCHelper, "fullLoad");
      impalaMetadataUpdater.invalidateMetadata(dataLakeTableNames);
    } else {
      LOG.debug("No invalidation needed.");
    }
  }

  /**
   * Returns the Hive table names for the given tables. A table with a history view contributes its
   * history name first, for example "orders" gives ["history_orders", "orders"].
   */
  public List<String> generateTableNames(List<DBObject> successfulTableObjects) {
    List<String> successTableNames = new ArrayList<String>();
    for (DBObject tableObject : successfulTableObjects) {
      String hiveTableName = (String) tableObject.get("table");
      if (IWUtil.isHistoryViewRequired(tableObject)) {
        successTableNames.add("history_" + hiveTableName);
      }
      successTableNames.add(hiveTableName);
    }

    return successTableNames;
  }

  /**
   * Records the failure in the job summary, increments fail_counter and marks the job failed. It
   * is called only from the collecting thread in crawl().
   */
  private void failTable(String message) {
    ProgressUtil.addToJobSummary(jobId, JOB_TYPE.CRAWL.name(), message);
    fail_counter++;
    atLeastOneCrawlOrPosthookFailed = true;
    LOG.warn(message);
  }

  /**
   * Wraps the per-table crawl in a Callable that runs on a pool thread. Crawler.this is needed to
   * call the two-argument crawl overload from inside the anonymous class.
   */
  private Future<Boolean> submitJob(ExecutorCompletionService<Boolean> executorCompletionService,
      final DBObject tableObj, final DBObject tableObjectFromJob) {
    return executorCompletionService.submit(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        return Crawler.this.crawl(tableObj, tableObjectFromJob);
      }
    });
  }

  /**
   * Dispatches one table by job type. CRAWL passes the job type so that runFullLoad ignores the
   * table's append setting. INGEST_NOW runs CDC plus merge when CrawlUtils.checkIfIsCDCForDFI
   * accepts the table, and a full load otherwise.
   */
  protected boolean crawl(DBObject tableObj, DBObject tableObjectFromJob) throws Exception {
    switch (jobType) {
      case CRAWL: return runFullLoad(tableObj, tableObjectFromJob, jobType);
      case CDC: return runCDC(tableObj, tableObjectFromJob, progressFactorPerTable, true);
      case MERGE: return runMerge(tableObjectFromJob, progressFactorPerTable);
      case INGEST_NOW:
        if (CrawlUtils.checkIfIsCDCForDFI(tableObj, tableObjectFromJob)) {
          return runCDCMerge(tableObj, tableObjectFromJob);
        } else {
          return runFullLoad(tableObj, tableObjectFromJob, jobType);
        }
      case META_CRAWL: return runMetaCrawl(tableObj, tableObjectFromJob);
      case REORG: return runReorg(tableObj);
      default:
        throw new IWException("Unsupported job type  " + jobType);
    }
  }

  private boolean runReorg(DBObject tableObj) {
    // The reorganisation is requested with the fixed job type string "source_reorganize",
    // whichever reorganise job string started the job.
    return (DataRestructure.runReorgIfReq(jobId, tableObj.get("_id").toString(), sourceId, "source_reorganize"));
  }

  /**
   * Refreshes metadata of the structured tables
   */
  protected boolean runMetaCrawl(DBObject tableObj, DBObject tableObjectFromJob) {
    // Fixed-width tables and tables already in state "ready" are skipped with a true result. Other
    // tables get their types detected from the source files, their column list replaced, their old
    // sample data removed and their defaults added, and then new sample data is fetched.
    CrawlHelper crawlHelper = CrawlHelperFactory.getCrawlHelper(sourceObj, tableObj);
    String fileType = CrawlHelper.getTableFileType(sourceObj, tableObjectFromJob);
    // Fixed-width schemas need the user to enter start positions and widths, so type detection
    // cannot refresh them.
    if ("FIXED_WIDTH".equalsIgnoreCase(fileType)) {
      ProgressUtil.addToJobSummary(jobId, JOB_TYPE.METADATA.name(), "Skipping re-crawl metadata for fixed-width " + tableObj.get("origTableName"));
      LOG.warn("For fixed width, the schema crawl has to go through " +
              "'save and enter schema', user entry of start position and width is mandatory");
      return true;
    }
    
    if(tableObj.get("state") != null && tableObj.get("state").equals("ready")) {
      LOG.info("Metadata for the table "+tableObj.get("table")+" will not be refreshed as the table " +
          " has already been ingested");
      return true;
     
    }
    
    boolean isRecordLevelProcessing = CrawlHelper.isRecordLevelProcessing(tableObjectFromJob);
    Map<String, Datatype> typeMap;
    try {
      typeMap = crawlHelper.detectTypes(tableObjectFromJob, new Path(sourceBasePath).getFileSystem(IWConfiguration.getConf()), outputFs, sourceBasePath, hostType, sourceObj);
    } catch (IllegalArgumentException e) {
      throw new RuntimeException(e);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    BasicDBList tableCols = new BasicDBList();
    // The column order follows the iteration order of the map that detectTypes returns.
    for (Map.Entry<String, Datatype> entry : typeMap.entrySet()) {
    	tableCols.add(Utils.toColumn(entry.getKey(), entry.getValue()));
    }
    
    // Record-level tables get the extra file-name columns appended after the detected columns.
    if(isRecordLevelProcessing) {
      CrawlHelper.appendFileNameColumns(tableCols, tableObj);
    }
    DBObject cols = new BasicDBObject();
    cols.put("columns", tableCols);
    // Replaces the whole "columns" field of the table document. The old sample data is then
    // deleted so it cannot disagree with the new schema.
    store.set("tables", cols, (ObjectId) tableObj.get("_id"));
    removeSampleDataForTableIfAny(((ObjectId) tableObj.get("_id")).toHexString());
    IWUtil.addDefaultsAfterSchemaCrawl((ObjectId) tableObj.get("_id"));
    
    // A failure to fetch sample data is only logged; the metadata refresh still reports success.
    try {
      crawlHelper.getSampleData(tableObjectFromJob, new Path(sourceBasePath).getFileSystem(IWConfiguration.getConf()), outputFs, sourceBasePath, hostType, sourceObj);
    } catch (IOException e) {
      e.printStackTrace();
      LOG.info("Skipping Sample Data for table "+tableObj.get("origTableName"));
    }
    return true;
  }
  
  /**
   * Deletes every sampleData document whose entityType is "table" and whose entityId is the given
   * hex table id.
   */
  public static void removeSampleDataForTableIfAny(String tableId){
    BasicDBObject deleteQuery = new BasicDBObject();
    deleteQuery.put("entityType", "table");
    deleteQuery.put("entityId", tableId);
    new store("").remove("sampleData", deleteQuery);
  }

  /**
   * Full load of one table. It validates the schema, works out the append mode, clears old output
   * when not appending, dumps MongoDB if needed, records the start metrics, stages and crawls the
   * files, then records the outcome, updates progress and, on success, updates the start time and
   * watermark.
   */
  protected boolean runFullLoad(DBObject tableObj, DBObject tableObjectFromJob, DFIJobType jobType) throws Exception{
    // Runs first, so that a table with a blank column type fails before any existing data is
    // deleted below.
    validateSchema(tableObj);
    CrawlHelper crawlHelper = CrawlHelperFactory.getCrawlHelper(sourceObj, tableObj);
    boolean recursive = crawlHelper.getIngestSubdir(tableObjectFromJob, sourceObj);
    String includeFilenameRegex = crawlHelper.getIncludeFilter(tableObjectFromJob, sourceObj);
    String excludeFilenameRegex = crawlHelper.getExcludeFilter(tableObjectFromJob, sourceObj);
    Date date = new Date();
    DBObject confObj = (BasicDBObject) tableObj.get("ingestion_configuration");
    boolean isRecordLevelProcessing = CrawlHelper.isRecordLevelProcessing(tableObjectFromJob);
    TaskTimer timer = new TaskTimer();
    ObjectId tableId = (ObjectId) tableObj.get("_id");
    CrawlUtils.addDerivedColumn(tableId, GENERIC_CRAWL_DB_TYPE, tableObjectFromJob);

    String hiveTableName = IWUtil.getHiveTableNameForTable(tableObjectFromJob);
    if(StringUtils.isEmpty(hiveTableName)){
      throw new IWException("hive table name not provided in table configs");
    }

    String tableName = (String) tableObj.get("origTableName");
    timer.start();
    // Shadows the job-level field. Only non-CRAWL jobs read is_append_mode from the table's
    // ingestion_configuration, which must exist because confObj is dereferenced. Append mode then
    // falls back to a full load when the table was never crawled.
    boolean appendMode = false;
    if ((confObj.get("is_append_mode") != null)&&(!jobType.equals(DFIJobType.CRAWL))) {
      appendMode = (boolean) confObj.get("is_append_mode");
    }
    if(appendMode && !IWUtil.isTableCrawled(tableObj)){
      LOG.info("This table is configured for incremental append mode, but a full-load has never been performed. "
            +"Full-load job will be run. ");
      appendMode = false;
    }
    LOG.info("Append Mode : "+appendMode);
    String mrJobName = "Ingesting " + tableName;
    String targetDir = IWConstants.IW_PREFIX + IWPathUtil.getSourceTableMergedPath(tableId);
    // Without append mode, earlier output is removed before staging: the MongoDB dump, every
    // directory under the table base path except "merged", and the table's audit catalog entries.
    if (!appendMode) {
      if (isMongoIngestion(sourceObj)) {
        clearMongoDumpFromHDFS(sourceObj, tableObj);
      }
      deleteAllButFullLoad(new Path(IWConstants.IW_PREFIX + IWPathUtil.getSourceTableBasePath(tableId)));
      IWUtil.clearMongoCatalogTable(tableId, "files_ingestion", "files_ingestion_audit");
    }
    // A MongoDB table is dumped on every run, after any old dump was cleared above. A false result
    // aborts the table with an IOException.
    if (isMongoIngestion(sourceObj)) {
     boolean isDumped = dumpMongoCollection(sourceObj, tableObj);
     if(!isDumped) {
       throw new IOException("Unable to dump mongoCollection");
     }
    }
    fullLoadPreJob(new Date(timer.getStartTime()), tableId.toString(), appendMode);
    // createHiveTable is true, so the file-level path builds Hive tables and the record-level path
    // creates Hive objects instead of only adding partitions.
    boolean status = callCrawler(tableObj, targetDir, true, mrJobName, timer.getStartTime(), recursive, includeFilenameRegex, excludeFilenameRegex, crawlHelper, isRecordLevelProcessing, tableObjectFromJob, appendMode);
    timer.stop();
    // The post-job metrics, notification and Governor update run for both outcomes, before
    // progress is advanced.
    fullLoadPostJob(timer, status, tableId, mrJobName, tableName, appendMode, tableObjectFromJob);
    ProgressUtil.updateProgress(jobId, progressFactorPerTable);
    // On success the start time captured at method entry is recorded, and the CDC or watermark
    // value is updated with isCDC false.
    if(status){
      QueryUtils.updateStartTime("table", tableId.toString(), IWUtil.getUpdateStartTimeStringDateFormat(date), null, new Date());
      updateLastIngestedCDCValue(tableObjectFromJob, tableObj, false);

    } else {
      LOG.info("Job Failed");
      if (isMongoIngestion(sourceObj)) {
        clearMongoDumpFromHDFS(sourceObj, tableObj);
      }
    }
    LOG.info("Crawl " + (status ? "passed" : "failed") + " for table " + tableName + ". ");
    return status;
  }

  /**
   * Removes the local dump directory of this source and table. An IOException is only printed.
   */
  private void clearMongoDump(DBObject sourceObj, DBObject tableObj) {
    String dir = IWPathUtil.getMongoDumpPath((ObjectId)sourceObj.get("_id"), (ObjectId)tableObj.get("_id"));
    File dirInFS = new File(dir);
    LOG.info("Deleting directory " + dir);
    try {
      FileUtils.deleteDirectory(dirInFS);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Deletes the table's BSON base directory using the file system resolved from the table's
   * hdfs_path. An IOException is only printed.
   */
  private void clearMongoDumpFromHDFS(DBObject sourceObj, DBObject tableObj){
    String dir = IWPathUtil.getSourceTableBSONBasePath((ObjectId)tableObj.get("_id"));
    Path sourcePath = new Path(dir);
    String hdfsPath = (String) tableObj.get("hdfs_path");
    FileSystem fs = IngestionFileSystemUtil.getFileSystem(hdfsPath);
    LOG.info("Deleting directory " + dir);
    try {
      HDFSUtils.delete(sourcePath,fs);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns false when the dump fails; both callers turn that into an IOException.
   */
  private boolean dumpMongoCollection(DBObject sourceObject, DBObject tableObj) throws ParseException, IOException {
    DumpMongoCollection dumpMongoCollection = new DumpMongoCollection();
    return dumpMongoCollection.dumpToLocalAndMoveToHDFS(tableObj, jobType);
  }

  /**
   * True only when sourceType is "nosql" and sourceSubtype is "mongodb", both compared
   * case-insensitively. A missing field compares as not equal.
   */
  private boolean isMongoIngestion(DBObject sourceObject) {
    return "nosql".equalsIgnoreCase((String)sourceObject.get("sourceType")) && "mongodb".equalsIgnoreCase((String)sourceObject.get("sourceSubtype"));
  }

  /**
   * A column with sqlType 0 has no type. The first such column fails the table and tells the user
   * to edit the schema.
   */
  private void validateSchema(DBObject tableObj) {
    List<BasicDBObject> columns = (List) tableObj.get("columns");
    for (BasicDBObject col : columns) {
      if (col.getInt("sqlType") == 0) {
        String errMsg = "Failed to ingest table: "+tableObj.get("table")+". Found blank type (SQL type 0) for column: "+col.getString("name") +", edit schema metadata and reingest the table.";
        LOG.error(errMsg);
        throw new IWException(errMsg);
      }
    }
  }

  /**
   * Deletes every child of the table base path except "merged", recursively. For example
   * base/merged is kept and base/cdc is removed. A missing base path does nothing.
   */
  private void deleteAllButFullLoad(Path tableBasePath) throws IOException {
    if (outputFs.exists(tableBasePath)) {
      FileStatus[] paths = outputFs.listStatus(tableBasePath);
      for (FileStatus fileStatus : paths) {
        if (!fileStatus.getPath().getName().equals("merged")) {
          outputFs.delete(fileStatus.getPath(),true);
        }
      }
    }
  }


  /**
   * A failed event hook fails the job only when FAIL_JOB_ON_POST_HOOK_FAILURE is set; otherwise
   * its result is ignored.
   */
  private void runPostHook(DBObject tableObj, boolean status) {
    Boolean eventHookStatus = EventHookUtil.runEventHook(tableObj,jobId,status);
    if(IWConstants.FAIL_JOB_ON_POST_HOOK_FAILURE && !eventHookStatus){
      atLeastOneCrawlOrPosthookFailed = true;
    }
  }

  /**
   * Shared staging and crawl step for full load and CDC. The per-thread configuration copy must be
   * set first, because getSourceDir's filtering calls addToFilter, which writes into it.
   * fileToStructuredObj is filled from the audit records, marked with "updates" during filtering,
   * and read again by hdfsFileAudit.
   */
  private boolean callCrawler(DBObject tableObj, String targetDir, boolean createHiveTable, String mrJobName, long startTimestamp, boolean recursive, String includeFilenameRegex, String excludeFilenameRegex, CrawlHelper crawlHelper, boolean isRecordLevelProcessing, DBObject tableObjectFromJob, boolean appendMode) throws Exception {
    tableConf.set(new Configuration(conf));
    FileSystem inputFs = getInputFs(tableObjectFromJob, crawlHelper);
    // The null host argument asks for this table's crawled-file audit records without restricting
    // them to one host type.
    DBObject queryObj = CrawlHelper.getCrawledFileQuery((ObjectId) tableObj.get("_id"), null);
    Map<FileAndFileSystem, BasicDBObject> fileToStructuredObj = getSourceFileToObj(tableObj, queryObj);
    String sourceDir = getSourceDir(tableObj, hostType, recursive, fileToStructuredObj, includeFilenameRegex, excludeFilenameRegex, isRecordLevelProcessing, tableObjectFromJob, targetDir, inputFs, crawlHelper);
    boolean deleteSource = crawlHelper.getDeleteSrc(hostType, tableObjectFromJob);
    boolean status;
    // Record-level tables run the MapReduce crawl; file-level tables keep the staged files as they
    // are and put Hive definitions over them.
    if(isRecordLevelProcessing) {
      status = processRecords(sourceDir, targetDir, tableObj, mrJobName, deleteSource, crawlHelper, includeFilenameRegex, excludeFilenameRegex, recursive, createHiveTable, startTimestamp, fileToStructuredObj, tableObjectFromJob, inputFs, appendMode);
    } else {
      status = processFiles(sourceDir, tableObj, startTimestamp, fileToStructuredObj, crawlHelper, createHiveTable, deleteSource, tableObjectFromJob, inputFs, appendMode);
    }
    return status;
  }

  /**
   * REST tables read from their REST dump base path. Every other table reads from the source's
   * hdfs_path file system. An IOException becomes a RuntimeException.
   */
  private FileSystem getInputFs(DBObject tableObjectFromJob, CrawlHelper crawlHelper) {
    // get source FS
    FileSystem inputFs = null;
    LOG.info("Serializing tableFromJobObject "+tableObjectFromJob.toString());
    String tableId = tableObjectFromJob.get("_id").toString();
    LOG.info("tableId is "+tableId);
    boolean isRestTable = CrawlHelper.isRestTable(tableId);
    if(isRestTable){
      String restSourcePath = CrawlHelper.getRestSourceBasePath(tableId);
      try {
        inputFs = new Path(restSourcePath).getFileSystem(conf);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
      return inputFs;
    }
    crawlHelper.isCompressedFiles(tableObjectFromJob);
    String targetBasePath = CrawlHelper.getNonEmpty(sourceObj, "hdfs_path");
    try {
      inputFs = new Path(targetBasePath).getFileSystem(conf);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return inputFs;
  }

  /**
   * When createHiveTable is set, text-storage tables build CSV tables with optional compression,
   * IW-managed tables create a Hive table over the files (crawlHelper must then be a
   * CSVCrawlHelper), and the rest only add partitions. CDC passes false and goes straight to
   * addPartitions. Every file under sourceDir is then audited.
   */
  private boolean processFiles(String sourceDir, DBObject tableObj, long startTimestamp, Map<FileAndFileSystem, BasicDBObject> fileToStructuredObj, CrawlHelper crawlHelper, boolean createHiveTable, boolean deleteSource, DBObject tableObjectFromJob, FileSystem inputFs, boolean appendMode) throws IOException {
    boolean status;
    if (createHiveTable) {
      if (IWUtil.isTextStorageSelected(tableObj)) {
       status = processFilesForTextStorage(tableObj, crawlHelper, tableObjectFromJob, appendMode);
      }else if(CrawlHelper.isIWManagedHiveTable(tableObjectFromJob)){
          status = createHiveTableOnFiles(tableObj, tableObjectFromJob, true, (CSVCrawlHelper) crawlHelper);
      }else {
          status = addPartitions(tableObj, sourceDir,tableObjectFromJob);
        }
      }
      else {
      status = addPartitions(tableObj, sourceDir, tableObj);
    }
    List<Path> allFiles = HDFSUtils.getFilesRecursive(sourceDir, inputFs);
    hdfsFileAudit(sourceDir, tableObj, new Date(startTimestamp), hostType, fileToStructuredObj, crawlHelper, allFiles, deleteSource, tableObjectFromJob, inputFs);
    return status;
  }

  /**
   * Creates a CSV Hive table over the merged path when a compression codec is configured, or over
   * the csv path when the codec is "none". With bzip2 it compresses the csv files, then adds a
   * ziw_ingested_timestamp partition to the _materialized table, and optionally deletes the
   * uncompressed csv files.
   */
  private boolean processFilesForTextStorage(DBObject tableObj, CrawlHelper crawlHelper, DBObject tableObjectFromJob, boolean appendMode) throws IOException {
    ObjectId tableId = (ObjectId) tableObj.get("_id");
    String hiveMergedPath = IWConstants.IW_PREFIX + IWPathUtil.getSourceTableMergedPath(tableId);
    String hivePath = IWConstants.IW_PREFIX + IWPathUtil.getSourceTableCsvPath(tableId);
    String schemaName = HiveUtils.getHiveSchemaName(sourceObj);
    String tableName = (String) tableObj.get("origTableName");
    String hiveZipPath = hivePath;
    if (!(IWConstants.CSV_COMPRESSION_CODEC.equalsIgnoreCase("none"))) {
      hiveZipPath = hiveMergedPath;
    }
    boolean hiveTableSuccess;
    boolean compressStatus;
    try {
      LOG.info("Creating hive table on path: " + hiveZipPath);
      // Only the first character of the configured delimiter is used. The quote and escape
      // characters are turned into strings by concatenation.
      List<String> stmts = CreateTableUtils.getCreateHiveTableStatementForCSV(schemaName, tableId,((CSVCrawlHelper)crawlHelper).getDelimiter(tableObjectFromJob).charAt(0)+"",  ((CSVCrawlHelper)crawlHelper).getQuoteChar(tableObjectFromJob)+"", ((CSVCrawlHelper)crawlHelper).getEscapeChar(tableObjectFromJob)+"", hiveZipPath, false, !appendMode, ((CSVCrawlHelper)crawlHelper).getHeaderCount(tableObjectFromJob));
      hiveTableSuccess = HiveUtils.createHiveTable(schemaName, tableName, stmts, jobId, JOB_TYPE.CRAWL.name());
      LOG.info("Hive table creation status: " + hiveTableSuccess);
      // Do the compression
      compressStatus = true;
      if (IWConstants.CSV_COMPRESSION_CODEC.equalsIgnoreCase("bzip2")) {
        // For example ".../t/merged/x" becomes ".../t/merged_temp/x". The existing merged output
        // is moved aside before compression, when not appending, and the temporary copy is deleted
        // afterwards.
        String hiveTempPath = hiveZipPath.replaceAll("/merged/", "/merged_temp/");
        FileSystem fs = IngestionFileSystemUtil.getFileSystem(hiveTempPath);
        if(!appendMode){
          // Move to directory target/merged_temp/
          HDFSUtils.move(new Path(hiveZipPath), new Path(hiveTempPath), fs);
        }

        // Set the status
        compressStatus = false;
        LOG.info("Starting bzip2 compression on " + hivePath);
        try {
          Bzip2CompressionUtil.compressRecursive(hivePath);
          // Set the status if compression was succesfull.
          compressStatus = true;
        } catch (Exception e) {
          throw new IWException("Error while compressing files.", e);
        }
        // Delete only the merged_temp path.
        if(!appendMode){
          HDFSUtils.delete(new Path(hiveTempPath), fs);
        }
      }

      // Add partition for _materialized table.
      List<String> partitionCols = new ArrayList<>();
      partitionCols.add("ziw_ingested_timestamp");
      Map<String, Boolean> isPartitionColStringMap = new HashMap<>();
      isPartitionColStringMap.put("ziw_ingested_timestamp", true);
      List<String> addPartitionStatements = HiveUtils.addPartitionStmts(schemaName, tableName+"_materialized", partitionCols, hiveZipPath, isPartitionColStringMap, false, jobId);
      HiveUtils.execStmts(jobId, "CSV Crawl", addPartitionStatements);

      // Delete the uncompressed .csv files.
      if (IWConstants.DELETE_CSV && !IWConstants.CSV_COMPRESSION_CODEC.equalsIgnoreCase("none")) {
        HDFSUtils.delete(hivePath);
      }
    } catch (SQLException e) {
      LOG.error("Failed to create hive table", e);
      throw new IWException("Failed to create hive table", e);
    }
    // The table counts as ingested only if the Hive table was created and any compression step
    // finished.
    return hiveTableSuccess && compressStatus;
  }

  /**
   * Runs the MapReduce crawl. If the run added columns, the Hive objects are recreated rather than
   * only partitioned. On failure, a Salesforce staging directory is removed when deleteSource is
   * set, the staged copies for this job are cleaned up and the MR error goes to the job summary,
   * and the result is false.
   */
  private boolean processRecords(String sourceDir, String targetDir, DBObject tableObj, String mrJobName, boolean deleteSource, CrawlHelper crawlHelper, String includeFilenameRegex, String excludeFilenameRegex, boolean recursive, boolean createHiveTable, long startTimestamp, Map<FileAndFileSystem, BasicDBObject> fileToStructuredObj, DBObject tableObjectFromJob, FileSystem inputFs, boolean appendMode) throws Exception {
    boolean status = false;
    // deleteSource is passed to the MR as false. Source deletion instead happens in hdfsFileAudit,
    // after the files are audited and archived.
    TextCrawlMR mr = createGenericCrawler(sourceDir, targetDir, tableObjectFromJob, mrJobName, false, crawlHelper, includeFilenameRegex, excludeFilenameRegex, recursive, appendMode);
    if (mr.run()) {
      LOG.info("gets column added value is " + crawlHelper.getColumnsAdded());
      if (crawlHelper.getColumnsAdded()) {
        createHiveTable = true;
      }
      List<Path> allFiles = mr.getCrawledFilesList();
      status = createTblAndMetrics(sourceDir, tableObj, crawlHelper, createHiveTable, fileToStructuredObj, mr, startTimestamp, mrJobName, deleteSource, allFiles, tableObjectFromJob, inputFs);
    } else {
      if (hostType.equalsIgnoreCase("SALESFORCE")) {
        if (deleteSource) {
          inputFs.delete(new Path(sourceDir),true);
        }
      }
      deleteFilesFromHdfsAfterFailure(tableObj, inputFs);
      if (StringUtils.isNotEmpty(mr.getError())) {
        ProgressUtil.addToJobSummary(jobId, JOB_TYPE.CRAWL.name(), mr.getError());
      }
    }
    return status;
  }

  /**
   * Creates the Hive objects from the MR's ordered output schema, or only adds new partitions
   * after CDC. It then audits the crawled files and, if enabled, stores the per-file success and
   * error record counts.
   */
  private boolean createTblAndMetrics(String sourceDir, DBObject tableObj, CrawlHelper crawlHelper, boolean createHiveTable, Map<FileAndFileSystem, BasicDBObject> fileToStructuredObj, TextCrawlMR mr, long startTimestamp, String mrJobName, boolean deleteSource, List<Path> allFiles, DBObject tableObjectFromJob, FileSystem inputFs) throws IOException {
    boolean status = false;
    boolean maintainColumnOrder = mr.getMaintainColumnOrder();
    if (createHiveTable) {
      boolean currentViewRequired = true;
      boolean historyViewRequired = IWUtil.isHistoryViewRequired(tableObjectFromJob);
      TypeInfo hiveTypeInfo = mr.getOrderedOutputSchemaSyncTypeInfo();
      LOG.info("create table HiveTypeInfo "+ hiveTypeInfo.getTypeName());
      status = CrawlHelper.createHiveObjects(tableObjectFromJob, sourceObj, conf, true, outputFs, jobId, isEncodePartition, currentViewRequired, historyViewRequired, hiveTypeInfo, maintainColumnOrder);
    }
    else {
      status = CrawlHelper.addNewPartitionsPostCDC(tableObjectFromJob, sourceObj, conf, outputFs, jobId, isEncodePartition, maintainColumnOrder);
    }
    hdfsFileAudit(sourceDir, tableObj, new Date(startTimestamp), hostType, fileToStructuredObj, crawlHelper, allFiles, deleteSource, tableObjectFromJob, inputFs);
    if (calculateFileLevelIngestionMetrics) {
      LOG.info("calculating file level metrics for job "+mrJobName);
    crawlHelper.auditFileLevelMetrics(mr.getSuccessRecordPerFile(),mr.getErrorRecordPerFile(),(ObjectId)tableObj.get("_id"),sourceId,jobId);
    }
    return status;
  }

  /**
   * Configures a TextCrawlMR for one table. setHadoopConf takes the calling thread's configuration
   * copy, so it must be called on the same thread after getSourceDir has added the filter paths.
   * The exclude regex may be widened for ECB jobs.
   */
  private TextCrawlMR createGenericCrawler(String sourceDir, String targetDir, DBObject tableObjectFromJob, String mrJobName, boolean deleteSource, CrawlHelper crawlHelper, String includeFilenameRegex, String excludeFilenameRegex, boolean recursive, boolean appendMode) {
    TextCrawlMR mr = new TextCrawlMR(sourceDir, targetDir, tableObjectFromJob, sourceObj, jobId, mrJobName, deleteSource, crawlHelper, isEncodePartition);
    mr.setAppend(appendMode);
    mr.setHadoopConf(tableConf.get());
    mr.setRecordProcessor(recordProcessor);
    mr.setIncludeRegex(includeFilenameRegex);
    mr.setExcludeRegex(configureExcludeFileNameRegex(crawlHelper, tableObjectFromJob, excludeFilenameRegex));
    mr.turnAuditingOn();
    mr.setIngestSubdirs(recursive);
    mr.turnOffJDBCAsDefaultDateFormat();
    // set the error threshhold to ignore minor errors in data
    mr.setErrorThreshhold(crawlHelper.getErrorThreshHold(tableObjectFromJob));
    mr.setCalculateFileLevelIngestionMetrics(this.calculateFileLevelIngestionMetrics);
    return mr;
  }

  /**
   * With Impala support, an MSCK repair statement (when non-blank) and the generated partition
   * statements run, even when there are no partition columns. Without Impala support, a table
   * without partition columns needs no statements. Every partition column is treated as a string,
   * and any exception is logged and returns false.
   */
  private boolean addPartitions(DBObject tableObj, String hiveTablePath, DBObject tableObjectFromJob) {
    try {
      LOG.info("Adding partitions");
      String hiveTableName = IWUtil.getHiveTableNameForTable(tableObjectFromJob);

      if(StringUtils.isEmpty(hiveTableName)){
        throw new IWException("hive table name not provided in table configs");
      }
      String hiveSchema;
      try {
        hiveSchema = HiveUtils.getHiveSchemaName(sourceObj);
      } catch (IOException e) {
        throw new IWException(e);
      }
      List<String> partitionCols = IWUtil.partitionKey(tableObj);
      Boolean impalaSupport = IWConstants.CLOUDERA_IMPALA_SUPPORT;
      if (impalaSupport) {
        List<String> addPartitionStatements = Lists.newArrayList();
        String msckRepairStatement = HiveUtils.getMSCKRepairStatement(hiveTableName);
        if (StringUtils.isNotBlank(msckRepairStatement)) {
          addPartitionStatements.add(msckRepairStatement);
        }
        Map<String, Boolean> isPartitionColStringMap = new HashMap<String, Boolean>();
        for (String partitionCol : partitionCols) {
          isPartitionColStringMap.put(partitionCol, true);
        }
        addPartitionStatements.addAll(SQLStatementGenerator
                .getPartitionStatements(hiveTablePath, hiveTableName, partitionCols, isPartitionColStringMap, Boolean.valueOf(isEncodePartition)));
        HiveUtils.execStmts(jobId, "DFI Crawl", addPartitionStatements);
        return true;
      }
      //crawling no partition columns then no need to add partitions (Applicable for non impala support setups)
      if( CollectionUtils.isEmpty(partitionCols))
        return true;
      Map<String, Boolean> isPartitionColStringMap = new HashMap<String, Boolean>();
      for (String partitionCol : partitionCols) {
        isPartitionColStringMap.put(partitionCol, true);
      }

      List<String> addPartitionStatements =
          HiveUtils.addPartitionStmts(hiveSchema, hiveTableName, partitionCols, hiveTablePath, isPartitionColStringMap, isEncodePartition, jobId);
      HiveUtils.execStmts(jobId, "DFI Crawl", addPartitionStatements);
    } catch (Exception e) {
      LOG.error(ExceptionUtils.getRootCauseMessage(e));
      return false;
    }
    return true;
  }

  /**
   * Loads the existing "hdfs" audit records. Then, for each crawled file, it writes a new record,
   * or rewrites a known one only when filterCrawled marked it with "updates". It then archives,
   * removes the SFTP staging directory for remote sources, and deletes the crawl source when
   * asked.
   */
  private void hdfsFileAudit(String sourceDir, DBObject tableObj, Date date, String hostType, Map<FileAndFileSystem, BasicDBObject> fileToObj, CrawlHelper crawlHelper, List<Path> allFiles, boolean deleteHDFSCrawlSource, DBObject tableObjectFromJob, FileSystem inputFs) throws IOException {
    LOG.info("starting hdfs audit...");
    ObjectId tableId = (ObjectId) tableObj.get("_id");
    DBObject queryObj = CrawlHelper.getCrawledFileQuery((ObjectId) tableObj.get("_id"), "hdfs");
    Map<FileAndFileSystem, BasicDBObject> tableFiles = getSourceFileToObj(tableObj, queryObj);
    FileSystem sourceFS = inputFs;
    //hdfs crawl needs to have separate filesystem for source
    if (allFiles != null && allFiles.size() > 0) {
      Path path = allFiles.get(0);
         sourceFS = IngestionFileSystemUtil.getFileSystem(path.toString(), conf);
      }

    for (Path file : allFiles) {

      if (tableFiles.containsKey(new FileAndFileSystem(file, "hdfs"))) {
        BasicDBObject structuredFileObj = fileToObj.get(new FileAndFileSystem(file, "hdfs"));

        if (structuredFileObj.containsField("updates")) {
          LOG.info("update audit for " + file.toString());
          // The marker is removed before the record is written back, so it is not stored in the
          // audit collection.
          structuredFileObj.removeField("updates");
          crawlHelper.updateMongoForModifiedFile(sourceFS.getFileStatus(file), tableId, structuredFileObj, date, HDFSUtils.getFileCheckSum(file, sourceFS), "hdfs", jobId, mongoStore);
        }
      } else {
        crawlHelper.updateMongoForNewFile(file.toString(), file.getName(), sourceFS.getFileStatus(file), tableId, date, HDFSUtils.getFileCheckSum(file, sourceFS), "hdfs",sourceId, jobId, mongoStore);
      }
    }
    // Archiving runs before the source directory is deleted below, because it reads the files
    // being archived.
    archive(tableObj,tableObjectFromJob, crawlHelper, inputFs);

    if(hostType.equals("remote")){
      FileUtils.deleteDirectory(new File(IWPathUtil.getSFTPStagingPath(tableId.toHexString())));
    }
    if (deleteHDFSCrawlSource) {
      inputFs.delete(new Path(sourceDir),true);
    }
  }

  /**
   * Only local_fs and remote sources stage copies. This job's local_fs audit records give each
   * copy's hdfsPath, which is deleted, and then those records are removed so that a rerun treats
   * the files as new. The order is required because the records hold the paths.
   */
  private void deleteFilesFromHdfsAfterFailure(DBObject tableObj, FileSystem inputFs) throws IOException {
    if(!hostType.equals("remote") && !hostType.equals("local_fs")){
      return;
    }

    LOG.info("Deleting files for table "+tableObj.get("origTableName"));
    DBObject hdfsAuditquery = CrawlHelper.getCrawledFileQuery((ObjectId) tableObj.get("_id"), "local_fs");
    hdfsAuditquery.put("jobId", new ObjectId(jobId));
    Map<FileAndFileSystem, BasicDBObject> srcHdfsFileToObject = getSourceFileToObj(tableObj, hdfsAuditquery);
    for (Map.Entry<FileAndFileSystem, BasicDBObject> entry : srcHdfsFileToObject.entrySet()) {
      BasicDBObject auditEntry = entry.getValue();
      String dstString = (String) auditEntry.get("hdfsPath");
      LOG.info("Deleting "+dstString);
      inputFs.delete(new Path(dstString), true);
    }
    new store("").remove("files_ingestion", hdfsAuditquery);
  }

  /**
   * Archives this job's crawled files when the table asks for it. For remote and local_fs, each
   * hdfs audit record is matched, by path, to the local_fs record whose destinationFilePath it is,
   * which gives the original sourceFilePath to archive. HDFS sources archive the recorded path
   * directly. Other host types throw.
   */
  private void archive(DBObject tableObj, DBObject tableObjectFromJob, CrawlHelper crawlHelper, FileSystem inputFs) throws IOException {
    ObjectId tableId = (ObjectId) tableObj.get("_id");
    boolean archivingRequired = crawlHelper.isArchivingRequired(tableObjectFromJob);
    if (!archivingRequired) {
      return;
    }


    LOG.info("Archiving files for table "+tableObj.get("origTableName"));
    DBObject hdfsAuditquery = CrawlHelper.getCrawledFileQuery((ObjectId) tableObj.get("_id"), "hdfs");
    hdfsAuditquery.put("jobId", new ObjectId(jobId));
    Map<FileAndFileSystem, BasicDBObject> srcHdfsFileToObject = getSourceFileToObj(tableObj, hdfsAuditquery);

    if(hostType.equals("remote") || hostType.equals("local_fs")){

      DBObject query = CrawlHelper.getCrawledFileQuery(tableId, "local_fs");
      query.put("jobId", new ObjectId(jobId));
      Map<FileAndFileSystem, BasicDBObject> destHdfsFileToObject = getDestinationFileToObj(tableObj, query);
      for (Map.Entry<FileAndFileSystem, BasicDBObject> entry : srcHdfsFileToObject.entrySet()) {
        BasicDBObject auditEntry = destHdfsFileToObject.get(new FileAndFileSystem(entry.getKey().getFilePath(), "local_fs"));
        String srcString = (String) auditEntry.get("sourceFilePath");
        archive(srcString, tableObj,tableObjectFromJob,hostType,crawlHelper,inputFs);
      }
    }
    else if(hostType.equals("hdfs")){

      for (Map.Entry<FileAndFileSystem, BasicDBObject> entry : srcHdfsFileToObject.entrySet()) {
        String hdfsSourceFilePath = entry.getKey().getFilePath();
        archive(hdfsSourceFilePath, tableObj,tableObjectFromJob,hostType,crawlHelper,inputFs);
      }
    }
    else{
      throw new IWException("Unsupported host type " + hostType);
    }
  }

  /**
   * Archives one data file and, when control-file validation is enabled, its control file too,
   * with the same delete-source choice and an archive path worked out the same way.
   */
  private void archive(String dataFile, DBObject tableObj,DBObject tableObjFromJob, String hostType, CrawlHelper crawlHelper, FileSystem inputFs) throws IOException {

    String archivePath = crawlHelper.getArchiveDir(tableObjFromJob);
    boolean deleteSource = crawlHelper.deleteSourceFile(tableObjFromJob);
    String destString = crawlHelper.getArchivalPath(tableObj, archivePath, dataFile,
                   sourceBasePath, inputFs, outputFs);
    archive(dataFile, destString, inputFs, deleteSource);
    String srcControlFile = getControlFilePath(tableObjFromJob, sourceObj, dataFile, crawlHelper);
    if (StringUtils.isNotEmpty(srcControlFile)) {
      String destControlString = crawlHelper.getArchivalPath(tableObj, archivePath, srcControlFile,
                      sourceBasePath, inputFs, outputFs);
      archive(srcControlFile, destControlString, inputFs, deleteSource);
    }
  }

  /**
   * Returns "" when control-file validation is off. When it is on, a data file without a control
   * file path throws instead of returning empty.
   */
  public String getControlFilePath(DBObject tableObjFromJob, DBObject sourceObj, String dataFile, CrawlHelper crawlHelper) {
    boolean validate = crawlHelper.isControlFileValidationEnabled(tableObjFromJob);
    if (validate) {
      ControlFileReader reader = crawlHelper.getControlFileReader((ObjectId) sourceObj.get("_id"), (ObjectId) tableObjFromJob.get("_id"));
      String controlFilePath = reader.getControlFilePath(tableObjFromJob, dataFile);
      if (StringUtils.isNotEmpty(controlFilePath)) {
        return controlFilePath;
      } else {
        throw new IWException("Control file is absent for " + dataFile);
      }
    }
    return "";
  }

  /**
   * remote always moves, since the source is a staging copy. local_fs moves only when deleteSource
   * is set and copies otherwise. An existing destination is deleted first because commons-io
   * moveFile refuses an existing target. HDFS sources are copied to a local destination, creating
   * parent directories, and the source is removed when deleteSource is true.
   */
  private void archive(String srcString, String destString, FileSystem inputFs, boolean deleteSource) throws IOException {

    if (hostType.equals("remote") || hostType.equals("local_fs")) {
      File src = new File(srcString);
      File dest = new File(destString);
      if (dest.exists()) {
        dest.delete();
      }
      if (hostType.equals("remote")) {
        LOG.info("moving from temp " + src.getAbsolutePath() + " to " + dest.getAbsolutePath());
        FileUtils.moveFile(src, dest);
      } else if(hostType.equals("local_fs")){
        if(deleteSource){
          LOG.info("moving from temp " + src.getAbsolutePath() + " to " + dest.getAbsolutePath());
          FileUtils.moveFile(src, dest);
        }
        else {
          LOG.info("copying from " + src.getAbsolutePath() + " to " + dest.getAbsolutePath());
          FileUtils.copyFile(src, dest);
        }
        
      }
    } else if (hostType.equals("hdfs")) {
      File dest = new File(destString);
      if(deleteSource){
        LOG.info("Moving from hdfs:" + srcString + " to " + dest.getAbsolutePath());
      }else {
        LOG.info("copying from hdfs:" + srcString + " to " + dest.getAbsolutePath());
      }
      if (!dest.getParentFile().exists() && !dest.getParentFile().mkdirs()) {
        throw new IWException("Coudnt archive hdfs:" + srcString + ". Coudnt create parent directory"
            + dest.getParentFile().getAbsolutePath() + ".");
      }
      FileSystem srcFileSystem = IngestionFileSystemUtil.getFileSystem(srcString);
      if (!FileUtil.copy(srcFileSystem, new Path(srcString), dest, deleteSource, srcFileSystem.getConf()))
        throw new IWException("Coudnt archive hdfs:" + srcString + ". The copy routine failed");
    } else {
      throw new IWException("Unsupported host type " + hostType);
    }
  }

  /**
   * Decides which staged files MapReduce may skip. A file with an hdfs audit record and an
   * unchanged checksum is filtered out. A changed one gets its new checksum and an "updates" flag
   * in fileToStructuredObj, which hdfsFileAudit uses. Files without a record are left for the
   * crawl, and for local_fs the files reported as non-local are filtered too.
   */
  private void filterCrawled(String hostType, File sourceDir, String hdfsDir, DBObject tableObject,
                             Map<FileAndFileSystem, BasicDBObject> fileToStructuredObj,
                             CrawlHelper crawlHelper, boolean recursive, String includeFilenameRegex, String excludeFilenameRegex, DBObject tableObjectFromJob, FileSystem inputFs) throws IOException {
    DBObject queryObj = CrawlHelper.getCrawledFileQuery((ObjectId) tableObject.get("_id"), "hdfs");
    Map<FileAndFileSystem, BasicDBObject> fileUsedInMr = getSourceFileToObj(tableObject, queryObj);
    List<Path> nonLocalFiles = new ArrayList<Path>();

    List<Path> allFiles = HDFSUtils.getFilesRecursive(hdfsDir, inputFs);

    if ("local_fs".equals(hostType)) {
      nonLocalFiles =
          crawlHelper.getNonLocalFilesAndFiltered(sourceDir, new Path(hdfsDir), inputFs, recursive, includeFilenameRegex, excludeFilenameRegex);
    }
    if (nonLocalFiles != null){
      for (Path nonLocalFile : nonLocalFiles) {
        addToFilter(nonLocalFile);
      }
    }
    // Removes the non-local files, which are already filtered, from the list that is compared
    // against the audit records.
    allFiles = new ArrayList<Path>(org.apache.commons.collections.CollectionUtils.subtract(allFiles, nonLocalFiles));
    for (Path file : allFiles) {

      if (fileUsedInMr.containsKey(new FileAndFileSystem(file, "hdfs"))) {
        byte[] newcsum = HDFSUtils.getFileCheckSum(file, inputFs);
        byte[] oldcsum =
            Base64.decodeBase64(fileUsedInMr.get(new FileAndFileSystem(file, "hdfs")).get("checksum").toString());
        if (Arrays.equals(newcsum, oldcsum)) {
          addToFilter(file);
        } else {
          fileToStructuredObj.get(new FileAndFileSystem(file, "hdfs")).put("checksum", newcsum);
          fileToStructuredObj.get(new FileAndFileSystem(file, "hdfs")).put("updates", true);
        }
      }
    }

  }

  /**
   * Control files sit next to the data files but must not be read as data, so each one is added to
   * the MR input filter.
   */
  private void filterControlFiles(CrawlHelper crawlHelper, String hdfsDir, DBObject tableObjectFromJob, boolean ingestSubdirs, FileSystem inputFs) throws IOException {
    List<Path> allFiles = crawlHelper.getNonFilteredFileForValidation(ingestSubdirs, new Path(hdfsDir), IngestionFileSystemUtil.getFileSystem(hdfsDir));
    for (Path file : allFiles) {
      if(crawlHelper.isControlFile(file.toString(),sourceObj,tableObjectFromJob)) {
        addToFilter(file);
      }
    }
  }

  private void addToFilter(Path path) throws IOException {
    ProgressUtil.addToJobSummary(jobId, JOB_TYPE.CRAWL.name(), "Adding file " + path.toString() + " to filter.");
    path = path.getFileSystem(conf).makeQualified(path);
    String dirStr = org.apache.hadoop.util.StringUtils.escapeString(path.toString());
    String dirs = tableConf.get().get("mapreduce.input.filter.paths");
    tableConf.get().set("mapreduce.input.filter.paths", dirs == null ? dirStr : dirs + "," + dirStr);
  }

  /**
   * Stages the table's input and returns the directory the crawl reads. Salesforce copies to HDFS
   * and returns at once, without filtering. REST fetches its data, then continues like other
   * sources. local_fs copies to HDFS, hdfs may unzip, and remote downloads over SFTP and then
   * copies. Crawled and control files are then filtered out.
   */
  private String getSourceDir(DBObject tableObj, String hostType, boolean recursive, Map<FileAndFileSystem, BasicDBObject> fileToStructuredObj, String includeFilenameRegex, String excludeFilenameRegex, boolean isRecordLevelProcessing, DBObject tableObjectFromJob, String targetDir, FileSystem inputFs, CrawlHelper crawlHelper) throws Exception {
    if (hostType.equalsIgnoreCase("SALESFORCE")) {
      String tableName = (String) tableObj.get("origTableName");
      String maxIngestedTimestamp = null;
      Long numRows = (Long) tableObj.get("rowCount");
      LOG.info("num rows : " + numRows);
      LOG.info("job type : " + jobType);
      String syncType = IWUtil.getSyncType(tableObjectFromJob);
      // Salesforce reads incrementally from last_ingested_cdc_value only when the table already
      // has rows, the job is CDC or INGEST_NOW, and the sync type is cdc-timestamp-column;
      // otherwise it copies everything.
      if (numRows != null && numRows > 0 && (jobType.equals(DFIJobType.CDC) || jobType.equals(DFIJobType.INGEST_NOW)) && "cdc-timestamp-column".equals(syncType)) {
        maxIngestedTimestamp = (String)tableObj.get("last_ingested_cdc_value");
        LOG.info("max system mod timestamp for table : " + tableName + " -----> " + maxIngestedTimestamp);
      }
      ProgressUtil.addToJobSummary(jobId, JOB_TYPE.CRAWL.name(), "Copying data from SalesForce into HDFS csv files for table : " + tableName);
      SalesForceBulkConnector salesForceBulkConnector = new SalesForceBulkConnector(sourceConnection);
      String finalPath = salesForceBulkConnector.copyToHDFS(tableObj, outputFs, maxIngestedTimestamp, crawlHelper);
      ProgressUtil.addToJobSummary(jobId, JOB_TYPE.CRAWL.name(), "Copying data from SalesForce into HDFS csv files completed for table : " + tableName + ".Will crawl csv via mr now");
      return finalPath;
    }

    if(CrawlHelper.isRestSource(sourceObj)){
      String tableName = (String) tableObj.get("origTableName");

      ProgressUtil.addToJobSummary(jobId, JOB_TYPE.CRAWL.name(), "Copying data from Rest Response to dump location: " + tableName + ".Will crawl json via mr now");
      GenericRestUtility restUtility = new GenericRestUtility(sourceObj, tableObj);
      if (!restUtility.testAuth(sourceObj)) {
        throw new RuntimeException("Authentication failed for source " + sourceId);
      }
      restUtility.getDataFetchConfiguration(tableObj);
      restUtility.copyRestDataToHDFS(sourceObj, tableObj,jobType.toString());

    }

    String tablePath = crawlHelper.getTablePath(tableObjectFromJob, sourceBasePath, inputFs, outputFs);
    String hdfsPath = tablePath;

    boolean isCompressedFiles = crawlHelper.isCompressedFiles(tableObjectFromJob);
    if (hostType.equals("local_fs")) {
      hdfsPath =
          copyToHDFS(tableObj, new File(tablePath), recursive, fileToStructuredObj, crawlHelper, includeFilenameRegex, excludeFilenameRegex, isCompressedFiles, isRecordLevelProcessing, tableObjectFromJob, inputFs);

    } else if (hostType.equals("hdfs")) {

      // Zipped HDFS input is expanded into the table's HDFS source path, and that becomes the
      // crawl input instead of the original directory.
      if(IWConstants.IS_ZIPPED_ON_HDFS && isCompressedFiles) {
        String unzippedPath =
            IWConstants.IW_PREFIX + crawlHelper.getHDFSSourcePath(tableObjectFromJob);
        LOG.info("unzipped path: " + unzippedPath);
        unzipAndCopyFiles(new Path(tablePath), new Path(unzippedPath), fileToStructuredObj, recursive, crawlHelper, includeFilenameRegex, excludeFilenameRegex, tableObjectFromJob);
        LOG.info("Unzipping and copying complete");
        hdfsPath = unzippedPath;

      } else {

        hdfsPath = tablePath;
      }
    } else if (hostType.equalsIgnoreCase("remote")) {
      tablePath =
          callSFTP(tablePath, tableObj, recursive, crawlHelper, includeFilenameRegex, excludeFilenameRegex, fileToStructuredObj, tableObjectFromJob);
      hdfsPath =
          copyToHDFS(tableObj, new File(tablePath), recursive, fileToStructuredObj, crawlHelper, includeFilenameRegex, excludeFilenameRegex, isCompressedFiles, isRecordLevelProcessing, tableObjectFromJob, inputFs);
      LOG.info("Copy completed");
    } else {
      throw new IWException("Unsupported host type " + hostType);
    }

    // A path starting with "//" loses one slash, for example "//iw/t1" becomes "/iw/t1". Only the
    // first occurrence is replaced.
    String sourceDir = hdfsPath.startsWith("//") ? StringUtils.replaceOnce(hdfsPath, "//", "/") : hdfsPath;
    filterCrawled(hostType, new File(tablePath), sourceDir, tableObj, fileToStructuredObj, crawlHelper, recursive,
        includeFilenameRegex, excludeFilenameRegex, tableObjectFromJob, IngestionFileSystemUtil.getFileSystem(hdfsPath));
    filterControlFiles(crawlHelper, sourceDir,tableObjectFromJob, recursive, inputFs);
    return sourceDir;
  }

  /**
   * Walks the source directory. It descends into a subdirectory only when recursive is set and the
   * matching target directory does not yet exist, and opens every plain file as a zip archive. All
   * files at one level share a single copy date.
   */
  private void unzipAndCopyFiles(Path sourcePath, Path targetPath, Map<FileAndFileSystem, BasicDBObject> fileToStructuredObj, boolean recursive, CrawlHelper crawlHelper, String includeFilenameRegex, String excludeFilenameRegex, DBObject tableObjectFromJob) throws IOException {
    Date copyDate = new Date();
    LOG.info("copying files from " + sourcePath + "  to " + targetPath);
    FileSystem zippedFs = sourcePath.getFileSystem(IWConfiguration.getConf());
    for (FileStatus file : zippedFs.listStatus(sourcePath)) {
      LOG.info("file: "+file.getPath());
      if (file.isDirectory()) {
        Path childTargetPath = new Path(targetPath.toString() + "/" + file.getPath().getName());
        if (!outputFs.exists(childTargetPath) && recursive) {
          unzipAndCopyFiles(file.getPath(), childTargetPath, fileToStructuredObj, recursive, crawlHelper, includeFilenameRegex, excludeFilenameRegex, tableObjectFromJob);
        }
      } else {
        unzipAndCopyFile(sourcePath, targetPath, fileToStructuredObj, crawlHelper, includeFilenameRegex, excludeFilenameRegex, tableObjectFromJob, copyDate, file, zippedFs);
      }
    }

  }

  /**
   * Extracts one zip archive into targetPath. Each file entry is copied only when it passes the
   * include and exclude filters and is new or newer than the audited time. The nested try/finally
   * blocks close the output, zip and input streams in reverse order, attaching close errors as
   * suppressed to an earlier failure.
   */
  private void unzipAndCopyFile(Path sourcePath, Path targetPath, Map<FileAndFileSystem, BasicDBObject> fileToStructuredObj, CrawlHelper crawlHelper, String includeFilenameRegex, String excludeFilenameRegex, DBObject tableObjectFromJob, Date copyDate, FileStatus file, FileSystem zippedFs) throws IOException {
    FSDataInputStream in = zippedFs.open(file.getPath());
    Throwable inError = null;

    try {
      ZipInputStream zis = new ZipInputStream(in);
      Throwable zisError = null;

      try {
        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
          // Each entry name is checked before any path is built from it. An entry that normalises
          // outside targetPath, such as "../x", stops the archive with an IOException.
          if (!isWithinDirectory(targetPath, entry.getName())) {
            throw new IOException("Zip entry " + entry.getName() + " in " + file.getPath() + " resolves outside of " + targetPath);
          }
          Path stagingPath = new Path(targetPath.toString() + "/" + entry.getName());
          if (entry.isDirectory()) {
            if (outputFs.exists(stagingPath)) {
              LOG.info(stagingPath + " already exists, skipping");
            } else {
              outputFs.mkdirs(stagingPath);
            }
          } else {
            String sourceFullPath = sourcePath.toString() + "/" + entry.getName();
            long lastModifiedTs = 0L;
            BasicDBObject structedFileObj = fileToStructuredObj.get(new FileAndFileSystem(sourceFullPath, "remoteunzipped"));
            if (structedFileObj != null) {
              // For "remoteunzipped" records, the audit "checksum" field holds the entry's
              // modification time as an encoded long, not a content checksum.
              lastModifiedTs = ByteUtils.bytesToLong(Base64.decodeBase64(structedFileObj.getString("checksum")));
              LOG.info("found file " + sourceFullPath + " was ingested at" + lastModifiedTs);
            }

            long currentModifiedTs = entry.getTime();
            // An entry is copied when it has no record or a later time. For example, stored 1000
            // and entry 1500 copies it, while entry 1000 skips it.
            if (lastModifiedTs == 0L || currentModifiedTs > lastModifiedTs) {
              if (stagingPath.getParent() != null && !outputFs.exists(stagingPath.getParent())) {
                outputFs.mkdirs(stagingPath.getParent());
              }

              if (CrawlHelper.includeName(sourceFullPath, includeFilenameRegex) && CrawlHelper.excludeName(sourceFullPath, excludeFilenameRegex)) {
                OutputStream os = outputFs.create(stagingPath);
                Throwable osError = null;

                try {
                  // ZipInputStream reads stop at the end of the current entry, so this copies
                  // exactly one entry's bytes.
                  IOUtils.copy(zis, os);
                  FileStatus remoteFileStatus = outputFs.getFileStatus(stagingPath);
                  if (structedFileObj != null) {
                    ProgressUtil.addToJobSummary(jobId, JOB_TYPE.CRAWL.name(), "Updated file:" + stagingPath);
                    crawlHelper.updateMongoForModifiedFile(remoteFileStatus, (ObjectId)tableObjectFromJob.get("_id"), structedFileObj, copyDate, ByteUtils.longToBytes(currentModifiedTs), "remoteunzipped", jobId, mongoStore);
                  } else {
                    ProgressUtil.addToJobSummary(jobId, JOB_TYPE.CRAWL.name(), "Ingested file:" + stagingPath);
                    crawlHelper.updateMongoForNewFile(sourceFullPath, entry.getName(), remoteFileStatus, (ObjectId)tableObjectFromJob.get("_id"), copyDate, ByteUtils.longToBytes(currentModifiedTs), "remoteunzipped", sourceId, jobId, mongoStore);
                  }
                } catch (Throwable copyError) {
                  osError = copyError;
                  throw copyError;
                } finally {
                  if (os != null) {
                    if (osError != null) {
                      try {
                        os.close();
                      } catch (Throwable closeError) {
                        osError.addSuppressed(closeError);
                      }
                    } else {
                      os.close();
                    }
                  }

                }
              }
            }
          }
        }
      } catch (Throwable entryError) {
        zisError = entryError;
        throw entryError;
      } finally {
        if (zis != null) {
          if (zisError != null) {
            try {
              zis.close();
            } catch (Throwable closeError) {
              zisError.addSuppressed(closeError);
            }
          } else {
            zis.close();
          }
        }

      }
    } catch (Throwable streamError) {
      inError = streamError;
      throw streamError;
    } finally {
      if (in != null) {
        if (inError != null) {
          try {
            in.close();
          } catch (Throwable closeError) {
            inError.addSuppressed(closeError);
          }
        } else {
          in.close();
        }
      }

    }

  }

  /**
   * Both paths are normalised, and Path.startsWith compares whole name elements. For example, base
   * "/a/b" contains "c/d" but not "../bc", because "/a/bc" does not start with the element "b".
   */
  private static boolean isWithinDirectory(Path baseDir, String entryName) {
    java.nio.file.Path base = java.nio.file.Paths.get(baseDir.toUri().getPath()).normalize();
    java.nio.file.Path resolved = base.resolve(entryName).normalize();
    return resolved.startsWith(base);
  }

  /**
   * Downloads the remote table directory into a per-table local staging directory and returns that
   * staging path. The session and channel are disconnected in finally, even on failure. The
   * password is decrypted just before use and is skipped when empty.
   */
  private String callSFTP(String tablePath, DBObject tableObj, boolean recursive, CrawlHelper crawlHelper, String includeFilenameRegex, String excludeFilenameRegex, Map<FileAndFileSystem, BasicDBObject> fileToStructuredObj, DBObject tableObjectFromJob) {
    ObjectId tableId = (ObjectId) tableObj.get("_id");
    String tableStagingPath = IWPathUtil.getSFTPStagingPath(tableId.toHexString());
    tableStagingPath = tableStagingPath + "/" + tablePath;
    IWUtil.createDirectory(tableStagingPath);
    Session session = null;
    Channel channel = null;
    try {
      JSch jsch = new JSch();
      File knownHostsFile = new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts");
      if (knownHostsFile.isFile()) {
        jsch.setKnownHosts(knownHostsFile.getAbsolutePath());
      }
      session = jsch.getSession(sftpUsername, sftpHost, sftpPort);
      Properties config = new Properties();
      // With strict checking, the host key must already be in ~/.ssh/known_hosts. That file
      // is loaded only when it exists.
      config.put("StrictHostKeyChecking", "yes");
      session.setConfig(config);
      if (!StringUtils.isEmpty(sftpPassword)) {
        session.setPassword(EncryptionUtil.decryptPassword(sftpPassword));
      }

      session.connect();
      channel = session.openChannel("sftp");
      LOG.info("channel opened");
      channel.connect();
      LOG.info("connected via sftp channel");
      ChannelSftp sftpChannel = (ChannelSftp) channel;

      // transferFiles joins file names straight onto this path, so it needs a trailing separator.
      tablePath = IWPathUtil.addSeparatorIfNotExists(tablePath);
      transferFiles(sftpChannel, tablePath, tableStagingPath,
          recursive, fileToStructuredObj, crawlHelper, includeFilenameRegex, excludeFilenameRegex, tableObj, tableObjectFromJob);

    } catch (Exception e) {
      throw new IWException(e);
    } finally {
      if (channel != null) {
        channel.disconnect();
      }
      if (session != null) {
        session.disconnect();
      }

    }
    return tableStagingPath;
  }

  /**
   * Fails the job when the local directory is missing. Otherwise it copies its files into the
   * table's HDFS source path and returns that path as the crawl input.
   */
  private String copyToHDFS(DBObject tableObj, File tableFile, boolean recursive, Map<FileAndFileSystem, BasicDBObject> fileToStructuredObj, CrawlHelper crawlHelper, String includeFilenameRegex, String excludeFilenameRegex, boolean isCompressedFiles, boolean isRecordLevelProcessing, DBObject tableObjectFromJob, FileSystem inputFs) throws IllegalArgumentException, IOException {
    validatePath(tableFile);
    String hdfsPath = IWConstants.IW_PREFIX + crawlHelper.getHDFSSourcePath(tableObjectFromJob);
    LOG.info("Base HDFS Path " + hdfsPath);
    try {
      copyFiles(tableObj, tableFile, hdfsPath, hdfsPath, inputFs, recursive, fileToStructuredObj, crawlHelper, includeFilenameRegex, excludeFilenameRegex, isCompressedFiles, isRecordLevelProcessing, tableObjectFromJob);
    } catch (IOException e) {
      throw new IWException(e);
    }

    return hdfsPath;
  }

  /**
   * Creates hdfsPath if it is absent, then deletes every child whose name starts with
   * "_<tableId>_ts".
   */
  private void deletePreviousTempTSFile(String hdfsPath, DBObject tableObjectFromJob) {
    String tempFileName = "_" + tableObjectFromJob.get("_id") + "_ts";
    try {
      FileSystem fs = IngestionFileSystemUtil.getFileSystem(hdfsPath, conf);
      if (!fs.exists(new Path(hdfsPath))) {
        HDFSUtils.mkdirs(hdfsPath);
      }
      FileStatus[] fileStatus = fs.listStatus(new Path(hdfsPath));
      for (FileStatus file : fileStatus) {
        if (file.getPath().getName().startsWith(tempFileName)) {
          HDFSUtils.delete(file.getPath(), fs);
        }
      }
      return;
    } catch (IOException e) {
      e.printStackTrace();
      throw new IWException(e);
    }

  }

  /**
   * Creates an empty file at targetPath followed by "_<tableId>_ts". A failure is logged and
   * rethrown as an IWException.
   */
  private void createTempTSFile(String targetPath, DBObject tableObjectFromJob) {
    targetPath = targetPath + "_" + tableObjectFromJob.get("_id") + "_ts";
    try {
      FileSystem fs = IngestionFileSystemUtil.getFileSystem(targetPath, conf);
      Path hdfsPath = new Path(targetPath);
      fs.create(hdfsPath);
      return;
    } catch (IOException e) {
      LOG.info("Not able to create temp timestamp file in hdfs : " + targetPath);
      e.printStackTrace();
      throw new IWException(e);
    }
  }

  /**
   * Missing permissions only add a summary line; the method goes on and returns when listFiles
   * yields null. Control files are copied first. Each file passing the include and exclude filters
   * lands under a target path extended by its partition values, and subdirectories recurse with
   * their name added when recursive is set.
   */
  public void copyFiles(DBObject tableObj, File directory, String tableBaseHdfsPath, String targetPath, FileSystem inputFs, boolean recursive, Map<FileAndFileSystem, BasicDBObject> file2Obj, CrawlHelper crawlHelper, String includeFilenameRegex, String excludeFilenameRegex, boolean isCompressedFiles, boolean isRecordLevelProcessing, DBObject tableObjectFromJob) throws IOException {
    if (!directory.canRead() || !directory.canExecute()) {
      ProgressUtil.addToJobSummary(jobId, JOB_TYPE.CRAWL.name(), "Do not have permissions on the folder:" + directory.getAbsolutePath()
              + ", please make sure that appropriate permissions are given.");
    }
    List<File> directoryFiles = controlFilesFirstSort(directory.listFiles(), tableObjectFromJob, crawlHelper);
    if (directoryFiles == null)
      return;
    List<Pair<String, String>> regexExtractorPairs = getRegexExtractorPair(isRecordLevelProcessing, tableObj, crawlHelper);
    LOG.info("copying files of the directory :" + directory.getAbsolutePath());
    for (File aFile : directoryFiles) {
      LOG.info("processing file :" + aFile.getName());
      if (!aFile.isDirectory()) {
        if (CrawlHelper.includeName(aFile.getAbsolutePath(), includeFilenameRegex) && CrawlHelper.excludeName(aFile.getAbsolutePath(), excludeFilenameRegex)) {
          String newTargetPath = getTargetPath(tableObj, regexExtractorPairs, aFile.getName(), targetPath, crawlHelper, isRecordLevelProcessing);
          ingestFile(aFile, newTargetPath, tableBaseHdfsPath, tableObj, file2Obj.get(new FileAndFileSystem(aFile, "local_fs")), crawlHelper, isCompressedFiles, tableObjectFromJob, inputFs);
        }
      } else if (recursive) {
        copyFiles(tableObj, aFile, tableBaseHdfsPath, targetPath + "/" + aFile.getName(), inputFs, recursive, file2Obj, crawlHelper, includeFilenameRegex, excludeFilenameRegex, isCompressedFiles, isRecordLevelProcessing, tableObjectFromJob);
      }
    }
  }

  /**
   * For partitioned file-level tables, adds one directory per partition column, in partition-key
   * order, using the value extracted from the file name, encoded when isEncodePartition is set.
   * For example, values "east" and "q1" give target "/t/east/q1". An empty regex fails the table.
   */
  private String getTargetPath(DBObject tableObj, List<Pair<String, String>> regexExtractorPairs,
                               String fileName, String targetPath, CrawlHelper crawlHelper, boolean isRecordLevelProcessing) {

    if (!isRecordLevelProcessing && crawlHelper.isPartitionedTable(tableObj)) {
      for (Pair<String, String> regexExtractorPair : regexExtractorPairs) {
        String regex = regexExtractorPair.getLeft();
        String extractor = regexExtractorPair.getRight();
        if (!StringUtils.isEmpty(regex)) {
          String partitionValue = CrawlHelper.extractFromRegex(fileName, regex, extractor);
          if (isEncodePartition) {
            partitionValue = IWHelper.encodePrimaryPartition(partitionValue);
          }
          targetPath = targetPath + "/" + partitionValue;
        } else {
          throw new IWException("Empty Regex for partition name extraction from file name");
        }
      }
    }

    return targetPath;
  }

  /**
   * Re-reads the table from the store for its column definitions. Every partition column must take
   * its value from the file name, and its pattern and extract format are returned in partition-key
   * order. Record-level or unpartitioned tables get an empty list.
   */
  private List<Pair<String, String>> getRegexExtractorPair(boolean isRecordLevelProcessing, DBObject tableObj, CrawlHelper crawlHelper) {

    String regex = null;
    String extractor = null;
    List<Pair<String, String>> regexExtractorPairList = new ArrayList<Pair<String, String>>();
    if (!isRecordLevelProcessing && crawlHelper.isPartitionedTable(tableObj)) {

      ObjectId tableId = (ObjectId) tableObj.get("_id");
      DBObject origTableObject = store.getObjectById("tables", tableId);
      List<String> partitionCols = IWUtil.partitionKey(origTableObject);
      BasicDBList columnList = (BasicDBList) origTableObject.get("columns");

      for (String partitionCol : partitionCols) {
        boolean isExtractedFromFilename = crawlHelper.isPartitionExtractedFromFileName(columnList, partitionCol);
        if (isExtractedFromFilename) {
          regex = crawlHelper.getPartitionValueMatcherPattern(columnList, partitionCol);
          extractor = crawlHelper.getPartitionValueExtractFormat(columnList, partitionCol);
          regexExtractorPairList.add(Pair.of(regex, extractor));
        } else {
          throw new IWException("For file level processing, only partition extraction from file name is supported for now");
        }

      }
    }
    return regexExtractorPairList;
  }

  /**
   * Copies one remote directory level into local staging, control files first. Names starting with
   * "." are skipped, which also covers "." and "..". Files are filtered and downloaded, and
   * subdirectories recurse with "/" appended to both paths. Any error becomes an IWException.
   */
  private void transferFiles(ChannelSftp sftpChannel, String sftpPath, String localStagingPath,
                             boolean recursive, Map<FileAndFileSystem, BasicDBObject> fileNameToStructuredObj, CrawlHelper crawlHelper, String includeFilenameRegex, String excludeFilenameRegex, DBObject tableObj, DBObject tableObjectFromJob) {
    LOG.info("transferring " + sftpHost + ":" + sftpPath + " to " + localStagingPath);
    try {
      new Date();
      localStagingPath = IWConstants.IW_PREFIX + IWPathUtil.addSeparatorIfNotExists(localStagingPath);
      IWUtil.createDirectory(localStagingPath);
      sftpChannel.cd(sftpPath);
      sftpChannel.lcd(localStagingPath);

      Vector<ChannelSftp.LsEntry> remoteFiles = (Vector<ChannelSftp.LsEntry>) sftpChannel.ls(sftpPath);
      // Allow control files to be copied first.
      remoteFiles = controlFilesFirstSort(remoteFiles, tableObj, crawlHelper, sftpPath);
      for (Iterator<ChannelSftp.LsEntry> iterator = remoteFiles.iterator(); iterator.hasNext(); ) {
        ChannelSftp.LsEntry aFile = iterator.next();
        String fileName = aFile.getFilename();
        // lstat describes a symbolic link itself, so a link to a directory is not recursed into.
        SftpATTRS fileAttrs = sftpChannel.lstat(sftpPath + fileName);
        if (!aFile.getFilename().startsWith(".")) {
          if (!fileAttrs.isDir()) {
            if (CrawlHelper.includeName(sftpPath + fileName, includeFilenameRegex) && CrawlHelper.excludeName(sftpPath + fileName, excludeFilenameRegex)) {
              long modifiedTime = fileAttrs.getMTime();
              fileAttrs.getSize();
              try {
                downloadFile(sftpChannel, sftpPath, localStagingPath, fileName,
                    fileNameToStructuredObj.get(new FileAndFileSystem(sftpPath + fileName, "remote")), modifiedTime, crawlHelper, tableObj, tableObjectFromJob);
              } catch (Exception e) {
                LOG.error("Error while downloading file " + fileName + " " + ExceptionUtils.getRootCauseMessage(e) + ".");
                throw e;
              }
            }

          } else if (recursive) {
            transferFiles(sftpChannel, sftpPath + fileName + "/", localStagingPath + fileName + "/", recursive, fileNameToStructuredObj, crawlHelper, includeFilenameRegex, excludeFilenameRegex, tableObj, tableObjectFromJob);
          }
        }
      }

    } catch (Exception e) {
      throw new IWException(e);
    }

  }

  /**
   * Collections.sort is stable, so control files move to the front and all other entries keep
   * their listing order.
   */
  private Vector<ChannelSftp.LsEntry> controlFilesFirstSort(Vector<ChannelSftp.LsEntry> remoteFiles, DBObject tableObj, final CrawlHelper crawlHelper, final String tablePath) {
    Collections.sort(remoteFiles, new Comparator<ChannelSftp.LsEntry>() {
      @Override
      public int compare(ChannelSftp.LsEntry o1, ChannelSftp.LsEntry o2) {
        String o1Path = tablePath + o1.getFilename();
        String o2Path = tablePath + o2.getFilename();
        return compareControl(crawlHelper, tableObj, o1Path, o2Path);
      }
    });
    return remoteFiles;
  }

  /**
   * The list is a view over the array, so the sort reorders the array itself. A null listing stays
   * null so that copyFiles can stop.
   */
  private List<File> controlFilesFirstSort(File[] directoryFiles, final DBObject tableObjFromJob, final CrawlHelper crawlHelper) {

    if (directoryFiles == null) {
      return null;
    }
    List<File> list = Arrays.asList(directoryFiles);
    Collections.sort(list, new Comparator<File>() {
      public int compare(File o1, File o2) {
        return compareControl(crawlHelper, tableObjFromJob, o1.getAbsolutePath(), o2.getAbsolutePath());
      }
    });
    return list;
  }

  /**
   * The arguments are swapped so that true sorts before false. For example, a control file against
   * a data file gives compare(false, true) = -1, which puts the control file first.
   */
  private int compareControl(CrawlHelper crawlHelper, DBObject tableObj, String path1, String path2) {
    boolean o1IsControlFile = crawlHelper.isControlFile(path1, sourceObj, tableObj);
    boolean o2IsControlFile = crawlHelper.isControlFile(path2, sourceObj, tableObj);
    return Booleans.compare(o2IsControlFile, o1IsControlFile);
  }

  /**
   * Downloads a remote file when it is new or its remote modification time is later than the one
   * stored in the audit "checksum" field. It writes to a ".part" file and renames it, so a partial
   * download never has the final name. It then validates the local file and writes a "remote"
   * audit record with the modification time. The buffer size comes from SFTP_BUFFER_SIZE, default
   * 1024.
   */
  private void downloadFile(ChannelSftp sftpChannel, String sftpFolder,
                            String localStagingPath, String fileName,
                            BasicDBObject structedFileObj, long modifiedTime, CrawlHelper crawlHelper, DBObject tableObj, DBObject tableObjectFromJob) {

    try {
      LOG.info("Downloading file " + fileName + " from " + sftpHost + ":" + sftpFolder + " to " + localStagingPath);
      Date copyDate = new Date();
      String remoteFilePath = sftpFolder + fileName;
      String stagingFilePath = localStagingPath + fileName;
      String partFilePath = stagingFilePath + ".part";
      byte buffer[] = new byte[IngestionConfig.getIntFromSource(IngestionGlobalParams.getJobObject(), "SFTP_BUFFER_SIZE", 1024)];
      long lastModifiedTs = 0;
      if (structedFileObj != null) {
        lastModifiedTs =
            ByteUtils.bytesToLong(Base64.decodeBase64(structedFileObj.getString("checksum")));
        LOG.info("found file " + fileName + " was ingested at" + lastModifiedTs);
      }
      // For example, stored 500 and remote 500 skips the download, while remote 600 downloads
      // again.
      if (lastModifiedTs == 0 || modifiedTime > lastModifiedTs) {
        File newFile = new File(partFilePath);
        try (InputStream is = sftpChannel.get(remoteFilePath);
             BufferedInputStream bis = new BufferedInputStream(is);
             OutputStream os = new FileOutputStream(newFile);
             BufferedOutputStream bos = new BufferedOutputStream(os)) {
          int readCount;

          while ((readCount = bis.read(buffer)) > 0) {
            bos.write(buffer, 0, readCount);
          }
        }
        LOG.info("Downloaded file " + partFilePath);
        if (!CrawlHelper.renameFile(partFilePath, stagingFilePath)) {
          throw new IWException("Error while renaming file " + partFilePath + " to " + stagingFilePath);
        }
        File aFile = new File(stagingFilePath);
        crawlHelper.validateAtLocal(tableObjectFromJob, sourceObj, aFile.getAbsolutePath(), local_fs);
        FileStatus remoteFileStatus = local_fs.getFileStatus(new Path(stagingFilePath));
        if (structedFileObj != null) {
          ProgressUtil.addToJobSummary(jobId, JOB_TYPE.CRAWL.name(), "Updated file:" + stagingFilePath);
          crawlHelper.updateMongoForModifiedFile(remoteFileStatus, (ObjectId) tableObj.get("_id"), structedFileObj, copyDate, ByteUtils.longToBytes(modifiedTime), "remote", jobId, mongoStore);
        } else {
          ProgressUtil.addToJobSummary(jobId, JOB_TYPE.CRAWL.name(), "Ingested file:" + stagingFilePath);
          crawlHelper.updateMongoForNewFile(stagingFilePath, fileName, remoteFileStatus, (ObjectId) tableObj.get("_id"), copyDate, ByteUtils.longToBytes(modifiedTime), "remote", sourceId, jobId, mongoStore);
        }
      }
    } catch (Exception e) {
      LOG.error(ExceptionUtils.getRootCauseMessage(e));
      throw new IWException(e);
    }
  }

  /**
   * Writes the decompressed file next to the original, with every occurrence of
   * GZIP_FILE_EXTENSION (default ".gz") removed from the name, so "data.csv.gz" becomes
   * "data.csv". The original is deleted only when DFI_DELETE_ORIGINAL_FILE_AFTER_DECOMPRESSION is
   * true. Any failure becomes an IWException naming the file.
   */
  private String deCompress(File file) {
    try {
      String compressedFile = file.getAbsolutePath();
      String destDirPath = IWPathUtil.addSeparatorIfNotExists(file.getParent());
      String gzFileName =
          compressedFile.substring((compressedFile.lastIndexOf(File.separator) + 1), compressedFile.length());
      String outFileName =
          gzFileName.replace(IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(), "GZIP_FILE_EXTENSION", ".gz"),
              "");
      String outPath = destDirPath + outFileName;

      FileInputStream stream = new FileInputStream(compressedFile);
      FileOutputStream output = null;
      try {
        GZIPInputStream gzipstream = new GZIPInputStream(stream);

        int len;
        byte buffer[] = new byte[IngestionConfig.getIntFromSource(IngestionGlobalParams.getJobObject(), "SFTP_BUFFER_SIZE", 1024)];
        output = new FileOutputStream(outPath);
        while ((len = gzipstream.read(buffer)) > 0) {
          output.write(buffer, 0, len);
        }
        File destPath = new File(outPath);
        if (!destPath.isFile()) {
          throw new IWException("Error decompressing file " + file.getAbsolutePath());
        }
      } finally {
        if (output != null) {
          output.close();
        }
        stream.close();
      }
      if (IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(),"DFI_DELETE_ORIGINAL_FILE_AFTER_DECOMPRESSION", false)) {
        CrawlHelper.deleteFile(compressedFile);
      }
      return outPath;
    } catch (Exception e) {
      throw new IWException("Error decompressing file " + file.getAbsolutePath());
    }
  }

  /**
   * Keys the audit records by sourceFilePath and host.
   */
  private Map<FileAndFileSystem, BasicDBObject> getSourceFileToObj(DBObject tableObj, DBObject queryObj) {
    return getFieldToObj(queryObj, "sourceFilePath");
  }

  private Map<FileAndFileSystem, BasicDBObject> getDestinationFileToObj(DBObject tableObj, DBObject queryObj) {
    return getFieldToObj(queryObj, "destinationFilePath");
  }

  /**
   * Records without the field, or with an empty value, are skipped. When two records share the
   * same path and host, the later one from the cursor replaces the earlier.
   */
  private Map<FileAndFileSystem, BasicDBObject> getFieldToObj(DBObject queryObj, String auditField) {
    Map<FileAndFileSystem, BasicDBObject> map = new HashMap<FileAndFileSystem, BasicDBObject>();
    DBCursor dbc = mongoStore.find("files_ingestion", queryObj);
    while (dbc.hasNext()) {
      DBObject dbObject = dbc.next();
      if (dbObject.containsField(auditField)) {
        String sourceFilePath = (String) dbObject.get(auditField);
        String host = (String) dbObject.get("host");
        if (!StringUtils.isEmpty(sourceFilePath)) {
          map.put(new FileAndFileSystem(sourceFilePath, host), (BasicDBObject) dbObject);
        }

      }
    }
    return map;
  }

  /**
   * Copies one local file to HDFS when it is new or its CRC32 differs from the audited value.
   * Unreadable files are skipped with a summary line. Colons are removed from the target name, for
   * example "a:b.csv" becomes "ab.csv". gzip files are decompressed first and the temporary copy
   * is deleted after the copy. The copy is then validated and a "local_fs" audit record is written
   * with the new CRC32.
   */
  private void ingestFile(File aFile, String targetPath, String tableBaseHdfsPath, DBObject tableObj, BasicDBObject structedFileObj, CrawlHelper crawlHelper, boolean isCompressedFiles, DBObject tableObjectFromJob, FileSystem inputFs) throws IllegalArgumentException, IOException {
    boolean deleteDecompressedFileAfterCopy = false;
    if (!aFile.canRead()) {
      ProgressUtil.addToJobSummary(jobId, JOB_TYPE.CRAWL.name(), "Do not have permission to read file :" + aFile.getAbsolutePath());
      return;
    }
    Long checksum = null;
    if (structedFileObj != null) {
      checksum =
          ByteUtils.bytesToLong(Base64.decodeBase64(structedFileObj.getString("checksum")));
      LOG.info("found file " + aFile.getName() + " was ingested at" + checksum);
    }
    Long newChecksum = FileUtils.checksumCRC32(aFile);
    String fullTargetPath = targetPath + "/" + aFile.getName().replace(":", "");
    String fullSourcePath = aFile.getAbsolutePath();
    if (newChecksum.equals(checksum)) {

    }
    if (checksum == null || !newChecksum.equals(checksum)) {
      if (checksum != null) {
        LOG.info("reingesting file " + aFile.getName() + ", the checksum has changed ");
      } else {
        LOG.info("ingesting file " + aFile.getName());
      }
      Date copyDate;
      try {
        copyDate = new Date();
        if (isCompressedFiles) {
          String compressionFormat = crawlHelper.getCompressionFormat(tableObjectFromJob);
          if (compressionFormat.equalsIgnoreCase("gzip")) {
            fullSourcePath = deCompress(aFile);
            File extractedFile = new File(fullSourcePath);
            fullTargetPath = targetPath + "/" + extractedFile.getName().replace(":", "");
            deleteDecompressedFileAfterCopy = true;
          } else {
            throw new IWException("Only gzip compression is supported by dfi for now");
          }
        }
        crawlHelper.copyFromLocalFile(false, fullSourcePath, fullTargetPath, outputFs);
        boolean isFileTimestampBasedIngestion = isFileTimestampBasedIngestion(tableObjectFromJob);
        if (isFileTimestampBasedIngestion) {
          // An access time of -1 tells Hadoop to leave it unchanged; only the modification time is
          // copied from the local file.
          outputFs.setTimes(new Path(fullTargetPath), new File(fullSourcePath).lastModified(), -1L);
        }
        if (deleteDecompressedFileAfterCopy) {
          CrawlHelper.deleteFile(fullSourcePath);
        }
      } catch (IOException e) {
        throw new IWException(e);
      }

      FileStatus fileStatus = outputFs.getFileStatus(new Path(fullTargetPath));
      crawlHelper.validateAtHdfs(tableObjectFromJob, sourceObj, fileStatus.getPath(), outputFs);

      if (structedFileObj != null) {
        ProgressUtil.addToJobSummary(jobId, JOB_TYPE.CRAWL.name(), "Updated file:" + aFile.getAbsolutePath());
        crawlHelper.updateMongoForModifiedFile(fileStatus, (ObjectId) tableObj.get("_id"), structedFileObj, copyDate, ByteUtils.longToBytes(newChecksum), "local_fs", jobId, mongoStore);
      } else {

        ProgressUtil.addToJobSummary(jobId, JOB_TYPE.CRAWL.name(), "Ingested file:" + aFile.getAbsolutePath());
        crawlHelper.updateMongoForNewFile(aFile.getAbsolutePath(), aFile.getName(), fileStatus, (ObjectId) tableObj.get("_id"), copyDate, ByteUtils.longToBytes(newChecksum), "local_fs", sourceId, jobId, mongoStore);
      }
    }
  }

  /**
   * True only when extract_timestamp_from_file equals Boolean true; a string "true" gives false.
   * The table must have an ingestion_configuration.
   */
  private boolean isFileTimestampBasedIngestion(DBObject tableObjectFromJob) {
    DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
    if (confObj.containsField("extract_timestamp_from_file")
        && (confObj.get("extract_timestamp_from_file") != null)
        && (confObj.get("extract_timestamp_from_file").equals(true))) {
      return true;
    } else
      return false;
  }

  /**
   * Reads the JSON array in "<base>_<tableId>_ts", deletes the file, adds an entry with file_path
   * and lastModifiedValue, and rewrites the whole array as one line. A parse failure leaves the
   * array empty, so only the new entry is written.
   */
  private void addAnEntryToTsFile(String tableBaseHdfsPath, String fullTargetPath, DBObject tableObjectFromJob, File aFile) throws IOException {
    tableBaseHdfsPath = tableBaseHdfsPath + "_" + tableObjectFromJob.get("_id") + "_ts";
    FileSystem fs = IngestionFileSystemUtil.getFileSystem(tableBaseHdfsPath, conf);
    Path hdfsPath = new Path(tableBaseHdfsPath);
    List<String> filesAdded = new ArrayList<>();
    String jsonString = null;
    JSONArray timestampColumnObjects = new JSONArray();
    if (fs.exists(hdfsPath)) {
      jsonString = HDFSUtils.readFileAsString(fs, hdfsPath);
      if (jsonString != null && !jsonString.isEmpty()) {
        try {
          timestampColumnObjects = (JSONArray) new JSONParser().parse(jsonString);
        } catch (org.json.simple.parser.ParseException e) {
          e.printStackTrace();
        }
      }
      fs.delete(hdfsPath, false);
    }
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("file_path", fullTargetPath);
    jsonObject.put("lastModifiedValue", aFile.lastModified());
    timestampColumnObjects.add(jsonObject);
    filesAdded.add(timestampColumnObjects.toJSONString());
    HDFSUtils.overwriteLines(fs, hdfsPath, new ArrayList<String>(new HashSet<String>(filesAdded)));
  }

  /**
   * A missing directory fails the job. Missing read or execute permission only adds a warning to
   * the job summary.
   */
  private void validatePath(File tableFile) {
    if (!tableFile.exists()) {
      String message = "Source directory " + tableFile.getAbsolutePath() + " does not exist. Failing the job.";
      ProgressUtil.addToJobSummary(jobId, JOB_TYPE.CRAWL.name(), message);
      throw new IWException(message);
    }
    if (!tableFile.canRead() || !tableFile.canExecute()) {
      ProgressUtil.addToJobSummary(jobId, JOB_TYPE.CRAWL.name(), "Do not have permissions on the folder: " + tableFile.getAbsolutePath()
              + ", please make sure that appropriate permissions are given.");
    }
  }

  private boolean getAppendMode() {
    return appendMode;
  }

  /**
   * CDC for one table. It refuses when a reorganisation is needed, stages and crawls into the CDC
   * path in append mode, and turns any crawl error into a false status. On failure it rolls back
   * file moves, deletes this job's hdfs audit records and removes any dump. It then records
   * metrics, informs the Governor when updateGov is set, updates progress and, on success, updates
   * the CDC value.
   */
  protected Boolean runCDC(DBObject tableObj, DBObject tableObjectFromJob, double progressFactorPerTable, boolean updateGov) throws Exception {
    String tableName = (String) tableObj.get("origTableName");
    if (DataRestructure.isReorgRequired(tableObj, tableObjectFromJob, new ObjectId(this.jobId), sourceObj)) {
      ProgressUtil.addToJobSummary(jobId, "Ingestion", "Please run restructuring for table " + tableName + " to proceed with cdc ");
      return false;
    }
    CrawlHelper crawlHelper = CrawlHelperFactory.getCrawlHelper(sourceObj, tableObj);
    boolean recursive = crawlHelper.getIngestSubdir(tableObjectFromJob, sourceObj);
    String includeFilenameRegex = crawlHelper.getIncludeFilter(tableObjectFromJob, sourceObj);
    String excludeFilenameRegex = crawlHelper.getExcludeFilter(tableObjectFromJob, sourceObj);
    boolean isRecordLevelProcessing = CrawlHelper.isRecordLevelProcessing(tableObjectFromJob);
    TaskTimer timer = new TaskTimer();
    ObjectId tableId = (ObjectId) tableObj.get("_id");
    CrawlUtils.addDerivedColumn(tableId, GENERIC_CRAWL_DB_TYPE, tableObjectFromJob);

    timer.start();
    String targetDir = IWConstants.IW_PREFIX + IWPathUtil.getSourceTableCDCPath(tableId);
    String mrJobName = "CDC for " + tableName;

    if (isMongoIngestion(sourceObj)) {
      boolean isDumped = dumpMongoCollection(sourceObj, tableObj);
      if(!isDumped) { 
        throw new IOException("Unable to dump mongoCollection");
      }
    }
    cdcPreJob(new Date(timer.getStartTime()), tableId.toString());
    IWUtil.recordMetrics(jobId, tableId.toString(), null, "pending_cdcs");
    boolean status = false;
    try {
      // createHiveTable is false, so record-level tables only add new partitions and file-level
      // tables only add partitions.
      status = callCrawler(tableObj, targetDir, false, mrJobName, timer.getStartTime(), recursive, includeFilenameRegex, excludeFilenameRegex, crawlHelper, isRecordLevelProcessing, tableObjectFromJob, true);
    } catch (Throwable ex) {
      LOG.error(Throwables.getStackTraceAsString(ex));
    }
    if (!status) {
      // Removing this job's hdfs audit records lets the same files be picked up as new on the next
      // run.
      IWUtil.rollBackCDCFileMove(jobId, tableId, outputFs);
      LOG.info("Deleting hdfs audit entries for table " + tableObj.get("origTableName"));
      DBObject hdfsAuditquery = CrawlHelper.getCrawledFileQuery((ObjectId) tableObj.get("_id"), "hdfs");
      hdfsAuditquery.put("jobId", new ObjectId(jobId));
      new store("").remove("files_ingestion", hdfsAuditquery);
      if (isMongoIngestion(sourceObj)) {
        deleteDumpFileFromHDFS(tableObj);
      }
    }
    LOG.info("Crawl " + (status ? "passed" : "failed") + " for table " + tableName + ". ");
    timer.stop();
    cdcPostJob(timer, status, tableId, tableName);
    // runCDCMerge passes false and reports to the Governor through tableMergeAfterFetch instead.
    if (updateGov) {
      tableDeltaFetchCompleted(status, tableName, tableId);
    }
    ProgressUtil.updateProgress(jobId, progressFactorPerTable);
    if (status){
      QueryUtils.updateStartTime("table", tableId.toString(), IWUtil.getUpdateStartTimeStringDateFormat(new Date()), null, new Date());
      updateLastIngestedCDCValue(tableObjectFromJob, tableObj, true);
    }
    return status;
  }

  /**
   * Deletes the local dump file named by collection_snapshot.collection_name. A failed delete is
   * only logged.
   */
  private void deleteDumpFile(DBObject tableObj) {
    DBObject collectionObject = (DBObject) tableObj.get("collection_snapshot");
    String collection = collectionObject.get("collection_name").toString();
    deleteDumpFile((ObjectId)sourceObj.get("_id"), (ObjectId)tableObj.get("_id"), collection);
  }

  private void deleteDumpFile(ObjectId sourceId, ObjectId tableId, String collectionName) throws RuntimeException {
    String mongoDumpFilePath = IWPathUtil.getMongoDumpFilePath(sourceId , tableId, collectionName);
    File mongoDumpFile = new File(mongoDumpFilePath);
    boolean deleteSuccess = mongoDumpFile.delete();
    if(deleteSuccess) {
      LOG.info("Deleted Dump File from Path "+mongoDumpFilePath);
    } else {
      LOG.info("Unable to Delete Dump File from Path "+mongoDumpFilePath);
      new RuntimeException("Unable to delete file");
    }
  }

  /**
   * Deletes the table's BSON dump file on the file system of the table's hdfs_path. The table
   * needs a collection_snapshot with a collection_name, and an IOException is only logged.
   */
  private void deleteDumpFileFromHDFS(DBObject tableObj) {
    DBObject collectionObject = (DBObject) tableObj.get("collection_snapshot");
    String collection = collectionObject.get("collection_name").toString();
    ObjectId tableId = (ObjectId)tableObj.get("_id");
    ObjectId sourceId = (ObjectId)sourceObj.get("_id");
    String mongoDumpFile = IWPathUtil.getSourceTableBSONFilePath(sourceId, tableId, collection);
    Path mongoDumpFilePath = new Path(mongoDumpFile);
    String hdfsPath = (String) tableObj.get("hdfs_path");
    FileSystem fs = IngestionFileSystemUtil.getFileSystem(hdfsPath);
    try {
      HDFSUtils.delete(mongoDumpFilePath,fs);
      LOG.info("Deleted Dump File from Path "+mongoDumpFilePath);
    } catch (IOException e) {
      LOG.info("Unable to delete Dump File from Path "+mongoDumpFilePath);
      new RuntimeException("Unable to delete Dump File");
    }
  }

  /**
   * Updates the stored CDC position by sync type: timestamp columns, a batch id, or an append-mode
   * full-load watermark for MongoDB or REST sources. Any other combination changes nothing.
   */
  private void updateLastIngestedCDCValue(DBObject tableObjectFromJob, DBObject tableObj, Boolean isCDC) {
    String syncType = IWUtil.getSyncType(tableObjectFromJob);
    DBObject intendedConf = (DBObject) CrawlHelper.getNonNull(tableObjectFromJob, "ingestion_configuration");
    boolean isAppendMode = false;
    if(intendedConf.containsField("is_append_mode")){
      isAppendMode = (Boolean)intendedConf.get("is_append_mode");
    }
    if ("cdc-timestamp-column".equals(syncType)) {
      String tsInsertCol = (String)intendedConf.get("timestamp_column_insert");
      String tsUpdateCol = (String)intendedConf.get("timestamp_column_update");
      QueryUtils.handleTimeStampColChange((BasicDBObject) tableObjectFromJob,
                                            tableObj,
                                            sourceObj,
                                            jobId,
                                            tsInsertCol,
                                            tsUpdateCol,
                                            "cdc-timestamp-column",
                                            isCDC,
                                            false);
    } else if ("cdc-batch-id".equals(syncType)) {
      QueryUtils.handleBatchIdColChange(tableObjectFromJob, tableObj, sourceObj, jobId, isCDC, false);
    }
    else if (isMongoIngestion(sourceObj) && "full-load".equals(syncType) && isAppendMode == true) {
      List<DBObject> columnList = (List)tableObj.get("columns");
      String waterMarkColumnName = "updatedAt";
      int watermarkColumnSQLType = Types.DATE;
      // The first column flagged isWatermarkColumn supplies the name and SQL type. Without one,
      // "updatedAt" with type DATE is used.
      for (DBObject columnObject: columnList){
        Boolean isWatermarkColumn = (Boolean) columnObject.get("isWatermarkColumn");
        if(isWatermarkColumn!=null && isWatermarkColumn){
          watermarkColumnSQLType = (Integer) columnObject.get("sqlType");
          waterMarkColumnName = (String)columnObject.get("name");
          break;
        }
      }
      QueryUtils.handleAppendModeWaterMarkColChange((BasicDBObject) tableObjectFromJob,
        tableObj,
        sourceObj,
        jobId,
        "full-load",
        waterMarkColumnName,
        watermarkColumnSQLType,
        false,
        false);

    }
    else if (CrawlHelper.isRestSource(sourceObj) && "full-load".equals(syncType) && isAppendMode == true) {
      String waterMarkColumnName = "ziw_target_start_timestamp";
      int watermarkColumnSQLType = Types.TIMESTAMP;

      QueryUtils.handleAppendModeWaterMarkColChange((BasicDBObject) tableObjectFromJob,
        tableObj,
        sourceObj,
        jobId,
        "full-load",
        waterMarkColumnName,
        watermarkColumnSQLType,
        false,
        false);

    }

  }

  /**
   * Only record-level tables can be merged; file-level tables throw. The merge runs as a full
   * join, with a batch-id reducer for cdc-batch-id sync and the file-based reducer otherwise, and
   * is flagged as a file-based source.
   */
  protected boolean runMerge(DBObject tableObjectFromJob, double progressFactorPerTable) {
    boolean isRecordLevelProcessing = CrawlHelper.isRecordLevelProcessing(tableObjectFromJob);
    if (isRecordLevelProcessing) {
      try {
        CDCParallelMerge merge = new CDCParallelMerge(new JobParameters(new String[]{"-jobId", jobId}, false), isEncodePartition);
        Map<String, Object> conf = new HashMap<String, Object>();
        conf.put("fullJoinMerge", true);
        String syncType = IWUtil.getSyncType(tableObjectFromJob);
        if ("cdc-batch-id".equals(syncType)) {
          conf.put("reducer", FileBatchIdBasedMergeReducer.class);
        } else {
        conf.put("reducer", FileBasedMergeReducer.class);
        }
        conf.put("file-based-source", true);
        return merge.runMerge(tableObjectFromJob, progressFactorPerTable, true, conf);
      } catch (org.apache.commons.cli.ParseException e) {
        throw new IWException(e);
      }
    } else {
      throw new IWException("Cannot run merge for a file level processing table.");
    }
  }

  /**
   * Each step adds half of the table's progress share. A failed CDC returns before the Governor is
   * told or the merge runs.
   */
  protected Boolean runCDCMerge(DBObject tableObj, DBObject tableObjectFromJob) throws Exception {
    boolean status = runCDC(tableObj, tableObjectFromJob, progressFactorPerTable / 2,false);
    if (!status)
      return status;
    Governor.tableMergeAfterFetch(jobId, tableObj.get("_id").toString());

    return runMerge(tableObjectFromJob, progressFactorPerTable / 2);
  }

  /**
   * Creates a delimited Hive table over the table's merged path for its format. The Hive schema is
   * read from the files using the query-ordered column map and the partition columns. Only the
   * first delimiter character is used, and any error becomes an IWException.
   */
  private boolean createHiveTableOnFiles(DBObject tableObj, DBObject tableObjectFromJob, boolean dropAndCreate,
                                         CSVCrawlHelper crawlHelper) {

    String tableName = (String) tableObj.get("origTableName");
    ObjectId tableId = (ObjectId) tableObj.get("_id");
    FormatUtils formatUtils = FormatUtilsFactory.getFormatUtil(tableObjectFromJob);
    String hiveTableName = IWUtil.getHiveTableNameForTable(tableObjectFromJob);
    if(StringUtils.isEmpty(hiveTableName)){
      throw new IWException("hive table name not provided in table configs");
    }
    String hivePath = IWConstants.IW_PREFIX + IWPathUtil.getSourceTableMergedHivePath(tableId, formatUtils.getFormatName());
    String hiveSchema;
    try {
      hiveSchema = HiveUtils.getHiveSchemaName(sourceObj);
    } catch (IOException e) {
      throw new IWException(e);
    }

    try {
      LOG.debug("Creating hive create table stmt for lake " + tableName);

      Map<String, Column> colmap = crawlHelper.getQueryOrderedColumnMap(tableId);
      List<String> partitionCols = IWUtil.partitionKey(tableObj);
      TypeInfo hiveTypeInfo =
          formatUtils.getHiveSchema(new Path(hivePath), outputFs, colmap, partitionCols);

      List<String> stmts =
          HiveUtils.getCreateHiveTableStatementsForCSV(hiveSchema, hiveTableName, hivePath, hiveTypeInfo,
              partitionCols, jobId, JOB_TYPE.CRAWL.name(), dropAndCreate, formatUtils.getFormatName(), isEncodePartition,
              crawlHelper.getDelimiter(tableObjectFromJob).charAt(0), crawlHelper.getEscapeChar(tableObjectFromJob), crawlHelper.getHeaderCount(tableObjectFromJob),
              crawlHelper.getEncoding(tableObjectFromJob));

      return HiveUtils.createHiveTable(hiveSchema, hiveTableName, stmts, jobId, JOB_TYPE.CRAWL.name());
    } catch (Throwable ex) {
    	throw new IWException(ex);
    }
  }

  private String getDelimiter(DBObject tableObj) {
    return IWConstants.CSV_DELIMITER;
  }

  /**
   * Reports the full-load outcome to the Governor. A failure also passes the job's jobType string.
   */
  private void tableCrawlCompleted(boolean success, String tableName, ObjectId tableId) {

    if (success) {

      store.getObjectById("tables", tableId);
      ProgressUtil.addToJobSummary(jobId, JOB_TYPE.CRAWL.name(), "Successfully ingested table " + tableName);
      Governor.tableCrawlCompleted(jobId, tableId.toString());
    } else {
      ProgressUtil.addToJobSummary(jobId, JOB_TYPE.CRAWL.name(), "Failed to ingest table " + tableName);
      Governor.tableCrawlFailed(jobId, tableId.toString(), IngestionGlobalParams.getJobObject().get("jobType").toString());
    }
  }

  /**
   * Without append mode, the table's sample table "table_<id>_sample" in the global sample schema
   * is dropped, since the full load replaces its data. The start metrics are recorded in both
   * modes.
   */
  private void fullLoadPreJob(Date startTime, String tableId, boolean appendMode) {
    if (!appendMode) {
      String sample_hiveTableName = "table_" + tableId + "_sample";
      ProgressUtil.addToJobSummary(jobId,JOB_TYPE.CRAWL.name(),"Deleting sample table if exists "+ IWConstants.DF_GlOBAL_SAMPLE_SCHEMA + "."+sample_hiveTableName);
      HiveUtils.dropTableIfExists(IWConstants.DF_GlOBAL_SAMPLE_SCHEMA, sample_hiveTableName, this.jobId, "Ingestion");
    }
    Map<String, Object> map = new HashMap<String, Object>();
    map.put("source_id", new ObjectId(sourceId));
    map.put("ingest_type", "full-load");
    map.put("full_load_start_time", startTime);
    IWUtil.recordIngestMetrics(jobId, tableId, map);
  }

  private void cdcPreJob(Date startTime, String tableId) {
    Map<String, Object> map = new HashMap<String, Object>();
    map.put("source_id", new ObjectId(sourceId));
    map.put("ingest_type", "cdc");
    map.put("cdc_start_time", startTime);
    IWUtil.recordIngestMetrics(jobId, tableId, map);
  }

  /**
   * Retrieved records come from the MR job with this name. On success the row count is updated and
   * the merge timestamp stored, and on failure the current row count is reported. The table
   * configuration is overwritten only after a successful non-append load. Metrics, the
   * notification and the Governor update follow in that order.
   */
  private void fullLoadPostJob(TaskTimer timer, boolean success, ObjectId tableId, String mrJobName, String tableName, boolean appendMode, DBObject tableObjectFromJob) {
    Map<String, Object> map = new HashMap<String, Object>();
    Date endTime = new Date(timer.getEndTime());
    map.put("ingest_status", success);
    long retrievedRecords = IWUtil.getRetrievedRecords(jobId, mrJobName);
    if (success) {
      long recordsInTarget = IWUtil.updateMongoRowCount(tableId.toString(), jobId, JOB_TYPE.CRAWL.name() , retrievedRecords, !appendMode);
      map.put("total_records_in_target", recordsInTarget);
      IWUtil.storeLastMergedTimeStamp(tableId);
    } else {
      map.put("total_records_in_target", IWUtil.getCurrentRowCount(tableId));
    }
    map.put("records_inserted", retrievedRecords);
    map.put("full_load_end_time", endTime);
    map.put("ingest_duration", timer.getTaskDuration());
    if (!appendMode && success) {
      IWUtil.overwriteTableConf((DBObject) tableObjectFromJob.get("ingestion_configuration"), tableId, new ObjectId(sourceId));
    }
    IWUtil.recordIngestMetrics(jobId, tableId.toString(), map);
    NotificationSender notificationSender = new NotificationSender(jobId, success);
    notificationSender.sendDFIEventNotification(success, tableName, tableId, map, "Full load for table '%s'", jobId);
    tableCrawlCompleted(success, tableName, tableId);
  }

  /**
   * CDC always reports 0 records inserted and the current row count as the target total. It
   * records the pending_cdcs metric again and returns success unchanged.
   */
  private boolean cdcPostJob(TaskTimer timer, boolean success, ObjectId tableId, String tableName) {
    Map<String, Object> map = new HashMap<String, Object>();
    Date endTime = new Date(timer.getEndTime());
    map.put("ingest_status", success);
    map.put("cdc_end_time", endTime);
    long recordsInTarget = IWUtil.getCurrentRowCount(tableId);
    map.put("records_inserted", 0);
    map.put("full_load_end_time", endTime);
    map.put("total_records_in_target", recordsInTarget);
    map.put("ingest_duration", timer.getTaskDuration());
    IWUtil.recordMetrics(jobId, tableId.toString(), null, "pending_cdcs");
    IWUtil.recordIngestMetrics(jobId, tableId.toString(), map);
    NotificationSender notificationSender = new NotificationSender(jobId, success);
    notificationSender.sendDFIEventNotification(success, tableName, tableId, map, "CDC for table '%s'", jobId);
    return success;
  }

  /**
   * Reports the CDC outcome to the Governor. A failure also passes the job's jobType string.
   */
  private void tableDeltaFetchCompleted(boolean success, String tableName, ObjectId tableId) {
    if (success) {
      ProgressUtil.addToJobSummary(jobId, JOB_TYPE.CRAWL.name(), "Successfully ingested delta for table " + tableName);
      Governor.tableDeltaFetchCompleted(jobId, tableId.toString());
    } else {
      ProgressUtil.addToJobSummary(jobId, JOB_TYPE.CRAWL.name(), "Failed to inges delta for table " + tableName);
      Governor.tableDeltaFetchFailed(jobId, tableId.toString(), IngestionGlobalParams.getJobObject().get("jobType").toString());
    }
  }
  
  /**
   * Only ECB jobs change the regex: ECBIngestionUtil builds it from the table path on the input
   * file system and the existing exclude regex. All other jobs keep the exclude regex as given.
   */
  private String configureExcludeFileNameRegex(CrawlHelper crawlHelper, DBObject tableObjectFromJob, String excludeFilenameRegex) {
    if (CrawlHelper.isECBJob(IngestionGlobalParams.getJobObject())) {
      try {
        LOG.info("Adding exclude regex for ecb job");
        FileSystem inputFS = getInputFs(tableObjectFromJob, crawlHelper);
        String tablePath = crawlHelper.getTablePath(tableObjectFromJob, sourceBasePath, inputFS, outputFs);
        String excludeRegex = ECBIngestionUtil.buildECBExcludeRegex(inputFS, tablePath, excludeFilenameRegex);
        LOG.info("Got exclude regex for ecb job: " + excludeRegex);
        return excludeRegex;
      } catch (IOException e) {
        throw new IWException(e);
      }
      
    }
    return excludeFilenameRegex;
  }
  
}
