/*
 * Counts repeated rows in a table's merged data with one MapReduce job and stores the result as
 * numDuplicates on the table's document in the tables collection. The mapper turns each record
 * into an MD5 hex digest of its string form and emits it with 1. A single reducer counts
 * occurrences per digest. run then reads the reducer's output file and counts the digests seen
 * more than once, writes that count to MongoDB and deletes the output directory. args[0] is the
 * table id and args[1] the job id.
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
import org.json.JSONObject;
import milerix.tools.mongodb.store;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;
import milerix.tools.utils.IngestionFileSystemUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.mapred.AvroKey;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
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

public class FindDuplicates extends Configured implements Tool {
		
	public static String metadbTablesCollectionsName = "tables";
	public static String metadbProgressCollectionsName = "progress";
	private static final Logger LOGGER = LoggerFactory.getLogger(FindDuplicates.class.getName());

	/**
	 * Rows whose string forms are equal in every field hash to the same digest, so they meet in
	 * one reduce call.
	 */
	public static class DeDulicationMapper extends Mapper<AvroKey<GenericRecord>,NullWritable, Text, LongWritable>{


		/**
		 * The same writable is reused for every output pair, since the value is always 1.
		 */
		LongWritable one = new LongWritable(1);

		@Override
		public void map(AvroKey<GenericRecord> key,NullWritable value,Context context) throws IOException, InterruptedException {
			String rowValue = key.datum().toString();
			MessageDigest md;
			try {
				md = MessageDigest.getInstance("MD5");
				// getBytes uses the platform default charset, so the digest depends on it for
				// non-ASCII data.
				md.update(rowValue.getBytes());
				byte[] digest = md.digest();
				StringBuffer rowDigest = new StringBuffer();
				for (byte b : digest) {
					// Masking gives 0–255, and %02x gives two lowercase hex digits per byte. For
					// example, byte -1 becomes "ff", and the 16-byte MD5 becomes 32 characters.
					rowDigest.append(String.format("%02x", b & 0xff));
				}
				context.write(new Text(rowDigest.toString()), one);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Counts how many values arrive rather than summing them; because the mapper always emits 1
	 * the two agree. For example, a digest emitted by 3 rows is written as (digest, 3).
	 */
	public static class DeDulicationReducer extends Reducer<Text, LongWritable, Text,LongWritable > {
		
		@Override
		protected void reduce(Text key, Iterable<LongWritable> values, Context context)
				throws IOException, InterruptedException {
			Iterator<LongWritable> iter = values.iterator();
			int i=0;
			while(iter.hasNext()) {
				i++;
				iter.next();
			}
			context.write(key, new LongWritable(i));
		}
	}
	
	@Override	
	public int run(String[] args) throws Exception {

		
		String tableId = args[0]; 
		String jobId = args[1]; 
		
		int numDuplicates = 0;
		
		Configuration conf = getConf();
		Job job = Job.getInstance(conf);
		// The table document supplies the table name and source id; the source name is looked up
		// only for the job name.
		DBObject tablesObj = store.getObjectById("tables", new ObjectId(tableId));
		JSONObject tableJSON = new JSONObject(tablesObj.toString());
		String tableName = (String) tablesObj.get("table");
		
		ObjectId sourceId = (ObjectId) tablesObj.get("source");
		DBObject sourcesObj = store.getObjectById("sources", sourceId);
		String sourceName = (String) sourcesObj.get("name");
		
		String outPath = IWPathUtil.getFindDuplicatesTableBasePath(new ObjectId(tableId));
		Path outputPath = new Path(outPath);
		FileSystem fs = IngestionFileSystemUtil.getFileSystem(outPath);
		// Old output is removed first because FileOutputFormat fails the job when the output
		// directory already exists.
		if (fs.exists(outputPath)) {
			fs.delete(outputPath, true);
		}

		job.getConfiguration().set("mapreduce.job.user.classpath.first", "true");
		job.setJarByClass(getClass());
		// One reducer puts all counts in the single file part-r-00000 that is read back below.
		job.setNumReduceTasks(1);
		job.setJobName(String.format("Generating metadata: %s for %s:%s:%s",
				"Find duplicates", sourceName, tableName, ""));
		job.setMapperClass(DeDulicationMapper.class);
		job.setReducerClass(DeDulicationReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(LongWritable.class);

		job.setInputFormatClass(ORCAvroInputFormat.class);	
		ORCAvroInputFormat.setDateTimeFormats(job);
		FormatUtils formatUtils = FormatUtilsFactory.getFormatUtil(IWUtil.getTableFromJob(jobId, tableId));
		// Input is the table's merged Hive path for its storage format; recursive listing also
		// picks up files in nested subdirectories.
		FileInputFormat.addInputPath(job, new Path(IWPathUtil.getSourceTableMergedHivePath(new ObjectId(tableId), formatUtils.getFormatName())));
		FileInputFormat.setInputDirRecursive(job, true);
		FileOutputFormat.setOutputPath(job, new Path(outPath));

		IWJob iwJob = new IWJob(job, IWJob.JOB_TYPE.METADATA, jobId);
		iwJob.configureMemory("source_crawl_metadata_find_dup_mr_map_mem_mb", "source_crawl_metadata_find_dup_mr_red_mem_mb");
		boolean res = iwJob.submitAndMonitor();
		
		
		if (res) {
			String f=outPath+"/part-r-00000";
			Path path = new Path(f);
			fs = IngestionFileSystemUtil.getFileSystem(f);
			try (InputStream in = fs.open(path);
					BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
				String line;
				while ((line = reader.readLine()) != null) {
					// The default text output writes key, tab, value, so the digest is field 0 and
					// the count field 1.
					String[] data = line.split("\\t");
					String digest = data[0];
					String frequency = data[1];
					int freq = 0;
					try {
						freq = Integer.parseInt(frequency);
					} catch (NumberFormatException e) {
						// An unparseable count stays 0 and so is not counted as a duplicate.
						LOGGER.info("Not a proper number. :skipping it");
					}
					// Counts distinct repeated rows, not extra copies: a row seen 3 times adds 1,
					// not 2 or 3.
					if(freq>1)
						numDuplicates+=1;
				}
			}
		}
		LOGGER.info("number_of_duplicated_rows are : "+numDuplicates);
		// The update runs even when the job failed, in which case numDuplicates is stored as 0.
		DBCollection mongocollection = MongoDBUtil.instance().getCollection("tables");
		BasicDBObject search = new BasicDBObject().append("_id", new ObjectId(tableId));
		BasicDBObject newDocument = new BasicDBObject("$set", new BasicDBObject("numDuplicates", numDuplicates));
		mongocollection.update(search, newDocument);
		fs.delete(new Path(outPath), true);
		
		// ToolRunner passes this to System.exit in main: 0 on success, 1 on failure.
		return res?0:1;

	}

	public static void main(String[] args) throws Exception {
		System.exit(ToolRunner.run(new FindDuplicates(), args));
	}
}
