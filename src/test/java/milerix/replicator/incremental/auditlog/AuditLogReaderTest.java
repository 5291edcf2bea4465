/*
 * Checks the audit log reader against a PostgreSQL schema built from the replicator's own SQL
 * script and seeded with four audit entries. Each call to nextEntries(max) is expected to return
 * at most max entries after the last one read. Only the OUTPUT tables and partitions are kept,
 * with DFS_DIR rows reported as PATH, while INPUT and DATABASE rows are dropped. A malformed
 * partition name raises AuditLogEntryException, and setReadAfterId moves the position past it.
 */
package milerix.replicator.incremental.auditlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import milerix.testsupport.TestEnv;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** How the launcher reads audit rows: written objects only, in id order, from where it left off. */
public class AuditLogReaderTest {
    private static final String URL = TestEnv.PG_URL + "?currentSchema=repl_t_audit";

    /**
     * Flattens a batch into one string per kept object, so read(reader, 2) yields three strings:
     * entry 1 has two kept outputs and entry 2 has one, since max counts entries, not objects.
     */
    private static List<String> read(AuditLogReader reader, int max) throws Exception {
        List<String> result = new ArrayList<>();
        for (AuditLogEntry entry : reader.nextEntries(max)) {
            for (AuditLogEntry.ChangedObject o : entry.getOutputs()) {
                result.add(entry.getId() + " " + entry.getCommandType() + " " + o.getType() + " " + o.getName());
            }
        }
        return result;
    }

    @Test
    public void readsWrittenTablesPartitionsAndPathsAndRejectsMalformedNames() throws Exception {
        TestEnv.exec(URL, "DROP SCHEMA IF EXISTS repl_t_audit CASCADE", "CREATE SCHEMA repl_t_audit");
        // Whole lines starting with -- are removed before splitting on semicolons, so comment text
        // never becomes part of a statement.
        TestEnv.exec(URL, new String(Files.readAllBytes(Paths.get("src/main/resources/replicator-schema.sql")),
                StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "").split(";"));
        TestEnv.exec(URL, "INSERT INTO audit_log (id, command_type) VALUES (1, 'QUERY'), (2, 'LOAD'), (3, 'CREATETABLE'), (4, 'CREATETABLE')",
                "INSERT INTO audit_objects (audit_log_id, category, type, name) VALUES (1, 'INPUT', 'TABLE', 'db@src'),"
                        + " (1, 'OUTPUT', 'DATABASE', 'db'), (1, 'OUTPUT', 'TABLE', 'db@t'), (1, 'OUTPUT', 'DFS_DIR', 'hdfs://nn/d/f'),"
                        + " (2, 'OUTPUT', 'PARTITION', 'db@t@ds=1'), (3, 'OUTPUT', 'TABLE', 'db@t2'), (4, 'OUTPUT', 'PARTITION', 'db@t')");
        AuditLogReader reader = new AuditLogReader(new milerix.replicator.db.StaticDbConnectionFactory("postgres", URL,
                TestEnv.DB_USER, TestEnv.DB_PASSWORD), "audit_log", "audit_objects", 0L);
        assertEquals(Arrays.asList("1 QUERY TABLE db@t", "1 QUERY PATH hdfs://nn/d/f", "2 LOAD PARTITION db@t@ds=1"), read(reader, 2));
        assertEquals(Arrays.asList("3 CREATETABLE TABLE db@t2"), read(reader, 1));
        // Entry 4 names a PARTITION with no partition spec, so the next read must fail with that
        // exact message.
        try {
            reader.nextEntries(10);
            fail();
        } catch (AuditLogEntryException e) {
            assertEquals("Malformed PARTITION name: db@t", e.getMessage());
        }
        // Moving past the failing entry 4 leaves nothing to read.
        reader.setReadAfterId(4);
        assertEquals(0, reader.nextEntries(10).size());
    }
}
