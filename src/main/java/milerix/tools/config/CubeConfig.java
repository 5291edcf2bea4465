/*
 * Reads per-cube settings from the "entity_configs" collection. The query builders layer filters
 * for entity id, entity type "cube", the active flag and, optionally, one key. The getters run
 * that query through a new store and return the string value, or convert it to a number or
 * boolean. When the value is null or empty, the typed getters return the caller's default instead.
 */
package milerix.tools.config;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import milerix.tools.mongodb.store;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.bson.types.ObjectId;

public class CubeConfig {

	public static DBObject getQueryForEntityConfig(String cubeId, String entityType) {
		BasicDBObject query = new BasicDBObject();
		// cubeId must be a 24-character hex ObjectId string, otherwise the ObjectId constructor
		// throws before any query runs.
		query.put("entityId", new ObjectId(cubeId));
		query.put("entityType", entityType);
		query.put("isActive", true);
		return query;
	}

	public static DBObject getQueryForCubeEntityConfig(String cubeId, String configKey) {
		DBObject baseQuery = getQueryForEntityConfig(cubeId, "cube");
		baseQuery.put("key", configKey);
		return baseQuery;
	}

	public static DBObject getQueryForAllCubeEntityConfig(String cubeId) {
		return getQueryForEntityConfig(cubeId, "cube");
	}

	/**
	 * Returns null when no document matches.
	 */
	public static String getCubeConfig(String cubeId, String key) {
		String value = null;
		@SuppressWarnings("deprecation")
		store metadatastore = new store("");
		DBObject query = getQueryForCubeEntityConfig(cubeId, key);
		DBCursor dbc = metadatastore.find("entity_configs", query);
		if (dbc != null) {

			// If several active documents share the key, the loop keeps overwriting, so the last
			// one the cursor yields wins. The cast throws ClassCastException if a value is stored
			// as a non-string type.
			for (DBObject dbObject : dbc) {
				value = (String) dbObject.get("value");
			}
		}
		return value;
	}

	public static Map<String, String> getAllCubeConfig(String cubeId) {
		Map<String, String> config = new HashMap<String, String>();
		@SuppressWarnings("deprecation")
		store metadatastore = new store("");
		DBObject query = getQueryForAllCubeEntityConfig(cubeId);
		DBCursor dbc = metadatastore.find("entity_configs", query);
		if (dbc != null) {

			for (DBObject dbObject : dbc) {
				// Duplicate keys collapse to the value seen last in cursor order.
				config.put((String) dbObject.get("key"), (String) dbObject.get("value"));
			}
		}
		return config;
	}

	public static String getString(String cubeId, String key, String def) {
		String confValue = getCubeConfig(cubeId, key);
		// StringUtils.isEmpty treats null and "" alike, so a stored "" also returns def.
		if (!StringUtils.isEmpty(confValue)) {
			return confValue;
		}
		return def;
	}

	public static Integer getInt(String cubeId, String key, Integer def) {
		String confValue = getCubeConfig(cubeId, key);
		if (!StringUtils.isEmpty(confValue)) {
			// A non-numeric stored value such as "12a" throws NumberFormatException rather than
			// returning def.
			return Integer.valueOf(confValue);
		}
		return def;
	}

	public static Long getLong(String cubeId, String key, Long def) {
		String confValue = getCubeConfig(cubeId, key);
		if (!StringUtils.isEmpty(confValue)) {
			return Long.valueOf(confValue);
		}
		return def;
	}

	public static Double getDouble(String cubeId, String key, Double def) {

		String confValue = getCubeConfig(cubeId, key);
		if (!StringUtils.isEmpty(confValue)) {
			return Double.valueOf(confValue);
		}
		return def;

	}

	public static Boolean getBoolean(String cubeId, String key, Boolean def) {
		String confValue = getCubeConfig(cubeId, key);
		if (!StringUtils.isEmpty(confValue)) {
			// Boolean.valueOf yields true only for "true" in any letter case, so a stored "yes"
			// returns false, not def.
			return Boolean.valueOf(confValue);
		}
		return def;
	}

}
