/*
 * Infers a Hive schema from MapR-DB JSON documents and turns it into Hive DDL for an external
 * table backed by the MapR-DB JSON storage handler, with helpers for opening and listing tables,
 * printing usage and replacing output files. getTableSchema calls getTableDatatype, which reads up
 * to rowCount documents, passes each one's map through detectTypes and folds the results together
 * with Datatype.getCommonDatatype. The merged Datatype is then converted to a TypeInfo using the
 * orc format utility. getDDL chains this sampling with validate and createDDL. Tables returned by
 * getTable and listTables are open, and the caller must close them.
 */
package milerix.tools.maprdb;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.mapr.db.Admin;
import com.mapr.db.MapRDB;
import com.mapr.db.Table;
import com.mapr.db.exceptions.DBException;

import milerix.tools.config.IWConstants;
import milerix.tools.filecrawler.Utils;
import milerix.tools.filecrawler.generic.typedetection.Datatype;
import milerix.tools.format.FormatUtilsFactory;
import milerix.tools.hive.HiveUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.io.orc.OrcStruct;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.typeinfo.StructTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.filters.StringInputStream;
import org.json.JSONException;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.types.ODate;
import org.ojai.types.OTimestamp;

/**
 * Utils for MapRDB and Hive integration.
 */
public class MaprDBUtils {

    public static final Logger LOG = Logger.getLogger(MaprDBUtils.class);
    /**
     * When nothing exists at the path this returns null instead of throwing, so callers must check
     * for null.
     */
    public static Table getTable(String tableName) throws IOException {
        if (!MapRDB.tableExists(tableName)) {
            return null;
        }
        return MapRDB.getTable(tableName);
    }

    /**
     * Opens each table that Admin.listTables reports under the folder and returns them all still
     * open. The Admin is closed by try-with-resources, but each returned Table must be closed by
     * the caller.
     */
    public static List<Table> listTables(String parentFolder) throws DBException, IOException, JSONException {
        List<Table> tables = new ArrayList<>();

        try (Admin admin = MapRDB.newAdmin()) {
            for (Path tablePath : admin.listTables(parentFolder)) {
                LOG.info("TablePath: " + tablePath);
                Table table = getTable(tablePath.toString());
                LOG.info("Table: " + table.getName());
                tables.add(table);
            }
        }
        return tables;
    }

    /**
     * Converts the sampled Datatype into a Hive TypeInfo through the orc format utility and leaves
     * the table open for the caller to close.
     */
    public static TypeInfo getTableSchema(Table table, int rowCount) throws IOException {
        Datatype elementType = getTableDatatype(table, rowCount);
        return Utils.toTypeInfo(elementType, FormatUtilsFactory.getFormatUtil("orc"), false);
    }

    /**
     * Starts from a blank type and merges each document's detected type into it. rowCount is
     * decremented after each document and compared with zero, so for rowCount 3 documents one to
     * three are merged and the loop breaks, while 0 or a negative value lets the scan cover the
     * whole table. The DocumentStream is closed by try-with-resources before the empty check.
     */
    public static Datatype getTableDatatype(Table table, int rowCount) {
        Datatype elementType = Datatype.getBlank();
        boolean atLeastOneRecord = false;
        try (DocumentStream stream = table.find()) {
        Iterator<Document> docs = stream.iterator();
        while (docs.hasNext()) {
            atLeastOneRecord = true;
            Document doc = docs.next();
            Map<String, Object> map = doc.asMap();
            Datatype current = detectTypes(map);
            elementType = Datatype.getCommonDatatype(current, elementType);
            rowCount--;
            if(rowCount == 0) {
                break;
            }
        }
        }
        // An empty table has nothing to merge, so it fails here instead of returning the blank
        // Datatype.
        if (!atLeastOneRecord) {
            throw new RuntimeException("Cant detect schema for " + table.getPath() + ". It doesnt seem to have any " +
                    "docs.");
        }
        return elementType;
    }

    /**
     * Reads a fixed local file of JSON lines, infers their common type and prints the TypeInfo
     * from the two-argument toTypeInfo overload.
     */
    public static void main(String[] args) throws ParseException, IOException {
        String data = FileUtils.readFileToString(new File("/Users/sampleuser/Desktop/trivia/maprtest/y.txt"));
        InputStream json = new StringInputStream(data);
        Datatype dt = getTableDatatypeJson(json);
        System.out.println(Utils.toTypeInfo(dt, FormatUtilsFactory.getFormatUtil("orc")).toString());
    }

