/*
 * Builds dialect-specific SQL for incremental ingestion and records the resulting watermarks in
 * the metadata store. getLatestIngestRecordTimestamp runs the MAX probe that
 * generateLatestTimestampSQLStmt picks by CDC mode, sync_type and scd_type. Each
 * *IncrementalCDCQuery method reads the stored last_ingested_cdc_value, applies the sliding window
 * and comparator, then either filters the table on its timestamp columns or fills the placeholders
 * of the configured insert/update query and wraps it in that dialect's *FullyQualifiedQuery
 * select, which puts the ZIW audit columns before the source columns. After a load, the
 * handle*Change methods read maximum values from Hive and write the larger value back. All of them
 * share the job object in IngestionGlobalParams and the table documents in the store.
 */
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
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import milerix.tools.mongodb.store;
import milerix.tools.utils.IWUtil;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import org.bson.types.ObjectId;
import milerix.tools.config.IWConfigManager;
import java.util.Calendar;
import java.util.Date;
import milerix.tools.ExceptionHandling.GenricException;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import milerix.tools.hive.HiveUtils;
import milerix.tools.utils.MergeOnReadUtils;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QueryUtils {
    /**
     * Shared by every builder below. The generated statements are written to it at info level,
     * including literal timestamps and the configured insert and update queries.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(QueryUtils.class);

    /**
     * Returns the newest value of the table's timestamp or audit column as a string. For an ECB
     * source it returns the SQL text itself, wrapped in triple braces. The statement always comes
     * from generateLatestTimestampSQLStmt, and no other query about the table is run here.
     */
    public static String getLatestIngestRecordTimestamp(Connection conn, String schema, String tableName, boolean isCDC, DBObject tableObj, String jobExecTime, String cdcStartTime, String dbType, DBObject tableObjectFromJob) {
        // Stays null when the query yields no rows. A MAX over an empty match set yields one row
        // holding SQL NULL, which getString also returns as null.
        String recAddTs = null;
        try {
            String sqlStmt = null;
            // Null is passed as the seed, and the builders hand the seed back when no branch fits.
            // An unsupported configuration therefore surfaces as a null statement rather than an
            // exception.
            sqlStmt = generateLatestTimestampSQLStmt(schema, tableName, isCDC, tableObj, jobExecTime, cdcStartTime, dbType, tableObjectFromJob, sqlStmt);
            // ECB sources get the statement wrapped in a placeholder instead of running it here
            if(CrawlHelper.isECBSource(IngestionGlobalParams.sourceObj)){
                // The statement is returned without being executed, so the connection is never
                // touched on this path. Callers receive SQL text instead of a timestamp and must
                // tell the two apart by the surrounding braces.
                return String.format("{{{%s}}}", sqlStmt);
            }
            // Try-with-resources closes the statement and the result set. The connection stays
            // open because it belongs to the caller.
            try (PreparedStatement prpStmt = conn.prepareStatement(sqlStmt); ResultSet rs = prpStmt.executeQuery()) {
                // Each row overwrites the previous value, so with several rows the last one wins.
                // The MAX probes built below return a single row.
                while (rs.next()) {
                    // The column is read by position, so it does not matter that the maxTS alias
                    // appears in some generated statements and not in others.
                    recAddTs = rs.getString(1);
                }
            }
            return recAddTs;
        } catch (Exception ex) {
            // Every failure is wrapped here, including SQL errors and ClassCastException from
            // configuration values, so callers only ever see IWException.
            throw new IWException(ex);
        }
    }

    /**
     * Chooses a probe builder from isCDC, sync_type and scd_type and returns its statement. The
     * sqlStmt argument comes back unchanged when no branch applies. Example: isCDC true, sync_type
     * cdc-query and no scd_type match neither CDC branch, so the seed is returned.
     */
    public static String generateLatestTimestampSQLStmt(String schema, String tableName, boolean isCDC, DBObject tableObj, String jobExecTime, String cdcStartTime, String dbType, DBObject tableObjectFromJob, String sqlStmt) {
        // ingestion_configuration must exist on the job's table object. Every key is read up
        // front, whether or not the chosen branch uses it, and any non-String value fails its
        // cast.
        DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
        // Only cdc-timestamp-column and cdc-query lead to a builder. Any other sync type builds
        // nothing here.
        String syncType = (String) confObj.get("sync_type");
        // These name the external audit table. The query-based probes take the MAX of its
        // timestamp column, joined to the source table on the columns read below.
        String auditTableSchema = (String) confObj.get("external_audit_schema");
        String auditTable = (String) confObj.get("external_audit_table");
        String joinColumn = (String) confObj.get("external_audit_join_column");
        String auditTsColumn = (String) confObj.get("external_audit_timestamp_column");
        String insertJoinColumn = (String)confObj.get("query_insert_column");
        String updateJoinColumn = (String)confObj.get("query_update_column");
        // The value scd-1 or scd-2 decides which source column is joined to the audit table in the
        // query-based builders.
        String scdType = (String) confObj.get("scd_type");
        // In CDC mode the probe is bounded below by the start time. In full-load mode it spans the
        // whole table.
        if (isCDC) {
            // A null or empty sync_type in CDC mode leaves the statement as seeded.
            if (syncType != null && !syncType.equals("")) {
                if (syncType.equals("cdc-timestamp-column")) {
                    // The timestamp-column builder reads timestamp_column_insert and
                    // timestamp_column_update from the job table object itself.
                    sqlStmt = getTimestampBasedIngestTimestampQuery(schema, tableName, tableObj, jobExecTime, cdcStartTime, dbType, sqlStmt, tableObjectFromJob);
                } else if (syncType.equals("cdc-query") && scdType != null) {
                    // The query-based builder needs scd_type because the join column depends on
                    // it. Without one this branch is skipped.
                    sqlStmt = getQueryBasedIngestTimestampQuery(schema, tableName, tableObj, jobExecTime, cdcStartTime, dbType, sqlStmt, auditTableSchema, auditTable, joinColumn, auditTsColumn, insertJoinColumn, updateJoinColumn, scdType,tableObjectFromJob);
                }
            }
        } else {
            // Comparing with the constant first keeps a null sync_type from throwing. Full loads
            // accept a query-based table whatever its scd_type, but nothing is built when the type
            // is neither scd-1 nor scd-2.
            if ("cdc-timestamp-column".equals(syncType)) {
                sqlStmt=getTimestampBasedFullLoadQuery(schema, tableName, tableObj, dbType, sqlStmt, tableObjectFromJob);
            } else if ("cdc-query".equals(syncType)) {
                // The full-load variant takes the MAX over the whole joined data, with no start or
                // end bound.
                sqlStmt = getQueryBasedFullLoadQuery(schema, tableName, tableObj, sqlStmt, auditTableSchema, auditTable, joinColumn,
                        auditTsColumn, insertJoinColumn,
                        updateJoinColumn,
                        scdType, dbType, tableObjectFromJob);
            }
        }
        return sqlStmt;
    }

    /**
     * Builds an unbounded MAX of the audit table's timestamp, joined to the source table, for a
     * full load of a query-based table. Join columns are first mapped to source names. Every
     * identifier is then escaped for the dialect's quote character and wrapped in it. The
     * source-side join column is chosen from scd_type and the enabled flags.
     */
    private static String getQueryBasedFullLoadQuery(String schema, String tableName, DBObject tableObj, String sqlStmt, String auditTableSchema, String auditTable, String joinColumn, String auditTsColumn, String insertJoinColumn, String updateJoinColumn, String scdType, String dbType, DBObject tableObjectFromJob) {
        String escapeChar;
        // Only MySQL and MariaDB use backticks. Every other dialect gets double quotes, including
        // Teradata, Oracle and SQL Server.
        if (dbType.equalsIgnoreCase("MYSQL") || dbType.equalsIgnoreCase("MARIADB")) {
            escapeChar = "`";
        } else {
            escapeChar = "\"";
        }
        // Read from the job's table object to get query_insert_enabled and query_update_enabled.
        DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
        // Maps each configured (renamed) column to its source name. A name not found in
        // source_columns becomes null.
        insertJoinColumn = getOriginalColumnName(tableObj, insertJoinColumn);
        updateJoinColumn = getOriginalColumnName(tableObj, updateJoinColumn);
        // Escaping before wrapping keeps a quote inside a name from closing the identifier early.
        // Example with double quotes: a table named a"b becomes a""b, which is then wrapped as
        // "a""b".
        schema = doubleQuoteChar(schema, escapeChar);
        tableName = doubleQuoteChar(tableName, escapeChar);
        auditTableSchema = doubleQuoteChar(auditTableSchema, escapeChar);
        auditTable = doubleQuoteChar(auditTable, escapeChar);
        insertJoinColumn = doubleQuoteChar(insertJoinColumn, escapeChar);
        updateJoinColumn = doubleQuoteChar(updateJoinColumn, escapeChar);
        joinColumn = doubleQuoteChar(joinColumn, escapeChar);
        auditTsColumn = doubleQuoteChar(auditTsColumn, escapeChar);
        // Both flags default to false when their key is absent. A key that is present must hold a
        // Boolean, or the cast throws.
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
        // scd-2 always joins on the insert join column, whatever the flags say.
        if (scdType != null && scdType.equals("scd-2")) {
            sqlStmt = "select max(B." + escapeChar + auditTsColumn + escapeChar + ") FROM " + escapeChar + schema + escapeChar + "." + escapeChar + tableName + escapeChar + " A JOIN " + escapeChar + auditTableSchema + escapeChar + "." + escapeChar + auditTable + escapeChar + " B ON A." + escapeChar + insertJoinColumn + escapeChar + " = B." + escapeChar + joinColumn + escapeChar;
        } else if (scdType != null && scdType.equals("scd-1")) {
            // The condition reduces to queryUpdateEnabled, so the update join column is used
            // whenever updates are enabled. The insert flag only decides when updates are off.
            // With both flags false, or with any other scd_type, the seed statement comes back.
            if ((queryInsertEnabled && queryUpdateEnabled) || (queryUpdateEnabled)) {
                sqlStmt = "select max(B." + escapeChar + auditTsColumn + escapeChar + ") FROM " + escapeChar + schema + escapeChar + "." + escapeChar + tableName + escapeChar + " A JOIN " + escapeChar + auditTableSchema + escapeChar + "." + escapeChar + auditTable + escapeChar + " B ON A." + escapeChar + updateJoinColumn + escapeChar + " = B." + escapeChar + joinColumn + escapeChar;
            } else if (queryInsertEnabled) {
                // An insert-only configuration joins on the insert join column, which is the same
                // join the scd-2 branch builds.
                sqlStmt = "select max(B." + escapeChar + auditTsColumn + escapeChar + ") FROM " + escapeChar + schema + escapeChar + "." + escapeChar + tableName + escapeChar + " A JOIN " + escapeChar + auditTableSchema + escapeChar + "." + escapeChar + auditTable + escapeChar + " B ON A." + escapeChar + insertJoinColumn + escapeChar + " = B." + escapeChar + joinColumn + escapeChar;
            }
        }
        // Logged before returning, even when no branch set the statement; the seed is printed in
        // that case.
        LOGGER.info("Query for getting Load Time in query based :" + sqlStmt);
        return sqlStmt;
    }

    /**
     * Builds the CDC probe for a timestamp-column table. It takes the MAX of one timestamp column
     * from the start time onward, or between the start and cdc_end_date when a sliding-window end
     * is set. The update column is used when configured, otherwise the insert column. The dialect
     * decides the identifier quoting and how the string is cast to a timestamp.
     */
    public static String getTimestampBasedIngestTimestampQuery(String schema, String tableName, DBObject
            tableObj, String
            jobExecTime, String
            cdcStartTime, String
            dbType, String
            sqlStmt, DBObject tableObjectFromJob) {
        // Configuration comes from the job's table object. tableObj only supplies the column list
        // used for name mapping.
        DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
        // Configured names are target (renamed) names. getOriginalColumnName turns them into
        // source names, or into null when no column matches.
        String ingestTimestamp = (String) confObj.get("timestamp_column_insert");
        ingestTimestamp = getOriginalColumnName(tableObj, ingestTimestamp);
        String updateTimestamp = (String) confObj.get("timestamp_column_update");
        updateTimestamp = getOriginalColumnName(tableObj, updateTimestamp);
        String slidingWindowEndTimestamp = null;
        // SQL Server casts use datetime2 unless the source sets sql_server_jtds (false is passed
        // as the fallback). In that case the coarser datetime type is used throughout.
        String timestampFormatSqlServer = "datetime2";
        if (IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "sql_server_jtds", false)) {
            timestampFormatSqlServer = "datetime";
        }
        // The presence of cdc_end_date alone switches every dialect except BigQuery from an
        // open-ended >= to a BETWEEN with that end.
        boolean isSlidingWindowEndSpecified = isSlidingWindowEndSpecified(confObj);
        if (isSlidingWindowEndSpecified) {
            slidingWindowEndTimestamp = (String) confObj.get("cdc_end_date");
        }
        // Escaping runs once here for all dialects. The double-quoted templates below rely on
        // escapeIdentifier's default doubling of double quotes. The MySQL and BigQuery templates
        // rely on its backtick rules.
        schema = escapeIdentifier(schema, dbType);
        tableName = escapeIdentifier(tableName, dbType);
        ingestTimestamp = escapeIdentifier(ingestTimestamp, dbType);
        updateTimestamp = escapeIdentifier(updateTimestamp, dbType);
        // The start and end values are embedded as single-quoted literals, so their quotes are
        // escaped per dialect. A null end stays null and is only read when cdc_end_date is set.
        cdcStartTime = escapeLiteral(cdcStartTime, dbType);
        slidingWindowEndTimestamp = escapeLiteral(slidingWindowEndTimestamp, dbType);
        // The condition reduces to a non-empty update column, so the update column wins whenever
        // it resolved, even if an insert column is also set. Example: with both configured, the
        // update column is probed; with only the insert column, control falls to the branch
        // further down.
        if ((ingestTimestamp != null && !ingestTimestamp.isEmpty() && updateTimestamp != null && !updateTimestamp.isEmpty()) || (updateTimestamp != null && !updateTimestamp.isEmpty())) {
            // dbType is only checked once a column has resolved. With neither column resolved, no
            // check happens and the seed is returned.
            if (StringUtils.isEmpty(dbType)) {
                throw new IWException("The database type  is empty");
            }
            // Teradata needs an explicit FORMAT on the CAST to read the string. This template has
            // no maxTS alias, which is harmless because the caller reads by position.
            if (dbType.equalsIgnoreCase("Teradata")) {
                if (!isSlidingWindowEndSpecified) {
                    // Without an end, the lower bound is always >=; this probe does not use the
                    // USE_GTE_FOR_CDC comparator.
                    sqlStmt = "select max(\"" + updateTimestamp + "\") from \"" + schema + "\".\"" + tableName + "\" where \"" + updateTimestamp + "\" >= CAST('" + cdcStartTime + "' AS TIMESTAMP FORMAT 'YYYY-MM-DDBHH:MI:SS')";
                } else {
                    // With an end, BETWEEN includes both bounds, so a row stamped exactly at the
                    // sliding end is counted.
                    sqlStmt = "select max(\"" + updateTimestamp + "\") from \"" + schema + "\".\"" + tableName + "\" where \"" + updateTimestamp + "\" between CAST('" + cdcStartTime + "' AS TIMESTAMP FORMAT 'YYYY-MM-DDBHH:MI:SS') AND CAST('" + slidingWindowEndTimestamp + "' AS TIMESTAMP FORMAT 'YYYY-MM-DDBHH:MI:SS')";
                }
            } else if (dbType.equalsIgnoreCase("oracle")) {
                // Oracle parses the start with to_timestamp and the pattern in
                // IWConstants.oracleDateTimeFormat, so cdcStartTime must match that pattern.
                if (!isSlidingWindowEndSpecified) {
                    sqlStmt = "select max(\"" + updateTimestamp + "\") as maxTS from \"" + schema + "\".\"" + tableName + "\" where " + "(\"" + updateTimestamp + "\" >= to_timestamp('" + cdcStartTime + "', '" + IWConstants.oracleDateTimeFormat + "'))";
                } else {
                    sqlStmt = "select max(\"" + updateTimestamp + "\") as maxTS from \"" + schema + "\".\"" + tableName + "\" where " + "(\"" + updateTimestamp + "\" between to_timestamp('" + cdcStartTime + "', '" + IWConstants.oracleDateTimeFormat + "') AND to_timestamp('" + slidingWindowEndTimestamp + "', '" + IWConstants.oracleDateTimeFormat + "'))";
                }
            } else if (dbType.equalsIgnoreCase("netezza") || dbType.equalsIgnoreCase("SAP Hana") || dbType.equalsIgnoreCase("VERTICA") || dbType.equalsIgnoreCase("REDSHIFT")) {
                // Netezza, SAP Hana, Vertica and Redshift share one template that casts the
                // literal to datetime.
                if (!isSlidingWindowEndSpecified) {
                    sqlStmt = "select max(\"" + updateTimestamp + "\") as maxTS from \"" + schema + "\".\"" + tableName + "\" where " + "(\"" + updateTimestamp + "\" >= CAST('" + cdcStartTime + "' AS datetime))";
                } else {
                    sqlStmt = "select max(\"" + updateTimestamp + "\") as maxTS from \"" + schema + "\".\"" + tableName + "\" where " + "(\"" + updateTimestamp + "\" between CAST('" + cdcStartTime + "' AS datetime) AND CAST('" + slidingWindowEndTimestamp + "' AS datetime))";
                }
            } else if (dbType.equalsIgnoreCase("SQL Server")) {
                // SQL Server casts the column as well as the literal, both inside MAX and in the
                // filter. The result therefore has the chosen type whatever the column's declared
                // type is.
                if (!isSlidingWindowEndSpecified) {
                    sqlStmt = "select max(cast(\"" + updateTimestamp + "\" as " + timestampFormatSqlServer + ")) as maxTS from \"" + schema + "\".\"" + tableName + "\" where " + "(cast(\"" + updateTimestamp + "\" as " + timestampFormatSqlServer + ") >= cast('" + cdcStartTime + "' AS " + timestampFormatSqlServer + "))";
                } else {
                    sqlStmt = "select max(cast(\"" + updateTimestamp + "\" as " + timestampFormatSqlServer + ")) as maxTS from \"" + schema + "\".\"" + tableName + "\" where " + "(cast(\"" + updateTimestamp + "\" as " + timestampFormatSqlServer + ") between cast('" + cdcStartTime + "' AS " + timestampFormatSqlServer + ") AND cast('" + slidingWindowEndTimestamp + "' AS " + timestampFormatSqlServer + "))";
                }
            } else if (dbType.equalsIgnoreCase("db2") || dbType.equalsIgnoreCase("SybaseIQ") || dbType.equalsIgnoreCase("POSTGRESQL")) {
                // DB2, SybaseIQ and PostgreSQL share the standard CAST to timestamp.
                if (!isSlidingWindowEndSpecified) {
                    sqlStmt = "select max(\"" + updateTimestamp + "\") as maxTS from \"" + schema + "\".\"" + tableName + "\" where " + "(\"" + updateTimestamp + "\" >= CAST('" + cdcStartTime + "' AS timestamp))";
                } else {
                    sqlStmt = "select max(\"" + updateTimestamp + "\") as maxTS from \"" + schema + "\".\"" + tableName + "\" where " + "(\"" + updateTimestamp + "\" between CAST('" + cdcStartTime + "' AS timestamp) AND CAST('" + slidingWindowEndTimestamp + "' AS timestamp))";
                }
            } else if (dbType.equalsIgnoreCase("MYSQL") || dbType.equalsIgnoreCase("MARIADB")) {
                // datetime(6) keeps six fractional digits of the literal, so a start with
                // microseconds is not truncated before the comparison.
                if (!isSlidingWindowEndSpecified) {
                    sqlStmt = "select max(`" + updateTimestamp + "`) as maxTS from `" + schema + "`.`" + tableName + "` where `" + updateTimestamp + "` >= CAST('" + cdcStartTime + "' AS datetime(6))";
                } else {
                    sqlStmt = "select max(`" + updateTimestamp + "`) as maxTS from `" + schema + "`.`" + tableName + "` where `" + updateTimestamp + "` between CAST('" + cdcStartTime + "' AS datetime(6)) AND CAST('" + slidingWindowEndTimestamp + "' AS datetime(6))";
                }
            } else if(dbType.equalsIgnoreCase("IGNITE")){
                // Ignite first CASTs the string to TIMESTAMP and then applies to_timestamp with
                // IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT.
                if (!isSlidingWindowEndSpecified) {
                    sqlStmt = "select max(\"" + updateTimestamp + "\") as maxTS from \"" + schema + "\".\"" + tableName + "\" where " + "(\"" + updateTimestamp + "\" >= to_timestamp(CAST('" + cdcStartTime + "' as TIMESTAMP), '"+IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT+"'))";
                } else {
                    sqlStmt = "select max(\"" + updateTimestamp + "\") as maxTS from \"" + schema + "\".\"" + tableName + "\" where " +
                            "(\"" + updateTimestamp + "\" between to_timestamp(CAST('" + cdcStartTime + "' as TIMESTAMP), '"+IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT+"') AND to_timestamp(CAST('" + slidingWindowEndTimestamp + "' as TIMESTAMP), '"+IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT+"'))";
                }
            } else if ("BIGQUERY".equalsIgnoreCase(dbType)) {
                // BigQuery compares the column with a quoted string and does not look at
                // cdc_end_date. Its names and literal were already escaped above with the BigQuery
                // backslash rules.
                sqlStmt = "select max(`%s`) as maxTS from `%s`.`%s` where `%s` >= '%s'";
                // Fills the five %s slots in order: update column, schema, table, update column
                // again, and the start literal.
                sqlStmt = String.format(sqlStmt, updateTimestamp, schema, tableName, updateTimestamp, cdcStartTime);
            } else {
                // Any other non-empty dbType is rejected rather than guessed.
                throw new IWException("The database type" + dbType + " is not supported");
            }
        } else if (ingestTimestamp != null && !ingestTimestamp.isEmpty()) {
            // The insert-only branch is reached only when the update column did not resolve.
            // BigQuery has no case here, so it reaches the unsupported-type exception.
            if (StringUtils.isEmpty(dbType)) {
                throw new IWException("The database type  is empty");
            }
            if (dbType.equalsIgnoreCase("Teradata")) {
                if (!isSlidingWindowEndSpecified) {
                    // Same Teradata template as the update branch, on the insert column.
                    sqlStmt = "select max(\"" + ingestTimestamp + "\") from \"" + schema + "\".\"" + tableName + "\" where \"" + ingestTimestamp + "\" >= CAST('" + cdcStartTime + "' AS TIMESTAMP FORMAT 'YYYY-MM-DDBHH:MI:SS')";
                } else {
                    sqlStmt = "select max(\"" + ingestTimestamp + "\") from \"" + schema + "\".\"" + tableName + "\" where \"" + ingestTimestamp + "\" between CAST('" + cdcStartTime + "' AS TIMESTAMP FORMAT 'YYYY-MM-DDBHH:MI:SS') AND CAST('" + slidingWindowEndTimestamp + "' AS TIMESTAMP FORMAT 'YYYY-MM-DDBHH:MI:SS')";
                }
            } else if (dbType.equalsIgnoreCase("oracle")) {
                if (!isSlidingWindowEndSpecified) {
                    // Oracle insert-column template. Both literals are parsed with
                    // oracleDateTimeFormat.
                    sqlStmt = "select max(\"" + ingestTimestamp + "\") as maxTS from \"" + schema + "\".\"" + tableName + "\" where " + "(\"" + ingestTimestamp + "\" >= TO_TIMESTAMP('" + cdcStartTime + "', '" + IWConstants.oracleDateTimeFormat + "'))";
                } else {
                    sqlStmt = "select max(\"" + ingestTimestamp + "\") as maxTS from \"" + schema + "\".\"" + tableName + "\" where " + "(\"" + ingestTimestamp + "\" between TO_TIMESTAMP('" + cdcStartTime + "', '" + IWConstants.oracleDateTimeFormat + "') AND to_timestamp('" + slidingWindowEndTimestamp + "', '" + IWConstants.oracleDateTimeFormat + "'))";
                }
            } else if (dbType.equalsIgnoreCase("SQL Server")) {
                if (!isSlidingWindowEndSpecified) {
                    // SQL Server insert-column template, casting both the column and the literal
                    // to the chosen type.
                    sqlStmt = "select max(cast(\"" + ingestTimestamp + "\" as " + timestampFormatSqlServer + ")) as maxTS from \"" + schema + "\".\"" + tableName + "\" where cast(\"" + ingestTimestamp + "\" as " + timestampFormatSqlServer + ") >= CAST('" + cdcStartTime + "' AS " + timestampFormatSqlServer + ")";
                } else {
                    sqlStmt = "select max(cast(\"" + ingestTimestamp + "\" as " + timestampFormatSqlServer + ")) as maxTS from \"" + schema + "\".\"" + tableName + "\" where cast(\"" + ingestTimestamp + "\" as " + timestampFormatSqlServer + ") between CAST('" + cdcStartTime + "' AS " + timestampFormatSqlServer + ") AND CAST('" + slidingWindowEndTimestamp + "' AS " + timestampFormatSqlServer + ")";
                }
            } else if (dbType.equalsIgnoreCase("netezza") || dbType.equalsIgnoreCase("SAP Hana") || dbType.equalsIgnoreCase("VERTICA") || dbType.equalsIgnoreCase("REDSHIFT")) {
                if (!isSlidingWindowEndSpecified) {
                    // The datetime-cast template shared by Netezza, SAP Hana, Vertica and
                    // Redshift, here on the insert column.
                    sqlStmt = "select max(\"" + ingestTimestamp + "\") as maxTS from \"" + schema + "\".\"" + tableName + "\" where \"" + ingestTimestamp + "\" >= CAST('" + cdcStartTime + "' AS datetime)";
                } else {
                    sqlStmt = "select max(\"" + ingestTimestamp + "\") as maxTS from \"" + schema + "\".\"" + tableName + "\" where \"" + ingestTimestamp + "\" between CAST('" + cdcStartTime + "' AS datetime) AND CAST('" + slidingWindowEndTimestamp + "' AS datetime)";
                }
            } else if (dbType.equalsIgnoreCase("db2") || dbType.equalsIgnoreCase("SybaseIQ") || dbType.equalsIgnoreCase("POSTGRESQL")) {
                if (!isSlidingWindowEndSpecified) {
                    // The timestamp-cast template shared by DB2, SybaseIQ and PostgreSQL, here on
                    // the insert column.
                    sqlStmt = "select max(\"" + ingestTimestamp + "\") as maxTS from \"" + schema + "\".\"" + tableName + "\" where \"" + ingestTimestamp + "\" >= CAST('" + cdcStartTime + "' AS timestamp)";
                } else {
                    sqlStmt = "select max(\"" + ingestTimestamp + "\") as maxTS from \"" + schema + "\".\"" + tableName + "\" where \"" + ingestTimestamp + "\" between CAST('" + cdcStartTime + "' AS timestamp) AND CAST('" + slidingWindowEndTimestamp + "' AS timestamp)";
                }
            } else if (dbType.equalsIgnoreCase("MYSQL") || dbType.equalsIgnoreCase("MARIADB")) {
                if (!isSlidingWindowEndSpecified) {
                    // MySQL and MariaDB insert-column template with backticks and datetime(6)
                    // casts.
                    sqlStmt = "select max(`" + ingestTimestamp + "`) as maxTS from `" + schema + "`.`" + tableName + "` where `" + ingestTimestamp + "` >= CAST('" + cdcStartTime + "' AS datetime(6))";
                } else {
                    sqlStmt = "select max(`" + ingestTimestamp + "`) as maxTS from `" + schema + "`.`" + tableName + "` where `" + ingestTimestamp + "` between CAST('" + cdcStartTime + "' AS datetime(6)) AND CAST('" + slidingWindowEndTimestamp + "' AS datetime(6))";
                }
            } else if(dbType.equalsIgnoreCase("IGNITE")){
                // Ignite delegates to getMaxTSSqlStmtForIgnite, which CASTs the literals to
                // TIMESTAMP without to_timestamp.
                sqlStmt = getMaxTSSqlStmtForIgnite(schema, tableName, cdcStartTime, ingestTimestamp, slidingWindowEndTimestamp, isSlidingWindowEndSpecified);
            } else {
                throw new IWException("The database type" + dbType + " is not supported");
            }
        }
        // Returns the seed statement when neither timestamp column resolved.
        LOGGER.info(dbType.toUpperCase() + " incremental load time query :" + sqlStmt);
        return sqlStmt;
    }

    /**
     * Doubles every occurrence of the quote so the name can sit inside that quote; null passes
     * through. Example with a backtick: a`b becomes a``b.
     */
    private static String doubleQuoteChar(String name, String quote) {
        return name == null ? null : name.replace(quote, quote + quote);
    }

    /**
     * Escapes an identifier for the dialect's quoting. A null name or a null dbType comes back
     * unchanged.
     */
    private static String escapeIdentifier(String name, String dbType) {
        if (name == null || dbType == null) {
            return name;
        }
        if ("BIGQUERY".equalsIgnoreCase(dbType)) {
            // Backslashes are doubled before each backtick is prefixed with one. In the reverse
            // order the added backslash would be doubled too. Example: a`b becomes a\`b, not
            // a\\`b.
            return name.replace("\\", "\\\\").replace("`", "\\`");
        }
        if ("MYSQL".equalsIgnoreCase(dbType) || "MARIADB".equalsIgnoreCase(dbType)) {
            // MySQL and MariaDB escape a backtick inside a backtick-quoted identifier by doubling
            // it.
            return name.replace("`", "``");
        }
        // Every other dialect uses double-quoted identifiers, in which a double quote is doubled.
        return name.replace("\"", "\"\"");
    }

    /**
     * Escapes a value that will sit between single quotes in the dialect's SQL. A null value or a
     * null dbType passes through.
     */
    private static String escapeLiteral(String value, String dbType) {
        if (value == null || dbType == null) {
            return value;
        }
        if ("BIGQUERY".equalsIgnoreCase(dbType)) {
            // The same order rule as in escapeIdentifier applies. With the backslash pass first,
            // it's becomes it\'s. In the reverse order it would become it\\'s, and the quote would
            // end the literal.
            return value.replace("\\", "\\\\").replace("'", "\\'");
        }
        if ("MYSQL".equalsIgnoreCase(dbType) || "MARIADB".equalsIgnoreCase(dbType)) {
            // MySQL and MariaDB also read a backslash as an escape inside string literals by
            // default, so backslashes are doubled before single quotes are.
            return value.replace("\\", "\\\\").replace("'", "''");
        }
        // Other dialects only need the standard doubling of single quotes: it's becomes it''s.
        return value.replace("'", "''");
    }

/**
 * Builds SQL strings for fetching the maximum timestamp during full loads and incremental windows.
 */
	
private static String getMaxTSSqlStmtForIgnite(String schema,String tableName,String cdcStartTime,String ingestTimestamp,String slidingWindowEndTimestamp, boolean isSlidingWindowEndSpecified){
		
	    // Builds the insert-column probe for Ignite. The start, and the end when set, are plain
	    // CASTs to TIMESTAMP, unlike the update-column template, which also applies to_timestamp.
	    String sqlStmt;
	    // The caller passes both the end value and whether cdc_end_date was present. Only the flag
	    // decides the shape of the statement.
	    if(!isSlidingWindowEndSpecified){
    		sqlStmt = "select max(\"" +ingestTimestamp+ "\") as maxTS" + " from " + "\"" + schema + "\"" + "." + "\""+tableName + "\"" + " where \"" + ingestTimestamp
				+ "\" >= CAST("+"'" + cdcStartTime+"'" + " as TIMESTAMP)";	        
	    }else{
	    	// BETWEEN includes both bounds, so a row stamped exactly at the sliding end is
	    	// counted.
	    	sqlStmt = "SELECT max(\"" + ingestTimestamp + "\") as maxTS FROM "+ "\"" + schema +"\""+"."+"\""+tableName +"\""+ " where " + "\"" + ingestTimestamp
					+ "\" BETWEEN CAST("+"'"+cdcStartTime+"'" +" as TIMESTAMP) AND CAST(" +"'"+ slidingWindowEndTimestamp + "'"+" as TIMESTAMP)";
	    }
	    return sqlStmt;
	}
/**
 * Builds the full-load probe for a timestamp-column table. It takes the MAX of the update column,
 * or of the insert column when no update column resolved, over the whole table with no filter.
 * Names are embedded without escaping. An empty dbType or no resolved column returns the seed.
 */
