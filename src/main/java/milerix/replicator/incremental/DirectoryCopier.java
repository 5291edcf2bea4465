/*
 * Copies one file or a whole tree by recursion. Files go through BatchUtils.doCopyFileAction with
 * the settings read in the constructor. Directories are created, filled child by child and then
 * pruned of entries the source lacks. A destination entry of the wrong kind, a file where a
 * directory belongs or the reverse, is deleted before copying.
 */
package milerix.replicator.incremental;

import milerix.replicator.batch.BatchUtils;
import milerix.replicator.batch.SimpleFileStatus;
import milerix.replicator.common.FileAttribute;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Makes a destination file or directory tree equal to its source, copying each changed file through
 * a temporary file in tmpDir and removing destination entries the source no longer has.
 */
public class DirectoryCopier {
    private final Configuration conf;
    private final Path tmpDir;
    private final boolean skipCrc;
    private final long bandwidth;
    private final EnumSet<FileAttribute> preserve;

    public DirectoryCopier(Configuration conf, Path tmpDir) {
        this.conf = conf;
        this.tmpDir = tmpDir;
        // CRC skipping, bandwidth (100 when unset) and the attributes to keep are read from
        // configuration once, at construction.
        this.skipCrc = conf.getBoolean("milerix.replicator.skip.crc", false);
        this.bandwidth = conf.getLong("milerix.replicator.map.bandwidth.mb", 100);
        this.preserve = ReplicationUtils.unpackAttributes(conf.get("milerix.replicator.distcp.preserve.status"));
    }

    public void copy(Path src, Path dest) throws IOException {
        FileSystem srcFs = src.getFileSystem(conf);
        FileSystem destFs = dest.getFileSystem(conf);
        FileStatus srcStatus = srcFs.getFileStatus(src);
        if (srcStatus.isFile()) {
            if (destFs.exists(dest) && destFs.isDirectory(dest)) {
                destFs.delete(dest, true);
            }
            // For a single file, the target directory is dest's parent.
            copyFile(srcStatus, srcFs, dest.getParent(), destFs);
            return;
        }
        if (destFs.exists(dest) && destFs.isFile(dest)) {
            destFs.delete(dest, false);
        }
        destFs.mkdirs(dest);
        // Names of the source children, used below to find destination entries to remove.
        Set<String> names = new HashSet<>();
        for (FileStatus child : srcFs.listStatus(src)) {
            names.add(child.getPath().getName());
            if (child.isDirectory()) {
                // Subdirectories recurse into the same name under dest.
                copy(child.getPath(), new Path(dest, child.getPath().getName()));
            } else {
                copyFile(child, srcFs, dest, destFs);
            }
        }
        for (FileStatus destChild : destFs.listStatus(dest)) {
            if (!names.contains(destChild.getPath().getName())) {
                // This runs after all copies, so a name the source still has is never removed;
                // extra entries go with their contents.
                destFs.delete(destChild.getPath(), true);
            }
        }
    }

    private void copyFile(FileStatus srcStatus, FileSystem srcFs, Path destDir, FileSystem destFs) throws IOException {
        String result = BatchUtils.doCopyFileAction(conf,
                new SimpleFileStatus(srcStatus.getPath().toString(), srcStatus.getLen(), srcStatus.getModificationTime()),
                srcFs, destDir.toString(), destFs, tmpDir, () -> { }, true, "incremental", skipCrc, bandwidth,
                preserve, null);
        // A null result, or one starting with "dst already exists", counts as done; any other text
        // fails the whole copy.
        if (result != null && !result.startsWith("dst already exists")) {
            throw new IOException("Copy of " + srcStatus.getPath() + " failed: " + result);
        }
    }
}
