/*
 * Runs a REST ingestion job as one Spark application per table listed in the job's params, then
 * moves CDC output into the table's main HDFS partitions and refreshes Hive metadata, according to
 * the job type. crawl clears a static exit status and calls main. main loads the job, its params
 * and its source id through initializeBaseParams, then hands the params to iterateTableGroup. For
 * each table, iterateTableGroup writes a JSON command file (prepareCommandLineArgument, which also
 * assigns the shared fileSystem field), creates the Hive database and launches and waits for the
 * Spark driver. It ORs the exit code into the static status, optionally runs per-partition Spark
 * merges and partition moves followed by MSCK repair, and finally records metrics through postJob.
 */
package milerix.tools.stub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mongodb.BasicDBList;
import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.Governor;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.hadoop.hdfs.HDFSUtils;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.hive.HiveUtils;
import milerix.tools.job.Job;
import milerix.tools.mongodb.store;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.spark.launcher.CustomSparkLauncher;
import org.apache.spark.launcher.SparkLauncher;
import org.apache.spark.sql.types.StructField;
import org.bson.types.ObjectId;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds per-run state. initializeBaseParams fills jobId, jobObj, params and sourceId, and
 * prepareCommandLineArgument fills fileSystem, so an instance is used only after those calls.
 */
public class GenericRestSparkWrapper {
    /**
     * jobObj is the job document from CrawlHelper, and params is the parameter document taken from
     * it; iterateTableGroup reads jobType from jobObj and the table list from params.
     */
    DBObject jobObj, params;
    String sourceId;
    String jobId;
    /**
     * Assigned only inside prepareCommandLineArgument, so every delete on it in iterateTableGroup
     * and executeMerge depends on that method having run first for the current table.
     */
    FileSystem fileSystem;
    /**
     * This is static so crawl can read the result after main returns. crawl resets it before each
     * run and runs one at a time.
     */
    private static int updateJobStatusIntValue = 0;
    private static final Logger LOGGER = LoggerFactory.getLogger(GenericRestSparkWrapper.class.getName());
    public static final String SOURCE = "source";
    /**
     * Field names read from table and source documents in the store; partition_key holds a list of
     * documents whose partition_key_column values name the partition columns.
     */
    private static final String INGESTION_CONFIGURATION_KEY = "ingestion_configuration";
    private static final String PARTITION_KEY = "partition_key";
    private static final String PRIMARY_PARTITION_NAME_KEY = "partition_key_column";
    private static final String HDFS_PATH_KEY = "hdfs_path";
    private static final String HIVE_TABLE_NAME_KEY = "hive_table_name";
    private static final String HIVE_SCHEMA_NAME_KEY = "hive_schema";

    /**
     * The order matters: jobObj needs jobId, params comes from jobObj, and sourceId from params.
     * IngestionGlobalParams.setParams gets jobId and sourceId before the two setters that follow
     * it are called.
     */
    private void initializeBaseParams(String jobId) {
        this.jobId = jobId;
        jobObj = CrawlHelper.getJobObject(jobId);
        params = CrawlHelper.getParams(jobObj);
        sourceId = getSourceId(params);
        IngestionGlobalParams.setParams(jobId, sourceId);
        IngestionGlobalParams.setJobObject();
        IngestionGlobalParams.setSourceObj();
    }

    private String getSourceId(DBObject params) {
        // A missing source field raises AssertionError, which is an Error and not an Exception, so
        // it passes out of main and crawl rather than being counted as a failed table.
        if (params.containsField(SOURCE)) {
            return (String) params.get(SOURCE);
        }
        else {
            throw new AssertionError("source for job is not specified");
        }
    }

    /**
     * Returns true only when the status is still 0 after main, i.e. every launched crawl driver
     * exited 0 and no table threw inside the per-table try; for example, exit codes 0 then 1 leave
     * status 1 and return false. Anything thrown outside that try, such as during initialization,
     * propagates to the caller instead of returning false.
     */
    public static synchronized boolean crawl(String jobId) {
        updateJobStatusIntValue = 0;
        ProgressUtil.addToJobSummary(jobId, "Running Spark code");
        main(new String[]{jobId});
        // any non-zero exit code of a launched job means failure
        if(updateJobStatusIntValue != 0){
            return false;
        }else{
            return true;
        }
    }

