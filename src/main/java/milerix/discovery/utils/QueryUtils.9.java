package milerix.discovery.utils;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.mongodb.store;
import milerix.tools.utils.IWUtil;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import org.bson.types.ObjectId;

public class QueryUtils {

	public static String getSapHanaFullyQualifiedQuery(DBObject tableObj, DBObject origTableObject, String queryType, String tableCategory) {
		// Initializing begin sql dates to null
		String startDateString = null;
		String endDateTimestampString = null;
		String endDateString = null;
		String targetEndDate = null;
		String targetEndTimestamp = null;
		// Default dml type
		String statusFlag = "I";

		SimpleDateFormat iwDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat iwDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuilder query;
		try {

			String currTime = IWUtil.getLocalTimeStamp();

			// Parsing and re-formatting keeps only the leading date of the local timestamp.
			// SimpleDateFormat ignores trailing text, so the time of day is dropped here, and
			// anything after the seconds is dropped on the next line.
			String dateString = iwDateFormat.format(iwDateFormat.parse(currTime));
			String timeStampString = iwDateTimeFormat.format(iwDateTimeFormat.parse(currTime));
			if (queryType.equals("insert") || queryType.equals("full-load")) {
				startDateString = "ZIW_TEMP1." + "ZIW_REC_ADD_TS";
				endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING + "'";
				endDateString = "\'" + IWConstants.END_DATE_STRING + "\'";
				targetEndDate = endDateString;
				targetEndTimestamp = endDateTimestampString;
				statusFlag = "I";
			} else if (queryType.equals("update")) {
				startDateString = "ZIW_TEMP2." + "ZIW_REC_ADD_TS";
				statusFlag = "U";
				// An update whose category is neither scd-1 nor scd-2 leaves all four end values
				// null, so those columns are cast from null.
				if (tableCategory != null && tableCategory.equals("scd-1")) {
					endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING + "'";
					endDateString = "\'" + IWConstants.END_DATE_STRING + "\'";
					targetEndDate = endDateString;
					targetEndTimestamp = endDateTimestampString;
				}
				if (tableCategory != null && tableCategory.equals("scd-2")) {
					// For scd-2 updates the previous version's source end is one second before the
					// new record's add timestamp, and its target end is the time of this run.
					endDateTimestampString = "ADD_SECONDS(ZIW_TEMP2.ZIW_REC_ADD_TS,-1)";
					endDateString = "ZIW_TEMP2.ZIW_REC_ADD_TS";
					targetEndDate = "'" + dateString + "'";
					targetEndTimestamp = "'" + timeStampString + "'";
				}
			}
			// Prepare insert statement from the original table columns
			if (queryType.equalsIgnoreCase("full-load")) {
				// The full-load form opens a subquery and never closes it here, so the caller must
				// append the closing parenthesis, the FROM clause and an alias before the SQL is
				// valid.
				query = new StringBuilder("select * from ( select");
			} else {
				query = new StringBuilder("select");
			}
			// This select list names ZIW_TEMP1 for insert and full-load, or ZIW_TEMP2 for update,
			// but carries no FROM clause, so the caller must supply a source under that exact
			// alias. Any other queryType leaves every date string null, and each is written into
			// the SQL as the word null.
			query.append(" 'null' as " + "ZIW_ROW_ID" + "," + "cast(" + startDateString + " as date) as "
					+ "ZIW_SOURCE_START_DATE" + "," + "cast(" + startDateString + " as datetime) as "
					+ "ZIW_SOURCE_START_TIMESTAMP" + "," + "cast(" + "'" + timeStampString
					+ "' as datetime) as " + "ZIW_TARGET_START_TIMESTAMP" + "," + "cast(" + "'" + dateString
					+ "' as date) as " + "ZIW_TARGET_START_DATE" + "," + "CAST(" + endDateString
					+ " AS date) as " + "ZIW_SOURCE_END_DATE" + "," + "CAST(" + endDateTimestampString
					+ " AS datetime) as " + "ZIW_SOURCE_END_TIMESTAMP" + "," + "CAST(" + targetEndDate
					+ " AS date) as " + "ZIW_TARGET_END_DATE" + "," + "CAST(" + targetEndTimestamp
					+ " AS datetime) as " + "ZIW_TARGET_END_TIMESTAMP" + "," + "'true' as "
					+ "ZIW_ACTIVE" + "," + "'false' as " + "ZIW_IS_DELETED" + "," + "'" + statusFlag
					+ "' as " + "ZIW_STATUS_FLAG");
			// The derived split column step runs before the loop, so any change it makes to
			// columnList shows up in the select list. A table without source_columns fails here
			// and surfaces as IWException.
			BasicDBList columnList = (BasicDBList) origTableObject.get("source_columns");
			CrawlUtils.addDerivedSplitColumnIfNeeded(tableObj, origTableObject, columnList,
					IngestionGlobalParams.getJobId());
			for (Iterator column = columnList.iterator(); column.hasNext();) {
				BasicDBObject col = (BasicDBObject) column.next();
				if (shouldColumnBeAddedToQuery(col) && !col.isEmpty()) {
					String originalName = (String) col.get("origName");
					String modifiedName = (String) col.get("name");
					String coltype = (String) col.get("type");
					Boolean isDateTime = (Boolean) col.get("isDateTime");
					Boolean convertToDate = false;
					Boolean convertToTimeStamp = false;
					String format = null;
					Boolean splitBy_key_derive_column = false;
					Boolean isAuditColumnSplit = false;
					String splitByformat = null;
					if (col.containsField("split_by_key_derive_column")) {// This check needs to be maintained as some of
																			// the table doesn't have
																			// split_by_key_derive_column field
						splitBy_key_derive_column = (Boolean) col.get("split_by_key_derive_column");
						if (col.containsField("isAuditColumn")) {
							isAuditColumnSplit = (Boolean) col.get("isAuditColumn");
						}
						splitByformat = (String) col.get("date_format");
					}

					// The derived split column formats its parent column with date_format and
					// casts the text to INT. For example, a YYYYMM format gives a six-digit number
					// made of the year followed by the month. If the field is present but null,
					// unboxing it here throws once a format is set.
					if (splitByformat != null && splitBy_key_derive_column) {
						String parent_column = (String) col.get("parent_col");
						query.append(",CAST(TO_VARCHAR(\"").append(parent_column).append("\", '").append(splitByformat)
								.append("') as INT) as \"").append(modifiedName.toUpperCase()).append("\"");
					} else {
						// Names are double-quoted so the database keeps their case. The original
						// column is aliased to its current name unchanged, while derived split
						// aliases are upper-cased.
						query.append(",\"").append(originalName).append("\" as \"").append(modifiedName).append("\" ");
					}
				}
			}
		} catch (Exception ex) {
			// Parse failures, casts of unexpected field types and a null queryType all leave this
			// method as IWException. Because of that, query is always assigned when the return
			// below is reached.
			throw new IWException(ex);
		}
		return query.toString();
	}

