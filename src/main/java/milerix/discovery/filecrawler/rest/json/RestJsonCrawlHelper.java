/*
 * Supplies JSON-specific answers to a generic crawl helper. These cover where a table's data lives
 * on HDFS, which file names are included or excluded, whether subdirectories are ingested, the
 * error threshold, whether source files are deleted, and which input format and memory keys the
 * MapReduce job uses. Most settings are resolved from the table's configuration first, then the
 * source connection, then a fixed default. Schema detection and sample data always throw.
 * configureMr and configureHDFSBasePathForTable write their results into the job's Configuration.
 */
package milerix.discovery.filecrawler.rest.json;

import com.mongodb.DBObject;

import milerix.discovery.filecrawler.rest.json.inputformat.RestJsonFileToHiveInputFormat;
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

public class RestJsonCrawlHelper extends CrawlHelper {

    String recordScope;

    @Override
    public Map<String, Datatype> detectTypes(DBObject tableObj,
                                                                     FileSystem inputFs,
                                                                     FileSystem outputFs,
                                                                     String sourceBasePath,
                                                                     String hostType,
                                                                     DBObject sourceObj) {
        // Always throws, so callers must not route JSON schema detection through this helper.
        throw new IWException("json schema crawl is a rest call. QueryService should be used");
    }

    @Override
    public void getSampleData(DBObject tableObj, FileSystem inputFs, FileSystem outputFs, String sourceBasePath, String hostType, DBObject
            sourceObj) {
        throw new UnsupportedOperationException("sample data is not required for Json Files");
    }

    @Override
    public String getTablePath(DBObject tableObj, String sourceBasePath, FileSystem inputFs, FileSystem outputFs) {
        // The table path is the configured prefix joined directly to the base path, with no
        // separator added.
        return IWConstants.IW_PREFIX + sourceBasePath;
    }

    @Override
    public void configureMr(DBObject tableObj, DBObject sourceObj, Job job) {
        job.getConfiguration().set("file.parser", "GSON");
        job.getConfiguration().set("file.type", "JSON");
        // Encoding comes from the source connection, falling back to the job-level setting and
        // then to UTF-8.
        job.getConfiguration().set("text.input.encoding", getEncoding(sourceObj));
        // Requires tableObj to carry an _id; its string form keys the table-level lookups.
        Boolean shouldSchemaChange = getShouldSchemaChange(IngestionGlobalParams.getJobObject(), tableObj.get("_id").toString());
        Boolean maintainColumnOrder = IWUtil.getMaintainColumnOrder(tableObj.get("_id").toString());
        job.getConfiguration().setBoolean("BRING_SCHEMA_CHANGES", shouldSchemaChange);
        job.getConfiguration().setBoolean("MAINTAIN_COLUMN_ORDER", maintainColumnOrder);
    }

    @Override
    public String getColName(Column column) {
        // A null or empty name yields "". Otherwise the name passes through
        // IWUtil.removeNonAlplaNumericChars and is lower-cased.
        return StringUtils.isEmpty(column.getName()) ? "" : IWUtil.removeNonAlplaNumericChars(column.getName()).toLowerCase();
    }

    @Override
    public String getHDFSSourcePath(DBObject tableObj) {
        // The cast requires _id to be a BSON ObjectId; any other type throws ClassCastException.
        ObjectId tableId = (ObjectId) tableObj.get("_id");
        return IWPathUtil.getSourceTableJsonBasePath(tableId);
    }

    @Override
    public String getExcludeFilter(DBObject tableObjFromJob, DBObject sourceObj) {
        DBObject tableConf = getTableConf(tableObjFromJob);
        if (tableConf.containsField("exclude_filename_regex")) {
            return getString(tableConf, "exclude_filename_regex", "");
        } else {
            DBObject sourceConnection = (DBObject) getNonNull(sourceObj, "connection");
            if (sourceConnection.containsField("exclude_filename_regex")) {
                return getString(sourceConnection, "exclude_filename_regex", "");
            }
        }
        return "";
    }

