/*
 * Runs the crawl jobs of one CSV table, people, through Crawler.main and DataRestructure.main. The
 * tests check job status, the tables, sampleData and files_ingestion collections, job summaries
 * and Hive rows. They share state: the people table and its files under CrawlTestSupport.BASE, the
 * MongoDB jobs, and the Hive tables each job leaves behind. They therefore run in name order,
 * which for these names is a, b, c, cb, d, e, f, g, because '_' sorts before 'b'. The metadata
 * crawl sets the columns the full load uses, the full load records the files the CDC later skips,
 * and the restructure rewrites what the loads wrote.
 */
package milerix.discovery.filecrawler.generic;

import static milerix.testsupport.CrawlTestSupport.hive;
import static milerix.testsupport.CrawlTestSupport.job;
import static milerix.testsupport.CrawlTestSupport.summaries;
import static milerix.testsupport.CrawlTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.testsupport.CrawlTestSupport;
import milerix.discovery.filecrawler.generic.mapreduce.DataRestructure;
import milerix.testsupport.TestEnv;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.mrcommons.FileCrawlCompressionCodec;
import milerix.tools.mrcommons.IWHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FilterFileSystem;
import org.apache.hadoop.fs.Path;
import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The CSV file crawl from Crawler's main, each job in turn on one table: metadata crawl, full load, CDC, restructure. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CrawlerTest {
    /**
     * Id of the people table document whose columns and sample data the metadata crawl fills in.
     */
    private static final ObjectId TABLE = new ObjectId("5f0000000000000000005011");

    @BeforeClass
    public static void start() throws Exception {
        // Sets up the shared data from csv.json, with csv and hdfs/csv as the source and output
        // folders.
        CrawlTestSupport.start("src/test/resources/filecrawl/csv.json", "csv", "hdfs/csv");
        // Two files hold three rows. p1 has a quoted name containing a comma, and p2 has a quoted
        // name whose doubled quotes stand for one quote.
        write("csv/people/p1.csv", "id,name,joined,score\n1,\"Smith, Ann\",2020-01-15,3.5\n2,Bob,2021-02-01,4\n");
        write("csv/people/p2.csv", "id,name,joined,score\n3,\"Lee \"\"Jo\"\"\",2019-12-31,2.25\n");
    }

    @Test
    public void a_metadataCrawlDetectsTypesAndWritesSampleData() {
        Crawler.main(new String[] {"-jobId", "5f0000000000000000005001"});
        assertEquals("completed", job("5f0000000000000000005001").get("status"));
        StringBuilder types = new StringBuilder();
        for (Object c : (List<?>) TestEnv.db().getCollection("tables").findOne(TABLE).get("columns")) {
            types.append(((DBObject) c).get("name")).append(':').append(((DBObject) c).get("sqlType")).append(' ');
        }
        // sqlType holds java.sql.Types codes: 4 INTEGER, 12 VARCHAR, 91 DATE and 8 DOUBLE. Only
        // the first four columns are checked, so further columns may follow.
        assertTrue(types.toString(), types.toString().startsWith("id:4 name:12 joined:91 score:8 "));
        // One sample document per data row, three in all.
        assertEquals(3, TestEnv.db().getCollection("sampleData").count(new BasicDBObject("entityId", TABLE.toHexString())));
    }

    @Test
    public void b_fullLoadWritesEveryRowToHiveAndTheChecksums() throws Exception {
        Crawler.main(new String[] {"-jobId", "5f0000000000000000005002"});
        assertEquals("completed", job("5f0000000000000000005002").get("status"));
        // The quotes around fields are removed and doubled quotes become one, and the score 4
        // reads back as the double 4.0.
        assertEquals(Arrays.asList("1|Smith, Ann|2020-01-15|3.5", "2|Bob|2021-02-01|4.0", "3|Lee \"Jo\"|2019-12-31|2.25"),
                hive("select id, name, joined, score from crawl_test_csv.people"));
        // One files_ingestion record per file read: two, for p1 and p2.
        assertEquals(2, TestEnv.db().getCollection("files_ingestion").count(new BasicDBObject("tableId", TABLE).append("host", "local_fs")));
    }

    @Test
    public void c_cdcSkipsUnchangedFilesAndSendsBadRowsToTheErrorTable() throws Exception {
        // A new file with one good row and one whose id, x, is not an integer.
        write("csv/people/p3.csv", "id,name,joined,score\n4,Dee,2022-03-03,1\nx,Bad,2022-03-04,1\n");
        Crawler.main(new String[] {"-jobId", "5f0000000000000000005003"});
        assertEquals("completed", job("5f0000000000000000005003").get("status"));
        // p1 and p2 are unchanged since the full load, so each is reported once as a file to
        // filter rather than read again.
        assertEquals(1, summaries("5f0000000000000000005003", "people/csv/p1.csv to filter"));
        assertEquals(1, summaries("5f0000000000000000005003", "people/csv/p2.csv to filter"));
        // Only p3's good row reaches the CDC table.
        assertEquals(Arrays.asList("4|Dee"), hive("select id, name from crawl_test_csv.cdc_people"));
        // The bad row is counted in the error table for people.
        assertEquals(1, summaries("5f0000000000000000005003", "error records for table people  1."));
    }

    /** One CDC job over two tables on the same folder: the unchanged files skipped for the first are still read for the second. */
    @Test
    public void cb_cdcOfTwoTablesOnOneFolderKeepsEachTablesSkippedFilesApart() throws Exception {
        // Adding row 5 changes p2, so the people table must read it again, while the copy, crawled
        // just before the CDC, finds it unchanged.
        write("csv/people/p2.csv", "id,name,joined,score\n3,\"Lee \"\"Jo\"\"\",2019-12-31,2.25\n5,Eve,2023-05-05,2\n");
        // A second table document, people_copy, over the same files, with its own id, Hive table
        // name and hdfs path.
        DBObject copy = TestEnv.db().getCollection("tables").findOne(TABLE);
        copy.putAll((DBObject) BasicDBObject.parse("{_id: {$oid: '5f0000000000000000005013'}, table: 'people_copy', origTableName: 'people_copy', hdfs_path: '"
                + CrawlTestSupport.BASE + "/hdfs/csv/people_copy'}"));
        ((DBObject) copy.get("ingestion_configuration")).put("hive_table_name", "people_copy");
        TestEnv.db().getCollection("tables").save(copy);
        // The array is left open so each job below appends its own end: job 5006 lists only the
        // copy, and job 5007 lists the copy and then people.
        String tables = "[{_id: {$oid: '5f0000000000000000005013'}, origTableName: 'people_copy', ingestion_configuration: " + copy.get("ingestion_configuration") + "}";
        TestEnv.db().getCollection("jobs").save(BasicDBObject.parse("{_id: {$oid: '5f0000000000000000005006'}, jobType: 'source_structured_crawl', entityId: {$oid: '5f0000000000000000005010'},"
                + " params: {source: '5f0000000000000000005010', jobType: 'source_structured_crawl', tables: " + tables + "]}}"));
        // max_parallel_entities 1 makes the CDC handle the listed tables one at a time, the copy
        // first and then people.
        TestEnv.db().getCollection("jobs").save(BasicDBObject.parse("{_id: {$oid: '5f0000000000000000005007'}, jobType: 'source_structured_cdc', entityId: {$oid: '5f0000000000000000005010'},"
                + " params: {source: '5f0000000000000000005010', jobType: 'source_structured_cdc', table_group: {max_parallel_entities: 1}, tables: " + tables
                + ", {_id: {$oid: '" + TABLE + "'}, origTableName: 'people', ingestion_configuration: " + TestEnv.db().getCollection("tables").findOne(TABLE).get("ingestion_configuration") + "}]}}"));
        // This crawl records the copy's files, so in the CDC run that follows they are unchanged
        // for the copy.
        Crawler.main(new String[] {"-jobId", "5f0000000000000000005006"});
        Crawler.main(new String[] {"-jobId", "5f0000000000000000005007"});
        assertEquals("completed", job("5f0000000000000000005007").get("status"));
        // Id 4 came from the earlier CDC run. The remaining rows must be exactly p2's two, read
        // again for people even though the copy skipped that file.
        assertEquals(Arrays.asList("3|Lee \"Jo\"", "5|Eve"), hive("select id, name from crawl_test_csv.cdc_people where id <> 4"));
    }

    @Test
    public void d_restructureRewritesTheTableIntoTheNewLayout() throws Exception {
        // The job's stored configuration is changed before the run so the rewrite uses two
        // secondary partitions.
        TestEnv.db().getCollection("jobs").update(new BasicDBObject("_id", new ObjectId("5f0000000000000000005004")),
                new BasicDBObject("$set", new BasicDBObject("params.tables.0.ingestion_configuration.number_of_secondary_partitions", 2)));
        DataRestructure.main(new String[] {"-jobId", "5f0000000000000000005004"});
        assertEquals("completed", job("5f0000000000000000005004").get("status"));
        // The new layout sits under merged/orc/1/current, and the people table still returns its
        // three rows.
        assertTrue(new File(CrawlTestSupport.BASE + "/hdfs/csv/people/merged/orc/1/current").isDirectory());
        assertEquals(3, hive("select id from crawl_test_csv.people").size());
    }

    @Test
    public void e_missingSourceFolderFailsTheJobWithTheError() {
        // Job 5005's table points at csv/gone. With every table failed, Crawler.main throws, and
        // the failure text is left in the job's summaries.
        try {
            Crawler.main(new String[] {"-jobId", "5f0000000000000000005005"});
            fail("all tables failed, the crawl must throw");
        } catch (RuntimeException expected) {
            assertTrue(summaries("5f0000000000000000005005", "csv/gone does not exist. Failing the job.") > 0);
        }
    }

    /** An ECB job whose Azure credentials file is found neither at its path nor under the conf home fails at its start. */
    @Test
    public void f_ecbAzureJobWithoutItsCredentialsFileFailsAtStart() {
        // A copy of the full-load job under id 5006; the save below replaces the crawl job that
        // the cb test stored under that id.
        DBObject job = job("5f0000000000000000005002");
        job.put("_id", new ObjectId("5f0000000000000000005006"));
        job.put("usesEcbAgent", true);
        ((DBObject) job.get("params")).put("ecbAgent", BasicDBObject.parse("{cloud_type: 'azure', credentials: {isDefault: false, service_account_file: '"
                + CrawlTestSupport.BASE + "/csv/no-such-credentials'}}"));
        // The credentials path names a file that exists neither at that path nor under the conf
        // home, so the job must fail before it crawls.
        TestEnv.db().getCollection("jobs").save(job);
        // The failure has to escape main as an IWException carrying the message checked below.
        try {
            Crawler.main(new String[] {"-jobId", "5f0000000000000000005006"});
            fail("the job must not run without its credentials");
        } catch (IWException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("Credentials File Not Found"));
        }
    }

    /** Probing a plain file for its compression closes every stream it opens. */
    @Test
    public void g_compressionProbeOfAPlainFileClosesEveryStreamItOpens() throws Exception {
        // Streams opened through fs and not yet closed; an empty set at the end means the probe
        // closed each one.
        final Set<InputStream> unclosed = new HashSet<>();
        // Wraps the local file system so that each stream the probe opens is recorded.
        FileSystem fs = new FilterFileSystem(FileSystem.getLocal(new Configuration())) {
            @Override
            public FSDataInputStream open(Path f, int bufferSize) throws IOException {
                // The wrapper removes itself from the set when closed, then closes the stream it
                // wraps.
                FSDataInputStream in = new FSDataInputStream(super.open(f, bufferSize)) {
                    @Override
                    public void close() throws IOException {
                        unclosed.remove(this);
                        super.close();
                    }
                };
                unclosed.add(in);
                return in;
            }
        };
        // p1.csv is plain text, so the probe finds no compression.
        assertEquals(FileCrawlCompressionCodec.NONE, IWHelper.getCompressionCodec(fs, new Path(CrawlTestSupport.BASE + "/csv/people/p1.csv")));
        assertEquals(0, unclosed.size());
    }
}
