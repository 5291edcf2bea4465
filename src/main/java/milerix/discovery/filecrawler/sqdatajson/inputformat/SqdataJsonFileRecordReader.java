/*
 * Turns a combined split of sqdata JSON change files into Hive struct rows for the configured
 * table schema. initialize reads the table JSON, output formats and error settings from the job
 * configuration, and builds a CombineFileRecordReader that hands each file to the wrapper reader,
 * which yields one row-image JSON per line. nextKeyValue converts each image with fillCache into a
 * Hive row with status flag and source start timestamp and date, and queues it for
 * getCurrentValue. Rows that fail conversion are counted and written to two error outputs, and
 * close shuts the inner reader and both outputs.
 */
package milerix.discovery.filecrawler.sqdatajson.inputformat;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import milerix.discovery.filecrawler.generic.mapreduce.TextCrawlMR;
import milerix.discovery.filecrawler.rest.json.inputformat.RestJsonFileRecordReader;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.filecrawler.Utils;
import milerix.tools.filecrawler.generic.parser.json.AbstractFileDataParser;
import milerix.tools.filecrawler.generic.parser.json.JsonPaserFactory;
import milerix.tools.filecrawler.generic.typedetection.Datatype;
import milerix.tools.filecrawler.generic.typedetection.StructDatatype;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;
import milerix.tools.format.Hdp3WritableUtils;
import milerix.tools.mrcommons.IWHelper;

