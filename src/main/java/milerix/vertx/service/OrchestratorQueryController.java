/*
 * Exposes the inherited orchestrator query operations as Vert.x Web route handlers: a health check
 * that runs inline, plus submit, status and cancel calls that run on a worker thread. Each handler
 * logs the request and sets a JSON content type. It then calls the superclass method of the same
 * name with the body or the query_id parameter, and writes the returned object with
 * Json.encodePrettily. Worker-handler failures become a response object carrying a 400 Error, so
 * the HTTP status stays unchanged; only the health check sets a 500 status.
 */
package milerix.vertx.service;

import com.google.common.base.Throwables;

import milerix.tools.QueryServiceUtility.query.service.orchestrator.OrchestratorQueryService;
import milerix.tools.QueryServiceUtility.rest.response.orchestrator.QueryCancelResponse;
import milerix.tools.QueryServiceUtility.rest.response.orchestrator.QueryStatusResponse;
import milerix.tools.QueryServiceUtility.rest.response.orchestrator.QuerySubmitResponse;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.Json;
import io.vertx.ext.web.RoutingContext;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

public class OrchestratorQueryController extends OrchestratorQueryService {

	public static final Logger LOGGER = Logger.getLogger(OrchestratorQueryController.class);
	
	/**
	 * Function used to healthcheck
	 * @param routingContext
	 */
	public void healthCheck(RoutingContext routingContext) {
		
		LOGGER.info(routingContext.request().absoluteURI());
		LOGGER.info(routingContext.request().headers());
		LOGGER.info(routingContext.request().params());
		
		HttpServerResponse response = routingContext.response();
	    response.putHeader("Content-Type", "application/json");
		
		try {
			// Runs on the event loop, not in executeBlocking, so a slow health check holds up
			// every other request on this loop. The jettison object is written with toString
			// rather than Json.encodePrettily.
			JSONObject resultJson = this.healthCheck();
			response.end(resultJson.toString());
        }catch (Throwable e) {
        	e.printStackTrace();
        	// This is the only handler here that sets an HTTP error status; the body wraps the
        	// exception message in an Error with code 500.
        	response.setStatusCode(500).end(Json.encodePrettily(new milerix.tools.QueryServiceUtility.rest.response.Error(500,e.getMessage(),null)));
		}
	}
	
	/**
	 * Function used to submitQuery
	 * @param routingContext
	 */
	public void submitQuery(RoutingContext routingContext) {
	
		LOGGER.info(routingContext.request().absoluteURI());
		LOGGER.info(routingContext.request().headers());
		LOGGER.info(routingContext.request().params());
		LOGGER.info(routingContext.getBodyAsString());
		
		HttpServerResponse response = routingContext.response();
		HttpServerRequest request = routingContext.request();
		response.putHeader("Content-Type", "application/json");
		
		// currentContext() is null off a Vert.x thread, so this handler must be invoked from a
		// route on an event loop. The false flag lets blocking tasks from the same context run in
		// parallel instead of queuing one after another.
		Vertx vert = Vertx.currentContext().owner();
		vert.executeBlocking(future -> {
			try {
				// Relies on the request body having been read for this route; the JSON string is
				// passed on unparsed.
				String jsonQuery = routingContext.getBodyAsString();
				QuerySubmitResponse resultJson = this.submitQuery(jsonQuery);
				future.complete(resultJson);
			} catch (Throwable e) {
				LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
				// Both branches complete the future successfully, so the result handler always has
				// an object to encode; an exception reaches the client as HTTP 200 with a 400 code
				// inside the body.
				QuerySubmitResponse querySubmitResponse = new QuerySubmitResponse(new milerix.tools.QueryServiceUtility.rest.response.Error(400,e.getMessage(),null));
				future.complete(querySubmitResponse);
			}
		}, false, result -> {
			response.end(Json.encodePrettily(result.result()));
		});
		
	}
	
	/**
	 * Function used to getQueryStatus
	 * @param routingContext
	 */
	public void getQueryStatus(RoutingContext routingContext) {

		LOGGER.info(routingContext.request().absoluteURI());
		LOGGER.info(routingContext.request().headers());
		LOGGER.info(routingContext.request().params());
		
		HttpServerResponse response = routingContext.response();
        HttpServerRequest request = routingContext.request();		
		response.putHeader("Content-Type", "application/json");
		
		Vertx vert = Vertx.currentContext().owner();
		vert.executeBlocking(future -> {
			try {
	            // query_id comes from the path or query string; if it is absent, null is passed to
	            // the service and any exception it raises is reported like any other failure.
	            String query_id = request.getParam("query_id");
				QueryStatusResponse queryStatusResponse = this.getQueryStatus(query_id);
				future.complete(queryStatusResponse);
	        } catch (Throwable e) {
	        	LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
	        	// The parameter is read again here so the error response still echoes the
	        	// requested id, null included.
	        	QueryStatusResponse queryStatusResponse = new QueryStatusResponse(request.getParam("query_id"),new milerix.tools.QueryServiceUtility.rest.response.Error(400,e.getMessage(),null));
				future.complete(queryStatusResponse);
	        }
		}, false, result -> {
			response.end(Json.encodePrettily(result.result()));
		});
	}

	/**
	 * Function used to cancelQuery
	 * @param routingContext
	 */
	public void cancelQuery(RoutingContext routingContext) {
		
		LOGGER.info(routingContext.request().absoluteURI());
	    LOGGER.info(routingContext.request().headers());
	    LOGGER.info(routingContext.request().params());
		
	    HttpServerResponse response = routingContext.response();
	    HttpServerRequest request = routingContext.request();	
	    response.putHeader("Content-Type", "application/json");
		
		Vertx vert = Vertx.currentContext().owner();
		vert.executeBlocking(future -> {
			try {
				String query_id = request.getParam("query_id");
				QueryCancelResponse querycancelResponse = this.cancelQuery(query_id);
				future.complete(querycancelResponse);
	        } catch (Throwable e) {
	        	LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
	        	QueryCancelResponse queryCancelResponse = new QueryCancelResponse(request.getParam("query_id"),new milerix.tools.QueryServiceUtility.rest.response.Error(400,e.getMessage(),null));
				future.complete(queryCancelResponse);
	        }
		}, false, result -> {
			response.end(Json.encodePrettily(result.result()));
		});
	}
}
