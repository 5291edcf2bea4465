/*
 * Reads BSON documents from a file split through an inner BSONFileRecordReader and turns each one
 * into zero or more Hive struct records, which it queues and hands out one per getCurrentValue
 * call. initialize must run first, because it parses the table JSON from the job configuration
 * into the schema, paths, object inspectors, error outputs and the list of epoch partition
 * columns. nextKeyValue reads a new document only when the queue is empty, fills the queue and
 * checks the epoch partition values. On any failure it writes the document to two error outputs
 * and queues a single null under key -1. close shuts the inner reader and both error outputs.
 */
package milerix.discovery.filecrawler.generic.bson.inputformat;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import milerix.discovery.filecrawler.generic.mapreduce.TextCrawlMR;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.filecrawler.Utils;
import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.filecrawler.generic.parser.json.AbstractFileDataParser;
import milerix.tools.filecrawler.generic.parser.json.JsonPaserFactory;
import milerix.tools.filecrawler.generic.typedetection.Datatype;
import milerix.tools.filecrawler.generic.typedetection.PathElement;
import milerix.tools.filecrawler.generic.typedetection.StructDatatype;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;
import milerix.tools.mrcommons.IWHelper;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.serde2.AbstractSerDe;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskInputOutputContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.bson.BSONObject;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The key carries the inner reader's key for the current document, or -1 when the error threshold
 * has been passed, when the document yields no records, or when its conversion failed.
 */
public class BSONRecordReader extends RecordReader<LongWritable, Object>{
	private static final Logger LOGGER = LoggerFactory.getLogger(BSONRecordReader.class);
	BSONFileRecordReader recordReader;
	/**
	 * Holds the records produced from the current document, since one document can yield several.
	 * A single null entry stands for a document that failed.
	 */
	private LinkedList<Object> recordCache = new LinkedList<Object>();
	private AbstractFileDataParser parser;
	private JSONObject tableJson;
	private FormatUtils formatUtils;
	private LinkedList<PathElement> path;
	private StructDatatype structDatatype;
	private LinkedList<PathElement> rootPath;
	private JSONArray schemaAsArray;
	private boolean addAuditCols;
	private ArrayList<String> errList;
	private MultipleOutputs errDir;
	private MultipleOutputs textErrDir;
	private TypeInfo errTypeInfo;
	private SettableStructObjectInspector errorOip;
	private Object errorRecord;
	private String mongoJobId;
	private Counter errorCounter;
	/**
	 * The default of -1 turns the threshold check in nextKeyValue off.
	 */
	private long errorThreshhold;
	private AbstractSerDe serde;
	private LongWritable key = null;
	private Object value = null;
	private String partitionKey;
	private String inputFileEncoding;
	private Map<String, StructField> fieldMap;
	private String filePath;
	private String fileName;
	private List<String> epochPartitionParentColumnNameList;
	private SettableStructObjectInspector recordOip = null;
	/**
	 * Set by validateRecordForEpochPartition to the value that failed, so that the exception
	 * message in nextKeyValue can quote it.
	 */
	private Object errorEpochObject;
	private Map<Long, Datatype> schemaNodeMap;
	/**
	 * Schema node key of the watermark column, or null when the table JSON has no
	 * collection_snapshot.watermark_col.key.
	 */
	private Long watermarkColumnKey;
	private boolean isFullLoad;
	
