/*
 * Packs many files into each split and reads them one after another. CombineFileRecordReader
 * builds a FileReader for each file index, and that reader wraps the file's slice as a plain
 * FileSplit. It then delegates to the record reader of the input format that FormatUtilsFactory
 * picks from the job configuration. Keys are always NullWritable, and values are the delegate's
 * values cast to Writable.
 */
package milerix.tools.format;

import java.io.IOException;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.CombineFileRecordReader;
import org.apache.hadoop.mapreduce.lib.input.CombineFileSplit;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

/**
 * Packs many ORC or Parquet files (the format named by milerix.serial.format) into each split; each
 * file is read with that format's own input format and its rows are the values.
 */
public class WritableCombineFileInputFormat extends CombineFileInputFormat<NullWritable, Writable> {

	@Override
	public RecordReader<NullWritable, Writable> createRecordReader(InputSplit split, TaskAttemptContext context)
			throws IOException {
		// CombineFileRecordReader creates FileReader reflectively, so FileReader must keep its
		// (CombineFileSplit, TaskAttemptContext, Integer) constructor.
		return new CombineFileRecordReader<NullWritable, Writable>((CombineFileSplit) split, context, FileReader.class);
	}

	public static class FileReader extends RecordReader<NullWritable, Writable> {
		private final FileSplit split;
		private final RecordReader<?, ?> reader;

		public FileReader(CombineFileSplit split, TaskAttemptContext context, Integer index)
				throws IOException, InterruptedException {
			this.split = new FileSplit(split.getPath(index), split.getOffset(index), split.getLength(index),
					split.getLocations());
			this.reader = FormatUtilsFactory.getFormatUtil(context.getConfiguration()).getInputFormatObj()
					.createRecordReader(this.split, context);
		}

		@Override
		public void initialize(InputSplit ignored, TaskAttemptContext context) throws IOException, InterruptedException {
			reader.initialize(split, context);
		}

		@Override
		public boolean nextKeyValue() throws IOException, InterruptedException {
			return reader.nextKeyValue();
		}

		@Override
		public NullWritable getCurrentKey() {
			return NullWritable.get();
		}

		@Override
		public Writable getCurrentValue() throws IOException, InterruptedException {
			// The cast fails if the delegate format yields values that are not Writable.
			return (Writable) reader.getCurrentValue();
		}

		@Override
		public float getProgress() throws IOException, InterruptedException {
			return reader.getProgress();
		}

		@Override
		public void close() throws IOException {
			reader.close();
		}
	}
}
