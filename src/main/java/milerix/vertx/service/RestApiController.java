/*
 * Routes REST ingestion requests to the inherited RestAPIIngestionService. save, getTable and
 * getFlatSchema turn the request body into an InputStream and run on a worker thread. They keep a
 * copy of the body in Params so a failure can be reported through returnError with INTERNALERROR.
 * testConnection runs on a worker with the sourceId parameter and reports errors through
 * constructResponse. getDummyResponse runs directly on the event loop and hands errors to the
 * router's failure handling.
 */
package milerix.vertx.service;

import com.google.common.base.Throwables;

import milerix.tools.QueryServiceUtility.query.service.restapi.RestAPIIngestionService;
import milerix.tools.QueryServiceUtility.rest.response.filecrawler.Params;
import milerix.tools.filecrawler.ERRORCODE;

import io.vertx.core.MultiMap;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.Json;
import io.vertx.ext.web.RoutingContext;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.ws.rs.core.HttpHeaders;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class RestApiController extends RestAPIIngestionService{

	public static final Logger LOGGER = Logger.getLogger(RestApiController.class);
	/**
	 * Function used to saveJson
	 * @param routingContext
	 */
	public void save(RoutingContext routingContext) {
		LOGGER.info(routingContext.request().absoluteURI());
		LOGGER.info(routingContext.request().headers());
		LOGGER.info(routingContext.request().params());
		
		HttpServerResponse response = routingContext.response();
        response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json");

        // Created on the event loop and filled inside the blocking task; the lambda captures it so
        // the catch block can pass whatever was recorded to returnError.
        Params params = new Params();
        
        Vertx vert = Vertx.currentContext().owner();
		vert.executeBlocking(future -> {
			try {
				// getBytes() uses the platform default charset. If the body is null this line
				// throws before addParam runs, so returnError then receives an empty Params.
				InputStream inputJson = new ByteArrayInputStream( routingContext.getBodyAsString().getBytes() );
				// The body is read a second time and stored under the key json, which this method
				// uses only when building the error.
				params.addParam("json", routingContext.getBodyAsString());
				JSONObject resultJson = this.save(inputJson);
				future.complete(resultJson);
			} catch (Throwable e) {
				LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
				// The catch completes the future instead of failing it, so the encoded error
				// object is written with the default status.
				JSONObject errorResponse = this.returnError(ERRORCODE.INTERNALERROR, e, params);
				future.complete(errorResponse);
			}
		}, false, result -> {
			response.end(Json.encodePrettily(result.result()));
		});
	}
	
	/**
	 * Function used to getTable
	 * @param routingContext
	 */
	public void getTable(RoutingContext routingContext) {
		
		LOGGER.info(routingContext.request().absoluteURI());
		LOGGER.info(routingContext.request().headers());
		LOGGER.info(routingContext.request().params());
		
		HttpServerResponse response = routingContext.response();
		HttpServerRequest request = routingContext.request();
        response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json");

        Params params = new Params();
        Vertx vert = Vertx.currentContext().owner();
		vert.executeBlocking(future -> {
			try {
				// Same body-to-stream conversion as save; the stream is in memory, so leaving it
				// unclosed holds no external resource.
				InputStream inputJson = new ByteArrayInputStream( routingContext.getBodyAsString().getBytes() );
				params.addParam("json", routingContext.getBodyAsString());
				JSONObject resultJson = this.getTable(inputJson);
				future.complete(resultJson);
			} catch (Throwable e) {
				LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
				JSONObject errorResponse = this.returnError(ERRORCODE.INTERNALERROR, e, params);
				future.complete(errorResponse);
			}
		}, false, result -> {
			response.end(Json.encodePrettily(result.result()));
		});
	}

	/**
	 * Function used to getFlatSchema
	 * @param routingContext
	 */
	public void getFlatSchema(RoutingContext routingContext) {
		
		LOGGER.info(routingContext.request().absoluteURI());
		LOGGER.info(routingContext.request().headers());
		LOGGER.info(routingContext.request().params());
		
		HttpServerResponse response = routingContext.response();
		HttpServerRequest request = routingContext.request();
        response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json");

        Params params = new Params();
        Vertx vert = Vertx.currentContext().owner();
		vert.executeBlocking(future -> {
			try {
				InputStream inputJson = new ByteArrayInputStream( routingContext.getBodyAsString().getBytes() );
				params.addParam("json", routingContext.getBodyAsString());
				JSONObject resultJson = this.getFlatSchema(inputJson);
				future.complete(resultJson);
			} catch (Throwable e) {
				LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
				JSONObject errorResponse = this.returnError(ERRORCODE.INTERNALERROR, e, params);
				future.complete(errorResponse);
			}
		}, false, result -> {
			response.end(Json.encodePrettily(result.result()));
		});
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
        response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json");
        
        Vertx vert = Vertx.currentContext().owner();
		vert.executeBlocking(future -> {
			try {
				// Unlike the body-driven handlers, this one takes only the sourceId parameter, and
				// its error object comes from constructResponse rather than returnError.
				String sourceId = request.getParam("sourceId");
				JSONObject resultJson = this.testConnection(sourceId);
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
	 * Passes the full request header map and the value parameter to the service and answers on the
	 * event loop without executeBlocking.
	 */
	public void getDummyResponse(RoutingContext routingContext){
		LOGGER.info(routingContext.request().absoluteURI());
		LOGGER.info(routingContext.request().headers());
		LOGGER.info(routingContext.request().params());
		MultiMap headers = routingContext.request().headers();
		HttpServerResponse response = routingContext.response();
		HttpServerRequest request = routingContext.request();
        response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json");
        try {
        	String page = request.getParam("value");
        	JSONObject resultJson = this.getDummyResponse(headers, page);
        	response.end(Json.encodePrettily(resultJson));
		} catch (Throwable e) {
			e.printStackTrace();
			// Unlike the other handlers, the error is not written here: fail hands it to the
			// route's failure handlers, and Vert.x Web answers 500 if none are set.
			routingContext.fail(e);
		}
	}
}
