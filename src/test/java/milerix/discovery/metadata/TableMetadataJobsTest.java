/*
 * Runs three metadata jobs end to end through ToolRunner, with the table and job ids their mains
 * would receive, and then reads what they saved onto the table's Mongo document. The class setup
 * seeds a source, a table whose hdfs_path is a local directory, and a source_crawl job whose entry
 * for that table sets max_categories to 3. It then writes five ORC rows under
 * merged/orc/0/current. The first three tests share that seeded state. The carriage-return test
 * seeds its own table, job and directory, so its one-column layout leaves the shared table alone.
 */
package milerix.discovery.metadata;

import static org.junit.Assert.assertEquals;

import com.mongodb.BasicDBList;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import milerix.testsupport.TestEnv;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.util.ToolRunner;
import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;

/** RowCount, FindDuplicates and CategoricalData, run as their mains run them, over a table's merged ORC data. */
public class TableMetadataJobsTest {
    /**
     * These constants tie the fixtures together: the tables document and the job's params.tables
     * entry both use TABLE, and DIR is both the table's hdfs_path and the place the ORC file is
     * written.
     */
    private static final String TABLE = "5f0000000000000000000811", JOB = "5f0000000000000000000801", DIR = "/tmp/milerix/data/metadata_jobs/";

    @BeforeClass
    public static void start() throws Exception {
        TestEnv.start();
        // The table's source field and the job's entityId both refer to this source id.
        TestEnv.db().getCollection("sources").save((DBObject) JSON.parse("{_id: {$oid: '5f0000000000000000000810'}, name: 'metadata_jobs'}"));
        TestEnv.db().getCollection("tables").save((DBObject) JSON.parse("{_id: {$oid: '" + TABLE + "'}, table: 'visits', source: {$oid: '5f0000000000000000000810'}, hdfs_path: '"
                + DIR + "', columns: [{name: 'id'}, {name: 'city'}, {name: 'ZIW_ROW_ID'}]}"));
        // A max_categories of 3 sets the bound the categorical test depends on: city has 2
        // distinct values and stays under it, while id has 4 and goes over it.
        TestEnv.db().getCollection("jobs").save((DBObject) JSON.parse("{_id: {$oid: '" + JOB + "'}, jobType: 'source_crawl', entityId: {$oid: '5f0000000000000000000810'}, "
                + "params: {tables: [{_id: {$oid: '" + TABLE + "'}, ingestion_configuration: {storage_format: 'orc'}, entity_configs: [{key: 'max_categories', value: '3'}]}]}}"));
        // Clearing the directory first makes the jobs read only the rows written below, not files
        // left by an earlier run.
        FileUtils.deleteDirectory(new File(DIR));
        FormatUtils orc = FormatUtilsFactory.getFormatUtil("orc");
        // The struct's field order has to match the argument order of getInMemObj below: an int
        // id, the city text, then the row id text.
        SettableStructObjectInspector oip = orc.getSettableStructObjectInspector(TypeInfoUtils.getTypeInfoFromTypeString("struct<id:int,city:string,ziw_row_id:string>"));
        List<Object> rows = new ArrayList<>();
        // Of the five rows, the second and third are equal. Counting through them: 5 rows in all,
        // Oslo 3 times, Rome 2 times, and 4 distinct ids (1, 2, 3, 4).
        String[][] data = {{"1", "Oslo"}, {"2", "Rome"}, {"2", "Rome"}, {"3", "Oslo"}, {"4", "Oslo"}};
        for (String[] r : data)
            rows.add(FormatUtils.getInMemObj(oip, new IntWritable(Integer.parseInt(r[0])), new Text(r[1]), new Text("k" + r[0])));
        // The jobs are expected to find the merged data at merged/orc/0/current under hdfs_path.
        orc.flush(rows, oip, new Path(DIR + "merged/orc/0/current/part-r-00000"), FileSystem.getLocal(new Configuration()));
    }

    /**
     * Reads the table document again on each call, so an assertion sees what the job just saved.
     */
    private static DBObject table() {
        return TestEnv.db().getCollection("tables").findOne(new ObjectId(TABLE));
    }

