/*
 * Runs the standalone switch job through PostMergeSwitch.main on state laid out by hand the way a
 * merge leaves it, then checks Hive, the Mongo collections and the file system. The first test
 * writes pre-switch current and history files, a consumed CDC file with its bucket's _STATUS, and
 * a pending_merges document, and expects all of these to be applied and cleaned up. The second
 * expects a job whose only table cannot switch to end failed with an end time set. Both rely on
 * the environment started once for the class.
 */
package milerix.discovery.incremental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.testsupport.MergeTables;
import milerix.testsupport.TestEnv;

import org.apache.hadoop.fs.Path;
import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;


/** The standalone switch job from its main: a prepared pre-switch directory replaces merged/, its pending merge is cleared. */
public class PostMergeSwitchTest {
    /**
     * Fixed id used to find the job and its metrics document afterwards.
     */
    private static final ObjectId JOB = new ObjectId("5f6000000000000000000201");

    @BeforeClass
    public static void start() throws Exception {
        MergeTables.startEnv();
    }

    @Test
    public void switchesPreSwitchIntoMergedAndHistory() throws Exception {
        MergeTables t = new MergeTables("merge_switch", "orders");
        t.fullLoad(t.row(1, "a", 10, "I", "2024-01-01 10:00:00"), t.row(2, "b", 20, "I", "2024-01-01 10:00:00"));
        // what a merge left: the whole merged content again in pre-switch (id 2 updated), the old id 2 in pre-switch
        // history, and the CDC file it consumed marked in its bucket's _STATUS
        int b = MergeTables.bucket(2);
        ObjectId crawl = new ObjectId(), merge = new ObjectId();
        t.write("merged_pre_switch", "current/", "part-r-00000", t.row(1, "a", 10, "I", "2024-01-01 10:00:00"),
                t.row(2, "b", 25, "U", "2024-01-02 10:00:00"));
        t.write("history_pre_switch", "history/", "part-r-00000", t.row(2, "b", 20, "I", "2024-01-01 10:00:00"));
        t.write("cdc", "", crawl + "_part-m-00000", t.row(2, "b", 25, "U", "2024-01-02 10:00:00"));
        // Listing the crawl id in _STATUS marks its CDC file as already merged in this bucket.
        t.writeLines("cdc/orc/" + b + "/_STATUS", crawl.toString());
        BasicDBList cdcs = new BasicDBList();
        cdcs.add(crawl);
        // Links the merge job to the table, with its update count and the CDC job it consumed; the
        // switch reads records_updated from here into its metrics.
        TestEnv.db().getCollection("pending_merges").insert(new BasicDBObject("job_id", merge).append("table_id", MergeTables.TABLE)
                .append("records_updated", 1L).append("pending_cdcs", cdcs));
        t.documents(JOB, "source_switch", null);
        PostMergeSwitch.main(new String[] {"-jobId", JOB.toString()});

        assertEquals("completed", TestEnv.db().getCollection("jobs").findOne(JOB).get("status"));
        // Hive now shows the pre-switch content, with id 2 at 25, and its old value 20 in history.
        assertEquals(MergeTables.list("1:a:10.0", "2:b:25.0"), t.hiveRows("orders"));
        assertEquals(MergeTables.list("2:b:20.0"), t.hiveRows("history_orders"));
        assertEquals(0, TestEnv.db().getCollection("pending_merges").count(new BasicDBObject("table_id", MergeTables.TABLE)));
        assertEquals(1L, TestEnv.db().getCollection("metrics_table_ingestion").findOne(new BasicDBObject("job_id", JOB)).get("records_updated"));
        // The consumed CDC file and the pre-switch bucket directory are both removed once
        // switched.
        assertFalse(t.fs.exists(new Path(t.base + "cdc/orc/" + b + "/" + crawl + "_part-m-00000")));
        assertFalse(t.fs.exists(new Path(t.base + "merged_pre_switch/orc/" + b)));
        assertEquals(1, TestEnv.db().getCollection("notifications").count(new BasicDBObject("messageType", "source_crawl_success")));
        // Read as a Number because the stored numeric type can vary; expected 100 within 0.01.
        assertEquals(100.0, ((Number) TestEnv.db().getCollection("jobs").findOne(JOB).get("percentCompleted")).doubleValue(), 0.01);
    }

    @Test
    public void aJobWhoseEveryTableFailsEndsFailed() throws Exception {
        ObjectId job = new ObjectId("5f6000000000000000000202");
        // a table not loaded yet: no data files to read its schema from, so its switch fails
        MergeTables t = new MergeTables("merge_switch_unloaded", "empty");
        t.documents(job, "source_switch", null);
        // main may throw when every table fails; the exception is caught so the job document can
        // still be checked.
        try {
            PostMergeSwitch.main(new String[] {"-jobId", job.toString()});
        } catch (RuntimeException e) {
            // "All Tables Failed, finishing the job."
        }

        DBObject done = TestEnv.db().getCollection("jobs").findOne(job);
        assertEquals("failed", done.get("status"));
        // endedAt is set on failure too.
        assertNotNull(done.get("endedAt"));
    }
}
