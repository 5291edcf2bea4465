/*
 * Loads one job's settings from the MongoDB "jobs" collection and exposes them as public fields
 * for the job that runs next. The job id comes either from a required "jobId" command-line option
 * or, for the ECB variant, straight from the factory. setParams reads the job document's "jobType"
 * string, "entityId" and "params" subdocument, and registers them with IngestionGlobalParams and
 * the logging hook. It then fills the connection fields, the table-group limits, the source id,
 * the mapper count and the JobType enum, and derives fetchData and convertToHiveFormat from the
 * category. rdbmsJob must already be set when setParams runs, because it decides whether a missing
 * connection field throws or is left null.
 */
package milerix.discovery.utils;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.metadata.ECBAgentSource;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.ExceptionHandling.JobExceptions;
import milerix.tools.config.IWConf;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.mongodb.store;
import milerix.tools.utils.IWUtil;
import milerix.tools.utils.IngestionPreJobHook;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bson.types.ObjectId;

public class JobParameters {
    private static final Log LOGGER = LogFactory.getLog(JobParameters.class.getName());

    public boolean isCrawlStatus() {
        return crawlStatus;
    }

    public void setCrawlStatus(boolean crawlStatus) {
        this.crawlStatus = crawlStatus;
    }

    /**
     * Key names looked up inside params or params.connection of the job document; they are
     * instance constants, so they exist only on a built object.
     */
    public final String JOB_ID = "jobId";
    public final String DB_URL_OPTION = "connection_string";
    public final String CONNECTION_METHOD = "connection_method";
    public final String DB_USER = "username";
    public final String DB_PASSWORD = "password";
    public final String DB_DRIVER = "driver_name";
    public final String DB_SCHEMA = "schema";
    public final String DB_TIMEZONE = "db_timezone";
    public final String OVERWRITE = "overwrite";
    public final String DB_TYPE = "database";
    public final String PEM = "private_key";
    public final String DNS = "dns";
    public final String SOURCE = "source";
    public final String ENTITY_ID = "entityId";
    public final String CRAWL ="crawl";
    public final String CDC_MODE = "cdc_mode";
    public final String OVERWRITE_EXISTING_TABLES = "overwrite_existing_tables";
    public final String TABLES = "tables";
    public String dbUrl;
    public String connection_method;
    /**
     * setParams recomputes this from connection_method, but only for categories other than
     * source_test_connection and source_reconcile; the ECB factory forces it to true afterwards.
     */
    public boolean isTPTorBCP = false;
    public boolean fetchData = true;
    public boolean convertToHiveFormat = true;
    public String dbUser;
    public String dbPassword;
    public String driver;
    public String dbSchema;
    public String dbTimeZone;
    /**
     * Stays null unless params carries a cdc_mode entry.
     */
    public String cdc_mode= null;
    /**
     * Three states: true or false when params holds an overwrite string, false by default for CDC
     * and CDC_MERGE jobs, and null otherwise.
     */
    public Boolean overwrite;
    public String databaseType;
    public String jdbcDriver = "com.mysql.jdbc.Driver";
    public boolean sourceMerge;
    public Boolean overwrite_existing_tables = false;
    /**
     * Raw "jobType" string of the job document, which every category check below tests; the enum
     * derived from it is held in jobType.
     */
    public String jobCategeory = null;
    public long maxLogSequenceNumber = 0l;

    public long getMaxLogSequenceNumber() {
        return maxLogSequenceNumber;
    }

    public void setMaxLogSequenceNumber(long maxLogSequenceNumber) {
        this.maxLogSequenceNumber = maxLogSequenceNumber;
    }

    private  boolean isECBSource = false;

    public void setECBSource(boolean ECBSource) {
        isECBSource = ECBSource;
    }

