package milerix.tools.config;

/**
 * Values the query service and the query driver share in the "queries" collection.
 */
public class QueryDriverConstants {

    /**
     * The stored "status" of a query; names are written with toString() and read back with valueOf.
     */
    public enum QueryDataStatus {
        pending, running, completed, failed, canceled
    }
}
