/*
 * Turns each raw value from a combined split, either a whole file or one text line, into zero or
 * more Hive struct records for the mapper. initialize must run first: it builds the underlying
 * CombineFileRecordReader, derives the path, root path and struct type from the table JSON in the
 * configuration, and prepares the error outputs and counter. nextKeyValue refills recordCache from
 * the next raw value only once the cache is drained. getCurrentValue removes one cached record per
 * call, so all records from one raw value share its key. Values that fail conversion or epoch
 * checks become one null value with key -1 and go to the error outputs.
 */
package milerix.discovery.filecrawler.generic.json.inputformat;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import milerix.discovery.filecrawler.generic.CrawlHelperFactory;
import milerix.discovery.filecrawler.generic.mapreduce.TextCrawlMR;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.filecrawler.Utils;
import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.filecrawler.generic.parser.json.AbstractFileDataParser;
import milerix.tools.filecrawler.generic.parser.json.JsonPaserFactory;
import milerix.tools.filecrawler.generic.typedetection.PathElement;
import milerix.tools.filecrawler.generic.typedetection.StructDatatype;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;
import milerix.tools.mrcommons.IWHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Reads records from an input split representing a semi structured JSON text file.
 *  Converts a text line (or whole) in the JSON file to Hive Records.
 *  The tricky part is the 'struct' columns (type-2 columns) in the Source
 *  table metadata. The path in the 'struct' columns can contain 'arrays' at multiple places.
 *  The depth of the path is arbitrary (based on the deepest level of nesting in Json object,
 *  well, the max depth is bound by the max record size). A Cartesian product is taken to fill up any
 *  arrays in the path and then records are generated corresponding to all the paths in the
 *  Cartesian product. Sample struct column: [if colname is  'parent' schemaPath is:
 *  'self.userdetails.hometown' (assume userdetails is a map or struct)]:
 *  parent(struct): {
 *                     self (optional): {
 *                                        userdetails(struct): {
 *                                                              hometown(string)
 *                                                             }
 *                                   }
 *  };
 */
public class SemiStructuredFileRecordReader extends RecordReader<LongWritable, Object> {
    private static final Logger LOGGER = LoggerFactory.getLogger(SemiStructuredFileRecordReader.class);
    /**
     * Yields the raw LongWritable/Text pairs from the files of the combined split; all parsing
     * here works on its current value.
     */
    CombineFileRecordReader<LongWritable,Text> recordReader;
    /**
     * Records converted from the current raw value and not yet handed out; a single null entry
     * stands for a rejected value.
     */
    private LinkedList<Object> recordCache = new LinkedList<>();
    private  AbstractFileDataParser parser;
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
    /**
     * Created once in initialize and overwritten for every error before being serialized, so it
     * only ever holds the latest error.
     */
    private Object errorRecord;
    private String mongoJobId;
    /**
     * Counts records logged as errors in this task; nextKeyValue compares it with errorThreshhold.
     */
    private Counter errorCounter;
    private long errorThreshhold;
    private AbstractSerDe serde;
    /**
     * One instance is reused for every record; it is changed in place rather than replaced.
     */
    private LongWritable key= null;
    private Object value = null;
    private String partitionKey;
    private String inputFileEncoding;
    private Map<String, StructField> fieldMap;
    private String filePath;
    private String fileName;
    /**
     * Each listed column must hold an epoch value in every record; an empty list means no epoch
     * check is made.
     */
    private List<String> epochPartitionParentColumnNameList;
    private SettableStructObjectInspector recordOip = null;
    /**
     * The last value examined by the epoch check, kept only for the exception message.
     */
    private Object errorEpochObject;
    private Configuration configuration;