    public String userID = "";
    public String oraURL = "jdbc:oracle:thin:@localhost:1521:xe?user=<username>&password=<password>";
    public String oraDriver = "oracle.jdbc.driver.OracleDriver";
    public String sqlServerDriver = "net.sourceforge.jtds.jdbc.Driver";
    public String db2Driver = "com.ibm.db2.jcc.DB2Driver";
    public String hivedriver = "org.apache.hive.jdbc.HiveDriver";
    /**
     * Evaluated when the object is built, e.g. a stageDir of "/data/stage" gives
     * "/data/stage/temp".
     */
    public String tempDir = IWConf.getConfig().getString("stageDir")+"/temp";
    /**
     * Both limits stay 0 when the job has no table group or the group lacks the entry.
     */
    public int maxParallelEntities = 0;
    public int maxConnections = 0;
    public ObjectId subEntityId = null;
    public String pemFilePath = "";
    public String dnsName = "";
    public String sourceID = null;
    public ObjectId entityId = null;
    /**
     * Parsed from a string entry, so a non-numeric value throws NumberFormatException while
     * setParams runs.
     */
    public int numMappers = 0;
    public String jobId = null;
    public double progressFactor = 0;
    public boolean crawlStatus = true;
    public enum JobType {
        SCHEMA, DATA, CDC, SOURCE_TEST_CONNECTION, CDC_MERGE, CHUNK_LOAD, SOURCE_CRAWL_TPT, DELETE_ENTITY, REORGANIZE
    }

    ;
    public JobType jobType = null;
    /**
     * Starts empty but becomes null when params lacks "tables"; for source_test_connection and
     * source_reconcile jobs it keeps the empty list.
     */
    public BasicDBList tablesList = new BasicDBList();
    public boolean rdbmsJob;
    public String delete_query;

    /**
     * Leaves rdbmsJob false, so missing connection entries are skipped; a missing params object or
     * a missing source still throws.
     */
    public JobParameters(String[] args) throws ParseException {
        initialize(args);
    }

    public JobParameters(String[] args, boolean isRDBMSJob) throws ParseException {
        rdbmsJob = isRDBMSJob;
        initialize(args);
    }

    /**
     * Order matters: setParams runs while rdbmsJob is still false, so no connection entry is
     * enforced; the flags are forced only afterwards; setECBSource comes last because it reads
     * connection_method filled by setParams.
     */
    private JobParameters(String jobID) {
        jobId = jobID;
        setParams(jobID);
        rdbmsJob = true;
        fetchData = false;
        convertToHiveFormat = true;
        isECBSource = true;
        isTPTorBCP = true;
        setECBSource();
    }

    public static JobParameters forECBSource(String jobId){
        return  new JobParameters(jobId);
    }

    public boolean isECBSource(){
        return this.isECBSource;
    }

    public ECBAgentSource getECBSource(){
        return this.ecbSource;
    }

    private ECBAgentSource ecbSource = null;

    // Builds the ECB agent source from the "ecbAgent" object in the job params
    private void setECBSource() {
        // Fetches the job document a second time; params must contain an ecbAgent object or an
        // IWException is thrown.
        DBObject job = store.getObjectById("jobs", new ObjectId(jobId));
        DBObject params = (DBObject) job.get("params");
        if(!params.containsField("ecbAgent"))
            throw  new IWException("ECB agent not specified as part of job param");

        BasicDBObject agent = (BasicDBObject) params.get("ecbAgent");
        String name = agent.getString("name");
        String authKey = agent.getString("auth_key");
        String endpoint  = agent.getString("endpoint");
        String cloudType = agent.getString("cloud_type");
        String bucket = agent.getString("bucket");
        String basePath = agent.getString("base_path");
        DBObject credentials = (DBObject)agent.get("credentials");
        // staging_dir defaults to "/tmp/" and is appended to base_path with no separator added,
        // e.g. base_path "/root" gives "/root/tmp/".
        String stagingDir = agent.getString("staging_dir", "/tmp/");
        String credentialsPath = (String)credentials.get("service_account_file");
        String dirPath = basePath + stagingDir;
        ecbSource = new ECBAgentSource(authKey, name, endpoint, cloudType, bucket, dirPath, credentialsPath, connection_method);
    }

    private void initialize(String[] args) throws ParseException {
        Options options = createOptions();
        CommandLine line = getCommandLine(options, args);

        // The option is declared required, so commons-cli rejects a command line without it during
        // parsing; "-jobId 5f1a..." yields the id string.
        if (line.hasOption(JOB_ID)) {
            jobId = line.getOptionValue(JOB_ID);
            LOGGER.info("Got paramsId:" + jobId);
        } else {
            throw new IWException(JobExceptions.ARGUMENTS_PARSE_EXCEPTION);
        }
        setParams(jobId);
    }

