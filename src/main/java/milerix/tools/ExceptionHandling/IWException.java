/*
 * Unchecked exception carrying an ErrorCode and, optionally, the name of a missing property. Every
 * constructor ends in the three-argument one, which stores GENERAL_ERROR in place of a null code,
 * so getErrorCode never returns null. wrap passes an existing IWException through unchanged and
 * wraps anything else with a code. setMissingProperty returns the same instance, so it can be
 * chained onto a new exception in a single throw statement.
 */
package milerix.tools.ExceptionHandling;

public class IWException extends RuntimeException {

    // code of an IWException raised without one; no enum constant is a general error
    public static final ErrorCode GENERAL_ERROR = () -> 0;

    private final ErrorCode errorCode;
    /**
     * The only field that changes after construction; it stays null unless setMissingProperty is
     * called.
     */
    private String missingProperty;

    public IWException() {
        this((String) null, null, null);
    }

    public IWException(String message) {
        this(message, null, null);
    }

    public IWException(Throwable cause) {
        this(cause, null);
    }

    public IWException(String message, Throwable cause) {
        this(message, cause, null);
    }

    public IWException(ErrorCode errorCode) {
        this((String) null, null, errorCode);
    }

    public IWException(String message, ErrorCode errorCode) {
        this(message, null, errorCode);
    }

    public IWException(Throwable cause, ErrorCode errorCode) {
        // The message becomes cause.toString(), the cause's class name followed by a colon and its
        // message when it has one; a null cause leaves both the message and the cause null.
        this(cause == null ? null : cause.toString(), cause, errorCode);
    }

    public IWException(String message, Throwable cause, ErrorCode errorCode) {
        super(message, cause);
        this.errorCode = errorCode == null ? GENERAL_ERROR : errorCode;
    }

    public static IWException wrap(Throwable t) {
        return wrap(t, null);
    }

    public static IWException wrap(Throwable t, ErrorCode errorCode) {
        // An IWException is returned as is even when errorCode is passed, so its existing code is
        // kept and the new one is dropped.
        if (t instanceof IWException) {
            return (IWException) t;
        }
        return new IWException(t, errorCode);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMissingProperty() {
        return missingProperty;
    }

    public IWException setMissingProperty(String missingProperty) {
        this.missingProperty = missingProperty;
        return this;
    }
}
