/*
 * Runs two MapReduce jobs in order and then writes their result onto the table record. The first
 * job reads the table's merged data through ORCAvroInputFormat and emits one "column, tab, value"
 * key per cell, skipping ziw_ columns, then sums the counts. The second job reads those text
 * lines, keys them by column and frequency using the AggregateKey comparators, and writes one line
 * per column: either non-categorical, or the category count, values and frequencies. run then
 * reads those lines, copies the fields onto columns with matching names and saves the whole column
 * list. The working directory is deleted before the jobs and again after success.
 */
package milerix.discovery.metadata;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.metadata.categorical.mr.AggregateKey;
import milerix.discovery.metadata.categorical.mr.AggregateKeyComparator;
import milerix.discovery.metadata.categorical.mr.AggregateKeyGroupingComparator;
import milerix.tools.config.IngestionConfig;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.mongodb.store;
import milerix.tools.orc.ORCAvroInputFormat;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;
import milerix.tools.utils.IngestionFileSystemUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.mapred.AvroKey;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Computes the value frequencies of every column of a table's merged data (first job), then the
 * most frequent values per column (second job), and stores categoricalType, numCategories,
 * categories and categoryFrequencies on the table's columns. Takes tableId, overwrite and jobId.
 */
public class CategoricalData extends Configured implements Tool {
	private static final Logger LOGGER = LoggerFactory.getLogger(CategoricalData.class.getName());
	/**
	 * Field separator in both jobs' keys and text lines; the mapper replaces tabs and line breaks
	 * inside values so a value cannot add fields or lines.
	 */
	private static final String SEP = "\t";

	public static class FrequencyMapper extends Mapper<AvroKey<GenericRecord>, NullWritable, Text, LongWritable> {
		/**
		 * One shared count of 1, emitted for every cell.
		 */
		private final LongWritable one = new LongWritable(1);

		@Override
		public void map(AvroKey<GenericRecord> key, NullWritable value, Context context) throws IOException, InterruptedException {
			GenericRecord record = key.datum();
			for (Schema.Field field : record.getSchema().getFields()) {
				// The ziw_ prefix is matched case-insensitively, so ZIW_ columns are skipped too.
				if (!field.name().toLowerCase().startsWith("ziw_")) {
					// String.valueOf turns a null cell into the text "null", so nulls are counted
					// as that value.
					String val = String.valueOf(record.get(field.pos())).replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
					// Example: a column city holding Paris emits key "city\tParis" with count 1.
					context.write(new Text(field.name() + SEP + val), one);
				}
			}
		}
	}

	/**
	 * Used as both combiner and reducer: summing gives the same total however the counts are
	 * grouped, and its input and output types match.
	 */
	public static class FrequencyReducer extends Reducer<Text, LongWritable, Text, LongWritable> {
		@Override
		protected void reduce(Text key, Iterable<LongWritable> values, Context context) throws IOException, InterruptedException {
			long sum = 0;
			for (LongWritable v : values) {
				sum += v.get();
			}
			context.write(key, new LongWritable(sum));
		}
	}

	public static class CategoryMapper extends Mapper<LongWritable, Text, AggregateKey, Text> {
		@Override
		public void map(LongWritable key, Text line, Context context) throws IOException, InterruptedException {
			// Each line of the first job's text output is "column, value, count", e.g.
			// "city\tParis\t42" gives ["city", "Paris", "42"]. The -1 limit keeps an empty value
			// as "" instead of dropping the field.
			String[] parts = line.toString().split(SEP, -1);
			long frequency = Long.parseLong(parts[2]);
			// The key carries column and frequency, and the sort and grouping comparators decide
			// value order and which keys share one reduce call. The value keeps the value and
			// count for output.
			context.write(new AggregateKey(parts[0], "", frequency), new Text(parts[1] + SEP + frequency));
		}
	}

	/** Values of one column arrive most frequent first; more than max.categories values make it non-categorical. */
	public static class CategoryReducer extends Reducer<AggregateKey, Text, Text, NullWritable> {
		@Override
		protected void reduce(AggregateKey key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
			// Falls back to 100 when the driver did not set max.categories.
			int max = context.getConfiguration().getInt("max.categories", 100);
			List<String> categories = new ArrayList<>();
			List<String> frequencies = new ArrayList<>();
			for (Text value : values) {
				// The check runs before adding, so exactly max values stay categorical. With max
				// 3, the fourth value finds size 3 and the column is written as non-categorical.
				if (categories.size() == max) {
					context.write(new Text(key.getKey() + SEP + "non-categorical"), NullWritable.get());
					return;
				}
				String[] parts = value.toString().split(SEP, -1);
				categories.add(parts[0]);
				frequencies.add(parts[1]);
			}
			// Example line: "city\tcategorical\t2\tParis,Rome\t42,7". Values and frequencies are
			// comma-joined in matching order.
			context.write(new Text(key.getKey() + SEP + "categorical" + SEP + categories.size() + SEP
					+ StringUtils.join(categories, ",") + SEP + StringUtils.join(frequencies, ",")), NullWritable.get());
		}
	}

