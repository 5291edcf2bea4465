/*
 * Per-file input format used inside each combined split; for each file it returns a new
 * CustomSqdataJsonFileRecordReader.
 */
package milerix.discovery.filecrawler.generic.sqdatajson.inputformat;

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
    protected boolean isSplitable(final JobContext context, final Path file) {
        // Returning false hands each file over whole, in line with the combined format that wraps
        // it.
        return false;
    }

    @Override
    public RecordReader<LongWritable, Object> createRecordReader(
            final InputSplit split, final TaskAttemptContext context)
            throws IOException {
        return new CustomSqdataJsonFileRecordReader();
    }

}
