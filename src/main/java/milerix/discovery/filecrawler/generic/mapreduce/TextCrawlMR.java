/*
 * Configures and runs a Hadoop MapReduce crawl that turns text files into typed output, by
 * overriding the configuration hooks of MRCrawler. configureHiveSchema calls generateTypeInfos,
 * which picks the column list, may prepend audit columns, and then, through addDataCols and fill,
 * builds three struct schemas, the file-name and regex column JSON, and a per-column format map.
 * All of these are written into the job Configuration as strings. configureMr,
 * configurePathFilters, configureErrDtls and configureInputFormatDetails set the remaining job
 * keys. After the run, logErrorRecords reads the ERROR_RECORDS counter and shouldFailJob compares
 * it with errorThreshHold. calculateFileLevelIngestionMetrics needs fileNameColsJson from schema
 * generation and crawledFiles from findCrawledFiles, so both must have run first.
 */
package milerix.discovery.filecrawler.generic.mapreduce;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.filecrawler.generic.CrawlHelperFactory;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.dao.Column;
import milerix.tools.filecrawler.Utils;
import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.filecrawler.generic.mapreduce.MRCrawler;
import milerix.tools.format.FormatConfig;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;
import milerix.tools.hadoop.hdfs.filters.AvoidSpecifiedPathsFilter;
import milerix.tools.hadoop.hdfs.filters.MultiPathFilter;
import milerix.tools.hadoop.hdfs.filters.RegexExcludePathFilter;
import milerix.tools.hadoop.hdfs.filters.RegexIncludePathFilter;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.hive.HiveUtils;
import milerix.tools.mongodb.store;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.utils.IWUtil;

