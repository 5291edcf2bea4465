/*
 * Tracks job ids whose mr_jobs records are marked failed when shutdown processing runs.
 * addJobToShutDown queues an id. processShutDownHook walks a snapshot of the queue and, for each
 * id, changes the record's status from RUNNING to FAILED, leaving other statuses untouched. Ids
 * are not removed from the shared queue itself, so a second call revisits them.
 */
package milerix.tools.utils;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.mongodb.store;

import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TptBcpShutdownHookHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(TptBcpShutdownHookHandler.class.getName());

    protected static Queue<ObjectId> jobQueue = new ConcurrentLinkedQueue<>();

    public static void addJobToShutDown(ObjectId jobId) {
        LOGGER.info("Adding MRJobId : " + jobId.toHexString() + " for shutdown hook");
        jobQueue.add(jobId);
    }

    public static void processShutDownHook() {
        synchronized (jobQueue){
            // A copy is drained, so ids added during processing are not seen in this pass and the
            // shared queue keeps its entries.
            Queue<ObjectId> tempJobQueue = new ConcurrentLinkedQueue<>(jobQueue);
            while (!tempJobQueue.isEmpty()){
                try {
                    ObjectId job = tempJobQueue.peek();
                    updateStatusForJob(job);
                    tempJobQueue.remove();
                }catch (NoSuchElementException e){
                    LOGGER.error("MRJob already removed from the queue");
                }
            }
        }

    }

    private static void updateStatusForJob(ObjectId jobId) {
        new store("");
        DBObject searchObj = new BasicDBObject();
        searchObj.put("_id",jobId);
        DBObject tptbcpFakeJob = store.findOne("mr_jobs",searchObj);
        // Only a status exactly equal to "RUNNING" is changed, and the whole fetched record is
        // written back with the new status.
        if(tptbcpFakeJob.containsField("status") && tptbcpFakeJob.get("status").equals("RUNNING")){
            LOGGER.info("Moving the status of MRJob from RUNNING to FAILED for : " + jobId.toHexString() + " since shutdown has been triggered");
            tptbcpFakeJob.put("status","FAILED");
            store.set("mr_jobs",tptbcpFakeJob,jobId);
        }
    }
}
