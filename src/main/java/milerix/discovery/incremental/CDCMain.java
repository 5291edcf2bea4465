/*
 * Runs a crawl job from the command line and records its outcome. main parses the job parameters,
 * starts a heartbeat job, logs in with Kerberos when that is enabled and stamps the start time. It
 * then lets a CrawlController import the database, and the boolean result becomes the final job
 * status. A failure is logged and recorded as a job error. The finally block then applies
 * permissions and writes the progress, status and end time.
 */
package milerix.discovery.incremental;

import milerix.discovery.dbcrawler.rdbms.CrawlController;
import milerix.discovery.utils.JobParameters;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.job.Job;
import milerix.tools.manifest.ManifestUtil;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.security.authentication.AuthenticationUtil;
import milerix.tools.security.authorization.AuthorizationUtil;
import milerix.tools.security.authorization.api.PolicyUtilsAPI;
import milerix.tools.utils.IWUtil;
import milerix.tools.utils.IngestionPreJobHook;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data crawl begins from this class
 *
 * */
public class CDCMain {

    private static final Logger LOGGER = LoggerFactory.getLogger(CDCMain.class.getName());

    public static void main(String[] args) {
        String startTime = null;
        String endTime = null;
        ProgressUtil progressUtil = new ProgressUtil();
        double progressFactor=0.0;
        JobParameters params = null;
        // Stays false unless importDB returns true, so any exception before that point ends with
        // status failed.
        boolean status = false;
        Job heartBeatJob = null;
        try {
            ManifestUtil.printManifestFile();
            IWUtil.registerForShutDown(10);
            params = new JobParameters(args);
            IngestionPreJobHook.configureLoggerForIngestion();
            heartBeatJob = new Job(params.jobId);
            heartBeatJob.init();
            if(AuthenticationUtil.isKerberosEnabled()){
                AuthenticationUtil.loginWithDefaultKerberosCredentials(params.jobId, IWJob.JOB_TYPE.CRAWL.name());
            }
            String databaseType = params.databaseType;
            LOGGER.info("databaseType:" + databaseType);
            progressUtil.updateJobStartTime(params.jobId);

            // The controller receives a new ProgressUtil, and once this line has run, the catch
            // and finally blocks use that same instance.
            progressUtil = new ProgressUtil();
            CrawlController crawlCtrlr = new CrawlController(params,progressUtil);
            status = crawlCtrlr.importDB();

        } catch (Exception e) {
            LOGGER.error("Job failed due to : "+ e.getMessage(), e);
            if (params != null) {
                progressUtil.addError(params.jobId,"Job Failed");
            }
            // Returning here still runs the finally block below.
            return;
        } finally {
            // Permissions, progress, heartbeat shutdown, status and end time are handled on every
            // exit path once the job parameters have been parsed.
            if(params != null && AuthorizationUtil.isAuthEnabled()){
                try{
                    // Permission errors are only logged, so the progress, heartbeat and status
                    // updates below still run.
                    PolicyUtilsAPI policyUtilsAPI = AuthorizationUtil.getPolicyUtils(params.jobId);
                    policyUtilsAPI.setOwnerOnlyHDFSPermissionsForCrawl(params.sourceID, true);
                }catch(IOException e){
                    LOGGER.error("Caught IO Exception while setting HDFS permissions due to " + e.getMessage(), e);
                }
            }
            if (params != null) {
                ProgressUtil.updateProgress(params.jobId,100.0);
            }
            if (heartBeatJob != null) {
                heartBeatJob.shutdown();
            }
            if (params != null) {
                if(status){
                    progressUtil.updateStatus(params.jobId, "completed");
                } else {
                    progressUtil.updateStatus(params.jobId, "failed");
                }
                progressUtil.updateJobEndTime(params.jobId);
            }
        }
    }

}
