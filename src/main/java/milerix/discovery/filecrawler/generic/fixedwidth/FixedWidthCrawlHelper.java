/*
 * Prepares a Hadoop MapReduce job to read fixed-width flat files for one table described by a
 * MongoDB document. configureMr is the entry point: it resolves encoding, header and footer
 * counts, record separator and padding character from the table's file properties or per-table
 * ingestion config, and stores them in the instance fields. It then builds the column start/width
 * list and passes everything to configureSettings, which installs FlatFileToHiveInputFormat and
 * writes the flatfile.* and fixedwidth.* keys into the job Configuration. The static getters can
 * be called on their own; the remaining overrides supply the error threshold, the source-deletion
 * choice, HDFS paths and memory config keys.
 */
package milerix.discovery.filecrawler.generic.fixedwidth;

import com.mongodb.BasicDBList;
import com.mongodb.DBObject;

import milerix.discovery.filecrawler.generic.csv.inputformat.FlatFileToHiveInputFormat;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.filecrawler.generic.parser.csv.FixedWidthUtil;
import milerix.tools.filecrawler.generic.parser.csv.StartPositionAndWidth;
import milerix.tools.filecrawler.generic.typedetection.Datatype;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public class FixedWidthCrawlHelper extends CrawlHelper {
    public static final Logger LOG = Logger.getLogger(FixedWidthCrawlHelper.class);

    /**
     * Defaults only; configureMr overwrites each of these with the table's resolved value before
     * any of them reaches the job configuration.
     */
    protected String encoding = "UTF-8";
    protected int headerCount = 0;
    protected int footerCount = 0;
    protected String recordSeparator = "\r\n";
    protected char paddingCharacter = "_".charAt(0);

    /**
     * Fixed-width tables reject type detection and sampling outright, so callers get
     * UnsupportedOperationException rather than an empty or null result.
     */
    @Override
    public Map<String, Datatype> detectTypes(DBObject tableObj, FileSystem inputFs, FileSystem outputFs, String sourceBasePath,
                                             String hostType, DBObject sourceObj) {
        throw new UnsupportedOperationException("Type detection for Fixed Width is not supported as of now");
    }

    @Override
    public void getSampleData(DBObject tableObj, FileSystem inputFs, FileSystem outputFs, String sourceBasePath,
                              String hostType, DBObject sourceObj) {
        throw new UnsupportedOperationException("Sample Data for Fixed Width is not supported as of now");
    }

    /**
     * The same class is installed on the job by configureSettings and reported by getInputFormat.
     */
    private Class<? extends InputFormat<LongWritable, Object>> inputFormat = FlatFileToHiveInputFormat.class;

    /**
     * The pad character comes from pad_character in the table's file properties, resolved through
     * getEscapedChar. When that is absent, the fallback is the first character of the table-level
     * FIXED_WIDTH_PADDING_CHARACTER setting, which itself defaults to "_".
     */
    public static char getPaddingCharacter(DBObject tableObj){
        DBObject tableConf = getTableConf(tableObj);
        DBObject fileProps = getFileProps(tableConf);
        return getEscapedChar(fileProps, "pad_character",
            IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableObj.get("_id").toString(),
                "FIXED_WIDTH_PADDING_CHARACTER", "_").charAt(0));
    }

    /**
     * The file property encoding wins; otherwise the table-level FIXED_WIDTH_INPUT_FILE_ENCODING
     * applies, defaulting to UTF-8.
     */
    public static String getEncoding(DBObject tableObj) {
        DBObject tableConf = getTableConf(tableObj);
        DBObject fileProps = getFileProps(tableConf);
        return getString(fileProps, "encoding",
                IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableObj.get("_id").toString(),
                        "FIXED_WIDTH_INPUT_FILE_ENCODING", "UTF-8"));
    }

    /**
     * Reads header_rows_count with default 0 and rejects values above
     * IWConstants.FIXED_WIDTH_MAX_HEADER_CNT with IWException; only the upper bound is checked.
     */
    public static int getHeaderCount(DBObject tableObj){
        DBObject tableConf = getTableConf(tableObj);
        DBObject fileProps = getFileProps(tableConf);
        int headerCount = (Integer) getObject(fileProps,
                "header_rows_count", 0);
        if(headerCount > IWConstants.FIXED_WIDTH_MAX_HEADER_CNT){
            throw new IWException("Header count cant be greater than " + IWConstants.FIXED_WIDTH_MAX_HEADER_CNT);
        }
        return headerCount;
    }

    public static int getFooterCount(DBObject tableObjFromJob) {
        DBObject tableConf = CrawlHelper.getTableConf(tableObjFromJob);
        DBObject fileProps = CrawlHelper.getFileProps(tableConf);
        // An absent footer_rows_count key yields 0 without consulting getObject; a present value
        // above FIXED_WIDTH_MAX_FOOTER_CNT throws IWException.
        if(fileProps.containsField("footer_rows_count")) {
            int footerCount = (Integer) getObject(fileProps,
                    "footer_rows_count", 0);
            if(footerCount > IWConstants.FIXED_WIDTH_MAX_FOOTER_CNT){
                throw new IWException("footer count cant be greater than " + IWConstants.FIXED_WIDTH_MAX_FOOTER_CNT);
            }
            return footerCount;
        }
        return 0;
    }

    @Override
    public void configureMr(DBObject tableObj, DBObject sourceObj, Job job) {
        // All five values are resolved before configureSettings runs, so a header or footer limit
        // breach throws before the job is touched.
        this.encoding = getEncoding(tableObj);
        this.headerCount = getHeaderCount(tableObj);
        this.footerCount = getFooterCount(tableObj);
        this.recordSeparator = getRecordSeparator(tableObj);
        this.paddingCharacter = getPaddingCharacter(tableObj);
        // FixedWidthUtil builds the column list, and its overlap check decides which parser
        // configureSettings selects.
        List<StartPositionAndWidth> startPositionAndWidthList = FixedWidthUtil.createStartPositionAndWidthList(tableObj);
        boolean isOverlapped = FixedWidthUtil.isOverLapFixedWidthDefined(startPositionAndWidthList);
        configureSettings(job, encoding, headerCount, footerCount, recordSeparator, paddingCharacter, startPositionAndWidthList, tableObj, isOverlapped);

        // Schema sync drives both job flags with the same value: MAINTAIN_COLUMN_ORDER and
        // APPEND_ZIW_FILE_NAME are both true or both false, and columnsAdded mirrors them.
        Boolean maintainColumnOrder = isEnableSchemaSync(IngestionGlobalParams.getJobObject(), tableObj.get("_id").toString());
        job.getConfiguration().setBoolean("MAINTAIN_COLUMN_ORDER", maintainColumnOrder);
        job.getConfiguration().setBoolean("APPEND_ZIW_FILE_NAME", isZiwFileNameAuditColHasToAdd(maintainColumnOrder));

        setColumnsAdded(maintainColumnOrder);
    }

    /**
     * Builds one StartPositionAndWidth per column in tableObj's columns list, in list order,
     * skipping columns flagged isAuditColumn or isExtractedFromFilename. A missing startPosition
     * or fieldWidth leaves that setter uncalled. Example: columns [id(0,5), audit, name(5,10)]
     * give two entries, id and name.
     */
    public List<StartPositionAndWidth> createStartPositionAndWidthList(DBObject tableObj){
        BasicDBList columns = (BasicDBList)tableObj.get("columns");
        List<StartPositionAndWidth> list = new ArrayList<>();
        for(int i = 0; i < columns.size(); i++){
            DBObject column = (DBObject) columns.get(i);
            Boolean isAuditColumn = false;
            if(column.containsField("isAuditColumn")){
                isAuditColumn = (Boolean) column.get("isAuditColumn");
            }
            Boolean isExtractedFromFileName = false;
            if(column.containsField("isExtractedFromFilename")){    
            	isExtractedFromFileName = (Boolean) column.get("isExtractedFromFilename");
            }
            Boolean auditColumnOrExtractedFromFileName = isAuditColumn || isExtractedFromFileName;            
            if(!auditColumnOrExtractedFromFileName) {
                StartPositionAndWidth positionAndWidth = new StartPositionAndWidth();
                if(column.containsField("startPosition")){
                    positionAndWidth.setStartPosition((Integer)column.get("startPosition"));
                }
                if(column.containsField("fieldWidth")){
                    positionAndWidth.setWidth((Integer)column.get("fieldWidth"));
                }
                positionAndWidth.setName((String)column.get("name"));
                list.add(positionAndWidth);
            }
        }
        return list;
    }

    protected void configureSettings(Job job, String encoding, int headerCount, int footerCount,
                                     String recordSeparator, Character paddingCharacter, List<StartPositionAndWidth> startPositionAndWidthList,
                                     DBObject tableObj, boolean isOverlappedFixedWidthSchema){
        // Only the exact spelling UTF8 is rewritten to UTF-8; other charset aliases pass through
        // as given.
        if(encoding.equals("UTF8")){
            encoding = "UTF-8";
        }
        Configuration configuration = job.getConfiguration();
        job.setInputFormatClass(this.inputFormat);
        configuration.set("flatfile.type", "FIXED_WIDTH");
        configuration.set("flatfile.inputfileencoding", encoding);
        /** Setting Split Size **/
        int fixedWidthSplitSizeInMb = IngestionConfig.getIntFromTable(IngestionGlobalParams.getJobObject(),
                tableObj.get("_id").toString(),
                "FIXED_WIDTH_SPLIT_SIZE_MB", 128);
        // The size is configured in megabytes and converted with long arithmetic. The default 128
        // gives 134217728 bytes, and 2048 MB gives 2147483648, which would not fit in an int.
        configuration.setLong("flatfile.input.splitsize", fixedWidthSplitSizeInMb * 1024L * 1024L);
        configuration.setInt("flatfile.header.count", headerCount);
        configuration.setInt("flatfile.footer.count", footerCount);
        // Overlapping column ranges select the IW_FIXED_WIDTH parser; otherwise the parser named
        // by IWConstants.FIXED_WIDTH_PARSER_LIB is used.
        if(!isOverlappedFixedWidthSchema){
            configuration.set("flatfile.parser", IWConstants.FIXED_WIDTH_PARSER_LIB);
        }else{
            configuration.set("flatfile.parser", "IW_FIXED_WIDTH");
        }
        configuration.set("flatfile.recordseparator", recordSeparator);
        configuration.setInt("flatfile.maximumrecordsize", IWConstants.MAX_FIXED_WIDTH_RECORD_SIZE);
        setFixedWidthSpecificConfigurations(paddingCharacter, startPositionAndWidthList, configuration, tableObj);
    }

    /**
     * Writes the padding character as a one-character string, the column layout serialized by
     * FixedWidthUtil, an optional comment-start marker and two newline-handling flags. Each of
     * these is looked up per table, and both flags default to true.
     */
    private void setFixedWidthSpecificConfigurations(Character paddingCharacter, List<StartPositionAndWidth> startPositionAndWidthList, Configuration configuration, DBObject tableObj) {
        configuration.set("fixedwidth.paddingcharacter", String.valueOf(paddingCharacter));
        configuration.set("fixedwidth.column.startposandwidth", FixedWidthUtil.serialize(startPositionAndWidthList));
        String commentCharacter = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(),
                tableObj.get("_id").toString(),
                "FIXED_WIDTH_COMMENT_START_CHARACTER", IWConstants.FIXED_WIDTH_COMMENT_START_CHARACTER_DEFAULT);
        // When the lookup yields null, fixedwidth.comment.start is left unset rather than stored.
        if(commentCharacter != null){
            configuration.set("fixedwidth.comment.start", commentCharacter);
        }
        configuration.setBoolean("fixedwidth.skipcharsuntilnewline",
                IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(),
                        tableObj.get("_id").toString(),
                        "FIXED_WIDTH_SKIP_CHARACTERS_UNTIL_NEW_LINE",
                        true));
        configuration.setBoolean("fixedwidth.rowendwithsnewline",
                IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(),
                        tableObj.get("_id").toString(),
                        "FIXED_WIDTH_ROW_ENDS_WITH_NEW_LINE",
                        true));
    }

    @Override
    public long getErrorThreshHold(DBObject tableObjFromJob) {
        // Per-table error threshold; it is 100 when FIXED_WIDTH_THRESHHOLD is not configured.
        return IngestionConfig.getLongFromTable(IngestionGlobalParams.getJobObject(),
                tableObjFromJob.get("_id").toString(),
                "FIXED_WIDTH_THRESHHOLD",
                100L);
    }

    @Override
    public boolean getDeleteSrc(String hostType, DBObject tableObjectFromJob) {
        // Source files are deleted only for local_fs hosts, and only when FIXED_WIDTH_KEEP_FILES
        // is false. With that setting's default of true the result is false, and every other host
        // type also returns false.
        if (hostType.equals("local_fs")){
            return !IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(),
                    tableObjectFromJob.get("_id").toString(),
                    "FIXED_WIDTH_KEEP_FILES",
                    true);
        }
        return false;
    }

    @Override
    public String getHDFSSourcePath(DBObject tableObj) {
        // The _id must be an ObjectId; any other type fails this cast with ClassCastException.
        ObjectId tableId = (ObjectId)tableObj.get("_id");
        return IWPathUtil.getSourceTableCsvPath(tableId);
    }

    @Override
    public String getMapperMemoryConfigKey() {
        return "fixed_width_job_map_mem";
    }

    @Override
    public String getReducerMemoryConfigKey() {
        return "fixed_width_job_red_mem";
    }

    @Override
    public Class<? extends InputFormat> getInputFormat() {
        return this.inputFormat;
    }

    @Override
    public void configureHDFSBasePathForTable(DBObject tableObj, Job job) {
        // Stores under table_base_hdfs_path the same per-table path that getHDFSSourcePath
        // returns.
        Configuration configuration = job.getConfiguration();
        ObjectId tableId = (ObjectId)tableObj.get("_id");
        configuration.set("table_base_hdfs_path", IWPathUtil.getSourceTableCsvPath(tableId));
    }

    /**
     * The result comes from IWUtil.getBringSchemaChangeSync for the given table id.
     */
    public boolean isEnableSchemaSync(DBObject jobObject, String tableId) {
        return IWUtil.getBringSchemaChangeSync(tableId);
    }

    @Override
    public void setColumnsAdded(boolean columnsAdded) {
        this.columnsAdded = columnsAdded;
    }

    /**
     * Returns maintainColumnOrder unchanged, so the file-name audit column is added exactly when
     * column order is maintained.
     */
    public boolean isZiwFileNameAuditColHasToAdd(boolean maintainColumnOrder) {
        if(maintainColumnOrder){
            return  true;
        }
        return false;
    }
}
