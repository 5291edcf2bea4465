/*
 * Input format that packs whole input files into combined splits of up to 128 MB and reads each
 * split with a SqdataJsonFileRecordReader.
 */
package milerix.discovery.filecrawler.generic.sqdatajson.inputformat;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileInputFormat;

public class SqdataJsonFileToHiveInputFormat extends CombineFileInputFormat<LongWritable, Object> {

    public SqdataJsonFileToHiveInputFormat() {
        setMaxSplitSize(134217728L); // 128 MB
    }

    @Override
    protected boolean isSplitable(final JobContext context, final Path file) {
        // Files are never split, so each JSON file is read whole by a single reader and no record
        // is divided at a split boundary.
        return false;
    }

    @Override
    public RecordReader<LongWritable, Object> createRecordReader(
            final InputSplit split, final TaskAttemptContext context)
            throws IOException {
        return new SqdataJsonFileRecordReader();
    }

}
