/*
 * Exports a Hive table, read through Spark, into a MapR-DB JSON table keyed by the first natural
 * key column, and records each export in the Mongo collection tables_export. export() runs a full
 * load: when the target is not flagged as an existing table, it drops and recreates the table.
 * exportIncremental() falls back to export() when no earlier record exists. Otherwise it checks
 * that the settings match the stored record and then reads only rows whose timestamp column is at
 * or after the last export time. Inside exportData the order matters: executeDelete must be set
 * before the dataset is read, and deriveNaturalKey must set naturalKey before any delete, sort or
 * write uses it. When row deletion is enabled, rows flagged in ZIW_IS_DELETED are removed through
 * RowLevelDeleter.
 */
package milerix.discovery.export.rdbms.destination.maprdb;

import com.mapr.db.Admin;
import com.mapr.db.MapRDB;
import com.mapr.db.spark.sql.api.java.MapRDBJavaSession;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.export.DestinationColumn;
import milerix.discovery.export.api.destination.Destination;
import milerix.discovery.export.rdbms.utils.DestinationUtil;
import milerix.discovery.export.utils.ExportUtils;
import milerix.discovery.utils.SparkUtils;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.mongodb.store;
import milerix.tools.progress.ProgressUtil;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.bson.types.ObjectId;

public class MapRDBJsonDestination implements Destination {

    /**
     * This string is the destination key used to find, purge and insert this destination's record
     * in tables_export.
     */
    private static final String destinationType = "MapRDBJson";
    private static final Logger LOGGER = Logger.getLogger(MapRDBJsonDestination.class.getName());

    private String maprDBTableName;
    private String hiveSchema;
    private String hiveTableName;
    private List<DestinationColumn> destinationColumns;
    /**
     * Keys are lower-cased column names, so addDeletedColumnIfDeleteEnabled can check for the
     * delete column without regard to case.
     */
    private Map<String, DestinationColumn> destinationColumnMap = new HashMap<String, DestinationColumn>();
    private List<String> naturalKeyList;
    private Float progressWeight;
    private String entityId;
    private String parentEntityType;
    private String jobId;
    private String jobType;
    private DBObject mongoTableObject;
    private store mongoStore;
    private ProgressUtil progressUtil;
    private Map<String, Object> targetSpecificParams;

    /**
     * Set from the "is_existing_table" parameter; when true, a full export writes into the current
     * table instead of dropping and recreating it.
     */
    private Boolean isExistingTable = false;
    /**
     * Set when the "method" parameter equals "bulkload" (ignoring case); it makes processDataset
     * sort by the key and is passed on to saveToMapRDB.
     */
    private Boolean isBulkLoad = false;

    private final String ROW_DELETE_ENABLED = "row_delete_enabled";

    private String hiveTableNameWithSchema;
    /**
     * Computed again on every exportData call and read by addDeletedColumnIfDeleteEnabled and
     * processDataset later in that same call.
     */
    private boolean executeDelete = false;
    private String deleteColumn = "ZIW_IS_DELETED";
    /**
     * Filled in by deriveNaturalKey with the schema's own spelling of the first natural key, so it
     * stays unset until data has been read.
     */
    private String naturalKey;

    public MapRDBJsonDestination(String maprDbTableName, String hiveSchema, String hiveTableName, List<DestinationColumn> destinationColumns,
                                 List<String> naturalKeyList, Float progressWeight, String entityId,
                                 String entityType, String parentEntityType, String jobId, String jobType, DBObject mongoTableObject,
                                 Map<String, Object> targetSpecificParams) throws IllegalArgumentException {

        // The column and natural key lists must be non-empty, because deriveNaturalKey reads
        // element 0 of naturalKeyList.
        if (maprDbTableName == null || hiveSchema == null || hiveTableName == null || destinationColumns.isEmpty() || naturalKeyList.isEmpty()
                || entityId == null || entityType == null || parentEntityType == null || jobId == null || jobType == null || mongoTableObject == null) {
            throw new IllegalArgumentException("Illegal arguments received for mapr destination");
        }

        this.maprDBTableName = maprDbTableName;
        this.hiveSchema = hiveSchema;
        this.hiveTableName = hiveTableName;
        this.destinationColumns = destinationColumns;
        this.naturalKeyList = naturalKeyList;
        this.progressWeight = progressWeight;
        this.entityId = entityId;
        this.parentEntityType = parentEntityType;
        this.jobId = jobId;
        this.jobType = jobType;
        this.mongoTableObject = mongoTableObject;

        if (targetSpecificParams != null) {
            if (targetSpecificParams.containsKey("is_existing_table")) {
                // The value is cast straight to Boolean, so the map must hold a Boolean, not the
                // string "true".
                this.isExistingTable = (Boolean) targetSpecificParams.get("is_existing_table");
            }
            if (targetSpecificParams.containsKey("method")) {
                String method = (String) targetSpecificParams.get("method");
                if (method.equalsIgnoreCase("bulkload")) {
                    this.isBulkLoad = true;
                }
            }
            // The map is kept only when it is non-null, which is why isDeleteSupported checks it
            // for null.
            this.targetSpecificParams = targetSpecificParams;
        }

        mongoStore = new store("");
        progressUtil = new ProgressUtil();
        for (DestinationColumn destinationColumn : destinationColumns) {
            this.destinationColumnMap.put(destinationColumn.getName().toLowerCase(), destinationColumn);
        }

        // A blank schema gives just the table name; for example, schema "sales" with table
        // "orders" gives "sales.orders".
        this.hiveTableNameWithSchema = StringUtils.isBlank(hiveSchema) ? hiveTableName : hiveSchema + "." + hiveTableName;

    }