    @Override
    public void initialize(InputSplit inputSplit, TaskAttemptContext taskAttemptContext) throws
            IOException, InterruptedException {
        // whole.file defaults to true, so a job without the setting reads whole files and must
        // supply a CombineFileSplit.
        boolean wholeFile = taskAttemptContext.getConfiguration().getBoolean("whole.file", true);
        String format = taskAttemptContext.getConfiguration().get("file.type", "");
        CrawlHelperFactory.getCrawlHelper(format, wholeFile?"file":"line");
        if (wholeFile) {
            if (inputSplit instanceof CombineFileSplit) {
                // In whole-file mode the per-file reader class comes from record.reader.class.
                recordReader = new CombineFileRecordReader((CombineFileSplit) inputSplit, taskAttemptContext,
                        (Class<? extends RecordReader<LongWritable, Text>>) taskAttemptContext.getConfiguration().getClass("record.reader.class", RecordReader.class));
            } else {
                throw new IllegalArgumentException("split must be a CombineFileSplit");
            }
        } else {
            // Line mode ignores record.reader.class and always reads with TextRecordReaderWrapper.
            recordReader = new CombineFileRecordReader((CombineFileSplit) inputSplit, taskAttemptContext, TextRecordReaderWrapper.class);
        }
        this.configuration = taskAttemptContext.getConfiguration();
        this.filePath = taskAttemptContext.getConfiguration().get("mapreduce.map.input.file");
        this.fileName = getFileNameFromPath(this.filePath);
        // The combined reader is created above but only initialized here, with the same split and
        // context, before any nextKeyValue call.
        this.recordReader.initialize(inputSplit, taskAttemptContext);
        this.parser = JsonPaserFactory.getParser(taskAttemptContext.getConfiguration().get("file.parser", "GSON"));
        String tableJsonStr = taskAttemptContext.getConfiguration().get("sqoop.opt.milerix.table.json");
        JSONParser mdetailsParser = new JSONParser();
        try {
            // A table JSON that fails to parse stops the task with an IWException wrapping the
            // parse error.
            this.tableJson =(JSONObject)mdetailsParser.parse(tableJsonStr);
        } catch (ParseException e) {
            throw new IWException(e);
        }
        // The schema must sit under ingestion_configuration.json_schema; checkKeyAndGet is applied
        // at both levels.
        this.schemaAsArray = (JSONArray) Utils.checkKeyAndGet((JSONObject) Utils.checkKeyAndGet(tableJson,
                "ingestion_configuration"), "json_schema");
        // path has to be computed before rootPath, which is derived from it and the schema array.
        this.path = getPath();
        this.rootPath = getRootPath();
        // addAuditCols must be read before getDataType, which uses it to build the struct type.
        this.addAuditCols = taskAttemptContext.getConfiguration().getBoolean("add.audit.cols", false);
        this.structDatatype = getDataType(tableJsonStr);
        this.formatUtils = FormatUtilsFactory.getFormatUtil(taskAttemptContext.getConfiguration());
        /** Make sure the type of data obtained by interpreting
         * the schema from table.json matches the type used
         * in the mapper.
         */
        TypeInfo info = Utils.toTypeInfo(structDatatype, formatUtils);
        TypeInfo recordTypeInfo = IWHelper.getTypeInfo(taskAttemptContext.getConfiguration());
        // This check runs only when the JVM is started with assertions enabled.
        assert info.equals(recordTypeInfo);
        this.recordOip = formatUtils.getSettableStructObjectInspector(info);
        this.errList = new ArrayList<>();
        this.fieldMap = FormatUtils.getNameToStructFieldMap((SettableStructObjectInspector) structDatatype.getOip());
        errDir= new MultipleOutputs((TaskInputOutputContext)taskAttemptContext);
        textErrDir = new MultipleOutputs((TaskInputOutputContext)taskAttemptContext);
        errTypeInfo = FormatUtils.getErrorTypeInfo();
        taskAttemptContext.getConfiguration().set("error.schema.string", errTypeInfo.toString());
        errorOip = formatUtils.getReducerOPOI(errTypeInfo);
        errorRecord = errorOip.create();
        mongoJobId = taskAttemptContext.getConfiguration().get("iw.job.id");
        errorCounter = taskAttemptContext.getCounter(TextCrawlMR.ErrorCounters.ERROR_RECORDS);
        // The default of -1 turns off the error-threshold check in nextKeyValue.
        errorThreshhold = taskAttemptContext.getConfiguration().getLong("error.threshold", -1L);
        serde = formatUtils.getSerde();
        key = new LongWritable();
        partitionKey = taskAttemptContext.getConfiguration().get("sqoop.opt.milerix.parimarypartition.col");
        inputFileEncoding = taskAttemptContext.getConfiguration().get("text.input.encoding","UTF-8");
        // Runs last. It parses the table JSON again with the MongoDB JSON parser to find partition
        // keys flagged is_epoch.
        collectEpochPartitionColumnNames(taskAttemptContext.getConfiguration());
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
        /* read more records from the current text lines and update
            * the record cache only if the previous records
            * are consumed completely.
            */
        if (recordCache.isEmpty()) {
            // The next raw value is fetched only when the cache is empty; false here ends the
            // split.
            if ((!recordReader.nextKeyValue())) {
                return false;
            }
            /**
             * If the error threshhold is set to something other than -1,
             * records read after the error threshhold was breached are rejected
             * by setting the key to -1.
             */
            if (errorThreshhold != -1 && errorCounter.getValue() > errorThreshhold) {
                // A breached threshold only marks the key; the value is still parsed and cached
                // below.
                key.set(-1L);
            } else {
                //no error threshhold set  or current threshhold is still within limit
                key.set(recordReader.getCurrentKey().get());
            }
        }
        else{
            // Cached records keep the key set for the raw value they came from. The caller must
            // call getCurrentValue once per true result, or this branch keeps returning true.
            return true;
        }
        // The raw bytes of the value are decoded with inputFileEncoding. An unknown
        // charset name throws outside the try below.
        Text text = recordReader.getCurrentValue();
        // The decoded string is used only for logging and error output, while parsing reads the
        // same bytes through the reader below. Both use getLength because Text's backing array can
        // be longer than its content.
        String json = new String(text.getBytes(), 0, text.getLength(), inputFileEncoding);
        InputStream is = new ByteArrayInputStream(text.getBytes(), 0, text.getLength());
        InputStreamReader sreader = new InputStreamReader(is, inputFileEncoding);
        try {
            /**
             * The records produced by fillCache are validated against
             * the epoch partition columns before being handed out.
             */
            fillCache(sreader);
            // A record whose epoch column fails validation rejects the whole raw value, not just
            // that record.
            if(epochPartitionParentColumnNameList.size()>0) {
                for (Object object : recordCache) {
                    boolean validEpochPartitioned = validateRecordForEpochPartition(object);
                    if(!(validEpochPartitioned)){
                        throw  new RuntimeException("Invalid partition column value,not a epoch format "+String.valueOf(errorEpochObject));
                    }
                }
            }
            if (recordCache.isEmpty()) {
                LOGGER.debug("json " + json + " has no corresponding records");
                // An empty conversion result still returns true with key -1 and nothing cached, so
                // getCurrentValue then returns null.
                key.set(-1);
            }
        } catch (Exception e) {
            key.set(-1);
            // Records already cached from this value are dropped, so a partly converted value
            // yields only the placeholder.
            recordCache.clear();
            //Add a dummy record so that a value is still returned for this key;
            //the key is set to -1 for it.
            recordCache.add(null);
            // Logging happens after the placeholder is queued; if writing an error output throws,
            // that exception leaves nextKeyValue.
            logErrorRecord(json, e);
        }
        return true;
    }

