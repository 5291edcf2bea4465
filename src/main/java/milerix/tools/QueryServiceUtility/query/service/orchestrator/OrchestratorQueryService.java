/*
 * Accepts query requests, records each one in the "queries" MongoDB collection, and follows its
 * lifecycle through the document's status, data, error and pid fields. submitQuery inserts a
 * pending document and passes the generated id to DriverUtil.executeDriver on a new background
 * thread, then returns the id at once. getQueryStatus and cancelQuery later look that document up
 * by the same id, and they read fields that this class never writes itself, such as data and pid.
 * The submit, status and cancel methods each catch their exceptions and return a response carrying
 * an Error with code 400 instead of throwing.
 */
package milerix.tools.QueryServiceUtility.query.service.orchestrator;

import com.google.common.base.Throwables;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.QueryServiceUtility.query.service.DriverUtil;
import milerix.tools.QueryServiceUtility.rest.response.Error;
import milerix.tools.QueryServiceUtility.rest.response.orchestrator.QueryCancelResponse;
import milerix.tools.QueryServiceUtility.rest.response.orchestrator.QueryStatusResponse;
import milerix.tools.QueryServiceUtility.rest.response.orchestrator.QuerySubmitResponse;
import milerix.tools.config.QueryDriverConstants;
import milerix.tools.mongoLogger.MongoDbLogger;
import milerix.tools.mongodb.store;
import milerix.tools.utils.IWUtil;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrchestratorQueryService {
    public static final Logger LOGGER = LoggerFactory.getLogger(OrchestratorQueryService.class);

    /**
     * Returns a fixed payload without touching the database or the driver, so it only shows that
     * the service is reachable.
     */
    public JSONObject healthCheck() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("status", "orchestrator v1 query service running");
        return obj;
    }

    /**
     * jsonQuery must be a JSON object with a "query" key. Its value is stored through toString, so
     * a nested object or a number is kept as its JSON text.
     */
    public QuerySubmitResponse submitQuery(String jsonQuery) {
        try {
            MongoDbLogger.setAllowConfigure(false);
            LOGGER.info("Submit query received with parameters: " + jsonQuery);

            // This is only a substring test. A body such as {"q":"query"} passes it and then fails
            // at get("query") with a JSONException, which the outer catch turns into a 400
            // response; a null body gets a 400 with this message.
            if (jsonQuery == null || !jsonQuery.contains("query"))
                throw new Exception("Invalid Parameters: Query field not present");
            String query = new JSONObject(jsonQuery).get("query").toString();

            BasicDBObject dbObject = new BasicDBObject();
            dbObject.put("query", query);
            dbObject.put("status", QueryDriverConstants.QueryDataStatus.pending.toString());
            dbObject.put("createdAt", IWUtil.getLocalTimeStamp());
            store storeInstance = new store("");
            LOGGER.info("Storing query: " + query + "in database");
            storeInstance.insert("queries", dbObject);

            // The id is read back from the same object that was passed to insert, so the insert
            // must already have set _id on it.
            Object query_id = dbObject.get("_id");

            // Final so that the anonymous Runnable can capture it.
            final String query_id_string = query_id.toString();

            Runnable driverTask = new Runnable() {
                public void run() {
                    try {
                        DriverUtil.executeDriver(query_id_string);
                    } catch (Exception e) {
                        LOGGER.error("Exception inside thread during query execution : " + Throwables.getStackTraceAsString(e));
                        BasicDBObject queryObject = new BasicDBObject();
                        queryObject.put("status", QueryDriverConstants.QueryDataStatus.failed.toString());
                        queryObject.put("error", "Query Driver jar finished unexpectedly with exit code 1");
                        store.set("queries", queryObject, query_id_string);
                    }
                }
            };
            // A new thread is started for each submission with no pool and no join, so the
            // response below never waits for the driver.
            Thread t = new Thread(driverTask);
            t.start();
            QuerySubmitResponse response = new QuerySubmitResponse(query_id_string);
            LOGGER.info("Submit query response is: " + response.toString());
            return response;
        } catch (Exception e) {
            LOGGER.error("Exception during query submit : " + e.getMessage());
            LOGGER.error("Exception stacktrace : " + Throwables.getStackTraceAsString(e));
            QuerySubmitResponse querySubmitResponse = new QuerySubmitResponse(new Error(400, e.getMessage(), null));
            LOGGER.info("Submit query response is: " + querySubmitResponse.toString());
            return querySubmitResponse;
        }
    }

    /**
     * There are three outcomes. An empty id gets a 400 without any lookup. A document without data
     * gets its status, plus an Error 500 when it has an error field. A document with data must
     * hold exactly one string element, which is returned as the scalar result.
     */
    public QueryStatusResponse getQueryStatus(String query_id) {
        try {
            MongoDbLogger.setAllowConfigure(false);
            if (StringUtils.isEmpty(query_id)) {
                QueryStatusResponse queryStatusResponse = new QueryStatusResponse(new Error(400, "Empty query id received",
                        "Empty query id received"));
                LOGGER.info("Query status response is: " + queryStatusResponse.toString());
                return queryStatusResponse;
            }
            LOGGER.info("Query status api called with query id : " + query_id);
            BasicDBObject dbObject = new BasicDBObject();
            // new ObjectId throws IllegalArgumentException for text that is not a valid
            // 24-character hex id, and the catch below turns it into a 400.
            dbObject.put("_id", new ObjectId(query_id));
            DBObject res = store.findOneWithoutSqlValidation("queries", dbObject);
            if (res == null)
                throw new Exception("query id : " + query_id + "does not exist in database");

            if (!res.containsField("data")) {
                Error error = null;
                if (res.containsField("error"))
                    error = new Error(500, res.get("error").toString(),
                            "Error in running hive query");
                // valueOf throws if the stored status is not a QueryDataStatus constant, and that
                // also ends in the 400 path.
                QueryStatusResponse response = new QueryStatusResponse(query_id, res.get("query").toString(),
                        QueryDriverConstants.QueryDataStatus.valueOf((String) res.get("status")),
                        error);
                LOGGER.info("Query status response is: " + response.toString());
                return response;
            }
            BasicDBList dbList = (BasicDBList) res.get("data");
            // Example: a data list with two rows fails here with a 400 whatever the stored status
            // is. Only one-row results are served.
            if (dbList.size() != 1)
                throw new Exception("Query result should be a scalar value");
            // If the element is not a String, the cast throws ClassCastException, which is handled
            // like any other error.
            String queryData = (String) dbList.get(0);
            LOGGER.info("Found scalar data for query id: " + query_id);
            QueryStatusResponse response = new QueryStatusResponse(query_id, res.get("query").toString(),
                    QueryDriverConstants.QueryDataStatus.valueOf((String) res.get("status")), queryData);
            LOGGER.info("Query status response is: " + response.toString());
            return response;
        } catch (Exception e) {
            LOGGER.error("Exception during getting query status: " + e.getMessage());
            LOGGER.error("Exception stacktrace : " + Throwables.getStackTraceAsString(e));
            QueryStatusResponse queryStatusResponse = new QueryStatusResponse(query_id,
                    new Error(400, e.getMessage(), null));
            LOGGER.info("Query status response is: " + queryStatusResponse.toString());
            return queryStatusResponse;
        }
    }

    /**
     * A query can be canceled only if its document has a pid and its status is pending or running.
     * The pid is killed with signal 9, and the document's status is then set to canceled.
     */
    public QueryCancelResponse cancelQuery(String query_id) {
        try {
            MongoDbLogger.setAllowConfigure(false);
            if (StringUtils.isEmpty(query_id)) {
                QueryCancelResponse response = new QueryCancelResponse(new Error(400, "empty query id received", null));
                LOGGER.info("response: " + response.toString());
                return response;
            }
            LOGGER.info("Query cancel api called with query id : " + query_id);
            BasicDBObject dbObject = new BasicDBObject();
            dbObject.put("_id", new ObjectId(query_id));
            DBObject res = store.findOneWithoutSqlValidation("queries", dbObject);
            if (res == null)
                throw new Exception("query id does not exist");
            // A document can have status pending and still lack a pid. The cancel then fails here
            // with a 400, even though its status would pass the check below.
            if (!res.containsField("pid"))
                throw new Exception("pid does not exist");

            String status = res.get("status").toString();
            String pid = res.get("pid").toString();
            LOGGER.info("Status of query is: " + status + "and pid is: " + pid);
            if (!status.equals(QueryDriverConstants.QueryDataStatus.pending.toString()) &&
                    !(status.equals(QueryDriverConstants.QueryDataStatus.running.toString())))
                throw new Exception("query is not pending or running");

            LOGGER.info("killing pid : " + pid);
            // pid is passed as a separate argument so it is never interpreted by a shell
            Runtime.getRuntime().exec(new String[]{"kill", "-9", pid});
            LOGGER.info("Query driver process killed successfully");
            // The status is written only after exec returns without an exception. An IOException
            // from exec skips this update, so the document keeps its old status.
            BasicDBObject queryObject = new BasicDBObject();
            queryObject.put("status", QueryDriverConstants.QueryDataStatus.canceled.toString());
            store.set("queries", queryObject, query_id);
            QueryCancelResponse response = new QueryCancelResponse(query_id, QueryDriverConstants.QueryDataStatus.canceled);
            LOGGER.info("Query cancel response is: " + response.toString());
            return response;
        } catch (Exception e) {
            LOGGER.error("Exception : Process not killed : " + e.getMessage());
            LOGGER.error("Exception stacktrace : " + Throwables.getStackTraceAsString(e));
            QueryCancelResponse response = new QueryCancelResponse(query_id, new Error(400, e.getMessage(), null));
            LOGGER.info("Query cancel response is: " + response.toString());
            return response;
        }
    }
}
