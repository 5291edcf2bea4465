package milerix.replicator.incremental.filter;

import org.apache.hadoop.conf.Configuration;

/**
 * Decides which tables are replicated. Implementations need a public no-argument constructor.
 */
public interface ReplicationFilter {
    void setConf(Configuration conf);

    boolean accept(String dbName, String tableName);
}
