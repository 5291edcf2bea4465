/*
 * Imports one Sybase IQ table into HDFS, mostly by assembling a Sqoop argument list and handing it
 * to IWDataTransfer.runImport, and for log-based CDC by copying a per-table SQL file into HDFS and
 * crawling it with SybaseCrawlMR. importTable picks the path from the sync type and the isCDC
 * flag, then funnels into runSqoop. getQuery and getSchemaDeltaQuery build the SQL text: a select
 * list with fixed ZIW_* audit columns, masking and split derivations, a FROM part, and a chunk
 * where clause. getQuery stores that where clause in the params map under chunkWhereClause, and
 * the where-clause helpers later read it back and append the Sqoop $CONDITIONS token. Connection
 * fields set by the constructor and the Hadoop configuration are shared by every run, and getQuery
 * also writes a temp_cdc_watermark into the tables collection each time it runs.
 */
package milerix.discovery.dbcrawler.rdbms.databases.sybaseIQ;

import com.google.common.base.Throwables;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.dbcrawler.rdbms.utils.DBImport;
import milerix.discovery.dbcrawler.rdbms.utils.DBUtils;
import milerix.discovery.dbcrawler.rdbms.utils.IWDataTransfer;
import milerix.discovery.filecrawler.generic.mapreduce.SybaseCrawlMR;
import milerix.discovery.sqoop.SqoopUtil;
import milerix.discovery.utils.CrawlUtils;
import milerix.discovery.utils.DataMaskingUtils;
import milerix.discovery.utils.QueryUtils;
import milerix.discovery.utils.TaskListExecutor;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.hadoop.hdfs.HDFSUtils;
import milerix.tools.model.RDBMSMappings;
import milerix.tools.mongodb.store;
import milerix.tools.security.authentication.AuthenticationUtil;
import milerix.tools.utils.Chunk;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;
import milerix.tools.utils.IngestionFileSystemUtil;

import java.io.IOException;
import java.sql.Timestamp;
import java.sql.Types;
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
 * Sybase IQ variant of DBImport: it fills the inherited connection and job fields and overrides
 * the query builders, split-format mapping and CDC processor choices.
 */
public class SybaseIQImport extends DBImport {

	private static final Logger LOGGER = LoggerFactory.getLogger(SybaseIQImport.class.getName());

	private String dbType = "SybaseIQ";
	/**
	 * Hadoop configuration taken once in the constructor and passed to every
	 * IWDataTransfer.runImport call made by this instance.
	 */
	private Configuration conf;

	/**
	 * Copies connection details into inherited fields: url goes to both url and jdbc_str (jdbc_str
	 * is what runSqoop sends as --connect), the user to id and the password to pw. isCDC later
	 * decides whether runSqoop adds CDC processors, and isTPTorBCP picks the schema-patch target
	 * directory.
	 */
	public SybaseIQImport(String url, String dbUser, String dbPassword, String driver, final String jobId,
			boolean isCDC, boolean isTPTorBCP) {
		this.url = url;
		this.driver = driver;
		this.id = dbUser;
		this.pw = dbPassword;
		this.jdbc_str = url;
		this.jobId = jobId;
		this.isCDC = isCDC;
		this.isTPTorBCP = isTPTorBCP;
		conf = IngestionFileSystemUtil.getConf();
	}

