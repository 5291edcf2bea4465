/*
 * Reconciles one table by running each configured check query against both the source database and
 * its Hive copy, then comparing the returned rows. call() opens a JDBC source connection through
 * DBConnection and a Hive connection, and passes both to reconcileTable. For each query in the
 * table's reconciliation_configuration, reconcileTable builds the source and target SQL through
 * ReconciliationUtils and reads each result into a list of value/key objects. It compares the two
 * lists, sends a notification, and records the outcome both in a Hive "<table>_reconciliation"
 * table and in the MongoDB reconciliation collection. If at least one query ran, the table's
 * metadata document then gets its last reconciliation status and time; call() closes both
 * connections in its finally block.
 */
package milerix.discovery.reconciliation;

import com.google.common.base.Throwables;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.dbcrawler.rdbms.CrawlController;
import milerix.discovery.dbcrawler.rdbms.utils.DBConnection;
import milerix.discovery.notification.NotificationSender;
import milerix.discovery.utils.CrawlUtils;
import milerix.discovery.utils.JobParameters;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.JobConstants;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.hive.HiveUtils;
import milerix.tools.mongodb.store;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.timer.TaskTimer;
import milerix.tools.utils.IWUtil;
import milerix.tools.utils.MetadataUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs as a Callable for one table; it returns true on the normal path, and any failure reaches
 * the caller as an IWException thrown from call().
 */
public class ReconciliationWorker implements Callable<Boolean>{

    private ObjectId tableId;
    private DBObject tableObj;
    private Map<String, String> connMap;
    private JobParameters params;
    private ProgressUtil progressUtil;
    private static final Logger LOGGER = LoggerFactory.getLogger(CrawlController.class.getName());
    /**
     * Amount added to the job's progress through ProgressUtil.updateProgress once this table
     * finishes without an exception.
     */
    private double progressFactor;

    /**
     * Keeps the job parameters, connection settings, table id and progress share; every query is
     * read later from the table document that call() loads by tableId.
     */
    public ReconciliationWorker(JobParameters params, Map<String, String> connMap,
                                ExecutorService executor, Map<ReconciliationWorker, Future<Boolean>> futureMap,
                                DBObject tableObj, ObjectId tableId, double progressFactor){
        this.tableId = tableId;
        this.tableObj = tableObj;
        this.params = params;
        this.connMap = connMap;
        // A per-worker ProgressUtil instance, used only to mark the job "failed" when
        // reconcileTable catches an exception.
        this.progressUtil = new ProgressUtil();
        this.progressFactor = progressFactor;
    }

