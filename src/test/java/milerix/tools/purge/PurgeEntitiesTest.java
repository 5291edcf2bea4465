/*
 * Runs PurgeEntities.main for a job seeded from source.json and checks what is left afterwards:
 * the tables in Hive database tools_purge, the data folders under target/tools_purge, the source's
 * temp folder under IW_HOME, and the sources, tables and sampleData documents. crawledSource
 * rebuilds the Hive database and the folders each time it is called. runJob can first merge extra
 * parameters into the job with $set, then runs main and returns the job document as it stands
 * afterwards. The cases cover a full purge, an unknown entity, a missing entity type,
 * purgeMetaData false and a single sub-entity table.
 */
package milerix.tools.purge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.testsupport.TestEnv;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;

/** The purge job from its main on a source with two Hive tables (src/test/resources/purge/source.json). */
public class PurgeEntitiesTest {
    /**
     * These ids must match documents in source.json; they are used as given.
     */
    private static final String SOURCE = "5f0000000000000000000b10", ORDERS = "5f0000000000000000000b20",
            CUSTOMERS = "5f0000000000000000000b21", JOB = "5f0000000000000000000b01";
    private static final String HIVE = "jdbc:hive2://127.0.0.1:10000/default";

    @BeforeClass
    public static void start() throws Exception {
        TestEnv.start("governor_port=" + TestEnv.platform(null));
    }

    /** The source's documents, its Hive tables, their data folders and the source's local temp folder. */
    private static void crawledSource() throws Exception {
        // Reseeds the documents so that each test that purges starts from the full source.
        TestEnv.seed("src/test/resources/purge/source.json");
        try (Connection hive = DriverManager.getConnection(HIVE, "hive", ""); Statement st = hive.createStatement()) {
            // Dropping with CASCADE first lets a rerun start from an empty database.
            st.execute("DROP DATABASE IF EXISTS tools_purge CASCADE");
            st.execute("CREATE DATABASE tools_purge");
            // Three tables are created, including history_orders. The sub-entity case later shows
            // that purging orders also drops history_orders and leaves only customers.
            for (String t : new String[] {"orders", "history_orders", "customers"}) st.execute("CREATE TABLE tools_purge." + t + " (id int)");
        }
        for (String dir : new String[] {"target/tools_purge/orders/merged", "target/tools_purge/customers/merged",
                System.getProperty("IW_HOME") + "/temp/discovery/" + SOURCE + "/" + ORDERS}) {
            new File(dir).mkdirs();
            // Each folder gets a part-0 file, so the purge has to delete folders that are not
            // empty.
            new File(dir, "part-0").createNewFile();
        }
    }

    private static List<String> hiveTables() throws Exception {
        List<String> tables = new ArrayList<>();
        try (Connection hive = DriverManager.getConnection(HIVE, "hive", "");
             ResultSet rs = hive.createStatement().executeQuery("SHOW DATABASES LIKE 'tools_purge'")) {
            // The database is checked first, so a purged database yields an empty list instead of
            // a failing SHOW TABLES.
            if (rs.next()) {
                ResultSet t = hive.createStatement().executeQuery("SHOW TABLES IN tools_purge");
                while (t.next()) tables.add(t.getString(1));
            }
        }
        return tables;
    }

    private static DBObject runJob(String job, BasicDBObject params) {
        // With null the job stays as seeded. The keys are dotted paths such as
        // params.purgeMetaData, so $set changes fields nested in params without replacing params
        // itself.
        if (params != null) {
            TestEnv.db().getCollection("jobs").update(new BasicDBObject("_id", new ObjectId(job)), new BasicDBObject("$set", params));
        }
        PurgeEntities.main(new String[] {"-jobId", job});
        return TestEnv.db().getCollection("jobs").findOne(new ObjectId(job));
    }

    private static DBObject doc(String collection, String id) {
        return TestEnv.db().getCollection(collection).findOne(new ObjectId(id));
    }

    @Test
    public void purgingASourceRemovesItsHiveTablesDataAndDocuments() throws Exception {
        crawledSource();
        // The job has to reach completed before its effects are checked.
        assertEquals("completed", runJob(JOB, null).get("status"));
        assertEquals("[]", hiveTables().toString());
        assertFalse(new File("target/tools_purge/orders").exists());
        assertFalse(new File("target/tools_purge/customers").exists());
        assertFalse(new File(System.getProperty("IW_HOME") + "/temp/discovery/" + SOURCE).exists());
        assertNull(doc("sources", SOURCE));
        assertEquals(0, TestEnv.db().getCollection("tables").count(new BasicDBObject("source", new ObjectId(SOURCE))));
        // sample rows of the source's two tables go, another source's table's stay
        assertEquals(1, TestEnv.db().getCollection("sampleData").count());
        assertNotNull(doc("sampleData", "5f0000000000000000000b42"));
    }

    @Test
    public void anUnknownEntityFailsTheJob() throws Exception {
        TestEnv.seed("src/test/resources/purge/source.json");
        // A different job id from the seed, which the test name calls an unknown entity, ends in
        // failed.
        assertEquals("failed", runJob("5f0000000000000000000b02", null).get("status"));
    }

    @Test
    public void aJobWithoutAnEntityTypeFailsAndPurgesNothing() throws Exception {
        TestEnv.seed("src/test/resources/purge/source.json");
        // $unset removes only params.entityType; the rest of the seeded job stays. The source
        // document surviving below shows that nothing was purged.
        TestEnv.db().getCollection("jobs").update(new BasicDBObject("_id", new ObjectId(JOB)),
                new BasicDBObject("$unset", new BasicDBObject("params.entityType", "")));
        assertEquals("failed", runJob(JOB, null).get("status"));
        assertNotNull(doc("sources", SOURCE));
    }

    @Test
    public void withoutPurgeMetaDataTheDataGoesAndTheDocumentsStay() throws Exception {
        crawledSource();
        // With purgeMetaData false the Hive tables and data still go, but the source and table
        // documents stay.
        assertEquals("completed", runJob(JOB, new BasicDBObject("params.purgeMetaData", false)).get("status"));
        assertEquals("[]", hiveTables().toString());
        assertFalse(new File("target/tools_purge/orders").exists());
        assertNotNull(doc("sources", SOURCE));
        assertNotNull(doc("tables", ORDERS));
    }

    @Test
    public void aSubEntityTableIsPurgedAloneAndKeepsItsDocumentWithNoRows() throws Exception {
        crawledSource();
        BasicDBObject params = new BasicDBObject("params.subEntityId", ORDERS).append("params.subEntityType", "table")
                .append("params.purgeMetaData", false);
        assertEquals("completed", runJob(JOB, params).get("status"));
        // Only customers is left, so history_orders was dropped together with orders.
        assertEquals("[customers]", hiveTables().toString());
        assertFalse(new File("target/tools_purge/orders").exists());
        // The other table's data file is untouched.
        assertTrue(new File("target/tools_purge/customers/merged/part-0").exists());
        // The purged table's document stays and its rowCount is set to 0, while the other table
        // keeps its count of 3.
        assertEquals(0L, ((Number) doc("tables", ORDERS).get("rowCount")).longValue());
        assertEquals(3L, ((Number) doc("tables", CUSTOMERS).get("rowCount")).longValue());
        assertNotNull(doc("sources", SOURCE));
    }
}
