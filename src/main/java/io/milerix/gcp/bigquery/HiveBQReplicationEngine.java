/*
 * Runs one Hive-to-BigQuery copy from a map of string-keyed settings. replicate() first works out
 * the export window, then stages the selected columns with a Hive statement, then loads the staged
 * files with a BigQuery load job. It records the window's upper timestamp as the new watermark
 * only after that job succeeds. Because the watermark is written last, a failure while staging or
 * loading leaves the previous lastExportedTime in place, and the next incremental run covers the
 * same rows again. Failures reach the caller as BigQueryExportException, thrown directly or
 * wrapping the original cause.
 */
package io.milerix.gcp.bigquery;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryOptions;
import com.google.cloud.bigquery.DatasetInfo;
import com.google.cloud.bigquery.FormatOptions;
import com.google.cloud.bigquery.Job;
import com.google.cloud.bigquery.JobId;
import com.google.cloud.bigquery.JobInfo;
import com.google.cloud.bigquery.LoadJobConfiguration;
import com.google.cloud.bigquery.TableId;
import com.google.cloud.bigquery.TimePartitioning;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import io.milerix.gcp.bigquery.exception.BigQueryExportException;
import io.milerix.gcp.bigquery.model.HiveColInfo;

import milerix.discovery.export.rdbms.utils.DestinationUtil;
import milerix.discovery.export.utils.ExportUtils;
import milerix.tools.hive.HiveUtils;
import milerix.tools.mongodb.store;

import java.io.FileInputStream;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies a Hive table to BigQuery: Hive writes the selected rows as ORC files under the GCS staging
 * path, then a BigQuery load job loads them. INCREMENTAL loads append the rows past the watermark
 * kept in tables_export (destination BIGQUERY); FULL loads replace the table.
 */
public class HiveBQReplicationEngine {
    private static final Logger logger = LoggerFactory.getLogger(HiveBQReplicationEngine.class.getName());
    /**
     * Destination key used both to look up the previous export record and to tag the record
     * written after a successful load.
     */
    private static final String DESTINATION = "BIGQUERY";

    /**
     * Most values are read as String through arg, but src.cols, partition.col.info and
     * iw.bq.load.error.threshold hold typed objects and are cast directly.
     */
    private final Map<String, Object> args;
    private final Configuration conf;

    public HiveBQReplicationEngine(Map<String, Object> args, Configuration conf) {
        this.args = args;
        this.conf = conf;
    }

    /**
     * A missing key gives null; a non-String value throws ClassCastException.
     */
    private String arg(String key) {
        return (String) args.get(key);
    }

