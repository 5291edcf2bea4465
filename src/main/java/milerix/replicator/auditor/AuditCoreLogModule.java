/*
 * Holds the connection, session state, entity sets and user for one command. run inserts one row
 * and returns the id the database generated for it, the kind of value ObjectLogModule stores in
 * audit_log_id. The read and write counts are the sizes of the two entity sets.
 */
package milerix.replicator.auditor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Set;

import org.apache.hadoop.hive.ql.hooks.ReadEntity;
import org.apache.hadoop.hive.ql.hooks.WriteEntity;
import org.apache.hadoop.security.UserGroupInformation;

/**
 * Writes the core audit row of one command (time, type, text, query id, user) and returns its id.
 * The table is named by milerix.replicator.audit_log.core.table_name (default audit_log).
 */
class AuditCoreLogModule {
    private final Connection connection;
    private final SessionStateLite sessionStateLite;
    private final Set<ReadEntity> readEntities;
    private final Set<WriteEntity> writeEntities;
    private final UserGroupInformation userGroupInformation;

    AuditCoreLogModule(Connection connection, SessionStateLite sessionStateLite, Set<ReadEntity> readEntities,
                       Set<WriteEntity> writeEntities, UserGroupInformation userGroupInformation) {
        this.connection = connection;
        this.sessionStateLite = sessionStateLite;
        this.readEntities = readEntities;
        this.writeEntities = writeEntities;
        this.userGroupInformation = userGroupInformation;
    }

    long run() throws SQLException {
        // The table name is taken from the session configuration and joined into the SQL text; it
        // is not a bind parameter.
        String table = sessionStateLite.getConf().get(HDFSWatcher.AUDIT_LOG_CORE_DB_TABLE, "audit_log");
        String sql = "INSERT INTO " + table + " (create_time, command_type, command, query_id, username,"
                + " read_count, write_count) VALUES (?, ?, ?, ?, ?, ?, ?)";
        // Asks the driver to return the generated "id" column so run can hand it back.
        try (PreparedStatement ps = connection.prepareStatement(sql, new String[] {"id"})) {
            // create_time is the insert time taken from the JVM clock.
            ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            ps.setString(2, sessionStateLite.getCommandType());
            ps.setString(3, sessionStateLite.getCmd());
            ps.setString(4, sessionStateLite.getQueryId());
            // Without a user, the username column is set to SQL NULL.
            ps.setString(5, userGroupInformation == null ? null : userGroupInformation.getShortUserName());
            ps.setInt(6, readEntities.size());
            ps.setInt(7, writeEntities.size());
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // Expects exactly one generated-key row. If the driver returns none, getLong
                // throws SQLException.
                keys.next();
                return keys.getLong(1);
            }
        }
    }
}
