/*
 * Runs the replication launcher's main on a background thread against PostgreSQL audit and state
 * tables, a source Hive on ports 10000/9083 and a destination Hive on 10109/9189, then checks
 * copied files, Hive rows and job records. Each test builds a fresh schema, seeds audit_log and
 * audit_objects, writes a conf file and launches. It then polls the database until the expected
 * job or state rows appear, interrupts the thread and joins it. The first test restarts the
 * launcher to show it resumes after the stored last id, and the other two run two workers over one
 * entry's many jobs.
 */
package milerix.replicator.incremental.deploy;

import static org.junit.Assert.assertEquals;

import milerix.testsupport.TestEnv;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * File mode from main: source metastore 127.0.0.1:9083, destination metastore 127.0.0.1:9189 (a second Hive host,
 * stubs/hive-host.sh start 10109 9189 DIR), both file systems local folders.
 */
public class ReplicationLauncherTest {
    private static final String DB = "repl_t_src";

    private static final String URL = TestEnv.PG_URL + "?currentSchema=repl_t_launch";

    /** Polls until the query gives n rows (60 s at most). */
    private static List<String> await(String sql, int n) throws Exception {
        return await(URL, sql, n);
    }

    private static List<String> await(String url, String sql, int n) throws Exception {
        List<String> rows = TestEnv.rows(url, sql);
        // The first query runs before the loop, and each further try sleeps 500 ms and re-queries,
        // at most 120 times (about 60 s). Rows come back even if fewer than n, so the caller's
        // assertions report a timeout.
        for (int i = 0; i < 120 && rows.size() < n; i++, rows = TestEnv.rows(url, sql)) Thread.sleep(500);
        return rows;
    }

    /** A fresh PostgreSQL schema with the audit and state tables. */
    private static void createSchema(String url, String schema) throws Exception {
        TestEnv.exec(url, "DROP SCHEMA IF EXISTS " + schema + " CASCADE", "CREATE SCHEMA " + schema);
        TestEnv.exec(url, new String(Files.readAllBytes(Paths.get("src/main/resources/replicator-schema.sql")), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "").split(";"));
    }

    /** The launcher's conf file in dir: audit log and state in url, clusters src and dest under dir, then extra name/value pairs. */
    private static File writeConf(Path dir, String url, String... extra) throws Exception {
        // Names and values alternate in the list, and each name gets the milerix.replicator.
        // prefix. extra must therefore hold an even number of strings, or p.get(i + 1) throws
        // IndexOutOfBoundsException. Values go into the XML unescaped, so they must not contain <
        // or &.
        StringBuilder conf = new StringBuilder("<configuration>");
        // The blacklist tmp_.* is what keeps the first test's tmp_skipped table out of
        // replication_jobs. Both clusters' HDFS roots are local folders under dir, with the
        // destination's tmp folder beside them.
        List<String> p = new ArrayList<>(Arrays.asList("audit_log.db.jdbc_url", url, "audit_log.db.username", "milerix",
                "audit_log.db.password", "milerix", "audit_log.db.table_name", "audit_log",
                "audit_log.objects.db.table_name", "audit_objects", "state.db.jdbc_url", url, "state.db.username", "milerix",
                "state.db.password", "milerix", "state.db.table_name", "replication_jobs", "state.kv.db.table_name", "key_value",
                "object.filter", "milerix.replicator.incremental.filter.RegexReplicationFilter", "blacklist.regex", "tmp_.*",
                "clusters.src.hdfs.root", "file://" + dir.resolve("src"), "clusters.src.metastore.url", "thrift://127.0.0.1:9083",
                "clusters.dest.hdfs.root", "file://" + dir.resolve("dest"), "clusters.dest.hdfs.tmp", "file://" + dir.resolve("tmp"),
                "clusters.dest.metastore.url", "thrift://127.0.0.1:9189", "incremental.job.minutes", "2"));
        // Extra pairs come after the defaults, for example worker.threads=2 in the two-worker
        // tests.
        p.addAll(Arrays.asList(extra));
        for (int i = 0; i < p.size(); i += 2) {
            conf.append("<property><name>milerix.replicator.").append(p.get(i)).append("</name><value>").append(p.get(i + 1)).append("</value></property>");
        }
        File confFile = dir.resolve("repl.xml").toFile();
        Files.write(confFile.toPath(), (conf + "</configuration>").getBytes(StandardCharsets.UTF_8));
        return confFile;
    }