    /**
     * Samples in the same way as getTableDatatype, but over text in which each line must be one
     * JSON object, and at most 100 lines are read whatever the caller wants. A line that parses to
     * something other than an object fails the JSONObject cast with ClassCastException, and
     * malformed JSON throws ParseException.
     */
    public static Datatype getTableDatatypeJson(InputStream file) throws ParseException, IOException {
        int rowCount = 100;
        Datatype elementType = Datatype.getBlank();
        Iterator<String> docs = IOUtils.readLines(file).iterator();
        boolean atLeastOneRecord = false;
        while (docs.hasNext()) {
            atLeastOneRecord = true;
            String doc = docs.next();
            // json-simple's JSONObject is a HashMap, so its key order, and therefore the order of
            // the resulting struct fields, follows hashing rather than the order of keys in the
            // line.
            Map<String, Object> map = (JSONObject) new JSONParser().parse(doc);
            Datatype current = detectTypes(map);
            elementType = Datatype.getCommonDatatype(current, elementType);
            rowCount--;
            if(rowCount == 0) {
                break;
            }
        }
        if (!atLeastOneRecord) {
            throw new RuntimeException("Cant detect schema for ." +
                    " It doesnt seem to have any " +
                    "docs.");
        }
        return elementType;
    }

    /**
     * Throws IOException for a missing table. Otherwise the table opened here is closed in the
     * finally block whether sampling succeeds or throws.
     */
    public static TypeInfo getTableSchema(String tablePath, int rowCount) throws IOException {
        Table table = getTable(tablePath.toString());
        if (table == null) {
            throw new IOException("Table " + tablePath + " does not exist");
        }
        try {
            return getTableSchema(table, rowCount);
        } finally {
            if (table != null) {
                table.close();
            }
        }
    }

    /**
     * Works recursively. A Map becomes a struct whose fields follow the map's iteration order and
     * carry each key as both node name and Hive name. A List becomes an array of its elements'
     * common type, and any other value is classified by getType. For example, a map holding a =
     * Integer 1 gives a struct with field a of int type. An empty list gives an array of the blank
     * type, and null gives the null type.
     */
    public static Datatype detectTypes(Object obj) {
        if (obj == null) {
            return Datatype.getNull();
        }
        if (obj instanceof Map) {
            LinkedHashMap<String, Datatype> elements = new LinkedHashMap<>();
            Set entries = ((Map) obj).entrySet();
            for (Object object : entries) {
                Map.Entry entry = (Map.Entry) object;
                Datatype detectedType = detectTypes(entry.getValue());
                detectedType.setNodeName(entry.getKey().toString());
                detectedType.setHiveName(entry.getKey().toString(), false);
                elements.put((String) entry.getKey(), detectedType);
            }
            return Datatype.getStruct(elements);
        }

        if (obj instanceof List) {
            Iterator array = ((List) obj).iterator();
            Datatype elementType = Datatype.getBlank();
            while (array.hasNext()) {
                Object object = array.next();
                Datatype current = detectTypes(object);
                elementType = Datatype.getCommonDatatype(current, elementType);
            }
            return Datatype.getArray(elementType);
        }

        return getType(obj);
    }

    /**
     * Maps boxed Java and OJAI scalar values to Datatypes: Long and BigInteger both become bigint,
     * and timestamps and dates get an empty format string. Binary is recognised only by the exact
     * class name java.nio.HeapByteBuffer, so other ByteBuffer classes fall through.
     */
    private static Datatype getType(Object obj) {
        if (obj == null) {
            return Datatype.getNull();
        }

        if (obj instanceof Integer) return Datatype.getInt();
        if (obj instanceof BigInteger) return Datatype.getBigInt();
        if (obj instanceof Long) return Datatype.getBigInt();
        if (obj instanceof Float) return Datatype.getFloat();
        if (obj instanceof Double) return Datatype.getDouble();
        if (obj instanceof BigDecimal) return Datatype.getDecimal();
        if (obj instanceof Character) return Datatype.getChar();
        if (obj instanceof String) return Datatype.getText();
        if (obj instanceof OTimestamp) return Datatype.getTimestamp("");
        if (obj instanceof ODate) return Datatype.getDate("");
        if (obj instanceof Boolean) return Datatype.getBool();
        if (obj.getClass().getName().equals("java.nio.HeapByteBuffer")) {
            return Datatype.getBinary();
        }
        // Any class not matched above, such as Short or Byte, becomes text with a warning instead
        // of stopping the scan.
        LOG.warn("Unsupported datatype " + obj.getClass() +
                ". Assigning it to String");
        return Datatype.getText();
    }


    /**
     * Uses _id as the MapR-DB key column.
     */
    public static List<String> createDDL(String tableName, String dbName, TypeInfo hiveSchema, String maprdBTable) {
        return createDDL(tableName, dbName, hiveSchema, maprdBTable, "_id");
    }

