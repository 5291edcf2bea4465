/*
 * Fills in the targetSqlType of every column in stored table documents, using either one table
 * named on the command line or all tables joined with their source documents. For each table,
 * genJavaSqlType picks a file or RDBMS path; the RDBMS path maps each column type through a
 * per-subtype mapping file and targetTypeMap to a java.sql.Types code. Each changed column list
 * becomes a queued $set update in the static writes list, with its table id at the same index in
 * tableIDs. main flushes these in unordered bulk writes once more than 500 are queued and again at
 * the end, then logs the collected errors.
 */
package milerix.tools.migration;

import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoBulkWriteException;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.bulk.BulkWriteError;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.BulkWriteOptions;
import com.mongodb.client.model.UpdateOneModel;
import com.mongodb.client.model.WriteModel;

import milerix.tools.config.IWConf;
import milerix.tools.config.MongoDBUtil;
import milerix.tools.model.RDBMSMappings;
import milerix.tools.mongodb.store;
import milerix.tools.utils.RetryableTask;
import milerix.tools.utils.RetryingTaskRunner;

import java.io.Serializable;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import org.bson.Document;
import org.bson.types.ObjectId;

public class JavaSqlTypeMigrator {

	Logger logger = Logger.getLogger(this.getClass().getName());

	static int counter = 0;

	private static final String DATABSE = IWConf.getStaticConf().getString("metadbName");
	private static final String TABLES_COLLECTION_KEY = "tables";
	private static final String SOURCES_COLLECTION_KEY = "sources";

	private static final String FILE_SOURCE_TYPE = "file";
	private static final String RDBMS_SOURCE_VALUE = "rdbms";

	private static final String MAPPED_SQL_TYPE = "mappedSQLType";
	private static final String TARGET_SQL_TYPE_KEY = "targetSqlType";

	/**
	 * Maps lower-case Java type names to java.sql.Types codes; initTargetHashMap must fill it
	 * before genForRDBMS runs, otherwise each lookup throws and the column list is recorded as an
	 * error.
	 */
	HashMap<String, Integer> targetTypeMap;
	/**
	 * Collects one message per failed table or column list for printSummary; main assigns it
	 * before any migration call.
	 */
	LinkedList<String> errorMessages;

	/**
	 * writes and tableIDs are always appended together, so a bulk write error index into writes
	 * also finds the failing table id in tableIDs.
	 */
	static List<WriteModel<Document>> writes = new ArrayList();
	static List<String> tableIDs = new ArrayList<String>();
	/**
	 * Static so the anonymous RetryableTask in main can assign the client and collections and read
	 * them later.
	 */
	static MongoClient mongoClient = null;
	static DB db = null;
	static MongoDatabase database = null;
	static DBCollection tableCollection = null;
	static MongoCollection<Document> tableCollBulkWrite = null;

	private static RetryingTaskRunner runner = new RetryingTaskRunner (5, 2);

	/**
	 * All keys are lower case, so the lower-case lookups in genForRDBMS are the ones that can
	 * match; for example "Long" becomes "long" and yields Types.BIGINT.
	 */
	public void initTargetHashMap() {
		targetTypeMap = new HashMap<String, Integer>();

		targetTypeMap.put("string", Types.VARCHAR);
		targetTypeMap.put("integer", Types.INTEGER);
		targetTypeMap.put("long", Types.BIGINT);
		targetTypeMap.put("boolean", Types.BOOLEAN);
		targetTypeMap.put("float", Types.REAL);
		targetTypeMap.put("double", Types.DOUBLE);
		targetTypeMap.put("java.math.bigdecimal", Types.DECIMAL);
		targetTypeMap.put("java.sql.timestamp", Types.TIMESTAMP);
		targetTypeMap.put("java.sql.date", Types.DATE);
		targetTypeMap.put("org.apache.hadoop.io.byteswritable", Types.BINARY);
	}

