/*
 * Covers how Crawler.main reads each file format and REST source into Hive, one crawl per test.
 * Each test writes its input under CrawlTestSupport.BASE/formats or starts a local HttpServer,
 * then calls crawl. crawl saves a source, a table and a job document in MongoDB, runs the job,
 * checks that it completed and returns its id. The test then reads the loaded rows with hive. The
 * static counter next gives each crawl its own ids, and each test uses its own name and Hive
 * schema crawl_test_<name>, so tests share no tables. A test that needs the last job or table id
 * rebuilds it from next right after its crawl.
 */
package milerix.discovery.filecrawler.generic;

import static milerix.testsupport.CrawlTestSupport.BASE;
import static milerix.testsupport.CrawlTestSupport.hive;
import static milerix.testsupport.CrawlTestSupport.job;
import static milerix.testsupport.CrawlTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.sun.net.httpserver.HttpServer;

import milerix.testsupport.CrawlTestSupport;
import milerix.testsupport.TestEnv;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each file format's own path through Crawler's main (local_fs, and a CSV over SFTP), each into a Hive table. */
public class FormatCrawlTest {
    /**
     * Counts crawl calls and supplies the last two digits of each new source, table and job id;
     * the ids stay 24 hex digits only while the count stays below 100.
     */
    private static int next = 0;

    @BeforeClass
    public static void start() throws Exception {
        // No document file is loaded here; each test saves its own documents through crawl.
        CrawlTestSupport.start(null, "formats", "hdfs/formats");
    }

    /** Adds a source (under BASE/formats/name), its table and a job of the given type; returns the job id. */
    private static String crawl(String name, String subtype, String jobType, String conn, String conf, String cols, String srcExtra) {
        // With next at 0, the first call makes n "01", giving ids ending in 6001 for the source,
        // 6101 for the table and 6201 for the job.
        String n = String.format("%02d", ++next), src = "5f00000000000000000060" + n, tab = "5f00000000000000000061" + n, job = "5f00000000000000000062" + n;
        // Input is read from BASE/formats/<name>, and the Hive schema is crawl_test_<name>, the
        // name the hive queries use. conn and srcExtra are written verbatim into the JSON, so
        // srcExtra must be empty or start with a comma.
        TestEnv.db().getCollection("sources").save(BasicDBObject.parse("{_id: {$oid: '" + src + "'}, sourceType: 'file', sourceSubtype: '" + subtype
                + "', hdfs_path: '" + BASE + "/hdfs/formats/" + name + "', source_base_path: '" + BASE + "/formats/" + name + "', hive_schema: 'crawl_test_" + name
                + "', connection: " + conn + srcExtra + "}"));
        // Every table here is a full load of the /t subfolder into ORC with no natural or
        // partition keys. conf continues this object, so it too must be empty or start with a
        // comma.
        String ic = "{sync_type: 'full-load', hive_table_name: '" + name + "', source_relative_path: '/t', processing_level: 'record', storage_format: 'orc',"
                + " natural_key: [], partition_key: [], generate_history_view: false, number_of_secondary_partitions: 1, number_of_reducers: 1" + conf + "}";
        TestEnv.db().getCollection("tables").save(BasicDBObject.parse("{_id: {$oid: '" + tab + "'}, source: {$oid: '" + src + "'}, table: '" + name
                + "', origTableName: '" + name + "', hdfs_path: '" + BASE + "/hdfs/formats/" + name + "/t', columns: " + cols + ", ingestion_configuration: " + ic + "}"));
        // The job carries the same table id and the same ic in params.tables, so the table and its
        // job agree on the configuration.
        TestEnv.db().getCollection("jobs").save(BasicDBObject.parse("{_id: {$oid: '" + job + "'}, jobType: '" + jobType + "', entityId: {$oid: '" + src
                + "'}, params: {source: '" + src + "', jobType: '" + jobType + "', tables: [{_id: {$oid: '" + tab + "'}, origTableName: '" + name + "', ingestion_configuration: " + ic + "}]}}"));
        Crawler.main(new String[] {"-jobId", job});
        // assertEquals throws an AssertionError, not a RuntimeException, when the job did not
        // complete.
        assertEquals("completed", job(job).get("status"));
        return job;
    }

    /**
     * Defaults the job type to a semistructured crawl; the structured formats and metadata jobs
     * call the full version with their own type.
     */
    private static String crawl(String name, String subtype, String conn, String conf, String cols, String srcExtra) {
        return crawl(name, subtype, "source_semistructured_crawl", conn, conf, cols, srcExtra);
    }

