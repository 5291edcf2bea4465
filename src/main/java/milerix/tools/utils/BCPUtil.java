/*
 * Keeps a column delimiter in a Hadoop Configuration under one key, so getfieldSeparator returns
 * whatever setTextSeparator last stored, or null if nothing was set.
 */
package milerix.tools.utils;

import org.apache.hadoop.conf.Configuration;

public class BCPUtil {

  private static String columnDelimiter = "bcp.column.delimiter";

  public BCPUtil() {
  }

  public static String getfieldSeparator(Configuration configuration) {
    return configuration.get(columnDelimiter);
  }

  public static void setTextSeparator(Configuration configuration, String textSeparator) {
    configuration.set(columnDelimiter, textSeparator);
  }
}
