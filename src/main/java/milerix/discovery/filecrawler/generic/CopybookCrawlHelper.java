/*
 * Gives the generic crawl flow its copybook-specific behaviour. Column types come from
 * CopybookUtils, sample data is not produced, and configureMr prepares a MapReduce job to read the
 * flat file through FlatFileToHiveInputFormat. configureMr takes the layout path, dialect, file
 * organisation, font and COBOL splits from the table's source_file_properties and reads the layout
 * file from the local disk. It then puts the layout text, those settings and the per-table split
 * size and parser choice into the job configuration. The instance fields keep the values from the
 * last configureMr call, and the HDFS source path depends on whether the table is a managed Hive
 * table.
 */
package milerix.discovery.filecrawler.generic;

import com.mongodb.DBObject;

import milerix.discovery.filecrawler.generic.csv.inputformat.FlatFileToHiveInputFormat;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.filecrawler.generic.parser.copybook.CopybookUtils;
import milerix.tools.filecrawler.generic.typedetection.Datatype;
import milerix.tools.utils.IWPathUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.JRecord.Common.IFieldDetail;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public class CopybookCrawlHelper extends CrawlHelper {

    public static final Logger LOGGER = Logger.getLogger(CopybookCrawlHelper.class);
    private String pathToLayoutFile;
    private String fileDialect;
    private String fileORG;
    private String fileFont;
    private String cobolSplits = null;
    private boolean useCobolSplits;
    /**
     * configureCopybookSettings sets this class on the job and getInputFormat reports it, so the
     * two agree while the field is unchanged.
     */
    private Class<? extends InputFormat<LongWritable,Object>> inputFormat = FlatFileToHiveInputFormat.class;


    /**
     * Types come entirely from CopybookUtils using the table object; the file systems, paths and
     * source object are not read.
     */
    @Override
    public Map<String, Datatype> detectTypes(DBObject tableObj, FileSystem inputFs, FileSystem outputFs,
                                             String sourceBasePath, String hostType, DBObject sourceObj) {
        Map<String, Datatype> typeMap = new LinkedHashMap<String, Datatype>();
        typeMap = CopybookUtils.detectTypes(tableObj) ;
        return typeMap;
    }

    /**
     * Builds column types in the iteration order of fields, which the LinkedHashMap keeps in the
     * result. tableObj is not read here.
     */
    private Map<String, Datatype> formTableColsMap(Map<String, IFieldDetail> fields, DBObject tableObj,HashMap<String, String> copybookmappings) {
        Map<String, Datatype> nameToTypeMap = new LinkedHashMap<>();
        for (Map.Entry e : fields.entrySet()) {
            IFieldDetail val = (IFieldDetail) e.getValue();
            prepareColumnObject(val, copybookmappings, nameToTypeMap);
        }
        return nameToTypeMap;
    }

    private void prepareColumnObject(IFieldDetail val, HashMap<String, String> copybookMappings,
                                     Map<String, Datatype> nameToTypeMap) {
        String fieldName = val.getName();
        int decimal = val.getDecimal();
        int type = val.getType();
        Datatype datatypeWithProps;
        // Type code 0 always maps to varchar. Any other code becomes DECIMAL(38, n) when the field
        // has n > 0 decimal places, and double otherwise. For example, a non-zero type with
        // decimal 2 gives DECIMAL(38,2), and the same type with decimal 0 gives double.
        if (type == 0) {
            datatypeWithProps = Datatype.getVarchar();
        } else if (decimal > 0) {
            datatypeWithProps = Datatype.getDecimal(38, decimal);
        } else {
            datatypeWithProps = Datatype.getDouble();
        }
        // A repeated field name overwrites the earlier type but keeps its first position in the
        // LinkedHashMap.
        nameToTypeMap.put(fieldName, datatypeWithProps);
    }

    /**
     * Reads name=value lines from a local file. Lines starting with "#" and blank lines are
     * skipped, and a line without "=" or a repeated key aborts.
     */
    private HashMap<String, String> createMap(String input) {
        List<String> lines = new ArrayList<>();
        StringBuilder errorBuilder = new StringBuilder();
        HashMap<String, String> copybookMappings = new HashMap<>();
        try {
            // A read failure prints the stack trace and surfaces as an IWException.
            lines = FileUtils.readLines(new File(input));
        } catch (IOException e) {
            e.printStackTrace();
            throw new IWException("Error while reading copybookMappings");
        }
        errorBuilder.setLength(0);
        for (String line : lines) {
            // Trimming first means indented comment lines and whitespace-only lines are skipped
            // too. Keys and values are not trimmed around the '=', so "k = v" gives key "k " and
            // value " v".
            line = line.trim();
            if (!line.startsWith("#") /*check for comments*/ && !line.isEmpty() /*empty line*/) {
                if (!line.contains("=")) {
                    throw new IWException("Format is not proper at " + line);
                }
                String[] splits = line.split("=");
                // Repeated keys are collected instead of thrown at once, so a single exception
                // after the loop names every duplicate; until then the later value overwrites the
                // earlier one. A missing '=' still aborts at the first bad line.
                if (copybookMappings.containsKey(splits[0])) {
                    errorBuilder.append(splits[0] + " is specified more than once \n");
                }
                copybookMappings.put(splits[0], splits[1]);
            }
        }
        if (errorBuilder.length() > 0) {
            throw new IWException(errorBuilder.toString());
        }
        return copybookMappings;
    }

    @Override
    public void getSampleData(DBObject tableObj, FileSystem inputFs, FileSystem outputFs, String sourceBasePath, String hostType, DBObject sourceObj) {
        LOGGER.info("Sample Data is not supported for copybook");
    }

    /**
     * Each getter throws IWException when its setting is absent, and all of them run before
     * configureCopybookSettings, so a missing setting leaves the job untouched. The COBOL-split
     * switch comes from a global constant, not from the table.
     */
    @Override
    public void configureMr(DBObject tableObjFromJob, DBObject sourceObj, Job job) {
        DBObject tableConf = getTableConf(tableObjFromJob);
        pathToLayoutFile = getPathToLayoutFile(tableConf);
        fileDialect = getFileDialect(tableConf);
        fileORG = getFileORG(tableConf);
        fileFont = getFileFont(tableConf);
        useCobolSplits = IWConstants.USE_COBOL_SPLITS;
        cobolSplits = getCobolSplits(tableConf);
        configureCopybookSettings(job, pathToLayoutFile, fileDialect, fileORG, fileFont, useCobolSplits, cobolSplits, tableObjFromJob);
    }

    /**
     * Like the other property getters, this throws an IWException naming the setting when
     * source_file_properties or the key is missing. A key that is present with a null value
     * returns null.
     */
    private String getCobolSplits(DBObject tableConf) {
        DBObject source_file_properties = (DBObject) get(tableConf, "source_file_properties");
        if (source_file_properties != null && source_file_properties.containsField("cobol_splits")) {
            return (String) source_file_properties.get("cobol_splits");
        } else {
            throw new IWException("Cobol Splits cannot be empty");
        }
    }

    private String getFileORG(DBObject tableConf) {
        DBObject source_file_properties = (DBObject) get(tableConf, "source_file_properties");
        if (source_file_properties != null && source_file_properties.containsField("fileorg")) {
            return (String) source_file_properties.get("fileorg");
        } else {
            throw new IWException("File ORG cannot be empty");
        }
    }

    private String getFileFont(DBObject tableConf) {
        DBObject source_file_properties = (DBObject) get(tableConf, "source_file_properties");
        if (source_file_properties != null && source_file_properties.containsField("font_of_layout")) {
            return (String) source_file_properties.get("font_of_layout");
        } else {
            throw new IWException("Layout File Font cannot be empty");
        }
    }

    private String getFileDialect(DBObject tableConf) {
        DBObject source_file_properties = (DBObject) get(tableConf, "source_file_properties");
        if (source_file_properties != null && source_file_properties.containsField("dialect")) {
            return (String) source_file_properties.get("dialect");
        } else {
            throw new IWException("Dialect cannot be empty");
        }
    }

    /**
     * The layout file path is resolved on the local file system of the running process. The file's
     * whole text, not its path, is stored under layout.content.
     */
    private void configureCopybookSettings(Job job, String pathToLayoutFile, String fileDialect, String fileORG, String fileFont,
                                           boolean useCobolSplits, String cobolSplits, DBObject tableObjFromJob) {
        try {
            Configuration configuration = job.getConfiguration();
            String layoutFileContent = FileUtils.readFileToString(new File(pathToLayoutFile));
            job.setInputFormatClass(inputFormat);
            configuration.set("flatfile.type", "COPYBOOK");
            configuration.set("layout.content", layoutFileContent);
            configuration.set("file.dialect", fileDialect);
            configuration.set("file.org", fileORG);
            configuration.set("file.font", fileFont);
            configuration.set("use.cobol.splits", String.valueOf(useCobolSplits));
            configuration.set("cobol.splits", cobolSplits);
            // Split size is set per table in megabytes, with a default of 128, and converted to
            // bytes: 128 * 1024 * 1024 = 134217728. The 1024L makes the product a long, so sizes
            // of 2048 MB and more do not overflow int arithmetic.
            configuration.setLong("flatfile.input.splitsize", IngestionConfig.getIntFromTable(
                    IngestionGlobalParams.getJobObject(),tableObjFromJob.get("_id").toString(),
                    "COPYBOOK_SPLIT_SIZE_MB",128) * 1024L * 1024);
            // The parser library is chosen per table and defaults to JRECORD.
            configuration.set("flatfile.parser",
                    IngestionConfig.getStringFromTable(
                            IngestionGlobalParams.getJobObject(),
                            tableObjFromJob.get("_id").toString(),
                            "COPYBOOK_PARSER_LIB","JRECORD"));
            configuration.setInt("flatfile.header.count", 0);
            configuration.setInt("flatfile.footer.count", 0);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IWException("Error while keeping the copybook configurations ");
        }
    }

    private String getPathToLayoutFile(DBObject tableConf) {
        DBObject source_file_properties = (DBObject) get(tableConf, "source_file_properties");
        if (source_file_properties != null && source_file_properties.containsField("path_to_copybook_layout")) {
            return (String) source_file_properties.get("path_to_copybook_layout");
        } else {
            throw new IWException("Layout File Path cannot be empty");
        }
    }

    @Override
    public String getHDFSSourcePath(DBObject tableObj) {
        // The _id must be an ObjectId or the cast throws ClassCastException. Managed Hive tables
        // read from their CSV path and all others from their base path;
        // configureHDFSBasePathForTable makes the same choice.
        ObjectId tableId = (ObjectId) tableObj.get("_id");
        if (CrawlHelper.isIWManagedHiveTable(tableObj)) {
            return IWPathUtil.getSourceTableCsvPath(tableId);
        } else {
            return IWPathUtil.getSourceTableBasePath(tableId);
        }
    }

    @Override
    public Class <? extends InputFormat> getInputFormat(){
        return inputFormat;
    }

    @Override
    public void configureHDFSBasePathForTable(DBObject tableObj, Job job) {
        // Puts the path that getHDFSSourcePath would return into the job configuration under
        // table_base_hdfs_path.
        Configuration configuration = job.getConfiguration();
        ObjectId tableId = (ObjectId) tableObj.get("_id");
        if (CrawlHelper.isIWManagedHiveTable(tableObj)) {
            configuration.set("table_base_hdfs_path", IWPathUtil.getSourceTableCsvPath(tableId));
        } else {
            configuration.set("table_base_hdfs_path", IWPathUtil.getSourceTableBasePath(tableId));
        }
    }
}
