/*
 * Detects and applies source-table schema changes by comparing the columns read live from a
 * relational database with the column list stored in the MongoDB "tables" record. Both lists
 * become maps keyed by original column name. The comparison removes matching columns from the
 * source map, so that map, held in a field, ends up holding only new columns. For CDC tables those
 * new columns drive a fixed sequence: merge pending deltas, fetch a schema patch through a
 * generated import query, optionally convert native TPT/BCP output, record the columns in MongoDB,
 * then apply the patch. Non-CDC runs only report the change, and deleted or retyped columns raise
 * errors instead.
 */
package milerix.discovery.schemachange;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import milerix.discovery.dbcrawler.rdbms.utils.DBConnection;
import milerix.discovery.dbcrawler.rdbms.utils.DBCrawler;
import milerix.discovery.dbcrawler.rdbms.utils.DBImport;
import milerix.discovery.dbcrawler.rdbms.utils.DBUtils;
import milerix.discovery.filecrawler.generic.CrawlHelperFactory;
import milerix.discovery.filecrawler.generic.mapreduce.TextCrawlMR;
import milerix.discovery.incremental.CDCParallelMerge;
import milerix.discovery.notification.NotificationSender;
import milerix.discovery.sqoop.SqoopUtil;
import milerix.discovery.utils.CrawlUtils;
import milerix.discovery.utils.JobParameters;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.ExceptionHandling.IngestionException;
import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.hadoop.hdfs.HDFSUtils;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.mongodb.store;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;
import milerix.tools.utils.IngestionFileSystemUtil;

import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.thrift.TException;
import org.bson.types.ObjectId;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The column-map fields are overwritten by every list-based comparison, so their contents always
 * belong to the most recent call on this instance.
 */
public class SchemaSynchronizer {

	private static final Logger LOGGER = LoggerFactory.getLogger(SchemaSynchronizer.class.getName());
	private JobParameters params = null;
	private ProgressUtil progressUtil = new ProgressUtil();
	/**
	 * Share of job progress owned by synchronization: half is reported after the fetch stage and
	 * half is handed to SchemaMergeExecutor; it stays 0 with the shorter constructors.
	 */
	private double progressFactor = 0;
	private boolean isEncodePartition = false;

	/**
	 * Filled by doesSchemaMatch(BasicDBList, BasicDBList), then trimmed by the map comparison to
	 * columns absent from MongoDB; fetchSchemaPatch, addColumnsToMongo and
	 * convertDeltaToHiveFormat all read that trimmed state.
	 */
	HashMap<String, DBObject> colsFromSourceMap = new HashMap<>();
	HashMap<String, DBObject> colsFromMongoMap = new HashMap<>();

	public SchemaSynchronizer(JobParameters params, ProgressUtil progressUtil, double progressFactor, boolean isEncodePartition)
    {
        this.params = params;
        this.progressUtil = progressUtil;
        this.progressFactor = progressFactor;
        this.isEncodePartition = isEncodePartition;
    }

    public SchemaSynchronizer(JobParameters params) {
        this.params = params;
    }

    public SchemaSynchronizer() { }

