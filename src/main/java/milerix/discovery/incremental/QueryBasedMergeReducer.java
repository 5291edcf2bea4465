/*
 * Merges each key's existing current-view record with its incoming patch records. The patches are
 * sorted with the latest start timestamp first. The latest patch is merged into the current record
 * through helper.merge, and every older patch is written to the "historic/" output. Keys without
 * patches write the current record unchanged to "current/". Any failure is logged with the key and
 * rethrown as IWException.
 */
package milerix.discovery.incremental;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.mrcommons.PrimaryPartitionerKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Reducer;

public class QueryBasedMergeReducer extends AbstractQueryBasedMergeReducer {

	static final Log LOG = LogFactory.getLog(QueryBasedMergeReducer.class);

	@Override
	protected void reduce(PrimaryPartitionerKey key, List<ReduceValue> values, Reducer.Context context)
	{
		try {
			Object currentViewRecord = null;
			List<Object> cdcRecords = new ArrayList<>();
			for (ReduceValue reduceValue : values) {
				Object rec = reduceValue.getRecord();
				if (reduceValue.isPatch()) {
					cdcRecords.add(rec);
				}
				else
				{
					// If more than one non-patch value arrives, the last one seen is the one used.
					currentViewRecord = rec;
				}
			}
			if (cdcRecords.isEmpty()) {
				helper.outputHiveRecord(context, currentViewRecord, "current/");
			} else {
				// After sorting, index 0 holds the patch with the latest timestamp, so the loop
				// below starts at 1 to skip it.
				sort(cdcRecords);
				for(int i = 1; i < cdcRecords.size(); i++){
					helper.outputHiveRecord(context,cdcRecords.get(i), "historic/");
				}
				helper.merge(currentViewRecord, cdcRecords.get(0), false);
			}
		}catch (Throwable ex) {
			LOG.error("rowId "+key.toString());
			throw new IWException(ex);
		}
	}

	private void sort(List<Object> cdcRecords) {
		// reverseOrder gives a descending order, and a null timestamp ranks below any value. For
		// example, timestamps 5, null, 9 sort as 9, 5, null.
		Collections.sort(cdcRecords,Collections.reverseOrder(new Comparator<Object>() {
			@Override
			public int compare(Object o1, Object o2) {
				return compareWritableTimestamp(o1,o2);
			}
		}));
	}

	/**
	 * A non-null start timestamp ranks above a null one, two nulls are equal, and two values are
	 * compared through WritableComparable.compareTo.
	 */
	protected int compareWritableTimestamp(Object o1, Object o2) {
		Object t1 = recordOip.getStructFieldData(o1, helper.getStartTimeStampField());
		Object t2 = recordOip.getStructFieldData(o2, helper.getStartTimeStampField());
		if (t1 != null && t2 != null) {
			return ((WritableComparable) t1).compareTo((WritableComparable) t2);
		} else if (t1 != null){
			return 1;
		}else if (t2 != null){
			return -1;
		} else{
			return 0;
		}
	}

}
