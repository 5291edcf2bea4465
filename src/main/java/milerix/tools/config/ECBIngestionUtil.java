package milerix.tools.config;

import milerix.tools.hadoop.hdfs.HDFSUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class ECBIngestionUtil {

	/**
	 * Based on the input the path for each table in the HDFS File system build the
	 * exclusion Regex for ECB to avoid picked up the folder where the files are in
	 * progressing state.
	 * 
	 * @param inputFS
	 * @param tablePath
	 * @param excludeFilenameRegex
	 * @return
	 * @throws IOException
	 */
	public static String buildECBExcludeRegex(FileSystem inputFS, String tablePath, String excludeFilenameRegex)
			throws IOException {

		// Stays "" when there is no exclusion regex and no marker file.
		String overallRegex = "";
		if (StringUtils.isNotBlank(excludeFilenameRegex)) {
			overallRegex = excludeFilenameRegex;
		}
		String ecbMetadataFile = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(),
				ECBIngestionConstants.ECB_IN_PROGRESS_FILES_REGEX_KEY,
				ECBIngestionConstants.ECB_IN_PROGRESS_FILES_REGEX_FILE_DEFAULT);
		// The marker name can be set per source and falls back to the default.
		Path inputPath = new Path(tablePath + "/" + ecbMetadataFile);
		if (inputFS.exists(inputPath)) {
			String ecbDataFilePattern = StringUtils.trim(HDFSUtils.readFirstLine(inputFS, inputPath));
			// Example: marker "_ziw_ecb_transfer_progress" and first line "part_7" give
			// ".*_ziw_ecb_transfer_progress|.*part_7.*". Both are inserted as-is, so any regex
			// metacharacters in them take effect.
			String ecbRegex = ".*" + ecbMetadataFile + "|.*" + ecbDataFilePattern + ".*";
			if (StringUtils.isNotBlank(overallRegex)) {
				overallRegex += "|" + ecbRegex;
			} else {
				overallRegex = ecbRegex;
			}
		}
		return overallRegex;
	}

	/**
	 * Returns the pending ECB job ids for particular table
	 * 
	 * @param inputFS
	 * @param sourcePath
	 * @return
	 * @throws IOException
	 */
	public static ArrayList<Path> getPendingJobIdsToConvert(FileSystem inputFS, Path sourcePath) throws IOException {
		// An entry is pending when it has no marker file. This always checks the default marker
		// name, not the per-source setting.
		ArrayList<Path> pendingJobIdDirs = new ArrayList<Path>();
		FileStatus[] fileStatuses = inputFS.listStatus(sourcePath);
		String ecbMetadataFile = ECBIngestionConstants.ECB_IN_PROGRESS_FILES_REGEX_FILE_DEFAULT;
		for (FileStatus fileStatus : fileStatuses) {
			Path jobIdDirPath = fileStatus.getPath();
			String progressFileLocation = jobIdDirPath.toString() + "/" + ecbMetadataFile;
			if (!inputFS.exists(new Path(progressFileLocation))) {
				pendingJobIdDirs.add(jobIdDirPath);
			}
		}
		return pendingJobIdDirs;
	}
}
