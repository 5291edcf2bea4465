/*
 * Adapts the generic crawl helper to tables whose data arrives as BSON dump files. Schema
 * detection and sample data are not served here, and both methods throw. Every table path comes
 * only from the table's _id through IWPathUtil.getSourceTableBSONBasePath, so getTablePath,
 * getHDFSSourcePath and the job's table_base_hdfs_path all agree. The MapReduce job reads through
 * BSONRecordReader and BSONToHiveInputFormat. The error threshold and source deletion come from
 * per-table settings in the current job object.
 */
package milerix.discovery.filecrawler.generic.bson;

import com.mongodb.DBObject;

import milerix.discovery.filecrawler.generic.bson.inputformat.BSONRecordReader;
import milerix.discovery.filecrawler.generic.bson.inputformat.BSONToHiveInputFormat;
import milerix.tools.ExceptionHandling.IWException;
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

public class BSONCrawlHelper extends CrawlHelper {

	@Override
	public Map<String, Datatype> detectTypes(DBObject tableObj, FileSystem inputFs, FileSystem outputFs,
			String sourceBasePath, String hostType, DBObject sourceObj) {
		throw new IWException("bson schema crawl is a rest call. QueryService should be used");
	}

	@Override
	public void getSampleData(DBObject tableObj, FileSystem inputFs, FileSystem outputFs, String sourceBasePath,
			String hostType, DBObject sourceObj) {
		throw new UnsupportedOperationException("sample data is not required for bson");
	}

	@Override
	public String getTablePath(DBObject tableObj, String sourceBasePath, FileSystem inputFs, FileSystem outputFs) {
		// The _id must hold an ObjectId; any other type fails the cast with ClassCastException.
		ObjectId tableId = (ObjectId)tableObj.get("_id");
		new ObjectId(IngestionGlobalParams.getSourceId());
		return IWPathUtil.getSourceTableBSONBasePath(tableId);
	}

	@Override
	public void configureMr(DBObject tableObj, DBObject sourceObj, Job job) {
		// Hadoop's setClass rejects the class unless it is assignable to RecordReader, so a wrong
		// reader type fails here at setup time.
		job.getConfiguration().setClass("record.reader.class", BSONRecordReader.class, RecordReader.class);
		job.getConfiguration().set("file.parser", "BSON");
		job.getConfiguration().set("file.type", "BSON");
	}

	@Override
	public String getColName(Column column) {
		// Null or empty names map to the empty string without calling the utility; any other name
		// is cleaned and then lowercased.
		return StringUtils.isEmpty(column.getName()) ?  "" : IWUtil.removeNonAlplaNumericChars(column.getName()).toLowerCase();
	}

	@Override
	public String getHDFSSourcePath(DBObject tableObj) {
		ObjectId tableId = (ObjectId)tableObj.get("_id");
		return IWPathUtil.getSourceTableBSONBasePath(tableId);
	}

	@Override
	public String getExcludeFilter(DBObject tableObjFromJob, DBObject sourceObj) {
		return "";
	}

	@Override
	public String getIncludeFilter(DBObject tableObjFromJob, DBObject sourceObj) {
		// The pattern is never read from the table or source objects, so the filter is always .*,
		// which matches every file name.
		String regex = null;
		if (regex == null || StringUtils.isEmpty(regex))
			regex = ".*";
		return regex;
	}

	@Override
	public boolean getIngestSubdir(DBObject tableObj, DBObject sourceObj) {
		return true;
	}

	@Override
	public long getErrorThreshHold(DBObject tableObjFromJob) {
		// Reads BSON_ERROR_THRESHHOLD for this table from the current job object, with 100 passed
		// as the default.
		return IngestionConfig.getLongFromTable(IngestionGlobalParams.getJobObject(), tableObjFromJob.get("_id").toString(), "BSON_ERROR_THRESHHOLD", 100L);
	}

	@Override
	public boolean getDeleteSrc(String hostType, DBObject tableObjectFromJob) {
		// Source files are deleted only for local_fs hosts and only when BSON_KEEP_FILES resolves
		// to false. With its default of true the result is false, so the files are kept.
		if (hostType.equals("local_fs")) {
			return !IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(), tableObjectFromJob.get("_id").toString(), "BSON_KEEP_FILES", true);
		}
		return false;
	}

	@Override
	public String getMapperMemoryConfigKey() {
		return "bson_job_map_mem";
	}

	@Override
	public String getReducerMemoryConfigKey() {
		return "bson_job_red_mem";
	}
	
	@Override
	public Class<? extends InputFormat> getInputFormat() {
		return BSONToHiveInputFormat.class;
	}

	@Override
	public void configureHDFSBasePathForTable(DBObject tableObj, Job job) {
		Configuration configuration = job.getConfiguration();
		ObjectId tableId = (ObjectId)tableObj.get("_id");
		// Uses the same _id-based path as getTablePath, so the job configuration and the helper's
		// path methods name one location.
		configuration.set("table_base_hdfs_path", IWPathUtil.getSourceTableBSONBasePath(tableId));
	}
	
}
