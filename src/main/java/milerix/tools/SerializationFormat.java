/*
 * Lists four serialization formats as enum constants, with no behaviour.
 */
package milerix.tools;

public enum SerializationFormat {
	PARQUET,
	ORC,
	TEXT,
	TEXTFILE;
}
