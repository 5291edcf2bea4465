/*
 * Runs the CDC merge through CDCParallelMerge.main against tables built by MergeTables: fullLoad
 * seeds the current Hive rows, and cdc writes one crawl's batch of changed rows. The assertions
 * then read Hive back as sorted "id:name:value" strings, with value printed as a double, and also
 * check the pending_cdcs, pending_merges, metrics_table_ingestion, tables and notifications
 * collections. The tests imply that merging takes the newest version of each key, moves superseded
 * versions to history_<table> and drops deleted keys. They also imply that only batches with a
 * pending_cdcs entry are merged, and that on failure the batch files and pending entry stay in
 * place. Every test uses the same job id.
 */
package milerix.discovery.incremental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.testsupport.MergeTables;
import milerix.testsupport.TestEnv;

import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;


/** The CDC merge job from its main: a full load plus a timestamp-CDC crawl's files merged into Hive. */
public class CDCParallelMergeTest {
    /**
     * The one job id shared by every test; each test rewrites the job documents for it through
     * documents(...) before main runs.
     */
    private static final ObjectId JOB = new ObjectId("5f6000000000000000000101");

    @BeforeClass
    public static void start() throws Exception {
        MergeTables.startEnv();
    }

    /**
     * Writes the job documents for a source_cdc_merge job, runs the merge, then returns the job
     * document so callers can check its final status.
     */
    private static DBObject run(MergeTables t) throws Exception {
        t.documents(JOB, "source_cdc_merge", null);
        CDCParallelMerge.main(new String[] {"-jobId", JOB.toString()});
        return TestEnv.db().getCollection("jobs").findOne(JOB);
    }

    @Test
    public void mergesUpdatesInsertsAndKeepsHistory() throws Exception {
        MergeTables t = new MergeTables("merge_cdc", "orders");
        t.fullLoad(t.row(1, "a", 10, "I", "2024-01-01 10:00:00"), t.row(2, "b", 20, "I", "2024-01-01 10:00:00"),
                t.row(3, "c", 30, "I", "2024-01-01 10:00:00"));
        // The crawl id names this CDC batch; its files are named crawl + "_part-m-00000".
        ObjectId crawl = new ObjectId();
        // one CDC batch: id 2 updated twice, listed newest first (the newest wins, the older goes to history),
        // id 3 updated then deleted (leaves the current view), id 4 inserted
        t.cdc(crawl, t.row(2, "b", 22, "U", "2024-01-03 10:00:00"), t.row(2, "b", 21, "U", "2024-01-02 10:00:00"),
                t.row(3, "c", 31, "U", "2024-01-02 10:00:00"), t.row(3, "c", 0, "D", "2024-01-03 10:00:00"),
                t.row(4, "d", 40, "I", "2024-01-02 10:00:00"));
        DBObject job = run(t);

        assertEquals("completed", job.get("status"));
        // Traced: id 1 is untouched (10), id 2 takes its newest update (22), id 3 ends deleted and
        // leaves, and id 4 is inserted (40).
        assertEquals(MergeTables.list("1:a:10.0", "2:b:22.0", "4:d:40.0"), t.hiveRows("orders"));
        // History holds the superseded versions: id 2's 20 and 21, and id 3's 30 and 31; the
        // delete row itself (value 0) is not kept.
        assertEquals(MergeTables.list("2:b:20.0", "2:b:21.0", "3:c:30.0", "3:c:31.0"), t.hiveRows("history_orders"));
        assertEquals(0, TestEnv.db().getCollection("pending_cdcs").count(new BasicDBObject("table_id", MergeTables.TABLE)));
        assertEquals(0, TestEnv.db().getCollection("pending_merges").count(new BasicDBObject("table_id", MergeTables.TABLE)));
        DBObject metrics = TestEnv.db().getCollection("metrics_table_ingestion").findOne(new BasicDBObject("job_id", JOB));
        // One insert (id 4) and one delete (id 3); the updates are not counted in either field.
        assertEquals(1L, metrics.get("records_inserted"));
        assertEquals(1L, metrics.get("records_deleted"));
        assertNotNull(TestEnv.db().getCollection("tables").findOne(MergeTables.TABLE).get("last_ingested_cdc_watermark"));
        // EVENTS is passed as the failure message so that a failing run shows every event that was
        // logged.
        assertTrue(MergeTables.EVENTS.toString(), MergeTables.EVENTS.stream().anyMatch(e -> e.contains("Merge for table 'orders' is successful")));
    }