    /**
     * Returns the statements in the order they must run: an optional CREATE DATABASE, then USE,
     * DROP TABLE and one CREATE EXTERNAL TABLE. For dbName sales and a cleaned name orders, the
     * list begins with CREATE DATABASE IF NOT EXISTS `sales` when the flag is on, followed by USE
     * `sales` and DROP TABLE IF EXISTS `orders`.
     */
    public static List<String> createDDL(String tableName, String dbName, TypeInfo hiveSchema, String maprdBTable,
                                         String idCol) {

        tableName = HiveUtils.cleanHiveTableName(tableName);

        List<String> stmts = new ArrayList<>();

        // dropAndCreate is fixed at true, so DROP TABLE IF EXISTS is always emitted and
        // ifNotExists stays empty.
        boolean dropAndCreate = true;
        if (IWConstants.CREATE_DROP_TARGET_SCHEMA) {
            stmts.add("CREATE DATABASE IF NOT EXISTS `" + dbName + "`");
        } else {
            LOG.warn("CREATE_DROP_TARGET_SCHEMA is disabled, skipping DROP DATABASE statement...");
        }
        stmts.add("USE `" + dbName + "`");


        // The cast requires hiveSchema to be a struct TypeInfo, and the inspector's field refs
        // give the top-level columns in schema order.
        SettableStructObjectInspector oip = (SettableStructObjectInspector) OrcStruct.createObjectInspector
                (hiveSchema);
        StringBuilder sb = new StringBuilder();
        List<String> fields = Lists.newArrayList();
        String ifNotExists = "";
        if (dropAndCreate) {
            stmts.add("DROP TABLE IF EXISTS `" + tableName + "`");
        } else {
            ifNotExists = " IF NOT EXISTS ";
        }
        sb.append("CREATE ").append("EXTERNAL").append(" TABLE " + ifNotExists + "`").append(tableName)
                .append("` (");

        List<? extends StructField> hiveFields = oip
                .getAllStructFieldRefs();

        for (int i = 0; i < hiveFields.size(); ++i) {
            StructField structField = hiveFields.get(i);
            TypeInfo colTypeInfo = TypeInfoUtils.getTypeInfoFromObjectInspector(structField.getFieldObjectInspector());
            String colWithType = null;

            // The type text comes from HiveUtils.addBackTickForNestedColType; only the top-level
            // column name is backticked here.
            String changedTypeInfo = HiveUtils.addBackTickForNestedColType("", colTypeInfo, new StringBuffer());
            colWithType = "`" + structField.getFieldName() + "` " +
                    changedTypeInfo;

            fields.add(colWithType);
        }
        sb.append("\n").append(Joiner.on(",\n").join(fields));
        sb.append("\n)\n");
        sb.append("STORED BY 'org.apache.hadoop.hive.maprdb.json.MapRDBJsonStorageHandler'\n");
        // The MapR-DB table path and key column become TBLPROPERTIES entries that the storage
        // handler reads.
        sb.append("TBLPROPERTIES(\"maprdb.table.name\" = \"" + maprdBTable + "\"," + "\"maprdb.column.id\" = \"" + idCol + "\")");
        stmts.add(sb.toString());
        return stmts;
    }

    /**
     * Prints help and then ends the JVM with status 1, so no caller continues past this call, even
     * for --help.
     */
    public static void printUsage(String command, Options options) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(command, options);
        System.exit(1);
    }

    /**
     * A missing table raises IOException, while an empty table or a schema with fewer than two
     * top-level fields raises RuntimeException. tablePath becomes the maprdb.table.name property.
     */
    public static List<String> getDDL(String tablePath, String dbName, String hiveTableName, String idCol, int rowCount) throws IOException {
        TypeInfo schema = MaprDBUtils.getTableSchema(tablePath, rowCount);
        LOG.info("Schema: ");
        LOG.info(schema.toString());

        validate(schema);

        List<String> ddl = MaprDBUtils.createDDL(hiveTableName, dbName, schema, tablePath, idCol);
        LOG.info("DDL for " + tablePath);

        return ddl;
    }

    /**
     * Rejects zero or one top-level field. For example, documents holding only _id give one
     * column, and the message lists it followed by a tab.
     */
    private static void validate(TypeInfo schema) {
        ArrayList<String> list = ((StructTypeInfo)schema).getAllStructFieldNames();
        int noOfCols = list.size();
        if (noOfCols == 0 || noOfCols == 1) {
            String listString = "";
            for (String s : list)
            {
                listString += s + "\t";
            }
            throw new RuntimeException("Got Invalid schema " + listString);
        }
    }

    public static File deleteAndCreate(String filePath) throws IOException {
        return deleteAndCreate(new File(filePath));
    }

    /**
     * Removes any existing file at the path and creates an empty one, so later writes start from
     * nothing.
     */
    public static File deleteAndCreate(File file) throws IOException {
        if (file.exists()) {
            file.delete();
        }
        file.createNewFile();
        return file;
    }


}
