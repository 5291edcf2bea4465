/*
 * Copies a Hive table into an Apache Phoenix table, as a full export or an incremental one, and
 * records each run in the MongoDB "tables_export" collection. Both export and exportIncremental go
 * through exportData. It reads the source as a Spark Dataset, filtered by the previous export time
 * on incremental runs. It may then drop and recreate the target table and runs an optional delete
 * clause. Rows are written either through the phoenix-spark data source or through a Hive-to-CSV
 * dump followed by the CsvBulkLoadTool MapReduce job. The CREATE TABLE text, the CSV column list
 * and the bulk-load import columns all put primary keys first and the other columns after them in
 * Dataset schema order, and these three orders must stay aligned.
 */
package milerix.discovery.export.rdbms.destination;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.export.DestinationColumn;
import milerix.discovery.export.api.destination.Destination;
import milerix.discovery.export.rdbms.type.PhoenixTypeUtil;
import milerix.discovery.export.rdbms.utils.DestinationUtil;
import milerix.discovery.export.utils.ExportUtils;
import milerix.discovery.utils.SparkUtils;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConf;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.hadoop.hdfs.HDFSUtils;
import milerix.tools.hive.HiveUtils;
import milerix.tools.mongodb.store;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.security.authentication.AuthenticationUtil;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IngestionFileSystemUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.bson.types.ObjectId;

public class PhoenixDestination implements Destination{


	/**
	 * Key for the Mongo lookup and purge of earlier export records, and the value stored in each
	 * record's "destination" field.
	 */
	private static final String destinationType = "PHOENIX";

	private String phoenixDB;
	private String phoenixTable;
	private String hiveSchema;
	private String hiveTableName;
	private List<DestinationColumn> destinationColumns;
	/**
	 * Keyed by lower-cased column name so getColAddString can find a Spark field's column family
	 * whatever its case.
	 */
	private Map<String,DestinationColumn> destinationColumnMap = new HashMap<>();
	private List<String> primaryKeyList;
	private Float progressWeight;
	private String entityId;
	private String entityType;
	private String parentEntityType;
	private String jobId;
	private String jobType;
	private DBObject mongoTableObject;
	/**
	 * Zero means no SALT_BUCKETS clause. The value is saved in Mongo and must match on later
	 * incremental runs.
	 */
	private Integer numSalts = 0;
	private store mongoStore;
	private ProgressUtil progressUtil;
	private Boolean isKerberosEnabled;
	/**
	 * When true, createTable neither drops nor creates the Phoenix table, and rows go into the
	 * table as it stands.
	 */
	private Boolean isExistingTable = false;
	private static final Logger LOGGER = Logger.getLogger(PhoenixDestination.class.getName());
	/**
	 * Compared case-insensitively in exportData against "SPARK" and "CSVBulkExport"; any other
	 * value makes the export throw.
	 */
	private String engine;
	/**
	 * Qualified names used only in log and job-summary messages. The schema prefix is left off
	 * when it is blank.
	 */
	private String hiveTableNameWithSchema;
	private String phoenixTableNameWithSchema;



