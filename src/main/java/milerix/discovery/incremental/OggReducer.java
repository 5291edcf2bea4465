/*
 * Merge reducer for cdc-ogg data: records for the same key are ordered by the helper's
 * start-timestamp field, and ties are broken by comparing the decimal ZIW_SCN column. The SCN
 * field is looked up once in setup, after the parent has built recordOip.
 */
package milerix.discovery.incremental;

import java.io.IOException;

import org.apache.hadoop.hive.serde2.io.HiveDecimalWritable;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.io.WritableComparable;

public class OggReducer extends LogBasedMergeReducer {

	protected StructField scnField;

	@Override
	protected void setup(Context context) throws IOException, InterruptedException {
		super.setup(context);
		scnField = recordOip.getStructFieldRef("ZIW_SCN".toLowerCase());
	}

	@Override
	protected WritableComparable extract(Object o) {
		return (WritableComparable) recordOip.getStructFieldData(o, helper.getStartTimeStampField());

	}

	private WritableComparable getSCN(Object rec) {
		return (WritableComparable) (HiveDecimalWritable) recordOip.getStructFieldData(rec, scnField);
	}

	@Override
	protected int handleEquals(Object o1, Object o2, WritableComparable wc1, WritableComparable wc2) {

		WritableComparable wc1SCN = getSCN(o1);
		WritableComparable wc2SCN = getSCN(o2);

		return compareSCN(wc1SCN, wc2SCN);
	}

	/**
	 * A null SCN sorts before a non-null one, and two nulls count as equal.
	 */
	protected int compareSCN(WritableComparable wc1, WritableComparable wc2) {

		if (wc1 != null && wc2 != null) {

			int cmp = wc1.compareTo(wc2);
			if (cmp == 0)
				return 0;
			else
				return cmp;
		} else if (wc1 == null && wc2 == null) {
			return 0;
		} else if (wc1 == null && wc2 != null) {
			return -1;
		}
		return 1;
	}
}
