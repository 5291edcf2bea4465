/*
 * Sort comparator that casts both keys and defers to AggregateKey.compareTo, so keys order by
 * column name and then by descending frequency.
 */
package milerix.discovery.metadata.categorical.mr;

import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableComparator;

public class AggregateKeyComparator extends WritableComparator {

	protected AggregateKeyComparator() {
		super(AggregateKey.class, true);
	}

	@Override
	public int compare(WritableComparable w1, WritableComparable w2) {
		AggregateKey k1 = (AggregateKey) w1;
		AggregateKey k2 = (AggregateKey) w2;

		return k1.compareTo(k2);
	}
}
