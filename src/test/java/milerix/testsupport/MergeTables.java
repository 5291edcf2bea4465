package milerix.testsupport;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;
import milerix.tools.hadoop.hdfs.HDFSUtils;
import milerix.tools.hive.HiveUtils;
import milerix.tools.utils.IWUtil;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.io.orc.OrcFile;
import org.apache.hadoop.hive.ql.io.orc.Reader;
import org.apache.hadoop.hive.ql.io.orc.RecordReader;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorConverters;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.bson.types.ObjectId;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * For the CDC merge, switch, delete, reconciliation and schema-change tests: a table (Hive database merge_*) as the RDBMS
 * crawl leaves it, so the tests don't need the crawls: merged/orc/[name/]<bucket>/current after a full load, CDC files
 * cdc/orc/[name/]<bucket>/<crawl job id>_part with a pending_cdcs document, the Hive tables over merged/ and history/,
 * and the sources/tables/jobs documents. Rows are (id, amount, name), natural key id.
 */
public final class MergeTables {
    public static final ObjectId SOURCE = new ObjectId("5f6000000000000000000010");
    public static final ObjectId TABLE = new ObjectId("5f6000000000000000000020");
    public static final String SCHEMA = "struct<ziw_row_id:string,ziw_source_start_date:date,ziw_source_start_timestamp:timestamp,"
            + "ziw_target_start_timestamp:timestamp,ziw_target_start_date:date,ziw_source_end_date:date,"
            + "ziw_source_end_timestamp:timestamp,ziw_target_end_date:date,ziw_target_end_timestamp:timestamp,"
            + "ziw_active:string,ziw_is_deleted:string,ziw_status_flag:string,id:int,amount:double,name:string>";
    public static final int BUCKETS = 2;
    /** Hive reads the tables' bucket/current subfolders only with these set (conf hiveConfigurationVariables). */
    public static final String RECURSIVE = "hive.mapred.supports.subdirectories=true;mapreduce.input.fileinputformat.input.dir.recursive=true";
    public final String hiveDb, table, base;
    /** Tables made with partitioned=true have the primary partition (partition_key) name. */
    public final boolean partitioned;
    public final FileSystem fs;
    private final FormatUtils orc = FormatUtilsFactory.getFormatUtil("ORC");
    private final SettableStructObjectInspector oip;

    public static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    /**
     * Starts the metadata store with a local stand-in for the platform's notification service (records the posted
     * events) and its governor (accepts every state change), both on one port.
     */
    public static void startEnv(String... conf) throws Exception {
        int port = TestEnv.platform(EVENTS);
        String[] all = Arrays.copyOf(conf, conf.length + 3);
        all[conf.length] = "platform_port=" + port;
        all[conf.length + 1] = "governor_port=" + port;
        all[conf.length + 2] = "hiveConfigurationVariables=" + RECURSIVE;
        TestEnv.start(all);
    }

    public MergeTables(String hiveDb, String table) throws Exception {
        this(hiveDb, table, false);
    }

    public MergeTables(String hiveDb, String table, boolean partitioned) throws Exception {
        this.partitioned = partitioned;
        this.hiveDb = hiveDb;
        this.table = table;
        this.base = new File("target/" + hiveDb + "/" + table).getAbsolutePath() + "/";
        this.fs = FileSystem.getLocal(new Configuration());
        this.oip = orc.getSettableStructObjectInspector(TypeInfoUtils.getTypeInfoFromTypeString(SCHEMA));
        fs.delete(new Path(base), true);
        for (String c : new String[] {"pending_cdcs", "pending_merges"}) {
            TestEnv.db().getCollection(c).remove(new BasicDBObject("table_id", TABLE));
        }
    }

    /** The row id the crawl gives a row: the project's hash of its natural key. */
    public static String rowId(int id) {
        return IWUtil.getNaturalKey(Collections.singletonMap("id", String.valueOf(id)), list("id"));
    }

    public static int bucket(int id) {
        return (rowId(id).hashCode() & Integer.MAX_VALUE) % BUCKETS;
    }

    public Object row(int id, String name, double amount, String status, String ts) {
        return record(oip, rowId(id), ts.substring(0, 10), ts, ts, ts.substring(0, 10), "9999-12-31", "9999-12-31 00:00:00",
                "9999-12-31", "9999-12-31 00:00:00", "true", "false", status, String.valueOf(id), String.valueOf(amount), name);
    }

    /** A record of the inspector's struct from the values' text forms. */
    public static Object record(SettableStructObjectInspector oi, String... values) {
        Object rec = oi.create();
        List<? extends StructField> fields = oi.getAllStructFieldRefs();
        for (int i = 0; i < fields.size(); i++) {
            oi.setStructFieldData(rec, fields.get(i), ObjectInspectorConverters.getConverter(
                    PrimitiveObjectInspectorFactory.javaStringObjectInspector, fields.get(i).getFieldObjectInspector()).convert(values[i]));
        }
        return rec;
    }

    /** Writes the rows into dir/orc/[<name value>/]<bucket>/<sub><file>, one file per folder. */
    public void write(String dir, String sub, String file, Object... rows) {
        Map<String, List<Object>> byBucket = new TreeMap<>();
        for (Object r : rows) {
            String rowId = oip.getStructFieldData(r, oip.getStructFieldRef("ziw_row_id")).toString();
            String partition = partitioned ? oip.getStructFieldData(r, oip.getStructFieldRef("name")) + "/" : "";
            byBucket.computeIfAbsent(partition + (rowId.hashCode() & Integer.MAX_VALUE) % BUCKETS, k -> new ArrayList<>()).add(r);
        }
        byBucket.forEach((b, list) -> orc.flush(list, oip, new Path(base + dir + "/orc/" + b + "/" + sub + file), fs));
    }

