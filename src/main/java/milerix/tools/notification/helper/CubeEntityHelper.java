/*
 * Describes a cube notification: the related entity is a one-element list with type cube and the
 * notification's entity id and name, and the domain id is read from the cube's document in the
 * cubes collection, found by that entity id.
 */
package milerix.tools.notification.helper;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.mongodb.store;
import milerix.tools.notification.Notification;

import org.bson.types.ObjectId;

public class CubeEntityHelper implements EntityHelper{

    public BasicDBList fetchRelatedEntities(Notification notification){
        DBObject obj=new BasicDBObject();

        BasicDBList relatedEntities=new BasicDBList();


        obj.put("type","cube");
        obj.put("id",notification.getEntityId());
        obj.put("entityName",notification.getEntityName());

        relatedEntities.add(obj);
        return relatedEntities;
    }

    public ObjectId getDomainId(Notification notification){
        // Requires the entity id to be a cube id, unlike the deletion helper, where it holds the
        // domain id.
        DBObject cubeObj= store.getObjectById("cubes",notification.getEntityId());
        return (ObjectId)cubeObj.get("domainId");
    }
}
