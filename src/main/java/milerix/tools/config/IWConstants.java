/*
 * Holds fixed settings for the platform code: boolean flags, numeric limits, paths and class
 * names, lists of key names, and date-format patterns in several database dialects. Most fields
 * are literals, which javac inlines into every class that reads them, so a new value takes effect
 * only after those classes are recompiled. HIVE_METASTORE_URI and SPARK_STREAMING_MASTER are read
 * from IWConf when the class initializes. The first use of any member that is not inlined
 * therefore loads conf.properties, and a failed read there makes initialization of this class
 * fail.
 */
package milerix.tools.config;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class IWConstants {

    /**
     * values() returns the job types in declared order, so ordinal() is 0, 1 and 2 as listed;
     * inserting a constant shifts the ordinals of those after it, while valueOf by name is
     * unaffected.
     */
    public enum TRANSFORM_JOB_TYPE { TRANSFORM_DW_LOCAL, TRANSFORM_DW_MR, TRANSFORM_SS }

    // flags
    public static final boolean ADD_BACKTICK_FOR_HIVE_NESTED_DATATYPE = false;
    /**
     * Each flag is a constant boolean, so javac may leave out code under if (FLAG) when the flag
     * is false; flipping a flag needs every reader recompiled, not only this class.
     */
    public static final boolean ADD_ENV = false;
    public static final boolean ADD_LOG_BASED_SELECT_QUERY_PARALLELISM = false;
    public static final boolean BUILD_DICTIONARY_BEFOR_CDC = false;
    public static final boolean CALC_FILE_LEVEL_ING_METRICS = false;
    public static final boolean CHECK_FOR_NULL_LOG_FILE = false;
    public static final boolean check_number_of_partitions = false;
    /**
     * Of the 52 flags in this block, 9 are true: this one, cleanHiveTableNames,
     * CREATE_DROP_TARGET_SCHEMA, DROP_CREATE_ERROR_TABLE, ENABLE_RESTRUCTURING,
     * FAIL_JOB_ON_POST_HOOK_FAILURE, HANDLE_ZIPPED_FILES, HDP3_SUPPORT_ENABLED and
     * USE_ONLINE_CATALOG_AS_DICTIONARY; the other 43 are false.
     */
    public static final boolean CHECK_SQL_INJECTION_FROM_MONGO = true;
    public static final boolean cleanHiveTableNames = true;
    public static final boolean CLOUDERA_IMPALA_SUPPORT = false;
    public static final boolean CREATE_DROP_TARGET_SCHEMA = true;
    public static final boolean DEBUG_TDCH_COMMAND = false;
    public static final boolean DELETE_CSV = false;
    public static final boolean DETECT_DUPLICATES_IN_DATA_FETCH_DEFAULT_VAL = false;
    public static final boolean DROP_CREATE_ERROR_TABLE = true;
    public static final boolean ENABLE_COMMIT_TRANSACTION = false;
    public static final boolean ENABLE_ENCRYPTION_LOGS = false;
    public static final boolean ENABLE_MERGE_VALIDATION_DEFAULT = false;
    public static final boolean ENABLE_RESTRUCTURING = true;
    public static final boolean ENABLE_TPT_CYCLIC_DATA_DELIVERY_DEFAULT = false;
    public static final boolean EXPORT_HADOOP_CLASSPATH = false;
    public static final boolean FAIL_JOB_ON_POST_HOOK_FAILURE = true;
    public static final boolean FULL_EXPORT_CREATE_STAGING_TABLE_DEFAULT = false;
    public static final boolean HANDLE_ZIPPED_FILES = true;
    public static final boolean HDFS_MOUNTED_TO_LOCAL = false;
    public static final boolean HDP3_SUPPORT_ENABLED = true;
    public static final boolean HISTORY_VW_REQUIRED = false;
    public static final boolean INCLUDE_CURRENT_LOG = false;
    public static final boolean IS_SECENDORY_LOG_LOCATION = false;
    public static final boolean IS_ZIPPED_ON_HDFS = false;
    public static final boolean isTextStorageEnabled = false;
    public static final boolean modified_time_as_cksum = false;
    public static final boolean MR_JOB_STATUS_CALL_HUNG_WORKAROUND = false;
    public static final boolean ORACLE_LOG_BASED_CDC_CLEAN_CONTROL_CHARACTERS = false;
    public static final boolean PERSIST_LOG_BASED_TEMP_TABLE = false;
    public static final boolean RENEW_KERBEROS_TICKET_PER_JOB = false;
    public static final boolean RUN_TEMP_TABLE_STATS = false;
    public static final boolean SET_NLS_DATE_FORMAT = false;
    public static final boolean SPARK_STREAM_ALLOW_MULTIPLE_CONTEXTS = false;
    public static final boolean SPARK_STREAM_DYNAMIC_ALLCOATION = false;
    public static final boolean SPARK_SUBMIT_VERBOSE_MODE = false;
    public static final boolean sparkBasedRestIngestionEnabled = false;
    public static final boolean SUPPORT_RESERVED_KEYWORDS = false;
    public static final boolean TABLE_SCHEMA_FULL_REFRESH = false;
    public static final boolean USE_COBOL_SPLITS = false;
    public static final boolean USE_COMBINE_INPUT_FORMAT = false;
    public static final boolean USE_HEX_ESCAPE_CHARS = false;
    public static final boolean USE_IW_EXPORT_CLASSPATH_FOR_EXPORT = false;
    public static final boolean USE_ONLINE_CATALOG_AS_DICTIONARY = true;
    public static final boolean VALIDATE_AFTER_HDFS_TO_HIVE_DEFAULT = false;
    public static final boolean VALIDATE_AFTER_LOCAL_TO_HDFS_DEFAULT = false;
    public static final boolean VALIDATE_AFTER_SFTP_TO_LOCAL_DEFAULT = false;

    // numbers
    public static final int CSV_MAX_HEADER_CNT = 100;
    /**
     * The CSV and fixed-width header and footer caps all equal 100 but are four separate literals,
     * so raising one leaves the other three unchanged.
     */
    public static final int CSV_MAX_FOOTER_CNT = 100;
    public static final int FIXED_WIDTH_MAX_HEADER_CNT = 100;
    public static final int FIXED_WIDTH_MAX_FOOTER_CNT = 100;
    public static final int EXPORT_PARALLELIZATION_FACTOR = 4;
    public static final int JSON_TYPE_DETECTION_ROW_COUNT = 100;
    public static final int MAPRDB_TYPE_DETECTION_ROW_COUNT = 100;
    /**
     * 64 * 1024 * 1024 is folded at compile time to 67,108,864, well inside the int range of about
     * 2.1 billion, so the product does not overflow.
     */
    public static final int MAX_FIXED_WIDTH_RECORD_SIZE = 64 * 1024 * 1024;
    /**
     * max_number_of_chunks and max_number_of_partitions below are both 1000, but as separate
     * literals, so changing one does not change the other.
     */
    public static final int max_number_of_chunks = 1000;
    public static final int max_number_of_partitions = 1000;
    public static final int max_recs_per_cdc_file = 1000000;
    /**
     * The L suffix makes the product a long, and the field holds 268,435,456, not 256.
     */
    public static final long MERGE_CACHE_MB = 256L * 1024 * 1024; // compared with a size in bytes
    public static final int MERGE_REDUCER_BLOCK_FACTOR = 256;
    public static final int metaCrawlConnectionThreshold = 100;
    public static final int METADATA_CRAWL_BATCH_SIZE = 100;
    public static final int MRJOB_CANCEL_REQUEST_TIMEOUT = 60;
    public static final int NUM_PARALLEL_MEREGE_TASKS = 2;
    public static final int NUM_PARALLEL_MERGE_INMEM_LOADS = 1;
    public static final int NUM_UFI_RETRIES = 3;
    public static final int numberOfSecondaryPartition = 1;
    public static final int ORACLE_LOG_DESTINATION_ID = 1;
    public static final int OSC_DEPTH = 2;
    public static final int OSC_MAX_CHILDREN = 1000;
    /**
     * 63 matches PostgreSQL's default identifier limit of 63 bytes; PostgreSQL truncates longer
     * names.
     */
    public static final int PG_TABLE_AND_COLUMN_NAME_LIMIT = 63;
    public static final long SFDC_TOKEN_EXPIRES = 7200;
    public static final int SFTP_BUFFER_SIZE_SERVICE = 1024;
    public static final int sourceIngestParallelism = 4;
    public static final int SPARK_STREAM_EXECUTOR_CORES = 1;
    public static final int sqoopLimit = 100;
    public static final int sqoopNumberOfReducers = 1;
    /**
     * If a reader converts this to bytes with int arithmetic, 128 * 1024 * 1024 = 134,217,728
     * still fits in an int.
     */
    public static final int SYBASE_SPLIT_SIZE_MB = 128;
    public static final int TD_TABLE_AND_COLUMN_NAME_LIMIT = 128;

    // strings
    public static final String BCP_DEFAULT_CHARSET = "c";
    /**
     * The BCP log, script and data paths share the /tmp/milerix/bcp root as separate literals, so
     * moving the root means editing all three.
     */
    public static final String BCP_LOG_PATH = "/tmp/milerix/bcp/logs";
    public static final String BCP_SCRIPT_PATH = "/tmp/milerix/bcp/scripts";
    public static final String BCP_TEMP_DATA_PATH = "/tmp/milerix/bcp/data";
    public static final String CSV_COMPRESSION_CODEC = "none";
    public static final String CSV_DELIMITER = ",";
    /**
     * Escape and quote here are char constants, while IGNITE_EXPORT_ESCAPE_CHAR and
     * IGNITE_EXPORT_ENCLOSE_CHAR below are one-character Strings; Java does not convert between
     * the two kinds without explicit code.
     */
    public static final char CSV_ESCAPE_CHAR = '\\';
    public static final char CSV_QUOTE_CHAR = '"';
    public static final String CSV_PARSER_LIB_DEFAULT = "JACKSON";
    public static final String DATA_TYPES_WITH_PRECISION_SCALE = "2,3"; // java.sql.Types NUMERIC, DECIMAL
    public static final String DF_GlOBAL_SAMPLE_SCHEMA = "default";
    public static final String END_DATE_STRING = "9999-12-31";
    /**
     * The timestamp is END_DATE_STRING followed by a midnight time of " 00:00:00", written out as
     * its own literal, so changing one does not change the other.
     */
    public static final String END_TIMESTAMP_STRING = "9999-12-31 00:00:00";
    /**
     * null is not a compile-time constant, so readers get this value at run time rather than
     * inlined, and any use as a character must first check for null.
     */
    public static final String FIXED_WIDTH_COMMENT_START_CHARACTER_DEFAULT = null;
    public static final String FIXED_WIDTH_PARSER_LIB = "UNIVOCITY_FIXED_WIDTH";
    public static final String GCS_CRED_JSON_PATH = "/tmp/milerix/gcs/";
    public static final String HDFS_MOUNT_LOCATION = "/mnt/hdfs";
    public static final String HIVE_CONN_STRING_DELIMITER = "?";
    /**
     * Read from the HIVE_METASTORE_URI key of conf.properties at class initialization, falling
     * back to an empty string when the key is absent; the value is then fixed for the life of the
     * process, so edits to the file need a restart.
     */
    public static final String HIVE_METASTORE_URI = IWConf.getStaticConf().getString("HIVE_METASTORE_URI", "");
    public static final String hive_table_replace_string = "_";
    public static final String hiveEngine = "";
    public static final String IGNITE_EXPORT_DELIMITER = ",";
    public static final String IGNITE_EXPORT_ENCLOSE_CHAR = "\"";
    /**
     * The Java literal here is one backslash character, and IGNITE_EXPORT_NULL_VALUE is two
     * characters, a backslash and then N.
     */
    public static final String IGNITE_EXPORT_ESCAPE_CHAR = "\\";
    /**
     * This is a single newline character, not a backslash followed by n.
     */
    public static final String IGNITE_EXPORT_LINES_TERMINATION_CHARACTER = "\n";
    public static final String IGNITE_EXPORT_NULL_VALUE = "\\N";
    public static final String IW_GOOGLE_APP_CLIENT_ID = "";
    public static final String IW_GOOGLE_APP_CLIENT_SECRET = "";
    public static final String IW_LOG_BASE_PATH = "/tmp/milerix/logs";
    public static final String IW_PREFIX = "";
    public static final String JSON_PARSER_LIB = "GSON";
    /**
     * Class names held as text, here and in the Spark driver and Teradata constants, are not
     * checked by the compiler, so renaming or moving those classes needs these strings updated by
     * hand.
     */
    public static final String lockNodeCreator = "milerix.tools.zookeeper.LockNodeCreator";
    public static final String LOG_BASED_CDC_LOG_CONCAT_ORDER = "ASC";
    public static final String LOG_BASED_CDC_SPLIT_BY_COLUMN = "SCN";
    public static final String LOG_ENTITY_LEVEL = "id";
    public static final String LOGMINER_TABLESPACE_NAME = "USERS";
    public static final String ORACLE_ARCHIVE_LOG_PATH = "/tmp/milerix/oracle/archive_logs";
    public static final String ORACLE_LOGMINER_DICTIONARY_FILE_NAME = "dictionary.ora";
    public static final String ORACLE_LOGMINER_DICTIONARY_FILE_PATH = "/tmp/milerix/oracle/dictionary";
    public static final String SCHEDULER_HOST = "localhost";
    /**
     * The port is a String, so any numeric use must parse it.
     */
    public static final String SCHEDULER_PORT = "3012";
    public static final String SERIALFORMAT = "orc";
    /**
     * One comma-separated string; splitting on "," gives the two names address and location.
     */
    public static final String SFDC_UNSUPPORTED_DATATYPES = "address,location";
    public static final String SFTP_STAGING_BASE_PATH = "/tmp/milerix/sftp_staging";
    public static final String SFTP_STAGING_BASE_PATH_SERVICE = "/tmp/milerix/sftp_staging_service";
    public static final String SPARK_HOME = "/opt/spark";
    public static final String SPARK_REST_DRIVER = "milerix.spark.rest.GenericRestDriver";
    public static final String SPARK_REST_MERGE_DRIVER = "milerix.spark.rest.GenericRestMergeDriver";
    public static final String SPARK_STREAM_DRIVER = "milerix.spark.stream.StreamDriver";
    /**
     * Spark memory sizes are a number with a unit suffix; "1g" is one gibibyte, used for both
     * driver and executor.
     */
    public static final String SPARK_STREAM_DRIVER_MEMORY = "1g";
    public static final String SPARK_STREAM_EXECUTOR_MEMORY = "1g";
    public static final String SPARK_STREAM_JOB_CLASSPATH = "";
    public static final String SPARK_STREAM_JOB_EXTRA_CLASSPATH = "";
    /**
     * Read from the spark_master key at class initialization with no default, so it is null when
     * conf.properties lacks that key.
     */
    public static final String SPARK_STREAMING_MASTER = IWConf.getStaticConf().getString("spark_master");
    public static final String SQDATA_DATA_DUMP_PATH = "/tmp/milerix/sqdata/data";
    public static final String SQDATA_DDLS_PATH = "/tmp/milerix/sqdata/ddls";
    public static final String SQDATA_ENGINE_LSTFILE_PATH = "/tmp/milerix/sqdata/lst";
    public static final String SQDATA_ENGINE_PROCFILE_PATH = "/tmp/milerix/sqdata/proc";
    public static final String SQDATA_ENGINE_RPTFILE_PATH = "/tmp/milerix/sqdata/rpt";
    public static final String SQDATA_ENGINE_SCRIPT_PATH = "/tmp/milerix/sqdata/scripts";
    public static final String TEMP_LOG_TABLE_NAME = "IW_LOG_TEMP_";
    public static final String TERADATA_CONNECTION_MANAGER = "org.apache.sqoop.teradata.TeradataConnManager";
    public static final String TPT_CHECKPOINTS_PATH = "/tmp/milerix/tpt/checkpoints";
    /**
     * This spells UTF8 without a hyphen, while XML_INPUT_FILE_ENCODING uses UTF-8; Java's
     * Charset.forName accepts both, but code that matches the text literally sees two different
     * strings.
     */
    public static final String TPT_DEFAULT_CHARSET = "UTF8";
    public static final String TPT_LOG_PATH = "/tmp/milerix/tpt/logs";
    public static final String TPT_SCRIPT_PATH = "/tmp/milerix/tpt/scripts";
    public static final String USER_SCRIPTS_BASE_PATH = "/tmp/milerix/user_scripts";
    /**
     * Equals IW_LOG_BASE_PATH plus "/workflows", but as a separate literal it does not follow if
     * that base changes.
     */
    public static final String WORKFLOW_LOG_BASE_PATH = "/tmp/milerix/logs/workflows";
    public static final String XML_INPUT_FILE_ENCODING = "UTF-8";
    /**
     * Written as host:port; 2181 is ZooKeeper's default client port.
     */
    public static final String zk_connection_string = "localhost:2181";

    // collections
    public static final Map<String, String> ENTITY_TYPE_TO_MONGO_COLLECTION_MAP = Map.of("source", "sources", "table", "tables", "table_group", "table_groups", "pipeline", "pipelines", "cube", "cubes", "workflow", "workflows");
    /**
     * The map above comes from Map.of, so it cannot be modified, its iteration order is
     * unspecified, get on an unknown type returns null and get(null) throws NullPointerException;
     * one of its six pairs maps table to tables, the collection name DFIMetaCrawlService passes to
     * the store. EXPORT_MULTIPLICATION_FACTOR holds the text "1.0" in a one-element array, so
     * numeric use needs parsing.
     */
    public static final String[] EXPORT_MULTIPLICATION_FACTOR = {"1.0"};
    /**
     * Arrays.asList gives fixed-size lists: set works, but add or remove throws
     * UnsupportedOperationException.
     */
    public static final List<String> structural_changes = Arrays.asList("partition_key", "number_of_secondary_partitions", "storage_format");
    /**
     * natural_key appears only in this list, not in restructure_changes.
     */
    public static final List<String> truncate_reoload_changes = Arrays.asList("natural_key");
    /**
     * Ten keys, starting with the three of structural_changes in the same order; the lists are
     * separate, so adding a key to one does not add it to the other.
     */
    public static final List<String> restructure_changes = Arrays.asList("partition_key", "number_of_secondary_partitions", "storage_format", "split_by_key", "sync_type", "timestamp_column_insert", "timestamp_column_update", "batch_id_cdc_column", "hive_table_name", "generate_history_view");

    // date/time patterns in each database's dialect
    public static final String oracleDateFormat = "YYYY-MM-DD";
    /**
     * In Oracle format models HH24 is a 24-hour hour, MI is minutes and FF is fractional seconds
     * at default precision, while IGNITE_DATE_TIME_MILLIS_FORMAT's FF3 keeps three digits.
     */
    public static final String oracleDateTimeFormat = "YYYY-MM-DD HH24:MI:SS.FF";
    public static final String oracleDateTimeFormatSecOnly = "YYYY-MM-DD HH24:MI:SS";
    /**
     * NLS_DATE_FORMAT, oracleDateTimeFormatSecOnly and IGNITE_DATE_TIME_FORMAT hold the same text
     * as three separate literals.
     */
    public static final String NLS_DATE_FORMAT = "YYYY-MM-DD HH24:MI:SS";
    public static final String IGNITE_DATE_TIME_FORMAT = "YYYY-MM-DD HH24:MI:SS";
    public static final String IGNITE_DATE_TIME_MILLIS_FORMAT = "YYYY-MM-DD HH24:MI:SS.FF3";
    /**
     * MySQL specifiers: %Y is a four-digit year, %m and %d a two-digit month and day, %H a 24-hour
     * hour, %i minutes and %s seconds.
     */
    public static final String mysqlDateTimeFormat = "%Y-%m-%d %H:%i:%s";
    /**
     * In these patterns MM is month, mm is minutes and HH is a 24-hour hour, so changing the case
     * of a letter changes the field.
     */
    public static final String sqlServerDateFormat = "yyyy-MM-dd";
    public static final String sqlServerDateTimeFormat = "yyyy-MM-dd HH:mm:ss";
    public static final String sqlServerTimeFormat = "HH:mm:ss";
    public static final String SOURCE_DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Carries a date as well as a time, with the same text as sqlServerDateTimeFormat.
     */
    public static final String SOURCE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    // derive-function formats: to_char/FORMAT patterns (Oracle, Teradata, SQL Server, DB2, Netezza, SAP Hana, Ignite, PostgreSQL)
    public static final String DAY_NUM_IN_MONTH_FORMAT = "DD";
    public static final String MONTH_FORMAT = "MM";
    /**
     * MONTH_NUM_OVERALL_FORMAT and YEAR_MONTH_FORMAT both hold YYYYMM, six digits with the year
     * first, so the two give identical output.
     */
    public static final String MONTH_NUM_OVERALL_FORMAT = "YYYYMM";
    public static final String QUARTER_FORMAT = "Q";
    /**
     * YYYYQ yields five characters: the four-digit year, then the quarter digit 1 to 4.
     */
    public static final String QUARTER_YEAR_FORMAT = "YYYYQ";
    public static final String YEAR_FORMAT = "YYYY";
    public static final String YEAR_MONTH_FORMAT = "YYYYMM";
    public static final String MONTH_DAY_FORMAT = "MMDD";
    /**
     * Each SPLIT_ constant repeats the text of its counterpart above as a separate literal;
     * SPLIT_YEAR_MONTH_DAY_FORMAT is the only one without a counterpart.
     */
    public static final String SPLIT_DAY_NUM_IN_MONTH_FORMAT = "DD";
    public static final String SPLIT_MONTH_FORMAT = "MM";
    public static final String SPLIT_MONTH_NUM_OVERALL_FORMAT = "YYYYMM";
    public static final String SPLIT_QUARTER_FORMAT = "Q";
    public static final String SPLIT_QUARTER_YEAR_FORMAT = "YYYYQ";
    public static final String SPLIT_YEAR_FORMAT = "YYYY";
    public static final String SPLIT_YEAR_MONTH_FORMAT = "YYYYMM";
    public static final String SPLIT_MONTH_DAY_FORMAT = "MMDD";
    /**
     * YYYYMMDD yields eight digits: year, month, then day.
     */
    public static final String SPLIT_YEAR_MONTH_DAY_FORMAT = "YYYYMMDD";
    // MySQL/MariaDB DATE_FORMAT patterns
    public static final String MYSQL_DAY_NUM_IN_MONTH_FORMAT = "%d";
    /**
     * Month-num-overall and year-month share %Y%m, six digits, and each SPLIT_ twin repeats its
     * plain value.
     */
    public static final String MYSQL_MONTH_FORMAT = "%m";
    public static final String MYSQL_MONTH_NUM_OVERALL_FORMAT = "%Y%m";
    public static final String MYSQL_YEAR_FORMAT = "%Y";
    public static final String MYSQL_YEAR_MONTH_FORMAT = "%Y%m";
    public static final String MYSQL_MONTH_DAY_FORMAT = "%m%d";
    public static final String MYSQL_SPLIT_DAY_NUM_IN_MONTH_FORMAT = "%d";
    public static final String MYSQL_SPLIT_MONTH_FORMAT = "%m";
    public static final String MYSQL_SPLIT_MONTH_NUM_OVERALL_FORMAT = "%Y%m";
    public static final String MYSQL_SPLIT_YEAR_FORMAT = "%Y";
    public static final String MYSQL_SPLIT_YEAR_MONTH_FORMAT = "%Y%m";
    public static final String MYSQL_SPLIT_MONTH_DAY_FORMAT = "%m%d";
    // Sybase datepart names
    public static final String SYBASE_QUARTER_FORMAT = "quarter";
    public static final String SYBASE_YEAR_FORMAT = "year";
    /**
     * The split names repeat the plain Sybase values, so both constants name the same datepart.
     */
    public static final String SYBASE_SPLIT_QUARTER_FORMAT = "quarter";
    public static final String SYBASE_SPLIT_YEAR_FORMAT = "year";
    // Vertica DATE_PART fields; year-month and month-day are markers the callers expand
    public static final String VERTICA_SPLIT_DAY_NUM_IN_MONTH_FORMAT = "DAY";
    public static final String VERTICA_SPLIT_MONTH_FORMAT = "MONTH";
    /**
     * Same text as VERTICA_SPLIT_MONTH_FORMAT, so code comparing against these values cannot tell
     * the two apart.
     */
    public static final String VERTICA_SPLIT_MONTH_NUM_OVERALL_FORMAT = "MONTH";
    public static final String VERTICA_SPLIT_QUARTER_FORMAT = "QUARTER";
    public static final String VERTICA_SPLIT_YEAR_FORMAT = "YEAR";
    public static final String VERTICA_SPLIT_YEAR_MONTH_FORMAT = "YEAR_MONTH";
    public static final String VERTICA_SPLIT_MONTH_DAY_FORMAT = "MONTH_DAY";
    // Redshift EXTRACT fields; year-month and month-day are markers the callers expand
    public static final String REDSHIFT_SPLIT_DAY_NUM_IN_MONTH_FORMAT = "d";
    public static final String REDSHIFT_SPLIT_MONTH_FORMAT = "mon";
    /**
     * Same text as REDSHIFT_SPLIT_MONTH_FORMAT; d, mon, qtr and y are Redshift datepart
     * abbreviations.
     */
    public static final String REDSHIFT_SPLIT_MONTH_NUM_OVERALL_FORMAT = "mon";
    public static final String REDSHIFT_SPLIT_QUARTER_FORMAT = "qtr";
    public static final String REDSHIFT_SPLIT_YEAR_FORMAT = "y";
    public static final String REDSHIFT_SPLIT_YEAR_MONTH_FORMAT = "y_mon";
    public static final String REDSHIFT_SPLIT_MONTH_DAY_FORMAT = "mon_d";
    // BigQuery EXTRACT parts; year-month and month-day are markers the callers expand
    public static final String BIGQUERY_DAY_NUM_IN_MONTH_FORMAT_FORMAT = "DAY";
    public static final String BIGQUERY_MONTH_FORMAT = "MONTH";
    /**
     * DAY, MONTH, QUARTER and YEAR are standard BigQuery EXTRACT parts, and the DAY value matches
     * VERTICA_SPLIT_DAY_NUM_IN_MONTH_FORMAT.
     */
    public static final String BIGQUERY_SPLIT_QUARTER_FORMAT = "QUARTER";
    public static final String BIGQUERY_YEAR_FORMAT = "YEAR";
    public static final String BIGQUERY_YEAR_MONTH_FORMAT = "YEAR_MONTH";
    public static final String BIGQUERY_MONTH_DAY_FORMAT = "MONTH_DAY";
}
