package milerix.tools.purge;

import milerix.tools.hadoop.hdfs.HDFSUtils;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only remove directory from HDFS file system.
 */
public class PurgeHDFS {

	private static final Logger LOGGER = LoggerFactory.getLogger(PurgeHDFS.class.getName());
	private Path path;
	private String dir;

	public PurgeHDFS(String adir) {
		dir = adir;
		path = new Path(adir);
	}

	public void remove(String jobId, Configuration conf) throws IOException {
		// Resolves the file system for the default URI in conf. It is not closed here.
		FileSystem fileSystem = FileSystem.get(conf);
		LOGGER.debug("Deleting directory: " + dir);
		// Any delete failure is logged and reported to the caller as an IOException.
		try {
			HDFSUtils.delete(path, fileSystem);
		}
		catch (Exception e) {
			LOGGER.info("Unable to Delete Directory " + path);
			throw new IOException("Unable to Delete Directory " + path, e);
		}
	}
}
