/*
 * Turns CSV cell text into SQL dates and timestamps with a Joda pattern per column, read as JSON
 * from the Hadoop configuration. initialize builds the column-to-formatter map that both parse
 * methods look up. The timestamp path also rereads the raw pattern to recover microseconds.
 * initialize must run before any parse call.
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

public class CMSDateParser implements DateParser {

    private Map<String, DateTimeFormatter> dfMap = null;
    /**
     * Raw column-to-pattern JSON. It stays null when no map is configured, but it is only read
     * after dfMap has matched the column.
     */
    private Map<String, String> jsonMap;

    @Override
    public void initialize(Configuration config) {
        dfMap = getDFMap(config);
        
    }

    @Override
    public Date parseDate(String colName, String date) throws ParseException {
        if (dfMap.containsKey(colName))
            return new Date(dfMap.get(colName).parseMillis(date));
        else
            throw new ParseException("Date format for " + colName + " not supplied", 0);
    }

    @Override
    public Timestamp parseTimestamp(String colName, String timestamp)
            throws ParseException {
        if (dfMap.containsKey(colName)){
            Timestamp ts = new Timestamp(dfMap.get(colName).parseMillis(timestamp));
            String format = jsonMap.get(colName);
            // Digits are cut from the input at the offset of "SSSSSS" in the pattern, so the input
            // must line up with the pattern character for character. Pattern
            // "yyyyMMddHHmmssSSSSSS" with input "20171125104413339728" gives index 14 and reads
            // "339728", and setNanos(339728000) replaces the millisecond fraction Joda produced.
            int index = format.indexOf("SSSSSS");
            if (index!=-1) {
            	// Short input or non-digits here throw StringIndexOutOfBoundsException or
            	// NumberFormatException, not ParseException.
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
        // A missing or empty key leaves the map empty, so every parse then throws ParseException.
        // Columns with empty patterns are skipped in the same way.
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
