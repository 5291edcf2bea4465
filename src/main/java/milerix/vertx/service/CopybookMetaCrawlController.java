/*
 * Wraps CopybookMetaCrawlService methods as Vert.x Web route handlers that reply with
 * pretty-printed JSON. Errors are not passed to routingContext.fail. Instead they become a JSON
 * body built by the inherited constructResponse and are sent as an ordinary reply. The recrawl
 * handler moves the service call onto a worker thread with executeBlocking and writes whatever
 * object the blocking step completes with.
 */
package milerix.vertx.service;

import com.google.common.base.Throwables;

import milerix.tools.QueryServiceUtility.query.service.copybookmetacrawl.CopybookMetaCrawlService;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.Json;
import io.vertx.ext.web.RoutingContext;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class CopybookMetaCrawlController extends CopybookMetaCrawlService {
    public static final Logger LOGGER = Logger.getLogger(CopybookMetaCrawlController.class);

    public void getTrackingJSON(RoutingContext routingContext) {
        LOGGER.info(routingContext.request().absoluteURI());
        LOGGER.info(routingContext.request().headers());
        LOGGER.info(routingContext.request().params());

        HttpServerResponse response = routingContext.response();
        response.putHeader("Content-Type", "application/json");

        // Runs on the handling thread. On failure, a fresh JSONObject is filled by
        // constructResponse with true and the exception message, so the client still gets JSON.
        try {
            JSONObject resultJson = this.getTrackingJSON();
            response.end(Json.encodePrettily(resultJson));
        } catch (Throwable e) {
            e.printStackTrace();
            JSONObject errorResponse = new JSONObject();
            constructResponse(errorResponse, true, e.getMessage());
            response.end(Json.encodePrettily(errorResponse));
        }
    }

    public void singleTableRecrawl(RoutingContext routingContext) {
        LOGGER.info(routingContext.request().absoluteURI());
        LOGGER.info(routingContext.request().headers());
        LOGGER.info(routingContext.request().params());

        HttpServerResponse response = routingContext.response();
        HttpServerRequest request = routingContext.request();
        response.putHeader("Content-Type", "application/json");

        Vertx vertx = Vertx.currentContext().owner();
        vertx.executeBlocking(handler -> {
            try {
                // Parameters come from the request and are passed as null when absent. The service
                // call takes the source id first, then the table id.
                String sourceId = request.getParam("sourceId");
                String tableId = request.getParam("tableId");
                JSONObject resultJson = singleTableRecrawl(sourceId, tableId);
                handler.complete(resultJson);
            } catch (Throwable e) {
                JSONObject errorResponse = new JSONObject();
                LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
                constructResponse(errorResponse, true, e.getMessage());
                handler.complete(errorResponse);
            }
        }, false, result -> {
            // Both branches of the blocking step complete the future with a JSONObject, so
            // result.result() holds either the service result or the error object.
            response.end(Json.encodePrettily(result.result()));
        });
    }
}
