/*
 * Works out file-system export settings for a Hive table and keeps the record of when that table
 * was last exported. calculateExportTimestamp asks HiveUtils for the maximum of one timestamp
 * column, which getTimestampColumn picks from the parent entity type. buildExportConfig turns the
 * stored export configuration into a FileExportHiveConfig and picks either a full output directory
 * or a timestamped incremental one under the connection's target path. buildExportTableObject then
 * loads or creates the table's tables_export record and stamps it with that config's high
 * watermark. getPreviousExportedTimestamp reads that value back as the low watermark of the next
 * run. No method here writes the record back to the store.
 */
package milerix.discovery.export.utils;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.export.filesystem.FileExportHiveConfig;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.hive.HiveUtils;
import milerix.tools.mongodb.store;
import milerix.tools.utils.IWUtil;

import io.milerix.metadata.iwmeta.column.Column;
import io.milerix.metadata.iwmeta.job.export.file.Connection;
import io.milerix.metadata.iwmeta.job.export.file.ExportTableConfiguration;
import io.milerix.metadata.iwmeta.job.export.file.TargetSpecificParams;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.Path;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilesystemExportUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(FilesystemExportUtils.class.getName());

    /**
     * returns the timestamp column name for a hive/hive managed table
     * @param parentEntityType : the source of the hive table, pipeline or file source
     *
     * @return the updated timestamp column if the table is part of a pipeline, else the
     * target start timestamp column of a source hive table
     *
     * */
    public static String getTimestampColumn(String parentEntityType){
        // The match is exact and case-sensitive. Only "pipeline" selects the updated-timestamp
        // column, and every other value falls back to the target start column. A null argument
        // throws NullPointerException.
        if(parentEntityType.equals("pipeline")){
            return "ZIW_UPDATED_TIMESTAMP";
        }
        return "ZIW_TARGET_START_TIMESTAMP";
    }

    /**
     * Reads the greatest value of the table's timestamp column from Hive and returns it as the
     * upper bound of this export.
     */
    public static Timestamp calculateExportTimestamp(
            String parentEntityType,
            String hiveSchema,
            String hiveTableName,
            String jobId,String jobType)
            throws SQLException {
        LOGGER.info("calculating export timestamp");
        List<String> timestampColumnList = new ArrayList<>();
        String timestampColumn = getTimestampColumn(parentEntityType);
        // HiveUtils takes a list of columns and returns a map keyed by column name, so the single
        // column goes in a one-element list and is looked up again below by the same name.
        timestampColumnList.add(timestampColumn);
        Map<String, Object> maxValueMap = HiveUtils.getMaximumValueOfColumns(
                hiveSchema,
                hiveTableName,
                timestampColumnList,
                jobId, jobType);
        // Yields null if the map has no entry for the column. A stored value that is not a
        // Timestamp makes the cast throw ClassCastException.
        Timestamp exportTimestamp = (Timestamp) maxValueMap.get(timestampColumn);
        LOGGER.info("exportTimestamp: "+ exportTimestamp);
        return exportTimestamp;
    }

    /**
     * Reuses the stored tables_export record when one exists, so the fields it already holds
     * survive. Only tableId, lastExportedTime and destination are overwritten.
     */
    public static DBObject buildExportTableObject(FileExportHiveConfig exportConfig){
        /**
         * construct an export table object and return it for the hive path.
         */
        DBObject exportTableObject = getExportTableObject(exportConfig.getTableId());
        // No record exists on a table's first export, so a new empty document is filled instead.
        if (exportTableObject == null) {
            exportTableObject = new BasicDBObject();
        }
        // The table id must be a valid ObjectId hex string, or the ObjectId constructor throws
        // IllegalArgumentException. The same holds in getExportTableObject.
        exportTableObject.put("tableId", new ObjectId(exportConfig.getTableId()));
        // The config's high watermark stored here is what getPreviousExportedTimestamp returns as
        // the previous export time on the next run.
        exportTableObject.put("lastExportedTime", exportConfig.getHighWatermark());
        exportTableObject.put("destination", "FILESYSTEM");
        return exportTableObject;
    }

    // Get record from entity store
    public static DBObject getExportTableObject(String entityId) {
        // Matches on the same two keys that buildExportTableObject writes, so a record built there
        // and saved is found again here.
        DBObject queryObject = new BasicDBObject();
        queryObject.put("tableId", new ObjectId(entityId));
        queryObject.put("destination", "FILESYSTEM");
        return store.findOne("tables_export", queryObject);
    }

    /**
     * Assembles the Hive export config for one table. It derives the output directory, resolves
     * the Hive table name from the table id, reads columns and partition settings from the export
     * configuration, and hands all of it to getFileExportConfig. The current export timestamp
     * becomes the high watermark and the previous one the low watermark.
     */
    public static FileExportHiveConfig buildExportConfig(
            String jobId, String jobType,
            DBObject jobObject,
            BasicDBObject connectionObject,
            ExportTableConfiguration fileExportConfiguration,
            String hiveSchema, boolean isIncremental,
            Timestamp previousExportedTimestamp,
            Timestamp currentExportTimestamp,
            Timestamp now, String incrementalColumn,
                                                          Double progressWeight, String partitionDefaultValue) {
        Connection connection = fileExportConfiguration.getExportConfiguration().getConnection();
        TargetSpecificParams params = fileExportConfiguration.getExportConfiguration().getTargetSpecificParams();

        String exportPath = connection.getTargetPath();
        String relativePath = "full/csv";
        //if full load - full/csv // else by timestamp
        if (isIncremental) {
            relativePath = "cdc/csv/" + now.getTime();
        }
        exportPath = appendPath(exportPath, relativePath);
        String tableId = fileExportConfiguration.getTableId().getOid();
        LOGGER.debug("Fetching table for id " + tableId);
        String tableName = IWUtil.getHiveTableNameForTable(tableId);
        LOGGER.debug("Got table name " + tableName);
        // Fails before any config is built when the id resolves to no Hive table name.
        if (tableName == null || tableName.isEmpty()) {
            throw new IWException("Error: got empty table name for table id " + tableId);
        }

        List<Column> columns = fileExportConfiguration.getExportConfiguration().getColumns(); // columns
        Boolean isParitioned = fileExportConfiguration.getExportConfiguration().getPartitionKeyEnabled(); //partition enabled
        // An unset partition flag makes the export unpartitioned.
        isParitioned = isParitioned == null ? false : isParitioned;
        List<String> partitionKey = fileExportConfiguration.getExportConfiguration().getPartitionKey(); // partition keys

        FileExportHiveConfig config = getFileExportConfig(
                jobId, jobType, jobObject, connectionObject, hiveSchema,
                tableName, tableId, columns, isParitioned, partitionKey,partitionDefaultValue, isIncremental,
                incrementalColumn, previousExportedTimestamp, currentExportTimestamp,
                params, exportPath, progressWeight);

        LOGGER.debug("Hive export config: ");
        LOGGER.debug(config.toString());

        return config;

    }

    /**
     * Maps the arguments one to one onto the FileExportHiveConfig builder, taking the CSV
     * separators, the escape character and the null marker from the target-specific params. The
     * temp table name is the Hive table name plus _iwexport, so table orders uses orders_iwexport.
     */
    private static FileExportHiveConfig getFileExportConfig(String jobId, String jobType, DBObject jobObject, BasicDBObject connection,
                                                            String hiveSchema, String hiveTable, String tableId, List<Column> columns,
                                                            Boolean isParitioned, List<String> partitionKey,
                                                            String partitionDefaultValue, boolean isIncremental,
                                                            String incrementalColumn,
                                                            Timestamp previousExportedTimestamp,
                                                            Timestamp currentExportTimestamp,
                                                            TargetSpecificParams params, String exportPath, Double progressWeight) {
        return FileExportHiveConfig.builder()
                .jobId(jobId).jobType(jobType)
                .jobObject(jobObject)
                .connection(connection)
                .progressWeight(progressWeight)
                .exportPath(new Path(exportPath))
                .schema(hiveSchema)
                .tableId(tableId)
                .table(hiveTable)
                .tempTable(hiveTable+ "_iwexport")
                .columns(columns)
                .isPartitioned(isParitioned)
                .partitionColumns(partitionKey)
                .partitionDefaultValue(partitionDefaultValue)
                .fieldSeparator(params.getFieldSeparator())
                .escapeCharacter(params.getEscapeCharacter())
                .collectionItemSeparator(params.getCollectionItemSeparator())
                .mapKeyTerminator(params.getMapKeyTerminator())
                .lineSeparator(params.getLineSeparator())
                .nullValue(params.getNullValue())
                .isIncremental(isIncremental)
                .highWatermark(currentExportTimestamp) // lastUpdatedTimeStamp
                .lowWatermark(previousExportedTimestamp) //Time of last export
                .incrementalColumn(incrementalColumn)
                .build();
    }

    /**
     * Adds a separator only when path lacks a trailing slash, so /data/out and /data/out/ both
     * give /data/out/full/csv for subPath full/csv. A leading slash on subPath is kept as given.
     */
    private static String appendPath(String path, String subPath) {
        // Appending "/" if not present already
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        return path + subPath;
    }

    /**
     * gets the maximum exported timestamp for a table from table export object. if table_export object is null, not found
     * returns null, else the timestamp.
     * @param exportedTableObject : the table export object extracted from the store;
     * @return : the last exported timestamp, if not found, returns null
     *
     * */
    public static Timestamp getPreviousExportedTimestamp(DBObject exportedTableObject) {
        // The stored value must be a Date, and a Timestamp also counts, or the cast throws
        // ClassCastException. Rebuilding the value from epoch milliseconds keeps only millisecond
        // precision.
        if (exportedTableObject != null && exportedTableObject.get("lastExportedTime") != null) {
            return new Timestamp(((Date) exportedTableObject.get("lastExportedTime")).getTime());
        }
        return null;
    }
}
