/*
 * Host name and port of the notification service the client posts to.
 */
package io.milerix.platform.notification.common.client;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NotificationClientConfig {
    private String hostName;
    private Integer port;
}
