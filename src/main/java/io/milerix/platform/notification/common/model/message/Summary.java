/*
 * Job summary carried by an event message. Setters return the object itself, so fields can be set
 * in one chain, and metrics holds any Metrics subclass.
 */
package io.milerix.platform.notification.common.model.message;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.notification.common.model.JobStatus;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@ToString
@Accessors(chain = true)
public class Summary {
    private String entityId;
    private String entityName;
    private EntityType entityType;
    private String jobName;
    private JobStatus jobStatus;
    private String jobUrl;
    private Metrics metrics;
}
