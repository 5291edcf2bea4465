/*
 * Opens ZooKeeper sessions that are already connected when returned and creates missing node
 * paths. SingletonZKClient uses createClient for its shared session.
 */
package milerix.tools.zookeeper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.ACL;

public class ZookeeperUtils {

	private final static Logger LOG = Logger.getLogger(ZookeeperUtils.class.getName());
	private static final int SESSION_TIMEOUT_MS = 30000;

	// Creates every missing node of path as a persistent node with the given acl.
	public static void ensurePath(ZooKeeper zk, List<ACL> acl, String path)
			throws KeeperException, InterruptedException {
		StringBuilder current = new StringBuilder();
		// Splitting "/a/b" yields "", "a", "b". The empty part is skipped, so "/a" and then "/a/b"
		// are checked and created in that order.
		for (String part : path.split("/")) {
			if (part.isEmpty()) {
				continue;
			}
			current.append("/").append(part);
			if (zk.exists(current.toString(), false) == null) {
				try {
					// Nodes are created with no data.
					zk.create(current.toString(), null, acl, CreateMode.PERSISTENT);
				} catch (KeeperException.NodeExistsException e) {
					// created by another process in between
				}
			}
		}
	}

	public static ZooKeeper createClient(String host, int port) throws IOException, InterruptedException {
		return createClient(host + ":" + port);
	}

	// Returns once the session is connected.
	public static ZooKeeper createClient(String connectString) throws IOException, InterruptedException {
		final CountDownLatch connected = new CountDownLatch(1);
		ZooKeeper zk = new ZooKeeper(connectString, SESSION_TIMEOUT_MS, new Watcher() {
			public void process(WatchedEvent event) {
				if (event.getState() == Event.KeeperState.SyncConnected) {
					// Only SyncConnected releases the latch; a later count-down on reconnect is
					// harmless since the count is already zero.
					connected.countDown();
				}
			}
		});
		// Waits as long as the session timeout, 30 seconds, and closes the half-open client before
		// failing so it does not linger.
		if (!connected.await(SESSION_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
			zk.close();
			throw new IOException("Could not connect to zookeeper at " + connectString);
		}
		LOG.info("Connected to zookeeper at " + connectString);
		return zk;
	}
}
