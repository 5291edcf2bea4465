/*
 * Routes MapR-DB service operations to Vert.x Web handlers that reply with JSON. getTables reads
 * source_id from the request, runs the lookup on a worker thread via executeBlocking, and always
 * answers with a JSONObject, using returnError on failure. The two tracking handlers call the
 * service inline on the calling thread. On failure they pass the exception to routingContext.fail,
 * so the router's failure handling decides the status and body.
 */
package milerix.vertx.service;

import com.google.common.base.Throwables;

import milerix.tools.QueryServiceUtility.query.service.maprdb.ERRORCODE;
import milerix.tools.QueryServiceUtility.query.service.maprdb.MaprdbService;
import milerix.tools.QueryServiceUtility.query.service.metacrawl.Params;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.Json;
import io.vertx.ext.web.RoutingContext;

import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class MaprdbController extends MaprdbService {
	
	public final static Logger LOGGER = Logger.getLogger(MaprdbController.class);

	public void getTrackingJSON(RoutingContext routingContext) {
		LOGGER.info(routingContext.request().absoluteURI());
		LOGGER.info(routingContext.request().headers());
		LOGGER.info(routingContext.request().params());

		HttpServerResponse response = routingContext.response();

		response.putHeader("Content-Type", "application/json");

		try {
			JSONObject resultJson = this.getTrackingJSON();
			response.end(Json.encodePrettily(resultJson));
		} catch (Throwable e) {
			e.printStackTrace();
			// fail() hands the exception to the router's failure handlers, or to the Vert.x
			// default 500 reply if there are none. No body is written here.
			routingContext.fail(e);
		}
	}
	
	public void getTables(RoutingContext routingContext) {
		LOGGER.info(routingContext.request().absoluteURI());
		LOGGER.info(routingContext.request().headers());
		LOGGER.info(routingContext.request().params());

		HttpServerResponse response = routingContext.response();
		HttpServerRequest request = routingContext.request();

		response.putHeader("Content-Type", "application/json");

		// Declared outside the lambda so the catch branch can pass it to returnError.
		final Params params = new Params();
		Vertx vertx = Vertx.currentContext().owner();
		vertx.executeBlocking(handler -> {
			try {
				String sourceId = request.getParam("source_id");

				// Records {"source_id": value} before the service call so an error response
				// reports which source was requested. The value is null if the parameter is
				// absent.
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("source_id", sourceId);
				params.addParam("json", jsonObject);

				JSONObject resultJson = this.getTables(sourceId);

				handler.complete(resultJson);
			} catch (Throwable e) {
				LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
				JSONObject errorResponse = returnError(
						ERRORCODE.INTERNALERROR, e, params);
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
			// The body string is passed unparsed. Only the entity's toString() is written, and the
			// Response status is not copied to the HTTP status, so a null entity throws here and
			// goes to fail().
			Response res = this.createTrackInJSON(routingContext.getBodyAsString());
			response.end(res.getEntity().toString());
		} catch (Throwable e) {
			e.printStackTrace();
			routingContext.fail(e);
		}
	}
}
