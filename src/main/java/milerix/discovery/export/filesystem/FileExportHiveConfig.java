/*
 * Holds the settings of one file export of a Hive table, built once through the Lombok builder and
 * read through its generated getters; FileSystemRemoteCopyJob reads the schema and table from it
 * to name its copy job.
 */
package milerix.discovery.export.filesystem;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import io.milerix.metadata.iwmeta.column.Column;

import java.sql.Timestamp;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.hadoop.fs.Path;

@Builder
@Getter
@ToString(exclude = "jobObject")
public class FileExportHiveConfig {
    private String jobId;
    private String jobType;
    private DBObject jobObject;
    private BasicDBObject connection;
    private Double progressWeight;
    private Path exportPath;
    private String schema;
    private String tableId;
    private String table;
    private String tempTable;
    private List<Column> columns;
    private Boolean isPartitioned;
    private List<String> partitionColumns;
    private String partitionDefaultValue;
    private String fieldSeparator;
    private String escapeCharacter;
    private String collectionItemSeparator;
    private String mapKeyTerminator;
    private String lineSeparator;
    private String nullValue;
    Boolean isIncremental;
    private Timestamp highWatermark;
    private Timestamp lowWatermark;
    private String incrementalColumn;
    /**
     * Only stagingPath, skipDistCp and rowHeader have setters, so only these three can change
     * after build(); every other field keeps the value the builder gave it.
     */
    @Setter
    private Path stagingPath;
    @Setter
    private Boolean skipDistCp;
    @Setter
    private String rowHeader;
    Boolean isTextQualifierEnabled;
    String executionEngine;
}
