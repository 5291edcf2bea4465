/*
 * Source type that declares no fields or methods of its own.
 */
package io.milerix.metadata.iwmeta.source;

public class Source {
}
