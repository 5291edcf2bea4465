/*
 * Exports a Hive table to PostgreSQL through Spark, either in full or incrementally, and records
 * each successful export in the tables_export Mongo collection. Both paths first check the target
 * table against the is_existing_table and partition_type settings. They then resolve the selected
 * columns against the Hive schema, write the rows into a staging table with a Spark JDBC write,
 * and either merge that table into the target or swap it in by drop and rename. The full path
 * inserts a new tables_export record holding the maximum Hive timestamp. The incremental path
 * reads that record back, stops if the selected columns changed, and copies only rows at or after
 * the stored time. Most state lives in instance fields that getDestinationColumnList and
 * retrieveMongoAndSetParameters overwrite, so those must run before the data is read.
 */
package milerix.discovery.export.rdbms.destination;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.export.DestinationColumn;
import milerix.discovery.export.api.destination.Destination;
import milerix.discovery.export.rdbms.type.PostgresTypeUtil;
import milerix.discovery.export.rdbms.utils.DestinationUtil;
import milerix.discovery.export.utils.ExportUtils;
import milerix.discovery.rdbms.helper.PostgresHelper;
import milerix.discovery.utils.SparkUtils;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConstants;
import milerix.tools.hive.HiveUtils;
import milerix.tools.mongodb.store;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.security.authentication.AuthenticationUtil;
import milerix.tools.utils.IWUtil;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.bson.types.ObjectId;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Holds one Hive-to-Postgres table export; export() and exportIncremental() are the entry points,
 * and both report their outcome through ProgressUtil instead of throwing.
 */
public class PostgresDestination implements Destination{

	private static final String destinationType = "POSTGRES";
    private String postgresSchema;
    private String postgresTable;
	private String hiveSchema;
	private String hiveTableName;
	/**
	 * Starts as the caller's selection and is replaced by getDestinationColumnList with columns
	 * built from the Hive schema, or by retrieveMongoAndSetParameters with the stored columns.
	 */
	private List<DestinationColumn> destinationColumns;
	/*Map<ColumnName,DestinationColumn>*/
	private Map<String, DestinationColumn> destinationColumnMap = new HashMap<>();
	private List<String> primaryKeyList, naturalKeyList;
	private List<String> destinationNaturalKeyList;
	private Float progressWeight;
	private String entityId;
	private String entityType;
	private String parentEntityType;
	private String jobId;
	private String jobType;
	/**
	 * Staging table that the Spark write fills, derived from postgresTable by
	 * IWUtil.getTempTableName; it is either merged and dropped or renamed onto the target.
	 */
	private String tempPostgresTableName;
	private PostgresHelper postgresHelper;
	private DBObject mongoTableObject;
	private store mongoStore;
	private ProgressUtil progressUtil;
	private Boolean isKerberosEnabled;
    /**
     * Comes from the is_existing_table entry of targetSpecificParams and stays false when that map
     * or entry is absent.
     */
    private Boolean isExistingTable=false;
    private String partitionType;
    private static final Logger LOGGER = Logger.getLogger(PostgresDestination.class.getName());
    private String postgresTableNameWithSchema;
    /**
     * Copy of primaryIndexList in which over-long column names are replaced by their shortened
     * Postgres names.
     */
    private List<String> destinationPrimaryIndexList;
    private List<String> primaryIndexList;
    /**
     * Same list object as partitionKeyList, so renaming an entry here also changes
     * partitionKeyList and what updateMongo stores.
     */
    private List<String> destinationPartitionKey;
    private List<String> partitionKeyList;
	/**
	 * The caller's original selection, which is never overwritten, so
	 * retrieveMongoAndSetParameters can compare it with the stored columns after
	 * destinationColumns has been replaced.
	 */
	private List<DestinationColumn> columnList;
	/**
	 * Maximum value of the Hive timestamp column at the start of this run; it is saved as
	 * lastExportedTime.
	 */
	private Timestamp currentExportTimestamp;
	/**
	 * lastExportedTime from the stored record, used as the lower bound of the incremental filter.
	 */
	private Timestamp previousExportTimestamp;
	private String connection_string;
	private String username;
	private String password;
	private String driver;
	/**
	 * Only retrieveMongoAndSetParameters assigns it, so a full export stores the field's current
	 * value.
	 */
	private float multiplicationFactor;
	/**
	 * The tables_export record loaded for an incremental run, later updated in place and written
	 * back by its _id.
	 */
	private DBObject exportTableObject;
	private Map<String, Object> targetSpecificParams;
	private boolean isIndexingEnabled;
	private Map<String, Object> indexingParams;
    private String indexingType;
    private String indexingKey;
    private SparkUtils sparkUtils;
	/**
	 * Read only when is_existing_table is present, and passed to every merge call.
	 */
	private String primaryConstraint;

