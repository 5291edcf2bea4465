/*
 * Spark launcher listener with empty state and info callbacks, so handle changes are ignored.
 */
package milerix.tools.QueryServiceUtility.query.service.stream;

import org.apache.spark.launcher.SparkAppHandle;

public class SparkAppListner implements SparkAppHandle.Listener {
	@Override
	public void stateChanged(SparkAppHandle handle) {
	}

	@Override
	public void infoChanged(SparkAppHandle handle) {
	}
}
