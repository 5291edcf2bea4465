/*
 * Declares fixed strings and numbers shared by the export code. Most are lower-case identifier
 * strings; a few are literal values such as index kinds, partition kinds, a size and a file
 * location. The class has no state and no methods, so there is no call order to respect. Values
 * are matched as exact, case-sensitive strings, and their spelling mixes camelCase, snake_case and
 * dotted forms, so a match must be character for character. The String and int constants are
 * compile-time constants that javac copies into each class that reads them, so changing a value
 * means recompiling those classes.
 */
package milerix.discovery.export;

public class ExportConstants {
    public static final String ORIG_NAME = "origName";
    public static final String NAME = "name";
    public static final String DESTINATION_NAME = "destinationName";
    public static final String TYPE = "type";
    public static final String JAVA_TYPE = "javaType";
    public static final String SQL_TYPE = "sqlType";
    public static final String SIZE = "size";
    public static final String DESTINATION_SIZE = "destinationSize";
    public static final String DESTINATION_SCHEMA = "destinationSchema";
    public static final String PRECISION = "precision";
    public static final String AT = "at";
    public static final String ROLE = "role";
    public static final String SCALE = "scale";
    /**
     * Unlike the camelCase values above, this one is snake_case. The exact spelling is what
     * matches, so it cannot be normalised to look like its neighbours.
     */
    public static final String HAS_SPECIAL_CHARACTERS = "has_special_characters";

    public static final String CLASS_NAME = "className";
    public static final String COLUMN_FAMILY = "column_family";
    public static final String INTERVAL_VALUE = "interval_value";
    public static final String INTERVAL_LENGTH = "interval_length";
    public static final String INTERVAL_END = "interval_end";
    public static final String INTERVAL_START = "interval_start";
    public static final String INTERVAL_END_DATE = "interval_end_date";
    public static final String INTERVAL_START_DATE = "interval_start_date";
    public static final String PARTITION_TYPE = "partition_type";
    public static final String STRING_PARTITION_VALUE = "string_partition_value";

    public static final String TABLE_TYPE = "table_type";
    public static final String LAST_EXPORTED_TIME = "lastExportedTime";
    public static final String MULTIPLICATION_FACTOR = "multiplicationFactor";
    public static final String ERROR_LIMIT = "error_limit";
    /**
     * ERROR_LIMIT and ERROR_LIMIT_SET are separate strings, so a lookup with one never returns the
     * entry stored under the other.
     */
    public static final String ERROR_LIMIT_SET = "error_limit_set";
    /**
     * COLUMN is the only all-caps value in this block and is spelt like its name, whereas COLUMNS
     * below holds "columns".
     */
    public static final String COLUMN = "COLUMN";
    public static final String METHOD = "method";
    public static final String TD_EXPORT_MR_MAP_MEM_MB = "td_export_mr_map_mem_mb";
    public static final String TD_EXPORT_MR_RED_MEM_MB = "td_export_mr_red_mem_mb";
    public static final String PHOENIX_EXPORT_MR_MAP_MEM_MB = "phoenix_export_mr_map_mem_mb";
    public static final String PHOENIX_EXPORT_MR_RED_MEM_MB = "phoenix_export_mr_red_mem_mb";
    public static final String PHOENIX_EXPORT_MR_JAVA_OPTS_RATIO = "phoenix_export_mr_java_opts_ratio";

    public static final String HIVE_SCHEMA_NAME = "hive_schema_name";


    public static final String SCHEMA = "schema";
    public static final String STAGING_SCHEMA = "staging_schema";

