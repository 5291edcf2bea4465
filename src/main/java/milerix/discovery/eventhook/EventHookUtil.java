/*
 * Runs a table's post-hook script after a job and reports whether it succeeded. runEventHook reads
 * the script descriptor from the given table document, reloads the full table and job documents,
 * builds the script's environment, and runs the script only when its file still matches the stored
 * MD5 hash. The environment is the current process's variables plus job, table, source and
 * table-group values gathered from the tables, sources, jobs and table_groups collections.
 */
package milerix.discovery.eventhook;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.mongodb.store;
import milerix.tools.utils.IWPathUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public class EventHookUtil {

  private static final Logger LOGGER = Logger.getLogger(EventHookUtil.class.getName());

  /**
   * Returns true at once when the table has no post_hook_script, so a table without a script
   * counts as a success. Otherwise the result is true only if the hash check passes and the script
   * exits with 0; the && skips running the script after a failed check. Any exception while
   * loading documents or running the script is logged and returned as false.
   */
  public static boolean runEventHook(DBObject tableObj, String jobId, boolean jobSuccessful) {

    try {
      BasicDBObject poskHookScriptObj =
          (BasicDBObject) tableObj.get(EventHookConstants.POST_HOOK_SCRIPT);
      if (poskHookScriptObj == null) {
        return true;
      }

      // Only the id is taken from the passed document; the table name, original name and source
      // come from the stored table.
      String tableId = tableObj.get("_id").toString();
      DBObject fullTableObject = store.getObjectById("tables", new ObjectId(tableId));

      DBObject jobObject = store.getObjectById("jobs", new ObjectId(jobId));
      String jobType = (String) jobObject.get("jobType");
      ScriptObject scriptObject = new ScriptObject(poskHookScriptObj, jobId, jobType);

      String hiveTableName = (String) fullTableObject.get("table");

      String[] envp = getEnvironmentVariables(tableId, hiveTableName, fullTableObject, jobObject,
          jobSuccessful, jobType);
      return scriptObject.checkMD5Hash() && scriptObject.execute(envp, tableId, hiveTableName);

    } catch (Exception e) {
      LOGGER.error("Caught exception while running post hook", e);
      return false;
    }


  }

  /**
   * Starts from a copy of the current environment because Runtime.exec with an envp array gives
   * the child only those entries, and leaving them out would drop PATH and the rest. Optional
   * values are added only when present: SOURCE_SCHEMA when the source connection has a non-empty
   * schema, and the two table-group entries when the job has a subEntityId, with an empty name if
   * that group document is not found.
   */
  private static String[] getEnvironmentVariables(String tableId, String hiveTableName,
      DBObject fullTableObject, DBObject jobObject, boolean jobSuccessful, String jobType) {
    List<String> environmentVariablesList = getExistingEnvVariables();

    String originalTableName = (String) fullTableObject.get("origTableName");

    String hdfs_path = IWPathUtil.getSourceTableMergedPath(new ObjectId(tableId));

    ObjectId sourceId = (ObjectId) fullTableObject.get("source");
    DBObject sourceObj = store.getObjectById("sources", sourceId);
    String hiveSchema = (String) sourceObj.get("hive_schema");
    DBObject connectionObject = (DBObject) sourceObj.get("connection");

    String sourceSchema = "";
    if (connectionObject != null && connectionObject.containsField("schema")) {
      sourceSchema = (String) connectionObject.get("schema");
    }

    String sourceName = (String) sourceObj.get("name");

    ObjectId jobId = (ObjectId) jobObject.get("_id");
    ObjectId tableGroupId = (ObjectId) jobObject.get("subEntityId");
    String tableGroupName = "";
    if (tableGroupId != null) {
      DBObject tableGroupObject = store.getObjectById("table_groups", tableGroupId);
      if (tableGroupObject != null) {
        tableGroupName = (String) tableGroupObject.get("name");
      }
    }

    environmentVariablesList.add(EventHookConstants.IW_TABLE_ID + "=" + tableId);
    environmentVariablesList.add(EventHookConstants.SOURCE_TABLE_NAME + "=" + originalTableName);

    if (sourceSchema != null && !sourceSchema.equals("")) {
      environmentVariablesList.add(EventHookConstants.SOURCE_SCHEMA + "=" + sourceSchema);
    }
    environmentVariablesList.add(EventHookConstants.IW_HIVE_TABLE_NAME + "=" + hiveTableName);
    environmentVariablesList.add(EventHookConstants.IW_HIVE_SCHEMA + "=" + hiveSchema);
    environmentVariablesList.add(EventHookConstants.IW_TABLE_HDFS_PATH + "=" + hdfs_path);


    environmentVariablesList.add(EventHookConstants.IW_SOURCE_ID + "=" + sourceId);
    environmentVariablesList.add(EventHookConstants.IW_SOURCE_NAME + "=" + sourceName);

    if (tableGroupId != null) {
      environmentVariablesList.add(EventHookConstants.IW_TABLE_GROUP_ID + "=" + tableGroupId);
      environmentVariablesList.add(EventHookConstants.IW_TABLE_GROUP_NAME + "=" + tableGroupName);
    }

    environmentVariablesList.add(EventHookConstants.IW_JOB_ID + "=" + jobId.toString());
    environmentVariablesList.add(EventHookConstants.IW_JOB_TYPE + "=" + jobType);

    // Each entry has the form NAME=value, for example IW_JOB_STATUS=successful when jobSuccessful
    // is true.
    if (jobSuccessful) {
      environmentVariablesList
          .add(EventHookConstants.IW_JOB_STATUS + "=" + EventHookConstants.SUCCESSFUL);
    } else {
      environmentVariablesList
          .add(EventHookConstants.IW_JOB_STATUS + "=" + EventHookConstants.FAILED);
    }

    return environmentVariablesList.toArray(new String[0]);
  }

  private static ArrayList<String> getExistingEnvVariables() {
    Map<String, String> envMap = System.getenv();
    ArrayList<String> envVariables = new ArrayList<String>();
    Set<Map.Entry<String, String>> entrySet = envMap.entrySet();
    for (Map.Entry<String, String> entry : entrySet) {
      envVariables.add(entry.getKey() + "=" + entry.getValue());
    }
    return envVariables;
  }

}
