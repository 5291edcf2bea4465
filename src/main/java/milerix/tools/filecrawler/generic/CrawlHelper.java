package milerix.tools.filecrawler.generic;

import com.google.common.base.Throwables;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.dao.Column;
import milerix.tools.filecrawler.Utils;
import milerix.tools.filecrawler.generic.control.api.ControlFileReader;
import milerix.tools.filecrawler.generic.control.api.ControlFileVariable;
import milerix.tools.filecrawler.generic.control.api.HostType;
import milerix.tools.filecrawler.generic.parser.csv.FlatfileConstants;
import milerix.tools.filecrawler.generic.typedetection.Datatype;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;
import milerix.tools.format.Hdp3WritableUtils;
import milerix.tools.hadoop.hdfs.HDFSUtils;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.hive.DataLakeMetadata;
import milerix.tools.hive.HiveUtils;
import milerix.tools.mongodb.store;
import milerix.tools.mrcommons.FileCrawlCompressionCodec;
import milerix.tools.mrcommons.IWHelper;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.security.aes.EncryptionUtil;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;
import milerix.tools.utils.IngestionFileSystemUtil;
import milerix.tools.utils.MergeOnReadUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.hive.common.type.HiveDecimal;
import org.apache.hadoop.hive.serde2.io.DateWritable;
import org.apache.hadoop.hive.serde2.io.HiveDecimalWritable;
import org.apache.hadoop.hive.serde2.io.TimestampWritable;
import org.apache.hadoop.hive.serde2.typeinfo.DecimalTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.HiveDecimalUtils;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.io.BooleanWritable;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.FloatWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Base helper for file crawls: locates and fetches source files, records them
 * in mongo and creates the merged, cdc and history hive tables and views.
 */
public abstract class CrawlHelper {
	public static final Logger LOG = Logger.getLogger(CrawlHelper.class);

	/**
	 * Keys of the documents written to the files_ingestion collection and its audit collection by
	 * updateMongoForNewFile, updateMongoForModifiedFile and updateMongoForAudit.
	 * auditFileLevelMetrics reads entries back by SOURCE_FILE_PATH and HOST, so renaming a key
	 * changes both the writers and that reader.
	 */
	public static final String FILE_ID = "fileId";
	public static final String HDFS_PATH = "hdfsPath";
	public static final String DESTINATION_FILE_NAME = "destinationFileName";
	public static final String DESTINATION_FILE_PATH = "destinationFilePath";
	public static final String SOURCE_FILE_NAME = "sourceFileName";
	public static final String SOURCE_FILE_PATH = "sourceFilePath";
	public static final String STATUS_FLAG = "statusFlag";
	public static final String HOST = "host";
	public static final String INGESTED_AT = "ingestedAt";
	public static final String REMOTE_MODIFIED_TIMESTAMP = "iremoteModifiedTimestamp";
	public static final String CHECKSUM = "checksum";
	public static final String FILE_SIZE = "fileSize";
	public static final String JOB_ID = "jobId";

	/**
	 * Maps each derive_function name to a SimpleDateFormat pattern. calculate uses this map only
	 * for epoch-valued sources, so epoch results are zero-padded text such as "MM-dd", while the
	 * non-epoch extractors further down build unpadded numbers from Calendar fields.
	 */
	public static final Map<String, String> dervieToFormatMap = new HashMap<>();
	static {
		dervieToFormatMap.put("month", "MM");
		dervieToFormatMap.put("year", "yyyy");
		dervieToFormatMap.put("month-day", "MM-dd");
		dervieToFormatMap.put("year-month", "yyyy-MM");
		dervieToFormatMap.put("day-num-in-month", "dd");
		dervieToFormatMap.put("year-month-day", "yyyy-MM-dd");

	}

	/**
	 * Read and written only through setColumnsAdded and getColumnsAdded; nothing else in this
	 * class changes it, so it starts false for each helper instance.
	 */
	protected boolean columnsAdded = false;

