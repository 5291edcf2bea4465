/*
 * Converts rows between Avro records, string maps, Hive ObjectInspector-backed structs and
 * BinarySortableSerDe byte rows, and maps JDBC SQL type codes to Hive TypeInfo. Static helpers
 * build field-name maps and type maps, which callers then pass into toHive, fill and combine. Byte
 * rows are first gzip-decompressed with decompress, then deserialized by a BinarySortableSerDe
 * from createBinarySerde, and finally copied into settable structs through getInMemObj. The shared
 * SimpleDateFormat fields parse date and timestamp text in toHive and stringMapToWritables, which
 * are both static synchronized and so never run at the same time. Subclasses supply the
 * format-specific serde, inspectors, schema reading, record counting and MapReduce output setup
 * through the abstract methods.
 */
package milerix.tools.format;

import com.mongodb.BasicDBList;
import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.SerializationFormat;
import milerix.tools.config.IWConstants;
import milerix.tools.dao.Column;
import milerix.tools.filecrawler.Utils;
import milerix.tools.filecrawler.generic.typedetection.Datatype;
import milerix.tools.mongodb.store;
import milerix.tools.utils.IWUtil;
import milerix.tools.utils.IngestionFileSystemUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.common.type.HiveDecimal;
import org.apache.hadoop.hive.serde2.AbstractSerDe;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.binarysortable.BinarySortableSerDe;
import org.apache.hadoop.hive.serde2.io.DateWritable;
import org.apache.hadoop.hive.serde2.io.DoubleWritable;
import org.apache.hadoop.hive.serde2.io.HiveDecimalWritable;
import org.apache.hadoop.hive.serde2.io.TimestampWritable;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.SettableListObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.StructTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.BooleanWritable;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.FloatWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.TaskInputOutputContext;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public abstract class FormatUtils {

    private static final Logger LOGGER = Logger.getLogger(FormatUtils.class);

    String format;

    /**
     * Builds a map from Hive struct field name to Avro field name. Each Avro field name is
     * lower-cased before it is looked up in the struct inspector, so an Avro field "UserId" is
     * matched to the Hive field that the inspector resolves for "userid". The key is whatever name
     * the inspector reports for that field. Every Avro field must resolve to a struct field, or
     * the getFieldName call has nothing to act on.
     */
    public static Map<String, String> getHiveToAvroFldMap(Schema schema, ObjectInspector oip) {
        Map<String, String> map = new HashMap<>();

        List<Schema.Field> fields = schema.getFields();
        StructObjectInspector fromSoi = (StructObjectInspector) oip;
        for(Schema.Field field : fields) {
            String structField = fromSoi.getStructFieldRef(field.name().toLowerCase()).getFieldName();
            map.put(structField, field.name());
        }

        return map;
    }

    /**
     * create Object which which can write itself using data from Object[]
     */
    public static Object getInMemObj(SettableStructObjectInspector oi, Object... objs) {
        // A null varargs array is returned as is, so the result is null. Otherwise the values are
        // taken by position: objs[i] goes into the i-th struct field, so objs needs at least as
        // many entries as the struct has fields. getValue is given the same field inspector as
        // both the output and the input side.
        if (objs == null)
            return objs;
        List<StructField> fields = (List<StructField>) oi.getAllStructFieldRefs();

        Object result = oi.create();

        for (int i = 0; i < fields.size(); i++) {
            oi.setStructFieldData(result, fields.get(i), getValue(fields.get(i).getFieldObjectInspector(), fields.get(i).getFieldObjectInspector(), objs[i]));
        }

        return result;
    }

    /**
     * create Object which which can write itself using data from Object[]
     */
    public static Object getInMemObj(Map<Integer, Integer> outputToInputPositionMap,
                                     SettableStructObjectInspector outputObjectInspector, SettableStructObjectInspector inputObjectInspector, Object... objs) {
        // Builds an output struct whose field i takes its value from input position
        // outputToInputPositionMap.get(i). The map must hold a key for every output index, because
        // a missing key fails when it is unboxed into int. A negative index leaves that field
        // null. For example, the map {0:2, 1:-1} fills output field 0 from objs[2] and sets output
        // field 1 to null.
        if (objs == null)
            return objs;
        List<StructField> outFields = (List<StructField>) outputObjectInspector.getAllStructFieldRefs();
        List<StructField> inFields = (List<StructField>) inputObjectInspector.getAllStructFieldRefs();

        Object result = outputObjectInspector.create();

        for (int i = 0; i < outFields.size(); i++) {
            int inputIndex = outputToInputPositionMap.get(i);
            if (inputIndex < 0) {
                outputObjectInspector.setStructFieldData(result, outFields.get(i), getValue(outFields.get(i).getFieldObjectInspector(), outFields.get(i).getFieldObjectInspector(), null));
            } else {
                outputObjectInspector.setStructFieldData(result, outFields.get(i), getValue(outFields.get(i).getFieldObjectInspector(), inFields.get(inputIndex).getFieldObjectInspector(), objs[inputIndex]));
            }

        }

        return result;
    }

    /**
     * Converts one field value by the category of its output inspector. STRUCT values are rebuilt
     * recursively. A LIST becomes a new ArrayList whose elements are rebuilt one by one. Every
     * other category is passed through unchanged. A null or empty list yields null, not an empty
     * list.
     */
    private static Object getValue(ObjectInspector outFieldOip, ObjectInspector inFieldOip, Object obj) {
        if (ObjectInspector.Category.STRUCT.equals(outFieldOip.getCategory())) {
            return getInMemObj(outFieldOip, inFieldOip, obj);
        } else if (ObjectInspector.Category.LIST.equals(outFieldOip.getCategory())) {
            SettableListObjectInspector lop = (SettableListObjectInspector) outFieldOip;
            SettableListObjectInspector lin = (SettableListObjectInspector) inFieldOip;

            ObjectInspector outElementOip = lop.getListElementObjectInspector();
            ObjectInspector inElementOip = lin.getListElementObjectInspector();

            List array;
            if (obj == null || (array = lin.getList(obj)).isEmpty()) {
                return null;
            }
            List<Object> oList = new ArrayList<>();
            for (Object a_obj : array) {
                oList.add(getInMemObj(outElementOip, inElementOip, a_obj));
            }
            return oList;
        }
        return obj;
    }

    /**
     * Recursively rebuilds a nested value into the output inspector's layout. A struct value may
     * arrive either as a plain List of field values or as an object that the input inspector can
     * read. In both cases fields are paired by position, not by name.
     */
    private static Object getInMemObj(ObjectInspector outOip, ObjectInspector inOip, Object objs) {
        if (objs == null) {
            return objs;
        }

        ObjectInspector.Category category = outOip.getCategory();

        if (ObjectInspector.Category.STRUCT.equals(category)) {
            // A struct that is already a List holds its field values in field order, so they are
            // read directly by index instead of going through the input inspector.
            if (objs instanceof List) {
                SettableStructObjectInspector soip_out = (SettableStructObjectInspector) outOip;
                List<StructField> outfields = (List<StructField>) soip_out.getAllStructFieldRefs();

                SettableStructObjectInspector soip_in = (SettableStructObjectInspector) inOip;
                List<StructField> inFields = (List<StructField>) soip_in.getAllStructFieldRefs();

                Object result = soip_out.create();

                List elements = (List) objs;

                for (int i = 0; i < outfields.size(); i++) {
                    soip_out.setStructFieldData(result, outfields.get(i), getInMemObj(outfields.get(i).getFieldObjectInspector(), inFields.get(i).getFieldObjectInspector(), elements.get(i)));
                }
                return result;
            } else {
                SettableStructObjectInspector soip_out = (SettableStructObjectInspector) outOip;
                List<StructField> outfields = (List<StructField>) soip_out.getAllStructFieldRefs();

                SettableStructObjectInspector soip_in = (SettableStructObjectInspector) inOip;
                List<StructField> inFields = (List<StructField>) soip_in.getAllStructFieldRefs();

                Object result = soip_out.create();

                // For struct objects that are not lists, the input inspector extracts the field
                // values as a list in its own field order.
                List elements = (List) soip_in.getStructFieldsDataAsList(objs);

                for (int i = 0; i < outfields.size(); i++) {
                    soip_out.setStructFieldData(result, outfields.get(i), getInMemObj(outfields.get(i).getFieldObjectInspector(), inFields.get(i).getFieldObjectInspector(), elements.get(i)));
                }

                return result;
            }
        } else if (ObjectInspector.Category.LIST.equals(category)) {
            SettableListObjectInspector lop_out = (SettableListObjectInspector) outOip;
            ObjectInspector outElementOip = lop_out.getListElementObjectInspector();
            SettableListObjectInspector lop_in = (SettableListObjectInspector) inOip;
            ObjectInspector inElementOip = lop_in.getListElementObjectInspector();
            List<Object> oList = new ArrayList<>();

            List array;
            // A null list or an empty list collapses to null here, the same as in getValue.
            if (objs == null || (array = lop_in.getList(objs)).isEmpty()) {
                return null;
            }
            for (Object obj : array) {
                oList.add(getInMemObj(outElementOip, inElementOip, obj));
            }

            return oList;
        }
        return objs;
    }

    /**
     * Configures a BinarySortableSerDe from a struct type using the "columns" and "columns.types"
     * table properties. For struct<a:int,b:string> the properties are "a,b" and "int,string".
     * Names and types are appended in the struct's own order, so they stay aligned.
     */
    public static BinarySortableSerDe createBinarySerde(TypeInfo typeInfo) {
        BinarySortableSerDe serde = new BinarySortableSerDe();
        StringBuffer nameSb = new StringBuffer();
        StringBuffer typeSb = new StringBuffer();
        StructTypeInfo sti = (StructTypeInfo) typeInfo;
        for (String name : sti.getAllStructFieldNames()) {
            nameSb.append(name);
            nameSb.append(',');
        }
        for (TypeInfo info : sti.getAllStructFieldTypeInfos()) {
            typeSb.append(info.toString());
            typeSb.append(',');
        }
        Properties tbl = new Properties();
        // Strips the trailing comma from each list. A struct with no fields produces empty strings
        // instead of failing on substring.
        String names = nameSb.length() > 0 ? nameSb.substring(0, nameSb.length() - 1) : "";
        String types = typeSb.length() > 0 ? typeSb.substring(0, typeSb.length() - 1) : "";
        tbl.setProperty("columns", names);
        tbl.setProperty("columns.types", types);
        try {
            // The serde is initialized with a null Configuration. A SerDeException is rethrown as
            // an IWException without its cause.
            serde.initialize(null, tbl);
        } catch (SerDeException e) {
            throw new IWException("Unable to initialize binary serde");
        }
        return serde;
    }

    // for formats see java.text.SimpleDateFormat
    public static SimpleDateFormat iw_dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * These formats are shared static instances used by every caller in the JVM.
     */
    public static SimpleDateFormat iw_timeFormat = new SimpleDateFormat("HH:mm:ss");
    public static SimpleDateFormat iw_dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    static {
        // Strict parsing makes out-of-range fields, such as month 13 or hour 25, throw a
        // ParseException instead of rolling over into the next unit. The date and timestamp cases
        // of toHive and stringMapToWritables rely on that exception to write null.
        iw_dateFormat.setLenient(false);
        iw_dateTimeFormat.setLenient(false);
        iw_timeFormat.setLenient(false);
    }

    /**
     * Indexes a struct's fields by name, optionally lower-cased. If two names collide after
     * lower-casing, the field that comes later in the struct replaces the earlier one.
     */
    public static Map<String, StructField> getNameToStructFieldMap(SettableStructObjectInspector recordOip, boolean toLoweCase) {
        Map<String, StructField> map = new HashMap<>();
        List<StructField> fields = (List<StructField>) recordOip.getAllStructFieldRefs();
        for (StructField field : fields) {
            if (toLoweCase)
                map.put(field.getFieldName().toLowerCase(), field);
            else
                map.put(field.getFieldName(), field);
        }

        return map;
    }

    // Keys are lower-cased field names
    public static Map<String, StructField> getNameToStructFieldMap(SettableStructObjectInspector recordOip) {
        // fill uses maps built this way, since it looks up source field names in lower case.
        return getNameToStructFieldMap(recordOip, true);
    }

    /**
     * Maps each Avro field name to the Hive TypeInfo of the struct field with that exact name.
     * This differs from getHiveToAvroFldMap, which lower-cases the name. The result is keyed by
     * Avro name, which is how toHive looks it up.
     */
    public static Map<String, TypeInfo> getAvroToHiveTypeMap(Schema schema, SettableStructObjectInspector recordOip) {
        Map<String, TypeInfo> map = new HashMap<>();
        List<Schema.Field> fields = schema.getFields();
        for (Schema.Field field : fields) {
            TypeInfo typeInfo = TypeInfoUtils.getTypeInfoFromObjectInspector(recordOip.getStructFieldRef(field.name()).getFieldObjectInspector());
            map.put(field.name(), typeInfo);
        }

        return map;
    }

    // decimal(10,2) -> decimal
    public static String getBaseName(String typeName) {
        // Everything before the first '(' is returned. A name with no parenthesis, such as "int",
        // comes back unchanged.
        int idx = typeName.indexOf('(');
        if (idx == -1) {
            return typeName;
        }
        return typeName.substring(0, idx);
    }

    public abstract AbstractSerDe getSerde();

    /**
     * Produces Java values in the order of the Hive struct's fields, not the Avro schema order.
     * For each Hive field the Avro name comes from hiveToAvroFieldMap and the type from
     * avroToHiveTypeMap keyed by that Avro name, so both maps must cover every struct field. Null
     * Avro values become null. Unparseable dates and timestamps become null with a printed stack
     * trace. Bad numbers throw NumberFormatException, and an unlisted base type throws
     * IWException.
     */
    public static synchronized List<Object> toHive(GenericRecord rec, SettableStructObjectInspector recordOip, Map<String, TypeInfo> avroToHiveTypeMap, Map<String, String> hiveToAvroFieldMap)  {
        Schema schema = rec.getSchema();
        List<Schema.Field> fields = schema.getFields();
        // The list is presized from the Avro field count, but entries are added once per Hive
        // struct field.
        List<Object> records = new ArrayList(fields.size());

        List<StructField> structFields = (List<StructField>) recordOip.getAllStructFieldRefs();
        for (StructField hiveField : structFields) {
            String avroField = hiveToAvroFieldMap.get(hiveField.getFieldName());
            TypeInfo typeInfo = avroToHiveTypeMap.get(avroField);
            Object val = rec.get(avroField);
            if (val == null) {
                records.add(null);
            } else {
                String baseTypeName = getBaseName(typeInfo.getTypeName());
                switch (baseTypeName) {
                    case "string":
                        records.add(val.toString());
                        break;
                    case "binary":
                        // String.getBytes uses the platform default charset, so non-ASCII text may
                        // encode differently on different JVMs.
                        records.add(val.toString().getBytes());
                        break;
                    case "date":
                        try {
                            // The value's text must match yyyy-MM-dd exactly under strict parsing.
                            // The parsed millis are wrapped in java.sql.Date.
                            records.add(new Date(iw_dateFormat.parse(val.toString()).getTime()));
                        } catch (ParseException e) {
                            records.add(null);
                            e.printStackTrace();
                        }
                        break;
                    case "timestamp":
                        try {
                            records.add(new java.sql.Timestamp(iw_dateTimeFormat.parse(val.toString()).getTime()));
                        } catch (ParseException e) {
                            records.add(null);
                            e.printStackTrace();
                        }
                        break;

                    case "bigint":
                        // Long values always go through toString and parse, unlike the other
                        // numeric cases, which reuse a value that already has the right boxed
                        // type.
                        records.add(Long.valueOf(val.toString()));
                        break;
                    case "double":
                        records.add(val instanceof Double ? (Double) val : Double.valueOf(val.toString()));
                        break;
                    case "float":
                        records.add(val instanceof Float ? (Float) val : Float.valueOf(val.toString()));
                        break;
                    case "int":
                        records.add(val instanceof Integer ? (Integer) val : Integer.valueOf(val.toString()));
                        break;
                    case "boolean":
                        // Boolean.valueOf treats only "true", in any letter case, as true. Any
                        // other text becomes false.
                        records.add(val instanceof Boolean ? (Boolean) val : Boolean.valueOf(val.toString()));
                        break;
                    case "decimal":
                        // Values that are not already a HiveDecimal go through their string form.
                        // HiveDecimal.create returns null for text it cannot parse.
                        records.add(val instanceof HiveDecimal ? (HiveDecimal) val : HiveDecimal.create(String.valueOf(val)));
                        break;
                    default:
                        throw new IWException("Hive type " + typeInfo.getTypeName() + "(base name: " + getBaseName(typeInfo.getTypeName()) + ") not supported");
                }
            }
        }

        return records;
    }

    /**
     * Returns field names in struct order, using the subclass's settable inspector for the given
     * type.
     */
    public List<String> getColumnListFromTypeInfo(TypeInfo typeInfo) {
        SettableStructObjectInspector oip = getSettableStructObjectInspector(typeInfo);
        List<StructField> hiveFields = (List<StructField>) oip.getAllStructFieldRefs();
        List<String> columnList = new ArrayList<>();
        for(int i=0; i<hiveFields.size(); i++) {
            columnList.add(hiveFields.get(i).getFieldName());
        }
        return columnList;
    }

    public abstract TypeInfo getHiveSchema(Path hdfsDir, FileSystem fs, ObjectId tableId) throws IOException;

    /**
     * The string must be a valid hex ObjectId, or the ObjectId constructor throws
     * IllegalArgumentException before any schema is read.
     */
    public TypeInfo getHiveSchema(Path hdfsDir, FileSystem fs, String tableId) throws IOException {
        return getHiveSchema(hdfsDir, fs, new ObjectId(tableId));
    }

    public abstract TypeInfo getHiveSchema(Path hdfsDir, FileSystem fs, Map<String, Column> columnMap, List<String> columnNames) throws IOException;

    /**
     * Reads the "columns" list of a table document into a LinkedHashMap, so iteration follows the
     * stored column order. Keys are the column names with non-alphanumeric characters removed and
     * then lower-cased. Two names that clean to the same key leave the later Column in the earlier
     * one's position.
     */
    public static Map<String, Column> getQueryOrderColumnsMap(DBObject tableObject) {
        Map<String, Column> colMap = new LinkedHashMap<String, Column>();
        BasicDBList cols = (BasicDBList) tableObject.get("columns");
        // A missing or empty "columns" list fails fast with an IWException instead of returning an
        // empty map.
        if (CollectionUtils.isEmpty(cols)) {
            throw new IWException("table has no columns. Please enter schema.");
        }
        Iterator<Object> iter = cols.iterator();
        while (iter.hasNext()) {
            DBObject colObj = (DBObject) iter.next();
            Column col = new Column(colObj);
            String cleanedCol = IWUtil.removeNonAlplaNumericChars(col.getName()).toLowerCase();
            colMap.put(cleanedCol, col);
        }
        return colMap;
    }

    public static Map<String, Column> getQueryOrderColumnsMap(ObjectId objectId) {
        return getQueryOrderColumnsMap(store.getObjectById("tables", objectId));
    }

    /**
     * The cleaned-key map is always built first, so a table with no columns still throws. When
     * origNameAsKey is true that map is discarded and rebuilt in the same order, keyed by the
     * unmodified column names.
     */
    public static Map<String, Column> getQueryOrderColumnsMap(String objectId, boolean origNameAsKey) {
        DBObject tableObject = store.getObjectById("tables", new ObjectId(objectId));
        Map<String, Column> colMap = getQueryOrderColumnsMap(tableObject);
        if (origNameAsKey) {
            colMap = new LinkedHashMap<String, Column>();
            for (Object colObj : (BasicDBList) tableObject.get("columns")) {
                Column col = new Column((DBObject) colObj);
                colMap.put(col.getName(), col);
            }
        }
        return colMap;
    }

    /**
     * Turns a name-to-string map into Hadoop/Hive Writables, in the order of the inspector's
     * fields. Names are matched exactly, with no case folding. A missing key gives null.
     * Unparseable dates and timestamps give null with a printed stack trace. Bad numbers throw
     * NumberFormatException.
     */
    public static synchronized List<Object> stringMapToWritables(Map<String,String> valueMap, StructObjectInspector inspector) throws IOException {
        List<StructField> hiveFields = (List<StructField>) inspector.getAllStructFieldRefs();
        List<Object> hiveRecord = new ArrayList(hiveFields.size());
        for (StructField structField : hiveFields) {
            String name = structField.getFieldName();
            String value = valueMap.get(name);
            if (value == null) {
                hiveRecord.add(null);
                continue;
            }
            String type = structField.getFieldObjectInspector().getTypeName();

            // Removes parenthesized digit and comma groups, so "decimal(10,2)" becomes "decimal".
            // A type such as "varchar(20)" becomes "varchar", which has no case below and reaches
            // the IWException.
            type = type.replaceAll("\\((\\d+|,)+\\)", "");
            // e.g. decimal(10,18) -> decimal
            switch (type) {
                case "string":
                    hiveRecord.add(new Text(value));
                    break;
                case "binary":
                    hiveRecord.add(new BytesWritable(value.getBytes()));
                    break;
                case "date":
                    try {
                        // When Hdp3WritableUtils.isHdp3 reports true, dates and timestamps are
                        // built by Hdp3WritableUtils from the parsed millis. Otherwise the
                        // DateWritable and TimestampWritable classes are used.
                        if (Hdp3WritableUtils.isHdp3()) {
                            hiveRecord.add(Hdp3WritableUtils.getDWV2(iw_dateFormat.parse(value).getTime()));
                        } else {
                            hiveRecord.add(new DateWritable(new java.sql.Date(iw_dateFormat.parse(value).getTime())));
                        }
                    } catch (ParseException e) {
                        hiveRecord.add(null);
                        e.printStackTrace();
                    }
                    break;
                case "timestamp":
                    try {
                        if (Hdp3WritableUtils.isHdp3()) {
                            hiveRecord.add(Hdp3WritableUtils.getTWV2(iw_dateTimeFormat.parse(value.toString()).getTime()));
                        } else {
                            hiveRecord.add(new TimestampWritable(new java.sql.Timestamp(iw_dateTimeFormat.parse(value.toString()).getTime())));
                        }
                    } catch (ParseException e) {
                        hiveRecord.add(null);
                        e.printStackTrace();
                    }
                    break;
                case "bigint":
                    hiveRecord.add(new LongWritable(Long.parseLong(value)));
                    break;
                case "double":
                    hiveRecord.add(new DoubleWritable(Double.parseDouble(value)));
                    break;
                case "float":
                    hiveRecord.add(new FloatWritable(Float.parseFloat(value)));
                    break;
                case "int":
                    hiveRecord.add(new IntWritable(Integer.parseInt(value)));
                    break;
                case "boolean":
                    // As in toHive, any text other than "true", ignoring case, gives false instead
                    // of an error.
                    hiveRecord.add(new BooleanWritable(Boolean.valueOf(value)));
                    break;
                case "decimal":
                    hiveRecord.add(new HiveDecimalWritable(HiveDecimal.create(value.toString())));
                    break;
                default:
                    throw new IWException("Hive type " + type + " not supported");
            }
        }

        return hiveRecord;
    }

    public abstract long toCompressedMap(Path b, String name, Configuration conf, SettableStructObjectInspector oip, Map<String, List<byte[]>> map) throws IOException;

    /**
     * Builds a struct type with one field per map entry, in the map's iteration order. Each
     * Integer is treated as a java.sql.Types code. Any failure, including an unsupported type
     * code, is rethrown as an IWException that names the whole map but carries no cause.
     */
    public TypeInfo getHiveSchema(Map<String, Integer> fields) {
        try {
            List<String> names = new ArrayList<>();
            List<TypeInfo> typeInfos = new ArrayList<>();
            for (Map.Entry<String, Integer> entry : fields.entrySet()) {
                names.add(entry.getKey());
                typeInfos.add(toHiveTypeInfo(entry.getValue()));
            }
            return TypeInfoFactory.getStructTypeInfo(names, typeInfos);
        } catch (Exception e) {
            throw new IWException("Error wile convering columns map to typeinfo "+fields.toString());
        }
    }

    private TypeInfo toHiveTypeInfo(int sqlType) {
        // The column name is passed as empty, and decimal types get precision 38 and scale 18,
        // because the map carries only type codes.
        return toHiveType(sqlType, "", 38, 18);
    }

    public static MultipleOutputs<NullWritable, Writable> getNewFile(Mapper.Context context) {
        // Each call builds a separate MultipleOutputs over the mapper context. The caller must
        // close it for its outputs to be completed.
        return new MultipleOutputs((TaskInputOutputContext) context);
    }

    public abstract TypeInfo toHiveType(int sqlType, String columnName, int precision, int scale);

    /**
     * Maps a JDBC type code to a Hive primitive TypeInfo. With FormatConfig.IMPALA_SUPPORT, binary
     * types throw UnsupportedOperationException and DATE becomes timestamp. Any code without a
     * case falls through to an IllegalArgumentException that names the column.
     */
    public static TypeInfo generateHiveType(FormatConfig formatConfig, int sqlType, String columnName, int precision, int scale){
        switch(sqlType) {
            case -104: // ORACLE_INTERVALYM
            case -103: // ORACLE_INTERVALDS
            case -102: // ORACLE_TIMESTAMPLTZ
            case -101: // ORACLE_TIMESTAMPTZ
            case Types.LONGNVARCHAR:
            case Types.NCHAR:
            case -13: // BFILE
            case Types.NVARCHAR:
            case Types.ROWID:
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.OTHER:
            case Types.STRUCT:
            case Types.CLOB:
            case 2007:
            case Types.SQLXML:
            case Types.NCLOB:
                return TypeInfoFactory
                        .getPrimitiveTypeInfo("string");
            case Types.BIT:
            case Types.BOOLEAN:
                return TypeInfoFactory
                        .getPrimitiveTypeInfo("boolean");
            case Types.TINYINT:
            case Types.INTEGER:
            case Types.SMALLINT:
                return TypeInfoFactory
                        .getPrimitiveTypeInfo("int");
            case Types.BIGINT:
                return TypeInfoFactory.getPrimitiveTypeInfo("bigint");
            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY:
            case Types.BLOB:
                if(formatConfig.equals(FormatConfig.IMPALA_SUPPORT)) {
                    throw new UnsupportedOperationException(
                            "Cannot convert SQL type " + sqlType + " for column " + columnName
                                    + " with Impala support enabled as 'binary' is not supported type in Impala. See https://www.cloudera.com/documentation/enterprise/latest/topics/impala_datatypes.html");
                }
                return TypeInfoFactory
                        .getPrimitiveTypeInfo("binary");
            case Types.NUMERIC:
            case Types.DECIMAL:
                // Precision is capped at 38, and a non-positive precision is replaced by the
                // scale. The scale is then clamped to 0..38. For example, precision 50 with scale
                // 60 gives decimal(38,38), and precision 0 with scale 5 gives decimal(5,5).
                if (precision > 38) {
                    precision = 38;
                }

                if (precision <= 0) {
                    precision = scale;
                }

                if (scale < 0) {
                    scale = 0;
                } else if (scale > 38) {
                    scale = 38;
                }

                // If TypeInfoFactory rejects the computed decimal string, a warning is logged and
                // decimal(38,18) is used instead.
                try {
                    return TypeInfoFactory
                            .getPrimitiveTypeInfo("decimal(" + precision + "," + scale + ")");
                } catch (Exception ex) {
                    LOGGER.warn(ex.getMessage() + " Falling back to default of decimal(38,18)");
                    return TypeInfoFactory.getPrimitiveTypeInfo("decimal(38,18)");
                }
            case Types.FLOAT:
            case Types.DOUBLE:
                return TypeInfoFactory
                        .getPrimitiveTypeInfo("double");
            case Types.REAL:
                return TypeInfoFactory
                        .getPrimitiveTypeInfo("float");
            case Types.DATE:
                if(formatConfig.equals(FormatConfig.IMPALA_SUPPORT)) {
                    return TypeInfoFactory.getPrimitiveTypeInfo("timestamp");
                }
                return TypeInfoFactory
                        .getPrimitiveTypeInfo("date");
            case Types.TIME: // mapped to string as hive has no 'time' data type
                return TypeInfoFactory
                        .getPrimitiveTypeInfo("string");
            case Types.TIMESTAMP:
                return TypeInfoFactory
                        .getPrimitiveTypeInfo("timestamp");
            case 100: // ORACLE_BINARY_FLOAT
                return TypeInfoFactory.getPrimitiveTypeInfo("float");
            case 101: // ORACLE_BINARY_DOUBLE
                return TypeInfoFactory.getPrimitiveTypeInfo("double");
        }
        throw new IllegalArgumentException("Cannot convert SQL type "
                + sqlType + " for column " + columnName);
    }

    public static TypeInfo getTypeInfoFromString(String schema) {
        return TypeInfoUtils.getTypeInfoFromTypeString(schema);
    }

    public abstract SettableStructObjectInspector getSettableStructObjectInspector(TypeInfo typeInfo);

    public abstract ObjectInspector getObjectInspector(TypeInfo typeInfo);

    /**
     * Parses a Hive type string, such as "struct<a:int>", and hands the TypeInfo to the subclass's
     * inspector factory.
     */
    public ObjectInspector getObjectInspector(String schema) {
        return getObjectInspector(getTypeInfoFromString(schema));
    }

    public SettableStructObjectInspector getSettableStructObjectInspector(String schema) {
        return getSettableStructObjectInspector(getTypeInfoFromString(schema));
    }

    /**
     * Java-serializes the byte array as an object and then gzips it. The output is therefore not a
     * plain gzip of the input bytes, and it can be read back only by decompress. Closing the
     * object stream also closes the gzip stream, which writes the gzip trailer before the buffer
     * is copied.
     */
    public static byte[] compress(byte[] bytes) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gzipOut = new GZIPOutputStream(baos);
        ObjectOutputStream objectOut = new ObjectOutputStream(gzipOut);
        objectOut.writeObject(bytes);
        objectOut.close();
        return baos.toByteArray();
    }

    /**
     * Reverses compress: it gunzips the input and reads back one serialized byte[] object. If the
     * stream holds some other object, the cast throws ClassCastException.
     */
    public static byte[] decompress(byte[] compressed) throws IOException, ClassNotFoundException {
        ByteArrayInputStream bais = new ByteArrayInputStream(compressed);
        GZIPInputStream gzipIn = new GZIPInputStream(bais);
        ObjectInputStream objectIn = new ObjectInputStream(gzipIn);
        byte[] bytes = (byte[]) objectIn.readObject();
        objectIn.close();
        return bytes;
    }

    public abstract List<Object> decompress(List<byte[]> compressedList, BinarySortableSerDe serde, SettableStructObjectInspector oip);

    /**
     * Moves a timestamp writable back by the given number of milliseconds. In the HDP3 branch the
     * result comes from Hdp3WritableUtils.getTWV2. Otherwise the TimestampWritable passed in is
     * changed in place and returned.
     */
    public static Object subtractMillis(Object tsw, long millis) {
        if (Hdp3WritableUtils.isHdp3()) {
            return Hdp3WritableUtils.getTWV2(Hdp3WritableUtils.getLongFromTWV2(tsw) - millis);
        } else {
            Timestamp t = ((TimestampWritable) tsw).getTimestamp();
            t.setTime(t.getTime() - millis);
            ((TimestampWritable) tsw).set(t);
            return tsw;
        }
    }

    /**
     * Keys are lower-cased field names in struct order. The LinkedHashMap keeps that order, so
     * getTypeInfo can rebuild a struct with the same column order.
     */
    public static Map<String, TypeInfo> getTypeMap(SettableStructObjectInspector soip) {
        Map<String, TypeInfo> map = new LinkedHashMap<String, TypeInfo>();
        List<StructField> fields = (List<StructField>) soip.getAllStructFieldRefs();
        for (StructField field : fields) {
            map.put(field.getFieldName().toLowerCase(), TypeInfoUtils.getTypeInfoFromObjectInspector(field.getFieldObjectInspector()));
        }
        return map;
    }

    /**
     * Copies every source field into the target field that the map holds under the lower-cased
     * source name. Target fields that no source field maps to keep whatever value create() gave
     * them.
     */
    public static void fill(Object target, SettableStructObjectInspector targetOip, Object source, SettableStructObjectInspector sourceOip, Map<String, StructField> map) {
        List<StructField> fields = (List<StructField>) sourceOip.getAllStructFieldRefs();
        for (StructField structField : fields) {
            targetOip.setStructFieldData(target, map.get(structField.getFieldName().toLowerCase()), sourceOip.getStructFieldData(source, structField));
        }
    }

    /**
     * Builds a new record of newRecordOip's type. It is filled from patchRec when that is not
     * null, and then from currentRec. The map must be keyed by lower-cased field names, as fill
     * expects.
     */
    public static Object combine(Object currentRec, SettableStructObjectInspector currentRecordOip,
                                 Object patchRec, SettableStructObjectInspector patchRecordOip, SettableStructObjectInspector newRecordOip,
                                 Map<String, StructField> map) {
        //patch the current record if patchRec != null
        Object newRecord = newRecordOip.create();
        if(patchRec != null)
            fill(newRecord, newRecordOip, patchRec, patchRecordOip, map);
        fill(newRecord, newRecordOip, currentRec, currentRecordOip, map);
        return newRecord;
    }

    /**
     * A map's keySet and values iterate in the same order, so name i is paired with type i in the
     * resulting struct.
     */
    public static TypeInfo getTypeInfo(Map<String, TypeInfo> currentSchemaMap) {
        List<String> names = new ArrayList<>();
        names.addAll(currentSchemaMap.keySet());
        List<TypeInfo> values = new ArrayList<>();
        values.addAll(currentSchemaMap.values());
        return TypeInfoFactory.getStructTypeInfo(names, values);
    }

    public abstract long getDirRecCount(Path path, FileSystem fs) throws IOException;

    public abstract boolean hasData(Path path, FileSystem fs) throws IOException;

    public abstract long getFileRecCount(Path path, Configuration conf) throws IOException;

    /**
     * Describes the error-record struct, which has four string fields in this order: error_record,
     * error_message, file_name and iw_job_id.
     */
    public static TypeInfo getErrorTypeInfo() {
        List<String> names = new ArrayList<>();
        names.add("error_record");
        names.add("error_message");
        names.add("file_name");
        names.add("iw_job_id");

        List<TypeInfo> infos = new ArrayList<>();
        infos.add(TypeInfoFactory.getPrimitiveTypeInfo("string"));
        infos.add(TypeInfoFactory.getPrimitiveTypeInfo("string"));
        infos.add(TypeInfoFactory.getPrimitiveTypeInfo("string"));
        infos.add(TypeInfoFactory.getPrimitiveTypeInfo("string"));
        return TypeInfoFactory.getStructTypeInfo(names, infos);
    }

    public abstract String getFormatName();

    public abstract Class<? extends OutputFormat> getOuputFormatClass();

    public abstract Class<? extends InputFormat> getInputFormatClass();

    public abstract void setCompressOutput(Job job, boolean compress);

    public abstract void setOutputCompressorClass(Job job, Class<? extends CompressionCodec> codecClass);

    public abstract void writeEmptyFile(Configuration conf, Path path, TypeInfo typeInfo);

    public abstract void flush(List<Object> rows, SettableStructObjectInspector oip, Path path, FileSystem fs);

    public abstract InputFormat getInputFormatObj();

    public abstract void setOutputPath(Job job, Path path);

    /**
     * Deserializes a binary-sortable row, copies the field values into an array, and then nulls
     * out the deserialized list. The returned struct holds the copied values, which are assigned
     * by position with no per-field conversion.
     */
    public static Object toInMemObj(BytesWritable byteRow, BinarySortableSerDe outSerde, SettableStructObjectInspector recordOip) throws SerDeException {
        List<Object> objectList = (ArrayList) outSerde.deserialize(byteRow);
        Object[] copy = objectList.toArray();
        for (int i = 0; i < copy.length; i++)
            objectList.set(i, null);
        return createWritable(recordOip, copy);
    }

    /**
     * create Object which which can write itself using data from Object[]
     */
    public static Object createWritable(SettableStructObjectInspector oi, Object... objs) {
        // Unlike getInMemObj, values are set as they are, with no recursion into nested structs or
        // lists. objs needs at least one entry per field.
        List<StructField> fields = (List<StructField>) oi.getAllStructFieldRefs();

        Object result = oi.create();

        for (int i = 0; i < fields.size(); i++) {
            oi.setStructFieldData(result, fields.get(i), objs[i]);
        }

        return result;
    }

    public abstract SettableStructObjectInspector getReducerOPOI(TypeInfo typeInfo);

    /**
     * Deletes files under path, at any depth, whose names begin with startsWith, and returns the
     * sum of their record counts. Each count is read with getFileRecCount before the delete.
     * Directories themselves are never deleted. A missing path, or a null or empty prefix, returns
     * 0 without deleting anything.
     */
    public long recursiveDeleteAndCount(Path path, FileSystem fs, String startsWith) throws IOException {
        long count = 0;
        if(!fs.exists(path)) {
            return 0;
        }
        if(startsWith == null || startsWith.isEmpty()) {
            return count;
        }
        FileStatus[] files = fs.listStatus(path);
        for (FileStatus file : files) {
            if (file.isDirectory()) {
                count += recursiveDeleteAndCount(file.getPath(), fs, startsWith);
            } else {
                if (file.getPath().getName().startsWith(startsWith)) {
                    count += getFileRecCount(file.getPath(), fs.getConf());
                    fs.delete(file.getPath(), false);
                }
            }
        }
        return count;
    }

    public TypeInfo getHiveType(String colName,
                                Column column, boolean isMasked ){
        // The type, precision and scale come from the column's target settings, not its source
        // settings.
        int sqlType = column.getTargetSqlType();
        int precision =column.getTargetPrecision();
        int scale = column.getTargetScale();
        //handle the case for longs
        if (sqlType == 101 && // ORACLE_BINARY_DOUBLE
                StringUtils.isNotEmpty(column.getJavaType()) &&
                column.getJavaType().equalsIgnoreCase("Long")) {
            // A column whose type code is 101 (ORACLE_BINARY_DOUBLE) and whose Java type is
            // "Long", ignoring case, is typed as BIGINT.
            sqlType = Types.BIGINT;
        }
        TypeInfo hiveType = null;
        try {
            // ARRAY, STRUCT and JAVA_OBJECT columns are typed through toComplexHiveType, and the
            // masking flag is not applied to them. Any Throwable from the type conversion is
            // logged with the column name and rethrown as an IWException.
            if (sqlType == Types.ARRAY || sqlType == Types.STRUCT || sqlType == Types.JAVA_OBJECT) {
                hiveType = toComplexHiveType(colName, column);
            }else{
                if (isMasked) {
                    LOGGER.info("Assigning hive type to a masked column " + colName + " as string");
                    // A masked column is passed to toHiveType as VARCHAR, but it keeps its target
                    // precision and scale.
                    hiveType = toHiveType(Types.VARCHAR, colName, precision, scale);
                } else {
                    hiveType = toHiveType(sqlType, colName, precision, scale);
                }
            }
        } catch (Throwable ex) {
            LOGGER.error("Error while creating hive schema. Column column " + colName + " failed.");
            throw new IWException(ex);
        }
        return hiveType;
    }

    public TypeInfo toComplexHiveType(String cleanedCol,Column column) {
        Datatype dataType = Utils.toDatatype(column);
        return Utils.toTypeInfo(dataType, this);
    }

    public Object toHiveObj(BytesWritable byteRow, SettableStructObjectInspector ouputOip,
                            Map<Integer, Integer> ouputToInputPositionMap, BinarySortableSerDe binarySortableSerde)
            throws ClassNotFoundException, IOException, SerDeException {
        // The decompressed bytes are written back into the caller's BytesWritable, so after this
        // call byteRow holds the uncompressed row and not the original input.
        byte[] bytes = decompress(byteRow.copyBytes());
        byteRow.set(bytes, 0, bytes.length);
        return toHiveObjFromDecompressed(byteRow, ouputOip, binarySortableSerde, ouputToInputPositionMap);
    }

    public Object toHiveObjFromDecompressed(BytesWritable byteRow, SettableStructObjectInspector oip,
                                            BinarySortableSerDe binarySortableSerde ,
                                            Map<Integer, Integer> ouputToInputPositionMap) throws SerDeException {
        // The field values are copied out before the deserialized list is nulled, so the struct
        // built below owns the only references to them.
        List<Object> objectList = (ArrayList) binarySortableSerde.deserialize(byteRow);
        Object[] copy = objectList.toArray();
        for (int i = 0; i < copy.length; i++) {
            objectList.set(i, null);
        }
        // A non-empty position map reorders the fields, using oip as both the output and the input
        // inspector. Without one, values are placed by position.
        if (ouputToInputPositionMap != null && !ouputToInputPositionMap.isEmpty()) {
            return FormatUtils.getInMemObj( ouputToInputPositionMap, oip, oip, copy);
        }
        return FormatUtils.getInMemObj(oip, copy);
    }

    /**
     * Detects the storage format by trying readers in turn. If OrcUtils.hasData on the path
     * completes without throwing, the result is ORC, whatever boolean it returns. Otherwise a
     * Parquet reader's hasData is invoked through reflection, and if that succeeds the result is
     * PARQUET. A failure on the Parquet side is wrapped in an IWException, and the ORC exception
     * is dropped.
     */
    public static SerializationFormat getFormat(String path){
        FileSystem fs = IngestionFileSystemUtil.getFileSystem(path);
        try{
            new OrcUtils().hasData(new Path(path), fs);
            return SerializationFormat.ORC;
        }catch (Exception ex){
            try{
                // Load the Parquet implementation by reflection, chosen by platform version
                if (IWConstants.HDP3_SUPPORT_ENABLED || Hdp3WritableUtils.isNewParquetSupported()) {
                    // The class is looked up by name and needs a public no-argument constructor
                    // for newInstance. Exceptions thrown inside hasData reach the catch wrapped in
                    // an InvocationTargetException.
                    Class<?> clazz = Class.forName("milerix.tools.format.ParquetUtilsHdp3");
                    Method hasDataMethod = clazz.getDeclaredMethod("hasData", new Class[]{Path.class, FileSystem.class});
                    hasDataMethod.invoke(clazz.newInstance(), new Path(path), fs);
                } else {
                    Class<?> clazz = Class.forName("milerix.tools.format.ParquetUtils");
                    Method hasDataMethod = clazz.getDeclaredMethod("hasData", new Class[]{Path.class, FileSystem.class});
                    hasDataMethod.invoke(clazz.newInstance(), new Path(path), fs);
                }
            }catch (Exception ex2){
                throw new IWException(ex2);
            }
            return SerializationFormat.PARQUET;
        }
    }
}
