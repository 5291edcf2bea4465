/*
 * Exports a Hive table to a Teradata table by building a TDCH `sqoop export` shell command, and
 * keeps a record of each export in the Mongo collection `tables_export`. A full export (`export`)
 * works out destination columns and sizes from the Hive schema and data, creates a temp Teradata
 * table and a temp Hive table, loads the data and checks the row count. It then swaps the temp
 * table in for the original and rewrites the Mongo record. An incremental export
 * (`exportIncremental`) reloads that record and rejects configuration changes. It widens columns
 * that have outgrown their size, loads into a staging table with no primary index and merges it
 * into the original on the natural keys. Steps share state through fields (`destinationColumns`,
 * destination key lists, `multiplicationFactor`, `currentExportTimestamp`), so each entry point
 * must run them in its own order. Both paths drop the temp Hive table in a `finally` block.
 */
package milerix.discovery.export.rdbms.destination;

import com.google.common.base.Throwables;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.export.DestinationColumn;
import milerix.discovery.export.ExportConstants;
import milerix.discovery.export.api.destination.Destination;
import milerix.discovery.export.utils.ExportHiveUtils;
import milerix.discovery.export.utils.ExportUtils;
import milerix.discovery.rdbms.helper.TeradataHelper;
import milerix.discovery.utils.CrawlUtils;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConf;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.hadoop.mapreduce.IWClasspathUtil;
import milerix.tools.hive.HiveUtils;
import milerix.tools.mongodb.store;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.security.authorization.AuthorizationUtil;
import milerix.tools.security.authorization.api.PolicyUtilsAPI;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TeradataDestination implements Destination {
	
	private String user;
	private String password;
	private String url;
	private String driver;
	private String teradataDB;
	private String teradataTable;
	private String hiveSchema;
	private String hiveTableName;
	/**
	 * Derived from `hiveTableName` by `IWUtil.getTempTableName`; the Hive view of the data that
	 * TDCH reads, re-created on every export and dropped afterwards.
	 */
	private String tempHiveTableName;
	/**
	 * Derived from `teradataTable`. It is the load target in both paths: it is renamed to the
	 * original in a full export and merged then dropped in an incremental one.
	 */
	private String tempTeradataTableName;
	private String jobId;
	private String jobType;
	private TeradataHelper teradataHelper;
	private Timestamp currentExportTimestamp;
	private ProgressUtil progressUtil=null;
	private Map<String, Object> targetSpecificParams = null;
	/**
	 * Columns the user selected for export. Their names are matched case-insensitively against the
	 * Hive schema to pick destination columns.
	 */
	private List<DestinationColumn> columnList;
	private List<String> partitionKeyList;
	private List<String> destinationPartitionKey;
	private List<String> primaryIndexList;
	private List<String> destinationPrimaryIndexList;
	private List<String> naturalKeyList;
	private List<String> destinationNaturalKeyList;
	private Integer numMappers;
	private String entityId;
	private String entityType;
	private String parentEntityType;
	private float progressWeight;
	/**
	 * Working column list: source name, possibly shortened destination name and sizes. It is
	 * filled by `getDestinationColumnList` (full) or from the Mongo record (incremental), and
	 * every later step reads it.
	 */
	private ArrayList<DestinationColumn> destinationColumns;
	private store mongoStore;
	/**
	 * Factor that last produced a Teradata table within the row-size limit. It is saved in Mongo
	 * so an incremental export widens columns by the same ratio.
	 */
	private float multiplicationFactor;
	/**
	 * Mongo record of the previous export, loaded in incremental mode and updated in place
	 * afterwards.
	 */
	private DBObject exportTableObject;
	private Timestamp previousExportedTime;
	
	/**
	 * Destination column name mapped to the new maximum data length, for columns whose data no
	 * longer fits the size recorded in the previous export.
	 */
	private Map<String, Integer> violatingMap;
	
	private static final Logger LOGGER= LoggerFactory.getLogger(TeradataDestination.class.getName());

	/**
	 * Stores configuration only; no Teradata, Hive or Mongo work happens here. Temp table names
	 * are derived from the target names. `progressWeight` is unboxed, so a null value throws
	 * `NullPointerException`.
	 */
	public TeradataDestination(String user, String password, String url, String driver, String teradataDB,
			String teradataTable, String hiveSchema, String hiveTableName,Map<String, Object> targetSpecificParams,
			List<DestinationColumn> columnList, List<String> partitionKeyList, List<String> primaryIndexList, 
			List<String> naturalKeyList,Integer numMappers,Float progressWeight,String entityId,String entityType,String parentEntityType,
			String jobId,String jobType) {
		super();
		this.user = user;
		this.password = password;
		this.url = url;
		this.driver = driver;
		this.teradataDB = teradataDB;
		this.teradataTable = teradataTable;
		this.hiveSchema = hiveSchema;
		this.hiveTableName = hiveTableName;
		this.tempTeradataTableName = IWUtil.getTempTableName(teradataTable);
		this.tempHiveTableName = IWUtil.getTempTableName(hiveTableName);
		this.teradataHelper = new TeradataHelper(user,password,url,driver,jobId,jobType);
		this.targetSpecificParams = targetSpecificParams;
		this.progressUtil= new ProgressUtil();
		this.targetSpecificParams = targetSpecificParams;
		this.columnList = columnList;
		this.partitionKeyList = partitionKeyList;
		this.primaryIndexList = primaryIndexList;
		this.naturalKeyList = naturalKeyList;
		this.entityId = entityId;
		this.entityType = entityType;
		this.parentEntityType = parentEntityType;
		this.progressWeight = progressWeight;
		this.numMappers = numMappers;
		this.jobId = jobId;
		this.jobType = jobType;
		this.mongoStore = new store("");
	}
	
	/**
	 * Sets only the helper and job identifiers; every other field keeps its Java default (null, 0,
	 * false).
	 */
	protected TeradataDestination(TeradataHelper teradataHelper,String jobId,String jobType, BasicDBObject tableObj) {
		super();
		this.teradataHelper = teradataHelper;
		this.jobId = jobId;
		this.jobType = jobType;
	}

	/**
	 * renames old error tables, and ignores if they do not exist
	 * 
	 * @throws SQLException 
	 */
	public boolean renameErrorTables() throws SQLException {
		
		ProgressUtil.addToJobSummary(jobId,jobType,"renaming pre-existing error tables ...");

		// Error table names come from the temp Teradata table name, since that is the table TDCH
		// loads into.
		List<String> errorTableList = IWUtil.getNamesOfErrorTables(tempTeradataTableName);
		// One timestamp is taken before the loop, so all error tables renamed in one call get the
		// same time suffix.
		long time = System.currentTimeMillis();
		for(String errorTableName : errorTableList){
			if( teradataHelper.doesTableExist(teradataDB, errorTableName) ){
				LOGGER.info("Error table (" + errorTableName + ") exists, renaming ..");
				// Both settings are per-table job configuration, defaulting to shortening on and
				// the `IWConstants` length limit.
				boolean shortenTDExportTableName = IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(), entityId.toString(), "shorten_td_export_destination_table_name", true );
				Integer tableNameLengthLimit = IngestionConfig.getIntFromTable(IngestionGlobalParams.getJobObject(), entityId, "td_table_and_column_name_limit", IWConstants.TD_TABLE_AND_COLUMN_NAME_LIMIT);
				// Worked case with a limit of 30 and a 13-digit time: a 28-character name gives 41
				// > 30. The suffix is the time plus the name's last two characters (15 chars), and
				// the new name is the first 13 characters plus that suffix, still 28 characters
				// long.
				if(shortenTDExportTableName && (errorTableName.length() + String.valueOf(time).length() > tableNameLengthLimit)){
					String suffix =  time + errorTableName.substring(errorTableName.length()-2, errorTableName.length());
					String newName = errorTableName.substring(0, errorTableName.length()-suffix.length()) + suffix;
					teradataHelper.renameTable(teradataDB, errorTableName, newName);
					LOGGER.info("Error table renamed to (" + newName + ")");	
					ProgressUtil.addToJobSummary(jobId,jobType," Existing error table(" +errorTableName+")renamed to ("+newName+")");

				}else{
					// Within the limit, or with shortening off, the time is appended after an
					// underscore.
					String newName = errorTableName + "_" + time;
					teradataHelper.renameTable(teradataDB, errorTableName, newName);
					LOGGER.info("Error table renamed to (" + newName + ")");	
					ProgressUtil.addToJobSummary(jobId,jobType,"Existing error table(" +errorTableName+")renamed to ("+newName+")");

				}
			}else
				LOGGER.debug("Error table (" + errorTableName + ") does not exist, continuing ..");
		}
		// Returns true whenever the loop completes; a failing helper call leaves by exception
		// instead.
		return true;
	}

	/**
	 * drops the original teradata table if it exists
	 */
	public void dropOriginalTable() {
		LOGGER.info("dropping original table if exists..");
		ProgressUtil.addToJobSummary(jobId,jobType,"dropping original table ("+ teradataDB + "."+ teradataTable + ") if exists..");
		// Checking existence first lets the method run when the table is already gone without
		// raising an error.
		if  (teradataHelper.doesTableExist(teradataDB, teradataTable)){
			LOGGER.info("Original table (" + teradataTable + ") exists, dropping..");
			teradataHelper.dropTable(teradataDB, teradataTable);
			LOGGER.info("Original table (" + teradataTable + ")dropped");
		}
		else{
			LOGGER.info("Original table does not exist, continuing..");
		}
		
	}
	
	/**
	 * creates the empty temp table in teradata, retrying with the next
	 * multiplication factor while the maximum row size is exceeded
	 * @throws SQLException 
	 */
	protected boolean createTempTeradataTable() throws SQLException{
		LOGGER.info("creating temp teradata table...");
		ProgressUtil.addToJobSummary(jobId,jobType,"creating temp teradata table ("+ teradataDB + "."+ tempTeradataTableName + ") ...");
		// Candidate factors are tried in list order until Teradata accepts the table definition.
		List<Float> multiplicationFactorList = ExportUtils.getMultiplicationFactorList("TERADATA", entityId); 
		boolean result = false;
		int counter;
		// The loop stops at the first successful create or when the list is used up. If every
		// factor hits the row-size error, `result` stays false.
		for(counter=0 ; !result && counter<multiplicationFactorList.size() ; counter++){
			try{
				//modify sizes of columns
				for(DestinationColumn col : destinationColumns){
					Integer sqlType = col.getSqlType();
					Integer size = col.getSize();
					if(shouldCalculateMaxLen(sqlType)){
						// The float product is truncated: size 100 with factor 1.25 gives 125, and
						// size 33 with factor 1.5 gives 49.5, which becomes 49.
						Float newSize = size * multiplicationFactorList.get(counter);
						col.setDestinationSize(newSize.intValue());
					}else{
						col.setDestinationSize(size);
					}
				}
				result = teradataHelper.createTable(teradataDB, tempTeradataTableName, destinationColumns, targetSpecificParams,destinationPartitionKey, destinationPrimaryIndexList, true);
			}catch(SQLException e){
				// Only the Teradata maximum-row-size error moves on to the next factor; any other
				// SQL error is logged and rethrown.
				if(e.getErrorCode() == ExportConstants.TERADATA_MAX_ROW_SIZE_EXCEEDED.intValue() && counter < multiplicationFactorList.size()){
					LOGGER.warn("Maximum row lenght exceeded for multiplication factor: " + multiplicationFactorList.get(counter));
				}else{
					LOGGER.warn(Throwables.getStackTraceAsString(e));
					throw e;
				}
			}
		}
		if(result){
			// `counter` was incremented once more after the successful attempt, so `counter-1` is
			// the index of the factor that worked.
			multiplicationFactor = multiplicationFactorList.get(counter-1);
			LOGGER.info("succesfully created temp table");
			ProgressUtil.addToJobSummary(jobId,jobType,"succesfully created temp table");
		}else{
			LOGGER.error("temp table not created. Does the user have permission ?");
			ProgressUtil.addToJobSummary(jobId,jobType,"temp table not created. Does the user have permission ?");
		}
		return result;
	}
	
	

	/**
	 * Builds `destinationColumns` in `columnList` order. A selected column missing from the Hive
	 * schema is skipped silently. Names longer than the limit are shortened, and the shortened
	 * names are carried into the primary index and partition key copies.
	 */
	private void getDestinationColumnList() throws SQLException {
		
		HashMap<String,DestinationColumn> hiveColumnListMap = new HashMap<String,DestinationColumn>();
		destinationColumns = new ArrayList<DestinationColumn>();
		
		//copy primary index so as to not modify the actual list
		destinationPrimaryIndexList = new ArrayList<String>(primaryIndexList);
		// This is the same list object as `partitionKeyList`, so replacing element 0 below also
		// changes `partitionKeyList`, which `updateMongo` later stores.
		destinationPartitionKey = partitionKeyList;
		
		//get all hiveColumns
		JSONObject tableSchema = HiveUtils.getSchema(hiveSchema,hiveTableName,jobId,jobType);
		LOGGER.debug("tableSchema:"+tableSchema);
		Map<String, Integer> longNamesMap = new HashMap<String, Integer>();
		JSONArray hivecolumnList = (JSONArray) tableSchema.get("columns"); 
		Iterator columnIterator = hivecolumnList.iterator();
		while (columnIterator.hasNext()) {
			JSONObject col = (JSONObject) columnIterator.next();

			//read the hive column
			BasicDBObject destCol = new BasicDBObject(col);
				
			LOGGER.debug("destCol:"+destCol);
			String originalName = ((String) col.get("name")).toUpperCase();
			LOGGER.debug("originalName:" +originalName);
			// Keys are upper-cased so the lookup against selected columns ignores case.
			hiveColumnListMap.put(originalName.toUpperCase(), new DestinationColumn(destCol));
		}
		
		
		for(DestinationColumn selectedColumn : columnList){
			
			//only destination columns that are selected
			if(hiveColumnListMap.containsKey(selectedColumn.getName().toUpperCase())){
			
				DestinationColumn destinationColumn = hiveColumnListMap.get(selectedColumn.getName().toUpperCase());
				
				String name = selectedColumn.getName().toUpperCase();
				String originalName = selectedColumn.getName().toUpperCase();
				LOGGER.debug("column name:"+name);
				boolean shortenColumnName = true;
				if(shortenColumnName){
					// This uses the fixed `IWConstants` limit, not the per-table
					// `td_table_and_column_name_limit` setting read for error tables.
					Integer columnNameLengthLimit = IWConstants.TD_TABLE_AND_COLUMN_NAME_LIMIT;
					if(originalName.length()>columnNameLengthLimit){
						// With a limit of 30, a 35-character name is cut to 27 characters and gets
						// "_1" (29 in all). A second name with the same 27-character prefix gets
						// "_2", so the counter in `longNamesMap` keeps the shortened names
						// distinct.
						name = name.substring(0, (columnNameLengthLimit-3));
						if(longNamesMap.containsKey(name)){
							int count = longNamesMap.get(name);count++;
							longNamesMap.put(name, count);
							name = name + "_" +count;
						}else{
							int count = 1;
							longNamesMap.put(name, count);
							name = name + "_" +count;
						}

						//change name in primary index
						LOGGER.debug("destCol:" +destinationColumn);
						for(int i=0;i<destinationPrimaryIndexList.size();i++){
							
							// Primary index entries are compared ignoring case and replaced with
							// the shortened destination name.
							if(destinationPrimaryIndexList.get(i).equalsIgnoreCase(originalName))
								destinationPrimaryIndexList.set(i, name);
							
						}
						//change name in partition key
						if(partitionKeyList != null && partitionKeyList.contains(originalName))
							destinationPartitionKey.set(0, name);
					}
				}
				// `name` keeps the source column name used for Hive queries, and `destinationName`
				// is the possibly shortened Teradata name.
				destinationColumn.setName(originalName.toUpperCase());
				destinationColumn.setDestinationName(name.toUpperCase());
				destinationColumn.setHasSpecialCharacters(selectedColumn.getHasSpecialCharacters());
				
				destinationColumns.add(destinationColumn);
			}
			
		}
		
	}

	/**
	 * Replaces each VARCHAR or BINARY column's schema size with the longest value actually found
	 * in Hive. Columns without a measured length keep their schema size. It must run after
	 * `getDestinationColumnList` has filled `destinationColumns`.
	 */
	private void calculateSizeForColumns(){
		//find the max length of varchars
		Map<String,Integer> maxLenMap = getMaxLengthMap(hiveSchema, hiveTableName, destinationColumns);
		//modify sizes of columns
		LOGGER.debug("maxLenMap:"+maxLenMap);
		
		for(int i=0;i<destinationColumns.size();i++){
			String originalName = destinationColumns.get(i).getName();
			if(maxLenMap.containsKey(originalName))
				destinationColumns.get(i).setSize(maxLenMap.get(originalName));
		}
	}
	
	/**
	 * A null SQL type counts as not measurable, so such a column is never scaled or measured.
	 */
	private boolean shouldCalculateMaxLen(Integer sqlType){
		if(sqlType == null)
			return false;
		else
			return sqlType.equals(java.sql.Types.VARCHAR) || sqlType.equals(java.sql.Types.BINARY);
		
	}
	
	
	
	/**
	 * returns map with column name and max length
	 * @param hiveColumnList
	 */	
	public Map<String,Integer> getMaxLengthMap(String hiveDatabase,String hiveTable, List<DestinationColumn> hiveColumnList){
		
		// Only VARCHAR and BINARY columns are measured, keyed by their source (not destination)
		// names.
		List<String> lengthQueryColumnList = new ArrayList<String>();
		for(DestinationColumn col : hiveColumnList){
			String originalName = col.getName();
			Integer sqlType = col.getSqlType(); 
			if(shouldCalculateMaxLen(sqlType)){
				lengthQueryColumnList.add(originalName);
			}
		}
		try {
			return HiveUtils.getMaximumLengthOfColumns(hiveDatabase, hiveTable,lengthQueryColumnList,jobId,jobType);
		} catch (Exception e) {
			ProgressUtil.addToJobSummary(jobId,jobType,"Could not get maximum length of columns, Does hive table exist ?");
			LOGGER.error(Throwables.getStackTraceAsString(e));
			// Any failure, such as a missing Hive table, is noted in the job summary and rethrown
			// wrapped in `IWException`.
			throw new IWException(e);
		}
	}
	
	/**
	 * Compares lengths measured now against destination sizes restored from the previous export.
	 * For example, a stored size of 150 with a current maximum of 180 adds an entry of 180 under
	 * the column's destination name.
	 */
	private Map<String,Integer> getDestinationColumnsViolatingSize() {
		
		//find the max length of varchars
		Map<String,Integer> maxLenMap = getMaxLengthMap(hiveSchema, hiveTableName, destinationColumns);
		
		//get new size of columns
		LOGGER.debug("maxLenMap:"+maxLenMap);
		Map<String,Integer> violatingMap = new HashMap<String,Integer>();
		
		for(int i=0;i<destinationColumns.size();i++){
			DestinationColumn col = destinationColumns.get(i);
			String originalName = col.getName();
			String destinationName = col.getDestinationName();
			Integer size = col.getDestinationSize();
			if(maxLenMap.containsKey(originalName))
				if(maxLenMap.get(originalName) > size)
					violatingMap.put(destinationName,maxLenMap.get(originalName));
		}
		
		return violatingMap;
	}
	
	/**
	 * Differs from `createTempHiveTable` only by also passing `previousExportedTime` with the
	 * current timestamp to the Hive helper.
	 */
	private void createTempHiveTableForIncremental() throws SQLException{
		
		
		LOGGER.info("creating temp hive table...");
		ProgressUtil.addToJobSummary(jobId,jobType,"creating temp hive table (" + hiveSchema + "." + tempHiveTableName + ")...");
		String storageLocation = null;
		// With authorization on, the export permission on the temp table is granted before the
		// table is created; `dropTempHiveTable` revokes it.
		if(AuthorizationUtil.isAuthEnabled()){
			 try {
				PolicyUtilsAPI policyUtilsAPI = AuthorizationUtil.getPolicyUtils(jobId);
				policyUtilsAPI.grantHivePermissionForExport(hiveSchema, tempHiveTableName);
			} catch (IOException e) {
				throw new IWException(e);

			}
		}
		// Only entity types "table" and "datamodel" get a storage location; any other type passes
		// null.
		if(entityType.equals("table"))
			storageLocation = IWPathUtil.getSourceTableExportPath(new ObjectId(entityId));
		else if(entityType.equals("datamodel"))
			storageLocation = IWPathUtil.getDWExportFolder(entityId);
		ExportHiveUtils.createDuplicateHiveTableWithTDCHCastAndTimestamp(hiveSchema, hiveTableName, tempHiveTableName,destinationColumns,storageLocation,true,ExportUtils.getTimestampColumn(parentEntityType),previousExportedTime, currentExportTimestamp,jobId,jobType);
		ProgressUtil.addToJobSummary(jobId,jobType,"succesfully created temp table");

	}
	
	protected void createTempHiveTable() throws SQLException {
		
		LOGGER.info("creating temp hive table...");
		ProgressUtil.addToJobSummary(jobId,jobType,"creating temp hive table (" + hiveSchema + "." + tempHiveTableName + ")...");
		String storageLocation = null;
		if(AuthorizationUtil.isAuthEnabled()){
			 try {
				PolicyUtilsAPI policyUtilsAPI = AuthorizationUtil.getPolicyUtils(jobId);
				policyUtilsAPI.grantHivePermissionForExport(hiveSchema, tempHiveTableName);
			} catch (IOException e) {
				throw new IWException(e);
			}

		}
		if(entityType.equals("table"))
			storageLocation = IWPathUtil.getSourceTableExportPath(new ObjectId(entityId));
		else if(entityType.equals("datamodel"))
			storageLocation = IWPathUtil.getDWExportFolder(entityId);
		System.out.println(this.currentExportTimestamp);
		System.out.println(this.tempTeradataTableName);
		System.out.println(storageLocation);
		// `currentExportTimestamp` must already be set by `calculateExportTimestamp`.
		ExportHiveUtils.createDuplicateHiveTableWithTDCHCastAndTimestamp(hiveSchema, hiveTableName, tempHiveTableName,destinationColumns,storageLocation,true, ExportUtils.getTimestampColumn(parentEntityType), currentExportTimestamp,jobId,jobType);
		ProgressUtil.addToJobSummary(jobId,jobType,"succesfully created temp table");

	}

	/**
	 * uses TDCH through sqoop to export orcfile data to teradata
	 */
	protected boolean exportData() {
		LOGGER.info("starting the export of data, configuring mapreduce job");
		ProgressUtil.addToJobSummary(jobId,jobType,"starting the export of data, configuring mapreduce job");

		// A placeholder job-status record is created here and closed with the duration and exit
		// code after the command ends.
		ObjectId fakeJobId = IWUtil.addfakeExportJobStatus(tempTeradataTableName,jobId,jobType);
		
		long startTime = System.currentTimeMillis();
		
		StringBuilder hadoopEnv = new StringBuilder();
		// When enabled, the shell prefix puts either the export classpath or the jobs classpath
		// ahead of `hadoop classpath` and clears `HCAT_HOME`.
		if (IWConstants.EXPORT_HADOOP_CLASSPATH) {
			LOGGER.info("Export Hadoop Classpath is set to true");
			hadoopEnv.append("export HADOOP_CLASSPATH=");
			if (IWConstants.USE_IW_EXPORT_CLASSPATH_FOR_EXPORT){
				hadoopEnv.append(IWConf.getStaticConf().getString("iw_export_classpath"));
				LOGGER.info("Using export classpath in hadoop classpath");
			}else{
				LOGGER.info("Using iw jobs classpath in hadoop classpath");
				hadoopEnv.append(IWConf.getStaticConf().getString("iw_jobs_classpath"));
			}
			hadoopEnv.append(":`hadoop classpath`; export HCAT_HOME=;");
		}
		
		Integer mapperMem = Integer.valueOf(IWConf.getConfig().getStringDefaultKey("td_export_mr_map_mem_mb", "iw_jobs_default_mr_map_mem_mb"));
		Integer reducerMem = Integer.valueOf(IWConf.getConfig().getStringDefaultKey("td_export_mr_red_mem_mb", "iw_jobs_default_mr_red_mem_mb"));
		String method = (String) targetSpecificParams.get("method");
		
		Double javaOptsRatio = Double.valueOf(IWConf.getConfig().getString("iw_jobs_default_mr_java_opts_ratio", "0.8"));
		// The heap is a fraction of the mapper container memory. With the default ratio 0.8 and
		// 4096 MB, `-Xmx` is 3276m after truncation.
		int mapJavaOpts = (int) (javaOptsRatio * mapperMem);
		
		StringBuilder sqoopCommand = new StringBuilder();
		sqoopCommand.append("sqoop export");

		DBObject jobObj = IngestionGlobalParams.getJobObject();
		String entityTypeJob = (String) jobObj.get("entityType");
		// The YARN queue comes from the table group for source jobs and from `export_yarn_queue`
		// for pipeline jobs. Other entity types set no queue option.
		if(entityTypeJob.equalsIgnoreCase("source"))
		{
		DBObject tableGroupObj = CrawlUtils.getTableGroupObject(jobId);
		if (tableGroupObj != null && StringUtils.isNotEmpty((String) tableGroupObj.get("yarn_queue"))) {
			String yarnQueueName = (String) tableGroupObj.get("yarn_queue");
			sqoopCommand.append(" -Dmapreduce.job.queuename=").append(shellQuote(yarnQueueName));
		}
		}
		else if(entityTypeJob.equalsIgnoreCase("pipeline"))
		{
			String yarnQueue = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(), "export_yarn_queue", "");
			if(StringUtils.isNotEmpty(yarnQueue))
			{
				sqoopCommand.append(" -Dmapreduce.job.queuename=").append(shellQuote(yarnQueue));
			}
		}
		
		sqoopCommand.append(" -Dmapreduce.map.memory.mb=").append(mapperMem);
		sqoopCommand.append(" -Dmapreduce.reduce.memory.mb=").append(reducerMem);
		sqoopCommand.append(" -Dmapreduce.map.java.opts=").append("\"-Xmx"+mapJavaOpts+"m\"");
		
		sqoopCommand.append(" -Dteradata.db.output.method=").append(shellQuote(method));
		sqoopCommand.append(" -Dteradata.db.output.file.format=").append("orcfile");

		sqoopCommand.append(" -Dtdch.output.teradata.data.dictionary.use.xview=").append(true);
		sqoopCommand.append(" -Dtdch.input.hdfs.enclosed.by=").append("dummy");
		// The same `error_limit` given to fastload here is used again by `validateData` to judge
		// the row counts.
		Boolean errorLimitSet = (Boolean) targetSpecificParams.get("error_limit_set");
		if(errorLimitSet != null && errorLimitSet){
			Integer errorLimit = (Integer) targetSpecificParams.get("error_limit");
			sqoopCommand.append(" -Dtdch.output.teradata.fastload.error.limit=").append(errorLimit);
		}
		sqoopCommand.append(" --libjars \"");
		if (IWConstants.USE_IW_EXPORT_CLASSPATH_FOR_EXPORT){
			LOGGER.info("Using export_jobs_classpath as libjars for TDCH");
			sqoopCommand.append(StringUtils.join(IWClasspathUtil.getIWExportLibJars(), ","));
		} else {
			LOGGER.warn("Using iw_jobs_classpath or iw_jobs_mr_classpath as libjars for TDCH");
			sqoopCommand.append(StringUtils.join(IWClasspathUtil.getIWLibJars(), ","));
		}
		sqoopCommand.append("\" --connect ");
		sqoopCommand.append(shellQuote(url));
		sqoopCommand.append(" --username ").append(shellQuote(user));
		sqoopCommand.append(" --password ").append(shellQuote(password));
		sqoopCommand.append(" --table ").append(shellQuote(tempTeradataTableName));
		sqoopCommand.append(" --hcatalog-database ").append(shellQuote(hiveSchema));
		sqoopCommand.append(" --hcatalog-table ").append(shellQuote(tempHiveTableName));
		sqoopCommand.append(" --connection-manager ").append(" " + IWConstants.TERADATA_CONNECTION_MANAGER + " ");
		// A mapper count of 0 leaves out `--num-mappers`, so the tool's default applies.
		if(numMappers != 0)
			sqoopCommand.append(" --num-mappers ").append(numMappers);
		sqoopCommand.append(" --mapreduce-job-name ").append(shellQuote("Exporting to " + tempTeradataTableName));
		sqoopCommand.append(" --input-enclosed-by ").append("dummy");
		sqoopCommand.append(" --input-escaped-by ").append("dummy");
		sqoopCommand.append(" --input-lines-terminated-by ").append("dummy");
		
		//the password is masked in the logged command
		if(IWConstants.DEBUG_TDCH_COMMAND)
			LOGGER.info("TDCH Command: " + sqoopCommand.toString().replace(" --password " + shellQuote(password), " --password ********"));
		int exitCode;
		boolean success;

		try{
		LOGGER.info("starting the export of data, starting mapreduce job");
		ProgressUtil.addToJobSummary(jobId,jobType,"starting the export of data, starting mapreduce job");

		// The command runs through a shell, so every user-supplied value above is passed through
		// `shellQuote`.
		exitCode = ExportUtils.execCommand(hadoopEnv.toString() + sqoopCommand.toString(),IWConstants.ADD_ENV);
		success = (exitCode == 0);
		}catch(Exception e){
			// A failure to run the command at all is wrapped and thrown, so `exitCode` is always
			// set on the path below.
			throw new IWException(e);
		}
		
		if(success){
			LOGGER.info("Data successfully transported");
			ProgressUtil.addToJobSummary(jobId,jobType,"Data successfully transported");
		}else{
			LOGGER.error("Data not transported, please check the detailed logs.");
			ProgressUtil.addToJobSummary(jobId,jobType,"Data not transported, please check the detailed logs.");
		}
		
		long endTime = System.currentTimeMillis();
		// The duration is whole seconds with a floor of 1: a 400 ms run gives 0, which is recorded
		// as 1.
		long totalTime = ((endTime - startTime)/1000);
		if(totalTime < 1)
			totalTime = 1L;
		IWUtil.updatefakeTPTJobStatus(fakeJobId , totalTime , exitCode);
		
		return (exitCode == 0);
	}

	/**
	 * Wraps the value in single quotes and rewrites each embedded quote as `'\''`, so `a'b`
	 * becomes `'a'\''b'`. A null value becomes the quoted text `null`.
	 */
	private static String shellQuote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	
	@Override
	public String toString() {
		// `user` and `password` are left out of the string, which is written to the logs.
		return "TeradataDestination [ url=" + url + ", driver=" + driver + ", teradataDB=" + teradataDB
				+ ", teradataTable=" + teradataTable + ", hiveSchema=" + hiveSchema + ", hiveTableName=" + hiveTableName
				+ ", tempHiveTableName=" + tempHiveTableName + ", tempTeradataTableName=" + tempTeradataTableName
				+ ", jobId=" + jobId + ", jobType=" + jobType + ", teradataHelper=" + teradataHelper
				+ ", currentExportTimestamp=" + currentExportTimestamp + ", progressUtil=" + progressUtil
				+ ", targetSpecificParams=" + targetSpecificParams + ", columnList=" + columnList + ", partitionKey="
				+ partitionKeyList + ", destinationPartitionKey=" + destinationPartitionKey + ", primaryIndexList="
				+ primaryIndexList + ", destinationPrimaryIndexList=" + destinationPrimaryIndexList + ", naturalKeyList="
				+ naturalKeyList + ", destinationNaturalKeyList=" + destinationNaturalKeyList + ", numMappers="
				+ numMappers + ", entityId=" + entityId + ", entityType=" + entityType + ", parentEntityType="
				+ parentEntityType + ", progressWeight=" + progressWeight + ", destinationColumns=" + destinationColumns
				+ ", mongoStore=" + mongoStore + ", multiplicationFactor=" + multiplicationFactor
				+ ", exportTableObject=" + exportTableObject + ", previousExportedTime=" + previousExportedTime + "]";
	}

	/**
	 * renames teradata temp table to original table name
	 * @throws SQLException 
	 * 
	 */
	protected boolean renameTableToOrignal() throws SQLException{
		LOGGER.info("renaming temp table to original table");
		ProgressUtil.addToJobSummary(jobId, jobType,"renaming temp table ( " + tempTeradataTableName + " ) to original table name ( "
		+ teradataTable + " )");
		// The result is the helper's boolean; it is logged either way and returned to `export`.
		boolean result = teradataHelper.renameTable(teradataDB, tempTeradataTableName, teradataTable);
		if(result){
			LOGGER.info("renaming temp table to original table succeeded");
			ProgressUtil.addToJobSummary(jobId, jobType,"renaming temp table to original table succeeded");
		}else{
			LOGGER.info("renaming temp table to original table failed");
			ProgressUtil.addToJobSummary(jobId, jobType,"renaming temp table to original table failed");
		}
		return result;
	}

	/**
	 * deletes the temporary hive table used during export.
	 */
	private void dropTempHiveTable() {
		ProgressUtil.addToJobSummary(jobId,jobType,"dropping temp hive table ("+tempHiveTableName+"), if it exists");
		HiveUtils.dropTable(hiveSchema, tempHiveTableName,jobId,jobType);
		if(AuthorizationUtil.isAuthEnabled()){
			 try {
				PolicyUtilsAPI policyUtilsAPI = AuthorizationUtil.getPolicyUtils(jobId);
				policyUtilsAPI.revokeHivePermissionForExport(hiveSchema, tempHiveTableName);
			} catch (IOException e) {
				throw new IWException(e);
			}
		}
		ProgressUtil.addToJobSummary(jobId,jobType," temp hive table dropped");
	}

	private boolean validateData() {
		
		// Both counts come from the temp tables, so this checks only the rows just loaded, not the
		// whole target table.
		long destinationNumRows = teradataHelper.getRowCount(teradataDB, tempTeradataTableName);
		LOGGER.debug("Teradata number of rows: " + destinationNumRows);
		
		String sourceNumRowsString;
		try {
			sourceNumRowsString = HiveUtils.getRowCount(hiveSchema, tempHiveTableName, null, null, jobId,jobType, false);
			LOGGER.debug("Hive number of rows: " + sourceNumRowsString);
		} catch (SQLException e) {
			LOGGER.error("Could not get hive row count.");
			throw new IWException(e);
		}
		Long sourceNumRows = Long.valueOf(sourceNumRowsString); 
		
		Boolean errorLimitSet = (Boolean) targetSpecificParams.get("error_limit_set");
		if(errorLimitSet != null && errorLimitSet){
			ProgressUtil.addToJobSummary(jobId,jobType,"validating num of rows... ");
			Integer errorLimit = (Integer) targetSpecificParams.get("error_limit");
			LOGGER.debug("Error Limit : " + errorLimit);

			// With 1000 source rows and an error limit of 10, 985 loaded rows fail (990 > 985) and
			// 990 pass. A null or zero limit always passes.
			if(errorLimit != null && errorLimit != 0 && (sourceNumRows - errorLimit) > destinationNumRows){
				ProgressUtil.addToJobSummary(jobId,jobType,"validation of number of rows failed ");

				return false;
			}else{
				ProgressUtil.addToJobSummary(jobId,jobType,"validation of number of rows succeeded ");

				return true;
			}
		}else{
			// Without an error limit the counts are not compared at all.
			ProgressUtil.addToJobSummary(jobId,jobType,"Error limit not set, skipping validation");
			return true;
		}
	}

	@Override
	public boolean export() {
		
		boolean result;
		try{
			// These three steps fill `destinationColumns`, measured sizes and
			// `currentExportTimestamp`; every later step depends on them.
			getDestinationColumnList();
			calculateSizeForColumns();
			calculateExportTimestamp();
			LOGGER.info(this.toString());
			
			// With HA disabled, the original table is dropped before loading. Otherwise it stays
			// until the new data has been loaded and validated (see below), so a failed run leaves
			// it in place.
			if(IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(), entityId.toString(),"disable_HA_teradata_export",false )){
				LOGGER.info("Deleting teradata table before exporting the data");
				dropOriginalTable();
			}
			if(!renameErrorTables())
				return false;
			
			if(!createTempTeradataTable()){
				return false;
			}

			// The progress shares in this method (10, 25, 55, 10) add up to 100 percent of
			// `progressWeight`.
			ProgressUtil.updateProgress(jobId, 10.0 * progressWeight / 100.0);

			createTempHiveTable();

			ProgressUtil.updateProgress(jobId, 25.0 * progressWeight / 100.0);

			// An early return still runs the `finally` block below, so the temp Hive table is
			// dropped.
			if(!exportData()){
				return false;
			}
			
			if(!validateData())
			{
				System.out.println("here");
				return false;
			}
			ProgressUtil.updateProgress(jobId, 55.0 * progressWeight / 100.0);
			if(!IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(), entityId.toString(),"disable_HA_teradata_export",false )){
				LOGGER.info("Deleting previously exported teradata table");
				dropOriginalTable();
			}
			// Renaming needs the original name free; it was dropped either above or at the start
			// of the method.
			result = renameTableToOrignal();
			// The old Mongo record is removed only here, just before the new one is written, so a
			// failed full export keeps the earlier record.
			purgeMongo();
			updateMongo();
			ProgressUtil.updateProgress(jobId, 10.0 * progressWeight / 100.0);
		}catch(Exception e){
			// Every failure, checked or not, is rethrown as `IWException` after the `finally`
			// block runs.
			throw new IWException(e);
		}finally{
			dropTempHiveTable();
		}
		if(result)
			ProgressUtil.addToJobSummary(jobId,jobType,"Export for table("+ teradataTable +") succeeded.");
		else
			ProgressUtil.addToJobSummary(jobId,jobType,"Export for table("+ teradataTable +") failed.");

		return result;
	}

	/**
	 * Takes the maximum value of the parent entity's timestamp column in the source Hive table. It
	 * is used to build the temp Hive table and is saved as `lastExportedTime`.
	 */
	private void calculateExportTimestamp() throws SQLException {

		List<String> timestampColumnList = new ArrayList<String>();
		LOGGER.debug("calculating max size of columns");
		String timestampColumn = ExportUtils.getTimestampColumn(parentEntityType);
		timestampColumnList.add(timestampColumn);
		Map<String, Object> maxValueMap;
		maxValueMap = HiveUtils.getMaximumValueOfColumns(hiveSchema, hiveTableName, timestampColumnList,jobId,jobType);
		Timestamp exportTimestamp = (Timestamp) maxValueMap.get(timestampColumn);
		LOGGER.debug("exportTimestamp:"+exportTimestamp);
		this.currentExportTimestamp = exportTimestamp;
	}

	private void updateMongo() {
		
		// The record stores destination columns with sizes, the multiplication factor and the keys
		// under their original names. `retrieveMongoAndSetParameters` reads exactly these fields
		// back.
		DBObject tableExportObject = new BasicDBObject();
		tableExportObject.put("columns", ExportUtils.convertToDBList(destinationColumns));
		tableExportObject.put("tableId", new ObjectId(entityId));
		tableExportObject.put("destination","TERADATA");
		tableExportObject.put("lastExportedTime", currentExportTimestamp);
		tableExportObject.put("primary_index", primaryIndexList);
		tableExportObject.put("partition_key", partitionKeyList);
		tableExportObject.put("multiplicationFactor", multiplicationFactor);
		
		// A new record is inserted; `purgeMongo` must have removed the old one first or two
		// records match the same query.
		mongoStore.insert("tables_export", tableExportObject);
		
	}
	
	private void updateMongoForIncremental() {
		// Saves widened column sizes and the new timestamp into the loaded record, matched by its
		// `_id`.
		exportTableObject.put("columns", ExportUtils.convertToDBList(destinationColumns));
		exportTableObject.put("lastExportedTime", currentExportTimestamp);
		
		DBObject queryObj = new BasicDBObject();
		queryObj.put("_id", exportTableObject.get("_id"));
		mongoStore.update("tables_export", exportTableObject, queryObj);
	}

	private void retrieveMongoAndSetParameters() {
		
		LOGGER.debug("retrieving mongo");
		// A Teradata table with no matching record was not created by an export of this entity, so
		// the incremental path refuses to merge into it.
		exportTableObject = store.findOne("tables_export", getMongoQueryObject());

		if(exportTableObject == null)
			throw new IWException("The original table(" + teradataTable + ") exists but was"
				+ " not exported by this source/pipeline,please drop that table, or change the name in the configuration");
		
		destinationColumns = ExportUtils.convertToDestinationColumnList((BasicDBList) exportTableObject.get("columns"));
		// The factor is read as a `Double`, the type it comes back as after `updateMongo` stores a
		// float.
		multiplicationFactor = ((Double)exportTableObject.get("multiplicationFactor")).floatValue();
		
		// As in `getDestinationColumnList`, this aliases `partitionKeyList`, so the `set(0, ...)`
		// below also renames the entry in `partitionKeyList`.
		destinationPartitionKey = partitionKeyList;
		
		@SuppressWarnings("unchecked")
		List<String> previousDestinationPartitionKey =  (List<String>) exportTableObject.get("partition_key");
		
		@SuppressWarnings("unchecked")
		List<String> previousPrimaryIndexList =  (List<String>) exportTableObject.get("primary_index");

		HashSet<String> destinationNaturalKeySet = new HashSet<String>();
		destinationPrimaryIndexList = new ArrayList<String>();
		
		for(int i=0;i<destinationColumns.size();i++){
			DestinationColumn destinationColumn = destinationColumns.get(i);
			String name = destinationColumn.getName();
			String destName = destinationColumn.getDestinationName();
			
			// Membership is tested with source names, but the sets collect destination names,
			// which are the names used in Teradata.
			if(naturalKeyList.contains(name))
				destinationNaturalKeySet.add(destName);
			if(primaryIndexList.contains(name))
				destinationPrimaryIndexList.add(destName);
			if(partitionKeyList.contains(name)){
				destinationPartitionKey.set(0, destName);
			}
		}
		
		// The merge key is the union of natural keys, primary index and partition key, so every
		// indexing column takes part in row matching.
		destinationNaturalKeySet.addAll(destinationPrimaryIndexList);
		if(partitionKeyList != null)
			destinationNaturalKeySet.addAll(partitionKeyList);
		destinationNaturalKeyList = new ArrayList<String>(destinationNaturalKeySet);
		
		
			
		// The stored value is read as a `java.util.Date` and converted to `Timestamp`.
		previousExportedTime = new Timestamp(((Date)exportTableObject.get("lastExportedTime")).getTime());
		
		ArrayList<String> previousColumnList = new ArrayList<String>(); 
		for(int i=0;i<destinationColumns.size();i++)
			previousColumnList.add(destinationColumns.get(i).getName());
		
		List<String> selectedColumnList = new ArrayList<String>();
		for(DestinationColumn col: columnList)
			selectedColumnList.add(col.getName().toUpperCase());
		
		//fail early if column list, primary index or partition key changed; changed column widths are handled by resizeColumns
		if(hasConfigurationChanged(selectedColumnList, previousColumnList,primaryIndexList,previousPrimaryIndexList,destinationPartitionKey,previousDestinationPartitionKey)){
			String message = " The configuration has changed, please do a Full Export or change to old configuration."
			+ "old configuration was :  columnList=" + previousColumnList + " primaryIndex=" + previousPrimaryIndexList + " partitionKey=" + previousDestinationPartitionKey;
			ProgressUtil.addToJobSummary(jobId,jobType,message);
			throw new IWException(" Configuration has changed");
		}
	}

	private boolean hasConfigurationChanged(List<String> columnList, List<String> previousColumnList,List<String> destinationPrimaryIndexList,List<String> previousPrimaryIndexList,List<String> destinationPartitionKey,List<String> previousDestinationPartitionKey){
		LOGGER.debug("columnList :" + columnList);
		LOGGER.debug("prevcolumnList :" + previousColumnList);
		LOGGER.debug("destinationPrimaryIndexList :" + destinationPrimaryIndexList);
		LOGGER.debug("previousPrimaryIndexList :" + previousPrimaryIndexList);
		LOGGER.debug("destinationPartitionKey :" + destinationPartitionKey);
		LOGGER.debug(" previousDestinationPartitionKey :" + previousDestinationPartitionKey);
		// `isEqualCollection` ignores order but counts duplicates: [A,B] equals [B,A], while [A,A]
		// differs from [A].
		if( !CollectionUtils.isEqualCollection(columnList, previousColumnList) )
			return true;
		if( !CollectionUtils.isEqualCollection(destinationPrimaryIndexList, previousPrimaryIndexList) )
			return true;
		if( !CollectionUtils.isEqualCollection(destinationPartitionKey, previousDestinationPartitionKey) )
			return true;
		return false;
	}
	
	private void purgeMongo() {
		// Removes every record for this entity with destination TERADATA, not only the one last
		// read.
		mongoStore.remove("tables_export", getMongoQueryObject());
	}
	
	/**
	 * Records are keyed by entity id plus destination, so one entity can hold records for other
	 * destinations side by side.
	 */
	private DBObject getMongoQueryObject(){
		DBObject queryObject = new BasicDBObject();
		queryObject.put("tableId", new ObjectId(entityId));
		queryObject.put("destination","TERADATA");
		return queryObject;
	}
	
	@Override
	public boolean exportIncremental() {
		boolean result;
		try{
			System.out.println(this.toString());
			
			// With no target table there is nothing to merge into, so the call becomes a full
			// export and returns its result.
			if(!teradataHelper.doesTableExist(teradataDB, teradataTable)){
				ProgressUtil.addToJobSummary(jobId,jobType,"The target table(" + teradataTable + ")does not exist. Doing full export");
				return export();
			}
			
			ProgressUtil.addToJobSummary(jobId,jobType,"Starting export for table  (" +hiveTableName + ")");
			retrieveMongoAndSetParameters();
			calculateExportTimestamp();
			LOGGER.debug(this.toString());
			
			// Measured against the sizes restored from Mongo, so `retrieveMongoAndSetParameters`
			// must run first.
			violatingMap = getDestinationColumnsViolatingSize();
			
			// Columns are widened on the original table before any new data is loaded into it.
			resizeColumns();
			
			if(!renameErrorTables())
				return false;
			
			if(!createStagingTeradataTableForIncremental()){
				return false;
			}
			
			ProgressUtil.updateProgress(jobId, 10.0 * progressWeight / 100.0);

			createTempHiveTableForIncremental();

			ProgressUtil.updateProgress(jobId, 25.0 * progressWeight / 100.0);

			
			if(!exportData()){
				return false;
			}
			
			if(!validateData()){
				return false;
			}
			
			// The progress shares in this method (10, 25, 50, 15) add up to 100 percent of
			// `progressWeight`.
			ProgressUtil.updateProgress(jobId, 50.0 * progressWeight / 100.0);

			result = mergeTables();
			// The Mongo record is updated only after the merge, so the next run starts from
			// `lastExportedTime` and the widened sizes.
			updateMongoForIncremental();
			dropStagingTeradataTable();
			ProgressUtil.updateProgress(jobId, 15.0 * progressWeight / 100.0);

		}catch(Exception e){
			throw new IWException(e);
		}finally{
			dropTempHiveTable();
		}
		if(result)
			ProgressUtil.addToJobSummary(jobId,jobType,"Export for table("+ teradataTable +") succeeded.");
		else
			ProgressUtil.addToJobSummary(jobId,jobType,"Export for table("+ teradataTable +") failed.");

		return result;
	}
	
	private void dropStagingTeradataTable() {
		ProgressUtil.addToJobSummary(jobId,jobType,"Dropping temp teradata table (" + tempTeradataTableName + ")");
		teradataHelper.dropTable(teradataDB, tempTeradataTableName);
		ProgressUtil.addToJobSummary(jobId,jobType,"temp teradata table dropped");
	}

	/**
	 * Widens grown columns on the original table. A grown primary index or partition column cannot
	 * be resized this way, so the export fails and asks for a full export.
	 */
	private void resizeColumns() throws SQLException {
		
		LOGGER.error("violating map:" + violatingMap);
		//if the primary index or partition key is violating then fail early
		for(String primaryIndex : destinationPrimaryIndexList){
			if(violatingMap.containsKey(primaryIndex)){
				String message = "Cannot fit the new size of columns, please do a full export";
				ProgressUtil.addToJobSummary(jobId,jobType,message);
				throw new IWException(message + " ,column name:" + primaryIndex);
			}
		}
		
		if(destinationPartitionKey != null){
			for(String partitionKey : destinationPartitionKey){
				if(violatingMap.containsKey(partitionKey)){
					String message = "Cannot fit the new size of columns, please do a full export";
					ProgressUtil.addToJobSummary(jobId,jobType,message);
					throw new IWException(message + " ,column name:" + partitionKey);
				}
			}
		}
		
		List<DestinationColumn> violatingColumns = new ArrayList<DestinationColumn>();
		for(int i=0;i<destinationColumns.size();i++){
			DestinationColumn destCol = destinationColumns.get(i);
			String destName = destinationColumns.get(i).getDestinationName();
			if(violatingMap.containsKey(destName)){
				// The new size uses the saved factor: a maximum length of 180 with factor 1.5
				// gives 270.
				Float newSize = violatingMap.get(destName) * multiplicationFactor;
				destCol.setDestinationSize(newSize.intValue());
				violatingColumns.add(destCol);
			}
		}
		
		//modify the teradata columns
		teradataHelper.resizeColumns(teradataDB, teradataTable,violatingColumns);
		
	}

	/**
	 * Returns true whenever `merge` finishes; a failed merge is reported only by exception.
	 */
	private boolean mergeTables() throws SQLException {
		
		ProgressUtil.addToJobSummary(jobId,jobType,"Merging the exported table to original table");
		teradataHelper.merge(teradataDB,teradataTable,tempTeradataTableName,destinationNaturalKeyList, destinationColumns);;
		ProgressUtil.addToJobSummary(jobId,jobType,"Merging tables succeeded");
		return true;
		
	}

	/**
	 * The staging table gets empty primary index and partition key lists, whatever the target
	 * table uses; `merge` matches rows on the natural key list instead.
	 */
	private boolean createStagingTeradataTableForIncremental() throws SQLException {
		
		ProgressUtil.addToJobSummary(jobId,jobType,"Creating temp teradata table (" + tempTeradataTableName + ")");
		List<String> emptyPrimaryIndex = new ArrayList<String>();
		if(!teradataHelper.createTable(teradataDB, tempTeradataTableName,destinationColumns,targetSpecificParams,new ArrayList<String>(), emptyPrimaryIndex, true))
			return false;
		ProgressUtil.addToJobSummary(jobId,jobType,"Temp teradata table created");
		return true;
	}

	@Override
	public String getEntityId() {
		return entityId;
	}
}
