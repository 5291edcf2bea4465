/*
 * Contract for error constants that expose an integer code through getNumber.
 */
package milerix.tools.ExceptionHandling;

public interface ErrorCode {
    int getNumber();
}