    /**
     * Returns false at the first column whose value fails validEpochString. A missing field or a
     * null value throws inside the loop and is also reported as false.
     */
    private boolean validateRecordForEpochPartition(Object value) {
        errorEpochObject = null;
        try {
            for (String s : epochPartitionParentColumnNameList) {
                StructField colField = recordOip.getStructFieldRef(s.toLowerCase());
                Object epochObject = recordOip.getStructFieldData(value, colField);
                errorEpochObject = epochObject;
                if(!(validEpochString(epochObject.toString()))){
                    return false;
                }
            }
            return true;
        }catch (Exception e){
            return false;
        }
    }
    /**
     * Accepts a numeric string that can be normalized to milliseconds and parsed as a long. For
     * example, "1600000000.123" is fourteen characters long with its dot, so the dot is dropped to
     * give "1600000000123" before convertToMillis, while a short decimal such as "12.5" keeps its
     * dot. Formatting a Date never gives an empty string, so the result depends only on whether
     * the earlier steps throw.
     */
    public  boolean validEpochString(String epochString) {
        try {
            // toPlainString removes exponent notation, so "1.6E9" becomes "1600000000".
            BigDecimal bigDecimal = new BigDecimal(String.valueOf(epochString));
            epochString = bigDecimal.toPlainString();
            if(epochString.contains(".")){
                if (epochString.length()>10) {
                    epochString = epochString.replace(".", "");
                }
            }
            epochString = CrawlHelper.convertToMillis(epochString);
            Long epochLong = Long.parseLong(epochString);
            Date date = new Date(epochLong);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String formatted = simpleDateFormat.format(date);
            if (formatted != null && formatted.length() > 0)
                return true;
            else
                return false;
        } catch (Exception e) {
            return false;
        }
    }
    @Override
    public LongWritable getCurrentKey() throws IOException, InterruptedException {
        return key;
    }

    @Override
    public Object getCurrentValue() throws IOException, InterruptedException {
        // Each call removes the record it returns, so it must be called once per successful
        // nextKeyValue; a second call would take the next cached record.
        try {
            return recordCache.removeFirst();
        } catch (NoSuchElementException ex) {
            //no cached record left, so a null is returned
            return null;
        }
    }

