/*
 * Parses JDBC escape-format text with no configuration and ignores the column name. Timestamps
 * lose everything from the first '+', so any offset is not applied.
 */
package milerix.tools.filecrawler.generic.csv.inputformat.dateparsers;

import java.sql.Date;
import java.sql.Timestamp;

import org.apache.hadoop.conf.Configuration;

public class JDBCParser implements DateParser {

    @Override
    public void initialize(Configuration config) {

    }

    @Override
    public Date parseDate(String colName, String date) {
        return Date.valueOf(date);
    }

    @Override
    public Timestamp parseTimestamp(String colName, String timestamp) {
        return Timestamp.valueOf(timestamp.split("\\+")[0]);
    }

}
