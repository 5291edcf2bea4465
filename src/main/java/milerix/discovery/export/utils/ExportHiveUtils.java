/*
 * Builds and runs the Hive statements that stage a source table for export and that dump staged
 * data to delimited text. Each staging method optionally drops the temp table, then creates it as
 * an ORC table at a given location. The SELECT comes from one of two private builders, and the
 * method appends a WHERE clause bounding a timestamp column; HiveUtils runs the statements in list
 * order. The TDCH builder converts some column types, while the plain builder copies columns and
 * may add derived expressions. hiveDumpToCSV writes chosen columns of a table into an HDFS
 * directory with a given field separator.
 */
package milerix.discovery.export.utils;

import com.google.common.base.Throwables;

import milerix.discovery.export.DestinationColumn;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.hadoop.hdfs.HDFSUtils;
import milerix.tools.hive.HiveUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportHiveUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExportHiveUtils.class.getName());

    /**
     * Stages only rows whose timestamp column is at or before currentMaxTimestamp, with no lower
     * bound, using the TDCH conversions. Both sides go through unix_timestamp, so the comparison
     * is in whole seconds. A null dropAndCreate throws NullPointerException on unboxing, and
     * without the drop, CREATE TABLE fails if the temp table already exists. Any SQLException is
     * logged with its stack trace and rethrown unchanged.
     */
    public static void createDuplicateHiveTableWithTDCHCastAndTimestamp(String schema, String tableName,
                                                                        String tempTableName, List<DestinationColumn> destinationColumnList, String storageLocation,
                                                                        Boolean dropAndCreate, String timestampColumnName, Timestamp currentMaxTimestamp,
                                                                        String jobId, String jobType) throws SQLException {
        try {
            List<String> statementList = new ArrayList<>();
            if(dropAndCreate) {
                statementList.add("DROP TABLE IF EXISTS `" + schema + "`.`" + tempTableName + "`");
            }
            StringBuilder sb = getCreateStagingTableStatementWithTDCHCast(schema, tableName,
                    tempTableName, destinationColumnList, storageLocation);
            // The builder's text ends at the FROM clause, so the filter is appended straight after
            // it.
            sb.append(" where ");
            sb.append("  unix_timestamp(");
            sb.append(" `").append(timestampColumnName).append("`");
            sb.append(" , 'yyyy-MM-dd HH:mm:ss')");
            sb.append(" <= unix_timestamp('");
            sb.append(currentMaxTimestamp);
            sb.append("' , 'yyyy-MM-dd HH:mm:ss')");

            statementList.add(sb.toString());
            HiveUtils.execUpdateStmts(jobId, jobType, statementList);
        } catch (SQLException e) {
            LOGGER.error(Throwables.getStackTraceAsString(e));
            throw e;
        }
    }

    /**
     * Stages rows in the window from lastExportedTimestamp to currentMaxTimestamp, inclusive at
     * both ends and compared in whole seconds through unix_timestamp, so a row exactly at
     * lastExportedTimestamp is included. Columns are copied without type conversion, and
     * derivedColumns may add computed columns. The DROP, when requested, runs before the CREATE in
     * the same batch.
     */
    public static void createDuplicateHiveTableWithTimestamp(String schema, String tableName, String tempTableName,
                                                             List<DestinationColumn> destinationColumnList, String storageLocation,
                                                             Boolean dropAndCreate, String timestampColumnName, Timestamp lastExportedTimestamp,
                                                             Timestamp currentMaxTimestamp, String jobId, String jobType, Map<String,String> derivedColumns) throws SQLException {
        try {
            List<String> statementList = new ArrayList<>();
            if(dropAndCreate) {
                statementList.add("DROP TABLE IF EXISTS `" + schema + "`.`" + tempTableName + "`");
            }
            StringBuilder sb;
            sb = getCreateStagingTableStatement(schema, tableName, tempTableName,
                    destinationColumnList, storageLocation, derivedColumns);
            sb.append(" where ");
            sb.append("  unix_timestamp(");
            sb.append(" `").append(timestampColumnName).append("`");
            sb.append(" , 'yyyy-MM-dd HH:mm:ss')");
            sb.append(" >= unix_timestamp('");
            sb.append(lastExportedTimestamp);
            sb.append("' , 'yyyy-MM-dd HH:mm:ss')");
            sb.append(" AND ");
            sb.append("  unix_timestamp(");
            sb.append(" `").append(timestampColumnName).append("`");
            sb.append(" , 'yyyy-MM-dd HH:mm:ss')");
            sb.append(" <= unix_timestamp('");
            sb.append(currentMaxTimestamp);
            sb.append("' , 'yyyy-MM-dd HH:mm:ss')");

            statementList.add(sb.toString());
            HiveUtils.execUpdateStmts(jobId, jobType, statementList);
        } catch (SQLException e) {
            LOGGER.error(Throwables.getStackTraceAsString(e));
            throw e;
        }
    }


    /**
     * Writes the chosen columns of the staged table into dataDirPath as delimited text, replacing
     * what the directory held, with NULL written as an empty field. Returns true whenever it
     * returns normally; a SQLException from Hive is wrapped in IWException.
     */
    public static boolean hiveDumpToCSV(String hiveSchema, List<String> columnList, String tempHiveTableName,
                                        String dataDirPath, String fieldSeparator, String jobId, String jobType,
                                        String filterColumnName, Timestamp filterColumnValue) throws IOException {
        boolean status = true;
        StringBuilder hiveDumpQuery = new StringBuilder();
        LOGGER.info("Exporting hive table data to CSV file");
        HDFSUtils.mkdirs(dataDirPath);
        // Column names are joined inside backticks in list order, so [id, name] gives SELECT
        // `id`,`name` FROM `schema`.`table`.
        hiveDumpQuery.append(" INSERT OVERWRITE DIRECTORY ")
                .append("'" + dataDirPath + "'")
                .append(" ROW FORMAT DELIMITED ")
                .append(" FIELDS TERMINATED BY ").
                append("'" + fieldSeparator + "'").
                append(" NULL DEFINED AS '' ")
                .append(" SELECT `" + StringUtils.join(columnList, "`,`") + "` FROM  `"
                        + hiveSchema + "`.`" + tempHiveTableName + "`");
        // The filter is added only when both the column name and its value are given; otherwise
        // every row is dumped.
        if(filterColumnName!=null && filterColumnValue!=null) {
            hiveDumpQuery.append(" where ");
            hiveDumpQuery.append("  unix_timestamp(");
            hiveDumpQuery.append(" `").append(filterColumnName).append("`");
            hiveDumpQuery.append(" , 'yyyy-MM-dd HH:mm:ss')");
            //will apply just > check for update but for all other cases >= check will be applied
            if (filterColumnName.equalsIgnoreCase("ZIW_UPDATED_TIMESTAMP"))
                hiveDumpQuery.append(" > unix_timestamp('");
            else
                hiveDumpQuery.append(" >= unix_timestamp('");
            hiveDumpQuery.append(filterColumnValue);
            hiveDumpQuery.append("' , 'yyyy-MM-dd HH:mm:ss')");
        }


        List<String> stmts = new ArrayList<>();
        stmts.add(hiveDumpQuery.toString());
        try {
            HiveUtils.execStmts(jobId, jobType, stmts);
        } catch (SQLException  e) {
            LOGGER.info("Error while exporting hive table data to CSV file");
            throw new IWException(e);
        }
        return status;
    }





    /**
     * Same inclusive window as the plain overload, compared in whole seconds, but the SELECT comes
     * from the TDCH builder, so DATE, DECIMAL, VARCHAR, CHAR, BINARY and BOOLEAN columns are
     * converted. It differs from the upper-bound-only overload by its extra lastExportedTimestamp
     * parameter and its primitive dropAndCreate.
     */
    public static void createDuplicateHiveTableWithTDCHCastAndTimestamp(String schema, String tableName, String tempTableName,
                                                                        List<DestinationColumn> destinationColumnList, String storageLocation, boolean dropAndCreate,
                                                                        String timestampColumnName, Timestamp lastExportedTimestamp, Timestamp currentMaxTimestamp,
                                                                        String jobId, String jobType) throws SQLException {
        try {
            List<String> statementList = new ArrayList<>();
            if(dropAndCreate)
                statementList.add("DROP TABLE IF EXISTS `" + schema + "`.`" + tempTableName + "`");
            StringBuilder sb;
            sb = getCreateStagingTableStatementWithTDCHCast(schema, tableName,
                    tempTableName, destinationColumnList, storageLocation);
            sb.append(" where ");
            sb.append("  unix_timestamp(");
            sb.append(" `").append(timestampColumnName).append("`");
            sb.append(" , 'yyyy-MM-dd HH:mm:ss')");
            sb.append(" >= unix_timestamp('");
            sb.append(lastExportedTimestamp);
            sb.append("' , 'yyyy-MM-dd HH:mm:ss')");
            sb.append(" AND ");
            sb.append("  unix_timestamp(");
            sb.append(" `").append(timestampColumnName).append("`");
            sb.append(" , 'yyyy-MM-dd HH:mm:ss')");
            sb.append(" <= unix_timestamp('");
            sb.append(currentMaxTimestamp);
            sb.append("' , 'yyyy-MM-dd HH:mm:ss')");

            statementList.add(sb.toString());
            HiveUtils.execUpdateStmts(jobId, jobType, statementList);
        } catch (SQLException e) {
            LOGGER.error(Throwables.getStackTraceAsString(e));
            throw e;
        }
    }


    /**
     * Returns CREATE TABLE ... STORED AS ORC LOCATION ... AS select ... from `schema`.`tableName`
     * with no WHERE, so callers append their filter. Columns keep list order and are separated by
     * " , ", with a space after each.
     */
    private static StringBuilder getCreateStagingTableStatementWithTDCHCast(String schema, String tableName,
                                                                            String tempTableName, List<DestinationColumn> destinationColumnList,
                                                                            String storageLocation) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE `").append(schema).append("`.`").
                append(tempTableName).append("`").append(" STORED AS ORC LOCATION '").append(storageLocation).append("'").
                append(" AS select ");
        boolean isFirstColumn = true;
        for (int i = 0; i < destinationColumnList.size(); i++ ) {
            DestinationColumn column = destinationColumnList.get(i);
            String type = column.getType();
            String columnName = column.getName();
            String destColumnName = column.getDestinationName();
            if (!isFirstColumn)
                sb.append(" , ");
            // DATE, DECIMAL, VARCHAR and CHAR become strings, BINARY becomes its hex text, and
            // BOOLEAN becomes tinyint, so true is 1. These converted columns are always aliased to
            // the destination name, even when it equals the source name. Types match
            // case-insensitively, and a null type throws NullPointerException. Example: (flag,
            // BOOLEAN, is_flag) gives cast(`flag` as tinyint) as `is_flag`.
            if (type.equalsIgnoreCase("DATE") || type.equalsIgnoreCase("DECIMAL") || type.equalsIgnoreCase("VARCHAR")
                    || type.equalsIgnoreCase("CHAR")) {
                sb.append("cast(`").append(columnName).append("` as string) as `").append(destColumnName).append("`");
            } else if (type.equalsIgnoreCase("BINARY")) {
                sb.append("hex(`").append(columnName).append("`) as `").append(destColumnName).append("`");
            } else if(type.equalsIgnoreCase("BOOLEAN")) {
                sb.append("cast(`").append(columnName).append("` as tinyint) as `")
                        .append(destColumnName).append("`");
            } else if (Objects.equals(columnName, destColumnName)) {
                sb.append("`").append(columnName).append("`");
            } else {
                sb.append("`").append(columnName).append("`")
                        .append(" as `").append(destColumnName).append("`");
            }
            isFirstColumn = false;
            sb.append(" ");

        }
        sb.append("from `").append(schema).append("`.`").
                append(tableName).append("`");
        return sb;
    }

    /**
     * Same statement shape as the TDCH builder, but every column is copied without conversion and
     * renamed only when its destination name differs.
     */
    private static StringBuilder getCreateStagingTableStatement(String schema, String tableName,
                                                                String tempTableName, List<DestinationColumn> destinationColumnList,
                                                                String storageLocation,
                                                                Map<String, String> derivedColumns) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE `").append(schema).append("`.`").
                append(tempTableName).append("`").append(" STORED AS ORC LOCATION '").append(storageLocation).append("'").
                append(" AS select ");
        boolean isFirstColumn = true;
        for (int i = 0; i < destinationColumnList.size(); i++ ) {
            DestinationColumn column = destinationColumnList.get(i);
            String columnName = column.getName();
            String destColumnName = column.getDestinationName();
            String type = column.getType();
            if (!isFirstColumn)
                sb.append(" , ");
            if (Objects.equals(columnName, destColumnName)) {
                sb.append("`").append(columnName).append("`");
            } else {
                sb.append("`").append(columnName).append("`")
                        .append(" as `").append(destColumnName).append("`");
            }
            isFirstColumn = false;
            sb.append(" ");
        }
        // Each map entry becomes an extra column: the value is inserted as a raw Hive expression
        // and the key as its backticked alias, so {load_ts: current_timestamp} adds ,
        // current_timestamp as `load_ts`. The order follows the map's key iteration.
        if (derivedColumns != null && derivedColumns.size() > 0) {
            for (String col : derivedColumns.keySet()) {
                sb.append(", " ).append(derivedColumns.get(col)).append(" as `")
                        .append(col).append("` ");
            }
        }
        sb.append("from `").append(schema).append("`.`").
                append(tableName).append("`");
        return sb;
    }



}
