// Stand-in for Sqoop 1.4.7's com.cloudera.sqoop.lib.SqoopRecord: instead of a class generated per query, one record
// type that reads every column of the current row, keyed by column label (case-insensitive).
package com.cloudera.sqoop.lib;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.sqoop.mapreduce.DBWritable;

public class SqoopRecord implements DBWritable {
	private Map<String, Object> fields;

	@Override
	public void readFields(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (int i = 1; i <= md.getColumnCount(); i++)
			fields.put(md.getColumnLabel(i), rs.getObject(i));
	}

	@Override
	public void write(PreparedStatement statement) throws SQLException {
		throw new UnsupportedOperationException("rows are only read");
	}

	public Map<String, Object> getFieldMap() {
		return fields;
	}
}
