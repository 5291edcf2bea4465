/*
 * Converts delimited text fields into Hive writable values, and reads CSV settings from a table's
 * metadata document to drive type detection and sample collection. The toHive overloads trim the
 * text and match the null marker, then pick a converter by Hive type name: CrawlHelper converters,
 * or the date and timestamp helpers here, which switch to the Hdp3WritableUtils writables when
 * hdp3Support is set. detectTypes and getSampleData follow the same setup. They resolve the
 * subdirectory flag and filename filters, build the table path, open a type-detection stream, read
 * the delimiter, escape, quote and encoding settings, then build a parser and close the parser and
 * stream in finally. computeSampleandCategorical skips header rows and withholds footer rows. It
 * stores sample rows in the sampleData collection, then writes categorical column info back into
 * the table document. computeSampleData clears a table's old samples before recomputing them.
 */
package milerix.tools.filecrawler.generic.parser.csv;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConstants;
import milerix.tools.config.SourceConfig;
import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.filecrawler.generic.csv.inputformat.dateparsers.DateParser;
import milerix.tools.filecrawler.generic.typedetection.Datatype;
import milerix.tools.filecrawler.generic.typedetection.csv.TypeDetector;
import milerix.tools.format.Hdp3WritableUtils;
import milerix.tools.hadoop.conf.IWConfiguration;
import milerix.tools.mongodb.store;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;
import milerix.tools.utils.IngestionFileSystemUtil;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.serde2.io.DateWritable;
import org.apache.hadoop.hive.serde2.io.TimestampWritable;
import org.apache.hadoop.hive.serde2.typeinfo.DecimalTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.io.BytesWritable;
import org.bson.types.ObjectId;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static, and the only field is the logger, so calls share no state beyond the
 * metadata store they read and write.
 */
