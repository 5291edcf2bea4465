/*
 * Reads, builds and converts Avro schemas for an ingestion pipeline. It reads a schema from the
 * first usable file in an HDFS location, either an Avro container or a Parquet file. It builds
 * nested record schemas from a join tree held in Mongo BasicDBObjects and writes each one to a
 * .avsc file. It also maps between java.sql.Types codes, Avro types, Hive type names and ORC
 * TypeInfo. Most generated fields are nullable unions with no default and carry a "sqlType"
 * property: a java.sql.Types code stored as a string, which getSqlTypeMap later reads back as an
 * int. All methods are static; the only shared state is the logger and javaToAvroMap, which is
 * filled once in the static block.
 */
package milerix.tools.avro;

import com.google.common.base.Throwables;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.model.conversion;
import milerix.tools.utils.IWUtil;
import milerix.tools.utils.IngestionFileSystemUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Type;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.file.DataFileReader;
import org.apache.avro.file.SeekableInput;
import org.apache.avro.generic.GenericArray;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumReader;
import org.apache.avro.mapred.FsInput;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;

import org.apache.parquet.avro.AvroParquetReader;

/**
 * Holds only static helpers and keeps no instance state.
 */
public class AvroUtils {
    final private static org.apache.log4j.Logger LOGGER = org.apache.log4j.Logger.getLogger(AvroUtils.class);
    /**
     * Keys are lower-case because javaToAvro lower-cases its argument before the lookup, so
     * "Integer" finds "integer" and gives INT; a name that is not a key gives null, which
     * addColumns turns into an IWException.
     */
    private static Map<String, Type> javaToAvroMap = new HashMap<>();
    static {
        javaToAvroMap.put("integer", Type.INT);
        javaToAvroMap.put("float", Type.FLOAT);
        javaToAvroMap.put("double", Type.DOUBLE);
        javaToAvroMap.put("long", Type.LONG);
        javaToAvroMap.put("string", Type.STRING);
        javaToAvroMap.put("boolean", Type.BOOLEAN);
        javaToAvroMap.put("byte[]", Type.BYTES);
    }

    /**
     * Copies every field of schema into a new record named "partitionColAdded" in a fixed
     * namespace, then appends fieldName as a nullable string field. The input's own record name
     * and namespace are not kept. Each input field must be a union, because constructSchema reads
     * its members through getTypes, and must carry a "sqlType" property, because getProp gives
     * null for an absent property and toString on null throws NullPointerException.
     */
    public static Schema appendSchema(Schema schema, String fieldName, Type avroType) {
        SchemaBuilder.RecordBuilder recBuilder = SchemaBuilder.record("partitionColAdded").namespace("milerix.avro.schema");
        SchemaBuilder.FieldAssembler fa = recBuilder.fields();
        List<Schema.Field> fields = schema.getFields();
        for (Schema.Field field : fields) {
            // Only the union members and sqlType are carried over; other properties such as scale
            // or precision are not copied to the new field.
            constructSchema(field.name(),field.schema().getTypes(),field.getProp("sqlType").toString(),fa);
        }
        List<Schema> fld = new ArrayList<>();
        fld.add(Schema.create(avroType));
        if(avroType.equals(Type.STRING)) {
            // java.sql.Types.LONGNVARCHAR is stored as the new column's sqlType.
            constructSchema(fieldName,fld,String.valueOf(Types.LONGNVARCHAR),fa);
        }
        else{
            // Any avroType other than STRING ends here, and the partly filled builder is
            // discarded.
            throw new IWException("Oracle log miner we are adding only two types of fields");
        }
        // endRecord returns the finished Schema; the cast is needed because the raw FieldAssembler
        // type returns Object.
        return (Schema) fa.endRecord();
    }

    /**
     * Adds one field to fa for each non-null member of avroTypes, so a usual ["null", X] union
     * yields one field named name of type nullable X with the given sqlType. Members that are not
     * one of the seven primitive types add no field.
     */
    public static void constructSchema(String name,List<Schema> avroTypes,String sqlType,SchemaBuilder.FieldAssembler fa) {
        for (Schema schema : avroTypes) {
            Type avroType = schema.getType();
            // NULL members are skipped because nullable() already puts null into the union it
            // builds.
            if (!avroType.equals(Type.NULL)) {
                if (avroType.equals(Type.INT)) {
                    ((SchemaBuilder.FieldBuilder) fa.name(name).prop("sqlType", sqlType)).type().nullable().intType().noDefault();
                } else if (avroType.equals(Type.FLOAT)) {
                    ((SchemaBuilder.FieldBuilder) fa.name(name).prop("sqlType", sqlType)).type().nullable().floatType().noDefault();
                } else if (avroType.equals(Type.LONG)) {
                    ((SchemaBuilder.FieldBuilder) fa.name(name).prop("sqlType", sqlType)).type().nullable().longType().noDefault();
                } else if (avroType.equals(Type.STRING)) {
                    ((SchemaBuilder.FieldBuilder) fa.name(name).prop("sqlType", sqlType)).type().nullable().stringType().noDefault();
                } else if (avroType.equals(Type.DOUBLE)) {
                    ((SchemaBuilder.FieldBuilder) fa.name(name).prop("sqlType", sqlType)).type().nullable().doubleType().noDefault();
                } else if (avroType.equals(Type.BYTES)) {
                    ((SchemaBuilder.FieldBuilder) fa.name(name).prop("sqlType", sqlType)).type().nullable().bytesType().noDefault();
                } else if (avroType.equals(Type.BOOLEAN)) {
                    ((SchemaBuilder.FieldBuilder) fa.name(name).prop("sqlType", sqlType)).type().nullable().booleanType().noDefault();
                }
            }
        }
    }

