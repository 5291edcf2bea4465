/*
 * Crawls MapR-DB tables for a source job and registers each one as a Hive table with a metadata
 * document in the store. doCrawl loads the job, starts a heartbeat Job and calls
 * crawlMaprdbSchema. That method builds MaprDbTable entries, taken from the job's tables_to_crawl
 * if present and otherwise from every table already linked to the source. createTables then runs
 * Hive DDL for each table, builds a document from the detected column types and upserts it. A
 * failing table is logged and skipped, while an exception outside that loop makes
 * crawlMaprdbSchema return false, which doCrawl turns into a failed status and notification.
 * Progress is reported as 10 after listing, a share of 80 per table, then 10.
 */
package milerix.discovery.dbcrawler.nosql.maprdb;

import com.mapr.db.Table;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.Governor;
import milerix.tools.config.IWConstants;
import milerix.tools.filecrawler.Utils;
import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.filecrawler.generic.typedetection.Datatype;
import milerix.tools.filecrawler.generic.typedetection.StructDatatype;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.hive.HiveUtils;
import milerix.tools.job.Job;
import milerix.tools.manifest.ManifestUtil;
import milerix.tools.maprdb.MaprDBUtils;
import milerix.tools.mongodb.store;
import milerix.tools.notification.EVENT;
import milerix.tools.notification.EVENT_MESSAGE;
import milerix.tools.notification.NOTIFICATION_JOB_TYPE;
import milerix.tools.notification.Notification;
import milerix.tools.notification.helper.NotificationHelper;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.utils.IWUtil;
import milerix.tools.utils.IngestionPreJobHook;

import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;
import org.bson.types.ObjectId;
import org.json.simple.JSONObject;
import com.google.common.base.Throwables;

public class MaprDbCrawler {
	public static final Logger LOGGER = Logger.getLogger(MaprDbCrawler.class);

	/**
	 * The boolean result of doCrawl is ignored here.
	 */
	public static void main(String[] args) throws ParseException {
		ManifestUtil.printManifestFile();
		IWUtil.registerForShutDown(10);
		String jobId = CrawlHelper.getJobId(args);
		doCrawl(jobId);
	}

	public static Boolean doCrawl(String jobId) {
		// These lookups run before the try block, so a missing job or malformed source id escapes
		// doCrawl with no failure status or notification.
		DBObject jobObject = store.getObjectById("jobs", new ObjectId(jobId));

		DBObject params = (DBObject) jobObject.get("params");
		ObjectId sourceId = new ObjectId((String) params.get("source"));
		Job heartBeatJob = null;
		ProgressUtil progressUtil = new ProgressUtil();
		long crawlStartTime = System.currentTimeMillis();
		boolean status = false;
		try {

			// The heartbeat Job is created inside the try so that finally can shut it down only if
			// construction succeeded.
			heartBeatJob = new Job(jobId);
			heartBeatJob.init();
			progressUtil = new ProgressUtil();
			progressUtil.updateJobStartTime(jobId.toString());
			// crawlMaprdbSchema catches its own Throwables, so an ordinary crawl failure reaches
			// the else branch below rather than the catch.
			status = crawlMaprdbSchema(jobObject);
			IngestionPreJobHook.configureLoggerForIngestion();
			if (status) {
				ProgressUtil.addToJobSummary(jobId.toString(), IWJob.JOB_TYPE.CRAWL.name(), "Crawling successfull!!");
				progressUtil.updateStatus(jobId, "completed");

				Notification crawlNotification = new Notification(EVENT.SYSTEM, NOTIFICATION_JOB_TYPE.SOURCE_CRAWL,
						EVENT_MESSAGE.CRAWL_SUCCESS, sourceId);

				LOGGER.info("\nCRAWLING:Done!\n");
				Governor.sourceAdditionalMetaFetchCompleted(jobId.toString(), sourceId.toString());
				crawlNotification = new Notification(EVENT.SYSTEM, NOTIFICATION_JOB_TYPE.SOURCE_CRAWL,
						EVENT_MESSAGE.SOURCE_META_CRAWL_SUCCESS, sourceId);

				NotificationHelper.addToMongo(crawlNotification);
			} else {
				ProgressUtil.addToJobSummary(jobId.toString(), IWJob.JOB_TYPE.CRAWL.name(), "Crawling failed!!");
				sendFailNotification(progressUtil, jobId.toString(), sourceId.toString());
			}
		} catch (Throwable t) {
			if (t instanceof IWException) {

				IWException e = (IWException) t;
				sendFailNotification(progressUtil, jobId.toString(), sourceId.toString());

			} else {
				LOGGER.error("CRAWLING Failed due to " + t.getMessage(), t);
				sendFailNotification(progressUtil, jobId.toString(), sourceId.toString());
				progressUtil.addError(jobId, t);
			}
			// Runs for every Throwable type, after the notification has been sent.
			Governor.sourceMetaOrAdditionalMetaFetchFailed(jobId, sourceId.toString());
		} finally {
			long crawlEndTime = System.currentTimeMillis();
			if (heartBeatJob != null) heartBeatJob.shutdown();
			LOGGER.info("Crawl Job: Start Time : " + crawlStartTime + " and End Time: " + crawlEndTime);
			progressUtil.updateJobEndTime(jobId);
		}
		return status;
	}

