/*
 * Adapts Hadoop's plain text line reading to combined splits, so one file inside a
 * CombineFileSplit is read as lines keyed by their byte offset.
 */
package milerix.discovery.filecrawler.generic.json.inputformat;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileRecordReaderWrapper;
import org.apache.hadoop.mapreduce.lib.input.CombineFileSplit;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;

public class TextRecordReaderWrapper  extends CombineFileRecordReaderWrapper<LongWritable, Text> {



	public TextRecordReaderWrapper(CombineFileSplit split, TaskAttemptContext context, Integer idx) throws IOException, InterruptedException {
		// The idx argument picks which file of the combined split this wrapper reads.
		super( new TextInputFormat(), split, context, idx);
	}
}
