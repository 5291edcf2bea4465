/*
 * Checks authentication before later route handlers run. validateRequest builds an authentication
 * service from the platform configuration and lets ApiUtil perform the check. It continues the
 * route on success and sends a 401 error otherwise.
 */
package milerix.vertx.service;

import milerix.tools.ExceptionHandling.IWException;

import io.milerix.platform.common.model.ServiceContext;
import io.milerix.platform.common.service.AuthenticationService;
import io.milerix.platform.common.service.AuthenticationServiceImpl;
import io.milerix.platform.common.util.ApiUtil;
import io.milerix.platform.common.util.CommonsUtil;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.ext.web.RoutingContext;

import org.apache.log4j.Logger;

public class GenericController {
    public static final Logger LOGGER = Logger.getLogger(GenericController.class);

    /**
     * Reassigned on every validateRequest call, so it holds the service built for the latest
     * request.
     */
    AuthenticationService authService;

    public void validateRequest(RoutingContext routingContext) {
        try {
            authService = new AuthenticationServiceImpl(new ServiceContext(), CommonsUtil.getPlatformConfig());
            ApiUtil.doAuthentication(routingContext, authService, auth -> {
                if (auth.succeeded())
                    routingContext.next();
                else {
                    ApiUtil.sendError(routingContext, HttpResponseStatus.UNAUTHORIZED.code(), auth.cause().getMessage());
                }
            });
        } catch (Throwable e) {
            // Only exceptions thrown while setting up the check land here. They are logged and
            // rethrown as IWException out of the handler. Failures reported through the callback
            // instead become the 401 reply.
            e.printStackTrace();
            LOGGER.info(String.format("Exception %s",e.getMessage()));
            throw new IWException(e.getMessage());
        }
    }
}
