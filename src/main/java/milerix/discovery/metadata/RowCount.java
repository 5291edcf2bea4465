/*
 * Counts the rows of a table's merged data with one MapReduce job and stores the total as rowCount
 * on the table's document in the tables collection. Each record maps to the same key with 1, and a
 * single reducer sums those into a long. run then parses the one output line, $sets the value and
 * deletes the output directory. args[0] is the table id and args[1] the job id.
 */
package milerix.discovery.metadata;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import milerix.tools.config.MongoDBUtil;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;
import milerix.tools.orc.ORCAvroInputFormat;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.mongodb.store;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;
import milerix.tools.utils.IngestionFileSystemUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.mapred.AvroKey;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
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

public class RowCount extends Configured implements Tool {

	public static String metadbTablesCollectionsName = "tables";
	public static String metadbProgressCollectionsName = "progress";
	private static String userID = "";
	
	/**
	 * Every record is emitted under one fixed key, so a single reduce call sees all the ones.
	 */
	public static class RowCountMapper extends Mapper<AvroKey<GenericRecord>,NullWritable, Text, IntWritable>{
		
		private Configuration conf;
		private String tableID;

		@Override
		public void map(AvroKey<GenericRecord> key, NullWritable value, Context context)
				throws IOException, InterruptedException {
			context.write(new Text("rowCount"), new IntWritable(1));
		}

		/**
		 * Reads the table id that run places in the job configuration.
		 */
		public void setup(Context context) throws IOException, InterruptedException {
			conf = context.getConfiguration();
			tableID = conf.get("tableID");
		}
	}

	/**
	 * Sums into a long, so totals above the int range do not overflow even though mapper values
	 * are IntWritable.
	 */
	public static class RowCountReducer extends Reducer<Text, IntWritable, Text, LongWritable> {

		private LongWritable result = new LongWritable();
		
		@Override
		protected void reduce(Text key, Iterable<IntWritable> values,Context context) throws IOException, InterruptedException {
			long val = 0;
			for (IntWritable value : values) {
				val += value.get();
			}
			result.set(val);
			// With an empty key the text output line is a tab then the count. For example, 5
			// records give "\t5", which splits into "" and "5".
			context.write(new Text(), result);
		}
	}

	@Override
	public int run(String[] args) throws Exception {
		
		String tableId = args[0]; 
		String jobId = args[1]; 

		DBObject tablesObj = store.getObjectById("tables", new ObjectId(tableId));
		String tableName = (String) tablesObj.get("table");
		ObjectId sourceId = (ObjectId) tablesObj.get("source");
		DBObject sourcesObj = store.getObjectById("sources", sourceId);
		String sourceName = (String) sourcesObj.get("name");	
		
		Configuration conf = getConf();
		Job job = Job.getInstance(conf);
		String outPath = IWPathUtil.getRowCountTableBasePath(new ObjectId(tableId));
		Path outputPath = new Path(outPath);
		FileSystem fs = IngestionFileSystemUtil.getFileSystem(outPath);
		if (fs.exists(outputPath)) {
			fs.delete(outputPath, true);
		}

		job.getConfiguration().set("mapreduce.job.user.classpath.first", "true");
		// Makes the table id visible to mappers through the job configuration.
		job.getConfiguration().set("tableID", tableId);
		job.setJarByClass(getClass());
		// One reducer with one key yields a single output file holding a single line.
		job.setNumReduceTasks(1);
		job.setJobName(String.format("Generating metadata: %s for %s:%s:%s",
				"Row Count", sourceName, tableName, ""));
		job.setMapperClass(RowCountMapper.class);
		job.setReducerClass(RowCountReducer.class);
		job.setOutputKeyClass(Text.class);
		// The mapper emits IntWritable while the final output is LongWritable, so the map output
		// type must be set separately or the framework would expect LongWritable from the mapper.
		job.setMapOutputValueClass(IntWritable.class);
		job.setOutputValueClass(LongWritable.class);

		job.setInputFormatClass(ORCAvroInputFormat.class);	
		ORCAvroInputFormat.setDateTimeFormats(job);
		FormatUtils formatUtils = FormatUtilsFactory.getFormatUtil(IWUtil.getTableFromJob(jobId, tableId));
		// Input is the table's merged Hive path for its storage format, read recursively.
		FileInputFormat.addInputPath(job, new Path(IWPathUtil.getSourceTableMergedHivePath(new ObjectId(tableId), formatUtils.getFormatName())));
		FileInputFormat.setInputDirRecursive(job, true);
		FileOutputFormat.setOutputPath(job, new Path(outPath));

		IWJob iwJob = new IWJob(job, IWJob.JOB_TYPE.METADATA, jobId);
		iwJob.configureMemory("source_crawl_metadata_rowcount_mr_map_mem_mb", "source_crawl_metadata_rowcount_mr_red_mem_mb");
		boolean res = iwJob.submitAndMonitor();
		
		
		if(res){
			String input=outPath+"/part-r-00000";
			Path inputpath = new Path(input);
			InputStream in =  fs.open(inputpath);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line;
			// Each line issues its own update, so if several lines appeared the last one read
			// would win.
			while ((line = reader.readLine()) != null) {
				String[] cells = line.split("\t"); 
				DBCollection mongocollection = MongoDBUtil.instance().getCollection("tables");
				BasicDBObject search = new BasicDBObject().append("_id", new ObjectId(tableId));
				// The value is written and parsed as a long.
				BasicDBObject newDocument = new BasicDBObject("$set", new BasicDBObject("rowCount", Long.parseLong(cells[1])));
				mongocollection.update(search, newDocument);
			}
			// The output directory is deleted only after a successful run; on failure it stays and
			// rowCount is not updated.
			fs.delete(new Path(outPath), true);
			in.close();
		}
		
		return res?0:1;
	}

	public static void main(String[] args) throws Exception {
		System.exit(ToolRunner.run(new RowCount(), args));
	}
}
