/*
 * Unchecked exception that carries a checked cause; PropertiesReader and ShellExecutor raise it
 * around I/O and process failures.
 */
package milerix.sentry.migration.exceptions;

public class IWException extends RuntimeException {

    public IWException(Throwable cause) {
        super(cause);
    }
}