	/**
	 * Returns true unless a step outside the per-table loop throws. Because createTables swallows
	 * per-table errors, the result stays true even if every table is skipped. An empty table list
	 * fails here through the division in createTables.
	 */
	public static boolean crawlMaprdbSchema(DBObject jobObject) {
		boolean status = true;
		try {
			ObjectId jobId = (ObjectId) jobObject.get("_id");
			DBObject params = (DBObject) jobObject.get("params");
			ObjectId sourceId = new ObjectId((String) params.get("source"));
			LOGGER.info("Getting database metadata");
			ProgressUtil.addToJobSummary(jobId.toString(), IWJob.JOB_TYPE.CRAWL.name(), "Fetching metadata");
			List<MaprDbTable> maprDbTables = getTablesToCrawl(jobObject);
			ProgressUtil.updateProgress(jobId.toString(), 10);
			createTables(maprDbTables, jobId.toString());
			Governor.sourceMetaFetchCompleted(jobId.toString(), sourceId.toString());
			ProgressUtil.updateProgress(jobId.toString(), 10);
		} catch (Throwable ex) {
			LOGGER.error("Crawl failed " + Throwables.getStackTraceAsString(ex));
			status = false;
		}
		return status;
	}

	/**
	 * A non-null, non-empty tables_to_crawl list builds new entries with a null id, so they are
	 * inserted. Otherwise every table document linked to the source is recrawled with its _id, so
	 * it is updated. Both branches sample IWConstants.MAPRDB_TYPE_DETECTION_ROW_COUNT rows.
	 */
	private static List<MaprDbTable> getTablesToCrawl(DBObject jobObject) {
		DBObject params = (DBObject) jobObject.get("params");
		ObjectId sourceId = new ObjectId((String) params.get("source"));
		DBObject sourceObject = store.getObjectById("sources", sourceId);
		List<MaprDbTable> maprDbTables = new ArrayList<>();
		BasicDBList tablesToCrawl = (BasicDBList) params.get("tables_to_crawl");
		int numRows = IWConstants.MAPRDB_TYPE_DETECTION_ROW_COUNT;

		if (tablesToCrawl != null && !tablesToCrawl.isEmpty()) {
			ProgressUtil.addToJobSummary(jobObject.get("_id").toString(), IWJob.JOB_TYPE.CRAWL.name(), "Crawling metadata for new tables");
			for (Object object : tablesToCrawl) {
				BasicDBObject tableToCrawl = (BasicDBObject) object;
				MaprDbTable maprTable = getMaprTableForNewTable(tableToCrawl, numRows, sourceId);
				maprDbTables.add(maprTable);
			}
		} else {

			BasicDBList tablesList = getTableList(sourceObject);

			ProgressUtil.addToJobSummary(jobObject.get("_id").toString(), IWJob.JOB_TYPE.CRAWL.name(), "Recrawling metadata for existing tables");

			Iterator<Object> iter = tablesList.iterator();
			while (iter.hasNext()) {
				DBObject tableObj = (DBObject) iter.next();
				MaprDbTable maprTable = getMaprTableFromTableObj(tableObj, numRows);
				maprDbTables.add(maprTable);
			}
		}

		return maprDbTables;
	}