    @Test
    public void aRowInsertedAndDeletedWithinOneBatchStaysOutOfTheTable() throws Exception {
        MergeTables t = new MergeTables("merge_cdc_transient", "orders");
        t.fullLoad(t.row(1, "a", 10, "I", "2024-01-01 10:00:00"));
        // id 5 was inserted and deleted at the source between two CDC runs: it never had a current row
        t.cdc(new ObjectId(), t.row(5, "e", 50, "I", "2024-01-02 10:00:00"), t.row(5, "e", 0, "D", "2024-01-03 10:00:00"));
        DBObject job = run(t);

        assertEquals("completed", job.get("status"));
        // The insert/delete pair cancels out, so only id 1 remains.
        assertEquals(MergeTables.list("1:a:10.0"), t.hiveRows("orders"));
        assertEquals(0, TestEnv.db().getCollection("pending_cdcs").count(new BasicDBObject("table_id", MergeTables.TABLE)));
    }

    @Test
    public void twoTablesEndWithTheProgressOfOne() throws Exception {
        MergeTables second = new MergeTables("merge_cdc", "second");
        second.fullLoad(second.row(1, "a", 10, "I", "2024-01-01 10:00:00"));
        MergeTables t = new MergeTables("merge_cdc", "first");
        t.fullLoad(t.row(1, "a", 10, "I", "2024-01-01 10:00:00"));
        t.cdc(new ObjectId(), t.row(2, "b", 20, "I", "2024-01-02 10:00:00"));
        // documents is called directly rather than through run, so that the job can gain a second
        // table before main runs.
        t.documents(JOB, "source_cdc_merge", null);
        // the second table: its own id, folder and CDC batch
        ObjectId id = new ObjectId(), crawl = new ObjectId();
        second.write("cdc", "", crawl + "_part-m-00000", second.row(2, "b", 20, "I", "2024-01-02 10:00:00"));
        TestEnv.db().getCollection("pending_cdcs").insert(new BasicDBObject("job_id", crawl).append("table_id", id));
        // Copies the first table's tables document and overrides its id, names and hdfs_path, so
        // that the second table shares every other setting.
        TestEnv.db().getCollection("tables").insert(new BasicDBObject(TestEnv.db().getCollection("tables").findOne(MergeTables.TABLE).toMap())
                .append("_id", id).append("table", "second").append("origTableName", "second").append("hdfs_path", second.base));
        // $push appends the second table to the job's params.tables and reuses the first table's
        // ingestion configuration.
        TestEnv.db().getCollection("jobs").update(new BasicDBObject("_id", JOB), new BasicDBObject("$push", new BasicDBObject("params.tables",
                new BasicDBObject("_id", id).append("table", "second").append("origTableName", "second").append("ingestion_configuration", t.ingestionConfiguration()))));
        CDCParallelMerge.main(new String[] {"-jobId", JOB.toString()});

        DBObject job = TestEnv.db().getCollection("jobs").findOne(JOB);
        assertEquals("completed", job.get("status"));
        assertEquals(MergeTables.list("1:a:10.0", "2:b:20.0"), second.hiveRows("second"));
        // After both tables merge, the job's progress must read 100 percent, within 0.01.
        assertEquals(100.0, ((Number) job.get("percentCompleted")).doubleValue(), 0.01);
    }

