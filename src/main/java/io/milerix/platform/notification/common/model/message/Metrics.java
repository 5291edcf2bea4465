/*
 * Common base type for the metrics a summary can carry.
 */
package io.milerix.platform.notification.common.model.message;

public class Metrics {
}
