package milerix.replicator.auditor;

/**
 * Names of the audit log database settings shared by the audit writers.
 */
public class MetastoreAuditLogListener {
    public static final String JDBC_URL_KEY = "milerix.replicator.metastore.audit_log.db.jdbc_url";
    public static final String DB_USERNAME = "milerix.replicator.metastore.audit_log.db.username";
    public static final String DB_PASSWORD = "milerix.replicator.metastore.audit_log.db.password";
}
