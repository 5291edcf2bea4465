/*
 * Copies one Salesforce object into HDFS by a route chosen from the table's ingestion
 * configuration. The bulk route logs in through the partner SOAP API and submits a CSV query job,
 * optionally primary-key chunked. It splits the resulting batches across SalesForceWriteThread
 * workers that write to a temporary folder, and moves that folder to its final path only if every
 * worker succeeds. The REST route gives credentials and a URL-encoded SOQL query to
 * SalesForceConnectorStub, which writes JSON output. Before that, it can reconcile the stored
 * column list with the live object description and persist the updated table document.
 */
package milerix.discovery.filecrawler.salesforce;

import com.google.common.base.Throwables;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;
import com.sforce.async.AsyncApiException;
import com.sforce.async.BatchInfo;
import com.sforce.async.BatchStateEnum;
import com.sforce.async.BulkConnection;
import com.sforce.async.ConcurrencyMode;
import com.sforce.async.ContentType;
import com.sforce.async.JobInfo;
import com.sforce.async.OperationEnum;
import com.sforce.soap.partner.Connector;
import com.sforce.soap.partner.DescribeGlobalSObjectResult;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.filecrawler.generic.typedetection.Datatype;
import milerix.tools.hadoop.hdfs.HDFSUtils;
import milerix.tools.metadata.MetadataUpdater;
import milerix.tools.mongodb.store;
import milerix.tools.stub.SalesForceConnectorStub;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;
import org.json.simple.JSONObject;

/**
 * Holds the connection settings for one source, read once at construction and shared by the bulk
 * and REST routes. A single instance also keeps the field descriptions from the last describe
 * call, which later column-building steps read back.
 */
public class SalesForceBulkConnector {
    private static final Logger LOG = Logger.getLogger(SalesForceBulkConnector.class);
    /**
     * Username, decrypted password and decrypted security token; login() and the REST stub both
     * read these.
     */
    private String salesForceUsername;
    private String salesForcePassword;
    private String salesForceToken;
    /**
     * Full SOAP login URL and bulk async URL, built in the constructor from host, instance and API
     * version.
     */
    private String soapAuthEndPoint;
    private String bulkAuthEndPoint;
    /**
     * REST-only settings filled by initRestAttributes; each stays null when its key is absent from
     * the source connection.
     */
    private String clientSecretKey;
    private String clientId;
    private String environment;
    private String apiVersion;
    private String salesForceInstanceURL;

    /**
     * Filled by getTableColumnNameFromSFDC with field name to describe result, and read by
     * getAddtiveDBObjectList to build column documents for newly found fields, so the describe
     * call must run first.
     */
    private HashMap<String, Field> nameToFieldMap;

    /**
     * Expects the source connection document to carry username, password, secret_key, api_version
     * and connection_string; each is read through CrawlHelper.getNonEmpty.
     */
    public SalesForceBulkConnector(DBObject sourceConnection) {
        salesForceUsername = CrawlHelper.getNonEmpty(sourceConnection, "username");
        salesForcePassword = IWUtil.decryptPassword(CrawlHelper.getNonEmpty(sourceConnection, "password"));
        // The security token is stored encrypted like the password, so it is decrypted before it
        // is appended to the password at login.
        salesForceToken = CrawlHelper.getNonEmpty(sourceConnection, "secret_key"); //Security Token
        salesForceToken = IWUtil.decryptPassword(salesForceToken);
        // The login host defaults to the test host and switches to the login host only when
        // environment equals "production", compared case-insensitively.
        String soapAuthURI = "test.salesforce.com";
        if(sourceConnection.containsField("environment")){
        	String environment = CrawlHelper.getNonEmpty(sourceConnection, "environment");
            if(environment.equalsIgnoreCase("production"))
            	soapAuthURI = "login.salesforce.com";
        }

        String salesForceAPIVersion = CrawlHelper.getNonEmpty(sourceConnection, "api_version");
        String salesForceInstance = CrawlHelper.getNonEmpty(sourceConnection, "connection_string");

        //Developers can specify a custom soap authentication end point like login.<your custom domain>.my.salesforce.com for advanced test environment setup.
        // This property is supported at source dbobject level and will be taking highest precedence.
        if(sourceConnection.containsField("soapAuthURI")){
            // Checked after the environment switch so that a soapAuthURI value replaces whichever
            // host was picked above.
            soapAuthURI = CrawlHelper.getNonEmpty(sourceConnection, "soapAuthURI");
        }
        soapAuthEndPoint = "https://" + soapAuthURI + "/services/Soap/u/" + salesForceAPIVersion;
        bulkAuthEndPoint = "https://" + salesForceInstance + "/services/async/" + salesForceAPIVersion;

        initRestAttributes(sourceConnection);
    }

    /**
     * Resets the REST fields to null before reading them, then copies each one only if its key
     * exists, so a missing key leaves null rather than a stale value. It also starts
     * nameToFieldMap empty.
     */
    private void initRestAttributes(DBObject sourceConnection) {

        clientId = null;
        clientSecretKey = null;
        environment = null;
        apiVersion = null;

        if(sourceConnection.containsField("client_id")){
            clientId = (String)sourceConnection.get("client_id");
        }
        if(sourceConnection.containsField("client_secret_key")) {
            // Only the client secret is decrypted; client_id is used as stored.
            clientSecretKey = (String) sourceConnection.get("client_secret_key");
            clientSecretKey = IWUtil.decryptPassword(clientSecretKey);
        }
        if(sourceConnection.containsField("environment")){
            // Keeps the raw environment string, unlike the constructor, which only tests it for
            // "production"; the REST stub receives this value through setAuthUrl.
            environment = (String)sourceConnection.get("environment");
        }
        if(sourceConnection.containsField("api_version")){
            apiVersion = (String)sourceConnection.get("api_version");
        }

        salesForceInstanceURL = CrawlHelper.getNonEmpty(sourceConnection, "connection_string");
        nameToFieldMap = new HashMap<>();
    }

