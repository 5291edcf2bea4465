/*
 * Reads JSON change records from a combined split and turns each into a Hive struct row for the
 * configured table, sending rows that fail to convert to error outputs. initialize reads the table
 * schema JSON from the configuration, builds the struct datatype and object inspectors, and opens
 * a per-file inner reader through CombineFileRecordReader. nextKeyValue pulls one JSONObject from
 * the inner reader, converts it in fillCache into recordCache, and getCurrentValue drains that
 * cache one entry per call. A key of -1 marks a row that carries no usable data, and close must
 * run to close the inner reader and both error outputs.
 */
package milerix.discovery.filecrawler.generic.sqdatajson.inputformat;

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
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.hadoop.conf.Configuration;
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
     * Inner reader that walks the files of the combined split one at a time, each through a
     * SqdataJsonFileRecordReaderWrapper; it supplies the raw JSONObject values, the keys and the
     * progress.
     */
    CombineFileRecordReader<LongWritable, Object> recordReader;

    /**
     * Converted rows waiting to be handed out: nextKeyValue reports true while this is non-empty
     * and getCurrentValue removes its head, so a null entry stands for a record that failed.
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
     * A value of -1 turns off the threshold check in nextKeyValue.
     */
    private long errorThreshhold;
    private AbstractSerDe serde;
    /**
     * One instance reused for every record; holds the inner reader's key, or -1 when the error
     * threshold is passed or the record failed.
     */
    private LongWritable key = null;
    private Object value = null;
    private String partitionKey;
    private String inputFileEncoding;
    private Map<String, StructField> fieldMap;
    private String filePath;
    private String fileName;
    private Configuration conf;

    @Override
    public void initialize(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {

        df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmXXX");

        recordReader = new CombineFileRecordReader<>((CombineFileSplit) split, context, SqdataJsonFileRecordReaderWrapper.class);
        recordReader.initialize(split, context);
        conf = context.getConfiguration();
        // The path starts as the split's first file and is updated to the file being read when an
        // error record is written.
        filePath = ((CombineFileSplit) split).getPath(0).toString();
        fileName = getFileNameFromPath(filePath);
        // Parser for the JSON data values, chosen by the "file.parser" setting with "GSON" as the
        // default.
        parser = JsonPaserFactory.getParser(context.getConfiguration().get("file.parser", "GSON"));
        String tableJsonStr = context.getConfiguration().get("sqoop.opt.milerix.table.json");
        try {
            // The table JSON must be valid; a parse failure is rethrown as IWException and stops
            // the task.
            tableJson = (JSONObject) new JSONParser().parse(tableJsonStr);
        } catch (ParseException e) {
            throw new IWException(e);
        }
        addAuditCols = context.getConfiguration().getBoolean("add.audit.cols", false);
        // Both formats must be read before preprocess on the next lines, because preprocess copies
        // them into every DATE and TIMESTAMP column.
        dateFormat=context.getConfiguration().get("sqdata.output.dateformat", "yyyy-MM-dd");
        timestampFormat=context.getConfiguration().get("sqdata.output.timestampformat", "yyyy-MM-dd HH:mm:ss");
        structDatatype = preprocess(getDataType(tableJsonStr));
        formatUtils = FormatUtilsFactory.getFormatUtil(context.getConfiguration());
        TypeInfo info = Utils.toTypeInfo(structDatatype, formatUtils);
        TypeInfo recordTypeInfo = IWHelper.getTypeInfo(context.getConfiguration());
        assert (info.equals(recordTypeInfo));
        recordOip = formatUtils.getSettableStructObjectInspector(info);
        errList = new ArrayList<>();
        fieldMap = FormatUtils.getNameToStructFieldMap((SettableStructObjectInspector) structDatatype.getOip());
        errDir = new MultipleOutputs((TaskInputOutputContext) context);
        textErrDir = new MultipleOutputs((TaskInputOutputContext) context);

        errTypeInfo = FormatUtils.getErrorTypeInfo();
        // Publishes the error schema into the configuration before the error struct is created.
        context.getConfiguration().set("error.schema.string", errTypeInfo.toString());
        errorOip = formatUtils.getSettableStructObjectInspector(errTypeInfo);
        errorRecord = errorOip.create();

        mongoJobId = context.getConfiguration().get("iw.job.id");
        errorCounter = context.getCounter(TextCrawlMR.ErrorCounters.ERROR_RECORDS);
        errorThreshhold = context.getConfiguration().getLong("error.threshold", -1);
        serde = formatUtils.getSerde();
        key = new LongWritable();
        this.partitionKey = context.getConfiguration().get("sqoop.opt.milerix.parimarypartition.col");

        inputFileEncoding = context.getConfiguration().get("text.input.encoding", "UTF-8");
        hdp3Support = Hdp3WritableUtils.isHdp3();
        // preprocess lowercases every column name, so the audit columns are looked up in lowercase
        // too.
        sourceStartTSField= recordOip.getStructFieldRef("ZIW_SOURCE_START_TIMESTAMP".toLowerCase());
        sourceStartDateField= recordOip.getStructFieldRef("ZIW_SOURCE_START_DATE".toLowerCase());
        statusFlagField= recordOip.getStructFieldRef("ZIW_STATUS_FLAG".toLowerCase());
        epoch = new Timestamp(-62135751600000L);
        // Pattern for each input record's "timestamp" field; no time zone is set, so
        // SimpleDateFormat uses the JVM default zone.
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    }

    private StructDatatype getDataType(String tableJsonStr) {
        return Utils.getDatatype(tableJsonStr, addAuditCols);
    }

    @Override
    public boolean nextKeyValue() throws IOException, InterruptedException {
        // A row still cached, for example when getCurrentValue was not called, is reported again
        // without consuming more input.
        if (!recordCache.isEmpty())
            return true;
        if (!recordReader.nextKeyValue())
            return false;
        // Past the threshold the record is still converted but its key becomes -1; with a
        // threshold of 10, a counter of 11 gives -1 while a counter of 10 keeps the real key.
        if ((errorThreshhold != -1) && (errorCounter.getValue() > errorThreshhold)) {
            key.set(-1);
        } else {
            key.set(recordReader.getCurrentKey().get());
        }
        JSONObject json = (JSONObject) recordReader.getCurrentValue();
        try {
            // fill record cache with the values from json.
            LOGGER.info("extracted json : " + json.toString());
            fillCache(json);
            if (recordCache.isEmpty()) {
                LOGGER.debug("json " + json + " has no corresponding records");
                key.set(-1);
            }
        } catch (Exception e) {
            // On failure the cache holds a single null, so the caller gets a null value with key
            // -1, and the raw JSON goes to the error outputs.
            key.set(-1);
            recordCache.clear();
            recordCache.add(null);
            logErrorRecord(json.toString(), e);
        }
        // True is returned for failed records as well, so reading goes on with the next JSON.
        return true;
    }

    @Override
    public LongWritable getCurrentKey() throws IOException, InterruptedException {
        return key;
    }

    @Override
    public Object getCurrentValue() throws IOException, InterruptedException {
        try {
            // An empty cache yields null instead of an exception.
            return recordCache.removeFirst();
        } catch (NoSuchElementException ex) {
            return null;
        }
    }

    private void logErrorRecord(String json, Exception ex) {
        // Takes the current file from "mapreduce.map.input.file", keeping the previous path if the
        // setting is absent.
        filePath = conf.get("mapreduce.map.input.file", filePath);
        fileName = getFileNameFromPath(filePath);
        // This counter is the value nextKeyValue compares against the error threshold.
        errorCounter.increment(1);
        errorOip.setStructFieldData(errorRecord, errorOip.getStructFieldRef("error_record"), new Text(json));
        // A null exception message is stored as an empty string.
        errorOip.setStructFieldData(errorRecord, errorOip.getStructFieldRef("error_message"), new Text(ex.getMessage() == null ? "" : ex.getMessage()));
        errorOip.setStructFieldData(errorRecord, errorOip.getStructFieldRef("iw_job_id"), new Text(mongoJobId));
        errorOip.setStructFieldData(errorRecord, errorOip.getStructFieldRef("file_name"), new Text(filePath));

        try {
            errDir.write("errrecords", NullWritable.get(), serde.serialize(errorRecord, errorOip), constructPartitionValue("error/", "/records"));
            textErrDir.write("texterrrecords", NullWritable.get(), json, constructPartitionValue("error_files/", "_" + fileName + "_records"));
        } catch (IOException | SerDeException | InterruptedException e) {
            throw new IWException(e);
        }
    }

    /**
     * Concatenates prefix, job id and suffix; ("error/", "/records") with job id J gives
     * "error/J/records".
     */
    private String constructPartitionValue(String partitionName, String errType) {
        return new StringBuilder().append(partitionName).append(mongoJobId).append(errType).toString();
    }
    private String dateFormat;
    private String timestampFormat;
    private SimpleDateFormat df;
    private boolean hdp3Support;
    private SettableStructObjectInspector recordOip = null;
    private StructField sourceStartTSField;
    private StructField sourceStartDateField;
    private StructField statusFlagField;
    private Timestamp epoch;
    private SimpleDateFormat simpleDateFormat;

    private String getFileNameFromPath(String path) {
        // With no slash, lastIndexOf returns -1 and the whole path is kept; "/data/in/a.json"
        // gives "a.json".
        int slash = path.lastIndexOf("/");
        return path.substring(slash + 1);
    }

    /**
     * Rebuilds the schema under lowercased column names in the original order, changing the
     * existing Datatype objects in place; names that differ only by case fall onto one key, where
     * the later column replaces the earlier value at the earlier position.
     */
    private StructDatatype preprocess(StructDatatype structDatatype) {
        Map<String, Datatype> elements = structDatatype.getElements();
        Map<String, Datatype> elementsNew = new LinkedHashMap<>();

        for (Map.Entry<String, Datatype> entry : elements.entrySet()) {
            String name = entry.getKey();
            Datatype datatype = entry.getValue();
            datatype.setNodeName(name.toLowerCase());
            // DATE and TIMESTAMP columns both get a lowercased Hive name, and a parser for the
            // configured date or timestamp format.
            if (datatype.getSqlType() == Types.DATE) {
                datatype.setHiveName(name.toLowerCase());
                datatype.setFormat(dateFormat);
                // DateTimeFormat.forPattern throws IllegalArgumentException on an invalid pattern,
                // which makes initialize fail.
                DateTimeFormatter joda = DateTimeFormat.forPattern(dateFormat);
                datatype.setDateParser(joda);
                elementsNew.put(name.toLowerCase(), datatype);
            } else if (datatype.getSqlType() == Types.TIMESTAMP) {
                datatype.setHiveName(name.toLowerCase());
                datatype.setFormat(timestampFormat);
                DateTimeFormatter joda = DateTimeFormat.forPattern(timestampFormat);
                datatype.setDateParser(joda);
                elementsNew.put(name.toLowerCase(), datatype);
            } else {
                elementsNew.put(name.toLowerCase(), datatype);
            }
        }
        StructDatatype newDt = new StructDatatype(elementsNew);
        newDt.getHiveNameToOrigName();
        Utils.toTypeInfo(newDt, FormatUtilsFactory.getFormatUtil("ORC"));
        return newDt;
    }

    /**
     * The whole JSON goes through Gson and Utils.getHiveObject against the schema, then the status
     * flag is taken from "change_op" and the source start time from "timestamp". If either field
     * is missing, get returns null and toString throws, which nextKeyValue turns into an error
     * record.
     */
    private void fillCache(Object json) throws java.text.ParseException {
        JsonParser p = new JsonParser();
        JsonElement ele = p.parse(json.toString());
        Object hiveObj = Utils.getHiveObject(ele, structDatatype, parser);

        recordOip.setStructFieldData(hiveObj,statusFlagField,new Text(((JSONObject) json).get("change_op").toString()));
        String timestampString = ((JSONObject) json).get("timestamp").toString();
        // DateFormat.parse reads from the start of the text and ignores anything after the
        // seconds, such as fractions or an offset.
        long timestamp = simpleDateFormat.parse(timestampString).getTime();
        setSourceTSFields(hiveObj, timestamp);
        recordCache.add(hiveObj);
    }

    /**
     * Fills both source-start audit columns from one millisecond value: the timestamp column gets
     * the instant and the date column the same instant as a date. HDP 3 uses the Hdp3WritableUtils
     * writables, and other versions use TimestampWritable and DateWritable.
     */
    private void setSourceTSFields(Object row, long timestamp) {
        Object recStartTime = null;
        if(hdp3Support){
            recStartTime = Hdp3WritableUtils.getTWV2(timestamp);
        }
        else{
            recStartTime = new TimestampWritable(new Timestamp(timestamp));
        }

        if(hdp3Support) {
            recordOip.setStructFieldData(row,
                    sourceStartTSField,
                    Hdp3WritableUtils.getTWV2(timestamp));
        }else {
            recordOip.setStructFieldData(row,
                    sourceStartTSField,
                    recStartTime);
        }
        if(hdp3Support) {
            recordOip.setStructFieldData(row,
                    sourceStartDateField,
                    Hdp3WritableUtils.getDWV2(recStartTime == null ? epoch.getTime() :
                            Hdp3WritableUtils.getLongFromTWV2(recStartTime)));
        }else {
            recordOip.setStructFieldData(row,
                    sourceStartDateField,
                    new DateWritable(recStartTime == null ? new Date(epoch.getTime()) :
                            new Date(((TimestampWritable) recStartTime).getTimestamp().getTime())));
        }
    }

    /**
     * Progress is taken from the inner reader, which moves across the files of the split.
     */
    @Override
    public float getProgress() throws IOException, InterruptedException {
        return recordReader.getProgress();
    }

    @Override
    public void close() throws IOException {
        // The inner reader is closed first; each output is then set to null so that a second close
        // skips it.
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


}
