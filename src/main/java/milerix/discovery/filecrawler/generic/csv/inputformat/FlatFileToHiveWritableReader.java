/*
 * Turns one input split of a delimited flat file into Hive struct rows for MapReduce. initialize
 * picks the byte stream from the split type: a byte range of a plain file, a whole gzip file, or
 * one entry of a zip, tar or tar.gz archive. It hands that stream to a configured parser, skips
 * header records and wraps the parser so trailing footer records are dropped. Each nextKeyValue
 * call fills one reused struct: parsed columns, columns taken from the file name, optional
 * last-modified columns, and a check of epoch partition columns. Rows that fail get a key of -1
 * and are also written to two error outputs, which close releases with the input streams.
 */
package milerix.discovery.filecrawler.generic.csv.inputformat;

import com.google.common.base.Preconditions;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import milerix.discovery.filecrawler.generic.GzipFileAsSplit;
import milerix.discovery.filecrawler.generic.TarEntryAsSplit;
import milerix.discovery.filecrawler.generic.ZipEntryAsSplit;
import milerix.discovery.filecrawler.generic.mapreduce.TextCrawlMR;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.dao.Column;
import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.filecrawler.generic.csv.inputformat.dateparsers.DateParser;
import milerix.tools.filecrawler.generic.csv.inputformat.dateparsers.DateParserFactory;
import milerix.tools.filecrawler.generic.parser.csv.AbstractFlatFileParser;
import milerix.tools.filecrawler.generic.parser.csv.CSVUtils;
import milerix.tools.filecrawler.generic.parser.csv.FlatFileParserFactory;
import milerix.tools.filecrawler.generic.parser.csv.FlatfileConstants;
import milerix.tools.filecrawler.generic.parser.csv.SkipLastNLinesCSVParserWrapper;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;
import milerix.tools.format.Hdp3WritableUtils;
import milerix.tools.mrcommons.FileCrawlCompressionCodec;
import milerix.tools.mrcommons.IWHelper;
import milerix.tools.utils.IWUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.input.BoundedInputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.serde2.AbstractSerDe;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.io.DateWritable;
import org.apache.hadoop.hive.serde2.io.TimestampWritable;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.typeinfo.StructTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskInputOutputContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads flat files and converts each record into Hive writable objects
 * using Hive's object inspectors. Records that fail to parse are written
 * to the error outputs.
 */
public class FlatFileToHiveWritableReader extends RecordReader<LongWritable, Object> {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(FlatFileToHiveWritableReader.class);

    /**
     * Byte offsets of the split in the underlying file: start is where reading begins, end is
     * start plus split length, and pos is refreshed from the open stream after each record to
     * drive the end-of-split check and getProgress.
     */
    private long start;
    private long pos;
    private long end;
    /**
     * Full file length, compared with end so footers are only skipped in the split that reaches
     * the end of the file.
     */
    private long fileLength;

    /**
     * Holds the byte position of the record, or -1 when the record failed or the error counter is
     * already over the threshold.
     */
    private LongWritable key = null;
    /**
     * Struct created once in initialize and overwritten in place for every record, so a caller
     * that keeps the reference sees it change on the next nextKeyValue.
     */
    private Object value = null;
    private AbstractSerDe serde;
    private SettableStructObjectInspector recordOip = null;
    private TypeInfo recordTypeInfo = null;
    /**
     * Schema of the columns in file order; its field names become infos, which maps column
     * position i to a field of the record schema.
     */
    private TypeInfo csvOrderTypeInfo = null;
    private ObjectInspector oi = null;
    /**
     * Lookup from field name to the struct field of the record schema; it is used both for file
     * columns and for file-name columns.
     */
    private Map<String, StructField> fieldMap = null;
    private Map<String, String> typeMap = null;
    private String mongoJobId;
    /**
     * Opened for every split type: plain splits read it directly, zip and tar entries are unpacked
     * from it, and its position feeds pos.
     */
    private FSDataInputStream fileIn;
    /**
     * Second stream opened only for gzip splits, so close must release it separately from fileIn.
     */
    private InputStream gzipIn;


    /**
     * Quote and escape characters are handed to the parser factory and reused when rebuilding the
     * original line of an error record.
     */
    private final Character openQuote;
    private final Character closeQuote;
    private final Character escape;

    private final String inputFileEncoding;
    private final int fileStreamBufferSize;
    private final int maximumRecordSize;
    private final String delimiter;
    private final String recordSeparator;
    /**
     * Field names in file column order, taken from csvOrderTypeInfo in initialize.
     */
    List<String> infos;
    FastDateFormat dateformat;
    FastDateFormat datetimeFormat;

