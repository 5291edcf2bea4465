package milerix.discovery.utils;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.GenricException;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.mongodb.store;
import milerix.tools.utils.IWUtil;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryUtils {
	public static final Logger LOGGER = LoggerFactory.getLogger(QueryUtils.class);


	public static String getBatchIdCDCQuery(DBObject tableObjectFromJob, DBObject origTableObject, String dbschema,
			String dbType, Map<String, String> iwParams) {
		String query;
		try {
			String escapeChar;
			// MySQL and MariaDB quote identifiers with backticks, and every other type uses ANSI
			// double quotes.
			if (dbType.equalsIgnoreCase("MYSQL")
					|| dbType.equalsIgnoreCase("MARIADB")) {
				escapeChar = "`";
			} else {
				escapeChar = "\"";
			}
			String tableId = tableObjectFromJob.get("_id").toString();
			String COMPARATOR = getComparator(tableId);
			String origTableName = (String) origTableObject.get("origTableName");
			DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
			boolean isStartbatchIdSpecified = confObj.containsField("cdc_start_batchid");
			boolean isEndbatchIdSpecified = confObj.containsField("cdc_end_batchid");
			// The start comes from cdc_start_batchid when configured, otherwise from the stored
			// last_ingested_cdc_value. A missing stored value comes back as "" and fails the check
			// below.
			String startBatchId = isStartbatchIdSpecified ? (String) confObj.get("cdc_start_batchid")
					: getCDCStartBatchId(new ObjectId(tableId));
			String endBatchId = null;
			if (isEndbatchIdSpecified)
				endBatchId = (String) confObj.get("cdc_end_batchid");
			String batchColName = (String) confObj.get("batch_id_cdc_column");
			batchColName = getOriginalColumnName(origTableObject, batchColName);
			if (StringUtils.isEmpty(startBatchId))
				throw new IWException("last_ingested_cdc_value is null");
			String whereClause;
			// Batch ids are concatenated unquoted, so they must be valid numeric SQL literals.
			// With start 10 and maxBatchId 20 the filter is where (`BATCH_ID` <cmp> 10 and
			// `BATCH_ID` <= 20).
			if (!isEndbatchIdSpecified) {
				whereClause = " where (" + escapeChar + batchColName + escapeChar + " " + COMPARATOR + " " + startBatchId
						+ " and " + escapeChar + batchColName + escapeChar + " <= " + iwParams.get("maxBatchId") + ")";
			} else {
				whereClause = " where (" + escapeChar + batchColName + escapeChar + " " + COMPARATOR + " " + startBatchId
						+ " and " + escapeChar + batchColName + escapeChar + " <= " + endBatchId + ")";
			}

			query = "select * from " + escapeChar + dbschema + escapeChar + "." + escapeChar + origTableName + escapeChar
					+ whereClause;
		} catch (Exception ex) {
			throw new IWException(ex);
		}
		LOGGER.info("incremental cdc query:" + query);
		return query;
	}

	private static String getCDCStartBatchId(ObjectId tableId) {
		DBObject tableObj = store.getObjectById("tables", tableId);
		return IWUtil.getString(tableObj, "last_ingested_cdc_value", "");
	}

	/**
	 * Returns the derive column only when both derive fields are present and the column is
	 * non-empty. Otherwise it returns split_by_key, and it returns null when the configuration or
	 * key is absent.
	 */
	public static String getSplitByKey(DBObject tableObjectFromJob) {
		if (tableObjectFromJob.containsField("ingestion_configuration")) {
			DBObject configuration = (DBObject)tableObjectFromJob.get("ingestion_configuration");
			if (configuration.containsField("split_by_key")) {
				String splitByKey = (String)configuration.get("split_by_key");
				if (configuration.containsField("split_by_key_derive_function")
						&& configuration.containsField("split_by_key_derive_column")) {
					String derive_column = (String)configuration.get("split_by_key_derive_column");
					if (derive_column != null)
						return (!Objects.equals(derive_column, "") && !derive_column.isEmpty()) ? derive_column : splitByKey;
					return splitByKey;
				}
				return splitByKey;
			}
		}
		return null;
	}

	public static void updateOffset(String entity, String entityId, String value) {
		store metadatastore = new store("");
		// Only the entity "table" (any case) is handled, and other entities are a no-op. The whole
		// fetched document is written back with two fields changed.
		if (entity.equalsIgnoreCase("table")) {
			LOGGER.info("Updating last ingested cdc value for table with:" + value);
			DBObject tablesObj = store.getObjectById("tables", new ObjectId(entityId));
			DBObject searchObj = new BasicDBObject();
			searchObj.put("_id", new ObjectId(entityId));
			tablesObj.put("last_ingested_cdc_value", value);
			tablesObj.put("last_job_execution_time", getLastJobExecTiem(IWUtil.getLocalTimeStamp()));
			metadatastore.update("tables", tablesObj, searchObj);
		}
	}

	public static Date getLastJobExecTiem(String last_job_exec_time) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// A value with no colon, such as a plain yyyy-MM-dd date, gets " 00:00:00" appended. A
			// null or unparsable value surfaces as DATE_PARSE_EXCEPTION.
			if (last_job_exec_time != null && !last_job_exec_time.contains(":"))
				last_job_exec_time = last_job_exec_time + " 00:00:00";
			return sdf.parse(last_job_exec_time);
		} catch (Exception ex) {
			throw new IWException("Error parsing date", GenricException.DATE_PARSE_EXCEPTION);
		}
	}

	public static void updateStartTime(String entity, String entityId, String value, String syncType) {
		updateStartTime(entity, entityId, value, syncType, null);
	}

	public static void updateStartTime(String entity, String entityId, String value, String syncType,
			Date cdcWaterMark) {
		// A null value becomes a fixed earliest timestamp, so the colon check below never sees
		// null.
		if (value == null)
			value = "0001-01-01 00:00:00";
		if (!value.contains(":"))
			value = value + " 00:00:00";
		String dateFormat = "date";
		if (IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(),
				"sql_server_jtds", false))
			dateFormat = "datetime";
		store metadatastore = new store("");
		if (entity.equalsIgnoreCase("table")) {
			LOGGER.info("Updating last ingested cdc value for table with:" + value);
			DBObject tablesObj = store.getObjectById("tables", new ObjectId(entityId));
			// Watermark precedence: an explicit argument, then temp_cdc_watermark, then
			// last_ingested_cdc_watermark. The temp field is removed below, so it is used at most
			// once.
			if (cdcWaterMark == null) {
				if (tablesObj.get("temp_cdc_watermark") == null) {
					cdcWaterMark = (Date) tablesObj.get("last_ingested_cdc_watermark");
				} else {
					cdcWaterMark = (Date) tablesObj.get("temp_cdc_watermark");
					LOGGER.info("Temp CDC Watermark for the table : " + entityId + " is "
							+ tablesObj.get("temp_cdc_watermark"));
				}
			}
			LOGGER.info("Updating the last ingested cdc watermark " + "for the table : " + entityId + " with "
					+ cdcWaterMark);
			tablesObj.put("last_ingested_cdc_watermark", cdcWaterMark);
			if (tablesObj.containsField("temp_cdc_watermark"))
				tablesObj.removeField("temp_cdc_watermark");
			DBObject searchObj = new BasicDBObject();
			searchObj.put("_id", new ObjectId(entityId));
			// A non-empty sync type other than cdc-batch-id stores the value. An empty sync type
			// stores null. cdc-batch-id leaves last_ingested_cdc_value as it was, which is the
			// value written by updateOffset.
			if (!StringUtils.isEmpty(syncType) && !syncType.equalsIgnoreCase("cdc-batch-id")) {
				tablesObj.put("last_ingested_cdc_value", value);
			} else if (StringUtils.isEmpty(syncType) || !syncType.equalsIgnoreCase("cdc-batch-id")) {
				tablesObj.put("last_ingested_cdc_value", null);
			}
			tablesObj.put("last_job_execution_time", getLastJobExecTiem(IWUtil.getCurrentTimeStamp()));
			metadatastore.update("tables", tablesObj, searchObj);
		}
	}

	public static String formatQueryForBCP(String query) {
		// Runs of CR/LF collapse to a single space so the query text stays on one line.
		query = query.replaceAll("[\r\n]+", " ");
		// Each pass turns the first unescaped double quote into [ and the next one into ], so "a"
		// from "t" becomes [a] from [t]. A quote preceded by a backslash is left alone. With an
		// odd count the last quote becomes [ with no ], and the loop then ends because no
		// unescaped quote is left.
		while (query.matches("(.*)(?<!\\\\)\"(.*)")) {
			query = query.replaceFirst("(?<!\\\\)\"", Matcher.quoteReplacement("["));
			query = query.replaceFirst("(?<!\\\\)\"", Matcher.quoteReplacement("]"));
		}
		// Puts a backslash before every $, so $col becomes \$col. The regex \$ matches a literal
		// dollar, and \\\$ in the replacement writes a backslash followed by a dollar.
		query = query.replaceAll("\\$", "\\\\\\$");
		return query;
	}

	public static String addQuoteNameForBCP(DBObject tableObjFromJob, String originalName, boolean isTPTorBCP,
			String colType) {
		boolean enableQuoteName = IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(),
				tableObjFromJob.get("_id").toString(), "ENABLE_QUOTENAME", false);
		// colType is read only when both flags are true. Only the four character types are wrapped
		// in QUOTENAME, and everything else is just double-quoted.
		if (isTPTorBCP && enableQuoteName
				&& (colType.equalsIgnoreCase("varchar") || colType.equalsIgnoreCase("nvarchar")
						|| colType.equalsIgnoreCase("text") || colType.equalsIgnoreCase("ntext"))) {
			originalName = "QUOTENAME(\"" + originalName + "\", '\\\"')";
		} else {
			originalName = "\"" + originalName + "\"";
		}
		return originalName;
	}

	/**
	 * A column is included when it is non-empty and partition_key_derive_column is absent or
	 * anything other than Boolean TRUE.
	 */
	public static Boolean shouldColumnBeAddedToQuery(BasicDBObject column) {
		if (!column.isEmpty() && (!column.containsField("partition_key_derive_column")
				|| !Boolean.TRUE.equals(column.get("partition_key_derive_column")))) {
			return Boolean.valueOf(true);
		} else {
			return Boolean.valueOf(false);
		}
	}

	public static String getIgniteFullyQualifiedQuery(DBObject tableObj, DBObject origTableObject, String queryType,
			String tableCategory) {
		String startDateString = null;
		String endDateTimestampString = null;
		String endDateString = null;
		String targetEndDate = null;
		String targetEndTimestamp = null;
		String statusFlag = "I";
		String query = null;
		SimpleDateFormat iwDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat iwDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			String currTime = IWUtil.getLocalTimeStamp();
			// currTime is parsed and reformatted to normalise it to a plain date and a
			// seconds-precision timestamp. Only the date is wrapped in quotes at this point.
			String dateString = "'" + iwDateFormat.format(iwDateFormat.parse(currTime)) + "'";
			String timeStampString = iwDateTimeFormat.format(iwDateTimeFormat.parse(currTime));

			if (queryType.equals("insert") || queryType.equals("full-load")) {
				// The ZIW_TEMP1 and ZIW_TEMP2 aliases must match the FROM aliases that
				// getIgniteIncrementalCDCQuery appends.
				startDateString = "ZIW_TEMP1" + "." + "ZIW_REC_ADD_TS";
				endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING + "'";
				endDateString = "'" + IWConstants.END_DATE_STRING + "'";
				targetEndDate = endDateString;
				targetEndTimestamp = endDateTimestampString;
				statusFlag = "I";

			} else if (queryType.equals("update")) {
				startDateString = "ZIW_TEMP2" + "." + "ZIW_REC_ADD_TS";
				statusFlag = "U";
				// An update whose category is neither scd-1 nor scd-2 leaves the end values null,
				// and string concatenation writes them into the SQL as the text null.
				if (tableCategory != null && tableCategory.equals("scd-1")) {
					endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING + "'";
					endDateString = "'" + IWConstants.END_DATE_STRING + "'";
					targetEndDate = endDateString;
					targetEndTimestamp = endDateTimestampString;
				}
				// for SCD Type 2
				if (tableCategory != null && tableCategory.equals("scd-2")) {
					// SCD-2 closes the old version one second before the new record's add
					// timestamp and sets the target end to now.
					endDateTimestampString = "DATEADD(SECOND,-1," + "ZIW_TEMP2" + "."
							+ "ZIW_REC_ADD_TS" + ")";
					endDateString = "ZIW_TEMP2" + "." + "ZIW_REC_ADD_TS";
					targetEndDate = dateString;
					targetEndTimestamp = "'" + timeStampString + "'";
				}
			}

			// full-load opens a derived table here, and its closing parenthesis is left to the
			// caller.
			if (queryType != null && queryType.equalsIgnoreCase("full-load")) {
				query = "SELECT * FROM ( SELECT";
			} else {
				query = "SELECT";
			}
			query = query + " '" + "null" + "' as " + "ZIW_ROW_ID" + "," + "CAST(" + startDateString + " as "
					+ "DATE" + ")" + "  as " + "ZIW_SOURCE_START_DATE" + "," + "TO_TIMESTAMP("
					+ startDateString + "," + "'" + IWConstants.IGNITE_DATE_TIME_FORMAT + "') as "
					+ "ZIW_SOURCE_START_TIMESTAMP" + "," + "TO_TIMESTAMP('" + timeStampString + "',"
					+ "'" + IWConstants.IGNITE_DATE_TIME_FORMAT + "') " + " as "
					+ "ZIW_TARGET_START_TIMESTAMP" + "," + "CAST(" + dateString + " as "
					+ "DATE" + ")" + " as " + "ZIW_TARGET_START_DATE" + ", " + "CAST ("
					+ endDateString + " as " + "DATE" + ")" + " as "
					+ "ZIW_SOURCE_END_DATE" + ", " + "TO_TIMESTAMP(" + endDateTimestampString + ","
					+ "'" + IWConstants.IGNITE_DATE_TIME_FORMAT + "') " + " as "
					+ "ZIW_SOURCE_END_TIMESTAMP" + ", " + "CAST(" + targetEndDate + " as "
					+ "DATE" + ")" + " as " + "ZIW_TARGET_END_DATE" + ", " + "TO_TIMESTAMP("
					+ targetEndTimestamp + "," + "'" + IWConstants.IGNITE_DATE_TIME_FORMAT + "') " + " as "
					+ "ZIW_TARGET_END_TIMESTAMP" + "," + "'" + "true" + "' as "
					+ "ZIW_ACTIVE" + "," + "'" + "false" + "' as " + "ZIW_IS_DELETED"
					+ "," + "'" + statusFlag + "' as " + "ZIW_STATUS_FLAG";

			// Add Source columns
			BasicDBList columnList = (BasicDBList) origTableObject.get("source_columns");

			// Runs before the loop so anything it adds to columnList is projected as well.
			CrawlUtils.addDerivedSplitColumnIfNeeded(tableObj, origTableObject, columnList,
					IngestionGlobalParams.getJobId());
			Iterator<Object> column = columnList.iterator();
			while (column.hasNext()) {
				BasicDBObject col = (BasicDBObject) column.next();
				if (shouldColumnBeAddedToQuery(col) && !col.isEmpty()) {
					String originalName = (String) col.get("origName");
					String modifiedName = (String) col.get("name");
					String coltype = (String) col.get("type");
					Boolean isDateTime = (Boolean) col.get("isDateTime");
					Boolean derived_partition_column = Boolean.valueOf(false);
					Boolean isPartitionColumn = Boolean.valueOf(false);
					String format = null;

					Boolean splitBy_key_derive_column = false;
					Boolean isAuditColumnSplit = false;
					String splitByformat = null;
					if (col.containsField("split_by_key_derive_column")) {
						splitBy_key_derive_column = (Boolean) col.get("split_by_key_derive_column");
						if (col.containsField("isAuditColumn"))
							isAuditColumnSplit = (Boolean) col.get("isAuditColumn");
						splitByformat = (String) col.get("date_format");
					}
					// A derived split column is computed from its parent column instead of being
					// projected. For example, date_format YYYYMM gives CAST(TO_CHAR("ORDER_DT",
					// 'YYYYMM') as INT) as "ORDER_MONTH". Only this alias is upper-cased.
					if (splitByformat != null && splitBy_key_derive_column) {

						String parent_column = (String) col.get("parent_col");
						query = query + ",CAST(TO_CHAR(\"" + parent_column + "\", '" + splitByformat + "') as INT) "
								+ "as " + "\"" + modifiedName.toUpperCase() + "\"";
						continue;
					}
					query = query + ",\"" + originalName + "\" as \"" + modifiedName + "\" ";

				}
			}

		} catch (Exception ex) {
			throw new IWException(ex.getMessage());
		}
		return query;
	}


	public static String getIgniteIncrementalCDCQuery(DBObject tableObj, DBObject origTableObject, String dbSchema,
			String queryType, String loadTime) {
		String whereClause = null;
		String query = null;
		try {
			String tableId = tableObj.get("_id").toString();
			String COMPARATOR = getComparator(tableId);
			// replaceAll treats these placeholders as regular expressions, so a configured
			// placeholder containing regex metacharacters matches as a pattern.
			String cdcStartTimeString = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(),
					tableId.toString(), "cdc_start_time_place_holder", "last_ingested_timestamp");
			String cdcEndTimeString = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(),
					tableId.toString(), "cdc_end_time_place_holder", "cdc_end_timestamp");

			String origTableName = (String) tableObj.get("origTableName");
			DBObject confObj = (DBObject) tableObj.get("ingestion_configuration");

			ObjectId tableObjId = new ObjectId(tableId);
			// currStartTime is the stored start as is, and startTime is the value after the
			// sliding-window adjustment. The insert query substitutes the raw value and the update
			// query the adjusted one.
			String startTime = getCDCStartTime(tableObjId);
			String currStartTime = getCDCStartTime(new ObjectId(tableId));
			startTime = getSlidingWindowStartTime(startTime, confObj);
			String endTime = loadTime;
			endTime = getSlidingWindowEndTime(endTime, confObj);
			// A date-only end time gets midnight appended, the same as the start handling in
			// getLastJobExecTiem.
			if (endTime != null && !endTime.contains(":")) {
				endTime = endTime + " 00:00:00";
			}

			String tableType = (String) confObj.get("sync_type");
			String ingestTimestamp = (String) confObj.get("timestamp_column_insert");
			ingestTimestamp = IWUtil.getOriginalColumnName(origTableObject, ingestTimestamp);
			String updateTimestamp = (String) confObj.get("timestamp_column_update");
			updateTimestamp = IWUtil.getOriginalColumnName(origTableObject, updateTimestamp);

			// With both timestamp columns set, a row qualifies when either timestamp falls in the
			// window, with the upper bound inclusive.
			if (tableType.equals("cdc-timestamp-column")) {
				// append filters
				if ((ingestTimestamp != null && !ingestTimestamp.isEmpty())
						&& (updateTimestamp != null && !updateTimestamp.isEmpty())) {

					whereClause = " WHERE " + "(\"" + ingestTimestamp + "\" " + COMPARATOR
							+ " TO_TIMESTAMP(CAST('" + startTime + "' as TIMESTAMP), '"
							+ IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT + "')" + " AND " + "\"" + ingestTimestamp
							+ "\"" + " <= " + "TO_TIMESTAMP(CAST('" + endTime + "' as TIMESTAMP), '"
							+ IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT + "' )" + ")" + " " + "OR (\""
							+ updateTimestamp + "\" " + COMPARATOR + " TO_TIMESTAMP(CAST('" + startTime
							+ "' as TIMESTAMP), '" + IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT + "')" + " AND " + "\""
							+ updateTimestamp + "\"" + " <= " + "TO_TIMESTAMP(CAST('" + endTime
							+ "' as TIMESTAMP), '" + IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT + "'))";

				} else if (ingestTimestamp != null && !ingestTimestamp.isEmpty()) {

					whereClause = " WHERE " + "\"" + ingestTimestamp + "\" " + COMPARATOR
							+ " TO_TIMESTAMP(CAST('" + startTime + "' as TIMESTAMP), '"
							+ IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT + "')" + " AND " + "\"" + ingestTimestamp
							+ "\"" + " <= " + "TO_TIMESTAMP(CAST('" + endTime + "' as TIMESTAMP), '"
							+ IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT + "')";

				} else if (ingestTimestamp != null && !ingestTimestamp.isEmpty()) {
					whereClause = " WHERE " + "\"" + ingestTimestamp + "\" " + COMPARATOR
							+ " TO_TIMESTAMP(CAST('" + startTime + "' as TIMESTAMP), '"
							+ IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT + "')" + " AND " + "\"" + ingestTimestamp
							+ "\"" + " <= " + "TO_TIMESTAMP(CAST('" + endTime + "' as TIMESTAMP), '"
							+ IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT + "' )";

				} else if (updateTimestamp != null && !updateTimestamp.isEmpty()) {
					whereClause = " WHERE " + "\"" + updateTimestamp + "\" " + COMPARATOR
							+ " TO_TIMESTAMP(CAST('" + startTime + "' as TIMESTAMP), '"
							+ IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT + "')" + " AND " + "\"" + updateTimestamp
							+ "\"" + " <= " + "TO_TIMESTAMP(CAST('" + endTime + "' as TIMESTAMP), '"
							+ IWConstants.IGNITE_DATE_TIME_MILLIS_FORMAT + "')";

				}
				// Any sync_type other than these two leaves query null.
				query = "SELECT * FROM " + "\"" + dbSchema + "\"" + "." + "\"" + origTableName + "\"" + " "
						+ whereClause;
				System.out.println("Incremental CDC Query:" + query);
			} else if (tableType.equals("cdc-query")) {
				String insertQuery = (String) confObj.get("query_insert");
				String updateQuery = (String) confObj.get("query_update");
				boolean insertEnabled = false;
				boolean updateEnabled = false;
				if (confObj.containsField("query_insert_enabled")) {
					insertEnabled = (Boolean) confObj.get("query_insert_enabled");
				}
				if (confObj.containsField("query_update_enabled")) {
					updateEnabled = (Boolean) confObj.get("query_update_enabled");
				}
				String tableCategory = (String) confObj.get("scd_type");
				// A query is produced only when its enabled flag is true and queryType matches.
				// Otherwise the method returns null.
				if (insertEnabled == true && queryType.equals("insert")) {
					insertQuery = insertQuery.replaceAll(cdcStartTimeString, "'" + currStartTime + "'");
					insertQuery = insertQuery.replaceAll(cdcEndTimeString, "'" + endTime + "'");
					insertQuery = getIgniteFullyQualifiedQuery(tableObj, origTableObject, "insert", tableCategory)
							+ " FROM (" + insertQuery + ")" + " " + "ZIW_TEMP1";
					query = "SELECT * FROM (" + insertQuery + ")" + "ZIW_TEMP";
					System.out.println("Insert Query:" + query);
				}

				if (updateEnabled == true && queryType.equals("update")) {
					// Reloads origTableObject from the tables collection, so the update projection
					// uses the stored source_columns rather than the argument.
					origTableObject = store.getObjectById("tables", new ObjectId(tableId));
					updateQuery = updateQuery.replaceAll(cdcStartTimeString, "'" + startTime + "'");
					updateQuery = updateQuery.replaceAll(cdcEndTimeString, "'" + endTime + "'");
					updateQuery = getIgniteFullyQualifiedQuery(tableObj, origTableObject, "update", tableCategory)
							+ " FROM (" + updateQuery + ")" + "ZIW_TEMP2";
					query = "SELECT * FROM (" + updateQuery + ")" + "ZIW_TEMP";
					System.out.println("Update Query:" + query);
				}
			}
		} catch (Exception ex) {
			throw new IWException(ex.getMessage());
		}
		return query;
	}


}
