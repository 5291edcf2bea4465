/*
 * Lock manager names parsed by HiveLockManagerFactory, which builds only HIVE_ZK and HIVE_JDBC.
 */
package milerix.tools.lock;

public enum LOCKMANAGERNAME {
	HIVE_ZK, HIVE_JDBC, DUMMY
}
