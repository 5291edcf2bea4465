/*
 * Per-file input format used inside combined splits, returning a CustomRestJsonFileRecordReader
 * that parses the whole file as one JSON array.
 */
package milerix.discovery.filecrawler.rest.json.inputformat;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;

public class RestJsonFileToHiveInputFormatWrapper extends FileInputFormat<LongWritable, Object> {
	/**
	 * Splitting is disabled because a partial file cannot be parsed as a complete JSON array.
	 */
	protected boolean isSplitable(JobContext context, Path file) {
		return false;
	}

	@Override
	public RecordReader<LongWritable, Object> createRecordReader(InputSplit split, TaskAttemptContext context)
			throws IOException {
		return new CustomRestJsonFileRecordReader();
	}
}
