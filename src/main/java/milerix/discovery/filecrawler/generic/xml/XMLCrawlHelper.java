/*
 * Supplies the XML-specific settings for a generic crawl-and-ingest MapReduce job: the record
 * reader class, the input encoding, the record boundary tags, filename filters and HDFS paths.
 * configureMr is the main setup step. It reads the source's "connection" object for the encoding
 * and split flag, uses recordScope to pick the reader, then writes the root-element start and end
 * markers. Filter and subdirectory settings are looked up first in the table configuration, then
 * in the source connection, then fall back to a default. Schema detection and sample-data
 * collection are refused by throwing.
 */
package milerix.discovery.filecrawler.generic.xml;

import com.mongodb.BasicDBList;
import com.mongodb.DBObject;

import milerix.discovery.filecrawler.generic.json.inputformat.SemiStructuredFileToHiveInputFormat;
import milerix.discovery.filecrawler.generic.json.inputformat.WholeFileRecordReader;
import milerix.discovery.filecrawler.generic.xml.inputformat.XmlRecordReader;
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
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Crawl helper for xml files
 */
public class XMLCrawlHelper extends CrawlHelper {

    /**
     * Set once in the constructor and read only in configureMr: "file" sets whole.file to true and
     * "line" sets it to false. Any other value leaves both whole.file and record.reader.class
     * unset on the job.
     */
    String recordScope;

    public static final Logger LOG = Logger.getLogger(XMLCrawlHelper.class);

    public XMLCrawlHelper(String recordScope) {
        this.recordScope = recordScope;
    }

    @Override
    public Map<String, Datatype> detectTypes(DBObject tableObj, FileSystem inputFs, FileSystem outputFs, String sourceBasePath, String hostType, DBObject sourceObj) {
        // Always throws, so a caller must not route XML schema detection through this helper.
        throw new IWException("xml schema crawl is a rest call. QueryService should be used");

    }

    @Override
    public void getSampleData(DBObject tableObj, FileSystem inputFs, FileSystem outputFs, String sourceBasePath, String hostType, DBObject sourceObj) {
        throw new UnsupportedOperationException("sample data is not required for xml Files");
    }

    @Override
    public String getTablePath(DBObject tableObj, String sourceBasePath, FileSystem inputFs, FileSystem outputFs) {
        // The result depends only on sourceBasePath, with IW_PREFIX put directly in front of it.
        return IWConstants.IW_PREFIX + sourceBasePath;
    }

    @Override
    public void configureMr(DBObject tableObj,DBObject sourceObj, Job job) {
        boolean splitOnRecords = getSplitOnRecords(sourceObj);
        job.getConfiguration().set("text.input.encoding", getEncoding(sourceObj));
        job.getConfiguration().set("xml.tag.splitting", String.valueOf(splitOnRecords));

        // Both scopes choose the reader the same way: XmlRecordReader when split_on_records is
        // true, otherwise WholeFileRecordReader. Only the whole.file flag differs between them.
        if ("file".equals(recordScope)) {
            job.getConfiguration().setBoolean("whole.file", true);
            if (splitOnRecords) {
                job.getConfiguration().setClass("record.reader.class", XmlRecordReader.class, RecordReader.class);
            } else {
                job.getConfiguration().setClass("record.reader.class", WholeFileRecordReader.class, RecordReader.class);
            }
        } else if ("line".equals(recordScope)) {
                job.getConfiguration().setBoolean("whole.file", false);
                if (splitOnRecords) {
                    job.getConfiguration().setClass("record.reader.class", XmlRecordReader.class, RecordReader.class);
                } else {
                    job.getConfiguration().setClass("record.reader.class", WholeFileRecordReader.class, RecordReader.class);
                }
        }

        // These two keys are set whatever the scope is.
        job.getConfiguration().set("file.parser", "XML");
        job.getConfiguration().set("file.type", "XML");
        // Runs last and needs sourceObj to hold both json_schema and root_with_ns_prefix.
        setTagBoundaries(job, sourceObj);
    }

    private String getEncoding(DBObject sourceObj) {
        DBObject sourceConnection = (DBObject) getNonNull(sourceObj, "connection");
        String xmlEncoding = IWConstants.XML_INPUT_FILE_ENCODING;
        // The connection's own encoding is used only when the key is present; otherwise the XML
        // default constant is used.
        if (sourceConnection.containsField("encoding"))
            return getString(sourceConnection, "encoding", xmlEncoding);
        return xmlEncoding;
    }

    private void setTagBoundaries(Job job, DBObject sourceObj) {
        BasicDBList schema = (BasicDBList) get(sourceObj, "json_schema") ;
        JSONArray schemaArray ;
        try {
            // The schema list is turned into text and parsed as a JSON array, so a schema that
            // does not parse stops job setup with an IWException.
            schemaArray = (JSONArray) new JSONParser().parse(schema.toString());
        } catch (ParseException e) {
            throw new IWException("failed while parsing table json");
        }
        String rootWithNS = (String) get(sourceObj, "root_with_ns_prefix");
        // The markers are written without a closing '>'. For example, "ns:book" gives the start
        // marker "<ns:book" and the end marker "</ns:book".
        job.getConfiguration().set("xmlinput.start", "<" + rootWithNS);
        job.getConfiguration().set("xmlinput.end", "</" + rootWithNS);
    }

