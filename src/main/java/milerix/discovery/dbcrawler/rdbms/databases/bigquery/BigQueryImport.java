/*
 * Imports one BigQuery table by building a JSON job description, Base64-encoding it and passing it
 * to a shell script that submits a Spark job. The script's output is then rearranged into the
 * directory layout that the later merge step reads. importTable prepares the table's directories
 * and calls fetchBQData to build and submit the job. It then calls makeOutputMergeReady, which
 * moves the Spark output out of a temporary folder. Chunk state is stored statically through
 * setChunk and read while the job is built. The remaining DBImport overrides either throw
 * UnsupportedOperationException or return fixed values.
 */
package milerix.discovery.dbcrawler.rdbms.databases.bigquery;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.dbcrawler.rdbms.databases.teradata.TeradataImport;
import milerix.discovery.dbcrawler.rdbms.utils.DBImport;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.hadoop.hdfs.HDFSUtils;
import milerix.tools.mongodb.store;
import milerix.tools.mrcommons.IWHelper;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.utils.Chunk;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IngestionFileSystemUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DBImport implementation for BigQuery sources; data is pulled by an external Spark job rather
 * than through JDBC.
 */
public class BigQueryImport extends DBImport {

    private static final Logger log = LoggerFactory.getLogger(TeradataImport.class.getName());

    private Configuration conf;
    /**
     * Name of the subfolder the Spark job writes into, under targetDir/<storage format in lower
     * case>. fetchBQData and makeOutputMergeReady build this path separately, so both must change
     * together.
     */
    private static final String BQ_DATALAKE_TEMP_FOLDER = "ziw_bq_temp";
    private static final Gson gson = new Gson();
    /**
     * Static, so it is shared by every instance in the class loader and survives between imports.
     */
    private static Chunk chunkObj = null;
    /**
     * Set by fetchBQData and read by submitSparkJob, so a fetch must precede the submit for the
     * script to receive the service account path.
     */
    String credStrFile;

    /**
     * Copies the connection settings into the inherited DBImport fields; jdbc_str receives the
     * same value as url.
     */
    public BigQueryImport(String connUrl, String driverName, String userId, String userPw, String jobId, boolean isCDC, boolean isTPTorBCP) {
        this.driver = driverName;
        this.url = connUrl;
        this.id = userId;
        this.pw = userPw;
        this.jdbc_str = connUrl;
        this.jobId = jobId;
        this.isCDC = isCDC;
        this.isTPTorBCP = isTPTorBCP;
        this.conf = IngestionFileSystemUtil.getConf();
    }

