/*
 * Holds a job id and runs a HeartbeatUpdater for it; init must come before shutdown, since
 * shutdown uses the updater that init creates.
 */
package milerix.tools.job;

import org.apache.log4j.Logger;

public class Job {
  String jobId;
  HeartbeatUpdater heartbeatUpdater;
  private static final Logger LOG = Logger.getLogger(Job.class);

  public Job(String jobId) {
    this.jobId = jobId;
  }

  public void init() {
    LOG.info("Starting job for " + this.jobId);
    heartbeatUpdater = new HeartbeatUpdater(this);
    heartbeatUpdater.start();
  }

  public void shutdown() {
    heartbeatUpdater.stop();
  }
}
