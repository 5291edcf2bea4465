/*
 * Orders change records by their start timestamp field. On equal timestamps it breaks the tie by
 * status: "I" against "U" returns 1, "U" against "I" returns -1, and every other pair returns 0.
 */
package milerix.discovery.incremental;

import org.apache.hadoop.io.WritableComparable;

public class TimestampReducer extends LogBasedMergeReducer {

    @Override
    protected WritableComparable extract(Object o) {
        return (WritableComparable) recordOip.getStructFieldData(o, helper.getStartTimeStampField());
    }

    @Override
    protected int handleEquals(Object o1, Object o2, WritableComparable wc1, WritableComparable wc2) {
        // Both statuses must be non-null, because equals is called on the first one.
        String wc1Status = getStatus(o1);
        String wc2Status = getStatus(o2);
        if (wc1Status.equals(wc2Status)) {
            return 0;
        } else if (wc1Status.equals("I") && wc2Status.equals("U")) {
            return 1;
        } else if (wc1Status.equals("U") && wc2Status.equals("I")) {
            return -1;
        } else
            return 0;
    }
}