	/**
	 * Returns a status code from one of three paths: a single Sqoop run, two Sqoop runs in
	 * parallel for cdc-query with both inserts and updates, or the SybaseCrawlMR crawl for
	 * cdc-log. The directories are prepared first: a missing base table directory is created, and
	 * otherwise an existing target directory is deleted so each run writes into an empty target.
	 * The target is not deleted when the base directory had to be created, and no preparation
	 * happens when no FileSystem is returned.
	 */
	@Override
	public int importTable(String aTableName, String schema, String sourceId, DBObject tableObjectFromJob,
			Map<String, String> params, boolean isAppend, String targetDir, String cdcUpdatesDIR,
			boolean isSchemaChanged, boolean isEncodedPartition, String loadTime) throws IOException {
		String tableId = tableObjectFromJob.get("_id").toString();
		String baseTableDir = IWPathUtil.getSourceTableBasePath(new ObjectId(tableId));
		int status = 1;
		boolean insertEnabled = false;
		boolean updateEnabled = false;
		// Holds the copied <table>.sql file; only the cdc-log branch uses it, and it is removed
		// after a successful crawl.
		String sybaseSqlFileDirectory = IWPathUtil.getSourceTableBasePath(new ObjectId(tableId)) + "SqlFiles";
		Path targetPath = new Path(targetDir);
		Path baseTablePath = new Path(baseTableDir);
		FileSystem fs = IngestionFileSystemUtil.getFileSystem(baseTablePath.toString());
		if (fs != null) {
			if (!fs.exists(baseTablePath)) {
				fs.mkdirs(baseTablePath);
			} else {
				if (fs.exists(targetPath)) {
					fs.delete(targetPath, true); // delete file, true for recursive
				}
			}
		}
		String query = params.get("query");
		ObjectId tableIdObject = new ObjectId(tableId);
		DBObject tableObj = store.getObjectById("tables", tableIdObject);
		DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
		DBObject sourceObj = store.getObjectById("sources", sourceId);
		// syncType is read only behind isCDC in the two branch tests below, so a table with no
		// sync_type still reaches the plain runSqoop call when isCDC is false.
		String syncType = (String) confObj.get("sync_type");
		String mapColumns = params.get("mapcolumns");
		if (mapColumns == null) {
			mapColumns = "";
		}
		String jobNameForLog = params.get("mrJobName");
		// CDC modes other than cdc-log: timestamp-column and batch-id return straight from
		// runSqoop. cdc-query returns cdcStatus. Any other CDC type falls through to the plain
		// import at the end of the method.
		if (isCDC && !syncType.equalsIgnoreCase("cdc-log")) {
			String insertCDCQuery = null;
			String updateCDCQuery = null;
			int cdcStatus = 1;
			if (syncType.equalsIgnoreCase("cdc-timestamp-column") || syncType.equalsIgnoreCase("cdc-batch-id")) {
				// Two parentheses are opened here, but the suffix below closes three
				// (ziw_cdc_temp1, ziw_cdc_temp2, IW_SYBASE_TABLE). So the cdcInsertWhereClause
				// text has to open one itself, and the incoming query has to end right after its
				// select list for "from ( " to follow it.
				query = "select * from ( " + query + "from ( ";
				String singleQuery = params.get("cdcInsertWhereClause");
				query = query + singleQuery + ")ziw_cdc_temp1)ziw_cdc_temp2 )IW_SYBASE_TABLE";
				query = CrawlUtils.getWhereClauseAddedQueryForSqoop(query, params);
				LOGGER.debug("CDCQuery: " + query);
				return runSqoop(tableId, params, targetDir, query, mapColumns, syncType, isEncodedPartition);
			} else if (syncType.equalsIgnoreCase("cdc-query")) {
				if (confObj.containsField("query_insert_enabled")) {
					insertEnabled = (boolean) confObj.get("query_insert_enabled");
				}
				if (confObj.containsField("query_update_enabled")) {
					updateEnabled = (boolean) confObj.get("query_update_enabled");
				}
				if (insertEnabled) {
					query = "select * from (";
					String queryBasedInsertQuery = params.get("cdcInsertWhereClause");
					// After a schema change, the stored insert clause is replaced by one rebuilt
					// by QueryUtils from the table document and loadTime, so it reflects the
					// current columns.
					if (isSchemaChanged) {
						queryBasedInsertQuery = QueryUtils.getSybaseIncrementalCDCQuery(tableObj, tableObj,
								schema, "insert", loadTime);
					}
					insertCDCQuery = query + queryBasedInsertQuery + ") IW_SYBASE_TABLE";
					insertCDCQuery = CrawlUtils.getWhereClauseAddedQueryForSqoop(insertCDCQuery, params);
					LOGGER.debug("CDCQuery: " + insertCDCQuery);
				}
				if (updateEnabled) {
					query = "select * from (";
					String queryBasedUpdateQuery = params.get("cdcUpdateWhereClause");
					if (isSchemaChanged) {
						queryBasedUpdateQuery = QueryUtils.getSybaseIncrementalCDCQuery(tableObj,
								tableObj, schema, "update", loadTime);
					}
					updateCDCQuery = query + queryBasedUpdateQuery + ") as IW_SYBASE_TABLE";
					updateCDCQuery = CrawlUtils.getWhereClauseAddedQueryForSqoop(updateCDCQuery, params);
					LOGGER.debug("CDCQuery: " + updateCDCQuery);
				}
				// Inserts and updates each get their own copy of params with ":Inserts"/":Updates"
				// job names and "_inserts"/"_updates" class names, so the two concurrent Sqoop
				// jobs do not share a generated class name. Inserts land in targetDir and updates
				// in cdcUpdatesDIR.
				if (insertEnabled && updateEnabled) {
					HashMap<String, String> cloneMap = new HashMap<String, String>(params);
					HashMap<String, String> paramsMap = new HashMap<String, String>(params);
					String jobName = paramsMap.get("mrJobName");
					paramsMap.put("mrJobName", jobName + ":Inserts");
					cloneMap.put("mrJobName", jobName + ":Updates");
					String className = paramsMap.get("className");
					paramsMap.put("className", className + "_inserts");
					cloneMap.put("className", className + "_updates");
					// Several locals used inside the Callables (insertCDCQuery, updateCDCQuery,
					// mapColumns) are reassigned above and are not effectively final, so final
					// copies are taken for capture by the anonymous classes.
					final String tabId = tableId;
					final String insertQuery = insertCDCQuery;
					final String updateQuery = updateCDCQuery;
					final String tarDir = targetDir;
					final String updatesDir = cdcUpdatesDIR;
					final String mapCols = mapColumns;

					List<FutureTask<Integer>> taskList = new ArrayList<>();
					FutureTask<Integer> futureTask_1 = new FutureTask<>(new Callable<Integer>() {
						@Override
						public Integer call() throws IOException {
							return runSqoop(tabId, paramsMap, tarDir, insertQuery, mapCols, syncType,
									isEncodedPartition);
						}
					});
					taskList.add(futureTask_1);
					FutureTask<Integer> futureTask_2 = new FutureTask<>(new Callable<Integer>() {
						@Override
						public Integer call() throws IOException {
							return runSqoop(tabId, cloneMap, updatesDir, updateQuery, mapCols, syncType,
									isEncodedPartition);
						}
					});
					taskList.add(futureTask_2);
					TaskListExecutor te = new TaskListExecutor();
					// Both tasks run through TaskListExecutor with two threads, so the insert and
					// update imports proceed at the same time. Its return value becomes the
					// cdcStatus of this call.
					cdcStatus = te.executor(taskList, 2);/* fixed thread size to 2 */
				} else if (insertEnabled) {
					cdcStatus = runSqoop(tableId, params, targetDir, insertCDCQuery, mapColumns, syncType,
							isEncodedPartition);
				} else if (updateEnabled) {
					cdcStatus = runSqoop(tableId, params, targetDir, updateCDCQuery, mapColumns, syncType,
							isEncodedPartition);
				}
				return cdcStatus;
			}
		} else if (isCDC && syncType.equalsIgnoreCase("cdc-log")) {
			try {
				DBObject jobObject = store.getObjectById("jobs", new ObjectId(jobId));
				String sybaseEdgeNodeFolder = IngestionConfig.getStringFromTable(jobObject, tableId.toString(),
						"SYBASE_EDGENODE_TEMP_FOLDER", null);
				HDFSUtils.mkdirs(sybaseSqlFileDirectory);
				HDFSUtils.copyFromLocal(new Path(sybaseEdgeNodeFolder + "/" + aTableName + ".sql"),
						new Path(sybaseSqlFileDirectory), fs);
			} catch (Exception e) {
				LOGGER.error(Throwables.getStackTraceAsString(e));
				throw new IWException("Error while Copying SQL file to HDFS", e);
			}

			try {
				SybaseCrawlMR crawler = new SybaseCrawlMR(sybaseSqlFileDirectory, targetDir, tableObjectFromJob, sourceObj,
						jobId, jobNameForLog, false, isEncodedPartition);
				// The crawler gets all of its inputs through its constructor, so run is called
				// with an empty argument array and its return value becomes the status.
				status = crawler.run(new String[0]);
				HDFSUtils.cleanUp(fs, new Path(sybaseSqlFileDirectory));
				return status;
			} catch (Exception e) {
				LOGGER.error(Throwables.getStackTraceAsString(e));
				throw new IWException("Error while Crawling SQL file", e);
			}
		}
		// Reached for non-CDC imports and for CDC sync types that none of the branches above
		// handled; it uses the query from params as given.
		status = runSqoop(tableId, params, targetDir, query, mapColumns, syncType, isEncodedPartition);
		return status;
	}

