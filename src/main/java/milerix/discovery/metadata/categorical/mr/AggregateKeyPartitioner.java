/*
 * Picks a reducer by hashing only the column name, so all keys of one column land on the same
 * partition whatever their frequency; the value is never looked at.
 */
package milerix.discovery.metadata.categorical.mr;

import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.lib.partition.HashPartitioner;

public class AggregateKeyPartitioner extends
		Partitioner<AggregateKey, GenericRecord> {
	
	Partitioner<String, String> partitioner = new HashPartitioner<String,String>();
	
  @Override
  public int getPartition(AggregateKey key, GenericRecord val, int numPartitions) {
    return partitioner.getPartition(key.getKey(), null, numPartitions);
  }

}