	/**
	 * Queues updates for one table document and never throws: any exception, including a null
	 * sqlType unboxed in a DATE comparison, is logged and added to errorMessages.
	 */
	public void genJavaSqlType(DBObject tableObject) {
		try {
			String tableId = (tableObject.get("_id")).toString();
			logger.info("migration going for " + tableId);
			// A table with no sourceType, such as one whose source lookup found nothing, takes the
			// file path.
			String sourceType = "file";
			if ((tableObject != null) && tableObject.containsField("sourceType")) {
				sourceType = (tableObject.get("sourceType")).toString();
			}
			BasicDBList tableCols = new BasicDBList();

			if (sourceType.equals("file")) {
				// get columns
				BasicDBList columnCursor = (BasicDBList) tableObject.get("columns");

				// With no columns array nothing is queued for this table, not even its export
				// configuration.
				if (columnCursor == null) {
					return;
				}
				for (Object columnObject : columnCursor) {
					DBObject dbColumn = (DBObject) columnObject;
					Integer sqlType = (Integer) dbColumn.get("sqlType");

					// File columns keep their sqlType as target unless they are DATE and carry
					// mappedSQLType; for example sqlType Types.DATE with mappedSQLType
					// Types.TIMESTAMP gets targetSqlType Types.TIMESTAMP.
					if (dbColumn.containsField("mappedSQLType")) {
						Integer mappedSqlType = (Integer) dbColumn.get("mappedSQLType");
						if (sqlType == Types.DATE)
							dbColumn.put(TARGET_SQL_TYPE_KEY, mappedSqlType);
						else {
							dbColumn.put(TARGET_SQL_TYPE_KEY, sqlType);
						}

					} else
						dbColumn.put(TARGET_SQL_TYPE_KEY, sqlType);
					tableCols.add(dbColumn);
				}
				// The $set replaces the whole columns array with the rebuilt list, so every column
				// must be added to tableCols above.
				writes.add(new UpdateOneModel<Document>(new Document("_id", tableObject.get("_id")),
						new Document("$set", new Document("columns", tableCols))));
				tableIDs.add(tableId);

				BasicDBList exportTableCols = new BasicDBList();

				if (tableObject.containsField("export_configuration")) {
					DBObject exportConfig = (DBObject) tableObject.get("export_configuration");

					BasicDBList exportColumns = (BasicDBList) exportConfig.get("columns");
					// Returning here leaves the columns update already queued; only the export
					// update is skipped.
					if (exportColumns == null) {
						return;
					}

					for (Object columnObject : exportColumns) {
						DBObject dbColumn = (DBObject) columnObject;
						Integer sqlType = (Integer) dbColumn.get("sqlType");

						if (dbColumn.containsField("mappedSQLType")) {
							Integer mappedSqlType = (Integer) dbColumn.get("mappedSQLType");
							if (sqlType == Types.DATE)
								dbColumn.put(TARGET_SQL_TYPE_KEY, mappedSqlType);
							else {
								dbColumn.put(TARGET_SQL_TYPE_KEY, sqlType);
							}

						} else {
							dbColumn.put(TARGET_SQL_TYPE_KEY, sqlType);
						}
						exportTableCols.add(dbColumn);
					}
					writes.add(new UpdateOneModel<Document>(new Document("_id", tableObject.get("_id")),
							new Document("$set", new Document("export_configuration.columns", exportTableCols))));
					tableIDs.add(tableId);
				}

			} else if (sourceType.equals("rdbms")) {
				// Each of the three column lists becomes its own update; a failure in one, such as
				// a missing source_columns, is recorded while the others are still queued.
				String sourceSubType = (String) tableObject.get("sourceSubtype");
				genForRDBMS(sourceSubType, tableObject, "columns");
				genForRDBMS(sourceSubType, tableObject, "source_columns");
				if (tableObject.containsField("export_configuration")) {
					genForRDBMS(sourceSubType, tableObject, "export_configuration");
				}
			}
		} catch (Exception e) {
			// The error is logged and kept for the summary so the caller goes on with the next
			// table.
			logger.info(e.getMessage());
			logger.warning("error for tableId " + tableObject.get("_id").toString());
			errorMessages.add("error for tableId " + tableObject.get("_id").toString() + " " + e.getMessage());
		}
	}

