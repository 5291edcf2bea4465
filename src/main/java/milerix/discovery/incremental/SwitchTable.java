/*
 * Runs as a Hadoop Tool that builds one MergeDirectorySwitch job per partition directory found
 * under the merge pre-switch location, then runs those jobs in parallel. The public fields must be
 * set before run is called. run resolves the paths and the Hive schema, then builds the jobs: it
 * walks the primary partition directories recursively, or builds a single job for the whole table
 * when the table has no primary partitions. execute runs the jobs on a fixed thread pool and adds
 * progress as each one finishes. run returns 0 when no job was needed or every job returned true,
 * and 1 otherwise.
 */
package milerix.discovery.incremental;

import com.google.common.base.Throwables;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.format.FormatUtils;
import milerix.tools.hadoop.hdfs.HDFSUtils;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IngestionFileSystemUtil;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.util.Tool;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwitchTable extends Configured implements Tool {

    private static final Logger LOGGER = LoggerFactory.getLogger(SwitchTable.class.getName());
    /**
     * A single static instance is shared by every SwitchTable and is handed to every job it
     * creates.
     */
    private static ProgressUtil progressUtil = new ProgressUtil();
    public String jobType;
    public BasicDBObject sourceObj;
    public String cdcLoc;
    public String fullCrawlLoc;
    public String historyLoc;
    public String jobID ;
    public ObjectId tableId;
    public String sourceId;
    public String tableName;
    public boolean hasPrimaryPartitions;
    public String hiveDBName ;
    public List<String> partitionColumns;
    public List<String> naturalKeyCols;
    public double progressFactor;
    public DBObject tableObj;
    public int numParallelMergeTasks;
    public int numParallelInMemLoads;
    public boolean isHistVwRequired;
    public FormatUtils formatUtils;
    public boolean isEncodedPrimaryPartition;
    public Object reducerImpl;
    public String syncType ;
    public String mergePreSwitch;
    /**
     * Receives jobs from addMergeJobsRecursive and run.
     */
    public List<MergeDirectorySwitch> switchJobs = new ArrayList<>();
    TypeInfo hiveSchema;
    public Set<String> pendingCDCJobIds;
    public BasicDBList pendingMergeJobIds;

    public String historyPreSwitchLoc;

    public int run(String[] args) throws Exception {
        getConf();
        // Each location field must be set, because constructing a Path from a null or empty string
        // throws IllegalArgumentException.
        Path fullCrawlPath = new Path(fullCrawlLoc);
        Path historyPath  = new Path(historyLoc);
        Path historyPreSwitchPath  = new Path(historyPreSwitchLoc);
        Path cdcFolder = new Path(cdcLoc);
        Path mergePreSwitch = new Path(this.mergePreSwitch);
        String naturalKeysJoined = StringUtils.join(naturalKeyCols, ",");
        // The file system is resolved from fullCrawlLoc, and that one instance is used for every
        // other location.
        FileSystem fs = IngestionFileSystemUtil.getFileSystem(fullCrawlLoc);
        this.hiveSchema = MergeUtils.getTypeInfo(fullCrawlPath, cdcFolder, fs, formatUtils, tableId);
        // Reset so that a second call to run does not queue the earlier jobs again.
        switchJobs = new ArrayList<>();
        // A missing pre-switch directory, or one with no subdirectories, means there is nothing to
        // switch, and run reports success.
        if (!fs.exists(mergePreSwitch) || !HDFSUtils.hasSubDirs(mergePreSwitch, fs)) {
            LOGGER.info("mergePreSwitch path " + mergePreSwitch.toString() + " is empty. switch not needed");
        }
        else {
            if (hasPrimaryPartitions) {
                // Recursion starts at depth 0 with an empty list of partition names.
                addMergeJobsRecursive(fs, mergePreSwitch, fullCrawlPath, cdcFolder, historyPath,historyPreSwitchPath,  naturalKeysJoined, partitionColumns, new ArrayList<String>(),0);
            } else {
                //merge pre switch directly inside the table location
                switchJobs.add(createJob(mergePreSwitch, fullCrawlPath, cdcFolder, historyPath,historyPreSwitchPath, jobID, jobType, sourceObj, hiveDBName, tableObj, tableName, hasPrimaryPartitions, null, naturalKeysJoined, null, progressUtil, hiveSchema, fs, pendingCDCJobIds, formatUtils));
            }
        }
        boolean status = false;
        if (switchJobs.size() != 0) {
            // Each finished job adds an equal share of the progress; for example, a progressFactor
            // of 1.0 with 4 jobs adds 0.25 per job.
            double subprogressFactor = progressFactor / switchJobs.size();
            LOGGER.info(" Merge switch jobs created, will be executed in the following order.");
            LOGGER.info("Total number of merge switch jobs to be executed " + switchJobs.size());
            for (MergeDirectorySwitch switchJob : switchJobs) {
                LOGGER.info("Order: " + switchJob.toString());
            }
            status = execute(numParallelMergeTasks, switchJobs, subprogressFactor, fs);
            // The table's temporary path is deleted after execution whether or not the jobs
            // succeeded.
            fs.delete(new Path(IWPathUtil.getSourceTableTempPath(tableId)), true);
        } else{
            status = true;
        }

        if (!status) {
            return 1;
        }
        return 0;
    }


    /**
     * Collects results in completion order. A job that throws or returns false marks the whole run
     * as failed, but the remaining jobs are still awaited. Any other Throwable aborts and returns
     * false, and the pool is always shut down with interrupts in finally.
     */
    private boolean execute(int numParallelMergeTasks, List<MergeDirectorySwitch> callables, double subprogressFactor, FileSystem fs) {
        boolean flag = true;
        boolean atleastOneJobFailed = false;
        // newFixedThreadPool throws IllegalArgumentException when numParallelMergeTasks is zero or
        // negative; this happens before the try, so the exception propagates out of run.
        ExecutorService executorService = Executors.newFixedThreadPool(numParallelMergeTasks);
        ExecutorCompletionService<Boolean> executor = new ExecutorCompletionService<>(executorService);
        try {
            Map<Future<Boolean>, MergeDirectorySwitch> futures= null;
            futures = invokeAll(executor,callables, fs, subprogressFactor);
            while(!futures.isEmpty()) {
                // take blocks until the next job finishes. Because each finished future is removed
                // from the map, the loop ends after one take per submitted job.
                Future<Boolean> f = executor.take();
                try {
                    flag = f.get();
                } catch (InterruptedException | ExecutionException e) {
                    LOGGER.error(" merge switch job " + futures.get(f).toString() + " failed " + e.getMessage());
                    e.printStackTrace();
                    flag = false;
                    atleastOneJobFailed = true;
                }
                if (flag) {
                    LOGGER.info(" merge switch job " + futures.get(f).toString() + " succeeded.");
                } else {
                    LOGGER.error(" merge switch job " + futures.get(f).toString() + " failed. Will be picked up in the next cdc.");
                    atleastOneJobFailed = true;
                }
                futures.remove(f);
                // Progress advances for failed jobs as well as successful ones.
                ProgressUtil.updateProgress(jobID, subprogressFactor);
            }

            return !atleastOneJobFailed;
        }catch(Throwable ex) {
            LOGGER.error("Fatal Error!!. Abort and Exit. " + Throwables.getStackTraceAsString(ex));
            return false;
        } finally {
            executorService.shutdownNow();
        }
    }

    /*
        Creates the buffer to keep track of future and callables to get the status for
     */

    private Map<Future<Boolean>, MergeDirectorySwitch> invokeAll(ExecutorCompletionService<Boolean> executor, List<MergeDirectorySwitch> callables, FileSystem fs, double subprogressFactor) {
        // An IdentityHashMap keys each entry by the exact Future instance, which is the instance
        // that take later returns for that job.
        Map<Future<Boolean>, MergeDirectorySwitch> futures= new IdentityHashMap<Future<Boolean>, MergeDirectorySwitch>();
        for(MergeDirectorySwitch callable: callables){
            futures.put(executor.submit(callable), callable);
        }
        return futures;
    }

    /**
     * Each level lists the entries of the current directory and appends an entry's name to a copy
     * of the partition name list, recursing until the depth equals the last partition column. For
     * example, partitionColumns [x, y] and mergePreSwitch/x=1/y=2 give the names [x=1, y=2] and a
     * full-load partition of fullCrawl/x=1/y=2/.
     */
    public void addMergeJobsRecursive(FileSystem fs, Path mergePreSwitchPath, Path fullCrawlPath, Path cdcPath, Path historyPath, Path historyPreSwitchPath, String naturalKeysJoined, List<String> partitionColumns, List<String> primaryPartitionNames, int index) throws Exception {
        if (index == partitionColumns.size() - 1) {
            //Last Primary partition
            FileStatus fileStatuses[] = fs.listStatus(mergePreSwitchPath);
            for (FileStatus d1 : fileStatuses) {
                Path primaryPartition = d1.getPath();
                ArrayList<String> newPrimaryPartitionNames = new ArrayList<String>(primaryPartitionNames);
                newPrimaryPartitionNames.add(primaryPartition.getName());
                LOGGER.info(" Found primary partition  " + primaryPartition + " in mergePreSwitch");
                // At the last level, only directories become jobs; plain files are skipped.
                if (fs.isDirectory(primaryPartition)) {
                    Path corresPondingFullCrawlPartition = new Path(getCorrespondingPartition(fullCrawlPath, newPrimaryPartitionNames, fs).toString());
                    LOGGER.info(" Corresponding full load partition location  " + corresPondingFullCrawlPartition.toString());
                    Path correspondingCDCPartition = new Path(getCorrespondingPartition(cdcPath, newPrimaryPartitionNames, fs).toString());
                    LOGGER.info(" Corresponding cdc load partition location  " + correspondingCDCPartition.toString());
                    // The history and history pre-switch partitions are resolved with the same
                    // name list as the full-load and CDC partitions, so all four stay aligned.
                    Path corresPondingHistoryPartition = getCorrespondingPartition(historyPath, newPrimaryPartitionNames, fs);
                    LOGGER.info(" Corresponding history partition location  " + corresPondingHistoryPartition.toString());
                    Path corresPondingHistoryPreSwitchPartition = getCorrespondingPartition(historyPreSwitchPath, newPrimaryPartitionNames, fs);
                    LOGGER.info(" Corresponding history  pre switch partition location  " + corresPondingHistoryPreSwitchPartition.toString());
                    switchJobs.add(createJob(primaryPartition, corresPondingFullCrawlPartition, correspondingCDCPartition, corresPondingHistoryPartition,
                            corresPondingHistoryPreSwitchPartition, jobID, jobType, sourceObj, hiveDBName, tableObj, tableName, hasPrimaryPartitions,
                            partitionColumns, naturalKeysJoined, newPrimaryPartitionNames, progressUtil, this.hiveSchema, fs, pendingCDCJobIds, formatUtils));
                }
            }
        } else {
            FileStatus fileStatuses[] = fs.listStatus(mergePreSwitchPath);
            for (FileStatus d1 : fileStatuses) {
                Path path = d1.getPath();
                ArrayList<String> newPrimaryPartitionNames = new ArrayList<String>(primaryPartitionNames);
                newPrimaryPartitionNames.add(path.getName());
                addMergeJobsRecursive(fs, path, fullCrawlPath, cdcPath, historyPath, historyPreSwitchPath, naturalKeysJoined, partitionColumns, newPrimaryPartitionNames, index + 1);
            }
        }
    }

    private MergeDirectorySwitch createJob(Path mergePreSwitch, Path corresPondingFullCrawlPartition, Path correspondingCDCPartition, Path corresPondingHistoryPartition,
    		Path corresPondingHistoryPreSwitchPartition, String jobID, String jobType, BasicDBObject sourceObj, String hiveDBName, DBObject tableObj, String tableName, boolean hasPrimaryPartitions,
    		List<String> partitionColumns, String naturalKeysJoined, ArrayList<String> newPrimaryPartitionNames,
    		ProgressUtil progressUtil,TypeInfo typeInfo, FileSystem fs, Set<String> pendingCDCJobIds, FormatUtils formatUtils) {
        // Tables without primary partitions get empty lists in place of the null lists passed by
        // run, so the job never receives null for either list.
        if (!hasPrimaryPartitions) {
            partitionColumns = new ArrayList<>();
            newPrimaryPartitionNames = new ArrayList<>();
        }
    	return new MergeDirectorySwitch(mergePreSwitch, corresPondingFullCrawlPartition, correspondingCDCPartition, corresPondingHistoryPartition,
        		corresPondingHistoryPreSwitchPartition, jobID, jobType, sourceObj, hiveDBName, tableObj, tableName, hasPrimaryPartitions,
        		partitionColumns , naturalKeysJoined, newPrimaryPartitionNames, progressUtil, typeInfo, fs, pendingCDCJobIds, formatUtils);
    }

    /**
     * Appends each name followed by "/" to the base path. For example, base /t with [x=1, y=2]
     * gives "/t/x=1/y=2/", and an empty list gives "/t/".
     */
    private Path getCorrespondingPartition(Path fullCrawlPath, List<String> primaryPartitionNames, FileSystem fs) {
        String primaryPartitionLoc = "";
        for (String primaryPartition : primaryPartitionNames) {
            primaryPartitionLoc = primaryPartitionLoc + primaryPartition + "/";
        }
        return new Path(fullCrawlPath.toString() + "/" + primaryPartitionLoc);
    }

}
