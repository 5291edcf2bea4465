package milerix.discovery.main;

import static milerix.testsupport.CrawlTestSupport.hive;
import static milerix.testsupport.CrawlTestSupport.job;
import static milerix.testsupport.CrawlTestSupport.summaries;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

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
    private static final String TABLES = "(id int primary key, name varchar(40), balance decimal(10,2), active boolean, updated_at %s)";
    private static final String ORDERS = "(order_id bigint primary key, customer_id int, amount double precision, order_date date, note text, updated_at %s)";
    private static final String ROWS = "insert into %scustomers values (1,'Ann',10.50,true,'2024-01-01 10:00:00'),(2,'Bob',20.00,false,'2024-01-02 10:00:00'),"
            + "(3,'Cid',-3.25,true,'2024-01-03 10:00:00');insert into %sorders values (100,1,9.5,'2024-02-01','first','2024-02-01 09:00:00')";

    @BeforeClass
    public static void start() throws Exception {
        CrawlTestSupport.start(null);
        TestEnv.seed("examples/rdbms-postgres.json");
        TestEnv.seed("examples/rdbms-mariadb.json");
        sql(TestEnv.PG_URL, "drop schema if exists rdbms_src cascade;create schema rdbms_src;create table rdbms_src.customers" + String.format(TABLES, "timestamp")
                + ";create table rdbms_src.orders" + String.format(ORDERS, "timestamp") + ";" + String.format(ROWS, "rdbms_src.", "rdbms_src."));
        sql(TestEnv.MARIADB_URL, "drop database if exists rdbms_src;create database rdbms_src;create table rdbms_src.customers" + String.format(TABLES, "datetime")
                + ";create table rdbms_src.orders" + String.format(ORDERS, "datetime") + ";" + String.format(ROWS, "rdbms_src.", "rdbms_src."));
        for (String db : new String[] {"rdbms_pg", "rdbms_my"}) {
            FileUtils.deleteDirectory(new File("/tmp/milerix/data/" + db));
            // created up front: the crawl's parallel CREATE DATABASE IF NOT EXISTS calls race in the Hive host
            try (Connection c = DriverManager.getConnection("jdbc:hive2://127.0.0.1:10000/default", "hive", ""); Statement s = c.createStatement()) {
                s.execute("drop database if exists " + db + " cascade");
                s.execute("create database " + db);
            }
        }
    }

    private static void sql(String url, String statements) throws Exception {
        try (Connection c = DriverManager.getConnection(url, TestEnv.DB_USER, TestEnv.DB_PASSWORD); Statement s = c.createStatement()) {
            for (String st : statements.split(";"))
                s.execute(st);
        }
    }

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
        DBObject balance = (DBObject) ((BasicDBList) customers.get("columns")).get(2);
        assertEquals(Arrays.asList("balance", "numeric", 2), Arrays.asList(balance.get("name"), balance.get("type"), balance.get("sqlType")));
        assertEquals(3, TestEnv.db().getCollection("sampleData").count(new BasicDBObject("entityId", "5f0000000000000000000411")));

        assertEquals("completed", run("5f0000000000000000000402").get("status"));
        assertEquals(Arrays.asList("1|Ann|10.50|true|2024-01-01 10:00:00.0", "2|Bob|20.00|false|2024-01-02 10:00:00.0", "3|Cid|-3.25|true|2024-01-03 10:00:00.0"),
                hive("select id, name, balance, active, updated_at from rdbms_pg.customers"));
        assertEquals(Arrays.asList("100|9.5|2024-02-01|first"), hive("select order_id, amount, order_date, note from rdbms_pg.orders"));
        assertEquals("2024-01-03 10:00:00", table("5f0000000000000000000411").get("last_ingested_cdc_value"));

        sql(TestEnv.PG_URL, "update rdbms_src.customers set balance = 25, updated_at = '2024-03-01 10:00:00' where id = 2;"
                + "insert into rdbms_src.customers values (4, 'Dee', 7, true, '2024-03-02 10:00:00')");
        // the platform's Governor marks a table ready once it is loaded
        TestEnv.db().getCollection("tables").updateMulti(new BasicDBObject(), new BasicDBObject("$set", new BasicDBObject("state", "ready")));
        assertEquals("completed", run("5f0000000000000000000403").get("status"));
        assertEquals("2024-03-02 10:00:00", table("5f0000000000000000000411").get("last_ingested_cdc_value"));
        assertEquals(2, TestEnv.db().getCollection("pending_cdcs").count(new BasicDBObject("job_id", new ObjectId("5f0000000000000000000403"))));
        List<String> batch = hive("select id, balance, ziw_status_flag from rdbms_pg.cdc_customers");
        assertTrue(batch.toString(), batch.contains("2|25.00|U") && batch.contains("4|7.00|U"));

        // a new source column, fetched by a CDC run with schema sync on: the schema merge gives every row its value
        sql(TestEnv.PG_URL, "alter table rdbms_src.customers add column shelf varchar;update rdbms_src.customers set shelf = 's' || id");
        DBObject sync = job("5f0000000000000000000403");
        sync.put("_id", new ObjectId("5f0000000000000000000498"));
        ((DBObject) ((DBObject) ((List<?>) ((DBObject) sync.get("params")).get("tables")).get(0)).get("ingestion_configuration")).put("schema_synchronization_enabled", true);
        TestEnv.db().getCollection("jobs").save(sync);
        assertEquals("completed", run("5f0000000000000000000498").get("status"));
        assertEquals(Arrays.asList("1|s1", "2|s2", "3|s3", "4|s4"), hive("select id, shelf from rdbms_pg.customers"));
    }

    @Test
    public void mariaDbMetadataAndFullLoadWithAMissingTable() throws Exception {
        assertEquals("completed", run("5f0000000000000000000501").get("status"));
        assertEquals(2, TestEnv.db().getCollection("tables").count(new BasicDBObject("source", new ObjectId("5f0000000000000000000510"))));
        assertEquals(1L, table("5f0000000000000000000512").get("rowCount"));

        DBObject job = job("5f0000000000000000000502");
        BasicDBList tables = (BasicDBList) ((DBObject) job.get("params")).get("tables");
        DBObject missing = new BasicDBObject(((DBObject) tables.get(1)).toMap()).append("_id", new ObjectId("5f0000000000000000000513")).append("table", "gone");
        tables.add(missing);
        TestEnv.db().getCollection("tables").insert(new BasicDBObject(table("5f0000000000000000000512").toMap()).append("_id", missing.get("_id"))
                .append("table", "gone").append("origTableName", "gone").append("hdfs_path", "/tmp/milerix/data/rdbms_my/gone/"));
        TestEnv.db().getCollection("jobs").save(job);
        DBObject done = run("5f0000000000000000000502");
        assertEquals("failed", done.get("status"));
        assertEquals(1, summaries("5f0000000000000000000502", "Table 'rdbms_src.gone' doesn't exist"));
        assertEquals(Arrays.asList("1|Ann|10.50|true", "2|Bob|20.00|false", "3|Cid|-3.25|true"), hive("select id, name, balance, active from rdbms_my.customers"));
    }

    @Test
    public void badPasswordFailsTheJobWithTheError() throws Exception {
        DBObject job = job("5f0000000000000000000403");
        job.put("_id", new ObjectId("5f0000000000000000000499"));
        ((DBObject) ((DBObject) job.get("params")).get("connection")).put("password", "CZxodjogT/gJj34s2krV3Ace9ZwDwR8qWIOA2Rt5LFI=");
        TestEnv.db().getCollection("jobs").save(job);
        DBObject done = run("5f0000000000000000000499");
        assertEquals("failed", done.get("status"));
        assertEquals("Database connection not available", ((DBObject) ((List<?>) done.get("errors")).get(0)).get("message"));
        assertTrue(summaries("5f0000000000000000000499", "password authentication failed") > 0);
    }
}
