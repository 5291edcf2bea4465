/*
 * Copies replication settings into a Hadoop Configuration or JVM system properties. Cluster
 * records loaded from the store by id become source or destination keys: name, HDFS root,
 * metastore URI and temp directory. Directory mappings, from a JSON array or a properties file,
 * become one JSON array of regex/replace pairs stored under a single key. Separate helpers turn a
 * job's selected_schema into db.table strings. The class keeps no state of its own, so repeated
 * calls overwrite the same configuration keys.
 */
package milerix.replicator.utils;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.mongodb.store;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.bson.types.ObjectId;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DriverUtils {

    private static final Log LOG = LogFactory.getLog(DriverUtils.class);

    public static void configureSrcCluster(String sourceClusterId, Configuration configuration) {
        // The id must be a 24-character hex string, or the ObjectId constructor throws before any
        // lookup happens.
        DBObject srcCluster = store.getObjectById("clusters", new ObjectId(sourceClusterId));
        String srcName = (String) srcCluster.get("name");
        String srchdfsRoot = (String) srcCluster.get("hdfs_root");
        String srcmetastoreUri = (String) srcCluster.get("thrift_server_uri");
        String srctmpdir = (String) srcCluster.get("temp_directory");
        configuration.set("milerix.replicator.clusters.src.name", srcName);
        configuration.set("milerix.replicator.clusters.src.hdfs.root", srchdfsRoot);
        configuration.set("milerix.replicator.clusters.src.metastore.url", srcmetastoreUri);
        configuration.set("milerix.replicator.clusters.src.hdfs.tmp", srctmpdir);
        // Each element of this list is cast to BasicDBObject, so every entry must be a key/value
        // document. If several entries carry the secure-properties key, each one overwrites the
        // last, and the final one wins.
        BasicDBList advanced_configurations = (BasicDBList)srcCluster.get("advance_configurations");
        if(advanced_configurations != null ){
            for(Object obj :advanced_configurations){
                BasicDBObject dbObject = (BasicDBObject)obj;
                if("SECURE_CLUSTER_PROPERTIES".equals(dbObject.get("key"))){
                    LOG.info("configuring src secure cluster properties " + (String)dbObject.get("value"));
                    configuration.set("src_secured_cluster_properties", (String)dbObject.get("value"));
                }
            }
        }
    }

    public static void configureDestCluster(String destClusterId, Configuration configuration) {
        DBObject destCluster = store.getObjectById("clusters", new ObjectId(destClusterId));
        String destName = (String) destCluster.get("name");
        String destHdfsRoot = (String) destCluster.get("hdfs_root");
        String destmetastoreUri = (String) destCluster.get("thrift_server_uri");
        String destTmpdir = (String) destCluster.get("temp_directory");
        String destOutputDir = (String) destCluster.get("output_directory");
        configuration.set("milerix.replicator.clusters.dest.name", destName);
        configuration.set("milerix.replicator.clusters.dest.hdfs.root", destHdfsRoot);
        configuration.set("milerix.replicator.clusters.dest.metastore.url", destmetastoreUri);
        configuration.set("milerix.replicator.clusters.dest.hdfs.tmp", destTmpdir);
        // Only the destination cluster supplies the batch output directory; the source method sets
        // no such key.
        configuration.set("milerix.replicator.clusters.batch.output.dir", destOutputDir);
        
        BasicDBList advanced_configurations = (BasicDBList)destCluster.get("advance_configurations");
        if(advanced_configurations != null ){
            for(Object obj :advanced_configurations){
                BasicDBObject dbObject = (BasicDBObject)obj;
                if("SECURE_CLUSTER_PROPERTIES".equals(dbObject.get("key"))){
                    LOG.info("configuring dst secure cluster properties " + (String)dbObject.get("value"));
                    configuration.set("dst_secured_cluster_properties", (String)dbObject.get("value"));
                }
            }
        }
    }

    /**
     * Each key of selected_schema is a database name mapped to an array of table names. For
     * example, {"sales":["orders","items"]} yields ["sales.orders","sales.items"]. The "#" key is
     * skipped, and output order follows the map's key iteration.
     */
    public static List<String> loadDBQualifiedTableList(JSONObject job) {
        ArrayList<String> list = new ArrayList<String>();
        JSONObject jobProps = (JSONObject)job.get("task_properties");
        JSONObject selectedSchema = (JSONObject)(jobProps.get("selected_schema"));
        for(Object keyObj: selectedSchema.keySet()){
            String db = (String)keyObj;
            if(!"#".equals(db)) {
                JSONArray tables = (JSONArray) selectedSchema.get(db);
                for (Object tableObj : tables) {
                    list.add(db + "." + tableObj.toString());
                }
            }
        }
        return list;
    }

    /**
     * Builds the same db.table list as loadDBQualifiedTableList. When copyNew is true, it also
     * appends "db.*" once per key, so a pattern list can pick up tables created later.
     */
    public static List<String> loadDBQualifiedTableListIncremental(JSONObject job, boolean copyNew) {
        ArrayList<String> list = new ArrayList<String>();
        JSONObject jobProps = (JSONObject)job.get("task_properties");
        JSONObject selectedSchema = (JSONObject)(jobProps.get("selected_schema"));
        for(Object keyObj: selectedSchema.keySet()){
            String db = (String)keyObj;
            if(!"#".equals(db)) {
                JSONArray tables = (JSONArray) selectedSchema.get(db);
                for (Object tableObj : tables) {
                    list.add(db + "." + tableObj.toString());
                }
            }
            // This check sits outside the "#" test, so it adds a wildcard entry for every key of
            // selected_schema.
            if(copyNew){
                list.add(db + ".*");
            }
        }
        return list;
    }


    /**
     * Reads a local mapping properties file through the String overload and prints the JSON the
     * Configuration then holds.
     */
    public static void main(String[] args) throws IOException {
        Configuration configuration = new Configuration();
        JSONArray srcDestMappings = new JSONArray();
        JSONObject srcDestMap = new JSONObject();
        List<String> sampleData = FileUtils.readLines(new File("/Users/sampleuser/Desktop/trivia/replicatorDirMappings.txt"));

        addDirectoryMappings(configuration,"/Users/sampleuser/Desktop/trivia/replicatorDirMappings.txt");
        System.out.println(configuration.get("milerix.replicator.batch.src.dst.map.json"));

    }

    public static void addDirectoryMappings(Configuration configuration, JSONArray srcDestMappings) {
        JSONArray newsrcDestMappings = new JSONArray();
        // Each mapping becomes a regex/replacement pair that swaps the source pattern for the destination pattern
        for(Object mapping :srcDestMappings) {
            JSONObject jsonObj = (JSONObject) mapping;
            JSONObject newJson = new JSONObject();
            newJson.put("regex", "(.*)" + jsonObj.get("srcPattern").toString()+"(.*)");
            newJson.put("replace", "$1" + jsonObj.get("destPattern").toString()+"$2");
            newsrcDestMappings.add(newJson);
        }
        // json-simple escapes characters such as "/" as "\/" when serializing, and unescaping
        // turns those sequences back into plain characters before the string is stored.
        configuration.set("milerix.replicator.batch.src.dst.map.json", StringEscapeUtils.unescapeJson(newsrcDestMappings.toString()));
    }

    /**
     * Here the properties key is the source pattern and the value is the destination pattern. Both
     * overloads write the same configuration key, so whichever runs last replaces the other's
     * mappings.
     */
    public static void addDirectoryMappings(Configuration configuration, String propsFile) {
        try{
            FileReader fileReader =  new FileReader(propsFile);
            JSONArray newsrcDestMappings = new JSONArray();
            Properties p = new Properties();
            // The reader is closed in finally even when load fails. FileReader decodes with the
            // platform default charset.
            try { p.load(fileReader); } finally { fileReader.close(); }
            for(Map.Entry<Object,Object> mapping :p.entrySet()){
                JSONObject newJson = new JSONObject();
                // Entries with an empty destination are skipped, so they produce no rewrite rule
                // at all.
                if(StringUtils.isEmpty(mapping.getValue().toString())) continue;
                newJson.put("regex", "(.*)" + mapping.getKey().toString()+"(.*)");
                newJson.put("replace", "$1" + mapping.getValue().toString()+"$2");
                newsrcDestMappings.add(newJson);
            }
            // Unlike the JSON overload, this one uses Java unescaping.
            configuration.set("milerix.replicator.batch.src.dst.map.json", StringEscapeUtils.unescapeJava(newsrcDestMappings.toString()));
        } catch (FileNotFoundException e) {
            // Both failure cases become unchecked, so callers need not declare IOException.
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies every non-empty property into the Configuration as-is, so file entries override any
     * earlier value for the same key.
     */
    public static void addMRConfigsFromFile(Configuration configuration, String propsFile) {
        try{
            FileReader fileReader =  new FileReader(propsFile);
            Properties p = new Properties();
            try { p.load(fileReader); } finally { fileReader.close(); }
            for(Map.Entry<Object,Object> mapping :p.entrySet()){
                if(StringUtils.isEmpty(mapping.getValue().toString())) continue;
                configuration.set(mapping.getKey().toString(), mapping.getValue().toString());
                // Logs the value read back from the Configuration, not the raw file value.
                LOG.info(String.format("added %s=%s", mapping.getKey(), configuration.get(mapping.getKey().toString())));
            }
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * System.setProperty changes state for the whole JVM, so these values are visible to every
     * later reader in the process, not just this job.
     */
    public static void addSystemPropertiesFromFile(String propsFile) {
        try{
            FileReader fileReader =  new FileReader(propsFile);
            Properties p = new Properties();
            try { p.load(fileReader); } finally { fileReader.close(); }
            for(Map.Entry<Object,Object> mapping :p.entrySet()){
                if(StringUtils.isEmpty(mapping.getValue().toString())) continue;
                System.setProperty(mapping.getKey().toString(), mapping.getValue().toString());
                LOG.info(String.format("added %s:%s", mapping.getKey(), mapping.getValue()));
            }
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
