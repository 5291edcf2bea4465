package milerix.tools.format.parquet;

import java.io.IOException;

import milerix.tools.format.ParquetUtils;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.io.parquet.write.DataWritableWriteSupport;
import org.apache.hadoop.hive.serde2.io.ParquetHiveRecord;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.parquet.hadoop.ParquetOutputFormat;

/**
 * New-API (mapreduce) Parquet output of the ParquetHiveRecords ParquetHiveSerDe serializes. The
 * file schema is taken from the first record's inspector, so named outputs of another schema
 * (error records) work too; a task that writes no record leaves no file.
 */
public class MapreduceParquetOutputFormat extends FileOutputFormat<NullWritable, Writable> {

	@Override
	public RecordWriter<NullWritable, Writable> getRecordWriter(final TaskAttemptContext context)
			throws IOException, InterruptedException {
		final Path file = getDefaultWorkFile(context, "");
		return new RecordWriter<NullWritable, Writable>() {
			private RecordWriter<Void, ParquetHiveRecord> writer;

			@Override
			public void write(NullWritable key, Writable value) throws IOException, InterruptedException {
				ParquetHiveRecord record = (ParquetHiveRecord) value;
				if (writer == null) {
					context.getConfiguration().set(DataWritableWriteSupport.PARQUET_HIVE_SCHEMA,
							ParquetUtils.convert(record.getObjectInspector()));
					writer = new ParquetOutputFormat<ParquetHiveRecord>(new DataWritableWriteSupport())
							.getRecordWriter(context, file);
				}
				writer.write(null, record);
			}

			@Override
			public void close(TaskAttemptContext ctx) throws IOException, InterruptedException {
				if (writer != null) {
					writer.close(ctx);
				}
			}
		};
	}
}
