package milerix.tools.purge;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to remove files on FileSystem.
 */
public class PurgeFS {
	private static final Logger LOGGER = LoggerFactory.getLogger(PurgeFS.class.getName());

	private String path;
	
	/**
	 * Constructor
	 * @param aPath
	 */
	public PurgeFS (String aPath) {
		path = aPath;
	}
	
	/**
	 * Remove the directory.
	 * @param jobId
	 * @throws IOException
	 */
	public void remove(String jobId) throws IOException {
		// Deletes recursively. A directory that does not exist is not an error.
		LOGGER.info("Deleting directory: {}", path);
		FileUtils.deleteDirectory(new File(path));
	}
	
	/**
	 * Delete File from file system.
	 * 
	 * @param jobId
	 * @throws IOException
	 */
	public void removeFile(String jobId) throws IOException {
		LOGGER.info("Deleting file: {}", path);
		// Throws FileNotFoundException if the path does not exist.
		FileUtils.forceDelete(new File(path));
	}
	
	/**
	 * Remove files based on pattern.
	 * 
	 * @param filePattern
	 * @throws IOException
	 */
	public void removeFilesMatchingPattern(String filePattern) throws IOException {
		// The regex is matched against each name, and only direct children of path are listed.
		// Matching directories are deleted recursively.
		FileFilter fileFilter = new RegexFileFilter(filePattern);
		File[] files = new File(path).listFiles(fileFilter);
		// listFiles returns null when path is not a directory or cannot be read.
		if(files == null)
			return;
		for(File file : files) {
			LOGGER.info("Removing files: {}", file);
			FileUtils.forceDelete(file);
		}
	}
}
