// Part of the stand-in for the platform's patched Sqoop 1.4.7 import: reads the rows of the --query through the
// data-driven JDBC input format, runs the row processor named under ROW_PROCESSOR on each row's column map, and
// hands the row on as a Hive record of hive.schema.string (columns matched by cleaned, lower-cased name).
package org.apache.sqoop.mapreduce;

import com.cloudera.sqoop.lib.SqoopRecord;
import com.cloudera.sqoop.mapreduce.db.DataDrivenDBInputFormat;

import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;
import milerix.tools.mrcommons.IWHelper;
import milerix.tools.mrcommons.IWRecordProcessor;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.utils.IWUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public class QueryInputFormat extends InputFormat<LongWritable, Object> implements Configurable {
	public static final String ROW_PROCESSOR = "sqoop.iw.row.processor";
	private final DataDrivenDBInputFormat<SqoopRecord> rows = new DataDrivenDBInputFormat<>();

	@Override
	public List<InputSplit> getSplits(JobContext context) throws IOException, InterruptedException {
		return rows.getSplits(context);
	}

	@Override
	public RecordReader<LongWritable, Object> createRecordReader(InputSplit split, TaskAttemptContext context)
			throws IOException, InterruptedException {
		RecordReader<LongWritable, SqoopRecord> reader = rows.createRecordReader(split, context);
		return new RecordReader<LongWritable, Object>() {
			private SettableStructObjectInspector oip;
			private IWRecordProcessor processor;
			private Configuration conf;
			private Object value;

			@Override
			public void initialize(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
				conf = context.getConfiguration();
				oip = FormatUtilsFactory.getFormatUtil(conf).getSettableStructObjectInspector(IWHelper.getTypeInfo(conf));
				if (conf.get(ROW_PROCESSOR) != null) {
					try {
						processor = (IWRecordProcessor) conf.getClassByName(conf.get(ROW_PROCESSOR)).newInstance();
					} catch (ReflectiveOperationException e) {
						throw new IOException(e);
					}
					processor.initialize(null, IWHelper.getTableJson(conf));
				}
				reader.initialize(split, context);
			}

			@Override
			@SuppressWarnings("unchecked")
			public boolean nextKeyValue() throws IOException, InterruptedException {
				try {
					if (!reader.nextKeyValue())
						return false;
				} catch (IOException e) {
					ProgressUtil.addError(conf.get("iw.job.id"), "Reading the rows of " + context.getJobName() + " failed: " + ExceptionUtils.getRootCauseMessage(e), e);
					throw e;
				}
				Map<String, Object> row = reader.getCurrentValue().getFieldMap();
				if (processor != null)
					row = (Map<String, Object>) processor.processRecord(row, conf);
				Map<String, String> byField = new HashMap<>();
				for (Map.Entry<String, Object> col : row.entrySet())
					if (col.getValue() != null)
						byField.put(IWUtil.removeNonAlplaNumericChars(col.getKey()).toLowerCase(), String.valueOf(col.getValue()));
				value = FormatUtils.getInMemObj(oip, FormatUtils.stringMapToWritables(byField, oip).toArray());
				return true;
			}

			@Override
			public LongWritable getCurrentKey() throws IOException, InterruptedException {
				return reader.getCurrentKey();
			}

			@Override
			public Object getCurrentValue() {
				return value;
			}

			@Override
			public float getProgress() throws IOException, InterruptedException {
				return reader.getProgress();
			}

			@Override
			public void close() throws IOException {
				reader.close();
			}
		};
	}

	@Override
	public void setConf(Configuration conf) {
		rows.setConf(conf);
	}

	@Override
	public Configuration getConf() {
		return rows.getConf();
	}
}
