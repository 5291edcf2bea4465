package milerix.discovery.utils;
import com.mongodb.DBObject;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.filecrawler.generic.CrawlHelper;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryUtils {
    public static final Logger LOGGER = LoggerFactory.getLogger(QueryUtils.class);

    public static String getLatestIngestRecordTimestamp(Connection conn, String schema, String tableName, boolean isCDC, DBObject tableObj, String jobExecTime, String cdcStartTime, String dbType, DBObject tableObjectFromJob) {
        String recAddTs = null;
        try {
            String sqlStmt = null;
            sqlStmt = generateLatestTimestampSQLStmt(schema, tableName, isCDC, tableObj, jobExecTime, cdcStartTime, dbType, tableObjectFromJob, sqlStmt);
            // ECB sources get the statement wrapped in a placeholder instead of running it here
            if(CrawlHelper.isECBSource(IngestionGlobalParams.sourceObj)){
                // The statement is returned unexecuted inside triple braces, so the caller
                // receives this wrapped SQL text rather than a timestamp.
                return String.format("{{{%s}}}", sqlStmt);
            }
            // The loop keeps the first column of the last row. With a max() query that is one row,
            // so the result is null when max() finds no matching rows.
            try (PreparedStatement prpStmt = conn.prepareStatement(sqlStmt); ResultSet rs = prpStmt.executeQuery()) {
                while (rs.next()) {
                    recAddTs = rs.getString(1);
                }
            }
            return recAddTs;
        } catch (Exception ex) {
            // Every failure is rethrown as IWException, including SQL errors from prepare or
            // execute and lookup or cast errors while building the statement.
            throw new IWException(ex);
        }
    }

    /**
     * Returns the sqlStmt argument unchanged when no branch applies, for example a CDC run with an
     * empty sync_type, or "cdc-query" with no scd_type.
     */
    public static String generateLatestTimestampSQLStmt(String schema, String tableName, boolean isCDC, DBObject tableObj, String jobExecTime, String cdcStartTime, String dbType, DBObject tableObjectFromJob, String sqlStmt) {
        DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
        String syncType = (String) confObj.get("sync_type");
        String auditTableSchema = (String) confObj.get("external_audit_schema");
        String auditTable = (String) confObj.get("external_audit_table");
        String joinColumn = (String) confObj.get("external_audit_join_column");
        String auditTsColumn = (String) confObj.get("external_audit_timestamp_column");
        String insertJoinColumn = (String)confObj.get("query_insert_column");
        String updateJoinColumn = (String)confObj.get("query_update_column");
        String scdType = (String) confObj.get("scd_type");
        if (isCDC) {
            if (syncType != null && !syncType.equals("")) {
                if (syncType.equals("cdc-timestamp-column")) {
                    sqlStmt = getTimestampBasedIngestTimestampQuery(schema, tableName, tableObj, jobExecTime, cdcStartTime, dbType, sqlStmt, tableObjectFromJob);
                } else if (syncType.equals("cdc-query") && scdType != null) {
                    sqlStmt = getQueryBasedIngestTimestampQuery(schema, tableName, tableObj, jobExecTime, cdcStartTime, dbType, sqlStmt, auditTableSchema, auditTable, joinColumn, auditTsColumn, insertJoinColumn, updateJoinColumn, scdType,tableObjectFromJob);
                }
            }
        } else {
            if (syncType.equals("cdc-timestamp-column")) {
                sqlStmt=getTimestampBasedFullLoadQuery(schema, tableName, tableObj, dbType, sqlStmt, tableObjectFromJob);
            } else if (syncType.equals("cdc-query")) {
                sqlStmt = getQueryBasedFullLoadQuery(schema, tableName, tableObj, sqlStmt, auditTableSchema, auditTable, joinColumn,
                        auditTsColumn, insertJoinColumn,
                        updateJoinColumn,
                        scdType, dbType, tableObjectFromJob);
            }
        }
        return sqlStmt;
    }

    /**
     * Builds the full-load max-timestamp query by joining the table to the external audit table.
     * MySQL and MariaDB quote names with a backtick, and every other type uses a double quote.
     */
    private static String getQueryBasedFullLoadQuery(String schema, String tableName, DBObject tableObj, String sqlStmt, String auditTableSchema, String auditTable, String joinColumn, String auditTsColumn, String insertJoinColumn, String updateJoinColumn, String scdType, String dbType, DBObject tableObjectFromJob) {
        String escapeChar;
        if (dbType.equalsIgnoreCase("MYSQL") || dbType.equalsIgnoreCase("MARIADB")) {
            escapeChar = "`";
        } else {
            escapeChar = "\"";
        }
        DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
        // Column names are mapped through getOriginalColumnName before any quoting, so the lookup
        // receives the raw configured names.
        insertJoinColumn = getOriginalColumnName(tableObj, insertJoinColumn);
        updateJoinColumn = getOriginalColumnName(tableObj, updateJoinColumn);
        // Each name has its quote character doubled before it is wrapped in that same character.
        // For example, a"b becomes "a""b".
        schema = doubleQuoteChar(schema, escapeChar);
        tableName = doubleQuoteChar(tableName, escapeChar);
        auditTableSchema = doubleQuoteChar(auditTableSchema, escapeChar);
        auditTable = doubleQuoteChar(auditTable, escapeChar);
        insertJoinColumn = doubleQuoteChar(insertJoinColumn, escapeChar);
        updateJoinColumn = doubleQuoteChar(updateJoinColumn, escapeChar);
        joinColumn = doubleQuoteChar(joinColumn, escapeChar);
        auditTsColumn = doubleQuoteChar(auditTsColumn, escapeChar);
        boolean queryInsertEnabled = false;
        boolean queryUpdateEnabled = false;
        if (confObj.containsField("query_insert_enabled")) {
            queryInsertEnabled = (Boolean) confObj.get("query_insert_enabled");
        }
        if (confObj.containsField("query_update_enabled")) {
            queryUpdateEnabled = (Boolean) confObj.get("query_update_enabled");
        }
        if (confObj.containsField("query_insert_enabled")) {
            queryInsertEnabled = (Boolean) confObj.get("query_insert_enabled");
        }
        if (confObj.containsField("query_update_enabled")) {
            queryUpdateEnabled = (Boolean) confObj.get("query_update_enabled");
        }
        // scd-2 always joins on the insert column. Any other scd_type leaves sqlStmt as passed in.
        if (scdType != null && scdType.equals("scd-2")) {
            sqlStmt = "select max(B." + escapeChar + auditTsColumn + escapeChar + ") FROM " + escapeChar + schema + escapeChar + "." + escapeChar + tableName + escapeChar + " A JOIN " + escapeChar + auditTableSchema + escapeChar + "." + escapeChar + auditTable + escapeChar + " B ON A." + escapeChar + insertJoinColumn + escapeChar + " = B." + escapeChar + joinColumn + escapeChar;
        } else if (scdType != null && scdType.equals("scd-1")) {
            // This condition reduces to queryUpdateEnabled alone, so the update column wins
            // whenever update is enabled. The insert column is used only when insert alone is
            // enabled, and with neither flag sqlStmt is left as passed in.
            if ((queryInsertEnabled && queryUpdateEnabled) || (queryUpdateEnabled)) {
                sqlStmt = "select max(B." + escapeChar + auditTsColumn + escapeChar + ") FROM " + escapeChar + schema + escapeChar + "." + escapeChar + tableName + escapeChar + " A JOIN " + escapeChar + auditTableSchema + escapeChar + "." + escapeChar + auditTable + escapeChar + " B ON A." + escapeChar + updateJoinColumn + escapeChar + " = B." + escapeChar + joinColumn + escapeChar;
            } else if (queryInsertEnabled) {
                sqlStmt = "select max(B." + escapeChar + auditTsColumn + escapeChar + ") FROM " + escapeChar + schema + escapeChar + "." + escapeChar + tableName + escapeChar + " A JOIN " + escapeChar + auditTableSchema + escapeChar + "." + escapeChar + auditTable + escapeChar + " B ON A." + escapeChar + insertJoinColumn + escapeChar + " = B." + escapeChar + joinColumn + escapeChar;
            }
        }
        LOGGER.info("Query for getting Load Time in query based :" + sqlStmt);
        return sqlStmt;
    }

    /**
     * Builds the incremental max-timestamp query. It selects the highest value of the chosen
     * timestamp column at or after cdcStartTime, or between cdcStartTime and cdc_end_date when a
     * sliding window end is configured.
     */
    public static String getTimestampBasedIngestTimestampQuery(String schema, String tableName, DBObject
            tableObj, String
            jobExecTime, String
            cdcStartTime, String
            dbType, String
            sqlStmt, DBObject tableObjectFromJob) {
        DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
        String ingestTimestamp = (String) confObj.get("timestamp_column_insert");
        ingestTimestamp = getOriginalColumnName(tableObj, ingestTimestamp);
        String updateTimestamp = (String) confObj.get("timestamp_column_update");
        updateTimestamp = getOriginalColumnName(tableObj, updateTimestamp);
        String slidingWindowEndTimestamp = null;
        // SQL Server casts use datetime2 unless the job's "sql_server_jtds" flag is true (default
        // false), in which case they use datetime.
        String timestampFormatSqlServer = "datetime2";
        if (IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "sql_server_jtds", false)) {
            timestampFormatSqlServer = "datetime";
        }
        boolean isSlidingWindowEndSpecified = isSlidingWindowEndSpecified(confObj);
        if (isSlidingWindowEndSpecified) {
            slidingWindowEndTimestamp = (String) confObj.get("cdc_end_date");
        }
        // Identifiers and literals are escaped here, before they are spliced into quoted SQL. A
        // null value, such as the window end when none is set, passes through unchanged.
        schema = escapeIdentifier(schema, dbType);
        tableName = escapeIdentifier(tableName, dbType);
        ingestTimestamp = escapeIdentifier(ingestTimestamp, dbType);
        updateTimestamp = escapeIdentifier(updateTimestamp, dbType);
        cdcStartTime = escapeLiteral(cdcStartTime, dbType);
        slidingWindowEndTimestamp = escapeLiteral(slidingWindowEndTimestamp, dbType);
        // This condition reduces to "update column is non-empty". The update timestamp column
        // therefore takes precedence whenever it is set, and the insert column is used only
        // without it.
        if ((ingestTimestamp != null && !ingestTimestamp.isEmpty() && updateTimestamp != null && !updateTimestamp.isEmpty()) || (updateTimestamp != null && !updateTimestamp.isEmpty())) {
            // The empty check sits inside each column branch. When neither column is set, no
            // statement is built and dbType is never checked here.
            if (StringUtils.isEmpty(dbType)) {
                throw new IWException("The database type  is empty");
            }
            if (dbType.equalsIgnoreCase("Teradata")) {
                if (!isSlidingWindowEndSpecified) {
                    // The Teradata queries carry no maxTS alias. In the FORMAT string, B stands
                    // for a blank between the date and the time.
                    sqlStmt = "select max(\"" + updateTimestamp + "\") from \"" + schema + "\".\"" + tableName + "\" where \"" + updateTimestamp + "\" >= CAST('" + cdcStartTime + "' AS TIMESTAMP FORMAT 'YYYY-MM-DDBHH:MI:SS')";
                } else {
                    sqlStmt = "select max(\"" + updateTimestamp + "\") from \"" + schema + "\".\"" + tableName + "\" where \"" + updateTimestamp + "\" between CAST('" + cdcStartTime + "' AS TIMESTAMP FORMAT 'YYYY-MM-DDBHH:MI:SS') AND CAST('" + slidingWindowEndTimestamp + "' AS TIMESTAMP FORMAT 'YYYY-MM-DDBHH:MI:SS')";
                }
            } else if (dbType.equalsIgnoreCase("oracle")) {
                if (!isSlidingWindowEndSpecified) {
                    sqlStmt = "select max(\"" + updateTimestamp + "\") as maxTS from \"" + schema + "\".\"" + tableName + "\" where " + "(\"" + updateTimestamp + "\" >= to_timestamp('" + cdcStartTime + "', '" + IWConstants.oracleDateTimeFormat + "'))";
                } else {
                    sqlStmt = "select max(\"" + updateTimestamp + "\") as maxTS from \"" + schema + "\".\"" + tableName + "\" where " + "(\"" + updateTimestamp + "\" between to_timestamp('" + cdcStartTime + "', '" + IWConstants.oracleDateTimeFormat + "') AND to_timestamp('" + slidingWindowEndTimestamp + "', '" + IWConstants.oracleDateTimeFormat + "'))";
                }
            } else if (dbType.equalsIgnoreCase("netezza") || dbType.equalsIgnoreCase("SAP Hana") || dbType.equalsIgnoreCase("VERTICA") || dbType.equalsIgnoreCase("REDSHIFT")) {
                if (!isSlidingWindowEndSpecified) {
                    sqlStmt = "select max(\"" + updateTimestamp + "\") as maxTS from \"" + schema + "\".\"" + tableName + "\" where " + "(\"" + updateTimestamp + "\" >= CAST('" + cdcStartTime + "' AS datetime))";
                } else {
                    sqlStmt = "select max(\"" + updateTimestamp + "\") as maxTS from \"" + schema + "\".\"" + tableName + "\" where " + "(\"" + updateTimestamp + "\" between CAST('" + cdcStartTime + "' AS datetime) AND CAST('" + slidingWindowEndTimestamp + "' AS datetime))";
                }
            } else if (dbType.equalsIgnoreCase("SQL Server")) {
                if (!isSlidingWindowEndSpecified) {
                    // Both the column and the bound are cast to the same SQL Server type, so the
                    // comparison and max() both work in that type.
                    sqlStmt = "select max(cast(\"" + updateTimestamp + "\" as " + timestampFormatSqlServer + ")) as maxTS from \"" + schema + "\".\"" + tableName + "\" where " + "(cast(\"" + updateTimestamp + "\" as " + timestampFormatSqlServer + ") >= cast('" + cdcStartTime + "' AS " + timestampFormatSqlServer + "))";
                } else {
                    sqlStmt = "select max(cast(\"" + updateTimestamp + "\" as " + timestampFormatSqlServer + ")) as maxTS from \"" + schema + "\".\"" + tableName + "\" where " + "(cast(\"" + updateTimestamp + "\" as " + timestampFormatSqlServer + ") between cast('" + cdcStartTime + "' AS " + timestampFormatSqlServer + ") AND cast('" + slidingWindowEndTimestamp + "' AS " + timestampFormatSqlServer + "))";
                }
            } else if (dbType.equalsIgnoreCase("db2") || dbType.equalsIgnoreCase("SybaseIQ") || dbType.equalsIgnoreCase("POSTGRESQL")) {
                if (!isSlidingWindowEndSpecified) {
                    sqlStmt = "select max(\"" + updateTimestamp + "\") as maxTS from \"" + schema + "\".\"" + tableName + "\" where " + "(\"" + updateTimestamp + "\" >= CAST('" + cdcStartTime + "' AS timestamp))";
                } else {
                    sqlStmt = "select max(\"" + updateTimestamp + "\") as maxTS from \"" + schema + "\".\"" + tableName + "\" where " + "(\"" + updateTimestamp + "\" between CAST('" + cdcStartTime + "' AS timestamp) AND CAST('" + slidingWindowEndTimestamp + "' AS timestamp))";
                }
            } else if (dbType.equalsIgnoreCase("MYSQL") || dbType.equalsIgnoreCase("MARIADB")) {
                if (!isSlidingWindowEndSpecified) {
                    // MySQL and MariaDB use datetime(6), which keeps fractional seconds down to
                    // microseconds in the bound.
                    sqlStmt = "select max(`" + updateTimestamp + "`) as maxTS from `" + schema + "`.`" + tableName + "` where `" + updateTimestamp + "` >= CAST('" + cdcStartTime + "' AS datetime(6))";
                } else {
                    sqlStmt = "select max(`" + updateTimestamp + "`) as maxTS from `" + schema + "`.`" + tableName + "` where `" + updateTimestamp + "` between CAST('" + cdcStartTime + "' AS datetime(6)) AND CAST('" + slidingWindowEndTimestamp + "' AS datetime(6))";
                }
            } else if(dbType.equalsIgnoreCase("IGNITE")){
                if (!isSlidingWindowEndSpecified) {
                    sqlStmt = "select max(\"" + updateTimestamp + "\") as maxTS from \"" + schema + "\".\"" + tableName + "\" where " + "(\"" + updateTimestamp + "\" >= to_timestamp(CAST('" + cdcStartTime + "' as TIMESTAMP), '"+IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT+"'))";
                } else {
                    sqlStmt = "select max(\"" + updateTimestamp + "\") as maxTS from \"" + schema + "\".\"" + tableName + "\" where " +
                            "(\"" + updateTimestamp + "\" between to_timestamp(CAST('" + cdcStartTime + "' as TIMESTAMP), '"+IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT+"') AND to_timestamp(CAST('" + slidingWindowEndTimestamp + "' as TIMESTAMP), '"+IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT+"'))";
                }
            } else if ("BIGQUERY".equalsIgnoreCase(dbType)) {
                // The BigQuery query applies only the start bound, even when a sliding window end
                // is configured. Identifiers are backtick-quoted and the start is compared as a
                // quoted string literal.
                sqlStmt = "select max(`%s`) as maxTS from `%s`.`%s` where `%s` >= '%s'";
                sqlStmt = String.format(sqlStmt, updateTimestamp, schema, tableName, updateTimestamp, cdcStartTime);
            } else {
                // Database types not listed above fail here instead of falling back to a generic
                // query.
                throw new IWException("The database type" + dbType + " is not supported");
            }
        } else if (ingestTimestamp != null && !ingestTimestamp.isEmpty()) {
            if (StringUtils.isEmpty(dbType)) {
                throw new IWException("The database type  is empty");
            }
            if (dbType.equalsIgnoreCase("Teradata")) {
                if (!isSlidingWindowEndSpecified) {
                    sqlStmt = "select max(\"" + ingestTimestamp + "\") from \"" + schema + "\".\"" + tableName + "\" where \"" + ingestTimestamp + "\" >= CAST('" + cdcStartTime + "' AS TIMESTAMP FORMAT 'YYYY-MM-DDBHH:MI:SS')";
                } else {
                    sqlStmt = "select max(\"" + ingestTimestamp + "\") from \"" + schema + "\".\"" + tableName + "\" where \"" + ingestTimestamp + "\" between CAST('" + cdcStartTime + "' AS TIMESTAMP FORMAT 'YYYY-MM-DDBHH:MI:SS') AND CAST('" + slidingWindowEndTimestamp + "' AS TIMESTAMP FORMAT 'YYYY-MM-DDBHH:MI:SS')";
                }
            } else if (dbType.equalsIgnoreCase("oracle")) {
                if (!isSlidingWindowEndSpecified) {
                    sqlStmt = "select max(\"" + ingestTimestamp + "\") as maxTS from \"" + schema + "\".\"" + tableName + "\" where " + "(\"" + ingestTimestamp + "\" >= TO_TIMESTAMP('" + cdcStartTime + "', '" + IWConstants.oracleDateTimeFormat + "'))";
                } else {
                    sqlStmt = "select max(\"" + ingestTimestamp + "\") as maxTS from \"" + schema + "\".\"" + tableName + "\" where " + "(\"" + ingestTimestamp + "\" between TO_TIMESTAMP('" + cdcStartTime + "', '" + IWConstants.oracleDateTimeFormat + "') AND to_timestamp('" + slidingWindowEndTimestamp + "', '" + IWConstants.oracleDateTimeFormat + "'))";
                }
            } else if (dbType.equalsIgnoreCase("SQL Server")) {
                if (!isSlidingWindowEndSpecified) {
                    sqlStmt = "select max(cast(\"" + ingestTimestamp + "\" as " + timestampFormatSqlServer + ")) as maxTS from \"" + schema + "\".\"" + tableName + "\" where cast(\"" + ingestTimestamp + "\" as " + timestampFormatSqlServer + ") >= CAST('" + cdcStartTime + "' AS " + timestampFormatSqlServer + ")";
                } else {
                    sqlStmt = "select max(cast(\"" + ingestTimestamp + "\" as " + timestampFormatSqlServer + ")) as maxTS from \"" + schema + "\".\"" + tableName + "\" where cast(\"" + ingestTimestamp + "\" as " + timestampFormatSqlServer + ") between CAST('" + cdcStartTime + "' AS " + timestampFormatSqlServer + ") AND CAST('" + slidingWindowEndTimestamp + "' AS " + timestampFormatSqlServer + ")";
                }
            } else if (dbType.equalsIgnoreCase("netezza") || dbType.equalsIgnoreCase("SAP Hana") || dbType.equalsIgnoreCase("VERTICA") || dbType.equalsIgnoreCase("REDSHIFT")) {
                if (!isSlidingWindowEndSpecified) {
                    sqlStmt = "select max(\"" + ingestTimestamp + "\") as maxTS from \"" + schema + "\".\"" + tableName + "\" where \"" + ingestTimestamp + "\" >= CAST('" + cdcStartTime + "' AS datetime)";
                } else {
                    sqlStmt = "select max(\"" + ingestTimestamp + "\") as maxTS from \"" + schema + "\".\"" + tableName + "\" where \"" + ingestTimestamp + "\" between CAST('" + cdcStartTime + "' AS datetime) AND CAST('" + slidingWindowEndTimestamp + "' AS datetime)";
                }
            } else if (dbType.equalsIgnoreCase("db2") || dbType.equalsIgnoreCase("SybaseIQ") || dbType.equalsIgnoreCase("POSTGRESQL")) {
                if (!isSlidingWindowEndSpecified) {
                    sqlStmt = "select max(\"" + ingestTimestamp + "\") as maxTS from \"" + schema + "\".\"" + tableName + "\" where \"" + ingestTimestamp + "\" >= CAST('" + cdcStartTime + "' AS timestamp)";
                } else {
                    sqlStmt = "select max(\"" + ingestTimestamp + "\") as maxTS from \"" + schema + "\".\"" + tableName + "\" where \"" + ingestTimestamp + "\" between CAST('" + cdcStartTime + "' AS timestamp) AND CAST('" + slidingWindowEndTimestamp + "' AS timestamp)";
                }
            } else if (dbType.equalsIgnoreCase("MYSQL") || dbType.equalsIgnoreCase("MARIADB")) {
                if (!isSlidingWindowEndSpecified) {
                    sqlStmt = "select max(`" + ingestTimestamp + "`) as maxTS from `" + schema + "`.`" + tableName + "` where `" + ingestTimestamp + "` >= CAST('" + cdcStartTime + "' AS datetime(6))";
                } else {
                    sqlStmt = "select max(`" + ingestTimestamp + "`) as maxTS from `" + schema + "`.`" + tableName + "` where `" + ingestTimestamp + "` between CAST('" + cdcStartTime + "' AS datetime(6)) AND CAST('" + slidingWindowEndTimestamp + "' AS datetime(6))";
                }
            } else if(dbType.equalsIgnoreCase("IGNITE")){
                // For Ignite, the insert-column query, including the window handling, is built by
                // getMaxTSSqlStmtForIgnite.
                sqlStmt = getMaxTSSqlStmtForIgnite(schema, tableName, cdcStartTime, ingestTimestamp, slidingWindowEndTimestamp, isSlidingWindowEndSpecified);
            } else {
                throw new IWException("The database type" + dbType + " is not supported");
            }
        }
        LOGGER.info(dbType.toUpperCase() + " incremental load time query :" + sqlStmt);
        return sqlStmt;
    }

    /**
     * Doubles every occurrence of the quote character and returns null for a null name.
     */
    private static String doubleQuoteChar(String name, String quote) {
        return name == null ? null : name.replace(quote, quote + quote);
    }

    /**
     * Escapes a name for use inside the quote character of the given database. When name or dbType
     * is null, the name is returned unchanged.
     */
    private static String escapeIdentifier(String name, String dbType) {
        if (name == null || dbType == null) {
            return name;
        }
        if ("BIGQUERY".equalsIgnoreCase(dbType)) {
            // Backslashes are escaped first so that the backslashes added before backticks are not
            // doubled again. For example, a`b becomes a\`b.
            return name.replace("\\", "\\\\").replace("`", "\\`");
        }
        if ("MYSQL".equalsIgnoreCase(dbType) || "MARIADB".equalsIgnoreCase(dbType)) {
            // MySQL and MariaDB double the backtick: a`b becomes a``b.
            return name.replace("`", "``");
        }
        // All other types double the double quote: a"b becomes a""b.
        return name.replace("\"", "\"\"");
    }

    /**
     * Escapes a value for use inside single quotes in the given database's SQL. When value or
     * dbType is null, the value is returned unchanged.
     */
    private static String escapeLiteral(String value, String dbType) {
        if (value == null || dbType == null) {
            return value;
        }
        if ("BIGQUERY".equalsIgnoreCase(dbType)) {
            return value.replace("\\", "\\\\").replace("'", "\\'");
        }
        if ("MYSQL".equalsIgnoreCase(dbType) || "MARIADB".equalsIgnoreCase(dbType)) {
            // MySQL and MariaDB treat backslash as an escape in string literals by default, so it
            // is doubled before single quotes are doubled. For example, O'B\x becomes O''B\\x.
            return value.replace("\\", "\\\\").replace("'", "''");
        }
        // Other types only double the single quote: O'B becomes O''B.
        return value.replace("'", "''");
    }

}