    @Override
    public String getIncludeFilter(DBObject tableObjFromJob, DBObject sourceObj) {
        String regex = null;
        DBObject tableConf = getTableConf(tableObjFromJob);
        // Precedence here is the same as the exclude filter: a table value takes precedence
        // over the source connection's. An absent or empty value falls back to ".*", which matches every
        // name.
        if (tableConf.containsField("include_filename_regex")) {
            regex = getString(tableConf, "include_filename_regex", "");
        }
        // The connection is required here even when the table supplies a regex. A table entry of
        // "" is non-null, so the source is skipped and the result becomes ".*".
        DBObject sourceConnection = (DBObject) getNonNull(sourceObj, "connection");
        if (regex == null && sourceConnection.containsField("include_filename_regex")) {
            regex = getString(sourceConnection, "include_filename_regex", "");
        }
        if (StringUtils.isEmpty(regex))
            regex = ".*";
        return regex;
    }

    @Override
    public boolean getIngestSubdir(DBObject tableObj, DBObject sourceObj) {
        // The value must be a Boolean or the cast throws. Table configuration wins over the
        // connection, and the default when neither has the key is true.
        DBObject tableConf = getTableConf(tableObj);
        if (tableConf.containsField("ingest_subdirectories")) {
            return (Boolean) getObject(tableConf, "ingest_subdirectories", true);
        } else {
            DBObject sourceConnection = (DBObject) getNonNull(sourceObj, "connection");
            if (sourceConnection.containsField("ingest_subdirectories")) {
                return (Boolean) getObject(sourceConnection, "ingest_subdirectories", true);
            }
        }
        return true;
    }

    /**
     * The job-level JSON_INPUT_FILE_ENCODING, or UTF-8 when unset, serves as both the fallback and
     * the default passed to getString.
     */
    private String getEncoding(DBObject sourceObj) {
        DBObject sourceConnection = (DBObject) getNonNull(sourceObj, "connection");
        String jsonEncoding = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(),
                "JSON_INPUT_FILE_ENCODING", "UTF-8");
        if (sourceConnection.containsField("encoding")) {
            return getString(sourceConnection, "encoding", jsonEncoding);
        }
        return jsonEncoding;
    }

    @Override
    public long getErrorThreshHold(DBObject tableObjFromJob) {
        // Per-table JSON_ERROR_THRESHHOLD, defaulting to 100.
        return IngestionConfig.getLongFromTable(IngestionGlobalParams.getJobObject(), tableObjFromJob.get
                ("_id").toString(), "JSON_ERROR_THRESHHOLD", (long) 100);
    }

    @Override
    public boolean getDeleteSrc(String hostType, DBObject tableObjectFromJob) {
        // Deletion is the negation of the keep flag, which defaults to true. Setting
        // JSON_KEEP_FILES to false for a local_fs table therefore returns true.
        if (hostType.equals("local_fs")) {
            return !IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(), tableObjectFromJob.get
                    ("_id").toString(), "JSON_KEEP_FILES", true);
        } else {
            //Currently Only in the case of local fs we give the user an option to delete the source files
            return false;
        }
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
        // The job reads its input through this format class.
        return RestJsonFileToHiveInputFormat.class;
    }

    @Override
    public void configureHDFSBasePathForTable(DBObject tableObj, Job job) {
        Configuration configuration = job.getConfiguration();
        ObjectId tableId = (ObjectId) tableObj.get("_id");
        // Stores the same path that getHDFSSourcePath returns, under table_base_hdfs_path.
        configuration.set("table_base_hdfs_path", IWPathUtil.getSourceTableJsonBasePath(tableId));
    }

    private boolean getMaintainColumnOrder(DBObject jobObject, String tableId) {
        return IngestionConfig.getBooleanFromTable(jobObject, tableId, "MAINTAIN_COLUMN_ORDER", false);
    }

    /**
     * The table-level BRING_SCHEMA_CHANGES setting wins; when it is absent, the value from
     * IWUtil.getBringSchemaChangeSync is used.
     */
    private boolean getShouldSchemaChange(DBObject jobObject, String tableId) {
        boolean bringSchemaChange = IWUtil.getBringSchemaChangeSync(tableId);
        return IngestionConfig.getBooleanFromTable(jobObject, tableId, "BRING_SCHEMA_CHANGES", bringSchemaChange);
    }

}
