/*
 * Parses CSV cell text into SQL dates and timestamps like JODAParser, but reads each value as a
 * Joda local date-time and then places it in the JVM default time zone. initialize builds the
 * column-to-formatter map from the configured JSON and must run before either parse method. A
 * column without a pattern gets ParseException.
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

public class JodaLocalTimeParser implements DateParser {

    private Map<String, DateTimeFormatter> dfMap = null;
    private Map<String, String> jsonMap;

    @Override
    public void initialize(Configuration config) {
        dfMap = getDFMap(config);

    }

    @Override
    public Date parseDate(String colName, String date) throws ParseException {
        // parseLocalDateTime ignores any offset parsed from the text, and toDate() interprets the
        // local fields in the JVM default zone. Bad text throws Joda's IllegalArgumentException.
        if (dfMap.containsKey(colName))
            return new Date(dfMap.get(colName).parseLocalDateTime(date).toDate().getTime());
        else
            throw new ParseException("Date format for " + colName + " not supplied", 0);
    }

    @Override
    public Timestamp parseTimestamp(String colName, String timestamp)
            throws ParseException {
        // The result has millisecond precision at most, and any parsed offset is discarded as in
        // parseDate.
        if (dfMap.containsKey(colName))
            return new Timestamp(dfMap.get(colName).parseLocalDateTime(timestamp).toDate().getTime());
        else
            throw new ParseException("Timestamp format for " + colName + " not supplied", 0);
    }

    private Map<String, DateTimeFormatter> getDFMap(
            Configuration configuration) {
        Map<String, DateTimeFormatter> map = new HashMap<String, DateTimeFormatter>();
        // A missing or empty key leaves the map empty, so each parse throws ParseException. Empty
        // pattern values are skipped.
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
            // Malformed JSON becomes IWException carrying the configured text.
            throw new IWException(json, e);
        }
    }

    public static void main(String[] args) {

        String availableZones[] = TimeZone.getAvailableIDs();
        for (String id : availableZones){
            System.out.println(id);
        }

        System.out.println();
        // setDefault changes the Joda default zone for the whole JVM, not only for this demo.
        DateTimeZone.setDefault(DateTimeZone.forID("America/New_York"));
        DateTimeFormatter parser = DateTimeFormat.forPattern("MM/dd/yyyy HH:mm:ss");

        LocalDateTime ldt = parser.parseLocalDateTime("03/12/2017 02:1:35");
        System.out.println(ldt.toString());
        System.out.println("date " + ldt.toDate());
        Timestamp ts2 = new Timestamp(ldt.toDate().getTime());

        System.out.println(ts2);
    }
}
