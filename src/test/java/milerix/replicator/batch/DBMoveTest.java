/*
 * Runs DBMove's main against a Hive metastore. It gets a one-line CSV naming the source database,
 * a table and the target database. The test checks that the table and its partition appear in the
 * target, and that a port where no metastore listens ends with a HiveMetastoreException carrying
 * the connect error.
 */
package milerix.replicator.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import milerix.replicator.common.HiveMetastoreException;
import milerix.testsupport.TestEnv;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;

/** DB move from main against the Hive host's metastore (127.0.0.1:9083). */
public class DBMoveTest {
    private static final String HIVE = "jdbc:hive2://127.0.0.1:10000/default";

    private static String[] args(String port) throws Exception {
        Path input = Files.createTempFile("repl-move", ".csv");
        // The three fields are the source database, the table and the target database.
        Files.write(input, "repl_t_move_src,sales,repl_t_moved\n".getBytes(StandardCharsets.UTF_8));
        // Setting the metastore's connect retries to 1 keeps the unreachable-port case short.
        return new String[] {"--metastore-host", "127.0.0.1", "--port", port, "--secure-props",
                "hive.metastore.connect.retries=1", "--input-file", input.toString()};
    }

    @Test
    public void copiesTableAndPartitionsToTheNewDatabase() throws Exception {
        Path data = Files.createTempDirectory("repl-move");
        Files.createDirectories(data.resolve("ds=1"));
        Files.write(data.resolve("ds=1/p0"), "1,a\n".getBytes(StandardCharsets.UTF_8));
        // An external table over a local directory whose ds=1 subdirectory holds one row,
        // registered as a partition.
        TestEnv.exec(HIVE, "DROP DATABASE IF EXISTS repl_t_move_src CASCADE", "DROP DATABASE IF EXISTS repl_t_moved CASCADE",
                "CREATE DATABASE repl_t_move_src", "CREATE DATABASE repl_t_moved",
                "CREATE EXTERNAL TABLE repl_t_move_src.sales (id INT, name STRING) PARTITIONED BY (ds STRING)"
                        + " ROW FORMAT DELIMITED FIELDS TERMINATED BY ',' LOCATION 'file://" + data + "'",
                "ALTER TABLE repl_t_move_src.sales ADD PARTITION (ds='1')");
        DBMove.main(args("9083"));
        assertEquals(Arrays.asList("ds=1"), TestEnv.rows(HIVE, "SHOW PARTITIONS repl_t_moved.sales"));
        // The partition value comes back as the last column, after id and name.
        assertEquals(Arrays.asList("1\ta\t1"), TestEnv.rows(HIVE, "SELECT * FROM repl_t_moved.sales"));
    }

    @Test
    public void unreachableMetastoreEndsWithTheConnectError() throws Exception {
        try {
            DBMove.main(args("1"));
            // Reached only if main returns without throwing.
            fail();
        } catch (HiveMetastoreException e) {
            // The message names the host and the port that could not be reached.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Unable to connect to metastore move at 127.0.0.1:1"));
        }
    }
}
