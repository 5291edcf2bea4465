/*
 * Declares an empty class with no fields or methods.
 */
package milerix.discovery.incremental;

public class SqlServerLogBasedReducer {}
