package milerix.tools.cloud;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.mongodb.store;

import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

/**
 * Handles cloud authentication for all cloud services
 * Available Authenticators
 *    a.GCSAuthenticator 
 *       Used for Google Cloud Storage, both Custom(Service) account configuration using JSON file path and Default account. 
 *    b.S3Authenticator
 *    c.AzureAuthenticator 
 *       Source based configuration is not implemented.
 *    
 */
public class AuthUtil {
	
	private final static Logger LOG = Logger.getLogger(AuthUtil.class);
	
	/**
	 * Loads the source by id, then configures it with the given job id; sourceId must be a valid
	 * ObjectId hex string or the ObjectId constructor throws.
	 */
	public static void configure(String jobId, String sourceId) {
		DBObject source = store.getObjectById("sources", new ObjectId(sourceId));
		configure(source, jobId);		
    }
	
	/**
	 * Source  authentication configuration method
	 * @param source dbobject
	 */
	public static void configure(DBObject source) { 
		configure(source, "");		
    }
  
	/**
	 * Configure for ECB job.
	 * @param sourceId
	 * @param jobId
	 */
	public static void configureforECBJob(String sourceId, String jobId) {
		DBObject job = store.getObjectById("jobs", new ObjectId(jobId));
		configureforECBJob(sourceId, job);
	}
	
	/**
	 * Configure for ECB job.
	 * @param sourceId
	 * @param job
	 */
	public static void configureforECBJob(String sourceId, DBObject job) {
		LOG.info("Configuring Authentication for ECB Job");
		DBObject params = (DBObject) job.get("params");
		DBObject ecbAgent = null;
		if (params != null){
			ecbAgent = (DBObject) params.get("ecbAgent");

			BasicDBObject credentials = (BasicDBObject) ecbAgent.get("credentials");
			// Default credentials need no setup here; only explicit credentials are handed to the
			// cloud-specific authenticator.
			boolean isDefault = credentials.getBoolean("isDefault");
			if (!isDefault) {
				String cloudType = (String) ecbAgent.get("cloud_type");
				Authenticator auth = getAuthenticator(cloudType);
				auth.configure(sourceId, job);
			}
		}
	}
	
	public static void configureForExport(BasicDBObject connection) {
		String file_system = connection.getString("file_system");
		// HDFS exports skip authentication; any other file_system value must be a supported cloud
		// type or getAuthenticator throws.
		if("hdfs".equalsIgnoreCase(file_system)) {
			LOG.info("file system is HDFS, no authentication performed");
			return;
		}
		Authenticator auth = getAuthenticator(file_system);
		auth.configure((BasicDBObject)connection.get("credentials"));
	}
	
	/**
	 * Source  authentication configuration method
	 * @param source dbobject
	 * @param jobId sub path of jobid
	 */
	private static void configure(DBObject source, String jobId) {
		// Sources without a cloud_type field are left unconfigured rather than rejected.
		if(source.containsField("cloud_type")) {
			String cloudType = CrawlHelper.getNonEmpty(source, "cloud_type");
			Authenticator auth = getAuthenticator(cloudType);
			auth.configure(source, jobId);
			
		}
	}

	private static Authenticator getAuthenticator(String cloudType) {
		// Matching ignores case, and both "gs" and "gcs" select GCS. Each call creates a new
		// authenticator, so nothing is shared between configurations; any other value, including
		// null, throws.
		if("gs".equalsIgnoreCase(cloudType) || "gcs".equalsIgnoreCase(cloudType)) {
			return new GCSAuthenticator();
		} else if("s3".equalsIgnoreCase(cloudType)) {
			return new S3Authenticator();
		} else if("azure".equalsIgnoreCase(cloudType)) {
			return new AzureAuthenticator();
		} else
			throw new RuntimeException("Unsupported cloud type " + cloudType);
	}
}
