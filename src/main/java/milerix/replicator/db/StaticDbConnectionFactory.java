package milerix.replicator.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens a new connection to one fixed database on every call. dbType is "postgres" or "mysql";
 * the JDBC URL picks the driver.
 */
public class StaticDbConnectionFactory implements DbConnectionFactory {
    private final String dbType;
    private final String jdbcUrl;
    private final String username;
    private final String password;

    public StaticDbConnectionFactory(String dbType, String jdbcUrl, String username, String password) {
        this.dbType = dbType;
        this.jdbcUrl = jdbcUrl;
        this.username = username;
        this.password = password;
    }

    @Override
    public Connection getConnection() throws SQLException {
        try {
            return DriverManager.getConnection(jdbcUrl, username, password);
        } catch (SQLException e) {
            throw new SQLException("Unable to connect to " + dbType + " database " + jdbcUrl, e);
        }
    }
}
