/*
 * Deletes or duplicates the documents of one entity in the MongoDB sampleData collection, matching
 * them by their entityId field.
 */
package milerix.tools;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.WriteResult;

import milerix.tools.config.MongoDBUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SampleDataUtil {
	
	private static final Logger LOGGER				= LoggerFactory.getLogger(SampleDataUtil.class.getName());

	public void removeSampleData(String entityId) {
		LOGGER.info("entityId: "+entityId);
		
		String collectionName = "sampleData";
		
		DBCollection collection = MongoDBUtil.instance().getCollection(collectionName);

		BasicDBObject query = new BasicDBObject();
		query.append("entityId", entityId);

		// Removes every document whose entityId matches; getN reports how many, zero when none
		// matched.
		WriteResult res=collection.remove(query);
		LOGGER.info("Removed: "+res.getN() +" documents");
	}

	/**
	 * Inserts a copy of every sampleData document of fromEntityId, under toEntityId.
	 */
	public void copySampleData(String fromEntityId, String toEntityId) {
		LOGGER.info("Copying sample data from entityId: " + fromEntityId + " to " + toEntityId);
		DBCollection collection = MongoDBUtil.instance().getCollection("sampleData");
		List<DBObject> copies = new ArrayList<>();
		for (DBObject doc : collection.find(new BasicDBObject("entityId", fromEntityId))) {
			// Dropping _id lets each copy get a new id on insert instead of clashing with the
			// original.
			doc.removeField("_id");
			doc.put("entityId", toEntityId);
			copies.add(doc);
		}
		// All copies are held in memory first; no insert is issued when the source entity has
		// none.
		if (!copies.isEmpty())
			collection.insert(copies);
		LOGGER.info("Copied: " + copies.size() + " documents");
	}
}