    /**
     * Returns the status from fetchBQData, which is 0 on success because submitSparkJob throws on
     * any non-zero exit. In CDC mode only the cdc-timestamp-column and cdc-batch-id sync types
     * fetch data; any other sync type returns 1 without running a job.
     */
    @Override
    public int importTable(String tableName, String schema, String sourceId, DBObject tableObjectFromJob,
                           Map<String, String> params, boolean isAppend, String targetDir, String cdcUpdatesDIR,
                           boolean isSchemaChanged, boolean isEncodePartition, String loadTime) throws IOException {

        String tableId = tableObjectFromJob.get("_id").toString();
        Connection conn = null;
        ObjectId tableIdObject = new ObjectId(tableId);
        // Reloads the table document from the tables collection; this copy supplies origTableName
        // and last_ingested_cdc_value to fetchBQData.
        BasicDBObject tableObj = (BasicDBObject) store.getObjectById("tables", tableIdObject);
        BasicDBObject ingestionConfig = (BasicDBObject) tableObjectFromJob.get("ingestion_configuration");
        String syncType = (String) ingestionConfig.get("sync_type");

        String baseTableDir = IWConstants.IW_PREFIX + IWPathUtil.getSourceTableBasePath(tableIdObject);
        FileSystem fs = IngestionFileSystemUtil.getFileSystem(baseTableDir);
        Path targetPath = new Path(targetDir);
        Path baseTablePath = new Path(baseTableDir);
        // A missing base directory is created. Otherwise any earlier target directory is deleted
        // recursively, so old output cannot mix with the new extract. The target is only removed
        // when the base directory already existed.
        if (fs != null) {
            if (!fs.exists(baseTablePath)) {
                fs.mkdirs(baseTablePath);
            } else {
                if (fs.exists(targetPath)) {
                    fs.delete(targetPath, true);
                }
            }
        }

        // An empty value when the parameter is absent is passed through unchanged as highWatermark
        // in the job description.
        String highWatermark = params.getOrDefault("bq_high_watermark", "");
        log.info("High water mark col is" + highWatermark);
        String storageFormat = ingestionConfig.getString("storage_format");
        BasicDBList partitionCols = (BasicDBList) ingestionConfig.getOrDefault("partition_key", new BasicDBList());
        // Decides whether makeOutputMergeReady moves each partition directory separately or the
        // whole temporary folder at once.
        boolean isPartitioned = partitionCols != null && !partitionCols.isEmpty();

        if (isCDC) {
            int status = 1;
            String bqSyncType = "full";
            if (syncType.equalsIgnoreCase("cdc-timestamp-column") || syncType.equalsIgnoreCase("cdc-batch-id")) {
                bqSyncType = "incremental";
                status = fetchBQData((BasicDBObject) IngestionGlobalParams.sourceObj, tableObj, targetDir,
                        ingestionConfig, schema, highWatermark, isAppend);
                // Runs only after a successful fetch, because a failed Spark job throws before
                // this point.
                makeOutputMergeReady(targetDir, fs, storageFormat, isPartitioned, isEncodePartition);
            }
            return status;
        } else {
            int status = fetchBQData((BasicDBObject) IngestionGlobalParams.sourceObj, tableObj, targetDir,
                    ingestionConfig, schema, highWatermark, isAppend);
            makeOutputMergeReady(targetDir, fs, storageFormat, isPartitioned, isEncodePartition);
            return status;
        }

    }

    /**
     * Example: targetDir /t with storage format PARQUET gives /t/parquet/ziw_bq_temp. Its contents
     * are moved up under /t/parquet, and the emptied temporary folder is then removed recursively.
     */
    private void makeOutputMergeReady(String targetDir, FileSystem fs, String storageFormat,
                                      boolean isPartitioned, boolean isEncodedPartition) throws IOException {
        String bqTempPath = new StringBuilder()
                .append(targetDir)
                .append("/")
                .append(storageFormat.toLowerCase())
                .append("/")
                .append(BQ_DATALAKE_TEMP_FOLDER).toString();
        log.info(" BQ temp path" + bqTempPath);
        moveDataForMergeCompatibility(new Path(bqTempPath), isPartitioned, isEncodedPartition, fs);
        fs.delete(new Path(bqTempPath), true);
    }

    private void moveDataForMergeCompatibility(Path src, boolean isPartitioned, boolean isEncodedPartition, FileSystem fs) {

        try {

            // CDC output lands in <format>/0, while full loads land in <format>/0/current. For
            // example, a non-partitioned full load moves /t/parquet/ziw_bq_temp to
            // /t/parquet/0/current.
            String suffix = isCDC ? "/0" : "/0/current";
            log.info(" BQ src" + src);
            log.info(" BQ dest" + src.getParent().toString() + suffix);
            if (isPartitioned) {
                // Each Spark partition directory such as region=EU becomes /t/parquet/EU/0 in CDC
                // mode. Plain files other than _success (matched case-insensitively) stay behind
                // and are deleted with the temporary folder afterwards.
                for (FileStatus fileStatus : fs.listStatus(src)) {
                    if (fileStatus.isDirectory()) {
                        String partitionName = fileStatus.getPath().getName();
                        String ingestionCompatiblePartVal = getIngestionCompatiblePartitionVal(partitionName, isEncodedPartition);
                        String newPath = src.getParent().toString() + "/" + ingestionCompatiblePartVal + suffix;
                        log.info(" BQ new path" + newPath);
                        log.info("Moving data from '{}' to '{}'", fileStatus.getPath(), newPath);
                        HDFSUtils.move(fileStatus.getPath(), new Path(newPath), fs);
                    } else {
                        if (fileStatus.getPath().getName().equalsIgnoreCase("_success")) {
                            fs.delete(fileStatus.getPath(), false);
                        }
                    }
                }

            } else {
                HDFSUtils.move(src, new Path(src.getParent().toString() + suffix), fs);
            }
        } catch (Exception e) {
            throw new IWException("Could not move files to be merge compatible", e);
        }
    }

