/*
 * Runs a query as a separate JVM and blocks until it finishes. The child's main class comes from
 * QueryDriver.jar plus the configured batch classpath. The child's pid is saved in the "queries"
 * document for that id before the wait starts. Stdout is discarded. Stderr is collected so that a
 * non-zero exit code can be raised as an exception carrying the driver's error text.
 */
package milerix.tools.QueryServiceUtility.query.service;

import com.mongodb.BasicDBObject;

import milerix.tools.config.IWConf;
import milerix.tools.mongodb.store;
import milerix.tools.utils.IWPathUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.IOUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DriverUtil {
    private final static Logger LOGGER = LoggerFactory.getLogger(DriverUtil.class);

    public static void executeDriver (String query_id) throws Exception {
        // the id ends up in a shell command, so only a valid ObjectId is accepted
        if (!ObjectId.isValid(query_id)) {
            throw new IllegalArgumentException("Invalid query id: " + query_id);
        }
        String cp = IWConf.getConfig().getString("df_batch_classpath");
        Path queryJarPath = Paths.get(IWPathUtil.getIWBinPath(), "QueryDriver.jar");
        // The id is used twice: as the logfilename system property and as the first argument to
        // Main, followed by the literal argument 1. The jar path and the configured classpath are
        // joined with ':'.
        String command = "java -Dlogfilename="+query_id+" -cp " + queryJarPath.toString()+ ":" +cp + " Main "+query_id+" 1";
        Process process = new ProcessBuilder("/bin/sh", "-c", command)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        //get pid
        String pid = String.valueOf(process.pid());
        BasicDBObject queryObject = new BasicDBObject();
        queryObject.put("pid", pid);
        // The pid is stored before the wait, so it can be read from the queries document while the
        // driver is still running.
        store.set("queries", queryObject, new ObjectId(query_id));
        LOGGER.info("query execution pid is: "+pid);
        LOGGER.info("Waiting for process completion...");
        // Stderr is read while the driver runs, and its text becomes the exception message on a
        // non-zero exit.
        InputStream inputStream = process.getErrorStream();
        // IOUtils.toString returns only when the child closes stderr, normally at exit. Draining
        // the pipe here keeps a driver that writes a lot to stderr from stalling on a full buffer
        // before waitFor is reached.
        String error = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        int exitCode = process.waitFor();
        if(exitCode != 0) {
            LOGGER.error("Command exited with "+exitCode);
            throw new Exception("Exception in driver : " + error);
        }else{
            LOGGER.info("Process completed successfully.");
        }


    }
}
