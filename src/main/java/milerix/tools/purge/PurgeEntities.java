/*
 * Runs a purge job from the command line: it reads a required jobId option, loads that job's
 * document from the "jobs" collection in MongoDB, and takes the entity id, entity type and
 * purge-metadata flag from its params. main then sets up global ingestion state and a heartbeat
 * Job, and passes the three values to PurgeUtil.deleteEntity. It records progress, status and
 * start and end times through ProgressUtil. The parsed values live in static fields that setParams
 * fills and main reads, so initialize must run before anything that uses them.
 */
package milerix.tools.purge;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.job.Job;
import milerix.tools.manifest.ManifestUtil;
import milerix.tools.mongodb.store;
import milerix.tools.notification.NotificationUtil;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.security.authentication.AuthenticationUtil;
import milerix.tools.utils.IngestionPreJobHook;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PurgeEntities {
    private static final String JOB_ID = "jobId";
    private static final String ENTITY_ID = "entityId";
    private static final String ENTITY_TYPE = "entityType";
    private static final String PURGE_METADATA = "purgeMetaData";
    private static final String SUBENTITY_ID = "subEntityId";
    private static final String SUBENTITY_TYPE = "subEntityType";
    /**
     * Stays "TestJob" until initialize reads the option, so a status or end-time update from
     * main's catch or finally before that point is written under this value.
     */
    private static String jobId = "TestJob";
    private static String entityId = null;
    private static String entityType = null;
    private static boolean purgeMetaData = false;
    public static ProgressUtil progressUtil = null;
    public final static Logger LOG = LoggerFactory.getLogger(PurgeEntities.class);

    private static void help(Options options) {
        // This prints out some help
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("import ", options);
    }

    private static CommandLine getCommandLine(Options options, String[] args) {
        CommandLineParser parser = new GnuParser();
        CommandLine line = null;
        try {
            // A missing required jobId option or an unknown option makes parse throw; the help
            // text is printed and the process exits with status 0, so a null line is never
            // returned.
            line = parser.parse(options, args);
        } catch (ParseException e) {
            help(options);
            System.exit(0);
        }
        return line;
    }

    private static Options createOptions() {
        Options options = new Options();
        // The option is required, so parsing fails without it; it takes one argument, read back
        // with getOptionValue.
        @SuppressWarnings("static-access")
        Option job_id = OptionBuilder.withType(String.class).withArgName(JOB_ID).hasArg().isRequired().withDescription("ObjectId for config object").create(JOB_ID);
        options.addOption(job_id);
        return options;
    }

    private static void setParams(String jobId) {

        // new ObjectId throws for a string that is not a valid ObjectId, before any lookup
        // happens.
        DBObject job = store.getObjectById("jobs", new ObjectId(jobId));
        if (job != null) {
            DBObject params = (DBObject) job.get("params");
            if (params == null) {
                throw new AssertionError("Job ID:" + jobId + " does not contain param object in MongoDB");
            }
            // A sub-entity id, when present, takes precedence over the entity id, and with neither
            // present the job fails with an AssertionError; the type is resolved the same way
            // below.
            if (params.containsField(SUBENTITY_ID)) {
                entityId = (String) params.get(SUBENTITY_ID);
                LOG.info("Setting the sub entity id " + entityId);
            } else {

                if (params.containsField(ENTITY_ID)) {
                    entityId = (String) params.get(ENTITY_ID);
                    LOG.info("Setting the entity id " + entityId);
                } else {
                    throw new AssertionError("entityId for job is not specified");
                }
            }
            if (params.containsField(SUBENTITY_TYPE)) {
                entityType = (String) params.get(SUBENTITY_TYPE);
                LOG.info("Setting the sub entity type to " + entityType);
            } else {
                if (params.containsField(ENTITY_TYPE)) {
                    entityType = (String) params.get(ENTITY_TYPE);
                    LOG.info("Setting the sub entity type to " + entityType);
                } else {
                    throw new AssertionError(ENTITY_TYPE + " for job is not specified");
                }
            }
            // A present value is cast to Boolean, so a stored value of another type throws
            // ClassCastException; an absent field means false.
            if (params.containsField(PURGE_METADATA))
                purgeMetaData = (Boolean) params.get(PURGE_METADATA);
            else {
                purgeMetaData = false;
            }
        } else {
            throw new AssertionError("Job ID:" + jobId + " not found in MongoDB.");
        }
    }

    public static void initialize(String args[]) throws IOException {
        Options options = createOptions();
        CommandLine line = getCommandLine(options, args);
        if (line.hasOption(JOB_ID)) {
            jobId = line.getOptionValue(JOB_ID);
            //set the params from the job object in MongoDB
            setParams(jobId);
        } else {
            throw new AssertionError("params ID for job is not specified");
        }
    }

    public static void main(String[] args) {
        progressUtil = new ProgressUtil();
        Job heartBeatJob = null;
        try {
            ManifestUtil.printManifestFile();
            // Parsing and loading the job params must come first, since jobId and entityId feed
            // the global params and the Job created next.
            initialize(args);
            IngestionPreJobHook.configureLoggerForIngestion();

            IngestionGlobalParams.setParams(jobId, entityId);
            IngestionGlobalParams.setJobObject();
            IngestionGlobalParams.setSourceObj();
            heartBeatJob = new Job(jobId);
            heartBeatJob.init();
            // Uses the job document's delegation_token, or "service" when the field is absent.
            NotificationUtil.delegationToken = ((BasicDBObject) IngestionGlobalParams.getJobObject()).getString("delegation_token", "service");
            progressUtil.updateJobStartTime(jobId);
            // login with the default kerberos credentials
            if (AuthenticationUtil.isKerberosEnabled())
                AuthenticationUtil.loginWithDefaultKerberosCredentials(
                        jobId, IWJob.JOB_TYPE.CRAWL.name());
            PurgeUtil purgeUtil = new PurgeUtil(entityId, entityType, jobId, purgeMetaData);
            purgeUtil.deleteEntity();
            // Progress of 100 and the completed status are written only when deleteEntity returns
            // normally.
            ProgressUtil.updateProgress(jobId, 100.0);
            progressUtil.updateStatus(jobId, "completed");
        } catch (Exception | AssertionError e) {
            progressUtil.updateStatus(jobId, "failed");
            e.printStackTrace();
        } finally {
            // heartBeatJob is still null when setup failed before it was created, so shutdown only
            // runs for a started heartbeat; the end time is recorded in every case.
            if (heartBeatJob != null) heartBeatJob.shutdown();
            progressUtil.updateJobEndTime(jobId);
        }
    }

}
