/*
 * Flattens one nested table entry of a BigQuery export job into plain fields. Jackson fills them
 * by calling the property setters below, and the schema and entity type are filled afterwards
 * through the public setters.
 */
package io.milerix.metadata.iwmeta.job.export.bigquery;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.milerix.metadata.common.entity.EntityType;
import io.milerix.metadata.hive.column.HiveColumn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One params.tables entry of a BigQuery export job: _id, table (the Hive table) and
 * export_configuration {connection {project_id, dataset_name, table, dataset_location,
 * service_account_type, auth_json_path, gcs_temp_store_path}, target_specific_params
 * {write_disposition, error_limit_set, error_limit, partition_column}, columns [{name, type}]}.
 */
@Getter
@ToString
public class ExportTableConfiguration {
    /**
     * Taken from the extended-JSON _id, for example {"$oid": "abc"} gives abc.
     */
    private String sourceIWTableId;
    private String sourceTableName;
    @Setter
    private String sourceSchemaName;
    @Setter
    private EntityType sourceType;
    /**
     * Filled only by setExportConfiguration, in document order; empty when the entry has no
     * columns.
     */
    private List<HiveColumn> sourceTableColumns = new ArrayList<>();
    private String sourcePartitionColumnName;
    private String targetProjectId;
    private String targetDatasetName;
    private String targetTableName;
    private String datasetLocation;
    private String serviceAccountType;
    private String authJsonPath;
    private String writeDisposition;
    private String gcsTempStorePath;
    /**
     * Stays false unless error_limit_set is exactly Boolean true; a string "true" also counts as
     * false.
     */
    private Boolean errorLimitSet = false;
    private Integer errorLimit;

    @JsonProperty("_id")
    void setId(Map<String, String> id) {
        sourceIWTableId = id.get("$oid");
    }

    @JsonProperty("table")
    void setTable(String table) {
        sourceTableName = table;
    }

    @SuppressWarnings("unchecked")
    @JsonProperty("export_configuration")
    void setExportConfiguration(Map<String, Object> conf) {
        // A missing connection or target_specific_params becomes an empty map, so every field read
        // from it ends up null instead of throwing.
        Map<String, Object> connection = (Map<String, Object>) conf.getOrDefault("connection", Collections.emptyMap());
        Map<String, Object> targetParams = (Map<String, Object>) conf.getOrDefault("target_specific_params", Collections.emptyMap());
        targetProjectId = (String) connection.get("project_id");
        targetDatasetName = (String) connection.get("dataset_name");
        targetTableName = (String) connection.get("table");
        datasetLocation = (String) connection.get("dataset_location");
        serviceAccountType = (String) connection.get("service_account_type");
        authJsonPath = (String) connection.get("auth_json_path");
        gcsTempStorePath = (String) connection.get("gcs_temp_store_path");
        writeDisposition = (String) targetParams.get("write_disposition");
        // Boolean.TRUE.equals treats null and any non-Boolean value as false.
        errorLimitSet = Boolean.TRUE.equals(targetParams.get("error_limit_set"));
        errorLimit = (Integer) targetParams.get("error_limit");
        sourcePartitionColumnName = (String) targetParams.get("partition_column");
        // Columns are appended to the existing list, so a second export_configuration would add to
        // the earlier columns rather than replace them.
        for (Map<String, String> col : (List<Map<String, String>>) conf.getOrDefault("columns", Collections.emptyList())) {
            sourceTableColumns.add(new HiveColumn(col.get("name"), col.get("type")));
        }
    }
}
