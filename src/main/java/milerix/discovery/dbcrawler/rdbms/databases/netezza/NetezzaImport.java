/*
 * Builds Sqoop free-form queries for a Netezza source and runs the imports that write table data
 * into the Hadoop filesystem. getQuery puts together a select of ZIW audit columns and per-column
 * expressions, adds a chunk where clause for non-CDC loads, and writes a temp_cdc_watermark into
 * the table's document in the store's "tables" collection. importTable prepares the target
 * directory, wraps the query found in params for the CDC sync types and passes it to runSqoop,
 * which turns the connection fields and params into a Sqoop argument array for
 * IWDataTransfer.runImport. getSchemaDeltaQuery builds the select for a schema change, and
 * importTableSchemaPatch runs a query from params into the schema-patch directory. All runs share
 * the connection fields set in the constructor and the Hadoop configuration.
 */
package milerix.discovery.dbcrawler.rdbms.databases.netezza;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.dbcrawler.rdbms.utils.DBImport;
import milerix.discovery.dbcrawler.rdbms.utils.DBUtils;
import milerix.discovery.dbcrawler.rdbms.utils.IWDataTransfer;
import milerix.discovery.sqoop.SqoopUtil;
import milerix.discovery.utils.CrawlUtils;
import milerix.discovery.utils.QueryUtils;
import milerix.discovery.utils.TaskListExecutor;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.ExceptionHandling.IngestionException;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.model.RDBMSMappings;
import milerix.tools.mongodb.store;
import milerix.tools.utils.Chunk;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;
import milerix.tools.utils.IngestionFileSystemUtil;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.bson.types.ObjectId;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Netezza flavour of DBImport: identifiers are wrapped in double quotes, and dates use Netezza
 * casts such as "as datetime" and to_char.
 */
public class NetezzaImport extends DBImport {
	private static final Logger LOGGER = LoggerFactory.getLogger(
			NetezzaImport.class.getName());
	
	/**
	 * Read once in the constructor and handed to every IWDataTransfer.runImport call made by
	 * runSqoop.
	 */
	private Configuration conf;
	

