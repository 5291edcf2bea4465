/*
 * Defines a format-neutral way to read a parsed document tree, where every element is a plain
 * Object that each subclass casts to its own library's types. An element from parse is tested with
 * isStruct, isArray, isJsonPrimitive and isNull. Structs are then read through getEntrySet and
 * getValue, arrays through getIterator, and primitives through the typed getters and date
 * converters.
 */
package milerix.tools.filecrawler.generic.parser.json;

import milerix.tools.filecrawler.generic.typedetection.Datatype;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public abstract class  AbstractFileDataParser {

    public abstract Object parse(Reader source);

    public abstract Object parse(String source);

    public abstract Object parse(InputStream source);

    public abstract boolean isStruct(Object jsonElement);

    public abstract boolean isArray(Object jsonElement);

    public abstract boolean isJsonPrimitive(Object jsonElement);

    public abstract boolean isNull(Object jsonElement);

    /**
     * BsonParser, GsonParser and JsonSimpleParser look only at the key and element and ignore both
     * Datatype arguments.
     */
    public abstract  Object getValue(String key,Object jsonElement, Datatype datatype, Datatype parentDatatype);

    public abstract Set getEntrySet(Object jsonElement);

    public abstract Iterator getIterator(Object jsonElement);

    //Primitives
    public abstract String getAsString(Object jsonElement,Datatype dataType);

    public abstract Integer getAsInt(Object jsonElement);

    public abstract Long getAsLong(Object jsonElement);

    public abstract Float getAsFloat(Object jsonElement);

    public abstract Double getAsDouble(Object jsonElement);

    public abstract BigDecimal getAsBigDecimal(Object jsonElement);

    public abstract Date convertToDate(Object jsonElement, Datatype datatype);

    public abstract Timestamp convertToTimestamp(Object jsonElement, Datatype datatype);

    public abstract Boolean getAsBoolean(Object jsonElement);

    public abstract HashMap<String, String> getAsMap(Object jsonElement);

    public abstract String getAsStringDump(Object jsonElement);
}
