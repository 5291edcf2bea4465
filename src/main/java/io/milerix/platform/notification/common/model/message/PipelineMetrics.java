/*
 * Metrics of a pipeline job: the job type plus one summary per target table written.
 */
package io.milerix.platform.notification.common.model.message;

import io.milerix.platform.common.core.EntityJobType;
import io.milerix.platform.notification.common.model.message.transformation.TargetSummary;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class PipelineMetrics extends Metrics {
    private EntityJobType jobType;
    /**
     * Starts empty, so targets can be added without a null check.
     */
    private List<TargetSummary> targetList = new ArrayList<>();
}
