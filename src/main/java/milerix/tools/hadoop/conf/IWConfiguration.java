package milerix.tools.hadoop.conf;

import org.apache.hadoop.conf.Configuration;

/**
 * The one Hadoop Configuration a process shares: credentials and filesystem settings set here are
 * seen by every later getConf() caller. Hadoop's own defaults (and any *-site.xml on the
 * classpath) apply, so with none it runs in local mode on the local filesystem.
 */
public class IWConfiguration {

    private static final Configuration conf = new Configuration();

    public static Configuration getConf() {
        return conf;
    }

    public static void set(String key, String value) {
        conf.set(key, value);
    }
}
