/*
 * Immutable holder for a file's path, size and modification time. getFileName derives the last
 * path part on each call.
 */
package milerix.replicator.batch;

import org.apache.hadoop.fs.Path;

/**
 * Path, size and modification time of a file, as carried in job records.
 */
public class SimpleFileStatus {
    private final String fullPath;
    private final long fileSize;
    private final long modificationTime;

    public SimpleFileStatus(String fullPath, long fileSize, long modificationTime) {
        this.fullPath = fullPath;
        this.fileSize = fileSize;
        this.modificationTime = modificationTime;
    }

    public String getFullPath() {
        return fullPath;
    }

    public String getFileName() {
        // Hadoop Path gives the last path part, e.g. "/data/a/f.txt" gives "f.txt".
        return new Path(fullPath).getName();
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getModificationTime() {
        return modificationTime;
    }
}
