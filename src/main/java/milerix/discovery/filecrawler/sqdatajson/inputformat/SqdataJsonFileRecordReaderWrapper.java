package milerix.discovery.filecrawler.sqdatajson.inputformat;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileRecordReaderWrapper;
import org.apache.hadoop.mapreduce.lib.input.CombineFileSplit;

/**
 * Adapts one file of a combined split to the per-file input format: the super constructor builds a
 * FileSplit for file idx and opens a CustomSqdataJsonFileRecordReader on it through
 * SqdataJsonFileToHiveInputFormatWrapper.
 */
public class SqdataJsonFileRecordReaderWrapper extends CombineFileRecordReaderWrapper<LongWritable, Object> {

    public SqdataJsonFileRecordReaderWrapper(CombineFileSplit split, TaskAttemptContext context, Integer idx)
            throws IOException, InterruptedException {
        super(new SqdataJsonFileToHiveInputFormatWrapper(), split, context, idx);
    }
}
