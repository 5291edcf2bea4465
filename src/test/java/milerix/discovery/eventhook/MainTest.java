/*
 * start() writes a shell script that echoes the IW_* and SOURCE_* variables into OUT, and saves a
 * source and an orders table. run() saves a post_hook job naming the script with a given MD5,
 * deletes OUT, runs Main and returns the job status. The tests cover a matching MD5, a mismatching
 * MD5 that must keep the script from running, and a script flooding standard error that must still
 * finish.
 */
package milerix.discovery.eventhook;

import static org.junit.Assert.assertEquals;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import milerix.testsupport.CrawlTestSupport;
import milerix.testsupport.TestEnv;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;

/** The post-hook job, from its main: each table's script, checked against its MD5, run with the IW_* environment. */
public class MainTest {
    /**
     * The job gets only the script's file name as file_path, while OUT sits next to it with a .out
     * suffix.
     */
    private static final File SCRIPT = new File("/tmp/milerix/user_scripts/rdbms_hook_test.sh"), OUT = new File(SCRIPT.getPath() + ".out");
    private static final ObjectId SOURCE = new ObjectId("5f0000000000000000000710"), TABLE = new ObjectId("5f0000000000000000000711");

    @BeforeClass
    public static void start() throws Exception {
        CrawlTestSupport.start(null);
        FileUtils.writeStringToFile(SCRIPT, "#!/bin/sh\necho \"$IW_HIVE_SCHEMA.$IW_HIVE_TABLE_NAME $SOURCE_SCHEMA.$SOURCE_TABLE_NAME $IW_TABLE_HDFS_PATH $IW_JOB_STATUS\" > " + OUT + "\n",
                StandardCharsets.UTF_8);
        SCRIPT.setExecutable(true);
        TestEnv.db().getCollection("sources").save((DBObject) JSON.parse("{_id: {$oid: '" + SOURCE + "'}, name: 'hooks', hive_schema: 'rdbms_hooks', connection: {schema: 'sales'}}"));
        TestEnv.db().getCollection("tables").save((DBObject) JSON.parse("{_id: {$oid: '" + TABLE + "'}, table: 'orders', origTableName: 'ORDERS', source: {$oid: '" + SOURCE
                + "'}, hdfs_path: '/tmp/milerix/data/hooks/orders/'}"));
    }

    private static String run(String jobId, String md5, String script) {
        TestEnv.db().getCollection("jobs").save((DBObject) JSON.parse("{_id: {$oid: '" + jobId + "'}, jobType: 'post_hook', entityId: {$oid: '" + SOURCE
                + "'}, entityType: 'source', params: {source: '" + SOURCE + "', tables: [{_id: {$oid: '" + TABLE + "'}, post_hook_script: {name: 'notify', md5_hash: '"
                + md5 + "', file_path: '" + script + "'}}]}}"));
        // OUT is deleted before each run, so a file left by an earlier test cannot pass the
        // checks, especially the not-run check.
        OUT.delete();
        Main.main(new String[] {"-jobId", jobId});
        return (String) TestEnv.db().getCollection("jobs").findOne(new ObjectId(jobId)).get("status");
    }

    @Test
    public void scriptRunsWithTheTableEnvironment() throws Exception {
        assertEquals("completed", run("5f0000000000000000000701", DigestUtils.md5Hex(FileUtils.readFileToByteArray(SCRIPT)), SCRIPT.getName()));
        // The hive_schema and table give rdbms_hooks.orders, and connection.schema and
        // origTableName give sales.ORDERS. The path is hdfs_path plus merged/, and the status is
        // successful.
        assertEquals("rdbms_hooks.orders sales.ORDERS /tmp/milerix/data/hooks/orders/merged/ successful\n", FileUtils.readFileToString(OUT, StandardCharsets.UTF_8));
        assertEquals(1, CrawlTestSupport.summaries("5f0000000000000000000701", "The script was successful"));
    }

    @Test
    public void changedScriptIsNotRun() {
        // This digest differs from the script's MD5, so the job fails before running it.
        assertEquals("failed", run("5f0000000000000000000702", "0123456789abcdef0123456789abcdef", SCRIPT.getName()));
        assertEquals(false, OUT.exists());
    }

    @Test(timeout = 120000)
    public void scriptWritingMuchToStandardErrorEnds() throws Exception {
        File noisy = new File(SCRIPT.getParent(), "rdbms_hook_noisy.sh");
        FileUtils.writeStringToFile(noisy, "#!/bin/sh\nyes 'warning: slow disk' | head -n 20000 >&2\necho done\n", StandardCharsets.UTF_8);
        noisy.setExecutable(true);
        assertEquals("completed", run("5f0000000000000000000703", DigestUtils.md5Hex(FileUtils.readFileToByteArray(noisy)), noisy.getName()));
        assertEquals(1, CrawlTestSupport.summaries("5f0000000000000000000703", "The script was successful"));
    }
}
