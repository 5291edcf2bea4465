/*
 * Crawls Salesforce object metadata through the partner SOAP API and stores it as table documents
 * in the Mongo-backed metadata store, linked to a source document. Each crawl entry point loads
 * the source and logs in with getConnection. It then lists objects with describeGlobal, loads the
 * type mappings file and the unsupported type set, and turns each chosen object into a table JSON
 * through formTableObject, prepareColumnObject and addCorrespondingSqltype; addAdditionalColumns
 * appends the audit columns. importSchema merges those tables into the tables collection,
 * inserting new ones with default ingestion settings and overwriting existing ones not in the
 * ready state; it then rewrites the source's table list, marks the source ready, and has
 * addDefaultPathsForEachTable give new tables an hdfs_path under the source's path. Outcomes reach
 * callers as JSON objects flagged with error or success by constructResponse.
 */
package milerix.tools.QueryServiceUtility.query.service.sfdcmetacrawl;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;
import com.sforce.soap.partner.Connector;
import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeGlobalSObjectResult;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConstants;
import milerix.tools.config.SourceConfig;
import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.filecrawler.generic.typedetection.Datatype;
import milerix.tools.metadata.MetadataUpdater;
import milerix.tools.mongodb.store;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Holds no per-instance fields; each method rereads the source and table documents from the store
 * when called, so nothing crawled is cached between calls.
 */
public class SFDCMetaCrawlService {
	
	public static final Logger LOGGER = Logger.getLogger(SFDCMetaCrawlService.class);
	
	/**
	 * Returns a fixed status object and touches neither the store nor Salesforce.
	 */
	public JSONObject getTrackingJSON(){
		JSONObject obj = new JSONObject();
		obj.put("status","successfully deployed");
		return obj;
	}

	/**
	 * This method will call the function which will test the sfdc connection with given connection object
	 * @param sourceId
	 * @return jsonobject
	 */
	public JSONObject testConnection(String sourceId){
		JSONObject response = new JSONObject();

		// Any exception lands in the single catch below and yields the same error message. This
		// includes a sourceId that ObjectId rejects as not a valid hex id, a missing connection
		// value or a failed login.
		try{
			// getting the sfdc source object
			DBObject jobObject = store.getObjectById("sources",new ObjectId(sourceId));
			// A missing source document and a source without a connection field both take the else
			// branch with the same message.
			if (jobObject!=null && jobObject.containsField("connection")){
				DBObject connObject = (DBObject)jobObject.get("connection");
				PartnerConnection con = getConnection(connObject);

				// getConnection throws rather than returning null, so once it returns this check
				// passes and the success message is written.
				if (con!=null){
					LOGGER.info("Connection successfull");
					constructResponse(response, false, "Test Connection is Successful"); // success case
				}
			}
			else{
				constructResponse(response, true, "Job Object does not contain connection field"); // object connection field is empty
			}
		}catch (Exception e){
			constructResponse(response, true, "Could not connect to the sfdc. Check the connection details and retry"); // unable to connect to sfdc with object
		}

		return response;
	}

	/**
	 * This method will create a partner connection to connect to the sfdc and return the partner connection object
	 * @param connObject
	 * @return partner connection
	 * @throws ConnectionException
	 */
	private PartnerConnection getConnection(DBObject connObject) throws ConnectionException{
		// Reads the credentials from the connection sub-document. The password and the secret key
		// are stored encrypted and passed through IWUtil.decryptPassword, while the username is
		// used as stored.
		final String sfdcUserName = CrawlHelper.getNonEmpty(connObject, "username");
		String sfdcPassword = CrawlHelper.getNonEmpty(connObject, "password");
		sfdcPassword = IWUtil.decryptPassword(sfdcPassword);
		String salesForceToken = CrawlHelper.getNonEmpty(connObject, "secret_key");
		salesForceToken = IWUtil.decryptPassword(salesForceToken);


		// Checking to differentiate testing/production environment credentials
		// By default it will take test credentials
		String soapAuthURI = "test.salesforce.com";
		// Host choice: the default is the test login host, and an environment value of production,
		// in any case, switches to the production login host. An explicit soapAuthURI field,
		// checked below, replaces either choice; for example, environment Production with no
		// soapAuthURI gives the production host.
		if (connObject.containsField("environment")){
			String environment = CrawlHelper.getNonEmpty(connObject, "environment");
			if (environment.equalsIgnoreCase("production"))
				soapAuthURI = "login.salesforce.com";
		}
		// api_version is shared by both endpoints, while connection_string supplies the instance
		// host used only for the async endpoint.
		final String salesForceAPIVersion = CrawlHelper.getNonEmpty(connObject, "api_version");
		final String salesForceInstance = CrawlHelper.getNonEmpty(connObject, "connection_string");

		// An explicitly configured soapAuthURI overrides the environment default
		if (connObject.containsField("soapAuthURI"))
			soapAuthURI = CrawlHelper.getNonEmpty(connObject, "soapAuthURI");

		// Constructing Salesforce endpoints using constant strings
		final String soapAuthEndPoint = "https://" + soapAuthURI + "/services/Soap/u/" + salesForceAPIVersion;
		final String bulkAuthEndPoint = "https://" + salesForceInstance + "/services/async/" + salesForceAPIVersion;


		// Reading the salesforce username and password to authenticate with salesforce.
		// This is used to make a soap request to salesforce and to get the sessionID
		final ConnectorConfig config = new ConnectorConfig();
		config.setUsername(sfdcUserName);
		// The partner login takes the security token appended directly to the password, so the two
		// decrypted strings are joined with no separator.
		config.setPassword(sfdcPassword + salesForceToken);
		config.setAuthEndpoint(soapAuthEndPoint);
		config.setCompression(true);
		config.setRestEndpoint(bulkAuthEndPoint);

		LOGGER.info("Salesforce authEndpoint: " + config.getRestEndpoint());

		// Connector.newConnection performs the SOAP login with this config, so bad credentials or
		// an unreachable host surface here as a ConnectionException thrown to the caller.
		PartnerConnection conn = Connector.newConnection(config);

		LOGGER.info("Salesforce session established");
		LOGGER.info("Service endpoint " + config.getServiceEndpoint());

		// If this guard fires, the caller sees an IllegalArgumentException rather than a
		// ConnectionException.
		if (conn == null) {
			throw new IllegalArgumentException("Invalid SalesForce soap connection login");
		}
		LOGGER.info("SalesForce soap api login successful");
		return conn;
	}

