/*
 * Merges change-data (CDC) files into the current data of one table's partitions with a Hadoop
 * MapReduce job, swaps the merged output into place and can check the result with a Hive query.
 * The constructor counts CDC records for each MergePartition. preJob must run before call(): it
 * creates missing folders and Hive partitions, marks each partition as needing a merge or not, and
 * builds its distributed cache. call() then merges only the partitions still marked and whose
 * cache exists, and runs postJob validation over every partition. The requiredInMerge and
 * distCacheCreated flags on each MergePartition carry the state from preJob to call().
 */
package milerix.discovery.incremental;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.mongodb.DBObject;

import milerix.discovery.schemachange.mapreduce.MapValue;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConf;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.WritableCombineFileInputFormat;
import milerix.tools.hadoop.hdfs.HDFSUtils;
import milerix.tools.hadoop.hdfs.filters.MultiPathFilter;
import milerix.tools.hadoop.hdfs.filters.RegexIncludePathFilter;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.hadoop.mapreduce.IWJob.JOB_TYPE;
import milerix.tools.hive.HiveUtils;
import milerix.tools.hive.SQLStatementGenerator;
import milerix.tools.lock.HiveLockManagerFactory;
import milerix.tools.lock.LOCKMANAGERNAME;
import milerix.tools.lock.LockManager;
import milerix.tools.mrcommons.MergeKeyPartitioner;
import milerix.tools.mrcommons.PartitionKeyGroupingComparator;
import milerix.tools.mrcommons.PrimaryPartitionerKey;
import milerix.tools.mrcommons.RowIdComparator;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.security.authentication.AuthenticationUtil;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.compress.GzipCodec;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapSideMerge implements Callable<Boolean>, Comparable<MapSideMerge> {

    private static final Logger LOGGER = LoggerFactory.getLogger(MapSideMerge.class.getName());
    /**
     * Built from the constructor's list, so partitions that are equal collapse into one and
     * iteration order is the set's, not the caller's.
     */
    private final Set<MergePartition> mergePartitions;
    private final String jobID;
    private final String sourceId;
    private final String hiveDBName;
    private final ObjectId tableId;
    private final String tableName;
    /**
     * Read once in the constructor from the table's create_dup_err_table setting (default false);
     * it controls the error-table partition in preJob, the job flag and the move of error records
     * after the merge.
     */
    private final Boolean isDuplicatesErrorVwReq;
    private final FileSystem fs;
    private boolean hasPrimaryPartitions;
    /**
     * Filled from the job's insert, update and delete counters after a submitted merge job
     * succeeds; they stay 0 when no job is submitted.
     */
    public long insertedRecords, updatedRecords, deletedRecords;
    public boolean isSuccessFull;
    private boolean isSCD2;
    public long beforeCount = 0;
    public long afterCount = 0;
    private final ProgressUtil progressUtil;
    /**
     * Passed to ProgressUtil.updateProgress on every exit path of call(), whether it succeeds,
     * fails or throws.
     */
    public double progressFactor = 0;
    private final TypeInfo hiveSchema;
    private final List<Path> cdcFiles;
    private boolean isMapOnly;
    /**
     * CDC byte size; it is the starting total in getTotalSizeInBytes, sizes map memory in the
     * map-only branch and is the second key in compareTo.
     */
    private long totalCDCSize;
    private Class<? extends Reducer> reducerImpl;
    private final DBObject tableObjectFromJob;
    private final FormatUtils formatUtils;
    private final boolean isHistVwReq;
    /**
     * Sum of the per-partition CDC record counts gathered by initializeCdcCount.
     */
    private long cdcCount;
    /**
     * Set once in the constructor as beforeCount + cdcCount; beforeCount is still 0 then, so it
     * equals cdcCount at construction.
     */
    private long totalRecordsToProcess;
    /**
     * Comma-separated partition column names, passed as-is to the job and split where a list is
     * needed.
     */
    private final String partitionCols;


    public String getPartitionCols() {
        return partitionCols;
    }


    /**
     * Returns a new mutable list on each call: blank input gives an empty list, otherwise the
     * string is split on commas with no trimming, so "a,b" gives [a, b] and "a, b" gives [a, "
     * b"].
     */
    public List<String> getPartitionColAsList() {
        if(StringUtils.isBlank(partitionCols)) return new ArrayList<String>();;
        return new ArrayList<String>(Arrays.asList(partitionCols.split(",")));
    }

    private final List<String> primaryPartitionNames;

    private String naturalKeyCols;

    /**
     * Written to the job configuration and used with the input size to choose the reducer count.
     */
    private int numberOfSecondaryPartitions;

    private boolean isEncodedPrimaryPartition;
    /**
     * Chosen once in the constructor and used for every input path of the merge job.
     */
    private Class<? extends InputFormat> inputFormatClass;
    /**
     * When non-empty, addRegexFilters limits the job input to CDC files of these job ids, and the
     * ids are recorded on each CDC folder after its merged output is moved in.
     */
    private Set<String> pendingCDCJobIds;
    private DBObject sourceObj;
    private boolean isDeleteJob;

    public String getNaturalKeyCols() {
		return naturalKeyCols;
	}


	public int getNumberOfSecondaryPartitions() {
		return numberOfSecondaryPartitions;
	}


	public void setProgressFactor(double progressFactor) {
        this.progressFactor = progressFactor;
    }

    @Override
    public String toString() {
        return "MapSideMerge [" +
                "partitionPath=" + mergePartitions +
                ", tableName=" + tableName +
                ", hasPrimaryPartitions=" + hasPrimaryPartitions +
                ", isMapOnly=" + isMapOnly +
                ']';
    }

    /**
     * Field order matters: formatUtils and fs must be set before initializeCdcCount reads record
     * counts, cdcCount must be summed before initializeTotalRecordsToProcess, and formatUtils must
     * be set before getInputFormatClass may call it. A failure while counting CDC records surfaces
     * as the IOException.
     */
    public MapSideMerge(List<MergePartition> partitionPaths, FileSystem fs, String jobID,
                        String sourceId, String hiveDBName, ObjectId tableId, String tableName, boolean hasPrimaryPartitions,
                        String partitionColumns, String naturalKeyCols, int numberOfSecondaryPartitions, boolean isSDC2, Class reducerImpl, TypeInfo hiveSchema,
                        ProgressUtil progressUtil, DBObject tableObj, FormatUtils formatUtils, boolean isHistVwRequired, boolean isEncodedPrimaryPartition,
                        List<String> primaryPartitionNames, Set<String> pendingCDCJobIds, DBObject sourceObj, boolean isDeleteCdc) throws IOException {

        this.mergePartitions = new HashSet<>(partitionPaths);
        this.fs = fs;
        this.jobID = jobID;
        this.sourceId = sourceId;
        this.sourceObj = sourceObj;
        this.hiveDBName = hiveDBName;
        this.tableId = tableId;
        this.tableName = tableName;
        this.hasPrimaryPartitions = hasPrimaryPartitions;
        this.partitionCols = partitionColumns;
        this.naturalKeyCols = naturalKeyCols;
        this.numberOfSecondaryPartitions = numberOfSecondaryPartitions;
        this.isSCD2 = isSDC2;
        this.reducerImpl = reducerImpl;
        this.hiveSchema = hiveSchema;
        this.progressUtil = progressUtil;
        this.tableObjectFromJob = tableObj;
        this.pendingCDCJobIds = pendingCDCJobIds;
        this.isDeleteJob = isDeleteCdc;
        cdcFiles = new ArrayList<>();
        this.formatUtils = formatUtils;
        this.isHistVwReq = isHistVwRequired;
        initializeCdcCount();
        initializeTotalRecordsToProcess();
        this.isEncodedPrimaryPartition = isEncodedPrimaryPartition;
        this.inputFormatClass = getInputFormatClass();
        this.primaryPartitionNames = primaryPartitionNames;
        // Duplicates Error VW creation flag
        isDuplicatesErrorVwReq = IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(),
                tableId.toString(),
                "create_dup_err_table",
                false);
    }

    /**
     * A global constant decides between the combining input format and the one from formatUtils;
     * the choice applies to the whole table.
     */
    private Class<? extends InputFormat> getInputFormatClass() {
        if (IWConstants.USE_COMBINE_INPUT_FORMAT) {
            LOGGER.info("Using WritableCombineFileInputFormat.");
            return WritableCombineFileInputFormat.class;
        }
        LOGGER.info(" Using non combine format.");
        return formatUtils.getInputFormatClass();
    }

    public String getJobID() {
        return jobID;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getHiveDBName() {
        return hiveDBName;
    }

    public ObjectId getTableId() {
        return tableId;
    }

    public String getTableName() {
        return tableName;
    }

    public FileSystem getFs() {
        return fs;
    }

    public boolean isSCD2() {
        return isSCD2;
    }

    public ProgressUtil getProgressUtil() {
        return progressUtil;
    }

    public TypeInfo getHiveSchema() {
        return hiveSchema;
    }

    public Class<? extends Reducer> getReducerImpl() {
        return reducerImpl;
    }

    public DBObject getTableObj() {
        return tableObjectFromJob;
    }

    public FormatUtils getFormatUtils() {
        return formatUtils;
    }

    public boolean isHistVwReq() {
        return isHistVwReq;
    }

    public Set<MergePartition> getMergePartitions() {
        return mergePartitions;
    }

    public List<String> getPrimaryPartitionNames() {
        return primaryPartitionNames;
    }

    private void initializeTotalRecordsToProcess() {
        this.totalRecordsToProcess = beforeCount + cdcCount;
    }

    public long getTotalRecordsToProcess() {
        return totalRecordsToProcess;
    }

    /**
     * Stores each partition's CDC record count on the partition and adds it to cdcCount; any
     * failure to read a folder aborts construction.
     */
    private void initializeCdcCount() throws IOException {
        for (MergePartition mergePartition : mergePartitions) {
            mergePartition.setCdcCount(formatUtils.getDirRecCount(mergePartition.getCdcFolder(), fs));
            cdcCount += mergePartition.getCdcCount();
        }
    }

    public boolean hasPrimaryPartitions() {
        return hasPrimaryPartitions;
    }

    // Merges the partitions which need an MR job, then runs the post job checks
    @Override
    public Boolean call() throws Exception {
        try {
            // Kerberos login is refreshed per merge only when both Kerberos and the per-job
            // renewal constant are enabled.
            if (AuthenticationUtil.isKerberosEnabled() && IWConstants.RENEW_KERBEROS_TICKET_PER_JOB) {
                LOGGER.info("renewing ticket ");
                AuthenticationUtil.loginWithDefaultKerberosCredentials(jobID, JOB_TYPE.CRAWL.name());
            }

            List<MergePartition> partitionsWhichNeedMergeMr = getPartitionsWhichNeedMr();
            // Short-circuit: merge is never called with an empty list, and a failed merge returns
            // before postJob runs.
            if (!partitionsWhichNeedMergeMr.isEmpty() && !merge(partitionsWhichNeedMergeMr)) {
                ProgressUtil.updateProgress(jobID, progressFactor);
                return false;
            }

            ProgressUtil.updateProgress(jobID, progressFactor);
            return postJob();

        } catch (Throwable ex) {
            LOGGER.error("Merge " + this.toString() + " failed .", ex);
            ProgressUtil.updateProgress(jobID, progressFactor);
            return false;
        }
    }

    /**
     * A partition is chosen only if preJob left it required and its distributed cache was created;
     * a required partition without a cache is logged and skipped, not treated as a failure.
     */
    private List<MergePartition> getPartitionsWhichNeedMr() {
        List<MergePartition> mergePartitionsWhichNeedMr = new ArrayList<>();
        for (MergePartition mergePartition : mergePartitions) {
            if (mergePartition.isRequiredInMerge()) {
                LOGGER.info("merge required for " + toString());
                if (mergePartition.isDistCacheCreated()) {
                    mergePartitionsWhichNeedMr.add(mergePartition);
                } else {
                    LOGGER.error("Distributed cache file absent for  " + toString());
                }
            } else {
                LOGGER.info("merge not required for  " + toString());
            }
        }
        return mergePartitionsWhichNeedMr;
    }

    /**
     * Validates every partition, including those not merged. A failed verification fails the
     * result only when exitOnMergeValidationFailure is set for the table, while any exception
     * always does; an empty set returns true.
     */
    private boolean postJob() throws IllegalArgumentException {

        boolean atleastOnePostJobFailed = false;
        for (MergePartition mergePartition : mergePartitions) {
            try {
                LOGGER.info("executing post job for  " + mergePartition.toString());
                // Set true on each iteration and never reset here, so it does not reflect
                // verification outcomes.
                isSuccessFull = true;
                if (IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "enableMergeValidation", IWConstants.ENABLE_MERGE_VALIDATION_DEFAULT)) {
                    if (verifyMerge(mergePartition.getCdcFolder())) {
                        LOGGER.info("Verification successful! for partition " + mergePartition.toString());
                    } else {
                        LOGGER.error("Verification failed for merge partition " + mergePartition.toString());
                        if (IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "exitOnMergeValidationFailure", false)) {
                            atleastOnePostJobFailed = true;
                        }
					}
                } else {
                    LOGGER.info("Verification disabled!");
                }

            } catch (Throwable ex) {
                atleastOnePostJobFailed = true;
                LOGGER.info("post job for " + mergePartition.toString() + " failed due to ", ex);
            }
        }
        return !atleastOnePostJobFailed;
    }


    private boolean didMergeRun(MergePartition mergePartition) {
        return mergePartition.isRequiredInMerge();
    }

    /**
     * For each partition, marks it required, then takes one of three paths depending on whether
     * the current folder is missing, empty or already populated. It then registers the duplicates
     * error partition and clears the required flag when there are no CDC files or the cache build
     * fails. The first exception is logged and rethrown, so later partitions are not prepared.
     */
    public void preJob() throws Exception {
        for (MergePartition mergePartition : mergePartitions) {

            try {
                Path cdcPath = mergePartition.getCdcFolder();
                Path partitionPath = mergePartition.getCurrentFolder();
                Path mergePreSwitchCurrent = mergePartition.getMergePreSwitch();
                Path historyPath = mergePartition.getHistoryFolder();

                LOGGER.info("Executing pre job for  " + mergePartition.toString());

                // Starts as required; the CDC and cache checks below may turn it off.
                mergePartition.setRequiredInMerge(true);
                if (!fs.exists(partitionPath)) {

                    // Only when the parent is also absent are the current and pre-switch parent
                    // folders created and the Impala partition statement issued.
                    if (!fs.exists(partitionPath.getParent())) {
                        fs.mkdirs(partitionPath);
                        fs.mkdirs(mergePreSwitchCurrent.getParent());
                        LOGGER.info("Current view: Adding secondary partition for path " + partitionPath);
                        executeAddPartitionStmt(partitionPath, this.tableName);
                    }

                    // Partition values come from the current folder's parent, and the Hive
                    // partition location passed below is its grandparent.
                    String[] partitionVals = MergeUtils.getPartitionVals(partitionPath.getParent(), hasPrimaryPartitions,partitionCols);
                    if (hasPrimaryPartitions && (!HiveUtils.partitionExists(hiveDBName, this.tableName, partitionVals, jobID, JOB_TYPE.CRAWL.name(),this.isEncodedPrimaryPartition))) {
                        LOGGER.info(" Altering hive table to include partition " + StringUtils.join(partitionVals, ','));
                        HiveUtils.addHivePartition(sourceId, this.hiveDBName, tableName, partitionPath.getParent().getParent(), jobID, JOB_TYPE.CRAWL.name(), fs, hiveSchema, this.isEncodedPrimaryPartition,this.getPartitionColAsList(),primaryPartitionNames);
                    }

                    // The history folder is created if missing, and its Hive partition is added to
                    // the history_ table only for primary-partitioned tables that lack it.
                    if (isHistVwReq) {
                        LOGGER.info(" Altering historic view in hive to include partition " + historyPath.getParent().getName());
                        if (!fs.exists(historyPath)) {
                            fs.mkdirs(historyPath);
                        }
                        if (hasPrimaryPartitions && (!HiveUtils.partitionExists(hiveDBName,"history_" + this.tableName, partitionVals, jobID, JOB_TYPE.CRAWL.name(),this.isEncodedPrimaryPartition))) {
                            HiveUtils.addHivePartition(sourceId, this.hiveDBName, "history_" + tableName, historyPath.getParent(), jobID, JOB_TYPE.CRAWL.name(), fs, hiveSchema,this.isEncodedPrimaryPartition,this.getPartitionColAsList(),primaryPartitionNames);
                        }
                    }

                    // Also covers the case where the parent already existed, so the current folder
                    // exists after this branch either way.
                    fs.mkdirs(partitionPath);

                } else if (HDFSUtils.isEmpty(partitionPath, fs)) {
                    LOGGER.info(partitionPath + " Empty Path ");
                    // In the empty-folder case, partition values are derived from the current
                    // folder path itself rather than from its parent.
                    String[] partitionVals = MergeUtils.getPartitionVals(partitionPath, hasPrimaryPartitions,partitionCols);
                    if (hasPrimaryPartitions && (!HiveUtils.partitionExists(hiveDBName, this.tableName, partitionVals, jobID, JOB_TYPE.CRAWL.name(), this.isEncodedPrimaryPartition))) {
                        LOGGER.info(" Altering hive table to include partition " + StringUtils.join(partitionVals, ','));
                        HiveUtils.addHivePartition(sourceId, this.hiveDBName, tableName, partitionPath.getParent().getParent(), jobID, JOB_TYPE.CRAWL.name(), fs, hiveSchema, this.isEncodedPrimaryPartition,this.getPartitionColAsList(),primaryPartitionNames);
                    }
                }


                // Duplicates error table partition for this job
                Path partitionPathForErrorTable = new Path(mergePartition.getErrorFolder() + "/" + jobID);

                if(this.isDuplicatesErrorVwReq) {
                    try{
                        List<String> partitionColNames = new ArrayList<String>();
                        partitionColNames.add("iw_job_id");
                        List<String> partitionColVals = new ArrayList<String>();
                        partitionColVals.add(jobID);
                        HiveUtils.addHivePartition(
                                sourceId,
                                this.hiveDBName,
                                tableName + "_error",
                                partitionPathForErrorTable,
                                jobID,
                                JOB_TYPE.CRAWL.name(),
                                fs,
                                FormatUtils.getErrorTypeInfo(),
                                false,
                                partitionColNames,
                                partitionColVals
                        );
                    } catch (Exception e) {
                        String tableWithSchemaName = String.format("`%s`.`%s`", hiveDBName, tableName + "_error");
                        String alterPartitionStmt = String.format("ALTER TABLE %s ADD IF NOT EXISTS PARTITION (`%s`='%s') LOCATION '%s';",
                                tableWithSchemaName,
                                "iw_job_id",
                                jobID,
                                partitionPathForErrorTable);
                        LOGGER.warn("Failed to add partition for duplicates error table due to " + e.getMessage(), e);
                        LOGGER.warn("Failed to add partition for duplicates error table. Run the statement manually: [" +  alterPartitionStmt + "]");
                    }
                }

                // With no CDC files there is nothing to merge, so the partition skips the MR job
                // but still goes through postJob.
                if (HDFSUtils.hasZeroFiles(cdcPath, fs)) {
                    mergePartition.setRequiredInMerge(false);
                }

                if (mergePartition.isRequiredInMerge()) {
                    // A failed cache build leaves the partition not required, which
                    // getPartitionsWhichNeedMr then leaves out.
                    mergePartition.setRequiredInMerge(createDistributedCache(mergePartition));
                }
            } catch (Throwable ex) {
                LOGGER.error("pre job for " + mergePartition.toString() + " failed due to " + ex.getMessage(), ex);
                throw ex;

            }
        }
    }

    /**
     * Does nothing unless the Impala support constant is on. When it is, it creates the folder if
     * needed and runs USE plus ADD PARTITION in one batch, treating every partition column as a
     * string. Directory and SQL failures are rethrown as IWException.
     */
    private void executeAddPartitionStmt(Path partitionPath, String tableName) {
        Boolean impalaSupport = IWConstants.CLOUDERA_IMPALA_SUPPORT;

        if (impalaSupport){
            try {
                if (!fs.exists(partitionPath)) {
                    fs.mkdirs(partitionPath);
                }
            } catch (IOException e) {
                throw new IWException("Failed to create partition directory "+partitionPath,e);
            }
            String useDBStatement = String.format("use `%s`", this.hiveDBName);
            Map<String,Boolean> isPartitionColStringMap = new HashMap<String,Boolean>();
            for (String partitionCol : getPartitionColAsList()) {
                isPartitionColStringMap.put(partitionCol,true);//all partition columns are treated as strings
            }
            String statement = SQLStatementGenerator.addPartitionWithLocation(partitionPath, tableName,this.getPartitionColAsList(),isPartitionColStringMap, this.isEncodedPrimaryPartition);
            try {
                HiveUtils.execStmts(jobID, JOB_TYPE.CRAWL.name(), Lists.newArrayList(new String[]{useDBStatement, statement}));
            } catch (SQLException e) {
                throw new IWException("Could not add partitions to table " + tableName + " for " + partitionPath,e);
            }
        }
    }

    /**
     * Builds, submits and finishes one MapReduce job for all the given partitions. Output goes to
     * IW_PREFIX + table temp path + /jobID/merge/subPath, and history is gathered under the
     * matching /history path. After success, each partition's merged output replaces its current
     * folder. Any Throwable makes it return false; partitions processed before the failure keep
     * their new data.
     */
    private boolean merge(List<MergePartition> partitionsWhichNeedMergeMr) {
        try {

            String subPath = getSubPath(partitionsWhichNeedMergeMr);
            String sourceTableTempPath = IWPathUtil.getSourceTableTempPath(tableId);
            Path tempOutPath = new Path(IWConstants.IW_PREFIX + sourceTableTempPath + "/" + jobID + "/merge" + "/" + subPath);
            if (!fs.exists(tempOutPath.getParent())) {
                fs.mkdirs(tempOutPath.getParent());
            }

            Path tempHistoryPath = new Path(IWConstants.IW_PREFIX + IWPathUtil.getSourceTableTempPath(tableId) + "/" + jobID + "/history" + "/" + subPath);
            LOGGER.info(" Creating path " + tempHistoryPath.toString() + " for accumulating history extract from merge jobs ");
            // The history folder is emptied at the start so that history left by an earlier run of
            // the same job id is not carried over.
            if (fs.exists(tempHistoryPath)) {
                fs.delete(tempHistoryPath, true);
            }
            fs.mkdirs(tempHistoryPath);

            LOGGER.info(" Running  merge job for cdc files " + this.toString());

            Job job = Job.getInstance(new Configuration());
            job.setInputFormatClass(inputFormatClass);
            // The job name is also the source of the md5 named-output key registered further down,
            // so changing the name changes that output name.
            job.setJobName((this.isDeleteJob?"delete":"cdc merge") + " for table " + this.tableName + " for partition " + getJobName(partitionsWhichNeedMergeMr));
            job.getConfiguration().set("iw.job.id", jobID);
            job.getConfiguration().set("hive.schema.string", hiveSchema.toString());
            job.getConfiguration().set("milerix.serial.format", formatUtils.getFormatName());
            job.getConfiguration().set("mapreduce.task.timeout", "1800000");//set timeout 30mins instead of default 10 mins.
            job.getConfiguration().setBoolean("has.primary.partition",hasPrimaryPartitions);
            job.getConfiguration().setBoolean("is.scd.two",isSCD2);
            job.getConfiguration().setBoolean("is.delete.cdc",isDeleteJob);
            job.getConfiguration().set("table.json",tableObjectFromJob.toString());
            job.getConfiguration().setBoolean("is.history.required",isHistVwReq);

            job.getConfiguration().set("sqoop.opt.milerix.naturalkey.cols", naturalKeyCols);
            job.getConfiguration().setInt("sqoop.opt.milerix.secondarypartitions", numberOfSecondaryPartitions);

            Boolean impalaSupport = IWConstants.CLOUDERA_IMPALA_SUPPORT;
            job.getConfiguration().setBoolean("cdh_impala_support", impalaSupport);
            job.getConfiguration().setBoolean("is.primary.partition.encoded", isEncodedPrimaryPartition);

            // Filter Only Required Dirs from Current and CDC folders
            partitionsWhichNeedMergeMr = addRegexFilters(partitionsWhichNeedMergeMr, job);

            if (hasPrimaryPartitions) {
                job.getConfiguration().set("sqoop.opt.milerix.parimarypartition.col", this.partitionCols);

            }

            job.getConfiguration().setBoolean("create_dup_err_table", isDuplicatesErrorVwReq);

            IWJob iwJob = new IWJob(job, IWJob.JOB_TYPE.CRAWL, jobID);

            FileInputFormat.setInputDirRecursive(job, true);
            // Map-only path: only current folders are read, and the CDC rows reach the mappers
            // through the per-partition cache files.
            if (isMapOnly) {
                FileInputFormat.setInputPaths(job, getInputPaths(partitionsWhichNeedMergeMr));
                addDistributedCaches(partitionsWhichNeedMergeMr, job);

                LOGGER.info(" Loading " + totalCDCSize + " bytes into map cache");
                job.setMapperClass(MergeMapper.class);
                job.setNumReduceTasks(0);
                // Estimates 25 bytes of map memory per CDC byte, in MB: 100 MiB of CDC (104857600
                // bytes) gives 104857600*25/1048576 = 2500 MB.
                int mapMemory = (int) (totalCDCSize * 25 / (1024 * 1024));
                Integer configuredMergeMapperMem = Integer.valueOf(IWConf.getConfig().getStringDefaultKey(
                        "source_crawl_cdc_mapmerge_mr_map_mem_mb",
                        "iw_jobs_default_mr_map_mem_mb"));
                // Uses the computed size only when it exceeds the configured mapper memory;
                // otherwise the configured map and reduce memory settings apply.
                if (mapMemory > configuredMergeMapperMem) {

                    LOGGER.info(" Setting map memory for  " + this + " equal to " + mapMemory + " mb.");
                    job.getConfiguration().set("mapreduce.map.memory.mb", mapMemory + "");
                } else {
                    iwJob.configureMemory("source_crawl_cdc_mapmerge_mr_map_mem_mb",
                            "source_crawl_cdc_mapmerge_mr_red_mem_mb");
                }
            } else {
                // Reduce path: current and CDC folders are both read, and the key classes route
                // rows to reducers by partition and group and order them by row id.
                addInputPaths(job, partitionsWhichNeedMergeMr);
                // Partitioner, Comparator and grouping comparator for partitions and record order
                job.setMapOutputKeyClass(PrimaryPartitionerKey.class);
                job.setMapOutputValueClass(MapValue.class);
                job.setPartitionerClass(MergeKeyPartitioner.class);
                job.setGroupingComparatorClass(PartitionKeyGroupingComparator.class);
                job.setSortComparatorClass(RowIdComparator.class);

                long totalSizeInBytes = getTotalSizeInBytes(partitionsWhichNeedMergeMr);
                // The reducer count is derived from the combined CDC and current byte size, the
                // secondary partition count and the table.
                int numReducers = IWUtil.getNumReducers(totalSizeInBytes, numberOfSecondaryPartitions, tableId);
                job.setNumReduceTasks(numReducers);
                job.setReducerClass(getReducer());
                iwJob.configureMemory("source_crawl_cdc_mapmerge_mr_map_mem_mb",
                        "source_crawl_cdc_mapmerge_mr_red_mem_mb");
            }

            // Two named outputs, one keyed by the md5 hex of the job name and one for error
            // records, both using the table's output format.
            MultipleOutputs.addNamedOutput(job, DigestUtils.md5Hex(job.getConfiguration().get("mapreduce.job.name")), formatUtils.getOuputFormatClass(), NullWritable.class, Writable.class);
            MultipleOutputs.addNamedOutput(job, "errrecords", formatUtils.getOuputFormatClass(), NullWritable.class, Writable.class);

            job.setOutputFormatClass(formatUtils.getOuputFormatClass());

            job.setJarByClass(CDCParallelMerge.class);
            job.setOutputKeyClass(NullWritable.class);
            job.setOutputValueClass(Writable.class);

            LOGGER.info(" Running  merge job.");
            FileOutputFormat.setOutputPath(job, tempOutPath);
            formatUtils.setCompressOutput(job,true);
            formatUtils.setOutputCompressorClass(job,GzipCodec.class);
            // FileOutputFormat refuses to start a job whose output folder already exists, so a
            // leftover from a previous attempt is removed first.
            if (fs.exists(tempOutPath)) {
                fs.delete(tempOutPath, true);
            }

            boolean jobStatus = false;
            // When filtering left no partitions, no job is submitted and true is returned without
            // moving anything or reading counters.
            if (!partitionsWhichNeedMergeMr.isEmpty()) {
                jobStatus = iwJob.submitAndMonitor();

                if (!jobStatus) {
                    LOGGER.error(" merge job failed for files " + this.toString());
                    return false;
                }

            } else {
                return true;
            }

            // Counter values come from the finished job and overwrite the public record counts.
            insertedRecords = iwJob.getProxyJob().getCounters().findCounter(MergeUtils.IngestionMetricsCounters.INSERT_RECORD_COUNT).getValue();
            updatedRecords = iwJob.getProxyJob().getCounters().findCounter(MergeUtils.IngestionMetricsCounters.UPDATE_RECORD_COUNT).getValue();
            deletedRecords = iwJob.getProxyJob().getCounters().findCounter(MergeUtils.IngestionMetricsCounters.DELETE_RECORD_COUNT).getValue();

            // Change the sub-paths to destination format, current.
            for (MergePartition mergePartition : partitionsWhichNeedMergeMr) {
                mergePartition.makePreSwitchAsCurrent();

                LOGGER.info(" Accumulating history.");
                String format = formatUtils.getFormatName().toLowerCase();
                // Expected job output layout is tempOut/<format in lower case>/<partition
                // name>/historic for history and /current for merged rows.
                Path historyFromThisJob = new Path(tempOutPath.toString() + "/" + format + "/" + mergePartition.getName() + "/historic/");
                Path interMediateHistory = new Path(tempHistoryPath.toString() + "/" + mergePartition.getName());

                // Created even when this job wrote no history, so the later listStatus always
                // finds the folder.
                fs.mkdirs(interMediateHistory);

                if (fs.exists(historyFromThisJob)) {
                    LOGGER.info(" moving intermediate history to " + interMediateHistory.toString());
                    fs.rename(historyFromThisJob, interMediateHistory);
                }

                LOGGER.info(" Deleting the old partition " + mergePartition.toString());
                // The old current folder is deleted before the merged data is moved in, so it is
                // absent until the move below completes.
                fs.delete(mergePartition.getCurrentFolder(), true);

                // Merged result is at location - output/<file_format>/<partition name>/current
                Path mergeOutput = new Path(tempOutPath.toString() + "/" + format + "/" + mergePartition.getName() + "/current");

                LOGGER.info(" Renaming the merged output" + mergeOutput.toString() + "/current"+" as "+mergePartition.toString()  + " with path " + mergePartition.getCurrentFolder().toString());
                
                // The count is only logged; it is taken before the existence check that follows.
                long count = formatUtils.getDirRecCount(mergeOutput,fs) ;
                LOGGER.info(mergeOutput.toString()+" count is "+count);
                // A partition with no merged rows still gets an empty current folder after the
                // move.
                if(!fs.exists(mergeOutput)){
                	LOGGER.info(mergeOutput.toString()+" doesnt exist. Creating ...");
                	fs.mkdirs(mergeOutput);
                }
                
                // The lock name is "IW-" + the name of the current folder's parent + "-", so
                // partitions sharing that parent name share a lock.
                LockManager dirLockManager = HiveLockManagerFactory.getLockManager(tableObjectFromJob, sourceObj,
                		MergeUtils.getPartitionInfo(Arrays.asList(partitionCols.split(",")), primaryPartitionNames, hiveSchema),
                		LOCKMANAGERNAME.HIVE_ZK.name(),
                		"IW-"+mergePartition.getCurrentFolder().getParent().getName()+"-");
                
                // The lock covers only the move and the marking of processed job ids, and is
                // released in finally even if either fails.
                dirLockManager.lock();
                try {
                    HDFSUtils.move(mergeOutput,mergePartition.getCurrentFolder(),fs);
                    MergeUtils.markPartitionWithProcessedJobIds(pendingCDCJobIds, mergePartition.getCdcFolder(), fs);
                } finally {
                    dirLockManager.unlock();
                }
                
                if(isDuplicatesErrorVwReq){
                    // Error output sits in one job-wide folder, tempOut/error/jobID, so the first
                    // partition processed moves it and later iterations find none.
                    Path errorTempOutputForJob = new Path(tempOutPath.toString() + "/error/" + jobID);
                    moveErrorRecords(jobID, errorTempOutputForJob, mergePartition.getErrorFolder());
                }

                // The history sub-folder is created once; the Impala partition for history_ is
                // added only when the folder was just created and both history and Impala support
                // are on.
                Path historyPreSwitchDirInHistoryPath =new Path(mergePartition.getHistoryPreSwitchFolder() + "/" + "history");
                if (!fs.exists(historyPreSwitchDirInHistoryPath)) {
                    fs.mkdirs(historyPreSwitchDirInHistoryPath);
                    if (isHistVwReq && impalaSupport) {
                        Path historyDirInHistoryPath = new Path(mergePartition.getHistoryFolder() + "/" + "history");
                        executeAddPartitionStmt(historyDirInHistoryPath, "history_" + this.tableName);
                    }


                }

                // move the history files
                LOGGER.info(" Moving accumulated history from " + interMediateHistory.toString() + " to " + historyPreSwitchDirInHistoryPath);
                // Moves whatever history this job produced for the partition, possibly nothing,
                // into the pre-switch history folder.
                FileStatus[] accumulatedHistoryFlders = fs.listStatus(interMediateHistory);
                HistoryDirectoryManager.move(accumulatedHistoryFlders, historyPreSwitchDirInHistoryPath, fs, impalaSupport);
            }
            // Reached only after a successful job, so this is true.
            return jobStatus;

        } catch (Throwable ex) {
            LOGGER.error("Failed to merge due to " + ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * With no pending CDC job ids, the list is returned unchanged and no filter is set. Otherwise
     * each partition yields one regex per pending id in its CDC folder plus one for its current
     * folder. Partitions with no pending ids are dropped, and all regexes are joined with | into
     * one include filter for the job. Example: CDC folder /d/t/p1/cdc with pending id J1 gives
     * .*\Q/d/t/p1/cdc\E/.*J1.*.
     */
    private List<MergePartition> addRegexFilters(List<MergePartition> partitionsWhichNeedMergeMr, Job job) {

        if (CollectionUtils.isEmpty(pendingCDCJobIds)) return partitionsWhichNeedMergeMr;

        List<String> regexes = new ArrayList<String>();
        List<MergePartition> toMerge = new ArrayList<>(partitionsWhichNeedMergeMr);

        for (int i = 0 ; i < partitionsWhichNeedMergeMr.size(); i++) {

            List<String> mergePartition_regexes = new ArrayList<>();
            MergePartition mergePartition = partitionsWhichNeedMergeMr.get(i);
            // Scheme and authority are stripped and the pattern starts with .*, so the regex
            // matches full URIs whatever the file system prefix.
            Path cdcPath = Path.getPathWithoutSchemeAndAuthority(mergePartition.getCdcFolder());
            for (String jobId : MergeUtils.returnPendingForThisSecPartition(pendingCDCJobIds, cdcPath, fs)) {
                // Pattern.quote makes the path characters literal; the job id is inserted
                // unquoted.
                mergePartition_regexes.add(".*" + Pattern.quote(cdcPath.toString()) + "/" + ".*" + jobId + ".*");
            }

            if (mergePartition_regexes.isEmpty()) {
                // Removed from the copy, so the caller's list is left unchanged while looping.
                toMerge.remove(mergePartition);
            } else {

                // Include the current data of this partition
                mergePartition_regexes.add(".*" + Pattern.quote(Path.getPathWithoutSchemeAndAuthority(mergePartition.getCurrentFolder()).toString()) + ".*");
                regexes.addAll(mergePartition_regexes);

            }
        }

        RegexIncludePathFilter.setIncludeFilter(job, org.apache.commons.lang3.StringUtils.join(regexes, "|"));
        FileInputFormat.setInputPathFilter(job, MultiPathFilter.class);

        return toMerge;
    }

    /**
     * Moves the job's error output to errorFolder/jobID/<random UUID>, so repeated moves for the
     * same job never overwrite each other; an absent temp folder is only logged.
     */
    private void moveErrorRecords(String jobID, Path errorOutputTemp, Path errorFolder) throws IOException {
        if (fs.exists(errorOutputTemp)) {
            LOGGER.info("Moving files from temp errDir: " + errorOutputTemp + " to errFolder : " + errorFolder);
            Path jobErrorLoc = new Path(errorFolder + "/" + jobID + "/" + UUID.randomUUID().toString());
            HDFSUtils.move(errorOutputTemp,jobErrorLoc,fs);
        } else {
            LOGGER.info("No error records to move from folder: " + errorOutputTemp);
        }

    }

    // Total size of the CDC data plus the current data of the given partitions
    private long getTotalSizeInBytes(List<MergePartition> partitionsWhichNeedMergeMr) throws IOException {
        // Starts from totalCDCSize and adds the byte size of each partition's current folder; the
        // sum sets the reducer count.
        long totalSize = totalCDCSize;
        for (MergePartition mergePartition : partitionsWhichNeedMergeMr) {
            totalSize += HDFSUtils.getTotalSize(mergePartition.getCurrentFolder(), fs);
        }
        return totalSize;
    }

    /**
     * A partition's current folder is added only if it exists, since a new partition may have
     * none, while its CDC folder is always added. Each source gets its own mapper class through
     * MultipleInputs.
     */
    private void addInputPaths(Job job, List<MergePartition> partitionsWhichNeedMergeMr) throws IOException {
        for (MergePartition mergePartition : partitionsWhichNeedMergeMr) {
            if(fs.exists(mergePartition.getCurrentFolder())){
                MultipleInputs.addInputPath(job, mergePartition.getCurrentFolder(), inputFormatClass, CurrentDataMergeMapper.class);
            }
            MultipleInputs.addInputPath(job, mergePartition.getCdcFolder(), inputFormatClass, CDCDataMergeMapper.class);
            LOGGER.info(" Adding  " + mergePartition.toString() + " for merge.");
        }
    }

    /**
     * Registers each partition's serialized CDC map as a cache file for the map-only job.
     */
    private void addDistributedCaches(List<MergePartition> partitionsWhichNeedMergeMr, Job job) {
        for (MergePartition mergePartition : partitionsWhichNeedMergeMr) {
            job.addCacheFile(mergePartition.getDistributedCachePath().toUri());
        }
    }

    /**
     * Map-only input is the current folders alone; CDC data arrives through the cache files.
     */
    private Path[] getInputPaths(List<MergePartition> partitionsWhichNeedMergeMr) {
        List<Path> inputPaths = new ArrayList<>();
        for (MergePartition mergePartition : partitionsWhichNeedMergeMr) {
            inputPaths.add(mergePartition.getCurrentFolder());
        }
        return inputPaths.toArray(new Path[inputPaths.size()]);
    }

    /**
     * One partition gives its name; several give combined_merge_<list hash>_<count>, for example
     * combined_merge_<hash>_3 for three partitions. The hash depends on the elements and their
     * order.
     */
    private String getSubPath(List<MergePartition> partitionsWhichNeedMergeMr) {
        if (partitionsWhichNeedMergeMr.size() == 1) {
            return partitionsWhichNeedMergeMr.get(0).getName();
        } else {
            return "combined_merge_" + partitionsWhichNeedMergeMr.hashCode() + "_" + partitionsWhichNeedMergeMr.size();
        }
    }
    /**
     * Same rule as getSubPath but uses the decoded full name for a single partition, for display
     * in the job name.
     */
    private String getJobName(List<MergePartition> partitionsWhichNeedMergeMr) {
        if (partitionsWhichNeedMergeMr.size() == 1) {
            return partitionsWhichNeedMergeMr.get(0).getDecodedFullName();
        } else {
            return "combined_merge_" + partitionsWhichNeedMergeMr.hashCode() + "_" + partitionsWhichNeedMergeMr.size();
        }
    }

    private Class<? extends Reducer> getReducer() {
        return reducerImpl;
    }

    /**
     * With no file under the CDC folder it returns true at once. Otherwise it creates a temporary
     * Hive table named iwcdc_<md5 of toString>_<table> over the CDC folder. It then counts CDC
     * rows with no matching target row on every column except ZIW_STATUS_FLAG. A count of 0 drops
     * the temp table and returns true; any other count, a failed create or a SQLException returns
     * false and leaves the temp table in place.
     */
    private boolean verifyMerge(Path cdcPath) throws IOException {
        LOGGER.info("Verifying CDC delta merge for path " + cdcPath);
        try {
            HDFSUtils.recusiveFirstFileSearch(cdcPath,fs);

        } catch (FileNotFoundException e) {
            LOGGER.info("No File found to validate.", e);
            return true;
        }
        String temp_validation_table = "iwcdc_" + DigestUtils.md5Hex(this.toString()) + "_" + this.tableName;
        SettableStructObjectInspector oip = formatUtils.getSettableStructObjectInspector(hiveSchema);
        List<StructField> fields = (List<StructField>) oip.getAllStructFieldRefs();

        StringBuilder verificationStmt = new StringBuilder(String.format("SELECT count(*) FROM `%1$s`.`%2$s` t1 LEFT JOIN `%1$s`.`%3$s`" +
                " t2 ON (", hiveDBName, temp_validation_table, this.tableName));

        for (StructField structField : fields) {
            // The status flag is compared case-insensitively and left out of the join, so rows
            // differing only in that flag still count as merged.
            if (!structField.getFieldName().equalsIgnoreCase("ZIW_STATUS_FLAG"))
                verificationStmt.append(String.format("t1.`%1$s` = t2.`%1$s` AND ", structField.getFieldName()));
        }
        // The trailing 1=1 closes the last AND: fields a and b give ON (t1.`a` = t2.`a` AND t1.`b`
        // = t2.`b` AND 1=1) WHERE t2.ziw_row_id IS NULL.
        verificationStmt.append("1=1) WHERE t2.ziw_row_id IS NULL");
        try {
            if (!HiveUtils.createHiveTable(hiveDBName, temp_validation_table, cdcPath.toString(), hiveSchema, new ArrayList<String>(), jobID, JOB_TYPE.CRAWL.name(), true, formatUtils.getFormatName(), false,false)) {
                return false;
            }
            LOGGER.info(verificationStmt.toString());
            try (Connection con = HiveUtils.getConnection(jobID, JOB_TYPE.CRAWL.name());
                    Statement stmt = con.createStatement();
                    ResultSet rs = stmt.executeQuery(verificationStmt.toString())) {

                // No result row also counts as a failed verification.
                if (rs.next()) {
                    int count = rs.getInt(1);
                    LOGGER.info("Found " + count + " missing rows.");
                    if (count == 0) {
                        StringBuilder dropQuery = new StringBuilder("DROP TABLE IF EXISTS `");
                        dropQuery.append(hiveDBName);
                        dropQuery.append("`.`");
                        dropQuery.append(temp_validation_table);
                        dropQuery.append("`");
                        stmt.execute(dropQuery.toString());
                        return true;

                    }

                }
            }
        } catch (SQLException e) {
            LOGGER.error("Merge verification job failed because of " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * When not map-only, it marks the cache as created without writing anything. In map-only mode
     * it loads every CDC file into one map keyed by ZIW_ROW_ID and serializes it to the
     * partition's cache path. Any failure is logged and recorded as false on the partition, which
     * the caller also uses as the required-in-merge flag.
     */
    private boolean createDistributedCache(MergePartition mergePartition) {
        boolean status = false;
        try {
            if (isMapOnly) {
                Map<String, List<byte[]>> compressedMap = new HashMap<String, List<byte[]>>(50000);


                for (Path cacheFile : mergePartition.getCdcFiles()) {

                    long count = 0;
                    SettableStructObjectInspector oip = formatUtils.getSettableStructObjectInspector(hiveSchema);
                    count = formatUtils.toCompressedMap(cacheFile, "ZIW_ROW_ID", fs.getConf(), oip, compressedMap);

                }
                IWUtil.serialize((Serializable) compressedMap, mergePartition.getDistributedCachePath(), fs, true);
                LOGGER.info("Distributed cache file creation successful for " + this.toString());

            }
            status = true;
        } catch (Throwable e) {
            LOGGER.error("Distributed cache file creation failed for " + mergePartition.toString(), e);
        }

        mergePartition.setDistCacheCreated(status);

        return status;
    }

    /**
     * Returns false regardless of the isMapOnly field.
     */
    public boolean isMapOnly() throws IOException {
        return false;
    }


    /**
     * Orders first by the map-only flag, with false before true, then by ascending CDC byte size.
     */
    @Override
    public int compareTo(MapSideMerge o) {
        return ComparisonChain.start()
                .compare(isMapOnly, o.isMapOnly)
                .compare(totalCDCSize, o.totalCDCSize)
                .result();
    }

    public long getBeforeCount() {
        return beforeCount;
    }

    public boolean isDeleteJob() {
        return isDeleteJob;
    }
}
