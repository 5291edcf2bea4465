/*
 * Resolves Hadoop FileSystem instances for paths. A base Configuration is built once, and getConf
 * hands out a fresh copy of it so callers can change settings without altering the shared base. A
 * blank path falls back to the default file system, which is built from a brand-new Configuration
 * rather than the shared base. IOExceptions are rethrown as unchecked exceptions.
 */
package milerix.tools.utils;

import milerix.tools.ExceptionHandling.IWException;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IngestionFileSystemUtil {
    private static final Configuration defaultConf;
    private static final Logger log = LoggerFactory.getLogger(IngestionFileSystemUtil.class);

    static {
        defaultConf = new Configuration();
    }

    public static Configuration getConf() {
        return new Configuration(defaultConf);
    }

    public static FileSystem getFileSystem(String path) {
        return getFileSystem(path, getConf());
    }

    public static FileSystem getFileSystem(String path, Configuration conf) {
        try {
            // Blank covers null, empty and whitespace-only paths; in that case the conf argument
            // is not used.
            if (StringUtils.isBlank(path)) {
                log.warn(String.format("Got a blank path '%s' for determining file system ", path));
                return getDefaultFileSystem();
            }
            return new Path(path).getFileSystem(conf);

        } catch (IOException e) {
            throw new RuntimeException("Could not get FileSystem for path: " + path, e);
        }
    }

    public static FileSystem getDefaultFileSystem() {
        try {
            return FileSystem.get(new Configuration());
        } catch (IOException e) {
            throw new IWException(e);
        }
    }
}
