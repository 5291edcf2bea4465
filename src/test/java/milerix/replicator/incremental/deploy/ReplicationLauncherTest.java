package milerix.replicator.incremental.deploy;

import static org.junit.Assert.assertEquals;

import milerix.testsupport.TestEnv;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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
        List<String> rows = TestEnv.rows(URL, sql);
        for (int i = 0; i < 120 && rows.size() < n; i++, rows = TestEnv.rows(URL, sql)) Thread.sleep(500);
        return rows;
    }

    private static Thread launch(String confFile) {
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
        TestEnv.exec(URL, "DROP SCHEMA IF EXISTS repl_t_launch CASCADE", "CREATE SCHEMA repl_t_launch");
        TestEnv.exec(URL, new String(Files.readAllBytes(Paths.get("src/main/resources/replicator-schema.sql")), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "").split(";"));
        Path dir = Files.createTempDirectory("repl-launcher");
        Path src = dir.resolve("src"), dest = dir.resolve("dest"), part = src.resolve(DB + ".db/sales/ds=1");
        Files.createDirectories(part);
        Files.createDirectories(dest);
        Files.write(part.resolve("p0"), "1,a\n".getBytes(StandardCharsets.UTF_8));
        TestEnv.exec("jdbc:hive2://127.0.0.1:10000/default", "DROP DATABASE IF EXISTS " + DB + " CASCADE", "CREATE DATABASE " + DB + " LOCATION 'file://" + src.resolve(DB + ".db") + "'",
                "CREATE EXTERNAL TABLE " + DB + ".sales (id INT, name STRING) PARTITIONED BY (ds STRING) ROW FORMAT DELIMITED"
                        + " FIELDS TERMINATED BY ',' LOCATION 'file://" + src.resolve(DB + ".db/sales") + "'",
                "ALTER TABLE " + DB + ".sales ADD PARTITION (ds='1')");
        TestEnv.exec("jdbc:hive2://127.0.0.1:10109/default", "DROP DATABASE IF EXISTS " + DB + " CASCADE");
        TestEnv.exec(URL, "INSERT INTO audit_log (id, command_type) VALUES (1, 'CREATETABLE'), (2, 'ALTERTABLE_ADDPARTS')",
                "INSERT INTO audit_objects (audit_log_id, category, type, name) VALUES (1, 'OUTPUT', 'TABLE', '" + DB + "@sales'),"
                        + " (2, 'INPUT', 'TABLE', '" + DB + "@sales'), (2, 'OUTPUT', 'PARTITION', '" + DB + "@sales@ds=1'),"
                        + " (2, 'OUTPUT', 'TABLE', '" + DB + "@tmp_skipped')");
        StringBuilder conf = new StringBuilder("<configuration>");
        for (String[] p : new String[][] {{"audit_log.db.jdbc_url", URL}, {"audit_log.db.username", "milerix"},
                {"audit_log.db.password", "milerix"}, {"audit_log.db.table_name", "audit_log"},
                {"audit_log.objects.db.table_name", "audit_objects"}, {"state.db.jdbc_url", URL}, {"state.db.username", "milerix"},
                {"state.db.password", "milerix"}, {"state.db.table_name", "replication_jobs"}, {"state.kv.db.table_name", "key_value"},
                {"object.filter", "milerix.replicator.incremental.filter.RegexReplicationFilter"}, {"blacklist.regex", "tmp_.*"},
                {"clusters.src.hdfs.root", "file://" + src}, {"clusters.src.metastore.url", "thrift://127.0.0.1:9083"},
                {"clusters.dest.hdfs.root", "file://" + dest}, {"clusters.dest.hdfs.tmp", "file://" + dir.resolve("tmp")},
                {"clusters.dest.metastore.url", "thrift://127.0.0.1:9189"}, {"incremental.job.minutes", "2"}}) {
            conf.append("<property><name>milerix.replicator.").append(p[0]).append("</name><value>").append(p[1]).append("</value></property>");
        }
        File confFile = dir.resolve("repl.xml").toFile();
        Files.write(confFile.toPath(), (conf + "</configuration>").getBytes(StandardCharsets.UTF_8));

        Thread run = launch(confFile.getPath());
        List<String> lastId = await("SELECT value_string FROM key_value WHERE value_string = '2'", 1);
        run.interrupt();
        run.join(30000);
        assertEquals(Arrays.asList("1\tTABLE\t" + DB + "@sales\tSUCCESSFUL", "2\tPARTITION\t" + DB + "@sales@ds=1\tSUCCESSFUL"),
                TestEnv.rows(URL, "SELECT audit_log_id, object_type, object_name, status FROM replication_jobs ORDER BY id"));
        assertEquals(1, lastId.size());
        assertEquals("1,a\n", new String(Files.readAllBytes(dest.resolve(DB + ".db/sales/ds=1/p0")), StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("1\ta\t1"), TestEnv.rows("jdbc:hive2://127.0.0.1:10109/default", "SELECT * FROM " + DB + ".sales"));

        // a restart reads the audit log after the last id it stored: only the new path write is replicated
        Files.createDirectories(src.resolve("landing"));
        Files.write(src.resolve("landing/f.txt"), "x".getBytes(StandardCharsets.UTF_8));
        TestEnv.exec(URL, "INSERT INTO audit_log (id, command_type) VALUES (3, 'HDFS_CREATE')",
                "INSERT INTO audit_objects (audit_log_id, category, type, name) VALUES (3, 'OUTPUT', 'DFS_DIR', 'file:" + src + "/landing/f.txt')");
        run = launch(confFile.getPath());
        List<String> jobs = await("SELECT audit_log_id, status FROM replication_jobs WHERE status = 'SUCCESSFUL' ORDER BY id", 3);
        await("SELECT value_string FROM key_value WHERE value_string = '3'", 1);
        run.interrupt();
        run.join(30000);
        assertEquals(Arrays.asList("1\tSUCCESSFUL", "2\tSUCCESSFUL", "3\tSUCCESSFUL"), jobs);
        assertEquals("x", new String(Files.readAllBytes(dest.resolve("landing/f.txt")), StandardCharsets.UTF_8));
    }
}
