package io.milerix.platform.common.core;

/**
 * Platform entity kinds; names match the entityType strings stored in the metadata.
 */
public enum EntityType {
    source, table, table_group, pipeline, cube, workflow
}
