/*
 * Checks that a JDBC connection can be opened by loading the driver class by name and connecting
 * with the given URL and credentials, returning true only if both succeed.
 */
package milerix.sentry.migration;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestConnection {

    private static final Logger LOGGER = LoggerFactory.getLogger(TestConnection.class.getName());

    public static boolean test(String driver, String url, String username, String password) {

        Connection conn = null;

        try {

            Class.forName(driver);

            LOGGER.info("Connecting to database...");
            conn = DriverManager.getConnection(url, username, password);

            LOGGER.info("Connection successful for url: "+ url);

        } catch (Exception e) {
            // Any failure, such as a driver class missing from the classpath, prints the stack
            // trace and yields false.
            e.printStackTrace();
            return false;
        } finally {
            // The connection is only a probe, so it is closed at once; a close error is ignored.
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                }
            }
        }

        return true;

    }

}
