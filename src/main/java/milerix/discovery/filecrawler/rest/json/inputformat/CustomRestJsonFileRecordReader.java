/*
 * Reads one whole file into memory, parses it as a single JSON array, and hands out its elements
 * one at a time as map input. initialize finds, reads and parses the file, and stores the array
 * and its length. nextKeyValue only compares the cursor with that length. getCurrentValue is the
 * only method that moves the cursor, so each element is consumed by exactly one getCurrentValue
 * call after nextKeyValue returns true. getCurrentKey and getProgress report the same cursor.
 */
package milerix.discovery.filecrawler.rest.json.inputformat;

import milerix.tools.ExceptionHandling.IWException;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomRestJsonFileRecordReader extends RecordReader<LongWritable, Object> {

    private static final Log LOG = LogFactory.getLog(CustomRestJsonFileRecordReader.class);
    private FileSplit fileSplit;
    /**
     * Parsed array, set by initialize and released by close.
     */
    JSONArray records;
    /**
     * Element count cached at parse time; nextKeyValue and getProgress rely on it.
     */
    int length;
    /**
     * Zero-based index of the next element to hand out.
     */
    int current = 0;

    /**
     * Standalone entry point that runs the same read-and-parse steps as initialize on a fixed
     * local path with a default Configuration, then prints the filesystem scheme, its class and
     * the parsed array.
     */
    public static void main(String[] args) throws IOException {
        Path filePath = new Path("/Users/sample-user/Downloads/sample/json.output");
        FileSystem fs = filePath.getFileSystem(new Configuration());
        System.out.println(fs.getScheme());
        System.out.println(fs.getClass());
        if (fs.exists(filePath)) {
            FileStatus[] fstatus = fs.listStatus(filePath);
            long size = fstatus[0].getLen();
            FSDataInputStream inputStream = fs.open(filePath);
            inputStream.seek(0);
            byte[] buffer = new byte[(int) size];
            inputStream.readFully(buffer);
            inputStream.close();
            JSONArray json;

            try {
                json = new JSONArray(new String(buffer));
                System.out.println(json);
            } catch (Exception e) {
                throw new IWException("Cannot parse json from input file", e);
            }
        }
    }

    @Override
    public void initialize(InputSplit inputSplit, TaskAttemptContext context) throws IOException, InterruptedException {
        Configuration config = context.getConfiguration();
        fileSplit = (FileSplit) inputSplit;
        Path filePath = fileSplit.getPath();
        FileSystem fs = filePath.getFileSystem(config);
        if (fs.exists(filePath)) {
            FileStatus[] fstatus = fs.listStatus(filePath);
            // For a plain file, listStatus returns that file's own status, so the first entry's
            // length is the file size.
            long size = fstatus[0].getLen();
            FSDataInputStream inputStream = fs.open(filePath);
            // The whole file is buffered at once, and the int cast limits it to what fits in one
            // Java array.
            byte[] buffer = new byte[(int) size];
            try {
                inputStream.readFully(buffer);
            } finally {
                inputStream.close();
            }
            JSONArray json;

            try {
                // Uses the platform default charset; a top-level JSON object or malformed text
                // throws here and is rethrown as IWException.
                json = new JSONArray(new String(buffer));
                length = json.length();
                records = json;
                LOG.info("Successfully parsed json file...");
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Json file: " + json);
                }
            } catch (Exception e) {
                throw new IWException("Cannot parse json from input file", e);
            }
        } else {
            // A missing file fails the task instead of yielding zero records.
            throw new IWException("Path does not exist: " + filePath.toString());
        }
    }

    @Override
    public void close() throws IOException {
        records = null;
    }

    @Override
    public LongWritable getCurrentKey() throws IOException, InterruptedException {
        // Read before getCurrentValue, this is the index of the element about to be returned; read
        // after it, it is one past that index.
        return new LongWritable(current);
    }

    @Override
    public JSONObject getCurrentValue() throws IOException, InterruptedException {
        // The cursor advances before the lookup, so an element that is not an object is still
        // consumed; with current 0 this returns element 0 and leaves current at 1.
        current++;
        try {
            return records.getJSONObject(current - 1);
        } catch (JSONException e) {
            // A non-object element, such as a number or a nested array, yields a null value
            // instead of failing the task.
            return null;
        }
    }

    @Override
    public float getProgress() throws IOException, InterruptedException {
        // An empty array reports full progress, which also avoids dividing by zero.
        if (length == 0) {
            return 1;
        }
        // Fraction consumed; for length 4 and current 1 this is 1 - 3/4 = 0.25.
        return 1 - (float) (length - current) / length;
    }

    @Override
    public boolean nextKeyValue() throws IOException, InterruptedException {
        // Does not advance the cursor, so calling it again without getCurrentValue keeps returning
        // true.
        return (length - current) > 0;
    }
}
