/*
 * Exports selected columns of a Hive table into a Netezza table through a Sqoop export, and keeps
 * one MongoDB record per table id and destination in "tables_export". A full export reads the Hive
 * schema and the maximum value lengths. If the target table is missing, it creates it directly,
 * trying each size factor in turn. If the target exists and matches, it loads a temp Netezza table
 * and transfers those rows into the target. An incremental export falls back to a full export when
 * the target table or the Mongo record is missing. Otherwise it copies the rows between the last
 * and current timestamps into a temp Hive table, exports them to a temp Netezza table and merges
 * them on the natural keys. Both paths can validate row counts against an error limit, groom the
 * table and report progress as shares of progressWeight.
 */
package milerix.discovery.export.rdbms.destination;

import com.google.common.base.Throwables;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.dbcrawler.rdbms.utils.IWDataTransfer;
import milerix.discovery.export.DestinationColumn;
import milerix.discovery.export.ExportConstants;
import milerix.discovery.export.api.destination.Destination;
import milerix.discovery.export.rdbms.type.NetezzaTypeUtil;
import milerix.discovery.export.rdbms.utils.DestinationUtil;
import milerix.discovery.export.utils.ExportHiveUtils;
import milerix.discovery.export.utils.ExportUtils;
import milerix.discovery.rdbms.helper.NetezzaHelper;
import milerix.discovery.sqoop.SqoopUtil;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.hadoop.hdfs.HDFSUtils;
import milerix.tools.hive.HiveUtils;
import milerix.tools.mongodb.store;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.security.authorization.AuthorizationUtil;
import milerix.tools.security.authorization.api.PolicyUtilsAPI;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;
import milerix.tools.utils.IngestionFileSystemUtil;

import java.io.IOException;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.ListUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Holds one export job's connection settings, table names and column choices. Each export run
 * writes to the instance fields multiplicationFactor and conf, so those fields carry the state of
 * the last run.
 */
public class NetezzaDestination implements Destination{	

	/**
	 * Compared case-insensitively with the "method" entry of targetSpecificParams; a match sends
	 * Sqoop "--direct", anything else sends "--batch".
	 */
	private static final String EXTERNAL_TABLES = "external_tables";
	private String user;
	private String password;
	private String url;
	private String driver;
	private String netezzaDB;
	private String netezzaTable;
	private String hiveSchema;
	private String hiveTableName;
	private String tempHiveTableName;
	private String tempNetezzaTableName;
	private String jobId;
	private String jobType;
	private NetezzaHelper netezzaHelper;
	private ProgressUtil progressUtil = null;
	private Map<String, Object> targetSpecificParams = null;
	private List<DestinationColumn> columnList;
	private List<String> organizeOnColumns;
	private List<String> distributeOnColumns;
	private Integer numMappers;
	/**
	 * Must be a valid ObjectId hex string, because it is wrapped in new ObjectId for Mongo
	 * queries, log paths and storage paths.
	 */
	private String entityId; //Table ID
	private String parentEntityType;
	private store mongoStore;
	/**
	 * Written into the Mongo record; export sets it to 1 and nothing shown here changes it
	 * afterwards.
	 */
	private Float multiplicationFactor;
	private List<String> naturalKeyList;
	private String entityType;
	private Float progressWeight;
	
	private static final Logger LOGGER = Logger.getLogger(NetezzaDestination.class.getName());
	private static final String NETEZZA = "NETEZZA";
	/**
	 * Shared by every exportData call on this instance; tmpjars is set on each call and the
	 * direct-mode Netezza settings stay in it afterwards.
	 */
	private Configuration conf;
	
	public NetezzaDestination(String user, String password, String url, String driver, String netezzaDB,
			String netezzaTable, String hiveSchema,
			String hiveTableName,Map<String, Object> targetSpecificParams,
			List<DestinationColumn> columnList, List<String> organizeOnColumns, List<String> distributeOnColumns, List<String> naturalKeyList,
			Integer numMappers, Float progressWeight, String entityId,String entityType, String parentEntityType, String jobId, String jobType) {
		this.user = user;
		this.password = password;
		this.url = url;
		this.driver = driver;
		this.netezzaDB = netezzaDB;
		// Upper-cased so the existence check, the metadata lookups and the derived temp name all
		// use one case; the Hive table name is kept as given.
		this.netezzaTable = netezzaTable.toUpperCase();
		this.hiveSchema = hiveSchema;
		this.hiveTableName = hiveTableName;
		// Both temp names come from IWUtil.getTempTableName, the Netezza one from the already
		// upper-cased target name.
		this.tempNetezzaTableName = IWUtil.getTempTableName(this.netezzaTable);
		this.tempHiveTableName = IWUtil.getTempTableName(hiveTableName);
		this.netezzaHelper = new NetezzaHelper(user, password, url, driver, jobId, jobType);
		this.targetSpecificParams = targetSpecificParams;
		this.progressUtil = new ProgressUtil();
		this.columnList = columnList;
		this.organizeOnColumns = organizeOnColumns;
		this.distributeOnColumns = distributeOnColumns;
		this.naturalKeyList = naturalKeyList;
		this.entityId = entityId;
		this.entityType = entityType;
		this.parentEntityType = parentEntityType;
		this.progressWeight = progressWeight;
		this.numMappers = numMappers;
		this.jobId = jobId;
		this.jobType = jobType;
		this.mongoStore = new store("");
		this.conf = milerix.tools.utils.IngestionFileSystemUtil.getConf();
	}
	
