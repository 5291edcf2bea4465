/*
 * Lists MapR-DB tables under a source's base path that are not yet registered as tables of that
 * source, and returns them as JSON rows ready for Hive mapping. getTables loads the source and
 * checks its maprdb_base_path and hive_schema. It then lists the tables, drops those whose path
 * matches a registered table's maprdb-table-path, and builds one JSON object per remaining table.
 * Every outcome is a JSONObject: success carries result with the echoed params and the tables
 * array, while failures go through returnError with a numeric code, a message from errorCodes and
 * the stack trace.
 */
package milerix.tools.QueryServiceUtility.query.service.maprdb;

import com.google.common.base.Throwables;
import com.mapr.db.Table;
import org.apache.commons.collections.CollectionUtils;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.maprdb.MaprDBUtils;
import milerix.tools.mongodb.store;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class MaprdbService {
	public static final Logger LOGGER = Logger.getLogger(MaprdbService.class);


	/**
	 * Only two of the codes have messages here; returnError puts a null message for any other
	 * code.
	 */
	public static final Map<ERRORCODE, String> errorCodes = new HashMap<ERRORCODE, String>(){{
		put(ERRORCODE.INTERNALERROR, "Internal error. Something went wrong");
		put(ERRORCODE.INVALIDSOURCEID, "Source does not exist");
	}};

    @SuppressWarnings("unchecked")
    public JSONObject getTrackingJSON() {	
    	JSONObject obj = new JSONObject();
    	obj.put("status", "successfully deployed");
    	return obj;
    	
    }		
	
	public JSONObject getTables(String sourceId) {
        LOGGER.info(" Params list ");
        LOGGER.info(" source_id " + sourceId);

		// The params object holds only the source_id and is echoed back in both success and error
		// responses.
		milerix.tools.QueryServiceUtility.query.service.metacrawl.Params params = new milerix.tools.QueryServiceUtility.query.service.metacrawl.Params();
		JSONObject jsonObject = new JSONObject();

		jsonObject.put("source_id", sourceId);
		params.addParam("json", jsonObject);

		DBObject source = null;
		// A malformed id, a missing source or a store failure is reported as INTERNALERROR,
		// regardless of the code carried by the exception thrown for a missing source.
		try {
			source = store.getObjectById("sources", new ObjectId(sourceId));
			if (source == null) {
				throw new IWMaprDBServiceException(ERRORCODE.INVALIDSOURCEID, new IWException("the source id " + sourceId + " is invalid."));
			}
		}	catch (Exception ex) {
			LOGGER.error("error: " + Throwables.getStackTraceAsString(ex));
			return returnError(ERRORCODE.INTERNALERROR, ex, params);
		}

		try {
		JSONArray tablesJson=null;
		try {
		    DBObject connection = (DBObject) source.get("connection");
			String basePath = (String) connection.get("maprdb_base_path");
            LOGGER.info(" base path is " + basePath);
            System.out.println( " base path is " + basePath);
            // This check and the hive_schema check throw INVALID_BASE_PATH exceptions, but the
            // catch below reports them as GENERAL_EXCEPTION.
            if (StringUtils.isEmpty(basePath)) {
                throw new IWMaprDBServiceException(ERRORCODE.INVALID_BASE_PATH, new IWException("base_path is null or empty"));
            }
            String hiveSchema = (String)source.get("hive_schema");
            LOGGER.info(" hive schema is " + hiveSchema);
            System.out.println( " hive schema is " + hiveSchema);

            if (StringUtils.isEmpty(hiveSchema)) {
                throw new IWMaprDBServiceException(ERRORCODE.INVALID_BASE_PATH, new IWException("hive_schema is null or empty"));
            }

            List<Table> tables = MaprDBUtils.listTables(basePath);
            // The inner try closes every listed table, including the filtered-out ones; the JSON
            // is built before the finally block runs because it reads each table's path and name.
            try {
            List<Table> onlyNew = filter(source, tables);//get only the unsynced ones

            tablesJson = getTablesJson(onlyNew, hiveSchema);
            } finally {
                for (Table table : tables) {
                    table.close();
                }
            }
        }catch (Exception ex) {
            ex.printStackTrace();
            LOGGER.error("error: " + Throwables.getStackTraceAsString(ex));
            return returnError(ERRORCODE.GENERAL_EXCEPTION, ex, params);
        }

		// Reached only after the listing succeeded; the outer catch covers any failure while
		// building this response.
		return constructResponse(tablesJson, params);
		} catch (Exception ex) {
            ex.printStackTrace();
            LOGGER.error("error: " + Throwables.getStackTraceAsString(ex));
            return returnError(ERRORCODE.INTERNALERROR, ex, params);
		}

	}

	/**
	 * Keeps the listed tables, in listing order, whose path string is not registered; for example,
	 * registered {/a/t1} with listed /a/t1 and /a/t2 leaves only /a/t2.
	 */
	private List<Table> filter(DBObject source, List<Table> maprDbTables) {
		List<Table> onlyNewTables = new ArrayList<>();
		Set<String> paths = getPathSet(source);
		for (Table table : maprDbTables) {
			String path = table.getPath().toString();
			if (!paths.contains(path)) {
				onlyNewTables.add(table);
			}
		}
		return onlyNewTables;
	}

	/**
	 * Loads the source's registered table documents only when its tables id list is non-empty; any
	 * registered table with an empty maprdb-table-path aborts with a RuntimeException, which
	 * getTables reports as GENERAL_EXCEPTION.
	 */
	private Set<String> getPathSet(DBObject source) {
		BasicDBList tableIds = (BasicDBList) source.get("tables");
		BasicDBList tableObjects = null;
		if (!CollectionUtils.isEmpty(tableIds)) {
			tableObjects = new store("").getObjectsByIds("tables", tableIds);
		}
		Set<String> paths = new HashSet<>();
		if (tableObjects != null) {
			for (Object obj : tableObjects) {
				BasicDBObject tableObject = (BasicDBObject) obj;
				String path = tableObject.getString("maprdb-table-path");
				if (StringUtils.isEmpty(path)) {
					throw new RuntimeException("mapr db table path for table " + tableObject.getString("origTableName") + " is empty");
				}
				paths.add(path);
			}
		}
		return paths;
	}

	/**
	 * Uses the MapR-DB table name as both the MapR-DB and Hive table name, the source's
	 * hive_schema as the Hive database, and _id as the id column.
	 */
	private JSONArray getTablesJson(List<Table> tables, String hiveSchema) {
		JSONArray array = new JSONArray();
		for (Table table : tables) {
			JSONObject json = new JSONObject();
            LOGGER.info(" found table " + table.getName());
            System.out.println( " found table " + table.getName());

            json.put("maprdb-table-path", table.getPath().toString());
			json.put("maprdb-table-name", table.getName());
			json.put("hive-table-name", table.getName());
			json.put("hive-db-name", hiveSchema);
			json.put("id_col", "_id");
			array.add(json);
		}
		return array;
	}

    /**
     * Returns null when the connection cannot be opened; a missing driver class is only logged,
     * and the connection is still attempted.
     */
    public static Connection getConnection(String driver, String dbUrl, String dbUser, String dbPassword) {
        Connection conn = null;
        try {
            Class.forName(driver);
        } catch (ClassNotFoundException e) {
            LOGGER.error("Driver " + driver + " not found");
        }
        try {
            conn = DriverManager.getConnection(dbUrl, dbUser, dbPassword);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage());
        }
        return conn;
    }

    @SuppressWarnings("unchecked")
    protected JSONObject constructResponse(final JSONArray tables, final milerix.tools.QueryServiceUtility.query.service.metacrawl.Params params) {
        JSONObject response = new JSONObject();
        JSONObject result = new JSONObject();
        result.put("params", getParamsJson(params).get("json"));
        result.put("tables", tables);
        response.put("result", result);
        response.put("error", null);
        return response;
    }

    @SuppressWarnings("unchecked")
	@POST
    @Path("/post")
    @Consumes("application/json")
    public Response createTrackInJSON(String track) {
        String result = "Track saved : " + track;
        return Response.status(201).entity(result).build();
    }


    @SuppressWarnings("unchecked")
	protected JSONObject returnError(ERRORCODE errorCode, final Throwable ex, final milerix.tools.QueryServiceUtility.query.service.metacrawl.Params params) {
    	
        JSONObject response = new JSONObject();
        JSONObject error_json = getErrorJson(errorCode.getNumVal(), MaprdbService.errorCodes.get(errorCode), Throwables.getStackTraceAsString(ex));
        response.put("error", error_json);
        response.put("result", getResultJsonForError(params).toJSONString()); // Do NOT remove this. This takes care of params info
        LOGGER.error("response: " + response.toString());
        return response;
    }

    @SuppressWarnings("unchecked")
	private JSONObject getErrorJson(final int code, final String message, final String description) {
        JSONObject errorJson = new JSONObject();
        errorJson.put("code", code);
        errorJson.put("message", message);
        errorJson.put("description", description);
        return errorJson;
    }

    @SuppressWarnings("unchecked")
	private JSONObject getResultJsonForError(final milerix.tools.QueryServiceUtility.query.service.metacrawl.Params params) {
        JSONObject resultJson = new JSONObject();
        resultJson.put("params", getParamsJson(params).get("json"));
        return resultJson;
    }

    @SuppressWarnings("unchecked")
	private JSONObject getParamsJson(final milerix.tools.QueryServiceUtility.query.service.metacrawl.Params params) {
        JSONObject paramsJson = new JSONObject();
        Map<String, Object> paramsMap = params.getParams();
        for (Map.Entry<String, Object> entry: paramsMap.entrySet()) {
            paramsJson.put(entry.getKey(), entry.getValue());
        }
        return paramsJson;
    }

}
