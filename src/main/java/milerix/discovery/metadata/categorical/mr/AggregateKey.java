/*
 * Composite MapReduce key that pairs a column name with its type and a frequency, written and read
 * in the fixed order name, type, frequency. The comparator, grouping comparator and partitioner in
 * this package all rely on the column name.
 */
package milerix.discovery.metadata.categorical.mr;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableUtils;

public class AggregateKey implements
		WritableComparable<AggregateKey> {

	private String colName;
	private String colType;
	private long frequency;

	public AggregateKey() {
	}

	public AggregateKey(String colName, String colType, long frequency) {
		this.colName = colName;
		this.colType = colType;
		this.frequency = frequency;
	}

	public String getKey() {
		return this.colName;
	}

	public String getColType() {
		return colType;
	}

	@Override
	public int compareTo(AggregateKey k2) {
		// Keys with the same name put the higher frequency first: frequencies 9 and 4 give -1 *
		// compare(9, 4) = -1, so 9 sorts before 4. colType is never compared.
		int result = colName.compareTo(k2.getKey());
		if (result == 0) {
			result = -1 * Long.compare(frequency, k2.frequency);
		}
		return result;
	}
	@Override
	public void write(DataOutput dataOutput) throws IOException {
		WritableUtils.writeString(dataOutput, colName);
		WritableUtils.writeString(dataOutput, colType);
		dataOutput.writeLong(frequency);
	}

	@Override
	public void readFields(DataInput dataInput) throws IOException {
		colName = WritableUtils.readString(dataInput);
		colType = WritableUtils.readString(dataInput);
		frequency = dataInput.readLong();
	}
}