	/**
	 * Returns true for every CDC run that completes, even when the crawled schema matched, and
	 * false for non-CDC runs; the sqoopParams argument is not read.
	 */
	public Boolean synchronizeSchema(ObjectId tableId
            , DBObject tableObjFromJob
            , DBObject sourcesObj
            , Map<String, String> sqoopParams,boolean isCDC
            ,String format
    ) throws IOException {
        Boolean isSchemaChanged = false;
        LOGGER.info("Starting schema synchronization");
		// Table name and stored columns come from the MongoDB record, so the comparison is against
		// what was last saved there, not against tableObjFromJob.
		DBObject origTableObject = store.getObjectById("tables", tableId);
		String tableName = (String) origTableObject.get("origTableName");
		BasicDBList colsFromMongo = (BasicDBList) origTableObject.get("source_columns");
		Path patchPath = new Path(IWPathUtil.getSourceTableSchemaPatchHivePath(tableId,format));
		FileSystem fs = IngestionFileSystemUtil.getFileSystem(patchPath.toString());
		boolean schemaMatch = false;
		try {
			if(isCDC)
			{
				// When a patch already exists at patchPath, crawling and fetching are skipped;
				// schemaMatch then stays false, so the existing patch goes straight to applyPatch
				// below.
				if(!fs.exists(patchPath)) {
					BasicDBList colsFromSource = crawlSchema(origTableObject);
					schemaMatch = doesSchemaMatch(colsFromSource, colsFromMongo);
					if(!schemaMatch)
					{
                        // Pending deltas are merged before the patch is fetched; a failed merge
                        // throws and ends in the catch block.
                        mergePendingCDCDeltas(tableObjFromJob) ;
                        LOGGER.info("source map " + colsFromSourceMap.size());
                        // At this point colsFromSourceMap holds only the new columns left by the
                        // comparison, so the patch query covers just those.
                        boolean patchFetched = fetchSchemaPatch(tableObjFromJob, origTableObject, tableId, sourcesObj, tableName, colsFromSourceMap);
						if(!patchFetched) {
                            NotificationSender notificationSender = new NotificationSender(this.params.jobId, false);
                            notificationSender.sendSchemaChangeNotification(this.params.jobId, false, tableName, tableId.toString(), null, "Schema fetch failed for table '%s'.");
                            throw new IWException("Schema fetch failed!!!");
                        }
						// New columns are written to the table record before the patch is applied,
						// so a later merge failure leaves them recorded.
						IWUtil.addColumnsToMongo(tableId, colsFromSourceMap);
                        //contains colsFromMongo (old) and colsFromSource (new)
                        Map<String,Object> map = new HashMap<String,Object>();
                        map.put("old_schema", colsFromMongo);
                        map.put("new_schema", colsFromSource);
                        NotificationSender notificationSender = new NotificationSender(this.params.jobId,true);
                        notificationSender.sendSchemaChangeNotification(this.params.jobId,true,tableName,tableId.toString(),map, "Schema fetch is successful for table '%s'.");
					}
                }


                // Reported even when a stored patch was found; applyPatch passes the remaining
                // half of progressFactor to the merge executor.
                ProgressUtil.updateProgress(params.jobId,progressFactor/2.0);
				if(!schemaMatch) {
					boolean patchSuccessfullyApplied = applyPatch(tableObjFromJob);
					if(!patchSuccessfullyApplied)
					{
						NotificationSender notificationSender = new NotificationSender(this.params.jobId,false);
						notificationSender.sendSchemaChangeNotification(this.params.jobId,false,tableName,tableId.toString(),null, "Schema merge failed for table '%s'.");
						throw new IWException("Schema merge failed");
					}
                    isSchemaChanged = true;
                    NotificationSender notificationSender = new NotificationSender(this.params.jobId,true);
                    notificationSender.sendSchemaChangeNotification(this.params.jobId,true,tableName,tableId.toString(),null, "Schema merged successfully from patch for table '%s'.");
                }
                // Set on every completed CDC pass, independent of whether a patch was applied.
                isSchemaChanged = true;
            }
			else
            {
                // The non-CDC path compares and notifies only; it fetches no data and changes no
                // stored columns.
                BasicDBList colsFromSource = crawlSchema(origTableObject);
                schemaMatch = doesSchemaMatch(colsFromSource, colsFromMongo);
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("old_schema", colsFromMongo);
                map.put("new_schema", colsFromSource);
                NotificationSender notificationSender = new NotificationSender(this.params.jobId, true);
                if (!schemaMatch)
                {
                    if(isCDC) {
                        IWUtil.addColumnsToMongo(tableId, colsFromSourceMap);
                        isSchemaChanged = true;
                        notificationSender.sendSchemaChangeNotification(this.params.jobId, true, tableName, tableId.toString(), map, "Schema merge is successful for table '%s'.");
                    }else{
                        // Records in the CRAWL job summary that new columns are deferred to an
                        // incremental load job.
                        ProgressUtil.addToJobSummary(params.jobId, IWJob.JOB_TYPE.CRAWL.name(), "Schema has changed for table " + tableName + ":" + tableId + ". New columns will be fetched as part of incremental load job if the schema synchronization is enabled at a table level.");
                        notificationSender.sendSchemaChangeNotification(this.params.jobId, true, tableName, tableId.toString(), map, "Schema has changed for table '%s'. new columns will be fetched as part of incremental load job if the schema synchronization is enabled at a table level.");
                    }
                }
            }
		}
		catch (Exception ex) {
            // Every exception from the try block, including the IWExceptions thrown above after
            // their own failure notifications, ends here: a further failure notification is sent
            // and a generic IWException is thrown.
            ex.printStackTrace();
            LOGGER.error(ExceptionUtils.getFullStackTrace(ex));
            NotificationSender notificationSender = new NotificationSender(this.params.jobId,false);
            notificationSender.sendSchemaChangeNotification(this.params.jobId,false,
                    tableName,tableId.toString(),null, "Something went wrong in schema matcher for table '%s' see logs for more information");
            throw new IWException("Something went wrong in schema matcher see logs for more information");
        }

		return isSchemaChanged;
	}

