/*
 * Hands every caller the same ZooKeeper client, building it lazily.
 */
package milerix.tools.zookeeper;

import milerix.tools.config.IWConstants;

import org.apache.zookeeper.ZooKeeper;

// One ZooKeeper session per process, connected to IWConstants.zk_connection_string.
public enum SingletonZKClient {
	INSTANCE;

	private ZooKeeper client;

	/**
	 * Synchronized so concurrent callers share one client; a closed or failed session is replaced
	 * by a new one.
	 */
	public synchronized ZooKeeper getClient() {
		if (client == null || !client.getState().isAlive()) {
			try {
				client = ZookeeperUtils.createClient(IWConstants.zk_connection_string);
			} catch (Exception e) {
				throw new RuntimeException("Could not create zookeeper client", e);
			}
		}
		return client;
	}
}
