/*
 * Grouping comparator that compares column names only, so every key of one column, whatever its
 * frequency, reaches a single reduce call.
 */
package milerix.discovery.metadata.categorical.mr;

import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableComparator;

public class AggregateKeyGroupingComparator extends
		WritableComparator {

  protected AggregateKeyGroupingComparator() {
    super(AggregateKey.class, true);
  }

  @Override
  public int compare(WritableComparable w1, WritableComparable w2) {
    AggregateKey k1 = (AggregateKey)w1;
    AggregateKey k2 = (AggregateKey)w2;
    
    return k1.getKey().compareTo(k2.getKey());
  }
}
