/*
 * Turns semi-structured JSON documents into flat JSON records and derives matching Spark SQL
 * schemas from a detected Datatype tree. A root path first narrows a document to its root records.
 * A second path is then walked through each root record down to an array or struct, whose elements
 * each become one output object. Each object is keyed by the Hive names of the columns a result
 * schema selects and filled through getJSONObject. Both walks share one mutable PathElement list:
 * each level removes the head, recurses and restores it in a finally block. The schema half maps
 * Datatype trees and java.sql.Types codes to Spark types, with an Impala profile for Parquet.
 */
package milerix.tools.filecrawler.generic.rest.json;

import com.google.common.base.Throwables;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mongodb.BasicDBList;
import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConfigManager;
import milerix.tools.filecrawler.Utils;
import milerix.tools.filecrawler.generic.typedetection.ArrayDatatype;
import milerix.tools.filecrawler.generic.typedetection.Datatype;
import milerix.tools.filecrawler.generic.typedetection.PathElement;
import milerix.tools.filecrawler.generic.typedetection.StructDatatype;
import milerix.tools.format.FormatConfig;
import milerix.tools.mongodb.store;

import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.log4j.Logger;
import org.apache.spark.sql.types.ArrayType;
import org.apache.spark.sql.types.BinaryType;
import org.apache.spark.sql.types.BooleanType;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DateType;
import org.apache.spark.sql.types.DecimalType;
import org.apache.spark.sql.types.DoubleType;
import org.apache.spark.sql.types.FloatType;
import org.apache.spark.sql.types.IntegerType;
import org.apache.spark.sql.types.LongType;
import org.apache.spark.sql.types.MapType;
import org.apache.spark.sql.types.Metadata;
import org.apache.spark.sql.types.StringType;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.sql.types.TimestampType;
import org.bson.types.ObjectId;
import org.joda.time.format.DateTimeFormatter;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Holds only static helpers and no instance state; the logger is used only by the decimal fallback
 * in generateDataType.
 */
public class RestJsonUtils {
    private static final Logger LOGGER = Logger.getLogger(RestJsonUtils.class);

    /**
     * Serialises the Mongo list to its JSON text and reparses it with json-simple, because
     * Utils.getPath takes a JSONArray; text the parser cannot read surfaces as ParseException.
     */
    public static LinkedList<PathElement> getPath(BasicDBList pathArray) throws ParseException {
        JSONArray array = (JSONArray) new JSONParser().parse(pathArray.toString());
        return Utils.getPath(array);
    }

    /**
     * Manual check that loads one document from the "tables" collection by id, reads the stored
     * breadcrumb and schema lists from its ingestion_configuration, and prints the path before and
     * after resolving it through getRootPath.
     */
    public static void main(String[] args) throws ParseException {
        DBObject table = store.getObjectById("tables", new ObjectId("be68deaa22698705bd47d6cb"));
        DBObject conf = (DBObject) table.get("ingestion_configuration");
        BasicDBList pathArray = (BasicDBList) conf.get("json_schema_breadcrumb");
        BasicDBList schemaArray = (BasicDBList) conf.get("json_schema");

        LinkedList<PathElement> pathElements = getPath(pathArray);
        for (PathElement pathElement : pathElements) {
            System.out.println(pathElement);
        }
        pathElements = getRootPath(pathElements, schemaArray, false);
        for (PathElement pathElement : pathElements) {
            System.out.println(pathElement);
        }

    }

    /**
     * Same JSON round trip as getPath, applied to the schema list; the path list and the
     * preProcessed flag are passed straight through to Utils.getRootPath.
     */
    public static LinkedList<PathElement> getRootPath(LinkedList<PathElement> pathElements, BasicDBList schemaAsArray, boolean preProcessed) throws ParseException {
        JSONArray array = (JSONArray) new JSONParser().parse(schemaAsArray.toString());
        return Utils.getRootPath(pathElements, array, preProcessed);
    }

    /**
     * String entry point: parses the whole document into memory with Gson and returns the records
     * as JSON array text.
     */
    public static String convertToJsonRecords(String json, LinkedList<PathElement> rootPath, LinkedList<PathElement> path, StructDatatype resultSchema) {
        JsonParser parser = new JsonParser();
        return convertToJsonRecords(parser.parse(json), rootPath, path, resultSchema).toString();
    }

