/*
 * Returns every record unchanged, ignores the configuration, and needs no setup because initialize
 * does nothing.
 */
package milerix.tools.mrcommons;

import org.apache.hadoop.conf.Configuration;

public class IWFullLoadRecordProcessor extends IWRecordProcessor<Object, Object> {

	@Override
	public void initialize(Object schema) {

	}

	@Override
	public Object processRecord(Object row, Configuration conf) {
		return row;
	}

}