    public static void main(String[] args) {
        IWUtil.registerForShutDown(10);
        // The job id must be the first argument; an empty array throws
        // ArrayIndexOutOfBoundsException here.
        String jobId = args[0];
        new Job(jobId);
        GenericRestSparkWrapper wrapper = new GenericRestSparkWrapper();
        wrapper.initializeBaseParams(jobId);
        wrapper.iterateTableGroup(wrapper.params);
    }

    /**
     * Reads the job-scoped fields jobObj, sourceId and jobId, so initializeBaseParams must have
     * run. With an empty tables list nothing is launched and the status stays 0.
     */
    public void iterateTableGroup(DBObject params) {
        String jobTypeString = "full_load";
        BasicDBList tableGroupList = (BasicDBList) params.get("tables");
        for (Object tableObj : tableGroupList) {
            DBObject paramTableObject = (DBObject) tableObj;
            String tableId = paramTableObject.get("_id").toString();
            // jobType is read again for every table, so the append rewrite below affects only the
            // current table. Without a jobType field the value stays full_load, which takes
            // neither the merge nor the switch branch and skips postJob.
            if(jobObj.containsField("jobType")){
                jobTypeString = jobObj.get("jobType").toString();
            }
            // These lookups sit before the per-table try, so a missing source, hive_schema,
            // ingestion configuration or hive_table_name throws out of the loop and out of main
            // instead of only skipping this table.
            DBObject sourceObject = store.getObjectById("sources", new ObjectId(sourceId));
            String hiveSchemaName = (sourceObject.get(HIVE_SCHEMA_NAME_KEY)).toString();
            DBObject tableObject = store.getObjectById("tables", new ObjectId(tableId));
            DBObject ingestion_configuration = (DBObject) tableObject.get(INGESTION_CONFIGURATION_KEY);
            String hiveTableName = ingestion_configuration.get(HIVE_TABLE_NAME_KEY).toString();
            boolean appendMode = false;
            if(ingestion_configuration.containsField("is_append_mode")){
                // is_append_mode must be stored as a boolean, because the value is cast to
                // Boolean.
                appendMode = (Boolean) ingestion_configuration.get("is_append_mode");
            }
            LOGGER.info("increment append value is "+appendMode);
            // A cdc merge in append mode becomes source_semistructured_append. canDoMerge and
            // validForSwitch are both false for that type, so no merge or partition move runs, but
            // postJob still does.
            if(jobTypeString.equalsIgnoreCase("source_semistructured_cdc_merge") && appendMode) {
                jobTypeString = "source_semistructured_append";
            }
            // An exception for one table is logged and the loop moves on to the next table. An
            // exception marks the job status as failed.
            try {
                // Must come before any use of fileSystem, because this call assigns it.
                String commandArgument = prepareCommandLineArgument(sourceId, tableId);
                List<String> sqls = new ArrayList<>();
                // IF NOT EXISTS lets every table of a source issue this same statement without
                // failing once the schema exists.
                sqls.add(getCreateDatabaseString(hiveSchemaName));
                HiveUtils.execStmts(jobId, StringUtils.EMPTY, sqls);
                // The Spark application is named from the Hive table and runs in cluster mode on
                // YARN. The job type and the command file path become the driver's two arguments.
                CustomSparkLauncher sparkLauncher = getSparkLauncher(commandArgument,
                        "cluster",
                        "yarn",
                        "IW_REST_CRAWL"+hiveTableName,tableId,jobTypeString);
                String tablePath = IWPathUtil.getSourceTableMergedPath(new ObjectId(tableId));
                LOGGER.info("JobType is for table Id " + tableId + " " + jobTypeString);
                // For a full semistructured crawl the merged table directory is removed
                // recursively before launch, so the run rebuilds it rather than adding to old
                // files.
                if (jobTypeString.equalsIgnoreCase("source_semistructured_crawl")) {
                    LOGGER.info("delete from the path :" + tablePath);
                    fileSystem.delete(new Path(tablePath), true);
                }
                ProgressUtil.addToJobSummary(jobId, "Launching spark job");
                Process process = sparkLauncher.launch();
                // waitFor blocks until the launched spark-submit process exits. Its exit code
                // feeds both the job status and the merge guard below.
                int result = process.waitFor();
                setUpdateJobStatus(result);
                ProgressUtil.addToJobSummary(jobId, "Process Rest Crawl finished for table "+tableId +" with code "+result);
                // The merge branch covers source_merge and source_semistructured_cdc_merge, and
                // only when the crawl exited 0. The natural key passed on is the lowercased row id
                // column name, and storage_format must be present in the ingestion configuration.
                if(canDoMerge(jobTypeString) && (result==0)){
                    String naturalKey = "ZIW_ROW_ID".toLowerCase();
                    String storageFormat = ingestion_configuration.get("storage_format").toString();
                    Set<String> changedPartitions = new HashSet<>();
                    Set<String> newPartitions = new HashSet<>();
                    detectChangedPartitionForMerge(tableObject, changedPartitions, newPartitions);
                    executeMerge(tableObject, changedPartitions, newPartitions, storageFormat, naturalKey, jobTypeString, hiveSchemaName, hiveTableName);
                }else if(!canDoMerge(jobTypeString) && validForSwitch(jobTypeString)){
                    Set<String> changedPartitions = new HashSet<>();
                    Set<String> newPartitions = new HashSet<>();
                    String mainTablePath = IWPathUtil.getSourceTableMergedPath(new ObjectId(tableObject.get("_id").toString()));
                    String cdcTablePath = IWPathUtil.getSourceRestTableCDCPath(new ObjectId(tableObject.get("_id").toString()));
                    String mergedPath = IWPathUtil.getSourceTableRestMergedTempPath(new ObjectId(tableObject.get("_id").toString()));
                    detectChangedPartitionForMerge(tableObject, changedPartitions, newPartitions);
                    completeMerge(mainTablePath, cdcTablePath, mergedPath, changedPartitions, newPartitions);
                    // The CDC and temp directories are removed only after their partitions have
                    // been moved into the main path.
                    fileSystem.delete(new Path(cdcTablePath), true);
                    fileSystem.delete(new Path(mergedPath), true);
                    String stmt = getMSCKRepairStmt(hiveSchemaName, hiveTableName);
                    List<String> sqlstmts = new ArrayList<>();
                    // The conf statement goes first in the same list so that it is in effect when
                    // the repair runs. The repair then registers the partition directories now
                    // present under the table path.
                    sqlstmts.add(getMSCKConf());
                    sqlstmts.add(stmt);
                    HiveUtils.execStmts(jobId, StringUtils.EMPTY, sqlstmts);
                }
                // postJob runs for semistructured_crawl, semistructured_append, source_switch and
                // source_semistructured_cdc_merge, whether or not the crawl exited 0; full_load
                // and source_merge never record it here.
                if ( jobTypeString.equalsIgnoreCase("source_semistructured_crawl") ||
                jobTypeString.equalsIgnoreCase("source_semistructured_append")||
                validForSwitch(jobTypeString)) {
                    postJob(result == 0, hiveSchemaName, hiveTableName, tableId, tableObject, tableObject, sourceObject);
                }
            } catch (Exception e) {
                LOGGER.info("Exception " + e.getMessage());
                e.printStackTrace();
                // Any exception inside the try, including failures from merge, move, Hive or
                // postJob, sets the job status to non-zero, so crawl returns false.
                setUpdateJobStatus(1);
            }
        }
    }

