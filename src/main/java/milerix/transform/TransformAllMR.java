/*
 * Runs a map-only Hadoop job. main resolves the data model and original table from the job and
 * table documents, clears the output folder and submits through IWJob. Each mapper loads the
 * evaluator method from TransformAllSample once in setup and applies it line by line in map.
 */
package milerix.transform;

import com.mongodb.DBObject;

import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.mongodb.store;
import milerix.tools.utils.IWPathUtil;

import java.io.IOException;
import java.lang.reflect.Method;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.bson.types.ObjectId;

/**
 * Main class of a MapReduce evaluator jar (args: datamodel table id, job id): a map-only job that runs the
 * generated TransformAll.evaluate over each comma-separated line of the table's data model input folder
 * (in/&lt;originalTableId&gt;) and writes the transformed lines to its out/&lt;originalTableId&gt; folder.
 */
public class TransformAllMR {

	public static class TransformMapper extends Mapper<LongWritable, Text, NullWritable, Text> {
		private Object transformAll;
		private Method evaluate;

		@Override
		protected void setup(Context context) throws IOException {
			try {
				evaluate = TransformAllSample.evaluator();
				// One instance per mapper task, made through the no-argument constructor of the
				// class that declares evaluate.
				transformAll = evaluate.getDeclaringClass().getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IOException(e);
			}
		}

		@Override
		protected void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
			try {
				// The -1 limit keeps trailing empty fields, so "a,b," gives three values. The cast
				// passes the array as a single argument instead of spreading it as varargs.
				String[] out = (String[]) evaluate.invoke(transformAll, (Object) value.toString().split(",", -1));
				// StringUtils.join writes null elements as empty strings.
				context.write(NullWritable.get(), new Text(StringUtils.join(out, ',')));
			} catch (ReflectiveOperationException e) {
				throw new IOException(e);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		String datamodelTableId = args[0], jobId = args[1];
		// The job document must have params and the table document originalTableId, since both are
		// dereferenced.
		String datamodelId = (String) ((DBObject) store.getObjectById("jobs", new ObjectId(jobId)).get("params")).get("datamodelId");
		String tableId = store.getObjectById("datamodel_tables", new ObjectId(datamodelTableId)).get("originalTableId").toString();
		Path out = new Path(IWPathUtil.getDWSourceOutFolder(datamodelId, datamodelTableId, tableId));
		Job job = Job.getInstance(new Configuration());
		FileSystem fs = out.getFileSystem(job.getConfiguration());
		// FileOutputFormat refuses an existing output folder, so earlier results are removed
		// first.
		if (fs.exists(out))
			fs.delete(out, true);
		job.setJobName("Transformations for datamodel table " + datamodelTableId);
		job.setJarByClass(TransformAllMR.class);
		job.setMapperClass(TransformMapper.class);
		// With no reducers, mapper output is written straight to the output folder.
		job.setNumReduceTasks(0);
		job.setOutputKeyClass(NullWritable.class);
		job.setOutputValueClass(Text.class);
		FileInputFormat.addInputPath(job, new Path(IWPathUtil.getDWSourceInFolder(datamodelId, datamodelTableId, tableId)));
		FileOutputFormat.setOutputPath(job, out);
		// Exit code 0 when IWJob reports success, 1 otherwise.
		System.exit(new IWJob(job, IWJob.JOB_TYPE.TRANSFORMATION, jobId).submitAndMonitor() ? 0 : 1);
	}
}
