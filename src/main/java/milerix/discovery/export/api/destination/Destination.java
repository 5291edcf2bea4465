/*
 * Contract ExportWorkerThread calls: export when isCDC is false, else exportIncremental.
 */
package milerix.discovery.export.api.destination;

public interface Destination {
    boolean export();
    boolean exportIncremental();
    String getEntityId();
}
