/*
 * Orders a Sybase source's log-based change records by the ZIW_OFFSET long column. For equal
 * offsets, it ranks a record with status "I" above one with status "U".
 */
package milerix.discovery.incremental;

import java.io.IOException;

import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Reducer;

public class SybaseLogBasedMergeReducer extends LogBasedMergeReducer {
    protected StructField offsetField;

    @SuppressWarnings("deprecation")
    @Override
    protected void setup(Reducer.Context context) throws IOException, InterruptedException {
        super.setup(context);
        // There is no fallback here: a schema without ZIW_OFFSET makes setup fail.
        offsetField = recordOip.getStructFieldRef("ZIW_OFFSET".toLowerCase());
    }

    @Override
    protected WritableComparable extract(Object o) {
        // The offset must be a LongWritable, or the cast throws ClassCastException.
        return (WritableComparable) (LongWritable) recordOip.getStructFieldData(o, offsetField);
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
