package milerix.discovery.utils;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConfigManager;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.mongodb.store;
import milerix.tools.utils.IWUtil;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Query builders for Oracle, DB2, Sybase and MySQL sources: SELECT column lists, derived
// split-by / partition columns and incremental CDC queries.
public class QueryUtils {

    public static final Logger LOGGER = LoggerFactory.getLogger(QueryUtils.class);

    /**
     * The column is formatted as text and aliased with modifiedName unchanged. A null
     * isAuditColumn throws on unboxing, and a true value is rejected.
     */
    public static String addDB2PartitionOnConstruct(String query, BasicDBObject col,
		    String modifiedName, String format, Boolean isAuditColumn) {
	if(isAuditColumn) throw new IWException("Audit column partition is not supported");
	String parent_column = (String) col.get("parent_col");
	query = query + ",varchar_format(\"" + parent_column + "\",'" + format +
			"') as \"" + modifiedName + "\"";
	return query;
    }

    /**
     * The split value is cast to INT and its alias is upper-cased, unlike the partition alias. The
     * same rules apply to the Sybase and MySQL split builders.
     */
    public static String addDB2SplitByConstruct(String query, BasicDBObject col,
		    String modifiedName, Boolean isAuditColumnSplit, String splitByformat) {
	if(isAuditColumnSplit) throw new IWException("Audit column split is not supported");
	String parent_column = (String) col.get("parent_col");
	query = query +
			",CAST(varchar_format(\"" + parent_column + "\", '" + splitByformat +
			"') as INT) as \"" + modifiedName.toUpperCase() + "\"";
	return query;
    }

    public static String addSybasePartitionOnConstruct(String query, BasicDBObject col,
		    String modifiedName, String format, Boolean isAuditColumn) {
	if(isAuditColumn) throw new IWException("Audit column partition is not supported");
	String parent_column = (String) col.get("parent_col");
	query = query + ",cast(datepart(" + format + ",\"" + parent_column +
			"\") as varchar(20)) as \"" + modifiedName + "\"";
	return query;
    }

    public static String addSybaseSplitByConstruct(String query, BasicDBObject col, String modifiedName,
		    Boolean isAuditColumnSplit, String splitByformat) {
	if(isAuditColumnSplit) throw new IWException("Audit column split is not supported");
	String parent_column = (String) col.get("parent_col");
	query = query +
			",CAST(datepart( " + splitByformat + ", \"" + parent_column + "\") as INT) as \""
			+ modifiedName.toUpperCase() + "\"";
	return query;
    }

    /**
     * MySQL quotes identifiers with backticks and casts to UNSIGNED instead of INT.
     */
    public static String addMySQLSplitByConstruct(String query, BasicDBObject col,
		    String modifiedName, Boolean isAuditColumnSplit, String splitByformat) {
	if(isAuditColumnSplit) throw new IWException("Audit column split is not supported");
	String parent_column = (String) col.get("parent_col");
	query = query +
			",CAST(DATE_FORMAT(`" + parent_column + "`, '" + splitByformat +
			"') as UNSIGNED) as `" + modifiedName.toUpperCase() + "`";
	return query;
    }

    public static String addMySQLPartitionOnConstruct(String query, BasicDBObject col,
		    String modifiedName, String format, Boolean isAuditColumn) {
	if(isAuditColumn) throw new IWException("Audit column partition is not supported");
	String parent_column = (String) col.get("parent_col");
	query = query + ",DATE_FORMAT(`" + parent_column + "`, '" + format +
			"') as `" + modifiedName + "`";
	return query;
    }

