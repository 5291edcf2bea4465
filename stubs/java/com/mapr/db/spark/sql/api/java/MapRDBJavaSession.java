// Stands in for MapR-DB's Spark connector class com.mapr.db.spark.sql.api.java.MapRDBJavaSession
// (MapR, not on Maven Central): writes a Dataset with Spark into the local-folder tables of the
// com.mapr.db.MapRDB stand-in, as OJAI JSON lines that keep the column types, upserting by _id.
package com.mapr.db.spark.sql.api.java;

import static org.apache.spark.sql.functions.col;

import com.mapr.db.MapRDB;
import com.mapr.db.Table;
import com.mapr.db.exceptions.DBException;

import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.ojai.json.Json;
import org.ojai.json.JsonOptions;
import org.ojai.types.ODate;
import org.ojai.types.OTimestamp;

import scala.collection.JavaConverters;
import scala.collection.Seq;

public class MapRDBJavaSession {

    // The Datasets written carry their own session.
    public MapRDBJavaSession(SparkSession spark) {
    }

    // The idFieldPath column's value, as a string, becomes each document's _id. Without createTable
    // the table must exist and documents with the same _id are replaced. bulkInsert changes nothing
    // for file tables.
    public void saveToMapRDB(Dataset<Row> df, String tablePath, String idFieldPath, boolean createTable, boolean bulkInsert) {
        Dataset<Row> docs = df.withColumn("_id", col(idFieldPath).cast("string"));
        if (createTable) {
            if (MapRDB.tableExists(tablePath)) {
                throw new DBException("Table already exists: " + tablePath);
            }
        } else {
            Table table = MapRDB.getTable(tablePath);
            for (Row row : docs.select("_id").collectAsList()) {
                table.delete(row.getString(0));
            }
            table.close();
        }
        docs.map((MapFunction<Row, String>) MapRDBJavaSession::toJson, Encoders.STRING())
                .write().mode(SaveMode.Append).text(tablePath);
    }

    @SuppressWarnings("unchecked")
    private static String toJson(Row row) {
        return Json.newDocument((Map<String, Object>) toOjai(row)).asJsonString(JsonOptions.WITH_TAGS);
    }

    private static Object toOjai(Object value) {
        if (value instanceof Row) {
            Row row = (Row) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (int i = 0; i < row.size(); i++) {
                map.put(row.schema().fieldNames()[i], toOjai(row.get(i)));
            }
            return map;
        }
        if (value instanceof Seq) {
            List<Object> list = new ArrayList<>();
            for (Object item : JavaConverters.seqAsJavaList((Seq<?>) value)) {
                list.add(toOjai(item));
            }
            return list;
        }
        if (value instanceof Timestamp) {
            return new OTimestamp(((Timestamp) value).getTime());
        }
        if (value instanceof Date) {
            return new ODate((Date) value);
        }
        if (value instanceof byte[]) {
            return ByteBuffer.wrap((byte[]) value);
        }
        return value;
    }
}
