/*
 * Runs the source_reconcile job through its Main against a merged Hive table and a PostgreSQL
 * table with the same rows, first checking that the row counts match and then that they don't.
 * Setup loads two rows into Hive through MergeTables, creates the same two rows in a merge_recon
 * schema in PostgreSQL, and drops the Hive result table. Before each run, reconcile rewrites the
 * job, table and source documents so the job compares one all-dates row_count on a chosen column.
 * It then returns the metrics document that run wrote.
 */
package milerix.discovery.reconciliation;

import static org.junit.Assert.assertEquals;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.testsupport.MergeTables;
import milerix.testsupport.TestEnv;

import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/** The source_reconcile job from its main: PostgreSQL row count against the Hive table, match then mismatch. */
public class ReconciliationTest {
    private static MergeTables t;

    @BeforeClass
    public static void start() throws Exception {
        MergeTables.startEnv();
        // The schema and table names match the PostgreSQL ones created below, so the source query
        // and the Hive table count the same logical table.
        t = new MergeTables("merge_recon", "orders");
        t.fullLoad(t.row(1, "a", 10, "I", "2024-01-01 10:00:00"), t.row(2, "b", 20, "I", "2024-01-02 10:00:00"));
        try (Connection c = DriverManager.getConnection(TestEnv.PG_URL, TestEnv.DB_USER, TestEnv.DB_PASSWORD);
             Statement s = c.createStatement()) {
            // Dropping with cascade and creating again gives every run a source that starts with
            // exactly two rows.
            s.execute("drop schema if exists merge_recon cascade");
            s.execute("create schema merge_recon");
            s.execute("create table merge_recon.orders (id int, name varchar(10), amount float8, updated_at timestamp)");
            s.execute("insert into merge_recon.orders values (1, 'a', 10, '2024-01-01 10:00:00'), (2, 'b', 20, '2024-01-02 10:00:00')");
        }
        try (Connection c = DriverManager.getConnection("jdbc:hive2://127.0.0.1:10000/merge_recon", "hive", "");
             Statement s = c.createStatement()) {
            // The job writes its recon statuses into this Hive table. Dropping it here means its
            // rows come only from this class's runs.
            s.execute("drop table if exists orders_reconciliation");
        }
    }

    private static DBObject reconcile(ObjectId job) {
        // By default the reconcile column is the merged table's source start timestamp and the
        // Hive table is orders.
        return reconcile(job, "ziw_source_start_timestamp", "orders");
    }

    private static DBObject reconcile(ObjectId job, String column, String hiveTable) {
        // Registers the given id as a source_reconcile job through the fixture. Each test passes a
        // new id, so the metrics lookup below finds only that run.
        t.documents(job, "source_reconcile", null);
        TestEnv.db().getCollection("jobs").update(new BasicDBObject("_id", job), new BasicDBObject("$set", new BasicDBObject("subEntityId", new ObjectId())));
        BasicDBList columns = new BasicDBList();
        // origName maps the Hive-side column to updated_at, which is the column the PostgreSQL
        // table actually has.
        columns.add(new BasicDBObject("name", column).append("origName", "updated_at"));
        BasicDBList queries = new BasicDBList();
        // A single row_count query with all_dates, so each side counts every row with no date
        // range.
        queries.add(new BasicDBObject("type", "row_count").append("properties",
                new BasicDBObject("reconcile_column_name", column).append("date_range_type", "all_dates")));
        // hive_table_name picks the Hive table or view to count. The view test points it at
        // landed_orders.
        TestEnv.db().getCollection("tables").update(new BasicDBObject("_id", MergeTables.TABLE), new BasicDBObject("$set",
                new BasicDBObject("configuration", new BasicDBObject("hive_table_name", hiveTable)).append("source_columns", columns)
                        .append("reconciliation_configuration", new BasicDBObject("queries", queries))));
        // The dotted $set path changes only connection.schema and leaves the rest of the source's
        // connection settings in place.
        TestEnv.db().getCollection("sources").update(new BasicDBObject("_id", MergeTables.SOURCE),
                new BasicDBObject("$set", new BasicDBObject("connection.schema", "merge_recon")));
        Main.main(new String[] {"-jobId", job.toString()});
        // The job has to end completed even when the counts differ, because a mismatch is reported
        // in the metrics and not as a job failure.
        assertEquals("completed", TestEnv.db().getCollection("jobs").findOne(job).get("status"));
        return TestEnv.db().getCollection("metrics_table_reconciliation").findOne(new BasicDBObject("job_id", job));
    }

    @Test
    public void recordsMatchThenMismatchAfterTheSourceChanges() throws Exception {
        DBObject result = reconcile(new ObjectId());
        assertEquals(true, result.get("query_recon_status"));
        // The result is also copied onto the table document as last_recon_status.
        assertEquals(true, TestEnv.db().getCollection("tables").findOne(MergeTables.TABLE).get("last_recon_status"));

        try (Connection c = DriverManager.getConnection(TestEnv.PG_URL, TestEnv.DB_USER, TestEnv.DB_PASSWORD);
             Statement s = c.createStatement()) {
            // A third source row gives the source 3 rows while Hive still holds 2.
            s.execute("insert into merge_recon.orders values (3, 'c', 30, '2024-01-01 12:00:00')");
        }
        result = reconcile(new ObjectId());
        assertEquals(false, result.get("query_recon_status"));
        // The first entry of the source result set holds the source count, as the string "3".
        assertEquals("3", ((DBObject) ((BasicDBList) result.get("source_query_result_set")).get(0)).get("value"));
        assertEquals(false, TestEnv.db().getCollection("tables").findOne(MergeTables.TABLE).get("last_recon_status"));
        try (Connection c = DriverManager.getConnection("jdbc:hive2://127.0.0.1:10000/merge_recon", "hive", "");
             java.sql.ResultSet rs = c.createStatement().executeQuery("select recon_status from orders_reconciliation order by recon_status")) {
            rs.next();
            assertEquals(false, rs.getBoolean(1));
            rs.next();
            assertEquals(true, rs.getBoolean(1));
        }
    }

    @Test
    public void reconcileColumnWithAndInItsNameGetsItsWatermark() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:hive2://127.0.0.1:10000/merge_recon", "hive", "");
             Statement s = c.createStatement()) {
            // The view renames the timestamp column to landed_at, whose name contains "and".
            s.execute("create or replace view landed_orders as select id, name, amount, ziw_source_start_timestamp as landed_at from orders");
        }
        DBObject result = reconcile(new ObjectId(), "landed_at", "landed_orders");
        // The high watermark is the later of the two loaded rows' timestamps. That is only
        // possible if landed_at was queried as one whole column name.
        assertEquals(java.sql.Timestamp.valueOf("2024-01-02 10:00:00").getTime(), ((java.util.Date) result.get("high_watermark")).getTime());
    }
}