    /**
     * Runs the root extraction once, then applies convert to every root record with the same path
     * and schema and concatenates the outputs in order; no root records gives an empty array.
     */
    public static JsonArray convertToJsonRecords(JsonElement jsonElement, LinkedList<PathElement> rootPath, LinkedList<PathElement> path, StructDatatype resultSchema) {
        JsonArray extracted = extractRootRecords(jsonElement, rootPath);
        JsonArray jsonObjects = new JsonArray();
        for (JsonElement rootJson : extracted) {
            jsonObjects.addAll(convert(rootJson, path, resultSchema));
        }
        return jsonObjects;
    }

    /***
     * Walks the given root path recursively and collects the json elements found at the first selected node.
     * @param jsonElement at which extraction will happen
     * @param rootPath to extract
     * @return extracted array
     */
    public static JsonArray extractRootRecords(JsonElement jsonElement, LinkedList<PathElement> rootPath) {
        JsonArray jsonArray = new JsonArray();
        // A selected head marks the level where records start, so the element itself, even a JSON
        // array or null, is returned wrapped as one item; an empty path makes the whole document
        // one root record.
        if (rootPath.isEmpty() || rootPath.getFirst().isSelected()) {
            // if root path is empty or the root node is selected then, the jsonElement is to be returned
            jsonArray.addAll(getList(jsonElement));
        } else {
            // Removing the head lets recursive calls see only the rest of the path; the finally
            // below puts it back even on exception, so sibling array elements and the caller reuse
            // the same list without copying.
            PathElement currentNode = rootPath.removeFirst();
            try {
                Datatype datatype = currentNode.getDatatype();
                // Every element of an array node is walked with the same remaining path and the
                // results concatenated, e.g. root path [array, selected struct] over
                // [{"a":1},{"a":2}] yields both objects; a node that is neither array nor struct
                // throws IWException.
                if (datatype.getSqlType() == Types.ARRAY) {
                    // if the node is an array
                    // it may be Array<String> as well as Array<Object> as in generic structs
                    // just call recursively on array elements.
                    Iterator<JsonElement> iterator = ((JsonArray) jsonElement).iterator();
                    while (iterator.hasNext()) {
                        JsonElement listElement = iterator.next();
                        jsonArray.addAll(extractRootRecords(listElement, rootPath));
                    }
                } else if (datatype.getSqlType() == Types.STRUCT) {
                    // if the node is object
                    // get the element corresponding to node name of the next path element
                    // and recurse on it.
                    PathElement nextNode = rootPath.getFirst();
                    String nextNodeName = nextNode.getDatatype().getNodeName();
                    JsonElement nextJsonElement = ((JsonObject) jsonElement).get(nextNodeName);
                    jsonArray.addAll(extractRootRecords(nextJsonElement, rootPath));
                } else throw new IWException("Only json arrays and json objects can be path elements");
            } finally {
                rootPath.addFirst(currentNode);
            }
        }
        return jsonArray;
    }

    /**
     * Wraps one element in a fresh single-item JsonArray so callers can merge results uniformly
     * with addAll.
     */
    private static JsonArray getList(JsonElement jsonElement) {
        JsonArray jsonArray = new JsonArray();
        jsonArray.add(jsonElement);
        return jsonArray;
    }


