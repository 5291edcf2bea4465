/*
 * Checks two steps of the filesystem export without running a whole job. The first test loads a
 * stored job from MongoDB, edits its target parameters, builds a FileExportHiveConfig through
 * FilesystemExportUtils, and compares the export path, the header and selected Hive statements
 * from HiveStatementBuilder. The second writes part files and a header file on local disk and
 * checks the single file that FileMerge.copyMerge leaves behind. ExportTestData.start must run
 * first, because the job document and ExportTestData.DIR come from it.
 */
package milerix.discovery.export.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.export.utils.FilesystemExportUtils;
import milerix.testsupport.ExportTestData;
import milerix.testsupport.TestEnv;
import milerix.tools.metadata.manager.MetadataManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;

/** What the file export asks Hive for (separators, partitions, watermark) and how it puts the header in front. */
public class FileExportRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        ExportTestData.start();
    }

    @Test
    public void hiveStatementsCarryTheSeparatorsPartitionsAndWatermark() throws Exception {
        // The job must be in the data that ExportTestData.start loaded; otherwise findOne returns
        // null and the next line fails.
        DBObject job = TestEnv.db().getCollection("jobs").findOne(new ObjectId("5f0700000000000000000004"));
        BasicDBObject table = (BasicDBObject) ((BasicDBList) ((DBObject) job.get("params")).get("tables")).get(0);
        DBObject params = (DBObject) ((DBObject) table.get("export_configuration")).get("target_specific_params");
        // A tab separator and a single-quote null value are set here so the expected DDL shows
        // both: the tab appears inline in FIELDS TERMINATED BY, and the quote appears escaped with
        // a backslash in NULL DEFINED AS.
        params.put("field_separator", "\t");
        params.put("null_value", "'");
        // The run time of 5000 ms ends the export path checked below (.../cdc/csv/5000). The
        // watermark 2024-01-02 10:00:00, passed further on, lands in the INSERT's WHERE clause,
        // and the last argument, 'none;', matches the default partition name none in statement 2.
        Timestamp now = new Timestamp(5000);
        FileExportHiveConfig config = FilesystemExportUtils.buildExportConfig(job.get("_id").toString(), "export_data", job, null,
                MetadataManager.getFileExportConfiguration(table), "export_demo", true, Timestamp.valueOf("2024-01-02 10:00:00"),
                null, now, FilesystemExportUtils.getTimestampColumn("source"), 100.0, "none;");
        // The staging path becomes the external table's LOCATION, so it is set before buildSQL.
        config.setStagingPath(new Path("/tmp/stage"));
        // Only statements 2, 4 and 5 are checked, and their positions in the list are part of what
        // is tested.
        List<String> sql = new HiveStatementBuilder(config).buildSQL();

        assertEquals(ExportTestData.DIR + "/out/orders/cdc/csv/5000", config.getExportPath().toString());
        assertEquals("SET hive.exec.default.partition.name=none", sql.get(2));
        // Besides the four data columns, the DDL declares the partition column ordered_iwpart with
        // the same date type as ordered.
        assertEquals("CREATE EXTERNAL TABLE `export_demo`.`orders_iwexport` (`id` int,`name` string,`amount` decimal(10,2),`ordered` date)"
                + " PARTITIONED BY (`ordered_iwpart` date) ROW FORMAT DELIMITED FIELDS TERMINATED BY '\t' ESCAPED BY '\\\\'"
                + " COLLECTION ITEMS TERMINATED BY ',' MAP KEYS TERMINATED BY ':' NULL DEFINED AS '\\'' STORED AS TEXTFILE"
                + " LOCATION '/tmp/stage' ", sql.get(4));
        // The partition column is filled with a copy of ordered, and only rows whose
        // ZIW_TARGET_START_TIMESTAMP is later than the watermark are selected.
        assertEquals("INSERT OVERWRITE TABLE `export_demo`.`orders_iwexport` partition(`ordered_iwpart`)"
                + " SELECT `id`,`name`,`amount`,`ordered`,`ordered` as `ordered_iwpart` FROM `export_demo`.`orders`"
                + " WHERE unix_timestamp(`ZIW_TARGET_START_TIMESTAMP` , 'yyyy-MM-dd HH:mm:ss') > unix_timestamp('2024-01-02 10:00:00' ,"
                + " 'yyyy-MM-dd HH:mm:ss')", sql.get(5));
        // The header is the column names joined by the configured separator, here the tab set
        // above.
        assertEquals("id\tname\tamount\tordered", config.getRowHeader());
    }

    @Test
    public void headerFileIsMergedFirstIntoANewFileNamedAfterTheFolder() throws Exception {
        // The folder name, day=1, becomes the name of the merged file.
        File dir = new File(ExportTestData.DIR, "merge/day=1");
        dir.mkdirs();
        // The data files are written out of order, and the header file 000000 has no _0 suffix.
        // The expected output still puts the header first, then 000000_0, then 000001_0.
        Files.write(new File(dir, "000001_0").toPath(), "2|b\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "000000_0").toPath(), "1|a\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "000000").toPath(), "id|v\n".getBytes(StandardCharsets.UTF_8));
        FileSystem fs = FileSystem.getLocal(new Configuration());
        // Source and destination are the same folder, so the merged file is created inside it next
        // to its parts; copyMerge must return true.
        assertTrue(FileMerge.copyMerge(fs, new Path(dir.getPath()), fs, new Path(dir.getPath()), false, new Configuration(), null));
        assertEquals("id|v\n1|a\n2|b\n", new String(Files.readAllBytes(new File(dir, "day=1").toPath()), StandardCharsets.UTF_8));
    }
}