	/**
	 * Returns the key's value cast to String whenever the key is present, even if that value is
	 * null; defaultValue is used only when the key is absent.
	 */
	private String getValue(DBObject object, String key, String defaultValue) {
		if (object.containsField(key)) return (String)object.get(key);
		return defaultValue;
	}

	/**
	 * Recrawls one object. It reads the table document to learn its Salesforce object name, lists
	 * every object globally and describes only those whose name matches ignoring case. The result
	 * is imported through the same importSchema path as a full crawl.
	 */
	public JSONObject singleTableRecrawl(String sourceId,String tableId){
		JSONObject response = new JSONObject();
		JSONObject schemaJSON = new JSONObject();
		JSONArray tables = new JSONArray();
		try {
			LOGGER.info("Running recrawl for the selected table");
	        DBObject sourceObject = store.getObjectById("sources",new ObjectId(sourceId));
	        // The table document's table field supplies the Salesforce object name matched in the
	        // loop below.
	        DBObject tableObject = store.getObjectById("tables",new ObjectId(tableId));
			// connection object
	        if(sourceObject!=null && sourceObject.containsField("connection")) {
				DBObject connObject = (DBObject) sourceObject.get("connection");
				// Logging into SalesForce account
				final PartnerConnection connection = getConnection(connObject);
				DescribeGlobalResult res = connection.describeGlobal();

				// The mappings file is reread on every call, so edits to it take effect on the
				// next crawl.
				HashMap<String, String> sfdcmappings = createMap(IWPathUtil.getIWHome() + "conf/mappings/sfdcMappings");
				String[] unsupportedDatatypes = IWConstants.SFDC_UNSUPPORTED_DATATYPES.split(",");
				// The unsupported set ignores case, so an entry matches the SOAP type name however
				// either one is capitalised.
				final Set<String> unsupportedSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
				Collections.addAll(unsupportedSet, unsupportedDatatypes);

				final DescribeGlobalSObjectResult[] sobjectResults = res.getSobjects();
				JSONObject tableObj;
				String objectName = (String)tableObject.get("table");
				// If no object matches, tables stays empty and importSchema still runs, rewriting
				// the source's table list from its existing ids and setting the source to ready.
				for (int i = 0; i < sobjectResults.length; i++) {
					if (sobjectResults[i].getName().equalsIgnoreCase(objectName)) {
						tableObj = formTableObject(connection, sfdcmappings, unsupportedSet, sobjectResults[i]);
						tables.add(tableObj);
					}
				}
				schemaJSON.put("tables", tables);
				importSchema(schemaJSON, sourceId);
				constructResponse(response,false,"Single table metacrawl is successful");
			}
	        else{
				constructResponse(response, true, "Connection Object cannot be empty");
			}
		} catch (ConnectionException e) {
			e.printStackTrace();
			constructResponse(response, true, "Error while getting the sfdc connection/table mappings");
		}
		return response;
	}
	/**
	 * This method will run the metacrawl for all the sfdc objects of the source and import them into the schema
	 * @param sourceId
	 * @return JSONObject
	 */
	public JSONObject runmetacrawl(String sourceId) {
		// Unlike singleTableRecrawl, every object returned by describeGlobal is described, with
		// one describeSObject call per object, so crawl time grows with the number of objects.
		JSONObject response = new JSONObject();
		try {
			JSONObject schemaJSON = new JSONObject();
			JSONArray tables = new JSONArray();
	        DBObject sourceObject = store.getObjectById("sources",new ObjectId(sourceId));
			// connection object
	        if(sourceObject!=null && sourceObject.containsField("connection")) {
				DBObject connObject = (DBObject) sourceObject.get("connection");
				// Logging into SalesForce account
				final PartnerConnection connection = getConnection(connObject);
				DescribeGlobalResult res = connection.describeGlobal();

				HashMap<String, String> sfdcmappings = createMap(IWPathUtil.getIWHome() + "conf/mappings/sfdcMappings");
				String[] unsupportedDatatypes = IWConstants.SFDC_UNSUPPORTED_DATATYPES.split(",");
				final Set<String> unsupportedSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
				Collections.addAll(unsupportedSet, unsupportedDatatypes);

				final DescribeGlobalSObjectResult[] sobjectResults = res.getSobjects();
				JSONObject tableObj;
				// A describe failure on any object throws IWException out of formTableObject and
				// ends the crawl before importSchema, so nothing from this run is stored.
				for (int i = 0; i < sobjectResults.length; i++) {
					tableObj = formTableObject(connection, sfdcmappings, unsupportedSet, sobjectResults[i]);
					tables.add(tableObj);
				}
				schemaJSON.put("tables", tables);
				importSchema(schemaJSON, sourceId);
				constructResponse(response, false, "Metacrawl is Successful");
			}
	        else{
				constructResponse(response, true, "Connection Object cannot be empty");
			}
		} catch (ConnectionException e) {
			e.printStackTrace();
			constructResponse(response, true, "Error while getting the sfdc connection/table mappings");
        }
		return response;
	}
	/**
	 * This method will update the response object with an error flag or a success flag and the message
	 * @param response object , boolean result which gives error or success, message
	 */
	protected void constructResponse(JSONObject response, boolean result, String message) {
		// Each call writes either error=true or success=true, not both, followed by the message.
		if (result){
			response.put("error",true);
            response.put("message", message);
		}else {
			response.put("success",true);
            response.put("message", message);
		}
	}

	
	