	/**
	 * Rebuilds the column list under ColumnsKey with a targetSqlType per column and queues one
	 * $set for it; errors are caught and recorded with the table id and key.
	 */
	private void genForRDBMS(String sourceSubType, DBObject tableObject, String ColumnsKey) {

		try {
			// load the type mappings of the source sub type
			HashMap<String, String> hiveToSourceType = new HashMap<String, String>();
			// Normalises subtype spellings to the mapping file names, for example "sqlserver"
			// gives "sqlServerMappings" and any subtype containing "sybase" gives
			// "sybaseMappings"; a null subtype throws and is recorded.
			if (sourceSubType.equals("saphana"))
				sourceSubType = "sapHana";
			else if (sourceSubType.equals("sqlserver"))
				sourceSubType = "sqlServer";
			else if (sourceSubType.contains("sybase"))
				sourceSubType = "sybase";
			else if (sourceSubType.equals("mariadb"))
				sourceSubType = "mysql";
			String mappingFileName = sourceSubType + "Mappings";
			RDBMSMappings rdbmsMap = new RDBMSMappings(sourceSubType);
			hiveToSourceType = rdbmsMap.createMap(mappingFileName);

			BasicDBList columnCursor = null;
			// For the export configuration the nested columns are read, and the key becomes the
			// dotted path so the $set replaces only export_configuration.columns.
			if (ColumnsKey.equalsIgnoreCase("export_configuration")) {
				DBObject exportConfig = (DBObject) tableObject.get(ColumnsKey);

				columnCursor = (BasicDBList) exportConfig.get("columns");
				ColumnsKey = "export_configuration.columns";
			} else {
				columnCursor = (BasicDBList) tableObject.get(ColumnsKey);
			}
			// Thrown so the catch below records that this table lacks the list.
			if (columnCursor == null) {
				throw new IllegalArgumentException(ColumnsKey + " is not present in this table");
			}

			BasicDBList tableCols = new BasicDBList();

			for (Object columnObject : columnCursor) {

				DBObject dbColumn = (DBObject) columnObject;
				// Audit columns keep their sqlType as target whatever their type name maps to.
				boolean isAudit = false;
				if (dbColumn.containsField("isAuditColumn"))
					isAudit = (boolean) dbColumn.get("isAuditColumn");
				String typeName = (String) dbColumn.get("type");
				Integer sqlType = (Integer) dbColumn.get("sqlType");
				if (dbColumn.containsField("javaType")) {
					String javaTypeName = (String) dbColumn.get("javaType");
					dbColumn = genbooleanJavaType(dbColumn, sqlType, javaTypeName);
				}
				// The source type name is tried in lower case, then upper case, against the
				// mapping file entries; null means no mapping.
				String mappedTypeName = getValueFromRDBMSMapping(hiveToSourceType, typeName);

				// Audit columns and columns that already have targetSqlType get sqlType; otherwise
				// the mapped Java type name chooses the code, falling back to sqlType when it is
				// unmapped or absent from targetTypeMap.
				if (isAudit || dbColumn.containsField("targetSqlType")) {
					dbColumn.put("targetSqlType", sqlType);

				} else {
					if (mappedTypeName == null)
						dbColumn.put("targetSqlType", sqlType);
					else if ((!targetTypeMap.containsKey(mappedTypeName.toUpperCase()))
							&& (!targetTypeMap.containsKey(mappedTypeName.toLowerCase())))
						dbColumn.put("targetSqlType", sqlType);
					else {
						Integer mappedSqlType;

						// For example a mapped name "Double" matches "double" and gives
						// Types.DOUBLE.
						if (targetTypeMap.containsKey(mappedTypeName.toLowerCase()))
							mappedSqlType = targetTypeMap.get(mappedTypeName.toLowerCase());
						else if (targetTypeMap.containsKey(mappedTypeName.toUpperCase()))
							mappedSqlType = targetTypeMap.get(mappedTypeName.toUpperCase());
						else
							mappedSqlType = sqlType;
						dbColumn.put("targetSqlType", mappedSqlType);
					}
				}
				// Applied last, so a DATE column with mappedSQLType takes that value even over the
				// audit and mapping rules above.
				if (dbColumn.containsField("mappedSQLType")) {
					Integer mappedSqlType = (Integer) dbColumn.get("mappedSQLType");
					if (sqlType == Types.DATE) {
						dbColumn.put("targetSqlType", mappedSqlType);
					}
				}
				tableCols.add(dbColumn);
			}
			// One update per column list, with the table id appended at the matching index in
			// tableIDs.
			writes.add(new UpdateOneModel<Document>(new Document("_id", (ObjectId) tableObject.get("_id")),
					new Document("$set", new Document(ColumnsKey, tableCols))));
			tableIDs.add(tableObject.get("_id").toString());

		} catch (Exception e) {
			String tableId = ((ObjectId) tableObject.get("_id")).toString();
			logger.warning("error for tableId " + tableId + " for translating columnType " + ColumnsKey);
			errorMessages.add("error for tableId " + tableId + " for translating columnType " + ColumnsKey + " "
					+ e.getMessage());
		}
	}

