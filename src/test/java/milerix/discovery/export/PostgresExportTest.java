/*
 * Exports a Hive-backed orders table to PostgreSQL by running seeded jobs through
 * ExportTestData.run(n) after writing source rows with ExportTestData.rows. Results are checked in
 * PostgreSQL through query(), which opens a new JDBC connection for each call and returns rows as
 * pipe-joined strings. Further checks cover the stored watermark, notifications and job_summary
 * messages. pgJob clones a seeded job under a new id aimed at schema export_by_id. The remaining
 * tests cover partitioning, concurrent schema creation, bucket subfolders, a wrong password and a
 * disabled table.
 */
package milerix.discovery.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.rdbms.helper.PostgresHelper;
import milerix.testsupport.ExportTestData;
import milerix.testsupport.TestEnv;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;

/** The export job to PostgreSQL (Spark reads the Hive table, writes over JDBC), from Driver's main. */
public class PostgresExportTest {

    @BeforeClass
    public static void start() throws Exception {
        ExportTestData.start();
        // Dropping the schema with CASCADE removes tables from an earlier run that would change
        // the column and row checks.
        query("DROP SCHEMA IF EXISTS export_demo CASCADE");
    }

    private static List<String> query(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(TestEnv.PG_URL, TestEnv.DB_USER, TestEnv.DB_PASSWORD);
             Statement s = c.createStatement()) {
            // execute returns true only for statements that give a result set, so DDL yields an
            // empty list.
            if (s.execute(sql)) {
                ResultSet rs = s.getResultSet();
                while (rs.next()) {
                    StringBuilder row = new StringBuilder();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                        row.append(i > 1 ? "|" : "").append(rs.getString(i));
                    rows.add(row.toString());
                }
            }
        }
        return rows;
    }

    @Test
    public void fullLoadThenIncrementalTakesOnlyRowsPastTheWatermark() throws Exception {
        ExportTestData.rows("1,'apple',1.50,'2024-01-01','2024-01-01 10:00:00',false",
                "2,'pear',2.25,'2024-01-02','2024-01-02 10:00:00',false");
        assertEquals("completed", ExportTestData.run(1).get("status"));
        // The target has five columns, typed from the source: id integer (32,0) and amount
        // numeric(10,2). The last field of each source row has no column here.
        assertEquals("[id|integer|32|0, name|text|null|null, amount|numeric|10|2, ordered|date|null|null,"
                        + " ziw_source_start_timestamp|timestamp without time zone|null|null]",
                query("SELECT column_name, data_type, numeric_precision, numeric_scale FROM information_schema.columns"
                        + " WHERE table_schema='export_demo' AND table_name='orders' ORDER BY ordinal_position").toString());
        assertEquals("[1|apple|1.50, 2|pear|2.25]", query("SELECT id, name, amount FROM export_demo.orders ORDER BY id").toString());
        // The watermark is the newest timestamp exported so far, 2024-01-02 10:00.
        assertEquals(Timestamp.valueOf("2024-01-02 10:00:00"), ExportTestData.watermark("POSTGRES"));
        assertEquals(1, TestEnv.db().getCollection("notifications").count(new BasicDBObject("messageType", "source_export_data_success")));

        // apple changes without a newer timestamp: the incremental run must not read it
        ExportTestData.rows("1,'APPLE',1.50,'2024-01-01','2024-01-01 10:00:00',false",
                "2,'pear2',2.50,'2024-01-02','2024-01-03 10:00:00',false",
                "3,'plum',3.00,'2024-01-03','2024-01-03 11:00:00',false");
        assertEquals("completed", ExportTestData.run(2).get("status"));
        // apple's timestamp is not after the 10:00 watermark, so it stays lowercase. pear2 and
        // plum are newer, and id 2 is updated, not duplicated.
        assertEquals("[1|apple|1.50, 2|pear2|2.50, 3|plum|3.00]", query("SELECT id, name, amount FROM export_demo.orders ORDER BY id").toString());
        // The watermark moves to plum's 11:00, the largest timestamp read.
        assertEquals(Timestamp.valueOf("2024-01-03 11:00:00"), ExportTestData.watermark("POSTGRES"));
    }

    @Test
    public void cdcWithAColumnFewerFailsAndLeavesTheTargetAlone() throws Exception {
        ExportTestData.rows("1,'apple',1.50,'2024-01-01','2024-01-01 10:00:00',false");
        assertEquals("completed", ExportTestData.run(1).get("status"));
        ExportTestData.rows("1,'apple',1.50,'2024-01-01','2024-01-01 10:00:00',false", "2,'pear',2.25,'2024-01-02','2024-01-02 10:00:00',false");
        // Copies cdc job 2 to id 09, then $pull removes the ordered column from its export
        // columns, so its setup no longer matches the table job 1 created.
        DBObject cdc = TestEnv.db().getCollection("jobs").findOne(new ObjectId("5f0700000000000000000002"));
        cdc.put("_id", new ObjectId("5f0700000000000000000009"));
        TestEnv.db().getCollection("jobs").insert(cdc);
        TestEnv.db().getCollection("jobs").update(new BasicDBObject("_id", cdc.get("_id")), new BasicDBObject("$pull",
                new BasicDBObject("params.tables.0.export_configuration.columns", new BasicDBObject("name", "ordered"))));
        assertEquals("failed", ExportTestData.run(9).get("status"));
        assertEquals(1, TestEnv.db().getCollection("job_summary").count(new BasicDBObject("job", cdc.get("_id"))
                .append("message", Pattern.compile("The configuration has changed"))));
        // Only the full-load row is present, so pear was never written.
        assertEquals("[1|apple|1.50]", query("SELECT id, name, amount FROM export_demo.orders ORDER BY id").toString());
    }

    /** Copies job 1 (full) or 2 (cdc) to a new id that exports into schema export_by_id, with the given target_specific_params. */
    private static void pgJob(int from, int to, BasicDBObject targetSpecificParams) {
        // %02d pads the number to two digits: from 1 gives ...0001 and to 33 gives ...0033, a
        // 24-digit hex id.
        DBObject job = TestEnv.db().getCollection("jobs").findOne(new ObjectId(String.format("5f07000000000000000000%02d", from)));
        job.put("_id", new ObjectId(String.format("5f07000000000000000000%02d", to)));
        TestEnv.db().getCollection("jobs").insert(job);
        // The dotted paths set fields inside the first table's export_configuration without
        // replacing the rest of it.
        TestEnv.db().getCollection("jobs").update(new BasicDBObject("_id", job.get("_id")), new BasicDBObject("$set",
                new BasicDBObject("params.tables.0.export_configuration.connection.schema", "export_by_id")
                        .append("params.tables.0.export_configuration.target_specific_params", targetSpecificParams)
                        .append("params.tables.0.export_configuration.partition_key", Collections.singletonList("id"))));
    }

    @Test
    public void hashPartitionedTableTakesIncrementalRuns() throws Exception {
        query("DROP SCHEMA IF EXISTS export_by_id CASCADE");
        // Hash partitioning into 2 partitions on the id partition key set by pgJob.
        BasicDBObject hash = new BasicDBObject("partition_type", "hash").append("partition_properties", new BasicDBObject("partition_count", 2));
        pgJob(1, 33, hash);
        pgJob(2, 34, hash);
        ExportTestData.rows("1,'apple',1.50,'2024-01-01','2024-01-01 10:00:00',false",
                "2,'pear',2.25,'2024-01-02','2024-01-02 10:00:00',false");
        assertEquals("completed", ExportTestData.run(33).get("status"));
        ExportTestData.rows("1,'apple',1.50,'2024-01-01','2024-01-01 10:00:00',false",
                "2,'pear2',2.50,'2024-01-02','2024-01-03 10:00:00',false",
                "3,'plum',3.00,'2024-01-03','2024-01-03 11:00:00',false");
        assertEquals("completed", ExportTestData.run(34).get("status"));
        assertEquals("[1|apple|1.50, 2|pear2|2.50, 3|plum|3.00]", query("SELECT id, name, amount FROM export_by_id.orders ORDER BY id").toString());
    }

    @Test
    public void targetWithoutPartitionTypeIsExportedUnpartitioned() throws Exception {
        query("DROP SCHEMA IF EXISTS export_by_id CASCADE");
        // An empty target_specific_params has no partition_type, so the target is expected to be a
        // plain table.
        pgJob(1, 35, new BasicDBObject());
        ExportTestData.rows("1,'apple',1.50,'2024-01-01','2024-01-01 10:00:00',false");
        assertEquals("completed", ExportTestData.run(35).get("status"));
        assertEquals("[1|apple|1.50]", query("SELECT id, name, amount FROM export_by_id.orders ORDER BY id").toString());
    }

    @Test
    public void tableWorkersCreateTheirNewSchemaSideBySide() throws Exception {
        // In each of 10 rounds, 8 workers create the same freshly dropped schema at once, and
        // every createSchemaIfNotExists call must return true. invokeAll waits for all of them
        // before the checks.
        ExecutorService workers = Executors.newFixedThreadPool(8);
        for (int run = 0; run < 10; run++) {
            query("DROP SCHEMA IF EXISTS export_demo_new CASCADE");
            for (Future<Boolean> created : workers.invokeAll(Collections.<Callable<Boolean>>nCopies(8, () -> new PostgresHelper(TestEnv.DB_USER,
                    TestEnv.DB_PASSWORD, TestEnv.PG_URL, "org.postgresql.Driver", "5f0700000000000000000001", "export_data").createSchemaIfNotExists("export_demo_new", TestEnv.DB_USER))))
                assertTrue(created.get());
        }
    }

    @Test
    public void watermarkSeesRowsInTheCrawlsBucketFolders() throws Exception {
        ExportTestData.rows("1,'apple',1.50,'2024-01-01','2024-01-01 10:00:00',false");
        // Moves each file of partition ziw_sec_p=0 into a current subfolder, one level deeper, and
        // the watermark must still come from it.
        File partition = new File(ExportTestData.DIR + "/orders/merged/parquet/ziw_sec_p=0");
        for (File f : partition.listFiles())
            FileUtils.moveToDirectory(f, new File(partition, "current"), true);
        assertEquals("completed", ExportTestData.run(1).get("status"));
        assertEquals(Timestamp.valueOf("2024-01-01 10:00:00"), ExportTestData.watermark("POSTGRES"));
    }

    @Test
    public void wrongTargetPasswordFailsWithTheErrorOnTheJob() {
        DBObject job = ExportTestData.run(7);
        assertEquals("failed", job.get("status"));
        // The message is read from the first entry of the job's errors list.
        String error = (String) ((DBObject) ((List<?>) job.get("errors")).get(0)).get("message");
        assertTrue(error, error.contains("password authentication failed"));
    }

    @Test
    public void disabledTableIsSkippedAndTheJobFails() {
        assertEquals("failed", ExportTestData.run(8).get("status"));
        // The job summary must hold this exact message for job 8.
        assertEquals(1, TestEnv.db().getCollection("job_summary").count(new BasicDBObject("job", new ObjectId("5f0700000000000000000008"))
                .append("message", "Export is disabled for table orders.")));
    }
}
