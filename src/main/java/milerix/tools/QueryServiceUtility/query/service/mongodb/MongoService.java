/*
 * Handles operations on MongoDB-backed sources: testing a connection, finding collections not yet
 * recorded on a source, detecting or reusing a collection's schema, and building a table
 * definition from selected schema nodes. Source documents are read from the store's "sources"
 * collection and per-collection records from "mongo_collections". getNewCollections creates those
 * records, getFlatSchema reads them and fills in their schema, and getTable reads their watermark
 * column and persists the schema it receives. getFlatSchema and getTable read their input as JSON
 * streams and turn most failures into error responses through returnError instead of throwing.
 * Schema detection samples documents and merges their detected types into one common datatype.
 */
package milerix.tools.QueryServiceUtility.query.service.mongodb;

import com.google.common.base.Throwables;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.QueryServiceUtility.query.filecrawler.service.FileCrawlerService;
import milerix.tools.QueryServiceUtility.query.service.filecrawler.exceptions.FileCrawlerServiceException;
import milerix.tools.QueryServiceUtility.rest.response.filecrawler.Params;
import milerix.tools.filecrawler.ERRORCODE;
import milerix.tools.filecrawler.Utils;
import milerix.tools.filecrawler.generic.typedetection.Datatype;
import milerix.tools.filecrawler.generic.typedetection.PathElement;
import milerix.tools.filecrawler.generic.typedetection.StructDatatype;
import milerix.tools.filecrawler.generic.typedetection.mongo.MongoTypeDetector;
import milerix.tools.mongodb.MongoDbConnection;
import milerix.tools.mongodb.store;
import milerix.tools.utils.IWUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class MongoService extends FileCrawlerService {
	public static final Logger LOGGER=Logger.getLogger(MongoService.class);
	@Override
	public JSONObject getTrackInJSON() {
		return super.getTrackInJSON();
	}


	/**
	 * Loads the source document by id and builds a MongoDbConnection from it. The outcome goes
	 * through constructResponse, whose flag means error, so a failed test produces an "error" key
	 * and a successful one a "success" key. A malformed id makes the ObjectId constructor throw.
	 */
	public JSONObject testConnection(String sourceId) {
    	DBObject sourceObj = store.getObjectById("sources", new ObjectId(sourceId));
    	MongoDbConnection connection = new MongoDbConnection(sourceObj);
    	boolean result = connection.testConnection();
    	JSONObject response = new JSONObject();
    	if (true == result) {
    		// Passing false selects the success branch of constructResponse.
    		constructResponse(response, false, "Test Connection is Successful");
    	} else {
    		constructResponse(response, true, "Could not connect to the MongoDb instance. Check the connection details and retry");
    	}
    	return response;
	}
	@Override
	public JSONObject save(InputStream inputJson) {
		return super.save(inputJson);
	}
	
    /**
     * Reads the target database name from the source's connection.schema and the collections
     * already recorded under fetched_collections, then hands both to getCollections. An unknown id
     * throws FileCrawlerServiceException here instead of returning an error object.
     */
    public JSONObject getNewCollections(String sourceId) {
    	DBObject source = store.getObjectById("sources",new ObjectId(sourceId));
    	if (source == null) {
    		throw new FileCrawlerServiceException(ERRORCODE.INVALIDSOURCEID, new IWException("the sourceid "+sourceId+" is invalid."));
    	}
    	String dbName = (String) ((DBObject)source.get("connection")).get("schema");
    	BasicDBList crawledCols = (BasicDBList) source.get("fetched_collections");
    	// A source that has never been crawled has no fetched_collections, and an empty list makes
    	// every collection in the database count as new.
    	if (crawledCols == null) {
    		crawledCols = new BasicDBList();
    	}
    	return getCollections(dbName, crawledCols, sourceId);
    }
    
    /**
     * Returns the flattened schema for one collection. When overwrite_schema is false and a
     * non-empty json_schema is stored, that schema is reused. Otherwise the collection is sampled,
     * the detected datatype tree is converted with Utils.treeToJsonArray, and the result is
     * persisted. Every failure ends in returnError, with the parsed request kept in params.
     */
    public JSONObject getFlatSchema(InputStream inputJson) {
    	Params params=new Params();
    	// The default is true, so the schema is detected again unless the request explicitly sends
    	// overwrite_schema false.
    	boolean overwrite_schema=true;
    	JSONArray array=null;
    	String collection_id=null;
    	try {
    	DBObject source;
    	DBObject collectionObj ;
    	String jsonString;
		try {
			jsonString = IOUtils.toString(inputJson);
			LOGGER.info("input json: "+jsonString);
			JSONObject jsonObject = (JSONObject) new JSONParser().parse(jsonString);
			params.addParam("json",jsonObject );
    		String sourceId = (String) jsonObject.get("source_id");
        	source = store.getObjectById("sources",new ObjectId(sourceId));
        	if (source == null) {
        		throw new FileCrawlerServiceException(ERRORCODE.INVALIDSOURCEID, new IWException("the sourceid "+sourceId+" is invalid."));
        	}
        	if(jsonObject.containsKey("overwrite_schema")){
        		// The value is cast to Boolean. A non-boolean JSON value throws
        		// ClassCastException, which the outer catch reports as INTERNALERROR.
        		overwrite_schema=(Boolean) jsonObject.get("overwrite_schema");
    		}
        	if(jsonObject.containsKey("collection_id")){
        		collection_id=(String) jsonObject.get("collection_id");
    		}
    		collectionObj = store.getObjectById("mongo_collections",new ObjectId(collection_id));
    		if(collectionObj==null){
	    		throw new FileCrawlerServiceException(ERRORCODE.INVALIDCOLLECTIONID, new IWException("the collectionId "+collection_id+" is invalid."));
	    	}
    		// For example, with overwrite_schema false and a stored schema, the stored text is
    		// parsed and returned without reading any documents. A stored schema that parses to an
    		// empty array still falls through to detection below.
    		if(!overwrite_schema && collectionObj.containsField("json_schema")){
    			Object schema=collectionObj.get("json_schema");
    			if(schema!=null){
        			array=(JSONArray) new JSONParser().parse(schema.toString());
        		}
    		}
		} catch (IOException e) {
			LOGGER.error("error: "+Throwables.getStackTraceAsString(e));
			return returnError(ERRORCODE.IOERROR, e, params);
		} catch (ParseException e) {
			LOGGER.error("error: "+Throwables.getStackTraceAsString(e));
			return returnError(ERRORCODE.INTERNALERROR, e, params);
		}
		// Detection runs when overwrite was requested, when nothing is stored, or when the stored
		// array is empty.
		if(array==null || array.isEmpty()){
			String collectionName=(String) collectionObj.get("collection_name");
			Datatype dtype = detectDataType(source, collectionName);
			array = Utils.treeToJsonArray(dtype);
	    	if(array==null || array.isEmpty()){
	    		// This exception is caught at the end of the method and becomes an INVALIDJSON
	    		// error response.
	    		throw new FileCrawlerServiceException(ERRORCODE.INVALIDJSON, new IWException("detected schema array is empty"));
	    	}
	    	persistSchemaInCollection(array, collection_id); 
		}
    	
		JSONObject response = constructResponse(array,params);
		LOGGER.info("response: "+response.toString());
		return response;
    	} catch (FileCrawlerServiceException jsex) {
			LOGGER.error("error: "+Throwables.getStackTraceAsString(jsex.getEx()));
			return returnError(jsex.getCode(), jsex.getEx(), params);
		} catch (Exception ex) {
			LOGGER.error("error: "+Throwables.getStackTraceAsString(ex));
			return returnError(ERRORCODE.INTERNALERROR, ex, params);
		}
    }
	
	/**
	 * Builds a table definition from the client's schema model (model.nodes) and the chosen node
	 * keys (selected_node_keys). It persists the submitted schema on the collection, validates the
	 * selected paths, and merges them into one struct with Utils.createSchemaFromPath. It then
	 * adds the collection's watermark column if that column is missing, and attaches a snapshot of
	 * the collection record. Invalid selections return INVALIDCOLUMN together with the failing
	 * nodes.
	 */
	public JSONObject getTable(InputStream inputJson) {
		Params params = new Params();
		String watermarkColKey = null;
		
		JSONArray schemaAsArray;
		JSONArray path;
		String collection_id;
		DBObject collection_obj;
		try {
			String jsonString = IOUtils.toString(inputJson);
			LOGGER.info("input json: "+jsonString);
			JSONObject jsonObject = (JSONObject) new JSONParser().parse(jsonString);
			params.addParam("json",jsonObject );
			JSONObject model = (JSONObject)jsonObject.get("model");
			schemaAsArray = (JSONArray) model.get("nodes");
			path = (JSONArray) jsonObject.get("selected_node_keys");
			collection_id = (String) jsonObject.get("collection_id");
			
			collection_obj = store.getObjectById("mongo_collections", new ObjectId(collection_id));
			// watermark_col is a sub-document whose key field holds a schema node key. It is read
			// here as a string and parsed to long further down.
			DBObject watermarkCol=(DBObject)collection_obj.get("watermark_col");
			if(watermarkCol!=null){
				watermarkColKey=watermarkCol.get("key").toString();
			}else{
				LOGGER.info("Watermark column is not selected for collection: " +collection_obj.get("collection_name"));
			}
		} catch (IOException e) {
			LOGGER.error("error: "+Throwables.getStackTraceAsString(e));
			return returnError(ERRORCODE.IOERROR, e, params);
		} catch (ParseException e) {
			LOGGER.error("error: "+Throwables.getStackTraceAsString(e));
			return returnError(ERRORCODE.INTERNALERROR, e, params);
		} catch (Exception ex) {
			LOGGER.error("error: "+Throwables.getStackTraceAsString(ex));
			return returnError(ERRORCODE.INTERNALERROR, ex, params);
		}
		// The schema is persisted before validation, so it is stored even when the selected paths
		// then fail.
		persistSchemaInCollection(schemaAsArray, collection_id);
		try {
			LinkedList<PathElement> pathElements;
			try {
				pathElements = getPathElements(path);
				JSONArray error_nodes = validate(schemaAsArray, pathElements);
				// CollectionUtils.isEmpty treats null as empty, so a null result also counts as no
				// errors.
				if(!CollectionUtils.isEmpty(error_nodes)){
					return returnError(ERRORCODE.INVALIDCOLUMN, new IWException("Some columns were found invalid."), params,error_nodes);	
				}
			} catch (ParseException e) {
				LOGGER.error("error: "+Throwables.getStackTraceAsString(e));
				return returnError(ERRORCODE.INTERNALERROR, e, params);
			}
			Map<Long, Datatype> nodeMap = Utils.getAllNodeMap(schemaAsArray);
			StructDatatype union = Utils.createSchemaFromPath(schemaAsArray, pathElements);
			if(watermarkColKey != null) {
				// For example, a stored key "12" becomes 12L and is looked up in nodeMap. A key
				// absent from the map yields null, and the resulting NullPointerException is
				// caught below as INTERNALERROR.
				long watermarkColKeyLong=new Long(watermarkColKey);
				String watermarkColNodeName = nodeMap.get(watermarkColKeyLong).getNodeName();
				// the watermark column must be part of the table even if it was not selected
				if(!union.getElements().containsKey(watermarkColNodeName)) {
					watermarkColNodeName = addWatermarkColToStruct(watermarkColKeyLong,
							nodeMap, union);
				} 
				LOGGER.info("Watermark column node name: "+watermarkColNodeName);
				// Records which element is the watermark under the property watermark_column_name
				// on the merged struct.
				union.addProp("watermark_column_name", watermarkColNodeName);
			}
			
			JSONObject table =getTableObject(union,schemaAsArray);
			// The snapshot attached in changeObjectsToString then leaves out any stored tables
			// field.
			if(collection_obj.containsField("tables")){
				collection_obj.removeField("tables");
			}
			// This changes only the in-memory collection record; nothing is written back to the
			// store here.
			changeObjectsToString(collection_obj, table);
			fillTableConfigs(table, schemaAsArray, pathElements);
			IWUtil.addDefaultsAfterSchemaCrawl(table);
			return createResponse(table, params);
		} catch (Exception ex) {
			LOGGER.error("error: "+Throwables.getStackTraceAsString(ex));
			return returnError(ERRORCODE.INTERNALERROR, ex, params);
		}
	}


	/**
	 * Replaces the ObjectId values of _id and source_id with their string forms and drops
	 * modifiedAt and modifiedBy. The changed record is then stored as the table's
	 * collection_snapshot. A record without source_id throws NullPointerException at toString.
	 */
	private void changeObjectsToString(DBObject collection_obj,
			JSONObject table) {
		String collection_id = collection_obj.get("_id").toString();
		collection_obj.removeField("_id");
		collection_obj.put("_id", collection_id);
		Object source_id = collection_obj.get("source_id");
		collection_obj.removeField("source_id");
		collection_obj.put("source_id", source_id.toString());	
		collection_obj.removeField("modifiedAt");
		collection_obj.removeField("modifiedBy");
		table.put("collection_snapshot", collection_obj);
	}


	/**
	 * Wraps the single key in a one-element path and runs Utils.preProcess against nodeMap. It
	 * then takes the datatype from that element, checks its name against union with
	 * Utils.validateNodeName, and puts it into union's elements under that name. The returned name
	 * is the one actually used as the key.
	 */
	private String addWatermarkColToStruct(long watermarkColKeyLong,
			Map<Long, Datatype> nodeMap, StructDatatype union)
			throws ParseException {
		JSONArray watermarkPath = new JSONArray();
		watermarkPath.add(watermarkColKeyLong);
		LinkedList<PathElement> watermarkPathElement = getPathElements(watermarkPath);
		Utils.preProcess(nodeMap, watermarkPathElement);
		Datatype watermarkColDatatype = watermarkPathElement.get(0).getDatatype();
		String watermarkColNodeName=watermarkColDatatype.getNodeName();
		Utils.validateNodeName(watermarkColKeyLong, union,
				watermarkColDatatype, watermarkColNodeName);
		union.getElements().put(watermarkColNodeName, watermarkColDatatype);
		return watermarkColNodeName;
	}
    
    /**
     * Gathers the recorded names, lists every collection in the live database, and removes the
     * recorded ones. The remainder is persisted and returned under new_collections. For example,
     * if the database has a, b and c and only a is recorded, the result is [b, c] and two
     * mongo_collections records are inserted.
     */
    private JSONObject getCollections(String dbName, BasicDBList crawledCollections, String sourceId) {
    	JSONObject obj = new JSONObject();
    	Set<String> crawledCollectionNames = new HashSet<>();
    	for (Iterator<Object> iterator = crawledCollections.iterator(); iterator.hasNext();) {
			BasicDBObject collectionObject = (BasicDBObject) iterator.next();
			crawledCollectionNames.add((String) collectionObject.get("collection_name"));
		}
    	BasicDBObject sourceObj = (BasicDBObject) store.getObjectById("sources", new ObjectId(sourceId));
    	MongoDbConnection mongoDbConnection = new MongoDbConnection(sourceObj);
    	DB db = mongoDbConnection.getDB(dbName);
    	Set<String> collectionNames = db.getCollectionNames();
    	LOGGER.info("All collections before removing : "+collectionNames);
    	// removeAll changes the set returned by getCollectionNames, which is the same set that is
    	// then persisted and returned.
    	collectionNames.removeAll(crawledCollectionNames);
    	LOGGER.info("collections present already : "+crawledCollectionNames);
    	LOGGER.info("All collections after removing : "+collectionNames);
    	if(!collectionNames.isEmpty()){
    		persistCollections(sourceId, collectionNames);	
    	}
    	// The order of the returned array follows the set's iteration order.
    	obj.put("new_collections", collectionNames.toArray());
    	return obj;
    }

	/**
	 * Re-reads the source and inserts one mongo_collections record per name, with source_id stored
	 * as an ObjectId. It appends each inserted record to fetched_collections and writes the source
	 * document back, matched on _id.
	 */
	private void persistCollections(String sourceId, Set<String> collectionNames) {
		BasicDBObject source = (BasicDBObject) store.getObjectById("sources", new ObjectId(sourceId));
		BasicDBList crawledCollections = (BasicDBList) source.get("fetched_collections");
		if (crawledCollections == null) {
			crawledCollections = new BasicDBList();
		}

		for (String collectionName : collectionNames) {
			BasicDBObject collectionObject = new BasicDBObject();
			collectionObject.put("collection_name", collectionName);
			collectionObject.put("source_id", new ObjectId(sourceId));
			ObjectId collectionId = new store("").insert("mongo_collections", collectionObject);
			// Only records whose insert returned an id are appended, so fetched_collections lists
			// collections that have a mongo_collections record.
			if(collectionId != null) {
				crawledCollections.add(collectionObject);
			}
		}
		source.put("fetched_collections", crawledCollections);
		DBObject searchObj = new BasicDBObject();
		searchObj.put("_id", new ObjectId(sourceId));
		new store("").update("sources", source, searchObj);
	}

    /**
     * Opens a connection from the source document and samples the named collection, throwing on an
     * unknown or unreachable collection as the driver does.
     */
    private Datatype detectDataType(DBObject source, String collectionName) throws IOException {

		MongoDbConnection mongoDbConnection = new MongoDbConnection(source);
		DBCollection collection = mongoDbConnection.getCollection(collectionName); 
		// types are detected from a sample of the first 100 documents
		DBCursor collectionObjects = collection.find().limit(100);
		return detectTypes(collectionObjects);
    }
    
	/**
	 * Folds each document's detected type into a running common type that starts from
	 * Datatype.getBlank(). An empty cursor returns that blank datatype unchanged. The method is
	 * static and depends only on the cursor it is given.
	 */
	public static Datatype detectTypes(DBCursor collectionObjects) {
		MongoTypeDetector typeDetector = new MongoTypeDetector();
		Datatype elementType = Datatype.getBlank();
		while (collectionObjects.hasNext()) {
			DBObject dbObject = collectionObjects.next();
			Datatype current = typeDetector.detectTypes(dbObject);
			elementType = Datatype.getCommonDatatype(current, elementType);
		}
		return elementType;
	}

	/**
	 * A true result marks a failure and sets "error"; false sets "success". Both branches set
	 * "message", and the response object is filled in place.
	 */
	protected void constructResponse(JSONObject response, boolean result, String message) {
		if (result) {
			response.put("error", true);
			response.put("message", message);
		} else {
			response.put("success", true);
			response.put("message", message);
		}
	}

}