	public boolean validateAtLocal(DBObject tableObjectFromJob, DBObject sourceObj, String filePath, FileSystem fs) {
		// Gate for the first validation stage, after files are copied from SFTP to local disk. The
		// per-table VALIDATE_AFTER_SFTP_TO_LOCAL setting, with the constant as fallback, decides
		// whether any check runs; when it is off the file is accepted with true.
		if (IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(),
				tableObjectFromJob.get("_id").toString(), "VALIDATE_AFTER_SFTP_TO_LOCAL",
				IWConstants.VALIDATE_AFTER_SFTP_TO_LOCAL_DEFAULT)) {
			return validateViaControlFile(tableObjectFromJob, sourceObj, filePath.toString(), HostType.LOCAL, fs, null);
		}
		return true;
	}

	public boolean validateAtHdfs(DBObject tableObjFromJob, DBObject sourceObj, Path filePath, FileSystem fs) {
		// Second stage, after the local-to-HDFS copy. Because HostType.HDFS is passed,
		// validateViaControlFile opens the control file through fs rather than the local disk.
		if (IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(),
				tableObjFromJob.get("_id").toString(), "VALIDATE_AFTER_LOCAL_TO_HDFS",
				IWConstants.VALIDATE_AFTER_LOCAL_TO_HDFS_DEFAULT)) {
			return validateViaControlFile(tableObjFromJob, sourceObj, filePath.toString(), HostType.HDFS, fs, null);
		}

		return true;
	}

	public boolean validateAfterCrawl(DBObject tableObjectFromJob, DBObject sourceObj, Path filePath, FileSystem fs,
			Long errorRecords, Long successRecords) {
		// Third stage, after the data reaches hive. The crawl's record counts travel to the
		// validators inside fileInfo under the keys "errorRecords" and "successRecords".
		if (IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(),
				tableObjectFromJob.get("_id").toString(), "VALIDATE_AFTER_HDFS_TO_HIVE",
				IWConstants.VALIDATE_AFTER_HDFS_TO_HIVE_DEFAULT)) {
			// Double-brace initialisation creates an anonymous HashMap subclass that captures the
			// two boxed counts; either count may be null, and the map then holds a null value
			// under that key.
			Map<String, Object> fileInfo = new HashMap<String, Object>() {
				{
					put("errorRecords", errorRecords);
					put("successRecords", successRecords);
				}
			};
			return validateViaControlFile(tableObjectFromJob, sourceObj, filePath.toString(), HostType.HIVE, fs,
					fileInfo);
		}
		return true;
	}

	public boolean validateViaControlFile(DBObject tableObjectFomJob, DBObject sourceObj, String filePath,
			HostType hostType, FileSystem fs, Map<String, Object> fileInfo) {

		// Two switches must both be on for checks to run: the caller's stage flag and the table's
		// control_file_enabled. Every path that returns gives true; a failed check surfaces as an
		// IWException, never as false.
		boolean validate = isControlFileValidationEnabled(tableObjectFomJob);
		if (validate) {
			LOG.info("Validating " + filePath + " at " + hostType);
			ControlFileReader reader = getControlFileReader((ObjectId) sourceObj.get("_id"),
					(ObjectId) tableObjectFomJob.get("_id"));
			// The reader maps the data file path to its control file path. An empty or null result
			// means no control file applies, and validation is skipped with success.
			String controlFilePath = reader.getControlFilePath(tableObjectFomJob, filePath);

			LOG.info("reading  " + controlFilePath + " at " + hostType + " for data file " + filePath);

			if (StringUtils.isNotEmpty(controlFilePath)) {
				/*
				 * read the control file and check if the values in control file
				 * match with the statistical values on file
				 */
				InputStream inputStream = null;
				// Where the control file is read depends on the stage: LOCAL opens it from the
				// local disk, HDFS and HIVE open it through fs, and any other host type is
				// rejected with an IWException.
				if (hostType.equals(HostType.LOCAL)) {
					try {
						inputStream = new FileInputStream(new File(controlFilePath));
					} catch (FileNotFoundException e) {
						throw new IWException(e);
					}
				} else if (hostType.equals(HostType.HDFS) || hostType.equals(HostType.HIVE)) {
					try {
						inputStream = fs.open(new Path(controlFilePath));
					} catch (IllegalArgumentException e) {
						throw new IWException(e);
					} catch (IOException e) {
						throw new IWException(e);
					}
				} else {
					throw new IWException("cannot validate when the control file is on host type" + hostType);
				}
				// Each control-file variable carries its own validator. The loop stops at the
				// first failing variable by throwing, so later variables are not checked, and the
				// message includes the variable's toString for diagnosis.
				List<ControlFileVariable> controlFileVariables = reader.read(inputStream, tableObjectFomJob);
				for (ControlFileVariable controlFileVariable : controlFileVariables) {
					if (!controlFileVariable.getValidator().validate(controlFileVariable.getValue(), filePath,
							tableObjectFomJob, hostType, fileInfo)) {
						throw new IWException(
								"validation failed at " + hostType + " for file " + filePath + " :" + controlFileVariable.toString());
					} else {
						LOG.info(
								"validation passed at " + hostType + " for file " + filePath + " :" + controlFileVariable.toString());
					}
				}
			}
		}
		return true;
	}

	public ControlFileReader getControlFileReader(ObjectId sourceId, ObjectId tableId) {

		// The reader class name comes from the per-table CONTROL_FILE_READER setting and falls
		// back to the Java-properties reader, so a table can switch control-file format through
		// configuration alone.
		String readerClassName = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(),
				tableId.toString(), "CONTROL_FILE_READER",
				"milerix.tools.filecrawler.generic.control.impl.javapropertiesformat.JavaPropertiesControlFileReader");

		Class<ControlFileReader> readerClass = (Class<ControlFileReader>) getClassByName(readerClassName);
		ControlFileReader reader = null;
		try {
			// newInstance needs an accessible no-argument constructor; instantiation and access
			// failures are both rethrown as IWException.
			reader = readerClass.newInstance();
			return reader;
		} catch (InstantiationException e) {
			throw new IWException(e);
		} catch (IllegalAccessException e) {
			throw new IWException(e);
		}
	}

	private Class<?> getClassByName(String name) {
		// The thread context class loader is used to resolve the configured name, and forName with
		// true also runs the class's static initialisers. An unknown name becomes an IWException
		// wrapping ClassNotFoundException.
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		Class<?> clazz = null;
		try {
			clazz = Class.forName(name, true, classLoader);
			return clazz;
		} catch (ClassNotFoundException e) {
			throw new IWException(e);
		}
	}

	public boolean isControlFileValidationEnabled(DBObject tableObjectFromJob) {
		DBObject tableConf = getTableConf(tableObjectFromJob);
		// A missing control_file_enabled field means disabled. A present field must hold a
		// non-null Boolean, because the value is cast and unboxed.
		if (!tableConf.containsField("control_file_enabled")) {
			return false;
		} else {
			return (Boolean) get(tableConf, "control_file_enabled");
		}
	}

	public abstract void configureMr(DBObject sourceObj, DBObject tableObjFromJob, Job job);

	/**
	 * get merged view column name
	 * 
	 * @param column
	 * @return
	 */
	public String getColName(Column column) {
		return IWUtil.removeNonAlplaNumericChars(column.getOrigName()).toLowerCase();
	}

	public abstract Map<String, Datatype> detectTypes(DBObject tableObjFromJob, FileSystem inputFs,
			FileSystem destFs, String includeFileFilterRegex, String excludeFileFilterRegex, DBObject sourceObj);

	public abstract void getSampleData(DBObject tableObjFromJob, FileSystem inputFs,
			FileSystem destFs, String includeFileFilterRegex, String excludeFileFilterRegex, DBObject sourceObj);


	public static InputStream getInputStreamForTypeDetection(String tablePath, String includeFileFilterRegex,
			String excludeFileFilterRegex, String hostType, boolean ingestSubDirs, FileSystem inputFs,
			FileSystem destFs, DBObject tableObjFromJob) {
		try {
			// header_rows_count is optional at this point: a missing source_file_properties object
			// or a missing count gives 0, so no header bytes are dropped when files are joined. A
			// non-numeric count fails the Number cast.
			DBObject props = (DBObject) getTableConf(tableObjFromJob).get("source_file_properties");
			Object headerRows = props == null ? null : props.get("header_rows_count");
			int header = headerRows == null ? 0 : ((Number) headerRows).intValue();
			// hostType selects the reader: "local_fs" reads the table directory on local disk,
			// "hdfs" lists through inputFs, "remote" downloads over SFTP into a local staging
			// area, and any other value throws. IOException from the readers is rewrapped as
			// IWException.
			if ("local_fs".equals(hostType)) {
				return getLocalFile(includeFileFilterRegex, excludeFileFilterRegex, tablePath, ingestSubDirs, header);
			} else if ("hdfs".equals(hostType)) {
				return getHdfsFile(includeFileFilterRegex, excludeFileFilterRegex, tablePath, ingestSubDirs, inputFs,
						destFs, tableObjFromJob, header);
			} else if ("remote".equals(hostType)) {
				return getSftpFile(includeFileFilterRegex, excludeFileFilterRegex, tablePath, ingestSubDirs, inputFs,
						destFs, tableObjFromJob, header);
			} else {
				throw new IWException("Unsupported host type" + hostType);
			}
		} catch (IOException ex) {
			throw new IWException(ex);
		}
	}

	public static boolean renameFile(String partFilePath, String filePath) {
		LOG.info("Renaming file " + partFilePath + " to " + filePath);
		try {
			File partfile = new File(partFilePath);
			File newFile = new File(filePath);
			// An existing target is deleted first, since File.renameTo can fail when the
			// destination exists. renameTo's boolean is returned so callers decide what a failed
			// rename means, while any exception becomes an IWException naming the part file.
			if (newFile.exists()) {
				newFile.delete();
			}
			return partfile.renameTo(newFile);
		} catch (Exception e) {
			throw new IWException("Error while renaming file " + partFilePath);
		}
	}

	public static InputStream getSftpFile(String includeFileFilterRegex, String excludeFileFilterRegex,
			String tablePath, boolean ingestSubDirs, FileSystem inputFs, FileSystem destFs, DBObject tableObjFromJob,
			int headerRows) {

		// The staging directory is per table: the SFTP staging root for the table's hex id with
		// tablePath appended, created before connecting so downloads have a destination.
		ObjectId tableId = (ObjectId) tableObjFromJob.get("_id");
		DBObject tableObj = store.getObjectById("tables", tableId);
		String tableStagingPath = IWPathUtil.getSFTPStagingPath(tableId.toHexString());
		tableStagingPath = tableStagingPath + "/" + tablePath;
		IWUtil.createDirectory(tableStagingPath);

		Session session = null;
		Channel channel = null;
		try {
			JSch jsch = new JSch();
			// Connection details come from the source document's connection object. Username,
			// password, host and port must each be present and non-null, and port may be stored as
			// a number or as text because it is parsed from its string form.
			DBObject sourceObj = store.getObjectById("sources", (ObjectId) tableObj.get("source"));

			DBObject sourceConnection = (DBObject) getNonNull(sourceObj, "connection");

			String sftpUsername = (String) getNonNull(sourceConnection, "username");
			String sftpPassword = (String) getNonNull(sourceConnection, "password");
			String sftpHost = (String) getNonNull(sourceConnection, "host");
			int sftpPort = Integer.parseInt(getNonNull(sourceConnection, "port").toString());

			File knownHostsFile = new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts");
			if (knownHostsFile.isFile()) {
				jsch.setKnownHosts(knownHostsFile.getAbsolutePath());
			}
			session = jsch.getSession(sftpUsername, sftpHost, sftpPort);
			Properties config = new Properties();
			// With strict checking, the host key must already be in ~/.ssh/known_hosts. That file
			// is loaded only when it exists.
			config.put("StrictHostKeyChecking", "yes");
			session.setConfig(config);

			// The stored password is decrypted just before use; an empty value sets no password on
			// the session.
			if (!StringUtils.isEmpty(sftpPassword)) {
				session.setPassword(EncryptionUtil.decryptPassword(sftpPassword));
			}
			session.connect();

			// The session carries a single "sftp" channel, which is cast to ChannelSftp below for
			// listing and downloading.
			channel = session.openChannel("sftp");
			LOG.info("channel opened");
			channel.connect();
			LOG.info("connected via sftp channel");

			ChannelSftp sftpChannel = (ChannelSftp) channel;

			// A trailing separator is added because getFirstStream builds child paths by plain
			// concatenation, e.g. tablePath "/in/t1" becomes "/in/t1/" so a file a.csv is fetched
			// as "/in/t1/a.csv".
			tablePath = IWPathUtil.addSeparatorIfNotExists(tablePath);

			// Every matching file is fully downloaded before any stream is opened. The streams
			// therefore read local copies and stay readable after the finally block disconnects
			// the channel and session.
			List<File> files = getFirstStream(sftpChannel, tablePath, tableStagingPath, ingestSubDirs,
					includeFileFilterRegex, excludeFileFilterRegex, tableObj, tableObjFromJob, sftpHost);

			Vector fileVector = new Vector(files.size());
			for (File file : files) {
				// Each local copy is probed for a compression codec through the local Hadoop file
				// system; compressed files are wrapped by readCompressed with the same include and
				// exclude patterns, and plain files are read as they are.
				FileCrawlCompressionCodec codec = IWHelper.getCompressionCodec(HDFSUtils.getLocalFileSystem(),
						new Path(file.getAbsolutePath()));
				boolean isCompressed = !FileCrawlCompressionCodec.NONE.equals(codec);

				// Read compressed file into inputstream
				if (isCompressed) {
					fileVector.add(IWHelper.readCompressed(new FileInputStream(file), codec, includeFileFilterRegex,
							excludeFileFilterRegex));
				} else {
					// normal non-compressed file
					fileVector.add(new FileInputStream(file));
				}
			}
			// Streams are joined in download order, with the header rows of every file after the
			// first skipped.
			return joinSkippingHeaders(fileVector, headerRows);
		} catch (Exception e) {
			throw new IWException(e);
		} finally {
			// Disconnect runs on success and on failure alike; any exception above, including a
			// failed download, reaches the caller as an IWException.
			if (channel != null) {
				channel.disconnect();
			}
			if (session != null) {
				session.disconnect();
			}
		}
	}

	public static List<File> getFirstStream(ChannelSftp sftpChannel, String sftpPath,
			String localStagingPath, boolean ingestSubDirs, String includeFileFilterRegex,
			String excludeFileFilterRegex, DBObject tableObj, DBObject tableObjectFromJob, String sftpHost) {
		LOG.info("transferring " + sftpHost + ":" + sftpPath + " to " + localStagingPath);

		List<File> files = new ArrayList<>();
		try {
			// IW_PREFIX is put in front of the staging path and a trailing separator added so file
			// names can be appended directly; the directory is created and then set as the
			// channel's local working directory with lcd.
			localStagingPath = IWConstants.IW_PREFIX + IWPathUtil.addSeparatorIfNotExists(localStagingPath);
			IWUtil.createDirectory(localStagingPath);
			sftpChannel.cd(sftpPath);
			sftpChannel.lcd(localStagingPath);
			@SuppressWarnings("unchecked")
			Vector<ChannelSftp.LsEntry> remoteFiles = sftpChannel.ls(sftpPath);

			for (ChannelSftp.LsEntry aFile : remoteFiles) {
				String fileName = aFile.getFilename();
				// lstat reports the entry itself without following links, so a symbolic link to a
				// directory is handled as a file rather than walked. Names beginning with a dot
				// are skipped only after this call.
				SftpATTRS fileAttrs = sftpChannel.lstat(sftpPath + fileName);
				if (aFile.getFilename().startsWith(".")) {
					continue;
				}

				// Subdirectories are walked only when ingestSubDirs is set. The recursion mirrors
				// the remote subtree in staging: remote sftpPath + "sub/" is downloaded to the
				// local staging path + "sub/".
				if (fileAttrs.isDir()) {
					if (ingestSubDirs) {
						files.addAll(getFirstStream(sftpChannel, sftpPath + fileName + "/",
								localStagingPath + fileName + "/", ingestSubDirs, includeFileFilterRegex,
								excludeFileFilterRegex, tableObj, tableObjectFromJob, sftpHost));
					}
				} else {
					// A file is kept only if its full remote path matches the include regex and
					// does not match the exclude regex; a null regex passes its test. Both checks
					// use String.matches, so a pattern must cover the whole path, e.g. ".*\\.csv"
					// rather than "\\.csv".
					if (!includeName(sftpPath + fileName, includeFileFilterRegex) || !excludeName(sftpPath + fileName,
							excludeFileFilterRegex)) {
						continue;
					}
					long modifiedTime = fileAttrs.getMTime();
					try {
						// A failed download is logged with its root cause and rethrown, which ends
						// the whole walk through the outer catch; files already downloaded remain
						// in staging.
						files.add(downloadFile(sftpChannel, sftpPath, localStagingPath, fileName, modifiedTime, tableObj,
								tableObjectFromJob, sftpHost));
					} catch (Exception e) {
						LOG.error(
								"Error while downloading file " + fileName + " " + ExceptionUtils.getRootCauseMessage(e) + ".");
						throw e;
					}
				}
			}
		} catch (Exception e) {
			throw new IWException(e);
		}
		return files;
	}

	private static File downloadFile(ChannelSftp sftpChannel, String sftpFolder,
			String localStagingPath, String fileName, long modifiedTime, DBObject tableObj, DBObject tableObjectFromJob,
			String sftpHost) {
		try {
			LOG.info("Downloading file " + fileName + " from " + sftpHost + ":" + sftpFolder + " to "
					+ localStagingPath);
			// Data is written to the name plus ".part" and renamed to the final name only after
			// the copy completes, e.g. a.csv is written as a.csv.part first, so a file under its
			// final name never holds a partial download.
			String remoteFilePath = sftpFolder + fileName;
			String stagingFilePath = localStagingPath + fileName;
			String partFilePath = stagingFilePath + ".part";

			// Buffer size: with no job object in IngestionGlobalParams the service constant is
			// used; otherwise the source-level SFTP_BUFFER_SIZE setting, 1024 bytes by default.
			DBObject jobObj = IngestionGlobalParams.getJobObject();
			byte[] buffer = null;
			if (jobObj == null) {
				buffer = new byte[IWConstants.SFTP_BUFFER_SIZE_SERVICE];
			} else {
				buffer = new byte[IngestionConfig
						.getIntFromSource(IngestionGlobalParams.getJobObject(), "SFTP_BUFFER_SIZE", 1024)];
			}

			File newFile = new File(partFilePath);
			// try-with-resources closes all four streams in reverse order before the rename, so
			// the buffered output is flushed into the .part file before it is moved.
			try (InputStream is = sftpChannel.get(remoteFilePath);
					BufferedInputStream bis = new BufferedInputStream(is);
					OutputStream os = new FileOutputStream(newFile);
					BufferedOutputStream bos = new BufferedOutputStream(os)) {
				int readCount;
				// Copies until the buffered stream reports end of input; only the bytes actually
				// read in each pass are written.
				while ((readCount = bis.read(buffer)) > 0) {
					bos.write(buffer, 0, readCount);
				}
			}

			LOG.info("Downloaded file " + partFilePath);
			// A false result from renameFile is turned into an IWException naming both paths,
			// which the catch below logs and wraps again.
			if (!renameFile(partFilePath, stagingFilePath)) {
				throw new IWException("Error while renaming file " + partFilePath + " to " + stagingFilePath);
			}
			return new File(stagingFilePath);
		} catch (Exception e) {
			LOG.error(ExceptionUtils.getRootCauseMessage(e));
			throw new IWException(e);
		}
	}

	/**
	 * decompress method
	 *
	 * @param file
	 * @return
	 */

	private String deCompress(File file) {
		try {
			// The output name is the file name with the configured GZIP_FILE_EXTENSION (".gz" by
			// default) removed, written next to the input: /stage/a.csv.gz gives /stage/a.csv.
			// String.replace removes every occurrence of that text in the name, not just a
			// trailing one.
			String compressedFile = file.getAbsolutePath();
			String destDirPath = IWPathUtil.addSeparatorIfNotExists(file.getParent());
			String gzFileName = compressedFile.substring(compressedFile.lastIndexOf(File.separator) + 1,
					compressedFile.length());
			String outFileName = gzFileName.replace(IngestionConfig.getStringFromSource(
					IngestionGlobalParams.getJobObject(), "GZIP_FILE_EXTENSION", ".gz"), "");
			String outPath = destDirPath + outFileName;
			FileInputStream stream = new FileInputStream(compressedFile);
			FileOutputStream output = null;
			try {
				// The decompressed bytes are copied with a buffer sized by SFTP_BUFFER_SIZE; the
				// output and input file streams are closed in the finally block whether or not
				// decompression succeeds.
				GZIPInputStream gzipstream = new GZIPInputStream(stream);
				byte[] buffer = new byte[IngestionConfig.getIntFromSource(IngestionGlobalParams.getJobObject(),
						"SFTP_BUFFER_SIZE", 1024)];
				output = new FileOutputStream(outPath);
				int len;
				while ((len = gzipstream.read(buffer)) > 0) {
					output.write(buffer, 0, len);
				}
				// After writing, the output path must exist as a regular file, otherwise
				// decompression is reported as failed.
				File destPath = new File(outPath);
				if (!destPath.isFile()) {
					throw new IWException("Error decompressing file " + file.getAbsolutePath());
				}
			} finally {
				if (output != null) {
					output.close();
				}
				stream.close();
			}

			// Deleting the compressed original is opt-in through
			// DFI_DELETE_ORIGINAL_FILE_AFTER_DECOMPRESSION and happens only after the output was
			// written. Any failure, including the delete, is reported as an IWException naming the
			// input file.
			if (IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(),
					"DFI_DELETE_ORIGINAL_FILE_AFTER_DECOMPRESSION", false)) {
				deleteFile(compressedFile);
			}
			return outPath;
		} catch (Exception e) {
			throw new IWException("Error decompressing file " + file.getAbsolutePath());
		}
	}

	public static void deleteFile(String sourcePath) {
		LOG.info("Deleting file " + sourcePath);
		File srcFile = new File(sourcePath);
		// Only regular files are removed; directories and missing paths are left in place.
		if (srcFile.isFile()) {
			srcFile.delete();
		}
	}

	public static String getRecordScope(DBObject sourceObj) {
		// The connection object is required; record_scope must be present in it but may be null,
		// in which case "file" is returned.
		DBObject connection = (DBObject) getNonNull(sourceObj, "connection");
		return (String) getObject(connection, "record_scope", "file");
	}

	public static DBObject getTableConf(DBObject obj) {
		return (DBObject) getNonNull(obj, "ingestion_configuration");
	}

	public static Object getNonNull(DBObject obj, String name) {
		// Strict lookup: get already throws when the field is absent, and this adds a throw when
		// the field is present with a null value.
		Object result = get(obj, name);
		if (result != null) {
			return result;
		} else {
			throw new IWException(name + "is null.");
		}
	}

	public static Object get(DBObject obj, String name) {
		// containsField separates an absent key from a key stored as null: only the absent case
		// throws here, while a stored null is returned to the caller.
		if (obj.containsField(name)) {
			return obj.get(name);
		} else {
			throw new IWException("Object does not contain " + name + " field");
		}
	}

	public static DBObject getFileProps(DBObject tableConf) {
		return (DBObject) CrawlHelper.getNonNull(tableConf, "source_file_properties");
	}

	public boolean getIngestSubdir(DBObject tableObjectFromJob, DBObject sourceObj) {
		DBObject tableConf = CrawlHelper.getTableConf(tableObjectFromJob);
		// ingest_subdirectories defaults to true both when the field is missing and when it is
		// stored as null.
		if (tableConf.containsField("ingest_subdirectories")) {
			return (Boolean) CrawlHelper.getObject(tableConf, "ingest_subdirectories", true);
		}
		return true;
	}

	/**
	 * Get object from mongo object.
	 *
	 * @param dbObject
	 * @param fieldName
	 * @param _default
	 * @return
	 */
	public static Object getObject(DBObject dbObject, String fieldName, Object _default) {
		// The default applies only to a field that exists with a null value; an absent field still
		// throws through get. Logging of the value is suppressed for "columns", which holds the
		// whole column list.
		Object field = CrawlHelper.get(dbObject, fieldName);
		if (field == null) {
			LOG.info(field + " not specified. Using default " + _default);
			return _default;
		}
		if (!fieldName.equalsIgnoreCase("columns")) {
			LOG.info(" Using " + field + " as " + fieldName);
		}
		return field;
	}

	public String getExcludeFilter(DBObject tableObjectFromJob, DBObject sourceObj) {
		DBObject tableConf = CrawlHelper.getTableConf(tableObjectFromJob);
		// A missing or empty exclude_filename_regex yields an empty pattern. With String.matches
		// an empty pattern matches only the empty string, so no real path is excluded by it.
		if (tableConf.containsField("exclude_filename_regex")) {
			return CrawlHelper.getString(tableConf, "exclude_filename_regex", "");
		}
		return "";
	}

	public String getIncludeFilter(DBObject tableObjectFromJob, DBObject sourceObj) {
		DBObject tableConf = CrawlHelper.getTableConf(tableObjectFromJob);

		String regex = null;
		if (tableConf.containsField("include_filename_regex")) {
			regex = CrawlHelper.getString(tableConf, "include_filename_regex", "");
		}
		// A missing or empty include pattern becomes ".*", which matches every path.
		if (StringUtils.isEmpty(regex)) {
			regex = ".*";
		}
		return regex;
	}

	/**
	 * get string from mongo objects
	 *
	 * @param dbObject
	 * @param fieldName
	 * @param _default
	 * @return
	 */
	public static String getString(DBObject dbObject, String fieldName, String _default) {
		// Returns the default for a stored null or empty string; a missing field throws through
		// get, and a non-String value fails the cast.
		String field = (String) get(dbObject, fieldName);
		if (StringUtils.isEmpty(field)) {
			LOG.info(fieldName + " not specified. Using default " + _default);
			return _default;
		}
		LOG.info(" Using " + field + " as " + fieldName);
		return field;
	}

	/**
	 * get path to the source directory where the source files are present for a
	 * table
	 * 
	 * @param tableObj
	 * @param sourceBasePath
	 * @param destFs
	 * @return
	 */
	public String getTablePath(DBObject tableObj, String sourceBasePath, FileSystem inputFs, FileSystem destFs) {
		// Joins IW_PREFIX, the base path, "/" and source_relative_path with one leading slash
		// removed; the relative path must be present and not blank. With base "/data" and relative
		// "/t1" the part after the prefix is "/data/t1".
		String path = IWConstants.IW_PREFIX + sourceBasePath + "/"
				+ StringUtils.removeStart(getNonEmpty(getTableConf(tableObj), "source_relative_path"), "/");
		ObjectId tableId = (ObjectId) tableObj.get("_id");
		// The table is reloaded from the tables collection only to log its origTableName; the
		// returned path does not depend on that lookup.
		DBObject tableObjFromMongo = store.getObjectById("tables", tableId);
		LOG.info("Table path for " + tableObjFromMongo.get("origTableName") + " is " + path);
		return path;
	}

	public String getTablePath(DBObject tableObj, String sourceBasePath) {
		// Same as the four-argument overload, except a separator is added only when the base lacks
		// one: base "/data/" with relative "t1" gives "/data/t1" here, where the other overload
		// gives "/data//t1".
		String path = IWConstants.IW_PREFIX + IWPathUtil.addSeparatorIfNotExists(sourceBasePath)
				+ StringUtils.removeStart(getNonEmpty(getTableConf(tableObj), "source_relative_path"), "/");
		ObjectId tableId = (ObjectId) tableObj.get("_id");
		DBObject tableObjFromMongo = store.getObjectById("tables", tableId);
		LOG.info("Table path for " + tableObjFromMongo.get("origTableName") + " is " + path);
		return path;
	}

	private static InputStream extractFirst(Path zipFile, FileSystem inputFs, FileSystem destFs, Path targetPath) {
		// Streams the zip from inputFs and writes its entries under targetPath on destFs, stopping
		// at the first file entry with a positive recorded size and returning an open stream on
		// the extracted copy. Missing directories are created and an existing file at the target
		// is deleted before writing.
		try (FSDataInputStream in = inputFs.open(zipFile); ZipInputStream zis = new ZipInputStream(in)) {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				// Entry names pass through getZipEntryRelativePath, so a name that climbs out of
				// targetPath with ".." raises IOException, which is rethrown as RuntimeException.
				Path stagingPath = new Path(targetPath.toString() + "/" + getZipEntryRelativePath(entry.getName()));
				if (entry.isDirectory()) {
					if (destFs.exists(stagingPath)) {
						LOG.info(stagingPath + " already exists, skipping");
					} else {
						destFs.mkdirs(stagingPath);
					}
				} else {
					LOG.info("extracting file " + entry.getName() + " to " + stagingPath);
					if (stagingPath.getParent() != null && !destFs.exists(stagingPath.getParent())) {
						destFs.mkdirs(stagingPath.getParent());
					}
					if (destFs.exists(stagingPath)) {
						destFs.delete(stagingPath, true);
					}
					OutputStream os = destFs.create(stagingPath);
					// IOUtils.copy reads only the current entry, because ZipInputStream reports
					// end of stream at each entry boundary; the output stream is closed before the
					// size check.
					IOUtils.copy(zis, os);
					IOUtils.closeQuietly(os);
					// Entries with size 0, or with an unknown size of -1, are extracted but not
					// used for schema detection; when no entry qualifies, the method throws after
					// the loop.
					if (entry.getSize() > 0) {
						LOG.info("Detecting schema from " + stagingPath);
						return destFs.open(stagingPath);
					}
				}
			}
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
		throw new RuntimeException("no file found for file schema crawl while extracting zip " + zipFile.toString());

	}

	private static String getZipEntryRelativePath(String entryName) throws IOException {
		// FilenameUtils.normalize with Unix separators folds "." and ".." segments, so "a/../b"
		// becomes "b", and returns null when ".." would go above the start, as with "../x".
		// Leading slashes are then stripped, so "/x/y" is placed at targetPath/x/y.
		String normalized = FilenameUtils.normalize(entryName, true);
		if (normalized == null) {
			throw new IOException("zip entry " + entryName + " points outside the extraction directory");
		}
		return StringUtils.stripStart(normalized, "/");
	}

	/**
	 * returns NULL if no match is found using given regex and extractor
	 * expression $ is for getting particular match i.e 0 for complete result
	 *
	 * @param sourceString
	 * @param regex
	 * @param extractor
	 * @return
	 */
	public static String extractFromRegex(String sourceString, String regex, String extractor) {
		try {
			// On no match, or on any exception such as an invalid regex, the literal string "NULL"
			// is returned rather than null. find takes the first match anywhere in the source, and
			// an empty or null extractor returns the whole matched text.
			Pattern pattern = Pattern.compile(regex);
			Matcher m = pattern.matcher(sourceString);
			if (!m.find()) {
				return "NULL";
			} else {
				if (StringUtils.isEmpty(extractor)) {
					return m.group();
				}
				return extract(m, extractor);
			}

		} catch (Exception e) {
			// catch regex match failure
			return "NULL";
		}
	}

	public static String extract(Matcher m, String extractor) {

		// Replaces each "$i" token in the extractor with group i of the match, for i from 0 to
		// groupCount. Example: regex "part_(\\d+)_(\\w)" on "file_part_7_x" with extractor "$2-$1"
		// gives "x-7". Any "$" left afterwards, such as "$3" with two groups or a matched value
		// that itself contains "$", makes the result "NULL".
		int grpCnt = m.groupCount();
		String[] dollars = new String[grpCnt + 1];
		String[] values = new String[grpCnt + 1];
		for (int i = 0; i <= grpCnt; i++) {
			dollars[i] = "$" + i;
			values[i] = m.group(i);
		}
		String finalOutput = StringUtils.replaceEach(extractor, dollars, values);

		if (finalOutput.contains("$")) {
			return "NULL";
		}
		return finalOutput;
	}

	public static char getEscapedChar(DBObject dbObject, String fieldName, char _default) {
		// The stored text is unescaped Java-style first, so the two characters backslash and t
		// become a tab. An empty or null result gives the default, a result longer than one
		// character throws, and a missing field throws through get.
		String field = (String) get(dbObject, fieldName);
		field = StringEscapeUtils.unescapeJava(field);
		if (StringUtils.isEmpty(field)) {
			LOG.info(fieldName + " not specified. Using default " + _default);
			return _default;
		}
		if (field.length() > 1) {
			throw new IWException(field + " field is supposed to be a char. Looks like it is a string.");
		}
		LOG.info(" Using " + field + " as " + fieldName);
		return field.charAt(0);
	}

	/**
	 * get non-empty string from mongo objects
	 *
	 * @param obj
	 * @param name
	 * @return
	 */
	public static String getNonEmpty(DBObject obj, String name) {
		// The blank check uses trim, so "  " is rejected, but the untrimmed value is returned.
		String val = (String) getNonNull(obj, name);
		if (val.trim().isEmpty()) {
			throw new IWException(name + " cannot be empty");
		}
		return val;
	}

	public static InputStream getLocalFile(String includeFileFilterRegex, String excludeFileFilterRegex,
			String tablePath, boolean ingestSubDirs, int headerRows) throws FileNotFoundException {
		// FileUtils.listFiles with a null extension filter returns every file, recursing only when
		// ingestSubDirs is set; an empty listing throws before any stream is opened.
		File tableDir = new File(tablePath);
		File latestFile = null;
		long lastMod = Long.MIN_VALUE;

		boolean latestFileCompressed = false;
		FileCrawlCompressionCodec latestFileCodec = null;

		if (tableDir.exists()) {
			if (tableDir.isDirectory()) {
				Collection<File> files = FileUtils.listFiles(tableDir, null, ingestSubDirs);
				if (CollectionUtils.isEmpty(files)) {
					throw new IWException("no files found at " + tablePath);
				}
				try {
					Vector fileVector = new Vector(files.size());

					for (File file : files) {
						// Hidden files, paths that do not fully match the include regex, paths
						// that fully match the exclude regex, and empty files are skipped. The
						// regexes are tested against the absolute path, so they must allow for the
						// directory part.
						if (!file.isHidden()) {
							if (file.getAbsolutePath().matches(includeFileFilterRegex)
									&& !file.getAbsolutePath().matches(excludeFileFilterRegex) && file.length() > 0L) {
								LOG.info("Detecting schema from " + file.getAbsolutePath());
								FileCrawlCompressionCodec codec = IWHelper.getCompressionCodec(
										HDFSUtils.getLocalFileSystem(), new Path(file.getAbsolutePath()));
								LOG.info("The compression codec is : " + codec.toString());
								boolean isCompressed = !FileCrawlCompressionCodec.NONE.equals(codec);

								// Read compressed file into inputstream
								if (isCompressed) {
									// Compressed files are opened through readCompressed with the
									// codec detected on the local Hadoop file system, so the
									// joined stream carries uncompressed bytes.
									fileVector.add(IWHelper.readCompressed(new FileInputStream(file), codec,
											includeFileFilterRegex, excludeFileFilterRegex));
								} else {
									// normal non-compressed file
									fileVector.add(new FileInputStream(file));
								}
							}
						}
					}

					// Any exception while opening or joining is reported as finding no filtered
					// file with data. If no file passes the filters, the vector is empty and the
					// returned stream is already at its end.
					return joinSkippingHeaders(fileVector, headerRows);
				} catch (Exception e) {
					throw new IWException("no regex filtered file found at " + tablePath + " with data");
				}
			} else {
				throw new IWException(tablePath + " is not a directory.");
			}
		} else {
			throw new IWException(tablePath + " does not exist.");
		}

	}

	// the files are read as one stream: the header rows of all but the first are dropped
	private static InputStream joinSkippingHeaders(Vector<InputStream> files, int headerRows) throws IOException {
		// For every stream after the first, bytes are read one at a time until headerRows newline
		// bytes have passed or the stream ends (read returns -1), so only the first file's header
		// survives. With headerRows 1 and files "h\na\n" and "h\nb\n" the result reads
		// "h\na\nb\n". Rows are counted by '\n' only, and a file without a final newline runs
		// straight into the next.
		for (int i = 1; i < files.size(); i++) {
			for (int rows = headerRows, b = 0; rows > 0 && b >= 0; ) {
				b = files.get(i).read();
				if (b == '\n') rows--;
			}
		}
		// SequenceInputStream reads the streams in vector order and closes each one when it
		// reaches that stream's end.
		return new SequenceInputStream(files.elements());
	}

	public static InputStream getHdfsFile(String includeFileFilterRegex, String excludeFileFilterRegex,
			String tablePath, boolean ingestSubDirs, FileSystem inputFs, FileSystem destFs, DBObject tableObjFromJob,
			int headerRows) throws IOException {
		FileStatus latestFilePath = null;
		long lastMod = Long.MIN_VALUE;
		boolean latestFileCompressed = false;
		FileCrawlCompressionCodec latestFileCodec = null;

		// listFiles returns files only, walking subdirectories when ingestSubDirs is set; an empty
		// listing throws.
		List<FileStatus> paths = getHdfsFileList(tablePath, ingestSubDirs, inputFs);
		if (CollectionUtils.isEmpty(paths)) {
			throw new IWException("no files found at " + tablePath);
		}

		Vector fileVector = new Vector(paths.size());
		try {
			for (FileStatus path : paths) {
				// Names starting with a dot are skipped; the filters then test the string form of
				// the whole Hadoop path, and zero-length files are dropped.
				if (path.getPath().getName().startsWith(".")) {
					continue;
				}
				if (path.getPath().toString().matches(includeFileFilterRegex)
						&& !path.getPath().toString().matches(excludeFileFilterRegex) && path.getLen() > 0) {
					FileCrawlCompressionCodec codec = IWHelper.getCompressionCodec(inputFs, path.getPath());
					boolean isCompressed = !FileCrawlCompressionCodec.NONE.equals(codec);
					// IS_ZIPPED_ON_HDFS forces the decompressing reader even for files with no
					// detected codec.
					if (IWConstants.IS_ZIPPED_ON_HDFS || isCompressed) {
						// decompress
						fileVector.add(IWHelper.readCompressed(inputFs.open(path.getPath()), codec,
								includeFileFilterRegex, excludeFileFilterRegex));
					} else {
						fileVector.add(inputFs.open(path.getPath()));
					}
				}
			}

			// As in getLocalFile, every exception while opening or joining is reported as no
			// filtered file with data.
			return joinSkippingHeaders(fileVector, headerRows);
		} catch (Exception e) {
			throw new IWException("no regex filtered file found at " + tablePath + " with data");
		}
	}

	/**
	 * list the files under the table directory
	 * 
	 * @param tablePath
	 * @param ingestSubDirs
	 * @param fs
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static List<FileStatus> getHdfsFileList(String tablePath, boolean ingestSubDirs, FileSystem fs)
			throws FileNotFoundException, IOException {
		// The iterator is collected into a list so callers can test for emptiness and iterate more
		// than once; with recursion off only the direct file children of tablePath are listed.
		List<FileStatus> files = new ArrayList<>();
		RemoteIterator<LocatedFileStatus> itr = fs.listFiles(new Path(tablePath), ingestSubDirs);
		while (itr.hasNext()) {
			files.add(itr.next());
		}
		return files;
	}

	public static String getTableFileType(DBObject src, DBObject table) {
		// sourceSubtype must be present on the source, or get throws, and is compared
		// case-insensitively. Only "structured" consults the table configuration, reading
		// source_file_type with "CSV" used for a null or empty value.
		String type = CrawlHelper.getString(src, "sourceSubtype", "");
		DBObject configuration = (DBObject) table.get("ingestion_configuration");

		if ("structured".equalsIgnoreCase(type)) {
			return CrawlHelper.getString(configuration, "source_file_type", "CSV");
		}
		if ("json".equalsIgnoreCase(type)) {
			return "JSON";
		}
		if ("xml".equalsIgnoreCase(type)) {
			return "XML";
		}
		if ("avro".equalsIgnoreCase(type)) {
			return "AVRO";
		}
		// For SALESFORCE, a fetch_mechanism of "rest" in any case selects REST_JSON; any other
		// value, or no field, gives SALESFORCE.
		if ("SALESFORCE".equalsIgnoreCase(type)) {
			if (configuration.containsField("fetch_mechanism")
					&& ((String) configuration.get("fetch_mechanism")).equalsIgnoreCase("rest")) {
				return "REST_JSON";
			}
			return "SALESFORCE";
		}
		if ("mongodb".equalsIgnoreCase(type)) {
			return "BSON";
		}
		if ("DB2".equalsIgnoreCase(type)) {
			return "DB2";
		}
		// Any subtype not listed above, including an empty one, is rejected.
		throw new IWException("type:  . not supported");

	}

	public static DBObject getCrawledFileQuery(ObjectId tableId, String hostType) {
		// Query for a table's crawled-file entries; the host filter is added only for a non-empty
		// hostType, so null or "" matches entries of every host.
		DBObject queryObj = new BasicDBObject();
		queryObj.put("tableId", tableId);
		if (StringUtils.isNotEmpty(hostType)) {
			queryObj.put("host", hostType);
		}
		return queryObj;
	}

	/**
	 * get source path, from where ingestion pulls filter files from and clean
	 * and hdfsify to hdfs. can be local_fs/ sftp
	 *
	 * @param sourceObj
	 * @return
	 */
	public abstract String getHDFSSourcePath(DBObject sourceObj);

	public abstract Class<? extends InputFormat> getInputFormat();

	/**
	 * returns the columns order for the respective in population
	 *
	 * @param tableId
	 * @return
	 */
	public Map<String, Column> getQueryOrderedColumnMap(ObjectId tableId) {
		return FormatUtils.getQueryOrderColumnsMap(tableId);
	}

	/**
	 * error record threshold for the table
	 *
	 * @param tableObjFromJob
	 * @return
	 */
	public long getErrorThreshHold(DBObject tableObjFromJob) {
		// Per-table CSV_ERROR_THRESHHOLD setting, 100 when it is not configured.
		return IngestionConfig.getLongFromTable(IngestionGlobalParams.getJobObject(),
				tableObjFromJob.get("_id").toString(), "CSV_ERROR_THRESHHOLD", 100L);
	}

	/**
	 * whether to delete the source file after ingestion
	 *
	 * @param hostType
	 * @param tableObjectFromJob
	 * @return
	 */
	public boolean getDeleteSrc(String hostType, DBObject tableObjectFromJob) {
		// Only local_fs sources can have their files deleted, and for them deletion is the inverse
		// of CSV_KEEP_FILES, which defaults to true, so files are kept unless that setting is
		// false. hostType must be non-null because equals is called on it.
		if (hostType.equals("local_fs")) {
			return !IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(),
					tableObjectFromJob.get("_id").toString(), "CSV_KEEP_FILES", true);
		}
		return false;
	}

	/**
	 * returns the memory mongodb key for map job
	 *
	 * @return
	 */
	public String getMapperMemoryConfigKey() {
		// Fixed configuration key names; subclasses can override these methods to point at other
		// memory settings.
		return "dfi_job_map_mem";
	}

	/**
	 * return the memory mongodb key for reduce job
	 *
	 * @return
	 */
	public String getReducerMemoryConfigKey() {
		return "dfi_job_red_mem";
	}

	/**
	 * returns an empty list by default
	 *
	 * @param sourceDir
	 * @param path
	 * @param fs
	 * @param ingestSubDirs
	 * @param includeFileFilterRegex
	 * @param excludeFileFilterRegex
	 * @return
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public List<Path> getNonLocalFilesAndFiltered(File sourceDir, Path path, FileSystem fs, boolean ingestSubDirs,
			String includeFileFilterRegex, String excludeFileFilterRegex) throws FileNotFoundException, IOException {
		// The base implementation returns a new empty list; subclasses can override it to return
		// filtered paths.
		return new ArrayList<>();
	}

	/**
	 * copy a local file to the given file system
	 *
	 * @param delSrc
	 * @param fullSourcePath
	 * @param fullTargetPath
	 * @param fs
	 *            fs corresponding to fullTargetPath
	 * @throws IllegalArgumentException
	 * @throws IOException
	 */
	public void copyFromLocalFile(boolean delSrc, String fullSourcePath, String fullTargetPath, FileSystem fs)
			throws IllegalArgumentException, IOException {

		LOG.info("copying file, source :" + fullSourcePath + " , dest: " + fullTargetPath);
		// With delSrc true Hadoop removes the local source after the copy; fs must be the file
		// system of fullTargetPath, since the copy is made through it.
		fs.copyFromLocalFile(delSrc, new Path(fullSourcePath), new Path(fullTargetPath));
	}

	/**
	 * dont ingest files that match the regex
	 *
	 * @param aFile
	 * @param excludeFileFilterRegex
	 * @return
	 */
	public static boolean excludeName(String aFile, String excludeFileFilterRegex) {
		// Returns true to keep the file: a null pattern keeps everything, otherwise the file is
		// kept when its whole name does not match. Excluded names are logged.
		if (excludeFileFilterRegex == null) {
			return true;
		}
		boolean ret = !aFile.matches(excludeFileFilterRegex);
		if (!ret) {
			LOG.info("excluding " + aFile);
		}
		return ret;
	}

	public static boolean includeName(String aFile, String includeFileFilterRegex) {
		// Returns true to keep the file: a null pattern keeps everything, otherwise the whole name
		// must match, and kept names are logged. Callers combine it with excludeName, keeping a
		// file only when both return true.
		if (includeFileFilterRegex == null) {
			return true;
		}
		boolean ret = aFile.matches(includeFileFilterRegex);
		if (ret) {
			LOG.info("including " + aFile);
		}
		return ret;
	}

	public static boolean isRecordLevelProcessing(DBObject tableObjectFromJob) {
		// Record level is the default; only processing_level equal to "file" in any case switches
		// to file-level processing, and a stored null or empty value keeps the default.
		boolean recordLevelProcessing = true;
		DBObject tableConf = getTableConf(tableObjectFromJob);
		if (tableConf.containsField("processing_level")) {
			String processingLevel = getString(tableConf, "processing_level", "");
			if (processingLevel.equalsIgnoreCase("file")) {
				recordLevelProcessing = false;
			}
		}
		return recordLevelProcessing;
	}

	public static boolean isIWManagedHiveTable(DBObject tableObjectFromJob) {
		// Defaults to true when is_milerix_managed_table is absent; a present value must be a
		// non-null Boolean, since it is cast and unboxed.
		boolean isMilerixManagedHiveTable = true;
		DBObject tableConf = getTableConf(tableObjectFromJob);
		if (tableConf.containsField("is_milerix_managed_table")) {
			isMilerixManagedHiveTable = (Boolean) tableConf.get("is_milerix_managed_table");
		}
		return isMilerixManagedHiveTable;
	}

	public boolean isCompressedFiles(DBObject tableObjFromJob) {
		// A present file_compression_format that is not "none" in any case counts as compressed.
		// Because getString maps a stored null or empty value to "", such a value also counts as
		// compressed.
		String compressionFormat = "";
		boolean isCompressedSourceFile = false;
		DBObject tableConf = getTableConf(tableObjFromJob);
		if (tableConf.containsField("file_compression_format")) {
			compressionFormat = getString(tableConf, "file_compression_format", "");
			if (!compressionFormat.equalsIgnoreCase("none")) {
				isCompressedSourceFile = true;
			}
		}
		return isCompressedSourceFile;
	}

	public String getCompressionFormat(DBObject tableObjFromJob) {
		// Returns the raw format text, or "" when the field is absent, null or empty.
		String compressionFormat = "";
		DBObject tableConf = getTableConf(tableObjFromJob);
		if (tableConf.containsField("file_compression_format")) {
			compressionFormat = getString(tableConf, "file_compression_format", "");
		}
		return compressionFormat;
	}

	
	public void updateMongoForNewFile(String sourceFilePath, String sourceFileName, FileStatus destinationfile,
			ObjectId tableId, Date ingestedDate, byte[] checksum, String host, String sourceId, String jobId,
			store mongoStore) {
		// Builds the files_ingestion entry for a first-time file: source and destination paths are
		// stored without scheme and authority, while hdfsPath keeps the full URI. statusFlag "I"
		// marks a new file, the checksum bytes are stored as Base64 text, and sourceId and jobId
		// must be valid hex ObjectId strings.
		BasicDBObject structuredFileObj = new BasicDBObject();
		structuredFileObj.put("tableId", tableId);
		structuredFileObj.put("sourceId", new ObjectId(sourceId));
		structuredFileObj.put(JOB_ID, new ObjectId(jobId));
		structuredFileObj.put(SOURCE_FILE_PATH,
				Path.getPathWithoutSchemeAndAuthority(new Path(sourceFilePath)).toString());
		structuredFileObj.put(SOURCE_FILE_NAME, sourceFileName);
		structuredFileObj.put(DESTINATION_FILE_PATH,
				Path.getPathWithoutSchemeAndAuthority(destinationfile.getPath()).toString());
		structuredFileObj.put(DESTINATION_FILE_NAME, destinationfile.getPath().getName());
		structuredFileObj.put(INGESTED_AT, ingestedDate);
		structuredFileObj.put(FILE_SIZE, destinationfile.getLen());
		structuredFileObj.put(STATUS_FLAG, "I");
		structuredFileObj.put(HDFS_PATH, destinationfile.getPath().toString());
		structuredFileObj.put(CrawlHelper.CHECKSUM, Base64.encodeBase64String(checksum));
		structuredFileObj.put(HOST, host);

		// The entry is inserted first because its new id is what links the audit row written next.
		ObjectId structuredFileObjId = mongoStore.insert("files_ingestion", structuredFileObj);

		/* insert into audit collection */
		updateMongoForAudit(tableId, structuredFileObjId, host, "I", "files_ingestion_audit", jobId,
				mongoStore, destinationfile.getLen(), destinationfile.getPath().toString());

	}

	
	public void updateMongoForAudit(ObjectId tableId, ObjectId unstructuredFileObjId, String host, String statusFlag,
			String auditCollectionName, String jobId, store mongoStore, long fileSize, String path) {
		// Adds a line to the job summary and writes an audit row pointing at the file entry;
		// ingestedAt on this row is the time of the audit write, not the ingestion date stored on
		// the file entry.
		ProgressUtil.addToJobSummary(jobId, IWJob.JOB_TYPE.CRAWL.name(),
				"Audit entry file:-" + path + ", tableId:" + tableId + ", statusFlag:" + statusFlag);
		BasicDBObject unstructuredFileAuditObj = new BasicDBObject();
		unstructuredFileAuditObj.put(FILE_ID, unstructuredFileObjId);
		unstructuredFileAuditObj.put(JOB_ID, new ObjectId(jobId));
		unstructuredFileAuditObj.put("tableId", tableId);
		unstructuredFileAuditObj.put(INGESTED_AT, new Date());
		unstructuredFileAuditObj.put(FILE_SIZE, fileSize);
		unstructuredFileAuditObj.put(STATUS_FLAG, statusFlag);
		unstructuredFileAuditObj.put(STATUS_FLAG, statusFlag);
		unstructuredFileAuditObj.put(HOST, host);
		mongoStore.insert(auditCollectionName, unstructuredFileAuditObj);

	}

	public void updateMongoForModifiedFile(FileStatus fileStatus, ObjectId tableId,
			BasicDBObject structuredFileObj, Date ingestedDate, byte[] checksum, String host, String jobId,
			store mongoStore) {
		// Mutates the caller's entry in place with the new job, size, time, checksum, host and
		// statusFlag "U", then replaces the document matched by its _id. The entry must already
		// carry an ObjectId _id, such as one loaded from files_ingestion.
		structuredFileObj.put(JOB_ID, new ObjectId(jobId));
		structuredFileObj.put(CrawlHelper.FILE_SIZE, fileStatus.getLen());
		structuredFileObj.put(CrawlHelper.INGESTED_AT, ingestedDate);
		structuredFileObj.put(CrawlHelper.STATUS_FLAG, "U");
		structuredFileObj.put(CrawlHelper.CHECKSUM, Base64.encodeBase64String(checksum));
		structuredFileObj.put(CrawlHelper.HOST, host);

		ObjectId structuredFileObjId = structuredFileObj.getObjectId("_id");

		BasicDBObject queryObj = new BasicDBObject();
		queryObj.put("_id", structuredFileObjId);

		mongoStore.update("files_ingestion", structuredFileObj, queryObj);
		// The audit row records status "U" so updates can be told apart from first-time inserts.
		updateMongoForAudit(tableId, structuredFileObjId, host, "U", "files_ingestion_audit", jobId,
				mongoStore, fileStatus.getLen(), fileStatus.getPath().toString());

	}

	public void auditFileLevelMetrics(Map<String, Long> successRecordPerFile, Map<String, Long> errorRecordPerFile,
			ObjectId tableId, String sourceId, String jobId) {
		// Runs only when success counts exist; an empty or null success map skips the update even
		// if error counts were given. The entries touched are those of this table, source and job
		// on host "hdfs".
		if (!MapUtils.isEmpty(successRecordPerFile)) {
			DBObject fileEntryQuery = new BasicDBObject();
			fileEntryQuery.put("tableId", tableId);
			fileEntryQuery.put("sourceId", new ObjectId(sourceId));
			fileEntryQuery.put(JOB_ID, new ObjectId(jobId));
			fileEntryQuery.put(HOST, "hdfs");
			DBCursor cusor = new store("").find("files_ingestion", fileEntryQuery);
			for (DBObject fileEntry : cusor) {
				ObjectId fileEntryId = (ObjectId) fileEntry.get("_id");
				BasicDBObject fileLvlMetrics = new BasicDBObject();
				// Counts are looked up by the stored sourceFilePath, which updateMongoForNewFile
				// saved without scheme and authority, so map keys must use that form; a file
				// absent from a map gets 0. errorRecordPerFile must be non-null once this loop
				// runs.
				long successRecords = successRecordPerFile.containsKey(fileEntry.get(SOURCE_FILE_PATH))
						? successRecordPerFile.get(fileEntry.get(SOURCE_FILE_PATH))
						: 0;
				long errorRecords = errorRecordPerFile.containsKey(fileEntry.get(SOURCE_FILE_PATH))
						? errorRecordPerFile.get(fileEntry.get(SOURCE_FILE_PATH))
						: 0;

				fileLvlMetrics.put("successRecords", successRecords);
				fileLvlMetrics.put("errorRecords", errorRecords);
				store.set("files_ingestion", fileLvlMetrics, fileEntryId);
			}
		} else {
			LOG.warn("no metrics calculated.");
		}
	}

	public boolean isPartitionedTable(DBObject tableObj) {
		// A table is partitioned when partitionKey returns at least one column; a null or empty
		// list means not partitioned.
		List<String> partitionCol = IWUtil.partitionKey(tableObj);
		if (CollectionUtils.isEmpty(partitionCol)) {
			return false;
		}
		return true;
	}

	public boolean isPartitionExtractedFromFileName(BasicDBList columnsList, String partitionColumn) {
		// Names are compared case-insensitively, and the mere presence of isExtractedFromFilename
		// marks the column, whatever its value. Empty column objects are skipped; a non-empty one
		// must have a String name.
		for (Iterator<Object> column = columnsList.iterator(); column.hasNext();) {
			BasicDBObject col = (BasicDBObject) column.next();
			if (!col.isEmpty()) {
				String colName = (String) col.get("name");
				if (col.containsField("isExtractedFromFilename") && (colName.equalsIgnoreCase(partitionColumn))) {
					return true;
				}
			}
		}
		return false;
	}

	public String getPartitionValueMatcherPattern(BasicDBList columnsList, String partitionColumn) {
		String regex = null;
		// When several columns match, the last one carrying extractionFromFilenameRegex.regex
		// wins; with none, "(.*)" is returned, which captures the whole name as group 1.
		for (Iterator<Object> column = columnsList.iterator(); column.hasNext();) {
			BasicDBObject col = (BasicDBObject) column.next();
			if (!col.isEmpty()) {
				String colName = (String) col.get("name");
				if (col.containsField("extractionFromFilenameRegex")
						&& (colName.equalsIgnoreCase(partitionColumn))) {
					DBObject regexObject = (DBObject) col.get("extractionFromFilenameRegex");
					if (regexObject.containsField("regex")) {
						regex = (String) regexObject.get("regex");
					}
				}
			}
		}

		if (!StringUtils.isEmpty(regex)) {
			return regex;
		} else {
			return "(.*)";
		}
	}

	public String getPartitionValueExtractFormat(BasicDBList columnsList, String partitionColumn) {
		// Same lookup as getPartitionValueMatcherPattern but for the extract field, and without a
		// default: null when nothing matches. extractFromRegex treats a null extractor as a
		// request for the whole match.
		String extract = null;
		for (Iterator<Object> column = columnsList.iterator(); column.hasNext();) {
			BasicDBObject col = (BasicDBObject) column.next();
			if (!col.isEmpty()) {
				String colName = (String) col.get("name");
				if (col.containsField("extractionFromFilenameRegex")
						&& (colName.equalsIgnoreCase(partitionColumn))) {
					DBObject regexObject = (DBObject) col.get("extractionFromFilenameRegex");
					if (regexObject.containsField("extract")) {
						extract = (String) regexObject.get("extract");
					}
				}
			}

		}
		return extract;
	}

	public boolean isControlFile(String file, BasicDBObject sourceObj, DBObject tableObjFromJob) {
		// With control-file validation off, false is returned for every path; otherwise the
		// configured reader decides from the table and file path.
		if (isControlFileValidationEnabled(tableObjFromJob)) {
			ControlFileReader reader = getControlFileReader((ObjectId) sourceObj.get("_id"),
					(ObjectId) tableObjFromJob.get("_id"));
			return reader.isControlFilePath(tableObjFromJob, file);
		} else {
			return false;
		}

	}

	public boolean isArchivingRequired(DBObject tableObjFromJob) {
		DBObject tableConf = CrawlHelper.getTableConf(tableObjFromJob);
		// Archiving is off unless archive_enabled is present; a present value must be a non-null
		// Boolean.
		if (!tableConf.containsField("archive_enabled")) {
			return false;
		} else {
			return (Boolean) CrawlHelper.get(tableConf, "archive_enabled");
		}

	}

	public boolean deleteSourceFile(DBObject tableObjFromJob) {
		DBObject tableConf = CrawlHelper.getTableConf(tableObjFromJob);
		// Deleting the source after the archive copy is likewise off unless
		// archive_delete_after_copy is present and true.
		if (!tableConf.containsField("archive_delete_after_copy")) {
			return false;
		} else {
			return (Boolean) CrawlHelper.get(tableConf, "archive_delete_after_copy");
		}
	}

	public String getArchiveDir(DBObject tableObjectFromJob) {
		DBObject tableConf = getTableConf(tableObjectFromJob);
		// archive_path must be present, or get throws, and non-empty; a stored null and an empty
		// string both end in the IWException here.
		String path = getString(tableConf, "archive_path", "");
		if (StringUtils.isEmpty(path)) {
			throw new IWException("archive_path is null or empty");
		}
		return path;
	}

	public List<Path> getNonFilteredFileForValidation(boolean ingestSubdirs, Path srcPath, FileSystem fs)
			throws FileNotFoundException, IOException {
		// Recursive mode delegates to getFilesRecursive; otherwise only direct children that are
		// files are returned. No include or exclude filtering is applied in either mode.
		if (ingestSubdirs) {
			return HDFSUtils.getFilesRecursive(srcPath, fs);
		}
		FileStatus[] statuses = fs.listStatus(srcPath);
		List<Path> paths = new ArrayList<>();
		for (FileStatus status : statuses) {
			if (fs.isFile(status.getPath())) {
				paths.add(status.getPath());
			}
		}
		return paths;
	}

	public String getArchivalPath(DBObject tableObjFromJob, String archivePath, String sourceFilePath,
			String sourceBasePath, FileSystem inputFs, FileSystem destFs) {
		// java.io.File normalises both paths, for example dropping a trailing slash, before the
		// source path is split on "/".
		archivePath = new File(archivePath).getPath();
		sourceFilePath = new File(sourceFilePath).getPath();

		String[] sourceDirectories = sourceFilePath.split("/");
		File file = new File(sourceFilePath);
		String finalDir = null;
		String destString = null;
		try {
			// isDirectory checks the local disk. For a directory the archive folder is its last
			// segment; otherwise, including when the path does not exist locally, it is the parent
			// folder's name. Example: /in/t1/a.csv splits to "", "in", "t1", "a.csv", so the
			// target is the archive path joined with "t1".
			if (file.isDirectory()) {
				if (sourceDirectories.length >= 1) {
					finalDir = sourceDirectories[sourceDirectories.length - 1];
				} else {
					finalDir = sourceFilePath;
				}
			} else {
				if (sourceDirectories.length > 1) {
					finalDir = sourceDirectories[sourceDirectories.length - 2];
				} else {
					finalDir = sourceFilePath;
				}
			}
		} catch (Exception ex) {
			LOG.error("source File Path isn't correct/doesn't exists");
		}
		destString = IWPathUtil.addSeparatorIfNotExists(archivePath) + finalDir;
		LOG.debug(destString);
		ObjectId tableId = (ObjectId) tableObjFromJob.get("_id");
		// Both switches default to true. With APPEND_SOURCE_PATH_TO_ARCHIVE_PATH false, the target
		// keeps the source path relative to the table: text up to the first ":" is dropped when
		// CLEAN_FILESYSTEM_SCHEME_FROM_SOURCE_PATH is true (a path without ":" stays whole, since
		// indexOf gives -1), the first occurrence of getTablePath's result is cut out, and the
		// rest is appended to archivePath after "/".
		boolean persistSourcePath = IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(),
				tableId.toString(), "APPEND_SOURCE_PATH_TO_ARCHIVE_PATH", true);
		boolean cleanFileSystemSchemeFromPath = IngestionConfig.getBooleanFromTable(
				IngestionGlobalParams.getJobObject(), tableId.toString(), "CLEAN_FILESYSTEM_SCHEME_FROM_SOURCE_PATH",
				true);
		if (!persistSourcePath) {
			LOG.info("donNotPersistSourcePath");
			LOG.info("sourceFilePath " + sourceFilePath);
			if (cleanFileSystemSchemeFromPath) {
				LOG.info("cleanFSSchemeFromPath");
				sourceFilePath = sourceFilePath.substring(sourceFilePath.indexOf(":") + 1);
				LOG.info("sourceFilePath : " + sourceFilePath);
			}
			String tableBasePath = getTablePath(tableObjFromJob, sourceBasePath);
			LOG.info("tableBasePath " + tableBasePath);
			String cleanedPath = StringUtils.replaceOnce(sourceFilePath, tableBasePath, "");
			destString = archivePath + "/" + cleanedPath;
		}
		LOG.info("destString :: " + destString);
		return destString;
	}

	protected String getRecordSeparator(DBObject tableObjFromJob) {
		// getTableConf is called here to require an ingestion_configuration field; the separator
		// itself comes from the per-table CSV_RECORD_SEPARATOR setting with the flat-file default.
		getTableConf(tableObjFromJob);
		String tableId = tableObjFromJob.get("_id").toString();
		String recordSeparator = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId,
				"CSV_RECORD_SEPARATOR", FlatfileConstants.DEFAULT_RECORD_SEPARATOR);
		LOG.debug(String.format("Got record Separator as : [%s] from IngestionConfig. Default is [%s]. Matches: %s",
				recordSeparator, FlatfileConstants.DEFAULT_RECORD_SEPARATOR,
				FlatfileConstants.DEFAULT_RECORD_SEPARATOR.equals(recordSeparator)));
		LOG.debug("Got Record Separator as " + recordSeparator + " from jobObject: "
				+ IngestionGlobalParams.getJobObject());
		return recordSeparator;
	}

	public static String getHostType(String jobId, DBObject sourceObj, DBObject sourceConnection) {
		// Salesforce is tested first and needs sourceSubtype on the source; mongo and REST sources
		// are read from HDFS.
		if (isSalesForce(sourceObj)) {
			return "SALESFORCE";
		}
		if (isMongoSource(sourceObj) || isRestSource(sourceObj)) {
			return "hdfs";
		}
		// host_type is required from here on. By Java precedence the test reads: "cloud", or
		// "local_fs" in an ECB job, or any ECB source; each of these becomes "hdfs", so "local_fs"
		// stays local outside ECB jobs and sources.
		String hostType = (String) CrawlHelper.getNonNull(sourceConnection, "host_type");
		if ("cloud".equals(hostType) || "local_fs".equals(hostType)
				&& isECBJob(IngestionGlobalParams.getJobObject())
				|| isECBSource(sourceObj)) {
			LOG.info("Setting hdfs host type for cloud job");
			hostType = "hdfs";
		}
		return hostType;
	}

	public static String configureTempTSFile(DBObject tableObjFromJob) {
		ObjectId tableId = (ObjectId) tableObjFromJob.get("_id");
		// Managed tables use the table's csv path; other tables use the table base path.
		if (isIWManagedHiveTable(tableObjFromJob)) {
			return IWPathUtil.getSourceTableCsvPath(tableId);
		} else {
			return IWPathUtil.getSourceTableBasePath(tableId);
		}
	}

	public static boolean isSalesForce(DBObject sourceObj) {
		// A missing sourceSubtype raises AssertionError rather than IWException, so callers that
		// catch only IWException do not see it; a present value must be a non-null String.
		if (sourceObj.containsField("sourceSubtype")) {
			String sourceSubType = (String) sourceObj.get("sourceSubtype");
			if (sourceSubType.equalsIgnoreCase("SALESFORCE")) {
				return true;
			} else {
				return false;
			}
		} else {
			throw new AssertionError("sourceSubType for job is not specified");
		}
	}

	public static String getSourceBasePath(DBObject sourceObj) {
		// Branch order matters: Salesforce is tested first and, through isSalesForce, requires
		// sourceSubtype. Each branch reads a different required, non-blank base-path field.
		if (isSalesForce(sourceObj)) {
			return CrawlHelper.getNonEmpty(sourceObj, "hdfs_path");
		} else if(isECBSource(sourceObj)) {
			return getNonEmpty(sourceObj, "ecb_source_base_path");
		} else if (isMongoSource(sourceObj)) {
			return CrawlHelper.getNonEmpty(sourceObj, "hdfs_path");
		} else if (isRestSource(sourceObj)) {
			return getNonEmpty(sourceObj, "hdfs_path");
		} else {
			return CrawlHelper.getNonEmpty(sourceObj, "source_base_path");
		}
	}

	public static boolean isECBSource(DBObject sourceObj) {
		// The cast requires a BasicDBObject; ecb_enabled_source counts only when it is present and
		// true.
		BasicDBObject sourceObject = (BasicDBObject) sourceObj;
		if (sourceObject.containsField("ecb_enabled_source") && sourceObject.getBoolean(
				"ecb_enabled_source", false)) {
			LOG.debug(String.format("isECBSource: %b", true));
			return true;
		}
		LOG.debug(String.format("isECBSource: %b", false));
		return false;
	}

	public static boolean isMongoSource(DBObject sourceObject) {
		// Both sourceType "nosql" and sourceSubtype "mongodb" must match in any case; missing
		// fields give false because the literal is the receiver of equalsIgnoreCase.
		boolean isMongo = "nosql".equalsIgnoreCase((String) sourceObject.get("sourceType"))
				&& "mongodb".equalsIgnoreCase((String) sourceObject.get("sourceSubtype"));
		LOG.debug("isMongoSource:" + isMongo);
		return isMongo;
	}

	public static boolean isRestSource(String sourceId) {
		// Loads the source by hex id; the source must exist and have a sourceType, since both are
		// used without null checks.
		DBObject sourceObject = store.getObjectById("sources", new ObjectId(sourceId));
		String sourceType = (String) sourceObject.get("sourceType");
		if (sourceType.equalsIgnoreCase("rest")) {
			return true;
		}
		LOG.info("isRestSource:" + sourceType);
		return false;
	}

	public static boolean isCustomRestSource(DBObject sourceObject) {
		// Requires sourceType "rest" and sourceSubtype "rest_custom", both case-insensitive; a
		// missing subtype is treated as empty.
		String sourceType = (String) sourceObject.get("sourceType");
		String sourceSubType = "";
		if (sourceObject.containsField("sourceSubtype")) {
			sourceSubType = (String) sourceObject.get("sourceSubtype");
		}
		if (sourceType.equalsIgnoreCase("rest") && sourceSubType.equalsIgnoreCase("rest_custom")) {
			return true;
		}
		LOG.info("isCustomRestSource:" + sourceType);
		return false;
	}

	public static boolean isRestSource(DBObject sourceObject) {
		// sourceType must be present; only "rest" in any case returns true.
		String sourceType = (String) sourceObject.get("sourceType");
		if (sourceType.equalsIgnoreCase("rest")) {
			return true;
		}
		LOG.info("isRestSource:" + sourceType);
		return false;
	}

	public static boolean isRestTable(String tableId) {
		// Resolves table to source with two lookups; both documents must exist, as each is used
		// without a null check.
		DBObject tableObject = store.getObjectById("tables", new ObjectId(tableId));
		String sourceId = tableObject.get("source").toString();
		DBObject sourceObject = store.getObjectById("sources", new ObjectId(sourceId));
		return isRestSource(sourceObject);
	}

	public static String getRestSourceBasePath(String tableId) {
		DBObject tableObject = store.getObjectById("tables", new ObjectId(tableId));
		String sourceId = tableObject.get("source").toString();
		DBObject sourceObject = store.getObjectById("sources", new ObjectId(sourceId));
		// Returns the source's hdfs_path as stored, or null when the field is missing.
		return (String) sourceObject.get("hdfs_path");
	}

	public static boolean isECBJob(DBObject jobObj) {

		// A null job object or a missing or false usesEcbAgent means not an ECB job; the cast
		// requires a BasicDBObject.
		if (jobObj != null && jobObj.containsField("usesEcbAgent") && ((BasicDBObject) jobObj).getBoolean(
				"usesEcbAgent", false)) {
			LOG.debug(String.format("isECBJob: %b", true));
			return true;
		}
		LOG.debug(String.format("isECBJob: %b", false));
		return false;
	}

	public abstract void configureHDFSBasePathForTable(DBObject tableObjFromJob, Job job);

	public static String convertToMillis(String epochString) {
		// Normalises an epoch string to 13 digits, i.e. milliseconds: longer strings are cut to
		// their first 13 characters, and strings of 10 to 12 characters are padded with zeros on
		// the right, so "1234567890" becomes "1234567890000". Strings shorter than 10 characters
		// are returned unchanged.
		if (epochString.length() > 13) {
			epochString = epochString.substring(0, 13);
		} else if ((epochString.length() >= 10) && (epochString.length() < 13)) {
			int iteration = 13 - epochString.length();
			for (int i = 0; i < iteration; i++)
				epochString = String.format("%s0", new Object[] { epochString });
		}
		return epochString;
	}

	public static String extractDerivationAsPerFormat(String epochString, String format) {

		// A decimal point in a string longer than 10 characters is removed before normalising, so
		// "1234567890.5" becomes "12345678905" and then "1234567890500". The result is formatted
		// in the JVM default time zone.
		if ((epochString.contains(".")) && (epochString.length() > 10)) {

			epochString = epochString.replace(".", "");
		}

		epochString = convertToMillis(epochString);
		// A non-numeric string makes parseLong throw NumberFormatException.
		Long epochLong = Long.parseLong(epochString);
		Date date = new Date(epochLong.longValue());
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
		return simpleDateFormat.format(date);
	}

	public static String getRegexDerivedColumns(DBObject tableObject) {
		JSONArray regexDerivedColumns = new JSONArray();
		// Columns come in query order and an empty schema throws. Only columns that are
		// partition-by-derived and, per Utils.fromRegex, derived from a regex are emitted, each
		// built by toRegexColJson with its cleaned name.
		List<Column> cols = Utils.getQueryOrderColumnsList(tableObject, false);
		if (CollectionUtils.isEmpty(cols)) {
			throw new IWException("table has no columns. Please enter schema.");
		}
		Iterator<Column> iter = cols.iterator();
		while (iter.hasNext()) {
			Column column = iter.next();

			String cleanedCol = IWUtil.removeNonAlplaNumericCharsAndKeyWords(column.getOrigName());
			if (column.isPartitionByDerived() && Utils.fromRegex(column)) {
				regexDerivedColumns.add(Utils.toRegexColJson(column, cleanedCol, null));
			}
		}
		return regexDerivedColumns.toJSONString();
	}

	public static Object calculate(JSONObject jsonObject, Writable sourceObject) {
		String extractedVal = null;
		// is_epoch must be present and Boolean. With a derive_function, epoch values are formatted
		// through dervieToFormatMap and other values go through the Writable extractors; without
		// one, derive_regex and derive_extractor are applied to the value's text.
		boolean isEpoch = ((Boolean) jsonObject.get("is_epoch")).booleanValue();

		if (jsonObject.get("derive_function") != null) {
			if (isEpoch) {
				String format = dervieToFormatMap.get(jsonObject.get("derive_function"));
				// String.valueOf followed by BigDecimal.toPlainString turns scientific notation
				// into plain digits: "1.2345678901E9" becomes "1234567890.1", which
				// extractDerivationAsPerFormat strips to "12345678901" and pads to
				// "1234567890100".
				BigDecimal bigDecimal = new BigDecimal(String.valueOf(sourceObject));
				extractedVal = CrawlHelper.extractDerivationAsPerFormat(bigDecimal.toPlainString(), format);
			} else {
				extractedVal = CrawlHelper.extractFromDeriveFunction(sourceObject, (String) jsonObject.get("derive_function"));
			}
		} else {
			extractedVal = CrawlHelper.extractFromRegex(sourceObject.toString(),
					(String) jsonObject.get("derive_regex"),
					(String) jsonObject.get("derive_extractor"));
		}

		// Split-by columns are converted to a typed Writable. isSplitBy must be the string "true",
		// not a Boolean, and precision and scale must be Long values, which is how json-simple
		// parses integers.
		if ((jsonObject.containsKey("isSplitBy")) && ("true".equals(jsonObject.get("isSplitBy")))) {
			String name = jsonObject.get("name").toString();
			int precision = ((Long) jsonObject.get("precision")).intValue();
			int scale = ((Long) jsonObject.get("scale")).intValue();
			String hiveType = jsonObject.get("typeInfo").toString();
			return getSplitByColFromString(name, precision, scale, hiveType, extractedVal);
		}
		return new Text(extractedVal);
	}

	public static Object calculate(org.json.simple.JSONObject jsonObject, Object sourceObject) {

		String extractedVal = null;
		// Variant for non-Writable values: the same three paths, but the result is returned as a
		// plain String with no split-by typing. Epoch values are taken from toString without the
		// BigDecimal step, so scientific notation is not expanded.
		boolean isEpoch = (Boolean) jsonObject.get("is_epoch");

		if (jsonObject.get("derive_function") != null) {
			if (isEpoch) {
				String format = dervieToFormatMap.get(jsonObject.get("derive_function"));
				extractedVal = extractDerivationAsPerFormat(sourceObject.toString(), format);
			} else {
				// Because sourceObject is statically an Object here, the java.sql.Timestamp and
				// Date overloads are chosen; the Writable variant above reaches the
				// TimestampWritable and DateWritable ones.
				extractedVal = extractFromDeriveFunction(sourceObject, (String) jsonObject.get("derive_function"));
			}
		} else {
			extractedVal = extractFromRegex(sourceObject.toString(), (String) jsonObject.get("derive_regex"),
					(String) jsonObject.get("derive_extractor"));
		}

		return extractedVal;

	}

	private static Object getSplitByColFromString(String fieldName, int precision, int scale, String hiveType,
			String col) {
		try {
			// Non-string types are converted from the trimmed text, while "string" keeps the value
			// untrimmed. A null value gives null for every type; an empty one gives null for all
			// types except string, which yields an empty Text.
			String trimmedCol = col;
			if (col != null) {
				trimmedCol = col.trim();
			}
			Text text;
			switch (hiveType) {
			case "boolean":
				return toBoolean(trimmedCol);
			case "int":
				return toInt(trimmedCol);
			case "bigint":
				return toBigint(trimmedCol);
			case "float":
				return toFloat(trimmedCol);
			case "double":
				return toDouble(trimmedCol);
			case "decimal":
				return toDecimal(trimmedCol, fieldName, new DecimalTypeInfo(precision, scale));
			case "string":
				text = toText(col);
				break;
			default:
				throw new IWException("unsupported hive type for splitby " + hiveType);
			}
			return text;

		} catch (ParseException e) {
			throw new RuntimeException("Error while deriving " + hiveType + " column  " + fieldName + " for value " + col
					+ ".", e);
		} catch (NumberFormatException e) {
			throw new RuntimeException("Error while deriving " + hiveType + " column  " + fieldName + " for value " + col
					+ "." + e.getMessage());
		} catch (IllegalArgumentException e) {
			throw new RuntimeException("Error while deriving " + hiveType + " column  " + fieldName + " for value " + col
					+ ".", e);
		}
	}

	public static Text toText(String col) {
		if (col == null) {
			return null;
		}
		return new Text(col);
	}

	public static BytesWritable toBinary(String col) {
		// An empty or null value gives null; the bytes use the platform default charset.
		if (StringUtils.isEmpty(col)) {
			return null;
		}
		return new BytesWritable(col.getBytes());
	}

	public static BooleanWritable toBoolean(String col) throws ParseException {
		if (StringUtils.isEmpty(col)) {
			return null;
		}

		// toBooleanObject decides which words are accepted; text it cannot map throws
		// ParseException, which getSplitByColFromString rewraps. "0" and "1" that pass that check
		// are mapped to false and true explicitly.
		Boolean boolVal = BooleanUtils.toBooleanObject(col);

		if (boolVal == null) {
			throw new ParseException("", 0);
		}
		// special handling when there is a 0 or 1
		if (col.equals("0")) {
			return new BooleanWritable(false);
		} else if (col.equals("1")) {
			return new BooleanWritable(true);
		}
		return new BooleanWritable(BooleanUtils.toBoolean(col));
	}

	public static HiveDecimalWritable toDecimal(String col, String fieldName, DecimalTypeInfo decimalTypeInfo)
			throws ParseException {
		if (StringUtils.isEmpty(col)) {
			return null;
		}
		// new BigDecimal rejects non-numeric text with NumberFormatException.
		// enforcePrecisionScale returns null when the value does not fit, e.g. "1234.5" for
		// decimal(5,2) needs four integer digits where three are allowed, and that null becomes a
		// ParseException here.
		HiveDecimal dec = HiveDecimal.create(new BigDecimal(col));

		HiveDecimal hd = HiveDecimalUtils.enforcePrecisionScale(dec, decimalTypeInfo);
		if (hd == null) {
			throw new ParseException("Error in decimal column " + fieldName + 
					".Check precision and scale("+ decimalTypeInfo.toString() +
					") and make sure that data is adhering to it", 0);
		}
		return new HiveDecimalWritable(hd);
	}

	public static DoubleWritable toDouble(String col) {
		if (StringUtils.isEmpty(col)) {
			return null;
		}
		return new DoubleWritable(Double.parseDouble(col));
	}

	public static FloatWritable toFloat(String col) {
		if (StringUtils.isEmpty(col)) {
			return null;
		}
		return new FloatWritable(Float.parseFloat(col));
	}

	public static LongWritable toBigint(String col) {
		if (StringUtils.isEmpty(col)) {
			return null;
		}
		// Long.parseLong accepts an optional sign and digits only, so "1.0" or "1,000" throw
		// NumberFormatException; the int, float and double converters above likewise throw on text
		// their parser rejects.
		return new LongWritable(Long.parseLong(col));
	}

	public static IntWritable toInt(String col) {
		if (StringUtils.isEmpty(col)) {
			return null;
		}
		return new IntWritable(Integer.parseInt(col));
	}

	private static String extractFromDeriveFunction(Object sourceObject, String derive_function) {
		// Dispatches by derive_function name, case-insensitively, to the java.sql Timestamp and
		// Date extractors; unknown names throw. Results are unpadded numbers, so the third day of
		// the first month gives "1-3" for month-day, unlike the zero-padded epoch formatting.
		if (derive_function.equalsIgnoreCase("year")) {
			return extractYear(sourceObject);
		} else if (derive_function.equalsIgnoreCase("month")) {
			return extractMonth(sourceObject);
		} else if (derive_function.equalsIgnoreCase("day-num-in-month")) {
			return extractDayNumInMnth(sourceObject);
		} else if (derive_function.equalsIgnoreCase("month-day")) {
			return extractMnthDay(sourceObject);
		} else if (derive_function.equalsIgnoreCase("year-month")) {
			return extractYearMnth(sourceObject);
		} else if (derive_function.equalsIgnoreCase("year-month-day")) {
			return extractYearMnthDay(sourceObject);
		} else {
			throw new RuntimeException(derive_function + " derive function is not supported");
		}
	}

	private static String extractYearMnthDay(Object sourceObject) {
		// Only java.sql.Timestamp and java.sql.Date are accepted; any other type, such as a plain
		// java.util.Date, throws with its class name and value.
		if (sourceObject instanceof java.sql.Timestamp) {
			return extractYearMnthDayFromTimestamp((java.sql.Timestamp) sourceObject) + "";
		}
		if (sourceObject instanceof java.sql.Date) {
			return extractYearMnthDayFromDate((java.sql.Date) sourceObject) + "";
		}
		throw new RuntimeException("not supported for " + sourceObject.getClass().getName() + " value:"
				+ sourceObject.toString() + " types");
	}

	private static String extractYearMnthDay(Writable sourceObject) {
		// Writable variant: TimestampWritable and DateWritable are unwrapped; on Hdp3 any other
		// Writable is read as a millisecond count through getLongFromV2; otherwise it throws.
		if (sourceObject instanceof TimestampWritable) {
			TimestampWritable ts = (TimestampWritable) sourceObject;
			return extractYearMnthDayFromTimestamp(ts.getTimestamp()) + "";
		}
		if (sourceObject instanceof DateWritable) {
			DateWritable dt = (DateWritable) sourceObject;
			return extractYearMnthDayFromDate(dt.get()) + "";
		}
		if (Hdp3WritableUtils.isHdp3()) {
			return extractYearMnthDayFromLongTimestamp(Hdp3WritableUtils.getLongFromV2(sourceObject)) + "";
		}
		throw new RuntimeException("not supported for " + sourceObject.getClass().getName() + " value:"
				+ sourceObject.toString() + " types");
	}

	private static String extractYearMnthDayFromTimestamp(java.sql.Timestamp ts) {
		return extractYearMnthDayFromLongTimestamp(ts.getTime());
	}

	private static String extractYearMnthDayFromDate(java.sql.Date date) {
		return extractYearMnthDayFromLongTimestamp(date.getTime());
	}

	/**
	 * Calendar uses the JVM default time zone and a zero-based MONTH, hence the +1; no field is
	 * zero-padded.
	 */
	private static String extractYearMnthDayFromLongTimestamp(long time) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTimeInMillis(time);
		return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Same dispatch as the Object variant, for Hive Writable values.
	 */
	private static String extractFromDeriveFunction(Writable sourceObject, String derive_function) {
		if (derive_function.equalsIgnoreCase("year")) {
			return extractYear(sourceObject);
		} else if (derive_function.equalsIgnoreCase("month")) {
			return extractMonth(sourceObject);
		} else if (derive_function.equalsIgnoreCase("day-num-in-month")) {
			return extractDayNumInMnth(sourceObject);
		} else if (derive_function.equalsIgnoreCase("month-day")) {
			return extractMnthDay(sourceObject);
		} else if (derive_function.equalsIgnoreCase("year-month")) {
			return extractYearMnth(sourceObject);
		} else if (derive_function.equalsIgnoreCase("year-month-day")) {
			return extractYearMnthDay(sourceObject);
		} else {
			throw new RuntimeException(derive_function + " derive function is not supported");
		}
	}

	private static String extractYear(Object sourceObject) {
		if (sourceObject instanceof java.sql.Timestamp) {
			return extractYearFromTimestamp((java.sql.Timestamp) sourceObject) + "";
		}
		if (sourceObject instanceof java.sql.Date) {
			return extractYearFromDate((java.sql.Date) sourceObject) + "";
		}

		throw new RuntimeException("not supported for " + sourceObject.getClass().getName() + " value:"
				+ sourceObject.toString() + " types");
	}

	private static String extractYear(Writable sourceObject) {
		if (sourceObject instanceof TimestampWritable) {
			TimestampWritable ts = (TimestampWritable) sourceObject;
			return extractYearFromTimestamp(ts.getTimestamp()) + "";
		}
		if (sourceObject instanceof DateWritable) {
			DateWritable dt = (DateWritable) sourceObject;
			return extractYearFromDate(dt.get()) + "";
		}
		if (Hdp3WritableUtils.isHdp3()) {
			return (extractYearFromLongTimestamp(Hdp3WritableUtils.getLongFromV2(sourceObject))) + "";
		}
		throw new RuntimeException("not supported for " + sourceObject.getClass().getName() + " value:"
				+ sourceObject.toString() + " types");
	}

	private static int extractYearFromTimestamp(java.sql.Timestamp ts) {
		return extractYearFromLongTimestamp(ts.getTime());
	}

	private static int extractYearFromDate(java.sql.Date date) {
		return extractYearFromLongTimestamp(date.getTime());
	}

	/**
	 * All year extractors end here, so they share the JVM default time zone.
	 */
	private static int extractYearFromLongTimestamp(long time) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTimeInMillis(time);
		return c.get(Calendar.YEAR);
	}

	private static String extractMonth(Object sourceObject) {
		if (sourceObject instanceof java.sql.Timestamp) {
			return extractMonthFromTimestamp((java.sql.Timestamp) sourceObject) + "";
		}
		if (sourceObject instanceof java.sql.Date) {
			return extractMonthFromDate((java.sql.Date) sourceObject) + "";
		}
		throw new RuntimeException("not supported for " + sourceObject.getClass().getName() + " value:"
				+ sourceObject.toString() + " types");
	}

	private static String extractMonth(Writable sourceObject) {
		if (sourceObject instanceof TimestampWritable) {
			TimestampWritable ts = (TimestampWritable) sourceObject;
			return extractMonthFromTimestamp(ts.getTimestamp()) + "";
		}
		if (sourceObject instanceof DateWritable) {
			DateWritable dt = (DateWritable) sourceObject;
			return extractMonthFromDate(dt.get()) + "";
		}
		if (Hdp3WritableUtils.isHdp3()) {
			return extractMonthFromLongTimestamp(Hdp3WritableUtils.getLongFromV2(sourceObject)) + "";
		}
		throw new RuntimeException("not supported for " + sourceObject.getClass().getName() + " value:"
				+ sourceObject.toString() + " types");
	}

	private static int extractMonthFromTimestamp(java.sql.Timestamp ts) {
		return extractMonthFromLongTimestamp(ts.getTime());
	}

	private static int extractMonthFromDate(java.sql.Date date) {
		return extractMonthFromLongTimestamp(date.getTime());
	}

	/**
	 * Calendar.MONTH is zero-based, so 1 is added to give a value from 1 to 12.
	 */
	private static int extractMonthFromLongTimestamp(long time) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTimeInMillis(time);
		return c.get(Calendar.MONTH) + 1;
	}

	private static String extractYearMnth(Object sourceObject) {
		if (sourceObject instanceof java.sql.Timestamp) {
			return extractYearMnthFromTimestamp((java.sql.Timestamp) sourceObject) + "";
		}
		if (sourceObject instanceof java.sql.Date) {
			return extractYearMnthFromDate((java.sql.Date) sourceObject) + "";
		}
		throw new RuntimeException("not supported for " + sourceObject.getClass().getName() + " value:"
				+ sourceObject.toString() + " types");
	}

	private static String extractYearMnth(Writable sourceObject) {
		if (sourceObject instanceof TimestampWritable) {
			TimestampWritable ts = (TimestampWritable) sourceObject;
			return extractYearMnthFromTimestamp(ts.getTimestamp()) + "";
		}
		if (sourceObject instanceof DateWritable) {
			DateWritable dt = (DateWritable) sourceObject;
			return extractYearMnthFromDate(dt.get()) + "";
		}
		if (Hdp3WritableUtils.isHdp3()) {
			return extractYearMnthFromLongTimestamp(Hdp3WritableUtils.getLongFromV2(sourceObject)) + "";
		}
		throw new RuntimeException("not supported for " + sourceObject.getClass().getName() + " value:"
				+ sourceObject.toString() + " types");
	}

	private static String extractYearMnthFromTimestamp(java.sql.Timestamp ts) {
		return extractYearMnthFromLongTimestamp(ts.getTime());
	}

	private static String extractYearMnthFromDate(java.sql.Date date) {
		return extractYearMnthFromLongTimestamp(date.getTime());
	}

	/**
	 * Year and month joined by "-" with no padding, so the first month gives the year followed by
	 * "-1".
	 */
	private static String extractYearMnthFromLongTimestamp(long time) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTimeInMillis(time);
		return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1);
	}

	private static String extractDayNumInMnth(Object sourceObject) {
		if (sourceObject instanceof java.sql.Timestamp) {
			return extractDayNumInMnthFromTimestamp((java.sql.Timestamp) sourceObject) + "";
		}
		if (sourceObject instanceof java.sql.Date) {
			return extractDayNumInMnthFromDate((java.sql.Date) sourceObject) + "";
		}
		throw new RuntimeException("not supported for " + sourceObject.getClass().getName() + " value:"
				+ sourceObject.toString() + " types");
	}

	private static String extractDayNumInMnth(Writable sourceObject) {
		if (sourceObject instanceof TimestampWritable) {
			TimestampWritable ts = (TimestampWritable) sourceObject;
			return extractDayNumInMnthFromTimestamp(ts.getTimestamp()) + "";
		}
		if (sourceObject instanceof DateWritable) {
			DateWritable dt = (DateWritable) sourceObject;
			return extractDayNumInMnthFromDate(dt.get()) + "";
		}
		if (Hdp3WritableUtils.isHdp3()) {
			return extractDayNumInMnthFromLongTimestamp(Hdp3WritableUtils.getLongFromV2(sourceObject)) + "";
		}
		throw new RuntimeException("not supported for " + sourceObject.getClass().getName() + " value:"
				+ sourceObject.toString() + " types");
	}

	private static int extractDayNumInMnthFromTimestamp(java.sql.Timestamp ts) {
		return extractDayNumInMnthFromLongTimestamp(ts.getTime());
	}

	private static int extractDayNumInMnthFromDate(java.sql.Date date) {
		return extractDayNumInMnthFromLongTimestamp(date.getTime());
	}

	/**
	 * DAY_OF_MONTH is already one-based, so no adjustment is made.
	 */
	private static int extractDayNumInMnthFromLongTimestamp(long time) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTimeInMillis(time);
		return c.get(Calendar.DAY_OF_MONTH);
	}

	private static String extractMnthDay(Object sourceObject) {
		if (sourceObject instanceof java.sql.Timestamp) {
			return extractMnthDayFromTimestamp((java.sql.Timestamp) sourceObject) + "";
		}
		if (sourceObject instanceof java.sql.Date) {
			return extractMnthDayFromDate((java.sql.Date) sourceObject) + "";
		}
		throw new RuntimeException("not supported for " + sourceObject.getClass().getName() + " value:"
				+ sourceObject.toString() + " types");
	}

	private static String extractMnthDay(Writable sourceObject) {
		if (sourceObject instanceof TimestampWritable) {
			TimestampWritable ts = (TimestampWritable) sourceObject;
			return extractMnthDayFromTimestamp(ts.getTimestamp()) + "";
		}
		if (sourceObject instanceof DateWritable) {
			DateWritable dt = (DateWritable) sourceObject;
			return extractMnthDayFromDate(dt.get()) + "";
		}
		if (Hdp3WritableUtils.isHdp3()) {
			return extractMnthDayFromLongTimestamp(Hdp3WritableUtils.getLongFromV2(sourceObject)) + "";
		}
		throw new RuntimeException("not supported for " + sourceObject.getClass().getName() + " value:"
				+ sourceObject.toString() + " types");
	}

	private static String extractMnthDayFromTimestamp(java.sql.Timestamp ts) {
		return extractMnthDayFromLongTimestamp(ts.getTime());
	}

	private static String extractMnthDayFromDate(java.sql.Date date) {
		return extractMnthDayFromLongTimestamp(date.getTime());
	}

	/**
	 * Month then day with no padding, e.g. "12-5" for the fifth day of the last month.
	 */
	private static String extractMnthDayFromLongTimestamp(long time) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTimeInMillis(time);
		return (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
	}

	public static boolean addNewPartitionsPostCDC(DBObject tableObjectFromJob, BasicDBObject sourceObj,
			Configuration conf, FileSystem fs, String jobId, boolean isEncodePartition, boolean maintainColumnOrder) {

		// Recreates the cdc table and its realtime view without dropping existing objects, using
		// the schema read from the merged hive path; the names are "cdc_" and "realtime_" followed
		// by the hive table name.
		String hiveTableName = IWUtil.getHiveTableNameForTable(tableObjectFromJob);
		FormatUtils formatUtils = FormatUtilsFactory.getFormatUtil(tableObjectFromJob);
		ObjectId tableId = (ObjectId) tableObjectFromJob.get("_id");
		String hivePath = IWConstants.IW_PREFIX + IWPathUtil.getSourceTableMergedHivePath(tableId, formatUtils.getFormatName());
		String cdcPath = IWConstants.IW_PREFIX + IWPathUtil.getSourceTableCDCHivePath(tableId, formatUtils.getFormatName());
		String tableName = (String) tableObjectFromJob.get("origTableName");
		// A blank hive table name is rejected before any schema lookup or hive work.
		if (StringUtils.isEmpty(hiveTableName)) {
			throw new IWException("hive table name not provided in table configs");
		}
		boolean hiveTableSuccess = false;
		String hiveSchema;

		try {
			hiveSchema = HiveUtils.getHiveSchemaName(sourceObj);
		} catch (IOException e) {
			throw new IWException(e);
		}

		try {
			LOG.debug("Creating hive create table stmt for lake " + tableName);
			List<String> partitionCols = IWUtil.partitionKey(tableObjectFromJob);
			TypeInfo hiveTypeInfo = formatUtils.getHiveSchema(new Path(hivePath), fs, tableId);
			// The non-short-circuit & makes the realtime view run even when the cdc table step
			// returns false; the result is true only if both succeed.
			hiveTableSuccess = (createCurrentView(hiveSchema, "cdc_" + hiveTableName,
					cdcPath, hiveTypeInfo, partitionCols, false, formatUtils,
					isEncodePartition, jobId, maintainColumnOrder)
					& (createRealtimeView(hiveSchema, "realtime_" + hiveTableName, hiveTableName,
					"cdc_" + hiveTableName, formatUtils.getFormatName(), false, hiveTypeInfo,
					tableObjectFromJob, sourceObj, jobId)));
			return hiveTableSuccess;

		} catch (Throwable ex) {
			throw new IWException(ex);
		}

	}

	public static String getJobId(String[] args) {
		// Parses args with GnuParser against the single jobId option; when parsing fails, for
		// example because jobId or its value is missing, the ParseException is rethrown as
		// IWException.
		Options options = createOptions();
		CommandLine line;
		try {
			line = getCommandLine(options, args);
		} catch (org.apache.commons.cli.ParseException e) {
			throw new IWException(e);
		}
		if (line.hasOption("jobId")) {
			String jobId = line.getOptionValue("jobId");
			LOG.info("Got paramsId:" + jobId);
			return jobId;
		} else {
			throw new AssertionError("params ID for job is not specified");
		}
	}

	private static CommandLine getCommandLine(Options options, String[] args)
			throws org.apache.commons.cli.ParseException {
		CommandLineParser parser = new GnuParser();
		return parser.parse(options, args);
	}

	private static Options createOptions() {
		@SuppressWarnings("static-access")
		Options options = new Options();
		// OptionBuilder keeps its settings in static fields until create consumes and resets them,
		// so these calls must stay together and must not interleave with OptionBuilder use on
		// another thread.
		OptionBuilder.withType(String.class);
		OptionBuilder.withArgName("jobId");
		OptionBuilder.hasArg();
		OptionBuilder.isRequired();
		OptionBuilder.withDescription("ObjectId for config object");
		options.addOption(OptionBuilder.create("jobId"));
		return options;
	}

	public static boolean createHiveObjects(DBObject tableObjectFromJob, DBObject sourceObj, Configuration conf,
			boolean dropAndCreate, FileSystem fs, String jobId, boolean isEncodePartition, boolean currentViewRequired,
			boolean historyViewRequired, TypeInfo hiveTypeInfo, boolean maintainColumnOrder) throws IOException {
		// Convenience overload that derives the hive table name from the table document.
		String hiveTableName = IWUtil.getHiveTableNameForTable(tableObjectFromJob);
		return createHiveObjects(tableObjectFromJob, sourceObj, conf, dropAndCreate, fs, jobId, isEncodePartition,
				hiveTableName, currentViewRequired, historyViewRequired, hiveTypeInfo, maintainColumnOrder);
	}

	public static boolean createHiveObjects(DBObject tableObjectFromJob, DBObject sourceObj, Configuration conf,
			boolean dropAndCreate, FileSystem fs, String jobId, boolean isEncodePartition, String hiveTableName,
			boolean currentViewRequired, boolean historyViewRequired, TypeInfo hiveTypeInfo,
			boolean maintainColumnOrder) throws IOException {
		// Derives the merged, cdc and history locations for the table's storage format, each
		// prefixed with IW_PREFIX, then delegates.
		FormatUtils formatUtils = FormatUtilsFactory.getFormatUtil(tableObjectFromJob);
		ObjectId tableId = (ObjectId) tableObjectFromJob.get("_id");
		String hivePath = IWConstants.IW_PREFIX
				+ IWPathUtil.getSourceTableMergedHivePath(tableId, formatUtils.getFormatName());
		String cdcPath = IWConstants.IW_PREFIX
				+ IWPathUtil.getSourceTableCDCHivePath(tableId, formatUtils.getFormatName());
		String historyHivePath = IWConstants.IW_PREFIX
				+ IWPathUtil.getSourceTableHistoryHivePath(tableId, formatUtils.getFormatName());
		return createHiveObjects(tableObjectFromJob, sourceObj, conf, dropAndCreate, fs, jobId, isEncodePartition,
				hiveTableName, currentViewRequired, historyViewRequired, hivePath, cdcPath, historyHivePath,
				hiveTypeInfo, maintainColumnOrder);
	}

	/**
	 * creates the merged, cdc and realtime views and, if required, the history
	 * table and full view
	 */
	public static boolean createHiveObjects(DBObject tableObjectFromJob, DBObject sourceObj, Configuration conf,
			boolean dropAndCreate, FileSystem fs, String jobId, boolean isEncodePartition, String hiveTableName,
			boolean currentViewRequired, boolean historyViewRequired, String hivePath, String cdcPath,
			String historyHivePath, TypeInfo hiveTypeInfo, boolean maintainColumnOrder) throws IOException {
		boolean hiveTableSuccess = false;
		String tableName = (String) tableObjectFromJob.get("origTableName");
		ObjectId tableId = (ObjectId) tableObjectFromJob.get("_id");
		FormatUtils formatUtils = FormatUtilsFactory.getFormatUtil(tableObjectFromJob);
		if (StringUtils.isEmpty(hiveTableName)) {
			throw new IWException("hive table name not provided in table configs");
		}
		String hiveSchema;
		try {
			hiveSchema = HiveUtils.getHiveSchemaName(sourceObj);
		} catch (IOException e) {
			throw new IWException(e);
		}
		try {
			LOG.debug("Creating hive create table stmt for lake " + tableName);
			List<String> partitionCols = IWUtil.partitionKey(tableObjectFromJob);
			// When no type is given, the schema is read from the merged hive path.
			if (hiveTypeInfo == null) {
				hiveTypeInfo = formatUtils.getHiveSchema(new Path(hivePath), fs, tableId);
			}
			// By Java precedence this is (!currentViewRequired || merged && cdc && realtime) &
			// (!historyViewRequired || history): the current steps stop at the first false, while
			// the history step runs whether or not they succeeded. The realtime view is given the
			// merged and cdc table names, which are created just before it.
			hiveTableSuccess = (!currentViewRequired || createCurrentView(hiveSchema, hiveTableName, hivePath,
					hiveTypeInfo, partitionCols, dropAndCreate, formatUtils, isEncodePartition, jobId,
					maintainColumnOrder) && createCurrentView(hiveSchema, "cdc_" + hiveTableName, cdcPath, hiveTypeInfo,
					partitionCols, dropAndCreate, formatUtils, isEncodePartition, jobId, maintainColumnOrder)
					&& createRealtimeView(hiveSchema, "realtime_" + hiveTableName, hiveTableName,
					"cdc_" + hiveTableName, formatUtils.getFormatName(), dropAndCreate, hiveTypeInfo,
					tableObjectFromJob, sourceObj, jobId)) & (!historyViewRequired || createFullView(hiveSchema,
					hiveTableName, tableId, hivePath, historyHivePath, hiveTypeInfo, partitionCols, dropAndCreate,
					IngestionFileSystemUtil.getFileSystem(historyHivePath), formatUtils, isEncodePartition, jobId,
					maintainColumnOrder));
			// The data-lake schema in the metastore is updated only when every required object was
			// created.
			if (hiveTableSuccess) {
				DataLakeMetadata.updateDataLakeSchemaInMetastore(formatUtils, hiveTypeInfo, tableId);
			}
			return hiveTableSuccess;
		} catch (Throwable ex) {
			// Any Throwable is rewrapped, so callers see only IWException.
			throw new IWException(ex);
		}
	}

	public static boolean createRealtimeView(String schemaName, String realTimeViewName, String tableName,
			String cdcTableName, String storageFormat, boolean dropAndCreate, TypeInfo hiveTypeInfo,
			DBObject tableObjectFromJob, DBObject sourceObj, String jobId) {
		boolean status = false;
		try {
			// The comparison column and whether the table's sync type is "full-load" are passed to
			// HiveUtils together with the merged and cdc table names.
			String comparisonColumnName = MergeOnReadUtils.getComparatorColumn(sourceObj, tableObjectFromJob, false);
			Boolean isFullLoadSyncTypeTable = IWUtil.getSyncType(tableObjectFromJob).equals("full-load");
			status = HiveUtils.createRealtimeView(schemaName, realTimeViewName, tableName, cdcTableName, hiveTypeInfo,
					storageFormat, comparisonColumnName, isFullLoadSyncTypeTable, dropAndCreate, jobId,
					IWJob.JOB_TYPE.CRAWL.name());
			return status;
		} catch (Exception ex) {
			// Unlike createCurrentView and createFullView, failures here are thrown instead of
			// being returned as false.
			LOG.error("Error during lake hive table creation \n " + Throwables.getStackTraceAsString(ex));
			throw new IWException(ex);
		}
	}

	private static boolean createFullView(String schemaName, String tableName, ObjectId tableId, String hivePath,
			String historyHivePath, TypeInfo typeInfo, List<String> partitionCols, boolean dropAndCreate,
			FileSystem fs, FormatUtils formatUtils, boolean isEncodePartition, String jobId, boolean maintainColumnOrder) {
		boolean success = false;
		try {
			// The history directory is created and the merged directory layout replicated into it
			// before the history_ table is defined. The & still builds the full_vw_ union of the
			// merged and history tables when the history table step returns false, and any
			// exception only yields false.
			fs.mkdirs(new Path(historyHivePath));
			IWUtil.replicateMergeDirStructureToHistory(new Path(hivePath), new Path(historyHivePath), fs);
			String viewName = "full_vw_" + tableName;
			success = HiveUtils.createHiveTable(schemaName, "history_" + tableName, historyHivePath, typeInfo,
					partitionCols, jobId, IWJob.JOB_TYPE.CRAWL.name(), dropAndCreate, formatUtils.getFormatName(),
					isEncodePartition, maintainColumnOrder)
					& HiveUtils.createUnionView(viewName, schemaName, tableName, "history_" + tableName, jobId,
					IWJob.JOB_TYPE.CRAWL.name(), dropAndCreate);
		} catch (Exception ex) {
			success = false;
			LOG.error("Error during lake history hive table creation \n " + Throwables.getStackTraceAsString(ex));
		}
		return success;

	}

	private static boolean createCurrentView(String schemaName, String tableName, String hivePath,
			TypeInfo hiveSchema, List<String> partitionCols, boolean dropAndCreate, FormatUtils formatUtils,
			boolean isEncodePartition, String jobId, boolean maintainColumnOrder) {
		boolean status = false;
		try {
			// The directory is created first so the table location exists; an IOException is
			// logged and reported as false, while other exceptions propagate.
			HDFSUtils.mkdirs(hivePath);
			status = HiveUtils.createHiveTable(schemaName, tableName, hivePath, hiveSchema, partitionCols, jobId,
					IWJob.JOB_TYPE.CRAWL.name(), dropAndCreate, formatUtils.getFormatName(), isEncodePartition,
					maintainColumnOrder);
		} catch (IOException ex) {
			LOG.error("Error during lake hive table creation \n " + Throwables.getStackTraceAsString(ex));
		}
		return status;
	}

	public static DBObject getParams(DBObject jobObj) {
		// A missing params object raises AssertionError naming the job id.
		DBObject params = (DBObject) jobObj.get("params");
		if (params == null) {
			throw new AssertionError("Job ID:" + jobObj.get("_id").toString()
					+ " does not contain param object in MongoDB");
		} else {
			return params;
		}
	}

	public static DBObject getJobObject(String jobId) {
		// jobId must be a valid hex ObjectId; an id with no job document raises AssertionError.
		DBObject jobObj = store.getObjectById("jobs", new ObjectId(jobId));
		if (jobObj == null) {
			throw new AssertionError("Job ID:" + jobId + " not found in MongoDB.");
		} else {
			return jobObj;
		}
	}

	public static boolean getAppendMode(BasicDBObject params) {
		// overwrite is stored as text: "true" in any case means overwrite, so append is false;
		// other non-blank text means append, a blank value throws, and an absent field means
		// append.
		if (params.containsField("overwrite")) {
			return !Boolean.valueOf(CrawlHelper.getNonEmpty(params, "overwrite")).booleanValue();
		} else {
			return true;
		}
	}

	public static Path getErrDir(ObjectId tableId) {
		// Error records go to an "error" folder under the table base path, with IW_PREFIX in
		// front.
		Path targetPath = new Path(IWPathUtil.getSourceTableBasePath(tableId));
		String errDir = targetPath.toString() + "/" + "error";
		return new Path(IWConstants.IW_PREFIX + errDir);
	}

	public static void main(String[] args) {
		// Prints the current month number, 1 to 12, in the JVM default time zone.
		System.out.println(extractMonthFromLongTimestamp(System.currentTimeMillis()));
	}

	public void  setColumnsAdded(boolean columnsAdded) {
		this.columnsAdded = columnsAdded;
	}
	public boolean getColumnsAdded() {
		return this.columnsAdded;
	}
	
	/**
	 * adds to tableCols those columns of the table object that come from the
	 * file name or are audit columns
	 * 
	 * @param tableCols    - list the matching columns are appended to
	 * @param tableObj     - table conf object
	 */
	public static void appendFileNameColumns(BasicDBList tableCols,DBObject tableObj) {
	
		// columns must be present, or get throws; a stored null gives an empty list, and getObject
		// suppresses logging of the column list.
		BasicDBList  currentCols = (BasicDBList) CrawlHelper.getObject(tableObj, "columns", new BasicDBList());
		
		Iterator<Object> itr = currentCols.iterator();
		while(itr.hasNext()) {
			DBObject col = (DBObject) itr.next();
			Column column = new Column(col);
			
			// Columns taken from the file name or marked as audit columns are appended as the same
			// document objects in table order, so a change to an added entry also shows in the
			// table object.
			boolean fromFileName = Utils.fromFileName(column);
			boolean isAuditCol = column.isAuditCol();
			if(fromFileName || isAuditCol) {
				tableCols.add(col);
			}
		}
	}
}
