/*
 * Submits a Hadoop MapReduce job under an authenticated identity, tracks it in the MongoDB mr_jobs
 * collection and can kill it. Before submission, configureJobGlobal layers cluster-wide settings
 * from IWConf and then per-job MR properties from the Mongo jobs document onto the job's
 * configuration, while configureMemory and configureIOSortMb size containers, heaps and the sort
 * buffer. submitAndMonitor builds a proxy job from that configuration, submits it and polls it in
 * monitorJob until complete, writing status, progress, duration and counters to one mr_jobs record
 * keyed by the Hadoop job id. Status polls can be bounded by a timeout with retries; when they
 * keep failing, the output is checked for _SUCCESS or deleted, and a STATUS_CHECK_STUCK error
 * drives resubmission with backoff. A static queue of synchronously monitored jobs lets
 * processShutDownHook kill them on shutdown.
 */
package milerix.tools.hadoop.mapreduce;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.ExceptionHandling.MrJobException;
import milerix.tools.config.IWConf;
import milerix.tools.config.IWConstants;
import milerix.tools.hadoop.hdfs.HDFSUtils;
import milerix.tools.mongodb.store;
import milerix.tools.security.authentication.AuthenticationUtil;
import milerix.tools.utils.IngestionFileSystemUtil;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.CounterGroup;
import org.apache.hadoop.mapreduce.Counters;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobStatus;
import org.apache.hadoop.mapreduce.TaskReport;
import org.apache.hadoop.mapreduce.TaskType;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public class IWJob {

    private static final Logger LOGGER = Logger.getLogger(IWJob.class.getName());
    /**
     * Label passed along with the Mongo job id to the classpath and authentication helpers and to
     * monitorJob.
     */
    protected static final String jobProcess = "MR Job Progress";
    /**
     * Only jobs monitored synchronously are added, and they are removed once monitorJob returns;
     * processShutDownHook kills whatever is still in it. Being static, it spans every instance in
     * the JVM.
     */
    protected static Queue<Job> jobQueue = new ConcurrentLinkedQueue<>();      // Queue to hold running milerix jobs.

    public enum JOB_TYPE {
        CRAWL, METADATA, EXPORT, TRANSFORMATION, DATAWAREHOUSE, CUBE, DELETE, MERGE, STATEPROCESS, SCHEMASYNCHRONIZATION,
        AWB_BATCH, AWB_INTERACTIVE, AWB_SAMPLING, AWB_DELETE, RECONCILE, HIVE_DUMP, generate_sample, pipeline_build, PIPELINE_METADATA,
        FILESYSTEM_EXPORT;

        /**
         * Enum's name should be same as jobType string stored in MongoDb
         *
         * @return jobType
         */
        public String getJobType(){
            return this.name();
        }
    }


    /**
     * Job the caller builds and configures; this class does not submit it, it only copies its
     * configuration into proxyJob at submission.
     */
    protected Job job;
    /**
     * Set on each submission in submitAndMonitor; it is the job that is monitored, queued for
     * shutdown and returned by getProxyJob, and stays null until the first submission.
     */
    protected Job proxyJob;
    protected final JOB_TYPE type;
    protected String mongoJobId;
    protected boolean skipCpAddOverride = false;
    /**
     * Computed once per instance, so every submission of this instance passes the same value to
     * addIWJarsToClassPath.
     */
    protected String cpRandPath = "" + (long)(System.currentTimeMillis() * Math.random());
    /**
     * When true, the mongo id is recorded as workflowRunId instead of jobId, and per-job MR
     * properties from the jobs collection are not applied.
     */
    protected boolean triggeredDirectlyFromWorkFlow = false;
    /**
     * Hadoop job id of the latest monitored submission, set by monitorJob; updateMongo uses it to
     * find the mr_jobs record.
     */
    String submittedId;
    /**
     * Milliseconds between progress polls in monitorJob, read from IWConf once when the instance
     * is created.
     */
    private int MRJobProgressSleepInterval = IWConf.getConfig().getInt("mr_job_progress_sleep_interval_ms", 5000);

    public IWJob(Job job, JOB_TYPE type, String mongoJobId) {
        this.job = job;
        this.type = type;
        this.mongoJobId = mongoJobId;
    }

    public void setSkipCpAddOverride(boolean skipAddCp) {
        this.skipCpAddOverride = skipAddCp;
    }

    /**
     * Total attempts are one plus the configured retry count, so the default 0 gives a single
     * attempt with no backoff; with more, STATUS_CHECK_STUCK failures resubmit the job.
     */
    public boolean submitAndMonitor() {
        int numAttempts = 1 + IWConf.getConfig().getInt("MR_JOB_RETRY_ATTEMPTS_AFTER_STATUS_FETCH_FAILURE", 0);
        if (numAttempts > 1) {
            LOGGER.info("trying with " + numAttempts + " attempts");
            return submitAndMonitorAndRetry(false, numAttempts);
        } else {
            // A single attempt is also the last one, which lets successFileCheck trust a _SUCCESS
            // file.
            lastAttempt = true;
            return submitAndMonitor(false);
        }
    }

    /**
     * Read by successFileCheck: a _SUCCESS file can mark a job complete only while this is true,
     * so earlier attempts of the retry loop never rely on it.
     */
    private boolean lastAttempt = false;

    private boolean submitAndMonitorAndRetry(boolean isAsync, int numAttempts) {
        // With the default cap of 5 seconds the waits run 2, 4, then 5 (8 is capped) and 5 for
        // every later attempt, because once the cap is hit it is used without recomputing.
        int baseSleepInterval = 2, maxSleepInterval = IWConf.getConfig().getInt("STATUS_FETCH_FAILURE_SLEEP_INTERVAL", 5);
        boolean maxSleepIntervalHit = false;
        for (int i = 0; i < numAttempts; i++) {
            try {
                // Flagged before the call because successFileCheck reads it while this attempt is
                // still running.
                if (i == numAttempts - 1) {
                    lastAttempt = true;
                }
                return submitAndMonitor(isAsync);
            } catch (IWException e) {
                // Only a stuck status check on a non-final attempt is retried; any other error
                // code, or any error on the last attempt, marks the record failed and is rethrown
                // to the caller.
                if (i != numAttempts - 1 && e.getErrorCode().equals(MrJobException.STATUS_CHECK_STUCK)) {
                    int sleepTime;
                    if (maxSleepIntervalHit) {
                        sleepTime = maxSleepInterval;
                    } else {
                        // The sleep doubles per attempt (2, 4 and 8 seconds for i = 0, 1 and 2),
                        // up to maxSleepInterval.
                        sleepTime = baseSleepInterval * ((int) Math.pow(2, i));
                        if (sleepTime >= maxSleepInterval) {
                            sleepTime = maxSleepInterval;
                            maxSleepIntervalHit = true;
                        }
                    }
                    // The current record is marked FAILED with a retrying note; the next attempt
                    // submits a new Hadoop job and monitorJob inserts a separate mr_jobs record
                    // for its new id.
                    updateMongo(true);
                    LOGGER.error("Got an exception! Sleeping for " + sleepTime + " seconds and retrying.", e);
                    try {
                        Thread.sleep(sleepTime * 1000);
                    } catch (InterruptedException ie) {
                        LOGGER.error("Unexpected interruption!", ie);
                        // An interrupted wait ends the loop with false instead of trying again.
                        return false;
                    }
                } else {
                    updateMongo(false);
                    throw e;
                }
            }
        }
        return false;
    }

    /**
     * Matches on submittedId, so it updates the record of the most recent monitored submission;
     * the description becomes the job name followed by the failure note.
     */
    private void updateMongo(boolean retry) {
        BasicDBObject q = new BasicDBObject();
        BasicDBObject doc = new BasicDBObject();
        q.put("hadoopJobId", submittedId);
        doc.put("description", job.getJobName() + ". Status fetch failed." + (retry ? " Retrying!!" : ""));
        doc.put("status", JobStatus.State.FAILED.toString());
        new store("");
        store.set("mr_jobs", doc, q);
    }

    /**
     * Null until submitAndMonitor has run its privileged block.
     */
    public Job getProxyJob() {
        return this.proxyJob;
    }

    public void setTriggeredDirectlyFromWorkFlow(boolean flag){
        this.triggeredDirectlyFromWorkFlow = flag;
    }

    /**
     * In synchronous mode the return is the outcome from monitorJob; in async mode it is true as
     * soon as submission succeeds, since the AtomicBoolean starts true and the monitoring thread's
     * result is discarded.
     */
    public boolean submitAndMonitor(final boolean isAsync) {
        if (job == null) {
            throw new AssertionError("Job cannot be null.");
        }

        if (mongoJobId == null) {
            throw new AssertionError("Mongo jobId from Jobs collection is required to record progress.");
        }

        // Global and per-job settings go onto the caller's job before the proxy copies its
        // configuration, so they reach the submitted job.
        configureJobGlobal(job);
        if (IWConf.getConfig().getString("enable_mr_debug_logs", "false").equals("true")) {
            configureDebugLogs(job);
        }
        String jobId = "";
        try {
            // An AtomicBoolean is used because the anonymous action below cannot assign a local
            // variable; starting at true makes async submissions report success.
            final AtomicBoolean success = new AtomicBoolean(true);
            if(!skipCpAddOverride) {
                IWClasspathUtil.addIWJarsToClassPath(mongoJobId, jobProcess, job, cpRandPath);
            } else {
                LOGGER.debug("Skipping adding CP due to override");
            }

            // Submission and monitoring both run inside the doAs action, so in synchronous mode
            // this call blocks until the job finishes.
            AuthenticationUtil.doAs(mongoJobId, jobProcess, new PrivilegedExceptionAction<Void>() {
                @Override
                public Void run() throws Exception {
                    // A fresh Job is built from the caller's configuration on each attempt, since
                    // a Hadoop Job can be submitted only once; this is what lets the retry loop
                    // resubmit.
                    Job j = Job.getInstance(job.getConfiguration(), job.getJobName());
                    //The proxy job is the one that is monitored and, on shutdown, killed
                    proxyJob = j;
                    j.submit();

                    if (!isAsync) {
                        // Queued before monitoring so that a shutdown during the wait can kill it.
                        jobQueue.add(proxyJob);
                        success.set(monitorJob(proxyJob, type, mongoJobId, jobProcess));
                        jobQueue.remove(proxyJob);
                    } else {
                        LOGGER.info("Monitoring job " + j.getJobID() + " async");
                        // This thread is not tracked: the job is not added to jobQueue, and the
                        // result of monitorJob and any error stay on that thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                monitorJob(proxyJob, type, mongoJobId, jobProcess);
                            }
                        }).start();
                    }
                    return null;
                }
            });

            return success.get();
        } catch (IWException e) {
            e.printStackTrace();
            LOGGER.warn("Exception occurred : " + ExceptionUtils.getStackTrace(e));
            // IWException passes through unchanged so the retry loop can still read its error
            // code; other exceptions are wrapped.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error("Exception occured : " + Throwables.getStackTraceAsString(e));
            throw new IWException(e);
        }
    }

    /**
     * Keeps one mr_jobs record for the Hadoop job and updates it in place: inserted with zero
     * progress, refreshed each poll, finalized with status and duration, then given the counters.
     * Returns job.isSuccessful(), or false when an IO or interrupt error ends monitoring before
     * that point.
     */
    protected boolean monitorJob(Job job, IWJob.JOB_TYPE type, String mongoJobId, String jobProcess) {

        boolean success = false;

        String jobId = "" + job.getJobID();
        // Recorded before anything can fail, so updateMongo can find this record if a status check
        // gets stuck.
        this.submittedId = jobId;
        try {
            /** start monitoring the job **/
            store metadatastore = new store("");
            BasicDBObject q = new BasicDBObject(); //query for finding entry in mongo mr_jobs collection
            BasicDBObject doc = new BasicDBObject();

            q.put("hadoopJobId", jobId);
            doc.put("jobType", type.getJobType());
            doc.put("hadoopJobId", jobId);
            doc.put("description", job.getJobName());
            // The mongo id is stored under workflowRunId or jobId depending on how the job was
            // triggered; new ObjectId throws if the id is not a valid ObjectId hex string.
            if(triggeredDirectlyFromWorkFlow){
                doc.put("workflowRunId", new ObjectId(mongoJobId));
            } else {
                doc.put("jobId", new ObjectId(mongoJobId));
            }
            doc.put("mapPercent", 0);
            doc.put("reducePercent", 0);
            doc.put("createdAt", new Date());
            // The same doc object is reused, so each later update sends every field set so far
            // together with the new ones.
            metadatastore.insert("mr_jobs", doc);

            /** keep sleeping and monitoring mr job till its completion **/
            while (!isComplete(job)) {
                JobStatus.State jobState = job.getStatus().getState();
                doc.put("status", jobState.toString());
                // While the job is still in PREP only the status is refreshed, so the percentages
                // stay at the initial 0.
                if (job.getStatus().getState() != JobStatus.State.PREP) {
                    doc.put("status", jobState.toString());
                    // mapProgress and reduceProgress are fractions from 0 to 1, stored as
                    // percentages, so 0.42 becomes 42.0.
                    doc.put("mapPercent", job.mapProgress() * 100.0);
                    doc.put("reducePercent", job.reduceProgress() * 100.0);
                }
                metadatastore.update("mr_jobs", doc, q);
                // An interrupt during this sleep jumps to the InterruptedException handler, and
                // the method returns false.
                Thread.sleep(MRJobProgressSleepInterval);
            }

            /** mark final status for the job **/
            doc.put("status", job.getStatus().getState().toString());
            // Start and finish times are in milliseconds, so 125000 ms of run time is stored as
            // 125 seconds.
            doc.put("duration", (int) (job.getFinishTime() - job.getStartTime()) / 1000);
            success = job.isSuccessful();
            if (success) {
                doc.put("mapPercent", job.mapProgress() * 100.0);
                doc.put("reducePercent", job.reduceProgress() * 100.0);
            } else {
                // The job can fail in the DEFINE state, where task reports are unavailable;
                // the reason for the failure has to be obtained from the RM.
                try {
                    // Task diagnostics only go to the log; the mr_jobs record gets just the FAILED
                    // status.
                    for (TaskReport mapReport : job.getTaskReports(TaskType.MAP))
                        for (String diagnostic : mapReport.getDiagnostics())
                            LOGGER.error(diagnostic);

                    for (TaskReport reduceReport : job.getTaskReports(TaskType.REDUCE))
                        for (String diagnostic : reduceReport.getDiagnostics())
                            LOGGER.error(diagnostic);
                } catch (IllegalStateException e) {
                    LOGGER.info("MR Job has failed in the DEFINE state." +
                            "Please check the resource manager for the exact issue");
                }
            }
            metadatastore.update("mr_jobs", doc, q);

            /** add job counters **/
            Counters counters = getCounters(job);

            // Counters are flattened into one list entry per counter holding its group, name and
            // value, in the groups' iteration order.
            BasicDBList counterList = new BasicDBList();
            LOGGER.debug("counters for job " + job.getJobName());
            if (counters != null) {
                for (CounterGroup group : counters) {
                    for (Counter counter : group) {
                        String groupName = group.getName(), counterName = counter.getName();
                        long counterValue = counter.getValue();
                        BasicDBObject counterDoc = new BasicDBObject();
                        counterDoc.put("counter_group", groupName);
                        counterDoc.put("counter_name", counterName);
                        counterDoc.put("counter_value", counterValue);
                        counterList.add(counterDoc);
                    }
                }
            }
            doc.put("COUNTERS", counterList);
            metadatastore.update("mr_jobs", doc, q);
        } catch (IOException e) {
            e.printStackTrace();
            LOGGER.warn("Exception occurred : " + ExceptionUtils.getStackTrace(e));
        } catch (InterruptedException e) {
            e.printStackTrace();
            LOGGER.warn("Exception occurred : " + ExceptionUtils.getStackTrace(e));
        } catch (IWException e) {
            if (e.getErrorCode().equals(MrJobException.STATUS_CHECK_STUCK)) {
                throw e;
            } else {
                e.printStackTrace();
                LOGGER.warn("Exception occurred : " + ExceptionUtils.getStackTrace(e));
            }
        }
        return success;
    }

    /**
     * Tries up to three times, sleeping 5 seconds after each failure including the last, then
     * throws an IWException wrapping the last error; an interrupted sleep is logged and does not
     * stop the retries.
     */
    private Counters getCounters(Job job) {
        // fetching counters can fail transiently, so retry a few times
        int retry = 3;
        Exception ex = null;
        while (retry > 0) {
            try {
                return job.getCounters();
            } catch (Exception e) {
                LOGGER.warn("Got an exception!", e);
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e1) {
                    LOGGER.warn(ExceptionUtils.getFullStackTrace(e1));
                }
                retry--;
                ex = e;
            }
        }
        throw new IWException(ex);
    }

    /**
     * The timed path is taken only when the workaround constant is set; otherwise job.isComplete()
     * is called directly with no timeout of its own.
     */
    private boolean isComplete(Job job) throws IOException {
        if (IWConstants.MR_JOB_STATUS_CALL_HUNG_WORKAROUND) {
            // The retry count comes from the job configuration, which configureJobGlobal fills
            // from IW_JOB_STATUS_RETRIES with default 3; the 3 here applies only if the key is
            // absent.
            return isComplete(job, job.getConfiguration().getInt("iw.mr.job.status.retries", 3));
        } else {
            return job.isComplete();
        }
    }

    /**
     * Each call checks once in a new single-thread executor and waits at most the configured
     * timeout; on a timeout or any error it recurses with one fewer retry. With 3 retries and a
     * 20-second timeout that is four checks and up to about 80 seconds before the final _SUCCESS
     * check.
     */
    private boolean isComplete(final Job job, int retry) {
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Boolean> future = executor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                boolean status = job.isComplete();
                if (status) {
                    // Makes a completed status fail at a configured rate: with odds p a check
                    // fails when nextDouble exceeds p, so the default 1.0 never triggers since
                    // nextDouble stays below 1. A failure sleeps twice the timeout, so the
                    // caller's wait times out first.
                    double successChance = Double.parseDouble(
                            IWConf.getConfig().getString("STATUS_FETCH_SIMULATION_SUCCESS_ODDS", "1.0"));
                    if (new Random().nextDouble() > successChance) {
                        Thread.sleep(job.getConfiguration()
                                .getInt("iw.mr.job.status.timeout.seconds", 5) * 2 * 1000);
                        throw new InterruptedException("Milerix simulated error!!");
                    }
                }
                return status;
            }
        });
        try {
            return future.get(job.getConfiguration()
                    .getInt("iw.mr.job.status.timeout.seconds", 5), TimeUnit.SECONDS);
        } catch (Exception e) {
            LOGGER.warn("Exception while getting mr job status ", e);
            // Cancelling with interruption stops a callable still blocked in isComplete or in the
            // simulated sleep.
            future.cancel(true);
            // When retries are exhausted, a _SUCCESS file can still count as completion; otherwise
            // the output directory is deleted and STATUS_CHECK_STUCK is thrown, which the retry
            // loop treats as retryable.
            if (retry == 0) {
                if (successFileCheck(job)) {
                    return true;
                } else {
                    cleanup(job);
                    throw new IWException("Status fetch for job " + job.getJobID().toString() + " failed.",
                            MrJobException.STATUS_CHECK_STUCK);
                }
            } else {
                LOGGER.info("retrying for mr job status.... Will retry " + (retry) + " more times with timeout equal to "
                        + job.getConfiguration().getInt("iw.mr.job.status.timeout.seconds", 5) + " seconds");
                // The retry runs inside this try, so this executor is shut down only after the
                // nested checks finish.
                return isComplete(job, --retry);
            }
        } finally {
            executor.shutdownNow();
        }
    }

    /**
     * Deletes the directory named by the output dir property; if deletion fails, a
     * RuntimeException is thrown in place of the STATUS_CHECK_STUCK error.
     */
    private static void cleanup(Job job) {
        String out = job.getConfiguration().get("mapreduce.output.fileoutputformat.outputdir");
        try {
            HDFSUtils.delete(out);
        } catch (IOException e) {
            throw new RuntimeException("Couldn't delete the job " + job.getJobID().toString() + " output dir " + out, e);
        }
    }

    /**
     * Returns true only when _SUCCESS exists under the output directory,
     * STATUS_FETCH_FAILURE_RELY_ON_SUCCESS_FILE is true and this is the last attempt; every other
     * case, including an IO error on the check, returns false, which leads isComplete to delete
     * the output.
     */
    private boolean successFileCheck(Job job) {
        String out = job.getConfiguration().get("mapreduce.output.fileoutputformat.outputdir");
        String _success = out + "/" + "_SUCCESS";

        FileSystem fs = IngestionFileSystemUtil.getFileSystem(_success);
        try {
            if (fs.exists(new Path(_success))) {
                LOGGER.warn("_SUCCESS file " + _success + " exists");
                boolean relyOnSuccessFile = IWConf.getConfig()
                        .getBoolean("STATUS_FETCH_FAILURE_RELY_ON_SUCCESS_FILE", false) && lastAttempt;
                if (relyOnSuccessFile) {
                    LOGGER.warn("marking job " + job.getJobID().toString() + " successful as _SUCCESS file "
                            + _success + " exists");
                    return true;
                } else {
                    LOGGER.warn("_SUCCESS file for " + job.getJobID().toString() + "doesn't exists");
                    return false;
                }
            } else {
                return false;
            }
        } catch (IOException e1) {
            LOGGER.warn("error during _SUCCESS file check", e1);
            return false;
        }
    }

    /**
     * Kills the job and refreshes its mr_jobs record on a separate thread, waiting at most
     * MRJOB_CANCEL_REQUEST_TIMEOUT seconds; errors and timeouts from the kill and update are
     * logged, and a null job does nothing.
     */
    public static void killMRJob(final Job job) {
        if (job != null) {
            final String hadoopJobId = job.getJobID().toString();
            ExecutorService executorService = Executors.newSingleThreadExecutor();

            Future<Boolean> future = executorService.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    boolean success = true;
                    try {
                        job.killJob();
                    } catch (Throwable e) {
                        LOGGER.error("Exception occurred: " +
                                "unable to kill MR job with id: " + hadoopJobId);
                        e.printStackTrace();
                        success = false;
                    }
                    // The record update runs even when the kill failed, so Mongo gets whatever
                    // state and progress the cluster reports.
                    try {
                        //Update the mongo with correct values.
                        BasicDBObject query = new BasicDBObject();
                        query.put("hadoopJobId", hadoopJobId);
                        // The query also matches the description, so a record whose description
                        // updateMongo extended with a failure note is not found and is left
                        // unchanged.
                        query.put("description", job.getJobName());
                        
                        DBObject doc = store.findOne("mr_jobs", query);
                        if(doc != null){
                        	store metadatastore = new store("");
                        	doc.put("status", job.getStatus().getState().toString());
                        	doc.put("mapPercent", job.mapProgress() * 100.0);
                        	 doc.put("reducePercent", job.reduceProgress() * 100.0);
                        	metadatastore.update("mr_jobs", doc, query);
                        }
                    } catch (Exception e) {
                        LOGGER.error("Error occurred while trying to update mongo for MR job with id: " + hadoopJobId);
                        e.printStackTrace();
                        success = false;
                    }
                    return success;
                }
            });

            try {
                // A true result is logged here; a false one was already logged inside the task.
                boolean success = future.get(IWConstants.MRJOB_CANCEL_REQUEST_TIMEOUT, TimeUnit.SECONDS);
                if (success) {
                    LOGGER.info("Successfully killed the MR Job with id: " + hadoopJobId);
                }
            } catch (TimeoutException ex) {
                // On timeout the task is cancelled with interruption and the method returns
                // without knowing whether the kill took effect.
                future.cancel(true);
                LOGGER.error("Timeout occurred during kill request for the job: " + hadoopJobId);
            } catch (InterruptedException ex) {
                LOGGER.error("Interrupted exception occurred during kill request for the job: " + hadoopJobId);
            } catch (ExecutionException ex) {
                LOGGER.error("Execution exception occurred during kill request for the job: " + hadoopJobId);
            }
            executorService.shutdownNow();
        }
    }

    public void setMongoJobId(String id)
    {
    	this.mongoJobId = id;
    }

    /**
     * Sets container memory and heap for map and reduce tasks from IWConf, replacing any values
     * already in the job configuration, then sizes the sort buffer with the default ratio. Both
     * keys must be non-empty and different; any failure, including these AssertionErrors and a
     * non-numeric memory value, is rethrown as an IWException.
     */
    public void configureMemory(String mapperMemKey, String reducerMemKey){
        try {

            if (job == null) {
                throw new AssertionError("Job cannot be null.");
            }

            if (mongoJobId == null) {
                throw new AssertionError("Mongo jobId from Jobs collection is required to record progress.");
            }

            if (mapperMemKey == null || mapperMemKey.isEmpty()){
                throw new AssertionError("mapper mem key cannot be null");
            }

            if (reducerMemKey == null || reducerMemKey.isEmpty()){
                throw new AssertionError("reducer mem key cannot be null");
            }

            if (mapperMemKey.equals(reducerMemKey)){
                throw new AssertionError("Mapper mem key cannot be same as reducer mem key");
            }

            // Values are resolved through getStringDefaultKey with the listed iw_jobs_default key
            // as the fallback key, and must parse as whole megabytes.
            Integer mapperMem =  Integer.valueOf(IWConf.getConfig().getStringDefaultKey(mapperMemKey, "iw_jobs_default_mr_map_mem_mb"));
            Integer reducerMem = Integer.valueOf(IWConf.getConfig().getStringDefaultKey(reducerMemKey, "iw_jobs_default_mr_red_mem_mb"));
            Double javaOptsRatio = Double.valueOf(IWConf.getConfig().getString("iw_jobs_default_mr_java_opts_ratio", "0.8"));
            LOGGER.debug("Java opts ratio " + javaOptsRatio);
            // Map mem and opts
            String existingMapMemVal =  job.getConfiguration().get("mapreduce.map.memory.mb");
            if (existingMapMemVal != null && !existingMapMemVal.isEmpty()){
                LOGGER.debug("Overriding setting " + mapperMemKey + " as value exists : " + existingMapMemVal);
            }
            job.getConfiguration().set("mapreduce.map.memory.mb",""+mapperMem);
            // The heap is the ratio times the container size, truncated: 4096 MB with ratio 0.8
            // gives -Xmx3276m, leaving the other 820 MB of the container outside the heap.
            int mapJavaOpts = (int) (javaOptsRatio * mapperMem);
            job.getConfiguration().set("mapreduce.map.java.opts","-Xmx"+mapJavaOpts+"m");
            LOGGER.debug("Setting " + mapperMemKey + " to : " + mapperMem);

            // Red mem and opts
            String existingRedMemVal =  job.getConfiguration().get("mapreduce.reduce.memory.mb");
            if (existingRedMemVal != null && !existingRedMemVal.isEmpty()){
                LOGGER.debug("Overriding setting " + reducerMemKey + " as value exists : " + existingRedMemVal);
            }
            job.getConfiguration().set("mapreduce.reduce.memory.mb",""+reducerMem);
            int redJavaOpts = (int)(javaOptsRatio * reducerMem);
            job.getConfiguration().set("mapreduce.reduce.java.opts","-Xmx"+redJavaOpts+"m");
            LOGGER.debug("Setting " + reducerMemKey + " to : " + reducerMem);

            // Must run after both memory settings, since configureIOSortMb reads them back from
            // the job configuration; null selects the default ratio.
            configureIOSortMb(null);

        } catch (Throwable t){
            LOGGER.error("Error during memory setting " + Throwables.getStackTraceAsString(t));
            throw new IWException(t);
        }
    }

    /**
     * Reads both task memory sizes back from the job configuration, so they must be set first;
     * Integer.valueOf throws NumberFormatException on a missing value.
     */
    public void configureIOSortMb(String ioSortMbRatioKey){
        int mapperMem = Integer.valueOf(job.getConfiguration().get("mapreduce.map.memory.mb"));
        int reducerMem = Integer.valueOf(job.getConfiguration().get("mapreduce.reduce.memory.mb"));
        String existingIoSortMemVal =  job.getConfiguration().get("mapreduce.task.io.sort.mb");

        if (existingIoSortMemVal != null && !existingIoSortMemVal.isEmpty()){
            LOGGER.debug("Overriding setting mapreduce.task.io.sort.mb as value exists : " + existingIoSortMemVal);
        }
        Double ioSortRatio = Double.valueOf(IWConf.getConfig().getString("iw_jobs_default_mr_io_sort_ratio", "0.3"));
        // A caller-supplied key overrides the default ratio only when it is present in IWConf.
        if (ioSortMbRatioKey != null && !ioSortMbRatioKey.isEmpty() && IWConf.getConfig().containsKey(ioSortMbRatioKey)){
            ioSortRatio = Double.valueOf(IWConf.getConfig().getString(ioSortMbRatioKey, ""+ioSortRatio));
            LOGGER.debug("Using io sort mb ratio from key : " + ioSortMbRatioKey + " to " + ioSortRatio);
        }
        // The ratio must lie strictly between 0 and 0.8; otherwise IllegalArgumentException is
        // thrown before anything is set.
        Preconditions.checkArgument(ioSortRatio < 0.8, "Too high value for iosortratio " + ioSortRatio);
        Preconditions.checkArgument(ioSortRatio > 0, "Too low value for iosortratio " + ioSortRatio);


        // For example a 4096 MB mapper, a 2048 MB reducer and ratio 0.3 give 0.3 × 2048 = 614.4,
        // truncated to 614.
        int ioSortMb = (int) (ioSortRatio *
                Math.min(mapperMem, reducerMem));
        LOGGER.debug("IO Sort ratio " + ioSortRatio +", IO Sort MB : " + ioSortMb);
        //the ratio is applied to the smaller of the mapper and reducer memory
        job.getConfiguration().set("mapreduce.task.io.sort.mb", "" + ioSortMb);
    }

    /**
     * Each property takes the IWConf value when one is set and otherwise falls back to the value
     * already in the job configuration.
     */
    protected void configureJobGlobal(Job job) {

        job.getConfiguration().set("mapreduce.task.timeout",
                IWConf.getConfig().getString("iw_job_timeout_secs",
                        job.getConfiguration().get("mapreduce.task.timeout")));

        job.getConfiguration().set("mapreduce.map.output.compress",
                IWConf.getConfig().getString("iw_job_mr_map_output_compress",
                        job.getConfiguration().get("mapreduce.map.output.compress")));
        job.getConfiguration().set("mapreduce.map.output.compress.codec",
                IWConf.getConfig().getString("iw_job_mr_map_output_compress_codec",
                        job.getConfiguration().get("mapreduce.map.output.compress.codec")));

        job.getConfiguration().set("mapreduce.job.queuename",
                IWConf.getConfig().getString("iw_job_mr_queue_name",
                        job.getConfiguration().get("mapreduce.job.queuename")));

        job.getConfiguration().set("yarn.scheduler.minimum-allocation-mb",
                IWConf.getConfig().getString("iw_jobs_default_yarn_min_allocation_mb",
                        job.getConfiguration().get("yarn.scheduler.minimum-allocation-mb")));

        // A configured prefix is placed in front of the existing YARN classpath, separated by a
        // comma, so its entries come first.
        String yarn_cp_prefix = IWConf.getConfig().getString("iw_job_yarn_application_classpath_prefix");
        if (yarn_cp_prefix != null && !yarn_cp_prefix.isEmpty()) {
            job.getConfiguration().set("yarn.application.classpath", yarn_cp_prefix + "," +
                    job.getConfiguration().get("yarn.application.classpath"));
        }

        job.getConfiguration().set("ipc.client.connect.timeout",
                IWConf.getConfig().getString("iw_job_ipc_client_connect_timeout_secs",
                        job.getConfiguration().get("ipc.client.connect.timeout")));
        job.getConfiguration().set("ipc.client.connect.max.retries",
                IWConf.getConfig().getString("iw_job_ipc_client_connect_max_retries",
                        job.getConfiguration().get("ipc.client.connect.max.retries")));

        LOGGER.info("setting IW_JOB_STATUS_TIMEOUT_SECONDS as " + IWConf.getConfig().getInt("IW_JOB_STATUS_TIMEOUT_SECONDS", 20));
        // These two keys feed the timed status check in isComplete, replacing its built-in
        // fallbacks of 5 seconds and 3 retries with 20 and 3 unless IWConf says otherwise.
        job.getConfiguration().setInt("iw.mr.job.status.timeout.seconds", IWConf.getConfig().getInt(
                "IW_JOB_STATUS_TIMEOUT_SECONDS", 20));
        LOGGER.info("setting IW_JOB_STATUS_RETRIES as " + IWConf.getConfig().getInt("IW_JOB_STATUS_RETRIES", 3));
        job.getConfiguration().setInt("iw.mr.job.status.retries", IWConf.getConfig().getInt(
                "IW_JOB_STATUS_RETRIES", 3));

        // Per-job properties are applied last, so they override the global settings above.
        configureJobLocal(job);
    }

    /**
     * Copies the MRJobProperties list from the jobs document's jobConfiguration into the job one
     * key-value entry at a time, skipping entries with an empty key or value. Jobs triggered
     * directly from a workflow skip this, and a missing or empty mongo id is rejected.
     */
    protected void configureJobLocal(Job job) {

        if (mongoJobId != null && !mongoJobId.isEmpty()) {
            if(triggeredDirectlyFromWorkFlow)
                return;

            if(triggeredDirectlyFromWorkFlow)
                return;

            if(triggeredDirectlyFromWorkFlow)
                return;

            // The jobs document is looked up by the mongo id, which must be a valid ObjectId
            // string.
            BasicDBObject jobObject = (BasicDBObject) store.getObjectById("jobs", new ObjectId(this.mongoJobId));
            BasicDBObject jobConfigs = (BasicDBObject) jobObject.get("jobConfiguration");
            if(jobConfigs == null)
                return;
            if (jobConfigs.containsField("MRJobProperties")) {
                BasicDBList mrJobConfig = (BasicDBList)jobConfigs.get("MRJobProperties");
                if (mrJobConfig == null || mrJobConfig.isEmpty())
                    return;

                LOGGER.debug("Got job level MR config list: " + mrJobConfig.toString());
                for(Object kvPair : mrJobConfig){
                    // Each list element is read as a document with key and value fields.
                    String key = ((BasicDBObject)kvPair).getString("key");
                    String value =  ((BasicDBObject)kvPair).getString("value");
                    if (key != null && !key.isEmpty()) {
                        if (value != null && !value.isEmpty()) {
                            setJobConfiguration(job, key, value);
                        }
                    }
                }
            }

        } else {
            throw new IWException("Mongo Job ID can not be null");
        }

    }

    //Sets the Job Configuration with mrConfigKey, mrConfigValue Pair
    public void setJobConfiguration(Job job, String mrConfigKey, String mrConfigValue){
        LOGGER.debug("Setting MR config for job: key:" + mrConfigKey + " value:" + mrConfigValue);
        // Recorded with MilerixJob as the property's source, so the configuration can report where
        // the value came from.
        job.getConfiguration().set(mrConfigKey, mrConfigValue, "MilerixJob");

    }

    /**
     * Turns on DEBUG logging for map tasks, the MapReduce application master and reduce tasks;
     * submitAndMonitor calls it only when enable_mr_debug_logs is true.
     */
    protected void configureDebugLogs(Job job){
        LOGGER.info("Setting log level to DEBUG");
        job.getConfiguration().set("mapreduce.map.log.level", "DEBUG");
        job.getConfiguration().set("yarn.app.mapreduce.am.log.level","DEBUG");
        job.getConfiguration().set("mapreduce.reduce.log.level","DEBUG");
    }

    /**
     * Process all the running jobs on the jvm.
     * <p> This method should be used everywhere where system is going to shutdown;
     */
   public static void processShutDownHook(){
        synchronized (jobQueue) {
            Queue<Job> tempJobQueue;
            // Jobs are killed one after another from a snapshot of jobQueue; each kill waits at
            // most the cancel timeout, and the jobs stay in jobQueue itself.
            tempJobQueue = new ConcurrentLinkedQueue<>(jobQueue);
            //Work on a copy of jobQueue, so that there is no concurrent access.
            while (!tempJobQueue.isEmpty()) {
                try {
                    Job job = tempJobQueue.peek();
                    LOGGER.info("MR Job to be killed: " + job.getJobID());
                    killMRJob(job);
                    // Removal from the snapshot follows the kill attempt, so the loop moves on to
                    // the next job whether or not the kill succeeded.
                    tempJobQueue.remove();
                } catch (NoSuchElementException e) {
                    LOGGER.error("Job already removed from the queue");
                }
            }
        }
    }
}
