/*
 * Stand-in for the platform's sign-in service client (io.milerix.platform.common.service
 * .AuthenticationServiceImpl), which asks the platform's authentication server about the caller's
 * token. Here a request is signed in only when it bears the token set in conf under
 * "query_service_auth_token"; with no token set every request is refused.
 */
package io.milerix.platform.common.service;

import io.milerix.platform.common.model.ServiceContext;
import io.milerix.platform.common.util.CommonsUtil;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class AuthenticationServiceImpl implements AuthenticationService {

    private final String expectedToken;

    public AuthenticationServiceImpl(ServiceContext context, JsonObject platformConfig) {
        this.expectedToken = platformConfig.getString(CommonsUtil.AUTH_TOKEN, "");
    }

    @Override
    public void authenticate(String token, Handler<AsyncResult<Void>> resultHandler) {
        if (token != null && !expectedToken.isEmpty() && MessageDigest.isEqual(
                expectedToken.getBytes(StandardCharsets.UTF_8), token.getBytes(StandardCharsets.UTF_8))) {
            resultHandler.handle(Future.succeededFuture());
        } else {
            resultHandler.handle(Future.failedFuture(token == null ? "Authentication token missing" : "Invalid authentication token"));
        }
    }
}