	/**
	 * Crawls and compares without notifications and returns true only when the source has extra
	 * columns. Deleted or retyped columns throw inside the comparison and are wrapped with
	 * ERROR_WHILE_COMPARING_SCHEMA. As a side effect, the column-map fields are filled.
	 */
	public Boolean isSchemaChanged(ObjectId tableId
            , DBObject tableObj
            , DBObject sourcesObj
            , Map<String, String> sqoopParams,boolean isCDC
            ,String format
    ) throws IOException {
        Boolean isImportSuccess = false;
        LOGGER.info("Starting schema synchronization");
        DBObject origTableObject = store.getObjectById("tables", tableId);
        String tableName = (String) origTableObject.get("origTableName");
        BasicDBList colsFromMongo = (BasicDBList) origTableObject.get("source_columns");
        Path patchPath = new Path(IWPathUtil.getSourceTableSchemaPatchHivePath(tableId,format));
        boolean schemaMatch = false;
        try
        {
            BasicDBList colsFromSource = crawlSchema(origTableObject);
            schemaMatch = doesSchemaMatch(colsFromSource, colsFromMongo);

        }
        catch (Exception e)
        {
            throw new IWException(e, IngestionException.ERROR_WHILE_COMPARING_SCHEMA);
        }

        return !schemaMatch;

        }

	/**
	 * Hands the job's table object to SchemaMergeExecutor with half of progressFactor and returns
	 * its success flag unchanged.
	 */
	protected boolean applyPatch(DBObject tableObjFromJob) {
		SchemaMergeExecutor schemaMergeExecutor = new SchemaMergeExecutor(this.params.jobId, tableObjFromJob,
				this.progressFactor / 2,progressUtil,isEncodePartition);
		return schemaMergeExecutor.applyPatch();
	}