	public PostgresDestination(String user, String password, String url, String driver, DBObject mongoTableObject, String postgresSchema,
							   String postgresTable, String hiveSchema, String hiveTableName, 
							   Map<String, Object> targetSpecificParams,
                               List<DestinationColumn> selectedColumns, List<String> partitionKeyList,
							   List<String> primaryIndexList, List<String> naturalKeyList, Integer numMappers,
							   Float progressWeight,
							   String entityId, String entityType, String parentEntityType, String jobId,
							   String jobType) throws IllegalArgumentException {
		// postgresSchema, the connection details and the column and key lists are not checked, and
		// a null postgresSchema gives an unqualified table name.
		if (postgresTable==null || hiveSchema==null || hiveTableName==null || entityId==null || entityType==null || parentEntityType==null || jobId==null || jobType==null)
			throw new IllegalArgumentException("Illegal arguments received for postgres destination");
		this.connection_string = url;
		this.username = user;
		this.password = password;
		this.driver = driver;
		this.mongoTableObject = mongoTableObject;
		this.postgresSchema = postgresSchema;
		this.postgresTable = postgresTable;
		this.hiveSchema = hiveSchema;
		this.hiveTableName = hiveTableName;
		this.progressWeight = progressWeight;
		this.entityId = entityId;
		this.postgresHelper = new PostgresHelper(user, password, url, driver, jobId, jobType);
		this.tempPostgresTableName = IWUtil.getTempTableName(postgresTable);
		this.columnList = selectedColumns;
		this.destinationColumns = selectedColumns;
		this.partitionKeyList = partitionKeyList;
		this.primaryIndexList = primaryIndexList;
		this.naturalKeyList = naturalKeyList;
		this.parentEntityType = parentEntityType;
		this.jobId = jobId;
		this.jobType = jobType;
        this.targetSpecificParams = targetSpecificParams;
        this.partitionType = null;
        this.sparkUtils = SparkUtils.get();
        // Adds a jar at a fixed path to the Spark session; the JDBC write later names
        // org.postgresql.Driver.
        sparkUtils.addJar("/opt/milerix/lib/shared/postgresql-42.2.6.jar");
        // primary_key_constraint_name is read only alongside is_existing_table, while
        // partition_type is read whenever the map is non-null; a missing is_existing_table entry
        // leaves isExistingTable false.
        if(targetSpecificParams!=null) {
            if(targetSpecificParams.containsKey("is_existing_table")){
                isExistingTable = (Boolean) targetSpecificParams.get("is_existing_table");
				primaryConstraint = (String)targetSpecificParams.get("primary_key_constraint_name");
            }else{
            	primaryConstraint = null;
			}
		this.partitionType = (String) targetSpecificParams.get("partition_type");
        }
		// Needs mongoTableObject to be non-null and to carry an export_configuration map, since
		// setIndexingParams dereferences both.
		setIndexingParams();
		this.mongoStore = new store("");
        this.progressUtil = new ProgressUtil();
		for(DestinationColumn destinationColumn: this.destinationColumns)
			this.destinationColumnMap.put(destinationColumn.getName().toLowerCase(), destinationColumn);
		// A failed Kerberos login is only logged, and construction continues.
		isKerberosEnabled = AuthenticationUtil.isKerberosEnabled();
		if(isKerberosEnabled){
			try{
				AuthenticationUtil.shellLoginWithDefaultKerberosCredentials();
			} catch(Exception e){
				LOGGER.error("shell login kerberos failed");
			}
		}
		// For example, schema "sales" and table "orders" give "sales.orders", while a blank schema
		// gives just "orders".
		postgresTableNameWithSchema = StringUtils.isBlank(postgresSchema) ? postgresTable : postgresSchema+"."+postgresTable;
	}
	
