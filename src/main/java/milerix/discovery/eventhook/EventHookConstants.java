/*
 * Holds the string keys shared by the post-hook code: field names read from a table's
 * post_hook_script document, names of the environment variables given to the script, and the two
 * values of the job status variable.
 */
package milerix.discovery.eventhook;

public class EventHookConstants {

  /**
   * Keys of the post_hook_script sub-document that ScriptObject reads.
   */
  public static final String NAME = "name";
  public static final String DESCRIPTION = "description";
  public static final String MD5_HASH = "md5_hash";
  public static final String FILE_PATH = "file_path";
  public static final String POST_HOOK_SCRIPT = "post_hook_script";

  /**
   * Each name below is written into the script's environment as NAME=value by EventHookUtil.
   */
  public static final String IW_TABLE_HDFS_PATH = "IW_TABLE_HDFS_PATH";
  public static final String IW_HIVE_SCHEMA = "IW_HIVE_SCHEMA";
  public static final String IW_HIVE_TABLE_NAME = "IW_HIVE_TABLE_NAME";
  public static final String SOURCE_SCHEMA = "SOURCE_SCHEMA";
  public static final String SOURCE_TABLE_NAME = "SOURCE_TABLE_NAME";
  public static final String IW_TABLE_ID = "IW_TABLE_ID";
  public static final String IW_SOURCE_ID = "IW_SOURCE_ID";
  public static final String IW_SOURCE_NAME = "IW_SOURCE_NAME";
  public static final String IW_TABLE_GROUP_ID = "IW_TABLE_GROUP_ID";
  public static final String IW_TABLE_GROUP_NAME = "IW_TABLE_GROUP_NAME";
  public static final String IW_JOB_ID = "IW_JOB_ID";
  public static final String IW_JOB_STATUS = "IW_JOB_STATUS";
  public static final String IW_JOB_TYPE = "IW_JOB_TYPE";

  public static final String SUCCESSFUL = "successful";
  public static final String FAILED = "failed";

}