	/**
	 * Merges crawled tables into the store. Crawled tables matched by name are either skipped or
	 * overwritten, and the rest are inserted. The source then gets its full table id list and the
	 * ready state, and finally new tables get their default paths.
	 */
	private void importSchema(JSONObject schemaJSON, String sourceId) {
		// The instance is used for inserts and updates, while reads go through the static
		// getObjectById.
		store metadatastore = new store("");
		final Map<String,String> tableNameToObjIdMap = new HashMap<String,String>();
        DBObject sourcesObj =store.getObjectById("sources",new ObjectId(sourceId));
		BasicDBList sourceTables = new BasicDBList();
		// Existing tables are collected before any write. If a referenced id has no table
		// document, IWException is thrown and the store is left as it was.
		if(sourcesObj.containsField("tables")) {
			BasicDBList tables = (BasicDBList) sourcesObj.get("tables");
			Iterator<Object> iter = tables.iterator();
			while (iter.hasNext()){
				ObjectId tableObjId = (ObjectId) iter.next();
				DBObject table = store.getObjectById("tables",tableObjId);
				if(table==null){
					throw new IWException("Schema crawling failed. Schema inconsistent");
				}
                // Keys are the stored table names exactly, so matching a crawled table below is
                // case-sensitive, unlike the name match in singleTableRecrawl.
                tableNameToObjIdMap.put(table.get("table").toString(),tableObjId.toHexString());
				// Every existing id is kept in the new list, so tables that no longer appear in
				// the crawl stay attached to the source.
				sourceTables.add(tableObjId);
			}
		}
		JSONArray tables = (JSONArray)schemaJSON.get("tables");
		ListIterator<JSONObject> j = tables.listIterator();

		while(j.hasNext()){
			JSONObject obj = j.next();
			String tableName = (String) obj.get("origTableName");
			LOGGER.info("\nMILERIX:Crawling TABLE "+tableName+"\n");
			//Adding the search string to the table object
			String searchString = IWUtil.getSearchString(obj);
			// The search string is added before the branch, so overwritten and inserted tables
			// both carry it.
			obj.put("search", searchString);
			String origTableName = (String) obj.get("origTableName");

			if(tableNameToObjIdMap.containsKey(tableName)){
				ObjectId tableObjectID = new ObjectId(tableNameToObjIdMap.get(tableName));
				DBObject oldTableObj = store.getObjectById("tables",tableObjectID);
				String oldstate = null;
				if(oldTableObj.containsField("state")){
					oldstate = oldTableObj.get("state").toString();
				}
				// A table whose state is ready, compared ignoring case, is left untouched; its id
				// is already in sourceTables, so it stays linked.
				if(oldstate!=null && oldstate.equalsIgnoreCase("ready")){
					LOGGER.info(tableName+" : Already exists in the schema and the table is loaded. So skipping it");
					continue;
				}
				else{
					LOGGER.info(tableName+" : Already exists in the schema and overwriting schema");
					// The json-simple object is round-tripped through its JSON text into a Mongo
					// BasicDBObject so the store can save it.
					DBObject updatedTableObj = (BasicDBObject) JSON.parse(obj.toString());
					updatedTableObj.put("source", new ObjectId(sourceId));
					// Configuration blocks from the old document are copied over, so a recrawl
					// refreshes the columns while keeping those settings.
					if(oldTableObj.containsField("configuration")){
						DBObject configuration = (DBObject) oldTableObj.get("configuration");
						updatedTableObj.put("configuration", configuration);
					}
					if(oldTableObj.containsField("ingestion_configuration")){
						DBObject configuration = (DBObject) oldTableObj.get("ingestion_configuration");
						updatedTableObj.put("ingestion_configuration", configuration);
					}
					if(oldTableObj.containsField("export_configuration")){
						DBObject export_configuration = (DBObject) oldTableObj.get("export_configuration");
						updatedTableObj.put("export_configuration", export_configuration);
					}
					// Copying hdfs_path together with isNewTable=false stops
					// addDefaultPathsForEachTable from assigning a new path to this table.
					if(oldTableObj.containsField("hdfs_path")){
						updatedTableObj.put("hdfs_path", oldTableObj.get("hdfs_path"));
						updatedTableObj.put("isNewTable", false);
					}
					// Unless a full refresh is configured, the load progress fields are carried
					// over. The casts expect state and last_ingested_cdc_value as String, the
					// watermark and merge fields as Date, isCrawled as Boolean and rowCount as
					// Long; any other stored type throws ClassCastException.
					if(!IWConstants.TABLE_SCHEMA_FULL_REFRESH){
						//Add some fields from the old table obj
						if(oldTableObj.containsField("state")){
							String state = (String) oldTableObj.get("state");
							updatedTableObj.put("state", state);
						}
						if(oldTableObj.containsField("isCrawled")){
							boolean isCrawled = (Boolean) oldTableObj.get("isCrawled");
							updatedTableObj.put("isCrawled", isCrawled);
						}
						if(oldTableObj.containsField("last_ingested_cdc_value")){
							String cdcStartTime = (String) oldTableObj.get("last_ingested_cdc_value");
							updatedTableObj.put("last_ingested_cdc_value", cdcStartTime);
						}
						if(oldTableObj.containsField("last_ingested_cdc_watermark")){
							Date cdcWaterMark = (Date) oldTableObj.get("last_ingested_cdc_watermark");
							updatedTableObj.put("last_ingested_cdc_watermark", cdcWaterMark);
						}
						if(oldTableObj.containsField("last_merged_timestamp")){
							Date lastmergedtimestamp = (Date) oldTableObj.get("last_merged_timestamp");
							updatedTableObj.put("last_merged_timestamp", lastmergedtimestamp);
						}
						if(oldTableObj.containsField("rowCount")){
							long rowCount = (Long) oldTableObj.get("rowCount");
							updatedTableObj.put("rowCount", rowCount);
							// hasRowCount is set to true only when a rowCount is copied; with full
							// refresh off and no stored rowCount, this block leaves hasRowCount
							// unset.
							updatedTableObj.put("hasRowCount", true);
						}
					}
					else{
						// A full refresh drops the old progress fields, so the table is marked as
						// having no row count.
						updatedTableObj.put("hasRowCount", false);
					}

					DBObject query = new BasicDBObject();
					query.put("_id", tableObjectID);
					// Defaults are added after the carried-over fields, and the document is then
					// written through store.update keyed on the old table id.
					IWUtil.addDefaultsAfterSchemaCrawl(updatedTableObj);
					metadatastore.update("tables", updatedTableObj, query);
					continue;
				}

			}
			// Only tables with no stored match reach here. They get a default
			// ingestion_configuration built from source settings and isNewTable=true, so
			// addDefaultPathsForEachTable later gives them a path.
			setDefaultIngestionConfigurationOptions(obj,tableName,sourcesObj);
			obj.put("isNewTable", true);
			obj.put("hasRowCount", false);
			//Import schema metadata
			ObjectId tableObjectID = metadatastore.insert("tables", obj);
			// The insert supplies the generated id. The stored document is then reloaded so the
			// source link and defaults can be added and written back under that id.
			DBObject tableObj = store.getObjectById("tables",tableObjectID);
			tableObj.put("source", new ObjectId(sourceId));
			DBObject query = new BasicDBObject();
			query.put("_id", tableObjectID);
			//Adding the additional defaults
			IWUtil.addDefaultsAfterSchemaCrawl(tableObj);
			metadatastore.update("tables",tableObj, query);
			// Registering the new id means a second crawled table with the same name in this run
			// takes the overwrite branch instead of being inserted again.
			tableNameToObjIdMap.put(tableName,tableObjectID.toHexString());
			sourceTables.add(tableObjectID);
		}
		// If there are any tables in the source object, it will remove the field and replace the new tables list
		if(sourcesObj.containsField("tables")){
			sourcesObj.removeField("tables");
		}
		// The source is marked ready only after every table is written. An exception earlier
		// leaves the source's table list and state as they were, though tables already written
		// stay in the collection.
		sourcesObj.put("tables", sourceTables);
		sourcesObj.put("state", "ready");
		LOGGER.info("Updating Source");
		DBObject searchObj = new BasicDBObject();
		searchObj.put("_id", new ObjectId(sourceId));
		metadatastore.update("sources",sourcesObj, searchObj);
		LOGGER.info("Updating metadata");
		LOGGER.info("Adding Default paths");
		// This must run last, because it rereads the source from the store and needs the table
		// list saved just above.
		addDefaultPathsForEachTable(sourceId);
	}
	
