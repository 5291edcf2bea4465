/*
 * Parses CSV cell text into SQL dates and timestamps with a java.text SimpleDateFormat pattern per
 * column, read as JSON from the Hadoop configuration. initialize builds the map once and must run
 * before the parse methods. Those methods only look the map up and throw ParseException for a
 * column without a pattern.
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
import org.apache.hadoop.conf.Configuration;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class SDFParser implements DateParser {

    private Map<String, SimpleDateFormat> dfMap = null;
    private Map<String, String> jsonMap;

    @Override
    public void initialize(Configuration config) {
        dfMap = getDFMap(config);

    }

    @Override
    public Date parseDate(String colName, String date) throws ParseException {
        // SimpleDateFormat is lenient by default, so out-of-range fields roll over. parse(String)
        // may also stop before the end of the text and ignore what follows.
        if (dfMap.containsKey(colName))
            return new Date(dfMap.get(colName).parse(date).getTime());
        else
            throw new ParseException("Date format for " + colName + " not supplied", 0);
    }

    @Override
    public Timestamp parseTimestamp(String colName, String timestamp)
            throws ParseException {
        // Precision stops at milliseconds.
        if (dfMap.containsKey(colName))
            return new Timestamp(dfMap.get(colName).parse(timestamp).getTime());
        else
            throw new ParseException("Timestamp format for " + colName + " not supplied", 0);

    }

    public static void main(String[] args) throws ParseException {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        System.out.println(sdf.parse("20171125104413339728"));
    }

    private Map<String, SimpleDateFormat> getDFMap(
            Configuration configuration) {
        Map<String, SimpleDateFormat> map = new HashMap<String, SimpleDateFormat>();
        // A missing or empty key leaves the map empty, and empty pattern values are skipped.
        String json = configuration.get("csv.dateformat.map", "");
        if (!StringUtils.isEmpty(json)) {
            jsonMap = parseJson(json);
            for (Map.Entry<String, String> entry : jsonMap.entrySet()) {
                // Each formatter uses the default locale and time zone.
                if (!StringUtils.isEmpty(entry.getValue()))
                    map.put(entry.getKey(), new SimpleDateFormat(entry.getValue()));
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

}
