/*
 * Rebuilds the stored column list of a fixed-width table from its source files and writes it back
 * to the tables collection. runmetacrawl loads the table and source documents and reads each
 * stored column's start position and width. It then has FixedWidthUtil detect a datatype per field
 * and pairs the detected field names with the stored column names by position. Each matched column
 * is rebuilt with its type, position and width, and file-name columns are appended for
 * record-level tables. The result is written to the table before defaults are added, and outcomes
 * are reported in a JSON object rather than thrown.
 */
package milerix.tools.QueryServiceUtility.query.service.fixedWidth;

import com.google.common.base.Throwables;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.QueryServiceUtility.query.service.dfimetacrawl.DFIMetaCrawlService;
import milerix.tools.cloud.AuthUtil;
import milerix.tools.dao.Column;
import milerix.tools.filecrawler.Utils;
import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.filecrawler.generic.parser.csv.FixedWidthUtil;
import milerix.tools.filecrawler.generic.typedetection.Datatype;
import milerix.tools.hadoop.conf.IWConfiguration;
import milerix.tools.mongodb.store;
import milerix.tools.utils.IWUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;
import org.json.simple.JSONObject;

public class FWMetaCrawlService {

    public static final Logger LOGGER = Logger.getLogger(DFIMetaCrawlService.class);

    /**
     * Returns a fixed status object that does not depend on any stored state.
     */
    @SuppressWarnings("unchecked")
    public JSONObject getTrackingJSON() {
        JSONObject obj = new JSONObject();
        obj.put("status", "successfully deployed");
        return obj;

    }

    /**
     * Needs tableId and sourceId as valid ObjectId hex strings; a malformed id, a missing document
     * or any failure below is caught and turned into an error response instead of propagating.
     */
    public JSONObject runmetacrawl(String tableId, String sourceId) {

        JSONObject response = new JSONObject();
        try {

            DBObject tableObject = store.getObjectById("tables", new ObjectId(tableId));
            // Read before type detection: maps each stored data column name to its
            // (start_position, fieldWidth) pair, which is used later to rebuild the columns.
            Map<String, Pair<Integer, Integer>> columnDetails= getColumnMap(tableObject);
            DBObject sourceObj = store.getObjectById("sources", new ObjectId(sourceId));
            DBObject sourceConnection = (DBObject) CrawlHelper.getNonNull(sourceObj, "connection");
            String sourceBasePath = CrawlHelper.getSourceBasePath(sourceObj);
            String targetBasePath = CrawlHelper.getNonEmpty(sourceObj, "hdfs_path");
            Configuration conf = IWConfiguration.getConf();
            boolean isRecordLevelProcessing = CrawlHelper.isRecordLevelProcessing(tableObject);
            FileSystem outputFs = new Path(targetBasePath).getFileSystem(conf);
            // The host type is passed to type detection below along with the source record.
            String hostType= CrawlHelper.getHostType(null,sourceObj,sourceConnection);

            // cloud sources need their credentials configured before file access
            String connectionHostType = (String) CrawlHelper.getNonNull(sourceConnection, "host_type");
            if ("cloud".equals(connectionHostType)) {
                AuthUtil.configure("", sourceId);
            }

            // Source files are read through the file system of the source base path, while
            // outputFs belongs to the hdfs_path target; the returned map's keys are the detected
            // field names in its iteration order.
            Map<String, Datatype> typeMap= FixedWidthUtil.detectTypes(tableObject,new Path(sourceBasePath).getFileSystem(IWConfiguration.getConf()),outputFs,sourceBasePath,hostType,sourceObj);
            List<String> generatedColumnNameList=getColumnList(typeMap);
            // Maps detected names to stored names by position: with stored columns id, an audit
            // column and name, the first detected name maps to id and the second to name.
            Map<String,String> columnNameMap= getColumnNameMapping(tableObject,generatedColumnNameList);

            BasicDBList tableCols = new BasicDBList();
            // Iterates in detection order, so the rebuilt column list follows the order of
            // typeMap.
            for (Map.Entry<String,Datatype> dtype :typeMap.entrySet() ) {
                String colName=columnNameMap.get(dtype.getKey());
                LOGGER.info("columnName after map "+colName);
                // A detected name with no stored counterpart (more fields than stored data
                // columns) gets no mapping and is dropped; mapped names are always present in
                // columnDetails because both maps skip the same columns.
                if (colName!=null) {
                    Pair<Integer,Integer> pair =columnDetails.get(colName);
                    tableCols.add(Utils.toFixedWidthColumn(colName, dtype.getValue(), true,pair.getKey(),pair.getValue()));
                }
            }

            // File-name columns are appended after the data columns, and only for record-level
            // processing.
            if (isRecordLevelProcessing) {
                CrawlHelper.appendFileNameColumns(tableCols, tableObject);
            }

            DBObject cols = new BasicDBObject();
            cols.put("columns", tableCols);
            // Writes the rebuilt list under the table's columns field; defaults are added only
            // after this write returns without throwing.
            store.set("tables", cols, (ObjectId) tableObject.get("_id"));
            IWUtil.addDefaultsAfterSchemaCrawl((ObjectId) tableObject.get("_id"));
            LOGGER.info("Metacrawl Successful for Table : " + tableObject.get("name"));
            constructResponse(response, false, "");
        } catch (IOException e) {
            LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
            constructResponse(response, true, e.getMessage());
        } catch (Exception e) {
            LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
            constructResponse(response, true, e.getMessage());
        }

        return response;
    }

