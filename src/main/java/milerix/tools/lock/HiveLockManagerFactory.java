/*
 * Chooses the lock manager for one table from settings in the current job object. When
 * MERGE_LOCKING_ON is unset or false for the table, it returns a DummyLockManager without looking
 * at the requested name. Otherwise it gathers the ZooKeeper namespace, the Hive schema and table
 * names, the job id and the partition-encoding flag, and builds a ZooKeeper or Hive JDBC manager.
 */
package milerix.tools.lock;

import com.mongodb.DBObject;

import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.hive.HiveJDBCLockManager;
import milerix.tools.hive.HiveUtils;
import milerix.tools.utils.IWUtil;
import milerix.tools.zookeeper.ZKLockManager;

import java.io.IOException;
import java.util.List;

import org.bson.types.ObjectId;

public class HiveLockManagerFactory {

	public static LockManager getLockManager(DBObject tableObject, DBObject sourceObject,
			List<PartitionInfo> partitionInfos, String lockManager, String prefix) {
		ObjectId tableId = (ObjectId) tableObject.get("_id");
		DBObject jobObject = IngestionGlobalParams.getJobObject();
		boolean isLockingOn = IngestionConfig.getBooleanFromTable(jobObject, tableId.toString(), "MERGE_LOCKING_ON",
				false);
		// Because of this early return, an unknown lockManager name fails only when locking is on.
		if (!isLockingOn) {
			return new DummyLockManager();
		}
		String zkNameSpace = IngestionConfig.getStringFromSource(jobObject, "ZK_NAMESPACE",
				"hive_zookeeper_namespace");
		String dbName;
		try {
			dbName = HiveUtils.getHiveSchemaName(sourceObject);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		String hiveTableName = IWUtil.getHiveTableNameForTable(tableObject);
		ObjectId jobId = (ObjectId) jobObject.get("_id");
		boolean isPartitionEncoded = IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(),
				"ENCODE_PRIMARY_PARTITION", false);
		// valueOf throws IllegalArgumentException for names outside the enum, so only enum names
		// reach the checks below.
		if (LOCKMANAGERNAME.HIVE_ZK.equals(LOCKMANAGERNAME.valueOf(lockManager))) {
			return new ZKLockManager(zkNameSpace, dbName, hiveTableName, partitionInfos, prefix);
		} else if (LOCKMANAGERNAME.HIVE_JDBC.equals(LOCKMANAGERNAME.valueOf(lockManager))) {
			return new HiveJDBCLockManager(jobId.toString(), "", dbName, hiveTableName, partitionInfos,
					isPartitionEncoded);
		}
		// DUMMY is a valid enum name but matches neither branch, so it ends up here too.
		throw new RuntimeException("lock manager " + lockManager + " is unrecognized");
	}

	public static LockManager getLockManager(DBObject tableObject, DBObject sourceObject,
			List<PartitionInfo> partitionInfos, String lockManager) {
		// Same as the five-argument form with an empty prefix, which only the ZooKeeper manager
		// receives.
		return getLockManager(tableObject, sourceObject, partitionInfos, lockManager, "");
	}

}
