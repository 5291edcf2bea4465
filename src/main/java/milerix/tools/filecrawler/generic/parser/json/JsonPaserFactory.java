/*
 * Creates the document parser named by a string and, in main, runs a hand-driven pipeline over
 * local files. main reads a table definition to get its json_schema and record paths, then parses
 * a data record with the Gson parser. It builds Hive type info and an object inspector from the
 * table's struct datatype through the ORC format utilities, converts the parsed element into Hive
 * records and prints them. The two private helpers read the fields of such a record into a
 * name-to-text map and turn a row into compressed binary-sortable bytes.
 */
package milerix.tools.filecrawler.generic.parser.json;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.filecrawler.Utils;
import milerix.tools.filecrawler.generic.typedetection.PathElement;
import milerix.tools.filecrawler.generic.typedetection.StructDatatype;
import milerix.tools.format.FormatConfig;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.hive.serde2.binarysortable.BinarySortableSerDe;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.io.BytesWritable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class JsonPaserFactory {

    /**
     * Names must match exactly, case included; an unknown name throws IWException and a null name
     * a NullPointerException from the switch. Each call returns a new instance.
     */
    public static AbstractFileDataParser getParser(String parser) {

        switch(parser) {
            case "GSON" :
                return new GsonParser();

            case "SIMPLE" :
                return new JsonSimpleParser();

            case "XML" :
                return new XercesDomParser();

            case "BSON" :
                return new BsonParser();

            default:
                throw new IWException("Parser " + parser + " is not supported!");
        }
    }

    public static void main(String[] args) {
        try{
            JSONParser jsonparser = new JSONParser();

            String record_test = FileUtils.readFileToString(new File("/Users/devuser/Downloads/propPAN (1).xml"));

            JSONObject test_json = new JSONObject();
            // Wrapping the raw file text as a JSON string value makes toJSONString escape its
            // quotes and line breaks.
            test_json.put("message",record_test);
            System.out.println(test_json.toJSONString());
            System.exit(-1);

            String tableJson = FileUtils.readFileToString(new File("/Users/devuser/InputFiles/json/deriveTest/tablejson.json"));
            // The table definition is parsed with json-simple, while the data record below goes
            // through the Gson parser.
            JSONObject tableObject = (JSONObject)jsonparser.parse(tableJson);

            JSONArray schemaAsArray = (JSONArray) Utils.checkKeyAndGet((JSONObject)Utils.checkKeyAndGet(tableObject, "ingestion_configuration"), "json_schema");
            LinkedList<PathElement> path = Utils.getPath(tableObject);
            LinkedList<PathElement> rootPath = Utils.getRootPath(path, schemaAsArray);
            AbstractFileDataParser parser	=  getParser("GSON");

            String record = FileUtils.readFileToString(new File("/Users/devuser/InputFiles/json/deriveTest/data.json"));
            // Record bytes come from the platform default charset, the same one GsonParser uses to
            // read them back, so both sides agree.
            List<byte[]> source = new ArrayList<>();
            source.add(record.getBytes());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Concatenates every byte array in order; with the single record added above, the
            // result equals that record's bytes.
            for(byte[] line: source) {
                baos.write(line, 0, line.length);
            }
            byte[] bytes = baos.toByteArray();


            InputStream io = new ByteArrayInputStream(bytes);

            Object jsonElement = parser.parse(io);
            FormatUtils formatUtils = FormatUtilsFactory.getFormatUtil("ORC",FormatConfig.IMPALA_SUPPORT);
            StructDatatype structDatatype = Utils.getDatatype(tableJson,true);
            TypeInfo info = Utils.toTypeInfo(structDatatype,formatUtils);
            ObjectInspector oi = formatUtils.getObjectInspector(info);
            System.out.println("TypeInfo " + info);
            System.out.println("ObjectInspector " + oi);
            SettableStructObjectInspector inspector = (SettableStructObjectInspector) oi;
            inspector.getAllStructFieldRefs();
            // Type info and inspector must be attached before the next line, which builds the
            // field map from getOip.
            structDatatype.setInfo(info);
            structDatatype.setOip(oi);
            // Maps each struct field name to its Hive StructField for the conversion below.
            Map<String, StructField> fieldMap = FormatUtils.getNameToStructFieldMap((SettableStructObjectInspector)structDatatype.getOip());
            List<Object> objects = Utils.convertToHiveRecords(jsonElement, parser, rootPath, path ,structDatatype,formatUtils,fieldMap);
            for(int i = 0; i < objects.size(); i++) {
               Object obj =  objects.get(i);
               System.out.println("parsed " + obj );
            }
        }
        catch(Exception e){
            // Any failure is printed and ends the process with status -1.
            e.printStackTrace();
            System.exit(-1);
        }


    }

    /**
     * Collects each listed field's value as text, looking the field up by name in fieldMap rather
     * than using the given StructField. A null value maps to null, and a repeated name keeps the
     * last value.
     */
    private static Map<String,String> getValueMap(Object obj, List<StructField> hiveFields,
                                                  SettableStructObjectInspector inspector, Map<String, StructField> fieldMap){
        Map<String,String> valueMap = new HashMap<>();
        for(StructField structField : hiveFields) {
            String name = structField.getFieldName();
            System.out.println(name);
            String value = null;
            Object val =inspector.getStructFieldData(obj, fieldMap.get(name));
            if(val != null)
                value = val.toString();
            System.out.println(val);
            valueMap.put(name, value);
        }
        return valueMap;
    }


    /**
     * Serializes the row with the binary-sortable SerDe and compresses the resulting bytes; any
     * failure becomes an IWException naming the row.
     */
    private static byte[] getBinary(Object row, BinarySortableSerDe binarySerde, SettableStructObjectInspector recordOip) {
        try {
            return FormatUtils.compress(((BytesWritable)binarySerde.serialize(row, recordOip)).getBytes());
        } catch (Exception e) {
            throw new IWException("Error while getting binary format of the record "+ row, e);
        }
    }
}
