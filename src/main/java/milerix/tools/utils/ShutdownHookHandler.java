/*
 * Runs registered shutdown tasks one after another, in priority order, when this thread runs.
 * Tasks are Thread objects added to a static synchronized list. At run time the list is copied
 * into a priority queue, and each task's run method is called directly on this thread rather than
 * started, so tasks execute sequentially. An exception from one task is logged and the remaining
 * tasks still run.
 */
package milerix.tools.utils;

import com.google.common.base.Throwables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import org.apache.log4j.Logger;

public class ShutdownHookHandler extends Thread {

    private static List<Thread> runnableList = Collections.synchronizedList(new ArrayList<Thread>());
    private static final Logger LOGGER = Logger.getLogger(ShutdownHookHandler.class);
    private final int initialQueueCapacity = 1;


    // priority comparator
    Comparator<Thread> runnablePriorityComparator = new Comparator<Thread>() {
        @Override
        public int compare(Thread r1, Thread r2) {
            // Higher priority sorts first. The comparator never returns 0, so the order among
            // equal priorities is unspecified.
            return (r1.getPriority() < r2.getPriority()) ? 1 : -1;
        }
    };

    private final PriorityQueue<Thread> runnableQueue =
            new PriorityQueue<Thread>(initialQueueCapacity, runnablePriorityComparator);

    @Override
    public void run() {
        Thread runnable;
        createQueue();
        while (!runnableQueue.isEmpty()) {
            runnable = runnableQueue.poll();
            if (runnable != null) {
                try {
                    LOGGER.info("Starting shutdown hook operation with priority: " + runnable.getPriority());
                    runnable.run();
                } catch (Exception e) {
                    LOGGER.info("Error occurred while executing the shutdown hook operation.");
                    LOGGER.info(Throwables.getStackTraceAsString(e));
                }
            }
        }
    }

    private void createQueue() {
        // Iterating a synchronizedList requires holding its lock; otherwise a concurrent
        // addHandler could raise ConcurrentModificationException.
        synchronized (runnableList) {
            for (Thread runnable : runnableList) {
                runnableQueue.add(runnable);
            }
        }
    }

    public static void addHandler(Thread r) {
        runnableList.add(r);
    }
}