    /**
     * Chooses the fetch route. The start time in epoch milliseconds becomes part of every output
     * path, so separate runs write to separate folders.
     */
    public String copyToHDFS(DBObject tableObj, FileSystem outputFs, String minTimestamp, CrawlHelper crawlHelper) throws Exception {
        /*Establishing a rest/bulk api connection*/
        String startTime = String.valueOf(System.currentTimeMillis());

        ObjectId tableId = (ObjectId) tableObj.get("_id");
        String tableName = (String) tableObj.get("origTableName");

        LOG.info("SalesForce bulk api copy to HDFS started for " + tableName + " at time: " + startTime);

        // Uses REST when fetch_mechanism is "rest" or "both", and bulk otherwise, including when
        // the configuration is missing.
        boolean restEnabled = isRestEnabled(tableObj);

        if(restEnabled){
            return saleForceRestCopyToHDFS(tableObj,outputFs,minTimestamp,tableName,tableId,startTime,crawlHelper);
        }
        return salesForceBulkcopyToHDFS(tableObj, outputFs, minTimestamp, tableName, tableId, startTime);
    }

    /**
     * Runs the full bulk flow: login, job creation, query batch, an optional wait for chunked
     * child batches, parallel download into a temporary folder, and a move to the final folder. It
     * returns the final folder path, or throws if any writer thread fails.
     */
    public String salesForceBulkcopyToHDFS(DBObject tableObj,FileSystem outputFs,String minTimestamp,String tableName,
                                           ObjectId tableId,String startTime) throws Exception {
        BulkConnection bulkConnection = login();

        // Writers fill the temporary folder first; the final folder only receives files in the
        // move at the end, so a failed run leaves nothing partial there.
        String finalPathFolderString = IWPathUtil.getSourceTableSalesForceBulkPath(tableId,startTime);
        Path finalFolderPath = IWPathUtil.getOrCreatePath(finalPathFolderString,outputFs);
        String tmpPathString = IWPathUtil.getSourceTableSalesForceTmpPath(tableId, startTime);

        Path tmpPath = IWPathUtil.getOrCreatePath(tmpPathString, outputFs);
        LOG.info("Folders for csv and tmp path created for table : " + tableName);

        DBObject confObj = (DBObject) tableObj.get("ingestion_configuration");
        // A table without ingestion_configuration falls back to an empty object, so every setting
        // below takes its default.
        if (confObj == null) {
            confObj = new BasicDBObject();
        }

        /*Determining modifiedDatetimestamp column to be used from config or SystemModStamp as default from SalesForce*/
        String modTimestampColumn = "SystemModStamp";
        // Incremental loads filter on SystemModStamp unless timestamp_column_update names another
        // column.
        if (confObj.containsField("timestamp_column_update")) {
            modTimestampColumn = (String) confObj.get("timestamp_column_update");
        }

        /*Getting the number of batch chunks to be made through bulk api*/
        int chunkSize = getOrDefaultValue(confObj, "bulk_connection_chunk_size", 250000);
        /*Getting Max Number of times to query job state*/
        int numberOfRetries = getOrDefaultValue(confObj, "max_retries", 100);

        /*Getting the sleepTime in between retries*/
        int sleepTime = getOrDefaultValue(confObj, "sleep_time", 30) * 1000;

        /*Getting the thread count for the copy to HDFS writes*/
        int processingThreads = getOrDefaultValue(confObj,"number_of_writer_threads", 1);

        LOG.info("Constants for SalesForce bulk api copy of table : " + tableName + " are ->  chunkSize = " + chunkSize
                + ", number of Retries = " + numberOfRetries + ", sleepTime = " + sleepTime + ", processing Threads = " + processingThreads);

        // Chunking is on unless pk_chunking_enabled is explicitly false. The stored value must be
        // a boolean for the cast to succeed.
        boolean isChunkingEnabled = true;
        if(confObj.containsField("pk_chunking_enabled")){
            isChunkingEnabled = (boolean) confObj.get("pk_chunking_enabled");
        }

        /*Creating the job object*/
        JobInfo job = createBulkQueryJob(bulkConnection, tableName, chunkSize, isChunkingEnabled);
        /*Converting the minTimstamp to SalesForce readable format*/
        minTimestamp = convertToSalesForceTimestamp(minTimestamp);
        String query = getQuery(tableObj, tableName, minTimestamp, modTimestampColumn);

        /*Creating and submitting a parent batch for the child batches to be made*/
        BatchInfo info = bulkConnection.createBatchFromStream(job, new ByteArrayInputStream(query.getBytes()));

		/*Waiting for the batches to be created*/
        if (isChunkingEnabled) {
            // A chunked parent batch must reach NotProcessed before its child batches are all
            // listed; reading the list earlier could miss some of them.
            waitForBatchesToBeCreated(bulkConnection, job, info, numberOfRetries, sleepTime, tableName);
        }
        /*Once the parent batch is in 'not processed' state, it is safe to retrieve the batch child list*/
        BatchInfo bListInfo[] = bulkConnection.getBatchInfoList(job.getId()).getBatchInfo();


        LOG.info("Number of SalesForce bulk api batches are " + bListInfo.length + " for table : " + tableName);

        // Maps each worker to its Future, so every result can be awaited and any failure traced to
        // a worker id.
        Map<SalesForceWriteThread, Future<Boolean>> futureMap = new HashMap<>();
        boolean finalStatus = true;
        List<SalesForceWriteThread> threads = new ArrayList<>();
        ExecutorService executor = Executors.newFixedThreadPool(processingThreads);
        try {

            // Splits the batch list into contiguous runs, one per worker. Each run takes
            // (remaining batches / remaining workers), rounded down, so the last worker absorbs
            // the remainder. Example: 10 batches and 3 workers gives runs 0-2, 3-5 and 6-9. When
            // fewer batches remain than workers, the ratio is 0 and workers are dropped: 2 batches
            // and 3 workers gives two single-batch workers. With no batches, no worker is created.
            int i = 0;
            int current = 0;
            int currentRemainingThreads = processingThreads;
            while (currentRemainingThreads > 0) {
                int ratio = (bListInfo.length - current) / (currentRemainingThreads);
                if(ratio == 0){//Reducing threads
                    // processingThreads is reduced only to keep the logged count in step; the pool
                    // was already sized above.
                    processingThreads--;
                    currentRemainingThreads--;
                    continue;
                }
                // Worker ids start at 1 and count only the workers that actually receive batches.
                i++;
                BatchInfo[] currentListInfo = new BatchInfo[ratio];
                int j;
                for (j = current; j < current + ratio; j++) {
                    LOG.info("assigning batch : " + j + " to thread " + i + " for table : " + tableName);
                    currentListInfo[j - current] = bListInfo[j];
                }
                // After the inner loop, j is one past the last assigned index, so the next worker
                // starts where this one stopped.
                current = j;

                // All workers share this one BulkConnection and job, and each writes into the same
                // temporary folder on outputFs.
                SalesForceWriteThread salesForceWriteThread = new SalesForceWriteThread(i, currentListInfo, bulkConnection, job, numberOfRetries, sleepTime, tableObj, tmpPath, outputFs);
                threads.add(salesForceWriteThread);
                currentRemainingThreads--;
            }
            for (SalesForceWriteThread thread : threads) {
                futureMap.put(thread, executor.submit(thread));
            }

            // Waits on every Future, even after a failure, so that every worker's outcome is
            // logged. A false result and a thrown exception both mark the whole copy as failed.
            for (Map.Entry<SalesForceWriteThread, Future<Boolean>> future : futureMap.entrySet()) {
                SalesForceWriteThread thread = future.getKey();
                try {
                    boolean status = future.getValue().get();
                    if (status)
                        LOG.info("Completed thread " + thread.getId() + " for table : " + tableName);
                    else
                        finalStatus = false;
                } catch (Throwable e) {
                    LOG.error("SalesForce write thread : " + thread.getId() + " for table : " + tableName + " failed with error : " + Throwables.getStackTraceAsString(e));
                    finalStatus = false;
                }
            }
        } finally {
            // Runs whether or not the workers succeeded: it stops the pool and closes the
            // Salesforce job so it does not stay open on the server.
            executor.shutdownNow();
            bulkConnection.closeJob(job.getId());
        }
        if (finalStatus) {
            LOG.info("Moving files from tmp location to csv location for table : " + tableName);
            // Only reached when every worker returned true; the collected files then move from the
            // temporary path to the final folder.
            HDFSUtils.move(tmpPath, finalFolderPath,outputFs);
            LOG.info("Moving files complete from tmp location to load location for table : " + tableName);
            String endTime = String.valueOf(System.currentTimeMillis());
            LOG.info("SalesForce bulk copy to HDFS completed on object " + tableName + " at time: " + endTime);
            return finalPathFolderString;
        } else {
            // On failure the files stay in the temporary path, and callers see an IWException.
            throw new IWException("SalesForce bulk copy info HDFS csv failed");
        }
    }

