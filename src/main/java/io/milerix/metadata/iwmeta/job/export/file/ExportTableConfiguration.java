/*
 * Nested view of a file export table entry, mirroring export_configuration with separate objects
 * for connection, delimiters and columns.
 */
package io.milerix.metadata.iwmeta.job.export.file;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.milerix.metadata.common.Oid;
import io.milerix.metadata.iwmeta.column.Column;

import java.util.List;

import lombok.Getter;
import lombok.ToString;

/** One params.tables entry of a file export job. */
@Getter
@ToString
public class ExportTableConfiguration {
    /**
     * The _id arrives as an extended-JSON object, so it maps to Oid rather than a plain string.
     */
    @JsonProperty("_id")
    private Oid tableId;
    private String table;
    private ExportConfiguration exportConfiguration;

    @Getter
    @ToString
    public static class ExportConfiguration {
        private Connection connection;
        private TargetSpecificParams targetSpecificParams;
        private List<Column> columns;
        /**
         * Partition settings: whether partitioning is on and which key columns it uses.
         */
        private Boolean partitionKeyEnabled;
        private List<String> partitionKey;
        private String partitionDefaultValue;
    }
}
