/*
 * Parses CSV cell text into SQL dates and timestamps like CMSDateParser, but reads each value as a
 * Joda local date-time and then places it in the JVM default time zone. initialize builds the
 * column-to-formatter map from the configured JSON. The timestamp path rereads the raw pattern for
 * microseconds, so initialize must come first.
 */
package milerix.tools.filecrawler.generic.csv.inputformat.dateparsers;

import milerix.tools.ExceptionHandling.IWException;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class CMSLocalDateParser implements DateParser {

    private Map<String, DateTimeFormatter> dfMap = null;
    /**
     * Raw column-to-pattern JSON, null when no map is configured. It is read only once dfMap has
     * matched the column.
     */
    private Map<String, String> jsonMap;

    @Override
    public void initialize(Configuration config) {
        dfMap = getDFMap(config);
        
    }

    @Override
    public Date parseDate(String colName, String date) throws ParseException {
        // parseLocalDateTime drops any offset parsed from the text, and toDate() then interprets
        // the local fields in the JVM default zone. Text that cannot be parsed throws Joda's
        // IllegalArgumentException.
        if (dfMap.containsKey(colName))
            return new Date(dfMap.get(colName).parseLocalDateTime(date).toDate().getTime());
        else
            throw new ParseException("Date format for " + colName + " not supplied", 0);
    }

    @Override
    public Timestamp parseTimestamp(String colName, String timestamp)
            throws ParseException {
        if (dfMap.containsKey(colName)){
            Timestamp ts = new Timestamp(dfMap.get(colName).parseLocalDateTime(timestamp).toDate().getTime());
            String format = jsonMap.get(colName);
            // Input and pattern must line up: pattern "yyyyMMddHHmmssSSSSSS" finds index 14, so
            // input "20171125104413339728" yields 339728 micros and nanos 339728000, overwriting
            // the millisecond fraction.
            int index = format.indexOf("SSSSSS");
            if (index!=-1) {
            	int micros = Integer.parseInt(timestamp.subSequence(index, index + 6).toString());
            	ts.setNanos(micros*1000);
            }
            return ts;
        }	
        else
            throw new ParseException("Timestamp format for " + colName + " not supplied", 0);
    }

    private Map<String, DateTimeFormatter> getDFMap(
            Configuration configuration) {
        Map<String, DateTimeFormatter> map = new HashMap<String, DateTimeFormatter>();
        // Without this key every parse throws ParseException. Empty pattern values are skipped.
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
     * Runs the microsecond step on a fixed sample. Timestamp.toString trims trailing zeros, so the
     * printed fraction is .339728.
     */
    public static void main(String[] args) {
    	
    	DateTimeFormatter parser = DateTimeFormat.forPattern("yyyyMMddHHmmssSSSSSS"); 
    	String dateInString = "20171125104413339728";
    	Timestamp ts = new Timestamp(parser.parseMillis(dateInString));
    	String format = "yyyyMMddHHmmssSSSSSS";
    	
    	int index = format.indexOf("SSSSSS");
    	if (index != -1) {
    		int micros = Integer.parseInt(dateInString.subSequence(index, index+6).toString());
    		ts.setNanos(micros * 1000);
    	}
    	
        System.out.println(ts);	
    }
}
