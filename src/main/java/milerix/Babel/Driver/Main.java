/*
 * Marks the job running, builds and runs its driver, then records the outcome in the job's
 * progress. Every Throwable inside the try is caught and recorded as an error, so the end time and
 * final status are written afterwards.
 */
package milerix.Babel.Driver;

import com.mongodb.DBObject;

import milerix.tools.config.IWConstants;
import milerix.tools.mongodb.store;
import milerix.tools.progress.ProgressUtil;

import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.bson.types.ObjectId;

/**
 * Start of a transformation job: -jobId &lt;id&gt;. The job's jobType (TRANSFORM_DW_LOCAL, TRANSFORM_DW_MR or
 * TRANSFORM_SS, in any case) picks the driver built by DriverFactory.
 */
public class Main {

	public static void main(String[] args) throws Exception {
		Options options = new Options();
		options.addRequiredOption("jobId", "jobId", true, "ObjectId of the transformation job");
		String jobId = new DefaultParser().parse(options, args).getOptionValue("jobId");
		ProgressUtil.updateJobStartTime(jobId);
		ProgressUtil.updateStatus(jobId, "running");
		// Stays false unless transform returns true, so any exception ends the job as failed.
		boolean success = false;
		try {
			DBObject job = store.getObjectById("jobs", new ObjectId(jobId));
			// Upper-casing lets lowercase jobType strings match; an unknown value throws
			// IllegalArgumentException and the job ends failed.
			IWConstants.TRANSFORM_JOB_TYPE jobType = IWConstants.TRANSFORM_JOB_TYPE.valueOf(((String) job.get("jobType")).toUpperCase());
			TransformDriver driver = DriverFactory.buildDriver(jobType, jobId);
			driver.initialize();
			success = driver.transform();
			if (!success)
				ProgressUtil.addError(jobId, "Transformation failed; the job's log holds the cause.");
		} catch (Throwable t) {
			// Records the throwable itself, so the stored error keeps its cause.
			ProgressUtil.addError(jobId, t);
		}
		ProgressUtil.updateJobEndTime(jobId);
		ProgressUtil.updateStatus(jobId, success ? "completed" : "failed");
	}
}
