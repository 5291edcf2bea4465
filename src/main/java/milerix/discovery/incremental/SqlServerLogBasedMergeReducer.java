/*
 * Orders a SQL Server source's log-based change records by their start timestamp, and breaks ties
 * with the ZIW_SEQVAL column when the schema has it. setup resolves that column once per reducer.
 * extract supplies the primary comparison value, and handleEquals supplies the tie-break from the
 * sequence values.
 */
package milerix.discovery.incremental;

import java.io.IOException;

import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Reducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlServerLogBasedMergeReducer extends LogBasedMergeReducer {
    private static final Logger LOGGER = LoggerFactory.getLogger(SqlServerLogBasedMergeReducer.class.getName());
    protected StructField seqValField;

    @SuppressWarnings("deprecation")
    @Override
    protected void setup(Reducer.Context context) throws IOException, InterruptedException {
        super.setup(context);
        try{
            // The field is looked up in lower case. A missing field raises a RuntimeException,
            // which is caught so the reducer still runs, only without the tie-break.
            seqValField = recordOip.getStructFieldRef("ZIW_SEQVAL".toLowerCase());
        }
        catch(RuntimeException e){
            LOGGER.warn("Seqval field is not in the schema", e);
            seqValField = null;
        }
    }

    @Override
    protected WritableComparable extract(Object o) {
        return (WritableComparable) recordOip.getStructFieldData(o, helper.getStartTimeStampField());
    }


    private WritableComparable getSeqVal(Object rec) {
        // The cast to LongWritable means a column of any other writable type fails with
        // ClassCastException.
        return (WritableComparable) (LongWritable) recordOip.getStructFieldData(rec, seqValField);
    }

    @Override
    protected int handleEquals(Object o1, Object o2, WritableComparable wc1, WritableComparable wc2) {
        if (isSqlValInSchema()) { // if this field exists
            WritableComparable wc1SeqVal = getSeqVal(o1);
            WritableComparable wc2SeqVal = getSeqVal(o2);
            return compareSeqVal(wc1SeqVal,wc2SeqVal);
        }
        // Without the sequence column, records with equal timestamps stay equal.
        return 0;
    }

    private boolean isSqlValInSchema(){
        return seqValField!=null;
    }

    /**
     * A null sequence value ranks below a non-null one. For example, wc1 = null and wc2 = 7 gives
     * -1, and two nulls give 0.
     */
    protected int compareSeqVal(WritableComparable wc1, WritableComparable wc2) {
        if (wc1 != null && wc2 != null) {
            //wc1, wc2 is value of LongWritable, LongWritable
            //Hence, compareTo will get called from LongWritable.
            return wc1.compareTo(wc2);
        } else if (wc1 == null && wc2 == null) {
            return 0;
        } else if (wc1 == null) {
            return -1;
        } else {
            return 1;
        }
    }

}
