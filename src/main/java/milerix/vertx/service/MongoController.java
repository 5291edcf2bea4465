/*
 * Maps MongoService operations onto Vert.x Web handlers that always end with a JSON body.
 * testConnection and getNewCollections take sourceId from the request parameters. save,
 * getFlatSchema and getTable pass the request body to the service as an InputStream. Those five
 * run the service call via executeBlocking and pretty-encode the returned JSONObject on the
 * context thread, while getTrackInJSON runs inline. On any Throwable, each handler logs the stack
 * trace and fills an empty JSONObject through the inherited constructResponse with true and the
 * exception message. It sends that as the body with the default status, instead of failing the
 * route.
 */
package milerix.vertx.service;

import com.google.common.base.Throwables;

import milerix.tools.QueryServiceUtility.query.service.mongodb.MongoService;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.Json;
import io.vertx.ext.web.RoutingContext;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class MongoController extends MongoService {
	
	public final static Logger LOGGER = Logger.getLogger(MongoController.class);

	/**
	 * The only handler here that calls its service method on the event-loop thread rather than
	 * through executeBlocking.
	 */
	public void getTrackInJSON(RoutingContext routingContext) {
		LOGGER.info(routingContext.request().absoluteURI());
		LOGGER.info(routingContext.request().headers());
		LOGGER.info(routingContext.request().params());

		HttpServerResponse response = routingContext.response();

		response.putHeader("Content-Type", "application/json");

		try {
			JSONObject resultJson = this.getTrackInJSON();
			response.end(Json.encodePrettily(resultJson));
		} catch (Throwable e) {
			e.printStackTrace();
			JSONObject errorResponse = new JSONObject();
			LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
			// getMessage() can be null, for example for an exception created without a message,
			// and is passed to constructResponse as it is.
			constructResponse(errorResponse, true, e.getMessage());
			response.end(Json.encodePrettily(errorResponse));
		}
	}

	public void testConnection(RoutingContext routingContext) {
		LOGGER.info(routingContext.request().absoluteURI());
		LOGGER.info(routingContext.request().headers());
		LOGGER.info(routingContext.request().params());

		HttpServerResponse response = routingContext.response();
		HttpServerRequest request = routingContext.request();

		response.putHeader("Content-Type", "application/json");

		Vertx vertx = Vertx.currentContext().owner();
		// ordered=false allows concurrent blocking calls from this context. The completion lambda
		// runs back on the original context.
		vertx.executeBlocking(handler -> {
			try {
				// The key is "sourceId" and getParam returns null when it is absent. That null
				// goes straight to the service.
				String sourceId = request.getParam("sourceId");

				JSONObject resultJson = this.testConnection(sourceId);

				handler.complete(resultJson);
			} catch (Throwable e) {
				JSONObject errorResponse = new JSONObject();
				LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
				constructResponse(errorResponse, true, e.getMessage());
				// Completing rather than failing means result() below always holds a JSONObject,
				// whether the call succeeded or not.
				handler.complete(errorResponse);
			}
		}, false, result -> {
			response.end(Json.encodePrettily(result.result()));
		});
	}

	public void save(RoutingContext routingContext) {
		LOGGER.info(routingContext.request().absoluteURI());
		LOGGER.info(routingContext.request().headers());
		LOGGER.info(routingContext.request().params());
		
		HttpServerResponse response = routingContext.response();
		routingContext.request();
		
		response.putHeader("Content-Type", "application/json");
		
		Vertx vertx = Vertx.currentContext().owner();
		vertx.executeBlocking(handler -> {
			try {
				// If no body was collected, getBodyAsString() is null, and the resulting
				// NullPointerException becomes the error body. The bytes use the platform default
				// charset.
				InputStream inputJson = new ByteArrayInputStream(routingContext.getBodyAsString().getBytes());

				JSONObject resultJson = this.save(inputJson);

				handler.complete(resultJson);
			} catch (Throwable e) {
				JSONObject errorResponse = new JSONObject();
				LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
				constructResponse(errorResponse, true, e.getMessage());
				handler.complete(errorResponse);
			}
		}, false, result -> {
			response.end(Json.encodePrettily(result.result()));
		});
	}
	
	public void getNewCollections(RoutingContext routingContext) {
		LOGGER.info(routingContext.request().absoluteURI());
		LOGGER.info(routingContext.request().headers());
		LOGGER.info(routingContext.request().params());
		
		HttpServerResponse response = routingContext.response();
		HttpServerRequest request = routingContext.request();
		
		response.putHeader("Content-Type", "application/json");
		
		Vertx vertx = Vertx.currentContext().owner();
		vertx.executeBlocking(handler -> {
			try {
				// Same parameter lookup as testConnection, with the same null result when sourceId
				// is missing.
				String sourceId = request.getParam("sourceId");

				JSONObject resultJson = this.getNewCollections(sourceId);

				handler.complete(resultJson);
			} catch (Throwable e) {
				JSONObject errorResponse = new JSONObject();
				LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
				constructResponse(errorResponse, true, e.getMessage());
				handler.complete(errorResponse);
			}
		}, false, result -> {
			// Jackson encodes the json-simple JSONObject as a plain map, since that class extends
			// HashMap.
			response.end(Json.encodePrettily(result.result()));
		});
	}

	public void getFlatSchema(RoutingContext routingContext) {
		LOGGER.info(routingContext.request().absoluteURI());
		LOGGER.info(routingContext.request().headers());
		LOGGER.info(routingContext.request().params());

		HttpServerResponse response = routingContext.response();
		routingContext.request();

		response.putHeader("Content-Type", "application/json");

		Vertx vertx = Vertx.currentContext().owner();
		vertx.executeBlocking(handler -> {
			try {
				// Reads the same body as save. An empty or missing body ends up in the error path
				// only if the service or the null check throws.
				InputStream inputJson = new ByteArrayInputStream(routingContext.getBodyAsString().getBytes());

				JSONObject resultJson = this.getFlatSchema(inputJson);

				handler.complete(resultJson);
			} catch (Throwable e) {
				JSONObject errorResponse = new JSONObject();
				LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
				constructResponse(errorResponse, true, e.getMessage());
				handler.complete(errorResponse);
			}
		}, false, result -> {
			response.end(Json.encodePrettily(result.result()));
		});
	}

	public void getTable(RoutingContext routingContext) {
		LOGGER.info(routingContext.request().absoluteURI());
		LOGGER.info(routingContext.request().headers());
		LOGGER.info(routingContext.request().params());

		HttpServerResponse response = routingContext.response();
		routingContext.request();

		response.putHeader("Content-Type", "application/json");

		Vertx vertx = Vertx.currentContext().owner();
		vertx.executeBlocking(handler -> {
			try {
				// The body stream is created fresh for each request and handed to getTable, which
				// reads from it on the worker thread.
				InputStream inputJson = new ByteArrayInputStream(routingContext.getBodyAsString().getBytes());

				JSONObject resultJson = this.getTable(inputJson);

				handler.complete(resultJson);
			} catch (Throwable e) {
				JSONObject errorResponse = new JSONObject();
				LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
				constructResponse(errorResponse, true, e.getMessage());
				handler.complete(errorResponse);
			}
		}, false, result -> {
			// Runs on the context thread after the blocking work, so ending the response here
			// stays on the thread Vert.x expects.
			response.end(Json.encodePrettily(result.result()));
		});
	}
}