    /**
     * This function recursively calls convert function and reaches to either structType or arrayType
     * @param jsonElement element at the first node of the path
     * @return JSON Array -> Array of json objects holding the selected columns
     */
    public static JsonArray convert(JsonElement jsonElement, LinkedList<PathElement> path, StructDatatype resultSchema) {
        JsonArray jsonArray = new JsonArray();
        PathElement currentNode = path.removeFirst();
        try {
            currentNode.getDatatype().getNodeName();
            //Get the datatype whose children we are traversing
            Datatype nodeDataType = currentNode.getDatatype();
            // With more path left, each array element is converted with the same remaining path
            // and the results concatenated; a null here fails with NullPointerException and an
            // object fails the JsonArray cast.
            if (nodeDataType.getSqlType() == Types.ARRAY) {
                if (!path.isEmpty()) {
                    Iterator<JsonElement> iterator = ((JsonArray) jsonElement).iterator();
                    while (iterator.hasNext()) {
                        JsonElement listElement = iterator.next();
                        jsonArray.addAll(convert(listElement, path, resultSchema));
                    }
                } else {
                    // When the array is the final node, each of its elements becomes its own
                    // record through handleLastArrayNode.
                    jsonArray.addAll(handleLastArrayNode((JsonArray) jsonElement, (ArrayDatatype) nodeDataType, resultSchema));
                }
            } else if (nodeDataType.getSqlType() == Types.STRUCT) {
                if (!path.isEmpty()) {
                    PathElement nextNode = path.getFirst();
                    String nextNodeName = nextNode.getDatatype().getNodeName();
                    //Proceed to next child and check if has nested entities
                    JsonElement nextJsonElement = ((JsonObject) jsonElement).get(nextNodeName);
                    // Child records win: if the deeper walk produced any, they are kept and this
                    // struct only adds its own fields to them; if none came back, e.g. from an
                    // empty child array or an unselected element type, this struct becomes one
                    // record so its selected fields are not lost.
                    JsonArray children = convert(nextJsonElement, path, resultSchema);
                    if (children.size() != 0) {
                        jsonArray.addAll(children);
                    } else {
                        jsonArray.add(handleLastSructNode((JsonObject) jsonElement, (StructDatatype) nodeDataType, resultSchema));
                    }
                    //Make sure all the struct elements which must be selected are captured in resultant value
                    fillStructNodes((JsonObject) jsonElement, (StructDatatype) nodeDataType, resultSchema, jsonArray, nextNodeName);
                } else {
                    // With no path left the struct is the record level and yields exactly one
                    // record built from its selected fields.
                    jsonArray.add(handleLastSructNode((JsonObject) jsonElement, (StructDatatype) nodeDataType, resultSchema));
                }
            } else {
                // Scalar and map-typed nodes cannot hold records, so reaching one as a path node
                // is reported with its sql type.
                throw new RuntimeException("Got sql Type :" + nodeDataType.getSqlType() + " in convert method. This method should be called for array and struct only");
            }
        } finally {
            // Restoring the head even when a cast or conversion throws keeps the caller's path
            // intact for the next sibling element.
            path.addFirst(currentNode);
        }
        return jsonArray;
    }

    /**
     * Adds the struct's other selected fields to every gathered record, e.g.
     * {"id":7,"tags":["x","y"]} with path [struct, tags] and both columns selected gives
     * [{"tag":"x","id":7},{"tag":"y","id":7}] using Hive names as keys. The child just descended
     * into is taken out of the shared element map, looked up by node name, so it is not added
     * again whole; the finally must put the entry back into the schema object.
     */
    private static void fillStructNodes(JsonObject jsonElement, StructDatatype nodeDataType, StructDatatype resultSchema, JsonArray jsonArray, String nextNodeName) {
        Datatype removed = nodeDataType.getElements().remove(nextNodeName);
        try {
            // Each gathered record is cast to JsonObject and filled in place; Gson's add replaces
            // any existing key of the same name.
            for (Object o : jsonArray) {
                fillSructNode(jsonElement, nodeDataType, resultSchema, (JsonObject) o);
            }
        } finally {
            nodeDataType.getElements().put(nextNodeName, removed);
        }
    }

    /**
     * The column is found by the element type's id; if the result schema does not select it, the
     * array yields no records at all. Otherwise each element becomes a one-key object, e.g. [3,4]
     * with element column "n" gives {"n":3} and {"n":4}.
     */
    private static JsonArray handleLastArrayNode(JsonArray jsonElement, ArrayDatatype nodeDataType, StructDatatype resultSchema) {
        JsonArray jsonArray = new JsonArray();
        Iterator<JsonElement> iterator = jsonElement.iterator();
        Long key = nodeDataType.getElementType().getId();
        Datatype columnDatatype = resultSchema.getByKey(key);
        if (columnDatatype != null) {
            while (iterator.hasNext()) {
                JsonElement listElement = iterator.next();
                JsonObject returnObject = new JsonObject();
                JsonElement columnData = getJSONObject(listElement, columnDatatype);
                returnObject.add(columnDatatype.getHiveName(), columnData);
                jsonArray.add(returnObject);
            }
        }
        return jsonArray;
    }

