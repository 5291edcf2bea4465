/*
 * Saves a source, its customers table with columns id, name and balance, and a domain_dictionary
 * job. It writes a pipe-separated dictionary.csv under IW_HOME/temp/discovery/<source>, runs Main,
 * and checks the columns' description, title and the table's search text.
 */
package milerix.discovery.dictionary;

import static org.junit.Assert.assertEquals;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import milerix.testsupport.TestEnv;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.bson.types.ObjectId;
import org.junit.Test;

/** The domain dictionary job, from its main: IW_HOME/temp/discovery/<source>/dictionary.csv onto the tables' columns. */
public class MainTest {
    @Test
    public void dictionaryRowsSetDescriptionTitleAndSearch() throws Exception {
        TestEnv.start();
        ObjectId source = new ObjectId("5f0000000000000000000610"), table = new ObjectId("5f0000000000000000000611");
        // JSON.parse turns the $oid form into an ObjectId, so the source's tables list holds the
        // table id, not a string.
        TestEnv.db().getCollection("sources").save(new BasicDBObject("_id", source).append("name", "dict").append("tables", JSON.parse("[{$oid: '" + table + "'}]")));
        TestEnv.db().getCollection("tables").save(new BasicDBObject("_id", table).append("table", "customers").append("source", source)
                .append("columns", JSON.parse("[{name: 'id'}, {name: 'name'}, {name: 'balance'}]")));
        TestEnv.db().getCollection("jobs").save(new BasicDBObject("_id", new ObjectId("5f0000000000000000000601")).append("jobType", "domain_dictionary")
                .append("entityId", source).append("entityType", "source").append("params", new BasicDBObject("source", source.toString())));
        // "CUSTOMERS|Name" still matches table customers and column name, giving description and
        // title. The balance line has no fourth field, so its title stays null. The "other" line
        // names another table, so id is left untouched.
        FileUtils.writeStringToFile(new File(System.getProperty("IW_HOME"), "temp/discovery/" + source + "/dictionary.csv"),
                "CUSTOMERS|Name|Full name of the customer|Name\ncustomers|balance|Balance in EUR\nother|id|not this table|x\n", StandardCharsets.UTF_8);

        Main.main(new String[] {"-jobId", "5f0000000000000000000601"});

        assertEquals("completed", TestEnv.db().getCollection("jobs").findOne(new ObjectId("5f0000000000000000000601")).get("status"));
        DBObject t = TestEnv.db().getCollection("tables").findOne(table);
        BasicDBList cols = (BasicDBList) t.get("columns");
        assertEquals(null, ((DBObject) cols.get(0)).get("description"));
        assertEquals("Full name of the customer|Name", ((DBObject) cols.get(1)).get("description") + "|" + ((DBObject) cols.get(1)).get("title"));
        assertEquals("Balance in EUR|null", ((DBObject) cols.get(2)).get("description") + "|" + ((DBObject) cols.get(2)).get("title"));
        // The search text is the table name, then for each column its description if it has one,
        // followed by its name.
        assertEquals("customers id Full name of the customer name Balance in EUR balance", t.get("search"));
    }
}
