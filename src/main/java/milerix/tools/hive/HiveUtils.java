/*
 * Runs SQL against Hive over JDBC, and against Impala when that support is configured. It also
 * builds DDL text for external tables, partitions and realtime views, and reads table metadata
 * through the Hive metastore client. Connection settings are read into static fields from
 * configuration when the class loads, and getConnection builds the JDBC URL from them for each
 * call. Query helpers hand the connection, statement and result set to a ResultSetWrapper that the
 * caller must close; the statement-list helpers open and close their own connection.
 * Table-creation helpers first assemble an ordered statement list (session properties, database,
 * DDL, partitions) and then run it through execStmts on a single connection.
 */
package milerix.tools.hive;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConf;
import milerix.tools.config.IWConfigManager;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;
import milerix.tools.format.Hdp3WritableUtils;
import milerix.tools.hadoop.hdfs.HDFSUtils;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.impala.ImpalaHelperBuilder;
import milerix.tools.impala.ImpalaJDBCHelper;
import milerix.tools.model.RDBMSMappings;
import milerix.tools.mongodb.store;
import milerix.tools.mrcommons.IWHelper;
import milerix.tools.security.authentication.AuthenticationUtil;
import milerix.tools.security.authorization.AuthorizationUtil;
import milerix.tools.utils.IWUtil;
import milerix.tools.utils.IngestionFileSystemUtil;
import milerix.tools.utils.JavaTypeUtil;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.ListTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.StructTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.thrift.TException;
import org.bson.types.ObjectId;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveUtils {
    private static String hiveHost = IWConf.getConfig().getString("hive");
    private static String hiveUser = IWConf.getConfig().getString("hiveUser");
    /**
     * Passed as the password argument to DriverManager.getConnection on every Hive connection,
     * including connections made for an impersonated job user.
     */
    private static String hivePassword = IWUtil.getHivePassword();
    /**
     * The class name getConnection loads with Class.forName before it asks DriverManager for a
     * connection.
     */
    private static String hiveDriver = IWConf.getConfig().getString("hiveJDBCDriver");
    /**
     * The database used by the two-argument getConnection, and therefore by execStmts and
     * execUpdateStmts, which connect without naming a database.
     */
    private static String hiveDBNameInConfig = IWConf.getConfig().getString("hiveDB");
    /**
     * When this is non-null, getConnection appends it to the URL after
     * IWConstants.HIVE_CONN_STRING_DELIMITER, following every ";"-separated property.
     */
    private static String hiveConfigurationVariables = IWConf.getConfig().getString("hiveConfigurationVariables");
    /**
     * Defaults to null. getConnection appends it with a ";" only when it is non-empty, so by
     * default nothing is added between the database name and the Kerberos or SSL properties.
     */
    private static String hiveConnectionExtraProperties = IWConf.getConfig().getString("hiveConnectionExtraProperties", null);

    /**
     * The Impala settings fall back to the defaults shown when they are not configured. In the
     * shown code only buildImpalaJDBCHelper reads the host, port, driver, subprotocol and
     * configuration variables.
     */
    private static String impalaHost = IWConf.getConfig().getString("impalaHost", "localhost");
    private static String impalaUser = IWConf.getConfig().getString("impalaUser", "impala");
    private static String impalaPort = IWConf.getConfig().getString("impalaPort", "21050");
    /**
     * Placed into the "user=...;password=...;" property string, which Kerberos mode replaces
     * entirely.
     */
    private static String impalaPassword = IWUtil.getImpalaPassword();

    private static String impalaDriver = IWConf.getConfig().getString("impalaJDBCDriver", "com.cloudera.impala.jdbc41.Driver");
    private static String impalaSubProtocol = IWConf.getConfig().getString("impalaSubprotocol", "impala");
    private static String impalaDBNameInConfig = IWConf.getConfig().getString("impalaDB", "default");
    private static String impalaConfigurationVariables = IWConf.getConfig().getString("impalaConfigurationVariables", "");

    /**
     * Read once at class load. It changes three things: the shape of the PARTITIONED BY clause,
     * which session SET statements come first, and whether partitions come from a directory scan
     * or from SQLStatementGenerator.
     */
    private static Boolean impalaSupport = IWConfigManager.isClouderaImpalaSupportEnabled();

    /**
     * Decides how every HiveMetaStoreClient in this class is built: through Hdp3WritableUtils when
     * true, and by the plain constructor otherwise.
     */
    private static boolean hdp3Support = Hdp3WritableUtils.isHdp3();

    private static final Logger LOGGER = LoggerFactory.getLogger(HiveUtils.class.getName());

    /**
     * Returns the row count as the string the driver produced, or "0" if the query yields no row.
     * The filter is added only when both partition and partitionCol are non-null, and
     * isStringPartition is unboxed only in that case. With schema "s", table "t", column "c" and a
     * numeric partition "5", the query is select count(*) from `s`.`t` where `c` = 5.
     */
    public static String getRowCount(String schema, String tableName, String partitionCol, String partition, String jobId, String jobType, Boolean isStringPartition) throws SQLException {
        String numOfRows = "0";
        ResultSetWrapper resultSetWrapper = null;

        try {
            String stmt;
            if (partition != null && partitionCol != null) {
                if (isStringPartition) {
                    // String partitions are quoted and escaped: the value a'b becomes 'a\'b',
                    // while identifiers have each backtick doubled.
                    stmt = "select count(*) from `" + escapeIdentifier(schema) + "`.`" + escapeIdentifier(tableName) + "` where `" + escapeIdentifier(partitionCol) + "` = \'" + escapeStringLiteral(partition) + "\'";
                } else {
                    // Numeric partitions are written into the query as given, with no quotes or
                    // escaping.
                    stmt = "select count(*) from `" + escapeIdentifier(schema) + "`.`" + escapeIdentifier(tableName) + "` where `" + escapeIdentifier(partitionCol) + "` = " + partition;
                }
            } else {
                stmt = "select count(*) from `" + escapeIdentifier(schema) + "`.`" + escapeIdentifier(tableName) + "`";
            }

            resultSetWrapper = execStmt(jobId, jobType, schema, stmt);
            ResultSet rs = resultSetWrapper.getResultSet();
            // A count(*) returns one row, so the loop runs once; if more rows came back, the last
            // one would win.
            while (rs.next()) {
                numOfRows = rs.getString(1);
            }
        } catch (Exception e) {
            LOGGER.error("Error while trying to execute hive queries " + Throwables.getStackTraceAsString(e));
            throw new IWException(e);
        } finally {
            if (resultSetWrapper != null) {
                resultSetWrapper.close();
            }
        }
        return numOfRows;
    }

    /**
     * Runs DESCRIBE and maps each lower-cased first column (the name) to the second column (the
     * type). Rows with the same lower-cased name overwrite one another, so the last one wins.
     */
    public static Map<String, String> getColumnTypeMap(String schema, String tableName, String jobId, String jobType) throws SQLException {
        Map<String, String> typeMap = new HashMap<String, String>();
        String descSQL = String.format("DESCRIBE `%s`.`%s`", escapeIdentifier(schema), escapeIdentifier(tableName));
        // execStmt is called outside the try because it closes its own connection when it fails,
        // so there would be no wrapper to close here.
        ResultSetWrapper rsw = execStmt(jobId, jobType, schema, descSQL);
        try {
            ResultSet rs = rsw.getResultSet();

            while (rs.next()) {
                typeMap.put(rs.getString(1).toLowerCase(), rs.getString(2));
            }
        } finally {
            // The wrapper is closed even if reading a row throws, and the exception then
            // propagates unchanged.
            rsw.close();
        }

        return typeMap;
    }


    /**
     * Describes a table's columns as JSON by reading only the JDBC metadata of a query that
     * returns no rows. Each column gets its name, types, size, scale, precision, position and
     * date-time facts, plus a Java type chosen by JavaTypeUtil through the HIVE RDBMSMappings.
     * Every failure inside the query block is wrapped in IWException.
     */
    @SuppressWarnings("unchecked")
    public static JSONObject getSchema(String schema, String tableName, String jobId, String jobType) throws SQLException {
        @SuppressWarnings("unused")
        JSONObject dbSchemaObj = new JSONObject();
        // The target SQL type mapping is optional. If loading it throws, the map stays null, and
        // each column's targetSqlType falls back to its JDBC type code.
        HashMap<String, String> targetSqlTypeMappings = null;
        try {
            targetSqlTypeMappings = RDBMSMappings.createMap("targetSqlTypeMappings");
        } catch (Exception e) {
            LOGGER.warn("targetSqlTypeMappings file not found... default target sqltype will be source sqltype");
        }
        ResultSetWrapper resultSetWrapper = null;
        try {
            // The where 1=0 condition keeps the result empty, so only column metadata crosses the
            // connection, whatever the table's size.
            String stmt = "select * from `" + escapeIdentifier(schema) + "`.`" + escapeIdentifier(tableName) + "` where 1=0";
            resultSetWrapper = execStmt(jobId, jobType, schema, stmt);
            ResultSet rs = resultSetWrapper.getResultSet();

            RDBMSMappings rdbmsMap = new RDBMSMappings("HIVE");

            JSONObject tableSchema = new JSONObject();
            String origTableName = tableName;
            // The "table" key holds the schema plus the name stripped of non-alphanumeric
            // characters, while origTableName keeps the name as passed in.
            String tableToImport = IWUtil.removeNonAlplaNumericChars(origTableName);

            tableSchema.put("origTableName", origTableName);
            tableSchema.put("table", schema + "." + tableToImport);
            tableSchema.put("type", "table");

            ResultSetMetaData rsmd = rs.getMetaData();

            JSONArray columns = new JSONArray();
            JSONArray sourceColumns = new JSONArray();

            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                JSONObject col_obj = new JSONObject();
                String colNamewithTableName = rsmd.getColumnName(i);
                // The driver may report names qualified as "table.column", so only the part after
                // the last dot is kept and backticks are removed. For "t.id" lastIndexOf gives 1
                // and the result is "id"; for "id" it gives -1 and the whole name is kept.
                int lastIndexOfDot = colNamewithTableName.lastIndexOf('.');
                String origColumnName = colNamewithTableName.substring(lastIndexOfDot + 1, colNamewithTableName.length()).replace("`", "");//removing backtick as well
                String colName = origColumnName;

                String colType = rsmd.getColumnTypeName(i);
                int colSQLType = rsmd.getColumnType(i);
                Boolean isDateTime = rdbmsMap.isDateTime(colType);
                int colSize = rsmd.getColumnDisplaySize(i);
                int decimalDigits = rsmd.getScale(i);
                int precision = rsmd.getPrecision(i);
                int ordinalPosition = i;
                String javaType = JavaTypeUtil.getJavaType(colType, colName, colSQLType, precision, decimalDigits, "HIVE", rdbmsMap);
                // Every column gets role "o"; nothing in this method assigns another role.
                String role = "o";

                String colClass = rsmd.getColumnClassName(i);
                int targetSqlType = colSQLType;

                // The mapping is keyed by the lower-cased Java type, and its value is parsed as an
                // int type code. A non-numeric value throws NumberFormatException, which the outer
                // catch wraps in IWException.
                if (targetSqlTypeMappings != null && targetSqlTypeMappings.get(javaType.toLowerCase()) != null)
                    targetSqlType = Integer.parseInt(    targetSqlTypeMappings.get(javaType.toLowerCase()));

                col_obj.put("name", colName);
                col_obj.put("origName", origColumnName);
                col_obj.put("role", role);
                col_obj.put("type", colType);
                col_obj.put("sqlType", colSQLType);
                col_obj.put("javaType", javaType);

                // isJavaTypeGenerated is added only when the mappings have no Java type for the
                // type name with spaces turned into underscores and upper-cased. For example,
                // "double precision" is looked up as "DOUBLE_PRECISION".
                if (rdbmsMap.getJavaType(colType.replaceAll(" ", "_").toUpperCase()) == null)
                    col_obj.put("isJavaTypeGenerated", true);

                col_obj.put("targetSqlType", targetSqlType);
                col_obj.put("className", colClass);
                col_obj.put("size", colSize);
                // "scale" and "decimalDigits" both carry getScale; "at" is the 1-based JDBC column
                // index.
                col_obj.put("scale", decimalDigits);
                col_obj.put("decimalDigits", decimalDigits);
                col_obj.put("at", ordinalPosition);
                col_obj.put("precision", precision);
                col_obj.put("isDateTime", isDateTime);
                if (isDateTime)
                    col_obj.put("dateTimeType", rdbmsMap.getDateTimeType(colType));
                // The same JSONObject instance goes into both arrays, so a later change to an
                // entry in "columns" also shows in "source_columns".
                columns.add(col_obj);
                sourceColumns.add(col_obj);
            }

            tableSchema.put("columns", columns);
            tableSchema.put("source_columns", sourceColumns);
            return tableSchema;
        } catch (Exception e) {
            LOGGER.error("Error while trying to execute hive queries " + Throwables.getStackTraceAsString(e));
            throw new IWException(e);
        } finally {
            if (resultSetWrapper != null) {
                resultSetWrapper.close();
            }
        }
    }


    /**
     * Finds the longest value of each column in a single query. For columns [a, b] it runs select
     * max(length(`a`)) as `len_a` , max(length(`b`)) as `len_b` from `db`.`t`. An empty or null
     * list returns an empty map without touching Hive.
     */
    public static Map<String, Integer> getMaximumLengthOfColumns(String dbName, String tableName, List<String> columns,
                                                                 String jobId, String jobType) throws SQLException {
        Map<String, Integer> maxLenMap = new HashMap<String, Integer>();
        if (columns == null || columns.isEmpty()) {
            return maxLenMap;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("select ");
        boolean isFirstColumn = true;
        for (String column : columns) {
            if (!isFirstColumn) {
                sb.append(" , ");
            }
            sb.append("max(length(");
            sb.append("`" + escapeIdentifier(column) + "`");
            sb.append("))");
            sb.append(" as ");
            sb.append("`len_");
            sb.append(escapeIdentifier(column));
            sb.append("`");
            isFirstColumn = false;
        }
        sb.append(" from `");
        sb.append(escapeIdentifier(dbName));
        sb.append("`.`");
        sb.append(escapeIdentifier(tableName));
        sb.append("`");
        ResultSetWrapper rsw = null;
        try {
            rsw = execStmt(jobId, jobType, dbName, sb.toString());
            ResultSet rs = rsw.getResultSet();
            // An aggregate without GROUP BY returns exactly one row, so one next() positions the
            // cursor. getInt turns a SQL NULL, such as the maximum over an empty table, into 0.
            rs.next();
            for (String column : columns) {
                // Each value is read by its alias label, built from the raw column name with the
                // same "len_" prefix used in the SELECT list.
                int maxLen = rs.getInt("len_" + column);
                maxLenMap.put(column, maxLen);
            }
        } finally {
            if (rsw != null) {
                rsw.close();
            }
        }
        return maxLenMap;
    }

    /**
     * Works like getMaximumLengthOfColumns but takes max of the raw values under "max_" aliases.
     * getObject keeps the driver's Java type for each column and returns null when the maximum is
     * NULL, such as on an empty table.
     */
    public static Map<String, Object> getMaximumValueOfColumns(String dbName, String tableName, List<String> columns,
                                                               String jobId, String jobType) throws SQLException {
        Map<String, Object> maxMap = new HashMap<String, Object>();
        if (columns == null || columns.isEmpty()) {
            return maxMap;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("select ");
        boolean isFirstColumn = true;
        for (String column : columns) {
            if (!isFirstColumn) {
                sb.append(" , ");
            }
            sb.append("max(");
            sb.append("`" + escapeIdentifier(column) + "`");
            sb.append(")");
            sb.append(" as `");
            sb.append("max_");
            sb.append(escapeIdentifier(column));
            sb.append("`");
            isFirstColumn = false;
        }
        sb.append(" from `");
        sb.append(escapeIdentifier(dbName));
        sb.append("`.`");
        sb.append(escapeIdentifier(tableName));
        sb.append("`");
        ResultSetWrapper rsw = null;
        try {
            rsw = execStmt(jobId, jobType, dbName, sb.toString());
            ResultSet rs = rsw.getResultSet();
            rs.next();
            for (String column : columns) {
                Object max = rs.getObject("max_" + column);
                maxMap.put(column, max);
            }
        } finally {
            if (rsw != null) {
                rsw.close();
            }
        }
        return maxMap;
    }

    /**
     * Builds the user/password property string, or a principal-only string when Kerberos is on,
     * then appends impalaConfigurationVariables with no separator other than the trailing ";".
     * When impersonation is enabled, the configured user is replaced by the job's user. Any
     * failure, including a failed lookup of a principal or user, becomes IWException.
     */
    public static ImpalaJDBCHelper buildImpalaJDBCHelper(String dataLakeSchema, String jobId, String jobType) {
        try {
            String impalaUser = HiveUtils.impalaUser;
            if (AuthenticationUtil.isImpersonationEnabled()) {
                impalaUser = AuthenticationUtil.getJobUser(jobId);
            }

            String impalaJDBCProperties = String.format("%s=%s;%s=%s;", "user", impalaUser, "password", impalaPassword);

            if (AuthenticationUtil.isKerberosEnabled()) {
                String impalaPrincipal = AuthenticationUtil.getImpalaKerberosPrincipal(jobId);
                // This assignment replaces the user and password properties entirely, so under
                // Kerberos only "principal=...;" is sent, followed by the configuration variables.
                impalaJDBCProperties = String.format("%s=%s;", "principal", impalaPrincipal);
            }

            impalaJDBCProperties += impalaConfigurationVariables;

            return new ImpalaHelperBuilder(impalaHost, impalaDriver, jobId, jobType).setSubProtocol(impalaSubProtocol)
                    .setPort(impalaPort)
                    .setDbName(dataLakeSchema)
                    .setImpalaConfigurationVariables(impalaJDBCProperties)
                    .createImpalaHelper();
        } catch (Exception e) {
            throw new IWException("Failed to build ImpalaJDBCHelper", e);
        }
    }

    /**
     * Runs the query on Impala and returns the open wrapper, which the caller must close. The
     * Impala connection is created with dbSchema as its database.
     */
    public static ResultSetWrapper execImpalaStmts(String jobId, String jobType, String dbSchema, String tableName, String stmt) {
        ImpalaJDBCHelper impalaHelper = buildImpalaJDBCHelper(dbSchema, jobId, jobType);
        Connection connection = impalaHelper.getConnection();
        ResultSetWrapper rsw = new ResultSetWrapper(connection);

        Statement conStmt = null;
        try {
            conStmt = connection.createStatement();
            // INVALIDATE METADATA makes Impala reload its cached metadata for the table before the
            // query, so tables and partitions changed through Hive become visible. It must run
            // before executeQuery on the same statement.
            conStmt.execute(String.format("invalidate metadata `%s`.`%s`", escapeIdentifier(dbSchema), escapeIdentifier(tableName)));
            rsw.setStatement(conStmt);
            ResultSet rs = conStmt.executeQuery(stmt);
            rsw.setResultSet(rs);
            return rsw;
        } catch (SQLException e) {
            if (rsw != null) {
                try {
                    rsw.close();
                } catch (SQLException e1) {
                    throw new IWException(e1);
                }
            }
            throw new IWException(e);

        }
    }

    /**
     * Opens a connection to dbSchema, applies the job's queue name to that session, and runs the
     * query through the connection overload. On success the connection stays open inside the
     * returned wrapper. On any failure it is closed here (a close error is only logged) and the
     * error is rethrown as IWException.
     */
    public static ResultSetWrapper execStmt(String jobId, String jobType, String dbSchema, String stmt) {
        Connection connection = null;
        try {
            connection = getConnection(jobId, jobType, dbSchema);
            // Queue settings are session-level SET statements, so they must run on this connection
            // before the query does.
            setHiveQueueName(connection);
            return execStmt(jobId, jobType, stmt, connection);
        } catch (Exception e) {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e1) {
                    LOGGER.warn("error while closing connection " + Throwables.getStackTraceAsString(e1));
                }
            }
            throw new IWException(e);
        }
    }

    /**
     * This method does not close the connection; the caller closes the returned wrapper
     * once it is done with the result set.
     */
    public static ResultSetWrapper execStmt(String jobId, String jobType, String stmt, Connection connection) {
        ResultSetWrapper rsw = null;
        try {
            // The statement is attached to the wrapper before anything executes, so closing the
            // wrapper also covers a statement whose query later fails.
            rsw = new ResultSetWrapper(connection);
            Statement conStmt = connection.createStatement();
            rsw.setStatement(conStmt);
            // The logged SQL is cut to its first 100000 characters, so very long generated
            // statements do not flood the log.
            LOGGER.debug("Running SQL: " + StringUtils.substring(stmt, 0, 100000));
            // the execution engine is selected for the session with a SET statement
            if (IWConstants.hiveEngine != null && !IWConstants.hiveEngine.isEmpty()) {
                // The SET runs on the same Statement just before the query. It is skipped when
                // IWConstants.hiveEngine is null or empty, and the session then keeps the engine
                // it already has.
                conStmt.execute("set hive.execution.engine=" + IWConstants.hiveEngine);
            }
            ResultSet rs = conStmt.executeQuery(stmt);
            rsw.setResultSet(rs);
            return rsw;

        } catch (Exception e) {
            LOGGER.error("Error while trying to execute hive queries "
                    + Throwables.getStackTraceAsString(e));
            throw new IWException(e);
        }
    }

    /**
     * Runs one statement that returns no result set, with the same logging and engine SET as
     * execStmt. Try-with-resources closes the Statement, but the caller keeps ownership of the
     * connection and must close it. Every failure becomes IWException.
     */
    public static void execStmtWithoutResulSet(String jobId, String jobType, String stmt, Connection connection) {

        try (Statement conStmt = connection.createStatement()) {


            LOGGER.debug("Running SQL: " + StringUtils.substring(stmt, 0, 100000));
            // the execution engine is selected for the session with a SET statement
            if (null != IWConstants.hiveEngine && !IWConstants.hiveEngine.isEmpty()) {
                conStmt.execute("set hive.execution.engine=" + IWConstants.hiveEngine);
            }

            conStmt.execute(stmt);

        } catch (Exception e) {
            LOGGER.error("Error while trying to execute hive queries "
                    + Throwables.getStackTraceAsString(e));
            throw new IWException(e);
        }

    }

    /**
     * Returns the name unchanged unless IWConstants.cleanHiveTableNames is set; in that case
     * non-alphanumeric characters are replaced with IWConstants.hive_table_replace_string.
     */
    public static String cleanHiveTableName(String tableName) {
        String name = tableName;
        if (IWConstants.cleanHiveTableNames) {
            name = IWUtil.replaceNonAlplaNumericChars(tableName, IWConstants.hive_table_replace_string);
        }
        return name;
    }


    /**
     * Runs the statements in list order on one connection and one Statement, both to the
     * configured default database. Sharing them lets a SET or USE earlier in the list apply to the
     * statements after it. It stops at the first failure, which leaves the later statements unrun.
     * Unlike execStmt, it applies neither the job queue name nor the execution engine.
     */
    public static void execStmts(String jobId, String jobType, List<String> stmts) throws SQLException {
        Connection connection = null;
        Statement conStmt = null;
        try {
            connection = getConnection(jobId, jobType);
            conStmt = connection.createStatement();
            for (String s : stmts) {
                LOGGER.debug("Running SQL: " + s);
                conStmt.execute(s);
            }

        } catch (SQLException e) {
            LOGGER.error("Error while executing hive query"
                    + Throwables.getStackTraceAsString(e));
            throw e;
        } catch (IOException e) {
            throw new IWException(e);
        } finally {
            // The statement and then the connection are closed on every path. A failure while
            // closing propagates as SQLException and replaces any earlier exception.
            if (conStmt != null) {
                conStmt.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Works like execStmts but calls executeUpdate, and wraps every exception in IWException,
     * SQLException included, before closing the statement and connection.
     */
    public static void execUpdateStmts(String jobId, String jobType, List<String> stmts) throws SQLException {
        Connection connection = null;
        Statement conStmt = null;
        try {
            connection = getConnection(jobId, jobType);
            conStmt = connection.createStatement();
            for (String s : stmts) {
                LOGGER.debug("Running SQL: " + s);
                conStmt.executeUpdate(s);
            }

        } catch (Exception e) {
            LOGGER.error("Error while executing hive query"
                    + Throwables.getStackTraceAsString(e));
            throw new IWException(e);
        } finally {
            if (conStmt != null) {
                conStmt.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Creates the table directly through the metastore API, with no SQL or JDBC involved. The
     * client is closed in the inner finally even when createTable throws. A TException is wrapped
     * in IWException, and every other Throwable is rethrown unchanged.
     */
    public static void createTable(Table tbl) {
        try {
            HiveConf hiveConf = new HiveConf(HiveUtils.class);
            HiveMetaStoreClient metaStoreClient;
            if(hdp3Support) {
                metaStoreClient = Hdp3WritableUtils.getHiveMetaStoreClient(hiveConf);
            }
            else {
                metaStoreClient = new HiveMetaStoreClient(hiveConf);
            }
            try {
                metaStoreClient.createTable(tbl);
            } finally {
                metaStoreClient.close();
            }
        } catch (TException e) {
            throw new IWException(e);
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Counts rows per value of grpByCol. The where text is inserted verbatim and must carry its
     * own leading space and WHERE keyword; null gives a single space. For column "c", table "t"
     * and where " where x > 1", the query is select `c` ,count(*) from `t` where x > 1 group by
     * `c`. The table name is unqualified, so it resolves in dbSchema, the connection's database.
     */
    public static Map<String, Long> getGrpByCount(String jobId, String jobType, String dbSchema, String table, String grpByCol, String where) {
        Map<String, Long> results = new HashMap<String, Long>();
        String stmt = "select `" + escapeIdentifier(grpByCol) + "` ,count(*) from `" + escapeIdentifier(table) + "`" + (where == null ? " " : where) + " group by `" + escapeIdentifier(grpByCol) + "`";
        ResultSetWrapper resultSetWrapper = null;
        ResultSet rs = null;
        try {
            resultSetWrapper = execStmt(jobId, jobType, dbSchema, stmt);
            rs = resultSetWrapper.getResultSet();
            while (rs.next()) {
                // A NULL group value comes back from getString as null and is stored under the
                // null key, which HashMap allows.
                results.put(rs.getString(1), rs.getLong(2));

            }
        } catch (SQLException ex) {
            throw new IWException(ex);
        } catch (NumberFormatException ex) {
            throw new IWException(ex);
        } finally {
            // The wrapper and then the result set are each closed in their own try, so a close
            // error is logged and does not hide the outcome of the query.
            if (resultSetWrapper != null)
                try {
                    resultSetWrapper.close();
                } catch (SQLException e) {
                    LOGGER.warn("error while closing result set wrapper " + Throwables.getStackTraceAsString(e));
                }
            if (rs != null)
                try {
                    rs.close();
                } catch (SQLException e) {
                    LOGGER.warn("error while closing result set wrapper " + Throwables.getStackTraceAsString(e));
                }
        }
        return results;
    }


    /**
     * Connects to hiveDBNameInConfig; the three-argument overload does the rest.
     */
    public static Connection getConnection(String jobId, String jobType)
            throws SQLException, IOException {
        return getConnection(jobId, jobType, hiveDBNameInConfig);
    }


    /**
     * @param dbName The target hive database name to connect
     */
    public static Connection getConnection(String jobId, String jobType, String dbName)
            throws SQLException, IOException {
        try {
            // With impersonation enabled, the JDBC user becomes the job's user, while the password
            // stays hivePassword.
            String hiveUserTemp = hiveUser;
            if (AuthenticationUtil.isImpersonationEnabled()) {
                hiveUserTemp = AuthenticationUtil.getJobUser(jobId);
            }
            // This final local shadows the static hiveUser field. It exists because the anonymous
            // PrivilegedExceptionAction below can capture only effectively final locals;
            // jdbcConnectionString is copied for the same reason.
            final String hiveUser = hiveUserTemp;
            Class.forName(hiveDriver);
            String extraProperties = hiveConnectionExtraProperties;
            String jdbcConnectionStringTemp = "jdbc:" + hiveHost + "/" + dbName;
            if(StringUtils.isNotEmpty(extraProperties)) {
                jdbcConnectionStringTemp += ";" + extraProperties;
            }
            if (AuthenticationUtil.isKerberosEnabled()) {
                String hivePrincipal = AuthenticationUtil.getHiveKerberosPrincipal(jobId);
                jdbcConnectionStringTemp += ";principal=" + hivePrincipal;
            }

            if (AuthenticationUtil.isSSLEnabled()) {
                String trustStorePath = AuthenticationUtil.getSSLTrustStorePath();
                String trustStorePasswd = AuthenticationUtil.getSSLTrustStorePassword();
                // SSL properties are added only when both the trust store path and its password
                // are non-empty; otherwise the URL carries no ssl flag at all.
                if (!trustStorePath.isEmpty() && !trustStorePasswd.isEmpty()) {
                    jdbcConnectionStringTemp += String.format(";ssl=true;sslTrustStore=%s;trustStorePassword=%s"
                            , trustStorePath, trustStorePasswd);
                }
            }

            if (hiveConfigurationVariables != null) {
                LOGGER.debug("Using hive configuration variables: " + hiveConfigurationVariables);
                jdbcConnectionStringTemp += IWConstants.HIVE_CONN_STRING_DELIMITER + hiveConfigurationVariables;
            }

            final String jdbcConnectionString = jdbcConnectionStringTemp;
            // the trust store password is masked in the log
            LOGGER.info("Hive connection string: "
                    + jdbcConnectionString.replaceAll("trustStorePassword=[^;]*", "trustStorePassword=****"));

            // The connection is opened inside AuthenticationUtil.doAs for this job id and type, so
            // the JDBC login runs in whatever security context that call sets up.
            return AuthenticationUtil.doAs(jobId, jobType, new PrivilegedExceptionAction<Connection>() {
                public Connection run() throws Exception {
                    return DriverManager.getConnection(jdbcConnectionString, hiveUser, hivePassword);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error("Error while trying to execute hive queries "
                    + Throwables.getStackTraceAsString(e));

            throw new IWException(e);
        }
    }


    /**
     * Creates the HDFS directory first so the LOCATION in the DDL exists, then builds and runs the
     * statements. maintainColumnOrder picks between the two DDL builders. A failure while
     * executing returns false instead of throwing, but mkdirs and statement building can still
     * throw.
     */
    public static boolean createHiveTable(String dbName, String tableName,
                                          String hivePath, TypeInfo hiveSchema, List<String> partitionCols,
                                          String jobId, String jobType, boolean dropAndCreate, String storageFormat, Boolean isPartitionEncoded, boolean maintainColumnOrder)
            throws IOException {

        List<String> stmts = null;

        HDFSUtils.mkdirs(hivePath);

        stmts = getCreateHiveTableStatements(dbName, tableName,
                hivePath, hiveSchema, partitionCols, jobId, jobType, dropAndCreate, storageFormat, isPartitionEncoded, maintainColumnOrder);

        return createHiveTable(dbName, tableName, stmts, jobId, jobType);
    }

    /**
     * Creates the fixed-column managed table from the private builder below; like the other
     * overload, it returns false if execution fails.
     */
    public static boolean createHiveTable(String jobId, String jobType, String dbName, String tableName)
            throws IOException {

        List<String> stmts = null;

        stmts = getCreateHiveTableStatements(dbName, tableName);

        return createHiveTable(dbName, tableName, stmts, jobId, jobType);
    }

    /**
     * Builds the session properties, the optional CREATE DATABASE, USE, and a CREATE TABLE IF NOT
     * EXISTS with fixed columns and no LOCATION, so an existing table is kept. The database and
     * table names go inside backticks exactly as passed, without escaping or cleaning.
     */
    private static List<String> getCreateHiveTableStatements(String dbName, String tableName) {
        List<String> stmts = Lists.newArrayList();

        List<String> hivePropsStatements = getHivePropertiesStatements();

        if (!hivePropsStatements.isEmpty()) {
            stmts.addAll(hivePropsStatements);
        }

        // When CREATE_DROP_TARGET_SCHEMA is off, the database must already exist or the USE that
        // follows fails.
        if (IWConstants.CREATE_DROP_TARGET_SCHEMA) {
            stmts.add("CREATE DATABASE IF NOT EXISTS `" + dbName + "`");
        } else {
            LOGGER.warn("CREATE_DROP_TARGET_SCHEMA is disabled, skipping CREATE DATABASE statement...");
        }

        stmts.add("USE `" + dbName + "`");


        StringBuilder sb = new StringBuilder();

        String ifNotExists = " IF NOT EXISTS ";


        sb.append("CREATE ").append(" TABLE " + ifNotExists + "`")
                .append(tableName)
                .append("` (");


        sb.append("job_id string, table_name string,reconcile_on string,query_index int,query_executed_on timestamp,low_water_mark timestamp,high_water_mark timestamp,recon_status boolean");

        sb.append("\n)\n");


        stmts.add(sb.toString());

        return stmts;
    }

    /**
     * Synchronized on the class, so within this JVM only one table-creation run executes at a
     * time. After the statements succeed, crawl permissions are granted when authorization is on.
     * Any exception, including one from the grant, is logged together with the statements so they
     * can be run by hand, and the method returns false.
     */
    public static synchronized boolean createHiveTable(String dbName, String tableName, List<String> stmts, String jobId, String jobType) {
        try {
            execStmts(jobId, jobType, stmts);

            if (AuthorizationUtil.isAuthEnabled()) {
                /* Grant crawl permissions on the new table */
                AuthorizationUtil.getPolicyUtils(jobId).grantHivePermissionForCrawl(dbName, tableName);
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            LOGGER.error("Error during table creation for " + tableName + "\n" + ex.getMessage());
            if (stmts != null && !stmts.isEmpty()) {
                LOGGER.error("Please execute the following queries manually if required ");
                for (String stmt : stmts) {
                    LOGGER.error(stmt);
                }
            }
        }
        return false;
    }

    /**
     * Picks the column-order builder when maintainColumnOrder is true and the partitions-last
     * builder otherwise. The delimiter, escape character, header count and encoding arguments
     * passed here reach the DDL only when storageFormat is TEXTFILE.
     */
    public static List<String> getCreateHiveTableStatements(String dbName,
                                                            String tableName, String hivePath, TypeInfo hiveSchema, List<String> partitionCols,
                                                            String jobId, String jobType, boolean dropAndCreate, String storageFormat, Boolean isPartitionEncoded, boolean maintainColumnOrder) throws IOException {
        LOGGER.info("maintain column order in getCreateHiveTableStatements " + maintainColumnOrder);
        if (maintainColumnOrder) {
            return getCreateHiveTableStatementsInColumnOrder(dbName, tableName,
                    hivePath, hiveSchema, partitionCols, jobId, jobType, dropAndCreate, storageFormat, isPartitionEncoded, '\0', '\0'
                    , -1, "");
        }

        return getCreateHiveTableStatements(dbName, tableName,
                hivePath, hiveSchema, partitionCols, jobId, jobType, dropAndCreate, storageFormat, isPartitionEncoded, '\0', '\0'
                , -1, "");

    }

    /**
     * Always uses the partitions-last builder, passing the caller's text-format delimiter, escape
     * character, header count and encoding through.
     */
    public static List<String> getCreateHiveTableStatementsForCSV(String dbName,
                                                                  String tableName, String hivePath, TypeInfo hiveSchema, List<String> partitionCols,
                                                                  String jobId, String jobType, boolean dropAndCreate, String storageFormat, Boolean isPartitionEncoded,
                                                                  char delimiter, char escapeChar, int headerCount, String encoding) throws IOException {
        return getCreateHiveTableStatements(dbName, tableName,
                hivePath, hiveSchema, partitionCols, jobId, jobType, dropAndCreate, storageFormat, isPartitionEncoded, delimiter, escapeChar, headerCount, encoding);
    }

    /**
     * Expects the last partitionCols.size() fields of hiveSchema to be the partition columns, in
     * partition order; partitionCols must be non-null because its size is read. For fields [id,
     * name, p] and partitionCols [p], the columns are id, name and `ziw_dummy_p`, and the table is
     * partitioned by `p`. The statements come out in this order: properties, CREATE DATABASE, USE,
     * optional DROP, CREATE, partition statements.
     */
    private static List<String> getCreateHiveTableStatements(String dbName,
                                                             String tableName, String hivePath, TypeInfo hiveSchema, List<String> partitionCols,
                                                             String jobId, String jobType, boolean dropAndCreate, String storageFormat, Boolean isPartitionEncoded,
                                                             char delimiter, char escapeChar, int headerCount, String encoding) throws IOException {

        // The cleaned name is used by every statement built after this point, the partition
        // statements included.
        if (IWConstants.cleanHiveTableNames) {
            tableName = IWUtil.replaceNonAlplaNumericChars(tableName, IWConstants.hive_table_replace_string);
        }

        // A null schema is rejected before any statement is built, because the object inspector
        // below needs it.
        if (hiveSchema == null) {
            throw new IWException("hive schema is not specified (null)");
        }

        List<String> stmts = Lists.newArrayList();

        List<String> hivePropsStatements = getHivePropertiesStatements();

        if (!hivePropsStatements.isEmpty()) {
            stmts.addAll(hivePropsStatements);
        }

        if (IWConstants.CREATE_DROP_TARGET_SCHEMA) {
            stmts.add("CREATE DATABASE IF NOT EXISTS `" + dbName + "`");
        } else {
            LOGGER.warn("CREATE_DROP_TARGET_SCHEMA is disabled, skipping CREATE DATABASE statement...");
        }

        stmts.add("USE `" + dbName + "`");

        // The struct object inspector comes from the FormatUtils for this storage format, so the
        // field names and types in the DDL follow that format's view of the schema.
        SettableStructObjectInspector oip = FormatUtilsFactory.getFormatUtil(storageFormat)
                .getSettableStructObjectInspector(hiveSchema);
        StringBuilder sb = new StringBuilder();

        List<String> fields = Lists.newArrayList();

        String ifNotExists = "";

        // With dropAndCreate, a DROP comes before a plain CREATE. Without it, CREATE ... IF NOT
        // EXISTS leaves an existing table untouched and keeps its old definition.
        if (dropAndCreate) {
            stmts.add("DROP TABLE IF EXISTS `" + tableName + "`");
        } else {
            ifNotExists = " IF NOT EXISTS ";
        }

        sb.append("CREATE ").append("EXTERNAL").append(" TABLE " + ifNotExists + "`")
                .append(tableName)
                .append("` (");

        List<StructField> hiveFields = (List<StructField>) oip.getAllStructFieldRefs();

        int i = 0;
        // The leading fields are the data columns. If partitionCols is as long as or longer than
        // the field list, the bound is zero or negative and no data columns are written.
        for (; i < hiveFields.size() - partitionCols.size(); i++) {
            StructField structField = hiveFields.get(i);
            StringBuffer sbuffer = new StringBuffer();
            TypeInfo colTypeInfo = TypeInfoUtils.getTypeInfoFromObjectInspector(structField.getFieldObjectInspector());
            String colWithType = null;
            // With the flag set, nested field names are backtick-quoted; for example,
            // struct<a:int> is written as struct<`a`:int>.
            if (IWConstants.ADD_BACKTICK_FOR_HIVE_NESTED_DATATYPE) {
                String changedTypeInfo = HiveUtils.addBackTickForNestedColType("", colTypeInfo, sbuffer);
                colWithType = "`" + structField.getFieldName() + "` " + changedTypeInfo;
            } else {
                colWithType = "`" + structField.getFieldName() + "` " + colTypeInfo.toString();
            }
            fields.add(colWithType);
        }

        List<String> partitionColsWithType = new ArrayList<>();
        List<String> dummyPartitionColsWithType = new ArrayList<>();
        Map<String, Boolean> isPartitionColStringMap = new HashMap<>();
        List<String> partitionColNames = new ArrayList<>();
        if (!CollectionUtils.isEmpty(partitionCols)) {

            // The trailing fields become partition keys under their own names. Each is also kept
            // as a data column named ziw_dummy_ plus the name, because Hive rejects a name that
            // appears both among the columns and in PARTITIONED BY.
            for (; i < hiveFields.size(); i++) {
                StructField structField = hiveFields.get(i);
                partitionColNames.add(structField.getFieldName());
                String colWithType = "`" + structField.getFieldName() + "` "
                        + structField.getFieldObjectInspector().getTypeName();
                String dummyColWithType = "`ziw_dummy_" + structField.getFieldName()
                        + "` " + structField.getFieldObjectInspector().getTypeName();
                partitionColsWithType.add(colWithType);
                dummyPartitionColsWithType.add(dummyColWithType);
                // Partition columns of type string, date or timestamp are flagged here, and the
                // flags are passed on to the partition statement generators.
                Boolean isPartitionColStringOrDate = isPartitionColStringOrDate(structField);
                isPartitionColStringMap.put(structField.getFieldName(), isPartitionColStringOrDate);
            }
        }

        // The dummy copies are appended after all data columns, so the data columns keep their
        // schema order and the dummies come last.
        for (i = 0; i < dummyPartitionColsWithType.size(); i++) {
            String colWithType = dummyPartitionColsWithType.get(i);
            fields.add(colWithType);
        }

        sb.append("\n").append(Joiner.on(",\n").join(fields));
        sb.append("\n)\n");

        // partition implementation
        String dummySecondaryColWithType = String.format("`%s` string", "ziw_sec_p");

        // Tables whose names end in "_error" get only the primary partition columns. Others go
        // through getPartitionClause: with Impala and partition `p` int, the clause is PARTITIONED
        // BY (`p` int, `ziw_sec_p` string); without Impala and without partitions it is empty.
        if (!isErrorTable(tableName)) {
            sb.append(getPartitionClause(StringUtils.join(partitionColsWithType, ", "),
                    dummySecondaryColWithType, !CollectionUtils.isEmpty(partitionCols)));
        } else {
            sb.append(getPrimaryPartitionClause(StringUtils.join(partitionColsWithType, ", ")));
        }
        //end of partition implementation


        storageFormat = " " + storageFormat + " ";

        // storageFormat was padded with spaces above, so it is trimmed before the exact,
        // case-sensitive comparison with "TEXTFILE". escapeJava writes a tab delimiter as the two
        // characters \t in the SERDE properties.
        if (storageFormat.trim().equals("TEXTFILE")) {
            sb.append("ROW FORMAT SERDE 'org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe'")
                    .append("\n");
            sb.append("WITH SERDEPROPERTIES ").append("\n");
            sb.append("( ").append("\n");
            sb.append("'field.delim' = '" + org.apache.commons.lang3.StringEscapeUtils.escapeJava(delimiter + "") + "',").append("\n");
            sb.append("'escape.delim' = '" + org.apache.commons.lang3.StringEscapeUtils.escapeJava(escapeChar + "") + "',").append("\n");
            sb.append("'serialization.encoding' = '" + encoding + "'").append("\n");
            sb.append(") ").append("\n");
        }


        // The padded value is written as it is, and the surrounding spaces are harmless in the
        // DDL.
        sb.append("STORED AS ").append(storageFormat).append("\n");

        // hivePath goes inside single quotes as given; HDFSUtils.mkdirs in the caller is what
        // makes this location exist.
        sb.append("LOCATION '").append(hivePath).append("' \n");

        // For TEXTFILE only, this table property tells Hive how many leading lines of each file to
        // skip as a header.
        if (storageFormat.trim().equals("TEXTFILE")) {

            sb.append("TBLPROPERTIES ").append("\n");

            sb.append("( ").append("\n");
            sb.append("'skip.header.line.count'='" + headerCount + "'").append("\n");
            sb.append(") ").append("\n");
        }

        stmts.add(sb.toString());

        // adding partitions

        if (!impalaSupport && !CollectionUtils.isEmpty(partitionCols)) {
            // Without Impala, partition statements come from a directory scan under hivePath. The
            // scan runs only when partitionCols is non-empty and happens while the statement list
            // is being built, before anything executes.
            stmts.addAll(addPartitionStmts(tableName, partitionColNames, hivePath, isPartitionColStringMap, jobId, jobType, isPartitionEncoded));
        }

        // With Impala, error tables are scanned the same way. Other tables get an optional MSCK
        // REPAIR followed by the statements SQLStatementGenerator builds from hivePath.
        if (impalaSupport) {
            if (isErrorTable(tableName)) {
                LOGGER.info("Adding partitions for error table, impala support true...");

                stmts.addAll(addPartitionStmts(tableName, partitionColNames, hivePath, isPartitionColStringMap, jobId, jobType, isPartitionEncoded));

            } else {
                LOGGER.debug("Extracting partitions for impala support under " + hivePath);
                String msckRepairStatement = getMSCKRepairStatement(tableName);
                // getMSCKRepairStatement returns an empty string unless use_msck_for_partitions is
                // true, so the blank check decides whether MSCK is added.
                if (StringUtils.isNotBlank(msckRepairStatement)) {
                    stmts.add(msckRepairStatement);
                }
                stmts.addAll(SQLStatementGenerator.getPartitionStatements(hivePath, tableName, partitionColNames, isPartitionColStringMap, isPartitionEncoded));
            }

        }

        return stmts;
    }

    /**
     * Compares names case-insensitively with a linear scan. For example, "DT" matches the schema
     * field "dt".
     */
    private static Boolean isPartitionColumnNameExist(List<String> primaryPartitionColumnNames, String columnName) {
        for (String pcol : primaryPartitionColumnNames) {
            if (pcol.equalsIgnoreCase(columnName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the schema's column order: a field whose name matches a partition column,
     * case-insensitively, is replaced in place by its ziw_dummy_ copy. For fields [p, id] and
     * partitionCols [P], the columns are `ziw_dummy_p`, `id`, and the partition key is `p`.
     * Partition keys follow schema order, not partitionCols order, and names not in the schema are
     * ignored. The rest matches getCreateHiveTableStatements.
     */
    private static List<String> getCreateHiveTableStatementsInColumnOrder(String dbName, String tableName, String hivePath,
                                                                          TypeInfo hiveSchema, List<String> partitionCols, String jobId, String jobType,
                                                                          boolean dropAndCreate, String storageFormat, Boolean isPartitionEncoded, char delimiter, char escapeChar
            , int headerCount, String encoding) throws IOException {


        if (IWConstants.cleanHiveTableNames) {
            tableName = IWUtil.replaceNonAlplaNumericChars(tableName, IWConstants.hive_table_replace_string);
        }

        if (hiveSchema == null) {
            throw new IWException("hive schema is not specified (null)");
        }

        List<String> stmts = Lists.newArrayList();

        List<String> hivePropsStatements = getHivePropertiesStatements();

        if (!hivePropsStatements.isEmpty()) {
            stmts.addAll(hivePropsStatements);
        }

        if (IWConstants.CREATE_DROP_TARGET_SCHEMA) {
            stmts.add("CREATE DATABASE IF NOT EXISTS `" + dbName + "`");
        } else {
            LOGGER.warn("CREATE_DROP_TARGET_SCHEMA is disabled, skipping CREATE DATABASE statement...");
        }

        stmts.add("USE `" + dbName + "`");

        SettableStructObjectInspector oip = FormatUtilsFactory.getFormatUtil(storageFormat)
                .getSettableStructObjectInspector(hiveSchema);
        StringBuilder sb = new StringBuilder();

        List<String> fields = Lists.newArrayList();

        String ifNotExists = "";

        if (dropAndCreate) {
            stmts.add("DROP TABLE IF EXISTS `" + tableName + "`");
        } else {
            ifNotExists = " IF NOT EXISTS ";
        }

        sb.append("CREATE ").append("EXTERNAL").append(" TABLE " + ifNotExists + "`")
                .append(tableName)
                .append("` (");

        List<StructField> hiveFields = (List<StructField>) oip.getAllStructFieldRefs();

        // columns keep their schema order; partition columns are written as dummy columns in place
        List<String> partitionColsWithType = new ArrayList<>();
        List<String> dummyPartitionColsWithType = new ArrayList<>();
        Map<String, Boolean> isPartitionColStringMap = new HashMap<>();
        List<String> partitionColNames = new ArrayList<>();

        for (int i = 0; i < hiveFields.size(); i++) {
            StructField structField = hiveFields.get(i);
            String columnName = structField.getFieldName();
            String columnTypeName = structField.getFieldObjectInspector().getTypeName();
            // Partition columns use getTypeName even when backtick rendering of nested types is
            // on, since a partition key has a primitive type.
            if (isPartitionColumnNameExist(partitionCols, columnName)) {
                String partitionColWithType = "`" + columnName + "` " + columnTypeName;
                String dummyColWithType = "`ziw_dummy_" + columnName
                        + "` " + columnTypeName;
                partitionColsWithType.add(partitionColWithType);
                partitionColNames.add(structField.getFieldName());
                dummyPartitionColsWithType.add(dummyColWithType);
                fields.add(dummyColWithType);
                Boolean isPartitionColStringOrDate = isPartitionColStringOrDate(structField);
                isPartitionColStringMap.put(columnName, isPartitionColStringOrDate);
            } else {
                StringBuffer sbuffer = new StringBuffer();
                TypeInfo colTypeInfo = TypeInfoUtils.getTypeInfoFromObjectInspector(structField.getFieldObjectInspector());
                String colWithType = null;
                if (IWConstants.ADD_BACKTICK_FOR_HIVE_NESTED_DATATYPE) {
                    String changedTypeInfo = HiveUtils.addBackTickForNestedColType("", colTypeInfo, sbuffer);
                    colWithType = "`" + structField.getFieldName() + "` " + changedTypeInfo;
                } else {
                    colWithType = "`" + structField.getFieldName() + "` " + colTypeInfo.toString();
                }
                fields.add(colWithType);

            }

        }

        // From here on the DDL tail and partition statements are built exactly as in
        // getCreateHiveTableStatements: partition clause, TEXTFILE SERDE, STORED AS, LOCATION,
        // header property, then partition statements.
        sb.append("\n").append(Joiner.on(",\n").join(fields));
        sb.append("\n)\n");

        // partition implementation
        String dummySecondaryColWithType = String.format("`%s` string", "ziw_sec_p");

        if (!isErrorTable(tableName)) {
            sb.append(getPartitionClause(StringUtils.join(partitionColsWithType, ", "),
                    dummySecondaryColWithType, !CollectionUtils.isEmpty(partitionCols)));
        } else {
            sb.append(getPrimaryPartitionClause(StringUtils.join(partitionColsWithType, ", ")));
        }
        //end of partition implementation

        storageFormat = " " + storageFormat + " ";

        if (storageFormat.trim().equals("TEXTFILE")) {
            sb.append("ROW FORMAT SERDE 'org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe'")
                    .append("\n");
            sb.append("WITH SERDEPROPERTIES ").append("\n");
            sb.append("( ").append("\n");
            sb.append("'field.delim' = '" + org.apache.commons.lang3.StringEscapeUtils.escapeJava(delimiter + "") + "',").append("\n");
            sb.append("'escape.delim' = '" + org.apache.commons.lang3.StringEscapeUtils.escapeJava(escapeChar + "") + "',").append("\n");
            sb.append("'serialization.encoding' = '" + encoding + "'").append("\n");
            sb.append(") ").append("\n");
        }


        sb.append("STORED AS ").append(storageFormat).append("\n");

        sb.append("LOCATION '").append(hivePath).append("' \n");

        if (storageFormat.trim().equals("TEXTFILE")) {

            sb.append("TBLPROPERTIES ").append("\n");

            sb.append("( ").append("\n");
            sb.append("'skip.header.line.count'='" + headerCount + "'").append("\n");
            sb.append(") ").append("\n");
        }

        stmts.add(sb.toString());

        // adding partitions
        if (!impalaSupport && !CollectionUtils.isEmpty(partitionCols)) {
            // A directory scan happens when Impala is off and partitions were requested; the
            // partition names collected above in schema order drive the recursion depth.
            stmts.addAll(addPartitionStmts(tableName, partitionColNames, hivePath, isPartitionColStringMap, jobId, jobType, isPartitionEncoded));
        }

        if (impalaSupport) {
            if (isErrorTable(tableName)) {
                LOGGER.info("Adding partitions for error table, impala support true...");

                stmts.addAll(addPartitionStmts(tableName, partitionColNames, hivePath, isPartitionColStringMap, jobId, jobType, isPartitionEncoded));

            } else {
                LOGGER.debug("Extracting partitions for impala support under " + hivePath);
                String msckRepairStatement = getMSCKRepairStatement(tableName);
                if (StringUtils.isNotBlank(msckRepairStatement)) {
                    stmts.add(msckRepairStatement);
                }
                stmts.addAll(SQLStatementGenerator.getPartitionStatements(hivePath, tableName, partitionColNames, isPartitionColStringMap, isPartitionEncoded));
            }

        }

        return stmts;
    }

    /**
     * Returns a String typed as Object; StringBuilder.append turns it back into the same text.
     */
    private static Object getPrimaryPartitionClause(String primaryPartitionColWithType) {
        return String.format("PARTITIONED BY (%s)\n", primaryPartitionColWithType);
    }

    /**
     * A case-sensitive suffix test: "t_error" matches, "t_ERROR" does not.
     */
    private static boolean isErrorTable(String tableName) {
        if (tableName.endsWith("_error")) {
            return true;
        }
        return false;
    }

    /**
     * Renders a type recursively into sb and returns the buffer's whole contents, so each
     * top-level call needs a fresh buffer, as both callers provide. For
     * struct<a:int,b:array<string>> the output is struct<`a`:int,`b`:array<string>>, where named
     * struct fields are quoted and array elements carry no name.
     */
    public static String addBackTickForNestedColType(String name, TypeInfo dataType,
                                                     StringBuffer sb) {
        if (dataType instanceof ListTypeInfo) {
            ListTypeInfo arrayDataType = (ListTypeInfo) dataType;

            TypeInfo elementType = arrayDataType.getListElementTypeInfo();
            if (org.apache.commons.lang.StringUtils.isEmpty(name)) {
                sb.append("array<");
            } else {
                sb.append("`" + name + "`:array<");
            }
            // Array elements are rendered with an empty name, so they get no backticks or "name:"
            // prefix.
            HiveUtils.addBackTickForNestedColType("", elementType, sb);
            sb.append(">");
        } else if (dataType instanceof StructTypeInfo) {
            if (org.apache.commons.lang.StringUtils.isEmpty(name)) {
                sb.append("struct<");
            } else {
                sb.append("`" + name + "`:struct<");
            }
            StructTypeInfo structDatatype = (StructTypeInfo) dataType;
            List<String> names = structDatatype.getAllStructFieldNames();
            List<TypeInfo> infos = structDatatype.getAllStructFieldTypeInfos();

            for (int i = 0; i < names.size(); i++) {
                HiveUtils.addBackTickForNestedColType(names.get(i), infos.get(i), sb);
                sb.append(",");
            }
            // Each struct field is followed by a comma, and this drops the last one before the
            // closing ">".
            sb.setLength(sb.length() - 1);
            sb.append(">");
        } else {
            if (org.apache.commons.lang.StringUtils.isEmpty(name)) {
                sb.append(dataType.getQualifiedName());
            } else {
                sb.append("`" + name + "`:" + dataType.getQualifiedName());
            }
        }

        return sb.toString();
    }

    /**
     * When use_msck_for_partitions is on, this returns just the MSCK REPAIR statement and skips
     * the directory scan. Otherwise it builds one schema-qualified ALTER statement per leaf
     * partition directory under tableHdfsPath.
     */
    public static List<String> addPartitionStmts(String schemaName, String tableName, List<String> partitionCols, String tableHdfsPath,
                                                 Map<String, Boolean> isPartitionColStringMap, Boolean isPartitionEncoded, String jobId) {
        List<String> addPartitionStmts = Lists.newArrayList();
        String msckRepairStmt = getMSCKRepairStatement(tableName);
        if (StringUtils.isNotBlank(msckRepairStmt)) {
            addPartitionStmts.add(msckRepairStmt);
            return addPartitionStmts;
        }

        LOGGER.debug("Add partition", "Extracting partitions under " + tableHdfsPath);
        try {
            addPartitionRecursive(schemaName, tableName, partitionCols, tableHdfsPath, isPartitionEncoded, new ArrayList<String>(), addPartitionStmts, isPartitionColStringMap, 0);
        } catch (Exception e) {
            LOGGER.error("Add partition", "Error while extracting partitions under " + tableHdfsPath + "\n"
                    + Throwables.getStackTraceAsString(e));
            // Throwables.propagate rethrows unchecked exceptions and errors unchanged and wraps
            // checked ones in RuntimeException, so the return that follows is reached only on
            // success.
            Throwables.propagate(e);
        }
        return addPartitionStmts;
    }

    /**
     * Unlike the overload above, the MSCK statement is added and the directory scan still runs.
     * schemaName is null, so the generated statements depend on an earlier USE in the same
     * statement list.
     */
    public static List<String> addPartitionStmts(String tableName, List<String> partitionCols, String tableHdfsPath, Map<String, Boolean> isPartitionColStringMap, String jobId, String jobType, Boolean isPartitionEncoded) {
        List<String> addPartitionStmts = Lists.newArrayList();

        String msckRepairStatement = getMSCKRepairStatement(tableName);

        if (StringUtils.isNotBlank(msckRepairStatement)) {
            addPartitionStmts.add(msckRepairStatement);
        }

        LOGGER.debug("Extracting partitions under " + tableHdfsPath);
        try {
            addPartitionRecursive(null, tableName, partitionCols, tableHdfsPath, isPartitionEncoded, new ArrayList<String>(), addPartitionStmts, isPartitionColStringMap, 0);
        } catch (Exception e) {
            LOGGER.error("Error while extracting partitions under " + tableHdfsPath + "\n"
                    + Throwables.getStackTraceAsString(e));
            Throwables.propagate(e);
        }
        return addPartitionStmts;
    }

    /**
     * Walks the directories depth-first, with one level per partition column, where index is the
     * current level. At the last level each subdirectory yields one ALTER statement built from the
     * accumulated directory names. For partitionCols [p1, p2] and directories /t/a/x and /t/a/y,
     * the names are [a, x] and [a, y] and the locations are /t/a/x and /t/a/y. Plain files are
     * skipped at every level.
     */
    private static void addPartitionRecursive(String schemaName, String tableName,
                                              List<String> partitionCols, String tableHdfsPath, Boolean isPartitionEncoded,
                                              List<String> partitionNames, List<String> addPartitionStmts, Map<String, Boolean> isPartitionColStringMap, int index) throws Exception {

        FileSystem fs = IngestionFileSystemUtil.getFileSystem(tableHdfsPath);

        if (index == partitionCols.size() - 1) {
            // final partition
            FileStatus[] listFiles = fs.listStatus(new Path(tableHdfsPath));
            for (FileStatus fileStatus : listFiles) {
                if (fileStatus.isDirectory()) {
                    String partitionName = fileStatus.getPath().getName();
                    // Each branch gets its own copy of the name list, so sibling directories never
                    // share or overwrite each other's prefixes.
                    List<String> newPartitionNames = new ArrayList<String>(partitionNames);
                    newPartitionNames.add(partitionName);
                    // mergePartitionPath ignores index and joins with "/", so the location is the
                    // parent path plus the directory name.
                    String partitionLoc = mergePartitionPath(tableHdfsPath, partitionName, index);
                    addPartitionStmts.add(PartitionUtils.getPartitionAlterStatements(schemaName, tableName, partitionLoc, partitionCols, newPartitionNames, isPartitionEncoded, isPartitionColStringMap));
                }
            }

        } else {
            FileStatus[] listFiles = fs.listStatus(new Path(tableHdfsPath));
            for (FileStatus fileStatus : listFiles) {
                String newPath = tableHdfsPath;
                if (fileStatus.isDirectory()) {
                    String partitionName = fileStatus.getPath().getName();
                    newPath = mergePartitionPath(newPath, partitionName, index);
                    List<String> newPartitionNames = new ArrayList<String>(partitionNames);
                    newPartitionNames.add(fileStatus.getPath().getName());
                    addPartitionRecursive(schemaName, tableName, partitionCols, newPath, isPartitionEncoded, newPartitionNames, addPartitionStmts, isPartitionColStringMap, index + 1);
                }
            }
        }
    }

    /**
     * Adds the single partition at partitionPath to an existing table and runs the statements
     * right away. First it flags partition columns of type string, date or timestamp, matching
     * them by name in typeInfo. With Impala, USE plus SQLStatementGenerator's incremental
     * statements are run; otherwise USE plus one PartitionUtils ALTER statement, and only when
     * partitionCols is non-empty.
     */
    public static void addHivePartition(String sourceID, String dbName, String tableName, Path partitionPath, String jobId, String jobType, FileSystem fs, TypeInfo typeInfo,
                                        boolean isEncodedPartition, List<String> partitionCols, List<String> primaryPartitionNames) throws IOException {

        if (IWConstants.cleanHiveTableNames) {
            tableName = HiveUtils.cleanHiveTableName(tableName);
        }
        List<String> partitionStmts = new ArrayList<>();
        // A standard Java object inspector is enough here, because only field names and types are
        // read.
        StructObjectInspector oip = (StructObjectInspector) TypeInfoUtils
                .getStandardJavaObjectInspectorFromTypeInfo(typeInfo);
        Map<String, Boolean> isPartitionColStringMap = new HashMap<>();
        List<StructField> fields = (List<StructField>) oip.getAllStructFieldRefs();

        if (!CollectionUtils.isEmpty(partitionCols)) {
            for (int i = 0; i < fields.size(); i++) {
                StructField structField = fields.get(i);
                String columnName = structField.getFieldName();
                if (isPartitionColumnNameExist(partitionCols, columnName)) {
                    Boolean isPartitionColStringOrDate = isPartitionColStringOrDate(structField);
                    isPartitionColStringMap.put(columnName, isPartitionColStringOrDate);
                }
            }
        }
        if (impalaSupport) {
            LOGGER.debug("Extracting partition " + partitionPath);
            partitionStmts.add("USE `" + dbName + "`");
            partitionStmts.addAll(SQLStatementGenerator.getIncrementalAddPartitionStatements(partitionPath, tableName, partitionCols, isPartitionColStringMap, isEncodedPartition));
            try {
                execStmts(jobId, jobType, partitionStmts);
            } catch (SQLException e) {
                // The SQLException is replaced by an IWException that names the partition
                // location.
                throw new IWException("Caught SQLException while adding partition statements for location " + partitionPath);
            }

        } else {
            try {
                LOGGER.debug("Extracting partition " + partitionPath);
                if (partitionCols.size() > 0) {
                    String partitionAlterStatements = PartitionUtils.getPartitionAlterStatements(null, tableName, partitionPath.toString(), partitionCols, primaryPartitionNames, isEncodedPartition, isPartitionColStringMap);
                    if (IWConstants.cleanHiveTableNames) {
                        tableName = IWUtil.replaceNonAlplaNumericChars(tableName, IWConstants.hive_table_replace_string);
                    }
                    partitionStmts.add("USE `" + dbName + "`");
                    partitionStmts.add(partitionAlterStatements);
                    execStmts(jobId, jobType, partitionStmts);
                }
            } catch (Exception e) {
                LOGGER.error("Error while extracting partitions under " + partitionPath + "\n"
                        + Throwables.getStackTraceAsString(e));
                // Any failure is logged with the path and rethrown through Throwables.propagate,
                // which wraps checked exceptions in RuntimeException.
                Throwables.propagate(e);
            }
        }
    }

    /**
     * Decodes the values in place when they are encoded, which changes the caller's array, then
     * compares them in order with each row of SHOW PARTITIONS. The row "a=1/b=x" becomes ["1",
     * "x"]. The connection always uses the CRAWL job type, whatever jobType is passed.
     */
    public static boolean partitionExists(String dbName, String tableName, String[] colVals, String jobId, String jobType, boolean isEncodedPartition) throws SQLException, IOException {
        boolean found = false;
        if (isEncodedPartition) {
            for (int i = 0; i < colVals.length; i++) {
                colVals[i] = IWHelper.decodePrimaryPartition(colVals[i]);
            }
        }

        if (IWConstants.cleanHiveTableNames) {
            tableName = HiveUtils.cleanHiveTableName(tableName);
        }

        // Try-with-resources closes the result set, the statement and the connection, in that
        // order, even when the loop breaks early.
        try (Connection con = getConnection(jobId, IWJob.JOB_TYPE.CRAWL.name(), dbName);
             Statement stmt = con.createStatement();
             ResultSet rs = stmt.executeQuery("show partitions `" + escapeIdentifier(tableName) + "`")) {
            while (rs.next()) {

                // Each SHOW PARTITIONS row holds one path-style text in the "partition" column,
                // with levels separated by "/" and each level written as key=value.
                String resultString = rs.getObject("partition").toString();
                String[] splitPartitions = resultString.split("/");
                String[] partitions = new String[splitPartitions.length];
                for (int i = 0; i < splitPartitions.length; i++) {
                    partitions[i] = splitPartitions[i].split("=")[1];
                }

                // Arrays.equals needs the same length and order, so a value list shorter than the
                // partition depth never matches.
                if (Arrays.equals(partitions, colVals)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Collects the text after the first "=" of each SHOW PARTITIONS row into a set, so duplicates
     * collapse; for a single-level row "p=5" the value stored is "5". The connection uses the
     * CRAWL job type.
     */
    public static Set<String> getPartitions(String dbName, String tableName, String jobId, String jobType) throws SQLException, IOException {

        Set<String> partitions = new HashSet<String>();
        try (Connection con = getConnection(jobId, IWJob.JOB_TYPE.CRAWL.name(), dbName);
             Statement stmt = con.createStatement();
             ResultSet rs = stmt.executeQuery("show partitions `" + escapeIdentifier(tableName) + "`")) {
            while (rs.next()) {

                String resultString = rs.getObject("partition").toString();
                partitions.add(resultString.split("=")[1]);
            }
        }
        return partitions;
    }

    public static String getHiveSchemaName(DBObject source) throws IOException {
        // A missing hive_schema field gives null and then a NullPointerException at toLowerCase;
        // the name is always returned lower-cased.
        String hive_schema = (String) source.get("hive_schema");
        return hive_schema.toLowerCase();
    }

    /**
     * @param entityObject - connector/pipeline object
     * @return hive schema from connector object
     */
    public static String getHiveSchemaNameFromConfig(DBObject entityObject)
            throws IOException {
        // Reads hive_schema from the nested ingestion_configuration document of the entity and
        // lower-cases it.
        String hive_schema = (String) ((DBObject) entityObject.get("ingestion_configuration")).get("hive_schema");
        return hive_schema.toLowerCase();
    }

    public static String getHiveSchemaName(String sourceId)
            throws IOException {
        // new ObjectId rejects a string that is not a valid ObjectId. A valid id with no matching
        // source document gives an IOException.
        DBObject source = store.getObjectById("sources", new ObjectId(sourceId));
        if (source == null)
            throw new IOException("Source for id " + sourceId + " does not exist");

        return getHiveSchemaName(source);
    }

    /**
     * Points the metastore URI at IWConstants.HIVE_METASTORE_URI when that is non-empty, logging
     * the value before and after. It reads the table and closes the client before the location is
     * used, and throws IOException if the storage descriptor has no location.
     */
    public static String getHiveTablePath(String hiveDBName, String hiveTableName) throws IOException,
            MetaException, NoSuchObjectException, TException {
        HiveConf hiveConf = new HiveConf();
        LOGGER.info("HiveConf URI Before: " + hiveConf.get(HiveConf.ConfVars.METASTOREURIS.varname));
        if (!StringUtils.isEmpty(IWConstants.HIVE_METASTORE_URI))
            hiveConf.set(HiveConf.ConfVars.METASTOREURIS.varname, IWConstants.HIVE_METASTORE_URI);

            LOGGER.info("HiveConf URI After: " + hiveConf.get(HiveConf.ConfVars.METASTOREURIS.varname));
        HiveMetaStoreClient metaStoreClient;
        if(hdp3Support) {
            metaStoreClient = Hdp3WritableUtils.getHiveMetaStoreClient(hiveConf);
        }
        else{
            metaStoreClient = new HiveMetaStoreClient(hiveConf);
        }
        Table dimHiveTable;
        try {
            dimHiveTable = metaStoreClient.getTable(hiveDBName,
                    hiveTableName);
        } finally {
            metaStoreClient.close();
        }
        String tablePath = dimHiveTable.getSd().getLocation();
        if (tablePath == null)
            throw new IOException("Could not get table Path for source table "
                    + hiveDBName + "." + hiveTableName);

        return tablePath;
    }

    /**
     * Despite the name, this returns the number of partitions the table has, not the number of
     * partition key columns. The limit of -1 asks the metastore for all of them.
     */
    public static int getNumberOfPartitionKeys(String hiveDBName, String hiveTableName) throws IOException,
            MetaException, NoSuchObjectException, TException {
        HiveConf hiveConf = new HiveConf();
        LOGGER.info("HiveConf URI Before: " + hiveConf.get(HiveConf.ConfVars.METASTOREURIS.varname));
        if (!StringUtils.isEmpty(IWConstants.HIVE_METASTORE_URI))
            hiveConf.set(HiveConf.ConfVars.METASTOREURIS.varname, IWConstants.HIVE_METASTORE_URI);

        LOGGER.info("HiveConf URI After: " + hiveConf.get(HiveConf.ConfVars.METASTOREURIS.varname));
        HiveMetaStoreClient metaStoreClient;
        if(hdp3Support) {
            metaStoreClient = Hdp3WritableUtils.getHiveMetaStoreClient(hiveConf);
        }
        else{
            metaStoreClient = new HiveMetaStoreClient(hiveConf);
        }
        List<Partition> partitionList = null;
        try {
            // The whole partition list is loaded only to be counted, so very large tables pull
            // every Partition object over the client.
            partitionList = metaStoreClient.listPartitions(hiveDBName, hiveTableName, (short) -1);
        } finally {
            metaStoreClient.close();
        }
        return partitionList.size();
    }

    public static List<String> getPartitionInfo(String hiveDBName, String hiveTableName) throws IOException,
            MetaException, NoSuchObjectException, TException {
        HiveConf hiveConf = new HiveConf();
        LOGGER.info("HiveConf URI Before: " + hiveConf.get(HiveConf.ConfVars.METASTOREURIS.varname));
        if (!StringUtils.isEmpty(IWConstants.HIVE_METASTORE_URI))
            hiveConf.set(HiveConf.ConfVars.METASTOREURIS.varname, IWConstants.HIVE_METASTORE_URI);

        LOGGER.info("HiveConf URI After: " + hiveConf.get(HiveConf.ConfVars.METASTOREURIS.varname));
        HiveMetaStoreClient metaStoreClient;
        if(hdp3Support) {
            metaStoreClient = Hdp3WritableUtils.getHiveMetaStoreClient(hiveConf);
        }
        else{
            metaStoreClient = new HiveMetaStoreClient(hiveConf);
        }
        List<String> partitionlist;
        try {
            // Returns at most 10000 partition names, each in the metastore's path form such as
            // "p1=a/p2=b".
            partitionlist = metaStoreClient.listPartitionNames(hiveDBName, hiveTableName, (short) 10000);
        } finally {
            metaStoreClient.close();
        }
        return partitionlist;

    }

    public static boolean createUnionView(String viewName, String schemaName,
                                          String table1Name, String table2Name, String jobId, String jobType)
            throws SQLException {
        // Defaults dropAndCreate to false, so an existing view is kept.
        return createUnionView(viewName, schemaName, table1Name, table2Name, jobId, jobType, false);
    }


    /**
     * Runs USE, an optional DROP VIEW, and CREATE VIEW over select * from the first table union
     * all select * from the second. The two tables therefore need union-compatible columns.
     * Failures are logged with the statements rather than thrown, and the result is true on both
     * paths.
     */
    public static boolean createUnionView(String viewName, String schemaName,
                                          String table1Name, String table2Name, String jobId, String jobType, boolean dropAndCreate)
            throws SQLException {
        List<String> stmts = new ArrayList<String>();
        try {
            stmts.add("use `" + schemaName + "`");
            String ifNotExists = "";
            if (dropAndCreate) {
                stmts.add("DROP VIEW IF EXISTS `" + viewName + "`");
            } else {
                ifNotExists = " IF NOT EXISTS ";
            }

            stmts.add("CREATE VIEW" + ifNotExists + " `" + viewName + "` AS select * from `" + table1Name + "` union all select * from `" + table2Name
                    + "`");
            execStmts(jobId, jobType, stmts);
        } catch (Exception ex) {
            LOGGER
                    .error("Full vw creation failed "
                            + ex.getMessage());

            LOGGER.error("Please execute the following queries manually if required ");
            for (String stmt : stmts) {
                LOGGER.error(stmt);
            }

        }

        return true;
    }


    /**
     * CREATE DATABASE, when enabled, runs before USE so that USE cannot fail on a missing
     * database. The table name is cleaned first, so the dropped name matches the one creation
     * used.
     */
    public static void dropTable(String hiveSchemaName, String tableName, String jobId, String jobType) {
        List<String> stmts = new ArrayList<>();

        if (IWConstants.CREATE_DROP_TARGET_SCHEMA) {
            stmts.add("CREATE DATABASE IF NOT EXISTS `" + hiveSchemaName + "`");
        } else {
            LOGGER.warn("CREATE_DROP_TARGET_SCHEMA is disabled, skipping CREATE DATABASE statement...");
        }

        stmts.add("USE `" + hiveSchemaName + "`");
        if (IWConstants.cleanHiveTableNames) {
            tableName = IWUtil.replaceNonAlplaNumericChars(tableName, IWConstants.hive_table_replace_string);
        }
        stmts.add("DROP TABLE IF EXISTS `" + tableName + "`");
        try {
            // A SQLException from execStmts is wrapped in IWException; execStmts already logged
            // it.
            execStmts(jobId, jobType, stmts);
        } catch (SQLException e) {
            throw new IWException(e);
        }
    }

    /**
     * Drops by a fully qualified, escaped name, so no USE is needed. entity is placed into the SQL
     * as the keyword, TABLE or VIEW from the public wrappers.
     */
    private static void dropEntityIfExists(String hiveSchemaName, String hiveTableName, String jobId, String jobType, String entity) {
        List<String> stmts = new ArrayList<>();
        stmts.add("DROP " + entity + " IF EXISTS `" + escapeIdentifier(hiveSchemaName) + "`.`" + escapeIdentifier(hiveTableName) + "`");
        try {
            execStmts(jobId, jobType, stmts);
        } catch (SQLException e) {
            throw new IWException(e);
        }
    }

    public static void dropTableIfExists(String hiveSchemaName, String hiveTableName, String jobId, String jobType) {
        dropEntityIfExists(hiveSchemaName, hiveTableName, jobId, jobType, "TABLE");
    }

    public static void dropViewIfExists(String hiveSchemaName, String hiveTableName, String jobId, String jobType) {
        dropEntityIfExists(hiveSchemaName, hiveTableName, jobId, jobType, "VIEW");
    }

    private static String getSanitizedTableName(String tableName) {
        if (IWConstants.cleanHiveTableNames) {
            tableName = IWUtil.replaceNonAlplaNumericChars(tableName, IWConstants.hive_table_replace_string);
        }
        return tableName;
    }

    /**
     * Doubles each backtick so the text can sit inside backtick quotes: a`b becomes a``b. A null
     * input returns null, which string concatenation then writes as "null".
     */
    private static String escapeIdentifier(String identifier) {
        return identifier == null ? null : identifier.replace("`", "``");
    }

    private static String escapeStringLiteral(String value) {
        // Backslashes are doubled before quotes are escaped. Reversing the order would turn the \'
        // added for it's into \\', which would end the literal early. For example, it's becomes
        // it\'s, and a\b becomes a\\b.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * These session SETs are placed at the head of every CREATE statement list that uses them.
     * Impala support adds the two settings that let Hive read input from nested subdirectories.
     */
    static List<String> getHivePropertiesStatements() {
        List<String> stmts = Lists.newArrayList();
        if (IWConstants.SUPPORT_RESERVED_KEYWORDS)
            stmts.add("set hive.support.sql11.reserved.keywords =false");

        if (impalaSupport) {
            stmts.add("set hive.mapred.supports.subdirectories=TRUE");
            stmts.add("set mapred.input.dir.recursive=TRUE");
        }

        return stmts;
    }

    /**
     * With partitions and Impala, both the primary columns and the secondary column appear; with
     * partitions and no Impala, only the primary columns. Without partitions, Impala gives
     * PARTITIONED BY (`ziw_sec_p` string), and no Impala gives an empty string, so the DDL has no
     * partition clause.
     */
    static String getPartitionClause(String primaryPartitionColWithType,
                                     String secondaryPartitionColWithType, boolean hasPartitions) {
        String partitionStatement = "";

        if (hasPartitions) {
            if (impalaSupport) {
                partitionStatement = String.format("PARTITIONED BY (%s, %s)\n", primaryPartitionColWithType,
                        secondaryPartitionColWithType);
            } else {
                partitionStatement = String.format("PARTITIONED BY (%s)\n", primaryPartitionColWithType);
            }
        } else {
            if (impalaSupport) {
                partitionStatement = String.format("PARTITIONED BY (%s)\n", secondaryPartitionColWithType);
            }
        }

        return partitionStatement;
    }

    public static String getMSCKRepairStatement(String tableName) {
        // The flag is read from configuration on every call. Any value other than "true" (ignoring
        // case), including the default, gives an empty string.
        boolean useMsck = Boolean.parseBoolean(IWConf.getConfig().getString("use_msck_for_partitions", "false"));
        String sqlStatement = "";
        if (useMsck) {
            sqlStatement = "MSCK REPAIR TABLE `" + escapeIdentifier(tableName) + "`";
        }
        return sqlStatement;
    }

    /**
     * Renames a table within the same schema; see renameHiveEntity.
     */
    public static void renameTable(String hiveSchema, String currentName, String newName, String jobId, String jobType)
            throws SQLException {

        renameHiveEntity(hiveSchema, currentName, newName, jobId, jobType, "TABLE");
    }

    /**
     * Renames a view within the same schema; see renameHiveEntity.
     */
    public static void renameView(String hiveSchema, String currentName, String newName, String jobId, String jobType)
            throws SQLException {

        renameHiveEntity(hiveSchema, currentName, newName, jobId, jobType, "VIEW");
    }

    @VisibleForTesting
    static void renameHiveEntity(String hiveSchema, String currentName, String newName, String jobId, String jobType, String entity) throws SQLException {
        // Both names are qualified with the same schema, so the rename never moves the entity to
        // another database. For schema "s", old name "a" and new name "b" the SQL is ALTER TABLE
        // `s`.`a` RENAME TO `s`.`b`.
        String sql = "ALTER " + entity + " `" + escapeIdentifier(hiveSchema) + "`.`" + escapeIdentifier(currentName) + "` RENAME TO `" + escapeIdentifier(hiveSchema) + "`.`" + escapeIdentifier(newName) + "`";
        try {
            execStmts(jobId, jobType, Arrays.asList(sql));
        } catch (SQLException ex) {
            String message = ex.getMessage();
            // An error whose message contains "Table not found" is logged at info and treated as
            // nothing to rename; every other SQLException is rethrown.
            if (!message.contains("Table not found"))
                throw ex;
            else
                LOGGER.info(message);
        }
    }

    /**
     * True only for the exact string, date and timestamp type infos, so char, varchar and numeric
     * partition columns return false.
     */
    private static boolean isPartitionColStringOrDate(
            StructField structField) {
        return TypeInfoUtils.getTypeInfoFromObjectInspector(structField.getFieldObjectInspector()).equals(TypeInfoFactory.stringTypeInfo)
                || TypeInfoUtils.getTypeInfoFromObjectInspector(structField.getFieldObjectInspector()).equals(TypeInfoFactory.dateTypeInfo)
                || TypeInfoUtils.getTypeInfoFromObjectInspector(structField.getFieldObjectInspector()).equals(TypeInfoFactory.timestampTypeInfo);
    }

    /**
     * index is unused; the result is just pathSoFar and partitionName joined by "/".
     */
    private static String mergePartitionPath(String pathSoFar, String partitionName, int index) {
        return pathSoFar + "/" + partitionName;
    }

    /**
     * Builds the view statements and runs them on one connection. Any exception is logged and
     * turned into false, so callers must check the result.
     */
    public static boolean createRealtimeView(String schemaName, String viewName,
                                             String fullLoadTableName, String cdcTableName, TypeInfo hiveSchema, String storageFormat,
                                             String comparisionColumnName, boolean isFullLoadSyncTypeTable, boolean dropAndCreate, String jobId, String jobType) {
        try {
            List<String> statements = HiveUtils.getCreateRealtimeViewStatements(schemaName, viewName, fullLoadTableName,
                    cdcTableName, hiveSchema, storageFormat, comparisionColumnName, isFullLoadSyncTypeTable, dropAndCreate);
            HiveUtils.execStmts(jobId, jobType, statements);
        } catch (Exception e) {
            LOGGER.error("Could not create realtime view table", e);
            return false;
        }
        return true;
    }

    /**
     * Uses USE and leaves the table names unqualified, with no water-mark filter.
     * readHistoryFromView is false, so rows whose newest version is marked deleted are left out of
     * the view. Without dropAndCreate, CREATE VIEW IF NOT EXISTS keeps an existing view.
     */
    public static List<String> getCreateRealtimeViewStatements(
            String schemaName, String viewName, String fullLoadTableName,
            String cdcTableName, TypeInfo hiveSchema, String storageFormat,
            String comparisionColumnName, boolean isFullLoadSyncTypeTable, boolean dropAndCreate) {

        List<String> stmts = new ArrayList<String>();
        stmts.add("USE `" + schemaName + "`");
        String ifNotExists = "";
        if (dropAndCreate) {
            stmts.add("DROP VIEW IF EXISTS `" + viewName + "`");
        } else {
            ifNotExists = " IF NOT EXISTS ";
        }
        StringBuilder sb = new StringBuilder("CREATE VIEW" + ifNotExists + " `" + viewName + "` AS ");
        stmts.add(sb.append(getRealtimeViewSelectStatement(fullLoadTableName, cdcTableName, null, comparisionColumnName, hiveSchema, storageFormat
                , null, null, null, false, isFullLoadSyncTypeTable, false)).toString());
        return stmts;
    }

    /**
     * Full-load sync tables read only the full-load table through the water-mark filter. Other
     * tables merge the full-load and CDC tables and keep the newest version of each row.
     */
    public static String getRealtimeViewSelectStatement(String fullLoadTableName,
                                                        String cdcTableName, String hiveSchemaName, String comparisionColumnName,
                                                        TypeInfo hiveSchema, String storageFormat, String filterColumnName, String highWaterMark, String lowWaterMark, boolean isStringFilter,
                                                        boolean isFullLoadSyncTypeTable, boolean readHistoryFromView) {

        if (isFullLoadSyncTypeTable) {
            return getRealtimeViewSelectStatementForFullLoadSyncTypeTable(fullLoadTableName,
                    hiveSchemaName, filterColumnName, highWaterMark, lowWaterMark, isStringFilter);
        } else {
            return getRealtimeViewSelectStatementForNonFullLoadTable(fullLoadTableName,
                    cdcTableName, hiveSchemaName, comparisionColumnName, hiveSchema, storageFormat
                    , filterColumnName, highWaterMark, lowWaterMark, isStringFilter, readHistoryFromView);
        }

    }


    /**
     * Returns only a FROM ... WHERE fragment, with no SELECT list, over `schema`.`history_<table>`
     * filtered to rows whose ZIW_IS_DELETED is 'true'. For schema s and table t it gives " FROM
     * `s`.`history_t`  WHERE `ZIW_IS_DELETED`='true' ".
     */
    public static String getDeletedRecordsFromHistoryViewStatement(String schemaName, String tableName) {
        StringBuilder builder = new StringBuilder();
        builder.append(" FROM ").append(" `").append(schemaName).append("`.`").
                append("history_").append(tableName).append("` ").append(" WHERE `ZIW_IS_DELETED`='true' ");

        return builder.toString();
    }

    public static String getRealtimeViewSelectStatementForNonFullLoadTable(
            String fullLoadTableName, String cdcTableName,
            String hiveSchemaName, String comparisionColumnName,
            TypeInfo hiveSchema, String storageFormat,
            String filterColumnName, String highWaterMark, String lowWaterMark, boolean isStringFilter, boolean readHistoryFromView) {

        FormatUtils formatUtils = FormatUtilsFactory.getFormatUtil(storageFormat);

        // Only the schema's columns are projected at the outer level, so the helper ZIW_ROW_NUM
        // column never reaches the result.
        List<String> columnList = formatUtils.getColumnListFromTypeInfo(hiveSchema);
        // The same filter text is applied to both the full-load table and the CDC table inside the
        // union.
        String whereCondition = getWhereClause(filterColumnName, highWaterMark, lowWaterMark, isStringFilter);

        StringBuilder sb = new StringBuilder();

        sb.append("SELECT ");
        for (int i = 0; i < columnList.size(); i++) {
            String columnName = columnList.get(i);
            if (i > 0)
                sb.append(",");
            sb.append("`" + columnName + "`");
        }
        // Rows are numbered within each ZIW_ROW_ID by the comparison column, descending, and the
        // outer filter keeps number 1, the newest version of each row. With columns [a, b], tables
        // f and c and comparison column u, the SQL reads SELECT `a`,`b` FROM (SELECT ZIW_T1.*,
        // ROW_NUMBER()OVER (PARTITION BY ZIW_T1.`ZIW_ROW_ID` ORDER BY ZIW_T1.`u` DESC) AS
        // ZIW_ROW_NUM FROM(SELECT * FROM `f` UNION ALL SELECT * FROM `c` ) ZIW_T1 ) ZIW_T2 WHERE
        // ZIW_ROW_NUM = 1.
        sb.append(" FROM (SELECT ZIW_T1.*, ROW_NUMBER()OVER (PARTITION BY ZIW_T1.`");
        sb.append("ZIW_ROW_ID");
        sb.append("` ORDER BY ZIW_T1.`");
        sb.append(comparisionColumnName);
        sb.append("` DESC) AS ZIW_ROW_NUM FROM(");
        sb.append("SELECT * FROM `");
        // With a null schema name the tables are unqualified and resolve in the session's current
        // database.
        if (hiveSchemaName != null)
            sb.append(hiveSchemaName).append("`.`");
        sb.append(fullLoadTableName);
        sb.append("` ");
        sb.append(whereCondition.toString())
                .append(" UNION ALL SELECT * FROM `");
        if (hiveSchemaName != null)
            sb.append(hiveSchemaName).append("`.`");
        sb.append(cdcTableName);
        sb.append("`");
        sb.append(whereCondition.toString()).append(" ) ZIW_T1 ) ZIW_T2 WHERE ZIW_ROW_NUM = 1");

        // Unless history is read, rows whose newest version has ZIW_IS_DELETED 'false' are kept,
        // so deleted rows disappear from the view.
        if (!readHistoryFromView)
            sb.append(" AND ZIW_IS_DELETED = 'false'");

        return sb.toString();
    }

    /**
     * Builds a half-open range (low, high]: the high mark is inclusive and the low mark exclusive.
     * For column u, high 10 and low 5 it gives " WHERE `u` <= 10 AND `u` > 5". String filters
     * quote and escape both marks. A null column gives an empty string.
     */
    private static String getWhereClause(
            String filterColumnName, String highWaterMark,
            String lowWaterMark, boolean isStringFilter) {
        StringBuilder whereCondition = new StringBuilder("");

        if (filterColumnName != null) {
            whereCondition.append(" WHERE ");
            if (highWaterMark != null) {
                whereCondition.append("`").append(escapeIdentifier(filterColumnName)).append("`");
                whereCondition.append(" <= ");
                if (isStringFilter)
                    whereCondition.append("'");
                whereCondition.append(isStringFilter ? escapeStringLiteral(highWaterMark) : highWaterMark);
                if (isStringFilter)
                    whereCondition.append("'");
            }
            if (highWaterMark != null && lowWaterMark != null)
                whereCondition.append(" AND ");
            if (lowWaterMark != null) {
                whereCondition.append("`").append(escapeIdentifier(filterColumnName)).append("`");
                whereCondition.append(" > ");
                if (isStringFilter)
                    whereCondition.append("'");
                whereCondition.append(isStringFilter ? escapeStringLiteral(lowWaterMark) : lowWaterMark);
                if (isStringFilter)
                    whereCondition.append("'");
            }
        }

        return whereCondition.toString();
    }


    public static String getRealtimeViewSelectStatementForFullLoadSyncTypeTable(
            String fullLoadTableName, String hiveSchemaName, String filterColumnName, String highWaterMark, String lowWaterMark, boolean isStringFilter) {


        // Selects every column of the full-load table, optionally schema-qualified, with the same
        // water-mark range as getWhereClause.
        StringBuilder sb = new StringBuilder(" SELECT * FROM `");
        if (hiveSchemaName != null)
            sb.append(hiveSchemaName).append("`.`");
        sb.append(fullLoadTableName).append("` ").append(getWhereClause(filterColumnName, highWaterMark, lowWaterMark, isStringFilter));

        return sb.toString();
    }

    /**
     * Connects to the metastore at thriftURI and returns a JSON array with one {name,
     * tables:[{name}]} entry per database. Extra settings come as ";"-separated key=value pairs; a
     * pair that does not split into exactly two parts, such as "a=b=c", is ignored.
     */
    public static JSONArray getListofSchemasandTables(String thriftURI, String secureClusterProps) throws Exception {
        HiveConf hiveConf = new HiveConf();
        hiveConf.setVar(HiveConf.ConfVars.METASTOREURIS, thriftURI);
        if (AuthenticationUtil.isSSLEnabled()) {
            hiveConf.setVar(HiveConf.ConfVars.HIVE_SERVER2_USE_SSL, "true");
        }
        System.out.println("properties : " + secureClusterProps);
        if (StringUtils.isNotEmpty(secureClusterProps)) {
            String[] extraParams = secureClusterProps.split(";");
            for (String extraParam : extraParams) {
                String[] keyValuePair = extraParam.split("=");
                if (keyValuePair.length == 2) {
                    String key = keyValuePair[0];
                    String value = keyValuePair[1];
                    if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
                        hiveConf.set(key.trim(), value.trim());
                    }
                }
            }
        }

        System.out.println(hiveConf);
        // With useSubjectCredsOnly set to false, the JGSS layer may obtain Kerberos credentials
        // from sources other than the current Subject, such as the ticket cache.
        System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
        JSONObject jsonObject = new JSONObject();
        JSONArray schemaToTablesList = new JSONArray();

        HiveMetaStoreClient metaStoreClient;
        if(hdp3Support) {
            metaStoreClient = Hdp3WritableUtils.getHiveMetaStoreClient(hiveConf);
        }
        else{
            metaStoreClient = new HiveMetaStoreClient(hiveConf);
        }
        // One getAllTables call is made per database, so the call count grows with the number of
        // databases.
        List<String> schemaNames = metaStoreClient.getAllDatabases();
        for (String schema : schemaNames) {
            JSONObject schemaObject = new JSONObject();
            schemaObject.put("name", schema);

            List<String> tableNamesinSchema = metaStoreClient.getAllTables(schema);
            JSONArray tablesArray = new JSONArray();
            for (String tableName : tableNamesinSchema) {
                JSONObject tableObject = new JSONObject();
                tableObject.put("name", tableName);

                tablesArray.add(tableObject);
            }
            schemaObject.put("tables", tablesArray);

            schemaToTablesList.add(schemaObject);
        }

        // The client is closed only after all databases have been listed; an exception thrown
        // earlier leaves this line unreached.
        metaStoreClient.close();
        return schemaToTablesList;
    }

    /**
     * Applies the current job's queue to this session. It looks for the key
     * mapreduce.job.queuename in the job's MRJobProperties list and, when a non-blank value is
     * found, issues a SET matching the engine. Without a job object, or without that key, the
     * connection is left unchanged. Any failure becomes IWException.
     */
    public static void setHiveQueueName(Connection conn) {
        try {
            DBObject jobObject = IngestionGlobalParams.getJobObject();
            if (jobObject != null) {
                String queueName = "";
                BasicDBObject jobConfigs = (BasicDBObject) jobObject.get("jobConfiguration");
                if (jobConfigs != null && jobConfigs.containsField("MRJobProperties")) {
                    BasicDBList mrJobConfig = (BasicDBList) jobConfigs.get("MRJobProperties");
                    if (mrJobConfig != null && !mrJobConfig.isEmpty()) {
                        LOGGER.debug("Got job level MR config list: " + mrJobConfig.toString());
                        for (Object kvPair : mrJobConfig) {
                            String key = ((BasicDBObject) kvPair).getString("key");
                            String value = ((BasicDBObject) kvPair).getString("value");
                            // Every entry is checked, and each non-empty match overwrites
                            // queueName, so the last match in the list wins.
                            if (key != null && !key.isEmpty() && value != null && !value.isEmpty() && key.equals("mapreduce.job.queuename")) {
                                queueName = value;
                            }
                        }
                    }
                }
                if (!StringUtils.isBlank(queueName)) {
                    // The "mr" engine sets mapred.job.queue.name and "tez" sets tez.queue.name,
                    // compared ignoring case. Any other named engine gets no queue SET.
                    if (!StringUtils.isBlank(IWConstants.hiveEngine)) {
                        String hiveEngine = IWConstants.hiveEngine;
                        if (hiveEngine.equalsIgnoreCase("mr")) {
                            try (PreparedStatement ps = conn.prepareStatement("set mapred.job.queue.name=" + queueName)) {
                                ps.execute();
                            }
                        } else if (hiveEngine.equalsIgnoreCase("tez")) {
                            try (PreparedStatement ps = conn.prepareStatement("set tez.queue.name=" + queueName)) {
                                ps.execute();
                            }
                        }
                    } else {
                        // With no engine configured, the Tez queue property is set.
                        try (PreparedStatement ps = conn.prepareStatement("set tez.queue.name=" + queueName)) {
                            ps.execute();
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IWException(e);
        }
    }
}
