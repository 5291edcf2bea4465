/*
 * Holds audit-log and state-database connection settings plus the replicator metastore name as
 * constants. Each value is read from IWConf's configuration once, when this class is first
 * initialized. Because the fields are static final, configuration changes made after that point
 * are never seen by code using these fields.
 */
package milerix.replicator.utils;

import milerix.tools.config.IWConf;

public class ReplicatorAdminDefaults {
     public static final String AUDIT_LOG_JDBC_URL  = IWConf.getConfig().getString("AUDIT_LOG_JDBC_URL");
     public static final String AUDIT_LOG_DB_USER  = IWConf.getConfig().getString("AUDIT_LOG_DB_USER");
     public static final String AUDIT_LOG_DB_PASSWORD  = IWConf.getConfig().getString("AUDIT_LOG_DB_PASSWORD");
     public static final String AUDIT_LOG_DB_TABLE  = IWConf.getConfig().getString("AUDIT_LOG_DB_TABLE");
     public static final String AUDIT_LOG_MAPRED_STATS_DB_TABLE  = IWConf.getConfig().getString("AUDIT_LOG_MAPRED_STATS_DB_TABLE");
     public static final String AUDIT_LOG_OBJECTS_DB_TABLE  = IWConf.getConfig().getString("AUDIT_LOG_OBJECTS_DB_TABLE");
     /**
      * From here on, the settings describe the separate state store: its JDBC URL, credentials and
      * the tables used for state rows and key/value state.
      */
     public static final String STATE_JDBC_URL  = IWConf.getConfig().getString("STATE_JDBC_URL");
     public static final String STATE_DB_USER  = IWConf.getConfig().getString("STATE_DB_USER");
     public static final String STATE_DB_PASSWORD  = IWConf.getConfig().getString("STATE_DB_PASSWORD");
     public static final String STATE_DB_TABLE  = IWConf.getConfig().getString("STATE_DB_TABLE");
     public static final String STATE_KV_DB_TABLE  = IWConf.getConfig().getString("STATE_KV_DB_TABLE");
 	public static final String REPLICATOR_METASTORE = IWConf.getConfig().getString("REPLICATOR_METASTORE");
}