    @SuppressWarnings("unchecked")
    public void replicate() {
        String jobId = arg("iw.bq.load.jobId");
        String tableId = arg("src.mongo.table.id");
        String schema = arg("src.schema");
        String table = arg("src.tableName");
        String entityType = arg("entityType");
        // Any syncType other than exactly INCREMENTAL, including null, is treated as a full load.
        boolean incremental = "INCREMENTAL".equals(arg("syncType"));
        try {
            String tsColumn = ExportUtils.getTimestampColumn(entityType);
            // Upper bound of this run's window: the inclusive end of the WHERE filter and the
            // value stored as lastExportedTime at the end.
            Timestamp high = DestinationUtil.calculateExportTimestamp(entityType, schema, table, jobId, "export_data");
            DBObject exported = DestinationUtil.getMongoDBObject(null, tableId, DESTINATION);
            // A lower bound exists only for incremental runs that already have a recorded
            // lastExportedTime, so the first incremental run stages the whole table.
            Timestamp low = incremental && exported != null && exported.get("lastExportedTime") != null
                    ? DestinationUtil.getPreviousExportedTimestamp(exported) : null;

            // The staging directory is unique per job and table; for example, base /stage/ with
            // job J and table T gives /stage/J/T, and removeEnd keeps the slash from doubling.
            String staging = StringUtils.removeEnd(arg("target.table.staging.path"), "/") + "/" + jobId + "/" + tableId;
            // Names are backquoted so reserved words and unusual column names still parse in the
            // Hive SELECT.
            String cols = ((List<HiveColInfo>) args.get("src.cols")).stream()
                    .map(c -> "`" + c.getColName() + "`").collect(Collectors.joining(","));
            // INSERT OVERWRITE replaces whatever the directory held, so a rerun of the same job
            // and table does not load leftover files.
            String stmt = String.format("INSERT OVERWRITE DIRECTORY '%s' STORED AS ORC SELECT %s FROM `%s`.`%s`",
                    staging, cols, schema, table);
            // The window is open at the low end and closed at the high end, so a row stamped
            // exactly at the previous watermark is not exported twice.
            if (low != null) {
                stmt += String.format(" WHERE `%s` > '%s' AND `%s` <= '%s'", tsColumn, low, tsColumn, high);
            }
            logger.info("Staging Hive rows for BigQuery: " + stmt);
            HiveUtils.execStmts(jobId, "export_data", Collections.singletonList(stmt));

            String project = arg("target.project.id");
            String dataset = arg("target.dataset.id");
            String location = arg("target.table.datasetLocation");
            String keyFile = arg("target.table.gson.keyFilePath");
            // Without a key file no credentials are set, and the client uses the library's default
            // credentials.
            BigQueryOptions.Builder options = BigQueryOptions.newBuilder().setProjectId(project);
            if (StringUtils.isNotEmpty(keyFile)) {
                try (FileInputStream in = new FileInputStream(keyFile)) {
                    options.setCredentials(GoogleCredentials.fromStream(in));
                }
            }
            BigQuery bigQuery = options.build().getService();
            // The dataset is created in the configured location when absent, before any load job
            // targets it.
            if (bigQuery.getDataset(dataset) == null) {
                bigQuery.create(DatasetInfo.newBuilder(dataset).setLocation(location).build());
            }
            // An explicit bq_write_disposition overrides the sync type; otherwise incremental runs
            // append and full runs replace.
            String disposition = arg("bq_write_disposition");
            if (StringUtils.isBlank(disposition)) {
                disposition = incremental ? "WRITE_APPEND" : "WRITE_TRUNCATE";
            }
            // The wildcard picks up every file Hive wrote under the staging directory; an unknown
            // disposition name makes valueOf throw IllegalArgumentException, which the outer catch
            // wraps.
            LoadJobConfiguration.Builder load = LoadJobConfiguration
                    .newBuilder(TableId.of(project, dataset, arg("target.table.id")), staging + "/*", FormatOptions.orc())
                    .setWriteDisposition(JobInfo.WriteDisposition.valueOf(disposition.toUpperCase()))
                    .setCreateDisposition(JobInfo.CreateDisposition.CREATE_IF_NEEDED)
                    .setMaxBadRecords((Integer) args.get("iw.bq.load.error.threshold"));
            // With a partition column the target is partitioned by day on that column.
            HiveColInfo partition = (HiveColInfo) args.get("partition.col.info");
            if (partition != null) {
                load.setTimePartitioning(TimePartitioning.newBuilder(TimePartitioning.Type.DAY).setField(partition.getColName()).build());
            }
            // The job id sets only the location; waitFor blocks until the job ends and gives null
            // if the job no longer exists.
            Job job = bigQuery.create(JobInfo.newBuilder(load.build())
                    .setJobId(JobId.newBuilder().setLocation(location).build()).build()).waitFor();
            if (job == null || job.getStatus().getError() != null) {
                throw new BigQueryExportException("BigQuery load failed for table " + table + ": "
                        + (job == null ? "job no longer exists" : job.getStatus().getError()));
            }
            logger.info("Loaded " + schema + "." + table + " into BigQuery " + project + "." + dataset);

            // Written only after the load succeeded, so the stored watermark never runs ahead of
            // the data in BigQuery.
            DBObject query = new BasicDBObject("tableId", new ObjectId(tableId)).append("destination", DESTINATION);
            new store("").update("tables_export", new BasicDBObject("$set", new BasicDBObject("lastExportedTime", high)), query, true);
        } catch (BigQueryExportException e) {
            // Own exceptions pass through unchanged so they are not wrapped twice.
            throw e;
        } catch (Exception e) {
            // Any other failure, checked or not, is wrapped with the schema and table in the
            // message.
            throw new BigQueryExportException("BigQuery export of " + schema + "." + table + " failed", e);
        }
    }
}
