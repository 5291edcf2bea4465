/*
 * run prepares one INSERT and adds one batched row per read entity, then one per written entity,
 * each tied to auditLogId. It sends all the rows with a single executeBatch, and the statement is
 * closed even on failure. With no entities, the batch is empty.
 */
package milerix.replicator.auditor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Set;

import org.apache.hadoop.hive.ql.hooks.Entity;
import org.apache.hadoop.hive.ql.hooks.ReadEntity;
import org.apache.hadoop.hive.ql.hooks.WriteEntity;

/**
 * Writes one row per read (INPUT) and written (OUTPUT) object of a command: its type (TABLE,
 * PARTITION, DFS_DIR, ...) and name ("db@table", "db@table@partition" or a path). The table is
 * named by milerix.replicator.audit_log.objects.table_name (default audit_objects).
 */
class ObjectLogModule {
    private final Connection connection;
    private final SessionStateLite sessionStateLite;
    private final Set<ReadEntity> readEntities;
    private final Set<WriteEntity> writeEntities;
    private final long auditLogId;

    ObjectLogModule(Connection connection, SessionStateLite sessionStateLite, Set<ReadEntity> readEntities,
                    Set<WriteEntity> writeEntities, long auditLogId) {
        this.connection = connection;
        this.sessionStateLite = sessionStateLite;
        this.readEntities = readEntities;
        this.writeEntities = writeEntities;
        this.auditLogId = auditLogId;
    }

    void run() throws SQLException {
        // Table name comes from the session configuration and is joined into the SQL text.
        String table = sessionStateLite.getConf().get(HDFSWatcher.AUDIT_LOG_OBJECTS_DB_TABLE, "audit_objects");
        try (PreparedStatement ps = connection.prepareStatement("INSERT INTO " + table
                + " (audit_log_id, category, type, name) VALUES (?, ?, ?, ?)")) {
            // INPUT rows are added before OUTPUT rows, so that is their batch order.
            addRows(ps, "INPUT", readEntities);
            addRows(ps, "OUTPUT", writeEntities);
            ps.executeBatch();
        }
    }

    /**
     * Every parameter is set again for each entity before addBatch, which records the current
     * values as one row.
     */
    private void addRows(PreparedStatement ps, String category, Set<? extends Entity> entities) throws SQLException {
        for (Entity entity : entities) {
            ps.setLong(1, auditLogId);
            ps.setString(2, category);
            // The type is stored as the enum constant's name.
            ps.setString(3, entity.getType().name());
            ps.setString(4, entity.getName());
            ps.addBatch();
        }
    }
}
