/*
 * Tags for reducer output records, naming how each file's checksum was handled.
 */
package milerix.replicator.batch.hive;

public enum CksumStatus {
	HDFS,
	SKIPPED,
	IW
}
