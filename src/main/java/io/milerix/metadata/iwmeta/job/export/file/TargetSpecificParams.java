/*
 * Delimiter, escape and null-text settings for writing a delimited file export: fields, collection
 * items, map keys and lines.
 */
package io.milerix.metadata.iwmeta.job.export.file;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class TargetSpecificParams {
    private String fieldSeparator;
    private String escapeCharacter;
    private String collectionItemSeparator;
    private String mapKeyTerminator;
    private String lineSeparator;
    private String nullValue;
}
