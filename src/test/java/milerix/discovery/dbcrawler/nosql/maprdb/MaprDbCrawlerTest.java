package milerix.discovery.dbcrawler.nosql.maprdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.sun.net.httpserver.HttpServer;

import milerix.testsupport.TestEnv;

import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The MapR-DB metadata crawl from its main. Hive here has no MapRDBJsonStorageHandler, so each table's DDL
 * reaches Hive and is refused there: the crawl completes with the tables skipped and no tables documents.
 */
public class MaprDbCrawlerTest {
    private static final String JOB = "5f0000000000000000000a01";

    @BeforeClass
    public static void start() throws Exception {
        HttpServer governor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        governor.createContext("/", x -> {
            byte[] accepted = "{\"result\":{\"tables\":[{\"response\":{\"result\":\"ok\"}}]}}".getBytes();
            x.sendResponseHeaders(200, accepted.length);
            x.getResponseBody().write(accepted);
            x.close();
        });
        governor.start();
        TestEnv.start("governor_port=" + governor.getAddress().getPort());
        TestEnv.seed("src/test/resources/maprdb/crawl.json");
        try (Connection hive = DriverManager.getConnection("jdbc:hive2://127.0.0.1:10000/default", "hive", "")) {
            hive.createStatement().execute("DROP DATABASE IF EXISTS tools_maprdb CASCADE");
        }
    }

    @Test
    public void crawlSamplesEachTableAndSendsItsDdlToHive() throws Exception {
        MaprDbCrawler.main(new String[] {"-jobId", JOB});

        DBObject job = TestEnv.db().getCollection("jobs").findOne(new ObjectId(JOB));
        assertEquals("completed", job.get("status"));
        for (String table : new String[] {"customers", "orders"}) {
            DBObject skipped = TestEnv.db().getCollection("job_summary").findOne(new BasicDBObject("job", new ObjectId(JOB))
                    .append("message", java.util.regex.Pattern.compile("^Skipping table " + table + " due to .*MapRDBJsonStorageHandler")));
            assertTrue(table, skipped != null);
        }
        assertEquals(0, TestEnv.db().getCollection("tables").count());
        try (Connection hive = DriverManager.getConnection("jdbc:hive2://127.0.0.1:10000/default", "hive", "");
             ResultSet rs = hive.createStatement().executeQuery("SHOW DATABASES LIKE 'tools_maprdb'")) {
            assertTrue("the DDL's CREATE DATABASE ran", rs.next());
        }
    }
}
