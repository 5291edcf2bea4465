/*
 * Parses JSON with one reused json-simple JSONParser, whose trees hold JSONObject, JSONArray and
 * plain Java values: strings, Long for integers, Double for decimals, Boolean and null. Structs
 * and arrays are recognised by class, and any other non-null value counts as a primitive. The
 * typed getters therefore cast to those Java types. Dates are parsed from the value's text with
 * the Joda formatter supplied by the Datatype, and parse failures come out as IWException.
 */
package milerix.tools.filecrawler.generic.parser.json;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.filecrawler.generic.typedetection.Datatype;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang3.BooleanUtils;
import org.joda.time.format.DateTimeFormatter;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JsonSimpleParser extends AbstractFileDataParser {

    private JSONParser parser = new JSONParser();

    @Override
    public Object parse(Reader source) {
        try {
            // I/O errors and syntax errors are wrapped the same way.
            return parser.parse(source);
        } catch (IOException e) {
           throw new IWException(e);
        } catch (ParseException e) {
            throw new IWException(e);
        }
    }

    @Override
    public  Object parse(String source) {
        try {
            return parser.parse(source);
        } catch (ParseException e) {
            throw new IWException(e);
        }
    }

    @Override
    public Object parse(InputStream source) {
        // Decodes bytes with the platform default charset.
        return parse(new InputStreamReader(source));
    }

    @Override
    public boolean isNull(Object jsonObject) {
        // json-simple represents JSON null as Java null, so no separate null type needs checking.
        return (jsonObject == null);
    }

    @Override
    public Object getValue(String key, Object jsonElement, Datatype datatype, Datatype parentDatatype) {
        // Returns null both for an absent key and for an explicit JSON null.
        return ((JSONObject)jsonElement).get(key);
    }

    @Override
    public Set getEntrySet(Object jsonElement) {
        return ((JSONObject)jsonElement).entrySet();
    }

    @Override
    public Iterator getIterator(Object jsonElement) {
        return ((JSONArray)jsonElement).iterator();
    }

    @Override
    public String getAsString(Object jsonElement, Datatype datatype) {
        // Strings come back unchanged and numbers as Long or Double text, so 5 gives 5 and 5.0
        // gives 5.0; the date converters parse this text.
        return jsonElement.toString();
    }

    @Override
    public boolean isStruct(Object jsonElement) {
        return jsonElement instanceof JSONObject;
    }

    @Override
    public boolean isArray(Object jsonElement) {
        return jsonElement instanceof JSONArray;
    }

    @Override
    public boolean isJsonPrimitive(Object jsonElement) {
        if(jsonElement!=null)
            return !isArray(jsonElement) && !isStruct(jsonElement);
        else
            return false;
    }

    @Override
    public Integer getAsInt(Object jsonElement) {
        // Requires a Long; narrowing keeps the low 32 bits, so 4294967297 becomes 1, and a Double
        // fails the cast.
        return (int)(long)((Long)jsonElement);
    }

    @Override
    public Long getAsLong(Object jsonElement) {
        // Only Long values pass; a Double such as 2.0 throws ClassCastException.
        return (long) ((Long)jsonElement);
    }

    @Override
    public Float getAsFloat(Object jsonElement) {
        // Goes through double, so a Long 3 gives 3.0f and a Double is rounded to float precision.
        return (float) ((Number)jsonElement).doubleValue();
    }

    @Override
    public Double getAsDouble(Object jsonElement) {
        return ((Number)jsonElement).doubleValue();
    }

    @Override
    public BigDecimal getAsBigDecimal(Object jsonElement) {
        // Uses the value's text, so Long 12 gives 12 and Double 1.5 gives 1.5; a non-numeric
        // string throws NumberFormatException.
        return new BigDecimal(jsonElement.toString());
    }

    @Override
    public Date convertToDate(Object dateString, Datatype datatype) {
        DateTimeFormatter format = datatype.getDateParser();
        // Text that does not match the Datatype's pattern makes Joda throw
        // IllegalArgumentException.
        return new Date(format.parseDateTime(getAsString(dateString, datatype)).getMillis());
    }

    @Override
    public Timestamp convertToTimestamp(Object dateString, Datatype datatype) {
        DateTimeFormatter format = datatype.getDateParser();
        return new Timestamp(format.parseDateTime(getAsString(dateString, datatype)).getMillis());
    }

    @Override
    public Boolean getAsBoolean(Object jsonElement) {
        // Null reads as false and "0"/"1", as strings or as the numbers 0 and 1, are numeric
        // flags. Other values go through BooleanUtils, where unrecognised text reads as false.
        if(jsonElement == null) {
            return false;
        }
        if(jsonElement.toString().equals("0")) {
            return false;
        }
        if(jsonElement.toString().equals("1")) {
            return true;
        }
        return BooleanUtils.toBoolean(jsonElement.toString());
    }

    @Override
    public HashMap<String, String> getAsMap(Object jsonElement) {
        return null;
    }

    @Override
    public String getAsStringDump(Object jsonElement) {
        // JSONObject and JSONArray render as JSON text here; other values give their plain string
        // form.
        return  jsonElement.toString();
    }

}
