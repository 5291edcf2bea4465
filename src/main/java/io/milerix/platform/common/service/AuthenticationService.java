package io.milerix.platform.common.service;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;

/**
 * The platform's sign-in check: succeeds when the token belongs to a signed-in caller.
 */
public interface AuthenticationService {

    void authenticate(String token, Handler<AsyncResult<Void>> resultHandler);
}
