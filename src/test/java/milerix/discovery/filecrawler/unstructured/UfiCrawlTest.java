/*
 * Runs the unstructured-file crawl end to end through FullLoadMain and CDCMain, each started with
 * a job id. Each test seeds source files, runs a job, then checks three things: the job's status
 * in the jobs collection, the bytes copied under BASE/hdfs/ufi, and the files_ingestion catalogue.
 * Except for the one job the failure test inserts itself, the job ids used here must already exist
 * once start's setup from ufi.json has run. All tests share the BASE folder and the database.
 */
package milerix.discovery.filecrawler.unstructured;

import static milerix.testsupport.CrawlTestSupport.BASE;
import static milerix.testsupport.CrawlTestSupport.job;
import static milerix.testsupport.CrawlTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.testsupport.CrawlTestSupport;
import milerix.testsupport.TestEnv;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** Unstructured file ingest from FullLoadMain and CDCMain: local folder and SFTP into hdfs_path, catalogued in files_ingestion. */
public class UfiCrawlTest {

    @BeforeClass
    public static void start() throws Exception {
        CrawlTestSupport.start("src/test/resources/filecrawl/ufi.json", "ufi", "hdfs/ufi");
    }

    /**
     * Returns every files_ingestion record for one tableId as "sourceFilePath statusFlag", sorted
     * so that assertions don't depend on the order the query returns them; a changed a.txt, for
     * example, reads "/docs/a.txt U".
     */
    private static List<String> catalog(String tableId) {
        List<String> entries = new ArrayList<>();
        // tableId is placed inside $oid in the query text, so it must be a 24-hex-digit id string.
        for (DBObject f : TestEnv.db().getCollection("files_ingestion").find(BasicDBObject.parse("{tableId: {$oid: '" + tableId + "'}}")).toArray()) {
            entries.add(f.get("sourceFilePath") + " " + f.get("statusFlag"));
        }
        Collections.sort(entries);
        return entries;
    }

    @Test
    public void fullLoadThenCdcCopiesNewAndChangedFilesOnly() throws Exception {
        write("ufi/docs/a.txt", "one");
        write("ufi/docs/sub/b.pdf", "two");
        FullLoadMain.main(new String[] {"-jobId", "5f0000000000000000007002"});
        assertEquals("completed", job("5f0000000000000000007002").get("status"));
        assertEquals("two", FileUtils.readFileToString(new File(BASE + "/hdfs/ufi/docs/sub/b.pdf"), "UTF-8"));
        // The catalogue is keyed by the table id 7011, not by the job id 7002; both files start
        // with flag I.
        assertEquals(List.of("/docs/a.txt I", "/docs/sub/b.pdf I"), catalog("5f0000000000000000007011"));

        write("ufi/docs/a.txt", "one, changed");
        write("ufi/docs/c.txt", "three");
        CDCMain.main(new String[] {"-jobId", "5f0000000000000000007003"});
        assertEquals("completed", job("5f0000000000000000007003").get("status"));
        assertEquals("one, changed", FileUtils.readFileToString(new File(BASE + "/hdfs/ufi/docs/a.txt"), "UTF-8"));
        assertEquals(List.of("/docs/a.txt U", "/docs/c.txt I", "/docs/sub/b.pdf I"), catalog("5f0000000000000000007011"));
    }

    /** A source without source_base_path fails before any table: the job ends failed and the main throws. */
    @Test
    public void aJobThatCannotStartEndsFailedAndThrows() throws Exception {
        // The source has no source_base_path and its job lists no tables, so the crawl fails
        // before reaching any table.
        TestEnv.db().getCollection("sources").insert(BasicDBObject.parse("{_id: {$oid: '5f0000000000000000007030'}, name: 'crawl_ufi_nobase',"
                + " sourceType: 'file', sourceSubtype: 'unstructured', hdfs_path: '/tmp/milerix-test/crawl/hdfs/ufi', connection: {host_type: 'local_fs'}}"));
        TestEnv.db().getCollection("jobs").insert(BasicDBObject.parse("{_id: {$oid: '5f0000000000000000007005'}, jobType: 'source_crawl',"
                + " entityId: {$oid: '5f0000000000000000007030'}, params: {source: '5f0000000000000000007030', tables: []}}"));
        try {
            FullLoadMain.main(new String[] {"-jobId", "5f0000000000000000007005"});
            // Reached only if main returns normally; the test accepts only an IOException.
            fail("expected the crawl to throw");
        } catch (java.io.IOException expected) {
        }
        // The failed status is recorded even though main throws.
        assertEquals("failed", job("5f0000000000000000007005").get("status"));
    }

    /** Over SFTP: openssh-server on localhost, user milerix. */
    @Test
    public void fullLoadOverSftp() throws Exception {
        // Clearing the remote folder first keeps files from an earlier run out of the copy and the
        // catalogue.
        FileUtils.deleteDirectory(new File("/tmp/milerix-test-ufi-sftp"));
        Files.createDirectories(Paths.get("/tmp/milerix-test-ufi-sftp/docs"));
        Files.write(Paths.get("/tmp/milerix-test-ufi-sftp/docs/r.txt"), "remote".getBytes());
        FullLoadMain.main(new String[] {"-jobId", "5f0000000000000000007004"});
        assertEquals("completed", job("5f0000000000000000007004").get("status"));
        // The remote /docs folder lands under rdocs in hdfs, yet table 7012's catalogue keeps the
        // source path /docs/r.txt.
        assertEquals("remote", FileUtils.readFileToString(new File(BASE + "/hdfs/ufi/rdocs/r.txt"), "UTF-8"));
        assertEquals(List.of("/docs/r.txt I"), catalog("5f0000000000000000007012"));
    }
}
