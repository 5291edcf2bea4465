// Stand-in for Sqoop 1.4.7's org.apache.sqoop.mapreduce.AvroInputFormat: Avro data files read with avro-mapred's
// key record reader (reader schema from avro.schema.input.key, else the file's own).
package org.apache.sqoop.mapreduce;

import java.io.IOException;

import org.apache.avro.mapred.AvroWrapper;
import org.apache.avro.mapreduce.AvroJob;
import org.apache.avro.mapreduce.AvroKeyRecordReader;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;

public class AvroInputFormat<T> extends FileInputFormat<AvroWrapper<T>, NullWritable> {
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public RecordReader<AvroWrapper<T>, NullWritable> createRecordReader(InputSplit split, TaskAttemptContext context)
			throws IOException, InterruptedException {
		return (RecordReader) new AvroKeyRecordReader<T>(AvroJob.getInputKeySchema(context.getConfiguration()));
	}
}
