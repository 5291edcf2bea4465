/*
 * Unit of work whose run may throw any checked exception.
 */
package milerix.replicator.utils;

public interface RetryableTask {
    void run() throws Exception;
}