    /**
     * Lists hdfsDir and takes the first entry whose name does not start with "_", as Hadoop marker
     * files such as _SUCCESS do, then reads only the header of that entry as an Avro container to
     * get its writer schema. The directory must hold at least one such entry.
     */
    public static Schema getSchema(String hdfsDir) throws IOException {
        FileSystem fs = IngestionFileSystemUtil.getFileSystem(hdfsDir);
        FileStatus[] tables = null;
        Path path = null;
        tables = fs.listStatus(new Path(hdfsDir));
        for (FileStatus fileStatus : tables) {
            if (!fileStatus.getPath().getName().startsWith("_")) {
                path = fileStatus.getPath();
                break;
            }
        }
        // The FsInput is closed in the finally block, so it is released even when opening the
        // DataFileReader or reading its schema throws.
        SeekableInput input = new FsInput(path, IngestionFileSystemUtil.getConf());
        DatumReader<GenericRecord> datumReader = new GenericDatumReader<GenericRecord>();
        try {
            DataFileReader<GenericRecord> dataFileReader = new DataFileReader<GenericRecord>(input, datumReader);
            Schema avsc = dataFileReader.getSchema();
            dataFileReader.close();
            return avsc;
        } finally {
            input.close();
        }
    }
    /**
     * Unlike the String overload, the file system comes from FileSystem.get(conf), the default one
     * in conf, and loc may be either a single file or a directory. A directory is handled like the
     * other overload: its first entry not starting with "_" is used.
     */
    public static Schema getSchema(Path loc, Configuration conf) throws IOException {
        FileSystem fs = FileSystem.get(conf);
        FileStatus[] tables = null;
        Path path = null;
        if(fs.isDirectory(loc)) {
            tables = fs.listStatus(loc);
            for (FileStatus fileStatus : tables) {
                if (!fileStatus.getPath().getName().startsWith("_")) {
                    path = fileStatus.getPath();
                    break;
                }
            }
        } else {
            path = loc;
        }
        SeekableInput input = new FsInput(path, conf);
        DatumReader<GenericRecord> datumReader = new GenericDatumReader<GenericRecord>();
        DataFileReader<GenericRecord> dataFileReader = new DataFileReader<GenericRecord>(input, datumReader);
        Schema avsc = dataFileReader.getSchema();
        dataFileReader.close();
        input.close();
        return avsc;
    }

    /**
     * With hasPartitions, the first subdirectory found is handed to getSchema(String), which reads
     * that directory's first entry not starting with "_" as an Avro container. Without partitions,
     * it takes the first plain file whose lower-cased name contains "parquet" and returns the
     * schema of that file's first record. Any exception is printed and null is returned.
     */
    public static Schema getSchemaFromParquet(String hdfsDir, boolean hasPartitions) {
        Schema retSchema = null;
        try {
            FileSystem fs = IngestionFileSystemUtil.getFileSystem(hdfsDir);
            FileStatus[] tableFiles = null;
            Path path = null;
            tableFiles = fs.listStatus(new Path(hdfsDir));
            for (FileStatus fileStatus : tableFiles) {
                if (hasPartitions) {
                    // The first directory in listing order decides the result; later directories
                    // are never looked at.
                    if (fileStatus.isDirectory())
                        return getSchema(fileStatus.getPath().toString());
                } else {
                    // The match ignores case, so both "part-0.PARQUET" and "part-0.snappy.parquet"
                    // qualify; directories are skipped even if their names match.
                    if (!fileStatus.isDirectory() && fileStatus.getPath().getName().toLowerCase().contains("parquet")) {
                        path = fileStatus.getPath();
                        break;
                    }
                }
            }
            AvroParquetReader<GenericRecord> reader = new AvroParquetReader(path);
            GenericRecord result;
            // The schema comes from the first record rather than from the file footer, so a
            // Parquet file with no rows gives null.
            if ((result = reader.read()) != null) {
                retSchema = result.getSchema();
            }
            reader.close();
            return retSchema;
        }catch (Exception e){
            // Callers must be ready for null, because failures are reported only on standard
            // output.
            System.out.println("Exception while getting schema "+Throwables.getStackTraceAsString(e));
        }
        return  retSchema;
    }

    /**
     * A new Schema.Parser is made for each entry because a parser refuses to define a named type
     * twice, and different entries may hold records with the same full name. This is the inverse
     * of toStringValueMap.
     */
    public static Map<String, Schema> toSchemaMap(Map<String, String> schemaStrMap) {
        Map<String, Schema> map = new HashMap<>();
        for (Map.Entry<String, String> entry : schemaStrMap.entrySet()) {
            map.put(entry.getKey(), new Schema.Parser().parse(entry.getValue().toString()));
        }
        return map;
    }

