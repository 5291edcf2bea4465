/*
 * Immutable notification record holding the event, message kind, job type, entity id and entity
 * name. Every constructor funnels into doNotification, which stores the values and picks an
 * EntityHelper from the job type. That helper is exposed through getEntityHelper for whatever
 * processes the notification.
 */
package milerix.tools.notification;

import milerix.tools.notification.helper.AwbPipelineEntityHelper;
import milerix.tools.notification.helper.CrawlEntityHelper;
import milerix.tools.notification.helper.CubeDelEntityHelper;
import milerix.tools.notification.helper.CubeEntityHelper;
import milerix.tools.notification.helper.DataWareDelEntityHelper;
import milerix.tools.notification.helper.DataWareEntityHelper;
import milerix.tools.notification.helper.EntityHelper;

import org.bson.types.ObjectId;

public class Notification {

	private EVENT event;
	private EVENT_MESSAGE messageType;
	private ObjectId entityId;
	private NOTIFICATION_JOB_TYPE jobType;
	private String entityName;
	private EntityHelper entityHelper = null;

	/**
	 * new ObjectId(String) requires a valid 24-character hex id and throws
	 * IllegalArgumentException otherwise.
	 */
	public Notification(EVENT event, NOTIFICATION_JOB_TYPE jobType, EVENT_MESSAGE mssg, String entityId) {
		doNotification(event, jobType, mssg, new ObjectId(entityId), "");
	}

	public Notification(EVENT event, NOTIFICATION_JOB_TYPE jobType, EVENT_MESSAGE mssg, ObjectId entityId) {
		// Constructors without a name store an empty entity name rather than null.
		doNotification(event, jobType, mssg, entityId, "");
	}

	public Notification(EVENT event, NOTIFICATION_JOB_TYPE jobType, EVENT_MESSAGE mssg, ObjectId entityId,
			String entityName) {
		doNotification(event, jobType, mssg, entityId, entityName);
	}

	private void doNotification(EVENT event, NOTIFICATION_JOB_TYPE jobType, EVENT_MESSAGE mssg, ObjectId entityId,
			String entityName) {
		this.event = event;
		this.jobType = jobType;
		this.messageType = mssg;
		this.entityId = entityId;
		this.entityName = entityName;

		// jobType must be non-null, because switching on a null enum throws NullPointerException.
		// DOMAIN_DELETE falls to default and leaves entityHelper null.
		switch (this.jobType) {

		// The source crawl, delete and export jobs share CrawlEntityHelper, and the three pipeline
		// jobs share AwbPipelineEntityHelper.
		case SOURCE_CRAWL:
		case SOURCE_DELETE:
		case SOURCE_EXPORT_DATA:
			entityHelper = new CrawlEntityHelper();
			break;
		case AWB_PIPELINE_BUILD:
		case AWB_PIPELINE_DELETE:
		case PIPELINE_EXPORT_DATA:
			entityHelper = new AwbPipelineEntityHelper();
			break;
		case CUBE_BUILD:
			entityHelper = new CubeEntityHelper();
			break;
		case CUBE_DELETE:
			entityHelper = new CubeDelEntityHelper();
			break;
		case DATAMODEL_BUILD:
			entityHelper = new DataWareEntityHelper();
			break;
		case DATAMODEL_DELETE:
			entityHelper = new DataWareDelEntityHelper();
			break;
		default:
			break;
		}

	}

	public EVENT getEvent() {
		return event;
	}

	public EVENT_MESSAGE getMessageType() {
		return messageType;
	}

	public ObjectId getEntityId() {
		return entityId;
	}

	public String getEntityName() {
		return entityName;
	}

	public NOTIFICATION_JOB_TYPE getJobType() {
		return jobType;
	}

	public EntityHelper getEntityHelper() {
		return entityHelper;
	}

}
