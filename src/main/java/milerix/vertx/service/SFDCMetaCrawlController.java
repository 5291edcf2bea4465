/*
 * Routes metadata-crawl requests to the inherited SFDCMetaCrawlService. getTrackingJSON answers
 * directly on the event loop with no parameters. testConnection, singleTableRecrawl and
 * runmetacrawl read sourceId (and tableId for the single-table call) and run on a worker thread.
 * Every handler, on any throwable, answers with an object filled by constructResponse with a true
 * flag and the exception message, leaving the HTTP status unchanged.
 */
package milerix.vertx.service;

import com.google.common.base.Throwables;

import milerix.tools.QueryServiceUtility.query.service.sfdcmetacrawl.SFDCMetaCrawlService;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.Json;
import io.vertx.ext.web.RoutingContext;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class SFDCMetaCrawlController extends SFDCMetaCrawlService{

	public static final Logger LOGGER = Logger.getLogger(SFDCMetaCrawlController.class);
	/**
	 * Function used to getTrackingJSON
	 * @param routingContext
	 */
	public void getTrackingJSON(RoutingContext routingContext) {
		LOGGER.info(routingContext.request().absoluteURI());
		LOGGER.info(routingContext.request().headers());
		LOGGER.info(routingContext.request().params());
		
		HttpServerResponse response = routingContext.response();
        response.putHeader("Content-Type", "application/json");
        try {
        	// Called on the event loop, so the service call blocks this loop until it returns.
        	JSONObject resultJson = this.getTrackingJSON();
        	response.end(Json.encodePrettily(resultJson));
		} catch (Throwable e) {
			// Errors are written from here directly, not passed to routingContext.fail, so the
			// client gets a JSON body under the default status.
			e.printStackTrace();;
			JSONObject errorResponse = new JSONObject();
			constructResponse(errorResponse,true,e.getMessage());
			response.end(Json.encodePrettily(errorResponse));
		}
	}

	/**
	 * Function used to testConnection
	 * @param routingContext
	 */
	public void testConnection(RoutingContext routingContext) {
		
		LOGGER.info(routingContext.request().absoluteURI());
		LOGGER.info(routingContext.request().headers());
		LOGGER.info(routingContext.request().params());
		
		HttpServerResponse response = routingContext.response();
		HttpServerRequest request = routingContext.request();
        response.putHeader("Content-Type", "application/json");

        // Vertx.currentContext() is null outside a Vert.x thread, so this must run as a route
        // handler; false allows parallel execution of blocking tasks from the same context.
        Vertx vert = Vertx.currentContext().owner();
		vert.executeBlocking(future -> {
			try {
				String sourceId = request.getParam("sourceId");
				JSONObject resultJson = this.testConnection(sourceId);
				future.complete(resultJson);
			} catch (Throwable e) {
				LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
				JSONObject errorResponse = new JSONObject();
				// Completing rather than failing the future keeps the error on the normal response
				// path that ends the call.
				constructResponse(errorResponse,true,e.getMessage());
				future.complete(errorResponse);
			}
		}, false, result -> {
			response.end(Json.encodePrettily(result.result()));
		});
	}
	
	/**
	 * Function used to singleTableRecrawl
	 * @param routingContext
	 */
	public void singleTableRecrawl(RoutingContext routingContext) {
	
		LOGGER.info(routingContext.request().absoluteURI());
		LOGGER.info(routingContext.request().headers());
		LOGGER.info(routingContext.request().params());
		
		HttpServerResponse response = routingContext.response();
		HttpServerRequest request = routingContext.request();
        response.putHeader("Content-Type", "application/json");
        
        Vertx vert = Vertx.currentContext().owner();
		vert.executeBlocking(future -> {
			try {
				String sourceId = request.getParam("sourceId");
				// Both ids are read independently; a missing one arrives at singleTableRecrawl as
				// null.
				String tableId = request.getParam("tableId");
				JSONObject resultJson = this.singleTableRecrawl(sourceId,tableId);
				future.complete(resultJson);
			} catch (Throwable e) {
				LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
				JSONObject errorResponse = new JSONObject();
				constructResponse(errorResponse,true,e.getMessage());
				future.complete(errorResponse);
			}
		}, false, result -> {
			response.end(Json.encodePrettily(result.result()));
		});

	}
	
	/**
	 * Function used to runmetacrawl
	 * @param routingContext
	 */
	public void runmetacrawl(RoutingContext routingContext) {
		
		LOGGER.info(routingContext.request().absoluteURI());
		LOGGER.info(routingContext.request().headers());
		LOGGER.info(routingContext.request().params());
		
		HttpServerResponse response = routingContext.response();
		HttpServerRequest request = routingContext.request();
        response.putHeader("Content-Type", "application/json");
        
        Vertx vert = Vertx.currentContext().owner();
		vert.executeBlocking(future -> {
			try {
				String sourceId = request.getParam("sourceId");
				// The call holds a worker thread, not the event loop, until runmetacrawl returns.
				JSONObject resultJson = this.runmetacrawl(sourceId);
				future.complete(resultJson);
			} catch (Throwable e) {
				LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
				JSONObject errorResponse = new JSONObject();
				constructResponse(errorResponse,true,e.getMessage());
				future.complete(errorResponse);
			}
		}, false, result -> {
			response.end(Json.encodePrettily(result.result()));
		});

	}

}
