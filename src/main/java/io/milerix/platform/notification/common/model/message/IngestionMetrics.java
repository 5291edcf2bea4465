/*
 * Metrics of an ingestion job, kept as a free-form map of named values.
 */
package io.milerix.platform.notification.common.model.message;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class IngestionMetrics extends Metrics {
    private Map<String, Object> summary;
}
