/*
 * Input format that packs JSON files into combined splits, capped by the maximum split size set in
 * the constructor. It reads them with SemiStructuredFileRecordReader and splits individual files
 * only in line mode.
 */
package milerix.discovery.filecrawler.generic.json.inputformat;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileInputFormat;

public class SemiStructuredFileToHiveInputFormat extends CombineFileInputFormat<LongWritable,Object> {

    public SemiStructuredFileToHiveInputFormat() {
        super();
        // maximum split size of 128M
        setMaxSplitSize(128 * 1024 * 1024);
    }

    @Override
    protected boolean isSplitable(JobContext context, Path file) {
        // A missing whole.file setting counts as true, so files stay unsplit by default.
        return !context.getConfiguration().getBoolean("whole.file", true);
    }
    /** The mapper input goes through this
     * RR to get converted to Hive records.
     * */
    @Override
    public RecordReader<LongWritable,Object> createRecordReader(InputSplit split, TaskAttemptContext taskAtemptContx) throws
            IOException {
        // A fresh, uninitialized reader is returned; the framework calls initialize on it with
        // this split.
        return new SemiStructuredFileRecordReader();
    }
}
