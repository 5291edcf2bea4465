/*
 * Adapts HiveService operations to Vert.x Web route handlers. The table and query handlers read
 * request parameters and record them in a Params object. They call the inherited service method on
 * a worker thread via executeBlocking and write the resulting JSONObject pretty-printed. On any
 * Throwable they send returnError with ERRORCODE.INTERNALERROR and the recorded params instead.
 * The tracking handlers run on the handling thread and hand failures to routingContext.fail.
 */
package milerix.vertx.service;

import com.google.common.base.Throwables;

import milerix.tools.QueryServiceUtility.query.service.metacrawl.ERRORCODE;
import milerix.tools.QueryServiceUtility.query.service.metacrawl.HiveService;
import milerix.tools.QueryServiceUtility.query.service.metacrawl.Params;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.Json;
import io.vertx.ext.web.RoutingContext;

import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class HiveController extends HiveService {
    public static final Logger LOGGER = Logger.getLogger(HiveController.class);

    /**
     * No Content-Type header is set before this reply. A failure skips the JSON reply and goes to
     * routingContext.fail.
     */
    public void getTrackingJSON(RoutingContext routingContext) {
        LOGGER.info(routingContext.request().absoluteURI());
        LOGGER.info(routingContext.request().headers());
        LOGGER.info(routingContext.request().params());

        HttpServerResponse response = routingContext.response();

        try {
            JSONObject resultJson = this.getTrackingJSON();
            response.end(Json.encodePrettily(resultJson));
        } catch (Throwable e) {
            e.printStackTrace();
            routingContext.fail(e);
        }
    }

    public void getTables(RoutingContext routingContext) {
        LOGGER.info(routingContext.request().absoluteURI());
        LOGGER.info(routingContext.request().headers());
        LOGGER.info(routingContext.request().params());

        HttpServerResponse response = routingContext.response();
        HttpServerRequest request = routingContext.request();
        response.putHeader("Content-Type", "application/json");
        Params params = new Params();
        // Created outside the lambda so the catch block can reach params. cluster_id is nested as
        // a one-entry object under the json key, so an error reply shows which cluster was
        // requested. A missing cluster_id is stored and passed on as null.
        JSONObject jsonObject = new JSONObject();

        // currentContext() is non-null only on a Vert.x thread. Passing false to executeBlocking
        // means blocking work from concurrent requests on this context is not serialized.
        Vertx vertx = Vertx.currentContext().owner();
        vertx.executeBlocking(handler -> {
            try {
                String cluster_id = request.getParam("cluster_id");
                jsonObject.put("cluster_id", cluster_id);
                params.addParam("json", jsonObject);
                JSONObject resultJson = getTables(cluster_id);
                handler.complete(resultJson);
            } catch (Throwable e) {
                LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
                JSONObject errorResponse = returnError(ERRORCODE.INTERNALERROR,e, params);
                handler.complete(errorResponse);
            }
        }, false, result -> {
            // The blocking step completes in both branches, so result.result() is the service JSON
            // or the INTERNALERROR object.
            response.end(Json.encodePrettily(result.result()));
        });
    }

    public void executeMySQLQuery(RoutingContext routingContext) {
        LOGGER.info(routingContext.request().absoluteURI());
        LOGGER.info(routingContext.request().headers());
        LOGGER.info(routingContext.request().params());

        HttpServerResponse response = routingContext.response();
        HttpServerRequest request = routingContext.request();
        response.putHeader("Content-Type", "application/json");
        Params params = new Params();
        Vertx vertx = Vertx.currentContext().owner();
        vertx.executeBlocking(handler -> {
            try {
                String workflowRunId = request.getParam("workflowRunId");
                String taskId = request.getParam("taskId");
                String taskType = request.getParam("taskType");
                // The three ids are recorded before limit is parsed, so an error caused by a bad
                // limit still echoes them.
                params.addParam("workflowRunId", workflowRunId);
                params.addParam("taskId", taskId);
                params.addParam("taskType", taskType);
                // limit is required. limit=100 gives 100, while a missing or non-numeric value
                // makes parseInt throw, and the reply becomes the INTERNALERROR response.
                int limit = Integer.parseInt(request.getParam("limit"));
                // Takes the same four values as executeQuery but passes them to the inherited
                // executeMySQLQuery.
                JSONObject resultJson = executeMySQLQuery(workflowRunId, taskId, taskType, limit);
                handler.complete(resultJson);
            } catch (Throwable e) {
                LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
                JSONObject errorResponse = returnError(ERRORCODE.INTERNALERROR,e, params);
                handler.complete(errorResponse);
            }
        }, false, result -> {
            response.end(Json.encodePrettily(result.result()));
        });
    }

    public void executeQuery(RoutingContext routingContext) {
        LOGGER.info(routingContext.request().absoluteURI());
        LOGGER.info(routingContext.request().headers());
        LOGGER.info(routingContext.request().params());

        HttpServerResponse response = routingContext.response();
        HttpServerRequest request = routingContext.request();
        response.putHeader("Content-Type", "application/json");
        Params params = new Params();

        Vertx vertx = Vertx.currentContext().owner();
        vertx.executeBlocking(handler -> {
            try {
                String workflowRunId = request.getParam("workflowRunId");
                String taskId = request.getParam("taskId");
                String taskType = request.getParam("taskType");
                // Here limit is parsed before the ids are recorded. So limit=abc yields an error
                // response whose params hold no ids.
                int limit = Integer.parseInt(request.getParam("limit"));
                params.addParam("workflowRunId", workflowRunId);
                params.addParam("taskId", taskId);
                params.addParam("taskType", taskType);

                JSONObject resultJson = executeQuery(workflowRunId, taskId, taskType, limit);
                handler.complete(resultJson);
            } catch (Throwable e) {
                LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
                JSONObject errorResponse = returnError(ERRORCODE.INTERNALERROR,e, params);
                handler.complete(errorResponse);
            }
        }, false, result -> {
            response.end(Json.encodePrettily(result.result()));
        });
    }

    public void executeQueryDFSReplicator(RoutingContext routingContext) {
        LOGGER.info(routingContext.request().absoluteURI());
        LOGGER.info(routingContext.request().headers());
        LOGGER.info(routingContext.request().params());

        HttpServerResponse response = routingContext.response();
        HttpServerRequest request = routingContext.request();
        response.putHeader("Content-Type", "application/json");
        Params params = new Params();

        Vertx vertx = Vertx.currentContext().owner();
        vertx.executeBlocking(handler -> {
            try {
                String workflowRunId = request.getParam("workflowRunId");
                String taskId = request.getParam("taskId");
                String taskType = request.getParam("taskType");
                // Same order as executeQuery: a missing or bad limit fails before any id reaches
                // params, so the error echoes none.
                int limit = Integer.parseInt(request.getParam("limit"));
                params.addParam("workflowRunId", workflowRunId);
                params.addParam("taskId", taskId);
                params.addParam("taskType", taskType);

                // Differs from executeQuery only in the inherited method called. Both take
                // workflowRunId, taskId, taskType and limit, in that order.
                JSONObject resultJson = executeQueryDFSReplicator(workflowRunId, taskId, taskType, limit);
                handler.complete(resultJson);
            } catch (Throwable e) {
                LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
                JSONObject errorResponse = returnError(ERRORCODE.INTERNALERROR,e, params);
                handler.complete(errorResponse);
            }
        }, false, result -> {
            response.end(Json.encodePrettily(result.result()));
        });
    }

    public void createTrackInJSON(RoutingContext routingContext) {
        LOGGER.info(routingContext.request().absoluteURI());
        LOGGER.info(routingContext.request().headers());
        LOGGER.info(routingContext.request().params());

        HttpServerResponse response = routingContext.response();
        response.putHeader("Content-Type", "application/json");

        try {
            // The whole request body is read as a string and must already be on the context. The
            // JAX-RS Response entity is sent through toString, and any failure goes to
            // routingContext.fail.
            Response res = this.createTrackInJSON(routingContext.getBodyAsString());
            response.end(res.getEntity().toString());
        } catch (Throwable e) {
            e.printStackTrace();
            routingContext.fail(e);
        }
    }
}