	/**
	 * Loads the table documents whose ids are held in the source's tables array, which upsert
	 * extends on each insert.
	 */
	private static BasicDBList getTableList(DBObject source) {
		BasicDBList tableIds = (BasicDBList) source.get("tables");
		return new store("").getObjectsByIds("tables", tableIds);
	}

	private static void createTables(List<MaprDbTable> maprDbTables, String jobId) {
		// Integer division happens before widening. With 3 tables, 80 / 3 = 26, so 26.0 is
		// reported per table. With more than 80 tables it is 0. With none it throws
		// ArithmeticException, which crawlMaprdbSchema turns into status false.
		double progressFactor = 80 / maprDbTables.size();

		for (MaprDbTable table : maprDbTables) {
			String maprDbTablePath = table.getTablePath();
			String hiveSchema = table.getHiveSchemaName();
			String idCol = table.getIdCol();
			String hiveTableName = table.getHiveTableName();
			ObjectId sourceId = table.getSourceId();
			// The job is reloaded on each iteration only to copy its createdBy onto the table
			// document.
			DBObject jobObject = store.getObjectById("jobs", new ObjectId(jobId));

			try {
				int numRows = table.getSampleRows();
				LOGGER.info("creating hive table for " + table.toString());
				// The DDL is executed before generateTableObject runs, so a table whose schema
				// crawl then fails may already have its Hive objects while no metadata document is
				// written.
				List<String> ddls = MaprDBUtils.getDDL(maprDbTablePath, hiveSchema, hiveTableName, idCol, numRows);
				HiveUtils.execStmts("", "", ddls);
				BasicDBObject tableObject = generateTableObject(hiveSchema, hiveTableName, maprDbTablePath, idCol, numRows, sourceId);
				// createdAt and createdBy are set on every run, including recrawls of existing
				// tables.
				tableObject.put("createdAt", new Date());
				tableObject.put("createdBy", jobObject.get("createdBy"));
				upsert(table, tableObject);
				ProgressUtil.addToJobSummary(jobId, IWJob.JOB_TYPE.CRAWL.name(), "Crawled table " + hiveTableName);
				ProgressUtil.updateProgress(jobId.toString(), progressFactor);
			} catch (Throwable e) {
				LOGGER.warn("skipping table " + hiveTableName, e);
				ProgressUtil.addToJobSummary(jobId, IWJob.JOB_TYPE.CRAWL.name(), "Skipping table " + hiveTableName + " due to " + ExceptionUtils.getMessage(e));
			}
		}
	}

	/**
	 * An entry with an id is written back with store.set under that id. A new entry first gets
	 * default ingestion options, is inserted, receives the new id through setId, and has that id
	 * $push'ed onto the source's tables array so later recrawls through getTableList pick it up.
	 * The defaults are added only on the insert path.
	 */
	private static void upsert(MaprDbTable table, BasicDBObject tableObject) {
		ObjectId id = table.getId();
		if (id != null) {
			LOGGER.info("updating table " + table.getHiveTableName());
			store.set("tables", tableObject, table.getId());
		} else {
			LOGGER.info("inserting table " + table.getHiveTableName());
			tableObject = setDefaultIngestionParams(tableObject, table.getHiveTableName(), table.getSourceId().toString());
			ObjectId newTableId = new store("").insert("tables", tableObject);
			table.setId(newTableId);

			BasicDBObject push = new BasicDBObject();
			push.put("tables", table.getId());
			BasicDBObject update = new BasicDBObject();
			update.put("$push", push);
			new store("").update("sources", update, table.getSourceId());
		}

	}

	/**
	 * The job entry uses hyphenated keys for path and Hive names but id_col for the id column. A
	 * null id marks the table as new for upsert.
	 */
	private static MaprDbTable getMaprTableForNewTable(BasicDBObject tableToCrawl, int numRows, ObjectId sourceId) {
		String maprDbTablePath = (String) tableToCrawl.get("maprdb-table-path");
		String hiveSchema = (String) tableToCrawl.get("hive-db-name");
		String idCol = (String) tableToCrawl.get("id_col");
		String hiveTableName = (String) tableToCrawl.get("hive-table-name");
		return new MaprDbTable(maprDbTablePath, idCol, hiveTableName, hiveSchema, numRows, null, sourceId);
	}