    /**
     * Takes the value after "=" in a Spark partition directory name, so region=EU gives EU.
     * StringUtils.split drops empty tokens, so names like "region" or "region=" fail validation
     * with IllegalArgumentException. When partitions are encoded, the value is first URL-decoded
     * (A%20B becomes "A B") and then passed to IWHelper.encodePrimaryPartition.
     */
    private String getIngestionCompatiblePartitionVal(String partitionName, Boolean isEncodedPartition) throws UnsupportedEncodingException {
        String[] split = StringUtils.split(partitionName, "=");
        Validate.isTrue(split.length > 1, "Could not get partition col value from " + partitionName);
        String colVal = split[1];
        if (isEncodedPartition) {
            colVal = IWHelper.encodePrimaryPartition(URLDecoder.decode(colVal, StandardCharsets.UTF_8.name()));
        }
        return colVal;
    }

    /**
     * Collects source, table and ingestion settings into one JSON object, submits it, and returns
     * the script's exit value after recording the elapsed time on success.
     */
    private int fetchBQData(BasicDBObject sourceObject,
                            BasicDBObject tableObject,
                            String targetDir,
                            BasicDBObject ingestionConfig,
                            String schema,
                            String highWatermark,
                            boolean isAppend) {
        BasicDBObject connObject = (BasicDBObject) sourceObject.get("connection");
        String tableId = tableObject.getObjectId("_id").toString();
        String origTableName = tableObject.getString("origTableName");
        tableObject.getString("table");
        String appName = String.format("BigQuery extract job for table '%s'", origTableName);
        // Time zone comes from the table-level setting bq_spark_tz and defaults to UTC.
        String bqSparkTimezone = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId, "bq_spark_tz", "UTC");
        // The sync type sent to Spark depends only on isCDC, not on the configured sync_type
        // string.
        String bqSyncType = isCDC ? "incremental" : "full";
        String watermarkCol = ingestionConfig.getString("timestamp_column_update", "");
        // Empty on the first run, before any CDC value has been recorded on the table document.
        String lowWatermark = tableObject.getString("last_ingested_cdc_value", "");
        // With the default credential type, no file is read and credStr is sent empty. Any other
        // type requires gcp_json_path to point at a readable file. credStrFile is assigned either
        // way and is later passed to the script.
        String credType = connObject.getString("service_account_type", "default").toLowerCase();
        credStrFile = connObject.getString("gcp_json_path");
        String credStr = "";
        if (!"default".equalsIgnoreCase(credType)) {
            try {
                Validate.notBlank(credStrFile, "Did not find the service account file in source configuration");
                credStr = FileUtils.readFileToString(new File(credStrFile));
            } catch (IOException e) {
                throw new RuntimeException("Could not read service account file " + credStrFile);
            }
        }

        String projectId = connObject.getString("projectId");
        // projectId is mandatory, but data_set is passed through even when missing.
        Validate.notBlank(projectId, "Could not find projectId in source settings");
        String dataset = connObject.getString("data_set");
        List<String> partitionColNames = new ArrayList<>();
        BasicDBList partitionCols = (BasicDBList) ingestionConfig.getOrDefault("partition_key", new BasicDBList());
        // A null partition list is treated as empty. Each entry must be a BasicDBObject holding
        // partition_key_column; anything else raises ClassCastException.
        for (Object partitionCol : partitionCols != null ? partitionCols : new BasicDBList()) {
            BasicDBObject partitionColObj = (BasicDBObject) partitionCol;
            partitionColNames.add(partitionColObj.getString("partition_key_column"));
        }
        List<String> naturalKeyColNames = new ArrayList<>();
        BasicDBList naturalKeys = (BasicDBList) ingestionConfig.getOrDefault("natural_key", new BasicDBList());

        // Natural keys are expected to be plain strings; each is cast directly.
        if (naturalKeys != null) {
            for (Object naturalKey : naturalKeys) {
                naturalKeyColNames.add((String) naturalKey);
            }
        }