	/**
	 * Indexing is turned on only by an indexing_params entry; indexing_type and primary_index are
	 * then read from it, and either may be null.
	 */
	private void setIndexingParams(){
        Map<String,Object> export_configuration = (Map<String,Object>)mongoTableObject.get("export_configuration");
		if(export_configuration.containsKey("indexing_params")){
			isIndexingEnabled = true;
			this.indexingParams = (Map<String, Object>) export_configuration.get("indexing_params");
			this.indexingType = (String)indexingParams.get("indexing_type");
			this.indexingKey = (String) indexingParams.get("primary_index");
		} else{
			isIndexingEnabled = false;
		}
	}

	/**
	 * Full export: checks the target, writes every Hive row to the staging table, moves it into
	 * place, optionally indexes, and inserts a tables_export record; any exception yields false.
	 */
	@Override
	public boolean export() {
		boolean result = true;
		try{
			// Runs before the table checks, so it takes effect even when the export later fails.
			DestinationUtil.purgeMongo(this.mongoStore, this.entityId, "POSTGRES");
			// Must precede the partitioned-table creation and the data read, which use
			// destinationPartitionKey and destinationColumns as rebuilt here.
			getDestinationColumnList();
			// Taken before the rows are read and later stored as lastExportedTime, which becomes
			// the lower bound of the next incremental run.
			currentExportTimestamp = calculateExportTimestampFromHive(this.parentEntityType, hiveSchema, hiveTableName);
            boolean tableExistsInPG = postgresHelper.doesTableExist(postgresSchema, postgresTable);
            boolean isIWTable = postgresHelper.checkCreatedByIWComment(postgresTableNameWithSchema);
            LOGGER.info("Table exists in PG:"+tableExistsInPG);
            // A null partitionType, left when targetSpecificParams is null or has no partition
            // type, means no partitioning.
            boolean hasPartitioning = partitionType != null && !partitionType.equalsIgnoreCase("NO_PARTITION");
            // An existing table must already be present and cannot be partitioned. A new name may
            // only reuse a table carrying the Milerix comment.
            if(isExistingTable){
                if(tableExistsInPG){
                    if(hasPartitioning){
                        ProgressUtil.addToJobSummary(jobId, jobType, "Can't partition existing table");
                        throw new IWException("Can't partition existing table");
                    }
                } else{
                    ProgressUtil.addToJobSummary(jobId, jobType, "Table ("+ postgresTableNameWithSchema +") does not exists.");
                    throw new IWException("Table ("+ postgresTableNameWithSchema +") does not exists.");
                }
        	} if(!isExistingTable){
                if(tableExistsInPG && !isIWTable) {
                    ProgressUtil.addToJobSummary(jobId, jobType, "Table("+postgresTableNameWithSchema+")already exists");
                    throw new IWException("Table("+postgresTableNameWithSchema+")already exists");
                } else {
                    //create schema if it does not exist
                    LOGGER.info("Creating schema if it does not exist for user");
					// Reached for a new table whether or not one already exists with the
					// created-by comment.
					postgresHelper.createSchemaIfNotExists(postgresSchema,username);
					LOGGER.info("Creating schema succeeded");
                    // The table is dropped first so that it is rebuilt with the partition layout;
                    // the data then arrives through the merge branch below.
                    if(hasPartitioning){//drop table and recreate again with partition
                        postgresHelper.dropTable(postgresSchema, postgresTable);
                        createPartitionedTable(partitionType);
                    }
                }
			}
			LOGGER.info(this.toString());
			// A null time gives an empty filter string, so no timestamp condition is applied.
			if(!exportData(null)) return false;
			// Equivalent to isExistingTable || hasPartitioning. Existing and freshly partitioned
			// tables receive the staging rows by merge; an unpartitioned new table is replaced by
			// renaming the staging table.
			if(isExistingTable || (!isExistingTable && hasPartitioning))
			{
				result = postgresHelper.merge(postgresSchema, postgresTable, tempPostgresTableName, naturalKeyList, destinationColumns,primaryConstraint);
				// The && chain skips the drop and the comment once an earlier step returns false.
				result = result && postgresHelper.dropTable(postgresSchema, tempPostgresTableName) && postgresHelper.commentCreatedByIW(postgresTableNameWithSchema);
			} else{
				// The target is dropped before the rename; if the drop returns false, the staging
				// table keeps its temporary name.
				result = postgresHelper.dropTable(postgresSchema, postgresTable);
				result = result && postgresHelper.renameTable(postgresSchema, tempPostgresTableName, postgresTable);
				result = result && postgresHelper.commentCreatedByIW(postgresTableNameWithSchema);
			}
			// An index type other than B_TREE or HASH, compared case-insensitively, creates no
			// index, and index creation does not affect result.
			if(isIndexingEnabled){
                if(indexingType.equalsIgnoreCase("B_TREE"))
                    postgresHelper.createBTreeIndex(postgresSchema,postgresTable,indexingKey);
                else if(indexingType.equalsIgnoreCase("HASH"))
                    postgresHelper.createHashIndex(postgresSchema,postgresTable,indexingKey);
            }
			// The tables_export record is inserted only after every earlier step succeeded.
			// A full export inserts a new record rather than updating one.
			if (result) updateMongo();
        } catch (Exception e) {
			// Covers the IWExceptions from the table checks as well; the failure summary line
			// below is still written.
			result = false;
			ProgressUtil.addError(jobId, e.getMessage(), e);
		}
        if (result==true) {
			ProgressUtil.addToJobSummary(this.jobId, this.jobType, "Export for table("+postgresTable+") succeeded.");
        } else {
			ProgressUtil.addToJobSummary(this.jobId, this.jobType, "Export for table("+postgresTable+") failed.");
        }
		return result;
	}

