/*
 * Describes a cube deletion notification without touching the store: the related entity has only
 * the type cube and the entity name, and the domain comes straight from the notification.
 */
package milerix.tools.notification.helper;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.notification.Notification;

import org.bson.types.ObjectId;

public class CubeDelEntityHelper implements EntityHelper{

    public BasicDBList fetchRelatedEntities(Notification notification){
        DBObject obj=new BasicDBObject();

        BasicDBList relatedEntities=new BasicDBList();


        // No id is put here because the entity id holds the domain, not the deleted cube.
        obj.put("type","cube");
        obj.put("entityName",notification.getEntityName());

        relatedEntities.add(obj);
        return relatedEntities;
    }

    //Note: the notification carries the domainId as its entity id
    public ObjectId getDomainId(Notification notification){
        return notification.getEntityId();
    }
}
