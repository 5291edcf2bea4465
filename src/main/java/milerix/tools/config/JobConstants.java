/*
 * Holds shared names for a job type, a connection key and a metrics collection.
 */
package milerix.tools.config;

public class JobConstants {
	public static final String reconciliationJob = "source_reconcile";

	public static final String connection = "connection";

	public static String reconciliationCollection = "metrics_table_reconciliation";
}
