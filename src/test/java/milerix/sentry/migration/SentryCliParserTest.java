/*
 * Runs SentryCliParser in a child JVM, since its main exits, to copy a Sentry store from a
 * PostgreSQL schema into a MariaDB database. setUp builds the source from store.sql and rows.sql
 * and writes the connection, change-map, backup and restore files into one temp folder that all
 * tests share. Each test then rebuilds the target through freshTarget. The tests cover a
 * validate-only run, a full copy with URI rewriting and backup, a target missing a table that
 * triggers the restore, and ChangeProcessor's update statements on their own.
 */
package milerix.sentry.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import milerix.sentry.migration.utils.ChangeProcessor;
import milerix.testsupport.TestEnv;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Sentry store migration from its main (own JVM: it exits), PostgreSQL source to MariaDB target. */
public class SentryCliParserTest {
    /**
     * Every table the full copy is expected to fill: each must be non-empty and match its source
     * count.
     */
    private static final String[] TABLES = {"AUTHZ_PATHS_MAPPING", "AUTHZ_PATH", "AUTHZ_PATHS_SNAPSHOT_ID", "SENTRY_DB_PRIVILEGE",
            "SENTRY_GM_PRIVILEGE", "SENTRY_GROUP", "SENTRY_PATH_CHANGE", "SENTRY_PERM_CHANGE", "SENTRY_ROLE",
            "SENTRY_ROLE_DB_PRIVILEGE_MAP", "SENTRY_ROLE_GM_PRIVILEGE_MAP", "SENTRY_ROLE_GROUP_MAP"};
    private static final String MARIADB = "jdbc:mariadb://127.0.0.1:3306/";
    private static Path dir;

    @BeforeClass
    public static void setUp() throws Exception {
        dir = Files.createTempDirectory("sentry");
        try (Connection pg = DriverManager.getConnection(TestEnv.PG_URL, TestEnv.DB_USER, TestEnv.DB_PASSWORD);
             Statement st = pg.createStatement()) {
            st.execute("DROP SCHEMA IF EXISTS tools_sentry_src CASCADE");
            st.execute("CREATE SCHEMA tools_sentry_src");
            // Unqualified names in the scripts then create and fill tables in tools_sentry_src.
            st.execute("SET search_path = tools_sentry_src");
            for (String sql : script("store.sql", false)) st.execute(sql);
            for (String sql : script("rows.sql", false)) st.execute(sql);
        }
        write("source.properties", props("org.postgresql.Driver", TestEnv.PG_URL + "?currentSchema=tools_sentry_src"));
        write("target.properties", props("org.mariadb.jdbc.Driver", MARIADB + "tools_sentry_dst"));
        write("changes.properties", "hdfs\\://old-host=hdfs://new-host\n");
        // The backup dumps the target into dump.sql, which the restore in the missing-table test
        // loads back.
        write("export.txt", "# backup\nmysqldump -h127.0.0.1 -umilerix -pmilerix tools_sentry_dst > " + dir.resolve("dump.sql") + "\n");
        // The restore also touches a marker file, so a test can see that it ran.
        write("import.txt", "# restore\nmysql -h127.0.0.1 -umilerix -pmilerix tools_sentry_dst < " + dir.resolve("dump.sql")
                + " && touch " + dir.resolve("restored") + "\n");
    }

