/*
 * Serves FWMetaCrawlService operations as Vert.x Web handlers that reply with pretty-printed JSON.
 * getTrackingJSON runs on the handling thread. runmetacrawl passes the request's tableId and
 * sourceId to the inherited service on a worker thread through executeBlocking. On failure, both
 * handlers send a JSONObject filled by constructResponse instead of failing the route.
 */
package milerix.vertx.service;

import com.google.common.base.Throwables;

import milerix.tools.QueryServiceUtility.query.service.fixedWidth.FWMetaCrawlService;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.Json;
import io.vertx.ext.web.RoutingContext;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class FWMetaCrawlController extends FWMetaCrawlService {
    public static final Logger LOGGER = Logger.getLogger(FWMetaCrawlController.class);

    public void getTrackingJSON(RoutingContext routingContext) {
        LOGGER.info(routingContext.request().absoluteURI());
        LOGGER.info(routingContext.request().headers());
        LOGGER.info(routingContext.request().params());

        HttpServerResponse response = routingContext.response();
        response.putHeader("Content-Type", "application/json");

        // A failure in the inherited getTrackingJSON is printed and answered with a new JSONObject
        // passed through constructResponse with true and the exception message.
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

    public void runmetacrawl(RoutingContext routingContext) {
        LOGGER.info(routingContext.request().absoluteURI());
        LOGGER.info(routingContext.request().headers());
        LOGGER.info(routingContext.request().params());

        HttpServerResponse response = routingContext.response();
        HttpServerRequest request = routingContext.request();
        response.putHeader("Content-Type", "application/json");

        Vertx vertx = Vertx.currentContext().owner();
        vertx.executeBlocking(handler -> {
            try {
                String tableId = request.getParam("tableId");
                String sourceId = request.getParam("sourceId");
                // The table id is passed before the source id. An absent parameter is passed as
                // null, and any Throwable is logged with its stack trace and replaced by an error
                // JSONObject.
                JSONObject resultJson = runmetacrawl(tableId, sourceId);
                handler.complete(resultJson);
            } catch (Throwable e) {
                JSONObject errorResponse = new JSONObject();
                LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
                constructResponse(errorResponse, true, e.getMessage());
                handler.complete(errorResponse);
            }
        }, false, result -> {
            // The future is completed in both branches, so the result holds the service JSON or
            // the error object and is written pretty-printed.
            response.end(Json.encodePrettily(result.result()));
        });
    }
}
