/*
 * Opens a new FileSystem for the given path and wraps it in an IWFileSystem that reads whole files
 * as UTF-8 text. The FileSystem instance is not cached, so close() is what releases it.
 */
package milerix.tools.fs;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * A path with a scheme is read through its Hadoop file system, a plain path from the local disk.
 */
public class FileSystemFactory {

    public static IWFileSystem getFileSystem(String path) throws IOException {
        Configuration conf = new Configuration();
        URI uri = new Path(path).toUri();
        // newInstance is used instead of get, so closing this wrapper does not close a cached
        // FileSystem that other code shares.
        final FileSystem fs = uri.getScheme() == null ? FileSystem.newInstanceLocal(conf) : FileSystem.newInstance(uri, conf);
        return new IWFileSystem() {
            @Override
            public String readFileToString(String file) throws IOException {
                try (InputStream in = fs.open(new Path(file))) {
                    return IOUtils.toString(in, StandardCharsets.UTF_8);
                }
            }

            @Override
            public void close() throws IOException {
                fs.close();
            }
        };
    }
}
