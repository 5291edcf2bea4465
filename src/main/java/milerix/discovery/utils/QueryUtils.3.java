package milerix.discovery.utils;

import com.mongodb.DBObject;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that build the SQL which reads the latest audit timestamp for query-based
 * incremental ingestion, one dialect per source database type.
 */
public class QueryUtils {

    public static final Logger LOGGER = LoggerFactory.getLogger(QueryUtils.class);

    // Builds the incremental-load timestamp query for the given database type, choosing the SQL
    // dialect and join columns from the SCD type and the query insert/update flags.
    private static String getQueryBasedIngestTimestampQuery(String schema, String tableName, DBObject tableObj, String jobExecTime, String cdcStartTime, String dbType, String sqlStmt, String auditTableSchema,
                                                              String auditTable, String joinColumn, String auditTsColumn, String insertJoinColumn, String updateJoinColumn, String scdType, DBObject tableObjectFromConf) {

        // tableObjectFromConf must hold an ingestion_configuration object. If it is absent,
        // confObj is null and the containsField call below throws.
        DBObject confObj = (DBObject) tableObjectFromConf.get("ingestion_configuration");
        boolean queryInsertEnabled = false;
        boolean queryUpdateEnabled = false;

        if(confObj.containsField("query_insert_enabled")) {
            // The stored value must be a real boolean. A string here fails the cast, and an
            // explicit null fails when it is unboxed. A missing key keeps the default of false.
            queryInsertEnabled = (Boolean)confObj.get("query_insert_enabled");
        }

        if(confObj.containsField("query_update_enabled")) {
            queryUpdateEnabled = (Boolean)confObj.get("query_update_enabled");
        }

        // These names are resolved through tableObj before the escaping block below, so the lookup
        // sees the names without any doubled quote characters.
        insertJoinColumn = getOriginalColumnName(tableObj, insertJoinColumn);
        updateJoinColumn = getOriginalColumnName(tableObj, updateJoinColumn);

        String slidingWindowEndTimestamp = null;
        // When no end is specified, slidingWindowEndTimestamp stays null and only the >= forms of
        // the queries are built, so the null never reaches a query string.
        boolean isSlidingWindowEndSpecified = isSlidingWindowEndSpecified(confObj);
        if(isSlidingWindowEndSpecified) {
            // This value is cast, not converted, so cdc_end_date must be stored as a string in the
            // same timestamp form as cdcStartTime.
            slidingWindowEndTimestamp = (String)confObj.get("cdc_end_date");
        }

        // SQL Server casts use datetime2 by default. The job-level sql_server_jtds flag switches
        // every SQL Server cast below to datetime.
        String timestampFormatSqlServer = "datetime2";
        if(IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "sql_server_jtds", false)) {
            timestampFormatSqlServer = "datetime";
        }

        // Quoting happens once, up front, so every dialect branch below can wrap the values in
        // quotes without escaping them again. Ignite is left out, so its builder gets the raw
        // values. An empty dbType is left out too; it falls through to the unsupported-type
        // exception.
        if(!StringUtils.isEmpty(dbType) && !dbType.equalsIgnoreCase("IGNITE")) {
            // MySQL and MariaDB quote identifiers with backticks, and their string literals also
            // treat a backslash as an escape. Every other dialect here uses double quotes and
            // needs only the single quote doubled.
            boolean isMySqlDialect = dbType.equalsIgnoreCase("MYSQL") || dbType.equalsIgnoreCase("MARIADB");
            String identifierQuote = isMySqlDialect ? "`" : "\"";
            // The quote character inside a name is doubled. For example, with double quotes, ab"c
            // becomes ab""c, which the query then wraps as "ab""c".
            schema = escapeSqlIdentifier(schema, identifierQuote);
            tableName = escapeSqlIdentifier(tableName, identifierQuote);
            auditTableSchema = escapeSqlIdentifier(auditTableSchema, identifierQuote);
            auditTable = escapeSqlIdentifier(auditTable, identifierQuote);
            joinColumn = escapeSqlIdentifier(joinColumn, identifierQuote);
            auditTsColumn = escapeSqlIdentifier(auditTsColumn, identifierQuote);
            insertJoinColumn = escapeSqlIdentifier(insertJoinColumn, identifierQuote);
            updateJoinColumn = escapeSqlIdentifier(updateJoinColumn, identifierQuote);
            // Example: O'Neil becomes O''Neil in every dialect. On MySQL, a\b also becomes a\\b,
            // so the backslash reaches the server as a literal character.
            cdcStartTime = escapeSqlLiteral(cdcStartTime, isMySqlDialect);
            // This is null when no end date was configured. The helper returns null for null, so
            // this step is harmless in that case.
            slidingWindowEndTimestamp = escapeSqlLiteral(slidingWindowEndTimestamp, isMySqlDialect);
        }