	/**
	 * This method reads the mappings file of key=value lines, skipping comments and blank lines
	 * @param input path of the mappings file
	 * @return HashMap of sfdc type to datatype definition
	 */
	private HashMap<String, String> createMap(String input) {
	    List<String> lines = new ArrayList<String>();
    	StringBuilder errorBuilder = new StringBuilder();
	    HashMap<String, String> sfdcMappings = new HashMap<String, String>();
	    try {
			lines = FileUtils.readLines(new File(input));
		} catch (IOException e) {
			e.printStackTrace();
			throw new IWException("Error while reading sfdcMappings");
		}
		errorBuilder.setLength(0);
		// Lines are trimmed first, so indented comment lines and whitespace-only lines are skipped
		// as well.
		for (String line : lines) {
			line = line.trim();
			if (line.startsWith("#") || line.isEmpty()) continue;
			// A non-blank, non-comment line without '=' stops parsing at once with IWException.
			if (!line.contains("="))
				throw new IWException("Format is not proper at "+line);
			// The key is the text before the first '=' and the value is the text up to any next
			// '='; for example, K=double,10,2 gives key K and value double,10,2.
			String[] splits = line.split("=");
			// Duplicates do not stop parsing: each repeated key is noted, the later value replaces
			// the earlier one, and after the loop all duplicates are reported together in one
			// IWException.
			if (sfdcMappings.containsKey(splits[0]))
				errorBuilder.append(splits[0] + " is specified more than once \n");
			sfdcMappings.put(splits[0], splits[1]);
		}
		if (errorBuilder.length() > 0)
			throw new IWException(errorBuilder.toString());
		return sfdcMappings;
	}
	/**
	 * Assigns a storage path to each table of the source that is still flagged as new. The flag is
	 * cleared as the path is set, so repeated runs leave existing paths alone.
	 */
	public static void addDefaultPathsForEachTable(String sourceID){
		store metadatastore = new store("");
		DBObject sourcesObj = store.getObjectById("sources",new ObjectId(sourceID));
		if(sourcesObj.containsField("tables")) {
			BasicDBList tablesList = (BasicDBList) sourcesObj.get("tables");
			Iterator<Object> iter = tablesList.iterator();
			while (iter.hasNext()){
				ObjectId tableId = (ObjectId) iter.next();
				DBObject obj = store.getObjectById("tables",tableId);
				// A table document without isNewTable is treated as new, so an overwritten table
				// that carried no old hdfs_path also gets a path here.
				Boolean isNewTable = true;
				if(obj.containsField("isNewTable")){
					isNewTable = (Boolean) obj.get("isNewTable");
				}
				if(isNewTable){
					// The path is the source's hdfs_path passed through
					// IWPathUtil.addSeparatorIfNotExists, followed by the table's hex id and a
					// slash.
					String table_hdfs_path = IWPathUtil.addSeparatorIfNotExists((String)sourcesObj.get("hdfs_path"))+tableId.toHexString()+"/";
				obj.put("hdfs_path", table_hdfs_path);
				obj.put("isNewTable", false);
				DBObject searchObj = new BasicDBObject();
				searchObj.put("_id", tableId);
				metadatastore.update("tables",obj, searchObj);
				}
			}
		}
	}

	/**
	 * importSchema passes the Salesforce object name as hiveTableName. Each setting takes the
	 * source's own value from SourceConfig, keyed by the source id, and falls back to the default
	 * given.
	 */
	private void setDefaultIngestionConfigurationOptions(JSONObject obj, String hiveTableName, DBObject sourceObj) {
		JSONObject newConfiguration = new JSONObject();
		String sourceID = sourceObj.get("_id").toString();
        newConfiguration.put("hive_table_name", hiveTableName);
        newConfiguration.put("sync_type",SourceConfig.getString(sourceID,"sync_type","full-load"));
		newConfiguration.put("storage_format",SourceConfig.getString(sourceID,"storage_format",IWConstants.SERIALFORMAT));
        // natural_key, partition_key and split_by_key move from the table object into the
        // configuration, so they are not kept at the top level of the stored table.
        newConfiguration.put("natural_key", obj.get("natural_key"));
        obj.remove("natural_key");
		newConfiguration.put("partition_key", obj.get("partition_key"));
		obj.remove("partition_key");
		newConfiguration.put("split_by_key", obj.get("split_by_key"));
		obj.remove("split_by_key");
		newConfiguration.put("number_of_secondary_partitions",SourceConfig.getInt(sourceID,"number_of_secondary_partitions",IWConstants.numberOfSecondaryPartition));
		newConfiguration.put("generate_history_view",SourceConfig.getBoolean(sourceID,"history_view_required",IWConstants.HISTORY_VW_REQUIRED));
		newConfiguration.put("pk_chunking_enabled",SourceConfig.getBoolean(sourceID,"pk_chunking_enabled",false));
		// fetch_mechanism mapping: absent, empty or bulk gives bulk; rest or both gives rest, with
		// both comparisons ignoring case. Any other value leaves fetch_mechanism out of the
		// configuration.
		String fetch_mechanism = null;
		if(sourceObj.containsField("connection") && ((DBObject)sourceObj.get("connection")).containsField("fetch_mechanism")){
			fetch_mechanism = ((DBObject)sourceObj.get("connection")).get("fetch_mechanism").toString();
		}
		if(StringUtils.isEmpty(fetch_mechanism) || fetch_mechanism.equalsIgnoreCase("bulk")){
			newConfiguration.put("fetch_mechanism","bulk");
		} else if(fetch_mechanism.equalsIgnoreCase("rest") || fetch_mechanism.equalsIgnoreCase("both")){
			newConfiguration.put("fetch_mechanism","rest");
		}
		obj.put("ingestion_configuration",newConfiguration);

	}

