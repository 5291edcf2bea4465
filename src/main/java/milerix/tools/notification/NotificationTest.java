package milerix.tools.notification;

import milerix.tools.notification.helper.NotificationHelper;

import org.bson.types.ObjectId;

public class NotificationTest {

	public static void main(String[] args) {
		// Builds a system-level crawl-success notification for a fixed entity id and hands it to
		// NotificationHelper.addToMongo.
		Notification crawlNotification = new Notification(EVENT.SYSTEM,
				NOTIFICATION_JOB_TYPE.SOURCE_CRAWL, EVENT_MESSAGE.CRAWL_SUCCESS,
				new ObjectId("5523b59860b29c2ae18a0516"));
		NotificationHelper.addToMongo(crawlNotification);
	}
}
