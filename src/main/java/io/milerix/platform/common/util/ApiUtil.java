package io.milerix.platform.common.util;

import io.milerix.platform.common.service.AuthenticationService;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

/**
 * Request helpers shared by the platform's HTTP services.
 */
public class ApiUtil {

    public static final String AUTH_HEADER = "X-Auth-Token";

    /**
     * Checks the platform token of the request's AUTH_HEADER header. The Authorization header is
     * left to the routes themselves (the sample REST page checks its own bearer token).
     */
    public static void doAuthentication(RoutingContext routingContext, AuthenticationService authService,
            Handler<AsyncResult<Void>> resultHandler) {
        authService.authenticate(routingContext.request().getHeader(AUTH_HEADER), resultHandler);
    }

    public static void sendError(RoutingContext routingContext, int statusCode, String message) {
        routingContext.response().setStatusCode(statusCode).putHeader("Content-Type", "application/json")
                .end(new JsonObject().put("error", new JsonObject().put("code", statusCode).put("message", message)).encode());
    }
}
