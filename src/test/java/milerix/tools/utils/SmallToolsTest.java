/*
 * Runs five small tools from their mains and checks their effects on files under
 * target/tools_small, on the documents seeded from migrator.json, and on the Hive host that
 * TestEnv starts. The folder is emptied once before all tests, and each test writes beneath its
 * own subpath, so the tests do not depend on one another's files.
 */
package milerix.tools.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBList;
import com.mongodb.DBObject;

import milerix.testsupport.TestEnv;
import milerix.tools.debug.ManyFiles;
import milerix.tools.debug.PurgeEPF;
import milerix.tools.logsynthSchemagenerator.IWLogSynthSchemaGenerator;
import milerix.tools.migration.JavaSqlTypeMigrator;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;

/** The small tools, each from its main: EmptyGen, JavaSqlTypeMigrator, IWLogSynthSchemaGenerator, ManyFiles, PurgeEPF. */
public class SmallToolsTest {
    private static final File DIR = new File("target/tools_small").getAbsoluteFile();

    @BeforeClass
    public static void start() throws Exception {
        TestEnv.start();
        FileUtils.deleteDirectory(DIR);
        DIR.mkdirs();
    }

    @Test
    public void emptyGenLeavesOneEmptyOrcFileThatHiveReadsAsNoRows() throws Exception {
        String loc = new File(DIR, "t").getPath();
        try (Connection hive = DriverManager.getConnection("jdbc:hive2://127.0.0.1:10000/default", "hive", "");
             Statement st = hive.createStatement()) {
            st.execute("CREATE DATABASE IF NOT EXISTS tools_emptygen");
            st.execute("DROP TABLE IF EXISTS tools_emptygen.t");
            // An external ORC table at loc; the two inserted rows leave data files for EmptyGen to
            // replace.
            st.execute("CREATE EXTERNAL TABLE tools_emptygen.t (id int, name string) STORED AS ORC LOCATION 'file://" + loc + "'");
            st.execute("INSERT INTO tools_emptygen.t VALUES (1, 'a'), (2, 'b')");

            EmptyGen.main(new String[] {"--path", loc});

            // Names starting with a dot are ignored, so only visible files count.
            String[] files = new File(loc).list((d, n) -> !n.startsWith("."));
            assertEquals(1, files.length);
            assertTrue(files[0], files[0].startsWith("schema_") && files[0].endsWith(".orc"));
            ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM tools_emptygen.t");
            rs.next();
            // Exactly one schema_*.orc file remains, and the count of 0 shows that it holds no
            // rows.
            assertEquals(0, rs.getLong(1));
        }
    }

    @Test
    public void javaSqlTypeMigratorSetsTargetSqlTypeOnOneTableThenOnAll() throws Exception {
        TestEnv.seed("src/test/resources/smalltools/migrator.json");
        // With one table id, only that table is updated; table c21 still has no targetSqlType
        // below.
        JavaSqlTypeMigrator.main(new String[] {"5f0000000000000000000c20"});
        DBObject rdbms = TestEnv.db().getCollection("tables").findOne(new ObjectId("5f0000000000000000000c20"));
        // Both columns and source_columns of the updated table receive targetSqlType values.
        assertEquals("[4, 93, 3, 93]", targets((BasicDBList) rdbms.get("columns")));
        assertEquals("[4]", targets((BasicDBList) rdbms.get("source_columns")));
        DBObject file = TestEnv.db().getCollection("tables").findOne(new ObjectId("5f0000000000000000000c21"));
        assertEquals("[null, null]", targets((BasicDBList) file.get("columns")));

        // With no arguments every table is migrated, including the columns under
        // export_configuration.
        JavaSqlTypeMigrator.main(new String[0]);
        file = TestEnv.db().getCollection("tables").findOne(new ObjectId("5f0000000000000000000c21"));
        assertEquals("[93, 12]", targets((BasicDBList) file.get("columns")));
        assertEquals("[93]", targets((BasicDBList) ((DBObject) file.get("export_configuration")).get("columns")));
        DBObject pg = TestEnv.db().getCollection("tables").findOne(new ObjectId("5f0000000000000000000c22"));
        assertEquals("[4]", targets((BasicDBList) pg.get("columns")));
    }