	@Override
	public boolean export() {
		try {
			boolean status = true;

			// Columns come from the live Hive schema filtered to the selection, and their sizes
			// are then replaced by the measured maximum lengths.
			List<DestinationColumn> destinationColumns = getDestinationColumnList(hiveSchema, hiveTableName, columnList);
			destinationColumns = calculateSizeForColumns(hiveSchema, hiveTableName, destinationColumns);
			boolean doesTargetTableExist = netezzaHelper.doesTableExist(netezzaDB, netezzaTable);
			// Taken before the data moves; this maximum timestamp is stored as lastExportedTime
			// and becomes the lower bound of the next incremental export.
			Timestamp exportTimestamp = calculateExportTimestamp(parentEntityType, hiveSchema, hiveTableName);
			String method = (String) targetSpecificParams.get("method");
			Boolean shouldGroomTable = (Boolean) targetSpecificParams.get(ExportConstants.IS_GROOM_TABLE_CHECKED);
			boolean isDirect = method.equalsIgnoreCase(NetezzaDestination.EXTERNAL_TABLES);
			Boolean errorLimitSet = (Boolean)targetSpecificParams.get("error_limit_set");
			// An errorLimit of 0 (the default when error_limit_set is absent or false) skips
			// row-count validation entirely.
			Integer errorLimit = 0;
			if(errorLimitSet!= null && errorLimitSet){
				errorLimit = (Integer)targetSpecificParams.get("error_limit");
			}

			this.multiplicationFactor =  1f; // initially assuming identical length columns
			
			if(doesTargetTableExist){
				
				List<DestinationColumn> existingColumnList = netezzaHelper.getColumnListFromExistingTable(netezzaDB, netezzaTable);
				List<String> existingDistributeOnColumns = netezzaHelper.getDistributeOnColumns(netezzaDB, netezzaTable);
				List<String> existingOrganizeOnColumns = netezzaHelper.getOrganizeOnColumns(netezzaDB, netezzaTable);
				// Order matters for the key lists: distribute-on [A,B] against an existing [B,A]
				// makes the table unusable.
				boolean isTargetTableUsable = checkTableCompatibility(destinationColumns,
						existingColumnList, distributeOnColumns, existingDistributeOnColumns, organizeOnColumns,
						existingOrganizeOnColumns);
				if(!isTargetTableUsable){
					ProgressUtil.addToJobSummary(jobId, jobType, "The target table ("+ netezzaTable+ ") that is already there cannot be used for exporting the data."
							+ "Please change the export configuration or change the name of the target table, or drop the target table("+netezzaTable+")");
					return false;
				}
				
				// VARCHAR and NVARCHAR columns of the existing table are widened before loading,
				// so longer Hive values fit when rows are moved in.
				List<DestinationColumn> lessSizeColumns = getViolatingColumns(existingColumnList, destinationColumns);
				netezzaHelper.increaseVarcharColumnSize(netezzaDB, netezzaTable, lessSizeColumns);
				
				
				ProgressUtil.updateProgress(jobId,((10.0*this.progressWeight)/100));
				// Uses factor 1 (useMultiplicationFactor false), so temp column widths equal the
				// measured maximum lengths.
				createTempNetezzaTable(destinationColumns, netezzaDB, tempNetezzaTableName, distributeOnColumns, organizeOnColumns, targetSpecificParams,false);
				ProgressUtil.updateProgress(jobId,((15.0*this.progressWeight)/100));
				if(!exportData(url, user, password, isDirect, netezzaDB, tempNetezzaTableName, hiveSchema, hiveTableName, jobId, numMappers, entityId)){
					return false;
				}
				// Validation counts rows in the temp table, before they are moved into the target.
				if(errorLimit != 0)
					status = status && validateData(netezzaDB, tempNetezzaTableName, hiveSchema, hiveTableName, errorLimit);
				// A failed validation does not stop the run: the rows are still transferred and
				// the method returns false at the end.
				if(!status){
					ProgressUtil.addToJobSummary(jobId, jobType, " While transferring data to the temp table("+ tempNetezzaTableName+ "), error limit was exceeded");
				}
				ProgressUtil.updateProgress(jobId,((60.0*this.progressWeight)/100));
				transferData(netezzaDB, tempNetezzaTableName, netezzaTable);
				// The temp table is dropped only after the transfer succeeds; an exception from
				// the transfer leaves it in place.
				netezzaHelper.dropTable(netezzaDB, tempNetezzaTableName);
				ProgressUtil.updateProgress(jobId,((5.0*this.progressWeight)/100));
				// The widths recorded in Mongo become the larger of the existing and measured
				// widths, matching the widened target.
				destinationColumns = updateDestinationColumnsWithNewSize(existingColumnList, destinationColumns);
				ProgressUtil.addToJobSummary(jobId, jobType, "data export to ("+ netezzaTable+ ") succeeded");
			}else{
				
				// With no existing table the real target is created directly with the configured
				// size factors, and the returned columns carry the widths that succeeded.
				destinationColumns = createTempNetezzaTable(destinationColumns, netezzaDB, netezzaTable, distributeOnColumns, organizeOnColumns, targetSpecificParams,true);
				ProgressUtil.updateProgress(jobId,((10.0*this.progressWeight)/100));
				ProgressUtil.updateProgress(jobId,((10.0*this.progressWeight)/100));
				if(!exportData(url, user, password, isDirect, netezzaDB, netezzaTable, hiveSchema, hiveTableName, jobId, numMappers, entityId)){
					return false;
				}
				ProgressUtil.updateProgress(jobId,((60.0*this.progressWeight)/100));
				// Here validation counts rows in the target itself, since no temp table is used.
				if(errorLimit != 0)
					status = status && validateData(netezzaDB, netezzaTable, hiveSchema, hiveTableName, errorLimit);
				ProgressUtil.updateProgress(jobId,((10.0*this.progressWeight)/100));
			}
			if(shouldGroomTable != null && shouldGroomTable){
				ProgressUtil.addToJobSummary(jobId, jobType, "Running groom table on ("+netezzaTable+")");
				netezzaHelper.groomTable(netezzaDB, netezzaTable);
			}
			// Removing old records before inserting keeps a single "tables_export" document per
			// table id and destination.
			purgeMongo();
			updateMongo(destinationColumns, exportTimestamp, distributeOnColumns, organizeOnColumns, doesTargetTableExist);
			ProgressUtil.updateProgress(jobId,((10.0*this.progressWeight)/100));
			return status;
		} catch (Exception e) {
			LOGGER.debug(Throwables.getStackTraceAsString(e));
			throw new IWException(e);
		}
	}
	
