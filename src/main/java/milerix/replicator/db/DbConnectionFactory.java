/*
 * Source of JDBC connections; each caller shown closes the connection it gets.
 */
package milerix.replicator.db;

import java.sql.Connection;
import java.sql.SQLException;

public interface DbConnectionFactory {
    Connection getConnection() throws SQLException;
}
