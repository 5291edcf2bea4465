/*
 * Lets CombineFileRecordReader read the file at position idx of a combined split, using the record
 * reader created by SqdataJsonFileToHiveInputFormatWrapper.
 */
package milerix.discovery.filecrawler.generic.sqdatajson.inputformat;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileRecordReaderWrapper;
import org.apache.hadoop.mapreduce.lib.input.CombineFileSplit;

public class SqdataJsonFileRecordReaderWrapper extends CombineFileRecordReaderWrapper<LongWritable, Object> {


    public SqdataJsonFileRecordReaderWrapper(CombineFileSplit split, TaskAttemptContext context,
                                             Integer idx) throws IOException, InterruptedException {
        super(new SqdataJsonFileToHiveInputFormatWrapper(), split, context, idx);
    }


}