import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.hadoop.hive.serde2.AbstractSerDe;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.io.DateWritable;
import org.apache.hadoop.hive.serde2.io.TimestampWritable;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.MRJobConfig;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskInputOutputContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileRecordReader;
import org.apache.hadoop.mapreduce.lib.input.CombineFileSplit;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqdataJsonFileRecordReader extends RecordReader<LongWritable, Object> {

    private static final Logger LOGGER = LoggerFactory.getLogger(RestJsonFileRecordReader.class);
    /**
     * Iterates the files of the combined split in turn, creating a
     * SqdataJsonFileRecordReaderWrapper for each one.
     */
    CombineFileRecordReader<LongWritable, Object> recordReader;

    /**
     * Holds at most one row between nextKeyValue and getCurrentValue; a single null entry marks a
     * record that failed conversion.
     */
    private LinkedList<Object> recordCache = new LinkedList<>();
    private AbstractFileDataParser parser;
    private JSONObject tableJson;
    private FormatUtils formatUtils;
    private StructDatatype structDatatype;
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
     * Error count above which keys turn to -1; the default of -1 turns the check off.
     */
    private long errorThreshhold;
    private AbstractSerDe serde;
    /**
     * One LongWritable is reused and overwritten for every record, so callers holding it see its
     * value change.
     */
    private LongWritable key = null;
    private Object value = null;
    private String partitionKey;
    private String inputFileEncoding;
    private Map<String, StructField> fieldMap;
    private String filePath;
    private String fileName;
    private TaskAttemptContext context;

    private SettableStructObjectInspector recordOip = null;
    
    private String dateFormat;
    private String timestampFormat;
    private SimpleDateFormat df ;
    
    private boolean hdp3Support;
    
    private StructField sourceStartTSField;
    private StructField sourceStartDateField;
    private StructField statusFlagField; 
    
    /**
     * Fixed instant substituted for the source start date when the start timestamp value is null.
     */
    private Timestamp epoch;
    /**
     * Parses the record timestamp with the pattern yyyy-MM-dd'T'HH:mm:ss in the JVM default time
     * zone, since no zone is set on it.
     */
    private SimpleDateFormat simpleDateFormat;
    
	@Override
	public void initialize(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
	    df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmXXX");
	    this.context = context;
        

	    // CombineFileRecordReader creates one wrapper per file through a (CombineFileSplit,
	    // TaskAttemptContext, Integer) constructor, which is why the wrapper class has exactly
	    // that signature.
	    recordReader = new CombineFileRecordReader<>((CombineFileSplit) split, context,
                SqdataJsonFileRecordReaderWrapper.class);
        recordReader.initialize(split, context);
        // Starts with the first file of the split; nextKeyValue updates the path and name as the
        // reader moves on to later files.
        this.filePath = ((CombineFileSplit) split).getPath(0).toString();
        this.fileName = getFileNameFromPath(filePath);

        // The parser name defaults to GSON when file.parser is unset.
        this.parser = JsonPaserFactory.getParser(context.getConfiguration().get("file.parser", "GSON"));

        String tableJsonStr = context.getConfiguration().get("sqoop.opt.milerix.table.json");
        try {
            this.tableJson = (JSONObject) new JSONParser().parse(tableJsonStr);
        } catch (ParseException e1) {
            throw new IWException(e1);
        }

        // This flag must be read before the schema is built, because getDataType passes it on. The
        // two format settings that follow must also be set first, since preprocess copies them
        // into DATE and TIMESTAMP columns.
        this.addAuditCols = context.getConfiguration().getBoolean("add.audit.cols", false);

        this.dateFormat = context.getConfiguration().get("sqdata.output.dateformat", "yyyy-MM-dd");
        this.timestampFormat = context.getConfiguration().get("sqdata.output.timestampformat", "yyyy-MM-dd HH:mm:ss");
        this.structDatatype = preprocess(getDataType(tableJsonStr));
        this.formatUtils = FormatUtilsFactory.getFormatUtil(context.getConfiguration());
        TypeInfo info = Utils.toTypeInfo(structDatatype, formatUtils);
        TypeInfo recordTypeInfo = IWHelper.getTypeInfo(context.getConfiguration());
        // Runs only when the JVM has assertions enabled; it checks that the schema built from the
        // table JSON matches the record type in the job configuration.
        assert (info.equals(recordTypeInfo));

        recordOip = formatUtils.getSettableStructObjectInspector(info);
        this.errList = new ArrayList<>();
        this.fieldMap = FormatUtils.getNameToStructFieldMap((SettableStructObjectInspector) structDatatype.getOip());

        // The context must be a TaskInputOutputContext, as a mapper's context is, for these casts
        // to succeed.
        this.errDir = new MultipleOutputs((TaskInputOutputContext<?, ?, ?, ?>) context);
        this.textErrDir = new MultipleOutputs((TaskInputOutputContext<?, ?, ?, ?>) context);
        this.errTypeInfo = FormatUtils.getErrorTypeInfo();
        context.getConfiguration().set("error.schema.string", errTypeInfo.toString());
        this.errorOip = formatUtils.getSettableStructObjectInspector(this.errTypeInfo);
        // One error struct is created here and refilled for every failed record.
        this.errorRecord = errorOip.create();
        this.mongoJobId = context.getConfiguration().get("iw.job.id");
        this.errorCounter = context.getCounter(TextCrawlMR.ErrorCounters.ERROR_RECORDS);

        this.errorThreshhold = context.getConfiguration().getLong("error.threshold", -1);
        this.serde = formatUtils.getSerde();

        this.key = new LongWritable();
        this.partitionKey = context.getConfiguration().get("sqoop.opt.milerix.parimarypartition.col");

        this.inputFileEncoding = context.getConfiguration().get("text.input.encoding", "UTF-8");

        this.hdp3Support = Hdp3WritableUtils.isHdp3();
        // The audit columns are looked up by lowercase name, matching the lowercased schema
        // produced by preprocess.
        this.sourceStartTSField = recordOip.getStructFieldRef("ZIW_SOURCE_START_TIMESTAMP".toLowerCase());
        this.sourceStartDateField = recordOip.getStructFieldRef("ZIW_SOURCE_START_DATE".toLowerCase());
        this.statusFlagField = recordOip.getStructFieldRef("ZIW_STATUS_FLAG".toLowerCase());
        
        this.epoch = new Timestamp(-62135751600000L);
        this.simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	}

	private StructDatatype getDataType(String tableJsonStr) {
        return Utils.getDatatype(tableJsonStr, addAuditCols);
    }

	@Override
	public boolean nextKeyValue() throws IOException, InterruptedException {
	    // A queued row means getCurrentValue has not taken it yet, so the same record is reported
	    // again instead of reading on; getCurrentValue must be called once after each true result.
	    if (!recordCache.isEmpty()) {
            return true;
        }

        if (!recordReader.nextKeyValue()) {
            return false;
        }
        // CombineFileRecordReader stores the path of the file it is reading under MAP_INPUT_FILE;
        // the previous path is the fallback when that key is absent.
        this.filePath = context.getConfiguration().get(MRJobConfig.MAP_INPUT_FILE, filePath);
        this.fileName = getFileNameFromPath(filePath);

        // Once errors exceed the threshold, every later record gets key -1 even if it converts.
        // With a threshold of 5, for example, the record after the sixth error gets -1.
        if (errorThreshhold != -1 && errorCounter.getValue() > errorThreshhold) {
            key.set(-1L);
        } else {
            key.set(recordReader.getCurrentKey().get());
        }
        JSONObject json = (JSONObject) recordReader.getCurrentValue();

        try {
            LOGGER.info("extracted json : " + json.toString());
            fillCache(json);
            if (recordCache.isEmpty()) {
                LOGGER.debug("json " + json + " has no corresponding records");
                key.set(-1L);
            }
        } catch (Exception e) {
            // On any conversion failure the queue holds a single null, so getCurrentValue returns
            // null for this key of -1, and the raw JSON goes to the error outputs.
            key.set(-1L);
            recordCache.clear();
            recordCache.add(null);
            logErrorRecord(json.toString(), e);
        }
        return true;
	}

	@Override
	public LongWritable getCurrentKey() throws IOException, InterruptedException {
		return key;
	}

	@Override
	public Object getCurrentValue() throws IOException, InterruptedException {
	    try {
            // Removing the row is what lets the next nextKeyValue read further; an empty queue
            // gives null instead of an exception.
            return this.recordCache.removeFirst();
        } catch (NoSuchElementException ex) {
            return null;
        }
	}

	private void logErrorRecord(String json, Exception ex) {
        errorCounter.increment(1);
        errorOip.setStructFieldData(errorRecord, errorOip.getStructFieldRef("error_record"), new Text(json));
        errorOip.setStructFieldData(errorRecord, errorOip.getStructFieldRef("error_message"),
                new Text(ex.getMessage() == null ? "" : ex.getMessage()));
        errorOip.setStructFieldData(errorRecord, errorOip.getStructFieldRef("iw_job_id"), new Text(mongoJobId));
        errorOip.setStructFieldData(errorRecord, errorOip.getStructFieldRef("file_name"), new Text(filePath));
        try {
            this.errDir.write("errrecords", NullWritable.get(), serde.serialize(errorRecord, errorOip),
                    "error/" + mongoJobId + "/records");
            this.textErrDir.write("texterrrecords", NullWritable.get(), json,
                    "error_files/" + mongoJobId + "_" + fileName + "_records");
        } catch (IOException | SerDeException | InterruptedException e) {
            throw new IWException(e);
        }
    }

	/**
	 * Keeps the text after the last slash, so a/b/c.json gives c.json; with no slash, lastIndexOf
	 * gives -1 and the whole path is returned.
	 */
	private String getFileNameFromPath(String path) {
        int slash = path.lastIndexOf("/");
        return path.substring(slash + 1);
    }

	/**
	 * Lowercases every column name, keeping the first insertion order. Names that differ only in
	 * case end up as one entry holding the later datatype. DATE and TIMESTAMP columns get a parser
	 * for the configured date and timestamp format.
	 */
	private StructDatatype preprocess(StructDatatype structDatatype) {
        Map<String, Datatype> elements = structDatatype.getElements();
        Map<String, Datatype> elementsNew = new LinkedHashMap<>();
        for (Map.Entry<String, Datatype> entry : elements.entrySet()) {

            String name = entry.getKey();
            Datatype datatype = entry.getValue();

            // The lowercase node name is set on the datatype object itself, so entries of the
            // passed-in StructDatatype are changed in place too.
            datatype.setNodeName(name.toLowerCase());

            if (datatype.getSqlType() == java.sql.Types.DATE) {
                datatype.setHiveName(name.toLowerCase());
                datatype.setFormat(dateFormat);
                DateTimeFormatter joda = DateTimeFormat.forPattern(dateFormat);
                datatype.setDateParser(joda);
                elementsNew.put(name.toLowerCase(), datatype);
                continue;
            }

            if (datatype.getSqlType() == java.sql.Types.TIMESTAMP) {
                datatype.setHiveName(name.toLowerCase());
                datatype.setFormat(timestampFormat);
                DateTimeFormatter joda = DateTimeFormat.forPattern(timestampFormat);
                datatype.setDateParser(joda);
                elementsNew.put(name.toLowerCase(), datatype);
                continue;
            }

            elementsNew.put(name.toLowerCase(), datatype);
        }
        StructDatatype newDt = new StructDatatype(elementsNew);
        newDt.getHiveNameToOrigName();
        Utils.toTypeInfo(newDt, FormatUtilsFactory.getFormatUtil("ORC"));
        return newDt;
    }

    /**
     * Utils.getHiveObject is given a Gson JsonElement, so the json-simple object is reparsed from
     * its text. A missing change_op or timestamp raises a NullPointerException and an unreadable
     * timestamp a ParseException; nextKeyValue catches both and logs the record as an error.
     */
    private void fillCache(Object json) throws java.text.ParseException {
        JsonParser p = new JsonParser();
        JsonElement ele = p.parse(json.toString());
        Object hiveObj = Utils.getHiveObject(ele, structDatatype, parser);
        recordOip.setStructFieldData(hiveObj,statusFlagField,new Text(((JSONObject) json).get("change_op").toString()));
        String timestampString = ((JSONObject) json).get("timestamp").toString();
        // DateFormat.parse reads from the start of the string and ignores any text after the
        // matched pattern, so trailing fractional seconds or a zone suffix have no effect.
        long timestamp = simpleDateFormat.parse(timestampString).getTime();
        setSourceTSFields(hiveObj,timestamp);
        this.recordCache.add(hiveObj);
    }
    
    /**
     * Writes the same millisecond value into the start timestamp field and, as a date, into the
     * start date field. On HDP3 the version-2 writables from Hdp3WritableUtils are used, and
     * otherwise TimestampWritable and DateWritable.
     */
    private void setSourceTSFields(Object row, long timestamp) {
        Object recStartTime = null;
        if (hdp3Support) {
            recStartTime = Hdp3WritableUtils.getTWV2(timestamp);
        } else {
            recStartTime = new TimestampWritable(new Timestamp(timestamp));
        }

        if (hdp3Support) {
            recordOip.setStructFieldData(row, sourceStartTSField, Hdp3WritableUtils.getTWV2(timestamp));
        } else {
            recordOip.setStructFieldData(row, sourceStartTSField, recStartTime);
        }
        if (hdp3Support) {
            recordOip.setStructFieldData(row, sourceStartDateField, Hdp3WritableUtils.getDWV2(
                    recStartTime == null ? epoch.getTime() : Hdp3WritableUtils.getLongFromTWV2(recStartTime)));
        } else {
            recordOip.setStructFieldData(row, sourceStartDateField,
                    new DateWritable(recStartTime == null ? new Date(epoch.getTime())
                            : new Date(((TimestampWritable) recStartTime).getTimestamp().getTime())));
        }
    }
	@Override
	public float getProgress() throws IOException, InterruptedException {
		// Progress comes from the combined reader across all files of the split.
		return recordReader.getProgress();
	}

	@Override
	public void close() throws IOException {
		 // The inner reader is closed before the outputs; setting each output to null makes a
		 // repeated close skip it.
		 recordReader.close();
	        try {
	            if (this.errDir != null) {
	                this.errDir.close();
	                this.errDir = null;
	            }
	        } catch (InterruptedException e) {
	            throw new IWException("Error while closing err directory", e);
	        }

	        try {
	            if (this.textErrDir != null) {
	                this.textErrDir.close();
	                this.textErrDir = null;
	            }
	        } catch (InterruptedException e) {
	            throw new IWException("Error while closing text_err directory", e);
	        }
	}

}
