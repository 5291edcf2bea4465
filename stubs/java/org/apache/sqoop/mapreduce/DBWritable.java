// Stand-in for Sqoop 1.4.7's org.apache.sqoop.mapreduce.DBWritable: Hadoop's DBWritable under Sqoop's name.
package org.apache.sqoop.mapreduce;

public interface DBWritable extends org.apache.hadoop.mapreduce.lib.db.DBWritable {
}
