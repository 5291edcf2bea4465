/*
 * Starts a crawl for one job and reports whether it finished. Job parameters come either from the
 * command-line arguments or from a single ECB source id. A Job for the job id is initialised
 * first, and a starting ingest-metrics record is written for each table listed for the job. Then
 * an optional Kerberos login runs, Hive/HDFS grants are applied, and CrawlController.doCrawl runs.
 * The finally block shuts the Job down and resets HDFS permissions whether the crawl succeeded or
 * threw.
 */
package milerix.discovery.main;

import com.mongodb.BasicDBList;
import com.mongodb.DBObject;

import milerix.discovery.dbcrawler.rdbms.CrawlController;
import milerix.discovery.utils.JobParameters;
import milerix.tools.ExceptionHandling.IWRunTimeException;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.job.Job;
import milerix.tools.manifest.ManifestUtil;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.security.authentication.AuthenticationUtil;
import milerix.tools.security.authorization.AuthorizationUtil;
import milerix.tools.security.authorization.api.PolicyUtilsAPI;
import milerix.tools.utils.IWUtil;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.bson.types.ObjectId;

@SuppressWarnings("static-access")
public class Main {

	/**
	 * Always takes the command-line parsing path and discards the boolean result.
	 */
	public static void main(String[] args) throws IOException, ClassNotFoundException {
		startCrawl(args, false);
	}

	/**
	 * Returns doCrawl's result, or false if anything before or inside doCrawl throws; exceptions
	 * are caught and printed here rather than propagated to the caller.
	 */
	public static boolean startCrawl(String[] args, boolean isECBSource) throws IOException {
		ManifestUtil.printManifestFile();
		JobParameters params = null;
		CrawlController cl = null;
		boolean crawlCompleted = false;
		Job heartBeatJob = null;
		IWUtil.registerForShutDown(10);
		try {
			if(!isECBSource) {
				params = new JobParameters(args, true);
			} else {
				// Only the first argument is used on the ECB path; any further arguments are
				// ignored.
				params = JobParameters.forECBSource(args[0]);
			}
			heartBeatJob = new Job(params.jobId);
    		heartBeatJob.init();
			BasicDBList tablesList = IWUtil.getTableList(params.jobId);
			if(tablesList !=null && !tablesList.isEmpty()) {
				Iterator<Object> iter =tablesList.iterator();
				while(iter.hasNext()) {
					// The start time is taken per table, so each metrics record carries its own
					// timestamp.
					Date startTime = new Date(System.currentTimeMillis());
					DBObject tableObj = (DBObject) iter.next();
					ObjectId tblId = (ObjectId) tableObj.get("_id");
					preJob(params,startTime,tblId);
				}
			}
			// Login happens after the metrics records are written and before CrawlController is
			// built, so the controller and the grant calls below run under the Kerberos identity.
			if(AuthenticationUtil.isKerberosEnabled()) {
				AuthenticationUtil.loginWithDefaultKerberosCredentials(params.jobId, IWJob.JOB_TYPE.CRAWL.name());
			}
			cl = new CrawlController(params);
			// Grants are skipped for SCHEMA jobs; the finally block uses the same condition, so
			// permissions are only reset where they were granted.
			if(AuthorizationUtil.isAuthEnabled() && !params.jobType.equals(JobParameters.JobType.SCHEMA)) {
				PolicyUtilsAPI polUtils = AuthorizationUtil.getPolicyUtils(params.jobId);
				polUtils.grantHivePermissionForCrawl(params.sourceID);
				polUtils.grantTableLevelHDFSPoliciesForCrawl(params.sourceID);
			}
			crawlCompleted = cl.doCrawl();
		} catch (IWRunTimeException e) {
			e.printStackTrace();
			// Only IWRunTimeException is also recorded as a progress error against the job id; any
			// other exception is just printed.
			ProgressUtil.addError(params.jobId, null, e);
		} catch(Exception e){
			e.printStackTrace();
		}finally {
			if(heartBeatJob != null)
				heartBeatJob.shutdown();
			// params is null if parameter parsing threw, so the check avoids a
			// NullPointerException while cleaning up.
			if(params != null && AuthorizationUtil.isAuthEnabled() && !params.jobType.equals(JobParameters.JobType.SCHEMA)) {
				PolicyUtilsAPI polUtils = AuthorizationUtil.getPolicyUtils(params.jobId);
				polUtils.setOwnerOnlyHDFSPermissionsForCrawl(params.sourceID);
			}	
		}
		return crawlCompleted;
	}
	
	/**
	 * Builds the per-table starting metrics. For a CDC job the map holds source_id, date,
	 * ingest_type "cdc", cdc_start_time and ingest_status false. For any other job type it holds
	 * ingest_type "full-load", full_load_start_time, records_deleted 0 as a long, and
	 * ingest_status false.
	 */
	public static void preJob(JobParameters params,Date startTime,ObjectId tableId) {
		Map<String, Object> map = new HashMap<String, Object>();
		// new ObjectId(String) needs a valid hex id string; otherwise it throws
		// IllegalArgumentException.
		map.put("source_id", new ObjectId(params.sourceID));
		map.put("date", startTime);
		if(params.jobType.equals(JobParameters.JobType.CDC)){
			map.put("ingest_type", "cdc");
			map.put("cdc_start_time", startTime);
			map.put("ingest_status", false);
		}else{
			map.put("ingest_type", "full-load");
			map.put("full_load_start_time", startTime);
			map.put("records_deleted", 0l);
			map.put("ingest_status", false);
		}
		IWUtil.recordIngestMetrics(params.jobId, tableId.toString(), map);
	}

}
