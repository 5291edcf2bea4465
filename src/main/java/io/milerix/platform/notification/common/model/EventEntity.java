/*
 * Entity an event is about: its id, kind, job type, job outcome and, where relevant, its source's
 * id.
 */
package io.milerix.platform.notification.common.model;

import io.milerix.platform.common.core.EntityJobType;
import io.milerix.platform.common.core.EntityType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class EventEntity {
    private String id;
    private EntityType type;
    private EntityJobType jobType;
    private JobStatus jobStatus;
    private String sourceId;
}
