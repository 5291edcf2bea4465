/*
 * Exports a Hive table into an Ignite table that already exists, using a Sqoop export job, and
 * records each export in the "tables_export" MongoDB collection. The full path, export, checks the
 * natural keys and reads the Hive columns, keeping only the user's selection. It checks them
 * against the live Ignite columns, can add a derived "_key" column, runs the job, checks row
 * counts and replaces the metadata document. The incremental path, exportIncremental, compares
 * against the columns stored in that document instead, exports only the rows between the stored
 * and the current maximum timestamp through a temp Hive table, and updates the document in place.
 * When either path runs to the end, its progress steps (10+10+15+15+30+10+10) add up to exactly
 * progressWeight.
 */
package milerix.discovery.export.rdbms.destination;

import com.google.common.base.Throwables;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.dbcrawler.rdbms.utils.IWDataTransfer;
import milerix.discovery.export.DestinationColumn;
import milerix.discovery.export.api.destination.Destination;
import milerix.discovery.export.rdbms.type.IgniteTypeUtil;
import milerix.discovery.export.utils.ExportHiveUtils;
import milerix.discovery.export.utils.ExportUtils;
import milerix.discovery.rdbms.helper.IgniteHelper;
import milerix.discovery.sqoop.SqoopUtil;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConstants;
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
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class IgniteDestination implements Destination {


    private String user;
    private String password;
    private String url;
    private String driver;
    private String igniteDB;
    private String igniteTable;
    private String hiveSchema;
    private String hiveTableName;
    /**
     * Built in the constructor from hiveTableName; used as the name of the "_key" temp table in
     * export and of the timestamp-filtered temp table in exportIncremental.
     */
    private String tempHiveTableName;
    private String jobId;
    private String jobType;
    /**
     * Must be non-empty for either export path to go on. Only its first element is passed to the
     * job as the Ignite insert key, and only a one-element list enables the "_key" alias.
     */
    private List<String> naturalKeyList;
    private List<DestinationColumn> userSelectedColumnList;
    private Integer numMappers;
    /**
     * Read for "use_key_alias", "error_limit_set" and "error_limit". Both export paths and
     * validateExport dereference it without a null check, so it has to be set before they run.
     */
    private Map<String, Object> targetSpecificParams = null;
    private String entityId;
    private String parentEntityType;
    private store mongoStore;
    /**
     * Percentage of the whole job that this export is worth. Each progress step reports step% *
     * progressWeight / 100; for example, with progressWeight 40 the 30% step reports 12.0.
     */
    private Float progressWeight;

    private IgniteHelper igniteHelper;


    private ProgressUtil progressUtil = null;

    private static final Logger LOGGER = Logger.getLogger(IgniteDestination.class.getName());
    /**
     * Shared Hadoop configuration. exportData sets "tmpjars" on it and passes the same object to
     * the export runner, so the setting persists across calls on this instance.
     */
    private Configuration conf;

    public IgniteDestination(String user, String password, String url, String driver, String igniteDB, String igniteTable,
                             String hiveSchema, String hiveTableName, Map<String, Object> targetSpecificParams,
                             List<DestinationColumn> userSelectedColumnList, List<String> naturalKeyList,
                             Integer numMappers, Float progressWeight, String entityId, String entityType,
                             String parentEntityType, String jobId, String jobType) throws SQLException {

        this.user = user;
        this.password = password;
        this.url = url;
        this.driver = driver;
        this.igniteDB = igniteDB;
        this.igniteTable = igniteTable;
        this.hiveSchema = hiveSchema;
        this.hiveTableName = hiveTableName;
        // The temp name is derived once here, so both export paths and the drop calls refer to the
        // same table.
        this.tempHiveTableName = IWUtil.getTempTableName(hiveTableName);
        this.naturalKeyList = naturalKeyList;
        this.userSelectedColumnList = userSelectedColumnList;
        this.targetSpecificParams = targetSpecificParams;
        progressUtil = new ProgressUtil();
        this.entityId = entityId;
        this.parentEntityType = parentEntityType;
        this.progressWeight = progressWeight;
        this.numMappers = numMappers;
        this.jobId = jobId;
        this.jobType = jobType;

        mongoStore = new store("");
        // The helper gets the same connection details that are later passed to the Sqoop job, so
        // the existence, column and row-count checks look at the same database the job writes to.
        igniteHelper = new IgniteHelper(user,password, url,driver, jobId, jobType);
        conf = IngestionFileSystemUtil.getConf();
    }

    /**
     * Full export, used directly or as the fallback from exportIncremental. It returns false on a
     * handled failure: no natural key, missing target table, incompatible columns or a failed job.
     * It returns the validation result otherwise. Any exception is logged and rethrown wrapped in
     * IWException, so callers must handle both a false result and a thrown exception.
     */
    @Override
    public boolean export() {
        /**
         * algorithm
         *
         * check natural keys
         * get hive table columns
         * fail if the ignite table does not exist
         * get ignite columns and data types
         * check ignite and hive table compatibility
         * prepare column names for derived "_key" column
         * run sqoop job
         * drop temp hive table
         * validate data
         * update destination columns with new computed sizes
         * replace export metadata in mongodb
         *
         */

        try {

            ProgressUtil.addToJobSummary(jobId, this.jobType, "Exporting data to (" + igniteDB + "." + igniteTable + ")");

            // Checked first, because naturalKeyList.get(0) is needed later as the insert key and
            // would fail on an empty list.
            if (!validateNaturalKeys()) return false;

            // Throws IWException if any selected column is missing from Hive. Names come back
            // uppercased and in Hive schema order.
            List<DestinationColumn> sourceTableColumns = getSourceTableColumnList(hiveSchema,
                    hiveTableName, userSelectedColumnList);


            // Ignite tables are never created here, so a missing target table ends the export with
            // a job-summary message instead of an exception.
            if (!igniteHelper.doesTableExist(igniteDB, igniteTable)) {
                String message = "Target table (" + igniteDB + "." + igniteTable +
                        ") not found. Create Ignite table operation not supported.";
                LOGGER.error(message);
                ProgressUtil.addToJobSummary(jobId, this.jobType, message);
                return false;
            }

            progressUtil.updateProgress(jobId,
                    10.00 * progressWeight / 100);


            // Live Ignite column metadata. It is used for the compatibility check and again for
            // the size merge after the export.
            List<DestinationColumn> targetTableColumns = igniteHelper.getTargetTableColumnList(igniteDB, igniteTable);



            // Passing this check guarantees that every source column name exists in
            // targetTableColumns. updateDestinationColumnsWithNewSize relies on that for its map
            // lookups.
            if (!checkTableCompatibility(sourceTableColumns, targetTableColumns)) {
                ProgressUtil.addToJobSummary(jobId, this.jobType, "The target table (" + igniteDB + "." + igniteTable +
                        ") that is already there cannot be used for exporting the data." +
                        "Please change the export configuration, or recreate target table (" + igniteDB + "." + igniteTable + ")");
                return false;
            }

            progressUtil.updateProgress(jobId,
                    10.00 * progressWeight / 100);

            // The Sqoop --columns value starts as the selected source columns, joined with commas
            // below, e.g. "ID,NAME".
            List<String> exportColumnList = new ArrayList<>();
            for (DestinationColumn col : sourceTableColumns) {
                exportColumnList.add(col.getName());
            }

            String finalHiveTable = hiveTableName;
            Boolean isSeparateKey = false;
            // A missing key leaves the alias off. A value that is not a Boolean throws
            // ClassCastException, which the catch block wraps in IWException.
            if (targetSpecificParams.get("use_key_alias") != null){
                isSeparateKey = (Boolean) targetSpecificParams.get("use_key_alias");
            }


            // Example: naturalKeyList ["ID"] gives derivedColumns {"_key": "`ID`"}, so the temp
            // table gets an extra "_key" column copied from ID, the job reads from the temp table,
            // and "_key" is appended to the column list.
            if (isSeparateKey && naturalKeyList.size() == 1) {
                LOGGER.debug("creating temporary table with \"_key\" column.");
                String keyName = naturalKeyList.get(0);
                Map<String, String> derivedColumns = new HashMap<>();
                derivedColumns.put("_key", "`" + keyName + "`");
                createTempHiveTable(hiveSchema, tempHiveTableName, sourceTableColumns, derivedColumns);
                finalHiveTable = tempHiveTableName;
                exportColumnList.add("_key");
            } else if (isSeparateKey) {
                LOGGER.debug("\"_key\" column requires only one column in natural key set. skipping \"_key\" property");
                isSeparateKey = false;
            }

            progressUtil.updateProgress(jobId,
                    15.00 * progressWeight / 100);

            // Computed from the original Hive table, not the temp one. The value is stored as
            // lastExportedTime and becomes the lower bound of the next incremental run.
            Timestamp exportTimestamp = calculateExportTimestamp(parentEntityType, hiveSchema, hiveTableName);
            LOGGER.debug("exportTimestamp: " + exportTimestamp);


            progressUtil.updateProgress(jobId,
                    15.00 * progressWeight / 100);
            // The first natural key is always passed as the insert key, even when the key list has
            // more than one column.
            if (!exportData(url, driver, user, password, igniteDB, igniteTable, hiveSchema,
                    finalHiveTable, StringUtils.join(exportColumnList, ","), jobId, numMappers, entityId, naturalKeyList.get(0))) {
                String message = "Exporting data to (" + igniteDB + "." + igniteTable +
                        ") failed, check log for more details";
                LOGGER.error(message);
                ProgressUtil.addToJobSummary(jobId, this.jobType, message);
                return false;
            }

            // Only the alias case created a temp table in this path, so only then is there
            // something to drop.
            if (isSeparateKey) {
                LOGGER.debug("Dropping temp hive table ...");
                HiveUtils.dropTable(hiveSchema, tempHiveTableName, this.jobId, this.jobType);
                LOGGER.debug("Successfully dropped temp hive table.");
            }


            progressUtil.updateProgress(jobId,
                    30.00 * progressWeight / 100);

            // A false result does not return early: sizes and metadata are still written below,
            // and the false result is returned at the end.
            boolean exportStatus = validateExport();

            progressUtil.updateProgress(jobId,
                    10.00 * progressWeight / 100);

            // Each selected column's destination size becomes the larger of its own size and the
            // Ignite column's size. The merged sizes are what get stored in MongoDB.
            sourceTableColumns = updateDestinationColumnsWithNewSize(targetTableColumns, sourceTableColumns);

            if (exportStatus) {
                ProgressUtil.addToJobSummary(jobId, this.jobType, "data export to (" + igniteDB + "." + igniteTable + ") succeeded");
            } else {
                ProgressUtil.addToJobSummary(jobId, this.jobType, "data export to (" + igniteDB + "." + igniteTable + ") failed");
            }

            // Purge and insert together replace any earlier document for this table and
            // destination, so at most one document from this path remains. table_preexisting is
            // recorded as false.
            purgeMetaStore();
            updateMetaStore(sourceTableColumns, exportTimestamp, false);

            progressUtil.updateProgress(jobId,
                    10.00 * progressWeight / 100);

            return exportStatus;
        }catch (Exception e){
            LOGGER.debug(Throwables.getStackTraceAsString(e));
            throw new IWException(e);
        }
    }

    /**
     * Incremental export that sends only rows whose timestamp falls between the stored
     * lastExportedTime and the current Hive maximum. It compares columns against the metadata
     * document rather than the live Ignite table. The document's _id, table_preexisting and other
     * fields are kept, and only columns and lastExportedTime change.
     */
    @Override
    public boolean exportIncremental() {

        /**
         * algorithm
         *
         * fall back to a full export if the ignite table or its export metadata is missing
         * check natural keys
         * get hive table metadata
         * get exported ignite table metadata from mongo db
         * check compatibility of these 2 to see if you can update them
         * get latest timestamp from exported table.
         * calculate the latest timestamp for source table
         * create temp hive table with 2 timestamps (source + destination)
         * do exportData
         * validate export
         * compute new dest columns
         * update mongo
         * drop temp table
         *
         */
        try {
            // The metadata document is looked up before anything else, because its absence decides
            // whether an incremental run is possible at all.
            DBObject exportedTableObject = getMongoDBObject();
            // Without the target table or a previous export record there is no baseline, so the
            // full export runs instead and does its own key check and progress reporting.
            if (!igniteHelper.doesTableExist(igniteDB, igniteTable) ||
                    exportedTableObject == null)
                return export();
            LOGGER.debug("starting incremental export ...");

            if (!validateNaturalKeys()) return false;

            ProgressUtil.addToJobSummary(jobId, this.jobType, "Exporting data to (" + igniteDB + "." + igniteTable + ")");


            List<DestinationColumn> sourceTableColumns = getSourceTableColumnList(hiveSchema,
                    hiveTableName, userSelectedColumnList);


            // The columns recorded by the last export serve as the target schema. A column added
            // to Ignite outside this code is not seen here.
            List<DestinationColumn> targetTableColumns = getPreviouslyExportedColumns(exportedTableObject);

            progressUtil.updateProgress(jobId,
                    10.00 * progressWeight / 100);


            if (!checkTableCompatibility(sourceTableColumns, targetTableColumns)) {
                ProgressUtil.addToJobSummary(jobId, this.jobType, "The target table (" + igniteDB + "." + igniteTable +
                        ") that is already there cannot be used for exporting the data." +
                        "Please change the export configuration, or recreate target table (" + igniteDB + "." + igniteTable + ")");
                return false;
            }

            progressUtil.updateProgress(jobId,
                    10.00 * progressWeight / 100);


            // Reads the stored Date and converts it to a Timestamp, the lower bound of the rows to
            // send.
            Timestamp previousExportedTimestamp = getPreviousExportedTimestamp(exportedTableObject);
            // The upper bound is the current maximum of the timestamp column chosen by
            // parentEntityType in the original Hive table.
            Timestamp currentExportTimestamp = calculateExportTimestamp(parentEntityType, hiveSchema, hiveTableName);

            LOGGER.debug("previousExportedTimestamp: " + previousExportedTimestamp);
            LOGGER.debug("currentExportTimestamp: " + currentExportTimestamp);

            // In incremental mode the column list follows the currently selected source columns,
            // which are the columns the temp table is built from.
            List<String> exportColumnList = new ArrayList<>();
            for (DestinationColumn col : sourceTableColumns) {
                exportColumnList.add(col.getName());
            }

            progressUtil.updateProgress(jobId,
                    15.00 * progressWeight / 100);

            // Stays null when the alias is off, which tells the temp table builder to add no
            // derived columns.
            Map<String, String> derivedColumns = null;

            Boolean isSeparateKey = false;
            if (targetSpecificParams.get("use_key_alias") != null){
                isSeparateKey = (Boolean) targetSpecificParams.get("use_key_alias");
            }

            // Unlike the full path, "_key" is passed into the single temp table built below,
            // because incremental runs always export from a temp table.
            if (isSeparateKey && naturalKeyList.size() == 1) {
                String keyName = naturalKeyList.get(0);
                derivedColumns = new HashMap<>();
                derivedColumns.put("_key", "`" + keyName + "`");
                exportColumnList.add("_key");
            } else if (isSeparateKey) {
                LOGGER.debug("\"_key\" column requires only one column in natural key set. skipping \"_key\" property");
                isSeparateKey = false;
            }

            // The temp table is always built here. It duplicates the selected columns of
            // hiveTableName and holds only rows between the two timestamps, plus "_key" when
            // derivedColumns is set.
            createTempHiveTableForCDC(hiveSchema, tempHiveTableName, sourceTableColumns, parentEntityType,
                    previousExportedTimestamp, currentExportTimestamp, derivedColumns);

            progressUtil.updateProgress(jobId,
                    15.00 * progressWeight / 100);

            // Reads from the temp table, so only the changed rows are sent. The first natural key
            // is again the insert key.
            if (!exportData(url, driver, user, password, igniteDB, igniteTable, hiveSchema,
                    tempHiveTableName, StringUtils.join(exportColumnList, ","), jobId, numMappers, entityId, naturalKeyList.get(0))) {
                ProgressUtil.addToJobSummary(jobId, this.jobType, "Exporting data to (" + igniteDB + "." + igniteTable +
                        ") failed, check log for more details");
                return false;
            }

            progressUtil.updateProgress(jobId,
                    30.00 * progressWeight / 100);

            // Row validation uses the original hiveTableName and the whole Ignite table, not just
            // the changed rows.
            boolean exportStatus = validateExport();

            progressUtil.updateProgress(jobId,
                    10.00 * progressWeight / 100);

            // The stored column sizes only grow: each becomes the larger of the stored size and
            // the newly selected size.
            sourceTableColumns = updateDestinationColumnsWithNewSize(targetTableColumns, sourceTableColumns);

            // Writes the merged columns and the new upper timestamp into the same document, so the
            // next incremental run starts from currentExportTimestamp.
            updateMongoForIncremental(exportedTableObject, sourceTableColumns, currentExportTimestamp);

            LOGGER.debug("dropping temp hive table ...");
            // Dropped after the metadata update, on both the success and the validation-failure
            // path; an early return on a failed job skips this drop.
            HiveUtils.dropTable(hiveSchema, tempHiveTableName, this.jobId, this.jobType);
            LOGGER.debug("Successfully dropped temp hive table.");

            progressUtil.updateProgress(jobId,
                    10.00 * progressWeight / 100);

            if (exportStatus) {
                ProgressUtil.addToJobSummary(jobId, this.jobType, "data export to (" + igniteDB + "." + igniteTable + ") succeeded");
            } else {
                ProgressUtil.addToJobSummary(jobId, this.jobType, "data export to (" + igniteDB + "." + igniteTable + ") failed");
            }

            return exportStatus;
        }catch (Exception e){
            LOGGER.debug(Throwables.getStackTraceAsString(e));
            throw new IWException(e);
        }
    }

    /**
     * Builds the Sqoop command line for an HCatalog-to-Ignite export and runs it through
     * IWDataTransfer. It returns true only when the runner returns 0, and records the outcome in
     * the job summary either way.
     */
    protected boolean exportData(String url, String driver, String user, String password,
                                 String igniteSchema, String igniteTableName, String hiveSchema,
                                 String hiveTableName, String exportColumnList,
                                 String jobId, Integer numMappers, String entityId, String igniteKey) throws IOException {
        List<String> arguments = new ArrayList<>();
        arguments.add("--driver");
        arguments.add(driver);
        arguments.add("--connect");
        arguments.add(url);
        arguments.add("--username");
        arguments.add(user);
        arguments.add("--password");
        arguments.add(password);
        arguments.add("--iw-export");
        arguments.add("--table");
        arguments.add(igniteTableName);
        arguments.add("--hcatalog-database");
        arguments.add(hiveSchema);
        arguments.add("--hcatalog-table");
        arguments.add(hiveTableName);
        arguments.add("--iw-jobId");
        arguments.add(jobId);
        arguments.add("--iw-tableId");
        arguments.add(entityId);
        arguments.add("--columns");
        arguments.add(exportColumnList);
        // Lets SqoopUtil append its directory arguments to the same list before the optional and
        // Ignite-specific arguments.
        SqoopUtil.setSqoopDirectoryArguments(arguments);



        // A null or zero mapper count adds no --num-mappers flag, leaving the mapper count to the
        // tool's default.
        if (numMappers != null && numMappers != 0) {
            arguments.add("--num-mappers");
            arguments.add(numMappers.toString());
        }

        arguments.add("--mapreduce-job-name");
        arguments.add("EXPORTING TO " + igniteSchema + "." + igniteTableName);


        // Delimiter, enclosure, escape and line-end values all come from IWConstants. The same
        // IGNITE_EXPORT_NULL_VALUE is used for both string and non-string nulls.
        arguments.add("--input-enclosed-by");
        arguments.add(IWConstants.IGNITE_EXPORT_ENCLOSE_CHAR);
        arguments.add("--input-escaped-by");
        arguments.add(IWConstants.IGNITE_EXPORT_ESCAPE_CHAR);
        arguments.add("--input-fields-terminated-by");
        arguments.add(IWConstants.IGNITE_EXPORT_DELIMITER);
        arguments.add("--input-lines-terminated-by");
        arguments.add(IWConstants.IGNITE_EXPORT_LINES_TERMINATION_CHARACTER);
        arguments.add("--input-null-non-string");
        arguments.add(IWConstants.IGNITE_EXPORT_NULL_VALUE);
        arguments.add("--input-null-string");
        arguments.add(IWConstants.IGNITE_EXPORT_NULL_VALUE);

        // The insert key sits among the custom --iw-* flags that the export runner reads, next to
        // --iw-ignite.
        arguments.add("--iw-ignite-insert-key");
        arguments.add(igniteKey);

        arguments.add("--iw-ignite");

        arguments.add("--schema");
        arguments.add(igniteSchema);


        // The dummy jars directory is created on first use, then set as "tmpjars" so the job
        // configuration names a path that exists.
        String dummyJarsPath = IWPathUtil.getIWHdfsDummyJarsPath();
        FileSystem fs = IngestionFileSystemUtil.getFileSystem(dummyJarsPath);
        if(!fs.exists(new Path(dummyJarsPath)))
            HDFSUtils.mkdirs(dummyJarsPath);
        this.conf.set("tmpjars", dummyJarsPath);


        // mask the password before printing the arguments
        List<String> printedArguments = new ArrayList<>(arguments);
        // Masks a copy, so the printed list hides the password while the list passed to the runner
        // still carries it.
        int passwordIndex = printedArguments.indexOf("--password");
        if (passwordIndex >= 0 && passwordIndex + 1 < printedArguments.size()) {
            printedArguments.set(passwordIndex + 1, "********");
        }
        System.out.println("arguments: " + printedArguments);
        // Any non-zero return code from the runner counts as failure.
        boolean res = (IWDataTransfer.runExport(jobId, arguments.toArray(new String[0]), this.conf)) == 0;
        if (res) {
            ProgressUtil.addToJobSummary(jobId, this.jobType, "Exporting data to (" + igniteSchema + "." + igniteTableName + ") succeeded");
        } else {
            ProgressUtil.addToJobSummary(jobId, this.jobType, "Exporting data to (" + igniteSchema + "." + igniteTableName + ") failed");
        }
        return res;
    }

    /**
     * Checks row counts only when "error_limit_set" is true and "error_limit" is non-zero. A limit
     * of 0, an absent flag or a false flag skips validation and passes. Example: flag true and
     * limit 5 makes validateData accept up to 5 missing rows.
     */
    private boolean validateExport() throws SQLException {
        LOGGER.debug("Validating exported data ...");
        Boolean errorLimitSet = (Boolean) targetSpecificParams.get("error_limit_set");
        Integer errorLimit = 0;
        if (errorLimitSet != null && errorLimitSet) {
            errorLimit = (Integer) targetSpecificParams.get("error_limit");
        }
        if (errorLimit != 0 &&
                !validateData(igniteDB, igniteTable, hiveSchema, hiveTableName, errorLimit)) {
            ProgressUtil.addToJobSummary(jobId, this.jobType, " While transferring data to the ignite table(" +
                    igniteDB + "." + igniteTable + "), error limit was exceeded");
            return false;
        }
        return true;
    }

    private void cloneColumnToList(List<DestinationColumn> columnList, DestinationColumn toClone, String newColumnName) {

    }

    /**
     * Merges sizes into selectedColumns in place and returns the same list. Example: existing 100
     * and selected 150 gives 150; existing 100 and selected null keeps 100. Every selected name
     * must be present in existingColumnList.
     */
    private List<DestinationColumn> updateDestinationColumnsWithNewSize(List<DestinationColumn> existingColumnList,
                                                                        List<DestinationColumn> selectedColumns) {
        Map<String, DestinationColumn> existingColumnMap = new HashMap<>();
        for (DestinationColumn existingTableColumn : existingColumnList) {
            existingColumnMap.put(existingTableColumn.getName(), existingTableColumn);
        }

        for (DestinationColumn column : selectedColumns) {

            Integer newSize = existingColumnMap.get(column.getName()).getDestinationSize();
            Integer selectedSize = column.getDestinationSize();
            if (selectedSize != null) newSize = selectedSize > newSize ? selectedSize : newSize;

            column.setDestinationSize(newSize);
        }

        return selectedColumns;
    }

    /**
     * Inserts a new document without removing earlier ones, so callers purge first to keep one
     * document per table and destination. entityId must be a valid ObjectId hex string, or the
     * ObjectId constructor throws.
     */
    protected void updateMetaStore(List<DestinationColumn> destinationColumns,
                                   Timestamp maxSourceTimeStamp, boolean tablePreexisting) {
        DBObject tableExportObject = new BasicDBObject();
        tableExportObject.put("columns", ExportUtils.convertToDBList(destinationColumns));
        tableExportObject.put("tableId", new ObjectId(entityId));
        tableExportObject.put("destination", "IGNITE");
        tableExportObject.put("lastExportedTime", maxSourceTimeStamp);
        tableExportObject.put("table_preexisting", tablePreexisting);

        mongoStore.insert("tables_export", tableExportObject);
    }

    /**
     * A null list and an empty list are both rejected, with the same message in the log and the
     * job summary.
     */
    private boolean validateNaturalKeys() {
        if (naturalKeyList == null || naturalKeyList.size() == 0) {
            LOGGER.error("Natural key not provided. Please check export configuration.");
            ProgressUtil.addToJobSummary(jobId, this.jobType, "Natural key not provided. Please check export configuration.");
            return false;
        }
        return true;
    }

    /**
     * Compatible means the target has at least as many columns as the source, and each source
     * column, matched by exact name, exists in the target with a compatible type. Extra target
     * columns are allowed. The loop checks every column instead of stopping at the first failure,
     * so all mismatches get logged.
     */
    protected boolean checkTableCompatibility(List<DestinationColumn> sourceTableColumns,
                                           List<DestinationColumn> targetTableColumns) {

        LOGGER.debug("Checking source and target table compatibility ...");

        LOGGER.debug("Source table columns: " + sourceTableColumns);
        LOGGER.debug("Target table columns: " + targetTableColumns);

        // Quick reject on count. Example: 3 source columns against 2 target columns fails here
        // without any per-column check.
        if (targetTableColumns.size() < sourceTableColumns.size()) {
            LOGGER.debug("Source and target table column size mismatch. source columns: " + sourceTableColumns.size() +
                    " target columns: " + targetTableColumns.size());
            return false;
        }


        boolean isCompatible = true;

        // Names are matched exactly. Source names are already uppercased by
        // getSourceTableColumnList, so target names have to match that case.
        Map<String, DestinationColumn> targetColumnMap = new HashMap<>();
        Map<String, DestinationColumn> sourceColumnMap = new HashMap<>();

        for (DestinationColumn column : sourceTableColumns) {
            sourceColumnMap.put(column.getName(), column);
        }

        for (DestinationColumn column : targetTableColumns) {
            targetColumnMap.put(column.getName(), column);
        }


        for (Map.Entry<String, DestinationColumn> sourceColumnEntry : sourceColumnMap.entrySet()) {
            DestinationColumn sourceColumn = sourceColumnEntry.getValue();
            DestinationColumn destinationColumn = targetColumnMap.get(sourceColumnEntry.getKey());

            if (!checkColumnCompatibility(sourceColumn, destinationColumn)) {
                LOGGER.debug("compatibility check failed for: selected column -> " + sourceColumn);
                LOGGER.debug("compatibility check failed for: existing column -> " + destinationColumn);
                isCompatible = false;
            }
        }

        if (isCompatible) {
            LOGGER.debug("Tables are compatible");
        } else {
            LOGGER.debug("Tables are not compatible");
        }

        return isCompatible;
    }

    /**
     * Returns the selected VARCHAR or NVARCHAR columns whose size exceeds the existing column's
     * size. Example: existing size 50 and selected size 80 makes the column violating; 80 and 50
     * does not.
     */
    protected List<DestinationColumn> getViolatingColumns(List<DestinationColumn> existingColumnList, List<DestinationColumn> selectedColumns) {

        List<DestinationColumn> violatingColumns = new ArrayList<>();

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

            if ((selectedColumn.getSqlType() == Types.VARCHAR
                    || selectedColumn.getSqlType() == Types.NVARCHAR)
                    && existingColumn.getDestinationSize() < selectedColumn.getDestinationSize()) {
                violatingColumns.add(selectedColumn);
            }
        }

        LOGGER.debug("Violating columns: " + violatingColumns);

        return violatingColumns;
    }

    /**
     * Three outcomes. A missing target column fails. Types IgniteTypeUtil calls compatible pass
     * silently. An OTHER target backed by java.math.BigDecimal accepts DECIMAL or NUMERIC, and
     * warning-level compatibility passes with a log warning. Everything else fails.
     */
    private boolean checkColumnCompatibility(DestinationColumn selectedColumn, DestinationColumn existingColumn) {
        boolean status = true;

        if (existingColumn == null) {
            LOGGER.debug("selectedColumn:" + selectedColumn + " is not present in the target table");
            return false;
        }

        if (!IgniteTypeUtil.areTypesCompatible(
                selectedColumn.getSqlType(),
                existingColumn.getSqlType())) {
            // Target columns typed OTHER with a BigDecimal class name are treated as decimals, so
            // DECIMAL or NUMERIC source columns are accepted for them.
            if (existingColumn.getSqlType().equals(Types.OTHER) &&
                    (selectedColumn.getSqlType().equals(Types.DECIMAL) ||
                            selectedColumn.getSqlType().equals(Types.NUMERIC)) &&
                    existingColumn.getClassName() != null &&
                    existingColumn.getClassName().equalsIgnoreCase("java.math.BigDecimal")) {
                LOGGER.debug("Found \"OTHER\" dataType with BigDecimal java class. Converting it to Decimal.");
            } else if (IgniteTypeUtil.areTypesCompatibleWithWarning(
                    selectedColumn.getSqlType(),
                    existingColumn.getSqlType())) {
                LOGGER.warn("sqlType is different for column \"" + selectedColumn.getName() + "\".");
            } else {
                LOGGER.error("sqlType is different for column or not compatible: " + selectedColumn.getName());
                status = false;
            }
        }
        return status;
    }

    /**
     * Passes when the Ignite row count is at least the Hive row count minus errorLimit. Example:
     * 1000 Hive rows with errorLimit 10 pass if Ignite holds 990 or more, and fail at 989.
     */
    protected boolean validateData(String igniteSchema, String igniteTable,
                                   String hiveSchema, String hiveTable, Integer errorLimit) throws SQLException {
        long destinationNumRows = igniteHelper.getRowCount(igniteSchema, igniteTable);
        LOGGER.debug("Ignite table row count: " + destinationNumRows);
        String sourceNumRowsString;

        try {
            sourceNumRowsString = HiveUtils.getRowCount(hiveSchema, hiveTable, null, null,
                    this.jobId, this.jobType, false);
            LOGGER.debug("Hive table row count: " + sourceNumRowsString);
        } catch (SQLException e) {
            LOGGER.error("Could not get hive row count.");
            throw new IWException(e);
        }

        // The Hive count arrives as a string. A non-numeric value throws NumberFormatException
        // here.
        Long sourceNumRows = Long.valueOf(sourceNumRowsString);
        ProgressUtil.addToJobSummary(jobId, this.jobType, "validating number of rows... ");
        LOGGER.debug("Error Limit: " + errorLimit);
        if ((sourceNumRows - errorLimit) > destinationNumRows) {
            ProgressUtil.addToJobSummary(jobId, jobType, "validating number of rows failed ");
            return false;
        }
        ProgressUtil.addToJobSummary(jobId, jobType, "validating number of rows succeeded ");

        return true;
    }

    /**
     * Returns the maximum of the timestamp column that ExportUtils picks for parentEntityType.
     * This value marks how far an export has reached. The cast requires the max-value map to hold
     * a Timestamp for that column.
     */
    protected Timestamp calculateExportTimestamp(String parentEntityType, String hiveSchema, String hiveTableName) throws SQLException {
        Timestamp exportTimestamp;

        LOGGER.debug("calculating export timestamp");

        List<String> timestampColumnList = new ArrayList<>();
        String timestampColumn = ExportUtils.getTimestampColumn(parentEntityType);
        timestampColumnList.add(timestampColumn);

        Map<String, Object> maxValueMap = HiveUtils.getMaximumValueOfColumns(hiveSchema, hiveTableName, timestampColumnList, this.jobId, this.jobType);
        exportTimestamp = (Timestamp) maxValueMap.get(timestampColumn);


        LOGGER.debug("exportTimestamp: " + exportTimestamp);
        return exportTimestamp;
    }

    /**
     * Picks the Hive columns that the user selected, matching names case-insensitively. The
     * results use uppercase names, keep Hive schema order, copy the selection's special-character
     * flag and get Ignite's effective SQL type. Example: selection "id","Name" against Hive
     * columns id,name,age gives ID,NAME.
     */
    protected List<DestinationColumn> getSourceTableColumnList(String hiveSchema, String hiveTableName,
                                                               List<DestinationColumn> selectedColumnList) throws SQLException {

        HashMap<String, DestinationColumn> columnListMap = new HashMap<>();
        for (DestinationColumn destinationColumn : selectedColumnList) {
            columnListMap.put(destinationColumn.getName().toUpperCase(), destinationColumn);
        }

        LOGGER.debug("Fetching column names for hive table: `" + hiveSchema + "`." + hiveTableName);

        JSONObject tableSchema = HiveUtils.getSchema(hiveSchema, hiveTableName, this.jobId, this.jobType);
        JSONArray hiveColumnList = (JSONArray) tableSchema.get("columns");
        List<DestinationColumn> destinationColumns = new ArrayList<DestinationColumn>();

        for (Iterator<Object> column = hiveColumnList.iterator(); column.hasNext(); ) {
            JSONObject col = (JSONObject) column.next();
            BasicDBObject destCol = new BasicDBObject(col);
            String originalName = (String) col.get("name");
            // size is not updated here; it is taken from the target table columns later
            if (columnListMap.containsKey(originalName.toUpperCase())) {
                DestinationColumn destinationColumn = new DestinationColumn(destCol);
                destinationColumn.setName(originalName.toUpperCase());
                destinationColumn.setDestinationName(originalName.toUpperCase());
                destinationColumn.setHasSpecialCharacters(columnListMap.get(originalName.toUpperCase()).getHasSpecialCharacters());
                destinationColumn = igniteHelper.setEffectiveSQLType(destinationColumn);
                destinationColumns.add(destinationColumn);
                LOGGER.debug("Found column: " + destinationColumn.getName());
            }
        }

        // Fails when a selected column is not in Hive, and also when two selected names differ
        // only by case, because the uppercase map collapses them and the counts no longer match.
        if (destinationColumns.size() != selectedColumnList.size()) {
            LOGGER.debug("target columns: " + destinationColumns);
            LOGGER.debug("selected column list: " + selectedColumnList);
            throw new IWException("All the columns selected are not present in Hive, please check the logs");
        }

        return destinationColumns;
    }

    /**
     * Overwrites both the size and the destination size with the measured maximum length, but only
     * for columns present in the length map, i.e. the ones shouldCalculateMaxLen accepts. Other
     * columns keep their sizes.
     */
    protected List<DestinationColumn> calculateSizeForColumns(String hiveSchema, String hiveTableName,
                                                              List<DestinationColumn> destinationColumns) {

        Map<String, Integer> maxLenMap = getMaxLengthMap(hiveSchema, hiveTableName, destinationColumns);
        LOGGER.debug("maxLenMap: " + maxLenMap);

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
     * Only VARCHAR, BINARY and NVARCHAR columns are measured. Any failure adds a job-summary hint
     * that the Hive table may be missing and is rethrown as IWException.
     */
    protected Map<String, Integer> getMaxLengthMap(String hiveDatabase, String hiveTable, List<DestinationColumn> hiveColumnList) {

        List<String> lengthQueryColumnList = new ArrayList<>();
        for (DestinationColumn destinationColumn : hiveColumnList) {
            if (shouldCalculateMaxLen(destinationColumn.getSqlType())) {
                lengthQueryColumnList.add(destinationColumn.getName());
            }
        }

        try {
            return HiveUtils.getMaximumLengthOfColumns(hiveDatabase, hiveTable, lengthQueryColumnList, this.jobId, this.jobType);
        } catch (Exception e) {
            ProgressUtil.addToJobSummary(jobId, jobType, "Could not get maximum length of columns, Does hive table exist ?");
            LOGGER.error(Throwables.getStackTraceAsString(e));
            throw new IWException(e);
        }
    }

    /**
     * A null type is never measured.
     */
    protected boolean shouldCalculateMaxLen(Integer sqlType) {
        if (sqlType != null && (sqlType.equals(Types.VARCHAR) ||
                sqlType.equals(Types.BINARY) ||
                sqlType.equals(Types.NVARCHAR))) {
            return true;
        }
        return false;
    }

    /**
     * Removes every document matching this table and the IGNITE destination, not just one.
     */
    protected void purgeMetaStore() {
        mongoStore.remove("tables_export", getMetaStoreQueryObject());
    }

    /**
     * The (tableId, destination) pair is the key shared by the lookup, purge and replace of export
     * metadata.
     */
    protected DBObject getMetaStoreQueryObject() {
        DBObject queryObject = new BasicDBObject();
        queryObject.put("tableId", new ObjectId(entityId));
        queryObject.put("destination", "IGNITE");
        return queryObject;
    }


    /**
     * The incremental path treats a null result as "no previous export" and falls back to a full
     * export.
     */
    protected DBObject getMongoDBObject() {
        return mongoStore.findOne("tables_export", getMetaStoreQueryObject());
    }

    /**
     * Changes the given object itself and writes it back matched by its _id, so fields not set
     * here, such as table_preexisting, stay as they were.
     */
    protected void updateMongoForIncremental(DBObject exportTableObject, List<DestinationColumn> destinationColumns,
                                             Timestamp currentExportTimestamp) {
        exportTableObject.put("columns", ExportUtils.convertToDBList(destinationColumns));
        exportTableObject.put("lastExportedTime", currentExportTimestamp);

        DBObject queryObj = new BasicDBObject();
        queryObj.put("_id", (ObjectId) exportTableObject.get("_id"));
        mongoStore.update("tables_export", exportTableObject, queryObj);
    }

    /**
     * Requires lastExportedTime to be stored as a Date, which is how updateMetaStore and
     * updateMongoForIncremental write the Timestamp.
     */
    protected Timestamp getPreviousExportedTimestamp(DBObject exportedTableObject) {
        return (new Timestamp(((Date) exportedTableObject.get("lastExportedTime")).getTime()));
    }

    /**
     * Grants Hive permission on the temp table name when authorization is enabled and reports the
     * start and end steps to the job summary.
     */
    protected void createTempHiveTable(String hiveSchema, String tempHiveTableName,
                                       List<DestinationColumn> columns, Map<String, String> derivedColumns)
            throws SQLException {
        LOGGER.info("creating temp hive table...");
        ProgressUtil.addToJobSummary(jobId, this.jobType, "creating temp hive table (" + hiveSchema + "." + tempHiveTableName + ")...");
        updateRangerIfNeeded(hiveSchema, tempHiveTableName);
        IWPathUtil.getSourceTableExportPath(new ObjectId(entityId));

        ProgressUtil.addToJobSummary(jobId, this.jobType, "successfully created temp table");

    }

    /**
     * Permission is granted before the table is built. The table copies the selected columns of
     * the hiveTableName field (not a parameter), keeps rows between the two timestamps on the
     * parentEntityType timestamp column, adds derivedColumns when non-null, and is stored under
     * the entity's export path.
     */
    protected void createTempHiveTableForCDC(String hiveSchema, String tempHiveTableName,
                                             List<DestinationColumn> columns, String parentEntityType,
                                             Timestamp previousExportedTime, Timestamp currentExportTimestamp,
                                             Map<String, String> derivedColumns)
            throws SQLException {
        LOGGER.info("creating temp hive table...");
        ProgressUtil.addToJobSummary(jobId, this.jobType, "creating temp hive table (" + hiveSchema + "." + tempHiveTableName + ")...");
        updateRangerIfNeeded(hiveSchema, tempHiveTableName);
        String storageLocation = IWPathUtil.getSourceTableExportPath(new ObjectId(entityId));
        ExportHiveUtils.createDuplicateHiveTableWithTimestamp(hiveSchema, hiveTableName,
                tempHiveTableName, columns, storageLocation, true, ExportUtils.getTimestampColumn(parentEntityType),
                previousExportedTime, currentExportTimestamp,
                this.jobId, this.jobType, derivedColumns);
        ProgressUtil.addToJobSummary(jobId, this.jobType, "successfully created temp table");
    }

    /**
     * Does nothing unless authorization is enabled. When it is, the job's policy utilities grant
     * Hive export permission on the temp table, and an IOException is rethrown as IWException.
     */
    private void updateRangerIfNeeded(String hiveSchema, String tempHiveTableName){

        if(AuthorizationUtil.isAuthEnabled()) {
            try {
                PolicyUtilsAPI policyUtils = AuthorizationUtil.getPolicyUtils(this.jobId);
                policyUtils.grantHivePermissionForExport(hiveSchema, tempHiveTableName);
            } catch (IOException e) {
                throw new IWException(e);
            }

        }

    }

    /**
     * Rebuilds the columns stored by the last export. The incremental path uses them as the target
     * schema for compatibility and size merging.
     */
    protected List<DestinationColumn> getPreviouslyExportedColumns(DBObject exportedTableObject) {
        return ExportUtils.convertToDestinationColumnList((BasicDBList) exportedTableObject.get("columns"));
    }

    @Override
    public String getEntityId() {
        return this.entityId;
    }

}