    /**
     * Columns id (INTEGER) and name (VARCHAR), linked to FLAT's schema nodes 1 and 2.
     */
    private static final String ID_NAME = "[{name: 'id', origName: 'id', sqlType: 4, json_schema_node_key: 1}, {name: 'name', origName: 'name', sqlType: 12, json_schema_node_key: 2}]";

    /** A REST page's schema: records under "data", each with an id and a name; DATA_ID_NAME are their columns. */
    private static final String DATA_SCHEMA = "[{name: '', key: 0, properties: {type: 'struct', sqlType: 2002}}, {name: 'data', key: 1, parent: 0, properties: {type: 'array', sqlType: 2003}},"
            + " {name: 'data', key: 2, parent: 1, properties: {type: 'struct', sqlType: 2002}}, {name: 'id', key: 3, parent: 2, properties: {type: 'int', sqlType: 4}},"
            + " {name: 'name', key: 4, parent: 2, properties: {type: 'string', sqlType: 12}}]",
            DATA_ID_NAME = ID_NAME.replace("key: 1", "key: 3").replace("key: 2", "key: 4");

    @Test
    public void fixedWidth() throws Exception {
        // Each line is one record, with id in characters 0-2, name in 3-7 and amount in 8-13. So
        // "001alice 12.50" splits into 001, alice and " 12.50". The padding of "bob  " and "
        // 7.25" is dropped, and 001 loads as 1.
        write("formats/fw/t/f.txt", "001alice 12.50\n002bob    7.25\n");
        crawl("fw", "structured", "source_structured_crawl", "{host_type: 'local_fs'}",
                ", source_file_type: 'fixed_width', source_file_properties: {encoding: 'UTF-8', header_rows_count: 0, pad_character: ' '}",
                "[{name: 'id', origName: 'id', sqlType: 4, start_position: 0, fieldWidth: 3}, {name: 'name', origName: 'name', sqlType: 12, start_position: 3, fieldWidth: 5},"
                        + " {name: 'amount', origName: 'amount', sqlType: 3, precision: 6, scale: 2, start_position: 8, fieldWidth: 6}]", "");
        assertEquals(Arrays.asList("1|alice|12.50", "2|bob|7.25"), hive("select id, name, amount from crawl_test_fw.fw"));
    }

    /** Overlapping columns (read by the IW fixed-width parser) over a file with a long run of blank lines between its records. */
    @Test
    public void fixedWidthOverlappingColumnsAcrossManyBlankLines() throws Exception {
        // 100000 empty lines separate the two records, and none of them may produce a row.
        write("formats/fw_overlap/t/f.txt", "001alice\n" + StringUtils.repeat("\n", 100000) + "002bob  \n");
        // code starts at position 0 with width 8, so it covers both id and name.
        crawl("fw_overlap", "structured", "source_structured_crawl", "{host_type: 'local_fs'}",
                ", source_file_type: 'fixed_width', source_file_properties: {encoding: 'UTF-8', header_rows_count: 0, pad_character: ' '}",
                "[{name: 'id', origName: 'id', sqlType: 4, start_position: 0, fieldWidth: 3}, {name: 'name', origName: 'name', sqlType: 12, start_position: 3, fieldWidth: 5},"
                        + " {name: 'code', origName: 'code', sqlType: 12, start_position: 0, fieldWidth: 8}]", "");
        // The second line's code is "002bob" with its padding dropped.
        assertEquals(Arrays.asList("1|alice|001alice", "2|bob|002bob"), hive("select id, name, code from crawl_test_fw_overlap.fw_overlap"));
    }

    /** Overlapping columns (read by the IW fixed-width parser) over a line that leaves off its trailing columns: they read as empty. */
    @Test
    public void fixedWidthOverlappingColumnsOnALineWithoutItsTrailingColumns() throws Exception {
        // The second line, "002bob", is only 6 characters long. name reads what exists of
        // positions 3-7, and note, at position 9, lies past the end.
        write("formats/fw_short/t/f.txt", "001alice x\n002bob\n");
        crawl("fw_short", "structured", "source_structured_crawl", "{host_type: 'local_fs'}",
                ", source_file_type: 'fixed_width', source_file_properties: {encoding: 'UTF-8', header_rows_count: 0, pad_character: ' '}",
                "[{name: 'id', origName: 'id', sqlType: 4, start_position: 0, fieldWidth: 3}, {name: 'name', origName: 'name', sqlType: 12, start_position: 3, fieldWidth: 5},"
                        + " {name: 'code', origName: 'code', sqlType: 12, start_position: 0, fieldWidth: 8}, {name: 'note', origName: 'note', sqlType: 12, start_position: 9, fieldWidth: 1}]", "");
        assertEquals(Arrays.asList("1|alice|001alice|x", "2|bob|002bob|"), hive("select id, name, code, note from crawl_test_fw_short.fw_short"));
    }

