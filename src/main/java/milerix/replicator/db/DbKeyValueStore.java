/*
 * Reads and writes single string values by key, each call on its own connection from the factory.
 * set tries an update first and inserts only when no row changed, so it needs no database-specific
 * upsert syntax.
 */
package milerix.replicator.db;

import milerix.replicator.incremental.StateUpdateException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

/**
 * String key-value pairs kept in a table with the columns key_string and value_string.
 */
public class DbKeyValueStore {
    private final DbConnectionFactory dbConnectionFactory;
    private final String tableName;

    public DbKeyValueStore(DbConnectionFactory dbConnectionFactory, String tableName) {
        this.dbConnectionFactory = dbConnectionFactory;
        this.tableName = tableName;
    }

    public Optional<String> get(String key) throws SQLException {
        try (Connection connection = dbConnectionFactory.getConnection();
             PreparedStatement ps = connection.prepareStatement(
                     "SELECT value_string FROM " + tableName + " WHERE key_string = ?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                // A missing row and a row whose value is NULL both give an empty Optional.
                return rs.next() ? Optional.ofNullable(rs.getString(1)) : Optional.empty();
            }
        }
    }

    public void set(String key, String value) throws StateUpdateException {
        try (Connection connection = dbConnectionFactory.getConnection();
             PreparedStatement update = connection.prepareStatement(
                     "UPDATE " + tableName + " SET value_string = ? WHERE key_string = ?")) {
            update.setString(1, value);
            update.setString(2, key);
            // Zero updated rows means the key is new, so the same connection inserts it.
            if (update.executeUpdate() == 0) {
                try (PreparedStatement insert = connection.prepareStatement(
                        "INSERT INTO " + tableName + " (key_string, value_string) VALUES (?, ?)")) {
                    insert.setString(1, key);
                    insert.setString(2, value);
                    insert.executeUpdate();
                }
            }
        } catch (SQLException e) {
            // SQL errors reach callers as StateUpdateException.
            throw new StateUpdateException(e);
        }
    }
}