private static String getTimestampBasedFullLoadQuery(String schema, String tableName, DBObject tableObj, String dbType, String sqlStmt,
			DBObject tableObjectFromJob) {
		// Same datetime2/datetime choice as the incremental probe, driven by the source's
		// sql_server_jtds flag.
		String timestampFormatSqlServer="datetime2";
		if(IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(),"sql_server_jtds",false)) {
    		timestampFormatSqlServer="datetime";
    	}
		// Configuration is read from the job's table object. The column list used for name mapping
		// comes from tableObj.
		DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
		String ingestTimestamp = (String) confObj.get("timestamp_column_insert");
		// Mapped to source names. A configured name that matches no column becomes null and does
		// not count as set.
		ingestTimestamp = getOriginalColumnName(tableObj, ingestTimestamp);
		String updateTimestamp = (String) confObj.get("timestamp_column_update");
		updateTimestamp = getOriginalColumnName(tableObj, updateTimestamp);
		// As in the incremental probe, the update column wins whenever it resolved.
		if ((ingestTimestamp != null && !ingestTimestamp.isEmpty()) && (updateTimestamp != null && !updateTimestamp.isEmpty())
				|| (updateTimestamp != null && !updateTimestamp.isEmpty())) {
			if (!StringUtils.isEmpty(dbType)) {
				// BigQuery shares the backtick template with MySQL here, but only in this
				// update-column branch.
				if (dbType.equalsIgnoreCase("MYSQL") || dbType.equalsIgnoreCase("MARIADB") || "BIGQUERY".equalsIgnoreCase(dbType))
				{
					sqlStmt = "select max(`" + updateTimestamp + "`)" + " from  `" + schema + "`.`" + 
							tableName + "`";
				} else if (dbType.equalsIgnoreCase("SQL Server")) {
					// SQL Server casts the column inside MAX to the chosen timestamp type.
					sqlStmt = "select max(cast(\"" + updateTimestamp + "\" as "+ timestampFormatSqlServer +"))" + " from " + "\"" + schema + "\"" + "." + "\"" + tableName + "\"";
				} else {
					// Every other dialect gets double-quoted identifiers, including types that the
					// incremental probe would reject.
					sqlStmt = "select max(\"" + updateTimestamp + "\")" + " from " + "\"" + schema + "\"" + "." + "\"" + tableName + "\"";
				}
			}
		} else if (ingestTimestamp != null && !ingestTimestamp.isEmpty()) {
			if (!StringUtils.isEmpty(dbType)) {
				// Insert-only branch. BigQuery is not listed here, so it takes the double-quoted
				// template below.
				if (dbType.equalsIgnoreCase("MYSQL") || dbType.equalsIgnoreCase("MARIADB")) {
					sqlStmt = "select max(`" + ingestTimestamp + "`)" + " from  `" + schema + "`.`" + tableName + "`";
				} else if (dbType.equalsIgnoreCase("SQL Server")) {
					sqlStmt = "select max(cast(\"" + ingestTimestamp + "\" as "+ timestampFormatSqlServer +")) from "+ "\"" + schema + "\"" + "." + "\"" + tableName + "\"";
				} else {
					sqlStmt = "select max(\"" + ingestTimestamp + "\")" + " from " + "\"" + schema + "\"" + "." + "\"" + tableName + "\"";
				}
			}
		}
		// Logs null when nothing was built and the caller seeded null.
		LOGGER.info("Query For Loadtime FullLoad : " + sqlStmt);
		return sqlStmt;
	}

/**
 * Static helpers that build the SQL which reads the latest audit timestamp for query-based
 * incremental ingestion, one dialect per source database type.
 */
    // Builds the incremental-load timestamp query for the given database type, choosing the SQL
    // dialect and join columns from the SCD type and the query insert/update flags.
    private static String getQueryBasedIngestTimestampQuery(String schema, String tableName, DBObject tableObj, String jobExecTime, String cdcStartTime, String dbType, String sqlStmt, String auditTableSchema,
                                                              String auditTable, String joinColumn, String auditTsColumn, String insertJoinColumn, String updateJoinColumn, String scdType, DBObject tableObjectFromConf) {

        // The flags come from the table object passed as tableObjectFromConf. The caller read
        // scd_type and the join columns from the same object.
        DBObject confObj = (DBObject) tableObjectFromConf.get("ingestion_configuration");
        boolean queryInsertEnabled = false;
        boolean queryUpdateEnabled = false;

        // Flags default to false when absent. A present value must be a Boolean.
        if(confObj.containsField("query_insert_enabled")) {
            queryInsertEnabled = (Boolean)confObj.get("query_insert_enabled");
        }

        if(confObj.containsField("query_update_enabled")) {
            queryUpdateEnabled = (Boolean)confObj.get("query_update_enabled");
        }

        // Renamed names are mapped to source names before escaping, because the SQL refers to the
        // source table's columns.
        insertJoinColumn = getOriginalColumnName(tableObj, insertJoinColumn);
        updateJoinColumn = getOriginalColumnName(tableObj, updateJoinColumn);

        String slidingWindowEndTimestamp = null;
        // When cdc_end_date exists, the templates use BETWEEN start and end; otherwise they use an
        // open-ended >=.
        boolean isSlidingWindowEndSpecified = isSlidingWindowEndSpecified(confObj);
        if(isSlidingWindowEndSpecified) {
            slidingWindowEndTimestamp = (String)confObj.get("cdc_end_date");
        }

        // SQL Server uses datetime2 casts unless the source flag sql_server_jtds selects datetime.
        String timestampFormatSqlServer = "datetime2";
        if(IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "sql_server_jtds", false)) {
            timestampFormatSqlServer = "datetime";
        }

        // Escaping covers every dialect except Ignite. An empty dbType also skips it, but is
        // rejected below anyway.
        if(!StringUtils.isEmpty(dbType) && !dbType.equalsIgnoreCase("IGNITE")) {
            boolean isMySqlDialect = dbType.equalsIgnoreCase("MYSQL") || dbType.equalsIgnoreCase("MARIADB");
            // Only MySQL and MariaDB take backticks. Teradata, SQL Server, Oracle and the rest use
            // double quotes, matching the templates below.
            String identifierQuote = isMySqlDialect ? "`" : "\"";
            schema = escapeSqlIdentifier(schema, identifierQuote);
            tableName = escapeSqlIdentifier(tableName, identifierQuote);
            auditTableSchema = escapeSqlIdentifier(auditTableSchema, identifierQuote);
            auditTable = escapeSqlIdentifier(auditTable, identifierQuote);
            joinColumn = escapeSqlIdentifier(joinColumn, identifierQuote);
            auditTsColumn = escapeSqlIdentifier(auditTsColumn, identifierQuote);
            insertJoinColumn = escapeSqlIdentifier(insertJoinColumn, identifierQuote);
            updateJoinColumn = escapeSqlIdentifier(updateJoinColumn, identifierQuote);
            // Backslashes are doubled only for the MySQL dialect. Single quotes are then doubled
            // in every dialect.
            cdcStartTime = escapeSqlLiteral(cdcStartTime, isMySqlDialect);
            slidingWindowEndTimestamp = escapeSqlLiteral(slidingWindowEndTimestamp, isMySqlDialect);
        }

        // Teradata parses the start and end with an explicit CAST ... FORMAT.
        if(!StringUtils.isEmpty(dbType) && dbType.equalsIgnoreCase("Teradata")) {
           // scd-2 joins on the insert join column, while scd-1 chooses by the enabled flags. Any
           // other scd_type leaves the seed statement.
           if(scdType!=null && scdType.equals("scd-2")) {
               if(!isSlidingWindowEndSpecified) {
                   // Result is the MAX of audit column B over rows of A that join B, from the
                   // start onward. This variant names the result maxTS.
                   sqlStmt = "select max(B.\"" + auditTsColumn + "\") as maxTS FROM \"" + schema + "\".\"" + tableName + "\" A JOIN \""
                           + auditTableSchema + "\".\"" + auditTable + "\" B ON A.\"" + insertJoinColumn + "\" = B.\"" + joinColumn + "\" " + "where ("
                           + "B.\"" + auditTsColumn + "\" >= CAST('" + cdcStartTime + "' AS TIMESTAMP FORMAT 'YYYY-MM-DDBHH:MI:SS'))";
               } else {
                   sqlStmt = "select max(B.\"" + auditTsColumn + "\") as maxTS FROM \"" + schema + "\".\"" + tableName + "\" A JOIN \""
                           + auditTableSchema + "\".\"" + auditTable + "\" B ON A.\"" + insertJoinColumn + "\" = B.\"" + joinColumn + "\" " + "where ("
                           + "B.\"" + auditTsColumn + "\" between CAST('" + cdcStartTime + "' AS TIMESTAMP FORMAT 'YYYY-MM-DDBHH:MI:SS') AND CAST('" +
                           slidingWindowEndTimestamp +"' AS TIMESTAMP FORMAT 'YYYY-MM-DDBHH:MI:SS'))";
               }
           }else if(scdType!=null && scdType.equals("scd-1")){
                // True whenever updates are enabled, so the update join column wins when both
                // flags are on.
                if((queryInsertEnabled && queryUpdateEnabled) || queryUpdateEnabled) {
                    if(!isSlidingWindowEndSpecified) {
                        // Update-join variant. The result column has no alias, which the
                        // positional read in getLatestIngestRecordTimestamp tolerates.
                        sqlStmt= "select max(B.\"" + auditTsColumn + "\") FROM \"" + schema + "\".\"" + tableName + "\" A JOIN \""
                                + auditTableSchema + "\".\"" + auditTable + "\" B ON A.\"" + updateJoinColumn + "\" = B.\"" + joinColumn + "\" " + "where ("
                                + "B.\"" + auditTsColumn + "\" >= CAST('" + cdcStartTime + "' AS TIMESTAMP FORMAT 'YYYY-MM-DDBHH:MI:SS'))";
                    } else {
                        sqlStmt= "select max(B.\"" + auditTsColumn + "\") FROM \"" + schema + "\".\"" + tableName + "\" A JOIN \""
                                + auditTableSchema + "\".\"" + auditTable + "\" B ON A.\"" + updateJoinColumn + "\" = B.\"" + joinColumn + "\" " + "where ("
                                + "B.\"" + auditTsColumn + "\" between CAST('" + cdcStartTime + "' AS TIMESTAMP FORMAT 'YYYY-MM-DDBHH:MI:SS') AND CAST('" +
                                slidingWindowEndTimestamp +"' AS TIMESTAMP FORMAT 'YYYY-MM-DDBHH:MI:SS'))";
                    }
                }else if(queryInsertEnabled) {
                    // Insert-only scd-1 joins on the insert join column. With neither flag set,
                    // the seed stays.
                    if(!isSlidingWindowEndSpecified) {
                        sqlStmt = "select max(B.\"" + auditTsColumn + "\") FROM \"" + schema + "\".\"" + tableName + "\" A JOIN \""
                                + auditTableSchema + "\".\"" + auditTable + "\" B ON A.\"" + insertJoinColumn + "\" = B.\"" + joinColumn + "\" " + "where ("
                                + "B.\"" + auditTsColumn + "\" >= CAST('" + cdcStartTime + "' AS TIMESTAMP FORMAT 'YYYY-MM-DDBHH:MI:SS'))";
                    } else {
                        sqlStmt = "select max(B.\"" + auditTsColumn + "\") FROM \"" + schema + "\".\"" + tableName + "\" A JOIN \""
                                + auditTableSchema + "\".\"" + auditTable + "\" B ON A.\"" + insertJoinColumn + "\" = B.\"" + joinColumn + "\" " + "where ("
                                + "B.\"" + auditTsColumn + "\" between CAST('" + cdcStartTime + "' AS TIMESTAMP FORMAT 'YYYY-MM-DDBHH:MI:SS') AND CAST('" +
                                slidingWindowEndTimestamp +"' AS TIMESTAMP FORMAT 'YYYY-MM-DDBHH:MI:SS'))";
                    }
                }
            }
        }else if(!StringUtils.isEmpty(dbType) && dbType.equalsIgnoreCase("SQL Server")){
            // SQL Server casts the start and end literals to datetime2 or datetime, as chosen
            // above.
            if(scdType!=null && scdType.equals("scd-2")) {
                if(!isSlidingWindowEndSpecified) {
                    sqlStmt = "select max(B.\"" + auditTsColumn + "\") as maxTS FROM \"" + schema + "\".\"" + tableName + "\" A JOIN \"" + auditTableSchema + "\".\"" + auditTable + "\" B ON A.\"" + insertJoinColumn + "\" = B.\"" + joinColumn + "\" " + "where ("
                            + "B.\"" + auditTsColumn + "\" >= CAST('" + cdcStartTime + "' AS " + timestampFormatSqlServer + " ))";
                } else {
                    sqlStmt = "select max(B.\"" + auditTsColumn + "\") as maxTS FROM \"" + schema + "\".\"" + tableName + "\" A JOIN \"" + auditTableSchema + "\".\"" + auditTable + "\" B ON A.\"" + insertJoinColumn + "\" = B.\"" + joinColumn + "\" " + "where ("
                            + "B.\"" + auditTsColumn + "\" between CAST('" + cdcStartTime + "' AS " + timestampFormatSqlServer + " ) AND CAST('" +
                            slidingWindowEndTimestamp +"' AS " + timestampFormatSqlServer + " ))";
                }
            }else if(scdType!=null && scdType.equals("scd-1")){
                // Same flag rule as in the Teradata branch: the update join column whenever
                // updates are enabled.
                if((queryInsertEnabled && queryUpdateEnabled) || queryUpdateEnabled) {
                    if(!isSlidingWindowEndSpecified) {
                        sqlStmt = "select max(B.\"" + auditTsColumn + "\") FROM \"" + schema + "\".\"" + tableName + "\" A JOIN \""
                                + auditTableSchema + "\".\"" + auditTable + "\" B ON A.\"" + updateJoinColumn + "\" = B.\"" + joinColumn + "\" " + "where ("
                                + "B.\"" + auditTsColumn + "\" >= CAST('" + cdcStartTime + "' AS " + timestampFormatSqlServer + " ))";
                    } else {
                        sqlStmt = "select max(B.\"" + auditTsColumn + "\") FROM \"" + schema + "\".\"" + tableName + "\" A JOIN \""
                                + auditTableSchema + "\".\"" + auditTable + "\" B ON A.\"" + updateJoinColumn + "\" = B.\"" + joinColumn + "\" " + "where ("
                                + "B.\"" + auditTsColumn + "\" between CAST('" + cdcStartTime + "' AS " + timestampFormatSqlServer + " ) AND CAST('" +
                                slidingWindowEndTimestamp +"' AS " + timestampFormatSqlServer + " ))";
                    }
                }else if(queryInsertEnabled) {
                    if(!isSlidingWindowEndSpecified) {
                        sqlStmt = "select max(B.\"" + auditTsColumn + "\") FROM \"" + schema + "\".\"" + tableName + "\" A JOIN \""
                                + auditTableSchema + "\".\"" + auditTable + "\" B ON A.\"" + insertJoinColumn + "\" = B.\"" + joinColumn + "\" " + "where ("
                                + "B.\"" + auditTsColumn + "\" >= CAST('" + cdcStartTime + "' AS " + timestampFormatSqlServer + " ))";
                    } else {
                        sqlStmt = "select max(B.\"" + auditTsColumn + "\") FROM \"" + schema + "\".\"" + tableName + "\" A JOIN \""
                                + auditTableSchema + "\".\"" + auditTable + "\" B ON A.\"" + insertJoinColumn + "\" = B.\"" + joinColumn + "\" " + "where ("
                                + "B.\"" + auditTsColumn + "\" between CAST('" + cdcStartTime + "' AS " + timestampFormatSqlServer + " ) AND CAST('" +
                                slidingWindowEndTimestamp + "' AS " + timestampFormatSqlServer + " ))";
                    }
                }
            }
        }else if(!StringUtils.isEmpty(dbType) && (dbType.equalsIgnoreCase("netezza") || dbType.equalsIgnoreCase("SAP Hana") || dbType.equalsIgnoreCase("VERTICA") || dbType.equalsIgnoreCase("REDSHIFT"))){
            // Netezza, SAP Hana, Vertica and Redshift share the same join and cast their literals
            // to datetime.
            if(scdType!=null && scdType.equals("scd-2")) {
                if(!isSlidingWindowEndSpecified) {
                    sqlStmt = "select max(B.\"" + auditTsColumn + "\") as maxTS FROM \"" + schema + "\".\"" + tableName + "\" A JOIN \"" + auditTableSchema + "\".\"" + auditTable + "\" B ON A.\"" + insertJoinColumn + "\" = B.\"" + joinColumn + "\" " + "where ("
                            + "B.\"" + auditTsColumn + "\" >= CAST('" + cdcStartTime + "' AS datetime ))";
                } else {
                    sqlStmt = "select max(B.\"" + auditTsColumn + "\") as maxTS FROM \"" + schema + "\".\"" + tableName + "\" A JOIN \"" + auditTableSchema + "\".\"" + auditTable + "\" B ON A.\"" + insertJoinColumn + "\" = B.\"" + joinColumn + "\" " + "where ("
                            + "B.\"" + auditTsColumn + "\" between CAST('" + cdcStartTime + "' AS datetime ) AND CAST('" +
                            slidingWindowEndTimestamp +"' AS datetime ))";
                }
            }else if(scdType!=null && scdType.equals("scd-1")){
                if((queryInsertEnabled && queryUpdateEnabled) || queryUpdateEnabled) {
                    if(!isSlidingWindowEndSpecified) {
                        sqlStmt = "select max(B.\"" + auditTsColumn + "\") FROM \"" + schema + "\".\"" + tableName + "\" A JOIN \""
                                + auditTableSchema + "\".\"" + auditTable + "\" B ON A.\"" + updateJoinColumn + "\" = B.\"" + joinColumn + "\" " + "where ("
                                + "B.\"" + auditTsColumn + "\" >= CAST('" + cdcStartTime + "' AS datetime ))";
                    } else  {
                        sqlStmt = "select max(B.\"" + auditTsColumn + "\") FROM \"" + schema + "\".\"" + tableName + "\" A JOIN \""
                                + auditTableSchema + "\".\"" + auditTable + "\" B ON A.\"" + updateJoinColumn + "\" = B.\"" + joinColumn + "\" " + "where ("
                                + "B.\"" + auditTsColumn + "\" between CAST('" + cdcStartTime + "' AS datetime ) AND CAST('" +
                                slidingWindowEndTimestamp +"' AS datetime ))";
                    }
                }else if(queryInsertEnabled) {
                    if(!isSlidingWindowEndSpecified) {
                        sqlStmt = "select max(B.\"" + auditTsColumn + "\") FROM \"" + schema + "\".\"" + tableName + "\" A JOIN \""
                                + auditTableSchema + "\".\"" + auditTable + "\" B ON A.\"" + insertJoinColumn + "\" = B.\"" + joinColumn + "\" " + "where ("
                                + "B.\"" + auditTsColumn + "\" >= CAST('" + cdcStartTime + "' AS datetime ))";
                    }else  {
                        sqlStmt = "select max(B.\"" + auditTsColumn + "\") FROM \"" + schema + "\".\"" + tableName + "\" A JOIN \""
                                + auditTableSchema + "\".\"" + auditTable + "\" B ON A.\"" + insertJoinColumn + "\" = B.\"" + joinColumn + "\" " + "where ("
                                + "B.\"" + auditTsColumn + "\" between CAST('" + cdcStartTime + "' AS datetime ) AND CAST('" +
                                slidingWindowEndTimestamp +"' AS datetime ))";
                    }
                }
            }
        }else if(!StringUtils.isEmpty(dbType) && dbType.equalsIgnoreCase("oracle")){
            // Oracle converts the literals with to_timestamp and IWConstants.oracleDateTimeFormat.
            if(scdType!=null && scdType.equals("scd-2")) {
                if(!isSlidingWindowEndSpecified) {
                    sqlStmt = "select max(B.\"" + auditTsColumn + "\") as maxTS FROM \"" + schema + "\".\"" + tableName + "\" A JOIN \"" + auditTableSchema + "\".\"" + auditTable + "\" B ON A.\"" + insertJoinColumn + "\" = B.\"" + joinColumn + "\" " + "where ("
                            + "B.\"" + auditTsColumn + "\" >= to_timestamp('" + cdcStartTime + "','"+ IWConstants.oracleDateTimeFormat+"'))";
                } else {
                    sqlStmt = "select max(B.\"" + auditTsColumn + "\") as maxTS FROM \"" + schema + "\".\"" + tableName + "\" A JOIN \"" + auditTableSchema + "\".\"" + auditTable + "\" B ON A.\"" + insertJoinColumn + "\" = B.\"" + joinColumn + "\" " + "where ("
                            + "B.\"" + auditTsColumn + "\" between to_timestamp('" + cdcStartTime + "','"+ IWConstants.oracleDateTimeFormat+"') AND to_timestamp('" +
                            slidingWindowEndTimestamp +"' ,'"+ IWConstants.oracleDateTimeFormat+"'))";
                }
            }else if(scdType!=null && scdType.equals("scd-1")){
                if((queryInsertEnabled && queryUpdateEnabled) || queryUpdateEnabled) {
                    if(!isSlidingWindowEndSpecified) {
                        sqlStmt = "select max(B.\"" + auditTsColumn + "\") FROM \"" + schema + "\".\"" + tableName + "\" A JOIN \"" + auditTableSchema + "\".\"" + auditTable + "\" B ON A.\"" + updateJoinColumn + "\" = B.\"" + joinColumn + "\" " + "where ("
                                + "B.\"" + auditTsColumn + "\" >= to_timestamp('" + cdcStartTime + "','"+ IWConstants.oracleDateTimeFormat+"'))";
                    } else {
                        sqlStmt = "select max(B.\"" + auditTsColumn + "\") FROM \"" + schema + "\".\"" + tableName + "\" A JOIN \"" + auditTableSchema + "\".\"" + auditTable + "\" B ON A.\"" + updateJoinColumn + "\" = B.\"" + joinColumn + "\" " + "where ("
                                + "B.\"" + auditTsColumn + "\" between to_timestamp('" + cdcStartTime + "','"+ IWConstants.oracleDateTimeFormat+"') AND to_timestamp('" +
                                slidingWindowEndTimestamp +"','"+ IWConstants.oracleDateTimeFormat+"'))";
                    }
                }else if(queryInsertEnabled) {
                    if(!isSlidingWindowEndSpecified) {
                        sqlStmt = "select max(B.\"" + auditTsColumn + "\") FROM \"" + schema + "\".\"" + tableName + "\" A JOIN \"" + auditTableSchema + "\".\"" + auditTable + "\" B ON A.\"" + insertJoinColumn + "\" = B.\"" + joinColumn + "\" " + "where ("
                                + "B.\"" + auditTsColumn + "\" >= to_timestamp('" + cdcStartTime + "','"+ IWConstants.oracleDateTimeFormat+"'))";
                    } else {
                        sqlStmt = "select max(B.\"" + auditTsColumn + "\") FROM \"" + schema + "\".\"" + tableName + "\" A JOIN \"" + auditTableSchema + "\".\"" + auditTable + "\" B ON A.\"" + insertJoinColumn + "\" = B.\"" + joinColumn + "\" " + "where ("
                                + "B.\"" + auditTsColumn + "\" between to_timestamp('" + cdcStartTime + "','"+ IWConstants.oracleDateTimeFormat+"') AND to_timestamp('" +
                                slidingWindowEndTimestamp +"','"+ IWConstants.oracleDateTimeFormat+"'))";
                    }
                }
            }
        }else if(!StringUtils.isEmpty(dbType) && (dbType.equalsIgnoreCase("db2") || dbType.equalsIgnoreCase("SybaseIQ") || dbType.equalsIgnoreCase("POSTGRESQL"))) {
            // DB2, SybaseIQ and PostgreSQL cast their literals to timestamp.
            if(scdType!=null && scdType.equals("scd-2")) {
                if(!isSlidingWindowEndSpecified) {
                    sqlStmt = "select max(B.\"" + auditTsColumn + "\") as maxTS FROM \"" + schema + "\".\"" + tableName + "\" A JOIN \"" + auditTableSchema + "\".\"" + auditTable + "\" B ON A.\"" + insertJoinColumn + "\" = B.\"" + joinColumn + "\" " + "where ("
                            + "B.\"" + auditTsColumn + "\" >= cast('" + cdcStartTime + "' as timestamp))";
                } else {
                    sqlStmt = "select max(B.\"" + auditTsColumn + "\") as maxTS FROM \"" + schema + "\".\"" + tableName + "\" A JOIN \"" + auditTableSchema + "\".\"" + auditTable + "\" B ON A.\"" + insertJoinColumn + "\" = B.\"" + joinColumn + "\" " + "where ("
                            + "B.\"" + auditTsColumn + "\" between cast('" + cdcStartTime + "' as timestamp) AND cast('" +
                            slidingWindowEndTimestamp +"' as timestamp))";
                }
            }else if(scdType!=null && scdType.equals("scd-1")){
                if((queryInsertEnabled && queryUpdateEnabled) || queryUpdateEnabled) {
                    if(!isSlidingWindowEndSpecified) {
                        sqlStmt = "select max(B.\"" + auditTsColumn + "\") FROM \"" + schema + "\".\"" + tableName + "\" A JOIN \"" + auditTableSchema + "\".\"" + auditTable + "\" B ON A.\"" + updateJoinColumn + "\" = B.\"" + joinColumn + "\" " + "where ("
                                + "B.\"" + auditTsColumn + "\" >= cast('" + cdcStartTime + "' as timestamp))";
                    } else {
                        sqlStmt = "select max(B.\"" + auditTsColumn + "\") FROM \"" + schema + "\".\"" + tableName + "\" A JOIN \"" + auditTableSchema + "\".\"" + auditTable + "\" B ON A.\"" + updateJoinColumn + "\" = B.\"" + joinColumn + "\" " + "where ("
                                + "B.\"" + auditTsColumn + "\" between cast('" + cdcStartTime + "' as timestamp) AND cast('" +
                                slidingWindowEndTimestamp +"' as timestamp))";
                    }
                }else if(queryInsertEnabled) {
                    if(!isSlidingWindowEndSpecified) {
                        sqlStmt = "select max(B.\"" + auditTsColumn + "\") FROM \"" + schema + "\".\"" + tableName + "\" A JOIN \"" + auditTableSchema + "\".\"" + auditTable + "\" B ON A.\"" + insertJoinColumn + "\" = B.\"" + joinColumn + "\" " + "where ("
                                + "B.\"" + auditTsColumn + "\" >= cast('" + cdcStartTime + "' as timestamp))";
                    } else {
                        sqlStmt = "select max(B.\"" + auditTsColumn + "\") FROM \"" + schema + "\".\"" + tableName + "\" A JOIN \"" + auditTableSchema + "\".\"" + auditTable + "\" B ON A.\"" + insertJoinColumn + "\" = B.\"" + joinColumn + "\" " + "where ("
                                + "B.\"" + auditTsColumn + "\" between cast('" + cdcStartTime + "' as timestamp) AND cast('" +
                                slidingWindowEndTimestamp +"' as timestamp))";
                    }
                }
            }
        }else if(!StringUtils.isEmpty(dbType) && (dbType.equalsIgnoreCase("MYSQL") || dbType.equalsIgnoreCase("MARIADB"))) {
            // MySQL and MariaDB use backtick identifiers and datetime(6) casts, which keep six
            // fractional digits on the bounds.
            if(scdType!=null && scdType.equals("scd-2")) {
                if(!isSlidingWindowEndSpecified) {
                    sqlStmt = "select max(B.`" + auditTsColumn + "`) as maxTS FROM `" + schema + "`.`" + tableName + "` A JOIN `" + auditTableSchema + "`.`" + auditTable + "` B ON A.`" + insertJoinColumn + "` = B.`" + joinColumn + "` " + "where ("
                            + "B.`" + auditTsColumn + "` >= cast('" + cdcStartTime + "' as datetime(6)))";
                } else {
                    sqlStmt = "select max(B.`" + auditTsColumn + "`) as maxTS FROM `" + schema + "`.`" + tableName + "` A JOIN `" + auditTableSchema + "`.`" + auditTable + "` B ON A.`" + insertJoinColumn + "` = B.`" + joinColumn + "` " + "where ("
                            + "B.`" + auditTsColumn + "` between cast('" + cdcStartTime + "' as datetime(6)) AND cast('" +
                            slidingWindowEndTimestamp +"' as datetime(6)))";
                }
            }else if(scdType!=null && scdType.equals("scd-1")){
                if((queryInsertEnabled && queryUpdateEnabled) || queryUpdateEnabled) {
                    if(!isSlidingWindowEndSpecified) {
                        sqlStmt = "select max(B.`" + auditTsColumn+ "`) FROM `" + schema + "`.`" + tableName + "` A JOIN `" + auditTableSchema + "`.`" + auditTable + "` B ON A.`" + updateJoinColumn + "` = B.`" + joinColumn + "` " + "where ("
                                + "B.`" + auditTsColumn + "` >= cast('" + cdcStartTime + "' as datetime(6)))";
                    }  else {
                        sqlStmt = "select max(B.`" + auditTsColumn+ "`) FROM `" + schema + "`.`" + tableName + "` A JOIN `" + auditTableSchema + "`.`" + auditTable + "` B ON A.`" + updateJoinColumn + "` = B.`" + joinColumn + "` " + "where ("
                                + "B.`" + auditTsColumn + "` between cast('" + cdcStartTime + "' as datetime(6)) AND cast('" +
                                slidingWindowEndTimestamp +"' as datetime(6)))";
                    }
                }else if(queryInsertEnabled) {
                    if(!isSlidingWindowEndSpecified) {
                        sqlStmt = "select max(B.`" + auditTsColumn+ "`) FROM `" + schema + "`.`" + tableName + "` A JOIN `" + auditTableSchema + "`.`" + auditTable + "` B ON A.`" + insertJoinColumn + "` = B.`" + joinColumn + "` " + "where ("
                                + "B.`" + auditTsColumn + "` >= cast('" + cdcStartTime + "' as datetime(6)))";
                    }  else {
                        sqlStmt = "select max(B.`" + auditTsColumn+ "`) FROM `" + schema + "`.`" + tableName + "` A JOIN `" + auditTableSchema + "`.`" + auditTable + "` B ON A.`" + insertJoinColumn + "` = B.`" + joinColumn + "` " + "where ("
                                + "B.`" + auditTsColumn + "` between cast('" + cdcStartTime + "' as datetime(6)) AND cast('" +
                                slidingWindowEndTimestamp +"' as datetime(6)))";
                    }
                }
            }
        } else {
             // Ignite reaches this else only because it is absent from the chains above. Its
             // statement is built from the names as configured, since escaping skipped it.
             if(!StringUtils.isEmpty(dbType) && dbType.equalsIgnoreCase("IGNITE")) {
                sqlStmt = getQueryBasedIngestTSIgnite(schema, tableName, cdcStartTime, sqlStmt, auditTableSchema, auditTable, joinColumn, auditTsColumn, insertJoinColumn, updateJoinColumn, scdType, queryInsertEnabled, queryUpdateEnabled, slidingWindowEndTimestamp, isSlidingWindowEndSpecified);
            }else {
                 // An empty dbType lands here, as does any unlisted type.
                 throw new IWException("The database type" + dbType + " is not supported");
            }
         }
         // Every path that reaches this log has a non-empty dbType, because an empty one threw
         // above.
         LOGGER.info(dbType.toUpperCase() + " incremental load time query :" + sqlStmt);
        return sqlStmt;
    }

    /**
     * Same effect as doubleQuoteChar: the given quote is doubled inside the name, and null passes
     * through.
     */
    private static String escapeSqlIdentifier(String name, String quote) {
        return name == null ? null : name.replace(quote, quote + quote);
    }

    /**
     * Doubles single quotes for a quoted literal. When escapeBackslash is set, backslashes are
     * doubled first; the caller sets it only for MySQL and MariaDB.
     */
    private static String escapeSqlLiteral(String value, boolean escapeBackslash) {
        if (value == null) {
            return null;
        }
        // Example with backslashes on: a\'b becomes a\\''b. With them off it becomes a\''b.
        String escaped = escapeBackslash ? value.replace("\\", "\\\\") : value;
        return escaped.replace("'", "''");
    }

	/**
	 * Builds the query-based CDC probe for Ignite from already-mapped names. scd-2 applies
	 * to_timestamp directly to the start string, while both scd-1 variants first CAST the literal
	 * to TIMESTAMP. With no matching scd_type or flags, the seed statement comes back.
	 */
	private static String getQueryBasedIngestTSIgnite(String schema,
			String tableName, String cdcStartTime, String sqlStmt,
			String auditTableSchema, String auditTable, String joinColumn,
			String auditTsColumn, String insertJoinColumn,
			String updateJoinColumn, String scdType,
			boolean queryInsertEnabled, boolean queryUpdateEnabled,
			String slidingWindowEndTimestamp, boolean isSlidingWindowEndSpecified) {
		if (scdType != null && scdType.equals("scd-2")) {
			if (!isSlidingWindowEndSpecified) {
				sqlStmt = "select max(B.\"" + auditTsColumn + "\") as maxTS FROM \"" + schema +
						  "\".\"" +
						  tableName +
						  "\" A JOIN \"" + auditTableSchema + "\".\"" + auditTable + "\" B ON" +
						  " A.\"" + insertJoinColumn + "\" = B.\"" + joinColumn + "\" where" +
						  " (B.\"" + auditTsColumn + "\" >= to_timestamp('" +
						  cdcStartTime + "','" + IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT + "'))";
			} else {
				sqlStmt = "select max(B.\"" + auditTsColumn + "\") as maxTS FROM \"" + schema +
						  "\".\"" +
						  tableName +
						  "\" A JOIN \"" + auditTableSchema + "\".\"" + auditTable + "\" B ON" +
						  " A.\"" + insertJoinColumn + "\" = B.\"" + joinColumn + "\" where" +
						  " (B.\"" + auditTsColumn + "\" between to_timestamp(\'" +
						  cdcStartTime + "\',\'" + IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT + "\')" +
						  " AND to_timestamp('" + slidingWindowEndTimestamp + "' ,'" + IWConstants
						  .IGNITE_DATE_TIME_MILLIS_FORMAT + "'))";
			}
		} else if (scdType != null && scdType.equals("scd-1")) {
			// Uses the update join column whenever updates are enabled, and the insert join column
			// only when inserts alone are enabled.
			if ((queryInsertEnabled && queryUpdateEnabled) || queryUpdateEnabled) {
				if (!isSlidingWindowEndSpecified) {
					sqlStmt = "select max(B.\"" + auditTsColumn + "\") FROM \"" + schema + "\"." +
							  "\"" + tableName + "\" A JOIN \"" + auditTableSchema + "\"." +
							  "\"" + auditTable + "\" B ON A.\"" + updateJoinColumn + "\" = " +
							  "B.\"" + joinColumn + "\" " + "where (B.\"" + auditTsColumn +
							  "\" >= to_timestamp(CAST(\'" + cdcStartTime + "\' as TIMESTAMP)" +
							  ",\'" + IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT + "\'))";
				} else {
					sqlStmt = "select max(B.\"" + auditTsColumn + "\") FROM \"" + schema + "\"." +
							  "\"" + tableName + "\" A JOIN \"" + auditTableSchema + "\"." +
							  "\"" + auditTable + "\" B ON A.\"" + updateJoinColumn + "\" = " +
							  "B.\"" + joinColumn + "\" " + "where (B.\"" + auditTsColumn +
							  "\" between to_timestamp(CAST(\'" + cdcStartTime + "\' as " +
							  "TIMESTAMP),\'" + IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT + "\')" +
							  " AND to_timestamp(CAST(\'" + slidingWindowEndTimestamp + "\' as " +
							  "TIMESTAMP),\'" + IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT + "\'))";
				}
			} else if (queryInsertEnabled) {
				if (!isSlidingWindowEndSpecified) {
					sqlStmt = "select max(B.\"" + auditTsColumn + "\") FROM \"" + schema + "\"." +
							  "\"" + tableName + "\" A JOIN \"" + auditTableSchema + "\"." +
							  "\"" + auditTable + "\" B ON A.\"" + insertJoinColumn + "\" = " +
							  "B.\"" + joinColumn + "\" " + "where (B.\"" + auditTsColumn +
							  "\" >= to_timestamp(CAST(\'" + cdcStartTime + "\' as TIMESTAMP)" +
							  ",\'" + IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT + "\'))";
				} else {
					sqlStmt = "select max(B.\"" + auditTsColumn + "\") FROM \"" + schema + "\"." +
							  "\"" + tableName + "\" A JOIN \"" + auditTableSchema + "\"." +
							  "\"" + auditTable + "\" B ON A.\"" + insertJoinColumn + "\" = " +
							  "B.\"" + joinColumn + "\" " + "where (B.\"" + auditTsColumn +
							  "\" between to_timestamp(CAST(\'" + cdcStartTime + "\' as " +
							  "TIMESTAMP),\'" + IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT + "\')" +
							  " AND to_timestamp(CAST(\'" + slidingWindowEndTimestamp + "\' as " +
							  "TIMESTAMP),\'" + IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT + "\'))";
				}
			}
		}
		return sqlStmt;
	}

	/**
	 * Builds the Teradata incremental extract for one table and one queryType, insert or update.
	 * Timestamp-column tables get select * filtered on a window over their timestamp columns.
	 * Query-based tables get the configured insert or update query with its time placeholders
	 * filled, wrapped in getTeradataFullyQualifiedQuery. Returns null when no branch builds a
	 * query, for example a cdc-query table whose flag for the requested queryType is off.
	 */
	public static String getTeradataIncrementalCDCQuery(DBObject tableObjFromConf,
														DBObject origTableObject, String dbschema,
														String queryType, String loadTime) {

		String updateQuery,insertQuery,query = null,whereClause = null;
		boolean insertEnabled=false;
		boolean updateEnabled=false;
		try {
			String tableId = tableObjFromConf.get("_id").toString();
			// Gives >= or > for the lower bound, from the table's USE_GTE_FOR_CDC setting (true by
			// default).
			String COMPARATOR = getComparator(tableId);
			// Token searched for in the configured queries. The table setting
			// cdc_start_time_place_holder overrides the default last_ingested_timestamp; the end
			// token below works the same way.
			String cdcStartTimeString  = IngestionConfig.getStringFromTable(IngestionGlobalParams
					.getJobObject(), tableId.toString(), "cdc_start_time_place_holder",
					"last_ingested_timestamp");
			String cdcEndTimeString  = IngestionConfig.getStringFromTable(IngestionGlobalParams
					.getJobObject(), tableId.toString(), "cdc_end_time_place_holder",
					"cdc_end_timestamp");
			// The source table's name as recorded on origTableObject; it is used for the
			// timestamp-column select.
			String origTableName = (String)origTableObject.get("origTableName");
			DBObject confObj = (DBObject)tableObjFromConf.get("ingestion_configuration");
			// Both start values come from last_ingested_cdc_value on the stored table document.
			String startTime = getCDCStartTime(new ObjectId(tableId));
			// Kept free of the sliding-window override and used only for the insert query. The
			// update query and the timestamp filter use startTime.
			String currStartTime = getCDCStartTime(new ObjectId(tableId));
			// When the cdc_start_date key is present it replaces the stored start, even if it
			// holds null.
			startTime = getSlidingWindowStartTime(startTime, confObj);
			// The load time is the default upper bound of the window.
			String endTime = loadTime;
			// When cdc_end_date is present it replaces loadTime as the upper bound.
			endTime = getSlidingWindowEndTime(endTime, confObj);
			if(endTime!=null && !endTime.contains(":")){
				//Append midnight when no time part is given.
				endTime= endTime+" 00:00:00";
			}
			String ingestTimestamp = null;
			String updateTimestamp = null;
			// sync_type must be set. A null value fails at the equals below and is rethrown as
			// IWException.
			String tableType  = (String)confObj.get("sync_type");
			if(tableType.equals("cdc-timestamp-column")) {
				ingestTimestamp  = (String)confObj.get("timestamp_column_insert");
				updateTimestamp = (String)confObj.get("timestamp_column_update");
				// Name mapping uses origTableObject's column list, so the filter names source
				// columns.
				ingestTimestamp = getOriginalColumnName(origTableObject, ingestTimestamp);
				updateTimestamp = getOriginalColumnName(origTableObject, updateTimestamp);
				// With both columns, the filter is an OR of two windows, so a row qualifies if
				// either its insert or its update timestamp falls in range.
				if(ingestTimestamp!=null && !ingestTimestamp.isEmpty() && updateTimestamp!=null &&
						!updateTimestamp.isEmpty()) {
					whereClause =  " where ("+"\""+ingestTimestamp+"\""+" "+COMPARATOR+" cast( '" +
							startTime+"' as timestamp)"+" AND \""+ingestTimestamp+"\""+" <= cast( '"+
							endTime+"' as timestamp )"+") OR ("+"\""+updateTimestamp+"\""+" >= cast( '"+
							startTime+"' as timestamp)"+" AND \""+updateTimestamp+"\""+" <= cast( '"+
							endTime+"' as timestamp))";
				} else if(ingestTimestamp!=null && !ingestTimestamp.isEmpty()) {
					// Insert column only: one window, using the configured comparator on the start
					// and an inclusive end.
					whereClause = " where "+"\""+ingestTimestamp+"\""+" "+COMPARATOR+" cast( '" +
							startTime+"' as timestamp)"+" AND \""+ingestTimestamp+"\""+" <= cast( '"+
							endTime+"' as timestamp )";
				} else if(updateTimestamp!=null && !updateTimestamp.isEmpty()) {
					// Update column only: the same single window, on the update column.
					whereClause = " where "+"\""+updateTimestamp+"\""+" "+COMPARATOR+" cast( '" +
							startTime+"' as timestamp)"+" AND \""+updateTimestamp+"\""+" <= cast( '"+
							endTime+"' as timestamp)";
				}

				// Schema and table are wrapped in double quotes without escaping.
				query = "select * from \"" + dbschema + "\".\"" + origTableName + "\" " +whereClause;
				LOGGER.info("Teradata timestamp based incremental CDC query:" +query);
			} else if(tableType.equals("cdc-query")){
				insertQuery = (String)confObj.get("query_insert");
				updateQuery = (String)confObj.get("query_update");
				// Flags default to false when absent.
				if(confObj.containsField("query_insert_enabled")) {
					insertEnabled = (Boolean) confObj.get("query_insert_enabled");
				}
				if(confObj.containsField("query_update_enabled")) {
					updateEnabled = (Boolean) confObj.get("query_update_enabled");
				}
				// Passed to the select-list builder, where scd-1 or scd-2 shapes the end-date
				// columns of updated rows.
				String tableCategory = (String)confObj.get("scd_type");
				if (insertEnabled && queryType.equals("insert")){
					// replaceAll treats the token as a regular expression, and in its replacement
					// $ and backslash are special. Every occurrence is replaced, and the value is
					// wrapped in single quotes so it becomes a string literal in the query.
					insertQuery = insertQuery.replaceAll(cdcStartTimeString, "'"+currStartTime+"'");
					insertQuery = insertQuery.replaceAll(cdcEndTimeString,"'"+endTime+"'");
					// The configured query becomes the derived table ZIW_TEMP1. The audit-column
					// expressions read its ZIW_REC_ADD_TS column.
					insertQuery = getTeradataFullyQualifiedQuery(tableObjFromConf,origTableObject,"insert",tableCategory)+" from (" +
							insertQuery + ") as ZIW_TEMP1";
					// The outer select * wraps the combined query in one more derived table, named
					// ZIW_TEMP.
					query = "select * from (" + insertQuery +") as ZIW_TEMP";
					LOGGER.info("Teradata incremental Insert Query:"+query);
				}
				// Independent of the insert block: the queryType decides which of the two blocks
				// runs.
				if (updateEnabled && queryType.equals("update")) {
					// The update path reloads the table document from the store by id, so its
					// column list comes from the stored copy rather than the object passed in.
					origTableObject = store.getObjectById("tables", new ObjectId(tableId));
					// Unlike the insert path, the update query gets the sliding-window start.
					updateQuery = updateQuery.replaceAll(cdcStartTimeString, "'"+startTime+"'");
					updateQuery = updateQuery.replaceAll(cdcEndTimeString, "'"+endTime+"'");
					updateQuery = getTeradataFullyQualifiedQuery(tableObjFromConf,origTableObject,"update",tableCategory)+" from (" +
							updateQuery + ") as ZIW_TEMP2";
					query = "select * from (" + updateQuery +") as ZIW_TEMP";
					LOGGER.info("Teradata incremental Update Query:"+query);
				}
			}
		}catch(Exception ex) {
			throw new IWException(ex);
		}
		return query;
	}

	/**
	 * Builds the Teradata select list that precedes FROM: the ZIW audit columns, then each
	 * eligible source column renamed to its target name. queryType insert or full-load reads
	 * ZIW_TEMP1 and update reads ZIW_TEMP2, so the caller must alias its derived table to match.
	 * full-load starts with an extra select * from ( that the caller closes.
	 */
	public static String getTeradataFullyQualifiedQuery(DBObject tableObj, DBObject origTableObject, String queryType, String tableCategory) {
		StringBuilder query = null;
		String modifiedName = null;
		String originalName = null;
		String coltype = null;
		String startDateString = null;
		String endDateTimestampString = null;
		String endDateString = null;
		String targetEndDate = null;
		String targetEndTimestamp = null;
		String statusFlag = "I";
		// SimpleDateFormat keeps mutable parse state, so a fresh instance per call avoids sharing
		// one across threads.
		SimpleDateFormat iwDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat iwDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try{
			// Current local time as text from IWUtil. It is read once, so every target-start value
			// and the scd-2 target end agree.
			String currTime = IWUtil.getLocalTimeStamp();
			// Parsing then formatting keeps only the leading date here, and below the date with
			// whole seconds. parse ignores trailing text such as fractional seconds.
			String dateString = iwDateFormat.format(iwDateFormat.parse(currTime));
			String timeStampString = iwDateTimeFormat.format(iwDateTimeFormat.parse(currTime));
			// New rows get open-ended source and target end values from the IWConstants end
			// strings, and status flag I.
			if(queryType.equals("insert") || queryType.equals("full-load")) {
				startDateString = "ZIW_TEMP1.ZIW_REC_ADD_TS";
				endDateTimestampString = "'"+IWConstants.END_TIMESTAMP_STRING+"'";
				endDateString = "'"+IWConstants.END_DATE_STRING+"'";
				targetEndDate = endDateString;
				targetEndTimestamp = endDateTimestampString;
				statusFlag = "I";
			}else if (queryType.equals("update")) {
				// Updated rows read from ZIW_TEMP2 and carry status U; their end values depend on
				// the scd type.
				startDateString = "ZIW_TEMP2.ZIW_REC_ADD_TS";
				statusFlag = "U";
				// scd-1 uses the same open-ended end strings as inserts.
				if (tableCategory != null && tableCategory.equals("scd-1")) {
					endDateTimestampString = "'"+IWConstants.END_TIMESTAMP_STRING+"'";
					endDateString = "'"+IWConstants.END_DATE_STRING+"'";
					targetEndDate = endDateString;
					targetEndTimestamp = endDateTimestampString;
				}
				// scd-2 closes the source validity one second before the new add time and sets the
				// target end to now. For any other scd_type the end strings stay null;
				// concatenation writes them as the text null, and CAST(null AS DATE) yields SQL
				// NULL.
				if (tableCategory != null && tableCategory.equals("scd-2")) {
					endDateTimestampString = "ZIW_TEMP2.ZIW_REC_ADD_TS -INTERVAL '1' SECOND";
					endDateString = "ZIW_TEMP2.ZIW_REC_ADD_TS";
					targetEndDate = "'"+dateString+"'";
					targetEndTimestamp = "'"+timeStampString+"'";
				}
			}
			// Matched ignoring case here, while the branches above match insert, full-load and
			// update case-sensitively.
			if(queryType.equalsIgnoreCase("full-load")) {
				query = new StringBuilder("select * from ( select ");
			}else{
				query = new StringBuilder("select ");
			}
			//Add the system columns ahead of the source columns.
			query.append(" 'null' as ZIW_ROW_ID")
					.append(",cast("+startDateString+" as DATE) as ZIW_SOURCE_START_DATE")
					.append("," + "cast(" + startDateString+" as TIMESTAMP) as ZIW_SOURCE_START_TIMESTAMP")
					.append("," + "cast(" + "'" + timeStampString + "' as TIMESTAMP) as ZIW_TARGET_START_TIMESTAMP")
					.append(",cast(" + "'" + dateString + "' as DATE) as ZIW_TARGET_START_DATE")
					.append(",CAST("+ endDateString + " AS DATE) as ZIW_SOURCE_END_DATE")
					.append(",CAST("+ endDateTimestampString + " AS TIMESTAMP) as ZIW_SOURCE_END_TIMESTAMP")
					.append(",CAST("+ targetEndDate + " AS DATE) as ZIW_TARGET_END_DATE")
					.append(",CAST("+ targetEndTimestamp + " AS TIMESTAMP) as ZIW_TARGET_END_TIMESTAMP")
					.append("," + "'true' as ZIW_ACTIVE")
					.append(",'false' as ZIW_IS_DELETED")
					.append(",'"+statusFlag + "' as ZIW_STATUS_FLAG");

			// Read from origTableObject, which for updates is the table document just reloaded.
			BasicDBList columnList = (BasicDBList)origTableObject.get("source_columns");

			/**
			 * Add derived split_by_key_derive_column to the list columnList, so that query would include
			 * split_by_key_derive_column.
			 * Note:- It would add derived split_by_key column to the columnList, that query would
			 * return value of derived split_by_key column.
			 */
			CrawlUtils.addDerivedSplitColumnIfNeeded(tableObj, origTableObject, columnList,
					IngestionGlobalParams.getJobId());
			// A raw Iterator over the BasicDBList. Each element is cast to BasicDBObject, so an
			// element that is not a document throws ClassCastException, which is wrapped below.
			for (Iterator column = columnList.iterator(); column.hasNext();) {
				BasicDBObject col = (BasicDBObject) column.next();
				// Drops empty entries and columns flagged as derived partition keys.
				if (!shouldColumnBeAddedToQuery(col)) {
					continue;
				}
				if (col.isEmpty()) {
					continue;
				} else {
					originalName = (String) col.get("origName");
					modifiedName = (String) col.get("name");
					coltype = (String) col.get("type");
					Boolean  isDateTime = (Boolean)col.get("isDateTime");
					Boolean hasTimeComponent = false;
					Boolean hasTimestampComponent = false;
					String format = null;
					Boolean splitBy_key_derive_column = false;
					Boolean isAuditColumnSplit = false;

					String splitByformat = null;
					// The derive flag, the audit flag and date_format are only read when
					// split_by_key_derive_column exists.
					if(col.containsField("split_by_key_derive_column")) {
						splitBy_key_derive_column = (Boolean) col.get
								("split_by_key_derive_column");
						if(col.containsField("isAuditColumn")) {
							isAuditColumnSplit = (Boolean) col.get
									("isAuditColumn");
						}
						splitByformat = (String) col.get("date_format");
					}


					// A derived split column is computed from its parent column instead of being
					// selected by name. Only the derive flag and a date_format together trigger
					// this.
					if(splitByformat != null &&	splitBy_key_derive_column){
						/**
						 * Derive the split value from the parent column using its date format.
						 */
						String parent_column = (String) col.get("parent_col");
						// Teradata formats the parent with the pattern, casts it to varchar(20)
						// and then to integer, and aliases it with the double-quoted target name.
						query.append(",\"")
								.append(parent_column)
								.append("\" (format '")
								.append(splitByformat)
								.append("')(varchar(20)) (integer) as \"")
								.append(modifiedName)
								.append("\" ");
					}else {

						/**
						 * For columns with a time zone, convert them to the target time zone.
						 */

						if (coltype.equalsIgnoreCase("TIMESTAMP WITH TIME ZONE") || coltype
								.equalsIgnoreCase("TIME WITH TIME ZONE")) {
							ObjectId tableId = (ObjectId) tableObj.get("_id");
							// The target zone comes from the table setting iw_target_timezone,
							// with gmt as the fallback.
							String targetTimezone = IngestionConfig.getStringFromTable
									(IngestionGlobalParams.getJobObject(), tableId.toHexString(),
											"iw_target_timezone", "gmt");
							// Zone-aware columns are converted with AT TIME ZONE to the target
							// zone before being renamed.
							query.append(",\"").append(originalName).append("\" at time zone '")
									.append(targetTimezone).append("' as \"")
									.append(modifiedName)
									.append("\" ");
						} else {
							// Plain columns are selected by source name and renamed to the target
							// name.
							query.append(",\"").append(originalName).append("\" as \"")
									.append(modifiedName).append("\" ");
						}
					}
				}
			}
		}catch(Exception ex){
			// Wraps parse and cast failures. A missing source_columns list or a column without a
			// type also ends up here.
			throw new IWException(ex);
		}
		return query.toString();
	}