    @Test
    public void copybook() throws Exception {
        // The layout is a 3-digit id, a 5-character name, and a signed packed-decimal balance with
        // two decimals that takes 3 bytes.
        write("formats/cb.cbl", "       01 CUST-REC.\n          05 CUST-ID      PIC 9(3).\n          05 CUST-NAME    PIC X(5).\n          05 CUST-BAL     PIC S9(3)V99 COMP-3.\n");
        // The text fields are encoded in code page 037, the font_of_layout given below. "bob  "
        // keeps its padding so each record's text is 8 bytes.
        byte[] a = "001alice".getBytes("cp037"), b = "002bob  ".getBytes("cp037");
        // Two 11-byte records follow each other with no separator. The three bytes after each text
        // part are the balance, which the expected rows show read as 12.34 and -7.25.
        FileUtils.writeByteArrayToFile(new File(BASE + "/formats/cb/t/c.dat"), concat(a, new byte[] {0x01, 0x23, 0x4C}, b, new byte[] {0x00, 0x72, 0x5D}));
        crawl("cb", "structured", "source_structured_crawl", "{host_type: 'local_fs'}", ", source_file_type: 'copybook', source_file_properties: {path_to_copybook_layout: '"
                + BASE + "/formats/cb.cbl', dialect: '1', fileorg: '2', font_of_layout: 'cp037', cobol_splits: ''}",
                "[{name: 'id', origName: 'id', sqlType: 4}, {name: 'name', origName: 'name', sqlType: 12}, {name: 'bal', origName: 'bal', sqlType: 3, precision: 5, scale: 2}]", "");
        assertEquals(Arrays.asList("1|alice|12.34", "2|bob|-7.25"), hive("select id, name, bal from crawl_test_cb.cb"));
    }

    /**
     * A flat record schema: a root struct at key 0 with id (key 1) and name (key 2) as its
     * children.
     */
    private static final String FLAT = "[{name: '', key: 0, properties: {type: 'struct', sqlType: 2002}}, {name: 'id', key: 1, parent: 0, properties: {type: 'int', sqlType: 4}},"
            + " {name: 'name', key: 2, parent: 0, properties: {type: 'string', sqlType: 12}}]";

    @Test
    public void jsonLines() throws Exception {
        write("formats/jl/j.json", "{\"id\": 1, \"name\": \"a\"}\n{\"id\": 2, \"name\": \"b\"}\n");
        // record_scope line makes each line a record, and the breadcrumb selects the root node 0
        // as that record.
        crawl("jl", "json", "{host_type: 'local_fs', record_scope: 'line'}", ", json_schema: " + FLAT + ", json_schema_breadcrumb: [{json_schema_node_key: 0, selected: true}]", ID_NAME, "");
        assertEquals(Arrays.asList("1|a", "2|b"), hive("select id, name from crawl_test_jl.jl"));
    }

    @Test
    public void jsonWholeFiles() throws Exception {
        // a.json spans two lines, but with record_scope file it still loads as one record.
        write("formats/jf/a.json", "{\"id\": 1,\n \"name\": \"a\"}");
        write("formats/jf/b.json", "{\"id\": 2, \"name\": \"b\"}");
        crawl("jf", "json", "{host_type: 'local_fs', record_scope: 'file'}", ", json_schema: " + FLAT + ", json_schema_breadcrumb: [{json_schema_node_key: 0, selected: true}]", ID_NAME, "");
        assertEquals(Arrays.asList("1|a", "2|b"), hive("select id, name from crawl_test_jf.jf"));
    }

    /** JSON booleans given as a quoted "true" or as the number 1 load as true. */
    @Test
    public void jsonBooleansGivenAsTextOrNumber() throws Exception {
        write("formats/jl_bool/j.json", "{\"id\": 1, \"ok\": \"true\"}\n{\"id\": 2, \"ok\": 1}\n{\"id\": 3, \"ok\": 0}\n");
        // Replaces FLAT's name node with a boolean node ok (sqlType 16, BOOLEAN) at the same key,
        // 2.
        String schema = FLAT.replace("name: 'name', key: 2, parent: 0, properties: {type: 'string', sqlType: 12}", "name: 'ok', key: 2, parent: 0, properties: {type: 'boolean', sqlType: 16}");
        crawl("jl_bool", "json", "{host_type: 'local_fs', record_scope: 'line'}", ", json_schema: " + schema + ", json_schema_breadcrumb: [{json_schema_node_key: 0, selected: true}]",
                ID_NAME.replace("'name', origName: 'name', sqlType: 12", "'ok', origName: 'ok', sqlType: 16"), "");
        // The string "true" and the number 1 both become true, and 0 becomes false.
        assertEquals(Arrays.asList("1|true", "2|true", "3|false"), hive("select id, ok from crawl_test_jl_bool.jl_bool"));
    }

