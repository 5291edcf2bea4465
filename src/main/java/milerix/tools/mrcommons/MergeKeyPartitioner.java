/*
 * Partitions map output by the natural key alone, so every record sharing a natural key reaches
 * the same reducer regardless of its partition key.
 */
package milerix.tools.mrcommons;

import org.apache.hadoop.mapreduce.Partitioner;

public class MergeKeyPartitioner extends Partitioner<PrimaryPartitionerKey, Object> {

	@Override
	public int getPartition(PrimaryPartitionerKey key, Object val, int numReduceTasks) {
		// Masking clears the sign bit so the remainder is never negative; a null natural key
		// hashes to 31.
		return (hashCode(key) & Integer.MAX_VALUE) % numReduceTasks;
	}

	public int hashCode(PrimaryPartitionerKey key) {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((key.getNaturalKey() == null) ? 0 : key.getNaturalKey().hashCode());
		return result;
	}
}