        if(!StringUtils.isEmpty(dbType) && dbType.equalsIgnoreCase("Teradata")) {
           // scd-2 always joins on the insert join column, whatever the insert/update flags say,
           // and it aliases the result as maxTS. The scd-1 queries have no alias. Any scdType
           // other than scd-1 or scd-2, including null, leaves sqlStmt as it was passed in.
           if(scdType!=null && scdType.equals("scd-2")) {
               if(!isSlidingWindowEndSpecified) {
                   // Teradata's FORMAT uses B for a blank, so cdcStartTime must have a space
                   // between the date and the time. The escaping above only doubles quotes and
                   // cannot fix a value in the wrong format.
                   sqlStmt = "select max(B.\"" + auditTsColumn + "\") as maxTS FROM \"" + schema + "\".\"" + tableName + "\" A JOIN \""
                           + auditTableSchema + "\".\"" + auditTable + "\" B ON A.\"" + insertJoinColumn + "\" = B.\"" + joinColumn + "\" " + "where ("
                           + "B.\"" + auditTsColumn + "\" >= CAST('" + cdcStartTime + "' AS TIMESTAMP FORMAT 'YYYY-MM-DDBHH:MI:SS'))";
               } else {
                   // BETWEEN includes both ends, so a row stamped exactly at cdc_end_date is
                   // counted. Without an end date, the filter is open-ended with >=.
                   sqlStmt = "select max(B.\"" + auditTsColumn + "\") as maxTS FROM \"" + schema + "\".\"" + tableName + "\" A JOIN \""
                           + auditTableSchema + "\".\"" + auditTable + "\" B ON A.\"" + insertJoinColumn + "\" = B.\"" + joinColumn + "\" " + "where ("
                           + "B.\"" + auditTsColumn + "\" between CAST('" + cdcStartTime + "' AS TIMESTAMP FORMAT 'YYYY-MM-DDBHH:MI:SS') AND CAST('" +
                           slidingWindowEndTimestamp +"' AS TIMESTAMP FORMAT 'YYYY-MM-DDBHH:MI:SS'))";
               }
           }else if(scdType!=null && scdType.equals("scd-1")){
                // This condition reduces to queryUpdateEnabled alone. The update join column is
                // used whenever updates are enabled, and the insert join column only when inserts
                // alone are enabled. If neither flag is set, the incoming sqlStmt is returned
                // unchanged.
                if((queryInsertEnabled && queryUpdateEnabled) || queryUpdateEnabled) {
                    if(!isSlidingWindowEndSpecified) {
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
             // Ignite values were not escaped above, so they reach its builder exactly as the
             // caller passed them.
             if(!StringUtils.isEmpty(dbType) && dbType.equalsIgnoreCase("IGNITE")) {
                sqlStmt = getQueryBasedIngestTSIgnite(schema, tableName, cdcStartTime, sqlStmt, auditTableSchema, auditTable, joinColumn, auditTsColumn, insertJoinColumn, updateJoinColumn, scdType, queryInsertEnabled, queryUpdateEnabled, slidingWindowEndTimestamp, isSlidingWindowEndSpecified);
            }else {
                 // The null and empty dbType cases end here, so the dbType.toUpperCase() call
                 // below is only reached with a non-empty dbType.
                 throw new IWException("The database type" + dbType + " is not supported");
            }
         }
         // The query is logged in full, including the schema, the table and the start and end
         // timestamps.
         LOGGER.info(dbType.toUpperCase() + " incremental load time query :" + sqlStmt);
        return sqlStmt;
    }

    /**
     * This doubles each occurrence of the quote character so the name stays one identifier once it
     * is wrapped in that quote. Null passes through as null. An empty name stays empty.
     */
    private static String escapeSqlIdentifier(String name, String quote) {
        return name == null ? null : name.replace(quote, quote + quote);
    }

    /**
     * This doubles single quotes for a '...' literal. When escapeBackslash is set (MySQL/MariaDB),
     * backslashes are doubled first. Doing it in the other order would make no difference here,
     * because neither step adds characters the other one acts on. Null returns null.
     */
    private static String escapeSqlLiteral(String value, boolean escapeBackslash) {
        if (value == null) {
            return null;
        }
        // Example: a\b becomes a\\b when escapeBackslash is set; otherwise it is unchanged.
        String escaped = escapeBackslash ? value.replace("\\", "\\\\") : value;
        return escaped.replace("'", "''");
    }

}
