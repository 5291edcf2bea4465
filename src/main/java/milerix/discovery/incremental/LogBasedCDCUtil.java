/*
 * Runs log-based change data capture for a table group on an Oracle source: it picks the archived
 * redo logs not yet read, starts LogMiner over them and fills temp tables with the mined rows.
 * loadTemplogTableIfRequired is the entry point. It finds the lowest log sequence already read by
 * any cdc-log table, compares it with the database maximum and calls startOracleLogMiner only when
 * newer logs exist. startOracleLogMiner splits the log list into batches and runs one
 * LogMinerThread per batch on a fixed pool, tracking the futures in the static futureMap.
 * clearTempTableIfRequired drops the numbered temp tables, their indexes and the union view named
 * after the same config prefix and group id.
 */
package milerix.discovery.incremental;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.mongodb.DBObject;

import milerix.discovery.utils.CrawlUtils;
import milerix.discovery.utils.JobParameters;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.ExceptionHandling.IngestionException;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.mongodb.store;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.security.aes.EncryptionUtil;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogBasedCDCUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogBasedCDCUtil.class);
    /**
     * Static and shared across calls; startOracleLogMiner clears it first, so it only holds the
     * threads and futures of the most recent run, keyed by thread.
     */
    private static Map<LogMinerThread, Future<Boolean>>futureMap = new HashMap<>();

    /**
     * Returns the highest log sequence number now mined, or the previous one when nothing new was
     * mined. It returns 0 when the group has no cdc-log table, and also when the stored sequence
     * already reaches the database maximum, because retVal is never reassigned on those paths.
     */
    public static long loadTemplogTableIfRequired(Connection conn, JobParameters params){
        String jobID = params.jobId;
        String SchemaName = params.dbSchema;
        String sourceId = params.sourceID;
        long retVal = 0;
        String tableGroupID = CrawlUtils.getSubEntityID(jobID);
        Map<ObjectId,DBObject> tableIdtoObjectMap = CrawlUtils.getTableIdToTableObjectMap(jobID);
        if(anyLogBasedCDCTable(tableIdtoObjectMap)){
            // The NLS date format is set on the session before LogMiner starts, so timestamps
            // mined and cast later in this session use the configured format.
            boolean setSessionTimeFormat = IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "SET_NLS_DATE_FORMAT", IWConstants.SET_NLS_DATE_FORMAT);
            if(setSessionTimeFormat) {
                String sessionDateFormat = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(), "NLS_DATE_FORMAT", IWConstants.NLS_DATE_FORMAT);
                setNLSDateFormat(conn, sessionDateFormat);
            }
            IWUtil.getTempDBName(params.dbSchema,params.sourceID);
            String tempTableName = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(), "temp_log_table_name", IWConstants.TEMP_LOG_TABLE_NAME)+tableGroupID;
            String tableNames = getCommaSeperatedTableNames(tableIdtoObjectMap);
            IWUtil.createDictionary(conn,true,"cdc-log",sourceId);
            // This is the minimum over all cdc-log tables in the group, so the whole group
            // restarts from the table that is furthest behind.
            long lastLogSequenceNumber = getLogSequenceNumber(tableIdtoObjectMap);
            long maxLogSequenceNumber = IWUtil.getMaxLogSequenceNumberFromDB(conn,sourceId);
            if(lastLogSequenceNumber >= maxLogSequenceNumber){
                ProgressUtil.addToJobSummary(jobID, IWJob.JOB_TYPE.CRAWL.name(),"No new log files found so skipping cdc");
            }else {
                ProgressUtil.addToJobSummary(jobID,IWJob.JOB_TYPE.CRAWL.name(),"Starting Log miner");
                long newMaxLogSequenceNumber = startOracleLogMiner(conn,lastLogSequenceNumber,sourceId,jobID,params,tableNames);
                // A result of 0 means no file was listed or selected; only a strictly larger
                // sequence counts as progress, otherwise the old value is kept so the next run
                // retries from the same point.
                if(newMaxLogSequenceNumber > 0 && newMaxLogSequenceNumber > lastLogSequenceNumber){
                    getLogBasedCDCLoadTimeForGroup(conn, SchemaName, tableNames);
                    futureMap.size();
                    retVal = newMaxLogSequenceNumber;
                }else{
                    retVal = lastLogSequenceNumber;
                    ProgressUtil.addToJobSummary(jobID,IWJob.JOB_TYPE.CRAWL.name(),"No new log files found in archive log directory so skipping cdc");
                }
            }
        }
        return retVal;
    }

    /**
     * Doubling each single quote keeps the configured value inside one SQL string literal; for
     * example a'b becomes 'a''b'. Any failure is logged and rethrown as IWException, which stops
     * the load.
     */
    private static void setNLSDateFormat(Connection conn, String sessionDateFormat) {
        String query = "ALTER SESSION SET NLS_DATE_FORMAT = '" + sessionDateFormat.replace("'", "''") + "'";
        try(Statement statement = conn.createStatement();) {
            statement.execute(query);
        }catch (Exception e){
            LOGGER.error("Error setting NLS_DATE_FORMAT ",e);
            throw new IWException("Error setting NLS_DATE_FORMAT",e);
        }
    }

    /**
     * Steps run in a fixed order. List the archive logs, open a LogMiner session on conn over all
     * of them, create the temp table from the empty template query, add the is_committed column,
     * purge old rows, then mine the batches in parallel. Returns the sequence of the last listed
     * file, or lastLogSequenceNumber when no file qualifies. Every exception, including those
     * thrown inside, is rewrapped once more by the outer catch.
     */
    public static long startOracleLogMiner(Connection conn, long lastLogSequenceNumber, String sourceId, String jobID,
                                           JobParameters params,String tableNames) {
        ExecutorService executor = null;
        long maxLogSequenceNumber = 0;
        futureMap.clear();
        try {
            List<String> archiveLogList = new ArrayList<>();
            String cdcQuery = getCDCQuery(params, tableNames);
            String tableGroupID = CrawlUtils.getSubEntityID(jobID);
            String tempDBName = IWUtil.getTempDBName(params.dbSchema,params.sourceID);
            String tempTableName = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(), "temp_log_table_name", IWConstants.TEMP_LOG_TABLE_NAME)+tableGroupID;
            // Values of zero or below are raised to 1 so the fixed thread pool and the latch below
            // get a positive size.
            int numberOfParallelLogminerSessions = IngestionConfig.getIntFromSource(IngestionGlobalParams.getJobObject(), "PARALLEL_LOGMINER_SESSIONS", 1);
            if(numberOfParallelLogminerSessions <= 0){
                LOGGER.info("Since logminer session was set to "+numberOfParallelLogminerSessions+" overiding it to 1");
                numberOfParallelLogminerSessions = 1;
            }
            // archiveLogList is filled in place, in ascending sequence order; the returned value
            // is the sequence of the last file added.
            maxLogSequenceNumber = getArchiveLogFileList(sourceId, conn, lastLogSequenceNumber, maxLogSequenceNumber,archiveLogList);
            if (archiveLogList.size() <= 0) {
                LOGGER.info("No Log files found");
                return lastLogSequenceNumber;
            }
            // Example: 10 files over 3 sessions gives ceil(10/3) = 4 files per batch. With 2 files
            // over 3 sessions the helper returns -1, and the session count is forced to 1 below.
            int filesPerSession = getLogFilesPerSession(archiveLogList.size(), numberOfParallelLogminerSessions);
            LOGGER.info("filesPerSession "+filesPerSession);
            if(filesPerSession < 0){
                //meaning no of threads shouldnt be more than 1
                numberOfParallelLogminerSessions = 1;
            }
            LOGGER.info("Number of parallel sessions "+numberOfParallelLogminerSessions);

            List<String> tablesQueryStatus = new ArrayList<>();
            // Index 0 and the base temp table name are used here for the preparatory session on
            // the caller's connection, before any worker thread is started.
            boolean stat = LogMinerThread.startLogMinerSession(conn,archiveLogList,params,0,tempTableName);
            if(stat){
                // The template query selects no rows, so this call yields an empty table with the
                // same columns the mining threads write.
                stat = LogMinerThread.createTempTable(conn,tempDBName,tempTableName,getCreateTempTableQuery(),0,tableGroupID);
            }

            if(stat){
                // The added is_committed column defaults to 0; the purge below deletes rows where
                // it is 1.
                stat = alterTempTable(conn,tempDBName,tempTableName);
            }
            if(!stat){
                throw new IWException("Error while starting logminer session or preparing temp table");
            }

            if(stat){
                // Both deletes always run. executeStatement returns false when rows were
                // deleted, so their results are not used to gate each other.
                cleanCommittedRecords(conn, tempDBName, tempTableName);
                cleanOldUncommitedRecords(conn, tempDBName, tempTableName);
            }

            executor = Executors.newFixedThreadPool(numberOfParallelLogminerSessions);
            // One latch is passed to every thread; its count is the session count after clamping.
            CountDownLatch latch = new CountDownLatch(numberOfParallelLogminerSessions);
            boolean anyFailedCreateTable = false;
            if (archiveLogList.size() <= 0) {
                return lastLogSequenceNumber;
            }
            int filesAdded = 0;
            int totalCount = 0;
            boolean isFirstFile = true;
            List<String> logSubList = new ArrayList<>();
            int tableNumber = 1;
            String tableName = tempTableName;
            // Batching trace with 10 files and 4 per batch: when file 5 arrives the list already
            // holds 4, so files 1-4 go to thread 1. Files 5-8 go to thread 2 when file 9 arrives.
            // Files 9-10 go to thread 3 when totalCount reaches 10. With filesPerSession at -1 the
            // size test never matches, so all files go to one thread at the end.
            for(String filePath : archiveLogList){
                if (logSubList.size() == filesPerSession) {
                    LOGGER.info("Submitting job to create temp table "+tableName);
                    LOGGER.info("Log files for this thread are ");
                    for(String file:logSubList){
                        LOGGER.info(file);
                    }
                    // Every thread gets the same base table name; tableNumber, starting at 1, is
                    // what tells the threads apart.
                    LogMinerThread thread = new LogMinerThread(params, logSubList, tableName, tempDBName,cdcQuery,tableNumber,tableGroupID,latch);
                    futureMap.put(thread,executor.submit(thread));
                    logSubList = new ArrayList<>();
                    tableNumber = tableNumber+1;
              }
              logSubList.add(filePath);
              totalCount = totalCount+1;
              // This flushes the last, possibly shorter, batch once every listed file has been
              // placed.
              if (totalCount == archiveLogList.size()) {
                    LOGGER.info("Submitting job to create temp table "+tableName);
                    LOGGER.info("Log files for this thread are ");
                    for(String file:logSubList){
                        LOGGER.info(file);
                    }
                    LogMinerThread thread = new LogMinerThread(params, logSubList, tableName, tempDBName,cdcQuery,tableNumber,tableGroupID,latch);
                    futureMap.put(thread,executor.submit(thread));
                    logSubList = new ArrayList<>();
                    tableNumber = tableNumber+1;
                }
            }

            // get() blocks until each thread ends. Iteration follows HashMap order, not submission
            // order. A thread that throws aborts at once, while a thread that returns false only
            // sets the flag, so all remaining futures are still awaited before the failure is
            // raised.
            for(Map.Entry<LogMinerThread,Future<Boolean>> future :futureMap.entrySet()){
                LogMinerThread thread = future.getKey();
                try {
                    boolean status = future.getValue().get();
                    if(status == false){
                        anyFailedCreateTable=true;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    throw new IWException("Error while getting status from temp table creation",e);
                }
            }
            if(anyFailedCreateTable){
                ProgressUtil.addToJobSummary(jobID, IWJob.JOB_TYPE.CRAWL.name(),"Error while creating one of the temp table please reffer logs for stacktrace");
                throw new IWException("Error while creating one of the temp tables");
            }
            LOGGER.info("Logminer started successfully");
        } catch(Exception e){
            LOGGER.error(ExceptionUtils.getStackTrace(e));
            throw new IWException("Error while starting logminer",e);
        } finally {
            if(executor != null){
                System.out.println("Shutting down logminer executors");
                // shutdownNow runs on both success and failure, interrupting any thread still
                // running when an earlier future has thrown.
                executor.shutdownNow();
            }
        }
        return maxLogSequenceNumber;

    }


    /**
     * Builds a view with the base temp table name that unions the numbered tables 1..n. Example
     * with n = 2: create view "DB".T as ( select * from "DB".T_1 union all  select * from
     * "DB".T_2). Any view of that name is dropped first.
     */
    private static void createUnionView(Connection conn, String tempDBName, String tempTableName, int numberOfTempTables) {
        try{
            cleanUnionViewIfExists(conn,tempDBName,tempTableName);
            String query="create view \""+tempDBName+"\"."+tempTableName+" as (";
            boolean isLast = false;
            for(int i=1;i<=numberOfTempTables;i++){
                String tableName="\""+tempDBName+"\"."+tempTableName+"_"+i;
                if(i == numberOfTempTables){
                    isLast = true;
                }
                if(!isLast){
                    query=query+" select * from "+tableName+" union all ";
                }else{
                    query=query+" select * from "+tableName;
                }
            }
            query=query+")";
            LOGGER.info("Creating union view "+query);
            executeStatement(conn,query);
        }catch (Exception e){
            throw new IWException("Error while creating union view",e);
        }

    }

    /**
     * The drop goes through executeStatement, so a drop that fails with one of the error codes
     * listed in ignoreSQLException counts as success.
     */
    private static void cleanUnionViewIfExists(Connection conn, String tempDBName, String tempTableName) {
        try{
            String dropViewQuery = "drop view \""+tempDBName+"\"."+tempTableName;
            LOGGER.info("Dropping union view if exists");
            executeStatement(conn, dropViewQuery);
            LOGGER.info("union view dropped successfully");
        }catch (Exception e){
            throw new IWException("Error while deleting union view",e);
        }

    }

    /**
     * Returns true when executeUpdate reports 0 rows or when the error code is in
     * ignoreSQLException; any other SQLException or exception is logged and rethrown as
     * IWException with the statement text.
     */
    public static boolean executeStatement(Connection conn, String stmt){

        try {
            int retval = IWUtil.executeUpdate(conn, stmt);
            if (retval != 0) {
                return false;
            }
        } catch (SQLException e) {
            LOGGER.info("SQLEXception error code : " + e.getErrorCode());
            LOGGER.info("EXception error message : " + e.getMessage());
            if (ignoreSQLException(e.getErrorCode())) {
                return true;
            }
            e.printStackTrace();
            throw new IWException("Throwing non ignorable exception while executing statement "+stmt);
        } catch (Exception e){
            LOGGER.info("Error while executing statement "+stmt+e);
            throw new IWException("Error while executing statement "+stmt);
        }
        return true;
    }

    /**
     * These four vendor error codes are swallowed by executeStatement and treated as success; any
     * other code makes it throw.
     */
    public static boolean ignoreSQLException(int errorcode) {
        return errorcode == 942 ||
                errorcode == 1418 ||
                errorcode == 955 ||
                errorcode == 1430;

    }

    /**
     * Mining query for the worker threads: it keeps only INSERT, DELETE, UPDATE and COMMIT rows
     * for the configured owners and the quoted table list. ora_hash(rs_id) gives a split column,
     * and rownum both orders the rows and is saved as query_order.
     */
    private static String getCDCQuery(JobParameters params, String tableNames) {
        // Defaults to the job's own schema when LOG_BASED_CDC_SCHEMAS is not set.
        String segOwnersConfigured = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(),"LOG_BASED_CDC_SCHEMAS",params.dbSchema);
        segOwnersConfigured = getSegOwners(segOwnersConfigured);
        return "SELECT rs_id,scn,xidusn,xidslt,xidsqn,table_name,operation,cast(timestamp as timestamp) as tscolumn,status,sql_redo,seg_owner,ssn,ora_hash(rs_id) as split_column,rownum as query_order FROM sys.v_$logmnr_contents where seg_owner in ("+segOwnersConfigured+") AND table_name in ("+ tableNames +") AND operation IN ('INSERT','DELETE','UPDATE', 'COMMIT') ORDER BY ROWNUM";
    }

    private static String getCreateTempTableQuery(){
        // The where 1=0 filter returns no rows, so the statement only supplies the column list and
        // types for the temp table.
        return "SELECT rs_id,scn,xidusn,xidslt,xidsqn,table_name,operation,cast(timestamp as timestamp) as tscolumn,status,sql_redo,seg_owner,ssn,ora_hash(rs_id) as split_column,rownum as query_order FROM sys.v_$logmnr_contents where 1=0";
    }

    /**
     * Fills archiveLogList with file paths in ascending sequence order and returns the sequence of
     * the last file added, or the passed-in value if none is added. Each statement error is
     * rethrown as IWException, and the result set and statement are closed in finally.
     */
    private static long getArchiveLogFileList(String sourceId,Connection conn, long lastLogSequenceNumber, long maxLogSequenceNumber, List<String> archiveLogList) {
        Statement statement = null;
        ResultSet logFiles = null;
        try{
            statement = conn.createStatement();
            String logFilequery = getLogFileQuery(lastLogSequenceNumber);
            String archiveLogLocation = IWPathUtil.getArchiveLogPath(sourceId);
            // Default -1 means no limit: numberOfFilesAdded starts at 0 and only grows, so it
            // never equals -1. A limit of 0 stops the loop before any file is read.
            int numberOfLogFilesToLoad = IngestionConfig.getIntFromSource(IngestionGlobalParams.getJobObject(), "NUMBER_OF_LOG_FILES_TO_LOAD", -1);
            logFiles = statement.executeQuery(logFilequery);
            String logFileSequenceColumnName = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(), "LOG_FILE_SEQUENCE_COLUMN_NAME", "SEQUENCE#");
            boolean isStagingDatabase = IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "IS_STAGING_ORACLE_SERVER", false);
            Boolean checkForNullLogFile = IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "CHECK_FOR_NULL_LOG_FILE", IWConstants.CHECK_FOR_NULL_LOG_FILE);
            HashMap<String,ChannelSftp.LsEntry> fileMap = new HashMap<>();
            if(isStagingDatabase){
                fileMap = getFileMapFromStagingServer(archiveLogLocation);
            }
            int numberOfFilesAdded = 0;
            // The next() call runs before the limit test, so the row after the last accepted one
            // is fetched but not used.
            while (logFiles.next() && numberOfFilesAdded !=numberOfLogFilesToLoad) {
                String filePath = logFiles.getString("name");
                int fileSequenceNumber = logFiles.getInt(logFileSequenceColumnName);
                // With the null check on, an empty path aborts the whole listing; with it off,
                // getLogFileQuery already filters null names and any empty one left is skipped.
                if(checkForNullLogFile && StringUtils.isEmpty(filePath)){
                    throw new IWException("Log file path cannot be empty");
                }
                if(StringUtils.isNotEmpty(filePath)){
                    boolean isFileExists = true;
                    if(isStagingDatabase){
                        File f = new File(filePath);
                        String fileName = f.getName();
                        // The staging path is archiveLogLocation directly followed by the file
                        // name, so the location must end with a separator to form a valid path.
                        String file = archiveLogLocation+fileName;
                        if(!fileMap.containsKey(fileName)){
                            isFileExists = false;
                        }else{
                            filePath = file;
                        }
                    }
                    if(isFileExists) {
                        maxLogSequenceNumber = fileSequenceNumber;
                        LOGGER.info("Added log file to the list " + filePath);
                        archiveLogList.add(filePath);
                        numberOfFilesAdded++;
                    }else{
                        // The first file missing from the staging listing ends the scan, so the
                        // list stays an unbroken run of sequences and the returned maximum never
                        // skips past a missing file.
                        break;
                    }
                }
            }
        }catch (Exception e){
            throw new IWException("Error while getting log file list",e);
        } finally {
            if(logFiles != null){
                try {
                    logFiles.close();
                } catch (SQLException e) {
                    throw new IWException("Error while closing resultset",e);
                }
            }
            if(statement != null){
                try {
                    statement.close();
                } catch (SQLException e) {
                    throw new IWException("Error while closing statement",e);
                }
            }
        }
        return maxLogSequenceNumber;
    }

    /**
     * Connects over SFTP with the configured user, decrypted password, host and port, then lists
     * archiveLogLocation. It returns a map from file name to directory entry. The channel and
     * session are disconnected in finally whether or not the listing succeeds.
     */
    private static HashMap<String,ChannelSftp.LsEntry> getFileMapFromStagingServer(String archiveLogLocation) {
        HashMap<String,ChannelSftp.LsEntry> fileMap = new HashMap<>();
        try{
            String sftpUsername = null;
            String sftpPassword = null;
            String sftpHost = null;
            int sftpPort = 22;
            JSch jsch = new JSch();
            Session session = null;
            Channel channel = null;
            ChannelSftp sftpChannel = null;
            LOGGER.info("Using staging database");
            sftpUsername = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(), "SFTP_USER_NAME", null);
            sftpPassword = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(), "SFTP_ENCRYPTED_USER_PASSWORD", null);
            sftpHost = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(), "SFTP_HOST", null);
            sftpPort = IngestionConfig.getIntFromSource(IngestionGlobalParams.getJobObject(), "SFTP_PORT", 22);

            // All three of user name, encrypted password and host must be non-empty; otherwise the
            // job fails with the SFTP_PROPERTIES_NOT_SPECIFIED code.
            if(!StringUtils.isNotEmpty(sftpUsername) || !StringUtils.isNotEmpty(sftpPassword) || !StringUtils.isNotEmpty(sftpHost)) {
                throw new IWException("Log based cdc via staging database requires SFTP access",IngestionException.SFTP_PROPERTIES_NOT_SPECIFIED);
            }
            File knownHostsFile = new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts");
            if(knownHostsFile.isFile()) {
                jsch.setKnownHosts(knownHostsFile.getAbsolutePath());
            }
            session = jsch.getSession(sftpUsername,
                    sftpHost,
                    sftpPort);
            Properties config = new Properties();
            // With strict host key checking set to yes, the host must already be in the
            // known_hosts file loaded above, or connect() fails.
            config.put("StrictHostKeyChecking", "yes");
            session.setConfig(config);
            if(! StringUtils.isEmpty(sftpPassword)) {
                session.setPassword(EncryptionUtil.decryptPassword(sftpPassword));
            }
            try {
            session.connect();
            channel = session.openChannel("sftp");
            channel.connect();
            LOGGER.info("Connected to staging database via sftp");
            sftpChannel = (ChannelSftp) channel;
            sftpChannel.cd(archiveLogLocation);
            Vector<ChannelSftp.LsEntry> remoteFiles = sftpChannel.ls(archiveLogLocation);
            for (ChannelSftp.LsEntry aFile : remoteFiles) {
                String fileName = aFile.getFilename();
                fileMap.put(fileName,aFile);
            }
            } finally {
            if(sftpChannel != null){
                sftpChannel.disconnect();
            }
            if(channel != null){
                channel.disconnect();
            }
            if(session != null){
                session.disconnect();
            }
            }
        }catch (Exception e){
            throw new IWException("Error while getting archive log file list from staging server",e);
        }
        return fileMap;
    }

    /**
     * Builds a quoted, upper-cased list of the source table names whose sync type is cdc-log, for
     * example 'ORDERS','ITEMS'. The names come from the stored table objects, not the job copies.
     * If no table qualifies, lastIndexOf returns -1 and substring throws; callers reach it only
     * after anyLogBasedCDCTable is true.
     */
    private static String getCommaSeperatedTableNames(Map<ObjectId,DBObject> tableIdtoObjectMap) {
        StringBuilder tableNames=new StringBuilder();
        for(Map.Entry<ObjectId,DBObject> entry : tableIdtoObjectMap.entrySet()){
            ObjectId tableId = entry.getKey();
            DBObject tableObjectFromJob = entry.getValue();
            DBObject origTableObject = store.getObjectById("tables", tableId);
            String origtableName = origTableObject.get("origTableName").toString().toUpperCase();
            DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
            String syncType = (String) confObj.get("sync_type");
            if(syncType.equalsIgnoreCase("cdc-log")){
                tableNames.append("'").append(origtableName).append("',");
            }
        }
        String tables = tableNames.substring(0,tableNames.lastIndexOf(","));
        LOGGER.info("Tables for cdc are : "+tables);
        return tables;
    }

    /**
     * Splits on commas and quotes each part without trimming. For example, A, B becomes 'A',' B',
     * so the spacing in the config is kept. An empty setting throws.
     */
    private static String getSegOwners(String segOwnersConfigured) {
        if(StringUtils.isNotEmpty(segOwnersConfigured)) {
            String[] owners  = segOwnersConfigured.split(",");
            String cleanedNames = "";
            boolean isfirst  = true;
            for(String owner : owners){
                if(isfirst){
                    cleanedNames = cleanedNames + "'"+owner+"'";
                    isfirst = false;
                }else{
                    cleanedNames = cleanedNames+",'"+owner+"'";
                }
            }

            if(StringUtils.isNotEmpty(cleanedNames)){
                return cleanedNames;
            }
            throw new IWException("Error while getting schemas for log based cdc "+segOwnersConfigured);
        }else{
            throw new IWException("Log based cdc Schema is not configured");
        }
    }

    /**
     * Reads the database's current timestamp, keeping the last row if several are returned, and
     * throws when none come back. The value from getCurrentTimeStampFromDB is only a starting
     * value and is overwritten.
     */
    private static String getLogBasedCDCLoadTimeForGroup(Connection conn, String schema, String tableNames) {
        String loadTime = CrawlUtils.getCurrentTimeStampFromDB(conn);
        String query = "select cast(current_timestamp as timestamp) as nextCDCTime from dual";
        try(PreparedStatement statement = conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);){
            try(ResultSet resultSet = statement.executeQuery();){
                if(resultSet.next()) {
                    do {
                        loadTime = resultSet.getString("nextCDCTime");
                        LOGGER.info("next load time "+loadTime);
                    }while (resultSet.next());
                }else{
                    throw new IWException("No results found");
                }
            }
        }catch (Exception e){
            throw new IWException("Error getting load time for cdc",e);
        }
        return IWUtil.getFormattedTime(loadTime);
    }

    /**
     * Returns the smallest stored sequence among cdc-log tables. Example: tables at 120 and 95
     * give 95. With no such table the result stays Long.MAX_VALUE.
     */
    private static long getLogSequenceNumber(Map<ObjectId,DBObject> tableIdtoObjectMap) {
        long minLogSequenceNumber = Long.MAX_VALUE;
        for(Map.Entry<ObjectId,DBObject> entry : tableIdtoObjectMap.entrySet()){
            ObjectId tableId = entry.getKey();
            DBObject tableObjFromJob = entry.getValue();
            DBObject confObj = (DBObject) tableObjFromJob.get("ingestion_configuration");
            String syncType = (String) confObj.get("sync_type");
            if(syncType.equalsIgnoreCase("cdc-log")){
                long logSequenceNumber = IWUtil.getMaxLogSequeceNumber(tableId);
                if(minLogSequenceNumber > logSequenceNumber){
                    minLogSequenceNumber = logSequenceNumber;
                }
            }
        }
        LOGGER.info("Min log sequence number is "+minLogSequenceNumber);
        return minLogSequenceNumber;
    }

    /**
     * Stops at the first table whose ingestion_configuration sync_type equals cdc-log, ignoring
     * case.
     */
    private static boolean anyLogBasedCDCTable(Map<ObjectId, DBObject> tableIdtoObjectMap) {
        boolean isAnyLogBasedCDCTable = false;
        for(Map.Entry<ObjectId,DBObject> entry : tableIdtoObjectMap.entrySet()){
            DBObject tableObjectFromJob = entry.getValue();
            DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
            String syncType = (String) confObj.get("sync_type");
            if(syncType.equalsIgnoreCase("cdc-log")){
                isAnyLogBasedCDCTable = true;
                break;
            }
        }
        return isAnyLogBasedCDCTable;
    }

    /**
     * Returns -1 unless there are more files than sessions. Example: 7 files over 3 sessions gives
     * ceil(2.33) = 3, while 3 files over 3 sessions gives -1. The doubles let Math.ceil see the
     * fractional quotient.
     */
    private static int getLogFilesPerSession(double size, double numberOfParallelLogminerSessions) {
        int files = -1;
        if(size > numberOfParallelLogminerSessions){
            files = (int) Math.ceil(size/numberOfParallelLogminerSessions);
        }
        return files;
    }

    /**
     * Example with defaults, the null check off and the current log excluded: SELECT
     * name,SEQUENCE# FROM sys.v_$archived_log where  name is not null and  SEQUENCE# > 100 order
     * by SEQUENCE#. The optional dest_id filter is added only for a secondary log location.
     */
    private static String getLogFileQuery(long lastLogSequenceNumber) {
        String archiveLogInfoViewName = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(), "ORACLE_ARCHIVE_LOG_INFO_OBJECT_NAME", "sys.v_$archived_log");
        String logFileSequenceColumnName = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(), "LOG_FILE_SEQUENCE_COLUMN_NAME", "SEQUENCE#");
        Boolean isSecendoryLogLocation = IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "IS_SECENDORY_LOG_LOCATION", IWConstants.IS_SECENDORY_LOG_LOCATION);
        Boolean includeCurrentLog = IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "include_current_log", IWConstants.INCLUDE_CURRENT_LOG);
        Boolean checkForNullLogFile = IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "CHECK_FOR_NULL_LOG_FILE", IWConstants.CHECK_FOR_NULL_LOG_FILE);
        int destinationId = IngestionConfig.getIntFromSource(IngestionGlobalParams.getJobObject(), "ORACLE_LOG_DESTINATION_ID", IWConstants.ORACLE_LOG_DESTINATION_ID);
        String logFilequery = "SELECT name,"+logFileSequenceColumnName+" FROM "+archiveLogInfoViewName+" where ";
        if(isSecendoryLogLocation){
            logFilequery = logFilequery + " dest_id = "+destinationId+" and ";
        }
        if(!checkForNullLogFile){
            logFilequery = logFilequery + " name is not null and ";
        }
        // The >= form reads the file at lastLogSequenceNumber again; the > form starts at the next
        // one.
        if(includeCurrentLog){
            logFilequery=logFilequery + " "+logFileSequenceColumnName+" >= "+lastLogSequenceNumber;
        }else{
            logFilequery=logFilequery + " "+logFileSequenceColumnName+" > "+lastLogSequenceNumber;
        }
        logFilequery = logFilequery + " order by "+logFileSequenceColumnName;
        LOGGER.info("Log file query "+logFilequery);
        return logFilequery;
    }

    /**
     * Returns 0 when cleanup runs or is skipped because the group has no cdc-log table. Every
     * failure is rethrown as IWException.
     */
    public static int clearTempTableIfRequired(String jobID, Connection conn, String SchemaName, String sourceId) throws IWException {
        int retVal=0;
        try {
            Map<ObjectId,DBObject> tableIdtoObjectMap = CrawlUtils.getTableIdToTableObjectMap(jobID);
            String tableGroupID = CrawlUtils.getSubEntityID(jobID);
            if(anyLogBasedCDCTable(tableIdtoObjectMap)) {
                String tempTableName = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(), "temp_log_table_name", IWConstants.TEMP_LOG_TABLE_NAME) + tableGroupID;
                String tempDBName = IWUtil.getTempDBName(SchemaName,sourceId);
                ProgressUtil.addToJobSummary(jobID,IWJob.JOB_TYPE.CRAWL.name(),"Clearing temp table");
                retVal = cleanTempTablesAndView(conn, tempDBName, tempTableName,tableGroupID);
            }
        } catch (Exception e){
            throw new IWException(e);
        }
        return retVal;
    }



    private static boolean cleanCommittedRecords(Connection conn, String tempSchema, String tempTableName){

        String query = getCleanCommittedRecordsQuery(tempSchema,tempTableName);
        LOGGER.info("executing alter table query: "+query);
        return LogBasedCDCUtil.executeStatement(conn,query);
    }

    private static String getCleanCommittedRecordsQuery(String tempDBName,String tempTableName){
        // Rows flagged is_committed = 1 are deleted from the base temp table before each new
        // mining run.
        return "DELETE FROM \""+tempDBName+"\"."+tempTableName+" WHERE is_committed = 1";
    }

    private static boolean cleanOldUncommitedRecords(Connection conn, String tempSchema, String tempTableName){
        String query = getCleanOldUncommittedRecordsQuery(tempSchema,tempTableName);
        LOGGER.info("executing alter table query: "+query);
        return LogBasedCDCUtil.executeStatement(conn,query);
    }

    private static String getCleanOldUncommittedRecordsQuery(String tempSchemaName,String tempTableName){
        // Example with the default 7: DELETE FROM "DB".T WHERE systimestamp - tscolumn >
        // numtodsinterval(7, 'DAY'), which removes rows whose mined timestamp is more than seven
        // days old, whatever their commit flag.
        int deleteRecordsBefore = IngestionConfig.getIntFromSource(IngestionGlobalParams.getJobObject(), "UNCOMMITED_TIME_PERIOD", 7);
        StringBuilder query = new StringBuilder();
        query.append("DELETE FROM \"").append(tempSchemaName).append("\".").append(tempTableName).append(" WHERE ")
                .append("systimestamp - ").append("tscolumn").append(" > ").append("numtodsinterval(").append(deleteRecordsBefore).append(", 'DAY')");

        return query.toString();
    }



    private static boolean alterTempTable(Connection conn, String tempSchema, String tempTableName){

        String query = getAlterTableQuery(tempSchema,tempTableName);
        LOGGER.info("executing alter table query: "+query);
        return LogBasedCDCUtil.executeStatement(conn,query);
    }
    private static String getAlterTableQuery(String tempDBName,String tempTableName){
        // The column is not null with default 0, so existing rows and new rows all start as
        // uncommitted.
        return "ALTER TABLE \""+tempDBName+"\"."+tempTableName+" ADD is_committed int default 0 not null";
    }

    /**
     * Drops the numbered tables 1..PARALLEL_LOGMINER_SESSIONS, with their indexes when indexing is
     * on, then drops the union view. Unlike startOracleLogMiner, the count is not raised to 1
     * here, so a value of zero or below skips the table loop. Example: base name T with 2 sessions
     * drops "DB".T_1 and "DB".T_2.
     */
    private static int cleanTempTablesAndView(Connection conn, String tempDBName, String tempTableName,String groupID) {
        try {
            int numberOfParallelLogminerSessions = IngestionConfig.getIntFromSource(IngestionGlobalParams.getJobObject(), "PARALLEL_LOGMINER_SESSIONS", 1);
            boolean isAnyFailures = false;
            for (int i = 1; i <= numberOfParallelLogminerSessions; i++) {
                String tableName = tempTableName + "_" + i;
                try {
                    boolean isIndexedTable = IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(),"create_index_on_temp_table",true);
                    LOGGER.info("delete index:"+isIndexedTable);
                    if(isIndexedTable){

                        String indexPrefix = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(), "temp_table_index_name_one", "IW_")+groupID;
                        // The index name is the configured prefix plus the group id plus the table
                        // number, for example IW_g1_2 for table 2 of group g1.
                        String dropIndexOne = "DROP INDEX \"" + tempDBName + "\"."+indexPrefix+"_"+i;
                        LOGGER.info("Dropping index:"+dropIndexOne);
                        LogBasedCDCUtil.executeStatement(conn, dropIndexOne);

                    }

                    // purge removes the table outright rather than keeping it in the recycle bin;
                    // executeStatement lets a drop that fails with one of its listed error codes
                    // pass.
                    String dropTableQuery = "drop table \""+tempDBName+"\"."+tableName+" purge";
                    LOGGER.info("Dropping table if exists");
                    LogBasedCDCUtil.executeStatement(conn, dropTableQuery);
                } catch (Exception e) {
                    isAnyFailures = true;
                    e.printStackTrace();
                    LOGGER.error("Error while dropping table " + tableName);
                    // The first table that fails to drop aborts the loop, so later tables and the
                    // view are left in place.
                    throw new IWException("Error while dropping table " + tableName + e);
                }
            }
            if(isAnyFailures){
                throw new IWException("Error cleaning up some of temp tables");
            }
            cleanUnionViewIfExists(conn,tempDBName,tempTableName);
        } catch (Exception e){
            throw new IWException("Error while cleaning up temp tables and views",e);
        }
        return 0;
    }

}