    /**
     * Builds one fresh record holding only the struct's selected fields.
     */
    private static JsonObject handleLastSructNode(JsonObject jsonElement, StructDatatype nodeDataType, StructDatatype resultSchema) {
        JsonObject returnObject = new JsonObject();
        fillSructNode(jsonElement, nodeDataType, resultSchema, returnObject);
        return returnObject;
    }

    /**
     * Children are matched to result columns by Datatype id, not by name, and written under the
     * column's Hive name; unselected children are skipped, and a selected child missing from the
     * JSON is stored as JsonNull.
     */
    private static void fillSructNode(JsonObject jsonElement, StructDatatype nodeDataType, StructDatatype resultSchema, JsonObject returnObject) {
        Set<Map.Entry<String, Datatype>> elements = nodeDataType.getElements().entrySet();
        for (Map.Entry<String, Datatype> entry : elements) {
            Datatype dt = entry.getValue();
            String nodeName = dt.getNodeName();
            long key = dt.getId();
            Datatype columnDatatype = resultSchema.getByKey(key);
            if (columnDatatype != null) {
                JsonElement columnData = getJSONObject(jsonElement.get(nodeName), columnDatatype);
                if (Datatype.isArray(columnDatatype)) {
                    JsonArray array = (JsonArray) columnData;
                    returnObject.add(columnDatatype.getHiveName(), array);
                } else {
                    returnObject.add(columnDatatype.getHiveName(), columnData);
                }
            }
        }
    }

