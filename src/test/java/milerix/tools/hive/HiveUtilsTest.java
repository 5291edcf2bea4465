package milerix.tools.hive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import milerix.testsupport.TestEnv;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The project's Hive calls against the Hive host (stubs/hive-host.sh, started by .ci/run). */
public class HiveUtilsTest {

    @BeforeClass
    public static void start() throws Exception {
        TestEnv.start();
    }

    @Test
    public void orcTableWrittenByTheProjectIsQueriedAndListed() throws Exception {
        File dir = new File("target/hive-test/people").getAbsoluteFile();
        // Deletes all of target/hive-test so a rerun starts without files left by an earlier run.
        org.apache.commons.io.FileUtils.deleteDirectory(dir.getParentFile());
        FormatUtils orc = FormatUtilsFactory.getFormatUtil("ORC");
        TypeInfo schema = FormatUtils.getTypeInfoFromString("struct<id:int,name:string>");
        SettableStructObjectInspector oip = orc.getSettableStructObjectInspector(schema);
        List<Object> rows = new ArrayList<>();
        // The values are passed in struct field order, id then name.
        rows.add(FormatUtils.getInMemObj(oip, new IntWritable(1), new Text("ann")));
        rows.add(FormatUtils.getInMemObj(oip, new IntWritable(2), new Text("bob")));
        FileSystem fs = FileSystem.getLocal(new Configuration());
        orc.flush(rows, oip, new Path(dir.getPath(), "part-0.orc"), fs);

        // The table location is given as a file URI for the local folder; the call returns true
        // when the table is created.
        assertTrue(HiveUtils.createHiveTable("hive_test", "people", dir.toURI().toString(), schema,
                Collections.<String>emptyList(), null, "CRAWL", true, "ORC", false, true));
        // The wrapper holds the query's result set and is closed once the rows have been read.
        ResultSetWrapper result = HiveUtils.execStmt(null, "CRAWL", "hive_test", "select id, name from people order by id");
        ResultSet rs = result.getResultSet();
        List<String> read = new ArrayList<>();
        while (rs.next()) read.add(rs.getInt(1) + " " + rs.getString(2));
        result.close();
        assertEquals(List.of("1 ann", "2 bob"), read);

        // Lists every schema and its tables from the metastore; only the hive_test entry is
        // inspected below.
        JSONArray schemas = HiveUtils.getListofSchemasandTables("thrift://127.0.0.1:9083", "");
        boolean listed = false;
        for (Object s : schemas)
            if ("hive_test".equals(((JSONObject) s).get("name")))
                listed = ((JSONArray) ((JSONObject) s).get("tables")).toString().contains("\"people\"");
        // On failure the message carries the whole listing.
        assertTrue(schemas.toString(), listed);
    }

    @Test
    public void realtimeViewOverAMissingTableIsReportedAsFailed() throws Exception {
        // Dropping with cascade removes tables left by earlier runs; the database is then
        // recreated with only people, so gone really does not exist.
        TestEnv.exec("jdbc:hive2://127.0.0.1:10000/default", "drop database if exists hive_test_rtv cascade", "create database hive_test_rtv",
                "create table hive_test_rtv.people (id int)");
        TypeInfo schema = FormatUtils.getTypeInfoFromString("struct<id:int>");
        assertTrue(HiveUtils.createRealtimeView("hive_test_rtv", "realtime_people", "people", "cdc_people", schema, "ORC", null, true, true, null, "CRAWL"));
        // A view over the missing table gone is reported as false, not as an exception.
        assertFalse(HiveUtils.createRealtimeView("hive_test_rtv", "realtime_gone", "gone", "cdc_gone", schema, "ORC", null, true, true, null, "CRAWL"));
    }
}
