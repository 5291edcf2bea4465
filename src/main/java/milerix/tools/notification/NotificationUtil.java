/*
 * Publishes job status events to the platform notification service. On each call it reads the host
 * and port from IWConf, builds an EventEntity and a NotificationEvent, and sends them through a
 * new NotificationClient. Failures are logged and never rethrown, so callers cannot tell whether
 * publishing succeeded.
 */
package milerix.tools.notification;

import milerix.tools.config.IWConf;

import io.milerix.platform.common.core.EntityJobType;
import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.event.EventType;
import io.milerix.platform.notification.common.client.NotificationClient;
import io.milerix.platform.notification.common.client.NotificationClientConfig;
import io.milerix.platform.notification.common.model.EventEntity;
import io.milerix.platform.notification.common.model.EventMessage;
import io.milerix.platform.notification.common.model.JobStatus;
import io.milerix.platform.notification.common.model.NotificationEvent;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationUtil {
	
	/**
	 * Shared by every publishEvent call and attached to each client as its auth token; it must be
	 * assigned before publishing for the token to be sent.
	 */
	public static String delegationToken = null;
	private static Logger LOGGER = LoggerFactory.getLogger(NotificationUtil.class);

	public static void publishEvent(String jobId, String entityId, EntityType entityType, EntityJobType entityJobType,
			JobStatus jobStatus, EventMessage message) {
		try {
			// Missing settings fall back to localhost and port 3011.
			String notificationHost = IWConf.getConfig().getString("platform_host", "localhost");
			Integer notificationPort = IWConf.getConfig().getInt("platform_port", 3011);

			NotificationClientConfig config = new NotificationClientConfig();
			config.setHostName(notificationHost);
			config.setPort(notificationPort);

			EventEntity eventEntity = new EventEntity();
			eventEntity.setJobStatus(jobStatus);
			eventEntity.setType(entityType);
			eventEntity.setJobType(entityJobType);
			eventEntity.setId(entityId);

			NotificationEvent event = new NotificationEvent();
			event.setEventType(EventType.NOTIFICATION);
			event.setCreatedAt(new Date());
			// The job id is recorded as the event's creator.
			event.setCreatedBy(jobId);
			event.setMessage(message);
			event.setEventEntity(eventEntity);



			// A new client is built per call, so host, port and token changes take effect on the
			// next publish.
			NotificationClient client = new NotificationClient(config);
			client.addAuthToken(delegationToken);
			String publishResponse = client.publishEvent(event);

			LOGGER.info("Event Published. Response: {}", publishResponse);
		} catch (Exception e) {
			// Every exception, including configuration and network errors, ends here and is only
			// logged.
			LOGGER.error("Failed to publish notification", e);
		}
	}
}