	/**
	 * Sets each selected column's destination size to the larger of the existing column's size and
	 * its own. For example, existing 100 with selected 80 gives 100, and selected 150 gives 150. A
	 * null selected size keeps the existing one. The columns are matched by name, mutated in place
	 * and the same list is returned.
	 */
	private List<DestinationColumn> updateDestinationColumnsWithNewSize(List<DestinationColumn> existingColumnList,
			List<DestinationColumn> selectedColumns) {

		Map<String, DestinationColumn> existingColumnMap = new HashMap<>();
		for (DestinationColumn existingTableColumn : existingColumnList) {
			existingColumnMap.put(existingTableColumn.getName(), existingTableColumn);
		}

		for (DestinationColumn destinationColumn : selectedColumns) {
			Integer newSize = existingColumnMap.get(destinationColumn.getName()).getDestinationSize();
			Integer selectedSize = destinationColumn.getDestinationSize();
			if (selectedSize != null) {
				newSize = (selectedSize > newSize) ? selectedSize : newSize;
			}
			destinationColumn.setDestinationSize(newSize);
		}

		return selectedColumns;
	}

	/**
	 * Inserts a new record without touching old ones, so callers purge first. exportIncremental
	 * later reads columns, lastExportedTime and both key lists back from this document.
	 */
	protected void updateMongo(List<DestinationColumn> destinationColumns, Timestamp currentExportTimestamp,
			List<String> distributeOnColumns, List<String> organizeOnColumns, boolean tablePreexisting) {
		DBObject tableExportObject = new BasicDBObject();
		tableExportObject.put("columns", ExportUtils.convertToDBList(destinationColumns));
		tableExportObject.put("tableId", new ObjectId(this.entityId));
		tableExportObject.put("destination", NETEZZA);
		tableExportObject.put("lastExportedTime", currentExportTimestamp);
		tableExportObject.put("distribute_on_columns", distributeOnColumns);
		tableExportObject.put("organize_on_columns", organizeOnColumns);
		tableExportObject.put("multiplicationFactor", this.multiplicationFactor);
		tableExportObject.put("table_preexisting", tablePreexisting);
		this.mongoStore.insert("tables_export", tableExportObject);
	}

	/**
	 * ListUtils.isEqualList compares element by element in order; two null lists count as equal,
	 * but null against an empty list does not. Column compatibility must also hold for the table
	 * to be usable.
	 */
	protected boolean checkTableCompatibility(List<DestinationColumn> destinationColumns,
			List<DestinationColumn> existingColumnList, List<String> selectedDistributeOnColumns,
			List<String> existingDistributeOnColumns, List<String> selectedOrganizeOnColumns,
			List<String> existingOrganizeOnColumns) {

		LOGGER.debug("existingDistributeOnColumns: " + existingDistributeOnColumns);
		LOGGER.debug("selectedDistributeOnColumns: " + selectedDistributeOnColumns);

		LOGGER.debug("existingOrganizeOnColumns: " + existingOrganizeOnColumns);
		LOGGER.debug("selectedOrganizeOnColumns: " + selectedOrganizeOnColumns);

		LOGGER.debug("destinationColumns: " + destinationColumns);
		LOGGER.debug("existingColumnList: " + existingColumnList);

		boolean areDistributeColumnsEqual = ListUtils.isEqualList(existingDistributeOnColumns, selectedDistributeOnColumns);
		boolean areOrganizeColumnsEqual = ListUtils.isEqualList(existingOrganizeOnColumns, selectedOrganizeOnColumns);
		boolean areColumnsEqual = compareColumns(existingColumnList, destinationColumns);
		LOGGER.debug("areDistributeColumnsEqual :" + areDistributeColumnsEqual + "  areOrganizeColumnsEqual :"
				+ areOrganizeColumnsEqual + " areColumnsEqual " + areColumnsEqual);
		return areDistributeColumnsEqual && areOrganizeColumnsEqual && areColumnsEqual;
	}

	/**
	 * checks if the length of character columns is sufficient or not
	 */
	protected List<DestinationColumn> getViolatingColumns(List<DestinationColumn> existingColumnList,
			List<DestinationColumn> selectedColumns) {

		List<DestinationColumn> violatingColumns = new ArrayList<DestinationColumn>();

		Map<String, DestinationColumn> existingColumnMap = new HashMap<>();
		Map<String, DestinationColumn> columnsSelectedMap = new HashMap<>();

		for (DestinationColumn destinationColumn : selectedColumns) {
			columnsSelectedMap.put(destinationColumn.getName(), destinationColumn);
		}

		for (DestinationColumn existingTableColumn : existingColumnList) {
			existingColumnMap.put(existingTableColumn.getName(), existingTableColumn);
		}

		for (Map.Entry<String, DestinationColumn> selectedColumnEntry : columnsSelectedMap.entrySet()) {
			DestinationColumn selectedColumn = selectedColumnEntry.getValue();
			DestinationColumn existingColumn = existingColumnMap.get(selectedColumnEntry.getKey());
			if (selectedColumn.getSqlType() == Types.VARCHAR || selectedColumn.getSqlType() == Types.NVARCHAR) {
				if (existingColumn.getDestinationSize() < selectedColumn.getDestinationSize()) {
					violatingColumns.add(selectedColumn);
				}
			}
		}
		LOGGER.debug(violatingColumns);
		return violatingColumns;
	}

