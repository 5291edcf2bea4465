/*
 * Resolves an ingestion setting from a job document in layers. It checks the table's
 * entity_configs list first, then the source-level entity_configs under "params", then the global
 * IWConf configuration, and finally the caller's default. Typed getters turn the default into a
 * string, resolve it, then parse the result back, and the array getters split it on commas. When
 * the USE_STATIC_CONF system property is "true", the global lookup is skipped and the default is
 * returned directly.
 */
package milerix.tools.config;

import com.mongodb.BasicDBList;
import com.mongodb.DBObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IngestionConfig {

	private static final Logger LOGGER = LoggerFactory.getLogger(IngestionConfig.class);

	public static String getStringFromTable(DBObject jobObject, String tableId, String key, String defaultVal) {
		return extractValueFromJobObject(jobObject, tableId, key, defaultVal);
	}

	public static Integer getIntFromTable(DBObject jobObject, String tableId, String key, Integer defaultVal) {
		// String.valueOf turns a null default into the text "null". If nothing is configured, that
		// text reaches Integer.valueOf and throws NumberFormatException.
		String value = String.valueOf(defaultVal);
		value = extractValueFromJobObject(jobObject, tableId, key, value);
		return Integer.valueOf(value);
	}

	public static Long getLongFromTable(DBObject jobObject, String tableId, String key, Long defaultVal) {
		String value = String.valueOf(defaultVal);
		value = extractValueFromJobObject(jobObject, tableId, key, value);
		return Long.valueOf(value);
	}

	public static Double getDoubleFromTable(DBObject jobObject, String tableId, String key, Double defaultVal) {

		String value = String.valueOf(defaultVal);
		value = extractValueFromJobObject(jobObject, tableId, key, value);
		return Double.valueOf(value);

	}

	public static Boolean getBooleanFromTable(DBObject jobObject, String tableId, String key, Boolean defaultVal) {
		String value = String.valueOf(defaultVal);
		value = extractValueFromJobObject(jobObject, tableId, key, value);
		// Only "true" in any letter case parses as true; "1" or "yes" give false.
		return Boolean.valueOf(value);
	}

	public static String[] getStringArrayFromSource(DBObject jobObject, String key, String[] defaultVal) {
		String tempVal = extractValueFromJobObject(jobObject, key, null);
		if (tempVal == null) {
			return defaultVal;
		}
		// The split does not trim, so "a, b" gives "a" and " b", and an empty configured value
		// gives one empty element. A null result from lookup returns defaultVal as is.
		return tempVal.split(",");
	}

	public static String[] getStringArrayFromTable(DBObject jobObject, String tableId, String key, String[] defaultVal) {
		String tempVal = extractValueFromJobObject(jobObject, tableId, key, null);
		if (tempVal == null) {
			return defaultVal;
		}
		return tempVal.split(",");
	}

	public static String getStringFromSource(DBObject jobObject, String key, String defaultVal) {
		return extractValueFromJobObject(jobObject, key, defaultVal);
	}

	/**
	 * Reads the same source-level params as getStringFromSource; no separate pipeline section is
	 * consulted.
	 */
	public static String getStringFromPipeline(DBObject jobObject, String key, String defaultVal) {
		return extractValueFromJobObject(jobObject, key, defaultVal);
	}

	public static Integer getIntFromSource(DBObject jobObject, String key, Integer defaultVal) {
		String value = String.valueOf(defaultVal);
		value = extractValueFromJobObject(jobObject, key, value);
		return Integer.valueOf(value);
	}

	public static Long getLongFromSource(DBObject jobObject, String key, Long defaultVal) {
		String value = String.valueOf(defaultVal);
		value = extractValueFromJobObject(jobObject, key, value);
		return Long.valueOf(value);
	}

	public static Double getDoubleFromSource(DBObject jobObject, String key, Double defaultVal) {

		String value = String.valueOf(defaultVal);
		value = extractValueFromJobObject(jobObject, key, value);
		return Double.valueOf(value);

	}

	public static Boolean getBooleanFromSource(DBObject jobObject, String key, Boolean defaultVal) {
		String value = String.valueOf(defaultVal);
		value = extractValueFromJobObject(jobObject, key, value);
		return Boolean.valueOf(value);
	}

	private static String extractValueFromJobObject(DBObject jobObject, String tableId, String key,
			String defaultVal) {

		// The property is read on every call, so changing it affects later lookups. An absent
		// property or any value other than "true" (ignoring case) counts as false.
		boolean useStaticConf = Boolean.parseBoolean(System.getProperty("USE_STATIC_CONF"));

		Validate.notNull(jobObject, "Job object cannot be null");

		DBObject sourceObject = (DBObject) jobObject.get("params");

		DBObject tableObject = extractTableObjectFromJob(sourceObject, tableId);

		// A tableId with no matching entry in params.tables fails here with NullPointerException
		// from Validate.
		Validate.notNull(tableObject);

		String value = extractConfigFromEntityConfig(tableObject, key);

		// Table-level values override source-level ones. For example, a table with key=5 and a
		// source with key=3 yields "5".
		if (value == null) {
			value = extractConfigFromEntityConfig(sourceObject, key);
		}

		if (value == null) {
			if(useStaticConf){
				return defaultVal;
			}	
			// Reached only when neither the table nor the source sets the key; the caller's
			// default is passed along to the global lookup.
			value = IWConf.getConfig().getString(key, defaultVal);
		}

		return value;
	}

	private static String extractValueFromJobObject(DBObject jobObject, String key, String defaultVal) {

		boolean useStaticConf = Boolean.parseBoolean(System.getProperty("USE_STATIC_CONF"));

		Validate.notNull(jobObject, "Job object cannot be null");

		DBObject sourceObject = (DBObject) jobObject.get("params");

		// This two-level variant requires "params" to be present, or Validate throws
		// NullPointerException.
		Validate.notNull(sourceObject);

		String value = extractConfigFromEntityConfig(sourceObject, key);

		if (value == null) {
			if(useStaticConf){
				return defaultVal;
			}	
			value = IWConf.getConfig().getString(key, defaultVal);
		}

		return value;
	}

	private static DBObject extractTableObjectFromJob(DBObject paramObject, String tableId) {
		// Throws IllegalArgumentException when "tables" is missing or empty. Entries are matched
		// by the string form of their "_id" ObjectId, and the first match is returned.
		BasicDBList tableList = (BasicDBList) paramObject.get("tables");
		Validate.isTrue(tableList != null && !tableList.isEmpty(), "Table list is null or empty");

		for (Object tableEntry : tableList) {
			DBObject tableObject = (DBObject) tableEntry;
			ObjectId currentTableId = (ObjectId) tableObject.get("_id");
			if (StringUtils.equals(tableId, currentTableId.toString())) {
				return tableObject;
			}
		}
		return null;
	}

	private static String extractConfigFromEntityConfig(DBObject dbObject, String key) {
		String value = null;
		BasicDBList entityConfigList = (BasicDBList) dbObject.get("entity_configs");
		if (entityConfigList != null && !entityConfigList.isEmpty()) {
			for (Object config : entityConfigList) {
				DBObject entityConfObj = (DBObject) config;
				// StringUtils.equals is null-safe, so an entry with no "key" field matches only a
				// null key. The loop stops at the first match, so later duplicates are ignored.
				if (StringUtils.equals((String) entityConfObj.get("key"), key)) {
					value = (String) entityConfObj.get("value");
					break;
				}
			}

		}
		return value;
	}
}
