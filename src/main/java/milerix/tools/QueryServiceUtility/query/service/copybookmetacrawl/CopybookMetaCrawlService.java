package milerix.tools.QueryServiceUtility.query.service.copybookmetacrawl;

import com.google.common.base.Throwables;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.filecrawler.Utils;
import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.filecrawler.generic.parser.copybook.CopybookUtils;
import milerix.tools.filecrawler.generic.typedetection.Datatype;
import milerix.tools.mongodb.store;
import milerix.tools.utils.IWUtil;

import java.util.Map;

import org.apache.log4j.Logger;
import org.bson.types.ObjectId;
import org.json.simple.JSONObject;

/**
 * Re-crawls the schema of one copybook table: the column types come from the table's copybook
 * layout and are written back as the table's "columns".
 */
public class CopybookMetaCrawlService {

    public static final Logger LOGGER = Logger.getLogger(CopybookMetaCrawlService.class);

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
    public JSONObject singleTableRecrawl(String sourceId, String tableId) {
        JSONObject response = new JSONObject();
        try {
            if (store.getObjectById("sources", new ObjectId(sourceId)) == null)
                throw new IWException("Source not found: " + sourceId);
            DBObject tableObject = store.getObjectById("tables", new ObjectId(tableId));
            Map<String, Datatype> typeMap = CopybookUtils.detectTypes(tableObject);
            BasicDBList tableCols = new BasicDBList();
            for (Map.Entry<String, Datatype> entry : typeMap.entrySet()) {
                tableCols.add(Utils.toColumn(entry.getKey(), entry.getValue()));
            }
            if (CrawlHelper.isRecordLevelProcessing(tableObject)) {
                CrawlHelper.appendFileNameColumns(tableCols, tableObject);
            }
            DBObject cols = new BasicDBObject();
            cols.put("columns", tableCols);
            store.set("tables", cols, (ObjectId) tableObject.get("_id"));
            IWUtil.addDefaultsAfterSchemaCrawl((ObjectId) tableObject.get("_id"));
            LOGGER.info("Metacrawl Successful for Table : " + tableObject.get("name"));
            constructResponse(response, false, "");
        } catch (Exception e) {
            LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
            constructResponse(response, true, e.getMessage());
        }
        return response;
    }

    /**
     * A true result means failure. Only then is the message stored.
     */
    @SuppressWarnings("unchecked")
    protected void constructResponse(JSONObject response, boolean result, String message) {
        response.put("error", result);
        if (result)
            response.put("errorOutput", message);
        else
            response.put("success", true);
    }
}