	/**
	 * Reads the keys that generateTableObject writes, with origTableName holding the cleaned Hive
	 * table name, and keeps _id so upsert updates the same document.
	 */
	private static MaprDbTable getMaprTableFromTableObj(DBObject origTableObject, int numRows) {
		ObjectId tblId = (ObjectId) origTableObject.get("_id");
		ObjectId sourceId = (ObjectId) origTableObject.get("source");
		String tableName = (String) origTableObject.get("origTableName");
		String schemaName = (String) origTableObject.get("hive_schema");
		String tablePath = (String) origTableObject.get("maprdb-table-path");
		String idCol = (String) origTableObject.get("id_col");
		return new MaprDbTable(tablePath, idCol, tableName, schemaName, numRows, tblId, sourceId);
	}

	/**
	 * Copies the naming fields into a new document, then opens the MapR-DB table and infers its
	 * Datatype from rowCount sample rows. The result is cast to StructDatatype, and each top-level
	 * element becomes one column through Utils.toColumn.
	 */
	public static BasicDBObject generateTableObject(String userSelectedSchema, String hiveTableName, String tablePath, String idCol, int rowCount, ObjectId sourceId)
			throws IOException, TException, URISyntaxException, SQLException {
		BasicDBObject obj = new BasicDBObject();

		obj.put("origTableName", hiveTableName);

		// The table key holds the name as returned by IWUtil.removeNonAlplaNumericChars, while
		// origTableName keeps it as given.
		obj.put("table", IWUtil.removeNonAlplaNumericChars(hiveTableName));
		obj.put("hive_schema", userSelectedSchema);
		obj.put("maprdb-table-path", tablePath);
		obj.put("id_col", idCol);
		obj.put("source", sourceId);

		Table table = null;
		try {
			table = MaprDBUtils.getTable(tablePath);
			if (table == null) {
				throw new IOException("Table " + tablePath + " does not exist");
			}
			Datatype datatype = MaprDBUtils.getTableDatatype(table, rowCount);
			Map<String, Datatype> typeMap = ((StructDatatype) datatype).getElements();
			BasicDBList tableCols = new BasicDBList();
			for (Map.Entry<String, Datatype> entry : typeMap.entrySet()) {
				tableCols.add(Utils.toColumn(entry.getKey(), entry.getValue(), false));
			}
			LOGGER.info("CRAWLING: retrieved columns for table " + hiveTableName);
			obj.put("state", "ready");
			obj.put("columns", tableCols);

			return obj;
		} catch (Exception e) {
			LOGGER.warn("Schema crawl for table " + hiveTableName + " failed because of following." + ExceptionUtils.getRootCauseMessage(e));
			throw new IWException("Skipping table " + hiveTableName);
		} finally {
			// The opened table is closed on success and failure alike.
			if (table != null) {
				table.close();
			}
		}

	}

	/**
	 * IWUtil fills a fresh JSONObject with defaults for type MAPRDB. putAll copies every entry
	 * into obj, overwriting any key already set, and the same obj is returned.
	 */
	private static BasicDBObject setDefaultIngestionParams(BasicDBObject obj, String hiveTableName, String sourceID) {
		JSONObject tableJson = null;

		tableJson = new JSONObject();

		IWUtil.setDefaultIngestionConfigurationOptions(tableJson, hiveTableName, sourceID, "MAPRDB");

		obj.putAll(tableJson);

		return obj;

	}

	/**
	 * sourceId must be a valid ObjectId hex string or the ObjectId constructor throws before
	 * anything is stored.
	 */
	private static void sendFailNotification(ProgressUtil progressUtil, String jobId, String sourceId) {
		Notification crawlNotification = new Notification(EVENT.SYSTEM, NOTIFICATION_JOB_TYPE.SOURCE_CRAWL,
				EVENT_MESSAGE.SOURCE_META_CRAWL_FAILED, new ObjectId(sourceId));
		NotificationHelper.addToMongo(crawlNotification);

		progressUtil.updateStatus(jobId, "failed");
		progressUtil.updateJobEndTime(jobId);
	}
}
