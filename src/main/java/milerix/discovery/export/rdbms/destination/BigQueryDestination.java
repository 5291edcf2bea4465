/*
 * Loads one Hive source table into BigQuery by turning its ExportTableConfiguration into the
 * argument map that HiveBQReplicationEngine reads, then running that engine. Both export paths run
 * in the same order: log a start line to the job summary, build the argument map, set syncType to
 * FULL or INCREMENTAL, optionally check the partition column against a record in the tables_export
 * collection, replicate, and log completion. Name, location, error threshold and staging path
 * checks throw IllegalArgumentException before replication starts. A partition column mismatch
 * throws BigQueryExportException.
 */
package milerix.discovery.export.rdbms.destination;

import com.google.common.annotations.VisibleForTesting;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.export.api.destination.Destination;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.mongodb.store;
import milerix.tools.progress.ProgressUtil;

import io.milerix.gcp.bigquery.HiveBQReplicationEngine;
import io.milerix.gcp.bigquery.exception.BigQueryExportException;
import io.milerix.gcp.bigquery.export.IWConfigFacade;
import io.milerix.gcp.bigquery.model.HiveColInfo;
import io.milerix.metadata.common.entity.EntityType;
import io.milerix.metadata.hive.column.HiveColumn;
import io.milerix.metadata.iwmeta.job.export.bigquery.ExportTableConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.hadoop.conf.Configuration;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BigQueryDestination implements Destination {

    private final String jobId;
    private final ExportTableConfiguration exportTableConfiguration;
    /**
     * Fallback Hive schema, used by createJobArgMap only when the configuration's own source
     * schema name is blank.
     */
    private String sourceHiveSchema;
    /**
     * Share of job progress passed to ProgressUtil.updateProgress; only exportIncremental reports
     * it.
     */
    private final double progressWeight;

    private static final Logger logger = LoggerFactory.getLogger(BigQueryDestination.class.getName());

    public BigQueryDestination(String jobId, ExportTableConfiguration exportTableConfiguration, String sourceHiveSchema, double progressWeight){
        this.jobId = jobId;
        this.exportTableConfiguration = exportTableConfiguration;
        this.sourceHiveSchema = sourceHiveSchema;
        this.progressWeight = progressWeight;
    }

    /**
     * Full reload. It returns true whenever replicate completes, and any failure reaches the
     * caller as an exception rather than as false.
     */
    @Override
    public boolean export() {
        logger.debug(this.exportTableConfiguration.toString());
        ProgressUtil.addToJobSummary(jobId, "Starting load to BigQuery for table " + this.exportTableConfiguration.getSourceTableName());
        Map<String, Object> jobArgMap = createJobArgMap(this.exportTableConfiguration);
        jobArgMap.put("syncType", "FULL");
        // Validation runs after the map is built, so argument errors are raised before the
        // tables_export collection is read or written.
        validateConfiguration(this.exportTableConfiguration);
        HiveBQReplicationEngine replicationEngine = new HiveBQReplicationEngine(jobArgMap, new Configuration());
        replicationEngine.replicate();
        ProgressUtil.addToJobSummary(jobId, "Completed load to BigQuery for table " + this.exportTableConfiguration.getSourceTableName());
        return true;
    }

    @Override
    public boolean exportIncremental() {
        logger.debug(this.exportTableConfiguration.toString());
        ProgressUtil.addToJobSummary(jobId, "Starting load to BigQuery for table " + this.exportTableConfiguration.getSourceTableName());
        Map<String, Object> jobArgMap = createJobArgMap(this.exportTableConfiguration);
        jobArgMap.put("syncType", "INCREMENTAL");
        validateConfiguration(this.exportTableConfiguration);
        HiveBQReplicationEngine replicationEngine = new HiveBQReplicationEngine(jobArgMap, new Configuration());
        replicationEngine.replicate();
        ProgressUtil.addToJobSummary(jobId, "Completed load to BigQuery for table " + this.exportTableConfiguration.getSourceTableName());
        // Progress is advanced by progressWeight only after the incremental replicate has
        // returned.
        updateProgress();
        return true;
    }

    /**
     * Runs only when the table-level flag bq_validate_conf is true, which defaults to false. The
     * first validated run records the partition column for this table id, and later runs that
     * configure a different one are rejected, because the stored record is never updated here.
     */
    private void validateConfiguration(ExportTableConfiguration exportTableConfiguration){
        String iwTableId = exportTableConfiguration.getSourceIWTableId();
        Boolean validateConf = IngestionConfig.getBooleanFromTable(IngestionGlobalParams.jobObject, iwTableId, "bq_validate_conf", false);
        if(validateConf){
            store mongoClient = new store("");
            DBObject queryObject = new BasicDBObject();
            // new ObjectId needs the table id to be a valid 24-character hex string and throws
            // before the lookup otherwise.
            queryObject.put("_id", new ObjectId(iwTableId));
            BasicDBObject exportConfObject = (BasicDBObject) store.findOne("tables_export", queryObject);
            String configuredPartitionCol = exportTableConfiguration.getSourcePartitionColumnName();
            // A null configured column is treated as empty, so an unpartitioned table compares
            // equal to a stored empty partition_key.
            if(configuredPartitionCol == null){
                configuredPartitionCol = "";
            }
            // First validated run for this table: store BigQuery as the destination plus the
            // current partition column, with a blank name saved as an empty string.
            if(exportConfObject == null){
                logger.info(String.format("No export entry found for id: '%s' ", iwTableId));
                DBObject tableExportObject = new BasicDBObject();
                tableExportObject.put("_id", new ObjectId(iwTableId));
                tableExportObject.put("destination", "BigQuery");
                String partitionColName = configuredPartitionCol;
                if(StringUtils.isBlank(partitionColName)){
                    partitionColName = "";
                }
                tableExportObject.put("partition_key", partitionColName);
                mongoClient.insert("tables_export", tableExportObject);
            }else{
                String storedPartitionCol = exportConfObject.getString("partition_key", "");
                logger.info("Found existing partition column '{}' and configured is '{}'", storedPartitionCol, configuredPartitionCol);
                // The comparison ignores case. Stored dt against configured DT passes, while
                // stored dt against no configured column compares dt with the empty string and
                // fails.
                if(!StringUtils.equalsIgnoreCase(storedPartitionCol, configuredPartitionCol)){
                    String messageFmt = "Configured partition col '%s' does not match existing partition col name '%s'. This is breaking schema change in BigQuery. Revert the partition col to old value";
                    String message = String.format(messageFmt, configuredPartitionCol, storedPartitionCol);
                    ProgressUtil.addToJobSummary(jobId, message);
                    throw new BigQueryExportException(message);
                }
            }
        }
    }

    private void updateProgress(){
        ProgressUtil.updateProgress(jobId, progressWeight);
    }

    @VisibleForTesting
    Map<String, Object> createJobArgMap(ExportTableConfiguration exportTableConfiguration) {
        Map<String, Object> jobArgMap = new HashMap<>();
        String projectId = exportTableConfiguration.getTargetProjectId();
        jobArgMap.put("target.project.id", projectId);

        String datasetName = validateAndSanitizeName(exportTableConfiguration.getTargetDatasetName(), "Dataset");
        jobArgMap.put("target.dataset.id", datasetName);

        String bqTableName = validateAndSanitizeName(exportTableConfiguration.getTargetTableName(), "Table");
        jobArgMap.put("target.table.id", bqTableName);

        String bqDatasetLocation = exportTableConfiguration.getDatasetLocation();
        validateDataset(bqDatasetLocation);
        jobArgMap.put("target.table.datasetLocation", bqDatasetLocation);

        // A service account type of default, in any case, sends an empty key file path; any other
        // type sends the trimmed JSON key path.
        boolean isDefault = "default".equalsIgnoreCase(exportTableConfiguration.getServiceAccountType());
        String serviceAccountJsonKeyFilePath = isDefault ? "" : StringUtils.trim(exportTableConfiguration.getAuthJsonPath());

        jobArgMap.put("target.table.gson.keyFilePath", serviceAccountJsonKeyFilePath);

        // With no error limit set the threshold is 0. A set limit below zero is rejected, while
        // zero is accepted.
        Integer bqLoadErrorThreshold = exportTableConfiguration.getErrorLimitSet() ? exportTableConfiguration.getErrorLimit() : 0;
        if(bqLoadErrorThreshold < 0) {
            throw new IllegalArgumentException("Error threshold if set should be a positive number");
        }
        jobArgMap.put("iw.bq.load.error.threshold", bqLoadErrorThreshold);

        // The configuration's schema wins; the constructor's sourceHiveSchema is used only when
        // that schema is blank.
        String hiveSchemaName = exportTableConfiguration.getSourceSchemaName();
        if (StringUtils.isBlank(hiveSchemaName)) {
            hiveSchemaName = this.sourceHiveSchema;
        }

        jobArgMap.put("bq_write_disposition", exportTableConfiguration.getWriteDisposition());
        jobArgMap.put("src.schema", hiveSchemaName);

        String hiveTableName = exportTableConfiguration.getSourceTableName();
        Validate.isTrue(StringUtils.isNotEmpty(hiveTableName), "Hive table name cannot be empty");
        jobArgMap.put("src.tableName", hiveTableName);

        String gcsTempStorePath = StringUtils.trim(exportTableConfiguration.getGcsTempStorePath());
        if(StringUtils.isBlank(gcsTempStorePath) || StringUtils.equalsIgnoreCase("gs://", gcsTempStorePath)) {
            throw new IllegalArgumentException("GCS Temp storage path not specified " + gcsTempStorePath);
        }
        jobArgMap.put("target.table.staging.path", gcsTempStorePath);

        List<HiveColumn> sourceTableColumns = exportTableConfiguration.getSourceTableColumns();
        List<HiveColInfo> colInfos = toHiveColInfo(sourceTableColumns);
        jobArgMap.put("src.cols", colInfos);

        String sourceIWTableId = exportTableConfiguration.getSourceIWTableId();
        jobArgMap.put("src.mongo.table.id", sourceIWTableId);

        EntityType sourceType = exportTableConfiguration.getSourceType();
        // The engine receives the enum constant's name in lower case.
        jobArgMap.put("entityType", StringUtils.lowerCase(sourceType.name()));

        String partitionColName = exportTableConfiguration.getSourcePartitionColumnName();
        // Partition info is added only for a non-blank column and is resolved against colInfos, so
        // it sees the column names after overrides.
        if (StringUtils.isNotBlank(partitionColName)) {
            jobArgMap.put("partition.col.info", getPartitionColInfo(partitionColName, colInfos));
        }

        jobArgMap.put("iw.bq.load.jobId", jobId);
        return jobArgMap;
    }

    /**
     * Accepts only US or EU, ignoring case, so eu passes. Any other value, including null, throws.
     */
    void validateDataset(String bqDatasetLocation) {
        if ("US".equalsIgnoreCase(bqDatasetLocation) || "EU".equalsIgnoreCase(bqDatasetLocation)) {
            return;
        }
        throw new IllegalArgumentException("Not a valid Dataset location. Should be US or EU");
    }

    /**
     * Returns the trimmed name if it has at most 1024 characters, starts with a letter or
     * underscore, and contains only letters, digits and underscores after that. For example, '
     * sales_2024 ' yields sales_2024, while 2024sales or my-table throw IllegalArgumentException.
     */
    private String validateAndSanitizeName(String name, String fieldId) {
        if(StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("Cannot have empty name for field: " + fieldId);
        }
        name = StringUtils.trim(name);
        Validate.isTrue(name.length() <= 1024);
        String colNameValidatorString = "[a-zA-Z_]+[a-zA-Z_0-9]*"; //name pattern accepted for BigQuery dataset and table names
        Pattern pattern = Pattern.compile(colNameValidatorString);
        Matcher matcher = pattern.matcher(name);
        boolean validName = matcher.matches();
        if(validName) return name;
        throw new IllegalArgumentException(String.format("The given name %s did not comply with BigQuery pattern", name));
    }

    /**
     * Matches names exactly and case-sensitively and returns a copy of the found column. When
     * nothing matches, it keeps the name with an empty type instead of failing.
     */
    private HiveColInfo getPartitionColInfo(String partitionColName, List<HiveColInfo> colInfos) {
        for (HiveColInfo colInfo : colInfos) {
            if (StringUtils.equals(partitionColName, colInfo.getColName())) {
                return new HiveColInfo(colInfo.getColName(), colInfo.getColType());
            }
        }
        return new HiveColInfo(partitionColName, "");
    }

    /**
     * Maps each source column, in source order, to a name and type pair. The name is replaced when
     * the overrides fetched for this job and table contain it, and the type is lower-cased, so ID
     * of type BIGINT with override id_new becomes (id_new, bigint).
     */
    private List<HiveColInfo> toHiveColInfo(List<HiveColumn> sourceTableColumns) {
        List<HiveColInfo> colInfos = new ArrayList<>();
        String sourceIWTableId = exportTableConfiguration.getSourceIWTableId();
        Map<String, String> colNameOverrides = IWConfigFacade.fetchColNameOverrides(jobId, sourceIWTableId);
        for (HiveColumn sourceTableColumn : sourceTableColumns) {
            String colName = sourceTableColumn.getName();
            String hiveColName = colNameOverrides.getOrDefault(colName, colName);
            colInfos.add(new HiveColInfo(hiveColName, StringUtils.lowerCase(sourceTableColumn.getType())));
        }
        return colInfos;
    }

    /**
     * Identifies this destination by the source table id, the same id used as the tables_export
     * key.
     */
    @Override
    public String getEntityId() {
        return exportTableConfiguration.getSourceIWTableId();
    }

}