    /**
     * Converts one JSON value to the shape of a result column recursively: structs are rebuilt key
     * by key, arrays element by element, map-typed values copied, and scalars coerced by
     * toJsonPrimitiveType.
     */
    public static JsonElement getJSONObject(JsonElement jsonElement, Datatype datatype) {
        // JSON null and a missing field (Java null) both become a Java null here, which Gson
        // stores as JsonNull when added to an object.
        if (jsonElement == null || jsonElement instanceof JsonNull) return null;
        // Every failure, including one from a nested call, is rethrown with the offending data and
        // the column's node and Hive names, so a deep failure carries one message layer per
        // enclosing struct or array.
        try {
            if (datatype.getSqlType() == Types.STRUCT) {
                StructDatatype structDatatype = (StructDatatype) datatype;
                Map<String, Datatype> elementDatatypes = structDatatype.getElements();
                // Output keys come from the Hive-to-original name map: each field's datatype is
                // found by original name while the JSON value is read by node name. JSON fields
                // outside the map are dropped, and mapped fields missing from the JSON become
                // JsonNull.
                Map<String, String> map = structDatatype.getHiveNameToOrigName();
                JsonObject struct = new JsonObject();
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    String hiveName = entry.getKey();
                    String origName = entry.getValue();
                    Datatype fieldDatatype = elementDatatypes.get(origName);
                    JsonElement data = getJSONObject(((JsonObject) jsonElement).get(fieldDatatype.getNodeName()), fieldDatatype);
                    struct.add(hiveName, data);
                }
                return struct;
            } else if (datatype.getSqlType() == Types.ARRAY) {
                ArrayDatatype arrayDataype = (ArrayDatatype) datatype;
                Datatype fieldDatatype = arrayDataype.getElementType();
                Iterator<JsonElement> iterator = ((JsonArray) jsonElement).iterator();
                JsonArray list = new JsonArray();
                while (iterator.hasNext()) {
                    JsonElement jsonArrayElement = iterator.next();
                    // Null elements come back as Java null and Gson's JsonArray.add stores them as
                    // JsonNull, so the array keeps its length.
                    list.add(getJSONObject(jsonArrayElement, fieldDatatype));
                }
                return list;
            } else if (datatype.getSqlType() == Types.JAVA_OBJECT) {
                // A map-typed column copies every key and value of the object as they are; values
                // are not converted, so nested objects stay nested.
                JsonObject hashMap = new JsonObject();
                Set<Map.Entry<String, JsonElement>> stringMap = ((JsonObject) jsonElement).entrySet();
                for (Map.Entry<String, JsonElement> entry : stringMap) {
                    hashMap.add(entry.getKey().toString(), entry.getValue());
                }
                return hashMap;
            } else return toJsonPrimitiveType(jsonElement, datatype);
        } catch (Exception ex) {
            throw new RuntimeException(" Data " + ((jsonElement != null) ? jsonElement.toString() : "NULL")
                    + " corresponding to key " + datatype.getNodeName() + ":" + datatype.getHiveName()
                    + " couldnt be parsed. ERROR:" + ex.getMessage() + "\n Caused by " + Throwables.getStackTraceAsString(ex));
        }
    }

    /**
     * Picks the Impala profile only for Parquet output, compared case-insensitively, when the
     * configuration enables Impala support; every other case uses the default profile.
     */
    public static DataType getSchema(Datatype type, String format) {
        FormatConfig formatConfig = FormatConfig.DEFAULT;

        if (format.equalsIgnoreCase("PARQUET") && IWConfigManager.isClouderaImpalaSupportEnabled()) {
            formatConfig = FormatConfig.IMPALA_SUPPORT;
        }

        return getSchema(type, formatConfig);
    }

    /**
     * A struct root becomes a StructType of its elements; any other root is mapped on its own, so
     * the result is not always a StructType.
     */
    public static DataType getSchema(Datatype type, FormatConfig formatConfig) {
        if (type.getSqlType() == Types.STRUCT) {
            StructDatatype struct = (StructDatatype) type;
            Map<String, Datatype> types = struct.getElements();
            return toStructType(formatConfig, types);
        } else {
            return toStructField(formatConfig, type);
        }
    }

    /**
     * Recursively maps one Datatype to Spark. Structs become StructType, map-typed values a
     * string-to-string MapType with nullable values, and arrays an ArrayType with nullable
     * elements over the mapped element type. Types.NULL becomes a string.
     */
    public static DataType toStructField(FormatConfig formatConfig, Datatype type) {
        if (type.getSqlType() == Types.STRUCT) {
            StructDatatype struct = (StructDatatype) type;
            Map<String, Datatype> types = struct.getElements();
            return toStructType(formatConfig, types);
        } else if (type.getSqlType() == Types.JAVA_OBJECT) {
            return new MapType(generateDataType(formatConfig, Types.VARCHAR, type.getHiveName(), type.getScale(), type.getPrecision()), generateDataType(formatConfig, Types.VARCHAR, type.getHiveName(), type.getScale(), type.getPrecision()), true);
        } else if (type.getSqlType() == Types.ARRAY) {
            Datatype elementType = ((ArrayDatatype) type).getElementType();
            return new ArrayType(toStructField(formatConfig, elementType), true);
        } else if (type.getSqlType() == Types.NULL) {
            return getStructField(formatConfig, type.getHiveName(), Types.VARCHAR, type.getScale(), type.getPrecision()).dataType();
        }
        // Scalars pass through getStructField to reuse its NULL handling and type switch; only the
        // data type of that temporary field is kept.
        return getStructField(formatConfig, type.getTypeName(), type.getSqlType(), type.getScale(), type.getPrecision()).dataType();
    }

    /**
     * One nullable field per element, in the map's iteration order, named by the element's Hive
     * name; nested kinds recurse through toStructField and scalars map directly. An empty map
     * gives an empty StructType.
     */
    public static StructType toStructType(FormatConfig formatConfig, Map<String, Datatype> types) {
        List<StructField> fields = new ArrayList<>();
        for (Map.Entry<String, Datatype> entry : types.entrySet()) {
            Datatype type = entry.getValue();
            if (type.getSqlType() == Types.STRUCT || type.getSqlType() == Types.ARRAY || type.getSqlType() == Types.JAVA_OBJECT) {
                fields.add(new StructField(type.getHiveName(), toStructField(formatConfig, type), true, Metadata.empty()));
            } else {
                fields.add(getStructField(formatConfig, type.getHiveName(), type.getSqlType(), type.getScale(), type.getPrecision()));
            }
        }
        return new StructType(fields.toArray(new StructField[fields.size()]));
    }

    /**
     * Types.NULL becomes a string column; other codes go to generateDataType. Every field is
     * nullable with empty metadata.
     */
    private static StructField getStructField(FormatConfig formatConfig, String columnName, int sqlType, int scale, int precision) {
        if (sqlType == Types.NULL) {
            return new StructField(columnName, new StringType(), true, Metadata.empty());
        } else {
            DataType type = generateDataType(formatConfig, sqlType, columnName, precision, scale);
            return new StructField(columnName, type, true, Metadata.empty());
        }
    }

    /**
     * Maps JDBC type codes onto Spark types. Text-like codes, temporal kinds without a direct
     * match and STRUCT all become strings, and small integer kinds widen to IntegerType. FLOAT
     * becomes DoubleType while REAL becomes FloatType, and an unlisted code throws
     * IllegalArgumentException naming the column.
     */
    public static DataType generateDataType(FormatConfig formatConfig, int sqlType, String columnName, int precision, int scale) {
        switch (sqlType) {
            case Types.LONGNVARCHAR:
            case Types.NCLOB:
            case Types.SQLXML:
            case Types.LONGVARCHAR:
            case Types.OTHER:
            case Types.CLOB:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case 2007:
            case Types.ROWID:
            case -103: // INTERVALYEAR_TO_MONTH
            case -104: // INTERVALDAY_TO_SECOND
            case -101: // TIMESTAMP_WITH_TIMEZONE
            case -102: // TIMESTAMP_WITH_LOCAL_TIMEZONE
            case Types.STRUCT:
            case Types.TIME: // No Hive Equivalent
            case Types.CHAR: // No Hive Equivalent
            case Types.VARCHAR:
                return new StringType();
            case Types.BIT: // No Hive Equivalent
            case Types.BOOLEAN: // No Hive Equivalent
                return new BooleanType();
            case Types.INTEGER: // No Hive Equivalent
            case Types.SMALLINT: // No Hive Equivalent
            case Types.TINYINT:
                return new IntegerType();
            case Types.BIGINT:
                return new LongType();
            case -13:
                return new StringType();
            case Types.VARBINARY:
            case Types.BLOB:
            case Types.BINARY:
            case Types.LONGVARBINARY:
                // Under the Impala profile binary columns are refused rather than mapped, so a
                // schema containing one fails as a whole.
                if (formatConfig.equals(FormatConfig.IMPALA_SUPPORT)) {
                    throw new UnsupportedOperationException("Cannot convert SQL type " + sqlType + " for column " + columnName + " with Impala support enabled as 'binary' is not supported type in Impala. See https://www.cloudera.com/documentation/enterprise/latest/topics/impala_datatypes.html");
                } else {
                    return new BinaryType();
                }
            case Types.DATE:
                // Under the Impala profile dates are widened to timestamps.
                if (formatConfig.equals(FormatConfig.IMPALA_SUPPORT)) {
                    return new TimestampType();
                } else {
                    return new DateType();
                }
            case Types.DOUBLE:
            case 101: // 	Binary Double
                return new DoubleType();
            case 100: 	//Binary Float
            case Types.REAL: // No Hive Equivalent
                return new FloatType();
            case Types.DECIMAL:
            case Types.NUMERIC:
                // Precision and scale are clamped into Spark's limits before construction, e.g.
                // (50, -2) becomes decimal(38,0); a non-positive precision borrows the scale, so
                // (0, 5) becomes decimal(5,5).
                if (precision > DecimalType.MAX_PRECISION())
                    precision = DecimalType.MAX_PRECISION();
                if (precision <= 0)
                    precision = scale;
                if (scale < 0) scale = 0;
                else if (scale > DecimalType.MAX_SCALE())
                    scale = DecimalType.MAX_SCALE();
                try {
                    return new DecimalType(precision, scale);
                } catch (Exception ex) {
                    // Any pair the DecimalType constructor still rejects is logged and replaced by
                    // decimal(38,18) instead of failing the schema.
                    LOGGER.warn(ex.getMessage() + " Falling back to default of decimal(38,18)");
                    return new DecimalType(38, 18);
                }

            case Types.FLOAT:
                return new DoubleType();
            case Types.TIMESTAMP:
                return new TimestampType();

            default:
                throw new IllegalArgumentException("Cannot convert SQL type " + sqlType + " for column " + columnName);
        }
    }

    /**
     * Coerces a scalar JSON value by the column's sql type; only these eleven codes are handled
     * and any other throws IWException.
     */
    public static JsonPrimitive toJsonPrimitiveType(JsonElement jsonElement,
                                                    Datatype datatype) {
        if (jsonElement == null) return null;
        int sqlType = datatype.getSqlType();
        switch (sqlType) {
            case Types.BIGINT:
                return toLong(jsonElement);
            case Types.INTEGER:
                return toInt(jsonElement);
            case Types.REAL:
                return toFloat(jsonElement);
            case Types.DOUBLE:
                return toDouble(jsonElement);
            case Types.DECIMAL:
                return toBigDecimal(jsonElement, datatype.getScale(), datatype.getPrecision());
            case Types.BOOLEAN:
                return toBoolean(jsonElement);
            case Types.VARCHAR:
            case Types.NULL:
                return toText(jsonElement);
            case Types.BINARY:
                // Binary values are passed on as their string form without decoding.
                return toBinary(jsonElement.getAsString());
            case Types.TIMESTAMP:
                return toTimestamp(jsonElement, datatype);
            case Types.DATE:
                return toDate(jsonElement, datatype);
            default:
                throw new IWException("Unsupported sql type " + sqlType);
        }
    }

    /**
     * JsonNull becomes the text "null"; any object or array fails the JsonPrimitive cast.
     */
    private static JsonPrimitive toText(JsonElement jsonElement) {
        if (jsonElement instanceof JsonNull)
            return new JsonPrimitive("null");
        else
            return new JsonPrimitive(((JsonPrimitive) jsonElement).getAsString());
    }

    private static JsonPrimitive toDouble(JsonElement jsonElement) {
        return new JsonPrimitive(((JsonPrimitive) jsonElement).getAsDouble());
    }

    /**
     * The value keeps the digits and scale written in the JSON.
     */
    private static JsonPrimitive toBigDecimal(JsonElement jsonElement, int scale, int precision) {
        return new JsonPrimitive(((JsonPrimitive) jsonElement).getAsBigDecimal());
    }

    private static JsonPrimitive toFloat(JsonElement jsonElement) {
        return new JsonPrimitive(((JsonPrimitive) jsonElement).getAsFloat());
    }

    /**
     * Gson reads number primitives by value and parses string primitives, so 42 and "42" both give
     * 42. A fractional number is truncated, e.g. 3.7 becomes 3, while the string "3.7" throws
     * NumberFormatException.
     */
    private static JsonPrimitive toLong(JsonElement jsonElement) {
        return new JsonPrimitive(((JsonPrimitive) jsonElement).getAsLong());
    }

    private static JsonPrimitive toInt(JsonElement jsonElement) {
        return new JsonPrimitive(((JsonPrimitive) jsonElement).getAsInt());
    }

    /**
     * "0" and "1" are matched first, whether numbers or strings. Anything else goes to
     * commons-lang BooleanUtils, which accepts words such as true, yes and on in any case and
     * returns false for unrecognized text like "maybe".
     */
    private static JsonPrimitive toBoolean(JsonElement jsonElement) {
        if (jsonElement == null)
            return new JsonPrimitive(false);
        if (jsonElement.getAsString().equals("0"))
            return new JsonPrimitive(false);
        if (jsonElement.getAsString().equals("1"))
            return new JsonPrimitive(true);
        return new JsonPrimitive(BooleanUtils.toBoolean(jsonElement.getAsString()));
    }

    private static JsonPrimitive toBinary(String col) {
        return new JsonPrimitive(col);
    }

    /**
     * Parses with the column's Joda formatter and re-renders through java.sql.Timestamp, giving
     * yyyy-mm-dd hh:mm:ss.f text in the JVM default time zone. JsonNull becomes an empty string,
     * and text the formatter cannot read throws.
     */
    private static JsonPrimitive toTimestamp(JsonElement timestamp, Datatype datatype) {
        DateTimeFormatter format = datatype.getDateParser();
        if (timestamp instanceof JsonNull)
            return new JsonPrimitive("");
        else
            return new JsonPrimitive(new Timestamp(format.parseDateTime(timestamp.getAsString()).getMillis()).toString());
    }

    /**
     * Same parsing as toTimestamp, rendered by java.sql.Date as yyyy-mm-dd in the default time
     * zone, so the time of day is dropped.
     */
    private static JsonPrimitive toDate(JsonElement date, Datatype datatype) {
        DateTimeFormatter format = datatype.getDateParser();
        if (date instanceof JsonNull)
            return new JsonPrimitive("");
        else
            return new JsonPrimitive(new Date(format.parseDateTime(date.getAsString()).getMillis()).toString());
    }
}
