/*
 * Drives ProgressUtil through the calls a job makes, in order, against the jobs document inserted
 * before the test. It then reads back that document and the job's line in job_summary. The
 * instance methods updateStatus and addError and the static methods updateProgress and
 * addToJobSummary all take the job id as a hex string. The stored summary line refers to the job
 * by its ObjectId.
 */
package milerix.tools.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.testsupport.TestEnv;

import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.List;

/** What a job's document and summary hold after the calls every job makes. */
public class ProgressUtilTest {
    /**
     * One id is shared by the class, so the document inserted in start is the one the test updates
     * and reads.
     */
    private static final ObjectId JOB = new ObjectId();

    @BeforeClass
    public static void start() throws Exception {
        TestEnv.start();
        TestEnv.db().getCollection("jobs").insert(new BasicDBObject("_id", JOB).append("status", "pending"));
    }

    @Test
    public void statusProgressSummaryAndErrors() {
        String id = JOB.toHexString();
        ProgressUtil progress = new ProgressUtil();
        progress.updateStatus(id, "running");
        ProgressUtil.updateProgress(id, 60);
        // After two calls with 60 the stored percentCompleted is 100.0, neither 60 nor 120.
        ProgressUtil.updateProgress(id, 60);
        ProgressUtil.addToJobSummary(id, "CRAWL", "crawled 3 tables");
        progress.addError(id, new IllegalStateException("boom"));
        progress.updateStatus(id, "failed");

        DBObject job = TestEnv.db().getCollection("jobs").findOne(JOB);
        assertEquals("failed", job.get("status"));
        assertEquals(100.0, ((Number) job.get("percentCompleted")).doubleValue(), 0);
        List<?> errors = (List<?>) job.get("errors");
        // errors is a list; its first entry's message carries the exception text.
        assertTrue(((DBObject) errors.get(0)).get("message").toString().contains("boom"));
        // The summary line is looked up by the job's ObjectId, not by the hex string the calls
        // received.
        DBObject line = TestEnv.db().getCollection("job_summary").findOne(new BasicDBObject("job", JOB));
        assertEquals("crawled 3 tables", line.get("message"));
        assertEquals("CRAWL", line.get("jobType"));
    }
}
