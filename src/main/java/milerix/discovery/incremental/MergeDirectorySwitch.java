/*
 * Moves staged merge output into live table directories while holding locks. call() runs
 * preSwitch, which takes the table lock, then doSwitch, then postSwitch, which releases the table
 * lock in a finally block. doSwitch first replaces each secondary-partition directory of the
 * full-crawl partition with its pre-switch copy. For each one it adjusts the stored row count and
 * deletes the CDC files listed in that directory's _STATUS file. It then merges the history
 * pre-switch directory into the history partition. The Impala flag decides which lock is real: the
 * table lock or a per-secondary-partition lock.
 */
package milerix.discovery.incremental;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.config.IWConfigManager;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.format.FormatUtils;
import milerix.tools.hadoop.hdfs.HDFSUtils;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.lock.DummyLockManager;
import milerix.tools.lock.HiveLockManagerFactory;
import milerix.tools.lock.LOCKMANAGERNAME;
import milerix.tools.lock.LockManager;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.utils.IWUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public class MergeDirectorySwitch implements Callable<Boolean> {
	 
	public final static Logger LOG = Logger.getLogger(MergeDirectorySwitch.class);
	/**
	 * mergePreSwitch is the staging parent whose child directories are moved. The full-crawl and
	 * CDC paths are parents under which same-named children are targeted.
	 */
	Path                      corresPondingFullCrawlPartition, correspondingCDCPartition, mergePreSwitch;
	final String              jobID, jobType;
	final ObjectId            sourceId;
	final DBObject            sourceObject;
	final String               hiveDBName;
	final ObjectId            tableId;
	final DBObject            tableObject;
	final String              tableName;
	boolean                   hasPrimaryPartitions;
	final List<String>        partitionCols;
	final String              naturalKeysJoined;
	final ArrayList<String>   newPrimaryPartitionNames;
	final ProgressUtil        progressUtil;
	final LockManager              hiveLockManager;
	final TypeInfo            typeInfo;
	private FileSystem        fs;
	private Path			  correspondingHistoryPartition, corresPondingHistoryPreSwitchPartition;
	private boolean           impalaSupport;
	private String            lockManager;
	private FormatUtils 	  formatUtils;
	
	
	public MergeDirectorySwitch(Path sourcePreSwitch,
			                    Path corresPondingFullCrawlPartition,
			                    Path correspondingCDCPartition,
			                    Path correspondingHistoryPartition,
			                    Path corresPondingHistoryPreSwitchPartition,
			                    String jobID,
			                    String jobType,
			                    BasicDBObject sourceObj,
			                    String hiveDBName,
			                    DBObject tableObj,
			                    String tableName,
			                    boolean hasPrimaryPartitions,
			                    List<String> partitionCols,
			                    String naturalKeysJoined,
			                    ArrayList<String> newPrimaryPartitionNames,
			                    ProgressUtil progressUtil,
			                    TypeInfo hiveSchema,
			                    FileSystem fs,
			                    Set<String> pendingCDCJobIds,
			                    FormatUtils formatUtils) {
		this.corresPondingFullCrawlPartition = corresPondingFullCrawlPartition;
		this.correspondingCDCPartition = correspondingCDCPartition;
		this.correspondingHistoryPartition = correspondingHistoryPartition;
		this.mergePreSwitch = sourcePreSwitch;
		this.corresPondingHistoryPreSwitchPartition = corresPondingHistoryPreSwitchPartition;
		this.jobID = jobID;
		this.jobType = jobType;
		this.sourceObject = sourceObj;
		this.sourceId = (ObjectId) sourceObj.get("_id");
		this.hiveDBName = hiveDBName;
		this.tableObject = tableObj;
		this.tableId = (ObjectId) tableObj.get("_id");
		this.tableName = tableName;
		this.hasPrimaryPartitions = hasPrimaryPartitions;
		// Both partition lists are copied, so later changes to the caller's lists do not alter the
		// lock partition info built here or in getSecondaryPartitionLock.
		this.partitionCols = new ArrayList<>(partitionCols);
		this.naturalKeysJoined = naturalKeysJoined;
		this.newPrimaryPartitionNames = new ArrayList<>(newPrimaryPartitionNames);
		this.progressUtil = progressUtil;
		this.fs = fs;
		this.typeInfo = hiveSchema;
		this.impalaSupport = IWConfigManager.isClouderaImpalaSupportEnabled();
		this.formatUtils = formatUtils;
		DBObject jobObject = IngestionGlobalParams.getJobObject();
		// The per-table LOCK_MANAGER setting, defaulting to "HIVE_JDBC", picks the implementation
		// for both the table lock and the Impala secondary-partition lock.
		this.lockManager = IngestionConfig.getStringFromTable(jobObject, tableId.toString(), "LOCK_MANAGER",
				"HIVE_JDBC");
		// Without Impala support the table lock is real and getSecondaryPartitionLock returns
		// dummies. With it, the table lock is a dummy and real locking moves to each secondary
		// partition.
		if (!impalaSupport)
			this.hiveLockManager = HiveLockManagerFactory.getLockManager(tableObject, sourceObject,
					MergeUtils.getPartitionInfo(partitionCols, newPrimaryPartitionNames, typeInfo), lockManager);
		else 
			this.hiveLockManager = new DummyLockManager();
	}
	
	@Override
	public Boolean call() throws Exception {
		// preSwitch takes the lock before any move, and postSwitch releases it after both
		// switches have returned or thrown.
		if (preSwitch()) {
			try {
				if (doSwitch()) {
					return true;
				}
			} finally {
				postSwitch();
			}
		}
		return false;
	}
	
	/**
	 * If lock() throws, call exits before the try block, so no directory is moved and postSwitch
	 * is not run for a lock never taken.
	 */
	private boolean preSwitch() {
		LOG.info("pre switch "+ this.toString());
		hiveLockManager.lock();
		return true;
	}
	
	private boolean doSwitch() throws FileNotFoundException, IOException{
		LOG.info("switching current " + this.toString());
		switchCurrent();
		LOG.info("switching history " + this.toString());
		switchHistory();
		return true;
	}
	
	/**
	 * Runs only after switchCurrent completes, so an exception in the current switch leaves the
	 * history partition untouched.
	 */
	private void switchHistory() throws FileNotFoundException, IOException {
		HDFSUtils.recusriveDirMerge(corresPondingHistoryPreSwitchPartition, correspondingHistoryPartition, fs, "", jobID, jobType);
	}

	private void switchCurrent() throws FileNotFoundException, IOException {
		// Only directories in the staging path are switched; plain files there are skipped.
		FileStatus[] preSwitchSecondaryPartitions = fs.listStatus(mergePreSwitch);
		for (FileStatus fileStatus : preSwitchSecondaryPartitions) {
			if (fileStatus.isDirectory()) {
				Path preSwitchSecondaryPartition = fileStatus.getPath();
				// Targets share the staging child's name, for example staging child "s1" maps to
				// fullCrawl/s1 and cdc/s1.
				Path correspondingMergedSecondaryPartition = new Path(corresPondingFullCrawlPartition.toString() + "/" + preSwitchSecondaryPartition.getName());
				Path correspondingCdcSecondaryPartition = new Path(correspondingCDCPartition.toString() + "/" +
						preSwitchSecondaryPartition.getName());
				// This directory lock always uses HIVE_ZK with an "IW-<child name>-" prefix,
				// whatever LOCK_MANAGER is configured.
				LockManager dirLockManager = HiveLockManagerFactory.getLockManager(tableObject, sourceObject,
						MergeUtils.getPartitionInfo(partitionCols, newPrimaryPartitionNames, typeInfo),
						LOCKMANAGERNAME.HIVE_ZK.name(), "IW-" + preSwitchSecondaryPartition.getName() + "-");
				// Locks are taken secondary partition first, then directory, and the nested
				// finally blocks release them in reverse order.
				LockManager secPartitionLock = getSecondaryPartitionLock(correspondingMergedSecondaryPartition.getName());
                secondaryPartitionLock(secPartitionLock);
				try {
				// row count change caused by replacing the merged partition with the pre-switch one
				long beforeCount = formatUtils.getDirRecCount(correspondingMergedSecondaryPartition, fs);
				long afterCount = formatUtils.getDirRecCount(preSwitchSecondaryPartition, fs);
				long contribution = afterCount - beforeCount;
				LOG.info("Moving " + preSwitchSecondaryPartition.toString() + " to " + correspondingMergedSecondaryPartition);
				dirLockManager.lock();
				try {
				HDFSUtils.move(preSwitchSecondaryPartition, correspondingMergedSecondaryPartition, fs);
				LOG.info("Moved " + preSwitchSecondaryPartition.toString() + " to " + correspondingMergedSecondaryPartition);
				LOG.info("Incrementing current mongo rowcount for table " + tableName +" by " + contribution);
				// The row count is updated only after the move succeeded and while the directory
				// lock is held. It is recorded under the CRAWL job type, not the jobType field.
				IWUtil.updateMongoRowCount(this.tableId.toString(), tableName, IWJob.JOB_TYPE.CRAWL.name(), contribution, false);
				// Lines of _STATUS name prefixes: files in the CDC secondary partition starting
				// with any of them are deleted. The HashSet drops duplicate lines.
				Path statusFile = new Path(correspondingCdcSecondaryPartition.toString() + "/" + "_STATUS");
				if (fs.exists(statusFile)) {
					List<Path> toDelete = MergeUtils.getFilesStartingWith(correspondingCdcSecondaryPartition, new HashSet(HDFSUtils.readLines(fs, statusFile)), fs);
					// _STATUS is added last, so it is deleted only after all the files it lists.
					toDelete.add(statusFile);
					deleteCDCFilesForSwitched(toDelete, fs);
				}
				} finally {
					dirLockManager.unlock();
				}
				} finally {
					secondaryPartitionUnLock(secPartitionLock);
				}
			}
		}
	}

	/**
	 * Appends "ziw_sec_p" with the secondary partition's name to the primary partition columns and
	 * values, so the lock covers that one secondary partition.
	 */
	private LockManager getSecondaryPartitionLock(String secondaryPartitionName) {
		if(impalaSupport) {
			List<String> secPartitionCols = new ArrayList<>(partitionCols);
			List<String> secPartitionNames = new ArrayList<>(newPrimaryPartitionNames);
			secPartitionCols.add("ziw_sec_p");
			secPartitionNames.add(secondaryPartitionName);
			return HiveLockManagerFactory.getLockManager(tableObject, sourceObject,
					MergeUtils.getPartitionInfo(secPartitionCols, secPartitionNames, typeInfo), lockManager);
		} else {
			return new DummyLockManager();
		}
	}

	/**
	 * Thin wrappers that keep the lock and unlock calls symmetric around the per-partition try
	 * block.
	 */
	private void secondaryPartitionLock(LockManager secPartitionLock) {
		secPartitionLock.lock();
	}

	private void secondaryPartitionUnLock(LockManager secPartitionLock) {
		secPartitionLock.unlock();
	}

	/**
	 * Runs from the finally block in call. If unlock throws, that exception replaces any exception
	 * thrown by doSwitch.
	 */
	private boolean postSwitch() {
		LOG.info("post switch "+ this.toString());
		hiveLockManager.unlock();
		return true;
	}
	

	/**
	 * Deletes in list order and stops at the first failure. Because _STATUS comes last, a partial
	 * failure leaves it in place.
	 */
	private void deleteCDCFilesForSwitched(List<Path> filesToDelete,
			FileSystem fs) throws IOException {
		for(Path path : filesToDelete) {
			LOG.info("deleting " + path.toString());
			HDFSUtils.delete(path, fs);
		}
	}

	/**
	 * Used by each phase's log line to identify which partition switch is running.
	 */
	@Override
	public String toString() {
		return "MergeDirectorySwitch [corresPondingFullCrawlPartition="
				+ corresPondingFullCrawlPartition + ", correspondingCDCPartition=" + correspondingCDCPartition
				+ ", mergePreSwitch=" + mergePreSwitch + ", jobID=" + jobID
				+ ", jobType=" + jobType + ", sourceId=" + sourceId
				+ ", hiveDBName=" + hiveDBName + ", tableId=" + tableId
				+ ", tableName=" + tableName
				+ ", hasPrimaryPartitions=" + hasPrimaryPartitions
				+ ", partitionCols=" + partitionCols + ", naturalKeysJoined="
				+ naturalKeysJoined + ", newPrimaryPartitionNames="
				+ newPrimaryPartitionNames + ", typeInfo=" + typeInfo +
				", correspondingHistoryPartition=" + correspondingHistoryPartition +
				", corresPondingHistoryPreSwitchPartition=" + corresPondingHistoryPreSwitchPartition +
				"]";
	}
}
