/*
 * Partitions map output by the hash of the whole PrimaryPartitionerKey through Hadoop's
 * HashPartitioner, so keys equal in partition key and secondary partition meet at one reducer
 * whatever their natural key.
 */
package milerix.tools.mrcommons;

import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.lib.partition.HashPartitioner;

public class KeyPartitioner extends Partitioner<PrimaryPartitionerKey, Object> {

	Partitioner<PrimaryPartitionerKey, String> partitioner = new HashPartitioner<PrimaryPartitionerKey, String>();

	@Override
	public int getPartition(PrimaryPartitionerKey key, Object val, int numPartitions) {
		// HashPartitioner ignores the value, so null is passed.
		return partitioner.getPartition(key, null, numPartitions);
	}
}
