/*
 * Groups reducer input by the full PrimaryPartitionerKey ordering, so one reduce call gets only
 * keys equal in partition key, secondary partition and natural key.
 */
package milerix.tools.mrcommons;

import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableComparator;

public class PartitionKeyGroupingComparator extends WritableComparator {

  protected PartitionKeyGroupingComparator() {
    // Passing true makes the base class create key instances, so serialized keys are deserialized
    // before compare runs.
    super(PrimaryPartitionerKey.class, true);
  }

  @Override
  public int compare(WritableComparable w1, WritableComparable w2) {

    PrimaryPartitionerKey k1 = (PrimaryPartitionerKey)w1;
    PrimaryPartitionerKey k2 = (PrimaryPartitionerKey)w2;

    return k1.compareTo(k2);
  }
}
