/*
 * Read-only Hive column name and type, set once through the constructor.
 */
package io.milerix.gcp.bigquery.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor
public class HiveColInfo {
    private String colName;
    private String colType;
}