    private static List<String> script(String name, boolean backquotes) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("src/test/resources/sentry", name)), StandardCharsets.UTF_8);
        List<String> sqls = new ArrayList<>();
        // Comment lines are removed with their newline, and the text is then split on a semicolon
        // that ends a line, so each statement in the scripts must end that way. For MariaDB,
        // double-quoted identifiers become backquoted ones.
        for (String s : text.replaceAll("(?m)^--.*\n", "").split(";\n")) {
            if (!s.trim().isEmpty()) sqls.add(backquotes ? s.replace('"', '`') : s);
        }
        return sqls;
    }

    private static String props(String driver, String url) {
        return "javax.persistence.jdbc.driver=" + driver + "\njavax.persistence.jdbc.url=" + url
                + "\njavax.persistence.jdbc.user=milerix\njavax.persistence.jdbc.password=milerix\n";
    }

    private static void write(String name, String text) throws Exception {
        Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A fresh target database holding the empty store, less the tables named. */
    private static Connection freshTarget(String... dropped) throws Exception {
        // Connects without a database so the target can be dropped and created; the caller closes
        // the returned connection.
        Connection c = DriverManager.getConnection(MARIADB, TestEnv.DB_USER, TestEnv.DB_PASSWORD);
        try (Statement st = c.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS tools_sentry_dst");
            st.execute("CREATE DATABASE tools_sentry_dst");
            st.execute("USE tools_sentry_dst");
            for (String sql : script("store.sql", true)) st.execute(sql);
            // Dropping a table leaves the target incomplete, which the failure test needs.
            for (String t : dropped) st.execute("DROP TABLE " + t);
        }
        return c;
    }

    private static int run(StringBuilder out, String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        cmd.add("-Dlog4j.configuration=file:" + new File("conf/ingestion.log4j.properties").getAbsolutePath());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(SentryCliParser.class.getName());
        // Options starting with - pass through unchanged, and every other argument is a file name
        // resolved under the temp folder.
        for (String a : args) cmd.add(a.startsWith("-") ? a : dir.resolve(a).toString());
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // stderr is merged in, and all output is read before waitFor, so the child can't block on
        // a full pipe.
        out.append(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        return p.waitFor();
    }

    private static int count(Connection c, String table) throws Exception {
        try (ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM " + table)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    public void validatesThenCopiesEveryTableAndRewritesUris() throws Exception {
        StringBuilder out = new StringBuilder();
        try (Connection dst = freshTarget();
             Connection src = DriverManager.getConnection(TestEnv.PG_URL + "?currentSchema=tools_sentry_src", TestEnv.DB_USER, TestEnv.DB_PASSWORD)) {
            // -v alone only validates the target: the exit code must be 0 and the success line
            // must appear in the output.
            assertEquals(out.toString(), 0, run(out, "-v", "-s", "source.properties", "-d", "target.properties"));
            assertTrue(out.toString(), out.toString().contains("Successfully validated target connection!"));
            assertEquals(out.toString(), 0, run(out, "-s", "source.properties", "-d", "target.properties",
                    "-c", "changes.properties", "-b", "export.txt", "-r", "import.txt"));
            // export.txt writes dump.sql, so a non-empty file shows the backup ran.
            assertTrue("backup ran first", Files.size(dir.resolve("dump.sql")) > 0);
            for (String t : TABLES) {
                // Source names are double-quoted because PostgreSQL folds unquoted identifiers to
                // lower case.
                assertEquals(t, count(src, "\"" + t + "\""), count(dst, t));
                assertTrue(t, count(dst, t) > 0);
            }
            List<String> uris = new ArrayList<>();
            try (ResultSet rs = dst.createStatement().executeQuery("SELECT URI FROM SENTRY_DB_PRIVILEGE ORDER BY DB_PRIVILEGE_ID")) {
                while (rs.next()) uris.add(rs.getString(1));
            }
            assertEquals("[__NULL__, hdfs://new-host/data/sales, hdfs://new-host/data/etl]", uris.toString());
        }
    }

    @Test
    public void targetMissingATableRunsTheRestoreAndReportsTheError() throws Exception {
        StringBuilder out = new StringBuilder();
        Files.deleteIfExists(dir.resolve("restored"));
        try (Connection dst = freshTarget("SENTRY_PERM_CHANGE")) {
            // Exit code 1 and MariaDB's missing-table error are expected.
            assertEquals(out.toString(), 1, run(out, "-s", "source.properties", "-d", "target.properties",
                    "-b", "export.txt", "-r", "import.txt"));
            assertTrue(out.toString(), out.toString().contains("SENTRY_PERM_CHANGE' doesn't exist"));
            assertTrue(Files.exists(dir.resolve("restored")));
            // The dump was taken from an empty target, so restoring it empties SENTRY_ROLE again.
            assertEquals("tables copied before the failure are restored away", 0, count(dst, "SENTRY_ROLE"));
        }
    }

    /** Change-map keys are regular expressions; quotes in them stay inside the SQL literal. */
    @Test
    public void changeMapRewritesOnlyMatchingUris() throws Exception {
        write("map.properties", "^hdfs\\://old-host(\\:8020)?/=hdfs://new-host/\ns3a\\://o'brien/=s3a://obrien/\n");
        List<String> updates = ChangeProcessor.getChanges(dir.resolve("map.properties").toString());
        // One update statement per map entry.
        assertEquals(2, updates.size());
        try (Connection c = freshTarget(); Statement st = c.createStatement()) {
            st.execute("INSERT INTO SENTRY_DB_PRIVILEGE (DB_PRIVILEGE_ID, PRIVILEGE_SCOPE, SERVER_NAME, URI, ACTION, CREATE_TIME, "
                    + "WITH_GRANT_OPTION) VALUES (1,'URI','s','hdfs://old-host:8020/a','all',0,'N'), (2,'URI','s','hdfs://old-host/b','all',0,'N'),"
                    + " (3,'URI','s','file:///hdfs://old-host/c','all',0,'N'), (4,'URI','s','s3a://o''brien/d','all',0,'N')");
            // The generated updates run straight on the target, without the CLI.
            for (String u : updates) st.executeUpdate(u);
            List<String> uris = new ArrayList<>();
            try (ResultSet rs = st.executeQuery("SELECT URI FROM SENTRY_DB_PRIVILEGE ORDER BY DB_PRIVILEGE_ID")) {
                while (rs.next()) uris.add(rs.getString(1));
            }
            assertEquals("[hdfs://new-host/a, hdfs://new-host/b, file:///hdfs://old-host/c, s3a://obrien/d]", uris.toString());
        }
    }
}
