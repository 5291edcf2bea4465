/*
 * Publishes one notification event to the platform notification service. Host and port come from
 * configuration. The entity id, type, job type, status and the global source id go into an
 * EventEntity, which is joined with the message in a NotificationEvent. That event is sent through
 * a new client carrying the delegation token. NotificationSender builds the messages and calls
 * publishEvent; exceptions thrown here go back to that caller.
 */
package milerix.discovery.notification;

import milerix.tools.config.IWConf;
import milerix.tools.config.IngestionGlobalParams;

import io.milerix.platform.common.core.EntityJobType;
import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.event.EventType;
import io.milerix.platform.notification.common.client.NotificationClient;
import io.milerix.platform.notification.common.client.NotificationClientConfig;
import io.milerix.platform.notification.common.model.EventEntity;
import io.milerix.platform.notification.common.model.EventMessage;
import io.milerix.platform.notification.common.model.JobStatus;
import io.milerix.platform.notification.common.model.NotificationEvent;
import io.milerix.platform.notification.common.model.message.IngestionMetrics;
import io.milerix.platform.notification.common.model.message.Summary;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationUtil {
    private static Logger LOGGER = LoggerFactory.getLogger(NotificationUtil.class);
    
    public static void publishEvent(String jobId, String entityId, EntityType entityType, EntityJobType jobType, JobStatus jobStatus, EventMessage message,String delegationToken) {
        // Retrieve notification details from config store

        String notificationHost = IWConf.getConfig().getString("platform_host", "localhost");
        // Defaults apply when the keys are missing, so an unconfigured run publishes to
        // localhost:3011.
        Integer notificationPort = IWConf.getConfig().getInt("platform_port", Integer.valueOf(3011));
        NotificationClientConfig config = new NotificationClientConfig();
        config.setHostName(notificationHost);
        config.setPort(notificationPort);
        EventEntity eventEntity = new EventEntity();
        eventEntity.setJobStatus(jobStatus);
        eventEntity.setType(entityType);
        eventEntity.setJobType(jobType);
        eventEntity.setId(entityId);
        // The source id comes from global ingestion state, not from the arguments, so the event is
        // tagged with the current source even when entityId names a table or pipeline.
        eventEntity.setSourceId(IngestionGlobalParams.getSourceId());

        NotificationEvent event = new NotificationEvent();
        event.setEventType(EventType.NOTIFICATION);
        event.setCreatedAt(new Date());
        // The job id is recorded as the event's creator.
        event.setCreatedBy(jobId);
        event.setMessage(message);
        event.setEventEntity(eventEntity);
        LOGGER.info("summary object: " + message.getSummary());
        LOGGER.info("message object: "+message);
        // A new client is built on each call, so nothing is shared between events. The token is
        // added before publishEvent is called.
        NotificationClient client = new NotificationClient(config);
        client.addAuthToken(delegationToken);
        String publishResponse = client.publishEvent(event);
        LOGGER.info("Event Published. Response: {}", publishResponse);
    }
    /**
     * Manual check that publishes one successful table crawl event, with a two-entry metrics
     * summary and a null token.
     */
    public static void main(String[] args) {
        System.out.println("sending...");
        EventMessage message = new EventMessage();
        message.setText("test stuck with summary");
        Map<String,Object> map = new HashMap<>();
        map.put("job_completed",new Date(System.currentTimeMillis()));
        map.put("test_comma","helllo");
        Summary summaryObj = new Summary();
        IngestionMetrics metrics = new IngestionMetrics();
        metrics.setSummary(map);
        summaryObj.setMetrics(metrics);
        message.setSummary(summaryObj);
        publishEvent("9090459c9da9dfff175009ce", "a2420f3b3f754becc3cde850", EntityType.table, EntityJobType.source_crawl, JobStatus.SUCCESS, message,null);
        System.out.println("done...");


    }
}
