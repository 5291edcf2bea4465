/*
 * Runs a CDC merge job and builds the "D" (deleted) records that the merge consumes. main reads
 * the jobId option and loads the job and its source from MongoDB. For a "file" source it asks for
 * a full-join merge with FileBasedMergeReducer, then runs CDCParallelMerge while a heartbeat Job
 * is kept alive. createDeleteRecords gathers delete criteria from .sql files, from CSV files of
 * natural keys and from an optional query, checks them and unions them, then runs the result in
 * Hive. Each returned row becomes a record stamped with the current time and status "D", grouped
 * by partition path and hash bucket, written in batches, merged into cdcPath, and the deletes
 * folder is then renamed to "deleted".
 */
package milerix.discovery.incremental;

import au.com.bytecode.opencsv.CSVReader;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.utils.JobParameters;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConstants;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.Hdp3WritableUtils;
import milerix.tools.hadoop.hdfs.HDFSUtils;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.hive.HiveUtils;
import milerix.tools.hive.ResultSetWrapper;
import milerix.tools.job.Job;
import milerix.tools.manifest.ManifestUtil;
import milerix.tools.mongodb.store;
import milerix.tools.mrcommons.IWHelper;
import milerix.tools.utils.IWUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.common.type.HiveDecimal;
import org.apache.hadoop.hive.serde2.io.DateWritable;
import org.apache.hadoop.hive.serde2.io.DoubleWritable;
import org.apache.hadoop.hive.serde2.io.HiveDecimalWritable;
import org.apache.hadoop.hive.serde2.io.TimestampWritable;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.typeinfo.HiveDecimalUtils;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.io.BooleanWritable;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.FloatWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.log4j.BasicConfigurator;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteCDC {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeleteCDC.class.getName());
    public static Pattern rowIdPattern = Pattern.compile("^[a-f0-9]{32}$");

    /**
     * JOB_ID is both the command-line option name and its argument name. SOURCE is the key inside
     * the job's params that holds the source ObjectId as a hex string.
     */
    public static final String JOB_ID = "jobId";
    public static final String SOURCE = "source";

    /**
     * getReducerConf runs before heartBeatJob.init, so a missing job, params or source fails
     * before any heartbeat starts. The finally block shuts the heartbeat down even when the merge
     * throws.
     */
    public static void main(String[] args) throws ParseException, IOException {
        BasicConfigurator.configure();
        ManifestUtil.printManifestFile();
        IWUtil.registerForShutDown(10);

        JobParameters jparams = new JobParameters(args);

        Job heartBeatJob = new Job(jparams.jobId);

        // The same args are parsed a second time here, by getJobId, to reach the job's source
        // document.
        HashMap<String, Object> conf = getReducerConf( args );

        try {
            heartBeatJob.init();

            CDCParallelMerge merge = new CDCParallelMerge(jparams);
            merge.execute(conf);
        } finally {
            heartBeatJob.shutdown();
        }
    }


    /**
     * Non-file sources get an empty map, so the merge gets no overrides. Only a source whose
     * sourceType equals "file" sets both fullJoinMerge and the reducer class. new ObjectId throws
     * IllegalArgumentException if the stored source id is not a valid hex ObjectId.
     */
    private static HashMap<String,Object> getReducerConf(String[] args) {
        String jobId = getJobId(args);
        DBObject jobObj = getJobObj(jobId);
        DBObject params = getParams(jobObj);
        String sourceId = getSourceId(params);
        HashMap<String, Object> conf = new HashMap<String, Object>();
        BasicDBObject sourceObj = (BasicDBObject) store.getObjectById("sources", new ObjectId(sourceId));
        if(sourceObj.containsField("sourceType") && "file".equals(sourceObj.get("sourceType"))){
            conf.put( "fullJoinMerge", true );
            conf.put( "reducer", FileBasedMergeReducer.class );
        }
        return conf;
    }

    /**
     * A job id that finds no document raises AssertionError rather than IWException, so it escapes
     * handlers that only catch Exception.
     */
    private static DBObject getJobObj(String jobId) {
        DBObject jobObj = store.getObjectById("jobs", new ObjectId(jobId));
        if (jobObj == null) {
            throw new AssertionError("Job ID:" + jobId + " not found in MongoDB.");
        }
        return jobObj;
    }

    private static DBObject getParams(DBObject jobObj) {
        DBObject params = (DBObject) jobObj.get("params");
        if (params == null) {
            throw new AssertionError("Job ID:" + jobObj.get("_id") + " does not contain param object in MongoDB");
        }
        return params;
    }

    /**
     * The value is cast to String, so a source stored as any other type throws ClassCastException
     * here.
     */
    private static String getSourceId(DBObject params) {
        if(params.containsField(SOURCE)) {
            return (String) params.get(SOURCE);
        } else {
            throw new AssertionError("source for job is not specified");
        }
    }

    /**
     * The option is marked required, so a missing jobId surfaces as the ParseException wrapped in
     * IWException. In that case the AssertionError branch below is not the path taken.
     */
    public static String getJobId(String args[]) {

        Options options = createOptions();

        CommandLine line;
        try {
            line = getCommandLine(options, args);
        } catch (ParseException e) {
            throw new IWException(e);
        }

        if (line.hasOption(JOB_ID)) {
            String jobId = line.getOptionValue(JOB_ID);
            LOGGER.info("Got jobId: " + jobId);

            return jobId;
        } else {
            throw new AssertionError("params ID for job is not specified");
        }
    }

    private static CommandLine getCommandLine(Options options, String[] args)
            throws ParseException {
        CommandLineParser parser = new GnuParser();
        return parser.parse(options, args);
    }



    /**
     * OptionBuilder keeps its settings in static state until create() consumes them, so these
     * calls must stay together and in front of create.
     */
    private static Options createOptions() {
        Options options = new Options();

        OptionBuilder.withType(String.class);
        OptionBuilder.withArgName(JOB_ID);
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("ObjectId for config object");
        options.addOption(OptionBuilder.create(JOB_ID));
        return options;
    }

    /**
     * Preconditions: the struct in typeInfo has lower-case fields for ziw_row_id, the source start
     * timestamp, the start date, the status flag and each partition column. The Hive result has a
     * ZIW_ROW_ID column and each partition column. numberOfSecondaryPartitions must be positive,
     * or the bucket modulo throws ArithmeticException. On success, jobId is added to the caller's
     * pendingCDCJobIds.
     */
    static public void createDeleteRecords(String schemaName,
                                           String hiveTableName,
                                           List<String> partitionCols,
                                           List<String> naturalKeyCols,
                                           int numberOfSecondaryPartitions,
                                           Path baseDeletePath,
                                           Path cdcPath,
                                           TypeInfo typeInfo,
                                           FileSystem fs,
                                           String jobId,
                                           String jobType,
                                           DBObject tableObj,
                                           FormatUtils formatUtils,
                                           String deleteQuery,
                                           boolean isEncodedPrimaryPartition,
                                           Set<String> pendingCDCJobIds) throws IOException, SQLException {
        List<Path> files = HDFSUtils.getFilesRecursive(baseDeletePath, fs);
        // The target is a sibling of the deletes folder: for /x/t/deletes it is /x/t/deleted/.
        Path deleted = new Path(baseDeletePath.getParent().toString() + "/deleted/");

        // A leftover deleted folder is removed first, so the rename at the end goes to a path that
        // does not exist yet.
        if (fs.exists(deleted)) {
            LOGGER.info("Deleting the final deleted folder");
            fs.delete(deleted, true);
        }

		// The early return needs both conditions: either a delete file or a non-empty deleteQuery
		// is enough to go on. The stale deleted folder is removed even when nothing follows.
		if(files.isEmpty() && StringUtils.isEmpty(deleteQuery)) {
			LOGGER.info("No delete files present. No deletes will take place during this run " + files.toString());
			return;
		}

        LOGGER.info("list of delete criteria files " + files.toString());

        // The query can still come back empty with files present, for example when every file
        // vanished or every CSV had only a header.
        String query = getQuery(files, hiveTableName, naturalKeyCols, fs, jobId, jobType, deleteQuery);
        if(query == null || query.isEmpty()) {
            LOGGER.info("No queries found/generated. No deletes will take place.");
            return;
        }

        long currentTime = System.currentTimeMillis();
        // One timestamp object is built once and shared by every record of this run. The Hive 3
        // check chooses between its writable and TimestampWritable.
        Object currentTimeStamp = Hdp3WritableUtils.isHdp3() ? Hdp3WritableUtils.getTWV2(currentTime) : new TimestampWritable(new Timestamp(currentTime));

        // The wrapper is closed in the finally block, whether the loop completes or throws.
        ResultSetWrapper resultSet = HiveUtils.execStmt(jobId, jobType, schemaName, query);
        try {
            ResultSet rs = resultSet.getResultSet();
            int num_Rows = 0;

            SettableStructObjectInspector recordOip = formatUtils.getSettableStructObjectInspector(typeInfo);

            recordOip.getAllStructFieldRefs();
            // Fields are looked up by lower-cased names, the same convention the partition-column
            // lookups below follow.
            StructField rowIdField = recordOip.getStructFieldRef("ZIW_ROW_ID".toLowerCase());
            StructField startTimeStampField = recordOip.getStructFieldRef("ZIW_SOURCE_START_TIMESTAMP".toLowerCase());
            StructField startDateField = recordOip.getStructFieldRef("ZIW_SOURCE_START_DATE".toLowerCase());
            StructField statusField = recordOip.getStructFieldRef("ZIW_STATUS_FLAG".toLowerCase());

            // The start date field's declared type decides its value. A date field gets a date
            // writable from the same milliseconds, a timestamp field reuses currentTimeStamp, and
            // any other type aborts before a row is read.
            String starDateFieldType = startDateField.getFieldObjectInspector().getTypeName();
            Object currentDate = null;
            if (starDateFieldType.equals("date"))
                currentDate = Hdp3WritableUtils.isHdp3() ? Hdp3WritableUtils.getDWV2(currentTime) : new DateWritable(new Date(currentTime));
            else if (starDateFieldType.equals("timestamp"))
                currentDate = currentTimeStamp;
            else
                throw new IWException("start date field should be either of date or timestamp ");


            // Each key is format, partition values, then bucket. With format "orc", partition
            // values "US" and "7" and bucket 3, the key is "/orc/US/7/3". The TreeMap makes each
            // flush walk the buckets in sorted key order.
            Map<String, List<Object>> recMap = new TreeMap<String, List<Object>>();
            long count = 0;
            while(rs.next()){
                count++;
                // Only the row id, the two start time fields, the status and the partition columns
                // are set. Every other field keeps whatever recordOip.create() gives it.
                String rowId = rs.getString("ZIW_ROW_ID");
                Object record = recordOip.create();

                recordOip.setStructFieldData(record, rowIdField, new Text(rowId));
                recordOip.setStructFieldData(record, startTimeStampField, currentTimeStamp);
                recordOip.setStructFieldData(record, startDateField, currentDate);
                recordOip.setStructFieldData(record, statusField, new Text("D"));

                // A null partition value appears as "NULL" in the directory path, while the
                // record's field is set to null.
                String partitionColPath = "";
                if (partitionCols != null) {
                    for (String partitionCol : partitionCols) {

                        Object partitionColObj = rs.getObject(partitionCol);
                        String partitionColVal = partitionColObj == null ? "NULL" : partitionColObj.toString();
                        // Encoding changes only the directory segment. The field value stored in
                        // the record is built from the raw object.
                        if (isEncodedPrimaryPartition) {
                            partitionColVal = IWHelper.encodePrimaryPartition(partitionColVal);
                        }
                        StructField partitionColField = recordOip.getStructFieldRef(partitionCol.toLowerCase());
                        // getWritablePartitionValue loads the table document from MongoDB on every
                        // call, once per partition column per row.
                        recordOip.setStructFieldData(record, partitionColField, partitionColObj == null ? null : getWritablePartitionValue(partitionColObj, partitionCol, tableObj));
                        partitionColPath = partitionColPath + partitionColVal + "/";

                    }
                }

                // The bucket depends only on the row id, so the same row id always lands in the
                // same secondary partition directory.
                int secondaryPartition = getSecondaryPartition(rowId, numberOfSecondaryPartitions);
                String format = formatUtils.getFormatName().toLowerCase();
                String mapKey = "/" + format + "/" + partitionColPath + secondaryPartition;
                List<Object> recList = recMap.get(mapKey);
                if (recList == null) {
                    recList = new ArrayList<Object>();
                    recMap.put(mapKey, recList);
                }

                recList.add(record);
                num_Rows++;
                // When the counter passes 10000, every bucket gathered so far is written and
                // cleared. Each flush writes new UUID-named files, so a bucket can end up with
                // several files in one run.
                if(num_Rows > 10000) {
                    flush(recMap, recordOip, baseDeletePath, fs, formatUtils, jobId);
                    num_Rows = 0;
                }

            }
            LOGGER.info(count + " records will be deleted.");
            // The result set is closed before the last flush, so rows already read stay buffered
            // in recMap.
            rs.close();
            resultSet.close();

            // This writes whatever is left after the last batch. An empty map writes nothing.
            flush(recMap, recordOip, baseDeletePath, fs, formatUtils, jobId);

            String format = formatUtils.getFormatName().toLowerCase();
            // Flushed files sit under baseDeletePath/<format>/…, so the directory exists only if
            // at least one row was written.
            Path deleteREcords = new Path(baseDeletePath.toString() + "/" + format);

            if(fs.exists(deleteREcords)) {
                // Only the parent of cdcPath is created here; cdcPath itself is produced by the
                // merge below.
                Path finalDeletePath = new Path(cdcPath.toString());
                if( !fs.exists( finalDeletePath.getParent() ) ){
                    fs.mkdirs( finalDeletePath.getParent() );
                }
                HDFSUtils.recusriveDirMerge(deleteREcords, finalDeletePath, fs, "", jobId, IWJob.JOB_TYPE.CRAWL.name());

                List<Path> deletedFiles = HDFSUtils.getFilesRecursive(finalDeletePath, fs);
                LOGGER.info("Following delete files generated");
                for(Path path : deletedFiles){
                    LOGGER.info(path.toString());
                }
            }else{
                LOGGER.info("Nothing to delete");
            }

            if( !fs.exists( deleted.getParent() ) ){
                fs.mkdirs(deleted.getParent());
            }

            // jobId is recorded once the query has run, even when it returned no rows and no
            // delete file was produced.
            pendingCDCJobIds.add( jobId );
            LOGGER.info("Moving from the deletes folder to the deleted folder:" + deleted);
            // The rename is skipped when baseDeletePath is absent. A failed rename raises
            // IWException and leaves the deletes folder in place.
            if(fs.exists(baseDeletePath) && !fs.rename(baseDeletePath, deleted)){
                throw new IWException("couldnt move " + baseDeletePath + " to " + deleted);
            }

        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
        }

    }

    /**
     * Looks up the partition column's definition in the freshly fetched table document. scale and
     * precision default to 0 when the column lacks them, then the value is converted by its
     * sqlType.
     */
    private static Object getWritablePartitionValue(Object object, String partitionKey, DBObject tableObj) {
        BasicDBObject col = IWUtil.getParentColumn(partitionKey, store.getObjectById("tables", (ObjectId)tableObj.get("_id")));
        int sqlType = col.getInt("sqlType");
        int scale = 0;
        int precision = 0;
        if(col.containsField("scale")) {
            scale = col.getInt("scale");
        }
        if(col.containsField("precision")){
            precision = col.getInt("precision");
        }

        return toHivePrimitiveType(object, sqlType, scale, precision);
    }

    /**
     * Each case casts value to the Java type it expects for that sqlType, so a value of another
     * class throws ClassCastException. Any sqlType not listed throws IWException. BINARY converts
     * the value's toString() with the platform default charset.
     */
    private static Object toHivePrimitiveType(Object value, int sqlType, int scale, int precision) {
        switch(sqlType){
            case java.sql.Types.BIGINT  : return new LongWritable((Long)value);
            case java.sql.Types.BINARY  : return new BytesWritable(value.toString().getBytes());
            case java.sql.Types.BOOLEAN  : return new BooleanWritable((Boolean) value);
            case java.sql.Types.DATE  : return Hdp3WritableUtils.isHdp3() ? Hdp3WritableUtils.getDWV2(((Date)value).getTime()) : new DateWritable((Date)value);
            // enforcePrecisionScale rounds to the column's scale and gives null if the value will
            // not fit. With precision 5 and scale 2, 123.456 becomes 123.46, while 12345.6 gives
            // null and then IWException. A failed reflective lookup also leaves hd null and ends
            // in the same exception.
            case java.sql.Types.DECIMAL  : HiveDecimal hd = null;
                                 if (IWConstants.HDP3_SUPPORT_ENABLED) {
                                     hd = HiveDecimal.enforcePrecisionScale(HiveDecimal.create((BigDecimal)value), precision, scale); //check on scale and precision
                                 } else {
                                     // older Hive keeps enforcePrecisionScale in HiveDecimalUtils, so it is looked up reflectively
                                     Class<?> clazz = HiveDecimalUtils.class;
                                     try {
                                         Method method = clazz.getDeclaredMethod("enforcePrecisionScale", HiveDecimal.class,int.class,int.class);
                                         hd = (HiveDecimal) method.invoke(null,HiveDecimal.create((BigDecimal)value), precision, scale);
                                     } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                                         e.printStackTrace();
                                     }
                                 }
                                 if(hd == null) {
                                    throw new IWException("Error in decimal column ");
                                 }
                                 return new HiveDecimalWritable(hd);
            // Any boxed Number is accepted for DOUBLE, because the value is converted with
            // doubleValue().
            case java.sql.Types.DOUBLE  : return new DoubleWritable(((Number)value).doubleValue());
            case java.sql.Types.INTEGER  : return new IntWritable((int)value);
            case java.sql.Types.NULL  : return new Text((String)value);
            case java.sql.Types.REAL  : return new FloatWritable((float)value);
            case java.sql.Types.TIMESTAMP  : return Hdp3WritableUtils.isHdp3() ? Hdp3WritableUtils.getTWV2(((Timestamp)value).getTime()) : new TimestampWritable((Timestamp)value);
            case java.sql.Types.VARCHAR  : return new Text((String)value);
            default : throw new IWException("Unsupported sql type " + sqlType );

        }
    }

    /**
     * Masking clears the sign bit so the result is always between 0 and n-1. A hashCode of -5
     * masks to 2147483643, and with 4 partitions that gives bucket 3.
     */
    private static int getSecondaryPartition(String rowId, int numberofsecondarypartitions) {
        return (rowId.hashCode() & Integer.MAX_VALUE) % numberofsecondarypartitions;
    }

    /**
     * A file that no longer exists gives an empty set. Only an exact lower-case ".sql" extension
     * means one query per useful line. Every other file is read as a CSV of natural keys and
     * becomes one IN query on ziw_row_id. The set drops identical queries within a single file.
     */
    private static Set<String> getQueries(Path file, String hiveTableName, List<String> naturalKeyCols, FileSystem fs, String jobId, String jobType) throws IOException {
        Set<String> queries = new HashSet<String>();
        LOGGER.info("getting query from " + file.toString() + " ....");
        if(!fs.exists(file)) {
            return queries;
        }
        List<String> lines = HDFSUtils.readLines(fs, file);
        if(FilenameUtils.getExtension(file.getName()).equals("sql")){
            LOGGER.info("File " + file.getName() + " is a sql file. Each line will be treated as a query");
            queries.addAll( clean(lines));
            LOGGER.info("got query " + lines);
        }else{
            LOGGER.info("File " + file.getName() + " is not a sql file. Will be treated as a csv with headers having " +
						    naturalKeyCols.toString() + " as column names");
            String rowIdsCSV = getCSV(fs, file, naturalKeyCols);
            if(!rowIdsCSV.isEmpty()) {
				// For keys a and b this produces "select * from t where ziw_row_id in ('a' ,'b'
				// )".
				String generatedQuery = "select * from " + hiveTableName + " where " + "ZIW_ROW_ID".toLowerCase() + " in (" + rowIdsCSV + ")";
				queries.add(generatedQuery );
				LOGGER.info("generated query " + generatedQuery);
			}
        }

        return queries;
    }

    /**
     * Queries from several files are appended in file order into a list, so identical queries from
     * different files are all kept.
     */
    private static List<String> getQueries(List<Path> files, String hiveTableName, List<String> naturalKeyCols, FileSystem fs, String jobId, String jobType) throws IOException {
        List<String> queries = new ArrayList<String>();
        for(Path file : files) {
            queries.addAll( getQueries(file, hiveTableName, naturalKeyCols, fs, jobId, jobType) );
        }
        LOGGER.info("will delete the result of following queries");
        for(String query : queries){
            LOGGER.info(query);
        }
        return queries;
    }

    /**
     * deleteQuery always goes last. Every query is checked before any is combined, so one bad
     * query aborts the whole delete step. With no queries, union returns "" and the caller stops.
     */
    private static String getQuery(List<Path> files, String hiveTableName, List<String> naturalKeyCols, FileSystem fs, String jobId, String jobType, String deleteQuery) throws IOException {
        List<String> queries = getQueries(files, hiveTableName, naturalKeyCols, fs, jobId, jobType);
       if(!StringUtils.isEmpty(deleteQuery)) {
           queries.add(deleteQuery);
       }
        validateQueries(queries);
        String query = union(queries);
        LOGGER.info("combining all queries into the following query: ");
        LOGGER.info(query);
        return query;

    }

    private static void validateQueries(List<String> queries) {
        for(String query : queries){
            validateQuery(query);
        }
    }

    /**
     * The keyword checks match substrings anywhere and ignore case. A query naming a column such
     * as dropped_at or altered_by is rejected too. Trimming affects only the select-prefix check
     * and the message.
     */
    private static void validateQuery(String query) {
        query = StringUtils.trim(query);

        if(StringUtils.containsIgnoreCase(query, "delete")){
            throw new IWException("Query '" + query + "' is invalid as it contains 'delete' keyword. The query should start with select and should not contain delete, truncate, drop, alter or ';'");
        }

        if(StringUtils.containsIgnoreCase(query, "truncate")){
            throw new IWException("Query '" + query + "' is invalid as it contains 'truncate' keyword. The query should start with select and should not contain delete, truncate, drop, alter or ';'");
        }

        if(StringUtils.containsIgnoreCase(query, "drop")){
            throw new IWException("Query '" + query + "' is invalid as it contains 'drop' keyword. The query should start with select and should not contain delete, truncate, drop, alter or ';'");
        }

        if(StringUtils.containsIgnoreCase(query, "alter")){
            throw new IWException("Query '" + query + "' is invalid as it contains 'alter' keyword. The query should start with select and should not contain delete, truncate, drop, alter or ';'");
        }

        if(StringUtils.containsIgnoreCase(query, ";")){
            throw new IWException("Query '" + query + "' is invalid as it contains ';'. The query should start with select and should not contain delete, truncate, drop, alter or ';'");
        }

        if(!StringUtils.startsWithIgnoreCase(query, "select")){
            throw new IWException("Query '" + query + "' is invalid as it does not start with a 'select'. The query should start with select and should not contain delete, truncate, drop, alter or ';'");
        }
    }

    /**
     * For [q1, q2] the builder holds "q1 UNION ALL q2 UNION ALL ". Cutting the length of " UNION
     * ALL" leaves "q1 UNION ALL q2 ", trailing space included.
     */
    private static String union(List<String> queries) {
        StringBuilder sb = new StringBuilder();
        for(String query : queries){
            sb.append(query).append(" UNION ALL ");
        }
        if(sb.toString().endsWith(" UNION ALL ")) {
            sb.setLength(sb.length() - " UNION ALL".length());
        }
        return sb.toString();
    }


    /**
     * Header names and natural-key column names are both lower-cased, so they match regardless of
     * case. Each row is put in a header-to-value map that is cleared after use, and
     * IWUtil.getNaturalKey builds the row id from it. A row with more values than headers throws
     * ArrayIndexOutOfBoundsException. The stream is closed through the reader chain by
     * try-with-resources.
     */
    private static String getCSV(FileSystem fs, Path file, List<String> naturalKeyCols) throws IOException {
        naturalKeyCols = Arrays.asList(IWUtil.convertToLowerCase(naturalKeyCols.toArray(new String[naturalKeyCols.size()])));
        FSDataInputStream fsInStream = fs.open(file);
        try (CSVReader csvReader =
                     new CSVReader(
                             new BufferedReader(
                                     new InputStreamReader(fsInStream)), ',', '"', '\\')) {

            String[] headers = null;
            if((headers = IWUtil.convertToLowerCase(csvReader.readNext()))  == null) {
                throw new IWException("No header in the csv file");
            }
            String[] record = null;
            Map<String, String> map = new HashMap<String, String>(headers.length);
            List<String> rowids = new ArrayList<String>();
            while ((record = csvReader.readNext()) != null) {
                int i =0;
                for(String string : record) {
                    map.put(headers[i++], string);
                }
                String rowId = IWUtil.getNaturalKey( map, naturalKeyCols);
                rowids.add(rowId );
                map.clear();
            }
            StringBuilder sb = new StringBuilder();
            for(String line : rowids){

                // escaped so the value stays inside its quoted literal
                String rowId = line.trim().replace("\\", "\\\\").replace("'", "\\'");
                // Each key is written as 'v' followed by a comma, and the last comma is cut after
                // the loop. A key O'Brien is written as 'O\'Brien'.
                sb.append("'").append(rowId).append("' ,");
            }
            if(sb.length() != 0) {
                sb.setLength(sb.length() - 1);
            }
            return sb.toString();

        }
    }

    /**
     * Lines that are empty or start exactly with "#" are dropped. Only a ";" that is the very last
     * character is removed, so a line ending in "; " keeps its semicolon and later fails
     * validation.
     */
    private static List<String> clean(List<String> lines) {
        List<String> cleanLines = new ArrayList<String>();
        for(String line : lines){
            if(!line.isEmpty() && !line.startsWith("#")) {
                line = StringUtils.removeEnd(line, ";");
                cleanLines.add( line);
            }
        }
        return cleanLines;
    }

    private static String getCSV(List<String> lines, String fileName) {
        int i = 1;
        StringBuilder sb = new StringBuilder();
        for(String line : lines){
            if(!line.isEmpty() && !line.startsWith("#")) {

            String rowId = line.trim();
            Matcher m = rowIdPattern.matcher(rowId);
            if(m.find()) {
                // ok
            }else{
                throw new IWException("Delete file " + fileName + " not in the right format. Something wrong on line number " + i);
            }
            sb.append("'").append(rowId).append("' ,");
            }
            i++;
        }
        if(sb.length() != 0) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Each bucket goes to baseDeletePath/<key>/current/<jobId>_<uuid>. The random UUID keeps later
     * flushes of the same bucket from overwriting earlier files. The lists and then the map are
     * cleared, so the next batch starts empty.
     */
    static private void flush(Map<String, List<Object>> recMap, SettableStructObjectInspector recordOip, Path baseDeletePath, FileSystem fs, FormatUtils formatUtils, String jobId) {
        for (Map.Entry<String, List<Object>> entry : recMap.entrySet()){

            String key = entry.getKey();
            List<Object> recList = entry.getValue();

            Path filePath = new Path(baseDeletePath.toString() + "/" + key + "/current/" + jobId + "_" + UUID.randomUUID());

            formatUtils.flush(recList, recordOip, filePath, fs);
            recList.clear();
        }
        recMap.clear();
    }
}
