/*
 * Builds file sources of subtype json on the local file system and checks what
 * JsonService.getFlatSchema returns: merged field types, the row-count limit, and error codes.
 * @BeforeClass writes a temporary folder holding lines.json, two line records where a is 1 then
 * 2.5 and b appears only in the second, and bad/broken.json, a truncated object. Each call inserts
 * a new source document, so tests do not share sources.
 */
package milerix.tools.QueryServiceUtility.query.service.filecrawler.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;

import milerix.testsupport.TestEnv;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.json.simple.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The answers of JSON type detection behind /json/get/flatschema: record scope, invalid files, paths outside the source. */
public class JsonServiceTest {
    /**
     * Shared by all tests; it is created once and not deleted.
     */
    private static Path dir;

    @BeforeClass
    public static void start() throws Exception {
        TestEnv.start();
        dir = Files.createTempDirectory("qs-json");
        Files.write(dir.resolve("lines.json"), "{\"a\":1}\n{\"a\":2.5,\"b\":\"x\"}\n".getBytes());
        Files.createDirectories(dir.resolve("bad"));
        Files.write(dir.resolve("bad/broken.json"), "{\"a\":".getBytes());
    }

    private static JSONObject flatSchema(String scope, String base, String filepaths) {
        return flatSchema(new ObjectId(), scope, base, filepaths);
    }

    /**
     * The id can be supplied so a test can attach entity_configs to the source first; with a null
     * filepaths the body carries only source_id and no filepaths key at all.
     */
    private static JSONObject flatSchema(ObjectId id, String scope, String base, String filepaths) {
        TestEnv.db().getCollection("sources").insert(new BasicDBObject("_id", id).append("source_base_path", base)
                .append("sourceType", "file").append("sourceSubtype", "json").append("connection", new BasicDBObject("host_type", "local_fs").append("record_scope", scope)));
        String body = "{\"source_id\":\"" + id + "\"" + (filepaths == null ? "" : ",\"filepaths\":[\"" + filepaths + "\"]") + "}";
        return new JsonService().getFlatSchema(new ByteArrayInputStream(body.getBytes()));
    }

    @Test
    public void lineScopeMergesTheTypesOfEveryRecord() {
        Map<Object, Object> types = new HashMap<>();
        // Walks result.model.nodes and maps each node's name to its properties.type.
        for (Object n : (List<?>) ((Map<?, ?>) ((Map<?, ?>) flatSchema("line", dir.toString(), dir + "/lines.json").get("result")).get("model")).get("nodes"))
            types.put(((Map<?, ?>) n).get("name"), ((Map<?, ?>) ((Map<?, ?>) n).get("properties")).get("type"));
        // a is read as int from the first record and 2.5 from the second widens it to double; b
        // exists only in the second record and is string.
        assertEquals("double", types.get("a"));
        assertEquals("string", types.get("b"));
    }

    @Test
    public void lineScopeStopsAtTheDetectionRowCount() {
        ObjectId id = new ObjectId();
        // This source-scoped JSON_TYPE_DETECTION_ROW_COUNT of 1 limits reading to the first line,
        // so a stays int and b is never seen.
        TestEnv.db().getCollection("entity_configs").insert(new BasicDBObject("entityId", id).append("entityType", "source").append("isActive", true)
                .append("key", "JSON_TYPE_DETECTION_ROW_COUNT").append("value", "1"));
        Map<Object, Object> types = new HashMap<>();
        for (Object n : (List<?>) ((Map<?, ?>) ((Map<?, ?>) flatSchema(id, "line", dir.toString(), dir + "/lines.json").get("result")).get("model")).get("nodes"))
            types.put(((Map<?, ?>) n).get("name"), ((Map<?, ?>) ((Map<?, ?>) n).get("properties")).get("type"));
        // The flatSchema call must reuse this id, or the setting would apply to a different
        // source.
        assertEquals("int", types.get("a"));
        assertEquals(null, types.get("b"));
    }

    @Test
    public void anInvalidFileIsAnsweredAsInvalidJsonNamingTheFile() {
        // The base path is the bad folder and no filepaths are sent, so broken.json is the file
        // examined; the error is code 4 and the description names the file.
        Map<?, ?> error = (Map<?, ?>) flatSchema("file", dir.resolve("bad").toString(), null).get("error");
        assertEquals(4, error.get("code"));
        assertTrue((String) error.get("description"), ((String) error.get("description")).contains("broken.json is not a valid json"));
    }

    @Test
    public void aFileOutsideTheSourceFolderIsRefused() {
        // The ".." resolves to dir/lines.json, a valid file that lies outside the base folder bad,
        // so code 2 comes from the file's location and not its content.
        Map<?, ?> error = (Map<?, ?>) flatSchema("file", dir.resolve("bad").toString(), dir + "/bad/../lines.json").get("error");
        assertEquals(2, error.get("code"));
    }
}
