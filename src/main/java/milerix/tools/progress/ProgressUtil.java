/*
 * Writes job progress into the jobs collection and summary lines into job_summary, keyed by the
 * job id parsed as an ObjectId. updateProgress adds a percentage delta and then clamps it.
 * addError appends to the errors array, and the other setters overwrite a single field.
 * isNameNodeException lets callers tell a name node outage apart from other failures.
 */
package milerix.tools.progress;

import com.mongodb.BasicDBObject;

import milerix.tools.mongodb.store;

import java.util.Date;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.hadoop.ipc.RemoteException;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Job state on the job's "jobs" document: status, percentCompleted (0-100, increments add up and are
 * capped at 100), startedAt, endedAt and errors [{message, details, createdAt}]. Summary lines go to
 * "job_summary" as {job, jobType, message, createdAt}.
 */
public class ProgressUtil {
	private static final Logger LOGGER = LoggerFactory.getLogger(ProgressUtil.class);
	public static int NUM_CRAWL_TASKS = 1;

	public static void addToJobSummary(String jobId, String jobType, String msg) {
		LOGGER.info(msg);
		// jobId must be a 24-character hex ObjectId string; anything else makes the ObjectId
		// constructor throw.
		BasicDBObject summary = new BasicDBObject("job", new ObjectId(jobId));
		summary.put("jobType", jobType);
		summary.put("message", msg);
		summary.put("createdAt", new Date());
		new store("").insert("job_summary", summary);
	}

	public static void addToJobSummary(String jobId, String msg) {
		addToJobSummary(jobId, null, msg);
	}

	public static void updateProgress(String jobId, double progress) {
		BasicDBObject query = new BasicDBObject("_id", new ObjectId(jobId));
		// Adds the delta first. A second update then matches only if the total passed 100 and sets
		// it back: 95 plus 10 gives 105, then 100.
		new store("").update("jobs", new BasicDBObject("$inc", new BasicDBObject("percentCompleted", progress)), query, false);
		// The extra condition is added only after the increment is sent; otherwise the increment
		// would apply only to jobs already above 100.
		query.put("percentCompleted", new BasicDBObject("$gt", 100));
		new store("").update("jobs", new BasicDBObject("$set", new BasicDBObject("percentCompleted", 100)), query, false);
	}

	public static void updateStatus(String jobId, String status) {
		LOGGER.info("Job " + jobId + " status: " + status);
		set(jobId, "status", status);
	}

	public static void updateJobStartTime(String jobId) {
		set(jobId, "startedAt", new Date());
	}

	public static void updateJobEndTime(String jobId) {
		set(jobId, "endedAt", new Date());
	}

	public static void addError(String jobId, String msg, Throwable t) {
		LOGGER.error("Job " + jobId + ": " + msg, t);
		// With no message the throwable's string is stored, and "null" when both are null. Details
		// appear only when a throwable is given.
		BasicDBObject error = new BasicDBObject("message", msg != null ? msg : String.valueOf(t));
		if (t != null)
			error.put("details", ExceptionUtils.getStackTrace(t));
		error.put("createdAt", new Date());
		new store("").update("jobs", new BasicDBObject("$push", new BasicDBObject("errors", error)),
				new BasicDBObject("_id", new ObjectId(jobId)), false);
	}

	public static void addError(String jobId, String msg) {
		addError(jobId, msg, null);
	}

	public static void addError(String jobId, Throwable t) {
		addError(jobId, null, t);
	}

	/** HDFS name node unavailable: in standby or safe mode, also when sent back over RPC. */
	public boolean isNameNodeException(Exception ex) {
		for (Throwable t = ex; t != null; t = t.getCause()) {
			// A RemoteException carries the server-side exception class as a name, so that name is
			// checked instead of its own class; the whole cause chain is walked.
			String name = t instanceof RemoteException ? ((RemoteException) t).getClassName() : t.getClass().getName();
			if (name.endsWith(".StandbyException") || name.endsWith(".SafeModeException"))
				return true;
		}
		return false;
	}

	private static void set(String jobId, String field, Object value) {
		new store("").update("jobs", new BasicDBObject("$set", new BasicDBObject(field, value)),
				new BasicDBObject("_id", new ObjectId(jobId)), false);
	}
}
