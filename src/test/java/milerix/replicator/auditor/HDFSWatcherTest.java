/*
 * Runs the HDFS watcher's main on a daemon thread against an HDFS NameNode and checks which file
 * events it records in a PostgreSQL audit schema. The test rebuilds that schema from
 * replicator-schema.sql, clears the watched root, and writes an XML config naming the root, the
 * audit database and a .tmp blacklist. It then writes probe files until the watcher records
 * anything. After that it creates, appends to, renames and deletes files, waiting after each step
 * for the expected row count. It also writes several paths that must be filtered out.
 */
package milerix.replicator.auditor;

import static org.junit.Assert.assertEquals;

import milerix.testsupport.TestEnv;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.junit.Test;

/** The watcher from main against the HDFS host (stubs/hdfs-host.sh start: hdfs://127.0.0.1:8020). */
public class HDFSWatcherTest {
    private static final String HDFS = "hdfs://127.0.0.1:8020", ROOT = HDFS + "/repl_t/watch/";
    /**
     * currentSchema makes the unqualified audit tables resolve inside repl_t_watch.
     */
    private static final String URL = TestEnv.PG_URL + "?currentSchema=repl_t_watch";
    /**
     * Joins each log row to its objects, leaves out probe files, and orders rows by log id, which
     * is the order they were recorded.
     */
    private static final String EVENTS = "SELECT l.command_type, o.category, o.type, o.name FROM audit_log l"
            + " JOIN audit_objects o ON o.audit_log_id = l.id WHERE o.name NOT LIKE '%probe%' ORDER BY l.id";
    private FileSystem fs;

    private void put(String path) throws Exception {
        try (FSDataOutputStream out = fs.create(new org.apache.hadoop.fs.Path(path))) {
            out.writeBytes("data\n");
        }
    }

    /**
     * Polls up to 120 times, 500 ms apart (about 60 s), until at least n rows exist. It returns
     * whatever it has even if that is fewer, so the assertion shows the shortfall.
     */
    private static List<String> await(String sql, int n) throws Exception {
        List<String> rows = TestEnv.rows(URL, sql);
        for (int i = 0; i < 120 && rows.size() < n; i++, rows = TestEnv.rows(URL, sql)) Thread.sleep(500);
        return rows;
    }

    @Test
    public void recordsCreateCloseAppendRenameDeleteAndSkipsFilteredPaths() throws Exception {
        TestEnv.exec(URL, "DROP SCHEMA IF EXISTS repl_t_watch CASCADE", "CREATE SCHEMA repl_t_watch");
        // Removes lines that start with "--" before splitting on ";", so a semicolon inside a
        // comment cannot break a statement apart.
        TestEnv.exec(URL, new String(Files.readAllBytes(Paths.get("src/main/resources/replicator-schema.sql")),
                StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "").split(";"));
        Configuration conf = new Configuration();
        conf.set("fs.defaultFS", HDFS);
        // Lets appends go ahead without asking for a replacement datanode.
        conf.setBoolean("dfs.client.block.write.replace-datanode-on-failure.enable", false);
        fs = FileSystem.newInstance(conf);
        // Recursively deletes /repl_t, which holds both the watched root and the outside path used
        // below.
        fs.delete(new org.apache.hadoop.fs.Path("/repl_t"), true);
        fs.mkdirs(new org.apache.hadoop.fs.Path(ROOT));
        Path dir = Files.createTempDirectory("repl-watcher");
        StringBuilder xml = new StringBuilder("<configuration>");
        // The property names come from HDFSWatcher's own constants. The blacklist regex matches
        // any path ending in .tmp.
        for (String[] p : new String[][] {{"fs.defaultFS", HDFS}, {HDFSWatcher.CLUSTER_HDFS_ROOT, ROOT},
                {HDFSWatcher.AUDIT_LOG_JDBC_URL, URL}, {HDFSWatcher.AUDIT_LOG_DB_USER, TestEnv.DB_USER},
                {HDFSWatcher.AUDIT_LOG_DB_PASSWORD, "nMwgfoJqeubB48I+wARzKecn3PgDpP9iZKTB4Hx2IOK="},
                {HDFSWatcher.HDFS_WATCHER_BLACKLIST, ".*\\.tmp"}}) {
            xml.append("<property><name>").append(p[0]).append("</name><value>").append(p[1]).append("</value></property>");
        }
        Files.write(dir.resolve("watcher.xml"), (xml + "</configuration>").getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("watcher.properties"), "watcher.test=1\n".getBytes(StandardCharsets.UTF_8));
        Thread watcher = new Thread(() -> HDFSWatcher.main(new String[] {"--config-file", dir.resolve("watcher.xml").toString(),
                "--sys-file", dir.resolve("watcher.properties").toString()}));
        // A daemon thread lets the JVM exit after the test even though the watcher's main keeps
        // running.
        watcher.setDaemon(true);
        watcher.start();
        // the event stream starts where the NameNode is when the watcher opens it: probe until it records
        for (int i = 0; i < 60 && TestEnv.rows(URL, "SELECT id FROM audit_log").isEmpty(); i++) {
            // Probe files are named probe<i>, and the EVENTS query leaves them out.
            put(ROOT + "probe" + i);
            Thread.sleep(1000);
        }

        put(ROOT + "a.csv");
        // The create and its close make the first 2 rows.
        await(EVENTS, 2);
        try (FSDataOutputStream out = fs.append(new org.apache.hadoop.fs.Path(ROOT + "a.csv"))) {
            out.writeBytes("more\n");
        }
        // The append and its close bring the count to 4.
        await(EVENTS, 4);
        fs.rename(new org.apache.hadoop.fs.Path(ROOT + "a.csv"), new org.apache.hadoop.fs.Path(ROOT + "b.csv"));
        // The rename is recorded as a create of b.csv and a delete of a.csv, giving 6.
        await(EVENTS, 6);
        // In order: a hidden dot file, a leading underscore, a blacklisted .tmp, a _COPYING_
        // suffix, and a file outside the root. None of them may be recorded.
        for (String skipped : new String[] {ROOT + ".hidden", ROOT + "_tmp", ROOT + "x.tmp", ROOT + "c.csv._COPYING_", HDFS + "/repl_t/other.csv"}) {
            put(skipped);
        }
        // This delete is the seventh event, and it comes after every filtered write.
        fs.delete(new org.apache.hadoop.fs.Path(ROOT + "b.csv"), false);
        // events come in order: once the delete is recorded, the filtered creates before it were passed over
        assertEquals(Arrays.asList("HDFS_CREATE\tOUTPUT\tDFS_DIR\t" + ROOT + "a.csv", "HDFS_CLOSE\tOUTPUT\tDFS_DIR\t" + ROOT + "a.csv",
                "HDFS_APPEND\tOUTPUT\tDFS_DIR\t" + ROOT + "a.csv", "HDFS_CLOSE\tOUTPUT\tDFS_DIR\t" + ROOT + "a.csv",
                "HDFS_CREATE\tOUTPUT\tDFS_DIR\t" + ROOT + "b.csv", "HDFS_DELETE\tOUTPUT\tDFS_DIR\t" + ROOT + "a.csv",
                "HDFS_DELETE\tOUTPUT\tDFS_DIR\t" + ROOT + "b.csv"), await(EVENTS, 7));
    }
}
