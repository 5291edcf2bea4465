/*
 * Names the operation kinds used in auditing: Hive statements such as DDL, queries and grants,
 * plus a THRIFT_ group and an HDFS_ group. The two static helpers sort a value into the THRIFT_ or
 * HDFS_ group with an explicit switch. A new constant with one of those prefixes is not counted
 * until it is also added to the matching switch. SessionStateLite stores a value's name() as its
 * command type.
 */
package milerix.replicator.auditor;

/**
 Enum with all the operation types.
 */
public enum HiveOperation {
    ALTERDATABASE,
    ALTERINDEX_PROPS,
    ALTERINDEX_REBUILD,
    ALTERPARTITION_BUCKETNUM,
    ALTERPARTITION_FILEFORMAT,
    ALTERPARTITION_LOCATION,
    ALTERPARTITION_MERGEFILES,
    ALTERPARTITION_PROTECTMODE,
    ALTERPARTITION_SERDEPROPERTIES,
    ALTERPARTITION_SERIALIZER,
    ALTERTABLE_ADDCOLS,
    ALTERTABLE_ADDPARTS,
    ALTERTABLE_ARCHIVE,
    ALTERTABLE_BUCKETNUM,
    ALTERTABLE_CLUSTER_SORT,
    ALTERTABLE_DROPPARTS,
    ALTERTABLE_EXCHANGEPARTITION,
    ALTERTABLE_FILEFORMAT,
    ALTERTABLE_LOCATION,
    ALTERTABLE_MERGEFILES,
    ALTERTABLE_PROPERTIES,
    ALTERTABLE_PROTECTMODE,
    ALTERTABLE_RENAME,
    ALTERTABLE_RENAMECOL,
    ALTERTABLE_RENAMEPART,
    ALTERTABLE_REPLACECOLS,
    ALTERTABLE_SERDEPROPERTIES,
    ALTERTABLE_SERIALIZER,
    ALTERTABLE_SKEWED,
    ALTERTABLE_TOUCH,
    ALTERTABLE_UNARCHIVE,
    ALTERTBLPART_SKEWED_LOCATION,
    ALTERVIEW_PROPERTIES,
    ALTERVIEW_RENAME,
    ANALYZE_TABLE,
    CREATEDATABASE,
    CREATEFUNCTION,
    CREATEINDEX,
    CREATEMACRO,
    CREATEROLE,
    CREATETABLE,
    CREATETABLE_AS_SELECT,
    CREATEVIEW,
    DESCDATABASE,
    DESCFUNCTION,
    DESCTABLE,
    DROPDATABASE,
    DROPFUNCTION,
    DROPINDEX,
    DROPMACRO,
    DROPROLE,
    DROPTABLE,
    DROPVIEW,
    DROPVIEW_PROPERTIES,
    EXPLAIN,
    EXPORT,
    GRANT_PRIVILEGE,
    GRANT_ROLE,
    IMPORT,
    LOAD,
    LOCKTABLE,
    MSCK,
    QUERY,
    REVOKE_PRIVILEGE,
    REVOKE_ROLE,
    SHOW_CREATETABLE,
    SHOW_TABLESTATUS,
    SHOW_TBLPROPERTIES,
    SHOW_GRANT,
    SHOW_ROLES,
    SHOW_ROLE_GRANT,
    SHOWDATABASES,
    SHOWCOLUMNS,
    SHOWFUNCTIONS,
    SHOWINDEXES,
    SHOWLOCKS,
    SHOWPARTITIONS,
    SHOWTABLES,
    SWITCHDATABASE,
    /**
     * These eight THRIFT_ constants are exactly the ones isThriftOperation returns true for.
     */
    THRIFT_ADD_PARTITION,
    THRIFT_ALTER_PARTITION,
    THRIFT_ALTER_TABLE,
    THRIFT_CREATE_DATABASE,
    THRIFT_CREATE_TABLE,
    THRIFT_DROP_DATABASE,
    THRIFT_DROP_PARTITION,
    THRIFT_DROP_TABLE,
    TRUNCATETABLE,
    UNLOCKTABLE,
    /**
     * These five HDFS_ constants are exactly the ones isHDFSOperation returns true for, so keep
     * them in step with its switch.
     */
    HDFS_CREATE,
    HDFS_DELETE,
    HDFS_APPEND,
    HDFS_RENAME,
    HDFS_CLOSE;

    /**
     * Returns true only for the THRIFT_ constants. The null check comes first because a switch on
     * a null enum throws a NullPointerException.
     */
    public static boolean isThriftOperation(HiveOperation hiveOperation){
        if(hiveOperation == null) return false;
        switch (hiveOperation){
            case THRIFT_ADD_PARTITION:
            case THRIFT_ALTER_PARTITION:
            case THRIFT_ALTER_TABLE:
            case THRIFT_CREATE_DATABASE:
            case THRIFT_CREATE_TABLE:
            case THRIFT_DROP_DATABASE:
            case THRIFT_DROP_PARTITION:
            case THRIFT_DROP_TABLE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Same shape as isThriftOperation, for the HDFS_ group: null and every other constant give
     * false.
     */
    public static boolean isHDFSOperation(HiveOperation hiveOperation){
        if(hiveOperation == null) return false;
        switch (hiveOperation){
            case HDFS_APPEND:
            case HDFS_CLOSE:
            case HDFS_CREATE:
            case HDFS_DELETE:
            case HDFS_RENAME:
                return true;
            default:
                return false;
        }
    }
}
