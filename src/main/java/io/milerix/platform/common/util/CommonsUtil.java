package io.milerix.platform.common.util;

import io.vertx.core.json.JsonObject;

import milerix.tools.config.IWConf;

/**
 * Platform settings the common services read, taken from the product's conf.
 */
public class CommonsUtil {

    public static final String AUTH_TOKEN = "auth_token";

    public static JsonObject getPlatformConfig() {
        return new JsonObject().put(AUTH_TOKEN, IWConf.getConfig().getString("query_service_auth_token", ""));
    }
}
