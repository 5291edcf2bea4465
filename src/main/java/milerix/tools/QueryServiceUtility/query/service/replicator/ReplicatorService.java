/*
 * Crawls an object-storage bucket through Hadoop's FileSystem API and saves the resulting
 * directory tree on the bucket's object_storage_entity document. explorePathS3 and explorePathGCS
 * each load the entity by id, build a Configuration from its stored settings, check that the
 * bucket root exists, and pass its FileStatus to createJSONObjectFromFS. That method and
 * readFilesRecursive call each other to build nested tree nodes, bounded by DEPTH listed levels
 * and MAX_CHILDREN entries per directory. The tree is then stored under "schemas" with
 * last_metacrawl_status "successful" and written back with store.set.
 */
package milerix.tools.QueryServiceUtility.query.service.replicator;

import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConstants;
import milerix.tools.mongodb.store;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ReplicatorService {
    public static final Logger LOGGER = Logger.getLogger(ReplicatorService.class);

    /**
     * These are the key names of the crawl tree. PATH through IS_DIRECTORY, FULL_EXPLORED and
     * NUM_CHILDREN go inside each node's data object, while ID, TEXT, TYPE and CHILDREN sit on the
     * node itself.
     */
    public static final String PATH = "path";
    public static final String ACCESS_TIME = "access_time";
    public static final String FILE_LENGTH = "file_length";
    public static final String MODIFICATION_TIME = "modification_time";
    public static final String OWNER = "owner";
    public static final String PERMISSION = "permission";
    public static final String IS_DIRECTORY = "is_directory";
    public static final String CHILDREN = "children";
    public static final String FULL_EXPLORED = "full_explored";
    public static final String NUM_CHILDREN = "num_children";
    public static final String TEXT = "text";
    public static final String ID = "id";
    public static final String TYPE = "type";
    /**
     * Crawl limits taken from IWConstants. MAX_CHILDREN caps the entries of any directory that
     * gets expanded, and DEPTH is how many directory levels are listed, starting at the bucket
     * root.
     */
    public static final Integer MAX_CHILDREN = IWConstants.OSC_MAX_CHILDREN;
    public static final Integer DEPTH = IWConstants.OSC_DEPTH;

    @SuppressWarnings("unchecked")
    public JSONObject explorePathS3(String replicatorEntityId) {
        DBObject entity = store.getObjectById("object_storage_entity", new ObjectId(replicatorEntityId));
        String accessKey = entity.get("access_id").toString();
        String secretKey = entity.get("access_secret_key").toString();
        String crawlPath = "s3a://" + entity.get("bucket_name").toString();

        LOGGER.info("Max children to explore: " + MAX_CHILDREN);
        LOGGER.info("Max depth to explore: " + DEPTH);
        Path path = new Path(crawlPath);

        Configuration conf = new Configuration();
        // Binds the s3a scheme to S3AFileSystem and supplies the keys directly, so
        // path.getFileSystem below builds its client from this Configuration alone.
        conf.set("fs.s3a.impl", "org.apache.hadoop.fs.s3a.S3AFileSystem");
        conf.set("fs.s3a.access.key", accessKey);
        conf.set("fs.s3a.secret.key", secretKey);
        conf.set("fs.s3a.threads.core", "15");
        conf.set("fs.s3a.threads.max", "256");
        conf.set("fs.s3a.threads.keepalivetime", "60");

        LOGGER.info("fs.s3a.threads.core : " + conf.get("fs.s3a.threads.core"));
        LOGGER.info("fs.s3a.threads.max : " + conf.get("fs.s3a.threads.max"));
        LOGGER.info("fs.s3a.threads.keepalivetime : " + conf.get("fs.s3a.threads.keepalivetime"));
        LOGGER.info("fs.s3a.access.key : " + conf.get("fs.s3a.access.key"));
        LOGGER.info("fs.s3a.secret.key : ******");

        FileSystem fs;
        try {
            fs = path.getFileSystem(conf);
            LOGGER.info("Created filesystem successfully for path : " + path.toString());
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.info("Failed with error " + e.getMessage());
            throw new IWException("Error while creating filesystem for path : " + path.toString(), e);
        }

        JSONObject obj;
        try {
            if (!fs.exists(path)) {
                LOGGER.info("Input path does not exist : " + path);
                throw new IWException("Input path does not exist : " + path);
            }
            FileStatus stat = fs.getFileStatus(path);
            // The recursion starts with the full DEPTH budget.
            obj = createJSONObjectFromFS(DEPTH, fs, stat);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IWException("Error while exploring input path", e);
        }

        try {
            // Replaces any earlier schemas tree, and the whole entity document is written back by
            // id.
            entity.put("schemas", obj);
            entity.put("last_metacrawl_status", "successful");
            LOGGER.info("Saving to mongo...");
            store.set("object_storage_entity", entity, new ObjectId(replicatorEntityId));
        } catch (Exception e) {
            e.printStackTrace();
            throw new IWException("Error while saving to mongo.", e);
        }
        LOGGER.info("Metacrawl successful...");
        return obj;
    }

    @SuppressWarnings("unchecked")
    public JSONObject explorePathGCS(String replicatorEntityId) {
        DBObject entity = store.getObjectById("object_storage_entity", new ObjectId(replicatorEntityId));
        String projectId = entity.get("project_id").toString();
        String bucketName = entity.get("bucket_name").toString();
        String crawlPath = "gs://" + bucketName;
        String accountType = entity.get("authentication_account_type").toString();
        String credsFile = entity.get("credentials_file").toString();

        Configuration conf = new Configuration();

        if ("custom".equals(accountType)) {
            conf.set("service_account_type", "custom");
            conf.set("fs.gs.auth.service.account.json.credentials", readAllBytes(credsFile));
        } else {
            conf.set("service_account_type", "default");
        }

        Path path = new Path(crawlPath);
        // Maps the gs scheme to IWGCSFileSystem by class name, and getFileSystem resolves that
        // class below.
        conf.set("fs.gs.impl", "milerix.tools.filecrawler.generic.mapreduce.IWGCSFileSystem");
        conf.set("fs.gs.project.id", projectId);
        conf.set("fs.gs.system.bucket", bucketName);

        FileSystem fs;
        try {
            fs = path.getFileSystem(conf);
        } catch (IOException e) {
            throw new IWException("Error while creating filesystem for gcs", e);
        }

        JSONObject obj;
        try {
            if (!fs.exists(path)) {
                throw new IWException("Input path does not exist : " + path);
            }
            FileStatus stat = fs.getFileStatus(path);
            obj = createJSONObjectFromFS(DEPTH, fs, stat);
        } catch (IOException e) {
            throw new IWException("Error while exploring input path", e);
        }

        // Unlike explorePathS3, errors from saving are not wrapped here and propagate as store.set
        // throws them.
        entity.put("schemas", obj);
        entity.put("last_metacrawl_status", "successful");
        store.set("object_storage_entity", entity, new ObjectId(replicatorEntityId));
        return obj;
    }

    @SuppressWarnings("unchecked")
    private JSONObject createJSONObjectFromFS(int depth, FileSystem fs, FileStatus status) throws FileNotFoundException,
            IOException {
        JSONObject obj = new JSONObject();
        JSONObject data = new JSONObject();
        // Each node gets a fresh random UUID on every crawl, so ids differ between two crawls of
        // the same bucket.
        obj.put(ID, UUID.randomUUID().toString());

        if ((status.getPath().getName()).equals(""))
            obj.put(TEXT, status.getPath().toString());
        else
            obj.put(TEXT, status.getPath().getName());

        data.put(PATH, status.getPath().toString());
        data.put(IS_DIRECTORY, status.isDirectory());
        data.put(ACCESS_TIME, status.getAccessTime());
        data.put(FILE_LENGTH, status.getLen());
        data.put(MODIFICATION_TIME, status.getModificationTime());
        data.put(OWNER, status.getOwner());
        data.put(PERMISSION, status.getPermission().toString());

        if (status.isDirectory()) {
            JSONArray childarr = readFilesRecursive(status.getPath(), fs, depth);
            // null means the directory has more than MAX_CHILDREN entries or lies beyond the depth
            // limit. The node then gets a child count from a second listing but no children.
            if (childarr == null) {
                data.put(FULL_EXPLORED, false);
                data.put(NUM_CHILDREN, fs.listStatus(status.getPath()).length);
            } else {
                obj.put(CHILDREN, childarr);
                data.put(FULL_EXPLORED, true);
                // Here num_children equals the number of nodes actually added.
                data.put(NUM_CHILDREN, childarr.size());
            }
            obj.put(TYPE, "default");
        } else
            obj.put(TYPE, "file");

        obj.put("data", data);
        return obj;
    }

    @SuppressWarnings("unchecked")
    private JSONArray readFilesRecursive(Path path, FileSystem fs, int depth) throws FileNotFoundException, IOException {
        // Example: with depth 2, the root and its subdirectories are listed. Directories one level
        // further down get null.
        depth--;
        JSONArray array = new JSONArray();
        if (depth < 0)
            return null;
        else {
            FileStatus[] files = fs.listStatus(path);
            // Example: with MAX_CHILDREN set to 100, a directory of 101 entries returns null and
            // stays unexpanded, while one of exactly 100 is listed in full. An empty directory
            // returns an empty array, so it counts as fully explored with zero children.
            if (files.length > MAX_CHILDREN)
                return null;
            for (int i = 0; i < files.length; i++) {
                LOGGER.debug(files[i].getPath() + " : " + files[i].isDirectory());
                // Each child gets the already decremented depth, so one level of budget is spent
                // per listed directory. An IOException from any descendant aborts the whole crawl.
                JSONObject obj = createJSONObjectFromFS(depth, fs, files[i]);
                array.add(obj);
            }
            return array;
        }
    }
    /**
     * Sets "message" together with a single flag: "error" true when result is true, otherwise
     * "success" true.
     */
    protected void constructResponse(JSONObject response, boolean result, String message) {
        if (result) {
            response.put("error", true);
            response.put("message", message);
        } else {
            response.put("success", true);
            response.put("message", message);
        }
    }

    /**
     * Throws an IWException when the file cannot be read. Bytes are decoded with the platform
     * default charset.
     */
    private String readAllBytes(String filePath) {
        String content = "";
        try {
            // The whole file becomes one string, which explorePathGCS stores as the JSON
            // credentials value in the Hadoop configuration.
            content = new String(Files.readAllBytes(Paths.get(filePath)));
        } catch (IOException e) {
            e.printStackTrace();
            throw new IWException("Unable to read credentials file : " + filePath, e);
        }
        return content;
    }
}