    /**
     * Builds only the select list: the ZIW audit columns followed by the source columns. The
     * caller supplies the FROM part.
     */
    public static String getOracleFullyQualifiedQuery(DBObject tableObjFromJob,
		    DBObject origTableObject, String queryType, String tableCategory) {

	String startDateString = null;
	String startTimestampString = null;
	String endDateTimestampString = null;
	String endDateString = null;
	String targetEndDate = null;
	String targetEndTimestamp = null;
	String statusFlag = "I";
	DBObject confObj = (DBObject) tableObjFromJob.get("ingestion_configuration");
	boolean mapDateToTimestamp = getOracleMapDateToTimestamp(confObj);
	SimpleDateFormat iwDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	SimpleDateFormat iwDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	StringBuilder query;
	try {

	    // DateFormat.parse ignores text after the pattern, so this re-format drops the time part
	    // for dateString and any fraction of a second for timeStampString.
	    String currTime = IWUtil.getLocalTimeStamp();
	    String dateString = iwDateFormat.format(iwDateFormat.parse(currTime));
	    String timeStampString = iwDateTimeFormat.format(iwDateTimeFormat.parse(currTime));


	    // Insert and full-load take their start times from ZIW_TEMP1 and update takes them from
	    // ZIW_TEMP2, so the caller's inner query must use that alias. Any other queryType leaves
	    // these strings null, and StringBuilder writes them as the word null.
	    if (queryType.equals("insert") || queryType.equals("full-load")) {
		startDateString = "TO_CHAR(ZIW_TEMP1.ZIW_REC_ADD_TS,'" + IWConstants.oracleDateFormat + "')";
		startTimestampString =
				"TO_CHAR(ZIW_TEMP1.ZIW_REC_ADD_TS,'" + IWConstants.oracleDateTimeFormat + "')";
		// With mapDateToTimestamp, every date value is built and later parsed with the datetime
		// format, so the format here must match the to_timestamp call below.
		if(mapDateToTimestamp) {
		    startDateString =
		    		    "TO_CHAR(ZIW_TEMP1.ZIW_REC_ADD_TS,'" + IWConstants.oracleDateTimeFormat + "')";
		}
		endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING + "'";
		endDateString = "'" + IWConstants.END_DATE_STRING + "'";
		targetEndDate = endDateString;
		targetEndTimestamp = endDateTimestampString;
		statusFlag = "I";
	    } else if (queryType.equals("update")) {
		startDateString = "TO_CHAR(ZIW_TEMP2.ZIW_REC_ADD_TS,'" + IWConstants.oracleDateFormat + "')";
		startTimestampString =
				"TO_CHAR(ZIW_TEMP2.ZIW_REC_ADD_TS,'" + IWConstants.oracleDateTimeFormat + "')";
		if(mapDateToTimestamp) {
		    startDateString =
		    		    "TO_CHAR(ZIW_TEMP2.ZIW_REC_ADD_TS,'" + IWConstants.oracleDateTimeFormat +
				    "')";
		}
		statusFlag = "U";
		// For scd-1 the end columns stay at the open-ended constants. An update with any other
		// category leaves them null.
		if (tableCategory != null && tableCategory.equals("scd-1")) {
		    endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING + "'";
		    endDateString = "'" + IWConstants.END_DATE_STRING + "'";
		    targetEndDate = endDateString;
		    targetEndTimestamp = endDateTimestampString;
		}

		// For scd-2 the old version is closed one second before the new record's add time, and its
		// target end is the current run's date and time.
		if (tableCategory != null && tableCategory.equals("scd-2")) {
		    endDateTimestampString =
				    " TO_CHAR(ZIW_TEMP2.ZIW_REC_ADD_TS- INTERVAL '1' SECOND,'" +
						    IWConstants.oracleDateTimeFormat + "')";
		    endDateString =
				    " TO_CHAR(ZIW_TEMP2.ZIW_REC_ADD_TS,'" + IWConstants.oracleDateFormat + "') ";
		    if(mapDateToTimestamp) {
			endDateTimestampString =
					" TO_CHAR(ZIW_TEMP2.ZIW_REC_ADD_TS- INTERVAL '1' SECOND,'" +
							IWConstants.oracleDateTimeFormat + "')";
			endDateString = " TO_CHAR(ZIW_TEMP2.ZIW_REC_ADD_TS,'" +
							IWConstants.oracleDateTimeFormat + "') ";
		    }
		    targetEndDate = "'" + dateString + "'";
		    targetEndTimestamp = "'" + timeStampString + "'";
		}
	    }

	    // Full-load opens a subselect that is not closed here. The caller must append FROM, the
	    // closing parenthesis and an alias.
	    if (queryType.equalsIgnoreCase("full-load")) {
		query = new StringBuilder("select * from ( select");
	    } else {
		query = new StringBuilder("select");
	    }
	    // source must hold an ObjectId. Its absence is reported with the whole table object in the
	    // message.
	    if (!origTableObject.containsField("source")) {
		throw new IllegalArgumentException("source key is absent in tableObject " + origTableObject);
	    }
	    ObjectId tableSourceId = (ObjectId) origTableObject.get("source");
	    String sourceId = tableSourceId.toString();
	    // The row SCN expression is inserted into the SQL as is.
	    String scnval  = IWConfigManager.oracleRowSCN(sourceId);
	    if(mapDateToTimestamp) {

		query.append(" 'null' as ZIW_ROW_ID,").append(scnval).append(" as ").append("ZIW_SCN").append(",")
						.append("to_timestamp(").append(startDateString).append(",'").append(IWConstants.oracleDateTimeFormat).append("') as ")
						.append("ZIW_SOURCE_START_DATE").append(",")
						.append("to_timestamp(").append(startTimestampString).append(",'").append(IWConstants.oracleDateTimeFormat).append("') as ")
						.append("ZIW_SOURCE_START_TIMESTAMP").append(",")
						.append("to_timestamp('").append(timeStampString).append("','").append(IWConstants.oracleDateTimeFormat).append("')  as ")
						.append("ZIW_TARGET_START_TIMESTAMP").append(",to_timestamp('").append(dateString).append("','").append(IWConstants.oracleDateTimeFormat).append("')  as ")
						.append("ZIW_TARGET_START_DATE").append(",to_timestamp(").append(endDateString).append(",'").append(IWConstants.oracleDateTimeFormat).append("')  as ")
						.append("ZIW_SOURCE_END_DATE").append(",to_timestamp(").append(endDateTimestampString).append(",'").append(IWConstants.oracleDateTimeFormat).append("')  as ")
						.append("ZIW_SOURCE_END_TIMESTAMP").append(",to_timestamp(").append(targetEndDate).append(",'").append(IWConstants.oracleDateTimeFormat).append("') as ")
						.append("ZIW_TARGET_END_DATE").append(",to_timestamp(").append(targetEndTimestamp).append(",'").append(IWConstants.oracleDateTimeFormat).append("')  as ")
						.append("ZIW_TARGET_END_TIMESTAMP")
						.append(",").append("'true' as ").append("ZIW_ACTIVE")
						.append(",'false' as ").append("ZIW_IS_DELETED")
						.append(",'").append(statusFlag).append("' as ").append("ZIW_STATUS_FLAG");
	    } else {
		query.append(" 'null' as ZIW_ROW_ID,").append(scnval).append(" as ").append("ZIW_SCN").append(",")
				.append("to_date(").append(startDateString).append(",'").append(IWConstants.oracleDateFormat).append("') as ")
				.append("ZIW_SOURCE_START_DATE").append(",")
				.append("to_timestamp(").append(startTimestampString).append(",'").append(IWConstants.oracleDateTimeFormat).append("') as ")
				.append("ZIW_SOURCE_START_TIMESTAMP").append(",")
				.append("to_timestamp('").append(timeStampString).append("','").append(IWConstants.oracleDateTimeFormat).append("')  as ")
				.append("ZIW_TARGET_START_TIMESTAMP").append(",to_date('").append(dateString).append("','").append(IWConstants.oracleDateFormat).append("')  as ")
				.append("ZIW_TARGET_START_DATE").append(",to_date(").append(endDateString).append(",'").append(IWConstants.oracleDateFormat).append("')  as ")
				.append("ZIW_SOURCE_END_DATE").append(",to_timestamp(").append(endDateTimestampString).append(",'").append(IWConstants.oracleDateTimeFormat).append("')  as ")
				.append("ZIW_SOURCE_END_TIMESTAMP").append(",to_date(").append(targetEndDate).append(",'").append(IWConstants.oracleDateFormat).append("') as ")
				.append("ZIW_TARGET_END_DATE").append(",to_timestamp(").append(targetEndTimestamp).append(",'").append(IWConstants.oracleDateTimeFormat).append("')  as ")
				.append("ZIW_TARGET_END_TIMESTAMP")
				.append(",").append("'true' as ").append("ZIW_ACTIVE")
				.append(",'false' as ").append("ZIW_IS_DELETED")
				.append(",'").append(statusFlag).append("' as ").append("ZIW_STATUS_FLAG");

	    }
	    // source_columns must be present. addDerivedSplitColumnIfNeeded runs before the loop, so
	    // any column it adds to this list is emitted.
	    BasicDBList columnList = (BasicDBList) origTableObject.get("source_columns");
	    CrawlUtils.addDerivedSplitColumnIfNeeded(tableObjFromJob, origTableObject,
			    columnList, IngestionGlobalParams.getJobId());
	    for (Iterator column = columnList.iterator(); column.hasNext(); ) {
		BasicDBObject col = (BasicDBObject) column.next();

		// Empty column objects and columns rejected by shouldColumnBeAddedToQuery produce no
		// select item.
		if (shouldColumnBeAddedToQuery(col) && !col.isEmpty()) {

		    String originalName = (String) col.get("origName");
		    String modifiedName = (String) col.get("name");
		    String coltype = (String) col.get("type");
		    // getInt throws if sqlType is absent, so every emitted column needs it.
		    Integer sqlType = col.getInt("sqlType");
		    Boolean isDateTime = (Boolean) col.get("isDateTime");
		    Boolean isAuditColumn = false;
		    Boolean partitionOn_key_derive_column = false;
		    String format = null;
		    Boolean splitBy_key_derive_column = false;
		    Boolean isAuditColumnSplit = false;
		    String splitByformat = null;

		    if (col.containsField("split_by_key_derive_column")) {
			splitBy_key_derive_column = (Boolean) col.get("split_by_key_derive_column");
			if (col.containsField("isAuditColumn")) {
			    isAuditColumnSplit = (Boolean) col.get("isAuditColumn");
			}
			splitByformat = (String) col.get("date_format");
		    }

		    // The derived split column is checked first, so it takes precedence over the
		    // type-based branches for the same column.
		    if (splitByformat != null && splitBy_key_derive_column) {
			String parent_column = (String) col.get("parent_col");
			query.append(",CAST(TO_CHAR(\"").append(parent_column)
					.append("\", '").append(splitByformat)
					.append("') as INT) as \"")
					.append(modifiedName.toUpperCase())
					.append("\"");
		    } else if (coltype.equalsIgnoreCase("TIMESTAMP WITH TIME ZONE") || coltype
				    .equalsIgnoreCase("TIME WITH TIME ZONE")) {
			// Time-zone columns are converted to the table's iw_target_timezone setting, or "gmt"
			// when it is unset.
			ObjectId tableId = (ObjectId) tableObjFromJob.get("_id");
			String targetTimezone = IngestionConfig.getStringFromTable(IngestionGlobalParams
					.getJobObject(), tableId.toHexString(), "iw_target_timezone", "gmt");
			query.append(",\"").append(originalName)
					.append("\" at time zone '").append(targetTimezone).append("' as \"")
					.append(modifiedName).append("\" ");
		    } else if (sqlType.equals(2009)) {
			// 2009 is java.sql.Types.SQLXML: XMLType columns are read as CLOB
			query.append(",(\"").append(originalName).append("\").getClobVal() as \"")
					.append(modifiedName)
					.append("\" ");
		    } else {
			query.append(",\"").append(originalName).append("\" as \"").append(modifiedName).append("\" ");
		    }
		}
	    }
	} catch (Exception ex) {
	    // Every failure, including parse errors and missing fields, reaches the caller as
	    // IWException.
	    throw new IWException(ex);
	}
	return query.toString();
    }

