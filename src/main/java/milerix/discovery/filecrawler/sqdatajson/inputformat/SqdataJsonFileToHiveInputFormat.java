/*
 * Input format that packs whole sqdata JSON files into combined splits and reads each split with
 * SqdataJsonFileRecordReader, which produces Hive rows.
 */
package milerix.discovery.filecrawler.sqdatajson.inputformat;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileInputFormat;

/**
 * Combines whole sqdata json files into splits and reads their change records
 * with the sqdata json record reader.
 */
public class SqdataJsonFileToHiveInputFormat extends CombineFileInputFormat<LongWritable, Object> {

    public SqdataJsonFileToHiveInputFormat() {
        // 128 MB
        setMaxSplitSize(134217728L);
    }

    /**
     * Files are never cut, so each line-oriented file is read whole by one per-file reader, while
     * a combined split still groups several files up to the maximum size.
     */
    @Override
    protected boolean isSplitable(JobContext context, Path file) {
        return false;
    }

	@Override
	public RecordReader<LongWritable, Object> createRecordReader(InputSplit split, TaskAttemptContext context)
			throws IOException {
		return new SqdataJsonFileRecordReader();
	}
}
