/*
 * Adapts JsonService operations to Vert.x Web handlers. save, getTable and getFlatSchema take the
 * raw request body, wrap it as an InputStream and record the body text in a Params object under
 * "json". They run the service call on a worker thread via executeBlocking, and the JSONObject
 * that comes back, success or error, is pretty-encoded on the context thread. getTrackInJSON calls
 * its service method inline. Every failure becomes a JSONObject from returnError carrying
 * ERRORCODE.INTERNALERROR, the exception and the collected Params.
 */
package milerix.vertx.service;

import com.google.common.base.Throwables;

import milerix.tools.QueryServiceUtility.query.service.filecrawler.json.JsonService;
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

public class JsonController extends JsonService {
	
	public final static Logger LOGGER = Logger.getLogger(JsonController.class);

	public void save(RoutingContext routingContext) {
		LOGGER.info(routingContext.request().absoluteURI());
		LOGGER.info(routingContext.request().headers());
		LOGGER.info(routingContext.request().params());
		
		HttpServerResponse response = routingContext.response();
		
		response.putHeader("Content-Type", "application/json");
		
		// Created outside the blocking lambda so the catch branch can hand it to returnError. It
		// holds the body only if the failure happened after addParam ran.
		final Params params = new Params();
		Vertx vertx = Vertx.currentContext().owner();
		vertx.executeBlocking(handler -> {
			try {
				// Trace: if no body was collected, getBodyAsString() returns null and getBytes()
				// throws NullPointerException before addParam runs, so returnError receives an
				// empty Params. getBytes() uses the platform default charset.
				InputStream inputJson = new ByteArrayInputStream(routingContext.getBodyAsString().getBytes());
				params.addParam("json", routingContext.getBodyAsString());

				JSONObject resultJson = this.save(inputJson);

				// Completing in both branches means the result handler always gets a JSONObject to
				// encode, never a failed result.
				handler.complete(resultJson);
			} catch (Throwable e) {
				LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
				JSONObject errorResponse = returnError(ERRORCODE.INTERNALERROR, e, params);
				handler.complete(errorResponse);
			}
		}, false, result -> {
			// org.json.simple.JSONObject is a HashMap, so Jackson encodes it as an ordinary JSON
			// object.
			response.end(Json.encodePrettily(result.result()));
		});
		
	}

	public void getTable(RoutingContext routingContext) {
		LOGGER.info(routingContext.request().absoluteURI());
		LOGGER.info(routingContext.request().headers());
		LOGGER.info(routingContext.request().params());

		HttpServerResponse response = routingContext.response();

		response.putHeader("Content-Type", "application/json");

		final Params params = new Params();
		Vertx vertx = Vertx.currentContext().owner();
		vertx.executeBlocking(handler -> {
			try {
				// Same body handling as save: a missing body fails here, before the params are
				// recorded.
				InputStream inputJson = new ByteArrayInputStream(routingContext.getBodyAsString().getBytes());
				params.addParam("json", routingContext.getBodyAsString());

				System.out.println(params.toString());
				// Like the other service calls, this runs on a worker thread, so blocking I/O
				// inside it does not stall the event loop.
				JSONObject resultJson = this.getTable(inputJson);

				handler.complete(resultJson);
			} catch (Throwable e) {
				LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
				JSONObject errorResponse = returnError(ERRORCODE.INTERNALERROR, e, params);
				handler.complete(errorResponse);
			}
		}, false, result -> {
			response.end(Json.encodePrettily(result.result()));
		});
	}

	public void getFlatSchema(RoutingContext routingContext) {
		LOGGER.info(routingContext.request().absoluteURI());
		LOGGER.info(routingContext.request().headers());
		LOGGER.info(routingContext.request().params());

		HttpServerResponse response = routingContext.response();

		response.putHeader("Content-Type", "application/json");

		final Params params = new Params();
		Vertx vertx = Vertx.currentContext().owner();
		vertx.executeBlocking(handler -> {
			try {
				InputStream inputJson = new ByteArrayInputStream(routingContext.getBodyAsString().getBytes());
				params.addParam("json", routingContext.getBodyAsString());

				JSONObject resultJson = this.getFlatSchema(inputJson);

				handler.complete(resultJson);
			} catch (Throwable e) {
				LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
				JSONObject errorResponse = returnError(ERRORCODE.INTERNALERROR, e, params);
				handler.complete(errorResponse);
			}
		}, false, result -> {
			response.end(Json.encodePrettily(result.result()));
		});
	}

	public void getTrackInJSON(RoutingContext routingContext) {
		LOGGER.info(routingContext.request().absoluteURI());
		LOGGER.info(routingContext.request().headers());
		LOGGER.info(routingContext.request().params());

		HttpServerResponse response = routingContext.response();

		response.putHeader("Content-Type", "application/json");

		try {
			// Runs inline on the event-loop thread, so the service call holds that thread until it
			// returns.
			JSONObject resultJson = this.getTrackInJSON();
			response.end(Json.encodePrettily(resultJson));
		} catch (Throwable e) {
			e.printStackTrace();
			// A fresh, empty Params is used because this handler gathers no request input.
			response.end(Json.encodePrettily(returnError(ERRORCODE.INTERNALERROR, e, new Params())));
		}
	}
}
