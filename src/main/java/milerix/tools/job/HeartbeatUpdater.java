/*
 * Keeps a job's heartbeat current in MongoDB: a daemon thread sets last_upd to the current time on
 * the jobs document whose _id is the job id, then sleeps 30 seconds, repeating until stop clears
 * the shared flag.
 */
package milerix.tools.job;

import com.mongodb.BasicDBObject;

import milerix.tools.mongodb.store;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public class HeartbeatUpdater {
  private Job job;
  /**
   * Volatile so the heartbeat thread sees the write made by stop; the loop notices it only after
   * its current sleep, up to 30 seconds later.
   */
  private volatile boolean heartbeatsActive = true;
  private final long SLEEPTIME = 30000L;
  private final String LAST_UPD = "last_upd";
  private static final Logger LOG = Logger.getLogger(HeartbeatUpdater.class);
  private store storeObj;

  public HeartbeatUpdater(Job job) {
    this.job = job;
    storeObj = new store("");
  }

  public void start() {
    LOG.info("Starting heartbeats thread");

    Thread hbThread = new Thread(() -> updateHeartbeats());
    hbThread.setDaemon(true);
    hbThread.start();
  }

  private void updateHeartbeats() {
    try {
      while (heartbeatsActive) {
        BasicDBObject lastUpdObj = new BasicDBObject();
        lastUpdObj.put(LAST_UPD, new Date());
        BasicDBObject setLastUpd = new BasicDBObject();
        setLastUpd.put("$set", lastUpdObj);
        LOG.trace("Updating heartbeats for job " + job.jobId);
        BasicDBObject queryObj = new BasicDBObject();
        queryObj.put("_id", new ObjectId(job.jobId));
        storeObj.update("jobs", setLastUpd, queryObj, false);
        Thread.sleep(SLEEPTIME);
      }
    } catch (InterruptedException e) {
      LOG.error("Exception running heartbeat thread", e);
    }
  }

  public void stop() {
    LOG.info("Stopping heartbeats thread");
    heartbeatsActive = false;
  }
}
