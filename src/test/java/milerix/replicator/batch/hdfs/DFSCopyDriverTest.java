/*
 * Runs DFSCopyDriver's main twice with one job JSON over local directories. Step 1 compares the
 * source with the destination and logs the planned actions to data_copy_stage1 in a Hive feedback
 * database. Step 2 does those copies and logs each result to data_copy_stage2. Both tables are
 * read back filtered on the job's run_id.
 */
package milerix.replicator.batch.hdfs;

import static org.junit.Assert.assertEquals;

import milerix.testsupport.TestEnv;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Both steps of a batch HDFS copy from main, local file systems, the feedback tables on the Hive host. */
public class DFSCopyDriverTest {
    private static final String HIVE = "jdbc:hive2://127.0.0.1:10000/default";

    @BeforeClass
    public static void start() throws Exception {
        TestEnv.start();
    }

    private static void write(Path file, String text, long mtime) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        file.toFile().setLastModified(mtime);
    }

    @Test
    public void stepOneFindsNewAndChangedFilesStepTwoCopiesThemAndBothLogToHive() throws Exception {
        // Dropping the feedback database means the rows read below come only from this run.
        TestEnv.exec(HIVE, "DROP DATABASE IF EXISTS repl_t_feedback CASCADE");
        Path dir = Files.createTempDirectory("repl-batch"), src = dir.resolve("src"), dest = dir.resolve("dest");
        // same.txt matches in content and modification time, so step 1 should plan nothing for it.
        write(src.resolve("same.txt"), "same", 1000000L);
        write(dest.resolve("same.txt"), "same", 1000000L);
        // changed.txt is newer at the source, so step 1 should plan an update, "u".
        write(src.resolve("changed.txt"), "new", 2000000L);
        write(dest.resolve("changed.txt"), "old", 1000000L);
        // sub/added.txt exists only at the source, so step 1 should plan an add, "a", into
        // dest/sub.
        write(src.resolve("sub/added.txt"), "added", 1000000L);
        // An empty Hadoop configuration file to use as config_file_path.
        Files.write(dir.resolve("conf.xml"), "<configuration/>".getBytes(StandardCharsets.UTF_8));
        // copy_parallelism 1 copies one file at a time. hive_feedback_db names the database both
        // steps log to.
        String job = "{\"run_id\": \"r1\", \"task_id\": \"t1\", \"task_properties\": {\"copy_parallelism\": \"1\","
                + " \"config_file_path\": \"" + dir.resolve("conf.xml") + "\", \"source_directory_path\": \"file://" + src + "\","
                + " \"destination_directory_path\": \"file://" + dest + "\", \"log_directory_path\": \"file://" + dir.resolve("log") + "\","
                + " \"tmp_directory_path\": \"file://" + dir.resolve("tmp") + "\", \"hive_feedback_db\": \"repl_t_feedback\"}}";
        File jobFile = dir.resolve("job.json").toFile();
        Files.write(jobFile.toPath(), job.getBytes(StandardCharsets.UTF_8));

        DFSCopyDriver.main(new String[] {"-jobJson", jobFile.getPath(), "-step", "1"});
        // Ordered by action, "a" comes before "u". The sizes are the byte lengths of "added" (5)
        // and "new" (3), and same.txt is absent.
        assertEquals(Arrays.asList("a\tfile:" + src + "/sub/added.txt\tfile:" + dest + "/sub\t5", "u\tfile:" + src + "/changed.txt\tfile:" + dest + "\t3"),
                TestEnv.rows(HIVE, "SELECT action, source_file, destination_directory, file_size FROM repl_t_feedback.data_copy_stage1"
                        + " WHERE workflow_run_id = 'r1' ORDER BY action"));

        DFSCopyDriver.main(new String[] {"-jobJson", jobFile.getPath(), "-step", "2"});
        // Step 2 overwrote the old destination content.
        assertEquals("new", new String(Files.readAllBytes(dest.resolve("changed.txt")), StandardCharsets.UTF_8));
        assertEquals("added", new String(Files.readAllBytes(dest.resolve("sub/added.txt")), StandardCharsets.UTF_8));
        // Ordered by source path, both planned files are COPIED, and same.txt does not appear.
        assertEquals(Arrays.asList("COPIED\tfile:" + src + "/changed.txt", "COPIED\tfile:" + src + "/sub/added.txt"),
                TestEnv.rows(HIVE, "SELECT status, source_file FROM repl_t_feedback.data_copy_stage2 WHERE workflow_run_id = 'r1' ORDER BY source_file"));
    }
}
