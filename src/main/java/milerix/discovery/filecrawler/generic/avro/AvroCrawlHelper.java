/*
 * Detects column types, samples rows and sets up Hadoop job inputs for tables stored as Avro
 * files. detectTypes and getSampleData both get their settings from inherited helpers: the
 * subdirectory flag, the include and exclude filters and the table path. They open a stream with
 * those settings, wrap it in an Avro DataFileStream and close it in a finally block. Types come
 * from the fields of the embedded writer schema. Sampling inserts each complete record into the
 * "sampleData" collection and collects every column's values. Those values are used to recompute
 * categorical info, which is written back onto the table's stored "columns" list.
 */
package milerix.discovery.filecrawler.generic.avro;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import milerix.discovery.filecrawler.generic.avro.inputformat.AvroToHivewritableInputFormat;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.filecrawler.generic.typedetection.Datatype;
import milerix.tools.filecrawler.generic.typedetection.TypeIdentifier;
import milerix.tools.mongodb.store;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumReader;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hive.serde2.avro.AvroObjectInspectorGenerator;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.bson.types.ObjectId;
import org.json.simple.JSONObject;

public class AvroCrawlHelper extends CrawlHelper
{


	/**
	 * Maps each top-level field in the stream's Avro schema to a Datatype, keyed by field name;
	 * the LinkedHashMap keeps schema order so column positions follow the file. An IOException is
	 * logged and rethrown wrapped in IWException.
	 */
	@Override
	public Map<String, Datatype> detectTypes(DBObject tableObjFromJob,
			FileSystem inputFs, FileSystem outputFs, String sourceBasePath,
			String hostType, DBObject sourceObj)
	{
		InputStream in = null;
		Map<String, Datatype> schema = new LinkedHashMap<String, Datatype>();
		try
		{
			boolean recursive = getIngestSubdir(tableObjFromJob,sourceObj);
			String includeFilter = getIncludeFilter(tableObjFromJob, sourceObj);
			String excludeFilter = getExcludeFilter(tableObjFromJob, sourceObj);
			String tablePath = getTablePath(tableObjFromJob, sourceBasePath, inputFs, outputFs);
			in = getInputStreamForTypeDetection(tablePath, includeFilter, excludeFilter, hostType, recursive, inputFs, outputFs, tableObjFromJob);
			DatumReader<Object> reader = new GenericDatumReader<Object>();
			// The DataFileStream constructor reads the Avro header, so the schema is available
			// without reading any record; a stream that is not an Avro data file fails here with
			// IOException.
			DataFileStream<Object> streamReader = new DataFileStream<Object>(in, reader);
			List<Schema.Field> fields = streamReader.getSchema().getFields();
			for (Schema.Field fld : fields) 
			{
				schema.put(fld.name(),TypeIdentifier.getType(fld));
			}
			return schema;
		}
		catch (IOException e) {
			LOG.error("Failed to detect type for Avro file ");
			throw new IWException(e);
		}
		finally {
			// Runs on success and on failure, so the stream is released even when IWException
			// propagates.
			closeQuietly(in);
		}
	}

