/*
 * Static helpers for crawl and ingestion jobs. They read and rewrite table and source documents in
 * the metadata store, decide between full and incremental (CDC) loads, and compute the load
 * timestamp or offset that bounds each run. Table documents come in from the job and from Mongo;
 * helpers such as addDerivedColumn, addOverridenDataFormatAttributesToColumns and
 * addTImestampFormatsToColumns change their column lists in place and write them back under the
 * table _id. getLoadTimeStamp dispatches on database type and sync type to per-database SQL
 * queries or, for SybaseIQ, to bash-run log translation commands. Most lookups go through
 * IngestionConfig against IngestionGlobalParams.getJobObject(), so that global job object must be
 * set before these methods run.
 */
package milerix.discovery.utils;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.dbcrawler.rdbms.utils.DBImport;
import milerix.discovery.dbcrawler.rdbms.utils.DBUtils;
import milerix.discovery.incremental.LogBasedCDCUtil;
import milerix.discovery.sqoop.SqoopUtil;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.ExceptionHandling.IngestionException;
import milerix.tools.config.IWConfigManager;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.config.SourceConfig;
import milerix.tools.dao.Column;
import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.hive.HiveUtils;
import milerix.tools.impala.ImpalaJDBCHelper;
import milerix.tools.impala.ImpalaMetadataUpdater;
import milerix.tools.mongodb.store;
import milerix.tools.utils.Chunk;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless utility class: every member is static and state lives only in the metadata store, the
 * global job parameters and the JDBC connections callers pass in.
 */
@SuppressWarnings("Duplicates")
public class CrawlUtils {
	private static final Logger LOGGER = LoggerFactory.getLogger(CrawlUtils.class.getName());
	
