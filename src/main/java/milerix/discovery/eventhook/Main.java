/*
 * Runs the post-hook scripts for every table listed in a job's params and sets the job's final
 * status. initialize parses the jobId option and loads the job document into static fields, and
 * this must happen before the shared ingestion parameters are set from the job and its entity id.
 * Each table's script runs through EventHookUtil; a table that fails or throws marks the job
 * failed but does not stop the remaining tables.
 */
package milerix.discovery.eventhook;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import milerix.tools.Governor;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.manifest.ManifestUtil;
import milerix.tools.mongodb.store;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.security.authentication.AuthenticationUtil;
import milerix.tools.utils.IngestionPreJobHook;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {
  private static final String SOURCE = "source";

  private static final String JOB_ID = "jobId";

  private static String entityId = null;

  private static String jobId = null;

  private static String entityType = null;

  /**
   * Job document loaded by setParams; main reads params.tables from it.
   */
  private static BasicDBObject jobObj = null;

  private static String jobType = null;

  private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);

  /**
   * @param args - command line arguments holding the jobId.
   */
  public static void main(String[] args) {
    ProgressUtil progressUtil = new ProgressUtil();
    boolean overallStatus = true;
    try {
      initialize(args);
      IngestionGlobalParams.setParams(jobId, entityId);
      IngestionGlobalParams.setJobObject();
      IngestionGlobalParams.setSourceObj();
      IngestionPreJobHook.configureLoggerForIngestion();
      ManifestUtil.printManifestFile();
      if (AuthenticationUtil.isKerberosEnabled()) {
        AuthenticationUtil.loginWithDefaultKerberosCredentials(jobId,
            IWJob.JOB_TYPE.CRAWL.name());
      }

      BasicDBObject params = (BasicDBObject) jobObj.get("params");
      BasicDBList tables = (BasicDBList) params.get("tables");

      // Tables are handled one at a time in list order; an empty list leaves overallStatus true,
      // so the job ends as completed.
      for (int i = 0; i < tables.size(); i++) {
        BasicDBObject table = (BasicDBObject) tables.get(i);
        ObjectId tableId = table.getObjectId("_id");
        try {
          LOGGER.debug("Running event hook");
          // The job status passed to the hook is always true here, so scripts see
          // IW_JOB_STATUS=successful.
          boolean status = EventHookUtil.runEventHook(table, jobId, true);
          LOGGER.debug("status : " + status);
          if (status) {
            // Only tables whose hook returned true, including tables without a script, are
            // reported to Governor as crawl completed.
            Governor.tableCrawlCompleted(jobId, tableId.toHexString());
          } else {
            overallStatus = false;
          }
        } catch (Exception e) {
          overallStatus = false;
          LOGGER.error("Failed due to " + e.getMessage(), e);
        }
      }
    } catch (Exception e) {
      // A setup failure records failed here, and because overallStatus is now false, failed is
      // recorded again below.
      overallStatus = false;
      LOGGER.error("Failed due to " + e.getMessage(), e);
      progressUtil.updateStatus(jobId, "failed");
    }

    // completed is written only when setup succeeded and every table's hook returned true.
    if (overallStatus) {
      progressUtil.updateStatus(jobId, "completed");
    } else {
      progressUtil.updateStatus(jobId, "failed");
    }



  }

  /**
   * Initialize function to validate input parameters.
   * 
   * @param args - user arguments.
   * @throws ParseException - Thrown when there are any issues with parsing options.
   */
  private static void initialize(String[] args) throws ParseException {
    // Create the Options.
    Options options = createOptions();

    CommandLine line = getCommandLine(options, args);

    if (line.hasOption(JOB_ID)) {
      jobId = line.getOptionValue(JOB_ID);
      setParams(jobId);
    } else {
      throw new AssertionError("params ID for job is not specified");
    }
  }

  private static CommandLine getCommandLine(Options options, String[] args) throws ParseException {
    CommandLineParser parser = new GnuParser();
    return parser.parse(options, args);
  }

  /**
   * Creates Options object.
   * 
   * @return - Options object.
   */
  private static Options createOptions() {
    Options options = new Options();

    OptionBuilder.withType(String.class);
    OptionBuilder.withArgName(JOB_ID);
    OptionBuilder.hasArg();
    OptionBuilder.isRequired();
    OptionBuilder.withDescription("ObjectId for config object");
    options.addOption(OptionBuilder.create(JOB_ID));

    return options;
  }

  /**
   * Loads the job by id and takes its entityId for IngestionGlobalParams; jobType is fixed to
   * POSTHOOK instead of being read from the job.
   */
  private static void setParams(String jobId) {
    jobObj = (BasicDBObject) store.getObjectById("jobs", new ObjectId(jobId));
    jobType = "POSTHOOK";
    entityId = jobObj.get("entityId").toString();
    entityType = (String) jobObj.get("entityType");


  }


}