	/**
	 * The url is kept in both url and jdbc_str, and runSqoop passes jdbc_str to --connect. dbUser
	 * and dbPassword become id and pw for --username and --password. isCDC also decides whether
	 * getQuery adds a chunk where clause and whether runSqoop adds processor arguments.
	 */
	public NetezzaImport(String url, String dbUser, String dbPassword,
			String driver, String jobId, boolean isCDC, boolean isTPTorBCP) {
		this.url = url;
		this.driver = driver;
		this.id = dbUser;
		this.pw = dbPassword;
		this.jdbc_str = url;
		this.jobId = jobId;
		this.isCDC = isCDC;
		this.isTPTorBCP = isTPTorBCP;
		this.conf=IngestionFileSystemUtil.getConf();
	}

	
	
	
	/*
	 * This function is used to import table using sqoop. 
	 * It creates the base table directory if missing, otherwise deletes the existing target directory,
	 * and handles the scenario for incremental import
	 */
	@Override
	public int importTable(String aTableName, String schema, String sourceId,
			DBObject tableObjectFromJob, Map<String, String> params,
			boolean isAppend, String targetDir, String cdcUpdatesDIR,
			boolean isSchemaChanged, boolean isEncodePartition, String loadTime) throws IOException {
		// The table id is handled as a hex string here and turned back into an ObjectId for the
		// path lookup and the metadata lookup.
		String tableId = tableObjectFromJob.get("_id").toString();
		String baseTableDir = IWPathUtil.getSourceTableBasePath(new ObjectId(tableId));
		boolean insertEnabled =false;
		boolean updateEnabled =false;
		
        // If the base table directory does not exist it is created and there is no old target to
        // clear. Otherwise an existing target directory is deleted recursively, so Sqoop starts
        // with an empty target. If no FileSystem is returned, no directory work is done.
        FileSystem fs = IngestionFileSystemUtil.getFileSystem(baseTableDir);
    	Path targetPath = new Path(targetDir);
    	Path baseTablePath = new Path(baseTableDir);
        if(fs != null){
        	if (!fs.exists(baseTablePath)) {
        		fs.mkdirs(baseTablePath);
            }else {
            	if (fs.exists(targetPath)) {
            		fs.delete(targetPath, true);
                }
            }
        }
        String query = params.get("query");
        ObjectId tableIdObject = new ObjectId(tableId);
        DBObject tableObj = store.getObjectById("tables", tableIdObject);
        DBObject confObj = (DBObject)tableObjectFromJob.get("ingestion_configuration");
        // In CDC mode equalsIgnoreCase is called on sync_type directly, so the job's
        // ingestion_configuration must define it.
        String syncType = (String)confObj.get("sync_type");
        // Defaults to empty so that handleUnsupportedType can append name=type pairs to it.
        String mapColumns = params.get("mapcolumns");
        if(mapColumns == null){
        	mapColumns = "";
        }
		if(isCDC){
        	String queryBasedInsertQuery = null;
        	String queryBasedUpdateQuery = null;
			String insertCDCQuery = null;
			String updateCDCQuery = null;
        	int cdcStatus = 1;
        	// Both sync types wrap the incoming query as "select * from ( " + query + "from ( " +
        	// cdcInsertWhereClause + ")ziw_cdc_temp1)ziw_cdc_temp2 )IW_NETEZZA_TABLE". There is
        	// one Sqoop run into targetDir and no separate update run.
        	if(syncType.equalsIgnoreCase("cdc-timestamp-column")||syncType.equalsIgnoreCase("cdc-batch-id")){
        		query = "select * from ( "	+ query;
    			query = query + "from ( ";
    			String singleQuery = params.get("cdcInsertWhereClause");
    			query = query + singleQuery;
				query = query + ")"+"ziw_cdc_temp1"+")ziw_cdc_temp2" + " )"+ "IW_NETEZZA_TABLE";
				query = CrawlUtils.getWhereClauseAddedQueryForSqoop(query,params);
				LOGGER.debug("CDCQuery: " +query);
				return runSqoop(tableId, params, targetDir, query, mapColumns, isEncodePartition);
    		}
        	
        	else if(syncType.equalsIgnoreCase("cdc-query")){

    			// Each flag is false when its key is missing from the ingestion configuration. If
    			// both stay false, no Sqoop run happens and the method returns the initial status
    			// of 1.
    			if (confObj.containsField("query_insert_enabled")) {
    				insertEnabled = (boolean) confObj.get("query_insert_enabled");
    			}
    			if (confObj.containsField("query_update_enabled")) {
    				updateEnabled = (boolean) confObj.get("query_update_enabled");
    			}

    			if(insertEnabled){
    				query = 	"select * from (";
	    			queryBasedInsertQuery = params.get("cdcInsertWhereClause"); 
	    			// After a schema change the insert clause from params is replaced by one
	    			// generated from the stored table for mode "insert" and loadTime.
	    			if(isSchemaChanged)
	    				queryBasedInsertQuery = QueryUtils.getNetezzaIncrementalCDCQuery(tableObj, tableObj, schema, "insert", loadTime);
	    			insertCDCQuery = query +  queryBasedInsertQuery + ") IW_NETEZZA_TABLE";
	    			insertCDCQuery = CrawlUtils.getWhereClauseAddedQueryForSqoop(insertCDCQuery,params);
	    			LOGGER.debug("CDCQuery: " +insertCDCQuery);
    			}
        		if(updateEnabled){
    				query = 	"select * from (";
    				queryBasedUpdateQuery = params.get("cdcUpdateWhereClause");      		
    				if(isSchemaChanged)
    					queryBasedUpdateQuery = QueryUtils.getNetezzaIncrementalCDCQuery(tableObj, tableObj, schema, "update", loadTime);
    				// Same wrapping as the insert query, but the clause comes from
    				// cdcUpdateWhereClause (or mode "update") and the alias is written with "as".
    				updateCDCQuery = query +  queryBasedUpdateQuery + ") as IW_NETEZZA_TABLE" ;
    				updateCDCQuery = CrawlUtils.getWhereClauseAddedQueryForSqoop(updateCDCQuery,params);
    				LOGGER.debug("CDCQuery: " +updateCDCQuery);
        		}

    			if(insertEnabled && updateEnabled){
    		    	// Each parallel run gets its own copy of params. Without the copies both runs
    		    	// would share one map, and the renamed job and class names below would
    		    	// overwrite each other. With mrJobName "job1", the insert run gets
    		    	// "job1:Inserts" and the update run gets "job1:Updates". className gets the
    		    	// suffix "_inserts" or "_updates".
    		    	final HashMap<String, String> cloneMap = new HashMap<String, String>(params);
    		    	final HashMap<String, String> paramsMap = new HashMap<String, String>(params);
    		    	final String tabId = tableId;
    		    	// insertCDCQuery, updateCDCQuery and mapColumns are reassigned earlier, so the
    		    	// anonymous Callables cannot capture them directly. These final copies are
    		    	// what the Callables use.
    		    	final String insertQuery = insertCDCQuery ;
    		    	final String updateQuery = updateCDCQuery;
    		    	final String tarDir = targetDir;
    		    	final String updatesDir = cdcUpdatesDIR;		
    		    	final String mapCols = mapColumns;
    	    		String jobName = paramsMap.get("mrJobName");
    	      		paramsMap.put("mrJobName", jobName+":Inserts");
    	      		cloneMap.put("mrJobName", jobName+":Updates");
    	      		
    	    		String className = paramsMap.get("className");
    	    		paramsMap.put("className", className + "_inserts");
    	    		cloneMap.put("className", className + "_updates");
    	      		List<FutureTask<Integer>> taskList = new ArrayList <FutureTask<Integer>>();
    	     			FutureTask<Integer> futureTask_1 = new FutureTask<Integer>(new Callable < Integer > () {		    			
    		    			@Override
    		    			public Integer call() throws IOException {		    				
    		    				return runSqoop(tabId, paramsMap, tarDir, insertQuery, mapCols, isEncodePartition); 	    				
    						}
    					});
    	    			taskList.add(futureTask_1);           			
    					FutureTask<Integer> futureTask_2 = new FutureTask<Integer>(new Callable < Integer > () {		    			
    		    			@Override
    		    			public Integer call() throws IOException {	    				
    							// Updates are written to cdcUpdatesDIR while inserts go to
    							// targetDir, so the two concurrent imports never share a target
    							// directory.
    							return runSqoop(tabId, cloneMap, updatesDir, updateQuery, mapCols, isEncodePartition); 	    				
    		    			}
    					});
    					taskList.add(futureTask_2);           			
    					TaskListExecutor te = new TaskListExecutor(); 
        				// The status returned by the executor for the two tasks replaces the
        				// default of 1.
        				cdcStatus = te.executor(taskList, 2);		
        			}		    			
        			else if(insertEnabled){				
        				// When only one of insert or update is enabled, a single run uses the
        				// original params and writes into targetDir.
        				cdcStatus = runSqoop(tableId, params, targetDir, insertCDCQuery, mapColumns, isEncodePartition);			
        			}		    			
        			else if(updateEnabled){				
        				cdcStatus = runSqoop(tableId, params, targetDir, updateCDCQuery, mapColumns, isEncodePartition);			
        			}
        		return cdcStatus;
        	} 
       	}
		
        // Non-CDC loads, and CDC sync types not handled above, run the query from params
        // unchanged.
        return runSqoop(tableId, params, targetDir, query, mapColumns, isEncodePartition);          
					
	}
    
