/*
 * Builds a table's flat schema for REST sources by sampling data from the source, detecting types
 * on the sample and returning the resulting array; it also tests source authentication.
 * getFlatSchema loads the table and source documents by id, then samples through either a custom
 * executor class loaded from the source's jar or the generic REST utility. It asks the parent JSON
 * service to detect types on the sampled path, persists the detected array and may then swap in an
 * edited schema stored on the table. getMetaUrlFromTableObj supplies the custom path's URL list,
 * and constructResponse shapes the objects that testConnection returns.
 */
package milerix.tools.QueryServiceUtility.query.service.restapi;

import com.google.common.base.Throwables;
import com.mongodb.DBObject;
import com.sun.jersey.api.NotFoundException;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.QueryServiceUtility.query.service.filecrawler.exceptions.FileCrawlerServiceException;
import milerix.tools.QueryServiceUtility.query.service.filecrawler.json.JsonService;
import milerix.tools.QueryServiceUtility.rest.response.filecrawler.Params;
import milerix.tools.filecrawler.ERRORCODE;
import milerix.tools.filecrawler.Utils;
import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.filecrawler.generic.typedetection.Datatype;
import milerix.tools.mongodb.store;
import milerix.tools.stub.CustomRestExecutor;
import milerix.tools.stub.ExtensionWrapper;
import milerix.tools.stub.GenericRestUtility;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import io.vertx.core.MultiMap;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class RestAPIIngestionService extends JsonService{

	public static final Logger LOGGER = Logger.getLogger(RestAPIIngestionService.class);
	
	@Override
	public JSONObject save(InputStream inputJson) {
		return super.save(inputJson);
	}
	 
	@Override
	public JSONObject getTable(InputStream inputJson) {
		return super.getTable(inputJson);
	}
	 
	/**
	 * No exception escapes this method: every error path ends in returnError, using the code
	 * carried by a FileCrawlerServiceException, IOERROR for other failures inside the sampling
	 * block, or INTERNALERROR for parse and outer failures.
	 */
	@Override
	public JSONObject getFlatSchema(InputStream inputJson) {
		Params params= new Params();
		// Defaults to true, so the detected schema is returned unless the request sends
		// overwrite_schema as false.
		boolean overwrite_schema = true;
		JSONArray array = null;
		String tableId = null;
		
		try{
			String jsonString= IOUtils.toString(inputJson);
			LOGGER.info("input json: "+jsonString);
			
			JSONObject jsonObject= (JSONObject)new JSONParser().parse(jsonString);
			params.addParam("json", jsonObject);
			params.addParam("json", jsonObject);
			String sourceId= (String)jsonObject.get("source_id");
			 tableId= (String)jsonObject.get("table_id");
			
			// An id that is not a valid hex ObjectId makes the constructor throw, and the outer
			// catch reports that as INTERNALERROR.
			DBObject table = store.getObjectById("tables", new ObjectId(tableId));
			
			DBObject source= store.getObjectById("sources", new ObjectId(sourceId));
			// A missing source is reported with INVALIDSOURCEID through the outer catch, which
			// reuses the exception's own code.
			if(source==null){
				throw new FileCrawlerServiceException(milerix.tools.filecrawler.ERRORCODE.INVALIDSOURCEID, new IWException("the sourceid "+sourceId+" is invalid.")); 
			}
			
			//to get the schema, we should sample data first
            String hdfsSamplePath = "";
            try {
            	// Custom sources run the executor class packaged in the source's jar with the
            	// table's URL list, and its schema detection path is what type detection reads.
            	if(CrawlHelper.isCustomRestSource(source)) {
                	ExtensionWrapper wrapper = new ExtensionWrapper(source);
                	
                	Class implClass = wrapper.getClassFromJar();
                	
                	// Holds at most one entry, the meta_url of the table's REST crawl
                	// configuration.
                	List<String> urlList = getMetaUrlFromTableObj(table);
                	
                	//as of now handling only 1 url i.e. no paginations is handled
                    CustomRestExecutor restimplInstance = (CustomRestExecutor) implClass.newInstance();
                    restimplInstance.crawlData(urlList,null,tableId,true);
                    
                    hdfsSamplePath = restimplInstance.getSchemaDetectionPath();
                    
            	}else {
            		// Generic sources must pass the auth check before the fetch configuration is
            		// loaded and sample data is dumped; the returned path points at that sample.
            		GenericRestUtility restUtility = new GenericRestUtility(source,table);
                    
                    //test auth
                    if (!restUtility.testAuth(source)) {
                        // This RuntimeException lands in the generic catch below and is reported
                        // as IOERROR, not with an auth-specific code.
                        throw new RuntimeException("Authentication failed for source " + sourceId);
                    }
                    
                    restUtility.getDataFetchConfiguration(table);
                    
                    hdfsSamplePath = restUtility.dumpSampleData(table, tableId);
                    
            	}
            	
            	

                Datatype dtype = super.detectTypeForRest(hdfsSamplePath, source);

                // Flattens the detected type tree into the JSON array that is persisted and
                // returned.
                array = Utils.treeToJsonArray(dtype);

                if (array == null || array.isEmpty()) {
                    throw new FileCrawlerServiceException(ERRORCODE.INVALIDJSON, new IWException("detected schema array is empty"));
                }

                // Persisting happens before any edited schema replaces the array, so the store
                // keeps the detected schema even when an edited one is returned.
                persist(array, sourceId, null);

                if(jsonObject.containsKey("overwrite_schema")){
                    overwrite_schema= (boolean)jsonObject.get("overwrite_schema");
                }

                
                //overwriting schema with edited schema
                if(!overwrite_schema && table.containsField("ingestion_configuration"))
                {
                    DBObject ingestionObject= (DBObject) table.get("ingestion_configuration");
                    Object schema=null;
                    if(ingestionObject.containsField("json_schema")) {
                        schema = ingestionObject.get("json_schema");
                    }
                    if(schema!=null){
                        array= (JSONArray) new JSONParser().parse(schema.toString());
                    }
                }
            }catch (ParseException e1) {
                LOGGER.error("error: "+ Throwables.getStackTraceAsString(e1));
                return returnError(ERRORCODE.INTERNALERROR, e1, params);
            }catch (FileCrawlerServiceException e1) {
                throw e1;
            }catch (Exception e1) {
                LOGGER.error("error: "+ Throwables.getStackTraceAsString(e1));
                return returnError(ERRORCODE.IOERROR, e1, params);
            }

			// After the block above succeeds, the array is null or empty only when the stored
			// edited schema parsed to null or to an empty list; sampling and detection then run
			// again, and failures here skip the inner catches and go to the outer ones.
			if(array==null || array.isEmpty()){
				
				if(CrawlHelper.isCustomRestSource(source)) {
                	ExtensionWrapper wrapper = new ExtensionWrapper(source);
                	
                	Class implClass = wrapper.getClassFromJar();
                	
                	List<String> urlList = getMetaUrlFromTableObj(table);
                	
                	//as of now handling only 1 url i.e. no paginations is handled
                    CustomRestExecutor restimplInstance = (CustomRestExecutor) implClass.newInstance();
                    restimplInstance.crawlData(urlList,null,tableId,true);
                    
                    hdfsSamplePath = restimplInstance.getSchemaDetectionPath();
                    
            	}else {
            		GenericRestUtility restUtility = new GenericRestUtility(source,table);
                    
                    //test auth
                    if (!restUtility.testAuth(source)) {
                        throw new RuntimeException("Authentication failed for source " + sourceId);
                    }
                    
                    restUtility.getDataFetchConfiguration(table);
                    
                    hdfsSamplePath = restUtility.dumpSampleData(table, tableId);
            	}
				
				Datatype dtype = super.detectTypeForRest(hdfsSamplePath, source);

                array = Utils.treeToJsonArray(dtype);

                if (array == null || array.isEmpty()) {
                    throw new FileCrawlerServiceException(ERRORCODE.INVALIDJSON, new IWException("detected schema array is empty"));
                }
                persist(array, sourceId, null);
			}
					
			// Wraps the final array together with the request parameters into the response object.
			JSONObject res=constructResponse(array, params);
			
			LOGGER.info("response: "+res.toString());

            return res;
		}catch(FileCrawlerServiceException jsonex){
			LOGGER.error("error: "+ Throwables.getStackTraceAsString(jsonex.getEx()));
			return returnError(jsonex.getCode(), jsonex.getEx(), params);
        }catch (Exception ex) {
        	LOGGER.error("error: "+ Throwables.getStackTraceAsString(ex));
			return returnError(milerix.tools.filecrawler.ERRORCODE.INTERNALERROR, ex, params);
		}
	}
	
	/**
	 * TestConnection will be used to check whether the rest connector is able to give response or not.
	 */
	
	public JSONObject testConnection(String sourceId) {
		// The id must be a valid hex ObjectId; only the source's auth check is exercised, with no
		// data fetched.
		DBObject sourceObj= store.getObjectById("sources", new ObjectId(sourceId));
		GenericRestUtility restUtility = new GenericRestUtility(sourceObj);

        //test auth
        boolean result = restUtility.testAuth(sourceObj);
        JSONObject response = new JSONObject();
        if(result) {
        	// constructResponse takes an error flag, so false here yields the success shape.
        	constructResponse(response, false, "Test Connection is Successful");
        }else {
        	constructResponse(response, true,"Could not connect to the Auth instance. Check the connection details and retry");
        }
		return response;
	}
	
	
	/**
	 * Returns one of two fixed records for path parameter 1 or 2 when the Authorization header
	 * equals a fixed bearer value ignoring case; any other path value raises NotFoundException,
	 * while a mismatched header yields an error object instead of an exception.
	 */
	public JSONObject getDummyResponse(MultiMap httpHeaders,String pathparam) {
		// Logs only the header names; values are not written here.
		for (String header : httpHeaders.names()) {
			  LOGGER.info(header);
		}
		
		String authValue = httpHeaders.get("Authorization");
		 
		
		JSONObject response = new JSONObject();
		LOGGER.info("authValue is "+authValue);
		if("Bearer 1234".equalsIgnoreCase(authValue)) {
			if(pathparam.equalsIgnoreCase("1")) {
				response.put("name", "Alex");
				response.put("age", 30);
			}else if(pathparam.equalsIgnoreCase("2")){
				response.put("name", "Jordan");
				response.put("age", 31);
			}else {
				throw new NotFoundException();
			}
		}else {
			response.put("error", true);
			response.put("message", "Invalid pageparam");
		}
		
		return response;
	}
	
	/**
	 * The result flag means error: true puts error=true with the message, false puts success=true
	 * with the message, and other keys already in response are kept.
	 */
	protected void constructResponse(JSONObject response, boolean result,String message) {
		if(result) {
			response.put("error", true);
			response.put("message", message);
		}else {
			response.put("success", true);
			response.put("message", message);
		}
	}
	
	//This is method for All Rest source.
	public List<String> getMetaUrlFromTableObj(DBObject tableObject) {
		List<String> urlList = new ArrayList<String>();
		// Expects ingestion_configuration on the table; when it has no rest_crawl_configuration
		// the returned list is empty.
		DBObject ingestionConf = (DBObject) tableObject.get("ingestion_configuration");
		if(ingestionConf.containsField("rest_crawl_configuration")) {
			DBObject restConf = (DBObject)ingestionConf.get("rest_crawl_configuration");
			// A missing meta_url still adds a null entry to the list.
			String metaUrl  = (String) restConf.get("meta_url");
			urlList.add(metaUrl);
		}
		
		return urlList;
	}
	
	}