    @Override
    public boolean export() {
        try {

            LOGGER.info("Starting export of " + this.hiveTableNameWithSchema + " to MapRDB json table " + this.maprDBTableName);
            ProgressUtil.addToJobSummary(this.jobId, this.jobType, "Starting export of " + this.hiveTableNameWithSchema + " to MapRDB json table " + this.maprDBTableName);

            // The crawl check only runs when the table object has an isCrawled field; without it
            // the export goes ahead.
            if (this.mongoTableObject.containsField("isCrawled")) {
                Boolean isCrawled = (Boolean) this.mongoTableObject.get("isCrawled");
                if (!isCrawled) {
                    this.progressUtil.updateProgress(jobId, this.progressWeight / 100.0F);
                    LOGGER.error("Hive table : " + this.hiveTableName + " not crawled");
                    ProgressUtil.addToJobSummary(jobId, jobType, "Please crawl " + this.hiveTableNameWithSchema + " first");
                    // An uncrawled table counts as a failed export, returns false and writes
                    // nothing.
                    return false;
                } else {
                    if (this.mongoTableObject.containsField("rowCount")) {
                        Long rowCount = (Long) this.mongoTableObject.get("rowCount");
                        // An empty table counts as success but returns before the write and before
                        // the Mongo record is updated, so a later incremental run still falls back
                        // to a full export.
                        if (rowCount <= 0) {
                            LOGGER.info("No rows found in hive table : " + this.hiveTableNameWithSchema);
                            ProgressUtil.addToJobSummary(this.jobId, this.jobType, "No rows found in hive table " + hiveTableNameWithSchema + ".Not proceeding further for : " + hiveTableNameWithSchema);
                            return true;
                        }
                    }
                }
            }

            // The timestamp is taken before the data is read; storing it later as lastExportedTime
            // means rows that arrive during the export fall within the next incremental window.
            Timestamp currentExportTimestamp = DestinationUtil.calculateExportTimestamp(parentEntityType, hiveSchema, hiveTableName, this.jobId, this.jobType);
            // A full run reports 10% of the weight here, 10% and 70% inside exportData, and 10% at
            // the end; for example, a weight of 20 is reported as 2 + 2 + 14 + 2.
            this.progressUtil.updateProgress(this.jobId, 10.0 * this.progressWeight / 100.0);

            // A null timestamp means a full read with no filter, and it also lets exportData
            // create the table.
            exportData(null);

            // The earlier record for this entity and destination type is purged before the new one
            // is inserted.
            DestinationUtil.purgeMongo(mongoStore, entityId, this.destinationType);
            updateMongo(currentExportTimestamp);

            LOGGER.info("Completed export of " + this.hiveTableNameWithSchema + "to MapRDB table " + this.maprDBTableName);
            ProgressUtil.addToJobSummary(this.jobId, this.jobType, "Completed export of " + this.hiveTableNameWithSchema + " to MapRDB json table " + this.maprDBTableName);
            this.progressUtil.updateProgress(this.jobId, 10.0 * this.progressWeight / 100.0);

            return true;
        } catch (Exception e) {
            // Any failure, including those from Spark and MapR-DB, is rethrown as an unchecked
            // IWException instead of returning false.
            throw new IWException(e);
        }
    }