    /**
     * Increments the error counter and writes the offending value twice. One copy is a serialized
     * error struct with the message, job id and file path; the other is raw text in a per-job,
     * per-file text output.
     */
    private void logErrorRecord(String json, Exception ex) {
        // The file path is read from the configuration again at each error rather than reused from
        // initialize.
        filePath = configuration.get("mapreduce.map.input.file");
        fileName = getFileNameFromPath(filePath);
        errorCounter.increment(1L);
        errorOip.setStructFieldData(errorRecord, errorOip.getStructFieldRef("error_record"), new Text(json));
        errorOip.setStructFieldData(errorRecord, errorOip.getStructFieldRef("error_message"), new Text(ex.getMessage() == null?"":ex.getMessage()));
        errorOip.setStructFieldData(errorRecord, errorOip.getStructFieldRef("iw_job_id"), new Text(mongoJobId));
        errorOip.setStructFieldData(errorRecord, errorOip.getStructFieldRef("file_name"), new Text(filePath));
        try {
            // Written under error/<job id>/records; a write failure is rethrown as IWException and
            // fails the task.
            errDir.write("errrecords", NullWritable.get(), serde.serialize(errorRecord, errorOip), "error" + "/" + mongoJobId+"/records");
        } catch (IOException | SerDeException | InterruptedException e) {
            throw new IWException(e);
        }
        try {
            // The text output is named from the job id and the file's base name: job j1 and file
            // a.json give error_files/j1_a.json_records.
            textErrDir.write("texterrrecords", NullWritable.get(), json, "error_files" +"/"+mongoJobId+"_"+fileName+"_records");
        } catch (IOException | InterruptedException e) {
            throw new IWException(e);
        }
    }
    /**
     * With no slash, lastIndexOf gives -1 and the whole path is returned; "/data/in/a.json" gives
     * "a.json".
     */
    private String getFileNameFromPath(String path){
        int slash = path.lastIndexOf("/");
        return path.substring(slash+1);
    }
    /**
     * Parses the reader's content with the configured parser and appends every resulting Hive
     * record, using the paths, type and field map set up in initialize.
     */
    private void fillCache(InputStreamReader is) throws java.text.ParseException {
        recordCache.addAll(Utils.convertToHiveRecords(
                this.parser.parse(is),
                this.parser, this.rootPath,
                this.path, this.structDatatype,
                this.formatUtils, this.fieldMap
        ));
    }

    @Override
    public float getProgress() throws IOException, InterruptedException {
        // Progress is that of the underlying combined reader, so cached records not yet handed out
        // do not count.
        return recordReader.getProgress();
    }

    @Override
    public void close() throws IOException {
        // The underlying reader is closed before the error outputs. Each output is set to null
        // after closing, so a repeated close skips it.
        recordReader.close();
        try {
            if(errDir != null) {
                errDir.close();
                errDir = null;
            }
        } catch (InterruptedException e) {
            throw new IWException("Error while closing err directory", e);
        }
        try {
            if(textErrDir != null) {
                textErrDir.close();
                textErrDir = null;
            }
        } catch (InterruptedException e) {
            throw new IWException("Error while closing text_err directory", e);
        }
    }

    /**
     * Reads ingestion_configuration.partition_key from the table JSON and keeps the
     * partition_key_column of each entry whose is_epoch is true; entries without is_epoch are
     * ignored.
     */
    private void collectEpochPartitionColumnNames(Configuration configuration){
        this.epochPartitionParentColumnNameList = new ArrayList<String>();
        String tableJson = configuration.get("sqoop.opt.milerix.table.json", "");
        DBObject dbObject = (DBObject) JSON.parse(tableJson);
        if(dbObject.containsField("ingestion_configuration")){
            DBObject ingestionConfObject = (DBObject) dbObject.get("ingestion_configuration");
            if(ingestionConfObject.containsField("partition_key")) {
                BasicDBList partitionKeyCursor = (BasicDBList) ingestionConfObject.get("partition_key");
                if(partitionKeyCursor!=null) {
                    for (Object object : partitionKeyCursor) {
                        BasicDBObject partitionKeyObject = (BasicDBObject) object;
                        if (partitionKeyObject.containsKey("is_epoch")) {
                            // is_epoch is cast to Boolean, so it must be stored as a boolean.
                            if ((Boolean) partitionKeyObject.get("is_epoch")) {
                                String parentColumnName = (String) partitionKeyObject.get("partition_key_column");
                                this.epochPartitionParentColumnNameList.add(parentColumnName);
                            }
                        }
                    }
                }
            }
        }
    }
}