    /**
     * Configures SalesForceConnectorStub with credentials, output location, API version, instance
     * URL and a REST query, then runs it synchronously. It returns the JSON output path, which is
     * decided before the fetch starts.
     */
    public String saleForceRestCopyToHDFS(DBObject tableObj,FileSystem outputFs,String minTimestamp,String tableName,ObjectId tableId,String startTime,
                                          CrawlHelper crawlHelper){
        String filePath = IWPathUtil.getSourceTableSalesForceJsonPath(tableId,startTime);
        SalesForceConnectorStub salesForceConnectorStub = new SalesForceConnectorStub();
        salesForceConnectorStub.setRequestContent(salesForceUsername,salesForcePassword,clientId,clientSecretKey,salesForceToken);
        salesForceConnectorStub.setAuthUrl(environment);
        salesForceConnectorStub.setFileBasePath(filePath);
        salesForceConnectorStub.setOutputFs(outputFs);
        DBObject confObj = (DBObject) tableObj.get("ingestion_configuration");
        salesForceConnectorStub.setApiVersion(apiVersion);
        salesForceConnectorStub.setConnectionURL(salesForceInstanceURL);
        salesForceConnectorStub.setTokenExpiresIn(IWConstants.SFDC_TOKEN_EXPIRES);
        String modTimestampColumn = "SystemModStamp";
        // Timestamp conversion happens before the column is chosen, but the two are independent; a
        // null minimum yields an unfiltered query.
        minTimestamp = convertToSalesForceTimestamp(minTimestamp);
        if (confObj.containsField("timestamp_column_update")) {
            modTimestampColumn = (String) confObj.get("timestamp_column_update");
        }

        // The table's own schema_synchronization_enabled wins. Only when it is absent does the
        // job-level BRING_SCHEMA_CHANGES setting for this table id apply, with false as the
        // default.
        Boolean bringSchemaChange = false;
        DBObject ingestionObject = (DBObject)tableObj.get("ingestion_configuration");
        if (ingestionObject.containsField("schema_synchronization_enabled")) {
            bringSchemaChange = (Boolean) ingestionObject.get("schema_synchronization_enabled");
        }else {
            bringSchemaChange = IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "BRING_SCHEMA_CHANGES",
                    false);
        }