	/**
	 * Incremental export: copies rows whose timestamp is at or after the stored lastExportedTime
	 * and merges them into the target, falling back to export() in two cases.
	 */
	@Override
	public boolean exportIncremental() {
		boolean result = true;
		try {
            boolean tableExistsInPG = postgresHelper.doesTableExist(postgresSchema, postgresTable);
            boolean isIWTable = postgresHelper.checkCreatedByIWComment(postgresTableNameWithSchema);
            boolean hasPartitioning = partitionType != null && !partitionType.equalsIgnoreCase("NO_PARTITION");
            // Falls back to a full export when the target is missing, or when an existing table
            // was never marked by Milerix and is unpartitioned. The other mismatches throw.
            if(!isExistingTable){
                // With no target table there is nothing to merge into, so the full path runs and
                // its result is returned.
                if(!tableExistsInPG){//doing full export
                    ProgressUtil.addToJobSummary(this.jobId, this.jobType, "The target table("+ this.postgresTable +")does not exist. Doing full export");
                    return export();
                } else if(tableExistsInPG && !isIWTable) {
                    ProgressUtil.addToJobSummary(this.jobId,"Table ("+postgresTableNameWithSchema+") already exists");
                    LOGGER.error("Table ("+postgresTableNameWithSchema+") already exists");
                    throw new IWException("Table ("+postgresTableNameWithSchema+") already exists");
                } else if (tableExistsInPG && hasPartitioning && !isIWTable) {
                    ProgressUtil.addToJobSummary(this.jobId,"Can not partition existing table.");
                    LOGGER.error("Can not partition existing table.");
                    throw new IWException("Can not partition existing table.");
                }
            }
            // A user-named existing table must be present, and only an unpartitioned one that
            // lacks the created-by comment falls back to a full export.
            if(isExistingTable && !tableExistsInPG) {
                ProgressUtil.addToJobSummary(this.jobId,"Table ("+postgresTableNameWithSchema+") does not exist");
                LOGGER.error("Table ("+postgresTableNameWithSchema+") does not exist");
                throw new IWException("Table ("+postgresTableNameWithSchema+") does not exist");
            } else if(isExistingTable && tableExistsInPG && !isIWTable && !hasPartitioning){
                ProgressUtil.addToJobSummary(this.jobId, this.jobType, "This table has never been exported by Milerix, doing full export");
                return export();
            } else if(isExistingTable && tableExistsInPG && hasPartitioning){
                LOGGER.error("Can not partition existing table.");
                throw new IWException("Can not partition existing table.");
            }
            ProgressUtil.addToJobSummary(this.jobId, this.jobType, "Starting export for table  ("+ this.hiveTableName +")");
            // Every earlier branch has either returned or thrown unless the table exists and
            // carries the Milerix comment, so this condition always holds here.
            if(tableExistsInPG && isIWTable){
                // Must run before the data is read, because it sets previousExportTimestamp,
                // multiplicationFactor and exportTableObject, and it throws when no record exists
                // or the columns changed.
                retrieveMongoAndSetParameters();
            }
			this.currentExportTimestamp = calculateExportTimestampFromHive(this.parentEntityType, hiveSchema, hiveTableName);
            LOGGER.debug(this.toString());
			// Because the filter uses >=, rows whose timestamp equals the previous maximum are
			// read again.
			if(!exportData(previousExportTimestamp)) return false;
			// Unlike the full path, the staging rows always go in by merge, and the comment is not
			// rewritten.
			result = postgresHelper.merge(postgresSchema, postgresTable, tempPostgresTableName, naturalKeyList, destinationColumns,primaryConstraint);
            result = result && postgresHelper.dropTable(postgresSchema, tempPostgresTableName);
			if(isIndexingEnabled){
                if(indexingType.equalsIgnoreCase("B_TREE"))
                    postgresHelper.createBTreeIndex(postgresSchema,postgresTable,indexingKey);
                else if(indexingType.equalsIgnoreCase("HASH"))
                    postgresHelper.createHashIndex(postgresSchema,postgresTable,indexingKey);
            }
			if (result) updateMongoForIncremental();
			return result;
		} catch (Exception e) {
			ProgressUtil.addError(jobId, e.getMessage(), e);
			return false;
		}
	}