	/*
	 * Creates the table object with its columns from the fields of the sfdc object
	 */
	private JSONObject formTableObject(final PartnerConnection connection, final HashMap<String, String> sfdcmappings,
			final Set<String> unsupportedSet, final DescribeGlobalSObjectResult sobjectResult) {
		JSONObject obj = new JSONObject();
		try{
			JSONArray columns = new JSONArray();
			JSONArray source_columns = new JSONArray();
			obj.put("type","table");
			// origTableName and table both start as the object name; importSchema matches existing
			// tables on origTableName.
			obj.put("origTableName",sobjectResult.getName());
			obj.put("table",sobjectResult.getName());
			// NOTE: Invoking describeSObject to get the list of fields for a sales force module.
			final DescribeSObjectResult describeSObjectResult = connection.describeSObject(sobjectResult.getName());
			final Field[] fields = describeSObjectResult.getFields();
			JSONObject col_obj;
			// i is the field's index among all described fields, including unsupported ones, and
			// becomes the column's at value. Kept columns can therefore skip positions where a
			// field was dropped.
			for (int i = 0; i < fields.length; i++) {
				col_obj = new JSONObject();
				//Preparing the column object from the fields
				prepareColumnObject(fields[i], i, col_obj,sfdcmappings,unsupportedSet);
				// Only supported columns enter columns and source_columns. Both arrays hold the
				// same column objects, but only columns receives the audit columns added below.
				if (col_obj.containsKey("isSupported")) {
					Boolean isSupported = (Boolean)col_obj.get("isSupported");
					if (isSupported){
						columns.add(col_obj);
						source_columns.add(col_obj);
					}else{
						String name = (String) col_obj.get("name");
						LOGGER.info("ignoring sfdc column from table "+sobjectResult.getName()+": " + name);
					}			
				}
			}
			// addAdditionalColumns appends to the array it is given and returns that same array.
			columns= addAdditionalColumns(columns);
			obj.put("columns", columns);
			obj.put("source_columns", source_columns);
		} catch (ConnectionException e) {
			e.printStackTrace();
			throw new IWException("Error while describing sfdc object " + sobjectResult.getName());
		}
		return obj;
	}