	/**
	 * Puts upper-case Oracle type names into the given map, mostly as "String", with BINARY_FLOAT
	 * as "Float" and BINARY_DOUBLE as "Double".
	 */
	private void initOracleMapping(HashMap<String, String> hiveToSourceType) {
		hiveToSourceType.put("XML", "String");
		hiveToSourceType.put("SYS.XMLTYPE", "String");
		hiveToSourceType.put("ROWID", "String");
		hiveToSourceType.put("BFILE", "String");
		hiveToSourceType.put("NClob", "String");
		hiveToSourceType.put("RAW", "String");
		hiveToSourceType.put("LONG_RAW", "String");
		hiveToSourceType.put("INTERVALDS", "String");
		hiveToSourceType.put("INTERVALYM", "String");
		hiveToSourceType.put("TIMESTAMP_WITH_TIME_ZONE", "String");
		hiveToSourceType.put("TIMESTAMP_WITH_LOCAL_TIME_ZONE", "String");
		hiveToSourceType.put("NCLOB", "String");
		hiveToSourceType.put("MDSYS.SDO_GEOMETRY", "String");
		hiveToSourceType.put("MDSYS.SDO_DIM_ARRAY", "String");
		hiveToSourceType.put("MDSYS.SDO_DIM_ELEMENT", "String");
		hiveToSourceType.put("MDSYS.SDOAGGRTYPE", "String");
		hiveToSourceType.put("SYS.URITYPE", "String");
		hiveToSourceType.put("BINARY_FLOAT", "Float");
		hiveToSourceType.put("BINARY_DOUBLE", "Double");
	}

	/**
	 * Flags isJavaTypeGenerated on a NUMERIC or DECIMAL column whose javaType is "string" in any
	 * case; the column is changed in place and returned.
	 */
	private DBObject genbooleanJavaType(DBObject dbcolumn, Integer typeValue, String typeName) {

		if (((typeValue == Types.NUMERIC) || (typeValue == Types.DECIMAL)) && (typeName != null) && (typeName.toLowerCase().equals("string")))
			dbcolumn.put("isJavaTypeGenerated", true);
		return dbcolumn;
	}

	/**
	 * Returns the mapping for the lower-case key if present, else for the upper-case key, else
	 * null; a null keyName throws.
	 */
	private String getValueFromRDBMSMapping(HashMap<String, String> hiveToSourceType, String keyName) {
		if (hiveToSourceType.containsKey(keyName.toLowerCase()))
			return hiveToSourceType.get(keyName.toLowerCase());
		if (hiveToSourceType.containsKey(keyName.toUpperCase())) {
			return hiveToSourceType.get(keyName.toUpperCase());
		}
		return null;
	}

	/**
	 * Logs a header and then each collected error as a warning, in the order they were added.
	 */
	public void printSummary() {
		logger.info("******MIGRATION SUMMARY*******");
		for (int i = 0; i < errorMessages.size(); i++) {
			logger.warning(errorMessages.get(i));
		}
	}

