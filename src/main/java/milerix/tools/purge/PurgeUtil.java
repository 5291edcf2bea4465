/*
 * Deletes one platform entity (a source, cube, table group, table, pipeline or workflow) together
 * with its HDFS data, local temp and log files, Hive tables or databases, scheduler entries, job
 * records and Mongo metadata. deleteEntity picks a per-type routine, and each routine calls the
 * file's helpers in a fixed order. Most routines first mark the delete job "running" in the jobs
 * collection, then end it as "completed" or "failed". The instance fields shared by every helper
 * are jobId, entityId, entityType and purgeMetaData. jobId picks the job document and keys the
 * Hive, HDFS and policy calls. purgeMetaData chooses between removing metadata documents and
 * telling the Governor that only the data was deleted.
 */
package milerix.tools.purge;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.Governor;
import milerix.tools.config.IWConf;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.config.MongoDBUtil;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.hive.HiveUtils;
import org.json.JSONObject;
import milerix.tools.mongodb.store;
import milerix.tools.notification.EVENT;
import milerix.tools.notification.EVENT_MESSAGE;
import milerix.tools.notification.NOTIFICATION_JOB_TYPE;
import milerix.tools.notification.Notification;
import milerix.tools.notification.NotificationUtil;
import milerix.tools.notification.helper.NotificationHelper;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.security.authorization.AuthorizationUtil;
import milerix.tools.security.authorization.ranger.clients.HDFSClient;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;
import milerix.tools.utils.IngestionFileSystemUtil;
import milerix.tools.utils.JobUtils;
import milerix.tools.utils.MergeOnReadUtils;

import io.milerix.platform.common.core.EntityJobType;
import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.notification.common.model.EventMessage;
import io.milerix.platform.notification.common.model.JobStatus;
import io.milerix.platform.notification.common.model.message.Summary;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves one delete job: the constructor fixes the job, entity and purge mode, and
 * every helper reads those fields instead of taking them as arguments.
 */