	/**
	 * Builds the Sqoop command line in a fixed order: connection and credentials, the query, the
	 * fetch size, the target and directory arguments, Snappy compression, split-by, and then the
	 * --iw-* options. It returns the int status from IWDataTransfer.runImport.
	 */
	public int runSqoop(String tableId, Map<String, String> params, String targetDir, 
			String query, String mapColumns, boolean isEncodePartition){
		// Adds name=javaType pairs taken from the stored column metadata.
		// IWUtil.clearNonUsedMappedColumns later filters these pairs against the query.
		mapColumns = handleUnsupportedType(mapColumns, tableId);
		List<String> arguments = new ArrayList<String>();
		arguments.add("--connect");
		arguments.add(jdbc_str);
		arguments.add("--driver");
		arguments.add(driver);
		arguments.add("--username");
		arguments.add(id);
		arguments.add("--password");
		arguments.add(pw);
		arguments.add("--query");
		arguments.add(query);
		arguments.add("--fetch-size");
		// Read per table from the job object, with a default of 1000 rows when fetch_size is not
		// set.
		int fetchSize =  IngestionConfig.getIntFromTable(IngestionGlobalParams.getJobObject(),
				tableId, "fetch_size", 1000);
		arguments.add(fetchSize + "");
		arguments.add("--target-dir");
		arguments.add(targetDir);	
		SqoopUtil.setSqoopDirectoryArguments(arguments);
		arguments.add("--compress");
		arguments.add("--compression-codec");
		arguments.add("org.apache.hadoop.io.compress.SnappyCodec");
		
		IWUtil.setSplitBy(params, arguments);
		
		arguments.add("--iw-import");
		// Natural key, primary partition and regex-derived options are added only when their keys
		// are present in params.
		if(params.containsKey("iw_naturalKeyColNames")){
	        arguments.add("--iw-natural-key-cols");
			arguments.add(params.get("iw_naturalKeyColNames"));
		}
		if(params.containsKey("iw_partition")){
	        arguments.add("--iw-primary-partition-key");
			arguments.add(params.get("iw_partition"));
		}
		if(params.containsKey("regex_derived_columns")){
			arguments.add("--iw-regex-derived-columns");
			arguments.add(params.get("regex_derived_columns"));
		}
		
		// The reducer, secondary-partition, natural-key-name and job-id values are read without
		// checking that the key exists.
		arguments.add("--iw-reducers");
		arguments.add(params.get("iw_noReducers"));
        arguments.add("--iw-secondary-partitions");
		arguments.add(params.get("iw_secPartitions"));
        arguments.add("--iw-natural-key-name");
        arguments.add(params.get("iw_naturalKey"));
        arguments.add("--iw-jobId");		
		arguments.add(params.get("iw_jobId"));		
        if(isCDC){
			arguments.add("--iw-record-processor");
			// In CDC mode the processor class names are looked up in params under keys spelled
			// exactly like the Sqoop option names.
			arguments.add(params.get("--iw-record-processor"));        	
			arguments.add("--iw-path-processor");
			arguments.add(params.get("--iw-path-processor"));			
        }

		arguments.add("--mapreduce-job-name");		
		// Taken from params, which is why importTable's parallel branch gives each run its own map
		// with its own job and class names.
		arguments.add(params.get("mrJobName"));	
		arguments.add("--class-name");		
		arguments.add(params.get("className")); 
		arguments.add("--iw-tableId");
		arguments.add(tableId);	
		arguments.add("--iw-encode-primary-partition");
		arguments.add(String.valueOf(isEncodePartition));
		if(!StringUtils.isEmpty(mapColumns)){
			LOGGER.info("mapcolumns before : " + mapColumns);
			// Pairs for columns that are not used in the query are dropped, with the double quote
			// given as the identifier quote. The option is added only if something is left after
			// trimming.
			mapColumns = IWUtil.clearNonUsedMappedColumns(query, mapColumns, "\"");
			LOGGER.info("mapcolumns after : " + mapColumns);
			if(!StringUtils.isEmpty(mapColumns.trim())){
		         arguments.add("--map-column-java");
		         arguments.add(mapColumns);
			}
		}
		
		// A per-table flag, false by default, that adds the bare --iw-store-dsplit-data switch.
		boolean storeDSplitData = IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(),
				tableId, "STORE_DSPLIT_DATA", false);
		if (storeDSplitData)
			arguments.add("--iw-store-dsplit-data");
        
