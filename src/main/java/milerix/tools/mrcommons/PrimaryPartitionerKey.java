/*
 * Composite Hadoop key holding a partition key array, a secondary partition number and a natural
 * key. It is serialized through write and readFields. hashCode and equals use only the partition
 * key and secondary partition, which is what HashPartitioner-based partitioning sees. compareTo
 * also orders by natural key, and the comparators and grouping rely on that order.
 */
package milerix.tools.mrcommons;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableUtils;

public class PrimaryPartitionerKey implements WritableComparable<PrimaryPartitionerKey> {
	private String[] partitionKey;
	private int secondaryPartition;
	private String naturalKey;

	public String[] getPartitionKey() {
		return partitionKey;
	}

	/**
	 * The natural key is left out here and in equals, so two keys differing only in natural key
	 * hash alike yet compare unequal under compareTo.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((partitionKey == null) ? 0 : Arrays.hashCode(partitionKey));
		result = prime * result + secondaryPartition;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PrimaryPartitionerKey other = (PrimaryPartitionerKey) obj;
		if (partitionKey == null) {
			if (other.partitionKey != null)
				return false;
		} else if (!Arrays.equals(partitionKey,other.partitionKey))
			return false;
		if (secondaryPartition != other.secondaryPartition)
			return false;
		return true;
	}

	/**
	 * Elements are compared pairwise up to the shorter length; on a tie the shorter array sorts
	 * first, then secondary partitions, then natural keys, with null treated as empty.
	 */
	@Override
	public int compareTo(PrimaryPartitionerKey k2) {
		int result = 0;
		String[] k2PartitionKey = k2.partitionKey;

		// Both partition key arrays and all compared elements must be non-null.
		for (int i = 0; i < Math.min(partitionKey.length, k2PartitionKey.length); i++) {
			int singleCompare = partitionKey[i].compareTo(k2.partitionKey[i]);
			if (singleCompare != 0) {
				result = singleCompare;
				break;
			}
		}

		if (result == 0) {
			// Example: ["a","b"] against ["a"] ties on the shared prefix, and the longer array
			// returns 1.
			if (partitionKey.length < k2PartitionKey.length)
				return -1;
			else if (partitionKey.length > k2PartitionKey.length)
				return 1;
			else
				// Both the key lengths are equal compare their secondary partitions
				result = secondaryPartition - k2.getSecondaryPartition();
		}

		// Both the keys are identical compare their natural keys
		if (result == 0) {
			// A missing natural key is treated as empty
			String naturalKey1 = ensureNaturalKeyNotNull(this.naturalKey);
			String naturalKey2 = ensureNaturalKeyNotNull(k2.naturalKey);
			result = naturalKey1.compareTo(naturalKey2);
		}

		// Subtraction and string comparison can give any magnitude, so the result is reduced to
		// -1, 0 or 1.
		result = Integer.compare(result, 0);
		return result;

	}

	private String ensureNaturalKeyNotNull(String naturalKey) {
		if (naturalKey == null)
			return "";
		else
			return naturalKey;
	}

	@Override
	public String toString() {
		// Partition key elements are joined with commas and no spaces.
		String partitionString="";
		for(int i=0;i<partitionKey.length;i++){
			if(i==0)
			partitionString+=partitionKey[i];
			else
				partitionString+=","+partitionKey[i];
		}
		return "PrimaryPartitionerKey [partitionKey=" + partitionString + ", secondaryPartition=" + secondaryPartition
				+ ", naturalKey=" + naturalKey + "]";
	}

	@Override
	public void write(DataOutput dataOutput) throws IOException {
		// Field order here must match readFields exactly, because the stream carries no field
		// names.
		WritableUtils.writeStringArray(dataOutput, this.partitionKey);
		dataOutput.writeInt(this.secondaryPartition);
		// WritableUtils writes a null string as a negative length, so a null natural key survives
		// the round trip as null.
		WritableUtils.writeString(dataOutput, this.naturalKey);
	}

	@Override
	public void readFields(DataInput dataInput) throws IOException {
		this.partitionKey = WritableUtils.readStringArray(dataInput);
		this.secondaryPartition = dataInput.readInt();
		this.naturalKey = WritableUtils.readString(dataInput);
	}

	public String getNaturalKey() {
		return naturalKey;
	}

	public void setNaturalKey(String naturalKey) {
		this.naturalKey = naturalKey;
	}

	public int getSecondaryPartition() {
		return secondaryPartition;
	}

	public void setSecondaryPartition(int secondaryPartition) {
		this.secondaryPartition = secondaryPartition;
	}
	
	public void setPartitionKey(String[] partitionKey) {
		this.partitionKey = partitionKey;
	}
}
