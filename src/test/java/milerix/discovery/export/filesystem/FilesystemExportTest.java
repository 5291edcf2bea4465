/*
 * Runs whole filesystem exports through ExportTestData.run and checks three things: the files
 * under the target folders, the stored watermark, and the metrics_file_export records in MongoDB.
 * ExportTestData.rows sets the source rows before each run, and run returns the job document whose
 * status is checked. The first test writes to the stored target path OUT. The other two insert
 * copies of job 3 with their own target paths, so their files never mix with OUT.
 */
package milerix.discovery.export.filesystem;

import static org.junit.Assert.assertEquals;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.testsupport.ExportTestData;
import milerix.testsupport.TestEnv;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;

import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;

/** The export job to a local folder (Hive writes a delimited staging table, a copy job moves it), from Driver's main. */
public class FilesystemExportTest {
    /**
     * Target folder of jobs 3 and 4: full loads go under full/csv and incremental runs under
     * cdc/csv/<run time>.
     */
    private static final String OUT = ExportTestData.DIR + "/out/orders/";

    @BeforeClass
    public static void start() throws Exception {
        ExportTestData.start();
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void fullLoadThenIncrementalWritesPartitionedFilesWithHeader() throws Exception {
        // Each string is one source row; its fifth field is the change timestamp that the
        // watermark is taken from.
        ExportTestData.rows("1,'apple',1.50,'2024-01-01','2024-01-01 10:00:00',false",
                "2,'pear',2.25,'2024-01-02','2024-01-02 10:00:00',false");
        assertEquals("completed", ExportTestData.run(3).get("status"));
        String day = "full/csv/ordered_iwpart=2024-01-01/";
        // Each partition folder holds one file named after the folder, with the header line first.
        assertEquals("id|name|amount|ordered\n1|apple|1.50|2024-01-01\n", read(OUT + day + "ordered_iwpart=2024-01-01"));
        // Names starting with a dot are left out, so only the one merged file may remain.
        assertEquals(1, new File(OUT + day).list((d, n) -> !n.startsWith(".")).length);
        // The watermark is the latest change timestamp exported, which is row 2's.
        assertEquals(Timestamp.valueOf("2024-01-02 10:00:00"), ExportTestData.watermark("FILESYSTEM"));

        // Rows 1 and 2 come back unchanged and only row 3 is newer than the watermark, so the
        // incremental run exports row 3 alone.
        ExportTestData.rows("1,'apple',1.50,'2024-01-01','2024-01-01 10:00:00',false",
                "2,'pear',2.25,'2024-01-02','2024-01-02 10:00:00',false",
                "3,'plum',3.00,'2024-01-03','2024-01-03 10:00:00',false");
        assertEquals("completed", ExportTestData.run(4).get("status"));
        // cdc/csv gets one folder per incremental run, so a single run leaves exactly one.
        File[] runs = new File(OUT + "cdc/csv").listFiles();
        assertEquals(1, runs.length);
        assertEquals("[ordered_iwpart=2024-01-03]", java.util.Arrays.toString(runs[0].list((d, n) -> !n.startsWith("."))));
        assertEquals("id|name|amount|ordered\n3|plum|3.00|2024-01-03\n",
                read(runs[0] + "/ordered_iwpart=2024-01-03/ordered_iwpart=2024-01-03"));
        // Exactly one metrics record must mark a successful incremental export.
        assertEquals(1, TestEnv.db().getCollection("metrics_file_export").count(new BasicDBObject("is_incremental", true).append("export_status", true)));
    }

    @Test
    public void fullLoadMetricsCountTheExportedRows() throws Exception {
        ExportTestData.rows("1,'apple',1.50,'2024-01-01','2024-01-01 10:00:00',false",
                "2,'pear',2.25,'2024-01-02','2024-01-02 10:00:00',false");
        DBObject full = TestEnv.db().getCollection("jobs").findOne(new ObjectId("5f0700000000000000000003"));
        // The copy gets a new id here and its own target path below, so run(31) runs it without
        // touching OUT.
        full.put("_id", new ObjectId("5f0700000000000000000031"));
        TestEnv.db().getCollection("jobs").insert(full);
        TestEnv.db().getCollection("jobs").update(new BasicDBObject("_id", full.get("_id")), new BasicDBObject("$set", new BasicDBObject(
                "params.tables.0.export_configuration.connection.target_path", ExportTestData.DIR + "/out-metrics/orders")));
        assertEquals("completed", ExportTestData.run(31).get("status"));
        // Two source rows were set, so two records are exported.
        assertEquals(2, TestEnv.db().getCollection("metrics_file_export").findOne(new BasicDBObject("job_id", full.get("_id"))).get("records_exported"));
    }

    @Test
    public void tabSeparatedHeaderHasTabsBetweenTheNames() throws Exception {
        ExportTestData.rows("1,'apple',1.50,'2024-01-01','2024-01-01 10:00:00',false");
        DBObject tab = TestEnv.db().getCollection("jobs").findOne(new ObjectId("5f0700000000000000000003"));
        tab.put("_id", new ObjectId("5f0700000000000000000009"));
        TestEnv.db().getCollection("jobs").insert(tab);
        // The separator is stored as two characters, a backslash and a t. The expected file shows
        // it turned into a real tab in both the header and the data row.
        TestEnv.db().getCollection("jobs").update(new BasicDBObject("_id", tab.get("_id")), new BasicDBObject("$set", new BasicDBObject(
                "params.tables.0.export_configuration.target_specific_params.field_separator", "\\t").append("params.tables.0.export_configuration.connection.target_path", ExportTestData.DIR + "/out-tab/orders")));
        assertEquals("completed", ExportTestData.run(9).get("status"));
        assertEquals("id\tname\tamount\tordered\n1\tapple\t1.50\t2024-01-01\n",
                read(ExportTestData.DIR + "/out-tab/orders/full/csv/ordered_iwpart=2024-01-01/ordered_iwpart=2024-01-01"));
    }
}