	/**
	 * Turns the connection fields, query and params into Sqoop-style options plus the custom
	 * --iw-* options, then runs them through IWDataTransfer.runImport under this instance's jobId.
	 * The fetch size comes from the per-table fetch_size setting, defaulting to 1000. Output is
	 * always Snappy-compressed. Natural key columns, partition key and regex-derived columns are
	 * added only when their keys are present in params, while reducers, secondary partitions,
	 * natural key name and job id are always passed.
	 */
	public int runSqoop(String tableId, Map<String, String> params, String targetDir, String query, String mapColumns,
			String syncType, boolean isEncodedPartition) throws IOException {
		int fetchSize;
		// Column type overrides from the table document are merged in first. For example, an empty
		// mapColumns and a column PRICE with javaType Double gives "PRICE=Double".
		mapColumns = handleUnsupportedType(mapColumns, tableId);
		List<String> arguments = new ArrayList<>();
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
		fetchSize = IngestionConfig.getIntFromTable(IngestionGlobalParams.getJobObject(), tableId,
				"fetch_size", 1000);
		arguments.add(fetchSize + "");
		arguments.add("--target-dir");
		arguments.add(targetDir);
		SqoopUtil.setSqoopDirectoryArguments(arguments);
		arguments.add("--compress");
		arguments.add("--compression-codec");
		arguments.add("org.apache.hadoop.io.compress.SnappyCodec");
		IWUtil.setSplitBy(params, arguments);
		arguments.add("--iw-import");
		boolean isSSLEnabled = AuthenticationUtil.isRDBMSIngestionTLSEnabled();
		if (isSSLEnabled) {
			arguments.add("--iw-ssl-enabled");
			arguments.add("--iw-ssl-props");
			arguments.add(SqoopUtil.addSSLPropertiesToSqoop());
		}
		if (params.containsKey("iw_naturalKeyColNames")) {
			arguments.add("--iw-natural-key-cols");
			arguments.add(params.get("iw_naturalKeyColNames"));
		}
		if (params.containsKey("iw_partition")) {
			arguments.add("--iw-primary-partition-key");
			arguments.add(params.get("iw_partition"));
		}
		if(params.containsKey("regex_derived_columns")) {
			arguments.add("--iw-regex-derived-columns");
			arguments.add(params.get("regex_derived_columns"));
		}
		arguments.add("--iw-reducers");
		arguments.add(params.get("iw_noReducers"));
		arguments.add("--iw-secondary-partitions");
		arguments.add(params.get("iw_secPartitions"));
		arguments.add("--iw-natural-key-name");
		arguments.add(params.get("iw_naturalKey"));
		arguments.add("--iw-jobId");
		arguments.add(params.get("iw_jobId"));
		arguments.add("--iw-encode-primary-partition");
		arguments.add(String.valueOf(isEncodedPartition));
		// The mapping is pruned by IWUtil.clearNonUsedMappedColumns against the query text, using
		// double quotes as the identifier quote. --map-column-java is sent only if something
		// non-blank remains.
		if (!StringUtils.isEmpty(mapColumns)) {
			LOGGER.info("mapcolumns before : " + mapColumns);
			mapColumns = IWUtil.clearNonUsedMappedColumns(query, mapColumns, "\"");
			LOGGER.info("mapcolumns after : " + mapColumns);
			if (!StringUtils.isEmpty(mapColumns.trim())) {
				arguments.add("--map-column-java");
				arguments.add(mapColumns);
			}

		}
		// CDC runs also send the path processor stored in params under the literal key
		// "--iw-path-processor", and the record processor for the sync type. isTPTorBCP is passed
		// as false here, so cdc-timestamp-column always gets CDCRecordProcessor on this path.
		if (isCDC) {

			arguments.add("--iw-path-processor");
			arguments.add(params.get("--iw-path-processor"));
			arguments.add("--iw-record-processor");
			arguments.add(getRecordProcessor(syncType, false));
		}
		arguments.add("--mapreduce-job-name");
		arguments.add(params.get("mrJobName"));
		arguments.add("--class-name");
		arguments.add(params.get("className"));
		arguments.add("--iw-tableId");
		arguments.add(tableId);
		// STORE_DSPLIT_DATA defaults to false and only adds a bare flag when true.
		boolean storeDSplitData = IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(),
				tableId, "STORE_DSPLIT_DATA", false);
		if (storeDSplitData) {
			arguments.add("--iw-store-dsplit-data");
		}
		String[] options = new String[arguments.size()];
		arguments.toArray(options);
		return IWDataTransfer.runImport(jobId, options, conf);
	}

	/**
	 * Builds the Sqoop free-form query. It starts with "select * from ( select", then appends the
	 * audit columns (whose text begins without a comma) and one ", <column>" part per source
	 * column, then closes with FROM, an optional row limit and the table-name alias. cdc-query
	 * instead replaces the whole text with an outer select over an audit-table join. For CDC runs
	 * the text ends after the select list, which fits importTable's timestamp and batch-id branch
	 * appending "from ( " to the query it receives. Any exception is rethrown wrapped in
	 * IWException.
	 */
	@Override
	public String getQuery(DBObject tableObjectFromJob, Map<String, String> sqoopParams, String dbSchema, Chunk chunk,
			String loadTime) {
		String syncType;
		DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
		DBObject maskedColumns = (DBObject) confObj.get("maskedColumns");
		syncType = (String) confObj.get("sync_type");
		String query = "select * from (";
		query = query + " select";
		String mapColumns = "ZIW_ROW_ID=String";
		String currTime = IWUtil.getLocalTimeStamp();
		try {
			String startDateString = null;
			String startTimestampString = null;
			SimpleDateFormat iwDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Parsing and reformatting with the same pattern normalises the local timestamp to
			// "yyyy-MM-dd HH:mm:ss". dateString and timeStampString therefore hold the same text,
			// and the SQL cast to date drops the time part.
			String dateString = iwDateTimeFormat.format(iwDateTimeFormat.parse(currTime));
			String timeStampString = iwDateTimeFormat.format(iwDateTimeFormat.parse(currTime));
			String tableName = DBUtils.getTableName(tableObjectFromJob, dbSchema);
			// Runs on every call, before the query is built, and stores the current local time as
			// the table's temp_cdc_watermark.
			addLastIngestedWatermark(tableObjectFromJob, timeStampString);
			DBObject tableObjFromMongo = store.getObjectById("tables", (ObjectId) tableObjectFromJob.get("_id"));
			if (!StringUtils.isEmpty(syncType)) {
				// With both timestamp columns configured, the insert column wins. With neither,
				// both start strings stay null and are concatenated as the literal text null, so
				// the source start columns become SQL nulls.
				if (syncType.equalsIgnoreCase("cdc-timestamp-column")) {
					String ingestTimestamp = (String) confObj.get("timestamp_column_insert");
					ingestTimestamp = QueryUtils.getOriginalColumnName(tableObjFromMongo, ingestTimestamp);
					String updateTimestamp = (String) confObj.get("timestamp_column_update");
					updateTimestamp = QueryUtils.getOriginalColumnName(tableObjFromMongo, updateTimestamp);
					if (ingestTimestamp != null && !ingestTimestamp.isEmpty() && updateTimestamp != null && !updateTimestamp.isEmpty()) {
						startDateString = " cast(\"" + ingestTimestamp + "\" as date)";
						startTimestampString = " cast(\"" + ingestTimestamp + "\" as timestamp) ";
					} else if (ingestTimestamp != null && !ingestTimestamp.isEmpty()) {
						startDateString = " cast(\"" + ingestTimestamp + "\" as date)";
						startTimestampString = " cast(\"" + ingestTimestamp + "\" as timestamp) ";
					} else if (updateTimestamp != null && !updateTimestamp.isEmpty()) {
						startDateString = " cast(\"" + updateTimestamp + "\" as date)";
						startTimestampString = " cast(\"" + updateTimestamp + "\" as timestamp) ";
					}
				} else if (syncType.equalsIgnoreCase("cdc-query")) {
					String auditTableSchema = (String) confObj.get("external_audit_schema");
					String auditTable = (String) confObj.get("external_audit_table");
					String joinColumn = (String) confObj.get("external_audit_join_column");
					String auditTsColumn = (String) confObj.get("external_audit_timestamp_column");
					String insertJoinColumn = (String) confObj.get("query_insert_column");
					insertJoinColumn = QueryUtils.getOriginalColumnName(tableObjFromMongo, insertJoinColumn);
					String innerQuery = getInnerQuery(dbSchema, loadTime, tableName, tableObjFromMongo,
							confObj);
					innerQuery = addRowsExtractConstruct(innerQuery, tableObjectFromJob);
					query = QueryUtils.getSybaseFullyQualifiedQuery(tableObjFromMongo, tableObjFromMongo,
							"full-load", null) + " from (" + innerQuery + ") as ZIW_TEMP1)as ZIW_TEMP2";
				} else {
					startDateString = "cast('" + dateString + "' as date) ";
					startTimestampString = "cast('" + timeStampString + "' as timestamp) ";
				}
			}
			if (!syncType.equals("cdc-query")) {
				query = getAppropriateAuditColumnConstruct(syncType, query, startDateString, startTimestampString,
						dateString, timeStampString);
				BasicDBList columnList = (BasicDBList) tableObjFromMongo.get("source_columns");
				// Adds a derived split column to the column list when needed, so the loop below
				// can emit its datepart construct.
				CrawlUtils.addDerivedSplitColumnIfNeeded(tableObjectFromJob, tableObjFromMongo, columnList, jobId);
				Iterator<Object> column = columnList.iterator();

				while (column.hasNext()) {
					BasicDBObject col = (BasicDBObject) column.next();
					BasicDBObject maskedColumnObject = new BasicDBObject();
					// Only columns accepted by QueryUtils.shouldColumnBeAddedToQuery are emitted,
					// each as "origName" as "name". Masking is looked up by the renamed name, not
					// the source name.
					if (QueryUtils.shouldColumnBeAddedToQuery(col)) {
						String originalName = (String) col.get("origName");
						String modifiedName = (String) col.get("name");
						String coltype = (String) col.get("type");
						boolean maskData = false;
						String maskType = "";
						if (maskedColumns != null && maskedColumns.get(modifiedName) != null) {
							LOGGER.info("The column " + originalName + " is going to be masked");
							maskedColumnObject = (BasicDBObject) maskedColumns.get(modifiedName);
							maskData = true;
							maskType = (String) maskedColumnObject.get("masking_type");
						}

						String format = null;

						Boolean splitBy_key_derive_column = false;
						Boolean isAuditColumnSplit = false;
						String splitByformat = null;
						if (col.containsField("split_by_key_derive_column")) {
							splitBy_key_derive_column = (Boolean) col.get("split_by_key_derive_column");
							if (col.containsField("isAuditColumn")) {
								isAuditColumnSplit = (Boolean) col.get("isAuditColumn");
							}
							splitByformat = (String) col.get("date_format");
						}
						// A derived split column takes priority over masking. Masking is applied
						// only for the fixed type with a replace_pattern, and every other case
						// selects the column unmasked.
						if (splitByformat != null && splitBy_key_derive_column) {
							query = QueryUtils.addSybaseSplitByConstruct(query, col, modifiedName, isAuditColumnSplit,
									splitByformat);
						} else if (maskData) {
							String replaceRegexPattern = (String) maskedColumnObject.get("replace_pattern");
							if (replaceRegexPattern == null) {
								LOGGER.warn(
										"The replace pattern needs to be specified. No masking will be performed.");
								query = query + ",\"" + originalName + "\" as \"" + modifiedName + "\" ";
							} else if ("fixed".equalsIgnoreCase(maskType)) {
								String replacePattern = (String) maskedColumnObject.get("replace_pattern");
								LOGGER.info(
										"Replacing the entire column with a fixed value i.e: " + replacePattern);
								query = query + DataMaskingUtils.getSybaseFixedMaskedColumnAddStatement(
										originalName, modifiedName, replacePattern);
							} else {
								LOGGER.warn("The masking type " + maskType + " is not supported. No masking will be performed.");
								query = query + ",\"" + originalName + "\" as \"" + modifiedName + "\" ";
							}
						} else {
							query = query + ",\"" + originalName + "\" as \"" + modifiedName + "\" ";
						}
					}
				}
			}

			// The chunk where clause is computed only for non-CDC runs that have a sync type. It
			// is stored in sqoopParams, where CrawlUtils.getWhereClauseAddedQueryForSqoop reads it
			// to append it together with $CONDITIONS.
			if ((isCDC == false) && (StringUtils.isEmpty(syncType) == false)) {
				sqoopParams.put("chunkWhereClause",
						getChunkWhereClause(chunk, syncType, loadTime, tableObjFromMongo, sqoopParams));
				if (!syncType.equalsIgnoreCase("cdc-query")) {
					query = query + " from \"" + dbSchema + "\".\"" + tableName + "\"";
					query = addRowsExtractConstruct(query, tableObjFromMongo);
					// This alias closes the "select * from (" opened at the start.
					query = query + " ) \"" + tableName + "\"";
				}
				query = CrawlUtils.getWhereClauseAddedQueryForSqoop(query, sqoopParams);
			}
			LOGGER.info("Query : " + query);
			return query;
		} catch (Exception ex) {
			throw new IWException(ex);
		}
	}

	/**
	 * Appends "FETCH FIRST n ROWS ONLY" only when the per-table extract_row_limit is above 0,
	 * which is also its default. For example, a limit of 500 adds " FETCH FIRST  500 ROWS ONLY ".
	 */
	private String addRowsExtractConstruct(String query, DBObject tableObj) {
		ObjectId tableId = (ObjectId) tableObj.get("_id");
		int sqoopLimit = IngestionConfig.getIntFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(),
				"extract_row_limit", 0);
		LOGGER.info("IWConstants.sqoopLimit " + sqoopLimit);
		if (sqoopLimit > 0) {
			LOGGER.info("IWConstants.sqoopLimit  FETCH FIRST " + sqoopLimit + " ROWS ONLY ");
			query = query + " FETCH FIRST  " + sqoopLimit + " ROWS ONLY ";
		}
		return query;
	}

	/**
	 * Re-reads the table document, sets temp_cdc_watermark and writes the whole document back,
	 * matched by _id. Timestamp.valueOf accepts only the "yyyy-MM-dd HH:mm:ss[.f]" form and throws
	 * IllegalArgumentException otherwise, and getQuery's formatter produces that form.
	 */
	private void addLastIngestedWatermark(DBObject tableObjectFromJob, String timeStampString) {
		store metadatastore = new store("");
		DBObject searchObj = new BasicDBObject();
		searchObj.put("_id", tableObjectFromJob.get("_id"));
		Date targetEndDate = Timestamp.valueOf(timeStampString);
		DBObject modifiedtableObj = store.getObjectById("tables", (ObjectId) tableObjectFromJob.get("_id"));
		modifiedtableObj.put("temp_cdc_watermark", targetEndDate);
		metadatastore.update("tables", modifiedtableObj, searchObj);
	}

	/**
	 * Inner query for cdc-query: table A joined to the external audit table B, limited to audit
	 * rows whose timestamp is at or before loadTime. B's timestamp is exposed as ZIW_REC_ADD_TS.
	 * The join uses the insert column, or the update column when only updates are enabled. For
	 * example, with inserts disabled and update column ORDER_ID, the condition is A."ORDER_ID" =
	 * B."<join column>".
	 */
	private String getInnerQuery(String dbSchema, String loadTime, String tableName, DBObject origTabObj,
			DBObject confObj) {
		String auditTableSchema = (String) confObj.get("external_audit_schema");
		String auditTable = (String) confObj.get("external_audit_table");
		String joinColumn = (String) confObj.get("external_audit_join_column");
		String auditTsColumn = (String) confObj.get("external_audit_timestamp_column");
		String insertJoinColumn = (String) confObj.get("query_insert_column");
		String updateJoinColumn = (String) confObj.get("query_update_column");
		insertJoinColumn = QueryUtils.getOriginalColumnName(origTabObj, insertJoinColumn);
		updateJoinColumn = QueryUtils.getOriginalColumnName(origTabObj, updateJoinColumn);
		boolean queryInsertEnabled = false;
		boolean queryUpdateEnabled = false;
		if (confObj.containsField("query_insert_enabled")) {
			queryInsertEnabled = (boolean) confObj.get("query_insert_enabled");
		}
		if (confObj.containsField("query_update_enabled")) {
			queryUpdateEnabled = (boolean) confObj.get("query_update_enabled");
		}
		if ((queryInsertEnabled == false) && (queryUpdateEnabled == true)) {
			insertJoinColumn = updateJoinColumn; 
		}

		return "select A.*,B.\"" + auditTsColumn + "\"" + " AS ZIW_REC_ADD_TS from \"" + dbSchema + "\".\"" + tableName
				+ "\" A " + "JOIN " + "(select \"" + joinColumn + "\",\"" + auditTsColumn + "\" from \""
				+ auditTableSchema + "\".\"" + auditTable + "\" where \"" + auditTsColumn + "\" <= CAST('" + loadTime
				+ "'" + " AS timestamp )" + ") B ON A.\"" + insertJoinColumn + "\" = B.\"" + joinColumn + "\"";
	}

	/**
	 * Every branch calls getAuditColumnQualifiedConstruct with the caller's values, except the
	 * last one. In a CDC run whose type is none of timestamp-column, batch-id or cdc-query, the
	 * query is returned without audit columns.
	 */
	private String getAppropriateAuditColumnConstruct(String syncType, String query, String startDateString,
			String startTimestampString, String dateString, String timeStampString) {

		if (isCDC) {
			if (!StringUtils.isEmpty(syncType) && syncType.equalsIgnoreCase("cdc-timestamp-column")
					|| syncType.equalsIgnoreCase("cdc-batch-id")) {
				query = getAuditColumnQualifiedConstruct(startDateString, startTimestampString, query, dateString,
						timeStampString);
			} else if (!StringUtils.isEmpty(syncType) && syncType.equalsIgnoreCase("cdc-query")) {
				query = getAuditColumnQualifiedConstruct(startDateString, startTimestampString, query, dateString,
						timeStampString);
			}
		} else if (!StringUtils.isEmpty(syncType) && syncType.equalsIgnoreCase("cdc-timestamp-column")
				|| syncType.equalsIgnoreCase("cdc-batch-id")) {
			query = getAuditColumnQualifiedConstruct(startDateString, startTimestampString, query, dateString,
					timeStampString);
		} else if (!StringUtils.isEmpty(syncType) && syncType.equalsIgnoreCase("cdc-query")) {
			query = getAuditColumnQualifiedConstruct(startDateString, startTimestampString, query, dateString,
					timeStampString);
		} else {
			// Non-CDC runs with any other sync type take the source start from the database's
			// current_timestamp. This overrides whatever start strings the caller passed.
			startDateString = " cast(current_timestamp as date) ";
			startTimestampString = " cast(current_timestamp as timestamp) ";
			query = getAuditColumnQualifiedConstruct(startDateString, startTimestampString, query, dateString,
					timeStampString);
		}

		LOGGER.info("Sybase Query with audit columns : " + query);
		return query;
	}

	/**
	 * Without a chunk: timestamp-column bounds ZIW_SOURCE_START_TIMESTAMP by loadTime and passes
	 * the builder to CrawlUtils.fetchNullTimestampedRecords, batch-id bounds the batch column by
	 * maxBatchId, and anything else returns "". With a chunk: it matches the chunk column, or
	 * datepart(format, column) for derived chunks, against the chunk value or IS NULL, then adds
	 * the same sync-type bound with "and". For example, column REGION with value A'B gives ` where
	 * "REGION"  = 'A''B' `.
	 */
	private String getChunkWhereClause(Chunk chunk, String syncType, String loadTime, DBObject tableObjectFromMongo,
			Map<String, String> sqoopParams) {
		StringBuilder where = new StringBuilder();
		String escapeChar = "\"";
		if (chunk == null) {
			if (syncType.equalsIgnoreCase("cdc-timestamp-column") && (loadTime != null)) {
				where.append(" where (ZIW_SOURCE_START_TIMESTAMP <= cast('").append(loadTime)
						.append("' as timestamp)");
				CrawlUtils.fetchNullTimestampedRecords(tableObjectFromMongo, where, getDBType());
				return where.toString();
			} else if (syncType.equalsIgnoreCase("cdc-batch-id")
					&& (sqoopParams.get("maxBatchId") != null)) {
				String batchIdColName = (String) ((DBObject) tableObjectFromMongo.get("ingestion_configuration"))
						.get("batch_id_cdc_column");
				String origBatchIdColName = QueryUtils.getOriginalColumnName(tableObjectFromMongo, batchIdColName);
				where.append(" where (" + escapeChar + origBatchIdColName + escapeChar + " <= ")
						.append(sqoopParams.get("maxBatchId")).append(")");
				return where.toString();
			} else {
				return "";
			}
		} else {
			where.append(" where ");
			if (chunk.getDeriveFunction() != null && !(chunk.getDeriveFunction().isEmpty())) {
				where.append(" datepart(").append(chunk.getFormat()).append(",\"")
						.append(escapeQuoted(chunk.getChunkColumn(), "\"")).append("\")");
			} else {
				where.append("\"").append(escapeQuoted(chunk.getChunkColumn(), "\"")).append("\" ");
			}
			if (chunk.getChunkValue() == null) {
				where.append("IS NULL ");
			} else {
				where.append(" = '").append(escapeQuoted(chunk.getChunkValue(), "'")).append("' ");
			}
			if (syncType.equalsIgnoreCase("cdc-timestamp-column")) {
				where.append(" and ZIW_SOURCE_START_TIMESTAMP <= cast('").append(loadTime)
						.append("' as timestamp)");
			} else if (syncType.equalsIgnoreCase("cdc-batch-id")
					&& (sqoopParams.get("maxBatchId") != null)) {
				String batchIdColName = (String) ((DBObject) tableObjectFromMongo.get("ingestion_configuration"))
						.get("batch_id_cdc_column");
				String origBatchIdColName = QueryUtils.getOriginalColumnName(tableObjectFromMongo, batchIdColName);
				where.append(" and (" + escapeChar + origBatchIdColName + escapeChar + " <= ")
						.append(sqoopParams.get("maxBatchId")).append(")");
			}
			return where.toString();
		}

	}

	/**
	 * Doubles every occurrence of the quote character so the value stays inside its quotes, for
	 * example A"B becomes A""B. A null value becomes the text "null".
	 */
	private static String escapeQuoted(Object value, String quote) {
		return String.valueOf(value).replace(quote, quote + quote);
	}

	/**
	 * Appends name=javaType to the Sqoop column mapping for each non-empty column that has a type
	 * and a javaType, and whose isJavaTypeGenerated flag is false. A null or empty input starts a
	 * new list, otherwise entries are joined with commas. With no such columns, the input is
	 * returned unchanged, null included.
	 */
	private String handleUnsupportedType(String mapColumns, String tableId) {
		ObjectId tableIdObject = new ObjectId(tableId);
		DBObject tableObj = store.getObjectById("tables", tableIdObject);
		RDBMSMappings mappings = new RDBMSMappings("SybaseIQ");
		BasicDBList columnList = (BasicDBList) tableObj.get("source_columns");
		Iterator<Object> column = columnList.iterator();

		while (column.hasNext()) {
			BasicDBObject col = (BasicDBObject) column.next();

			if (!col.isEmpty()) {
				String originalName = (String) col.get("origName");
				String modifiedName = (String) col.get("name");
				String coltype = (String) col.get("type");
				if (!StringUtils.isEmpty(coltype)) {
					String javaType = col.getString("javaType");
					if (!StringUtils.isEmpty(javaType) && !col.getBoolean("isJavaTypeGenerated")) {
						LOGGER.info("Found unsupported type " + coltype + " trying to cast it to " + javaType
								+ " disclaimer value might be null for this column");
						if (StringUtils.isEmpty(mapColumns)) {
							mapColumns = modifiedName + "=" + javaType;
						} else {
							mapColumns = mapColumns + "," + modifiedName + "=" + javaType;
						}
					}
				}
			}

		}

		return mapColumns;
	}

	/**
	 * Appends the fixed audit column list: a 'null' row id, offset 0, the given source start
	 * expressions, target start values taken from the load-time literals, end dates from the
	 * IWConstants end values, active 'true', deleted 'false' and status 'I'. The text begins with
	 * a space rather than a comma, so it must directly follow "select".
	 */
	public String getAuditColumnQualifiedConstruct(String startDateString, String startTimestampString, String query,
			String dateStringinUTC, String timeStampStringinUTC) {
		long offset = 0;
		return query + " 'null' as " + "ZIW_ROW_ID" + ", cast('" + offset + "' as bigint) as "
				+ "ZIW_OFFSET" + "," + startDateString + " as " + "ZIW_SOURCE_START_DATE" + "," + startTimestampString
				+ " as " + "ZIW_SOURCE_START_TIMESTAMP" + ", cast('" + timeStampStringinUTC + "' as timestamp) as "
				+ "ZIW_TARGET_START_TIMESTAMP" + ", cast('" + dateStringinUTC + "' as date) as "
				+ "ZIW_TARGET_START_DATE" + ",cast('" + IWConstants.END_DATE_STRING + "' as date) as "
				+ "ZIW_SOURCE_END_DATE" + ",cast('" + IWConstants.END_TIMESTAMP_STRING + "' as timestamp) as "
				+ "ZIW_SOURCE_END_TIMESTAMP" + ",cast('" + IWConstants.END_DATE_STRING
				+ "' as date) as " + "ZIW_TARGET_END_DATE" + ",cast('"
				+ IWConstants.END_TIMESTAMP_STRING + "' as timestamp) as " + "ZIW_TARGET_END_TIMESTAMP"
				+ ",'true' as " + "ZIW_ACTIVE" + ",'false' as " + "ZIW_IS_DELETED" + ",'I' as "
				+ "ZIW_STATUS_FLAG";
	}

	/**
	 * Schema-change query: selects ZIW_ROW_ID, natural key columns, plain partition key columns,
	 * the split key column (only when there are no partition keys or the split key is not one of
	 * them), parents of regex-derived columns, and every new column. It carries no audit columns
	 * or where clause. Malformed regex_derived_columns JSON raises IllegalArgumentException.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public String getSchemaDeltaQuery(DBObject tableObjectFromJob, Map<String, String> sqoopParams, String dbSchema,
			Chunk chunk, HashMap<String, DBObject> newColumns) {
		StringBuilder query = new StringBuilder("select * from(select  'null' as ZIW_ROW_ID");
		DBObject origtableObjFromMongo = store.getObjectById("tables", (ObjectId) tableObjectFromJob.get("_id"));
		String tableName = DBUtils.getTableName(origtableObjFromMongo, dbSchema);
		List<String> naturalKeyComponents = IWUtil.naturalKeyFromTable(tableObjectFromJob);
		List<String> partitionKeyComponents = IWUtil.partitionKey(tableObjectFromJob);
		String splitKey = QueryUtils.getSplitByKey(tableObjectFromJob);
		BasicDBList columnList = (BasicDBList) origtableObjFromMongo.get("source_columns");
		String regexJsonString = null;
		if(sqoopParams.containsKey("regex_derived_columns")) {
			regexJsonString = sqoopParams.get("regex_derived_columns");
		}
		JSONArray regexDerivedColumns = new JSONArray();
		try {
			if (regexJsonString != null && !regexJsonString.isEmpty()) {
				regexDerivedColumns = (JSONArray) new JSONParser().parse(regexJsonString);
			}
		} catch (ParseException pe) {
			throw new IllegalArgumentException("cannot parse : " + regexJsonString, pe);
		}
		DBObject tableObjectFromMongo = store.getObjectById("tables", (ObjectId) tableObjectFromJob.get("_id"));
		CrawlUtils.addDerivedSplitColumnIfNeeded(tableObjectFromJob, tableObjectFromMongo, columnList, jobId);
		Iterator<Object> column = columnList.iterator();
		while (column.hasNext()) {
			BasicDBObject col = (BasicDBObject) column.next();
			if (QueryUtils.shouldColumnBeAddedToQuery(col)) {
				String originalName = (String) col.get("origName");
				String modifiedName = (String) col.get("name");
				boolean columnAdded = false;
				// The natural key match accepts either the renamed or the original column name.
				// columnAdded keeps the later checks from emitting the same column twice.
				if (!naturalKeyComponents.isEmpty() && (naturalKeyComponents.contains(modifiedName)
						|| naturalKeyComponents.contains(originalName))) {
					query.append(",\"").append(originalName).append("\" as \"").append(modifiedName).append("\" ");
					columnAdded = true;
				}
				if (!CollectionUtils.isEmpty(partitionKeyComponents) && (columnAdded == false)
						&& (partitionKeyComponents.contains(modifiedName)
								|| partitionKeyComponents.contains(originalName))
						&& (!(col.containsField("partition_key_derive_column")))
						&& (!(col.containsField("isAuditColumn")))) {
					query.append(",\"").append(originalName).append("\" as \"").append(modifiedName).append("\" ");
					columnAdded = true;
				}

				// Comparing lengths shows whether addSplitByKeyToSchemaDeltaQuery actually
				// appended the column, because it returns the text unchanged for non-split
				// columns.
				int lengthBeforeSplit = query.length();
				if (CollectionUtils.isEmpty(partitionKeyComponents) && (columnAdded == false)) {

					query = new StringBuilder().append(addSplitByKeyToSchemaDeltaQuery(query.toString(), splitKey, col,
							originalName, modifiedName));
				} else if (((StringUtils.isEmpty(splitKey) == false)
						&& (CollectionUtils.isEmpty(partitionKeyComponents) == false))
						&& (IWUtil.containsIgnoreCase(partitionKeyComponents, splitKey) == false)
						&& (columnAdded == false)) {
					query = new StringBuilder().append(addSplitByKeyToSchemaDeltaQuery(query.toString(), splitKey, col,
							originalName, modifiedName));
				}

				columnAdded = columnAdded || query.length() > lengthBeforeSplit;
				// A column that is the parent of a regex-derived column is added once (the loop
				// breaks on the first match), and only if no earlier rule already added it.
				for(int i=0; i<regexDerivedColumns.size(); i++) {
					JSONObject jsonObject = (JSONObject) regexDerivedColumns.get(i);
					String parent_col_name = jsonObject.get("parent_col").toString();
					if(parent_col_name.equals(col.get("name")) && (columnAdded == false)) {
						query.append(",\"").append(originalName).append("\" as \"").append(modifiedName).append("\" ");
						break;
					}
				}
			}
		}
		// New columns are always appended, with no key or split checks.
		for (String colName : newColumns.keySet()) {
			DBObject newColumnFromSource = newColumns.get(colName);
			String originalName = (String) newColumnFromSource.get("origName");
			String modifiedName = (String) newColumnFromSource.get("name");
			String coltype = (String) newColumnFromSource.get("type");
			query.append(",\"").append(originalName).append("\" as \"").append(modifiedName).append("\" ");
		}
		query.append(" from \"").append(dbSchema).append("\".\"").append(tableName).append("\") ").append("\"")
				.append(tableName).append("\"");
		LOGGER.info("Sybase Schema change query : " + query);
		return query.toString();
	}

	/**
	 * Acts only when the column matches the split key, by renamed or original name and ignoring
	 * case. A date-derived split column becomes CAST(datepart(format,"parent") as INT) under the
	 * upper-cased name, a split derived from an audit column throws IWException, and any other
	 * match is selected as is.
	 */
	private String addSplitByKeyToSchemaDeltaQuery(String query, String splitKey, BasicDBObject col,
			String originalName, String modifiedName) {
		if ((StringUtils.isEmpty(splitKey) == false) && (splitKey.equalsIgnoreCase(modifiedName)
				|| splitKey.equalsIgnoreCase(originalName))) {
			Boolean splitBy_key_derive_column = false;
			Boolean isAuditColumnSplit = false;
			String splitByformat = null;
			if (col.containsField("split_by_key_derive_column")) {
				splitBy_key_derive_column = (Boolean) col.get("split_by_key_derive_column");
				if (col.containsField("isAuditColumn")) {
					isAuditColumnSplit = (Boolean) col.get("isAuditColumn");
				}
				splitByformat = (String) col.get("date_format");
			}

			if (splitByformat != null && splitBy_key_derive_column) {
				if (isAuditColumnSplit) {
					throw new IWException("Derive from audit column is not supported");
				} else {
					String parent_column = (String) col.get("parent_col");
					query = query + ",CAST(datepart(" + splitByformat + ",\"" + parent_column + "\") as INT) as \""
							+ modifiedName.toUpperCase() + "\"";
				}
			} else {
				query = query + ",\"" + originalName + "\" as \"" + modifiedName + "\" ";
			}
		}
		return query;
	}

	/**
	 * Appends Sqoop's $CONDITIONS placeholder, which Sqoop replaces with each mapper's split
	 * predicate. A stored chunk clause ` where "R" = 'X'` becomes `... where "R" = 'X' and
	 * $CONDITIONS`, and a missing or empty one gives ` where  $CONDITIONS`.
	 */
	public String getWhereClauseAddedQueryForSqoop(String query, Map<String, String> params) {
		String conditionString = "";
		String whereClause = params.get("chunkWhereClause");
		LOGGER.info("WhereClause : " + whereClause);
		if ((whereClause != null) && !whereClause.isEmpty()) {
			whereClause = whereClause + " and ";
		} else {
			whereClause = " where ";
		}
		conditionString = whereClause + " $CONDITIONS";
		query = query + conditionString;
		return query;
	}

	/**
	 * Reruns the stored params query with $CONDITIONS appended into the schema-patch directory
	 * chosen from isTPTorBCP. A null mapcolumns is accepted, because handleUnsupportedType and
	 * runSqoop test it with StringUtils.isEmpty.
	 */
	@Override
	public int importTableSchemaPatch(String aTableName, String schema, String sourceId, DBObject tableObjectFromJob,
			Map<String, String> params, HashMap<String, DBObject> newColumns, boolean isEncodedPartition)
			throws IOException {
		String tableId = tableObjectFromJob.get("_id").toString();
		String query = params.get("query");
		String fullQuery = getWhereClauseAddedQueryForSqoop(query, params);
		ObjectId tableIdObject = new ObjectId(tableId);
		DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
		String targetDir = IWUtil.getSchemaPatchTargetDir(tableIdObject, isTPTorBCP);
		String mapColumns = params.get("mapcolumns");
		String syncType;
		syncType = (String) confObj.get("sync_type");
		return runSqoop(tableId, params, targetDir, fullQuery, mapColumns, syncType, isEncodedPartition);
	}

	/**
	 * Maps a derive function name to its datepart format constant, with the quarter and year
	 * entries using Sybase-specific constants. year-month and month-day throw IWException, and
	 * unknown names return null.
	 */
	@Override
	public String getSplitFormat(String derive_function) {
		if (derive_function.equals("day-num-in-month")) {
			return IWConstants.SPLIT_DAY_NUM_IN_MONTH_FORMAT;
		} else if (derive_function.equals("month")) {
			return IWConstants.SPLIT_MONTH_FORMAT;
		} else if (derive_function.equals("month-num-overall")) {
			return IWConstants.SPLIT_MONTH_NUM_OVERALL_FORMAT;
		} else if (derive_function.equals("quarter")) {
			return IWConstants.SYBASE_SPLIT_QUARTER_FORMAT;
		} else if (derive_function.equals("quarter-year")) {
			return IWConstants.SPLIT_QUARTER_YEAR_FORMAT;
		} else if (derive_function.equals("year")) {
			return IWConstants.SYBASE_SPLIT_YEAR_FORMAT;
		} else if (derive_function.equals("year-month")) {
			throw new IWException("This derive function is not supported in Sybase");
		} else if (derive_function.equals("month-day")) {
			throw new IWException("This derive function is not supported in Sybase");
		} else {
			return null;
		}
	}

	/**
	 * Integer, in line with the CAST(... as INT) emitted for derived split columns.
	 */
	@Override
	public Integer getSQLTypeForSplit() {
		return Types.INTEGER;
	}

	@Override
	public String getDataTypeForSplit() {
		return "INTEGER";
	}

	/**
	 * Returns the same processor class whatever the arguments.
	 */
	@Override
	public String getPathProcessor(String syncType, boolean isTPTorBCP) {
		return "milerix.tools.mrcommons.CDCCatOnePathProcessor";
	}

	/**
	 * Null or empty, and unknown, sync types return null. cdc-timestamp-column picks the Hive
	 * struct processor only when isTPTorBCP is true, and cdc-query and cdc-batch-id share the
	 * full-load processor.
	 */
	@Override
	public String getRecordProcessor(String syncType, boolean isTPTorBCP) {
		if (syncType == null || syncType.equals("")) {
			return null;
		} else if (syncType.equals("cdc-timestamp-column")) {
			if (isTPTorBCP) {
				return "milerix.tools.cdc.HiveStructCDCRecordProcessor";
			} else {
				return "milerix.tools.cdc.CDCRecordProcessor";
			}
		} else if (syncType.equals("cdc-query")) {
			return "milerix.tools.mrcommons.IWFullLoadRecordProcessor";
		} else if (syncType.equals("cdc-batch-id")) {
			return "milerix.tools.mrcommons.IWFullLoadRecordProcessor";
		} else {
			return null;
		}
	}

	/**
	 * Also passed to CrawlUtils.fetchNullTimestampedRecords when building the chunk where clause.
	 */
	@Override
	public String getDBType() {
		return "SybaseIQ";
	}
  
}
