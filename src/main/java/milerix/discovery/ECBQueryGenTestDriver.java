/*
 * Runs one table import against an Oracle source with fixed inputs. It parses the job parameters
 * and opens a DBImport through DBUtils, then loads one table's job entry and its stored metadata.
 * configureSqoopParams receives a parameter map, and that same map then goes to importTable,
 * together with the fixed table name, schema, target directories and load-time placeholder.
 * DBImportParam is a builder-backed holder whose eleven fields follow the order of importTable's
 * arguments.
 */
package milerix.discovery;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.dbcrawler.rdbms.CrawlController;
import milerix.discovery.dbcrawler.rdbms.utils.DBImport;
import milerix.discovery.dbcrawler.rdbms.utils.DBUtils;
import milerix.discovery.utils.JobParameters;
import milerix.tools.metadata.manager.MetadataManager;
import milerix.tools.utils.IWUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import lombok.Builder;

import org.apache.commons.cli.ParseException;

public class ECBQueryGenTestDriver
{
    public static void main(String[] args) throws ParseException, IOException, java.text.ParseException {
        JobParameters params = new JobParameters(args);
        DBUtils dbUtils = new DBUtils("ORACLE");
        // The same false CDC flag is passed to getDB, configureSqoopParams and as the importTable
        // argument list's flags are fixed, so every call runs in non-CDC mode.
        boolean isCDC = false;
        DBImport dbImport = dbUtils.getDB(
                params.dbUrl,
                params.dbUser,
                params.dbPassword,
                params.driver, params.jobId, isCDC, params.isTPTorBCP);
        String tableId = "5c13539c16d5cf1a94d3d94c";

        DBObject tableFromJob = IWUtil.getTableFromJob(params.jobId, tableId);

        // A job table with no ingestion_configuration yields null here, and the get at the next
        // sync_type read throws NullPointerException.
        DBObject confObj = (DBObject)tableFromJob.get("ingestion_configuration");

        HashMap<String, String> sqoopParams = new HashMap<>();
        sqoopParams.put("sourceID", params.sourceID);
        String syncType = (String)confObj.get("sync_type");
        DBObject tableObject = MetadataManager.findById(tableId, "tables");

        // The literal "{{{loadTime}}}" is passed unchanged both here and to importTable.
        CrawlController.configureSqoopParams(tableFromJob, isCDC, null, tableObject, "{{{loadTime}}}", false, 0L, 0L, -1,
                dbImport, "FOOTBALL_PLAYER", confObj, syncType, sqoopParams,
                "VATS", params, null);

        dbImport.importTable("FOOTBALL_PLAYER",
                "VATS",
                params.sourceID, tableFromJob, sqoopParams, false, "/tmp/target", "/tmp/target/cdc", false, false, "{{{loadTime}}}");
    }

    /**
     * Lombok generates a static builder() with one setter per field.
     */
    @Builder
    static class DBImportParam
    {
        String origTableName;
        String schemaName;
        String sourceId;
        BasicDBObject tableObjectFromJob;
        Map<String, String> sqoopParams;
        Boolean isAppend;
        String targetDir;
        String updateDir;
        Boolean isSchemaChanged;
        Boolean isEncodePartition;
        String loadTime;
    }
}
