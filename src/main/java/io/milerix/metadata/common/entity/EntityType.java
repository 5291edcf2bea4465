/*
 * Kinds of entity a BigQuery export job can come from.
 */
package io.milerix.metadata.common.entity;

public enum EntityType {
    SOURCE, PIPELINE
}
