/*
 * Lists the states a streaming Spark job can be reported in.
 */
package milerix.tools.spark;

import java.io.Serializable;

public enum StreamingJobStatus implements Serializable {
    SUBMITTED,RUNNING,FAILED,SUCCEEDED,STOPPED,KILLED,
    STOPPING,FINISHED;
}
