/*
 * Builds sample rows for one ingested table and stores them in the metadata store. genSampleData
 * loads the table's metadata document to get its column names and declared types. It then opens
 * the first Avro data file in the table's merged directory. It reads up to the configured number
 * of records and converts each column value according to the sqlType property that the file's
 * schema holds for that column. Each record becomes one document in the sampleData collection,
 * tagged with the table id.
 */
package milerix.discovery.filecrawler.utils;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.SampleDataUtil;
import milerix.tools.config.IWConf;
import org.json.JSONArray;
import org.json.JSONObject;
import milerix.tools.model.conversion;
import milerix.tools.mongodb.store;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IngestionFileSystemUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileReader;
import org.apache.avro.file.SeekableInput;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumReader;
import org.apache.avro.mapred.FsInput;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.bson.types.ObjectId;

public class FileCrawlUtils {

    /**
     * Returns 0 after the read loop ends. Failures while listing the directory or opening the file
     * propagate as IOException, while conversion failures for single columns are only printed.
     * tableId must be a valid ObjectId hex string, because it is parsed twice below.
     */
    public static int genSampleData(String tableId) throws IOException {
        store metadatastore = new store(" ");

        DBObject tablesObj = store.getObjectById("tables",new org.bson.types.ObjectId(tableId));
        org.bson.types.ObjectId sourceId = (org.bson.types.ObjectId)tablesObj.get("source");
        // Row cap for the sample: with a setting of 100, the loop below stops after 100 records
        // even if the file holds more.
        int numRowsSampleData = IWConf.getConfig().getInt("numRowsSampleData");

        String hdfsDir = IWPathUtil.getSourceTableMergedAvroPath(new ObjectId(tableId));
        FileSystem fs = IngestionFileSystemUtil.getFileSystem(hdfsDir);
        Path path = null ;
        // Entries whose names start with an underscore are skipped, so the first other entry in
        // listing order is the one file that gets sampled, even if the directory holds several.
        FileStatus[] tables = fs.listStatus(new Path(hdfsDir));
        for(FileStatus fileStatus:tables){
            if(!fileStatus.getPath().getName().startsWith("_")){
                path = fileStatus.getPath();
                break;
            }
        }

        SeekableInput input = new FsInput(path, IngestionFileSystemUtil.getConf());
        DatumReader<GenericRecord> datumReader = new GenericDatumReader<GenericRecord>();
        // The reader is opened before the try, so the finally block only ever closes a reader that
        // was actually created.
        DataFileReader<GenericRecord> dataFileReader = new DataFileReader<GenericRecord>(input, datumReader);
        try {

        GenericRecord sqoopRecord = null;
        int loopCount = 0;

        // cName and cType stay index-aligned, so position i in both lists describes the same
        // column from the metadata document's columns array.
        JSONObject obj = new JSONObject(tablesObj.toString());
        JSONArray cols = (JSONArray) obj.get("columns");
        List<String> cName = new ArrayList<>();
        List<String> cType = new ArrayList<>();
        for(int j=0;j<cols.length();j++){
            JSONObject col_obj = cols.getJSONObject(j);
            String name =  (String)col_obj.get("name");
            String type = (String) col_obj.get("type");
            cName.add(name);
            cType.add(type);
        }
        SampleDataUtil sampleDataUtil = new SampleDataUtil();
        sampleDataUtil.removeSampleData(tableId);

             // The schema stored in the Avro file drives the switch below through each field's
             // sqlType property; the metadata types are not used for that choice.
             Schema schemaBySqoop = dataFileReader.getSchema();
            System.out.println("schemaBySqoop: " + schemaBySqoop);

         while (dataFileReader.hasNext() && loopCount < numRowsSampleData) {
            // Passing the previous record lets Avro reuse it for the next read.
            sqoopRecord = dataFileReader.next(sqoopRecord);
            loopCount ++;

            org.json.simple.JSONObject sampleDataObj = new org.json.simple.JSONObject();
            sampleDataObj.put("entityType","table");
            sampleDataObj.put("entityId",tableId);
            BasicDBObject dataObj = new BasicDBObject();
            conversion typeConversion = new conversion(conversion.TypeMapping.MySQL2Avro);
            for(int i=0; i< cName.size();i++){
                int sqlType;
                String avroType = typeConversion.get(cType.get(i));
                Object object = sqoopRecord.get(cName.get(i));
                String col_name =  cName.get(i);
                // Null values are stored as explicit nulls and skip the switch, so the toString
                // calls in it never see null.
                if(sqoopRecord.get(cName.get(i))==null) {
                    dataObj.put(cName.get(i),null);
                    continue;
                }
                try {
                    // The sqlType property holds a java.sql.Types code as text. A column that is
                    // missing from the file schema, or lacks the property, throws here and is
                    // handled by the catch.
                    sqlType = Integer.parseInt(schemaBySqoop.getField(col_name).getProp("sqlType"));
                    // Numeric and boolean types keep the value object Avro returned; character,
                    // date and time types are stored as their toString text.
                    switch (sqlType) {
                        case Types.TINYINT:
                            dataObj.put(cName.get(i), sqoopRecord.get(col_name));
                            break;
                        case Types.BIT:
                            dataObj.put(col_name, sqoopRecord.get(col_name));
                            break;
                        case Types.BIGINT:
                            dataObj.put(col_name, sqoopRecord.get(col_name));
                            break;
                        case Types.BOOLEAN:
                            dataObj.put(cName.get(i), sqoopRecord.get(col_name));
                            break;
                        case Types.DECIMAL:
                            dataObj.put(col_name, sqoopRecord.get(col_name));
                            break;
                        case Types.NUMERIC:
                            dataObj.put(col_name, sqoopRecord.get(col_name));
                            break;
                        case Types.FLOAT:
                        case Types.DOUBLE:
                            dataObj.put(col_name, sqoopRecord.get(col_name));
                            break;
                        case Types.REAL:
                            dataObj.put(col_name, sqoopRecord.get(col_name));
                            break;
                        case Types.INTEGER:
                            dataObj.put(cName.get(i), sqoopRecord.get(col_name));
                            break;
                        case Types.SMALLINT:
                            dataObj.put(cName.get(i), sqoopRecord.get(col_name));
                            break;

                        case Types.LONGVARCHAR:
                        case Types.CHAR:
                        case Types.VARCHAR:
                        case Types.LONGNVARCHAR:
                            dataObj.put(col_name, sqoopRecord.get(col_name).toString());
                            break;
                        case Types.NCHAR:
                        case Types.NVARCHAR:
                            dataObj.put(col_name,sqoopRecord.get(col_name).toString());
                            break;
                        case Types.BLOB:
                        case Types.LONGVARBINARY:
                        case Types.BINARY:
                        case Types.VARBINARY:
                            // avroType comes from the metadata type mapped from MySQL to Avro;
                            // when it is not bytes, the value is stored as its text form.
                            if(!avroType.equals("bytes")) {
                                dataObj.put(cName.get(i),object.toString());
                            }
                            else {
                                ByteBuffer bf = (ByteBuffer) object;
                                // Decodes only the buffer's remaining bytes as UTF-8: with
                                // arrayOffset 0, position 2 and remaining 3, array bytes 2 to 4
                                // are decoded.
                                dataObj.put(cName.get(i), new String(bf.array(), bf.arrayOffset() + bf.position(), bf.remaining(), Charset.forName("UTF-8")));
                            }
                            break;
                        case Types.TIME:
                            dataObj.put(col_name, sqoopRecord.get(col_name).toString());
                            break;
                        case Types.TIMESTAMP:
                            dataObj.put(col_name, sqoopRecord.get(col_name).toString());
                            break;
                        case Types.DATE:
                            dataObj.put(col_name, sqoopRecord.get(col_name).toString());
                            break;
                        default:
                            // Unlisted codes throw here and land in the catch below, so that
                            // column is left out of the row.
                            throw new IllegalArgumentException("Cannot convert SQL type " + sqlType);
                    }
                }catch (Exception e){
                    // A failure in one column is printed and skipped; the remaining columns and
                    // the row insert still go ahead.
                    e.printStackTrace();
                }
            }
            sampleDataObj.put("data",dataObj);
            metadatastore.insert("sampleData",sampleDataObj);
        }

        return 0;
        } finally {
            dataFileReader.close();
        }
    }

}