    @Override
    public Boolean call() throws Exception {
        DBConnection dbConn = null;
        Connection hiveConnection = null;
        try{
            DBObject originalTableObj = MetadataUtil.getTableObjFromTableID(tableId);
            String schemaName = connMap.get("schema");
            // connMap must contain "dbType"; for IGNITE the schema comes from the table's
            // origSchemaName instead of the connection's "schema" entry.
            if(connMap.get("dbType").equalsIgnoreCase("IGNITE")){
                schemaName = (String)originalTableObj.get("origSchemaName");
            }
            dbConn = new DBConnection(connMap.get("driverName"), connMap.get("url"),
                    connMap.get("userName"), connMap.get("password"), schemaName, params.jobId, "source_reconcile");
            Connection sourceConnection = dbConn.connect();
            // The Hive connection uses the "hiveSchema" entry of connMap and is tagged with the
            // RECONCILE job type.
            hiveConnection = HiveUtils.getConnection(params.jobId, IWJob.JOB_TYPE.RECONCILE.toString(), connMap.get("hiveSchema"));
            String tableName = (String) originalTableObj.get("origTableName");
            ProgressUtil.addToJobSummary(params.jobId,"Starting reconciliation for table "+tableName);
            LOGGER.info("Starting reconciliation for table "+tableName);
            reconcileTable(sourceConnection, hiveConnection, originalTableObj, tableId, params);
            LOGGER.info("Completed reconciliation for table "+tableName);
            ProgressUtil.addToJobSummary(params.jobId,"Completed reconciliation for table "+tableName);
            // Reached only when reconcileTable returns normally, so a failed table never adds its
            // progress share.
            ProgressUtil.updateProgress(params.jobId, progressFactor);
        }catch (Exception ex){
            // Every exception, including IWExceptions already raised by reconcileTable, is wrapped
            // again before it leaves the worker.
            throw new IWException(ex);
        }
        finally {
            // Both connections are closed whether or not reconciliation failed; a failure to close
            // Hive is only printed, so it cannot hide an earlier exception.
            if (dbConn != null) {
                dbConn.close();
            }
            if(hiveConnection!=null)
            {
                try {
                    hiveConnection.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return true;
    }

    public void reconcileTable(Connection sourceConn, Connection hiveConnection, DBObject originalTableObj,ObjectId tableId,
                               JobParameters params){
        // Declared outside the try so the finally block can close them if an exception interrupts
        // a query; they are set back to null once their statements are closed.
        ResultSet sourceResultSet = null, hiveResultSet = null;
        // tableReconStatus starts true and is ANDed with every executed query's result;
        // execReconAtleastOnce keeps tables whose queries were all skipped from having their
        // stored status overwritten.
        boolean tableReconStatus = true, execReconAtleastOnce = false;
        try {
            DBObject reconcileObj = null;
            // A missing table document or configuration raises IWException, which the catch below
            // logs before marking the job failed.
            if (originalTableObj == null || !originalTableObj.containsField("reconciliation_configuration")) {
                throw new IWException("reconciliation configuration can not be empty");
            } else {
                reconcileObj = (DBObject) originalTableObj.get("reconciliation_configuration");
                BasicDBList queries = (BasicDBList) reconcileObj.get("queries");

                // The group id comes from the job id and must be a valid ObjectId hex string, or
                // the constructor throws and the job fails.
                String tableGroupIdString = CrawlUtils.getSubEntityID(params.jobId);
                ObjectId tableGorupId = new ObjectId(tableGroupIdString);
                String queryType = null, stmt;
                String tableName = (String) originalTableObj.get("origTableName");
                String hiveTableName = (String) originalTableObj.get("table");
                // The index is 1-based and advances for skipped queries too, so stored indexes
                // match list positions; with three queries where the second is skipped, the stored
                // indexes are 1 and 3.
                int queryIndex = 1;

                if (queries != null) {
                    ListIterator<Object> query = queries.listIterator();
                    while (query.hasNext()) {
                        DBObject queryObj = (DBObject) query.next();
                        queryType = (String) queryObj.get("type");
                        DBObject propertiesObj = (DBObject) queryObj.get("properties");
                        ReconciliationUtils reconUtils = new ReconciliationUtils();
                        String reconColName = (String) propertiesObj.get("reconcile_column_name");
                        // One timestamp per query is taken and passed to both query builders, and
                        // it is also stored in the Hive result row.
                        String currentServerTime = IWUtil.getCurrentTime();
                        // Looks up the high end of the range from the target side; null means the
                        // reconcile column has no non-null timestamp in Hive, and the query is
                        // skipped.
                        String endTimestamp = ReconciliationUtils.getMaxReconcileTimestampFromTarget(params.jobId,
                                connMap, propertiesObj, originalTableObj, hiveConnection);

                        if (endTimestamp != null) {
                            ProgressUtil.addToJobSummary(params.jobId, "Query " + queryIndex + " of table " + tableName + " (" + tableId + ")");
                            LOGGER.info("Query " + queryIndex + " of table " + tableName);

                            String sourceQuery = prepareSourceQuery(originalTableObj, queryObj, hiveConnection,
                                    endTimestamp, currentServerTime);
                            ProgressUtil.addToJobSummary(params.jobId, "Source Query: " + sourceQuery);
                            LOGGER.info("SourceQuery: " + sourceQuery);
                            //Execute source query and fetch the result
                            TaskTimer timer = new TaskTimer();
                            timer.start();
                            sourceResultSet = ReconciliationUtils.executeQuery(sourceConn, sourceQuery);
                            timer.stop();
                            long sourceQueryTime = timer.getTaskDuration();
                            List<DBObject> sourceResultList = new ArrayList<>();

                            String hiveQuery = prepareTargetQuery(originalTableObj, queryObj, endTimestamp, currentServerTime);
                            ProgressUtil.addToJobSummary(params.jobId, "Hive Query: " + hiveQuery);
                            LOGGER.info("Hive Query: " + hiveQuery);
                            List<DBObject> hiveResultList = new ArrayList<>();

                            timer.start();
                            hiveResultSet = ReconciliationUtils.executeQuery(hiveConnection, hiveQuery);
                            timer.stop();
                            long hiveQueryTime = timer.getTaskDuration();

                            ProgressUtil.addToJobSummary(params.jobId, "Source query resultSet of Query " + queryIndex + " of table " + tableName);
                            LOGGER.info("Source query resultSet of Query " + queryIndex + " of table " + tableName);
                            // Each row becomes an object where "value" is column 1 as a string and
                            // "key" is the remaining columns joined by commas; for example, row
                            // (42, "US", 7) gives value "42" and key "US,7". A null first column
                            // leaves out "value", and a one-column result has no "key".
                            while (sourceResultSet.next()){
                                DBObject resultObject = new BasicDBObject();
                                ResultSetMetaData rmd = sourceResultSet.getMetaData();
                                Object aggResult = sourceResultSet.getObject(1);
                                if (aggResult != null) {
                                    resultObject.put("value", aggResult.toString());
                                }
                                StringBuilder aggCols = new StringBuilder();
                                for(int col = 2; col<=rmd.getColumnCount(); col++) {
                                    Object sourceColResult = sourceResultSet.getObject(col);
                                    // A null column is appended as the text "null", so null keys
                                    // still compare equal between both sides.
                                    aggCols.append(sourceColResult).append(",");
                                }
                                if(!StringUtils.isEmpty(aggCols.toString())){
                                    // Drops the trailing comma that the loop leaves after the last
                                    // column.
                                    resultObject.put("key", aggCols.substring(0,aggCols.length()-1));
                                }
                                if(resultObject!=null){
                                    sourceResultList.add(resultObject);
                                }
                            }
                            ProgressUtil.addToJobSummary(params.jobId, "" + sourceResultList.toString());
                            LOGGER.info(sourceResultList.toString());
                            ProgressUtil.addToJobSummary(params.jobId, "Hive query resultSet of Query " + queryIndex + " of table " + tableName);
                            LOGGER.info("Hive query resultSet of Query " + queryIndex + " of table " + tableName);
                            // Hive rows are converted the same way so that the two lists can be
                            // compared object by object.
                            while (hiveResultSet.next()) {
                                DBObject resultObject = new BasicDBObject();
                                ResultSetMetaData rmd = hiveResultSet.getMetaData();
                                Object aggResult = hiveResultSet.getObject(1);
                                if (aggResult != null) {
                                    resultObject.put("value", aggResult.toString());
                                }
                                StringBuilder aggCols = new StringBuilder();
                                for (int col = 2; col <= rmd.getColumnCount(); col++) {
                                    Object hiveColResult = hiveResultSet.getObject(col);
                                    aggCols.append(hiveColResult).append(",");
                                }
                                if (!StringUtils.isEmpty(aggCols.toString())) {
                                    resultObject.put("key", aggCols.substring(0, aggCols.length() - 1));
                                }
                                if (resultObject != null) {
                                    hiveResultList.add(resultObject);
                                }
                            }
                            // Statements are closed only after both result sets are fully read;
                            // nulling the fields stops the finally block from closing them a
                            // second time.
                            sourceResultSet.getStatement().close();
                            sourceResultSet = null;
                            hiveResultSet.getStatement().close();
                            hiveResultSet = null;
                            ProgressUtil.addToJobSummary(params.jobId, ""+hiveResultList.toString());
                            LOGGER.info(hiveResultList.toString());

                            // Comparison is on string forms and on row order; a source value 42
                            // against a Hive value 42.00 gives "42" and "42.00", so the query
                            // fails.
                            boolean reconStatus = isReconciliationSuccessful(sourceResultList, hiveResultList);
                            // A single failing query makes the whole table's status false.
                            tableReconStatus &= reconStatus;
                            boolean result = hiveResultList.equals(sourceResultList);

                            if(reconStatus){
                                ProgressUtil.addToJobSummary(params.jobId,"Reconciliation successful for query:"+sourceQuery);
                            }
                            else{
                                ProgressUtil.addToJobSummary(params.jobId,"Reconciliation failed for query:"+sourceQuery);
                            }
                            // A notification is sent for every executed query, whether it passed
                            // or failed, and it carries both result lists.
                            NotificationSender notificationSender =
                                    new NotificationSender(params.jobId, reconStatus);
                            notificationSender.sendReconciliationNotification(params.jobId, reconStatus, tableName,
                                    tableId, sourceQuery, sourceResultList, hiveResultList);
                            // The low and high watermarks are parsed from the Hive query text and
                            // the query properties; a missing key is left out of the Mongo
                            // document below.
                            Map<String, Date> watermarks = ReconciliationUtils.getLowandHighWatermarksFromHiveQuery(hiveQuery, propertiesObj);
                            // Called before every insert, with the target table name built from
                            // the Hive table name plus "_reconciliation".
                            HiveUtils.createHiveTable(params.jobId, IWJob.JOB_TYPE.RECONCILE.toString(), connMap.get("hiveSchema"),
                                    hiveTableName + "_reconciliation");

                            // Values go in the order: job id, table name, reconcile column, query
                            // index, server time, start watermark, end watermark, status. Strings
                            // pass through hiveStringLiteral, backticks in the table name are
                            // doubled, and the index and status stay unquoted.
                            stmt = "insert into `" + (hiveTableName + "_reconciliation").replace("`", "``") + "` values('" +
                                    hiveStringLiteral(params.jobId) + "','" + hiveStringLiteral(tableName) + "','" +
                                    hiveStringLiteral(reconColName) + "'," +
                                    queryIndex + ",'" + hiveStringLiteral(currentServerTime) + "','" +
                                    hiveStringLiteral(watermarks.get("START_TIMESTAMP")) + "','" +
                                    hiveStringLiteral(watermarks.get("END_TIMESTAMP")) + "'," + reconStatus + ")";
                            LOGGER.info("hive recon insert stmt:" + stmt);
                            HiveUtils.execStmtWithoutResulSet(params.jobId, IWJob.JOB_TYPE.RECONCILE.toString(), stmt, hiveConnection);

                            //Inserting in mongodb
                            BasicDBObject resultObj = new BasicDBObject();
                            resultObj.put("date",new Date());
                            resultObj.put("job_id", new ObjectId(params.jobId));
                            resultObj.put("table_id", tableId);
                            resultObj.put("source_id", originalTableObj.get("source"));
                            resultObj.put("table_group_id", tableGorupId);
                            resultObj.put("query_index", queryIndex);
                            resultObj.put("query_type", queryObj.get("type"));
                            resultObj.put("query_source", sourceQuery);
                            resultObj.put("query_target", hiveQuery);
                            resultObj.put("query_duration_source", sourceQueryTime);
                            resultObj.put("query_duration_target", hiveQueryTime);
                            resultObj.put("query_recon_status", reconStatus);
                            if(watermarks.containsKey("START_TIMESTAMP")){
                                resultObj.put("low_watermark", watermarks.get("START_TIMESTAMP"));
                            }
                            if(watermarks.containsKey("END_TIMESTAMP")){
                                resultObj.put("high_watermark", watermarks.get("END_TIMESTAMP"));
                            }
                            resultObj.put("source_query_result_set",sourceResultList);
                            resultObj.put("hive_query_result_set", hiveResultList);
                            // The store is opened with the job's user id and writes to the
                            // collection named by JobConstants.reconciliationCollection.
                            store metadatastore = new store(params.userID);
                            metadatastore.insert(JobConstants.reconciliationCollection, resultObj);
                            // Set only after both the Hive insert and the Mongo insert succeed for
                            // this query.
                            execReconAtleastOnce = true;
                        }
                        else{
                            // No comparison, notification or stored result is produced for a
                            // skipped query.
                            LOGGER.info("There is no non-null timestamp value for the selected reconciliation column in Hive. Hence not performing data reconciliation");
                            ProgressUtil.addToJobSummary(params.jobId,"There is no non-null timestamp value for the selected reconciliation column in Hive. Hence not performing data reconciliation");
                        }
                        queryIndex++;
                    }//Queries' Iteration
                    // The table document is updated once, after all queries, with the combined
                    // result.
                    if(execReconAtleastOnce){
                        handleTableReconStatus(tableId, params, tableReconStatus, tableName);
                    }
                } else {
                    // With no queries list, nothing is compared or recorded and the table status
                    // stays as it was.
                    LOGGER.info("Queries are not configured");
                }
            }
        }catch (Exception e){
            LOGGER.error(Throwables.getStackTraceAsString(e));
            // The job is marked failed before the exception is rethrown; call() then wraps it once
            // more.
            progressUtil.updateStatus(params.jobId,"failed");
            throw new IWException(e);
        }finally {
            // Closes only result sets that an exception left open mid-query; close errors are
            // printed, not rethrown.
            try {
                if (sourceResultSet != null) {
                    sourceResultSet.close();
                }
                if (hiveResultSet != null) {
                    hiveResultSet.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves the table's combined status and the current time first, then writes a success or
     * failure line to the log and the job summary.
     */
    private void handleTableReconStatus(ObjectId tableId, JobParameters params, boolean tableReconStatus,
                                        String tableName) {
        updateTableReconStatus(tableId, tableReconStatus, new Date());
        if(tableReconStatus){
            LOGGER.info("Reconciliation Succcessful for table "+tableName);
            ProgressUtil.addToJobSummary(params.jobId,"Reconciliation Succcessful for table "+tableName);
        }
        else{
            LOGGER.info("Reconciliation failed for table "+tableName);
            ProgressUtil.addToJobSummary(params.jobId,"Reconciliation failed for table "+tableName);
        }
    }

    /**
     * Reads the whole table document by id, sets last_recon_status and last_recon_exec_time, and
     * writes it back matched on _id.
     */
    private void updateTableReconStatus(ObjectId tableId, boolean tableReconStatus, Date date) {
        store metadatastore = new store("");
        DBObject tablesObj = store.getObjectById("tables", tableId);
        DBObject searchObj = new BasicDBObject();
        searchObj.put("_id", tableId);
        tablesObj.put("last_recon_status", tableReconStatus);
        tablesObj.put("last_recon_exec_time", date);
        metadatastore.update("tables", tablesObj, searchObj);
    }

    /**
     * Escapes backslashes before single quotes so the backslash added before a quote is not
     * doubled; for example, O'Brien\x becomes O\'Brien\\x, and a null value becomes the text
     * "null".
     */
    private static String hiveStringLiteral(Object value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * True only when both lists have the same size and equal objects in the same positions.
     */
    private boolean isReconciliationSuccessful(List<DBObject> sourceResultList, List<DBObject> hiveResultList) {
        return sourceResultList.equals(hiveResultList);
    }

    /**
     * Needs the table's "configuration"; it reads date_range_type and the query type from the
     * query entry, and ReconciliationUtils builds the Hive SQL.
     */
    public String prepareTargetQuery(DBObject originalTableObj, DBObject queryObj, String endTimestamp, String currentServerTime){
        String hiveQuery = null;
        DBObject configObj = null;
        if (originalTableObj == null || !originalTableObj.containsField("configuration")) {
            throw new IWException("configuration can not be empty");
        } else {
            configObj = (DBObject) originalTableObj.get("configuration");
            if(queryObj != null) {
                DBObject propertiesObj = (DBObject) queryObj.get("properties");
                String dateRangeType = (String) propertiesObj.get("date_range_type");
                String queryType = (String) queryObj.get("type");
                hiveQuery = ReconciliationUtils.getTargetReconciliationQuery(connMap, originalTableObj, configObj, dateRangeType,
                        queryType, propertiesObj, endTimestamp, currentServerTime);
            } else {
                // With a null query entry it logs and returns null instead of throwing.
                LOGGER.info("Queries are not configured");
            }
            return hiveQuery;
        }

    }

    /**
     * Builds the source-side SQL through ReconciliationUtils from the table's original name, its
     * configuration, and the query's type and properties; the Hive connection and time bounds are
     * passed through.
     */
    public String prepareSourceQuery(DBObject originalTableObj, DBObject queryObj, Connection hiveConnection, String endTimestamp,
                                     String currentServerTime) throws SQLException {
        String sourceQuery = null;
        String tableName = (String) originalTableObj.get("origTableName");
        DBObject configObj = null;
        if (originalTableObj == null || !originalTableObj.containsField("configuration")) {
            throw new IWException("configuration can not be empty");
        }
        else {
            configObj = (DBObject) originalTableObj.get("configuration");
            if(queryObj != null){
                String queryType = (String) queryObj.get("type");
                DBObject propertiesObj = (DBObject) queryObj.get("properties");
                sourceQuery = ReconciliationUtils.getSourceReconciliationQuery(connMap, originalTableObj, tableName, configObj,
                        queryType, propertiesObj, hiveConnection, endTimestamp, currentServerTime);
            } else {
                // Returns null for a null query entry, as prepareTargetQuery does.
                LOGGER.info("Queries are not configured properly");
            }
            return sourceQuery;
        }
    }

}