	/**
	 * The table-level "enable_schema_synchronization" setting, read through IngestionConfig and
	 * defaulting to false, is the starting value. A "schema_synchronization_enabled" key inside
	 * the job table's ingestion_configuration overrides it whenever the key is present, whether it
	 * is true or false.
	 */
	public static Boolean isSchemaSyncEnabled(DBObject tableObjectFromJob) {
		Boolean enable_schema_sync = IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject() ,tableObjectFromJob.get("_id").toString(), "enable_schema_synchronization", false);
		if (tableObjectFromJob.containsField("ingestion_configuration")) {
			DBObject conf = (DBObject) tableObjectFromJob.get("ingestion_configuration");
			if(conf.containsField("schema_synchronization_enabled"))  enable_schema_sync = (Boolean) conf.get("schema_synchronization_enabled");
		}
		return enable_schema_sync;
	}


	
	/**
	 * For every table id listed in the source document, gives tables still marked new a default
	 * HDFS path under the source's path and clears the flag, so a second call leaves those tables
	 * alone. A table with no isNewTable field counts as new. The source document must exist and
	 * its tables list must hold ObjectIds. Tables that are not new keep whatever hdfs_path they
	 * already have.
	 */
	public static void addDefaultPathsForEachTable(String sourceID, String jobId) {
		store metadatastore = new store("");
		DBObject sourcesObj = metadatastore.getObjectById("sources", new ObjectId(sourceID));
		if(sourcesObj.containsField("tables")) {
			BasicDBList tablesList = (BasicDBList)sourcesObj.get("tables");
			Iterator <Object> iter = tablesList.iterator();
			while(iter.hasNext()) {
				ObjectId tableId = (ObjectId) iter.next();
				DBObject obj = metadatastore.getObjectById("tables", tableId);
				Boolean isNewTable = true;
				if(obj.containsField("isNewTable")) isNewTable = (Boolean) obj.get("isNewTable");
				if(isNewTable) {
					// The path is the source hdfs_path after IWPathUtil.addSeparatorIfNotExists,
					// then the table id in hex, then "/". For example, source path "/data/src" and
					// id hex "abc" give "/data/src/abc/" if a separator is added.
					String table_hdfs_path = IWPathUtil.addSeparatorIfNotExists((String) sourcesObj.get("hdfs_path")) + (tableId.toHexString())+"/";
					LOGGER.info("CRAWLING: Adding Default path: " + table_hdfs_path + " to table " + obj.get("table"));
					obj.put("hdfs_path", table_hdfs_path);
					obj.put("isNewTable", false);

					DBObject searchObj = new BasicDBObject();
					searchObj.put("_id", tableId);

					// The whole table document, with the new path and the cleared flag, replaces
					// the stored one, matched by _id.
					metadatastore.update("tables", obj, searchObj);
				}
			}
		}
		
		
		
	}
	
    /**
     * Passes any non-null value through unchanged and throws IWException for null, so callers can
     * inline it where a missing value must stop the job.
     */
    public static Object getNonNull(Object result) {
        if (result != null) {
            return result;
        } else {
            throw new IWException(result + "is null.");
        }
    }
    
    
    /**
     * Decides whether an RDBMS table job loads only changed rows (true) or does a full load
     * (false). isCDC wins outright. Otherwise only an ingest-now job on a non-"full-load" table
     * that is already crawled returns true; crawled means either isCrawled is true or
     * IWUtil.isTableCrawled says so. Every other case, including initialize-and-ingest jobs, falls
     * through to false. syncType must not be null.
     */
    public static boolean checkIfIsCDCForRDBMS(DBObject tableObject, String syncType, boolean isIngestNow, boolean isCDC) {
	    String tableName = (String) tableObject.get("table");
	    if(isCDC) {
	    	LOGGER.info("This job will only fetch the changed date.");
	    	return true;
	    }
	    
        if (isIngestNow == true) {
            // This is a job to ingest an already existing table
            if ((!syncType.equals("full-load") && (tableObject.get("isCrawled") != null
                    && tableObject.get("isCrawled").equals(true))) || (!syncType.equals("full-load") && IWUtil.isTableCrawled(tableObject))) {
                LOGGER.info(tableName + " is a CDC-configured table. Only the changed data will be ingested.");
                return true;
            } else if (syncType.equals("full-load") || (!syncType.equals("full-load") && tableObject.get("isCrawled") == null) || 
                    (!syncType.equals("full-load") && tableObject.get("isCrawled").equals(false)) || (!syncType.equals("full-load") && !IWUtil.isTableCrawled(tableObject))) {
                LOGGER.info(tableName + " is either a full-load table, or a cdc table that has never been ingested before. A full-load will be performed. ");
                return false;
            }
        } else {
            LOGGER.info("This is a job to initialize and ingest the table.");
        }
        return false;
    }
    
    /**
     * File-ingestion variant. CDC applies only when IWUtil.isTableCrawled reports the Mongo table
     * as crawled and the job's sync_type is anything other than "full-load". The job table object
     * must carry ingestion_configuration with sync_type, or this throws NullPointerException.
     */
    public static boolean checkIfIsCDCForDFI(DBObject tableObj, DBObject tableObjectFromJob) {
        String tableName = (String) tableObj.get("table");
        DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
        String syncType = (String) confObj.get("sync_type");
        if (IWUtil.isTableCrawled(tableObj) && !syncType.equals("full-load")) {
            LOGGER.info("This is a CDC table." +tableName +" has been crawled before and only the changed data will be ingested.");
            return true;
        } else {
            LOGGER.info(tableName + " is either a full-load table, or a cdc table that has never been ingested before. A full-load will be performed.");
            return false;
        }
    }
    
    /**
     * For Oracle sources with USE_TEMP_TABLE_FOR_LOG_BASED_CDC on (default true), copies the
     * log-miner contents into the temp log table through LogBasedCDCUtil and returns the value it
     * reports. For other databases or with the flag off it returns 0. Any failure becomes an
     * IWException with the ERROR_CREATING_TEMP_TABLE_FOR_LOGMINER code.
     */
    public static long oracleLogBasedCDCUsingTempTable(JobParameters params, Connection conn) {
        long val = 0l;
        try {
            if (params.databaseType.equalsIgnoreCase("ORACLE") && IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "USE_TEMP_TABLE_FOR_LOG_BASED_CDC", true)) {
                val = LogBasedCDCUtil.loadTemplogTableIfRequired(conn, params);
               
            }
        } catch (Exception e) {
            throw new IWException("Error copying logminer contents to temp table", IngestionException.ERROR_CREATING_TEMP_TABLE_FOR_LOGMINER);
        }
        return val;
    }
    
    /**
     * Counterpart of oracleLogBasedCDCUsingTempTable. The temp table is cleared only for Oracle,
     * with the temp-table approach enabled and PERSIST_LOG_BASED_TEMP_TABLE false, so persisted
     * tables survive between runs. Returns 0 when nothing is cleared; failures become IWException
     * with ERROR_RUNNING_QUERY.
     */
    public static int cleanLogTempTableIfRequired(JobParameters params, Connection conn) {
    	int val = 0;
    	boolean persistTempTable = IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(),
				"PERSIST_LOG_BASED_TEMP_TABLE", IWConstants.PERSIST_LOG_BASED_TEMP_TABLE);
    	try {
            if (params.databaseType.equalsIgnoreCase("ORACLE") && !persistTempTable && IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "USE_TEMP_TABLE_FOR_LOG_BASED_CDC", true)) {
                val = LogBasedCDCUtil.clearTempTableIfRequired(params.jobId, conn, params.dbSchema, params.sourceID);
            }
            
        } catch(Exception e) {
            throw new IWException("Error clearing temp table", IngestionException.ERROR_RUNNING_QUERY);
        }
    	return val;
    }
    
    /**
     * Copies per-column parse formats from source configuration onto the table's source_columns
     * and saves the table only if at least one column got a format. The lookup key is
     * "<origTableName>.<origName>.parse.format" in upper case, so table "Orders" and column
     * "created" look up "ORDERS.CREATED.PARSE.FORMAT". Empty column objects are skipped.
     */
    public static void addTImestampFormatsToColumns(String sourceId, DBObject tableObjectFromMongo) {
    	store metadatastore = new store("");
        String tableId = tableObjectFromMongo.get("_id").toString();
        String tableName = (String) tableObjectFromMongo.get("origTableName");
        DBObject searchObj = new BasicDBObject();
        searchObj.put("_id", new ObjectId(tableId));
        
        BasicDBList source_columnList = (BasicDBList)tableObjectFromMongo.get("source_columns");
        BasicDBList updated_source_columnList = new BasicDBList();
        boolean isanythingChanged = false;
        Iterator <Object> column = source_columnList.iterator(); 
		while (column.hasNext()) {
			BasicDBObject col = (BasicDBObject) column.next();
			// Column objects are changed in place, so the format lands in the list that already
			// sits on the table object.
			if(!col.isEmpty()) {
				String originalName = (String) col.get("origName");
				String key = tableName + "." + originalName + ".parse.format";
				String format = SourceConfig.getString(sourceId, key.toUpperCase(), null);
				
				if(StringUtils.isNotEmpty(format)) {
					isanythingChanged = true;
					col.put("format", format);
				}
				updated_source_columnList.add(col);
			}
		}
		
		// Nothing is written when no column had a configured format, which avoids a needless store
		// update.
		if(isanythingChanged)  {
			System.out.println("updatesd new table object to mongo");
    		tableObjectFromMongo.put("source_columns", source_columnList);
			metadatastore.update("tables", tableObjectFromMongo, searchObj);			
		} 
	}
    
	/**
	 * Applies table-level overrides of numeric Precision and Scale to both source_columns and
	 * columns. For each list it stores any override as targetPrecision or targetScale on the
	 * column. Each list is updated and persisted on its own, so source_columns may already be
	 * saved when validation of columns throws.
	 */
	public static void addOverridenDataFormatAttributesToColumns(DBObject tableObjectFromMongo){
        ArrayList<String> attributesToCheck = Lists.newArrayList("Precision","Scale");
		store metadatastore = new store("");
        String tableName = (String) tableObjectFromMongo.get("origTableName");
        DBObject searchObj = new BasicDBObject();

        String tableId = tableObjectFromMongo.get("_id").toString();
        searchObj.put("_id", new ObjectId(tableId));
        
        BasicDBList source_columnList = (BasicDBList)tableObjectFromMongo.get("source_columns");
        BasicDBList columnList = (BasicDBList)tableObjectFromMongo.get("columns");
        updateColumnList(tableObjectFromMongo, source_columnList, attributesToCheck, metadatastore, tableName,
				searchObj, tableId, "source_columns");
        updateColumnList(tableObjectFromMongo, columnList, attributesToCheck, metadatastore, tableName,
				searchObj, tableId, "columns");
	}

	/**
	 * Looks up "<origTableName>.<name>.<attribute>" in upper case for every column and attribute;
	 * for example "orders", "amount", "Scale" gives "ORDERS.AMOUNT.SCALE". A non-empty value is
	 * stored under "target" plus the attribute, for example targetScale. Only when something
	 * changed is the list put back on the table, validated and written; validation runs before the
	 * write, so an invalid override throws without saving this list.
	 */
	private static void updateColumnList(DBObject tableObjectFromMongo, BasicDBList columnList,
			ArrayList<String> attributesToCheck, store metadatastore, String tableName, DBObject searchObj,
			String tableId, String listName) {
		boolean isanythingChanged = false;
        Iterator <Object> column = columnList.iterator(); 
		while (column.hasNext()) {
			BasicDBObject col = (BasicDBObject) column.next();
			if(!col.isEmpty()) {
				String name = (String) col.get("name");
				for (String attribute : attributesToCheck) {
					String key = tableName + '.' + name + '.' + attribute;
					String value = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId, key.toUpperCase(), null);
					if(StringUtils.isNotEmpty(value)) {
						isanythingChanged = true;
						String targetKey = "target" + attribute;
						System.out.println("adding target column attribute: " + targetKey + " of column: " + name + " to " + value);
						col.put(targetKey, value);
					}
				}
			}
		}
		
		if(isanythingChanged)  {
			System.out.println("updating new table object to mongo for overriden columns");
    		tableObjectFromMongo.put(listName, columnList);
			validateColumns(columnList);
			metadatastore.update("tables", tableObjectFromMongo, searchObj);			
		} 
	}

	/**
	 * Rejects NUMERIC or DECIMAL columns whose targetPrecision equals targetScale, for example
	 * precision 10 with scale 10. Columns missing sqlType or either target attribute pass
	 * unchecked. All three values are parsed from their string form, so a non-numeric value throws
	 * NumberFormatException.
	 */
	private static void validateColumns(BasicDBList columnList) {
		for (Object object : columnList) {
			BasicDBObject col = (BasicDBObject) object;
			if(col.containsField("sqlType")) {
				int sqlType = Integer.parseInt(col.getString("sqlType"));
				if(sqlType == Types.NUMERIC || sqlType == Types.DECIMAL) {
					if(col.containsField("targetScale") && col.containsField("targetPrecision") ) {
						int targetPrecision = Integer.parseInt(col.getString("targetPrecision"));
						int targetScale = Integer.parseInt(col.getString("targetScale"));
						if(targetPrecision == targetScale) {
							throw new RuntimeException("Scale and precision cannot be equal. Precision should be greater then scale atleast by one.");
						}
					}
				}
			}
		}
	}
	
	/**
	 * Rebuilds the derived partition columns of a stored table from the job's
	 * ingestion_configuration. It first strips earlier derived columns, then appends freshly
	 * derived ones and saves the table. For file sources (databaseType "file") source_columns is
	 * neither read nor written; only columns changes.
	 */
	public static void addDerivedColumn(ObjectId tableId, String databaseType, DBObject tableObjFromJob) {
		BasicDBList derivedCols = new BasicDBList();
		store metadatastore = new store("");
		
		DBObject searchObj = new BasicDBObject();
		searchObj.put("_id", tableId);
		
		DBObject obj = metadatastore.getObjectById("tables", tableId);
		BasicDBList source_columnList = new BasicDBList();
		// The stored table must have both lists for RDBMS sources, because
		// removeDerivedPartitionsIfAny does not accept null.
		if(isRDBMSCrawl(databaseType)) source_columnList = removeDerivedPartitionsIfAny((BasicDBList) obj.get("source_columns"));
		
		BasicDBList columnList = removeDerivedPartitionsIfAny((BasicDBList) obj.get("columns"));
		
		
		if(tableObjFromJob.containsField("ingestion_configuration")) {
			DBObject configuration = (DBObject) tableObjFromJob.get("ingestion_configuration");
			derivedCols = getDerivedColumns(configuration, obj);
		}
		
		// Each derived column is numbered after the current end of columns. With 5 existing
		// columns, the first derived one gets at = 6 and the next at = 7, because each add grows
		// the list.
		for (Object object : derivedCols) {
			DBObject colObj = (DBObject) object;
			colObj.put("at", columnList.size() + 1);
			columnList.add(colObj);
		}
		
		if(isRDBMSCrawl(databaseType)) {
			// The same column objects, already carrying their "at" values, are appended to
			// source_columns too.
			source_columnList.addAll(derivedCols);
			obj.put("source_columns", source_columnList);
		}
		obj.put("columns", columnList);
		
		metadatastore.update("tables", obj, searchObj);	
	}


	/**
	 * Builds one VARCHAR(20) derived column per partition_key entry that names a derive column and
	 * resolves to a parent column through IWUtil.getParentColumn. Each derived column starts as a
	 * copy of its parent, so the parent stays unchanged. Entries without a parent, without a
	 * derive column name, or without a usable function or regex are dropped. The result is empty
	 * when there is no partition_key.
	 */
	public static BasicDBList getDerivedColumns(DBObject configuration, DBObject tableObj) {
		BasicDBList derivedCols = new BasicDBList();
		if(configuration.containsField("partition_key")) {
			BasicDBList partitionKeyList = (BasicDBList) configuration.get("partition_key");
			if(!CollectionUtils.isEmpty(partitionKeyList)) {
				for(int i = 0; i < partitionKeyList.size(); i++) {
					 DBObject partitionObj = (DBObject) partitionKeyList.get(i);
					String partitionKey = (String)partitionObj.get("partition_key_column");
					BasicDBObject parentColObj = IWUtil.getParentColumn(partitionKey, tableObj);
					DBObject colObj = parentColObj == null ? null : (DBObject) parentColObj.copy();
					if(colObj != null) {
						String origParentColName = (String)colObj.get("origName");
						String parentColName = (String)colObj.get("name");
						if(partitionObj.containsField("partition_key_derive_column")) {
							String derive_column = (String) partitionObj.get("partition_key_derive_column");
							if(!StringUtils.isEmpty(derive_column)) {
								// The stored name is the cleaned form of the configured derive
								// column name, while origName keeps the raw name as configured.
								String cleanedName = IWUtil.removeNonAlplaNumericCharsAndKeyWords(derive_column);
								colObj.put("type", "VARCHAR");
								colObj.put("size", 20);
								colObj.put("partition_key_derive_column", true);
								colObj.put("sqlType", Types.VARCHAR);
								colObj.put("targetSqlType", Types.VARCHAR);
								colObj.put("name", cleanedName);
								colObj.put("origName", derive_column);
								colObj.put("parent_col_orig_name", origParentColName);
								colObj.put("parent_col", parentColName);
								// Fields tied to the parent's origin in file schemas are removed
								// so the copy does not pass itself off as a detected or nested
								// source field.
								if(colObj.containsField("isDetectedFromData")) colObj.removeField("isDetectedFromData");
								if(colObj.containsField("json_schema_node_key")) colObj.removeField("json_schema_node_key");
								if(colObj.containsField("is_recursive_data_text_content")) colObj.removeField("is_recursive_data_text_content");
								if(colObj.containsField("is_mixed_element_text_content")) colObj.removeField("is_mixed_element_text_content");
								if(colObj.containsField("schema_path")) colObj.removeField("schema_path");
								boolean added = false;
								if(partitionObj.containsField("partition_key_derive_function")) {
									String derive_function = (String) partitionObj.get("partition_key_derive_function");
									// A non-empty derive function other than "regex" is enough to
									// keep the column; "regex" defers to the regex fields below.
									if(!StringUtils.isEmpty(derive_function) && !derive_function.equals("regex")) {
										colObj.put("derive_function", derive_function);
										derivedCols.add(colObj);
										added = true;
									}
									// is_epoch is copied whenever the entry has it and a derive
									// function key, even if the column ends up unused.
									if(partitionObj.containsField("is_epoch")) {
										colObj.put("is_epoch", (boolean)partitionObj.get("is_epoch"));
									}
								} 
								// Regex derivation needs both the pattern and the extract format
								// to be non-empty. The parent's format is dropped because the
								// value is extracted rather than parsed.
								if (!added && partitionObj.containsField("partition_key_regex") && partitionObj.containsField("partition_key_regex_extract_format")) {
									String derive_regex = (String) partitionObj.get("partition_key_regex");
									String derive_extractor = (String) partitionObj.get("partition_key_regex_extract_format");
									if(!StringUtils.isEmpty(derive_extractor) && !StringUtils.isEmpty(derive_regex) ) {
										colObj.put("derive_regex", derive_regex);
										colObj.put("derive_extractor", derive_extractor);
										if(colObj.containsField("format")) colObj.removeField("format");
										derivedCols.add(colObj);
									}
								}
							}
						}
					}
				}
			}
		}
		return derivedCols;
	}

	/**
	 * Any database type other than the literal "file" counts as RDBMS, including null-free unknown
	 * types; a null type throws.
	 */
	private static boolean isRDBMSCrawl(String databaseType) {
		return !databaseType.equals("file");
	}	


	/**
	 * Removes, in place, every column flagged partition_key_derive_column = true and returns the
	 * same list. Matches are gathered first and removed afterwards because removing during the
	 * iterator walk would throw ConcurrentModificationException. Null lists throw; empty lists
	 * come back untouched.
	 */
	private static BasicDBList removeDerivedPartitionsIfAny(BasicDBList columnList) {

		List<BasicDBObject> colsToDelete = new ArrayList();
		if(!columnList.isEmpty() && columnList.size() > 0) {
			Iterator <Object> column = columnList.iterator(); 
			while (column.hasNext()) {
				BasicDBObject col = (BasicDBObject) column.next();
				if (col.containsField("partition_key_derive_column") && (Boolean) col.get("partition_key_derive_column")) {
					colsToDelete.add(col);
				}
			}
			
			for (DBObject colToDelete : colsToDelete) {
				columnList.remove(colToDelete);
			}
		}
		
		return columnList;
	}

    /**
     * Estimates how many partitions the first partition_key entry yields. The result is 0 when
     * there is no configuration, no partition key or no resolvable parent column. It is 1 for
     * audit columns, when the configuration lacks the derive function or derive column keys, or
     * when the derive values are empty. Otherwise, only for TERADATA, it counts the distinct
     * derived values over a new connection. Other database types with derive settings throw
     * IWException.
     */
    public static long getNumberOfPartitions(DBObject tableObjectFromJob , DBObject origTableObject, String driver, String dbUrl, 
            String dbSchema, String databaseType, String dbUser, String dbPassword,  String jobId , String jobType) {
        long count = 0;
        LOGGER.info(IWJob.JOB_TYPE.CRAWL.name() + " Getting partitions...");
        if (tableObjectFromJob.containsField("ingestion_configuration")) {
            DBObject configuration = (DBObject) tableObjectFromJob.get("ingestion_configuration");
            if(configuration.containsField("partition_key")) {
                BasicDBList partition_key_list = (BasicDBList)configuration.get("partition_key");
                if (partition_key_list != null && !partition_key_list.isEmpty()) {
                    // Only the first partition key is considered; later entries do not affect the
                    // count.
                    String partitionKey = (String)((DBObject)partition_key_list.get(0)).get("partition_key_column");
                    DBObject colObj = IWUtil.getParentColumn(partitionKey, origTableObject);
                    if(colObj != null) {
                        if(colObj.containsField("isAuditColumn") && (Boolean)colObj.get("isAuditColumn")) {
                            return 1;
                        } else if(!configuration.containsField("partition_key_derive_function") || !configuration.containsField("partition_key_derive_column")) {
                            return 1;
                        } else if(!"TERADATA".equals(databaseType)) {
                            throw new IWException("derive on partition is not supported for database type " + databaseType);
                        }
                        // These are read from the configuration itself, not from the partition
                        // entry that getDerivedColumns uses.
                        String derive_function = (String) configuration.get("partition_key_derive_function");
                        String derive_column = (String) configuration.get("partition_key_derive_column");
                        if(!Objects.equals(derive_column, "") && ! derive_column.isEmpty() && !Objects.equals(derive_function, "") && !derive_function.isEmpty()) {
                            Connection conn = null;
                            try {
                                conn = IWUtil.getConnection(driver, dbUrl, dbUser, dbPassword, jobId ,IWJob.JOB_TYPE.CRAWL.name());
                                return getDistinctRowCount(conn, databaseType, dbSchema, origTableObject.get("origTableName").toString(), partitionKey, derive_function, jobId ,jobType);
                            } catch (SQLException e) {
                               LOGGER.error("SQLException while getting the number of primary partitions " + e.getMessage(), e);
                            } catch (Exception e) {
                                LOGGER.error(e.getMessage(), e);
                                return 1l;
                            } finally {
                                IWUtil.close(conn , jobId , IWJob.JOB_TYPE.CRAWL.name());
                            }   
                        }   
                        return 1;
                    } 
                }
            }
        }
        return count;

    }
    
    
    
    /**
     * Counts distinct values of a column, formatted through IWUtil.getPartitionFormat when a
     * derive function is given. Only TERADATA is handled; other types throw Exception. The value
     * comes from the last row read, and stays -1 if the query returns no rows.
     */
    public static long getDistinctRowCount(Connection conn, String databaseType, String schemaName, String tableName , String colName, String deriveFunction,  String jobId , String jobType) throws Exception {
        String format = null;
        if(deriveFunction!=null && !deriveFunction.isEmpty()) {
            format = IWUtil.getPartitionFormat(databaseType, deriveFunction);
        }
        if("TERADATA".equals(databaseType)) {
            // With format "YYYY" and column c this gives "c" (format 'YYYY') (varchar(20)), which
            // makes Teradata count distinct formatted strings rather than raw values.
            String column = format == null ? "\"" + colName + "\"" : "\"" + colName + "\" (format " + "\'" + format + "\'" + ") (varchar(20))";
            String table = "\"" + schemaName + "\".\"" + tableName + "\"";
            String rowCountQuery;
            if ( !databaseType.equals("ORACLE") && !databaseType.equals("TERADATA") ) {
                rowCountQuery = "select count(distinct(`" + colName + "`)) as numOfRows from " + table;
            } else {
                rowCountQuery = "select count(distinct(" + column + ")) as numOfRows from " + table;
            }

            LOGGER.info("" + rowCountQuery);
            ResultSet rowCount = null;
            Statement getRowCountStatement = null;
            long number = -1;
            try {
                getRowCountStatement = conn.createStatement();
                rowCount = getRowCountStatement.executeQuery(rowCountQuery);
                while (rowCount.next()) {
                    String numOfRows = rowCount.getString("numOfRows");
                    number = Long.parseLong(numOfRows);

                }
                // Closing here and again in finally is harmless: JDBC close on an already closed
                // result set or statement has no effect.
                rowCount.close();
                getRowCountStatement.close();
            } finally {
                if (rowCount != null) {
                    rowCount.close();
                }
                if (getRowCountStatement != null) {
                    getRowCountStatement.close();
                }
            }
            LOGGER.info(number +" number of chunks" );
            return number;
        } else {
            throw new Exception(" derive not supported for " + databaseType);
        }
    }

    /**
     * Builds a Chunk for chunked loads from ingestion_configuration.chunk_load. The column must
     * carry a name and an int sqlType that IWUtil.isChunkingSupported accepts, or IWException is
     * thrown; a missing chunk_load also throws. A derive function is applied only when
     * extract_from_col is absent or true; otherwise function and format stay empty strings.
     */
    public static Chunk getChunk(DBObject tableObjectFromJob, String databaseType) {
        DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
        if(confObj.containsField("chunk_load")) {
            DBObject chunk_load = (DBObject)confObj.get("chunk_load");
            DBObject col = (DBObject) chunk_load.get("column");
            String name = col.get("name").toString();
            int sqlType = (int)col.get("sqlType");
            if(!IWUtil.isChunkingSupported(sqlType)) {
                throw new IWException("Chunking not supported for column " + name + "'s dataType");
            }
            String format = "", deriveFunction = "";
            if (chunk_load.containsField("derive_function")) {
                boolean extract_from_col = true;
               
                if(chunk_load.containsField("extract_from_col")){
                    extract_from_col = (boolean)chunk_load.get("extract_from_col");
                } 
                if(extract_from_col) {
                    deriveFunction = chunk_load.get("derive_function").toString();
                    format = IWUtil.getPartitionFormat(databaseType, deriveFunction);
                }
            }
            return new Chunk(tableObjectFromJob.get("_id").toString(), name, sqlType, null, deriveFunction, format);
            
        } else {
            throw new IWException("Chunk details absent");
        }
    }
    
    /**
     * Appends Sqoop's $CONDITIONS placeholder, which Sqoop replaces with each split's range. With
     * chunkWhereClause " where id > 5", query "select * from t" becomes "select * from t where id
     * > 5 and  $CONDITIONS". Without a chunk clause it becomes "select * from t where
     * $CONDITIONS", so the query must not already have a WHERE of its own.
     */
    public static String getWhereClauseAddedQueryForSqoop(String query, Map<String, String> params) {
        String whereClause = params.get("chunkWhereClause");
        if(whereClause != null && !whereClause.isEmpty()) {
            whereClause += " and ";
        } else {
            whereClause =  " where ";
        }
        String conditionString = whereClause + " $CONDITIONS";
        query = query + conditionString ;
        return query;
    }

    /**
     * Best-effort cleanup: failures to delete the directory are only logged, so the job carries
     * on.
     */
    public static void removeSqoopDir(String dirName) {
        try {
        FileUtils.deleteDirectory(new File(dirName));
        } catch (Exception e) {
            LOGGER.info("Caught exception while trying to delete sqoop directory " + e.getMessage(), e);
        }
    }

    /**
     * Stores the Sqoop column-type mapping after dropping one trailing comma, so
     * "a=String,b=Integer," becomes "a=String,b=Integer". An empty or null input stores an
     * explicit null under "mapcolumns".
     */
    public static void addMapColumns(Map<String, String> sqoopParams, String mapColumns) {
        if(mapColumns != null && !mapColumns.isEmpty()) {
            if(mapColumns.charAt(mapColumns.length() - 1) == ',') {
                mapColumns = mapColumns.substring(0, mapColumns.length() - 1) ;
            }
            sqoopParams.put("mapcolumns", mapColumns);
        } else {
            sqoopParams.put("mapcolumns", null);
        }
    }

	/**
	 * Picks the SQL Server format constant for the column's dateTimeType, compared
	 * case-insensitively. An unrecognised type returns the caller's format unchanged, and the
	 * column must carry dateTimeType or a NullPointerException follows.
	 */
	public static String getFormatForDateTimeColumn(BasicDBObject col, String format) {
		String dateTimeType = (String)col.get("dateTimeType");
		if(dateTimeType.equalsIgnoreCase("DateTime")) {
			format = IWConstants.sqlServerDateTimeFormat;
		} 
		if(dateTimeType.equalsIgnoreCase("Date")) {
			format = IWConstants.sqlServerDateFormat;
		}
		if(dateTimeType.equalsIgnoreCase("Time")) {
			format = IWConstants.sqlServerTimeFormat;
		}
		
		return format;
	}


	/**
	 * Appends a derived partition column to a select list. For parent_col "ts", format "yyyy" and
	 * name "ts_year" it adds ,format("ts",'yyyy') as "ts_year". Partitions on audit columns are
	 * refused with IWException.
	 */
	public static String addPartitionOnConstruct(String query, BasicDBObject col,
			String modifiedName, String format ,Boolean isAuditColumn) {
		if(isAuditColumn) {
			throw new IWException("Audit column partition is not supported");
		}
		String parent_column = (String)col.get("parent_col");
		query = query + "," + "format(\"" + parent_column + "\",\'"
				+ format + "\') as \"" + modifiedName + "\"";
		return query;
	}
	/**
	 * Appends an integer split-by expression. For parent_col "ts", format "yyyyMM" and name
	 * "ts_split" it adds ,CAST(format("ts", 'yyyyMM') as INT) as "TS_SPLIT", with the alias
	 * upper-cased. Audit-column splits throw IWException.
	 */
	public static String addSplitByConstruct(String query, BasicDBObject col, String modifiedName, Boolean isAuditColumnSplit, String splitByformat) {
	    if(isAuditColumnSplit) {
            throw new IWException("Audit column split is not supported");
        }
	    String parent_column = (String)col.get("parent_col");
	    query = query + ",CAST(format(" + "\"" + parent_column + "\", \'" + splitByformat + "\') as INT) as " + "\"" +modifiedName.toUpperCase() + "\"";
	    return query;
	}

	/**
	 * Returns the value that marks the end of this load, usually a timestamp but an offset for
	 * SybaseIQ log CDC. It starts from the current time, replaced by the database time for Oracle
	 * full loads. Later branches keyed on database type and sync type overwrite it, so at most one
	 * specific branch decides the result. DB2 with cdc-agent returns the current time immediately.
	 */
	public static String getLoadTimeStamp(String syncType, DBObject tableObject, Connection conn, String schema,
			boolean isCDC, boolean isChunkLoad, boolean isFirstChunk, long logFileSequenceNumber, String databaseType, DBObject tableObjFromJob) {
		if(databaseType.equalsIgnoreCase("DB2") && syncType.equalsIgnoreCase("cdc-agent")){
			return IWUtil.getCurrentTimeStamp();
		}
		String loadTime = IWUtil.getCurrentTimeStamp();
		if(databaseType.equalsIgnoreCase("ORACLE") && syncType.equalsIgnoreCase("full-load")) {
			loadTime = getOracleFullLoadTime(conn);
		}
		DBObject confObj = (DBObject) tableObjFromJob.get("ingestion_configuration");
		String jobExecTime = IWUtil.getCurrentTimeStamp();
		LOGGER.info("jobExecutionTime:" +jobExecTime);
		ObjectId tableId = (ObjectId)tableObject.get("_id");
		// The stored CDC start time of this table is the lower bound for every incremental query
		// below.
		String cdcStartTime = QueryUtils.getCDCStartTime(tableId);
		String tableName = (String)tableObject.get("origTableName");
		// Every chunk after the first reuses the stored start time as its load time, so all chunks
		// of one run share the same value. When none is stored it falls back to the current or
		// Oracle time computed above.
		if(isChunkLoad) {
			if(!isFirstChunk) {
				String prevLoadTime = QueryUtils.getCDCStartTime(tableId);
				if(StringUtils.isEmpty(prevLoadTime)) return loadTime;
				return prevLoadTime;
			}
		} else {
			// Non-chunked loads may shift the start time to a sliding-window start taken from
			// ingestion_configuration.
			cdcStartTime = QueryUtils.getSlidingWindowStartTime(cdcStartTime, confObj);
		}
		// Timestamp-column and query CDC take the latest record timestamp from the source itself,
		// for any database type.
		if (syncType.equals("cdc-timestamp-column") || syncType.equals("cdc-query")) {
			LOGGER.info("JobExecutionTime:" +jobExecTime);
			loadTime = QueryUtils.getLatestIngestRecordTimestamp(conn, schema, tableName,
					isCDC, tableObject, jobExecTime, cdcStartTime, databaseType, tableObjFromJob);
			LOGGER.info("LoadTime:" +loadTime);
		}
		if(databaseType.equalsIgnoreCase("ORACLE") && syncType.equalsIgnoreCase("cdc-ogg")) {
			if(isCDC) {
				// The first Oracle GoldenGate CDC run has no stored start, so the table's
				// PAST_TIMESTAMP setting is used, with "0001-01-01 00:00:00" as the default.
				if(StringUtils.isEmpty(cdcStartTime)) {
					cdcStartTime = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toHexString(), "PAST_TIMESTAMP", "0001-01-01 00:00:00");
				}
				// GoldenGate queries the capture schema and instance named in the configuration,
				// not the source table itself.
				schema = (String) confObj.get("ogg_connection_schema");
				tableName = (String) confObj.get("ogg_captured_instance_name");
				loadTime = getOracleOggCDCLoadTime(conn, IngestionGlobalParams.getJobObject(), schema, tableId.toHexString(), tableName, cdcStartTime);
			} else {
				loadTime = getOracleFullLoadTime(conn);
			}
		}
		if(databaseType.equalsIgnoreCase("SQL Server") && syncType.equals("cdc-log")) {
			if(isCDC) {
				loadTime = getSQLServerLogBasedCDCLoadTime(conn, schema, tableName, cdcStartTime, confObj);
			} else {	
				loadTime = getSQLServerLogBasedFullLoadTime(conn, schema, tableName, confObj);
			}
		}
		if(databaseType.equalsIgnoreCase("SybaseIQ") && syncType.equals("cdc-log")) {
			StringBuilder command = new StringBuilder();
			command.setLength(0);
			String sybaseInstallationPath = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "SYBASE_INSTALLATION_PATH", null);
			String sybaseEdgeNodeFolder = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "SYBASE_EDGENODE_TEMP_FOLDER", null);
			String sybaseSourceingPath = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "SYBASE_CLIENT_SOURCING_PATH", null);
			int exitVal = 1;
			String logFileName = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "LOG_FILE_NAME", schema+".log");
			String firstCDCOffset = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "FIRST_CDC_OFFSET", null);
			if(isCDC){
				try{
					// An empty start or one containing ':' is a timestamp rather than an earlier
					// offset, so translation starts at the configured FIRST_CDC_OFFSET. Later runs
					// start at the offset saved by the previous run. In both branches the new end
					// offset comes from getMaximumOffset and becomes the returned load time.
					if(StringUtils.isEmpty(cdcStartTime) || cdcStartTime.contains(":")){
						loadTime = getMaximumOffset(schema, tableName, logFileName, tableId.toString());
						// The command sources the client environment, then runs dbtran on the log
						// file in the edge-node folder, writes "<table>.sql" there and passes the
						// range "<start>,<end>" with -ir. Every argument goes through shellQuote.
						command.append(" source ").append(shellQuote(sybaseSourceingPath)).append("; ");
						command.append(shellQuote(sybaseInstallationPath + "/dbtran")).append(" ").append(shellQuote(sybaseEdgeNodeFolder + "/" + logFileName));
						command.append(" -n ").append(shellQuote(sybaseEdgeNodeFolder + "/" + tableName + ".sql"));
						command.append(" -it ").append(shellQuote(tableName));
						command.append(" -ir ").append(shellQuote(firstCDCOffset + "," + loadTime));
						command.append(" -y");
						LOGGER.info("first cdc :"+command);
					}else{
						loadTime = getMaximumOffset(schema, tableName, logFileName, tableId.toString());
						command.append(" source ").append(shellQuote(sybaseSourceingPath)).append("; ");
						command.append(shellQuote(sybaseInstallationPath + "/dbtran")).append(" ").append(shellQuote(sybaseEdgeNodeFolder + "/" + logFileName));
						command.append(" -n ").append(shellQuote(sybaseEdgeNodeFolder + "/" + tableName + ".sql"));
						command.append(" -it ").append(shellQuote(tableName));
						command.append(" -ir ").append(shellQuote(cdcStartTime + "," + loadTime));
						command.append(" -y");
						LOGGER.info("Not first cdc :"+command);
					}
					// bash -c is needed because the command chains source and dbtran with ';'.
					ProcessBuilder processBuilder = new ProcessBuilder(
							"bash", "-c", command.toString());

					Process proc = processBuilder.start();
					BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
					BufferedReader stdError = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
					// Standard output is read to its end before standard error, and the exit code
					// is taken only after both streams are drained.
					String s ="";
					LOGGER.info("Here is the standard output of the sybase script(if any) :\n");
					while ((s = stdInput.readLine()) != null) {
						LOGGER.info(s);
					}
					LOGGER.info("Here is the standard error of the  sybase script (if any):\n");
					while ((s = stdError.readLine()) != null) {
						LOGGER.info(s);
					}
					exitVal = proc.waitFor();
					if(exitVal != 0) {
						throw new IWException("Sybase log translation failed with exit code " + exitVal);
					}
				}catch(Exception e){
					LOGGER.error(Throwables.getStackTraceAsString(e));
					throw new IWException(e.getMessage(), e);
				}
			}else{
				// Non-CDC SybaseIQ runs use the current time as the load time.
				loadTime = IWUtil.getCurrentTimeStamp();
			}
		}
		if(databaseType.equalsIgnoreCase("DB2") && syncType.equalsIgnoreCase("cdc-log")) {
			if(isCDC) {
				loadTime = getDB2LogBasedCDCLoadTime(conn, schema, tableName, isCDC, cdcStartTime, jobExecTime, confObj);
			} else {	
				loadTime = getDB2CurrentTimeStampFromDB(conn, schema, tableName);
			}
		}
		LOGGER.info("LoadTime for " +tableName +" : " +loadTime);
		return loadTime;
	}
	
	/**
	 * Uses the latest change time recorded in SQL Server's cdc.<capture instance>_ct table as the
	 * full-load time, so the next CDC run starts where the captured changes end. If the query
	 * fails, for example because capture is not enabled, or the table has no rows and max returns
	 * null, the database's current_timestamp is used instead.
	 */
	private static String getSQLServerLogBasedFullLoadTime(Connection conn, String schema, String tableName, DBObject confObj) {
		String maxLoadTime = null;
		String capturedTableName = null;
		try {				
			String captureInstanceName = QueryUtils.getCaptureInstanceName(schema, tableName, confObj);
			capturedTableName = "\"" + captureInstanceName + "_ct" + "\"";
			String sqlStmt = "select max(sys.fn_cdc_map_lsn_to_time(__$START_LSN)) from " + "cdc" + "." + capturedTableName;
			LOGGER.info("SQLServer load time query for log based during full load : " + sqlStmt );	
			try (PreparedStatement prpStmt = conn.prepareStatement(sqlStmt)) {
				try (ResultSet rs = prpStmt.executeQuery()) {
					while (rs.next()) {
						maxLoadTime = rs.getString(1);
					}
				}
			}
		} catch(Exception ex) {
			LOGGER.info("Either logging has not been enabled for the table or there is an issue while querying the table : " + capturedTableName + ". If logging is not enabled please make sure that the logging is enabled for the table before doing first cdc. Getting current timestamp from db and using it as load time for the full-load job");
			return getSQLServerCurrentTimeStampFromDB(conn);
		}
		if(maxLoadTime == null)  return getSQLServerCurrentTimeStampFromDB(conn);
		return maxLoadTime;
	}
	
	/**
	 * Reads Oracle systimestamp and keeps only the first two space-separated parts, so a value
	 * shaped "D T Z" becomes "D T". When CrawlHelper.isECBSource is true for the global source
	 * object, the query is not run and is returned wrapped as {{{query}}}. Any failure becomes
	 * IWException.
	 */
	private static String getOracleFullLoadTime(Connection conn) {
		String maxLogTime = null;
		try {
			String sqlStmt = "select systimestamp from dual";
			LOGGER.info("Oracle Golden Gate full load time query: " +sqlStmt);
			if (CrawlHelper.isECBSource(IngestionGlobalParams.sourceObj)) {
				return String.format("{{{%s}}}", sqlStmt);
			}

			try (PreparedStatement prpStmt = conn.prepareStatement(sqlStmt);
					ResultSet rs = prpStmt.executeQuery()) {
				while (rs.next()) {
					maxLogTime = rs.getString(1);
					String[] arr = maxLogTime.split(" ");
					maxLogTime = arr[0] + " " + arr[1];
				}
			}
			return maxLogTime;
		} catch (Exception ex) {
			throw new IWException("Error while getting loadtime for the golden gate full load job : " + ex , ex);
		}
	}
	

	
	/**
	 * Finds the newest value of the refresh column (OGG_REFRESH_COL, default REFRESH_DATETIME) at
	 * or after cdcStartTime in the GoldenGate capture table. A null maximum, meaning no new rows,
	 * maps to "0001-01-01 00:00:00". The start time is inlined into to_timestamp with the Oracle
	 * date-time format constant, so it must match that format.
	 */
	private static String getOracleOggCDCLoadTime(Connection conn, DBObject jobObject, String schema, String tableId, String tableName, String cdcStartTime) throws IWException {
		String maxLogTime = null;
		try {
			String sqlStmt = null;
			String refreshCol = IngestionConfig.getStringFromTable(jobObject, tableId, "OGG_REFRESH_COL", "REFRESH_DATETIME");
			sqlStmt = "select max(\"" + refreshCol + "\") as maxtimestamp from \"" + schema + "\".\"" + tableName + "\" where \"" + refreshCol + "\" >= to_timestamp('" + cdcStartTime + "','" + IWConstants.oracleDateTimeFormat + "')";
			LOGGER.info("Oracle Golden Gate cdc load time query: " +sqlStmt);
			try (PreparedStatement prpStmt = conn.prepareStatement(sqlStmt);
					ResultSet rs = prpStmt.executeQuery()) {
				while (rs.next()) {
					Object col = rs.getObject("maxtimestamp");
					if (col == null) maxLogTime = "0001-01-01 00:00:00";
					else maxLogTime = col.toString();
				}
			}
			return maxLogTime;

		} catch (Exception ex) {
			throw new IWException("Error while getting loadtime for the golden gate cdc job : " + ex, ex);
		}

	}
	



    /**
     * Reads DB2's current timestamp from sysibm.sysdummy1 and formats it through
     * IWUtil.getFormattedTime. An empty result or any SQL error becomes IWException, so the
     * local-time default on the first line never reaches the caller.
     */
    private static String getDB2CurrentTimeStampFromDB(Connection conn, String schema, String tableName) {
    	String loadTime =  IWUtil.getCurrentTime();
    	String query = "select current timestamp from sysibm.sysdummy1";
    	try (PreparedStatement statement1 = conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                    ResultSet resultSet = statement1.executeQuery()) {
                
                if (!resultSet.next()) {
                    throw new IWException("No results found");
                }
                do {
                	loadTime = resultSet.getString("1");
                } while (resultSet.next());
           
        } catch (Exception e) {
            LOGGER.error("CRAWLING "+ExceptionUtils.getStackTrace(e));
            throw new IWException("Error getting load time for full load ", e);
        }
      
    	return IWUtil.getFormattedTime(loadTime);
    }
    
	/**
	 * Takes the newest IBMSNAP_LOGMARKER among DB2 units of work that touched this table's CD
	 * table. The window is strictly after cdcStartTime and, when a sliding-window end is set, up
	 * to and including cdc_end_date. A window with no changes yields null. Errors are rethrown
	 * with only their message.
	 */
	private static String getDB2LogBasedCDCLoadTime(Connection conn, String schema, String tableName, boolean isCDC, String cdcStartTime, String jobExecTime, DBObject confObj) {
		String maxLogTime = null;
		try {
			String sqlStmt = null;
			String slidingWindowEndTimestamp = null;
			
			boolean isSlidingWindowEndSpecified = QueryUtils.isSlidingWindowEndSpecified(confObj);
			if(isSlidingWindowEndSpecified) slidingWindowEndTimestamp = (String) confObj.get("cdc_end_date");
			
			String CDSchema = IWUtil.getCDSchemaName(schema, confObj);
			String CDTableName = IWUtil.getCDTableName(schema, tableName, confObj);
			if (isSlidingWindowEndSpecified) {
				sqlStmt = "select max(IBMSNAP_LOGMARKER) from ASN.IBMSNAP_UOW asn join " + CDSchema + "." + CDTableName
						+ " cd on asn.IBMSNAP_COMMITSEQ=cd.IBMSNAP_COMMITSEQ where asn.IBMSNAP_LOGMARKER>" + "'"
						+ (cdcStartTime) + "'" + " and asn.IBMSNAP_LOGMARKER<=" + "'" + slidingWindowEndTimestamp + "'";
				LOGGER.info("DB2 load time query for log based : " + sqlStmt );
			} else {
				sqlStmt = "select max(IBMSNAP_LOGMARKER) from ASN.IBMSNAP_UOW asn join " + CDSchema + "." + CDTableName
						+ " cd on asn.IBMSNAP_COMMITSEQ=cd.IBMSNAP_COMMITSEQ where asn.IBMSNAP_LOGMARKER>" + "'"
						+ (cdcStartTime) + "'";
				LOGGER.info("DB2 load time query for log based : " + sqlStmt );
			}
			try (PreparedStatement prpStmt = conn.prepareStatement(sqlStmt)) {
				try (ResultSet rs = prpStmt.executeQuery()) {
					while (rs.next()) {
						maxLogTime = rs.getString(1);
					}
				}
			}
			return maxLogTime;
		} catch (Exception ex) {
			throw new IWException(ex.getMessage());
		}
	}
    
    /**
     * Reads SQL Server current_timestamp and formats it through IWUtil.getFormattedTime. No row or
     * any SQL error becomes IWException.
     */
    private static String getSQLServerCurrentTimeStampFromDB(Connection conn) {
    	  String loadTime =  null;
  	      String query = "select current_timestamp as nextCDCTime";
          try (PreparedStatement statement1 = conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
               ResultSet resultSet = statement1.executeQuery()) {
               
               if (!resultSet.next()) {
                   throw new IWException("No results found");
               }
               do {
                   loadTime = resultSet.getString("nextCDCTime");
               } while (resultSet.next());
          
           } catch (Exception e) {
               LOGGER.error("CRAWLING: "+ExceptionUtils.getStackTrace(e),e);
               throw new IWException("Error getting load time for full load ");
           }
         
       	return IWUtil.getFormattedTime(loadTime);
       }
    
    
    
    
    
	/**
	 * Wraps a value in single quotes for bash and turns each embedded quote into '\'' so the shell
	 * sees one literal word. For example it's becomes 'it'\''s'. A null value becomes 'null'
	 * through String.valueOf.
	 */
	private static String shellQuote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	/**
	 * Runs dbtran over the whole log file for one table, appending its output to
	 * "<table>_offset.txt" in the edge-node folder. It then returns the last space-separated token
	 * of that file's last line; a last line "a b 4821" gives "4821". The installation path and
	 * edge-node folder must be configured, or IWException is thrown.
	 */
	public static String getMaximumOffset(String schema,String tableName, String logFileName, String tableId) throws IOException {
		String offset = null;
		String sybaseInstallationPath = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "SYBASE_INSTALLATION_PATH", null);
		String sybaseEdgeNodeFolder = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "SYBASE_EDGENODE_TEMP_FOLDER", null);
		String sybaseSourceingPath = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "SYBASE_CLIENT_SOURCING_PATH", null);		
		if(StringUtils.isEmpty(sybaseInstallationPath)){
			LOGGER.info("Installation Path is Empty");
			throw new IWException("Installation Path cannot be empty. Please configure. ");}

		if(StringUtils.isEmpty(sybaseEdgeNodeFolder)){
			LOGGER.info("Temporary Sybase Folder does not exist.");
			throw new IWException("Create a folder in the edge Node and give the corresponding Edge Node Folder.");
		}

		StringBuilder command = new StringBuilder();
		command.append(" source ").append(shellQuote(sybaseSourceingPath)).append("; ");
		command.append(shellQuote(sybaseInstallationPath + "/dbtran")).append(" ").append(shellQuote(sybaseEdgeNodeFolder + "/" + logFileName));
		command.append(" -it ").append(shellQuote(tableName));
		command.append(" -n ").append(shellQuote(sybaseEdgeNodeFolder + "/" + tableName + "_dummy.sql"));
		command.append(" -y");
		// Output is appended with >>, so the file keeps growing across runs; only its final line
		// is read below.
		command.append(" >> ").append(shellQuote(sybaseEdgeNodeFolder + "/" + tableName + "_offset.txt"));
		LOGGER.info("Offset file generation command :" +command.toString());
		ProcessBuilder processBuilder = new ProcessBuilder(
				"bash", "-c", command.toString());

		try {
			Process proc = processBuilder.start();
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			BufferedReader stdError = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			String s ="";
			LOGGER.info("Here is the standard output of the sybase script(if any) :\n");
			while ((s = stdInput.readLine()) != null) {
				LOGGER.info(s);
			}
			LOGGER.info("Here is the standard error of the  sybase script (if any):\n");
			while ((s = stdError.readLine()) != null) {
				LOGGER.info(s);
			}
			// The exit code is not checked here; a failed run shows up only through the file that
			// is read next.
			proc.waitFor();			

		} catch(Exception e) {
			LOGGER.error(Throwables.getStackTraceAsString(e), e);
			throw new IWException("Error while generating offset file", e);
		}
		
		String offsetLine = null;
		String offsetfilepath = sybaseEdgeNodeFolder+"/"+tableName+"_offset.txt";
		String line;
		FileReader file = new FileReader(offsetfilepath);
		try(BufferedReader br = new BufferedReader(file))
		{
			while ((line = br.readLine()) != null){
				offsetLine = line;
			}
			// An empty file leaves offsetLine null, and that failure, like any read error,
			// surfaces as FileNotFoundException with the original message.
			String[] offsetParams = offsetLine.split(" ");
			for ( int i = 0; i < offsetParams.length; i++) {
				offset = offsetParams[i];
			}

		}
		catch (Exception e) {
			throw new FileNotFoundException(e.getMessage());
		} 

		return offset;
	}
    

	/**
	 * Takes the newest change time in SQL Server's cdc.<capture instance>_ct table at or after
	 * cdcStartTime, capped at cdc_end_date inclusive when a sliding-window end is configured. No
	 * matching rows yield null. Errors are rethrown with only their message.
	 */
	private static String getSQLServerLogBasedCDCLoadTime(Connection conn, String schema, String tableName, String cdcStartTime, DBObject confObj) {
		String maxLogTime = null;
		try {
			String sqlStmt = null;
			String slidingWindowEndTimestamp = null;
			
			boolean isSlidingWindowEndSpecified = QueryUtils.isSlidingWindowEndSpecified(confObj);
			if(isSlidingWindowEndSpecified) slidingWindowEndTimestamp = (String) confObj.get("cdc_end_date");
			
			String captureInstanceName = QueryUtils.getCaptureInstanceName(schema, tableName, confObj);
			String capturedTableName = "\"" + captureInstanceName + "_ct" + "\"";
			if (isSlidingWindowEndSpecified) {
				sqlStmt = "select max(sys.fn_cdc_map_lsn_to_time(__$START_LSN)) from " + "cdc" + "." + capturedTableName
						+ " where sys.fn_cdc_map_lsn_to_time(__$START_LSN) >=" + "'" + (cdcStartTime) + "'" + " and sys.fn_cdc_map_lsn_to_time(__$START_LSN) <=" + "'" + slidingWindowEndTimestamp + "'";
				LOGGER.info("SQLServer load time query for log based : " + sqlStmt );
			} else {
				sqlStmt = "select max(sys.fn_cdc_map_lsn_to_time(__$START_LSN)) from " + "cdc" + "." + capturedTableName
						+ " where sys.fn_cdc_map_lsn_to_time(__$START_LSN) >=" + "'" + (cdcStartTime) + "'";
				LOGGER.info("SQLServer load time query for log based : " + sqlStmt );
			}
			try (PreparedStatement prpStmt = conn.prepareStatement(sqlStmt)) {
				try (ResultSet rs = prpStmt.executeQuery()) {
					while (rs.next()) {
						maxLogTime = rs.getString(1);
					}
				}
			}
			return maxLogTime;
		} catch (Exception ex) {
			throw new IWException(ex.getMessage());
		}
	}
	

	
	
	/**
	 * Oracle log-based load time. It starts from the database's current timestamp. When the
	 * temp-table approach is on and this is a CDC run, it is replaced by the newest tscolumn
	 * recorded in the job group's temp log table for this schema and table. The result always goes
	 * through IWUtil.getFormattedTime, and failures at either step become IWException.
	 */
	public static String getOracleLogBasedCDCLoadTime(Connection conn, String schema, String tableName, String sourceID, String jobId, boolean isCDC, ObjectId tableId) {
		String loadTime = "2017-01-01 00:00:00";
		try {
			loadTime = getCurrentTimeStampFromDB(conn);
		} catch (Exception e) {
			throw new IWException("Error getting load time from db ");
		}
		
		boolean isTempTableApproach = IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "USE_TEMP_TABLE_FOR_LOG_BASED_CDC", true);
		if(isTempTableApproach && isCDC) {
			// The temp table name ends with the job's sub-entity id, so each table group reads
			// only its own copy of the log.
			String grpId = getSubEntityID(jobId);
			String tempDBNAme = IWUtil.getTempDBName(schema, sourceID);
			String tempTableName = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(), "temp_log_table_name", IWConstants.TEMP_LOG_TABLE_NAME) + grpId;
			// seg_owner is matched against the TABLE_SCHEMA override when set, else the source
			// schema, and table_name against the upper-cased table name.
			String tableSchema = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toHexString(), "TABLE_SCHEMA", schema);
			String query = "select max(tscolumn) as nextCDCTime FROM \"" + tempDBNAme + "\"" + "." + tempTableName + " where seg_owner = '" + tableSchema + "' AND table_name = '" + tableName.toUpperCase() + "'";

			LOGGER.info("timestamp query:" +query);
			try (PreparedStatement statement1 = conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
					ResultSet resultSet = statement1.executeQuery()) {

				if (!resultSet.next()) {
					throw new IWException("No results found");
				}
				do {
					loadTime = resultSet.getString("nextCDCTime");
				} while (resultSet.next());

			} catch (Exception e) {
				LOGGER.error("CRAWLING: "+ExceptionUtils.getStackTrace(e),e);
				throw new IWException("Error getting load time for cdc");
			}
		}
		return IWUtil.getFormattedTime(loadTime);
	}

    /**
     * Oracle-style current timestamp from dual, formatted through IWUtil.getFormattedTime. No row
     * or any error becomes IWException. Resources are closed in finally, and a failure while
     * closing is thrown as IWException too.
     */
    public static String getCurrentTimeStampFromDB(Connection conn) {
        String loadTime =  null;
        java.sql.ResultSet resultSet = null;
        java.sql.PreparedStatement statement1  = null;
        try {

            String query = "select current_timestamp as nextCDCTime from dual";
            resultSet = null;
            statement1 = conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);


            resultSet = statement1.executeQuery();

            if (!resultSet.next()) {
                throw new IWException("No results found");
            }
            do {
                loadTime = resultSet.getString("nextCDCTime");

            } while (resultSet.next());

        } catch (Exception e) {
            LOGGER.error(e.getMessage(),e);
            throw new IWException("Error getting load time for full load ", e);
        } finally {

            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch (SQLException e) {
                    throw new IWException("Error while closing resultset");
                }
            }
            if (statement1 != null) {
                try {
                    statement1.close();
                } catch (SQLException e) {
                    throw new IWException("Error while closing resultset and statement");
                }
            }
        }
        return IWUtil.getFormattedTime(loadTime);
    }

	/**
	 * Builds the column list for a schema-change load. It starts with the ZIW_ROW_ID column from
	 * "columns", then source columns that are natural-key, partition-key or parents of derived
	 * columns, each added once. Last come all new columns from colsFromSourceMap, in that
	 * HashMap's iteration order, which is unspecified. The first pass over source_columns only
	 * collects the parents of derived columns so the second pass can keep them.
	 */
	public static ArrayList<Column> getSchemaDeltaColumnList(DBObject origTableObject, HashMap<String, DBObject> colsFromSourceMap) {
		ArrayList<Column> newColumnList = new ArrayList<Column>();
		List <String> naturalKeyComponents  = IWUtil.naturalKeyFromTable(origTableObject);
		List <String> partitionKeyComponents  = IWUtil.partitionKey(origTableObject);
		BasicDBList columnList = (BasicDBList)origTableObject.get("source_columns");
		List<String> parentOfDerCols = new ArrayList<>();
		Iterator <Object> column = columnList.iterator();
		while (column.hasNext()) {
			BasicDBObject col = (BasicDBObject) column.next();
			// A derived column is recognised as one that QueryUtils.shouldColumnBeAddedToQuery
			// rejects but that names a parent; each parent name is recorded once.
			if(!col.isEmpty() && !QueryUtils.shouldColumnBeAddedToQuery(col) && col.containsField("parent_col_orig_name") && !parentOfDerCols.contains(((String) col.get("parent_col_orig_name")))){
				parentOfDerCols.add(((String)col.get("parent_col_orig_name")));
			}
		}
		newColumnList.add(new Column(getColumnObject(origTableObject, "ZIW_ROW_ID")));
		Iterator <Object> column1 = columnList.iterator();
		while (column1.hasNext()) {
			boolean isColAdded = false;
			BasicDBObject col = (BasicDBObject) column1.next();
			if(!col.isEmpty()) {
				String originalName = (String) col.get("origName");
				String modifiedName = (String) col.get("name");
				// Matching either the cleaned name or the original name counts. The isColAdded
				// flag stops a column that is both a key and a partition column from appearing
				// twice.
				if (!naturalKeyComponents.isEmpty() && (naturalKeyComponents.contains(modifiedName) || naturalKeyComponents.contains(originalName))){
					newColumnList.add(new Column(col));
					isColAdded = true;
				}
				if(!CollectionUtils.isEmpty(partitionKeyComponents) && (partitionKeyComponents.contains(modifiedName) ||
						partitionKeyComponents.contains(originalName)) && !isColAdded ) {
					newColumnList.add(new Column(col));
					isColAdded = true;
				}
				if(!CollectionUtils.isEmpty(parentOfDerCols) && (parentOfDerCols.contains(modifiedName) || parentOfDerCols
						.contains(originalName)) && !isColAdded) {
					newColumnList.add(new Column(col));
					isColAdded = true;
				}
			}
		}

		for (String colName : colsFromSourceMap.keySet()) {
			DBObject newColumnFromSource = colsFromSourceMap.get(colName);
			newColumnList.add(new Column(newColumnFromSource));
		}
		System.out.println("schema change columns list :" + newColumnList);

		return newColumnList;
	}

	/**
	 * Returns the last non-empty column in "columns" whose name matches case-insensitively, or
	 * null when none matches.
	 */
	private static BasicDBObject getColumnObject(DBObject origTableObject, String ziwRowId) {
		BasicDBObject rowIdCol = null;
		BasicDBList columnList = (BasicDBList)origTableObject.get("columns");
		Iterator <Object> column = columnList.iterator(); 
		while (column.hasNext()) {
			BasicDBObject col = (BasicDBObject) column.next();
			if(!col.isEmpty()) {
				String colName = (String) col.get("name");
				if(colName.equalsIgnoreCase(ziwRowId)) {
					rowIdCol = col;
				}
			}
		}
		return rowIdCol;
	}

	/**
	 * Indexes the job's table list by _id; if two entries share an id, the later one wins.
	 */
	public static Map<ObjectId, DBObject> getTableIdToTableObjectMap(String jobID) {
		BasicDBList tablesList = IWUtil.getTableList(jobID);
		Map<ObjectId, DBObject> tableIdtoObjectMap = new HashMap<ObjectId, DBObject>();
		Iterator <Object> iter = tablesList.iterator();
		while(iter.hasNext()) {
			DBObject tableObj = (DBObject) iter.next();
			ObjectId tableId = (ObjectId) tableObj.get("_id");
			tableIdtoObjectMap.put(tableId, tableObj);
		}
		return tableIdtoObjectMap;
	}

	/**
	 * Returns the table group's name only when the job's subEntityType is "table_group" (any case)
	 * and the group document has a name; otherwise null.
	 */
	public static String getTableGroupName(String jobID) {
		DBObject job = store.getObjectById("jobs", new ObjectId(jobID));

		if(job.containsField("subEntityId") && job.containsField("subEntityType")) {
			String subEntityType =  (String) job.get("subEntityType");
			if(subEntityType.equalsIgnoreCase("table_group"))  {
				ObjectId groupId = (ObjectId) job.get("subEntityId");
				DBObject tableGroup = store.getObjectById("table_groups", groupId);
				if(tableGroup.containsField("name")) {
					return (String) tableGroup.get("name");
				}
			}
		}
		return null;
	}

	/**
	 * Returns the job's subEntityId as hex, or null when the field is absent.
	 */
	public static String getSubEntityID(DBObject job) {
		if(job.containsField("subEntityId") ){
			ObjectId subEntityID = (ObjectId) job.get("subEntityId");
			return subEntityID.toHexString();
		}
		return null;
	}
	
	/**
	 * Same as the DBObject overload, but loads the job by id first.
	 */
	public static String getSubEntityID(String jobID) {
		DBObject job = store.getObjectById("jobs", new ObjectId(jobID));

		if(job.containsField("subEntityId") ) {
			ObjectId subEntityID = (ObjectId) job.get("subEntityId");
			return subEntityID.toHexString();
		}
		return null;
	}

	/**
	 * Splits a connection budget. With connection_quota, a percentage stored as int, it takes
	 * floor(quota × max / 100): quota 25 and max 10 give floor(2.5) = 2. Otherwise it divides
	 * evenly: max 10 over 4 tables gives 2, and max 3 over 5 gives 0, raised to 1. The result is
	 * never below 1, and numofTables of zero without a quota throws ArithmeticException.
	 */
	public static int getNumConnectionsForEntity(int maxConnections, DBObject obj, int numofTables) {
		int numConnections  = 1;
		if(obj.containsField("connection_quota")) {
			Double connection_quota  = new Double((int)obj.get("connection_quota"));
			numConnections = Math.max((int)Math.floor(connection_quota * maxConnections / 100), 1);
		} else {
			numConnections = Math.max(maxConnections / numofTables, 1);
		}
		return numConnections;
	}
	

	/**
	 * Closes a WHERE group the caller has already opened with "(". With
	 * fetch_null_timestamped_records on, it first ORs in null checks on the configured insert
	 * and/or update timestamp columns. For insert "ins" and update "upd" it appends OR ("ins" IS
	 * NULL  OR  "upd" IS NULL )), which also closes the outer group. MySQL quotes with backticks
	 * and every other type with double quotes.
	 */
	public static void fetchNullTimestampedRecords(DBObject tableObjectFromMongo, StringBuilder where, String dbType) {
	    String escapeChar;
	    if("MYSQL".equalsIgnoreCase(dbType)) { 
	        escapeChar = "`";
	    } else {
	        escapeChar = "\"";

        }
		ObjectId tableId = (ObjectId)tableObjectFromMongo.get("_id");
		Boolean fetchNullRecords = IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "fetch_null_timestamped_records", false);
		if(fetchNullRecords) {
			DBObject confObj = (DBObject) tableObjectFromMongo.get("ingestion_configuration");
			String ingestTimestamp = (String)confObj.get("timestamp_column_insert");
			String updateTimestamp = (String)confObj.get("timestamp_column_update");
			if(ingestTimestamp != null && !ingestTimestamp.isEmpty() && updateTimestamp != null && !updateTimestamp.isEmpty()) {
			    where.append(" OR (").append(escapeChar).append(ingestTimestamp).append(escapeChar).append(" IS NULL ").append(" OR  ").append(escapeChar).append(updateTimestamp).append(escapeChar).append(" IS NULL ))");
			} else if (ingestTimestamp != null && !ingestTimestamp.isEmpty()) {
			    where.append(" OR (").append(escapeChar).append(ingestTimestamp).append(escapeChar).append(" IS NULL ))");
			} else if (updateTimestamp != null && !updateTimestamp.isEmpty()) {
			    where.append(" OR (").append(escapeChar).append(updateTimestamp).append(escapeChar).append(" IS NULL ))");
			} else {
			    where.append(")");
			}
		} else if(!fetchNullRecords) {
			where.append(")");
		}
		
	}


	/**
	 * Refreshes Impala's cached metadata for the given tables, but does nothing when the crawl
	 * failed or Cloudera Impala support is off. isFullLoad is only logged; the updater is always
	 * created in "fullLoad" mode.
	 */
	public static void invalidateMetadataForImpala(List<String> tableNames, boolean isFullLoad,  boolean hasCrawlFailed, String dataLakeSchema, String jobId, String jobType) {
		LOGGER.debug(String.format("Proposing to invalidate Impala metadata cache %s, with params isFullLoad %s, hasCrawlFailed %s, dataLakeSchema %s", tableNames, isFullLoad, hasCrawlFailed, dataLakeSchema));
		Boolean impalaNotSupported = !IWConfigManager.isClouderaImpalaSupportEnabled();
		if(hasCrawlFailed || impalaNotSupported) {
			return;
		}
		ImpalaJDBCHelper impalaJDBCHelper = HiveUtils.buildImpalaJDBCHelper(dataLakeSchema, jobId, jobType);
        ImpalaMetadataUpdater impalaMetadataUpdater = new ImpalaMetadataUpdater(impalaJDBCHelper, "fullLoad");
        impalaMetadataUpdater.invalidateMetadata(tableNames);
	}


	/**
	 * Refreshes derived columns on the stored table. RDBMS sources first add the derived split-by
	 * column through SqoopUtil and then pass their real database type. Other sources pass "file",
	 * which leaves source_columns untouched in addDerivedColumn.
	 */
	public static void updateSchema(DBObject sourceObj, DBObject tableObjectFromJob, String jobId) {
		boolean isRDBMS = isRDBMSSource(sourceObj);
		ObjectId tableId = (ObjectId) tableObjectFromJob.get("_id");
		if(isRDBMS) {
			DBImport dbImport = getDBImport(sourceObj, jobId, false,false);
			String databaseType = dbImport.getDBType();
			SqoopUtil.addDerivedSplitBy(tableObjectFromJob, dbImport);
			addDerivedColumn(tableId, databaseType, tableObjectFromJob);
		} else {
			addDerivedColumn(tableId, "file", tableObjectFromJob);
		}
	}


	/**
	 * Only sourceType exactly "rdbms" counts; a missing field yields false.
	 */
	public static boolean isRDBMSSource(DBObject sourceObj) {
		return "rdbms".equals(sourceObj.get("sourceType"));
	}


	/**
	 * Builds a DBImport from the source's connection fields (database, connection_string,
	 * username, password, driver_name) through a DBUtils bound to that database type.
	 */
	public static DBImport getDBImport(DBObject sourceObj, String jobId,boolean isCDC,boolean isTPTorBCP) {
		DBObject connection = (DBObject) sourceObj.get("connection");
		String databaseType = (String)  connection.get("database");
		DBUtils dbUtils = new DBUtils(databaseType);
		String dbUrl =  (String) connection.get("connection_string");
		String dbUser = (String) connection.get("username");
		String dbPassword = (String) connection.get("password");
		String driver = (String) connection.get("driver_name");
		return dbUtils.getDB(dbUrl, dbUser, dbPassword, driver, jobId, isCDC,isTPTorBCP);
	}


	public static String getDatabaseType(DBObject sourceObj) {
		DBObject connection = (DBObject) sourceObj.get("connection");
		return (String)  connection.get("database");
	}


	/**
	 * True as soon as any table's sync_type is not "cdc-ogg" (any case); an empty map gives false.
	 * Each table object needs ingestion_configuration with sync_type.
	 */
	public static boolean anyNonOggTable(Map<ObjectId, DBObject> tableIdtoObjectMap) {
		boolean isAnyNonOggTable = false;
		for (Map.Entry<ObjectId, DBObject> entry : tableIdtoObjectMap.entrySet()) {
			DBObject tableObjectFromJob = entry.getValue();
			DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
			String syncType = (String) confObj.get("sync_type");
			if(!syncType.equalsIgnoreCase("cdc-ogg")) {
				isAnyNonOggTable = true;
				break;
			}
		}
		return isAnyNonOggTable;
	}
	
	/**
	 * Returns the table group document when the job's subEntityType is "table_group", else null.
	 */
	public static DBObject getTableGroupObject(String jobID) {
		DBObject job = store.getObjectById("jobs", new ObjectId(jobID));

		if(job.containsField("subEntityId") && job.containsField("subEntityType")) {
			String subEntityType =  (String) job.get("subEntityType");
			if(subEntityType.equalsIgnoreCase("table_group"))  {
				ObjectId groupId = (ObjectId) job.get("subEntityId");
				return store.getObjectById("table_groups", groupId);
			}
		}
		return null;
	}

	/**
	 * Unless STORE_DSPLIT_DATA is set for the table (default false), appends the derived split-by
	 * column from SqoopUtil to the caller's list, numbered at = size + 1. The source is loaded
	 * from the table's "source" id to build the DBImport. Nothing is persisted here; only the
	 * passed list changes.
	 */
	public static void addDerivedSplitColumnIfNeeded(DBObject tableObjFromJob, DBObject tableObjFromMongo, BasicDBList columnList, String jobId) {
		boolean storeDSplitData = IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(), ((ObjectId)tableObjFromJob.get("_id")).toHexString(), "STORE_DSPLIT_DATA", false);
		if(!storeDSplitData) {
			DBObject configuration = (DBObject) tableObjFromJob.get("ingestion_configuration");
			DBObject sourceObj = store.getObjectById("sources", (ObjectId)tableObjFromMongo.get("source"));
			DBObject splitByDerivedCol = SqoopUtil.getSplitByDerivedColumn(configuration, getDBImport(sourceObj, jobId, false,false), tableObjFromMongo);
			if(splitByDerivedCol != null) {
				splitByDerivedCol.put("at", columnList.size() + 1);
				columnList.add(splitByDerivedCol);
			}
		}
	}
	

}
