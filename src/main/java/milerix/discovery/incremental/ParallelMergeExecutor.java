/*
 * Merges change-data (cdc) partitions into a table's base partitions on a Hadoop file system. run
 * derives the Hive schema, writes delete records, then walks the cdc folder (through every primary
 * partition level when there are any) and builds one MapSideMerge per secondary partition, pairing
 * it with the matching full crawl, merge pre-switch, history and history pre-switch locations. The
 * jobs are combined by row count and sorted, then run in batches: each batch runs preJob on one
 * pool, and each job that finishes is submitted to a second pool of merge tasks. The public fields
 * must be set before run, which reads them directly, and mergeJobs is the shared list that the
 * walking methods append to.
 */
package milerix.discovery.incremental;

import com.google.common.collect.ComparisonChain;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.format.FormatUtils;
import milerix.tools.hadoop.hdfs.HDFSUtils;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IngestionFileSystemUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.util.Tool;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParallelMergeExecutor extends Configured implements Tool {
    private static final Logger LOGGER = LoggerFactory.getLogger(ParallelMergeExecutor.class.getName());
    /**
     * Share of overall progress for the whole merge phase; run divides it evenly among the jobs
     * built before combining.
     */
    public double progressFactor = 0;
    /**
     * Static, so one ProgressUtil is shared by every instance and handed to every job.
     */
    private static ProgressUtil progressUtil = new ProgressUtil();
    String cdcLoc;
    String fullCrawlLoc;
    public String jobID;
    public ObjectId tableId;
    public String sourceId;
    public String tableName;
    public String historyLoc;
    public String sourceName;
    public String hiveDBName;
    public boolean hasPrimaryPartitions;
    public java.util.List<String> partitionColumns;
    public String deleteQueriesLoc;
    public List<String> naturalKeyCols;
    /**
     * Filled by addMergeJobsRecursive and by run's non-partitioned loop, then replaced by the
     * combined, sorted list before execution.
     */
    public List<MapSideMerge> mergeJobs = new ArrayList<>();
    public boolean isSCD2;
    public DBObject tableObj;
    /**
     * Set by run before createDeleteRecords and createJob read it; it is null until then.
     */
    public TypeInfo hiveSchema;
    /**
     * Thread count of the merge pool in execute; Executors.newFixedThreadPool throws
     * IllegalArgumentException if it is below 1.
     */
    public int numParallelMergeTasks;
    /**
     * Batch size and thread count for preJob loads in invokeAll; it must also be at least 1.
     */
    public int numParallelInMemLoads;
    public boolean isEncodedPrimaryPartition = false;
    public Class<? extends Reducer> reducerImpl;
    public FormatUtils formatUtils;
    public String syncType;
    public BasicDBObject sourceObj;
    public boolean isHistVwRequired;
    public int numberOfSecondaryPartitions;
    public String jobType;
    public String deleteQuery;
    public boolean isReorganizeJob;
    public String mergePreSwitchLoc;
    /**
     * When empty or null, run stops after writing delete records and builds no merge jobs.
     */
    public Set<String> pendingCDCJobIds;
    public boolean isDeleteJob;
    public String historyPreSwitchLoc;

    /**
     * Returns 0 when there is nothing to merge or every merge succeeded, and 1 when any merge
     * failed or execution aborted; exceptions from the earlier steps propagate.
     */
    @Override
    public int run(String [] args) throws Exception {

        FileSystem fs = IngestionFileSystemUtil.getFileSystem(fullCrawlLoc);
        Path fullCrawlPath = new Path(fullCrawlLoc);
        Path mergePreSwitchPath = new Path(mergePreSwitchLoc);
        Path historyPath = new Path(historyLoc);
        Path historyPreSwitchPath = new Path(historyPreSwitchLoc);
        Path deleteQueriesPath = new Path(deleteQueriesLoc);
        Path cdcFolder = new Path(cdcLoc);
        // For natural keys [id, region] this gives "id,region", the form each MapSideMerge
        // receives.
        String naturalKeysJoined = StringUtils.join(naturalKeyCols,",");
        // Must come before createDeleteRecords, which passes the hiveSchema field on to DeleteCDC.
        hiveSchema = MergeUtils.getTypeInfo(fullCrawlPath, cdcFolder, fs, formatUtils, tableId);
        printSchemas(fullCrawlPath, cdcFolder, fs);

        // Delete records are written even when no cdc job is pending, because the early return
        // only follows this call.
        createDeleteRecords(partitionColumns, hiveDBName, tableName, naturalKeyCols, numberOfSecondaryPartitions, jobID, IWJob.JOB_TYPE.CRAWL.name(), cdcFolder, fullCrawlPath, deleteQueriesPath, fs,deleteQuery);
        if(CollectionUtils.isEmpty(pendingCDCJobIds))
            return 0;
        mergeJobs = new ArrayList<>();
        // Merging proceeds only if the cdc folder exists, has subdirectories and does not have
        // zero files; otherwise mergeJobs stays empty and run reports success.
        if(!(fs.exists(cdcFolder) && HDFSUtils.hasSubDirs(cdcFolder,fs) && !HDFSUtils.hasZeroFiles(cdcFolder,fs))) {
            LOGGER.info("cdc path "+cdcFolder.toString() + " is empty. nothing to merge");
        } else if(hasPrimaryPartitions) {
            // Recursion starts at the first partition column with no names collected yet.
            int index = 0; // current index of partition columns
            List<String> primaryPartitionNames = new ArrayList<>(); // list of primary partition names
            addMergeJobsRecursive(fs, cdcFolder, fullCrawlPath, mergePreSwitchPath, historyPath, historyPreSwitchPath, naturalKeysJoined, partitionColumns, primaryPartitionNames, index);
        } else {
            LOGGER.info("getting secondary partition folders");
            // Without primary partitions, each directory directly under the cdc folder is a
            // secondary partition, and plain files are skipped.
            FileStatus[] secondaryPartitions = fs.listStatus(cdcFolder);
            for (FileStatus subDirStatus : secondaryPartitions) {
                Path secondaryPartition = subDirStatus.getPath();
                if(fs.isDirectory(secondaryPartition)) {
                    LOGGER.info(" Found secondary partition  "+secondaryPartition +" in cdc records");
                    // Full crawl and merge pre-switch targets get a "current" subfolder, while
                    // history targets use the partition folder itself.
                    Path corresPondingFullCrawlPartition = new Path(getCorrespondingPartition(fullCrawlPath, null,
                            secondaryPartition, fs).toString() + "/current");
                    // Moves any files from the sibling "inserts" folder into current before the
                    // job is built, so the merge reads them as base data.
                    addDataFromInserts(corresPondingFullCrawlPartition, fs);
                    LOGGER.info(" Corresponding full load partition location  " + corresPondingFullCrawlPartition.toString());
                    Path corresPondingMergePreSwitchPartition = new Path(getCorrespondingPartition(mergePreSwitchPath, null,
                            secondaryPartition, fs).toString() + "/current");
                    LOGGER.info(" Corresponding merge pre switch partition location  " + corresPondingMergePreSwitchPartition.toString());
                    Path corresPondingHistoryPartition = getCorrespondingPartition(historyPath, null,
                            secondaryPartition, fs);
                    LOGGER.info(" Corresponding history partition location  " + corresPondingHistoryPartition.toString());
                    Path corresPondingHistoryPreSwitchPartition = getCorrespondingPartition(historyPreSwitchPath, null,
                            secondaryPartition, fs);
                    LOGGER.info(" Corresponding history pre switch partition location  " + corresPondingHistoryPreSwitchPartition.toString());
                    // Null primary names make getCorrespondingPartition join the base path and the
                    // secondary partition name directly.
                    mergeJobs.add(createJob(secondaryPartition, corresPondingFullCrawlPartition, corresPondingMergePreSwitchPartition, corresPondingHistoryPartition, corresPondingHistoryPreSwitchPartition, fs, jobID, sourceId, hiveDBName, tableId, tableName, hasPrimaryPartitions, StringUtils.join(partitionColumns, ","), naturalKeysJoined, numberOfSecondaryPartitions, null,isSCD2,pendingCDCJobIds,progressUtil));

                }

            }

        }

        boolean status = false;
        if(mergeJobs.size()!=0) {
            // Computed from the job count before combining; with progressFactor 0.6 and 3 jobs
            // each job gets 0.2.
            double subprogressFactor = progressFactor / mergeJobs.size();
            mergeJobs = combine(mergeJobs, fs);
            // Uses MapSideMerge's own ordering, which sets the order in which invokeAll batches
            // and submits the jobs.
            Collections.sort(mergeJobs);
            // The threshold is logged only here; combine reads the same table setting, with a
            // default of 0.
            LOGGER.info(" Merge jobs created, will be executed in the following order. This order is determined on the basis of cdc file size. Smallest first." +
                            "The threshhold is " +
                            IngestionConfig.getLongFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "MIN_ROWS_FOR_MERGEMR", 0L)
            );
            LOGGER.info("Total number of merge jobs to be executed " + mergeJobs.size());
            for (MapSideMerge mapSideMerge : mergeJobs) {
                LOGGER.info("Order:" + mapSideMerge.toString());
            }
            status = execute(numParallelMergeTasks, mergeJobs, subprogressFactor, fs);
            // The table's temporary path is removed recursively after execution, whether or not
            // the merges succeeded.
            fs.delete(new Path(IWPathUtil.getSourceTableTempPath(tableId)), true);
        } else{
            status = true;
        }
        if(!status)
            return 1;

        return 0;
    }

    /**
     * For current at base/7/current the source folder is base/7/inserts; if it is absent nothing
     * happens.
     */
    private void addDataFromInserts(Path current, FileSystem fs) throws FileNotFoundException, IOException {
        Path inserts = new Path(current.getParent(), "inserts");
        if(fs.exists(inserts)) {
            LOGGER.info("moving data from "+inserts+" to "+current);
            List<Path> files = HDFSUtils.getFilesRecursive(inserts, fs);
            // current is created only when there are files to move and it does not yet exist; a
            // failed mkdirs throws IWException.
            if(CollectionUtils.isNotEmpty(files) && !fs.exists(current)) {
                if (!fs.mkdirs(current))
                    throw new IWException("Couldnt create " + current);
                LOGGER.info("created "+current);
            }
            for(Path path : files) {
                // Renaming a file onto an existing directory moves it inside; any failed move
                // throws at once, leaving earlier files already moved.
                if(!fs.rename(path, current)) {
                    throw new IWException("Couldn't move " + path.toString() +" to "+current.toString());
                }
                LOGGER.info("moved " + path.toString() + " to " + current.toString());

            }
        }

    }

    /**
     * index counts primary partition levels from 0; the recursion stops at the last one. With
     * partition columns [p, q] and cdc path cdc/a/b/7, names become [a, b] and the full crawl
     * target becomes full/a/b/7/current.
     */
    public void addMergeJobsRecursive(FileSystem fs, Path cdcPath, Path fullCrawlPath,
                                         Path mergePreSwitchPath, Path historyPath, Path historyPreSwitchPath, String naturalKeysJoined,
                                         List<String> partitionColumns, List<String> primaryPartitionNames, int index
    ) throws Exception {
        // At the last primary level, each child of cdcPath is a last-level primary partition, and
        // its subdirectories are the secondary partitions.
        if(index == partitionColumns.size() - 1) {
            FileStatus[] fileStatuses = fs.listStatus(cdcPath);
            for(FileStatus dirStatus : fileStatuses) {
                Path primaryPartition = dirStatus.getPath();
                // A fresh copy for each child keeps sibling branches from sharing appended names.
                ArrayList<String> newPrimaryPartitionNames = new ArrayList<>(primaryPartitionNames);
                newPrimaryPartitionNames.add(primaryPartition.getName());
                LOGGER.info(" Found primary partition  "+primaryPartition +" in cdc records");
                // Non-directory entries at the last level are logged but produce no job.
                if(fs.isDirectory(primaryPartition)) {
                    LOGGER.info("getting secondary partition folders");
                    FileStatus[] secondaryPartitions = fs.listStatus(primaryPartition);
                    for (FileStatus subDirStatus : secondaryPartitions) {
                        Path secondaryPartition = subDirStatus.getPath();
                        if(fs.isDirectory(secondaryPartition)) {
                            LOGGER.info(" Found secondary partition  "+secondaryPartition +" in cdc records");

                            Path corresPondingFullCrawlPartition = new Path(getCorrespondingPartition(fullCrawlPath, newPrimaryPartitionNames,
                                    secondaryPartition, fs).toString() + "/current");
                            addDataFromInserts(corresPondingFullCrawlPartition, fs);
                            LOGGER.info(" Corresponding full load partition location  "+corresPondingFullCrawlPartition.toString());
                            Path corresPondingMergePreSwitchPartition = new Path(getCorrespondingPartition(mergePreSwitchPath, newPrimaryPartitionNames,
                                    secondaryPartition, fs).toString() + "/current");
                            LOGGER.info(" Corresponding merge pre switch partition location  "+corresPondingMergePreSwitchPartition.toString());
                            Path corresPondingHistoryPartition = getCorrespondingPartition(historyPath, newPrimaryPartitionNames,
                                    secondaryPartition, fs);
                            LOGGER.info(" Corresponding history partition location  "+corresPondingHistoryPartition.toString());
                            Path corresPondingHistoryPreSwitchPartition = getCorrespondingPartition(historyPreSwitchPath, newPrimaryPartitionNames,
                                    secondaryPartition, fs);
                            LOGGER.info(" Corresponding history pre switch partition location  "+corresPondingHistoryPreSwitchPartition.toString());
                            mergeJobs.add(createJob(secondaryPartition, corresPondingFullCrawlPartition, corresPondingMergePreSwitchPartition, corresPondingHistoryPartition, corresPondingHistoryPreSwitchPartition, fs, jobID, sourceId, hiveDBName, tableId, tableName, hasPrimaryPartitions, StringUtils.join(partitionColumns, ","), naturalKeysJoined, numberOfSecondaryPartitions, newPrimaryPartitionNames,isSCD2,pendingCDCJobIds,progressUtil));
                        }
                    }
                }
            }
        }else {
            // At earlier levels every entry is descended into with its name appended, and index
            // advances by one.
            FileStatus[] fileStatuses = fs.listStatus(cdcPath);
            for(FileStatus dirStatus : fileStatuses) {
                Path path = dirStatus.getPath();
                ArrayList<String> newPrimaryPartitionNames = new ArrayList<>(primaryPartitionNames);
                newPrimaryPartitionNames.add(path.getName());
                addMergeJobsRecursive(fs, path, fullCrawlPath,
                        mergePreSwitchPath,
                        historyPath,
                        historyPreSwitchPath, naturalKeysJoined,partitionColumns, newPrimaryPartitionNames, index +1);
            }
        }
    }

    /**
     * Sorts jobs ascending by row count, then folds each job into the stack top while that top
     * reports fewer rows than MIN_ROWS_FOR_MERGEMR. With a threshold of 100 and totals 10, 150,
     * 200: 10 is pushed, 150 joins it because 10 < 100, and 200 joins that combined job only if
     * the job's own reported total is still below 100.
     */
    private List<MapSideMerge> combine(List<MapSideMerge> mergeJobs, FileSystem fs) throws IOException {
        Stack<MapSideMerge> combinedMergeJobs = new Stack<>();
        sortOnRowsToProcess(mergeJobs, fs);
        for(MapSideMerge mergeJob : mergeJobs) {
            if(combinedMergeJobs.isEmpty()) {
                combinedMergeJobs.push(mergeJob);
            } else if(combinedMergeJobs.peek().getTotalRecordsToProcess() < IngestionConfig.getLongFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "MIN_ROWS_FOR_MERGEMR", 0L)) {
                MapSideMerge top = combinedMergeJobs.pop();
                combinedMergeJobs.push(combine(top,mergeJob));
            } else {
                combinedMergeJobs.push(mergeJob);
            }
        }
        for (MapSideMerge mapSideMerge : combinedMergeJobs) {
            mapSideMerge.isMapOnly();
        }
        // The Stack is returned as a List in push order, and run then re-sorts it.
        return combinedMergeJobs;
    }

    private int lastIndexOf(List<MapSideMerge> mergeJobs) {
        return mergeJobs.size()-1;
    }

    /**
     * Appends the second job's partitions to the first job's list and builds a new job from a copy
     * of that list, carrying the first job's settings. The encoding flag, pending job ids, source
     * object and delete flag come from this executor instead.
     */
    private MapSideMerge combine(MapSideMerge mapSideMerge1, MapSideMerge mapSideMerge2) throws IOException {
        mapSideMerge1.getMergePartitions().addAll(mapSideMerge2.getMergePartitions());
        return new MapSideMerge(new ArrayList<>(mapSideMerge1.getMergePartitions()), mapSideMerge1.getFs(), mapSideMerge1.getJobID(), mapSideMerge1.getSourceId(), mapSideMerge1.getHiveDBName(), mapSideMerge1.getTableId(), mapSideMerge1.getTableName(), mapSideMerge1.hasPrimaryPartitions(), mapSideMerge1.getPartitionCols(), mapSideMerge1.getNaturalKeyCols(), mapSideMerge1.getNumberOfSecondaryPartitions(),mapSideMerge1.isSCD2(), mapSideMerge1.getReducerImpl(), mapSideMerge1.getHiveSchema(), mapSideMerge1.getProgressUtil(),mapSideMerge1.getTableObj(), mapSideMerge1.getFormatUtils(), mapSideMerge1.isHistVwReq(), isEncodedPrimaryPartition, mapSideMerge1.getPrimaryPartitionNames(),pendingCDCJobIds,sourceObj,isDeleteJob);
    }

    /**
     * Ascending order by getTotalRecordsToProcess, so the smallest jobs meet the stack first in
     * combine.
     */
    private void sortOnRowsToProcess(List<MapSideMerge> mergeJobs , FileSystem fs) {
        Collections.sort(mergeJobs, new Comparator<MapSideMerge>() {
            @Override
            public int compare(MapSideMerge o1, MapSideMerge o2) {
                return ComparisonChain.start().compare(o1.getTotalRecordsToProcess(), o2.getTotalRecordsToProcess()).result();
            }
        });
    }


    /**
     * Logging only; a FileNotFoundException from either schema read is logged and ignored, while
     * other IOExceptions propagate.
     */
    private void printSchemas(Path fullCrawlPath, Path cdcFolder, FileSystem fs) throws IOException {
        try {
            TypeInfo base = formatUtils.getHiveSchema(fullCrawlPath, fs, tableId);
            TypeInfo cdc = formatUtils.getHiveSchema(cdcFolder, fs, tableId);
            LOGGER.info("baseSchema " + base.toString());
            LOGGER.info("cdcSchema " + cdc.toString());
        } catch (FileNotFoundException ex) {
            LOGGER.info("cant print schema. No files present. ");
        }
    }

    /**
     * Maps numeric directory names to the folder named after the lower-cased format inside each
     * one, keyed by absolute value so the TreeMap iterates in ascending magnitude. For folders
     * "12", "-5" and "x", key 5 holds (-5, path/-5/<format>), key 12 holds (12, …) and "x" is
     * logged and skipped. A missing path yields an empty map.
     */
    private Map<Long,Pair<Long,Path>> getSortedPaths(Path path, FileSystem fs) throws IOException {
        Map<Long,Pair<Long,Path>> paths = new TreeMap<>();
        if(!fs.exists(path))
            return paths;
        FileStatus [] dirs = fs.listStatus(path);

        for (FileStatus dir : dirs) {
            if(dir.isDirectory()) {

                try{
                    long name = Long.parseLong(dir.getPath().getName());
                    // Names such as "5" and "-5" share key 5, so whichever is listed later
                    // replaces the other.
                    paths.put(Math.abs(name), Pair.of(name, new Path( dir.getPath().toString()+"/"+formatUtils.getFormatName().toLowerCase())));
                } catch (NumberFormatException ex) {
                    LOGGER.warn("dirty files or folders present in the cdc folder",ex);
                }

            }
        }

        return paths;

    }

    /**
     * Passes the hiveSchema field, not a parameter, so it relies on run having set the schema
     * first.
     */
    private void createDeleteRecords(List<String> partitionCols, String hiveDBName, String tableName, List<String> naturalKeyCols, int numberOfSecondaryPartitions, String jobID, String jobType, Path cdcPath, Path fullCrawlPath, Path deletePath, FileSystem fs,String deleteQuery) throws IOException, IllegalArgumentException, SQLException {
        LOGGER.info("creating delete records. reading hive schema");
        DeleteCDC.createDeleteRecords(hiveDBName, tableName, partitionCols, naturalKeyCols, numberOfSecondaryPartitions, deletePath, cdcPath, hiveSchema, fs, jobID, jobType, tableObj, formatUtils,deleteQuery, isEncodedPrimaryPartition,pendingCDCJobIds);

    }

    /**
     * Wraps a single MergePartition in a one-element list; combine may later append other jobs'
     * partitions to it.
     */
    private MapSideMerge createJob(Path cdcSecondaryPartition, Path correspondingFullCrawlPartition, Path correspondingMergePreSwitchPartition, Path corresPondingHistoryPartition, Path corresPondingHistoryPreSwitchPartition, FileSystem fs, String jobID, String sourceId, String hiveDBname, ObjectId tableId, String tableName, boolean hasPrimaryPartitions, String partitionColumn, String naturalKeyCols, int numberOfSecondaryPartitions, List<String> primaryPartitionNames,boolean isSCD2,Set<String> pendingCDCJobIds,ProgressUtil progressUtil) throws IOException {
        List<MergePartition> partitionPaths = Arrays.asList(new MergePartition(correspondingFullCrawlPartition,correspondingMergePreSwitchPartition,cdcSecondaryPartition, corresPondingHistoryPartition, corresPondingHistoryPreSwitchPartition, primaryPartitionNames, tableId, jobID, isEncodedPrimaryPartition,fs));
        return new MapSideMerge(partitionPaths , fs, jobID, sourceId, hiveDBname, tableId, tableName, hasPrimaryPartitions, partitionColumn, naturalKeyCols, numberOfSecondaryPartitions, isSCD2, reducerImpl, hiveSchema, progressUtil, tableObj, formatUtils, isHistVwRequired, isEncodedPrimaryPartition,primaryPartitionNames,pendingCDCJobIds,sourceObj,isDeleteJob);
    }

    /**
     * Only the last path component of the secondary partition is used. With base /b, names [a, c]
     * and secondary /cdc/a/c/7 the result is /b/a/c/7; with null or empty names it is /b/7.
     */
    private Path getCorrespondingPartition(Path fullCrawlPath, List<String> primaryPartitionNames, Path secondaryPartition, FileSystem fs) {
        if(CollectionUtils.isEmpty(primaryPartitionNames))
            return new Path(fullCrawlPath.toString()+"/"+secondaryPartition.getName());

        String primaryPartitionLoc = "";
        for(String primaryPartition: primaryPartitionNames) {
            primaryPartitionLoc += primaryPartition+"/";
        }

        return new Path(fullCrawlPath.toString()+"/"+primaryPartitionLoc+secondaryPartition.getName());
    }

    /**
     * Returns true only if every job's future completes with true. A thrown exception in any
     * submit or preJob batch returns false at once.
     */
    public boolean execute(int nThreads, List<MapSideMerge> callables, double subProgressFactor, FileSystem fs) {

        boolean flag = true;
        boolean atleastOneJobFailed = false;
        // Created outside the try, so an invalid nThreads throws out of execute instead of
        // returning false.
        ExecutorService executorService = Executors.newFixedThreadPool(nThreads);
        ExecutorCompletionService<Boolean> executor = new ExecutorCompletionService<Boolean>(executorService);
        try {
            Map<Future<Boolean>, MapSideMerge> futures = null;
            // Blocks until every batch's preJob has finished and every job has been submitted, so
            // waiting on results starts only after that.
            futures = invokeAll(executor, callables, fs, subProgressFactor);

            // Takes completed futures in finish order until each submitted one has been seen once.
            while(!futures.isEmpty()) {
                Future<Boolean> f = executor.take();
                try {
                    // flag is overwritten for every future, so one failure does not hide later
                    // successes from the log; atleastOneJobFailed records it.
                    flag = f.get();
                } catch (InterruptedException | ExecutionException e) {
                    LOGGER.error(" merge job " + (futures.get(f).toString()+ " failed "+e.getMessage()), e);
                    flag = false;
                    atleastOneJobFailed = true;
                }
                if(flag)
                    LOGGER.info(" merge job " + futures.get(f).toString() + " succeeded.");
                else {
                    LOGGER.error(" merge job " + futures.get(f).toString() + " failed. Will be picked up in the next cdc.");
                    atleastOneJobFailed = true;
                }
                futures.remove(f);
            }
        } catch (Throwable ex) {
            LOGGER.error("Fatal Error!!. Abort and Exit. ", ex);
            return false;
        } finally {
            // Interrupts any merges still running, for example after the Throwable path returns
            // false.
            executorService.shutdownNow();
        }

        return !atleastOneJobFailed;
    }


    /**
     * Groups the jobs into batches of numParallelInMemLoads and hands each batch to processBatch,
     * which clears it. With a batch size of 3 and 7 jobs, the batches are 3, 3 and then the
     * remaining 1 after the loop. The map is keyed by identity so each future finds its own job.
     */
    public Map<Future<Boolean>, MapSideMerge> invokeAll(ExecutorCompletionService<Boolean> mergeCompletionService, List<MapSideMerge> callables, FileSystem fs, double subProgressFactor) {
        ExecutorService dCcreatorService = Executors.newFixedThreadPool(numParallelInMemLoads);
        ExecutorCompletionService<Void> dCCompletionService = new ExecutorCompletionService<>(dCcreatorService);
        try {
            Map<Future<Boolean>, MapSideMerge> futures = new IdentityHashMap<>();
            List<MapSideMerge> batch = new ArrayList<>();
            for (MapSideMerge callable : callables) {
                batch.add(callable);
                if(batch.size()==numParallelInMemLoads)
                    processBatch(batch, fs, futures, mergeCompletionService,dCCompletionService, subProgressFactor);
            }
            // Picks up the last partial batch, which is empty when the job count is an exact
            // multiple.
            if(batch.size()>0)
                processBatch(batch, fs, futures, mergeCompletionService,dCCompletionService, subProgressFactor);
            return futures;
        } finally {
            // Every load in a completed batch has finished by this point, since processBatch waits
            // for all of them.
            dCcreatorService.shutdownNow();
        }
    }

    /**
     * Runs preJob for the whole batch in parallel, then submits each job to the merge service as
     * soon as its load finishes, setting its progress share first.
     */
    private void processBatch(List<MapSideMerge> batch, FileSystem fs, Map<Future<Boolean>, MapSideMerge> futures, ExecutorCompletionService<Boolean> mergeCompletionService, ExecutorCompletionService<Void> dCCompletionService, double subProgressFactor) {
        try {
            Map<Future<Void>, MapSideMerge> loaded = createDistributedCacheFiles(batch, dCCompletionService, fs);
            while(!loaded.isEmpty()) {
                Future<Void> loadedFuture = dCCompletionService.take();
                // Rethrows a preJob failure as ExecutionException, which aborts the batch; jobs
                // already submitted stay in futures.
                loadedFuture.get();
                // ExecutorCompletionService returns the same Future object that submit returned,
                // so the identity lookup finds the job.
                MapSideMerge merge = loaded.get(loadedFuture);
                LOGGER.info("Submitting " + merge.toString());
                merge.setProgressFactor(subProgressFactor);
                futures.put(mergeCompletionService.submit(merge), merge);
                loaded.remove(loadedFuture);
            }

        } catch (Throwable ex) {
            LOGGER.error("Couldnt execute following merge jobs due to "+ex.getMessage(), ex);
            for(MapSideMerge mapSideMerge : batch) {
                LOGGER.error(mapSideMerge.toString());
            }
            // Wraps the failure in IWException, which execute catches as a Throwable and reports
            // as false.
            throw new IWException(ex);
        } finally {
            // Clearing here lets invokeAll reuse the same list for the next batch, even after a
            // failure.
            batch.clear();
        }
    }

    /**
     * Submits each job's preJob to the load service and maps each returned future to its job by
     * identity for processBatch.
     */
    private Map<Future<Void>, MapSideMerge> createDistributedCacheFiles(List<MapSideMerge> batch, ExecutorCompletionService<Void> loadExecutor, FileSystem fs) {
        Map<Future<Void>, MapSideMerge> futures = new IdentityHashMap<>();
        for (MapSideMerge mapSideMerge : batch) {
            Future<Void> future = loadExecutor.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    mapSideMerge.preJob();
                    return null;
                }
            });
            futures.put(future, mapSideMerge);
        }
        return futures;
    }


}
