/*
 * Writes each task's Avro records into one ORC file at the task's default work file path. It hands
 * that path to AvroOrcRecordWriter, which does the conversion.
 */
package milerix.tools.orc;

import java.io.IOException;

import org.apache.avro.mapred.AvroKey;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

public class AvroOrcOutputFormat<T> extends FileOutputFormat<AvroKey<T>,Writable> {

    @Override
    public RecordWriter getRecordWriter(TaskAttemptContext context)
            throws IOException, InterruptedException {

        // The empty extension leaves the file name as the plain default work file name.
        Path file = getDefaultWorkFile(context, "");
        return new AvroOrcRecordWriter(context, file);

    }

}
