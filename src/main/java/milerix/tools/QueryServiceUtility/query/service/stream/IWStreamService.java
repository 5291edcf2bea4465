/*
 * Launches, inspects and stops one Spark streaming application per table, keeping progress in the
 * MongoDB "tables", "jobs" and "job_summary" collections. submitJob reads the job's params.tables
 * list and skips tables whose streaming_status marks them active. For each other table it builds a
 * parameter document, Base32-encodes it as the driver's "-params" argument, and configures a
 * SparkLauncher from per-table ingestion settings and classpath constants. The table's
 * streaming_status moves through SUBMITTED or FAILED, STOPPING and then the state the cluster
 * reports, while streaming_jobId links the table back to the job whose status is updated
 * alongside. Most failures come back as a StreamResponse with a numeric error code, though
 * submitJob can still throw from inside its loop.
 */
package milerix.tools.QueryServiceUtility.query.service.stream;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.QueryServiceUtility.rest.response.stream.Result;
import milerix.tools.QueryServiceUtility.rest.response.stream.ReturnValue;
import milerix.tools.QueryServiceUtility.rest.response.stream.StreamParams;
import milerix.tools.QueryServiceUtility.rest.response.stream.StreamResponse;
import milerix.tools.config.IWConf;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.MongoDBUtil;
import milerix.tools.mongodb.store;
import milerix.tools.spark.StreamingJobStatus;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.apache.spark.launcher.SparkAppHandle;
import org.apache.spark.launcher.SparkLauncher;
import org.bson.types.ObjectId;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class IWStreamService {

  public static final Logger LOGGER = Logger.getLogger(IWStreamService.class);

  /**
   * Builds a constant one-field JSON object and reads no stored or Spark state.
   */
  public JSONObject getTrackInJSON() throws JSONException {
    JSONObject obj = new JSONObject();
    obj.put("status", "stream service successfully deployed");
    return obj;
  }

  /**
   * Loads the table, resolves its Spark master, marks the table STOPPING, kills the stored
   * spark_app_id through the master-specific actions, and returns the kill output keyed by the
   * table id.
   */
  public StreamResponse killJob(String tableId) {

    DBObject tableObject = store.getObjectById("tables", new ObjectId(tableId));

    DBObject configObject = (DBObject) tableObject.get("ingestion_configuration");
    String sparkMaster = null;
    StreamJobActions action = null;
    try {
      sparkMaster = IWUtil.getSparkMaster(configObject);
    } catch (Exception e) {
      // Code 1006 is shared by several unrelated failures in this class, so the message text is
      // what tells them apart.
      return returnError(
          1006, "Error getting Spark master", ExceptionUtils.getStackTrace(e), null);
    }

    List<ReturnValue> values = new ArrayList<ReturnValue>();
    String appId = (String) tableObject.get("spark_app_id");

    try {
      org.json.JSONObject returnValue = null;
      // STOPPING is written before the kill is attempted, and isRunning counts STOPPING as not
      // running, so a later submitJob may relaunch this table even if the kill call below fails.
      setApplicationStatus(new ObjectId(tableId), StreamingJobStatus.STOPPING.name());

      // With no recorded app id there is nothing to kill: an empty JSON object is returned and
      // action stays null, which also disables the state refresh in the finally block.
      if (StringUtils.isNotEmpty(appId)) {
        action = StreamJobActionsFactory.getJobActions(sparkMaster);
        returnValue = action.killApp(appId);
      } else {
        returnValue = new org.json.JSONObject();
      }

      ReturnValue val = new ReturnValue(tableId, returnValue.toString());
      values.add(val);

      // Failures while linking back to the job are swallowed, so a completed kill still returns a
      // success response.
      try {
      ObjectId jobID = getrunningJobId(new ObjectId(tableId));
      if (jobID != null) {
        updateJobStatus(jobID.toHexString(), "streaming_stopped");
      }
      }catch(Exception e){
        //Do Nothing
      }

      return new StreamResponse(null, new Result(null, values));
    } catch (Exception e) {
      return returnError(1006, "Error getting job status", ExceptionUtils.getStackTrace(e), null);
    } finally {
      try {
        if (action != null) {
          Thread.sleep(100);
          org.json.JSONObject returnValue = action.getAppState(appId);
          if (returnValue.has("Output")) {
            org.json.JSONObject appReport = returnValue.getJSONObject("Output");
            if (appReport.has("State")) {
              String state = appReport.getString("State");
              setApplicationStatus(new ObjectId(tableId), state);
            }
          }
        }
      }catch(Exception e){
        // Errors here are only printed; the response already chosen is returned unchanged.
        e.printStackTrace();
      }
    }
  }

  /**
   * Performs the same table and Spark master lookup as killJob but only reads: it returns the raw
   * getAppState JSON for spark_app_id and writes nothing back to the table.
   */
  public StreamResponse getState(String tableId) {

    DBObject tableObject = store.getObjectById("tables", new ObjectId(tableId));

    DBObject configObject = (DBObject) tableObject.get("ingestion_configuration");
    String sparkMaster = null;
    try {
      sparkMaster = IWUtil.getSparkMaster(configObject);
    } catch (Exception e) {
      return returnError(
          1006, "Error getting Spark master", ExceptionUtils.getStackTrace(e), null);
    }

    List<ReturnValue> values = new ArrayList<ReturnValue>();
    String appId = (String) tableObject.get("spark_app_id");
    try {
      StreamJobActions action = StreamJobActionsFactory.getJobActions(sparkMaster);
      org.json.JSONObject returnValue = action.getAppState(appId);

      ReturnValue val = new ReturnValue(tableId, returnValue.toString());
      values.add(val);

      return new StreamResponse(null, new Result(null, values));
    } catch (Exception e) {
      return returnError(1006, "Error getting job status", ExceptionUtils.getStackTrace(e), null);
    }
  }

  /**
   * Validates the job document level by level, then launches one Spark application per listed
   * table that is not already running. mech chooses the launch style in submitSparkJob. Per-table
   * outcomes are returned in list order, keyed by table id hex.
   */
  public StreamResponse submitJob(String jobId, String mech) throws Exception {
    ObjectId job_id = new ObjectId(jobId);

    DBObject jobObject = store.getObjectById("jobs", job_id);
    DBObject jobParams = jobObject != null ? (DBObject) jobObject.get("params") : null;
    BasicDBList tablesFromJob = jobParams != null ? (BasicDBList) jobParams.get("tables") : null;
    StreamParams params = new StreamParams(job_id, jobObject, jobParams, tablesFromJob);

    // Codes 1003, 1004 and 1005 show which level of the job document is missing: the job itself,
    // its params, or params.tables.
    if (jobObject == null) {
      return returnError(
          1003,
          "Job object cannot be null",
          "Job object is null or empty",
          params);
    }
    if (jobParams == null) {
      return returnError(
          1004,
          "Job object Does not contain parameters",
          "Job object does not contain parameters",
          params);
    }
    if (tablesFromJob == null) {
      return returnError(
          1005,
          "Job object does not contain tables",
          "Job object does not contain tables",
          params);
    }
    // Spark home is checked once, before any table is touched, so a missing setting fails the
    // whole request without writing any summaries.
    if (StringUtils.isEmpty(IWPathUtil.getSparkHome())) {
      return returnError(1006, "Spark Home is not set", "Spark Home is not set", params);
    }
    BasicDBList tableList = params.getTables();
    List<ReturnValue> values = new ArrayList<ReturnValue>();
    boolean oneJobSubmitted = false;
    for (Iterator<Object> tables = tableList.iterator(); tables.hasNext(); ) {
      // Each entry is a table document carrying its own _id, table name and
      // ingestion_configuration, so deploy mode and master can differ from table to table.
      BasicDBObject table = (BasicDBObject) tables.next();
      String table_name = (String) table.get("table");
      DBObject configObject = (DBObject) table.get("ingestion_configuration");
      String deployMode = IWUtil.getSparkDeployMode(configObject);
      String sparkMaster = IWUtil.getSparkMaster(configObject);
      DBObject sparkJobParams = new BasicDBObject();
      ObjectId tableId = (ObjectId) table.get("_id");
      org.json.JSONObject output = new org.json.JSONObject();
      // Tables already streaming get an explanatory message in place of launch output, so a
      // repeated submit does not start a second application.
      if (!isRunning(tableId)) {
        addToJobSummary(job_id, "Submitting streaming for table " + table_name, tableId);
        String appName = getSparkAppName(table);
        String logFileName = getSparkLogFileName(tableId, job_id, table_name);
        getSparkJobParams(params, sparkJobParams, tableId, appName, deployMode, sparkMaster);
        // The driver receives exactly two arguments: the flag and the encoded parameter document.
        String[] argument = {"-params", encodeParams(sparkJobParams)};
        output =
            submitSparkJob(argument, deployMode, sparkMaster, mech, appName, logFileName, tableId, params);
        addToJobSummary(job_id, "Submitted streaming for table " + table_name, tableId);
        // submitSparkJob reports launch failures in its output instead of throwing, so the job
        // link and oneJobSubmitted are set whenever a launch was attempted.
        setrunningJobId(tableId, job_id);
        oneJobSubmitted = true;
      } else {
        addToJobSummary(job_id, "Cannot submit streaming job since its already running " + table_name, tableId);
        output.put("Message","Streaming job is already running for this table.");
      }
      ReturnValue val = new ReturnValue(tableId.toHexString(), output.toString());
      values.add(val);
    }
    // For example, with three tables of which two are running and one is new, the job becomes
    // streaming_running. If every table was skipped it becomes completed.
    if (oneJobSubmitted) {
        updateJobStatus(jobId, "streaming_running");
    } else {
        updateJobStatus(jobId, "completed");
    }
    StreamResponse response = new StreamResponse(null, new Result(null, values));
    LOGGER.info("response: " + response.toString());
    return response;
  }

  /**
   * Inserts one timestamped message tied to both the job and the table. Any store failure is
   * rethrown as IWException, which aborts the rest of submitJob's loop.
   */
  private void addToJobSummary(ObjectId jobId, String message, ObjectId tableId) {
    try {
      DBObject jobSummaryObj = new BasicDBObject();
      jobSummaryObj.put("createdAt", new Date());
      jobSummaryObj.put("message", message);
      jobSummaryObj.put("job", jobId);
      jobSummaryObj.put("table", tableId);
      store metadataStore = new store("");
      metadataStore.insert("job_summary", jobSummaryObj);
    } catch (Exception e) {
      throw new IWException("Error adding job summary to mongo", e);
    }
  }

  /**
   * Records on the table which job started its stream, so killJob can later update that job's
   * status.
   */
  public static void setrunningJobId(ObjectId tableId, ObjectId jobId) throws Exception {
    DBObject update = new BasicDBObject();
    update.put("streaming_jobId", jobId);
    store metadataStore = new store("");
    metadataStore.set("tables", update, tableId);
  }

  /**
   * Returns null when the table has never been linked to a job.
   */
  public ObjectId getrunningJobId(ObjectId tableId) throws Exception {
    DBObject tableObject = store.getObjectById("tables", tableId);
    if (tableObject.containsField("streaming_jobId")) {
      return (ObjectId) tableObject.get("streaming_jobId");
    }
    return null;
  }

  /**
   * For example, table "orders" gives "orders_<table id hex>_<job id hex>", so every table/job
   * pair writes to its own output file.
   */
  private String getSparkLogFileName(ObjectId tableId, ObjectId job_id, String table_name) {
    return table_name + "_" + tableId.toHexString() + "_" + job_id.toHexString();
  }

  /**
   * Encodes the document's string form with the platform default charset. Base32 output contains
   * only letters, digits 2–7 and '=', so the argument carries no spaces or quotes.
   */
  private String encodeParams(DBObject sparkJobParams) {
    Base32 bs32 = new Base32();
    return bs32.encodeToString(sparkJobParams.toString().getBytes());
  }

  /**
   * Fills the caller-supplied document in place with connection details, ids and ZooKeeper
   * settings. Per-table values default to "localhost", "2181" and "1" receivers.
   */
  private void getSparkJobParams(
      StreamParams params,
      DBObject sparkJobParams,
      ObjectId tableId,
      String appName,
      String deploy_mode,
      String sparkMaster) {
    sparkJobParams.put("metadburi", MongoDBUtil.getMongoURI());
    sparkJobParams.put("defaultDB", IWConf.getStaticConf().getString("metadbName"));
    sparkJobParams.put("jobId", params.getJobId().toHexString());
    sparkJobParams.put("tableId", tableId.toHexString());
    sparkJobParams.put("IW_HOME", System.getenv("IW_HOME"));
    sparkJobParams.put("spark_app_name", appName);
    String zookeeperHosts =
        IngestionConfig.getStringFromTable(params.getJobObject(), tableId.toHexString(), "zookeeper_hosts", "localhost");
    sparkJobParams.put("zookeeper_hosts", zookeeperHosts);
      String zookeeperPort =
        IngestionConfig.getStringFromTable(params.getJobObject(), tableId.toHexString(), "zookeeper_port", "2181");
    sparkJobParams.put("zookeeper_port", zookeeperPort);
    String recievers =
            IngestionConfig.getStringFromTable(params.getJobObject(), tableId.toHexString(), "number_of_recievers", "1");
    sparkJobParams.put("number_of_recievers", recievers);
    // isClusterMode is present only for cluster deploy mode; in any other mode the key is left out
    // entirely.
    if (StringUtils.isNotEmpty(deploy_mode) && deploy_mode.equalsIgnoreCase("cluster")) {
      sparkJobParams.put("isClusterMode", "true");
    }
    // The master is checked last, so on failure the document is already partly filled, but nothing
    // has been launched yet.
    if (StringUtils.isNotEmpty(sparkMaster)) {
      sparkJobParams.put("spark_master", sparkMaster);
    } else {
      throw new IWException("Spark master cannot be null");
    }
  }

  /**
   * "process" (any case) starts spark-submit as a child process with launch(); any other mech uses
   * startApplication with a SparkAppListner so state changes can be observed. SUBMITTED is written
   * right after start, without waiting for the cluster to accept the application.
   */
  private org.json.JSONObject submitSparkJob(
      String[] argument,
      String deployMode,
      String sparkMaster,
      String mech,
      String appName,
      String logFileName,
      ObjectId tableId,
      StreamParams parmas) {

    org.json.JSONObject output = new org.json.JSONObject();
    try {

      SparkLauncher sl =
          getSparkLauncher(argument, deployMode, sparkMaster, appName, logFileName, tableId, parmas);

      if (mech.equalsIgnoreCase("process")) {
        sl.launch();
      } else {
        sl.startApplication(new SparkAppHandle.Listener[] {new SparkAppListner()});
      }

      output.put("message", "Streaming job submitted successfully");

      setApplicationStatus(tableId, StreamingJobStatus.SUBMITTED.name());
    } catch (Exception e) {
      e.printStackTrace();
      output.put("message", "Failed to submit stream job");
      output.put("Error", ExceptionUtils.getStackTrace(e));
      setApplicationStatus(tableId, StreamingJobStatus.FAILED.name());
    }
    return output;
  }

  /**
   * Reads per-table overrides from the job document, with defaults from IWConstants or null, then
   * applies them in a fixed order. ADDITIONAL_CONFIGURATION comes last.
   */
  private SparkLauncher getSparkLauncher(
      String[] argument,
      String deployMode,
      String sparkMaster,
      String appName,
      String logFileName,
      ObjectId tableId,
      StreamParams parmas) {
    SparkLauncher sl = new SparkLauncher();

    boolean sparkDynamicAllocation =
            IngestionConfig.getBooleanFromTable(parmas.getJobObject(), tableId.toHexString() ,"SPARK_STREAM_DYNAMIC_ALLCOATION", IWConstants.SPARK_STREAM_DYNAMIC_ALLCOATION);
    int sparkExecutorCores =
            IngestionConfig.getIntFromTable(parmas.getJobObject(), tableId.toHexString() ,"SPARK_STREAM_EXECUTOR_CORES", IWConstants.SPARK_STREAM_EXECUTOR_CORES);
    boolean sparkAllowMultipleContexts =
            IngestionConfig.getBooleanFromTable(parmas.getJobObject(), tableId.toHexString() ,"SPARK_STREAM_ALLOW_MULTIPLE_CONTEXTS", IWConstants.SPARK_STREAM_ALLOW_MULTIPLE_CONTEXTS);
    boolean sparkSubmitVerboseMode =
            IngestionConfig.getBooleanFromTable(parmas.getJobObject(), tableId.toHexString() ,"SPARK_SUBMIT_VERBOSE_MODE", IWConstants.SPARK_SUBMIT_VERBOSE_MODE);
    String jaasFile =
            IngestionConfig.getStringFromTable(parmas.getJobObject(), tableId.toHexString() ,"JAAS_CONFIG_FILE_PATH", null);
    String driverJavaOptions =
            IngestionConfig.getStringFromTable(parmas.getJobObject(), tableId.toHexString(), "DRIVER_JAVA_OPTIONS", null);
    String executorJavaOptions =
            IngestionConfig.getStringFromTable(parmas.getJobObject(), tableId.toHexString(), "EXECUTOR_JAVA_OPTIONS", null);
    String kerberosKeyTabFile =
            IngestionConfig.getStringFromTable(parmas.getJobObject(), tableId.toHexString(), "KERBEROS_KEYTAB_FILE_PATH", null);
    String kerberosPrincipal =
            IngestionConfig.getStringFromTable(parmas.getJobObject(), tableId.toHexString(), "KERBEROS_PRINCIPAL", null);
    String filesToAdd =
            IngestionConfig.getStringFromTable(parmas.getJobObject(), tableId.toHexString() ,"ADDITIONAL_FILES", null);
    String additionalConfs =
            IngestionConfig.getStringFromTable(parmas.getJobObject(), tableId.toHexString() ,"ADDITIONAL_CONFIGURATION", null);

    sl.setSparkHome(IWPathUtil.getSparkHome());
    if (sparkSubmitVerboseMode) sl.setVerbose(true);

    sl.setMaster(sparkMaster);
    if (StringUtils.isNotEmpty(deployMode)) {
      sl.setDeployMode(deployMode);
    }
    // conf.properties from the configuration home is shipped with every streaming job.
    sl.addFile(IWPathUtil.getIWConfHome() + "conf.properties");

    // The JAAS file is shipped and its login-config property is appended to both option strings.
    // For example, driver options "-Xss4m" with jaas "/etc/k.conf" become "-Xss4m
    // -Djava.security.auth.login.config=/etc/k.conf".
    if (StringUtils.isNotEmpty(jaasFile)) {
      sl.addFile(jaasFile);
      String option = "-Djava.security.auth.login.config=" + jaasFile;
      driverJavaOptions =
          StringUtils.isEmpty(driverJavaOptions) ? option : driverJavaOptions + " " + option;
      executorJavaOptions =
          StringUtils.isEmpty(executorJavaOptions) ? option : executorJavaOptions + " " + option;
    }

    if (StringUtils.isNotEmpty(driverJavaOptions)) {
      sl.setConf("spark.driver.extraJavaOptions", driverJavaOptions);
    }
    if (StringUtils.isNotEmpty(executorJavaOptions)) {
      sl.setConf("spark.executor.extraJavaOptions", executorJavaOptions);
    }
    if (StringUtils.isNotEmpty(kerberosKeyTabFile)) {
      sl.setConf("spark.yarn.keytab", kerberosKeyTabFile);
    }
    if (StringUtils.isNotEmpty(kerberosPrincipal)) {
      sl.setConf("spark.yarn.principal", kerberosPrincipal);
    }

    // yarn-specific settings
    if (sparkMaster.equalsIgnoreCase("yarn")) {
      // The queue setting is read only for a YARN master; other masters ignore it.
      String yarnQueue =
              IngestionConfig.getStringFromTable(parmas.getJobObject(), tableId.toHexString() ,"SPARK_STREAM_YARN_QUEUE", null);

      // With waitAppCompletion false, spark-submit in YARN cluster mode exits once the application
      // is accepted instead of staying alive for the application's lifetime.
      if ("cluster".equalsIgnoreCase(deployMode)) {
        sl.setConf("spark.yarn.submit.waitAppCompletion", "false");
      }
      if (StringUtils.isNotEmpty(yarnQueue)) {
        sl.setConf("spark.yarn.queue", yarnQueue);
      }
    }

    String classPath = (IWConstants.SPARK_STREAM_JOB_CLASSPATH);
    if (StringUtils.isEmpty(classPath)) {
      throw new IWException("Spark class path is not specified");
    }

    String[] dependencies = classPath.split(":");
    for (String dependency : dependencies) {
      System.out.println("adding dependency " + dependency);
      String regex = getRegexFromPath(dependency);
      addFilesFromPath(getCleanPathName(dependency), sl, regex);
    }

    // Extra classpath entries are not shipped. They are expanded to absolute paths, joined with
    // ':', and set as both driver and executor extraClassPath, so those files must already exist
    // at the same paths on each node.
    String extraClasspath = (IWConstants.SPARK_STREAM_JOB_EXTRA_CLASSPATH);
    if (StringUtils.isEmpty(extraClasspath)) {
      LOGGER.info("No Extra classpath specified");
    } else {
      String[] extraDependencies = extraClasspath.split(":");
      String joinedPath = "";
      boolean isFirstFile = true;
      for (String dependency : extraDependencies) {
        System.out.println("adding dependency " + dependency);
        String regex = getRegexFromPath(dependency);
        if (isFirstFile) {
          joinedPath = joinedPath + getFilesFromPath(getCleanPathName(dependency), sl, regex);
          isFirstFile = false;
        } else {
          joinedPath =
              joinedPath + ":" + getFilesFromPath(getCleanPathName(dependency), sl, regex);
        }
      }
      sl.setConf("spark.driver.extraClassPath", joinedPath);
      sl.setConf("spark.executor.extraClassPath", joinedPath);
    }

    // Memory settings are always set, falling back to the IWConstants defaults when the table has
    // no override.
    sl.setConf("spark.driver.memory", IngestionConfig.getStringFromTable(parmas.getJobObject(), tableId.toHexString(),"SPARK_STREAM_DRIVER_MEMORY", IWConstants.SPARK_STREAM_DRIVER_MEMORY));
    sl.setConf("spark.executor.memory", IngestionConfig.getStringFromTable(parmas.getJobObject(), tableId.toHexString(),"SPARK_STREAM_EXECUTOR_MEMORY", IWConstants.SPARK_STREAM_EXECUTOR_MEMORY));

    if (sparkDynamicAllocation) {
      sl.setConf("spark.dynamicAllocation.enabled", "true");
    }


      // Zero or negative core counts leave spark.executor.cores unset, so Spark's own default
      // applies.
      if (sparkExecutorCores > 0) {
          sl.setConf("spark.executor.cores", String.valueOf(sparkExecutorCores));
      }

    if (sparkAllowMultipleContexts) {
      sl.setConf("spark.driver.allowMultipleContexts", "true");
    }

    // stderr and stdout append to the same per-table/job file, so output from repeated submissions
    // builds up in one file.
    sl.redirectError(
        ProcessBuilder.Redirect.appendTo(
            new File(IWPathUtil.getStreamJobOutputFilePath(logFileName))));

    sl.redirectOutput(
        ProcessBuilder.Redirect.appendTo(
            new File(IWPathUtil.getStreamJobOutputFilePath(logFileName))));
    sl.setAppName(appName);

    // The application jar comes from the bin path and the main class from IWConstants; the encoded
    // parameters are passed after them.
    sl.setAppResource(IWPathUtil.getIWBinPath() + "SparkStream.jar");
    sl.setMainClass(IWConstants.SPARK_STREAM_DRIVER);
    sl.addAppArgs(argument);

    // ADDITIONAL_FILES is separated by semicolons, and empty segments such as those from a
    // trailing ';' are skipped.
    if (StringUtils.isNotEmpty(filesToAdd)) {
      String[] files = filesToAdd.split(";");
      for (String file : files) {
        if (StringUtils.isNotEmpty(file)) {
          sl.addFile(file);
        }
      }
    }

    // Entries have the form "key=value;key2=value2" and are split only at the first '='. For
    // example, "a=x=y; b=" sets a to "x=y" and skips b because its value is empty. Because these
    // come last, a key repeated here replaces any earlier value.
    if (StringUtils.isNotEmpty(additionalConfs)) {
      String[] confs = additionalConfs.split(";");
      for (String conf : confs) {
        if (StringUtils.isNotEmpty(conf)) {
          String[] keyValuePair = conf.split("=", 2);
          if (keyValuePair.length == 2) {
            // Set the conf
            String key = keyValuePair[0].trim();
            String value = keyValuePair[1].trim();
            if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
              sl.setConf(key, value);
            }
          }
        }
      }
    }
    return sl;
  }

  /**
   * Lists the directory with the wildcard pattern and returns the matching regular, non-hidden
   * files as absolute paths joined by ':'. The launcher is not modified. A missing or unreadable
   * directory makes listFiles return null and throws; a directory with no matches returns "".
   */
  private String getFilesFromPath(String sparkDependencyLibPath, SparkLauncher sl, String regex) {
    System.out.println(
        "Adding files matching regex " + regex + " in path " + sparkDependencyLibPath);
    File dir = new File(sparkDependencyLibPath);
    FileFilter fileFilter = new WildcardFileFilter(regex);
    File[] files = dir.listFiles(fileFilter);
    String path = "";
    boolean isFirstFile = true;
    if (files != null) {
      for (int i = 0; i < files.length; i++) {
        File file = files[i];
        // Directories and hidden files that match the pattern are skipped, so only plain files
        // reach the classpath.
        if (file.isDirectory() || file.isHidden()) {
          System.out.println(file.getAbsolutePath() + " is not a file so skipping");
          continue;
        }
        if (file.exists()) {
          String filePath = files[i].getAbsolutePath();
          if (isFirstFile) {
            isFirstFile = false;
            path = path + filePath;
          } else {
            path = path + ":" + filePath;
          }
        } else {
          System.out.println(file.getAbsolutePath() + " not found so skipping");
          continue;
        }
      }
    } else {
      throw new IWException(
          "No files in directory " + sparkDependencyLibPath + " matching regex " + regex);
    }
    return path;
  }

  /**
   * Applies the same listing and filtering as getFilesFromPath, but registers each match on the
   * launcher instead of returning paths. A null listing throws, while zero matches adds nothing.
   */
  private void addFilesFromPath(String sparkDependencyLibPath, SparkLauncher sl, String regex) {
    System.out.println(
        "Adding files matching regex " + regex + " in path " + sparkDependencyLibPath);
    File dir = new File(sparkDependencyLibPath);
    FileFilter fileFilter = new WildcardFileFilter(regex);
    File[] files = dir.listFiles(fileFilter);
    if (files != null) {
      for (int i = 0; i < files.length; i++) {
        File file = files[i];
        if (file.isDirectory() || file.isHidden()) {
          System.out.println(file.getAbsolutePath() + " is not a file so skipping");
          continue;
        }
        if (file.exists()) {
          String filePath = files[i].getAbsolutePath();
          if (filePath.endsWith(".jar")) {
            sl.addJar(filePath);
          } else {
            sl.addFile(filePath);
          }
        } else {
          System.out.println(file.getAbsolutePath() + " not found so skipping");
          continue;
        }
      }
    } else {
      throw new IWException(
          "No files in directory " + sparkDependencyLibPath + " matching regex " + regex);
    }
  }

  public String getCleanPathName(String str) {

    if (StringUtils.isNotEmpty(str)) {
      int endIndex = str.lastIndexOf("/");
      if (endIndex != -1) {
        str = str.substring(0, endIndex);
        return str;
      } else {
        throw new IWException("Invalid path specified in classpath " + str);
      }
    } else {
      throw new IWException("Invalid path specified in classpath " + str);
    }
  }

  private static String getRegexFromPath(String sparkDependencyLibPath) {
    String reg = "*";
    if (StringUtils.isNotEmpty(sparkDependencyLibPath)) {
      String[] splits = sparkDependencyLibPath.split("/");
      reg = splits[splits.length - 1];
    }
    return reg;
  }

  /**
   * Derives the name from the table name alone. For example, "orders" gives "orders:Fetching cdc
   * records from Kafka".
   */
  public static String getSparkAppName(DBObject tableObject) {
    String kafka_Consumer_id = "kafka_";
    ObjectId tableId = (ObjectId)tableObject.get("_id");
    String table_name = (String)tableObject.get("table");
    return table_name + ":" + "Fetching cdc records from Kafka";
  }

  /**
   * Wraps the code, message and description in an Error with an empty Result and logs the response
   * before returning it.
   */
  protected StreamResponse returnError(
      int errorCode, String message, String descr, StreamParams params) {
    StreamResponse response =
        new StreamResponse(
            new milerix.tools.QueryServiceUtility.rest.response.Error(
                errorCode, message, descr),
            new Result(null, null));
    LOGGER.info("response: " + response.toString());
    return response;
  }

  /**
   * streaming_status is the field isRunning reads, so every write here changes whether submitJob
   * will launch this table again.
   */
  private void setApplicationStatus(ObjectId tableId, String status) {
    DBObject update = new BasicDBObject();
    update.put("streaming_status", status);
    store.set("tables", update, tableId);
  }

  /**
   * Addresses the job by hex id string, unlike the ObjectId-based table updates.
   */
  private void updateJobStatus(String jobId, String status) {
    LOGGER.info("updating job status to " + status);
    DBObject update = new BasicDBObject();
    update.put("status", status);
    store.set("jobs", update, jobId);
  }

  /**
   * A table counts as running only if streaming_status exists and is none of the six stopped,
   * finished or stopping names, compared without regard to case. For example, "SUBMITTED" is
   * running, while "killed" or a missing field is not.
   */
  private boolean isRunning(ObjectId tableId) {
    DBObject tableObjFromMongo = store.getObjectById("tables", (tableId));
    if (tableObjFromMongo.containsField("streaming_status")) {
      String status = (String)tableObjFromMongo.get("streaming_status");
      if (status.equalsIgnoreCase(StreamingJobStatus.STOPPED.name()) ||
              status.equalsIgnoreCase(StreamingJobStatus.KILLED.name()) ||
              status.equalsIgnoreCase(StreamingJobStatus.FAILED.name()) ||
              status.equalsIgnoreCase(StreamingJobStatus.SUCCEEDED.name()) ||
              status.equalsIgnoreCase(StreamingJobStatus.FINISHED.name()) ||
              status.equalsIgnoreCase(StreamingJobStatus.STOPPING.name())) {
        return false;
      }
      return true;
    }
    return false;
  }
}
