/*
 * Helpers that compare a source and a destination file by length, optional modification time and
 * checksum, and that test whether a path lies under any of a list of directories. equalFiles runs
 * the cheap checks first and only then asks both file systems for checksums. The directory test
 * compares URI paths with a slash appended.
 */
package milerix.replicator.common;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileChecksum;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class FsUtils {
    private static final Log LOG = LogFactory.getLog(FsUtils.class);

    /**
     * Adds one trailing slash when missing, so "/a" and "/a/" give the same prefix for the test in
     * isSubDirectory.
     */
    public static String getPathWithSlash(String path) {
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * Same length, same modification time when syncModifiedTimes is set, and checksums that do
     * not differ.
     */
    public static boolean equalFiles(FileSystem srcFs, FileStatus srcStatus, FileSystem destFs,
                                     FileStatus destStatus, boolean syncModifiedTimes, Configuration conf)
            throws IOException {
        if (srcStatus.getLen() != destStatus.getLen()) {
            return false;
        }
        if (syncModifiedTimes && srcStatus.getModificationTime() != destStatus.getModificationTime()) {
            return false;
        }
        // Passes no source checksum, so checksumsAreEqual fetches both.
        return checksumsAreEqual(srcFs, srcStatus.getPath(), null, destFs, destStatus.getPath());
    }

    /**
     * True unless both file systems give a checksum and the two differ.
     */
    public static boolean checksumsAreEqual(FileSystem sourceFs, Path source, FileChecksum sourceChecksum,
                                            FileSystem targetFs, Path target) {
        FileChecksum targetChecksum = null;
        try {
            // A checksum the caller already has is not fetched again.
            if (sourceChecksum == null) {
                sourceChecksum = sourceFs.getFileChecksum(source);
            }
            targetChecksum = targetFs.getFileChecksum(target);
        } catch (IOException e) {
            LOG.error("Unable to retrieve checksum for " + source + " or " + target, e);
        }
        // If either lookup throws, the error is logged and the missing checksum leaves the result
        // true, as it does when a file system returns no checksum.
        return sourceChecksum == null || targetChecksum == null || sourceChecksum.equals(targetChecksum);
    }

    /**
     * True when child is one of the directories or lies below one of them.
     */
    public static boolean isSubDirectory(List<Path> directories, Path child) {
        // Scheme and authority are dropped, so only the path parts are compared. The added slash
        // keeps "/data/ab" from counting as below "/data/a", since "/data/ab/" does not start with
        // "/data/a/".
        String childPath = getPathWithSlash(child.toUri().getPath());
        for (Path directory : directories) {
            if (childPath.startsWith(getPathWithSlash(directory.toUri().getPath()))) {
                return true;
            }
        }
        return false;
    }
}
