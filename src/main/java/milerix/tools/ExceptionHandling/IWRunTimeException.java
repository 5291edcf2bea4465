/*
 * Plain unchecked exception taking a message, a cause or both; unlike IWException it carries no
 * error code.
 */
package milerix.tools.ExceptionHandling;

public class IWRunTimeException extends RuntimeException {

    public IWRunTimeException(String message) {
        super(message);
    }

    public IWRunTimeException(Throwable cause) {
        super(cause);
    }

    public IWRunTimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
