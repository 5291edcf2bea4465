/*
 * Checked exception for failed metastore calls, built from a message, a cause, or both.
 */
package milerix.replicator.common;

public class HiveMetastoreException extends Exception {
    public HiveMetastoreException(String message) {
        super(message);
    }

    public HiveMetastoreException(String message, Throwable cause) {
        super(message, cause);
    }

    public HiveMetastoreException(Throwable cause) {
        super(cause);
    }
}