    /**
     * Sets error to result; on failure it adds errorOutput with the message, otherwise it adds
     * success true and ignores the message.
     */
    protected void constructResponse(JSONObject response, boolean result, String message) {
        response.put("error", result);
        if (result)
            response.put("errorOutput", message);
        else
            response.put("success", true);

    }

    /**
     * Walks the stored columns in order, skipping audit columns and columns derived from the file
     * name. A column missing start_position or fieldWidth throws at the toString calls in the log
     * line, and runmetacrawl reports that as an error. A repeated name overwrites the earlier
     * pair.
     */
    private Map<String,Pair<Integer,Integer>> getColumnMap(DBObject tableObj) {
        Map<String,Pair<Integer,Integer>> fwColumnDetails= new LinkedHashMap<>();
        BasicDBList columnCursor=(BasicDBList) tableObj.get("columns");
        for (Object col : columnCursor) {
            BasicDBObject columnDbObj = ((BasicDBObject) col);
            LOGGER.info("processing column "+columnDbObj.toString());
            if (columnDbObj.containsKey("isAuditColumn") || Utils.fromFileName(new Column(columnDbObj))) {
                continue;
            }
            // create column map
            String name =(String)columnDbObj.get("name");
            Integer startPosition =(Integer)columnDbObj.get("start_position");
            Integer fieldWidth = (Integer)columnDbObj.get("fieldWidth");
            Pair<Integer,Integer> pair= Pair.of(startPosition,fieldWidth);
            LOGGER.info(" name  startPos fieldWidth "+name+","+startPosition.toString()+","+fieldWidth.toString());
            fwColumnDetails.put(name,pair);
        }
        return fwColumnDetails;
    }

    /**
     * Pairs the i-th kept stored column with the i-th detected name, using the same skip rule as
     * getColumnMap so that both maps cover the same columns; if there are more kept stored columns
     * than detected names, get(i) throws IndexOutOfBoundsException.
     */
    private Map<String,String> getColumnNameMapping(DBObject tableObj,List<String> columnNameFromDataTypeList) {
        BasicDBList columnCursor=(BasicDBList) tableObj.get("columns");
        Map<String,String> columnNameMap= new LinkedHashMap<>();
        int i=0;
        for (Object col : columnCursor) {
            BasicDBObject columnDbObj = ((BasicDBObject) col);
            if (columnDbObj.containsKey("isAuditColumn") || Utils.fromFileName(new Column(columnDbObj))) {
                continue;
            }
            String name =(String)columnDbObj.get("name");
            String genColName = columnNameFromDataTypeList.get(i);
            i++;
            LOGGER.info("GenColName " + genColName + " mongoName " + name);
            columnNameMap.put(genColName,name);
        }

        return columnNameMap;
    }

    /**
     * Copies typeMap's keys in its iteration order, which fixes the positional pairing in
     * getColumnNameMapping.
     */
    private List<String> getColumnList(Map<String,Datatype> typeMap) {
        List<String> columnNameList= new ArrayList<>();
        for (Map.Entry<String,Datatype> entry : typeMap.entrySet()) {
            columnNameList.add(entry.getKey());
        }
        return columnNameList;
    }
}
