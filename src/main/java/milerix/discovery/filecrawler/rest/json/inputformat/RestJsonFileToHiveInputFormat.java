/*
 * Job input format that packs whole files into combined splits and reads each split with
 * RestJsonFileRecordReader.
 */
package milerix.discovery.filecrawler.rest.json.inputformat;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileInputFormat;

public class RestJsonFileToHiveInputFormat extends CombineFileInputFormat<LongWritable, Object> {
	
	public RestJsonFileToHiveInputFormat() {
		// Caps a combined split at 128 * 1024 * 1024 = 134217728 bytes.
		setMaxSplitSize(128 * 1024 * 1024);
	}
	
	/**
	 * Files are never cut, because each one is parsed as a single JSON array.
	 */
	protected boolean isSplitable(JobContext context, Path file) {
		return false;
	}
	

	@Override
	public RecordReader<LongWritable, Object> createRecordReader(InputSplit split, TaskAttemptContext context)
			throws IOException {
		return new RestJsonFileRecordReader();
	}
}
