/*
 * Runs the RDBMS crawl through Main.main against PostgreSQL and MariaDB and checks the resulting
 * Mongo documents and the rows read back through Hive. start creates the same source schema in
 * both databases over JDBC and recreates the target Hive databases. Inside a test, jobs run in
 * order — metadata, then full load, then CDC — and each later one depends on the documents and
 * data the earlier one left. copyJob clones a seeded source and job so a crawl can target other
 * schemas without touching the seeded ones.
 */
package milerix.discovery.main;

import static milerix.testsupport.CrawlTestSupport.hive;
import static milerix.testsupport.CrawlTestSupport.job;
import static milerix.testsupport.CrawlTestSupport.summaries;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.utils.CrawlUtils;
import milerix.testsupport.CrawlTestSupport;
import milerix.testsupport.TestEnv;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;

/** The RDBMS crawl (metadata, full load, timestamp CDC) from its main, on PostgreSQL and MariaDB, the rows read back through Hive. */
public class RdbmsCrawlTest {
    /**
     * The %s is the timestamp column type: timestamp on PostgreSQL, datetime on MariaDB.
     */
    private static final String TABLES = "(id int primary key, name varchar(40), balance decimal(10,2), active boolean, updated_at %s)";
    private static final String ORDERS = "(order_id bigint primary key, customer_id int, amount double precision, order_date date, note text, updated_at %s)";
    /**
     * Both %s take the schema prefix; three customers (one with a negative balance) and one order,
     * as ';'-separated statements for sql.
     */
    private static final String ROWS = "insert into %scustomers values (1,'Ann',10.50,true,'2024-01-01 10:00:00'),(2,'Bob',20.00,false,'2024-01-02 10:00:00'),"
            + "(3,'Cid',-3.25,true,'2024-01-03 10:00:00');insert into %sorders values (100,1,9.5,'2024-02-01','first','2024-02-01 09:00:00')";

    @BeforeClass
    public static void start() throws Exception {
        CrawlTestSupport.start(null);
        TestEnv.seed("examples/rdbms-postgres.json");
        TestEnv.seed("examples/rdbms-mariadb.json");
        // Dropping and recreating the source schema lets every run start from the same three rows.
        sql(TestEnv.PG_URL, "drop schema if exists rdbms_src cascade;create schema rdbms_src;create table rdbms_src.customers" + String.format(TABLES, "timestamp")
                + ";create table rdbms_src.orders" + String.format(ORDERS, "timestamp") + ";" + String.format(ROWS, "rdbms_src.", "rdbms_src."));
        sql(TestEnv.MARIADB_URL, "drop database if exists rdbms_src;create database rdbms_src;create table rdbms_src.customers" + String.format(TABLES, "datetime")
                + ";create table rdbms_src.orders" + String.format(ORDERS, "datetime") + ";" + String.format(ROWS, "rdbms_src.", "rdbms_src."));
        for (String db : new String[] {"rdbms_pg", "rdbms_my"}) {
            // Removes the local data directories of the target Hive databases so files from an
            // earlier run do not remain.
            FileUtils.deleteDirectory(new File("/tmp/milerix/data/" + db));
            // created up front: the crawl's parallel CREATE DATABASE IF NOT EXISTS calls race in the Hive host
            try (Connection c = DriverManager.getConnection("jdbc:hive2://127.0.0.1:10000/default", "hive", ""); Statement s = c.createStatement()) {
                s.execute("drop database if exists " + db + " cascade");
                s.execute("create database " + db);
            }
        }
    }

    /**
     * Splits on ';' and runs each piece in order on one connection, so no statement may contain a
     * ';' of its own.
     */
    private static void sql(String url, String statements) throws Exception {
        try (Connection c = DriverManager.getConnection(url, TestEnv.DB_USER, TestEnv.DB_PASSWORD); Statement s = c.createStatement()) {
            for (String st : statements.split(";"))
                s.execute(st);
        }
    }

    /**
     * Reloads the job document after main returns, so callers can read the status the crawl wrote.
     */
    private static DBObject run(String jobId) throws Exception {
        Main.main(new String[] {"-jobId", jobId});
        return job(jobId);
    }

    private static DBObject table(String id) {
        return TestEnv.db().getCollection("tables").findOne(new ObjectId(id));
    }

