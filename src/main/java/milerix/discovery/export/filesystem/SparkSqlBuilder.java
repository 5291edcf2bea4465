/*
 * Exports a Hive table to CSV through Spark. buildQueryStatement first builds a SELECT over the
 * configured schema and table, limited to rows newer than a low watermark when the export is
 * incremental. It then reads per-table CSV writer settings from the ingestion configuration and
 * writes the query result to the staging path. Every input comes from the FileExportHiveConfig
 * given to the package-private constructor, and the class keeps no other state.
 */
package milerix.discovery.export.filesystem;

import com.google.common.base.Joiner;

import milerix.discovery.utils.SparkUtils;
import milerix.tools.config.IngestionConfig;

import java.text.SimpleDateFormat;

import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkSqlBuilder {
    private FileExportHiveConfig fileExportHiveConfig;
    private static final Logger logger = LoggerFactory.getLogger(SparkSqlBuilder.class.getName());
    /**
     * Shared comma joiner that turns the column list into the SELECT projection, so [id, name]
     * becomes id,name.
     */
    private static Joiner joiner = Joiner.on(",");

    SparkSqlBuilder(FileExportHiveConfig fileExportHiveConfig){
        this.fileExportHiveConfig = fileExportHiveConfig;
    }

    /**
     * Does the whole export in one call: build the SQL, resolve the CSV options, then run the
     * query and write. It returns nothing, so a failure shows up only as an exception from Spark
     * or from the config lookups.
     */
    public void buildQueryStatement(){
        StringBuilder stringBuilder = new StringBuilder();
        HiveStatementBuilder hiveStatementBuilder = new HiveStatementBuilder(fileExportHiveConfig);
        // getColumnsList(false) supplies the projected column names, and they are joined as they
        // are, so any quoting a name needs must already be part of it.
        String columnList = joiner.join(hiveStatementBuilder.getColumnsList(false));
        SparkSession spark = SparkUtils.getSparkSession();
        // Schema and table are wrapped in backquotes so Spark SQL reads them as identifiers;
        // schema sales, table orders and columns a and b give SELECT a,b FROM `sales`.`orders`.
        stringBuilder.append(String.format("SELECT %s FROM `%s`.`%s`", columnList, this.fileExportHiveConfig.getSchema(),
                this.fileExportHiveConfig.getTable()));
        // Both sides are turned into epoch seconds with the same pattern and compared strictly, so
        // rows whose column equals the watermark to the second are left out. The watermark Date is
        // formatted by SimpleDateFormat in the JVM default time zone.
        if (this.fileExportHiveConfig.isIncremental)
            stringBuilder.append(String.format(" WHERE unix_timestamp(`%s` , 'yyyy-MM-dd HH:mm:ss') > unix_timestamp('%s' , 'yyyy-MM-dd HH:mm:ss')", this.fileExportHiveConfig.getIncrementalColumn(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(this.fileExportHiveConfig.getLowWatermark())));
        logger.info("Got string builder "+stringBuilder.toString());

        // Each CSV setting is looked up by key for this job and table, and the last argument is
        // the fallback used when nothing is configured, such as a double quote for the quote
        // character or true for the header. Separator, escape character, null value and quoteAll
        // come from the export config instead.
        String quote = IngestionConfig.getStringFromTable(this.fileExportHiveConfig.getJobObject(),this.fileExportHiveConfig.getTableId(),"quote_char_csv_export","\"");
        String charToEscapeQuoteEscaping = IngestionConfig.getStringFromTable(this.fileExportHiveConfig.getJobObject(),this.fileExportHiveConfig.getTableId(),"char_to_escape_quoting_csv_export","\\");
        Boolean header = IngestionConfig.getBooleanFromTable(this.fileExportHiveConfig.getJobObject(),this.fileExportHiveConfig.getTableId(),"header_spark_csv_export",true);
        String emptyValue = IngestionConfig.getStringFromTable(this.fileExportHiveConfig.getJobObject(),this.fileExportHiveConfig.getTableId(),"empty_value_csv_export","");
        Boolean escapeQuotes = IngestionConfig.getBooleanFromTable(this.fileExportHiveConfig.getJobObject(),this.fileExportHiveConfig.getTableId(),"escape_quotes_csv_export",true);
        String encoding = IngestionConfig.getStringFromTable(this.fileExportHiveConfig.getJobObject(),this.fileExportHiveConfig.getTableId(),"encoding_csv_export","UTF-8");
        String compression = IngestionConfig.getStringFromTable(this.fileExportHiveConfig.getJobObject(),this.fileExportHiveConfig.getTableId(),"compression_csv_export","none");
        String dateFormat = IngestionConfig.getStringFromTable(this.fileExportHiveConfig.getJobObject(),this.fileExportHiveConfig.getTableId(),"date_format_csv_export","yyyy-MM-dd");
        String timestampFormat = IngestionConfig.getStringFromTable(this.fileExportHiveConfig.getJobObject(),this.fileExportHiveConfig.getTableId(),"timestamp_format_csv_export","yyyy-MM-dd HH:mm:ss");
        Boolean ignoreLeadingWhiteSpace = IngestionConfig.getBooleanFromTable(this.fileExportHiveConfig.getJobObject(),this.fileExportHiveConfig.getTableId(),"ignore_leading_whitespace_csv_export",true);
        Boolean ignoreTrailingWhiteSpace = IngestionConfig.getBooleanFromTable(this.fileExportHiveConfig.getJobObject(),this.fileExportHiveConfig.getTableId(),"ignore_trailing_whitespace_csv_export",true);

        // quoteAll is logged from isTextQualifierEnabled, the same value passed as the quoteAll
        // option below.
        logger.info(String.format("Using spark csv parameters :: separator \"%s\", quote \"%s\", escape \"%s\", charToEscapeQuoteEscaping \"%s\", escapeQuotes \"%s\", quoteAll \"%s\", header \"%s\", nullValue \"%s\", emptyValue \"%s\", encoding \"%s\", compression \"%s\", dateFormat \"%s\", timestampFormat \"%s\", ignoreLeadingWhiteSpace \"%s\", ignoreTrailingWhiteSpace \"%s\"",this.fileExportHiveConfig.getFieldSeparator(), quote, this.fileExportHiveConfig.getEscapeCharacter(), charToEscapeQuoteEscaping, escapeQuotes, this.fileExportHiveConfig.isTextQualifierEnabled,header,this.fileExportHiveConfig.getNullValue(),emptyValue,encoding,compression,dateFormat,timestampFormat,ignoreLeadingWhiteSpace,ignoreTrailingWhiteSpace));

        // coalesce(1) merges the result into one partition, so Spark writes one data file under
        // the staging path, but every row then passes through a single task. The option keys are
        // Spark CSV data source names.
        spark.sql(stringBuilder.toString()).coalesce(1).write()
                .option("sep" , this.fileExportHiveConfig.getFieldSeparator())
                .option("quote", quote)
                .option("escape", this.fileExportHiveConfig.getEscapeCharacter())
                .option("charToEscapeQuoteEscaping", charToEscapeQuoteEscaping)
                .option("escapeQuotes", escapeQuotes.booleanValue())
                .option("quoteAll", this.fileExportHiveConfig.isTextQualifierEnabled.booleanValue())
                .option("header", header.booleanValue())
                .option("nullValue", this.fileExportHiveConfig.getNullValue())
                .option("emptyValue", emptyValue)
                .option("encoding", encoding)
                .option("compression", compression)
                .option("dateFormat", dateFormat)
                .option("timestampFormat", timestampFormat)
                .option("ignoreLeadingWhiteSpace", ignoreLeadingWhiteSpace.booleanValue())
                .option("ignoreTrailingWhiteSpace", ignoreTrailingWhiteSpace.booleanValue())
                .csv(this.fileExportHiveConfig.getStagingPath().toString());
    }


}