    public static String getMySQLIncrementalCDCQuery(DBObject tableObjectFromJob,
		    DBObject origTableObject, String dbSchema, String queryType, String loadTime) {
	String whereClause = null, query = null;
	try {
	    String tableId = tableObjectFromJob.get("_id").toString();
	    String COMPARATOR = getComparator(tableId);
	    String cdcStartTimeString =
			    IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId
					    .toString(), "cdc_start_time_place_holder",
					    "last_ingested_timestamp");
	    String cdcEndTimeString =
			    IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId
					    .toString(), "cdc_end_time_place_holder",
					    "cdc_end_timestamp");
	    String origTableName = (String) origTableObject.get("origTableName");
	    DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
	    ObjectId tableObjId = new ObjectId(tableId);
	    // startTime is shifted by the sliding window below; currStartTime keeps the stored value
	    // so the insert query can use it.
	    String startTime = getCDCStartTime(tableObjId);
	    String currStartTime = getCDCStartTime(new ObjectId(tableId));
	    startTime = getSlidingWindowStartTime(startTime, confObj);
	    String endTime = loadTime;
	    endTime = getSlidingWindowEndTime(endTime, confObj);
	    // An end time with no ':' is taken as date-only and set to midnight, so "yyyy-MM-dd"
	    // becomes "yyyy-MM-dd 00:00:00" and still casts to datetime(6).
	    if(endTime != null && !endTime.contains(":")) {
		endTime = endTime + " 00:00:00";
	    }
	    // sync_type must be set. Values other than the two handled here return null.
	    String tableType = (String) confObj.get("sync_type");
	    String ingestTimestamp = (String) confObj.get("timestamp_column_insert");
	    ingestTimestamp = getOriginalColumnName(origTableObject, ingestTimestamp);
	    String updateTimestamp = (String) confObj.get("timestamp_column_update");
	    updateTimestamp = getOriginalColumnName(origTableObject, updateTimestamp);

