package milerix.tools.zookeeper;

import milerix.tools.lock.PartitionInfo;

import java.util.List;

/**
 * Builds the zookeeper lock node hierarchy path and lock name used by the
 * {@link DistributedLock} for acquiring and releasing locks.
 *
 */

public class LockNodeCreator {

	/**
	 * Partitions (der_column, 09), (city_dummy, A) with namespace ns, db d, table t give
	 * "/ns/d/t/der_column=09/city_dummy=A".
	 */
	public String getBaseNodePath(String zkNameSpace, String hiveDbName, String table,
			List<PartitionInfo> partitionKeyValues) {
		return "/" + zkNameSpace + "/" + hiveDbName + "/" + table +
				getPartitionPart(partitionKeyValues);
	}

	private String getPartitionPart(List<PartitionInfo> partitionKeyValues) {
		// A null or empty list yields the table-level path.
		if (partitionKeyValues == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for(PartitionInfo info : partitionKeyValues) {
			sb.append("/");
			sb.append(info.getColumn());
			sb.append("=");
			sb.append(info.getValue());
		}
		return sb.toString();
	}

	/**
	 * The same name is returned for any arguments. ZooKeeper appends the sequence number.
	 */
	public String getLockName(String zkNameSpace, String hiveDbName, String table,
			List<PartitionInfo> partitionKeyValues) {
		return "LOCK-EXCLUSIVE-";
	}
}