    @Test
    public void postgresMetadataFullLoadAndTimestampCdc() throws Exception {
        assertEquals("completed", run("5f0000000000000000000401").get("status"));
        DBObject customers = table("5f0000000000000000000411");
        assertEquals(3L, customers.get("rowCount"));
        // Index 2 is the third source column, balance.
        DBObject balance = (DBObject) ((BasicDBList) customers.get("columns")).get(2);
        // sqlType 2 is java.sql.Types.NUMERIC.
        assertEquals(Arrays.asList("balance", "numeric", 2), Arrays.asList(balance.get("name"), balance.get("type"), balance.get("sqlType")));
        // One sample document per source row.
        assertEquals(3, TestEnv.db().getCollection("sampleData").count(new BasicDBObject("entityId", "5f0000000000000000000411")));

        assertEquals("completed", run("5f0000000000000000000402").get("status"));
        // The hive helper joins columns with "|"; the decimal keeps two digits and the timestamps
        // carry ".0".
        assertEquals(Arrays.asList("1|Ann|10.50|true|2024-01-01 10:00:00.0", "2|Bob|20.00|false|2024-01-02 10:00:00.0", "3|Cid|-3.25|true|2024-01-03 10:00:00.0"),
                hive("select id, name, balance, active, updated_at from rdbms_pg.customers"));
        assertEquals(Arrays.asList("100|9.5|2024-02-01|first"), hive("select order_id, amount, order_date, note from rdbms_pg.orders"));
        // The watermark after the full load is the largest updated_at, that of id 3.
        assertEquals("2024-01-03 10:00:00", table("5f0000000000000000000411").get("last_ingested_cdc_value"));

        // Both changes carry timestamps after the watermark, so the next timestamp CDC picks them
        // up.
        sql(TestEnv.PG_URL, "update rdbms_src.customers set balance = 25, updated_at = '2024-03-01 10:00:00' where id = 2;"
                + "insert into rdbms_src.customers values (4, 'Dee', 7, true, '2024-03-02 10:00:00')");
        // the platform's Governor marks a table ready once it is loaded
        TestEnv.db().getCollection("tables").updateMulti(new BasicDBObject(), new BasicDBObject("$set", new BasicDBObject("state", "ready")));
        assertEquals("completed", run("5f0000000000000000000403").get("status"));
        // The watermark moves to the newest change, the insert of id 4.
        assertEquals("2024-03-02 10:00:00", table("5f0000000000000000000411").get("last_ingested_cdc_value"));
        assertEquals(2, TestEnv.db().getCollection("pending_cdcs").count(new BasicDBObject("job_id", new ObjectId("5f0000000000000000000403"))));
        List<String> batch = hive("select id, balance, ziw_status_flag from rdbms_pg.cdc_customers");
        // Both the update of id 2 and the insert of id 4 are expected with flag U.
        assertTrue(batch.toString(), batch.contains("2|25.00|U") && batch.contains("4|7.00|U"));

        // a new source column, fetched by a CDC run with schema sync on: the schema merge gives every row its value
        sql(TestEnv.PG_URL, "alter table rdbms_src.customers add column shelf varchar;update rdbms_src.customers set shelf = 's' || id");
        // Reuses the CDC job under a new id, with schema synchronization turned on for its first
        // table.
        DBObject sync = job("5f0000000000000000000403");
        sync.put("_id", new ObjectId("5f0000000000000000000498"));
        ((DBObject) ((DBObject) ((List<?>) ((DBObject) sync.get("params")).get("tables")).get(0)).get("ingestion_configuration")).put("schema_synchronization_enabled", true);
        TestEnv.db().getCollection("jobs").save(sync);
        assertEquals("completed", run("5f0000000000000000000498").get("status"));
        // Rows 1 to 3 were loaded before the column existed, yet every row shows its shelf value.
        assertEquals(Arrays.asList("1|s1", "2|s2", "3|s3", "4|s4"), hive("select id, shelf from rdbms_pg.customers"));
    }

