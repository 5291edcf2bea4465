/*
 * A unit of work that returns a result and may throw any exception.
 */
package milerix.tools.utils;

public interface RetryableTask {
    Object run() throws Exception;
}
