/*
 * Event body the client serializes; its mapper drops null fields and writes createdAt as text.
 */
package io.milerix.platform.notification.common.model;

import io.milerix.platform.common.event.EventType;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class NotificationEvent {
    private EventType eventType;
    private Date createdAt;
    private String createdBy;
    private EventMessage message;
    private EventEntity eventEntity;
}
