/*
 * Rewrites a table's stored data to carry a schema patch, then swaps the rewritten data and Hive
 * tables in place. preMerge loads paths, keys and the current and patch schemas into instance
 * fields. merge then builds the combined schema and runs one SchemaMerge job per partition
 * directory on a thread pool, writing into patch_result temp paths. If every job succeeds,
 * postMerge backs up the live data, moves the temp output into place and recreates the Hive
 * tables, rolling back on failure. run chains the three steps in order and each step reads the
 * fields the previous one set.
 */
package milerix.discovery.schemachange;

import com.google.common.base.Throwables;
import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;
import milerix.tools.hadoop.hdfs.HDFSUtils;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.hive.DataLakeMetadata;
import milerix.tools.hive.HiveUtils;
import milerix.tools.mongodb.store;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;
import milerix.tools.utils.IngestionFileSystemUtil;
import milerix.tools.utils.MergeOnReadUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.collections.CollectionUtils;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.util.Tool;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * As a Hadoop Tool, run reports 0 only when all three steps succeed and 1 otherwise; applyPatch is
 * the boolean entry point that never throws.
 */
public class SchemaMergeExecutor extends Configured implements Tool {
    private final static Logger LOGGER = LoggerFactory.getLogger(SchemaMergeExecutor.class.getName());
    private String jobId = null;
    private double progressLimit = 0;
    private ProgressUtil progressUtil = null;
    private DBObject tableObj = null;
    /**
     * Passed as the job type to every Hive table creation in this class.
     */
    private static String jobType = IWJob.JOB_TYPE.CRAWL.name();
    private ObjectId tableId = null;
    private String tableName = null;
    private List<String> partitionCols;
    private boolean hasprimaryPartitions;
    private FileSystem fs = null;
    private Path fullCrawlPath = null;
    private Path cdcPath = null;
    private Path historyPath = null;
    private Path patchPath = null;
    /**
     * The two temp paths receive the merge jobs' output and are moved over the live paths in
     * postMerge.
     */
    private Path tempMergedDataPath = null;
    private Path tempHistoryDataPath = null;
    /**
     * The backup paths include jobId, so each run backs up to its own directory.
     */
    private Path currentDataBkp = null;
    private Path historyDataBkp = null;
    private ObjectId sourceId = null;
    /**
     * Copied from hasprimaryPartitions in assignFieldVars; the other methods read this copy.
     */
    private boolean hasPrimaryPartitions = false;
    private String hiveDBName = null;
    private List<String> naturalKeyCols = null;
    private TypeInfo currentSchema = null;
    private TypeInfo patchSchema = null;
    private TypeInfo newSchema = null;
    /**
     * Set true only when every step of postMerge's main sequence finishes; it is postMerge's
     * return value.
     */
    private boolean jobStatus = false;
    /**
     * Set only by execute, so when merge returns early (no schema change or no jobs) it stays
     * false and postMerge does nothing and returns true.
     */
    private boolean runPostMerge = false;
    private final FormatUtils formatUtils;
    /**
     * Controls whether history data is backed up, moved, restored and whether the history table is
     * recreated.
     */
    private boolean histViewExists;
  private boolean isEncodedPartition = false;
  private  int numberOfSecondaryPartitions;
    /**
     * The object passed in by the caller; tableObj holds the stored copy reloaded by id, while
     * this one feeds history-view, secondary-partition count, sync type and parallelism settings.
     */
    private DBObject tableObjectFromJob;


   /**
    * The passed object must carry an ObjectId under "_id"; schema, partition and key settings are
    * then read from the reloaded stored document, while the format utilities are chosen from the
    * passed object.
    */
   public SchemaMergeExecutor(String jobId, DBObject tableObject, double progressLimit, ProgressUtil progressUtil, boolean isEncodedPartition) {
        this.jobId = jobId;
        this.tableId =(ObjectId)  tableObject.get("_id");
        this.tableObj = store.getObjectById("tables", tableId);
        this.tableObjectFromJob = tableObject;
        this.progressLimit = progressLimit;
        this.progressUtil = progressUtil;
        this.isEncodedPartition = isEncodedPartition;
        this.formatUtils = FormatUtilsFactory.getFormatUtil(tableObject);
    }



    /**
     * Catching Throwable here means any error anywhere in the run, including unchecked IWException
     * thrown by the helpers, ends as a logged false.
     */
    public boolean applyPatch()  {
        boolean status = false;
		try{
			status = run(new String[0]) ==0;
			LOGGER.info("Schema Merge " + (status? "passed" : "failed"));
		} catch (Throwable e) {
			LOGGER.error("Schema Merge failed due to " + e.getMessage(), e);
		}
		return status;	
    }
       
  
    /**
     * The && short-circuits, so merge never runs after a failed preMerge and postMerge never runs
     * after a failed merge; args are ignored.
     */
    public int run(String[] args) throws Exception {
   		return (preMerge() && merge() && postMerge()) ? 0 : 1;
    }