	/**
	 * Compares all the columns of the existing table and the columns selected
	 * for export
	 */
	protected boolean compareColumns(List<DestinationColumn> existingColumnList,
			List<DestinationColumn> selectedColumns) {
		boolean status = true;
		Map<String, DestinationColumn> existingColumnMap = new HashMap<>();
		Map<String, DestinationColumn> columnsSelectedMap = new HashMap<>();

		for (DestinationColumn destinationColumn : selectedColumns) {
			columnsSelectedMap.put(destinationColumn.getName(), destinationColumn);
		}

		for (DestinationColumn existingTableColumn : existingColumnList) {
			existingColumnMap.put(existingTableColumn.getName(), existingTableColumn);
		}

		if (columnsSelectedMap.size() != existingColumnMap.size()) {
			return false;
		}

		for (Map.Entry<String, DestinationColumn> selectedColumnEntry : columnsSelectedMap.entrySet()) {
			DestinationColumn selectedColumn = selectedColumnEntry.getValue();
			DestinationColumn existingColumn = existingColumnMap.get(selectedColumnEntry.getKey());
			if (!checkColumnCompatibility(selectedColumn, existingColumn)) {
				LOGGER.debug("compatibility check failed for: selected column -> " + selectedColumn);
				LOGGER.debug("compatibility check failed for: existing column -> " + existingColumn);
				status = false;
			}
		}

		return status;
	}

	/**
	 * A missing existing column fails at once. Otherwise the types must be compatible per
	 * NetezzaTypeUtil. The existing column must also be at least as large as the selected one:
	 * size for BINARY and CHAR, precision for FLOAT, scale for NUMERIC and DECIMAL. VARCHAR widths
	 * are not checked here; they are widened instead.
	 */
	private boolean checkColumnCompatibility(DestinationColumn selectedColumn, DestinationColumn existingColumn) {
		boolean status = true;
		if (existingColumn == null) {
			LOGGER.debug("selectedColumn:" + selectedColumn + " is not present in the target table");
			return false;
		}
		if (!NetezzaTypeUtil.areTypesCompatible(selectedColumn.getSqlType(), existingColumn.getSqlType())) {
			LOGGER.debug("sqlType is Different for column :" + selectedColumn.getName());
			status = false;
		}
		// BINARY returns immediately, unlike the other checks, which only clear status so the
		// remaining rules still log.
		if (selectedColumn.getSqlType() == Types.BINARY
				&& (existingColumn.getSize() < selectedColumn.getSize())) {
			return false;
		}
		if (selectedColumn.getSqlType() == Types.CHAR && (existingColumn.getSize() < selectedColumn.getSize())) {
			LOGGER.debug("The Size is less for the columns:" + selectedColumn.getName());
			status = false;
		}
		if (selectedColumn.getSqlType() == Types.FLOAT
				&& (existingColumn.getPrecision() < selectedColumn.getPrecision())) {
			LOGGER.debug("The precision is less for the columns:" + selectedColumn.getName());
			status = false;
		}
		if (selectedColumn.getSqlType() == Types.DOUBLE) {

		}
		if ((selectedColumn.getSqlType() == Types.NUMERIC || selectedColumn.getSqlType() == Types.DECIMAL)
				&& (existingColumn.getScale() < selectedColumn.getScale())) {
			LOGGER.debug("The scale is less for the columns:" + selectedColumn.getName());
			status = false;
		}

		return status;
	}

	/**
	 * Wraps the helper's temp-to-target copy with job summary messages before and after.
	 */
	private void transferData(String netezzaDB, String tempNetezzaTableName, String netezzaTable) throws SQLException {
		ProgressUtil.addToJobSummary(jobId, jobType, " Transferrring data from ("+ tempNetezzaTableName+ ") to ("+ netezzaTable+ ")");
		netezzaHelper.transferData(netezzaDB, tempNetezzaTableName, netezzaTable, true);
		ProgressUtil.addToJobSummary(jobId, jobType, " Transferrring data from ("+ tempNetezzaTableName+ ") to ("+ netezzaTable+ ") completed");
	}
	
