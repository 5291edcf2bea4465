/*
 * Each instance mines a list of Oracle archived redo logs on its own connection and copies the
 * rows of a CDC query into a temp table. Its call() sets the session date format if configured,
 * starts a LogMiner session, and runs an INSERT built from the CDC query. It then counts down a
 * shared CountDownLatch and waits until every sibling has done the same, and only then runs an
 * UPDATE that flags committed transactions. The static helpers create the temp table, with an
 * optional index and stats, drop it again, and run statements while tolerating a few Oracle error
 * codes. The latch count must equal the number of threads, or await() blocks forever.
 */
package milerix.discovery.incremental;

import milerix.discovery.dbcrawler.rdbms.utils.DBConnection;
import milerix.discovery.utils.JobParameters;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs as a Callable so an executor can collect each session's Boolean result, or the IWException
 * that call() throws.
 */
public class LogMinerThread implements Callable<Boolean> {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogMinerThread.class);
    private JobParameters params;
    /**
     * Archived log file names handed to LogMiner; the first becomes the session's NEW file and the
     * rest are added with ADDFILE.
     */
    private List<String> archiveLogList;
    private String tempTableName;
    private String tempSchema;
    /**
     * SELECT whose rows are inserted into the temp table; its first " FROM" is rewritten by
     * getInsertQuery.
     */
    private String cdcQuery;
    private String tableGroupID;
    /**
     * Used only to label this session in log messages and the job summary.
     */
    private int tableNumber;
    /**
     * Shared by all threads of one run; each thread counts it down exactly once, either after the
     * insert or in finally on failure.
     */
    CountDownLatch latch;

    /**
     * Keeps the given references as they are, so the latch and log list stay shared with the
     * caller.
     */
    public LogMinerThread(JobParameters params, List<String> archiveLogList
            , String tempTableName, String tempSchema
            , String cdcQuery, int tableNumber, String tableGroupID, CountDownLatch latch) {
        this.params = params;
        this.archiveLogList = archiveLogList;
        this.tempSchema = tempSchema;
        this.tempTableName = tempTableName;
        this.cdcQuery = cdcQuery;
        this.tableNumber = tableNumber;
        this.tableGroupID = tableGroupID;
        this.latch = latch;
    }


    /**
     * Returns false when starting the session, the insert or the update reports failure; any
     * exception is rethrown as IWException after the latch has been counted down.
     */
    @Override
    public Boolean call() throws Exception {
        LOGGER.info("Creating temp table " + tempTableName);
        Connection conn = null;
        DBConnection dbConn = null;
        // Records whether this thread already counted down, so finally does not count down a
        // second time and release waiting siblings too early.
        boolean countedDown = false;
        try {
            dbConn = new DBConnection(params.driver, params.dbUrl, params.dbUser,
                    params.dbPassword, params.dbSchema, params.jobId, IWJob.JOB_TYPE.CRAWL.name());
            conn = dbConn.connect();
            // The date format has to be set before mining starts, because the INSERT and UPDATE on
            // this session are affected by it.
            boolean setSessionTimeFormat = IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "SET_NLS_DATE_FORMAT", IWConstants.SET_NLS_DATE_FORMAT);
            if (setSessionTimeFormat) {
                String sessionDateFormat = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(), "NLS_DATE_FORMAT", IWConstants.NLS_DATE_FORMAT);
                setNLSDateFormat(conn, sessionDateFormat);
            }

            // startLogMinerSession either returns true or throws, so status is false here only if
            // it changes later.
            boolean status = startLogMinerSession(conn, archiveLogList, params, tableNumber, tempTableName);

            if (status) {
                status = insertTempTable(conn);
            }

            // The countdown comes before the await, and it also happens after a failed insert.
            // Without it, the sibling threads would wait forever for this one.
            latch.countDown();
            countedDown = true;
            // Blocks until every thread has finished its insert, so the commit-flag UPDATE runs
            // only after all temp-table rows exist.
            latch.await();
            LOGGER.info("All threads finished inserting... running update query");

            // Must run on the same connection, because v$logmnr_contents shows only the LogMiner
            // session that this connection started.
            if (status) {
                status = updateTempTable(conn);
            }
            return status;
        } catch (Exception e) {
            e.printStackTrace();
            throw new IWException("error while creating table " + tempTableName, e);
        } finally {
            // Covers any exception thrown before the normal countdown, so the other threads are
            // still released.
            if (!countedDown) {
                latch.countDown();
            }
            if (dbConn != null) {
                dbConn.close();
            }
        }

    }

    /**
     * executeStatement returns 0 for ignorable SQL errors and throws for all others, so this
     * returns false only if the update count itself is negative.
     */
    private boolean insertTempTable(Connection conn) {
        String query = getInsertQuery(tempSchema, tempTableName, cdcQuery);
        LOGGER.info("executing insert query: " + query);
        int res = executeStatement(conn, query);
        return res >= 0;
    }


    private boolean updateTempTable(Connection conn) {
        String query = getUpdateQuery(tempSchema, tempTableName);
        LOGGER.info("executing update query: " + query);
        int res = executeStatement(conn, query);
        return res >= 0;
    }

    /**
     * Builds a transaction id from XIDUSN.XIDSLT.XIDSQN, for example 5.12.3401, and sets
     * is_committed = 1 on every temp row whose id matches a COMMIT operation in the mined
     * contents. The schema is quoted and keeps its case; the table name is unquoted.
     */
    private String getUpdateQuery(String tempDBName, String tempTableName) {
        return "UPDATE \"" + tempDBName + "\"." + tempTableName + " set is_committed = 1" +
                " where XIDUSN||'.'||XIDSLT||'.'||XIDSQN in (SELECT XIDUSN||'.'||XIDSLT||'.'||XIDSQN " +
                "FROM sys.v_$logmnr_contents WHERE OPERATION = 'COMMIT')";
    }


    /**
     * Issues up to three PL/SQL blocks in order: an optional tablespace switch, the add_logfile
     * calls, and start_logmnr with the chosen dictionary. It returns true or throws IWException.
     */
    public static boolean startLogMinerSession(Connection conn,
                                               List<String> archiveLogList,
                                               JobParameters params, int tableNumber,
                                               String tempTableName) {

        CallableStatement callableStatement = null;
        try {

            // When use_new_tablespace is set, LogMiner's own tables move to the configured
            // tablespace before any log file is registered.
            if (IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "use_new_tablespace", false)) {
                StringBuffer query = new StringBuffer();
                query.append("BEGIN DBMS_LOGMNR_D.SET_TABLESPACE(new_tablespace => '");
                query.append(IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(), "LOG_MINER_TABLESPACE_NAME", IWConstants.LOGMINER_TABLESPACE_NAME));
                query.append("');");
                query.append("END;");
                callableStatement = conn.prepareCall(query.toString());
                callableStatement.execute();
                callableStatement.close();
            }

            String dictionaryFileName = IngestionConfig.getStringFromSource(
                    IngestionGlobalParams.getJobObject(), "ORACLE_LOGMINER_DICTIONARY_FILE_NAME",
                    IWConstants.ORACLE_LOGMINER_DICTIONARY_FILE_NAME);

            // The offline dictionary file lives under the source-specific directory; this path is
            // used only by the final else branch below.
            String dictionaryPath = IWPathUtil.getLogBasedDicitionaryPath(params.sourceID) + dictionaryFileName;

            StringBuffer sbSQL = new StringBuffer();
            sbSQL.append(" BEGIN");

            // Only the first file may use NEW, because NEW starts a fresh file list; for logs [a,
            // b, c], a gets NEW and b and c get ADDFILE.
            boolean isFirstFile = true;
            boolean isAnyFileAdded = false;
            for (String logFile : archiveLogList) {
                isAnyFileAdded = true;
                if (isFirstFile) {
                    sbSQL.append(" dbms_logmnr.add_logfile")
                            .append("(logfilename=>'").append(logFile)
                            .append("', options=>dbms_logmnr.NEW);");
                    isFirstFile = false;
                } else {
                    sbSQL.append(" dbms_logmnr.add_logfile")
                            .append("(logfilename=>'")
                            .append(logFile)
                            .append("', options=>dbms_logmnr.ADDFILE);");
                }
                LOGGER.info("Adding log file " + logFile);
            }
            sbSQL.append(" END;");

            // With an empty list no add_logfile block is run, and the code still goes on to call
            // start_logmnr.
            if (isAnyFileAdded) {
                callableStatement = conn.prepareCall(sbSQL.toString());
                callableStatement.execute();
                callableStatement.close();
            }

            boolean filterCommitedTransactions = IngestionConfig.getBooleanFromSource(
                    IngestionGlobalParams.getJobObject(), "FILTER_ORACLE_COMMITTED_TRANSACTIONS", false);

            boolean useRedoLogDictionary = IngestionConfig.getBooleanFromSource(
                    IngestionGlobalParams.getJobObject(), "USE_REDO_LOG_DICTIONARY", false);

            boolean useOnlineCatalogAsDictionary = IngestionConfig.getBooleanFromSource(
                    IngestionGlobalParams.getJobObject(), "USE_ONLINE_CATALOG_AS_DICTIONARY", IWConstants.USE_ONLINE_CATALOG_AS_DICTIONARY);

            boolean enableDDLTracking = IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "ENABLE_DDL_TRACKING", false);
            // The dictionary source is chosen in priority order: redo-log dictionary first, then
            // online catalog, then the offline dictionary file.
            if (useRedoLogDictionary) {
                ProgressUtil.addToJobSummary(params.jobId, IWJob.JOB_TYPE.CRAWL.name(), "Using Logminer with REDO LOG dictionary and DDL Tracking - Session " + tableNumber);
                StringBuilder statement = new StringBuilder();
                statement.append("BEGIN dbms_logmnr.start_logmnr(OPTIONS => ");
                if (enableDDLTracking) {
                    // When DDL tracking is on, the redo-log branch adds DDL_DICT_TRACKING to
                    // DICT_FROM_REDO_LOGS; the online-catalog branch never adds it.
                    statement.append("DBMS_LOGMNR.DDL_DICT_TRACKING + DBMS_LOGMNR.DICT_FROM_REDO_LOGS");
                } else {
                    statement.append("DBMS_LOGMNR.DICT_FROM_REDO_LOGS");
                }
                if (filterCommitedTransactions) {
                    statement.append(" + DBMS_LOGMNR.COMMITTED_DATA_ONLY");
                }
                statement.append(");END;");
                LOGGER.info("Logminer start statement " + statement.toString());
                callableStatement = conn.prepareCall(statement.toString());
            } else if (useOnlineCatalogAsDictionary) {
                ProgressUtil.addToJobSummary(params.jobId, IWJob.JOB_TYPE.CRAWL.name(), "Using Logminer with Dictionary from online catalog - Session " + tableNumber);
                StringBuilder statement = new StringBuilder();
                statement.append("BEGIN dbms_logmnr.start_logmnr(OPTIONS => DBMS_LOGMNR.DICT_FROM_ONLINE_CATALOG");
                if (filterCommitedTransactions) {
                    statement.append(" + DBMS_LOGMNR.COMMITTED_DATA_ONLY");
                }
                statement.append(");END;");
                LOGGER.info("Logminer start statement " + statement.toString());
                callableStatement = conn.prepareCall(statement.toString());
            } else {
                ProgressUtil.addToJobSummary(params.jobId, IWJob.JOB_TYPE.CRAWL.name(), "Using Logminer with offline Dictionary - Session " + tableNumber);
                StringBuilder statement = new StringBuilder();
                statement.append("BEGIN dbms_logmnr.start_logmnr(dictfilename=>'").append(dictionaryPath).append("'");
                // Joins the flags with " + ". Both flags give "DDL_DICT_TRACKING +
                // COMMITTED_DATA_ONLY"; only the commit filter gives "COMMITTED_DATA_ONLY";
                // neither gives no OPTIONS argument at all.
                if (enableDDLTracking || filterCommitedTransactions) {
                    String options = null;
                    if (enableDDLTracking) {
                        options = "DBMS_LOGMNR.DDL_DICT_TRACKING";
                    }
                    if (filterCommitedTransactions) {
                        if (StringUtils.isNotEmpty(options)) {
                            options = options + " + DBMS_LOGMNR.COMMITTED_DATA_ONLY";
                        } else {
                            options = "DBMS_LOGMNR.COMMITTED_DATA_ONLY";
                        }
                    }
                    if (StringUtils.isNotEmpty(options)) {
                        statement.append(",OPTIONS => ").append(options);
                    }
                }
                statement.append(");END;");
                LOGGER.info("Logminer start statement " + statement.toString());
                callableStatement = conn.prepareCall(statement.toString());
            }
            // Every branch above prepares exactly one statement, so callableStatement is never
            // null here.
            callableStatement.execute();
            LOGGER.info("Logminer started successfully in session " + tableNumber);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw new IWException("Error while starting logminer for temp table " + tempTableName + e);
        } finally {
            // Closes the start_logmnr statement on both success and failure; statements from the
            // earlier blocks were already closed inline.
            if (callableStatement != null) {
                try {
                    callableStatement.close();
                } catch (Exception e) {
                    LOGGER.error("error while closing callable statement", e);
                }
            }

        }
    }


    /**
     * Drops the optional index and then the temp table with PURGE. ORA-942 and ORA-1418 are
     * ignored by executeStatement, so objects that are already missing still return 0.
     */
    public static int cleanTempTable(Connection conn, String tempDBName, String tempTableName, int tableNumber, String groupID) {
        int retval = 0;

        //if index is flagged for creation then drop the index and temp table
        tableNumber = 0;

        try {


            boolean isIndexedTable = IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "create_index_on_temp_table", true);

            LOGGER.info("dropping index:" + isIndexedTable);
            // The create_index_on_temp_table flag defaults to true, the same as in
            // createTempTable, so by default the index built there is dropped here.
            if (isIndexedTable) {
                //build drop statement for index One
                String indexPrefix = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(), "temp_table_index_name_one", "IW_") + groupID;
                String dropIndexOne = "DROP INDEX \"" + tempDBName + "\"." + indexPrefix + "_" + tableNumber;
                LOGGER.info("Dropping index:" + dropIndexOne);
                executeStatement(conn, dropIndexOne);


            }
            String dropTableQuery = "drop table \"" + tempDBName + "\"." + tempTableName + " purge";
            LOGGER.info("Dropping table if exists");
            // Only the table drop decides the return value; the index drop's result is discarded.
            retval = executeStatement(conn, dropTableQuery);


            return retval;
        } catch (Exception e) {
            throw new IWException("Error while cleaning temp table " + tempTableName + e);
        }
    }


    /**
     * Inserts a literal 0 before the first " FROM", adding one trailing select column. For
     * example, "SELECT a,b FROM t" becomes "SELECT a,b,0 FROM t". The match is case-sensitive, so
     * a lowercase " from" is left unchanged.
     */
    private static String getInsertQuery(String tempDBName, String tempTableName, String cdcQuery) {
        cdcQuery = cdcQuery.replaceFirst(" FROM", ",0 FROM");
        return "INSERT INTO \"" + tempDBName + "\"." + tempTableName + " " + cdcQuery;
    }

    /**
     * Creates the temp table as a NOLOGGING parallel CTAS of the CDC query, optionally in a
     * separate tablespace. By default it then indexes the table on query_order, seg_owner,
     * table_name, scn and split_column and gathers stats.
     */
    public static boolean createTempTable(Connection conn, String tempDBName, String
            tempTableName, String cdc_query, int tableNumber, String groupId) {

        CallableStatement callableStatement = null;
        try {
            boolean isCreateIndex = IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(),
                    "create_index_on_temp_table", true);


            LOGGER.info("isCreateIndex:" + isCreateIndex);
            // Passed unchecked into the DDL; with the default "1", the table is created with
            // PARALLEL 1.
            String tempTableParallelism = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(),
                    "CREATE_TEMP_TABLE_PARALLELISM", "1");
            String query = "create table \"" + tempDBName + "\"." + tempTableName + " NOLOGGING PARALLEL " + tempTableParallelism + " as "
                    + cdc_query + "";
            // Replaces the whole statement, rather than patching it, to insert the TABLESPACE
            // clause before NOLOGGING.
            if (IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "use_new_tablespace", false)) {
                query = "create table \"" + tempDBName + "\"." + tempTableName + " TABLESPACE "
                        + IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(), "LOGMINER_TEMP_TABLE_TABLESPACE_NAME", "logmnrts")
                        + " NOLOGGING PARALLEL " + tempTableParallelism + " as "
                        + cdc_query + "";
            }
            LOGGER.info("creating temp table : " + query);
            int retvalTempTable = executeStatement(conn, query);


            if (isCreateIndex) {


                //CREATE INDEX

                String indexPrefix = IngestionConfig.getStringFromSource(
                        IngestionGlobalParams.getJobObject(), "temp_table_index_name_one", "IW_") + groupId;
                String createIndexOne = "CREATE INDEX \"" + tempDBName + "\"." + indexPrefix +
                        "_" + tableNumber
                        + " ON \"" + tempDBName + "\"." + tempTableName + "(query_order,seg_owner, " +
                        "table_name,scn,split_column)";
                LOGGER.info("Creating Index:" + createIndexOne);
                boolean statsRetValue = true;
                int retval = executeStatement(conn, createIndexOne);
                // Stats are gathered only when index creation returned 0; that includes an ORA-955
                // "already exists" error, which executeStatement turns into 0.
                if (retval == 0) {
                    LOGGER.info("Index creation successful");
                    // run stats
                    boolean runStatsForTempTable = IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(),
                            "RUN_TEMP_TABLE_STATS", IWConstants.RUN_TEMP_TABLE_STATS);


                    if (runStatsForTempTable){
                        StringBuffer sbSQL = new StringBuffer();
                        // estimate_percent defaults to 20 and degree to 8; cascade => true also
                        // gathers stats for the table's indexes.
                        sbSQL.append("BEGIN dbms_stats.gather_table_stats(ownname => '");
                        sbSQL.append(tempDBName);
                        sbSQL.append("', tabname => '");
                        sbSQL.append(tempTableName);
                        sbSQL.append("', estimate_percent => ");
                        sbSQL.append(IngestionConfig.getIntFromSource(IngestionGlobalParams.getJobObject(),
                                "temp_table_stats_percent", 20));
                        sbSQL.append(", degree => ");
                        sbSQL.append(IngestionConfig.getIntFromSource(IngestionGlobalParams.getJobObject(),
                                "temp_table_stats_degree", 8));
                        sbSQL.append(", cascade => true");
                        sbSQL.append(");");

                        sbSQL.append("END;");
                        LOGGER.info("executing stats statment:" + sbSQL.toString());

                        try {
                            callableStatement = conn.prepareCall(sbSQL.toString());
                            callableStatement.execute();
                            statsRetValue = true;
                        } catch (Exception e) {
                            statsRetValue = false;
                            e.printStackTrace();
                            throw new IWException(e);
                        }
                        if (statsRetValue) {
                            LOGGER.info("Stats creation successful");
                        } else {
                            LOGGER.info("Stats creation failed");
                        }

                    }

                } else {
                    LOGGER.info("Index creation failed");
                }


            }
            // Success depends only on the CTAS result; a failed index build is only logged.
            return retvalTempTable == 0;


        } catch (Exception e) {
            LOGGER.error("Error while creating temp table " + tempTableName + e.getCause());
            throw new IWException("Error while creating temp table " + tempTableName);
        } finally {
            if (callableStatement != null) {
                try {
                    callableStatement.close();
                } catch (Exception e) {
                    LOGGER.error("error while closing callable statement", e);
                }
            }
        }
    }

    /**
     * Returns IWUtil's update count, or 0 for an ignorable Oracle error such as 942. Any other
     * SQLException or exception becomes an IWException that includes the statement text.
     */
    public static int executeStatement(Connection conn, String stmt) {
        try {
            return IWUtil.executeUpdate(conn, stmt);
        } catch (SQLException e) {
            LOGGER.info("SQLEXception error code : " + e.getErrorCode());
            LOGGER.info("EXception error message : " + e.getMessage());
            if (!ignoreSQLException(e.getErrorCode())) {
                e.printStackTrace();
                LOGGER.info("Throwing non ignorable exception while executing statement :" + e.getCause());
                throw new IWException("Throwing non ignorable exception while executing statement " + stmt);
            }
            return 0;
        } catch (Exception e) {
            LOGGER.info("Error while executing statement ", e);
            throw new IWException("Error while executing statement " + stmt);
        }
    }

    /**
     * Every error code other than the four listed returns false, so executeStatement treats it as
     * fatal.
     */
    public static boolean ignoreSQLException(int errorcode) {
        if (errorcode == 942 //table not found exception
                || errorcode == 1418//index does not exist
                || errorcode == 955 //index already exists
                || errorcode == 1430 //column already exists
        ) {
            return true;
        }
        return false;
    }

    private static void setNLSDateFormat(Connection conn, String sessionDateFormat) {
        // Doubles any single quote so the value stays inside the literal; for example, DD'x'
        // becomes DD''x''.
        String query = "ALTER SESSION SET NLS_DATE_FORMAT = '" + sessionDateFormat.replace("'", "''") + "'";
        try (PreparedStatement statement = conn.prepareStatement(query);){
            statement.execute();
        } catch (Exception e){
            LOGGER.error("Error setting NLS_DATE_FORMAT ", e);
            throw new IWException("Error setting NLS_DATE_FORMAT", e);
        }
    }

}
