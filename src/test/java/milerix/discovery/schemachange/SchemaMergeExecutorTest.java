package milerix.discovery.schemachange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.testsupport.MergeTables;
import milerix.testsupport.TestEnv;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;
import milerix.tools.progress.ProgressUtil;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The schema merge the RDBMS crawl's SchemaSynchronizer runs once the patch for a new source column is fetched:
 * SchemaMergeExecutor joins patch/ into merged/ by row id and recreates the Hive table with the new column.
 */
public class SchemaMergeExecutorTest {
    private static final ObjectId JOB = new ObjectId("5f6000000000000000000401");

    @BeforeClass
    public static void start() throws Exception {
        MergeTables.startEnv();
    }

    @Test
    public void patchAddsTheNewColumnToEveryRow() throws Exception {
        MergeTables t = new MergeTables("merge_schema", "orders");
        t.fullLoad(t.row(1, "a", 10, "I", "2024-01-01 10:00:00"), t.row(2, "b", 20, "I", "2024-01-01 10:00:00"));
        t.documents(JOB, "source_cdc", null);
        // the table's columns once SchemaSynchronizer has added the new source column
        BasicDBList columns = new BasicDBList();
        for (String c : new String[] {"id:4", "amount:8", "name:12", "region:12"}) {
            String[] nameType = c.split(":");
            columns.add(new BasicDBObject("name", nameType[0]).append("origName", nameType[0]).append("sqlType", Integer.valueOf(nameType[1])));
        }
        TestEnv.db().getCollection("tables").update(new BasicDBObject("_id", MergeTables.TABLE),
                new BasicDBObject("$set", new BasicDBObject("columns", columns)));
        // the fetched patch: row id, natural key and the new column, in each row's bucket
        FormatUtils orc = FormatUtilsFactory.getFormatUtil("ORC");
        SettableStructObjectInspector patch = orc.getSettableStructObjectInspector(
                TypeInfoUtils.getTypeInfoFromTypeString("struct<ziw_row_id:string,id:int,region:string>"));
        for (int id = 1; id <= 2; id++) {
            orc.flush(Collections.singletonList(MergeTables.record(patch, MergeTables.rowId(id), String.valueOf(id), "r" + id)), patch,
                    new Path(t.base + "patch/orc/" + MergeTables.bucket(id) + "/part-" + id), t.fs);
        }
        // as in the crawl, which runs the synchronizer inside its job
        IngestionGlobalParams.setParams(JOB.toString(), MergeTables.SOURCE.toString());
        IngestionGlobalParams.setJobObject();
        DBObject tableFromJob = (DBObject) ((BasicDBList) ((DBObject) IngestionGlobalParams.getJobObject().get("params")).get("tables")).get(0);

        assertTrue(new SchemaMergeExecutor(JOB.toString(), tableFromJob, 10, new ProgressUtil(), false).applyPatch());
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:hive2://127.0.0.1:10000/merge_schema?" + MergeTables.RECURSIVE, "hive", "");
             ResultSet rs = c.createStatement().executeQuery("select id, amount, region from orders order by id")) {
            while (rs.next()) rows.add(rs.getInt(1) + ":" + rs.getDouble(2) + ":" + rs.getString(3));
        }
        assertEquals(MergeTables.list("1:10.0:r1", "2:20.0:r2"), rows);
    }
}
