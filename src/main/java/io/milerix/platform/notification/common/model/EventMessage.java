/*
 * Message of an event: free text plus a structured summary of the job.
 */
package io.milerix.platform.notification.common.model;

import io.milerix.platform.notification.common.model.message.Summary;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class EventMessage {
    private String text;
    private Summary summary;
}
