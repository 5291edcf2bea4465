/*
 * Schema, table and export destination of one table a pipeline wrote to.
 */
package io.milerix.platform.notification.common.model.message.transformation;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TargetSummary {
    private String schemaName;
    private String tableName;
    private String exportDestination;
}
