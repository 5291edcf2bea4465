/*
 * Chooses the CrawlHelper implementation for a source and table. REST sources get
 * GenericRestJSONCrawlHelper with "file" whatever file type the table declares. Otherwise the
 * table's file type, plus the record scope when the connection defines one, selects a helper, and
 * an unrecognised type throws IWException. The other methods return one specific helper directly,
 * and every method builds a new instance on each call.
 */
package milerix.discovery.filecrawler.generic;

import com.mongodb.DBObject;

import milerix.discovery.filecrawler.generic.avro.AvroCrawlHelper;
import milerix.discovery.filecrawler.generic.bson.BSONCrawlHelper;
import milerix.discovery.filecrawler.generic.csv.CSVCrawlHelper;
import milerix.discovery.filecrawler.generic.fixedwidth.FixedWidthCrawlHelper;
import milerix.discovery.filecrawler.generic.json.GenericRestJSONCrawlHelper;
import milerix.discovery.filecrawler.generic.json.JSONCrawlHelper;
import milerix.discovery.filecrawler.generic.sqdatajson.SqdataJsonCrawlHelper;
import milerix.discovery.filecrawler.generic.tpt.BCPCrawlHelper;
import milerix.discovery.filecrawler.generic.tpt.TPTCrawlHelper;
import milerix.discovery.filecrawler.generic.xml.XMLCrawlHelper;
import milerix.discovery.filecrawler.rest.json.RestJsonCrawlHelper;
import milerix.discovery.filecrawler.salesforce.SalesForceCrawlHelper;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.filecrawler.generic.CrawlHelper;

public class CrawlHelperFactory {

    public static CrawlHelper getCrawlHelper(DBObject sourceObj, DBObject tableObj) {
        if (CrawlHelper.isRestSource(sourceObj)) {
            return new GenericRestJSONCrawlHelper("file");
        }

        String fileType = CrawlHelper.getTableFileType(sourceObj, tableObj);
        // The source must have a connection object. recordScope stays null unless the connection
        // holds record_scope, and only the JSON and XML helpers receive it.
        DBObject connection = (DBObject) CrawlHelper.getNonNull(sourceObj, "connection");
        String recordScope = null;
        if (connection.containsField("record_scope")) {
            recordScope = CrawlHelper.getRecordScope(sourceObj);
        }
        return getCrawlHelper(fileType, recordScope);
    }

    public static CrawlHelper getCrawlHelper(String fileType, String recordScope) {
        // Matching ignores case for CSV, FIXED_WIDTH, SALESFORCE, COPYBOOK, BSON, REST_JSON and
        // DB2 but is exact for JSON, XML and AVRO, so "json" ends in the unsupported-type
        // exception. DB2 maps to SqdataJsonCrawlHelper.
        if ("CSV".equalsIgnoreCase(fileType)) {
            return new CSVCrawlHelper();
        } if ("JSON".equals(fileType)) {
            return new JSONCrawlHelper(recordScope);
        } else if ("XML".equals(fileType)) {
            return new XMLCrawlHelper(recordScope);
        } else if ("FIXED_WIDTH".equalsIgnoreCase(fileType)) {
            return new FixedWidthCrawlHelper();
        } else if ("SALESFORCE".equalsIgnoreCase(fileType)) {
            return new SalesForceCrawlHelper();
        } else if ("AVRO".equals(fileType)) {
            return new AvroCrawlHelper();
        } else if ("COPYBOOK".equalsIgnoreCase(fileType)) {
            return new CopybookCrawlHelper();
        } else if ("BSON".equalsIgnoreCase(fileType)) {
            return new BSONCrawlHelper();
        } else if ("REST_JSON".equalsIgnoreCase(fileType)) {
            return new RestJsonCrawlHelper();
        } else if ("DB2".equalsIgnoreCase(fileType)) {
            return new SqdataJsonCrawlHelper();
        }
        // A null file type matches no branch, because each comparison is called on the literal,
        // and ends here as "Unsupported file type null".
        throw new IWException("Unsupported file type " + fileType);
    }

    public static CrawlHelper getTPTCrawlHelper() {
        return new TPTCrawlHelper();
    }

    public static CrawlHelper getBCPCrawlHelper() {
        return new BCPCrawlHelper();
    }

    public static CrawlHelper getSalesForceCrawlHelper() {
        return new SalesForceCrawlHelper();
    }

    public static CrawlHelper getAvroCrawlHelper() {
        return new AvroCrawlHelper();
    }

    public static CrawlHelper getSqdataJsonCrawlHelper() {
        return new SqdataJsonCrawlHelper();
    }
}
