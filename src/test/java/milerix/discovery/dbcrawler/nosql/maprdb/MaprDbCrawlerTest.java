/*
 * Runs MaprDbCrawler.main on a seeded crawl job. Before that, start() rewrites each table's
 * maprdb-table-path to an absolute path and drops the tools_maprdb Hive database. The test then
 * checks three things: the job completed, two tables documents in state ready are linked from the
 * source, and Hive returns the expected rows for orders and customers.
 */
package milerix.discovery.dbcrawler.nosql.maprdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.testsupport.TestEnv;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The MapR-DB metadata crawl from its main: each stand-in table gets a Hive table over its folder (the Hive host's
 * MapRDBJsonStorageHandler stand-in) and a tables document pushed onto the source.
 */
public class MaprDbCrawlerTest {
    private static final String JOB = "5f0000000000000000000a01";
    private static final String HIVE = "jdbc:hive2://127.0.0.1:10000/default";

    @BeforeClass
    public static void start() throws Exception {
        TestEnv.start("governor_port=" + TestEnv.platform(null));
        TestEnv.seed("src/test/resources/maprdb/crawl.json");
        // Hive reads the table folders in its own JVM, so it is given absolute paths
        DBObject job = TestEnv.db().getCollection("jobs").findOne(new ObjectId(JOB));
        // Each entry of params.tables_to_crawl is changed in the loaded document, and save writes
        // the whole job back.
        for (Object table : (List<?>) ((DBObject) job.get("params")).get("tables_to_crawl")) {
            ((DBObject) table).put("maprdb-table-path", new File((String) ((DBObject) table).get("maprdb-table-path")).getAbsolutePath());
        }
        TestEnv.db().getCollection("jobs").save(job);
        // CASCADE also drops the tables a previous crawl created, so the crawl starts from an
        // empty database.
        TestEnv.exec(HIVE, "DROP DATABASE IF EXISTS tools_maprdb CASCADE");
    }

    @Test
    public void crawlCreatesHiveTablesAndTableDocuments() throws Exception {
        MaprDbCrawler.main(new String[] {"-jobId", JOB});

        DBObject job = TestEnv.db().getCollection("jobs").findOne(new ObjectId(JOB));
        assertEquals("completed", job.get("status"));
        DBObject source = TestEnv.db().getCollection("sources").findOne(new ObjectId("5f0000000000000000000a10"));
        // The source ends with exactly two table ids, one per crawled table.
        assertEquals(2, ((List<?>) source.get("tables")).size());
        for (String table : new String[] {"customers", "orders"}) {
            DBObject doc = TestEnv.db().getCollection("tables").findOne(new BasicDBObject("table", table));
            assertEquals(table, "ready", doc.get("state"));
            assertTrue(table, ((List<?>) source.get("tables")).contains(doc.get("_id")));
        }
        // Rows come back tab-separated. The timestamps show a fractional ".0" part.
        assertEquals(Arrays.asList("o1\tc1\t1200\t2021-03-04 05:06:07.0", "o2\tc2\t99\t2021-03-05 05:06:07.0"),
                TestEnv.rows(HIVE, "SELECT * FROM tools_maprdb.orders"));
        // The customers row c1 has no since value, so Hive shows null; c2 has an empty tags array.
        assertEquals(Arrays.asList("c1\t31\t[\"a\",\"b\"]\tnull", "c2\t42\t[]\t2020-01-02"),
                TestEnv.rows(HIVE, "SELECT `_id`, age, tags, since FROM tools_maprdb.customers"));
    }
}