    @Test
    public void mariaDbMetadataAndFullLoadWithAMissingTable() throws Exception {
        assertEquals("completed", run("5f0000000000000000000501").get("status"));
        // The metadata crawl records two tables for the MariaDB source.
        assertEquals(2, TestEnv.db().getCollection("tables").count(new BasicDBObject("source", new ObjectId("5f0000000000000000000510"))));
        assertEquals(1L, table("5f0000000000000000000512").get("rowCount"));

        DBObject job = job("5f0000000000000000000502");
        BasicDBList tables = (BasicDBList) ((DBObject) job.get("params")).get("tables");
        // A copy of the second table entry under a new id, naming a table that does not exist in
        // the source.
        DBObject missing = new BasicDBObject(((DBObject) tables.get(1)).toMap()).append("_id", new ObjectId("5f0000000000000000000513")).append("table", "gone");
        tables.add(missing);
        // A matching tables document is added so the job has metadata for "gone"; only the source
        // lacks it.
        TestEnv.db().getCollection("tables").insert(new BasicDBObject(table("5f0000000000000000000512").toMap()).append("_id", missing.get("_id"))
                .append("table", "gone").append("origTableName", "gone").append("hdfs_path", "/tmp/milerix/data/rdbms_my/gone/"));
        TestEnv.db().getCollection("jobs").save(job);
        DBObject done = run("5f0000000000000000000502");
        // The job fails because of the one missing table, with one summary carrying the database's
        // error, while customers is still loaded.
        assertEquals("failed", done.get("status"));
        assertEquals(1, summaries("5f0000000000000000000502", "Table 'rdbms_src.gone' doesn't exist"));
        assertEquals(Arrays.asList("1|Ann|10.50|true", "2|Bob|20.00|false", "3|Cid|-3.25|true"), hive("select id, name, balance, active from rdbms_my.customers"));
    }

    /** A copy of a seeded job for a new source (made once, a copy of source ...0410 without tables) on the given schemas. */
    private static void copyJob(String fromJob, String jobId, String sourceId, String schemas) {
        // Every copy starts from source ...0410, renamed and pointed at its own Hive database and
        // data path.
        DBObject source = TestEnv.db().getCollection("sources").findOne(new ObjectId("5f0000000000000000000410"));
        source.put("_id", new ObjectId(sourceId));
        source.put("name", "rdbms_copy");
        source.put("hive_schema", "rdbms_copy");
        source.put("hdfs_path", "/tmp/milerix/data/rdbms_copy");
        source.removeField("tables");
        ((DBObject) source.get("connection")).put("schema", schemas);
        // A source already saved under this id is kept as it is, so a second copy for the same
        // source reuses the first.
        if (TestEnv.db().getCollection("sources").findOne(new ObjectId(sourceId)) == null)
            TestEnv.db().getCollection("sources").save(source);
        DBObject job = job(fromJob);
        job.put("_id", new ObjectId(jobId));
        job.put("entityId", new ObjectId(sourceId));
        ((DBObject) job.get("params")).put("source", sourceId);
        ((DBObject) ((DBObject) job.get("params")).get("connection")).put("schema", schemas);
        TestEnv.db().getCollection("jobs").save(job);
    }

    @Test
    public void postgresMetadataCrawlOfTwoSchemas() throws Exception {
        sql(TestEnv.PG_URL, "drop schema if exists rdbms_one cascade;create schema rdbms_one;create table rdbms_one.table_one (id int primary key, name varchar(20));"
                + "drop schema if exists rdbms_two cascade;create schema rdbms_two;create table rdbms_two.table_two (id int primary key, label varchar(20))");
        // the selected schemas are a comma-separated list: each table is crawled under its own schema
        copyJob("5f0000000000000000000401", "5f00000000000000000004b1", "5f00000000000000000004b0", "rdbms_one,rdbms_two");
        assertEquals("completed", run("5f00000000000000000004b1").get("status"));
        BasicDBObject ofSource = new BasicDBObject("source", new ObjectId("5f00000000000000000004b0"));
        // Both schemas' tables are recorded, each under its own origSchemaName.
        assertEquals(2, TestEnv.db().getCollection("tables").count(ofSource));
        assertEquals("rdbms_one", TestEnv.db().getCollection("tables").findOne(new BasicDBObject(ofSource).append("origTableName", "table_one")).get("origSchemaName"));
        assertEquals("rdbms_two", TestEnv.db().getCollection("tables").findOne(new BasicDBObject(ofSource).append("origTableName", "table_two")).get("origSchemaName"));
    }

    @Test
    public void postgresMetadataCrawlWithStrictSchemaNameChecks() throws Exception {
        sql(TestEnv.PG_URL, "drop schema if exists rdbms_strict cascade;create schema rdbms_strict;create table rdbms_strict.kept (id int primary key)");
        copyJob("5f0000000000000000000401", "5f00000000000000000004d1", "5f00000000000000000004d0", "rdbms_strict");
        // An active source-level entity config that turns strict_schema_name_checks on.
        TestEnv.db().getCollection("entity_configs").save(new BasicDBObject("_id", new ObjectId("5f00000000000000000004d2"))
                .append("entityId", new ObjectId("5f00000000000000000004d0")).append("entityType", "source").append("isActive", true)
                .append("key", "strict_schema_name_checks").append("value", "true"));
        assertEquals("completed", run("5f00000000000000000004d1").get("status"));
        DBObject kept = TestEnv.db().getCollection("tables").findOne(new BasicDBObject("source", new ObjectId("5f00000000000000000004d0")));
        // With strict checks on, the table is still found and recorded with its exact schema name.
        assertEquals(Arrays.asList("kept", "rdbms_strict"), Arrays.asList(kept.get("origTableName"), kept.get("origSchemaName")));
    }

