/*
 * Runs a full load and then an incremental export into the MapRDB JSON table under
 * ExportTestData.DIR/maprdb/orders, reading the table back after each run. The second run changes
 * the source rows so that the table must gain one document and lose another.
 */
package milerix.discovery.export.rdbms.destination.maprdb;

import static org.junit.Assert.assertEquals;

import com.mapr.db.MapRDB;

import milerix.testsupport.ExportTestData;

import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.ojai.Document;

/** The export job to a MapR-DB JSON table (the com.mapr.db stand-in's local tables), from Driver's main. */
public class MapRDBJsonExportTest {

    @BeforeClass
    public static void start() throws Exception {
        ExportTestData.start();
    }

    /**
     * Documents are keyed by id in a TreeMap, so the string does not depend on the order find
     * returns them in. The amount 1.50 reads back as the double 1.5.
     */
    private static String documents() {
        TreeMap<String, String> docs = new TreeMap<>();
        for (Document d : MapRDB.getTable(ExportTestData.DIR + "/maprdb/orders").find())
            docs.put(d.getIdString(), d.getString("name") + " " + d.getDouble("amount"));
        return docs.toString();
    }

    @Test
    public void fullLoadThenIncrementalUpsertsAndDeletesByNaturalKey() throws Exception {
        ExportTestData.rows("1,'apple',1.50,'2024-01-01','2024-01-01 10:00:00',false",
                "2,'pear',2.25,'2024-01-02','2024-01-02 10:00:00',false");
        assertEquals("completed", ExportTestData.run(5).get("status"));
        assertEquals("{1=apple 1.5, 2=pear 2.25}", documents());

        // Row 2 comes back with a later timestamp and its last field true, and row 3 is new. After
        // the run, document 2 is gone and document 3 has been added.
        ExportTestData.rows("1,'apple',1.50,'2024-01-01','2024-01-01 10:00:00',false",
                "2,'pear',2.25,'2024-01-02','2024-01-03 10:00:00',true",
                "3,'plum',3.00,'2024-01-03','2024-01-03 10:00:00',false");
        assertEquals("completed", ExportTestData.run(6).get("status"));
        assertEquals("{1=apple 1.5, 3=plum 3.0}", documents());
    }
}
