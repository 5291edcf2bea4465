/*
 * Describes a crawl notification as one related entity of type source, built from the
 * notification's entity id and name; no stored document is read.
 */
package milerix.tools.notification.helper;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.notification.Notification;

import org.bson.types.ObjectId;

public class CrawlEntityHelper implements EntityHelper{
    @Override
    public BasicDBList fetchRelatedEntities(Notification notification) {
        DBObject obj=new BasicDBObject();

        BasicDBList relatedEntities=new BasicDBList();

        obj.put("type","source");
        obj.put("id",notification.getEntityId());
        obj.put("entityName",notification.getEntityName());

        relatedEntities.add(obj);
        return relatedEntities;
    }

    @Override
    public ObjectId getDomainId(Notification noification) {
        // Returns a newly generated ObjectId on each call rather than one read from a stored
        // document.
        return new ObjectId();
    }
}