        String[] options = new String[arguments.size()];
        arguments.toArray(options);
        return IWDataTransfer.runImport(this.jobId, options, conf);
	}	
	
	/**
	 * Reads source_columns from the stored table and skips empty entries and entries without a
	 * type. Each column that has a javaType and whose isJavaTypeGenerated flag is false (a missing
	 * flag reads as false) adds its modified name. For example, "A=String" plus column B with
	 * javaType Long gives "A=String,B=Long". An existing entry for the same column is not checked,
	 * so a second pair can be appended.
	 */
	private String handleUnsupportedType(String mapColumns,String tableId) {
		ObjectId tableIdObject = new ObjectId(tableId);
        DBObject tableObj = store.getObjectById("tables", tableIdObject);
        new RDBMSMappings("Netezza");
        BasicDBList columnList = (BasicDBList) tableObj.get("source_columns");
		Iterator<Object> column = columnList.iterator();
			while (column.hasNext()) {
				BasicDBObject col = (BasicDBObject) column.next();
				if (col.isEmpty()) {
					continue;
				}
				
				String originalName = (String) col.get("origName");
				String modifiedName = (String) col.get("name");
				String coltype = (String) col.get("type");
				
				if(StringUtils.isEmpty(coltype)){
					continue;
				}
				String javaType = col.getString("javaType");
				if(!StringUtils.isEmpty(javaType) && ! col.getBoolean("isJavaTypeGenerated")){	
					LOGGER.info("Found unsupported type "+coltype +" trying to cast it to "+javaType +" disclaimer value might be null for this column");
					if(StringUtils.isEmpty(mapColumns)){
						mapColumns = modifiedName + "=" + javaType;
					}else{
						mapColumns = mapColumns + "," + modifiedName + "=" + javaType;
					}
				}
			}
		return mapColumns;
	}
	
	/**
	 * Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss form and throws IllegalArgumentException
	 * otherwise. The table is reloaded and the whole document is written back, matched on _id,
	 * with temp_cdc_watermark set.
	 */
	private void addLastIngestedWatermark(DBObject tableObjectFromJob, String timeStampString) {
		store metadatastore = new store("");
 		DBObject searchObj = new BasicDBObject();
 		searchObj.put("_id", tableObjectFromJob.get("_id"));
		Date targetEndDate = Timestamp.valueOf(timeStampString);
		DBObject modifiedtableObj = store.getObjectById("tables", (ObjectId)tableObjectFromJob.get("_id"));
		modifiedtableObj.put("temp_cdc_watermark", targetEndDate);
 	    metadatastore.update("tables", modifiedtableObj, searchObj);

	}
	
	@Override
	public String getPathProcessor(String syncType, boolean isTPTorBCP) {
		// The same path processor is returned for every sync type and every TPT/BCP setting.
		return "milerix.tools.mrcommons.CDCCatOnePathProcessor";
	}
	
	@Override
	public String getRecordProcessor(String syncType, boolean isTPTorBCP) {
        // The comparisons below use equals, so they are case-sensitive. A sync type with other
        // casing falls through and returns null, even though importTable compares ignoring case.
        if ((syncType == null) || (syncType.equals(""))) {
        	return null;
        } else if (syncType.equals("cdc-timestamp-column")) {
        	// Only the timestamp-column sync type has a separate processor for TPT/BCP loads.
        	if (isTPTorBCP)
        		return "milerix.tools.cdc.HiveStructCDCRecordProcessor";
        	else
        		return "milerix.tools.cdc.CDCRecordProcessor";
        } else if (syncType.equals("cdc-query"))	
        	return "milerix.tools.mrcommons.IWFullLoadRecordProcessor";
         else if (syncType.equals("cdc-batch-id")){
        	return "milerix.tools.mrcommons.IWFullLoadRecordProcessor";
        }
        return null;
	}
	
	/*
	 * This function creates the ZIWcolumns required and returns the generated for which should be used in sqoop
	 * SELECT 'predefined value' as ZIWxx, columns....
	 */
	@Override
	public String getQuery(DBObject tableObjectFromJob,
			Map<String, String> sqoopParams, String dbSchema, Chunk chunk, String loadTime) {
		DBObject confObj = (DBObject)tableObjectFromJob.get("ingestion_configuration");
        String syncType = (String)confObj.get("sync_type");
		// The query starts as "select * from ( select". Later parts must close this parenthesis
		// with the FROM added for non-CDC loads, or with the wrapping in importTable for CDC
		// loads.
		String query = "select * from (";

		query = query + " select";
		String mapColumns = "";
		String currTime = IWUtil.getLocalTimeStamp();
		try {
			String startDateString = null, startTimestampString = null;
			SimpleDateFormat iwDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// dateString and timeStampString end up as the same full date-time text, and the SQL
			// cast to date drops the time. If currTime does not match the pattern, parse throws,
			// and the catch below turns that into an IWException.
			String dateString = iwDateTimeFormat.format(iwDateTimeFormat.parse(currTime));	
			String timeStampString = iwDateTimeFormat.format(iwDateTimeFormat.parse(currTime));
			String tableName = DBUtils.getTableName(tableObjectFromJob, dbSchema);
			// The watermark is written on every call that gets this far, before the sync type is
			// examined.
			addLastIngestedWatermark(tableObjectFromJob, timeStampString);
			// The table is read again after the watermark write, so this copy already contains
			// temp_cdc_watermark.
			DBObject origtableObjFromMongo = store.getObjectById("tables", (ObjectId)tableObjectFromJob.get("_id"));
			
			if((syncType!=null && !syncType.equals("")) ){
				// The source start values become casts of the insert timestamp column. The update
				// column is used only when no insert column is configured. Both names are first
				// mapped to their original source names.
				if(syncType.equalsIgnoreCase("cdc-timestamp-column")){

					String ingestTimestamp = (String) confObj.get("timestamp_column_insert");
					ingestTimestamp = QueryUtils.getOriginalColumnName(origtableObjFromMongo, ingestTimestamp);
					String updateTimestamp = (String) confObj.get("timestamp_column_update");
					updateTimestamp = QueryUtils.getOriginalColumnName(origtableObjFromMongo, updateTimestamp);
					if((ingestTimestamp!=null && !ingestTimestamp.isEmpty()) && 
							(updateTimestamp!=null && !updateTimestamp.isEmpty()))
					{
						startDateString = " cast(\""+ ingestTimestamp +"\" as date)";
						startTimestampString = " cast(\"" + ingestTimestamp + "\" as datetime) ";
					}else
					if(ingestTimestamp!=null && !ingestTimestamp.isEmpty()){
						startDateString = " cast(\""+ ingestTimestamp +"\" as date)";
						startTimestampString = " cast(\"" + ingestTimestamp + "\" as datetime) ";
					}else
					if(updateTimestamp!=null && !updateTimestamp.isEmpty()){
						startDateString = " cast(\""+ updateTimestamp +"\" as date)";
						startTimestampString = " cast(\"" + updateTimestamp + "\" as datetime) ";
					}					
				}else if(syncType.equalsIgnoreCase("cdc-query")){
					// cdc-query replaces the whole query with a fully qualified select over the
					// audit join, aliased ZIW_TEMP1. It also skips the audit-column loop and the
					// FROM added further down.
					String innerQuery = getInnerQuery(dbSchema, loadTime, tableName, origtableObjFromMongo, confObj);					
					query = QueryUtils.getNetezzaFullyQualifiedQuery(origtableObjFromMongo, origtableObjFromMongo, "full-load", null) + " from (" + innerQuery;
					query = query + ") as ZIW_TEMP1";

				} else {
					// For other sync types the client-side time is cast as the start values.
					// getAppropriateAuditColumnConstruct replaces these with database time unless
					// this is a CDC load.
					startDateString = "cast('" + dateString +"' as date) ";
					startTimestampString = "cast('" + timeStampString + "' as datetime) ";
				}
				if(!syncType.equals("cdc-query")){
					// The audit columns follow "select" directly, so every column expression added
					// after them starts with a comma.
					query = getAppropriateAuditColumnConstruct(syncType, query, startDateString, startTimestampString, dateString, timeStampString);
					DBObject tableObjFromMongo = store.getObjectById("tables", (ObjectId)tableObjectFromJob.get("_id"));
					BasicDBList columnList = (BasicDBList) tableObjFromMongo.get("source_columns");
					CrawlUtils.addDerivedSplitColumnIfNeeded(tableObjectFromJob, tableObjFromMongo, columnList, this.jobId);
					Iterator<Object> column = columnList.iterator();
					while (column.hasNext()) {
						BasicDBObject col = (BasicDBObject) column.next();
						if (!QueryUtils.shouldColumnBeAddedToQuery(col)) {
							continue;
						}

						String originalName = (String) col.get("origName");
						String modifiedName = (String) col.get("name");
						String coltype = (String) col.get("type");
						String javaType = null;
						if(col.containsKey("javaType")){
							javaType = (String) col.get("javaType");
						}
						Boolean isDateTime = (Boolean) col.get("isDateTime");
						String format = null;
						Boolean splitBy_key_derive_column = false;
						Boolean isAuditColumnSplit = false;
						String splitByformat=null;
						if(col.containsField("split_by_key_derive_column")){
							splitBy_key_derive_column = (Boolean)col.get("split_by_key_derive_column");
							if(col.containsField("isAuditColumn"))
								isAuditColumnSplit = (Boolean)col.get("isAuditColumn");
							splitByformat = (String)col.get("date_format");
						}
						// A derived split column is built from its parent as an integer. For
						// example, parent "ORDER_DT", format YYYYMM and name order_month give
						// ,CAST(TO_CHAR("ORDER_DT", 'YYYYMM') as INT) as "ORDER_MONTH". A split
						// derived from an audit column is rejected.
						if(splitByformat!=null && splitBy_key_derive_column){
							if(isAuditColumnSplit) {
								throw new IWException("Audit column split is not supported");
							}
							String parent_column = (String) col.get("parent_col");
							query = query + ",CAST(TO_CHAR(\"" + parent_column + "\", '" + splitByformat + "') as INT) as \""+ modifiedName.toUpperCase() + "\"";
						} else if (coltype.equalsIgnoreCase("TIME WITH TIME ZONE") || coltype.equalsIgnoreCase("TIMETZ")) {
							ObjectId tableId = (ObjectId) tableObjectFromJob.get("_id");
							query = processTimestampWithTimezone(query, originalName, modifiedName, tableId.toHexString());
						} 
						else if(coltype.equalsIgnoreCase("INTERVAL") && StringUtils.isNotEmpty(javaType)){
							if(javaType.equalsIgnoreCase("Long")){
								// Turns the interval into microseconds by taking the epoch seconds
								// minus the seconds field, times one million, plus the
								// microseconds field. With epoch 62.5, seconds 2.5 and
								// microseconds 2500000, this gives 60*1000*1000+2500000 =
								// 62500000.
								query = query + ",(((extract(epoch from \"" + originalName + "\")-extract(seconds from \"" + originalName + "\"))*1000*1000)+extract(microseconds from \"" + originalName + "\")) as \"" + modifiedName + "\" ";
							} else {
								query = query + ",\"" + originalName + "\" as \"" + modifiedName + "\" ";
							}
						}
						else {
							query = query + ",\"" + originalName + "\" as \"" + modifiedName + "\" ";							
						}
					}						
				}
				// Only non-CDC loads get a chunk where clause and a FROM. A CDC query therefore
				// ends at the column list, the shape that importTable's timestamp and batch-id
				// branch completes with its own FROM and closing parentheses.
				if(!isCDC && !StringUtils.isEmpty(syncType)){
					sqoopParams.put("chunkWhereClause", getChunkWhereClause(chunk, syncType, loadTime, origtableObjFromMongo,sqoopParams));
					if(!syncType.equalsIgnoreCase("cdc-query")){
						// Closes the parenthesis opened by "select * from (" and aliases the
						// derived table with the table name. The chunk condition appended next can
						// then refer to audit aliases such as ZIW_SOURCE_START_TIMESTAMP.
						query = query + " from \"" + dbSchema + "\".\""+ tableName + "\" ) \"" + tableName +"\""				;
						CrawlUtils.addMapColumns(sqoopParams,mapColumns);
					}
					query = CrawlUtils.getWhereClauseAddedQueryForSqoop(query,sqoopParams);
				}
				LOGGER.info("Query : " + query);
			}
		} 
		catch (Exception e)	{
			// Every failure above, including the audit-split IWException and date parse errors, is
			// rethrown as one IWException with the root cause message and ERROR_GENERATING_QUERY.
			throw new IWException(ExceptionUtils.getRootCauseMessage(e), IngestionException.ERROR_GENERATING_QUERY);
		}

		ObjectId tableId = (ObjectId)tableObjectFromJob.get("_id");
		// extract_row_limit defaults to 0, which adds nothing. A value of 500 appends " limit 500"
		// at the very end of the query, after any where clause already added.
		int sqoopLimit =  IngestionConfig.getIntFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(),
				"extract_row_limit", 0);

		if (sqoopLimit > 0)
			query = query + " limit " + sqoopLimit;
		return query;
	}

	
	private String processTimestampWithTimezone(String query,
			String originalName, String modifiedName, String tableId) {
		 // The time zone is read per table from iw_target_timezone, with "gmt" as the default. The
		 // result is ,"col" at time zone 'gmt' as "name".
		 String targetTimezone  = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId, 
				 "iw_target_timezone", "gmt");
		 query = query + ",\"" + originalName + "\" at time zone '" + targetTimezone + "' as \"" + modifiedName +"\" ";
		return query;
	}
	
	/*
	 * Appends the ZIW audit columns to the query; non-CDC loads of other sync types
	 * take the source start date and timestamp from the current date and time.
	 */
	private String getAppropriateAuditColumnConstruct(String syncType, String query, String startDateString,String startTimestampString, String dateString, String timeStampString) {
		// Here "current" means the database's current_date and current_timestamp, while the target
		// start columns always use the client-side time strings. For CDC loads, and for the
		// excluded sync types, the start strings passed in are kept.
		if(!isCDC && !StringUtils.isEmpty(syncType) && !syncType.equalsIgnoreCase("cdc-timestamp-column") 
				&& !syncType.equalsIgnoreCase("cdc-batch-id") && !syncType.equalsIgnoreCase("cdc-query")){
			startDateString =  " to_date(current_date,'YYYY-MM-DD') ";
			startTimestampString =  " to_timestamp(current_timestamp,'YYYY-MM-DD HH24:MI:SS') ";
		}
		query = getAuditColumnQualifiedConstruct(startDateString, startTimestampString, query, dateString, timeStampString);
        return query;
	}

	
	private String getAuditColumnQualifiedConstruct(String startDateString,
			String startTimestampString, String query, String dateString,String timeStampString) {
		// Emits twelve audit columns in a fixed order. The row id, active, deleted and status
		// values are string literals. The target start columns come from the client time, and all
		// four end columns come from the IWConstants end date and timestamp.
		return query + " 'null' as " + "ZIW_ROW_ID"
		+ "," + startDateString + " as " + "ZIW_SOURCE_START_DATE"
		+ "," + startTimestampString + " as " + "ZIW_SOURCE_START_TIMESTAMP"
		+ ", cast('" + timeStampString + "' as datetime) as " + "ZIW_TARGET_START_TIMESTAMP"
		+ ", cast('" + dateString  + "' as date)  as " + "ZIW_TARGET_START_DATE"
		+ ",cast('" + IWConstants.END_DATE_STRING + "' as date) as " +  "ZIW_SOURCE_END_DATE"
		+ ",cast('" + IWConstants.END_TIMESTAMP_STRING + "' as datetime) as " +  "ZIW_SOURCE_END_TIMESTAMP"
		+ ",cast('" + IWConstants.END_DATE_STRING + "' as date) as " +  "ZIW_TARGET_END_DATE"
		+ ",cast('" + IWConstants.END_TIMESTAMP_STRING + "' as datetime) as " +  "ZIW_TARGET_END_TIMESTAMP"
		+ ",'true' as "  + "ZIW_ACTIVE"
		+ ",'false' as "  + "ZIW_IS_DELETED"
		+ ",'I' as " + "ZIW_STATUS_FLAG";
		
	}

	/*
	 * Builds the query for a schema change: key, partition, split-by and regex parent columns
	 * of the existing table plus the newly added source columns.
	 */
	@Override
	public String getSchemaDeltaQuery(DBObject tableObjectFromJob,
			Map<String, String> sqoopParams, String dbSchema, Chunk chunk, 
			HashMap<String, DBObject> newColumns) {
		// Only ZIW_ROW_ID is added as an audit column here. None of the date or flag columns that
		// getQuery adds appear.
		StringBuilder query = new StringBuilder("select * from(" +
				"select " + " 'null' as " + "ZIW_ROW_ID");
		DBObject origtableObjFromMongo = store.getObjectById("tables", (ObjectId)tableObjectFromJob.get("_id"));
		String tableName = DBUtils.getTableName(origtableObjFromMongo,dbSchema);
		// The natural key, partition key and split key come from the job's table object, while the
		// column list comes from the stored table.
		List<String> naturalKeyComponents = IWUtil.naturalKeyFromTable(tableObjectFromJob);
		List<String> partitionKeyComponents = IWUtil.partitionKey(tableObjectFromJob);
		String splitKey = QueryUtils.getSplitByKey(tableObjectFromJob);
		BasicDBList columnList = (BasicDBList)origtableObjFromMongo.get("source_columns");
		String regexJsonString = null;
		if(sqoopParams.containsKey("regex_derived_columns")){
			regexJsonString = sqoopParams.get("regex_derived_columns");
		}
		JSONArray regexDerivedColumns = new JSONArray();
		try {
		      // An empty or missing regex_derived_columns value leaves the array empty. Text that
		      // is not valid JSON becomes an IllegalArgumentException that includes the text.
		      if ((regexJsonString != null) && (!regexJsonString.isEmpty()))
		        regexDerivedColumns = (JSONArray)new JSONParser().parse(regexJsonString);
		} catch (ParseException pe) {
			throw new IllegalArgumentException(
					"cannot parse : " + regexJsonString, pe);
		}	
		DBObject tableObjectFromMongo = store.getObjectById("tables", (ObjectId)tableObjectFromJob.get("_id"));
		CrawlUtils.addDerivedSplitColumnIfNeeded(tableObjectFromJob, tableObjectFromMongo, columnList, jobId);
		Iterator<Object> column = columnList.iterator();
		while (column.hasNext())
		{
			BasicDBObject col = (BasicDBObject) column.next();
			if (!QueryUtils.shouldColumnBeAddedToQuery(col)) {
				continue;
			}
			String originalName = (String) col.get("origName");
			String modifiedName = (String) col.get("name");
			boolean columnAdded = false;
			// A column matches a key list by either its modified name or its original name.
			// Natural key columns are always added.
			if((!naturalKeyComponents.isEmpty()) && ((naturalKeyComponents.contains(modifiedName)) 
					|| (naturalKeyComponents.contains(originalName)))){
            	query.append(",\"" + originalName + "\" as \"" + modifiedName + "\" ");
            	columnAdded = true;
            }
			int lengthBeforeSplit = query.length();
            // Partition columns are added unless they are derived partition columns or audit
            // columns.
            if(!CollectionUtils.isEmpty(partitionKeyComponents) && !columnAdded && 
            		((partitionKeyComponents.contains(modifiedName)) || (partitionKeyComponents.contains(originalName)))
            		&& !col.containsField("partition_key_derive_column") && !col.containsField("isAuditColumn")){
            	query.append(",\"" + originalName + "\" as \"" + modifiedName + "\" ");
            	columnAdded = true;
            }
            else if(CollectionUtils.isEmpty(partitionKeyComponents) && !columnAdded){
            	query =  new StringBuilder().append(addSplitByKeyToSchemaDeltaQuery(query.toString(),splitKey, col, originalName, modifiedName));
            	
	        }else if (!StringUtils.isEmpty(splitKey) &&
	        		!CollectionUtils.isEmpty(partitionKeyComponents) &&
	        		!IWUtil.containsIgnoreCase(partitionKeyComponents, splitKey) && 
	        		!columnAdded){
	        	query =  new StringBuilder().append(addSplitByKeyToSchemaDeltaQuery(query.toString(),splitKey, col, originalName, modifiedName));
	        	
	        }
			// The helper returns a string, not a flag, so the growth in length shows whether it
			// added the column. This keeps a regex parent column from being added a second time.
			columnAdded = columnAdded || query.length() > lengthBeforeSplit;
			for(int i=0;i<regexDerivedColumns.size();i++){
            	JSONObject jsonObject = (JSONObject) regexDerivedColumns.get(i);
            	String parent_col_name = jsonObject.get("parent_col").toString();
            	// Regex parents are matched against the modified name only, and each column is
            	// added at most once because of the break.
            	if(parent_col_name.equals(col.get("name")) && !columnAdded){
            		query.append( ",\"" + originalName + "\" as \"" + modifiedName + "\" ");
            		break;
            	}
            }
		}		
		// New columns follow the existing ones in HashMap key order, which is not defined. Here
		// the time zone conversion covers TIMESTAMP WITH TIME ZONE and TIME WITH TIME ZONE, while
		// getQuery checks TIME WITH TIME ZONE and TIMETZ.
		for (String colName : newColumns.keySet()) {
			DBObject newColumnFromSource = newColumns.get(colName);
			String originalName = (String) newColumnFromSource.get("origName");
			String modifiedName = (String) newColumnFromSource.get("name");
			String coltype = (String) newColumnFromSource.get("type");
			String javaType = null;
			if(newColumnFromSource.containsKey("javaType")){
				javaType = (String) newColumnFromSource.get("javaType");
			}

			if (coltype.equalsIgnoreCase("TIMESTAMP WITH TIME ZONE") || coltype.equalsIgnoreCase("TIME WITH TIME ZONE") ) {
				ObjectId tableId = (ObjectId) origtableObjFromMongo.get("_id");
				String targetTimezone  = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toHexString(), 
						"iw_target_timezone", "gmt");
				query.append(",\"" + originalName + "\" at time zone '" + targetTimezone + "' as \"" + modifiedName + "\" ");
			}
			else if(coltype.equalsIgnoreCase("INTERVAL") && org.apache.commons.lang.StringUtils.isNotEmpty(javaType)){
				if(javaType.equalsIgnoreCase("Long")){
					query.append(",(((extract(epoch from \"" + originalName + "\")-extract(seconds from \"" + originalName + "\"))*1000*1000)+extract(microseconds from \"" + originalName + "\")) as \"" + modifiedName + "\" ");
				} else {
					query.append(",\"" + originalName + "\" as \"" + modifiedName + "\" ");
				}
			}
			else {
				query.append(",\"" + originalName + "\" as \"" + modifiedName + "\" ");
			}
		}

		// Closes the opening "select * from(" with the quoted schema and table, and uses the table
		// name as the alias.
		query.append(" from \"" + dbSchema + "\".\""+ tableName + "\") "	+ "\"" + tableName + "\"");
		LOGGER.info("Netezza Schema change query : "+query);
		return query.toString();
	}
	
	
	/**
	 * Only a column whose modified or original name equals the split key (ignoring case) is
	 * appended. Any other column leaves the query unchanged.
	 */
	private String addSplitByKeyToSchemaDeltaQuery(String query,  String splitKey, BasicDBObject col, String originalName, String modifiedName){
		if (!StringUtils.isEmpty(splitKey) &&
        		(splitKey.equalsIgnoreCase(modifiedName) ||
        				splitKey.equalsIgnoreCase(originalName))){                
        	Boolean splitBy_key_derive_column = false;
			Boolean isAuditColumnSplit = false;
            String splitByformat=null;
            if(col.containsField("split_by_key_derive_column")){
            	splitBy_key_derive_column = (Boolean)col.get("split_by_key_derive_column");
            	if(col.containsField("isAuditColumn"))
            		isAuditColumnSplit = (Boolean)col.get("isAuditColumn");
            	splitByformat = (String)col.get("date_format");
            }
        	// A derived split column is emitted as an integer cast of its formatted parent under
        	// an upper-case alias. Deriving from an audit column throws.
        	if(splitByformat!=null && splitBy_key_derive_column){
        		if(isAuditColumnSplit) {
        		throw new IWException("Derive from audit column is not supported");
        		}
            	String parent_column = (String) col.get("parent_col");
            	query = query + ",CAST(TO_CHAR(\"" + parent_column + "\", '" + splitByformat + "') as INT) as \""+ modifiedName.toUpperCase() + "\"";
            }
            else
        		query = query + ",\"" + originalName + "\" as \"" + modifiedName + "\" ";
        }
		return query;
    }

	/**
	 * Sqoop needs the $CONDITIONS token in a free-form query. An existing chunk clause W becomes
	 * "W and  $CONDITIONS", and with no clause the query gets " where  $CONDITIONS".
	 */
	public String getWhereClauseAddedQueryForSqoop(String query, Map < String, String > params) {
    	String conditionString = "";
			String whereClause = params.get("chunkWhereClause");
			LOGGER.info("WhereClause : "+whereClause);
	        if (whereClause != null && !whereClause.isEmpty()) {
	        	whereClause = whereClause + " and ";        		
	        } else {
	        	whereClause = " where " ;        		
	        }
	        conditionString =  whereClause + " $CONDITIONS" ;
        query = query + conditionString;
        return query;
	}
	
	@Override
	public int importTableSchemaPatch(String aTableName, String schema, String sourceId,
			DBObject tableObjectFromJob, Map<String, String> params, HashMap<String, DBObject> newColumns,
			boolean isEncodePartition) throws IOException {
		String tableId = tableObjectFromJob.get("_id").toString();
        String query = params.get("query");
       	// Unlike importTable, this uses the local where helper, creates or deletes no directories,
       	// and does not wrap the query for CDC.
       	String fullQuery = getWhereClauseAddedQueryForSqoop( query,  params);
   		ObjectId tableIdObject = new ObjectId(tableId);
		// The target is the schema-patch directory for this table, which depends on the TPT/BCP
		// setting.
		String targetDir = IWUtil.getSchemaPatchTargetDir(tableIdObject, isTPTorBCP);
        // mapcolumns may be absent. handleUnsupportedType treats null like empty, so the first
        // pair it adds starts the mapping.
        String mapColumns = params.get("mapcolumns");
        return runSqoop(tableId, params, targetDir, fullQuery, mapColumns, isEncodePartition);   
	}
	
	private String getChunkWhereClause(Chunk chunk, String syncType, String loadTime, DBObject tableObjectFromMongo, Map < String, String > sqoopParams) {
		StringBuilder where = new StringBuilder();
		String escapeChar = "\"";
		// Without a chunk, only the CDC bounds are added. A timestamp-column load with a loadTime
		// gets a source-start upper bound, extended by CrawlUtils for null timestamps. A batch-id
		// load with maxBatchId gets a batch column upper bound. Every other case gets an empty
		// string.
		if ( chunk == null) {
			if(syncType.equalsIgnoreCase("cdc-timestamp-column") && loadTime!=null){
				where.append(" where (ZIW_SOURCE_START_TIMESTAMP <= cast('").append(loadTime).append("' as datetime)");
				CrawlUtils.fetchNullTimestampedRecords(tableObjectFromMongo, where, getDBType());
				return where.toString();
			} else if(syncType.equalsIgnoreCase("cdc-batch-id") && sqoopParams.get("maxBatchId")!=null){
				String batchIdColName = (String)((DBObject)tableObjectFromMongo.get("ingestion_configuration")).get("batch_id_cdc_column");
				String origBatchIdColName = QueryUtils.getOriginalColumnName(tableObjectFromMongo, batchIdColName);
				where.append(" where ("+ escapeChar + origBatchIdColName + escapeChar +" <= " )
					.append(sqoopParams.get("maxBatchId")).append(")");
				return where.toString();
			}
	        return "";
	      }
	      where.append(" where ");
	      // A chunk with a derive function compares to_char of the column in the chunk's format.
	      // Otherwise the quoted column itself is compared.
	      if ((chunk.getDeriveFunction() != null) && (!chunk.getDeriveFunction().isEmpty())) {
	          where.append(" to_char(\"").append(chunk.getChunkColumn()).append("\", '").append(chunk.getFormat()).append("') ");
	        } else
	          where.append("\"").append(chunk.getChunkColumn()).append("\" ");
	        // A null chunk value becomes IS NULL. Other values are quoted with single quotes
	        // doubled, so O'Brien becomes = 'O''Brien'.
	        if (chunk.getChunkValue() == null) {
	          where.append("IS NULL ");
	        } else
	          where.append(" = '").append(StringUtils.replace(String.valueOf(chunk.getChunkValue()), "'", "''")).append("' ");
	        // With a chunk, the CDC bounds are joined with "and" instead of starting their own
	        // where.
	        if(syncType.equalsIgnoreCase("cdc-timestamp-column"))
	        	where.append(" and ZIW_SOURCE_START_TIMESTAMP <= cast('").append(loadTime).append("' as datetime)");	
	        else if(syncType.equalsIgnoreCase("cdc-batch-id") && sqoopParams.get("maxBatchId")!=null){
				String batchIdColName = (String)((DBObject)tableObjectFromMongo.get("ingestion_configuration")).get("batch_id_cdc_column");
				String origBatchIdColName = QueryUtils.getOriginalColumnName(tableObjectFromMongo, batchIdColName);
				where.append(" and ("+ escapeChar + origBatchIdColName + escapeChar +" <= " )
					.append(sqoopParams.get("maxBatchId")).append(")");
			}	        	        
	      return where.toString();	
	}
	
	/**
	 * Builds the inner query joining the table with the external audit table,
	 * limited to audit timestamps up to loadTime.
	 */
	private String getInnerQuery(String dbSchema, String loadTime, String tableName, DBObject origTabObj, DBObject confObj) {
		String auditTableSchema = (String) confObj.get("external_audit_schema");
		String auditTable = (String) confObj.get("external_audit_table");
		String joinColumn = (String) confObj.get("external_audit_join_column");
		String auditTsColumn = (String) confObj.get("external_audit_timestamp_column");
		String insertJoinColumn = (String) confObj.get("query_insert_column");
		String updateJoinColumn = (String) confObj.get("query_update_column");
		// The insert and update column names are mapped to original source names. The audit
		// table's own column names are used as configured.
		insertJoinColumn = QueryUtils.getOriginalColumnName(origTabObj, insertJoinColumn);
		updateJoinColumn = QueryUtils.getOriginalColumnName(origTabObj, updateJoinColumn);
		boolean queryInsertEnabled = false, queryUpdateEnabled = false;	
		if (confObj.containsField("query_insert_enabled")) {
			queryInsertEnabled = (boolean) confObj.get("query_insert_enabled");
		}
		if (confObj.containsField("query_update_enabled")) {
			queryUpdateEnabled = (boolean) confObj.get("query_update_enabled");
		}
		// The query_insert_column is the join key unless only updates are enabled, in which case
		// the update column is used.
		if (!queryInsertEnabled && queryUpdateEnabled)
			insertJoinColumn = updateJoinColumn;
		
		// Table A is joined to audit rows B whose timestamp is at most loadTime, on A's insert or
		// update column against B's join column. B's timestamp is exposed as ZIW_REC_ADD_TS.
		return "select A.*,B.\"" + auditTsColumn + "\" AS ZIW_REC_ADD_TS from \"" + dbSchema 
				+ "\".\"" + tableName + "\" A JOIN (select \"" + joinColumn + "\",\"" + auditTsColumn + "\""
						+ " from \"" + auditTableSchema + "\".\"" + auditTable + "\" where \"" + auditTsColumn 
						+ "\" <= CAST('" + loadTime + "' AS datetime )) B ON A.\"" + insertJoinColumn + "\" = "
								+ "B.\"" + joinColumn + "\"";
	}
	
	 /**
	  * The derived split columns built in getQuery and addSplitByKeyToSchemaDeltaQuery are cast to
	  * INT, which fits this integer split type.
	  */
	 @Override
	 public Integer getSQLTypeForSplit() {
	       // Matches getDataTypeForSplit.
	       return Integer.valueOf(java.sql.Types.INTEGER);
	 }
	       
	 @Override
	 public String getDataTypeForSplit() {
	       return "INTEGER";
	  }
	       
	 @Override
	 public String getSplitFormat(String derive_function){
	       // Maps derive function names to IWConstants split formats by exact, case-sensitive
	       // match. An unknown name returns null, and a null name throws because equals is called
	       // on it.
	       if(derive_function.equals("day-num-in-month"))
	         return IWConstants.SPLIT_DAY_NUM_IN_MONTH_FORMAT;
	       else if(derive_function.equals("month"))
	         return IWConstants.SPLIT_MONTH_FORMAT;
	       else if(derive_function.equals("month-num-overall"))
	    	 return IWConstants.SPLIT_MONTH_NUM_OVERALL_FORMAT;
	       else if(derive_function.equals("quarter"))
	    	 return IWConstants.SPLIT_QUARTER_FORMAT;
	       else if(derive_function.equals("quarter-year"))
	    	 return IWConstants.SPLIT_QUARTER_YEAR_FORMAT;
	       else if(derive_function.equals("year"))
	    	 return IWConstants.SPLIT_YEAR_FORMAT;
	       else if(derive_function.equals("year-month"))
	         return IWConstants.SPLIT_YEAR_MONTH_FORMAT;
	       else if(derive_function.equals("month-day"))
	    	 return IWConstants.SPLIT_MONTH_DAY_FORMAT;
	       	return null;
	 }
	
	@Override
	public String getDBType() {
		// getChunkWhereClause passes this value to CrawlUtils.fetchNullTimestampedRecords.
		return "Netezza";
	}

}
