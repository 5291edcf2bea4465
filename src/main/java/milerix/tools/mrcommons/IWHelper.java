/*
 * Static helpers for Hadoop MapReduce ingestion jobs that read their settings from a
 * Configuration. They create the record and path processor classes named there, parse table and
 * column JSON, and build Hive type maps from schema strings. For each record, configureKeyForRec
 * hashes the natural-key columns, or picks a random bucket, and fills a PrimaryPartitionerKey with
 * partition values and a secondary partition number. getPrimaryPartitionPath turns partition
 * values into a directory path, optionally Base32-encoded. A second group reads a file's leading
 * bytes to pick a FileCrawlCompressionCodec, and readCompressed then unwraps a stream of that
 * codec, positioning archive readers at the first entry that passes the include and exclude
 * regexes.
 */
package milerix.tools.mrcommons;

import com.google.common.base.Throwables;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.format.FormatUtils;
import milerix.tools.utils.IngestionFileSystemUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class IWHelper {

    private final static org.apache.commons.logging.Log LOG = org.apache.commons.logging.LogFactory.getLog(IWHelper.class);

    /**
     * Loads the class named under the record-processor key, or IWFullLoadRecordProcessor when the
     * key is unset, through the Configuration's class loader, and creates it with its no-arg
     * constructor. A missing class or a failed construction is rethrown as an unchecked
     * IWException, so callers get either a new instance or an exception.
     */
    public static IWRecordProcessor getRecordProcessor(Configuration configuration) {
        String className = configuration.get("sqoop.opt.milerix.record.processor", "milerix.tools.mrcommons.IWFullLoadRecordProcessor");
        try {
            Class<IWRecordProcessor> clazz = (Class<IWRecordProcessor>) configuration.getClassByName(className);
            try {
                return clazz.newInstance();
            } catch (InstantiationException e) {
                throw new IWException(e);
            } catch (IllegalAccessException e) {
                throw new IWException(e);
            }
        } catch (ClassNotFoundException e) {
            throw new IWException(e);
        }
    }

    /**
     * Uses the same lookup and construction as getRecordProcessor, but reads the path-processor
     * key and defaults to FullLoadPathProcessor.
     */
    public static IWPathProcessor getPathProcessor(Configuration configuration) {
        String className = configuration.get("sqoop.opt.milerix.path.processor", "milerix.tools.mrcommons.FullLoadPathProcessor");
        try {
            Class<IWPathProcessor> clazz = (Class<IWPathProcessor>) configuration.getClassByName(className);
            try {
                return clazz.newInstance();
            } catch (InstantiationException e) {
                throw new IWException(e);
            } catch (IllegalAccessException e) {
                throw new IWException(e);
            }
        } catch (ClassNotFoundException e) {
            throw new IWException(e);
        }
    }

    /**
     * Splits a comma-separated column list into names kept verbatim, without trimming, so "a, b"
     * yields "a" and " b". Null or empty input gives an empty list, which configureKeyForRec would
     * treat as having no natural key.
     */
    public static List<String> getNaturalKeyCols(String naturalKeyCols) {
        List<String> list = new ArrayList<>();
        if (naturalKeyCols != null && !naturalKeyCols.isEmpty()) {
            String[] arr = naturalKeyCols.split(",");
            for (String colName : arr) {
                list.add(colName);
            }
        }
        return list;
    }

    /**
     * Rejects a record whose milerix_error entry is set and non-empty by throwing IWException with
     * that error text. Otherwise it removes the entry so it does not travel on as a data column.
     * tableJson is not read.
     */
    public static void checkErrRec(Map<String,Object> fieldMap,JSONObject tableJson){

        if (fieldMap != null && fieldMap.get("milerix_error") != null && !"".equals(fieldMap.get("milerix_error"))) {

            throw new IWException("wrong record found, logging and skippping."+fieldMap.get("milerix_error").toString());
        }
        fieldMap.remove("milerix_error");

    }

    /**
     * Joins the toString value of each key column, or the literal NULL when the column is absent,
     * each followed by ":##:", then returns the MD5 hex digest. Example: id=7 with name missing
     * gives "7:##:NULL:##:", whose 32-character hex digest is the key. A stored string "NULL" and
     * a missing value therefore hash the same.
     */
    public static String getNaturalKey(Map<String,Object> map,List<String> naturalKeyColList){
        StringBuilder sb = new StringBuilder();
        for (String columnName : naturalKeyColList) {
            if (map.get(columnName) != null){
                sb.append(map.get(columnName).toString() + ":##:");
            }else{
                sb.append("NULL:##:");
            }
        }

        return DigestUtils.md5Hex(sb.toString());
    }

    /**
     * A record whose fieldMap carries a non-empty milerix_error is logged with the stack trace and
     * written as text to the errrecords named output under error/records. A failure of that write
     * is only logged, so processing goes on. Any other failure is logged and rethrown as
     * IWException to the caller.
     */
    public static void logError(Map<String, Object> fieldMap, Logger logger, MultipleOutputs errDir, Throwable t) {
        if (fieldMap != null && fieldMap.get("milerix_error") != null && !"".equals(fieldMap.get("milerix_error"))) {

            try {
                logger.warning("error record:" + fieldMap.toString());
                logger.severe(org.apache.commons.lang.exception.ExceptionUtils.getFullStackTrace(t));
                errDir.write("errrecords", NullWritable.get(), new Text(fieldMap.toString()), "error/records");
            } catch (Exception ignore) {
                logger.severe(org.apache.commons.lang.exception.ExceptionUtils.getFullStackTrace(ignore));
            }
        } else {
            logger.severe("error record:" + fieldMap.toString());
            logger.severe(org.apache.commons.lang.exception.ExceptionUtils.getFullStackTrace(t));
            throw new IWException(t);
        }
    }

    /**
     * The caller must close the returned MultipleOutputs when done, because it only flushes its
     * record writers on close.
     */
    public static MultipleOutputs<NullWritable, Writable> getNewFile(Reducer.Context context) {
        return new MultipleOutputs(context);
    }

    /**
     * An absent or empty value yields null rather than an exception, while malformed JSON raises
     * IWException. The cast assumes the top-level value is a JSON object.
     */
    public static JSONObject getTableJson(Configuration conf) {
        String tableJsonString = conf.get("sqoop.opt.milerix.table.json", "");
        if (tableJsonString != null && !tableJsonString.isEmpty()) {
            try {
                return (JSONObject) new JSONParser().parse(tableJsonString);
            } catch (ParseException e) {
                throw new IWException(e);
            }
        }
        return null;
    }

    public static void setTableJson(Configuration conf, JSONObject tableJson){
    }

    /**
     * Parses the Hive type string stored under hive.schema.string, such as
     * struct<id:int,name:string>, into a TypeInfo.
     */
    public static TypeInfo getTypeInfo(Configuration conf) {
        return getTypeInfo(conf, "hive.schema.string");
    }

    /**
     * A missing key makes conf.get return null, and that value is passed straight to the Hive type
     * parser.
     */
    public static TypeInfo getTypeInfo(Configuration conf, String key) {
        String value = conf.get(key);
        return TypeInfoUtils.getTypeInfoFromTypeString(value);
    }

    /**
     * All three public overloads end in the private getTypeMap. Two build the struct inspector
     * through FormatUtils, and the third uses Hive's standard Java object inspector.
     */
    public static Map<String, String> getTypeMap(Configuration conf, FormatUtils formatUtils) {
        SettableStructObjectInspector soip = formatUtils.getSettableStructObjectInspector(getTypeInfo(conf));
        return getTypeMap(soip);
    }

    public static Map<String, String> getTypeMap(TypeInfo info, FormatUtils formatUtils) {
        SettableStructObjectInspector soip = formatUtils.getSettableStructObjectInspector(info);
        return getTypeMap(soip);
    }

    public static Map<String, String> getTypeMap(TypeInfo info) {
        StructObjectInspector oip = (StructObjectInspector) TypeInfoUtils.getStandardJavaObjectInspectorFromTypeInfo(info);
        return getTypeMap(oip);
    }

    /**
     * Maps each top-level field name to its Hive type name without type parameters. Example:
     * decimal(10,2) becomes "decimal" and varchar(20) becomes "varchar", while array<int> has no
     * parentheses and keeps its full name.
     */
    private static Map<String, String> getTypeMap(StructObjectInspector soip) {
        Map<String, String> map = new HashMap<String, String>();
        List<? extends StructField> fields = soip.getAllStructFieldRefs();
        for (StructField field : fields) {
            String hiveType = field.getFieldObjectInspector().getTypeName();
            // strip type parameters such as "(10,2)" from decimal/varchar types
            hiveType = hiveType.replaceAll("\\((\\d+|,)+\\)", "");
            map.put(field.getFieldName(), hiveType);
        }
        return map;
    }


    /**
     * Shared by all calls, this Random gives records without natural-key columns a bucket, so they
     * spread over the secondary partitions.
     */
    static Random rand = new Random();
    /**
     * Sets the natural key first and then the partition fields, which are derived from it. With no
     * key columns the key is a random number in [0, noOfSecondaryPartitions), so identical records
     * may land in different buckets. Otherwise it is the MD5 of the key columns read through
     * recordOip. noOfSecondaryPartitions must be positive, since both nextInt and the later modulo
     * need a nonzero bound.
     */
    public static void configureKeyForRec(PrimaryPartitionerKey partitionerKey,
                                          Object row,
                                          List<String> naturalKeyColList,
                                          Map<String, StructField> fieldMap,
                                          Map<String, String> typeMap,
                                          boolean hasPrimaryPartitions,
                                          List<String> partitionCols,
                                          int noOfSecondaryPartitions,
                                          SettableStructObjectInspector recordOip){
        String naturalKey = null;
        if(CollectionUtils.isEmpty(naturalKeyColList)){
            naturalKey = rand.nextInt(noOfSecondaryPartitions)+"";
        }else{
            naturalKey = getNaturalKey(row,naturalKeyColList,fieldMap,recordOip);
        }
        partitionerKey.setNaturalKey(naturalKey);

        processPartitionKey(partitionerKey,row,naturalKey,fieldMap,typeMap,hasPrimaryPartitions,partitionCols,noOfSecondaryPartitions,recordOip);
    }

    /**
     * Looks up each key column in fieldMap, reads it from the row through recordOip, then joins
     * and hashes exactly as the map-based getNaturalKey does. Both versions give the same key for
     * values with the same string form.
     */
    public static String getNaturalKey(Object struct,List<String> naturalKeyColList,Map<String, StructField> fieldMap, SettableStructObjectInspector recordOip) {
        StringBuilder sb = new StringBuilder();
        for (String columnName : naturalKeyColList) {
            Object col = recordOip.getStructFieldData(struct, fieldMap.get(columnName));
            if (col != null){
                sb.append(col.toString() + ":##:");
            }else{
                sb.append("NULL:##:");
            }
        }
        return DigestUtils.md5Hex(sb.toString());
    }


    /**
     * Chooses the branch on hasPrimaryPartitions. Row, fieldMap, typeMap and partitionCols are
     * only read in the partitioned branch.
     */
    public static void processPartitionKey(PrimaryPartitionerKey partitionerKey, Object row, String naturalKey, Map<String, StructField> fieldMap, Map<String, String> typeMap, boolean hasPrimaryPartitions, List<String> partitionCols, int noOfSecondaryPartitions, SettableStructObjectInspector recordOip) {
        if (hasPrimaryPartitions) {
            processPartitionKey_hasPrimaryPartitions(partitionerKey, row, naturalKey, fieldMap, typeMap, partitionCols, noOfSecondaryPartitions, recordOip);
        } else {
            processPartitionKey_noPrimaryPartitions(partitionerKey, row, naturalKey, fieldMap, typeMap, partitionCols, noOfSecondaryPartitions, recordOip);
        }
    }

    /**
     * The partition key becomes a single element holding the natural key's hash bucket. Masking
     * with Integer.MAX_VALUE clears the sign bit, so the modulo is never negative. Example: with 4
     * partitions, a hashCode of -7 masks to 2147483641, giving bucket 1, stored as "1". The
     * secondary partition stays 0.
     */
    public static void processPartitionKey_noPrimaryPartitions(PrimaryPartitionerKey partitionerKey, Object row, String naturalKey, Map<String, StructField> fieldMap, Map<String, String> typeMap, List<String> partitionCols, int noOfSecondaryPartitions, SettableStructObjectInspector recordOip) {
        partitionerKey.setPartitionKey(new String[]{((naturalKey.hashCode() & Integer.MAX_VALUE) % noOfSecondaryPartitions) + ""});
        partitionerKey.setSecondaryPartition(0);
    }

    public static void processPartitionKey_hasPrimaryPartitions(PrimaryPartitionerKey partitionerKey, Object row, String naturalKey, Map<String, StructField> fieldMap, Map<String, String> typeMap, List<String> partitionCols, int noOfSecondaryPartitions, SettableStructObjectInspector recordOip) {
        // The array keeps the order of partitionCols, and that order matters when it is later
        // joined into a path.
        String[] partitionKey = new String[partitionCols.size()];
        for (int i = 0; i < partitionCols.size(); i++) {
            String partitionCol = partitionCols.get(i);
            Object o = recordOip.getStructFieldData(row, fieldMap.get(partitionCol));
            // Whitespace-only values count as empty, but non-empty values are kept untrimmed.
            // typeMap must hold an entry for every partition column whose value can be empty,
            // since its type decides the fallback below.
            if (o != null && !o.toString().trim().isEmpty()) {
                partitionKey[i] = o.toString();
            } else {
                // empty date/timestamp partition values fall back to a fixed minimum date
                if (typeMap.get(partitionCol).equals("date")) {
                    java.sql.Date epoch = new java.sql.Date(-62135751600000L);
                    partitionKey[i] = epoch.toString();
                } else if (typeMap.get(partitionCol).equals("timestamp")) {
                    java.sql.Timestamp epoch = new java.sql.Timestamp(-62135751600000L);
                    partitionKey[i] = epoch.toString();
                } else {
                    // Other column types use the literal NULL, so null and blank values share one
                    // partition.
                    partitionKey[i] = "NULL";
                }
            }
        }
        partitionerKey.setPartitionKey(partitionKey);
        // Unlike the unpartitioned case, the hash bucket goes into the secondary partition, while
        // the primary key holds the column values.
        partitionerKey.setSecondaryPartition((naturalKey.hashCode() & Integer.MAX_VALUE) % noOfSecondaryPartitions);
    }

    /**
     * Base32 output contains only capital letters, the digits 2 to 7 and = padding, so any value,
     * including one with slashes, stays a single path segment. Example: "a/b" encodes to
     * "MEXWE===". getBytes uses the platform default charset, and decoding needs the same charset
     * to round-trip.
     */
    public static String encodePrimaryPartition(String primaryPartition) {
        Base32 bs32 = new Base32();
        return bs32.encodeToString(primaryPartition.getBytes());
    }
    /**
     * Inverse of encodePrimaryPartition, again using the platform default charset.
     */
    public static String decodePrimaryPartition(String encodedPrimaryPartition){
        Base32 bs32 = new Base32();
        return new String(bs32.decode(encodedPrimaryPartition.getBytes()));
    }
    /**
     * A parse failure becomes IWException carrying the raw text. The cast assumes the top-level
     * value is a JSON array.
     */
    public static JSONArray getColsArray(Configuration conf,String key){
        String jsonString = conf.get(key);
        try {
            return (JSONArray) new JSONParser().parse(jsonString);
        } catch (ParseException e) {
            throw new IWException("Cannot parse json : "+jsonString+" /n "+e);
        }
    }
    /**
     * Maps origName to a compiled regex for each column whose isExtractedFromFilename flag is
     * true; other columns are skipped. The flag must be present as a boolean, since it is unboxed.
     * A missing or null regex throws IWException, while an empty regex maps the name to a null
     * Pattern, so callers must expect null values.
     */
    public static  Map<String, Pattern> getPatternCache(JSONArray fileNameColsJson){
        Map<String,Pattern> pc = new HashMap<String,Pattern>();
        for (Object object: fileNameColsJson) {
            JSONObject fileNameColJson = (JSONObject) object;
            boolean fromFileName = (Boolean) fileNameColJson.get("isExtractedFromFilename");
            if (fromFileName){
                String key = (String)fileNameColJson.get("origName");
                if (!fileNameColJson.containsKey("regex") || fileNameColJson.get("regex") == null){
                    throw new IWException("regex for field "+key+" is not specified.");
                }
                String regex = (String)fileNameColJson.get("regex");
                Pattern value = null;
                if (!StringUtils.isEmpty(regex)){
                    value = Pattern.compile(regex);
                }
                pc.put(key,value);
            }
        }
        return pc;
    }

    /**
     * Maps each output field id to the id of the input field with the same name, with -1 marking
     * output fields that have no input counterpart. Example: input fields id,name and output
     * fields name,extra give {0=1, 1=-1} when field ids are positions.
     */
    public static Map<Integer,Integer> getOutputToInputPositionMap(SettableStructObjectInspector inRecordOip,StructObjectInspector outRecordOip) {
        List<? extends StructField> outputFields = outRecordOip.getAllStructFieldRefs();
        Map<Integer,Integer> map = new HashMap<Integer,Integer>();
        for (StructField structField : outputFields) {
            int outPutFieldIndex = structField.getFieldID();
            StructField correspondingInputField = inRecordOip.getStructFieldRef(structField.getFieldName());
            if (correspondingInputField == null){
                map.put(outPutFieldIndex,-1);
            }else{
                int inputFieldIndex = correspondingInputField.getFieldID();
                map.put(outPutFieldIndex,inputFieldIndex);
            }
        }
        return map;
    }

    /**
     * Falls back to the input schema when hive.output.schema.string is unset or empty, so jobs
     * without a separate output schema use the input layout.
     */
    public static TypeInfo getOutTypeInfo(Configuration configuration) {
        String value = configuration.get("hive.output.schema.string");
        if (StringUtils.isEmpty(value)){
            return getTypeInfo(configuration);
        }
        return getTypeInfo(configuration, "hive.output.schema.string");
    }

    /**
     * Joins the values with "/" in array order, Base32-encoding each one when the flag is set.
     * Example: {"east", "a/b"} gives "east/a/b" unencoded, which adds a directory level, and
     * "MVQXG5A=/MEXWE===" encoded. An empty array gives an empty path. The Boolean flag must not
     * be null, since it is unboxed.
     */
    public static String getPrimaryPartitionPath(String[] primaryPartitions,Boolean encodePrimaryPartition){
        String primaryPartitionPath = "";
        for (int i =0; i<primaryPartitions.length;i++) {
            String primaryPartition = primaryPartitions[i];
            if (encodePrimaryPartition) {
                primaryPartition = encodePrimaryPartition(primaryPartitions[i]);
            }
            if( primaryPartitionPath.length()==0){
                primaryPartitionPath = primaryPartition;
            }else{
                primaryPartitionPath = primaryPartitionPath+"/"+primaryPartition;
            }
        }
        return primaryPartitionPath;
    }
    // zip local file header signature "PK\3\4"
     public static byte[] MAGIC = new byte[]{0x50, 0x4b, 0x03, 0x04};

    /**
     * Reopens the file for every probe, since each probe consumes the stream it reads. It checks
     * the zip signature first, then the gzip header. For gzip it also checks whether the
     * decompressed content is a tar with a non-empty entry, returning TARGZ if so and GZIP
     * otherwise. It then checks for a plain tar, and returns NONE if nothing matched. Any
     * IOException while opening or probing is logged and reported as NONE rather than thrown.
     */
    public static FileCrawlCompressionCodec getCompressionCodec(FileSystem fs, Path path )  {
        InputStream in = null;
        try {
            in = fs.open(path);
            boolean isZipStream = false;
            try {
                isZipStream = isZipStream(in);
            }finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ex) {
                        LOG.warn(Throwables.getStackTraceAsString(ex));
                    } catch (NullPointerException e) {
                        LOG.warn(Throwables.getStackTraceAsString(e));
                    }
                }
            }
            if (isZipStream) {
                return FileCrawlCompressionCodec.ZIP;
            }
            in = fs.open(path);
            boolean isGZipStream = false;
            try {
                isGZipStream = isGZipStream(in);
            }finally {
                if(in != null) {
                    try {
                        in.close();
                    } catch (IOException ex) {
                        LOG.warn(Throwables.getStackTraceAsString(ex));
                    } catch (NullPointerException e) {
                        LOG.warn(Throwables.getStackTraceAsString(e));
                    }
                }
            }

            boolean isTarGzipStream = false;
            //Check for tar.gz
            if (isGZipStream) {
                in = fs.open(path);
                GZIPInputStream gzipInputStream = new GZIPInputStream(in);
                isTarGzipStream = checkWhetherTarStream(gzipInputStream);
            }
            if (isTarGzipStream) {
                return FileCrawlCompressionCodec.TARGZ;
            } else if (isGZipStream) {
                return FileCrawlCompressionCodec.GZIP;
            }

            //Check for tar
            boolean isTarStream = false;
            in = fs.open(path);
            // Tar detection parses entry headers instead of comparing leading bytes.
            isTarStream = checkWhetherTarStream(in);
            if (isTarStream) {
                return FileCrawlCompressionCodec.TAR;
            }
            return FileCrawlCompressionCodec.NONE;
        }catch (IOException ex){
            LOG.warn(Throwables.getStackTraceAsString(ex));
            return FileCrawlCompressionCodec.NONE;
        }
    }


    /**
     * Returns true as soon as an entry with a positive size appears. Archives holding only empty
     * entries or directories, and streams that fail to parse as tar, give false. Closing the tar
     * wrapper also closes the stream passed in, on every path.
     */
    private static boolean checkWhetherTarStream(InputStream inputStream) {
        TarArchiveInputStream tarInputStream = null;
        try {
            tarInputStream = new TarArchiveInputStream(inputStream);
            TarArchiveEntry tarEntry = tarInputStream.getNextTarEntry();
            while (tarEntry != null) {
                if (tarEntry.getSize() > 0) {
                    return true;
                }
                tarEntry = tarInputStream.getNextTarEntry();
            }
        }catch (IOException e) {
            LOG.warn(e);
            return false;
        }finally {
            if(tarInputStream != null) {
                try {
                    tarInputStream.close();
                } catch (IOException ex) {
                    System.out.println(Throwables.getStackTraceAsString(ex));
                }
            }
        }
        return false;
    }

    /**
     * For ZIP, TAR and TARGZ, the result is the archive reader positioned at the first matching
     * non-directory entry, so reads yield only that entry's bytes. GZIP returns the decompressed
     * stream and NONE returns in unchanged. I/O failures surface as RuntimeException.
     */
    public static InputStream readCompressed(InputStream in, FileCrawlCompressionCodec codec, String includeFilter, String excludeFilter) {
        if(FileCrawlCompressionCodec.ZIP.equals(codec)) {
            return getZipStream(in,includeFilter,excludeFilter);
        } else if(FileCrawlCompressionCodec.GZIP.equals(codec)) {
            try {
                return new GZIPInputStream(in);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else if(FileCrawlCompressionCodec.TAR.equals(codec)) {
            return getTarStream(in,includeFilter,excludeFilter);
        } else if (FileCrawlCompressionCodec.TARGZ.equals(codec)) {
            return getTarGZStream(in, includeFilter, excludeFilter);
        } else if (FileCrawlCompressionCodec.NONE.equals(codec)){
            return in;
        }
        else {
            throw new RuntimeException("Codec " + codec.name() + " not supported");
        }


    }

    /**
     * Runs the same entry search as getTarStream on the gunzipped stream.
     */
    private static InputStream getTarGZStream(InputStream in, String includeFilter, String excludeFilter) {
        try {
            GZIPInputStream gzipInputStream = new GZIPInputStream(in);
            TarInputStream tarInputStream = new TarInputStream(gzipInputStream);
            TarEntry tarEntry = tarInputStream.getNextEntry();
            while(tarEntry != null){
                if(tarEntry.getName().matches(includeFilter) && !tarEntry.getName().matches(excludeFilter) && !tarEntry.isDirectory()){
                    LOG.info("Using "+tarEntry.getName()+" for schema crawl");
                    break;
                }
                tarEntry = tarInputStream.getNextEntry();
            }
            if(tarEntry == null){
                throw new RuntimeException("Bad tar gz file..");
            }
            return tarInputStream;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Skips entries until one fully matches includeFilter, does not fully match excludeFilter and
     * is not a directory. String.matches needs the whole name to match, so .*\.csv accepts
     * dir/a.csv but not a.csv.bak. Running out of entries throws RuntimeException.
     */
    private static InputStream getZipStream(InputStream in,String includeFilter,String excludeFilter){
        ZipInputStream zipInputStream = new ZipInputStream(in);
        try {
            ZipEntry zipEntry = zipInputStream.getNextEntry();
            while(zipEntry != null){
                if(zipEntry.getName().matches(includeFilter) && !zipEntry.getName().matches(excludeFilter) && !zipEntry.isDirectory()){
                    LOG.info("Using "+zipEntry.getName()+" for schema crawl");
                    break;
                }
                zipEntry = zipInputStream.getNextEntry();
            }
            if(zipEntry == null){
                throw new RuntimeException("Bad zip file..");
            }
            return zipInputStream;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Tar counterpart of getZipStream, using the Ant tar reader. The returned stream reads the
     * selected entry's bytes until that entry ends.
     */
    private static InputStream getTarStream(InputStream in,String includeFilter,String excludeFilter){
        TarInputStream tarInputStream = new TarInputStream(in);
        try {
            TarEntry tarEntry = tarInputStream.getNextEntry();
            while(tarEntry != null){
                if(tarEntry.getName().matches(includeFilter) && !tarEntry.getName().matches(excludeFilter) && !tarEntry.isDirectory()){
                    LOG.info("Using "+tarEntry.getName()+" for schema crawl");

                    break;
                }
                tarEntry = tarInputStream.getNextEntry();
            }
            if(tarEntry == null){
                throw new RuntimeException("Bad tar file..");
            }
            return tarInputStream;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Compares the first four bytes with MAGIC between mark and reset. A stream shorter than four
     * bytes yields -1 from read, which differs from every MAGIC byte, so it is reported as not
     * zip. Wrapping lets mark and reset work, but the caller's underlying stream is still
     * consumed, and getCompressionCodec reopens the file after each probe.
     */
    private static boolean isZipStream(InputStream in) {
        if(!in.markSupported()) {
            in = new BufferedInputStream(in);
        }
        boolean isZip = true;
        try {
            in.mark(MAGIC.length);

            for(int i = 0; i < MAGIC.length; ++i) {
                if(MAGIC[i] != (byte) in.read()) {
                    isZip = false;
                    break;
                }
            }
            in.reset();
        } catch (IOException e) {
            isZip = false;
        }

        return isZip;
    }

    /**
     * Compares the first two bytes with GZIPInputStream.GZIP_MAGIC. On a short stream, read
     * returns -1, and after masking the high byte becomes 0xff, so the value cannot match. An
     * IOException is printed to standard error and treated as not gzip.
     */
    private static boolean isGZipStream(InputStream in){
        if(!in.markSupported()) {
            in = new BufferedInputStream(in);
        }

        in.mark(2);
        int magic = 0;
        try {
            // first two bytes, little-endian
            magic = in.read() & 0xff | ((in.read() << 8) & 0xff00);
            in.reset();
        } catch (IOException e) {
            e.printStackTrace(System.err);
            return false;
        }
        return magic == GZIPInputStream.GZIP_MAGIC;
    }


    /**
     * Manual entry point that opens a fixed zip file on the default file system and selects an
     * entry through readCompressed. The returned stream is discarded.
     */
    public static void main(String args[]) throws IllegalArgumentException, IOException {
        FileSystem fs = IngestionFileSystemUtil.getDefaultFileSystem();
        String path = "/Users/example/Downloads/sample_header_files.zip";
        readCompressed(fs.open(new Path(path)), FileCrawlCompressionCodec.ZIP, ".*zip|.*case_master.txt", "");
    }
}