    /**
     * Builds {"table": {_id, ingestion_configuration, hdfs_path, tableJsonStrng}, "source": {_id,
     * hive_schema, connection, source_data_format}} and writes it, pretty-printed, to the default
     * file system. The returned path is what the Spark driver receives as its second argument.
     * Every table in one job writes to the same path, and each table's driver has finished before
     * the next table writes.
     */
    public String prepareCommandLineArgument(String sourceId, String tableId) {
        DBObject sourceObject = store.getObjectById("sources", new ObjectId(sourceId));
        DBObject tableObject = store.getObjectById("tables", new ObjectId(tableId));
        String path = IWPathUtil.getSourceTableMergedPath(new ObjectId(tableId));
        LOGGER.info("Target path is:" + path);
        JsonObject tableJsonObject = new JsonObject();
        JsonObject sourceJsonObject = new JsonObject();
        sourceJsonObject.addProperty("_id", sourceId);
        String hiveSchemaName = (sourceObject.get(HIVE_SCHEMA_NAME_KEY)).toString();
        DBObject sourceConnectionObject = (DBObject) sourceObject.get("connection");
        Gson gson = new Gson();
        // The store document's JSON text is parsed by Gson so that connection is embedded as a
        // nested object and not as a quoted string.
        JsonElement connJsonObject = gson.fromJson(sourceConnectionObject.toString(), JsonElement.class);
        sourceJsonObject.addProperty(HIVE_SCHEMA_NAME_KEY, hiveSchemaName);
        sourceJsonObject.add("connection", connJsonObject);
        // Without source_data_format on the source, json is sent.
        String sourceResponseType = "json";
        if(sourceObject.containsField("source_data_format")){
            sourceResponseType = sourceObject.get("source_data_format").toString();
        }
        sourceJsonObject.addProperty("source_data_format",sourceResponseType);
        tableJsonObject.addProperty("_id", tableId);
        String hdfsPath = tableObject.get(HDFS_PATH_KEY).toString();
        DBObject ingestionConf = (DBObject) tableObject.get(INGESTION_CONFIGURATION_KEY);
        JsonElement ingestJsonElement = gson.fromJson(ingestionConf.toString(), JsonElement.class);
        tableJsonObject.add(INGESTION_CONFIGURATION_KEY, ingestJsonElement);
        tableJsonObject.addProperty(HDFS_PATH_KEY, hdfsPath);
        tableJsonObject.addProperty("tableJsonStrng",tableObject.toString());
        JsonObject commandJsonObject = new JsonObject();
        commandJsonObject.add("table", tableJsonObject);
        commandJsonObject.add(SOURCE, sourceJsonObject);
        // For job id abc the file is /tmp/abc.json on whichever file system the default Hadoop
        // Configuration points to.
        String argpath = String.format("/tmp/%s.json", jobId);
        Path argHdfsPath = new Path(argpath);
        LOGGER.info("hdfs path of command is "+argHdfsPath.toString());
        Configuration configuration = new Configuration();
        FSDataOutputStream fsDataOutputStream = null;
        try {
            fileSystem = FileSystem.get(configuration);
            // FileSystem.create(Path) overwrites an existing file, so the previous table's command
            // file is replaced.
            fsDataOutputStream = fileSystem.create(argHdfsPath);
            ObjectMapper mapper = new ObjectMapper();
            // Jackson reads the Gson output back into plain objects only so that its pretty
            // printer can format it.
            Object jsonObject = mapper.readValue(commandJsonObject.toString(), Object.class);
            String prettyJson = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(jsonObject);
            fsDataOutputStream.write(prettyJson.getBytes());
            fsDataOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.info("exception in writing command file");
            // Any write failure becomes an IWException, which the per-table catch in
            // iterateTableGroup turns into a failed status.
            throw new IWException("exception in writing command file");
        } finally {
            // closeStream covers the failure path, where close above was never reached.
            org.apache.hadoop.io.IOUtils.closeStream(fsDataOutputStream);
        }
        // The path is returned only when the command file was written.
        return argpath;
    }

