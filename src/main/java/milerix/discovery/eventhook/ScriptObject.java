/*
 * Holds one post-hook script's descriptor and runs it for a table. The constructor copies the
 * name, hash and relative file path from the script document. checkMD5Hash hashes the file and
 * execute runs it with a supplied environment, and both resolve the path through getFullPath,
 * which rejects any path outside the user scripts folder. Progress lines are added to the job
 * summary at the start, on success and on failure.
 */
package milerix.discovery.eventhook;

import com.google.common.base.Throwables;
import com.mongodb.BasicDBObject;

import milerix.tools.config.IWConstants;
import milerix.tools.progress.ProgressUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptObject {

  private String name;
  private String description;
  private String md5Hash;
  private String filePath;
  private String jobId;
  private String jobType;

  private static final Logger LOGGER = LoggerFactory.getLogger(ScriptObject.class);

  /**
   * Values are read with getString, so a missing key leaves the field null.
   */
  protected ScriptObject(BasicDBObject postHookScriptObj, String jobId, String jobType) {
    this.name = postHookScriptObj.getString(EventHookConstants.NAME);
    this.description = postHookScriptObj.getString(EventHookConstants.DESCRIPTION);
    this.md5Hash = postHookScriptObj.getString(EventHookConstants.MD5_HASH);
    this.filePath = postHookScriptObj.getString(EventHookConstants.FILE_PATH);
    this.jobId = jobId;
    this.jobType = jobType;
  }

  /**
   * Returns true only when the process exits with 0. A rejected path, a failed start, or any error
   * while reading or waiting is logged, noted in the job summary and returns false.
   */
  public boolean execute(String environmentVariables[], String tableId, String tableName) {

    ProgressUtil.addToJobSummary(jobId, jobType,
        "Executing Script: " + this.name + " for: " + tableId + " " + tableName);

    BufferedReader stdInput = null;
    BufferedReader stdError = null;
    String command = getFullPath();

    try {
      // The child process gets exactly the given environment array, not the parent's environment.
      Process p = Runtime.getRuntime().exec(command, environmentVariables);

      stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
      stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));
      // Standard error is collected on its own thread while standard output is read, so a script
      // that fills the error pipe is not blocked before its output ends.
      BufferedReader errorReader = stdError;
      FutureTask<List<String>> errorLines =
          new FutureTask<>(() -> errorReader.lines().collect(Collectors.toList()));
      new Thread(errorLines).start();

      // read the output from the command

      LOGGER.info("Here is the standard output of the posthook script(if any) :\n");
      String s;
      // Standard output is read to its end before standard error is logged.
      while ((s = stdInput.readLine()) != null) {
        LOGGER.info(s);
      }

      // read any errors from the attempted command

      LOGGER.info("Here is the standard error of the  posthook script (if any):\n");
      for (String line : errorLines.get()) {
        LOGGER.info(line);
      }
      // waitFor is called after both streams have been drained, so the exit code is read once all
      // output has ended.
      int exitCode = p.waitFor();
      LOGGER.info("Exit Code: " +  exitCode);

      if(exitCode == 0) {
        ProgressUtil.addToJobSummary(jobId, jobType,
                "The script was successful for " + tableId + " " + tableName);
        return true;

      } else {
        ProgressUtil.addToJobSummary(jobId, jobType,
                "The script was not succesful for " + tableId + " " + tableName);
        return false;
      }

    } catch (Throwable e) {

      LOGGER.error("Failed due to " + e.getMessage(), e);
      ProgressUtil.addToJobSummary(jobId, jobType,
          "The script was not succesful for " + tableId + " " + tableName);
      return false;

    } finally {
      // The empty catches also cover the case where exec failed and the readers are still null.
      try {
        stdError.close();
      } catch (Exception e) {
      }
      try {
        stdInput.close();
      } catch (Exception e) {
      }
    }

  }

  /**
   * Normalizes both the base folder and the joined path, then requires the script to lie strictly
   * inside the base. Example with base /base: a/run.sh gives /base/a/run.sh and passes, ../x.sh
   * normalizes to /x.sh and throws, and an empty path equals the base and throws. The returned
   * string is the joined path, not the normalized one.
   */
  private String getFullPath() {
    String fullPath = IWConstants.USER_SCRIPTS_BASE_PATH + "/" + this.filePath;
    Path basePath = Paths.get(IWConstants.USER_SCRIPTS_BASE_PATH + "/").toAbsolutePath().normalize();
    Path scriptPath = Paths.get(fullPath).toAbsolutePath().normalize();
    if (!scriptPath.startsWith(basePath) || scriptPath.equals(basePath)) {
      throw new IllegalArgumentException(
          "Script path is outside the user scripts folder: " + this.filePath);
    }
    return fullPath;
  }

  /**
   * md5Hex gives lowercase hex and the comparison is case-sensitive, so the stored hash must be
   * lowercase to match. A mismatch adds a summary message and returns false; a missing file or a
   * rejected path is only logged and also returns false.
   */
  public boolean checkMD5Hash() {
    try {
      String calculatedHash = DigestUtils.md5Hex(new FileInputStream(new File(getFullPath())));
      LOGGER.debug("calculated Hash: " + calculatedHash);
      if (calculatedHash.equals(md5Hash)) {
        return true;
      } else {
        ProgressUtil.addToJobSummary(
            jobId, jobType, " Checking the integrity of script: " + this.name
                + " failed. The script has changed, as a security measure please check if the "
                + "script was tempered with. If this was done intentionally, please re- uplaod the script from the admin panel");
        return false;
      }
    } catch (Throwable e) {
      LOGGER.error("Caught exception while checking Md5 Hash" + Throwables.getStackTraceAsString(e));
      return false;
    }

  }
}