    @Override
    public boolean exportIncremental() {
        try {
            LOGGER.info("Starting incremental export of " + this.hiveTableNameWithSchema + " to MapRDB json table " + this.maprDBTableName);
            ProgressUtil.addToJobSummary(this.jobId, this.jobType, "Starting incremental export of " + this.hiveTableNameWithSchema + " to MapRDB json table " + this.maprDBTableName);

            DBObject exportedTableObject = DestinationUtil.getMongoDBObject(mongoStore, entityId, this.destinationType);
            // With no stored record for this entity, the run becomes a full export, including the
            // table drop and recreate unless the target is flagged as existing.
            if (exportedTableObject == null) {
                return export();
            }

            Timestamp previousExportedTimestamp = DestinationUtil.getPreviousExportedTimestamp(exportedTableObject);
            Timestamp currentExportTimestamp = DestinationUtil.calculateExportTimestamp(parentEntityType, hiveSchema, hiveTableName, this.jobId, this.jobType);
            // A non-blank message means the stored settings and the current ones differ; the run
            // is aborted before any data is read.
            String errMsg = checkConfigCompatiblity();
            if (!StringUtils.isBlank(errMsg)) {
                LOGGER.error("Incremental tables and previously exported tables are not compatible :-> " + errMsg);
                throw new IWException("Incremental tables and previously exported tables are not compatible : " + errMsg);
            }
            this.progressUtil.updateProgress(this.jobId, 10.0 * this.progressWeight / 100.0);
            // The last stored export time becomes the inclusive lower bound of the read, so the
            // table is never recreated on this path.
            exportData(previousExportedTimestamp);

            // Only lastExportedTime changes on the stored record; the columns and keys stay as
            // they were first recorded.
            updateMongoIncremental(exportedTableObject, currentExportTimestamp);

            LOGGER.info("Completed incremental export of " + this.hiveTableNameWithSchema + "to MapRDB table " + this.maprDBTableName);
            ProgressUtil.addToJobSummary(this.jobId, this.jobType, "Completed incremental export of " + this.hiveTableNameWithSchema + " to MapRDB table " + this.maprDBTableName);
            this.progressUtil.updateProgress(this.jobId, 10.0 * this.progressWeight / 100.0);

            return true;
        } catch (Exception e) {
            throw new IWException(e);
        }

    }

    @Override
    public String getEntityId() {
        return this.entityId;
    }

    /**
     * A null timestamp means a full export; otherwise it is the lower bound on the timestamp
     * column.
     */
    private void exportData(Timestamp timestamp) {

        // The table is created only on a full export of a target not marked as existing;
        // incremental runs and existing tables are written into as they are.
        Boolean createTable = (!isExistingTable && (timestamp == null));
        if (createTable) {
            ProgressUtil.addToJobSummary(this.jobId, this.jobType, "Creating table " + this.maprDBTableName + " as its not existing table");
        } else {
            ProgressUtil.addToJobSummary(this.jobId, this.jobType, "Not creating table " + this.maprDBTableName + " as it already exists");
        }

        if (createTable) {
            LOGGER.info("Deleting existing table " + this.maprDBTableName + " if found");
            // Dropping the table first means a full export always starts from an empty table
            // rather than merging into old documents.
            Admin admin = MapRDB.newAdmin();
            if (admin.tableExists(this.maprDBTableName)) {
                LOGGER.info(this.maprDBTableName + " found.Deleting!");
                admin.deleteTable(this.maprDBTableName);
            }
            LOGGER.info("Deleted existing table : " + this.maprDBTableName);
            admin.close();
        }

        // Deletes run only when no fresh table is created, since a newly created table has no rows
        // to delete.
        executeDelete = isDeleteSupported() && !createTable;
        Dataset datasetToProcess = getDatasetToProcess(timestamp);
        Dataset processedDataset = processDataset(datasetToProcess);
        this.progressUtil.updateProgress(this.jobId, 10.0 * this.progressWeight / 100.0);

        LOGGER.info("Starting write of data to MapRDB table " + this.maprDBTableName);
        // Only the configured destination columns are written, which drops an appended delete
        // column.
        Dataset writeDataSet = getWriteableDataset(processedDataset);
        ProgressUtil.addToJobSummary(this.jobId, this.jobType, "Starting write of data to MapRDB table " + this.maprDBTableName);
        SparkUtils sparkUtils = SparkUtils.get();
        MapRDBJavaSession mapRDBJavaSession = sparkUtils.getMapRDBJavaSession();
        // Documents are keyed by naturalKey, which deriveNaturalKey set during processDataset;
        // createTable and isBulkLoad tell the save call how to treat the target.
        mapRDBJavaSession.saveToMapRDB(writeDataSet, this.maprDBTableName, this.naturalKey, createTable, isBulkLoad);
        LOGGER.info("Data successfully written to MapRDB for table " + this.maprDBTableName);
        this.progressUtil.updateProgress(this.jobId, 70.0 * this.progressWeight / 100.0);

    }

