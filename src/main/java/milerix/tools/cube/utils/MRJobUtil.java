/*
 * Reads MapReduce job status from the cluster and mirrors it into the mr_jobs collection, linking
 * each Hadoop job to an owning job id. getJobStatus opens and closes a Cluster client on each
 * call, using the static conf built once at class load by getConfiguration. updateMRJobLog records
 * the live state, and stopMRJobs marks recorded running jobs as KILLED. All three public methods
 * log exceptions and swallow them.
 */
package milerix.tools.cube.utils;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;

import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.mongodb.store;
import milerix.tools.utils.IngestionFileSystemUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.JobID;
import org.apache.hadoop.mapreduce.Cluster;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobStatus;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MRJobUtil {
	private static Logger logger = LoggerFactory.getLogger(MRJobUtil.class);
	private static Configuration conf = getConfiguration();

	/**
	 * Returns null both when the job is unknown and when the lookup fails, so callers cannot tell
	 * the two apart. A malformed id makes JobID.forName throw, which also ends as null.
	 */
	public static JobStatus getJobStatus(String jobId) {
		JobStatus jobStatus = null;
		Cluster cluster = null;
		try {
			cluster = new Cluster(conf);
			Job job = cluster.getJob(JobID.forName(jobId));
			if (job != null) {
				jobStatus = job.getStatus();
			} else {
				logger.info("No job found, jobId: " + jobId);
			}
		} catch (Exception e) {
			logger.error("Error while getting job status, jobId: " + jobId, e);
		} finally {
			if (cluster != null) {
				try {
					cluster.close();
				} catch (Exception e) {
					logger.error("Error while closing cluster client, jobId: " + jobId, e);
				}
			}
		}
		return jobStatus;
	}

	public static void updateMRJobLog(String iwJobId, String mrJobId, IWJob.JOB_TYPE type) {
		try{
			JobStatus jobStatus = getJobStatus(mrJobId);
			if(jobStatus == null){
				logger.info("No job found, jobId: " + mrJobId);
				return;
			}

			BasicDBObject q = new BasicDBObject();
			q.put("hadoopJobId", mrJobId);
			q.put("description", jobStatus.getJobName());
			BasicDBObject doc = new BasicDBObject();
			doc.put("jobType", type.getJobType());
			doc.put("hadoopJobId", mrJobId);
			doc.put("description", jobStatus.getJobName());
			doc.put("jobId", new ObjectId(iwJobId));
			doc.put("status", jobStatus.getState().name());
			// PREP stores 0, RUNNING scales progress fractions from 0 to 1 (a map progress of 0.45
			// becomes 45.0), and every other state counts as finished at 100.
			if(jobStatus.getState().equals(JobStatus.State.PREP)){
				doc.put("mapPercent", 0);
				doc.put("reducePercent", 0);
			}
			else if(jobStatus.getState().equals(JobStatus.State.RUNNING)){
				doc.put("mapPercent", jobStatus.getMapProgress()*100);
				doc.put("reducePercent", jobStatus.getReduceProgress()*100);

			}
			else {
				doc.put("mapPercent", 100.0);
				doc.put("reducePercent", 100.0);
				// The int cast applies to the millisecond difference before dividing by 1000, and
				// integer division truncates, so 90500 ms gives 90 seconds.
				doc.put("duration", (int)(jobStatus.getFinishTime() - jobStatus.getStartTime())/1000);
			}
			store metadatastore = new store("");
			metadatastore.update("mr_jobs", doc, q);

		} catch (Exception e){
			logger.error("Failed logging MR job, jobId: " + mrJobId, e);
		}
	}

	public static void stopMRJobs(String jobId) {
		try{
			BasicDBObject q = new BasicDBObject();
			q.put("jobId", new ObjectId(jobId));
			store mongoStore = new store("");

			DBCursor cursor = mongoStore.find("mr_jobs", q);
			if(cursor != null) {
				try {
				while (cursor.hasNext()) {
					BasicDBObject obj = (BasicDBObject) cursor.next();
					String status = (String) obj.get("status");
					String hadoopJobId = (String) obj.get("hadoopJobId");
					// Only records still marked RUNNING change. The update touches only the stored
					// record and sends no kill request to the cluster.
					if(status != null && status.equals("RUNNING")){
						BasicDBObject query = new BasicDBObject();
						query.put("hadoopJobId", hadoopJobId);
						BasicDBObject doc = new BasicDBObject();
						doc.put("status", "KILLED");
						doc.put("mapPercent", 100.0);
						doc.put("reducePercent", 100.0);
						BasicDBObject set = new BasicDBObject("$set", doc);
						mongoStore.update("mr_jobs", set, query);
					}
				}
				} finally {
					cursor.close();
				}
			}

		} catch (Exception e){
			logger.error("Failed stopping MR jobs", e);
		}
	}

	/**
	 * Leaves non-blank temp-directory values as they are, filling in /tmp only where
	 * hadoop.tmp.dir or hbase.fs.tmp.dir is blank.
	 */
	private static Configuration getConfiguration(){
		Configuration conf = IngestionFileSystemUtil.getConf();
		conf.set("dfs.client.block.write.locateFollowingBlock.retries", "8");
		if(StringUtils.isBlank(conf.get("hadoop.tmp.dir")))
			conf.set("hadoop.tmp.dir", "/tmp");
		if(StringUtils.isBlank(conf.get("hbase.fs.tmp.dir")))
			conf.set("hbase.fs.tmp.dir", "/tmp");
		return conf;
	}
}
