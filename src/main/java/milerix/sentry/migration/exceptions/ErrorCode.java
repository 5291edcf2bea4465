/*
 * Contract for error types that expose an integer code.
 */
package milerix.sentry.migration.exceptions;

public interface ErrorCode {
    int getNumber();
}
