/*
 * Unchecked exception that carries a message and, optionally, the underlying exception as its
 * cause.
 */
package milerix.tools.exception;

public class HBaseSchemaException extends RuntimeException {
    
    private static final long serialVersionUID = 1L;
    
    public HBaseSchemaException(String message) {
        super(message);
    }
    
    
    public HBaseSchemaException(String message, Exception cause) {
        super(message, cause);
    }
}
