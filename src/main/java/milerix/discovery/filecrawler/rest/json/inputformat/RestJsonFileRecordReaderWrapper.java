/*
 * Adapts the per-file input format to CombineFileRecordReader, which calls this (split, context,
 * index) constructor; the superclass builds a FileSplit for file idx and reads it through
 * RestJsonFileToHiveInputFormatWrapper's reader.
 */
package milerix.discovery.filecrawler.rest.json.inputformat;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileRecordReaderWrapper;
import org.apache.hadoop.mapreduce.lib.input.CombineFileSplit;

public class RestJsonFileRecordReaderWrapper extends CombineFileRecordReaderWrapper<LongWritable, Object>{
	
	public RestJsonFileRecordReaderWrapper(CombineFileSplit split, TaskAttemptContext context, Integer idx) throws IOException, InterruptedException {
		super(new RestJsonFileToHiveInputFormatWrapper(), split, context, idx);
	}
}