	/**
	 * Get fully qualified query for insert into ZIW Table from the Temporary ZIW
	 * Tables for PostgreSQL
	 * 
	 * @param tableObj
	 * @param origTableObject
	 * @param queryType
	 * @param tableCategory
	 * @return the select query
	 */

	public static String getPostgreSQLFullyQualifiedQuery(DBObject tableObj, DBObject origTableObject, String queryType,
			String tableCategory) {
		// Initializing begin sql dates to null
		String startDateString = null;
		String endDateTimestampString = null;
		String endDateString = null;
		String targetEndDate = null;
		String targetEndTimestamp = null;
		// Default dml type
		String statusFlag = "I";

		SimpleDateFormat iwDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat iwDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuilder query;
		try {

			String currTime = IWUtil.getLocalTimeStamp();

			String dateString = iwDateFormat.format(iwDateFormat.parse(currTime));
			String timeStampString = iwDateTimeFormat.format(iwDateTimeFormat.parse(currTime));
			if (queryType.equals("insert") || queryType.equals("full-load")) {
				startDateString = "ZIW_TEMP1." + "ZIW_REC_ADD_TS";
				endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING + "'";
				endDateString = "\'" + IWConstants.END_DATE_STRING + "\'";
				targetEndDate = endDateString;
				targetEndTimestamp = endDateTimestampString;
				statusFlag = "I";
			} else if (queryType.equals("update")) {
				startDateString = "ZIW_TEMP2." + "ZIW_REC_ADD_TS";
				statusFlag = "U";
				if (tableCategory != null && tableCategory.equals("scd-1")) {
					endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING + "'";
					endDateString = "\'" + IWConstants.END_DATE_STRING + "\'";
					targetEndDate = endDateString;
					targetEndTimestamp = endDateTimestampString;
				}
				if (tableCategory != null && tableCategory.equals("scd-2")) {
					endDateTimestampString = "ADD_SECONDS(ZIW_TEMP2.ZIW_REC_ADD_TS,-1)";
					endDateString = "ZIW_TEMP2.ZIW_REC_ADD_TS";
					targetEndDate = "'" + dateString + "'";
					targetEndTimestamp = "'" + timeStampString + "'";
				}
			}
			// Prepare insert statement from the original table columns
			if (queryType.equalsIgnoreCase("full-load")) {
				query = new StringBuilder("select * from ( select");
			} else {
				query = new StringBuilder("select");
			}
			query.append(" 'null' as " + "ZIW_ROW_ID" + "," + "cast(" + startDateString + " as date) as "
					+ "ZIW_SOURCE_START_DATE" + "," + "cast(" + startDateString + " as timestamp) as "
					+ "ZIW_SOURCE_START_TIMESTAMP" + "," + "cast(" + "'" + timeStampString
					+ "' as timestamp) as " + "ZIW_TARGET_START_TIMESTAMP" + "," + "cast(" + "'" + dateString
					+ "' as date) as " + "ZIW_TARGET_START_DATE" + "," + "CAST(" + endDateString
					+ " AS date) as " + "ZIW_SOURCE_END_DATE" + "," + "CAST(" + endDateTimestampString
					+ " AS timestamp) as " + "ZIW_SOURCE_END_TIMESTAMP" + "," + "CAST(" + targetEndDate
					+ " AS date) as " + "ZIW_TARGET_END_DATE" + "," + "CAST(" + targetEndTimestamp
					+ " AS timestamp) as " + "ZIW_TARGET_END_TIMESTAMP" + "," + "'true' as "
					+ "ZIW_ACTIVE" + "," + "'false' as " + "ZIW_IS_DELETED" + "," + "'" + statusFlag
					+ "' as " + "ZIW_STATUS_FLAG");
			BasicDBList columnList = (BasicDBList) origTableObject.get("source_columns");
			CrawlUtils.addDerivedSplitColumnIfNeeded(tableObj, origTableObject, columnList,
					IngestionGlobalParams.getJobId());
			for (Iterator column = columnList.iterator(); column.hasNext();) {
				BasicDBObject col = (BasicDBObject) column.next();
				if (shouldColumnBeAddedToQuery(col) && !col.isEmpty()) {
					String originalName = (String) col.get("origName");
					String modifiedName = (String) col.get("name");
					String coltype = (String) col.get("type");
					Boolean isDateTime = (Boolean) col.get("isDateTime");
					Boolean convertToDate = false;
					Boolean convertToTimeStamp = false;
					String format = null;
					Boolean splitBy_key_derive_column = false;
					Boolean isAuditColumnSplit = false;
					String splitByformat = null;
					if (col.containsField("split_by_key_derive_column")) {// This check needs to be maintained as some of
																			// the table doesn't have
																			// split_by_key_derive_column field
						splitBy_key_derive_column = (Boolean) col.get("split_by_key_derive_column");
						if (col.containsField("isAuditColumn")) {
							isAuditColumnSplit = (Boolean) col.get("isAuditColumn");
						}
						splitByformat = (String) col.get("date_format");
					}

					if (splitByformat != null && splitBy_key_derive_column) {
						String parent_column = (String) col.get("parent_col");
						query.append(",CAST(").append("to_char(\"").append(parent_column).append("\", '")
								.append(splitByformat).append("') as INT) as \"").append(modifiedName.toUpperCase())
								.append("\"");
					} else {
						query.append(",\"").append(originalName).append("\" as \"").append(modifiedName).append("\" ");
					}
				}
			}
		} catch (Exception ex) {
			throw new IWException(ex);
		}
		return query.toString();
	}

