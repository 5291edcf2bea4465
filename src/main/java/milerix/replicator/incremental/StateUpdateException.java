/*
 * Checked wrapper that PersistedJobInfoStore throws around SQL errors from its writes.
 */
package milerix.replicator.incremental;

public class StateUpdateException extends Exception {
    public StateUpdateException(Throwable cause) {
        super(cause);
    }
}