    /**
     * tableName is read before the try, so an error there escapes to applyPatch's catch instead of
     * this one.
     */
    private boolean preMerge() {
		boolean status = false;
		tableName = (String) tableObj.get("table") ;
		try{
			boolean assigned = assignFieldVars();
			if(!assigned) return false;
			status = true;
		} catch(Throwable ex){
			LOGGER.error("Error during pre job for schema crawl " + ex.getMessage(), ex);
		}
		return status;
    }

    /**
     * Paths are built before fs, because fs is resolved from the merged path, and fs must exist
     * before either schema is read from disk; any failure, such as a table without a source id,
     * yields false.
     */
    private boolean assignFieldVars() {
		boolean status = false;
		try{
			tableId = (ObjectId) tableObj.get("_id");
			histViewExists = IWUtil.isHistoryViewRequired(tableObjectFromJob);
			partitionCols = IWUtil.partitionKey(tableObj);
			String format = formatUtils.getFormatName().toLowerCase();
			hasprimaryPartitions = !CollectionUtils.isEmpty(partitionCols);
			numberOfSecondaryPartitions = IWUtil.getNumberOfSecondaryPartitions(tableObjectFromJob);
			fullCrawlPath = new Path(IWConstants.IW_PREFIX + IWPathUtil.getSourceTableMergedHivePath(tableId, format));
			cdcPath = new Path(IWConstants.IW_PREFIX + IWPathUtil.getSourceTableCDCHivePath(tableId, format));
			historyPath = new Path(IWConstants.IW_PREFIX + IWPathUtil.getSourceTableHistoryHivePath(tableId, format));
			patchPath = new Path(IWConstants.IW_PREFIX + IWPathUtil.getSourceTableSchemaPatchHivePath(tableId, format));
			// For format "orc" this is the base path followed by "patch_result/merged/orc/";
			// postMerge relies on this depth when it deletes two levels up.
			tempMergedDataPath =  new Path(IWConstants.IW_PREFIX + IWPathUtil.getSourceTableBasePath(tableId) + "patch_result" +"/merged/"+format+"/");
			tempHistoryDataPath =  new Path(IWConstants.IW_PREFIX + IWPathUtil.getSourceTableBasePath(tableId) +  "/patch_result" + "/history/"+format+"/");
			currentDataBkp =  new Path(IWConstants.IW_PREFIX + IWPathUtil.getSourceTableTempPath(tableId) +  "/backup" +"/current/" +  jobId   + "/" +format+"/");
			historyDataBkp =  new Path(IWConstants.IW_PREFIX + IWPathUtil.getSourceTableTempPath(tableId) +  "/backup" + "/history/" + jobId  +"/"+format+"/");
			fs = IngestionFileSystemUtil.getFileSystem(fullCrawlPath.toString());
			sourceId = (ObjectId) tableObj.get("source");
			hasPrimaryPartitions = hasprimaryPartitions;
			hiveDBName = HiveUtils.getHiveSchemaName(sourceId.toString());
			naturalKeyCols = IWUtil.naturalKeyFromTable(tableObj);
			currentSchema = formatUtils.getHiveSchema(fullCrawlPath ,fs, tableId);
			patchSchema = formatUtils.getHiveSchema(patchPath ,fs, tableId);
			status = true;
		} catch(Throwable ex){
			LOGGER.error("Error while initializing schema merge vars " + ex.getMessage(), ex);
		}
		return status;
    }

    /**
     * Both schemas become name-to-type maps; combine edits the current map in place and turns it
     * back into a TypeInfo.
     */
    private TypeInfo getResultSchema(){
		Map<String, TypeInfo> currentSchemaMap = FormatUtils.getTypeMap(formatUtils.getSettableStructObjectInspector(currentSchema));
		Map<String, TypeInfo> patchSchemaMap = FormatUtils.getTypeMap(formatUtils.getSettableStructObjectInspector(patchSchema));
		return combine(currentSchemaMap, patchSchemaMap) ;
	}

	/**
	 * Partition and key columns are stripped first so they are never type-checked or re-added, and
	 * the type check runs before any add so a conflict throws before the map changes.
	 */
	private TypeInfo combine(Map<String, TypeInfo> currentSchemaMap, Map<String, TypeInfo> patchSchemaMap) {
		cleanBasic(patchSchemaMap);
		applyChangePatch(currentSchemaMap ,  patchSchemaMap);
		applyAddPatch(currentSchemaMap,  patchSchemaMap);
		return FormatUtils.getTypeInfo(currentSchemaMap);
	}

