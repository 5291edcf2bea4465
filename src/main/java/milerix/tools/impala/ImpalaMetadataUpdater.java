/*
 * Chooses between a full invalidation and a refresh of Impala table metadata by the event type
 * given at construction, then turns the per-table flags from ImpalaJDBCHelper into one outcome.
 * Tables whose flag is false are collected and reported in an IWException, so invalidateMetadata
 * either returns true or throws.
 */
package milerix.tools.impala;

import milerix.tools.ExceptionHandling.IWException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImpalaMetadataUpdater {
    private ImpalaJDBCHelper impalaJDBCHelper;
    private String eventType;
    public static final String FULL_LOAD = "fullLoad";
    public static final String INCREMENTAL = "incremental";
    private static final Logger log = LoggerFactory.getLogger(ImpalaMetadataUpdater.class);

    public ImpalaMetadataUpdater(ImpalaJDBCHelper impalaJDBCHelper, String eventType) {
        this.impalaJDBCHelper = impalaJDBCHelper;
        this.eventType = eventType;
    }

    public boolean invalidateMetadata(List<String> tableNames) {
        Map<String, Boolean> invalidateMetadata = new HashMap<>();
        // fullLoad maps to invalidate metadata and incremental to refresh; any other value throws
        // UnsupportedOperationException, and a null eventType makes the switch throw
        // NullPointerException.
        switch (eventType) {
            case FULL_LOAD:
                invalidateMetadata = impalaJDBCHelper.invalidateMetadata(tableNames);
                break;
            case INCREMENTAL:
                invalidateMetadata = impalaJDBCHelper.refreshMetadata(tableNames);
                break;
            default:
                throw new UnsupportedOperationException("Unsupported eventType " + eventType);
        }

        ArrayList<String> failedTables = validateFailures(invalidateMetadata);
        if (CollectionUtils.isNotEmpty(failedTables)) {
            log.warn("Failed to invalidate metadata in Impala for tables: " + failedTables);
            throw new IWException("Could not invalidate metadata in Impala for tables : " + failedTables);
        }
        return true;
    }

    /**
     * Returns the keys whose value is false, in the map's iteration order; an empty map gives an
     * empty list, so invalidateMetadata then returns true.
     */
    private ArrayList<String> validateFailures(Map<String, Boolean> invalidateMetadata) {
        Set<Map.Entry<String, Boolean>> entries = invalidateMetadata.entrySet();
        ArrayList<String> failedTables = new ArrayList<>();
        for (Map.Entry<String, Boolean> invalidationEntry : entries) {
            if (!invalidationEntry.getValue()) {
                failedTables.add(invalidationEntry.getKey());
            }
        }
        return failedTables;
    }
}