	public  PhoenixDestination(String phoenixDB, String phoenixTable, String hiveSchema, String hiveTableName, List<DestinationColumn> destinationColumns,
			List<String> primaryKeyList, Float progressWeight, String entityId, String entityType, String parentEntityType,
			String jobId, String jobType, DBObject mongoTableObject, Map<String,Object> targetSpecificParams) throws IllegalArgumentException {

		// phoenixDB is not checked, and null or empty means the table is used unqualified.
		// destinationColumns and primaryKeyList must be non-null because isEmpty is called on
		// them, and both must have at least one entry.
		if(phoenixTable == null || hiveSchema == null || hiveTableName == null ||
				destinationColumns.isEmpty() || primaryKeyList.isEmpty() || entityId == null || entityType == null || parentEntityType == null || jobId == null || jobType == null
				|| mongoTableObject == null) {
			throw new IllegalArgumentException("Illegal arguments received for phoenix destination");
		}

		this.phoenixDB = phoenixDB;
		this.phoenixTable = phoenixTable;
		this.hiveSchema = hiveSchema;
		this.hiveTableName = hiveTableName;
		this.destinationColumns = destinationColumns;
		this.primaryKeyList = primaryKeyList;
		this.progressWeight = progressWeight;
		this.entityId = entityId;
		this.entityType = entityType;
		this.parentEntityType = parentEntityType;
		this.jobId = jobId;
		this.jobType = jobType;
		this.mongoTableObject = mongoTableObject;
		// Values are cast directly, so num_salt_buckets must be an Integer and is_existing_table a
		// Boolean, or a ClassCastException is thrown.
		if(targetSpecificParams != null) {
		if(targetSpecificParams.containsKey("num_salt_buckets")) {
			this.numSalts = (Integer) targetSpecificParams.get("num_salt_buckets");
		}
		if(targetSpecificParams.containsKey("is_existing_table")) {
			this.isExistingTable = (Boolean)targetSpecificParams.get("is_existing_table");
		}
	}
		mongoStore = new store("");
		progressUtil = new ProgressUtil();
		// The lower-cased key matches the lookups in getColAddString. Two columns that differ only
		// in case would leave just the later one in the map.
		for(DestinationColumn destinationColumn : destinationColumns) {
			destinationColumnMap.put(destinationColumn.getName().toLowerCase(), destinationColumn);
		}
		isKerberosEnabled = AuthenticationUtil.isKerberosEnabled();
		// A failed Kerberos login is only logged, and construction carries on.
		if(isKerberosEnabled){
			try {
				AuthenticationUtil.shellLoginWithDefaultKerberosCredentials();
			} catch (Exception e) {
				LOGGER.error("shell login kerberos failed");
			}
		}
		// For example, hiveSchema "sales" and hiveTableName "orders" give "sales.orders", and a
		// blank schema gives just "orders".
		hiveTableNameWithSchema = StringUtils.isBlank(hiveSchema) ? hiveTableName : hiveSchema + "." + hiveTableName;
		phoenixTableNameWithSchema = StringUtils.isBlank(phoenixDB) ? phoenixTable : phoenixDB + "." + phoenixTable;

		// The engine is read from the job configuration, with "SPARK" when it is unset.
		engine = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(),"phoenix_export_engine",
				"SPARK");

	}

	/**
	 * Runs a full export. It returns false when the table is not crawled or a bulk load exits
	 * non-zero. It returns true early when the recorded row count is zero or less, writing nothing
	 * to Phoenix or Mongo. All other failures surface as IWException. IWException is unchecked,
	 * since this method declares no throws clause.
	 */
	@Override
	public boolean export() {
		try {
			LOGGER.info("Starting export of "+hiveTableNameWithSchema+" to phoenix table "+phoenixTableNameWithSchema);
			ProgressUtil.addToJobSummary(jobId, jobType, "Starting export of "+hiveTableNameWithSchema+" to phoenix table "+phoenixTableNameWithSchema);
			// The crawl and row-count checks apply only when the table object carries these
			// fields. Without isCrawled, the export goes ahead unchecked.
			if (mongoTableObject.containsField("isCrawled"))
			{
				Boolean isCrawled = (Boolean)mongoTableObject.get("isCrawled");
				if(!isCrawled) {
					LOGGER.error("Hive table : " + hiveTableName + " not crawled");
					ProgressUtil.addToJobSummary(jobId, jobType, "Please crawl " + hiveTableNameWithSchema + " first");
					return false;
				}
				if (mongoTableObject.containsField("rowCount"))
				{
					progressUtil.updateProgress(jobId, (progressWeight / 100));
					// rowCount must be stored as a Long for this cast to succeed.
					Long rowCount = (Long) mongoTableObject.get("rowCount");
					if (rowCount <= 0) {
						LOGGER.info("No rows found in hive table : " + hiveTableNameWithSchema);
						ProgressUtil.addToJobSummary(jobId, jobType, "No rows found in hive table " + hiveTableNameWithSchema + ".Not proceeding further for : " + hiveTableNameWithSchema);
						return true;
					}
				}
			}
			// Progress is given as a share of progressWeight. On the Spark path the steps are 10 +
			// 10 + 70 + 10 = 100 percent, and on the CSV path 10 + 10 + 20 + 50 + 10. For example,
			// a weight of 40 advances 4.0 here.
			progressUtil.updateProgress(jobId, (10.0 * progressWeight.floatValue())/100.0);
			// A null timestamp means no row filter, and it lets createTable drop and recreate the
			// target.
			boolean result = exportData(null);
			if(!result){
				return result;
			}
			Timestamp currentExportTimestamp = DestinationUtil.calculateExportTimestamp(parentEntityType, hiveSchema, hiveTableName, jobId, jobType);
			// Earlier records for this entity and destination are purged before updateMongo
			// inserts a new one. That new record is what exportIncremental later reads back.
			DestinationUtil.purgeMongo(mongoStore, entityId, destinationType);
			updateMongo(currentExportTimestamp);
			LOGGER.info("Completed export of "+hiveTableNameWithSchema+"to phoenix table "+phoenixTableNameWithSchema);
			ProgressUtil.addToJobSummary(jobId, jobType, "Completed export of "+hiveTableNameWithSchema+" to phoenix table "+phoenixTableNameWithSchema);
			progressUtil.updateProgress(jobId, (10.0 * progressWeight.floatValue())/100.0);
			return true;
		}
		catch(Exception e) {
			throw new IWException(e);
		}
	}


	/**
	 * Exports only rows whose timestamp column is at or after the last recorded export time. With
	 * no earlier record for this entity, it falls back to a full export. The new export time is
	 * worked out before the data is written.
	 */
	@Override
	public boolean exportIncremental() {
		try{
			LOGGER.info("Starting incremental export of "+hiveTableNameWithSchema+" to phoenix table "+phoenixTableNameWithSchema);
			ProgressUtil.addToJobSummary(jobId, jobType,"Starting incremental export of "+hiveTableNameWithSchema+" to phoenix table "+phoenixTableNameWithSchema);
			DBObject exportedTableObject =  DestinationUtil.getMongoDBObject(mongoStore, entityId, destinationType);
			if(exportedTableObject == null) {
				return this.export();
			}
			Timestamp previousExportedTimestamp = DestinationUtil.getPreviousExportedTimestamp(exportedTableObject);

			Timestamp currentExportTimestamp = DestinationUtil.calculateExportTimestamp(parentEntityType,
					hiveSchema, hiveTableName, jobId, jobType);
			// The check runs before any Phoenix change. A non-blank message means the table,
			// schema, columns, keys, salt count or existing-table flag differ from the recorded
			// export, and the run fails.
			String errMsg = checkConfigCompatiblity();
			if(!StringUtils.isBlank(errMsg)) {
				LOGGER.error("Incremental tables and previously exported tables are not compatible :-> "+errMsg);
				throw new IWException("Incremental tables and previously exported tables are not compatible : "+errMsg);
			}
			progressUtil.updateProgress(jobId, (10.0 * progressWeight.floatValue())/100.0);
			boolean result = exportData(previousExportedTimestamp);
			if(!result){
				return result;
			}
			// Only lastExportedTime changes in the stored record. The compatibility check has
			// already confirmed that the other fields match.
			updateMongoIncremental(exportedTableObject, currentExportTimestamp);
			LOGGER.info("Completed incremental export of "+hiveTableNameWithSchema+"to phoenix table "+phoenixTableNameWithSchema);
			ProgressUtil.addToJobSummary(jobId, jobType, "Completed incremental export of "+hiveTableNameWithSchema+" to phoenix table "+phoenixTableNameWithSchema);
			progressUtil.updateProgress(jobId, (10.0 * progressWeight.floatValue())/100.0);
			return true;
		}
		catch(Exception e){
			throw new IWException(e);
		}
	}

	@Override
	public String getEntityId()
	{
		return entityId;
	}


	/**
	 * The order matters. The schema of the read Dataset drives the CREATE TABLE. The table must
	 * exist before the delete clause and the write. Only the CSV path can return false, from a
	 * non-zero exit code; the Spark path returns true or throws.
	 */
	private boolean exportData(Timestamp timestamp) throws Exception {
		Dataset<Row> df = readTableAsDataframe(timestamp);
		createTable(df, timestamp);
		handleDelete(df);
		progressUtil.updateProgress(jobId, (10.0 * progressWeight.floatValue())/100.0);
		LOGGER.info("Execution Engine : "+engine);
		if (engine.equalsIgnoreCase("SPARK")) {
			exportDataViaBatchSpark(df, timestamp);
		} else if (engine.equalsIgnoreCase("CSVBulkExport")) {
			return exportDataViaCSVBulkLoad(df, timestamp);
		}else
			throw new Exception("Engine not supported");

		return true;
	}

	/**
	 * Runs a per-table "phoenix_export_delete_clause" from the job configuration, and does nothing
	 * when it is empty. For example, clause "ID < 100" with schema "db" and table "t" gives
	 * "DELETE FROM db.t WHERE ID < 100". It runs after createTable, so on a freshly created table
	 * it has nothing to remove.
	 */
	private void handleDelete(Dataset<Row> df) throws SQLException {
		ArrayList<String> deleteStatements = new ArrayList<>();

		String deleteClause = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(),entityId,"phoenix_export_delete_clause","");
		if(StringUtils.isNotEmpty(deleteClause)){
			String delStmt;
			if(StringUtils.isNotEmpty(phoenixDB))
			delStmt= "DELETE FROM " + phoenixDB + "." + phoenixTable + " WHERE " + deleteClause;
			else
			delStmt= "DELETE FROM " + phoenixTable + " WHERE " + deleteClause;

			deleteStatements.add(delStmt);
			ProgressUtil.addToJobSummary(jobId, jobType," Deleting from the target table"+phoenixTable+" where "+ deleteClause);
			executeUpdateStatements(deleteStatements);
		}
	}

	/**
	 * Reads only the selected destination columns, with the timestamp filter from getFilterString
	 * applied when one exists.
	 */
	private Dataset<Row> readTableAsDataframe(Timestamp timestamp) {
		SparkUtils sparkUtils = SparkUtils.get();
		String[] columnNames = DestinationUtil.getSelectedColumnNames(destinationColumns);
		String filterString = getFilterString(timestamp);
		return sparkUtils.readInputAsDataframe(mongoTableObject, parentEntityType, hiveSchema, hiveTableName, columnNames, filterString);
	}


	/**
	 * A null timestamp gives an empty string, meaning no filter. Otherwise it yields "<column> >=
	 * '<timestamp>'", with the Timestamp in its toString form. Because the comparison is >=, rows
	 * stamped exactly at the previous export time are read again.
	 */
	private String getFilterString(Timestamp timestamp) {
		String exportTimestampColumn = ExportUtils.getTimestampColumn(parentEntityType);
		String filterString = "";
		if(timestamp != null) {
			filterString = exportTimestampColumn + " >= '" + timestamp+"'";
		}
		return filterString;
	}


	/**
	 * Builds and runs CREATE SCHEMA, USE, DROP and CREATE, in that order, only on a full export of
	 * a table not flagged as existing. USE must come before the CREATE because that statement
	 * names the table without its schema. All statements share one connection in
	 * executeStatements. For example, key [id] with fields [name, id, amt] gives "create table if
	 * not exists t(id <type> NOT NULL,name <type>,amt <type>, constraint my_pk primary key (id))".
	 */
	private void createTable(Dataset<Row> df, Timestamp timestamp) throws SQLException {
		if(!isExistingTable && (timestamp == null)) {
			List<String> listStatements = new ArrayList<>();
			if(!StringUtils.isEmpty(phoenixDB))
			{
				String createSchemaStatement = "CREATE SCHEMA IF NOT EXISTS "+phoenixDB;
				listStatements.add(createSchemaStatement);
				String useStmt = "USE " + phoenixDB;
				listStatements.add(useStmt);
			}

			//Drop table only in case of non incremental export and if is_existing_table flag is not checked.
			if(timestamp == null)
			{
				String dropStatement;
				if(StringUtils.isEmpty(phoenixDB))
					dropStatement = "DROP TABLE IF EXISTS "+phoenixTable;
				else
					dropStatement = "DROP TABLE IF EXISTS "+phoenixDB+"."+phoenixTable;
				listStatements.add(dropStatement);
			}
			StringBuilder createTableCommandBuilder =  new StringBuilder();
			createTableCommandBuilder.append("create table if not exists "+phoenixTable+"(");
			Map<String,String> typeMap = PhoenixTypeUtil.getHiveToPhoenixTypeMap(mongoTableObject);
			StructType schema = df.schema();
			StructField[] fields = schema.fields();
			Map<String,StructField> columnStructFieldMap = new HashMap<>();
			for(StructField field:fields)
			{
				columnStructFieldMap.put(field.name().toLowerCase(),field);
			}
			for(String primaryKey : primaryKeyList) {
				// Each primary key must be a column of the Dataset, or the field here is null and
				// building the column text fails.
				StructField field = columnStructFieldMap.get(primaryKey.toLowerCase());
				createTableCommandBuilder.append(getColAddString(field, typeMap, false));
				// Removing the key stops the second loop from adding the key column again as a
				// nullable column.
				columnStructFieldMap.remove(primaryKey.toLowerCase());
			}
			for(StructField field : fields) {
				if(columnStructFieldMap.containsKey(field.name().toLowerCase())) {
					createTableCommandBuilder.append(getColAddString(field, typeMap, true));
				}
			}
			// Each column fragment ends with a comma, so the constraint clause can follow straight
			// on. The key columns appear in primaryKeyList order.
			createTableCommandBuilder.append(" constraint my_pk primary key (" + StringUtils.join(primaryKeyList,", ")+"))");
			// For example, numSalts 4 appends " SALT_BUCKETS=4".
			if(numSalts != null && numSalts > 0) {
				createTableCommandBuilder.append(" SALT_BUCKETS=").append(numSalts);
			}
			String createTableCommand = createTableCommandBuilder.toString();
			listStatements.add(createTableCommand);
			LOGGER.info("Running create phoenix table command for "+phoenixTable);
			executeStatements(listStatements);
			LOGGER.info("Create command ran successfully for phoenix table "+phoenixTable);
			ProgressUtil.addToJobSummary(jobId, jobType, "Create command ran successfully for phoenix table "+phoenixTable);
		}
		else {
			LOGGER.info("Table existing or incremental export for phoenix table : "+phoenixTable);
			ProgressUtil.addToJobSummary(jobId, jobType, "Table existing or incremental export.Skipping create of new phoenix table  "+phoenixTable);

		}
	}

	/**
	 * Returns one column definition with a trailing comma. Every field must be a destination
	 * column, or the family lookup fails on null. The type override is looked up by exact field
	 * name; otherwise Spark's type name, such as "string", is used as is. Non-key columns with a
	 * family are prefixed with the quoted family. For example, amt in family cf mapped to DECIMAL
	 * gives "\"cf\".amt DECIMAL,". The key test is case-sensitive.
	 */
	private String getColAddString(StructField field, Map<String, String> typeMap, Boolean isNullable) {
		String colFamily = destinationColumnMap.get(field.name().toLowerCase()).getColumnFamily();
		String srcType = field.dataType().typeName();
		String dstType = srcType;
		if(typeMap.containsKey(field.name())) {
			dstType = typeMap.get(field.name());
		}
		String nullString = (isNullable) ? "" : " NOT NULL";
		if(!StringUtils.isEmpty(colFamily) && !(primaryKeyList.contains(field.name()))) {
			return "\""+colFamily+"\"."+field.name()+" "+dstType+nullString+",";
		}
		else {
			return field.name()+" "+dstType+nullString+",";
		}
	}



	/**
	 * Writes the Dataset through the org.apache.phoenix.spark data source and adds 70 percent of
	 * the weight once the save returns.
	 */
	private void exportDataViaBatchSpark(Dataset<Row> df, Timestamp timestamp) throws Exception {
		String[] dfColumnNames = new String[df.columns().length];
		int i=0;
		for(String column:df.columns())
		{
			dfColumnNames[i] = column.toUpperCase();
			i++;
		}

		Map<String,String> optionsMap = new HashMap<>();
		// This path does not share the JDBC connection where USE ran, so the table is named with
		// its schema here.
		String tableName = StringUtils.isEmpty(phoenixDB) ? phoenixTable : phoenixDB+"."+phoenixTable;
		optionsMap.put("table", tableName);
		optionsMap.put("zkUrl", createZKUrlWithHbase());

		LOGGER.info("Starting write of data to phoenix for table : "+tableName);
		ProgressUtil.addToJobSummary(jobId, jobType, "Starting write of data to phoenix table "+phoenixTableNameWithSchema);
		df.write().format("org.apache.phoenix.spark").mode(SaveMode.Overwrite).options(optionsMap).save();
		LOGGER.info("Data successfully written to phoenix table "+phoenixTableNameWithSchema);
		progressUtil.updateProgress(jobId, (70.0 * progressWeight.floatValue())/100.0);
	}

	/**
	 * Dumps the rows to CSV through Hive, then bulk-loads them into the table. Both working paths
	 * come from entityId, which must be a valid ObjectId hex string. They are cleared first so
	 * that leftover files from an earlier run are not loaded again. A non-zero exit from the load
	 * tool returns false, so export stops before any Mongo update.
	 */
	private boolean exportDataViaCSVBulkLoad(Dataset<Row> df, Timestamp timestamp) throws Exception {
		String csvPath = IWPathUtil.getSourceTableExportPath(new ObjectId(entityId));
		String hfilesPath = IWPathUtil.getSourceTableBasePath(new ObjectId(entityId))+"hfiles";
		try {
			cleanTempPaths(csvPath, hfilesPath);
			// The same separator and escape go to both the Hive dump and the bulk-load tool, so
			// the CSV is written and parsed the same way. The escape default, as a Java literal,
			// is two backslash characters.
			String phoenixFieldSeparator = IWConf.getConfig().getString("phoenix_field_separator", ",");
			String phoenixEscapeChar = IWConf.getConfig().getString("phoenix_escape_char","\\\\");
			dumpHiveToCSV(hiveSchema, hiveTableName, df, csvPath, phoenixFieldSeparator, phoenixEscapeChar, timestamp);
			ProgressUtil.addToJobSummary(jobId, jobType,"Exported hive to csv for bulk export to phoenix table "+phoenixTableNameWithSchema);
			progressUtil.updateProgress(jobId, (20.0 * progressWeight.floatValue())/100.0);
			ProgressUtil.addToJobSummary(jobId, jobType,"Starting bulk write of data to phoenix table "+phoenixTableNameWithSchema);
			int res = runBulkLoadCommand(csvPath, hfilesPath,  phoenixDB, phoenixTable, phoenixFieldSeparator, phoenixEscapeChar, df);
			LOGGER.info("Bulk load command exited with code : "+res);
			if(res != 0){
				return false;
			}
			progressUtil.updateProgress(jobId, (50.0 * progressWeight.floatValue())/100.0);
			return true;
		}finally {
			if(IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(),"delete_csv_after_phoenix_export",true)) {
				cleanTempPaths(csvPath, hfilesPath);
			}
		}
	}


	/**
	 * Builds and runs a Hive INSERT OVERWRITE DIRECTORY that writes the source table as delimited
	 * text. The Dataset is used only for column names, order and types. Nulls become empty fields.
	 * For example, key [id] with fields [name, id, data:binary] selects "`id` , `name` ,
	 * Base64(`data`)" from the backticked schema and table, plus the WHERE filter on incremental
	 * runs.
	 */
	private void dumpHiveToCSV(String hiveSchema, String hiveTableName, Dataset<Row> df, String exportPath,
			String phoenixFieldSeparator, String phoenixEscapeChar, Timestamp timestamp) throws SQLException {
		StringBuilder hiveDumpQuery = new StringBuilder();
		hiveDumpQuery.append(" INSERT OVERWRITE DIRECTORY ").append("'"+exportPath+"'")
		.append(" ROW FORMAT DELIMITED ")
		.append(" FIELDS TERMINATED BY ").append("'"+phoenixFieldSeparator+"'")
		.append(" ESCAPED BY ").append("\""+phoenixEscapeChar+"\"")
		.append(" NULL DEFINED AS '' ")
		.append(" SELECT ");


		boolean isFirstColumn = true;
		StructType schema = df.schema();
		StructField[] fields = schema.fields();
		Map<String,StructField> columnStructFieldMap = new HashMap<>();
		for(StructField field:fields)
		{
			columnStructFieldMap.put(field.name().toLowerCase(),field);
		}
		for(String primaryKey : primaryKeyList) {
			StructField field = columnStructFieldMap.get(primaryKey.toLowerCase());
			if(!isFirstColumn) {
				hiveDumpQuery.append(" , ");
			}
			// Binary key columns are Base64-encoded, like the binary columns in the loop below, so
			// raw bytes cannot be written into the delimited text.
			if((field.dataType() != null) && (field.dataType().typeName().equalsIgnoreCase("BINARY") || field.dataType().typeName().equalsIgnoreCase("VARBINARY"))) {
				hiveDumpQuery.append(" Base64(`"+field.name()+"`)");
			}
			else {
				hiveDumpQuery.append("`"+field.name()+"`");
			}
			isFirstColumn = false;
			columnStructFieldMap.remove(primaryKey.toLowerCase());

		}
		// The remaining columns follow in schema order, matching the column order of the CREATE
		// TABLE and the import columns.
		for(StructField field : fields) {

			if(columnStructFieldMap.containsKey(field.name().toLowerCase())) {
				if(!isFirstColumn) {
					hiveDumpQuery.append(" , ");
				}
				if((field.dataType() != null) && (field.dataType().typeName().equalsIgnoreCase("BINARY") || field.dataType().typeName().equalsIgnoreCase("VARBINARY"))) { //To Handle BINARY data type to export data in Base 64
					hiveDumpQuery.append(" Base64(`"+field.name()+"`)");
				}
				else {
					hiveDumpQuery.append("`" + field.name() + "`");
				}
			}
		}

		hiveDumpQuery.append(" FROM " + " `"+hiveSchema+"`." + "`"+hiveTableName+"`");

		String filterStirng = getFilterString(timestamp);
		if(!StringUtils.isBlank(filterStirng)) {
			hiveDumpQuery.append(" WHERE "+getFilterString(timestamp));
		}
		List<String> stmts = new ArrayList<>();
		stmts.add(hiveDumpQuery.toString());
		HiveUtils.execStmts( jobId,  jobType, stmts);

	}

	/**
	 * Builds a shell line that first exports HADOOP_CLASSPATH from the HBase lib and conf paths,
	 * then runs CsvBulkLoadTool from the Phoenix client jar. Memory comes from the job settings,
	 * falling back to global settings. Only the map side gets an -Xmx. For example, mapperMem 4096
	 * and ratio 0.8 give 3276.8, truncated to "-Xmx3276m". Any extra configuration is appended as
	 * is.
	 */
	private int runBulkLoadCommand(String csvPath, String hfilesPath, String phoenixDB, String phoenixTable,
			String phoenixDelimiter, String phoenixEscapeChar, Dataset<Row> df) {

		StringBuilder command = new StringBuilder();
		String hbaseLib = IWConf.getConfig().getString("hbase_lib", "/usr/hdp/current/hbase-client/lib/");
		String hbaseConf = IWConf.getConfig().getString("hbase_conf", "/etc/hbase/conf");
		String phoenixClientJarLocation = IWConf.getConfig().getString("phoenix_jar_location", "/usr/hdp/current/phoenix-client/phoenix-client.jar");
		command.append(" export ").append(" HADOOP_CLASSPATH=").append(hbaseLib).append(":").append(hbaseConf).append(";");

		//Calculate memories and javaOpts
		Integer mapperMem = IngestionConfig.getIntFromSource(IngestionGlobalParams.getJobObject(),"phoenix_export_mr_map_mem_mb",
				Integer.valueOf(IWConf.getConfig().getStringDefaultKey("phoenix_export_mr_map_mem_mb","iw_jobs_default_mr_map_mem_mb")));
		Integer reducerMem = IngestionConfig.getIntFromSource(IngestionGlobalParams.getJobObject(),"phoenix_export_mr_red_mem_mb",
				Integer.valueOf(IWConf.getConfig().getStringDefaultKey("phoenix_export_mr_red_mem_mb","iw_jobs_default_mr_red_mem_mb")));
		Double javaOptsRatio = IngestionConfig.getDoubleFromSource(IngestionGlobalParams.getJobObject(),"phoenix_export_mr_java_opts_ratio",
				Double.valueOf(IWConf.getConfig().getString("phoenix_export_mr_java_opts_ratio", "0.8")));
		LOGGER.info("mapperMem : "+mapperMem);
		LOGGER.info("reducerMem : "+reducerMem);
		LOGGER.info("Javaops :"+javaOptsRatio);
		int mapJavaOpts = (int) (javaOptsRatio * mapperMem);

		String extraConf = IWConf.getConfig().getString("phoenix_export_mr_extra_config","");
		command.append("hadoop jar ")
		.append(phoenixClientJarLocation).append(" org.apache.phoenix.mapreduce.CsvBulkLoadTool ")
		.append(" -Dmapreduce.map.memory.mb=").append(mapperMem)
		.append(" -Dmapreduce.reduce.memory.mb=").append(reducerMem)
		.append(" -Dmapreduce.map.java.opts=").append("\"-Xmx"+mapJavaOpts+"m\"");
		if(!StringUtils.isBlank(extraConf))
		{
			command.append(" ").append(extraConf);
		}
		// Table, import columns and schema go through shellQuote. The other arguments are appended
		// as they stand.
		command.append(" --table ").append(shellQuote(phoenixTable))
		.append(" --input ").append(csvPath)
		.append(" --delimiter ").append(phoenixDelimiter)
		.append(" --output ").append(hfilesPath)
		.append(" --escape ").append(phoenixEscapeChar)
		.append(" --zookeeper ").append(createZKUrlWithHbase());
		// The import columns follow the CSV layout: keys first, then the other columns in schema
		// order, upper-cased. For example, key [id] with fields [name, id, amt] gives
		// 'ID,NAME,AMT'.
		command.append(" --import-columns ");
		StringBuilder importColumns = new StringBuilder();
		boolean isFirstColumn = true;
		StructType schema = df.schema();
		StructField[] fields = schema.fields();
		Map<String,StructField> columnStructFieldMap = new HashMap<>();
		for(StructField field:fields)
		{
			columnStructFieldMap.put(field.name().toLowerCase(),field);
		}
		for(String primaryKey : primaryKeyList) {
			StructField field = columnStructFieldMap.get(primaryKey.toLowerCase());
			if(!isFirstColumn) {
				importColumns.append(",");
			}
			importColumns.append(field.name().toUpperCase());
			isFirstColumn = false;
			columnStructFieldMap.remove(primaryKey.toLowerCase());
		}
		for(StructField field : fields) {
			if(columnStructFieldMap.containsKey(field.name().toLowerCase())) {
				if(!isFirstColumn) {
					importColumns.append(",");
				}
				importColumns.append(field.name().toUpperCase());
				isFirstColumn = false;
			}
		}
		command.append(shellQuote(importColumns.toString()));
		// The schema is passed separately because --table gets the bare table name.
		if(!StringUtils.isEmpty(phoenixDB)) {
			command.append(" --schema ").append(shellQuote(phoenixDB));
		}
		LOGGER.info("Bulk load command for write to phoenix table "+phoenixTableNameWithSchema+"  -> "+command);
		// The caller treats the returned value as the process exit code, where 0 means success.
		return ExportUtils.execCommand(command.toString(), false);
	}

	/**
	 * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
	 * quote, reopen). For example, O'Brien becomes 'O'\''Brien'.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Runs the statements in order on one connection and one Statement, so a USE affects the
	 * statements after it. Both are closed when the block ends, and an SQLException propagates
	 * unchanged.
	 */
	private void executeStatements(List<String> statements) throws SQLException {
		try (Connection con = getConnection();
				Statement stmt = con.createStatement();){

			for(String statement : statements) {
				LOGGER.info("executing statement: " + statement);
				stmt.execute(statement);
			}
		}
		catch(SQLException e) {
			throw e;
		}

	}

	/**
	 * Used for data-changing statements such as the delete clause, and logs each update count.
	 */
	private void executeUpdateStatements(List<String> statements) throws SQLException {
		Connection con = null;
		Statement stmt = null;
		try {
			con = getConnection();
			// Auto-commit is turned on so each executeUpdate is committed immediately, with no
			// separate commit call.
			con.setAutoCommit(true);
			stmt = con.createStatement();
			for(String statement : statements) {
				LOGGER.info("executing statement: " + statement);
				LOGGER.info("execution code:"+ stmt.executeUpdate(statement));
			}
		} finally {
			// Errors while closing are swallowed so they do not hide an exception thrown in the
			// try block.
			try { stmt.close(); } catch (Exception e) {}
			try { con.close(); } catch (Exception e) {}
		}
	}

	/**
	 * Opens a new Phoenix JDBC connection on each call. For example, quorum "zk1,zk2:2181" with
	 * znode "/hbase-unsecure" gives "jdbc:phoenix:zk1,zk2:2181:/hbase-unsecure".
	 */
	private Connection getConnection() throws SQLException {
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("jdbc:phoenix:"+createZKUrlWithHbase());
		String url = urlBuilder.toString();
		LOGGER.info("Connection url: "+url);
		return DriverManager.getConnection(url);
	}

	/**
	 * Compares the current settings with the stored export record in a fixed order and returns the
	 * first mismatch message, or an empty string when all match. The order is: existing-table
	 * flag, schema, table name, columns, primary keys, salt count. The column and key lists are
	 * compared with List.equals, so their order counts. The schema comparison treats two nulls as
	 * equal.
	 */
	private String checkConfigCompatiblity() throws IWException {
		DBObject exportedTableObject =  DestinationUtil.getMongoDBObject(mongoStore, entityId, destinationType);
		String errMsg = "";

		// Check change in isExisting flag
		Boolean previousIsExisting = (Boolean) exportedTableObject.get("is_existing_table");
		if(!previousIsExisting.equals(isExistingTable)) {
			if(isExistingTable) {
				errMsg = "Table exists checkbox was checked whereas earlier it was un-checked.";
			}
			else {
				errMsg = "Table exists checkbox was un-checked whereas earlier it was checked.";
			}
			return errMsg;
		}

		// Check change in Schema
		String previousSchema = (String) exportedTableObject.get("destinationSchema");
		if(!StringUtils.equals(previousSchema, phoenixDB)) {
			errMsg = String.format("Different target schema names found.\n Existing : %s \n Incremental : %s",previousSchema,phoenixDB);
			return errMsg;
		}
		// Check change in Name
		String previousName = (String) exportedTableObject.get("destinationName");

		if(!previousName.equals(phoenixTable))
		{
			errMsg = String.format("Different target table names found.\n Existing : %s \n Incremental : %s",previousName,phoenixTable);
			return errMsg;
		}



		// Check columns
		List<DestinationColumn> previousExportedColumns = DestinationUtil.getPreviouslyExportedColumns(exportedTableObject);
		List<String> previouslyExportedPrimaryKeys = DestinationUtil.getPreviouslyExportedKeys(exportedTableObject, "primary_key");
		if(!previousExportedColumns.equals(destinationColumns))
		{
			errMsg = String.format("Different columns found for table %s.\n Existing : %s \n Incremental : %s",phoenixTable,previousExportedColumns,destinationColumns);
			return errMsg;
		}
		if(!previouslyExportedPrimaryKeys.equals(primaryKeyList))
		{
			errMsg = String.format("Different primary keys found for table %s.\n Existing : %s \n Incremental : %s",phoenixTable,previouslyExportedPrimaryKeys,primaryKeyList);
			return errMsg;
		}


		// Check number of salts
		Integer previousNumSalts = Integer.valueOf(exportedTableObject.get("num_salt_buckets").toString());
		if(!numSalts.equals(previousNumSalts))
		{
			errMsg = String.format("Different number of salts found.\n Existing : %s \n Incremental : %s",previousNumSalts,numSalts);
			return errMsg;
		}
		return errMsg;
	}



	/**
	 * Inserts a new tracking record. checkConfigCompatiblity and the incremental timestamp lookup
	 * later read these fields back.
	 */
	private void updateMongo(Timestamp currentExportTimestamp) {
		DBObject tableExportObject = new BasicDBObject();
		tableExportObject.put("tableId", new ObjectId(entityId));
		tableExportObject.put("destination", destinationType);
		tableExportObject.put("destinationName", phoenixTable);
		tableExportObject.put("destinationSchema",phoenixDB);
		tableExportObject.put("lastExportedTime",currentExportTimestamp);
		tableExportObject.put("columns", ExportUtils.convertToDBList(destinationColumns));
		tableExportObject.put("primary_key", primaryKeyList);
		tableExportObject.put("num_salt_buckets", numSalts);
		tableExportObject.put("is_existing_table",isExistingTable);
		mongoStore.insert("tables_export", tableExportObject);

	}

	/**
	 * Changes only lastExportedTime on the fetched record and writes the whole object back,
	 * matched by its _id.
	 */
	private void updateMongoIncremental(DBObject exportTableObject, Timestamp currentExportTimestamp) {
		exportTableObject.put("lastExportedTime",currentExportTimestamp);
		DBObject queryObj = new BasicDBObject();
		queryObj.put("_id", exportTableObject.get("_id"));
		mongoStore.update("tables_export", exportTableObject,queryObj);
	}

	/**
	 * Builds the ZooKeeper quorum plus HBase znode used by JDBC, Spark and bulk load. With no
	 * "hbase_connection_string" and no Kerberos, the znode defaults to "/hbase-unsecure", giving
	 * "<quorum>:/hbase-unsecure". A value that is set but blank gives the quorum alone.
	 */
	private String createZKUrlWithHbase(){
		String HBaseConnectionString = IWConf.getConfig().getString("hbase_connection_string");
		if(HBaseConnectionString==null && !isKerberosEnabled)
			HBaseConnectionString = "/hbase-unsecure";
		if(!StringUtils.isBlank(HBaseConnectionString))
			return IWConstants.zk_connection_string+":"+HBaseConnectionString;
		else
			return IWConstants.zk_connection_string;
	}

	/**
	 * Both paths are deleted through the file system resolved from csvPath, so both must live on
	 * that same file system.
	 */
	private void cleanTempPaths(String csvPath, String hfilesPath) throws IOException {
		LOGGER.info("Cleaning temp paths");
		FileSystem fs = IngestionFileSystemUtil.getFileSystem(csvPath);
		LOGGER.info("deleting path: "+csvPath);
		HDFSUtils.delete(new Path(csvPath), fs);
		LOGGER.info("deleting path: "+hfilesPath);
		HDFSUtils.delete(new Path(hfilesPath), fs);
	}

}
