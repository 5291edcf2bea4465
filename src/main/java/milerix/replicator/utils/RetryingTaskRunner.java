/*
 * Adapts void RetryableTask instances to milerix.tools.utils.RetryingTaskRunner. It passes
 * attempts and baseSleep through unchanged, and the task's exceptions reach that runner.
 */
package milerix.replicator.utils;

/**
 * Runs the replicator's void tasks through the shared milerix.tools.utils.RetryingTaskRunner.
 */
public class RetryingTaskRunner {
    private final milerix.tools.utils.RetryingTaskRunner runner;

    public RetryingTaskRunner(int attempts, int baseSleep) {
        runner = new milerix.tools.utils.RetryingTaskRunner(attempts, baseSleep);
    }

    public void runWithRetries(RetryableTask task) throws Exception {
        runner.runWithRetries(() -> {
            // Returning null lets the void task fit the wrapped runner's value-returning task
            // form.
            task.run();
            return null;
        });
    }
}
