/*
 * Adapts DistributedLock to the LockManager contract. The constructor derives a base path and a
 * lock name from namespace, database, table and partitions, using a LockNodeCreator class loaded
 * by the name in IWConstants.lockNodeCreator. It then builds one DistributedLock on the shared
 * singleton client, labelled with the constructing thread's id. lock() and unlock() delegate to it
 * with logging around each call.
 */
package milerix.tools.zookeeper;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConstants;
import milerix.tools.lock.LockManager;
import milerix.tools.lock.PartitionInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooKeeper;

public class ZKLockManager extends LockManager{

	public static final Logger LOG = Logger.getLogger(ZKLockManager.class);
	private String zkNameSpace;
	private String hiveDbName;
	private String table;
	private List<PartitionInfo> partitionKeyValues;
	/**
	 * Built once in the constructor; every lock/unlock on this manager goes through it and its
	 * single lockPath.
	 */
	private DistributedLock zkLock;
	private ZooKeeper zkClient;

	public ZKLockManager(String zkNameSpace, String hiveDbName, String table,
			List<PartitionInfo> partitionKeyValues){
		// An empty prefix leaves the lock name exactly as the creator returns it.
		this(zkNameSpace, hiveDbName, table, partitionKeyValues, "");
	}
	
	public ZKLockManager(String zkNameSpace, String hiveDbName, String table,
			List<PartitionInfo> partitionKeyValues, String lockNamePrefix){
		// The client and the naming fields are assigned before getZookeeperLock, which reads them
		// all.
		this.zkClient = SingletonZKClient.INSTANCE.getClient();
		this.zkNameSpace = zkNameSpace;
		this.hiveDbName = hiveDbName;
		this.table = table;
		this.partitionKeyValues = partitionKeyValues;
		this.zkLock = getZookeeperLock(lockNamePrefix);
	}

	private DistributedLock getZookeeperLock(String lockNamePrefix) {
		try {
			// newInstance needs an accessible no-argument constructor, and the cast fails unless
			// the named class is a LockNodeCreator.
			LockNodeCreator lockNodeCreator = (LockNodeCreator) getClassByName(
					IWConstants.lockNodeCreator).newInstance();
			// With LockNodeCreator configured, the inputs of lockTest produce
			// "/hive_zookeeper_namespace/hierarchy_partition_test/full_ingestion_city/der_column=09/city_dummy=A".
			String lockBasePath = lockNodeCreator.getBaseNodePath(
					zkNameSpace, hiveDbName, table, partitionKeyValues);
			String lockName = getLockName(lockNodeCreator);
			// The prefix comes before the creator's name, so "Process 3" gives children such as
			// "Process 3LOCK-EXCLUSIVE-0000000007".
			return new DistributedLock(zkClient, lockBasePath, 
					lockNamePrefix + lockName, Thread.currentThread().getId() + "");
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private String getLockName(LockNodeCreator lockNodeCreator) {
		return lockNodeCreator.getLockName(zkNameSpace, hiveDbName, table, partitionKeyValues);
	}

	private Class<?> getClassByName(String name) {
		// Uses the context loader so that classes visible to the current thread's loader can be
		// resolved; true also initializes the class.
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		Class<?> clazz = null;
		try {
			clazz = Class.forName(name, true, classLoader);
		} catch (ClassNotFoundException e) {
			throw new IWException(e);
		}
		return clazz;
	}

	@Override
	public void lock() {
		LOG.info("Acquiring lock " + this.toString());
		zkLock.lock();
		LOG.info("Acquired lock " + this.toString());
	}

	@Override
	public void unlock() {
		LOG.info("Releasing lock " + this.toString());
		// Valid only after a successful lock() on this manager.
		zkLock.unlock();
		LOG.info("Released lock " + this.toString());
	}

	public static void main(String[] args) throws IOException,
	KeeperException, InterruptedException {
		lockTest();
	}

	private static void parallelLockTest() throws IOException,
	InterruptedException {
		List<PartitionInfo> partitionKeyValues = new ArrayList<>();
		partitionKeyValues.add(new PartitionInfo("der_column", "09", "string"));
		partitionKeyValues.add(new PartitionInfo("city_dummy", "A", "string"));
		try {
			// Creates 2000 managers with distinct prefixes that contend concurrently on the same
			// base path.
			for (int i = 0; i < 2000; i++) {
				final ZKLockManager lock =
						new ZKLockManager(
								"hive_zookeeper_namespace",
								"hierarchy_partition_test",
								"full_ingestion_city",
								partitionKeyValues,
								"Process " + i);
				Thread t = new Thread(new Runnable() {
					public void run() {
						lock.lock();
						lock.unlock();
					}
				});
				t.start();
			}
		} finally {
			System.out.println("Closing zk client...");
		}
	}

	private static void lockTest() throws IOException,
	InterruptedException {
		List<PartitionInfo> partitionKeyValues = new ArrayList<>();
		partitionKeyValues.add(new PartitionInfo("der_column", "09", "string"));
		partitionKeyValues.add(new PartitionInfo("city_dummy", "A", "string"));
		ZKLockManager lock =
				new ZKLockManager("hive_zookeeper_namespace",
						"hierarchy_partition_test",
						"full_ingestion_city",
						partitionKeyValues,
						"");
		lock.lock();
		// Holds the lock for 60 seconds so contention from another process can be observed.
		Thread.sleep(60000);
		lock.unlock();
	}

	@Override
	public String toString() {
		// Used in the lock/unlock log lines; the partition list prints through its own toString.
		return "ZKLockManager [zkNameSpace=" + zkNameSpace + ", hiveDbName="
				+ hiveDbName + ", table=" + table + ", partitionKeyValues="
				+ partitionKeyValues + "]";
	}
}
