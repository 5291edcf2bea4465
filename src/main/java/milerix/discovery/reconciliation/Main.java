/*
 * Runs one reconciliation job from the command line. The arguments become JobParameters and the
 * start time is recorded. A heartbeat Job runs around the work, and a Kerberos login happens first
 * when Kerberos is enabled. Reconciliation.reconciliate then decides whether the job is stored as
 * completed or failed, and progress is set to 100 in both cases. The heartbeat is shut down on
 * every exit path once it has been created.
 */
package milerix.discovery.reconciliation;

import milerix.discovery.utils.JobParameters;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.job.Job;
import milerix.tools.manifest.ManifestUtil;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.security.authentication.AuthenticationUtil;
import milerix.tools.utils.IngestionPreJobHook;

import org.apache.commons.cli.ParseException;

public class Main {
	 

    public static void main(String[] args) {
        doReconciliation(args);
    }

   private static void doReconciliation(String[] args) {
        JobParameters params = null;
        ProgressUtil progressUtil = new ProgressUtil();
        Job heartBeatJob = null;
        try {
            ManifestUtil.printManifestFile();
            params = new JobParameters(args);
            IngestionPreJobHook.configureLoggerForIngestion();
            progressUtil.updateJobStartTime(params.jobId);
            heartBeatJob = new Job(params.jobId);
            heartBeatJob.init();
            // The login uses the CRAWL job type name and is made before the Reconciliation is
            // built.
            if (AuthenticationUtil.isKerberosEnabled()) {
                AuthenticationUtil.loginWithDefaultKerberosCredentials(params.jobId, IWJob.JOB_TYPE.CRAWL.name());
            }
           Reconciliation reconciliator = new Reconciliation(params);
            ProgressUtil.addToJobSummary(params.jobId, "Data Reconciliation");
            boolean jobStatus = reconciliator.reconciliate();
                 // The end time is written before the status, on both the success and the failure
                 // branch.
                 progressUtil.updateJobEndTime(params.jobId);
            if (jobStatus) {
                progressUtil.updateStatus(params.jobId, "completed");
            } else {
                progressUtil.updateStatus(params.jobId, "failed");
            }
            // Progress reaches 100 even when the status is failed.
            ProgressUtil.updateProgress(params.jobId, 100.0);
        } catch (ParseException e) {
            // params stays null when the arguments themselves could not be parsed
            if (params != null) {
                progressUtil.updateJobEndTime(params.jobId);
                progressUtil.updateStatus(params.jobId, "failed");
            }
            // The finally block below still runs, so the heartbeat stops before the wrapped
            // exception leaves main.
            throw new IWException(e);
        } finally {
            // This stays null when the failure came before the heartbeat was created, for example
            // while parsing the arguments.
            if (heartBeatJob != null) {
                heartBeatJob.shutdown();
            }
        }
    }
}
