/*
 * Decodes BSON bytes with one reused BasicBSONDecoder and reads the resulting tree. It treats
 * BasicBSONObject as a struct, BasicBSONList as an array and any other non-null value as a
 * primitive. The decoder already yields typed Java values, so the getters cast or widen them
 * instead of parsing text. The date converters work from java.util.Date or BSONTimestamp values
 * rather than formatted strings.
 */
package milerix.tools.filecrawler.generic.parser.json;

import milerix.tools.filecrawler.generic.typedetection.Datatype;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;
import org.bson.BSONDecoder;
import org.bson.BasicBSONDecoder;
import org.bson.BasicBSONObject;
import org.bson.types.BSONTimestamp;
import org.bson.types.BasicBSONList;

public class BsonParser extends AbstractFileDataParser{
    private BSONDecoder reader = new BasicBSONDecoder();

    @Override
    public Object parse(Reader source) {
        // BSON is binary, so only the String and InputStream overloads are implemented; a Reader
        // always fails here.
        throw new UnsupportedOperationException();
    }

    @Override
    public Object parse(String source) {
        try {
            // The text is encoded as UTF-8 bytes and those bytes are decoded as a BSON document.
            InputStream stream = IOUtils.toInputStream(source, Charsets.UTF_8);
            return 	reader.readObject(stream);
        } catch (IOException e) {
            // An IOException comes out as an unchecked RuntimeException wrapping it.
            throw new RuntimeException(e);
        }
    }
    @Override
    public Object parse(InputStream source) {
        try {
            return reader.readObject(source);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isStruct(Object jsonElement) {
         return jsonElement instanceof BasicBSONObject;
    }

    @Override
    public boolean isArray(Object jsonElement) {
        return jsonElement instanceof BasicBSONList;
    }

    @Override
    public boolean isJsonPrimitive(Object jsonElement) {
        // Null is not a primitive; callers test it with isNull instead.
        if(jsonElement!=null)
            return !isArray(jsonElement) && !isStruct(jsonElement);
        else
            return false;
    }

    @Override
    public boolean isNull(Object jsonElement) {
        return jsonElement == null ;
    }

    @Override
    public Object getValue(String key, Object jsonElement, Datatype datatype, Datatype parentDataype) {
        // A null element gives null instead of throwing; a non-null one must be a BasicBSONObject
        // or the cast fails.
        return jsonElement != null ? ((BasicBSONObject)jsonElement).get(key) : null;
    }

    @Override
    public Set getEntrySet(Object jsonElement) {
        return ((BasicBSONObject)jsonElement).entrySet();
    }

    @Override
    public Iterator getIterator(Object jsonElement) {
        return ((BasicBSONList)jsonElement).iterator();
    }

    @Override
    public String getAsString(Object jsonElement, Datatype datatype) {
        return jsonElement.toString();
    }

    @Override
    public Integer getAsInt(Object jsonElement) {
        // The value must already be Integer. The wider getters below take any number, as a
        // column typed bigint or double also holds the narrower values it was widened from.
        return (Integer) jsonElement;
    }

    @Override
    public Long getAsLong(Object jsonElement) {
        // Accepts any Number; fractions are truncated, so a Double 3.9 gives 3.
        return ((Number) jsonElement).longValue();
    }

    @Override
    public Float getAsFloat(Object jsonElement) {
        return ((Number) jsonElement).floatValue();
    }

    @Override
    public Double getAsDouble(Object jsonElement) {
        return ((Number) jsonElement).doubleValue();
    }

    @Override
    public BigDecimal getAsBigDecimal(Object jsonElement) {
        // Built from the value's text, so a Double 0.1 becomes exactly 0.1 rather than its binary
        // expansion.
        return new BigDecimal(jsonElement.toString());
    }

    @Override
    public Date convertToDate(Object dateObject, Datatype datatype) {
      // Expects a java.util.Date and keeps its milliseconds.
      return new Date(((java.util.Date)dateObject).getTime());
    }

    @Override
    public Timestamp convertToTimestamp(Object dateString, Datatype datatype) {
        // Plain dates keep their milliseconds; otherwise the value must be a BSONTimestamp, whose
        // seconds are scaled to milliseconds before its increment is added.
        if(dateString instanceof java.util.Date)
              return new Timestamp(((java.util.Date)dateString).getTime());
        else{
            // The long literal makes the product long, so large second counts do not overflow int;
            // time 1000 with increment 5 gives 1000 * 1000 + 5 = 1000005 milliseconds.
            long val = (((BSONTimestamp)dateString).getTime()*1000L + ((BSONTimestamp)dateString).getInc());
            return new Timestamp(val);
        }
    }

    @Override
    public Boolean getAsBoolean(Object jsonElement) {
        // Only a stored Boolean works; numbers or strings fail the cast.
        return (Boolean)jsonElement;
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