	/**
	 * Builds a delta query restricted to mergeColumnMap and imports only those columns into the
	 * schema patch location. It returns true only when the import succeeds and, for TPT/BCP, the
	 * conversion also succeeds. On any failure it deletes the patch directory.
	 */
	protected boolean fetchSchemaPatch(DBObject tableObjFromJob, DBObject origTableObject, ObjectId tableId, DBObject sourceObj, String tableName, HashMap<String, DBObject> mergeColumnMap) throws Exception {
		String schemaName = this.params.dbSchema;
		// IGNITE tables use their own stored schema name instead of the job-level dbSchema,
		// matching crawlSchema.
		if(this.params.databaseType.equalsIgnoreCase("IGNITE")){
			//IGNITE takes the schema name from the table's original schema
			schemaName = (String) origTableObject.get("origSchemaName");
		}

    	DBUtils dbutil = new DBUtils(this.params.databaseType);
        DBImport dbImport = dbutil.getDB(params.dbUrl, params.dbUser,
                params.dbPassword, params.driver, this.params.jobId,false, this.params.isTPTorBCP);
		// Case-insensitive ordering lets the Sqoop helpers and getSchemaDeltaQuery look up keys
		// regardless of case.
		Map<String, String> schemaDeltaParams = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        SqoopUtil.getIWSqoopParams(tableObjFromJob, false, null, origTableObject, params.driver, params.dbUrl, params.databaseType, schemaName, params.dbUser, params.dbPassword, this.params.jobId, IWJob.JOB_TYPE.CRAWL.name(),  this.params.isTPTorBCP,  0,null, schemaDeltaParams);
        String jobName = "Fetching schema patch for table :" + tableName;
        schemaDeltaParams.put("mrJobName", jobName);
        // For table "orders" this becomes "_orders" followed by the 32-character MD5 hex of
        // "Fetching schema patch for table :orders", run through removeNonAlplaNumericChars.
        schemaDeltaParams.put("className", "_"+ IWUtil.removeNonAlplaNumericChars(tableName+DigestUtils.md5Hex(jobName)));
        schemaDeltaParams.put("query",dbImport.getSchemaDeltaQuery(tableObjFromJob,schemaDeltaParams,schemaName, null,mergeColumnMap));
        // Starts non-zero so that an exception thrown by the import counts as a failure; the
        // exception is only logged.
        int retVal = 1;
        try {
            retVal = dbImport.importTableSchemaPatch(tableName, schemaName, this.params.sourceID, tableObjFromJob, schemaDeltaParams,mergeColumnMap,this.isEncodePartition);
            // Native TPT/BCP exports are converted only after a successful import, and the
            // conversion's exit code replaces retVal.
            if (this.params.isTPTorBCP && retVal == 0) {
                retVal = convertDeltaToHiveFormat(origTableObject,tableId,sourceObj);
            }
        }catch(Exception ex){
            LOGGER.error("Schema failed due to ",ex);

        }
        if(retVal !=0){
            // The directory chosen depends on isTPTorBCP, matching where the import wrote.
            String patch = IWUtil.getSchemaPatchTargetDir(tableId,this.params.isTPTorBCP);
            LOGGER.info("deleting patch directory " + patch);
            HDFSUtils.delete(patch);
            LOGGER.info("deleted patch directory " + patch);

        }
        return retVal == 0;
    }

    /**
     * Runs a TextCrawlMR job that reads the native export directory and writes the converted
     * delta, limited to the new columns in colsFromSourceMap; it returns the job's exit code,
     * where 0 means success to fetchSchemaPatch.
     */
    private int convertDeltaToHiveFormat(DBObject origTableObject,ObjectId tableId,DBObject sourceObj){
        try {
            CrawlHelper nativeCrawlHelper = null;
            // Only TERADATA and SQL Server get a native crawl helper; for any other type the
            // helper passed to TextCrawlMR is null.
            if (this.params.databaseType.equalsIgnoreCase("TERADATA")) {
                LOGGER.info("nativeCrawlHelper initialized with TPTCrawlHelper");
                nativeCrawlHelper = CrawlHelperFactory.getTPTCrawlHelper();
            } else if (this.params.databaseType.equalsIgnoreCase("SQL Server")) {
                LOGGER.info("nativeCrawlHelper initialized with BCPCrawlHelper");
                nativeCrawlHelper = CrawlHelperFactory.getBCPCrawlHelper();
            }

            // The two getSchemaPatchTargetDir calls differ only in the native flag: output goes to
            // the non-native patch directory and input comes from the native one.
            String targetDir = IWUtil.getSchemaPatchTargetDir(tableId,false);
            String inputDir = IWUtil.getSchemaPatchTargetDir(tableId,true);
            String mrJobnAME = origTableObject.get("table") + ": schema delta orc conversion";

            TextCrawlMR deltaConverMR = new TextCrawlMR(inputDir, targetDir, origTableObject, sourceObj, this.params.jobId, mrJobnAME, true, nativeCrawlHelper, true, CrawlUtils.getSchemaDeltaColumnList(origTableObject,this.colsFromSourceMap),this.isEncodePartition);
            return deltaConverMR.run(new String[]{});
        }
        catch(Exception e)
        {
            // Any failure while building or running the job is reported with
            // SCHEMA_DELTA_ORC_CONVERSION_FAILED.
            throw new IWException(IngestionException.SCHEMA_DELTA_ORC_CONVERSION_FAILED);
        }
    }