    /**
     * Row deletion is off unless "row_delete_enabled" is present; its value must be a Boolean.
     */
    private boolean isDeleteSupported() {
        if (this.targetSpecificParams != null && this.targetSpecificParams.containsKey(ROW_DELETE_ENABLED)) {
            return (Boolean) this.targetSpecificParams.get(ROW_DELETE_ENABLED);
        }
        return false;
    }

    private Dataset getDatasetToProcess(Timestamp filterTimeStamp) {
        SparkUtils sparkUtils = SparkUtils.get();

        String[] columnNames = DestinationUtil.getSelectedColumnNames(destinationColumns);
        String exportTimestampColumn = ExportUtils.getTimestampColumn(this.parentEntityType);

        String filterString = "";
        if (filterTimeStamp != null) {
            // The timestamp is quoted in its Timestamp.toString form; ">=" makes the bound
            // inclusive, so rows stamped exactly at the last export time are read again.
            filterString = exportTimestampColumn + " >= '" + filterTimeStamp + "'";
            LOGGER.info("Filter Expr :" + filterString);
        }

        return sparkUtils.readInputAsDataframe(this.mongoTableObject, this.parentEntityType,
                this.hiveSchema, this.hiveTableName, addDeletedColumnIfDeleteEnabled(columnNames), filterString);
    }

    private String[] addDeletedColumnIfDeleteEnabled(String[] columnNames) {
        // For example, columns [id, name] become [id, name, ziw_is_deleted] when deletes run and
        // the column is not already selected, so the filters in processDataset can use it.
        if (executeDelete && !destinationColumnMap.containsKey(deleteColumn.toLowerCase())) {
            String[] columnsWithAddedDeleteColumn = new String[columnNames.length + 1];
            for (int i = 0; i < columnNames.length; i++) {
                columnsWithAddedDeleteColumn[i] = columnNames[i];
            }
            columnsWithAddedDeleteColumn[columnNames.length] = deleteColumn.toLowerCase();
            return columnsWithAddedDeleteColumn;
        }
        return columnNames;
    }

    private Dataset processDataset(Dataset datasetToProcess) {

        // The key must be derived first, because the delete selection and the sort both use
        // naturalKey.
        datasetToProcess = deriveNaturalKey(datasetToProcess);
        datasetToProcess = changeDataTypes(datasetToProcess);

        if (executeDelete) {
            // The flag is compared with the literal strings 'true' and 'false'.
            String deleteFilter = String.format(" %s = '%s'", this.deleteColumn, "true");
            String selectedClause = String.format(" %s = '%s'", this.deleteColumn, "false");

            LOGGER.debug("Running deletes for condition " + deleteFilter);
            // Only the key column of flagged rows is sent to the executors, where each partition
            // deletes its keys straight from the table before the write.
            Dataset deleteDf = datasetToProcess.filter(deleteFilter).select(this.naturalKey);
            deleteDf.toJavaRDD().foreachPartition(new RowLevelDeleter(this.maprDBTableName, this.naturalKey));
            ProgressUtil.addToJobSummary(this.jobId, this.jobType, "Deletes of rows complete for table " + this.maprDBTableName);

            // After the deletes, only rows flagged 'false' are carried on to be written.
            datasetToProcess = datasetToProcess.filter(selectedClause);
        }
        if (isBulkLoad) {
            LOGGER.info("Bulk load option selected.Sorting data based on natural key : " + this.naturalKey);
            // Sorting by key puts the rows in key order for the bulk load path.
            datasetToProcess = datasetToProcess.sort(this.naturalKey);
        }

        return datasetToProcess;
    }

    private Dataset deriveNaturalKey(Dataset datasetToProcess) {
        Dataset derivedDataSet = datasetToProcess;
        StructType schema = datasetToProcess.schema();
        StructField[] fields = schema.fields();

        for (StructField field : fields) {
            // Only the first natural key is used as the document id; the match ignores case, and
            // the schema's spelling is kept.
            if (field.name().equalsIgnoreCase(this.naturalKeyList.get(0))) {
                this.naturalKey = field.name();
                DataType dataType = field.dataType();
                // For example, an int "id" column is cast to string, which RowLevelDeleter needs
                // because it reads the key with a String cast.
                if (!dataType.equals(DataTypes.BinaryType) && !dataType.equals(DataTypes.StringType)) {
                    LOGGER.info("casting the natural key into a string type " + this.naturalKey);
                    derivedDataSet = derivedDataSet.withColumn(naturalKey, derivedDataSet.col(naturalKey).cast(DataTypes.StringType));
                }
            }
        }
        LOGGER.info("Using id field as : " + this.naturalKey);
        return derivedDataSet;
    }

