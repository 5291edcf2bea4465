/*
 * Static helpers for an incremental merge job. They read a table's natural and partition keys from
 * its metadata, choose the reducer class from the sync type and source database type, and load the
 * Hive schema from the full-crawl or CDC location. They also track which CDC job ids still need
 * merging: pending work is read from the pending_merges and pending_cdcs collections, and each
 * partition's _STATUS file lists the job ids already merged there. After a merge, callers can
 * write metrics to metrics_table_ingestion and remove the pending_merges entries.
 */
package milerix.discovery.incremental;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.format.FormatUtils;
import milerix.tools.hadoop.hdfs.HDFSUtils;
import milerix.tools.lock.PartitionInfo;
import milerix.tools.mongodb.store;
import milerix.tools.mrcommons.IWHelper;
import milerix.tools.utils.IWUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.mapreduce.Reducer;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MergeUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(MergeUtils.class.getName());
	
	public static final String DB_USER = "username";
	public static final String DB_PASSWORD = "password";
	public static final String DB_DRIVER = "driver_name";
	public static final String DB_SCHEMA = "schema";
	public static final String DB_URL_OPTION = "connection_string";
	public static final String DB_TYPE = "database";
	
	public static enum IngestionMetricsCounters {
		INSERT_RECORD_COUNT, UPDATE_RECORD_COUNT, DELETE_RECORD_COUNT
	}
	
	/**
	 * Lowercases the natural keys in place and returns null, not an empty list, when the table has
	 * none, so callers must null-check.
	 */
	public static List<String> getNaturalKeys(DBObject tableObj, String jobId) {
		
		BasicDBObject basicDbTableObj = (BasicDBObject) tableObj;
		List<String> naturalKeys = IWUtil.naturalKeyFromTable(basicDbTableObj);
		IWUtil.toLowerCase(naturalKeys);
		if (CollectionUtils.isEmpty(naturalKeys)) {
			return null;
		}
		LOGGER.info("Natural Keys are {} for table {}", naturalKeys,basicDbTableObj.getString("origTableName"));
		return naturalKeys;
	}
	
	/**
	 * Unlike getNaturalKeys, returns an empty list when there are no partition keys; each key is
	 * passed through IWUtil.removeNonAlplaNumericChars and then lowercased.
	 */
	public static List<String> getPartitionKey(DBObject tableObj, String jobId) {
		
		BasicDBObject basicDbTableObj = (BasicDBObject)tableObj;
		List<String> origPartitionKeys = IWUtil.partitionKey(tableObj);
		List<String> partitionKeys = new ArrayList<String>();
			
		if(CollectionUtils.isEmpty(origPartitionKeys)) {
			LOGGER.info("No Primary Partitions for table " + basicDbTableObj.getString("origTableName"));
		}
		else {
			for(String partitionKey: origPartitionKeys) {
				partitionKeys.add(IWUtil.removeNonAlplaNumericChars(partitionKey).toLowerCase());
			}
			LOGGER.info("Primary Partition is " + StringUtils.join(partitionKeys, ",") + " for table " + basicDbTableObj.getString("origTableName"));
		}
		return partitionKeys;
	}
	
	/**
	 * True for the four CDC sync types, compared case-insensitively, and false for any other
	 * value; the result is meant to be passed as fullJoinMerge to getReducer.
	 */
	public static boolean isFullJoinMerge(String syncType, String jobId) {

		boolean fullJoinMerge = false;
		if (syncType.equalsIgnoreCase("cdc-log")
				|| syncType.equalsIgnoreCase("cdc-agent")
				|| syncType.equalsIgnoreCase("cdc-batch-id")
				|| syncType.equalsIgnoreCase("cdc-ogg")) {
			fullJoinMerge = true;
			LOGGER.info(Thread.currentThread().getName() + " its " + syncType + " merge");
		} else {
			fullJoinMerge = false;
		}
		return fullJoinMerge;
	}

	/**
	 * For cdc-log and cdc-agent the reducer depends on the source database type; a type other than
	 * the four listed leaves the result null rather than throwing. A full-join merge with an
	 * unrecognised sync type throws IWException, and a non-full-join merge always uses
	 * QueryBasedMergeReducer.
	 */
	public static Class<? extends Reducer> getReducer(boolean fullJoinMerge,
			String syncType, String jobId, BasicDBObject sourceObj) {

		Class reducerImpl = null;

		if (fullJoinMerge) {
			if (syncType.equalsIgnoreCase("cdc-log")
					|| syncType.equalsIgnoreCase("cdc-agent")) {
				if(IWUtil.getDatabaseType(sourceObj).equalsIgnoreCase("DB2")) {
					reducerImpl = TimestampReducer.class;
				}
				else if(IWUtil.getDatabaseType(sourceObj).equalsIgnoreCase("SQL Server")) {
					reducerImpl = SqlServerLogBasedMergeReducer.class;
				}
				else if(IWUtil.getDatabaseType(sourceObj).equalsIgnoreCase("ORACLE")) {
					reducerImpl = OracleLogBasedMergeReducer.class;
				}
				else if(IWUtil.getDatabaseType(sourceObj).equalsIgnoreCase("SybaseIQ")) {
					reducerImpl = SybaseLogBasedMergeReducer.class;
				}
				LOGGER.info(Thread.currentThread().getName() + " selecting the logbased reducer.");
			} else if (syncType.equalsIgnoreCase("cdc-ogg")) {
				reducerImpl = OggReducer.class;
			} else if (syncType.equalsIgnoreCase("cdc-batch-id")) {
				LOGGER.info(Thread.currentThread().getName() + " selecting the batchid reducer.");
				reducerImpl = BatchidBasedMergeReducer.class;
			} else {
				throw new IWException("No merge implementation found for sync type " + syncType);
			}
		} else {
			LOGGER.info(Thread.currentThread().getName() + " selecting the querybased reducer.");
			reducerImpl = QueryBasedMergeReducer.class;
		}
		return reducerImpl;
	}
	
	/**
	 * When both the schema-change and column-order flags are set, the CDC location is tried first,
	 * since it may carry the newer schema; otherwise the full-crawl location is tried first. A
	 * FileNotFoundException on the first location falls back to the other one, and any other
	 * IOException propagates.
	 */
	public static TypeInfo getTypeInfo(Path fullCrawlLoc, Path cdcLoc, FileSystem fs, FormatUtils formatUtils, ObjectId tableId) throws IllegalArgumentException, IOException {

		TypeInfo typeInfo;
		Boolean maintainColumnOrder = IWUtil.getMaintainColumnOrder(tableId.toString());
		Boolean bringSchemaChange = IWUtil.getBringSchemaChangeSync(tableId.toString());

		LOGGER.info("inside mergeutils "+maintainColumnOrder +" bringschemachange " +bringSchemaChange);
		
		if(bringSchemaChange && maintainColumnOrder) {
			try {
				LOGGER.info("reading from cdc location");
				typeInfo = formatUtils.getHiveSchema(cdcLoc, fs, tableId);
			} 
			catch(FileNotFoundException ex) {
				typeInfo = formatUtils.getHiveSchema(fullCrawlLoc, fs, tableId);
			} 
		}else {
			try {
				typeInfo = formatUtils.getHiveSchema(fullCrawlLoc, fs, tableId);
			} 
			catch(FileNotFoundException ex) {
				typeInfo = formatUtils.getHiveSchema(cdcLoc, fs, tableId);
			}
		}

		// Rejects a schema whose struct inspector is missing or has no fields, so downstream
		// readers never see an empty record layout.
		SettableStructObjectInspector soip = formatUtils.getSettableStructObjectInspector(typeInfo);

		if (soip == null || soip.getAllStructFieldRefs().isEmpty()) {
			throw new IWException("schema has no fields");
		}
		return typeInfo;	
	}
	
	
	/**
	 * Pairs columns and values by index and looks up each type in the schema's type map. A column
	 * absent from the schema gets a null type, empty values give an empty list, and a size
	 * mismatch throws.
	 */
	public static List<PartitionInfo> getPartitionInfo(List<String> partitionCols, List<String> partitionValues, TypeInfo  typeInfo) {

		List<PartitionInfo> partitionInfos = new ArrayList<PartitionInfo>();
		
		if(CollectionUtils.isEmpty(partitionValues)  && CollectionUtils.isEmpty(partitionValues)){
			return partitionInfos;
		}
		if (partitionCols.size() != partitionValues.size()) {
			throw new RuntimeException("the number of partition values and the number of partition columns dont match");
		}


		Map<String, String> typeMap = IWHelper.getTypeMap(typeInfo); 
		for (int i = 0; i < partitionValues.size(); i++) {
			String colName = partitionCols.get(i);
			String value = partitionValues.get(i);
			String type = typeMap.get(partitionCols.get(i));
			partitionInfos.add(new PartitionInfo(colName, value, type));
		}

		return partitionInfos;
	}
	
	
	/**
	 * Sums record counts over all files under dir, split by parent folder name: with isInsert true
	 * only files directly inside a folder named "inserts" count, and with false every other file
	 * counts.
	 */
	public static long getCount(Path dir, FileSystem fs, boolean isInsert, FormatUtils formatUtils) throws IOException {
		
		long count = 0;
		List<Path> filesRecursive = HDFSUtils.getFilesRecursive(dir, fs);
		
		for(Path path: filesRecursive) {
			if ((isInsert && (path.getParent().getName().equals("inserts"))) || !isInsert && !path.getParent().getName().equals("inserts")) {
				count += formatUtils.getFileRecCount(path, fs.getConf());
			}
		}
		
		return count;
	}
		
	/**
	 * Returns the whole pending_merges documents for the table, not only their ids; later helpers
	 * read their pending_cdcs and _id fields.
	 */
	public static BasicDBList getPendingMergeJobIds(ObjectId tableId) {

		BasicDBList list = new BasicDBList();
		BasicDBObject pendingCDCQuery = new BasicDBObject();
		pendingCDCQuery.put("table_id", tableId);
		DBCursor cursor = new store(StringUtils.EMPTY).find("pending_merges", pendingCDCQuery);
		while (cursor.hasNext()) {
			list.add(cursor.next());
		}
		return list;
	}

	/**
	 * Merges the pending_cdcs arrays of all the given documents into one set of strings, so an id
	 * listed by several merges appears once; documents without the field are skipped.
	 */
	public static Set<String> getPendingCDCJobIds(BasicDBList pendingMerges) {
		
		Set<String> set = new HashSet<String>();
		Iterator iterator = pendingMerges.iterator();
		while (iterator.hasNext()) {
			BasicDBList pending_cdcs;
			DBObject dbObject = (DBObject) iterator.next();
			pending_cdcs = (BasicDBList) dbObject.get("pending_cdcs");
			if (pending_cdcs != null) {
				Iterator pendingCdcJobIds = pending_cdcs.iterator();
				while (pendingCdcJobIds.hasNext()) {
					set.add(pendingCdcJobIds.next().toString());
				}
			}
		}
		return set;
	}
	
	public static List<Path> getFilesStartingWith(Path correspondingCdcSecondaryPartition, Set<String> prefixes, FileSystem fs) throws FileNotFoundException, IOException {
		return getFilesStartingWith(HDFSUtils.getFilesRecursive(correspondingCdcSecondaryPartition, fs), prefixes);
	}
	
	/**
	 * Matches on the part of the file name before the first underscore, so "job7_part-0" matches
	 * prefix "job7"; a name with no underscore is compared whole.
	 */
	public static List<Path> getFilesStartingWith(List<Path> sourceList, Set<String> prefixes) {
		
		ArrayList<Path> list = new ArrayList<Path>();
		for (Path path : sourceList) {
			String name = path.getName();
			String jobId_prefix = name.split("_")[0];
			if(prefixes.contains(jobId_prefix)) {
				list.add(path);
			}
		}
		return list;
	}
	
	/**
	 * Reads job ids from the pending_cdcs collection instead of from pending_merges documents,
	 * closing the cursor even if reading fails.
	 */
	public static Set<String> getPendingCDCJobIds(ObjectId tableId) {

			Set<String> set = new HashSet<String>();
			BasicDBObject pendingCDCQuery = new BasicDBObject();
			pendingCDCQuery.put("table_id", tableId);
			DBCursor cursor = new store(StringUtils.EMPTY).find("pending_cdcs", pendingCDCQuery);
			try {
				while (cursor.hasNext()) {
					set.add(cursor.next().get("job_id").toString());
				}
			} finally {
				cursor.close();
			}
			return set;
		}
	
	/**
	 * Mutates each pending_merges document in place, stamping it with the table's current row
	 * count (fetched once per document), then inserts the whole list as metrics records.
	 */
	public static void writeIngestionMetrics(BasicDBList pendingMerges, ObjectId tableId) {
		
		Iterator iterator = null;
		iterator = pendingMerges.iterator();
		while (iterator.hasNext()) {
			DBObject dbObject = (BasicDBObject) iterator.next();
			dbObject.put("total_records_in_target", IWUtil.getCurrentRowCount(tableId));
		}
		new store(StringUtils.EMPTY).insertMany("metrics_table_ingestion", pendingMerges);
	}
	
	/**
	 * Same as writeIngestionMetrics but records a target row count of zero instead of querying it.
	 */
	public static void writeIngestionMetricsAfterMerge(BasicDBList pendingMerges, ObjectId tableId) {
		Iterator iterator = null;
		iterator = pendingMerges.iterator();
		while (iterator.hasNext()) {
			DBObject dbObject = (BasicDBObject) iterator.next();
			dbObject.put("total_records_in_target", 0);
		}
		new store(StringUtils.EMPTY).insertMany("metrics_table_ingestion", pendingMerges);
	}
	
	/**
	 * Builds an {_id: {$in: [...]}} query from the given documents, so only those exact
	 * pending_merges entries are removed; an empty list matches nothing.
	 */
	public static void deleteFromPendingMergesCollection(BasicDBList pendingMerges) {
		
		DBObject deleteQuery = new BasicDBObject();
		BasicDBList deleteObjectIds = new BasicDBList();
		Iterator iterator = pendingMerges.iterator();
		while (iterator.hasNext()) {
			DBObject dbObject = (DBObject)iterator.next();
			deleteObjectIds.add(dbObject.get("_id"));
		}
		DBObject in = new BasicDBObject();
		in.put("$in", deleteObjectIds);
		deleteQuery.put("_id", in);
		new store(StringUtils.EMPTY).remove("pending_merges", deleteQuery);
	}
	
	/**
	 * Reads and deletes any existing _STATUS file, then rewrites it with the old and new job ids
	 * combined. The HashSet removes duplicates but does not keep line order.
	 */
	public static void markPartitionWithProcessedJobIds(Set<String> pendingCDCJobIds, Path cdcFolder, FileSystem fs) throws IOException {

		Path file = new Path(cdcFolder.toString() + "/" + "_STATUS");
		List<String> doneJobs = new ArrayList<String>();
		if (fs.exists(file)) {
			doneJobs = HDFSUtils.readLines(fs, file);
			fs.delete(file, false);
		}
		doneJobs.addAll(pendingCDCJobIds);
		HDFSUtils.overwriteLines(fs, file, new ArrayList<String>(new HashSet(doneJobs)));
	}

	public static boolean isMergePending(String tableId) {

		BasicDBList pendingMerges = MergeUtils.getPendingMergeJobIds(new ObjectId(tableId));
		boolean isAnyMergePending = !pendingMerges.isEmpty();
		LOGGER.info("Merge pending status:" + isAnyMergePending);
		return !pendingMerges.isEmpty();
	}

	/*
	 * Returns the job ids not yet listed in the partition's _STATUS file;
	 * all of them if the file does not exist.
	 */
	public static Set<String> returnPendingForThisSecPartition(Set<String> jobIds, Path cdcPath, FileSystem fs) {
		
		// IO and path errors are rethrown unchecked, so callers need no throws clause.
		try {
			Path statusFile = new Path(cdcPath.toString() + "/" + "_STATUS");
			if (!fs.exists(statusFile)) {
				return jobIds;
			}
			List<String> doneJobIds = HDFSUtils.readLines(fs, statusFile);
			Set<String> doneJobIdSet = new HashSet<String>(doneJobIds);

			Set<String> pendingJobIds = new HashSet<String>();
			for (String jobId : jobIds) {
				if (!doneJobIdSet.contains(jobId)) {
					pendingJobIds.add(jobId);
				}
			}
			return pendingJobIds;

		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns null without primary partitions; otherwise splits the comma-separated column list
	 * and delegates.
	 */
	public static String[] getPartitionVals(Path partitionPath, boolean hasPrimaryPartitions, String partitionColList) {
		if(!hasPrimaryPartitions) {
			return null;
		}
		String[] partitionCols = partitionColList.split(",");
		return getPartitionVals(partitionPath, hasPrimaryPartitions, partitionCols);
	}
	
	/**
	 * Walks up from the file's directory, skipping that directory itself and taking one ancestor
	 * name per column, innermost first. For example, /t/us/east/sec/f with two columns gives
	 * ["east", "us"].
	 */
	public static String[] getPartitionVals(Path partitionPath, boolean hasPrimaryPartitions, String[] partitionCols) {
		if(!hasPrimaryPartitions) {
			return null;
		}
		String[] partitionVals = new String[partitionCols.length];
		Path partPath = partitionPath.getParent();
		
		for(int i=0; i < partitionCols.length; i++) {
			partitionVals[i] = partPath.getParent().getName();
			partPath = partPath.getParent();  
		}    												
		return partitionVals;
	}
}