	/**
	 * Get fully qualified query for insert into ZIW Table from the Temporary ZIW
	 * Tables for Vertica
	 * 
	 * @param tableObj
	 * @param origTableObject
	 * @param queryType
	 * @param tableCategory
	 * @return the select query
	 */

	public static String getVerticaFullyQualifiedQuery(DBObject tableObj, DBObject origTableObject, String queryType,
			String tableCategory) {
		// Initializing begin sql dates to null
		String startDateString = null;
		String endDateTimestampString = null;
		String endDateString = null;
		String targetEndDate = null;
		String targetEndTimestamp = null;
		// Default dml type
		String statusFlag = "I";

		SimpleDateFormat iwDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat iwDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuilder query;
		try {

			String currTime = IWUtil.getLocalTimeStamp();

			String dateString = iwDateFormat.format(iwDateFormat.parse(currTime));
			String timeStampString = iwDateTimeFormat.format(iwDateTimeFormat.parse(currTime));
			if (queryType.equals("insert") || queryType.equals("full-load")) {
				startDateString = "ZIW_TEMP1." + "ZIW_REC_ADD_TS";
				endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING + "'";
				endDateString = "\'" + IWConstants.END_DATE_STRING + "\'";
				targetEndDate = endDateString;
				targetEndTimestamp = endDateTimestampString;
				statusFlag = "I";
			} else if (queryType.equals("update")) {
				startDateString = "ZIW_TEMP2." + "ZIW_REC_ADD_TS";
				statusFlag = "U";
				if (tableCategory != null && tableCategory.equals("scd-1")) {
					endDateTimestampString = "'" + IWConstants.END_TIMESTAMP_STRING + "'";
					endDateString = "\'" + IWConstants.END_DATE_STRING + "\'";
					targetEndDate = endDateString;
					targetEndTimestamp = endDateTimestampString;
				}
				if (tableCategory != null && tableCategory.equals("scd-2")) {
					endDateTimestampString = "ZIW_TEMP2.ZIW_REC_ADD_TS-1";
					endDateString = "ZIW_TEMP2.ZIW_REC_ADD_TS";
					targetEndDate = "'" + dateString + "'";
					targetEndTimestamp = "'" + timeStampString + "'";
				}
			}
			// Prepare insert statement from the original table columns
			if (queryType.equalsIgnoreCase("full-load")) {
				query = new StringBuilder("select * from ( select");
			} else {
				query = new StringBuilder("select");
			}
			query.append(" 'null' as " + "ZIW_ROW_ID" + "," + "cast(" + startDateString + " as date) as "
					+ "ZIW_SOURCE_START_DATE" + "," + "cast(" + startDateString + " as datetime) as "
					+ "ZIW_SOURCE_START_TIMESTAMP" + "," + "cast(" + "'" + timeStampString
					+ "' as datetime) as " + "ZIW_TARGET_START_TIMESTAMP" + "," + "cast(" + "'" + dateString
					+ "' as date) as " + "ZIW_TARGET_START_DATE" + "," + "CAST(" + endDateString
					+ " AS date) as " + "ZIW_SOURCE_END_DATE" + "," + "CAST(" + endDateTimestampString
					+ " AS datetime) as " + "ZIW_SOURCE_END_TIMESTAMP" + "," + "CAST(" + targetEndDate
					+ " AS date) as " + "ZIW_TARGET_END_DATE" + "," + "CAST(" + targetEndTimestamp
					+ " AS datetime) as " + "ZIW_TARGET_END_TIMESTAMP" + "," + "'true' as "
					+ "ZIW_ACTIVE" + "," + "'false' as " + "ZIW_IS_DELETED" + "," + "'" + statusFlag
					+ "' as " + "ZIW_STATUS_FLAG");
			BasicDBList columnList = (BasicDBList) origTableObject.get("source_columns");
			CrawlUtils.addDerivedSplitColumnIfNeeded(tableObj, origTableObject, columnList,
					IngestionGlobalParams.getJobId());
			for (Iterator column = columnList.iterator(); column.hasNext();) {
				BasicDBObject col = (BasicDBObject) column.next();
				if (shouldColumnBeAddedToQuery(col) && !col.isEmpty()) {
					String originalName = (String) col.get("origName");
					String modifiedName = (String) col.get("name");
					String coltype = (String) col.get("type");
					Boolean isDateTime = (Boolean) col.get("isDateTime");
					Boolean convertToDate = false;
					Boolean convertToTimeStamp = false;
					String format = null;
					Boolean splitBy_key_derive_column = false;
					Boolean isAuditColumnSplit = false;
					String splitByformat = null;
					if (col.containsField("split_by_key_derive_column")) {// This check needs to be maintained as some of
																			// the table doesn't have
																			// split_by_key_derive_column field
						splitBy_key_derive_column = (Boolean) col.get("split_by_key_derive_column");
						if (col.containsField("isAuditColumn")) {
							isAuditColumnSplit = (Boolean) col.get("isAuditColumn");
						}
						splitByformat = (String) col.get("date_format");
					}

					if (splitByformat != null && splitBy_key_derive_column) {
						String parent_column = (String) col.get("parent_col");
						// The year-month and month-day formats are built by concatenating two
						// DATE_PART results. Any other format is passed straight to DATE_PART as
						// the field name. Unlike the ordinary column branch, none of these
						// expressions gets an alias.
						if (splitByformat.equalsIgnoreCase(IWConstants.VERTICA_SPLIT_YEAR_MONTH_FORMAT)) {
							query.append(", CONCAT(DATE_PART('YEAR', \"").append(parent_column).append("\")")
									.append(",DATE_PART('MONTH',\"").append(parent_column).append("\")) ");
						} else if (splitByformat.equalsIgnoreCase(IWConstants.VERTICA_SPLIT_MONTH_DAY_FORMAT)) {
							query.append(", CONCAT(DATE_PART('MONTH', \"").append(parent_column).append("\")")
									.append(",DATE_PART('DAY',\"").append(parent_column).append("\")) ");
						} else {
							query.append(", DATE_PART('").append(splitByformat).append("', \"").append(parent_column)
									.append("\") ");
						}
					} else {
						query.append(",\"").append(originalName).append("\" as \"").append(modifiedName).append("\" ");
					}
				}
			}
		} catch (Exception ex) {
			throw new IWException(ex);
		}
		return query.toString();
	}

