package milerix.discovery.filecrawler.generic.bson.inputformat;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;

/**
 * Reads mongodump .bson files into Hive records through BSONRecordReader. Each file is one split,
 * so every split starts on a document.
 */
public class BSONToHiveInputFormat extends FileInputFormat<LongWritable, Object> {

    @Override
    protected boolean isSplitable(JobContext context, Path file) {
        return false;
    }

    @Override
    public RecordReader<LongWritable, Object> createRecordReader(InputSplit split, TaskAttemptContext context) {
        return new BSONRecordReader();
    }
}
