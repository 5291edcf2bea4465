/*
 * Merge reducer for Oracle log-based sync that orders records by the decimal ZIW_SCN column,
 * looked up in setup after the parent initialises recordOip. When SCNs tie, the record status
 * decides.
 */
package milerix.discovery.incremental;

import java.io.IOException;

import org.apache.hadoop.hive.serde2.io.HiveDecimalWritable;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.io.WritableComparable;

public class OracleLogBasedMergeReducer extends LogBasedMergeReducer {

	protected StructField scnField;

	@Override
	protected void setup(Context context) throws IOException, InterruptedException {
		super.setup(context);

		scnField = recordOip.getStructFieldRef("ZIW_SCN".toLowerCase());
	}

	@Override
	protected WritableComparable extract(Object o) {
		return (WritableComparable) (HiveDecimalWritable) recordOip.getStructFieldData(o, scnField);

	}

	/**
	 * With equal SCNs, an "I" record ranks above a "U" record; any other pair of statuses, or two
	 * equal ones, counts as a tie.
	 */
	@Override
	protected int handleEquals(Object o1, Object o2, WritableComparable wc1, WritableComparable wc2) {

		String wc1Status = getStatus(o1);
		String wc2Status = getStatus(o2);

		if (wc1Status.equals(wc2Status)) {
			return 0;
		}
		else if (wc1Status.equals("I") && wc2Status.equals("U")) {
			return 1;
		}
		else if (wc1Status.equals("U") && wc2Status.equals("I")) {
			return -1;
		}
		return 0;
	}
}
