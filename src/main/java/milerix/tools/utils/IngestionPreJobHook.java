/*
 * Configures log4j from a properties file before a job runs. The short overloads build the file
 * path from the conf home and a prefix, which defaults to "ingestion". The file is then loaded
 * into Properties and handed to PropertyConfigurator.
 */
package milerix.tools.utils;

import milerix.tools.config.IngestionGlobalParams;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.PropertyConfigurator;

public class IngestionPreJobHook {

    /**
     * Configures log4j from the given properties file.
     *
     * @param jobId              id of the current job
     * @param propertiesFilePath path of the log4j properties file
     */
    public static void configureLogger(String jobId, String propertiesFilePath) {
        Properties props = configureLog4jProperties(propertiesFilePath);
        PropertyConfigurator.configure(props);
    }
    public static void configureLogger(String filePrefix) {
        if(StringUtils.isBlank(filePrefix)){
            filePrefix = "ingestion";
        }
        // The prefix is appended directly to the conf home value with no separator added, so a
        // home of "/opt/conf/" and prefix "export" give "/opt/conf/export.log4j.properties".
        String log4jPropertiesPath = IWPathUtil.getIWConfHome() + filePrefix + ".log4j.properties";
        configureLogger(IngestionGlobalParams.jobId, log4jPropertiesPath);
    }

    /**
     * A new SimpleDateFormat is made per call because that class is not thread-safe; the date uses
     * the JVM default time zone.
     */
    static String getCurrentDate() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        return dateFormat.format(date);
    }

    // load from properties file
    private static Properties configureLog4jProperties(String propertiesFilePath) {
        Properties props = new Properties();
        // Try-with-resources closes the stream whether or not loading succeeds. A missing or
        // unreadable file becomes a RuntimeException, so PropertyConfigurator is never reached
        // with partial properties.
        try
            (
                    FileInputStream in = new FileInputStream(propertiesFilePath)
            )
        {
            props.load(in);
        } catch (IOException e) {
            throw new RuntimeException("Unable to load log4j properties from " + propertiesFilePath, e);
        }

        return props;
    }
    public static void configureLoggerForIngestion() {
        configureLogger("ingestion");
    }
}
