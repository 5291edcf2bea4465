/*
 * Does the same lookup chain as the per-source settings, but with entityType "table" and keyed by
 * table id. The typed getters go through getTableConfig, which queries entity_configs with the
 * filter from getQueryForTableEntityConfig and returns the raw string or null.
 */
package milerix.tools.config;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import milerix.tools.mongodb.store;

import org.apache.commons.lang3.StringUtils;
import org.bson.types.ObjectId;

public class TableConfig {

	public static DBObject getQueryForEntityConfig(String tableId, String entityType) {
		BasicDBObject query = new BasicDBObject();
		query.put("entityId", new ObjectId(tableId));
		query.put("entityType", entityType);
		query.put("isActive", true);
		return query;
	}

	/**
	 * The returned filter needs entityId, entityType "table", isActive true and key to match
	 * together.
	 */
	public static DBObject getQueryForTableEntityConfig(String tableId, String configKey) {
		DBObject baseQuery = getQueryForEntityConfig(tableId, "table");
		baseQuery.put("key", configKey);
		return baseQuery;
	}

	/**
	 * Iterates the whole cursor rather than stopping at the first hit, so with duplicate active
	 * documents the value of the last one returned is used.
	 */
	public static String getTableConfig(String tableId, String key) {
		String value = null;
		store metadatastore = new store("");
		DBObject query = getQueryForTableEntityConfig(tableId, key);
		DBCursor dbc = metadatastore.find("entity_configs", query);
		if(dbc != null) {
			for (DBObject dbObject : dbc) {
				value = (String) dbObject.get("value");
			}
		}
		return value;
	}

	public static String getString(String tableId, String key, String def) {
		String confValue = TableConfig.getTableConfig(tableId, key);
		if(!StringUtils.isEmpty(confValue))
			return confValue;
		return def;
	}

	public static Integer getInt(String tableId, String key, Integer def) {
		String confValue = TableConfig.getTableConfig(tableId, key);
		if(!StringUtils.isEmpty(confValue))
			return Integer.valueOf(confValue);
		return def;
	}

	public static Long getLong(String tableId, String key, Long def) {
		String confValue = TableConfig.getTableConfig(tableId, key);
		if(!StringUtils.isEmpty(confValue))
			return Long.valueOf(confValue);
		return def;
	}

	public static Double getDouble(String tableId, String key, Double def) {
		String confValue = TableConfig.getTableConfig(tableId, key);
		if(!StringUtils.isEmpty(confValue))
			return Double.valueOf(confValue);
		return def;
	}

	public static Boolean getBoolean(String tableId, String key, Boolean def) {
		String confValue = TableConfig.getTableConfig(tableId, key);
		// Any non-empty text other than "true" in any letter case gives false, not def; for
		// example "yes" and "1" both return false.
		if(!StringUtils.isEmpty(confValue))
			return Boolean.valueOf(confValue);
		return def;
	}
}