    public static final String DRIVER_NAME = "driver_name";
    /**
     * DATABASETYPE holds "database" and DATABASE holds "database_name", so the constant names do
     * not line up with their values; choose by value when matching stored entries.
     */
    public static final String DATABASETYPE = "database";
    public static final String DATABASE = "database_name";
    public static final String CONNECTION_STRING = "connection_string";
    public static final String CONNECTION = "connection";
    public static final String EXPORT_CONFIGURATION = "export_configuration";
    public static final String TABLE = "table";
    public static final String COLUMNS = "columns";
    public static final String HIVE_TABLE_NAME = "hive_table_name";
    public static final String PIPELINE = "pipeline";
    public static final String PARTITION_KEY = "partition_key";
    public static final String PRIMARY_KEY = "primary_key";
    /**
     * PRIMARY_INDEX and INDEXING_KEY below both hold "primary_index", so code using either one
     * reads and writes the same entry.
     */
    public static final String PRIMARY_INDEX = "primary_index";
    public static final String PRIMARY_KEY_INDEX_TYPE = "primary_key_index_type";
    public static final String PRIMARY_KEY_INDEX_TYPE_DEFAULT = "CLUSTERED";
    public static final String INDEXES = "indexes";
    public static final String INDEX_TYPE = "index_type";
    public static final String UNIQUE_CLUSTERED = "UNIQUE CLUSTERED";
    public static final String CLUSTERED = "CLUSTERED";
    public static final String UNIQUE_NONCLUSTERED  = "UNIQUE NONCLUSTERED";
    public static final String NONCLUSTERED = "NONCLUSTERED";
    public static final String INDEX_COLUMNS = "index_columns";
    public static final String HIVE_SCHEMA = "hive_schema";
    public static final String TARGET_SPECIFIC_PARAMS = "target_specific_params";
    public static final String ADD_AUDIT_COLUMN = "add_audit_column";
    public static final String NUM_MAPPERS = "num_mappers";
    public static final String IS_PRIMARY_INDEX_UNIQUE = "is_primary_index_unique";
    public static final String TABLES_EXPORT = "tables_export";
    /**
     * Unlike the String keys around it, this is a boxed Integer and not a compile-time constant.
     * The value 3798 lies outside the Integer cache range of -128 to 127, so compare it with
     * equals or after unboxing, because == between two Integer objects compares identity.
     */
    public static final Integer TERADATA_MAX_ROW_SIZE_EXCEEDED = 3798;

    public static final String NATURAL_KEY = "natural_key";

    //cdc params
    public static final String FULL_LOAD = "full_load";
    public static final String CDC = "cdc";