        String storageFormat = ingestionConfig.getString("storage_format");
        Validate.notBlank(storageFormat, "Storage format not specified in ingestion config");
        // Must match the path that makeOutputMergeReady later moves from.
        String datalakePath = new StringBuilder()
                .append(targetDir)
                .append("/")
                .append(storageFormat.toLowerCase())
                .append("/")
                .append(BQ_DATALAKE_TEMP_FOLDER).toString();

        JsonObject extractJobManifest = new JsonObject();
        extractJobManifest.addProperty("appName", appName);
        extractJobManifest.addProperty("master", "yarn");
        extractJobManifest.addProperty("timeZoneStr", bqSparkTimezone);
        extractJobManifest.addProperty("syncType", bqSyncType);
        extractJobManifest.addProperty("watermarkCol", watermarkCol);
        extractJobManifest.addProperty("watermarkColType", "");
        extractJobManifest.addProperty("lowWatermark", lowWatermark);
        extractJobManifest.addProperty("highWatermark", highWatermark);
        extractJobManifest.addProperty("credType", credType);
        extractJobManifest.addProperty("credStr", credStr);
        extractJobManifest.addProperty("projectId", projectId);
        extractJobManifest.addProperty("dataset", dataset);
        extractJobManifest.addProperty("tableName", origTableName);

        // number_of_splits is only sent when the ingestion config defines it.
        if (ingestionConfig.containsField("number_of_split_partitions")) {
            int num_of_splits = ingestionConfig.getInt("number_of_split_partitions");
            extractJobManifest.addProperty("number_of_splits", num_of_splits);
        }

        // chunkObj is static and setChunk ignores null, so the last chunk set stays for later
        // fetches in this class loader; only a chunk load (isAppend) sends it. Without one, the
        // chunk keys are still sent as empty strings.
        if (isAppend && chunkObj != null) {
            extractJobManifest.addProperty("chunk", String.valueOf(chunkObj));
            extractJobManifest.addProperty("chunkColumn", chunkObj.getChunkColumn());
            extractJobManifest.addProperty("chunkValue", chunkObj.getChunkValue());
            extractJobManifest.addProperty("chunkFormat", chunkObj.getFormat());
        } else {
            extractJobManifest.addProperty("chunk", "");
            extractJobManifest.addProperty("chunkColumn", "");
            extractJobManifest.addProperty("chunkValue", "");
            extractJobManifest.addProperty("chunkFormat", "");
        }

        // Partition columns are sent in the configured order, which the Spark job receives
        // unchanged.
        JsonArray partCols = new JsonArray();
        for (String partitionColName : partitionColNames) {
            partCols.add(new JsonPrimitive(partitionColName));
        }
        extractJobManifest.add("partitionColNames", partCols);

        JsonArray naturalKeyCols = new JsonArray();
        for (String ncol : naturalKeyColNames) {
            naturalKeyCols.add(new JsonPrimitive(ncol));
        }
        extractJobManifest.add("naturalKeyNames", naturalKeyCols);
        extractJobManifest.addProperty("storageFormat", storageFormat);
        extractJobManifest.addProperty("dataLakePath", datalakePath);

        // Serialized before the masking on the next line, so the Spark job gets the real
        // credentials and only the logged copy shows asterisks.
        String sparkJobArg = gson.toJson(extractJobManifest);
        extractJobManifest.addProperty("credStr", "*****");
        log.info("Running spark job with params - " + gson.toJson(extractJobManifest));
        long t1 = System.currentTimeMillis();
        int bqFetchJobStatus = submitSparkJob(sparkJobArg);
        long t2 = System.currentTimeMillis();

