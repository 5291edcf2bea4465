/*
 * Routes two path-exploration requests, one for S3 and one for GCS, to the inherited replicator
 * service on a worker thread. Both read the replicatorEntityId parameter and encode the
 * json-simple JSONObject the service returns. On any throwable they log the stack trace and send
 * an object filled by constructResponse with a true flag and the exception message.
 */
package milerix.vertx.service;

import com.google.common.base.Throwables;

import milerix.tools.QueryServiceUtility.query.service.replicator.ReplicatorService;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.Json;
import io.vertx.ext.web.RoutingContext;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class ReplicatorController extends ReplicatorService {

	public static final Logger LOGGER = Logger.getLogger(ReplicatorController.class);
	/**
	 * Function used to explore S3 path
	 * @param routingContext
	 */
	public void explorePathS3(RoutingContext routingContext) {
		
		LOGGER.info(routingContext.request().absoluteURI());
		LOGGER.info(routingContext.request().headers());
		LOGGER.info(routingContext.request().params());
		
		HttpServerResponse response = routingContext.response();
		HttpServerRequest request = routingContext.request();
        response.putHeader("Content-Type", "application/json");
        
        Vertx vert = Vertx.currentContext().owner();
		// Unordered blocking execution keeps the storage lookup off the event loop;
		// Vertx.currentContext() must be non-null, so the handler has to run on a Vert.x thread.
		vert.executeBlocking(future -> {
			try {
				String replicatorEntityId = request.getParam("replicatorEntityId");
				JSONObject resultJson = this.explorePathS3(replicatorEntityId);
				future.complete(resultJson);
			} catch (Throwable e) {
				JSONObject errorResponse = new JSONObject();
				LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
				// The future is completed in the catch as well, so failures reach the client as a
				// normal body under the default status rather than as a failed result.
				constructResponse(errorResponse,true,e.getMessage());
				future.complete(errorResponse);
			}
		}, false, result -> {
			response.end(Json.encodePrettily(result.result()));
		});

	}
	
	/**
	 * Function used to explore GCS path
	 * @param routingContext
	 */
	public void explorePathGCS(RoutingContext routingContext) {
		
		LOGGER.info(routingContext.request().absoluteURI());
		LOGGER.info(routingContext.request().headers());
		LOGGER.info(routingContext.request().params());
		
		HttpServerResponse response = routingContext.response();
		HttpServerRequest request = routingContext.request();
        response.putHeader("Content-Type", "application/json");
        
        Vertx vert = Vertx.currentContext().owner();
		vert.executeBlocking(future -> {
			try {
				// A missing parameter yields null, which is passed straight to explorePathGCS.
				String replicatorEntityId = request.getParam("replicatorEntityId");
				JSONObject resultJson = this.explorePathGCS(replicatorEntityId);
				future.complete(resultJson);
			} catch (Throwable e) {
				JSONObject errorResponse = new JSONObject();
				LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
				constructResponse(errorResponse,true,e.getMessage());
				future.complete(errorResponse);
			}
		}, false, result -> {
			response.end(Json.encodePrettily(result.result()));
		});

	}
	
}