	/**
	 * The patch must contain every partition column and every natural key column, or remove
	 * throws; keys that are also partition columns are skipped because they were already removed
	 * and a second remove would throw.
	 */
	private void cleanBasic(Map<String, TypeInfo> patchSchemaMap) {
		if (hasPrimaryPartitions) {
			for(String partitionCol : partitionCols){
				remove(patchSchemaMap, partitionCol);
			}
		}
		for (String col : naturalKeyCols) {
			if (partitionCols.contains(col)) {
				continue;
			}
		 	remove(patchSchemaMap, col);
		}
	}

	/**
	 * Keys are lowercase, so the column is matched case-insensitively: partition column "Region"
	 * removes key "region". A missing column throws IWException.
	 */
	private void remove(Map<String, TypeInfo> map, String col){
		if (map.containsKey(col.toLowerCase()))
		{
			map.remove(col.toLowerCase());
			return;
		}
		else
		{
			throw new IWException("Patch schema doesnt have " + col + " as a column.");
		}
	}


	/**
	 * Only checks, never edits: a column present in both maps with a different type throws, while
	 * columns new to the patch pass through.
	 */
	private void applyChangePatch(Map<String, TypeInfo> currentSchemaMap, Map<String, TypeInfo> patchSchemaMap){
		 for(Map.Entry<String, TypeInfo> entry : patchSchemaMap.entrySet()){
			 if(currentSchemaMap.containsKey(entry.getKey())
					 && ! (currentSchemaMap.get(entry.getKey())).equals(entry.getValue())){
				throw new IWException("Column Type change not supported yet with the Milerix tool.");
			 }
		 }
	}
	
	/**
	 * Adds only columns missing from the current schema; columns already present keep their
	 * current type.
	 */
	private void applyAddPatch(Map<String, TypeInfo> currentSchemaMap, Map<String, TypeInfo> patchSchemaMap){
		 for(Map.Entry<String, TypeInfo> entry : patchSchemaMap.entrySet()){
			 if(!currentSchemaMap.containsKey(entry.getKey())){
				 currentSchemaMap.put(entry.getKey(), entry.getValue());
			 }
		 }
		 if(hasPrimaryPartitions){
			 putPartitionColInEnd(currentSchemaMap);
		 }
	}
	
	
	/**
	 * Each partition column is removed and put back, which places it last in an insertion-ordered
	 * map, in partitionCols order; a partition column absent from the current schema makes remove
	 * throw.
	 */
	private void putPartitionColInEnd(Map<String, TypeInfo> currentSchemaMap) {
		for(String partitionCol: partitionCols){
			TypeInfo partitionColumnTypeInfo = currentSchemaMap.get(partitionCol.toLowerCase());
			remove(currentSchemaMap, partitionCol);
			currentSchemaMap.put(partitionCol.toLowerCase(), partitionColumnTypeInfo);
		}
	}

	
    /**
     * If the combined schema equals the current one, nothing is rewritten. Progress is split
     * evenly, so a progressLimit of 30 with 6 jobs adds 5 per completed job.
     */
    private boolean merge() {
		boolean status = false;
		try{
			LOGGER.info("starting schema change merge for Table : " + tableName);
			newSchema = getResultSchema();
			if(currentSchema.equals(newSchema)){
				LOGGER.info("no change detected. Nothing to do. " + tableName  );
				return true;
			}
			List<SchemaMerge> mergeJobs  = getMergeJobList();
			// Returning true here leaves runPostMerge false, so postMerge skips the swap.
			if(mergeJobs.isEmpty()){return true;}

			double subprogressFactor = progressLimit/mergeJobs.size();
			return  execute(IWUtil.getNumParallelMergeTasks(tableObjectFromJob), mergeJobs, subprogressFactor);
		} catch(Throwable ex){
			LOGGER.error("Schema merge for table " + tableName + " failed.", ex);
		}
		return status;
	}
    
  
    /**
     * Returns no jobs when the patch path is missing, has no subdirectories or holds no files; the
     * || checks short-circuit, so the listings run only on an existing path.
     */
    private List<SchemaMerge> getMergeJobList() throws ClassNotFoundException, IOException, InterruptedException
	{
    		List<SchemaMerge> mergeJobs = new ArrayList<>();
		
			if(!fs.exists(patchPath) || !HDFSUtils.hasSubDirs(patchPath, fs) || HDFSUtils.getFilesRecursive(patchPath, fs).isEmpty()){
				LOGGER.warn("patch path " + patchPath.toString() + " is empty. nothing to merge");
				return mergeJobs;
			}
			if(hasPrimaryPartitions){
				mergeJobs.addAll(getJobsForPartitionedTable(fullCrawlPath , patchPath));
			} else {
				mergeJobs.addAll(getJobsForNonPartitionedTable(fullCrawlPath , patchPath));
			}
		
		return mergeJobs;
	}