	private boolean validateStructure() {
		return false;
	}

	/**
	 * Builds a fresh record keyed by tableId and destination; retrieveMongoAndSetParameters later
	 * finds it with the same two keys.
	 */
	private void updateMongo() {
		DBObject tableExportObject = new BasicDBObject();
		tableExportObject.put("columns", ExportUtils.convertToDBList(destinationColumns));
		tableExportObject.put("tableId", new ObjectId(entityId));
		tableExportObject.put("destination", "POSTGRES");
		tableExportObject.put("lastExportedTime", currentExportTimestamp);
		tableExportObject.put("primary_index", primaryIndexList);
		tableExportObject.put("partition_key", partitionKeyList);
		tableExportObject.put("multiplicationFactor", multiplicationFactor);
		mongoStore.insert("tables_export", tableExportObject);
	}

	/**
	 * Only columns and lastExportedTime are refreshed; primary_index, partition_key and
	 * multiplicationFactor keep their stored values, and the record is matched by its _id.
	 */
	private void updateMongoForIncremental(){
		exportTableObject.put("columns", ExportUtils.convertToDBList(destinationColumns));
		exportTableObject.put("lastExportedTime", currentExportTimestamp);
		DBObject queryObj = new BasicDBObject();
		queryObj.put("_id", exportTableObject.get("_id"));
		mongoStore.update("tables_export", exportTableObject, queryObj);
	}
	/**
	 * Loads the last tables_export record for this table, pulls its settings into fields, and
	 * fails if the selected columns no longer match the stored ones.
	 */
	private void retrieveMongoAndSetParameters() throws SQLException {
		LOGGER.debug("retrieving mongo");
		this.exportTableObject = store.findOne("tables_export", getMongoQueryObject());
		if(this.exportTableObject ==null)
			throw new IWException("The original table("+this.postgresTable+") exists but was not exported by this source/pipeline,please drop that table, or change the name in the configuration");

		// Used only to collect the previous names below, before getDestinationColumnList replaces
		// this list.
		this.destinationColumns = ExportUtils.convertToDestinationColumnList((BasicDBList) this.exportTableObject.get("columns"));
		// The float saved by updateMongo comes back from Mongo as a Double, hence the cast.
		this.multiplicationFactor = ((Double) exportTableObject.get("multiplicationFactor")).floatValue();
		List<String> previousDestinationPartitionKey =(List<String>)  exportTableObject.get("partition_key");
		List<String> previousPrimaryIndexList = (List<String>) exportTableObject.get("primary_index");
		// A stored Timestamp comes back as a java.util.Date with millisecond precision and is
		// rebuilt from its epoch milliseconds.
		this.previousExportTimestamp = new Timestamp (((Date)exportTableObject.get("lastExportedTime")).getTime());
		ArrayList<String >previousColumnList = new ArrayList<>();
		for (int i= 0; i<this.destinationColumns.size();i++)
		{
			previousColumnList.add(this.destinationColumns.get(i).getName());
		}
		// Lowercased to match the stored names, which getDestinationColumnList sets from the
		// lowercased selection.
		List<String> selectedColumnList = new ArrayList<>();
		for(DestinationColumn col : this.columnList){
			selectedColumnList.add(col.getName().toLowerCase());
		}
		getDestinationColumnList(); //To get Hive Destination columns and other params

		if(hasConfigurationChanged(selectedColumnList, previousColumnList, destinationPrimaryIndexList, previousPrimaryIndexList, destinationPartitionKey, previousDestinationPartitionKey)){
			String message= " The configuration has changed, please do a Full Export or change to old configuration."+
					"old configuration was : " + " columnList=" +previousColumnList+ " primaryIndex=" + previousPrimaryIndexList+" partitionKey=" + previousDestinationPartitionKey;
			ProgressUtil.addToJobSummary(this.jobId, this.jobType, message);
			throw new IWException(" Configuration has changed");
		}
	}
	private DBObject getMongoQueryObject(){
		DBObject queryObject = new BasicDBObject();
		queryObject.put("tableId", new ObjectId(this.entityId));
		queryObject.put("destination", "POSTGRES");
		return queryObject;
	}
	/**
	 * Only the column lists decide the result; the index and partition lists are logged.
	 * isEqualCollection ignores order but counts duplicates, so [a, b] against [b, a] is
	 * unchanged, while [a, b] against [a, b, b] is changed.
	 */
	private boolean hasConfigurationChanged(List<String> columnList, List<String> previousColumnList, List<String> destinationPrimaryIndexList, List<String> previousPrimaryIndexList,List<String> destinationPartitionKey, List<String> previousDestinationPartitionKey){
		LOGGER.debug("columnList :"+columnList);
		LOGGER.debug("prevcolumnList :"+previousColumnList);
		LOGGER.debug("destinationPrimaryIndexList :"+destinationPrimaryIndexList);
		LOGGER.debug("previousPrimaryIndexList :"+previousPrimaryIndexList);
		LOGGER.debug("destinationPartitionKey :"+destinationPartitionKey);
		LOGGER.debug("previousDestinationPartitionKey :"+previousDestinationPartitionKey);

		if(!CollectionUtils.isEqualCollection(columnList, previousColumnList))
			return true;
		return false;
	}