	    if (tableType.equals("cdc-timestamp-column")) {
		if (ingestTimestamp != null && ! ingestTimestamp.isEmpty()
				&& updateTimestamp != null && ! updateTimestamp.isEmpty()) {

		    // With both columns set, a row matches if either its insert or its update column falls
		    // in the window. The upper bound is always inclusive (<=); the lower bound comes from
		    // getComparator.
		    whereClause = " where (`" + ingestTimestamp
				    + "` " + COMPARATOR + " cast( '" + startTime
				    + "' as datetime(6)) AND `" + ingestTimestamp
				    + "` <= cast( '" + endTime + "' as datetime(6) )) OR (`"
				    + updateTimestamp + "` " + COMPARATOR
				    + " cast( '" + startTime + "' as datetime(6)) AND `"
				    + updateTimestamp + "` <= cast( '" + endTime
				    + "' as datetime(6)))";
		} else if(ingestTimestamp != null && ! ingestTimestamp.isEmpty()) {
		    whereClause = " where `" + ingestTimestamp
				    + "` " + COMPARATOR + " cast( '" + startTime
				    + "' as datetime(6)) AND `" + ingestTimestamp
				    + "` <= cast( '" + endTime + "' as datetime(6))";
		} else if(updateTimestamp != null && ! updateTimestamp.isEmpty()) {
		    whereClause = " where `" + updateTimestamp
				    + "` " + COMPARATOR + " cast( '" + startTime
				    + "' as datetime(6)) AND `" + updateTimestamp
				    + "` <= cast( '" + endTime + "' as datetime(6))";
		}
		query = "select * from `" + dbSchema + "`.`" + origTableName + "` " + whereClause;
		LOGGER.info("Timestamp based Incremental CDC Query:" + query);
	    } else if (tableType.equals("cdc-query")) {
		String insertQuery = (String) confObj.get("query_insert");
		String updateQuery = (String) confObj.get("query_update");
		boolean insertEnabled = false, updateEnabled = false;
		// Both enabled flags default to false when their keys are absent.
		if(confObj.containsField("query_insert_enabled")) {
		    insertEnabled = (Boolean) confObj.get("query_insert_enabled");
		}
		if(confObj.containsField("query_update_enabled")) {
		    updateEnabled = (Boolean) confObj.get("query_update_enabled");
		}
		String tableCategory = (String) confObj.get("scd_type");

		// Only the branch whose enabled flag and queryType both match builds a query. Otherwise
		// query stays null and null is returned.
		if(insertEnabled && queryType.equals("insert")) {
		    // replaceAll treats the placeholder as a regular expression and the replacement as a
		    // pattern too, so a '$' or '\' in either is interpreted, not copied. The insert query
		    // uses currStartTime, the start time before the sliding-window change, while the
		    // update query uses the shifted startTime.
		    insertQuery = insertQuery.replaceAll(cdcStartTimeString, "'" + currStartTime + "'");
		    insertQuery = insertQuery.replaceAll(cdcEndTimeString, "'" + endTime + "'");
		    insertQuery = getMySQLFullyQualifiedQuery(tableObjectFromJob, origTableObject,
				    "insert", tableCategory)
				    + " from (" + insertQuery
				    + ") ZIW_TEMP1";
		    query = "select * from (" + insertQuery + ")ZIW_TEMP";
		    LOGGER.info("Incremental Insert Query:" + query);
		}

		if(updateEnabled && queryType.equals("update")) {
		    // The update path reloads the table object from the "tables" collection by id and
		    // builds the select list from that copy, not from the caller's object.
		    origTableObject = store.getObjectById("tables",
				    new ObjectId(tableId));
		    updateQuery = updateQuery.replaceAll(cdcStartTimeString, "'" + startTime + "'");
		    updateQuery = updateQuery.replaceAll(cdcEndTimeString, "'" + endTime + "'");
		    updateQuery = getMySQLFullyQualifiedQuery(tableObjectFromJob, origTableObject,
				    "update", tableCategory) + " from (" + updateQuery
				    + ")ZIW_TEMP2";
		    query = "select * from (" + updateQuery + ")ZIW_TEMP";
		    LOGGER.info("Incremental Update Query:" + query);
		}
	    }
	    return query;
	} catch (Exception ex) {
	    // Every failure is wrapped in IWException.
	    throw new IWException(ex);
	}
    }

}