	/**
	 * With a table id argument only that table is migrated; otherwise every table is streamed from
	 * an aggregation, and queued writes are flushed in batches.
	 */
	public static void main(String[] args) throws Exception {
		String tableId = null;
		String sourceId = null;
		DBObject sourceObject = null;

		JavaSqlTypeMigrator migrator = new JavaSqlTypeMigrator();
		migrator.errorMessages = new LinkedList<String>();

		// init HashMap of targetTypeMap
		migrator.initTargetHashMap();

		store mongoStore = new store("");

		try {
			// init the database connection
			runner.runWithRetries(new RetryableTask () {
				public Object run () {
					MongoClientURI mongoURI = new MongoClientURI (MongoDBUtil.getMongoURI());
					mongoClient = new MongoClient (mongoURI);
					if (mongoClient != null) {
						db = mongoClient.getDB (DATABSE);
						tableCollection = db.getCollection (TABLES_COLLECTION_KEY);
						database = mongoClient.getDatabase(DATABSE);
						tableCollBulkWrite = database.getCollection(TABLES_COLLECTION_KEY);
					}
					return null;
				}
			});
			// The source's type and subtype are copied onto the table document so genJavaSqlType
			// sees the same top-level fields the aggregation produces.
			if (args.length >= 1) {
				tableId = args[0];
				DBObject tableObject = mongoStore.getObjectById("tables", new ObjectId(tableId));
				sourceId = tableObject.get("source").toString();
				sourceObject = mongoStore.getObjectById("sources", new ObjectId(sourceId));

				tableObject.put("sourceType", sourceObject.get("sourceType"));
				tableObject.put("sourceSubtype", sourceObject.get("sourceSubtype"));
				migrator.genJavaSqlType(tableObject);
			} else {

				// join table collection with source documents
				DBObject lookupFields = new BasicDBObject("from", "sources");
				// $lookup puts matching source documents into the source_object array by matching
				// the table's source field to the source _id.
				lookupFields.put("localField", "source");
				lookupFields.put("foreignField", "_id");
				lookupFields.put("as", "source_object");

				DBObject lookup = new BasicDBObject("$lookup", lookupFields);

				DBObject projectFields1 = new BasicDBObject();
				projectFields1.put("table", 1);
				projectFields1.put("columns", 1);
				projectFields1.put("source_columns", 1);
				projectFields1.put("export_configuration", 1);
				// The first projection keeps the column fields and takes only the first joined
				// source.
				projectFields1.put("sourceObject",
						new BasicDBObject("$arrayElemAt", Arrays.asList(new Serializable[] { "$source_object", 0 })));
				DBObject project1 = new BasicDBObject("$project", projectFields1);

				DBObject projectFields2 = new BasicDBObject();
				projectFields2.put("table", 1);
				projectFields2.put("columns", 1);
				projectFields2.put("source_columns", 1);
				projectFields2.put("export_configuration", 1);
				// The second projection lifts the source's subtype and type to top-level fields
				// read by genJavaSqlType.
				projectFields2.put("sourceSubtype", "$sourceObject.sourceSubtype");
				projectFields2.put("sourceType", "$sourceObject.sourceType");

				DBObject project2 = new BasicDBObject("$project", projectFields2);

				List<DBObject> pipeline = Arrays.asList(lookup, project1, project2);
				AggregationOptions options = AggregationOptions.builder().build();
				Cursor tableCursor = tableCollection.aggregate(pipeline, options);

				while (tableCursor.hasNext()) {
					DBObject tableDBObject = tableCursor.next();
					migrator.genJavaSqlType(tableDBObject);

					try {
						// A flush happens once more than 500 updates are queued; since one table
						// can queue up to three, a batch may be slightly larger than 501.
						if (writes.size() > 500) {
							runner.runWithRetries(new RetryableTask () {
								public Object run () {
									tableCollBulkWrite.bulkWrite(writes, new BulkWriteOptions().ordered(false));
									return null;
								}
							});
							writes.clear();
							tableIDs.clear();
						}
					} catch (MongoBulkWriteException e) {
						System.out.println("got exception");
						List<BulkWriteError> bulkWriteErrors = e.getWriteErrors();
						for (BulkWriteError bulkWriteError : bulkWriteErrors) {
							System.out.println(bulkWriteError);
							// With unordered writes the other updates still apply; each reported
							// index is looked up in tableIDs to name the failed table.
							int failedIndex = bulkWriteError.getIndex();
							String failedTableId = tableIDs.get(failedIndex);
							migrator.logger.warning("Migration failed for table " + failedTableId);
							migrator.errorMessages.add("Migration failed for table " + failedTableId);
						}
						writes.clear();
						tableIDs.clear();
					}
				}
			}
			// final batch of writes if writes doesn't hit the limit 500
			System.out.println("*****************************");
			System.out.println("Got batchwrites with size " + writes.size());
			// Flushes whatever stayed under the batch threshold, which in single-table mode is
			// every update.
			if (writes.size() > 0) {
				runner.runWithRetries(new RetryableTask () {
					public Object run () {
						tableCollBulkWrite.bulkWrite(writes, new BulkWriteOptions().ordered(false));
						return null;
					}
				});
				writes.clear();
				tableIDs.clear();
			}

		} catch (MongoBulkWriteException e) {
			System.out.println("got exception");
			List<BulkWriteError> bulkWriteErrors = e.getWriteErrors();
			for (BulkWriteError bulkWriteError : bulkWriteErrors) {
				System.out.println(bulkWriteError);
				int failedIndex = bulkWriteError.getIndex();
				String failedTableId = tableIDs.get(failedIndex);
				migrator.logger.warning("Migration failed for table " + failedTableId);
				migrator.errorMessages.add("Migration failed for table " + failedTableId);
			}
			writes.clear();
			tableIDs.clear();
		} catch (Exception e) {
			// Any other failure is recorded, the summary is printed, and the exception is
			// rethrown, so the summary at the end runs only after success or a bulk write error.
			migrator.logger.info(e.getMessage());
			migrator.errorMessages.add(e.getMessage());
			migrator.printSummary();
			throw new RuntimeException(e);
		}
		// Reached after a normal run or a handled bulk write error.
		migrator.printSummary();
	}

}