    @Override
    public String getColName(Column column) {
        // The column name is lower-cased after it passes through removeNonAlplaNumericChars.
        return  IWUtil.removeNonAlplaNumericChars(column.getName()).toLowerCase();
    }

    @Override
    public String getHDFSSourcePath(DBObject tableObj) {
        // The table's _id must be an ObjectId or this cast throws. configureHDFSBasePathForTable
        // derives the same path from it.
        ObjectId tableId = (ObjectId) tableObj.get("_id");
        return IWPathUtil.getSourceTableXmlBasePath(tableId);
    }


    @Override
    public String getExcludeFilter(DBObject tableObjFromJob, DBObject sourceObj) {
        // A table-level key wins even when its value is empty, and in that case the source value
        // is never consulted. If neither place has the key, the result is the empty string.
        DBObject tableConf = CrawlHelper.getTableConf(tableObjFromJob);
        if (tableConf.containsField("exclude_filename_regex"))
            return getString(tableConf, "exclude_filename_regex", "");
        DBObject sourceConnection = (DBObject) getNonNull(sourceObj, "connection");
        if (sourceConnection.containsField("exclude_filename_regex"))
            return getString(sourceConnection, "exclude_filename_regex", "");
        return "";
    }

    @Override
    public String getIncludeFilter(DBObject tableObjFromJob, DBObject sourceObj) {
        // As in the exclude filter, a table regex here takes precedence over the source one. If
        // neither sets a value, or the value is empty, ".*" is used and every file name is
        // accepted.
        String regex = null;
        DBObject tableConf = CrawlHelper.getTableConf(tableObjFromJob);
        if (tableConf.containsField("include_filename_regex"))
            regex = getString(tableConf, "include_filename_regex", "");
        DBObject sourceConnection = (DBObject) getNonNull(sourceObj, "connection");
        // The null check means the source regex is used only when the table has no such key. An
        // empty table value skips the source value and then becomes ".*" below.
        if (regex == null && sourceConnection.containsField("include_filename_regex"))
            regex =  getString(sourceConnection, "include_filename_regex", "");
        if (StringUtils.isEmpty(regex))
            regex =  ".*";
        return regex;
    }

    @Override
    public boolean getIngestSubdir(DBObject tableObjectFromJob, DBObject sourceObj) {
        DBObject tableConf = CrawlHelper.getTableConf(tableObjectFromJob);
        if (tableConf.containsField("ingest_subdirectories")) {
            // The stored value must be a boolean for this cast to succeed. The default, here and
            // below, is true, so subdirectories are ingested unless some setting says otherwise.
            return (boolean) getObject(tableConf, "ingest_subdirectories", true);
        }
        DBObject sourceConnection = (DBObject) getNonNull(sourceObj, "connection");
        if (sourceConnection.containsField("ingest_subdirectories")) {
            return (boolean) getObject(sourceConnection, "ingest_subdirectories", true);
        }
        return true;
    }

    private Boolean getSplitOnRecords(DBObject sourceObj) {
        DBObject sourceConnection = (DBObject) getNonNull(sourceObj, "connection");
        // When the key is absent, records are not split, and configureMr then picks
        // WholeFileRecordReader.
        if (sourceConnection.containsField("split_on_records"))
            return (Boolean) sourceConnection.get("split_on_records");
        return false;
    }

    @Override
    public long getErrorThreshHold(DBObject tableObjFromJob){
        // The per-table value under "JSON_ERROR_THRESHHOLD" is used, with 100 as the fallback.
        return IngestionConfig.getLongFromTable(IngestionGlobalParams.getJobObject(), tableObjFromJob.get("_id").toString(), "JSON_ERROR_THRESHHOLD", 100L);
    }

    @Override
    public boolean getDeleteSrc(String hostType, DBObject tableObjectFromJob){
        if (hostType.equals("local_fs")) {
            // On local_fs, source files are deleted only when XML_KEEP_FILES is false for this
            // table. Because the default is true, files are kept unless the table says otherwise.
            return !IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(), tableObjectFromJob.get("_id").toString(), "XML_KEEP_FILES", true);
        }
        // dont delete files if not on local filesystem
        return false;
    }

    @Override
    public String getMapperMemoryConfigKey() {
        // Names of the configuration keys that hold mapper and reducer memory for XML jobs.
        return "xml_job_map_mem";
    }

    @Override
    public String getReducerMemoryConfigKey() {
        return "xml_job_red_mem";
    }

    @Override
    public Class<? extends InputFormat> getInputFormat() {
        // The input format class comes from the json.inputformat package.
        return SemiStructuredFileToHiveInputFormat.class;
    }

    @Override
    public void configureHDFSBasePathForTable(DBObject tableObj,
                                              Job job) {
        Configuration configuration = job.getConfiguration();
        ObjectId tableId = (ObjectId) tableObj.get("_id");
        // Gives the job the same table base path that getHDFSSourcePath returns, stored under
        // "table_base_hdfs_path".
        configuration.set("table_base_hdfs_path", IWPathUtil.getSourceTableXmlBasePath(tableId));
    }
}
