package milerix.tools.security.authorization.ranger.clients;

/**
 * Client for Ranger's HDFS service policies. The purge tool only constructs it; no call on it is
 * made yet.
 */
public class HDFSClient {
}
