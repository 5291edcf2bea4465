/*
 * Reads BSON documents one at a time from a byte range of a file, keying each by its offset.
 */
package milerix.discovery.filecrawler.generic.bson.inputformat;

import java.io.IOException;

import org.apache.commons.io.input.BoundedInputStream;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.bson.BSONObject;
import org.bson.BasicBSONDecoder;

/**
 * Reads the BSON documents of a split one by one; the key is the document's byte offset.
 */
public class BSONFileRecordReader extends RecordReader<LongWritable, BSONObject> {

    private final BasicBSONDecoder decoder = new BasicBSONDecoder();
    private FSDataInputStream in;
    private long start;
    private long end;
    private final LongWritable key = new LongWritable();
    private BSONObject value;

    public BSONFileRecordReader() {
    }

    @Override
    public void initialize(InputSplit split, TaskAttemptContext context) throws IOException {
        // The split must be a FileSplit; end is exclusive, so start 100 with length 50 gives end
        // 150.
        FileSplit fileSplit = (FileSplit) split;
        Path file = fileSplit.getPath();
        start = fileSplit.getStart();
        end = start + fileSplit.getLength();
        in = file.getFileSystem(context.getConfiguration()).open(file);
        in.seek(start);
    }

    @Override
    public boolean nextKeyValue() throws IOException {
        // The stream position after the last decode is where the next document starts.
        long pos = in.getPos();
        if (pos >= end) {
            return false;
        }
        key.set(pos);
        // Bounding the stream to end - pos keeps the decoder from reading past the split; reading
        // a document moves in to the next one.
        value = decoder.readObject(new BoundedInputStream(in, end - pos));
        return true;
    }

    @Override
    public LongWritable getCurrentKey() {
        // The same LongWritable is reused and updated on every call.
        return key;
    }

    @Override
    public BSONObject getCurrentValue() {
        return value;
    }

    @Override
    public float getProgress() throws IOException {
        // An empty split reports 1.0 and so avoids dividing by zero; with start 0, end 1000 and
        // position 250 the progress is 0.25.
        return end == start ? 1.0f : Math.min(1.0f, (in.getPos() - start) / (float) (end - start));
    }

    @Override
    public void close() throws IOException {
        // in is null when initialize never ran.
        if (in != null) {
            in.close();
        }
    }
}