    /**
     * Renders each column's targetSqlType as a bracketed list, with null where the field is
     * absent; two columns without it give "[null, null]". An empty list gives only "]", because
     * the opening bracket is written with the first element.
     */
    private static String targets(BasicDBList columns) {
        StringBuilder sb = new StringBuilder();
        for (Object c : columns) sb.append(sb.length() == 0 ? "[" : ", ").append(((DBObject) c).get("targetSqlType"));
        return sb.append("]").toString();
    }

    @Test
    public void logSynthSchemaGeneratorLogsAFieldPerColumn() throws Exception {
        File csv = new File(DIR, "cols.csv");
        // Each CSV line is a column name and a source type, for five columns.
        FileUtils.writeStringToFile(csv, "ID,id\nFirst_Name,varchar\ncity,varchar2\namount,number\nborn,date\n", StandardCharsets.UTF_8);
        StringWriter out = new StringWriter();
        WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), out);
        // The appender is attached to the tool's own logger only, so output from other classes
        // stays out of the capture.
        Logger log = Logger.getLogger(IWLogSynthSchemaGenerator.class);
        log.addAppender(appender);
        try {
            IWLogSynthSchemaGenerator.main(new String[] {csv.getPath(), "500"});
        } finally {
            log.removeAppender(appender);
        }
        // The output is parsed from its start up to the first ']', which relies on the field array
        // being logged first and on it holding no nested array.
        JSONArray fields = new JSONArray(out.toString().substring(0, out.toString().indexOf(']') + 1));
        assertEquals(5, fields.length());
        // Per column: ID becomes class id, First_Name becomes type first_last, varchar2 gets 0.1
        // for UNKNOWN in dist, number takes max from the second argument (500), and date gets a
        // fixed end.
        assertEquals("id", fields.getJSONObject(0).getString("class"));
        assertEquals("first_last", fields.getJSONObject(1).getString("type"));
        assertEquals(0.1, fields.getJSONObject(2).getJSONObject("dist").getDouble("UNKNOWN"), 0);
        assertEquals(500, fields.getJSONObject(3).getInt("max"));
        assertEquals("2016-01-01", fields.getJSONObject(4).getString("end"));
    }

    @Test
    public void manyFilesWritesNCopiesIntoAnEmptiedFolder() throws Exception {
        File in = new File(DIR, "in.txt"), out = new File(DIR, "many");
        FileUtils.writeStringToFile(in, "one line\n", StandardCharsets.UTF_8);
        // A stale file is placed in the output folder first, so a result of exactly three files
        // shows the folder was emptied.
        FileUtils.writeStringToFile(new File(out, "old"), "stale", StandardCharsets.UTF_8);
        ManyFiles.main(new String[] {in.getPath(), out.getPath(), "3"});
        File[] copies = out.listFiles((d, n) -> !n.startsWith("."));
        assertEquals(3, copies.length);
        for (File c : copies) assertArrayEquals(Files.readAllBytes(in.toPath()), Files.readAllBytes(c.toPath()));
    }

    @Test
    public void purgeEpfDeletesPartFilesOfTimestampFoldersOnly() throws Exception {
        File cdc = new File(DIR, "t/cdc");
        // Only the part file directly inside the numeric folder is deleted. _SUCCESS, the part
        // file one level deeper, and the part file in the non-numeric folder all stay.
        String[] files = {"1600000000/part-m-00000", "1600000000/_SUCCESS", "1600000000/sub/part-x", "notats/part-m-00000"};
        for (String f : files) FileUtils.writeStringToFile(new File(cdc, f), "x", StandardCharsets.UTF_8);
        PurgeEPF.main(new String[] {cdc.getPath()});
        assertFalse(new File(cdc, files[0]).exists());
        for (int i = 1; i < files.length; i++) assertTrue(files[i], new File(cdc, files[i]).exists());
    }
}
