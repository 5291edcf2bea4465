/*
 * Prepares table metadata and parameter maps for Sqoop-based ingestion of relational tables.
 * addDerivedSplitBy reloads a table's stored metadata, strips any earlier derived split column
 * and, when the table's job configuration asks for it, appends a fresh one built by
 * getSplitByDerivedColumn. getIWSqoopParams fills a caller-supplied map with keys, partition,
 * mapper and reducer counts, boundary query and, for CDC runs, the incremental where clauses
 * produced by the QueryUtils builder matching the database type. The remaining helpers append
 * Sqoop directory arguments, format JDBC SSL properties and read the boundary query from the
 * ingestion configuration.
 */
package milerix.discovery.sqoop;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.dbcrawler.rdbms.utils.DBImport;
import milerix.discovery.utils.QueryUtils;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.mongodb.store;
import milerix.tools.security.encryption.DatabaseEncryptionUtils;
import milerix.tools.utils.Chunk;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqoopUtil {
    /**
     * Loads one hard-coded table document from the "tables" collection, strips its derived split
     * column from "columns" in memory and prints the result; nothing is written back.
     */
    public static void main(String[] args){
        DBObject obj = store.getObjectById("tables", new ObjectId("59d45ff5e4b0b3df4b1e1784"));
        BasicDBList columnList = removeDerivedSplitIfAny((BasicDBList)obj.get("columns"));

        System.out.println(columnList.toString());
    }
    private static final Logger LOGGER = LoggerFactory.getLogger(SqoopUtil.class);
    /**
     * Used both as the key read from the ingestion configuration and as the key written into the
     * Sqoop parameter map, so the two names stay identical.
     */
    private static final String BOUNDARY_QUERY_KEY = "boundary_query";
    /**
     * A boundary query is only read when this flag is stored as true; the value must be a Boolean.
     */
    private static final String IS_BOUNDARY_QUERY_ENABLED_KEY = "boundary_query_enabled";


    /**
     * Rewrites the stored table document so it carries at most the current derived split column.
     * The table is reloaded from the store by the job's _id rather than taken from
     * tableObjFromJob, so the update starts from the persisted column lists.
     */
    public static void addDerivedSplitBy(DBObject tableObjFromJob, DBImport dbImport){
        store metadatastore = new store("");

        DBObject obj = store.getObjectById("tables", (ObjectId) tableObjFromJob.get("_id"));
        // Any earlier derived column is removed first so that repeated runs replace it instead of
        // adding another copy to both lists.
        BasicDBList source_columnList = removeDerivedSplitIfAny((BasicDBList)obj.get("source_columns"));
        BasicDBList columnList = removeDerivedSplitIfAny((BasicDBList)obj.get("columns"));

        // Per-table setting with default false; when false the stripped lists are never saved and
        // the stored document keeps whatever derived column it already had.
        boolean storeDSplitData = IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(), ((ObjectId) tableObjFromJob.get("_id")).toHexString(), "STORE_DSPLIT_DATA", false);

        if(storeDSplitData) {

            DBObject splitByDerivedCol = null;
            if(tableObjFromJob.containsField("ingestion_configuration")) {
                DBObject configuration = (DBObject)tableObjFromJob.get("ingestion_configuration");
                splitByDerivedCol = getSplitByDerivedColumn(configuration, dbImport, obj);
                // getSplitByDerivedColumn returns null unless the split key and both derive
                // settings are present and non-empty, in which case only the removal is saved.
                if(splitByDerivedCol!=null){
                    // The new column is placed one past the current end: with 5 columns left after
                    // removal, "at" becomes 6. The same object is added to both lists, so both
                    // carry this position.
                    splitByDerivedCol.put("at",columnList.size()+1);
                    source_columnList.add(splitByDerivedCol);
                    columnList.add(splitByDerivedCol);
                }
            }

            // Both lists are written back even when no derived column was built, which persists
            // the removal of a stale one.
            obj.put("source_columns", source_columnList);
            obj.put("columns", columnList);

            DBObject searchObj = new BasicDBObject();
            searchObj.put("_id", tableObjFromJob.get("_id"));
            metadatastore.update("tables", obj, searchObj);
        }
    }

    /**
     * Joins the Sqoop encryption properties as key=value pairs, each followed by a semicolon, in
     * the map's iteration order: {a=1, b=2} gives "a=1;b=2;". An empty map gives an empty string.
     */
    public static String addSSLPropertiesToSqoop() throws IOException{
        Map<String,String> dbJDBCSSLConfiguration = DatabaseEncryptionUtils.getSqoopEncryptionProperties();
        StringBuilder sslPropertiesBuilder = new StringBuilder();
        for(Map.Entry<String,String> keyValEntry : dbJDBCSSLConfiguration.entrySet())
        {
            sslPropertiesBuilder.append(keyValEntry.getKey()).append("=").append(keyValEntry.getValue()).append(";");
        }
        return sslPropertiesBuilder.toString();
    }

    /**
     * Builds a column entry for a split-by column derived from the configured split_by_key column
     * through a derive function. Returns null when split_by_key, split_by_key_derive_function or
     * split_by_key_derive_column is absent or empty, and also when the derive fields are absent.
     */
    public static DBObject getSplitByDerivedColumn(DBObject configuration, DBImport dbImport, DBObject tableObject){
        DBObject colObj = null;

        if(configuration.containsField("split_by_key")){

            String splitByKey = (String)configuration.get("split_by_key");
            if(splitByKey!=null && !splitByKey.isEmpty()) {
                // The parent column is copied so the overrides below do not change the column
                // entry inside tableObject.
                colObj = (DBObject)IWUtil.getParentColumn(splitByKey, tableObject).copy();

                if(colObj!=null){
                    // Kept before the overrides because origName is replaced by the derive column
                    // name below.
                    String origParentColName = (String)colObj.get("origName");
                    if(configuration.containsField("split_by_key_derive_function") && configuration.containsField("split_by_key_derive_column") ){
                        String derive_function = (String)configuration.get("split_by_key_derive_function");
                        String derive_column = (String)configuration.get("split_by_key_derive_column");

                        if(derive_column != null && !derive_column.isEmpty() && derive_function != null && !derive_function.isEmpty()){
                            String format = dbImport.getSplitFormat(derive_function);
                            // An unsupported derive function raises AssertionError, an Error, so
                            // handlers catching only Exception do not intercept it.
                            if(format==null) throw new AssertionError("This derive is not supported yet");

                            // This flag is what removeDerivedSplitIfAny looks for to find and drop
                            // the column on the next run.
                            colObj.put("split_by_key_derive_column", true);
                            // Type and SQL types come from dbImport, while precision and scale are
                            // fixed at 38 and 0 whatever the parent column had.
                            colObj.put("type",dbImport.getDataTypeForSplit());
                            colObj.put("derive_function",derive_function);
                            colObj.put("date_format",format);
                            colObj.put("name", derive_column);
                            colObj.put("origName", derive_column);
                            // Records the original parent column name so the derived column can
                            // still be traced back to its source.
                            colObj.put("parent_col",origParentColName);
                            colObj.put("sqlType",dbImport.getSQLTypeForSplit());
                            colObj.put("targetSqlType",dbImport.getSQLTypeForSplit());
                            colObj.put("precision", 38);
                            colObj.put("scale", 0);
                            return colObj;
                        }

                    }
                }
            }

        }
        return null;
    }


    /**
     * Appends --bindir and --outdir, both pointing at the same Sqoop directory, to the given list
     * and returns that same list; the list must therefore accept additions.
     */
    public static List<String> setSqoopDirectoryArguments(List<String> arguments){
        String binDir = IWPathUtil.getSqoopDirectoryPath();
        arguments.add("--bindir");
        arguments.add(binDir);
        arguments.add("--outdir");
        arguments.add(binDir);
        return arguments;
    }

    /**
     * Removes in place and returns the same list. Every element must be a BasicDBObject and the
     * flag, when present, a Boolean. If several columns carry the flag, the loop keeps overwriting
     * colToDelete, so only the last flagged one is removed.
     */
    private static BasicDBList removeDerivedSplitIfAny(BasicDBList columnList){

        BasicDBObject colToDelete = null;
        Iterator<Object> columnIterator = columnList.iterator();

        while(columnIterator.hasNext()){
            BasicDBObject col  = (BasicDBObject) columnIterator.next();
            if(col.containsField("split_by_key_derive_column") && (Boolean)col.get("split_by_key_derive_column")){
                colToDelete = col;
            }
        }

        if(colToDelete!=null && !colToDelete.isEmpty()){
            columnList.remove(colToDelete);
        }

        return columnList;
    }
    

    /**
     * Adds the ingestion parameters for one table run to iwParams and returns that same map. The
     * job table object must contain ingestion_configuration, since its sync_type is read without a
     * check; tableObj is loaded from the store only for the regex-derived columns.
     */
    public static Map<String, String> getIWSqoopParams(DBObject tableObjectFromJob,boolean isCDC,Chunk chunk, DBObject origTableObject, String driver, String url, String databaseType, String dbSchema, String user, String password, String jobId, String jobType, boolean isTPT, int numConnectionsTable, String loadTime, Map<String, String> iwParams) {
    	DBObject confObj;
    	DBObject tableObj;
    	String tableName =  tableObjectFromJob.get("origTableName").toString();
    	confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
    	tableObj = store.getObjectById("tables", (ObjectId) tableObjectFromJob.get("_id"));
    	String syncType=(String) confObj.get("sync_type");
    	List<String>naturalKeyComponents = IWUtil.naturalKeyFromTable(tableObjectFromJob);
    	List<String>partitionKeyComponents = IWUtil.partitionKey(tableObjectFromJob);
    	
    	String splitBy = QueryUtils.getSplitByKey(tableObjectFromJob);
    	StringBuilder sb = new StringBuilder();
    
    	// Natural key columns are joined with commas, and the trailing comma is cut by shortening
    	// the builder by one: [id, region] gives "id,region". No key is written when the list is
    	// null or empty.
    	if(naturalKeyComponents!=null && !naturalKeyComponents.isEmpty()){
    		for(String key: naturalKeyComponents){
    			sb.append(key).append(",");
    		}
    		sb.setLength(sb.length() - 1);
    		iwParams.put("iw_naturalKeyColNames", sb.toString());
    	}
    	// The partition key list is expected to be non-null here; only a non-empty list produces
    	// iw_partition.
    	if(!partitionKeyComponents.isEmpty()){
    		String partition=StringUtils.join(partitionKeyComponents,',');
    		iwParams.put("iw_partition", partition);
    		
    	}
    	
    	if(splitBy != null && !splitBy.isEmpty()){
    		iwParams.put("iw_splitBy", splitBy);
    	}
    	// A non-blank boundary query requires a split-by column; otherwise Validate throws
    	// IllegalArgumentException with the query in its message.
    	String boundaryQuery = getBoundaryQuery(tableObjectFromJob);
    	if(StringUtils.isNotBlank(boundaryQuery)) {
    		Validate.isTrue(StringUtils.isNotBlank(splitBy), String.format("Specify a split by column as boundary query %s is specified", boundaryQuery));
    		iwParams.put(BOUNDARY_QUERY_KEY, boundaryQuery);
    	}
    	
    	// Redshift and PostgreSQL receive the default natural key in lower case, "ziw_row_id";
    	// every other database receives it in upper case.
    	if(databaseType.equalsIgnoreCase("REDSHIFT") || databaseType.equalsIgnoreCase("POSTGRESQL")){
    		iwParams.put("iw_naturalKey", ("ZIW_ROW_ID").toLowerCase());
    	}else{
    		iwParams.put("iw_naturalKey","ZIW_ROW_ID");// default natural key
    	}
    	
    	// Secondary partition and reducer counts are only passed when the table does not use text
    	// storage.
    	if(!IWUtil.isTextStorageSelected(origTableObject)){
    		int numberofsecondarypartition=IWUtil.getNumberOfSecondaryPartitions(tableObjectFromJob);
    		int numberOfReducers = IWUtil.getNumberOfReducers(tableObjectFromJob);
    		iwParams.put("iw_secPartitions", numberofsecondarypartition+"");
    		iwParams.put("iw_noReducers", numberOfReducers+"");
    	}
    	// The mapper count equals the number of connections allowed for the table.
    	iwParams.put("iw_noMappers", numConnectionsTable+"");
    	iwParams.put("iw_jobId", jobId);

    	String regexDerivedColumns = CrawlHelper.getRegexDerivedColumns(tableObj);
    	if(!StringUtils.isEmpty(regexDerivedColumns)){
    		iwParams.put("regex_derived_columns", regexDerivedColumns);
    	}
    	
    	if(isCDC){
    		// without a sync type no CDC where clause is built
    		if(syncType!=null && !syncType.equals("")){
    		// cdc-timestamp-column applies to any database type, cdc-log only to SQL Server and
    		// DB2, and cdc-ogg only to Oracle; other combinations fall through to the cdc-query
    		// and cdc-batch-id checks.
    		if(syncType.equalsIgnoreCase("cdc-timestamp-column") || 
    				((syncType.equalsIgnoreCase("cdc-log")) && databaseType.equalsIgnoreCase("sql server"))||
    				((syncType.equalsIgnoreCase("cdc-ogg")) && databaseType.equalsIgnoreCase("ORACLE")) ||
    				(databaseType.equalsIgnoreCase("DB2") && syncType.equalsIgnoreCase("cdc-log"))){
    			// Stays null when the database type matches none of the branches below, and that
    			// null is still stored under cdcInsertWhereClause.
    			String insert = null;
    			if(databaseType.equalsIgnoreCase("oracle")){
    				insert = QueryUtils.getOracleIncrementalCDCQuery(tableObjectFromJob,origTableObject, dbSchema, null,loadTime);

    			}
				else if(databaseType.equalsIgnoreCase("teradata")){
					// Unlike the other builders here, the Teradata one receives databaseType in
					// the fourth argument, and the SQL Server one below also takes isTPT.
					insert = QueryUtils.getTeradataIncrementalCDCQuery(tableObjectFromJob,origTableObject, dbSchema,databaseType,loadTime);
				}
				else if(databaseType.equalsIgnoreCase("sql server")){
					insert = QueryUtils.getSQLServerIncrementalCDCQuery(tableObjectFromJob,origTableObject, dbSchema,null,loadTime, isTPT);
				}
				else if(databaseType.equalsIgnoreCase("netezza")){
					insert = QueryUtils.getNetezzaIncrementalCDCQuery(tableObjectFromJob,origTableObject, dbSchema,null,loadTime);
				}
				else if(databaseType.equalsIgnoreCase("sap hana")){
					insert = QueryUtils.getSAPHanaIncrementalCDCQuery(tableObjectFromJob,origTableObject, dbSchema,null,loadTime);
				}
				else if(databaseType.equalsIgnoreCase("db2")){
					insert = QueryUtils.getDB2IncrementalCDCQuery(tableObjectFromJob,origTableObject, dbSchema,null,loadTime);
				}
				else if(databaseType.equalsIgnoreCase("SybaseIQ")){
					insert = QueryUtils.getSybaseIncrementalCDCQuery(tableObjectFromJob, origTableObject, dbSchema, null, loadTime);
				}
				else if(databaseType.equalsIgnoreCase("MYSQL") || databaseType.equalsIgnoreCase("MARIADB")){
					insert = QueryUtils.getMySQLIncrementalCDCQuery(tableObjectFromJob,origTableObject, dbSchema,null,loadTime);
				}
				else if(databaseType.equalsIgnoreCase("IGNITE")){
    				insert = QueryUtils.getIgniteIncrementalCDCQuery(tableObjectFromJob,origTableObject, dbSchema,null, loadTime);
				}
				else if(databaseType.equalsIgnoreCase("VERTICA")){
					insert = QueryUtils.getVerticaIncrementalCDCQuery(tableObjectFromJob,origTableObject, dbSchema,null,loadTime);
				}
				else if(databaseType.equalsIgnoreCase("REDSHIFT")){
					insert = QueryUtils.getRedshiftIncrementalCDCQuery(tableObjectFromJob,origTableObject, dbSchema,null,loadTime);
				}
				else if(databaseType.equalsIgnoreCase("POSTGRESQL")){
					insert = QueryUtils.getPostgresqlncrementalCDCQuery(tableObjectFromJob,origTableObject, dbSchema,null,loadTime);
				}

 				iwParams.put("cdcInsertWhereClause", insert);

    		}else if(syncType.equalsIgnoreCase("cdc-query")){
    			boolean insertEnabled = false;
    			boolean updateEnabled = false;
    			if(confObj.containsField("query_insert_enabled")){
    				// The stored flag must be a Boolean for this cast and unboxing to succeed.
    				insertEnabled = (Boolean) confObj.get("query_insert_enabled");
    			}
    			if(confObj.containsField("query_update_enabled")){
    				updateEnabled = (Boolean) confObj.get("query_update_enabled");
    			}
    			// Each branch passes "insert" or "update" to the matching QueryUtils builder and
    			// stores the result under cdcInsertWhereClause or cdcUpdateWhereClause; database
    			// types with no branch add neither key.
    			if(!StringUtils.isEmpty(databaseType) && databaseType.equalsIgnoreCase("Teradata")){
    				if(insertEnabled){
    					String insertQuery = QueryUtils.getTeradataIncrementalCDCQuery(tableObjectFromJob, origTableObject, dbSchema, "insert",loadTime);
    					iwParams.put("cdcInsertWhereClause", insertQuery);
    				}
    				if(updateEnabled){
    					String updateQuery = QueryUtils.getTeradataIncrementalCDCQuery(tableObjectFromJob, origTableObject, dbSchema, "update",loadTime);
    					iwParams.put("cdcUpdateWhereClause", updateQuery);
    				}
    			} else if(!StringUtils.isEmpty(databaseType) && databaseType.equalsIgnoreCase("sql server")){
    				if(insertEnabled){
    					String insertQuery = QueryUtils.getSQLServerIncrementalCDCQuery(tableObjectFromJob, origTableObject, dbSchema, "insert",loadTime,isTPT);
    					iwParams.put("cdcInsertWhereClause", insertQuery);
    				}
    				if(updateEnabled){
    					String updateQuery = QueryUtils.getSQLServerIncrementalCDCQuery(tableObjectFromJob, origTableObject, dbSchema, "update",loadTime,isTPT);
    					iwParams.put("cdcUpdateWhereClause", updateQuery);
    				}
    			} else if(!StringUtils.isEmpty(databaseType) && databaseType.equalsIgnoreCase("db2")){
    				if(insertEnabled){
    					String insertQuery = QueryUtils.getDB2IncrementalCDCQuery(tableObjectFromJob, origTableObject, dbSchema, "insert",loadTime);
    					iwParams.put("cdcInsertWhereClause", insertQuery);
    				}
    				if(updateEnabled){
    					String updateQuery = QueryUtils.getDB2IncrementalCDCQuery(tableObjectFromJob, origTableObject, dbSchema, "update",loadTime);
    					iwParams.put("cdcUpdateWhereClause", updateQuery);
    				}
    			} else if(!StringUtils.isEmpty(databaseType) && databaseType.equalsIgnoreCase("SybaseIQ")){
    				if(insertEnabled){
    					String insertQuery = QueryUtils.getSybaseIncrementalCDCQuery(tableObjectFromJob, origTableObject, dbSchema, "insert",loadTime);
    					iwParams.put("cdcInsertWhereClause", insertQuery);
    				}
    				if(updateEnabled){
    					String updateQuery = QueryUtils.getSybaseIncrementalCDCQuery(tableObjectFromJob, origTableObject, dbSchema, "update",loadTime);
    					iwParams.put("cdcUpdateWhereClause", updateQuery);
    				}
    			} else if(!StringUtils.isEmpty(databaseType) && databaseType.equalsIgnoreCase("oracle")){
    				// Oracle and the branches after it also log the built clauses at info level.
    				if(insertEnabled){
    					String insertQuery = QueryUtils.getOracleIncrementalCDCQuery(tableObjectFromJob, origTableObject, dbSchema, "insert", loadTime);
    					LOGGER.info("Oracle cdc insert query : "+insertQuery);
    					iwParams.put("cdcInsertWhereClause", insertQuery);
    				}
    				if(updateEnabled){
    					String updateQuery = QueryUtils.getOracleIncrementalCDCQuery(tableObjectFromJob, origTableObject, dbSchema, "update",loadTime);
    					LOGGER.info("Oracle cdc update query : "+updateQuery);
    					iwParams.put("cdcUpdateWhereClause", updateQuery);
    				}
 		    	} else if(!StringUtils.isEmpty(databaseType) && databaseType.equalsIgnoreCase("netezza")){
    				if(insertEnabled){
    					String insertQuery = QueryUtils.getNetezzaIncrementalCDCQuery(tableObjectFromJob, origTableObject, dbSchema, "insert", loadTime);
    					LOGGER.info("Netezza cdc insert query : "+insertQuery);
    					iwParams.put("cdcInsertWhereClause", insertQuery);
    				}
    				if(updateEnabled){
    					String updateQuery = QueryUtils.getNetezzaIncrementalCDCQuery(tableObjectFromJob, origTableObject, dbSchema, "update",loadTime);
    					LOGGER.info("Netezza cdc update query : "+updateQuery);
    					iwParams.put("cdcUpdateWhereClause", updateQuery);
    				}
 		    	} else if(!StringUtils.isEmpty(databaseType) && databaseType.equalsIgnoreCase("sap hana")){
    				if(insertEnabled){
    					String insertQuery = QueryUtils.getSAPHanaIncrementalCDCQuery(tableObjectFromJob, origTableObject, dbSchema, "insert", loadTime);
    					LOGGER.info("SAPHana cdc insert query : "+insertQuery);
    					iwParams.put("cdcInsertWhereClause", insertQuery);
    				}
    				if(updateEnabled){
    					String updateQuery = QueryUtils.getSAPHanaIncrementalCDCQuery(tableObjectFromJob, origTableObject, dbSchema, "update",loadTime);
    					LOGGER.info("SAPHana cdc update query : "+updateQuery);
    					iwParams.put("cdcUpdateWhereClause", updateQuery);
    				}
 		    	} else if(!StringUtils.isEmpty(databaseType) && (databaseType.equalsIgnoreCase("MYSQL")||databaseType.equalsIgnoreCase("MARIADB"))){
    				if(insertEnabled){
    					String insertQuery = QueryUtils.getMySQLIncrementalCDCQuery(tableObjectFromJob, origTableObject, dbSchema, "insert", loadTime);
    					LOGGER.info(databaseType+" cdc insert query : "+insertQuery);
    					iwParams.put("cdcInsertWhereClause", insertQuery);
    				}
    				if(updateEnabled){
    					String updateQuery = QueryUtils.getMySQLIncrementalCDCQuery(tableObjectFromJob, origTableObject, dbSchema, "update",loadTime);
    					LOGGER.info(databaseType+" cdc update query : "+updateQuery);
    					iwParams.put("cdcUpdateWhereClause", updateQuery);
    				}
 		    	} else if(!StringUtils.isEmpty(databaseType) && databaseType.equalsIgnoreCase("IGNITE")){
    				if(insertEnabled){
    					String insertQuery = QueryUtils.getIgniteIncrementalCDCQuery(tableObjectFromJob, origTableObject, dbSchema, "insert", loadTime);
    					LOGGER.info("Ignite cdc insert query : "+insertQuery);
    					iwParams.put("cdcInsertWhereClause", insertQuery);
    				}
    				if(updateEnabled){
    					String updateQuery = QueryUtils.getIgniteIncrementalCDCQuery(tableObjectFromJob, origTableObject, dbSchema, "update",loadTime);
    					LOGGER.info("Ignite cdc update query : "+updateQuery);
    					iwParams.put("cdcUpdateWhereClause", updateQuery);
    				}
 		    	} else if(!StringUtils.isEmpty(databaseType) && databaseType.equalsIgnoreCase("VERTICA")){
    				if(insertEnabled){
    					String insertQuery = QueryUtils.getVerticaIncrementalCDCQuery(tableObjectFromJob, origTableObject, dbSchema, "insert", loadTime);
    					LOGGER.info("Vertica cdc insert query : "+insertQuery);
    					iwParams.put("cdcInsertWhereClause", insertQuery);
    				}
    				if(updateEnabled){
    					String updateQuery = QueryUtils.getVerticaIncrementalCDCQuery(tableObjectFromJob, origTableObject, dbSchema, "update",loadTime);
    					LOGGER.info("Vertica cdc update query : "+updateQuery);
    					iwParams.put("cdcUpdateWhereClause", updateQuery);
    				}
    			} else if(!StringUtils.isEmpty(databaseType) && databaseType.equalsIgnoreCase("REDSHIFT")){
    				if(insertEnabled){
    					String insertQuery = QueryUtils.getRedshiftIncrementalCDCQuery(tableObjectFromJob, origTableObject, dbSchema, "insert", loadTime);
    					LOGGER.info("Redshift cdc insert query : "+insertQuery);
    					iwParams.put("cdcInsertWhereClause", insertQuery);
    				}
    				if(updateEnabled){
    					String updateQuery = QueryUtils.getRedshiftIncrementalCDCQuery(tableObjectFromJob, origTableObject, dbSchema, "update",loadTime);
    					LOGGER.info("Redshift cdc update query : "+updateQuery);
    					iwParams.put("cdcUpdateWhereClause", updateQuery);
    				}
    			} else if(!StringUtils.isEmpty(databaseType) && databaseType.equalsIgnoreCase("postgresql")){
    				if(insertEnabled){
    					String insertQuery = QueryUtils.getPostgresqlncrementalCDCQuery(tableObjectFromJob, origTableObject, dbSchema, "insert", loadTime);
    					LOGGER.info("PostgreSQL cdc insert query : "+insertQuery);
    					iwParams.put("cdcInsertWhereClause", insertQuery);
    				}
    				if(updateEnabled){
    					String updateQuery = QueryUtils.getPostgresqlncrementalCDCQuery(tableObjectFromJob, origTableObject, dbSchema, "update",loadTime);
    					LOGGER.info("PostgreSQL cdc update query : "+updateQuery);
    					iwParams.put("cdcUpdateWhereClause", updateQuery);
    				}
    			}
    		}else if (syncType.equalsIgnoreCase("cdc-batch-id")){
    			// The batch-id builder also receives iwParams, so it sees every parameter added
    			// above.
    			String insert = QueryUtils.getBatchIdCDCQuery(tableObjectFromJob, origTableObject, dbSchema, databaseType, iwParams);
				iwParams.put("cdcInsertWhereClause", insert);
			}
    		}
    		// Set for every CDC run, including runs where no where clause was built.
    		iwParams.put("iw-max-recs-per-file", IWConstants.max_recs_per_cdc_file+"");
    	}

    	// Always recorded as "false" here, whatever key information the table has.
    	iwParams.put("hasPrimarykey","false");
    	// The job name is built after all other parameters are in place, since iwParams is passed
    	// to the name builder.
    	String jobName = IWUtil.getMRJobName(tableName, isCDC, chunk,iwParams,isTPT);
    	iwParams.put("mrJobName", jobName);
    	// The class name is an underscore followed by the table name plus the 32-character MD5 hex
    	// of the job name, with non-alphanumeric characters removed. For table "my-table" this
    	// gives "_mytable" plus the hash, and the prefix keeps the name from starting with a
    	// digit.
    	iwParams.put("className", "_"+IWUtil.removeNonAlplaNumericChars(tableName+DigestUtils.md5Hex(jobName)));
    	
    	return iwParams;
    }

	/**
	 * Returns an empty string unless ingestion_configuration exists, its enabled flag is true and
	 * a boundary query is stored. A stored null query is returned as null, which the caller's
	 * blank check treats like an empty string.
	 */
	private static String getBoundaryQuery(DBObject tableObjectFromJob) {
		String boundaryQuery = "";
		if(tableObjectFromJob.containsField("ingestion_configuration")) {
			DBObject configuration = (DBObject)tableObjectFromJob.get("ingestion_configuration");
			if(configuration.containsField(IS_BOUNDARY_QUERY_ENABLED_KEY)) {
				Boolean isBoundaryQueryEnabled = (Boolean) configuration.get(IS_BOUNDARY_QUERY_ENABLED_KEY);
				if(isBoundaryQueryEnabled && configuration.containsField(BOUNDARY_QUERY_KEY)) {
					boundaryQuery = (String) configuration.get(BOUNDARY_QUERY_KEY);
				}
			}
		}
		return boundaryQuery;
	}
}
