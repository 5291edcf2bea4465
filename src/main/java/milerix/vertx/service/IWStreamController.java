/*
 * Exposes the stream-job operations of the inherited IWStreamService as Vert.x Web route handlers,
 * each taking a RoutingContext and ending its response. Every handler first logs the request URI,
 * headers and parameters, then calls the service method of the same name. The kill, state and
 * submit handlers read request parameters and run the service call on a worker thread through
 * executeBlocking. They then encode the resulting StreamResponse as pretty JSON back on the
 * context thread. Failures are logged and turned into a StreamResponse built by returnError with
 * code 1007, so the client gets an error body rather than a failed route.
 */
package milerix.vertx.service;

import com.google.common.base.Throwables;

import milerix.tools.QueryServiceUtility.query.service.stream.IWStreamService;
import milerix.tools.QueryServiceUtility.rest.response.stream.StreamResponse;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.Json;
import io.vertx.ext.web.RoutingContext;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

public class IWStreamController extends IWStreamService {
	
	public final static Logger LOGGER = Logger.getLogger(IWStreamController.class);
	
	/**
	 * Calls the service directly on the calling thread, without executeBlocking, and sends the
	 * jettison JSONObject's own toString() rather than a Jackson encoding.
	 */
	public void getTrackInJSON(RoutingContext routingContext) {
		LOGGER.info(routingContext.request().absoluteURI());
		LOGGER.info(routingContext.request().headers());
		LOGGER.info(routingContext.request().params());

		HttpServerResponse response = routingContext.response();

		try {
			JSONObject resultJson = this.getTrackInJSON();
			response.end(resultJson.toString());
		} catch (Throwable e) {
			e.printStackTrace();
			// If the exception came from end() itself, the response may already be written, and a
			// second end() throws IllegalStateException. So the error body is sent only while the
			// response is still open.
			if (!response.ended()) {
				StreamResponse errorResponse = returnError(1007, 
						"Internal error. Something went wrong", null, null);
				response.end(Json.encodePrettily(errorResponse));
			}
		}
	}
	
	public void killJob(RoutingContext routingContext) {
		LOGGER.info(routingContext.request().absoluteURI());
		LOGGER.info(routingContext.request().headers());
		LOGGER.info(routingContext.request().params());
		
		HttpServerResponse response = routingContext.response();
		HttpServerRequest request = routingContext.request();
		
		// Set before the blocking work starts, because headers must be in place before end()
		// writes them.
		response.putHeader("Content-Type", "application/json");
		
		// Vertx.currentContext() is null off a Vert.x thread, so this handler must be invoked from
		// one, as the router does.
		Vertx vertx = Vertx.currentContext().owner();
		// Passing ordered=false lets several blocking calls from this context run in parallel on
		// the worker pool. The last lambda then runs back on the original context with the
		// outcome.
		vertx.executeBlocking(handler -> {
			try {
				// getParam returns null when the parameter is absent, and that null is passed to
				// the service unchanged.
				String table_id = request.getParam("table_id");

				StreamResponse streamResponse = this.killJob(table_id);

				handler.complete(streamResponse);
			} catch (Throwable e) {
				LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
				StreamResponse errorResponse = returnError(1007, 
						"Internal error. Something went wrong", null, null);
				// Both paths complete the future rather than failing it, so an error reaches the
				// result handler as an ordinary StreamResponse payload.
				handler.complete(errorResponse);
			}
		}, false, result -> {
			// result() is the StreamResponse passed to complete(), serialized by Jackson via
			// Json.encodePrettily.
			response.end(Json.encodePrettily(result.result()));
		});
	}
	
	public void getState(RoutingContext routingContext) {
		LOGGER.info(routingContext.request().absoluteURI());
		LOGGER.info(routingContext.request().headers());
		LOGGER.info(routingContext.request().params());
		HttpServerResponse response = routingContext.response();
		HttpServerRequest request = routingContext.request();
		
		response.putHeader("Content-Type", "application/json");
		
		Vertx vertx = Vertx.currentContext().owner();
		vertx.executeBlocking(handler -> {
			try {
				String table_id = request.getParam("table_id");

				StreamResponse streamResponse = this.getState(table_id);

				handler.complete(streamResponse);
			} catch (Throwable e) {
				LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
				StreamResponse errorResponse = returnError(1007, 
						"Internal error. Something went wrong", null, null);
				handler.complete(errorResponse);
			}
		}, false, result -> {
			response.end(Json.encodePrettily(result.result()));
		});
	}
	
	public void submitJob(RoutingContext routingContext) {
		LOGGER.info(routingContext.request().absoluteURI());
		LOGGER.info(routingContext.request().headers());
		LOGGER.info(routingContext.request().params());
		HttpServerResponse response = routingContext.response();
		HttpServerRequest request = routingContext.request();
		
		response.putHeader("Content-Type", "application/json");
		
		Vertx vertx = Vertx.currentContext().owner();
		vertx.executeBlocking(handler -> {
			try {
				// Either parameter may be null if missing. Both are handed to submitJob as they
				// are, with no validation here.
				String job_id = request.getParam("job_id");
				String submit_mech = request.getParam("submit_mech");

				StreamResponse streamResponse = this.submitJob(job_id, submit_mech);

				handler.complete(streamResponse);
			} catch (Throwable e) {
				LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
				StreamResponse errorResponse = returnError(1007, 
						"Internal error. Something went wrong", null, null);
				handler.complete(errorResponse);
			}
		}, false, result -> {
			response.end(Json.encodePrettily(result.result()));
		});
	}
}