    /**
     * Raw strings of the current record and the messages explaining why it failed; both are
     * cleared at the start of fillActualCols.
     */
    private List<String> colList;
    private List<String> errList;
    /**
     * Two named outputs: one gets the serialized error struct, the other the rebuilt original text
     * line.
     */
    private MultipleOutputs errDir;
    private MultipleOutputs textErrDir;
    private TypeInfo errTypeInfo;
    private SettableStructObjectInspector errorOip;
    private TaskAttemptContext context;
    private DateParser dateParser;

    private String fileName;

    private long lastmodifiedts;
    private String filePath;
    /**
     * Parser wrapper that holds back the configured number of trailing records; a count of 0
     * passes every record through.
     */
    SkipLastNLinesCSVParserWrapper wrapper;

    private int totalRecordsRead = 0;

    private boolean jdbcAsDefaultDF;
    /**
     * Counts failed records across the task; errorThreshhold of -1 means no limit is applied.
     */
    private Counter errorCounter;
    private long errorThreshhold;
    private Map<String, TypeInfo> typeInfoMap;

    private FormatUtils formatUtils;
    /**
     * Error struct created once and overwritten for each failed record before it is serialized.
     */
    private Object errorRecord;

    /**
     * Definitions of columns whose values come from the file path or name; patternCache holds
     * their compiled regexes keyed by origName.
     */
    private JSONArray fileNameColsJson;

    private JSONArray regexColsJson;
    private Map<String, Pattern> patternCache;

    private boolean impalaSupport;
    private boolean hdp3Support;

    private boolean isZipSplit = false;

    private Map<String, Integer> colToSqlTypeMapInMongo;

    /**
     * True only for zip and tar entries, which are read whole, so the byte-range end check in
     * nextKeyValue is skipped for them.
     */
    private boolean isCompressedSplit = false;

    /**
     * Set for the listed object-store file system classes; for these pos is never refreshed and
     * stays at start.
     */
    private boolean isInputFsAzure;

    private Set<String> impalaDateColNameList;
    private Set<String> charColNameList;

    /**
     * Text that marks a null column value, read from csv.null.string with NULL as the default, and
     * used again when rebuilding error lines.
     */
    private String nullString;


    /**
     * When true, columns beyond the schema's count are dropped instead of failing the record.
     */
    private boolean ignoreExtraColumns = false;

    private boolean isEpochpartition;

    /**
     * Names of the source columns of partition keys flagged is_epoch; each record's value in these
     * columns must parse as an epoch.
     */
    private List<String> epochPartitionParentColumnNameList;

    private boolean maintainColumnOrder;

    /**
     * Defaults: library buffer and record size, UTF-8, double quote as both open and close quote,
     * backslash escape, comma delimiter and the library record separator.
     */
    public FlatFileToHiveWritableReader() {
        this(FlatfileConstants.DEFAULT_BUFFER_SIZE,
                "UTF-8", Character.valueOf('"'), Character.valueOf('"'),
                Character.valueOf('\\'), ",", FlatfileConstants.DEFAULT_MAXIMUM_RECORD_SIZE,
                FlatfileConstants.DEFAULT_RECORD_SEPARATOR);
    }

    /**
     * Rejects null quote, escape and delimiter characters at once; encoding and record separator
     * are stored without checks.
     */
    public FlatFileToHiveWritableReader(int bufferSize, String inputFileEncoding,
                                        Character openQuote, Character closeQuote, Character escape, String delimiter,
                                        int maximumRecordSize, String recordSeparator) {
        Preconditions.checkNotNull(openQuote, "quote cannot be null.");
        Preconditions.checkNotNull(closeQuote, "quote cannot be null.");
        Preconditions.checkNotNull(escape, "escape cannot be null.");
        Preconditions.checkNotNull(delimiter, "delimiter cannot be null.");

        this.fileStreamBufferSize = bufferSize;
        this.inputFileEncoding = inputFileEncoding;
        this.openQuote = openQuote;
        this.closeQuote = closeQuote;
        this.escape = escape;
        this.delimiter = delimiter;
        this.maximumRecordSize = maximumRecordSize;
        this.recordSeparator = recordSeparator;
    }

