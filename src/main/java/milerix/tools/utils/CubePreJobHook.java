package milerix.tools.utils;

import milerix.tools.config.CubeGlobalParams;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.PropertyConfigurator;

/**
 * CubePreJobHook - is the class used as a prejob hook to be called before execution of a cube job.
 *
 * The configureLogger() function specifically can be called to setup logging from a property file.
 *
 */
public class CubePreJobHook {

  /**
   * Function configureLogger().
   *
   *   Configures log4j with the configuration passed in the property file.
   *
   * @param jobId
   *  small description :  This param is not used in the function code.
   *
   * @param propertiesFilePath
   *  small description :  provide the absolute path of the property file
   */

  public static void configureLogger(String jobId, String propertiesFilePath){
    // If the file cannot be read, the error is only printed and log4j is configured from an empty
    // property set.
    Properties props = configureLog4jProperties(propertiesFilePath);
    PropertyConfigurator.configure(props);
  }

  /**
   * A blank prefix falls back to "cube". The file read is $IW_HOME/conf/<prefix>.log4j.properties,
   * e.g. "etl" gives $IW_HOME/conf/etl.log4j.properties.
   */
  public static void configureLogger(String filePrefix){
    if(StringUtils.isBlank(filePrefix)){
      filePrefix="cube";
    }
    String log4jPropertiesPath = System.getenv("IW_HOME")+"/conf/"+filePrefix+".log4j.properties";
    configureLogger(CubeGlobalParams.jobId,log4jPropertiesPath);
  }

  /**
   * Formats the current day in the default time zone as yyyy-MM-dd. A new formatter per call means
   * no SimpleDateFormat is shared between threads.
   */
  static String getCurrentDate(){
    String pattern = "yyyy-MM-dd";
    DateFormat dateFormat = new SimpleDateFormat(pattern);
    Date date = new Date();
    return dateFormat.format(date);
  }

  private static Properties configureLog4jProperties(String propertiesFilePath) {
    Properties props = new Properties();
    try (InputStream is = new FileInputStream(propertiesFilePath)) {
      props.load(is);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return props;
  }

  public static void configureLoggerForCube(){
    configureLogger("cube");
  }
}