    private List<SchemaMerge> getJobsForPartitionedTable( Path fullCrawlPath ,
			Path patchPath) throws IOException, ClassNotFoundException, InterruptedException {
		List<SchemaMerge> mergeJobs = new ArrayList<>();
		List<String> primaryPartitionNames = new ArrayList<>();
		addJobsForPartitionedTableRecursive(fs, fullCrawlPath, patchPath, primaryPartitionNames, mergeJobs, 0);
		return mergeJobs;
	}



    /**
     * Descends one directory level per partition column, collecting each level's directory name.
     * With partitionCols [region, type], index 0 lists merged/region=eu and recurses with
     * [region=eu]; index 1 is last, so it lists merged/region=eu/type=a, and each child s1 of that
     * becomes a job reading merged/region=eu/type=a/s1/current and patch/region=eu/type=a/s1.
     */
    private void addJobsForPartitionedTableRecursive(FileSystem fs, Path fullCrawlPath, Path basePatchPath,List<String> primaryPartitionNames
    ,List<SchemaMerge> mergeJobs, int index) throws IOException, ClassNotFoundException, InterruptedException {
		// With a single partition column, the first call is already the last level.
		if(index == partitionCols.size() -1){
			FileStatus[] primaryPartitions = fs.listStatus(fullCrawlPath);
			for(FileStatus primaryPartitionStatus : primaryPartitions){
				Path primaryPartition = primaryPartitionStatus.getPath();
				// Each branch gets its own copy of the prefix list so sibling directories never
				// share names.
				ArrayList<String> newPrimaryPartitionNames = new ArrayList<>(primaryPartitionNames) ;
				newPrimaryPartitionNames.add(primaryPartition.getName());
				LOGGER.info(" Found primary partition  " + primaryPartition + " in merged");
				// Non-directory entries at the last partition level are skipped; their names were
				// already added to the throwaway copy only.
				if(!fs.isDirectory(primaryPartition)){
					continue;
				}

					FileStatus[] secondaryPartitions = fs.listStatus(primaryPartition);
					for(FileStatus secondaryPartitionStatus : secondaryPartitions){
						Path secondaryPartition = secondaryPartitionStatus.getPath();
						LOGGER.info(" Found secondary partition  " + secondaryPartition + " in merged");
						Path corresPondingPatchPartition = new Path(getCorrespondingPartition(basePatchPath, newPrimaryPartitionNames, secondaryPartition, fs).toString());
						LOGGER.info(" Corresponding patch partition location  " + corresPondingPatchPartition.toString());
						Path corresPondingHistoryPartition = getCorrespondingPartition(historyPath, newPrimaryPartitionNames, secondaryPartition, fs);
						LOGGER.info(" Corresponding history partition location  " + corresPondingHistoryPartition.toString());
						// The temp merged output mirrors the live layout, which keeps data under a
						// "current" subdirectory, while history paths have no such suffix.
						Path corresPondingMergedTempPath = new Path(getCorrespondingPartition(tempMergedDataPath, newPrimaryPartitionNames, secondaryPartition, fs).toString() + "/current");
						LOGGER.info(" Corresponding temp data partition location  " + corresPondingMergedTempPath.toString());
						Path corresPondingHistoryTempPath = getCorrespondingPartition(tempHistoryDataPath, newPrimaryPartitionNames, secondaryPartition, fs);
						LOGGER.info(" Corresponding temp history partition location  " + corresPondingHistoryTempPath.toString());
						mergeJobs.add(createJob(corresPondingPatchPartition, new Path(secondaryPartition.toString() + "/current"),
								corresPondingHistoryPartition, corresPondingMergedTempPath, corresPondingHistoryTempPath,  fs, jobId,
								sourceId, tableId, tableName, hasPrimaryPartitions, 	numberOfSecondaryPartitions, newPrimaryPartitionNames));
					}
				
			}
		} else {
			FileStatus[] fileStatuses = fs.listStatus(fullCrawlPath);
			for(FileStatus fileStatus: fileStatuses){
				Path path = fileStatus.getPath();
				ArrayList<String> newPrimaryPartitionNames = new ArrayList<>(primaryPartitionNames) ;
				newPrimaryPartitionNames.add(path.getName());
				addJobsForPartitionedTableRecursive(fs, path, basePatchPath, newPrimaryPartitionNames, mergeJobs, index + 1);
			}
		}
		
		
	}

