/*
 * Describes a pipeline notification for the notification store: fetchRelatedEntities wraps the
 * notification's entity id and name into a one-element list tagged as a pipeline, and getDomainId
 * loads the pipeline document by that same id to read its domainId.
 */
package milerix.tools.notification.helper;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.mongodb.store;
import milerix.tools.notification.Notification;

import org.bson.types.ObjectId;

public class AwbPipelineEntityHelper  implements EntityHelper {
    public BasicDBList fetchRelatedEntities(Notification notification){
        DBObject obj=new BasicDBObject();
        BasicDBList relatedEntities=new BasicDBList();
        obj.put("type","pipeline");
        obj.put("id",notification.getEntityId());
        obj.put("entityName",notification.getEntityName());

        relatedEntities.add(obj);

        return relatedEntities;
    }

    public ObjectId getDomainId(Notification notification){
        // The entity id must name a document in the pipelines collection; the domain is read from
        // there, not carried on the notification.
        DBObject pipelineObj=store.getObjectById("pipelines",notification.getEntityId());
        return (ObjectId)pipelineObj.get("domainId");
    }
}
