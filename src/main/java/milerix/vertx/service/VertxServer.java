/*
 * Starts the HTTP front end of the service as a Vert.x verticle. start builds one instance of each
 * controller and registers each URL pattern on a single Router with the controller method that
 * serves it. It then binds an HTTP server to that router. A request first passes the generic
 * validation handler, then, under most prefixes, a body handler that buffers the body, and finally
 * the handler chosen by verb, path and the produces and consumes media types. Deployment finishes
 * only once the server is listening, which is reported through the future passed to start.
 */
package milerix.vertx.service;

import milerix.tools.config.IWConf;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.http.HttpServer;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.handler.BodyHandler;

public class VertxServer extends AbstractVerticle {

	/**
	 * Uses the asynchronous start form: Vert.x does not treat the verticle as deployed until fut
	 * is completed or failed in the listen callback below, so whoever deploys it waits for the
	 * port to be bound.
	 */
	public void start(Future<Void> fut) {
		// Each controller is created once per start call and its methods are bound as handlers
		// below, so any state a controller keeps is reached by every request routed to it.
		JsonController jsonController = new JsonController();
		XMLController xmlController = new XMLController();
		CopybookMetaCrawlController copybookMetaCrawlController = new CopybookMetaCrawlController();
		ChunkController chunkController = new ChunkController();
		DFIMetaCrawlController dfiMetaCrawlController = new DFIMetaCrawlController();
		HiveController hiveController = new HiveController();
		RestApiController restApiController = new RestApiController();
		IWStreamController iwStreamController = new IWStreamController();
		FWMetaCrawlController fwMetaCrawlController = new FWMetaCrawlController();
		MaprdbController maprdbController = new MaprdbController();
		MongoController mongoController = new MongoController();
		SFDCMetaCrawlController sfdcMetaCrawlServiceController = new SFDCMetaCrawlController();
		OrchestratorQueryController orchestratorQueryController = new OrchestratorQueryController();
		ReplicatorController replicatorController = new ReplicatorController();
		GenericController genericController = new GenericController();

		// Routes are matched in the order they are added, so the registration order below decides
		// which handler sees a request first.
		Router router = Router.router(vertx);
		router.mountSubRouter("/services/ingestion", router);
		router.mountSubRouter("/QueryService", router);
		router.mountSubRouter("/queryservice", router);

		// Registered with no path and before all other routes, so validateRequest runs for every
		// request. A request reaches the routes below only if that handler passes it on with
		// next(); otherwise the handler has to end the response itself.
		router.route().handler(genericController::validateRequest);

		// BodyHandler is attached per prefix, ahead of that prefix's routes, so the whole request
		// body is read into memory before the controller runs. Without it, getBodyAsString in the
		// controllers would have no body to return.
		router.route("/json/*").handler(BodyHandler.create());
		// produces makes the route match only when the request's Accept header allows
		// application/json. consumes additionally requires a matching Content-Type on the request.
		router.get("/json/get/status").handler(jsonController::getTrackInJSON).produces("application/json");
		// No produces or consumes here, unlike the XML save route, so a POST to this path matches
		// whatever its headers say.
		router.post("/json/save").handler(jsonController::save);
		router.post("/json/get/table").handler(jsonController::getTable).produces("application/json").consumes("application/json");
		router.post("/json/get/flatschema").handler(jsonController::getFlatSchema).produces("application/json").consumes("application/json");

		router.route("/xml/*").handler(BodyHandler.create());
		router.get("/xml/get/status").handler(xmlController::getTrackInJSON).produces("application/json");
		// A POST whose Content-Type is not application/json does not match this route, so XML save
		// bodies arrive as JSON text.
		router.post("/xml/save").handler(xmlController::save).produces("application/json").consumes("application/json");
		router.post("/xml/get/table").handler(xmlController::getTable).produces("application/json").consumes("application/json");
		router.post("/xml/get/flatschema").handler(xmlController::getFlatSchema).produces("application/json").consumes("application/json");

		router.route("/copybook/*").handler(BodyHandler.create());
		router.get("/copybook/get/status").handler(copybookMetaCrawlController::getTrackingJSON).produces("application/json");
		router.get("/copybook/singletable/crawl").handler(copybookMetaCrawlController::singleTableRecrawl).produces("application/json");

		router.route("/source/*").handler(BodyHandler.create());
		router.get("/source/get/status").handler(chunkController::getTrackInJSON).produces("application/json");
		router.get("/source/getDistinctValuesForColumn").handler(chunkController::getChunks).produces("application/json");
		router.post("/source/post").handler(chunkController::createTrackInJSON).produces("application/json");

		router.route("/dfi/*").handler(BodyHandler.create());
		router.get("/dfi/get/status").handler(dfiMetaCrawlController::getTrackingJSON).produces("application/json");
		router.get("/dfi/runmetacrawl").handler(dfiMetaCrawlController::runmetacrawl).produces("application/json");

		router.route("/hive_metacrawl/*").handler(BodyHandler.create());
		router.get("/hive_metacrawl/get/status").handler(hiveController::getTrackingJSON).produces("application/json");
		router.get("/hive_metacrawl/get/tables").handler(hiveController::getTables).produces("application/json");
		router.get("/hive_metacrawl/get/mysql/samplerows").handler(hiveController::executeMySQLQuery).produces("application/json");
		router.get("/hive_metacrawl/get/samplerows").handler(hiveController::executeQuery).produces("application/json");
		router.get("/hive_metacrawl/get/samplerows_dfstransfer").handler(hiveController::executeQueryDFSReplicator).produces("application/json");
		// Declares only consumes, so the Accept header plays no part in matching this POST.
		router.post("/hive_metacrawl/post").handler(hiveController::createTrackInJSON).consumes("application/json");

		router.route("/genericrestapi/*").handler(BodyHandler.create());
		router.post("/genericrestapi/save").handler(restApiController::save).produces("application/json");
		router.post("/genericrestapi/get/table").handler(restApiController::getTable).produces("application/json");
		router.post("/genericrestapi/get/flatschema").handler(restApiController::getFlatSchema).produces("application/json").consumes("application/json");
		router.get("/genericrestapi/testconnection").handler(restApiController::testConnection).produces("application/json");
		// :value is a path parameter, so any single segment after page/ matches. For example,
		// /genericrestapi/page/3 gives the handler a request parameter value of 3.
		router.get("/genericrestapi/page/:value").handler(restApiController::getDummyResponse);

		router.route("/stream/*").handler(BodyHandler.create());
		router.get("/stream/get/status").handler(iwStreamController::getTrackInJSON).produces("application/json");
		router.get("/stream/killJob").handler(iwStreamController::killJob).produces("application/json");
		router.get("/stream/getState").handler(iwStreamController::getState).produces("application/json");
		router.get("/stream/submitJob").handler(iwStreamController::submitJob).produces("application/json");

		router.route("/fixedwidth/*").handler(BodyHandler.create());
		router.get("/fixedwidth/get/status").handler(fwMetaCrawlController::getTrackingJSON).produces("application/json");
		router.get("/fixedwidth/runmetacrawl").handler(fwMetaCrawlController::runmetacrawl).produces("application/json");

		router.route("/maprdb/*").handler(BodyHandler.create());
		router.get("/maprdb/get/status").handler(maprdbController::getTrackingJSON).produces("application/json");
		router.get("/maprdb/get/tables").handler(maprdbController::getTables).produces("application/json");
		router.post("/maprdb/post").handler(maprdbController::createTrackInJSON).consumes("application/json");

		router.route("/mongo/*").handler(BodyHandler.create());
		router.get("/mongo/get/status").handler(mongoController::getTrackInJSON).produces("application/json");
		router.get("/mongo/testconnection").handler(mongoController::testConnection).produces("application/json");
		router.post("/mongo/save").handler(mongoController::save).produces("application/json").consumes("application/json");
		router.get("/mongo/get/new_collections").handler(mongoController::getNewCollections).produces("application/json");
		router.post("/mongo/get/flatschema").handler(mongoController::getFlatSchema).produces("application/json").consumes("application/json");
		router.post("/mongo/get/table").handler(mongoController::getTable).produces("application/json").consumes("application/json");
		
		router.route("/sfdc/*").handler(BodyHandler.create());
		router.get("/sfdc/get/status").handler(sfdcMetaCrawlServiceController::getTrackingJSON).produces("application/json");
		router.get("/sfdc/testconnection").handler(sfdcMetaCrawlServiceController::testConnection).produces("application/json");
		router.get("/sfdc/singletable/recrawl").handler(sfdcMetaCrawlServiceController::singleTableRecrawl).produces("application/json");
		router.get("/sfdc/runmetacrawl").handler(sfdcMetaCrawlServiceController::runmetacrawl).produces("application/json");
		
		router.route("/orchestrator/*").handler(BodyHandler.create());
		// No consumes here, so a health probe needs no body or Content-Type.
		router.get("/orchestrator/ping").handler(orchestratorQueryController::healthCheck).produces("application/json");
		router.post("/orchestrator/query/submit").handler(orchestratorQueryController::submitQuery).consumes("application/json").produces("application/json");		
		router.get("/orchestrator/query/status").handler(orchestratorQueryController::getQueryStatus).produces("application/json");		
		router.get("/orchestrator/query/cancel").handler(orchestratorQueryController::cancelQuery).consumes("application/json").produces("application/json");
		
		router.route("/replicator/*").handler(BodyHandler.create());
		router.get("/replicator/explorepaths3").handler(replicatorController::explorePathS3).produces("application/json");
		router.get("/replicator/explorepathgcs").handler(replicatorController::explorePathGCS).produces("application/json");

		HttpServer server = vertx.createHttpServer();
		// router::accept hands each incoming request to the router. The port comes from the
		// http.port key of the deployment config, and tomcat_port from IWConf is used only when
		// that key is absent; for example, config {"http.port": 9090} listens on 9090. The IWConf
		// lookup still runs on every start, because Java evaluates the default argument before the
		// call.
		server.requestHandler(router::accept).listen(config().getInteger("http.port", IWConf.getConfig().getInt("tomcat_port"))
				, result -> {
					// Completing fut marks the deployment as successful. Failing it with the bind
					// error, such as a port already in use, makes the deploy call report that
					// failure.
					if (result.succeeded()) {
						fut.complete();
					} else {
						fut.fail(result.cause());
					}
				});
	}
}
