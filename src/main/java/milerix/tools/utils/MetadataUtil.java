/*
 * Thin lookups that fetch a source or table record by ObjectId from the metadata store's "sources"
 * and "tables" collections.
 */
package milerix.tools.utils;

import com.mongodb.DBObject;

import milerix.tools.mongodb.store;

import org.bson.types.ObjectId;

public class MetadataUtil {

    public static DBObject getSourceObjFromSourceID(ObjectId entityId) {
        return store.getObjectById("sources", entityId);
    }

    public static DBObject getTableObjFromTableID(ObjectId tableId) {

        return store.getObjectById("tables", tableId);
    }
}
