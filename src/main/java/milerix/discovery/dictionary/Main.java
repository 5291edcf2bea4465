/*
 * Loads a pipe-delimited dictionary file for one source and copies its column descriptions and
 * titles onto the matching table documents in MongoDB. main reads the job id from the command
 * line, looks up the job to get its source id, sets up the shared ingestion context and an
 * optional Kerberos login, and stops with an error unless the file exists. addDomainDictionary
 * then reads the file into a map keyed by lowercased "table.column", walks every table of the
 * source, and rewrites each table that gained metadata, including its search string. The job
 * status ends as completed, or as failed with the error attached if anything is thrown.
 */
package milerix.discovery.dictionary;

import au.com.bytecode.opencsv.CSVReader;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.manifest.ManifestUtil;
import milerix.tools.mongodb.store;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.security.authentication.AuthenticationUtil;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;
import milerix.tools.utils.IngestionPreJobHook;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.bson.types.ObjectId;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Domain Dictionary
 *
 */
public class Main {

    private static final Logger LOGGER = LoggerFactory.getLogger(Main.class.getName());

    /**
     * Set by initialize from the command line or by setJobId; main uses it for the job lookup, the
     * global params and every status update, so it must be set before those run.
     */
    private static String jobId = null;

    private static final String PROCESS = "DomainDictionary";

    private static final String JOB_ID = "jobId";

    private static final String ENTITY_ID = "entityId";

    /**
     * @param args : jobId for which domain dictionary is to be loaded
     */
    public static void main(String[] args) {

        ProgressUtil progressUtil = new ProgressUtil();

        try {

            ManifestUtil.printManifestFile();
            initialize(args);
            LOGGER.info("Starting domain dictionary loading.");

            DBObject job = store.getObjectById("jobs", new ObjectId(jobId));

            // The job's entityId holds the source whose tables are updated; its hex form locates
            // the dictionary file and is passed to addDomainDictionary.
            ObjectId sourceId = (ObjectId) job.get(ENTITY_ID);

            if (sourceId == null) {
                throw new AssertionError("SourceID:"+ jobId + " not found in MongoDB.");
            }

            IngestionGlobalParams.setParams(jobId, sourceId.toString());
            IngestionGlobalParams.setJobObject();
            IngestionGlobalParams.setSourceObj();

            IngestionPreJobHook.configureLoggerForIngestion();

            // With Kerberos on, a login with the default credentials, tagged with the CRAWL job
            // type, happens before any file or table work.
            if (AuthenticationUtil.isKerberosEnabled()) {
                AuthenticationUtil.loginWithDefaultKerberosCredentials(jobId, IWJob.JOB_TYPE.CRAWL.name());
            }

            LOGGER.info("Data dictionary path:" + getDictionaryPath(sourceId.toHexString()));
            //check for domain dictionary
            if (!dictionaryExists(sourceId.toHexString())) {
                // A missing file fails the job here, so addDomainDictionary is reached only when
                // the file is present; a file that exists but is empty still passes and is treated
                // there as nothing to add.
                LOGGER.error("domain dictionary does not exists at path:" + getDictionaryPath(sourceId.toHexString()));
                throw new IWException("domain dictionary does not exists at path:" + getDictionaryPath(sourceId
                        .toHexString()));
            }
            LOGGER.info("Adding domain dictionary...");
            addDomainDictionary(sourceId.toHexString());

            LOGGER.info("Added domain dictionary.");

            progressUtil.updateStatus(jobId, "completed");
        } catch (Throwable t) {
            LOGGER.error(ExceptionUtils.getStackTrace(t));
            progressUtil.updateStatus(jobId, "failed");
            progressUtil.addError(jobId, t);
        }

    }

    /**
     * Initialize function to validate input parameters.
     *
     * @param args - user arguments.
     * @throws ParseException - Thrown when there are any issues with parsing options.
     */
    private static void initialize(String[] args) throws ParseException {
        //Create the Options.
        Options options = createOptions();

        // The jobId option is marked required, so parse throws a ParseException when it is absent.
        CommandLine line = getCommandLine(options, args);

        if (line.hasOption(JOB_ID)) {
            jobId = line.getOptionValue(JOB_ID);
        } else {
            throw new AssertionError("job ID for job is not specified");
        }
    }

    private static CommandLine getCommandLine(Options options, String[] args) throws ParseException {
        CommandLineParser parser = new GnuParser();
        return parser.parse(options, args);
    }

    /**
     * Creates Options object.
     * @return - Options object.
     */
    private static Options createOptions() {
        Options options = new Options();

        // OptionBuilder keeps its settings in static state; these calls configure it and
        // create(JOB_ID) builds the option from them, so the sequence must stay together with
        // create last.
        OptionBuilder.withType(String.class);
        OptionBuilder.withArgName(JOB_ID);
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("ObjectId for config object");
        options.addOption(OptionBuilder.create(JOB_ID));
        return options;
    }