// Query builders for Oracle, DB2, Sybase and MySQL sources: SELECT column lists, derived
// split-by / partition columns and incremental CDC queries.
    public static String addDB2PartitionOnConstruct(String query, BasicDBObject col,
		    String modifiedName, String format, Boolean isAuditColumn) {
	// Appends a DB2 derived partition column built with varchar_format on its parent column. Audit
	// columns are rejected with IWException before anything is appended.
	if(isAuditColumn) throw new IWException("Audit column partition is not supported");
	String parent_column = (String) col.get("parent_col");
	// Example: parent P, format F and name N append ,varchar_format("P",'F') as "N".
	query = query + ",varchar_format(\"" + parent_column + "\",'" + format +
			"') as \"" + modifiedName + "\"";
	return query;
    }

    public static String addDB2SplitByConstruct(String query, BasicDBObject col,
		    String modifiedName, Boolean isAuditColumnSplit, String splitByformat) {
	// Split variant. The formatted value is cast to INT and the alias is upper-cased, so name n is
	// appended as "N".
	if(isAuditColumnSplit) throw new IWException("Audit column split is not supported");
	String parent_column = (String) col.get("parent_col");
	query = query +
			",CAST(varchar_format(\"" + parent_column + "\", '" + splitByformat +
			"') as INT) as \"" + modifiedName.toUpperCase() + "\"";
	return query;
    }

    public static String addSybasePartitionOnConstruct(String query, BasicDBObject col,
		    String modifiedName, String format, Boolean isAuditColumn) {
	// Audit columns are rejected before anything is appended.
	if(isAuditColumn) throw new IWException("Audit column partition is not supported");
	String parent_column = (String) col.get("parent_col");
	// Sybase datepart takes a datepart name as its first argument, taken from format. The part is
	// then cast to varchar(20).
	query = query + ",cast(datepart(" + format + ",\"" + parent_column +
			"\") as varchar(20)) as \"" + modifiedName + "\"";
	return query;
    }

    public static String addSybaseSplitByConstruct(String query, BasicDBObject col, String modifiedName,
		    Boolean isAuditColumnSplit, String splitByformat) {
	if(isAuditColumnSplit) throw new IWException("Audit column split is not supported");
	String parent_column = (String) col.get("parent_col");
	// Split variant: the datepart is cast to INT and the alias is upper-cased.
	query = query +
			",CAST(datepart( " + splitByformat + ", \"" + parent_column + "\") as INT) as \""
			+ modifiedName.toUpperCase() + "\"";
	return query;
    }

    public static String addMySQLSplitByConstruct(String query, BasicDBObject col,
		    String modifiedName, Boolean isAuditColumnSplit, String splitByformat) {
	if(isAuditColumnSplit) throw new IWException("Audit column split is not supported");
	String parent_column = (String) col.get("parent_col");
	// MySQL formats with DATE_FORMAT and casts to UNSIGNED. Backticks quote the parent and the
	// alias, and the alias is upper-cased.
	query = query +
			",CAST(DATE_FORMAT(`" + parent_column + "`, '" + splitByformat +
			"') as UNSIGNED) as `" + modifiedName.toUpperCase() + "`";
	return query;
    }

    public static String addMySQLPartitionOnConstruct(String query, BasicDBObject col,
		    String modifiedName, String format, Boolean isAuditColumn) {
	if(isAuditColumn) throw new IWException("Audit column partition is not supported");
	String parent_column = (String) col.get("parent_col");
	// Partition variant: the formatted string is kept as is and the alias keeps its case, in
	// backticks.
	query = query + ",DATE_FORMAT(`" + parent_column + "`, '" + format +
			"') as `" + modifiedName + "`";
	return query;
    }

    /**
     * Builds the Oracle select list of ZIW audit columns and renamed source columns. Unlike the
     * other builders it adds a ZIW_SCN column taken from IWConfigManager. DATE-typed audit values
     * follow map_date_to_timestamp: when it is on they keep the time part and are produced with
     * to_timestamp, otherwise with to_date.
     */
    public static String getOracleFullyQualifiedQuery(DBObject tableObjFromJob,
		    DBObject origTableObject, String queryType, String tableCategory) {

	String startDateString = null;
	String startTimestampString = null;
	String endDateTimestampString = null;
	String endDateString = null;
	String targetEndDate = null;
	String targetEndTimestamp = null;
	String statusFlag = "I";
	DBObject confObj = (DBObject) tableObjFromJob.get("ingestion_configuration");
	// Source-level MAP_ORACLE_DATE_TO_TIMESTAMP, overridden by the table's map_date_to_timestamp
	// when present.
	boolean mapDateToTimestamp = getOracleMapDateToTimestamp(confObj);
	SimpleDateFormat iwDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	SimpleDateFormat iwDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	StringBuilder query;
	try {

	    String currTime = IWUtil.getLocalTimeStamp();
	    String dateString = iwDateFormat.format(iwDateFormat.parse(currTime));
	    String timeStampString = iwDateTimeFormat.format(iwDateTimeFormat.parse(currTime));


	    if (queryType.equals("insert") || queryType.equals("full-load")) {
		// ZIW_REC_ADD_TS is first turned into text with TO_CHAR. The select below parses it back
		// with a matching pattern.
		startDateString = "TO_CHAR(ZIW_TEMP1.ZIW_REC_ADD_TS,'" + IWConstants.oracleDateFormat + "')";
		startTimestampString =
				"TO_CHAR(ZIW_TEMP1.ZIW_REC_ADD_TS,'" + IWConstants.oracleDateTimeFormat + "')";
		// With mapping on, the start date keeps hours to seconds, because it is later parsed with
		// the date-time pattern.
		if(mapDateToTimestamp) {
		    startDateString =
		    		    "TO_CHAR(ZIW_TEMP1.ZIW_REC_ADD_TS,'" + IWConstants.oracleDateTimeFormat + "')";
		}
		// Open-ended end values for new rows, quoted as literals.
		endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING + "'";
		endDateString = "'" + IWConstants.END_DATE_STRING + "'";
		targetEndDate = endDateString;
		targetEndTimestamp = endDateTimestampString;
		statusFlag = "I";
	    } else if (queryType.equals("update")) {
		// The update path mirrors the insert conversions but reads from ZIW_TEMP2.
		startDateString = "TO_CHAR(ZIW_TEMP2.ZIW_REC_ADD_TS,'" + IWConstants.oracleDateFormat + "')";
		startTimestampString =
				"TO_CHAR(ZIW_TEMP2.ZIW_REC_ADD_TS,'" + IWConstants.oracleDateTimeFormat + "')";
		if(mapDateToTimestamp) {
		    startDateString =
		    		    "TO_CHAR(ZIW_TEMP2.ZIW_REC_ADD_TS,'" + IWConstants.oracleDateTimeFormat +
				    "')";
		}
		statusFlag = "U";
		// scd-1 uses the same open-ended end strings as inserts.
		if (tableCategory != null && tableCategory.equals("scd-1")) {
		    endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING + "'";
		    endDateString = "'" + IWConstants.END_DATE_STRING + "'";
		    targetEndDate = endDateString;
		    targetEndTimestamp = endDateTimestampString;
		}

		if (tableCategory != null && tableCategory.equals("scd-2")) {
		    // scd-2 ends the previous version one second before the new add time, using Oracle
		    // interval arithmetic before TO_CHAR.
		    endDateTimestampString =
				    " TO_CHAR(ZIW_TEMP2.ZIW_REC_ADD_TS- INTERVAL '1' SECOND,'" +
						    IWConstants.oracleDateTimeFormat + "')";
		    // The scd-2 source end date is the add time rendered with the date pattern, or with
		    // the date-time pattern when mapping is on.
		    endDateString =
				    " TO_CHAR(ZIW_TEMP2.ZIW_REC_ADD_TS,'" + IWConstants.oracleDateFormat + "') ";
		    if(mapDateToTimestamp) {
			endDateTimestampString =
					" TO_CHAR(ZIW_TEMP2.ZIW_REC_ADD_TS- INTERVAL '1' SECOND,'" +
							IWConstants.oracleDateTimeFormat + "')";
			endDateString = " TO_CHAR(ZIW_TEMP2.ZIW_REC_ADD_TS,'" +
							IWConstants.oracleDateTimeFormat + "') ";
		    }
		    // The target end is now, both as a date and as a timestamp.
		    targetEndDate = "'" + dateString + "'";
		    targetEndTimestamp = "'" + timeStampString + "'";
		}
	    }

	    // full-load gets an open select * from ( that the caller closes.
	    if (queryType.equalsIgnoreCase("full-load")) {
		query = new StringBuilder("select * from ( select");
	    } else {
		query = new StringBuilder("select");
	    }
	    // The source id is needed for the SCN expression. If it is absent,
	    // IllegalArgumentException is thrown, and the catch below rewraps it as IWException.
	    if (!origTableObject.containsField("source")) {
		throw new IllegalArgumentException("source key is absent in tableObject " + origTableObject);
	    }
	    ObjectId tableSourceId = (ObjectId) origTableObject.get("source");
	    String sourceId = tableSourceId.toString();
	    // Appended verbatim as a select expression, so it must already be valid Oracle SQL.
	    String scnval  = IWConfigManager.oracleRowSCN(sourceId);
	    if(mapDateToTimestamp) {

		// Mapping on: every DATE audit column is produced with to_timestamp and the date-time
		// pattern, including the end strings.
		query.append(" 'null' as ZIW_ROW_ID,").append(scnval).append(" as ").append("ZIW_SCN").append(",")
						.append("to_timestamp(").append(startDateString).append(",'").append(IWConstants.oracleDateTimeFormat).append("') as ")
						.append("ZIW_SOURCE_START_DATE").append(",")
						.append("to_timestamp(").append(startTimestampString).append(",'").append(IWConstants.oracleDateTimeFormat).append("') as ")
						.append("ZIW_SOURCE_START_TIMESTAMP").append(",")
						.append("to_timestamp('").append(timeStampString).append("','").append(IWConstants.oracleDateTimeFormat).append("')  as ")
						.append("ZIW_TARGET_START_TIMESTAMP").append(",to_timestamp('").append(dateString).append("','").append(IWConstants.oracleDateTimeFormat).append("')  as ")
						.append("ZIW_TARGET_START_DATE").append(",to_timestamp(").append(endDateString).append(",'").append(IWConstants.oracleDateTimeFormat).append("')  as ")
						.append("ZIW_SOURCE_END_DATE").append(",to_timestamp(").append(endDateTimestampString).append(",'").append(IWConstants.oracleDateTimeFormat).append("')  as ")
						.append("ZIW_SOURCE_END_TIMESTAMP").append(",to_timestamp(").append(targetEndDate).append(",'").append(IWConstants.oracleDateTimeFormat).append("') as ")
						.append("ZIW_TARGET_END_DATE").append(",to_timestamp(").append(targetEndTimestamp).append(",'").append(IWConstants.oracleDateTimeFormat).append("')  as ")
						.append("ZIW_TARGET_END_TIMESTAMP")
						.append(",").append("'true' as ").append("ZIW_ACTIVE")
						.append(",'false' as ").append("ZIW_IS_DELETED")
						.append(",'").append(statusFlag).append("' as ").append("ZIW_STATUS_FLAG");
	    } else {
		// Mapping off: DATE audit columns use to_date and oracleDateFormat, while timestamp
		// columns use to_timestamp.
		query.append(" 'null' as ZIW_ROW_ID,").append(scnval).append(" as ").append("ZIW_SCN").append(",")
				.append("to_date(").append(startDateString).append(",'").append(IWConstants.oracleDateFormat).append("') as ")
				.append("ZIW_SOURCE_START_DATE").append(",")
				.append("to_timestamp(").append(startTimestampString).append(",'").append(IWConstants.oracleDateTimeFormat).append("') as ")
				.append("ZIW_SOURCE_START_TIMESTAMP").append(",")
				.append("to_timestamp('").append(timeStampString).append("','").append(IWConstants.oracleDateTimeFormat).append("')  as ")
				.append("ZIW_TARGET_START_TIMESTAMP").append(",to_date('").append(dateString).append("','").append(IWConstants.oracleDateFormat).append("')  as ")
				.append("ZIW_TARGET_START_DATE").append(",to_date(").append(endDateString).append(",'").append(IWConstants.oracleDateFormat).append("')  as ")
				.append("ZIW_SOURCE_END_DATE").append(",to_timestamp(").append(endDateTimestampString).append(",'").append(IWConstants.oracleDateTimeFormat).append("')  as ")
				.append("ZIW_SOURCE_END_TIMESTAMP").append(",to_date(").append(targetEndDate).append(",'").append(IWConstants.oracleDateFormat).append("') as ")
				.append("ZIW_TARGET_END_DATE").append(",to_timestamp(").append(targetEndTimestamp).append(",'").append(IWConstants.oracleDateTimeFormat).append("')  as ")
				.append("ZIW_TARGET_END_TIMESTAMP")
				.append(",").append("'true' as ").append("ZIW_ACTIVE")
				.append(",'false' as ").append("ZIW_IS_DELETED")
				.append(",'").append(statusFlag).append("' as ").append("ZIW_STATUS_FLAG");

	    }
	    BasicDBList columnList = (BasicDBList) origTableObject.get("source_columns");
	    // Called on the same list the loop then walks, so any derived split column it adds is
	    // rendered.
	    CrawlUtils.addDerivedSplitColumnIfNeeded(tableObjFromJob, origTableObject,
			    columnList, IngestionGlobalParams.getJobId());
	    for (Iterator column = columnList.iterator(); column.hasNext(); ) {
		BasicDBObject col = (BasicDBObject) column.next();

		// Combines the eligibility filter and the empty check in one condition.
		if (shouldColumnBeAddedToQuery(col) && !col.isEmpty()) {

		    String originalName = (String) col.get("origName");
		    String modifiedName = (String) col.get("name");
		    String coltype = (String) col.get("type");
		    // Reads the JDBC type code stored on the column; the SQLXML check below compares
		    // against it.
		    Integer sqlType = col.getInt("sqlType");
		    Boolean isDateTime = (Boolean) col.get("isDateTime");
		    Boolean isAuditColumn = false;
		    Boolean partitionOn_key_derive_column = false;
		    String format = null;
		    Boolean splitBy_key_derive_column = false;
		    Boolean isAuditColumnSplit = false;
		    String splitByformat = null;

		    if (col.containsField("split_by_key_derive_column")) {
			splitBy_key_derive_column = (Boolean) col.get("split_by_key_derive_column");
			if (col.containsField("isAuditColumn")) {
			    isAuditColumnSplit = (Boolean) col.get("isAuditColumn");
			}
			splitByformat = (String) col.get("date_format");
		    }

		    if (splitByformat != null && splitBy_key_derive_column) {
			String parent_column = (String) col.get("parent_col");
			// Oracle split column: TO_CHAR with the pattern, cast to INT, with an upper-cased
			// alias.
			query.append(",CAST(TO_CHAR(\"").append(parent_column)
					.append("\", '").append(splitByformat)
					.append("') as INT) as \"")
					.append(modifiedName.toUpperCase())
					.append("\"");
		    } else if (coltype.equalsIgnoreCase("TIMESTAMP WITH TIME ZONE") || coltype
				    .equalsIgnoreCase("TIME WITH TIME ZONE")) {
			ObjectId tableId = (ObjectId) tableObjFromJob.get("_id");
			String targetTimezone = IngestionConfig.getStringFromTable(IngestionGlobalParams
					.getJobObject(), tableId.toHexString(), "iw_target_timezone", "gmt");
			// Zone-aware columns are shifted to the table's iw_target_timezone, gmt by default.
			query.append(",\"").append(originalName)
					.append("\" at time zone '").append(targetTimezone).append("' as \"")
					.append(modifiedName).append("\" ");
		    } else if (sqlType.equals(Types.SQLXML)) {
			// XMLType columns are read as CLOB
			query.append(",(\"").append(originalName).append("\").getClobVal() as \"")
					.append(modifiedName)
					.append("\" ");
		    } else {
			// Every other column is selected by source name and renamed.
			query.append(",\"").append(originalName).append("\" as \"").append(modifiedName).append("\" ");
		    }
		}
	    }
	} catch (Exception ex) {
	    throw new IWException(ex);
	}
	return query.toString();
    }

    /**
     * Builds the MySQL incremental extract. The flow matches the other dialects, but with backtick
     * identifiers and datetime(6) casts.
     */
    public static String getMySQLIncrementalCDCQuery(DBObject tableObjectFromJob,
		    DBObject origTableObject, String dbSchema, String queryType, String loadTime) {
	String whereClause = null, query = null;
	try {
	    String tableId = tableObjectFromJob.get("_id").toString();
	    // Comparator for the lower bound, from USE_GTE_FOR_CDC.
	    String COMPARATOR = getComparator(tableId);
	    // Start and end tokens, overridable per table, that the configured queries contain.
	    String cdcStartTimeString =
			    IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId
					    .toString(), "cdc_start_time_place_holder",
					    "last_ingested_timestamp");
	    String cdcEndTimeString =
			    IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId
					    .toString(), "cdc_end_time_place_holder",
					    "cdc_end_timestamp");
	    String origTableName = (String) origTableObject.get("origTableName");
	    DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
	    ObjectId tableObjId = new ObjectId(tableId);
	    String startTime = getCDCStartTime(tableObjId);
	    // The unwindowed stored start, used for the insert query only.
	    String currStartTime = getCDCStartTime(new ObjectId(tableId));
	    startTime = getSlidingWindowStartTime(startTime, confObj);
	    String endTime = loadTime;
	    endTime = getSlidingWindowEndTime(endTime, confObj);
	    // A date-only end gets midnight appended so it compares as a full timestamp.
	    if(endTime != null && !endTime.contains(":")) {
		endTime = endTime + " 00:00:00";
	    }
	    String tableType = (String) confObj.get("sync_type");
	    // Column names are resolved before the sync-type check, though only the timestamp branch
	    // uses them.
	    String ingestTimestamp = (String) confObj.get("timestamp_column_insert");
	    ingestTimestamp = getOriginalColumnName(origTableObject, ingestTimestamp);
	    String updateTimestamp = (String) confObj.get("timestamp_column_update");
	    updateTimestamp = getOriginalColumnName(origTableObject, updateTimestamp);

	    if (tableType.equals("cdc-timestamp-column")) {
		if (ingestTimestamp != null && ! ingestTimestamp.isEmpty()
				&& updateTimestamp != null && ! updateTimestamp.isEmpty()) {

		    // Both windows use COMPARATOR on the lower bound and <= endTime on the upper, joined
		    // with OR.
		    whereClause = " where (`" + ingestTimestamp
				    + "` " + COMPARATOR + " cast( '" + startTime
				    + "' as datetime(6)) AND `" + ingestTimestamp
				    + "` <= cast( '" + endTime + "' as datetime(6) )) OR (`"
				    + updateTimestamp + "` " + COMPARATOR
				    + " cast( '" + startTime + "' as datetime(6)) AND `"
				    + updateTimestamp + "` <= cast( '" + endTime
				    + "' as datetime(6)))";
		} else if(ingestTimestamp != null && ! ingestTimestamp.isEmpty()) {
		    // Insert column only: a single window.
		    whereClause = " where `" + ingestTimestamp
				    + "` " + COMPARATOR + " cast( '" + startTime
				    + "' as datetime(6)) AND `" + ingestTimestamp
				    + "` <= cast( '" + endTime + "' as datetime(6))";
		} else if(updateTimestamp != null && ! updateTimestamp.isEmpty()) {
		    // Update column only: a single window.
		    whereClause = " where `" + updateTimestamp
				    + "` " + COMPARATOR + " cast( '" + startTime
				    + "' as datetime(6)) AND `" + updateTimestamp
				    + "` <= cast( '" + endTime + "' as datetime(6))";
		}
		// Schema and table are wrapped in backticks without escaping.
		query = "select * from `" + dbSchema + "`.`" + origTableName + "` " + whereClause;
		LOGGER.info("Timestamp based Incremental CDC Query:" + query);
	    } else if (tableType.equals("cdc-query")) {
		String insertQuery = (String) confObj.get("query_insert");
		String updateQuery = (String) confObj.get("query_update");
		boolean insertEnabled = false, updateEnabled = false;
		if(confObj.containsField("query_insert_enabled")) {
		    insertEnabled = (Boolean) confObj.get("query_insert_enabled");
		}
		if(confObj.containsField("query_update_enabled")) {
		    updateEnabled = (Boolean) confObj.get("query_update_enabled");
		}
		String tableCategory = (String) confObj.get("scd_type");

		// Runs only when inserts are enabled and the caller asked for the insert query.
		if(insertEnabled && queryType.equals("insert")) {
		    // The insert query's start token gets the unwindowed stored start.
		    insertQuery = insertQuery.replaceAll(cdcStartTimeString, "'" + currStartTime + "'");
		    insertQuery = insertQuery.replaceAll(cdcEndTimeString, "'" + endTime + "'");
		    // MySQL requires an alias on a derived table. ZIW_TEMP1 also names the source of
		    // ZIW_REC_ADD_TS in the select list.
		    insertQuery = getMySQLFullyQualifiedQuery(tableObjectFromJob, origTableObject,
				    "insert", tableCategory)
				    + " from (" + insertQuery
				    + ") ZIW_TEMP1";
		    query = "select * from (" + insertQuery + ")ZIW_TEMP";
		    LOGGER.info("Incremental Insert Query:" + query);
		}

		if(updateEnabled && queryType.equals("update")) {
		    // The update path reloads the table document before building the select list.
		    origTableObject = store.getObjectById("tables",
				    new ObjectId(tableId));
		    // The update query's start token gets the windowed start.
		    updateQuery = updateQuery.replaceAll(cdcStartTimeString, "'" + startTime + "'");
		    updateQuery = updateQuery.replaceAll(cdcEndTimeString, "'" + endTime + "'");
		    updateQuery = getMySQLFullyQualifiedQuery(tableObjectFromJob, origTableObject,
				    "update", tableCategory) + " from (" + updateQuery
				    + ")ZIW_TEMP2";
		    query = "select * from (" + updateQuery + ")ZIW_TEMP";
		    LOGGER.info("Incremental Update Query:" + query);
		}
	    }
	    // Returns from inside the try; null when neither branch built a query.
	    return query;
	} catch (Exception ex) {
	    throw new IWException(ex);
	}
    }

    /**
     * Builds the MySQL select list of ZIW audit columns and renamed source columns as a String.
     * Audit values are produced with STR_TO_DATE and MySQL % patterns.
     */
    public static String getMySQLFullyQualifiedQuery(DBObject tableObj, DBObject origTableObject, String queryType, String tableCategory) {

        String startDateString = null;
        String endDateTimestampString = null;
        String endDateString = null;
        String targetEndDate = null;
        String targetEndTimestamp = null;
        String statusFlag = "I";

        String query = "";
        SimpleDateFormat iwDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat iwDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {


            String currTime = IWUtil.getLocalTimeStamp();
            String dateString = iwDateFormat.format(iwDateFormat.parse(currTime));
            String timeStampString = iwDateTimeFormat.format(iwDateTimeFormat.parse(currTime));

            // Inserts and full loads read from ZIW_TEMP1 and get open-ended end values.
            if (queryType.equals("insert") || queryType.equals("full-load")) {
                startDateString = "ZIW_TEMP1.ZIW_REC_ADD_TS";
                endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING +"'";
                endDateString =  "'" + IWConstants.END_DATE_STRING +"'";
                targetEndDate = endDateString;
                targetEndTimestamp = endDateTimestampString;
                statusFlag = "I";

            } else if (queryType.equals("update")) {
                // Updates read from ZIW_TEMP2 and carry status U.
                startDateString = "ZIW_TEMP2.ZIW_REC_ADD_TS";
                statusFlag = "U";
                if (tableCategory != null && tableCategory.equals("scd-1")) {
                    endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING +"'";
                    endDateString = "'" + IWConstants.END_DATE_STRING +"'";
                    targetEndDate = endDateString;
                    targetEndTimestamp = endDateTimestampString;
                }
                // scd-2 ends the old version one second earlier with DATE_SUB, and the target end
                // is now.
                if (tableCategory != null && tableCategory.equals("scd-2")) {
                    endDateTimestampString = "DATE_SUB(ZIW_TEMP2.ZIW_REC_ADD_TS, interval 1 SECOND)";
                    endDateString = "ZIW_TEMP2.ZIW_REC_ADD_TS";
                    targetEndDate = "'" + dateString + "'";
                    targetEndTimestamp = "'" + timeStampString + "'";
                }
            }

            // full-load gets an open select * from ( that the caller closes.
            if (queryType.equalsIgnoreCase("full-load")) {
                query = "select * from ( select";
            } else {
                query = "select";
            }
            // STR_TO_DATE is applied to the ZIW_REC_ADD_TS expression as well as to the quoted
            // literals, using either the date pattern or the date-time pattern.
            query += " " + "'null'" + " as " + "ZIW_ROW_ID"
                    + "," + "STR_TO_DATE(" + startDateString + ",'%Y-%m-%d') "+ " as " + "ZIW_SOURCE_START_DATE"
                    + "," + "STR_TO_DATE(" + startDateString + ",'%Y-%m-%d %H:%i:%s') as " + "ZIW_SOURCE_START_TIMESTAMP"
                    + "," + "STR_TO_DATE('" + timeStampString + "','%Y-%m-%d %H:%i:%s') as " + "ZIW_TARGET_START_TIMESTAMP"
                    + "," + "STR_TO_DATE('" + dateString + "','%Y-%m-%d') as " + "ZIW_TARGET_START_DATE"
                    + "," + "STR_TO_DATE(" + endDateString + ",'%Y-%m-%d') as " + "ZIW_SOURCE_END_DATE"
                    + "," + "STR_TO_DATE(" + endDateTimestampString + ",'%Y-%m-%d %H:%i:%s') as " + "ZIW_SOURCE_END_TIMESTAMP"
                    + "," + "STR_TO_DATE(" + targetEndDate + ",'%Y-%m-%d') as " + "ZIW_TARGET_END_DATE"
                    + "," + "STR_TO_DATE(" + targetEndTimestamp + ",'%Y-%m-%d %H:%i:%s') as " + "ZIW_TARGET_END_TIMESTAMP"
                    + "," + "'true'" + " as " + "ZIW_ACTIVE"
                    + "," + "'false'" + " as " + "ZIW_IS_DELETED"
                    + "," + "'" + statusFlag + "'" + " as " + "ZIW_STATUS_FLAG";

            BasicDBList columnList = (BasicDBList) origTableObject.get("source_columns");

            // Adds the derived split-by column to the column list when needed
            CrawlUtils.addDerivedSplitColumnIfNeeded(tableObj, origTableObject, columnList, IngestionGlobalParams.getJobId());
            // Walks the list after addDerivedSplitColumnIfNeeded has run on it.
            for (Iterator column = columnList.iterator(); column.hasNext(); ) {
                BasicDBObject col = (BasicDBObject) column.next();
                if (shouldColumnBeAddedToQuery(col) && !col.isEmpty()) {
                    String originalName = (String) col.get("origName");
                    String modifiedName = (String) col.get("name");
                    String coltype = (String) col.get("type");
                    Boolean isDateTime = (Boolean) (col.get("isDateTime") );
                    Boolean isAuditColumn = false;
                    Boolean isIncrementalColumn = false;
                    String format = null;
                    Boolean splitBy_key_derive_column = false;
                    Boolean isAuditColumnSplit = false;
                    String splitByformat = null;
                    if(col.containsField("split_by_key_derive_column")){
                        splitBy_key_derive_column = (Boolean) col.get("split_by_key_derive_column");
                        if(col.containsField("isAuditColumn"))
                        isAuditColumnSplit = (Boolean) col.get("isAuditColumn");
                        splitByformat = (String) col.get("date_format");
                    }
                            // Derived split columns go through addMySQLSplitByConstruct, which
                            // rejects audit columns.
                            if (splitByformat != null && splitBy_key_derive_column) {
                                query = addMySQLSplitByConstruct(query,col,modifiedName,isAuditColumnSplit,splitByformat);
                            }
                            else {
                                // Backticks quote both the source and target names; neither is
                                // escaped.
                                query += ",`" + originalName + "` as `" + modifiedName + "` ";
                            }

                }
            }

        } catch (Exception ex) {
            throw new IWException(ex);
        }

        return query;
    }

    //contruct Incremental CDC Query for DB2 table and return.
    public static String getDB2IncrementalCDCQuery(DBObject tableObjFromJob, DBObject origTableObject, String dbSchema, String queryType, String loadTime) {
        // Builds the DB2 incremental extract. Besides timestamp-column and query-based tables it
        // supports cdc-log, which reads change rows from the capture tables joined with
        // ASN.IBMSNAP_UOW instead of reading the source table.
        String whereClause = null;
        String query = null;
        try {
            String tableId = tableObjFromJob.get("_id").toString();
            // Comparator for the lower bound, from USE_GTE_FOR_CDC; cdc-log does not use it.
            String COMPARATOR = getComparator(tableId);
            String cdcStartTimeString = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(),tableId.toString(),"cdc_start_time_place_holder","last_ingested_timestamp");
            String cdcEndTimeString = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(),tableId.toString(),"cdc_end_time_place_holder","cdc_end_timestamp");
            String origTableName = (String) origTableObject.get("origTableName");
            com.mongodb.DBObject confObj = (DBObject) tableObjFromJob.get("ingestion_configuration");
            String tableType = (String) confObj.get("sync_type");
            ObjectId tableObjId = new ObjectId(tableId);
            String startTime = getCDCStartTime(tableObjId);
            // The unwindowed stored start, used for the insert query only.
            String currStartTime = getCDCStartTime(new ObjectId(tableId));
            // cdc-log keeps the stored start, while the other sync types take cdc_start_date when
            // it is present.
            if (!tableType.equalsIgnoreCase("cdc-log")) {
                startTime = getSlidingWindowStartTime(startTime, confObj);
            }
            String CDSchema = null;
            String CDTableName = null;
            if (tableType.equalsIgnoreCase("cdc-log")) {
                // The capture schema and table names come from IWUtil, based on the source schema,
                // the table name and the configuration.
                CDSchema = IWUtil.getCDSchemaName(dbSchema, confObj);
                CDTableName = IWUtil.getCDTableName(dbSchema, origTableName, confObj);
            }
            String endTime = loadTime;
            endTime = getSlidingWindowEndTime(endTime, confObj);
            // A date-only end gets midnight appended so it compares as a full timestamp.
            if (endTime != null && !endTime.contains(":"))
                endTime = endTime + " 00:00:00";
            // Resolved for every sync type, though only the timestamp branch uses them.
            String ingestTimestamp = (String) confObj.get("timestamp_column_insert");
            ingestTimestamp = getOriginalColumnName(origTableObject, ingestTimestamp);
            String updateTimestamp = (String) confObj.get("timestamp_column_update");
            updateTimestamp = getOriginalColumnName(origTableObject, updateTimestamp);
            if(tableType.equals("cdc-timestamp-column")){
                if (ingestTimestamp != null && !ingestTimestamp.isEmpty() && updateTimestamp != null && !updateTimestamp.isEmpty()) {
                    // The same OR-of-two-windows filter as the other dialects, cast to DB2
                    // timestamp.
                    whereClause = " where (\"" + ingestTimestamp + "\" " + COMPARATOR + " cast ( '" + startTime + "' as timestamp) AND \"" + ingestTimestamp + "\" <= cast( '" + endTime + "' as timestamp )) OR " +
                            "(\"" + updateTimestamp + "\" " + COMPARATOR + " cast( '" + startTime + "' as timestamp) AND \"" + updateTimestamp + "\" <= cast( '" + endTime + "' as timestamp))";
                } else if (ingestTimestamp != null && !ingestTimestamp.isEmpty()) {
                    whereClause = " where \"" + ingestTimestamp + "\" " + COMPARATOR + " cast( '" + startTime + "' as timestamp) AND \"" + ingestTimestamp + "\" <= cast( '" + endTime + "' as timestamp)";
                } else if (updateTimestamp != null && !updateTimestamp.isEmpty()) {
                    whereClause = " where \"" + updateTimestamp + "\" " + COMPARATOR + " cast( '" + startTime + "' as timestamp) AND \"" + updateTimestamp + "\" <= cast( '" + endTime + "' as timestamp)";
                }
                // Schema and table are double-quoted without escaping.
                query = "select * from \"" + dbSchema + "\".\"" + origTableName + "\" " + whereClause;
                LOGGER.info("DB2 timestamp based Incremental CDC Query:" + query);
            }
            // Log based CDC joins the change-data table with ASN.IBMSNAP_UOW on the commit sequence.
            else if(tableType.equalsIgnoreCase("cdc-log")) {
                // cdc-log uses a strict > on the log marker regardless of USE_GTE_FOR_CDC, and
                // embeds start and end as plain quoted strings. Operations are limited to I, U and
                // D.
                whereClause = " where asn.IBMSNAP_LOGMARKER>'" + startTime +
                        "' and asn.IBMSNAP_LOGMARKER<='" + endTime +
                        "' and cd.IBMSNAP_OPERATION in ('I','U','D')";
                // The capture table is joined to ASN.IBMSNAP_UOW on IBMSNAP_COMMITSEQ, so each
                // change row carries its IBMSNAP_LOGMARKER. Schema and table are not quoted.
                query = "select asn.IBMSNAP_LOGMARKER,cd.* from ASN.IBMSNAP_UOW asn join " + CDSchema + "." + CDTableName +
                        " cd on asn.IBMSNAP_COMMITSEQ=cd.IBMSNAP_COMMITSEQ" + whereClause;
                System.out.println("Incremental Log based CDC query:" + query);
            }

            else if (tableType.equals("cdc-query")) {
                String insertQuery = (String) confObj.get("query_insert");
                String updateQuery = (String) confObj.get("query_update");
                boolean insertEnabled = false;
                boolean updateEnabled = false;
                if (confObj.containsField("query_insert_enabled"))
                    insertEnabled = (Boolean) confObj.get("query_insert_enabled");
                if (confObj.containsField("query_update_enabled"))
                    updateEnabled = (Boolean) confObj.get("query_update_enabled");

                String tableCategory = (String) confObj.get("scd_type");
                if (insertEnabled && queryType.equals("insert")) {
                    // The insert query's start token gets the unwindowed stored value.
                    insertQuery = insertQuery.replaceAll(cdcStartTimeString, "'" + currStartTime + "'");
                    insertQuery = insertQuery.replaceAll(cdcEndTimeString, "'" + endTime + "'");
                    // The user query is wrapped in the fully qualified query with the audit columns.
                    insertQuery = getDB2FullyQualifiedQuery(tableObjFromJob, origTableObject, "insert", tableCategory) + " from (" + insertQuery + ") ZIW_TEMP1";
                    query = "select * from (" + insertQuery + ")ZIW_TEMP";
                    LOGGER.info("DB2 incremental Insert Query:" + query);
                }
                if (updateEnabled && queryType.equals("update")) {
                    // The update path reloads the table document before building the select list.
                    origTableObject = store.getObjectById("tables",new ObjectId(tableId));
                    // The update query's start token gets the windowed start.
                    updateQuery = updateQuery.replaceAll(cdcStartTimeString, "'" + startTime + "'");
                    updateQuery = updateQuery.replaceAll(cdcEndTimeString, "'" + endTime + "'");
                    updateQuery = getDB2FullyQualifiedQuery(tableObjFromJob, origTableObject, "update", tableCategory) + " from (" + updateQuery + ")ZIW_TEMP2";
                    query = "select * from (" + updateQuery + ")ZIW_TEMP";
                    LOGGER.info("DB2 incremental Update Query:" + query);
                }
            }
        } catch (Exception ex) {
            throw new IWException(ex);
        }
        return query;
    }


    /**
     * Builds the Sybase select list of ZIW audit columns and renamed source columns. Every audit
     * value is a plain CAST to date or timestamp.
     */
    public static String getSybaseFullyQualifiedQuery(DBObject tableObj, DBObject origTableObject, String queryType, String tableCategory) {

        String startDateString = null;
        String endDateTimestampString = null;
        String endDateString = null;
        String targetEndDate = null;
        String targetEndTimestamp = null;
        String statusFlag = "I";

        String query = "";
        SimpleDateFormat iwDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat iwDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {


            String currTime = IWUtil.getLocalTimeStamp();
            String dateString = iwDateFormat.format(iwDateFormat.parse(currTime));
            String timeStampString = iwDateTimeFormat.format(iwDateTimeFormat.parse(currTime));

            // Inserts and full loads read from ZIW_TEMP1 with open-ended end values.
            if (queryType.equals("insert") || queryType.equals("full-load")) {
                startDateString = "ZIW_TEMP1.ZIW_REC_ADD_TS";
                endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING +"'";
                endDateString =  "'" + IWConstants.END_DATE_STRING +"'";
                targetEndDate = endDateString;
                targetEndTimestamp = endDateTimestampString;
                statusFlag = "I";

            } else if (queryType.equals("update")) {
                startDateString = "ZIW_TEMP2.ZIW_REC_ADD_TS";
                statusFlag = "U";
                if (tableCategory != null && tableCategory.equals("scd-1")) {
                    endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING +"'";
                    endDateString = "'" + IWConstants.END_DATE_STRING +"'";
                    targetEndDate = endDateString;
                    targetEndTimestamp = endDateTimestampString;
                }
                if (tableCategory != null && tableCategory.equals("scd-2")) {
                    // scd-2 ends the old version one second earlier, using dateadd on seconds.
                    endDateTimestampString = "dateadd(ss,-1,ZIW_TEMP2.ZIW_REC_ADD_TS)";
                    endDateString = "ZIW_TEMP2.ZIW_REC_ADD_TS";
                    targetEndDate = "'" + dateString + "'";
                    targetEndTimestamp = "'" + timeStampString + "'";
                }
            }

            if (queryType.equalsIgnoreCase("full-load")) {
                query = "select * from ( select";
            } else {
                query = "select";
            }
            // Audit columns are cast to date and timestamp. For an update with no scd type the end
            // values become CAST(null AS ...).
            query += " " + "'null'" + " as " + "ZIW_ROW_ID"
                    + "," + "cast(" + startDateString + " as date)"+ " as " + "ZIW_SOURCE_START_DATE"
                    + "," + "cast(" + startDateString + " as timestamp) as " + "ZIW_SOURCE_START_TIMESTAMP"
                    + "," + "cast('" + timeStampString + "' as timestamp) as " + "ZIW_TARGET_START_TIMESTAMP"
                    + "," + "cast('" + dateString + "' as date) as " + "ZIW_TARGET_START_DATE"
                    + "," + "CAST(" + endDateString + " AS date) as " + "ZIW_SOURCE_END_DATE"
                    + "," + "CAST(" + endDateTimestampString + " AS timestamp) as " + "ZIW_SOURCE_END_TIMESTAMP"
                    + "," + "CAST(" + targetEndDate + " AS date) as " + "ZIW_TARGET_END_DATE"
                    + "," + "CAST(" + targetEndTimestamp+ " AS timestamp) as " + "ZIW_TARGET_END_TIMESTAMP"
                    + "," + "'true'" + " as " + "ZIW_ACTIVE"
                    + "," + "'false'" + " as " + "ZIW_IS_DELETED"
                    + "," + "'" + statusFlag + "'" + " as " + "ZIW_STATUS_FLAG";

            BasicDBList columnList = (BasicDBList) origTableObject.get("source_columns");

            // Adds the derived split-by column to the column list when needed
            CrawlUtils.addDerivedSplitColumnIfNeeded(tableObj, origTableObject, columnList, IngestionGlobalParams.getJobId());
            for (Iterator column = columnList.iterator(); column.hasNext(); ) {
                BasicDBObject col = (BasicDBObject) column.next();
                if (shouldColumnBeAddedToQuery(col) && !col.isEmpty()) {
                    String originalName = (String) col.get("origName");
                    String modifiedName = (String) col.get("name");
                    String coltype = (String) col.get("type");
                    Boolean isDateTime = (Boolean) (col.get("isDateTime") );
                    Boolean isAuditColumn = false;
                    Boolean isIncrementalColumn = false;
                    String format = null;
                    Boolean splitBy_key_derive_column = false;
                    Boolean isAuditColumnSplit = false;
                    String splitByformat = null;
                    if(col.containsField("split_by_key_derive_column")){
                        splitBy_key_derive_column = (Boolean) col.get("split_by_key_derive_column");
                        if(col.containsField("isAuditColumn"))
                        isAuditColumnSplit = (Boolean) col.get("isAuditColumn");
                        splitByformat = (String) col.get("date_format");
                    }
                    if (splitByformat != null && splitBy_key_derive_column)  {
                        // Derived split columns use addSybaseSplitByConstruct, which rejects audit
                        // columns.
                        query = addSybaseSplitByConstruct(query,col,modifiedName,isAuditColumnSplit,splitByformat);
                    }
                    else {
                        // Plain columns are double-quoted by source name and renamed, without
                        // escaping.
                        query += ",\"" + originalName + "\" as \"" + modifiedName + "\" ";

                    }

                }
            }


        } catch (Exception ex) {
            throw new IWException(ex);
        }

        return query;
    }

    /**
     * Builds the Sybase incremental extract with timestamp casts, following the same flow as the
     * other dialects.
     */
    public static String getSybaseIncrementalCDCQuery(DBObject tableObjectFromJob,
                                                      DBObject origTableObject,
                                                      String dbSchema,
                                                      String queryType,
                                                      String loadTime) {

        String whereClause = null;
        String query = null;
        try {
            String tableId = tableObjectFromJob.get("_id").toString();
            String COMPARATOR = getComparator(tableId);
            String cdcStartTimeString = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(),
                    tableId.toString(),
                    "cdc_start_time_place_holder", "last_ingested_timestamp");
            String cdcEndTimeString = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(),
                    tableId.toString(),
                    "cdc_end_time_place_holder", "cdc_end_timestamp");

            String origTableName = (String) origTableObject.get("origTableName");

            DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
            ObjectId tableObjId = new ObjectId(tableId);
            String startTime = getCDCStartTime(tableObjId);
            // The unwindowed stored start, kept for the insert query.
            String currStartTime = getCDCStartTime(new ObjectId(tableId));
            startTime = getSlidingWindowStartTime(startTime, confObj);

            String endTime = loadTime;
            endTime = getSlidingWindowEndTime(endTime, confObj);
            // A date-only end gets midnight appended.
            if ((endTime != null) && (!endTime.contains(":"))) {
                // a bare date gets a midnight time part
                endTime = endTime + " 00:00:00";
            }
            String tableType = (String) confObj.get("sync_type");
            String ingestTimestamp = (String) confObj.get("timestamp_column_insert");
            ingestTimestamp = getOriginalColumnName(origTableObject, ingestTimestamp);
            String updateTimestamp = (String) confObj.get("timestamp_column_update");
            updateTimestamp = getOriginalColumnName(origTableObject, updateTimestamp);
            if (tableType.equals("cdc-timestamp-column")) {
                if (ingestTimestamp != null && !ingestTimestamp.isEmpty() && updateTimestamp != null
                        && !updateTimestamp.isEmpty()) {

                    // Both windows use COMPARATOR and an inclusive upper bound, joined with OR.
                    whereClause = " where (\"" + ingestTimestamp + "\" " + COMPARATOR + " cast ( '" + startTime + "' as timestamp)"
                            + " AND " + "\"" + ingestTimestamp
                            + "\" <= cast( '" + endTime + "' as timestamp )) OR " + "(\"" + updateTimestamp + "\""
                            + " " + COMPARATOR + " cast( '" + startTime + "' as timestamp) AND" + " " + "\"" + updateTimestamp
                            + "\" <= cast( '" + endTime + "' as timestamp))";

                } else if (ingestTimestamp != null && !ingestTimestamp.isEmpty()) {
                    whereClause = " where \"" + ingestTimestamp + "\" " + COMPARATOR + " " + "cast( '" + startTime + "' as timestamp)"
                            + " AND " + "\"" + ingestTimestamp + "\" <= cast( '" + endTime + "' as timestamp)";

                } else if (updateTimestamp != null && !updateTimestamp.isEmpty()) {
                    whereClause = " where \"" + updateTimestamp + "\" " + COMPARATOR + " " + "cast( '" + startTime + "' as timestamp)"
                            + " AND " + "\"" + updateTimestamp + "\" <= cast( '" + endTime + "' as timestamp)";
                }
                // Schema and table are double-quoted without escaping.
                query = "select * from \"" + dbSchema + "\"." + "\"" + origTableName + "\" " + whereClause;
                LOGGER.info("Sybase timestamp based Incremental CDC Query:" + query);
            } else if (tableType.equals("cdc-query")) {
                String insertQuery = (String) confObj.get("query_insert");
                String updateQuery = (String) confObj.get("query_update");
                boolean insertEnabled = false;
                boolean updateEnabled = false;
                if (confObj.containsField("query_insert_enabled")) {
                    insertEnabled = (Boolean) confObj.get(("query_insert_enabled"));
                }
                if (confObj.containsField("query_update_enabled")) {
                    updateEnabled = (Boolean) confObj.get("query_update_enabled");
                }
                String tableCategory = (String) confObj.get("scd_type");
                if (insertEnabled && queryType.equals("insert")) {

                    // Insert path: the start token gets the unwindowed stored value and the end
                    // token the resolved end.
                    insertQuery = insertQuery.replaceAll(cdcStartTimeString, "'" + currStartTime + "'");
                    insertQuery = insertQuery.replaceAll(cdcEndTimeString, "'" + endTime + "'");
                    insertQuery = getSybaseFullyQualifiedQuery(tableObjectFromJob, origTableObject, "insert", tableCategory)  + " from (" + insertQuery + ") ZIW_TEMP1";
                    query = "select * from " + "(" + insertQuery + ")ZIW_TEMP";
                    LOGGER.info("Sybase incremental Insert Query:" + query);
                }
                if (updateEnabled && queryType.equals("update")) {
                    // The update path reloads the table document and uses the windowed start.
                    origTableObject = store.getObjectById("tables", new ObjectId(tableId));
                    updateQuery = updateQuery.replaceAll(cdcStartTimeString, "'" + startTime + "'");
                    updateQuery = updateQuery.replaceAll(cdcEndTimeString, "'" + endTime + "'");
                    updateQuery = getSybaseFullyQualifiedQuery(tableObjectFromJob, origTableObject, "update", tableCategory) + " from (" + updateQuery + ")ZIW_TEMP2" ;
                    query = "select * from " + "(" + updateQuery + ")ZIW_TEMP";
                    LOGGER.info("Sybase incremental Update Query:" + query);
                }
            }
        } catch (Exception ex) {
            throw new IWException(ex);
        }
        return query;
    }


    /**
     * Builds the DB2 select list of ZIW audit columns and renamed source columns. Everything runs
     * inside the try, so any failure surfaces as IWException.
     */
    public static String getDB2FullyQualifiedQuery(DBObject tableObj,
                                                   DBObject origTableObject,
                                                   String queryType,
                                                   String tableCategory) {
        try {
            String startDateString = null;
            String endDateTimestampString = null;
            String endDateString = null;
            String targetEndDate = null;
            String targetEndTimestamp = null;
            String statusFlag = "I";
            SimpleDateFormat iwDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat iwDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            String currTime = IWUtil.getLocalTimeStamp();
            String dateString = iwDateFormat.format(iwDateFormat.parse(currTime));
            String timeStampString = iwDateTimeFormat.format(iwDateTimeFormat.parse(currTime));

            // Inserts and full loads read from ZIW_TEMP1 with open-ended end values.
            if (queryType.equals("insert") || queryType.equals("full-load")) {
                startDateString = "ZIW_TEMP1." + "ZIW_REC_ADD_TS";
                endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING + "'";
                endDateString = "'" + IWConstants.END_DATE_STRING + "'";

                targetEndDate = endDateString;
                targetEndTimestamp = endDateTimestampString;

                statusFlag = "I";

            } else if (queryType.equals("update")) {
                // Updates read from ZIW_TEMP2 and carry status U.
                startDateString = "ZIW_TEMP2." + "ZIW_REC_ADD_TS";

                statusFlag = "U";


                if (tableCategory != null && tableCategory.equals("scd-1")) {
                    endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING + "'";
                    endDateString = "'" + IWConstants.END_DATE_STRING + "'";

                    targetEndDate = endDateString;
                    targetEndTimestamp = endDateTimestampString;

                }

                if (tableCategory != null && tableCategory.equals("scd-2")) {
                    // The scd-2 end uses a DB2 labeled duration to subtract one second from the
                    // add time.
                    endDateTimestampString = "(ZIW_TEMP2." + "ZIW_REC_ADD_TS" + "-1 SECOND)";
                    endDateString = "ZIW_TEMP2." + "ZIW_REC_ADD_TS";

                    targetEndDate = "'" + dateString + "'";
                    targetEndTimestamp = "'" + timeStampString + "'";

                }
            }

            String query;
            if (queryType.equalsIgnoreCase("full-load")) {
                query = "select * from ( select";
            } else {
                query = "select";
            }

			/* Static Columns */
            query += " 'null'"  + " as " + "ZIW_ROW_ID";

            // Audit values are CASTs to date and timestamp of the temp alias column, of the
            // literals for now, or of the end strings.
            query += ",cast(" + startDateString + " as date)" + " as " + "ZIW_SOURCE_START_DATE" +
                    ",cast(" + startDateString + " as timestamp)" + " as " + "ZIW_SOURCE_START_TIMESTAMP" +
                    ",cast('" + timeStampString + "' as timestamp)" + " as " + "ZIW_TARGET_START_TIMESTAMP" +
                    ",cast('" + dateString + "' as date)" + " as " + "ZIW_TARGET_START_DATE" +
                    ",CAST(" + endDateString + " AS date)" + " as " + "ZIW_SOURCE_END_DATE" +
                    ",CAST(" + endDateTimestampString + " AS timestamp)" + " as " + "ZIW_SOURCE_END_TIMESTAMP" +
                    ",CAST(" + targetEndDate + " AS date)" + " as " + "ZIW_TARGET_END_DATE" +
                    ",CAST(" + targetEndTimestamp + " AS timestamp)" + " as " + "ZIW_TARGET_END_TIMESTAMP" +
                    ",'" + "true" + "'" + " as " + "ZIW_ACTIVE" +
                    ",'" + "false" + "'" + " as " + "ZIW_IS_DELETED" +
                    ",'" + statusFlag + "'" + " as " + "ZIW_STATUS_FLAG";

            BasicDBList columnList = (BasicDBList) origTableObject.get("source_columns");
            CrawlUtils.addDerivedSplitColumnIfNeeded(tableObj, origTableObject, columnList, IngestionGlobalParams.getJobId());
            // Iterates the same list that addDerivedSplitColumnIfNeeded was given, so any column
            // it adds is visited too.
            for (Object column : columnList) {
                BasicDBObject col = (BasicDBObject) column;
                if (shouldColumnBeAddedToQuery(col)) {

                    if (col.isEmpty()) {
                        continue;
                    }
                    String originalName = (String) col.get("origName");
                    String modifiedName = (String) col.get("name");
                    String coltype = (String) col.get("type");

                    Boolean isDateTime = (Boolean) col.get("isDateTime");
                    Boolean isDB2Time = false;
                    Boolean isVarchar = false;

                    String format = null;
                    Boolean splitBy_key_derive_column = false;
                    Boolean isAuditColumnSplit = false;
                    String splitByformat = null;

                    if (col.containsField("split_by_key_derive_column")) {
                        splitBy_key_derive_column = (Boolean) col.get("split_by_key_derive_column");
                        if (col.containsField("isAuditColumn")) {
                            isAuditColumnSplit = (Boolean) col.get("isAuditColumn");
                        }
                        splitByformat = (String)col.get("date_format");
                    }
                    if(splitByformat != null && splitBy_key_derive_column) {
                        // Derived split columns go through addDB2SplitByConstruct, which rejects
                        // audit columns.
                        query = addDB2SplitByConstruct(query, col, modifiedName, isAuditColumnSplit, splitByformat);
                    } else
                    query += "," + "\"" + originalName + "\"" + " as " + "\"" + modifiedName + "\" ";
                }
            }
            return query;
        } catch (Exception ex) {
            throw new IWException(ex);
        }
    }


    /**
     * Builds the Oracle incremental extract. Besides timestamp-column and query-based tables it
     * handles cdc-ogg, which reads a configured capture table filtered on its refresh time and DML
     * type.
     */
    public static String getOracleIncrementalCDCQuery(DBObject tableObjectFromJob,
                                                      DBObject origTableObject,
                                                      String dbSchema,
                                                      String queryType,
                                                      String loadTime) {

        String whereClause = null;
        String query = null;
        try {
            String tableId = tableObjectFromJob.get("_id").toString();
            String COMPARATOR = getComparator(tableId);
            String cdcStartTimeString = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(),
                    tableId.toString(),
                    "cdc_start_time_place_holder", "last_ingested_timestamp");
            String cdcEndTimeString = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(),
                    tableId.toString(),
                    "cdc_end_time_place_holder", "cdc_end_timestamp");
            String origTableName = (String) origTableObject.get("origTableName");

            DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
            boolean mapDateToTimestamp = getOracleMapDateToTimestamp(confObj);
            ObjectId tableObjId = new ObjectId(tableId);
            String startTime = getCDCStartTime(tableObjId);
            // The unwindowed stored start, kept for the insert query.
            String currStartTime = getCDCStartTime(new ObjectId(tableId));
            startTime = getSlidingWindowStartTime(startTime, confObj);
            String endTime = loadTime;
            endTime = getSlidingWindowEndTime(endTime, confObj);
            // A date-only end gets midnight appended.
            if ((endTime != null) && (!endTime.contains(":"))) {
                endTime = endTime + " 00:00:00";
            }
            String tableType = (String) confObj.get("sync_type");
            String ingestTimestamp = (String) confObj.get("timestamp_column_insert");
            ingestTimestamp = getOriginalColumnName(origTableObject, ingestTimestamp);
            String updateTimestamp = (String) confObj.get("timestamp_column_update");
            updateTimestamp = getOriginalColumnName(origTableObject, updateTimestamp);
            if (tableType.equals("cdc-timestamp-column")) {
                if (ingestTimestamp != null && !ingestTimestamp.isEmpty() && updateTimestamp != null
                        && !updateTimestamp.isEmpty()) {

                    // Oracle parses start and end with to_timestamp and oracleDateTimeFormat; the
                    // two windows are joined with OR.
                    whereClause = " where (\"" + ingestTimestamp + "\" " + COMPARATOR + " to_timestamp( '" + startTime + "', '" + IWConstants.oracleDateTimeFormat + "')"
                            + " AND " + "\"" + ingestTimestamp
                            + "\" <= to_timestamp( '" + endTime + "', '" + IWConstants.oracleDateTimeFormat + "' )) OR " + "(\"" + updateTimestamp + "\""
                            + " " + COMPARATOR + " to_timestamp( '" + startTime + "', '" + IWConstants.oracleDateTimeFormat + "') AND" + " " + "\"" + updateTimestamp
                            + "\" <= to_timestamp( '" + endTime + "', '" + IWConstants.oracleDateTimeFormat + "'))";

                } else if (ingestTimestamp != null && !ingestTimestamp.isEmpty()) {
                    whereClause = " where \"" + ingestTimestamp + "\" " + COMPARATOR + " " + "to_timestamp( '" + startTime + "', '" + IWConstants.oracleDateTimeFormat + "')"
                            + " AND " + "\"" + ingestTimestamp + "\" <= to_timestamp( '" + endTime + "', '" + IWConstants.oracleDateTimeFormat + "' )";

                } else if (updateTimestamp != null && !updateTimestamp.isEmpty()) {
                    whereClause = " where \"" + updateTimestamp + "\" " + COMPARATOR + " " + "to_timestamp( '" + startTime + "', '" + IWConstants.oracleDateTimeFormat + "')"
                            + " AND " + "\"" + updateTimestamp + "\" <= to_timestamp( '" + endTime + "', '" + IWConstants.oracleDateTimeFormat + "')";
                }
                // Schema and table are double-quoted without escaping.
                query = "select * from \"" + dbSchema + "\"." + "\"" + origTableName + "\" " + whereClause;
                LOGGER.info("Oracle timestamp based Incremental CDC Query:" + query);
            } else if (tableType.equals("cdc-query")) {
                String insertQuery = (String) confObj.get("query_insert");
                String updateQuery = (String) confObj.get("query_update");
                boolean insertEnabled = false;
                boolean updateEnabled = false;
                if (confObj.containsField("query_insert_enabled")) {
                    insertEnabled = (Boolean) confObj.get(("query_insert_enabled"));
                }
                if (confObj.containsField("query_update_enabled")) {
                    updateEnabled = (Boolean) confObj.get("query_update_enabled");
                }
                String tableCategory = (String) confObj.get("scd_type");
                if (insertEnabled && queryType.equals("insert")) {

                    insertQuery = insertQuery.replaceAll(cdcStartTimeString, "'" + currStartTime + "'");
                    insertQuery = insertQuery.replaceAll(cdcEndTimeString, "'" + endTime + "'");
                    // getOracleFullyQualifiedQuery needs the source key on the table object, to
                    // build ZIW_SCN.
                    insertQuery = getOracleFullyQualifiedQuery(tableObjectFromJob, origTableObject, "insert", tableCategory)  + " from (" + insertQuery + ") ZIW_TEMP1";
                    query = "select * from " + "(" + insertQuery + ")ZIW_TEMP";
                    LOGGER.info("Oracle incremental Insert Query:" + query);
                }
                if (updateEnabled && queryType.equals("update")) {
                    // The update path reloads the table document, which must also carry the source
                    // key.
                    origTableObject = store.getObjectById("tables", new ObjectId(tableId));
                    updateQuery = updateQuery.replaceAll(cdcStartTimeString, "'" + startTime + "'");
                    updateQuery = updateQuery.replaceAll(cdcEndTimeString, "'" + endTime + "'");
                    updateQuery = getOracleFullyQualifiedQuery(tableObjectFromJob, origTableObject, "update", tableCategory) + " from (" + updateQuery + ")ZIW_TEMP2" ;
                    query = "select * from " + "(" + updateQuery + ")ZIW_TEMP";
                    LOGGER.info("Oracle incremental Update Query:" + query);
                }
            } else if (tableType.equalsIgnoreCase("cdc-ogg")) {
                // Name of the refresh-time column: REFRESH_DATETIME unless the table sets
                // OGG_REFRESH_COL.
                String refreshCol = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId,
                        "OGG_REFRESH_COL", "REFRESH_DATETIME");
                // Name of the DML-type column: SOURCE_DML_TYPE unless the table sets DML_COL.
                String dmlCol = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId,
                        "DML_COL", "SOURCE_DML_TYPE");
                // With no stored or configured start, the table's PAST_TIMESTAMP setting, or the
                // built-in fallback, becomes the lower bound.
                if (StringUtils.isEmpty(startTime)) {
                    startTime = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId, "PAST_TIMESTAMP", "0001-01-01 00:00:00");
                }
                // cdc-ogg always uses >= on the start and keeps only rows whose DML value is one
                // of the three listed strings.
                whereClause = " where \"" + refreshCol + "\"" + " >= " + "to_timestamp( '" + startTime + "', '" + IWConstants.oracleDateTimeFormat + "')"
                        + " AND " + "\"" + refreshCol + "\" <= to_timestamp( '" + endTime + "', '" + IWConstants.oracleDateTimeFormat + "')"
                        + " AND " + "\"" + dmlCol + "\" in ('INSERT','SQL COMPUPDATE','DELETE')";

                String oggschema = (String) confObj.get("ogg_connection_schema");
                String tableName = (String) confObj.get("ogg_captured_instance_name");
                // Reads from the capture table named by ogg_connection_schema and
                // ogg_captured_instance_name, not from the source table.
                query = "select * from \"" + oggschema + "\"." + "\"" + tableName + "\" " + whereClause;
                LOGGER.info("Ogg incremental Query : " + query);
            }
        } catch (Exception ex) {
            throw new IWException(ex);
        }
        return query;
    }

    /**
     * Builds the SQL Server incremental extract. Timestamp-column tables get a cast-based window.
     * cdc-log tables read the change table of the capture instance in the cdc schema. Query-based
     * tables are wrapped in getSQLServerFullyQualifiedQuery, with isTPTorBCP passed on for column
     * quoting.
     */
    public static String getSQLServerIncrementalCDCQuery(DBObject tableObjectFromJob,
            DBObject origTableObject,
            String dbschema,
    	String queryType,
        String loadTime ,boolean isTPTorBCP) {

        String whereClause = null;
        String query = null;
        try {
            String tableId = tableObjectFromJob.get("_id").toString();
            String COMPARATOR = getComparator(tableId);
        	// These tokens are replaced below inside the configured insert and
        	// update queries.
        	String cdcStartTimeString = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "cdc_start_time_place_holder","last_ingested_timestamp");
	    	String cdcEndTimeString = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "cdc_end_time_place_holder", "cdc_end_timestamp");
        	// Read from the job's table object here, whereas the other dialects read it from
        	// origTableObject.
        	String origTableName = (String) tableObjectFromJob.get("origTableName");
            DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
            String tableType = (String)confObj.get("sync_type");
            // captured_instance_name when configured, otherwise schema_table.
            String captureInstanceName = getCaptureInstanceName(dbschema,origTableName,confObj);
            // The change table name is the instance name plus _ct, double-quoted. Example:
            // instance S_T gives "S_T_ct" under the cdc schema.
            String capturedTableName = "\"" + captureInstanceName + "_ct" + "\"";
            String startTime = getCDCStartTime(new ObjectId(tableId));
			// Both start values read the stored last_ingested_cdc_value; only startTime takes the
			// sliding window.
			String currStartTime = getCDCStartTime(new ObjectId(tableId));
            // The sliding window moves the start only for timestamp and query based types. The end
            // window below applies to every type.
            if(!tableType.equalsIgnoreCase("cdc-log")){
                startTime = getSlidingWindowStartTime(startTime,confObj);
            }
            String endTime = loadTime;
            endTime = getSlidingWindowEndTime(endTime,confObj);

            if (endTime != null && !endTime.contains(":")) {
                // A date-only end gets midnight appended.
                endTime += " 00:00:00";
            }

            // datetime2 unless the source sets sql_server_jtds.
            String timestampFormatSqlServer = "datetime2";
            if(IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(),"sql_server_jtds", false))
                timestampFormatSqlServer = "datetime";

            // This match is case-sensitive, while "cdc-log" is matched ignoring case. A null
            // sync_type fails at the sliding-window check above and surfaces as an IWException.
            if (tableType.equals("cdc-timestamp-column")) {

                String ingestTimestamp = (String)confObj.get("timestamp_column_insert");
                ingestTimestamp = getOriginalColumnName(origTableObject,ingestTimestamp);
                
                String updateTimestamp = (String)confObj.get("timestamp_column_update");
                updateTimestamp = getOriginalColumnName(origTableObject,updateTimestamp);

                if (ingestTimestamp != null && !ingestTimestamp.isEmpty()
                    && updateTimestamp != null && !updateTimestamp.isEmpty()) {

                    // Both sides of every comparison are cast to the chosen type, so a string or
                    // date column still compares as a timestamp.
                    whereClause = " where (cast(\"" + ingestTimestamp + "\" as " + timestampFormatSqlServer + ") " + COMPARATOR +" cast( '" + startTime + "' as "+ timestampFormatSqlServer + ") AND cast(\""
                        + ingestTimestamp + "\" as "+ timestampFormatSqlServer + ") <= cast( '"+ endTime + "' as "+ timestampFormatSqlServer + " )) OR (cast(\""
                        + updateTimestamp + "\" as "+ timestampFormatSqlServer + ") " + COMPARATOR +" cast( '" + startTime + "' as "+ timestampFormatSqlServer + ") AND cast(\""
                        + updateTimestamp + "\" as "+ timestampFormatSqlServer + ") <= cast( '"+ endTime + "' as " + timestampFormatSqlServer + "))";

                } else if (ingestTimestamp != null && !ingestTimestamp.isEmpty()) {

                    whereClause = " where cast(\"" + ingestTimestamp + "\" as " + timestampFormatSqlServer + ") " + COMPARATOR +" cast( '" + startTime + "' as "+ timestampFormatSqlServer + ") AND cast(\""
                        + ingestTimestamp + "\" as "+ timestampFormatSqlServer + ") <= cast( '"+ endTime + "' as "+ timestampFormatSqlServer + " )";

                } else if (updateTimestamp != null && !updateTimestamp.isEmpty()) {
                    whereClause = " where cast(\"" + updateTimestamp + "\" as " + timestampFormatSqlServer + ") " + COMPARATOR +" cast( '" + startTime + "' as "+ timestampFormatSqlServer + ") AND cast(\""
                        + updateTimestamp + "\" as "+ timestampFormatSqlServer + ") <= cast( '"+ endTime + "' as " + timestampFormatSqlServer + ")";

                }
                // Schema and table are double-quoted without escaping.
                query = "select * from " + "\"" + dbschema + "\"" + "." + "\"" + origTableName + "\"" + " " + whereClause;
                LOGGER.info("SQLServer timestamp based incremental CDC query:" + query);
            } else if (tableType.equalsIgnoreCase("cdc-log")) {
                // cdc-log filters on the time that sys.fn_cdc_map_lsn_to_time maps from each row's
                // start LSN, inclusive at both ends. It keeps only operation codes 1, 2 and 4.
                whereClause = " where sys.fn_cdc_map_lsn_to_time(__$START_LSN) >='" + startTime + "' " +
                    "and sys.fn_cdc_map_lsn_to_time(__$START_LSN) <='" + endTime + "' " +
                    "and __$operation in (1,2,4)";
                query = "select * from cdc." + capturedTableName + whereClause;
                LOGGER.info("SQLServer Incremental Log based CDC query:" + query);
            } else if (tableType.equals("cdc-query")) {
                String insertQuery = (String)confObj.get("query_insert");
                String updateQuery = (String)confObj.get("query_update");
                boolean insertEnabled = false;
                boolean updateEnabled = false;
                if (confObj.containsField("query_insert_enabled")) insertEnabled = (Boolean) confObj.get("query_insert_enabled");
                if (confObj.containsField("query_update_enabled")) updateEnabled = (Boolean) confObj.get("query_update_enabled");
                String tableCategory = (String) confObj.get("scd_type");
                // Runs only when inserts are enabled and the insert query was requested.
                if (insertEnabled && queryType.equals("insert")) {

					insertQuery = insertQuery.replaceAll(cdcStartTimeString,
						"'" + currStartTime + "'");
					insertQuery = insertQuery.replaceAll(cdcEndTimeString,
						"'" + endTime + "'");
					// isTPTorBCP is passed through to addQuoteNameForBCP for each plain column.
					insertQuery = getSQLServerFullyQualifiedQuery(tableObjectFromJob,
						origTableObject,
						"insert",
						tableCategory, isTPTorBCP) + " from (" + insertQuery + ") as ZIW_TEMP1";

                    // The outer and inner derived tables are aliased with AS, since SQL Server
                    // requires an alias on a derived table.
                    query = "select * from (" + insertQuery + ") as ZIW_TEMP";
                    LOGGER.info("SQLServer incremental Insert Query:" + query);
                }
                if (updateEnabled && queryType.equals("update")) {
					// The update path reloads the table document by id.
					origTableObject = store.getObjectById(
						"tables",
						new ObjectId(tableId));

					// The update query's start token gets the windowed start.
					updateQuery = updateQuery.replaceAll(cdcStartTimeString,
						"'" + startTime + "'");
					updateQuery = updateQuery.replaceAll(cdcEndTimeString,
						"'" + endTime + "'");
					updateQuery = getSQLServerFullyQualifiedQuery(tableObjectFromJob,
						origTableObject,
						"update",
						tableCategory, isTPTorBCP) + " from (" + updateQuery + ") as ZIW_TEMP2";

                    query = "select * from (" + updateQuery + ") as ZIW_TEMP";
                    LOGGER.info("SQL Server incremental Update Query:" + query);
                }
            }
        } catch (Exception ex) {
           throw new IWException(ex);
        }
        return query;
    }

    /**
     * Constructs a SQL Server specific query which handles CDC attributes.
     * 
     * @param DBObject tableObj - table configuration
     * @param DBObject origTableObject - source table configuration
     * @param String queryType - full-load/insert/update
     * @param String tableCategory - scd-1/scd-2
     * @param boolean isTPTorBCP - whether column names are quoted for BCP
     * @return generated query in string format.
     */
    public static String getSQLServerFullyQualifiedQuery(DBObject tableObj, DBObject origTableObject, String queryType,
	String tableCategory, boolean isTPTorBCP) {
	
		// Holds the SQL expressions for the audit values; they are chosen below from queryType and
		// tableCategory.
		String startDateString = null;
		String endDateTimestampString = null;
		String endDateString = null;
		String targetEndDate = null;
		String targetEndTimestamp = null;
		String statusFlag = "I";
		// With sql_server_jtds set, dates and timestamps are both cast to datetime; otherwise to
		// date and datetime2.
		String dateFormat = "date";
        String timestampFormatSqlServer = "datetime2";
        if(IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(),"sql_server_jtds", false)) {
            dateFormat = "datetime";
            timestampFormatSqlServer = "datetime";
        }

		SimpleDateFormat iwDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");
		SimpleDateFormat iwDateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
		StringBuilder query;

		try {
			String currTime = IWUtil.getLocalTimeStamp();
			// Parsing and re-formatting keeps only the leading date, or the date and whole seconds,
			// of the local timestamp. Any trailing text such as fractional seconds is
			// dropped.
			String dateString = iwDateFormat.format(iwDateFormat.parse(currTime));
			String timeStampString = iwDateTimeFormat.format(
				iwDateTimeFormat.parse(currTime));

			// Inserts and full loads read the add time from ZIW_TEMP1 and use open-ended end
			// values.
			if (queryType.equals("insert") || queryType.equals("full-load")) {
				startDateString = "ZIW_TEMP1.ZIW_REC_ADD_TS";
				endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING + "'";
				endDateString = "'" + IWConstants.END_DATE_STRING + "'";
				targetEndDate = endDateString;
				targetEndTimestamp = endDateTimestampString;
				statusFlag = "I";
			} else if (queryType.equals("update") ) {
				startDateString = "ZIW_TEMP2.ZIW_REC_ADD_TS";
				statusFlag = "U";
				// scd-1 uses the same open-ended end strings as inserts.
				if (tableCategory != null && tableCategory.equals("scd-1")) {
					endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING + "'";
					endDateString = "'" + IWConstants.END_DATE_STRING + "'";
					targetEndDate = endDateString;
					targetEndTimestamp = endDateTimestampString;
				}
				if (tableCategory != null && tableCategory.equals("scd-2")) {
  					// scd-2 closes the old version one second before the new add time, using
  					// DATEADD.
  					endDateTimestampString = "DATEADD(SECOND,-1,ZIW_TEMP2.ZIW_REC_ADD_TS)";
					endDateString = "ZIW_TEMP2.ZIW_REC_ADD_TS";
					targetEndDate = "'" + dateString + "'";
					targetEndTimestamp = "'" + timeStampString + "'";
				}
            }
			
			// full-load gets an open select * from ( that the caller closes.
			if (queryType.equalsIgnoreCase("full-load")) {
				query = new StringBuilder("select * from ( select");
			} else {
				query = new StringBuilder("select");
			}
			
			// Expression for ZIW_SEQVAL: a typed NULL, so the column has bigint type.
			String seqval = " cast(null as bigint) ";
			
			// ZIW_SEQVAL is added only when IWUtil.checkWhetherSeqValColisPresent reports it for
			// origTableObject. It then sits right after ZIW_ROW_ID.
			boolean isSeqValPresent = IWUtil.checkWhetherSeqValColisPresent(origTableObject);
			if(isSeqValPresent){		
				query.append(" 'null' as ZIW_ROW_ID, " +
								seqval + " as " + "ZIW_SEQVAL" +
								", cast(" + startDateString +
								" as " + dateFormat +") as " + "ZIW_SOURCE_START_DATE" +
								"," +"cast(" +
								startDateString +
								" as " + timestampFormatSqlServer +") as " + "ZIW_SOURCE_START_TIMESTAMP" +
								"," + "cast('" +
								timeStampString + "' as " + timestampFormatSqlServer +") as " + "ZIW_TARGET_START_TIMESTAMP"+
								",cast('" + dateString + "' as " + dateFormat + ") as " + "ZIW_TARGET_START_DATE" +
								",CAST(" + endDateString + " AS " + dateFormat + ") as " + "ZIW_SOURCE_END_DATE" +
								",CAST(" + endDateTimestampString + " AS " + timestampFormatSqlServer + ") as " + "ZIW_SOURCE_END_TIMESTAMP" +
								",CAST(" + targetEndDate + " AS " + dateFormat + ") as " + "ZIW_TARGET_END_DATE" +
								",CAST(" + targetEndTimestamp + " AS " + timestampFormatSqlServer + ") as " + "ZIW_TARGET_END_TIMESTAMP"+
								"," + "'true'" + " as " + "ZIW_ACTIVE" + "," +
								"'false'" + " as " + "ZIW_IS_DELETED" +
								",'" + statusFlag + "' as " + "ZIW_STATUS_FLAG");
			}else{
			// The same audit columns, without ZIW_SEQVAL.
			query.append(" 'null' as ZIW_ROW_ID, cast(" +
								startDateString +
								" as " + dateFormat +") as " + "ZIW_SOURCE_START_DATE" +
								"," +
								"cast(" +
								startDateString +
								" as " + timestampFormatSqlServer +") as " + "ZIW_SOURCE_START_TIMESTAMP" +
								"," +
								"cast('" +
								timeStampString + "' as " + timestampFormatSqlServer +") as " + "ZIW_TARGET_START_TIMESTAMP"+
								",cast('" + dateString + "' as " + dateFormat + ") as " + "ZIW_TARGET_START_DATE" +
								",CAST(" + endDateString + " AS " + dateFormat + ") as " + "ZIW_SOURCE_END_DATE" +
								",CAST(" + endDateTimestampString + " AS " + timestampFormatSqlServer + ") as " + "ZIW_SOURCE_END_TIMESTAMP" +
								",CAST(" + targetEndDate + " AS " + dateFormat + ") as " + "ZIW_TARGET_END_DATE" +
								",CAST(" + targetEndTimestamp + " AS " + timestampFormatSqlServer + ") as " + "ZIW_TARGET_END_TIMESTAMP"+
								"," +
								"'true'" + " as " + "ZIW_ACTIVE" + "," +
								"'false'" + " as " + "ZIW_IS_DELETED" +
								",'" + statusFlag + "' as " + "ZIW_STATUS_FLAG");
			}	
			BasicDBList columnList = (BasicDBList) origTableObject.get("source_columns");
			// Called on the same list the loop then walks.
			CrawlUtils.addDerivedSplitColumnIfNeeded(tableObj,origTableObject,columnList,IngestionGlobalParams.getJobId());
			for (Iterator<Object> column = columnList.iterator(); column.hasNext();)
				{
					BasicDBObject col = (BasicDBObject) column.next();
					if (shouldColumnBeAddedToQuery(col) && !col.isEmpty()) {
					String originalName = (String) col.get("origName");
					String modifiedName = (String) col.get("name");
					String coltype = (String) col.get("type");
						Boolean isDateTime = (Boolean) col.get("isDateTime");
						Boolean isEpochMsecTime = false;
						Boolean isEpochTime = false;

						String format = null;
					Boolean splitBy_key_derive_column = false;
					Boolean isAuditColumnSplit = false;
					String splitByformat = null;
					if (col.containsField("split_by_key_derive_column")) {
						splitBy_key_derive_column = (Boolean) col
							.get("split_by_key_derive_column");
						if (col.containsField("isAuditColumn")) {
							isAuditColumnSplit = (Boolean) col.get("isAuditColumn");
						}
						splitByformat = (String) col.get("date_format");
					}
					if (splitByformat != null
						&& splitBy_key_derive_column) {
						String parent_column = (String) col
							.get("parent_col");
							// SQL Server split column: FORMAT with the pattern, cast to INT, with
							// an upper-cased alias.
							query.append(",CAST(format(\"").append(parent_column).append("\", '").append(splitByformat).append("') as INT) as \"")
							.append(modifiedName.toUpperCase()).append("\"");
					} else {
							// Quoting of the source name is delegated to addQuoteNameForBCP, which
							// may wrap string columns in QUOTENAME.
							query.append(",").append(addQuoteNameForBCP(tableObj ,originalName,isTPTorBCP,coltype)).append(" as \"").append(modifiedName).append("\" ");
					}
				}
			}
		} catch (Exception ex) {
			throw new IWException(ex);
		}
		return query.toString();
	}

    /**
     * Constructs a Netezza specific query which handles CDC attributes.
     * 
     * @param DBObject tableObj - table configuration
     * @param DBObject origTableObject - source table configuration
     * @param String queryType - full-load/insert/update
     * @param String tableCategory - scd-1/scd-2
     * @return generated query in string format.
     */
    public static String getNetezzaFullyQualifiedQuery(DBObject tableObj, DBObject origTableObject, String queryType,
	String tableCategory) {
	
		// Holds the Netezza audit expressions. For an update with no scd type the end expressions
		// stay null and are emitted as CAST(null AS ...).
		String startDateString = null;
		String endDateTimestampString = null;
		String endDateString = null;
		String targetEndDate = null;
		String targetEndTimestamp = null;
		String statusFlag = "I";

		SimpleDateFormat iwDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");
		SimpleDateFormat iwDateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
		StringBuilder query;

		try {
			String currTime = IWUtil.getLocalTimeStamp();
			String dateString = iwDateFormat.format(iwDateFormat.parse(currTime));
			String timeStampString = iwDateTimeFormat.format(
				iwDateTimeFormat.parse(currTime));

			// Inserts and full loads read from ZIW_TEMP1 with open-ended end values.
			if (queryType.equals("insert") || queryType.equals("full-load")) {
				startDateString = "ZIW_TEMP1.ZIW_REC_ADD_TS";
				endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING + "'";
				endDateString = "'" + IWConstants.END_DATE_STRING + "'";
				targetEndDate = endDateString;
				targetEndTimestamp = endDateTimestampString;
				statusFlag = "I";
			} else if (queryType.equals("update") ) {
				startDateString = "ZIW_TEMP2.ZIW_REC_ADD_TS";
				statusFlag = "U";
				if (tableCategory != null && tableCategory.equals("scd-1")) {
					endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING + "'";
					endDateString = "'" + IWConstants.END_DATE_STRING + "'";
					targetEndDate = endDateString;
					targetEndTimestamp = endDateTimestampString;
				}
				if (tableCategory != null && tableCategory.equals("scd-2")) {
  					// scd-2 subtracts one second by adding a negative interval.
  					endDateTimestampString = "ZIW_TEMP2.ZIW_REC_ADD_TS"
						+ "+cast('-1  seconds' as interval)";
					endDateString = "ZIW_TEMP2.ZIW_REC_ADD_TS";
					targetEndDate = "'" + dateString + "'";
					targetEndTimestamp = "'" + timeStampString + "'";
				}

            }
				
			// This builder always starts with a plain select, even for full-load.
			query = new StringBuilder("select");
			query.append(" 'null' as ZIW_ROW_ID,cast(").append(startDateString)
                .append(" as date) as ")
                .append("ZIW_SOURCE_START_DATE")
                .append(",").append("cast(").append(startDateString)
					.append(" as datetime) as ")
					.append("ZIW_SOURCE_START_TIMESTAMP")
					.append(",").append("cast('").append(timeStampString)
					.append("' as datetime) as ")
					.append("ZIW_TARGET_START_TIMESTAMP")
					.append(",cast('").append(dateString).append("' as date) as ")
					.append("ZIW_TARGET_START_DATE")
					.append(",CAST(").append(endDateString).append(" AS date) as ")
					.append("ZIW_SOURCE_END_DATE")
					.append(",CAST(").append(endDateTimestampString).append(" AS datetime) as ")
					.append("ZIW_SOURCE_END_TIMESTAMP")
					.append(",CAST(").append(targetEndDate).append(" AS date) as ")
					.append("ZIW_TARGET_END_DATE")						
					.append(",CAST(").append(targetEndTimestamp).append(" AS datetime) as ")
					.append("ZIW_TARGET_END_TIMESTAMP")
					.append(",").append("'true'" + " as ").append("ZIW_ACTIVE").append(",")
					.append("'false'" + " as ").append("ZIW_IS_DELETED")
					.append(",'").append(statusFlag).append("' as ").append("ZIW_STATUS_FLAG");
			
			BasicDBList columnList = (BasicDBList) origTableObject.get("source_columns");
			CrawlUtils.addDerivedSplitColumnIfNeeded(tableObj,origTableObject,columnList,IngestionGlobalParams.getJobId());
			for (Iterator<Object> column = columnList.iterator(); column.hasNext();)
				{
					BasicDBObject col = (BasicDBObject) column.next();
					if (shouldColumnBeAddedToQuery(col) && !col.isEmpty()) {
					String originalName = (String) col.get("origName");
					String modifiedName = (String) col.get("name");
					String coltype = (String) col.get("type");
						// javaType is optional; only INTERVAL columns look at it.
						String javaType = null;
						if (col.containsKey("javaType"))
							javaType = (String) col.get("javaType");
						Boolean isDateTime = (Boolean) col.get("isDateTime");
						Boolean isEpochMsecTime = false;
						Boolean isEpochTime = false;

						String format = null;
					Boolean splitBy_key_derive_column = false;
					Boolean isAuditColumnSplit = false;
					String splitByformat = null;
					if (col.containsField("split_by_key_derive_column")) {
						splitBy_key_derive_column = (Boolean) col
							.get("split_by_key_derive_column");
						if (col.containsField("isAuditColumn")) {
							isAuditColumnSplit = (Boolean) col.get("isAuditColumn");
						}
						splitByformat = (String) col.get("date_format");
					}
					if (splitByformat != null
						&& splitBy_key_derive_column) {
						String parent_column = (String) col
							.get("parent_col");
						// Netezza split column: TO_CHAR with the pattern, cast to INT, with an
						// upper-cased alias.
						query.append(",CAST(TO_CHAR(\"").append(parent_column).append("\", '").append(splitByformat)
							.append("') as INT) as \"").append(modifiedName.toUpperCase()).append("\"");
					} else {
					// Zone-aware columns are converted to iw_target_timezone, gmt by default.
					if (coltype.equalsIgnoreCase("TIMESTAMP WITH TIME ZONE") || coltype.equalsIgnoreCase("TIME WITH TIME ZONE")) {
							ObjectId tableId = (ObjectId) tableObj.get("_id");
						String targetTimezone = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toHexString(), "iw_target_timezone", "gmt");
							query.append(",\"").append(originalName)
							.append("\" at time zone '").append(targetTimezone).append("' as \"").append(modifiedName).append("\" ");
					} else if (coltype.equalsIgnoreCase("INTERVAL")
							&& StringUtils.isNotEmpty(javaType)){
							// The total in microseconds is (epoch seconds minus the seconds field)
							// times one million, plus the microseconds field. Example: an interval
							// of 1 minute 2.5 seconds gives epoch 62.5, seconds 2.5 and
							// microseconds 2500000, so (62.5 - 2.5) * 1000000 + 2500000 =
							// 62500000.
							if (javaType.equalsIgnoreCase("Long")){
								// interval converted to microseconds
								query.append(",(((extract(epoch from \"" + originalName + "\")-extract(seconds from \"" + originalName + "\"))*1000*1000)+extract(microseconds from \"" + originalName + "\"))").append(" as \"").append(modifiedName).append("\" ");
							} else {
								// INTERVAL columns of any other Java type are selected as they
								// are.
								query.append(",\"").append(originalName).append("\" as \"").append(modifiedName).append("\" ");
							}
						} else {
							query.append(",\"").append(originalName).append("\" as \"").append(modifiedName).append("\" ");
					}
				}
			}
		}
		} catch (Exception ex) {
			throw new IWException(ex);
		}
		return query.toString();
	}

	/**
	 * Builds the SAP Hana select list: ZIW audit columns cast to date and datetime, then the
	 * source columns renamed to target names.
	 */
	public static String getSapHanaFullyQualifiedQuery(DBObject tableObj, DBObject origTableObject, String queryType, String tableCategory) {
		// Initializing begin sql dates to null
		String startDateString = null;
		String endDateTimestampString = null;
		String endDateString = null;
		String targetEndDate = null;
		String targetEndTimestamp = null;
		// Default dml type
		String statusFlag = "I";

		SimpleDateFormat iwDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat iwDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuilder query;
		try {

			String currTime = IWUtil.getLocalTimeStamp();

			String dateString = iwDateFormat.format(iwDateFormat.parse(currTime));
			String timeStampString = iwDateTimeFormat.format(iwDateTimeFormat.parse(currTime));
			// Inserts and full loads read from ZIW_TEMP1 with open-ended end values.
			if (queryType.equals("insert") || queryType.equals("full-load")) {
				startDateString = "ZIW_TEMP1." + "ZIW_REC_ADD_TS";
				endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING + "'";
				endDateString = "\'" + IWConstants.END_DATE_STRING + "\'";
				targetEndDate = endDateString;
				targetEndTimestamp = endDateTimestampString;
				statusFlag = "I";
			} else if (queryType.equals("update")) {
				startDateString = "ZIW_TEMP2." + "ZIW_REC_ADD_TS";
				statusFlag = "U";
				if (tableCategory != null && tableCategory.equals("scd-1")) {
					endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING + "'";
					endDateString = "\'" + IWConstants.END_DATE_STRING + "\'";
					targetEndDate = endDateString;
					targetEndTimestamp = endDateTimestampString;
				}
				if (tableCategory != null && tableCategory.equals("scd-2")) {
					// scd-2 ends the previous version one second earlier, using ADD_SECONDS.
					endDateTimestampString = "ADD_SECONDS(ZIW_TEMP2.ZIW_REC_ADD_TS,-1)";
					endDateString = "ZIW_TEMP2.ZIW_REC_ADD_TS";
					targetEndDate = "'" + dateString + "'";
					targetEndTimestamp = "'" + timeStampString + "'";
				}
			}
			// Prepare insert statement from the original table columns
			if (queryType.equalsIgnoreCase("full-load")) {
				query = new StringBuilder("select * from ( select");
			} else {
				query = new StringBuilder("select");
			}
			query.append(" 'null' as " + "ZIW_ROW_ID" + "," + "cast(" + startDateString + " as date) as "
					+ "ZIW_SOURCE_START_DATE" + "," + "cast(" + startDateString + " as datetime) as "
					+ "ZIW_SOURCE_START_TIMESTAMP" + "," + "cast(" + "'" + timeStampString
					+ "' as datetime) as " + "ZIW_TARGET_START_TIMESTAMP" + "," + "cast(" + "'" + dateString
					+ "' as date) as " + "ZIW_TARGET_START_DATE" + "," + "CAST(" + endDateString
					+ " AS date) as " + "ZIW_SOURCE_END_DATE" + "," + "CAST(" + endDateTimestampString
					+ " AS datetime) as " + "ZIW_SOURCE_END_TIMESTAMP" + "," + "CAST(" + targetEndDate
					+ " AS date) as " + "ZIW_TARGET_END_DATE" + "," + "CAST(" + targetEndTimestamp
					+ " AS datetime) as " + "ZIW_TARGET_END_TIMESTAMP" + "," + "'true' as "
					+ "ZIW_ACTIVE" + "," + "'false' as " + "ZIW_IS_DELETED" + "," + "'" + statusFlag
					+ "' as " + "ZIW_STATUS_FLAG");
			BasicDBList columnList = (BasicDBList) origTableObject.get("source_columns");
			CrawlUtils.addDerivedSplitColumnIfNeeded(tableObj, origTableObject, columnList,
					IngestionGlobalParams.getJobId());
			for (Iterator column = columnList.iterator(); column.hasNext();) {
				BasicDBObject col = (BasicDBObject) column.next();
				if (shouldColumnBeAddedToQuery(col) && !col.isEmpty()) {
					String originalName = (String) col.get("origName");
					String modifiedName = (String) col.get("name");
					String coltype = (String) col.get("type");
					Boolean isDateTime = (Boolean) col.get("isDateTime");
					Boolean convertToDate = false;
					Boolean convertToTimeStamp = false;
					String format = null;
					Boolean splitBy_key_derive_column = false;
					Boolean isAuditColumnSplit = false;
					String splitByformat = null;
					if (col.containsField("split_by_key_derive_column")) {// This check needs to be maintained as some of
																			// the table doesn't have
																			// split_by_key_derive_column field
						splitBy_key_derive_column = (Boolean) col.get("split_by_key_derive_column");
						if (col.containsField("isAuditColumn")) {
							isAuditColumnSplit = (Boolean) col.get("isAuditColumn");
						}
						splitByformat = (String) col.get("date_format");
					}

					if (splitByformat != null && splitBy_key_derive_column) {
						String parent_column = (String) col.get("parent_col");
						// SAP Hana split column: TO_VARCHAR with the pattern, cast to INT, with an
						// upper-cased alias.
						query.append(",CAST(TO_VARCHAR(\"").append(parent_column).append("\", '").append(splitByformat)
								.append("') as INT) as \"").append(modifiedName.toUpperCase()).append("\"");
					} else {
						query.append(",\"").append(originalName).append("\" as \"").append(modifiedName).append("\" ");
					}
				}
			}
		} catch (Exception ex) {
			throw new IWException(ex);
		}
		return query.toString();
	}

	/**
	 * Get fully qualified query for insert into ZIW Table from the Temporary ZIW
	 * Tables for PostgreSQL
	 * 
	 * @param tableObj
	 * @param origTableObject
	 * @param queryType
	 * @param tableCategory
	 * @return the select query
	 */

	public static String getPostgreSQLFullyQualifiedQuery(DBObject tableObj, DBObject origTableObject, String queryType,
			String tableCategory) {
		// Initializing begin sql dates to null
		String startDateString = null;
		String endDateTimestampString = null;
		String endDateString = null;
		String targetEndDate = null;
		String targetEndTimestamp = null;
		// Default dml type
		String statusFlag = "I";

		SimpleDateFormat iwDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat iwDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuilder query;
		try {

			String currTime = IWUtil.getLocalTimeStamp();

			String dateString = iwDateFormat.format(iwDateFormat.parse(currTime));
			String timeStampString = iwDateTimeFormat.format(iwDateTimeFormat.parse(currTime));
			// Inserts and full loads read from ZIW_TEMP1 and use the open-ended end strings;
			// updates read from ZIW_TEMP2.
			if (queryType.equals("insert") || queryType.equals("full-load")) {
				startDateString = "ZIW_TEMP1." + "ZIW_REC_ADD_TS";
				endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING + "'";
				endDateString = "\'" + IWConstants.END_DATE_STRING + "\'";
				targetEndDate = endDateString;
				targetEndTimestamp = endDateTimestampString;
				statusFlag = "I";
			} else if (queryType.equals("update")) {
				startDateString = "ZIW_TEMP2." + "ZIW_REC_ADD_TS";
				statusFlag = "U";
				if (tableCategory != null && tableCategory.equals("scd-1")) {
					endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING + "'";
					endDateString = "\'" + IWConstants.END_DATE_STRING + "\'";
					targetEndDate = endDateString;
					targetEndTimestamp = endDateTimestampString;
				}
				if (tableCategory != null && tableCategory.equals("scd-2")) {
					endDateTimestampString = "ADD_SECONDS(ZIW_TEMP2.ZIW_REC_ADD_TS,-1)";
					endDateString = "ZIW_TEMP2.ZIW_REC_ADD_TS";
					targetEndDate = "'" + dateString + "'";
					targetEndTimestamp = "'" + timeStampString + "'";
				}
			}
			// Prepare insert statement from the original table columns
			if (queryType.equalsIgnoreCase("full-load")) {
				query = new StringBuilder("select * from ( select");
			} else {
				query = new StringBuilder("select");
			}
			// Audit values are cast to date and timestamp.
			query.append(" 'null' as " + "ZIW_ROW_ID" + "," + "cast(" + startDateString + " as date) as "
					+ "ZIW_SOURCE_START_DATE" + "," + "cast(" + startDateString + " as timestamp) as "
					+ "ZIW_SOURCE_START_TIMESTAMP" + "," + "cast(" + "'" + timeStampString
					+ "' as timestamp) as " + "ZIW_TARGET_START_TIMESTAMP" + "," + "cast(" + "'" + dateString
					+ "' as date) as " + "ZIW_TARGET_START_DATE" + "," + "CAST(" + endDateString
					+ " AS date) as " + "ZIW_SOURCE_END_DATE" + "," + "CAST(" + endDateTimestampString
					+ " AS timestamp) as " + "ZIW_SOURCE_END_TIMESTAMP" + "," + "CAST(" + targetEndDate
					+ " AS date) as " + "ZIW_TARGET_END_DATE" + "," + "CAST(" + targetEndTimestamp
					+ " AS timestamp) as " + "ZIW_TARGET_END_TIMESTAMP" + "," + "'true' as "
					+ "ZIW_ACTIVE" + "," + "'false' as " + "ZIW_IS_DELETED" + "," + "'" + statusFlag
					+ "' as " + "ZIW_STATUS_FLAG");
			BasicDBList columnList = (BasicDBList) origTableObject.get("source_columns");
			CrawlUtils.addDerivedSplitColumnIfNeeded(tableObj, origTableObject, columnList,
					IngestionGlobalParams.getJobId());
			for (Iterator column = columnList.iterator(); column.hasNext();) {
				BasicDBObject col = (BasicDBObject) column.next();
				if (shouldColumnBeAddedToQuery(col) && !col.isEmpty()) {
					String originalName = (String) col.get("origName");
					String modifiedName = (String) col.get("name");
					String coltype = (String) col.get("type");
					Boolean isDateTime = (Boolean) col.get("isDateTime");
					Boolean convertToDate = false;
					Boolean convertToTimeStamp = false;
					String format = null;
					Boolean splitBy_key_derive_column = false;
					Boolean isAuditColumnSplit = false;
					String splitByformat = null;
					if (col.containsField("split_by_key_derive_column")) {// This check needs to be maintained as some of
																			// the table doesn't have
																			// split_by_key_derive_column field
						splitBy_key_derive_column = (Boolean) col.get("split_by_key_derive_column");
						if (col.containsField("isAuditColumn")) {
							isAuditColumnSplit = (Boolean) col.get("isAuditColumn");
						}
						splitByformat = (String) col.get("date_format");
					}

					if (splitByformat != null && splitBy_key_derive_column) {
						String parent_column = (String) col.get("parent_col");
						// PostgreSQL split column: to_char with the pattern, cast to INT, with an
						// upper-cased alias.
						query.append(",CAST(").append("to_char(\"").append(parent_column).append("\", '")
								.append(splitByformat).append("') as INT) as \"").append(modifiedName.toUpperCase())
								.append("\"");
					} else {
						query.append(",\"").append(originalName).append("\" as \"").append(modifiedName).append("\" ");
					}
				}
			}
		} catch (Exception ex) {
			throw new IWException(ex);
		}
		return query.toString();
	}

	/**
	 * Get fully qualified query for insert into ZIW Table from the Temporary ZIW
	 * Tables for Vertica
	 * 
	 * @param tableObj
	 * @param origTableObject
	 * @param queryType
	 * @param tableCategory
	 * @return the select query
	 */

	public static String getVerticaFullyQualifiedQuery(DBObject tableObj, DBObject origTableObject, String queryType,
			String tableCategory) {
		// Initializing begin sql dates to null
		String startDateString = null;
		String endDateTimestampString = null;
		String endDateString = null;
		String targetEndDate = null;
		String targetEndTimestamp = null;
		// Default dml type
		String statusFlag = "I";

		SimpleDateFormat iwDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat iwDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuilder query;
		try {

			String currTime = IWUtil.getLocalTimeStamp();

			String dateString = iwDateFormat.format(iwDateFormat.parse(currTime));
			String timeStampString = iwDateTimeFormat.format(iwDateTimeFormat.parse(currTime));
			// Inserts and full loads read from ZIW_TEMP1 with open-ended end values.
			if (queryType.equals("insert") || queryType.equals("full-load")) {
				startDateString = "ZIW_TEMP1." + "ZIW_REC_ADD_TS";
				endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING + "'";
				endDateString = "\'" + IWConstants.END_DATE_STRING + "\'";
				targetEndDate = endDateString;
				targetEndTimestamp = endDateTimestampString;
				statusFlag = "I";
			} else if (queryType.equals("update")) {
				startDateString = "ZIW_TEMP2." + "ZIW_REC_ADD_TS";
				statusFlag = "U";
				if (tableCategory != null && tableCategory.equals("scd-1")) {
					endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING + "'";
					endDateString = "\'" + IWConstants.END_DATE_STRING + "\'";
					targetEndDate = endDateString;
					targetEndTimestamp = endDateTimestampString;
				}
				if (tableCategory != null && tableCategory.equals("scd-2")) {
					endDateTimestampString = "ZIW_TEMP2.ZIW_REC_ADD_TS-1";
					endDateString = "ZIW_TEMP2.ZIW_REC_ADD_TS";
					targetEndDate = "'" + dateString + "'";
					targetEndTimestamp = "'" + timeStampString + "'";
				}
			}
			// Prepare insert statement from the original table columns
			if (queryType.equalsIgnoreCase("full-load")) {
				query = new StringBuilder("select * from ( select");
			} else {
				query = new StringBuilder("select");
			}
			// Audit values are cast to date and datetime.
			query.append(" 'null' as " + "ZIW_ROW_ID" + "," + "cast(" + startDateString + " as date) as "
					+ "ZIW_SOURCE_START_DATE" + "," + "cast(" + startDateString + " as datetime) as "
					+ "ZIW_SOURCE_START_TIMESTAMP" + "," + "cast(" + "'" + timeStampString
					+ "' as datetime) as " + "ZIW_TARGET_START_TIMESTAMP" + "," + "cast(" + "'" + dateString
					+ "' as date) as " + "ZIW_TARGET_START_DATE" + "," + "CAST(" + endDateString
					+ " AS date) as " + "ZIW_SOURCE_END_DATE" + "," + "CAST(" + endDateTimestampString
					+ " AS datetime) as " + "ZIW_SOURCE_END_TIMESTAMP" + "," + "CAST(" + targetEndDate
					+ " AS date) as " + "ZIW_TARGET_END_DATE" + "," + "CAST(" + targetEndTimestamp
					+ " AS datetime) as " + "ZIW_TARGET_END_TIMESTAMP" + "," + "'true' as "
					+ "ZIW_ACTIVE" + "," + "'false' as " + "ZIW_IS_DELETED" + "," + "'" + statusFlag
					+ "' as " + "ZIW_STATUS_FLAG");
			BasicDBList columnList = (BasicDBList) origTableObject.get("source_columns");
			CrawlUtils.addDerivedSplitColumnIfNeeded(tableObj, origTableObject, columnList,
					IngestionGlobalParams.getJobId());
			for (Iterator column = columnList.iterator(); column.hasNext();) {
				BasicDBObject col = (BasicDBObject) column.next();
				if (shouldColumnBeAddedToQuery(col) && !col.isEmpty()) {
					String originalName = (String) col.get("origName");
					String modifiedName = (String) col.get("name");
					String coltype = (String) col.get("type");
					Boolean isDateTime = (Boolean) col.get("isDateTime");
					Boolean convertToDate = false;
					Boolean convertToTimeStamp = false;
					String format = null;
					Boolean splitBy_key_derive_column = false;
					Boolean isAuditColumnSplit = false;
					String splitByformat = null;
					if (col.containsField("split_by_key_derive_column")) {// This check needs to be maintained as some of
																			// the table doesn't have
																			// split_by_key_derive_column field
						splitBy_key_derive_column = (Boolean) col.get("split_by_key_derive_column");
						if (col.containsField("isAuditColumn")) {
							isAuditColumnSplit = (Boolean) col.get("isAuditColumn");
						}
						splitByformat = (String) col.get("date_format");
					}

					if (splitByformat != null && splitBy_key_derive_column) {
						String parent_column = (String) col.get("parent_col");
						// Year-month and month-day patterns are matched against IWConstants and
						// built as a CONCAT of two DATE_PART values. Any other pattern is passed
						// to DATE_PART as the field name.
						if (splitByformat.equalsIgnoreCase(IWConstants.VERTICA_SPLIT_YEAR_MONTH_FORMAT)) {
							query.append(", CONCAT(DATE_PART('YEAR', \"").append(parent_column).append("\")")
									.append(",DATE_PART('MONTH',\"").append(parent_column).append("\")) ");
						} else if (splitByformat.equalsIgnoreCase(IWConstants.VERTICA_SPLIT_MONTH_DAY_FORMAT)) {
							query.append(", CONCAT(DATE_PART('MONTH', \"").append(parent_column).append("\")")
									.append(",DATE_PART('DAY',\"").append(parent_column).append("\")) ");
						} else {
							query.append(", DATE_PART('").append(splitByformat).append("', \"").append(parent_column)
									.append("\") ");
						}
					} else {
						query.append(",\"").append(originalName).append("\" as \"").append(modifiedName).append("\" ");
					}
				}
			}
		} catch (Exception ex) {
			throw new IWException(ex);
		}
		return query.toString();
	}

	/**
	 * Returns the table document's last_ingested_cdc_value, read fresh from the store on each
	 * call. Any failure is rethrown as IWException.
	 */
	public static String getCDCStartTime(ObjectId tableId) {
		try {
			DBObject tableCollection = store.getObjectById("tables", tableId);
			return (String) tableCollection.get("last_ingested_cdc_value");

		} catch (Exception ex) {
			throw new IWException(ex);
		}
	}

	/**
	 * Moves a date back by jobOffset days and pins it to the last second of that day. A null or
	 * empty input, or a non-positive offset, returns the input unchanged.
	 */
	public static String getOffsetComputedTS(String timeStamp, int jobOffset) {
		try {
			if (timeStamp == null || timeStamp.isEmpty() || jobOffset <= 0) {
				return timeStamp;
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

			// Only the leading yyyy-MM-dd is parsed; parse stops at the end of the date, so any
			// time part is ignored.
			Date date = sdf.parse(timeStamp.trim());

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(date.getTime());
			// Example: an offset of 3 from day D gives day D minus 3, to which 23:59:59 is then
			// appended.
			cal.add(Calendar.DATE, (jobOffset * (-1)));

			date = new Date(cal.getTime().getTime());
			// The original time of day is dropped and replaced by 23:59:59.
			return sdf.format(date) + " 23:59:59";
		} catch (Exception ex) {
			throw new IWException(ex);
		}
	}

	/**
	 * cdc_start_date replaces the given time whenever the key exists, even if it holds null;
	 * otherwise the input is returned.
	 */
	public static String getSlidingWindowStartTime(String timeStamp, DBObject confObj) {
		if (confObj != null && confObj.containsField("cdc_start_date"))
			return (String) confObj.get("cdc_start_date");
		return timeStamp;
	}

	/**
	 * Same rule for cdc_end_date.
	 */
	public static String getSlidingWindowEndTime(String timeStamp, DBObject confObj) {
		if (confObj != null && confObj.containsField("cdc_end_date"))
			return (String) confObj.get("cdc_end_date");
		return timeStamp;
	}

	/**
	 * Checks only that the key is present, so a cdc_end_date holding null still counts as
	 * specified.
	 */
	public static boolean isSlidingWindowEndSpecified(DBObject confObj) {
		if (confObj != null && confObj.containsField("cdc_end_date"))
			return true;
		return false;
	}

	/**
	 * Gets original column name based on new name of the column
	 * 
	 * @param tableObj
	 * @param columnName
	 * @return the original column name, or null if no column has that name
	 */

	public static String getOriginalColumnName(DBObject tableObj, String columnName) {
		// Linear scan of source_columns for the first entry whose name equals columnName.
		String originalName = null;
		BasicDBList columnList = (BasicDBList) tableObj.get("source_columns");
		for (Iterator column = columnList.iterator(); column.hasNext();) {
			BasicDBObject col = (BasicDBObject) column.next();
			// Empty entries and entries without a name are skipped. A null columnName never
			// matches, so it yields null.
			if (col.isEmpty())
				continue;
			String modifiedName = (String) col.get("name");
			if (modifiedName != null && !modifiedName.isEmpty()) {
				if (modifiedName.equals(columnName)) {
					originalName = (String) col.get("origName");
					// If two entries share a name, the first match wins.
					break;
				}
			}
		}
		return originalName;
	}

	/**
	 * Capture instance used by SQL Server cdc-log: captured_instance_name when configured,
	 * otherwise schema and table joined by an underscore.
	 */
	public static String getCaptureInstanceName(String schema, String tableName, DBObject confObj) {
		if (confObj.containsField("captured_instance_name")) {
			return (String) confObj.get("captured_instance_name");
		}
		return schema + "_" + tableName;
	}

	/**
	 * The table-level map_date_to_timestamp overrides the source-level
	 * MAP_ORACLE_DATE_TO_TIMESTAMP, whose fallback is false.
	 */
	public static boolean getOracleMapDateToTimestamp(DBObject confObj) {
		boolean mapDateToTimestamp = IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "MAP_ORACLE_DATE_TO_TIMESTAMP", false);
		if (confObj.containsField("map_date_to_timestamp")) {
			mapDateToTimestamp = (Boolean) confObj.get("map_date_to_timestamp");
		}
		return mapDateToTimestamp;
	}

    /**
     * Builds the Netezza incremental extract: datetime casts for timestamp-column tables, and
     * getNetezzaFullyQualifiedQuery for query-based ones.
     */
    public static String getNetezzaIncrementalCDCQuery(DBObject tableObjFromJob,DBObject origTableObject, String dbschema, String queryType, String loadTime){

        String whereClause=null;
        String query = null;
        try {
            String tableId = tableObjFromJob.get("_id").toString();
            String COMPARATOR = getComparator(tableId);
            String cdcStartTimeString = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "cdc_start_time_place_holder", "last_ingested_timestamp");
            String cdcEndTimeString = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "cdc_end_time_place_holder", "cdc_end_timestamp");
            String origTableName = (String) origTableObject.get("origTableName");
            DBObject confObj=(DBObject)tableObjFromJob.get("ingestion_configuration");
            String startTime = getCDCStartTime(new ObjectId(tableId));
            // The unwindowed stored start, kept for the insert query.
            String currStartTime = getCDCStartTime(new ObjectId(tableId));
            startTime = getSlidingWindowStartTime(startTime, confObj);
            String endTime = loadTime;
            endTime = getSlidingWindowEndTime(endTime, confObj);
            // A date-only end gets midnight appended.
            if(endTime != null && !endTime.contains(":")){
                endTime+=" 00:00:00";
            }
            String tableType = (String)confObj.get("sync_type");
            if (tableType.equals("cdc-timestamp-column")){
                String ingestTimestamp = (String)confObj.get("timestamp_column_insert");
                ingestTimestamp = getOriginalColumnName(origTableObject,ingestTimestamp);
                String updateTimestamp = (String)confObj.get("timestamp_column_update");
                updateTimestamp = getOriginalColumnName(origTableObject,updateTimestamp);
                if(ingestTimestamp != null && !ingestTimestamp.isEmpty() && updateTimestamp != null
                && !updateTimestamp.isEmpty()){
                    // OR of the insert window and the update window, each with COMPARATOR on the
                    // start and <= on the end.
                    whereClause = " where (\""+ingestTimestamp+"\" "+COMPARATOR+" cast( '"+startTime+"' as datetime) AND \""+ingestTimestamp+"\" <= cast( '"+endTime+"' as datetime )) OR (\""+updateTimestamp+"\" "+COMPARATOR+" cast( '"+startTime+"' as datetime) AND \""+updateTimestamp+"\" <= cast( '"+endTime+"' as datetime))";
                }else if(ingestTimestamp != null && !ingestTimestamp.isEmpty()){
                    whereClause = " where \""+ingestTimestamp+"\" "+COMPARATOR+" cast( '"+startTime+"' as datetime) AND \""+ingestTimestamp+"\" <= cast( '"+endTime+"' as datetime )";
                }else if (updateTimestamp != null && !updateTimestamp.isEmpty()){
                    whereClause = " where \""+updateTimestamp+"\" "+COMPARATOR+" cast( '"+startTime+"' as datetime) AND \""+updateTimestamp+"\" <= cast( '"+endTime+"' as datetime)";
                }
                // Schema and table are double-quoted without escaping.
                query = "select * from \"" + dbschema + "\".\"" + origTableName + "\" " + whereClause;
                LOGGER.info("Netezza timestamp based incremental CDC query:"+query);
            }else if (tableType.equals("cdc-query")){
                String insertQuery = (String)confObj.get("query_insert");
                String updateQuery = (String)confObj.get("query_update");
                boolean insertEnabled = false;
                boolean updateEnabled = false;
                if(confObj.containsField("query_insert_enabled")){
                    insertEnabled = (Boolean)confObj.get("query_insert_enabled");
                }

                if(confObj.containsField("query_update_enabled")){
                    updateEnabled = (Boolean)confObj.get("query_update_enabled");
                }
                String tableCategory = (String)confObj.get("scd_type");
                if(insertEnabled && queryType.equals("insert")) {
                    // The insert query uses the unwindowed stored start; the update path below
                    // uses the windowed one.
                    insertQuery = insertQuery.replaceAll(cdcStartTimeString, "'"+currStartTime+"'");
                    insertQuery = insertQuery.replaceAll(cdcEndTimeString, "'"+endTime+"'");
                    insertQuery = getNetezzaFullyQualifiedQuery(tableObjFromJob, origTableObject, "insert", tableCategory) + " from (" + insertQuery + ") as ZIW_TEMP1";
                    query = "select * from (" + insertQuery +") as ZIW_TEMP";
                    LOGGER.info("Netezza incremental Insert Query:"+query);
                }
                if (updateEnabled && queryType.equals("update")) {
                    // The update path reloads the table document before building the select list.
                    origTableObject = store.getObjectById("tables", new ObjectId(tableId));
                    updateQuery = updateQuery.replaceAll(cdcStartTimeString, "'"+startTime+"'");
                    updateQuery = updateQuery.replaceAll(cdcEndTimeString, "'"+endTime+"'");
                    updateQuery = getNetezzaFullyQualifiedQuery(tableObjFromJob, origTableObject, "update", tableCategory) + " from (" + updateQuery +") as ZIW_TEMP2";
                    query = "select * from (" + updateQuery + ") as ZIW_TEMP";
                    LOGGER.info("Netezza incremental Update Query:"+query);
                }
            }
        }catch(Exception ex){
            throw new IWException(ex);
        }
        return query;
    }

    /**
     * Builds the SAP Hana incremental extract with datetime casts and
     * getSapHanaFullyQualifiedQuery.
     */
    public static String getSAPHanaIncrementalCDCQuery(DBObject tableObjFromJob,DBObject origTableObject, String dbschema, String queryType, String loadTime){

        String whereClause=null;
        String query=null;
        try{
            String tableId = tableObjFromJob.get("_id").toString();
            String COMPARATOR = getComparator(tableId);
            String cdcStartTimeString = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "cdc_start_time_place_holder", "last_ingested_timestamp");
            String cdcEndTimeString = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "cdc_end_time_place_holder", "cdc_end_timestamp");
            String origTableName = (String) origTableObject.get("origTableName");
            DBObject confObj=(DBObject)tableObjFromJob.get("ingestion_configuration");
            String startTime = getCDCStartTime(new ObjectId(tableId));
            // The unwindowed stored start, kept for the insert query.
            String currStartTime = getCDCStartTime(new ObjectId(tableId));
            startTime = getSlidingWindowStartTime(startTime, confObj);
            String endTime = loadTime;
            endTime = getSlidingWindowEndTime(endTime, confObj);
            if(endTime != null && !endTime.contains(":")){
                endTime+=" 00:00:00";
            }
            String tableType = (String)confObj.get("sync_type");
            if (tableType.equals("cdc-timestamp-column")){
                String ingestTimestamp = (String)confObj.get("timestamp_column_insert");
                ingestTimestamp = getOriginalColumnName(origTableObject,ingestTimestamp);
                String updateTimestamp = (String)confObj.get("timestamp_column_update");
                updateTimestamp = getOriginalColumnName(origTableObject,updateTimestamp);
                if(ingestTimestamp != null && !ingestTimestamp.isEmpty() && updateTimestamp != null
                        && !updateTimestamp.isEmpty()){
                    // OR of the two windows, each with COMPARATOR on the start and an inclusive
                    // end.
                    whereClause = " where (\""+ingestTimestamp+"\" "+COMPARATOR+" cast( '"+startTime+"' as datetime) AND \""+ingestTimestamp+"\" <= cast( '"+endTime+"' as datetime )) OR (\""+updateTimestamp+"\" "+COMPARATOR+" cast( '"+startTime+"' as datetime) AND \""+updateTimestamp+"\" <= cast( '"+endTime+"' as datetime))";
                }else if(ingestTimestamp != null && !ingestTimestamp.isEmpty()){
                    whereClause = " where \""+ingestTimestamp+"\" "+COMPARATOR+" cast( '"+startTime+"' as datetime) AND \""+ingestTimestamp+"\" <= cast( '"+endTime+"' as datetime )";
                }else if (updateTimestamp != null && !updateTimestamp.isEmpty()){
                    whereClause = " where \""+updateTimestamp+"\" "+COMPARATOR+" cast( '"+startTime+"' as datetime) AND \""+updateTimestamp+"\" <= cast( '"+endTime+"' as datetime)";
                }
                query = "select * from \"" + dbschema + "\".\"" + origTableName + "\" " + whereClause;
                LOGGER.info("SAPHana timestamp based incremental CDC query:"+query);
            }else if (tableType.equals("cdc-query")){
                String insertQuery = (String)confObj.get("query_insert");
                String updateQuery = (String)confObj.get("query_update");
                boolean insertEnabled = false;
                boolean updateEnabled = false;
                if(confObj.containsField("query_insert_enabled")){
                    insertEnabled = (Boolean)confObj.get("query_insert_enabled");
                }

                if(confObj.containsField("query_update_enabled")){
                    updateEnabled = (Boolean)confObj.get("query_update_enabled");
                }
                String tableCategory = (String)confObj.get("scd_type");
                if(insertEnabled && queryType.equals("insert")) {
                    // The insert query gets the unwindowed stored start.
                    insertQuery = insertQuery.replaceAll(cdcStartTimeString, "'"+currStartTime+"'");
                    insertQuery = insertQuery.replaceAll(cdcEndTimeString, "'"+endTime+"'");
                    insertQuery = getSapHanaFullyQualifiedQuery(tableObjFromJob, origTableObject, "insert", tableCategory) + " from (" + insertQuery + ") as ZIW_TEMP1";
                    query = "select * from (" + insertQuery +") as ZIW_TEMP";
                    LOGGER.info("SAPHana incremental Insert Query:"+query);
                }
                if (updateEnabled && queryType.equals("update")) {
                    // The update path reloads the table document and uses the windowed start.
                    origTableObject = store.getObjectById("tables", new ObjectId(tableId));
                    updateQuery = updateQuery.replaceAll(cdcStartTimeString, "'"+startTime+"'");
                    updateQuery = updateQuery.replaceAll(cdcEndTimeString, "'"+endTime+"'");
                    updateQuery = getSapHanaFullyQualifiedQuery(tableObjFromJob, origTableObject, "update", tableCategory) + " from (" + updateQuery +") as ZIW_TEMP2";
                    query = "select * from (" + updateQuery + ") as ZIW_TEMP";
                    LOGGER.info("SAPHana incremental Update Query:"+query);
                }
            }
        }catch(Exception ex){
            throw new IWException(ex);
        }
        return query;
    }

    /**
     * Builds the PostgreSQL incremental extract. The timestamp filter casts to timestamp.
     */
    public static String getPostgresqlncrementalCDCQuery(DBObject tableObjFromJob, DBObject origTableObject, String dbschema, String queryType, String loadTime){

        String whereClause=null;
        String query=null;
        try {
            String tableId = tableObjFromJob.get("_id").toString();
            String COMPARATOR = getComparator(tableId);
            String cdcStartTimeString = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "cdc_start_time_place_holder", "last_ingested_timestamp");
            String cdcEndTimeString = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "cdc_end_time_place_holder", "cdc_end_timestamp");
            String origTableName = (String) origTableObject.get("origTableName");
            DBObject confObj=(DBObject)tableObjFromJob.get("ingestion_configuration");
            String startTime = getCDCStartTime(new ObjectId(tableId));
            // The unwindowed stored start, kept for the insert query.
            String currStartTime = getCDCStartTime(new ObjectId(tableId));
            startTime = getSlidingWindowStartTime(startTime, confObj);
            String endTime = loadTime;
            endTime = getSlidingWindowEndTime(endTime, confObj);
            if(endTime != null && !endTime.contains(":")){
                endTime+=" 00:00:00";
            }
            String tableType = (String)confObj.get("sync_type");
            if (tableType.equals("cdc-timestamp-column")){
                String ingestTimestamp = (String)confObj.get("timestamp_column_insert");
                ingestTimestamp = getOriginalColumnName(origTableObject,ingestTimestamp);
                String updateTimestamp = (String)confObj.get("timestamp_column_update");
                updateTimestamp = getOriginalColumnName(origTableObject,updateTimestamp);
                if(ingestTimestamp != null && !ingestTimestamp.isEmpty() && updateTimestamp != null
                        && !updateTimestamp.isEmpty()){
                    // OR of the two windows, cast to timestamp.
                    whereClause = " where (\""+ingestTimestamp+"\" "+COMPARATOR+" cast( '"+startTime+"' as timestamp) AND \""+ingestTimestamp+"\" <= cast( '"+endTime+"' as timestamp )) OR (\""+updateTimestamp+"\" "+COMPARATOR+" cast( '"+startTime+"' as timestamp) AND \""+updateTimestamp+"\" <= cast( '"+endTime+"' as timestamp))";
                }else if(ingestTimestamp != null && !ingestTimestamp.isEmpty()){
                    whereClause = " where \""+ingestTimestamp+"\" "+COMPARATOR+" cast( '"+startTime+"' as timestamp) AND \""+ingestTimestamp+"\" <= cast( '"+endTime+"' as timestamp )";
                }else if (updateTimestamp != null && !updateTimestamp.isEmpty()){
                    whereClause = " where \""+updateTimestamp+"\" "+COMPARATOR+" cast( '"+startTime+"' as timestamp) AND \""+updateTimestamp+"\" <= cast( '"+endTime+"' as timestamp)";
                }
                query = "select * from \"" + dbschema + "\".\"" + origTableName + "\" " + whereClause;
                LOGGER.info("PostgreSQL timestamp based incremental CDC query:"+query);
            }else if (tableType.equals("cdc-query")){
                String insertQuery = (String)confObj.get("query_insert");
                String updateQuery = (String)confObj.get("query_update");
                boolean insertEnabled = false;
                boolean updateEnabled = false;
                if(confObj.containsField("query_insert_enabled")){
                    insertEnabled = (Boolean)confObj.get("query_insert_enabled");
                }

                if(confObj.containsField("query_update_enabled")){
                    updateEnabled = (Boolean)confObj.get("query_update_enabled");
                }
                String tableCategory = (String)confObj.get("scd_type");
                if(insertEnabled && queryType.equals("insert")) {
                    insertQuery = insertQuery.replaceAll(cdcStartTimeString, "'"+currStartTime+"'");
                    insertQuery = insertQuery.replaceAll(cdcEndTimeString, "'"+endTime+"'");
                    insertQuery = getSapHanaFullyQualifiedQuery(tableObjFromJob, origTableObject, "insert", tableCategory) + " from (" + insertQuery + ") as ZIW_TEMP1";
                    query = "select * from (" + insertQuery +") as ZIW_TEMP";
                    LOGGER.info("PostgreSQL incremental Insert Query:"+query);
                }
                if (updateEnabled && queryType.equals("update")) {
                    // The update path reloads the table document and uses the windowed start.
                    origTableObject = store.getObjectById("tables", new ObjectId(tableId));
                    updateQuery = updateQuery.replaceAll(cdcStartTimeString, "'"+startTime+"'");
                    updateQuery = updateQuery.replaceAll(cdcEndTimeString, "'"+endTime+"'");
                    updateQuery = getSapHanaFullyQualifiedQuery(tableObjFromJob, origTableObject, "update", tableCategory) + " from (" + updateQuery +") as ZIW_TEMP2";
                    query = "select * from (" + updateQuery + ") as ZIW_TEMP";
                    LOGGER.info("PostgreSQL incremental Update Query:"+query);
                }
            }
        }catch(Exception ex){
            throw new IWException(ex);
        }
        return query;
    }

    /**
     * Builds the Vertica incremental extract with datetime casts and
     * getVerticaFullyQualifiedQuery.
     */
    public static String getVerticaIncrementalCDCQuery(DBObject tableObjFromJob, DBObject origTableObject, String dbschema, String queryType, String loadTime){

        String whereClause=null;
        String query=null;
        try{
            String tableId = tableObjFromJob.get("_id").toString();
            String COMPARATOR = getComparator(tableId);
            String cdcStartTimeString = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "cdc_start_time_place_holder", "last_ingested_timestamp");
            String cdcEndTimeString = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "cdc_end_time_place_holder", "cdc_end_timestamp");
            String origTableName = (String) origTableObject.get("origTableName");
            DBObject confObj=(DBObject)tableObjFromJob.get("ingestion_configuration");
            String startTime = getCDCStartTime(new ObjectId(tableId));
            // The unwindowed stored start, kept for the insert query.
            String currStartTime = getCDCStartTime(new ObjectId(tableId));
            startTime = getSlidingWindowStartTime(startTime, confObj);
            String endTime = loadTime;
            endTime = getSlidingWindowEndTime(endTime, confObj);
            if(endTime != null && !endTime.contains(":")){
                endTime+=" 00:00:00";
            }
            String tableType = (String)confObj.get("sync_type");
            if (tableType.equals("cdc-timestamp-column")){
                String ingestTimestamp = (String)confObj.get("timestamp_column_insert");
                ingestTimestamp = getOriginalColumnName(origTableObject,ingestTimestamp);
                String updateTimestamp = (String)confObj.get("timestamp_column_update");
                updateTimestamp = getOriginalColumnName(origTableObject,updateTimestamp);
                if(ingestTimestamp != null && !ingestTimestamp.isEmpty() && updateTimestamp != null
                        && !updateTimestamp.isEmpty()){
                    // OR of the two windows, each with COMPARATOR on the start and an inclusive
                    // end.
                    whereClause = " where (\""+ingestTimestamp+"\" "+COMPARATOR+" cast( '"+startTime+"' as datetime) AND \""+ingestTimestamp+"\" <= cast( '"+endTime+"' as datetime )) OR (\""+updateTimestamp+"\" "+COMPARATOR+" cast( '"+startTime+"' as datetime) AND \""+updateTimestamp+"\" <= cast( '"+endTime+"' as datetime))";
                }else if(ingestTimestamp != null && !ingestTimestamp.isEmpty()){
                    whereClause = " where \""+ingestTimestamp+"\" "+COMPARATOR+" cast( '"+startTime+"' as datetime) AND \""+ingestTimestamp+"\" <= cast( '"+endTime+"' as datetime )";
                }else if (updateTimestamp != null && !updateTimestamp.isEmpty()){
                    whereClause = " where \""+updateTimestamp+"\" "+COMPARATOR+" cast( '"+startTime+"' as datetime) AND \""+updateTimestamp+"\" <= cast( '"+endTime+"' as datetime)";
                }
                query = "select * from \"" + dbschema + "\".\"" + origTableName + "\" " + whereClause;
                LOGGER.info("Vertica timestamp based incremental CDC query:"+query);
            }else if (tableType.equals("cdc-query")){
                String insertQuery = (String)confObj.get("query_insert");
                String updateQuery = (String)confObj.get("query_update");
                boolean insertEnabled = false;
                boolean updateEnabled = false;
                if(confObj.containsField("query_insert_enabled")){
                    insertEnabled = (Boolean)confObj.get("query_insert_enabled");
                }

                if(confObj.containsField("query_update_enabled")){
                    updateEnabled = (Boolean)confObj.get("query_update_enabled");
                }
                String tableCategory = (String)confObj.get("scd_type");
                if(insertEnabled && queryType.equals("insert")) {
                    insertQuery = insertQuery.replaceAll(cdcStartTimeString, "'"+currStartTime+"'");
                    insertQuery = insertQuery.replaceAll(cdcEndTimeString, "'"+endTime+"'");
                    insertQuery = getVerticaFullyQualifiedQuery(tableObjFromJob, origTableObject, "insert", tableCategory) + " from (" + insertQuery + ") as ZIW_TEMP1";
                    query = "select * from (" + insertQuery +") as ZIW_TEMP";
                    LOGGER.info("Vertica incremental Insert Query:"+query);
                }
                if (updateEnabled && queryType.equals("update")) {
                    // The update path reloads the table document and uses the windowed start.
                    origTableObject = store.getObjectById("tables", new ObjectId(tableId));
                    updateQuery = updateQuery.replaceAll(cdcStartTimeString, "'"+startTime+"'");
                    updateQuery = updateQuery.replaceAll(cdcEndTimeString, "'"+endTime+"'");
                    updateQuery = getVerticaFullyQualifiedQuery(tableObjFromJob, origTableObject, "update", tableCategory) + " from (" + updateQuery +") as ZIW_TEMP2";
                    query = "select * from (" + updateQuery + ") as ZIW_TEMP";
                    LOGGER.info("Vertica incremental Update Query:"+query);
                }
            }
        }catch(Exception ex){
            throw new IWException(ex);
        }
        return query;
    }

	/**
	 * Builds the batch-id extract: rows whose batch column is above the start id and at most the
	 * end id. The start comes from cdc_start_batchid or the stored value; the end from
	 * cdc_end_batchid or iwParams maxBatchId. Ids are embedded as bare numbers, without quotes.
	 */
	public static String getBatchIdCDCQuery(DBObject tableObjectFromJob, DBObject origTableObject, String dbschema,
			String dbType, Map<String, String> iwParams) {
		String query;
		try {
			String escapeChar;
			// MySQL and MariaDB use backticks; every other dialect uses double quotes.
			if (dbType.equalsIgnoreCase("MYSQL")
					|| dbType.equalsIgnoreCase("MARIADB")) {
				escapeChar = "`";
			} else {
				escapeChar = "\"";
			}
			String tableId = tableObjectFromJob.get("_id").toString();
			// The comparator from USE_GTE_FOR_CDC decides whether rows carrying the start batch id
			// itself are read again.
			String COMPARATOR = getComparator(tableId);
			String origTableName = (String) origTableObject.get("origTableName");
			DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
			boolean isStartbatchIdSpecified = confObj.containsField("cdc_start_batchid");
			boolean isEndbatchIdSpecified = confObj.containsField("cdc_end_batchid");
			// The key's presence decides, so a cdc_start_batchid holding null leaves the start
			// empty and triggers the exception below.
			String startBatchId = isStartbatchIdSpecified ? (String) confObj.get("cdc_start_batchid")
					: getCDCStartBatchId(new ObjectId(tableId));
			// Stays null unless cdc_end_batchid is configured; only then is iwParams not
			// consulted.
			String endBatchId = null;
			if (isEndbatchIdSpecified)
				endBatchId = (String) confObj.get("cdc_end_batchid");
			String batchColName = (String) confObj.get("batch_id_cdc_column");
			// The configured name is mapped to the source name; null when not found.
			batchColName = getOriginalColumnName(origTableObject, batchColName);
			// Empty and null both throw, with a message naming last_ingested_cdc_value even when
			// the id came from configuration.
			if (StringUtils.isEmpty(startBatchId))
				throw new IWException("last_ingested_cdc_value is null");
			String whereClause;
			if (!isEndbatchIdSpecified) {
				// Example: with COMPARATOR >, start 100 and maxBatchId 250, the clause is where
				// ("B" > 100 and "B" <= 250).
				whereClause = " where (" + escapeChar + batchColName + escapeChar + " " + COMPARATOR + " " + startBatchId
						+ " and " + escapeChar + batchColName + escapeChar + " <= " + iwParams.get("maxBatchId") + ")";
			} else {
				whereClause = " where (" + escapeChar + batchColName + escapeChar + " " + COMPARATOR + " " + startBatchId
						+ " and " + escapeChar + batchColName + escapeChar + " <= " + endBatchId + ")";
			}

			// Schema and table are wrapped in the chosen quote without escaping.
			query = "select * from " + escapeChar + dbschema + escapeChar + "." + escapeChar + origTableName + escapeChar
					+ whereClause;
		} catch (Exception ex) {
			throw new IWException(ex);
		}
		// Logged after the try, so only a successfully built query is logged.
		LOGGER.info("incremental cdc query:" + query);
		return query;
	}

	/**
	 * The stored last_ingested_cdc_value, or an empty string when absent.
	 */
	private static String getCDCStartBatchId(ObjectId tableId) {
		DBObject tableObj = store.getObjectById("tables", tableId);
		return IWUtil.getString(tableObj, "last_ingested_cdc_value", "");
	}

	/**
	 * Returns the split key to use. That is the derive column when split_by_key_derive_function
	 * and split_by_key_derive_column are both present and the column is non-empty, otherwise
	 * split_by_key. Returns null when there is no ingestion_configuration or no split_by_key.
	 */
	public static String getSplitByKey(DBObject tableObjectFromJob) {
		if (tableObjectFromJob.containsField("ingestion_configuration")) {
			DBObject configuration = (DBObject)tableObjectFromJob.get("ingestion_configuration");
			if (configuration.containsField("split_by_key")) {
				String splitByKey = (String)configuration.get("split_by_key");
				if (configuration.containsField("split_by_key_derive_function")
						&& configuration.containsField("split_by_key_derive_column")) {
					String derive_column = (String)configuration.get("split_by_key_derive_column");
					if (derive_column != null)
						return (!Objects.equals(derive_column, "") && !derive_column.isEmpty()) ? derive_column : splitByKey;
					return splitByKey;
				}
				return splitByKey;
			}
		}
		return null;
	}

	/**
	 * Writes value as last_ingested_cdc_value and stamps last_job_execution_time on the table
	 * document. Any entity other than table, matched ignoring case, does nothing.
	 */
	public static void updateOffset(String entity, String entityId, String value) {
		store metadatastore = new store("");
		if (entity.equalsIgnoreCase("table")) {
			LOGGER.info("Updating last ingested cdc value for table with:" + value);
			// The full document is loaded, changed in memory and written back, matched on _id.
			DBObject tablesObj = store.getObjectById("tables", new ObjectId(entityId));
			DBObject searchObj = new BasicDBObject();
			searchObj.put("_id", new ObjectId(entityId));
			tablesObj.put("last_ingested_cdc_value", value);
			// Uses the local timestamp, parsed to a Date by getLastJobExecTiem.
			tablesObj.put("last_job_execution_time", getLastJobExecTiem(IWUtil.getLocalTimeStamp()));
			metadatastore.update("tables", tablesObj, searchObj);
		}
	}

	/**
	 * Parses yyyy-MM-dd HH:mm:ss, adding midnight to a date-only value. Any failure, including a
	 * null input reaching parse, becomes IWException with DATE_PARSE_EXCEPTION.
	 */
	public static Date getLastJobExecTiem(String last_job_exec_time) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			if (last_job_exec_time != null && !last_job_exec_time.contains(":"))
				last_job_exec_time = last_job_exec_time + " 00:00:00";
			return sdf.parse(last_job_exec_time);
		} catch (Exception ex) {
			throw new IWException("Error parsing date", GenricException.DATE_PARSE_EXCEPTION);
		}
	}

	public static void updateStartTime(String entity, String entityId, String value, String syncType) {
		// Overload without a watermark, so the stored watermarks decide.
		updateStartTime(entity, entityId, value, syncType, null);
	}

	/**
	 * Records a new start value and watermark on the table document. A null value becomes a fixed
	 * minimal timestamp and a date-only value gets midnight. The watermark is the one passed in,
	 * else temp_cdc_watermark, else the stored last_ingested_cdc_watermark.
	 */
	public static void updateStartTime(String entity, String entityId, String value, String syncType,
			Date cdcWaterMark) {
		if (value == null)
			value = "0001-01-01 00:00:00";
		if (!value.contains(":"))
			value = value + " 00:00:00";
		String dateFormat = "date";
		if (IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(),
				"sql_server_jtds", false))
			dateFormat = "datetime";
		store metadatastore = new store("");
		// Only the table entity is handled, matched ignoring case.
		if (entity.equalsIgnoreCase("table")) {
			LOGGER.info("Updating last ingested cdc value for table with:" + value);
			DBObject tablesObj = store.getObjectById("tables", new ObjectId(entityId));
			// A temp watermark, when present and non-null, is promoted to
			// last_ingested_cdc_watermark and removed below.
			if (cdcWaterMark == null) {
				if (tablesObj.get("temp_cdc_watermark") == null) {
					cdcWaterMark = (Date) tablesObj.get("last_ingested_cdc_watermark");
				} else {
					cdcWaterMark = (Date) tablesObj.get("temp_cdc_watermark");
					LOGGER.info("Temp CDC Watermark for the table : " + entityId + " is "
							+ tablesObj.get("temp_cdc_watermark"));
				}
			}
			LOGGER.info("Updating the last ingested cdc watermark " + "for the table : " + entityId + " with "
					+ cdcWaterMark);
			tablesObj.put("last_ingested_cdc_watermark", cdcWaterMark);
			// Removed whenever the key exists, even if it held null, so no temp field remains
			// after this update.
			if (tablesObj.containsField("temp_cdc_watermark"))
				tablesObj.removeField("temp_cdc_watermark");
			DBObject searchObj = new BasicDBObject();
			searchObj.put("_id", new ObjectId(entityId));
			// last_ingested_cdc_value is set to value for a non-empty sync type other than
			// cdc-batch-id. It is cleared to null when the sync type is empty, and left untouched
			// for cdc-batch-id.
			if (!StringUtils.isEmpty(syncType) && !syncType.equalsIgnoreCase("cdc-batch-id")) {
				tablesObj.put("last_ingested_cdc_value", value);
			} else if (StringUtils.isEmpty(syncType) || !syncType.equalsIgnoreCase("cdc-batch-id")) {
				tablesObj.put("last_ingested_cdc_value", null);
			}
			// This uses the current timestamp, while updateOffset uses the local one.
			tablesObj.put("last_job_execution_time", getLastJobExecTiem(IWUtil.getCurrentTimeStamp()));
			// Written back by _id with the promoted watermark, the start value and the new
			// execution time.
			metadatastore.update("tables", tablesObj, searchObj);
		}
	}

	/**
	 * Prepares a query for BCP. Line breaks become single spaces, unescaped double quotes are
	 * replaced in pairs by [ and ], and each $ is prefixed with a backslash.
	 */
	public static String formatQueryForBCP(String query) {
		// Must run first: matches needs the whole string to match, and . does not cross line
		// breaks. With a newline left in the query, no quote would be converted.
		query = query.replaceAll("[\r\n]+", " ");
		// Each pass turns the first unescaped quote into [ and the next one into ]. Example:
		// select "a" from "t" becomes select [a] from [t]. With an odd count, the last quote
		// becomes [ and the loop ends.
		while (query.matches("(.*)(?<!\\\\)\"(.*)")) {
			query = query.replaceFirst("(?<!\\\\)\"", Matcher.quoteReplacement("["));
			query = query.replaceFirst("(?<!\\\\)\"", Matcher.quoteReplacement("]"));
		}
		// The pattern matches a literal dollar sign and the replacement writes a backslash before
		// it, so a$b becomes a\$b.
		query = query.replaceAll("\\$", "\\\\\\$");
		return query;
	}

	public static String addQuoteNameForBCP(DBObject tableObjFromJob, String originalName, boolean isTPTorBCP,
			String colType) {
		// ENABLE_QUOTENAME is a table setting, with false as the fallback.
		boolean enableQuoteName = IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(),
				tableObjFromJob.get("_id").toString(), "ENABLE_QUOTENAME", false);
		// QUOTENAME wrapping applies only when isTPTorBCP and ENABLE_QUOTENAME are both on and the
		// type is varchar, nvarchar, text or ntext, matched ignoring case. Every other column gets
		// the plain double-quoted name.
		if (isTPTorBCP && enableQuoteName
				&& (colType.equalsIgnoreCase("varchar") || colType.equalsIgnoreCase("nvarchar")
						|| colType.equalsIgnoreCase("text") || colType.equalsIgnoreCase("ntext"))) {
			originalName = "QUOTENAME(\"" + originalName + "\", '\\\"')";
		} else {
			originalName = "\"" + originalName + "\"";
		}
		return originalName;
	}

	/**
	 * True only for a non-empty column that is not flagged partition_key_derive_column. Only a
	 * Boolean TRUE counts as flagged, so a string "true" keeps the column.
	 */
	public static Boolean shouldColumnBeAddedToQuery(BasicDBObject column) {
		if (!column.isEmpty() && (!column.containsField("partition_key_derive_column")
				|| !Boolean.TRUE.equals(column.get("partition_key_derive_column")))) {
			return Boolean.valueOf(true);
		} else {
			return Boolean.valueOf(false);
		}
	}

	/**
	 * Builds the Ignite select list. Audit values use CAST to DATE and TO_TIMESTAMP with
	 * IGNITE_DATE_TIME_FORMAT, followed by the renamed source columns. full-load uses an
	 * upper-case SELECT * FROM ( prefix.
	 */
	public static String getIgniteFullyQualifiedQuery(DBObject tableObj, DBObject origTableObject, String queryType,
			String tableCategory) {
		String startDateString = null;
		String endDateTimestampString = null;
		String endDateString = null;
		String targetEndDate = null;
		String targetEndTimestamp = null;
		String statusFlag = "I";
		String query = null;
		SimpleDateFormat iwDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat iwDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			String currTime = IWUtil.getLocalTimeStamp();
			// dateString is already quoted here, unlike in the other builders, so it is embedded
			// without adding quotes.
			String dateString = "'" + iwDateFormat.format(iwDateFormat.parse(currTime)) + "'";
			String timeStampString = iwDateTimeFormat.format(iwDateTimeFormat.parse(currTime));

			if (queryType.equals("insert") || queryType.equals("full-load")) {
				startDateString = "ZIW_TEMP1" + "." + "ZIW_REC_ADD_TS";
				endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING + "'";
				endDateString = "'" + IWConstants.END_DATE_STRING + "'";
				targetEndDate = endDateString;
				targetEndTimestamp = endDateTimestampString;
				statusFlag = "I";

			} else if (queryType.equals("update")) {
				startDateString = "ZIW_TEMP2" + "." + "ZIW_REC_ADD_TS";
				statusFlag = "U";
				if (tableCategory != null && tableCategory.equals("scd-1")) {
					endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING + "'";
					endDateString = "'" + IWConstants.END_DATE_STRING + "'";
					targetEndDate = endDateString;
					targetEndTimestamp = endDateTimestampString;
				}
				// for SCD Type 2
				if (tableCategory != null && tableCategory.equals("scd-2")) {
					// The scd-2 end is one second before the add time, using DATEADD.
					endDateTimestampString = "DATEADD(SECOND,-1," + "ZIW_TEMP2" + "."
							+ "ZIW_REC_ADD_TS" + ")";
					endDateString = "ZIW_TEMP2" + "." + "ZIW_REC_ADD_TS";
					targetEndDate = dateString;
					targetEndTimestamp = "'" + timeStampString + "'";
				}
			}

			// The null check guards only this test; the branches above call equals on queryType
			// directly.
			if (queryType != null && queryType.equalsIgnoreCase("full-load")) {
				query = "SELECT * FROM ( SELECT";
			} else {
				query = "SELECT";
			}
			// The source start timestamp uses TO_TIMESTAMP with IGNITE_DATE_TIME_FORMAT, and the
			// start date a CAST to DATE.
			query = query + " '" + "null" + "' as " + "ZIW_ROW_ID" + "," + "CAST(" + startDateString + " as "
					+ "DATE" + ")" + "  as " + "ZIW_SOURCE_START_DATE" + "," + "TO_TIMESTAMP("
					+ startDateString + "," + "'" + IWConstants.IGNITE_DATE_TIME_FORMAT + "') as "
					+ "ZIW_SOURCE_START_TIMESTAMP" + "," + "TO_TIMESTAMP('" + timeStampString + "',"
					+ "'" + IWConstants.IGNITE_DATE_TIME_FORMAT + "') " + " as "
					+ "ZIW_TARGET_START_TIMESTAMP" + "," + "CAST(" + dateString + " as "
					+ "DATE" + ")" + " as " + "ZIW_TARGET_START_DATE" + ", " + "CAST ("
					+ endDateString + " as " + "DATE" + ")" + " as "
					+ "ZIW_SOURCE_END_DATE" + ", " + "TO_TIMESTAMP(" + endDateTimestampString + ","
					+ "'" + IWConstants.IGNITE_DATE_TIME_FORMAT + "') " + " as "
					+ "ZIW_SOURCE_END_TIMESTAMP" + ", " + "CAST(" + targetEndDate + " as "
					+ "DATE" + ")" + " as " + "ZIW_TARGET_END_DATE" + ", " + "TO_TIMESTAMP("
					+ targetEndTimestamp + "," + "'" + IWConstants.IGNITE_DATE_TIME_FORMAT + "') " + " as "
					+ "ZIW_TARGET_END_TIMESTAMP" + "," + "'" + "true" + "' as "
					+ "ZIW_ACTIVE" + "," + "'" + "false" + "' as " + "ZIW_IS_DELETED"
					+ "," + "'" + statusFlag + "' as " + "ZIW_STATUS_FLAG";

			// Add Source columns
			BasicDBList columnList = (BasicDBList) origTableObject.get("source_columns");

			CrawlUtils.addDerivedSplitColumnIfNeeded(tableObj, origTableObject, columnList,
					IngestionGlobalParams.getJobId());
			Iterator<Object> column = columnList.iterator();
			while (column.hasNext()) {
				BasicDBObject col = (BasicDBObject) column.next();
				if (shouldColumnBeAddedToQuery(col) && !col.isEmpty()) {
					String originalName = (String) col.get("origName");
					String modifiedName = (String) col.get("name");
					String coltype = (String) col.get("type");
					Boolean isDateTime = (Boolean) col.get("isDateTime");
					Boolean derived_partition_column = Boolean.valueOf(false);
					Boolean isPartitionColumn = Boolean.valueOf(false);
					String format = null;

					Boolean splitBy_key_derive_column = false;
					Boolean isAuditColumnSplit = false;
					String splitByformat = null;
					if (col.containsField("split_by_key_derive_column")) {
						splitBy_key_derive_column = (Boolean) col.get("split_by_key_derive_column");
						if (col.containsField("isAuditColumn"))
							isAuditColumnSplit = (Boolean) col.get("isAuditColumn");
						splitByformat = (String) col.get("date_format");
					}
					if (splitByformat != null && splitBy_key_derive_column) {

						String parent_column = (String) col.get("parent_col");
						// Ignite split column: TO_CHAR cast to INT. The continue skips the plain
						// rename below.
						query = query + ",CAST(TO_CHAR(\"" + parent_column + "\", '" + splitByformat + "') as INT) "
								+ "as " + "\"" + modifiedName.toUpperCase() + "\"";
						continue;
					}
					query = query + ",\"" + originalName + "\" as \"" + modifiedName + "\" ";

				}
			}

		} catch (Exception ex) {
			// Only the message text is carried into IWException.
			throw new IWException(ex.getMessage());
		}
		return query;
	}


	/**
	 * Builds the Ignite incremental extract. Timestamps are CAST to TIMESTAMP and then passed to
	 * TO_TIMESTAMP with IGNITE_DATE_TIME_MILLIS_FORMAT.
	 */
	public static String getIgniteIncrementalCDCQuery(DBObject tableObj, DBObject origTableObject, String dbSchema,
			String queryType, String loadTime) {
		String whereClause = null;
		String query = null;
		try {
			String tableId = tableObj.get("_id").toString();
			String COMPARATOR = getComparator(tableId);
			String cdcStartTimeString = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(),
					tableId.toString(), "cdc_start_time_place_holder", "last_ingested_timestamp");
			String cdcEndTimeString = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(),
					tableId.toString(), "cdc_end_time_place_holder", "cdc_end_timestamp");

			// The table name comes from the job's table object here.
			String origTableName = (String) tableObj.get("origTableName");
			DBObject confObj = (DBObject) tableObj.get("ingestion_configuration");

			ObjectId tableObjId = new ObjectId(tableId);
			String startTime = getCDCStartTime(tableObjId);
			// The unwindowed stored start, kept for the insert query.
			String currStartTime = getCDCStartTime(new ObjectId(tableId));
			startTime = getSlidingWindowStartTime(startTime, confObj);
			String endTime = loadTime;
			endTime = getSlidingWindowEndTime(endTime, confObj);
			if (endTime != null && !endTime.contains(":")) {
				endTime = endTime + " 00:00:00";
			}

			String tableType = (String) confObj.get("sync_type");
			String ingestTimestamp = (String) confObj.get("timestamp_column_insert");
			// Names are mapped through IWUtil.getOriginalColumnName instead of this class's
			// method.
			ingestTimestamp = IWUtil.getOriginalColumnName(origTableObject, ingestTimestamp);
			String updateTimestamp = (String) confObj.get("timestamp_column_update");
			updateTimestamp = IWUtil.getOriginalColumnName(origTableObject, updateTimestamp);

			if (tableType.equals("cdc-timestamp-column")) {
				// append filters
				if ((ingestTimestamp != null && !ingestTimestamp.isEmpty())
						&& (updateTimestamp != null && !updateTimestamp.isEmpty())) {

					// OR of the insert window and the update window, each literal converted to a
					// timestamp before comparing.
					whereClause = " WHERE " + "(\"" + ingestTimestamp + "\" " + COMPARATOR
							+ " TO_TIMESTAMP(CAST('" + startTime + "' as TIMESTAMP), '"
							+ IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT + "')" + " AND " + "\"" + ingestTimestamp
							+ "\"" + " <= " + "TO_TIMESTAMP(CAST('" + endTime + "' as TIMESTAMP), '"
							+ IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT + "' )" + ")" + " " + "OR (\""
							+ updateTimestamp + "\" " + COMPARATOR + " TO_TIMESTAMP(CAST('" + startTime
							+ "' as TIMESTAMP), '" + IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT + "')" + " AND " + "\""
							+ updateTimestamp + "\"" + " <= " + "TO_TIMESTAMP(CAST('" + endTime
							+ "' as TIMESTAMP), '" + IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT + "'))";

				} else if (ingestTimestamp != null && !ingestTimestamp.isEmpty()) {

					whereClause = " WHERE " + "\"" + ingestTimestamp + "\" " + COMPARATOR
							+ " TO_TIMESTAMP(CAST('" + startTime + "' as TIMESTAMP), '"
							+ IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT + "')" + " AND " + "\"" + ingestTimestamp
							+ "\"" + " <= " + "TO_TIMESTAMP(CAST('" + endTime + "' as TIMESTAMP), '"
							+ IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT + "')";

				} else if (ingestTimestamp != null && !ingestTimestamp.isEmpty()) {
					whereClause = " WHERE " + "\"" + ingestTimestamp + "\" " + COMPARATOR
							+ " TO_TIMESTAMP(CAST('" + startTime + "' as TIMESTAMP), '"
							+ IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT + "')" + " AND " + "\"" + ingestTimestamp
							+ "\"" + " <= " + "TO_TIMESTAMP(CAST('" + endTime + "' as TIMESTAMP), '"
							+ IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT + "' )";

				} else if (updateTimestamp != null && !updateTimestamp.isEmpty()) {
					whereClause = " WHERE " + "\"" + updateTimestamp + "\" " + COMPARATOR
							+ " TO_TIMESTAMP(CAST('" + startTime + "' as TIMESTAMP), '"
							+ IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT + "')" + " AND " + "\"" + updateTimestamp
							+ "\"" + " <= " + "TO_TIMESTAMP(CAST('" + endTime + "' as TIMESTAMP), '"
							+ IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT + "')";

				}
				// Schema and table are double-quoted without escaping.
				query = "SELECT * FROM " + "\"" + dbSchema + "\"" + "." + "\"" + origTableName + "\"" + " "
						+ whereClause;
				System.out.println("Incremental CDC Query:" + query);
			} else if (tableType.equals("cdc-query")) {
				String insertQuery = (String) confObj.get("query_insert");
				String updateQuery = (String) confObj.get("query_update");
				boolean insertEnabled = false;
				boolean updateEnabled = false;
				if (confObj.containsField("query_insert_enabled")) {
					insertEnabled = (Boolean) confObj.get("query_insert_enabled");
				}
				if (confObj.containsField("query_update_enabled")) {
					updateEnabled = (Boolean) confObj.get("query_update_enabled");
				}
				String tableCategory = (String) confObj.get("scd_type");
				if (insertEnabled == true && queryType.equals("insert")) {
					insertQuery = insertQuery.replaceAll(cdcStartTimeString, "'" + currStartTime + "'");
					insertQuery = insertQuery.replaceAll(cdcEndTimeString, "'" + endTime + "'");
					// Wrapped with getIgniteFullyQualifiedQuery; ZIW_TEMP1 must match the alias
					// its select list reads.
					insertQuery = getIgniteFullyQualifiedQuery(tableObj, origTableObject, "insert", tableCategory)
							+ " FROM (" + insertQuery + ")" + " " + "ZIW_TEMP1";
					query = "SELECT * FROM (" + insertQuery + ")" + "ZIW_TEMP";
					System.out.println("Insert Query:" + query);
				}

				if (updateEnabled == true && queryType.equals("update")) {
					// The update path reloads the table document by id and uses the windowed
					// start.
					origTableObject = store.getObjectById("tables", new ObjectId(tableId));
					updateQuery = updateQuery.replaceAll(cdcStartTimeString, "'" + startTime + "'");
					updateQuery = updateQuery.replaceAll(cdcEndTimeString, "'" + endTime + "'");
					updateQuery = getIgniteFullyQualifiedQuery(tableObj, origTableObject, "update", tableCategory)
							+ " FROM (" + updateQuery + ")" + "ZIW_TEMP2";
					query = "SELECT * FROM (" + updateQuery + ")" + "ZIW_TEMP";
					System.out.println("Update Query:" + query);
				}
			}
		} catch (Exception ex) {
			throw new IWException(ex.getMessage());
		}
		return query;
	}

    /**
     * After a load, reads the newest insert and update timestamps from the Hive table. It stores
     * the newest of those and the current value as the table's start value. In CDC mode it reads
     * the CDC table instead, or the realtime view when fromRealTime is set.
     */
    public static void handleTimeStampColChange(BasicDBObject tableObjectFromJob, DBObject tableObject, DBObject sourceObj, String jobId, String tsInsertCol, String tsUpdateCol, String sync_type, Boolean isCDC, Boolean fromRealTime) {
        // Hive table name for the job's table; the branch below may swap it for the CDC table or
        // the realtime view.
        String hiveTableName = IWUtil.getHiveTableNameForTable(tableObjectFromJob);
        if (isCDC) {
            if (!fromRealTime)
                hiveTableName = MergeOnReadUtils.getCDCTableName(hiveTableName);
            else
                hiveTableName = MergeOnReadUtils.getRealtimeViewName(hiveTableName);
        }
        String tsInsertColVal = null;
        String tsUpdateColVal = null;
        Connection conn = null;
        try {
            // Opens a Hive connection for the job with the CRAWL tag and sets its queue; the
            // finally block closes it.
            conn = HiveUtils.getConnection(jobId, "CRAWL");
            HiveUtils.setHiveQueueName(conn);
            String hiveSchema = null;
            try {
                // An IOException while resolving the Hive schema is wrapped at once.
                hiveSchema = HiveUtils.getHiveSchemaName(sourceObj);
            } catch (IOException e) {
                throw new IWException(e);
            }

            if (StringUtils.isNotEmpty(tsInsertCol)) {
                // Only configured columns are read. An empty name leaves its value null, which
                // compareTS treats as the lowest time.
                tsInsertColVal = IWUtil.getColAsStringFromDB(conn, hiveTableName, tsInsertCol, hiveSchema, 
                                                      "HIVE", "cdc-timestamp-column");
            }
            if (StringUtils.isNotEmpty(tsUpdateCol)) {
                tsUpdateColVal = IWUtil.getColAsStringFromDB(conn, hiveTableName, tsUpdateCol, hiveSchema, 
                                                      "HIVE", "cdc-timestamp-column");
            }
            // The stored value comes from the table document passed in; it is not reloaded.
            String currentTsValue = (String) tableObject.get("last_ingested_cdc_value");
            String maxTs = compareTS(tsInsertColVal, tsUpdateColVal, currentTsValue);
            DBObject ingestionConf = (DBObject) tableObjectFromJob.get("ingestion_configuration");
            // With extract_timestamp_from_file set to true, the current time replaces the computed
            // maximum.
            if (ingestionConf.containsField("extract_timestamp_from_file") && ingestionConf.get("extract_timestamp_from_file") != null && ingestionConf.get("extract_timestamp_from_file").equals(true)) {
                maxTs = IWUtil.getCurrentTimeStamp();
            }
            // updateStartTime reloads the document and writes the value together with the
            // watermark.
            updateStartTime("table", tableObjectFromJob.get("_id").toString(), maxTs, sync_type);
        } catch (SQLException | IOException e) {
            throw new IWException(e);
        } finally {
            if (conn != null)
                try {
                    conn.close();
                } catch (SQLException e) {
                    // A failure to close is only printed, so it never replaces the result or an
                    // earlier exception.
                    e.printStackTrace();
                }
        }
    }

    /**
     * Append-mode variant that reads the maximum of one watermark column from Hive. DATE and
     * TIMESTAMP columns are compared as times and stored through updateStartTime as
     * cdc-timestamp-column. Any other SQL type is treated as a batch id, compared numerically and
     * stored through updateMaxBatchId.
     */
    public static void handleAppendModeWaterMarkColChange(BasicDBObject tableObjectFromJob, DBObject tableObject, DBObject sourceObj, String jobId, String sync_type, String waterMarkCol, int watermarkColumnSQLType, Boolean isCDC, Boolean fromRealTime) {
        String hiveTableName = IWUtil.getHiveTableNameForTable(tableObjectFromJob);
        if (isCDC) {
            if (!fromRealTime)
                hiveTableName = MergeOnReadUtils.getCDCTableName(hiveTableName);
            else
                hiveTableName = MergeOnReadUtils.getRealtimeViewName(hiveTableName);
        }

        String waterMarkColMaxVal = null;
        String max = null;
        Connection conn = null;

        try {
            conn = HiveUtils.getConnection(jobId, "CRAWL");
            HiveUtils.setHiveQueueName(conn);
            String hiveSchema = null;
            try {
                hiveSchema = HiveUtils.getHiveSchemaName(sourceObj);
            } catch (IOException e) {
                throw new IWException(e);
            }

            String currentMaxValue = (String) tableObject.get("last_ingested_cdc_value");
            // watermarkColumnSQLType is a java.sql.Types code; only DATE and TIMESTAMP take the
            // timestamp path.
            if (watermarkColumnSQLType == Types.DATE || watermarkColumnSQLType == Types.TIMESTAMP) {
                waterMarkColMaxVal = IWUtil.getColAsStringFromDB(conn, hiveTableName, waterMarkCol, hiveSchema,
                                                          "HIVE", "cdc-timestamp-column");
                // The null second argument makes the update value the lowest time, so only the
                // watermark and the stored value compete.
                max = compareTS(waterMarkColMaxVal, null, currentMaxValue);
                // Stored as cdc-timestamp-column, so updateStartTime writes the value into
                // last_ingested_cdc_value.
                updateStartTime("table", tableObjectFromJob.get("_id").toString(), max, "cdc-timestamp-column");
            } else {
                waterMarkColMaxVal = IWUtil.getColAsStringFromDB(conn, hiveTableName, waterMarkCol, hiveSchema,
                                                          "HIVE", "cdc-batch-id");
                // Non-temporal watermarks are compared as numbers and written through
                // updateMaxBatchId, with false as its last argument.
                max = compareBatchIds(waterMarkColMaxVal, currentMaxValue);
                IWUtil.updateMaxBatchId(tableObjectFromJob.get("_id").toString(), max, false);
            }

        } catch (SQLException | IOException e) {
            throw new IWException(e);
        } finally {
            if (conn != null)
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Returns whichever of the insert value, update value and current value is latest, as its
     * original string. Empty values count as the lowest time. The insert value wins a tie with the
     * update value, and a column value wins a tie with the current value.
     */
    private static String compareTS(String tsInsertColVal, String tsUpdateColVal, String currentValue) {
        // Date-only values get midnight so that Timestamp.valueOf can parse them.
        if (tsInsertColVal != null && !tsInsertColVal.contains(":"))
            tsInsertColVal = (tsInsertColVal + " 00:00:00");
        if (tsUpdateColVal != null && !tsUpdateColVal.contains(":"))
            tsUpdateColVal = (tsUpdateColVal + " 00:00:00");
        // Everything from the first + onward is cut before parsing, so an offset suffix is
        // ignored; the returned string still carries it.
        long insertTsLong = StringUtils.isEmpty(tsInsertColVal) ? Long.MIN_VALUE : Timestamp.valueOf(tsInsertColVal.split("\\+")[0]).getTime();
        long updateTsLong = StringUtils.isEmpty(tsUpdateColVal) ? Long.MIN_VALUE : Timestamp.valueOf(tsUpdateColVal.split("\\+")[0]).getTime();
        long currentTsLong = Long.MIN_VALUE;
        try {
            // Only the stored value is guarded here. An unparsable insert or update value throws
            // IllegalArgumentException to the caller.
            currentTsLong = StringUtils.isEmpty(currentValue) ? Long.MIN_VALUE : Timestamp.valueOf(currentValue.split("\\+")[0]).getTime();
        } catch (IllegalArgumentException ex) {
            // an unparsable stored value is treated as the lowest possible timestamp
        }
        // Example on one day: insert 10:00, update 11:00, current 10:30. Update is later than
        // insert and not earlier than current, so the update string is returned. Insert 09:00 with
        // no update and current 10:00 returns the current value.
        if (insertTsLong >= updateTsLong) {
            if (insertTsLong >= currentTsLong)
                return tsInsertColVal;
        } else {
            if (updateTsLong >= currentTsLong)
                return tsUpdateColVal;
        }
        return currentValue;
    }

    /**
     * Batch-id variant. Reads the maximum of batch_id_cdc_column from the Hive table and stores
     * the larger of it and last_ingested_cdc_value through updateMaxBatchId.
     */
    public static void handleBatchIdColChange(DBObject tableObjectFromJob, DBObject tableObject, DBObject sourceObj, String jobId, Boolean isCDC, Boolean fromRealTime) {

        String hiveTableName = IWUtil.getHiveTableNameForTable(tableObjectFromJob);
        if (isCDC) {
            if (!fromRealTime)
                hiveTableName = MergeOnReadUtils.getCDCTableName(hiveTableName);
            else
                hiveTableName = MergeOnReadUtils.getRealtimeViewName(hiveTableName);
        }
        Connection conn = null;
        try {
            conn = HiveUtils.getConnection(jobId, "CRAWL");
            HiveUtils.setHiveQueueName(conn);
            String hiveSchema = null;
            try {
                hiveSchema = HiveUtils.getHiveSchemaName(sourceObj);
            } catch (IOException e) {
                throw new IWException(e);
            }
            // Fetched through CrawlHelper.getNonNull before the column name is read from it.
            DBObject intendedConf = (DBObject) CrawlHelper.getNonNull(tableObjectFromJob, "ingestion_configuration");
            String colName = (String) intendedConf.get("batch_id_cdc_column");
            String maxBatchIdFromTable = IWUtil.getColAsStringFromDB(conn, hiveTableName, colName, hiveSchema,
                                                              "HIVE", "cdc-batch-id");
            String currentMaxBatchIdFromtable = (String) tableObject.get("last_ingested_cdc_value");
            // The comparison is numeric, so the stored value only survives when it is strictly
            // larger.
            String max = compareBatchIds(maxBatchIdFromTable, currentMaxBatchIdFromtable);
            IWUtil.updateMaxBatchId(tableObjectFromJob.get("_id").toString(), max, false);
        } catch (SQLException | IOException e) {
            throw new IWException(e);
        } finally {
            if (conn != null)
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Returns the java.sql.Types codes treated as strings for the given dbType. The switch is
     * case-sensitive, so only upper-case ORACLE and TERADATA match and any other value gets an
     * empty list. A null dbType throws NullPointerException, as a switch on a null String does.
     */
    public static List<Integer> getStringTypes(String dbType) {
        List<Integer> stringTypes = new ArrayList();
        switch (dbType) {
            case "ORACLE":
                stringTypes.addAll(Arrays.asList(Types.CLOB, Types.NCLOB, Types.VARCHAR, Types.NVARCHAR, Types.CHAR, Types.NCHAR));
            case "TERADATA":
                stringTypes.addAll(Arrays.asList(Types.VARCHAR, Types.CHAR, Types.CLOB));
                break;
            default:
                break;
        }
        return stringTypes;
    }

    /**
     * Returns whichever batch id is larger as a number, keeping its original string. Example:
     * table value 10 and stored value 9 return 10, where a text comparison would pick 9.
     */
    private static String compareBatchIds(String maxBatchIdFromTable, String currentMaxBatchIdFromtable) {
        // The Hive value must parse as a number; a null or non-numeric value throws here.
        BigDecimal maxBatchIdFromTableAsDec = new BigDecimal(maxBatchIdFromTable);
        BigDecimal currentMaxBatchIdFromtableAsDec;
        try {
            // An empty or unparsable stored value counts as Long.MIN_VALUE, so the Hive value
            // wins.
            currentMaxBatchIdFromtableAsDec = (StringUtils.isEmpty(currentMaxBatchIdFromtable)) ? new BigDecimal(Long.MIN_VALUE) : new BigDecimal(currentMaxBatchIdFromtable);
        } catch (NumberFormatException ex) {
            currentMaxBatchIdFromtableAsDec = new BigDecimal(Long.MIN_VALUE);
        }
        // Ties return the Hive value.
        if (currentMaxBatchIdFromtableAsDec.compareTo(maxBatchIdFromTableAsDec) > 0) {
            return currentMaxBatchIdFromtable;
        } else {
            return maxBatchIdFromTable;
        }
    }

    /**
     * USE_GTE_FOR_CDC on the table, true by fallback, gives >=, which reads rows stamped exactly
     * at the start again. False gives >, which skips them.
     */
    private static String getComparator(String tableId) {
        Boolean useGte = IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(), tableId, "USE_GTE_FOR_CDC", true);
        String comparator = useGte ? ">=" : ">";
        LOGGER.info("Using comparator: "+comparator+" for fetching cdc");
        return comparator;
    }

    /**
     * Builds the Redshift select list: audit columns cast to date and datetime, then the source
     * columns. Split columns use EXTRACT.
     */
    public static String getRedshiftFullyQualifiedQuery(DBObject tableObj, DBObject origTableObject, String queryType, String tableCategory) {
        StringBuilder query;
        String startDateString = null;
        String endDateTimestampString = null;
        String endDateString = null;
        String targetEndDate = null;
        String targetEndTimestamp = null;
        String statusFlag = "I";
        SimpleDateFormat iwDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat iwDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            String currTime = IWUtil.getLocalTimeStamp();
            String dateString = iwDateFormat.format(iwDateFormat.parse(currTime));
            String timeStampString = iwDateTimeFormat.format(iwDateTimeFormat.parse(currTime));
            // Inserts and full loads read from ZIW_TEMP1 with open-ended end values.
            if (queryType.equals("insert") || queryType.equals("full-load")) {
                startDateString = "ZIW_TEMP1.ZIW_REC_ADD_TS";
                endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING + "'";
                endDateString = "'" + IWConstants.END_DATE_STRING + "'";
                targetEndDate = endDateString;
                targetEndTimestamp = endDateTimestampString;
                statusFlag = "I";
            } else if (queryType.equals("update")) {
                startDateString = "ZIW_TEMP2.ZIW_REC_ADD_TS";
                statusFlag = "U";
                if (tableCategory != null && tableCategory.equals("scd-1")) {
                    endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING + "'";
                    endDateString = "'" + IWConstants.END_DATE_STRING + "'";
                    targetEndDate = endDateString;
                    targetEndTimestamp = endDateTimestampString;

                }
                if (tableCategory != null && tableCategory.equals("scd-2")) {
                    // The scd-2 end is one second before the add time, using DATEADD(sec, -1,
                    // ...).
                    endDateTimestampString = "DATEADD(sec,-1,ZIW_TEMP2.ZIW_REC_ADD_TS)";
                    endDateString = "ZIW_TEMP2.ZIW_REC_ADD_TS";
                    targetEndDate = "'" + dateString + "'";
                    targetEndTimestamp = "'" + timeStampString + "'";
                }
            }
            // full-load gets an open select * from ( that the caller closes.
            if (queryType.equalsIgnoreCase("full-load")) {
                query = new StringBuilder("select * from ( select");
            } else {
                query = new StringBuilder("select");
            }
            query.append(" 'null' as ZIW_ROW_ID")
                    .append(",cast(").append(startDateString).append(" as date) as ").append("ZIW_SOURCE_START_DATE")
                    .append(",").append("cast(").append(startDateString).append(" as datetime) as ").append("ZIW_SOURCE_START_TIMESTAMP")
                    .append(",").append("cast('").append(timeStampString).append("' as datetime) as ").append("ZIW_TARGET_START_TIMESTAMP")
                    .append(",cast('").append(dateString).append("' as date) as ").append("ZIW_TARGET_START_DATE")
                    .append(",CAST(").append(endDateString).append(" AS date) as ").append("ZIW_SOURCE_END_DATE")
                    .append(",CAST(").append(endDateTimestampString).append(" AS datetime) as ").append("ZIW_SOURCE_END_TIMESTAMP")
                    .append(",CAST(").append(targetEndDate).append(" AS date) as ").append("ZIW_TARGET_END_DATE")
                    .append(",CAST(").append(targetEndTimestamp).append(" AS datetime) as ").append("ZIW_TARGET_END_TIMESTAMP")
                    .append(",").append("'").append("true").append("' as ").append("ZIW_ACTIVE")
                    .append(",'").append("false").append("' as ").append("ZIW_IS_DELETED")
                    .append(",'").append(statusFlag).append("' as ").append("ZIW_STATUS_FLAG");
            BasicDBList columnList = (BasicDBList) origTableObject.get("source_columns");
            CrawlUtils.addDerivedSplitColumnIfNeeded(tableObj, origTableObject, columnList,  IngestionGlobalParams.getJobId());
            for (Iterator column = columnList.iterator(); column.hasNext(); ) {
                BasicDBObject col = (BasicDBObject) column.next();
                if (shouldColumnBeAddedToQuery(col)) {
                    if (!col.isEmpty()) {
                        String originalName = (String) col.get("origName");
                        String modifiedName = (String) col.get("name");
                        String coltype = (String) col.get("type");
                        Boolean isDateTime = (Boolean) col.get("isDateTime");
                        Boolean isDate = false;
                        Boolean isTimeStamp = false;
                        String format = null;
                        Boolean splitBy_key_derive_column = false;
                        Boolean isAuditColumnSplit = false;
                        String splitByformat = null;

                        if (col.containsField("split_by_key_derive_column")) {
                            splitBy_key_derive_column = (Boolean) col.get("split_by_key_derive_column");
                            if(col.containsField("isAuditColumn")) {
                                isAuditColumnSplit = (Boolean) col.get("isAuditColumn");
                            }
                            splitByformat = (String) col.get("date_format");
                        }

                        if(splitByformat != null && splitBy_key_derive_column) {
                            String parent_column = (String) col.get("parent_col");
                            // Year-month and month-day patterns, matched against IWConstants,
                            // build a CONCAT of two EXTRACT parts. Any other pattern is used as
                            // the EXTRACT field. These split expressions carry no alias.
                            if(splitByformat.equalsIgnoreCase(IWConstants.REDSHIFT_SPLIT_YEAR_MONTH_FORMAT) ){
                                query.append(", CONCAT(EXTRACT( ").append("y")
                                        .append(" from \"").append(parent_column).append("\"),").
                                        append("EXTRACT( ").append("mon")
                                        .append(" from \"").append(parent_column).append("\")) ");
                                // The continue skips the plain rename that follows.
                                continue;
                            }
                            else if(splitByformat.equalsIgnoreCase(IWConstants.REDSHIFT_SPLIT_MONTH_DAY_FORMAT) ){
                                query.append(", CONCAT(EXTRACT( ").append("mon")
                                        .append(" from \"").append(parent_column).append("\"),").
                                        append("EXTRACT( ").append("d")
                                        .append(" from \"").append(parent_column).append("\")) ");
                                continue;
                            }
                            else
                            {
                                query.append(", EXTRACT( ").append(splitByformat)
                                        .append(" from \"").append(parent_column).append("\") ");
                                continue;
                            }
                        }
                        // Plain columns are double-quoted by source name and renamed, without
                        // escaping.
                        query.append(",\"").append(originalName).append("\" as \"").append(modifiedName).append("\" ");
                    }
                }
            }
        } catch (Exception ex) {
            throw new IWException(ex);
        }
        return query.toString();
    }


    /**
     * Builds the Redshift incremental extract with datetime casts and
     * getRedshiftFullyQualifiedQuery.
     */
    public static String getRedshiftIncrementalCDCQuery(DBObject tableObjFromJob, DBObject origTableObject, String dbschema,
                                                        String queryType, String loadTime) {

        String whereClause = null;
        String query = null;

        try {
            String tableId = tableObjFromJob.get("_id").toString();
            final String COMPARATOR = getComparator(tableId);
            String cdcStartTimeString = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "cdc_start_time_place_holder", "last_ingested_timestamp");
            String cdcEndTimeString = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "cdc_end_time_place_holder", "cdc_end_timestamp");
            String origTableName = (String) origTableObject.get("origTableName");
            DBObject confObj = (DBObject) tableObjFromJob.get("ingestion_configuration");
            String startTime = getCDCStartTime(new ObjectId(tableId));
            // The unwindowed stored start, kept for the insert query.
            String currStartTime = getCDCStartTime(new ObjectId(tableId));
            startTime = getSlidingWindowStartTime(startTime, confObj);
            String endTime = loadTime;
            endTime = getSlidingWindowEndTime(endTime, confObj);
            if (endTime != null && !endTime.contains(":"))
                endTime = endTime + " 00:00:00";
            String tableType = (String) confObj.get("sync_type");
            if (tableType.equals("cdc-timestamp-column")) {
                String ingestTimestamp = (String) confObj.get("timestamp_column_insert");
                ingestTimestamp = getOriginalColumnName(origTableObject, ingestTimestamp);
                String updateTimestamp = (String) confObj.get("timestamp_column_update");
                updateTimestamp = getOriginalColumnName(origTableObject, updateTimestamp);
                if (ingestTimestamp != null && !ingestTimestamp.isEmpty() && updateTimestamp != null && !updateTimestamp.isEmpty()) {
                    // OR of the two windows, each with COMPARATOR on the start and <= on the end.
                    whereClause = " where (\"" + ingestTimestamp + "\" " + COMPARATOR + " cast( " + "'" + startTime + "'" + " as datetime) AND \"" + ingestTimestamp + "\" <= cast( " + "'" + endTime + "'" + " as datetime )) OR (\"" +
                            updateTimestamp + "\" " + COMPARATOR + " cast( " + "'" + startTime + "'" + " as datetime) AND \"" + updateTimestamp + "\" <= cast( " + "'" + endTime + "'" + " as datetime))";
                } else if (ingestTimestamp != null && !ingestTimestamp.isEmpty()) {
                    whereClause = " where \"" + ingestTimestamp + "\" " + COMPARATOR + " cast( " + "'" + startTime + "'" + " as datetime) AND \"" + ingestTimestamp + "\" <= cast( " + "'" + endTime + "'" + " as datetime )";
                } else if (updateTimestamp != null && !updateTimestamp.isEmpty()) {
                    whereClause = " where \"" + updateTimestamp + "\" " + COMPARATOR + " cast( " + "'" + startTime + "'" + " as datetime) AND \"" + updateTimestamp + "\" <= cast( " + "'" + endTime + "'" + " as datetime)";
                }
                query = "select * from \"" + dbschema + "\".\"" + origTableName + "\" " + whereClause;

                LOGGER.info("Redshift timestamp based incremental CDC query:" + query);

            } else if (tableType.equals("cdc-query")) {
                String insertQuery = (String) confObj.get("query_insert");
                String updateQuery = (String) confObj.get("query_update");
                boolean insertEnabled = false;
                boolean updateEnabled = false;

                if (confObj.containsField("query_insert_enabled"))
                    insertEnabled = (Boolean) confObj.get("query_insert_enabled");
                if (confObj.containsField("query_update_enabled"))
                    updateEnabled = (Boolean) confObj.get("query_update_enabled");
                String tableCategory = (String) confObj.get("scd_type");

                if (insertEnabled && queryType.equals("insert")) {
                    // The insert path uses the unwindowed stored start. The update path below uses
                    // the windowed one and reloads the table document.
                    insertQuery = insertQuery.replaceAll(cdcStartTimeString, "'" + currStartTime + "'");
                    insertQuery = insertQuery.replaceAll(cdcEndTimeString, "'" + endTime + "'");
                    insertQuery = getRedshiftFullyQualifiedQuery(tableObjFromJob, origTableObject, "insert", tableCategory) + " from (" + insertQuery + ") as ZIW_TEMP1";
                    query = "select * from (" + insertQuery + ") as ZIW_TEMP";
                    LOGGER.info("Redshift incremental Insert Query:" + query);
                }
                if (updateEnabled && queryType.equals("update")) {
                    origTableObject = store.getObjectById("tables", new ObjectId(tableId));
                    updateQuery = updateQuery.replaceAll(cdcStartTimeString, "'" + startTime + "'");
                    updateQuery = updateQuery.replaceAll(cdcEndTimeString, "'" + endTime + "'");
                    updateQuery = getRedshiftFullyQualifiedQuery(tableObjFromJob, origTableObject, "update", tableCategory) + " from (" + updateQuery + ") as ZIW_TEMP2";
                    query = "select * from (" + updateQuery + ") as ZIW_TEMP";
                    LOGGER.info("Redshift incremental Update Query:" + query);
                }
            }
            // Returns null when no branch built a query.
            return query;
        } catch (Exception ex) {
            throw new IWException(ex);
        }
    }
}
