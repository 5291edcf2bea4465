/*
 * Crawls JDBC metadata for the tables and views of one or more user-selected schemas and turns
 * each table into a JSON description of its columns, keys, indexes, Avro schema and appended ZIW_
 * audit columns, which CrawlController then imports either in one call per schema or in batches.
 * getTablesAndViews lists the tables, skips those already recorded for the source in the MongoDB
 * metadata store, and calls generateTableJSON for each, which in turn uses the key, index, naming
 * and deduplication helpers. getRowCount and getSampleData work on tables that are already stored,
 * reading and updating their documents by id and writing rows into the sampleData collection.
 * sourceId, set only by the job-id constructor, scopes every table-name lookup, and the static
 * tablesNameMap is shared by all instances in the JVM.
 */
package milerix.discovery.dbcrawler.rdbms.utils;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;
import com.teradata.jdbc.TeraResultSetMetaData;
import com.teradata.jdbc.jdbc_4.parcel.FullContentMetadataItem;
import com.teradata.jdbc.jdbc_4.parcel.StatementInfoParcel;

import milerix.discovery.dbcrawler.rdbms.CrawlController;
import milerix.discovery.utils.JobParameters;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.SampleDataUtil;
import milerix.tools.avro.AvroUtils;
import milerix.tools.config.IWConf;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.config.SourceConfig;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.hive.HiveUtils;
import milerix.tools.metadata.MetadataUpdater;
import milerix.tools.model.RDBMSMappings;
import milerix.tools.mongodb.store;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.utils.IWUtil;
import milerix.tools.utils.JavaTypeUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.avro.Schema;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.sqoop.orm.ClassWriter;
import org.apache.thrift.TException;
import org.bson.types.ObjectId;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance carries the state of one crawl: the job id, the target database kind, its type
 * mappings and the source id. progressFactor is set by getTablesAndViews and read on every crawled
 * table, so the fields link calls made on the same instance.
 */
public class DBCrawler {
    private ProgressUtil progressUtil;

	/**
	 * Percentage points added to the job progress per crawled table; getTablesAndViews spreads 80
	 * points over all listed tables, so 40 tables give 2.0 each.
	 */
	private double progressFactor = 0.0 ;
	/**
	 * Inside getTablesAndViews the dbConn parameter shadows this field, so that method never reads
	 * it.
	 */
	public DBConnection dbConn ; 
	private static final Logger LOGGER = LoggerFactory.getLogger(DBCrawler.class);
	String jobId;
    String database;
    /**
     * Built from the database kind in the constructor; generateTableJSON and its helpers look up
     * Java types and date-time types through it, so it is null after the no-argument constructor.
     */
    RDBMSMappings rdbmsMap;
    /**
     * Maps each generated target table name to the original table name it was issued for.
     * modifiedTableName checks it so that two tables crawled in the same JVM cannot get the same
     * name before either is stored; being static and never cleared here, entries from earlier
     * crawls stay in it too.
     */
    static Map<String,String> tablesNameMap = new HashMap<>();
    /**
     * The entityId of the job document, used as the "source" filter in the table-name lookups of
     * modifiedTableName.
     */
    String sourceId;


	
	/**
	 * Reads the job document from the "jobs" collection by its _id and keeps its entityId as
	 * sourceId. new ObjectId(jobId) rejects a string that is not a valid hex object id, so an
	 * invalid job id fails construction before any crawling.
	 */
	public DBCrawler(String jobId, ProgressUtil progressUtil, String database){
		this.jobId = jobId;
		this.progressUtil = progressUtil;
		this.database = database;
		this.rdbmsMap = new RDBMSMappings(database);
        DBObject jobQueryObject = new BasicDBObject();
        LOGGER.info(jobId);
        jobQueryObject.put("_id",new ObjectId(jobId));
        DBObject jobObject = store.findOne("jobs",jobQueryObject);
        sourceId = jobObject.get("entityId").toString();
	}

    /**
     * Leaves every field null or at its default; methods that need sourceId, rdbmsMap or database
     * only work on an instance built with the job-id constructor.
     */
    public DBCrawler() {

    }

	//This function will get all database meta-data
	public DatabaseMetaData getDbMeta(Connection connection) {
		// Wraps the checked SQLException in an unchecked IWException, so callers such as the
		// reconnect step in getTablesAndViews stop instead of continuing with null metadata.
		DatabaseMetaData dbmd = null;
		try {
			dbmd = connection.getMetaData();
		} catch (SQLException e) {
			LOGGER.error("Failed to get DB Metadata. Check connection to database.",e);
			e.printStackTrace();
			throw new IWException("Metadata Crawling failed because the connection failed to get metadata.",e);
		}
		return dbmd;
	}


