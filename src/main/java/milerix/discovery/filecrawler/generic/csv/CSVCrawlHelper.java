/*
 * Supplies the delimited-file behaviour of the generic crawler. Type detection and sample data are
 * passed to CSVUtils, while configureMr reads the delimiter, quote, escape, encoding, header and
 * footer counts and the record separator from the table object and writes them into the job
 * configuration. FlatFileToHiveInputFormat.createRecordReader reads these same keys back, with its
 * own defaults for any that are absent. The table's HDFS base path is picked according to whether
 * the table is a managed Hive table.
 */
package milerix.discovery.filecrawler.generic.csv;

import com.mongodb.DBObject;

import milerix.discovery.filecrawler.generic.csv.inputformat.FlatFileToHiveInputFormat;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.filecrawler.generic.parser.csv.CSVConstants;
import milerix.tools.filecrawler.generic.parser.csv.CSVUtils;
import milerix.tools.filecrawler.generic.parser.csv.FlatfileConstants;
import milerix.tools.filecrawler.generic.typedetection.Datatype;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.bson.types.ObjectId;

/**
 * Crawl helper for delimited files: types and sample data through CSVUtils, and jobs read through
 * FlatFileToHiveInputFormat with the table's file properties.
 */
public class CSVCrawlHelper extends CrawlHelper {

    /**
     * Filled by configureMr and holding the values of its most recent call; before the first call
     * they are Java defaults.
     */
    protected String delimiter;
    protected char escape;
    protected char quote;
    protected String encoding;
    protected int headerCount;
    protected int footerCount;
    protected String recordSeparator;

    public CSVCrawlHelper() {
    }

    @Override
    public Map<String, Datatype> detectTypes(DBObject tableObjFromJob, FileSystem inputFs, FileSystem outputFs,
                                             String sourceBasePath, String hostType, DBObject sourceObj) {
        // Type detection works wholly through CSVUtils with the same arguments.
        return CSVUtils.detectTypes(tableObjFromJob, inputFs, outputFs, sourceBasePath, hostType, sourceObj);
    }

    @Override
    public void getSampleData(DBObject tableObjFromJob, FileSystem inputFs, FileSystem outputFs,
                              String sourceBasePath, String hostType, DBObject sourceObj) {
        CSVUtils.getSampleData(tableObjFromJob, inputFs, outputFs, sourceBasePath, hostType, sourceObj);
    }

    @Override
    public void configureMr(DBObject tableObjFromJob, DBObject sourceObj, Job job) {
        // The getters are read in turn and each result is kept in a field before the job
        // configuration is written from those fields.
        delimiter = getDelimiter(tableObjFromJob);
        escape = getEscapeChar(tableObjFromJob);
        quote = getQuoteChar(tableObjFromJob);
        encoding = getEncoding(tableObjFromJob);
        headerCount = getHeaderCount(tableObjFromJob);
        footerCount = CSVUtils.getFooterCount(tableObjFromJob);
        recordSeparator = getRecordSeparator(tableObjFromJob);
        configureCSVSettings(job, delimiter, escape, quote, encoding, headerCount, footerCount, recordSeparator, tableObjFromJob);
    }

    protected void configureCSVSettings(Job job, String delimiter, char escape, char quote, String encoding,
                                        int header, int footer, String recordSep, DBObject tableObjFromJob) {
        // The table id as a string is the key for the per-table parser setting and the
        // column-order flag.
        String tableId = tableObjFromJob.get("_id").toString();
        Configuration configuration = job.getConfiguration();
        // The input format comes from getInputFormat, so the class chosen there is the one that
        // reads these settings.
        job.setInputFormatClass(getInputFormat());
        configuration.set(FlatfileConstants.FLATFILE_TYPE, FlatfileConstants.FLATFILE_CSV);
        // The parser library comes from the per-table setting of the current global job object,
        // falling back to IWConstants.CSV_PARSER_LIB_DEFAULT.
        configuration.set(FlatfileConstants.FLATFILE_PARSER, IngestionConfig.getStringFromTable(
                IngestionGlobalParams.getJobObject(), tableId, "CSV_PARSER_LIB", IWConstants.CSV_PARSER_LIB_DEFAULT));
        configuration.set(FlatfileConstants.FLATFILE_INPUT_FILE_ENCODING, encoding);
        configuration.setInt(FlatfileConstants.FLATFILE_HEADER_COUNT, header);
        configuration.setInt(FlatfileConstants.FLATFILE_FOOTER_COUNT, footer);
        configuration.set(FlatfileConstants.FLATFILE_RECORD_SEPERATOR, recordSep);
        configuration.set(CSVConstants.CSV_DELIMITER_CHAR, delimiter);
        // One quote character is written as both the opening and the closing quote.
        configuration.set(CSVConstants.CSV_OPEN_QUOTE_CHAR, String.valueOf(quote));
        configuration.set(CSVConstants.CSV_CLOSE_QUOTE_CHAR, String.valueOf(quote));
        configuration.set(CSVConstants.CSV_ESCAPE_CHAR, String.valueOf(escape));
        // The column-order flag is looked up by table id, not taken from the table object.
        configuration.setBoolean("MAINTAIN_COLUMN_ORDER", IWUtil.getMaintainColumnOrder(tableId));
    }

    public String getDelimiter(DBObject tableObjFromJob) {
        return CSVUtils.getDelimiter(tableObjFromJob);
    }

    public char getQuoteChar(DBObject tableObjFromJob) {
        return CSVUtils.getQuoteChar(tableObjFromJob);
    }

    public char getEscapeChar(DBObject tableObjFromJob) {
        return CSVUtils.getEscapeChar(tableObjFromJob);
    }

    public int getHeaderCount(DBObject tableObjFromJob) {
        return CSVUtils.getHeaderCount(tableObjFromJob);
    }

    public String getEncoding(DBObject tableObjFromJob) {
        // An empty or missing encoding becomes FlatfileConstants.DEFAULT_INPUT_FILE_ENCODING, so
        // the configuration never gets an empty encoding.
        return StringUtils.defaultIfEmpty(CSVUtils.getEncoding(tableObjFromJob), FlatfileConstants.DEFAULT_INPUT_FILE_ENCODING);
    }

    @Override
    public String getHDFSSourcePath(DBObject tableObj) {
        // The cast requires the table's _id to be an ObjectId.
        ObjectId tableId = (ObjectId) tableObj.get("_id");
        // Managed Hive tables read from their CSV path; all other tables read from the source
        // table base path.
        if (CrawlHelper.isIWManagedHiveTable(tableObj)) {
            return IWPathUtil.getSourceTableCsvPath(tableId);
        }
        return IWPathUtil.getSourceTableBasePath(tableId);
    }

    @Override
    public Class<? extends InputFormat> getInputFormat() {
        return FlatFileToHiveInputFormat.class;
    }

    @Override
    public void configureHDFSBasePathForTable(DBObject tableObjFromJob, Job job) {
        // Stores the chosen path under "table_base_hdfs_path" for the job to read.
        job.getConfiguration().set("table_base_hdfs_path", getHDFSSourcePath(tableObjFromJob));
    }
}
