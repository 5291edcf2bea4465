/*
 * Maps a BigQuery export job document and hands out its table entries after stamping each with the
 * schema and entity type.
 */
package io.milerix.metadata.iwmeta.job.export.bigquery;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.milerix.metadata.common.entity.EntityType;

import java.util.ArrayList;
import java.util.List;

/** A BigQuery export job document: entityType and params.tables. */
public class ExportJob {
    @JsonProperty("entityType")
    private EntityType entityType;
    @JsonProperty("params")
    private Params params;

    /**
     * The tables list starts empty, so params without tables yields no entries.
     */
    static class Params {
        @JsonProperty("tables")
        List<ExportTableConfiguration> tables = new ArrayList<>();
    }

    /**
     * Mutates and returns the same list, so each call overwrites the schema set by earlier calls.
     */
    public List<ExportTableConfiguration> getExportTableConfigurations(String hiveSchema) {
        for (ExportTableConfiguration table : params.tables) {
            table.setSourceSchemaName(hiveSchema);
            table.setSourceType(entityType);
        }
        return params.tables;
    }
}
