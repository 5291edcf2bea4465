/*
 * Describes a data model deletion notification: one related entity of type datamodel with only the
 * entity name, and the domain id returned directly from the notification without a store lookup.
 */
package milerix.tools.notification.helper;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.notification.Notification;

import org.bson.types.ObjectId;

public class DataWareDelEntityHelper implements EntityHelper {

    public BasicDBList fetchRelatedEntities(Notification notification){
        DBObject obj=new BasicDBObject();

        BasicDBList relatedEntities=new BasicDBList();


        obj.put("type","datamodel");
        // The entity id is left out since it holds the domain id here.
        obj.put("entityName",notification.getEntityName());

        relatedEntities.add(obj);
        return relatedEntities;
    }

    //Note: the notification carries the domainId as its entity id
    public ObjectId getDomainId(Notification notification){
        return notification.getEntityId();
    }
}
