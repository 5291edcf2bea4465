/*
 * Parses CSV cell text into SQL dates and timestamps with a commons-lang FastDateFormat pattern
 * per column, taken from a JSON map in the Hadoop configuration. initialize builds the map once,
 * and both parse methods only look it up, so initialize must run first. A column with no pattern
 * yields ParseException.
 */
package milerix.tools.filecrawler.generic.csv.inputformat.dateparsers;

import milerix.tools.ExceptionHandling.IWException;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.hadoop.conf.Configuration;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class FDFParser implements DateParser {

    private Map<String, FastDateFormat> dfMap = null;
    private Map<String, String> jsonMap;

    @Override
    public void initialize(Configuration config) {
        dfMap = getDFMap(config);
    }

    @Override
    public Date parseDate(String colName, String date) throws ParseException {
        // FastDateFormat.parse throws ParseException itself on text it cannot read. The resulting
        // date keeps the time of day.
        if (dfMap.containsKey(colName))
            return new Date(dfMap.get(colName).parse((date)).getTime());
        else
            throw new ParseException("Date format for " + colName + " not supplied", 0);
    }

    @Override
    public Timestamp parseTimestamp(String colName, String timestamp)
            throws ParseException {

        // Precision stops at milliseconds, since the value passes through java.util.Date.
        if (dfMap.containsKey(colName))
            return new Timestamp(dfMap.get(colName).parse(timestamp).getTime());
        else
            throw new ParseException("Timestamp format for " + colName + " not supplied", 0);
    }

    public static void main(String[] args) throws ParseException {
        String dateF = "28-aug-2013";
        String dateFormat = "dd-MMM-yyyy";
        SimpleDateFormat dfr = new SimpleDateFormat ("fdfwfw");
        java.util.Date sdfDate = dfr.parse(dateF);
        System.out.println(sdfDate);
        FastDateFormat fdf = FastDateFormat.getInstance("fadfadfa");
       java.util.Date  date = (java.util.Date) fdf.parseObject(dateF);
        System.out.println(date);

    }
    private Map<String, FastDateFormat> getDFMap(
            Configuration configuration) {
        Map<String, FastDateFormat> map = new HashMap<String, FastDateFormat>();
        // A missing or empty key yields an empty map, so every parse throws ParseException.
        String json = configuration.get("csv.dateformat.map", "");
        if (!StringUtils.isEmpty(json)) {
            jsonMap = parseJson(json);
            for (Map.Entry<String, String> entry : jsonMap.entrySet()) {
                // getInstance uses the default time zone and locale, and may return a cached,
                // shared formatter for the same pattern.
                if (!StringUtils.isEmpty(entry.getValue()))
                    map.put(entry.getKey(), FastDateFormat.getInstance(entry.getValue()));
            }
        }
        return map;
    }

    private JSONObject parseJson(String json) {
        try {
            return (JSONObject) new JSONParser().parse(json);
        } catch (org.json.simple.parser.ParseException e) {
            // Malformed JSON surfaces as IWException carrying the whole configured text.
            throw new IWException(json, e);
        }
    }
}
