/*
 * Supplies the JSON-specific settings that a generic crawl uses to ingest JSON files through
 * MapReduce. Schema detection and sample data are refused on this path. Filters, subdirectory
 * ingestion and encoding are resolved from the table configuration first, then the source
 * connection, then a default. The error threshold and source deletion come from per-table
 * ingestion config. configureMr and getInputFormat bind the job to
 * SemiStructuredFileToHiveInputFormat, whose record reader later reads the whole.file,
 * record.reader.class, file.parser, file.type and text.input.encoding keys set here.
 */
package milerix.discovery.filecrawler.generic.json;

import com.mongodb.DBObject;

import milerix.discovery.filecrawler.generic.json.inputformat.SemiStructuredFileToHiveInputFormat;
import milerix.discovery.filecrawler.generic.json.inputformat.TextRecordReaderWrapper;
import milerix.discovery.filecrawler.generic.json.inputformat.WholeFileRecordReader;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.dao.Column;
import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.filecrawler.generic.typedetection.Datatype;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.RecordReader;
import org.bson.types.ObjectId;

public class JSONCrawlHelper extends CrawlHelper {

    /**
     * Either "file" or "line". In configureMr it decides whether a whole input file or each line
     * is one JSON record; any other value leaves whole.file and record.reader.class unset.
     */
    String recordScope;

    public JSONCrawlHelper(String scope){
        this.recordScope = scope;
    }

    @Override
    public Map<String, Datatype> detectTypes(DBObject tableObj, FileSystem inputFs, FileSystem outputFs,
                                             String sourceBasePath, String hostType, DBObject sourceObj) {
        throw new IWException("json schema crawl is a rest call. QueryService should be used");
    }

    @Override
    public void getSampleData(DBObject tableObj, FileSystem inputFs, FileSystem outputFs, String sourceBasePath, String hostType, DBObject sourceObj) {
        throw new UnsupportedOperationException("sample data is not required for Json Files");
    }

    @Override
    public String getTablePath(DBObject tableObj, String sourceBasePath, FileSystem inputFs, FileSystem outputFs) {
        return IWConstants.IW_PREFIX+sourceBasePath;
    }

    @Override
    public void configureMr(DBObject tableObj, DBObject sourceObj, Job mrJob) {
        // whole.file=true also keeps the input format from splitting files, and makes the record
        // reader hand combined splits to the class stored under record.reader.class.
        if("file".equals(recordScope)) {
            mrJob.getConfiguration().setBoolean("whole.file", true);
            mrJob.getConfiguration().setClass("record.reader.class", WholeFileRecordReader.class, RecordReader.class);
        }else if("line".equals(recordScope)) {
            // In line mode files may be split, and the record reader uses TextRecordReaderWrapper
            // directly whatever record.reader.class holds.
            mrJob.getConfiguration().setBoolean("whole.file", false);
            mrJob.getConfiguration().setClass("record.reader.class", TextRecordReaderWrapper.class, RecordReader.class);
        }
        mrJob.getConfiguration().set("file.parser", "GSON");
        mrJob.getConfiguration().set("file.type", "JSON");
        mrJob.getConfiguration().set("text.input.encoding", getEncoding(sourceObj));
    }

    @Override
    public String getColName(Column column) {
        // StringUtils.isEmpty covers both null and empty names, which map to an empty column name
        // instead of reaching the character filter.
        return StringUtils.isEmpty(column.getName())?"":
                IWUtil.removeNonAlplaNumericChars(column.getName()).toLowerCase();
    }

    @Override
    public String getHDFSSourcePath(DBObject tableObjFromJob) {
        // The table _id must be stored as an ObjectId; any other type fails this cast.
        ObjectId tableId = (ObjectId) tableObjFromJob.get("_id");
        return IWPathUtil.getSourceTableJsonBasePath(tableId);
    }

    @Override
    public String getExcludeFilter(DBObject tableObjFromJob, DBObject sourceObj) {
        // The table value wins whenever its key exists, even if it is empty. Only without it is
        // the connection checked, and with neither the result is an empty pattern.
        DBObject tConf = CrawlHelper.getTableConf(tableObjFromJob);
        if(tConf.containsField("exclude_filename_regex"))
            return getString(tConf, "exclude_filename_regex", "");
        DBObject conn = (DBObject) CrawlHelper.getNonNull(sourceObj, "connection");
        if(conn.containsField("exclude_filename_regex"))
            return getString(conn, "exclude_filename_regex", "");
        return "";
    }

