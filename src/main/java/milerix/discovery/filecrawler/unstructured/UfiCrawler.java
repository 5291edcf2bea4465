/*
 * Looks up the source record and the job's table list once. Then it crawls each table in list
 * order with a new UfiTableCrawler and folds each table's boolean result into one flag. A table
 * whose crawl throws is logged and recorded in the job summary, and it clears the flag, but the
 * loop goes on to the next table. Progress moves after each table, and the final status is written
 * once, after the loop.
 */
package milerix.discovery.filecrawler.unstructured;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.mongodb.store;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.utils.IWUtil;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the unstructured-file crawl of every table of the job, one after another, and sets the
 * job's status: completed when every table succeeded, otherwise failed.
 */
public class UfiCrawler {
	private static final Logger LOGGER = LoggerFactory.getLogger(UfiCrawler.class.getName());
	private String jobId;
	private String jobType;
	private String sourceId;
	private BasicDBObject jobObj;
	private boolean isFullLoad;

	public UfiCrawler(String jobId, String jobType, String sourceId, BasicDBObject jobObj, boolean isFullLoad) {
		this.jobId = jobId;
		this.jobType = jobType;
		this.sourceId = sourceId;
		this.jobObj = jobObj;
		this.isFullLoad = isFullLoad;
	}

	public void doCrawl() {
		DBObject sourceObj = store.getObjectById("sources", new ObjectId(sourceId));
		String sourceBasePath = CrawlHelper.getSourceBasePath(sourceObj);
		BasicDBList tables = IWUtil.getTableList(jobId);
		// Starts true, so a job with no tables ends "completed"; once any table clears it, it
		// stays false.
		boolean status = true;
		for (Object table : tables) {
			ObjectId tableId = (ObjectId) ((DBObject) table).get("_id");
			DBObject tableObj = store.getObjectById("tables", tableId);
			try {
				// `&=` always evaluates its right side, so crawlTable still runs for every table
				// after an earlier one failed.
				status &= new UfiTableCrawler(jobId, jobType, sourceId, sourceObj, jobObj, tableObj, isFullLoad,
						sourceBasePath).crawlTable();
			} catch (Exception e) {
				LOGGER.error("crawl failed for table " + tableId, e);
				ProgressUtil.addToJobSummary(jobId, jobType, "Failed to ingest table " + tableObj.get("origTableName")
						+ ": " + e.getMessage());
				status = false;
			}
			// Runs after failed tables too. The share is 100.0 divided by the table count (25.0
			// with four tables), and it is only reached when the list is non-empty, so it never
			// divides by zero.
			ProgressUtil.updateProgress(jobId, 100.0 / tables.size());
		}
		ProgressUtil.updateStatus(jobId, status ? "completed" : "failed");
	}
}
