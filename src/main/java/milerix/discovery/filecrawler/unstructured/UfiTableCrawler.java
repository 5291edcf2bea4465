/*
 * Crawls one table's source folder, on the local file system or on a remote host over SFTP, copies
 * its files into HDFS and records each copied file in a catalog collection and an audit
 * collection. crawlTable reads the table, source and job documents and picks the local or remote
 * path by host type; a full load first deletes the HDFS target and the table's catalog. The local
 * path walks directories through copyFiles, skipping hidden, excluded and CRC32-unchanged files,
 * while the remote path hands the work to SFTPFileCrawler and copies its counters back. The
 * instance counters feed both the failure threshold and the post-job metrics, and postJob then
 * runs the event hook, records metrics and reports success or failure to Governor.
 */
package milerix.discovery.filecrawler.unstructured;

import com.google.common.base.Throwables;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.eventhook.EventHookUtil;
import milerix.discovery.utils.QueryUtils;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.Governor;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.hadoop.hdfs.HDFSUtils;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.mongodb.store;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;
import milerix.tools.utils.IngestionFileSystemUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UfiTableCrawler {
	private static final Logger LOGGER = LoggerFactory.getLogger(UfiTableCrawler.class.getName());
	private String jobId;
	private String jobType;
	private String sourceId;
	/**
	 * Used for instance-level insert and update calls; lookups and counts go through static store
	 * methods instead.
	 */
	private store mongoStore;
	private boolean isFullLoad;
	private String sourceBasePath;
	/**
	 * Counters start at zero in the constructor and are never reset, so they accumulate over every
	 * crawl this instance performs.
	 */
	private long numTotalFiles;
	private long numFilesUpdated;
	private long numFilesIngested;
	private long numFilesFailed;
	private DBObject tableObj;
	private DBObject sourceObj;
	private DBObject jobObj;

	public UfiTableCrawler(String jobId, String jobType, String sourceId, DBObject sourceObj, DBObject jobObj, DBObject tableObj,
			boolean isFullLoad, String sourceBasePath) {
		this.jobId = jobId;
		this.jobType = jobType;
		this.sourceId = sourceId;
		this.isFullLoad = isFullLoad;
		this.sourceBasePath = sourceBasePath;
		this.mongoStore = new store("");
		this.sourceObj = sourceObj;
		this.jobObj = jobObj;
		this.numTotalFiles = 0L;
		this.numFilesIngested = 0L;
		this.numFilesUpdated = 0L;
		this.numFilesFailed = 0L;
		this.tableObj = tableObj;
	}

	/**
	 * Records the start time and pre-job metrics before dispatching, so even a crawl that later
	 * fails has its start recorded. Returns the status from the chosen crawl path; an unrecognised
	 * host type is written to the job summary and thrown as IWException.
	 */
	public boolean crawlTable() throws IOException {
		LOGGER.debug("starting crawl for table.");
		Date startTime = new Date();
		String hdfsPath = (String) tableObj.get("hdfs_path");
		ObjectId tableId = (ObjectId) tableObj.get("_id");
		QueryUtils.updateStartTime("table", tableId.toString(), IWUtil.getCurrentTime(), null);
		addPreJobIngestionMetrics(startTime, tableId);
		BasicDBObject confObj = (BasicDBObject) tableObj.get("ingestion_configuration");
		FileSystem fs = IngestionFileSystemUtil.getFileSystem(hdfsPath);
		DBObject connection = (DBObject) sourceObj.get("connection");
		String hostType = (String) connection.get("host_type");
		String sourceDirectoryRelativePath = confObj.getString("source_relative_path");
		// When ingest_subdirectories is absent the crawl recurses by default.
		boolean recursive = confObj.getBoolean("ingest_subdirectories", true);
		if (recursive) {
			LOGGER.info("Recursive flag is set, will be copying recursively");
		}
		// Plain string concatenation, so the separator between base path and relative path must
		// already be present in one of the two values.
		String sourceDirectoryAbsolutePath = sourceBasePath + sourceDirectoryRelativePath;
		LOGGER.debug("source Dir path:" + sourceDirectoryAbsolutePath);
		if (hostType.equalsIgnoreCase("remote"))
			return crawlRemote(startTime, hdfsPath, tableId, fs, recursive, sourceDirectoryAbsolutePath,
					sourceDirectoryRelativePath);
		if (hostType.equalsIgnoreCase("local_fs"))
			return crawlLocal(startTime, hdfsPath, tableId, fs, recursive, sourceDirectoryAbsolutePath);
		String message = "host type unknown for folder : " + sourceDirectoryAbsolutePath + ", please check configurations";
		ProgressUtil.addToJobSummary(this.jobId, this.jobType, message);
		throw new IWException(message);
	}

	/**
	 * Connection details come from the job document's params, whereas crawlTable took the host
	 * type from the source document.
	 */
	private boolean crawlRemote(Date startTime, String hdfsPath, ObjectId tableId, FileSystem fs, boolean recursive,
			String sourceDirectoryAbsolutePath, String sourceDirectoryRelativePath) throws IOException {
		// The clearing happens before the SFTP crawler is built, so it starts against an empty
		// target and catalog.
		if (this.isFullLoad)
			clearHDFSAndMongoForFullLoad(hdfsPath, tableId, fs);
		SFTPFileCrawler sftpFileCrawler = new SFTPFileCrawler(this.jobId, this.jobType, this.sourceId, "files_ingestion",
				this.tableObj, this.sourceBasePath, this.isFullLoad)
						.withCatalogUpdation("files_ingestion_audit");
		DBObject params = (DBObject) this.jobObj.get("params");
		DBObject connection = (DBObject) params.get("connection");
		String host = (String) connection.get("host");
		Integer port = Integer.valueOf(connection.get("port").toString());
		String sftpUsername = (String) connection.get("username");
		String authType = (String) connection.get("auth_type");
		String sftpPassword = null;
		String privateKeyPath = null;
		String privateKeyPassPhrase = null;
		// Remote files are staged under a per-source, per-table local path that mirrors the
		// source's relative path.
		String tempLocalPath = IWPathUtil.getSFTPStagingPath(this.sourceId, tableId.toString())
				+ sourceDirectoryRelativePath;
		BasicDBObject confObj = (BasicDBObject) this.tableObj.get("ingestion_configuration");
		String excludeFilenameRegex = null;
		if (confObj.containsField("exclude_filename_regex"))
			excludeFilenameRegex = confObj.getString("exclude_filename_regex");
		// With password auth the stored value is passed through IWUtil.decryptPassword; if no
		// password field exists, null is handed to the crawler.
		if (authType.equalsIgnoreCase("password")) {
			if (connection.containsField("password")) {
				String encryptedPassword = (String) connection.get("password");
				sftpPassword = IWUtil.decryptPassword(encryptedPassword);
			}
			sftpFileCrawler.crawl(sftpUsername, host, port, sftpPassword, sourceDirectoryAbsolutePath, tempLocalPath,
					hdfsPath, Boolean.valueOf(recursive), startTime, excludeFilenameRegex);
		} else if (authType.equalsIgnoreCase("pp_key")) {
			if (connection.containsField("private_key_path"))
				privateKeyPath = (String) connection.get("private_key_path");
			// The passphrase is only Base64-decoded, using the platform default charset, before
			// being passed on.
			if (connection.containsField("private_key_passphrase")) {
				String encryptedPassword = (String) connection.get("private_key_passphrase");
				byte[] decodedBytes = Base64.decodeBase64(encryptedPassword);
				privateKeyPassPhrase = new String(decodedBytes);
			}
			sftpFileCrawler.crawl(sftpUsername, host, port, privateKeyPath, privateKeyPassPhrase,
					sourceDirectoryAbsolutePath, tempLocalPath, hdfsPath, Boolean.valueOf(recursive), startTime,
					excludeFilenameRegex);
		} else {
			// An unknown auth_type runs the post hook as failed and then throws, so no post-job
			// metrics or Governor report are made.
			postHook(false);
			throw new AssertionError("auth_type does not match any option enterd by user");
		}
		// Per-table failure percentage, defaulting to 0.0, which makes a single failed file exceed
		// the limit.
		double ufiMaxFailPercentage = IngestionConfig.getDoubleFromTable(
				IngestionGlobalParams.getJobObject(), tableId.toString(),
				"ufi_max_failure_percentage_per_table", 0.0);
		// Example: 5.0 percent of 40 files gives 2.0, truncated to 2 at the comparison, so 3 or
		// more failures mark the table as failed.
		Double failureLimit = Double.valueOf(ufiMaxFailPercentage * sftpFileCrawler.getNumTotalFilesToIngest() / 100.0D);
		boolean failureLimitExceeded = (sftpFileCrawler.getNumFilesFailed() > failureLimit.longValue());
		// Copied into this instance so addPostJobIngestionMetrics reports the SFTP crawler's
		// numbers.
		this.numFilesIngested = sftpFileCrawler.getNumFilesIngested();
		this.numFilesUpdated = sftpFileCrawler.getNumFilesUpdated();
		this.numFilesFailed = sftpFileCrawler.getNumFilesFailed();
		return postJob(startTime, tableId, failureLimitExceeded);
	}

	/**
	 * The failure flag alone chooses the metrics and Governor branch; a failing post hook can turn
	 * the returned status false but still leaves the success branch in place.
	 */
	private boolean postJob(Date startTime, ObjectId tableId, boolean failure) {
		boolean jobStatus = true;
		if (failure)
			jobStatus = false;
		jobStatus = postHook(jobStatus);
		if (failure) {
			addPostJobIngestionMetrics(startTime, tableId, false);
			tableCrawlFailed(tableId);
			return jobStatus;
		}
		addPostJobIngestionMetrics(startTime, tableId, true);
		tableCrawlSucceeded(tableId);
		return jobStatus;
	}

	/**
	 * Runs the table's event hook with the current status; the result can only turn true into
	 * false, and only when FAIL_JOB_ON_POST_HOOK_FAILURE is set.
	 */
	private boolean postHook(boolean jobStatus) {
		Boolean eventHookStatus = EventHookUtil.runEventHook(this.tableObj, this.jobId,
				jobStatus);
		if (IWConstants.FAIL_JOB_ON_POST_HOOK_FAILURE && !eventHookStatus.booleanValue())
			jobStatus = false;
		return jobStatus;
	}

	/**
	 * Existence and permission checks run before any full-load clearing, so a missing or
	 * unreadable folder leaves earlier HDFS data and catalog entries untouched. These early exits
	 * report failure to Governor and the hook but record no post-job metrics.
	 */
	private boolean crawlLocal(Date startTime, String hdfsPath, ObjectId tableId, FileSystem fs, boolean recursive,
			String sourceDirectoryAbsolutePath) throws IOException {
		File sourceDirectory = new File(sourceDirectoryAbsolutePath);
		ProgressUtil.addToJobSummary(this.jobId, this.jobType, "Crawling folder:  " + sourceDirectory.getAbsolutePath());
		if (!sourceDirectory.exists()) {
			String message = "Source directory " + sourceDirectory.getAbsolutePath() + " does not exist. Failing the job.";
			ProgressUtil.addToJobSummary(this.jobId, this.jobType, message);
			tableCrawlFailed(tableId);
			postHook(false);
			return false;
		}
		if (!sourceDirectory.canRead() || !sourceDirectory.canExecute()) {
			ProgressUtil.addToJobSummary(this.jobId, this.jobType,
					"Do not have permissions on the folder: " + sourceDirectory.getAbsolutePath()
							+ ", please make sure that appropriate permissions are given.");
			tableCrawlFailed(tableId);
			postHook(false);
			return false;
		}
		if (this.isFullLoad)
			clearHDFSAndMongoForFullLoad(hdfsPath, tableId, fs);
		copyFiles(sourceDirectory, hdfsPath, fs, recursive, "files_ingestion", "files_ingestion_audit");
		double ufiMaxFailPercentage = IngestionConfig.getDoubleFromTable(
				IngestionGlobalParams.getJobObject(), tableId.toString(),
				"ufi_max_failure_percentage_per_table", 0.0);
		// Uses numTotalFiles as counted by copyFiles, which includes unreadable and unchanged
		// files.
		Double failureLimit = Double.valueOf(ufiMaxFailPercentage * this.numTotalFiles / 100.0D);
		boolean failureLimitExceeded = (this.numFilesFailed > failureLimit.longValue());
		return postJob(startTime, tableId, failureLimitExceeded);
	}

	/**
	 * Reuses the catalog document found during the crawl, overwriting job, size, time, status "U"
	 * and the new checksum, then replaces the document matched by its _id and adds an audit row.
	 */
	private void updateMongoForModifiedFile(File aFile, FileStatus fileStatus, ObjectId tableId,
			BasicDBObject unstructuredFileObj, Date copyDate, Long checksum, String collectionName,
			String auditCollectionName) {
		unstructuredFileObj.put("jobId", new ObjectId(this.jobId));
		unstructuredFileObj.put("fileSize", Long.valueOf(fileStatus.getLen()));
		unstructuredFileObj.put("ingestedAt", copyDate);
		unstructuredFileObj.put("statusFlag", "U");
		unstructuredFileObj.put("checksum", checksum);
		ObjectId unstructuredFileObjId = unstructuredFileObj.getObjectId("_id");
		BasicDBObject queryObj = new BasicDBObject();
		queryObj.put("_id", unstructuredFileObjId);
		this.mongoStore.update(collectionName, unstructuredFileObj, queryObj);
		updateMongoForAudit(fileStatus, tableId, unstructuredFileObjId, "U", auditCollectionName);
	}

	/**
	 * sourceFilePath is stored with the base path removed, in the same form copyFiles queries by,
	 * so later incremental runs find this entry and compare checksums.
	 */
	private void updateMongoForNewFile(File sourceFile, FileStatus destinationfile, ObjectId tableId, Date copyDate,
			Long checksum, String collectionName, String auditCollectionName) {
		BasicDBObject unstructuredFileObj = new BasicDBObject();
		unstructuredFileObj.put("tableId", tableId);
		unstructuredFileObj.put("sourceId", new ObjectId(this.sourceId));
		unstructuredFileObj.put("jobId", new ObjectId(this.jobId));
		unstructuredFileObj.put("sourceFilePath", sourceFile.getPath().replaceFirst(this.sourceBasePath, ""));
		unstructuredFileObj.put("sourceFileName", sourceFile.getName());
		unstructuredFileObj.put("destinationFileName", destinationfile.getPath().getName());
		unstructuredFileObj.put("ingestedAt", copyDate);
		unstructuredFileObj.put("fileSize", Long.valueOf(destinationfile.getLen()));
		unstructuredFileObj.put("statusFlag", "I");
		unstructuredFileObj.put("hdfsPath", destinationfile.getPath().toString());
		unstructuredFileObj.put("checksum", checksum);
		ObjectId unstructuredFileObjId = this.mongoStore.insert(collectionName, unstructuredFileObj);
		updateMongoForAudit(destinationfile, tableId, unstructuredFileObjId, "I", auditCollectionName);
	}

	/**
	 * One audit row per successful copy; its ingestedAt is the time of this insert, not the copy
	 * time kept on the catalog entry.
	 */
	private void updateMongoForAudit(FileStatus fileStatus, ObjectId tableId, ObjectId unstructuredFileObjId,
			String statusFlag, String auditCollectionName) {
		BasicDBObject unstructuredFileAuditObj = new BasicDBObject();
		unstructuredFileAuditObj.put("fileId", unstructuredFileObjId);
		unstructuredFileAuditObj.put("jobId", new ObjectId(this.jobId));
		unstructuredFileAuditObj.put("tableId", tableId);
		unstructuredFileAuditObj.put("ingestedAt", new Date());
		unstructuredFileAuditObj.put("fileSize", Long.valueOf(fileStatus.getLen()));
		unstructuredFileAuditObj.put("statusFlag", statusFlag);
		this.mongoStore.insert(auditCollectionName, unstructuredFileAuditObj);
	}

	/**
	 * Walks one directory level, recursing into subdirectories when asked, with all levels sharing
	 * the instance counters. An unreadable directory is only noted in the job summary; the listing
	 * is still attempted.
	 */
	public void copyFiles(File directory, String targetPath, FileSystem fs, boolean recursive, String collectionName,
			String auditCollectionName) throws IOException {
		if (!directory.canRead() || !directory.canExecute())
			ProgressUtil.addToJobSummary(this.jobId, this.jobType,
					"Do not have permissions on the folder:" + directory.getAbsolutePath()
							+ ", please make sure that appropriate permissions are given.");
		// The target directory is created before listing, so it exists even when the source
		// directory turns out empty.
		HDFSUtils.mkdirs(targetPath);
		File[] directoryFiles = directory.listFiles();
		// listFiles returns null when the path is not a directory or cannot be listed; nothing is
		// copied then.
		if (directoryFiles == null) {
			return;
		}
		BasicDBObject confObj = (BasicDBObject) this.tableObj.get("ingestion_configuration");
		String excludeFilenameRegex = null;
		if (confObj.containsField("exclude_filename_regex"))
			excludeFilenameRegex = confObj.getString("exclude_filename_regex");
		LOGGER.debug("copying files of the directory :" + directory.getAbsolutePath());
		for (File aFile : directoryFiles) {
			LOGGER.debug("processing file :" + aFile.getName());
			DBObject queryObj = new BasicDBObject();
			queryObj.put("tableId", this.tableObj.get("_id"));
			queryObj.put("sourceFilePath", aFile.getPath().replaceFirst(this.sourceBasePath, ""));
			BasicDBObject unstructedFileObj = null;
			Long checksum = null;
			// On a full load the lookup is skipped, because the catalog was cleared, so every file
			// is treated as new.
			if (!this.isFullLoad) {
				unstructedFileObj = (BasicDBObject) store.findOne(collectionName, queryObj);
				if (unstructedFileObj != null) {
					checksum = unstructedFileObj.getLong("checksum");
					LOGGER.debug("found file " + aFile.getName() + " was ingested at" + checksum);
				}
			}
			// Read for every entry; defaults to skipping names that begin with a dot.
			boolean shouldIngestHiddenFiles = IngestionConfig.getBooleanFromTable(
					IngestionGlobalParams.getJobObject(), this.tableObj.get("_id").toString(),
					"ufi_ingest_hidden_files", false);
			// The hidden and regex checks also apply to directories, so a matching directory's
			// whole subtree is skipped.
			if (!shouldIngestHiddenFiles && aFile.getName().startsWith("."))
				continue;
			if (excludeName(aFile, excludeFilenameRegex))
				continue;
			if (!aFile.isDirectory()) {
				// Counted before the readability check, so unreadable files count toward the total
				// and toward failures.
				this.numTotalFiles++;
				if (!aFile.canRead()) {
					ProgressUtil.addToJobSummary(this.jobId, this.jobType,
							"Do not have permission to read file :" + aFile.getAbsolutePath());
					this.numFilesFailed++;
					continue;
				}
				// CRC32 over the whole local file is computed on every run, also for files that
				// turn out unchanged.
				Long newChecksum = Long.valueOf(FileUtils.checksumCRC32(aFile));
				// unchanged files are skipped
				if (checksum != null && checksum.equals(newChecksum))
					continue;
				if (checksum != null) {
					LOGGER.info("reingesting file " + aFile.getName() + ", the checksum has changed ");
				} else {
					LOGGER.info("ingesting file " + aFile.getName());
				}
				boolean isCopySuccessful = false;
				// Colons are removed from the destination file name; subdirectory names passed to
				// the recursive call keep theirs.
				String fullTargetPath = targetPath + "/" + aFile.getName().replace(":", "");
				String fullSourcePath = aFile.getAbsolutePath();
				Date copyDate = null;
				// Makes up to NUM_UFI_RETRIES plus one attempts with no delay between them, for
				// example three attempts when the constant is 2. A failure is counted and reported
				// only after the last attempt.
				for (int retryCounter = 0; !isCopySuccessful
						&& retryCounter <= IWConstants.NUM_UFI_RETRIES; retryCounter++) {
					try {
						// Reset on each attempt, so it holds the start time of the attempt that
						// succeeded.
						copyDate = new Date();
						// The false argument keeps the local source file after copying.
						fs.copyFromLocalFile(false, new Path(fullSourcePath), new Path(fullTargetPath));
						isCopySuccessful = true;
					} catch (Exception e) {
						e.printStackTrace();
						if (retryCounter == IWConstants.NUM_UFI_RETRIES) {
							LOGGER.error("got error while copying file: " + aFile.getName() + ", cause : "
									+ Throwables.getStackTraceAsString(e));
							ProgressUtil.addToJobSummary(this.jobId, this.jobType,
									"Could not copy file: " + aFile.getAbsolutePath());
							this.numFilesFailed++;
						}
					}
				}
				if (isCopySuccessful) {
					// The catalog size is taken from the HDFS copy rather than the local file.
					FileStatus fileStatus = fs.getFileStatus(new Path(fullTargetPath));
					// An existing catalog entry means the checksum changed, so the file counts as
					// updated rather than newly ingested.
					if (unstructedFileObj != null) {
						this.numFilesUpdated++;
						ProgressUtil.addToJobSummary(this.jobId, this.jobType,
								"Updated file:" + aFile.getAbsolutePath());
						updateMongoForModifiedFile(aFile, fileStatus, (ObjectId) this.tableObj.get("_id"),
								unstructedFileObj, copyDate, newChecksum, collectionName, auditCollectionName);
						continue;
					}
					this.numFilesIngested++;
					ProgressUtil.addToJobSummary(this.jobId, this.jobType,
							"Ingested file:" + aFile.getAbsolutePath());
					updateMongoForNewFile(aFile, fileStatus, (ObjectId) this.tableObj.get("_id"), copyDate,
							newChecksum, collectionName, auditCollectionName);
				}

				continue;
			}
			if (recursive)
				copyFiles(aFile, targetPath + "/" + aFile.getName(), fs, recursive, collectionName,
						auditCollectionName);
		}
	}

	/**
	 * matches() requires the whole file name to match: ".*\\.tmp" excludes "a.tmp" but not
	 * "a.tmp.bak". The pattern is compiled again on every call.
	 */
	private boolean excludeName(File aFile, String excludeFilenameRegex) {
		if (excludeFilenameRegex == null)
			return false;
		return Pattern.compile(excludeFilenameRegex).matcher(aFile.getName()).matches();
	}

	/**
	 * Marks the run as cdc or full-load together with the matching start-time key.
	 */
	private void addPreJobIngestionMetrics(Date startTime, ObjectId tableId) {
		Map<String, Object> map = new HashMap<>();
		map.put("source_id", new ObjectId(this.sourceId));
		if (!this.isFullLoad) {
			map.put("ingest_type", "cdc");
			map.put("cdc_start_time", startTime);
		} else {
			map.put("ingest_type", "full-load");
			map.put("full_load_start_time", startTime);
		}
		IWUtil.recordIngestMetrics(this.jobId, tableId.toString(), map);
	}

	private void addPostJobIngestionMetrics(Date startTime, ObjectId tableId, boolean status) {
		Map<String, Object> map = new HashMap<>();
		long time = System.currentTimeMillis();
		Date endTime = new Date(time);
		map.put("ingest_status", Boolean.valueOf(status));
		long totalRecords = 0L;
		// Counts every catalog entry for the table, including files from earlier runs, not only
		// this job's.
		totalRecords = getTotalRecords(tableId);
		ProgressUtil.addToJobSummary(this.jobId, this.jobType, "New Files: " + this.numFilesIngested);
		ProgressUtil.addToJobSummary(this.jobId, this.jobType, "Updated Files : " + this.numFilesUpdated);
		ProgressUtil.addToJobSummary(this.jobId, this.jobType, "Failed Files : " + this.numFilesFailed);
		ProgressUtil.addToJobSummary(this.jobId, this.jobType, "Total Files in the target : " + totalRecords);
		map.put("records_inserted", Long.valueOf(this.numFilesIngested));
		map.put("records_updated", Long.valueOf(this.numFilesUpdated));
		if (this.isFullLoad) {
			map.put("full_load_end_time", endTime);
			// The row count passed on is the number of newly ingested files; updated files are not
			// added.
			IWUtil.updateMongoRowCount(tableId.toString(), this.jobId, IWJob.JOB_TYPE.CRAWL.name(),
					this.numFilesIngested, true);
		} else {
			map.put("cdc_end_time", endTime);
			IWUtil.updateMongoRowCount(tableId.toString(), this.jobId, IWJob.JOB_TYPE.CRAWL.name(),
					this.numFilesIngested, false);
		}
		map.put("total_records_in_target", Long.valueOf(totalRecords));
		// Whole seconds by integer division: a 1999 ms run records 1.
		map.put("ingest_duration", Long.valueOf((time - startTime.getTime()) / 1000L));
		IWUtil.recordIngestMetrics(this.jobId, tableId.toString(), map);
	}

	private long getTotalRecords(ObjectId tableId) {
		BasicDBObject queryObj = new BasicDBObject();
		queryObj.put("tableId", tableId);
		// Always queries files_ingestion, the same collection name both crawl paths pass in.
		return store.count("files_ingestion", queryObj);
	}

	/**
	 * HDFS data is deleted before the catalog is cleared.
	 */
	private void clearHDFSAndMongoForFullLoad(String hdfsPath, ObjectId tableId, FileSystem fs) throws IOException {
		LOGGER.info("Clearing previous HDFS files..");
		HDFSUtils.delete(hdfsPath);
		LOGGER.info(" HDFS files cleared");
		IWUtil.clearMongoCatalogTable(tableId);
	}

	/**
	 * Full loads and incremental fetches report to different Governor calls.
	 */
	private void tableCrawlSucceeded(ObjectId tableId) {
		LOGGER.debug(
				IWUtil.formatLogMessage("table crawl successful for {} ", tableId.toHexString(), "tables"));
		if (this.isFullLoad) {
			Governor.tableCrawlCompleted(this.jobId, tableId.toString());
		} else {
			Governor.tableDeltaFetchCompleted(this.jobId, tableId.toString());
		}
	}

	private void tableCrawlFailed(ObjectId tableId) {
		LOGGER.debug(
				IWUtil.formatLogMessage("table crawl failed for {} ", tableId.toHexString(), "tables"));
		if (this.isFullLoad) {
			// The job type passed to Governor comes from the global job object, not from this
			// instance's jobType field.
			Governor.tableCrawlFailed(this.jobId, tableId.toString(),
					IngestionGlobalParams.getJobObject().get("jobType").toString());
		} else
			Governor.tableDeltaFetchFailed(this.jobId, tableId.toString(),
					IngestionGlobalParams.getJobObject().get("jobType").toString());
	}

	/**
	 * These counters hold meaningful values only after crawlTable has run.
	 */
	public long getNumFilesUpdated() {
		return this.numFilesUpdated;
	}

	public long getNumFilesIngested() {
		return this.numFilesIngested;
	}

	public long getNumFilesFailed() {
		return this.numFilesFailed;
	}
}
