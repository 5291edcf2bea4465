/*
 * Gives a crawled file a key that compares by path and host type alone, no matter how the path was
 * first written.
 */
package milerix.discovery.filecrawler;

import java.io.File;
import java.util.Objects;

import org.apache.hadoop.fs.Path;

/**
 * Map key for a crawled file: its path as stored in files_ingestion (scheme and authority
 * stripped) and the host type it was read from.
 */
public class FileAndFileSystem {
    private final String filePath;
    private final String fileSystem;

    /**
     * The String and File constructors both lead to the Path constructor, so all three normalise
     * the path in the same way.
     */
    public FileAndFileSystem(String filePath, String fileSystem) {
        this(new Path(filePath), fileSystem);
    }

    public FileAndFileSystem(File file, String fileSystem) {
        // A relative File is resolved against the process working directory before it is stored.
        this(file.getAbsolutePath(), fileSystem);
    }

    public FileAndFileSystem(Path path, String fileSystem) {
        this.filePath = Path.getPathWithoutSchemeAndAuthority(path).toString();
        this.fileSystem = fileSystem;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileSystem() {
        return fileSystem;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FileAndFileSystem)) {
            return false;
        }
        FileAndFileSystem other = (FileAndFileSystem) o;
        // fileSystem may be null and is compared null-safely; filePath is always set by the
        // constructors.
        return filePath.equals(other.filePath) && Objects.equals(fileSystem, other.fileSystem);
    }

    @Override
    public int hashCode() {
        return Objects.hash(filePath, fileSystem);
    }

    @Override
    public String toString() {
        return fileSystem + ":" + filePath;
    }
}