	/**
	 * Builds the Sqoop export command line and runs it through IWDataTransfer.runExport with
	 * this.conf. The call succeeds only when runExport returns 0. Arguments after "--" go to the
	 * connector as extra arguments, here the target schema.
	 */
	protected boolean exportData(String url, String user,
									String password, boolean isDirect, String netezzaSchema,
									String netezzaTable, String hiveSchema, String hiveTableName,
									String jobId, Integer numMappers, String entityId) throws IOException {
		ProgressUtil.addToJobSummary(jobId, jobType, "Exporting data to ("+netezzaTable+")");
		List<String> arguments = new ArrayList<String>();
		// Makes the input format descend into nested directories under the Hive table location.
		arguments.add("-Dmapreduce.input.fileinputformat.input.dir.recursive=true");
		arguments.add("--connect");
		arguments.add(url);
		arguments.add("--username");
		arguments.add(user);
		arguments.add("--password");
		arguments.add(password);
		if(isDirect){
			arguments.add("--direct");
		}else{
			arguments.add("--batch");
		}
		arguments.add("--iw-export");
		// SqoopUtil inserts its directory arguments here, before the table and HCatalog arguments.
		SqoopUtil.setSqoopDirectoryArguments(arguments);
		arguments.add("--table");
		arguments.add(netezzaTable);
		arguments.add("--hcatalog-database");
		arguments.add(hiveSchema);
		arguments.add("--hcatalog-table");
		arguments.add(hiveTableName);
		arguments.add("--iw-jobId");
		arguments.add(jobId);
		arguments.add("--iw-tableId");
		arguments.add(entityId);
		// Null or 0 leaves out --num-mappers, so Sqoop uses its own default.
		if(numMappers != null && numMappers != 0){
			arguments.add("--num-mappers");
			arguments.add(numMappers.toString());
		}
		
		arguments.add("--mapreduce-job-name");
		arguments.add("EXPORTING TO " + netezzaTable);
		
		arguments.add("--input-enclosed-by");
		// The formatting options come from per-table configuration, with defaults of a double
		// quote, a backslash, a comma, a newline and an empty null value.
		String encloseChar = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), entityId.toString(), "netezza_export_enclose_char", "\"");
		arguments.add(encloseChar);
		
		arguments.add("--input-escaped-by");
		String escapeChar = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), entityId.toString(), "netezza_export_escape_char", "\\");
		arguments.add(escapeChar);
		
		arguments.add("--input-fields-terminated-by");
		String delimiter = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), entityId.toString(), "netezza_export_delimiter", ",");
		arguments.add(delimiter);
		
		arguments.add("--input-lines-terminated-by");
		String lineTerminationCharacter = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), entityId.toString(), "netezza_export_lines_termination_character", "\n");
		arguments.add(lineTerminationCharacter);
		
		arguments.add("--input-null-non-string");
		// The same configured value stands for NULL in both string and non-string columns.
		String exportNullValue = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), entityId.toString(), "netezza_export_null_value", "");
		arguments.add(exportNullValue);
		
		arguments.add("--input-null-string");
		arguments.add(exportNullValue);
		
		// Direct mode creates an error log directory per table and job on the file system and sets
		// the Netezza error threshold to 0.
		if(isDirect){
			String logPath =IWPathUtil.getSourceTableExportLogPath(new ObjectId(entityId), new ObjectId(jobId));
			FileSystem fs = IngestionFileSystemUtil.getFileSystem(logPath);
			fs.mkdirs(new Path(logPath));
			this.conf.setInt("netezza.error.threshold", 0);
			this.conf.set("netezza.log.dir", logPath);
		}
		
		arguments.add("--");
		arguments.add("--schema");
		arguments.add(netezzaSchema);
		// tmpjars points at the dummy jars directory, which is created first if it does not exist.
		String dummyJarsPath = IWPathUtil.getIWHdfsDummyJarsPath();
		FileSystem fs = IngestionFileSystemUtil.getFileSystem(dummyJarsPath);
		if(!fs.exists(new Path(dummyJarsPath)))
			HDFSUtils.mkdirs(dummyJarsPath);
		this.conf.set("tmpjars", dummyJarsPath);
		
		boolean res = (IWDataTransfer.runExport(jobId, arguments.toArray(new String[0]), this.conf)) == 0;		
		if(res){
			ProgressUtil.addToJobSummary(jobId, jobType, "Exporting data to ("+netezzaTable+") succeeded");
		}else{
			ProgressUtil.addToJobSummary(jobId, jobType, "Exporting data to ("+netezzaTable+") failed");
		}
		return res;
	}
						
	/**
	 * Fails only when the destination is short by more than errorLimit; extra rows always pass.
	 * For example, Hive 1000 rows with limit 10 needs at least 990 rows, so 985 fails and 990
	 * passes.
	 */
	protected boolean validateData(String netezzaDB, String netezzatableName, String hiveSchema, String hiveTable, Integer errorLimit) throws SQLException{		
		long destinationNumRows = netezzaHelper.getRowCount(netezzaDB, netezzatableName);
		LOGGER.debug("Netezza number of rows: "+destinationNumRows);
		String sourceNumRowsString = null;
		
		try {
			sourceNumRowsString = HiveUtils.getRowCount(hiveSchema, hiveTable, null, null, jobId, jobType, false);
			LOGGER.debug("Hive number of rows: "+sourceNumRowsString);
		} catch (SQLException e) {
			LOGGER.error("Could not get hive row count.");
			throw new IWException(e);
		}
		// Long.valueOf throws on a non-numeric count; the callers' catch blocks wrap it in
		// IWException.
		Long sourceNumRows = Long.valueOf(sourceNumRowsString);
		ProgressUtil.addToJobSummary(jobId, jobType, "validating num of rows... ");
		
		LOGGER.debug("Error Limit : "+ errorLimit);
		
		if(sourceNumRows - errorLimit > destinationNumRows){
			ProgressUtil.addToJobSummary(jobId, jobType, "validation of number of rows failed ");
			return false;
		}
		ProgressUtil.addToJobSummary(jobId, jobType, "validation of number of rows succeeded ");
		return true;
	}
	
	
	
	/**
	 * Returns the maximum value of the timestamp column that ExportUtils picks for the parent
	 * entity type, read from the Hive table.
	 */
	protected Timestamp calculateExportTimestamp(String parentEntityType, String hiveSchema, String hiveTableName) throws SQLException {
		LOGGER.debug("calculating max size of columns");
		List<String> timestampColumnList  = new ArrayList<String>();
		String timestampColumn = ExportUtils.getTimestampColumn(parentEntityType);
		timestampColumnList.add(timestampColumn);
		Map<String,Object> maxValueMap = HiveUtils.getMaximumValueOfColumns(hiveSchema, hiveTableName, timestampColumnList, jobId, jobType);
		// The result is null when the map has no entry for that column.
		Timestamp exportTimestamp = (Timestamp) maxValueMap.get(timestampColumn);
		LOGGER.debug("exportTimestamp:"+exportTimestamp);
		return exportTimestamp;
	}
	
	/**
	 * Builds a map of Hive columns keyed by upper-cased name, then picks the selected ones
	 * case-insensitively in selection order. For example, selected [id, Name] against Hive columns
	 * ID and NAME yields two columns named ID and NAME. Any selected name missing from Hive makes
	 * the counts differ and throws.
	 */
	protected List<DestinationColumn> getDestinationColumnList(String hiveSchema, String hiveTableName, List<DestinationColumn> selectedColumnList) throws SQLException {

		HashMap<String,DestinationColumn> hiveColumnListMap = new HashMap<String,DestinationColumn>();
		List<DestinationColumn> destinationColumns = new ArrayList<DestinationColumn>();
		JSONObject tableSchema = HiveUtils.getSchema(hiveSchema, hiveTableName, jobId, jobType); 
		JSONArray hivecolumnList = (JSONArray)tableSchema.get("columns");
		Iterator<Object> column = hivecolumnList.iterator();
		while(column.hasNext()){
			JSONObject col = (JSONObject)column.next();
			BasicDBObject destCol = new BasicDBObject(col);
			LOGGER.debug("destCol:"+destCol);

			String originalName = (String)col.get("name");
			DestinationColumn hiveColumn = new DestinationColumn(destCol);
			// The name and destination name are taken from the hive column names
			hiveColumn.setName(originalName.toUpperCase());
			// Name stays the upper-cased Hive name for matching; only the destination name is
			// cleaned for the Netezza DDL.
			hiveColumn.setDestinationName(DestinationUtil.cleanDestinationName(originalName.toUpperCase()));
			hiveColumn = netezzaHelper.setEffectiveSQLType(hiveColumn);
			hiveColumnListMap.put(originalName.toUpperCase(),hiveColumn);
		}
		
		for(DestinationColumn selectedColumn: selectedColumnList){
			if(hiveColumnListMap.containsKey(selectedColumn.getName().toUpperCase())){
				DestinationColumn destCol = hiveColumnListMap.get(selectedColumn.getName().toUpperCase());
				destCol.setHasSpecialCharacters(selectedColumn.getHasSpecialCharacters());
				destCol = netezzaHelper.setEffectiveSQLType(destCol);
				destinationColumns.add(destCol);				
			}
		}
		if(destinationColumns.size()!=selectedColumnList.size()){
			LOGGER.debug("destination columns:"+destinationColumns);
			LOGGER.debug("selectedColumnList :"+selectedColumnList);
			throw new IWException("All the columns selected are not present in Hive, please check the logs");
		}
		return destinationColumns;
	}
	

	/**
	 * Sets both size and destination size to the Hive maximum length for VARCHAR, BINARY and
	 * NVARCHAR columns, matching on the upper-cased name. Other columns keep their schema sizes.
	 * The list is mutated in place.
	 */
	protected List<DestinationColumn> calculateSizeForColumns(String hiveSchema, String hiveTableName,
			List<DestinationColumn> destinationColumns) {
		
		Map<String,Integer> maxLenMap = getMaxLengthMap(hiveSchema, hiveTableName, destinationColumns);
		LOGGER.debug("maxLenMap:"+maxLenMap);
		
		for (int i = 0; i < destinationColumns.size(); i++) {
			String originalName = destinationColumns.get(i).getName();
			if (maxLenMap.containsKey(originalName)) {
				destinationColumns.get(i).setSize(maxLenMap.get(originalName));
				destinationColumns.get(i).setDestinationSize(maxLenMap.get(originalName));
			}
		}
		return destinationColumns;
	}
	
	/**
	 * Tries each size factor in list order. Measured columns get ceil(size × factor); for example,
	 * size 37 with factor 1.5 gives ceil(55.5) = 56. Other columns keep their size. An
	 * SQLException mentioning the internal row limit or the 16000 nvarchar length moves on to the
	 * next factor, and any other SQLException is rethrown. The columns come back with the widths
	 * of the attempt that succeeded.
	 */
	protected List<DestinationColumn> createTempNetezzaTable(List<DestinationColumn> destinationColumns, String netezzaDB, 
			String tempNetezzaTableName, List<String> distributeOnColumns, List<String> organizeOnColumns,
			Map<String, Object> targetSpecificParams, boolean useMultiplicationFactor)
			throws SQLException {
		
		LOGGER.info("creating temp netezza table...");
		ProgressUtil.addToJobSummary(jobId, jobType,"creating netezza table (" + netezzaDB+"."+tempNetezzaTableName + ") ...");
		
		List<Float> multiplicationFactorList;
		
		if(useMultiplicationFactor){
			multiplicationFactorList = ExportUtils.getMultiplicationFactorList(NETEZZA, this.entityId);
		}else{
			multiplicationFactorList = Arrays.asList(new Float(1));
		}

		boolean result = false;
		int counter = 0;
		
		while((!result) && (counter < multiplicationFactorList.size()))
		{
			try{
				for (DestinationColumn col : destinationColumns) {
					Integer sqlType = col.getSqlType();
					Integer size = col.getSize();
					if(shouldCalculateMaxLen(sqlType)){
						// Size holds the measured length and is never changed here, so each retry
						// scales from the same base.
						Integer newSize = (int) Math.ceil(size *  multiplicationFactorList.get(counter));
						col.setDestinationSize(newSize.intValue());
					}
					else
						col.setDestinationSize(size);
		    	}
		    
		    	netezzaHelper.createTable(netezzaDB, tempNetezzaTableName, destinationColumns, targetSpecificParams, organizeOnColumns, distributeOnColumns, true);
		    	LOGGER.info("succesfully created temp table");
		    	return destinationColumns;
		    
	    	} catch(SQLException e) {
	    		
	    		if((e.getMessage().contains("exceeds internal limit") || e.getMessage().contains("length for type 'nvarchar' cannot exceed 16000")) && counter < multiplicationFactorList.size()) {
	    			LOGGER.warn("Maximum row length exceeded for multiplication factor: "+multiplicationFactorList.get(counter));
	    			result = false;
	    			counter++;
	        }
	        else
	        {
	        	LOGGER.warn(Throwables.getStackTraceAsString(e));
	        	throw e;
	        }
	    }

	}
		
		// Reached only when every factor hit a length limit.
		throw new SQLException("Could not create table (" + tempNetezzaTableName
				+ "): maximum row length exceeded for every multiplication factor");
	}

	/**
	 * Only VARCHAR, BINARY and NVARCHAR columns are measured. Any failure goes into the job
	 * summary and is rethrown as IWException.
	 */
	protected Map<String,Integer> getMaxLengthMap(String hiveDatabase,String hiveTable, List<DestinationColumn> hiveColumnList){		
		
		List<String> lengthQueryColumnList = new ArrayList<String>();
		for(DestinationColumn col : hiveColumnList){
			String originalName = col.getName();
			Integer sqlType= col.getSqlType();
			if(shouldCalculateMaxLen(sqlType)){
				lengthQueryColumnList.add(originalName);
			}
		}
		try {
			return HiveUtils.getMaximumLengthOfColumns(hiveDatabase, hiveTable, lengthQueryColumnList, jobId, jobType);
		} catch (Exception e) {
			ProgressUtil.addToJobSummary(jobId, jobType,"Could not get maximum length of columns, Does hive table exist ?");
			LOGGER.error(Throwables.getStackTraceAsString(e));
			throw new IWException(e);
		}		
	}

	/**
	 * JDBCType vendor type numbers equal the java.sql.Types constants, so this matches the Types
	 * checks used elsewhere; a null type is never measured.
	 */
	protected boolean shouldCalculateMaxLen(Integer sqlType) {
		if(sqlType == null)
			return false;
		
		return (sqlType.equals(JDBCType.VARCHAR.getVendorTypeNumber()) || sqlType.equals(JDBCType.BINARY.getVendorTypeNumber())|| sqlType.equals(JDBCType.NVARCHAR.getVendorTypeNumber()));
	}
	
	
	/**
	 * Deletes every "tables_export" document matching this table id and the NETEZZA destination.
	 */
	protected void purgeMongo() {
		this.mongoStore.remove("tables_export", getMongoQueryObject());
	}

	protected DBObject getMongoQueryObject() {
		DBObject queryObject = new BasicDBObject();
		queryObject.put("tableId", new ObjectId(this.entityId));
		queryObject.put("destination", NETEZZA);
		return queryObject;
	}
		
	protected DBObject getMongoDBObject() {
		return store.findOne("tables_export", getMongoQueryObject());
	}

	
	@Override
	public boolean exportIncremental() {
		try {
			boolean status = true;

			if (!netezzaHelper.doesTableExist(netezzaDB, netezzaTable)) {
				return export();
			}

			DBObject exportedTableObject = getMongoDBObject();
			if (exportedTableObject == null) {
				return export();
			}

			List<DestinationColumn> destinationColumns = getDestinationColumnList(hiveSchema, hiveTableName, columnList);
			destinationColumns = calculateSizeForColumns(hiveSchema, hiveTableName, destinationColumns);
			
			List<DestinationColumn> previousExportedColumns = DestinationUtil.getPreviouslyExportedColumns(exportedTableObject);
			List<String> previousDistributeOnColumns = getPreviousDistributeOnColumns(exportedTableObject);
			List<String> previousOrganizeOnColumns = getPreviousOrganizeOnColumns(exportedTableObject);
			Timestamp previousExportedTimestamp = DestinationUtil.getPreviousExportedTimestamp(exportedTableObject);
			// The current maximum is read before the temp Hive table is built, and the same value
			// bounds the copy and is later stored as lastExportedTime.
			Timestamp currentExportTimestamp = calculateExportTimestamp(parentEntityType, hiveSchema, hiveTableName);
			Boolean errorLimitSet = (Boolean)targetSpecificParams.get("error_limit_set");
			Integer errorLimit = 0;
			if(errorLimitSet!= null && errorLimitSet){
				errorLimit = (Integer)targetSpecificParams.get("error_limit");
			}
			Boolean shouldGroomTable = (Boolean) targetSpecificParams.get(ExportConstants.IS_GROOM_TABLE_CHECKED);

			boolean isTableCompatible = checkTableCompatibility(destinationColumns, previousExportedColumns,
					distributeOnColumns, previousDistributeOnColumns, organizeOnColumns, previousOrganizeOnColumns);

			if (!isTableCompatible) {
				return false;
			}
			
			// Widths come from the Mongo record, and the target is widened wherever a measured
			// VARCHAR or NVARCHAR now exceeds them.
			List<DestinationColumn> lessSizeColumns = getViolatingColumns(previousExportedColumns, destinationColumns);
			
			netezzaHelper.increaseVarcharColumnSize(netezzaDB, netezzaTable, lessSizeColumns);			
			
			// The temp table gets the distribute-on keys but no organize-on keys, with the
			// measured widths and no size factor.
			createTempNetezzaTableForIncremental(netezzaDB, tempNetezzaTableName, destinationColumns, distributeOnColumns, targetSpecificParams);
			ProgressUtil.updateProgress(jobId,((15.0*this.progressWeight)/100));
			// The temp Hive table holds the base table's rows whose timestamp column falls between
			// the previous and current export timestamps.
			createTempHiveTable(hiveSchema, tempHiveTableName, destinationColumns, parentEntityType, previousExportedTimestamp, currentExportTimestamp);
			ProgressUtil.updateProgress(jobId,((15.0*this.progressWeight)/100));
			
			// The recorded widths become the larger of the old and new ones before the merge and
			// before the Mongo update.
			destinationColumns = updateDestinationColumnsWithNewSize(previousExportedColumns, destinationColumns);
			boolean isDirect = isDirectExport(targetSpecificParams);
			
			if(!exportData(url, user, password, isDirect, netezzaDB, tempNetezzaTableName, hiveSchema, tempHiveTableName, jobId, numMappers, entityId)){
				ProgressUtil.addToJobSummary(jobId, jobType, "Exporting data to ("+tempNetezzaTableName+") failed, check log for more details");
				return false;
			}
			ProgressUtil.updateProgress(jobId,((40.0*this.progressWeight)/100));
			// Upserts the temp rows into the target on the natural keys, using the merged column
			// list.
			mergeTables(netezzaDB, tempNetezzaTableName, netezzaTable, naturalKeyList, destinationColumns);
			
			// Validation compares the temp Netezza table with the temp Hive table, so it counts
			// only this run's rows. It runs after the merge, so a failure does not undo merged
			// rows.
			if(errorLimit != 0)
				status = status && validateData(netezzaDB, tempNetezzaTableName, hiveSchema, tempHiveTableName, errorLimit);
			if(!status){
				ProgressUtil.addToJobSummary(jobId, jobType, " The row count in the final table"+ tempNetezzaTableName+ "), error limit was exceeded");
			}
			ProgressUtil.updateProgress(jobId,((20.0*this.progressWeight)/100));
			// Both temp tables are dropped even when validation failed.
			netezzaHelper.dropTable(netezzaDB, tempNetezzaTableName);
			HiveUtils.dropTable(hiveSchema, tempHiveTableName, jobId, jobType);
			if(shouldGroomTable != null && shouldGroomTable){
				ProgressUtil.addToJobSummary(jobId, jobType, "Running groom table on ("+netezzaTable+")");
				netezzaHelper.groomTable(netezzaDB, netezzaTable);
			}
			
			// Updates the existing record by _id; the key lists and multiplicationFactor stay as
			// first recorded.
			updateMongoForIncremental(exportedTableObject, destinationColumns, currentExportTimestamp);

			ProgressUtil.updateProgress(jobId,((10.0*this.progressWeight)/100));
			if(status){
				ProgressUtil.addToJobSummary(jobId, jobType, "data export to ("+ netezzaTable+ ") succeeded");
			}else{
				ProgressUtil.addToJobSummary(jobId, jobType, "data export to ("+ netezzaTable+ ") failed");
			}
			return status;
		} catch (Exception e) {
			LOGGER.debug(Throwables.getStackTraceAsString(e));
			throw new IWException(e);
		}
	}

	protected boolean isDirectExport(Map<String, Object> targetSpecificParams) {
		String method = (String) targetSpecificParams.get("method");
		return method.equalsIgnoreCase(NetezzaDestination.EXTERNAL_TABLES);
	}

	/**
	 * Mutates the passed document's columns and lastExportedTime, then replaces the stored
	 * document with the same _id.
	 */
	protected void updateMongoForIncremental(DBObject exportTableObject, List<DestinationColumn> destinationColumns,
			Timestamp currentExportTimestamp) {
		exportTableObject.put("columns", ExportUtils.convertToDBList(destinationColumns));
		exportTableObject.put("lastExportedTime", currentExportTimestamp);
		DBObject queryObj = new BasicDBObject();
		queryObj.put("_id", exportTableObject.get("_id"));
		this.mongoStore.update("tables_export", exportTableObject, queryObj);
	}

	private void mergeTables(String netezzaDB, String tempNetezzaTableName, String netezzaTable, List<String> naturalKeyList, List<DestinationColumn> destinationColumns) throws SQLException {
		netezzaHelper.merge(netezzaDB, netezzaTable, tempNetezzaTableName, naturalKeyList, destinationColumns);
	}

	/**
	 * Organize-on is always empty for the incremental temp table; the column widths are used
	 * exactly as given.
	 */
	protected void createTempNetezzaTableForIncremental(String schema, String tableName,
			List<DestinationColumn> destinationColumns, List<String> distributeOnColumns,
			Map<String, Object> targetSpecificParams) throws SQLException {
		netezzaHelper.createTable(schema, tableName, destinationColumns, targetSpecificParams, new ArrayList<String>(),
				distributeOnColumns, true);
	}

	/**
	 * Grants the Hive permission for the temp table first when authorization is on. It then
	 * creates the table as a timestamp-filtered copy of hiveTableName under the table's export
	 * storage path.
	 */
	protected void createTempHiveTable(String hiveSchema, String tempHiveTableName,
			List<DestinationColumn> destinationColumns, String parentEntityType, Timestamp previousExportedTime,
			Timestamp currentExportTimestamp) throws SQLException {
		
		LOGGER.info("creating temp hive table...");
		ProgressUtil.addToJobSummary(jobId, jobType,"creating temp hive table (" + hiveSchema+"."+tempHiveTableName + ")...");
		updateRangerIfNeeded(hiveSchema, tempHiveTableName);
		String storageLocation = IWPathUtil.getSourceTableExportPath(new ObjectId(entityId));
		ExportHiveUtils.createDuplicateHiveTableWithTimestamp(hiveSchema, hiveTableName, tempHiveTableName, destinationColumns, storageLocation, true, ExportUtils.getTimestampColumn(parentEntityType), previousExportedTime, currentExportTimestamp,
				jobId, jobType, null);
		ProgressUtil.addToJobSummary(jobId, jobType, "succesfully created temp table");
	}

	/**
	 * Does nothing when authorization is disabled; an IOException from the policy call is rethrown
	 * as IWException.
	 */
	private void updateRangerIfNeeded(String hiveSchema, String tempHiveTableName) {
		if (AuthorizationUtil.isAuthEnabled()) {
			try {
				PolicyUtilsAPI policyUtils = AuthorizationUtil.getPolicyUtils(jobId);
				policyUtils.grantHivePermissionForExport(hiveSchema, tempHiveTableName);
			} catch (IOException e) {
				throw new IWException(e);
			}
		}
	}
	
	/**
	 * Unchecked cast of the stored value; null when the record has no such field.
	 */
	protected List<String> getPreviousDistributeOnColumns(DBObject exportedTableObject){
		return (List<String>) exportedTableObject.get("distribute_on_columns");
	}
	
	protected List<String> getPreviousOrganizeOnColumns(DBObject exportedTableObject){
		return (List<String>) exportedTableObject.get("organize_on_columns");
	}

	@Override
	public String getEntityId() {
		return this.entityId;
	}
}
