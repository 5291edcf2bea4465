package io.milerix.platform.common.event;

/**
 * Kinds of event the platform's notification service accepts.
 */
public enum EventType {
    NOTIFICATION
}
