/*
 * Builds a notification document and inserts it into the notifications collection. The document
 * holds the event and message type values, the related entities supplied by the notification's own
 * EntityHelper, and the creation time.
 */
package milerix.tools.notification.helper;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.mongodb.store;
import milerix.tools.notification.Notification;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class NotificationHelper {

    public static final String TYPE="type";
    public static final String DOMAIN_ID="domainId";
    public static final String MESSAGE_TYPE="messageType";
    public static final String RELATED_ENTITIES="relatedEntities";
    public static final String CREATED_AT="createdAt";

    public static void addToMongo(Notification notification){
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdfDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date now = new Date();

        store mongoStore=new store("");

        DBObject obj=new BasicDBObject();

        obj.put(TYPE,notification.getEvent().val());

        obj.put(MESSAGE_TYPE,notification.getMessageType().val());
        // Delegates to the helper attached to the notification, so the shape of each entry depends
        // on the notification kind.
        obj.put(RELATED_ENTITIES,notification.getEntityHelper().fetchRelatedEntities(notification));

        // Stored as a Date captured once at the start of the call.
        obj.put(CREATED_AT,now);

        mongoStore.insert("notifications",obj);
    }
}