	@Override
	public String getEntityId() {
		return entityId;
	}

	/**
	 * Rebuilds destinationColumns from the Hive schema in the order of columnList, shortens names
	 * over the Postgres limit, and renames matching primary index and partition key entries.
	 */
	private void getDestinationColumnList() throws SQLException {
		HashMap<String,DestinationColumn> hiveColumnListMap = new HashMap<>();
		this.destinationColumns = new ArrayList<>();
		// Copied, so renaming entries leaves primaryIndexList untouched; partitionKeyList gets no
		// such copy.
		destinationPrimaryIndexList = new ArrayList<>(this.primaryIndexList);
		destinationPartitionKey = partitionKeyList;
		JSONObject tableSchema = HiveUtils.getSchema(this.hiveSchema,this.hiveTableName,this.jobId,this.jobType);
		LOGGER.debug("tableSchema:"+tableSchema);
		Map<String, Integer> longNamesMap = new HashMap <>();
		JSONArray hivecolumnList = (JSONArray) tableSchema.get("columns");
		Iterator<Object> column = hivecolumnList.iterator();
		while(column.hasNext()){
			JSONObject col = (JSONObject) column.next();
			BasicDBObject destCol = new BasicDBObject(col);
			LOGGER.debug("destCol:"+destCol);
			String originalName = (String) col.get("name");
			LOGGER.debug("originalName:"+originalName);
			// Keyed by the name exactly as the Hive schema returns it.
			hiveColumnListMap.put(originalName,new DestinationColumn(destCol));
		}
		for (DestinationColumn selectedColumn:this.columnList){
			// Looked up by the lowercased selected name, so a selected column without a matching
			// key is dropped silently.
			if(hiveColumnListMap.containsKey(selectedColumn.getName().toLowerCase())){
				DestinationColumn destinationColumn = hiveColumnListMap.get(selectedColumn.getName().toLowerCase());
				String originalName = selectedColumn.getName().toLowerCase();
				String name = originalName;
				LOGGER.debug("column name:"+originalName);
				Boolean shortenColumnName = true;
				// Always true, so every name over the limit is shortened.
				if(shortenColumnName) {
					Integer columnNameLengthLimit = IWConstants.PG_TABLE_AND_COLUMN_NAME_LIMIT;
					if (originalName.length() > columnNameLengthLimit) {
						// With a limit of 10, "customer_address_line" is cut to "custome" and
						// becomes "custome_1", and a later "customer_address_zip" becomes
						// "custome_2" through the shared counter.
						name = name.substring(0, columnNameLengthLimit - 3);

						if (longNamesMap.containsKey(name)) {
							int count = longNamesMap.get(name);
							count++;
							longNamesMap.put(name, count);
							name = name + "_" + count;
						} else {
							int count = 1;
							longNamesMap.put(name, count);
							name = name + "_" + count;
						}
						LOGGER.debug("destCol:" + destinationColumn);
						// Compared case-insensitively, so a key listed as "Customer_Address_Line"
						// is renamed as well.
						for (int i = 0; i < destinationPrimaryIndexList.size(); i++) {
							if (destinationPrimaryIndexList.get(i).equalsIgnoreCase(originalName)) {
								destinationPrimaryIndexList.set(i, name);
							}
						}
						// The matching partition key element is replaced, and the match is
						// case-sensitive against the lowercased name.
						if (partitionKeyList != null && partitionKeyList.contains(originalName)) {
							destinationPartitionKey.set(partitionKeyList.indexOf(originalName), name.toLowerCase());
						}
					}
				}
					// The Hive-built column keeps the lowercased source name as its name and takes
					// the possibly shortened destination name, plus the special-characters flag
					// from the selection.
					destinationColumn.setName(originalName);
					destinationColumn.setDestinationName(name);
					destinationColumn.setHasSpecialCharacters(selectedColumn.getHasSpecialCharacters());
					this.destinationColumns.add(destinationColumn);
			}
		}
	}

