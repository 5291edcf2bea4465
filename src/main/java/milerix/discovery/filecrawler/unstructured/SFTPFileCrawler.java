/*
 * Copies the files of one unstructured-file table from an SFTP directory into HDFS. The crawl
 * downloads every matching file into a local temporary directory while the SSH session is open,
 * closes the session, and only then copies each downloaded file into HDFS. During download each
 * file is looked up in the catalog collection, and during copy a file whose checksum matches its
 * catalog entry is skipped. Files that are copied get a catalog insert or update and, if an audit
 * collection was set, an audit record. Counters record totals, failures, inserts and updates for
 * the caller to read after the crawl.
 */
package milerix.discovery.filecrawler.unstructured;

import com.google.common.base.Throwables;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.hadoop.hdfs.HDFSUtils;
import milerix.tools.mongodb.store;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.utils.IngestionFileSystemUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies the files of one unstructured-file table from an SFTP folder into its HDFS path, through
 * a local staging folder. Like UfiTableCrawler.copyFiles it keeps the catalog and its audit in
 * MongoDB and skips files whose CRC32 checksum did not change.
 */
public class SFTPFileCrawler {
	private static final Logger LOGGER = LoggerFactory.getLogger(SFTPFileCrawler.class.getName());
	private String jobId;
	private String jobType;
	private String sourceId;
	/**
	 * Name of the MongoDB collection that holds one catalog document per ingested file of the
	 * table.
	 */
	private String catalogCollection;
	/**
	 * Stays null unless withCatalogUpdation is called; while it is null no audit records are
	 * written.
	 */
	private String auditCollection;
	private DBObject tableObj;
	private String sourceBasePath;
	/**
	 * A full load skips the catalog lookup, so every file is inserted as new even when a catalog
	 * entry exists.
	 */
	private boolean isFullLoad;
	private store mongoStore = new store("");
	/**
	 * These counters are never reset, so a second crawl on the same instance adds to the first
	 * crawl's numbers.
	 */
	private long numTotalFilesToIngest;
	private long numFilesFailed;
	private long numFilesIngested;
	private long numFilesUpdated;

	public SFTPFileCrawler(String jobId, String jobType, String sourceId, String catalogCollection, DBObject tableObj,
			String sourceBasePath, boolean isFullLoad) {
		this.jobId = jobId;
		this.jobType = jobType;
		this.sourceId = sourceId;
		this.catalogCollection = catalogCollection;
		this.tableObj = tableObj;
		this.sourceBasePath = sourceBasePath;
		this.isFullLoad = isFullLoad;
	}

	/**
	 * Returns this so the setting can be chained after the constructor.
	 */
	public SFTPFileCrawler withCatalogUpdation(String auditCollection) {
		this.auditCollection = auditCollection;
		return this;
	}

	public void crawl(String user, String host, Integer port, String password, String remoteDir, String localTemp,
			String hdfsPath, Boolean recursive, Date start, String excludeRegex) throws IOException {
		// The password variant passes null key settings; the key variant below passes a null
		// password, so the private crawl handles exactly one kind of credential.
		crawl(user, host, port, password, null, null, remoteDir, localTemp, hdfsPath, recursive, start, excludeRegex);
	}

	public void crawl(String user, String host, Integer port, String privateKeyPath, String passphrase, String remoteDir,
			String localTemp, String hdfsPath, Boolean recursive, Date start, String excludeRegex) throws IOException {
		crawl(user, host, port, null, privateKeyPath, passphrase, remoteDir, localTemp, hdfsPath, recursive, start,
				excludeRegex);
	}

