/*
 * Retries a RetryableTask with exponential back-off and rethrows the last failure.
 */
package milerix.tools.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a task up to attempts times, sleeping baseSleep * 2^n seconds after the n-th failure.
 */
public class RetryingTaskRunner {
    private static final Logger LOGGER = LoggerFactory.getLogger(RetryingTaskRunner.class);

    private final int attempts;
    private final int baseSleep;

    public RetryingTaskRunner() {
        // Defaults to 5 attempts with a 2 second base, giving sleeps of 2, 4, 8 and 16 seconds.
        this(5, 2);
    }

    public RetryingTaskRunner(int attempts, int baseSleep) {
        this.attempts = attempts;
        this.baseSleep = baseSleep;
    }

    public Object runWithRetries(RetryableTask task) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return task.run();
            } catch (Exception e) {
                // After the attempts-th failure the exception propagates; with attempts at 1 or
                // less the first failure is rethrown.
                if (i >= attempts - 1) {
                    throw e;
                }
                long sleep = (long) baseSleep << i;
                LOGGER.warn("Attempt " + (i + 1) + " of " + attempts + " failed, retrying in " + sleep + " seconds", e);
                Thread.sleep(sleep * 1000L);
            }
        }
    }
}