	/**
	 * Always returns true; failures in the read or write reach the caller as exceptions.
	 */
	private boolean exportData(Timestamp exportTime)
	{
		Dataset<Row> df = readTableAsDataframe(exportTime);
		exportDataViaBatchSpark(df);
		return true;
	}

	private void exportDataViaBatchSpark(Dataset<Row> df) {
		String[] dfColumnNames = new String[df.columns().length];
		int i =0;
		for (String column : df.columns()) {
			dfColumnNames[i]=column;
			i++;
		}
		Map<String, String> optionsMap = new HashMap<>();
		// Qualified with the schema only when postgresSchema is non-empty, matching how the
		// staging table is later merged or renamed.
		String tableName = StringUtils.isEmpty(postgresSchema) ? tempPostgresTableName : postgresSchema + "."+tempPostgresTableName;
		optionsMap.put("dbtable", tableName);
		optionsMap.put("driver", "org.postgresql.Driver");
		optionsMap.put("url", this.connection_string);
		optionsMap.put("user",this.username);
		optionsMap.put("password", this.password);
		LOGGER.info("Starting write of data to postgres for table : "+ tableName);
		ProgressUtil.addToJobSummary(jobId,jobType,"Starting write of data to postgres table "+ tableName);
		// Overwrite mode replaces any staging table left by an earlier run.
		df.write().format("jdbc").mode(SaveMode.Overwrite).options(optionsMap).save();
		LOGGER.info("Data successfully written to postgres table " + tableName);
		// Adds 70% of this table's weight; for example, a progressWeight of 0.5 gives 0.35.
		ProgressUtil.updateProgress(jobId, ((70.0 * progressWeight) / 100.0));
	}