    private static Thread launch(String confFile) {
        // main keeps running until its thread is interrupted, so it gets a thread of its own. An
        // exception ends only that thread, and the test sees it through rows that never appear.
        Thread t = new Thread(() -> {
            try {
                ReplicationLauncher.main(new String[] {"--config-files", confFile});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        return t;
    }

    @Test
    public void replicatesTablePartitionAndPathThenRestartsAfterTheLastId() throws Exception {
        createSchema(URL, "repl_t_launch");
        Path dir = Files.createTempDirectory("repl-launcher");
        Path src = dir.resolve("src"), dest = dir.resolve("dest"), part = src.resolve(DB + ".db/sales/ds=1");
        Files.createDirectories(part);
        Files.createDirectories(dest);
        Files.write(part.resolve("p0"), "1,a\n".getBytes(StandardCharsets.UTF_8));
        // The partition folder and its data file were made before these statements, so ds='1'
        // already holds the row 1,a.
        TestEnv.exec("jdbc:hive2://127.0.0.1:10000/default", "DROP DATABASE IF EXISTS " + DB + " CASCADE", "CREATE DATABASE " + DB + " LOCATION 'file://" + src.resolve(DB + ".db") + "'",
                "CREATE EXTERNAL TABLE " + DB + ".sales (id INT, name STRING) PARTITIONED BY (ds STRING) ROW FORMAT DELIMITED"
                        + " FIELDS TERMINATED BY ',' LOCATION 'file://" + src.resolve(DB + ".db/sales") + "'",
                "ALTER TABLE " + DB + ".sales ADD PARTITION (ds='1')");
        // The destination database is dropped, so the launcher has to create the database and
        // table itself.
        TestEnv.exec("jdbc:hive2://127.0.0.1:10109/default", "DROP DATABASE IF EXISTS " + DB + " CASCADE");
        // Entry 2's INPUT row should give no job and its tmp_skipped table is blacklisted, so only
        // two jobs are expected.
        TestEnv.exec(URL, "INSERT INTO audit_log (id, command_type) VALUES (1, 'CREATETABLE'), (2, 'ALTERTABLE_ADDPARTS')",
                "INSERT INTO audit_objects (audit_log_id, category, type, name) VALUES (1, 'OUTPUT', 'TABLE', '" + DB + "@sales'),"
                        + " (2, 'INPUT', 'TABLE', '" + DB + "@sales'), (2, 'OUTPUT', 'PARTITION', '" + DB + "@sales@ds=1'),"
                        + " (2, 'OUTPUT', 'TABLE', '" + DB + "@tmp_skipped')");
        File confFile = writeConf(dir, URL);

        Thread run = launch(confFile.getPath());
        // The test treats a key_value value of 2 as the stored last id, meaning both entries have
        // been processed.
        List<String> lastId = await("SELECT value_string FROM key_value WHERE value_string = '2'", 1);
        run.interrupt();
        run.join(30000);
        // TestEnv.rows joins each row's columns with tabs, and ordering by id lists jobs in
        // creation order.
        assertEquals(Arrays.asList("1\tTABLE\t" + DB + "@sales\tSUCCESSFUL", "2\tPARTITION\t" + DB + "@sales@ds=1\tSUCCESSFUL"),
                TestEnv.rows(URL, "SELECT audit_log_id, object_type, object_name, status FROM replication_jobs ORDER BY id"));
        assertEquals(1, lastId.size());
        assertEquals("1,a\n", new String(Files.readAllBytes(dest.resolve(DB + ".db/sales/ds=1/p0")), StandardCharsets.UTF_8));
        // The destination Hive returns id, name and the partition column ds for the copied row.
        assertEquals(Arrays.asList("1\ta\t1"), TestEnv.rows("jdbc:hive2://127.0.0.1:10109/default", "SELECT * FROM " + DB + ".sales"));

        // a restart reads the audit log after the last id it stored: only the new path write is replicated
        Files.createDirectories(src.resolve("landing"));
        Files.write(src.resolve("landing/f.txt"), "x".getBytes(StandardCharsets.UTF_8));
        // The DFS_DIR name is a file: URI under the source root, and the launcher is expected to
        // copy it to the same relative path under the destination root.
        TestEnv.exec(URL, "INSERT INTO audit_log (id, command_type) VALUES (3, 'HDFS_CREATE')",
                "INSERT INTO audit_objects (audit_log_id, category, type, name) VALUES (3, 'OUTPUT', 'DFS_DIR', 'file:" + src + "/landing/f.txt')");
        run = launch(confFile.getPath());
        // Three successful jobs in all: entries 1 and 2 from the first run plus entry 3, so the
        // restart must not add jobs for entries already done.
        List<String> jobs = await("SELECT audit_log_id, status FROM replication_jobs WHERE status = 'SUCCESSFUL' ORDER BY id", 3);
        // Waiting for the stored id to reach 3 keeps the interrupt from landing before the new
        // position is written.
        await("SELECT value_string FROM key_value WHERE value_string = '3'", 1);
        run.interrupt();
        run.join(30000);
        assertEquals(Arrays.asList("1\tSUCCESSFUL", "2\tSUCCESSFUL", "3\tSUCCESSFUL"), jobs);
        assertEquals("x", new String(Files.readAllBytes(dest.resolve("landing/f.txt")), StandardCharsets.UTF_8));
    }

    /**
     * Two workers run four table jobs and four partition jobs of one audit entry at once: they share each cluster's
     * metastore client, whose calls must not interleave (else answers reach the wrong call, or a call waits forever).
     */
    @Test
    public void twoWorkersRunTableAndPartitionJobsAtOnce() throws Exception {
        String db = "repl_t_workers", url = TestEnv.PG_URL + "?currentSchema=" + db;
        createSchema(url, db);
        Path dir = Files.createTempDirectory("repl-workers"), src = dir.resolve("src/" + db + ".db"), dest = dir.resolve("dest/" + db + ".db");
        List<String> hive = new ArrayList<>(Arrays.asList("DROP DATABASE IF EXISTS " + db + " CASCADE", "CREATE DATABASE " + db + " LOCATION 'file://" + src + "'",
                "CREATE EXTERNAL TABLE " + db + ".sales (id INT) PARTITIONED BY (ds STRING) LOCATION 'file://" + src.resolve("sales") + "'"));
        StringBuilder objects = new StringBuilder(), parts = new StringBuilder();
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            hive.add("CREATE EXTERNAL TABLE " + db + ".t" + i + " (id INT) LOCATION 'file://" + src.resolve("t" + i) + "'");
            parts.append(" PARTITION (ds='").append(i).append("')");
            // Each pass adds a table output and then a partition output to entry 1, and
            // substring(1) later drops the leading comma. The expected list follows the same
            // interleaved order, which the job ids must keep.
            objects.append(", (1, 'OUTPUT', 'TABLE', '").append(db).append("@t").append(i).append("'), (1, 'OUTPUT', 'PARTITION', '").append(db).append("@sales@ds=").append(i).append("')");
            expected.addAll(Arrays.asList("TABLE\t" + db + "@t" + i + "\tSUCCESSFUL", "PARTITION\t" + db + "@sales@ds=" + i + "\tSUCCESSFUL"));
        }
        hive.add("ALTER TABLE " + db + ".sales ADD" + parts);
        TestEnv.exec("jdbc:hive2://127.0.0.1:10000/default", hive.toArray(new String[0]));
        // Unlike the next test, the destination database and partitioned table already exist here.
        TestEnv.exec("jdbc:hive2://127.0.0.1:10109/default", "DROP DATABASE IF EXISTS " + db + " CASCADE", "CREATE DATABASE " + db + " LOCATION 'file://" + dest + "'",
                "CREATE EXTERNAL TABLE " + db + ".sales (id INT) PARTITIONED BY (ds STRING) LOCATION 'file://" + dest.resolve("sales") + "'");
        for (int i = 0; i < 4; i++) {
            // No folders are created here; the writes rely on the Hive statements above having
            // made each table and partition folder.
            Files.write(src.resolve("t" + i + "/f"), "1\n".getBytes(StandardCharsets.UTF_8));
            Files.write(src.resolve("sales/ds=" + i + "/f"), "1\n".getBytes(StandardCharsets.UTF_8));
        }
        TestEnv.exec(url, "INSERT INTO audit_log (id, command_type) VALUES (1, 'QUERY')",
                "INSERT INTO audit_objects (audit_log_id, category, type, name) VALUES" + objects.substring(1));

        Thread run = launch(writeConf(dir, url, "worker.threads", "2").getPath());
        // Eight jobs, one per output, must reach a final status, and PENDING and RUNNING are the
        // only states counted as unfinished.
        await(url, "SELECT id FROM replication_jobs WHERE status NOT IN ('PENDING', 'RUNNING')", 8);
        run.interrupt();
        run.join(30000);
        assertEquals(expected, TestEnv.rows(url, "SELECT object_type, object_name, status FROM replication_jobs ORDER BY id"));
        for (int i = 0; i < 4; i++) {
            assertEquals("1\n", new String(Files.readAllBytes(dest.resolve("sales/ds=" + i + "/f")), StandardCharsets.UTF_8));
        }
        // Cleanup runs only when every assertion passes; otherwise the next run's DROP ... IF
        // EXISTS clears what is left.
        TestEnv.exec("jdbc:hive2://127.0.0.1:10109/default", "DROP DATABASE " + db + " CASCADE");
        TestEnv.exec("jdbc:hive2://127.0.0.1:10000/default", "DROP DATABASE " + db + " CASCADE");
        TestEnv.exec(url, "DROP SCHEMA " + db + " CASCADE");
    }

    /** Two workers run four partition jobs of a table the destination does not have yet: the table and its database are made once. */
    @Test
    public void twoWorkersRunPartitionJobsOfANewTable() throws Exception {
        String db = "repl_t_new", url = TestEnv.PG_URL + "?currentSchema=" + db;
        createSchema(url, db);
        Path dir = Files.createTempDirectory("repl-new"), src = dir.resolve("src/" + db + ".db"), dest = dir.resolve("dest/" + db + ".db");
        StringBuilder objects = new StringBuilder(), parts = new StringBuilder();
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            parts.append(" PARTITION (ds='").append(i).append("')");
            objects.append(", (1, 'OUTPUT', 'PARTITION', '").append(db).append("@sales@ds=").append(i).append("')");
            expected.add("PARTITION\t" + db + "@sales@ds=" + i + "\tSUCCESSFUL");
        }
        TestEnv.exec("jdbc:hive2://127.0.0.1:10000/default", "DROP DATABASE IF EXISTS " + db + " CASCADE", "CREATE DATABASE " + db + " LOCATION 'file://" + src + "'",
                "CREATE EXTERNAL TABLE " + db + ".sales (id INT) PARTITIONED BY (ds STRING) LOCATION 'file://" + src.resolve("sales") + "'",
                "ALTER TABLE " + db + ".sales ADD" + parts);
        // The destination lacks the database, so four partition jobs running two at a time each
        // find the table missing, and all must still succeed.
        TestEnv.exec("jdbc:hive2://127.0.0.1:10109/default", "DROP DATABASE IF EXISTS " + db + " CASCADE");
        for (int i = 0; i < 4; i++) {
            Files.write(src.resolve("sales/ds=" + i + "/f"), "1\n".getBytes(StandardCharsets.UTF_8));
        }
        TestEnv.exec(url, "INSERT INTO audit_log (id, command_type) VALUES (1, 'ALTERTABLE_ADDPARTS')",
                "INSERT INTO audit_objects (audit_log_id, category, type, name) VALUES" + objects.substring(1));

        Thread run = launch(writeConf(dir, url, "worker.threads", "2").getPath());
        await(url, "SELECT id FROM replication_jobs WHERE status NOT IN ('PENDING', 'RUNNING')", 4);
        run.interrupt();
        run.join(30000);
        assertEquals(expected, TestEnv.rows(url, "SELECT object_type, object_name, status FROM replication_jobs ORDER BY id"));
        // SHOW PARTITIONS gives one row per partition, so four rows mean every job added its
        // partition to the single created table.
        assertEquals(4, TestEnv.rows("jdbc:hive2://127.0.0.1:10109/default", "SHOW PARTITIONS " + db + ".sales").size());
        TestEnv.exec("jdbc:hive2://127.0.0.1:10109/default", "DROP DATABASE " + db + " CASCADE");
        TestEnv.exec("jdbc:hive2://127.0.0.1:10000/default", "DROP DATABASE " + db + " CASCADE");
        TestEnv.exec(url, "DROP SCHEMA " + db + " CASCADE");
    }
}
