/*
 * Runs a command string through bash and reports success by exit code, logging the command before
 * it starts and the code after it ends.
 */
package milerix.sentry.migration.utils;

import milerix.sentry.migration.exceptions.IWException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShellExecutor {
    private static final Logger LOGGER = LoggerFactory.getLogger(ShellExecutor.class.getName());

    // Runs the command through bash with the caller's stdout/stderr; true when it exits with 0.
    public static boolean executeCommand(String cmd) {
        LOGGER.info("Executing command: " + cmd);
        try {
            // The whole string goes to bash -c, so pipes, redirects and variable expansion in cmd
            // are interpreted by the shell; waitFor blocks the caller until the process exits.
            int exit = new ProcessBuilder("bash", "-c", cmd).inheritIO().start().waitFor();
            LOGGER.info("Command exited with code " + exit);
            return exit == 0;
        } catch (IOException | InterruptedException e) {
            throw new IWException(e);
        }
    }
}
