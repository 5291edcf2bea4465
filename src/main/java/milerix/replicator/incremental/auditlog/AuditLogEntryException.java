/*
 * Checked error raised for malformed audit log object names and for SQL failures while reading the
 * log.
 */
package milerix.replicator.incremental.auditlog;

public class AuditLogEntryException extends Exception {
    public AuditLogEntryException(String message) {
        super(message);
    }

    public AuditLogEntryException(Throwable cause) {
        super(cause);
    }
}
