/*
 * Sort comparator for PrimaryPartitionerKey that applies the key's compareTo and breaks remaining
 * ties on the natural key with nulls placed first.
 */
package milerix.tools.mrcommons;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;

import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableComparator;

public class RowIdComparator extends WritableComparator {

	
	protected RowIdComparator() {
		super(PrimaryPartitionerKey.class, true);
	}

	@Override
	public int compare(WritableComparable w1, WritableComparable w2) {

		PrimaryPartitionerKey k1 = (PrimaryPartitionerKey) w1;
		PrimaryPartitionerKey k2 = (PrimaryPartitionerKey) w2;

		int result = k1.compareTo(k2);
		// compareTo already treats a null natural key as empty, so this chain matters only for
		// null against empty: null versus "" compares as 0 above and -1 here.
		if (result == 0) {
			result = ComparisonChain.start()
					.compare(k1.getNaturalKey(), k2.getNaturalKey(), Ordering.natural().nullsFirst())
					.result();
		}
		return result;
	}
}