        // Integer division truncates, so 2999 ms is reported as 2 seconds.
        long timeInSeconds = (t2 - t1) / 1000;
        // The job summary entry is only written for a zero exit status.
        if (bqFetchJobStatus == 0) {
            ProgressUtil.addToJobSummary(jobId, String.format("Fetched data from BigQuery table '%s' in %s seconds", origTableName, timeInSeconds));
        }
        return bqFetchJobStatus;
    }

    /**
     * Base64-encodes the JSON using the platform default charset, runs
     * IW_HOME/bin/bq-spark-submit.sh, and waits for it to exit.
     */
    private int submitSparkJob(String sparkJobArg){
        String jobArgsBase64 = new String(Base64.getEncoder().encode(sparkJobArg.getBytes()));
        String scriptPath = Paths.get(System.getenv("IW_HOME") + "/bin/bq-spark-submit.sh")
                .toString();

        // The encoded job arguments carry the credentials, so they are masked here
        String command = String.format("%s '%s' '%s'", scriptPath, "*****", credStrFile);
        log.info("Running command - " + command);
        // Arguments are passed positionally so the shell does not parse them
        ProcessBuilder processBuilder = new ProcessBuilder("bash", "-c", scriptPath + " \"$1\" \"$2\"", "bash",
                jobArgsBase64, String.valueOf(credStrFile));
        int exitVal=1;
        try {
            // Script output is shared with this JVM's stdout and stderr rather than captured.
            Process proc = processBuilder.inheritIO().start();
            processBuilder.redirectErrorStream(true);
            // Blocks until the script exits; an interrupt or start failure is wrapped in
            // IWException.
            exitVal = proc.waitFor();

        }catch(Exception e){
            throw new IWException("Error while submitting BigQuery Extract job to Spark", e);
        }
        log.info("Spark submit exit val  "+exitVal);
        // Any non-zero exit throws, so callers only ever receive 0.
        if(exitVal != 0) {
            throw new IWException("Error while submitting BigQuery Extract job to Spark. Command ran : " + command);
        }
        return exitVal;
    }


    /**
     * Returns the named field when the object contains it, even when its value is null, and throws
     * IWException when the field is absent.
     */
    public static Object get(DBObject obj, String name) {
        if (obj.containsField(name)) return obj.get(name);
        else throw new IWException("Object does not contain " + name + " field");
    }

    /**
     * A null chunk is ignored, so the previously stored chunk stays in effect for later appends.
     */
    public static void setChunk(Chunk chunk) {
        log.info("Crawling chunk for big query");
        if (chunk != null) {
            log.info("Chunk column" + chunk.getChunkColumn());
            log.info("Chunk Value" + chunk.getChunkValue());
            log.info("Chunk Value" + chunk.getFormat());
            log.info("Chunk Value" + chunk.getDeriveFunction());
            chunkObj = chunk;
        }
    }

    /**
     * Schema patching has no BigQuery path and always throws.
     */
    @Override
    public int importTableSchemaPatch(String tableName, String schema, String sourceId, DBObject tableObjectFromJob, Map<String, String> params, HashMap<String, DBObject> newColumns, boolean isEncodePartition) throws IOException {
        throw new UnsupportedOperationException("Not yet implemented for BigQuery Ingestion");
    }

    @Override
    public String getSchemaDeltaQuery(DBObject tableObjectFromJob, Map<String, String> sqoopParams, String dbSchema, Chunk chunk, HashMap<String, DBObject> newColumns) {
        throw new UnsupportedOperationException("Not yet implemented for BigQuery Ingestion");
    }

    /**
     * No SQL is generated, because extraction is described entirely by the Spark job manifest.
     */
    @Override
    public String getQuery(DBObject tableObjectFromJob, Map<String, String> sqoopParams, String dbSchema, Chunk chunk, String loadTime) {
        return "";
    }

    @Override
    public String getSplitFormat(String derive_function) {
        throw new UnsupportedOperationException("Not yet implemented for BigQuery Ingestion");
    }

    /**
     * Split columns are reported as INTEGER, both as a JDBC type here and by name in
     * getDataTypeForSplit.
     */
    @Override
    public Integer getSQLTypeForSplit() {
        return Types.INTEGER;
    }

    @Override
    public String getDataTypeForSplit() {
        return "INTEGER";
    }

    /**
     * Both processor hooks return empty strings because output handling is done by
     * makeOutputMergeReady instead.
     */
    @Override
    public String getPathProcessor(String syncType, boolean isTPTorBCP) {
        return "";
    }

    @Override
    public String getRecordProcessor(String syncType, boolean isTPTorBCP) {
        return "";
    }

    /**
     * Fixed identifier returned as the database type for this importer.
     */
    @Override
    public String getDBType() {
        return "BIGQUERY";
    }
}