	/**
	 * True only when dbType is "SQL Server" (ignoring case) and the job's source config sets
	 * sql_server_jtds; any other dbType returns false without reading the config.
	 * addAdditionalCOlumns and getSampleData call it several times, and each call reads the config
	 * again and may log.
	 */
	public static boolean isSqlServerJTDS(String dbType){
        if(dbType.equalsIgnoreCase("SQL Server")){
            boolean jtds = IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(),
                    "sql_server_jtds",false);
            if(jtds){
                LOGGER.info("This is a sql server source configured to use the jtds driver.");
                return true;
            }
        }
        return false;
    }
		/**
	 * This method crawls the metadata of the tables and views of the selected schemas and imports it.
	 */

	public void getTablesAndViews(DBConnection dbConn, String userSelectedSchema,DBCrawler dbCrawler, String dbType, JobParameters params, store metadatastore) throws SQLException {
		// Works in three phases: list the table names, types and schemas through
		// DatabaseMetaData.getTables for every selected schema; load the tables the source already
		// holds in the metadata store; then crawl the remaining tables schema by schema and import
		// their JSON through CrawlController. A failure of one table is logged and skipped, while
		// a failure anywhere else ends the whole call with an IWException.
		String wildcard = "%" ;
		JSONObject result = new JSONObject() ;
		CrawlController controller = new CrawlController(params);
		JSONArray tables = new JSONArray();
		// The allowed object types come from the database_object_types source setting, default
		// TABLE,VIEW,SYNONYM, split on commas without trimming, so "TABLE, VIEW" would pass "
		// VIEW" with its leading space to getTables.
		String [] supportedTypes = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(),
                "database_object_types", "TABLE,VIEW,SYNONYM").split(",");
		Connection conn = dbConn.connect() ;
		DatabaseMetaData dbmd = conn.getMetaData();
		ResultSet tableres = null ;
		// Each entry is trimmed before it is used for listing and matching; validateSchemaExists
		// receives it untrimmed but trims it for its own lookup.
		String [] userSelectedSchemas = userSelectedSchema.split(",");
		try{
		    int tableCount = 0;
			// The three lists are parallel: index i in each describes the same table, and both
			// crawl loops walk them in lockstep, so they must always be appended together.
			List<String> tableNameList = new ArrayList<>();
            List<String> tableTypeList = new ArrayList<>();
            List<String> tableSchemaList = new ArrayList<>();
			for(String schema : userSelectedSchemas) {
                // Ignite sources skip the existence check; for all others validateSchemaExists may
                // end the JVM when the schema is missing.
                if(!database.equalsIgnoreCase("IGNITE")){
                    validateSchemaExists(schema, params);
                }
				schema = schema.trim();
				// In JDBC the schema argument is a LIKE pattern, so "_" and "%" in a name can
				// match other schemas as well; the strict setting below filters such rows out.
				tableres = dbmd.getTables(null,schema,wildcard,supportedTypes);
                boolean strictCheckForSchemaName = SourceConfig.getBoolean(sourceId,
                        "strict_schema_name_checks",false);
				while (tableres.next()){
				    // Strict mode keeps a getTables row only when its schema column (the catalog
				    // column for MySQL and MariaDB, whose schemas are catalogs) equals the trimmed
				    // schema name exactly, case included. Otherwise every row the driver returns for
				    // the schema pattern is kept.
				    if(strictCheckForSchemaName) {
                        if (tableres.getString(database.equalsIgnoreCase("MYSQL") || database.equalsIgnoreCase("MARIADB") ? "TABLE_CAT" : "TABLE_SCHEM").equals(schema)) {
                            tableNameList.add(tableres.getString("TABLE_NAME"));
                            tableTypeList.add(tableres.getString("TABLE_TYPE"));
                            tableSchemaList.add(schema);
                        }
                    }else {
                        tableNameList.add(tableres.getString("TABLE_NAME"));
                        tableTypeList.add(tableres.getString("TABLE_TYPE"));
                        tableSchemaList.add(schema);
                    }
                }
				tableres.close();

			}
            // The listing connection is closed and set to null so that the crawl loops open a
            // fresh one lazily on their first table through the conn == null check.
            conn.close();
            conn=null;
			Iterator tableNameIterator = tableNameList.iterator();
            Iterator tableTypeIterator = tableTypeList.iterator();
            tableCount = tableNameList.size();
            LOGGER.info("Metadata will be crawled for the schema for " + params.dbSchema  + " having " + tableCount + " tables");
            // With zero listed tables the double division yields infinity, but neither crawl loop
            // then runs, so no progress update uses it.
            progressFactor = 80.0/tableCount;
            // Resolves every table id listed on the source document: each origTableName goes into
            // tableNames, and those in state "ready" also into ingestedTables; both sets are later
            // compared with formatTablename results.
            DBObject sourcesObj = store.getObjectById("sources", new ObjectId(params.sourceID));
            Set<String> tableNames = new HashSet<>();
            Set<String> ingestedTables = new HashSet<>();
            int crawlTableCount = 0;
            if(sourcesObj.containsField("tables"))
            {
                BasicDBList tbls = (BasicDBList)sourcesObj.get("tables");

                Iterator<Object> iter = tbls.iterator();
                while(iter.hasNext())
                {
                    ObjectId tableObjId = (ObjectId)iter.next();
                    DBObject table = store.getObjectById("tables", tableObjId);
                    String tableName = (String)table.get("origTableName");
                    // tables in the ready state have already been ingested
                    if(table.get("state")!=null && table.get("state").equals("ready")){
                        LOGGER.warn("Table " + tableName + " has already been ingested.");
                        ingestedTables.add(tableName);
                    }

                    if(table == null)
                    {
                        throw new IWException("Schema crawling failed. Schema inconsistent.");
                    }
                    else
                    {
                        LOGGER.info("Metadata of table " + tableName + " has already been crawled earlier.");
                        tableNames.add(tableName);
                    }
                }
            }

            // Counts successful crawls over all schemas and is never reset, so the batched path
            // only throws when no table of any schema processed so far has succeeded.
            long successCount = 0;
            // Each schema pass walks the whole list again from the start and skips rows of other
            // schemas, so the tables reach CrawlController grouped by schema, in getTables order
            // within a schema.
            for(String schema : userSelectedSchemas) {
				schema = schema.trim();
                tableNameIterator = tableNameList.iterator();
                tableTypeIterator = tableTypeList.iterator();
                Iterator tableSchemaIterator = tableSchemaList.iterator();
                // The path is chosen by the total table count over all schemas, not by this
                // schema's count: if the batch size were 100, two schemas of 60 tables each (120
                // in all) would both be crawled on the batched path.
                if(tableCount<=IWConstants.METADATA_CRAWL_BATCH_SIZE){
                    while (tableNameIterator.hasNext() && tableTypeIterator.hasNext()) {
                        // The connection is reopened here after the listing close or after a
                        // threshold close below, and dbmd is fetched again because the old
                        // metadata object belongs to the closed connection.
                        if (conn == null) {
                            conn = dbConn.connect();
                            dbmd = dbCrawler.getDbMeta(conn);

                        }
                        String tableName = (String) tableNameIterator.next();
                        String tableType = (String) tableTypeIterator.next();
                        // tableSchemaList holds the trimmed schema names, so rows listed for the
                        // current schema always match here and rows of other schemas are skipped.
                        if (!schema.equals(tableSchemaIterator.next())) {
                            continue;
                        }
                        String verifyTable = formatTablename(tableName, schema);
                        // A table already recorded for the source is skipped unless
                        // overwrite_existing_tables is set. For example, with schema "sales", a
                        // listed name "sales.orders" becomes "orders" before the check, while
                        // "orders" is compared as it is.
                        if (tableNames.contains(verifyTable) && !params.overwrite_existing_tables) {
                            LOGGER.info("The metadata for " + tableName + " will not be crawled again.");
                            continue;
                        }

                        // already ingested tables are not crawled again unless the target is Hive
                        else if(!params.databaseType.equalsIgnoreCase("HIVE") && ingestedTables.contains(verifyTable)){
                            LOGGER.warn("Table " + tableName + " already exists in Hive with a different configuration. Metadata will not be updated." );
                            continue;
                        }
                        //Update the mongo db with schema.
                        LOGGER.info("Starting schema crawl for table " + tableName);
                        try {
                            // Exceptions from generateTableJSON, including the IWException it
                            // raises for column failures, are caught below, so a failed table adds
                            // nothing to the import, gets no progress update and does not stop the
                            // loop.
                            JSONObject tableJSON = generateTableJSON(conn, schema, dbmd, tableName, tableType, dbType);
                            tables.add(tableJSON);
                            LOGGER.info("Crawler: Completed schema crawl for table." + tableName);
                            ++crawlTableCount;
                            // crawlTableCount rises only after a successful crawl and is shared by
                            // all schemas, so every metaCrawlConnectionThreshold-th success closes
                            // the connection and the next table reopens it.
                            if (crawlTableCount % IWConstants.metaCrawlConnectionThreshold == 0 && conn != null) {
                                conn.close();
                                conn=null;
                                LOGGER.info("closed connection after crawling "+crawlTableCount+" tables ");
                            }
                            ProgressUtil.updateProgress(jobId, progressFactor);
                            ++successCount;
                        } catch (Exception e) {
                            LOGGER.warn("Schema crawl for table " + tableName + " failed because of following." + ExceptionUtils.getRootCauseMessage(e));
                            LOGGER.warn("Skipping table " + tableName);
                        }
                    }
                    // One import per schema with all of its crawled tables; tables is then
                    // replaced by an empty array so the next schema's import does not resend them,
                    // while result is reused with its "tables" key overwritten.
                    result.put("tables",tables);
                    controller.importSchema(result,metadatastore,params.databaseType);
                    tables = new JSONArray();
                    tableres.close();
                }
                else{
                    // Batched processing for large number of tables
                    LOGGER.info("Proceeding metadata crawl in batches");

                    // numTablesCrawledForBatch works as a flag, set to 1 once any table has been
                    // attempted since the last flush and reset to 0 by a flush.
                    // numberTablesCrawled counts attempts, failures included, and sets the flush
                    // points; both start fresh for each schema.
                    int numTablesCrawledForBatch = 0;
                    int numberTablesCrawled = 0;
                    JSONArray batchJSONArray = new JSONArray();
                    JSONObject batchJSON = new JSONObject();

                    while (tableNameIterator.hasNext() && tableTypeIterator.hasNext()) {
                        // create connection to database if required
                        if (conn == null) {
                            conn = dbConn.connect();
                            dbmd = dbCrawler.getDbMeta(conn);
                        }

                        String tableName = (String) tableNameIterator.next();
                        String tableType = (String) tableTypeIterator.next();
                        if (!schema.equals(tableSchemaIterator.next())) {
                            continue;
                        }
                        String verifyTable = formatTablename(tableName, schema);
                        if (tableNames.contains(verifyTable)  && !params.overwrite_existing_tables) {
                            LOGGER.info("The metadata for: " + tableName + " will not be crawled again");
                            continue;
                        }
                        // already ingested tables are not crawled again unless the target is Hive
                        else if(!params.databaseType.equalsIgnoreCase("HIVE") && ingestedTables.contains(verifyTable)){
                            LOGGER.warn("Table " + tableName + "already exists in Hive with a different configuration. Metadata will not be updated." );
                            continue;
                        }
                        //Update the mongo db with schema.
                        LOGGER.info("Starting schema crawl for table " + tableName);
                        try {
                            numberTablesCrawled++;
                            numTablesCrawledForBatch = 1;
                            JSONObject tableJSON = generateTableJSON(conn, schema, dbmd, tableName, tableType, dbType);
                            batchJSONArray.add(tableJSON);
                            LOGGER.info("Crawler: Completed schema crawl for table." + tableName);
                            ++crawlTableCount;
                            if (crawlTableCount % IWConstants.metaCrawlConnectionThreshold == 0 && conn != null) {
                                conn.close();
                                conn=null;
                                LOGGER.info("closed connection after crawling "+crawlTableCount+" tables");
                            }
                            ProgressUtil.updateProgress(jobId, progressFactor);
                            ++successCount;
                        } catch (Exception e) {
                            LOGGER.warn("Schema crawl for table " + tableName + " failed because of following." + ExceptionUtils.getRootCauseMessage(e));
                            LOGGER.warn("Skipping table " + tableName);
                        }

                        // A flush happens each time the attempt count reaches a multiple of the
                        // batch size: with a batch size of 100 and 250 attempts, imports run after
                        // attempts 100 and 200, and the remaining 50 go in the import after the
                        // loop. Because failed attempts count too, a batch can hold fewer tables
                        // than the batch size.
                        if (numberTablesCrawled % IWConstants.METADATA_CRAWL_BATCH_SIZE == 0
                                && numberTablesCrawled != 0) {
                            LOGGER.info("Adding JSON for a batch of tables");
                            batchJSON.put("tables", batchJSONArray);
                            controller.importSchema(batchJSON, metadatastore, params.databaseType);
                            // clear batchJSON and JSONArray for the next batch
                            batchJSON.remove("tables");
                            batchJSONArray = new JSONArray();
                            batchJSON = new JSONObject();
                            numTablesCrawledForBatch = 0;
                        }
                    }
                    // JSON object for the remaining tables
                    if (numTablesCrawledForBatch > 0) {
                        LOGGER.info("Adding JSON for the remaining tables");
                        batchJSON.put("tables", batchJSONArray);
                        controller.importSchema(batchJSON, metadatastore, params.databaseType);
                        // clear batchJSON and JSONArray
                        batchJSON.remove("tables");
                    }
                    // Only the batched path has this check; it fires when this schema had at least
                    // one attempt and no table of any schema so far has succeeded.
                    if(numberTablesCrawled != 0 &&  successCount == 0){
                        throw new IWException("None of the tables were succesfully crawled.");
                    }
                }
			}
		} catch (Exception e) {
			LOGGER.error("Crawling of metadata failed because of the following: " , e);
			e.printStackTrace();
			throw new IWException("Failed to crawl metadata." , e);
		}
		finally
		{
			if(tableres != null){
				tableres.close();
			}
		}
	}


	/**
	 * Opens its own connection, scoped to the given schema, and compares the schema against the
	 * names the source reports. A null connection ends the JVM with status 1, a missing schema
	 * ends it with status -1, and an error while listing is only logged, so the crawl then
	 * continues as if the schema existed.
	 */
	private void validateSchemaExists(String schema, JobParameters params) {
		DBConnection dbConn = new DBConnection(params.driver, params.dbUrl, params.dbUser, params.dbPassword, schema, params.jobId, JobParameters.JobType.SCHEMA.name());
		LOGGER.info("Connecting to the data source");
		LOGGER.info("dbUrl:" + params.dbUrl + " dbUser:"+ params.dbUser );
		Connection conn = dbConn.connect();
		ResultSet rs = null;
		boolean isSchemaFound = true;
		try {
			if (conn != null) {
				LOGGER.info("Connection to the host got successful");
				DatabaseMetaData dbmd = conn.getMetaData();
				String databaseType = params.databaseType;
				// MySQL and MariaDB expose their databases as catalogs, so catalogs are listed for
				// them and schemas for all other sources; in both JDBC result sets the first
				// column holds the name.
				if(databaseType.equalsIgnoreCase("MYSQL") || databaseType.equalsIgnoreCase("MARIADB")) {
					rs = dbmd.getCatalogs();
				} else {
					rs = dbmd.getSchemas();
				}
				List<String> sourceSchemas = new ArrayList<>();
				while (rs != null && rs.next()) {
					sourceSchemas.add(rs.getString(1));
				}
				isSchemaFound = schemaLookup(sourceSchemas, params, schema.trim());
				rs.close();

			} else {
				LOGGER.info("Connection to the host is not successful");
				System.exit(1);
			}
		} catch (Exception e) {
			LOGGER.info("Error while validating if the schema exists in the source or not", e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (dbConn != null) {
				dbConn.close();
			}
		}
		// The finally block has already closed the result set and connection before the job
		// summary entry is written and the JVM exits.
		if(!isSchemaFound) {
			ProgressUtil.addToJobSummary(jobId, JobParameters.JobType.SCHEMA.name(), "Schema does not exist in the source currently. So failing the job");
			System.exit(-1);
		}
	}


	/**
	 * Scans the list linearly and stops at the first match. Matching is exact, except that for
	 * Hive "Sales" also matches "sales". Either outcome adds a success or failure entry to the job
	 * summary under the CRAWL job type.
	 */
	public static boolean schemaLookup(List<String> sourceSchemas, JobParameters params, String schema) {
		boolean isSchemaFound = false;
		for (String schemaName: sourceSchemas) {
			// schema names are compared case-sensitively, except for Hive
			if (StringUtils.equals(schemaName, schema) || (params.databaseType.equalsIgnoreCase("HIVE") && StringUtils.equalsIgnoreCase(schemaName, schema)  ) ) {
				LOGGER.info("\""+schema+"\" schema found");
				ProgressUtil.addToJobSummary(params.jobId, IWJob.JOB_TYPE.CRAWL.name(), schema + " discovery is successful");
				isSchemaFound = true;
				break;
			}
		}
		if (!isSchemaFound) {
			LOGGER.info("\""+schema+"\" schema not found");
			ProgressUtil.addToJobSummary(params.jobId, IWJob.JOB_TYPE.CRAWL.name(), schema + " discovery is unsuccessful");
		}
		return isSchemaFound;
	}

	/**
	 * Strips a leading "schema." prefix so that a listed name can be compared with stored
	 * origTableName values. The prefix test ignores case but the "schema." test does not: for
	 * schema "sales", "sales.orders" gives "orders" and "SALES.orders" is returned unchanged. The
	 * text after the first dot also loses any backticks.
	 */
	public String formatTablename(String tableName, String schemaName) {
		if (!StringUtils.startsWithIgnoreCase(tableName, schemaName)) {
			return tableName ;
		}
		if(tableName.contains(schemaName+".")){
			int firstIndexOfDot = tableName.indexOf('.');
			return tableName.substring(firstIndexOfDot+1).replace("`", "");
		}
		return tableName ;
	}

	/**
	 * Doubles any quote character inside the name before wrapping it, so with a backtick quote
	 * my`tbl becomes `my``tbl`, keeping the whole name one identifier in the generated SQL.
	 */
	private static String quoteIdentifier(String name, String quote) {
		return quote + name.replace(quote, quote + quote) + quote;
	}

	/**
	 * Builds the JSON for one table: keys, relations and indexes when autofill is enabled; the
	 * generated target name; the HDFS path for Hive tables; one object per column from a zero-row
	 * query's result-set metadata, with precision and scale normalised; then deduplicated names,
	 * the natural key, the audit columns, the Avro schema and a split-by column. It needs an open
	 * connection, leaves that connection open, and raises IWException when the column phase fails.
	 */
	public JSONObject generateTableJSON(Connection conn, String userSelectedSchema,
			DatabaseMetaData dbmd, String tableName, String tableType,  String dbtype) 
					throws IOException, TException, URISyntaxException, SQLException{

		List<String> dataTypesWithPrecisionScale = Arrays.asList(IWConstants.DATA_TYPES_WITH_PRECISION_SCALE.split(","));
		// These defaults (38 and 18 unless the source config sets DEFAULT_PRECISION or
		// DEFAULT_SCALE) replace a reported precision or scale that falls outside the accepted
		// range.
		int defaultPrecision =  IngestionConfig.getIntFromSource(IngestionGlobalParams.getJobObject(),"DEFAULT_PRECISION",38);
		int defaultScale = IngestionConfig.getIntFromSource(IngestionGlobalParams.getJobObject(),"DEFAULT_SCALE",18);
		HashMap<String,String> targetSqlTypeMappings = null;
		try {
			// The mapping file is optional: if loading fails the map stays null and every column
			// keeps its source sqlType as targetSqlType.
			targetSqlTypeMappings = RDBMSMappings.createMap("targetSqlTypeMappings");
		}
		catch(Exception e){
			LOGGER.warn("targetSqlTypeMappings file not found... default targetSqltype will be source sqltype",e);
		}
		Map<String, String> origColNameToCleanedColName = new HashMap<>();

		URI uri = null ;
		JSONObject obj = new JSONObject();
		String origTableName = tableName;
		// The target name is settled and registered in tablesNameMap before any column work, so a
		// table that fails later in this method still holds its name for the rest of the run.
		String tableToImport = modifiedTableName(origTableName, origTableName, 1);


		ArrayList<String> primaryKeys = new ArrayList<>();
		ArrayList<String> foreignKeys = new ArrayList<>();
		JSONObject fk_list = new JSONObject();
		JSONObject indexObj = new JSONObject();
		JSONArray naturalKey = new JSONArray();
		JSONArray partitionKey = new JSONArray();
		// Stays 1 when autofill is off; otherwise it becomes the largest CARDINALITY getIndexes
		// saw, which may be 0.
		long cardinality = 1;
		// Without this gate the primary and foreign key lists stay empty, so every non-Hive column
		// then gets role "o" and the natural key is left out. The same three conditions are
		// checked again before the natural key is written.
		if(!dbtype.equalsIgnoreCase("HIVE") && tableType.equalsIgnoreCase("table") && IngestionConfig.getBooleanFromSource(
				IngestionGlobalParams.getJobObject(), "enable_autofill_fk_relations", false))
		{
			primaryKeys = getTablePrimaryKeyList(userSelectedSchema, dbmd, tableName);
			LOGGER.info("CRAWLING: retrieved primary keys for table "+tableName);
			foreignKeys = getTableForeignKeyList(userSelectedSchema, dbmd, tableName);
			LOGGER.info("CRAWLING: retrieved foreign keys for table "+tableName);
			JSONArray relations = getRelations(userSelectedSchema, dbmd, tableName);
			LOGGER.info("CRAWLING: retrieved relations for table "+tableName);
			if(relations!=null)
			{
				obj.put("fk", relations);
			}
			indexObj = getIndexes(userSelectedSchema,dbmd,tableName);
			JSONArray indexes = (JSONArray)indexObj.get("index_keys");
			cardinality = (Long) indexObj.get("cardinality");
			LOGGER.info("CRAWLING: retrieved indexes for table "+tableName);
			// Each non-unique index column becomes one partition key entry with extraction from
			// the column turned off; indexes [a, b] give two entries.
			if(indexes.size()>0) {
				for (int i = 0; i < indexes.size(); i++) {
					DBObject partitionObj = new BasicDBObject();
					partitionObj.put("partition_key_column", indexes.get(i));
					partitionObj.put("partition_key_extract_from_col", false);
					partitionKey.add(partitionObj);
				}
			}
			LOGGER.info("CRAWLING: Autofilling partition keys for table "+tableName);
		}
		obj.put("partition_key",partitionKey);
		obj.put("cardinality",cardinality);
		obj.put("type", tableType);
		obj.put("origTableName", origTableName);
		obj.put("origSchemaName", userSelectedSchema);
		// Schema plus generated name, for example "sales.orders1" when modifiedTableName had to
		// add a suffix.
		obj.put("table", userSelectedSchema + "." + tableToImport);
		if(dbtype.equalsIgnoreCase("HIVE")  && !tableType.equalsIgnoreCase("VIEW") ){
			String hdfsPath = HiveUtils.getHiveTablePath(userSelectedSchema, tableName) ;
			uri = new URI(hdfsPath);
			// Only the path part of the Hive table location is stored; the URI's scheme and
			// authority are dropped.
			obj.put("hdfs_path", uri.getPath());
			obj.put("noOfPartitionKeys", HiveUtils.getNumberOfPartitionKeys(userSelectedSchema, tableName));
		}

		PreparedStatement prepStmt = null ;
		Statement conStmt = conn.createStatement();
		ResultSet rs = null ;
		ResultSetMetaData rsmd = null ;

		try{
			JSONArray key_list = new JSONArray() ;
			JSONArray sourceColumnList = new JSONArray();
			String sql = null ;

			 // "where 1=0" returns no rows but still yields the full result-set metadata.
			 // Backticks quote the names for MySQL, MariaDB, BigQuery and Hive, double quotes for
			 // every other source.
			 if(dbtype.equalsIgnoreCase("MYSQL") || dbtype.equalsIgnoreCase("MARIADB") || "BIGQUERY".equalsIgnoreCase(dbtype)){
			     sql = "select * from " + quoteIdentifier(userSelectedSchema, "`") + "." + quoteIdentifier(tableName, "`") + " where 1=0";
            }
            else if(dbtype.equalsIgnoreCase("HIVE"))
            {
                sql = "select * from " + quoteIdentifier(userSelectedSchema, "`") + "." + quoteIdentifier(tableName, "`") + " where 1=0";
            }
            else {
                sql = "select * from " + quoteIdentifier(userSelectedSchema, "\"") + "." + quoteIdentifier(tableName, "\"") + " where 1=0";
            }
			rs = conStmt.executeQuery(sql);
			rsmd = rs.getMetaData();
			LOGGER.info("CRAWLING: retrieved columns for table "+tableName);

			Map<String, List<Integer>> colInfos = new HashMap<>() ;
			List<List<Integer>> colInfoList = new ArrayList<>();
			Map<String, Integer> charsetMap = null;
			// Teradata only: the driver's statement-info parcel gives a charset code per column
			// name, stored as a signed int from the byte and attached to each column later by its
			// original name.
			if(!StringUtils.isEmpty(dbtype) && dbtype.equalsIgnoreCase("TERADATA")){
                charsetMap = new HashMap<>();
                TeraResultSetMetaData trsmd = (TeraResultSetMetaData)rsmd;
                StatementInfoParcel parcel = (StatementInfoParcel)(Object)trsmd.getPrepInfoParcel();
                ArrayList<FullContentMetadataItem> metadataItems = parcel.getRSColumnMetadataItems();
                for(FullContentMetadataItem item : metadataItems){
                    charsetMap.put(item.getColumnOrParameterName(), Byte.valueOf(item.getCharsetCode()).intValue());
                }
            }

			int faultyNumericColumns=0;
			for(int i=1;i<=rsmd.getColumnCount();i++){
				JSONObject col_obj = new JSONObject();
				String origColumnName;
				// Hive reports qualified names such as "orders.id"; the part after the last dot,
				// with backticks removed, gives "id".
				if(!(dbtype).equalsIgnoreCase("HIVE")) {
                    origColumnName = rsmd.getColumnName(i);
				}
				else{
					// if hive remove table name
					String colNamewithTableName =rsmd.getColumnName(i);
					int lastIndexOfDot = colNamewithTableName.lastIndexOf('.');
                    origColumnName = colNamewithTableName.substring(lastIndexOfDot + 1, colNamewithTableName.length()).replace("`", "");
				}
                // The cleaned name becomes the column's "name", while the original name is kept to
                // read data and to match key lists.
                String colName = IWUtil.removeNonAlplaNumericCharsAndKeyWords(origColumnName);

				int sqlType = rsmd.getColumnType(i);
				String colType = rsmd.getColumnTypeName(i);
				boolean isSigned = true;
				// This branch tests the instance field database, not the dbtype parameter; for
				// Hive isSigned stays true and no remapping happens.
				if(!database.equalsIgnoreCase("HIVE")) {
                    isSigned  = rsmd.isSigned(i);
                    sqlType = remapSQLTypeForSqoopConsistency(sqlType, isSigned);
				}
				// Sybase IQ timestamp columns get the Timestamp type name
				if (sqlType == Types.TIMESTAMP && database.equalsIgnoreCase("SybaseIQ")) {
					colType = "Timestamp";
				}
				// Read before the Ignite override below, which can replace both with 38 and 18.
				int precision = rsmd.getPrecision(i);
				int scale = rsmd.getScale(i);

				// Ignite reports BigDecimal columns as OTHER
				if(database.equalsIgnoreCase("IGNITE") && sqlType==Types.OTHER){
					String columnClassName = rsmd.getColumnClassName(i);
					if(columnClassName!=null && columnClassName.equalsIgnoreCase("java.math.BigDecimal")){
						sqlType = Types.DECIMAL;
						colType = "DECIMAL";
						precision = 38;
						scale = 18;
					}
					else {
						LOGGER.debug("Datatype not supported. colName: "+ colName + " colType: "+ colType);
					}
				}
				
				// Feeds the Avro schema as [sqlType, precision, scale], keyed after the loop by
				// the deduplicated column name.
				List<Integer> colInfo=new ArrayList<>();
				colInfo.add(sqlType) ;
				colInfo.add(precision) ;
				colInfo.add(scale) ;
				colInfoList.add(colInfo);

				Boolean isDateTime = isDateTime(sqlType);
				int colSize = rsmd.getColumnDisplaySize(i);
				// Read from the driver again, so it keeps the reported scale even when the Ignite
				// override has changed scale to 18.
				int decimalDigits = rsmd.getScale(i);
				// Takes the possibly overridden type, precision and scale, so the Ignite
				// BigDecimal case is typed as DECIMAL(38,18).
				String javaType=JavaTypeUtil.getJavaType(colType,colName,sqlType,precision,scale,dbtype,rdbmsMap);
				int targetSqlType = sqlType;
				// Keyed by the lower-cased Java type; a mapped value that is not an integer throws
				// NumberFormatException, which the catch below turns into a skipped table.
				if(targetSqlTypeMappings!=null &&(targetSqlTypeMappings.get(javaType.toLowerCase())!=null) ){
					targetSqlType = Integer.parseInt(targetSqlTypeMappings.get(javaType.toLowerCase()));
				}
				// Runs after the mapping file lookup, so these BigQuery overrides win over any
				// mapped value.
				if("BIGQUERY".equalsIgnoreCase(database)){
					// BigQuery TIME columns are mapped to Long, DATETIME columns to String
					if(sqlType == Types.TIME){
						targetSqlType = Types.BIGINT;
						javaType = "Long";
					}
					if("datetime".equalsIgnoreCase(colType)){
						targetSqlType = Types.VARCHAR;
						javaType = "String";
					}
				}
				// PK wins over FK when a column is in both lists; Hive columns always keep "o".
				String role = "o" ;
				if(!dbtype.equalsIgnoreCase("HIVE")){
					if(primaryKeys.contains(origColumnName)){
						role = "o" + "PK";
					}else if(foreignKeys.contains(origColumnName)){
						role = "o" + "FK";
					}else {
						role = "o" ;
					}
				}
				col_obj.put("name", colName);
				col_obj.put("origName", origColumnName);
				col_obj.put("role", role);
				col_obj.put("type", colType);
				col_obj.put("javaType", javaType);
				// Flags columns whose type has no entry in rdbmsMap under the upper-cased name
				// with spaces turned into underscores, so "double precision" is looked up as
				// "DOUBLE_PRECISION".
				if(rdbmsMap.getJavaType(colType.replaceAll(" ","_").toUpperCase())==null)
				{
					col_obj.put("isJavaTypeGenerated", true);
				}
				col_obj.put("targetSqlType", targetSqlType);
				col_obj.put("size", colSize);
				col_obj.put("decimalDigits", decimalDigits);
				col_obj.put("at", i);
				col_obj.put("isDateTime", isDateTime);
				col_obj.put("sqlType", sqlType);
				// Runs before precision and scale are added, so the two puts below replace
				// whatever value it may have left under those keys.
				MetadataUpdater.updateMetadataIfRequired(col_obj);
				col_obj.put("precision", precision);
				col_obj.put("scale", scale);
				boolean isUserInputNeeded = false;
				//mapping precision and scale to targetprecision and targetscale.
				if(dataTypesWithPrecisionScale.contains(String.valueOf(sqlType))) {
					// Precision in 1..38 is kept; anything else, such as 0, takes the default
					// ("38" with the default config) and flags the column.
					if(precision>0 && precision<=38) {
						col_obj.put("targetPrecision", String.valueOf(precision));
					}
					else{
						LOGGER.info("Precision of "+ origColumnName  + " column is "+precision + " hence applying default precision " + defaultPrecision);
						col_obj.put("targetPrecision", String.valueOf(defaultPrecision));
						isUserInputNeeded = true;
					}
					// Scale in 0..38 is kept; a negative scale or one above 38 takes the default
					// ("18" with the default config) and flags the column.
					if(scale>=0 &&scale<=38) {
						col_obj.put("targetScale",String.valueOf(scale));
					}
					else{
						LOGGER.info("Scale of "+ origColumnName  + " column is "+scale + " hence applying default scale " + defaultScale);
						col_obj.put("targetScale",String.valueOf(defaultScale));
						isUserInputNeeded = true;
					}

					// Read back from the JSON, where they were stored as strings, so later rules
					// see the values after defaults were applied.
					int targetPrecision = Integer.parseInt(String.valueOf(col_obj.get("targetPrecision")));
					int targetScale = Integer.parseInt(String.valueOf(col_obj.get("targetScale")));

					// With precision 3 and scale 5, the scale exceeds the precision and 3 is below
					// the default scale of 18, so the target scale becomes "0".
					if(targetScale > targetPrecision && targetPrecision < defaultScale){
						LOGGER.info("Target scale is greater than target precision and precision is less than default scale, hence making target scale as 0");
						col_obj.put("targetScale",String.valueOf("0"));
						isUserInputNeeded = true;
					}

					// Equal values are made to differ by one: precision 10 and scale 10 become
					// precision 11, while 38 and 38 lower the scale to 37 because precision cannot
					// go above 38.
					if(targetPrecision == targetScale){
						if(targetPrecision == 38){
							targetScale = targetScale-1;
							col_obj.put("targetScale",String.valueOf(targetScale));
						}
						else {
							targetPrecision = targetPrecision + 1;
							col_obj.put("targetPrecision", String.valueOf(targetPrecision));
						}
					}
				}
				col_obj.put("isUserInputNeeded", isUserInputNeeded);
				if(isUserInputNeeded){
					// A single flagged column marks the whole table as not crawlable below.
					faultyNumericColumns++;
				}
				if(!StringUtils.isEmpty(dbtype) && dbtype.equalsIgnoreCase("TERADATA")){
					// A column missing from the charset map gets a null charsetCode.
					col_obj = appendCharsetToColObj(col_obj, charsetMap);
				}
				if(isDateTime){
					col_obj.put("dateTimeType",rdbmsMap.getDateTimeType(colType));
				}
				key_list.add(col_obj);
				// The same col_obj instance goes into both arrays, so a later change to a column
				// object, such as a rename by removeColumnNameDuplicates, shows up in key_list and
				// sourceColumnList alike.
				sourceColumnList.add(col_obj);
			}
			if(faultyNumericColumns>0)
			{
				obj.put("isTableCrawlable", false);
			}
			else
			{
				obj.put("isTableCrawlable", true);
			}

			// handle duplicates
			removeColumnNameDuplicates(key_list);
			removeColumnNameDuplicates(sourceColumnList);
			// colInfoList.get(j) matches key_list.get(j) only because key_list still holds just
			// the source columns in result-set order; the audit columns are appended after this
			// loop.
			for (int j = 0; j < key_list.size(); j++) {
				colInfos.put((String) ((JSONObject) key_list.get(j)).get("name"), colInfoList.get(j));
			}

			buildOrigColToCleanedColNameMap(origColNameToCleanedColName,key_list);
			if(!dbtype.equalsIgnoreCase("HIVE") && tableType.equalsIgnoreCase("table") && IngestionConfig.getBooleanFromSource(
					IngestionGlobalParams.getJobObject(), "enable_autofill_fk_relations", false)) {
				if (primaryKeys.size() > 0) {
					for (int i = 0; i < primaryKeys.size(); i++) {
						// A primary key column missing from the map adds a null entry to the
						// natural key.
						naturalKey.add(origColNameToCleanedColName.get(primaryKeys.get(i)));
					}
					LOGGER.info("CRAWLING: auto-filling natural keys for table " + tableName);
				}
				obj.put("natural_key", naturalKey);
			}
			// Add audit columns
			if(!dbtype.equalsIgnoreCase("HIVE")) {
				// The audit columns are appended to key_list only, so "columns" holds source plus
				// audit columns while "source_columns" keeps the source columns alone. Hive tables
				// get no audit columns and are marked "ready" at once.
				key_list = addAdditionalCOlumns(key_list, dbtype);
				obj.put("columns", key_list);
				obj.put("source_columns", sourceColumnList);
			}
			else {
				obj.put("state", "ready");
				obj.put("columns", sourceColumnList);
			}

			Schema schema = null ;
			if(!dbtype.equalsIgnoreCase("HIVE")){
				// Built from the source columns only, with fields keyed by their deduplicated
				// names, and stored under two keys with the same text.
				schema = AvroUtils.getAvroSchema(colInfos, tableToImport);
				obj.put("avro_schema", schema.toString());
                obj.put("serialisedSchema", schema.toString());
			}

			// Searches "columns" for the first numeric natural key; the result is null when the
			// natural key is empty, which is always so for Hive or with autofill off.
			String splitByCol = getSuitableSplitByColumn(obj, naturalKey);
			obj.put("split_by_key", splitByCol);
		}
		catch(Exception e){
			LOGGER.warn("Schema crawl for table " + tableName + " failed because of following."+ ExceptionUtils.getRootCauseMessage(e));
			e.printStackTrace();
			// The message carries the exception text; getTablesAndViews catches this and skips the
			// table.
			throw new IWException("Skipping table " + tableName + e);
		}
		finally {
			// The result set and statement are closed even on failure; the connection stays open
			// for the caller to reuse or recycle.
			if ( rs != null ) {
				rs.close();
				rs = null;
			}
			if ( prepStmt != null ) {
				prepStmt.close();
				prepStmt = null;
			}
			if ( conStmt != null ) {
				conStmt.close();
				conStmt =  null ;
			}
		}

		return obj ;
	}

	/**
	 * Finds the target name for a table. A name already stored for the same original table and
	 * source is reused. Otherwise the Java-identifier form of the name, with non-word runs turned
	 * into "_", is tried; while that is taken, "1" is appended on trial 1 and later trials replace
	 * the last character with the trial number, so "orders" goes to "orders1", then "orders2".
	 * Each recursive call re-cleans the candidate and repeats both lookups.
	 */
	private String modifiedTableName(String origTableName, String modifiedName, int trialNumber) {
        String javaCompilable = ClassWriter.toJavaIdentifier(modifiedName);
        String formattedCandidate = javaCompilable.replaceAll("\\W+","_");
        store metaStore = new store("");
        DBObject queryObj = new BasicDBObject();
        queryObj.put("origTableName", origTableName);
        queryObj.put("source", new ObjectId(sourceId));
        // Matches on the original name and source, so a recrawl of the same table keeps the name
        // it was first given and registers it again in tablesNameMap.
        DBCursor dbCursor = metaStore.find("tables", queryObj);
        if (dbCursor.hasNext()) {
            DBObject tableObj = dbCursor.next();
            if(tableObj.containsField("table")){
                LOGGER.info("table already in mongo : ", (String)tableObj.get("table"));
                formattedCandidate = (String)tableObj.get("table");
                tablesNameMap.put(formattedCandidate, origTableName);
                return formattedCandidate;
            }
        }

        LOGGER.info("formattedCandidate"+trialNumber+" : "+formattedCandidate);

		StringBuilder stringBuilder = new StringBuilder(formattedCandidate);

		DBObject candidateQuery = new BasicDBObject();
        candidateQuery.put("table", formattedCandidate);
        candidateQuery.put("source", new ObjectId(sourceId));
		LOGGER.info("trial number : "+trialNumber);

		try {
			DBCursor candidateCursor = metaStore.find("tables", candidateQuery);
			// A candidate is taken when another stored table of this source already uses it or
			// when this JVM has already issued it through tablesNameMap.
			if (candidateCursor.hasNext() || StringUtils.isNotEmpty(tablesNameMap.get(formattedCandidate))) {
			    if(trialNumber>1) {
                    stringBuilder.replace(formattedCandidate.length() - 1, formattedCandidate.length(), String.valueOf(trialNumber));
                    formattedCandidate = stringBuilder.toString();
                    LOGGER.info("Name sent for checking : " + stringBuilder.toString());
                }else{
			        formattedCandidate = formattedCandidate+trialNumber;
                }
                return modifiedTableName(origTableName, formattedCandidate, trialNumber + 1);
            }
            else {
			    // A candidate that does not start with a letter or underscore gets the "IW_"
			    // prefix, both in the returned name and in the map key.
			    if(formattedCandidate.substring(0,1).matches("[a-zA-Z_]")){
                    tablesNameMap.put(formattedCandidate, origTableName);
					LOGGER.info("final table name is : " + formattedCandidate);
				    return formattedCandidate;
                }else{
                    tablesNameMap.put("IW_"+formattedCandidate, origTableName);
                    LOGGER.info("final table name is : " + formattedCandidate);
                    return "IW_"+formattedCandidate;
                }
            }
		}catch (Exception ex){
			LOGGER.error(ExceptionUtils.getStackTrace(ex));
			throw new RuntimeException("Error while cleaning the name so skipping schema crawl");
		}
	}

	/**
	 * Run after deduplication, so each original name maps to its final cleaned name; if two
	 * entries shared an original name, the later one would win.
	 */
	private void buildOrigColToCleanedColNameMap(Map<String, String> origColNameToCleanedColName,JSONArray key_list) {
		for(int i=0;i< key_list.size();i++)
		{
			JSONObject obj = (JSONObject) key_list.get(i);
			origColNameToCleanedColName.put((String)obj.get("origName"), (String)obj.get("name"));
		}
	}

	/**
	 * Returns the cleaned names of index columns that are not in any unique index, plus the
	 * largest CARDINALITY reported; both getIndexInfo calls ask for approximate values. Errors are
	 * logged and whatever was gathered so far is returned.
	 */
	private JSONObject getIndexes(String userSelectedSchema,
			DatabaseMetaData dbmd, String tableName) throws SQLException {
		JSONObject indexObj = new JSONObject();
		long cardinality = 0;
		JSONArray keys = new JSONArray();
		JSONArray uniqueKeys = new JSONArray();
		ResultSet tableres = null;
		ResultSet tableUniqueIndexRes = null;
		try {
			tableUniqueIndexRes = dbmd.getIndexInfo(null, userSelectedSchema, tableName, true, true);
			while(tableUniqueIndexRes.next()){
				String column = tableUniqueIndexRes.getString("COLUMN_NAME");
				if(column!=null && !keys.contains(column)){
					uniqueKeys.add(IWUtil.removeNonAlplaNumericCharsAndKeyWords(column));
				}
			}
			tableUniqueIndexRes.close();
			tableres = dbmd.getIndexInfo(null, userSelectedSchema, tableName, false, true);
			while(tableres.next()){
				String column = tableres.getString("COLUMN_NAME");
				String type = tableres.getString("TYPE");
				if(!type.equalsIgnoreCase("tableindexstatistic")) {
					// Only rows whose TYPE text is not "tableindexstatistic" count toward the
					// maximum, which starts at 0.
					cardinality = Math.max(cardinality, tableres.getLong("CARDINALITY"));
				}
				if(column!=null && !keys.contains(column)){
					keys.add(IWUtil.removeNonAlplaNumericCharsAndKeyWords(column));
				}
			}
			tableres.close();
		}
		catch(Exception e){
			LOGGER.error("Generating the table JSON for " + tableName + "failed because of the following: "+ e);
			e.printStackTrace();
		}
		finally{
			if(tableres != null){
				tableres.close();
			}
			if(tableUniqueIndexRes != null){
				tableUniqueIndexRes.close();
			}
		}
		// get index list which are not unique
		keys.removeAll(uniqueKeys);
		indexObj.put("index_keys",keys);
		indexObj.put("cardinality",cardinality);
		return indexObj;
	}

	/*
	 * Picks the first numeric natural key column
	 */
	private String getSuitableSplitByColumn(JSONObject obj,JSONArray naturalKey) {
		  // Natural key entries are checked in order, and the first numeric match wins.
		  String splitBy = null;
		  for(int i=0;i<naturalKey.size();i++)
		  {
			  String columnName = (String)naturalKey.get(i);
			  if(isNumericColumn(columnName,obj))
			  {
				  splitBy = columnName;
				  break;
			  }
		  }
		  return splitBy;
	}

	/**
	 * Matches the given name against the cleaned name ignoring case. BIGINT, SMALLINT, INTEGER, NUMERIC,
	 * DECIMAL, REAL and DOUBLE count as numeric, and "sqlType" must be stored as an Integer.
	 */
	private boolean isNumericColumn(String columnName, JSONObject obj)
	{
		boolean isNumericColumn = false;
		// "columns" for non-Hive tables already holds the audit columns, whose sqlType values are
		// also stored as Integers.
		JSONArray colArray = (JSONArray)obj.get("columns");
		for(int i=0;i<colArray.size();i++)
		{
			JSONObject jsonObj = (JSONObject)colArray.get(i);
			String colName = (String)jsonObj.get("name");
			int sqlType =  (Integer)jsonObj.get("sqlType");
			if(colName.equalsIgnoreCase(columnName) && (sqlType==Types.BIGINT || sqlType==Types.SMALLINT || sqlType==Types.NUMERIC || sqlType==Types.DECIMAL ||
					sqlType==Types.REAL || sqlType==Types.DOUBLE || sqlType==Types.INTEGER ))
			{
				isNumericColumn = true;
				break;
			}
		}
		return isNumericColumn;
	}
	
	/**
	 * Turns an unsigned INTEGER into BIGINT, since an unsigned 32-bit column can hold values up to
	 * 4294967295, beyond Java's int range; signed integers and all other types pass through.
	 */
	int remapSQLTypeForSqoopConsistency(int sqlType, boolean isSigned) {
        /*
         * Changing sqlType to long, if value is too big to fit int
         * Need to do this to match with sqoop.
         */
         if( sqlType == Types.INTEGER && !isSigned) {
        	 sqlType = Types.BIGINT;
        	 }
		return sqlType;
	}

	/**
	 * Mutates the given object and returns that same instance.
	 */
	private JSONObject appendCharsetToColObj(JSONObject col_obj, Map<String, Integer> charsetMap){
		String origName = (String) col_obj.get("origName");
		col_obj.put("charsetCode", charsetMap.get(origName));
		return col_obj;
	}

	/**
	 * Only DATE, TIME and TIMESTAMP count; TIME_WITH_TIMEZONE and similar codes do not.
	 */
	private Boolean isDateTime(int sqlType){
		return (sqlType==Types.DATE || sqlType==Types.TIME || sqlType==Types.TIMESTAMP );
	}

	//Appends the audit columns
	public JSONArray addAdditionalCOlumns(JSONArray key_list,String dbType) {
		// Appends the audit columns to key_list in place and returns the same array. Every source
		// gets ZIW_ROW_ID plus eleven date, time and flag columns, and Oracle, SybaseIQ and SQL
		// Server get one extra column each. Numbering continues after the source columns: with 5
		// Oracle columns, ZIW_ROW_ID is at 6, ZIW_SCN at 7 and ZIW_STATUS_FLAG at 18.
		boolean mapOracleDateToTimestamp = IngestionConfig.getBooleanFromSource(
				IngestionGlobalParams.getJobObject(), "MAP_ORACLE_DATE_TO_TIMESTAMP", false);
		int ordinalPosition = key_list.size();
		// The date audit columns use this value as both type and dateTimeType: "datetime" for jTDS
		// SQL Server sources, "date" otherwise.
		String dateFormat = "date";
		if(isSqlServerJTDS(dbType)){
			dateFormat = "datetime";
		}

		// Adding ROW_ID
		JSONObject IW_ROW_col_obj = new JSONObject();
		IW_ROW_col_obj.put("name", "ZIW_ROW_ID");
		IW_ROW_col_obj.put("origName", "ZIW_ROW_ID");
		IW_ROW_col_obj.put("role", "o");
		IW_ROW_col_obj.put("type", "Varchar");
		IW_ROW_col_obj.put("size", 10);
		IW_ROW_col_obj.put("javaType", "String");
		IW_ROW_col_obj.put("isDateTime", false);
		IW_ROW_col_obj.put("isAuditColumn", true);
		// Pre-increment keeps "at" 1-based and consecutive after the last source column.
		IW_ROW_col_obj.put("at", ++ordinalPosition);
		IW_ROW_col_obj.put("sqlType", Types.VARCHAR);
		IW_ROW_col_obj.put("targetSqlType", Types.VARCHAR);
		IW_ROW_col_obj.put("precision", 0);
		IW_ROW_col_obj.put("scale", 0);
		key_list.add(IW_ROW_col_obj);

		// For oracle sources
		if (dbType.equalsIgnoreCase("ORACLE")) {
			JSONObject IW_SCN = new JSONObject();
			IW_SCN.put("name", "ZIW_SCN");
			IW_SCN.put("origName", "ZIW_SCN");
			IW_SCN.put("role", "o");
			IW_SCN.put("type", "DECIMAL");
			IW_SCN.put("javaType", "DECIMAL");
			IW_SCN.put("size", Integer.MAX_VALUE);
			IW_SCN.put("isDateTime", false);
			IW_SCN.put("isAuditColumn", true);
			IW_SCN.put("at", ++ordinalPosition);
			IW_SCN.put("sqlType", Types.DECIMAL);
			IW_SCN.put("targetSqlType", Types.DECIMAL);
			IW_SCN.put("precision", 38);
			IW_SCN.put("scale", 18);
			key_list.add(IW_SCN);
		}

		if (dbType.equalsIgnoreCase("SybaseIQ")) {
			JSONObject IW_OFFSET = new JSONObject();
			IW_OFFSET.put("name", "ZIW_OFFSET");
			IW_OFFSET.put("origName", "ZIW_OFFSET");
			IW_OFFSET.put("role", "o");
			IW_OFFSET.put("type", "BIGINT");
			IW_OFFSET.put("javaType", "BIGINT");
			IW_OFFSET.put("size", Integer.MAX_VALUE);
			IW_OFFSET.put("isDateTime", false);
			IW_OFFSET.put("isAuditColumn", true);
			IW_OFFSET.put("at", ++ordinalPosition);
			IW_OFFSET.put("sqlType", Types.BIGINT);
			IW_OFFSET.put("targetSqlType", Types.BIGINT);
			IW_OFFSET.put("precision", 38);
			IW_OFFSET.put("scale", 18);
			key_list.add(IW_OFFSET);
		}

        if (dbType.equalsIgnoreCase("SQL Server")) {
            JSONObject IW_SEQVAL = new JSONObject();
            IW_SEQVAL.put("name", "ZIW_SEQVAL");
            IW_SEQVAL.put("origName", "ZIW_SEQVAL");
            IW_SEQVAL.put("role", "o");
            IW_SEQVAL.put("type", "BIGINT");
            IW_SEQVAL.put("javaType", "BIGINT");
            IW_SEQVAL.put("size", Integer.MAX_VALUE);
            IW_SEQVAL.put("isDateTime", false);
            IW_SEQVAL.put("isAuditColumn", true);
            IW_SEQVAL.put("at", ++ordinalPosition);
            IW_SEQVAL.put("sqlType", Types.BIGINT);
            IW_SEQVAL.put("targetSqlType", Types.BIGINT);
            IW_SEQVAL.put("precision", 38);
            IW_SEQVAL.put("scale", 0);
            key_list.add(IW_SEQVAL);
        }

		//Adding date when record was created in source
		JSONObject IW_START_DATE_col_obj = new JSONObject();
		IW_START_DATE_col_obj.put("name", "ZIW_SOURCE_START_DATE");
		IW_START_DATE_col_obj.put("origName", "ZIW_SOURCE_START_DATE");
		IW_START_DATE_col_obj.put("role", "o");
		IW_START_DATE_col_obj.put("type", dateFormat);
		IW_START_DATE_col_obj.put("size", 10);
		IW_START_DATE_col_obj.put("javaType", "String");
		IW_START_DATE_col_obj.put("isDateTime", true);
		IW_START_DATE_col_obj.put("dateTimeType",dateFormat);
		IW_START_DATE_col_obj.put("isAuditColumn", true);
		IW_START_DATE_col_obj.put("at", ++ordinalPosition);
		// Date audit columns take Types.TIMESTAMP for Oracle with
		// MAP_ORACLE_DATE_TO_TIMESTAMP and for jTDS, and Types.DATE otherwise; the same rule
		// repeats for the other date columns.
		if(dbType.equalsIgnoreCase("ORACLE") && mapOracleDateToTimestamp){
			IW_START_DATE_col_obj.put("sqlType", Types.TIMESTAMP);
		}
		else if (isSqlServerJTDS(dbType)){
			IW_START_DATE_col_obj.put("sqlType", Types.TIMESTAMP);
		}
		else {
			IW_START_DATE_col_obj.put("sqlType", Types.DATE);
		}
		// targetSqlType copies whichever sqlType the rule above picked, so source and target types
		// stay the same for this column.
		IW_START_DATE_col_obj.put("targetSqlType", IW_START_DATE_col_obj.get("sqlType"));
		MetadataUpdater.updateMetadataIfRequired(IW_START_DATE_col_obj);
		IW_START_DATE_col_obj.put("precision", 0);
		IW_START_DATE_col_obj.put("scale", 0);
		key_list.add(IW_START_DATE_col_obj);

		//Adding time stamp when record was created in source
		JSONObject IW_START_TIME_STAMP_col_obj = new JSONObject();
		IW_START_TIME_STAMP_col_obj.put("name", "ZIW_SOURCE_START_TIMESTAMP");
		IW_START_TIME_STAMP_col_obj.put("origName", "ZIW_SOURCE_START_TIMESTAMP");
		IW_START_TIME_STAMP_col_obj.put("role", "o");
		IW_START_TIME_STAMP_col_obj.put("type", "Timestamp");
		IW_START_TIME_STAMP_col_obj.put("size", 10);
		IW_START_TIME_STAMP_col_obj.put("javaType", "String");
		IW_START_TIME_STAMP_col_obj.put("isDateTime", true);
		IW_START_TIME_STAMP_col_obj.put("dateTimeType", "DateTime");
		IW_START_TIME_STAMP_col_obj.put("isAuditColumn", true);
		IW_START_TIME_STAMP_col_obj.put("at", ++ordinalPosition);
		IW_START_TIME_STAMP_col_obj.put("sqlType", Types.TIMESTAMP);
		IW_START_TIME_STAMP_col_obj.put("targetSqlType", Types.TIMESTAMP);
		IW_START_TIME_STAMP_col_obj.put("precision", 0);
		IW_START_TIME_STAMP_col_obj.put("scale", 0);
		key_list.add(IW_START_TIME_STAMP_col_obj);

		// adding load timestamp to target
		JSONObject IW_LOAD_TIME_STAMP_col_obj = new JSONObject();
		IW_LOAD_TIME_STAMP_col_obj.put("name", "ZIW_TARGET_START_TIMESTAMP");
		IW_LOAD_TIME_STAMP_col_obj.put("origName", "ZIW_TARGET_START_TIMESTAMP");
		IW_LOAD_TIME_STAMP_col_obj.put("role", "o");
		IW_LOAD_TIME_STAMP_col_obj.put("type", "Timestamp");
		IW_LOAD_TIME_STAMP_col_obj.put("size", 10);
		IW_LOAD_TIME_STAMP_col_obj.put("javaType", "String");
		IW_LOAD_TIME_STAMP_col_obj.put("isDateTime", true);
		IW_LOAD_TIME_STAMP_col_obj.put("isAuditColumn", true);
		IW_LOAD_TIME_STAMP_col_obj.put("dateTimeType", "DateTime");
		IW_LOAD_TIME_STAMP_col_obj.put("at", ++ordinalPosition);
		IW_LOAD_TIME_STAMP_col_obj.put("sqlType", Types.TIMESTAMP);
		IW_LOAD_TIME_STAMP_col_obj.put("targetSqlType", Types.TIMESTAMP);
		IW_LOAD_TIME_STAMP_col_obj.put("precision", 0);
		IW_LOAD_TIME_STAMP_col_obj.put("scale", 0);
		key_list.add(IW_LOAD_TIME_STAMP_col_obj);

		//adding load date to target
		JSONObject IW_LOAD_DATE_col_obj = new JSONObject();
		IW_LOAD_DATE_col_obj.put("name", "ZIW_TARGET_START_DATE");
		IW_LOAD_DATE_col_obj.put("origName", "ZIW_TARGET_START_DATE");
		IW_LOAD_DATE_col_obj.put("role", "o");
		IW_LOAD_DATE_col_obj.put("type", dateFormat);
		IW_LOAD_DATE_col_obj.put("javaType", "String");
		IW_LOAD_DATE_col_obj.put("size", 10);
		IW_LOAD_DATE_col_obj.put("isDateTime", true);
		IW_LOAD_DATE_col_obj.put("isAuditColumn", true);
		IW_LOAD_DATE_col_obj.put("dateTimeType", dateFormat);
		IW_LOAD_DATE_col_obj.put("at", ++ordinalPosition);
		if(dbType.equalsIgnoreCase("ORACLE") && mapOracleDateToTimestamp){
			IW_LOAD_DATE_col_obj.put("sqlType", Types.TIMESTAMP);
		}
		else if(isSqlServerJTDS(dbType)){
			IW_LOAD_DATE_col_obj.put("sqlType", Types.TIMESTAMP);
		}
		else{
			IW_LOAD_DATE_col_obj.put("sqlType", Types.DATE);
		}
		IW_LOAD_DATE_col_obj.put("targetSqlType", IW_LOAD_DATE_col_obj.get("sqlType"));
		IW_LOAD_DATE_col_obj.put("precision", 0);
		IW_LOAD_DATE_col_obj.put("scale", 0);
		MetadataUpdater.updateMetadataIfRequired(IW_LOAD_DATE_col_obj);
		key_list.add(IW_LOAD_DATE_col_obj);

		//adding end date to source
		JSONObject IW_END_DATE_col_obj = new JSONObject();
		IW_END_DATE_col_obj.put("name", "ZIW_SOURCE_END_DATE");
		IW_END_DATE_col_obj.put("origName", "ZIW_SOURCE_END_DATE");
		IW_END_DATE_col_obj.put("role", "o");
		IW_END_DATE_col_obj.put("type", dateFormat);
		IW_END_DATE_col_obj.put("javaType", "String");
		IW_END_DATE_col_obj.put("size", 10);
		IW_END_DATE_col_obj.put("isDateTime", true);
		IW_END_DATE_col_obj.put("isAuditColumn", true);
		IW_END_DATE_col_obj.put("dateTimeType", dateFormat);
		IW_END_DATE_col_obj.put("at", ++ordinalPosition);
		if(dbType.equalsIgnoreCase("ORACLE") && mapOracleDateToTimestamp) {
			IW_END_DATE_col_obj.put("sqlType",  Types.TIMESTAMP);
		}
		else if(isSqlServerJTDS(dbType)){
			IW_END_DATE_col_obj.put("sqlType", Types.TIMESTAMP);
		}
			else {
				IW_END_DATE_col_obj.put("sqlType", Types.DATE);
			}
			IW_END_DATE_col_obj.put("targetSqlType", IW_END_DATE_col_obj.get("sqlType"));
			IW_END_DATE_col_obj.put("precision", 0);
			IW_END_DATE_col_obj.put("scale", 0);
			MetadataUpdater.updateMetadataIfRequired(IW_END_DATE_col_obj);
			key_list.add(IW_END_DATE_col_obj);

			//adding end time stamp to source
			JSONObject IW_END_TIME_STAMP_col_obj = new JSONObject();
			IW_END_TIME_STAMP_col_obj.put("name", "ZIW_SOURCE_END_TIMESTAMP");
			IW_END_TIME_STAMP_col_obj.put("origName", "ZIW_SOURCE_END_TIMESTAMP");
			IW_END_TIME_STAMP_col_obj.put("role", "o");
			IW_END_TIME_STAMP_col_obj.put("type", "Timestamp");
			IW_END_TIME_STAMP_col_obj.put("javaType", "String");
			IW_END_TIME_STAMP_col_obj.put("size", 10);
			IW_END_TIME_STAMP_col_obj.put("isDateTime", true);
			IW_END_TIME_STAMP_col_obj.put("isAuditColumn", true);
			IW_END_TIME_STAMP_col_obj.put("dateTimeType", "DateTime");
			IW_END_TIME_STAMP_col_obj.put("at", ++ordinalPosition);
			IW_END_TIME_STAMP_col_obj.put("sqlType", Types.TIMESTAMP);
			IW_END_TIME_STAMP_col_obj.put("targetSqlType", Types.TIMESTAMP);
			IW_END_TIME_STAMP_col_obj.put("precision", 0);
			IW_END_TIME_STAMP_col_obj.put("scale", 0);
			key_list.add(IW_END_TIME_STAMP_col_obj);

			//adding target end date of the record
			JSONObject IW_TARGET_END_DATE_col_obj = new JSONObject();
			IW_TARGET_END_DATE_col_obj.put("name", "ZIW_TARGET_END_DATE");
			IW_TARGET_END_DATE_col_obj.put("origName", "ZIW_TARGET_END_DATE");
			IW_TARGET_END_DATE_col_obj.put("role", "o");
			IW_TARGET_END_DATE_col_obj.put("type", dateFormat);
			IW_TARGET_END_DATE_col_obj.put("javaType", "String");
			IW_TARGET_END_DATE_col_obj.put("size", 10);
			IW_TARGET_END_DATE_col_obj.put("isDateTime", true);
			IW_TARGET_END_DATE_col_obj.put("isAuditColumn", true);
			IW_TARGET_END_DATE_col_obj.put("dateTimeType", dateFormat);
			IW_TARGET_END_DATE_col_obj.put("at", ++ordinalPosition);
			if(dbType.equalsIgnoreCase("ORACLE") && mapOracleDateToTimestamp) {
				IW_TARGET_END_DATE_col_obj.put("sqlType",  Types.TIMESTAMP);
			}
			else if(isSqlServerJTDS(dbType)){
				IW_TARGET_END_DATE_col_obj.put("sqlType", Types.TIMESTAMP);
			}else {
				IW_TARGET_END_DATE_col_obj.put("sqlType", Types.DATE);
			}
			IW_TARGET_END_DATE_col_obj.put("targetSqlType", IW_TARGET_END_DATE_col_obj.get("sqlType"));
			IW_TARGET_END_DATE_col_obj.put("precision", 0);
			IW_TARGET_END_DATE_col_obj.put("scale", 0);
			MetadataUpdater.updateMetadataIfRequired(IW_TARGET_END_DATE_col_obj);
			key_list.add(IW_TARGET_END_DATE_col_obj);

			//adding target end time stamp of the record
			JSONObject IW_TARGET_END_TIME_STAMP_col_obj = new JSONObject();
			IW_TARGET_END_TIME_STAMP_col_obj.put("name", "ZIW_TARGET_END_TIMESTAMP");
			IW_TARGET_END_TIME_STAMP_col_obj.put("origName", "ZIW_TARGET_END_TIMESTAMP");
			IW_TARGET_END_TIME_STAMP_col_obj.put("role", "o");
			IW_TARGET_END_TIME_STAMP_col_obj.put("type", "Timestamp");
			IW_TARGET_END_TIME_STAMP_col_obj.put("javaType", "String");
			IW_TARGET_END_TIME_STAMP_col_obj.put("size", 10);
			IW_TARGET_END_TIME_STAMP_col_obj.put("isDateTime", true);
			IW_TARGET_END_TIME_STAMP_col_obj.put("isAuditColumn", true);
			IW_TARGET_END_TIME_STAMP_col_obj.put("dateTimeType", "DateTime");
			IW_TARGET_END_TIME_STAMP_col_obj.put("at", ++ordinalPosition);
			IW_TARGET_END_TIME_STAMP_col_obj.put("sqlType", Types.TIMESTAMP);
			IW_TARGET_END_TIME_STAMP_col_obj.put("targetSqlType", Types.TIMESTAMP);
			IW_TARGET_END_TIME_STAMP_col_obj.put("precision", 0);
			IW_TARGET_END_TIME_STAMP_col_obj.put("scale", 0);
			key_list.add(IW_TARGET_END_TIME_STAMP_col_obj);

			//adding active/inactive flag
			JSONObject IW_ACTIVE_col_obj = new JSONObject();
			IW_ACTIVE_col_obj.put("name", "ZIW_ACTIVE");
			IW_ACTIVE_col_obj.put("origName", "ZIW_ACTIVE");
			IW_ACTIVE_col_obj.put("role", "o");
			IW_ACTIVE_col_obj.put("type", "Varchar");
			IW_ACTIVE_col_obj.put("javaType", "String");
			IW_ACTIVE_col_obj.put("size", 10);
			IW_ACTIVE_col_obj.put("isDateTime", false);
			IW_ACTIVE_col_obj.put("isAuditColumn", true);
			IW_ACTIVE_col_obj.put("at", ++ordinalPosition);
			IW_ACTIVE_col_obj.put("sqlType", Types.VARCHAR);
			IW_ACTIVE_col_obj.put("targetSqlType", Types.VARCHAR);
			IW_ACTIVE_col_obj.put("precision", 0);
			IW_ACTIVE_col_obj.put("scale", 0);
			key_list.add(IW_ACTIVE_col_obj);

			//adding delete flag
			JSONObject IW_DELETE_col_obj = new JSONObject();
			IW_DELETE_col_obj.put("name", "ZIW_IS_DELETED");
			IW_DELETE_col_obj.put("origName", "ZIW_IS_DELETED");
			IW_DELETE_col_obj.put("role", "o");
			IW_DELETE_col_obj.put("type", "Varchar");
			IW_DELETE_col_obj.put("javaType", "String");
			IW_DELETE_col_obj.put("size", 10);
			IW_DELETE_col_obj.put("isDateTime", false);
			IW_DELETE_col_obj.put("isAuditColumn", true);
			IW_DELETE_col_obj.put("at", ++ordinalPosition);
			IW_DELETE_col_obj.put("sqlType", Types.VARCHAR);
			IW_DELETE_col_obj.put("targetSqlType", Types.VARCHAR);
			IW_DELETE_col_obj.put("precision", 0);
			IW_DELETE_col_obj.put("scale", 0);
			key_list.add(IW_DELETE_col_obj);

			//adding operation flag
			JSONObject IW_OPERATION_col_obj = new JSONObject();
			IW_OPERATION_col_obj.put("name", "ZIW_STATUS_FLAG");
			IW_OPERATION_col_obj.put("origName", "ZIW_STATUS_FLAG");
			IW_OPERATION_col_obj.put("role", "o");
			IW_OPERATION_col_obj.put("type", "Varchar");
			IW_OPERATION_col_obj.put("javaType", "String");
			IW_OPERATION_col_obj.put("size", 10);
			IW_OPERATION_col_obj.put("isDateTime", false);
			IW_OPERATION_col_obj.put("isAuditColumn", true);
			IW_OPERATION_col_obj.put("at", ++ordinalPosition);
			IW_OPERATION_col_obj.put("sqlType", Types.VARCHAR);
			IW_OPERATION_col_obj.put("targetSqlType", Types.VARCHAR);
			IW_OPERATION_col_obj.put("precision", 0);
			IW_OPERATION_col_obj.put("scale", 0);

            key_list.add(IW_OPERATION_col_obj);

		return key_list ;
	}

	/**
	 * Lists foreign key relations in both directions: imported keys (this table's columns that
	 * refer to others) and exported keys (other tables' columns that refer to this one). Each row
	 * becomes one entry keyed by the cleaned foreign key column, holding a single relation with
	 * the cleaned table and column names.
	 */
	public JSONArray getRelations(String userSelectedSchema,
			DatabaseMetaData dbmd, String tableName) throws SQLException {
		ArrayList<String> keys = new ArrayList<>();
		JSONArray fk_list = new JSONArray();
		ResultSet tableres = null ;
		try {
			 tableres = dbmd.getImportedKeys(null,userSelectedSchema,tableName);
			 while(tableres.next())
			 {        
				String pkColumn = IWUtil.removeNonAlplaNumericChars(tableres.getString("PKCOLUMN_NAME"));
				String pkTable = IWUtil.removeNonAlplaNumericChars(tableres.getString("PKTABLE_NAME"));
				String fkColumn = IWUtil.removeNonAlplaNumericChars(tableres.getString("FKCOLUMN_NAME"));
				String fkTable = IWUtil.removeNonAlplaNumericChars(tableres.getString("FKTABLE_NAME"));
				JSONObject fk_obj = new JSONObject() ;
				JSONArray fk_obj_rel_list = new JSONArray();
				JSONObject rel_obj = new JSONObject();
				fk_obj.put("key", fkColumn);
				// Both ends are prefixed with the crawled schema, whatever schema the driver
				// reports for the other table.
				rel_obj.put("t", userSelectedSchema + "." + pkTable);
				rel_obj.put("by", userSelectedSchema + "." + pkTable + "." +  pkColumn);
				rel_obj.put("at",0);
				rel_obj.put("ft", userSelectedSchema + "." + fkTable);
				rel_obj.put("f_by", userSelectedSchema + "." + fkTable + "." +  fkColumn);
				rel_obj.put("f_at", 0);
				fk_obj_rel_list.add(rel_obj);
				fk_obj.put("relations",fk_obj_rel_list);
				fk_list.add(fk_obj);
				
			 }
			tableres.close();
		} catch (Exception e) {
			LOGGER.warn("Failed to get relations for table " + tableName+ ": " + ExceptionUtils.getRootCauseMessage(e));
			// A failure in either lookup returns null, and generateTableJSON then leaves "fk" out
			// of the table JSON.
			return null;
		}finally
		{
			if(tableres != null){
				tableres.close();
			}
		}
		try {
			 tableres = dbmd.getExportedKeys(null,userSelectedSchema,tableName);
			 while(tableres.next())
			 {        
				String pkColumn = IWUtil.removeNonAlplaNumericChars(tableres.getString("PKCOLUMN_NAME"));
				String pkTable = IWUtil.removeNonAlplaNumericChars(tableres.getString("PKTABLE_NAME"));
				String fkColumn = IWUtil.removeNonAlplaNumericChars(tableres.getString("FKCOLUMN_NAME"));
				String fkTable = IWUtil.removeNonAlplaNumericChars(tableres.getString("FKTABLE_NAME"));
				JSONObject fk_obj = new JSONObject() ;
				JSONArray fk_obj_rel_list = new JSONArray();
				JSONObject rel_obj = new JSONObject();
				fk_obj.put("key", fkColumn);
				rel_obj.put("t", userSelectedSchema + "." + pkTable);
				rel_obj.put("by", userSelectedSchema + "." + pkTable + "." +  pkColumn);
				rel_obj.put("at",0);
				rel_obj.put("ft", userSelectedSchema + "." + fkTable);
				rel_obj.put("f_by", userSelectedSchema + "." + fkTable + "." +  fkColumn);
				rel_obj.put("f_at", 0);
				fk_obj_rel_list.add(rel_obj);
				fk_obj.put("relations",fk_obj_rel_list);
				fk_list.add(fk_obj);
			 }
			tableres.close();
		} catch (Exception e) {
			LOGGER.warn("Failed to get relations for table " + tableName+ "\n"+e);
			return null;
		}finally
		{
			if(tableres != null){
				tableres.close();
			}
		}
		return fk_list ;
	
	}

	/**
	 * Returns the primary key columns under their original names, since generateTableJSON compares
	 * them with result-set names; a failure returns whatever was collected before it.
	 */
	public ArrayList<String> getTablePrimaryKeyList(String userSelectedSchema,
			DatabaseMetaData dbmd, String tableName) throws SQLException {
		ArrayList<String> keys = new ArrayList<>();
		ResultSet tableres = null ;
		try {
			 tableres = dbmd.getPrimaryKeys(null,userSelectedSchema,tableName);
			 while(tableres.next())
			 {         
				 String columnName = tableres.getString("COLUMN_NAME");
				 keys.add(columnName);
			 }
			tableres.close();
		} catch (Exception e) {
			LOGGER.warn("Failed to retrieve primary keys for table " + tableName+ "\n"+e);
			return keys;
		}finally
		{
			if(tableres != null){
				tableres.close();
			}
		}
		return keys ;
	}
	
	/**
	 * Returns the original names of this table's foreign key columns; a column that is part of
	 * several keys appears once per key.
	 */
	public ArrayList<String> getTableForeignKeyList(String userSelectedSchema,
			DatabaseMetaData dbmd, String tableName) throws SQLException {
		ArrayList<String> keys = new ArrayList<>();
		ResultSet tableres = null ;
		try {
			 tableres = dbmd.getImportedKeys(null,userSelectedSchema,tableName);
			 while(tableres.next())
			 {         
				 String columnName = tableres.getString("FKCOLUMN_NAME");
				 keys.add(columnName);
			 }
			tableres.close();
		} catch (Exception e) {
			LOGGER.warn("Failed to retrieve foreign keys for table " + tableName+ "\n"+e);
			return keys;
		}finally
		{
			if(tableres != null){
				tableres.close();
			}
		}
		return keys ;
	}

	public JSONObject getViews(String userSelectedSchema,
			DatabaseMetaData dbmd, JSONObject result) {
		return null;
	}

	/**
	 * Runs count(*) on the table and writes rowCount and hasRowCount into its stored document,
	 * matched by _id. Backticks quote the names for MySQL, MariaDB and Hive, double quotes for
	 * every other source. A failure is logged and the method returns without updating anything.
	 */
	public void getRowCount(Connection conn, String dbType, String schemaName, String tableName, String type, ObjectId tableObjId) throws SQLException {
		String rowCountQuery = null ;
		if(dbType.equalsIgnoreCase("MYSQL") || dbType.equalsIgnoreCase("MARIADB") || dbType.equalsIgnoreCase("hive")){
			 rowCountQuery = "select count(*) as numOfRows from " + quoteIdentifier(schemaName, "`") + "." + quoteIdentifier(tableName, "`") ;
		}
		else {
			 rowCountQuery = "select count(*) as numOfRows from " + quoteIdentifier(schemaName, "\"") + "." + quoteIdentifier(tableName, "\"") ;
		}
		LOGGER.info("Crawler" + IWUtil.formatLogMessage("RowCount Query on database : " + rowCountQuery, tableObjId.toHexString(), "tables"));
		LOGGER.info("Crawler:" + IWUtil.formatLogMessage("Getting row count for the table {} ", tableObjId.toHexString(), "tables"));

		ResultSet rowCount = null;
		Statement getRowCountStatement = null;
		store metadatastore = new store("");

		try{
			getRowCountStatement = conn.createStatement() ;
			rowCount = getRowCountStatement.executeQuery(rowCountQuery);
			while(rowCount.next()){
				long numOfRows = rowCount.getLong("numOfRows");
				// count(*) yields a single row, so the document is fetched and updated once.
				DBObject tableObj = store.getObjectById("tables", tableObjId);
				tableObj.put("rowCount", numOfRows);
				tableObj.put("hasRowCount", true);
				DBObject query = new BasicDBObject();
				query.put("_id", tableObjId);
				metadatastore.update("tables",tableObj,query);
			}
		}
		catch(Exception e){
			LOGGER.warn("Getting sample data for table " + tableName + " failed because of following: "
					+ ExceptionUtils.getRootCauseMessage(e), e);
			return ;
		}
		finally {
			if (rowCount != null) {
				rowCount.close();
			}
			if (getRowCountStatement != null) {
				getRowCountStatement.close();
			}
		}

	}


	/**
	 * Returns one column value as text for sample data. A CLOB yields its full content, or the
	 * literal "null" when the value is null; a BLOB yields the string form of the Blob object,
	 * which is also "null" for a null value; every other type uses getString.
	 */
	public String getResultsetValue(ResultSet resultSet,String orig_col_name, String col_type) throws SQLException{
		if(col_type.equalsIgnoreCase("clob")){
			Clob clobcol= resultSet.getClob(orig_col_name);
			if(clobcol==null){
				return "null";
			}
			else{
				// The length is cast to int, so the substring call reads the whole CLOB from
				// position 1.
				return clobcol.getSubString(1, (int)clobcol.length());
			}
		}
		else if(col_type.equalsIgnoreCase("blob")){
			Blob blobcol= resultSet.getBlob(orig_col_name);
			return blobcol+"";
		}
		else{
			return resultSet.getString(orig_col_name);
		}
	}

	/**
	 * Reads up to numRowsSampleData rows with a dialect-specific query that puts fixed values
	 * under the ZIW_ audit column names ahead of t.*, then replaces the table's stored sample rows
	 * and refreshes categorical info on its columns. Oracle and Netezza share one branch that
	 * limits rows with ROWNUM; an unknown type throws AssertionError before any query runs.
	 */
	public void getSampleData(Connection conn, String dbType,
			String schemaName, String tableName, String type, ObjectId tableObjId) throws SQLException {

        String userID = "";
		store metadatastore = new store(userID);
		ResultSet sampleData = null ;
		Statement getSampleDataStatement = null;
        // Comes from the global config, default 100, and sets each dialect's TOP, LIMIT, FETCH
        // FIRST or ROWNUM bound.
        int numRowsSampleData = IWConf.getConfig().getInt("numRowsSampleData",100);
		String smapleDataQuery = null ;
		LOGGER.info("Generating sample data for tableName: " + tableName);
		if(!dbType.equalsIgnoreCase("ORACLE") && !dbType.equalsIgnoreCase("Netezza")){

			// SAP Hana, Vertica and Redshift share the TOP N form with cast-based audit values.
			if(dbType.equalsIgnoreCase("SAP Hana") || dbType.equalsIgnoreCase("VERTICA") || dbType.equalsIgnoreCase("REDSHIFT") ){
				smapleDataQuery = "SELECT TOP " + numRowsSampleData;
				smapleDataQuery += " 'null' as " + "ZIW_ROW_ID"
						+ ",cast(current_timestamp as date) as " + "ZIW_SOURCE_START_DATE" +","
						+ "CAST(current_timestamp as datetime) as " + "ZIW_SOURCE_START_TIMESTAMP"+","
						+ "CAST(current_timestamp as datetime) as " + "ZIW_TARGET_START_TIMESTAMP"+","
						+ "cast(current_timestamp as date) as " + "ZIW_TARGET_START_DATE" +","
						+ "cast('" + IWConstants.END_DATE_STRING + "' as date) as " + "ZIW_SOURCE_END_DATE" + ","
						+ "cast('" + IWConstants.END_TIMESTAMP_STRING + "' as datetime) as " + "ZIW_SOURCE_END_TIMESTAMP" + ","
						+ "cast('" + IWConstants.END_DATE_STRING + "' as date) as " + "ZIW_TARGET_END_DATE" + ","
						+ "cast('" + IWConstants.END_TIMESTAMP_STRING + "' as datetime) as " + "ZIW_TARGET_END_TIMESTAMP" +  ","
						+ "'true' as " + "ZIW_ACTIVE" + "," +  "'false' as " + "ZIW_IS_DELETED" +"," + "'I' as " + "ZIW_STATUS_FLAG"
						+ ",t.* from " + quoteIdentifier(schemaName, "\"") + "." + quoteIdentifier(tableName, "\"") + " t" ;
			}

			else if(dbType.equalsIgnoreCase("BIGQUERY")) {
				smapleDataQuery = "Select 'null' as " + "ZIW_ROW_ID" + ","
						+ "FORMAT_DATE('%F',CURRENT_DATE())" +" as " + "ZIW_SOURCE_START_DATE" + ","
						+ "FORMAT_TIMESTAMP('%F %X',CURRENT_TIMESTAMP())" + " as " + "ZIW_SOURCE_START_TIMESTAMP" + ","
						+ "FORMAT_TIMESTAMP('%F %X',CURRENT_TIMESTAMP())" + " as " + "ZIW_TARGET_START_TIMESTAMP" + ","
						+ "FORMAT_DATE('%F',CURRENT_DATE())" +" as " + "ZIW_TARGET_START_DATE"+ ","
						+  "PARSE_DATE('%Y-%m-%d','" + IWConstants.END_DATE_STRING + "') as " + "ZIW_SOURCE_END_DATE"
						+ ",PARSE_TIMESTAMP('%F %X','" + IWConstants.END_TIMESTAMP_STRING + "') as " + "ZIW_SOURCE_END_TIMESTAMP"
						+ ",PARSE_DATE('%Y-%m-%d','" + IWConstants.END_DATE_STRING + "') as " + "ZIW_TARGET_END_DATE"
						+ ",PARSE_TIMESTAMP('%F %X','" + IWConstants.END_TIMESTAMP_STRING + "') as " + "ZIW_TARGET_END_TIMESTAMP" +  ","
						+ "'true' as " + "ZIW_ACTIVE" + "," +  "'false' as " + "ZIW_IS_DELETED" +"," + "'I' as " + "ZIW_STATUS_FLAG"
						+ ",t.* from " + quoteIdentifier(schemaName, "`") + "." + quoteIdentifier(tableName, "`")
						+ " t limit " +numRowsSampleData;
			}

			else if(dbType.equalsIgnoreCase("TERADATA")){
				// Teradata gets the current date and time as literals formatted in the JVM,
				// yyyy-MM-dd and yyyy-MM-dd HH:mm:ss, and casts them to DATE and TIMESTAMP in the
				// query.
				FastDateFormat iwDateFormat = FastDateFormat.getInstance("yyyy-MM-dd");
				FastDateFormat iwDateTimeFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
				Date date = new Date();
				String dateString = iwDateFormat.format(date);
				String timeStampString = iwDateTimeFormat.format(date);

				smapleDataQuery = "select TOP " + numRowsSampleData + " 'null' as " +
						"ZIW_ROW_ID" + ",cast('" + dateString + "' as DATE) as " +
						"ZIW_SOURCE_START_DATE" + ",cast('" + timeStampString + "' as TIMESTAMP) " +
						"ZIW_SOURCE_START_TIMESTAMP" + ",cast('" + timeStampString + "' as TIMESTAMP) as " +
						"ZIW_TARGET_START_TIMESTAMP" + ",cast('" + dateString + "' as DATE) as " +
						"ZIW_TARGET_START_DATE" + ",CAST('" + IWConstants.END_DATE_STRING + "' AS DATE) as " +
						"ZIW_SOURCE_END_DATE" + ",CAST('" + IWConstants.END_TIMESTAMP_STRING + "' AS TIMESTAMP) as " +
						"ZIW_SOURCE_END_TIMESTAMP" + ",'" + IWConstants.END_DATE_STRING + "' as " +
						"ZIW_TARGET_END_DATE" + ",'" + IWConstants.END_TIMESTAMP_STRING + "' as " +
						"ZIW_TARGET_END_TIMESTAMP" + ",'true' as " + "ZIW_ACTIVE" + ",'false' as " +
						"ZIW_IS_DELETED" + ",'I' as " + "ZIW_STATUS_FLAG" + ",t.* from " +
						quoteIdentifier(schemaName, "\"") + "." + quoteIdentifier(tableName, "\"") + " t";
			}
			else if(dbType.equalsIgnoreCase("SQL Server")) {
				smapleDataQuery = "SELECT TOP " + numRowsSampleData;
				smapleDataQuery += " 'null' as " + "ZIW_ROW_ID"
						+ ",FORMAT(SYSDATETIME(),'yyyy-MM-dd') as " + "ZIW_SOURCE_START_DATE" +","
						+ "FORMAT(SYSDATETIME(),'yyyy-MM-dd HH:mm:ss') as " + "ZIW_SOURCE_START_TIMESTAMP"+","
						+ "FORMAT(SYSDATETIME(),'yyyy-MM-dd HH:mm:ss') as " + "ZIW_TARGET_START_TIMESTAMP"+","
						+ "FORMAT(SYSDATETIME(),'yyyy-MM-dd') as " + "ZIW_TARGET_START_DATE" +","
						+ "'" + IWConstants.END_DATE_STRING + "' as " + "ZIW_SOURCE_END_DATE"+","
						+ "'" + IWConstants.END_TIMESTAMP_STRING + "' as " + "ZIW_SOURCE_END_TIMESTAMP"+","
						+ "'" + IWConstants.END_DATE_STRING + "' as " + "ZIW_TARGET_END_DATE"+","
						+ "'" + IWConstants.END_TIMESTAMP_STRING + "' as " + "ZIW_TARGET_END_TIMESTAMP" +  ","
						+ "'true' as " + "ZIW_ACTIVE" + "," +  "'false' as " + "ZIW_IS_DELETED" +"," + "'I' as " + "ZIW_STATUS_FLAG"
						+ ",t.* FROM " + quoteIdentifier(schemaName, "\"") + "." + quoteIdentifier(tableName, "\"") + " t";
			}
			else if(dbType.equalsIgnoreCase("DB2")){
				smapleDataQuery =
						"SELECT 'null' as ZIW_ROW_ID,"
						+ "VARCHAR_FORMAT(CURRENT_DATE,'YYYY-MM-DD') as ZIW_SOURCE_START_DATE,"
						+"VARCHAR_FORMAT(CURRENT_DATE,'YYYY-MM-DD HH24:MI:SS') as ZIW_SOURCE_START_TIMESTAMP,"
						+"VARCHAR_FORMAT(CURRENT_DATE,'YYYY-MM-DD HH24:MI:SS') as ZIW_TARGET_START_TIMESTAMP,"
						+"VARCHAR_FORMAT(CURRENT_DATE,'YYYY-MM-DD') as ZIW_TARGET_START_DATE,"
						+"'" + IWConstants.END_DATE_STRING + "' as " + "ZIW_SOURCE_END_DATE"+","
						+ "'" + IWConstants.END_TIMESTAMP_STRING + "' as " + "ZIW_SOURCE_END_TIMESTAMP"+","
						+ "'" + IWConstants.END_DATE_STRING + "' as " + "ZIW_TARGET_END_DATE"+","
						+ "'" + IWConstants.END_TIMESTAMP_STRING + "' as " + "ZIW_TARGET_END_TIMESTAMP" +","
						+ "'true' as " + "ZIW_ACTIVE" +","
						+ "'false' as " + "ZIW_IS_DELETED" +","
						 + "'I' as " + "ZIW_STATUS_FLAG"
						+ ",t.* FROM " + quoteIdentifier(schemaName, "\"") + "." + quoteIdentifier(tableName, "\"") + " t "
						+ "fetch first " + numRowsSampleData + " rows only";
			}
			else if(dbType.equalsIgnoreCase("SybaseIQ")){

			    String offset = null;
                smapleDataQuery = "SELECT TOP " + numRowsSampleData;
                smapleDataQuery += " 'null' as " + "ZIW_ROW_ID"
                        + "" + offset + " as " + "ZIW_OFFSET"
                        + ",cast(current_timestamp as date) as " + "ZIW_SOURCE_START_DATE" +","
                        + "CAST(current_timestamp as timestamp) as " + "ZIW_SOURCE_START_TIMESTAMP"+","
                        + "CAST(current_timestamp as timestamp) as " + "ZIW_TARGET_START_TIMESTAMP"+","
                        + "cast(current_timestamp as date) as " + "ZIW_TARGET_START_DATE" +","
						+ "cast('" + IWConstants.END_DATE_STRING + "' as date) as " + "ZIW_SOURCE_END_DATE" + ","
						+ "cast('" + IWConstants.END_TIMESTAMP_STRING + "' as timestamp) as " + "ZIW_SOURCE_END_TIMESTAMP" + ","
						+ "cast('" + IWConstants.END_DATE_STRING + "' as date) as " + "ZIW_TARGET_END_DATE" + ","
						+ "cast('" + IWConstants.END_TIMESTAMP_STRING + "' as timestamp) as " + "ZIW_TARGET_END_TIMESTAMP" +  ","
						+ "'true' as " + "ZIW_ACTIVE" + "," +  "'false' as " + "ZIW_IS_DELETED" +"," + "'I' as " + "ZIW_STATUS_FLAG"
				+ ",t.* from " + quoteIdentifier(schemaName, "\"") + "." + quoteIdentifier(tableName, "\"") + " t";
			}
			else if(dbType.equalsIgnoreCase("IGNITE")){
				smapleDataQuery =
						"select 'null' as ZIW_ROW_ID,"
								+ "CURRENT_DATE as ZIW_SOURCE_START_DATE,"
								+ "CURRENT_TIMESTAMP as ZIW_SOURCE_START_TIMESTAMP,"
								+ "CURRENT_TIMESTAMP "+" as ZIW_TARGET_START_TIMESTAMP,"
								+ "CURRENT_DATE as ZIW_TARGET_START_DATE,"
								+ "CAST('" + IWConstants.END_DATE_STRING + "' as DATE) as " + "ZIW_SOURCE_END_DATE"+","
								+ "TO_TIMESTAMP('" + IWConstants.END_TIMESTAMP_STRING + "','" + IWConstants.IGNITE_DATE_TIME_FORMAT + "') as " + "ZIW_SOURCE_END_TIMESTAMP"+","
								+ "CAST('" + IWConstants.END_DATE_STRING + "' as DATE) as " + "ZIW_TARGET_END_DATE" +","
								+ "TO_TIMESTAMP('" + IWConstants.END_TIMESTAMP_STRING + "','" + IWConstants.IGNITE_DATE_TIME_FORMAT + "') as " + "ZIW_TARGET_END_TIMESTAMP" + ","
								+ "'true' as " + "ZIW_ACTIVE" +","
								+ "'false' as " + "ZIW_IS_DELETED" +","
								+ "'I' as " + "ZIW_STATUS_FLAG"
								+ ",t.* from " + quoteIdentifier(schemaName, "\"") + "." + quoteIdentifier(tableName, "\"") + " t LIMIT "+ numRowsSampleData;
			}
			else if(dbType.equalsIgnoreCase("POSTGRESQL")){
				smapleDataQuery =
						"select 'null'::varchar as ZIW_ROW_ID,"
								+ "cast(current_timestamp as date) as ZIW_SOURCE_START_DATE,"
								+ "cast(current_timestamp as timestamp) as ZIW_SOURCE_START_TIMESTAMP,"
								+ "CAST(current_timestamp as timestamp) as ZIW_TARGET_START_TIMESTAMP,"
								+ "cast(current_timestamp as date) as ZIW_TARGET_START_DATE,"
								+ "cast('" + IWConstants.END_DATE_STRING + "'::varchar as date) as " + "ZIW_SOURCE_END_DATE"+","
								+ "cast('" + IWConstants.END_TIMESTAMP_STRING + "'::varchar as timestamp) as " + "ZIW_SOURCE_END_TIMESTAMP"+","
								+ "cast('" + IWConstants.END_DATE_STRING + "'::varchar as date) as " +  "ZIW_TARGET_END_DATE" +","
								+ "cast('" + IWConstants.END_TIMESTAMP_STRING + "'::varchar as timestamp) as " + "ZIW_TARGET_END_TIMESTAMP"+ ","
								+ "'true'::varchar as " + "ZIW_ACTIVE" +","
								+ "'false'::varchar as " + "ZIW_IS_DELETED" +","
								+ "'I'::varchar as " + "ZIW_STATUS_FLAG"
								+ ",t.* from " + quoteIdentifier(schemaName, "\"") + "." + quoteIdentifier(tableName, "\"") + " t LIMIT "+ numRowsSampleData;
			}
			else if(dbType.equalsIgnoreCase("MYSQL") || dbType.equalsIgnoreCase("MARIADB")){
				smapleDataQuery = "Select 'null' as " + "ZIW_ROW_ID" + ""
						+",STR_TO_DATE(current_timestamp,'%Y-%m-%d') as " + "ZIW_SOURCE_START_DATE"+""
						+",STR_TO_DATE(current_timestamp,'%Y-%m-%d %H:%i:%s') as " + "ZIW_SOURCE_START_TIMESTAMP"+""
						+",STR_TO_DATE(current_timestamp,'%Y-%m-%d %H:%i:%s') as " + "ZIW_TARGET_START_TIMESTAMP"+""
						+",STR_TO_DATE(current_timestamp,'%Y-%m-%d') as " + "ZIW_TARGET_START_DATE"+""
						+",STR_TO_DATE('" + IWConstants.END_DATE_STRING + "','%Y-%m-%d') as " + "ZIW_SOURCE_END_DATE"+""
						+",STR_TO_DATE('" + IWConstants.END_TIMESTAMP_STRING + "','%Y-%m-%d %H:%i:%s') as " + "ZIW_SOURCE_END_TIMESTAMP"+""
						+",STR_TO_DATE('" + IWConstants.END_DATE_STRING + "','%Y-%m-%d') as " + "ZIW_TARGET_END_DATE"+""
						+",STR_TO_DATE('" + IWConstants.END_TIMESTAMP_STRING + "','%Y-%m-%d %H:%i:%s') as " + "ZIW_TARGET_END_TIMESTAMP"+""
						+",'true' as " + "ZIW_ACTIVE" + ""
						+",'false' as " + "ZIW_IS_DELETED" +""
						+",'I' as " + "ZIW_STATUS_FLAG"
						+ ",t.* from " + quoteIdentifier(schemaName, "`") + "." + quoteIdentifier(tableName, "`") + " t limit " +numRowsSampleData ;
			}
			else {
				// AssertionError is an Error, not an Exception, and is raised outside the try
				// below, so it reaches the caller.
				throw new AssertionError("Database Type is not defined");
			}

		}else {
			// ZIW_SCN reads ORA_ROWSCN for tables only; for other object types scnVal stays null
			// and the concatenation writes "null as ZIW_SCN", a SQL NULL column.
			String scnVal = null;
			if(type.equalsIgnoreCase("table")){
				scnVal = "ORA_ROWSCN";
			}
			if(dbType.equalsIgnoreCase("ORACLE")){
				// Oracle tables with any SQLXML source column get no sample data, only a job
				// summary note.
				boolean anyXmlDatatypeinTable = isXmlDatatypePresent(tableObjId, Types.SQLXML);
				if(anyXmlDatatypeinTable){
					ProgressUtil.addToJobSummary(jobId, "Table : " + tableName + " has XML DataType in it. So not fetching Sample Data for this table");
					return;
				}
			}
			smapleDataQuery = "select 'null' as " + "ZIW_ROW_ID" + ","+scnVal+" as " + "ZIW_SCN" + ","
					+ "SYSDATE as " + "ZIW_SOURCE_START_DATE" +","
					+ "CAST(SYSDATE as TIMESTAMP) as " + "ZIW_SOURCE_START_TIMESTAMP" + ","
					+ "CAST(SYSDATE as TIMESTAMP) as " + "ZIW_TARGET_START_TIMESTAMP" + ","
					+ "SYSDATE as " + "ZIW_TARGET_START_DATE"+","
					+ "TO_DATE('"+IWConstants.END_DATE_STRING+"','"+IWConstants.oracleDateFormat+"') as " + "ZIW_SOURCE_END_DATE"+ ","
					+ "TO_TIMESTAMP('"+IWConstants.END_TIMESTAMP_STRING+"','"+IWConstants.oracleDateTimeFormat+"') as " + "ZIW_SOURCE_END_TIMESTAMP"+ ","
					+ "TO_DATE('"+IWConstants.END_DATE_STRING+"','"+IWConstants.oracleDateFormat+"') as " + "ZIW_TARGET_END_DATE" +","
					+ "TO_TIMESTAMP('"+IWConstants.END_TIMESTAMP_STRING+"','"+IWConstants.oracleDateTimeFormat+"') as " + "ZIW_TARGET_END_TIMESTAMP"+","
					+ "'true' as " + "ZIW_ACTIVE"+","+"'false' as " + "ZIW_IS_DELETED"+","+"'I' as " + "ZIW_STATUS_FLAG"
					+ ",t.* from " + quoteIdentifier(schemaName, "\"") + "." + quoteIdentifier(tableName, "\"") + " t "
					+ "where ROWNUM <= " + numRowsSampleData;
		}

		try{
			getSampleDataStatement = conn.createStatement() ;
			sampleData = getSampleDataStatement.executeQuery(smapleDataQuery);
			// Column names, original names and types are collected as three parallel lists from
			// the stored "columns", which include the audit columns, so the query must return
			// every one of them under its original name.
			DBObject tableObject = store.getObjectById("tables", tableObjId);
			BasicDBList columnlist =(BasicDBList)tableObject.get("columns");
			List<String> cName = new ArrayList<>();
			List<String> origName = new ArrayList<>();
			List<String> cType = new ArrayList<>();
			Iterator<Object> iter = columnlist.iterator();

			while(iter.hasNext())
			{
				DBObject col_obj = (DBObject) iter.next();
				String name=(String)col_obj.get("name");
				String origname=(String)col_obj.get("origName");
				String colType=(String)col_obj.get("type");
				cName.add(name);
				origName.add(origname);
				cType.add(colType);

			}
			SampleDataUtil sampleDataUtil = new SampleDataUtil();
			// Old sample rows are removed only after the query has run, so a query failure leaves
			// the earlier sample in place; a rerun replaces rather than adds rows.
			sampleDataUtil.removeSampleData(tableObjId.toHexString());
			Map<String, ArrayList<String>> colNameValMap = new HashMap<>();
			for (int i = 0; i < cName.size(); i++) {
				colNameValMap.put(cName.get(i), new ArrayList<>());
			}
			while(sampleData.next()){
				JSONObject sampleDataObj = new JSONObject();
				sampleDataObj.put("entityType", "table");
				sampleDataObj.put("entityId", tableObjId.toHexString());
				BasicDBObject dataObj = new BasicDBObject();
				for(int i=0;i<cName.size();i++)
				{
					String col_name =cName.get(i);
					String orig_col_name =origName.get(i);
					String col_type = cType.get(i);
					dataObj.put(col_name, getResultsetValue(sampleData, orig_col_name, col_type));

					// CLOB, BLOB, LONG and LONG RAW values are left out of the categorical
					// analysis; for the rest getString reads the column again and the value is
					// appended in row order.
					if (!col_type.equalsIgnoreCase("clob") &&
							!col_type.equalsIgnoreCase("blob") &&
							!col_type.equalsIgnoreCase("long") &&
							!col_type.equalsIgnoreCase("long raw")) {
						ArrayList<String> valList = colNameValMap.get(col_name);
						if (valList.size() > 0) {
							valList.add(sampleData.getString(orig_col_name));
						} else {
							valList = new ArrayList<>();
							valList.add(sampleData.getString(orig_col_name));
						}
						colNameValMap.put(col_name, valList);
					}
				}
				sampleDataObj.put("data",dataObj);
				metadatastore.insert("sampleData",sampleDataObj );
			}
			sampleData.close();
			getSampleDataStatement.close();
			// The updated column list is round-tripped through JSON text into a new BasicDBList
			// before it replaces "columns"; the update matches the table by its document as
			// freshly fetched.
			columnlist = IWUtil.findCategoricalInfoOnSampleData(columnlist, colNameValMap);
			BasicDBList updatedColumns = (BasicDBList) JSON.parse(columnlist.toString());
			tableObject.removeField("columns");
			tableObject.put("columns",updatedColumns);
			metadatastore.update("tables",tableObject,store.getObjectById("tables", tableObjId));

		}
		catch(Exception e){
			LOGGER.warn("Getting sample data for table " + tableName + " failed because of following. "
					+ ExceptionUtils.getRootCauseMessage(e), e);
			// Any failure after the query was built is logged and swallowed, so the crawl
			// continues with the next table.
			return ;
		}
		finally {
			// For sources other than jTDS SQL Server the result set is closed only if it is not
			// already closed; for jTDS it is closed unconditionally. This branch tests the
			// instance field database, not dbType.
			if (!isSqlServerJTDS(database)) {
				if (sampleData != null && !sampleData.isClosed()) {
					sampleData.close();
				}
			} else {
				if (sampleData != null)
					sampleData.close();
			}
			if (getSampleDataStatement != null)
				getSampleDataStatement.close();
		}
	}

	/**
	 * Scans the stored "source_columns" for a column whose sqlType equals the given code; columns
	 * without a sqlType are ignored.
	 */
	private boolean isXmlDatatypePresent(ObjectId tableObjId, int sqlxml) {
		DBObject tableObject = store.getObjectById("tables", tableObjId);
		BasicDBList sourceColumns =(BasicDBList)tableObject.get("source_columns");
		Iterator<Object> column = sourceColumns.iterator();
		while(column.hasNext()){
			DBObject colObj = (DBObject) column.next();
			if(colObj.containsField("sqlType") && colObj.get("sqlType")!=null){
				int sqlType = (Integer)colObj.get("sqlType");
				if (sqlType == sqlxml){
					return true;
				}
			}
		}
		return false;
	}

	/*
	 * This function appends the column position to cleaned column names that are duplicated.
	 */
	public void removeColumnNameDuplicates(JSONArray arr)
	{
		// Appends the "at" value to every duplicated cleaned name that differs from its original,
		// so a column whose original name is already clean keeps its name. For example, if columns
		// at 2 and 5 are both cleaned to "X" and only the one at 5 was originally "X", the one at
		// 2 becomes "X2".
		Map<String, List<Integer>> colNameToIndexMap = new HashMap<>();
		for(int i=0;i<arr.size();i++)
		{
			JSONObject obj = (JSONObject)arr.get(i);
			String colName = (String)obj.get("name");
			int at = (Integer)obj.get("at");
			if(colNameToIndexMap.containsKey(colName))
			{
				colNameToIndexMap.get(colName).add(at);
			}
			else
			{
				List<Integer> indexList = new ArrayList<>();
				indexList.add(at);
				colNameToIndexMap.put(colName, indexList);
			}
		}
		for(Map.Entry<String, List<Integer>> entry : colNameToIndexMap.entrySet())
		{
			if(entry.getValue().size()>1)
			{
				for(Integer index : entry.getValue())
				{
					// Uses "at" as a 1-based position in arr, which holds for the arrays built in
					// generateTableJSON, where "at" is the result-set column index.
					JSONObject obj = (JSONObject)arr.get(index-1);
					if(!((String)obj.get("name")).equals((String)obj.get("origName")))
					{
						obj.put("name", entry.getKey()+index);
					}
				}
			}
		}
	}

}
