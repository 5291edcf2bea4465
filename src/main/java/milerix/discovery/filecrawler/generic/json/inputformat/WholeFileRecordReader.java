/*
 * Reads a single file of a combined split as one record holding its whole contents.
 */
package milerix.discovery.filecrawler.generic.json.inputformat;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileSplit;

/**
 * Emits one file of a combined split once, as its raw bytes, with key 0. CombineFileRecordReader
 * builds it by reflection through the (CombineFileSplit, TaskAttemptContext, Integer) constructor.
 */
public class WholeFileRecordReader extends RecordReader<LongWritable, Text> {

    /**
     * Path and length are fixed at construction from the file at index idx, so initialize cannot
     * change which file is read.
     */
    private final Path path;
    private final long length;
    private Configuration conf;
    private final LongWritable key = new LongWritable(0);
    private final Text value = new Text();
    private boolean processed = false;

    public WholeFileRecordReader(CombineFileSplit split, TaskAttemptContext context, Integer idx) {
        this.path = split.getPath(idx);
        this.length = split.getLength(idx);
        this.conf = context.getConfiguration();
    }

    @Override
    public void initialize(InputSplit split, TaskAttemptContext context) {
        // Only the configuration is refreshed; the split passed in here is ignored.
        this.conf = context.getConfiguration();
    }

    @Override
    public boolean nextKeyValue() throws IOException {
        if (processed) {
            return false;
        }
        // The buffer is sized from the split length of the file, and readFully fills it completely
        // or throws.
        byte[] contents = new byte[(int) length];
        FSDataInputStream in = path.getFileSystem(conf).open(path);
        try {
            IOUtils.readFully(in, contents, 0, contents.length);
        } finally {
            // The stream is closed here, right after reading, so close() has nothing left to
            // release.
            IOUtils.closeStream(in);
        }
        value.set(contents, 0, contents.length);
        // The flag makes later calls return false, so each reader yields exactly one record.
        processed = true;
        return true;
    }

    @Override
    public LongWritable getCurrentKey() {
        return key;
    }

    @Override
    public Text getCurrentValue() {
        return value;
    }

    @Override
    public float getProgress() {
        // Progress jumps from 0 to 1 once the single record has been read.
        return processed ? 1.0f : 0.0f;
    }

    @Override
    public void close() {
    }
}
