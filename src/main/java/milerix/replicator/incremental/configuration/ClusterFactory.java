/*
 * Supplies the source and destination clusters and the directory copier that replication uses,
 * with settings passed in through setConf.
 */
package milerix.replicator.incremental.configuration;

import milerix.replicator.incremental.DirectoryCopier;

import org.apache.hadoop.conf.Configuration;

public interface ClusterFactory {
    void setConf(Configuration conf);

    Cluster getSrcCluster() throws ConfigurationException;

    Cluster getDestCluster() throws ConfigurationException;

    DirectoryCopier getDirectoryCopier() throws ConfigurationException;
}
