/*
 * Reconciles every table of a job in parallel and reports whether all of them passed. reconciliate
 * loads the job's table list, sorts it with WorkLoadComparator, keys it by _id, and reads the
 * source's Hive schema and connection settings. It then submits one ReconciliationWorker per table
 * to a fixed thread pool. Each worker receives the shared parameter map, the pool, the future map
 * and a progress share, and the method ANDs every future's Boolean result. Any failure is logged
 * and rethrown as IWException, and the pool is shut down on every exit.
 */
package milerix.discovery.reconciliation;

import com.google.common.base.Throwables;
import com.mongodb.BasicDBList;
import com.mongodb.DBObject;

import milerix.discovery.dbcrawler.rdbms.CrawlController;
import milerix.discovery.dbcrawler.rdbms.utils.WorkLoadComparator;
import milerix.discovery.utils.JobParameters;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConstants;
import milerix.tools.utils.IWUtil;
import milerix.tools.utils.MetadataUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("Duplicates")
public class Reconciliation {

    JobParameters params;
    /**
     * The logger is named after CrawlController, so these messages appear under that class's name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CrawlController.class.getName());

    public Reconciliation(JobParameters param) {
        this.params = param;
    }

    public boolean reconciliate() {
        ExecutorService executor = null;
        boolean jobStatus = true;
        Map<ReconciliationWorker, Future<Boolean>> futureMap = new HashMap<>();

        try {
            BasicDBList tablesList = IWUtil.getTableList(params.jobId);
            Collections.sort(tablesList,new WorkLoadComparator(){});
            // LinkedHashMap keeps the sorted order, which becomes the submission order, and a
            // duplicate _id replaces the earlier object but keeps its first position.
            Map<ObjectId, DBObject> tableIdtoObjectMap = Collections.synchronizedMap(new LinkedHashMap<ObjectId, DBObject>());
            Iterator<Object> iter = tablesList.iterator();
            while (iter.hasNext()) {
                DBObject tableObj = (DBObject) iter.next();
                ObjectId tableId = (ObjectId) tableObj.get("_id");
                tableIdtoObjectMap.put(tableId, tableObj);
            }
            int numParallelEntities = 2;
            // A positive per-job limit wins over the global setting, and the chosen value must be
            // positive or newFixedThreadPool throws IllegalArgumentException, which ends as
            // IWException.
            if (params.maxParallelEntities > 0) {
                numParallelEntities = params.maxParallelEntities;
            } else {
                numParallelEntities = IWConstants.sourceIngestParallelism;
            }

            // This is floating-point division: 3 tables give 33.33. With no tables the factor is
            // infinite and no worker is submitted.
            double progressFactor = 100.0 / tableIdtoObjectMap.size();

            DBObject sourceObj = MetadataUtil.getSourceObjFromSourceID(params.entityId);
           
            String hiveSchema = (String) sourceObj.get("hive_schema");
            DBObject connObj=(DBObject) sourceObj.get("connection");
            Map<String, String> connMap = getConnectionParameters(connObj,hiveSchema);
            // The pool is created after the connection map, so a failure in the source lookup or
            // the password decryption leaves executor null and nothing to shut down.
            executor = Executors.newFixedThreadPool(numParallelEntities);
            for (Map.Entry<ObjectId, DBObject> entry : tableIdtoObjectMap.entrySet()) {
                DBObject tableObj = entry.getValue();
                ObjectId tableId = entry.getKey();
                ReconciliationWorker worker = getReconciliatorWorker(params,connMap, executor, futureMap, tableObj, tableId,
                        progressFactor);
                futureMap.put(worker, executor.submit(worker));
            }
            for (Map.Entry<ReconciliationWorker, Future<Boolean>> entry : futureMap.entrySet()) {
                if (entry == null || entry.getValue() == null) {
                    continue;
                }
                // The non-short-circuit AND waits on every future even after a false, so results
                // true, false, true give false. get blocks until that worker ends, and a worker's
                // exception comes out as ExecutionException and so as IWException.
                jobStatus = jobStatus & entry.getValue().get();
            }
        } catch (Exception e) {
            LOGGER.error(Throwables.getStackTraceAsString(e));
            throw new IWException(e);
        } finally {
            if (executor != null) {
                // shutdown stops new submissions but lets workers that are already running finish,
                // including after an exception above.
                executor.shutdown();
            }
        }

        return jobStatus;
    }
    /**
     * Builds the map handed to each worker: credentials with the password decrypted, the driver,
     * schema, URL and database type, plus identifier quote characters. MySQL and MariaDB, matched
     * case-insensitively, quote with a backtick and every other type with a double quote, while
     * the Hive side always uses a backtick. A missing database field throws NullPointerException,
     * which is wrapped in IWException.
     */
    public Map<String, String> getConnectionParameters(DBObject connObj, String hiveSchema) {
		 
		 Map<String, String> connMap = new HashMap<String, String>();
		 try {
			 
			connMap.put("userName",(String) connObj.get("username"));
			connMap.put("password",IWUtil.decryptPassword((String)connObj.get("password")));
			connMap.put("driverName",(String) connObj.get("driver_name"));
			connMap.put("schema", (String) connObj.get("schema"));
			connMap.put("url",(String)connObj.get("connection_string"));
			String databaseType = (String) connObj.get("database");
			connMap.put("dbType",databaseType);
			if (databaseType.equalsIgnoreCase("MYSQL") || databaseType.equalsIgnoreCase("MARIADB") ) {
				
				connMap.put("escapeChar","`");
			}
			else
				connMap.put("escapeChar","\"");
			connMap.put("hiveSchema", hiveSchema);
			connMap.put("hiveEscapeChar","`");

			return connMap;
		} catch (Exception ex) {
			LOGGER.error(Throwables.getStackTraceAsString(ex));
			throw new IWException(ex);
		}

	}
    
    private ReconciliationWorker getReconciliatorWorker(JobParameters params,Map<String, String> connMap, ExecutorService executor,
            Map<ReconciliationWorker, Future<Boolean>> futureMap, DBObject tableObj, ObjectId tableId,
            double progressFactor) {
        return new ReconciliationWorker(params,connMap, executor, futureMap, tableObj, tableId, progressFactor);
    }
    
    
    
}
