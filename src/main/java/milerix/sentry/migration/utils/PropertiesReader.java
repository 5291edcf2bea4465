/*
 * Loads java.util.Properties from a file and keeps two process-wide slots, source and target,
 * which stay null until a caller stores a loaded set through a setter; any class can then read
 * them through the static getters.
 */
package milerix.sentry.migration.utils;

import milerix.sentry.migration.exceptions.IWException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesReader {

    private static Properties sourceProperties;

    private static Properties targetProperties;

    /**
     * Each call returns a new Properties, and a missing or unreadable file comes out as
     * IWException around the IOException. Properties.load reads the stream as ISO 8859-1, so other
     * characters need Unicode escapes in the file.
     */
    public static Properties read(String path) {
        Properties prop = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            prop.load(in);
        } catch (IOException e) {
            throw new IWException(e);
        }
        return prop;
    }

    public static Properties getSourceProperties() {
        return sourceProperties;
    }

    public static void setSourceProperties(Properties sourceProperties) {
        PropertiesReader.sourceProperties = sourceProperties;
    }

    public static Properties getTargetProperties() {
        return targetProperties;
    }

    public static void setTargetProperties(Properties targetProperties) {
        PropertiesReader.targetProperties = targetProperties;
    }
}
