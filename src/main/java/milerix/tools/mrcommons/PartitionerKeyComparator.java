/*
 * Sort comparator that orders PrimaryPartitionerKey values by the key's own compareTo: partition
 * key elements, then length, then secondary partition, then natural key.
 */
package milerix.tools.mrcommons;

import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableComparator;

public class PartitionerKeyComparator extends WritableComparator {

	protected PartitionerKeyComparator() {
		// Passing true makes the base class deserialize both keys before compare is called.
		super(PrimaryPartitionerKey.class, true);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public int compare(WritableComparable w1, WritableComparable w2) {
		PrimaryPartitionerKey k1 = (PrimaryPartitionerKey) w1;
		PrimaryPartitionerKey k2 = (PrimaryPartitionerKey) w2;
		return compareUsingNaturalKeys(k1, k2);
	}

	private int compareUsingNaturalKeys(PrimaryPartitionerKey k1, PrimaryPartitionerKey k2) {
		return k1.compareTo(k2);
	}
}