	private Dataset<Row> readTableAsDataframe(Timestamp exportTime) {
		SparkUtils sparkUtils = SparkUtils.get();
		// Reads only the columns rebuilt by getDestinationColumnList, or the stored ones on the
		// incremental path.
		String[] columnNames = DestinationUtil.getSelectedColumnNames(this.destinationColumns);
		String filterString = getFilterString(exportTime);
		return sparkUtils.readInputAsDataframe(this.mongoTableObject, this.parentEntityType, this.hiveSchema, this.hiveTableName, columnNames, filterString);
	}

	/**
	 * For a timestamp column T and time P this gives T >= 'P', using Timestamp.toString for P; a
	 * null time gives an empty string.
	 */
	private String getFilterString(Timestamp exportTime){
		String exportTimestampColumn = ExportUtils.getTimestampColumn(this.parentEntityType);
		String filterString = "";
		if(exportTime!=null)
			filterString = exportTimestampColumn+" >= "+"\'"+exportTime+"\'";
		return filterString;
	}

    /**
     * Needs destinationColumns and destinationPartitionKey from getDestinationColumnList;
     * partition types other than list or hash create nothing.
     */
    private void createPartitionedTable(String postgresPartitionType){
		Map<String, String> colTypeMap = PostgresTypeUtil.getHiveToPostgresTypeMap(destinationColumns);
		try {
			if(postgresPartitionType.equalsIgnoreCase("list")){
				// Expects partition_properties to hold a partitions list whose entries map names
				// to value lists.
				List<Map<String, List<String>>> partitions=
						(List<Map<String, List<String>>>) ((Map)targetSpecificParams.get("partition_properties")).get("partitions");
				postgresHelper.createListPartitionedTable(this.postgresTable, this.postgresSchema, this.destinationPartitionKey, colTypeMap, partitions);
			}else if(postgresPartitionType.equalsIgnoreCase("hash")){
				// partition_count must be an Integer in the map for this cast to succeed.
				int numberOfPartitions = (int) ((Map)targetSpecificParams.get("partition_properties")).get("partition_count");
				postgresHelper.createHashPartitionedTable(this.postgresTable, this.postgresSchema, this.destinationPartitionKey, colTypeMap, numberOfPartitions);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns the maximum of the parent entity type's timestamp column through SparkUtils;
	 * parentEntityType decides the column and the read.
	 */
	private Timestamp calculateExportTimestampFromHive(String entityType, String schema, String tableName) {
		LOGGER.info("calculating export timestamp");
		String timestampColumn = ExportUtils.getTimestampColumn(this.parentEntityType);
		return (Timestamp) this.sparkUtils.getMaximumValueOfColumn(this.mongoTableObject, this.parentEntityType, schema,tableName,timestampColumn);
	}

}
