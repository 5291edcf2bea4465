/*
 * Describes one cluster by its name, file system root, optional temporary directory and metastore
 * address. A HiveConf is kept for building the metastore client. The client is created on the
 * first getMetastoreClient call and reused after that.
 */
package milerix.replicator.incremental.configuration;

import milerix.replicator.common.HiveMetastoreException;
import milerix.replicator.common.ThriftHiveMetastoreClient;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.conf.HiveConf;

/**
 * A cluster: its file system root, a temporary directory on it, and its metastore. The metastore
 * client is made on first use.
 */
public class Cluster {
    private final String name;
    private final Path fsRoot;
    /**
     * May be null when no temporary directory is configured.
     */
    private final Path tmpDir;
    private final String metastoreHost;
    private final int metastorePort;
    private final HiveConf hiveConf;
    /**
     * Guarded by the instance lock, so at most one client is created for each Cluster.
     */
    private ThriftHiveMetastoreClient metastoreClient;

    public Cluster(String name, Path fsRoot, Path tmpDir, String metastoreHost, int metastorePort,
                   HiveConf hiveConf) {
        this.name = name;
        this.fsRoot = fsRoot;
        this.tmpDir = tmpDir;
        this.metastoreHost = metastoreHost;
        this.metastorePort = metastorePort;
        this.hiveConf = hiveConf;
    }

    public String getName() {
        return name;
    }

    public Path getFsRoot() {
        return fsRoot;
    }

    public Path getTmpDir() {
        return tmpDir;
    }

    /**
     * The host or port is passed through without checks; ConfiguredClusterFactory can leave the
     * host null when no metastore URL is set.
     */
    public synchronized ThriftHiveMetastoreClient getMetastoreClient() throws HiveMetastoreException {
        if (metastoreClient == null) {
            metastoreClient = new ThriftHiveMetastoreClient(metastoreHost, metastorePort, hiveConf, name);
        }
        return metastoreClient;
    }
}