public class PurgeUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(PurgeUtil.class.getName());
	private String userID = "";
	/**
	 * Field initializers run in declaration order, so this store is always built with the empty
	 * userID assigned just above.
	 */
	private store metadatastore = new store(userID);
	/**
	 * Local base directory under which the temp discovery, temp cube and job log paths used below
	 * are built.
	 */
	private static String path = IWPathUtil.getIWHome();
	private String jobId = null;

	private String entityId = null;
	private String entityType = null;
	/**
	 * When true, source and cube metadata documents are removed from Mongo. When false, the
	 * metadata stays and the Governor is told per table or cube that only the data deletion
	 * completed.
	 */
	private boolean purgeMetaData = false;
	private HDFSClient hdfsClient;

	public PurgeUtil(String entityId, String entityType, String jobId, boolean purgeMetaData) {
		this.jobId = jobId;
		this.entityType = entityType;
		this.entityId = entityId;
		this.purgeMetaData = purgeMetaData;
		this.hdfsClient = new HDFSClient();
	}

	/**
	 * Looks up the entity name before dispatching so the failure notification can carry it; if
	 * that lookup throws, the name stays "". Pipeline and workflow routines return nothing and
	 * signal failure only by throwing. The boolean routines report failure by returning false,
	 * which is turned into an exception so every failure ends in the same catch: a failed
	 * notification is sent and an IWException is rethrown.
	 */
	public void deleteEntity() {
		boolean status;
		String entityName = "";
		try {
			entityName = getEntityNameFromMongo(entityType, entityId);
			// Matching is case-insensitive, so "SOURCE" and "source" both reach deleteSource.
			switch (entityType.toLowerCase()) {
				case "source":
					status = deleteSource(entityId);
					break;
				case "cube":
					status = deleteCube(entityId);
					break;
				case "table_group":
					status = deleteTableGroup(entityId);
					break;
				case "table":
					status = deleteTable(entityId);
					break;
				case "pipeline":
					deletePipeline(entityId);
					status = true;
					break;
				case "workflow":
					deleteWorkflow(entityId);
					status = true;
					break;
				default:
					// An unknown type lands in the catch below as well, so it also produces a
					// failure notification before being rethrown.
					throw new UnsupportedOperationException(String.format("Unsupported entity type %s", entityType));
			}
			if(!status) {
				throw new RuntimeException("Failed to complete the job");
			}
		} catch (Exception e) {
			LOGGER.error("Exception while deleting entity", e);
			EntityType notifyType = null;
			try {
				// EntityType.valueOf throws IllegalArgumentException for a name with no matching
				// constant; the notification is then sent with a null type rather than being
				// skipped.
				notifyType = EntityType.valueOf(entityType.toLowerCase());
			} catch (RuntimeException typeEx) {
				LOGGER.error("Unknown entity type for notification: {}", entityType);
			}
			sendDeleteEntityNotification(jobId, false, entityName, entityId, notifyType);
			throw new IWException(e);
		}
	}

	/**
	 * Deletes the workflow in the orchestrator first. A non-200 reply or a reply without a result
	 * throws before any Mongo document, log or schedule is touched. After that it removes the
	 * runs, recently-used entry, jobs, log directory and schedule, then the workflow document, and
	 * finally sends a success notification. The URL and the Mongo steps use the entityId field,
	 * while the name lookup and notification use the workflowId argument; deleteEntity passes the
	 * same value to both.
	 */
	private void deleteWorkflow(String workflowId) {
		String workflowName = getEntityNameFromMongo("workflow", workflowId);
		LOGGER.info("Deleting Workflow dag file and metadata from postgres");
		// Defaults apply when the keys are absent: plain http to localhost on port 3009.
		String orchHost = IWConf.getStaticConf().getString("orchestrator_host", "localhost");
		int orchPort = IWConf.getStaticConf().getInt("orchestrator_port", 3009);
		boolean sslEnabled = IWConf.getStaticConf().getBoolean("orchestrator_https_enabled", false);
		// Applied only as the read timeout, 30 seconds.
		int requestTimeoutMs = 30000;
		String protocol = sslEnabled ? "https": "http";

		String urlString = String.format("%s://%s:%d/workflow/delete?workflow_id=%s", protocol, orchHost, orchPort, entityId);

		LOGGER.info("Delete URL: {}", urlString);
		try {

			URL url = new URL(urlString);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("DELETE");
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			conn.setReadTimeout(requestTimeoutMs);
			// getResponseCode is what actually sends the DELETE request and waits for the status
			// line.
			int responseCode = conn.getResponseCode();
			LOGGER.info("Request's Response Code :: {}" , responseCode);

			if (responseCode == HttpURLConnection.HTTP_OK) {
				// The disconnect method reference serves as an AutoCloseable. Resources close in
				// reverse declaration order, so the connection is disconnected before the reader
				// is closed.
				try (BufferedReader in = new BufferedReader(new InputStreamReader(
						conn.getInputStream()
				));
					 AutoCloseable ignored = conn::disconnect
				) {
					StringBuilder response = new StringBuilder();
					String inputLine;

					while ((inputLine = in.readLine()) != null) {
						response.append(inputLine);
					}
					LOGGER.info(response.toString());
					JSONObject jsonResponse = new JSONObject(response.toString());
					// isNull is true both when "result" is missing and when it is JSON null, so a
					// 200 reply without a usable result still counts as a failed delete.
					if(jsonResponse.isNull("result")) {
						LOGGER.error("Failed to delete workflow {}", entityId);
						throw new IWException("Failed to delete workflow");
					}
				}
			} else {
				LOGGER.error("Failed to delete workflow {}", entityId);
				conn.disconnect();
				throw new IWException("Failed to delete workflow");
			}
		} catch (MalformedURLException ex) {
			LOGGER.error("Invalid URL",ex);
			throw new IWException(ex);
		} catch (Exception ex) {
			LOGGER.error("Unexpected Error",ex);
			throw new IWException(ex);
		}


		LOGGER.info("Removing Workflow metadata from Mongo");
		// Mongo cleanup starts only after the orchestrator confirmed the delete.
		ObjectId workflowObjId = new ObjectId(entityId);
		BasicDBObject query = new BasicDBObject();
		query.put("workflowId", workflowObjId);
		metadatastore.remove("workflow_runs", query);

		query.clear();
		// The workflow document must be read before it is removed further down, because its
		// domainId locates the recently-used list to clean.
		DBObject workflowObj = store.getObjectById("workflows", workflowObjId);
		String domainId = ((ObjectId) workflowObj.get("domainId")).toHexString();

		removeRecentlyUsed(entityId, domainId);

		LOGGER.info("Removing Workflow jobs from Mongo");
		deleteJobs(entityId);

		LOGGER.info("Removing Workflow logs on Disk");
		String worflowLogs = String.format("%s/%s/", IWConstants.WORKFLOW_LOG_BASE_PATH, entityId);
		deleteWorkflowLogsFS(jobId, worflowLogs);

		// A schedule that cannot be disabled is logged, and the workflow is still deleted.
		try {
			LOGGER.info("Removing Workflow schedules");
			deleteScheduledJob(String.format("workflow-build:%s",  entityId));
		} catch (Exception ex) {
			LOGGER.error("Exception while deleting schedules for workflow: " + entityId, ex);
		}

		LOGGER.info("Deleting Workflow");
		metadatastore.removeObjectById("workflows" , workflowObjId);

		LOGGER.info("Sending Notification");
		sendDeleteEntityNotification(jobId, true, workflowName, workflowId, EntityType.workflow);
	}

	/**
	 * Removes the pipeline's documents from its side collections, then its jobs and interactive
	 * logs, then the pipeline document itself, and finally disables its build and data-expiry
	 * schedules. Most queries use the entityId field rather than the parameter. The parameter is
	 * used only for the recently-used cleanup and deleteJobs, and deleteEntity passes the same id
	 * to both.
	 */
	public void deletePipeline(String entityId){
		LOGGER.info("Clearing from Mongo pipeline collection:");

		ObjectId pipelineObjId = new ObjectId(this.entityId);

		BasicDBObject query = new BasicDBObject();
		// pipeline_properties stores pipeline_id as a hex string, while the collections below
		// store it as an ObjectId, so the query is rebuilt with the other type.
		query.put("pipeline_id", this.entityId);
		metadatastore.remove("pipeline_properties", query);

		// One query object is reused: clear() empties it before each new filter, and every remove
		// call until the next clear sees the same filter.
		query.clear();
		query.put("pipeline_id", pipelineObjId);
		metadatastore.remove("pipeline_versions", query);
		metadatastore.remove("pipeline_version_audit_logs", query);
		metadatastore.remove("pipeline_locks", query);
		metadatastore.remove("pipeline_version_locks", query);
		metadatastore.remove("metrics_table_pipeline_load", query);
		metadatastore.remove("pipeline_audit_logs", query);

		query.clear();
		query.put("entityId", pipelineObjId);
		metadatastore.remove("entity_configs", query);

		query.clear();
		query.put("pipelineId", pipelineObjId);
		metadatastore.remove("control_table", query);
		metadatastore.remove("access_logs", query);

		// Must run before the pipeline document is removed below, since both domainId and
		// dummyJobId come from it.
		DBObject pipelineObj = store.getObjectById("pipelines", pipelineObjId);
		String domainId = ((ObjectId) pipelineObj.get("domainId")).toHexString();
		// This local shadows the jobId field; it holds the pipeline's dummyJobId, which names its
		// interactive log files.
		String jobId = ((ObjectId) pipelineObj.get("dummyJobId")).toHexString();

		removeRecentlyUsed(entityId, domainId);

		deleteJobs(entityId);

		// For example, with a log base of /logs the path becomes "/logs/df/", and files there are
		// matched by the dummy job id.
		String interactiveLogPath = String.format("%s/%s/", IWConstants.IW_LOG_BASE_PATH, "df");
		deleteLogsFS(jobId, interactiveLogPath);

		metadatastore.removeObjectById("pipelines" , pipelineObjId);

		// Schedule failures are logged only at debug level and never abort the delete.
		try {
			deleteScheduledJob(String.format("pipeline-build:%s",  this.entityId));
			deleteScheduledJob(String.format("data-expiry:%s",  this.entityId));
		} catch (Exception ex) {
			LOGGER.debug("Exception while deleting schedules for pipeline entity {}", this.entityId);
			LOGGER.debug("Exception: ", ex);
		}
	}

	/**
	 * Disables rather than deletes a schedule by POSTing schedule_status=disabled for the given
	 * id. Every exception is caught and logged, so callers never see a failure. A 200 reply whose
	 * "result" is missing or null is logged as an error, but nothing is thrown.
	 */
	public void deleteScheduledJob(String scheduleId) {
		try {
			LOGGER.info("Deleting scheduled jobs: {}", scheduleId);
			URL url = new URL("http://" + IWConstants.SCHEDULER_HOST + ":" + IWConstants.SCHEDULER_PORT + "/api/v1/scheduler/submit/?schedule_status=disabled&schedule_id=" + scheduleId);
			LOGGER.info("Scheduler url : {}", url);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json");

			// The POST is sent when the response code is requested.
			int responseCode = conn.getResponseCode();
			LOGGER.info("Request's Response Code :: {}" , responseCode);

			if (responseCode == HttpURLConnection.HTTP_OK) { //success
				try (BufferedReader in = new BufferedReader(new InputStreamReader(
						conn.getInputStream()
				));
					 AutoCloseable ignored = conn::disconnect
				) {
					StringBuilder response = new StringBuilder();
					String inputLine;

					while ((inputLine = in.readLine()) != null) {
						response.append(inputLine);
					}
					LOGGER.info(response.toString());

					JSONObject jsonResponse = new JSONObject(response.toString());

					if(jsonResponse.isNull("result")) {
						LOGGER.error("Failed to delete schedule: {}", scheduleId);
					} else {
						LOGGER.info("Successfully deleted schedule: {}", scheduleId);
					}
				}
			} else {
				LOGGER.error("Failed to delete schedule: {}", scheduleId);
				conn.disconnect();
			}
		} catch (IOException ex) {
			LOGGER.error("Got IO exception.");
		} catch (Exception ex) {
			LOGGER.error("Failed to delete scheduled job. ", ex);
		}
	}

	/**
	 * Targets the single file <IW home>/job/logs/job_<jobId>.log. Any exception is logged and
	 * reported as false.
	 */
	protected boolean deleteJobsFS(String jobId) {
		LOGGER.info("FS:deleting temp files");
		try {
			String fsPath = path + "/job/logs/job_" + jobId + ".log";
			PurgeFS deleteFS = new PurgeFS(fsPath);
			deleteFS.removeFile(jobId);
			return true;
		} catch (Exception ex) {
			LOGGER.error("Error while deleting job logs for jobId: " + jobId, ex);
			return false;
		}
	}

	/**
	 * Passes the pattern "job_*<jobId>*.*$" to PurgeFS; for jobId "abc" that is "job_*abc*.*$".
	 * Errors become a false return.
	 */
	protected boolean deleteLogsFS(String jobId, String jobLogPath) {
		LOGGER.info("FS:deleting log files in {} JobId: {}", jobLogPath, jobId);
		try {
			PurgeFS deleteFS = new PurgeFS(jobLogPath);
			deleteFS.removeFilesMatchingPattern(String.format("job_*%s*.*$", jobId));
			return true;
		} catch (Exception ex) {
			LOGGER.error("Error while deleting job logs for jobId: " + jobId, ex);
			return false;
		}
	}

	/**
	 * Failures are only logged, so workflow deletion continues even when its log directory cannot
	 * be removed.
	 */
	private void deleteWorkflowLogsFS(String workflowId, String logPath) {
		LOGGER.info("FS:deleting log files in {}", logPath);
		try {

			PurgeFS deleteFS = new PurgeFS(logPath);
			deleteFS.remove(workflowId);
		} catch (Exception e) {
			LOGGER.error("Error while deleting logs for workflow: " + workflowId, e);
		}

	}

	/**
	 * Walks every job whose entityId is this entity. For each one it removes the matching mr_jobs,
	 * job_summary and log entries, the job document and its log files. Jobs of type delete_entity
	 * are skipped, so the running delete job keeps its own record. The method always returns true.
	 * mr_jobs and job_summary are matched on the ObjectId, while log entries store the id as a hex
	 * string.
	 */
	protected boolean deleteJobs(String entityId) {
		LOGGER.info("Mongo:deleting jobs");
		BasicDBObject query = new BasicDBObject();
		query.put("entityId", new ObjectId(entityId));
		DBCursor jobsCursor = metadatastore.find("jobs", query);
		String jobLogPath = IWConstants.IW_LOG_BASE_PATH;
		while (jobsCursor.hasNext()) {
			DBObject jobsObj = jobsCursor.next();
			ObjectId jobId = (ObjectId) jobsObj.get("_id");
			String jobType = jobsObj.get("jobType").toString();
			if (!jobType.equalsIgnoreCase("delete_entity")) {
				DBCollection mongocollection = MongoDBUtil.instance().getCollection("mr_jobs");
				BasicDBObject mrJobsQuery = new BasicDBObject();
				mrJobsQuery.put("jobId", jobId);
				// getCollection may return null, so the collection is used only when it was found.
				if (null != mongocollection) {
					mongocollection.remove(mrJobsQuery);
					LOGGER.info("deleted : {}", jobId);
				}
				BasicDBObject jobSummaryQuery = new BasicDBObject();
				jobSummaryQuery.put("job", jobId);
				metadatastore.remove("job_summary", jobSummaryQuery);

				mongocollection = MongoDBUtil.instance().getCollection("log");
				BasicDBObject logQuery = new BasicDBObject();
				logQuery.put("properties.jobId", jobId.toHexString());
				if (null != mongocollection) {
					mongocollection.remove(logQuery);
				}

				metadatastore.removeObjectById("jobs", jobId);
				// Log files under IW_LOG_BASE_PATH are matched by the job id through deleteLogsFS.
				deleteLogsFS(jobId.toString(), jobLogPath);
			} else {
				LOGGER.error("Skipped (because jobType is delete_entity): {}",this.jobId);
			}
		}
		return true;
	}

		/**
		 * For each ad hoc query recorded against the entity, removes its stored results (matched
		 * by queryId) before the query document itself. Always returns true.
		 */
		protected boolean deleteAdhocQueryEntries(String entityId) {
		LOGGER.info("Mongo:deleting adhoc-query entries");
		BasicDBObject query = new BasicDBObject();
		query.put("entityId", new ObjectId(entityId));
		DBCursor adhocQueryCursor = metadatastore.find("adhoc_queries", query);

		while (adhocQueryCursor.hasNext()) {
			DBObject adhocQueriesObj = adhocQueryCursor.next();
			ObjectId queyId = (ObjectId) adhocQueriesObj.get("_id");

			DBCollection mongocollection = MongoDBUtil.instance().getCollection("adhoc_query_results");
			BasicDBObject resultsQuery = new BasicDBObject();
			resultsQuery.put("queryId", queyId);
			if (null != mongocollection) {
				mongocollection.remove(resultsQuery);
			}

			metadatastore.removeObjectById("adhoc_queries", queyId);
		}
		return true;
	}
	
	/**
	 * Drops this entity from the domain's recentlyUsed list. The scan keeps overwriting pos, so it
	 * ends at the last matching index, and only that entry is removed. For example, with entries
	 * [A, B, A] and entityId A, pos is 2 and the first A stays. Entries without an entityId field
	 * are skipped. When nothing matches, the domain is not written. The method always returns
	 * true.
	 */
	protected boolean removeRecentlyUsed(String entityId, String domainId) {
		LOGGER.info("Mongo:removing recently used");

		int pos = -1;
		DBObject domainsObj = store.getObjectById("domains", new ObjectId(domainId));
		BasicDBList recentlyUsed = (BasicDBList) domainsObj.get("recentlyUsed");
		if (recentlyUsed != null) {
			for (int j = 0; j < recentlyUsed.size(); j++) {
				BasicDBObject recentlyUsedObj = (BasicDBObject) recentlyUsed.get(j);
				if (recentlyUsedObj != null && recentlyUsedObj.containsField("entityId")) {
					String currentEntityId = ((ObjectId) recentlyUsedObj.get("entityId")).toHexString();
					if (currentEntityId.equals(entityId)) {
						pos = j;
					}
				}
			}
		}
		if (pos != -1) {
			recentlyUsed.remove(pos);
			// The shortened list is rebuilt from its JSON text into a fresh BasicDBList before it
			// replaces the field.
			BasicDBList recentlyUsedUpdated = (BasicDBList) JSON.parse(recentlyUsed.toString());

			domainsObj.removeField("recentlyUsed");
			domainsObj.put("recentlyUsed", recentlyUsedUpdated);

			// A fresh read of the stored domain document serves as the match criteria for the
			// update.
			metadatastore.update("domains", domainsObj, store.getObjectById("domains", new ObjectId(domainId)));
		}
		return true;
	}


	/**
	 * Always filters on "type", and adds an id field chosen by type: sourceId, domainId,
	 * datamodelId or cubeId. For any other type, for example "pipeline", the query is just {type:
	 * "pipeline"}, so it matches every access log of that type. Always returns true.
	 */
	protected boolean deleteAccessLogs(String entityId, String type) {
		LOGGER.info("Mongo:deleting access-log entries");
		BasicDBObject query = new BasicDBObject();
		query.put("type", type);

		if (type.equalsIgnoreCase("source")) {
			query.put("sourceId", new ObjectId(entityId));
		} else if (type.equalsIgnoreCase("domain")) {
			query.put("domainId", new ObjectId(entityId));
		} else if (type.equalsIgnoreCase("datamodel")) {
			query.put("datamodelId", new ObjectId(entityId));
		} else if (type.equalsIgnoreCase("cube")) {
			query.put("cubeId", new ObjectId(entityId));
		}

		DBCollection mongocollection = MongoDBUtil.instance().getCollection("access_logs");
		if (null != mongocollection) {
			mongocollection.remove(query);
		}
		return true;
	}

	/**
	 * Reads the job document identified by the jobId field, sets its status and percentCompleted,
	 * and writes it back matched against a second fresh read. jobId must be a valid ObjectId hex
	 * string, or the ObjectId constructor throws.
	 */
	protected void updatePurgeStatus(String purgeStatus, int percentCompleted) {
		store metadatastore = new store("");
		DBObject updateObj = store.getObjectById("jobs", new ObjectId(jobId));
		updateObj.put("status", purgeStatus);
		updateObj.put("percentCompleted", percentCompleted);
		metadatastore.update("jobs", updateObj, store.getObjectById("jobs", new ObjectId(jobId)));
	}

	/**
	 * Returns true without deleting anything for RDBMS sources of subtype hive and for sources
	 * where IWUtil.isMaprDbSource is true. Otherwise it removes each listed table's base path from
	 * HDFS and, when authorization is on, revokes that table's HDFS policies. Any failure becomes
	 * an IWException.
	 */
	protected boolean deleteSourceHDFS(String sourceId) {
		LOGGER.info("HDFS:deleting hdfs files");
		try {
			BasicDBObject query = new BasicDBObject();
			query.put("_id", new ObjectId(sourceId));
			DBObject source = store.findOne("sources", query);
			String sourceType = null;
			if (source.containsField("sourceType"))
				sourceType = source.get("sourceType").toString();
			String sourceSubType = null;
			if (source.containsField("sourceSubtype"))
				sourceSubType = source.get("sourceSubtype").toString();

			if (sourceType.equalsIgnoreCase("rdbms")
					&& (sourceSubType.equalsIgnoreCase("hive"))) {
				return true;
			} else if (IWUtil.isMaprDbSource(sourceId)) {
				return true;
			}

			// The source's tables array holds plain ObjectIds, unlike table groups, whose entries
			// are sub-documents with a table_id.
			BasicDBList tables = (BasicDBList) source.get("tables");
			if ((tables == null) || (tables.size() == 0))
				return true;
			Iterator<Object> iter = tables.iterator();
			while (iter.hasNext()) {
				ObjectId tableId = (ObjectId) iter.next();
				DBObject obj = store.getObjectById("tables", tableId);
				String tableName = (String) obj.get("origTableName");
				String sqoopTablePath = IWPathUtil.getSourceTableBasePath(tableId);
				PurgeHDFS deleteHDFS = new PurgeHDFS(sqoopTablePath);
				LOGGER.info("Deleting hdfs path : {}", sqoopTablePath);
				deleteHDFS.remove(jobId, IngestionFileSystemUtil.getConf());
				if (AuthorizationUtil.isAuthEnabled())
					AuthorizationUtil.getPolicyUtils(jobId).revokeTableLevelHDFSPoliciesForCrawl(sourceId, tableName);
			}
			return true;
		} catch (Exception ex) {
			LOGGER.error("HDFS error while deleting hdfs files", ex);
			throw new IWException(ex);
		}
	}

	/**
	 * Table group entries are sub-documents carrying table_id. Each table's DROP statements are
	 * executed in their own execStmts call, so tables processed before a failure stay dropped. Any
	 * Throwable is wrapped in IWException.
	 */
	private void dropTableGroupHiveTables(BasicDBList tables) throws SQLException, IOException {
		if ((tables == null) || (tables.size() == 0))
			return;
		try {
			Iterator<Object> iter = tables.iterator();
			while (iter.hasNext()) {
				DBObject partialTableObj = (BasicDBObject) iter.next();
				ObjectId tableId = (ObjectId) partialTableObj.get("table_id");
				List<String> stmts = getDropHiveTableStmts(tableId.toHexString());
				HiveUtils.execStmts(jobId, "CLEAN", stmts);
			}

		} catch (Throwable ex) {
			LOGGER.error("Error during lake hive table group deletion", ex);
			throw new IWException(ex);
		}
	}

	/**
	 * Builds every DROP statement for one table and revokes its Hive permissions as a side effect.
	 * For a table "orders" in schema "s" it drops `s`.`orders`, `s`.`history_orders`, the CDC
	 * table, the views `s`.`full_vw_orders` and the realtime view, and `s`.`orders_error` and
	 * `s`.`orders_reconciliation`. Any Throwable, including a failed precondition, is only logged,
	 * and the statements added so far are returned, which may be none.
	 */
	public List<String> getDropHiveTableStmts(String tableid) throws SQLException, IOException {
		List<String> stmts = Lists.newArrayList();

		ObjectId tableId = new ObjectId(tableid);
		try {
			DBObject tablesObj = store.getObjectById("tables", tableId);
			Preconditions.checkNotNull(tablesObj, "tablesObj is null");
			ObjectId sourceId = (ObjectId) tablesObj.get("source");
			Preconditions.checkNotNull(sourceId,
					"sourceId is null in tablesObj for " + tableid);

			// The schema name is derived from the table's source id.
			String hivedbName = HiveUtils.getHiveSchemaName(sourceId.toHexString());
			DBObject configurationDbObject = new BasicDBObject();
			configurationDbObject = (BasicDBObject) tablesObj.get("ingestion_configuration");
			Preconditions.checkNotNull(configurationDbObject,
					"ingestion_configuration is not defined in tablesObj for " + tableid);
			String hiveTableName = (String) tablesObj.get("table");
			Preconditions.checkNotNull(hiveTableName,
					"table is null in tablesObj for " + tableid);

			stmts.add("DROP TABLE IF EXISTS `" + hivedbName + "`.`"
					+ hiveTableName + "`");
			stmts.add("DROP TABLE IF EXISTS `" + hivedbName + "`.`"
					+ "history_"
					+ hiveTableName + "`");
			stmts.add("DROP TABLE IF EXISTS `" + hivedbName + "`.`"
					+ MergeOnReadUtils.getCDCTableName(hiveTableName) + "`");
			stmts.add("DROP VIEW IF EXISTS `" + hivedbName + "`.`"
					+ "full_vw_"
					+ hiveTableName + "`");
			stmts.add("DROP VIEW IF EXISTS `" + hivedbName + "`.`"
					+ MergeOnReadUtils.getRealtimeViewName(hiveTableName) + "`");

			stmts.add("DROP TABLE IF EXISTS `" + hivedbName + "`.`"
					+ hiveTableName + "_error"
					+ "`");
			stmts.add("DROP TABLE IF EXISTS `" + hivedbName + "`.`"
					+ hiveTableName
					+ "_reconciliation" + "`");
			// With text storage, the data sits in a _materialized table and the plain table name
			// is a view, so both are dropped as well.
			if(IWUtil.isTextStorageSelected(tablesObj)) {
				stmts.add("DROP TABLE IF EXISTS `" + hivedbName + "`.`" + hiveTableName + "_materialized`");
				stmts.add("DROP VIEW IF EXISTS `" + hivedbName + "`.`" + hiveTableName + "`");
			}
			// Permissions are revoked while the statements are being built, before any of them is
			// executed by the caller. The names are lower-cased first.
			if (AuthorizationUtil.isAuthEnabled()) {
				AuthorizationUtil.getPolicyUtils(jobId).revokeTableLevelHivePermissionForCrawl(hivedbName, hiveTableName.toLowerCase());
				AuthorizationUtil.getPolicyUtils(jobId).revokeTableLevelHivePermissionForCrawl(hivedbName, "history_" + hiveTableName.toLowerCase());
				AuthorizationUtil.getPolicyUtils(jobId).revokeTableLevelHivePermissionForCrawl(hivedbName, "full_vw_" + hiveTableName.toLowerCase());
				AuthorizationUtil.getPolicyUtils(jobId).revokeTableLevelHivePermissionForCrawl(hivedbName, MergeOnReadUtils.getCDCTableName(hiveTableName.toLowerCase()));
				AuthorizationUtil.getPolicyUtils(jobId).revokeTableLevelHivePermissionForCrawl(hivedbName, MergeOnReadUtils.getRealtimeViewName(hiveTableName.toLowerCase()));
				AuthorizationUtil.getPolicyUtils(jobId).revokeTableLevelHivePermissionForCrawl(hivedbName, hiveTableName.toLowerCase() + "_reconciliation");
				AuthorizationUtil.getPolicyUtils(jobId).revokeTableLevelHivePermissionForCrawl(hivedbName, "iwcdc_" + hiveTableName.toLowerCase());
			}
		} catch (Throwable ex) {
			LOGGER.error("Error during lake hive table deletion", ex);
		}

		return stmts;
	}

	/**
	 * Runs deleteTableFS for each table_id in the group. deleteTableFS reports failure by
	 * returning false, which is not checked here, so only exceptions from this loop become an
	 * IWException.
	 */
	protected void deleteTableGroupFS(BasicDBList tables) {
		LOGGER.info("FS:deleting temp files");
		try {
			if ((tables == null) || (tables.size() == 0))
				return;
			Iterator<Object> iter = tables.iterator();
			while (iter.hasNext()) {
				DBObject partialTableObj = (BasicDBObject) iter.next();
				ObjectId tableId = (ObjectId) partialTableObj.get("table_id");
				deleteTableFS(tableId.toHexString());
			}
		} catch (Exception ex) {
			LOGGER.error("Exception while deleting temp files", ex);
			throw new IWException(ex);
		}
	}

	/**
	 * Deletes <IW home>/temp/discovery/<sourceId>/<tableId>, with the source id read from the
	 * table document. Any exception is logged and reported as false.
	 */
	protected boolean deleteTableFS(String tableid) {
		LOGGER.info("FS:deleting temp files");
		try {
			ObjectId tableId = new ObjectId(tableid);
			DBObject obj = store.getObjectById("tables", tableId);
			ObjectId sourceId = (ObjectId) obj.get("source");

			String fsPath = path + "/temp/discovery/" + sourceId.toHexString() + "/" + tableId.toHexString();
			PurgeFS deleteFS = new PurgeFS(fsPath);
			deleteFS.remove(jobId);
			return true;
		} catch (Exception ex) {
			LOGGER.error("Exception while deleting temp files", ex);
			return false;
		}
	}

	/**
	 * Stops at the first table whose HDFS removal throws, wrapping the error in IWException.
	 */
	protected void deleteTableGroupHDFS(BasicDBList tables) {
		LOGGER.info("HDFS:deleting hdfs files");
		try {
			if ((tables == null) || (tables.size() == 0))
				return;
			Iterator<Object> iter = tables.iterator();
			while (iter.hasNext()) {
				DBObject partialTableObj = (BasicDBObject) iter.next();
				ObjectId tableId = (ObjectId) partialTableObj.get("table_id");
				deleteTableHDFS(tableId.toHexString());
			}
		} catch (Exception ex) {
			LOGGER.error("HDFS error while deleting hdfs files", ex);
			throw new IWException(ex);
		}
	}

	/**
	 * Removes the table's base HDFS path and, when authorization is on, revokes its HDFS policies
	 * using the table's origTableName. Only IOException is wrapped here; runtime exceptions pass
	 * through unchanged.
	 */
	protected void deleteTableHDFS(String tableId) {
		LOGGER.info("HDFS:deleting hdfs files");
		try {
			DBObject obj = store.getObjectById("tables", new ObjectId(tableId));
			String tableName = (String) obj.get("origTableName");
			String sqoopTablePath = IWPathUtil.getSourceTableBasePath(new ObjectId(tableId));
			LOGGER.info("Deleting hdfs path : {}", sqoopTablePath);
			PurgeHDFS deleteHDFS = new PurgeHDFS(sqoopTablePath);
			ObjectId sourceId = (ObjectId) obj.get("source");
			deleteHDFS.remove(jobId, IngestionFileSystemUtil.getConf());
			if (AuthorizationUtil.isAuthEnabled())
				AuthorizationUtil.getPolicyUtils(jobId).revokeTableLevelHDFSPoliciesForCrawl(sourceId.toHexString(), tableName);
		} catch (IOException ex) {
			LOGGER.error("HDFS error while deleting hdfs files", ex);
			throw new IWException(ex);
		}
	}

	/**
	 * Removes the whole <IW home>/temp/discovery/<sourceId> directory, which holds the per-table
	 * subdirectories handled by deleteTableFS.
	 */
	protected boolean deleteSourceFS(String sourceId) {
		LOGGER.info("FS:deleting temp files for job {}", jobId);
		try {
			String fsPath = path + "/temp/discovery/" + sourceId;
			PurgeFS deleteFS = new PurgeFS(fsPath);
			deleteFS.remove(jobId);
			return true;
		} catch (Exception ex) {
			LOGGER.error("Exception while deleting source temp files", ex);
			return false;
		}
	}

	/**
	 * Returns early for RDBMS sources of subtype hive and for sources without tables. Otherwise it
	 * gathers the DROP statements of every table and runs them in one execStmts call. If the job's
	 * drop_hive_schema setting is true (the default), it then also drops the source schema with
	 * CASCADE. The drop runs only when CREATE_DROP_TARGET_SCHEMA is enabled; otherwise an empty
	 * list is executed. When authorization is on, the source's Hive permissions are revoked. Any
	 * Throwable becomes an IWException.
	 */
	private void dropLakeHiveTables(String sourceId) {
		LOGGER.info("Dropping lake hive tables");
		DBObject query = new BasicDBObject();
		query.put("_id", new ObjectId(sourceId));
		try {
			DBObject source = store.findOne("sources", query);
			String sourceType = null;
			if (source.containsField("sourceType"))
				sourceType = source.get("sourceType").toString();
			String sourceSubType = null;
			if (source.containsField("sourceSubtype"))
				sourceSubType = source.get("sourceSubtype").toString();

			if (sourceType.equalsIgnoreCase("rdbms")
					&& (sourceSubType.equalsIgnoreCase("hive"))) {
				return;
			}

			BasicDBList tables = (BasicDBList) source.get("tables");
			if ((tables == null) || (tables.size() == 0))
				return;

			List<String> stmts = Lists.newArrayList();
			// The schema name here is derived from the source document, while
			// getDropHiveTableStmts derives it per table from the table's source id.
			String hivedbName = HiveUtils.getHiveSchemaName(source);

			Iterator<Object> iter = tables.iterator();
			while (iter.hasNext()) {
				ObjectId tableId = (ObjectId) iter.next();
				stmts.addAll(getDropHiveTableStmts(tableId.toHexString()));
			}
			LOGGER.info("Dropping tables SQL : {}", stmts);
			HiveUtils.execStmts(jobId, "CLEAN", stmts);

			if (IngestionConfig.getBooleanFromSource(
					IngestionGlobalParams.getJobObject(), "drop_hive_schema",
					true)) {
				stmts = Lists.newArrayList();
				if (IWConstants.CREATE_DROP_TARGET_SCHEMA) {
					stmts.add("DROP DATABASE IF EXISTS " + hivedbName
							+ " CASCADE");
					LOGGER.info("Dropping database {}", hivedbName);
				} else {
					LOGGER.warn("CREATE_DROP_TARGET_SCHEMA is disabled, skipping DROP DATABASE statement...");
				}
				HiveUtils.execStmts(jobId, "CLEAN", stmts);
				if (AuthorizationUtil.isAuthEnabled()) {
					AuthorizationUtil.getPolicyUtils(jobId).revokeHivePermissionForCrawl(sourceId);
				}
			}

		} catch (Throwable ex) {
			LOGGER.error("Error during lake hive table deletion", ex);
			throw new IWException(ex);
		}
	}

	/**
	 * Disables the four schedules tied to one table group. deleteScheduledJob swallows its errors,
	 * so this always returns true.
	 */
	protected boolean deleteTableGroupScheduledJobs(String tableGroupIdStr) {
		LOGGER.info("Schedule :deleting scheduled jobs");

		deleteScheduledJob("source_cdc:" + tableGroupIdStr);
		deleteScheduledJob("source_merge:" + tableGroupIdStr);
		deleteScheduledJob("source_truncate_reload:" + tableGroupIdStr);
		deleteScheduledJob("source_all:" + tableGroupIdStr);

		return true;
	}


	/**
	 * Disables the four per-group schedules for every table group of the source, then the source's
	 * data-expiry schedule. Always returns true.
	 */
	protected boolean deleteSourceScheduledJobs(String sourceId) {
		LOGGER.info("Schedule :deleting scheduled jobs");
		DBObject query = new BasicDBObject();
		query.put("source", new ObjectId(sourceId));
		DBCursor tableGroupsCursor = metadatastore.find("table_groups", query);
		while (tableGroupsCursor.hasNext()) {
			DBObject tableGroupObj = tableGroupsCursor.next();
			ObjectId tableGroupId = (ObjectId) tableGroupObj.get("_id");
			String tableGroupIdStr = tableGroupId.toHexString();

			deleteScheduledJob("source_cdc:" + tableGroupIdStr);
			deleteScheduledJob("source_merge:" + tableGroupIdStr);
			deleteScheduledJob("source_truncate_reload:" + tableGroupIdStr);
			deleteScheduledJob("source_all:" + tableGroupIdStr);
		}

		deleteScheduledJob("data-expiry:" + sourceId);

		return true;
	}

	/**
	 * Deletes all Mongo metadata of a source. Sample data is cleared first, while the source's
	 * tables can still be found. Then the source, its tables, entity configs and table groups are
	 * removed, and the source is pulled from domain_sources. Finally jobs, ad hoc queries and
	 * access logs are cleaned and a system notification is stored. Sample data and entity_configs
	 * key the entity by a hex string rather than an ObjectId.
	 */
	protected boolean deleteSourceMongo(String sourceId) {
		LOGGER.info("Mongo:deleting mongo collections");
		DBObject sourcesObj = store.getObjectById("sources", new ObjectId(sourceId));
		String sourceName = (String) sourcesObj.get("name");

		DBObject query = new BasicDBObject();
		query.put("source", new ObjectId(sourceId));
		DBCursor tablesCursor = metadatastore.find("tables", query);
		while (tablesCursor.hasNext()) {
			DBObject tablesObj = tablesCursor.next();
			ObjectId tableId = (ObjectId) tablesObj.get("_id");
			String tableIdStr = tableId.toHexString();

			DBCollection mongocollection = MongoDBUtil.instance().getCollection("sampleData");
			query = new BasicDBObject();
			query.put("entityId", tableIdStr);
			if (null != mongocollection) {
				mongocollection.remove(query);
			}

		}

		LOGGER.info("Deleting source Mongo");
		metadatastore.removeObjectById("sources", new ObjectId(sourceId));

		LOGGER.info("Deleting tables Mongo which are in the source");
		query = new BasicDBObject();
		query.put("source", new ObjectId(sourceId));
		metadatastore.remove("tables", query);

		query = new BasicDBObject();
		query.put("entityType", "source");
		query.put("entityId", sourceId);
		metadatastore.remove("entity_configs", query);

		query = new BasicDBObject();
		query.put("source", new ObjectId(sourceId));
		metadatastore.remove("table_groups", query);

		// Builds {$pull: {sources: {$in: [sourceId]}}}, which removes this source id from the
		// sources array of each document it is applied to.
		query = new BasicDBObject();
		DBObject inQuery = new BasicDBObject();
		BasicDBList sourcesList = new BasicDBList();
		sourcesList.add(new ObjectId(sourceId));
		inQuery.put("$in", sourcesList);

		DBObject pullQuery = new BasicDBObject();
		pullQuery.put("sources", inQuery);
		query.put("$pull", pullQuery);
		metadatastore.updateMulti("domain_sources", query, new BasicDBObject());

		deleteJobs(sourceId);
		deleteAdhocQueryEntries(sourceId);
		deleteAccessLogs(sourceId, "source");

		Notification notification = new Notification(EVENT.SYSTEM, NOTIFICATION_JOB_TYPE.SOURCE_DELETE,
				EVENT_MESSAGE.SOURCE_DELETE_SUCCESS, new ObjectId(sourceId), sourceName);
		NotificationHelper.addToMongo(notification);

		return true;
	}

	/**
	 * The table document is read before the try, so a missing table throws straight back to
	 * deleteEntity without a Governor failure call. Inside the try the order is: HDFS, local temp,
	 * file catalog, Hive drops, metadata reset, pending CDC and merge ids. Any Throwable is
	 * logged, reported to the Governor as a failed data delete, and turned into a false return.
	 */
	protected boolean deleteTable(String tableId) throws Exception {
		boolean status = false;
		DBObject table = store.getObjectById("tables", new ObjectId(tableId));
		String tableName = (String) table.get("table");

		try {
			String formattedLogMsg = IWUtil.formatLogMessage("Deleting table {}", Arrays.asList(tableId), "tables");
			LOGGER.info(formattedLogMsg);
			ProgressUtil.addToJobSummary(jobId, IWJob.JOB_TYPE.DELETE.name(), formattedLogMsg);

			// The job document is marked running at 0 percent; this method never writes a
			// completed status itself.
			updatePurgeStatus("running", 0);

			deleteTableHDFS(tableId);
			deleteTableFS(tableId);
			IWUtil.clearMongoCatalogTable(new ObjectId(tableId), "files_ingestion",
					"files_ingestion_audit");
			List<String> stmts = getDropHiveTableStmts(tableId);
			LOGGER.info("Dropping hive table with statement : " + stmts);
			HiveUtils.execStmts(jobId, "CLEAN", stmts);

			cleanTableInfo(tableId);
			IWUtil.removePendingCDCJobIdsForTable(new ObjectId(tableId));
			IWUtil.removePendingMergeJobIdsForTable(new ObjectId(tableId));

			ProgressUtil.addToJobSummary(jobId, IWJob.JOB_TYPE.DELETE.name(), "Deleted " + tableName + " table");
			// When metadata is purged, the Governor is not notified of completion.
			if (!purgeMetaData) {
				Governor.tableDeleteDataCompleted(jobId, tableId);
				LOGGER.info("Table status is changed");
			}
			status = true;
		} catch (Throwable ex) {
			LOGGER.info(IWUtil.formatLogMessage("Error while Deleting table {}", Arrays.asList(tableId), "tables"));
			LOGGER.info(Throwables.getStackTraceAsString(ex));
			BasicDBObject jobObj = (BasicDBObject) store.getObjectById("jobs",
					new ObjectId(jobId));
			// The failure callback receives the jobType of the job object held in
			// IngestionGlobalParams.
			Governor.tableDeleteDataFailed(
					jobId,
					tableId,
					IngestionGlobalParams.getJobObject().get(
							"jobType").toString());
		}

		return status;
	}

	/**
	 * Resets a table to its never-ingested state while keeping its document. It removes the first
	 * table_chunks entry found for the table, all of its chunk groups and its entity configs. It
	 * then nulls the CDC watermark, drops any chunk_load cache, records the deleted-row metric,
	 * zeroes rowCount, and removes the isCrawled and Kafka offset fields before writing the
	 * document back by _id.
	 */
	private void cleanTableInfo(String tableId) {
		try {
			BasicDBObject query = new BasicDBObject();
			query.put("table_id", new ObjectId(tableId));
			DBObject table_chunk = store.findOne("table_chunks", query);

			if (table_chunk != null) {
				ObjectId table_chunk_id = (ObjectId) table_chunk.get("_id");
				metadatastore.removeObjectById("table_chunks", table_chunk_id);
			}

			DBCursor table_chunk_groups = metadatastore.find("table_chunk_groups", query);

			if (table_chunk_groups != null) {
				while (table_chunk_groups.hasNext()) {
					DBObject table_chunk_group = table_chunk_groups.next();
					ObjectId table_chunk_groupId = (ObjectId) table_chunk_group.get("_id");
					metadatastore.removeObjectById("table_chunk_groups", table_chunk_groupId);
				}
			}

			query = new BasicDBObject();
			query.put("entityType", "table");
			query.put("entityId", tableId);
			metadatastore.remove("entity_configs", query);

			DBObject tableObject = store.getObjectById("tables", new ObjectId(tableId));
			// The field is kept with a null value rather than removed.
			tableObject.put("last_ingested_cdc_value", null);

			// Remove Chunking Cache in Table Config
			DBObject configuration = (DBObject) tableObject.get("ingestion_configuration");
			if (configuration != null) {
				if (configuration.containsField("chunk_load")) {
					configuration.removeField("chunk_load");
				}
			}
			tableObject.put("ingestion_configuration", configuration);

			// Rows count as deleted only for a table in state "ready". For example, state "ready"
			// with rowCount 1200 records 1200, while state "failed" records 0. The cast unboxes a
			// Long, so rowCount must be stored as a 64-bit integer.
			long rowsDeleted = 0;
			String stateOfTable = null;
			if (tableObject.containsField("state")) {
				stateOfTable = tableObject.get("state").toString();
			}

			if (tableObject.containsField("rowCount") && stateOfTable != null && stateOfTable.equalsIgnoreCase("ready")) {
				rowsDeleted = (long) tableObject.get("rowCount");
			}

			ObjectId sourceId = (ObjectId) tableObject.get("source");
			updateDeletedRecords(rowsDeleted, tableId, sourceId);
			tableObject.put("rowCount", 0L);
			if (tableObject.containsField("isCrawled")) {
				tableObject.removeField("isCrawled");
			}

			if (tableObject.containsField("kafka_partition_offset_info")) {
				tableObject.removeField("kafka_partition_offset_info");
			}

			DBObject searchObj = new BasicDBObject();
			searchObj.put("_id", new ObjectId(tableId));
			metadatastore.update("tables", tableObject, searchObj);
		} catch (Exception e) {
			LOGGER.info("Error while clearing table info", e);
			throw new IWException(e);
		}
	}

	/**
	 * Records a "Delete" ingest metric for the table: the rows removed, zero rows left in the
	 * target, and a successful status, stamped with the current time.
	 */
	private void updateDeletedRecords(long rowsDeleted, String tableId, ObjectId sourceId) {
		Map<String, Object> map = new HashMap<>();
		map.put("date", new Date());
		map.put("records_deleted", rowsDeleted);
		map.put("source_id", sourceId);
		map.put("ingest_type", "Delete");
		map.put("total_records_in_target", 0L);
		map.put("ingest_status", true);
		IWUtil.recordIngestMetrics(jobId, tableId, map);
	}

	/**
	 * Removes the eight fetch, merge, reconcile and export state fields and their modified_by
	 * companions in place, and returns the same object.
	 */
	private DBObject removeMongoStateConstants(DBObject origTableObject) {
		List<String> stateConstants = Arrays.asList(
				"state_fetch_delta_modified_by",
				"state_fetch_delta",
				"state_merge_delta",
				"state_merge_delta_modified_by",
				"state_reconcile_data_modified_by",
				"state_reconcile_data",
				"state_export_data",
				"state_export_data_modified_by");
		for (String stateConstant : stateConstants) {
			origTableObject.removeField(stateConstant);
		}
		return origTableObject;
	}

	/**
	 * Runs cleanTableInfo for each table_id of the group. The first failure stops the loop and is
	 * rethrown as IWException.
	 */
	protected void cleanTableGroupMongo(BasicDBList tables) {
		LOGGER.info("Cleaning table group mongo");
		try {
			if ((tables == null) || (tables.size() == 0)) {
				return;
			}

			Iterator<Object> iter = tables.iterator();
			while (iter.hasNext()) {
				DBObject partialTableObj = (BasicDBObject) iter.next();
				ObjectId tableId = (ObjectId) partialTableObj.get("table_id");
				cleanTableInfo(tableId.toHexString());
			}
		} catch (Exception ex) {
			LOGGER.error("Error while cleaning table group from mongo", ex);
			throw new IWException(ex);
		}
	}

	/**
	 * Runs the group deletion in order: HDFS, local temp, file catalog, Hive drops, schedules,
	 * then a metadata reset of each table. A "completed" status is written only when the job's
	 * entityType is source. On any exception the job is marked failed at 50 percent, and each
	 * table still in state "deleting" is reported to the Governor as failed, so it leaves that
	 * state.
	 */
	protected boolean deleteTableGroup(String tableGroupId) {
		DBObject tableGroupObject = null;
		BasicDBList tables = null;
		try {
			LOGGER.info(" table GroupId {}",
					tableGroupId);
			tableGroupObject = store.getObjectById("table_groups", new ObjectId(tableGroupId));
			// Entries of this list are sub-documents carrying a table_id.
			tables = (BasicDBList) tableGroupObject.get("tables");
			String tableGroupName = (String) tableGroupObject.get("name");

			LOGGER.info(IWUtil.formatLogMessage("In delete tablegroup {}", Arrays.asList(tableGroupId), "table_groups"));
			updatePurgeStatus("running", 0);
			deleteTableGroupHDFS(tables);
			deleteTableGroupFS(tables);
			deleteCatalogTableData(tables);
			dropTableGroupHiveTables(tables);
			deleteTableGroupScheduledJobs(tableGroupId);
			cleanTableGroupMongo(tables);
			if (entityType.equalsIgnoreCase("source")) {
				updatePurgeStatus("completed", 100);
			}

			if (!purgeMetaData) {
				Iterator<Object> iter = tables.iterator();
				while (iter.hasNext()) {
					DBObject partialTableObj = (BasicDBObject) iter.next();
					ObjectId tableId = (ObjectId) partialTableObj.get("table_id");
					Governor.tableDeleteDataCompleted(jobId, tableId.toString());

				}
			}
			return true;
		} catch (Exception e) {
			LOGGER.error(Throwables.getStackTraceAsString(e));
			updatePurgeStatus("failed", 50);
			Iterator<Object> iter = tables.iterator();
			while (iter.hasNext()) {
				DBObject partialTableObj = (BasicDBObject) iter.next();
				ObjectId tableId = (ObjectId) partialTableObj.get("table_id");
				DBObject tableObj = store.getObjectById("tables", tableId);
				String tableState = (String) tableObj.get("state");
				if (tableState != null && tableState.equalsIgnoreCase("deleting")) {
					LOGGER.info("Table : {} is left in deleting set. Resetting it.", tableId);
					Governor.tableDeleteDataFailed(jobId, tableId.toString(), IngestionGlobalParams.getJobObject().get("jobType").toString());
				}
			}
			return false;
		}
	}

	/**
	 * Clears the files_ingestion and files_ingestion_audit catalog entries of each table in the
	 * group, wrapping the first failure in IWException.
	 */
	protected void deleteCatalogTableData(BasicDBList tables) {
		LOGGER.info("delete Catalog TableData in Mongo");
		try {
			if ((tables == null) || (tables.size() == 0)) {
				return;
			}
			Iterator<Object> iter = tables.iterator();
			while (iter.hasNext()) {
				DBObject partialTableObj = (BasicDBObject) iter.next();
				ObjectId tableId = (ObjectId) partialTableObj.get("table_id");
				IWUtil.clearMongoCatalogTable(tableId, "files_ingestion",
						"files_ingestion_audit");
			}
		} catch (Exception ex) {
			LOGGER.error("Error while cleaning catalog table data group from mongo", ex);
			throw new IWException(ex);
		}
	}

	/**
	 * Applies $unset on one field of the document with the given _id; the value given to $unset is
	 * ignored by Mongo.
	 */
	private void deleteKeyFromMongoCollection(String collectionName, String documentId, String keyName) {
		DBCollection mongocollection = MongoDBUtil.instance().getCollection(collectionName);
		DBObject query = new BasicDBObject();
		query.put("_id", new ObjectId(documentId));
		BasicDBObject unset = new BasicDBObject();
		unset.put("$unset", new BasicDBObject(keyName, ""));
		mongocollection.update(query, unset);
	}

	/**
	 * The source's tables array holds ObjectIds, whose toString yields the hex id the helper
	 * expects. Each table loses its last_ingested_cdc_value field; a source without a tables array
	 * is left as is.
	 */
	private void deleteLastIngestedCDCKey(String sourceId) {
		DBObject sourcesObj = store.getObjectById("sources", new ObjectId(sourceId));
		BasicDBList tableCursor = (BasicDBList) sourcesObj.get("tables");
		if (tableCursor == null) {
			return;
		}

		for (Object tableObject : tableCursor) {
			String tableIdStr = tableObject.toString();
			deleteKeyFromMongoCollection("tables", tableIdStr, "last_ingested_cdc_value");
		}
	}

	/**
	 * Deletes a source in order: metrics, HDFS, local temp, Hive, schedules, CDC watermarks,
	 * collection metadata, and optionally Mongo metadata. It then marks completion, tells the
	 * Governor per table when metadata is kept, and publishes a success event. On failure it marks
	 * the job failed at 50 percent and resets tables still in "deleting", returning false;
	 * deleteEntity then sends the failure notification.
	 */
	protected boolean deleteSource(String sourceId) throws IOException {
		DBCursor tableList = null;
		String sourceName = null;
		try {
			BasicDBObject query = new BasicDBObject();
			query.put("source", new ObjectId(sourceId));
			tableList = metadatastore.find("tables", query);

			DBObject sourcesObj = store.getObjectById("sources", new ObjectId(sourceId));
			sourceName = (String) sourcesObj.get("name");

			String formattedLogMsg = IWUtil.formatLogMessage("Deleting source {}", Arrays.asList(sourceId), "sources");
			LOGGER.info(formattedLogMsg);
			ProgressUtil.addToJobSummary(jobId, IWJob.JOB_TYPE.DELETE.name(), formattedLogMsg);

			updatePurgeStatus("running", 0);
			// The metrics step reads each table's rowCount and state, so it runs before any step
			// that could change or remove the table documents.
			updateDeleteRecords(sourceId);
			deleteSourceHDFS(sourceId);
			deleteSourceFS(sourceId);
			dropLakeHiveTables(sourceId);
			deleteSourceScheduledJobs(sourceId);
			deleteLastIngestedCDCKey(sourceId);
			deleteCollectionMetadataOfSource(sourceId);

			if (purgeMetaData) {
				deleteSourceMongo(sourceId);
			}

			if (entityType.equalsIgnoreCase("source")) {
				updatePurgeStatus("completed", 100);
			}

			if (!purgeMetaData) {
				while (tableList.hasNext()) {
					DBObject tablesObj = tableList.next();
					ObjectId tableId = (ObjectId) tablesObj.get("_id");
					Governor.tableDeleteDataCompleted(jobId, tableId.toString());
				}
			}
			ProgressUtil.addToJobSummary(jobId, IWJob.JOB_TYPE.DELETE.name(), "Successfully deleted source " + sourceName);
			sendDeleteSourceNotification(jobId, true, sourceName, sourceId);
			return true;
		} catch (Exception e) {
			LOGGER.error("Error while deleting source: ", e);
			updatePurgeStatus("failed", 50);
			// The failure path reuses the same cursor, so only documents it has not yet returned
			// are checked here.
			while (tableList != null && tableList.hasNext()) {
				DBObject tablesObj = tableList.next();
				String tableState = (String) tablesObj.get("state");
				if (tableState != null && tableState.equalsIgnoreCase("deleting")) {
					ObjectId tableId = (ObjectId) tablesObj.get("_id");
					BasicDBObject jobObj = (BasicDBObject) store.getObjectById("jobs", new ObjectId(jobId));
					Governor.tableDeleteDataFailed(jobId, tableId.toString(), IngestionGlobalParams.getJobObject().get("jobType").toString());
				}
			}
			return false;
		}
	}

	/**
	 * Acts only when the source is of type nosql with subtype mongodb, removing the
	 * mongo_collections entries recorded for it. Any other combination returns without change, and
	 * any failure becomes an IWException.
	 */
	private void deleteCollectionMetadataOfSource(String sourceId) {
		try {
			DBObject query = new BasicDBObject();
			query.put("_id", new ObjectId(sourceId));
			DBObject source = store.findOne("sources", query);
			String sourceType = null;
			if (source.containsField("sourceType"))
				sourceType = source.get("sourceType").toString();
			String sourceSubType = null;
			if (source.containsField("sourceSubtype"))
				sourceSubType = source.get("sourceSubtype").toString();

			// Removing the referenced collections for the source
			if (!sourceType.equalsIgnoreCase("nosql") || !sourceSubType.equalsIgnoreCase("mongodb"))
				return;

			DBObject queryObj = new BasicDBObject();
			queryObj.put("source_id", new ObjectId(sourceId));
			store metadataStore = new store("");
			metadataStore.remove("mongo_collections", queryObj);
		} catch (Exception ex) {
			LOGGER.error("Error while removing the referenced collections for the source ", ex);
			throw new IWException(ex);
		}
	}

	/**
	 * Records a "Delete" metric for each table listed on the source, counting rowCount only for
	 * tables in state "ready".
	 */
	private void updateDeleteRecords(String sourceId) {
		DBObject query = new BasicDBObject();
		query.put("_id", new ObjectId(sourceId));
		DBObject source = store.findOne("sources", query);
		BasicDBList tables = (BasicDBList) source.get("tables");
		if ((tables == null) || (tables.size() == 0))
			return;

		Iterator<Object> iter = tables.iterator();
		while (iter.hasNext()) {
			ObjectId tableId = (ObjectId) iter.next();
			DBObject tableObject = store.getObjectById("tables", tableId);
			long rowsDeleted = 0;
			String stateOfTable = null;
			if (tableObject.containsField("state")) {
				stateOfTable = tableObject.get("state").toString();
			}
			if (tableObject.containsField("rowCount")
					&& stateOfTable!=null
					&& stateOfTable.equalsIgnoreCase("ready")) {
				rowsDeleted = (long) tableObject.get("rowCount");
			}
			updateDeletedRecords(rowsDeleted, tableId.toString(), new ObjectId(sourceId));
		}
	}

	/**
	 * Drops the cube's Hive schema, named by configuration.hive_schema, with CASCADE and revokes
	 * its Hive permissions when authorization is on. Errors in the drop are logged and returned as
	 * false. The cube lookup sits outside the try, so it can throw instead.
	 */
	protected boolean deleteCubeHive(String cubeId, String cubeName) {
		DBObject cubeObj = store.getObjectById("cubes", new ObjectId(cubeId));
		try {
			LOGGER.info("Clearing StarSchema tables:");
			String schemaName = (String) ((DBObject) cubeObj.get("configuration")).get("hive_schema");

			String dropStmt = "DROP DATABASE IF EXISTS " + schemaName
					+ " CASCADE";
			HiveUtils.execStmts(jobId, "CLEAN", Lists.newArrayList(dropStmt));
			if (AuthorizationUtil.isAuthEnabled())
				AuthorizationUtil.getPolicyUtils(jobId).revokeHivePermissionForCube(schemaName);
			return true;
		} catch (Exception e) {
			LOGGER.error("Error while dropping star schema ", e);
			return false;
		}
	}

	/**
	 * Connects with host, port, user and password from configuration, falling back to defaults.
	 * The host, user and password are upper-cased. The client is closed in finally even when the
	 * delete throws. Any failure, including a non-numeric port, is logged and returned as false.
	 */
	public static boolean deleteCubeKylin(String jobId, String cubeName) {
		try {
			LOGGER.info("Deleting the cube:");
			String kylinHost = IWConf.getConfig().getString("kylin_host", "localhost").toUpperCase();
			int kylinPort = Integer.parseInt(IWConf.getConfig().getString("kylin_port", "7071"));
			String userName = IWConf.getConfig().getString("kylin_user", "ADMIN").toUpperCase();
			String password = IWConf.getConfig().getString("kylin_password", "MILERIX").toUpperCase();
			CubeEngineRestClient client = new CubeEngineRestClient(kylinHost, kylinPort, userName, password, jobId);
			try {
				client.deleteCubeIfExists(cubeName);
			} finally {
				client.close();
			}
			return true;
		} catch (Exception e) {
			LOGGER.error("Error while deleting cube kylin", e);
			return false;
		}
	}

	/**
	 * Removes the cube's temp path and then its base path using a fresh Hadoop Configuration. When
	 * authorization is on, it revokes the cube's HDFS permissions. Errors return false.
	 */
	protected boolean deleteCubeHDFS(String cubeId) {
		Configuration configuration = new Configuration();
		try {
			String cubeTempPath = IWPathUtil.getCubeTempPath(cubeId);
			String cubePath = IWPathUtil.getCubeBasePath(cubeId);
			PurgeHDFS purgeHDFS = new PurgeHDFS(cubeTempPath);
			purgeHDFS.remove(jobId, configuration);
			purgeHDFS = new PurgeHDFS(cubePath);
			purgeHDFS.remove(jobId, configuration);
			if (AuthorizationUtil.isAuthEnabled())
				AuthorizationUtil.getPolicyUtils(jobId).revokeHDFSPermissionForCube(cubeId);
			return true;
		} catch (Exception e) {
			LOGGER.error("Error while deleting cube HDFS", e);
			return false;
		}
	}

	/**
	 * Removes <IW home>/temp/cube/<cubeId>; only IOException is turned into a false return.
	 */
	protected boolean deleteCubeFS(String cubeId) {
		LOGGER.info("FS:deleting temp files");
		try {
			String fsPath = path + "/temp/cube/" + cubeId;
			PurgeFS deleteFS = new PurgeFS(fsPath);
			deleteFS.remove(jobId);
			return true;
		} catch (IOException e) {
			LOGGER.error("Exception while deleting files", e);
			return false;
		}
	}

	/**
	 * The domainId is read before the cube document is removed, because the recently-used cleanup
	 * needs it. Access logs and entity configs are then matched by the cube id.
	 */
	protected boolean deleteCubeMongo(String cubeId) {
		LOGGER.info("Clearing from Mongo cubes collection:");
		DBObject cubeObj = store.getObjectById("cubes", new ObjectId(cubeId));
		String domainId = ((ObjectId) cubeObj.get("domainId")).toHexString();

		removeRecentlyUsed(cubeId, domainId);
		metadatastore.removeObjectById("cubes", new ObjectId(cubeId));
		deleteAccessLogs(cubeId, "cube");

		DBObject query = new BasicDBObject();
		query.put("entityType", "cube");
		query.put("entityId", cubeId);
		metadatastore.remove("entity_configs", query);

		return true;

	}

	/**
	 * Runs the cube's Hive, engine, HDFS, local-file and schedule cleanup. Each of those steps
	 * reports failure only through its own return value and log, and the sequence continues either
	 * way. Metadata is then purged, or the Governor is told that only the data was deleted. A
	 * Mongo notification and a success event follow. An exception marks the job failed at 100
	 * percent and tells the Governor the cube delete failed.
	 */
	protected boolean deleteCube(String cubeId) throws IOException {
		LOGGER.info(IWUtil.formatLogMessage("In delete datamodel {}", Arrays.asList(cubeId),"cubes"));
		updatePurgeStatus("running", 0);
		String cubeName = null;
		try {
			DBObject cubeObj = store.getObjectById("cubes", new ObjectId(cubeId));
			cubeName = (String) cubeObj.get("name");
			deleteCubeHive(cubeId, cubeName);
			// Spaces are stripped for the engine's cube name, for example "Sales Cube" becomes
			// "SalesCube".
			deleteCubeKylin(jobId, cubeName.replace(" ", ""));
			deleteCubeHDFS(cubeId);
			deleteCubeFS(cubeId);
			deleteScheduledJob("cube-build:" + cubeId);
			deleteScheduledJob("cube-expiry:" + cubeId);

			if (purgeMetaData) {
				deleteCubeMongo(cubeId);
			} else {
				Governor.cubeDeleteDataCompleted(jobId, cubeId);
			}
			Notification notification = new Notification(EVENT.SYSTEM,
					NOTIFICATION_JOB_TYPE.CUBE_DELETE,
					EVENT_MESSAGE.CUBE_DELETE_SUCCESS, (ObjectId) cubeObj.get("domainId"),
					cubeName);
			NotificationHelper.addToMongo(notification);
			if (entityType.equalsIgnoreCase("cube")) {
				updatePurgeStatus("completed", 100);
			}
			EventMessage eventMessage = new EventMessage();
			Summary summary = new Summary()
					.setEntityId(cubeId)
					.setEntityName(cubeName)
					.setEntityType(EntityType.cube)
					.setJobName("entity_delete")
					.setJobStatus(JobStatus.SUCCESS)
					.setJobUrl(JobUtils.getCubeJobUrl(cubeId, jobId));
			eventMessage.setText(String.format("Cube '%s' has been deleted successfully", cubeName));
			eventMessage.setSummary(summary);
			NotificationUtil.publishEvent(jobId, cubeId, EntityType.cube, EntityJobType.delete_entity, JobStatus.SUCCESS, eventMessage);
			return true;
		} catch (Exception e) {
			LOGGER.error("Error while deleting cube", e);
			updatePurgeStatus("failed", 100);
			Governor.cubeDeleteDataFailed(jobId, cubeId);
			return false;
		}
	}

	/**
	 * Publishes a delete_entity event for a source with a success or failure text and summary.
	 * Publishing errors are logged and never reach the caller.
	 */
	private void sendDeleteSourceNotification(String jobId, boolean success, String sourceName, String sourceId) {
		try {
			EventMessage message = new EventMessage();
			if (success) {
				message.setText(String.format("Successfully deleted source: '%s'", sourceName));
			} else {
				message.setText(String.format("Failed to delete source: '%s'", sourceName));
			}
			Summary summaryObj = new Summary();
			summaryObj.setEntityId(sourceId);
			summaryObj.setEntityName(sourceName);
			summaryObj.setEntityType(EntityType.source);
			summaryObj.setJobName(EntityJobType.delete_entity.toString());
			summaryObj.setJobStatus(success ? JobStatus.SUCCESS : JobStatus.FAILED);
			summaryObj.setJobUrl(JobUtils.getSourceJobUrl(sourceId, jobId));
			message.setSummary(summaryObj);
			NotificationUtil.publishEvent(jobId, sourceId, EntityType.source, EntityJobType.delete_entity, success ? JobStatus.SUCCESS : JobStatus.FAILED, message);
		} catch (Exception e) {
			LOGGER.error("Cannot send delete source notification for the job: " + jobId, e);
		}
	}

	/**
	 * Generic form of the source notification, without a job URL. The type may be null when
	 * deleteEntity could not map the entity type. Publishing errors are only logged.
	 */
	private void sendDeleteEntityNotification(String jobId, boolean success, String entityName, String entityId, EntityType entityType) {
		try {
			EventMessage message = new EventMessage();
			if (success) {
				message.setText(String.format("Successfully deleted %s: '%s'", entityType, entityName));
			} else {
				message.setText(String.format("Failed to delete %s: '%s'", entityType, entityName));
			}
			Summary summaryObj = new Summary()
					.setEntityId(entityId)
					.setEntityName(entityName)
					.setEntityType(entityType)
					.setJobName(EntityJobType.delete_entity.toString())
					.setJobStatus(success ? JobStatus.SUCCESS : JobStatus.FAILED);
			message.setSummary(summaryObj);
			NotificationUtil.publishEvent(jobId, entityId, entityType, EntityJobType.delete_entity, success ? JobStatus.SUCCESS : JobStatus.FAILED, message);
		} catch (Exception e) {
			LOGGER.error("Failed to send delete entity notification for the job: " + jobId, e);
		}
	}

	/**
	 * Maps the entity type to its Mongo collection and reads the display name. Tables keep their
	 * name under "table"; every other type uses "name".
	 */
	private String getEntityNameFromMongo(String entityType, String entityId) {
		String mongoEntityCollection = IWConstants.ENTITY_TYPE_TO_MONGO_COLLECTION_MAP.get(entityType);
		LOGGER.info("Retrieving name for {} from mongo collection {}", entityId,mongoEntityCollection);
		DBObject entityObj = store.getObjectById(mongoEntityCollection, new ObjectId(entityId));
		String nameKey = "name";
		if (entityType.equals("table")) {
			nameKey = "table";
		}
		return (String) entityObj.get(nameKey);
	}
}