    @Test
    public void tablesBeyondTheConnectionLimitEachTakeOneConnection() {
        // 2 connections for 3 tables and no quota: each table still needs one, as with a quota
        assertEquals(1, CrawlUtils.getNumConnectionsForEntity(2, new BasicDBObject(), 3));
    }

    @Test
    public void postgresFullLoadWithARowLimit() throws Exception {
        sql(TestEnv.PG_URL, "drop schema if exists rdbms_lim cascade;create schema rdbms_lim;create table rdbms_lim.limited (id int primary key, label varchar(20), updated_at timestamp);"
                + "insert into rdbms_lim.limited values (1,'a','2024-01-01 10:00:00'),(2,'b','2024-01-02 10:00:00'),(3,'c','2024-01-03 10:00:00')");
        // Clears the rdbms_copy data directory and Hive database, as start does for the seeded
        // ones.
        FileUtils.deleteDirectory(new File("/tmp/milerix/data/rdbms_copy"));
        TestEnv.exec("jdbc:hive2://127.0.0.1:10000/default", "drop database if exists rdbms_copy cascade", "create database rdbms_copy");
        // A metadata crawl first, so a tables document for "limited" exists to configure.
        copyJob("5f0000000000000000000401", "5f00000000000000000004c1", "5f00000000000000000004c0", "rdbms_lim");
        assertEquals("completed", run("5f00000000000000000004c1").get("status"));
        DBObject table = TestEnv.db().getCollection("tables").findOne(new BasicDBObject("source", new ObjectId("5f00000000000000000004c0")));
        // Timestamp CDC on updated_at with natural key id, no partition key, one secondary
        // partition and ORC storage.
        DBObject conf = new BasicDBObject("hive_table_name", "limited").append("sync_type", "cdc-timestamp-column").append("timestamp_column_update", "updated_at")
                .append("natural_key", Arrays.asList("id")).append("partition_key", new BasicDBList()).append("number_of_secondary_partitions", 1)
                .append("storage_format", "orc").append("generate_history_view", false);
        TestEnv.db().getCollection("tables").update(new BasicDBObject("_id", table.get("_id")), new BasicDBObject("$set", new BasicDBObject("ingestion_configuration", conf)));
        // A full-load copy whose table list is then cut down to "limited" alone and given
        // extract_row_limit 2.
        copyJob("5f0000000000000000000402", "5f00000000000000000004c2", "5f00000000000000000004c0", "rdbms_lim");
        DBObject load = job("5f00000000000000000004c2");
        BasicDBList tables = new BasicDBList();
        tables.add(new BasicDBObject("_id", table.get("_id")).append("table", "limited").append("origTableName", "limited").append("ingestion_configuration", conf));
        ((DBObject) load.get("params")).put("tables", tables);
        ((DBObject) load.get("params")).put("entity_configs", Arrays.asList(new BasicDBObject("key", "extract_row_limit").append("value", "2")));
        TestEnv.db().getCollection("jobs").save(load);
        assertEquals("completed", run("5f00000000000000000004c2").get("status"));
        // Three source rows, of which only two are loaded.
        assertEquals(2, hive("select id, label from rdbms_copy.limited").size());
    }

    @Test
    public void badPasswordFailsTheJobWithTheError() throws Exception {
        // A copy of the CDC job whose connection password does not authenticate.
        DBObject job = job("5f0000000000000000000403");
        job.put("_id", new ObjectId("5f0000000000000000000499"));
        ((DBObject) ((DBObject) job.get("params")).get("connection")).put("password", "CZmztwetY/sEb80t6axG9Rfv4PcUvX8cMHSL7Nf2LEH=");
        TestEnv.db().getCollection("jobs").save(job);
        DBObject done = run("5f0000000000000000000499");
        assertEquals("failed", done.get("status"));
        // The first error's message is the generic connection error, while the database's own
        // reason shows up in the summaries.
        assertEquals("Database connection not available", ((DBObject) ((List<?>) done.get("errors")).get(0)).get("message"));
        assertTrue(summaries("5f0000000000000000000499", "password authentication failed") > 0);
    }
}