    @Test
    public void rowCountCountsTheMergedRows() throws Exception {
        // ToolRunner returns the tool's exit code, and 0 means the job ran without failing. The
        // arguments are the table id followed by the job id.
        assertEquals(0, ToolRunner.run(new RowCount(), new String[] {TABLE, JOB}));
        // All five rows are counted, and the count is stored as a long.
        assertEquals(5L, table().get("rowCount"));
    }

    @Test
    public void findDuplicatesCountsRowsSeenMoreThanOnce() throws Exception {
        assertEquals(0, ToolRunner.run(new FindDuplicates(), new String[] {TABLE, JOB}));
        // The one repeated row (id 2, Rome, k2) gives a count of 1, which is stored as an int,
        // unlike rowCount.
        assertEquals(1, table().get("numDuplicates"));
    }

    @Test
    public void categoricalDataKeepsColumnsUpToMaxCategories() throws Exception {
        // CategoricalData takes one more argument, "true", placed between the table id and the job
        // id.
        assertEquals(0, ToolRunner.run(new CategoricalData(), new String[] {TABLE, "true", JOB}));
        BasicDBList cols = (BasicDBList) table().get("columns");
        // id has 4 distinct values, which is more than max_categories 3, so it is marked
        // non-categorical.
        assertEquals("non-categorical", ((DBObject) cols.get(0)).get("categoricalType"));
        DBObject city = (DBObject) cols.get(1);
        // The four fields are joined with "|" so one assertion covers them all. Categories are
        // listed by frequency: Oslo with 3, then Rome with 2.
        assertEquals("categorical|2|Oslo,Rome|3,2", city.get("categoricalType") + "|" + city.get("numCategories") + "|" + city.get("categories") + "|" + city.get("categoryFrequencies"));
        // The row id column gets no categoricalType at all.
        assertEquals(null, ((DBObject) cols.get(2)).get("categoricalType"));
    }

    @Test
    public void categoricalDataKeepsValuesWithCarriageReturns() throws Exception {
        // Its own ids and directory keep this table out of the fixture shared by the other tests.
        String table = "5f0000000000000000000812", job = "5f0000000000000000000802", dir = "/tmp/milerix/data/metadata_jobs_notes/";
        TestEnv.db().getCollection("tables").save((DBObject) JSON.parse("{_id: {$oid: '" + table + "'}, table: 'notes', source: {$oid: '5f0000000000000000000810'}, hdfs_path: '"
                + dir + "', columns: [{name: 'note'}]}"));
        // This job has no entity_configs, so it gives no max_categories override.
        TestEnv.db().getCollection("jobs").save((DBObject) JSON.parse("{_id: {$oid: '" + job + "'}, jobType: 'source_crawl', entityId: {$oid: '5f0000000000000000000810'}, "
                + "params: {tables: [{_id: {$oid: '" + table + "'}, ingestion_configuration: {storage_format: 'orc'}}]}}"));
        FileUtils.deleteDirectory(new File(dir));
        FormatUtils orc = FormatUtilsFactory.getFormatUtil("orc");
        SettableStructObjectInspector oip = orc.getSettableStructObjectInspector(TypeInfoUtils.getTypeInfoFromTypeString("struct<note:string>"));
        List<Object> rows = new ArrayList<>();
        // "ok" appears twice, and one value has a CR LF pair inside it.
        for (String n : new String[] {"ok", "Main St\r\nApt 4", "ok"})
            rows.add(FormatUtils.getInMemObj(oip, new Text(n)));
        orc.flush(rows, oip, new Path(dir + "merged/orc/0/current/part-r-00000"), FileSystem.getLocal(new Configuration()));

        assertEquals(0, ToolRunner.run(new CategoricalData(), new String[] {table, "true", job}));
        DBObject note = (DBObject) ((BasicDBList) TestEnv.db().getCollection("tables").findOne(new ObjectId(table)).get("columns")).get(0);
        // The CR LF pair is stored as two spaces, so the comma-joined category list stays on one
        // line. "ok" (2) comes before the address value (1).
        assertEquals("categorical|2|ok,Main St  Apt 4|2,1", note.get("categoricalType") + "|" + note.get("numCategories") + "|" + note.get("categories") + "|" + note.get("categoryFrequencies"));
    }
}
