/*
 * Supplies the SQData JSON settings to the generic crawl framework. configureMr marks the
 * MapReduce job as GSON-parsed JSON. It also sets the input encoding and the date and timestamp
 * output formats, read per table with defaults. The filename filters and the subdirectory switch
 * check the table configuration first, then the source's connection object, then a fixed default.
 * Source and table base paths come from the table's JSON base path keyed by its _id. Type
 * detection and sampling are not offered and throw.
 */
package milerix.discovery.filecrawler.sqdatajson;

import com.mongodb.DBObject;

import milerix.discovery.filecrawler.sqdatajson.inputformat.SqdataJsonFileToHiveInputFormat;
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
import org.bson.types.ObjectId;

public class SqdataJsonCrawlHelper extends CrawlHelper {

    @Override
    public Map<String, Datatype> detectTypes(DBObject tableObj, FileSystem inputFs, FileSystem outputFs, String sourceBasePath, String hostType, DBObject sourceObj) {
        // Callers must not rely on type detection for this source type; it always throws.
        throw new IWException("Not supported");
    }

    @Override
    public void getSampleData(DBObject tableObj, FileSystem inputFs, FileSystem outputFs, String sourceBasePath, String hostType, DBObject sourceObj) {
        throw new UnsupportedOperationException("sample data is not required for Json Files");
    }

    @Override
    public String getTablePath(DBObject tableObj, String sourceBasePath, FileSystem inputFs, FileSystem outputFs) {
        // Depends only on sourceBasePath; the table and file systems are ignored.
        return IWConstants.IW_PREFIX + sourceBasePath;
    }


    @Override
    public void configureMr(DBObject tableObj, DBObject sourceObj, Job job) {
        job.getConfiguration().set("file.parser", "GSON");
        job.getConfiguration().set("file.type", "JSON");
        // See getEncoding: the source connection's own setting wins over the job-level default.
        job.getConfiguration().set("text.input.encoding", getEncoding(sourceObj));
        job.getConfiguration().set("sqdata.output.dateformat",
                IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableObj.get("_id").toString(), "SQDATA_DATEFORMAT", "yyyy-MM-dd"));
        job.getConfiguration().set("sqdata.output.timestampformat",
                IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableObj.get("_id").toString(),
                        "SQDATA_TIMESTAMPFORMAT", "yyyy-MM-dd HH:mm:ss"));
    }

    @Override
    public String getColName(Column column){
        // A null or empty name gives an empty string. Otherwise the name is passed through
        // IWUtil.removeNonAlplaNumericChars and then lower-cased.
        return StringUtils.isEmpty(column.getName()) ?"" : IWUtil.removeNonAlplaNumericChars(column.getName()).toLowerCase();
    }

    @Override
    public String getHDFSSourcePath(DBObject tableObj) {
        ObjectId tableId = (ObjectId) tableObj.get("_id");
        return IWPathUtil.getSourceTableJsonBasePath(tableId);
    }

    @Override
    public String getExcludeFilter(DBObject tableObjFromJob, DBObject sourceObj) {
        // Key presence decides which level is used. A table key with an empty value returns "" and
        // does not fall through to the source.
        DBObject tableConf = CrawlHelper.getTableConf(tableObjFromJob);
        if (tableConf.containsField("exclude_filename_regex"))
            return getString(tableConf, "exclude_filename_regex", "");
        DBObject sourceConnection = (DBObject) CrawlHelper.getNonNull(sourceObj, "connection");
        if (sourceConnection.containsField("exclude_filename_regex"))
            return getString(sourceConnection, "exclude_filename_regex", "");
        return "";
    }

    @Override
    public String getIncludeFilter(DBObject tableObjFromJob, DBObject sourceObj) {
        // The table setting wins over the source connection, as for the exclude filter. A missing
        // or empty result becomes ".*", which matches every file name.
        String regex = null;
        DBObject tableConf = getTableConf(tableObjFromJob);
        if (tableConf.containsField("include_filename_regex"))
            regex = getString(tableConf, "include_filename_regex", "");
        DBObject sourceConnection = (DBObject) CrawlHelper.getNonNull(sourceObj, "connection");
        // The null check means a table key holding an empty string still blocks the source value.
        // The empty string then turns into ".*" below.
        if (regex == null && sourceConnection.containsField("include_filename_regex"))
            regex = getString(sourceConnection, "include_filename_regex", "");
        if (StringUtils.isEmpty(regex))
            regex = ".*";
        return regex;
    }

    /**
     * Defaults to true at every level: when neither the table nor the connection has the key, and
     * when a present key's value is taken with its default.
     */
    @Override
    public boolean getIngestSubdir(DBObject tableObj, DBObject sourceObj) {
        DBObject tableConf = getTableConf(tableObj);
        if (tableConf.containsField("ingest_subdirectories"))
            return ((Boolean) getObject(tableConf, "ingest_subdirectories", Boolean.valueOf(true))).booleanValue();
        DBObject sourceConnection = (DBObject) CrawlHelper.getNonNull(sourceObj, "connection");
        if (sourceConnection.containsField("ingest_subdirectories"))
            return ((Boolean) getObject(sourceConnection, "ingest_subdirectories", Boolean.valueOf(true)))
                    .booleanValue();
        return true;
    }

    /**
     * Precedence is the connection's encoding field, then the job-level JSON_INPUT_FILE_ENCODING,
     * then UTF-8.
     */
    private String getEncoding(DBObject sourceObj) {
        DBObject sourceConnection = (DBObject) CrawlHelper.getNonNull(sourceObj, "connection");
        String jsonEncoding = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(),
                "JSON_INPUT_FILE_ENCODING", "UTF-8");
        if(sourceConnection.containsField("encoding")) {
            return getString(sourceConnection, "encoding", jsonEncoding);
        }
        return jsonEncoding;
    }

    @Override
    public long getErrorThreshHold(DBObject tableObjFromJob) {
        return IngestionConfig.getLongFromTable(IngestionGlobalParams.getJobObject(),
                tableObjFromJob.get("_id").toString(), "JSON_ERROR_THRESHHOLD", 100L);
    }

    @Override
    public boolean getDeleteSrc(String hostType, DBObject tableObjectFromJob) {
        // Only local_fs sources can be deleted. Because JSON_KEEP_FILES defaults to true, files
        // are deleted only when a table sets it to false.
        if (hostType.equals("local_fs")) {
            return (!IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(),
                    tableObjectFromJob.get("_id").toString(), "JSON_KEEP_FILES", true));
        }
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
        return SqdataJsonFileToHiveInputFormat.class;
    }

    @Override
    public void configureHDFSBasePathForTable(DBObject tableObj, Job job) {
        Configuration configuration = job.getConfiguration();
        ObjectId tableId = (ObjectId) tableObj.get("_id");
        // Uses the same path as getHDFSSourcePath, so the job and the crawl agree on the table's
        // base location.
        configuration.set("table_base_hdfs_path", IWPathUtil.getSourceTableJsonBasePath(tableId));
    }
}