    /** A Latin-1 JSON file (connection encoding ISO-8859-1): its accented text reaches Hive intact. */
    @Test
    public void jsonLinesInLatin1() throws Exception {
        // é is written as a single ISO-8859-1 byte, so it reads back correctly only with the
        // connection's encoding.
        FileUtils.writeStringToFile(new File(BASE + "/formats/jl_latin1/j.json"), "{\"id\": 1, \"name\": \"Jos\u00e9\"}\n", "ISO-8859-1");
        crawl("jl_latin1", "json", "{host_type: 'local_fs', record_scope: 'line', encoding: 'ISO-8859-1'}", ", json_schema: " + FLAT + ", json_schema_breadcrumb: [{json_schema_node_key: 0, selected: true}]", ID_NAME, "");
        assertEquals(Arrays.asList("1|Jos\u00e9"), hive("select id, name from crawl_test_jl_latin1.jl_latin1"));
    }

    /**
     * Two item records; the second name holds the entity &amp;, which must load as b & c.
     */
    private static final String XML = "<?xml version=\"1.0\"?>\n<items>\n<item><id>1</id><name>a</name></item>\n<item><id>2</id><name>b &amp; c</name></item>\n</items>\n";

    @Test
    public void xmlSplitOnRecords() throws Exception {
        write("formats/xs/x.xml", XML);
        // The root node is renamed item, matching the element each record is split on.
        String schema = FLAT.replace("name: '', key: 0", "name: 'item', key: 0");
        // The source document also gets the schema and, as root_with_ns_prefix, the record element
        // item.
        crawl("xs", "xml", "{host_type: 'local_fs', record_scope: 'file', split_on_records: true}", ", json_schema: " + schema
                + ", json_schema_breadcrumb: [{json_schema_node_key: 0, selected: true}]", ID_NAME, ", json_schema: " + schema + ", root_with_ns_prefix: 'item'");
        assertEquals(Arrays.asList("1|a", "2|b & c"), hive("select id, name from crawl_test_xs.xs"));
    }

    /** XML split on <item> whose child is named <itemname>: each record still ends at its own </item>. */
    @Test
    public void xmlSplitOnRecordsWithAChildNamedLikeTheRecord() throws Exception {
        // Replacing "name>" changes both <name> and </name>, so each item's child becomes
        // <itemname>, whose opening tag begins with <item.
        write("formats/xs_child/x.xml", XML.replace("name>", "itemname>"));
        // The schema and the column's origName follow the renamed element, while the Hive column
        // stays name.
        String schema = FLAT.replace("name: '', key: 0", "name: 'item', key: 0").replace("name: 'name', key: 2", "name: 'itemname', key: 2");
        crawl("xs_child", "xml", "{host_type: 'local_fs', record_scope: 'file', split_on_records: true}", ", json_schema: " + schema
                + ", json_schema_breadcrumb: [{json_schema_node_key: 0, selected: true}]", ID_NAME.replace("origName: 'name'", "origName: 'itemname'"), ", json_schema: " + schema + ", root_with_ns_prefix: 'item'");
        assertEquals(Arrays.asList("1|a", "2|b & c"), hive("select id, name from crawl_test_xs_child.xs_child"));
    }

    /** The whole-file schema of XML: <items> holding an array of <item> records. */
    private static final String ITEMS_SCHEMA = "[{name: 'items', key: 0, properties: {type: 'struct', sqlType: 2002}}, {name: 'item', key: 1, parent: 0, properties: {type: 'array', sqlType: 2003}},"
            + " {name: 'item', key: 2, parent: 1, properties: {type: 'struct', sqlType: 2002}}, {name: 'id', key: 3, parent: 2, properties: {type: 'int', sqlType: 4}},"
            + " {name: 'name', key: 4, parent: 2, properties: {type: 'string', sqlType: 12}}]";

    @Test
    public void xmlWholeFile() throws Exception {
        write("formats/xw/x.xml", XML);
        // Breadcrumb node 2 is the item struct inside the array, so each item is one record;
        // ID_NAME is relinked to nodes 3 and 4.
        crawl("xw", "xml", "{host_type: 'local_fs', record_scope: 'file'}", ", json_schema: " + ITEMS_SCHEMA + ", json_schema_breadcrumb: [{json_schema_node_key: 2, selected: true}]",
                ID_NAME.replace("key: 1", "key: 3").replace("key: 2", "key: 4"), ", json_schema: " + ITEMS_SCHEMA + ", root_with_ns_prefix: 'items'");
        assertEquals(Arrays.asList("1|a", "2|b & c"), hive("select id, name from crawl_test_xw.xw"));
    }

