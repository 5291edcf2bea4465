/*
 * Calls BatchUtils.doCopyFileAction directly on the local file system to check when a copy is
 * skipped, done, or refused. copy returns null for a finished copy and a message otherwise. The
 * test goes through equal, changed and missing sources, a skipped checksum, and a checksum given
 * ahead of time that is either wrong or right.
 */
package milerix.replicator.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import milerix.replicator.common.FileAttribute;
import milerix.replicator.incremental.ReplicationUtils;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.junit.Test;

/** When a file copy is skipped, done, or refused for a checksum mismatch (the batch and incremental copiers). */
public class CopyDecisionsTest {
    private final Configuration conf = new Configuration();

    private String copy(Path src, Path destDir, Path tmp, List<String> cksumInfo) throws Exception {
        FileSystem fs = FileSystem.getLocal(conf);
        return BatchUtils.doCopyFileAction(conf, new SimpleFileStatus("file://" + src, src.toFile().length(), 0L), fs,
                "file://" + destDir, fs, new org.apache.hadoop.fs.Path("file://" + tmp), () -> { }, true, "test", false, 100,
                EnumSet.noneOf(FileAttribute.class), cksumInfo);
    }

    /**
     * Sets the modification time explicitly so the copier's comparisons see known values.
     */
    private static Path write(Path file, String text, long mtime) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        file.toFile().setLastModified(mtime);
        return file;
    }

    @Test
    public void skipsEqualFilesCopiesChangedOnesAndRefusesChecksumMismatches() throws Exception {
        Path dir = Files.createTempDirectory("repl-copy"), dest = dir.resolve("dest"), tmp = dir.resolve("tmp");
        Path same = write(dir.resolve("src/same"), "abc", 1000000L);
        write(dest.resolve("same"), "abc", 1000000L);
        // Same content and the same modification time at the destination mean the copy is skipped,
        // with the "dst already exists." message.
        assertTrue(copy(same, dest, tmp, null).startsWith("dst already exists."));

        Path changed = write(dir.resolve("src/changed"), "new", 2000000L);
        write(dest.resolve("changed"), "old", 1000000L);
        // Content differs and the source is newer, so the file is copied and the result is null.
        assertNull(copy(changed, dest, tmp, null));
        assertEquals("new", new String(Files.readAllBytes(dest.resolve("changed")), StandardCharsets.UTF_8));
        // The copy carries over the source's modification time of 2000000.
        assertEquals(2000000L, dest.resolve("changed").toFile().lastModified());

        // A source path that was never written gives "Src does not exist."
        assertTrue(copy(dir.resolve("src/missing"), dest, tmp, null).startsWith("Src does not exist."));
        // A checksum list holding only "SKIPPED" yields this exact message instead of a copy.
        assertEquals("cksum calculation failed", copy(changed, dir.resolve("other"), tmp, Arrays.asList("SKIPPED")));

        // a checksum taken before the copy (files in encryption zones) must match the bytes copied
        Path file = write(dir.resolve("src/zone/f"), "zone data", 3000000L);
        // The expected checksum is computed from the file's bytes with ReplicationUtils.
        long crc = ReplicationUtils.getChecksumFromStream(new FileInputStream(file.toFile()));
        // The list is a marker, a checksum and a modification time. Here the checksum is crc + 1,
        // one off from the real value, so the copy is refused.
        String refused = copy(file, dir.resolve("bad"), tmp, Arrays.asList("IW", String.valueOf(crc + 1), "3000000"));
        assertTrue(refused, refused.contains("dont match"));
        // A refused copy leaves no file at the destination.
        assertFalse(new File(dir.resolve("bad/f").toString()).exists());
        // The exact crc passes, and the file is copied.
        assertNull(copy(file, dir.resolve("good"), tmp, Arrays.asList("IW", String.valueOf(crc), "3000000")));
        assertEquals("zone data", new String(Files.readAllBytes(dir.resolve("good/f")), StandardCharsets.UTF_8));
    }
}
