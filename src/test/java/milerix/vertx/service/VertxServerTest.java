/*
 * Deploys VertxServer in-process on a free port, over documents seeded from
 * examples/query-service.json and a second Mongo server seeded for source 807. It then calls each
 * route family over HTTP and checks both the JSON answers and the documents the routes update.
 * send, call and get build requests carrying the token. at walks dotted paths through parsed JSON
 * or stored documents, and nodeTypes and columnTypes collect name-to-type maps. All tests share
 * one server and one database. Several tests change seeded documents or insert new ones under ids
 * that no other test uses.
 */
package milerix.vertx.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import de.bwaldvogel.mongo.MongoServer;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import milerix.stubs.MongoStandIn;
import milerix.testsupport.TestEnv;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bson.types.ObjectId;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.BeforeClass;
import org.junit.Test;

/** The query service deployed as the Launcher deploys it, each route family called over HTTP (seed: examples/query-service.json). */
public class VertxServerTest {
    /**
     * Sent as X-Auth-Token on every call made through call and get. The first test shows that
     * requests without it, or with another value, get 401.
     */
    private static final String TOKEN = "milerix-local-token";
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * The port is chosen before deployment so that table 816's meta_url can point at the service's
     * own page route.
     */
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        TestEnv.start();
        TestEnv.seed("examples/query-service.json");
        // The socket only reserves a free port number; it is closed before the server binds that
        // port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The second Mongo server takes an ephemeral port, and source 807's connection.port is set
        // to the port it got.
        MongoServer sourceMongo = MongoStandIn.start("127.0.0.1", 0, null, null, null);
        MongoStandIn.seed(sourceMongo, "examples/query-service/source-mongo.json");
        set("sources", "807", "connection.port", sourceMongo.getLocalAddress().getPort());
        set("tables", "816", "ingestion_configuration.rest_crawl_configuration.meta_url", "http://127.0.0.1:" + port + "/genericrestapi/page/1");
        // Deployment is asynchronous, so its callback completes a future. Waiting at most 60
        // seconds makes start fail when deployment fails or hangs.
        CompletableFuture<String> deployed = new CompletableFuture<>();
        Vertx.vertx().deployVerticle(VertxServer.class.getName(), new DeploymentOptions().setConfig(new JsonObject().put("http.port", port)),
                r -> { if (r.succeeded()) deployed.complete(r.result()); else deployed.completeExceptionally(r.cause()); });
        deployed.get(60, TimeUnit.SECONDS);
    }

    private static ObjectId id(String suffix) {
        // A 21-character hex prefix plus a three-character suffix gives the 24 hex digits an
        // ObjectId needs; for example, "801" gives 5f0000000000000000000801. Suffixes must be
        // exactly three characters.
        return new ObjectId("5f0000000000000000000" + suffix);
    }

    private static void set(String collection, String suffix, String field, Object value) {
        // The field is a dotted path, so it can reach nested values and list positions such as
        // model.tasks.2.task_properties.
        TestEnv.db().getCollection(collection).update(new BasicDBObject("_id", id(suffix)), new BasicDBObject("$set", new BasicDBObject(field, value)));
    }

    private static HttpResponse<String> send(String path, String body, String token) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).header("Content-Type", "application/json");
        // A null token omits the header, which is how the 401 cases are sent.
        if (token != null) b.header("X-Auth-Token", token);
        // A null body makes a GET, and anything else makes a POST with that body. The JSON content
        // type header is sent either way.
        return HTTP.send(body == null ? b.GET().build() : b.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JSONObject call(String path, String body) throws Exception {
        HttpResponse<String> r = send(path, body, TOKEN);
        // The body is the assertion message, so an unexpected status shows the server's answer.
        // Routes report failures inside a 200 body, which later asserts read through error.
        assertEquals(r.body(), 200, r.statusCode());
        return (JSONObject) new JSONParser().parse(r.body());
    }

    private static JSONObject get(String path) throws Exception {
        return call(path, null);
    }

    private static Object at(Object json, String path) {
        // Digit-only segments index lists and other segments are map keys; for example,
        // "result.tables.0.name" takes the name of the first table. A missing key yields null,
        // which works only at the last segment.
        for (String k : path.split("\\."))
            json = k.matches("\\d+") ? ((List<?>) json).get(Integer.parseInt(k)) : ((Map<?, ?>) json).get(k);
        return json;
    }

    /** name -> type of the flat schema's nodes */
    private static Map<String, Object> nodeTypes(JSONObject response) {
        // putIfAbsent keeps the type of the first node with a given name when nested nodes repeat
        // a name.
        Map<String, Object> types = new HashMap<>();
        for (Object n : (JSONArray) at(response, "result.model.nodes"))
            types.putIfAbsent((String) ((Map<?, ?>) n).get("name"), at(n, "properties.type"));
        return types;
    }

    private static Map<String, Object> columnTypes(String tableSuffix) {
        Map<String, Object> types = new HashMap<>();
        // Types are read from the stored tables document, which shows what a crawl wrote rather
        // than what the route returned.
        for (Object c : (BasicDBList) TestEnv.db().getCollection("tables").findOne(id(tableSuffix)).get("columns"))
            types.put((String) ((DBObject) c).get("name"), ((DBObject) c).get("type"));
        return types;
    }

    @Test
    public void signInIsRefusedWithoutTheConfiguredTokenOnEveryMount() throws Exception {
        // Both a GET without a token and a POST with a wrong token are refused.
        assertEquals(401, send("/json/get/status", null, null).statusCode());
        assertEquals(401, send("/QueryService/json/save", "{}", "wrong").statusCode());
        // The same status route answers on the root and on three mount prefixes.
        for (String mount : new String[] {"", "/services/ingestion", "/QueryService", "/queryservice"})
            assertEquals("successfully deployed", get(mount + "/json/get/status").get("status"));
        assertEquals("orchestrator v1 query service running", get("/orchestrator/ping").get("status"));
    }

    @Test
    public void jsonFlatSchemaOfTwoFilesThenTableAndSave() throws Exception {
        // The flat schema of JSON source 801 comes back as nodes and is also stored as json_schema
        // on the source document.
        JSONObject schema = call("/json/get/flatschema", "{\"source_id\":\"5f0000000000000000000801\"}");
        Map<String, Object> types = nodeTypes(schema);
        assertEquals("int", types.get("id"));
        assertEquals("double", types.get("price"));
        assertEquals("struct", types.get("addr"));
        assertEquals("array", types.get("tags"));
        assertNotNull(TestEnv.db().getCollection("sources").findOne(id("801")).get("json_schema"));
        JSONArray nodes = (JSONArray) at(schema, "result.model.nodes");
        // The addr node's key is looked up so that it can be sent as selected_node_keys; the table
        // built from it is named _addr, and its first column is city.
        Object addrKey = null;
        for (Object n : nodes)
            if ("addr".equals(((Map<?, ?>) n).get("name"))) addrKey = ((Map<?, ?>) n).get("key");
        // model is left without its closing brace, so each request appends its own fields and then
        // closes the object.
        String model = "{\"source_id\":\"5f0000000000000000000801\",\"model\":{\"nodes\":" + nodes.toJSONString() + "}";
        JSONObject table = call("/json/get/table", model + ",\"selected_node_keys\":[" + addrKey + "]}");
        assertEquals("_addr", at(table, "result.table.table"));
        assertEquals("city", at(table, "result.table.columns.0.name"));
        assertEquals("success", at(call("/json/save", model + "}"), "result.status"));
        // An unknown source id is answered with error code 5 in the body.
        assertEquals(5L, at(call("/json/get/flatschema", "{\"source_id\":\"5f00000000000000000008ff\"}"), "error.code"));
    }

    @Test
    public void xmlFlatSchemaFromXsd() throws Exception {
        JSONObject schema = call("/xml/get/flatschema", "{\"source_id\":\"5f0000000000000000000802\",\"xsd_filepath\":\"examples/query-service/orders.xsd\",\"root_with_ns_prefix\":\"orders\"}");
        Map<String, Object> types = nodeTypes(schema);
        assertEquals("array", types.get("order"));
        assertEquals("decimal", types.get("amount"));
        assertEquals("date", types.get("placed"));
        assertEquals("string", types.get("status"));
        assertEquals("orders", TestEnv.db().getCollection("sources").findOne(id("802")).get("root_with_ns_prefix"));
        // the xsd must be under the source's base path (801's is examples/query-service/json)
        assertEquals(10L, at(call("/xml/get/flatschema", "{\"source_id\":\"5f0000000000000000000801\",\"xsd_filepath\":\"examples/query-service/orders.xsd\",\"root_with_ns_prefix\":\"orders\"}"), "error.code"));
        // The refused call did not write root_with_ns_prefix onto source 801.
        assertNull(TestEnv.db().getCollection("sources").findOne(id("801")).get("root_with_ns_prefix"));
    }

    @Test
    public void copybookRecrawlRewritesColumns() throws Exception {
        // Recrawling the copybook rewrites table 813's stored columns with their types.
        assertEquals(true, get("/copybook/singletable/crawl?sourceId=5f0000000000000000000802&tableId=5f0000000000000000000813").get("success"));
        Map<String, Object> types = columnTypes("813");
        assertEquals("varchar", types.get("CUST_NAME"));
        assertEquals("decimal", types.get("BALANCE"));
    }

    @Test
    public void dfiMetacrawlDetectsCsvTypes() throws Exception {
        assertEquals(true, get("/dfi/runmetacrawl?tableId=5f0000000000000000000811&sourceId=5f0000000000000000000802").get("success"));
        Map<String, Object> types = columnTypes("811");
        assertEquals("int", types.get("id"));
        assertEquals("date", types.get("joined"));
        assertEquals("double", types.get("score"));
        // An unknown table id is answered with error true.
        assertEquals(true, get("/dfi/runmetacrawl?tableId=5f00000000000000000008ff&sourceId=5f0000000000000000000802").get("error"));
    }

    @Test
    public void fixedWidthMetacrawlKeepsPositions() throws Exception {
        assertEquals(true, get("/fixedwidth/runmetacrawl?tableId=5f0000000000000000000812&sourceId=5f0000000000000000000802").get("success"));
        // The fourth column keeps its name, type and start position 18 after the crawl.
        DBObject score = (DBObject) ((BasicDBList) TestEnv.db().getCollection("tables").findOne(id("812")).get("columns")).get(3);
        assertEquals("score", score.get("name"));
        assertEquals("int", score.get("type"));
        assertEquals(18, score.get("start_position"));
    }

    @Test
    public void sourceChunksOfAMariaDbColumn() throws Exception {
        // The script is split on ";\n" and run one statement at a time.
        TestEnv.exec(TestEnv.MARIADB_URL, new String(Files.readAllBytes(Paths.get("examples/query-service/mariadb.sql"))).split(";\n"));
        JSONObject chunks = get("/source/getDistinctValuesForColumn?table_id=5f0000000000000000000815&column=region");
        assertNull(chunks.get("error"));
        // The route answers with three chunks for column region.
        assertEquals(3, ((List<?>) at(chunks, "result.values")).size());
        // Without a column parameter the route answers with error code 1021.
        assertEquals(1021L, at(get("/source/getDistinctValuesForColumn?table_id=5f0000000000000000000815"), "error.code"));
    }

    @Test
    public void hiveMetastoreTablesAndSampleRows() throws Exception {
        // Loads the Hive and Postgres scripts that the metacrawl and the sample-row routes read.
        TestEnv.exec("jdbc:hive2://127.0.0.1:10000/default", new String(Files.readAllBytes(Paths.get("examples/query-service/hive.sql"))).split(";\n"));
        TestEnv.exec(TestEnv.PG_URL, new String(Files.readAllBytes(Paths.get("examples/query-service/postgres.sql"))).split(";\n"));
        JSONObject tables = get("/hive_metacrawl/get/tables?cluster_id=5f0000000000000000000821");
        Object schema = null;
        // Only the schema named qs_src_qs_dst is checked; its first table is the step-one output.
        for (Object s : (List<?>) at(tables, "result.hive_schemas"))
            if ("qs_src_qs_dst".equals(((Map<?, ?>) s).get("name"))) schema = s;
        assertEquals("replication_step1_output", at(schema, "tables.0.name"));
        // The metacrawl records its outcome on cluster 821.
        assertEquals("successful", TestEnv.db().getCollection("clusters").findOne(id("821")).get("last_metacrawl_status"));
        // Sample rows for task t1 of run 823, capped at 10; two rows come back, the first with
        // path /a/b.
        JSONObject rows = get("/hive_metacrawl/get/samplerows?workflowRunId=5f0000000000000000000823&taskId=t1&taskType=replicator_diff_computation&limit=10");
        assertEquals(2, ((List<?>) rows.get("result")).size());
        assertEquals("/a/b", at(rows, "result.0.path"));
        // Builds a state table with three rows in schema bar. The two following updates name that
        // table and schema in entries 3 and 4 of the advanced properties of the task at index 2.
        TestEnv.exec(TestEnv.PG_URL, "drop schema if exists bar cascade", "create schema bar", "create table bar.repl_state(id int)", "insert into bar.repl_state values (1),(2),(3)");
        set("workflow_runs", "823", "model.tasks.2.task_properties.cluster_advance_properties.3.value", "repl_state");
        set("workflow_runs", "823", "model.tasks.2.task_properties.cluster_advance_properties.4.value", "bar");
        String state = "/hive_metacrawl/get/mysql/samplerows?workflowRunId=5f0000000000000000000823&taskId=t3&taskType=replicator_incremental&limit=";
        // limit caps the rows: 2 gives 2 rows, and 10 gives all 3.
        assertEquals(2, ((List<?>) get(state + 2).get("result")).size());
        assertEquals(3, ((List<?>) get(state + 10).get("result")).size());
        DBObject run = TestEnv.db().getCollection("workflow_runs").findOne(id("823"));
        // The last rows served are stored on their task in the run document: 3 on task index 2,
        // while task index 0 keeps its 2 from the t1 call.
        assertEquals(3, ((List<?>) at(run, "model.tasks.2.sampleRows")).size());
        assertEquals(2, ((List<?>) at(run, "model.tasks.0.sampleRows")).size());
        // $pull removes the STATE_DB_SCHEMA entry, and property 0 is then given a URL with
        // currentSchema=bar. The same three rows come back without the separate schema property.
        TestEnv.db().getCollection("workflow_runs").update(new BasicDBObject("_id", id("823")), BasicDBObject.parse("{$pull: {'model.tasks.2.task_properties.cluster_advance_properties': {key: 'STATE_DB_SCHEMA'}}}"));
        set("workflow_runs", "823", "model.tasks.2.task_properties.cluster_advance_properties.0.value", TestEnv.PG_URL + "?currentSchema=bar");
        assertEquals(3, ((List<?>) get(state + 10).get("result")).size());
    }

    @Test
    public void genericRestSchemaCrawledFromTheServicesOwnPage() throws Exception {
        // The service's own page route is fetched directly with the token and a bearer header;
        // page 2 holds the expected record.
        HttpResponse<String> page = HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/genericrestapi/page/2"))
                .header("X-Auth-Token", TOKEN).header("Authorization", "Bearer 1234").build(), HttpResponse.BodyHandlers.ofString());
        assertTrue(page.body(), page.body().contains("Jordan"));
        // Source 805's connection test succeeds against the service's own page routes.
        assertEquals(true, get("/genericrestapi/testconnection?sourceId=5f0000000000000000000805").get("success"));
        // The schema is sampled through table 816, whose meta_url start pointed at page 1.
        Map<String, Object> types = nodeTypes(call("/genericrestapi/get/flatschema", "{\"source_id\":\"5f0000000000000000000805\",\"table_id\":\"5f0000000000000000000816\"}"));
        assertEquals("string", types.get("name"));
        assertEquals("int", types.get("age"));
    }

    @Test
    public void customRestSchemaThroughTheExtensionJarsClass() throws Exception {
        Files.createDirectories(Paths.get("target/custom-rest/jar"));
        // Compiles CustomPages.java with the test class path into target/custom-rest, then packs
        // that one class into pages.jar. Extension document 809 names the folder holding the jar.
        javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"), "-d", "target/custom-rest", "examples/query-service/CustomPages.java");
        java.util.spi.ToolProvider.findFirst("jar").get().run(System.out, System.err, "cf", "target/custom-rest/jar/pages.jar", "-C", "target/custom-rest", "CustomPages.class");
        TestEnv.db().getCollection("ingestion_extensions").insert(new BasicDBObject("_id", id("809")).append("path", Paths.get("target/custom-rest/jar").toAbsolutePath().toString()));
        // Copies source 805 and table 816 under new ids. putAll replaces top-level fields whole,
        // so the copy's connection holds only the custom class, its extension and no
        // authentication.
        DBObject source = TestEnv.db().getCollection("sources").findOne(id("805")), table = TestEnv.db().getCollection("tables").findOne(id("816"));
        source.putAll((DBObject) BasicDBObject.parse("{_id: {$oid: '5f0000000000000000000808'}, sourceSubtype: 'rest_custom', connection: {auth_mechanism: 'none', class_name: 'CustomPages', extension_id: '5f0000000000000000000809'}}"));
        table.putAll((DBObject) BasicDBObject.parse("{_id: {$oid: '5f0000000000000000000817'}, source: {$oid: '5f0000000000000000000808'}}"));
        TestEnv.db().getCollection("sources").insert(source);
        TestEnv.db().getCollection("tables").insert(table);
        Map<String, Object> types = nodeTypes(call("/genericrestapi/get/flatschema", "{\"source_id\":\"5f0000000000000000000808\",\"table_id\":\"5f0000000000000000000817\"}"));
        assertEquals("string", types.get("name"));
        assertEquals("int", types.get("age"));
        // The output path and database are cleared so that the crawl below starts from nothing.
        org.apache.commons.io.FileUtils.deleteDirectory(new java.io.File("/tmp/milerix-test/custom-rest"));
        TestEnv.exec("jdbc:hive2://127.0.0.1:10000/default", "drop database if exists qs_custom cascade");
        set("sources", "808", "hive_schema", "qs_custom");
        set("tables", "817", "hdfs_path", "/tmp/milerix-test/custom-rest/people");
        // Gives table 817 two columns, page 1 as its base URL, Hive table people in parquet, and a
        // JSON schema whose root struct (key 0) is the parent of nodes 1 and 2.
        TestEnv.db().getCollection("tables").update(new BasicDBObject("_id", id("817")), BasicDBObject.parse("{$set: {columns: [{name: 'name', sqlType: 12, json_schema_node_key: 1}, {name: 'age', sqlType: 4, json_schema_node_key: 2}],"
                + " 'ingestion_configuration.rest_crawl_configuration.base_url_group': ['http://127.0.0.1:" + port + "/genericrestapi/page/1'], 'ingestion_configuration.hive_table_name': 'people', 'ingestion_configuration.storage_format': 'parquet', 'ingestion_configuration.json_schema_breadcrumb': [{json_schema_node_key: 0, selected: true}],"
                + " 'ingestion_configuration.json_schema': [{name: '', key: 0, properties: {type: 'struct', sqlType: 2002}}, {name: 'name', key: 1, parent: 0, properties: {type: 'string', sqlType: 12}}, {name: 'age', key: 2, parent: 0, properties: {type: 'int', sqlType: 4}}]}}"));
        // The crawl reads its source and table from this job's params; the job id is the only
        // argument.
        TestEnv.db().getCollection("jobs").insert(BasicDBObject.parse("{_id: {$oid: '5f0000000000000000000891'}, params: {source: '5f0000000000000000000808', tables: [{_id: {$oid: '5f0000000000000000000817'}}]}}"));
        milerix.tools.stub.CustomRestSparkWrapper.main(new String[] {"5f0000000000000000000891"});
        // Starting at page 1 yields both records, ordered here by age.
        assertEquals(java.util.Arrays.asList("Alex\t30", "Jordan\t31"), TestEnv.rows("jdbc:hive2://127.0.0.1:10000/default", "select name, age from qs_custom.people order by age"));
        // from a base URL on page 2: each page once, in order
        org.apache.commons.io.FileUtils.deleteDirectory(new java.io.File("/tmp/milerix-test/custom-rest-page2"));
        // A separate database and path keep the first crawl's rows out of this count.
        TestEnv.exec("jdbc:hive2://127.0.0.1:10000/default", "drop database if exists qs_custom_page2 cascade");
        set("sources", "808", "hive_schema", "qs_custom_page2");
        set("tables", "817", "hdfs_path", "/tmp/milerix-test/custom-rest-page2/people");
        set("tables", "817", "ingestion_configuration.rest_crawl_configuration.base_url_group", java.util.Arrays.asList("http://127.0.0.1:" + port + "/genericrestapi/page/2"));
        TestEnv.db().getCollection("jobs").insert(BasicDBObject.parse("{_id: {$oid: '5f00000000000000000008a1'}, params: {source: '5f0000000000000000000808', tables: [{_id: {$oid: '5f0000000000000000000817'}}]}}"));
        milerix.tools.stub.CustomRestSparkWrapper.main(new String[] {"5f00000000000000000008a1"});
        // Starting at page 2 yields only that page's record.
        assertEquals(java.util.Arrays.asList("Jordan\t31"), TestEnv.rows("jdbc:hive2://127.0.0.1:10000/default", "select name, age from qs_custom_page2.people"));
        // a base URL that can't be fetched fails the crawl
        set("tables", "817", "ingestion_configuration.rest_crawl_configuration.base_url_group", java.util.Arrays.asList("http://127.0.0.1:1/genericrestapi/page/1"));
        TestEnv.db().getCollection("jobs").insert(BasicDBObject.parse("{_id: {$oid: '5f00000000000000000008b1'}, params: {source: '5f0000000000000000000808', tables: [{_id: {$oid: '5f0000000000000000000817'}}]}}"));
        // crawl returns the outcome as a boolean, false for the unreachable base URL; the new job
        // id keeps earlier job documents out of this run.
        assertEquals(false, milerix.tools.stub.CustomRestSparkWrapper.crawl("5f00000000000000000008b1"));
        // a token response without the token fails the crawl instead of sending Bearer $authtoken
        String headers = "[{key: 'X-Auth-Token', value: '" + TOKEN + "'}, {key: 'Authorization', value: 'Bearer 1234'}]";
        set("sources", "808", "connection", BasicDBObject.parse("{auth_mechanism: 'oauth_2.0', request_type: 'GET', request_params: [], request_headers: " + headers + ", class_name: 'CustomPages',"
                + " extension_id: '5f0000000000000000000809', auth_details: {oauth_url: 'http://127.0.0.1:" + port + "/genericrestapi/page/1', oauth_token_json_path: '$.access_token'}}"));
        set("tables", "817", "ingestion_configuration.rest_crawl_configuration.request_headers", BasicDBObject.parse("{h: " + headers.replace("1234", "$authtoken") + "}").get("h"));
        set("tables", "817", "ingestion_configuration.rest_crawl_configuration.base_url_group", java.util.Arrays.asList("http://127.0.0.1:" + port + "/genericrestapi/page/1"));
        TestEnv.db().getCollection("jobs").insert(BasicDBObject.parse("{_id: {$oid: '5f00000000000000000008c1'}, params: {source: '5f0000000000000000000808', tables: [{_id: {$oid: '5f0000000000000000000817'}}]}}"));
        // The oauth URL answers with the page body, where $.access_token finds nothing, and the
        // table's Authorization header holds $authtoken.
        assertEquals(false, milerix.tools.stub.CustomRestSparkWrapper.crawl("5f00000000000000000008c1"));
    }

    @Test
    public void genericRestTokenFetchedWithTheConfiguredGet() throws Exception {
        // Copies source 805 as 80a with an oauth GET against page 1. The token is read with
        // $.name, which the page has.
        DBObject source = TestEnv.db().getCollection("sources").findOne(id("805"));
        source.putAll((DBObject) BasicDBObject.parse("{_id: {$oid: '5f000000000000000000080a'}, connection: {auth_mechanism: 'oauth_2.0', request_type: 'GET', request_params: [],"
                + " request_headers: [{key: 'X-Auth-Token', value: '" + TOKEN + "'}, {key: 'Authorization', value: 'Bearer 1234'}],"
                + " auth_details: {oauth_url: 'http://127.0.0.1:" + port + "/genericrestapi/page/1', oauth_token_json_path: '$.name'}}}"));
        TestEnv.db().getCollection("sources").insert(source);
        // The connection test succeeds because the configured path finds a value in the token
        // response.
        assertEquals(true, get("/genericrestapi/testconnection?sourceId=5f000000000000000000080a").get("success"));
        // a token URL that can't be reached fails the schema crawl instead of sampling the data
        set("sources", "80a", "connection.auth_details.oauth_url", "http://127.0.0.1:1/token");
        JSONObject failed = call("/genericrestapi/get/flatschema", "{\"source_id\":\"5f000000000000000000080a\",\"table_id\":\"5f0000000000000000000816\"}");
        // The failure is carried in the 200 body, with an error and a message naming the source.
        assertTrue(failed.toJSONString(), failed.get("error") != null && failed.toJSONString().contains("Authentication failed for source 5f000000000000000000080a"));
    }

    @Test
    public void maprdbListsOnlyTablesNotYetLinked() throws Exception {
        // Before anything is linked, source 806 lists two tables.
        assertEquals(2, ((List<?>) at(get("/maprdb/get/tables?source_id=5f0000000000000000000806"), "result.tables")).size());
        ObjectId linked = new ObjectId();
        // A tables document carrying users' absolute table path is linked through source 806's
        // tables list; after that, only visits is offered.
        TestEnv.db().getCollection("tables").insert(new BasicDBObject("_id", linked).append("origTableName", "users")
                .append("maprdb-table-path", Paths.get("examples/query-service/maprdb/users").toAbsolutePath().toString()));
        set("sources", "806", "tables", java.util.Arrays.asList(linked));
        JSONObject tables = get("/maprdb/get/tables?source_id=5f0000000000000000000806");
        assertEquals(1, ((List<?>) at(tables, "result.tables")).size());
        assertEquals("visits", at(tables, "result.tables.0.hive-table-name"));
    }

    @Test
    public void mongoNewCollectionsAndTheirSchema() throws Exception {
        assertEquals(true, get("/mongo/testconnection?sourceId=5f0000000000000000000807").get("success"));
        // The first call reports two new collections and the second reports none, so the first
        // call records them in mongo_collections, where customers is looked up next.
        assertEquals(2, ((List<?>) get("/mongo/get/new_collections?sourceId=5f0000000000000000000807").get("new_collections")).size());
        assertEquals(0, ((List<?>) get("/mongo/get/new_collections?sourceId=5f0000000000000000000807").get("new_collections")).size());
        Object collection = TestEnv.db().getCollection("mongo_collections").findOne(new BasicDBObject("collection_name", "customers")).get("_id");
        Map<String, Object> types = nodeTypes(call("/mongo/get/flatschema", "{\"source_id\":\"5f0000000000000000000807\",\"collection_id\":\"" + collection + "\"}"));
        assertEquals("array", types.get("tags"));
        assertEquals("timestamp", types.get("updated"));
        assertEquals("double", types.get("score"));
        // The schema route stores json_schema on the collection document.
        assertNotNull(TestEnv.db().getCollection("mongo_collections").findOne(collection).get("json_schema"));
    }

    @Test
    public void orchestratorStoresASubmittedQueryAndAnswersItsStatus() throws Exception {
        // Submit returns a query_id, and status echoes the stored query text.
        String queryId = (String) call("/orchestrator/query/submit", "{\"query\":\"select 1\"}").get("query_id");
        JSONObject status = get("/orchestrator/query/status?query_id=" + queryId);
        assertEquals("select 1", status.get("query"));
        assertNotNull(status.get("status"));
        // A body without query is answered with 400 in error.code, while the HTTP status stays
        // 200.
        assertEquals(400L, at(call("/orchestrator/query/submit", "{\"q\":1}"), "error.code"));
    }

    @Test
    public void routesWhoseHostsAreMissingAnswerTheirServicesErrors() throws Exception {
        // Each route answers with HTTP 200 and an error in the body: code 1003 for the stream
        // submit, and error true for the other two.
        assertEquals(1003L, at(get("/stream/submitJob?job_id=5f00000000000000000008ff&submit_mech=process"), "error.code"));
        assertEquals(true, get("/sfdc/testconnection?sourceId=5f0000000000000000000806").get("error"));
        assertEquals(true, get("/replicator/explorepaths3?replicatorEntityId=5f00000000000000000008ff").get("error"));
    }
}