	/**
	 * Every entry directly under the merged path is treated as a partition, and the null prefix
	 * makes each counterpart path simply base plus that entry's name.
	 */
	private List<SchemaMerge> getJobsForNonPartitionedTable( Path fullCrawlPath ,
			Path patchPath) throws IOException, ClassNotFoundException, InterruptedException
	{
			List<SchemaMerge> mergeJobs = new ArrayList<>();
			FileStatus[] secondaryPartitions = fs.listStatus(fullCrawlPath);
			for(FileStatus secondaryPartitionStatus : secondaryPartitions){
				Path secondaryPartition = secondaryPartitionStatus.getPath();
				LOGGER.info(" Found secondary partition  " + secondaryPartition + " in merged.");
				Path corresPondingPatchCrawlPartition = new Path(getCorrespondingPartition(patchPath, null, secondaryPartition,fs).toString());
				LOGGER.info(" Corresponding patch partition location  " + corresPondingPatchCrawlPartition.toString());
				Path corresPondingHistoryPartition = getCorrespondingPartition(historyPath, null, secondaryPartition,fs);
				LOGGER.info(" Corresponding history partition location  " + corresPondingHistoryPartition.toString());
				Path corresPondingTempMergedPath = new Path(getCorrespondingPartition(tempMergedDataPath, null, secondaryPartition,fs).toString() + "/current");
				LOGGER.info(" Corresponding temp data partition location  " + corresPondingTempMergedPath.toString());
				Path corresPondingTempHistoryPath = getCorrespondingPartition(tempHistoryDataPath, null, secondaryPartition,fs);
				LOGGER.info(" Corresponding temp data partition location  " + corresPondingTempHistoryPath.toString());
				mergeJobs.add(createJob(corresPondingPatchCrawlPartition, new Path(secondaryPartition.toString() + "/current"), corresPondingHistoryPartition,
						corresPondingTempMergedPath, corresPondingTempHistoryPath,  fs, jobId, sourceId, tableId, tableName,
						hasPrimaryPartitions, numberOfSecondaryPartitions,new ArrayList<String>()));
			}
			return mergeJobs;
	}

	/**
	 * The SchemaMerge constructor takes the merged partition first, then history, then patch,
	 * unlike this method's order. All jobs share the three schemas, so newSchema must already be
	 * set, which merge does before listing jobs.
	 */
	private SchemaMerge createJob(Path patchPartition, Path correspondingFullCrawlPartition, Path corresPondingHistoryPartition,
			Path corresPondingMergedTempPath, Path corresPondingHistoryTempPath, FileSystem fs, String jobID, ObjectId sourceId, ObjectId tableId, String tableName,
			boolean hasPrimaryPartitions,  int numberOfSecondaryPartitions, List<String> primaryPartitionNames) throws IOException, ClassNotFoundException, InterruptedException {
		return new SchemaMerge(correspondingFullCrawlPartition, corresPondingHistoryPartition,
				patchPartition, corresPondingMergedTempPath,corresPondingHistoryTempPath, fs, jobID, sourceId, tableId, tableName,
				hasPrimaryPartitions, currentSchema, patchSchema, newSchema, naturalKeyCols, partitionCols, histViewExists , isEncodedPartition, primaryPartitionNames , numberOfSecondaryPartitions, formatUtils);
	}

	/**
	 * Jobs are taken in completion order and matched back to their SchemaMerge through the future
	 * map. One failure does not stop the loop: it drains every remaining future, and the result is
	 * false if any job threw or returned false. A non-positive thread count throws before the try
	 * and is caught by merge.
	 */
	private boolean execute(int nThreads, List<SchemaMerge> callables, double subprogressFactor){
        boolean status = false;
        ExecutorService executorService = Executors.newFixedThreadPool(nThreads);
        try{
            boolean flag= true;
            boolean atLeastOneJobFailed = false;
            ExecutorCompletionService<Boolean> executor = new ExecutorCompletionService<Boolean>(executorService);
            Map<Future<Boolean>, SchemaMerge> futures = null;
			futures = invokeAll(executor, callables);
			while(!futures.isEmpty()){
					Future<Boolean> f = executor.take();
					SchemaMerge completedJob = futures.get(f);
					try{
						flag = f.get();
						// Progress advances for each job whose get() did not throw, even one that
						// returned false.
						ProgressUtil.updateProgress(jobId, subprogressFactor);
					}catch (Throwable e) {
						LOGGER.error(" merge job " +  completedJob.toString() + " failed due to " +e.getMessage() + ". Aborting!!!", e);
						flag = false;
						atLeastOneJobFailed = true;
					}
					if(flag){ LOGGER.info(" merge job " +  completedJob.toString() + " succeeded.");}
					else { LOGGER.error(" merge job " +  completedJob.toString() + " failed. Aborting.."); atLeastOneJobFailed = true;}
					futures.remove(f);
			}
			LOGGER.info("Schema patch successfully applied to data for table " + tableName);
		    status = ! atLeastOneJobFailed;
        }  catch (Throwable ex)	{
            LOGGER.error("Schema merge for table " + tableName + " failed." + ex.getMessage(), ex);
        } finally {
            // shutdownNow in finally stops the pool's threads whether the loop finished or threw.
            executorService.shutdownNow();
        }
        // Enables postMerge only when every job succeeded.
        runPostMerge = status;
        return status;
    }

