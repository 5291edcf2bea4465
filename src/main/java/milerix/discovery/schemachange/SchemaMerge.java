/*
 * Rewrites one partition of a table's data under a new schema by running Hadoop MapReduce jobs
 * that combine the existing rows with the rows in a patch partition. call() merges the current
 * view, then the history view if one exists, and deletes the patch partition only when both merges
 * succeed. Each merge builds a job carrying the current, patch and merged schemas plus format
 * settings. It then runs either a reduce-side job, when the patch data reaches the cache threshold
 * or a per-table flag forces it, or a map-only job that ships the patch rows through the
 * distributed cache. After a successful job, the schema_applied output is moved up into its parent
 * directory.
 */
package milerix.discovery.schemachange;

import milerix.discovery.schemachange.mapreduce.CurrentDataMapper;
import milerix.discovery.schemachange.mapreduce.MapValue;
import milerix.discovery.schemachange.mapreduce.PatchDataMapper;
import milerix.discovery.schemachange.mapreduce.SchemaPatchMapper;
import milerix.discovery.schemachange.mapreduce.SchemaPatchReducer;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.format.FormatConfig;
import milerix.tools.format.FormatUtils;
import milerix.tools.hadoop.hdfs.HDFSUtils;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.mrcommons.IWHelper;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaMerge implements Callable<Boolean>{

	private static final Logger logger = LoggerFactory.getLogger(SchemaMerge.class.getName());
	private Path fullCrawlPartition = null;
	private Path historyPartition = null;
	private Path patchPartition = null;
	private Path fullCrawlOutPath = null;
	private Path historyOutPath = null;
	private FileSystem fs = null;
	String jobId = null;
	ObjectId sourceId = null;
	ObjectId tableId = null;
	String tableName = null;
	boolean hasPrimaryPartitions = false ;
	TypeInfo currentSchema = null;
	TypeInfo patchSchema = null;
	TypeInfo newSchema = null;
	List<String> naturalKeyCols = null;
	List<String> partitionCols = null;
	/**
	 * Total patch partition size, set by isReducerRequired and read later by runMrJob, so that
	 * check must run first.
	 */
	private long sizeInBytes;

	/**
	 * Patch rows keyed by ZIW_ROW_ID, built once per instance so the history-view merge reuses
	 * what the current-view merge loaded.
	 */
	private HashMap<String, List<byte[]>> compressedMap = null;
	/**
	 * Empty when there are no primary partition names, otherwise ends with "/", so it can be
	 * prefixed directly to a partition directory name in job names and the cache path.
	 */
	private String primaryPartitionPath = "";
	private Path cachePath = null;
	private boolean isEncodedPartition = false;
	private FormatUtils formatUtils;
	private boolean histViewExists;
	private int numberOfSecondaryPartitions;

	public SchemaMerge(Path fullCrawlPartition, Path historyPartition, Path patchPartition, Path fullCrawlOutPath, Path historyOutPath,
			FileSystem fs, String jobId, ObjectId sourceId, ObjectId tableId, String tableName, boolean hasPrimaryPartitions,
			TypeInfo currentSchema, TypeInfo patchSchema, TypeInfo newSchema, 
			List<String> naturalKeyCols, List<String> partitionCols,  boolean histViewExists, boolean isEncodedPartition
			,List<String> primaryPartitionNames,int numberOfSecondaryPartitions, FormatUtils formatUtils) {
		super();
		this.fullCrawlPartition = fullCrawlPartition;
		this.historyPartition = historyPartition;
		this.patchPartition = patchPartition;
		this.fullCrawlOutPath = fullCrawlOutPath;
		this.historyOutPath  = historyOutPath; 
		this.fs = fs;
		this.jobId = jobId;
		this.sourceId = sourceId;
		this.tableId = tableId;
		this.tableName = tableName;
		this.hasPrimaryPartitions = hasPrimaryPartitions;
		this.currentSchema = currentSchema;
		this.patchSchema = patchSchema;
		this.newSchema = newSchema;
		this.naturalKeyCols = naturalKeyCols;
		this.partitionCols = partitionCols;
		// The trailing slash lets later code concatenate the parent directory name without adding
		// a separator.
		if(!CollectionUtils.isEmpty(primaryPartitionNames))
			this.primaryPartitionPath= IWHelper.getPrimaryPartitionPath(primaryPartitionNames.toArray(new String[primaryPartitionNames.size()]),isEncodedPartition) + "/" ;
		this.formatUtils = formatUtils;
		this.histViewExists = histViewExists;
		this.isEncodedPartition  = isEncodedPartition;
		this.numberOfSecondaryPartitions = numberOfSecondaryPartitions;
	}

	@Override
	public String toString() {
		return "SchemaMerge [fullCrawlPartition=" + fullCrawlPartition + ", historyPartition=" + historyPartition + ", patchPartition="
				+ patchPartition + ", fs=" + fs + ", jobId=" + jobId + ", sourceId=" + sourceId + ", tableId=" + tableId
				+ ", tableName=" + tableName + ", hasPrimaryPartitions=" + hasPrimaryPartitions + "]";
	}


	@Override
	public Boolean call() throws Exception { 
		// The suffix names the partition by the primary partition path plus the name of the parent
		// directory of fullCrawlPartition.
		String jobNameSuffix = " for table " + tableName + " for partition " + primaryPartitionPath + fullCrawlPartition.getParent().getName();
		boolean currentViewMerge = merge(fullCrawlPartition,fullCrawlOutPath, "Schema merge for current view " + jobNameSuffix);

		// Defaults to true so that a table without a history view is judged on the current-view
		// merge alone.
		boolean historyViewMerge = true;
		if(histViewExists)
		historyViewMerge = merge(historyPartition,historyOutPath, "Schema merge for history view" + jobNameSuffix );		

		// The patch partition is removed only when every attempted merge succeeded; on any failure
		// it stays on disk and false is returned.
		if(currentViewMerge && historyViewMerge){
			HDFSUtils.delete(patchPartition, fs);
			return true;
		}
		return false;
	}

	private boolean merge(Path currentPartition, Path outPath, String jobName) throws IOException{
		// With no input files no job is submitted; the output directory is still created and the
		// merge counts as successful.
		if(HDFSUtils.getFilesRecursive(currentPartition, fs).isEmpty()){
			logger.info( "Files not found for partition : " + currentPartition ); 
			fs.mkdirs(outPath);  
			return true;
		}

		Job job = configureJob(currentPartition, outPath, jobName);
		// isReducerRequired is evaluated before either run method, which fills sizeInBytes for
		// runMrJob.
		return isReducerRequired() ? runMrJob(currentPartition, job) : runMapOnlyJob(currentPartition, job);
	}

	private Job configureJob(Path currentPartition, Path outPath, String jobName) throws IOException {
		Job job = Job.getInstance(new Configuration());
		job.setJobName(jobName);

		job.setJarByClass(SchemaMerge.class);  
		job.setInputFormatClass(formatUtils.getInputFormatClass());  
		job.setOutputFormatClass(formatUtils.getOuputFormatClass());
		formatUtils.setCompressOutput(job,true);
		

		// This must follow setJobName because the named output is derived from the job name.
		setOutputPath(job, outPath);
		// Recursive input lets the job read files nested in subdirectories of the partition.
		FileInputFormat.setInputDirRecursive(job, true);
		job.setOutputKeyClass(NullWritable.class);
		job.setOutputValueClass(Writable.class);
		setSchemas(job.getConfiguration());
		setFormat(job.getConfiguration());
		return job;
	}

	private void setFormat(Configuration conf){

		conf.set("milerix.serial.format",formatUtils.getFormatName());
		Boolean impalaSupport = false;

		// The Impala flag can only become true for parquet; every other format sends false.
		if (formatUtils.getFormatName().equals("parquet")) {
			FormatConfig formatConfig = FormatConfig.DEFAULT;
			// The parquet utility class is chosen by platform and called by reflection; if the
			// lookup or call fails, the stack trace is printed and formatConfig stays DEFAULT.
			if (IWConstants.HDP3_SUPPORT_ENABLED) {
				try {
					Class<?> clazz = Class.forName("milerix.tools.format.ParquetUtilsHdp3");
					Method method = clazz.getDeclaredMethod("getFormatConfig");
					// The method is invoked on formatUtils, so formatUtils must be an instance of
					// the loaded class for the call to succeed.
					formatConfig = (FormatConfig) (method.invoke(formatUtils));
				} catch (ClassNotFoundException | NoSuchMethodException | SecurityException |
						IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
					e.printStackTrace();
				}
			} else {
				try {
					Class<?> clazz = Class.forName("milerix.tools.format.ParquetUtils");
					Method method = clazz.getDeclaredMethod("getFormatConfig");
					formatConfig = (FormatConfig) (method.invoke(formatUtils));
				} catch (ClassNotFoundException | NoSuchMethodException | SecurityException |
						IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
					e.printStackTrace();
				}
			}
			impalaSupport = FormatConfig.IMPALA_SUPPORT.equals(formatConfig);
		}

		conf.setBoolean("cdh_impala_support", impalaSupport);
	}


	//pass the current, patch and merged schemas to the job
	private  void setSchemas(Configuration conf) {

		// The types are passed as their TypeInfo string forms under separate keys for the current,
		// patch and merged schemas.
		conf.set("hive.schema.current", currentSchema.toString());

		conf.set("hive.schema.patch", patchSchema.toString());

		conf.set("hive.schema.string", newSchema.toString());
	}


	private void setOutputPath(Job job, Path outPath) throws IOException{
		// Any existing output is removed recursively so the job does not fail on an
		// already-existing output directory.
		if(fs.exists(outPath)){
			fs.delete(outPath, true);
		}

		// MultipleOutputs accepts only letters and digits in named outputs, so the job name is
		// hashed to a 32-character hex string.
		MultipleOutputs.addNamedOutput(job,  DigestUtils.md5Hex(job.getConfiguration().get("mapreduce.job.name")), formatUtils.getOuputFormatClass(), NullWritable.class, Writable.class);
		formatUtils.setOutputPath(job,outPath);
	}


	private boolean isReducerRequired() throws IOException {

		// Measures the whole patch partition, which is the data a map-side join would have to
		// cache.
		sizeInBytes = HDFSUtils.getTotalSize(patchPartition, fs);
		logger.info("Total size of the secondary partition " + patchPartition.toString() + " is " + sizeInBytes + " bytes.");
		logger.info("current configured value for merge map cache in milerix tool is " + IWConstants.MERGE_CACHE_MB);

		//if the patch partition is larger than the size of the distributed cache, reducer phase will be required/used
		if (sizeInBytes >=  IWConstants.MERGE_CACHE_MB) {
			logger.info("Reducer Phase is required for this part of the merge. Cant do a map-side join. ");
			return true;
		}

		logger.info("Reducer is not required for this part of the merge. Proceeding with the map-side join. Will only run MR if SCHEMA_MERGE_RUN_REDUCER_ANYWAY is set to true  ");

		// The per-table flag defaults to false, so small patches normally use the map-only job.
		return IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "SCHEMA_MERGE_RUN_REDUCER_ANYWAY",  false);

	}

	private Boolean runMrJob(Path currentPartition, Job job) throws IOException {
		MultipleInputs.addInputPath(job, currentPartition, formatUtils.getInputFormatClass(), CurrentDataMapper.class);
		// An empty patch partition adds no patch input, so only current rows reach the reducers.
		if(sizeInBytes > 0)
			MultipleInputs.addInputPath(job, patchPartition, formatUtils.getInputFormatClass(), PatchDataMapper.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(MapValue.class);

		// The reducer count is based on current plus patch data, together with the number of
		// secondary partitions.
		long totalSizeInBytes = sizeInBytes + HDFSUtils.getTotalSize(currentPartition, fs);
		int numReducers = IWUtil.getNumReducers(totalSizeInBytes, numberOfSecondaryPartitions,tableId);

		job.setNumReduceTasks(numReducers);
		job.setReducerClass(SchemaPatchReducer.class);

		return runJob(job, false);
	}  

	private Boolean runMapOnlyJob(Path currentPartition, Job job) throws IOException {
		// The patch map must be registered in the distributed cache before submission so each
		// mapper can read it.
		loadToDistributedCache(job) ;
		job.setMapperClass(SchemaPatchMapper.class);
		FileInputFormat.addInputPath(job, currentPartition);
		// With zero reducers, mapper output is written directly as the job output.
		job.setNumReduceTasks(0); 
		return runJob(job, true);
	}
	
	private Boolean runJob(Job job, boolean mapOnly) throws FileNotFoundException, IOException{
		IWJob iwJob = new IWJob(job, IWJob.JOB_TYPE.CRAWL, this.jobId);
		// The map memory setting is looked up under a different key for map-only jobs; the reduce
		// memory key is the same for both.
		iwJob.configureMemory(mapOnly ? "source_crawl_schema_mapmerge_mr_map_mem_mb" : "source_crawl_schema_merge_mr_map_mem_mb", "source_crawl_schema_merge_mr_red_mem_mb");
		boolean status = iwJob.submitAndMonitor();
		// Output is only relocated after the job reports success, leaving a failed job's output in
		// place.
		if(status)
			moveDataToParent(job);
		return status;
	}
	
	private void moveDataToParent(Job job) throws FileNotFoundException, IOException{
		Path outputPath = FileOutputFormat.getOutputPath(job);
		FileStatus[] files = fs.listStatus(outputPath);
		// Plain files at the top level of the output are deleted; directories, including
		// schema_applied, are kept.
		for(FileStatus file : files){
			if(file.isFile()){
				fs.delete(file.getPath(), false);
			}
		}
		// The merged rows live in this subdirectory and are moved up into its parent.
		Path schemaApplied = new Path(outputPath.toString() + "/" + "schema_applied");
		HDFSUtils.moveDataToParent(schemaApplied, fs , jobId, IWJob.JOB_TYPE.CRAWL.name());
	}

	//load map into the distributed cache and add it to the job
	private void loadToDistributedCache(Job job) throws IOException {

		// totalSize is used only for the log message.
		int totalSize = 0;
		// The first call reads and sends the patch map; a later call on the same instance only
		// re-registers the cache file that was already written.
		if (compressedMap == null) {
			List<Path> batch = HDFSUtils.getFilesRecursive(patchPartition, fs);
			// The large initial capacity limits rehashing as rows from many patch files
			// accumulate.
			compressedMap = new HashMap<String, List<byte[]>>( 50000 );
			for(Path cacheFile : batch){
				totalSize +=  fs.getFileStatus(cacheFile).getLen();
				SettableStructObjectInspector oip = formatUtils.getSettableStructObjectInspector(patchSchema);
				// Rows from every patch file are added into one shared map, keyed by the
				// ZIW_ROW_ID column.
				formatUtils.toCompressedMap( cacheFile, "ZIW_ROW_ID" , fs.getConf(), oip, compressedMap);
			}
			// The cache path combines the table's temp path, the job id, the primary partition
			// path and the partition directory name, so different partitions get different
			// locations.
			cachePath  = new Path(IWConstants.IW_PREFIX + IWPathUtil.getSourceTableTempPath(tableId)  + "cache/" +  jobId + "/cache/" + primaryPartitionPath + fullCrawlPartition.getParent().getName());
			logger.info(" Loading " + totalSize + " bytes into map cache");
			IWUtil.sendToDistCache(compressedMap, cachePath, job, true);
		} else { 
			job.addCacheFile(cachePath.toUri());
		}
	}

}
