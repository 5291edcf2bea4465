package milerix.replicator.incremental.auditlog;

import milerix.replicator.db.DbConnectionFactory;

import org.apache.hadoop.conf.Configuration;

public class AuditLogReaderFactory {
    /**
     * The map-reduce stats table holds job statistics only; replication reads just the audit log
     * and objects tables.
     */
    public static AuditLogReader getAuditLogReader(Configuration conf, DbConnectionFactory dbConnectionFactory,
                                                   String auditLogTableName, String objectsTableName,
                                                   String mapRedStatsTableName, long readAfterId) {
        return new AuditLogReader(dbConnectionFactory, auditLogTableName, objectsTableName, readAfterId);
    }
}