	/**
	 * A lookup that throws, a missing document or a non-String value all surface as IWException. A
	 * document without the field returns null.
	 */
	public static String getCDCStartTime(ObjectId tableId) {
		try {
			DBObject tableCollection = store.getObjectById("tables", tableId);
			String startTime = (String) tableCollection.get("last_ingested_cdc_value");
			return startTime;

		} catch (Exception ex) {
			throw new IWException(ex);
		}
	}

	/**
	 * This returns the input unchanged, with no time appended, when it is null, empty or the
	 * offset is zero or negative. Otherwise only the leading yyyy-MM-dd is read, jobOffset days
	 * are subtracted and the time is fixed at end of day. For example, the 10th with offset 3
	 * gives the 7th at 23:59:59, and Calendar rolls back across month and year boundaries.
	 */
	public static String getOffsetComputedTS(String timeStamp, int jobOffset) {
		try {
			if (timeStamp == null || timeStamp.isEmpty() || jobOffset <= 0) {
				return timeStamp;
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

			Date date = sdf.parse(timeStamp.trim());

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(date.getTime());
			cal.add(Calendar.DATE, (jobOffset * (-1)));

			date = new Date(cal.getTime().getTime());
			String offSetTimestamp = sdf.format(date) + " 23:59:59";

			return offSetTimestamp;
		} catch (Exception ex) {
			throw new IWException(ex);
		}
	}

	/**
	 * A cdc_start_date in confObj overrides the given timestamp even when its stored value is
	 * null. A null confObj falls back to timeStamp.
	 */
	public static String getSlidingWindowStartTime(String timeStamp, DBObject confObj) {
		if (confObj != null && confObj.containsField("cdc_start_date"))
			return (String) confObj.get("cdc_start_date");
		return timeStamp;
	}

	/**
	 * Same override rule as the start time, using cdc_end_date.
	 */
	public static String getSlidingWindowEndTime(String timeStamp, DBObject confObj) {
		if (confObj != null && confObj.containsField("cdc_end_date"))
			return (String) confObj.get("cdc_end_date");
		return timeStamp;
	}

	/**
	 * This is true whenever the key exists, even if its value is null, which matches when
	 * getSlidingWindowEndTime overrides.
	 */
	public static boolean isSlidingWindowEndSpecified(DBObject confObj) {
		if (confObj != null && confObj.containsField("cdc_end_date"))
			return true;
		return false;
	}

	/**
	 * Gets original column name based on new name of the column
	 * 
	 * @param tableObj
	 * @param columnName
	 * @return the original column name, or null if no column has that name
	 */

	public static String getOriginalColumnName(DBObject tableObj, String columnName) {
		String originalName = null;
		BasicDBList columnList = (BasicDBList) tableObj.get("source_columns");
		for (Iterator column = columnList.iterator(); column.hasNext();) {
			BasicDBObject col = (BasicDBObject) column.next();
			if (col.isEmpty())
				continue;
			String modifiedName = (String) col.get("name");
			if (modifiedName != null && !modifiedName.isEmpty()) {
				if (modifiedName.equals(columnName)) {
					originalName = (String) col.get("origName");
					break;
				}
			}
		}
		return originalName;
	}

	/**
	 * Unlike the sliding window helpers, confObj must not be null here. Without an override the
	 * name is schema and table joined by an underscore.
	 */
	public static String getCaptureInstanceName(String schema, String tableName, DBObject confObj) {
		if (confObj.containsField("captured_instance_name")) {
			return (String) confObj.get("captured_instance_name");
		}
		return schema + "_" + tableName;
	}

	/**
	 * The job-level MAP_ORACLE_DATE_TO_TIMESTAMP setting, defaulting to false, applies unless
	 * confObj sets map_date_to_timestamp. A present but null override throws when it is unboxed,
	 * and confObj must not be null.
	 */
	public static boolean getOracleMapDateToTimestamp(DBObject confObj) {
		boolean mapDateToTimestamp = IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "MAP_ORACLE_DATE_TO_TIMESTAMP", false);
		if (confObj.containsField("map_date_to_timestamp")) {
			mapDateToTimestamp = (Boolean) confObj.get("map_date_to_timestamp");
		}
		return mapDateToTimestamp;
	}

}