    /**
     * Splits the cdc partition directories by whether the main table already has them. For
     * example, main {a, b} and cdc {b, c} give changed {b} and new {c}. Results go into the
     * caller's sets. Any exception is rethrown unchecked.
     */
    public void detectChangedPartitionForMerge(DBObject tableObject,
                                               Set<String> changedPartitions,
                                               Set<String> newPartitions) {
        // Both paths come from the table id alone, and partitions are matched by their
        // subdirectory names.
        String mainTablePath = IWPathUtil.getSourceTableMergedPath(new ObjectId(tableObject.get("_id").toString()));
        String cdcTablePath = IWPathUtil.getSourceRestTableCDCPath(new ObjectId(tableObject.get("_id").toString()));
        LOGGER.info("cdc table path is " + cdcTablePath);
        LOGGER.info("main table path is " + mainTablePath);
        try {
            Set<String> cdcPartitions = HDFSUtils.getSubDirs(cdcTablePath);
            Set<String> existingPartitions = HDFSUtils.getSubDirs(mainTablePath);
            for (String p : existingPartitions) {
                LOGGER.info("existing partition is " + p);
            }
            for (String partition : cdcPartitions) {
                LOGGER.info("partition name is in cdc " + partition);
                if (existingPartitions.contains(partition)) {
                    LOGGER.info("changedPartitions name is " + partition);
                    changedPartitions.add(partition);
                } else {
                    LOGGER.info("new partition name is " + partition);
                    newPartitions.add(partition);
                }
            }
        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Launches one merge driver per changed partition, one after another, waiting for each before
     * starting the next. New partitions are not merged here and are later moved straight from the
     * CDC path. A launch or wait exception stops the loop as an IllegalArgumentException, while a
     * non-zero merge exit code is only logged. For source_merge, validForSwitch is false, so the
     * merged output stays in the temp path and nothing is moved or repaired.
     */
    public void executeMerge(DBObject tableObject,
                             Set<String> changedPartitions,
                             Set<String> newPartitions,
                             String storageFormat,
                             String naturalKey,
                             String jobType,
                             String hiveSchemaName,
                             String hiveTableName){
        String mainTablePath = IWPathUtil.getSourceTableMergedPath(new ObjectId(tableObject.get("_id").toString()));
        String cdcTablePath = IWPathUtil.getSourceRestTableCDCPath(new ObjectId(tableObject.get("_id").toString()));
        String mergedPath = IWPathUtil.getSourceTableRestMergedTempPath(new ObjectId(tableObject.get("_id").toString()));
        DBObject ingestionConf = (DBObject) tableObject.get(INGESTION_CONFIGURATION_KEY);
        // timestamp_column_update must be present in the ingestion configuration; it is passed to
        // the merge driver as its last argument.
        String mergeColumn = ingestionConf.get("timestamp_column_update").toString();
        LOGGER.info("change partition size is "+changedPartitions.size());
        ProgressUtil.addToJobSummary(jobId, "Merge started");
        for (String partition : changedPartitions) {
            // For main path M, cdc path C, temp path T and partition dt=1, the driver reads M/dt=1
            // and C/dt=1 and writes T/dt=1.
            String mainTableCompletePath = String.format("%s/%s", mainTablePath, partition);
            String deltaTableCompletePath = String.format("%s/%s", cdcTablePath, partition);
            String mergedCompletePath = String.format("%s/%s", mergedPath, partition);
            ProgressUtil.addToJobSummary(jobId, "merging changed of partition "+partition);
            CustomSparkLauncher sl = getSparkLauncherForMerge(mainTableCompletePath,
                    deltaTableCompletePath,
                    mergedCompletePath,
                    storageFormat,
                    naturalKey,
                    mergeColumn
            );
            try {
                Process process = sl.launch();
                int result = process.waitFor();
                LOGGER.info("Merge reponse for " + partition + ":output of resut is " + result);
            } catch (Exception e) {
                ProgressUtil.addToJobSummary(jobId, "merge failed");
                throw new IllegalArgumentException(e.getMessage());
            }
        }
        try {
            // Only for source_semistructured_cdc_merge, among the types that reach executeMerge,
            // does this move partitions, delete the CDC and temp paths and run MSCK repair; any
            // failure here is rethrown unchecked.
            if (validForSwitch(jobType)) {
                completeMerge(mainTablePath, cdcTablePath, mergedPath, changedPartitions, newPartitions);
                fileSystem.delete(new Path(cdcTablePath), true);
                fileSystem.delete(new Path(mergedPath), true);
                String stmt = getMSCKRepairStmt(hiveSchemaName, hiveTableName);
                List<String> sqls = new ArrayList<>();
                sqls.add(getMSCKConf());
                sqls.add(stmt);
                HiveUtils.execStmts(jobId, StringUtils.EMPTY, sqls);
            }
        }
        catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Changed partitions come from the merged temp path and new partitions from the CDC path, both
     * landing under the main path under the same partition name.
     */
    public void completeMerge(String mainTablePath,
                              String cdcTablePath,
                              String mergedTablePath,
                              Set<String> changedPartitions,
                              Set<String> newPartitions) throws IOException {
        Path mainLocation = new Path(mainTablePath);
        Path mergedLocation = new Path(mergedTablePath);
        Path cdcLocation = new Path(cdcTablePath);
        moveMergedPartitions(mainLocation, mergedLocation, changedPartitions);
        moveMergedPartitions(mainLocation, cdcLocation, newPartitions);
    }

    /**
     * True for source_switch and source_semistructured_cdc_merge, ignoring case.
     */
    public boolean validForSwitch(String jobType){
        if(jobType.equalsIgnoreCase("source_switch") || jobType.equalsIgnoreCase("source_semistructured_cdc_merge"))
            return true;
        else
            return false;
    }

    /**
     * Each partition name is resolved as a child of both locations, so M with partition dt=1 moves
     * T/dt=1 to M/dt=1. The move runs through the file system from HDFSUtils.getFs rather than the
     * fileSystem field.
     */
    protected void moveMergedPartitions(Path mainLocation, Path mergedLocation, Set<String> changedPartitions)
            throws IOException {
        for (String changedPartition : changedPartitions) {
            Path source = new Path(mergedLocation, changedPartition);
            Path destination = new Path(mainLocation, changedPartition);
            HDFSUtils.move(source, destination, HDFSUtils.getFs());
        }
    }


    /**
     * Builds a launcher for the per-partition merge driver with fixed YARN cluster settings and
     * dynamic allocation. conf.properties from the conf home is shipped with the job.
     */
    private CustomSparkLauncher getSparkLauncherForMerge(String mainTableCompletePath,
                                                         String deltaTableCompletePath,
                                                         String mergedCompletePath,
                                                         String storageFormat,
                                                         String naturalKey,
                                                         String mergeColumn
                                                          ){
        CustomSparkLauncher sl = new CustomSparkLauncher();
        sl.setSparkHome(IWPathUtil.getSparkHome());
        sl.setMaster("yarn");
        sl.setConf("spark.dynamicAllocation.enabled", "true");
        sl.setConf("spark.shuffle.service.enabled", "true");
        sl.setDeployMode("cluster");
        String classPath = IWConstants.SPARK_STREAM_JOB_CLASSPATH;
        sl.addFile(IWPathUtil.getIWConfHome()+"conf.properties");
        // Adding the dependencies to the launcher conf
        if (org.apache.commons.lang3.StringUtils.isEmpty(classPath)) {
            throw new IWException("Spark class path is not specified");
        }

        String[] dependencies = classPath.split(":");
        for (String dependency : dependencies) {
            LOGGER.info("adding dependency " + dependency);
            String regex = getRegexFromPath(dependency);
            addFilesFromPath(getCleanPathName(dependency), sl, regex);
        }
        // Output goes to one fixed local file for every launch. redirectError with no argument
        // merges stderr into that same stream, so waitFor does not depend on anyone draining the
        // child's pipes.
        sl.redirectOutput(ProcessBuilder.Redirect.to(new File("/tmp/tmp.log")));
        sl.redirectError();
        sl.setAppName("IW_REST_MERGE");
        sl.setAppResource(IWPathUtil.getIWBinPath() + "SparkStream.jar");
        sl.setMainClass(IWConstants.SPARK_REST_MERGE_DRIVER);
        // The driver gets its arguments in this order: main partition path, delta path, output
        // path, storage format, row id key and timestamp column.
        sl.addAppArgs(new String[]{ mainTableCompletePath,
                deltaTableCompletePath,
                mergedCompletePath,
                storageFormat,
        "ZIW_ROW_ID".toLowerCase(),
        mergeColumn});
        return sl;
    }

    /**
     * Builds the crawl driver launcher. The deploy mode is set only when non-empty. Up to 10 task
     * failures are tolerated, and user jars take precedence on both the driver and executor
     * classpaths. The job type goes first in the app arguments and the command file path second.
     */
    private CustomSparkLauncher getSparkLauncher(String argument,
                                                 String deployMode,
                                                 String sparkMaster,
                                                 String appName,
                                                 String logFileName,
                                                 String jobTypeName) {
        CustomSparkLauncher sl = new CustomSparkLauncher();
        sl.setSparkHome(IWPathUtil.getSparkHome());
        sl.setMaster(sparkMaster);
        sl.setConf("spark.dynamicAllocation.enabled", "true");
        sl.setConf("spark.shuffle.service.enabled", "true");
        sl.setConf("spark.task.maxFailures","10");
        sl.setConf("spark.executor.userClassPathFirst","true");
        sl.setConf("spark.driver.userClassPathFirst","true");
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(deployMode))
            sl.setDeployMode(deployMode);
        String classPath = IWConstants.SPARK_STREAM_JOB_CLASSPATH;
        // Adding the dependencies to the launcher conf
        if (org.apache.commons.lang3.StringUtils.isEmpty(classPath)) {
            throw new IWException("Spark class path is not specified");
        }
        String[] dependencies = classPath.split(":");
        for (String dependency : dependencies) {
            LOGGER.info("adding dependency " + dependency);
            String regex = getRegexFromPath(dependency);
            addFilesFromPath(getCleanPathName(dependency), sl, regex);
        }
        sl.redirectOutput(ProcessBuilder.Redirect.to(new File("/tmp/tmp.log")));
        sl.redirectError();
        sl.setAppName(appName);
        sl.setAppResource(IWPathUtil.getIWBinPath() + "SparkStream.jar");
        sl.setMainClass(IWConstants.SPARK_REST_DRIVER);
        sl.addAppArgs(new String[]{ jobTypeName, argument});
        return sl;
    }

    /**
     * Returns the text after the last slash, or * for an empty path. Because split drops trailing
     * empty strings, /opt/lib/ yields lib and not an empty pattern.
     */
    private static String getRegexFromPath(String sparkDependencyLibPath) {
        String reg = "*";
        if(StringUtils.isNotEmpty(sparkDependencyLibPath)){
            String[] splits = sparkDependencyLibPath.split("/");
            reg = splits[splits.length-1];
        }
        return reg;
    }

    /**
     * listFiles returns null when the directory is missing or unreadable, and that case throws. A
     * readable directory with no matches yields an empty array and adds nothing without error.
     */
    private void addFilesFromPath(String sparkDependencyLibPath, SparkLauncher sl,
                                  String regex) {

        System.out.println("Adding files matching regex " + regex + " in path " + sparkDependencyLibPath);
        File dir = new File(sparkDependencyLibPath);
        FileFilter fileFilter = new WildcardFileFilter(regex);
        File[] files = dir.listFiles(fileFilter);
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                // Directories and hidden files that match the pattern are skipped.
                if (file.isDirectory() || file.isHidden()) {
                    LOGGER.info(file.getAbsolutePath() + " is not a file so skipping");
                    continue;
                }
                if (!file.exists()) {
                    LOGGER.info(file.getAbsolutePath() + " not found so skipping");
                    continue;
                }
                String filePath = files[i].getAbsolutePath();

                // Jars go onto the Spark classpath through addJar, and any other matched file is
                // shipped as a plain file through addFile.
                if (filePath.endsWith(".jar")) {
                    sl.addJar(filePath);
                } else {
                    sl.addFile(filePath);
                }
            }
        } else {
            throw new IWException("No files in directory " + sparkDependencyLibPath +
                    " matching regex " + regex);
        }
    }

