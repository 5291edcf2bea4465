/*
 * Converts each ORC row of a byte range into an Avro GenericRecord key with a NullWritable value.
 * The constructor opens the ORC row reader and settles the Avro schema, either parsed from
 * configuration or derived through toSchema. nextKeyValue then pulls each row and converts it
 * recursively with toAvro against that schema. The row object and the AvroKey are reused across
 * calls, so each new record replaces the key's datum.
 */
package milerix.tools.orc;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import milerix.tools.format.Hdp3WritableUtils;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.mapred.AvroKey;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.ql.io.orc.Reader;
import org.apache.hadoop.hive.serde2.objectinspector.ListObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.MapObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

/**
 * Reads the ORC rows of one split as Avro records. The Avro schema is the one held under
 * avroSchemaConfKey, or else one built from the ORC schema with every field nullable. Dates and
 * timestamps become strings in the ORCAvroInputFormat formats.
 */
public class ORCAvroKeyRecordReader extends RecordReader<AvroKey<GenericRecord>, NullWritable> {

    private final org.apache.hadoop.hive.ql.io.orc.RecordReader rows;
    private final StructObjectInspector oip;
    private final Schema schema;
    private final SimpleDateFormat dateFormat;
    private final SimpleDateFormat dateTimeFormat;
    private final AvroKey<GenericRecord> key = new AvroKey<>();
    /**
     * Row object handed back to rows.next so the ORC reader can refill it instead of allocating;
     * it is null before the first row.
     */
    private Object row;
    /**
     * Counter that gives each generated record schema its own name, since named types within one
     * Avro schema must differ.
     */
    private int recordSchemaCount;

    public ORCAvroKeyRecordReader(Reader orcReader, Configuration conf, String avroSchemaConfKey, long start, long length)
            throws IOException {
        // Reads only the stripes inside start..start+length; the null include array asks for every
        // column.
        this.rows = orcReader.rows(start, length, null);
        this.oip = (StructObjectInspector) orcReader.getObjectInspector();
        // With no key, or no value under it, the schema falls back to one derived from the ORC
        // inspector.
        String avroSchema = avroSchemaConfKey == null ? null : conf.get(avroSchemaConfKey);
        this.schema = avroSchema != null ? new Schema.Parser().parse(avroSchema) : toSchema(oip);
        // Both format keys must be set in conf, since SimpleDateFormat rejects a null pattern.
        this.dateFormat = new SimpleDateFormat(conf.get(ORCAvroInputFormat.ORC_DATE_FORMAT_KEY));
        this.dateTimeFormat = new SimpleDateFormat(conf.get(ORCAvroInputFormat.ORC_DATE_TIME_FORMAT_KEY));
    }

    /**
     * Maps an ORC inspector tree to Avro, wrapping every result in a [null, type] union so any
     * value may be null.
     */
    private Schema toSchema(ObjectInspector oi) {
        Schema s;
        switch (oi.getCategory()) {
            case STRUCT:
                List<Schema.Field> fields = new ArrayList<>();
                for (StructField f : ((StructObjectInspector) oi).getAllStructFieldRefs()) {
                    fields.add(new Schema.Field(f.getFieldName(), toSchema(f.getFieldObjectInspector()), null, Schema.Field.NULL_DEFAULT_VALUE));
                }
                // Nested structs are named first because their fields are built before the counter
                // moves: a struct holding one struct field gives the inner record0 and the outer
                // record1.
                s = Schema.createRecord("record" + recordSchemaCount++, null, "milerix.orc", false, fields);
                break;
            case LIST:
                s = Schema.createArray(toSchema(((ListObjectInspector) oi).getListElementObjectInspector()));
                break;
            case MAP:
                // Avro map keys are always strings, so only the value inspector is used; toAvro
                // turns each key into a string.
                s = Schema.createMap(toSchema(((MapObjectInspector) oi).getMapValueObjectInspector()));
                break;
            case PRIMITIVE:
                switch (((PrimitiveObjectInspector) oi).getPrimitiveCategory()) {
                    case BOOLEAN: s = Schema.create(Schema.Type.BOOLEAN); break;
                    case BYTE: case SHORT: case INT: s = Schema.create(Schema.Type.INT); break;
                    case LONG: s = Schema.create(Schema.Type.LONG); break;
                    case FLOAT: s = Schema.create(Schema.Type.FLOAT); break;
                    case DOUBLE: s = Schema.create(Schema.Type.DOUBLE); break;
                    case BINARY: s = Schema.create(Schema.Type.BYTES); break;
                    // Other primitives, among them date, timestamp, decimal and string, become
                    // STRING, which toAvro fills with formatted or toString text.
                    default: s = Schema.create(Schema.Type.STRING);
                }
                break;
            default:
                s = Schema.create(Schema.Type.STRING);
        }
        return Schema.createUnion(Schema.create(Schema.Type.NULL), s);
    }