    /**
     * Reads every line as table|column|description|title, with the last two optional, and keys
     * each entry by lowercased "table.column" so lookups ignore case. A later line with the same
     * key replaces an earlier one. Example: "Orders|ID|Order key" becomes key "orders.id" with dsc
     * "Order key" and no title.
     */
    private static Map<String, JSONObject> getDomainDictionary(String path) throws IOException {

        Map<String, JSONObject> dictionary = new HashMap<>();

        // CSVReader splits fields on '|', and try-with-resources closes the reader, and with it
        // the file, both at the normal end and on error.
        try (CSVReader reader = new CSVReader(new FileReader(path) , '|')) {

            String[] nextLine;

            while ((nextLine = reader.readNext()) != null) {
                {
                    JSONObject col = new JSONObject();
                    col.put("table", nextLine[0]);
                    col.put("column", nextLine[1]);
                    if (nextLine.length > 2) {
                        col.put("dsc", nextLine[2]);
                    }
                    if (nextLine.length > 3) {
                        col.put("title", nextLine[3]);
                    }
                    dictionary.put((nextLine[0] + "." + nextLine[1]).toLowerCase(), col);
                }
            }
        }

        return dictionary;
    }

    /**
     * Fails with IWException when the source document is missing, returns quietly when the
     * dictionary is empty, and otherwise loads each table listed in the source's tables array by
     * id. Columns keep their order. A matched column gets description and title from its entry,
     * and these are null when that line lacked those fields. Only tables with at least one match
     * are written back, with their columns and search fields replaced and the update matched on
     * _id.
     */
    public static void addDomainDictionary(String sourceId) throws IOException {

        DBObject sourceObj = store.getObjectById("sources", new ObjectId(sourceId));

        if (sourceObj == null) {
            LOGGER.error("SourceID:" + sourceId + " not found in MongoDb. Exiting.");
            throw new IWException("SourceID:" + sourceId + " not found in MongoDb. Exiting.");
        }

        Map<String, JSONObject> dictionary = getDomainDictionary(getDictionaryPath(sourceId));

        if (dictionary.size() == 0) {
            LOGGER.info("No Domain dictionary data to add");
            return;
        }

        BasicDBList tables = (BasicDBList) sourceObj.get("tables");

        Iterator tablesIter = tables.iterator();

        // One store instance serves every table update in the loop below.
        store dbStore = new store("");
        //For every table, exact column names and then get their descriptions and titles
        // which will be pushed into tables collection
        while (tablesIter.hasNext()) {

            // Reset for each table so that a table is written only when one of its own columns
            // matched.
            boolean hasMetaFlag = false;

            ObjectId tableId = (ObjectId) tablesIter.next();

            DBObject tableObj = store.getObjectById("tables", tableId);

            String tableName = tableObj.get("table").toString();

            BasicDBList columns = (BasicDBList) tableObj.get("columns");

            Iterator columnsIter = columns.iterator();

            BasicDBList updatedColumns = new BasicDBList();

            while (columnsIter.hasNext()) {

                DBObject column = (DBObject) columnsIter.next();
                // Built the same way as the dictionary keys, so table "Orders" with column "Id"
                // looks up "orders.id".
                String tablePrefixColumnName = (tableName + "." + column.get("name")).toLowerCase();

                if (dictionary.containsKey(tablePrefixColumnName)) {

                    hasMetaFlag = true;
                    JSONObject desc = dictionary.get(tablePrefixColumnName);
                    column.put("description", desc.get("dsc"));
                    column.put("title", desc.get("title"));
                }
                // Unmatched columns are added unchanged, so the rewritten list keeps every column.
                updatedColumns.add(column);
            }

            if (hasMetaFlag) {

                LOGGER.info(IWUtil.formatLogMessage("Adding data for table {} ", tableId.toHexString(), "tables"));

                tableObj.removeField("columns");
                tableObj.put("columns", updatedColumns);

                //Update search string in table obj
                String searchString = getSearchString(tableObj);
                // getSearchString reads the columns that were just replaced, so this must come
                // after the column update for the new descriptions to be included.
                tableObj.removeField("search");
                tableObj.put("search", searchString);

                DBObject queryObj = new BasicDBObject();
                queryObj.put("_id", tableId);

                dbStore.update("tables", tableObj, queryObj);
            }
        }
    }

    /**
     * Builds a space-joined list that starts with the table name, then adds, for each non-empty
     * column, its description split on single spaces followed by the column name. Example: table
     * "orders" with column "id" described as "order key" gives "orders order key id"; a column
     * without a description adds only its name.
     */
    private static String getSearchString(DBObject tableObj) {

        List<String> names = new ArrayList<>();
        BasicDBList columnList = (BasicDBList) tableObj.get("columns");
        String tableName = (String) tableObj.get("table");

        names.add(tableName);
        Iterator<Object> column = columnList.iterator();

        while (column.hasNext()) {
            BasicDBObject col = (BasicDBObject) column.next();

            if (!col.isEmpty()) {
                String ColName = (String) col.get("name");
                String colDescription = (String) col.get("description");
                if (colDescription != null) {
                    String[] description = colDescription.split(" ");
                    names.addAll(Arrays.asList(description));
                }
                names.add(ColName);
            }
        }
        return StringUtils.join(names, " ");
    }

    /**
     * Appends to the temp home without adding a separator, so the result is correct only when that
     * home ends with one; the file is always named dictionary.csv under discovery/<sourceId>.
     */
    private static String getDictionaryPath(String sourceId) {
        String tempPath = IWPathUtil.getIWTempHome();
        return tempPath + "discovery/" + sourceId + "/dictionary.csv";
    }

    public static boolean dictionaryExists(String sourceId) {

        String dictPath = getDictionaryPath(sourceId);
        File dictionary = new File(dictPath);
        // Only checks that something exists at the path, not that it is a readable file.
        return dictionary.exists();
    }

    /**
     * Replaces the shared job id; main overwrites it through initialize, so this matters only for
     * callers that do not go through main.
     */
    public static void setJobId(String jobIdString) {
        jobId = jobIdString;
    }
}
