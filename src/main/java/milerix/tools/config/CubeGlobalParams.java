package milerix.tools.config;

import com.mongodb.DBObject;

import milerix.tools.mongodb.store;

import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

/**
 * Process-wide static state. setParams must run before setJobObject or setCubeObj, because both
 * build an ObjectId from the stored id.
 */
public class CubeGlobalParams {

	public static final Logger LOGGER = Logger.getLogger(CubeGlobalParams.class);

	public static String jobId;
	public static String cubeId;
	public static DBObject jobObject ;
	public static DBObject cubeObj;
	
	/**
	 * @return the job
	 */
	public static DBObject getJobObject() {
		return jobObject;
	}

	/**
	 * Reads from the "jobs" collection. getJobObject returns null until this has run.
	 */
	public static void setJobObject() {
		jobObject = store.getObjectById("jobs", new ObjectId(jobId));	
	}
	/**
	 * @return the cube
	 */
	public static DBObject getCubeObj() {
		return cubeObj;
	}
	
	
	public static void setCubeObj() {
		cubeObj = store.getObjectById("cubes", new ObjectId(cubeId));	
	}
	
	
	

	/**
	 * @return the cube id
	 */
	public static String getCubeId() {
		return cubeId;
	}

	
	
	/**
	 * @return the job id
	 */
	public static String getJobId() {
		return jobId;
	}

	

	/**
	 * Sets the global job id and cube id
	 */
	public static void setParams(String jobID, String cubeId) {
		CubeGlobalParams.jobId = jobID;
		CubeGlobalParams.cubeId = cubeId;

	}

}
