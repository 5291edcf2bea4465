/*
 * Writes one output file per task. For each value it writes the value's bytes and then the
 * configured delimiter encoded as UTF-8. The stream is opened once in getRecordWriter and closed
 * by the writer's close.
 */
package milerix.tools.hive.dump;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

/**
 * Writes each value as one line ended by the row separator set under NEWLINE_DELIMITER ("\n" when
 * unset); keys are not written.
 */
public class TextOutputFormat<K, V> extends FileOutputFormat<K, V> {

    public static final String NEWLINE_DELIMITER = "dump.output.row.delimiter";

    @Override
    public RecordWriter<K, V> getRecordWriter(TaskAttemptContext context) throws IOException {
        Configuration conf = context.getConfiguration();
        final byte[] newline = conf.get(NEWLINE_DELIMITER, "\n").getBytes(StandardCharsets.UTF_8);
        Path file = getDefaultWorkFile(context, "");
        // With overwrite set to false, create fails if the work file already exists.
        final DataOutputStream out = file.getFileSystem(conf).create(file, false);
        return new RecordWriter<K, V>() {
            @Override
            public void write(K key, V value) throws IOException {
                if (value instanceof Text) {
                    // Text.getBytes returns the backing array, which can be longer than the
                    // content, so only getLength bytes are written.
                    out.write(((Text) value).getBytes(), 0, ((Text) value).getLength());
                } else {
                    // Other values go through String.valueOf, so a null value is written as the
                    // text null.
                    out.write(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
                }
                out.write(newline);
            }

            @Override
            public void close(TaskAttemptContext ctx) throws IOException {
                out.close();
            }
        };
    }
}
