/*
 * Keeps replication jobs in one state table through JDBC, opening a new connection for each call.
 * create inserts a PENDING row and returns the job with its generated id. changeStatus later
 * rewrites the status and extras. On restart getRunnableFromDb reloads PENDING and RUNNING jobs,
 * or abortRunnableFromDb marks them all ABORTED. Neither of these two methods filters by
 * workflow_run_id.
 */
package milerix.replicator.incremental.db;

import milerix.replicator.db.DbConnectionFactory;
import milerix.replicator.incremental.StateUpdateException;
import milerix.replicator.incremental.auditlog.AuditLogEntry;
import milerix.replicator.incremental.auditlog.AuditLogEntryException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;

/**
 * Keeps replication jobs and their status in the state table, tagged with the workflow run id
 * (milerix.replicator.workflow.run.id) when the job runs from the UI.
 */
public class PersistedJobInfoStore {
    private final DbConnectionFactory dbConnectionFactory;
    private final String tableName;
    /**
     * Null when the key is unset; the row then stores NULL.
     */
    private final String workflowRunId;

    public PersistedJobInfoStore(Configuration conf, DbConnectionFactory dbConnectionFactory, String tableName) {
        this.dbConnectionFactory = dbConnectionFactory;
        this.tableName = tableName;
        this.workflowRunId = conf.get("milerix.replicator.workflow.run.id");
    }

    public PersistedJobInfo create(long auditLogId, String operation, AuditLogEntry.ChangedObject object)
            throws StateUpdateException {
        // The same instant is used for create_time and update_time, so a fresh row shows both as
        // equal.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // Naming the "id" column asks the driver to return the generated key, which is read below.
        try (Connection connection = dbConnectionFactory.getConnection();
             PreparedStatement ps = connection.prepareStatement("INSERT INTO " + tableName
                     + " (create_time, update_time, workflow_run_id, audit_log_id, operation, object_type,"
                     + " object_name, status) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", new String[] {"id"})) {
            ps.setTimestamp(1, now);
            ps.setTimestamp(2, now);
            ps.setString(3, workflowRunId);
            ps.setLong(4, auditLogId);
            ps.setString(5, operation);
            ps.setString(6, object.getType().name());
            ps.setString(7, object.getName());
            ps.setString(8, PersistedJobInfo.Status.PENDING.name());
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // A successful insert adds one row, so the first generated key is the new job's
                // id.
                keys.next();
                return new PersistedJobInfo(keys.getLong(1), auditLogId, object);
            }
        } catch (SQLException e) {
            throw new StateUpdateException(e);
        }
    }

    public void changeStatus(PersistedJobInfo job, PersistedJobInfo.Status status, String extras)
            throws StateUpdateException {
        try (Connection connection = dbConnectionFactory.getConnection();
             PreparedStatement ps = connection.prepareStatement("UPDATE " + tableName
                     + " SET status = ?, extras = ?, update_time = ? WHERE id = ?")) {
            ps.setString(1, status.name());
            // Extras is overwritten, not appended, so passing null clears it. The update matches
            // on id alone, and an unknown id changes nothing without an error.
            ps.setString(2, extras);
            ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            ps.setLong(4, job.getId());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new StateUpdateException(e);
        }
    }

    /**
     * Jobs left PENDING or RUNNING by an earlier run.
     */
    public List<PersistedJobInfo> getRunnableFromDb() throws SQLException, AuditLogEntryException {
        // Rows come back in id order, which is creation order.
        List<PersistedJobInfo> jobs = new ArrayList<>();
        try (Connection connection = dbConnectionFactory.getConnection();
             PreparedStatement ps = connection.prepareStatement("SELECT id, audit_log_id, object_type, object_name"
                     + " FROM " + tableName + " WHERE status IN (?, ?) ORDER BY id")) {
            ps.setString(1, PersistedJobInfo.Status.PENDING.name());
            ps.setString(2, PersistedJobInfo.Status.RUNNING.name());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Stored names go back through ChangedObject's checks, so a malformed name
                    // throws AuditLogEntryException, and an unknown object_type makes valueOf
                    // throw IllegalArgumentException.
                    jobs.add(new PersistedJobInfo(rs.getLong(1), rs.getLong(2), new AuditLogEntry.ChangedObject(
                            AuditLogEntry.ObjectType.valueOf(rs.getString(3)), rs.getString(4))));
                }
            }
        }
        return jobs;
    }

    /**
     * This affects every PENDING or RUNNING row in the table, and it also updates update_time.
     */
    public void abortRunnableFromDb() throws SQLException {
        try (Connection connection = dbConnectionFactory.getConnection();
             PreparedStatement ps = connection.prepareStatement("UPDATE " + tableName
                     + " SET status = ?, update_time = ? WHERE status IN (?, ?)")) {
            ps.setString(1, PersistedJobInfo.Status.ABORTED.name());
            ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            ps.setString(3, PersistedJobInfo.Status.PENDING.name());
            ps.setString(4, PersistedJobInfo.Status.RUNNING.name());
            ps.executeUpdate();
        }
    }
}
