package milerix.replicator.incremental.db;

import milerix.replicator.incremental.auditlog.AuditLogEntry;

/**
 * A replication job as kept in the state table: bring one object of the destination in line
 * with the source.
 */
public class PersistedJobInfo {
    public enum Status { PENDING, RUNNING, SUCCESSFUL, FAILED, ABORTED }

    private final long id;
    private final long auditLogId;
    private final AuditLogEntry.ChangedObject object;

    public PersistedJobInfo(long id, long auditLogId, AuditLogEntry.ChangedObject object) {
        this.id = id;
        this.auditLogId = auditLogId;
        this.object = object;
    }

    public long getId() {
        return id;
    }

    public long getAuditLogId() {
        return auditLogId;
    }

    public AuditLogEntry.ChangedObject getObject() {
        return object;
    }
}