	@Override
	public int run(String[] args) throws Exception {
		// Arguments are positional: table id, overwrite flag ("true" or anything else as false),
		// job id.
		String tableId = args[0];
		boolean overwrite = Boolean.parseBoolean(args[1]);
		String jobId = args[2];
		ObjectId tableObjectId = new ObjectId(tableId);
		DBObject tableObj = store.getObjectById("tables", tableObjectId);
		String freqPath = IWPathUtil.getCategoricalTableFreqPath(tableObjectId);
		String catPath = IWPathUtil.getCategoricalTableCatPath(tableObjectId);
		FileSystem fs = IngestionFileSystemUtil.getFileSystem(IWPathUtil.getCategoricalTableBasePath(tableObjectId));
		// Deletes the whole working tree recursively first, because FileOutputFormat fails a job
		// whose output directory already exists.
		fs.delete(new Path(IWPathUtil.getCategoricalTableBasePath(tableObjectId)), true);

		Job freqJob = Job.getInstance(getConf());
		freqJob.setJarByClass(getClass());
		freqJob.setJobName("Generating metadata: Categorical data frequencies for " + tableObj.get("table"));
		freqJob.setMapperClass(FrequencyMapper.class);
		// The combiner sums the 1s on the map side, so far fewer records are shuffled.
		freqJob.setCombinerClass(FrequencyReducer.class);
		freqJob.setReducerClass(FrequencyReducer.class);
		freqJob.setOutputKeyClass(Text.class);
		freqJob.setOutputValueClass(LongWritable.class);
		freqJob.setInputFormatClass(ORCAvroInputFormat.class);
		ORCAvroInputFormat.setDateTimeFormats(freqJob);
		FormatUtils formatUtils = FormatUtilsFactory.getFormatUtil(IWUtil.getTableFromJob(jobId, tableId));
		// The input directory depends on the table's storage format name and is read recursively.
		FileInputFormat.addInputPath(freqJob, new Path(IWPathUtil.getSourceTableMergedHivePath(tableObjectId, formatUtils.getFormatName())));
		FileInputFormat.setInputDirRecursive(freqJob, true);
		FileOutputFormat.setOutputPath(freqJob, new Path(freqPath));
		IWJob iwFreqJob = new IWJob(freqJob, IWJob.JOB_TYPE.METADATA, jobId);
		iwFreqJob.configureMemory("source_crawl_metadata_categorical_mr_map_mem_mb", "source_crawl_metadata_categorical_mr_red_mem_mb");
		// On failure it returns 1 before the second job and leaves the working directory in place.
		if (!iwFreqJob.submitAndMonitor()) {
			return 1;
		}

		Job catJob = Job.getInstance(getConf());
		catJob.setJarByClass(getClass());
		catJob.setJobName("Generating metadata: Categorical data categories for " + tableObj.get("table"));
		// Reads max_categories for this table from the job record, defaulting to 100, and passes
		// it to the reducers through the configuration.
		catJob.getConfiguration().setInt("max.categories", IngestionConfig.getIntFromTable(
				store.getObjectById("jobs", new ObjectId(jobId)), tableId, "max_categories", 100));
		// One reducer writes every column's line into one output, which the loop below reads.
		catJob.setNumReduceTasks(1);
		catJob.setMapperClass(CategoryMapper.class);
		catJob.setReducerClass(CategoryReducer.class);
		catJob.setMapOutputKeyClass(AggregateKey.class);
		catJob.setMapOutputValueClass(Text.class);
		catJob.setSortComparatorClass(AggregateKeyComparator.class);
		catJob.setGroupingComparatorClass(AggregateKeyGroupingComparator.class);
		catJob.setOutputKeyClass(Text.class);
		catJob.setOutputValueClass(NullWritable.class);
		FileInputFormat.addInputPath(catJob, new Path(freqPath));
		FileOutputFormat.setOutputPath(catJob, new Path(catPath));
		IWJob iwCatJob = new IWJob(catJob, IWJob.JOB_TYPE.METADATA, jobId);
		iwCatJob.configureMemory("source_crawl_metadata_categorical_mr_map_mem_mb", "source_crawl_metadata_categorical_mr_red_mem_mb");
		if (!iwCatJob.submitAndMonitor()) {
			return 1;
		}

		// The column objects are changed in place and the whole list is stored in one set call.
		BasicDBList columns = (BasicDBList) tableObj.get("columns");
		for (FileStatus part : fs.globStatus(new Path(catPath, "part-*"))) {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(fs.open(part.getPath())))) {
				String line;
				while ((line = reader.readLine()) != null) {
					String[] data = line.split(SEP, -1);
					for (Object c : columns) {
						BasicDBObject col = (BasicDBObject) c;
						// Names match case-insensitively. Without overwrite, a column that already
						// has categoricalType keeps all its fields.
						if (!col.getString("name").equalsIgnoreCase(data[0]) || (!overwrite && col.containsField("categoricalType"))) {
							continue;
						}
						col.put("categoricalType", data[1]);
						// Non-categorical lines have only two fields, so the three category fields
						// are written only for categorical lines.
						if (data.length > 2) {
							col.put("numCategories", Integer.parseInt(data[2]));
							col.put("categories", data[3]);
							col.put("categoryFrequencies", data[4]);
						}
					}
				}
			}
		}
		store.set("tables", new BasicDBObject("columns", columns), tableObjectId);
		// Deletes the working files only after both jobs and the store update succeeded.
		fs.delete(new Path(IWPathUtil.getCategoricalTableBasePath(tableObjectId)), true);
		LOGGER.info("categorical data computed for table " + tableId);
		return 0;
	}

	public static void main(String[] args) throws Exception {
		// The process exit code is run's return value: 0 on success, 1 when either job failed.
		System.exit(ToolRunner.run(new CategoricalData(), args));
	}
}