	/*
	 * Fills the column object from the sfdc field; the system date fields are always timestamps
	 */
	private void prepareColumnObject(final Field field, final int i,JSONObject col_obj,final HashMap<String, String> sfdcmappings,final Set<String> unsupportedSet) {
		final String fieldName = field.getName();
		col_obj.put("name", fieldName);
		col_obj.put("origName", fieldName);
		col_obj.put("role", "o");
		// soapType is the enum constant name of the field's SOAP type. That exact string is the
		// key for the case-insensitive unsupported set and for the case-sensitive mappings lookup.
		String soapType = field.getSoapType().name();
		// Unsupported columns are still fully typed below; only formTableObject drops them.
		if (unsupportedSet.contains(soapType)){
			col_obj.put("isSupported", false);
		}else{
			col_obj.put("isSupported", true);	
		}
		// The three system date fields are forced to a timestamp with a fixed pattern before the
		// mappings are consulted, so a mapping for their SOAP type does not apply to them.
		if (fieldName.equalsIgnoreCase("SystemModstamp") || fieldName.equalsIgnoreCase("CreatedDate") || fieldName.equalsIgnoreCase("LastModifiedDate")) {
			Datatype datatypeWithProps = Datatype.getTimestamp("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			col_obj.put("format", datatypeWithProps.getFormat());
			col_obj.put("javaType","String");
			col_obj.put("sqlType", datatypeWithProps.getSqlType());
			col_obj.put("targetSqlType", datatypeWithProps.getSqlType());
			col_obj.put("type", datatypeWithProps.getType());
			col_obj.put("at", i);
		}
		else if (sfdcmappings.containsKey(soapType)){
			//this soap type is present in the input mappings
			String valueForDT = sfdcmappings.get(soapType);
			addCorrespondingSqltype(valueForDT,col_obj,i);
		}else{
			// SOAP types with no mapping entry fall back to varchar.
			addCorrespondingSqltype("varchar",col_obj,i);
		}

		// MetadataUpdater runs on every column, supported or not, after its type fields are set.
		MetadataUpdater.updateMetadataIfRequired(col_obj);
	}

	/*
	 * Sets the datatype properties of the column from a mapping value of the form type[,args]
	 */
	private void addCorrespondingSqltype(String valueForDT, JSONObject col_obj,int position) {
		// The first comma-separated token picks the type, compared ignoring case, and the later
		// tokens are its arguments, so argument values cannot contain commas.
		String[] argsForDT = valueForDT.split(",");
		Datatype datatypeWithProps = null;
		if (argsForDT[0].equalsIgnoreCase("int")){
			datatypeWithProps = Datatype.getInt();
		}else if (argsForDT[0].equalsIgnoreCase("float")){
			// For float and double, token 1 is the scale and token 2 the precision, so double,10,2
			// sets scale 10 and precision 2. Missing tokens throw ArrayIndexOutOfBoundsException
			// and non-numeric ones throw NumberFormatException.
			datatypeWithProps = Datatype.getFloat();
			// float argument contains scale and precision also. In 1 and in 2 there are values for scale and precision
			// setting scale and precision to the datatype
			datatypeWithProps.setScale(Integer.parseInt(argsForDT[1]));
			datatypeWithProps.setPrecision(Integer.parseInt(argsForDT[2]));
			col_obj.put("scale", datatypeWithProps.getScale());
			col_obj.put("precision", datatypeWithProps.getPrecision());
		}else if (argsForDT[0].equalsIgnoreCase("bigint")){
			datatypeWithProps = Datatype.getBigInt();
		}else if (argsForDT[0].equalsIgnoreCase("double")){
			datatypeWithProps = Datatype.getDouble();
			// double argument contains scale and precision also. In 1 and in 2 there are values for scale and precision
			// setting scale and precision to the datatype
			datatypeWithProps.setScale(Integer.parseInt(argsForDT[1]));
			datatypeWithProps.setPrecision(Integer.parseInt(argsForDT[2]));
			col_obj.put("scale", datatypeWithProps.getScale());
			col_obj.put("precision", datatypeWithProps.getPrecision());
		}else if (argsForDT[0].equalsIgnoreCase("char")){
			datatypeWithProps = Datatype.getChar();
		}else if (argsForDT[0].equalsIgnoreCase("varchar")){
			datatypeWithProps = Datatype.getVarchar();
		}else if (argsForDT[0].equalsIgnoreCase("text")){
			datatypeWithProps = Datatype.getText();
		}else if (argsForDT[0].equalsIgnoreCase("boolean")){
			datatypeWithProps = Datatype.getBool();
		}else if (argsForDT[0].equalsIgnoreCase("null")){
			datatypeWithProps = Datatype.getNull();
		}else if (argsForDT[0].equalsIgnoreCase("blank")){
			datatypeWithProps = Datatype.getBlank();
		}else if (argsForDT[0].equalsIgnoreCase("binary")){
			datatypeWithProps = Datatype.getBinary();
		}else if (argsForDT[0].equalsIgnoreCase("date")){
			// date, timestamp and time take their format pattern from token 1 (for example
			// date,yyyy-MM-dd) and copy it to the column's format.
			datatypeWithProps = Datatype.getDate(argsForDT[1]);
			col_obj.put("format", datatypeWithProps.getFormat());
		}else if (argsForDT[0].equalsIgnoreCase("timestamp")){
			datatypeWithProps = Datatype.getTimestamp(argsForDT[1]);
			col_obj.put("format", datatypeWithProps.getFormat());
		}
		else if (argsForDT[0].equalsIgnoreCase("time")){
			datatypeWithProps = Datatype.getTime(argsForDT[1]);
			col_obj.put("format", datatypeWithProps.getFormat());
		}
		// javaType is String for every mapped column, sqlType and targetSqlType start equal, and
		// at is the position passed in by the caller.
		col_obj.put("javaType","String");
		col_obj.put("sqlType", datatypeWithProps.getSqlType());
		col_obj.put("targetSqlType", datatypeWithProps.getSqlType());
		col_obj.put("type", datatypeWithProps.getType());
		col_obj.put("at", position);
	}

	/**
	 * Appends twelve audit columns numbered from key_list.size()+1; for example, three kept source
	 * columns give ZIW_ROW_ID at 4 and ZIW_STATUS_FLAG at 15.
	 */
	public JSONArray addAdditionalColumns(JSONArray key_list){
		// Source columns carry their field index from 0, while this counter starts from the list
		// size. Audit positions therefore follow the count of kept columns, not the highest field
		// index.
		int ordinalPosition = key_list.size();
		// Add ZIW_ROW_ID
		JSONObject IW_ROW_col_obj = new JSONObject();
		IW_ROW_col_obj.put("name", "ZIW_ROW_ID");
		IW_ROW_col_obj.put("origName", "ZIW_ROW_ID");
		IW_ROW_col_obj.put("role", "o");
		IW_ROW_col_obj.put("type", "Varchar");
		IW_ROW_col_obj.put("size", 10);
		IW_ROW_col_obj.put("javaType","String");
		IW_ROW_col_obj.put("isDateTime",false);
		IW_ROW_col_obj.put("isAuditColumn",true);
    	// The counter is incremented before each use, so the first audit column gets size+1 rather
    	// than size.
    	ordinalPosition +=1;
		IW_ROW_col_obj.put("at", ordinalPosition);
		IW_ROW_col_obj.put("sqlType", Types.VARCHAR);
		IW_ROW_col_obj.put("targetSqlType", Types.VARCHAR);
		IW_ROW_col_obj.put("precision", 0);
		IW_ROW_col_obj.put("scale", 0);
    	key_list.add(IW_ROW_col_obj);

		
		// Adding ZIW_SOURCE_START_DATE
		JSONObject IW_START_DATE_col_obj = new JSONObject();
		IW_START_DATE_col_obj.put("name", "ZIW_SOURCE_START_DATE");
		IW_START_DATE_col_obj.put("origName", "ZIW_SOURCE_START_DATE");
		IW_START_DATE_col_obj.put("role", "o");
		IW_START_DATE_col_obj.put("type", "Date");
		IW_START_DATE_col_obj.put("size", 10);
		IW_START_DATE_col_obj.put("javaType","String");
		IW_START_DATE_col_obj.put("isDateTime",true);
		IW_START_DATE_col_obj.put("dateTimeType","Date");
		IW_START_DATE_col_obj.put("isAuditColumn",true);
		ordinalPosition +=1;
		IW_START_DATE_col_obj.put("at", ordinalPosition);
		IW_START_DATE_col_obj.put("sqlType", Types.DATE);
		IW_START_DATE_col_obj.put("targetSqlType", Types.DATE);
		// Only the four date-typed audit columns pass through MetadataUpdater. Here precision and
		// scale are written after the update, so those zeros replace anything it set on those
		// keys; for the other date columns the update runs last.
		MetadataUpdater.updateMetadataIfRequired(IW_START_DATE_col_obj);
		IW_START_DATE_col_obj.put("precision", 0);
		IW_START_DATE_col_obj.put("scale", 0);
		key_list.add(IW_START_DATE_col_obj);
		
		// Adding ZIW_SOURCE_START_TIMESTAMP
		JSONObject IW_START_TIME_STAMP_col_obj = new JSONObject();
		IW_START_TIME_STAMP_col_obj.put("name", "ZIW_SOURCE_START_TIMESTAMP");
		IW_START_TIME_STAMP_col_obj.put("origName", "ZIW_SOURCE_START_TIMESTAMP");
		IW_START_TIME_STAMP_col_obj.put("role", "o");
		IW_START_TIME_STAMP_col_obj.put("type", "Timestamp");
		IW_START_TIME_STAMP_col_obj.put("size", 10);
		IW_START_TIME_STAMP_col_obj.put("javaType","String");
		IW_START_TIME_STAMP_col_obj.put("isDateTime",true);
		IW_START_TIME_STAMP_col_obj.put("dateTimeType","DateTime");
		IW_START_TIME_STAMP_col_obj.put("isAuditColumn",true);
    	ordinalPosition +=1;
		IW_START_TIME_STAMP_col_obj.put("at", ordinalPosition);
		IW_START_TIME_STAMP_col_obj.put("sqlType", Types.TIMESTAMP);
		IW_START_TIME_STAMP_col_obj.put("targetSqlType", Types.TIMESTAMP);
		IW_START_TIME_STAMP_col_obj.put("precision", 0);
		IW_START_TIME_STAMP_col_obj.put("scale", 0);
    	key_list.add(IW_START_TIME_STAMP_col_obj);

		// Adding ZIW_TARGET_START_TIMESTAMP
		JSONObject IW_LOAD_TIME_STAMP_col_obj = new JSONObject();
		IW_LOAD_TIME_STAMP_col_obj.put("name", "ZIW_TARGET_START_TIMESTAMP");
		IW_LOAD_TIME_STAMP_col_obj.put("origName", "ZIW_TARGET_START_TIMESTAMP");
		IW_LOAD_TIME_STAMP_col_obj.put("role", "o");
		IW_LOAD_TIME_STAMP_col_obj.put("type", "Timestamp");
		IW_LOAD_TIME_STAMP_col_obj.put("size", 10);
		IW_LOAD_TIME_STAMP_col_obj.put("javaType","String");
		IW_LOAD_TIME_STAMP_col_obj.put("isDateTime",true);
		IW_LOAD_TIME_STAMP_col_obj.put("isAuditColumn",true);
		IW_LOAD_TIME_STAMP_col_obj.put("dateTimeType","DateTime");
		ordinalPosition +=1;
		IW_LOAD_TIME_STAMP_col_obj.put("at", ordinalPosition);
		IW_LOAD_TIME_STAMP_col_obj.put("sqlType", Types.TIMESTAMP);
		IW_LOAD_TIME_STAMP_col_obj.put("targetSqlType", Types.TIMESTAMP);
		IW_LOAD_TIME_STAMP_col_obj.put("precision", 0);
		IW_LOAD_TIME_STAMP_col_obj.put("scale", 0);
		key_list.add(IW_LOAD_TIME_STAMP_col_obj);

		// Adding ZIW_TARGET_START_DATE
		JSONObject IW_LOAD_DATE_col_obj = new JSONObject();
		IW_LOAD_DATE_col_obj.put("name", "ZIW_TARGET_START_DATE");
		IW_LOAD_DATE_col_obj.put("origName", "ZIW_TARGET_START_DATE");
		IW_LOAD_DATE_col_obj.put("role", "o");
		IW_LOAD_DATE_col_obj.put("type", "Date");
		IW_LOAD_DATE_col_obj.put("javaType","String");
		IW_LOAD_DATE_col_obj.put("size", 10);
		IW_LOAD_DATE_col_obj.put("isDateTime",true);
		IW_LOAD_DATE_col_obj.put("isAuditColumn",true);
		IW_LOAD_DATE_col_obj.put("dateTimeType","Date");
		ordinalPosition +=1;
		IW_LOAD_DATE_col_obj.put("at", ordinalPosition);
		IW_LOAD_DATE_col_obj.put("sqlType", Types.DATE);
		IW_LOAD_DATE_col_obj.put("targetSqlType", Types.DATE);
		IW_LOAD_DATE_col_obj.put("precision", 0);
		IW_LOAD_DATE_col_obj.put("scale", 0);
		MetadataUpdater.updateMetadataIfRequired(IW_LOAD_DATE_col_obj);
		key_list.add(IW_LOAD_DATE_col_obj);

		// Adding ZIW_SOURCE_END_DATE
		JSONObject IW_END_DATE_col_obj = new JSONObject();
		IW_END_DATE_col_obj.put("name", "ZIW_SOURCE_END_DATE");
		IW_END_DATE_col_obj.put("origName", "ZIW_SOURCE_END_DATE");
		IW_END_DATE_col_obj.put("role", "o");
		IW_END_DATE_col_obj.put("type", "Date");
		IW_END_DATE_col_obj.put("javaType","String");
		IW_END_DATE_col_obj.put("size", 10);
		IW_END_DATE_col_obj.put("isDateTime",true);
		IW_END_DATE_col_obj.put("isAuditColumn",true);
		IW_END_DATE_col_obj.put("dateTimeType","Date");
		ordinalPosition +=1;
		IW_END_DATE_col_obj.put("at", ordinalPosition);
		IW_END_DATE_col_obj.put("sqlType", Types.DATE);
		IW_END_DATE_col_obj.put("targetSqlType", Types.DATE);
		IW_END_DATE_col_obj.put("precision", 0);
		IW_END_DATE_col_obj.put("scale", 0);
		MetadataUpdater.updateMetadataIfRequired(IW_END_DATE_col_obj);
		key_list.add(IW_END_DATE_col_obj);
		
		// Adding ZIW_SOURCE_END_TIMESTAMP
		JSONObject IW_END_TIME_STAMP_col_obj = new JSONObject();
		IW_END_TIME_STAMP_col_obj.put("name", "ZIW_SOURCE_END_TIMESTAMP");
		IW_END_TIME_STAMP_col_obj.put("origName", "ZIW_SOURCE_END_TIMESTAMP");
		IW_END_TIME_STAMP_col_obj.put("role", "o");
		IW_END_TIME_STAMP_col_obj.put("type", "Timestamp");
		IW_END_TIME_STAMP_col_obj.put("javaType","String");
		IW_END_TIME_STAMP_col_obj.put("size", 10);
		IW_END_TIME_STAMP_col_obj.put("isDateTime",true);
		IW_END_TIME_STAMP_col_obj.put("isAuditColumn",true);
		IW_END_TIME_STAMP_col_obj.put("dateTimeType","DateTime");
    	ordinalPosition +=1;
		IW_END_TIME_STAMP_col_obj.put("at", ordinalPosition);
		IW_END_TIME_STAMP_col_obj.put("sqlType", Types.TIMESTAMP);
		IW_END_TIME_STAMP_col_obj.put("targetSqlType", Types.TIMESTAMP);
		IW_END_TIME_STAMP_col_obj.put("precision", 0);
		IW_END_TIME_STAMP_col_obj.put("scale", 0);
    	key_list.add(IW_END_TIME_STAMP_col_obj);
    	
		// Adding ZIW_TARGET_END_DATE
		JSONObject IW_TARGET_END_DATE_col_obj = new JSONObject();
		IW_TARGET_END_DATE_col_obj.put("name", "ZIW_TARGET_END_DATE");
		IW_TARGET_END_DATE_col_obj.put("origName", "ZIW_TARGET_END_DATE");
		IW_TARGET_END_DATE_col_obj.put("role", "o");
		IW_TARGET_END_DATE_col_obj.put("type", "Date");
		IW_TARGET_END_DATE_col_obj.put("javaType","String");
		IW_TARGET_END_DATE_col_obj.put("size", 10);
		IW_TARGET_END_DATE_col_obj.put("isDateTime",true);
		IW_TARGET_END_DATE_col_obj.put("isAuditColumn",true);
		IW_TARGET_END_DATE_col_obj.put("dateTimeType","Date");
		ordinalPosition +=1;
		IW_TARGET_END_DATE_col_obj.put("at", ordinalPosition);
		IW_TARGET_END_DATE_col_obj.put("sqlType", Types.DATE);
		IW_TARGET_END_DATE_col_obj.put("targetSqlType", Types.DATE);
		IW_TARGET_END_DATE_col_obj.put("precision", 0);
		IW_TARGET_END_DATE_col_obj.put("scale", 0);
		MetadataUpdater.updateMetadataIfRequired(IW_TARGET_END_DATE_col_obj);
		key_list.add(IW_TARGET_END_DATE_col_obj);
		
		// Adding ZIW_TARGET_END_TIMESTAMP
		JSONObject IW_TARGET_END_TIME_STAMP_col_obj = new JSONObject();
		IW_TARGET_END_TIME_STAMP_col_obj.put("name", "ZIW_TARGET_END_TIMESTAMP");
		IW_TARGET_END_TIME_STAMP_col_obj.put("origName", "ZIW_TARGET_END_TIMESTAMP");
		IW_TARGET_END_TIME_STAMP_col_obj.put("role", "o");
		IW_TARGET_END_TIME_STAMP_col_obj.put("type", "Timestamp");
		IW_TARGET_END_TIME_STAMP_col_obj.put("javaType","String");
		IW_TARGET_END_TIME_STAMP_col_obj.put("size", 10);
		IW_TARGET_END_TIME_STAMP_col_obj.put("isDateTime",true);
		IW_TARGET_END_TIME_STAMP_col_obj.put("isAuditColumn",true);
		IW_TARGET_END_TIME_STAMP_col_obj.put("dateTimeType","DateTime");
    	ordinalPosition +=1;
		IW_TARGET_END_TIME_STAMP_col_obj.put("at", ordinalPosition);
		IW_TARGET_END_TIME_STAMP_col_obj.put("sqlType", Types.TIMESTAMP);
		IW_TARGET_END_TIME_STAMP_col_obj.put("targetSqlType", Types.TIMESTAMP);
		IW_TARGET_END_TIME_STAMP_col_obj.put("precision", 0);
		IW_TARGET_END_TIME_STAMP_col_obj.put("scale", 0);
    	key_list.add(IW_TARGET_END_TIME_STAMP_col_obj);
    	
		// Adding ZIW_ACTIVE
		JSONObject IW_ACTIVE_col_obj = new JSONObject();
		IW_ACTIVE_col_obj.put("name", "ZIW_ACTIVE");
		IW_ACTIVE_col_obj.put("origName", "ZIW_ACTIVE");
		IW_ACTIVE_col_obj.put("role", "o");
		IW_ACTIVE_col_obj.put("type", "Varchar");
		IW_ACTIVE_col_obj.put("javaType","String");
		IW_ACTIVE_col_obj.put("size", 10);
		IW_ACTIVE_col_obj.put("isDateTime",false);
		IW_ACTIVE_col_obj.put("isAuditColumn",true);
    	ordinalPosition +=1;
		IW_ACTIVE_col_obj.put("at", ordinalPosition);
		IW_ACTIVE_col_obj.put("sqlType", Types.VARCHAR);
		IW_ACTIVE_col_obj.put("targetSqlType", Types.VARCHAR);
		IW_ACTIVE_col_obj.put("precision", 0);
		IW_ACTIVE_col_obj.put("scale", 0);
    	key_list.add(IW_ACTIVE_col_obj);
    	
    	//Delete column
		JSONObject IW_DELETE_col_obj = new JSONObject();
		IW_DELETE_col_obj.put("name", "ZIW_IS_DELETED");
		IW_DELETE_col_obj.put("origName", "ZIW_IS_DELETED");
		IW_DELETE_col_obj.put("role", "o");
		IW_DELETE_col_obj.put("type", "Varchar");
		IW_DELETE_col_obj.put("javaType","String");
		IW_DELETE_col_obj.put("size", 10);
		IW_DELETE_col_obj.put("isDateTime",false);
		IW_DELETE_col_obj.put("isAuditColumn",true);
    	ordinalPosition +=1;
		IW_DELETE_col_obj.put("at", ordinalPosition);
		IW_DELETE_col_obj.put("sqlType", Types.VARCHAR);
		IW_DELETE_col_obj.put("targetSqlType", Types.VARCHAR);
		IW_DELETE_col_obj.put("precision", 0);
		IW_DELETE_col_obj.put("scale", 0);
    	key_list.add(IW_DELETE_col_obj);
		
		// Adding ZIW_STATUS_FLAG
		JSONObject IW_OPERATION_col_obj = new JSONObject();
		IW_OPERATION_col_obj.put("name", "ZIW_STATUS_FLAG");
		IW_OPERATION_col_obj.put("origName", "ZIW_STATUS_FLAG");
		IW_OPERATION_col_obj.put("role", "o");
		IW_OPERATION_col_obj.put("type", "Varchar");
		IW_OPERATION_col_obj.put("javaType","String");
		IW_OPERATION_col_obj.put("size", 10);
		IW_OPERATION_col_obj.put("isDateTime",false);
		IW_OPERATION_col_obj.put("isAuditColumn",true);
    	ordinalPosition +=1;
		IW_OPERATION_col_obj.put("at", ordinalPosition);
		IW_OPERATION_col_obj.put("sqlType", Types.VARCHAR);
		IW_OPERATION_col_obj.put("targetSqlType", Types.VARCHAR);
		IW_OPERATION_col_obj.put("precision", 0);
		IW_OPERATION_col_obj.put("scale", 0);
    	key_list.add(IW_OPERATION_col_obj);
    	// The same array object is returned, now holding the twelve appended columns.
    	return key_list;
	}
}
