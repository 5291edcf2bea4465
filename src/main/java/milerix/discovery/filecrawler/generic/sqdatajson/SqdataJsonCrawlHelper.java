/*
 * Supplies the JSON-specific choices for a crawl whose input is read through
 * SqdataJsonFileToHiveInputFormat: job configuration keys, HDFS paths, filename filters, the
 * subdirectory and delete-source flags, the error threshold and memory config key names. Most
 * lookups check the table's configuration first, then the source object's connection, then fall
 * back to a fixed default. Type detection and sample data are not supported and throw instead.
 */
package milerix.discovery.filecrawler.generic.sqdatajson;

import com.mongodb.DBObject;

import milerix.discovery.filecrawler.generic.sqdatajson.inputformat.SqdataJsonFileToHiveInputFormat;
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
		throw new IWException("Not supported");
	}


	@Override
	public void getSampleData(DBObject tableObj, FileSystem inputFs, FileSystem outputFs, String sourceBasePath,String hostType, DBObject sourceObj) {
		throw new UnsupportedOperationException("sample data is not required for Json Files");
	}

	@Override
	public String getTablePath(DBObject tableObj, String sourceBasePath, FileSystem inputFs, FileSystem outputFs) {
		// The path is sourceBasePath with IWConstants.IW_PREFIX prepended; the table object and
		// file systems are not consulted.
		return IWConstants.IW_PREFIX + sourceBasePath;
	}

	@Override
	public void configureMr(DBObject tableObj, DBObject sourceObj, Job job) {
		job.getConfiguration().set("file.parser", "GSON");
		job.getConfiguration().set("file.type", "JSON");
		// The encoding comes from getEncoding: the source connection's encoding field, else the
		// JSON_INPUT_FILE_ENCODING setting, else UTF-8.
		job.getConfiguration().set("text.input.encoding", getEncoding(sourceObj));
		// Each format has its own table setting: SQDATA_DATEFORMAT and SQDATA_TIMESTAMPFORMAT.
		job.getConfiguration().set("sqdata.output.dateformat", IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableObj.get("_id").toString(), "SQDATA_DATEFORMAT", "yyyy-MM-dd"));
		// With no table setting, dates use yyyy-MM-dd and timestamps use yyyy-MM-dd HH:mm:ss.
		job.getConfiguration().set("sqdata.output.timestampformat", IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableObj.get("_id").toString(), "SQDATA_TIMESTAMPFORMAT", "yyyy-MM-dd HH:mm:ss"));

	}

	@Override
	public String getColName(Column column) {
		// Null or empty names map to an empty string without reaching removeNonAlplaNumericChars;
		// any other name is passed through it and then lowercased.
		return StringUtils.isEmpty(column.getName()) ? "" : IWUtil.removeNonAlplaNumericChars(column.getName()).toLowerCase();
	}

	@Override
	public String getHDFSSourcePath(DBObject tableObj) {
		// The cast requires _id to be stored as an ObjectId; the same path is set as
		// table_base_hdfs_path in configureHDFSBasePathForTable.
		ObjectId tableId = (ObjectId) tableObj.get("_id");
		return IWPathUtil.getSourceTableJsonBasePath(tableId);
	}

	@Override
	public String getExcludeFilter(DBObject tableObjFromJob, DBObject sourceObj) {
		// The table setting wins whenever its key is present, even with an empty value; with the
		// key in neither place an empty string is returned.
		DBObject tableConf = getTableConf(tableObjFromJob);
		if (tableConf.containsField("exclude_filename_regex"))
			return getString(tableConf, "exclude_filename_regex", "");
		DBObject sourceConnection = (DBObject) getNonNull(sourceObj, "connection");
		if (sourceConnection.containsField("exclude_filename_regex"))
			return getString(sourceConnection, "exclude_filename_regex", "");
		return "";
	}


	@Override
	public String getIncludeFilter(DBObject tableObjFromJob, DBObject sourceObj) {
		String regex=null;
		DBObject tableConf = getTableConf(tableObjFromJob);
		if (tableConf.containsField("include_filename_regex"))
		      regex=getString(tableConf, "include_filename_regex", "");
		 DBObject sourceConnection = (DBObject) getNonNull(sourceObj, "connection");
		// The source regex is used only when the table had no key at all, because a present key
		// leaves regex non-null even when it is empty.
		if (regex == null && sourceConnection.containsField("include_filename_regex"))
		   regex= getString(sourceConnection, "include_filename_regex", "");
		// Empty or missing values fall back to .*, so a table key set to an empty string yields .*
		// and also hides any source-level regex.
		if (StringUtils.isEmpty(regex))
			regex=".*";
		return regex;
	}

	@Override
	public boolean getIngestSubdir(DBObject tableObj, DBObject sourceObj) {
		DBObject tableConf = getTableConf(tableObj);
		// Same table-then-connection order as the filters; the cast expects a stored Boolean, and
		// when neither level has the key, subdirectories are ingested.
		if (tableConf.containsField("ingest_subdirectories"))
			return (boolean) getObject(tableConf, "ingest_subdirectories", true);
		DBObject sourceConnection = (DBObject) getNonNull(sourceObj, "connection");
		if (sourceConnection.containsField("ingest_subdirectories"))
			return (boolean) getObject(sourceConnection, "ingest_subdirectories", true);
		return true;


	}

	/**
	 * An encoding field on the source connection wins, and the global JSON_INPUT_FILE_ENCODING
	 * value (UTF-8 if unset) serves as both its default and the fallback.
	 */
	private String getEncoding(DBObject sourceObj) {
		DBObject sourceConnection = (DBObject) getNonNull(sourceObj, "connection");
		String jsonEncoding = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(), "JSON_INPUT_FILE_ENCODING", "UTF-8");
		if (sourceConnection.containsField("encoding")) {
			return getString(sourceConnection, "encoding", jsonEncoding);
		} else {
			return jsonEncoding;
		}
	}

    @Override
    public long getErrorThreshHold(DBObject tableObjFromJob) {
        // Table-level JSON_ERROR_THRESHHOLD, defaulting to 100 when the table does not set it.
        return IngestionConfig.getLongFromTable(IngestionGlobalParams.getJobObject(), tableObjFromJob.get("_id").toString(),"JSON_ERROR_THRESHHOLD",(long) 100);
    }

    @Override
    public boolean getDeleteSrc(String hostType, DBObject tableObjectFromJob) {
        // Only local_fs sources can have their files deleted; there JSON_KEEP_FILES defaults to
        // true, so deletion happens only when the table sets it to false.
        if(hostType.equals("local_fs")){
            return !IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(), tableObjectFromJob.get("_id").toString(),"JSON_KEEP_FILES",true);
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
	public Class<? extends InputFormat> getInputFormat(){
		return SqdataJsonFileToHiveInputFormat.class;
	}

	@Override
	public void configureHDFSBasePathForTable(DBObject tableObj, Job job) {
		Configuration configuration = job.getConfiguration();
		ObjectId tableId = (ObjectId) tableObj.get("_id");
		// Stores the same path that getHDFSSourcePath returns, so the job knows the table's JSON
		// base directory.
		configuration.set("table_base_hdfs_path", IWPathUtil.getSourceTableJsonBasePath(tableId));

	}
}
