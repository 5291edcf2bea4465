/*
 * Runs a schema crawl for one table. runmetacrawl loads the table and source documents from the
 * store, resolves the source base path and hdfs_path to Hadoop file systems, and sets up cloud
 * authentication when the connection's host_type is cloud. It then asks the table's crawl helper
 * for a map from column name to type. saveColumns turns that map into the table's columns list,
 * writes it back and calls addDefaultsAfterSchemaCrawl, and constructResponse fills the JSON
 * reply; both are protected, and the copybook service subclass reuses them.
 */
package milerix.tools.QueryServiceUtility.query.service.dfimetacrawl;

import com.google.common.base.Throwables;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.filecrawler.generic.CrawlHelperFactory;
import milerix.tools.cloud.AuthUtil;
import milerix.tools.filecrawler.Utils;
import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.filecrawler.generic.typedetection.Datatype;
import milerix.tools.hadoop.conf.IWConfiguration;
import milerix.tools.mongodb.store;
import milerix.tools.utils.IWUtil;

import java.util.Map;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;
import org.json.simple.JSONObject;

/**
 * Crawls the schema of a structured-file (DFI) table: detects the column types from the source
 * files with the table's crawl helper and writes them back as the table's "columns".
 */
public class DFIMetaCrawlService {

    public static final Logger LOGGER = Logger.getLogger(DFIMetaCrawlService.class);

    @SuppressWarnings("unchecked")
    public JSONObject getTrackingJSON() {
        JSONObject obj = new JSONObject();
        obj.put("status", "successfully deployed");
        return obj;
    }

    /**
     * Never throws. The returned JSON always has "error", plus "success" when the crawl works or
     * "errorOutput" when it fails.
     */
    public JSONObject runmetacrawl(String tableId, String sourceId) {
        JSONObject response = new JSONObject();
        try {
            // new ObjectId throws IllegalArgumentException for text that is not a valid ObjectId
            // hex string; the catch below turns that into an error reply instead of letting it
            // escape.
            DBObject tableObject = store.getObjectById("tables", new ObjectId(tableId));
            DBObject sourceObj = store.getObjectById("sources", new ObjectId(sourceId));
            DBObject sourceConnection = (DBObject) CrawlHelper.getNonNull(sourceObj, "connection");
            String sourceBasePath = CrawlHelper.getSourceBasePath(sourceObj);
            String targetBasePath = CrawlHelper.getNonEmpty(sourceObj, "hdfs_path");
            // Hadoop picks the file system from the scheme of hdfs_path; a path without a scheme
            // resolves to the configuration's default file system.
            FileSystem outputFs = new Path(targetBasePath).getFileSystem(IWConfiguration.getConf());
            String hostType = CrawlHelper.getHostType(null, sourceObj, sourceConnection);
            // Calling equals on the literal keeps a null host_type from throwing here.
            if ("cloud".equals(CrawlHelper.getNonNull(sourceConnection, "host_type"))) {
                AuthUtil.configure("", sourceId);
            }

            CrawlHelper crawlHelper = CrawlHelperFactory.getCrawlHelper(sourceObj, tableObject);
            // The source file system is resolved from sourceBasePath in the same way. Both file
            // systems, the base path, the host type and the source document go to detectTypes, and
            // saveColumns stores the map it returns.
            saveColumns(tableObject, crawlHelper.detectTypes(tableObject, new Path(sourceBasePath).getFileSystem(IWConfiguration.getConf()), outputFs, sourceBasePath, hostType, sourceObj));
            constructResponse(response, false, "");
        } catch (Exception e) {
            LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
            constructResponse(response, true, e.getMessage());
        }
        return response;
    }

    /** Writes the detected types as the table's "columns" (plus the file-name columns of record-level tables). */
    protected void saveColumns(DBObject tableObject, Map<String, Datatype> typeMap) {
        BasicDBList tableCols = new BasicDBList();
        // Columns are added in the map's iteration order, so their order follows whichever Map
        // detectTypes returned.
        for (Map.Entry<String, Datatype> entry : typeMap.entrySet()) {
            tableCols.add(Utils.toColumn(entry.getKey(), entry.getValue()));
        }
        // File-name columns are appended after the detected ones, so they end up last in the list.
        if (CrawlHelper.isRecordLevelProcessing(tableObject)) {
            CrawlHelper.appendFileNameColumns(tableCols, tableObject);
        }
        DBObject cols = new BasicDBObject();
        cols.put("columns", tableCols);
        // The _id is cast to ObjectId before store.set runs, so an _id of another type throws
        // ClassCastException before anything is written.
        store.set("tables", cols, (ObjectId) tableObject.get("_id"));
        // Defaults are added only after the new columns have been stored.
        IWUtil.addDefaultsAfterSchemaCrawl((ObjectId) tableObject.get("_id"));
        LOGGER.info("Metacrawl Successful for Table : " + tableObject.get("name"));
    }

    /**
     * A true result means failure. Only then is the message stored.
     */
    @SuppressWarnings("unchecked")
    protected void constructResponse(JSONObject response, boolean result, String message) {
        // error is put in every case, so a caller can read it without checking that the key
        // exists.
        response.put("error", result);
        // Example: (response, true, "boom") gives error true and errorOutput "boom"; (response,
        // false, "") gives error false and success true.
        if (result)
            response.put("errorOutput", message);
        else
            response.put("success", true);
    }
}
