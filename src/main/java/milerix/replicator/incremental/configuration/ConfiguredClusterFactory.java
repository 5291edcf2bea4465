/*
 * Builds source and destination Cluster objects from keys under milerix.replicator.clusters.src.
 * and milerix.replicator.clusters.dest. setConf must be called first, because every getter reads
 * the stored Configuration. Each getter call builds a new Cluster, so metastore clients are not
 * shared between calls.
 */
package milerix.replicator.incremental.configuration;

import milerix.replicator.incremental.DirectoryCopier;
import milerix.replicator.incremental.ReplicationUtils;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

/**
 * Builds both clusters from the milerix.replicator.clusters.{src,dest}.* keys. Cluster-specific
 * secure properties come from src_secured_cluster_properties and dst_secured_cluster_properties.
 */
public class ConfiguredClusterFactory implements ClusterFactory {
    private Configuration conf;

    @Override
    public void setConf(Configuration conf) {
        this.conf = conf;
    }

    @Override
    public Cluster getSrcCluster() throws ConfigurationException {
        return getCluster("src", "src_secured_cluster_properties");
    }

    @Override
    public Cluster getDestCluster() throws ConfigurationException {
        return getCluster("dest", "dst_secured_cluster_properties");
    }

    @Override
    public DirectoryCopier getDirectoryCopier() throws ConfigurationException {
        // Builds a new destination Cluster only to take its temporary directory, which may be
        // null.
        return new DirectoryCopier(conf, getDestCluster().getTmpDir());
    }

    private Cluster getCluster(String side, String securePropsKey) throws ConfigurationException {
        // For example the source root is read from "milerix.replicator.clusters.src.hdfs.root".
        String prefix = "milerix.replicator.clusters." + side + ".";
        String root = conf.get(prefix + "hdfs.root");
        if (root == null) {
            throw new ConfigurationException(prefix + "hdfs.root is not set");
        }
        String tmp = conf.get(prefix + "hdfs.tmp");
        String metastoreUrl = conf.get(prefix + "metastore.url");
        String host = null;
        // 9083 is used whenever there is no URL or the URL has no port.
        int port = 9083;
        if (metastoreUrl != null) {
            try {
                URI uri = new URI(metastoreUrl);
                host = uri.getHost();
                port = uri.getPort() == -1 ? port : uri.getPort();
            } catch (URISyntaxException e) {
                throw new ConfigurationException(e);
            }
        }
        // The name defaults to the side ("src" or "dest"). The side-specific key overrides the
        // shared "secured_cluster_properties" key, and a missing key means no extra properties.
        return new Cluster(conf.get(prefix + "name", side), new Path(root), tmp == null ? null : new Path(tmp),
                host, port, ReplicationUtils.getHiveConf(conf, conf.get(securePropsKey)));
    }
}
