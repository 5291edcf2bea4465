package milerix.tools.QueryServiceUtility.query.service.copybookmetacrawl;

import com.google.common.base.Throwables;
import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.QueryServiceUtility.query.service.dfimetacrawl.DFIMetaCrawlService;
import milerix.tools.filecrawler.generic.parser.copybook.CopybookUtils;
import milerix.tools.mongodb.store;

import org.apache.log4j.Logger;
import org.bson.types.ObjectId;
import org.json.simple.JSONObject;

/**
 * Re-crawls the schema of one copybook table: the column types come from the table's copybook
 * layout and are written back as the table's "columns".
 */
public class CopybookMetaCrawlService extends DFIMetaCrawlService {

    public static final Logger LOGGER = Logger.getLogger(CopybookMetaCrawlService.class);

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
            saveColumns(tableObject, CopybookUtils.detectTypes(tableObject));
            constructResponse(response, false, "");
        } catch (Exception e) {
            LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
            constructResponse(response, true, e.getMessage());
        }
        return response;
    }
}