	private void crawl(String user, String host, Integer port, String password, String privateKeyPath,
			String passphrase, String remoteDir, String localTemp, String hdfsPath, boolean recursive, Date start,
			String excludeRegex) throws IOException {
		Session session = null;
		ChannelSftp channel = null;
		List<FileInfoWrapper> files = new ArrayList<>();
		try {
			JSch jsch = new JSch();
			// A key is added only when a key path is given; passphrase may be null for an
			// unencrypted key.
			if (privateKeyPath != null) {
				jsch.addIdentity(privateKeyPath, passphrase);
			}
			File knownHostsFile = new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts");
			if (knownHostsFile.isFile()) {
				jsch.setKnownHosts(knownHostsFile.getAbsolutePath());
			}
			session = jsch.getSession(user, host, port);
			Properties config = new Properties();
			// With strict checking, the host key must already be in ~/.ssh/known_hosts. That file
			// is loaded only when it exists.
			config.put("StrictHostKeyChecking", "yes");
			session.setConfig(config);
			if (password != null) {
				session.setPassword(password);
			}
			session.connect();
			channel = (ChannelSftp) session.openChannel("sftp");
			channel.connect();
			LOGGER.info("connected via sftp to " + host + ", fetching " + remoteDir);
			// Downloads everything into localTemp and collects one FileInfoWrapper per fetched
			// file; the HDFS copy waits until the session is closed.
			fetch(channel, remoteDir, localTemp, "", recursive, start, excludeRegex, files);
		} catch (JSchException | SftpException e) {
			// Connection and listing failures end the crawl with an IWException; a failed download
			// of one file is handled inside fetch and does not end it.
			throw new IWException("Error while fetching files from " + host + ":" + remoteDir, e);
		} finally {
			if (channel != null) {
				channel.disconnect();
			}
			if (session != null) {
				session.disconnect();
			}
		}
		// One FileSystem for hdfsPath is shared by all the copies.
		FileSystem fs = IngestionFileSystemUtil.getFileSystem(hdfsPath);
		for (FileInfoWrapper info : files) {
			copyToHdfs(info, hdfsPath, fs);
		}
		// The local copies are deleted only after every file has been handled by copyToHdfs.
		FileUtils.deleteQuietly(new File(localTemp));
	}

