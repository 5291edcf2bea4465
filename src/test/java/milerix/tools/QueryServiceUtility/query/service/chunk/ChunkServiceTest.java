/*
 * Runs ChunkService against tables seeded once per class in PostgreSQL and MariaDB, and checks the
 * errors it returns for bad requests. The @BeforeClass method starts the environment, loads the
 * metadata documents from examples/query-service.json and runs the two SQL scripts, so every test
 * depends on those ids and rows. chunks() fails the test on any error and flattens a result into
 * space-separated "chunk=count" pairs in the order the service returns them.
 */
package milerix.tools.QueryServiceUtility.query.service.chunk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mongodb.BasicDBObject;

import milerix.tools.QueryServiceUtility.rest.response.chunk.ChunkResponse;
import milerix.tools.QueryServiceUtility.rest.response.chunk.Value;
import milerix.testsupport.TestEnv;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;

/** The per-dialect chunk query (distinct values and their counts) on PostgreSQL and MariaDB, and its refusals. */
public class ChunkServiceTest {

    @BeforeClass
    public static void start() throws Exception {
        TestEnv.start();
        TestEnv.seed("examples/query-service.json");
        // The scripts are split on ";\n", so each statement must end its line with a semicolon;
        // TestEnv.exec skips the blank piece left after the last one.
        TestEnv.exec(TestEnv.PG_URL, new String(Files.readAllBytes(Paths.get("examples/query-service/postgres.sql"))).split(";\n"));
        TestEnv.exec(TestEnv.MARIADB_URL, new String(Files.readAllBytes(Paths.get("examples/query-service/mariadb.sql"))).split(";\n"));
    }

    /**
     * StringBuilder.append writes a null chunk as "null", which is how a row with no value shows
     * up in the expected strings.
     */
    private static String chunks(ChunkResponse response) {
        assertNull(response.getError());
        StringBuilder s = new StringBuilder();
        for (Value v : response.getResult().getValues())
            s.append(v.getChunk()).append('=').append(v.getCount()).append(' ');
        return s.toString().trim();
    }

    @Test
    public void postgresChunksAQuotedColumn() throws Exception {
        String result = chunks(new ChunkService().getChunks("5f0000000000000000000814", "region", null, 0));
        // Only the count of east is fixed; the test requires exactly three distinct regions but
        // leaves the other two counts open.
        assertEquals(3, result.split(" ").length);
        assertEquals(true, result.contains("east=3"));
    }

    @Test
    public void mariaDbChunksByDerivedMonth() throws Exception {
        String result = chunks(new ChunkService().getChunks("5f0000000000000000000815", "placed", "month", 0));
        // The whole string is compared, so this pins both the two-digit month chunks and their
        // order, with the null chunk first and counted once.
        assertEquals("null=1 01=2 02=1 03=1", result);
    }

    @Test
    public void unknownTableMissingColumnAndUnsupportedDatabaseAreRefused() throws Exception {
        ChunkService service = new ChunkService();
        assertEquals(1001, service.getChunks("5f00000000000000000008ff", "region", null, 0).getError().getCode());
        // A null column name is refused with 1021, distinct from the 1001 returned for an unknown
        // table id.
        assertEquals(1021, service.getChunks("5f0000000000000000000815", null, null, 0).getError().getCode());
        // The seeded source is copied under a new _id and its connection changed in memory before
        // insert, so the seeded document itself is left unchanged for other tests.
        BasicDBObject source = (BasicDBObject) TestEnv.db().getCollection("sources").findOne(new ObjectId("5f0000000000000000000804"));
        ((BasicDBObject) source.append("_id", new ObjectId()).get("connection")).put("database", "HIVE");
        TestEnv.db().getCollection("sources").insert(source);
        ObjectId table = new ObjectId();
        TestEnv.db().getCollection("tables").insert(new BasicDBObject("_id", table).append("source", source.get("_id"))
                .append("origTableName", "orders").append("source_columns", java.util.Arrays.asList(new BasicDBObject("name", "region").append("origName", "region"))));
        // The expected description begins with a space and must match exactly.
        assertEquals(" Chunking not supported for HIVE", service.getChunks(table.toString(), "region", null, 0).getError().getDescription());
    }
}
