/*
 * Runs a shell command kept in a file: backup and restore both take the file's first line not
 * starting with '#', pass it to ShellExecutor and return its boolean result.
 */
package milerix.sentry.migration.utils;

import milerix.sentry.migration.exceptions.IWException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class BackupUtil {

    public static boolean backup(String path){
        return ShellExecutor.executeCommand(getCommandFromFile(path));
    }

    // Returns the first line not starting with '#', or null if there is none.
    private static String getCommandFromFile(String path) {
        try (BufferedReader br = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = br.readLine()) != null) {
                if(!line.startsWith("#")){
                    return line;
                }
            }
        } catch (FileNotFoundException e) {
            // Both read failures are rethrown as the unchecked IWException.
            throw new IWException(e);
        } catch (IOException e) {
            throw new IWException(e);
        }
        // Reached for an empty file or one where every line starts with '#'; the null is then
        // handed to ShellExecutor.
        return null;
    }

    public static boolean restore(String path) {
        return ShellExecutor.executeCommand(getCommandFromFile(path));
    }
}
