/*
 * Per-file input format used inside combined splits, which keeps each file whole and reads it with
 * CustomSqdataJsonFileRecordReader to get one row-image JSON per line.
 */
package milerix.discovery.filecrawler.sqdatajson.inputformat;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;

public class SqdataJsonFileToHiveInputFormatWrapper extends FileInputFormat<LongWritable, Object> {

    @Override
    protected boolean isSplitable(JobContext context, Path file) {
        return false;
    }

	@Override
	public RecordReader<LongWritable, Object> createRecordReader(InputSplit split, TaskAttemptContext context)
			throws IOException {
		return new CustomSqdataJsonFileRecordReader();
	}

}