	/**
	 * Close errors are only logged, so they never replace the method's result or the exception
	 * already in flight.
	 */
	private void closeQuietly(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				LOG.error("Failed to close Avro input stream ");
			}
		}
	}

	/**
	 * Reads up to a per-table number of records and stores them as sample data. The same records
	 * feed categorical detection for the table's columns.
	 */
	@Override
	public void getSampleData(DBObject tableObj, FileSystem inputFs,FileSystem outputFs, String sourceBasePath, 
			String hostType, DBObject sourceObj) 
	{
		InputStream in = null;
		Map<String, Datatype> schema = new HashMap<String, Datatype>();
		try {
			boolean recursive = getIngestSubdir(tableObj,sourceObj);
			String includeFilter = getIncludeFilter(tableObj, sourceObj);
			String excludeFilter = getExcludeFilter(tableObj, sourceObj);
			String tablePath = getTablePath(tableObj, sourceBasePath, inputFs, outputFs);
			in = getInputStreamForTypeDetection(tablePath, includeFilter, excludeFilter, hostType, recursive, inputFs, outputFs, tableObj);
			// Falls back to 100 rows when the table has no AVRO_SAMPLE_DATA_ROW_COUNT setting.
			int numberOfSampleRows = IngestionConfig.getIntFromTable(IngestionGlobalParams.getJobObject(), tableObj.get("_id").toString(),
					"AVRO_SAMPLE_DATA_ROW_COUNT", 100);
			DatumReader<Object> reader = new GenericDatumReader<Object>();		
			DataFileStream<Object> streamReader = new DataFileStream<Object>(in, reader);
			computeSampleandCategorical(tableObj,streamReader,numberOfSampleRows);
		} catch (IOException e) {
			LOG.error("Failed to fetch Sample data for Avro file ");
			throw new IWException(e);
		} finally {
			closeQuietly(in);
		}


	}



	/**
	 * Pairs record fields with stored column names by position, so the stored column order must
	 * match the Avro field order. Each record whose processed field count equals the data-column
	 * count becomes one sampleData document. The table document is then updated with the
	 * recomputed columns.
	 */
	private void computeSampleandCategorical(DBObject tableObj, DataFileStream<Object> parser, int numberOfSampleRows) 
	{
		store metadatastore = new store("");
		DBObject tableObject = store.getObjectById("tables", (ObjectId) tableObj.get("_id"));
		BasicDBList columnlist = (BasicDBList) tableObject.get("columns");
		List<String> cName = new ArrayList<String>();
		Iterator<Object> iter = columnlist.iterator();
		while (iter.hasNext()) 
		{
			DBObject col_obj = (DBObject) iter.next();
			String name = ((String) col_obj.get("name"));
			cName.add(name);
		}
		// One list per column collects that column's values across all sampled rows.
		Map<String, ArrayList<String>> colNameValMap = new HashMap<String, ArrayList<String>>();
		for (int i = 0; i < cName.size(); i++) {
			colNameValMap.put((cName.get(i)), new ArrayList<String>());
		}
		
		// The row budget counts down per record; with zero, no record is read but the categorical
		// update below still runs on empty lists.
		while(parser.hasNext() && numberOfSampleRows > 0) 
		{
			int noOfColsProcessed = 0;
			JSONObject sampleDataObj = new JSONObject();
			sampleDataObj.put("entityType", "table");
			sampleDataObj.put("entityId", ((ObjectId) tableObj.get("_id")).toHexString());
			BasicDBObject dataObj = new BasicDBObject();
			numberOfSampleRows--;
			Schema.Field col = null; 
			GenericRecord r = (GenericRecord) parser.next(); 
			Iterator<Schema.Field> cols = r.getSchema().getFields().iterator();			
			while (cols.hasNext()) 
			{
				try{
					col = cols.next();
					// Objects.toString with a null default keeps an Avro null as Java null instead
					// of the text "null".
					String val = Objects.toString(r.get(col.pos()), null);
					dataObj.put(cName.get(noOfColsProcessed), val);
					colNameValMap.get(cName.get(noOfColsProcessed)).add(val);
					noOfColsProcessed++;
				}
				catch(Throwable e){
					if (noOfColsProcessed < cName.size())
						dataObj.put(cName.get(noOfColsProcessed), "");
					noOfColsProcessed++;				
				}
			}				
			// Example: with 5 stored columns of which 3 are flagged isDetectedFromData, a 3-field
			// record is stored and a 4-field record is skipped.
			int actualDataColumnCount = getDataColumnCount(columnlist);
			if((noOfColsProcessed == actualDataColumnCount)){
				// Adds the fixed audit fields, stamped with the current date and time, before the
				// row is inserted.
				addAuditColumnDefaultValues(dataObj,IWUtil.getCurrentDate(),IWUtil.getCurrentTime());
				sampleDataObj.put("data", dataObj);
				metadatastore.insert("sampleData",sampleDataObj);					
			}

		}
		columnlist = IWUtil.findCategoricalInfoOnSampleData(columnlist, colNameValMap);
		// classification for sample data completed
		BasicDBList colmap = (BasicDBList) JSON.parse(columnlist.toString());
		tableObject.removeField("columns");
		tableObject.put("columns", colmap);
		DBObject searchObj = new BasicDBObject();
		searchObj.put("_id", tableObj.get("_id"));
		// Matches the table by _id and writes back the whole document with its new columns.
		metadatastore.update("tables", tableObject, searchObj);

	}
	
	/**
	 * Counts only columns whose isDetectedFromData value equals Boolean true; a missing field or
	 * false is not counted.
	 */
	private int getDataColumnCount(BasicDBList columnlist) {
		int dataColumnCount = 0;
		Iterator<Object> iterator = columnlist.iterator();
		while (iterator.hasNext()) {
			DBObject columnObject = (DBObject) iterator.next();
			if(columnObject.containsField("isDetectedFromData") 
					&& columnObject.get("isDetectedFromData").equals(true))
				dataColumnCount += 1;
		}
		return dataColumnCount;
	}
	
	/**
	 * Start date and timestamp fields get the supplied current values, end fields get the
	 * IWConstants end strings. ZIW_FILENAME is null while ZIW_ROW_ID holds the literal string
	 * "null".
	 */
	private void addAuditColumnDefaultValues(BasicDBObject dataObj, String currentDate, String currentTime) {
		dataObj.put("ZIW_FILENAME", (Object) null);
		dataObj.put("ZIW_ROW_ID", "null");
		dataObj.put("ZIW_ACTIVE", (Object) true);
		dataObj.put("ZIW_IS_DELETED", (Object) false);
		dataObj.put("ZIW_STATUS_FLAG", "I");
		dataObj.put("ZIW_SOURCE_START_DATE",(Object)currentDate);
		dataObj.put("ZIW_SOURCE_START_TIMESTAMP",(Object)currentTime);
		dataObj.put("ZIW_TARGET_START_DATE",(Object)currentDate);
		dataObj.put("ZIW_TARGET_START_TIMESTAMP",(Object)currentTime);
		dataObj.put("ZIW_SOURCE_END_DATE",(Object)IWConstants.END_DATE_STRING);
		dataObj.put("ZIW_SOURCE_END_TIMESTAMP",(Object)IWConstants.END_TIMESTAMP_STRING);
		dataObj.put("ZIW_TARGET_END_DATE",(Object)IWConstants.END_DATE_STRING);
		dataObj.put("ZIW_TARGET_END_TIMESTAMP",(Object)IWConstants.END_TIMESTAMP_STRING);
	}

	/**
	 * Leaves the job unchanged; no Avro-specific MapReduce settings are applied.
	 */
	@Override
	public void configureMr(DBObject tableObj, 
			DBObject sourceObj, 
			Job job) 
	{

	}

	/**
	 * The path depends only on the table's ObjectId and equals the value set by
	 * configureHDFSBasePathForTable.
	 */
	@Override
	public String getHDFSSourcePath(DBObject tableObj) 
	{
		ObjectId tableId = (ObjectId) tableObj.get("_id");
		return IWPathUtil.getSourceTableAvroPath(tableId);
	}

	@Override
	public Class<? extends InputFormat> getInputFormat() 
	{
		// Jobs read table records through AvroToHivewritableInputFormat.
		return AvroToHivewritableInputFormat.class ;
	}

	@Override
	public void configureHDFSBasePathForTable(
			DBObject tableObj,
			Job job) 
	{
		Configuration configuration = job.getConfiguration() ;
		ObjectId tableId = (ObjectId) tableObj.get("_id");

		// Published under "table_base_hdfs_path" in the job configuration, using the same Avro
		// path that getHDFSSourcePath returns.
		configuration.set("table_base_hdfs_path", IWPathUtil.getSourceTableAvroPath(tableId));
	}

	/**
	 * Standalone check that reads a local Avro file and builds Hive object inspectors from its
	 * schema. It prints the column names, types and inspector, then the "timestamp" field value of
	 * each record read through the inspector. Any exception is printed, not rethrown.
	 */
	public static void main(String[] args) {
		try
		{
			File f = new File("/Users/sampleuser/InputFiles/avro/twitter/twitter.avro");
			FileInputStream is = new  FileInputStream(f);
			DatumReader<Object> reader = new GenericDatumReader<Object>();
			DataFileStream<Object> streamReader = new DataFileStream<Object>(is, reader);
			Schema schema = streamReader.getSchema();
			AvroObjectInspectorGenerator aoig = new AvroObjectInspectorGenerator(schema);
			System.out.println(aoig.getColumnNames());
			System.out.println(aoig.getColumnTypes().toString());
			System.out.println(aoig.getObjectInspector());
			SettableStructObjectInspector recordOip = (SettableStructObjectInspector) aoig.getObjectInspector();

			StructField structField = recordOip.getStructFieldRef("timestamp");
			Object val = null;
			while (streamReader.hasNext())
			{
				Object o = streamReader.next();
				GenericRecord r = (GenericRecord) o;

				System.out.println(recordOip.getStructFieldData(o, structField));
				
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}


}
