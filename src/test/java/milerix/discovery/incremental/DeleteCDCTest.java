/*
 * Runs the delete-records job end to end through DeleteCDC.main on a table that MergeTables
 * prepares, then reads the outcome back from the jobs, metrics_table_ingestion and pending_merges
 * collections and from Hive. Both tests rely on the environment that start brings up once for the
 * class. One test selects rows with a delete query and also with a criteria CSV. The other gives a
 * query that matches none of the loaded rows and expects the job to fail with its pending merge
 * left in place.
 */
package milerix.discovery.incremental;

import static org.junit.Assert.assertEquals;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.testsupport.MergeTables;
import milerix.testsupport.TestEnv;

import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;

/** The delete_entity_records job from its main: rows picked by params.delete_query and a criteria file leave the Hive table. */
public class DeleteCDCTest {
    /**
     * A fixed id, so the job and metrics documents can be found again after main returns; the
     * second test uses its own id so their documents stay apart.
     */
    private static final ObjectId JOB = new ObjectId("5f6000000000000000000301");

    @BeforeClass
    public static void start() throws Exception {
        MergeTables.startEnv();
    }

    @Test
    public void deleteQueryRemovesTheRowsIntoHistory() throws Exception {
        MergeTables t = new MergeTables("merge_del", "orders");
        t.fullLoad(t.row(1, "a", 10, "I", "2024-01-01 10:00:00"), t.row(2, "b", 20, "I", "2024-01-01 10:00:00"),
                t.row(3, "c", 30, "I", "2024-01-01 10:00:00"));
        // The query selects only id 3 (amount 30 > 25). Together with id 2 from ids.csv, two rows
        // go, and only id 1 stays.
        t.documents(JOB, "delete_entity_records", new BasicDBObject("delete_query", "select * from orders where amount > 25"));
        // criteria files in the table's deletes/ folder add to the query: a .csv of natural keys
        t.writeLines("deletes/ids.csv", "id", "2");
        DeleteCDC.main(new String[] {"-jobId", JOB.toString()});

        DBObject job = TestEnv.db().getCollection("jobs").findOne(JOB);
        assertEquals("completed", job.get("status"));
        assertEquals(MergeTables.list("1:a:10.0"), t.hiveRows("orders"));
        // The deleted rows are kept in history_orders rather than dropped, with amounts read back
        // as doubles.
        assertEquals(MergeTables.list("2:b:20.0", "3:c:30.0"), t.hiveRows("history_orders"));
        // 2 = one row from the query plus one from the CSV, stored as a long.
        assertEquals(2L, TestEnv.db().getCollection("metrics_table_ingestion").findOne(new BasicDBObject("job_id", JOB)).get("records_deleted"));
    }

    @Test
    public void aRejectedDeleteQueryIsNotSwitched() throws Exception {
        ObjectId job = new ObjectId("5f6000000000000000000302");
        MergeTables t = new MergeTables("merge_del", "rejected");
        t.fullLoad(t.row(1, "a", 10, "I", "2024-01-01 10:00:00"));
        // The only loaded row has name 'a', so this query selects nothing.
        t.documents(job, "delete_entity_records", new BasicDBObject("delete_query", "select * from rejected where name = 'dropped'"));
        DeleteCDC.main(new String[] {"-jobId", job.toString()});

        assertEquals("failed", TestEnv.db().getCollection("jobs").findOne(job).get("status"));
        assertEquals(false, TestEnv.db().getCollection("metrics_table_ingestion").findOne(new BasicDBObject("job_id", job)).get("ingest_status"));
        // The failed job leaves exactly one pending merge for the table.
        assertEquals(1, TestEnv.db().getCollection("pending_merges").count(new BasicDBObject("table_id", MergeTables.TABLE)));
    }
}
