/*
 * Parses CSV cell text into SQL dates and timestamps with a Joda pattern per column, read as JSON
 * from the Hadoop configuration. initialize builds the column-to-formatter map once, and the parse
 * methods only look it up, so initialize must run first. A column without a pattern gets
 * ParseException.
 */
package milerix.tools.filecrawler.generic.csv.inputformat.dateparsers;

import milerix.tools.ExceptionHandling.IWException;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class JODAParser implements DateParser {

    private Map<String, DateTimeFormatter> dfMap = null;
    private Map<String, String> jsonMap;

    @Override
    public void initialize(Configuration config) {
        dfMap = getDFMap(config);

    }

    @Override
    public Date parseDate(String colName, String date) throws ParseException {
        // parseMillis resolves the text in the Joda default zone unless the pattern parses an
        // offset or zone. Bad text throws Joda's IllegalArgumentException, not ParseException.
        if (dfMap.containsKey(colName))
            return new Date(dfMap.get(colName).parseMillis(date));
        else
            throw new ParseException("Date format for " + colName + " not supplied", 0);
    }

    @Override
    public Timestamp parseTimestamp(String colName, String timestamp)
            throws ParseException {
        // Only milliseconds survive, so any digits of a longer S fraction beyond three are
        // dropped.
        if (dfMap.containsKey(colName))
            return new Timestamp(dfMap.get(colName).parseMillis(timestamp));
        else
            throw new ParseException("Timestamp format for " + colName + " not supplied", 0);
    }

    private Map<String, DateTimeFormatter> getDFMap(
            Configuration configuration) {
        Map<String, DateTimeFormatter> map = new HashMap<String, DateTimeFormatter>();
        // A missing or empty key leaves the map empty, and empty pattern values are skipped.
        String json = configuration.get("csv.dateformat.map", "");
        if (!StringUtils.isEmpty(json)) {
            jsonMap = parseJson(json);
            for (Map.Entry<String, String> entry : jsonMap.entrySet()) {
                if (!StringUtils.isEmpty(entry.getValue()))
                    map.put(entry.getKey(), DateTimeFormat.forPattern(entry.getValue()));
            }
        }
        return map;
    }

    private JSONObject parseJson(String json) {
        try {
            return (JSONObject) new JSONParser().parse(json);
        } catch (org.json.simple.parser.ParseException e) {
            throw new IWException(json, e);
        }
    }

    /**
     * Lists every JVM time zone ID. It then sets the process-wide Joda default zone to
     * America/New_York and parses a sample as a local date-time, printing its local, Date and
     * Timestamp forms.
     */
    public static void main(String[] args) {

        String availableZones[] = TimeZone.getAvailableIDs();
        for (String id : availableZones){
            System.out.println(id);
        }

        System.out.println();
        DateTimeZone.setDefault(DateTimeZone.forID("America/New_York"));
        DateTimeFormatter parser = DateTimeFormat.forPattern("MM/dd/yyyy HH:mm:ss");

        LocalDateTime ldt = parser.parseLocalDateTime("03/12/2017 02:1:35");
        System.out.println(ldt.toString());
        System.out.println("date " + ldt.toDate());
        Timestamp ts2 = new Timestamp(ldt.toDate().getTime());

        System.out.println(ts2);
    }
}
