/*
 * Runs as a daemon thread that opens a connection every ten seconds, and ends the whole JVM once
 * none has been valid for over five minutes.
 */
package milerix.replicator.db;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the database every few seconds from a daemon thread and ends the process when no
 * connection could be made for MAX_FAILURE_MS, so that its supervisor can restart it.
 */
public class DbConnectionWatchdog extends Thread {
    private static final Logger LOG = LoggerFactory.getLogger(DbConnectionWatchdog.class);
    private static final long CHECK_INTERVAL_MS = 10 * 1000;
    private static final long MAX_FAILURE_MS = 5 * 60 * 1000;

    private final DbConnectionFactory dbConnectionFactory;

    public DbConnectionWatchdog(DbConnectionFactory dbConnectionFactory) {
        this.dbConnectionFactory = dbConnectionFactory;
        // As a daemon, the thread does not keep the JVM alive by itself.
        setDaemon(true);
        setName(DbConnectionWatchdog.class.getSimpleName());
    }

    @Override
    public void run() {
        // The start time counts as a success, so a database that is down from the start still gets
        // the full five minutes.
        long lastSuccess = System.currentTimeMillis();
        while (true) {
            try (Connection connection = dbConnectionFactory.getConnection()) {
                // isValid waits at most five seconds; a connection that opens but fails this check
                // does not reset the clock.
                if (connection.isValid(5)) {
                    lastSuccess = System.currentTimeMillis();
                }
            } catch (Exception e) {
                LOG.error("Unable to connect to the database", e);
            }
            if (System.currentTimeMillis() - lastSuccess > MAX_FAILURE_MS) {
                LOG.error("No database connection for " + MAX_FAILURE_MS + " ms. Exiting.");
                System.exit(-1);
            }
            try {
                Thread.sleep(CHECK_INTERVAL_MS);
            } catch (InterruptedException e) {
                // An interrupt during the sleep ends the thread without exiting the process.
                return;
            }
        }
    }
}