    /**
     * Runs CDCParallelMerge on the table and throws when its status is false.
     */
    protected void mergePendingCDCDeltas(DBObject tableObj) {
		CDCParallelMerge merge = new CDCParallelMerge(params,isEncodePartition);
        boolean status = merge.runMerge(tableObj, false);
        if(!status)
            throw new IWException("Merge failed!!");
	}
	
	/**
	 * Rebuilds both column-map fields from the lists before delegating, so the trimmed source map
	 * left behind belongs to this call. An empty source list throws before any map is built.
	 */
	private boolean doesSchemaMatch(BasicDBList colsFromSource, BasicDBList colsFromMongo) {
		if(isColumnsExist(colsFromSource)) {
            this.colsFromSourceMap = getColumnsMap(colsFromSource);
			this.colsFromMongoMap = getColumnsMap(colsFromMongo);
            return doesSchemaMatch(this.colsFromSourceMap, this.colsFromMongoMap);
		}
		else
			throw new IWException("Source table columns does not exist");
	}

	/**
	 * Opens a JDBC connection, reads database metadata, generates the table's JSON definition and
	 * returns its "source_columns" list in the same shape as the stored record. SQLException from
	 * generation is wrapped in IWException.
	 */
	protected BasicDBList crawlSchema(DBObject origTableObject) throws IOException, TException, URISyntaxException
    {
        DatabaseMetaData db = null;
        String tableName = (String) origTableObject.get("origTableName");
        String type = (String) origTableObject.get("type");
		String schemaName=params.dbSchema;
		if(this.params.databaseType.equalsIgnoreCase("IGNITE")){
			//IGNITE takes the schema name from the table's original schema
			schemaName = (String) origTableObject.get("origSchemaName");
		}
        // The connection is tagged with the SCHEMASYNCHRONIZATION job type, whatever job invoked
        // the crawl.
        DBConnection dbConn = new DBConnection(params.driver, params.dbUrl, params.dbUser, params.dbPassword, schemaName, this.params.jobId, IWJob.JOB_TYPE.SCHEMASYNCHRONIZATION.name());
		Connection conn = null;
        try {
			conn = dbConn.connect();
			DBCrawler dbCrawler = new DBCrawler(this.params.jobId, this.progressUtil, this.params.databaseType);
			db = dbCrawler.getDbMeta(conn);
            LOGGER.info("Got db metadata. Getting table defination ...");
            JSONObject sourceTableJSON;
			try {
				sourceTableJSON = dbCrawler.generateTableJSON(conn, schemaName, db, tableName, type,this.params.databaseType);
			} catch (SQLException e) {
				throw new IWException(e);
			}
			DBObject tableObjectFromSource = (DBObject) JSON.parse(sourceTableJSON.toJSONString());
            return (BasicDBList) tableObjectFromSource.get("source_columns");
        }
        finally
        {
            // Closing in finally releases the connection on both the normal return and every
            // exception path.
            dbConn.close();
        }
    }

	/**
	 * True for any non-empty list.
	 */
	private boolean isColumnsExist(BasicDBList columnList) {
        return !columnList.isEmpty() || columnList.size() > 0;
    }

	/**
	 * Keys each non-empty column by "origName". Columns flagged isAuditColumn,
	 * partition_key_derive_column or split_by_key_derive_column are left out, so generated columns
	 * never count as schema differences. When two entries share an origName, the later one
	 * replaces the earlier.
	 */
	protected HashMap<String, DBObject> getColumnsMap(BasicDBList columnsList)
    {
        HashMap<String, DBObject> columnsMap = new HashMap<>();

        Iterator<Object> column = columnsList.iterator();
        while(column.hasNext())
        {
            BasicDBObject col = (BasicDBObject) column.next();
            if (!col.isEmpty()) {
                String originalName = (String) col.get("origName");
                Boolean isAuditColumn = false;
                Boolean partition_key_derive_column = false;
                Boolean splitBy_key_derive_column = false;
                if (col.containsField("isAuditColumn")) {
                    isAuditColumn = (Boolean) col.get("isAuditColumn");
                }
                if (col.containsField("partition_key_derive_column")) {
                    partition_key_derive_column =(Boolean) col.get("partition_key_derive_column");
                }
                if (col.containsField("split_by_key_derive_column")) {
                    splitBy_key_derive_column =(Boolean) col.get("split_by_key_derive_column");
                }
                // Example: entries {origName:"id"} and {origName:"load_ts", isAuditColumn:true}
                // yield a map holding only "id".
                if(!isAuditColumn && !partition_key_derive_column && !splitBy_key_derive_column)
                    columnsMap.put(originalName, col);
            }
        }
        // A list whose every entry is empty or flagged throws rather than returning an empty map.
        if(columnsMap.size() > 0)
            return columnsMap;
        else
            throw new IWException("There are no source columns in this list");
    }
	
