/*
 * Runs milerix.Babel.Driver.Main on the seeded transformation jobs: the local sample job, the MR
 * job and the star-schema job, plus a job whose rule has a syntax error. start() builds an IW_HOME
 * with the transform jar in stageDir/bin and the run script in bin, starts the environment with
 * that stageDir, and seeds examples/transform.json. It then points the datamodel's and cube's
 * hdfs_path into IW_HOME so all job output lands there. The tests share one database. The
 * failing-rule test puts the table document back in its finally block, so the other tests see the
 * seeded rules.
 */
package milerix.Babel.Driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import milerix.testsupport.TestEnv;
import milerix.transform.TransformAllSample;

import org.apache.commons.io.FileUtils;
import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The three transformation jobs from milerix.Babel.Driver.Main on examples/transform.json. */
public class TransformJobsTest {
    /**
     * These are the ids of the seeded datamodel table and of its source table, whose data folder
     * the MR job reads.
     */
    private static final String TABLE = "5f00000000000000000b0011", SOURCE_TABLE = "5f00000000000000000b0001";
    private static final ObjectId LOCAL = new ObjectId("5f00000000000000000b0101"), MR = new ObjectId("5f00000000000000000b0102"),
            SS = new ObjectId("5f00000000000000000b0103");
    private static Path home;

    @BeforeClass
    public static void start() throws Exception {
        // IW_HOME falls back to target/iw-home. The babel folder is cleared first, so outputs from
        // an earlier run cannot satisfy the file checks.
        home = Paths.get(System.getenv().getOrDefault("IW_HOME", "target/iw-home")).toAbsolutePath();
        FileUtils.deleteDirectory(home.resolve("babel").toFile());
        Path bin = Files.createDirectories(home.resolve("babel/stage/bin"));
        // what the install provides: the executors' jar in stageDir/bin and the run script in IW_HOME/bin
        String classes = new File(TransformAllSample.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        assertEquals(0, new ProcessBuilder("jar", "cf", bin.resolve("transform.jar").toString(), "-C", classes, "milerix/transform")
                .inheritIO().start().waitFor());
        Files.createDirectories(home.resolve("bin"));
        Files.copy(Paths.get("bin/exec_transformations.sh"), home.resolve("bin/exec_transformations.sh"),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        TestEnv.start("stageDir=" + home.resolve("babel/stage"));
        TestEnv.seed("examples/transform.json");
        // hdfs_path values are stored as absolute paths under IW_HOME, so the datamodel and cube
        // output go to folders the tests read back.
        TestEnv.db().getCollection("datamodels").update(new BasicDBObject("_id", new ObjectId("5f00000000000000000b0010")),
                new BasicDBObject("$set", new BasicDBObject("hdfs_path", home.resolve("babel/dm").toString())));
        TestEnv.db().getCollection("cubes").update(new BasicDBObject("_id", new ObjectId("5f00000000000000000b0020")),
                new BasicDBObject("$set", new BasicDBObject("configuration.hdfs_path", home.resolve("babel/cube").toString())));
    }

    private static DBObject run(ObjectId job) throws Exception {
        // The job's status is read back from the jobs collection, because main returns nothing.
        Main.main(new String[] {"-jobId", job.toHexString()});
        return TestEnv.db().getCollection("jobs").findOne(job);
    }

    private static List<String> columns() {
        List<String> names = new ArrayList<>();
        // Columns are returned as name:type in their stored order, so appended derived columns
        // show up at the end.
        for (Object c : (List<?>) TestEnv.db().getCollection("datamodel_tables").findOne(new ObjectId(TABLE)).get("columns"))
            names.add(((DBObject) c).get("name") + ":" + ((DBObject) c).get("type"));
        return names;
    }

    @Test
    public void sampleJobAddsTheDerivedColumnsAndTheirValues() throws Exception {
        assertEquals("completed", run(LOCAL).get("status"));
        // The derived columns follow a, b, c in order: d, the two split parts c_1 and c_2, and u.
        assertEquals(Arrays.asList("a:DOUBLE", "b:VARCHAR", "c:VARCHAR", "d:DOUBLE", "c_1:VARCHAR", "c_2:VARCHAR", "u:VARCHAR"), columns());
        DBCollection sample = TestEnv.db().getCollection("sampleData");
        DBObject row = sample.findOne(new BasicDBObject("entityId", TABLE).append("data.b", "north"));
        // All values are strings because TransformAllSample stores the evaluator's String output;
        // d is 250/100 = "2.5".
        assertEquals(new BasicDBObject("a", "250").append("b", "north").append("c", "x-1").append("d", "2.5").append("c_1", "x")
                .append("c_2", "1").append("u", "NORTH"), row.get("data"));
        // The count stays 2 because rows are updated in place, not added.
        assertEquals(2, sample.count(new BasicDBObject("entityId", TABLE)));
    }

    @Test
    public void mrJobTransformsTheTableData() throws Exception {
        // The MR job reads in/<source table> and writes out/<source table>; part-m-00000 is the
        // name of a map task's first output file. The second row's 50/100 gives 0.5.
        Path in = Files.createDirectories(home.resolve("babel/dm/datamodels/" + TABLE + "/in/" + SOURCE_TABLE));
        Files.write(in.resolve("part-0.csv"), "250,north,x-1\n50,south,y-2\n".getBytes());
        assertEquals("completed", run(MR).get("status"));
        assertEquals(Arrays.asList("250,north,x-1,2.5,x,1,NORTH", "50,south,y-2,0.5,y,2,SOUTH"),
                Files.readAllLines(home.resolve("babel/dm/datamodels/" + TABLE + "/out/" + SOURCE_TABLE + "/part-m-00000")));
        // Seven columns, the same as after the sample job, so the derived columns are not added
        // twice.
        assertEquals(7, columns().size());
    }

    @Test
    public void starSchemaJobBuildsTheCalculatedFactsEvaluator() throws Exception {
        assertEquals("completed", run(SS).get("status"));
        assertTrue(Files.exists(home.resolve("babel/cube/temp/transform/Evaluator-" + SS.toHexString() + ".jar")));
        // The path is cube layout, then facts_table, then the first entry of calculated_facts.
        DBObject fact = (DBObject) ((List<?>) ((DBObject) ((DBObject) TestEnv.db().getCollection("cubes")
                .findOne(new ObjectId("5f00000000000000000b0020")).get("layout")).get("facts_table")).get("calculated_facts")).get(0);
        assertEquals("Double", fact.get("type"));
    }

    @Test
    public void ruleWithASyntaxErrorFailsTheJob() throws Exception {
        DBCollection tables = TestEnv.db().getCollection("datamodel_tables");
        DBObject original = tables.findOne(new ObjectId(TABLE));
        // A missing operand after "/" makes the rule fail to parse.
        tables.update(new BasicDBObject("_id", new ObjectId(TABLE)),
                new BasicDBObject("$set", new BasicDBObject("transform_rules", Arrays.asList("derive d using $1 / ;"))));
        try {
            DBObject job = run(LOCAL);
            assertEquals("failed", job.get("status"));
            assertTrue(job.get("errors").toString(), job.get("errors").toString().contains("Transformation failed"));
            DBObject table = tables.findOne(new ObjectId(TABLE));
            assertEquals("ERROR", table.get("transformStatus"));
            assertEquals("Something went wrong here: ;", table.get("transformError"));
        } finally {
            // An update with a full document replaces the stored table, restoring its rules and
            // clearing transformStatus and transformError.
            tables.update(new BasicDBObject("_id", new ObjectId(TABLE)), original);
        }
    }
}
