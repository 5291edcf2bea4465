/*
 * Adapts the XML crawl operations inherited from XmlService to Vert.x requests routed by
 * VertxServer. Each handler logs the URI, headers and parameters, calls the matching inherited
 * method and writes its JSONObject result as pretty-printed JSON. The status handler runs on the
 * event loop. save, getTable and getFlatSchema wrap the body in a stream, run on a worker thread
 * through executeBlocking and end the response from the result callback. A Throwable caught in any
 * handler becomes an INTERNALERROR body built by returnError, so the client still receives JSON.
 */
package milerix.vertx.service;

import com.google.common.base.Throwables;

import milerix.tools.QueryServiceUtility.query.service.filecrawler.xml.XmlService;
import milerix.tools.QueryServiceUtility.rest.response.filecrawler.Params;
import milerix.tools.filecrawler.ERRORCODE;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.Json;
import io.vertx.ext.web.RoutingContext;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class XMLController extends XmlService {
	public static final Logger LOGGER = Logger.getLogger(XMLController.class);

	public void getTrackInJSON(RoutingContext routingContext) {
		LOGGER.info(routingContext.request().absoluteURI());
		LOGGER.info(routingContext.request().headers());
		LOGGER.info(routingContext.request().params());
		HttpServerResponse response = routingContext.response();
		try {
			// Runs on the event loop thread, so other requests on that loop wait until this call
			// returns.
			JSONObject resultJson = this.getTrackInJSON();
			response.end(Json.encodePrettily(resultJson));
		} catch (Throwable e) {
			e.printStackTrace();
			response.end(Json.encodePrettily(this.returnError(ERRORCODE.INTERNALERROR, e, new Params())));
		}
	}

	public void save(RoutingContext routingContext) {
		LOGGER.info(routingContext.request().absoluteURI());
		LOGGER.info(routingContext.request().headers());
		LOGGER.info(routingContext.request().params());
		HttpServerResponse response = routingContext.response();
		response.putHeader("Content-Type", "application/json");
		Params params = new Params();
		// The current context is set because Vert.x calls this handler on an event loop.
		// executeBlocking moves the work off that loop so that processing the body does not stall
		// it.
		Vertx vertx = Vertx.currentContext().owner();
		// ordered is false below, so several requests on the same context can run on worker
		// threads at the same time instead of one after another.
		vertx.executeBlocking(handler -> {
			try {
				// getBytes uses the platform default charset, so non-ASCII characters reach save
				// encoded with that charset, which is not necessarily UTF-8.
				InputStream inputJson = new ByteArrayInputStream(routingContext.getBodyAsString().getBytes());
				// params keeps the raw body under the key json only so it can be passed to
				// returnError if the call fails.
				params.addParam("json", routingContext.getBodyAsString());
				JSONObject resultJson = this.save(inputJson);
				handler.complete(resultJson);
			} catch (Throwable e) {
				LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
				JSONObject errorResponse = this.returnError(ERRORCODE.INTERNALERROR, e, params);
				// Completing with the error JSON instead of failing keeps the callback on one
				// path: result.result() holds either the service output or the error body.
				handler.complete(errorResponse);
			}
		}, false, result -> response.end(Json.encodePrettily(result.result())));
	}

	/**
	 * Same flow as save, but it delegates to the inherited getTable.
	 */
	public void getTable(RoutingContext routingContext) {
		LOGGER.info(routingContext.request().absoluteURI());
		LOGGER.info(routingContext.request().headers());
		LOGGER.info(routingContext.request().params());
		HttpServerResponse response = routingContext.response();
		response.putHeader("Content-Type", "application/json");
		Params params = new Params();
		Vertx vertx = Vertx.currentContext().owner();
		vertx.executeBlocking(handler -> {
			try {
				InputStream inputJson = new ByteArrayInputStream(routingContext.getBodyAsString().getBytes());
				params.addParam("json", routingContext.getBodyAsString());
				JSONObject resultJson = this.getTable(inputJson);
				handler.complete(resultJson);
			} catch (Throwable e) {
				LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
				JSONObject errorResponse = this.returnError(ERRORCODE.INTERNALERROR, e, params);
				handler.complete(errorResponse);
			}
		}, false, result -> response.end(Json.encodePrettily(result.result())));
	}

	/**
	 * Same flow as save, but it delegates to the inherited getFlatSchema.
	 */
	public void getFlatSchema(RoutingContext routingContext) {
		LOGGER.info(routingContext.request().absoluteURI());
		LOGGER.info(routingContext.request().headers());
		LOGGER.info(routingContext.request().params());
		HttpServerResponse response = routingContext.response();
		response.putHeader("Content-Type", "application/json");
		Params params = new Params();
		Vertx vertx = Vertx.currentContext().owner();
		vertx.executeBlocking(handler -> {
			try {
				InputStream inputJson = new ByteArrayInputStream(routingContext.getBodyAsString().getBytes());
				params.addParam("json", routingContext.getBodyAsString());
				JSONObject resultJson = this.getFlatSchema(inputJson);
				handler.complete(resultJson);
			} catch (Throwable e) {
				LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
				JSONObject errorResponse = this.returnError(ERRORCODE.INTERNALERROR, e, params);
				handler.complete(errorResponse);
			}
		}, false, result -> response.end(Json.encodePrettily(result.result())));
	}
}