    /**
     * Order matters here: formatUtils must exist before the serde and inspectors, the parser must
     * exist before headers are skipped, and the record inspector must exist before fieldMap and
     * the blank value are built. The context must be a TaskInputOutputContext, as the error
     * outputs cast it.
     */
    @Override
    public void initialize(InputSplit genericSplit, TaskAttemptContext context)
            throws IOException {
        this.context = context;
        this.formatUtils = FormatUtilsFactory.getFormatUtil(context.getConfiguration());
        FileSplit split = (FileSplit) genericSplit;
        Configuration job = context.getConfiguration();
        nullString = context.getConfiguration().get("csv.null.string", "NULL");
        maintainColumnOrder = context.getConfiguration().getBoolean("MAINTAIN_COLUMN_ORDER",false);
        serde = this.formatUtils.getSerde();
        start = split.getStart();
        // end is exclusive. For example, start 0 and length 1000 give end 1000.
        end = start + split.getLength();
        pos = start;

        final Path file = split.getPath();
        // Path with scheme and authority removed; it is stored in error records and returned for
        // columns flagged isFilename.
        filePath = Path.getPathWithoutSchemeAndAuthority(file).toString();
        fileName = file.getName();
        fileLength = file.getFileSystem(job).getFileStatus(file).getLen();
        LOGGER.info("Initializing processing of split for file: " + file);
        LOGGER.info("File size is: " + fileLength);
        LOGGER.info("Split starts at: " + start);
        LOGGER.info("Split will end at: " + end);
        final FileSystem fs = file.getFileSystem(job);
        String clazz = fs.getClass().getName();
        // Matches on the class name of the file system, so a subclass or wrapper of one of these
        // classes is not caught.
        if(clazz.equals("org.apache.hadoop.fs.azure.NativeAzureFileSystem") ||
                clazz.equals("com.google.cloud.hadoop.fs.gcs.GoogleHadoopFileSystem") ||
                clazz.equals("com.google.cloud.hadoop.fs.gcs.GoogleHadoopFileSystemBase") ||
                clazz.equals("milerix.tools.filecrawler.generic.mapreduce.IWGCSFileSystem") ||
                clazz.equals("org.apache.hadoop.fs.adl.HdiAdlFileSystem") ||
                clazz.equals("com.amazon.ws.emr.hadoop.fs.EmrFileSystem")){
            isInputFsAzure = true;
        }

        fileIn = fs.open(file);

        int headerCount = job.getInt("flatfile.header.count", 0);
        int footerCount = job.getInt("flatfile.footer.count", 0);
        // Headers are only in the first split and footers only in the last one; compressed entries override this.
        boolean hasHeaders = headerCount > 0 && start == 0;
        boolean hasFooters = footerCount > 0 && end == fileLength;

        InputStream streamForParser = null;
        // An archive entry is read from its first byte to its last, so headers and footers always
        // apply regardless of start and end.
        if (split instanceof ZipEntryAsSplit) {
            hasHeaders = headerCount > 0;
            streamForParser = getEntryStream(split);
            isCompressedSplit = true;
            hasFooters = footerCount > 0;
        } else if (split instanceof GzipFileAsSplit) {
            // The gzip file is read from a fresh stream at its start, decompressed, and not
            // bounded by the split range.
            InputStream stream = fs.open(split.getPath());
            gzipIn = stream;
            streamForParser = IWHelper.readCompressed(stream, FileCrawlCompressionCodec.GZIP,".*","");
        }else if(split instanceof TarEntryAsSplit){
            hasHeaders = headerCount > 0;
            streamForParser = getTarOrTarGzEntryStream(split);
            isCompressedSplit = true;
            hasFooters = footerCount > 0;
        } else {
            // Seeking to start and bounding the stream to end minus start bytes stops the parser
            // from reading beyond this split's range.
            fileIn.seek(start);
            streamForParser = new BoundedInputStream(fileIn, (end - start));
        }

        // Parser implementation comes from flatfile.parser and defaults to JACKSON; it reads from
        // whichever stream the split type selected.
        AbstractFlatFileParser parser =
                FlatFileParserFactory.getParser(
                        job.get("flatfile.parser", "JACKSON"),
                        streamForParser,
                        inputFileEncoding,
                        delimiter,
                        openQuote,
                        escape,
                        maximumRecordSize,
                        job);

        // Skipping headers from fileStream. Footers will be handled inside SkipLastNLinesCSVParserWrapper
        if(hasHeaders){
            // Stops early if the stream has fewer records than the header count, so a short file
            // is not an error here.
            while (headerCount > 0 && parser.hasNext()){
                headerCount--;
                parser.next();
            }
        }

        // Footers are only known once the parser reaches the end, so the wrapper holds back
        // footerCount records instead of skipping them here.
        if(hasFooters){
            wrapper = new SkipLastNLinesCSVParserWrapper(parser, footerCount);
        }else{
            wrapper = new SkipLastNLinesCSVParserWrapper(parser, 0);
        }
        // recordTypeInfo is the full output schema, which can hold more fields than the file, such
        // as file-name and timestamp columns; csvOrderTypeInfo covers only the file columns.
        recordTypeInfo = IWHelper.getTypeInfo(job);
        csvOrderTypeInfo = IWHelper.getTypeInfo(job, "csv.input.order");
        fileNameColsJson = IWHelper.getColsArray(job, "filename.cols.json");

        patternCache = IWHelper.getPatternCache(fileNameColsJson);

        LOGGER.info("csv order type info is " + csvOrderTypeInfo.toString());
        LOGGER.info("record type info is " + recordTypeInfo.toString());
        LOGGER.info("csv order type info is " + csvOrderTypeInfo.toString());

        recordOip = this.formatUtils.getSettableStructObjectInspector(
                recordTypeInfo);
        fieldMap = FormatUtils.getNameToStructFieldMap(recordOip);
        typeMap = IWHelper.getTypeMap(context.getConfiguration(), formatUtils);
        typeInfoMap = FormatUtils.getTypeMap(recordOip);

        // The parser is chosen from configuration, then initialized with the same configuration
        // before any value is parsed.
        dateParser = getDateParser(context.getConfiguration());
        dateParser.initialize(context.getConfiguration());
        // Every field starts as null, so any field no column fills stays null rather than holding
        // garbage.
        value = recordOip.create();
        List<? extends StructField> fields = recordOip.getAllStructFieldRefs();
        for (StructField structField : fields) {
            recordOip.setStructFieldData(value, structField, null);
        }
        // csv.input.order must describe a struct type, or this cast throws.
        StructTypeInfo info = (StructTypeInfo) csvOrderTypeInfo;
        infos = info.getAllStructFieldNames();

        // impalaSupport must be set before getImpalaDateTypes runs, since that method reads the
        // field and returns an empty set while it is false.
        impalaSupport = context.getConfiguration().getBoolean("cdh_impala_support", false);
        hdp3Support = context.getConfiguration().getBoolean("hdp3.support", false);
        impalaDateColNameList = getImpalaDateTypes(context.getConfiguration());
        charColNameList = getCharTypes(context.getConfiguration());
        dateformat = FastDateFormat.getInstance("yyyy-mm-dd");
        datetimeFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSSSSS");
        this.colList = new ArrayList<String>();
        this.errList = new ArrayList<String>();
        // Both outputs wrap the same context but are closed separately in close.
        errDir = new MultipleOutputs(
                (TaskInputOutputContext<?, ?, NullWritable, Writable>) context);
        textErrDir = new MultipleOutputs((TaskInputOutputContext<?, ?, NullWritable, Writable>) context);
        this.errTypeInfo = FormatUtils.getErrorTypeInfo();
        // Publishes the error schema in the job configuration under error.schema.string.
        context.getConfiguration().set("error.schema.string", errTypeInfo.toString());
        this.errorOip = this.formatUtils.getReducerOPOI(errTypeInfo);
        errorRecord = errorOip.create();
        mongoJobId = job.get("iw.job.id");
        errorCounter = context.getCounter(TextCrawlMR.ErrorCounters.ERROR_RECORDS);
        // A missing error.threshold gives -1, which disables the threshold check in nextKeyValue.
        errorThreshhold = context.getConfiguration().getLong("error.threshold", -1L);
        // Logs the location FastDateFormat was loaded from.
        Class klass = FastDateFormat.class;
        URL location = klass.getResource('/' + klass.getName().replace('.', '/') + ".class");
        LOGGER.info("klass " + klass + " location " + location.toString());


        // File modification time is read once here and stamped on every record by
        // fillLastModifiedColumn.
        if (context.getConfiguration().getBoolean("use_last_modified_timestamp", false)) {
            LOGGER.info("last modified timestamp : " + fs.getFileStatus(file).getModificationTime());
            lastmodifiedts = fs.getFileStatus(file).getModificationTime();
        }

        ignoreExtraColumns = context.getConfiguration().getBoolean("IGNORE_EXTRA_COLUMNS_IF_ANY", false);
        if(ignoreExtraColumns){
            LOGGER.info("Configured to ignore extra columns in file");
        }
        // Must run after the parser setup since nextKeyValue reads
        // epochPartitionParentColumnNameList for every record.
        collectEpochPartitionColumnNames(context.getConfiguration());
    }

