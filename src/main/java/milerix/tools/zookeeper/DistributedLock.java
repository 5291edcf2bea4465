/*
 * Provides an exclusive lock built on ZooKeeper. Each lock() call ensures the base path exists,
 * creates an ephemeral sequential child under it, and blocks until that child sorts first among
 * the base path's children. unlock() deletes the child. The lockPath field is shared state: lock()
 * sets it, and unlock() or a failed lock() clears it, so unlock() relies on a successful lock()
 * before it.
 */
package milerix.tools.zookeeper;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

public class DistributedLock {

	private final static Logger LOG = Logger.getLogger(DistributedLock.class.getName());
	private final ZooKeeper zk;
	private final String lockBasePath;
	private final String lockName;
	/**
	 * Full path of the child created by the latest lock(), for example the base path plus
	 * "/LOCK-EXCLUSIVE-0000000003"; null after release or after a failed lock().
	 */
	private String lockPath;

	/**
	 * Label used only in log messages and toString.
	 */
	private String lockerProess;

	@Override
	public String toString() {
		return lockerProess;
	}

	public DistributedLock(ZooKeeper zk, String lockBasePath, String lockName, String lockerProcess){
		this.zk = zk;
		this.lockBasePath = lockBasePath;
		this.lockName = lockName;
		this.lockerProess = lockerProcess;
	}

	// Creates a lock node if not in existence and acquires a lock on it
	public void lock() {
		LOG.info(lockerProess + " trying to get lock..");
		String created = null;
		try {
			// The base path must exist first, because ZooKeeper rejects creating a child under a
			// missing parent.
			ZookeeperUtils.ensurePath(zk, ZooDefs.Ids.OPEN_ACL_UNSAFE, lockBasePath);
			// Create an EPHEMERAL_SEQUENTIAL child znode under the lock
			// base path and keep its path.
			lockPath = zk.create(lockBasePath + "/" + lockName, null,
					ZooDefs.Ids.OPEN_ACL_UNSAFE,
					CreateMode.EPHEMERAL_SEQUENTIAL);
			// Kept apart from lockPath so the catch blocks know whether there is a node to remove;
			// it stays null if create itself failed.
			created = lockPath;

			final Object lock = new Object();

			synchronized (lock) {
				while (true) {
					// Watches fire only once, so a new watcher is registered on every pass. Any
					// change to the children wakes the waiter, which then re-reads and re-sorts
					// the list.
					List<String> nodes = zk.getChildren(lockBasePath,
							new Watcher() {
								public void process(WatchedEvent event) {
									synchronized (lock) {
										lock.notifyAll();
									}
								}
							});

					// Sort children to get the lowest sequential znode.
					Collections.sort(nodes);

					// If lock path ends with the lowest znode then break the
					// loop and return lock.
					if (lockPath.endsWith(nodes.get(0))) {
						// endsWith matches the child name against the full path, for example
						// "LOCK-EXCLUSIVE-0000000001" against ".../LOCK-EXCLUSIVE-0000000001".
						LOG.info(lockerProess + " acquired lock..");
						return;
					} else {
						// This thread holds the monitor from getChildren until wait releases it,
						// and the watcher must take that monitor before it can notify, so a
						// notification cannot be lost in between.
						lock.wait();
					}
				}
			}
		} catch (KeeperException e) {
			// The child created by this call is deleted so it does not block other lockers.
			deleteCreatedNode(created);
			// Checked ZooKeeper errors are rethrown unchecked, so callers of lock() need no throws
			// clause.
			throw new RuntimeException(e);
		} catch (InterruptedException e) {
			// An interrupt during the wait or during a ZooKeeper call also removes the child this
			// call created.
			deleteCreatedNode(created);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Removes the child on a best-effort basis. Version -1 matches any version, failures are only
	 * logged so the caller still rethrows the original error, and lockPath is cleared in every
	 * case.
	 */
	private void deleteCreatedNode(String created) {
		if (created == null) {
			return;
		}
		try {
			zk.delete(created, -1);
		} catch (KeeperException e) {
			LOG.warn(lockerProess + " could not delete " + created, e);
		} catch (InterruptedException e) {
			LOG.warn(lockerProess + " could not delete " + created, e);
		}
		lockPath = null;
	}

	// Releases a lock by deleting the child znode.
	public void unlock() {
		try {
			// lockPath is cleared only after the delete succeeds, so a failed delete keeps the
			// path for another attempt.
			zk.delete(lockPath, -1);
			lockPath = null;
			LOG.info(lockerProess + " released lock..");
		} catch (KeeperException e) {
			throw new RuntimeException(e);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public static void main(String argz[]) throws IOException,
			KeeperException, InterruptedException {
		parallelLockTest();
	}

	private static void parallelLockTest() throws IOException,
	InterruptedException {
		try {
			String basePath =
					"/hive_zookeeper_namespace/hierarchy_partition_test/full_ingestion_city/der_column=09/city_dummy=A";
			String lockName = "LOCK-EXCLUSIVE-";

			LOG.info("Basepath:" + basePath);
			// Starts 200 threads, each with its own lock on the shared singleton client and the
			// same base path, so they contend and are logged by labels 1 to 200.
			for (int i = 0; i < 200; i++) {
				final DistributedLock lock =
						new DistributedLock(SingletonZKClient.INSTANCE.getClient(), basePath, lockName, (i +1) + "");
				Thread t = new Thread(new Runnable() {
					public void run() {
						lock.lock();
						lock.unlock();
					}
				});
				t.start();
			}
		} finally {
			LOG.info("Closing zk client...");
		}
	}

	/**
	 * Holds the lock for 30 seconds on a separate localhost:2181 client, so another process
	 * contending on the same path stays blocked for that time.
	 */
	private static void lockTest() throws IOException,
	InterruptedException {
		String basePath =
				"/hive_zookeeper_namespace/hierarchy_partition_test/full_ingestion_city/der_column=09/city_dummy=A";
		String lockName = "LOCK-EXCLUSIVE-";

		DistributedLock zkLock =
				new DistributedLock(ZookeeperUtils.createClient("localhost", 2181), basePath, lockName, "p1");

		LOG.info("Basepath:" + basePath);
		zkLock.lock();
		Thread.sleep(30000);
		zkLock.unlock();
	}
}
