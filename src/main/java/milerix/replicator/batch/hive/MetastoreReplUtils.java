/*
 * Builds the ClusterFactory that supplies source and destination clusters to the batch mapper and
 * reducer.
 */
package milerix.replicator.batch.hive;

import milerix.replicator.incremental.configuration.ClusterFactory;
import milerix.replicator.incremental.configuration.ConfiguredClusterFactory;

import org.apache.hadoop.conf.Configuration;

public class MetastoreReplUtils {

    private MetastoreReplUtils() {
    }

    /**
     * When milerix.replicator.clusters.batch.cluster.factory.class names a class, that class is
     * loaded, created through its no-argument constructor and given the configuration; a class
     * that is missing, cannot be instantiated or is inaccessible ends in a RuntimeException.
     * Without the key, a ConfiguredClusterFactory is used.
     */
    public static ClusterFactory createClusterFactory(Configuration conf) {
        String clusterFactoryClassName = conf.get("milerix.replicator.clusters.batch.cluster.factory.class");
        if (clusterFactoryClassName != null) {
            ClusterFactory factory = null;
            try {
                factory = (ClusterFactory) Class.forName(clusterFactoryClassName).newInstance();
                factory.setConf(conf);
                return factory;
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        } else {
            ConfiguredClusterFactory configuredClusterFactory = new ConfiguredClusterFactory();
            configuredClusterFactory.setConf(conf);
            return configuredClusterFactory;
        }
    }

}
