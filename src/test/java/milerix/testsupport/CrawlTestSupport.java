package milerix.testsupport;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;


import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.bson.types.ObjectId;

/** Shared set-up of the file-crawl tests: a Governor that accepts every transition, seeds, Hive queries. */
public final class CrawlTestSupport {
    public static final String BASE = "/tmp/milerix-test/crawl";

    private CrawlTestSupport() {
    }

    /** Starts the metadata store (seeded, unless null) with a Governor answering on a free port (else each call retries for 15 s). */
    public static void start(String seed, String... dirs) throws Exception {
        TestEnv.start("governor_port=" + TestEnv.platform(null));
        for (String dir : dirs) {
            FileUtils.deleteDirectory(new File(BASE, dir));
        }
        if (seed != null) {
            TestEnv.seed(seed);
        }
        // the platform puts each table's name and ingestion_configuration into the job it starts
        for (DBObject job : TestEnv.db().getCollection("jobs").find().toArray()) {
            for (Object t : (List<?>) ((DBObject) job.get("params")).get("tables")) {
                DBObject table = TestEnv.db().getCollection("tables").findOne(((DBObject) t).get("_id"));
                ((DBObject) t).put("ingestion_configuration", table.get("ingestion_configuration"));
                ((DBObject) t).put("origTableName", table.get("origTableName"));
            }
            TestEnv.db().getCollection("jobs").save(job);
        }
    }

    public static void write(String path, String text) throws Exception {
        FileUtils.writeStringToFile(new File(BASE, path), text, StandardCharsets.UTF_8);
    }

    public static DBObject job(String id) {
        return TestEnv.db().getCollection("jobs").findOne(new ObjectId(id));
    }

    public static long summaries(String jobId, String messagePart) {
        return TestEnv.db().getCollection("job_summary").count(new BasicDBObject("job", new ObjectId(jobId))
                .append("message", java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(messagePart))));
    }

    /** Rows of a Hive query, each row's columns joined with '|'; data sits in subfolders of the table location. */
    public static List<String> hive(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:hive2://127.0.0.1:10000/default", "hive", "");
             Statement s = c.createStatement()) {
            s.execute("set hive.mapred.supports.subdirectories=true");
            s.execute("set mapreduce.input.fileinputformat.input.dir.recursive=true");
            try (ResultSet r = s.executeQuery(sql)) {
                while (r.next()) {
                    StringBuilder row = new StringBuilder(r.getString(1));
                    for (int i = 2; i <= r.getMetaData().getColumnCount(); i++) {
                        row.append('|').append(r.getString(i));
                    }
                    rows.add(row.toString());
                }
            }
        }
        java.util.Collections.sort(rows);
        return rows;
    }
}
