/*
 * Converts JSON objects read from a combined split into Hive struct rows for a map task.
 * initialize builds a CombineFileRecordReader that opens one wrapper reader per file, then derives
 * the row type, object inspectors, error schema, error counter and epoch partition columns from
 * the table JSON in the configuration. nextKeyValue takes one JSON object from that delegate,
 * converts it into recordCache and checks its epoch partition columns, and getCurrentValue then
 * removes the row from the cache. A failed object is written to two MultipleOutputs error streams
 * and surfaces as a null value under key -1. close shuts the delegate and both outputs.
 */
package milerix.discovery.filecrawler.rest.json.inputformat;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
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
import milerix.tools.filecrawler.generic.typedetection.StructDatatype;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;
import milerix.tools.mrcommons.IWHelper;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.hadoop.conf.Configuration;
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
import org.apache.hadoop.mapreduce.lib.input.CombineFileRecordReader;
import org.apache.hadoop.mapreduce.lib.input.CombineFileSplit;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestJsonFileRecordReader extends RecordReader<LongWritable, Object> {
    private static final Logger LOGGER = LoggerFactory.getLogger(RestJsonFileRecordReader.class);
    /**
     * Delegate that walks the files of the combined split in turn, creating a
     * RestJsonFileRecordReaderWrapper for each.
     */
    CombineFileRecordReader<LongWritable, Object> recordReader;
    /**
     * Holds converted rows between nextKeyValue and getCurrentValue; each input object adds one
     * entry, either the converted row or null on error.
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
     * A value of -1 turns the threshold check off.
     */
    private long errorThreshhold;
    private AbstractSerDe serde;
    /**
     * Reused for every row; it carries the delegate's key, or -1 when the row failed or the error
     * threshold has been passed.
     */
    private LongWritable key = null;
    private Object value = null;
    private String partitionKey;
    private String inputFileEncoding;
    private Map<String, StructField> fieldMap;
    private String filePath;
    private String fileName;
    private Configuration conf;
    /**
     * Columns whose partition_key entry in the table JSON has is_epoch set to true.
     */
    private List<String> epochPartitionParentColumnNameList;
    private SettableStructObjectInspector recordOip = null;
    /**
     * Last epoch column value examined, quoted in the validation error message.
     */
    private Object errorEpochObject;
    private boolean maintainColumnOrder;
    private boolean shouldChangeSchema;

    @Override
    public void initialize(InputSplit split, final TaskAttemptContext context) throws IOException, InterruptedException {
        // CombineFileRecordReader instantiates the wrapper class reflectively through its
        // (CombineFileSplit, TaskAttemptContext, Integer) constructor.
        recordReader = new CombineFileRecordReader<>((CombineFileSplit) split, context, RestJsonFileRecordReaderWrapper.class);
        recordReader.initialize(split, context);
        conf = context.getConfiguration();
        // The path starts as the split's first file and is updated to the file being read when an
        // error row is written.
        filePath = ((CombineFileSplit) split).getPath(0).toString();
        fileName = getFileNameFromPath(filePath);
        // The parser implementation comes from file.parser and defaults to GSON.
        parser = JsonPaserFactory.getParser(context.getConfiguration().get("file.parser", "GSON"));
        String tableJsonStr = context.getConfiguration().get("sqoop.opt.milerix.table.json");
        try {
            // A table JSON that fails to parse aborts initialization wrapped in IWException.
            tableJson = (JSONObject) new JSONParser().parse(tableJsonStr);
        } catch (ParseException e) {
            throw new IWException(e);
        }

        // Must be read before getDataType, which branches on this flag.
        maintainColumnOrder = context.getConfiguration().getBoolean("MAINTAIN_COLUMN_ORDER",false);
        shouldChangeSchema = context.getConfiguration().getBoolean("BRING_SCHEMA_CHANGES",false);


        // Also has to be set before getDataType, which passes it to both type builders.
        addAuditCols = context.getConfiguration().getBoolean("add.audit.cols", false);
        structDatatype = getDataType(tableJsonStr);
        formatUtils = FormatUtilsFactory.getFormatUtil(context.getConfiguration());

        TypeInfo info = Utils.toTypeInfo(structDatatype, formatUtils);
        TypeInfo recordTypeInfo = IWHelper.getTypeInfo(context.getConfiguration());

        // Only checked when the JVM runs with assertions enabled; otherwise the configured record
        // type is not compared.
        assert info.equals(recordTypeInfo);
        // Inspector for converted rows, used to read the epoch partition columns during
        // validation.
        recordOip = formatUtils.getSettableStructObjectInspector(info);

        errList = new ArrayList<>();

        fieldMap = FormatUtils.getNameToStructFieldMap((SettableStructObjectInspector) structDatatype.getOip());


        // Both casts require the context to be a TaskInputOutputContext, which MultipleOutputs
        // needs in order to write side files.
        errDir = new MultipleOutputs((TaskInputOutputContext) context);
        textErrDir = new MultipleOutputs((TaskInputOutputContext) context);

		// error directory configuration

        errTypeInfo = FormatUtils.getErrorTypeInfo();
        // Publishes the error row schema in the task configuration.
        context.getConfiguration().set("error.schema.string", errTypeInfo.toString());

        // One error struct is created here and reused; logErrorRecord overwrites its fields for
        // each failed object.
        errorOip = formatUtils.getReducerOPOI(errTypeInfo);
        errorRecord = errorOip.create();

        mongoJobId = context.getConfiguration().get("iw.job.id");
        errorCounter = context.getCounter(TextCrawlMR.ErrorCounters.ERROR_RECORDS);
        // Defaults to -1, which turns the threshold check off.
        errorThreshhold = context.getConfiguration().getLong("error.threshold", -1);

        serde = formatUtils.getSerde();

        key = new LongWritable();
        partitionKey = context.getConfiguration().get("sqoop.opt.milerix.parimarypartition.col");

        inputFileEncoding = context.getConfiguration().get("text.input.encoding", "UTF-8");

        // Parses the table JSON a second time, with the MongoDB parser, to find epoch partition
        // columns.
        collectEpochPartitionColumnNames(context.getConfiguration());
    }

    private StructDatatype getDataType(String tableJsonStr) {
        // Picks one of two Utils type builders according to MAINTAIN_COLUMN_ORDER.
        if (maintainColumnOrder) {
            return Utils.getDataTypeWithOrderIntact(tableJsonStr, addAuditCols);
        }
        return Utils.getDatatype(tableJsonStr, addAuditCols);
    }

    @Override
    public boolean nextKeyValue() throws IOException, InterruptedException {

        // A converted row is still waiting, so no new object is read until getCurrentValue removes
        // it.
        if (!recordCache.isEmpty()) {
            return true;
        }

        // The delegate has run out of objects across every file in the split.
        if (!recordReader.nextKeyValue()) {
            return false;
        }

        // Once the counter passes the threshold every later row gets key -1; with threshold 10, a
        // count of 10 still keeps the real key and a count of 11 does not.
        if (errorThreshhold != -1 && errorCounter.getValue() > errorThreshhold) {
            key.set(-1);
        } else {
            key.set(recordReader.getCurrentKey().get());
        }

        // Values from the per-file reader are org.json objects, as returned by
        // CustomRestJsonFileRecordReader.getCurrentValue.
        org.json.JSONObject json = (org.json.JSONObject) recordReader.getCurrentValue();

        try {
            fillCache(json);

            // Validation runs only when at least one epoch partition column is configured.
            if (epochPartitionParentColumnNameList.size() > 0) {
                for (Object object : recordCache) {
                    boolean validEpochPartitioned = validateRecordForEpochPartition(object);
                    if (!validEpochPartitioned) {
                        // One invalid epoch value turns the whole object into an error record.
                        throw new RuntimeException("Invalid partition column value," +
                                "not a epoch format " + String.valueOf(errorEpochObject));
                    }
                }
            }

        } catch (Exception e) {
            // On any failure the cache holds a single null, so the caller gets key -1 with a null
            // value and the next call moves on to a new object.
            key.set(-1);
            recordCache.clear();
            recordCache.add(null);
            logErrorRecord(json.toString(), e);
        }

        if (recordCache.isEmpty()) {
            LOGGER.debug("json " + json + " has no corresponding records");
            key.set(-1);
        }

        // Returns true after every object read, including failed ones, so an error never ends the
        // input early.
        return true;
    }

    /**
     * Fetches each epoch column from the converted row and tests it with validEpochString; any
     * exception, such as a missing field or a null value failing at toString, counts as invalid.
     */
    private boolean validateRecordForEpochPartition(Object value) {
        Object epochObject;
        errorEpochObject = null;
        try {
            for (String s : epochPartitionParentColumnNameList) {
                StructField colField = recordOip.getStructFieldRef(s.toLowerCase());
                epochObject = recordOip.getStructFieldData(value, colField);
                errorEpochObject = epochObject;
                if (!validEpochString(epochObject.toString())) {
                    errorEpochObject = epochObject;
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;

    }

    /**
     * method to validate the epoch string formed using BigDecimal
     */
    public boolean validEpochString(String epochString) {
        // A value passes only if it parses as a BigDecimal, is normalised, goes through
        // CrawlHelper.convertToMillis, and then parses as a long; for example "1.6E9" becomes the
        // plain string "1600000000" before conversion.
        try {
            BigDecimal bigDecimal = new BigDecimal(String.valueOf(epochString));
            epochString = bigDecimal.toPlainString();
            // Only plain strings longer than 10 characters lose their decimal point, so
            // "1600000000.5" becomes "16000000005" while "12345.6" keeps its point.
            if (epochString.contains(".")) {
                /**
                 *  epoch seconds with decimal at end of seconds
                 *  epoch seconds with decimal
                 */
                if (epochString.length() > 10) {
                    epochString = epochString.replace(".", "");
                }
            }

            epochString = CrawlHelper.convertToMillis(epochString);

            // A string that is not an integer throws NumberFormatException here and is reported as
            // invalid.
            Long epochLong = Long.parseLong(epochString);

            Date date = new Date(epochLong);

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

            String formatted = simpleDateFormat.format(date);

            // Formatting a Date with this pattern always yields a non-empty string, so the result
            // depends on the earlier parse steps.
            if (formatted != null && formatted.length() > 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public LongWritable getCurrentKey() throws IOException, InterruptedException {
        // Returns the shared key instance, which the next nextKeyValue call overwrites.
        return key;
    }

    @Override
    public Object getCurrentValue() throws IOException, InterruptedException {
        try {
            // Returns null when the cache is empty or when the error path queued null.
            return recordCache.removeFirst();
        } catch (NoSuchElementException ex) {
            return null;
        }

    }

    private void logErrorRecord(String json, Exception ex) {
        // Uses the current input file from mapreduce.map.input.file when it is set, otherwise the
        // last known path.
        filePath = conf.get("mapreduce.map.input.file", filePath);
        fileName = getFileNameFromPath(filePath);
        // This counter is what nextKeyValue compares against the error threshold.
        errorCounter.increment(1);
        errorOip.setStructFieldData(errorRecord, errorOip.getStructFieldRef("error_record"), new Text(json));
        errorOip.setStructFieldData(errorRecord, errorOip.getStructFieldRef("error_message"),
                new Text(ex.getMessage() == null ? "" : ex.getMessage()));
        errorOip.setStructFieldData(errorRecord, errorOip.getStructFieldRef("iw_job_id"), new Text(mongoJobId));
        errorOip.setStructFieldData(errorRecord, errorOip.getStructFieldRef("file_name"), new Text(filePath));

        try {
            // The serialized error row goes to named output errrecords under
            // error/<jobId>/records, and the raw JSON text goes to texterrrecords under
            // error_files/<jobId>_<fileName>_records; a failure in either write aborts the task.
            errDir.write("errrecords", NullWritable.get(), serde.serialize(errorRecord, errorOip),
                    "error/" + mongoJobId + "/records");

            textErrDir.write("texterrrecords", NullWritable.get(), json, "error_files/" + mongoJobId + "_"
                    + fileName + "_records");

        } catch (IOException | SerDeException | InterruptedException e) {
            throw new IWException(e);
        }
    }

    private String getFileNameFromPath(String path) {
        // With no slash, lastIndexOf returns -1 and the whole string is kept; "a/b/c.json" gives
        // "c.json".
        int slash = path.lastIndexOf("/");
        return path.substring(slash + 1);
    }

    private void fillCache(Object json) throws java.text.ParseException {
        // The org.json text is parsed again with Gson, and Utils maps the element onto
        // structDatatype; conversion errors propagate to the catch in nextKeyValue.
        JsonParser p = new JsonParser();
        JsonElement ele = p.parse(json.toString());
        Object hiveObj = Utils.getHiveObject(ele, structDatatype, parser);
        recordCache.add(hiveObj);
    }

    @Override
    public float getProgress() throws IOException, InterruptedException {
        // Progress comes from the delegate, which covers every file in the split.
        return recordReader.getProgress();
    }

    @Override
    public void close() throws IOException {
        // Each output is closed and then nulled, so a second close call skips them.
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
     * Builds the epoch column list from ingestion_configuration.partition_key in the table JSON;
     * entries without is_epoch are skipped, and a non-Boolean is_epoch throws ClassCastException
     * during initialize.
     */
    private void collectEpochPartitionColumnNames(Configuration configuration) {
        epochPartitionParentColumnNameList = new ArrayList<>();
        String tableJson = configuration.get("sqoop.opt.milerix.table.json", "");
        DBObject dbObject = (DBObject) JSON.parse(tableJson);
        if (dbObject.containsField("ingestion_configuration")) {
            DBObject ingestionConfObject = (DBObject) dbObject.get("ingestion_configuration");
            boolean isEpoch;
            if (ingestionConfObject.containsField("partition_key")) {
                BasicDBList partitionKeyCursor = (BasicDBList) ingestionConfObject.get("partition_key");
                if (partitionKeyCursor != null) {
                    for (Object object : partitionKeyCursor) {
                        BasicDBObject partitionKeyObject = (BasicDBObject) object;
                        if (partitionKeyObject.containsKey("is_epoch")) {
                            isEpoch = (Boolean) partitionKeyObject.get("is_epoch");
                            if (isEpoch) {
                                String parentColumnName = (String) partitionKeyObject.get("partition_key_column");
                                epochPartitionParentColumnNameList.add(parentColumnName);
                            }
                        }
                    }
                }
            }
        }
    }

}