        // Schema sync throws when new columns appear while this flag is false, so the setting must
        // be known before detection runs.
        Boolean maintainColumnOrder = IWUtil.getMaintainColumnOrder(tableObj.get("_id").toString());
        if(bringSchemaChange){
            // Runs before the query is built, because syncing rewrites source_columns on tableObj
            // with isDeleted flags and new entries, and getQueryForRest reads that updated list.
            schemaChangeDetection(tableObj,maintainColumnOrder, crawlHelper);
        }

        String queryString = getQueryForRest(tableObj,null,minTimestamp,modTimestampColumn);
        LOG.info("query string is " + queryString);
        salesForceConnectorStub.setQueryString(queryString);
        salesForceConnectorStub.run();
        return filePath;
    }
    /**
     * Reads fetch_mechanism without regard to case; any other value, a missing key or a missing
     * configuration selects the bulk route.
     */
    public boolean isRestEnabled(DBObject tableObj){
        String fetchMechanism = "";

        if (tableObj.containsField("ingestion_configuration")) {

            DBObject ingestionConfObject = (DBObject) tableObj.get("ingestion_configuration");

            if(ingestionConfObject.containsField("fetch_mechanism"))
                fetchMechanism = (String) ingestionConfObject.get("fetch_mechanism");

            if(fetchMechanism.equalsIgnoreCase("rest") || fetchMechanism.equalsIgnoreCase("both")){
                return true;
            }
        }
        return false;
    }

    /**
     * Createing a connection to salesforce bulk api
     */
    private BulkConnection login() throws Exception {
        // Salesforce API login expects the security token appended directly to the password.
        ConnectorConfig config = new ConnectorConfig();
        config.setUsername(salesForceUsername);
        config.setPassword(salesForcePassword + salesForceToken);
        config.setAuthEndpoint(soapAuthEndPoint);
        config.setCompression(true);
        // The bulk client sends its requests to the rest endpoint, so the async URL built in the
        // constructor is set here.
        config.setRestEndpoint(bulkAuthEndPoint);
        LOG.info("Salesforce authEndpoint: " + config.getRestEndpoint());
        // Logging in through the partner api fills the session id into the config
        new PartnerConnection(config);
        LOG.info("Salesforce session established");

        // Created after the partner login so the config already carries the session id that bulk
        // requests use to authenticate.
        BulkConnection bulkConnection = new BulkConnection(config);
        if (bulkConnection == null)
            throw new IllegalArgumentException("Invalid SalesForce bulk connection login");
        LOG.info("SalesForce bulk api login successful");
        return bulkConnection;
    }

    /**
     * Creating a job for the pk chunked parent request for bulk API
     *
     * @param bulkConnection
     * @param tableName
     * @param chunkSize
     * @param isChunkingEnabled
     * @return job object
     * @throws AsyncApiException
     */
    private JobInfo createBulkQueryJob(BulkConnection bulkConnection, String tableName, int chunkSize, boolean isChunkingEnabled) throws AsyncApiException {
        // Defines a parallel CSV query job on the object named by tableName; the query itself is
        // sent later as a batch.
        JobInfo job = new JobInfo();
        job.setObject(tableName);
        job.setOperation(OperationEnum.query);
        job.setConcurrencyMode(ConcurrencyMode.Parallel);
        job.setContentType(ContentType.CSV);

        if (isChunkingEnabled) {
            LOG.info("primary key chunking enabled for bulk query job for " + tableName);
            // With chunking enabled, this header makes Salesforce split the query into child
            // batches of at most chunkSize records by primary key. Example: with the default
            // 250000, an object with 600000 records is split into about three chunks.
            bulkConnection.addHeader("Sforce-Enable-PKChunking", "chunkSize=" + chunkSize);
        }
        job = bulkConnection.createJob(job);

        if (job.getId() == null) {
            throw new IWException("SalesForce bulk connector job id is null for  " + tableName);
        }

        // Fetches the job again so the returned JobInfo reflects the server's state instead of the
        // request object.
        job = bulkConnection.getJobStatus(job.getId());
        LOG.info("SalesForce Bulk query job object created for " + tableName);
        return job;
    }

    /**
     * @param minTimestamp
     * @return returns the minTimestamp in the format recognized by salesforce
     */
    private String convertToSalesForceTimestamp(String minTimestamp) {
        if (minTimestamp == null) {
            return null;
        }
        StringBuilder convertedTimestamp = new StringBuilder();
        String[] minTimestampArray = minTimestamp.split(" ");
        convertedTimestamp.append(minTimestampArray[0]);
        convertedTimestamp.append("T");
        convertedTimestamp.append(minTimestampArray[1]);
        convertedTimestamp.append("Z");
        return convertedTimestamp.toString();
    }

    /**
     * Builds a plain SOQL statement for the bulk API from the columns carrying an isSupported key,
     * in stored order, and adds a where clause when a minimum timestamp is given. The object
     * parameter, not the stored name, is used in FROM.
     */
    private String getQuery(DBObject tableObj, String object, String minModTimestamp, String modTimestampColumn) {
        String tableName = (String) tableObj.get("origTableName");
        BasicDBList columnList = (BasicDBList) tableObj.get("source_columns");
        List<String> colList = new ArrayList<String>();

        Iterator<Object> column = columnList.iterator();

        while (column.hasNext()) {
            BasicDBObject col = (BasicDBObject) column.next();
            if (col.containsField("isSupported")) {
                colList.add((String) col.get("name"));
            }
        }
        String columns = StringUtils.join(colList, ",");
        String query = "SELECT " + columns + " FROM " + object;

        if (minModTimestamp != null) {
            // The timestamp is appended unquoted, as SOQL expects for date-time literals, and uses
            // >= so records at the exact boundary are fetched again.
            query += " where " + modTimestampColumn + " >= " + minModTimestamp;
        }
        LOG.info("SOQL query for " + tableName + " ----> " + query);
        return query;
    }

    /**
     * Builds the query in URL-encoded form for the REST stub: spaces become + and > becomes %3e.
     * Example: columns Id,Name on table Obj with a minimum timestamp gives
     * SELECT+Id,Name+from+Obj+where+SystemModStamp+%3e=+<ts>.
     */
    private String getQueryForRest(DBObject tableObj, String object, String minModTimestamp, String modTimestampColumn) {
        String tableName = (String) tableObj.get("origTableName");

        BasicDBList columnList = (BasicDBList) tableObj.get("source_columns");
        List<String> colList = new ArrayList<String>();

        Iterator<Object> column = columnList.iterator();

        while (column.hasNext()) {
            BasicDBObject col = (BasicDBObject) column.next();
            boolean isDeleted = false;

            // Columns that schema sync flagged isDeleted are excluded, so a field removed from
            // Salesforce is not requested.
            if(col.containsField("isDeleted")){
                isDeleted = (boolean) col.get("isDeleted");
            }
            if (col.containsField("isSupported") && !isDeleted) {
                colList.add((String) col.get("name"));
            }
        }
        String columns = StringUtils.join(colList, ",");
        // Takes the table name from origTableName; the object argument is not used in this REST
        // form.
        String query = String.format("SELECT+%s+from+%s",columns,tableName);

        if (minModTimestamp != null) {
            query += "+where+" + modTimestampColumn + "+%3e=+" + minModTimestamp;
        }
        return query;
    }

    /**
     * Once the parent batch is in 'not processed' state, it is safe to retrieve the batch child list and process them asynchronously
     *
     * @param bulkConnection
     * @param job
     * @param info
     * @param numberOfRetries
     * @param sleepTime
     * @param tableName
     * @throws Exception
     */
    private void waitForBatchesToBeCreated(BulkConnection bulkConnection, JobInfo job, BatchInfo info, int numberOfRetries, int sleepTime, String tableName) throws Exception {
        int i = 0;
        LOG.info("Parent bulk api batch id for " + tableName + " -----> " + info.getId());
        while (info.getState() != BatchStateEnum.NotProcessed) {
            LOG.info("Waiting for parent batch to go into not processed state for " + tableName);
            Thread.sleep(sleepTime);
            info = bulkConnection.getBatchInfo(job.getId(), info.getId());
            if (++i > numberOfRetries) {
                throw new IWException("max retries exceeded for batch creation for " + tableName);
            }
        }
        LOG.info("Parent batch is in not processed state for " + tableName + ".Can process remaining batches now.");
    }

    /**
     * Returns the stored value cast to Integer when the key exists, otherwise the given default,
     * which is auto-boxed.
     */
    private Integer getOrDefaultValue(DBObject confObject, String key, int defaultValue) {
        if (confObject.containsField(key)) {
            return (Integer) confObject.get(key);
        } else {
            return defaultValue;
        }
    }

    /**
     * Describes the object over the SOAP connection, returning its field names and recording each
     * Field in nameToFieldMap for later column building. Any exception is logged and the method
     * returns null instead of a set; the sobjectResult argument is not used.
     */
    public Set<String> getTableColumnNameFromSFDC(String tableName, DescribeGlobalSObjectResult sobjectResult, PartnerConnection connection) {
        Set<String> columnNameSet = new HashSet<>();
        try {
            DescribeSObjectResult describeSObjectResult = connection.describeSObject(tableName);
            Field[] fields = describeSObjectResult.getFields();


            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                String fieldName = field.getName();
                columnNameSet.add(fieldName);
                // Entries build up across calls and are overwritten when a name repeats; the map
                // is never cleared here.
                this.nameToFieldMap.put(fieldName,field);

            }

            return columnNameSet;

        } catch (Exception e) {
            LOG.info("connection failed " + e.getMessage());
        }
        return null;

    }

    /**
     * Fills col_obj with the column document for one Salesforce field: name, role, support flag,
     * type details and position i. Type details come either from a fixed timestamp rule for three
     * audit fields or from the soap type mapping, with varchar as the fallback.
     */
    private void prepareColumnObject(Field field, int i, JSONObject col_obj, HashMap<String, String> sfdcmappings, Set<String> unsupportedSet) {
        String fieldName = field.getName();
        col_obj.put("name", fieldName);
        col_obj.put("origName", fieldName);
        col_obj.put("role", "o");

        String soapType = field.getSoapType().name();

        // unsupportedSet comes from getUnSupportedSet, which is case-insensitive, so soap type
        // names match regardless of case.
        if (unsupportedSet.contains(soapType)) {
            col_obj.put("isSupported", false);
        } else {
            col_obj.put("isSupported", true);
        }

        //DefaultDetected is not added here so we have to handle datetype detection in a different manner,that is why these fields are kept separate
        //as these will be strings in actual job.
        if (fieldName.equalsIgnoreCase("SystemModstamp") || fieldName.equalsIgnoreCase("CreatedDate") || fieldName.equalsIgnoreCase("LastModifiedDate")) {
            // The three audit timestamp fields always use this ISO-style format with a T
            // separator, milliseconds and zone. They are typed as a timestamp but kept as Java
            // String values.
            Datatype datatypeWithProps = Datatype.getTimestamp("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            col_obj.put("format", datatypeWithProps.getFormat());
            col_obj.put("javaType", "String");
            col_obj.put("sqlType", datatypeWithProps.getSqlType());
            col_obj.put("targetSqlType", datatypeWithProps.getSqlType());
            col_obj.put("type", datatypeWithProps.getType());
            col_obj.put("at", i);
        } else {
            // A soap type found in the sfdcMappings file maps to its configured type spec; any
            // other type is treated as varchar.
            if (sfdcmappings.containsKey(soapType)) {
                String valueForDT = sfdcmappings.get(soapType);
                addCorrespondingSqltype(valueForDT, col_obj, i);
            } else {
                addCorrespondingSqltype("varchar", col_obj, i);
            }
        }
        //Update metadata if required
        MetadataUpdater.updateMetadataIfRequired(col_obj);
    }

    /**
     * Parses a comma-separated spec, where the first token picks the Datatype case-insensitively
     * and later tokens supply its arguments. Example: "double,2,10" gives scale 2 and precision
     * 10, and "date,<pattern>" sets the date format. Every branch then records javaType String,
     * the SQL type, the type and the position.
     */
    private void addCorrespondingSqltype(String valueForDT, JSONObject col_obj, int position) {
        String[] argsForDT = valueForDT.split(",");
        Datatype datatypeWithProps = null;
        if (argsForDT[0].equalsIgnoreCase("int")) {
            datatypeWithProps = Datatype.getInt();
        } else if (argsForDT[0].equalsIgnoreCase("float")) {
            datatypeWithProps = Datatype.getFloat();
            // For float and double, the second token is scale and the third is precision, so both
            // must be present and numeric or parseInt throws.
            datatypeWithProps.setScale(Integer.parseInt(argsForDT[1]));
            datatypeWithProps.setPrecision(Integer.parseInt(argsForDT[2]));
            col_obj.put("scale", datatypeWithProps.getScale());
            col_obj.put("precision", datatypeWithProps.getPrecision());

        } else if (argsForDT[0].equalsIgnoreCase("bigint")) {
            datatypeWithProps = Datatype.getBigInt();
        } else if (argsForDT[0].equalsIgnoreCase("double")) {
            datatypeWithProps = Datatype.getDouble();
            datatypeWithProps.setScale(Integer.parseInt(argsForDT[1]));
            datatypeWithProps.setPrecision(Integer.parseInt(argsForDT[2]));
            col_obj.put("scale", datatypeWithProps.getScale());
            col_obj.put("precision", datatypeWithProps.getPrecision());

        } else if (argsForDT[0].equalsIgnoreCase("char")) {
            datatypeWithProps = Datatype.getChar();
        } else if (argsForDT[0].equalsIgnoreCase("varchar")) {
            datatypeWithProps = Datatype.getVarchar();
        } else if (argsForDT[0].equalsIgnoreCase("text")) {
            datatypeWithProps = Datatype.getText();
        } else if (argsForDT[0].equalsIgnoreCase("boolean")) {
            datatypeWithProps = Datatype.getBool();
        } else if (argsForDT[0].equalsIgnoreCase("null")) {
            datatypeWithProps = Datatype.getNull();
        } else if (argsForDT[0].equalsIgnoreCase("blank")) {
            datatypeWithProps = Datatype.getBlank();
        } else if (argsForDT[0].equalsIgnoreCase("binary")) {
            datatypeWithProps = Datatype.getBinary();
        } else if (argsForDT[0].equalsIgnoreCase("date")) {
            // For date, timestamp and time, the second token is the format pattern, which is also
            // copied into col_obj.
            datatypeWithProps = Datatype.getDate(argsForDT[1]);
            col_obj.put("format", datatypeWithProps.getFormat());

        } else if (argsForDT[0].equalsIgnoreCase("timestamp")) {
            datatypeWithProps = Datatype.getTimestamp(argsForDT[1]);
            col_obj.put("format", datatypeWithProps.getFormat());

        } else if (argsForDT[0].equalsIgnoreCase("time")) {
            datatypeWithProps = Datatype.getTime(argsForDT[1]);
            col_obj.put("format", datatypeWithProps.getFormat());
        }
        col_obj.put("javaType", "String");
        col_obj.put("sqlType", datatypeWithProps.getSqlType());
        col_obj.put("targetSqlType", datatypeWithProps.getSqlType());
        col_obj.put("type", datatypeWithProps.getType());
        col_obj.put("at", position);
    }

    /**
     * Reads the soap type to type spec mappings again from the installation's
     * conf/mappings/sfdcMappings file on each call.
     */
    public HashMap<String, String> getSfdcMapping() {
        return createMap(IWPathUtil.getIWHome() + "conf/mappings/sfdcMappings");
    }

    /**
     * Reads key=value lines. Lines starting with # and blank lines are skipped, and a line without
     * '=' aborts with an IWException. Text after a second '=' is dropped by split. A repeated key
     * aborts too.
     */
    private HashMap<String, String> createMap(String input) {
        List<String> lines = new ArrayList<>();
        StringBuilder errorBuilder = new StringBuilder();
        HashMap<String, String> sfdcMappings = new HashMap<>();
        try {
            // A read failure is converted to an IWException after the stack trace is printed.
            lines = FileUtils.readLines(new File(input));
        } catch (IOException e) {
            e.printStackTrace();
            throw new IWException("Error while reading sfdcMappings");
        }
        errorBuilder.setLength(0);
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("#") || line.isEmpty()) {
                continue;
            } else {
                if (!line.contains("=")) {
                    throw new IWException("Format is not proper at " + line);
                }
                // Only the key is trimmed as part of the line; spaces around '=' remain in the key
                // and value. A line such as "key=" gives a one-element array.
                String[] splits = line.split("=");
                if (sfdcMappings.containsKey(splits[0])) {
                    // Duplicates are collected rather than thrown at once, so a single IWException
                    // after the pass lists every repeated key; the later value has already
                    // replaced the earlier one by then.
                    errorBuilder.append(splits[0] + " is specified more than once \n");
                }
                sfdcMappings.put(splits[0], splits[1]);
            }

        }
        if (errorBuilder.length() > 0) {
            throw new IWException(errorBuilder.toString());
        }
        return sfdcMappings;
    }


    /**
     * Splits the comma-separated constant into a case-insensitive sorted set, so membership checks
     * ignore case.
     */
    public Set<String> getUnSupportedSet() {
        String[] unsupportedDatatypes = IWConstants.SFDC_UNSUPPORTED_DATATYPES.split(",");
        Set<String> unsupportedSet = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        Collections.addAll(unsupportedSet, unsupportedDatatypes);
        return unsupportedSet;
    }

    /**
     * Compares the stored column names with the live Salesforce field list. It flags stored
     * columns that no longer exist, builds documents for new fields and persists both changes
     * through syncColumnsWithSchemaChange. New fields are rejected unless column order is
     * maintained. Any failure is rethrown as a RuntimeException carrying only the message.
     */
    public void schemaChangeDetection(DBObject tableObject, boolean maintainColumnOrder, CrawlHelper crawlHelper){
        String origTableName = (String) tableObject.get("origTableName");
        BasicDBList columnList = (BasicDBList) tableObject.get("source_columns");
        Set<String> mongoColumnNames =  new TreeSet<String>();

        Iterator<Object> column = columnList.iterator();


        while (column.hasNext()){
            BasicDBObject col = (BasicDBObject) column.next();
            // Only columns carrying an isSupported key count as known columns, matching the rule
            // the query builders use. The TreeSet also removes duplicate names.
            if(col.containsField("isSupported")){
                mongoColumnNames.add((String)col.get("name"));
            }
        }

        Set<String> unsupporteSet = getUnSupportedSet();
        HashMap<String,String> sfdcMapping = getSfdcMapping();

        // Credentials are taken again from the table's source document in the sources collection.
        // If that document or its connection entry is missing, schema sync is skipped silently.
        String sourceId = tableObject.get("source").toString();
        DBObject sourceObject = store.getObjectById("sources",new ObjectId(sourceId));
        if (sourceObject == null || !sourceObject.containsField("connection")) {
            return;
        }

        try {

            DBObject connObject = (DBObject) sourceObject.get("connection");
            PartnerConnection connection = getConnection(connObject);
            // Must run before getAddtiveDBObjectList, because it fills nameToFieldMap, which that
            // method reads for each new field.
            Set<String> sfdcColumnNames = getTableColumnNameFromSFDC(origTableName,null,connection);
            Set<String> additiveColumnNames = getAdditiveColumns(sfdcColumnNames,mongoColumnNames);

            if(additiveColumnNames.size() > 0){
                String additiveColumnSring = String.join(",",additiveColumnNames);
                LOG.info("additive columns are "+ additiveColumnSring);
            }

            // Appending columns changes the column layout, so the run stops unless
            // maintainColumnOrder is true; this exception is then wrapped again by the catch
            // below.
            if(additiveColumnNames.size() > 0 && !maintainColumnOrder){
                String additiveColumnSring = String.join(",",additiveColumnNames);
                throw  new RuntimeException("Additive column detected ," + additiveColumnSring + " Please set "+ "MAINTAIN_COLUMN_ORDER" +
                        " IW_CONSTANTS to true");
            }
            
            if(additiveColumnNames.size() > 0){
            	// Tells the caller's CrawlHelper that the table gained columns during this run.
            	crawlHelper.setColumnsAdded(true);
            }

            // New columns get positions after the existing ones. Example: with 5 known columns and
            // new fields {A, B}, A gets position 5 and B gets 6, in alphabetical order because the
            // set is a TreeSet.
            List<DBObject> additiveColumnDBObjectList = getAddtiveDBObjectList(additiveColumnNames,sfdcMapping,unsupporteSet, mongoColumnNames.size());
            Set<String> deletedColumnNames = getDeletedColumns(sfdcColumnNames,mongoColumnNames);

            if(deletedColumnNames.size() > 0){
                String deleteColumnString = String.join(",",deletedColumnNames);
                LOG.info("delete column names "+deleteColumnString);
            }

            // Runs even when both sets are empty, so the table document is written back to the
            // store each time detection runs.
            syncColumnsWithSchemaChange(tableObject,additiveColumnDBObjectList,deletedColumnNames);

        } catch (Exception e){
            LOG.info("schema detection failed "+ e.getMessage());
            throw new RuntimeException(e.getMessage());
        }

    }

    /**
     * Builds a column document for each new field name from its stored Field, assigning positions
     * upward from mongoCollectionSize. Each JSONObject is converted to a DBObject by serializing
     * it to JSON and parsing it back.
     */
    private List<DBObject> getAddtiveDBObjectList(Set<String> additiveColumnNames, HashMap<String, String> sfdcMapping, Set<String> unsupporteSet, int mongoCollectionSize) {
        List<JSONObject> columnObjects = new ArrayList<JSONObject>();

        List<DBObject> dbObjectList = new ArrayList<>();

        for(String additiveCoumnName : additiveColumnNames){
            Field field = this.nameToFieldMap.get(additiveCoumnName);
            JSONObject colObject = new JSONObject();
            prepareColumnObject(field, mongoCollectionSize , colObject, sfdcMapping, unsupporteSet);
            mongoCollectionSize++;
            columnObjects.add(colObject);
            DBObject dbObject = (DBObject) JSON.parse(colObject.toJSONString());
            dbObjectList.add(dbObject);

        }
        return dbObjectList;

    }

    /**
     * Logs in over SOAP with credentials from the given connection document, resolving the host
     * the same way as the constructor: test host by default, login host for production, and a
     * soapAuthURI override when present. It returns the partner connection used for describe
     * calls.
     */
    private PartnerConnection getConnection(DBObject connObject) throws ConnectionException {
        String sfdcUserName = CrawlHelper.getNonEmpty(connObject, "username");
        String sfdcPassword = IWUtil.decryptPassword(CrawlHelper.getNonEmpty(connObject, "password"));
        String salesForceToken = CrawlHelper.getNonEmpty(connObject, "secret_key"); //Security Token
        salesForceToken = IWUtil.decryptPassword(salesForceToken);
        String soapAuthURI = "test.salesforce.com";
        if(connObject.containsField("environment")){
            String environment = CrawlHelper.getNonEmpty(connObject, "environment");
            if(environment.equalsIgnoreCase("production"))
                soapAuthURI = "login.salesforce.com";
        }

        String salesForceAPIVersion = CrawlHelper.getNonEmpty(connObject, "api_version");
        String salesForceInstance = CrawlHelper.getNonEmpty(connObject, "connection_string");

        //Developers can specify a custom soap authentication end point like login.<your custom domain>.my.salesforce.com for advanced test environment setup.
        // This property is supported at source dbobject level and will be taking highest precedence.
        if(connObject.containsField("soapAuthURI")){
            soapAuthURI = CrawlHelper.getNonEmpty(connObject, "soapAuthURI");
        }
        String soapAuthEndPoint = "https://" + soapAuthURI + "/services/Soap/u/" + salesForceAPIVersion;
        String bulkAuthEndPoint = "https://" + salesForceInstance + "/services/async/" + salesForceAPIVersion;

        ConnectorConfig config = new ConnectorConfig();
        config.setUsername(sfdcUserName);
        config.setPassword(sfdcPassword + salesForceToken);
        config.setAuthEndpoint(soapAuthEndPoint);
        config.setCompression(true);
        config.setRestEndpoint(bulkAuthEndPoint);
        LOG.info("Salesforce authEndpoint: " + config.getRestEndpoint());
        // Connector.newConnection performs the login, so bad credentials fail here with a
        // ConnectionException.
        PartnerConnection conn = Connector.newConnection(config);
        LOG.info("Salesforce session established");
        LOG.info("Service endpoint " + config.getServiceEndpoint());

        if (conn == null)
            throw new IllegalArgumentException("Invalid SalesForce soap connection login");
        LOG.info("SalesForce soap api login successful");
        return conn;

    }



    /**
     * Returns the names present in Salesforce but not stored, sorted. Matching is exact and
     * case-sensitive.
     */
    public Set<String> getAdditiveColumns(Set<String> sfdcColumnsSet, Set<String> mongoColumnSet){
        Set<String> additiveColumnSet = new TreeSet<>();
        for(String key : sfdcColumnsSet){
            if(!mongoColumnSet.contains(key)){
                additiveColumnSet.add(key);
            }
        }
        return additiveColumnSet;
    }


    /**
     * Returns the stored names that Salesforce no longer reports, sorted; such columns are flagged
     * later, not removed.
     */
    public Set<String> getDeletedColumns(Set<String> sfdcColumnsSet, Set<String> mongoColumnSet){
        Set<String> deletedColumnSet = new TreeSet<>();
        for(String key : mongoColumnSet){
            if(!sfdcColumnsSet.contains(key)){
                deletedColumnSet.add(key);
            }
        }
        return deletedColumnSet;
    }

    /**
     * Applies the same additions and deletion flags to both source_columns and columns. The same
     * additive DBObject instances are appended to both lists.
     */
    private void syncColumnsWithSchemaChange(DBObject tableObject,List<DBObject> additiveColumns, Set<String> deletedColunNames){
        syncColumnsWithSchemaChange(tableObject, additiveColumns, deletedColunNames, "source_columns");
        syncColumnsWithSchemaChange(tableObject, additiveColumns, deletedColunNames, "columns");
    }

    /**
     * Rebuilds the named column list, marking columns whose origName is in deletedColumnNames with
     * isDeleted true and appending the new columns at the end. It then writes the whole table
     * document to the tables collection by its id.
     */
    private void syncColumnsWithSchemaChange(DBObject tableObject, List<DBObject> additiveColumns, Set<String> deletedColumnNames,
                                             String columnCollectionName) {

        BasicDBList columnList = (BasicDBList) tableObject.get(columnCollectionName);
        BasicDBList newColumnList = new BasicDBList();

        for(Object columnObject : columnList){
            BasicDBObject columnDBObject = (BasicDBObject) columnObject;
            String columnName = (String) columnDBObject.get("origName");
            // Deleted columns are matched on origName, while detection collected names from the
            // name key, so the two keys must hold the same value for a column to be flagged.
            if(deletedColumnNames.contains(columnName)){
                columnDBObject.put("isDeleted",true);
            }
            newColumnList.add(columnDBObject);
        }

        for(DBObject additiveColumn : additiveColumns){
            newColumnList.add(additiveColumn);
        }
        String tableId = tableObject.get("_id").toString();
        tableObject.put(columnCollectionName,newColumnList)	;
        // Each of the two calls from the overload above saves the full document, so the second
        // save includes the changes to both lists.
        store.set("tables",tableObject,new ObjectId(tableId));
    }


}