    /** A crawled XML file whose document type declares an external entity: the entity's file is not read into the record. */
    @Test
    public void xmlWholeFileLeavesAnExternalEntityUnread() throws Exception {
        // The entity's file lies outside the xe folder that the source reads from.
        write("formats/xe_entity.txt", "from another file");
        // The DOCTYPE declares ext as that file's URI, and &ext; takes the place of item 2's name,
        // which is expected as null rather than the file's text.
        write("formats/xe/x.xml", XML.replace("<items>", "<!DOCTYPE items [<!ENTITY ext SYSTEM \"" + new File(BASE + "/formats/xe_entity.txt").toURI() + "\">]>\n<items>")
                .replace("b &amp; c", "&ext;"));
        crawl("xe", "xml", "{host_type: 'local_fs', record_scope: 'file'}", ", json_schema: " + ITEMS_SCHEMA + ", json_schema_breadcrumb: [{json_schema_node_key: 2, selected: true}]",
                ID_NAME.replace("key: 1", "key: 3").replace("key: 2", "key: 4"), ", json_schema: " + ITEMS_SCHEMA + ", root_with_ns_prefix: 'items'");
        assertEquals(Arrays.asList("1|a", "2|null"), hive("select id, name from crawl_test_xe.xe"));
    }

    /** A REST table paged by request parameter (?page=N) behind basic authentication: each page's records, until a 404. */
    @Test
    public void restPagedByRequestParameterWithBasicAuth() throws Exception {
        // Port 0 lets the system pick a free port, which is read back with getAddress().getPort()
        // for the base URL.
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/people", x -> {
            // The page number is whatever follows the last page= in the query.
            int page = Integer.parseInt(x.getRequestURI().getQuery().replaceAll(".*page=", ""));
            // Page p holds ids 2p-1 and 2p, named a<p> and b<p>; page 2, for example, gives 3|a2
            // and 4|b2.
            byte[] body = ("{\"data\": [{\"id\": " + (2 * page - 1) + ", \"name\": \"a" + page + "\"}, {\"id\": " + 2 * page + ", \"name\": \"b" + page + "\"}]}").getBytes();
            // The server answers 401 unless the Authorization header equals the expected Basic
            // value, and 404 from page 3 on, which ends paging; the body is written in every case.
            // For any row to load, the template 'Basic $authtoken' must come out as that header,
            // with $authtoken taken from secret_key.
            x.sendResponseHeaders(!"Basic dTpw".equals(x.getRequestHeaders().getFirst("Authorization")) ? 401 : page > 2 ? 404 : 200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        api.start();
        // Paging starts at page_param_initial_value 1 and sends the page as request parameter
        // page. DATA_ID_NAME links the columns to the id and name nodes under data, and breadcrumb
        // node 2 makes each data element a record.
        crawl("rs", "rest_generic", "{auth_mechanism: 'basic_authentication', auth_details: {secret_key: 'dTpw'}, request_params: [], request_headers: []}",
                ", rest_crawl_configuration: {fetch_mechanism: 'request_params', base_url_group: ['http://127.0.0.1:" + api.getAddress().getPort() + "/people'], page_param_key: 'page',"
                        + " page_param_initial_value: '1', request_headers: [{key: 'Authorization', value: 'Basic $authtoken'}], request_params: []}, json_schema: " + DATA_SCHEMA
                        + ", json_schema_breadcrumb: [{json_schema_node_key: 2, selected: true}]", DATA_ID_NAME, ", sourceType: 'rest'");
        // The crawl has finished by now, so the server can stop before Hive is read.
        api.stop(0);
        assertEquals(Arrays.asList("1|a1", "2|b1", "3|a2", "4|b2"), hive("select id, name from crawl_test_rs.rs"));
    }

    /** REST tables whose API answers 200 with a page without records past the last one: paging by request parameter and by URI path both stop there. */
    @Test
    public void restPagingStopsAtThePageWithoutRecords() throws Exception {
        // Each page number the server is asked for, in order.
        List<Integer> pages = new ArrayList<>();
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/people", x -> {
            // Everything up to the last = or / is dropped, so both /people?page=3 and /people/3
            // give 3.
            int page = Integer.parseInt(x.getRequestURI().toString().replaceAll(".*[=/]", ""));
            pages.add(page);
            // Pages past 2 return an empty data array with status 200.
            String records = page > 2 ? "" : "{\"id\": " + (2 * page - 1) + ", \"name\": \"a" + page + "\"}, {\"id\": " + 2 * page + ", \"name\": \"b" + page + "\"}";
            byte[] body = ("{\"data\": [" + records + "]}").getBytes();
            x.sendResponseHeaders(page > 5 ? 404 : 200, body.length); // the 404 only ends paging that misses the empty page
            x.getResponseBody().write(body);
            x.close();
        });
        api.start();
        try {
            // Each mechanism crawls its own table, re_req or re_uri, named from the first three
            // letters of the mechanism.
            for (String mechanism : Arrays.asList("request_params", "uri_type")) {
                // Cleared so each mechanism is checked only against its own requests.
                pages.clear();
                crawl("re_" + mechanism.substring(0, 3), "rest_generic", "{auth_mechanism: 'none'}", ", rest_crawl_configuration: {fetch_mechanism: '" + mechanism + "', base_url_group: ['http://127.0.0.1:"
                        + api.getAddress().getPort() + "/people'], page_param_key: 'page', page_param_initial_value: '1', use_meta_as_base: false, request_headers: [], request_params: []}, json_schema: "
                        + DATA_SCHEMA + ", json_schema_breadcrumb: [{json_schema_node_key: 2, selected: true}]", DATA_ID_NAME, ", sourceType: 'rest'");
                // Paging must stop at page 3, the first without records, and never ask for page 4.
                assertEquals(mechanism, Arrays.asList(1, 2, 3), pages);
                assertEquals(Arrays.asList("1|a1", "2|b1", "3|a2", "4|b2"), hive("select id, name from crawl_test_re_" + mechanism.substring(0, 3) + ".re_" + mechanism.substring(0, 3)));
            }
        } finally {
            api.stop(0);
        }
    }

    /** A REST source behind OAuth whose token URL can't be reached: the crawl fails and requests no data, though the API answers any request. */
    @Test
    public void restOAuthTokenRequestFailureFailsTheCrawlWithoutFetchingData() throws Exception {
        // The Authorization header of each data request; the list must stay empty.
        List<String> requests = new ArrayList<>();
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/people", x -> {
            requests.add(x.getRequestHeaders().getFirst("Authorization"));
            byte[] body = "{\"data\": [{\"id\": 1, \"name\": \"a\"}]}".getBytes();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        api.start();
        try {
            // Nothing is expected to answer on port 1, so the token request fails.
            crawl("ro", "rest_generic", "{auth_mechanism: 'oauth_2.0', request_type: 'POST', request_content: 'grant_type=client_credentials', request_params: [], request_headers: [],"
                    + " auth_details: {oauth_url: 'http://127.0.0.1:1/token', oauth_token_json_path: '$.access_token'}}", ", rest_crawl_configuration: {fetch_mechanism: 'url_list', base_url_group: ['http://127.0.0.1:"
                    + api.getAddress().getPort() + "/people'], request_headers: [{key: 'Authorization', value: 'Bearer $authtoken'}], request_params: []}, json_schema: " + DATA_SCHEMA
                    + ", json_schema_breadcrumb: [{json_schema_node_key: 2, selected: true}]", DATA_ID_NAME, ", sourceType: 'rest'");
            // fail throws an AssertionError, which the catch of RuntimeException lets through, as
            // it also lets through crawl's completed check. Only a RuntimeException from
            // Crawler.main passes the test.
            fail("the token request failed, the crawl must throw");
        } catch (RuntimeException expected) {
            // next still holds this crawl's number, so the job id is rebuilt from it.
            assertEquals(1, CrawlTestSupport.summaries("5f00000000000000000062" + String.format("%02d", next), "Authentication failed for source"));
        } finally {
            api.stop(0);
        }
        // No request reached the data API, with or without a token.
        assertEquals(Arrays.asList(), requests);
    }

    /** A REST source whose data format is xml, fetched from a URL list: the full load converts the XML body to JSON and lands its records. */
    @Test
    public void restXmlSourceFullLoadFromUrlList() throws Exception {
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/people", x -> {
            // The entity &amp; in the second name must load as b & c.
            byte[] body = "<people><person><id>1</id><name>a</name></person><person><id>2</id><name>b &amp; c</name></person></people>".getBytes();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        api.start();
        // The JSON shape of that body: a root struct, then people, then an array of person, each
        // person a struct at key 3 with id (4) and name (5).
        String schema = "[{name: '', key: 0, properties: {type: 'struct', sqlType: 2002}}, {name: 'people', key: 1, parent: 0, properties: {type: 'struct', sqlType: 2002}},"
                + " {name: 'person', key: 2, parent: 1, properties: {type: 'array', sqlType: 2003}}, {name: 'person', key: 3, parent: 2, properties: {type: 'struct', sqlType: 2002}},"
                + " {name: 'id', key: 4, parent: 3, properties: {type: 'int', sqlType: 4}}, {name: 'name', key: 5, parent: 3, properties: {type: 'string', sqlType: 12}}]";
        try {
            // Breadcrumb node 3 makes each person a record, ID_NAME is relinked to nodes 4 and 5,
            // and source_data_format xml goes on the source.
            crawl("rx", "rest_generic", "{auth_mechanism: 'none'}", ", rest_crawl_configuration: {fetch_mechanism: 'url_list', base_url_group: ['http://127.0.0.1:"
                    + api.getAddress().getPort() + "/people'], request_headers: [], request_params: []}, json_schema: " + schema
                    + ", json_schema_breadcrumb: [{json_schema_node_key: 3, selected: true}]", ID_NAME.replace("key: 1", "key: 4").replace("key: 2", "key: 5"),
                    ", sourceType: 'rest', source_data_format: 'xml'");
        } finally {
            api.stop(0);
        }
        assertEquals(Arrays.asList("1|a", "2|b & c"), hive("select id, name from crawl_test_rx.rx"));
    }

    /** SQData change records of a DB2 table (file type DB2): a TIMESTAMP column keeps its time of day. */
    @Test
    public void db2SqdataRecordsKeepTheTimeOfATimestamp() throws Exception {
        // The row values are in after_image, and ts follows the column format given below.
        write("formats/db2/d.json", "{\"timestamp\": \"2021-03-04T05:06:07Z\", \"change_op\": \"I\", \"after_image\": {\"id\": 1, \"ts\": \"2020-01-15 10:20:30\"}}\n");
        crawl("db2", "structured", "source_structured_crawl", "{host_type: 'local_fs'}", ", source_file_type: 'DB2'",
                "[{name: 'id', origName: 'id', sqlType: 4}, {name: 'ts', origName: 'ts', sqlType: 93, format: 'yyyy-MM-dd HH:mm:ss'}]", "");
        // Hive prints the timestamp with a .0 fraction, and the time 10:20:30 must survive.
        assertEquals(Arrays.asList("1|2020-01-15 10:20:30.0"), hive("select id, ts from crawl_test_db2.db2"));
    }

    /** Avro: the metadata crawl reads the types from the file's schema (a decimal too), then the crawl loads the records. */
    @Test
    public void avroMetadataThenCrawl() throws Exception {
        // name is a nullable string, and amount is a decimal stored as bytes with precision 5 and
        // scale 2.
        Schema schema = new Schema.Parser().parse("{\"type\": \"record\", \"name\": \"r\", \"fields\": [{\"name\": \"id\", \"type\": \"int\"}, {\"name\": \"name\", \"type\": [\"null\", \"string\"]},"
                + " {\"name\": \"amount\", \"type\": {\"type\": \"bytes\", \"logicalType\": \"decimal\", \"precision\": 5, \"scale\": 2}}]}");
        // DataFileWriter.create needs the folder to exist.
        new File(BASE + "/formats/av/t").mkdirs();
        try (DataFileWriter<GenericRecord> w = new DataFileWriter<>(new GenericDatumWriter<GenericRecord>(schema))) {
            w.create(schema, new File(BASE + "/formats/av/t/a.avro"));
            for (int i = 1; i <= 2; i++) {
                GenericRecord r = new GenericData.Record(schema);
                r.put("id", i);
                r.put("name", "n" + i);
                // Avro decimal bytes hold the unscaled value in big-endian two's-complement form,
                // which BigInteger.toByteArray gives. So 12.31 is stored as 1231 and read back
                // with the schema's scale 2.
                r.put("amount", ByteBuffer.wrap(new BigDecimal("12.3" + i).unscaledValue().toByteArray()));
                w.append(r);
            }
        }
        // A metadata job with no columns, which reads the columns from the Avro file's schema.
        crawl("av", "avro", "source_structured_fetch_metadata", "{host_type: 'local_fs'}", "", "[]", "");
        List<?> cols = (List<?>) TestEnv.db().getCollection("tables").findOne(BasicDBObject.parse("{table: 'av'}")).get("columns");
        // The third column is amount, with sqlType 3 (DECIMAL) and the schema's precision and
        // scale.
        assertEquals("amount 3 5,2", ((DBObject) cols.get(2)).get("name") + " " + ((DBObject) cols.get(2)).get("sqlType") + " "
                + ((DBObject) cols.get(2)).get("precision") + "," + ((DBObject) cols.get(2)).get("scale"));
        // The same job is turned into a crawl by changing its type in both places it is stored,
        // then run again.
        TestEnv.db().getCollection("jobs").update(BasicDBObject.parse("{jobType: 'source_structured_fetch_metadata', 'params.tables.origTableName': 'av'}"),
                BasicDBObject.parse("{$set: {jobType: 'source_semistructured_crawl', 'params.jobType': 'source_semistructured_crawl'}}"));
        // next still points at the job that crawl just created.
        Crawler.main(new String[] {"-jobId", "5f00000000000000000062" + String.format("%02d", next)});
        assertEquals(Arrays.asList("1|n1|12.31", "2|n2|12.32"), hive("select id, name, amount from crawl_test_av.av"));
    }

    /** CSV metadata crawl over a row with one field more than the header: the types are detected and the other rows become the sample data. */
    @Test
    public void csvMetadataWithARowWiderThanTheHeader() throws Exception {
        // Row 2 has three fields under a two-field header.
        write("formats/csv_wide/t/w.csv", "id,name\n1,a\n2,b,extra\n3,c\n");
        crawl("csv_wide", "structured", "source_structured_fetch_metadata", "{host_type: 'local_fs'}",
                ", source_file_type: 'csv', source_file_properties: {column_separator: ',', column_enclosed_by: '\"', escape_character: '\\\\', header_rows_count: 1, encoding: 'UTF-8'}", "[]", "");
        // The table id is rebuilt from next, the number crawl just used.
        assertEquals(2, TestEnv.db().getCollection("sampleData").count(new BasicDBObject("entityId", "5f00000000000000000061" + String.format("%02d", next))));
    }

    /** A CSV whose fields are enclosed by '|': a row that fails its type goes to the error file as a line with each field enclosed by '|'. */
    @Test
    public void csvEnclosedByPipeBadRowInTheErrorFile() throws Exception {
        // id x fails the INTEGER column, and |b| is the field b enclosed by '|'.
        write("formats/cp/t/p.csv", "id,name\n1,a\nx,|b|\n");
        crawl("cp", "structured", "source_structured_crawl", "{host_type: 'local_fs'}",
                ", source_file_type: 'csv', source_file_properties: {column_separator: ',', column_enclosed_by: '|', escape_character: '\\\\', header_rows_count: 1, encoding: 'UTF-8'}",
                "[{name: 'id', origName: 'id', sqlType: 4}, {name: 'name', origName: 'name', sqlType: 12}]", "");
        assertEquals(Arrays.asList("1|a"), hive("select id, name from crawl_test_cp.cp"));
        StringBuilder lines = new StringBuilder();
        // Error files are gzip-compressed under the table's error_files folder, at any depth.
        for (File f : FileUtils.listFiles(new File(BASE + "/hdfs/formats/cp/t/error_files"), new String[] {"gz"}, true)) {
            try (InputStream in = new GZIPInputStream(new FileInputStream(f))) {
                lines.append(IOUtils.toString(in, "UTF-8"));
            }
        }
        // The bad row is written with each field enclosed by '|', x as |x| and b as |b|, separated
        // by the comma.
        assertEquals("|x|,|b|\n", lines.toString());
    }

    /** A CSV source on a remote host: the files come over SFTP (openssh-server on localhost, user milerix). */
    @Test
    public void csvOverSftp() throws Exception {
        // Starts from an empty folder so the crawl finds only this one file.
        FileUtils.deleteDirectory(new File("/tmp/milerix-test-sftp"));
        Files.createDirectories(Paths.get("/tmp/milerix-test-sftp/t"));
        Files.write(Paths.get("/tmp/milerix-test-sftp/t/p.csv"), "id,name\n1,a\n2,b\n".getBytes());
        // srcExtra replaces source_base_path with the remote folder, from which the rows are read
        // over SFTP on port 22.
        String job = crawl("sf", "structured", "source_structured_crawl", "{host_type: 'remote', host: '127.0.0.1', port: 22, username: 'milerix', password: 'nMwgfoJqeubB48I+wARzKecn3PgDpP9iZKTB4Hx2IOK='}",
                ", source_file_type: 'csv', source_file_properties: {column_separator: ',', column_enclosed_by: '\"', escape_character: '\\\\', header_rows_count: 1, encoding: 'UTF-8'}",
                "[{name: 'id', origName: 'id', sqlType: 4}, {name: 'name', origName: 'name', sqlType: 12}]", ", source_base_path: '/tmp/milerix-test-sftp'");
        assertEquals(Arrays.asList("1|a", "2|b"), hive("select id, name from crawl_test_sf.sf"));
        // Exactly one file was read from the remote host for this job.
        assertEquals(1, TestEnv.db().getCollection("files_ingestion").count(BasicDBObject.parse("{host: 'remote', jobId: {$oid: '" + job + "'}}")));
    }

    /**
     * Joins the arrays, in order, into one new array.
     */
    private static byte[] concat(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }
}
