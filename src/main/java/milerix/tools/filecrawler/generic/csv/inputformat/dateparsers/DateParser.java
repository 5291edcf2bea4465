/*
 * Contract for turning CSV cell text into SQL dates and timestamps by column name, after
 * initialize reads settings from the Hadoop configuration.
 */
package milerix.tools.filecrawler.generic.csv.inputformat.dateparsers;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.ParseException;

import org.apache.hadoop.conf.Configuration;

public interface DateParser {
    public void initialize(Configuration config);

    public Date parseDate(String colName, String date) throws ParseException;

    public Timestamp parseTimestamp(String colName, String timestamp) throws ParseException;

}
