/*
 * Exposes ChunkService operations as Vert.x Web route handlers by subclassing the service and
 * adapting each RoutingContext to an inherited method. The two track handlers call the service on
 * the handling thread and pass failures to routingContext.fail. getChunks reads query parameters
 * and runs the service call on a worker thread through executeBlocking. It then writes the
 * ChunkResponse, or an error ChunkResponse, as pretty-printed JSON.
 */
package milerix.vertx.service;

import com.google.common.base.Throwables;

import milerix.tools.QueryServiceUtility.query.service.chunk.ChunkService;
import milerix.tools.QueryServiceUtility.rest.response.chunk.ChunkResponse;
import milerix.tools.QueryServiceUtility.rest.response.chunk.Params;
import milerix.tools.config.IWConstants;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.Json;
import io.vertx.ext.web.RoutingContext;

import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

public class ChunkController extends ChunkService {
    public static final Logger LOGGER = Logger.getLogger(ChunkController.class);

    /**
     * The body comes from the inherited no-argument getTrackInJSON. Any Throwable is printed and
     * handed to routingContext.fail, so the router's failure handling produces the reply instead
     * of this JSON.
     */
    public void getTrackInJSON(RoutingContext routingContext) {
        LOGGER.info(routingContext.request().absoluteURI());
        LOGGER.info(routingContext.request().headers());
        LOGGER.info(routingContext.request().params());

        HttpServerResponse response = routingContext.response();
        response.putHeader("Content-Type", "application/json");

        try {
            JSONObject resultJson = this.getTrackInJSON();
            response.end(resultJson.toString());
        } catch (Throwable e) {
            e.printStackTrace();
            routingContext.fail(e);
        }
    }

    public void getChunks(RoutingContext routingContext) {
        LOGGER.info(routingContext.request().absoluteURI());
        LOGGER.info(routingContext.request().headers());
        LOGGER.info(routingContext.request().params());
        HttpServerResponse response = routingContext.response();
        HttpServerRequest request = routingContext.request();
        response.putHeader("Content-Type", "application/json");
        // Declared outside the blocking lambda so the catch block can send it back in the error.
        // Its fields are set only after max_results parses, so a parse failure reports an empty
        // Params.
        Params params = new Params();

        // currentContext() returns null off a Vert.x thread, so this handler must run on one.
        // Passing false to executeBlocking lets blocking work from concurrent requests run side by
        // side instead of queueing.
        Vertx vertx = Vertx.currentContext().owner();
        vertx.executeBlocking(handler -> {
            try {
                String table_id = request.getParam("table_id");
                String column = request.getParam("column");
                String derive_function = request.getParam("derive_function");
                String max_results = request.getParam("max_results");
                // Falls back to IWConstants.max_number_of_chunks when max_results is absent or
                // empty. For example, max_results=50 gives 50, while max_results=abc makes
                // parseInt throw and leads to the 1021 reply.
                int max_res = IWConstants.max_number_of_chunks;
                if (max_results != null && !max_results.isEmpty()) {
                    max_res = Integer.parseInt(max_results);
                }

                params.setTable_id(table_id);
                params.setColumn(column);
                params.setDerive_function(derive_function);
                params.setMax_results(max_res);
                ChunkResponse resultJson = this.getChunks(table_id, column, derive_function, max_res);
                handler.complete(resultJson);
            } catch (Throwable e) {
                LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
                // Service errors and parse errors alike become code 1021 with the exception
                // message. The future still completes normally, so the client receives JSON rather
                // than a failure status.
                ChunkResponse errorResponse = returnError(1021, "something went wrong (unknown error)", e.getMessage(), params);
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
            // The body must already be on the context, for example through a body handler on the
            // route. The JAX-RS Response entity is sent through its toString.
            Response res = this.createTrackInJSON(routingContext.getBodyAsString());
            response.end(res.getEntity().toString());
        } catch (Throwable e) {
            e.printStackTrace();
            routingContext.fail(e);
        }
    }
}
