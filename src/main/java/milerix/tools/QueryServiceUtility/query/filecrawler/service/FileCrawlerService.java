/*
 * Takes a JSON schema payload, checks selected nodes for type-specific problems, and writes the
 * node array to MongoDB through store.set, either into a sources document or into a
 * mongo_collections document. Each reply from save is a JSON object with result and error keys.
 * Failures go through returnError, which looks up the message text in errorCodes and echoes the
 * parsed input under result.params. Validation turns the node array into a key-to-Datatype map
 * using Utils. The other protected helpers build table configurations, breadcrumbs and responses
 * for path-based requests. The only shared state is the static logger and the static
 * code-to-message map.
 */
package milerix.tools.QueryServiceUtility.query.filecrawler.service;

import com.google.common.base.Throwables;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.QueryServiceUtility.query.service.filecrawler.exceptions.FileCrawlerServiceException;
import milerix.tools.QueryServiceUtility.rest.response.filecrawler.Params;
import milerix.tools.filecrawler.ERRORCODE;
import milerix.tools.filecrawler.Utils;
import milerix.tools.filecrawler.generic.typedetection.ArrayDatatype;
import milerix.tools.filecrawler.generic.typedetection.Datatype;
import milerix.tools.filecrawler.generic.typedetection.PathElement;
import milerix.tools.filecrawler.generic.typedetection.StructDatatype;
import milerix.tools.mongodb.store;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class FileCrawlerService {
    public static final Logger LOGGER = Logger.getLogger(FileCrawlerService.class);

    /**
     * error messages reported for each error code
     */
    public static final Map<ERRORCODE, String> errorCodes = new HashMap<ERRORCODE, String>() {{
        // EMPTYSOURCEFOLDER reuses the file-not-found text.
        put(ERRORCODE.IOERROR, "IO error");
        put(ERRORCODE.INVALIDCOLUMN, "Invalid column error");
        put(ERRORCODE.FILENOTFOUND, "File not found error");
        // Any code not put into this map makes returnError report a null message, because the
        // lookup there has no fallback.
        put(ERRORCODE.INTERNALERROR, "Internal error. Something went wrong");
        put(ERRORCODE.INVALIDJSON, "Invalid json error");
        put(ERRORCODE.INVALIDSOURCEID, "Source does not exist");
        put(ERRORCODE.EMPTYSOURCEFOLDER, "File not found error");
    }};

    /**
     * Builds a new object holding a constant status string; it reads no input and touches no
     * stored data.
     */
    public JSONObject getTrackInJSON() {
        JSONObject obj = new JSONObject();
        obj.put("status", "successfully deployed");
        return obj;
    }

    /**
     * @param inputJson
     * @return success response, or error response when validation or persisting fails
     */
    public JSONObject save(InputStream inputJson) {
        // Gets its json entry only after parsing succeeds; error replies read that entry no matter
        // which stage failed.
        Params params = new Params();
        JSONObject jsonObject;
        JSONArray validateNodeKeys = null;

        // The inner try maps IOException and ParseException to their own codes. The outer try
        // catches FileCrawlerServiceException, which carries its own code, and treats any other
        // exception as INTERNALERROR. FileCrawlerServiceException must stay ahead of the generic
        // Exception handler.
        try {
            try {
                // Reads the whole stream with the platform default charset and does not close the
                // stream.
                String jsonString = IOUtils.toString(inputJson);
                LOGGER.info("input json: " + jsonString);
                // A top-level array or scalar fails this cast with ClassCastException, which
                // reaches the outer generic handler as INTERNALERROR.
                jsonObject = (JSONObject) new JSONParser().parse(jsonString);
                params.addParam("json", jsonObject);

                // A missing model or source_id causes a NullPointerException, reported as
                // INTERNALERROR. source_id is required even when collection_id is present, in
                // which case it is not used afterwards.
                JSONObject model = (JSONObject) jsonObject.get("model");
                JSONArray schemaAsArray = (JSONArray) model.get("nodes");
                String sourceId = jsonObject.get("source_id").toString();

                // An absent key, a JSON null or an empty array all lead validate to check every
                // element of the nodes array.
                if(jsonObject.containsKey("validate_node_keys"))
                    validateNodeKeys = (JSONArray) jsonObject.get("validate_node_keys");
                else
                    validateNodeKeys = new JSONArray();

                // Validation runs before any write, so a schema with error nodes never reaches the
                // store.
                JSONArray error_nodes = validate(schemaAsArray,validateNodeKeys);
                if (!CollectionUtils.isEmpty(error_nodes)) {
                    return returnError(ERRORCODE.INVALIDCOLUMN, new IWException("Some columns were found invalid."), params, error_nodes);
                }

                // Without collection_id, the schema goes to the sources document identified by
                // source_id, with no root prefix. With collection_id, it replaces json_schema on
                // that mongo_collections document. A collection_id that is not a string fails the
                // cast, and one that is not valid ObjectId hex also fails; both are reported as
                // INTERNALERROR.
                if(!jsonObject.containsKey("collection_id"))
                    persist(schemaAsArray, sourceId, null);
                else {
                    String collection_id = (String) jsonObject.get("collection_id");
                    persistSchemaInCollection(schemaAsArray,collection_id);
                }

                // building up the success json
                JSONObject result = new JSONObject();
                result.put("status", "success");
                result.put("params", getParamsJson(params).get("json"));
                JSONObject response = new JSONObject();
                response.put("result", result);
                // The error key is set explicitly to null, so success replies have the same two
                // keys as error replies.
                response.put("error",null);

                LOGGER.info("response: " + response.toString());
                return response;

            } catch (IOException e1) {
                LOGGER.error("error: " + Throwables.getStackTraceAsString(e1));
                return returnError(ERRORCODE.IOERROR, e1, params);
            } catch (ParseException e) {
                LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
                return returnError(ERRORCODE.INTERNALERROR, e, params);
            }
        } catch (FileCrawlerServiceException jsex) {
            // Logs the wrapped cause rather than the wrapper, and the reply uses the code chosen
            // where the exception was thrown.
            LOGGER.error("error: " + Throwables.getStackTraceAsString(jsex.getEx()));
            return returnError(jsex.getCode(), jsex.getEx(), params);
        } catch (Exception ex) {
            LOGGER.error("error: " + Throwables.getStackTraceAsString(ex));
            return returnError(ERRORCODE.INTERNALERROR, ex, params);
        }
    }

    /**
     * When keys is null or empty, every node's key from the array is checked. The result is empty
     * when nothing is wrong, and save treats an empty result as success.
     */
    protected JSONArray validate(JSONArray schemaAsArray, JSONArray keys){
        Map<Long, Datatype> dtypeMap = Utils.getAllNodeMap(schemaAsArray, true);
        if(CollectionUtils.isEmpty(keys))
            keys = getKeysFromSchema(schemaAsArray);

        return getErrorNodes(dtypeMap,keys);
    }

    /**
     * Collects the key field of each element in the array. A null element aborts the whole
     * validation with INTERNALERROR, and an element that is not an object fails the cast.
     */
    private JSONArray getKeysFromSchema(JSONArray schemaAsArray){
        JSONArray keys = new JSONArray();
        for(Object object : schemaAsArray)
        {
            if(object == null)
                throw new FileCrawlerServiceException(ERRORCODE.INTERNALERROR, new IWException("schema array has one or more null elements"));
            JSONObject node = (JSONObject)object;
            keys.add(node.get("key"));
        }
        return keys;
    }

    /**
     * Keys are parsed through toString, so both 12 and "12" find node 12. A null key or a
     * non-numeric key aborts the whole run with INTERNALERROR instead of adding an error node. For
     * example, keys [3, "x"] throw at "x" even if key 3 already produced an error node. A decimal
     * such as 2.0 also fails, because "2.0" does not parse as a long.
     */
    private JSONArray getErrorNodes(Map<Long, Datatype> dtypeMap,JSONArray keys){
        JSONArray errorNodes = new JSONArray();
        for(Object object : keys)
        {
            if(object == null)
                throw new FileCrawlerServiceException(ERRORCODE.INTERNALERROR, new IWException("validate_node_keys has one or more null elements"));

            Long key;
            try {
                 key = Long.parseLong(object.toString());
            }
            catch(NumberFormatException ex){
                throw new FileCrawlerServiceException(ERRORCODE.INTERNALERROR, new IWException("validate_node_keys has one or more non-numeric elements"));

            }

            // The map is keyed by Long, so the boxed key matches by value.
            Datatype dtype = dtypeMap.get(key);
            if (dtype == null) {
                errorNodes.add(createErrorNode(key, "Key not found in schema", "Key not found in schema"));
                continue;
            }

            // SQL types not listed below pass without any check.
            switch (dtype.getSqlType()) {
                case java.sql.Types.DATE:
                case java.sql.Types.TIME:
                case java.sql.Types.TIMESTAMP:
                    // constructing the formatter rejects an invalid pattern
                    try {
                        // An illegal pattern letter, as in "yyyy-qq", makes the constructor throw
                        // IllegalArgumentException. Catching Throwable also turns a null format
                        // into an error node, whose description may then be null.
                        new SimpleDateFormat(dtype.getFormat());
                    } catch (Throwable ex) {
                        errorNodes.add(createErrorNode(dtype.getId(), "Please validate the date/time format", ex.getMessage()));
                    }
                    break;
                case java.sql.Types.STRUCT:
                    // The cast relies on Utils producing a StructDatatype for every node whose
                    // type is STRUCT.
                    StructDatatype structDatatype = (StructDatatype) dtype;
                    if (structDatatype.getElements() == null || structDatatype.getElements().isEmpty())
                        errorNodes.add(createErrorNode(dtype.getId(), "Struct should have at least one element", "Struct should have at least one element"));
                    break;
                case java.sql.Types.ARRAY:
                    ArrayDatatype arrayDatatype = (ArrayDatatype) dtype;
                    if (arrayDatatype.getElementType() == null) {
                        errorNodes.add(createErrorNode(dtype.getId(), "Array without an element found", "Array without an element found"));
                    }
                    break;
            }
        }
        return errorNodes;
    }

    /**
     * key holds the requested key for lookup misses and the node id for type errors. The output
     * shape is key, message and description.
     */
    private JSONObject createErrorNode(long key, String message, String description)
    {
        JSONObject error_node=new JSONObject();
        error_node.put("key", key);
        error_node.put("message", message);
        error_node.put("description", description);
        return error_node;
    }

    /**
     * Serializes the array to text so the other overload can reparse it with the Mongo JSON parser
     * into a BasicDBList.
     */
    protected void persist(JSONArray array, String sourceId, String rootWithNS) {
        LOGGER.info("persisting schema");
        persist(array.toJSONString(), sourceId, rootWithNS);
    }

    private void persist(String jsonString, String sourceId, String rootWithNS) {
        DBObject entry = new BasicDBObject();
        BasicDBList json_schema = (BasicDBList) JSON.parse(jsonString);
        entry.put("json_schema", json_schema);
        // save always passes null here, so no prefix field is written on that path.
        if (rootWithNS != null)
            entry.put("root_with_ns_prefix", rootWithNS);
        // Updates the sources entry whose id is built from sourceId. A string that is not valid
        // ObjectId hex throws IllegalArgumentException before anything is written.
        store.set("sources", entry, new ObjectId(sourceId));

    }

    /**
     * @param errorCode
     * @param ex
     * @param params
     * @return error Json
     * uses the error codes map for the error message
     */
    protected JSONObject returnError(ERRORCODE errorCode, Throwable ex, Params params) {
        return returnError(errorCode,ex,params,null);
    }

    /**
     * The error code comes from getNumVal, the message from errorCodes, and the description is the
     * full stack trace of ex. error_nodes is attached only when it is non-empty, so the
     * two-argument overload and an empty array give the same reply.
     */
    protected JSONObject returnError(ERRORCODE errorCode, Throwable ex, Params params, JSONArray error_nodes) {
        JSONObject response = new JSONObject();
        final JSONObject error_json = getErrorJson(errorCode.getNumVal(), errorCodes.get(errorCode), Throwables.getStackTraceAsString(ex));

        if (!CollectionUtils.isEmpty(error_nodes))
            error_json.put("error_nodes", error_nodes);

        response.put("error", error_json);
        response.put("result", getResultJsonForError(params));
        LOGGER.error("response: " + response.toString());
        return response;
    }

    private JSONObject getResultJsonForError(final Params params) {
        final JSONObject resultJson = new JSONObject();
        resultJson.put("params", getParamsJson(params).get("json"));
        return resultJson;
    }


    /**
     * Copies every param into the object, although callers here read only its json entry.
     */
    protected JSONObject getParamsJson(Params params) {
        final JSONObject paramsJson = new JSONObject();
        Map<String, Object> paramsMap = params.getParams();
        for (Map.Entry<String, Object> entry : paramsMap.entrySet()) {
            paramsJson.put(entry.getKey(), entry.getValue());
        }
        return paramsJson;
    }

    private JSONObject getErrorJson(int code, String message, String description) {
        JSONObject errorJson = new JSONObject();
        errorJson.put("code", code);
        errorJson.put("message", message);
        errorJson.put("description", description);
        return errorJson;
    }


    /**
     * Unlike the keys overload, this builds the map without the extra flag. It takes the first
     * path element as the subtree root, flattens that subtree, and checks every node in it by
     * passing an empty key list. The JSONArray argument selects the other validate overload.
     */
    protected JSONArray validate(JSONArray schemaAsArray, LinkedList<PathElement> pathElements){
        Map<Long, Datatype> dtypeMap = Utils.getAllNodeMap(schemaAsArray);

        if(CollectionUtils.isEmpty(pathElements))
            throw new FileCrawlerServiceException(ERRORCODE.INTERNALERROR, new IWException("null or empty path"));

        final Datatype tree = dtypeMap.get(pathElements.get(0).getKey());
        final JSONArray schemaSubSet = Utils.subTreeToJsonArray(tree, false);
        return validate(schemaSubSet,new JSONArray());

    }

    /**
     * Changes table in place, so table must already hold an ingestion_configuration object or a
     * NullPointerException follows. The table name is the joined path names; for example,
     * ["orders","items"] gives "orders_items".
     */
    protected void fillTableConfigs(final JSONObject table, final JSONArray schemaAsArray, final LinkedList<PathElement> pathElements) {
        final JSONObject config =(JSONObject)table.get("ingestion_configuration");
        config.put("json_schema",schemaAsArray);

        final LinkedList<PathElement> rootPath = Utils.getRootPath(pathElements, schemaAsArray);
        // removeLast throws NoSuchElementException when getRootPath returns an empty list.
        rootPath.removeLast(); // remove current node from path
        rootPath.addAll(pathElements);

        final List<String> pathList = Utils.getFullStringPath(rootPath,schemaAsArray);
        final JSONArray breadcrumbArray = new JSONArray();
        // Assumes pathList has at least one name for each element of rootPath, pairing each name
        // with its node key by index. selected is added only when true, so unselected breadcrumbs
        // leave that field out.
        for(int i = 0;i<rootPath.size();i++){
            final JSONObject breadCrumb = new JSONObject();
            breadCrumb.put("name", pathList.get(i));
            breadCrumb.put("json_schema_node_key", rootPath.get(i).getKey());

            boolean selected = rootPath.get(i).isSelected();
            if(selected)
                breadCrumb.put("selected", selected);

            breadcrumbArray.add(breadCrumb);
        }

        config.put("json_schema_breadcrumb",breadcrumbArray);
        table.put("table", StringUtils.join(pathList,"_"));

    }


    /**
     * Builds the same params echo as getParamsJson inline, but the reply has no error key, unlike
     * save and constructResponse.
     */
    protected JSONObject createResponse(JSONObject table, Params params) {

        JSONObject resultJson = new JSONObject();
        JSONObject paramsJson = new JSONObject();
        JSONObject response = new JSONObject();
        Map<String, Object> paramsMap = params.getParams();
        for (Map.Entry<String, Object> entry : paramsMap.entrySet()) {
            paramsJson.put(entry.getKey(), entry.getValue());
        }
        resultJson.put("params", paramsJson.get("json"));
        resultJson.put("table", table);

        response.put("result", resultJson);
        LOGGER.info("response: " + response.toString());
        return response;
    }



    /**
     * Round-trips the Utils result through its text form and JSONParser to get a json-simple
     * JSONObject; a ParseException reaches the caller.
     */
    protected JSONObject getTableObject(final StructDatatype union, final JSONArray schemaAsArray) throws ParseException {
        return (JSONObject) new JSONParser().parse(Utils.getTableObject(union, schemaAsArray).toString());

    }

    /**
     * Each entry must be a Long, which is how json-simple parses integers; any other type fails
     * the cast, and a null entry throws NullPointerException. intValue narrows to int, so
     * 4294967297 becomes 1. Every element is marked as selected.
     */
    protected LinkedList<PathElement> getPathElements(final JSONArray pathArray) throws ParseException {
        final LinkedList<PathElement> pathElements = new LinkedList<>();
        for (Object object : pathArray) {
            Long key = Long.valueOf((Long) object);
            pathElements.add(new PathElement(key.intValue(),true));
        }
        return pathElements;
    }

    /**
     * Wraps the nodes under result.model.nodes, the same path save reads from its input, and
     * echoes params with an explicit null error.
     */
    protected JSONObject constructResponse(final JSONArray array, final Params params) {
        JSONObject response = new JSONObject();
        JSONObject result = new JSONObject();
        JSONObject model = new JSONObject();
        model.put("nodes", array);
        result.put("model",model);
        result.put("params", getParamsJson(params).get("json"));
        response.put("result", result);
        response.put("error",null);
        return response;
    }

    /**
     * Targets the document through an _id query object, while persist passes the ObjectId
     * directly. Only json_schema is written, and it is reparsed into a BasicDBList the same way
     * persist does.
     */
    protected void persistSchemaInCollection(JSONArray array, String collection_id)
    {
        DBObject queryObj=new BasicDBObject();
        queryObj.put("_id",new ObjectId(collection_id));

        DBObject entry = new BasicDBObject();
        BasicDBList json_schema = (BasicDBList) JSON.parse(array.toJSONString());
        entry.put("json_schema", json_schema);

        store.set("mongo_collections", entry, queryObj);
    }

}
