/*
 * Outcome a notification reports for a finished job: success or failure.
 */
package io.milerix.platform.notification.common.model;

public enum JobStatus {
    SUCCESS, FAILED
}