public class CSVUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(CSVUtils.class);
    /**
     * Looks up the field's Hive type name and trims char-column text before delegating. A field
     * absent from typeMap gives a null type, and switching on a null String throws
     * NullPointerException, which none of the delegate's catch clauses handle.
     */
    public static Object toHive(String col, String fieldName, Map<String, String> typeMap,
                                Set<String> charColNameList, String nullString,
                                Set<String> impalaDateColNameList, DateParser dateParser,
                                final Map<String, TypeInfo> typeInfoMap, boolean hdp3Support)
            throws ParseException {
        String hiveType = typeMap.get(fieldName);
        col = trimIfChar(fieldName, col, charColNameList);
        return toHive(col, fieldName, hiveType,nullString, impalaDateColNameList, dateParser, typeInfoMap, hdp3Support);
    }

    /**
     * The lookup uses the lower-cased field name, so charColNameList must hold lower-case names.
     * For example, field "Code" matches entry "code", and " AB " becomes "AB". Null and empty
     * values come back unchanged, and fields not in the set keep their spaces.
     */
    public static String trimIfChar(String fieldName, String col, Set<String> charColNameList) {
        if (!charColNameList.contains(fieldName.toLowerCase())) {
            return col;
        }
        if (col == null || org.apache.commons.lang3.StringUtils.isEmpty(col)) {
            return col;
        }
        return col.trim();
    }

    public static Object toHive(String col,
                                String fieldName,
                                String hiveType,
                                String nullString,
                                Set<String> impalaDateColNameList,
                                DateParser dateParser,
                                final Map<String, TypeInfo> typeInfoMap, boolean hdp3Support) throws ParseException {
        try {
            // trimmedCol stays null for null input. The null marker is compared after trimming and
            // ignoring case, so with nullString "NULL" the value " null " returns null. nullString
            // must be non-null whenever col is.
            String trimmedCol = col;
            if (col != null) {
                trimmedCol = col.trim();
                if (nullString.equalsIgnoreCase(trimmedCol)) {
                    return null;
                }
            }
            // Every case except string and binary gets the trimmed text. The string and binary
            // cases get the raw col, so leading and trailing spaces survive in those types.
            switch (hiveType) {
                case "boolean":
                    return CrawlHelper.toBoolean(trimmedCol);
                case "int":
                    return CrawlHelper.toInt(trimmedCol);
                case "bigint":
                    return CrawlHelper.toBigint(trimmedCol);
                case "float":
                    return CrawlHelper.toFloat(trimmedCol);
                case "double":
                    return CrawlHelper.toDouble(trimmedCol);
                case "decimal":
                    // The cast requires the typeInfoMap entry for this field to be a
                    // DecimalTypeInfo; a missing entry passes null.
                    return CrawlHelper.toDecimal(trimmedCol, fieldName, (DecimalTypeInfo) typeInfoMap.get(fieldName));
                case "string":
                    return CrawlHelper.toText(col);
                case "date":
                    // hdp3Support decides which writable family is returned, so callers must
                    // expect either DateWritable or the object built by Hdp3WritableUtils.
                    if (hdp3Support) {
                        return CSVUtils.toDateV2(trimmedCol, fieldName, dateParser);
                    } else {
                        return CSVUtils.toDate(trimmedCol, fieldName, dateParser);
                    }
                case "timestamp":
                    if (hdp3Support) {
                        return CSVUtils.toTimestampV2(trimmedCol, fieldName, impalaDateColNameList, dateParser);
                    } else {
                        return CSVUtils.toTimestamp(trimmedCol, fieldName, impalaDateColNameList, dateParser);
                    }
                case "binary":
                    return CrawlHelper.toBinary(col);
                default:
                    // Unknown type names, for example "varchar", are rejected here instead of
                    // being passed through as text.
                    throw new IWException("unsupported hive type " + hiveType);
            }
        } catch (ParseException e) {
            // The wrapped exception names the Hive type, the field and the untrimmed original
            // value, and keeps the original error offset.
            LOGGER.warn(ExceptionUtils.getStackTrace(e));
            throw new ParseException("Error while parsing "
                    + hiveType
                    + " column  "
                    + fieldName
                    + " for value "
                    + col
                    + "."
                    + e.getMessage(), e.getErrorOffset());
        }
        catch (NumberFormatException e) {
            // This catch must come before the IllegalArgumentException one, because
            // NumberFormatException is a subclass; in the reverse order the catch would be
            // unreachable and the code would not compile.
            LOGGER.warn(ExceptionUtils.getStackTrace(e));
            throw new NumberFormatException("Error while parsing " + hiveType + " column  " + fieldName + " for value " + col + "." + e.getMessage());
        }
        catch (IllegalArgumentException e) {
            LOGGER.warn(ExceptionUtils.getStackTrace(e));
            // Other argument errors are turned into a ParseException with offset 0. Callers
            // therefore see only ParseException or NumberFormatException for bad values.
            throw new ParseException("Error while parsing " + hiveType + " column  " + fieldName + " for value " + col + "." + e.getMessage(), 0);
        }
    }

    public static TimestampWritable toTimestamp(String col, String fieldName, Set<String> impalaDateColNameList,
                                                DateParser dateParser) throws ParseException {
        // Null and empty text both yield null, so an empty cell becomes a Hive NULL instead of a
        // parse failure.
        if (org.apache.commons.lang3.StringUtils.isEmpty(col)) {
            return null;
        }
        // Impala date columns are parsed as dates and widened to timestamps
        if (impalaDateColNameList.contains(fieldName) || impalaDateColNameList.contains(fieldName.toUpperCase())) {
            Date date = dateParser.parseDate(fieldName, col);
            // The parsed date's epoch milliseconds become a Timestamp at that same instant.
            return new TimestampWritable(new Timestamp(date.getTime()));
        } else {
            return new TimestampWritable(dateParser.parseTimestamp(fieldName, col));
        }
    }

    /**
     * Follows the same branching as toTimestamp but hands epoch milliseconds to
     * Hdp3WritableUtils.getTWV2. The return type is Object because that helper builds the
     * writable.
     */
    public static Object toTimestampV2(String col, String fieldName, Set<String> impalaDateColNameList,
                                       DateParser dateParser) throws ParseException {
        if (org.apache.commons.lang3.StringUtils.isEmpty(col)) {
            return null;
        }
        // A field matches either by its exact name or its upper-cased name, so field "ts" matches
        // an entry "TS" but not "Ts".
        if (impalaDateColNameList.contains(fieldName) || impalaDateColNameList.contains(fieldName.toUpperCase())) {
            Date date = dateParser.parseDate(fieldName, col);
            return Hdp3WritableUtils.getTWV2(date.getTime());
        } else {
            return Hdp3WritableUtils.getTWV2(dateParser.parseTimestamp(fieldName, col).getTime());
        }
    }

    /**
     * Parses through the shared DateParser with the field name, so per-column formats held by the
     * parser apply. Empty text gives null.
     */
    public static DateWritable toDate(String col, String fieldName, DateParser dateParser) throws ParseException {
        if (org.apache.commons.lang3.StringUtils.isEmpty(col)) {
            return null;
        }
        return new DateWritable(dateParser.parseDate(fieldName, col));
    }

    /**
     * Returns the writable built by Hdp3WritableUtils.getDWV2 from the date's epoch milliseconds.
     */
    public static Object toDateV2(String col, String fieldName, DateParser dateParser) throws ParseException {
        if (org.apache.commons.lang3.StringUtils.isEmpty(col)) {
            return null;
        }
        return Hdp3WritableUtils.getDWV2(dateParser.parseDate(fieldName, col).getTime());
    }

    /**
     * header_rows_count defaults to 0 when unset. Values above CSV_MAX_HEADER_CNT are rejected
     * with IWException before any rows are read.
     */
    public static int getHeaderCount(DBObject tableObjFromJob) {
        DBObject tableConf = CrawlHelper.getTableConf(tableObjFromJob);
        DBObject fileProps = CrawlHelper.getFileProps(tableConf);
        int headerCount = (Integer) CrawlHelper.getObject(fileProps, "header_rows_count", 0);
        if (headerCount > IWConstants.CSV_MAX_HEADER_CNT) {
            throw new IWException("Header count cant be greater than " + IWConstants.CSV_MAX_HEADER_CNT);
        }
        return headerCount;
    }

    /**
     * Runs sampling by hand for one stored table and source. It prints the footer count, clears
     * that table's existing samples, and then samples a local directory using the default file
     * system for both input and output.
     */
    public static void main(String[] args) throws IOException {
        DBObject tab = store.getObjectById("tables", new ObjectId("15740c6166a952a0cee9f307"));
        DBObject src = store.getObjectById("sources", new ObjectId("2b769cd06494c19ad485c8c4"));
        System.out.println(getFooterCount(tab));
        FileSystem fs = IngestionFileSystemUtil.getDefaultFileSystem();
        removeSampleDataForTableIfAny(((ObjectId)tab.get("_id")).toHexString());
        getSampleData(tab, fs, fs, "/Users/sampleuser/Desktop/trivia/weatherabc", "local_fs", src);
    }

    public static int getFooterCount(DBObject tableObjFromJob) {
        DBObject tableConf = CrawlHelper.getTableConf(tableObjFromJob);
        DBObject fileProps = CrawlHelper.getFileProps(tableConf);
        // Unlike the header count, the key is checked first. A missing key returns 0, and values
        // above CSV_MAX_FOOTER_CNT raise IWException.
        if (fileProps.containsField("footer_rows_count")) {
            int footerCount = (Integer) CrawlHelper.getObject(fileProps, "footer_rows_count", 0);
            if (footerCount > IWConstants.CSV_MAX_FOOTER_CNT) {
                throw new IWException("footer count cant be greater than " + IWConstants.CSV_MAX_FOOTER_CNT);
            }
            return footerCount;
        }
        return 0;


    }

    public static String getEncoding(DBObject tableObjFromJob) {
        DBObject tableConf = CrawlHelper.getTableConf(tableObjFromJob);
        DBObject fileProps = CrawlHelper.getFileProps(tableConf);
        // Returns an empty string when no encoding is configured; the parser factory receives that
        // value as given.
        return CrawlHelper.getString(fileProps, "encoding", "");
    }

    public static String getDelimiter(DBObject tableObjFromJob) {
        DBObject tableConf = CrawlHelper.getTableConf(tableObjFromJob);
        DBObject fileProps = CrawlHelper.getFileProps(tableConf);
        // unescapeJava turns stored escape sequences into real characters. For example, the two
        // characters backslash and t become one tab, so the configured separator can be written in
        // escaped form.
        return StringEscapeUtils.unescapeJava(CrawlHelper.getString(fileProps, "column_separator", IWConstants.CSV_DELIMITER));
    }

    public static char getEscapeChar(DBObject tableObjFromJob) {
        DBObject tableConf = CrawlHelper.getTableConf(tableObjFromJob);
        DBObject fileProps = CrawlHelper.getFileProps(tableConf);
        // Delegates to CrawlHelper.getEscapedChar with CSV_ESCAPE_CHAR as the fallback;
        // getQuoteChar below does the same with CSV_QUOTE_CHAR.
        return CrawlHelper.getEscapedChar(fileProps, "escape_character", IWConstants.CSV_ESCAPE_CHAR);

    }

    public static char getQuoteChar(DBObject tableObjFromJob) {
        DBObject tableConf = CrawlHelper.getTableConf(tableObjFromJob);
        DBObject fileProps = CrawlHelper.getFileProps(tableConf);
        return CrawlHelper.getEscapedChar(fileProps, "column_enclosed_by", IWConstants.CSV_QUOTE_CHAR);
    }

    public static Map<String, Datatype> detectTypes(DBObject tableObjFromJob, FileSystem inputFs, FileSystem outputFs, String sourceBasePath, String hostType, DBObject sourceObj) {
        AbstractFlatFileParser parser = null;
        InputStream in = null;
        try {
            // The filters and the recursion flag decide which files under the table path feed the
            // detection stream.
            boolean recursive = getIngestSubdir(tableObjFromJob, sourceObj);
            String includeFilter = getIncludeFilter(tableObjFromJob, sourceObj);
            String excludeFilter = getExcludeFilter(tableObjFromJob, sourceObj);
            String tablePath = getTablePath(tableObjFromJob, sourceBasePath, inputFs, outputFs);
            in = CrawlHelper.getInputStreamForTypeDetection(tablePath, includeFilter, excludeFilter, hostType,
                    recursive, inputFs, outputFs, tableObjFromJob);
            String delimiter = getDelimiter(tableObjFromJob);
            char escapeChar = getEscapeChar(tableObjFromJob);
            boolean isRecordLevelProcessing = CrawlHelper.isRecordLevelProcessing(tableObjFromJob);
            // the configured quote character only applies to record level processing
            char quoteChar = '"';
            if (isRecordLevelProcessing) {
                quoteChar = getQuoteChar(tableObjFromJob);
            }
            String encoding = getEncoding(tableObjFromJob);

            // The parser library name comes from IWUtil.getConfigAsString, keyed by both the table
            // id and the source id, with "UNIVOCITY" as the default.
            parser = FlatFileParserFactory.getParser(
                    IWUtil.getConfigAsString(tableObjFromJob.get("_id").toString(),
                            sourceObj.get("_id").toString(), "CSV_PARSER_LIB",
                            "UNIVOCITY"),in,encoding,
                            delimiter,quoteChar,escapeChar, IWConfiguration.getConf());
            // The error threshold and the sample row count both default to 100. They come from the
            // source's configuration, keyed by its id.
            long errorThreshold = SourceConfig.getLong(sourceObj.get("_id").toString(), "CSV_ERROR_THRESHHOLD", 100L);
            // Header and footer counts are read again here, so their range checks can abort
            // detection with IWException.
            TypeDetector td = new TypeDetector(parser, getHeaderCount(tableObjFromJob), getFooterCount(tableObjFromJob), SourceConfig.getInt(sourceObj.get("_id").toString(),"CSV_TYPE_DETECTION_ROW_COUNT",100), errorThreshold);
            return td.detectTypes();
        } finally {
            // The parser is closed before the stream it reads. A failed stream close is only
            // logged, so it does not replace the detected result or an exception thrown from the
            // try block.
            if (parser != null)
                parser.close();
            if(in!=null)
                try {
                    in.close();
                } catch (IOException e) {
                    LOGGER.warn("couldnt close input stream");
                }
        }
    }

    /**
     * Subdirectories are included by default: the method returns true when the key is absent or
     * unset.
     */
    public static boolean getIngestSubdir(DBObject tableObjectFromJob, DBObject sourceObj) {
        DBObject tableConf = CrawlHelper.getTableConf(tableObjectFromJob);
        if (tableConf.containsField("ingest_subdirectories")) {
            return (Boolean) CrawlHelper.getObject(tableConf, "ingest_subdirectories", true);
        } else {
            return true;
        }
    }

    /**
     * Returns an empty string when no exclude pattern is configured.
     */
    public static String getExcludeFilter(DBObject tableObjectFromJob, DBObject sourceObj) {
        DBObject tableConf = CrawlHelper.getTableConf(tableObjectFromJob);
        if (tableConf.containsField("exclude_filename_regex"))
            return CrawlHelper.getString(tableConf, "exclude_filename_regex", "");
        else
            return "";
    }

    public static String getIncludeFilter(DBObject tableObjectFromJob, DBObject sourceObj) {
        DBObject tableConf = CrawlHelper.getTableConf(tableObjectFromJob);
        String regex = null;
        if (tableConf.containsField("include_filename_regex"))
            regex = CrawlHelper.getString(tableConf, "include_filename_regex", "");
        // A missing or empty include pattern becomes ".*", which accepts every file name.
        if (org.apache.commons.lang3.StringUtils.isEmpty(regex))
            regex = ".*";
        return regex;
    }

    public static String getTablePath(DBObject tableObj, String sourceBasePath, FileSystem inputFs, FileSystem outputFs) {
        // Joins the prefix, base path, "/" and the relative path with one leading slash removed.
        // For example, base "/data" and relative "/sales" give IW_PREFIX + "/data/sales".
        String path = IWConstants.IW_PREFIX
                + sourceBasePath
                + "/"
                + StringUtils.removeStart(CrawlHelper.getNonEmpty(CrawlHelper.getTableConf(tableObj), "source_relative_path"), "/");
        ObjectId tableId = (ObjectId) tableObj.get("_id");
        // The stored table document is fetched only to log its origTableName. The table's _id must
        // be an ObjectId for this cast and lookup.
        DBObject tableObjFromMongo = store.getObjectById("tables",tableId);
        LOGGER.info("Table path for "+tableObjFromMongo.get("origTableName")+" is "+path);
        return path;
    }

    public static String getTablePath(DBObject tableObj, String sourceBasePath) {
        // Unlike the overload above, the base and relative parts are joined with
        // IWPathUtil.addSeparatorIfNotExists instead of an always-added "/".
        String path = IWConstants.IW_PREFIX
                + IWPathUtil.addSeparatorIfNotExists(sourceBasePath)
                + StringUtils.removeStart(CrawlHelper.getNonEmpty(CrawlHelper.getTableConf(tableObj), "source_relative_path"), "/");
        ObjectId tableId = (ObjectId) tableObj.get("_id");
        DBObject tableObjFromMongo = store.getObjectById("tables",tableId);
        LOGGER.info("Table path for "+tableObjFromMongo.get("origTableName")+" is "+path);
        return path;
    }

    public static void getSampleData(DBObject tableObj, FileSystem inputFs, FileSystem outputFs,
                                     String sourceBasePath, String hostType, DBObject sourceObj) {
        AbstractFlatFileParser parser = null;
        InputStream in = null;
        try {
            boolean recursive = CSVUtils.getIngestSubdir(tableObj, sourceObj);
            String includeFilter = CSVUtils.getIncludeFilter(tableObj, sourceObj);
            String excludeFilter = CSVUtils.getExcludeFilter(tableObj, sourceObj);
            String tablePath = CSVUtils.getTablePath(tableObj, sourceBasePath, inputFs, outputFs);
            in = CrawlHelper.getInputStreamForTypeDetection(tablePath, includeFilter, excludeFilter, hostType,
                    recursive, inputFs, outputFs, tableObj);
            String delimiter = CSVUtils.getDelimiter(tableObj);
            char escapeChar = CSVUtils.getEscapeChar(tableObj);
            boolean isRecordLevelProcessing = CrawlHelper.isRecordLevelProcessing(tableObj);
            char quoteChar = '"';
            if (isRecordLevelProcessing) {
                quoteChar = CSVUtils.getQuoteChar(tableObj);
            }
            String encoding = CSVUtils.getEncoding(tableObj);

            // Here the parser library is read through SourceConfig with CSV_PARSER_LIB_DEFAULT as
            // the fallback, keyed by the source id only.
            parser = FlatFileParserFactory.getParser(
                    SourceConfig.getString(sourceObj.get("_id").toString(),"CSV_PARSER_LIB",IWConstants.CSV_PARSER_LIB_DEFAULT),in,encoding,
                    delimiter,quoteChar,escapeChar,IWConfiguration.getConf());
            // The sample row count uses the same key and default of 100 as type detection, so both
            // read the same number of leading rows.
            int numberOfSampleRows = SourceConfig.getInt(sourceObj.get("_id").toString(),"CSV_TYPE_DETECTION_ROW_COUNT",100);
            int headerRows = CSVUtils.getHeaderCount(tableObj);
            int footerRows = CSVUtils.getFooterCount(tableObj);
            computeSampleandCategorical(tableObj,parser,numberOfSampleRows,headerRows,footerRows);
        }
        finally {
            if(parser!=null)
                parser.close();
            if(in!=null)
                try {
                    in.close();
                } catch (IOException e) {
                    LOGGER.warn("couldnt close input stream");
                }
        }
    }

    private static void computeSampleandCategorical(DBObject tableObj, AbstractFlatFileParser parser, int numberOfSampleRows, int headerRows, int footerRows) {
        // One store instance serves both the per-row sample inserts and the final table update.
        store metadatastore = new store("");

        // Column names come from the stored table document in list order. The i-th value in each
        // parsed row is filed under the i-th name.
        DBObject tableObject = store.getObjectById("tables", (ObjectId) tableObj.get("_id"));
        BasicDBList columnlist = (BasicDBList) tableObject.get("columns");
        List<String> cName = new ArrayList<String>();
        Iterator<Object> iter = columnlist.iterator();
        while (iter.hasNext()) {
            DBObject col_obj = (DBObject) iter.next();
            String name = (String) col_obj.get("name");
            cName.add(name);
        }

        // Each column gets a list of every value read, whether or not its row is stored, as input
        // for categorical detection.
        Map<String, ArrayList<String>> colNameValMap = new HashMap<String, ArrayList<String>>();
        for (int i = 0; i < cName.size(); i++) {
            colNameValMap.put(cName.get(i), new ArrayList<String>());
        }
        // Header rows are consumed before the footer wrapper is created, so the wrapper only
        // withholds rows from the end of the data. If the file has fewer rows than the header
        // count, the loop breaks at once and no samples are stored, but the column update below
        // still runs.
        boolean containspecifiedHRows = skipRows(headerRows, parser);
        SkipLastNLinesCSVParserWrapper parserWrapper = new SkipLastNLinesCSVParserWrapper(parser, footerRows);
        // Each row read uses up one unit of numberOfSampleRows, even a row that is later rejected.
        while (parserWrapper.hasNext() && numberOfSampleRows > 0) {
            int noOfColsProcessed = 0;
            if(!containspecifiedHRows)
                break;
            JSONObject sampleDataObj = new JSONObject();
            sampleDataObj.put("entityType", "table");
            sampleDataObj.put("entityId", ((ObjectId) tableObj.get("_id")).toHexString());
            BasicDBObject dataObj = new BasicDBObject();
            numberOfSampleRows--;
            int foundDataColumnCount = 0;
            String col = null;
            Iterator<String> cols = parserWrapper.next();
            // A row with more values than names makes cName.get fail. The catch still advances the
            // counter, so such a row never matches the expected count. Any failure stores an empty
            // string under the current name when one exists.
            while (cols.hasNext()) {
                ArrayList<String> valList = new ArrayList<String>();
                try {
                    col = cols.next();
                    dataObj.put(cName.get(noOfColsProcessed), col);
                    valList = colNameValMap.get(cName.get(noOfColsProcessed));
                    valList.add(col);
                    noOfColsProcessed++;
                } catch (Throwable e) {
                    if (noOfColsProcessed < cName.size())
                        dataObj.put(cName.get(noOfColsProcessed), "");
                    valList.add("");
                    noOfColsProcessed++;
                }
            }
            // only rows matching the detected column count are stored as samples
            int actualDataColumnCount = getDataColumnCount(columnlist);
            // Only columns marked isDetectedFromData are counted. With five columns, three of them
            // detected from data, a three-value row is stored and a four-value row is dropped.
            if (noOfColsProcessed == actualDataColumnCount) {
                // Audit fields are added only to stored rows, after the size check, so they do not
                // affect the count.
                addAuditColumnDefaultValues(dataObj, IWUtil.getCurrentDate(), IWUtil.getCurrentTime());
                sampleDataObj.put("data", dataObj);
                metadatastore.insert("sampleData", sampleDataObj);
            }
        }
        // Categorical info is derived from every value collected, including values from rejected
        // rows.
        columnlist = IWUtil.findCategoricalInfoOnSampleData(columnlist, colNameValMap);
        tableObject.removeField("columns");
        // The updated list is replaced by a copy reparsed from its JSON text before the whole
        // table document is written back by _id.
        BasicDBList colmap = (BasicDBList) JSON.parse(columnlist.toString());
        tableObject.put("columns", colmap);
        DBObject searchObj = new BasicDBObject();
        searchObj.put("_id", tableObj.get("_id"));
        metadatastore.update("tables", tableObject, searchObj);
    }

    private static int getDataColumnCount(BasicDBList columnlist) {
        int dataColumnCount = 0;
        for(Iterator<Object> iterator = columnlist.iterator(); iterator.hasNext();){
            DBObject columnObject = (DBObject) iterator.next();
            // A column counts only when isDetectedFromData equals Boolean true. A missing or false
            // flag is not counted.
            if(columnObject.containsField("isDetectedFromData") && columnObject.get("isDetectedFromData").equals(true))
                dataColumnCount++;
        }
        return dataColumnCount;
    }

    private static void addAuditColumnDefaultValues(BasicDBObject dataObj, String currentDate, String currentTime) {
        // Samples get fixed audit values: a null filename, the literal text "null" as row id,
        // active status and flag "I". Start dates and times are the current date and time, and end
        // values are the configured end constants.
        dataObj.put("ZIW_FILENAME", null);
        dataObj.put("ZIW_ROW_ID", "null");
        dataObj.put("ZIW_ACTIVE", true);
        dataObj.put("ZIW_IS_DELETED", false);
        dataObj.put("ZIW_STATUS_FLAG", "I");
        dataObj.put("ZIW_SOURCE_START_DATE", currentDate);
        dataObj.put("ZIW_SOURCE_START_TIMESTAMP", currentTime);
        dataObj.put("ZIW_TARGET_START_DATE", currentDate);
        dataObj.put("ZIW_TARGET_START_TIMESTAMP", currentTime);
        dataObj.put("ZIW_SOURCE_END_DATE", IWConstants.END_DATE_STRING);
        dataObj.put("ZIW_SOURCE_END_TIMESTAMP", IWConstants.END_TIMESTAMP_STRING);
        dataObj.put("ZIW_TARGET_END_DATE", IWConstants.END_DATE_STRING);
        dataObj.put("ZIW_TARGET_END_TIMESTAMP", IWConstants.END_TIMESTAMP_STRING);
    }

    /**
     * Reads and discards up to headerRows rows. It returns false only if the parser runs out
     * first, and a count of zero or less returns true without reading.
     */
    private static boolean skipRows(int headerRows, AbstractFlatFileParser parser) {
        int skipRows = headerRows;
        boolean hasSufficientHeaderRows = true;
        while (skipRows>0) {
            if(!parser.hasNext()) {
                hasSufficientHeaderRows = false;
                break;
            }
            skipRows--;
            parser.next();
        }
        return hasSufficientHeaderRows;
    }

    public static void computeSampleData(DBObject tableObject, DBObject sourceObj, String sourceBasePath, FileSystem outputFs, String hostType) {
        DBObject queryObject = new BasicDBObject();
        queryObject.put("entityId", ((ObjectId) tableObject.get("_id")).toHexString());
        // Old samples are deleted before recomputing, so a run that fails leaves the table with no
        // samples.
        removeSampleDataForTableIfAny(((ObjectId) tableObject.get("_id")).toHexString());
        try {
            LOGGER.info("Computing Sample Data for Table : " + tableObject.get("origTableName"));
            // The IOException caught below can come only from resolving the input file system from
            // sourceBasePath. In that case the table is logged and skipped.
            CSVUtils.getSampleData(tableObject, new Path(sourceBasePath).getFileSystem(IWConfiguration.getConf()), outputFs, sourceBasePath, hostType, sourceObj);
        } catch (IOException e) {
            e.printStackTrace();
            LOGGER.info("Skipping Sample Data for table " + tableObject.get("origTableName"));
        }
    }

    public static void removeSampleDataForTableIfAny(String tableId) {
        BasicDBObject deleteQuery = new BasicDBObject();
        // Matches the entityType and entityId fields that computeSampleandCategorical writes, so
        // it removes every sample document for this table.
        deleteQuery.put("entityType", "table");
        deleteQuery.put("entityId", tableId);
        store metadatastore = new store("");
        metadatastore.remove("sampleData", deleteQuery);
    }

}