    private CommandLine getCommandLine(Options options, String[] args) throws ParseException {
        CommandLineParser parser = new GnuParser();
        return parser.parse(options, args);
    }

    private Options createOptions() {
        Options options = new Options();

        // OptionBuilder keeps its settings in static state that create() consumes and resets, so
        // these calls must stay together right before create.
        OptionBuilder.withType(String.class);
        OptionBuilder.withArgName(JOB_ID);
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("ObjectId for config object");
        options.addOption(OptionBuilder.create(JOB_ID));

        return options;
    }

    private void setParams(String jobId) {
        // new ObjectId throws IllegalArgumentException when the id is not a valid hex ObjectId
        // string.
        DBObject job = store.getObjectById("jobs", new ObjectId(jobId));
        DBObject connObj = null;
        Object jobCategoryObj = job.get("jobType");
        if (job.containsField("entityId")) {
            entityId = (ObjectId) job.get("entityId");
        }
        if (jobCategoryObj != null) {
            jobCategeory = jobCategoryObj.toString();
        }

        DBObject params = (DBObject) job.get("params");
        if (params == null)
            throw new AssertionError("Job ID:" + jobId + " does not contain param object in MongoDB");

        // Global params are registered before the logger hook runs, since the hook adds this job's
        // details to the log configuration.
        IngestionGlobalParams.setParams(jobId, entityId.toString());
        IngestionGlobalParams.setJobObject();
        IngestionGlobalParams.setSourceObj();
        //Adding job info in log4j config
        IngestionPreJobHook.configureLoggerForIngestion();

        String subEntityIdStr = CrawlUtils.getSubEntityID(job);
        if (null != subEntityIdStr) {
            subEntityId = new ObjectId(subEntityIdStr);
        }

        DBObject tableOrChunkGroup = null;
        // For source_merge only the table_group parallelism limit is read; the connection block
        // below is skipped for merge categories.
        if (jobCategeory != null && jobCategeory.equalsIgnoreCase("source_merge")) {
            tableOrChunkGroup = new BasicDBObject();
            if (params.containsField("table_group")) {
                tableOrChunkGroup = (DBObject) params.get("table_group");
                if (tableOrChunkGroup.containsField("max_parallel_entities"))
                    maxParallelEntities = (int) tableOrChunkGroup.get("max_parallel_entities");
            }
        }
        // delete_query must be a non-empty string in params; null or "" ends the job with an
        // AssertionError.
        if (jobCategeory != null && jobCategeory.equalsIgnoreCase("delete_entity_records")) {
            jobType = JobType.DELETE_ENTITY;
            String delete_query = (String) params.get("delete_query");
            if (StringUtils.isEmpty(delete_query)) {
                throw new AssertionError("delete_query for job is not specified");
            }
            this.delete_query = delete_query;
        }
        if (jobCategeory != null && (jobCategeory.equalsIgnoreCase("source_reorganize") ||
                jobCategeory.equalsIgnoreCase("source_structured_reorganize") ||
                jobCategeory.equalsIgnoreCase("source_semistructured_reorganize"))) {
            jobType = JobType.REORGANIZE;
        }
        // The connection block runs for every category except source_merge, source_merge_tpt,
        // source_merge_bcp and source_reconcile, e.g. "source_crawl" enters it and
        // "source_merge_tpt" does not.
        if (jobCategeory != null && !(jobCategeory.equalsIgnoreCase("source_merge") ||
                jobCategeory.equalsIgnoreCase("source_merge_tpt")|| jobCategeory.equalsIgnoreCase("source_merge_bcp") ||
                jobCategeory.equalsIgnoreCase("source_reconcile"))) {
            // For a non-RDBMS job without a connection, an empty object makes every check below
            // fall through and leaves those fields null.
            if (params.containsField("connection")) {
                connObj = (DBObject) params.get("connection");
            } else if (rdbmsJob) {
                throw new AssertionError("connection for job is not specified");
            } else {
                connObj = new BasicDBObject();
            }


            // table_group wins when both groups are present; the limits are cast to int, so they
            // must be stored as integers.
            if (params.containsField("table_group") || params.containsField("table_chunk_group")) {
                if (params.containsField("table_group")) {
                    tableOrChunkGroup = (DBObject) params.get("table_group");
                } else {
                    tableOrChunkGroup = (DBObject) params.get("table_chunk_group");
                }

                if (tableOrChunkGroup.containsField("max_connections"))
                    maxConnections = (int) tableOrChunkGroup.get("max_connections");
                if (tableOrChunkGroup.containsField("max_parallel_entities"))
                    maxParallelEntities = (int) tableOrChunkGroup.get("max_parallel_entities");
            }
            if (connObj.containsField(DB_URL_OPTION)) {
                dbUrl = (String) connObj.get(DB_URL_OPTION);
            } else if (rdbmsJob) {
                throw new AssertionError("connection_string for job is not specified");
            }
            if (connObj.containsField(CONNECTION_METHOD)) {
                connection_method = (String) connObj.get(CONNECTION_METHOD);
            }

            if (connObj.containsField(DB_TYPE)) {
                databaseType = (String) connObj.get(DB_TYPE);
            } else if (rdbmsJob) {
                throw new AssertionError("database for job is not specified");
            }

            // The database type named here may omit username and password even for an RDBMS job;
            // it is only logged.
            if (connObj.containsField(DB_USER)) {
                dbUser = (String) connObj.get(DB_USER);
            } else if ("BIGQUERY".equalsIgnoreCase(databaseType)) {
                LOGGER.info("DatabaseType is " + databaseType + "DB_USER Not Required");
            } else if (rdbmsJob) {
                throw new AssertionError("username for job is not specified");

            }

            if (connObj.containsField(DB_PASSWORD)) {
                String encryptedDBPassword = (String) connObj.get(DB_PASSWORD);
                // The stored value is encrypted and only the result of IWUtil.decryptPassword is
                // kept in dbPassword.
                dbPassword = IWUtil.decryptPassword((String) connObj.get(DB_PASSWORD));
            } else if ("BIGQUERY".equalsIgnoreCase(databaseType)) {
                LOGGER.info("DatabaseType is " + databaseType + "DB_PASSWORD Not Required");

            } else if (rdbmsJob) {
                LOGGER.error("Password is not provided.Enter the password and try again");
                // Unlike the other missing entries, a missing password raises an IWException that
                // names the property instead of an AssertionError.
                throw new IWException(JobExceptions.PARAM_MISSING).setMissingProperty("password");
            }
            if (connObj.containsField(DB_DRIVER)) {
                driver = (String) connObj.get(DB_DRIVER);
            } else if (rdbmsJob) {
                throw new AssertionError("driver_name for job is not specified");
            }
            if (connObj.containsField(DB_SCHEMA)) {
                dbSchema = (String) connObj.get(DB_SCHEMA);
            } else if (rdbmsJob) {
                throw new AssertionError("schema for job is not specified");

            }
        }
        // Runs for every category except source_test_connection and source_reconcile; here source
        // is mandatory whatever rdbmsJob says.
        if (jobCategeory != null && !(jobCategeory.equalsIgnoreCase("source_test_connection") ||
                jobCategeory.equalsIgnoreCase("source_reconcile"))) {

            if (params.containsField("source")) {
                sourceID = (String) params.get("source");
            } else {
                throw new AssertionError("source for job is not specified");
            }
            if (params.containsField("num_mappers")) {
                numMappers = Integer.parseInt((String) params.get("num_mappers"));
            } else {
                LOGGER.debug("Num mappers for crawl not specified");
            }

            if (jobCategeory == null) {
                throw new IWException("No job type specified");
            }

            // These matches are case-sensitive, unlike the equalsIgnoreCase checks above; delete
            // and reorganize categories fall to the last branch and keep the jobType set earlier.
            if (jobCategeory.equals("source_crawl") || jobCategeory.equals("source_crawl_tpt") ||jobCategeory.equals("source_crawl_bcp")||
                    jobCategeory.equals("source_crawl_stage_tpt") || jobCategeory.equals("source_crawl_stage_bcp") ||
                    jobCategeory.equals("source_crawl_process_tpt") || jobCategeory.equals("source_crawl_process_bcp")) {
                jobType = JobType.DATA;
            } else if (jobCategeory.equals("fetch_metadata")) {
                jobType = JobType.SCHEMA;
            } else if (jobCategeory.equals("source_cdc") || jobCategeory.equals("source_stage_cdc_tpt")||
                    jobCategeory.equals("source_stage_cdc_bcp")|| jobCategeory.equals("source_stage_tpt") ||jobCategeory.equals("source_stage_bcp")
                    || jobCategeory.equals("source_cdc_tpt") || jobCategeory.equals("source_cdc_bcp")) {
                jobType = JobType.CDC;
            } else if (jobCategeory.equals("source_cdc_merge") || jobCategeory.equals("source_stage_cdc_merge_tpt")
                    || jobCategeory.equals("source_stage_cdc_merge_bcp")) {
                jobType = JobType.CDC_MERGE;
                if (params.containsField("source_merge")) {
                    Boolean value = (Boolean) params.get("source_merge");
                    // A null source_merge entry counts as false.
                    sourceMerge = value == null ? false : value;
                }
            } else if (jobCategeory.equals("source_crawl_chunk_load")) {
                jobType = JobType.CHUNK_LOAD;
            } else{
                LOGGER.info("This is not a cdc and merge or a chunk job");
            }

            // For merge categories connection_method was never read, so it is null and this gives
            // false.
            isTPTorBCP = connection_method != null && (connection_method.equalsIgnoreCase("tpt") || connection_method.equalsIgnoreCase("bcp"));
            // Case-sensitive switch on the category, e.g. "source_crawl_process_tpt" gives
            // fetchData false and convertToHiveFormat true; any unlisted category,
            // source_crawl_chunk_load included, falls to the default of both false.
            switch (jobCategeory){
                case "source_crawl_tpt":
                case "source_crawl_bcp":
                    fetchData  = true;
                    convertToHiveFormat = true;
                    break;
                case "source_stage_tpt":
                case "source_stage_bcp":
                case "source_crawl":
                case "source_cdc":
                case "source_cdc_merge":
                case "source_crawl_stage_tpt":
                case "source_crawl_stage_bcp":
                    fetchData = true;
                    convertToHiveFormat = false;
                    break;
                case "source_cdc_tpt":
                case "source_cdc_bcp":
                case "source_crawl_process_tpt":
                case "source_crawl_process_bcp":
                    fetchData = false;
                    convertToHiveFormat = true;
                    break;
                case "source_merge_tpt":
                case "source_merge_bcp":
                    fetchData = false;
                    convertToHiveFormat = false;
                    break;
                case "source_stage_cdc_merge_tpt":
                case "source_stage_cdc_merge_bcp":
                    fetchData = true;
                    convertToHiveFormat = true;
                    break;
                default:
                    fetchData = false;
                    convertToHiveFormat = false;
            }
            // Overrides the default branch: chunk loads always fetch, and convert only when
            // connection_method is tpt or bcp.
            if (jobCategeory.equals("source_crawl_chunk_load")) {
                fetchData = true;
                convertToHiveFormat = isTPTorBCP;
            }
            if (params.containsField(CDC_MODE)) {
                cdc_mode = (String) params.get(CDC_MODE);
            } else {
                LOGGER.debug("cdc mode is not set in job");
            }
            if (params.containsField(OVERWRITE_EXISTING_TABLES)) {
                // The entry is cast directly, so a stored null replaces the default false with
                // null.
                overwrite_existing_tables = (Boolean) params.get(OVERWRITE_EXISTING_TABLES);
            } else {
                LOGGER.debug("OVERWRITE_EXISTING_TABLES flag is not set in job");
            }

            if (params.containsField(TABLES)) {
                tablesList = (BasicDBList) params.get(TABLES);
            } else {
                tablesList = null;
            }

            if (params.containsField(OVERWRITE)) {
                // Stored as a string: Boolean.valueOf gives true for "true" in any case and false
                // for anything else, including null.
                overwrite = Boolean.valueOf((String) params.get(OVERWRITE));
            } else if (jobType != null && (jobType.equals(JobType.CDC) || jobType.equals(JobType.CDC_MERGE))) {
                overwrite = false;
            } else {
                LOGGER.info("overwrite for job is not specified");
            }
        }
    }
}
