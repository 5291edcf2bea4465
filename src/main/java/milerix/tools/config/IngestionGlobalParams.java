/*
 * Keeps process-wide ingestion state in public static fields. setParams records the job and source
 * ids, after which setJobObject and setSourceObj load the matching "jobs" and "sources" documents
 * by id. Until those loaders run, the getters return null.
 */
package milerix.tools.config;

import com.mongodb.DBObject;

import milerix.tools.mongodb.store;

import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public class IngestionGlobalParams {

	public static final Logger LOGGER = Logger.getLogger(IngestionGlobalParams.class);

	public static String jobId;
	public static String sourceId;

	public static DBObject jobObject ;
	public static DBObject sourceObj;
	
	/**
	 * @return the job
	 */
	public static DBObject getJobObject() {
		return jobObject;
	}

	public static void setJobObject() {
		// jobId must already be set through setParams; a malformed id makes the ObjectId
		// constructor throw.
		jobObject = store.getObjectById("jobs", new ObjectId(jobId));	
	}
	/**
	 * @return the source
	 */
	public static DBObject getSourceObj() {
		return sourceObj;
	}
	
	
	public static void setSourceObj() {
		sourceObj = store.getObjectById("sources", new ObjectId(sourceId));	
	}
	
	
	

	/**
	 * @return the source id
	 */
	public static String getSourceId() {
		return sourceId;
	}

	/**
	 * @return the job id
	 */
	public static String getJobId() {
		return jobId;
	}

	

	/**
	 * Sets the global job id and source id
	 */
	public static void setParams(String jobID, String sourceID) {
		// Only the ids change here. Objects loaded earlier keep describing the previous job and
		// source until the loaders are called again.
		IngestionGlobalParams.jobId = jobID;
		IngestionGlobalParams.sourceId = sourceID;

	}

}
