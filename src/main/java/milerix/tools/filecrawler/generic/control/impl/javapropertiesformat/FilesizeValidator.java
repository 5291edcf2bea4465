/*
 * Compares a data file's byte length with the control file's size at the LOCAL and HDFS stages,
 * and the HIVE stage passes without a check. LOCAL reads the length through java.io.File, while
 * HDFS asks the Hadoop file system returned for the path.
 */
package milerix.tools.filecrawler.generic.control.impl.javapropertiesformat;

import com.google.common.base.Throwables;
import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.filecrawler.generic.control.api.ControlVariableValidator;
import milerix.tools.filecrawler.generic.control.api.HostType;
import milerix.tools.utils.IngestionFileSystemUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class FilesizeValidator implements ControlVariableValidator {
	public static final Logger LOG = Logger.getLogger(FilesizeValidator.class);

	@Override
	public boolean validate(Object value, String dataFile, DBObject tableJson, HostType stage,
			Map<String, Object> fileInfo) {
		if (HostType.LOCAL.equals(stage) || HostType.HDFS.equals(stage)) {
			LOG.info("validating file size for " + dataFile + " at " + stage + ".");
			long expectedFileSize = Long.parseLong(value.toString());
			if (HostType.LOCAL.equals(stage)) {
				File file = new File(dataFile);
				// File.length returns 0 for a missing local file, so a missing file fails unless
				// the expected size is 0.
				long size = file.length();
				if (expectedFileSize != size) {
					LOG.error(
							"Error while validating file size for file  . The actual file size["+size+"] is not equal to the expected file size["+expectedFileSize+"]");
					return false;
				}
			} else {
				Path file = new Path(dataFile);
				try {
					FileSystem fs = IngestionFileSystemUtil.getFileSystem(dataFile);
					long size = fs.getFileStatus(file).getLen();
					if (expectedFileSize != size) {
						LOG.error("Error while validating file size for file " + dataFile + ". The actual file size["+size+"] is not equal to the expected file size["+expectedFileSize+"]");
						return false;
					}
				
				}  catch (IOException e) {
					// An I/O failure, such as getFileStatus throwing FileNotFoundException for a
					// missing file, is rethrown wrapped in IWException instead of returning false.
					LOG.error("Error while validating file size " + Throwables.getStackTraceAsString(e));
					throw new IWException(e);
				}
			}

		}
		return true;
	}

}
