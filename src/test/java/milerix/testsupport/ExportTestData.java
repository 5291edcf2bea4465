package milerix.testsupport;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.export.Driver;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.bson.types.ObjectId;

/**
 * The export tests' input: the documents of examples/export.json and the Hive table export_demo.orders laid out as a
 * crawl leaves a source table (parquet under <hdfs_path>/merged/parquet, partition ziw_sec_p), under /tmp/milerix-export.
 */
public final class ExportTestData {
    public static final String DIR = "/tmp/milerix-export";

    public static void start() throws Exception {
        TestEnv.start("spark_master=local[2]");
        TestEnv.seed("examples/export.json");
        hive("CREATE DATABASE IF NOT EXISTS export_demo", "DROP TABLE IF EXISTS export_demo.orders");
        FileUtils.deleteDirectory(new File(DIR));
        hive("CREATE EXTERNAL TABLE export_demo.orders (id int, name string, amount decimal(10,2), ordered date,"
                + " ziw_row_id string, ziw_status_flag string, ziw_source_start_timestamp timestamp,"
                + " ziw_target_start_timestamp timestamp, ziw_is_deleted boolean) PARTITIONED BY (ziw_sec_p string)"
                + " STORED AS PARQUET LOCATION '" + DIR + "/orders/merged/parquet'");
    }

    /** Replaces the table's rows: "id,'name',amount,'day','timestamp',deleted" each. */
    public static void rows(String... rows) throws Exception {
        StringBuilder values = new StringBuilder();
        for (String r : rows) {
            String[] f = r.split(",");
            values.append(values.length() == 0 ? "" : ",").append(String.format("(%s,%s,%s,%s,'r%s','I',%s,%s,%s)",
                    f[0], f[1], f[2], f[3], f[0], f[4], f[4], f[5]));
        }
        hive("INSERT OVERWRITE TABLE export_demo.orders PARTITION (ziw_sec_p='0') VALUES " + values);
    }

    public static void hive(String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:hive2://127.0.0.1:10000/default", "hive", "");
             Statement s = c.createStatement()) {
            for (String statement : statements) {
                s.execute(statement);
            }
        }
    }

    /** Runs the export job from its main and returns its jobs document. */
    public static DBObject run(int job) {
        String id = String.format("5f07000000000000000000%02d", job);
        Driver.main(new String[] {"-jobId", id});
        return TestEnv.db().getCollection("jobs").findOne(new ObjectId(id));
    }

    /** lastExportedTime of the table's tables_export record for the destination. */
    public static Timestamp watermark(String destination) {
        DBObject export = TestEnv.db().getCollection("tables_export").findOne(new BasicDBObject("destination", destination));
        return new Timestamp(((Date) export.get("lastExportedTime")).getTime());
    }
}
