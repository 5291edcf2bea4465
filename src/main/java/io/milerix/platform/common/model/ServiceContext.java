package io.milerix.platform.common.model;

/**
 * Context a platform service is created in; the query service passes an empty one.
 */
public class ServiceContext {
}
