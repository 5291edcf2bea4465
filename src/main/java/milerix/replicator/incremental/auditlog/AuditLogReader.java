/*
 * Pages through the audit log with a cursor, lastReadId, that holds the highest id already
 * returned. Each nextEntries call takes the next id-ordered rows in one query and collects their
 * OUTPUT objects in a second query. Both queries use one connection, and the cursor moves only
 * after both succeed. Methods are synchronized, so concurrent callers never receive the same page.
 */
package milerix.replicator.incremental.auditlog;

import milerix.replicator.db.DbConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads audit log rows in id order, each with its OUTPUT rows from the objects table.
 */
public class AuditLogReader {
    private final DbConnectionFactory dbConnectionFactory;
    private final String auditLogTableName;
    private final String objectsTableName;
    /**
     * Exclusive lower bound for the next read; rows with this id or below are never returned.
     */
    private long lastReadId;

    public AuditLogReader(DbConnectionFactory dbConnectionFactory, String auditLogTableName,
                          String objectsTableName, long readAfterId) {
        this.dbConnectionFactory = dbConnectionFactory;
        this.auditLogTableName = auditLogTableName;
        this.objectsTableName = objectsTableName;
        this.lastReadId = readAfterId;
    }

    /**
     * Moves the cursor in either direction, so a smaller id makes later calls return rows again.
     */
    public synchronized void setReadAfterId(long readAfterId) {
        this.lastReadId = readAfterId;
    }

    /**
     * Up to maxEntries rows after the last one read; the position moves past them.
     */
    public synchronized List<AuditLogEntry> nextEntries(int maxEntries) throws AuditLogEntryException {
        // The LinkedHashMap keeps ascending id order for the result and gives lookup by id when
        // objects are attached.
        Map<Long, AuditLogEntry> entries = new LinkedHashMap<>();
        // After the loop this holds the last, and so largest, id read. It bounds the objects query
        // to the same range.
        long maxId = lastReadId;
        try (Connection connection = dbConnectionFactory.getConnection()) {
            try (PreparedStatement ps = connection.prepareStatement("SELECT id, command_type FROM "
                    + auditLogTableName + " WHERE id > ? ORDER BY id LIMIT ?")) {
                ps.setLong(1, lastReadId);
                ps.setInt(2, maxEntries);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        maxId = rs.getLong(1);
                        entries.put(maxId, new AuditLogEntry(maxId, rs.getString(2)));
                    }
                }
            }
            // With no new rows, the cursor stays where it is and an empty list is returned.
            if (entries.isEmpty()) {
                return new ArrayList<>();
            }
            // The range (lastReadId, maxId] matches exactly the page just read. Ordering by the
            // objects table id keeps each entry's outputs in insertion order.
            try (PreparedStatement ps = connection.prepareStatement("SELECT audit_log_id, type, name FROM "
                    + objectsTableName + " WHERE category = 'OUTPUT' AND audit_log_id > ? AND audit_log_id <= ?"
                    + " ORDER BY id")) {
                ps.setLong(1, lastReadId);
                ps.setLong(2, maxId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // The null check guards against an object row whose id falls in the range
                        // but was not among the fetched rows.
                        AuditLogEntry entry = entries.get(rs.getLong(1));
                        if (entry != null) {
                            entry.addOutput(rs.getString(2), rs.getString(3));
                        }
                    }
                }
            }
            // The cursor moves only here. A SQLException, or a malformed name thrown by addOutput,
            // leaves it unchanged, so the same page is read again on the next call.
            lastReadId = maxId;
        } catch (SQLException e) {
            throw new AuditLogEntryException(e);
        }
        return new ArrayList<>(entries.values());
    }
}