    /** Full load: merged/ rows, the Hive table and history table as the crawl creates them. */
    public void fullLoad(Object... rows) throws Exception {
        write("merged", "current/", "part-m-00000", rows);
        for (int b = 0; b < BUCKETS && !partitioned; b++) {
            fs.mkdirs(new Path(base + "merged/orc/" + b + "/current"));
            fs.mkdirs(new Path(base + "history/orc/" + b));
        }
        for (Path f : HDFSUtils.getFilesRecursive(new Path(base + "merged/orc"), fs)) {
            fs.mkdirs(new Path(f.getParent().getParent().toString().replace("/merged/", "/history/")));
        }
        List<String> partitionCols = partitioned ? list("name") : new ArrayList<String>();
        if (partitioned) { // the crawl's partition statements read the source from the job's globals (documents() first)
            IngestionGlobalParams.setParams(new ObjectId().toString(), SOURCE.toString());
            IngestionGlobalParams.setSourceObj();
        }
        TypeInfo type = TypeInfoUtils.getTypeInfoFromTypeString(SCHEMA);
        String job = new ObjectId().toString();
        HiveUtils.createHiveTable(hiveDb, table, base + "merged/orc", type, partitionCols, job, "CRAWL", true, "ORC", false, false);
        HiveUtils.createHiveTable(hiveDb, "history_" + table, base + "history/orc", type, partitionCols, job, "CRAWL", true, "ORC", false, false);
    }

    /** A CDC crawl by crawlJob: its files in cdc/ and its pending_cdcs document. */
    public void cdc(ObjectId crawlJob, Object... rows) {
        write("cdc", "", crawlJob + "_part-m-00000", rows);
        TestEnv.db().getCollection("pending_cdcs").insert(new BasicDBObject("job_id", crawlJob).append("table_id", TABLE));
    }

    public DBObject ingestionConfiguration() {
        return new BasicDBObject("sync_type", "cdc-timestamp-column").append("natural_key", new BasicDBList() {{ add("id"); }})
                .append("number_of_secondary_partitions", BUCKETS).append("generate_history_view", true)
                .append("storage_format", "ORC").append("partition_key", partitioned
                        ? new BasicDBList() {{ add(new BasicDBObject("partition_key_column", "name")); }} : new BasicDBList());
    }

    /** The sources and tables documents, and a job of the given type over the table. */
    public void documents(ObjectId job, String jobType, DBObject extraParams) {
        TestEnv.db().getCollection("sources").save(new BasicDBObject("_id", SOURCE).append("name", hiveDb).append("sourceType", "rdbms")
                .append("hive_schema", hiveDb).append("connection", connection()));
        TestEnv.db().getCollection("tables").save(new BasicDBObject("_id", TABLE).append("source", SOURCE).append("table", table)
                .append("origTableName", table).append("hdfs_path", base).append("ingestion_configuration", ingestionConfiguration())
                .append("rowCount", 0L).append("last_job_execution_time", new Date()));
        BasicDBList tables = new BasicDBList();
        tables.add(new BasicDBObject("_id", TABLE).append("table", table).append("origTableName", table)
                .append("ingestion_configuration", ingestionConfiguration()));
        BasicDBObject params = new BasicDBObject("source", SOURCE.toString()).append("connection", connection()).append("tables", tables)
                .append("table_group", new BasicDBObject("max_parallel_entities", 1)).append("jobType", jobType);
        if (extraParams != null) params.putAll(extraParams);
        TestEnv.db().getCollection("jobs").save(new BasicDBObject("_id", job).append("jobType", jobType).append("entityId", SOURCE)
                .append("entityType", "source").append("status", "pending").append("params", params));
    }

    public static DBObject connection() {
        return new BasicDBObject("database", "POSTGRESQL").append("connection_string", TestEnv.PG_URL)
                .append("driver_name", "org.postgresql.Driver").append("username", TestEnv.DB_USER)
                .append("password", "nMxiaaTaccwV21T+uKEsSgce9ZwDwR8qWIOA2Rt5LFI=").append("schema", "public");
    }

    /** "id:name:amount" of each Hive row, ordered by id. */
    public List<String> hiveRows(String hiveTable) throws Exception {
        List<String> out = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:hive2://127.0.0.1:10000/" + hiveDb + "?" + RECURSIVE, "hive", "");
             Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("select id, name, amount from `" + hiveTable + "` order by id, amount")) {
            while (rs.next()) out.add(rs.getInt(1) + ":" + rs.getString(2) + ":" + rs.getDouble(3));
        }
        return out;
    }

    /** "id:name:amount" of the rows in the ORC files under dir, ordered (read from the files, no Hive). */
    public List<String> fileRows(String dir) throws Exception {
        List<String> out = new ArrayList<>();
        for (Path f : HDFSUtils.getFilesRecursive(new Path(base + dir), fs)) {
            if (f.getName().startsWith(".") || f.getName().startsWith("_")) continue;
            Reader r = OrcFile.createReader(f, OrcFile.readerOptions(fs.getConf()));
            RecordReader rows = r.rows();
            while (rows.hasNext()) {
                List<Object> v = ((StructObjectInspector) r.getObjectInspector()).getStructFieldsDataAsList(rows.next(null));
                out.add(v.get(12) + ":" + v.get(14) + ":" + v.get(13));
            }
            rows.close();
        }
        Collections.sort(out);
        return out;
    }

    public void writeLines(String file, String... lines) throws Exception {
        HDFSUtils.overwriteLines(fs, new Path(base + file), Arrays.asList(lines));
    }

    public static List<String> list(String... s) {
        return Arrays.asList(s);
    }
}
