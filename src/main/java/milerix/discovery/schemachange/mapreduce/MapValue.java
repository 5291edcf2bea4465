/*
 * Carries one row through the shuffle between the join mappers and the reducer. It holds the row's
 * serialized bytes, a flag telling whether the row came from the patch side, and a row id string.
 */
package milerix.discovery.schemachange.mapreduce;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;

public class MapValue implements Writable {

	private BytesWritable record;
	private boolean isPatch;
	private Text rowId = new Text();

	public String getRowId() {
		return rowId.toString();
	}

	public void setRowId(String rowId) {
		this.rowId = new Text(rowId);
	}

	public MapValue() {
		record = new BytesWritable();
	}

	public BytesWritable getRecord() {
		return record;
	}

	public void setRecord(BytesWritable record) {
		this.record = record;
	}

	public boolean isPatch() {
		return isPatch;
	}

	public void isPatch(boolean isPatch) {
		this.isPatch = isPatch;
	}

	/**
	 * Fields are read in the same order that write emits them (record, flag, row id). Changing one
	 * side without the other corrupts every value passed between map and reduce.
	 */
	public void readFields(DataInput in) throws IOException {
		record.readFields(in);
		isPatch = in.readBoolean();
		rowId.readFields(in);
	}

	public void write(DataOutput out) throws IOException {
		record.write(out);
		out.writeBoolean(isPatch);
		rowId.write(out);
	}
}