    /**
     * Converts one ORC value to its Avro form by following the inspector's category; the schema
     * supplies record layout and element and value types. A null value is returned as null
     * whatever the schema.
     */
    private Object toAvro(Object data, ObjectInspector oi, Schema s) {
        if (data == null) {
            return null;
        }
        // Picks the first non-null branch of a union, which for the [null, X] unions of toSchema
        // is X.
        if (s.getType() == Schema.Type.UNION) {
            for (Schema branch : s.getTypes()) {
                if (branch.getType() != Schema.Type.NULL) {
                    s = branch;
                    break;
                }
            }
        }
        switch (oi.getCategory()) {
            case STRUCT:
                StructObjectInspector soi = (StructObjectInspector) oi;
                GenericRecord rec = new GenericData.Record(s);
                for (StructField f : soi.getAllStructFieldRefs()) {
                    // Fields are matched by name: ORC fields missing from the Avro schema are
                    // dropped, and Avro fields with no ORC counterpart stay unset.
                    Schema.Field field = s.getField(f.getFieldName());
                    if (field != null) {
                        rec.put(field.pos(), toAvro(soi.getStructFieldData(data, f), f.getFieldObjectInspector(), field.schema()));
                    }
                }
                return rec;
            case LIST:
                ListObjectInspector loi = (ListObjectInspector) oi;
                List<Object> list = new ArrayList<>();
                for (Object o : loi.getList(data)) {
                    list.add(toAvro(o, loi.getListElementObjectInspector(), s.getElementType()));
                }
                return list;
            case MAP:
                MapObjectInspector moi = (MapObjectInspector) oi;
                Map<String, Object> map = new HashMap<>();
                for (Map.Entry<?, ?> e : moi.getMap(data).entrySet()) {
                    // Map keys come from a primitive inspector and go through String.valueOf, so a
                    // key 7 becomes "7".
                    map.put(String.valueOf(((PrimitiveObjectInspector) moi.getMapKeyObjectInspector()).getPrimitiveJavaObject(e.getKey())),
                            toAvro(e.getValue(), moi.getMapValueObjectInspector(), s.getValueType()));
                }
                return map;
            case PRIMITIVE:
                PrimitiveObjectInspector poi = (PrimitiveObjectInspector) oi;
                switch (poi.getPrimitiveCategory()) {
                    case DATE:
                        // The long from Hdp3WritableUtils is used as epoch milliseconds by
                        // java.util.Date and formatted with the configured date pattern.
                        return dateFormat.format(new java.util.Date(Hdp3WritableUtils.getLongFromDWV2(poi.getPrimitiveWritableObject(data))));
                    case TIMESTAMP:
                        return dateTimeFormat.format(new java.util.Date(Hdp3WritableUtils.getLongFromTWV2(poi.getPrimitiveWritableObject(data))));
                    case BYTE: case SHORT:
                        // Widened to Integer to match the INT schema that toSchema gives BYTE and
                        // SHORT.
                        return ((Number) poi.getPrimitiveJavaObject(data)).intValue();
                    case BINARY:
                        // Avro's generic form for bytes is a ByteBuffer, so the array is wrapped
                        // rather than copied.
                        return ByteBuffer.wrap((byte[]) poi.getPrimitiveJavaObject(data));
                    case BOOLEAN: case INT: case LONG: case FLOAT: case DOUBLE:
                        return poi.getPrimitiveJavaObject(data);
                    default:
                        return poi.getPrimitiveJavaObject(data).toString();
                }
            default:
                return data.toString();
        }
    }

    /**
     * Nothing to do here: the constructor already opened the rows and built the schema.
     */
    @Override
    public void initialize(InputSplit split, TaskAttemptContext context) {
    }

    @Override
    public boolean nextKeyValue() throws IOException {
        if (!rows.hasNext()) {
            return false;
        }
        row = rows.next(row);
        // A fresh GenericRecord is built per row, so refilling row on the next read does not alter
        // the record already handed out.
        key.datum((GenericRecord) toAvro(row, oip, schema));
        return true;
    }

    @Override
    public AvroKey<GenericRecord> getCurrentKey() {
        return key;
    }

    @Override
    public NullWritable getCurrentValue() {
        return NullWritable.get();
    }

    @Override
    public float getProgress() throws IOException {
        return rows.getProgress();
    }

    @Override
    public void close() throws IOException {
        rows.close();
    }
}
