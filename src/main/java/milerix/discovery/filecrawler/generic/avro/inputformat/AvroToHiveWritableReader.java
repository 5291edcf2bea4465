/*
 * Wraps a Sqoop Avro record reader and turns each Avro GenericRecord into a reusable Hive struct
 * whose fields are Hadoop or Hive writables, ready for a Hive SerDe. initialize reads the target
 * struct type, Hive type names, date parser choice and table JSON from the job Configuration, and
 * must run before nextKeyValue. nextKeyValue pulls the next Avro record, converts each struct
 * field by its Hive type through toHive, and sets it on the shared value object. A field that
 * fails to parse is set to null, counted in ERROR_RECORDS and written as an error row through
 * MultipleOutputs, while the record itself is still returned.
 */
package milerix.discovery.filecrawler.generic.avro.inputformat;

import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import milerix.discovery.filecrawler.generic.mapreduce.TextCrawlMR;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.dao.Column;
import milerix.tools.filecrawler.generic.csv.inputformat.dateparsers.DateParser;
import milerix.tools.filecrawler.generic.csv.inputformat.dateparsers.DateParserFactory;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;
import milerix.tools.format.Hdp3WritableUtils;
import milerix.tools.mrcommons.IWHelper;
import milerix.tools.utils.IWUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.net.URL;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.avro.generic.GenericFixed;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.mapred.AvroWrapper;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.common.type.HiveDecimal;
import org.apache.hadoop.hive.serde2.AbstractSerDe;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.io.DateWritable;
import org.apache.hadoop.hive.serde2.io.HiveDecimalWritable;
import org.apache.hadoop.hive.serde2.io.TimestampWritable;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.typeinfo.DecimalTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.HiveDecimalUtils;
import org.apache.hadoop.hive.serde2.typeinfo.StructTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.io.BooleanWritable;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.FloatWritable;
import org.apache.hadoop.io.IntWritable;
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
import org.json.simple.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvroToHiveWritableReader extends RecordReader<LongWritable, Object> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AvroToHiveWritableReader.class);

    /**
     * Running record number built from recordCount, not a byte offset into the file.
     */
    private LongWritable key = null;
    private long start;
    private long pos;
    private long end;
    /**
     * One struct instance created in initialize and refilled on every nextKeyValue, so callers
     * must consume it before asking for the next record.
     */
    private Object value = null;
    private AbstractSerDe serde;
    private SettableStructObjectInspector recordOip = null;
    private TypeInfo recordTypeInfo = null;
    private ObjectInspector oi = null;
    private Map<String, StructField> fieldMap = null;
    /**
     * Maps each lower-cased field name to its Hive type name, which picks the converter branch in
     * toHive.
     */
    private Map<String, String> typeMap = null;
    private String mongoJobId;
    List<String> infos;
    FastDateFormat dateformat;
    FastDateFormat datetimeFormat;
    private List<String> colList;
    private List<String> errList;
    private MultipleOutputs errDir;
    private TypeInfo errTypeInfo;
    private SettableStructObjectInspector errorOip;
    private TaskAttemptContext context;
    private DateParser dateParser;
    private String fileName;
    private long lastmodifiedts;
    private String filePath;
    private int totalRecordsRead = 0;
    private boolean jdbcAsDefaultDF;
    private Counter errorCounter;
    private long errorThreshhold;
    /**
     * Maps field names to full TypeInfo so decimal columns can get their precision and scale.
     */
    private Map<String, TypeInfo> typeInfoMap;
    private FormatUtils formatUtils;
    private Object errorRecord;
    private JSONArray fileNameColsJson;
    private JSONArray regexColsJson;
    private Map<String, Pattern> patternCache;
    private boolean impalaSupport;
    private boolean hdp3Support;
    /**
     * Set true in initialize for the Azure and GCS filesystem classes it checks by name; any other
     * filesystem leaves it false.
     */
    private boolean isZipSplit = false;
    private Map<String, Integer> colToSqlTypeMapInMongo;
    private boolean isCompressedSplit = false;
    private boolean isInputFsAzure;
    /**
     * Names of columns whose original SQL type is DATE, kept in the case used by the table JSON;
     * empty unless cdh_impala_support is on.
     */
    private Set<String> impalaDateColNameList;
    private Set<String> charColNameList;
    private String nullString;
    /**
     * The wrapped Avro reader; its key holds the datum, and progress and close are passed straight
     * to it.
     */
    private RecordReader reader;
    /**
     * Counts records returned by this reader from zero and feeds the key.
     */
    private int recordCount = 0;


    public AvroToHiveWritableReader(RecordReader reader){
        this.reader = reader;
    }


    @Override
    public void initialize(InputSplit inputSplit, TaskAttemptContext taskAttemptContext) throws IOException, InterruptedException {
        // The wrapped reader is initialized first so it can open the split before any schema work
        // here.
        reader.initialize(inputSplit,taskAttemptContext);
        context = taskAttemptContext;
        // formatUtils supplies the SerDe and object inspectors for both the data struct and the
        // error struct.
        formatUtils = FormatUtilsFactory.getFormatUtil((context.getConfiguration()));
        FileSplit split = (FileSplit) inputSplit;
        Configuration job = context.getConfiguration();
        nullString = context.getConfiguration().get("csv.null.string", "NULL");
        serde = formatUtils.getSerde();

        start = split.getStart();
        end = start + split.getLength();
        pos = start;

        Path file = split.getPath();
        filePath =  Path.getPathWithoutSchemeAndAuthority(file).toString();
        fileName = file.getName();

        LOGGER.info("Initializing processing of split for file: " + file);

        LOGGER.info("File size is: " +
                file.getFileSystem(job).getFileStatus(file).getLen());

        LOGGER.info("Split starts at: " + start);
        LOGGER.info("Split will end at: " + end);

        FileSystem fs = file.getFileSystem(job);

        // The filesystem is matched by class name string, so a subclass or renamed class leaves
        // isInputFsAzure false.
        if(fs.getClass().getName().equals("org.apache.hadoop.fs.azure.NativeAzureFileSystem") ||
                fs.getClass().getName().equals("com.google.cloud.hadoop.fs.gcs.GoogleHadoopFileSystem") ||
                fs.getClass().getName().equals("com.google.cloud.hadoop.fs.gcs.GoogleHadoopFileSystemBase") ||
                fs.getClass().getName().equals("milerix.tools.filecrawler.generic.mapreduce.IWGCSFileSystem")){
            isInputFsAzure = true;
        }

        recordTypeInfo = IWHelper.getTypeInfo(job);

        fileNameColsJson = IWHelper.getColsArray(job,"filename.cols.json");

        patternCache = IWHelper.getPatternCache(fileNameColsJson);
        recordOip = formatUtils.getSettableStructObjectInspector(recordTypeInfo);
        fieldMap = FormatUtils.getNameToStructFieldMap(recordOip);
        typeMap = IWHelper.getTypeMap(context.getConfiguration(),formatUtils);
        typeInfoMap = FormatUtils.getTypeMap(recordOip);

        // getDateParser reads the context field, so context must already be assigned above.
        dateParser = getDateParser(context.getConfiguration());
        dateParser.initialize(context.getConfiguration());
        // Every field starts as null, so a column never set later stays null instead of holding
        // stale data.
        value = recordOip.create();
        List<? extends StructField> fields = recordOip.getAllStructFieldRefs();
        for (StructField structField : fields) {
            recordOip.setStructFieldData(value, structField, null);
        }
        StructTypeInfo info = (StructTypeInfo) recordTypeInfo;
        infos = info.getAllStructFieldNames();
        impalaSupport = context.getConfiguration().getBoolean("cdh_impala_support",false);
        hdp3Support = context.getConfiguration().getBoolean("hdp3.support", false);

        // impalaSupport must be read before this call, because getImpalaDateTypes returns an empty
        // set while it is false.
        impalaDateColNameList = getImpalaDateTypes(context.getConfiguration());
        charColNameList = getCharTypes(context.getConfiguration());

        dateformat = FastDateFormat.getInstance("yyyy-mm-dd");
        datetimeFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSSSSS");
        colList = new ArrayList<>();
        errList = new ArrayList<>();
        errDir = new MultipleOutputs((TaskInputOutputContext) context);

        errTypeInfo = FormatUtils.getErrorTypeInfo();
        // The error schema is published in the Configuration so code reading the error output can
        // find the layout of the rows written by logErrorRecord.
        context.getConfiguration().set("error.schema.string", errTypeInfo.toString());
        errorOip = formatUtils.getSettableStructObjectInspector(errTypeInfo);
        // A single error record is reused for every error row, in the same way value is reused for
        // data rows.
        errorRecord = errorOip.create();
        mongoJobId = job.get("iw.job.id");

        errorCounter = context.getCounter(TextCrawlMR.ErrorCounters.ERROR_RECORDS);
        errorThreshhold = context.getConfiguration().getLong("error.threshold",-1);

        Class klass = org.apache.commons.lang3.time.FastDateFormat.class;
        URL location = klass.getResource('/' + klass.getName().replace('.', '/') + ".class");
        LOGGER.info("klass " + klass + " location " + location.toString());
        // The modification time is fetched only when use_last_modified_timestamp is true;
        // otherwise lastmodifiedts stays 0.
        if (context.getConfiguration().getBoolean("use_last_modified_timestamp", false)) {
            LOGGER.info("last modified timestamp : " + fs.getFileStatus(file).getModificationTime());
            lastmodifiedts = fs.getFileStatus(file).getModificationTime();
        }
    }

    @Override
    public boolean nextKeyValue() throws IOException, InterruptedException {
        // When the wrapped reader is exhausted, false is returned and key and value keep their
        // last contents.
        if(reader.nextKeyValue()){
            AvroWrapper avroRecord = (AvroWrapper) reader.getCurrentKey();
            key = new LongWritable(recordCount++);
            GenericRecord r = (GenericRecord) avroRecord.datum();
            List<? extends StructField> fields = recordOip.getAllStructFieldRefs();
            for (StructField structField : fields) {
                String fieldName = structField.getFieldName();
                // A struct field that is missing from this record's Avro schema gets null, so
                // files whose schemas lack some target columns still load.
                Object field = r.getSchema().getField(fieldName) == null ? null : r.get(fieldName);
                LOGGER.info("Field "+fieldName+ " value "+field);
                try {
                    // Names are lower-cased to match typeMap keys. Each field is converted on its
                    // own, so one bad column does not block the others.
                    recordOip.setStructFieldData(value,structField,toHive(field,fieldName.toLowerCase()));
                } catch (ParseException pe) {
                    LOGGER.warn("Failed to parse field "+fieldName+"Value "+field,pe);
                    recordOip.setStructFieldData(value, structField, null);
                    errorCounter.increment(1l);
                    // The error row is written per failing field, so a record with two bad columns
                    // yields two error rows and increments the counter twice.
                    logErrorRecord(pe.getMessage(),r);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public LongWritable getCurrentKey() throws IOException, InterruptedException {
        return key;
    }

    @Override
    public Object getCurrentValue() throws IOException, InterruptedException {
        return value;
    }



    @Override
    public float getProgress() throws IOException, InterruptedException {
        return reader.getProgress();
    }

    @Override
    public void close() throws IOException {
        reader.close();
        try {
            // MultipleOutputs must be closed for the error files to be completed; an interrupt is
            // restored on the thread before being wrapped as IOException.
            errDir.close();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    /**
     * typeMap must hold every lower-cased struct field name, since switching on a null type string
     * throws NullPointerException.
     */
    private Object toHive(Object col, String fieldName) throws ParseException {
        String hiveType = typeMap.get(fieldName);
        return toHive(col, fieldName, hiveType);
    }

    /**
     * Dispatches on the Hive type name and rewraps failures with the type, column and value in the
     * message. NumberFormatException is caught before IllegalArgumentException because it is a
     * subclass, so it keeps its own type, while other IllegalArgumentExceptions become
     * ParseException at offset 0.
     */
    private Object toHive(Object fieldValue, String fieldName, String hiveType) throws ParseException {
        try {
            switch (hiveType) {
                case "boolean":
                    return toBoolean(fieldValue, fieldName);
                case "int":
                    return toInt(fieldValue, fieldName);
                case "bigint":
                    return toBigint(fieldValue, fieldName);
                case "float":
                    return toFloat(fieldValue, fieldName);
                case "double":
                    return toDouble(fieldValue, fieldName);
                case "decimal":
                    return toDecimal(fieldValue, fieldName, (DecimalTypeInfo) typeInfoMap.get(fieldName));
                case "string":
                    return toText(fieldValue, fieldName);
                case "date":
                    // With hdp3Support the V2 helpers build the date and timestamp writables from
                    // epoch milliseconds.
                    if (hdp3Support) {
                        return toDateV2(fieldValue, fieldName);
                    }
                    return toDate(fieldValue, fieldName);
                case "timestamp":
                    if (hdp3Support) {
                        return toTimestampV2(fieldValue, fieldName);
                    }
                    return toTimestamp(fieldValue, fieldName);
                case "binary":
                    return toBinary(fieldValue, fieldName);
                default:
                    // Any Hive type name not listed here, such as a char or varchar type name,
                    // ends the record with an unchecked IWException.
                    throw new IWException("unsupported hive type "+hiveType);
            }
        } catch (ParseException e) {
            LOGGER.warn(ExceptionUtils.getStackTrace(e));
            throw new ParseException("Error while parsing "+hiveType+" column  "+fieldName+" for value "+fieldValue+"."+e
                    .getMessage(),e.getErrorOffset());
        } catch (NumberFormatException e) {
            LOGGER.warn(ExceptionUtils.getStackTrace(e));
            throw new NumberFormatException("Error while parsing "+hiveType+" column  "+fieldName+" for value "+fieldValue+"."+
                    e.getMessage());
        } catch (IllegalArgumentException e){
            LOGGER.warn(ExceptionUtils.getStackTrace(e));
            throw new ParseException("Error while parsing "+hiveType+" column  "+fieldName+" for value "+fieldValue+"."+
                    e.getMessage(),0);
        }
    }

    /**
     * Each of these scalar converters maps null to null and accepts only the exact boxed Java type
     * Avro produces, with no widening. For example, a Long arriving for an int column raises
     * ParseException instead of being narrowed.
     */
    private BooleanWritable toBoolean(Object col, String fieldName) throws ParseException{
        if (col == null) {
            return null;
        }
        boolean isBoolean = col instanceof Boolean;
        if (!isBoolean) {
            throw new ParseException("Failed to parse as boolean "+fieldName, 0);
        }
        return new BooleanWritable((boolean)col);
    }

    private IntWritable toInt(Object col, String fieldName) throws ParseException{
        if (col == null) {
            return null;
        }
        boolean isInteger = col instanceof Integer;
        if (!isInteger) {
            throw new ParseException("Failed to parse as Integer "+fieldName, 0);
        }
        return new IntWritable((int)col);
    }

    private LongWritable toBigint(Object col, String fieldName) throws ParseException{
        if (col == null) {
            return null;
        }
        boolean isLong = col instanceof Long;
        if (!isLong) {
            throw new ParseException("Failed to parse as Long "+fieldName, 0);
        }
        return new LongWritable((long)col);
    }

    private FloatWritable toFloat(Object col, String fieldName) throws ParseException{
        if (col == null) {
            return null;
        }
        boolean isFloat = col instanceof Float;
        if (!isFloat) {
            throw new ParseException("Failed to parse as Float "+fieldName, 0);
        }
        return new FloatWritable((Float) col);
    }

    private DoubleWritable toDouble(Object col, String fieldName) throws ParseException{
        if (col == null) {
            return null;
        }
        boolean isDouble = col instanceof Double;
        if (!isDouble) {
            throw new ParseException("Failed to parse as Double "+fieldName, 0);
        }
        return new DoubleWritable((Double)col);
    }

    /**
     * Accepts either Avro's decimal encoding as bytes or fixed, or any Number, and enforces the
     * column's precision and scale.
     */
    private HiveDecimalWritable toDecimal(Object col, String fieldName, DecimalTypeInfo decimalTypeInfo) throws ParseException {
        if (col == null) {
            return null;
        }
        BigDecimal value;
        if (col instanceof ByteBuffer || col instanceof GenericFixed) {
            // Avro decimals are unscaled two's-complement bytes at the column's scale.
            ByteBuffer buffer = col instanceof ByteBuffer ? ((ByteBuffer) col).duplicate() : ByteBuffer.wrap(((GenericFixed) col).bytes());
            byte[] unscaled = new byte[buffer.remaining()];
            buffer.get(unscaled);
            // For example, bytes 0x04 0xD2 are the unscaled value 1234, and with scale 2 they
            // become 12.34.
            value = new BigDecimal(new BigInteger(unscaled), decimalTypeInfo.scale());
        } else {
            // A Number goes through doubleValue, so the BigDecimal holds the exact binary value of
            // the double, such as 0.1000000000000000055…, which enforcePrecisionScale then rounds
            // to the column scale.
            value = new BigDecimal(((Number) col).doubleValue());
        }
        HiveDecimal hd = HiveDecimalUtils.enforcePrecisionScale(HiveDecimal.create(value),
                decimalTypeInfo);
        // enforcePrecisionScale returns null when the integer digits do not fit. For example,
        // 12.34 in decimal(3,2) needs two integer digits but only one is allowed.
        if (hd == null) {
            throw new ParseException(
                    "Error in decimal column " + fieldName + ".Check precision and scale(" + decimalTypeInfo.toString() + ")" +
                            " and make sure that data is adhering to it", 0);
        }
        return new HiveDecimalWritable(hd);
    }

    private Text toText(Object col, String fieldName) throws ParseException {
        if (col == null) {
            return null;
        }
        // Avro strings usually arrive as Utf8, which is a CharSequence rather than a String, so
        // the test is against CharSequence.
        boolean isString = col instanceof CharSequence;
        if (!isString) {
            throw new ParseException("Failed to parse as String "+fieldName, 0);
        }
        String value = col.toString();
        return new Text(value);
    }

    /**
     * Accepts Avro bytes as a ByteBuffer, copying only its remaining bytes, or a raw byte array,
     * which is wrapped without copying.
     */
    public static BytesWritable toBinary(Object col, String fieldName) throws ParseException{
        if (col == null) {
            return null;
        }
        if (col instanceof ByteBuffer) {
            ByteBuffer buffer = ((ByteBuffer) col).duplicate();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            return new BytesWritable(bytes);
        }
        boolean isByte = col instanceof byte[];
        if (!isByte) {
            throw new ParseException("Failed to parse as byte[] "+fieldName, 0);
        }
        return new BytesWritable((byte[]) col);
    }

    /**
     * A Long is taken as epoch milliseconds. A string is parsed by the configured DateParser, and
     * an empty string becomes null instead of an error.
     */
    private TimestampWritable toTimestamp(Object col, String fieldName) throws ParseException {
        if (col == null) {
            return null;
        }
        if (!(col instanceof CharSequence) && !(col instanceof Long)) {
            throw new ParseException("Failed to parse field as Timestamp " + fieldName, 0);
        }
        boolean isLong = col instanceof Long;
        if (isLong) {
            return new TimestampWritable(new Timestamp((long) col));
        }
        String value = col.toString();
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        // The set keeps table-JSON case while fieldName arrives lower-cased, so both the name as
        // given and its upper-case form are tried. A match is parsed as a date and widened to a
        // timestamp at that day's start.
        if (impalaDateColNameList.contains(fieldName) || impalaDateColNameList.contains(fieldName.toUpperCase())) {
            DateWritable dateWritable = new DateWritable(dateParser.parseDate(fieldName, value));
            return new TimestampWritable(new Timestamp(dateWritable.get().getTime()));

        } else {
            return new TimestampWritable(dateParser.parseTimestamp(fieldName, value));
        }
    }

    /**
     * Mirrors toTimestamp but returns Hdp3WritableUtils writables built from epoch milliseconds.
     */
    private Object toTimestampV2(Object col, String fieldName) throws ParseException{
            if (col == null) {
                return null;
            }
            if (!(col instanceof CharSequence) && !(col instanceof Long)) {
                throw new ParseException("Failed to parse field as Timestamp "+fieldName, 0);
            }
            boolean isLong = col instanceof Long;
            if (isLong) {
                return Hdp3WritableUtils.getTWV2((Long) col);
            }
            String value = col.toString();
            if (StringUtils.isEmpty(value)) {
                return null;
            }
            if (impalaDateColNameList.contains(fieldName) || impalaDateColNameList.contains(fieldName.toUpperCase())) {
                java.sql.Date date = dateParser.parseDate(fieldName, value);
                return Hdp3WritableUtils.getTWV2(date.getTime());
            } else {
                return Hdp3WritableUtils.getTWV2(dateParser.parseTimestamp(fieldName, value).getTime());
            }

    }

    /**
     * A Long is taken as epoch milliseconds for java.sql.Date, and an empty string becomes null.
     * Unlike the timestamp path, every string goes through parseDate.
     */
    private DateWritable toDate(Object col, String fieldName) throws ParseException {
        if (col == null) {
            return null;
        }
        if (!(col instanceof CharSequence) && !(col instanceof Long)) {
            throw new ParseException("Failed to parse field as Date "+fieldName, 0);
        }
        boolean isLong = col instanceof Long;
        if (isLong) {
            return new DateWritable(new java.sql.Date((long)col));
        }
        String value = col.toString();
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        return new DateWritable(dateParser.parseDate(fieldName,value));
    }

    private Object toDateV2(Object col, String fieldName) throws ParseException{
            if (col == null) {
                return null;
            }
            if (!(col instanceof CharSequence) && !(col instanceof Long)) {
                throw new ParseException("Failed to parse field as Date "+fieldName, 0);
            }
            boolean isLong = col instanceof Long;
            if (isLong) {
                return Hdp3WritableUtils.getDWV2((Long) col);
            }
            String value = col.toString();
            if (StringUtils.isEmpty(value)) {
                return null;
            }
            return Hdp3WritableUtils.getDWV2(dateParser.parseDate(fieldName,value).getTime());

    }

    /**
     * Chooses the parser by precedence: JDBC style when csv.default.df.jdbc is set, then the cms
     * variants, then the Joda-format variants. The local-time flag selects the local-time variant
     * within the last two groups.
     */
    private DateParser getDateParser(Configuration configuration) {
        jdbcAsDefaultDF = context.getConfiguration().getBoolean("csv.default.df.jdbc",false);
        if (jdbcAsDefaultDF) {
            return DateParserFactory.getDateParser("jdbc");
        }
        if (configuration.getBoolean("csv.default.df.cms.cvs", false)) {
            if (configuration.getBoolean("parse.time.as.localtime", false)) {
                return DateParserFactory.getDateParser("cmsLocalTime");

            } else {
                return DateParserFactory.getDateParser("cms");

            }
        }
        if (configuration.getBoolean("parse.time.as.localtime", false)) {
            return DateParserFactory.getDateParser("jodaformatlocalTime");
        } else {
            return DateParserFactory.getDateParser("jodaformat");
        }
    }

    /**
     * Package-private so it can be called without a full initialize, but it reads the
     * impalaSupport field, which must already be set.
     */
    Set<String> getImpalaDateTypes(Configuration configuration) {
        Set<String> impalaDateColNameList = new HashSet<>();
        if (impalaSupport) {
            String tableJson = configuration.get("sqoop.opt.milerix.table.json", "");
            DBObject dbObject = (DBObject) JSON.parse(tableJson);
            List<Column> queryOrderColumnsList = IWUtil.getQueryOrderColumnsList(dbObject);
            for (Column column : queryOrderColumnsList) {
                //fetch the date columns which need to be parsed with impala style
                if (Types.DATE == (column.getOrginalSqlType())) {
                    impalaDateColNameList.add(column.getName());
                }
            }
        }
        return impalaDateColNameList;
    }


    /**
     * Collects columns whose target SQL type is CHAR or NCHAR, lower-cased to match the field
     * names used in nextKeyValue. Unlike getImpalaDateTypes, it always parses the table JSON.
     */
    Set<String> getCharTypes(Configuration configuration) {
        Set<String> charTypes = new HashSet<>();
        String tableJson = configuration.get("sqoop.opt.milerix.table.json", "");
        DBObject dbObject = (DBObject) JSON.parse(tableJson);
        List<Column> queryOrderColumnsList = IWUtil.getQueryOrderColumnsList(dbObject);
        for (Column column : queryOrderColumnsList) {
            if (Types.CHAR == (column.getTargetSqlType()) || Types.NCHAR == (column.getTargetSqlType())) {
                charTypes.add(column.getName().toLowerCase());
            }
        }
        return charTypes;

    }

    /**
     * Fills the shared error struct with the whole Avro record text, the message, the job id and
     * the file path, then serializes it through the same SerDe as the data.
     */
    private void logErrorRecord(String error, GenericRecord record) {
        errorOip.setStructFieldData(errorRecord, errorOip.getStructFieldRef("error_record"), new Text(record.toString()));
        errorOip.setStructFieldData(errorRecord, errorOip.getStructFieldRef("error_message"), new Text(error));
        errorOip.setStructFieldData(errorRecord, errorOip.getStructFieldRef("iw_job_id"), new Text(mongoJobId));
        errorOip.setStructFieldData(errorRecord, errorOip.getStructFieldRef("file_name"), new Text(filePath));
        try {
            // Rows go to the named output errrecords under a base path keyed by the job id. Write
            // or serialize failures become an unchecked IWException and stop the task.
            errDir.write("errrecords", NullWritable.get(), serde.serialize(errorRecord, errorOip),
                    "error/" + mongoJobId + "/records");
        } catch (IOException | SerDeException | InterruptedException e) {
            throw new IWException(e);
        }

    }

}