	/**
	 * Checks each stored column against the source. A stored column missing from the source
	 * throws, and so does one whose size, decimalDigits or sqlType differs. Matching columns are
	 * removed from colsFromSourceMap, which mutates the caller's map. Returns false only when
	 * source columns remain after the loop.
	 */
	protected boolean doesSchemaMatch(HashMap<String, DBObject> colsFromSourceMap
            ,HashMap<String, DBObject> colsFromMongoMap) {
		
		/*
		3 scenarios are there
		1. delete column : Original column is present in Map from Mongo but not present in Map from Source means that column might have been deleted
		2. schema change: If original column is present in both maps but size, precision or sql type does not match then schema has been changed
		3. new columns: If these two conditions does not meet then new column is introduced at source
		*/
		
		for(String colName: colsFromMongoMap.keySet())
		{	
			if (colsFromSourceMap.containsKey(colName)) {
				
				LOGGER.debug("Comparing column "+colName);
				DBObject columnFromSource = colsFromSourceMap.get(colName);
				DBObject columnFromMongo = colsFromMongoMap.get(colName);
				// These casts need the three fields to be present as integers in both maps; a
				// missing field fails on unboxing.
				int colSizeFromSource = (int)columnFromSource.get("size");
				int colSizeFromMongo = (int)columnFromMongo.get("size");
				int colPrecisionFromSource = (int)columnFromSource.get("decimalDigits");
				int colPrecisionFromMongo = (int)columnFromMongo.get("decimalDigits");
				int colSqlTypeFromSource = (int)columnFromSource.get("sqlType");
				int colSqlTypeFromMongo = (int)columnFromMongo.get("sqlType");
				if(colSizeFromSource == colSizeFromMongo &&
                        colPrecisionFromSource == colPrecisionFromMongo &&
                        colSqlTypeFromSource == colSqlTypeFromMongo)
				{
					LOGGER.debug("No changes in the column "+colName);
					// Removing matched columns is what leaves colsFromSourceMap holding only new
					// columns for the patch fetch and the MongoDB update.
					colsFromSourceMap.remove(colName);
					continue;
				}
				else
				{
					if(colSizeFromSource != colSizeFromMongo)
					{
						LOGGER.debug("Column "+colName+" colsize has been changed from "+colSizeFromSource+" to "+colSizeFromMongo);
					}
					if(colPrecisionFromSource != colPrecisionFromMongo)
					{
						LOGGER.debug("Column "+colName+" precision has been changed from "+colPrecisionFromSource+" to "+colPrecisionFromMongo);
					}
					if(colSqlTypeFromSource != colSqlTypeFromMongo)
					{
						LOGGER.debug("Column "+colName+" sql type has been changed from "+colSqlTypeFromSource+" to "+colSqlTypeFromMongo);	
					}
                    // Any attribute difference ends the comparison with an exception; nothing is
                    // returned for retyped columns.
                    throw new IWException("Data type of Column "+colName+" has been changed at source which is not supported at this point");
				}
			}
			else
			{
				LOGGER.debug("Column "+colName+" has been deleted at source");
                throw new IWException("Column "+colName+" is deleted from source and currently it is not supported");
			}
		}
		
		// Example: stored {id, name} and source {id, name, email}, all attributes equal, leave
		// {email} here, so the method records the summary note and returns false.
		if(colsFromSourceMap.size()>0) {
            ProgressUtil.addToJobSummary(params.jobId, "Identified schema changes and found some extra columns ");
            LOGGER.debug("Identified schema changes and found some extra columns ");
            return false;
		}
		return true;
	}
}
