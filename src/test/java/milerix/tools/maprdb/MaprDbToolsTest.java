/*
 * Runs Driver.main subcommands over the table folders shipped under src/test/resources and checks
 * what they log or write. run captures everything logged to the root logger during one call, as
 * bare message lines. The first test chains the commands in the order a user would run them: it
 * lists, types and samples tables, writes a DDL file, writes a table list, and then feeds that
 * list to create-tables-from-file, which writes a report. The second test feeds a hand-written
 * list that contains a short row.
 */
package milerix.tools.maprdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.BeforeClass;
import org.junit.Test;

import milerix.testsupport.TestEnv;

/** The MapR-DB tools from Driver's main, on the two stand-in tables shipped in src/test/resources/maprdb/tables; create-tables-from-file runs the DDL on the Hive host. */
public class MaprDbToolsTest {
    /**
     * The path is absolute because it is embedded verbatim in DDL properties and in list rows, and
     * the assertions rebuild those same strings.
     */
    private static final String TABLES = new File("src/test/resources/maprdb/tables").getAbsolutePath();

    @BeforeClass
    public static void start() throws Exception {
        // Starts the shared environment once for the class; create-tables-from-file needs the Hive
        // host it provides.
        TestEnv.start();
    }

    private static String run(String... args) {
        StringWriter out = new StringWriter();
        // The %m%n layout writes only the message and a newline, so checks such as "customers\n"
        // match whole logged lines.
        WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), out);
        Logger.getRootLogger().addAppender(appender);
        try {
            Driver.main(args);
        } finally {
            // The appender is removed in finally, so a main that throws does not leave it
            // capturing output from later calls.
            Logger.getRootLogger().removeAppender(appender);
        }
        return out.toString();
    }

    @Test
    public void commandsListSampleShowAndWriteDdlAndTableList() throws Exception {
        File out = new File("target/tools_maprdb/out");
        // This deletes the parent target/tools_maprdb, which also removes the types folder that
        // HiveTypeInferenceTest writes there.
        FileUtils.deleteDirectory(out.getParentFile());
        out.mkdirs();

        String tables = run("get-tables", "--base-path", TABLES);
        assertTrue(tables, tables.contains("customers\n") && tables.contains("orders\n"));
        String types = run("get-type-info", "--table-path", TABLES + "/orders");
        assertTrue(types, types.contains("struct<_id:string,customer:string,total:bigint,placed:timestamp>"));
        String shown = run("show", "--table-path", TABLES + "/orders", "--num-rows", "1");
        // With --num-rows 1 only the first document, o1, is shown.
        assertTrue(shown, shown.contains("\"_id\":\"o1\"") && !shown.contains("\"_id\":\"o2\""));

        run("get-ddl", "--table-path", TABLES + "/customers", "--schema", "tools_maprdb", "--hive-table", "Customers",
                "--out-path", out + "/customers.sql");
        String ddl = FileUtils.readFileToString(new File(out, "customers.sql"), StandardCharsets.UTF_8);
        assertTrue(ddl, ddl.startsWith("CREATE DATABASE IF NOT EXISTS `tools_maprdb`\nUSE `tools_maprdb`\n"));
        assertTrue(ddl, ddl.contains("`age` int,\n`score` double,\n`active` boolean,\n`tags` array<string>,\n"
                + "`address` struct<`city`:string,`zip`:string>,\n`since` date\n)"));
        assertTrue(ddl, ddl.contains("\"maprdb.table.name\" = \"" + TABLES + "/customers\",\"maprdb.column.id\" = \"_id\""));

        run("create-tables-file", "--base-path", TABLES, "--tables-list-dir", out.getPath(), "--schema", "tools_maprdb", "--num-rows", "5");
        List<String> list = FileUtils.readLines(new File(out, "allTables.csv"), StandardCharsets.UTF_8);
        // Each row has six pipe-separated fields: table path, table name, schema, id column, the
        // --num-rows value and the generated DDL file. The row at index 1 is the orders table.
        assertEquals(TABLES + "/orders|orders|tools_maprdb|_id|5|" + out + "/orders.sql", list.get(1));
        assertTrue(new File(out, "orders.sql").length() > 0);
        // The failure list is created even when no table fails, and in that case it is empty.
        assertEquals(0, new File(out, "failedTables.csv").length());

        run("create-tables-from-file", "--file-path", out + "/allTables.csv", "--job-report-path", out + "/report.txt");
        List<String> report = FileUtils.readLines(new File(out, "report.txt"), StandardCharsets.UTF_8);
        // One report line is written per list row, and the list holds two tables.
        assertEquals(2, report.size());
        for (String row : report) {
            assertTrue(row, row.contains("|SUCCESS|"));
        }
    }

    @Test
    public void aRowSkippedBeforeItsStatementsAreBuiltReportsNoneOfThePreviousRow() throws Exception {
        File out = new File("target/tools_maprdb_skip");
        FileUtils.deleteDirectory(out);
        out.mkdirs();
        File list = new File(out, "tables.csv");
        // The first row ends with an empty last field. The second row has only two fields, so it
        // cannot be turned into statements.
        FileUtils.writeStringToFile(list, TABLES + "/orders|orders|tools_maprdb_skip|_id|5|\nshort|row\n", StandardCharsets.UTF_8);
        run("create-tables-from-file", "--file-path", list.getPath(), "--job-report-path", out + "/report.txt");
        String report = FileUtils.readFileToString(new File(out, "report.txt"), StandardCharsets.UTF_8);
        assertTrue(report, report.contains("|SUCCESS|[CREATE DATABASE IF NOT EXISTS `tools_maprdb_skip`"));
        // The short row is reported as SKIPPED with an empty statement list, not with the
        // statements built for the orders row before it.
        assertTrue(report, report.contains("\nshort|row|SKIPPED|") && report.endsWith("|[]\n"));
    }
}
