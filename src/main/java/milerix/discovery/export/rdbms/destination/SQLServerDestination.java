package milerix.discovery.export.rdbms.destination;

import com.google.common.base.Throwables;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.export.DestinationColumn;
import milerix.discovery.export.api.destination.Destination;
import milerix.discovery.export.rdbms.type.SqlServerTypeUtil;
import milerix.discovery.export.rdbms.utils.DestinationUtil;
import milerix.discovery.export.rdbms.utils.SqlServerAuthMechanism;
import milerix.discovery.export.utils.ExportHiveUtils;
import milerix.discovery.export.utils.ExportUtils;
import milerix.discovery.rdbms.helper.SQLServerHelper;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.hadoop.hdfs.HDFSUtils;
import milerix.tools.hive.HiveUtils;
import milerix.tools.hive.ResultSetWrapper;
import milerix.tools.mongodb.store;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.security.authorization.AuthorizationUtil;
import milerix.tools.security.authorization.api.PolicyUtilsAPI;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;
import milerix.tools.utils.IngestionFileSystemUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.io.FileDeleteStrategy;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SQLServerDestination implements Destination{

	public static final char NULL_CHARACTER = '\u0000';
	public static final char CRLF = '\r';
	public static final char NEWLINE_CHARACTER = '\n';
	public static final char TAB = '\t';

	private static final String EXTERNAL_TABLES = "external_tables";
	private static final String SQLServer = "SQL Server";
	private Integer PoolSize;
	private String LockingType;
	private String user;
	private String password;
	private String url;
	private String dbHost;
	private String driver;
	private String sqlServerDB;
	private String sqlServerSchema;
	private String sqlServerStagingSchema;
	private String sqlServerTable;
	private String hiveSchema;
	private String hiveTableName;
	private String tempSqlServerTableName;
	private String jobId;
	private String jobType;

	private SQLServerHelper sqlServerHelper;
	private ProgressUtil progressUtil = null;
	private Map<String, Object> targetSpecificParams = null;
	private List<DestinationColumn> columnList;
	private List<String> partitionKeyColumns;
	private List<DBObject> indexes;
	private String primaryKeyIndexType;
	private List<String> primaryKeyColumns;
	private Integer numMappers;
	private String dataDirPath;
	private String errorDirPath;
	private String bcpTempHDFSDirPath;
	private String fieldSeparator;
	private String rowSeparator;

	private Enum<SqlServerAuthMechanism> authType;
	private String entityId;
	private String parentEntityType;
	private store mongoStore;
	private Float multiplicationFactor;
	private List<String> naturalKeyList;
	private String entityType;
	private Float progressWeight;
	private String hdfsMountLocation;

	private DBObject sourceObj;
	private DBObject tableObj;

	boolean isCDC = false;
	private static final Logger LOGGER = Logger.getLogger(SQLServerDestination.class.getName());

	public SQLServerDestination(String user,
								String password, String url,
								String driver, String sqlServerDB,
								String sqlServerSchema,
								String sqlServerStagingSchema,
								String sqlServerTable,
								String hiveSchema,
								String hiveTableName,
								Map<String, Object> targetSpecificParams,
								List<DestinationColumn> columnList, List<String> partitionKeyColumns,
								List<DBObject> indexes, String primaryKeyIndexType, List<String> primaryKeyColumns,
								List<String> naturalKeyList, Integer numMappers,
								Float progressWeight,
								String entityId,
								String entityType,
								String parentEntityType,
								DBObject sourceObj,
								DBObject tableObj, String jobId, String jobType) {
		this.user = user;
		this.password = password;
		this.url = url;
		this.driver = driver;
		this.sqlServerDB = sqlServerDB;
		this.sqlServerSchema = sqlServerSchema;
		this.sqlServerStagingSchema = sqlServerStagingSchema;

		if (StringUtils.isEmpty(this.sqlServerSchema)) {
			this.sqlServerSchema = "dbo";
		}

		if (StringUtils.isEmpty(this.sqlServerStagingSchema)) {
			this.sqlServerStagingSchema = this.sqlServerSchema;
		}

		this.sqlServerTable = sqlServerTable;
		this.hiveSchema = hiveSchema;
		this.hiveTableName = hiveTableName;
		this.fieldSeparator = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), entityId.toString(), "bcp_crawl_separator",
						"|");
		validate(fieldSeparator);
		this.rowSeparator= "\\n";
		this.tempSqlServerTableName = IWUtil.getTempTableName(sqlServerTable);
		this.sqlServerHelper = new SQLServerHelper(user, password, url, driver, jobId, jobType);
		this.targetSpecificParams = targetSpecificParams;
		this.progressUtil = new ProgressUtil();
		this.columnList = columnList;
		this.partitionKeyColumns = partitionKeyColumns;
		this.indexes = indexes;
		this.primaryKeyIndexType = primaryKeyIndexType;
		this.primaryKeyColumns = primaryKeyColumns;
		this.naturalKeyList = naturalKeyList;
		this.entityId = entityId;
		this.entityType = entityType;
		this.parentEntityType = parentEntityType;
		this.progressWeight = progressWeight;
		this.numMappers = numMappers;
		this.jobId = jobId;
		this.jobType = jobType;

		this.mongoStore = new store("");
		this.bcpTempHDFSDirPath = IWPathUtil.getSourceTableBCPDataPath(new ObjectId(entityId));
		String DirPrefix = sqlServerTable + "_" + jobId + "_"  + entityId;
		this.PoolSize = IngestionConfig.getIntFromTable(IngestionGlobalParams.getJobObject(), entityId.toString(),
                "BCP_POOL_SIZE", 1);
        this.LockingType = getLockingType(PoolSize);
		if (IWConstants.HDFS_MOUNTED_TO_LOCAL) {
			this.hdfsMountLocation = IWConstants.HDFS_MOUNT_LOCATION;
		} else {
			this.hdfsMountLocation = IWConstants.BCP_TEMP_DATA_PATH;
		}
		String hdfsMountDirPrefix = this.hdfsMountLocation + "/";
        this.dataDirPath = hdfsMountDirPrefix + DirPrefix + "_data";
        this.errorDirPath = hdfsMountDirPrefix + DirPrefix + "_error";

		LOGGER.info("hdfsMountLocation: "+ hdfsMountLocation + " bcpTempHDFSDirPath: "+ bcpTempHDFSDirPath);
		this.sourceObj = sourceObj;
		this.tableObj = tableObj;
		setAuthType(tableObj); // setting authType
	}

	private String getLockingType(Integer poolSize) {
		if (poolSize == 1) {
			return "NONE";
		}
		return IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), entityId.toString(), "BCP_EXPORT_LOCKING_TYPE","SHARED");
	}

	private static void validate(String separator) {
			if (separator.length() > 10) {
				throw new RuntimeException("bcp_crawl_separator:" + separator + " not supported." +
						"See list of supported delimiters: https://docs.microsoft.com/en-us/sql/relational-databases/import-export/specify-field-and-row-terminators-sql-server?view=sql-server-2017");
			}
			char[] arr = separator.toCharArray();
			for (char c : arr) {
				if (!isValid(c)) {
					throw new RuntimeException("bcp_crawl_separator:" + separator + " not supported." +
							"See list of supported delimiters: https://docs.microsoft.com/en-us/sql/relational-databases/import-export/specify-field-and-row-terminators-sql-server?view=sql-server-2017");
				}
			}
	}

	private static boolean isValid(char c) {
		return ((c >= 0x20 && c < 0x7f) || c == NULL_CHARACTER || c == CRLF || c== NEWLINE_CHARACTER || c == TAB);
	}

	private void setAuthType(DBObject tableObj) {
		BasicDBObject exportObj = (BasicDBObject)tableObj.get("export_configuration");
		BasicDBObject connection = (BasicDBObject)exportObj.get("connection");

		if(connection.containsField("auth_type")) {
			try {
				authType = SqlServerAuthMechanism.valueOf(connection.getString("auth_type"));
			} catch (Exception e) {
				String errMsg = "Authentication type cannot be " + connection.getString("auth_type") +
						", possible values are ACTIVE_DIRECTORY_PASSWORD, SQL_SERVER_DEFAULT";
				LOGGER.error(errMsg);
				throw new IWException(errMsg, e);
			}
		}else{
			authType = SqlServerAuthMechanism.SQL_SERVER_DEFAULT;
		}
	}

	@Override
	public boolean export() {
		try {
			boolean status = true;
			this.isCDC = false;
			List<DestinationColumn> destinationColumns = getDestinationColumnList(hiveSchema, hiveTableName, columnList);
			destinationColumns = calculateSizeForColumns(hiveSchema, hiveTableName, destinationColumns);
			boolean doesTargetTableExist = sqlServerHelper.doesTableExist(sqlServerDB, sqlServerSchema,
					sqlServerTable);
			Timestamp exportTimestamp = calculateExportTimestamp(parentEntityType, hiveSchema, hiveTableName);
			Boolean errorLimitSet = (Boolean) this.targetSpecificParams.get("error_limit_set");
			Integer errorLimit = 0;

			if (errorLimitSet != null && errorLimitSet) {
				errorLimit = (Integer) this.targetSpecificParams.get("error_limit");
			}

			this.multiplicationFactor = 1f;
			List<DBObject> indexesPlusPKey = new ArrayList<>(indexes);

			if (!this.primaryKeyColumns.isEmpty()) {
				DBObject pkeyIndexInfo = new BasicDBObject();
				if (this.primaryKeyIndexType.equalsIgnoreCase("CLUSTERED")) {
					pkeyIndexInfo.put("index_type", "UNIQUE CLUSTERED");
				} else if (this.primaryKeyIndexType.equalsIgnoreCase("NONCLUSTERED")) {
					pkeyIndexInfo.put("index_type", "UNIQUE NONCLUSTERED");
				}
				pkeyIndexInfo.put("index_columns", this.primaryKeyColumns);
				indexesPlusPKey.add(pkeyIndexInfo);
			}

			boolean isTableIndexed = !indexesPlusPKey.isEmpty();

			if (doesTargetTableExist) {
				List<DestinationColumn> existingColumnList = sqlServerHelper
						.getColumnListFromExistingTable(sqlServerDB, sqlServerSchema, sqlServerTable);
				List<DBObject> existingIndexes = sqlServerHelper.getIndexes(sqlServerDB, sqlServerSchema,
						sqlServerTable);
				List<String> existingPartitionKeyColumns = sqlServerHelper.getPartitionKeyColumns(sqlServerDB,
						sqlServerSchema, sqlServerTable);
				List<String> existingPrimaryKeyColumns = sqlServerHelper.getPrimaryKeyColumns(sqlServerDB,
						sqlServerSchema, sqlServerTable);

				List<DBObject> indexesPlusPK = new ArrayList<>(indexes);

				if (!this.primaryKeyColumns.isEmpty()) {
					DBObject pkIndexInfo = new BasicDBObject();
					if (this.primaryKeyIndexType.equalsIgnoreCase("CLUSTERED")) {
						pkIndexInfo.put("index_type", "UNIQUE CLUSTERED");
					} else if (this.primaryKeyIndexType.equalsIgnoreCase("NONCLUSTERED")) {
						pkIndexInfo.put("index_type", "UNIQUE NONCLUSTERED");
					}
					pkIndexInfo.put("index_columns", this.primaryKeyColumns);
					indexesPlusPK.add(pkIndexInfo);
				}

				boolean isTargetTableUsable = checkTableCompatibility(destinationColumns, existingColumnList,
						indexesPlusPK,
						existingIndexes, partitionKeyColumns, existingPartitionKeyColumns, primaryKeyColumns,
						existingPrimaryKeyColumns);

				if (!isTargetTableUsable) {
					ProgressUtil.addToJobSummary(jobId, jobType,
							"The target table (" + sqlServerTable
									+ ") that is already there cannot be used for exporting the data." +
									"Please change the export configuration or change the name of the target table, " +
									"or drop the target table(" + sqlServerTable + ")");
					return false;
				}

				if (isTableIndexed) {
					List<DestinationColumn> lessSizeColumns = getViolatingColumns(existingColumnList, destinationColumns);
					sqlServerHelper.increaseVarcharColumnSize(sqlServerDB, sqlServerSchema, sqlServerTable,lessSizeColumns);
					ProgressUtil.updateProgress(jobId, 10.0 * progressWeight / 100.0);

					boolean fullExportCreateStagingTable = IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(), entityId.toString(),
							"full_export_create_staging_table",
							IWConstants.FULL_EXPORT_CREATE_STAGING_TABLE_DEFAULT);

					if (fullExportCreateStagingTable) {
						createSqlServerTable(destinationColumns, sqlServerDB, sqlServerStagingSchema, tempSqlServerTableName,
								null, partitionKeyColumns, primaryKeyIndexType, primaryKeyColumns, targetSpecificParams,
								true, true);
					}
					ProgressUtil.updateProgress(jobId, 15.0 * progressWeight / 100.0);

					boolean isExportDataSuccessful = false;
					boolean fullExportOverwriteTable = IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(), entityId.toString(),
							"full_export_overwrite_table", true);

					if (fullExportCreateStagingTable) {
						isExportDataSuccessful = exportData(this.sqlServerStagingSchema, tempSqlServerTableName, errorLimit,
								destinationColumns, null, null);
					} else {
						if (fullExportOverwriteTable) {
							String statement = "DELETE FROM \""+ sqlServerDB+"\".\""+sqlServerSchema+"\".\""+sqlServerTable+"\"";
							executeStatement(statement);
						}
						isExportDataSuccessful = exportData(this.sqlServerSchema, sqlServerTable, errorLimit,
								destinationColumns, null, null);
					}

					if (!isExportDataSuccessful) {
						return false;
					}

					if (errorLimit != 0 && fullExportCreateStagingTable) {
						status = status && validateData(sqlServerDB, sqlServerStagingSchema, tempSqlServerTableName, hiveSchema,
								hiveTableName, errorLimit, null, null);
						if (status == false) {
							ProgressUtil.addToJobSummary(jobId, jobType,
									" While transferring data to the table(" + sqlServerTable
									+ "), error limit was exceeded");
						}
					}
					ProgressUtil.updateProgress(jobId, 60.0 * progressWeight / 100.0);
					if (fullExportCreateStagingTable) {
						transferData(sqlServerDB, sqlServerStagingSchema, tempSqlServerTableName, sqlServerSchema, sqlServerTable);
						sqlServerHelper.dropTable(sqlServerDB, sqlServerStagingSchema, tempSqlServerTableName);
					}
					ProgressUtil.updateProgress(jobId, 5.0 * progressWeight / 100.0);
					destinationColumns = updateDestinationColumnsWithNewSize(existingColumnList, destinationColumns);
					ProgressUtil.addToJobSummary(jobId, jobType, "data export to (" + sqlServerTable + ") succeeded");
				} else {
					destinationColumns = createSqlServerTable(destinationColumns, sqlServerDB, sqlServerSchema,
							sqlServerTable, indexes,
							partitionKeyColumns, primaryKeyIndexType, primaryKeyColumns, targetSpecificParams,
							true, false);
					ProgressUtil.updateProgress(jobId, 10.0 * progressWeight / 100.0);
					ProgressUtil.updateProgress(jobId, 10.0 * progressWeight / 100.0);

					boolean isExportDataSuccessful = exportData(this.sqlServerSchema, sqlServerTable, errorLimit,
							destinationColumns, null, null);

					if (!isExportDataSuccessful) {
						return false;
					}
					ProgressUtil.updateProgress(jobId, 60.0 * progressWeight / 100.0);

					if (errorLimit != 0) {
						status = status && validateData(sqlServerDB, sqlServerSchema, sqlServerTable, hiveSchema, hiveTableName,
								errorLimit, null, null);
					}
					ProgressUtil.updateProgress(jobId, 10.0 * progressWeight / 100.0);

				}
			}
			else if (isTableIndexed) {

				createSqlServerTable(destinationColumns, sqlServerDB, sqlServerSchema,
						sqlServerTable, indexes,
						partitionKeyColumns, primaryKeyIndexType, primaryKeyColumns, targetSpecificParams, true, false);

				List<DestinationColumn> existingColumnList = sqlServerHelper
						.getColumnListFromExistingTable(sqlServerDB, sqlServerSchema, sqlServerTable);
				List<DestinationColumn> lessSizeColumns = getViolatingColumns(existingColumnList, destinationColumns);
				sqlServerHelper.increaseVarcharColumnSize(sqlServerDB, sqlServerSchema, sqlServerTable,
						lessSizeColumns);
				ProgressUtil.updateProgress(jobId, 10.0 * progressWeight / 100.0);

				boolean fullExportCreateStagingTable = IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(), entityId.toString(),
						"full_export_create_staging_table",
						IWConstants.FULL_EXPORT_CREATE_STAGING_TABLE_DEFAULT);
				if (fullExportCreateStagingTable) {
					createSqlServerTable(destinationColumns, sqlServerDB, sqlServerStagingSchema, tempSqlServerTableName,
							null, partitionKeyColumns, primaryKeyIndexType, primaryKeyColumns, targetSpecificParams, true
							, true);
				}
				ProgressUtil.updateProgress(jobId, 15.0 * progressWeight / 100.0);

				boolean isExportDataSuccessful = false;
				boolean fullExportOverwriteTable = IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(), entityId.toString(),
						"full_export_overwrite_table", true);

				if (fullExportCreateStagingTable) {
					isExportDataSuccessful = exportData(this.sqlServerStagingSchema, tempSqlServerTableName, errorLimit,
							destinationColumns, null, null);
				} else {
					if (fullExportOverwriteTable) {
						String statement = "DELETE FROM \""+ sqlServerDB+"\".\""+sqlServerSchema+"\".\""+sqlServerTable+"\"";
						executeStatement(statement);
					}
					isExportDataSuccessful = exportData(this.sqlServerSchema, sqlServerTable, errorLimit,
							destinationColumns, null, null);
				}

				if (!isExportDataSuccessful) {
					return false;
				}

				if (errorLimit != 0 && fullExportCreateStagingTable) {
					status = status && validateData(sqlServerDB, sqlServerStagingSchema, tempSqlServerTableName, hiveSchema,
							hiveTableName, errorLimit, null, null);
					if (status == false) {
						ProgressUtil.addToJobSummary(jobId, jobType,
								" While transferring data to the table(" + sqlServerTable
								+ "), error limit was exceeded");
					}
				}
				ProgressUtil.updateProgress(jobId, 60.0 * progressWeight / 100.0);
				if (fullExportCreateStagingTable) {
					transferData(sqlServerDB, sqlServerStagingSchema, tempSqlServerTableName, sqlServerSchema, sqlServerTable);
					sqlServerHelper.dropTable(sqlServerDB, sqlServerStagingSchema, tempSqlServerTableName);
				}
				ProgressUtil.updateProgress(jobId, 5.0 * progressWeight / 100.0);
				destinationColumns = updateDestinationColumnsWithNewSize(existingColumnList, destinationColumns);
				ProgressUtil.addToJobSummary(jobId, jobType, "data export to (" + sqlServerTable + ") succeeded");
			} else {
				destinationColumns = createSqlServerTable(destinationColumns, sqlServerDB, sqlServerSchema,
						sqlServerTable, indexes,
						partitionKeyColumns, primaryKeyIndexType, primaryKeyColumns, targetSpecificParams, true,
						false);
				ProgressUtil.updateProgress(jobId, 10.0 * progressWeight / 100.0);
				ProgressUtil.updateProgress(jobId, 10.0 * progressWeight / 100.0);

				boolean isExportDataSuccessful = exportData(this.sqlServerSchema, sqlServerTable, errorLimit,
						destinationColumns, null, null);

				if (!isExportDataSuccessful) {
					return false;
				}
				ProgressUtil.updateProgress(jobId, 60.0 * progressWeight / 100.0);

				if (errorLimit != 0) {
					status = status && validateData(sqlServerDB, sqlServerSchema, sqlServerTable, hiveSchema, hiveTableName,
							errorLimit, null, null);
				}
				ProgressUtil.updateProgress(jobId, 10.0 * progressWeight / 100.0);
			}

			purgeMongo();
			updateMongo(destinationColumns, exportTimestamp, indexes, partitionKeyColumns, primaryKeyColumns,
					doesTargetTableExist);
			ProgressUtil.updateProgress(jobId, 10.0 * progressWeight / 100.0);
			return status;
        } catch (Exception e) {
            LOGGER.debug(Throwables.getStackTraceAsString(e));
            throw new IWException(e);
        }
	}

	@Override
	public boolean exportIncremental()  {
		try {
			boolean status = true;
			this.isCDC = true;

			if (!sqlServerHelper.doesTableExist(this.sqlServerDB, this.sqlServerSchema, this.sqlServerTable)) {
				status = export();
				return status;
			}

			DBObject exportedTableObject = getMongoDBObject();

			if (exportedTableObject == null) {
				status = export();
				return status;
			}

			List<DestinationColumn> destinationColumns = getDestinationColumnList(hiveSchema, hiveTableName, columnList);
			destinationColumns = calculateSizeForColumns(hiveSchema, hiveTableName, destinationColumns);
			List<DestinationColumn> previousExportedColumns = DestinationUtil
					.getPreviouslyExportedColumns(exportedTableObject);
			List<DBObject> previousIndexes = getPreviousIndexes(exportedTableObject);
			List<String> previousPartitionKeyColumns = getPreviousPartitionKeyColumns(exportedTableObject);
			Timestamp previousExportedTimestamp = DestinationUtil.getPreviousExportedTimestamp(exportedTableObject);
			List<String> previousPrimaryKeyColumns = getPreviousPrimaryKeyColumns(exportedTableObject);
			Timestamp currentExportTimestamp = calculateExportTimestamp(parentEntityType, hiveSchema, hiveTableName);
			Boolean errorLimitSet = (Boolean) this.targetSpecificParams.get("error_limit_set");
			Integer errorLimit = 0;
			if (errorLimitSet != null && errorLimitSet) {
				errorLimit = (Integer) this.targetSpecificParams.get("error_limit");
			}

			boolean isTableCompatible = checkTableCompatibility(destinationColumns, previousExportedColumns, indexes,
					previousIndexes, partitionKeyColumns, previousPartitionKeyColumns, primaryKeyColumns,
					previousPrimaryKeyColumns);

			if (!isTableCompatible) {
				status = false;
				return status;
			}

			List<DestinationColumn> lessSizeColumns = getViolatingColumns(previousExportedColumns, destinationColumns);
			sqlServerHelper.increaseVarcharColumnSize(sqlServerDB, sqlServerSchema, sqlServerTable, lessSizeColumns);

			createTempSqlServerTableForIncremental(sqlServerDB, this.sqlServerStagingSchema,
					tempSqlServerTableName, destinationColumns, indexes,
					partitionKeyColumns, primaryKeyIndexType, primaryKeyColumns, targetSpecificParams); //Create temp table with staging schema
			ProgressUtil.updateProgress(jobId, 15.0 * progressWeight / 100.0);
			ProgressUtil.updateProgress(jobId, 15.0 * progressWeight / 100.0);
			destinationColumns = updateDestinationColumnsWithNewSize(previousExportedColumns, destinationColumns);

			boolean isExportDataSuccessful = exportData(this.sqlServerStagingSchema, tempSqlServerTableName,
					errorLimit, destinationColumns, ExportUtils.getTimestampColumn(parentEntityType),
					previousExportedTimestamp);
			if (!isExportDataSuccessful) {
				status = false;
				ProgressUtil.addToJobSummary(jobId, jobType,
						"Exporting data to (" + tempSqlServerTableName + ") failed, check log for more details");
				return status;
			}

			ProgressUtil.updateProgress(jobId, 40.0 * progressWeight / 100.0);

			mergeTables(sqlServerDB, sqlServerStagingSchema, this.tempSqlServerTableName, this.sqlServerSchema,
					this.sqlServerTable, naturalKeyList, destinationColumns);

			if (errorLimit != 0) {
				status = status && validateData(sqlServerDB, this.sqlServerStagingSchema, this.tempSqlServerTableName, hiveSchema,
						hiveTableName, errorLimit, ExportUtils.getTimestampColumn(parentEntityType),
						previousExportedTimestamp);
				if (status == false) {
					ProgressUtil.addToJobSummary(jobId, jobType,
							" The row count in the final table" + this.tempSqlServerTableName + "), error limit was exceeded");
				}
			}
			ProgressUtil.updateProgress(jobId, 20.0 * progressWeight / 100.0);

			this.sqlServerHelper.dropTable(sqlServerDB, this.sqlServerStagingSchema, this.tempSqlServerTableName);
			exportedTableObject = getMongoDBObject();
			updateMongoForIncremental(exportedTableObject, destinationColumns, currentExportTimestamp);
			ProgressUtil.updateProgress(jobId, 10.0 * progressWeight / 100.0);

			if (status) {
				ProgressUtil.addToJobSummary(jobId, jobType, "data export to (" + sqlServerTable + ") succeeded");
			} else {
				ProgressUtil.addToJobSummary(jobId, jobType, "data export to (" + sqlServerTable + ") failed");
			}
			return status;
        } catch (Exception e) {
            LOGGER.debug(Throwables.getStackTraceAsString(e));
            throw new IWException(e);
        }
	}

	protected void mergeTables(String sqlServerDB, String sqlServerStagingSchema, String tempSqlServerTableName,
			String sqlServerSchema, String sqlServerTable, List<String> naturalKeyList,
			List<DestinationColumn> destinationColumns) throws SQLException {
		LOGGER.info("Merging incremental data to sql-server table (" + sqlServerTable + ")");
		ProgressUtil.addToJobSummary(jobId, jobType,
				"Merging incremental data to sql-server table (" + sqlServerTable + ")");
		this.sqlServerHelper.merge(sqlServerDB, sqlServerSchema, sqlServerTable, sqlServerStagingSchema,
				tempSqlServerTableName, naturalKeyList, destinationColumns);
		ProgressUtil.addToJobSummary(jobId, jobType,
				"Merging incremental data to sql-server table successful for (" + sqlServerTable + ")");
	}

	protected void createTempSqlServerTableForIncremental(String db, String schema, String tableName,
			List<DestinationColumn> destinationColumns, List<DBObject> indexes, List<String> partitionKeyColumns,
			String primaryKeyIndexType, List<String> primaryKeyColumns, Map<String, Object> targetSpecificParams)
					throws SQLException {
		sqlServerHelper.createTable(db, schema, tableName,
				destinationColumns, targetSpecificParams, null,
				partitionKeyColumns, primaryKeyIndexType, primaryKeyColumns, this.entityId, true, true);
	}

	protected DBObject getMongoDBObject() {
		return store.findOne("tables_export", getMongoQueryObject());
	}

	private List<DestinationColumn> updateDestinationColumnsWithNewSize(
			List<DestinationColumn> existingColumnList,
			List<DestinationColumn> selectedColumns) {
		Map<String, DestinationColumn> existingColumnMap = new HashMap<String, DestinationColumn>();

		for (DestinationColumn existingTableColumn : existingColumnList) {
			existingColumnMap.put(existingTableColumn.getName(), existingTableColumn);
		}

		for (DestinationColumn destinationColumn : selectedColumns) {
			Integer newSize = existingColumnMap.get(destinationColumn.getName()).getDestinationSize();
			Integer selectedSize = destinationColumn.getDestinationSize();

			if (selectedSize != null) {
				newSize = selectedSize > newSize ? selectedSize : newSize;
			}

			destinationColumn.setDestinationSize(newSize);
		}

		return selectedColumns;
	}

	private void transferData(String sqlServerDB, String sqlServerStagingSchema, String tempSqlServerTableName,
			String sqlServerSchema, String sqlServerTable) throws SQLException {
		ProgressUtil.addToJobSummary(jobId, jobType, " Transferrring data from (" + tempSqlServerTableName + ") to ("
				+ sqlServerTable + ")");

		boolean fullExportOverwriteTable = IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(), entityId.toString(),
				"full_export_overwrite_table", true);

		sqlServerHelper.transferData(sqlServerDB, sqlServerStagingSchema, tempSqlServerTableName, sqlServerSchema,
				sqlServerTable, fullExportOverwriteTable);

		ProgressUtil.addToJobSummary(jobId, jobType, " Transferrring data from (" + tempSqlServerTableName + ") to ("
				+ sqlServerTable + ")" + " completed");
	}

	protected List<DestinationColumn> getViolatingColumns(List<DestinationColumn> existingColumnList,
			List<DestinationColumn> selectedColumns) {
		List<DestinationColumn> violatingColumns = new ArrayList<>();

		Map<String, DestinationColumn> existingColumnMap = new HashMap<String, DestinationColumn>();
		Map<String, DestinationColumn> columnsSelectedMap = new HashMap<String, DestinationColumn>();

		for (DestinationColumn destinationColumn : selectedColumns) {
			columnsSelectedMap.put(destinationColumn.getName(), destinationColumn);
		}

		for (DestinationColumn existingTableColumn : existingColumnList) {
			existingColumnMap.put(existingTableColumn.getName(), existingTableColumn);
		}

		for (Map.Entry<String, DestinationColumn> selectedColumnEntry : columnsSelectedMap.entrySet()) {
			DestinationColumn selectedColumn = selectedColumnEntry.getValue();
			DestinationColumn existingColumn = existingColumnMap.get(selectedColumnEntry.getKey());

			if ((selectedColumn.getSqlType() == Types.VARCHAR || selectedColumn.getSqlType() == Types.NVARCHAR)
					&& existingColumn.getDestinationSize() < selectedColumn.getDestinationSize()) {
				violatingColumns.add(selectedColumn);
			}
		}

		LOGGER.debug(violatingColumns);
		return violatingColumns;
	}

	protected boolean checkTableCompatibility(List<DestinationColumn> destinationColumns,
			List<DestinationColumn> existingColumnList,
			List<DBObject> selectedIndexes, List<DBObject> existingIndexes,
			List<String> selectedPartitionKeyColumns,
			List<String> existingPartitionKeyColumns, List<String> selectedPrimaryKeyColumns,
			List<String> existingPrimaryKeyColumns) {
		LOGGER.debug("existingIndexes: " + existingIndexes);
		LOGGER.debug("selectedIndexes: " + selectedIndexes);
		LOGGER.debug("existingPartitionKeyColumns: " + existingPartitionKeyColumns);
		LOGGER.debug("selectedPartitionKeyColumns: " + selectedPartitionKeyColumns);
		LOGGER.debug("existingPrimaryKeyColumns: " + existingPrimaryKeyColumns);
		LOGGER.debug("selectedPrimaryKeyColumns: " + selectedPrimaryKeyColumns);
		LOGGER.debug("destinationColumns: " + destinationColumns);
		LOGGER.debug("existingColumnList: " + existingColumnList);

		boolean areIndexesEqual = false;
		boolean isIndexesSizeSame = false;

		if (existingIndexes.size() == selectedIndexes.size()) {
			isIndexesSizeSame = true;
		}

		existingIndexes.removeAll(selectedIndexes);

		if (existingIndexes.size() == 0 && isIndexesSizeSame == true) {
			areIndexesEqual = true;
		}

		Collections.sort(existingPartitionKeyColumns);
		Collections.sort(selectedPartitionKeyColumns);

		boolean arePartitionColumnsEqual = ListUtils.isEqualList(existingPartitionKeyColumns,
				selectedPartitionKeyColumns);

		Collections.sort(existingPrimaryKeyColumns);
		Collections.sort(selectedPrimaryKeyColumns);

		boolean arePrimaryKeyColumnsEqual = ListUtils.isEqualList(existingPrimaryKeyColumns,
				selectedPrimaryKeyColumns);

		boolean areColumnsEqual = compareColumns(existingColumnList, destinationColumns);

		LOGGER.info("areIndexesEqual: " + areIndexesEqual + "  arePartitionColumnsEqual: " + arePartitionColumnsEqual
				+ " arePrimaryKeyColumnsEqual: " + arePrimaryKeyColumnsEqual + " areColumnsEqual: " + areColumnsEqual);

		return areIndexesEqual && arePartitionColumnsEqual
				&& arePrimaryKeyColumnsEqual && areColumnsEqual;
	}

	protected boolean compareColumns(List<DestinationColumn> existingColumnList,
			List<DestinationColumn> selectedColumns) {
		boolean status = true;
		Map<String, DestinationColumn> existingColumnMap = new HashMap<String, DestinationColumn>();
		Map<String, DestinationColumn> columnsSelectedMap = new HashMap<String, DestinationColumn>();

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
			if (checkColumnCompatibility(selectedColumn, existingColumn) == false) {
				LOGGER.info("compatibility check failed for: selected column -> " + selectedColumn);
				LOGGER.info("compatibility check failed for: existing column -> " + existingColumn);
				status = false;
			}
		}
		return status;
	}

	private boolean checkColumnCompatibility(DestinationColumn selectedColumn, DestinationColumn existingColumn) {
		boolean status = true;

		if (existingColumn == null) {
			LOGGER.debug("selectedColumn:" + selectedColumn + " is not present in the target table");
			return false;
		}

		if (SqlServerTypeUtil.areTypesCompatible(selectedColumn.getSqlType(), existingColumn.getSqlType()) == false) {
			LOGGER.debug("sqlType is Different for column :" + selectedColumn.getName());
			status = false;
		}



		if (selectedColumn.getSqlType() == Types.BINARY
				&& existingColumn.getSize() < selectedColumn.getSize()) {
			return false;
		}

		if (selectedColumn.getSqlType() == Types.CHAR && existingColumn.getSize() < selectedColumn.getSize()) {
			LOGGER.debug("The Size is less for the columns:" + selectedColumn.getName());
			status = false;
		}

		if (selectedColumn.getSqlType() == Types.FLOAT
				&& existingColumn.getPrecision() < selectedColumn.getPrecision()) {
			LOGGER.debug("The precision is less for the columns:" + selectedColumn.getName());
			status = false;
		}

		if (selectedColumn.getSqlType() == Types.DOUBLE) {
		}

		if ((selectedColumn.getSqlType() == Types.DECIMAL || selectedColumn.getSqlType() == Types.NUMERIC)
				&& existingColumn.getScale() < selectedColumn.getScale()) {
			LOGGER.debug("The scale is less for the columns:" + selectedColumn.getName());
			status = false;
		}

		return status;
	}


	public boolean runBCPExportCommand(String dataFilePath, String errorFilePath, String sqlServerSchema,
			String sqlServerTable, Integer errorLimit) {
		LOGGER.info(Thread.currentThread().getId() + ":Processing file " + dataFilePath + " for "
				+ sqlServerSchema + "." + sqlServerTable);
		int status = 0;

		String bcpUrl = this.url.replace(";", "/");
		String dbUrlTemp;
		if (bcpUrl.contains("databaseName="))
			dbUrlTemp = bcpUrl.split("databaseName=")[1];

		else
			dbUrlTemp = bcpUrl.split("database=")[1];

		String[] dbUrlList = dbUrlTemp.split("/");
		String bcpDB = dbUrlList[0];
		String cleanURI = bcpUrl.substring(5);
		URI uri = URI.create(cleanURI);
		String bcpHost = uri.getHost();
		String charset = IWConstants.BCP_DEFAULT_CHARSET;

		StringBuilder command = new StringBuilder();
		command.append("bcp ");
		command.append(shellQuote(sqlServerSchema + "." + sqlServerTable)); //TABLE NAME
		command.append(" in ");
		command.append(shellQuote(dataFilePath));
		command.append(" -t" + shellQuote(this.fieldSeparator) + " ");

		if (!this.rowSeparator.equals("\\n")) {
			command.append(" -r\"" + this.rowSeparator + "\" ");
		}
		command.append(" -" + charset);
		command.append(" -S " + shellQuote(bcpHost));
		if (SqlServerAuthMechanism.ACTIVE_DIRECTORY_PASSWORD.equals(authType)) {
			command.append(" -G");
		}
		command.append(" -U " + shellQuote(this.user));
		command.append(" -k ");
		command.append(" -e  ");
		command.append(shellQuote(errorFilePath));
		command.append(" -m ");
		command.append(errorLimit);

		String bcp_batch_size = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(),
				entityId.toString(), "bcp_batch_size", "0");
		if (!bcp_batch_size.isEmpty() && (!bcp_batch_size.equalsIgnoreCase("0"))) {
			command.append(" -b ");
			command.append(shellQuote(bcp_batch_size));
		}
		command.append(" -d " + shellQuote(bcpDB));
		command.append(" -q");

		if (this.LockingType.equals("SHARED")) {
			command.append(" -h TABLOCK");
		}

		LOGGER.info("BCP command to export data to from file: " + command.toString());
		command.append(" -P ").append(shellQuote(this.password));
		status = ExportUtils.execCommand(command.toString(), false);
		return status == 4 || status == 0;
	}

	private static String shellQuote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	protected boolean exportData(String schema, String table, Integer errorLimit,
			List<DestinationColumn> destinationColumns, String filterColumnName, Timestamp filterColumnValue)
					throws IOException {
		LOGGER.info("Exporting data to sql-server table (" + table + ")");
		ProgressUtil.addToJobSummary(jobId, jobType, "Exporting data to sql-server (" + table + ")");
		int bcpResult = -1;

		File dir = new File(this.dataDirPath);

		if (!dir.exists()) {
			dir.mkdirs();
		}

		File errorDir = new File(this.errorDirPath);

		if (!errorDir.exists()) {
			errorDir.mkdirs();
		}

		FileSystem fs = IngestionFileSystemUtil
				.getFileSystem(bcpTempHDFSDirPath);

		// Deleting the directory before creating!
		HDFSUtils.delete(new Path(bcpTempHDFSDirPath), fs);

		List<String> columnList = new ArrayList<>();

		for (DestinationColumn destinationColumn : destinationColumns) {
			columnList.add(destinationColumn.getName());
		}

		boolean hiveDumpResult = ExportHiveUtils.hiveDumpToCSV(hiveSchema, columnList, hiveTableName,
				bcpTempHDFSDirPath, this.fieldSeparator, jobId, jobType, filterColumnName, filterColumnValue);

		if (!IWConstants.HDFS_MOUNTED_TO_LOCAL) {
			HDFSUtils.copyToLocal(new Path(bcpTempHDFSDirPath), new Path(this.dataDirPath), fs);
		}

		ObjectId fakeJobId = IWUtil.addfakeExportJobStatus(table, jobId, jobType);
		long startTime = System.currentTimeMillis();
		bcpResult = listFilesAndExport(schema, table, dir, errorDir, errorLimit);
		cleanUp(dir, fs);
		long endTime = System.currentTimeMillis();
		long totalTime = ((endTime - startTime) / 1000);
		if (totalTime < 1)
			totalTime = 1;
		IWUtil.updatefakeTPTJobStatus(fakeJobId, totalTime, bcpResult);

		if (hiveDumpResult && (bcpResult == 0)) {
			LOGGER.info("Exporting data to sql-server table successful for (" + table + ")");
			ProgressUtil.addToJobSummary(jobId, jobType,
					"Exporting data to sql-server table successful for (" + table + ")");
			return true;
		} else {
			return false;
		}
	}

	private void cleanUp(File dir, FileSystem fs) throws IOException {
		try {
			for (File file : dir.listFiles())
				FileDeleteStrategy.FORCE.delete(file);
			LOGGER.info(dir.getName() + " is deleted from local");
		} catch (Exception ex) {
			LOGGER.error("Error while deleting " + dir.getName());
			ex.printStackTrace();
		}
		HDFSUtils.delete(new Path(bcpTempHDFSDirPath), fs);
	}

	private int listFilesAndExport(String schema, String table, File dir, File errorDir, Integer errorLimit)
			throws IOException {
		if (this.LockingType.equals("NONE") && this.PoolSize != 1) {
			LOGGER.debug("Locking Type :" + this.LockingType + "Set ThreadPool Size (BCP_POOL_SIZE) to 1");
			LOGGER.error("Job failed because the ThreadPool Size is not 1");
			return 1;
		}
		ExecutorService executor = Executors.newFixedThreadPool(this.PoolSize); //creating a pool of this.PoolSize threads
		ExecutorCompletionService<Boolean> executorCompletionService = new ExecutorCompletionService<Boolean>(executor);
		boolean anyFileFailed = false;
		Collection<File> collectionOfFiles = FileUtils.listFiles(dir, null, true);
		File[] listOfFiles = collectionOfFiles.toArray(new File[collectionOfFiles.size()]);

		LOGGER.info("List of files: " + Arrays.toString(listOfFiles));
		if (ArrayUtils.isEmpty(listOfFiles)) {
			LOGGER.info("Files List is empty. No files to export");
			return 0;
		}

		if (!errorDir.exists()) {
			errorDir.mkdirs();
		}

		int finishCount = 0;
		for (int i = 0; i < listOfFiles.length; i++) {
			if (!listOfFiles[i].isHidden() && !listOfFiles[i].getName().startsWith("_")
					&& !listOfFiles[i].getName().endsWith(".crc")) {
				String errorFilePath = errorDir.getAbsoluteFile() + "/" + listOfFiles[i].getName() + "_err";
				createErrorFileAndSecurePermissions(errorFilePath);
				submit(executorCompletionService, listOfFiles[i].getPath(), errorFilePath,
						schema, table, errorLimit);
				++finishCount;
			}
		}

		try {
			while (finishCount > 0) {
				try {
					Future<Boolean> future = executorCompletionService.take(); // blocking
					boolean threadStatus = future.get();
					if (threadStatus == false) {
						anyFileFailed = true;
					}
				} catch (Exception e) {
					anyFileFailed = true;
					LOGGER.error("Export failed with error", e);
				}
				--finishCount;
			}
		} finally {
			executor.shutdownNow();
		}
		return anyFileFailed ? 1 : 0;
	}

	private Future<Boolean> submit(ExecutorCompletionService<Boolean> executorCompletionService, final String path,
			final String errorFilePath, final String schema, final String table, final Integer errorLimit) {
		return executorCompletionService.submit(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return runBCPExportCommand(path, errorFilePath, schema, table, errorLimit);
			}
		});
	}

	private void createErrorFileAndSecurePermissions(String errorFilePath) throws IOException {
		File errorFile = new File(errorFilePath);

	    if (!errorFile.exists()) {
	        errorFile.createNewFile();
	    }
		//Initially set permissions to False
	    // Remove write ,read ,execute current permissions of internal file descriptors
		errorFile.setReadable(false);
	    errorFile.setWritable(false);
	    errorFile.setExecutable(false);
	    errorFile.setWritable(true, true); // ownerOnly
	    errorFile.setReadable(true, true);
	}

	protected List<DestinationColumn> calculateSizeForColumns(String hiveSchema, String hiveTableName,
			List<DestinationColumn> destinationColumns) {
		Map<String, Integer> maxLenMap = getMaxLengthMap(hiveSchema, hiveTableName, destinationColumns);
		LOGGER.debug("maxLenMap:" + maxLenMap);

		for (int i = 0; i < destinationColumns.size(); i++) {
			String originalName = destinationColumns.get(i).getName();

			if (maxLenMap.containsKey(originalName)) {
				destinationColumns.get(i).setSize(maxLenMap.get(originalName));
				destinationColumns.get(i).setDestinationSize(maxLenMap.get(originalName));
			}
		}

		return destinationColumns;
	}

	protected Map<String, Integer> getMaxLengthMap(String hiveDatabase, String hiveTable,
			List<DestinationColumn> hiveColumnList) {
		List<String> lengthQueryColumnList = new ArrayList<>();

		for (DestinationColumn col : hiveColumnList) {
			String originalName = col.getName();
			Integer sqlType = col.getSqlType();

			if (shouldCalculateMaxLen(sqlType)) {
				lengthQueryColumnList.add(originalName);
			}
		}

		Map<String, Integer> maxLenMap;

		try {
			maxLenMap = HiveUtils.getMaximumLengthOfColumns(hiveDatabase, hiveTable, lengthQueryColumnList, jobId, jobType);
		} catch (Exception e) {
			ProgressUtil.addToJobSummary(jobId, jobType,
					"Could not get maximum length of columns, Does hive table exist ?");
			LOGGER.error(Throwables.getStackTraceAsString(e));
			throw new IWException(e);
		}

		return maxLenMap;
	}

	protected List<DestinationColumn> getDestinationColumnList(String hiveSchema, String hiveTableName,
			List<DestinationColumn> selectedColumnList) throws SQLException {
		HashMap<String, DestinationColumn> hiveColumnListMap = new HashMap<>();
		List<DestinationColumn> destinationColumns = new ArrayList<>();

		JSONObject tableSchema = HiveUtils.getSchema(hiveSchema, hiveTableName, jobId, jobType);
		JSONArray hivecolumnList = (JSONArray) tableSchema.get("columns");
		Iterator<Object> column = hivecolumnList.iterator();

		while (column.hasNext()) {
			JSONObject col = (JSONObject) column.next();
			BasicDBObject destCol = new BasicDBObject(col);
			LOGGER.debug("destCol:" + destCol);
			String originalName = (String) col.get("name");
			DestinationColumn hiveColumn = new DestinationColumn(destCol);

			hiveColumn.setName(originalName.toUpperCase());
			hiveColumn.setDestinationName(originalName.toUpperCase());
			hiveColumnListMap.put(originalName.toUpperCase(), hiveColumn);
		}

		for (DestinationColumn selectedColumn : selectedColumnList) {
			if (hiveColumnListMap.containsKey(selectedColumn.getName().toUpperCase())) {
				DestinationColumn destCol = hiveColumnListMap.get(selectedColumn.getName().toUpperCase());
				destCol.setHasSpecialCharacters(selectedColumn.getHasSpecialCharacters());
				destCol = sqlServerHelper.setEffectiveSQLType(destCol);
				destinationColumns.add(destCol);
			}
		}

		if (destinationColumns.size() != selectedColumnList.size()) {
			LOGGER.debug("destination columns:" + destinationColumns);
			LOGGER.debug("selectedColumnList :" + selectedColumnList);
			throw new IWException("All the columns selected are not present in Hive, please check the logs");
		}

		return destinationColumns;
	}

	protected List<DestinationColumn> createSqlServerTable(List<DestinationColumn> destinationColumns,
			String SqlServerDB, String SqlServerSchema,
			String tempSqlServerTableName, List<DBObject> indexes,
			List<String> partitionKeyColumns, String primaryKeyIndexType, List<String> primaryKeyColumns,
			Map<String, Object> targetSpecificParams, boolean useMultiplicationFactor, boolean isTemp)
					throws SQLException {
		LOGGER.info("creating SqlServer table (" + tempSqlServerTableName + ")");
		ProgressUtil.addToJobSummary(jobId, jobType,
				"creating SqlServer table (" + SqlServerDB+"."+SqlServerSchema+"."+tempSqlServerTableName + ")");
		List<Float> multiplicationFactorList = null;

		if (useMultiplicationFactor) {
			multiplicationFactorList = ExportUtils.getMultiplicationFactorList(SQLServer, entityId);
		} else {
			multiplicationFactorList = Arrays.asList(new Float(1.0f));
		}

		boolean result = false;
		int counter = 0;

		while ((result == false) && (counter < multiplicationFactorList.size())) {
			try {
				for (DestinationColumn col : destinationColumns) {
					Integer sqlType = col.getSqlType();
					Integer size = col.getSize();

					if (shouldCalculateMaxLen(sqlType)) {
						Integer newSize = (int) Math.ceil(size * multiplicationFactorList.get(counter));
						col.setDestinationSize(newSize);
					} else {
						col.setDestinationSize(size);
					}
				}

				sqlServerHelper.createTable(SqlServerDB, SqlServerSchema, tempSqlServerTableName, destinationColumns,
						targetSpecificParams,
						indexes, partitionKeyColumns, primaryKeyIndexType, primaryKeyColumns, this.entityId, true, isTemp);
				LOGGER.info("succesfully created table (" + tempSqlServerTableName + ")");
				return destinationColumns;
			} catch (SQLException e) {
				if ((e.getMessage().contains("exceeds internal limit")
						|| e.getMessage().contains("length for type 'nvarchar' cannot exceed 16000"))
						&& (counter < multiplicationFactorList.size())) {
					LOGGER.warn("Maximum row length exceeded for multiplication factor: "
							+ multiplicationFactorList.get(counter));
					++counter;
				} else {
					LOGGER.warn(Throwables.getStackTraceAsString(e));
					throw e;
				}
			}
		}

		throw new SQLException("Could not create table (" + tempSqlServerTableName
				+ "): maximum row length exceeded for every multiplication factor");
	}

	protected boolean validateData(String sqlServerDB, String sqlServerSchema, String sqlServerTable, String hiveSchema,
			String hiveTable, Integer errorLimit, String comparatorColumnName, Timestamp value) throws SQLException {
		long destinationNumRows = sqlServerHelper.getRowCount(sqlServerDB, sqlServerSchema, sqlServerTable);

		LOGGER.debug("Sql Server number of rows: " + destinationNumRows);
		String sourceNumRowsString;

		try {
			if (value != null) {
				if (IWConstants.CLOUDERA_IMPALA_SUPPORT) {
					sourceNumRowsString = getHiveRowCount(hiveSchema, hiveTable, comparatorColumnName,
							value.toString());
				} else {
					sourceNumRowsString = HiveUtils.getRowCount(hiveSchema, hiveTable, comparatorColumnName,
							sourceNumRowsString = value.toString(), jobId, jobType, true);
				}
			} else {
				sourceNumRowsString = HiveUtils.getRowCount(hiveSchema, hiveTable, null, null, jobId, jobType,
						true);
			}

			LOGGER.debug("Hive number of rows: " + sourceNumRowsString);
		} catch (SQLException e) {
			LOGGER.error("Could not get hive row count.");
			throw new IWException(e);
		}

		Long sourceNumRows = Long.valueOf(sourceNumRowsString).longValue();
		ProgressUtil.addToJobSummary(jobId, jobType, "validating num of rows... ");
		LOGGER.debug("Error Limit : " + errorLimit);

		if ((sourceNumRows - destinationNumRows) > errorLimit) {
			ProgressUtil.addToJobSummary(jobId, jobType, "validation of number of rows failed ");
			return false;
		} else {
			ProgressUtil.addToJobSummary(jobId, jobType, "validation of number of rows succeeded ");
			return true;
		}

	}

	private String getHiveRowCount(String schema, String hiveTable, String comparatorColumnName, String value) throws SQLException {
		ResultSetWrapper resultSetWrapper = null;
		String numOfRows = null;
		String query = "select count(*) from `" + schema + "`.`" + hiveTable + "` where `" + comparatorColumnName
				+ "` >= cast('" + value + "' as timestamp)";

		try {
			resultSetWrapper = HiveUtils.execStmt(jobId, jobType, hiveSchema, query);
			ResultSet rs = resultSetWrapper.getResultSet();

			while (rs.next()) {
				numOfRows = rs.getString(1);
			}
		}catch (Exception e){
			LOGGER.error("Error while trying to execute hive queries "+ Throwables.getStackTraceAsString(e));
			throw new IWException(e);
		}finally {
			if(resultSetWrapper != null) {
				resultSetWrapper.close();
			}
		}

		return numOfRows;
	}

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

	protected Timestamp calculateExportTimestamp(String parentEntityType, String hiveSchema, String hiveTableName) throws SQLException {
		LOGGER.debug("calculating export timestamp");
		List<String> timestampColumnList = new ArrayList<>();
		String timestampColumn = ExportUtils.getTimestampColumn(parentEntityType);
		timestampColumnList.add(timestampColumn);

		Map<String, Object> maxValueMap = HiveUtils.getMaximumValueOfColumns(hiveSchema, hiveTableName,
				timestampColumnList, jobId, jobType);
		Timestamp exportTimestamp = (Timestamp) maxValueMap.get(timestampColumn);
		LOGGER.debug("exportTimestamp:" + exportTimestamp);
		return exportTimestamp;
	}

	protected boolean shouldCalculateMaxLen(Integer sqlType) {
		if (sqlType == null) return false;
		return sqlType.equals(Types.VARCHAR) || sqlType.equals(Types.BINARY) || sqlType.equals(Types.NVARCHAR);
	}

	protected void updateMongo(List<DestinationColumn> destinationColumns, Timestamp currentExportTimestamp,
			List<DBObject> indexes, List<String> partitionKeyColumns, List<String> primaryKeyColumns,
			boolean tablePreexisting) {
		DBObject tableExportObject = new BasicDBObject();
		tableExportObject.put("columns", ExportUtils.convertToDBList(destinationColumns));
		tableExportObject.put("tableId", new ObjectId(entityId));
		tableExportObject.put("destination", SQLServer);
		tableExportObject.put("lastExportedTime", currentExportTimestamp);
		tableExportObject.put("indexes", indexes);
		tableExportObject.put("partition_key", partitionKeyColumns);
		tableExportObject.put("multiplicationFactor", this.multiplicationFactor);
		tableExportObject.put("table_preexisting", tablePreexisting);
		tableExportObject.put("primary_key", primaryKeyColumns);
		this.mongoStore.insert("tables_export", tableExportObject);
	}

	protected void updateMongoForIncremental(DBObject exportTableObject,
			List<DestinationColumn> destinationColumns, Timestamp currentExportTimestamp) {
		exportTableObject.put("columns", ExportUtils.convertToDBList(destinationColumns));
		exportTableObject.put("lastExportedTime", currentExportTimestamp);
		DBObject queryObj = new BasicDBObject();
		queryObj.put("_id", exportTableObject.get("_id"));
		this.mongoStore.update("tables_export", exportTableObject, queryObj);
	}

	protected void purgeMongo() {
		this.mongoStore.remove("tables_export", getMongoQueryObject());
	}

	protected Connection getConnection() throws SQLException {
		try {
			Class.forName(driver);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new IWException(e);
		}

		return DriverManager.getConnection(url, user, password);
	}

	public void executeStatement(String statement) throws SQLException {
		try (Connection con = getConnection();
				Statement stmt = con.createStatement();) {
			LOGGER.debug("executing statement:" + statement);
			stmt.execute(statement);
		} catch (SQLException e) {
			LOGGER.error(Throwables.getStackTraceAsString(e));
			throw e;
		}
	}

	protected DBObject getMongoQueryObject() {
		DBObject queryObject = new BasicDBObject();
		queryObject.put("tableId", new ObjectId(entityId));
		queryObject.put("destination", SQLServer);
		return queryObject;
	}

	protected List<DBObject> getPreviousIndexes(DBObject exportedTableObject) {
		return (List<DBObject>) exportedTableObject.get("indexes");
	}

	protected List<String> getPreviousPartitionKeyColumns(DBObject exportedTableObject) {
		return (List<String>) exportedTableObject.get("partition_key");
	}

	protected List<String> getPreviousPrimaryKeyColumns(DBObject exportedTableObject) {
		return (List<String>) exportedTableObject.get("primary_key");
	}

	@Override
	public String getEntityId() {
		return entityId;
	}

}
