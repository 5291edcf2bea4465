/*
 * Runs one MapReduce crawl that reads a source directory and writes a table's data into its target
 * directory. Subclasses supply the input format and Hive schema setup and may override the hook
 * methods. The constructor loads the table document and derives the table name, ids, duplicate
 * detection setting, format utilities and Hive schema name. run logs in, resolves the file
 * systems, builds and configures the job and submits it through IWJob. After a successful job it
 * moves error output to the error table location, checks error counts, moves the output into the
 * target directory, records counts and can delete the source; getError exposes any failure
 * message.
 */
package milerix.tools.filecrawler.generic.mapreduce;

import com.google.common.collect.Lists;
import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConfigManager;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.filecrawler.Utils;
import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;
import milerix.tools.hadoop.conf.IWConfiguration;
import milerix.tools.hadoop.hdfs.HDFSUtils;
import milerix.tools.hadoop.hdfs.filters.AvoidDirectoriesFilter;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.hive.HiveUtils;
import milerix.tools.mongodb.store;
import milerix.tools.mrcommons.KeyPartitioner;
import milerix.tools.mrcommons.PartitionKeyGroupingComparator;
import milerix.tools.mrcommons.PartitionerKeyComparator;
import milerix.tools.mrcommons.PrimaryPartitionerKey;
import milerix.tools.security.authentication.AuthenticationUtil;
import milerix.tools.utils.IWUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.compress.GzipCodec;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.TaskCounter;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.util.Tool;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public abstract class MRCrawler extends Configured implements Tool {

	protected String srcDir;
	protected String targetDir;
	/**
	 * tableObjFromJob is the document passed in. tableObj is read again from the "tables"
	 * collection by that document's _id; ids and key columns come from it, while the table name,
	 * format and reducer settings come from the passed copy.
	 */
	protected DBObject tableObjFromJob;
	public DBObject tableObj;

	protected ObjectId tableId;
	protected String tableName;
	protected String mongoJobId;
	protected String jobName;
	protected List<String> partitionKeys;
	protected TypeInfo typeInfoSchema;
	protected String recordProcessor;
	protected String pathProcessor;
	protected boolean deleteSource = false;
	protected FileSystem inputFs;
	protected FileSystem outputFs;
	private Configuration conf;
	protected boolean encodePrimaryPartition = false;
	/**
	 * Chooses between merging into the existing target directory and replacing it, in
	 * moveOuputToTargetDir.
	 */
	private boolean appendMode = false;
	private ObjectId sourceId;
	protected DBObject sourceObj;
	protected String hiveSchema;
	/**
	 * Temporary job output directory, targetDir plus "_tmp". It is set in
	 * configureOutputPathDetails and read by every later step of run.
	 */
	protected Path output;
	protected Path srcPath;
	private Path errDir;
	public boolean ingestSubdirs;
	protected FormatUtils formatUtils;
	/**
	 * Null until run fails; it then holds the message returned by getError.
	 */
	private String error = null;
	private boolean detectDuplicates = true;
	/**
	 * Parsed from the job's "hive.schema.string" only after a successful job; null before that.
	 */
	private TypeInfo orderedOutputSchemaSyncTypeInfo; 
	/**
	 * The eight-argument constructor sets this to false. After a successful job it is replaced
	 * with the job's MAINTAIN_COLUMN_ORDER value, before the error table is created with it.
	 */
	private Boolean maintainColumnOrder;

	/**
	 * tableObj must carry an _id for the store lookup. initializeDependentVars runs last because
	 * it reads the fields assigned above.
	 */
	public MRCrawler(String srcDir, String targetDir, DBObject tableObj,
			DBObject sourceObj, String mongoJobId, String jobName,
			boolean deleteSource,
			boolean encodePrimaryPartition) {
		this.srcDir = srcDir;
		this.targetDir = targetDir;
		this.tableObjFromJob = tableObj;
		this.tableObj = store.getObjectById("tables", (ObjectId)tableObj.get("_id"));
		this.sourceObj = sourceObj;
		this.mongoJobId = mongoJobId;
		this.jobName = jobName;
		this.deleteSource = deleteSource;
		this.encodePrimaryPartition = encodePrimaryPartition; 
		this.maintainColumnOrder = false;
		initializeDependentVars();
	}

	public MRCrawler(String srcDir, String targetDir, DBObject tableObj, DBObject sourceObj,
			 String mongoJobId, String jobName,
			boolean deleteSource, String pathProcessor, String recordProcessor,boolean encodePrimaryPartition) {
		this(srcDir, targetDir, tableObj, sourceObj, mongoJobId, jobName,
				deleteSource,encodePrimaryPartition);
		this.pathProcessor = pathProcessor;
		this.recordProcessor = recordProcessor;
	}

	/**
	 * Only hands the configuration to Configured; none of the table fields are set by this
	 * constructor.
	 */
	public MRCrawler(Configuration conf) {
		super(conf);
	}

	/**
	 * This private conf, not the one held by Configured, is what getJob builds the job from. A
	 * null argument falls back to IWConfiguration.getConf().
	 */
	public void setHadoopConf(Configuration conf) {
		this.conf = conf;
		if(conf == null) {
			this.conf = IWConfiguration.getConf();
		}
	}

	/**
	 * tableId has to be assigned before the duplicate detection lookup, which is keyed by it. The
	 * IOException from the schema lookup is rethrown as the unchecked IWException.
	 */
	protected void initializeDependentVars() {
		this.tableName = IWUtil.getHiveTableNameForTable(tableObjFromJob);
		this.tableId = (ObjectId)tableObj.get("_id");
		this.sourceId = (ObjectId)tableObj.get("source");
		this.detectDuplicates = IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(),
					"detect_duplicates_in_data_fetch",	IWConstants.DETECT_DUPLICATES_IN_DATA_FETCH_DEFAULT_VAL);
		this.formatUtils = createFormatUtils();
		
		try {
			this.hiveSchema = HiveUtils.getHiveSchemaName(sourceId.toString());
		} catch (IOException e) {
			throw new IWException(e);
		}
	}


	/**
	 * A subclass may override this to choose a different FormatUtils; the rest of the class uses
	 * only the returned instance.
	 */
	protected FormatUtils createFormatUtils() {
		return FormatUtilsFactory.getFormatUtil(tableObjFromJob);
	}

	@Override
	public String toString() {
		return "MRCrawler [srcDir=" + srcDir + ", targetDir=" + targetDir
				+ ", mongoJobId=" + mongoJobId + ", jobName=" + jobName
				+ ", partitionKey=" + StringUtils.join(partitionKeys, ',')
				+ ", typeInfoSchema=" + typeInfoSchema + ", recordProcessor="
				+ recordProcessor + ", pathProcessor=" + pathProcessor + "]";
	}

	/**
	 * Returns 0 on success and 1 on failure. authenticate runs before intialize so that the file
	 * systems are obtained under the login. configure must follow intialize because
	 * configureOutputPathDetails uses outputFs.
	 */
	@Override
	public int run(String[] args) throws Exception {
		LOG.info("Crawler: " + toString());
		authenticate();
		intialize();
		Job job = getJob();
		configure(job);
		IWJob iwJob = wrap(job);
		boolean flag = iwJob.submitAndMonitor();
		long errorRecordCount = 0;
		long successRecordCount = 0;
		if(flag){
			//Relogin with the default Kerberos credentials once the job has run
			if (AuthenticationUtil.isKerberosEnabled()) {
				AuthenticationUtil.reloginUserWithDefaultKerberosCredentials();
			}
			findCrawledFiles(job);
			completeImport(iwJob);
			String schemaString = job.getConfiguration().get("hive.schema.string");
	    	LOG.info("MRCrawler schema string is "+schemaString);
	    	this.orderedOutputSchemaSyncTypeInfo = TypeInfoUtils
						.getTypeInfoFromTypeString(schemaString);
	    	
	    	// Read before handleErrorRecords, which passes this value on when it creates the error
	    	// table.
	    	this.maintainColumnOrder = job.getConfiguration().getBoolean("MAINTAIN_COLUMN_ORDER", false);
	    	// The error directories sit under the temporary output, so they must be moved out
	    	// before moveOuputToTargetDir relocates that output.
	    	handleErrorRecords();
			errorRecordCount = logErrorRecords(iwJob);
			calculateFileLevelIngestionMetrics();
			boolean shouldFailJob = shouldFailJob(
					errorRecordCount);
			// Returning here skips the move, so the output stays in the "_tmp" directory and the
			// source is never deleted.
			if(shouldFailJob) {
				error = "job "
						+ job.getJobName()
						+ " failed. The error-count="
						+ errorRecordCount
						+ " is greater than the threshhold value. To investigate please check table "
						+ tableName + "_error" + " for this jobid.";
				return 1;
			}
			moveOuputToTargetDir();
			successRecordCount = logRetrievedRecords(iwJob);
			// The success count is the map output record count. For example, 5 error records and 3
			// successes set flag to false: the source is kept and run returns 1, although the
			// output has already been moved.
			if(errorRecordCount > successRecordCount){
				flag = false;
				error = "The number of error records is greater than the number of ingested success records." +
						"To investigate please check table " + tableName + "_error" + " for this jobid.";
			}
			if (flag && deleteSource) {
				deleteSource();
			}	
		}
		else {
			LOG.error(error);
			error = "job " + job.getJobName() + " failed.";
		}
		return (flag) ? 0 : 1;
	}

	/**
	 * Hook for a threshold check; the base class never fails a job on this count.
	 */
	protected boolean shouldFailJob(long errorRecordCount) {
		return false;
	}

	protected void calculateFileLevelIngestionMetrics() {
	}

	/**
	 * Deletes the source recursively. A failed delete is only logged and does not change the
	 * result of run.
	 */
	private void deleteSource() throws IOException {
		if (deleteSource) {
			LOG.info("Deleting source dir");
			if (!inputFs.delete(srcPath, true)) {
				LOG.warn("Couldn't delete source dir");
			}
		}
	}	

	/**
	 * The base class reports zero error records, so the error-versus-success check in run only
	 * trips when a subclass overrides this.
	 */
	protected long logErrorRecords(IWJob iwJob) {
		return 0;
	}

	/**
	 * Reads MAP_OUTPUT_RECORDS from the job counters and stores it against the job id and name.
	 */
	private long logRetrievedRecords(IWJob iwJob) {
		long numRecords = getMapOutputRecords(iwJob.getProxyJob());
		LOG.info("processed  " + numRecords + " records.");
		IWUtil.updateRetrievedRecs(mongoJobId,numRecords,jobName);
		return numRecords;
	}

	/**
	 * In append mode the temporary output is merged into the existing target, with file names
	 * prefixed by the job id and a random UUID, and then deleted. Otherwise the output directory
	 * is moved to the target path.
	 */
	private void moveOuputToTargetDir() throws FileNotFoundException,
			IllegalArgumentException, IOException {
		if (appendMode) {
			HDFSUtils.recusriveDirMerge(output, new Path(targetDir), outputFs,
					mongoJobId + "_"+UUID.randomUUID()+"_", mongoJobId,IWJob.JOB_TYPE.CRAWL.name(), true);
			HDFSUtils.delete(output, outputFs);
		} else {
			HDFSUtils.move(output, new Path(targetDir), outputFs);
		}
	}

	/**
	 * Error records in output/error are merged into the table's error directory, and error files
	 * in output/error_files into a sibling directory; for example, errDir /x/t_err pairs with
	 * /x/t_err_files. The nanoTime prefix keeps the merged names apart from earlier runs. A
	 * failure to create the error table, partitioned by iw_job_id, is only logged.
	 */
	protected void handleErrorRecords() throws IOException {
		errDir = getErrDir();
		Path tempErrDir = new Path(output.toString() + "/error");
		HDFSUtils.recusriveDirMerge(tempErrDir, errDir, outputFs,
				String.valueOf(System.nanoTime()) + "_", mongoJobId, IWJob.JOB_TYPE.CRAWL.name(), true);
		HDFSUtils.delete(tempErrDir, outputFs);
		
		Path errFilesDir = new Path(errDir.toString() + "_files");
		Path tempErrFilesDir = new Path(output.toString() + "/error_files");
		HDFSUtils.recusriveDirMerge(tempErrFilesDir, errFilesDir, outputFs,
				String.valueOf(System.nanoTime()) + "_", mongoJobId, IWJob.JOB_TYPE.CRAWL.name(), true);
		HDFSUtils.delete(tempErrFilesDir, outputFs);
		TypeInfo errorTypeInfo = FormatUtils.getErrorTypeInfo();
		// Creating the directory gives the error table a location even when the job wrote no error
		// records.
		if (!outputFs.exists(errDir)) {
			outputFs.mkdirs(errDir);
		}
		if (!HiveUtils.createHiveTable(
				hiveSchema, 
				tableName + "_error", errDir.toString() + "/",
				errorTypeInfo,
				Lists.newArrayList("iw_job_id"), mongoJobId, IWJob.JOB_TYPE.CRAWL.name(),
				IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(),
                        "drop_create_error_table", IWConstants.DROP_CREATE_ERROR_TABLE),
				formatUtils.getFormatName(), false, maintainColumnOrder)) {
			LOG.warn("Couldnt create error table for the crawl");
		}
		
	}
	
	

	

	protected IWJob wrap(Job job) {
		return new IWJob(job, IWJob.JOB_TYPE.CRAWL,mongoJobId);
	}

	/**
	 * The order matters. configurePartitionKey sets partitionKeys, which toString reads;
	 * configureInputPathDetails sets srcPath, which deleteSource uses; configureOutputPathDetails
	 * sets output, which every post-job step reads.
	 */
	private void configure(Job job) throws IOException {
		configureGlobalOptions(job);
		configurePartitionKey(job);
		configureNaturalKeys(job);
		configureSecondaryPartition(job);
		configureInputPathDetails(job);
		configureInputFormatDetails(job);
		configureOutputPathDetails(job);
		configureOutputFormatDetails(job);
		configureMr(job);
		configureMapper(job);
		configureSecondarySort(job);
		configureReducer(job);
		configureHiveSchema(job);
		configureErrDtls(job);
		configurePathProcessor(job);
		configureRecordProcessor(job);
		configurePathFilters(job);
		configureMongoObjects(job);
	}

	private final void configureGlobalOptions(Job job) {
		boolean impalaSupport = IWConfigManager.isClouderaImpalaSupportEnabled();
    	job.getConfiguration().setBoolean("cdh_impala_support", impalaSupport);
    	job.getConfiguration().setBoolean("detect_duplicates_in_data_fetch", detectDuplicates);
    	job.getConfiguration().setBoolean("hdp3.support", IWConstants.HDP3_SUPPORT_ENABLED);
	}

	protected abstract void configureInputFormatDetails(Job job);

	/**
	 * Output is Gzip-compressed, and a named output "hive" with the same format class is
	 * registered for MultipleOutputs.
	 */
	protected void configureOutputFormatDetails(Job job) {
		job.setOutputFormatClass(formatUtils.getOuputFormatClass());
		formatUtils.setCompressOutput(job,true);
		formatUtils.setOutputCompressorClass(job, GzipCodec.class);
		MultipleOutputs.addNamedOutput(job, "hive", formatUtils.getOuputFormatClass(), NullWritable.class,
				Writable.class);
	}

	protected void configureMr(Job job) {
	}

	/**
	 * With Impala support on, date column types in the table JSON are mapped to timestamp before
	 * the JSON is stored in the job configuration.
	 */
	private void configureMongoObjects(Job job) {
		boolean impalaSupport = IWConfigManager.isClouderaImpalaSupportEnabled();
		job.getConfiguration().set("iw.job.id", this.mongoJobId);
    	String tableJsonStr = IWUtil.tableJsonForMR(this.tableObj,this.tableObjFromJob);
    	if(impalaSupport){
			DBObject tableObject = Utils.mapColTypeDateToTimestampForImpala(tableJsonStr);
    		job.getConfiguration().set("sqoop.opt.milerix.table.json", tableObject.toString());
		} else {
    		job.getConfiguration().set("sqoop.opt.milerix.table.json", tableJsonStr);
		}
	}

	protected void configurePathFilters(Job job) {

	}

	/**
	 * The property is left unset when recordProcessor is null or empty.
	 */
	private void configureRecordProcessor(Job job) {
		if (!StringUtils.isEmpty(recordProcessor)) {
			LOG.info("using   " + recordProcessor + " as record processor");
			job.getConfiguration().set("sqoop.opt.milerix.record.processor",
					recordProcessor);
		}
	}

	/**
	 * The property is left unset when pathProcessor is null or empty.
	 */
	private void configurePathProcessor(Job job) {
		if (!StringUtils.isEmpty(pathProcessor)) {
			LOG.info("using   " + pathProcessor + " as path processor");
			job.getConfiguration().set("sqoop.opt.milerix.path.processor",
					pathProcessor);
		}
	}

	protected void configureErrDtls(Job job) {
	}

	protected abstract void configureHiveSchema(Job job);

	/**
	 * The reducer count comes from the table document passed in with the job.
	 */
	private void configureReducer(Job job) {
		job.setReducerClass(GenericCrawlReducer.class);
		job.setNumReduceTasks(IWUtil.getNumberOfReducers(this.tableObjFromJob));
	}

	private void configureInputPathDetails(Job job) throws IOException {
		srcPath = new Path(srcDir);
		FileInputFormat.setInputPaths(job, srcPath);
		configureSubDir(job);
	}
	/**
	 * When subdirectories are ingested, input listing is recursive; otherwise a filter is
	 * installed that keeps directories out of the input.
	 */
	private void configureSubDir(Job job) {
		if (ingestSubdirs) {
			FileInputFormat.setInputDirRecursive(job, true);
		} else {
			AvoidDirectoriesFilter.setAvoidDirectoriesFilter(job);
		}
	}
	
	/**
	 * Removing a trailing slash first means "/data/t/" gives "/data/t_tmp" rather than
	 * "/data/t/_tmp". This also rewrites the targetDir field used by the move and by getTargetDir.
	 * Any earlier "_tmp" directory is deleted, because FileOutputFormat rejects an output path
	 * that already exists.
	 */
	private void configureOutputPathDetails(Job job) throws IOException {
		targetDir = StringUtils.removeEnd(targetDir, "/");
		output = new Path(targetDir + "_tmp");
		outputFs.delete(output, true);
		FileOutputFormat.setOutputPath(job, output);		
	}

	/**
	 * The partitioner, grouping comparator and sort comparator together decide which reducer gets
	 * each map output key, which keys share one reduce call, and the order in which keys arrive.
	 */
	private void configureSecondarySort(Job job) {
		job.setPartitionerClass(KeyPartitioner.class);
		job.setGroupingComparatorClass(PartitionKeyGroupingComparator.class);
		job.setSortComparatorClass(PartitionerKeyComparator.class);
	}

	/**
	 * Uses the conf set by setHadoopConf or intialize. The job jar is found from the concrete
	 * subclass.
	 */
	private Job getJob() throws IOException {
		Job job = Job.getInstance(conf, jobName);
		job.setJarByClass(this.getClass());
		return job;
	}

	private void configureMapper(Job job) {

		job.setMapperClass(GenericCrawlMapper.class);
		job.setMapOutputKeyClass(PrimaryPartitionerKey.class);
		job.setMapOutputValueClass(BytesWritable.class);

	}

	protected void configureSecondaryPartition(Job job) {

		int secondary_partitions = IWUtil.getNumberOfSecondaryPartitions(this.tableObjFromJob);
		LOG.info("Will create  " + secondary_partitions
				+ " secondary partitions");
		job.getConfiguration().setInt(
				"sqoop.opt.milerix.secondarypartitions",
				secondary_partitions);
	}

	/**
	 * Natural key columns are lowercased and only set when present. The row id column name
	 * "ziw_row_id" is set in every case.
	 */
	protected void configureNaturalKeys(Job job) {
    	
		List<String> naturalKeys = IWUtil.naturalKeyFromTable(tableObj);
		IWUtil.toLowerCase(naturalKeys);
		if(!CollectionUtils.isEmpty(naturalKeys)){
    		LOG.info("Natural keys " + naturalKeys.toString());
			job.getConfiguration().set("sqoop.opt.milerix.naturalkey.cols", StringUtils.join(naturalKeys,","));
    	}
		job.getConfiguration().set("sqoop.opt.milerix.naturalkey.name", "ZIW_ROW_ID".toLowerCase());
	}

	/**
	 * partitionKeys must not be null, since the loop iterates it directly. The cleaned, lowercased
	 * names replace the field, and the encoding flag is written only when there is at least one
	 * partition column.
	 */
	protected void configurePartitionKey(Job job) {
		partitionKeys = IWUtil.partitionKey(tableObj);
		List<String> cleanedPartitionKeys = new ArrayList<>();
		for (String partitionKey : partitionKeys) {
			cleanedPartitionKeys.add(IWUtil.removeNonAlplaNumericChars(partitionKey).toLowerCase());
		}
		partitionKeys = cleanedPartitionKeys;
		if(!CollectionUtils.isEmpty(partitionKeys)){
			LOG.info("Partitioning on " + partitionKeys.toString());
			job.getConfiguration().set("sqoop.opt.milerix.parimarypartition.col", StringUtils.join(partitionKeys,","));
			job.getConfiguration().setBoolean("encode.primary.partition", encodePrimaryPartition);
		}else{
			LOG.info("Won't partition the data.no partition columns specified");
		}

	}

	/**
	 * Falls back to the default configuration when none was supplied. Source and target paths may
	 * resolve to different file systems.
	 */
	private void intialize() throws IOException {
		if(conf == null) {
			//set default conf if none specified
			conf = IWConfiguration.getConf();
		}
		inputFs = new Path(srcDir).getFileSystem(conf);
		outputFs = new Path(targetDir).getFileSystem(conf);

	}

	/**
	 * Kerberos login happens only when Kerberos is enabled; otherwise this does nothing.
	 */
	private void authenticate() {
		if (AuthenticationUtil.isKerberosEnabled()) {
			AuthenticationUtil
			.loginWithDefaultKerberosCredentials(this.mongoJobId,IWJob.JOB_TYPE.CRAWL.name());
		}

	}


	/**
	 * Runs with no arguments and maps the exit code 0 to true.
	 */
	public boolean run() throws Exception {
		return run(new String[] {}) == 0;
	}

	
	protected Path getErrDir() {
		return CrawlHelper.getErrDir(tableId);
	}



	/**
	 * Any failure while reading counters is rethrown as the unchecked IWException.
	 */
	private long getMapOutputRecords(Job job) {
		try {
			return job.getCounters().findCounter(TaskCounter.MAP_OUTPUT_RECORDS)
					.getValue();
		} catch (Exception e) {
			throw new IWException(e);
		}
	}

	protected void findCrawledFiles(Job job) throws FileNotFoundException, IOException {
	}

	/**
	 * Plain files at the top of the output directory are removed first, and only then is the
	 * format subdirectory checked and created if absent.
	 */
	protected void completeImport(IWJob iw_job) throws IOException {
		Job job= iw_job.getProxyJob();

		removeSuccessFiles(job);

		ensureSchemaInOutput(job);
	}

	/**
	 * The subdirectory name is the lowercased format name. When the job wrote no such directory,
	 * one is created holding an empty part-r-00000 that carries the schema from
	 * "hive.schema.string".
	 */
	private void ensureSchemaInOutput(Job job) throws IOException {
		Path outputPath = FileOutputFormat.getOutputPath(job);
		Path merged = new Path(outputPath.toString() + "/"
				+ formatUtils.getFormatName().toLowerCase());
		if (!outputFs.exists(merged)) {
			outputFs.mkdirs(merged);
			createEmptyFileWithSchema(job, merged);
		}
	}

	private void createEmptyFileWithSchema(Job job, Path merged)
			throws IOException {
		String hiveSchema = job.getConfiguration().get(
				"hive.schema.string");
		TypeInfo typeInfo = TypeInfoUtils.getTypeInfoFromTypeString(hiveSchema);
		formatUtils.writeEmptyFile(job.getConfiguration(),
				new Path(merged.toString() + "/part-r-00000"), typeInfo);
	}

	/**
	 * Only plain files at the top level are deleted; subdirectories such as the format output,
	 * error and error_files remain for the later steps.
	 */
	private void removeSuccessFiles(Job job) throws IOException {
		Path outputPath = FileOutputFormat.getOutputPath(job);
		FileStatus[] files = outputFs.listStatus(outputPath);
		for (FileStatus file : files) {
			if (file.isFile()) {
				outputFs.delete(file.getPath(), false);
			}
		}
	}

	/**
	 * Must be set before run for moveOuputToTargetDir to merge instead of move.
	 */
	public void setAppend(boolean appendMode) {
		this.appendMode = appendMode;
	}

	public void setRecordProcessor(String recordProcessor) {
		this.recordProcessor = recordProcessor;
	}

	public void setIngestSubdirs(boolean ingestSubdir) {
		this.ingestSubdirs = ingestSubdir;
	}


	public String getSrcDir() {
		return srcDir;
	}

	public String getTargetDir() {
		return targetDir;
	}
	

	public String getError() {
		return error;
	}

	public TypeInfo getOrderedOutputSchemaSyncTypeInfo() {
		return orderedOutputSchemaSyncTypeInfo;
	}
	public boolean getMaintainColumnOrder() {
		return maintainColumnOrder;
	}
	
	public static final Logger LOG = Logger.getLogger(MRCrawler.class);
}