	private Map<Future<Boolean>, SchemaMerge> invokeAll( ExecutorCompletionService<Boolean> service, List<SchemaMerge> callables) {

		// Identity keys work because take() hands back the same Future object that submit
		// returned.
		Map<Future<Boolean>, SchemaMerge> futures = new IdentityHashMap<>();
    	for(SchemaMerge mergeJob : callables){
			LOGGER.info("merge required for " + mergeJob.toString());
			futures.put(service.submit(mergeJob), mergeJob);// submits the job and maps its future to it
    	}

		return futures;

	}
	
	

    /**
     * The steps run in a fixed order: back up live data, move temp output into place, recreate
     * tables, drop backups. The flags record which undoable steps finished so rollBack reverses
     * only those. A rollBack failure surfaces as unchecked IWException, which skips the cleanup
     * below and reaches applyPatch's catch.
     */
    private boolean postMerge() {
		if(!runPostMerge) return true;
		boolean currentTableDropped = false;
		boolean historyTableDropped = false;
		boolean currentDataMoved = false;
		boolean historyDataMoved = false;
		try{
			// moveCurrent only returns true, so the flag stays false exactly when its move threw.
			currentDataMoved = moveCurrent();
			historyDataMoved = moveHistory();
			moveNewDataToOrigLoc();
			currentTableDropped = dropAndCreateCurrentTable();
			historyTableDropped = dropAndCreateHistoryTable();
			deleteBackups();
			jobStatus = true;
		} catch(Throwable ex){
			LOGGER.error("Failed to execute post merge due to " + ex.getMessage(), ex);
			try {
				rollBack(currentDataMoved, historyDataMoved, currentTableDropped, historyTableDropped);
			} catch (IOException e) {
				LOGGER.error("Post job Schema merge for table " + tableName + " failed." + ex.getMessage() + " System might have been left into an inconsistent state. Please check the states and data. Contact Support if required.", e);
			}
		}
		try{
			// Runs on success and after a handled failure alike; the patch's parent directory and
			// the whole patch_result tree are removed.
			HDFSUtils.delete(patchPath.getParent(), fs);
			// Two getParent calls climb from "patch_result/merged/<format>" to "patch_result",
			// removing both temp merged and temp history output.
			HDFSUtils.delete(tempMergedDataPath.getParent().getParent(), fs);
			if(jobStatus) cleanOldAndWriteNewSchema(fs , fullCrawlPath , newSchema);
		} catch(IOException e){
			LOGGER.warn("Error while deleting the patch/patch_result folder " + patchPath.toString()	+ ". " +  Throwables.getStackTraceAsString(e));
		}
		return jobStatus;
	}
    
    /**
     * Deletes only plain files directly under the path whose names do not start with "_", leaving
     * subdirectories alone. Only when one was deleted does it write an empty file carrying the new
     * schema under a random UUID name; errors are only logged.
     */
    private void cleanOldAndWriteNewSchema(FileSystem fs, Path path, TypeInfo schema) throws FileNotFoundException, IOException {
		try{
			boolean deleted = false;
			for( FileStatus file:fs.listStatus(path)){
				if(file.isFile() && !file.getPath().getName().startsWith("_")){
					fs.delete(file.getPath(), false);
					deleted = true;
				}
			}
			if(deleted){
				Path schemaFile = new Path(path.toString() + "/" + UUID.randomUUID().toString() + "-new-schema-part-r-00000");
				formatUtils.writeEmptyFile(fs.getConf(), schemaFile, schema);
			}
		} catch (Throwable ex){
			LOGGER.warn(Throwables.getStackTraceAsString(ex));
		}
		
	}

