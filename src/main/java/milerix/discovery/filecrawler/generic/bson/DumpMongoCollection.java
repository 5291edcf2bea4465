/*
 * Exports one MongoDB collection with the mongodump command-line tool into a local temp folder.
 * The resulting .bson file is then placed either in a local dump directory or on a Hadoop file
 * system. dumpToLocal reads the table and source records and chooses between a full dump and a
 * ranged CDC dump. The ranged query is built from the current maximum of the watermark field and
 * the last ingested value. The field outPath is shared state: setOutPath must run before move or
 * moveToHDFS, because both rebuild the dump file name from it.
 */
package milerix.discovery.filecrawler.generic.bson;

import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import milerix.discovery.filecrawler.generic.Crawler;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.hadoop.hdfs.HDFSUtils;
import milerix.tools.mongodb.MongoDbConnection;
import milerix.tools.mongodb.store;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IngestionFileSystemUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.bson.types.BSONTimestamp;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DumpMongoCollection {

	private static Logger LOGGER = LoggerFactory.getLogger(DumpMongoCollection.class.getName());

	/**
	 * Temp folder passed to mongodump as --out. It must end with a separator, because move and
	 * moveToHDFS append the database name to it directly.
	 */
	private String outPath;

	public String getOutPath() {
		return outPath;
	}

	public void setOutPath(String outPath) {
		this.outPath = outPath;
	}

	public void setOutPath(DBObject tableObject) {
		// Each table gets its own folder under the BSON temp home, keyed by its _id, so dumps of
		// different tables land in separate folders.
		outPath = IWPathUtil.getIWBSONTempHome() + "/" + tableObject.get("_id").toString() + "/";
	}

	public boolean dumpToLocalAndMove(DBObject tableObject, Crawler.DFIJobType jobType) throws IOException, ParseException {
		setOutPath(tableObject);
		// The && short-circuits, so the move runs only when the dump returned true.
		return dumpToLocal(tableObject, outPath, jobType) && move(tableObject);
	}
	public boolean dumpToLocalAndMoveToHDFS(DBObject tableObject, Crawler.DFIJobType jobType) throws IOException, ParseException {
		setOutPath(tableObject);
		return dumpToLocal(tableObject, outPath, jobType) && moveToHDFS(tableObject);
	}
	public boolean moveToHDFS(DBObject tableObject) throws IOException {
		ObjectId tableId = (ObjectId) tableObject.get("_id");
		ObjectId sourceId = (ObjectId) tableObject.get("source");
		// The source's connection schema is the database name, which mongodump uses as the
		// sub-folder of outPath.
		DBObject sourceObject = store.getObjectById("sources", sourceId);
		String hdfsPath=(String) tableObject.get("hdfs_path");
		DBObject connectionObject = (DBObject) sourceObject.get("connection");
		String dbName = connectionObject.get("schema").toString();
		DBObject collectionObject = (DBObject ) tableObject.get("collection_snapshot");
		String collection = collectionObject.get("collection_name").toString();
		// Matches mongodump's output layout of <out>/<database>/<collection>.bson.
		String originalName = outPath + dbName + "/" + collection+".bson";
		Path source = new Path(originalName);
		String copiedName = IWPathUtil.getSourceTableBSONFilePath( sourceId, tableId, collection);
		Path destination = new Path(copiedName);
		// The target file system is resolved from the table's hdfs_path.
		FileSystem fs = IngestionFileSystemUtil.getFileSystem(hdfsPath);
		HDFSUtils.copyFromLocal(source, destination, fs);
		File original = new File(originalName);
		boolean success = true;
		// The local temp file is removed once copyFromLocal returns; if the delete fails, the file
		// stays in place and nothing is logged.
		boolean deleteSuccess = original.delete();
		if(deleteSuccess) {
			LOGGER.info("Deleted temp File");
		}
		return success;
	}

	// Move File from Temp Directory to Required Directory for Job to Pick up
	public boolean move(DBObject tableObject) throws IOException {
	    ObjectId tableId = (ObjectId) tableObject.get("_id");
		ObjectId sourceId = (ObjectId) tableObject.get("source");
		DBObject sourceObject = store.getObjectById("sources", sourceId);
		DBObject connectionObject = (DBObject) sourceObject.get("connection");
		String dbName = connectionObject.get("schema").toString();
		DBObject collectionObject = (DBObject ) tableObject.get("collection_snapshot");
		String collection = collectionObject.get("collection_name").toString();
		String originalName = outPath + dbName + "/" + collection+".bson";
		File original = new File(originalName);
		String copiedName = IWPathUtil.getMongoDumpFilePath(sourceId, tableId, collection);
		File copied = new File(copiedName);
		//copy the file to required Directory
		FileUtils.copyFile(original, copied);
		// Success means the copy produced a regular file at the target. Only then is the temp file
		// deleted, so after a failed copy the dump is kept.
		boolean success = copied.exists() && !copied.isDirectory();
		LOGGER.info("Copied File From Temp To required Directory");
		if (success) {
			boolean deleteSuccess = original.delete();
			if(deleteSuccess) {
				LOGGER.info("Deleted temp File");
			}
		}
		return success;
	}

	// Generic Method to Just Dump Collection to local FS
	public boolean dumpToLocal(DBObject tableObject, Crawler.DFIJobType jobType) throws IOException, ParseException {
		setOutPath(tableObject);
		return dumpToLocal(tableObject, outPath, jobType);

	}

	public Object getMaxValueOfCDCColumn(DBCollection mongoCollection, String cdcColumn) {
		String maxKey = "maxSoFar";
		List<BasicDBObject> objectList = new ArrayList<>();
		// A single $group stage with a null _id collapses the whole collection into one document,
		// and its maxSoFar holds the largest value of the field. The field may be a dotted path
		// such as meta.ts.
		DBObject groupFields = new BasicDBObject("_id", null);
		groupFields.put(maxKey, new BasicDBObject("$max", "$" + cdcColumn));
		objectList.add(new BasicDBObject("$group", groupFields));
		AggregationOptions options = AggregationOptions.builder().build();
		Cursor cursor = mongoCollection.aggregate(objectList, options);
		DBObject maxResponse = cursor.next();
		return  maxResponse.get("maxSoFar");
	}

	public DBObject getQuery(DBCollection mongoCollection, String syncType, String cdcColumn, DBObject watermarkColumnObject, Object lastIngestedCdcValue, Crawler.DFIJobType jobType, boolean appendMode) {
		BasicDBObject query = new BasicDBObject();
		DBObject watermarkColumnPropertiesObject = (DBObject) watermarkColumnObject.get("properties");
		// sqlType must be stored as an Integer. It matters only on the fallback branch, where the
		// sync type is neither timestamp nor batch id.
		int watermarkColumnSQLType = (int) watermarkColumnPropertiesObject.get("sqlType");
		// The upper bound is the maximum read now, so the range is fixed before mongodump starts.
		Object toValue = getMaxValueOfCDCColumn(mongoCollection, cdcColumn);
		BasicDBObject cdcColumnQuery = new BasicDBObject();
		cdcColumnQuery.append("$lte", toValue);
		// Lower bound only when a previous value exists and this is not a crawl
		if (lastIngestedCdcValue != null && !jobType.equals(Crawler.DFIJobType.CRAWL)) {
			if (syncType.equalsIgnoreCase("cdc-timestamp-column")) {
				// The type of the lower bound follows the type of the current maximum, so $gt
				// compares like with like. If the maximum is neither a Date nor a BSONTimestamp,
				// no $gt is added and the range starts from the beginning.
				if (toValue instanceof Date) {
					LOGGER.info("DataType Of WaterMark Column Is Date");
					// lastIngestedCdcValue must print in the form that Timestamp.valueOf accepts;
					// otherwise IllegalArgumentException is thrown.
					Timestamp fromValue = Timestamp.valueOf(lastIngestedCdcValue.toString());
					cdcColumnQuery.append("$gt", fromValue);
				}
				if (toValue instanceof BSONTimestamp) {
					LOGGER.info("DataType Of WaterMark Column Is TimeStamp");
					Timestamp fromValue = Timestamp.valueOf(lastIngestedCdcValue.toString());
					// Splits epoch milliseconds into seconds and an increment: a getTime() of 1500
					// gives BSONTimestamp(1, 500).
					BSONTimestamp fromValueBSONTimeStamp = new BSONTimestamp((int)(fromValue.getTime()/1000),(int)(fromValue.getTime()%1000));
					cdcColumnQuery.append("$gt", fromValueBSONTimeStamp);
				}
			} else if (syncType.equalsIgnoreCase("cdc-batch-id")) {
					// Batch ids compare as BigDecimal, so the last value must parse as a number or
					// NumberFormatException is thrown.
					BigDecimal fromValue = new BigDecimal(lastIngestedCdcValue.toString());
					cdcColumnQuery.append("$gt", fromValue);
			} else {
				// Reached for full-load in append mode. A DATE or TIMESTAMP column reuses the
				// timestamp handling, and any other type is compared as a number.
				if (watermarkColumnSQLType == Types.DATE || watermarkColumnSQLType == Types.TIMESTAMP) {
					if (toValue instanceof Date) {
						LOGGER.info("DataType Of WaterMark Column Is Date");
						Timestamp fromValue = Timestamp.valueOf(lastIngestedCdcValue.toString());
						cdcColumnQuery.append("$gt", fromValue);
					}
					if (toValue instanceof BSONTimestamp) {
						LOGGER.info("DataType Of WaterMark Column Is TimeStamp");
						Timestamp fromValue = Timestamp.valueOf(lastIngestedCdcValue.toString());
						BSONTimestamp fromValueBSONTimeStamp = new BSONTimestamp((int)(fromValue.getTime()/1000),(int)(fromValue.getTime()%1000));
						cdcColumnQuery.append("$gt", fromValueBSONTimeStamp);
					}
				} else {
					BigDecimal fromValue = new BigDecimal(lastIngestedCdcValue.toString());
					cdcColumnQuery.append("$gt", fromValue);
				}
			}
		}
		// The bounds sit under the watermark field, for example {meta.ts: {$lte: max, $gt: last}}.
		query.append(cdcColumn,cdcColumnQuery);
		return query;
	}


	public boolean dumpToLocal(DBObject tableObject, String outPath,Crawler.DFIJobType jobType) throws IOException, ParseException {

		ObjectId sourceId = (ObjectId) tableObject.get("source");
		DBObject sourceObject = store.getObjectById("sources", sourceId);

		DBObject collectionObject = (DBObject ) tableObject.get("collection_snapshot");
		String collection = collectionObject.get("collection_name").toString();

		DBObject ingestionConfigurationObject = (DBObject)tableObject.get("ingestion_configuration");
		boolean appendMode =false;
		// Append mode stays false when the ingestion configuration or its is_append_mode flag is
		// absent.
		if (ingestionConfigurationObject != null && ingestionConfigurationObject.containsField("is_append_mode")) {
			appendMode = (boolean) ingestionConfigurationObject.get("is_append_mode");
		}

		MongoDbConnection mongoDbConnection = new MongoDbConnection(sourceObject);

		String mongoURI = mongoDbConnection.getMongoURI(sourceObject);

		// Building Query
		String syncType = ingestionConfigurationObject.get("sync_type").toString();
		LOGGER.info("syncType: "+syncType+", jobType: "+jobType+", and appendMode: "+appendMode);
		// Any sync type other than these three makes the method return false.
		if (!(syncType.equalsIgnoreCase("full-load") || syncType.equalsIgnoreCase("cdc-timestamp-column") || syncType.equalsIgnoreCase("cdc-batch-id"))) {
			new RuntimeException("Only Supporting full_load , batch_sync_type and timestamp_based ingestion");
			return false;
		}
		// Only a full load in overwrite mode dumps the whole collection. A full load in append
		// mode goes on into the watermark-bounded path, like CDC.
		if (syncType.equalsIgnoreCase("full-load") && !appendMode) {
			// SYNCTYPE: FULL_LOAD SYNCMODE: OVERWRITE
			return dumpCollection(mongoURI, collection, outPath);
		}
		//Code for CDC
		DBObject watermarkColumnObject = (DBObject) collectionObject.get("watermark_col");
		if(watermarkColumnObject==null) {
			throw new IWException("Watermark column cannot be null, please select watermark column for collection: " + collection +" and create the table again. ");
		}
		List<DBObject> jsonSchemaNodes = (List<DBObject>) collectionObject.get("json_schema");
		// Turns the watermark node and its ancestors in json_schema into the dotted field path
		// that the query needs.
		String cdcColumn = getCDCColumn(watermarkColumnObject, jsonSchemaNodes);
		LOGGER.info("Picked Column In JSON Notation" + cdcColumn);

		Object lastIngestedCdcValue = tableObject.get("last_ingested_cdc_value");
		System.out.println(lastIngestedCdcValue);
		DBCollection mongoCollection = mongoDbConnection.getCollection(collection);
		BasicDBObject query =(BasicDBObject) getQuery(mongoCollection, syncType, cdcColumn, watermarkColumnObject, lastIngestedCdcValue, jobType, appendMode) ;
		// The driver connection is needed only for the max lookup, since mongodump connects on its
		// own from the URI.
		mongoDbConnection.closeConnection();
		return dumpCollection(mongoURI, collection, query ,outPath);
	}

	/**
	 * Walks up from the watermark node by matching each parent number against the key of the
	 * json_schema nodes, and prefixes each matched ancestor's name plus a dot. The loop stops once
	 * an ancestor's parent is null, and that last ancestor is not prepended. Example: ts with
	 * parent 1, node 1 meta with parent 0, and node 0 root with parent null give ts, then meta.ts,
	 * then stop. The watermark's own parent must be non-null, since casting null to int throws.
	 */
	public String getCDCColumn(DBObject watermarkColumnObject, List<DBObject> jsonSchemaNodes) {
	    String cdcColumn = "";
	    String name = watermarkColumnObject.get("name").toString();
	    Object parent= watermarkColumnObject.get("parent");
	    do {
	        cdcColumn = name + cdcColumn;
	        for(DBObject jsonSchemaNode: jsonSchemaNodes){
	        	int key = (int) jsonSchemaNode.get("key");
	        	if(key==(int)parent){
					name =jsonSchemaNode.get("name").toString();
					parent = jsonSchemaNode.get("parent");
					name = name + ".";
					break;
				}
			}
        }while (parent != null);
	  return cdcColumn;
    }

	public boolean dumpCollection(String mongoURI, String collection, String outPath) throws IOException {
		// An empty query object makes mongodump export every document.
		return dumpCollection(mongoURI, collection,new BasicDBObject(),outPath);
	}
	public boolean dumpCollection(String mongoURI, String collection, BasicDBObject query , String outPath) {
		boolean isDumped = true;
		// Whitespace is stripped and double quotes become single quotes, so {"ts": {"$lte": 5}} is
		// passed as {'ts':{'$lte':5}}.
		String queryArgument = query.toString().replaceAll("\\s+", "").replace("\"","'");
		String command = String.format("%s --uri %s --collection %s --query \"%s\" --out %s ",
				"mongodump", mongoURI, collection, queryArgument, outPath);
		// In list form each argument reaches the process separately, so the URI and query are not
		// split on spaces. The formatted command string is used only for printing.
		List<String> commandArgs = new ArrayList<>();
		commandArgs.add("mongodump");
		commandArgs.add("--uri");
		commandArgs.add(String.valueOf(mongoURI));
		commandArgs.add("--collection");
		commandArgs.add(String.valueOf(collection));
		commandArgs.add("--query");
		commandArgs.add("\"" + queryArgument + "\"");
		commandArgs.add("--out");
		commandArgs.add(String.valueOf(outPath));
		// The URI may carry credentials, so it is masked in the printed command
		System.out.println(mongoURI == null || mongoURI.isEmpty() ? command : command.replace(mongoURI, "****"));
		try {
			Process process = new ProcessBuilder(commandArgs).start();
			BufferedReader success = new BufferedReader(new InputStreamReader(process.getInputStream()));
			BufferedReader error = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			// The exit code alone decides the result; any non-zero code marks the dump as failed.
			int processExitCode = process.waitFor();
			System.out.println("Process Exit Code "+processExitCode);
			LOGGER.error("Process Exit Code", processExitCode);
			if (processExitCode != 0) {
				isDumped = false;
			}
			String successLine;
			// Standard output and then standard error are read only after the process has exited,
			// and each line is copied to the log and the console.
			while ((successLine = success.readLine()) != null) {
				LOGGER.info(successLine);
				System.out.println(successLine);

			}
			String errorLine;
			while ((errorLine = error.readLine()) != null) {
				LOGGER.info(errorLine);
				System.out.println(errorLine);

			}
		} catch (Exception e) {
			// A failure to start mongodump, wait for it or read its output returns false instead
			// of propagating.
			LOGGER.error("Exception In Mongo Dump", e);
			isDumped = false;
		}
		return isDumped;
	}

	public static void main(String[] args) throws IOException, ParseException {
		DumpMongoCollection dumpMongoCollection = new DumpMongoCollection();
		new store("");
		// Loads a fixed table record by id and runs the HDFS variant with the CDC job type.
		DBObject tableObject = store.getObjectById("tables", new ObjectId("542c641605d0d28fb9e5be66"));
		System.out.println(tableObject);
		dumpMongoCollection.dumpToLocalAndMoveToHDFS(tableObject, Crawler.DFIJobType.CDC);
	}
}