import java.io.IOException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.bson.types.ObjectId;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TextCrawlMR extends MRCrawler {
	/**
	 * Set by generateTypeInfos: the caller's columnList when the schema changed, otherwise the
	 * query-ordered columns from the table document.
	 */
	List<Column> orderedColumns;
	/**
	 * Struct of only the ordinary columns in input order; file-name and regex columns are left
	 * out.
	 */
	TypeInfo csvOrderSchema;
	/**
	 * Same as csvOrderSchema but with the audit columns in front, built even when auditing is off.
	 */
	TypeInfo csvOrderSchemaWithAutditCol;
	/**
	 * Maps each cleaned column name to its format string, which may be null; serialized by
	 * getJson.
	 */
	Map<String, String> formatMap;
	private boolean addAuditing;
	String excludeRegex;
	String includeRegex;
	/**
	 * When false, fill rejects any DATE or TIMESTAMP column that has no format.
	 */
	public boolean jdbcAsDefaultDF = true;
	CrawlHelper crawlHelper = null;
	private boolean calculateFileLevelIngestionMetrics = false;
	long errorRecords;
	/**
	 * Starts at 1000 but every constructor replaces it with the helper's value; -1 disables the
	 * limit in shouldFailJob.
	 */
	long errorThreshHold = 1000;
	/**
	 * Only the first constructor sets this and columnList, so the other constructors always use
	 * the table's own column list.
	 */
	private boolean isSchemaChanged;
	private ArrayList<Column> columnList;
	/**
	 * Null until addDataCols runs; getFileNameCol and configureHiveSchema read it afterwards.
	 */
	JSONArray fileNameColsJson;
	JSONArray regexColsJson;
	private Map<String, Long> successRecordPerFile;
	private Map<String, Long> errorRecordPerFile;
	private ArrayList<Path> crawledFiles;
	/**
	 * Replaced in configureMr by the per-table setting, with the constant as its default.
	 */
	private boolean detectDuplicatesInDataFetch = true;
	/**
	 * Boxed flags; generateTypeInfos reads both from the job configuration before
	 * configureHiveSchema uses them.
	 */
	Boolean maintainColumnOrder;
	Boolean ziwfileNameAppend;

	public boolean isCalculateFileLevelIngestionMetrics() {
		return calculateFileLevelIngestionMetrics;
	}

	public void setCalculateFileLevelIngestionMetrics(
			boolean calculateFileLevelIngestionMetrics) {
		this.calculateFileLevelIngestionMetrics = calculateFileLevelIngestionMetrics;
	}

	public void turnOffJDBCAsDefaultDateFormat() {
		this.jdbcAsDefaultDF = false;
	}

	public void turnAuditingOn() {
		this.addAuditing = true;
	}

	public static enum ErrorCounters {
		ERROR_RECORDS;
	}

	/**
	 * Variant for a changed schema: the supplied column list replaces the table's columns when
	 * building the schema.
	 */
	public TextCrawlMR(String srcDir, String targetDir, DBObject tableObj,
			DBObject sourceObj, String mongoJobId, String jobName,
			boolean deleteSource, CrawlHelper crawlHelper,
			boolean isSchemaChanged, ArrayList<Column> columnList,
			boolean encodePrimaryPartition) {
		super(srcDir, targetDir, tableObj, sourceObj, mongoJobId, jobName,
				deleteSource, encodePrimaryPartition);
		this.crawlHelper = crawlHelper;
		this.isSchemaChanged = isSchemaChanged;
		this.columnList = columnList;
		errorThreshHold = crawlHelper.getErrorThreshHold(tableObj);
		maintainColumnOrder = false;
		ziwfileNameAppend = false;
	}

	/**
	 * Variant that passes path and record processor class names on to MRCrawler.
	 */
	public TextCrawlMR(String srcDir, String targetDir, DBObject tableObj,
			DBObject sourceObj, String mongoJobId, String jobName,
			boolean deleteSource, String pathProcessor,
			String recordProcessor, CrawlHelper crawlHelper, boolean encodePrimaryPartition) {
		super(srcDir, targetDir, tableObj, sourceObj, mongoJobId, jobName,
				deleteSource, pathProcessor, recordProcessor, encodePrimaryPartition);
		this.crawlHelper = crawlHelper;
		errorThreshHold = crawlHelper.getErrorThreshHold(tableObj);
	}

	public TextCrawlMR(String srcDir, String targetDir, DBObject tableObj,
			BasicDBObject sourceObj, String mongoJobId, String jobName,
			boolean deleteSource, CrawlHelper crawlHelper, boolean encodePrimaryPartition) {
		super(srcDir, targetDir, tableObj, sourceObj, mongoJobId, jobName,
				deleteSource, encodePrimaryPartition);
		this.crawlHelper = crawlHelper;
		errorThreshHold = crawlHelper.getErrorThreshHold(tableObj);
	}

	/**
	 * Example with auditing on and columns a, b (a partition key) and c: the Hive schema becomes
	 * the twelve audit columns, then a, c, and finally b.
	 */
	void generateTypeInfos(Job job) {
		if (isSchemaChanged) {
			orderedColumns = columnList;
		} else {
			orderedColumns = Utils.getQueryOrderColumnsList(tableObj,
					addAuditing);
		}
		List<String> names = new ArrayList<String>();
		List<TypeInfo> typeInfos = new ArrayList<TypeInfo>();
		// Read here as well as in configureMr, because configureHiveSchema branches on it right
		// after this method returns.
		maintainColumnOrder = job.getConfiguration().getBoolean(
				"MAINTAIN_COLUMN_ORDER", false);
		ziwfileNameAppend = job.getConfiguration().getBoolean(
				"APPEND_ZIW_FILE_NAME", false);
		if (addAuditing) {
			// Tells the job side that each record carries the audit columns.
			job.getConfiguration().setBoolean("add.audit.cols", true);
			addAuditCols(names, typeInfos);
		}
		addDataCols(names, typeInfos);
	}

	/**
	 * names and typeInfos may already hold audit columns, and fill appends to them; the ordered
	 * lists start empty.
	 */
	private void addDataCols(List<String> names, List<TypeInfo> typeInfos) {
		List<String> orderedNames = new ArrayList<String>();
		List<TypeInfo> orderedTypeInfos = new ArrayList<TypeInfo>();

		List<String> orderedNamesWithAuditCol = new ArrayList<String>();
		List<TypeInfo> orderedTypeInfoWithAuditCol = new ArrayList<TypeInfo>();

		JSONArray fileNameCols = new JSONArray();
		JSONArray regexCols = new JSONArray();
		fill(names, typeInfos, orderedNames, orderedTypeInfos, fileNameCols,
				regexCols);
		this.typeInfoSchema = TypeInfoFactory
				.getStructTypeInfo(names, typeInfos);
		this.csvOrderSchema = TypeInfoFactory.getStructTypeInfo(orderedNames,
				orderedTypeInfos);

		// The audit columns go first, so the input order stays intact behind them.
		addAuditCols(orderedNamesWithAuditCol, orderedTypeInfoWithAuditCol);
		orderedNamesWithAuditCol.addAll(orderedNames);
		orderedTypeInfoWithAuditCol.addAll(orderedTypeInfos);

		this.csvOrderSchemaWithAutditCol = TypeInfoFactory.getStructTypeInfo(
				orderedNamesWithAuditCol, orderedTypeInfoWithAuditCol);
		fileNameColsJson = fileNameCols;
		regexColsJson = regexCols;
	}

	/**
	 * For each column: take the cleaned name, check masking, check the date format, get the Hive
	 * type, sort the column into file-name, regex or ordinary, record its format, then keep
	 * partition keys apart. hiveOrderedNames copies any audit columns and keeps partition keys in
	 * column position; that struct is saved for the job.
	 */
	private void fill(List<String> names, List<TypeInfo> typeInfos,
			List<String> orderedNames, List<TypeInfo> orderedTypeInfos,
			JSONArray fileNameCols, JSONArray regexCols) {
		List<String> hiveOrderedNames = new ArrayList<String>();
		List<TypeInfo> hiveOrderedTypeInfos = new ArrayList<TypeInfo>();
		hiveOrderedNames.addAll(names);
		hiveOrderedTypeInfos.addAll(typeInfos);
		this.formatMap = new HashMap<String, String>();
		// ingestion_configuration must exist; maskedColumns may be absent, which leaves every
		// column unmasked.
		DBObject confObj = (DBObject) tableObj.get("ingestion_configuration");
		DBObject maskedColumns = (DBObject) confObj.get("maskedColumns");
		HashMap<String, TypeInfo> partitionTypeInfo = new HashMap<String, TypeInfo>();
		for (Column column : orderedColumns) {
			Boolean isMasked = false;
			String cleanedCol = crawlHelper.getColName(column);
			column.getOrigName();
			String modName = column.getName();
			LOG.info("Cleaned Column: " + cleanedCol);
			if(maskedColumns != null)
			{
				// The mask lookup uses column.getName(), not the cleaned name.
				if(maskedColumns.get(modName) != null){
					isMasked = true;	
				}
			}
			int sqlType = column.getTargetSqlType();
			String format = column.getFormat();
			// Example: a DATE column with an empty format while jdbcAsDefaultDF is false throws
			// IWException and stops schema generation.
			if (isDateOrTimeStamp(sqlType)) {
				if (!jdbcAsDefaultDF && StringUtils.isEmpty(format)) {
					throw new IWException("format for date/timestamp col"
							+ column.getOrigName() + "  is not supplied!");
				}
			}
			TypeInfo hiveType = formatUtils.getHiveType(cleanedCol, column,isMasked);
			// File-name and regex columns go only into their JSON arrays and stay out of the
			// input-order lists, but they still join the Hive schema below.
			if (Utils.fromFileName(column))
				fileNameCols.add(Utils.toFileNameColJson(column, cleanedCol,
						hiveType));
			else if (Utils.fromRegex(column))
				regexCols.add(Utils.toRegexColJson(column, cleanedCol, hiveType));
			else {
				orderedNames.add(cleanedCol);
				orderedTypeInfos.add(hiveType);
			}
			formatMap.put(cleanedCol, format);
			hiveOrderedNames.add(cleanedCol);
			hiveOrderedTypeInfos.add(hiveType);
			// Partition keys are held back so they can be appended after all other columns, in
			// partitionKeys order.
			if (!partitionKeys.contains(cleanedCol)) {
				names.add(cleanedCol);
				typeInfos.add(hiveType);
			} else {
				partitionTypeInfo.put(cleanedCol, hiveType);
			}

		}
		// A partition key that matches no column gets a null type entry, because partitionTypeInfo
		// has no value for it.
		if (!CollectionUtils.isEmpty(partitionKeys)) {
			for (String partitionKey : partitionKeys) {
				names.add(partitionKey);
				typeInfos.add(partitionTypeInfo.get(partitionKey));
			}
		}
		// This saved struct keeps partition keys where the columns listed them, unlike
		// typeInfoSchema.
		IWUtil.saveToMongo(
				tableId.toString(),
				mongoJobId,
				TypeInfoFactory.getStructTypeInfo(hiveOrderedNames,
						hiveOrderedTypeInfos));
	}

	/**
	 * Only DATE and TIMESTAMP count; TIME is not checked.
	 */
	private boolean isDateOrTimeStamp(int sqlType) {
		return sqlType == Types.DATE || sqlType == Types.TIMESTAMP;
	}

	@Override
	protected long logErrorRecords(IWJob iwJob) {
		errorRecords = getErrorRecords(iwJob.getProxyJob());
		ProgressUtil.addToJobSummary(mongoJobId,
				IWJob.JOB_TYPE.CRAWL.name(), "error records for table " + tableName
						+ "  " + errorRecords + ".");
		LOG.warn("error records for table " + tableName + "  " + errorRecords
				+ ".");
		return errorRecords;
	}

	@Override
	protected boolean shouldFailJob(long errorRecordCount) {
		LOG.info("Error threshold for table " + tableName + " is "
				+ errorThreshHold);
		// A count equal to the threshold passes: with 1000, 1000 errors continue and 1001 fail the
		// job.
		if (errorThreshHold == -1 || errorRecordCount <= errorThreshHold)
			return false;
		return true;
	}

	/**
	 * Makes at most three tries and sleeps 5 seconds after every failure, including the last, so
	 * about 15 seconds pass before the last exception is wrapped and thrown. An interrupt during
	 * the sleep is only logged and the retries go on.
	 */
	private long getErrorRecords(Job job) {
		int retry = 3;
		Exception ex = null;
		while (retry > 0) {
			try {
				return job.getCounters()
						.findCounter(ErrorCounters.ERROR_RECORDS).getValue();
			} catch (Exception e) {
				LOG.warn("Got an exception!", e);
				try {
					Thread.sleep(5000L);
				} catch (InterruptedException e1) {
					LOG.warn(e1);
				}
				retry--;
				ex = e;
			}
		}
		throw new IWException(ex);
	}

	@Override
	protected IWJob wrap(Job job) {
		IWJob iw_job = new IWJob(job, IWJob.JOB_TYPE.CRAWL, mongoJobId);
		// The memory settings come from keys named by the crawl helper.
		iw_job.configureMemory(crawlHelper.getMapperMemoryConfigKey(),
				crawlHelper.getReducerMemoryConfigKey());
		return iw_job;
	}

	@Override
	protected void configurePathFilters(Job job) {
		if (!StringUtils.isEmpty(includeRegex))
			RegexIncludePathFilter.setIncludeFilter(job, includeRegex);
		if (!StringUtils.isEmpty(excludeRegex))
			RegexExcludePathFilter.setExcludeFilter(job, excludeRegex);
		AvoidSpecifiedPathsFilter.setAvoidSpecifiedPathsFilter(job);
		FileInputFormat.setInputPathFilter(job, MultiPathFilter.class);
	}

	@Override
	protected void configureErrDtls(Job job) {
		// Two named outputs are declared: errrecords in the format's own output class and
		// texterrrecords as plain text.
		MultipleOutputs.addNamedOutput(job, "errrecords",
				formatUtils.getOuputFormatClass(), NullWritable.class,
				Writable.class);
		MultipleOutputs.addNamedOutput(job, "texterrrecords",
				TextOutputFormat.class, NullWritable.class, Text.class);
		// Passes the threshold into the job configuration so the job side can read it.
		job.getConfiguration().setLong("error.threshold", errorThreshHold);

	}

	@Override
	protected void calculateFileLevelIngestionMetrics() {
		this.successRecordPerFile = new HashMap<String, Long>();
		this.errorRecordPerFile = new HashMap<String, Long>();
		if (calculateFileLevelIngestionMetrics) {
			String fileNameCol = getFileNameCol();
			// Success counts need a column that holds the file name. They come from a temporary
			// Hive table laid over the output directory, grouped by that column, and the table is
			// dropped afterwards.
			if (!StringUtils.isEmpty(fileNameCol)) {
				try {
					if (!HiveUtils.createHiveTable(hiveSchema, tableName
							+ "_temp", output.toString() + "/"
							+ formatUtils.getFormatName(), typeInfoSchema,
							partitionKeys, mongoJobId,
							IWJob.JOB_TYPE.CRAWL.name(), true, formatUtils.getFormatName(),false,false)) {
						// A failed create only logs a warning; the count query still runs.
						LOG.warn("Couldnt create temp table for file level metrics");
					}
				} catch (IOException e) {
					throw new IWException(e);
				}
				successRecordPerFile = HiveUtils.getGrpByCount(mongoJobId, IWJob.JOB_TYPE.CRAWL.name(), hiveSchema, tableName+"_temp", fileNameCol, null);
				ProgressUtil.addToJobSummary(mongoJobId, IWJob.JOB_TYPE.CRAWL.name(),
						"file level metrics for successful records "
								+ successRecordPerFile);
				HiveUtils.dropTable(hiveSchema, tableName+"_temp", mongoJobId, IWJob.JOB_TYPE.CRAWL.name());
			}
			// Error counts are always taken from the table's _error companion, filtered to this
			// job id and grouped by file_name.
			errorRecordPerFile = HiveUtils
					.getGrpByCount(mongoJobId, IWJob.JOB_TYPE.CRAWL.name(), hiveSchema, tableName+"_error",
							"file_name", "where iw_job_id = " + "\""
									+ mongoJobId + "\"");
			ProgressUtil.addToJobSummary(mongoJobId, IWJob.JOB_TYPE.CRAWL.name(),
					"file level metrics for error records " + errorRecordPerFile);
			// Needs findCrawledFiles to have run. The lookups use the path without scheme or
			// authority, so a file missing from either map passes a null count to
			// validateAfterCrawl.
			List<Path> files = getCrawledFilesList();
			for(Path path : files){
				crawlHelper.validateAfterCrawl(tableObj, sourceObj, path, inputFs,
						errorRecordPerFile.get(Path.getPathWithoutSchemeAndAuthority(path).toString()),
				 successRecordPerFile.get(Path.getPathWithoutSchemeAndAuthority(path).toString()));
			}
		}
	}

	/**
	 * Returns the name of the first entry flagged isFilename, or null after a warning when there
	 * is none.
	 */
	private String getFileNameCol() {
		for (Object obj : fileNameColsJson) {
			JSONObject colJson = (JSONObject) obj;
			if ((Boolean) colJson.get("isFilename")) {
				return (String) colJson.get("name");
			}
		}
		LOG.warn("Couldnt create file level metrics because there is no column presenting the filename");
		return null;
	}

	/**
	 * Keys are cleaned column names and values are their formats, null for columns without one.
	 */
	String getJson() {
		JSONObject obj = new JSONObject(formatMap);
		return obj.toJSONString();
	}

	/**
	 * Appends twelve lowercase audit columns in a fixed order that both audit-prefixed schemas
	 * rely on. The four *_DATE columns are timestamp when impalaSupport is set and date otherwise;
	 * the four *_TIMESTAMP columns are always timestamp.
	 */
	private void addAuditCols(List<String> names, List<TypeInfo> typeInfos) {
		Boolean impalaSupport = IWConstants.CLOUDERA_IMPALA_SUPPORT;
		names.add("ZIW_ROW_ID".toLowerCase());
		typeInfos.add(TypeInfoFactory
				.getPrimitiveTypeInfo("string"));
		names.add("ZIW_ACTIVE".toLowerCase());
		typeInfos.add(TypeInfoFactory
				.getPrimitiveTypeInfo("string"));
		names.add("ZIW_IS_DELETED".toLowerCase());
		typeInfos.add(TypeInfoFactory
				.getPrimitiveTypeInfo("string"));
		names.add("ZIW_STATUS_FLAG".toLowerCase());
		typeInfos.add(TypeInfoFactory
				.getPrimitiveTypeInfo("string"));
		names.add("ZIW_SOURCE_START_DATE".toLowerCase());
		if (impalaSupport)
			typeInfos.add(TypeInfoFactory
					.getPrimitiveTypeInfo("timestamp"));
		else
			typeInfos.add(TypeInfoFactory
					.getPrimitiveTypeInfo("date"));

		
		names.add("ZIW_SOURCE_START_TIMESTAMP".toLowerCase());
		typeInfos.add(TypeInfoFactory
				.getPrimitiveTypeInfo("timestamp"));
		names.add("ZIW_TARGET_START_DATE".toLowerCase());
		if (impalaSupport)
			typeInfos.add(TypeInfoFactory
					.getPrimitiveTypeInfo("timestamp"));
		else
			typeInfos.add(TypeInfoFactory
					.getPrimitiveTypeInfo("date"));
		names.add("ZIW_TARGET_START_TIMESTAMP".toLowerCase());
		typeInfos.add(TypeInfoFactory
				.getPrimitiveTypeInfo("timestamp"));
		names.add("ZIW_SOURCE_END_DATE".toLowerCase());
		if (impalaSupport)
			typeInfos.add(TypeInfoFactory
					.getPrimitiveTypeInfo("timestamp"));
		else
			typeInfos.add(TypeInfoFactory
					.getPrimitiveTypeInfo("date"));
		names.add("ZIW_SOURCE_END_TIMESTAMP".toLowerCase());
		typeInfos.add(TypeInfoFactory
				.getPrimitiveTypeInfo("timestamp"));
		names.add("ZIW_TARGET_END_DATE".toLowerCase());
		if (impalaSupport)
			typeInfos.add(TypeInfoFactory
					.getPrimitiveTypeInfo("timestamp"));
		else
			typeInfos.add(TypeInfoFactory
					.getPrimitiveTypeInfo("date"));
		names.add("ZIW_TARGET_END_TIMESTAMP".toLowerCase());
		typeInfos.add(TypeInfoFactory
				.getPrimitiveTypeInfo("timestamp"));
	}

	

	/**
	 * Manual driver: renames a table, loads table documents by id, builds helpers and a Hive
	 * schema, parses a sample timestamp, then runs one crawl with auditing and a CDC record
	 * processor.
	 */
	public static void main(String[] args) throws Exception {
		HiveUtils.renameTable("dfitest", "new_weather", "weather", "", "");
		ObjectId tableId = new ObjectId("d5ba5f8e03a9a3b3ea7e9b27");
		DBObject tableObj = store.getObjectById("tables", tableId);
		CrawlHelper crawlHelper = CrawlHelperFactory.getCrawlHelper("CSV", "");
		FormatUtils formatUtils = FormatUtilsFactory.getFormatUtil("TEXTFILE",
				FormatConfig.DEFAULT);
		Map<String, Column> colmap = crawlHelper
				.getQueryOrderedColumnMap(tableId);
		List<String> partitionCols = IWUtil.partitionKey(tableObj);
		formatUtils.getHiveSchema(new Path("/j/k"), null, colmap, partitionCols);
		String timestamp = "1998-01-26 00:00:00.0";
		FastDateFormat fdf = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");
		fdf.parse(timestamp);
		DBObject object = store.getObjectById("tables", new ObjectId(
				"56cc7621e4b018bf1fdaa626"));
		TextCrawlMR mr = new TextCrawlMR(
				"/Users/exampleuser/Desktop/trivia/tpt",
				"/Users/exampleuser/Desktop/trivia/tpt_hive", object,
				(BasicDBObject) object, "45818644aec162bbe759b4fc", "tpt2csv",
				false, CrawlHelperFactory.getCrawlHelper(null, object),false);
		mr.turnAuditingOn();
		mr.setRecordProcessor("milerix.tools.filecrawler.generic.mapreduce.FileBasedCDCRecordProcessor");
		mr.run(new String[0]);

	}

	public void setErrorThreshhold(long errorThreshHold) {
		this.errorThreshHold = errorThreshHold;
	}

	public Map<String, Long> getSuccessRecordPerFile() {
		return successRecordPerFile;
	}

	public Map<String, Long> getErrorRecordPerFile() {
		return errorRecordPerFile;
	}

	@Override
	protected void configureMr(Job job) {
		maintainColumnOrder = job.getConfiguration().getBoolean(
				"MAINTAIN_COLUMN_ORDER", false);
		detectDuplicatesInDataFetch = IngestionConfig.getBooleanFromTable(
				IngestionGlobalParams
						.getJobObject(), tableObj.get("_id").toString(),
				"detect_duplicates_in_data_fetch",
				IWConstants.DETECT_DUPLICATES_IN_DATA_FETCH_DEFAULT_VAL);
		if (maintainColumnOrder)
			job.getConfiguration().setBoolean("IGNORE_EXTRA_COLUMNS_IF_ANY",
					false);
		else
			job.getConfiguration().setBoolean(
					"IGNORE_EXTRA_COLUMNS_IF_ANY",
					IngestionConfig.getBooleanFromTable(
							IngestionGlobalParams.getJobObject(), tableObj.get("_id").toString(),
							"IGNORE_EXTRA_COLUMNS_IF_ANY", true));
		job.getConfiguration().setBoolean("detect_duplicates_in_data_fetch",
				detectDuplicatesInDataFetch);
		job.getConfiguration().setBoolean("HANDLE_ZIPPED_FILES",
				IWConstants.HANDLE_ZIPPED_FILES);
		crawlHelper.configureMr(tableObj, sourceObj, job);
		crawlHelper.configureHDFSBasePathForTable(tableObj, job);
		configureToUseLastModifiedValueforFile(job);
	}
	
	
	/**
	 * Acts only for the cdc-timestamp-column sync type and leaves the key unset otherwise. It
	 * reads tableObjFromJob rather than tableObj.
	 */
	private void configureToUseLastModifiedValueforFile(Job job)
	{
		DBObject confObj = (DBObject)tableObjFromJob.get("ingestion_configuration");
		if(confObj.get("sync_type").toString().equalsIgnoreCase("cdc-timestamp-column"))
		{
			// Only a stored Boolean true counts; any other value, such as a string, sets false.
			if(confObj.containsField("extract_timestamp_from_file") && confObj.get("extract_timestamp_from_file").equals((Boolean)true))
			{
				job.getConfiguration().setBoolean("use_last_modified_timestamp", true);
			}
			else
			{
				job.getConfiguration().setBoolean("use_last_modified_timestamp", false);
			}
		}
	}

	@Override
	protected void configureHiveSchema(Job job) {
		job.getConfiguration().set("milerix.serial.format",
				formatUtils.getFormatName());
		generateTypeInfos(job);
		// With column order kept, the Hive schema is the audit-prefixed input order, optionally
		// with ziw_filename first; otherwise it is typeInfoSchema with partition keys last.
		if (maintainColumnOrder) {
			LOG.info("Generated hive schema is  "
					+ csvOrderSchemaWithAutditCol.toString());
			if (ziwfileNameAppend) {
				String newSchemaString = addZiwFileNameInSchemaString(this.csvOrderSchemaWithAutditCol.toString());
				LOG.info("Generated new hive schema is  "
						+ newSchemaString);
				job.getConfiguration().set("hive.schema.string",
						newSchemaString);
			}else{
				job.getConfiguration().set("hive.schema.string",
						this.csvOrderSchemaWithAutditCol.toString());
			}
		} else {
			LOG.info("Generated hive schema is  "
					+ this.typeInfoSchema.toString());
			job.getConfiguration().set("hive.schema.string",
					this.typeInfoSchema.toString());
		}

		// The job always gets the input order without audit columns, whichever Hive schema was
		// chosen.
		job.getConfiguration().set("csv.input.order",
				this.csvOrderSchema.toString());
		job.getConfiguration().set("filename.cols.json",
				this.fileNameColsJson.toJSONString());
		job.getConfiguration().set("sqoop.opt.milerix.regex.columns",
				regexColsJson.toJSONString());
		if (jdbcAsDefaultDF) {
			LOG.info("all dates will be passed as jdbc formatted dates");
		}

		job.getConfiguration().setBoolean("csv.default.df.jdbc", jdbcAsDefaultDF);
		LOG.info("csv order schema is  " + this.csvOrderSchema.toString());
		String formatJson = getJson();
		job.getConfiguration().set("csv.dateformat.map", formatJson);
	}

	/**
	 * Inserts after the first '<' only. Example: "struct<ziw_row_id:string,a:int>" becomes
	 * "struct<ziw_filename:string,ziw_row_id:string,a:int>". A string with no '<' comes back
	 * unchanged.
	 */
	public String addZiwFileNameInSchemaString(String csvOrderSchemaWithAutditCol) {
		return StringUtils.replaceOnce(csvOrderSchemaWithAutditCol, "<", "<ziw_filename:string,");
	}

	public void setExcludeRegex(String excludeRegex) {
		this.excludeRegex = excludeRegex;
	}

	public void setIncludeRegex(String includeRegex) {
		this.includeRegex = includeRegex;
	}

	@Override
	protected void configureInputFormatDetails(Job job) {
		// The input format class is chosen by the crawl helper.
		job.setInputFormatClass(crawlHelper.getInputFormat());

	}

	/**
	 * Null until findCrawledFiles has run.
	 */
	public List<Path> getCrawledFilesList(){
		return this.crawledFiles;
	}

	@Override
	protected void findCrawledFiles(Job job) throws IOException {
		crawledFiles = new ArrayList<Path>();
		List<Path> files = crawlHelper
				.getNonFilteredFileForValidation(ingestSubdirs, srcPath,
						inputFs);
		MultiPathFilter filter = new MultiPathFilter();
		filter.setConf(job.getConfiguration());
		for (Path path : files) {
			if (filter.accept(path))
				crawledFiles.add(path);
		}
	}

}
