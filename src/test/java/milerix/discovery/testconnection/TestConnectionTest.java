/*
 * Runs the test connection job from its main against the local PostgreSQL, using a job seeded from
 * an example JSON file. It then checks the job's status and its job_summary or errors. runJob
 * changes only the stored encrypted password before each run, so the two tests share one job that
 * differs only in that value.
 */
package milerix.discovery.testconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.testsupport.TestEnv;

import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.List;

/** The source test connection job, from its main, against the local PostgreSQL. */
public class TestConnectionTest {
    private static final String JOB = "5f0000000000000000000001";

    @BeforeClass
    public static void start() throws Exception {
        TestEnv.start();
        TestEnv.seed("examples/test-connection.json");
    }

    private static DBObject runJob(String encryptedPassword) {
        // The dotted $set path replaces only the password and leaves the other connection settings
        // as seeded.
        TestEnv.db().getCollection("jobs").update(new BasicDBObject("_id", new ObjectId(JOB)),
                new BasicDBObject("$set", new BasicDBObject("params.connection.password", encryptedPassword)));
        TestConnection.main(new String[] {"-jobId", JOB});
        // The job document is read again after main returns, so it carries the status main just
        // wrote.
        return TestEnv.db().getCollection("jobs").findOne(new ObjectId(JOB));
    }

    @Test
    public void rightPasswordCompletesAndFindsTheSchema() {
        DBObject job = runJob("nMxiaaTaccwV21T+uKEsSgce9ZwDwR8qWIOA2Rt5LFI=");
        assertEquals("completed", job.get("status"));
        // Success must leave exactly one job_summary entry for this job with the discovery
        // message.
        assertEquals(1, TestEnv.db().getCollection("job_summary")
                .count(new BasicDBObject("job", new ObjectId(JOB)).append("message", "public discovery is successful")));
    }

    @Test
    public void wrongPasswordFailsWithTheErrorOnTheJob() {
        DBObject job = runJob("CZxodjogT/gJj34s2krV3Ace9ZwDwR8qWIOA2Rt5LFI=");
        assertEquals("failed", job.get("status"));
        // The database's authentication error is stored as the message of the job's first error
        // entry.
        String error = (String) ((DBObject) ((List<?>) job.get("errors")).get(0)).get("message");
        assertTrue(error, error.contains("password authentication failed"));
    }
}