	/**
	 * The history backup exists only when a history view is kept, matching moveHistory.
	 */
	private void deleteBackups() throws IOException {
		HDFSUtils.delete(currentDataBkp, fs);
		if (histViewExists) {
			HDFSUtils.delete(historyDataBkp, fs);
		}
	}

	private void moveNewDataToOrigLoc() throws IOException {
		HDFSUtils.move(tempMergedDataPath, fullCrawlPath, fs);
		if(histViewExists) HDFSUtils.move(tempHistoryDataPath, historyPath, fs);
	}

	/**
	 * Creates the CDC directory, then the main table over the merged data with the new schema,
	 * and, when MERGE_ON_READ_ENABLED (default true) holds, the CDC table and realtime view. The
	 * trailing && success means a failed main table still lets the CDC table and view be
	 * attempted, while a failed CDC table skips the view. Any false throws; otherwise the schema
	 * read back from disk is recorded in the metastore.
	 */
	private boolean dropAndCreateCurrentTable() throws IOException {
		HDFSUtils.mkdirs(cdcPath.toString());
		DBObject sourceObj = store.getObjectById("sources", sourceId);
		boolean shouldCreateRealtimeView = IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "MERGE_ON_READ_ENABLED",
				true);
		boolean success = HiveUtils.createHiveTable(hiveDBName, tableName, fullCrawlPath.toString() + "/", newSchema, partitionCols, jobId, jobType, true,  formatUtils.getFormatName(), isEncodedPartition, false);
		if (shouldCreateRealtimeView) {
			// Table sync type "full-load" is passed to the realtime view as a flag.
			Boolean isFullLoadSyncTypeTable = IWUtil.getSyncType(tableObjectFromJob).equals("full-load");
			success = HiveUtils.createHiveTable(hiveDBName, MergeOnReadUtils.getCDCTableName(tableName), cdcPath.toString() + "/", newSchema, partitionCols, jobId, jobType, true, formatUtils.getFormatName(), isEncodedPartition, false)
					&& HiveUtils.createRealtimeView(hiveDBName, MergeOnReadUtils.getRealtimeViewName(tableName), tableName, MergeOnReadUtils.getCDCTableName(tableName), newSchema, formatUtils.getFormatName(), MergeOnReadUtils.getComparatorColumn(sourceObj, tableObjectFromJob, false), isFullLoadSyncTypeTable, true, jobId, jobType) && success;
		}
		if(!success){
			throw new IWException("Couldn't drop and create " + tableName );
		}
		TypeInfo hiveSchema = formatUtils.getHiveSchema(fullCrawlPath,fs,tableId);
		DataLakeMetadata.updateDataLakeSchemaInMetastore(formatUtils, hiveSchema, tableId);
		return true;
	}

	/**
	 * The history table is named "history_" plus the table name and is recreated only when a
	 * history view is kept.
	 */
	private boolean dropAndCreateHistoryTable() throws IOException {
		if(histViewExists &&  	  ! HiveUtils.createHiveTable(hiveDBName, "history_" + tableName, historyPath.toString() + "/", newSchema, partitionCols, jobId, jobType, true, formatUtils.getFormatName(), isEncodedPartition, false)){
			throw new IWException("Coudn't drop and create history_" + tableName );
		}
		return true;
	}

	/**
	 * Each restored flag starts true for a step that never ran, so the failure report lists only
	 * steps that really need manual work. Data is restored by moving backups back, and tables are
	 * recreated from the schema read from the restored data.
	 */
	private void rollBack(boolean currentDataMoved, boolean historyDataMoved, boolean currentTableDropped, boolean historyTableDropped) throws IOException {
		boolean currentDataRestored = !currentDataMoved;
		boolean historyDataRestored = !historyDataMoved;
		boolean currentTableRestored = !currentTableDropped;
		boolean historyTableRestored = !historyTableDropped;
		try{
			if(currentDataMoved){
				HDFSUtils.move(currentDataBkp, fullCrawlPath, fs);
				currentDataRestored = true;
			}
			if(histViewExists && historyDataMoved){
				 HDFSUtils.move(historyDataBkp, historyPath, fs);
				 historyDataRestored = true; 
			}
			if(currentTableDropped){
				// A local file system taken from the Tool's configuration, hiding the field for
				// the rest of this block.
				FileSystem fs = cdcPath.getFileSystem(this.getConf());
				if(!fs.exists(cdcPath)){
					fs.mkdirs(cdcPath);
				}
				DBObject sourceObj = store.getObjectById("sources", sourceId);
				boolean shouldCreateRealtimeView = IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "MERGE_ON_READ_ENABLED",
						true);
				TypeInfo fullCrawlSchema = formatUtils.getHiveSchema(fullCrawlPath, fs, tableId);
				currentTableDropped = HiveUtils.createHiveTable(hiveDBName, tableName, fullCrawlPath.toString() + "/", fullCrawlSchema, partitionCols, jobId, jobType, true, formatUtils.getFormatName(), isEncodedPartition, false);
				if (shouldCreateRealtimeView) {
					Boolean isFullLoadSyncTypeTable = IWUtil.getSyncType(tableObjectFromJob).equals("full-load");
					currentTableDropped = HiveUtils.createHiveTable(hiveDBName, MergeOnReadUtils.getCDCTableName(tableName), cdcPath.toString() + "/", fullCrawlSchema, partitionCols, jobId, jobType, true, formatUtils.getFormatName(), isEncodedPartition, false)
							&& HiveUtils.createRealtimeView(hiveDBName, MergeOnReadUtils.getRealtimeViewName(tableName), tableName, MergeOnReadUtils.getCDCTableName(tableName),fullCrawlSchema, formatUtils.getFormatName(),  MergeOnReadUtils.getComparatorColumn(sourceObj, tableObjectFromJob, false), isFullLoadSyncTypeTable, true, jobId, jobType) && currentTableDropped;
				}
				if(!currentTableDropped){
					throw new IWException("Couldn't recreate " + tableName);
				}
				currentTableRestored = true; 
			}
			if(histViewExists && historyTableDropped){
				TypeInfo historyCrawlSchema = formatUtils.getHiveSchema(historyPath, fs, tableId);
				// The history result is stored in currentTableDropped, which nothing reads after
				// this block.
				currentTableDropped = HiveUtils.createHiveTable(hiveDBName, "history_" + tableName, historyPath.toString() + "/", historyCrawlSchema, partitionCols, jobId, jobType, true, formatUtils.getFormatName(), isEncodedPartition, false);
				if(!currentTableDropped){
					throw new IWException("Couldn't recreate history_" + tableName);
				}
				historyTableRestored = true; 
			}
		} catch(Throwable ex){
			// For every step not restored, logs the move or the CREATE statements (built with the
			// pre-patch schema) to run by hand, then rethrows.
			LOGGER.error("Rollback failed. Please perform the following steps manually or recrawl the whole table");
			if(!currentDataRestored){
				LOGGER.error("Please move " + currentDataBkp.toString() + " to" + fullCrawlPath);
			}
			if(histViewExists && !historyDataRestored){
				LOGGER.error("Please move " + historyDataBkp.toString() + " to" + historyPath);
			}
			if(!currentTableRestored){
				LOGGER.error("Execute following hive commands to restore the current table");
				List<String> stmts = HiveUtils.getCreateHiveTableStatements(hiveDBName, tableName, fullCrawlPath.toString() , this.currentSchema, partitionCols, jobId, jobType, true, formatUtils.getFormatName(), isEncodedPartition, false); 
				for(String cmd : stmts){
					LOGGER.error(cmd);
				}
			}
			if(histViewExists && !historyTableRestored){
				LOGGER.error("Execute following hive commands to restore the history table");
				List<String> stmts = HiveUtils.getCreateHiveTableStatements(hiveDBName, "history_" + tableName, historyPath.toString() , this.currentSchema, partitionCols, jobId, jobType, true, formatUtils.getFormatName(), isEncodedPartition, false); 
				for(String cmd : stmts){
					LOGGER.error(cmd);
				}
			}
			throw new IWException(ex);
		}
		
	}

	/**
	 * Always returns true; a failed move throws instead, leaving postMerge's flag false.
	 */
	private boolean moveCurrent() throws IOException {
		HDFSUtils.move(fullCrawlPath, currentDataBkp, fs);
		return true;
	}

	private boolean moveHistory() throws IOException {
		if(histViewExists) HDFSUtils.move(historyPath, historyDataBkp, fs);
		return true;
	}

    /**
     * The result is base, then each prefix name followed by "/", then the partition's last path
     * part: base /x/history, prefix [region=eu, type=a] and partition .../s1 give
     * /x/history/region=eu/type=a/s1. A null or empty prefix gives /x/history/s1.
     */
    private Path getCorrespondingPartition(Path base, List<String> primaryPartitionNames, Path secondaryPartition, FileSystem fs) {
    	if(CollectionUtils.isEmpty(primaryPartitionNames)){
    		return new Path(base.toString() + "/" + secondaryPartition.getName());
    	}
    	String primaryPartitionLoc = "";
    	for(String primaryPartition: primaryPartitionNames){
    		primaryPartitionLoc += primaryPartition+"/";
    	}
		return new Path(base.toString() + "/" + primaryPartitionLoc + secondaryPartition.getName());
	}

}