    /**
     * Schema.toString gives compact JSON, which toSchemaMap can parse back into equal schemas, for
     * example to pass schemas along as plain strings.
     */
    public static Map<String, String> toStringValueMap(Map<String, Schema> schemaMap) {
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, Schema> entry : schemaMap.entrySet()) {
            map.put(entry.getKey(), entry.getValue().toString());
        }
        return map;
    }

    /**
     * Counts the node itself plus all descendants reached through "children". A leaf gives 1; a
     * root with two children, one of which has one child, gives 1 + 1 + (1 + 1) = 4.
     */
    public static int getNumNodes(BasicDBObject tree) {
        int numNodes = 1;
        if (tree.containsField("children")) {
            BasicDBList children = (BasicDBList) tree.get("children");
            ListIterator c = children.listIterator();
            while (c.hasNext()) {
                BasicDBObject child = (BasicDBObject) c.next();
                numNodes += getNumNodes(child);
            }
        }
        return numNodes;
    }


    /**
     * Builds the record schema of the root node and, through _generateAvro, of every node below
     * it. Each schema is written to avscFolder/<modified_name>.avsc, and a map from modified_name
     * to schema is returned. The root's schema is also in that map, so the direct return value of
     * _generateAvro is not needed here.
     */
    public static Map<String, Schema> generateDefn(BasicDBObject tree, String dmNameSpace, String avscFolder, boolean isCompositeJoin) throws IOException {
        Map<String, Schema> rets = new HashMap<>();
        Map<String, Schema> schemaMap = new HashMap<>();
        List<org.apache.avro.Schema.Field> all_fields = new ArrayList<>();
        String modifiedName = (String) tree.get("modified_name");
        // dmNameSpace "dm1" with modified_name "orders" gives "milerix.join.avro.dm1.orders".
        String namespace = "milerix.join.avro." + dmNameSpace + "." + modifiedName;
        SchemaBuilder.RecordBuilder recBuilder = SchemaBuilder.record(modifiedName).namespace(namespace);
        // Holds the record names already built in this run, so that a name met again in another
        // branch is read back from its .avsc file instead of being rebuilt.
        Set<String> schemas = new HashSet<>();
        Schema defn = _generateAvro(tree, dmNameSpace, avscFolder, recBuilder, schemas, schemaMap, isCompositeJoin);
        return schemaMap;
    }

    /**
     * Adds the node's columns, then the optional IW_UNIQUE_ID field, then handles each child
     * depth-first before this node's record is ended. Every child schema is therefore complete and
     * written to disk before the parent uses it. A child record's name equals its modified_name,
     * so the names added to schemas match the check made on later children.
     */
    private static Schema _generateAvro(BasicDBObject tree, String dmNameSpace, String avscFolder,
                                        SchemaBuilder.RecordBuilder recBuilder, Set<String> schemas, Map<String, Schema> schemaMap, boolean isCompositeJoin) throws IOException {
        String modName = (String) tree.get("modified_name");
        SchemaBuilder.FieldAssembler fa = recBuilder.fields();
        addColumns(tree, fa);
        // For composite joins each record gets a trailing long IW_UNIQUE_ID field, and child
        // records are not nested into the parent (see below), so every schema stays flat.
        if (isCompositeJoin) {
            // java.sql.Types.BIGINT matches the long type of this field.
            SchemaBuilder.FieldBuilder fb = ((SchemaBuilder.FieldBuilder) fa.name("IW_UNIQUE_ID").prop("sqlType", String.valueOf(Types.BIGINT)));
            fb.type().nullable().longType().noDefault();
        }

        if (tree.containsField("children")) {
            BasicDBList children = (BasicDBList) tree.get("children");
            ListIterator c = children.listIterator();
            while (c.hasNext()) {
                BasicDBObject child = (BasicDBObject) c.next();
                String modifiedName = (String) child.get("modified_name");
                String namespace = "milerix.join.avro." + dmNameSpace + "." + modifiedName;
                SchemaBuilder.RecordBuilder childRecBuilder = SchemaBuilder.record(modifiedName).namespace(namespace);
                Schema schema;
                // When a name repeats, the schema written for its first occurrence is reused, and
                // the columns of the later node with that name are not read.
                if (!schemas.contains(modifiedName)) {
                    schema = _generateAvro(child, dmNameSpace, avscFolder, childRecBuilder, schemas, schemaMap, isCompositeJoin);
                } else {
                    // already generated: reuse the .avsc written earlier
                    schema = new Schema.Parser().parse(new File(avscFolder + "/" + modifiedName + ".avsc"));
                }
                if (!(isCompositeJoin)) {
                    // Without a composite join, the parent gets a field named after the child
                    // whose value is an array of the child's records; for example, node "orders"
                    // with child "items" gains a field items of type array of the "items" record.
                    SchemaBuilder.ArrayDefault ad = (SchemaBuilder.ArrayDefault) fa.name(modifiedName).type().array().items().type(schema);
                    ad.noDefault();
                }
            }
        }

        Schema sc = (Schema) fa.endRecord();
        // The file receives pretty-printed JSON; the name is recorded as built before the write.
        String scString = sc.toString(true);
        schemas.add(sc.getName());
        String fileLoc;
        try {
            fileLoc = avscFolder + "/" + modName + ".avsc";
            System.out.println("Saving " + fileLoc);
            // Files.write replaces any existing file. A failed write is printed and rethrown, so
            // generation stops before a later repeat of this name could read the file.
            Files.write(Paths.get(fileLoc), scString.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        // The key is the same modified_name as modName, so a repeated name simply maps again to
        // the schema that was last built for it.
        schemaMap.put(tree.getString("modified_name"), sc);
        return sc;
    }



    /**
     * Works like constructSchema, but reads sqlType from field itself and requires its schema to
     * be a union; only sqlType is copied, and other field properties are dropped.
     */
    public static void addField(String name, Schema.Field field, SchemaBuilder.FieldAssembler fa) {
        String sqlType = field.getProp("sqlType").toString();
        for (Schema schema : field.schema().getTypes()) {
            Type avroType = schema.getType();
            if (!avroType.equals(Type.NULL)) {
                if (avroType.equals(Type.INT)) {
                    ((SchemaBuilder.FieldBuilder) fa.name(name).prop("sqlType", sqlType)).type().nullable().intType().noDefault();
                } else if (avroType.equals(Type.FLOAT)) {
                    ((SchemaBuilder.FieldBuilder) fa.name(name).prop("sqlType", sqlType)).type().nullable().floatType().noDefault();
                } else if (avroType.equals(Type.LONG)) {
                    ((SchemaBuilder.FieldBuilder) fa.name(name).prop("sqlType", sqlType)).type().nullable().longType().noDefault();
                } else if (avroType.equals(Type.STRING)) {
                    ((SchemaBuilder.FieldBuilder) fa.name(name).prop("sqlType", sqlType)).type().nullable().stringType().noDefault();
                } else if (avroType.equals(Type.DOUBLE)) {
                    ((SchemaBuilder.FieldBuilder) fa.name(name).prop("sqlType", sqlType)).type().nullable().doubleType().noDefault();
                } else if (avroType.equals(Type.BYTES)) {
                    ((SchemaBuilder.FieldBuilder) fa.name(name).prop("sqlType", sqlType)).type().nullable().bytesType().noDefault();
                } else if (avroType.equals(Type.BOOLEAN)) {
                    ((SchemaBuilder.FieldBuilder) fa.name(name).prop("sqlType", sqlType)).type().nullable().booleanType().noDefault();
                }
            }
        }
    }

    /**
     * For each entry in "this_table_columns", picks the Avro type from javaType through
     * javaToAvro, or, when javaType is absent, from the conversion's MySQL-to-Avro name
     * upper-cased into Type.valueOf. Missing or empty sqlType defaults to the matching
     * java.sql.Types code, and scale and precision default to "0". For example {name:"id",
     * javaType:"Long"} yields a nullable long field with sqlType "-5" (Types.BIGINT), scale "0"
     * and precision "0".
     */
    private static void addColumns(BasicDBObject tree, SchemaBuilder.FieldAssembler fa) {
        conversion mySQLToAvroConv = new conversion(conversion.TypeMapping.MySQL2Avro);
        if (tree.containsField("this_table_columns")) {
            BasicDBList cols = (BasicDBList) tree.get("this_table_columns");
            ListIterator col = cols.listIterator();

            while (col.hasNext()) {
                BasicDBObject c = (BasicDBObject) col.next();
                String col_name = c.getString("name");
                String type = c.getString("type");
                String javaType = c.getString("javaType");
                String sqlType = c.getString("sqlType");
                String scale = c.getString("scale");
                String precision = c.getString("precision");
                Schema.Type avroType = null;
                if (javaType != null) {
                    avroType = AvroUtils.javaToAvro(javaType);
                } else {
                    // Type.valueOf throws IllegalArgumentException instead of returning null, so
                    // the null check below is reached only with null from the javaType lookup.
                    avroType = Type.valueOf(mySQLToAvroConv.get(type).toUpperCase());
                }
                if (avroType == null) {
                    throw new IWException("DataType " + type + " is not supported for Avro");
                }
                // Avro types outside these seven cases fall through the switch, and the column
                // gets no field.
                switch (avroType) {
                    case STRING:
                        if (sqlType == null || sqlType.isEmpty()) sqlType = String.valueOf(Types.VARCHAR);
                        if (scale == null || scale.isEmpty()) scale = String.valueOf(0);
                        if (precision == null || precision.isEmpty()) precision = String.valueOf(0);
                        ((SchemaBuilder.FieldBuilder) fa.name(col_name).prop("sqlType", sqlType).prop("scale",scale).prop("precision", precision)).type().nullable().stringType().noDefault();
                        break;
                    case INT:
                        if (sqlType == null || sqlType.isEmpty()) sqlType = String.valueOf(Types.INTEGER);
                        if (scale == null || scale.isEmpty()) scale = String.valueOf(0);
                        if (precision == null || precision.isEmpty()) precision = String.valueOf(0);
                        ((SchemaBuilder.FieldBuilder) fa.name(col_name).prop("sqlType", sqlType).prop("scale",scale).prop("precision", precision)).type().nullable().intType().noDefault();
                        break;
                    case FLOAT:
                        if (sqlType == null || sqlType.isEmpty()) sqlType = String.valueOf(Types.FLOAT);
                        if (scale == null || scale.isEmpty()) scale = String.valueOf(0);
                        if (precision == null || precision.isEmpty()) precision = String.valueOf(0);
                        ((SchemaBuilder.FieldBuilder) fa.name(col_name).prop("sqlType", sqlType).prop("scale",scale).prop("precision", precision)).type().nullable().floatType().noDefault();
                        break;
                    case LONG:
                        if (sqlType == null || sqlType.isEmpty()) sqlType = String.valueOf(Types.BIGINT);
                        if (scale == null || scale.isEmpty()) scale = String.valueOf(0);
                        if (precision == null || precision.isEmpty()) precision = String.valueOf(0);
                        ((SchemaBuilder.FieldBuilder) fa.name(col_name).prop("sqlType", sqlType).prop("scale",scale).prop("precision", precision)).type().nullable().longType().noDefault();
                        break;
                    case DOUBLE:
                        if (sqlType == null || sqlType.isEmpty()) sqlType = String.valueOf(Types.DOUBLE);
                        if (scale == null || scale.isEmpty()) scale = String.valueOf(0);
                        if (precision == null || precision.isEmpty()) precision = String.valueOf(0);
                        ((SchemaBuilder.FieldBuilder) fa.name(col_name).prop("sqlType", sqlType).prop("scale",scale).prop("precision", precision)).type().nullable().doubleType().noDefault();
                        break;
                    case BYTES:
                        if (sqlType == null || sqlType.isEmpty()) sqlType = String.valueOf(Types.BINARY);
                        if (scale == null || scale.isEmpty()) scale = String.valueOf(0);
                        if (precision == null || precision.isEmpty()) precision = String.valueOf(0);
                        ((SchemaBuilder.FieldBuilder) fa.name(col_name).prop("sqlType", sqlType).prop("scale",scale).prop("precision", precision)).type().nullable().bytesType().noDefault();
                        break;
                    case BOOLEAN:
                        if (sqlType == null || sqlType.isEmpty()) sqlType = String.valueOf(Types.BOOLEAN);
                        if (scale == null || scale.isEmpty()) scale = String.valueOf(0);
                        if (precision == null || precision.isEmpty()) precision = String.valueOf(0);
                        ((SchemaBuilder.FieldBuilder) fa.name(col_name).prop("sqlType", sqlType).prop("scale",scale).prop("precision", precision)).type().nullable().booleanType().noDefault();
                        break;
                }
            }
        }
    }

    /**
     * The lookup ignores case and returns null for names not in the map; a null javaType throws
     * NullPointerException at toLowerCase.
     */
    public static Type javaToAvro(String javaType) {
        return javaToAvroMap.get(javaType.toLowerCase());
    }


    /**
     * Opens fileLoc as an Avro container, prints and returns the string form of its first record,
     * or returns "Something bad happened" when the file has no records. schema is only compared
     * with the file's writer schema for the printed message; the file is read with its own schema.
     * Both readers are closed in the finally block.
     */
    public static String printRecords(Schema schema, Path fileLoc, FileSystem fs) throws IOException {
        DatumReader<GenericRecord> datumReader = new GenericDatumReader<GenericRecord>();
        SeekableInput input = new FsInput(fileLoc, fs.getConf());
        DataFileReader<GenericRecord> dataFileReader = null;
        try {
            dataFileReader = new DataFileReader<GenericRecord>(input, datumReader);
            if (schema.equals(dataFileReader.getSchema())) System.out.println("Schema reading is perfect");
            GenericRecord record = null;
            if (dataFileReader.hasNext()) {
                // Passing a null reuse object makes the reader allocate a new record.
                record = dataFileReader.next(record);
                System.out.println(record);
                return (record.toString());
            }
            return (new String("Something bad happened"));
        } finally {
            if (dataFileReader != null) dataFileReader.close();
            input.close();
        }
    }

    /**
     * Returns the string form of the first record read from the Parquet file, or the fallback text
     * when the file has no rows. The reader is closed in the finally block on every path.
     */
    public static String printParquetAsAvro(Schema schema, Path fileLoc) throws IOException {
        AvroParquetReader<GenericRecord> reader = new AvroParquetReader(fileLoc);
        try {
            GenericRecord result = reader.read();
            if (result == null) return (new String("Something bad happened"));
            return (result.toString());
        } finally {
            reader.close();
        }
    }

    /**
     * Fills target, following the shape of target's schema, from source, which is read by field
     * name. Nested records are filled recursively. For array fields, only the one named childName
     * receives a one-element array holding the whole source record, and every other array field is
     * set to empty. Calling this once per child name places a source row into the matching slot of
     * a nested parent record.
     */
    public static void projectData(GenericRecord source, GenericRecord target, String childName) {
        for (Schema.Field fld : target.getSchema().getFields()) {
            if (fld.schema().getType() == Type.UNION) {
                Object obj = source.get(fld.name());
                // induce derives a schema from the runtime value; a GenericRecord yields its own
                // schema, so a record value is matched to the union branch with the same full
                // name. If no branch matches, the field stays unset.
                Schema sourceSchema = GenericData.get().induce(obj);
                if (sourceSchema.getType() == Type.RECORD) {
                    for (Schema type : fld.schema().getTypes()) {
                        if (type.getFullName().equals(sourceSchema.getFullName())) {
                            GenericRecord record = new GenericData.Record(type);
                            // The new record is stored before it is filled; the recursive call
                            // then fills it in place.
                            target.put(fld.name(), record);

                            projectData((GenericRecord) obj, record, childName);
                            break;
                        }
                    }
                } else {
                    target.put(fld.name(), source.get(fld.name()));
                }
            } else if (fld.schema().getType() == Type.RECORD) {
                // An existing nested record in target is reused, so repeated calls merge into it
                // instead of replacing it.
                GenericRecord record = (GenericRecord) target.get(fld.name());
                if (record == null) {
                    record = new GenericData.Record(fld.schema());
                    target.put(fld.name(), record);
                }
                projectData((GenericRecord) source.get(fld.name()), record, childName);

            } else if (fld.schema().getType() == Type.ARRAY) {
                // For example, with array fields "items" and "notes" and childName "items", the
                // result is items = [source] and notes = [].
                if (fld.name().equals(childName)) {
                    GenericArray array = new GenericData.Array(1, fld.schema());
                    array.add(source);
                    target.put(fld.name(), array);
                } else {
                    GenericArray array = new GenericData.Array(0, fld.schema());
                    target.put(fld.name(), array);
                }
            } else {
                target.put(fld.name(), source.get(fld.name()));
            }
        }
    }

    /**
     * Returns the Hive type of the first primitive member of the field's union, which must be a
     * union because getTypes is called. For example ["null","long"] gives "bigint", and bytes
     * gives "string". A union with no primitive member throws IWException.
     */
    public static String getHiveType(Schema.Field f) {
        for (Schema fs : f.schema().getTypes()) {
            switch (fs.getType()) {
                case BOOLEAN:
                    return ("boolean");
                case BYTES:
                    return ("string");
                case DOUBLE:
                    return ("double");
                case FLOAT:
                    return ("float");
                case INT:
                    return ("int");
                case LONG:
                    return ("bigint");
                case STRING:
                    return ("string");
            }
        }
        throw new IWException("Unsupported type " + f.schema().toString() + ", " + f.schema().getType().getName());
    }

    public static boolean isUnion(Schema schema) {
        return (schema.getType().equals(Schema.Type.UNION));
    }

    /**
     * These are the seven primitive types used across this class; NULL, ENUM and FIXED count as
     * not primitive.
     */
    public static boolean isPrimitive(Schema reqSchema) {
        return (reqSchema.getType().equals(Schema.Type.STRING)
                || reqSchema.getType().equals(Schema.Type.LONG)
                || reqSchema.getType().equals(Schema.Type.INT)
                || reqSchema.getType().equals(Schema.Type.FLOAT)
                || reqSchema.getType().equals(Schema.Type.DOUBLE)
                || reqSchema.getType().equals(Schema.Type.BOOLEAN)
                || reqSchema.getType().equals(Schema.Type.BYTES));
    }

    /**
     * Returns true when every non-null member of a union is primitive. A union with only a null
     * member also returns true, and a non-union returns false.
     */
    public static boolean isUnionWithPrimitives(Schema schema) {
        if (isUnion(schema)) {
            for (Schema type : schema.getTypes()) {
                if (!isNull(type)) {
                    if (!isPrimitive(type)) return false;
                }
            }
            return true;
        }
        return false;
    }

    private static boolean isNull(Schema schema) {
        return (schema.getType().equals(Schema.Type.NULL));
    }

    /**
     * Mirror of isUnionWithPrimitives: true only when no non-null member is primitive. A mixed
     * union such as ["string", record] is false for both checks, and a union with only null is
     * true for both.
     */
    public static boolean isUnionWithNonPrimitives(Schema schema) {
        if (isUnion(schema)) {
            for (Schema type : schema.getTypes()) {
                if (!isNull(type)) {
                    if (isPrimitive(type)) return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Builds a record with the same name and namespace whose field names are lower-cased, each
     * rebuilt through addField. Each field therefore becomes a nullable union that keeps only its
     * sqlType property.
     */
    public static Schema createLowerCaseSchema(Schema outSchema) {
        SchemaBuilder.RecordBuilder recBuilder = SchemaBuilder.record(outSchema.getName()).namespace(outSchema.getNamespace());
        SchemaBuilder.FieldAssembler fa = recBuilder.fields();
        for (Schema.Field field : outSchema.getFields()) {
            String name = field.name().toLowerCase();
            addField(name, field, fa);
        }
        return (Schema) fa.endRecord();
    }

    /**
     * Copies each value into a record of lowerCase by the lower-cased field name. lowerCase must
     * hold every such name, for example a schema made by createLowerCaseSchema from record's
     * schema.
     */
    public static GenericRecord convertToLower(GenericRecord record, Schema lowerCase) {
        GenericRecord rec = new GenericData.Record(lowerCase);
        Schema upperCase = record.getSchema();
        for (Schema.Field field : upperCase.getFields()) {
            rec.put(field.name().toLowerCase(), (record.get(field.name())));
        }
        return rec;
    }

    /**
     * Returns the zero-based index of the field whose name equals fkey exactly, or -1 when there
     * is none; for fields [id, name], "name" gives 1 and "Name" gives -1.
     */
    public static int getPosition(Schema schema, String fkey) {
        int i = 0;
        for (Schema.Field field : schema.getFields()) {
            if (field.name().equals(fkey)) return i;
            i++;
        }
        return -1;
    }

    /**
     * Builds an ORC struct TypeInfo: non-partition columns come first in schema order, followed by
     * the partition keys in the set's iteration order. Date and time columns take their type from
     * colTypes, such as "DATETIME" becoming timestamp. All other columns use the non-null branch
     * of their Avro union. dateTimeCols must not be null, because contains is called on it for
     * every column.
     */
    public static TypeInfo getOrcSchema(Schema schema, Set<String> dateTimeCols, Map<String, String> colTypes, Set<String> partitionKeys) {
        List<Schema.Field> fields = schema.getFields();
        List<TypeInfo> typeInfos = new ArrayList<TypeInfo>();
        List<String> names = new ArrayList<String>();
        for (Schema.Field field : fields) {
            String colName = field.name();
            // Partition keys are skipped here so that each one is listed only once, at the end.
            if (partitionKeys != null && partitionKeys.contains(colName)) continue;
            fillParallelLists(typeInfos, names, colName, colTypes, dateTimeCols, field);
        }
        // partition columns are appended last
        if (partitionKeys == null)
            ;
        else {
            // The order here comes from the set, so a LinkedHashSet keeps the partition keys in
            // insertion order.
            for (String colName : partitionKeys) {
                fillParallelLists(typeInfos, names, colName, colTypes, dateTimeCols, schema.getField(colName));
            }
        }
        return TypeInfoFactory.getStructTypeInfo(names, typeInfos);
    }

    /**
     * Appends exactly one entry to names and one to typeInfos, keeping both lists index-aligned as
     * getStructTypeInfo requires.
     */
    private static void fillParallelLists(List<TypeInfo> typeInfos, List<String> names, String colName, Map<String, String> colTypes, Set<String> dateTimeCols, Schema.Field field) {
        names.add(colName);
        if (dateTimeCols.contains(colName)) {
            typeInfos.add(avroToOrcTypeMap().get(colTypes.get(colName).toLowerCase()));
        } else {
            // Type.toString gives the upper-case enum name, which matches the map's keys; for
            // example ["null","long"] gives "LONG" and maps to bigint.
            typeInfos.add(avroToOrcTypeMap().get(getOtherTypeFromNullableType(field.schema()).getType().toString()));
        }
    }

    /**
     * Returns a non-union schema unchanged. For a union, it returns whichever of the first two
     * members is not NULL, so both ["null","int"] and ["int","null"] give int. Only the first two
     * members are examined, so a union whose first member is null needs at least two members.
     */
    public static Schema getOtherTypeFromNullableType(Schema schema) {
        if (!schema.getType().equals(Type.UNION))
            return schema;
        List<Schema> types = schema.getTypes();
        return types.get(0).getType().equals(Type.NULL) ? types.get(1) : types.get(0);
    }

    /**
     * A new unmodifiable map is built on each call. Avro types are keyed by their upper-case enum
     * names, and date and time entries by the lower-case names "datetime", "date" and "time",
     * where "time" maps to timestamp and bytes map to binary.
     */
    public static Map<String, TypeInfo> avroToOrcTypeMap() {
        Map<String, TypeInfo> theMap = new Hashtable<>();
        theMap.put(Type.STRING.name(), TypeInfoFactory.getPrimitiveTypeInfo("string"));
        theMap.put(Type.INT.name(), TypeInfoFactory.getPrimitiveTypeInfo("int"));
        theMap.put(Type.BOOLEAN.name(), TypeInfoFactory.getPrimitiveTypeInfo("boolean"));
        theMap.put(Type.LONG.name(), TypeInfoFactory.getPrimitiveTypeInfo("bigint"));
        theMap.put(Type.FLOAT.name(), TypeInfoFactory.getPrimitiveTypeInfo("float"));
        theMap.put(Type.DOUBLE.name(), TypeInfoFactory.getPrimitiveTypeInfo("double"));
        theMap.put(Type.NULL.name(), TypeInfoFactory.getPrimitiveTypeInfo("void"));
        theMap.put(Type.BYTES.name(), TypeInfoFactory.getPrimitiveTypeInfo("binary"));
        theMap.put("datetime", (TypeInfoFactory.getPrimitiveTypeInfo("timestamp")));
        theMap.put("date", (TypeInfoFactory.getPrimitiveTypeInfo("date")));
        theMap.put("time", (TypeInfoFactory.getPrimitiveTypeInfo("timestamp")));
        return Collections.unmodifiableMap(theMap);
    }

    /**
     * Returns the type of the first primitive member of the field's union, which must be a union;
     * for example ["null","string"] gives STRING. NULL and complex members are skipped, and a
     * union with no primitive member throws IWException.
     */
    public static Type getNonNullType(Schema.Field f) {
        for (Schema fs : f.schema().getTypes()) {
            switch (fs.getType()) {
                case BOOLEAN:
                case BYTES:
                case DOUBLE:
                case FLOAT:
                case INT:
                case LONG:
                case STRING:
                    return fs.getType();
            }
        }
        throw new IWException("Unsupported type " + f.schema().toString() + ", " + f.schema().getType().getName());
    }

    /**
     * Like getNonNullType but also accepts complex members: it returns the type of the first
     * member that is neither NULL nor ENUM, so ["null", record] gives RECORD.
     */
    public static Type getStrictNonNullType(Schema.Field f) {
        for (Schema fs : f.schema().getTypes()) {
            switch (fs.getType()) {
                case BOOLEAN:
                case BYTES:
                case DOUBLE:
                case FLOAT:
                case INT:
                case LONG:
                case STRING:
                case UNION:
                case RECORD:
                case MAP:
                case FIXED:
                case ARRAY:
                    return fs.getType();
            }
        }
        throw new IWException("Unsupported type " + f.schema().toString() + ", " + f.schema().getType().getName());
    }

    /**
     * Builds a record named "table" with one nullable field for each ORC column. Every field
     * inspector must be primitive, or the cast throws ClassCastException. SHORT widens to int,
     * BYTE maps to bytes, and DATE, TIMESTAMP and DECIMAL become strings. Categories not listed
     * add no field. These fields carry no sqlType property, so getSqlTypeMap rejects the resulting
     * schema.
     */
    public static Schema fromOrc(List<StructField> fields) {
        SchemaBuilder.RecordBuilder recBuilder = SchemaBuilder.record("table").namespace("io.milerix.orc.avro.input.convert");
        SchemaBuilder.FieldAssembler fa = recBuilder.fields();
        for (StructField field : fields) {
            PrimitiveObjectInspector fPOI = (PrimitiveObjectInspector) field.getFieldObjectInspector();
            String col_name = field.getFieldName();
            switch (fPOI.getPrimitiveCategory()) {
                case BOOLEAN:
                    fa.name(col_name).type().nullable().booleanType().noDefault();
                    break;
                case BYTE:
                    fa.name(col_name).type().nullable().bytesType().noDefault();
                    break;
                case SHORT:
                case INT:
                    fa.name(col_name).type().nullable().intType().noDefault();
                    break;
                case LONG:
                    fa.name(col_name).type().nullable().longType().noDefault();
                    break;
                case FLOAT:
                    fa.name(col_name).type().nullable().floatType().noDefault();
                    break;
                case DOUBLE:
                    fa.name(col_name).type().nullable().doubleType().noDefault();
                    break;
                case STRING:
                    fa.name(col_name).type().nullable().stringType().noDefault();
                    break;
                case DATE:
                case TIMESTAMP:
                    fa.name(col_name).type().nullable().stringType().noDefault();
                    break;
                case BINARY:
                    fa.name(col_name).type().nullable().bytesType().noDefault();
                    break;
                case DECIMAL:
                    fa.name(col_name).type().nullable().stringType().noDefault();
                    break;
            }
        }
        return (Schema) fa.endRecord();
    }

    /**
     * Maps each field name to the int parsed from its "sqlType" property; for example "12" gives
     * 12, which is Types.VARCHAR. A missing, empty or non-numeric value throws IWException naming
     * the field and the schema.
     */
    public static Map<String, Integer> getSqlTypeMap(Schema schema) {
        Map<String, Integer> map = new HashMap<String, Integer>();
        List<Schema.Field> fields = schema.getFields();
        for (Schema.Field field : fields) {
            String sqlType = field.getProp("sqlType");
            if (sqlType == null || sqlType.isEmpty())
                throw new IWException("Field " + field.name() + " from avro schema " + schema.getName() + " doesnt have sqlType info");
            try {
                map.put(field.name(), Integer.parseInt(sqlType));
            } catch (NumberFormatException ex) {
                throw new IWException("Field " + field.name() + " from avro schema " + schema.getName() + " doesnt have correct sqlType info. Stored sqlType " + sqlType + " is not a number");
            }
        }
        return map;
    }

    /**
     * Each list in colInfos must hold the sqlType, scale and precision, in that order. The field
     * name is the column name after IWUtil.removeNonAlplaNumericChars, and the raw name is kept in
     * the "columnName" property. Field order follows the map's iteration order. The record is
     * named tableToImport in the namespace "iw.import.<table>" and has a "tableName" property.
     */
    public static Schema getAvroSchema(Map<String, List<Integer>> colInfos, String tableToImport) {
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        for (Map.Entry<String, List<Integer>> entry : colInfos.entrySet()) {
            String columnName = entry.getKey();
            List<Integer> columnInfos = entry.getValue();
            String cleanedCol = IWUtil.removeNonAlplaNumericChars(columnName);
            int sqlType = columnInfos.get(0);
            int scale = columnInfos.get(1);
            int precision = columnInfos.get(2);
            Schema avroSchema = toAvroSchema(sqlType, columnName);
            // A null default is valid only because toAvroSchema puts null first in the union, and
            // Avro requires a union default to match the first branch.
            Schema.Field field = new Schema.Field(cleanedCol, avroSchema, null, Schema.Field.NULL_DEFAULT_VALUE);
            field.addProp("columnName", columnName);
            field.addProp("sqlType", Integer.toString(sqlType));
            field.addProp("scale", Integer.toString(scale));
            field.addProp("precision", Integer.toString(precision));
            fields.add(field);
        }
        String doc = "IW Schema";
        Schema schema = Schema.createRecord(tableToImport, doc, "iw.import." + tableToImport, false);
        schema.setFields(fields);
        schema.addProp("tableName", tableToImport);
        return schema;
    }

    /**
     * The union is always [null, type] in that order, which is what allows the null default set in
     * getAvroSchema.
     */
    public static Schema toAvroSchema(int sqlType, String columnName) {
        List<Schema> childSchemas = new ArrayList<Schema>();
        childSchemas.add(Schema.create(Type.NULL));
        childSchemas.add(Schema.create(toAvroType(sqlType, columnName)));
        return Schema.createUnion(childSchemas);
    }

    /**
     * The switch has only a default branch, so every call logs a warning and returns Types.VARCHAR
     * (12), whatever avroType is.
     */
    public static int getSQLType(Type avroType, String columnName) {
        switch (avroType) {
            default:
                LOGGER.warn("SQLType for " + columnName + "is not supported .Cannot convert SQL type " + avroType + ". Will store it as String");
                return Types.VARCHAR;

        }
    }

    /**
     * Maps a java.sql.Types code to an Avro type. Character, date, time, NUMERIC and DECIMAL all
     * map to STRING. TINYINT, SMALLINT and INTEGER map to INT, FLOAT and DOUBLE to DOUBLE, and
     * REAL to FLOAT. Any other code, such as Types.CLOB, logs a warning and falls back to STRING.
     */
    public static Type toAvroType(int sqlType, String columnName) {
        switch (sqlType) {
            case Types.LONGNVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
                return Type.STRING;
            case Types.BIT:
            case Types.BOOLEAN:
                return Type.BOOLEAN;
            case Types.TINYINT:
            case Types.INTEGER:
            case Types.SMALLINT:
                return Type.INT;
            case Types.BIGINT:
                return Type.LONG;
            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY:
            case Types.BLOB:
                return Type.BYTES;
            case Types.NUMERIC:
            case Types.DECIMAL:
                return Type.STRING;
            case Types.FLOAT:
            case Types.DOUBLE:
                return Type.DOUBLE;
            case Types.REAL:
                return Type.FLOAT;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return Type.STRING;
            default:
                LOGGER.warn("SQLType for " + columnName + "is not supported .Cannot convert SQL type " + sqlType + ". Will store it as String");
                return Type.STRING;
        }

    }
}