    @Test
    public void withoutPendingCDCMergesNothingAndCompletes() throws Exception {
        MergeTables t = new MergeTables("merge_cdc", "idle");
        t.fullLoad(t.row(1, "a", 10, "I", "2024-01-01 10:00:00"));
        // files of a crawl that never recorded pending_cdcs are not merged
        t.write("cdc", "", new ObjectId() + "_part-m-00000", t.row(1, "a", 11, "U", "2024-01-02 10:00:00"));
        DBObject job = run(t);

        assertEquals("completed", job.get("status"));
        assertEquals(MergeTables.list("1:a:10.0"), t.hiveRows("idle"));
        // Because the unregistered U row is skipped, the metrics record zero updates.
        assertEquals(0L, TestEnv.db().getCollection("metrics_table_ingestion").findOne(new BasicDBObject("job_id", JOB)).get("records_updated"));
    }

    @Test
    public void appendModeTableTakesTheCDCFilesAsTheyAre() throws Exception {
        MergeTables t = new MergeTables("merge_cdc", "events");
        t.fullLoad(t.row(1, "a", 10, "I", "2024-01-01 10:00:00"));
        t.cdc(new ObjectId(), t.row(2, "b", 20, "I", "2024-01-02 10:00:00"), t.row(3, "c", 30, "I", "2024-01-02 10:00:00"));
        t.documents(JOB, "source_cdc_merge", null);
        BasicDBList configs = new BasicDBList();
        // Puts the first table (params.tables.0) into append mode through entity_configs.
        configs.add(new BasicDBObject("key", "INCREMENTAL_APPEND_MODE").append("value", "true"));
        TestEnv.db().getCollection("jobs").update(new BasicDBObject("_id", JOB),
                new BasicDBObject("$set", new BasicDBObject("params.tables.0.entity_configs", configs)));
        CDCParallelMerge.main(new String[] {"-jobId", JOB.toString()});

        assertEquals("completed", TestEnv.db().getCollection("jobs").findOne(JOB).get("status"));
        // The CDC rows are appended unchanged beside the full-load row.
        assertEquals(MergeTables.list("1:a:10.0", "2:b:20.0", "3:c:30.0"), t.hiveRows("events"));
        // The cdc folder ends empty once its rows have been taken into Hive.
        assertEquals(MergeTables.list(), t.fileRows("cdc"));
        assertEquals(2L, TestEnv.db().getCollection("metrics_table_ingestion").findOne(new BasicDBObject("job_id", JOB)).get("records_inserted"));
    }

    @Test
    public void aFailedMergeKeepsTheCDCPendingForTheNextRun() throws Exception {
        MergeTables t = new MergeTables("merge_cdc", "broken");
        t.fullLoad(t.row(1, "a", 10, "I", "2024-01-01 10:00:00"));
        ObjectId crawl = new ObjectId();
        // with duplicates ignored in merge, an update for a row that was never inserted fails the reducer
        t.cdc(crawl, t.row(2, "b", 20, "U", "2024-01-02 10:00:00"));
        t.documents(JOB, "source_cdc_merge", null);
        BasicDBList configs = new BasicDBList();
        // Sets dup_ignored_in_merge on the first table, which makes the update-without-insert row
        // fail the reducer.
        configs.add(new BasicDBObject("key", "dup_ignored_in_merge").append("value", "true"));
        TestEnv.db().getCollection("jobs").update(new BasicDBObject("_id", JOB),
                new BasicDBObject("$set", new BasicDBObject("params.tables.0.entity_configs", configs)));
        CDCParallelMerge.main(new String[] {"-jobId", JOB.toString()});

        assertEquals("failed", TestEnv.db().getCollection("jobs").findOne(JOB).get("status"));
        // The failed merge leaves the crawl's pending_cdcs entry, its cdc file and the Hive table
        // exactly as they were, so the next run can retry.
        assertEquals(1, TestEnv.db().getCollection("pending_cdcs").count(new BasicDBObject("job_id", crawl)));
        assertEquals(MergeTables.list("2:b:20.0"), t.fileRows("cdc"));
        assertEquals(MergeTables.list("1:a:10.0"), t.hiveRows("broken"));
        // The failure must also raise at least one source_crawl_failed notification.
        assertTrue(TestEnv.db().getCollection("notifications").count(new BasicDBObject("messageType", "source_crawl_failed")) > 0);
    }
}
