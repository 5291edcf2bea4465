/*
 * Describes a data model notification: one related entity of type datamodel carrying the entity
 * id, and a domain id read from the matching document in the datamodels collection.
 */
package milerix.tools.notification.helper;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.mongodb.store;
import milerix.tools.notification.Notification;

import org.bson.types.ObjectId;

public class DataWareEntityHelper implements EntityHelper {

    public BasicDBList fetchRelatedEntities(Notification notification){
        DBObject obj=new BasicDBObject();

        BasicDBList relatedEntities=new BasicDBList();


        obj.put("type","datamodel");
        // Unlike the other helpers, no entityName field is added to this entry.
        obj.put("id",notification.getEntityId());

        relatedEntities.add(obj);
        return relatedEntities;
    }

    public ObjectId getDomainId(Notification notification){
        DBObject datamodelObj= store.getObjectById("datamodels",notification.getEntityId());
        return (ObjectId)datamodelObj.get("domainId");
    }
}
