// Stand-in for Sqoop 1.4.7's com.cloudera.sqoop.mapreduce.db.DataDrivenDBInputFormat: Hadoop's own data-driven JDBC
// input format (splits on the split-by column, fills $CONDITIONS of a free-form query).
package com.cloudera.sqoop.mapreduce.db;

import org.apache.sqoop.mapreduce.DBWritable;

public class DataDrivenDBInputFormat<T extends DBWritable>
		extends org.apache.hadoop.mapreduce.lib.db.DataDrivenDBInputFormat<T> {
}
