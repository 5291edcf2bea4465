/*
 * Static helpers for an RDBMS export step. They read a previous export's record (columns, key
 * lists, last export time) from a document in the "tables_export" collection. They compute the new
 * upper-bound timestamp as the maximum of a timestamp column in the source Hive table, and they
 * list column names. Lookup and purge share one query built from table id and destination, so both
 * act on the same documents.
 */
package milerix.discovery.export.rdbms.utils;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.export.DestinationColumn;
import milerix.discovery.export.utils.ExportUtils;
import milerix.tools.hive.HiveUtils;
import milerix.tools.mongodb.store;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public class DestinationUtil {

    private static final Logger LOGGER = Logger.getLogger(DestinationUtil.class.getName());

    /**
     * Strips every leading underscore, so "__orders" becomes "orders" and "___" becomes an empty
     * string; a null name throws NullPointerException.
     */
    public static String cleanDestinationName(String name){
        while(name.startsWith("_"))
            name=name.substring(1);
        return name;
    }

    public static List<DestinationColumn> getPreviouslyExportedColumns(DBObject exportedTableObject) {
        return ExportUtils.convertToDestinationColumnList((BasicDBList) exportedTableObject.get("columns"));
    }

    /**
     * Reads the list stored under the given field name and casts each element to String, keeping
     * list order, so the field must hold a list of strings.
     */
    public static List<String> getPreviouslyExportedKeys(DBObject exportedTableObject,String column) {
        List<String> primaryKeys = new ArrayList<>();
        BasicDBList basicDBList = (BasicDBList) exportedTableObject.get(column);
        for (int i = 0; i < basicDBList.size(); i++){
            primaryKeys.add((String) basicDBList.get(i));
        }
        return primaryKeys;
    }

    /**
     * Converts the stored Date to a Timestamp with the same millisecond value.
     */
    public static Timestamp getPreviousExportedTimestamp(DBObject exportedTableObject) {
        return new Timestamp(((Date) exportedTableObject.get("lastExportedTime")).getTime());
    }

    /**
     * The column is ZIW_UPDATED_TIMESTAMP when parentEntityType is "pipeline" and
     * ZIW_SOURCE_START_TIMESTAMP otherwise; the maximum HiveUtils returns for it must be a
     * Timestamp or the cast throws.
     */
    public static Timestamp calculateExportTimestamp(String parentEntityType, String hiveSchema, String hiveTableName
            , String jobId, String jobType) throws SQLException {
        LOGGER.info("calculating export timestamp");
        List<String> timestampColumnList = new ArrayList<>();
        String timestampColumn = ExportUtils.getTimestampColumn(parentEntityType);
        timestampColumnList.add(timestampColumn);
        Map<String, Object> maxValueMap =HiveUtils.getMaximumValueOfColumns( hiveSchema, hiveTableName, timestampColumnList,
                jobId, jobType);
        Timestamp exportTimestamp = (Timestamp) maxValueMap.get(timestampColumn);
        LOGGER.info("exportTimestamp: "+exportTimestamp);
        return exportTimestamp;
    }

    public static DBObject getMongoDBObject(store mongoStore, String entityId, String exportDestination) {
        return store.findOne("tables_export",getMongoQueryObject(entityId,exportDestination));
    }

    public static void purgeMongo(store mongoStore, String entityId, String exportDestination) {
        mongoStore.remove("tables_export",getMongoQueryObject(entityId,exportDestination));
    }

    /**
     * entityId must be a 24-character hex string, or the ObjectId constructor throws
     * IllegalArgumentException.
     */
    private static DBObject getMongoQueryObject(String entityId, String exportDestination){
        DBObject queryObject = new BasicDBObject();
        queryObject.put("tableId", new ObjectId(entityId));
        queryObject.put("destination",exportDestination);

        return queryObject;
    }

    public static String[] getSelectedColumnNames(List<DestinationColumn> destinationColumns) {
        String[] columnNames = new String[destinationColumns.size()];
        int i = 0;
        for (DestinationColumn destinationColumn : destinationColumns) {
            columnNames[i] = destinationColumn.getName();
            i++;
        }
        LOGGER.info("Selected column names : " + StringUtils.join(columnNames, ", "));
        return columnNames;
    }
}
