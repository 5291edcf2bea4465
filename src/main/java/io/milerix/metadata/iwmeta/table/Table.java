/*
 * Table type that declares no fields or methods of its own.
 */
package io.milerix.metadata.iwmeta.table;

public class Table {
}
