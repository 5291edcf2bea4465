/*
 * Supplies names and Hive query text for merge-on-read views over ingested tables. Table and
 * source records are read from the metadata store by id. The comparator column passed to the view
 * query is chosen from the table's sync type and the source database type.
 * getFilteredRealtimeViewQuery gathers the table name, merged data path, file format and Hive
 * schema, then has HiveUtils build a realtime view select. getHistoryViewFromQuery builds a
 * deleted-records query over the history view. Both wrap any failure in IWException, and the name
 * helpers derive companion object names from the full-load table name.
 */
package milerix.tools.utils;

import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;
import milerix.tools.hive.HiveUtils;
import milerix.tools.mongodb.store;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public class MergeOnReadUtils {
    public static Logger LOG = Logger.getLogger(MergeOnReadUtils.class);


    /**
     * useCommittedConfiguration reads the committed sync type instead of the current one;
     * getFilteredRealtimeViewQuery passes true.
     */
    public static String getComparatorColumn(DBObject sourceObj , DBObject tableObjFromJob, boolean useCommittedConfiguration){
        String comparatorColumn =null;
        String syncType=null;
        if (useCommittedConfiguration) {
            syncType = IWUtil.getSyncTypeFromCommittedConfiguration(tableObjFromJob);
        }else{
            syncType = IWUtil.getSyncType(tableObjFromJob);
        }
        // A null sync type throws here. For cdc-log, SQL Server and DB2 use
        // ZIW_SOURCE_START_TIMESTAMP, Oracle uses ZIW_SCN and SybaseIQ uses ZIW_OFFSET. Any other
        // database leaves the column null, which is logged and returned as is.
        if(syncType.equalsIgnoreCase("cdc-log")) {
            if (IWUtil.getDatabaseType(sourceObj).equalsIgnoreCase("SQL Server") || IWUtil.getDatabaseType(sourceObj).equalsIgnoreCase("DB2")) {
                comparatorColumn = "ZIW_SOURCE_START_TIMESTAMP";
            } else if (IWUtil.getDatabaseType(sourceObj).equalsIgnoreCase("ORACLE")) {
                comparatorColumn = "ZIW_SCN";
            } else if (IWUtil.getDatabaseType(sourceObj).equalsIgnoreCase("SybaseIQ")) {
                comparatorColumn = "ZIW_OFFSET";
            }
        }else if(syncType.equalsIgnoreCase("cdc-batch-id")){
            // The column name comes from the table's ingestion_configuration.batch_id_cdc_column;
            // an absent key yields null. Every other sync type, such as full-load, falls to
            // ZIW_SOURCE_START_TIMESTAMP.
            DBObject conf = (DBObject) tableObjFromJob.get("ingestion_configuration");
            comparatorColumn=(String) conf.get("batch_id_cdc_column");
        }
        else{
            comparatorColumn = "ZIW_SOURCE_START_TIMESTAMP";
        }
        LOG.info("Using "+comparatorColumn+" as Comparator Column ");
        return comparatorColumn;
    }

    /**
     * The watermarks arrive low then high, but are passed on to HiveUtils as high then low.
     */
    public static String getFilteredRealtimeViewQuery(ObjectId tableId,
                                                      String filterColumnName,
                                                      String lowWaterMarkValue,
                                                      String highWaterMarkValue,
                                                      boolean isStringFilter,
                                                      boolean readHistoryFromView
                                                       ) {
        try{
            DBObject tableObject = store.getObjectById("tables",tableId);
            String tableName = IWUtil.getHiveTableNameForTable(tableObject);
            String srcDir = IWPathUtil.getSourceTableMergedPath(tableId);
            ObjectId sourceId = (ObjectId)tableObject.get("source");
            DBObject sourceObj = store.getObjectById("sources",sourceId);
            // Both the format and the Hive schema are derived from what is stored at the merged
            // path, so the query depends on that data rather than on metadata alone.
            FormatUtils formatUtils = FormatUtilsFactory.getFormatUtil(FormatUtils.getFormat(srcDir).name());
            Boolean isFullLoadSyncTypeTable = IWUtil.getSyncTypeFromCommittedConfiguration(tableObject).equals("full-load");
            TypeInfo hiveSchema = formatUtils.getHiveSchema(new Path(srcDir),
                    IngestionFileSystemUtil.getFileSystem(srcDir),
                    tableId);
            String hiveSchemaName = HiveUtils.getHiveSchemaName(sourceId.toHexString());
            return HiveUtils.getRealtimeViewSelectStatement(tableName,
                    getCDCTableName(tableName),
                    hiveSchemaName,
                    getComparatorColumn(sourceObj,tableObject,true),
                    hiveSchema,
                    formatUtils.getFormatName(),
                    filterColumnName,
                    highWaterMarkValue,
                    lowWaterMarkValue,
                    isStringFilter,
                    isFullLoadSyncTypeTable,
                    readHistoryFromView);

        }catch (Exception e){
            throw new IWException(e);
        }
    }
    public static String getHistoryViewFromQuery(ObjectId tableId) {
        try{
            DBObject tableObject = store.getObjectById("tables",tableId);
            String tableName = IWUtil.getHiveTableNameForTable(tableObject);
            ObjectId sourceId = (ObjectId)tableObject.get("source");
            String hiveSchemaName = HiveUtils.getHiveSchemaName(sourceId.toHexString());
            return HiveUtils.getDeletedRecordsFromHistoryViewStatement(hiveSchemaName,tableName);
        }catch (Exception e){
            throw new IWException(e);
        }
    }

    /**
     * For example, "orders" gives "cdc_orders"; the realtime and history names follow the same
     * prefix pattern.
     */
    public static String getCDCTableName(String fullLoadTableName){
        return "cdc_" + fullLoadTableName;
    }
    public static String getRealtimeViewName(String fullLoadTableName){
        return "realtime_" + fullLoadTableName;
    }
    public static String getHistoryViewName(String fullLoadTableName){
        return "history_" + fullLoadTableName;
    }


}