    private Dataset changeDataTypes(Dataset datasetToProcess) {
        // Decimal columns are cast to double before writing
        StructType schema = datasetToProcess.schema();
        StructField[] fields = schema.fields();

        for (StructField field : fields) {
            // Decimal type names carry precision and scale, so "decimal(10,2)" is split at "(" to
            // give "decimal"; every such column becomes a double.
            String typeName = field.dataType().typeName();
            Boolean isDecimal = typeName.split("\\(")[0].equalsIgnoreCase("decimal");
            if (isDecimal) {
                datasetToProcess = datasetToProcess.withColumn(field.name(), datasetToProcess.col(field.name()).cast(DataTypes.DoubleType));
            }
        }
        return datasetToProcess;
    }

    private Dataset getWriteableDataset(Dataset processedDataset) {
        String[] columnsToWrite = DestinationUtil.getSelectedColumnNames(this.destinationColumns);
        // The names come from the same helper that choose the read columns, so the write has the
        // same column set as the configured export.
        return processedDataset.selectExpr(columnsToWrite);
    }

    protected void updateMongo(Timestamp currentExportTimestamp) {
        DBObject tableExportObject = new BasicDBObject();
        // entityId must be a valid ObjectId hex string, or this constructor throws.
        tableExportObject.put("tableId", new ObjectId(this.entityId));
        tableExportObject.put("destination", this.destinationType);
        tableExportObject.put("destinationName", this.maprDBTableName);
        tableExportObject.put("lastExportedTime", currentExportTimestamp);
        tableExportObject.put("columns", ExportUtils.convertToDBList(this.destinationColumns));
        // The column list, natural keys and existing-table flag are stored so that
        // checkConfigCompatiblity can compare later incremental runs against them.
        tableExportObject.put("natural_key", this.naturalKeyList);
        tableExportObject.put("is_existing_table", this.isExistingTable);

        mongoStore.insert("tables_export", tableExportObject);
    }

    protected void updateMongoIncremental(DBObject exportTableObject, Timestamp currentExportTimestamp) {
        exportTableObject.put("lastExportedTime", currentExportTimestamp);

        DBObject queryObj = new BasicDBObject();
        queryObj.put("_id", exportTableObject.get("_id"));
        // The whole stored object is written back, matched on its _id.
        mongoStore.update("tables_export", exportTableObject, queryObj);

    }

    protected String checkConfigCompatiblity() throws IWException {
        // The stored record is fetched again here; exportIncremental only calls this after finding
        // that the record exists.
        DBObject exportedTableObject = DestinationUtil.getMongoDBObject(mongoStore, this.entityId, this.destinationType);
        String errMsg = "";
        Boolean previousIsExisting = (Boolean) exportedTableObject.get("is_existing_table");
        // The checks run in order and the first mismatch message is returned; an empty string
        // means all of them passed.
        if (!previousIsExisting.equals(isExistingTable)) {
            if (isExistingTable) {
                errMsg = "Table exists checkbox was checked whereas earlier it was un-checked.";
            } else {
                errMsg = "Table exists checkbox was un-checked whereas earlier it was checked.";
            }
            return errMsg;
        }

        String previousName = (String) exportedTableObject.get("destinationName");
        if (!previousName.equals(this.maprDBTableName)) {
            errMsg = String.format("Different target table names found.\n Existing : %s \n Incremental : %s", previousName, this.maprDBTableName);
            return errMsg;
        }

        List<DestinationColumn> previousExportedColumns = DestinationUtil.getPreviouslyExportedColumns(exportedTableObject);
        List<String> previouslyExportedNaturalKeys = DestinationUtil.getPreviouslyExportedKeys(exportedTableObject, "natural_key");

        // The lists are compared with List.equals, so column order and DestinationColumn equality
        // both matter.
        if (!previousExportedColumns.equals(this.destinationColumns)) {
            errMsg = String.format("Different columns found for table %s.\n Existing : %s \n Incremental : %s", this.maprDBTableName, previousExportedColumns, this.destinationColumns);
            return errMsg;
        }

        if (!previouslyExportedNaturalKeys.equals(this.naturalKeyList)) {
            errMsg = String.format("Different natural keys found for table %s.\n Existing : %s \n Incremental : %s", this.maprDBTableName, previouslyExportedNaturalKeys, this.naturalKeyList);
            return errMsg;
        }

        return errMsg;
    }
}