    public static final String DESTINATION = "destination";
    /**
     * MAX_MAPPERS holds "export_max_mappers", which differs from NUM_MAPPERS ("num_mappers"), so
     * the two entries never overwrite each other.
     */
    public static final String MAX_MAPPERS = "export_max_mappers";
    public static final String SPARK_FOR_CSV_EXPORT = "spark_for_csv_export";
    public static final String EMPTY_VALUE_CSV_EXPORT = "empty_value_csv_export";
    public static final String CHAR_TO_ESCAPE_QUOTING_CSV_EXPORT = "char_to_escape_quoting_csv_export";
    public static final String HEADER_SPARK_CSV_EXPORT = "header_spark_csv_export";
    public static final String SPARK_MASTER_CSV_EXPORT = "spark_master_csv_export";
    public static final String QUOTE_CHAR_CSV_EXPORT = "quote_char_csv_export";
    public static final String ESCAPE_QUOTES_CSV_EXPORT = "escape_quotes_csv_export";
    public static final String QUOTE_ALL_CSV_EXPORT = "quote_all_csv_export";
    public static final String ENCODING_CSV_EXPORT = "encoding_csv_export";
    public static final String COMPRESSION_CSV_EXPORT = "compression_csv_export";
    public static final String DATE_FORMAT_CSV_EXPORT = "date_format_csv_export";
    public static final String TIMESTAMP_FORMAT_CSV_EXPORT = "timestamp_format_csv_export";
    public static final String IGNORE_LEADING_WHITESPACE_CSV_EXPORT = "ignore_leading_whitespace_csv_export";
    public static final String IGNORE_TRAILING_WHITESPACE_CSV_EXPORT = "ignore_trailing_whitespace_csv_export";
    public static final String TABLE_PREEXISTING = "table_preexisting";
    public static final String DISTRIBUTE_ON_COLUMNS = "distribute_on_columns";
    public static final String ORGANIZE_ON_COLUMNS = "organize_on_columns";
    /**
     * It is typed Object rather than String, so it can go to Map.get or equals but not to a String
     * parameter without a cast. It is also not inlined into callers the way the String constants
     * are.
     */
    public static final Object IS_GROOM_TABLE_CHECKED = "is_groom_table_checked";
    public static final String NETEZZA_ERROR_THRESHOLD_OPT = "netezza.error.threshold";
    public static final String NETEZZA_LOG_DIR_OPT =  "netezza.log.dir";
    public static final String NETEZZA_CTRL_CHARS_OPT = "netezza.ctrl.chars";
    /**
     * Here the name and value differ: IGNITE_KEY_ALIAS is "use_key_alias", while "_key" is held by
     * IGNITE_KEY_COLUMN.
     */
    public static final String IGNITE_KEY_ALIAS = "use_key_alias";
    public static final String IGNITE_KEY_COLUMN = "_key";
    public static final String SQL_SERVER_EXPORT_HIVE_DUMP_MR_MAP_MEM_MB="sql_server_export_hive_dump_mr_map_mem_mb";
    public static final String NUM_SALT_BUCKETS = "num_salt_buckets";
    public static final String IS_EXISTING_TABLE = "is_existing_table";
    public static final String BULK_LOAD = "bulkload";
    /**
     * EX_FS_DT_OW and EX_FS_HV_ST hold their export_fs_ strings in full, so search by value when
     * tracing where these entries are read.
     */
    public static final String EX_FS_DT_OW = "export_fs_data_overwrite";
    public static final String METRICS_FILE_EXPORT = "metrics_file_export";
    public static final String EX_FS_HV_ST= "export_fs_hive_user_params";
    public static final String AUTH_TYPE= "auth_type";
    public static final String APPEND_HEADER = "append_header";
    public static final String CSV_EXPORT_DATA_OVERWRITE = "csv_export_data_overwrite";
    public static final String APPEND_HEADER_QUOTES_HIVE = "append_header_quotes_hive";
    public static final String DELETE_TEMP_TABLE = "delete_temp_table";
    public static final String OVERRIDE_SKIP_DISTCP = "override_skip_distcp";
    public static final String CREATED_BY_IW_COMMENT = "table created by Acme Exporter";
    /**
     * 10 MB
     */
    public static final int POSTGRES_VARCHAR_SIZE = (10 * (1024*1024));
    /**
     * NO_PARTITION is upper case while LIST_PARTITION and HASH_PARTITION are lower case, so an
     * equals check only matches input cased exactly the same way.
     */
    public static final String NO_PARTITION = "NO_PARTITION";
    public static final String PARTITION_PROPERTIES = "partition_properties";
    public static final String PARTITIONS = "partitions";
    public static final String PARTITION_COUNT = "partition_count";
    public static final String LIST_PARTITION = "list";
    public static final String HASH_PARTITION = "hash";

    /************* Indexing *******************/
    public static final String INDEXING_PARAMS = "indexing_params";
    public static final String INDEXING_TYPE = "indexing_type";
    public static final String INDEXING_KEY = "primary_index";
    /**
     * B_TREE_INDEXING and HASH_INDEXING are upper case, so "HASH" here and the partition kind
     * "hash" are different strings.
     */
    public static final String B_TREE_INDEXING = "B_TREE";
    public static final String HASH_INDEXING = "HASH";
    /**
     * An absolute filesystem location fixed at compile time, so a host with a different layout
     * needs this value changed and its readers recompiled.
     */
    public static final String POSTGRESQL_JDBC_PATH = "/opt/milerix/lib/shared/postgresql-42.2.6.jar";
    public static final String PRIMARY_KEY_CONSTRAINT = "primary_key_constraint_name";

}
