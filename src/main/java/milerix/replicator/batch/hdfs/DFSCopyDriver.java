/*
 * Runs one step of an HDFS replication job from a JSON job description and then reports the
 * outcome to Hive. main reads the task properties from the JSON file named by args[1], builds an
 * argument array for ReplicationJob.main and picks the step from args[3]. Step 1 clears the log
 * directory before the job runs; step 2 lists the source and destination directories after it.
 * Both steps then open up the log directory's permissions, fill a SQL template with the run id,
 * log directory and feedback database, and execute it through HiveUtils. The helpers share the
 * static Hadoop Configuration, and each one resolves its FileSystem from the URI of the path it is
 * given.
 */
package milerix.replicator.batch.hdfs;

import milerix.tools.hadoop.hdfs.HDFSUtils;
import milerix.tools.hive.HiveUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.fs.permission.FsPermission;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class DFSCopyDriver {

    private static final Log LOG = LogFactory.getLog(DFSCopyDriver.class);
    /**
     * Shared by every helper; it is built once and loads Hadoop's default resources from the
     * classpath.
     */
    private static Configuration conf = new Configuration();
    private static String hdfsPath;

    /**
     * Removes the directory through HDFSUtils only when it exists, so a first run with no log
     * directory yet goes through without error.
     */
    private static void deleteDirectory(String directoryPath) throws IOException {
        Path path = new Path(directoryPath);
        // FileSystem.get with the path's URI picks the file system from its scheme and authority,
        // so a fully qualified path on another cluster is handled; a path with no scheme uses the
        // configured default file system.
        FileSystem hdfs = FileSystem.get(URI.create(directoryPath), conf);

        if (hdfs.exists(path)){
            HDFSUtils.delete(path, hdfs);
        }
    }

    /**
     * Creates the directory if needed and sets its mode to 0777, which gives read, write and
     * execute to owner, group and others, ahead of the Hive statements that reference it.
     */
    private static void makeLogAccessible(String directoryPath) throws IOException {
        Path path = new Path(directoryPath);
        FileSystem hdfs = FileSystem.get(URI.create(directoryPath), conf);

        if (!hdfs.exists(path)){
            hdfs.mkdirs(path);
        }

        // Only the top directory's mode changes; files and subdirectories beneath it keep the
        // permissions they were written with.
        hdfs.setPermission(path, FsPermission.createImmutable((short) 0777));
    }

    /**
     * Logs one line per file found by HDFSUtils.getFilesRecursive under the directory.
     */
    private static void listDirectoryContents(String directoryPath) throws IOException {
        Path path = new Path(directoryPath);
        FileSystem hdfs = FileSystem.get(URI.create(directoryPath), conf);
        hdfs.listFiles(path, true);

        List<Path> ls = HDFSUtils.getFilesRecursive(path, hdfs);

        for (int i = 0; i < ls.size(); i++) {
            LOG.info(ls.get(i));
        }
    }

    /**
     * Reads the template line by line and replaces every #PARTITION with the run id, #LOG with the
     * log directory and #DB with the feedback database, then hands the lines to HiveUtils. For
     * example, with run id 42 and database fb, the line "ALTER TABLE #DB.log ADD PARTITION
     * (run='#PARTITION')" becomes "ALTER TABLE fb.log ADD PARTITION (run='42')".
     */
    private static void fillInSQLTemplate(String templatePath, String partition, String logDirectory, String feedbackDB) throws IOException, SQLException {
        List<String> content = Files.readAllLines(Paths.get(templatePath));
        LOG.info(content);
        LOG.info(partition);
        LOG.info(logDirectory);
        LOG.info(feedbackDB);

        // Each line is logged after substitution, so the exact text sent to Hive appears in the
        // job log.
        for (int i = 0; i < content.size(); i++) {
            content.set(i, content.get(i).replaceAll("#PARTITION", partition));
            content.set(i, content.get(i).replaceAll("#LOG", logDirectory));
            content.set(i, content.get(i).replaceAll("#DB", feedbackDB));

            LOG.info(content.get(i));
        }

        HiveUtils.execStmts("", "replication", content);
    }

    /**
     * Copies the files under a directory into a sibling directory with a "_copy" suffix; for
     * logDir "/logs/r1", main's call copies "/logs/r1/stage1" into "/logs/r1/stage1_copy". The
     * source is created first if it is missing, so the recursive listing has a path to walk, and
     * in that case the copy directory stays empty.
     */
    private static void createDuplicateDirectory(String directoryPath) throws IOException {
        Path sourcePath = new Path(directoryPath);
        FileSystem hdfs = FileSystem.get(URI.create(directoryPath), conf);
        if (!hdfs.exists(sourcePath)){
            hdfs.mkdirs(sourcePath);
        }

        String copyDirName = directoryPath + "_copy";
        Path destPath = new Path(copyDirName);
        hdfs.mkdirs(destPath);

        LOG.info("copying files to duplicate dir");
        RemoteIterator<LocatedFileStatus> sourceFiles = hdfs.listFiles(sourcePath, true);

        if (sourceFiles != null){
            // listFiles returns files only, at every depth, and each one is passed to
            // HDFSUtils.copy with the _copy directory as its target.
            while(sourceFiles.hasNext()){
                HDFSUtils.copy(sourceFiles.next().getPath(), destPath, hdfs, false);
            }
        }
    }

    /**
     * Reads all lines of a local file, decoded as UTF-8.
     */
    private static List<String> readFile(String filePath) throws IOException {
        return Files.readAllLines(Paths.get(filePath));

    }

    /**
     * Runs the given statements through HiveUtils with the same "replication" argument that the
     * SQL templates use.
     */
    private static void createHiveLogTable(List<String> commands) throws SQLException {
        HiveUtils.execStmts("", "replication", commands);
    }

    /**
     * Reads the JSON job file path from args[1] and the step, "1" or "2", from args[3]. Any
     * exception, including one from a missing argument or a failed step, is rethrown wrapped in a
     * RuntimeException, so the process ends with an error.
     */
    public static void main(String[] args) {
        try {
            //Job Json path to be sent in as cmd line argument
            String jsonPath = args[1];
            String step = "1";

            JSONObject jobJson = (JSONObject)  new JSONParser().parse(FileUtils.readFileToString(new File(jsonPath)));
            LOG.info("Input " + jobJson);

            //parse task_properties param which is json
            JSONObject taskProperties = (JSONObject) jobJson.get("task_properties");

            String numReducers = (String) taskProperties.get("copy_parallelism");
            String configFilePath = (String) taskProperties.get("config_file_path");
            String sourceFolder = (String) taskProperties.get("source_directory_path");
            hdfsPath = sourceFolder;
            String destFolder = (String) taskProperties.get("destination_directory_path");
            String logDir = (String) taskProperties.get("log_directory_path");
            String tmpDir = (String) taskProperties.get("tmp_directory_path");

            String workflow_run_id =  jobJson.get("run_id").toString();
            String task_id =  jobJson.get("task_id").toString();

            // Without a selected_schema entry, the literal text "null" is passed to the job;
            // otherwise the array's JSON text is passed, e.g. ["a","b"].
            String selectedSchema = "null";
            if (taskProperties.containsKey("selected_schema")) {
                selectedSchema =  ((JSONArray) taskProperties.get("selected_schema")).toString();
            }

            String feedbackDB = (String) taskProperties.get("hive_feedback_db");

            // The SQL templates are looked up by appending their file names to the path of the
            // location this class was loaded from, so they must be deployed there.
            String stage1sqlTemplate = DFSCopyDriver.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath() + "/create_partition_stage1.sql";
            String stage2sqlTemplate = DFSCopyDriver.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath() + "/create_partition_stage2.sql";

            LOG.info("starting iw hdfs replication job");

            // The step check runs after the JSON is parsed, so an unreadable JSON file is reported
            // before a missing step.
            if (args.length < 4) {
                throw new RuntimeException("No step provided. Value needs to be 1 or 2.");
            }
            else {
                step = args[3];
            }

            // This argument list goes unchanged to ReplicationJob.main for both steps;
            // copy_parallelism becomes the reducer count, and the operations value is fixed at
            // "a,u".
            String[] parameters =
                    {"-Dmapreduce.job.reduces=".concat(numReducers),
                            "-conf=".concat(configFilePath),
                            "-source", sourceFolder,
                            "-destination", destFolder,
                            "-log", logDir,
                            "-temp", tmpDir,
                            "-step", step,
                            "-operations", "a,u",
                            "-workflow-run-id", workflow_run_id,
                            "-task-id", task_id,
                            "-selected-schema",selectedSchema};

            // Step 1 deletes the log directory before the job, so the job writes its log into a
            // fresh location; the stage1 copy and the Hive statements run only after the job
            // returns.
            if (step.equals("1")){
                LOG.info("deleting ".concat(logDir));
                deleteDirectory(logDir);
                ReplicationJob.main(parameters);

                LOG.info("making log accessible");
                makeLogAccessible(logDir);

                LOG.info("creating duplicate stage1 dir for hive");
                createDuplicateDirectory(logDir + "/stage1");

                LOG.info("logging info back to hive");
                fillInSQLTemplate(stage1sqlTemplate, workflow_run_id, logDir, feedbackDB);
            }
            else if (step.equals("2")){
                // Step 2 runs the job without clearing the log directory first.
                ReplicationJob.main(parameters);

                LOG.info("making log accessible");
                makeLogAccessible(logDir);

                LOG.info("listing input directory");
                // Both directories are listed to the log after the job finishes, which records
                // what was present at the source and destination.
                listDirectoryContents(sourceFolder);

                hdfsPath = destFolder;

                LOG.info("listing output directory");
                listDirectoryContents(destFolder);

                LOG.info("logging info back to hive");
                fillInSQLTemplate(stage2sqlTemplate, workflow_run_id, logDir, feedbackDB);
            }
             else{
                // Any step other than "1" or "2" is rejected here, after the job parameters are
                // built but before anything on HDFS changes.
                throw new RuntimeException("Illegal step provided, expected value is either 1 or 2.");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
