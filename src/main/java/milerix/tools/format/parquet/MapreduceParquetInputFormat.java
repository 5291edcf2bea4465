package milerix.tools.format.parquet;

import org.apache.hadoop.hive.ql.io.parquet.read.DataWritableReadSupport;
import org.apache.hadoop.io.ArrayWritable;
import org.apache.parquet.hadoop.ParquetInputFormat;

/**
 * New-API (mapreduce) Parquet input giving each row as the ArrayWritable Hive reads.
 */
public class MapreduceParquetInputFormat extends ParquetInputFormat<ArrayWritable> {

	public MapreduceParquetInputFormat() {
		super(DataWritableReadSupport.class);
	}
}