	@Override
	public void initialize(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {

	    LOGGER.info("***split class:"+split.getClass());
		recordReader = new BSONFileRecordReader();
        Path file = ((FileSplit)split).getPath();
        filePath = Path.getPathWithoutSchemeAndAuthority(file).toString();
        fileName = file.getName();
		recordReader.initialize(split, context);
		// The parser name defaults to BSON when file.parser is not set.
		parser = JsonPaserFactory.getParser(context.getConfiguration().get("file.parser", "BSON"));
		String tableJsonStr = context.getConfiguration().get("sqoop.opt.milerix.table.json");
		try {
			tableJson = (JSONObject) new JSONParser().parse(tableJsonStr);
		} catch (ParseException e) {
			throw new IWException(e);
		}
		try {
			// A missing level or a key that is not a Long lands in the catch, and that turns the
			// watermark override in fillCache off.
			watermarkColumnKey = (Long) ((JSONObject) ((JSONObject) tableJson.get("collection_snapshot")).get("watermark_col")).get("key");
		} catch(Exception e) {
			LOGGER.info("Cannot get watermark column from table json, setting as null");
			watermarkColumnKey = null;
		}
		schemaAsArray = (JSONArray) Utils.checkKeyAndGet((JSONObject) Utils.checkKeyAndGet(tableJson, "ingestion_configuration"), "json_schema");
		schemaNodeMap = Utils.getAllNodeMap(schemaAsArray);
		// path must be set before rootPath, because getRootPath reads both path and schemaAsArray.
		path = getPath();
		rootPath = getRootPath();
		// This must be read before getDataType runs, since the flag is passed to Utils.getDatatype
		// and decides whether audit columns become part of the struct.
		addAuditCols = context.getConfiguration().getBoolean("add.audit.cols", false);
		structDatatype = getDataType(tableJsonStr);
		formatUtils = FormatUtilsFactory.getFormatUtil(context.getConfiguration());
		TypeInfo info = Utils.toTypeInfo(structDatatype, formatUtils);
		TypeInfo recordTypeInfo = IWHelper.getTypeInfo(context.getConfiguration());
		// The assert only runs when the JVM has assertions enabled; otherwise a mismatch between
		// the schema and the configured type goes unchecked.
		assert(info.equals(recordTypeInfo));
		// Epoch validation reads partition columns through this inspector, which is built from
		// info, while fieldMap comes from structDatatype's own inspector.
		recordOip = formatUtils.getSettableStructObjectInspector(info);
		errList = new ArrayList<>();
		fieldMap = FormatUtils.getNameToStructFieldMap((SettableStructObjectInspector) structDatatype.getOip());
		// Both error outputs are built on the same context, and the cast needs the context to be a
		// TaskInputOutputContext.
		errDir = new MultipleOutputs((TaskInputOutputContext)context);
		textErrDir = new MultipleOutputs((TaskInputOutputContext)context);
		errTypeInfo = FormatUtils.getErrorTypeInfo();
		context.getConfiguration().set("error.schema.string", errTypeInfo.toString());
		errorOip = formatUtils.getReducerOPOI(errTypeInfo);
		// One error record is created here and reused for every error, with its fields overwritten
		// on each write.
		errorRecord = errorOip.create();
		mongoJobId = context.getConfiguration().get("iw.job.id");
		errorCounter = context.getCounter(TextCrawlMR.ErrorCounters.ERROR_RECORDS);
		errorThreshhold = context.getConfiguration().getLong("error.threshold", -1);
		serde = formatUtils.getSerde();
		key = new LongWritable();
		partitionKey = context.getConfiguration().get("sqoop.opt.milerix.parimarypartition.col");
		inputFileEncoding = context.getConfiguration().get("text.input.encoding", "UTF-8");
		// nextKeyValue reads this list without a null check, so initialize must finish before the
		// first read.
		collectEpochPartitionColumnNames(context.getConfiguration());
	}
	
	private LinkedList<PathElement> getRootPath() {
		return Utils.getRootPath(path, schemaAsArray);
	}
	
	private StructDatatype getDataType(String tableJsonStr) {
		return Utils.getDatatype(tableJsonStr, addAuditCols);
	}
	private LinkedList<PathElement> getPath() {
		return Utils.getPath(tableJson);
	}
	@Override
	public boolean nextKeyValue() throws IOException, InterruptedException {
		// Records still queued are served without moving the inner reader forward, and the key
		// keeps the value it had for the document they came from.
		if (!recordCache.isEmpty()) {
			return true;
		}
		if (recordReader.nextKeyValue() == false) {
			return false;
		}
	    // The counter is checked before this document is converted, so only documents read after
	    // the count passes the threshold get key -1. Their records are still converted and queued.
	    if(errorThreshhold != -1 && errorCounter.getValue() > errorThreshhold) {
	    	key.set(-1);
	    } else {
	    	key.set(recordReader.getCurrentKey().get());
	    }
		BSONObject bson = recordReader.getCurrentValue();
		try {
		    fillCache(bson);
			// Every queued record must hold a valid epoch in each epoch partition column. The
			// first record that fails rejects the whole document through the catch below.
			if(epochPartitionParentColumnNameList.size() > 0 ) {
				Iterator itr = recordCache.iterator();
				while (itr.hasNext())
				{
					Object object = itr.next(); //record
					boolean validEpochPartitioned = validateRecordForEpochPartition(object);
					if (!validEpochPartitioned) {
						throw new RuntimeException("Invalid partition column value,not a epoch format "
								+ String.valueOf(errorEpochObject));
					}
				}
			}
				
			// A document that yields no records still returns true, and getCurrentValue then
			// returns null for it.
			if (recordCache.isEmpty()) {
				LOGGER.debug("bson "+bson+" has no corresponding records");
				key.set(-1);
			}
		} catch (Exception e) {
			// Any partial records from this document are dropped and one null is queued, so the
			// caller sees exactly one value for the failed document. An exception thrown by
			// logErrorRecord escapes this catch.
			key.set(-1);
			recordCache.clear();
			recordCache.add(null);
			logErrorRecord(bson.toString(), e);
		}
		return true;
	}

	/**
	 * Returns false when a value fails validEpochString or when anything throws, for example a
	 * null field value on toString; in that case errorEpochObject stays null. Column names are
	 * lowercased before the field lookup.
	 */
	private boolean validateRecordForEpochPartition(Object value)
	{
		try {
			errorEpochObject = null;
			Iterator itr = epochPartitionParentColumnNameList.iterator();
			while (itr.hasNext())
			{
				String parentColumn= (String)itr.next();
				StructField colField = recordOip.getStructFieldRef(parentColumn.toLowerCase());
				Object epochObject = recordOip.getStructFieldData(value, colField);
				if (!validEpochString(epochObject.toString())) {
					errorEpochObject = epochObject;
					return false;
				}
			}
		}catch (Exception ex)
		{
			return false;
		}
		return true;



	}


	/**
	 * BigDecimal first turns forms such as 1.6E9 into plain digits. When the plain text has a dot
	 * and is longer than 10 characters the dot is removed, so "1600000000.123" (14 characters)
	 * becomes "1600000000123". The result then goes through CrawlHelper.convertToMillis and
	 * Long.parseLong, and any parse failure returns false.
	 */
	public boolean validEpochString(String  epochString) {
		try {
			BigDecimal bigDecimal =  new BigDecimal(String.valueOf(epochString));
			epochString = bigDecimal.toPlainString();
			if(epochString.contains(".") && (epochString.length() > 10))
			{
				epochString = epochString.replace(".","");
			}
			epochString = CrawlHelper.convertToMillis(epochString);
			Long epochLong = Long.parseLong(epochString);
			Date date = new Date(epochLong);
			SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd");
			String dateText = df2.format(date);
			if (dateText == null || dateText.length() <= 0)
				return false;
			return true;
		}catch (Exception ex)
		{

		}
		return false;
	}

	@Override
	public LongWritable getCurrentKey() throws IOException, InterruptedException {
		return key;
	}

	@Override
	public Object getCurrentValue() throws IOException, InterruptedException {
		try {
			return recordCache.removeFirst();
		}catch (NoSuchElementException ex) {
			return null;
		}
	}

	private void logErrorRecord(String json, Exception ex) {
		errorCounter.increment(1);
		errorOip.setStructFieldData(errorRecord, errorOip.getStructFieldRef("error_record"), new Text(json));
		errorOip.setStructFieldData(errorRecord, errorOip.getStructFieldRef("error_message"), new Text(ex.getMessage() == null ? "" : ex.getMessage()));
		errorOip.setStructFieldData(errorRecord, errorOip.getStructFieldRef("iw_job_id"), new Text(mongoJobId));
		errorOip.setStructFieldData(errorRecord, errorOip.getStructFieldRef("file_name"), new Text(filePath));
		try {
			errDir.write("errrecords", NullWritable.get(), serde.serialize(errorRecord, errorOip), "error/" + mongoJobId + "/records");
			textErrDir.write("texterrrecords", NullWritable.get(), json, "error_files/" + mongoJobId + "_" + fileName + "_records");
		} catch (IOException | SerDeException | InterruptedException e) {
			throw new IWException(e);
		}
	}
	
	private String getFileNameFromPath(String path) {
		int slash = path.lastIndexOf("/");
		return path.substring(slash + 1);
	}


	/**
	 * Converts one document into records along rootPath and path. When a watermark column is set
	 * and at least one record exists, the watermark value is extracted from the document root and
	 * written into the first record only, replacing whatever the conversion put in that field.
	 */
	private void fillCache(BSONObject bson) throws java.text.ParseException{
	    List<Object> resultList = Utils.convertToHiveRecords(bson, parser, rootPath, path, structDatatype, formatUtils, fieldMap);
	    if (watermarkColumnKey != null && !resultList.isEmpty()) {
	    	// A one-element path is built from the schema node key, and preProcess resolves its
	    	// datatype from schemaNodeMap.
	    	LinkedList<PathElement> watermarkpath = new LinkedList<>(Arrays.asList(new PathElement(watermarkColumnKey, true)));
	    	Utils.preProcess(schemaNodeMap, watermarkpath);
	    	Datatype columnDatatype = watermarkpath.get(0).getDatatype();
	    	// This local rootPath hides the field of the same name and only locates the watermark
	    	// value.
	    	LinkedList<PathElement> rootPath = Utils.getRootPath(watermarkpath, schemaAsArray, true);
	    	List<Object> extracted = Utils.extractRootRecords(bson, parser, rootPath);
	    	// Only the first extracted value is used. An empty extraction throws here, and
	    	// nextKeyValue then records the document as an error.
	    	Object columnData = Utils.toHivePrimitiveType(extracted.get(0), columnDatatype, parser);
	        SettableStructObjectInspector oip = (SettableStructObjectInspector) structDatatype.getOip();
	    	oip.setStructFieldData(resultList.get(0), fieldMap.get(columnDatatype.getHiveName()), columnData);
	    }
	    recordCache.addAll(resultList);
	}

	@Override
	public float getProgress() throws IOException, InterruptedException {
		return recordReader.getProgress();
	}

	@Override
	public void close() throws IOException {
		recordReader.close();
		try {
			if (errDir != null) {
				errDir.close();
				errDir = null;
			}
		} catch (InterruptedException e) {
			throw new IWException("Error while closing err directory", e);
		}
		try {
			if (textErrDir != null) {
				textErrDir.close();
				textErrDir = null;
			}
		} catch (InterruptedException e) {
			throw new IWException("Error while closing text_err directory", e);
		}
	}
	
	/**
	 * Parses the table JSON again with the MongoDB JSON parser and collects partition_key_column
	 * from each partition_key entry whose is_epoch is true. When a section is missing the list
	 * stays empty, which turns epoch validation in nextKeyValue off.
	 */
	private void collectEpochPartitionColumnNames(Configuration configuration)
	{
		epochPartitionParentColumnNameList = new ArrayList<>();
		String tableJson = configuration.get("sqoop.opt.milerix.table.json", "");
		DBObject dbObject = (DBObject) JSON.parse(tableJson);
		if (dbObject.containsField("ingestion_configuration"))
		{
			DBObject ingestionConfObject = (DBObject) dbObject.get("ingestion_configuration");
			if (ingestionConfObject.containsField("partition_key"))
			{
				BasicDBList partitionKeyCursor = (BasicDBList) ingestionConfObject.get("partition_key");
				if (partitionKeyCursor != null)
				{
					Iterator itr = partitionKeyCursor.iterator();
					while (itr.hasNext()) {
						BasicDBObject partitionKeyObject = (BasicDBObject) itr.next();
						if (partitionKeyObject.containsKey("is_epoch")) {
							// is_epoch must be stored as a boolean; any other type throws a
							// ClassCastException out of initialize.
							if((boolean)partitionKeyObject.get("is_epoch"))
							{
								String parentColumnName = (String)partitionKeyObject.get("partition_key_column");
								epochPartitionParentColumnNameList.add(parentColumnName);
							}
						}
					}

				}
			}
		}

	}


}
