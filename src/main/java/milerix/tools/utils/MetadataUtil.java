package milerix.tools.utils;

import com.mongodb.DBObject;

import milerix.tools.mongodb.store;

import org.bson.types.ObjectId;

public class MetadataUtil {

    /**
     * Looks up a document in "sources" by its id.
     */
    public static DBObject getSourceObjFromSourceID(ObjectId entityId) {
        DBObject dbObj = store.getObjectById("sources", entityId);
        return dbObj;
    }

    /**
     * Looks up a document in "tables" by its id.
     */
    public static DBObject getTableObjFromTableID(ObjectId tableId) {

        DBObject dbObj = store.getObjectById("tables", tableId);
        return dbObj;
    }
}
