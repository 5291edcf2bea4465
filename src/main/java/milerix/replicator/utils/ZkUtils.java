package milerix.replicator.utils;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

public class ZkUtils {
    /**
     * The client is returned unstarted; callers start and close it.
     */
    public static CuratorFramework createSimple(String connectionString) {
        return CuratorFrameworkFactory.newClient(connectionString, new ExponentialBackoffRetry(1000, 3));
    }
}