	private void fetch(ChannelSftp channel, String remoteDir, String localDir, String relativeDir, boolean recursive,
			Date start, String excludeRegex, List<FileInfoWrapper> files) throws SftpException {
		// Creates the local mirror of the current remote directory before any download into it.
		new File(localDir).mkdirs();
		// The hidden-file setting is read from the per-table configuration of the global job
		// object, defaulting to false.
		boolean ingestHidden = IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(),
				tableObj.get("_id").toString(), "ufi_ingest_hidden_files", false);
		Vector<ChannelSftp.LsEntry> entries = channel.ls(remoteDir);
		for (ChannelSftp.LsEntry entry : entries) {
			String name = entry.getFilename();
			if (name.equals(".") || name.equals("..") || (!ingestHidden && name.startsWith("."))) {
				continue;
			}
			// The pattern must match the whole name, not a part of it, and it applies to
			// directories as well, so an excluded directory is never descended into.
			if (excludeRegex != null && Pattern.compile(excludeRegex).matcher(name).matches()) {
				continue;
			}
			String remotePath = remoteDir + "/" + name;
			if (entry.getAttrs().isDir()) {
				// Recursion extends both the local path and relativeDir; for remoteDir "/in" and a
				// directory "sub", files below it get relativeDir "/sub".
				if (recursive) {
					fetch(channel, remotePath, localDir + "/" + name, relativeDir + "/" + name, true, start,
							excludeRegex, files);
				}
				continue;
			}
			// Counted before the download, so a file that fails to download is counted both here
			// and in numFilesFailed.
			numTotalFilesToIngest++;
			File localFile = new File(localDir, name);
			// For sourceBasePath "/data" and remotePath "/data/sub/a.csv" this yields
			// "/sub/a.csv", the key used in the catalog.
			String relativePathFromSource = remotePath.replaceFirst(sourceBasePath, "");
			try {
				channel.get(remotePath, localFile.getAbsolutePath());
			} catch (SftpException e) {
				LOGGER.error("got error while fetching file: " + remotePath + ", cause : " + Throwables.getStackTraceAsString(e));
				ProgressUtil.addToJobSummary(jobId, jobType, "Could not fetch file: " + remotePath);
				numFilesFailed++;
				continue;
			}
			DBObject catalogObj = null;
			if (!isFullLoad) {
				BasicDBObject queryObj = new BasicDBObject("tableId", tableObj.get("_id"));
				queryObj.put("sourceFilePath", relativePathFromSource);
				catalogObj = store.findOne(catalogCollection, queryObj);
			}
			// A file with no catalog entry is marked "I" for insert, one with an entry "U" for
			// update; the found entry travels along for the checksum check.
			files.add(new FileInfoWrapper(localFile, catalogObj == null ? "I" : "U", catalogObj,
					relativePathFromSource, relativeDir, start));
		}
	}

	private void copyToHdfs(FileInfoWrapper info, String hdfsPath, FileSystem fs) throws IOException {
		File localFile = info.getFile();
		// The CRC32 of the local copy is compared with the checksum stored in the catalog.
		Long checksum = FileUtils.checksumCRC32(localFile);
		BasicDBObject catalogObj = (BasicDBObject) info.getCatalogCollectionObject();
		// An unchanged file is skipped without any copy, catalog write or counter change.
		if (catalogObj != null && checksum.equals(catalogObj.getLong("checksum"))) {
			return;
		}
		String targetDir = hdfsPath + info.getRelativeDirectoryFromTable();
		HDFSUtils.mkdirs(targetDir);
		// Colons are removed from the HDFS file name; sourceFileName keeps the original name and
		// destinationFileName the stripped one.
		Path target = new Path(targetDir + "/" + localFile.getName().replace(":", ""));
		boolean isCopySuccessful = false;
		// Allows NUM_UFI_RETRIES + 1 attempts; with 3 the counter runs 0 through 3, four tries in
		// all.
		for (int retryCounter = 0; !isCopySuccessful && retryCounter <= IWConstants.NUM_UFI_RETRIES; retryCounter++) {
			try {
				// The copy date is reset on each attempt, so it records the start of the attempt
				// that succeeded.
				info.setCopyDate(new Date());
				// false keeps the local file; it is removed later with the whole temporary
				// directory.
				fs.copyFromLocalFile(false, new Path(localFile.getAbsolutePath()), target);
				isCopySuccessful = true;
			} catch (Exception e) {
				// Only the last failed attempt is logged and counted; the method then returns
				// without touching the catalog or the audit.
				if (retryCounter == IWConstants.NUM_UFI_RETRIES) {
					LOGGER.error("got error while copying file: " + localFile.getName() + ", cause : "
							+ Throwables.getStackTraceAsString(e));
					ProgressUtil.addToJobSummary(jobId, jobType, "Could not copy file: " + info.getRelativePathFromSource());
					numFilesFailed++;
					return;
				}
			}
		}
		// Size and full path are taken from HDFS after the copy, not from the local file.
		FileStatus fileStatus = fs.getFileStatus(target);
		ObjectId fileId;
		// An existing catalog document is changed in place and written back by its _id, so fields
		// not set here keep their old values.
		if (catalogObj != null) {
			numFilesUpdated++;
			ProgressUtil.addToJobSummary(jobId, jobType, "Updated file:" + info.getRelativePathFromSource());
			catalogObj.put("jobId", new ObjectId(jobId));
			catalogObj.put("fileSize", fileStatus.getLen());
			catalogObj.put("ingestedAt", info.getCopyDate());
			catalogObj.put("statusFlag", "U");
			catalogObj.put("checksum", checksum);
			fileId = catalogObj.getObjectId("_id");
			mongoStore.update(catalogCollection, catalogObj, new BasicDBObject("_id", fileId));
		} else {
			numFilesIngested++;
			ProgressUtil.addToJobSummary(jobId, jobType, "Ingested file:" + info.getRelativePathFromSource());
			BasicDBObject fileObj = new BasicDBObject("tableId", tableObj.get("_id"));
			fileObj.put("sourceId", new ObjectId(sourceId));
			fileObj.put("jobId", new ObjectId(jobId));
			fileObj.put("sourceFilePath", info.getRelativePathFromSource());
			fileObj.put("sourceFileName", localFile.getName());
			fileObj.put("destinationFileName", target.getName());
			fileObj.put("ingestedAt", info.getCopyDate());
			fileObj.put("fileSize", fileStatus.getLen());
			fileObj.put("statusFlag", "I");
			fileObj.put("hdfsPath", fileStatus.getPath().toString());
			fileObj.put("checksum", checksum);
			// The id from the insert links the audit record to the new catalog document.
			fileId = mongoStore.insert(catalogCollection, fileObj);
		}
		if (auditCollection != null) {
			BasicDBObject auditObj = new BasicDBObject("fileId", fileId);
			auditObj.put("jobId", new ObjectId(jobId));
			auditObj.put("tableId", tableObj.get("_id"));
			// The audit time is the current time, which can be later than the copy date stored in
			// the catalog.
			auditObj.put("ingestedAt", new Date());
			auditObj.put("fileSize", fileStatus.getLen());
			auditObj.put("statusFlag", catalogObj != null ? "U" : "I");
			mongoStore.insert(auditCollection, auditObj);
		}
	}

	public long getNumTotalFilesToIngest() {
		// Valid after crawl returns; counts every non-directory file that passed the name filters.
		return numTotalFilesToIngest;
	}

	public long getNumFilesFailed() {
		return numFilesFailed;
	}

	public long getNumFilesIngested() {
		return numFilesIngested;
	}

	public long getNumFilesUpdated() {
		return numFilesUpdated;
	}
}
