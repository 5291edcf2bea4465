/*
 * Parses JSON with one reused Gson JsonParser into JsonElement trees and reads them back by
 * casting each Object to JsonElement, JsonObject, JsonArray or JsonPrimitive. JSON null counts as
 * null alongside a Java null. The numeric getters accept numbers or numeric strings through Gson's
 * own conversions. Dates are parsed from the element's text with the Joda formatter the Datatype
 * supplies.
 */
package milerix.tools.filecrawler.generic.parser.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import milerix.tools.filecrawler.generic.typedetection.Datatype;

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

public class GsonParser extends AbstractFileDataParser{

    private JsonParser parser = new JsonParser();

    @Override
    public Object parse(Reader source) {
        return parser.parse(source);
    }

    @Override
    public Object parse(String source) {
        return parser.parse(source);
    }

    @Override
    public Object parse(InputStream source) {
        // No charset is given, so bytes are decoded with the platform default.
        return parser.parse(new InputStreamReader(source));
    }

    @Override
    public boolean isStruct(Object jsonElement) {
        // Casts rather than testing the type, so a null or non-Gson value throws here while
        // isArray just returns false.
        return ((JsonElement)jsonElement).isJsonObject();
    }

    @Override
    public boolean isArray(Object jsonElement) {
        return jsonElement instanceof JsonArray;
    }

    @Override
    public boolean isJsonPrimitive(Object jsonElement) {
        return ((JsonElement)jsonElement).isJsonPrimitive();
    }

    @Override
    public boolean isNull(Object jsonElement) {
        // Covers both a missing value and an explicit JSON null, which arrives as JsonNull.
        return jsonElement == null || ((JsonElement)jsonElement).isJsonNull() ;
    }

    @Override
    public Object getValue(String key, Object jsonElement, Datatype datatype, Datatype parentDatatype) {
        // Gson returns null for an absent key and JsonNull for an explicit null; isNull treats
        // both alike.
        return ((JsonObject)jsonElement).get(key);
    }

    @Override
    public Set getEntrySet(Object jsonElement) {
       return ((JsonObject)jsonElement).entrySet();
    }

    @Override
    public Iterator getIterator(Object jsonElement) {
        return ((JsonArray)jsonElement).iterator();
    }

    @Override
    public  String getAsString(Object jsonElement, Datatype dataType) {
        // For a string primitive this is the text without quotes, which is what the date
        // converters parse.
        return ((JsonElement)jsonElement).getAsString();
    }

    @Override
    public Integer getAsInt(Object jsonElement) {
        // Gson converts here: a number is narrowed, so 3.7 gives 3, and a string such as "42" is
        // parsed as an integer.
        return ((JsonPrimitive)jsonElement).getAsInt();
    }

    @Override
    public Long getAsLong(Object jsonElement) {
        return ((JsonPrimitive)jsonElement).getAsLong();
    }

    @Override
    public Float getAsFloat(Object jsonElement) {
        return ((JsonPrimitive)jsonElement).getAsFloat();
    }

    @Override
    public Double getAsDouble(Object jsonElement) {
        return ((JsonPrimitive)jsonElement).getAsDouble();
    }

    @Override
    public BigDecimal getAsBigDecimal(Object jsonElement) {
        return ((JsonPrimitive)jsonElement).getAsBigDecimal();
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
        if(jsonElement == null) {
            return false;
        }
        // Primitives use their raw text, so the number 1 and the string "1" match alike; other
        // elements fall back to toString, so JsonNull reads as the text null.
        String value = jsonElement instanceof JsonPrimitive
                ? ((JsonPrimitive)jsonElement).getAsString() : jsonElement.toString();
        if(value.equals("0")) {
            return false;
        }
        if(value.equals("1")) {
            return true;
        }
        // Anything else goes to BooleanUtils, which accepts words such as true, yes or on and
        // reads other text as false; the number 1.0 has the text 1.0 and so gives false.
        return BooleanUtils.toBoolean(value);
    }

    @Override
    public HashMap<String, String> getAsMap(Object jsonElement) {
        return null;
    }

    @Override
    public String getAsStringDump(Object jsonElement) {
        return  jsonElement.toString();
    }
}