    @Override
    public String getIncludeFilter(DBObject tableObjFromJob, DBObject sourceObj) {
        // As in the exclude filter, a table value takes precedence over the connection. An absent or
        // empty result becomes ".*", which matches every file name.
        String regex = null;
        DBObject tConf = CrawlHelper.getTableConf(tableObjFromJob);
        if(tConf.containsField("include_filename_regex"))
            regex = getString(tConf, "include_filename_regex", "");
        DBObject conn = (DBObject) CrawlHelper.getNonNull(sourceObj, "connection");
        // Once the table key has given a non-null string, the connection is skipped, so an empty
        // table value still hides the connection's pattern and becomes .* below.
        if(regex == null && conn.containsField("include_filename_regex"))
            regex = getString(conn, "include_filename_regex", "");
        if(StringUtils.isEmpty(regex))
            regex = ".*";
        return regex;
    }

    @Override
    public boolean getIngestSubdir(DBObject tableObjFromJob, DBObject sourceObj) {
        DBObject tConf = CrawlHelper.getTableConf(tableObjFromJob);
        // Stored values are cast to Boolean, so the setting must be a boolean. Table settings
        // override the connection, and with neither, subdirectories are ingested.
        if(tConf.containsField("ingest_subdirectories"))
            return (Boolean) getObject(tConf, "ingest_subdirectories", true);
        DBObject conn = (DBObject) CrawlHelper.getNonNull(sourceObj, "connection");
        if(conn.containsField("ingest_subdirectories"))
            return (Boolean) getObject(conn, "ingest_subdirectories", true);
        return true;
    }

    private String getEncoding(DBObject sourceObj) {
        DBObject conn = (DBObject) CrawlHelper.getNonNull(sourceObj, "connection");
        // The global JSON_INPUT_FILE_ENCODING (UTF-8 when unset) is read first so it can serve
        // both as the fallback and as the default when the connection's encoding key is read.
        String globalEncoding = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(),
                "JSON_INPUT_FILE_ENCODING", "UTF-8");
        if(conn.containsField("encoding"))
            return getString(conn, "encoding", globalEncoding);
        return globalEncoding;
    }

    @Override
    public long getErrorThreshHold(DBObject tableObjFromJob) {
        // Read per table id from the job object, falling back to 100 when JSON_ERROR_THRESHHOLD is
        // not set for this table.
        return IngestionConfig.getLongFromTable(IngestionGlobalParams.getJobObject(),
                tableObjFromJob.get("_id").toString(), "JSON_ERROR_THRESHHOLD", 100L);
    }

    @Override
    public boolean getDeleteSrc(String hostType, DBObject tableObjFromJob) {
        // Only local_fs sources can have their files deleted, and only when JSON_KEEP_FILES is
        // false for the table. It defaults to true, so files are kept unless configured otherwise.
        if(hostType.equals("local_fs"))
            return !IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(),
                    tableObjFromJob.get("_id").toString(), "JSON_KEEP_FILES", true);
        return false;
    }

    @Override
    public String getMapperMemoryConfigKey() {
        return "json_job_map_mem";
    }

    @Override
    public String getReducerMemoryConfigKey() {
        return "json_job_red_mem";
    }

    @Override
    public Class<? extends InputFormat> getInputFormat() {
        // The cast goes through the raw Class type because the input format's generic parameters
        // do not match the wildcard return type directly.
        return (Class<? extends InputFormat>) (Class) SemiStructuredFileToHiveInputFormat.class;
    }

    @Override
    public void configureHDFSBasePathForTable(DBObject tableObjFromJob, Job mrJob) {
        Configuration configuration = mrJob.getConfiguration();
        ObjectId tableId = (ObjectId) tableObjFromJob.get("_id");
        // Publishes the same per-table JSON base path that getHDFSSourcePath returns, so it can be
        // read back from the job configuration.
        configuration.set("table_base_hdfs_path", IWPathUtil.getSourceTableJsonBasePath(tableId));
    }
}
