/*
 * Runs one crawl job identified by a jobId on the command line. The job document is loaded from
 * the "jobs" store, and the job type is derived from the full-load flag. The source id comes from
 * the document's entityId. Global ingestion params are set next, then progress tracking and a
 * heartbeat start, with optional Kerberos login and crawl grants for schema jobs, before
 * UfiCrawler runs. The fields are filled by initialize and then read by every later step, so
 * initialize must run first.
 */
package milerix.discovery.filecrawler.unstructured;

import com.mongodb.BasicDBObject;

import milerix.discovery.utils.JobParameters;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.job.Job;
import milerix.tools.manifest.ManifestUtil;
import milerix.tools.mongodb.store;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.security.authentication.AuthenticationUtil;
import milerix.tools.security.authorization.AuthorizationUtil;
import milerix.tools.security.authorization.api.PolicyUtilsAPI;
import milerix.tools.utils.IngestionPreJobHook;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrawlController {

	private static final Logger LOGGER = LoggerFactory.getLogger(CrawlController.class.getName());
	private BasicDBObject jobObj;
	private String jobType;
	private String sourceId;
	private String jobId;
	private ProgressUtil progressUtil;
	/**
	 * Set by the entry point; true gives job type CRAWL and false gives CDC_MERGE.
	 */
	private boolean isFullLoad ;

	public CrawlController(boolean isFullLoad) {
		this.isFullLoad = isFullLoad ;
	}

	/**
	 * Any exception in the run is printed, sets the job failed once it is running, and is rethrown
	 * as an IOException, so callers see a failure. The
	 * finally block still stops the heartbeat, records the end time and, for schema jobs with
	 * authorization on, sets owner-only HDFS permissions.
	 */
	public void intializeAndCrawl(String[] args) throws IOException {
		Job heartBeatJob = null;
		try {
		    ManifestUtil.printManifestFile();
			initialize(args);
			IngestionGlobalParams.setParams(jobId, sourceId);
			IngestionGlobalParams.setJobObject();
			IngestionGlobalParams.setSourceObj();
			IngestionPreJobHook.configureLoggerForIngestion();
			// The crawler is built before progress tracking exists, so a failure here or earlier
			// leaves the stored status untouched.
			UfiCrawler ufiCrawler = new UfiCrawler(jobId, jobType, sourceId, jobObj,isFullLoad);
			// progressUtil stays null until this line, which is why the catch and finally blocks
			// check it before updating status or end time.
			progressUtil = new ProgressUtil();
			progressUtil.updateJobStartTime(jobId);
			progressUtil.updateStatus(jobId, "running");
			// The heartbeat is only created after the status is running, and finally shuts it down
			// whether the crawl succeeds or fails.
			heartBeatJob = new Job(jobId);
			heartBeatJob.init();
			if(AuthenticationUtil.isKerberosEnabled()){
				AuthenticationUtil.loginWithDefaultKerberosCredentials(jobId, IWJob.JOB_TYPE.EXPORT.name());
			}
			// Grants made here for schema jobs are narrowed again in the finally block to
			// owner-only HDFS permissions.
			if(AuthorizationUtil.isAuthEnabled() && jobType.equals(JobParameters.JobType.SCHEMA.toString())) {
				PolicyUtilsAPI polUtils = AuthorizationUtil.getPolicyUtils(jobId);
				polUtils.grantHivePermissionForCrawl(sourceId);
				try{
					// A failure in table-level HDFS grants is only printed, so the crawl still
					// goes ahead.
					polUtils.grantTableLevelHDFSPoliciesForCrawl(sourceId);
				} catch (Exception e){
					e.printStackTrace();
				}
			}
			ufiCrawler.doCrawl();
        } catch (Exception e) {
			e.printStackTrace();
			if (progressUtil != null) {
				progressUtil.updateStatus(jobId, "failed");
			}
			// Other checked or runtime exceptions are wrapped so the method declares only
			// IOException.
			throw (e instanceof IOException) ? (IOException) e : new IOException(e);
		} finally {
			if (heartBeatJob != null) {
				heartBeatJob.shutdown();
			}
			if (progressUtil != null) {
				progressUtil.updateJobEndTime(jobId);
			}
			// The constant is on the left so a null jobType, left unset when initialize failed,
			// does not throw here.
			if(AuthorizationUtil.isAuthEnabled() && JobParameters.JobType.SCHEMA.toString().equals(jobType)) {
				PolicyUtilsAPI polUtils = AuthorizationUtil.getPolicyUtils(jobId);
				polUtils.setOwnerOnlyHDFSPermissionsForCrawl(sourceId);
			}
		}
	}

	/**
	 * Initialize Options, CommandLine, setParams
	 */
	private void initialize(String[] args) throws ParseException {
		Options options = createOptions();
		CommandLine line = getCommandLine(options, args);
		if (line.hasOption("jobId")) {
			jobId = line.getOptionValue("jobId");
			LOGGER.info("EXPORTING with jobId: " + jobId);
			setParams(jobId);
		} else {
			// AssertionError is an Error, not an Exception, so the caller's catch does not mark
			// the job failed; only finally runs.
			throw new AssertionError("params ID for job is not specified");
		}
	}

	/**
	 * Parse the command line
	 */
	private CommandLine getCommandLine(Options options, String[] args)
			throws ParseException {
		CommandLineParser parser = new GnuParser();
		return parser.parse(options, args);
	}

	/**
	 * Create Options
	 */
	private Options createOptions() {

		Options options = new Options();
		// OptionBuilder holds static state that create consumes, so these calls must stay together
		// and directly before create.
		OptionBuilder.withType(String.class);
		OptionBuilder.withArgName("jobId");
		OptionBuilder.hasArg();
		OptionBuilder.isRequired();
		OptionBuilder.withDescription("ObjectId for config object");
		options.addOption(OptionBuilder.create("jobId"));
		return options;
	}

	private void setParams(String jobId) {
		// new ObjectId throws IllegalArgumentException if jobId is not a valid ObjectId string.
		jobObj = (BasicDBObject) store.getObjectById("jobs", new ObjectId(jobId));
		if(isFullLoad)
			jobType = "CRAWL";
		else
			jobType = "CDC_MERGE";
		// A job document without entityId makes get return null and toString throw.
		sourceId = jobObj.get("entityId").toString();
	}

}
