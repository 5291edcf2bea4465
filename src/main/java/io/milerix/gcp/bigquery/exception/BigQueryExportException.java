/*
 * Unchecked exception for a failed BigQuery export, with or without an underlying cause.
 */
package io.milerix.gcp.bigquery.exception;

public class BigQueryExportException extends RuntimeException {
    public BigQueryExportException(String message) {
        super(message);
    }

    public BigQueryExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