    public String getCleanPathName(String str) {
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(str)) {
            int endIndex = str.lastIndexOf("/");
            if (endIndex != -1) {
                str = str.substring(0, endIndex);
            } else {
                throw new IWException("Invalid path specified in classpath " + str);
            }
        } else {
            throw new IWException("Invalid path specified in classpath " + str);
        }
        return str;

    }

    /**
     * Returns the partition_key_column values in the order the partition_key list stores them, or
     * an empty list when the configuration has no partition_key.
     */
    public List<String> getPrimaryPartitionKeys(DBObject tableObject) {
        List<String> primaryPartitionKeys = new ArrayList<>();
        DBObject ingestionConfiguration = (DBObject) tableObject.get(INGESTION_CONFIGURATION_KEY);
        if (ingestionConfiguration.containsField(PARTITION_KEY)) {
            BasicDBList partitionList = (BasicDBList) ingestionConfiguration.get(PARTITION_KEY);
            for (Object object : partitionList) {
                String primaryPartitionColumnName = ((DBObject) object).get(PRIMARY_PARTITION_NAME_KEY).toString();
                primaryPartitionKeys.add(primaryPartitionColumnName);
            }
        }
        return primaryPartitionKeys;
    }

    public String getCreateDatabaseString(String schemaName) {
        // Backticks quote the schema name so that Hive accepts it as an identifier.
        return String.format("CREATE DATABASE IF NOT EXISTS `%s`", schemaName);
    }

    /**
     * Must be executed in the same statement list as the repair statement so that the setting
     * applies to it.
     */
    public String getMSCKConf(){
        return "set hive.msck.path.validation=ignore";
    }

    public String getMSCKRepairStmt(String schemaName, String tableName) {
        // Names are inserted unquoted, unlike in the create database statement.
        return String.format("msck repair table %s.%s", schemaName, tableName);
    }

    /**
     * Matches a Spark schema field against the partition column names, ignoring case.
     */
    private boolean containsPrimaryKey(List<String> primaryPartitionKeys, StructField field) {
        for (String colName : primaryPartitionKeys) {
            if (field.name().equalsIgnoreCase(colName))
                return true;
        }
        return false;
    }

    /**
     * True for source_merge and source_semistructured_cdc_merge, ignoring case; this selects the
     * per-partition Spark merge.
     */
    public boolean canDoMerge(String jobType){
        if(jobType.equalsIgnoreCase("source_merge")
                || jobType.equalsIgnoreCase("source_semistructured_cdc_merge"))
            return true;
        return false;
    }

    public void setUpdateJobStatus(int result){
        // A bitwise OR keeps the status non-zero once any non-zero code arrives: 0|2 gives 2, then
        // 2|1 gives 3. It can return to 0 only through the reset in crawl.
        updateJobStatusIntValue |= result;
    }

    public Long getRowCount(String hiveSchemaName, String hiveTableName){
        try {
            // The count is read from Hive as text and parsed, so a non-numeric value throws
            // NumberFormatException. A SQLException is rethrown unchecked with only its message.
            String rowCount = HiveUtils.getRowCount(hiveSchemaName, hiveTableName, null, null, jobId, "DATA", false);
            return Long.parseLong(rowCount);
        } catch (SQLException e) {
            LOGGER.info("getting row count failed");
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Runs even when the crawl failed. It counts the Hive table, updates the stored row count and
     * records last merge time, CDC watermark and table configuration. The Governor is notified of
     * completion only on success, and metrics are recorded either way. Any exception here reaches
     * the per-table catch and fails the job status.
     */
    public void postJob(boolean success,  String hiveSchemaName, String hiveTableName, String tableId,
    DBObject tableObjectFromJob,
                        DBObject tablesObj,
                        DBObject sourcesObj) {
        Map<String, Object> map = new HashMap<>();
        long time = System.currentTimeMillis();
        Date endTime =  new Date(time);
        map.put("ingest_status", success);
        String notificationMessage = "Full load for table '%s' is successful";
        long retrievedRecords = getRowCount(hiveSchemaName, hiveTableName);
        // The stored count comes back from the store update, and that value is what is recorded as
        // records_inserted.
        long recordsInTarget = IWUtil.updateMongoRowCount(tableId.toString(), jobId, IWJob.JOB_TYPE.CRAWL.name(),
                retrievedRecords,
                true);
        map.put("records_inserted", recordsInTarget);
        map.put("full_load_end_time", endTime);
        IWUtil.storeLastMergedTimeStamp(new ObjectId(tableId));
        IWUtil.storeLastIngestedCDCWatermark(new ObjectId(tableId));
        // The ingestion configuration from the job's table document is written back under the
        // table and source ids.
        IWUtil.overwriteTableConf((DBObject) tableObjectFromJob.get("ingestion_configuration"),
                (ObjectId) tablesObj.get("_id"),
                (ObjectId) sourcesObj.get("_id"));
        map.put("total_records_in_target", recordsInTarget);
        map.put("total_records_in_target", retrievedRecords);
        if (success) {
            Governor.tableCrawlCompleted(jobId, tableId.toString());
        }
        IWUtil.recordIngestMetrics(jobId, tableId, map);
    }
}
