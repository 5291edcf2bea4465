/*
 * Contract that each notification kind implements to supply its related-entity list and its domain
 * id.
 */
package milerix.tools.notification.helper;

import com.mongodb.BasicDBList;

import milerix.tools.notification.Notification;

import org.bson.types.ObjectId;

public interface EntityHelper {

    BasicDBList fetchRelatedEntities(Notification notification);

    ObjectId getDomainId(Notification notification);

}
