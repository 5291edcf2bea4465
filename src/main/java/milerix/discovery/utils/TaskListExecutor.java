/*
 * Runs a list of integer-returning tasks on a fixed-size thread pool and folds their results into
 * one exit code: 0 only when every task returned 0, otherwise 1. Results are awaited in list
 * order, and the pool is shut down on every exit path.
 */
package milerix.discovery.utils;

import com.google.common.base.Throwables;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TaskListExecutor {
    public static final Log LOG = LogFactory.getLog(TaskListExecutor.class.getName());

    public int executor(List<FutureTask<Integer>> taskList,
                               int numThreads) {
        // A null or empty list, or a thread count below 1 on the next call, throws
        // IllegalArgumentException to the caller, because both checks run outside the try blocks.
        Validate.notEmpty(taskList, "TaskList for execution cannot be empty");
        ExecutorService executorService = Executors.newFixedThreadPool(
                numThreads);
        try {
            try {
                for (FutureTask<Integer> future : taskList) {
                    executorService.execute(future);
                }
                int numTasks = taskList.size() ;
                Integer[] statuses = new Integer[numTasks];
                for (int j = 0; j < numTasks; j++) {
                    FutureTask<Integer> futureTask = taskList.get(j) ;
                    try {
                        // get blocks in list order; if a task throws, the ExecutionException is
                        // logged and its slot stays null.
                        statuses[j] = futureTask.get();
                    } catch (InterruptedException e) {
                        LOG.error(Throwables.getStackTraceAsString(e));
                        Thread.currentThread().interrupt();
                        // Returning here skips the remaining waits, and the finally's shutdownNow
                        // interrupts any tasks still running.
                        return 1 ;
                    } catch (ExecutionException e) {
                        LOG.error(Throwables.getStackTraceAsString(e));
                    }
                }
                executorService.shutdown();
                boolean hasAnyFailures = false ;
                // For example, statuses {0, 2, null} give 1, because the 2 alone is enough.
                for (Integer taskStatus : statuses) {
                    // a missing status means the task threw and counts as a failure
                    if (taskStatus == null || taskStatus != 0) {
                        hasAnyFailures = true ;
                    }
                }

                if (hasAnyFailures) {
                    return 1 ;
                }
                return 0 ;
            } catch (Throwable e) {
                LOG.error(Throwables.getStackTraceAsString(e));
                return 1 ;
            }
        } finally {
            executorService.shutdownNow() ;
        }
    }

}
