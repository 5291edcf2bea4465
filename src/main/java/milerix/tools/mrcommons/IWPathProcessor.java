/*
 * Builds output path strings from partition values or from a named output.
 */
package milerix.tools.mrcommons;

public interface IWPathProcessor {
    String getPath(String[] primaryPartition, String naturalKeyPartition, Object bagAttributes, boolean encodePrimaryPartition);
    String getPath(String namedOutput, Object bagAttributes);
}
