/*
 * Reads per-source settings from the entity_configs collection and turns them into typed values
 * with caller-supplied defaults. Each typed getter calls getSourceConfig, which builds its filter
 * with getQueryForSourceEntityConfig on top of getQueryForEntityConfig and returns the raw string.
 */
package milerix.tools.config;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import milerix.tools.mongodb.store;

import org.apache.commons.lang3.StringUtils;
import org.bson.types.ObjectId;

public class SourceConfig {

	/**
	 * Matches only active config documents for one entity. The sourceId must be a 24-character hex
	 * string, or the ObjectId constructor throws IllegalArgumentException.
	 */
	public static DBObject getQueryForEntityConfig(String sourceId, String entityType) {
		BasicDBObject query = new BasicDBObject();
		query.put("entityId", new ObjectId(sourceId));
		query.put("entityType", entityType);
		query.put("isActive", true);
		return query;
	}

	public static DBObject getQueryForSourceEntityConfig(String sourceId, String configKey) {
		DBObject baseQuery = getQueryForEntityConfig(sourceId, "source");
		baseQuery.put("key", configKey);
		return baseQuery;
	}

	/**
	 * Returns null when no document matches or the cursor is null. When several documents match,
	 * each one overwrites value, so the last one iterated wins; the stored value must be a string
	 * or the cast throws.
	 */
	public static String getSourceConfig(String sourceId, String key) {
		String value = null;
		store metadatastore = new store("");
		DBObject query = getQueryForSourceEntityConfig(sourceId, key);
		DBCursor dbc = metadatastore.find("entity_configs", query);
		if(dbc!=null){
			for (DBObject dbObject : dbc) {
				value = (String) dbObject.get("value");
			}
		}
		return value;
	}

	public static String getString(String sourceId, String key, String def){
		String confValue = SourceConfig.getSourceConfig(sourceId, key);
		if(!StringUtils.isEmpty(confValue))
			return confValue;
		return def;
	}

	public static Integer getInt(String sourceId, String key, Integer def){
		String confValue = SourceConfig.getSourceConfig(sourceId, key);
		// Both null and "" fall back to def, while other text that is not a whole number, such as
		// "12a", throws NumberFormatException.
		if(!StringUtils.isEmpty(confValue))
			return Integer.valueOf(confValue);
		return def;
	}

	public static Long getLong(String sourceId, String key, Long def){
		String confValue = SourceConfig.getSourceConfig(sourceId, key);
		if(!StringUtils.isEmpty(confValue))
			return Long.valueOf(confValue);
		return def;
	}

	public static Double getDouble(String sourceId, String key, Double def){
		String confValue = SourceConfig.getSourceConfig(sourceId, key);
		if(!StringUtils.isEmpty(confValue))
			return Double.valueOf(confValue);
		return def;
	}

	public static Boolean getBoolean(String sourceId, String key, Boolean def){
		String confValue = SourceConfig.getSourceConfig(sourceId, key);
		if(!StringUtils.isEmpty(confValue))
			return Boolean.valueOf(confValue);
		return def;
	}
}
