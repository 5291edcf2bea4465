/*
 * Hive column name and type, creatable empty or with both values at once.
 */
package io.milerix.metadata.hive.column;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class HiveColumn {
    private String name;
    private String type;
}