    /*
        This Method accepts FileSplit that represent a zipEntry. It opens a zip stream over the file and
        loops through available zipEntries till it gets a match with expected entry. Iteration on zipEntry
        moves zipStream forwards, so the returned stream is positioned at the expected entry.
     */
    private InputStream getEntryStream(FileSplit split) throws IOException {
        // If no entry name matches, getNextEntry ends with null and the stream sits at the
        // archive's end, so the parser sees no records.
        ZipEntryAsSplit zipEntrySplit = (ZipEntryAsSplit) split;
        // The length of a compressed split may be -1.
        long length = split.getLength();
        length = (length == -1) ? Long.MAX_VALUE - 1 : length;
        ZipInputStream zipInputStream = new ZipInputStream(this.fileIn);
        String entryPath = zipEntrySplit.getEntryPath();

        ZipEntry zipEntry = zipInputStream.getNextEntry();
        while (zipEntry != null) {
            if (zipEntry.getName().equals(entryPath)) {
                // We have found the expected zipEntry. Break from iteration
                break;
            }
            zipEntry = zipInputStream.getNextEntry();
        }
        return zipInputStream;
    }
    private InputStream getTarOrTarGzEntryStream(FileSplit split) throws IOException {
        TarEntryAsSplit tarEntrySplit = (TarEntryAsSplit) split;
        // The length of a compressed split may be -1.
        long length = split.getLength();
        TarInputStream tarInputStream = null;
        length = (length == -1) ? Long.MAX_VALUE - 1 : length;
        // The mark lets reset go back to the first byte when the GZIPInputStream constructor
        // throws on a missing gzip header, and the same bytes are then read as a plain tar stream.
        BufferedInputStream bis = new BufferedInputStream(this.fileIn);
        try {
            bis.mark(0);
            GZIPInputStream gzipInputStream = new GZIPInputStream(bis);
            tarInputStream = new TarInputStream(gzipInputStream);
        } catch (IOException e) {
            LOGGER.info("This is not gzipStream. So continuing as TarStream");
            bis.reset();
            tarInputStream = new TarInputStream(bis);
        }
        // Same search as for zip entries: reading past each non-matching entry leaves the stream
        // at the start of the wanted entry.
        String entryPath = tarEntrySplit.getEntryPath();

        TarEntry tarEntry = tarInputStream.getNextEntry();
        while (tarEntry != null) {
            if (tarEntry.getName().equals(entryPath)) {
                // We have found the expected tarEntry. Break from iteration
                break;
            }
            tarEntry = tarInputStream.getNextEntry();
        }
        return tarInputStream;
    }
    /**
     * Walks ingestion_configuration.partition_key in the table JSON and keeps partition_key_column
     * for each entry whose is_epoch is true. A missing section leaves the list empty, which turns
     * off epoch validation.
     */
    private void collectEpochPartitionColumnNames(Configuration configuration) {
        epochPartitionParentColumnNameList = new ArrayList<>();
        String tableJson = configuration.get("sqoop.opt.milerix.table.json", "");
        DBObject dbObject = (DBObject) JSON.parse(tableJson);
        if (dbObject.containsField("ingestion_configuration")) {
            DBObject ingestionConfObject = (DBObject) dbObject.get("ingestion_configuration");
            if (ingestionConfObject.containsField("partition_key")) {
                BasicDBList partitionKeyCursor = (BasicDBList) ingestionConfObject.get("partition_key");
                if (partitionKeyCursor != null) {
                    for (Object object : partitionKeyCursor) {
                        BasicDBObject partitionKeyObject = (BasicDBObject) object;
                        if (partitionKeyObject.containsKey("is_epoch")) {
                            Boolean isEpoch = (Boolean) partitionKeyObject.get("is_epoch");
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

    /**
     * Collects columns whose original SQL type is DATE, only when Impala support is on; names are
     * kept in their given case, unlike getCharTypes.
     */
    Set<String> getImpalaDateTypes(Configuration configuration) {
        Set<String> impalaDateColNameList = new HashSet<>();
        if (impalaSupport) {
            String tableJson = configuration.get("sqoop.opt.milerix.table.json", "");
            DBObject dbObject = (DBObject) JSON.parse(tableJson);
            List<Column> queryOrderColumnsList = IWUtil.getQueryOrderColumnsList(dbObject);
            for (Column column : queryOrderColumnsList) {
                if (Types.DATE == column.getOrginalSqlType()) {
                    impalaDateColNameList.add(column.getName());
                }
            }
        }
        return impalaDateColNameList;
    }


    /**
     * Collects columns whose target SQL type is CHAR or NCHAR, lowercased so lookups by lowercase
     * field name match.
     */
    Set<String> getCharTypes(Configuration configuration) {
        Set<String> charTypes = new HashSet<>();
        String tableJson = configuration.get("sqoop.opt.milerix.table.json", "");
        DBObject dbObject = (DBObject) JSON.parse(tableJson);
        List<Column> queryOrderColumnsList = IWUtil.getQueryOrderColumnsList(dbObject);
        for (Column column : queryOrderColumnsList) {
            if (Types.CHAR == column.getTargetSqlType() || Types.NCHAR == column.getTargetSqlType()) {
                charTypes.add(column.getName().toLowerCase());
            }
        }
        return charTypes;
    }

    /**
     * Precedence is jdbc first, then cms, then the joda format; the last two have a local-time
     * variant chosen by parse.time.as.localtime. The jdbcAsDefaultDF field is set here as a side
     * effect.
     */
    private DateParser getDateParser(Configuration configuration) {
        jdbcAsDefaultDF = context.getConfiguration().getBoolean("csv.default.df.jdbc", false);
        if (jdbcAsDefaultDF) {
            return DateParserFactory.getDateParser("jdbc");
        }
        else if(configuration.getBoolean("csv.default.df.cms.cvs", false)){
            if(configuration.getBoolean("parse.time.as.localtime", false)){
                return DateParserFactory.getDateParser("cmsLocalTime");
            }else {
                return DateParserFactory.getDateParser("cms");
            }
        }else {
            if(configuration.getBoolean("parse.time.as.localtime", false)){
                return DateParserFactory.getDateParser("jodaformatlocalTime");
            }else {
                return DateParserFactory.getDateParser("jodaformat");
            }
        }
    }

    /**
     * Reads one record per call: sets the key, checks the split end, pulls the next record, fills
     * the value, and routes failures to the error outputs. It calls close itself when the input
     * runs out.
     */
    @Override
    public boolean nextKeyValue() throws IOException {
        if (key == null) {
            key = new LongWritable();
        }
        // Example: with threshold 5 and the counter at 6, every later record, valid or not, gets
        // key -1.
        if (errorThreshhold == -1 || errorCounter.getValue() <= errorThreshhold) {
            key.set(pos);
        } else {

            key.set(-1);

        }

        // The check is strictly greater than end, so a record starting exactly at end is still
        // read.
        if (!isCompressedSplit && (pos > end)) {
            // Not a zip or tar entry; we reached the split's end
            key = null;
            value = null;
            LOGGER.info("End of split reached, ending processing. Total records read for this split: " + totalRecordsRead);
            close();
            return false;
        }

        if (!wrapper.hasNext()) {
            // We have read all lines from current fileStream
            LOGGER.info("End of file reached. Ending processing. Total records read for this split: " + totalRecordsRead);
            close();
            return false;
        }

        // fillActualCols can return before consuming every column, and logErrorRecord drains what
        // is left of this iterator so the error line holds the whole record.
        Iterator<String> record = wrapper.next();
        boolean error = fillActualCols(record);
        fillFileNameColumns();
        // Returns true at once when no epoch columns are configured, so the size check below only
        // matters when some are.
        boolean validEpoch = validateRecordForEpochPartition();
        if (epochPartitionParentColumnNameList.size() > 0 && !validEpoch) {
            //if an epoch partition column does not hold a valid epoch, we treat the record as error
            error = true;
            errList.add("Epoch partition column does not hold a valid epoch value.");
        }

        // Reads the flag from configuration on every record rather than caching it as initialize
        // did.
        if (context.getConfiguration().getBoolean("use_last_modified_timestamp", false)) {
            fillLastModifiedColumn();
        }
        // For compressed splits this is the position in the compressed file, not in the
        // decompressed data.
        if (!isInputFsAzure) {
            pos = fileIn.getPos();
        }

        totalRecordsRead++;
        // Every path that sets error adds a message to errList first, so logErrorRecord always has
        // a first message to report.
        if (error) {
            errorCounter.increment(1);
            logErrorRecord(errList, record);
            if (errorThreshhold != -1 && errorCounter.getValue() > errorThreshhold) {
            }
            key.set(-1);
        }
        return true;
    }

    /**
     * Normalizes the value with BigDecimal, so 1.6E9 becomes 1600000000. A plain string longer
     * than 10 characters loses its dot, so 1600000000.123 becomes 1600000000123; 12.5 keeps its
     * dot. The result goes through CrawlHelper.convertToMillis and must parse as a long.
     * Formatting a Date always gives non-empty text, so any value that gets that far is valid, and
     * any exception, including one for null input, gives false.
     */
    public boolean validEpochString(String epochString) {
        try {
            BigDecimal bigDecimal = new BigDecimal(String.valueOf(epochString));
            epochString = bigDecimal.toPlainString();
            if (epochString.contains(".")) {
                if (epochString.length() > 10) {
                    epochString = epochString.replace(".", "");
                }
            }
            epochString = CrawlHelper.convertToMillis(epochString);
            Long epochLong = Long.parseLong(epochString);
            Date date = new Date(epochLong);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String formatted = simpleDateFormat.format(date);
            if (formatted != null && formatted.length() > 0) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Looks up each epoch column by its lowercase name in the current value. A null value or
     * missing field throws inside the try and counts as invalid.
     */
    private boolean validateRecordForEpochPartition() {
        try {
            Iterator iterator = epochPartitionParentColumnNameList.iterator();
            while (iterator.hasNext()) {
                String s = (String) iterator.next();
                StructField colField = recordOip.getStructFieldRef(s.toLowerCase());
                Object epochObject = recordOip.getStructFieldData(value, colField);
                boolean isValid = validEpochString(epochObject.toString());
                if (!isValid) {
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Both timestamp columns get the file modification time. With Impala support the date column
     * is stored as a timestamp writable, and HDP3 mode uses the Hdp3WritableUtils wrappers instead
     * of the classic writables.
     */
    private void fillLastModifiedColumn() {
        if (Hdp3WritableUtils.isHdp3()) {
            recordOip.setStructFieldData(value, recordOip.getStructFieldRef("ZIW_SOURCE_START_TIMESTAMP".toLowerCase()), Hdp3WritableUtils.getTWV2(lastmodifiedts));
        } else {

            recordOip.setStructFieldData(value, recordOip.getStructFieldRef("ZIW_SOURCE_START_TIMESTAMP".toLowerCase()), new TimestampWritable(new Timestamp(lastmodifiedts)));
        }


        if (impalaSupport) {//special handling coz the data in dateCol needs to be stored as TimeStampWritable
            recordOip.setStructFieldData(value, recordOip.getStructFieldRef("ZIW_SOURCE_START_DATE".toLowerCase()), Hdp3WritableUtils.isHdp3() ? Hdp3WritableUtils.getTWV2(lastmodifiedts) : new TimestampWritable(new Timestamp(lastmodifiedts)));
        } else {
            if (Hdp3WritableUtils.isHdp3()) {
                recordOip.setStructFieldData(value, recordOip.getStructFieldRef("ZIW_SOURCE_START_DATE".toLowerCase()), Hdp3WritableUtils.getDWV2(lastmodifiedts));
            } else {
                recordOip.setStructFieldData(value, recordOip.getStructFieldRef("ZIW_SOURCE_START_DATE".toLowerCase()), new DateWritable(new java.sql.Date(lastmodifiedts)));
            }
        }
    }

    /**
     * Column i of the record goes to field infos.get(i) after conversion by toHive. A parse or
     * number failure returns at once, leaving the rest of the record unread.
     */
    private boolean fillActualCols(Iterator<String> record) {
        int i = 0;
        this.colList.clear();
        this.errList.clear();
        boolean error = false;
        while (record.hasNext()) {


            String col = record.next();
            colList.add(col);
            try {
                recordOip.setStructFieldData(value, fieldMap.get(infos.get(i)),
                        toHive(col, infos.get(i)));
            } catch (ParseException e) {
                error = true;
                LOGGER.warn("Failed to parse value: " + col, e);
                errList.add(e.getMessage());
                return error;
            } catch (NumberFormatException e) {
                error = true;
                LOGGER.warn("Caught NumberFormatException for value: " + col, e);
                errList.add(e.getMessage());
                return error;

            } catch (IndexOutOfBoundsException e) {
                if (!ignoreExtraColumns) {
                    error = true;

                    errList.add("Mismatch between number of columns in the specified schema and the record." + "Record has more than the specified " + infos.size() + " columns.");
                    return error;
                }
            }
            i++;
        }

        // Fewer columns than the schema is always an error. Example: 2 columns against 3 fields
        // fails, and a single column gets the extra hint about empty lines.
        if (colList.size() < infos.size()) {
            error = true;

            errList.add("Mismatch between number of columns in the specified schema and the record." + "Record has total " + colList.size() + " which is less than the specified " + infos.size() + " columns." + (colList.size() == 1 ? "Only one column might also indicate and empty line in the case of JACKSON/OPENCSV parser. Ignore the error in that case" : ""));
            return error;
        }

        return error;
    }

    /**
     * Standalone helper that reads a table schema from a fixed local path and prints its CHAR and
     * NCHAR columns by original SQL type, unlike getCharTypes, which checks target type.
     */
    public static void main(String[] args) throws Exception {
        Set<String> charTypes = new HashSet<>();
        String tableJson = FileUtils.readFileToString(new File("/home/sample/table_schema.json"));
        DBObject dbObject = (DBObject) JSON.parse(tableJson);
        List<Column> queryOrderColumnsList = IWUtil.getQueryOrderColumnsList(dbObject);
        for (Column column : queryOrderColumnsList) {
            if (Types.CHAR == column.getOrginalSqlType() || Types.NCHAR == column.getOrginalSqlType()) {
                charTypes.add(column.getName().toLowerCase());
            }
        }
        System.out.println(charTypes);
    }



    /**
     * A file-name column that fails to parse throws IWException, which has no throws clause here
     * and so is unchecked; it ends the task instead of producing an error record.
     */
    private void fillFileNameColumns() {

        for (Object obj : fileNameColsJson) {
            JSONObject fileNameCol = (JSONObject) obj;
            try {
                fillFileNameCol(fileNameCol);
            } catch (ParseException | NumberFormatException e) {
                throw new IWException("Error while extracting column " + fileNameCol.get("name") + ". Please check the regex and format and the type assigned to this column and try again", e);
            }
        }
    }

    /**
     * Converts with the column's own typeInfo string instead of the typeMap lookup used for file
     * columns, and logs at info level for every record.
     */
    private void fillFileNameCol(JSONObject fileNameCol) throws ParseException {
        LOGGER.info("fillFileNameCol values is" + fileNameCol.get("name"));
        recordOip.setStructFieldData(value, fieldMap.get(fileNameCol.get("name")),
                toHive(getValueFromFileName(fileNameCol), (String) fileNameCol.get("name"), (String) fileNameCol.get("typeInfo")));
    }


    /**
     * Extracts the matching value from file name for the given column
     *
     * @param fileNameCol column definition holding the regex and extractor
     * @return the file path, the file name or the extracted value
     * @throws ParseException if the file name doesn't match the column's pattern
     */
    private String getValueFromFileName(JSONObject fileNameCol) throws ParseException {
        // Order of checks: isFilename returns the full path, a column with no cached pattern
        // returns the bare file name, and otherwise the first regex match in the name is used,
        // as-is or through the extractor.
        if ((boolean) fileNameCol.get("isFilename")) return filePath;

        Pattern pattern = patternCache.get(fileNameCol.get("origName"));
        if (pattern == null) return fileName;
        Matcher m = pattern.matcher(fileName);
        if (m.find()) {
            // Look for a group of data that matches here
            String extractor = (String) fileNameCol.get("extract");
            if (StringUtils.isEmpty(extractor))
                return m.group();
            else
                return extract(m, extractor);
        } else {
            throw new ParseException("file name " + fileName + " doesnt contain pattern " + fileNameCol.get("regex"), 0);
        }
    }

    /**
     * Extracts matching group per the extractor string, replacing $0..$n
     * with the matched groups
     *
     * @return Extracted value
     */
    private String extract(Matcher m, String extractor) {
        int grpCnt = m.groupCount();
        String[] dollars = new String[grpCnt + 1];
        String[] values = new String[grpCnt + 1];

        for (int i = 0; i <= grpCnt; i++) {
            dollars[i] = "$" + i;
            values[i] = m.group(i);
        }
        return StringUtils.replaceEach(extractor, dollars, values);
    }


    /*
    * Writes the error record and its original csv line to the error outputs.
    *
    * */
    private void logErrorRecord(List<String> errors, Iterator<String> record) {

        // Appends the columns fillActualCols left unread, so colList holds the full record.
        while (record.hasNext()) {
            String col = record.next();
            colList.add(col);
        }
        errorOip.setStructFieldData(errorRecord, errorOip.getStructFieldRef("error_record"), new Text(colList.toString()));
        errorOip.setStructFieldData(errorRecord, errorOip.getStructFieldRef("error_message"), new Text(errors.get(0).toString()));
        errorOip.setStructFieldData(errorRecord, errorOip.getStructFieldRef("iw_job_id"), new Text(mongoJobId));
        errorOip.setStructFieldData(errorRecord, errorOip.getStructFieldRef("file_name"), new Text(filePath));

        try {
            // The struct goes to named output errrecords under error/<job id>/records.
            errDir.write("errrecords", NullWritable.get(),
                    serde.serialize(errorRecord, errorOip),
                    "error/" + mongoJobId + "/records");
            try {
                // The original line is rebuilt from colList with the same escape, delimiter, quote
                // and null text, then written per job and file name.
                textErrDir.write("texterrrecords", NullWritable.get(), new Text(IWUtil.buildOriginalCsvFromColList(colList, escape, delimiter, openQuote, nullString)),
                        "error_files/" + mongoJobId + "_" + fileName + "_records");
            } catch (Throwable ex) {
                LOGGER.warn("Error while writing error record " + colList);
            }

        } catch (IOException | SerDeException | InterruptedException e) {
            throw new IWException(e);
        }
    }

    /**
     * Parses the column value using the Hive type configured for the field.
     */
    private Object toHive(String col, String fieldName) throws ParseException {
        return CSVUtils.toHive(col, fieldName,
                typeMap,
                charColNameList,
                nullString,
                impalaDateColNameList,
                dateParser,
                typeInfoMap,
                hdp3Support);

    }

    /**
     * Parses the column value using the given Hive type.
     */

    private Object toHive(String col, String fieldName, String hiveType) throws ParseException {
        return CSVUtils.toHive(col, fieldName, hiveType, nullString, impalaDateColNameList, dateParser, typeInfoMap, hdp3Support);
    }

    private String getFieldName(int i) {
        return infos.get(i);
    }


    @Override
    public LongWritable getCurrentKey() {
        return key;
    }

    @Override
    public Object getCurrentValue() {
        return value;
    }

    /**
     * Fraction of the byte range passed. Example: start 0, end 1000 and pos 250 give 0.25; pos
     * 1100 gives 1.1, clamped to 1.0. Where pos is never refreshed it stays at 0.
     */
    @Override
    public float getProgress() {
        if (start == end) {
            return 0.0f;
        } else {
            return Math.min(1.0f, (pos - start) / (float) (end - start));
        }
    }

    /**
     * nextKeyValue calls this at end of input and the framework may call it again; error outputs
     * are set to null after closing so a second call skips them.
     */
    @Override
    public synchronized void close() throws IOException {
        fileIn.close();
        if (gzipIn != null) {
            gzipIn.close();
        }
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
