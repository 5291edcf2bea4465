package milerix.Babel.Driver;

import milerix.tools.config.IWConstants;

public class DriverFactory {
	/**
	 * Any other job type returns null, so callers must check. A null jobType throws
	 * NullPointerException at equals.
	 */
	public static TransformDriver buildDriver(IWConstants.TRANSFORM_JOB_TYPE jobType, String jobId) {
		// If Transformation driver for local is required (on sampled data)
		if (jobType.equals(IWConstants.TRANSFORM_JOB_TYPE.TRANSFORM_DW_LOCAL)) {
			return new DataModelSampleDriver(jobId);

			// If Transformation driver for MR is required (on table data of a
			// data model)
		} else if (jobType.equals(IWConstants.TRANSFORM_JOB_TYPE.TRANSFORM_DW_MR)) {
			return new DataModelMRDriver(jobId);

			// If Transformation driver for StarSchema is required
		} else if (jobType.equals(IWConstants.TRANSFORM_JOB_TYPE.TRANSFORM_SS)) {
			return new StarSchemaDriver(jobId);
		}
		return null;
	}
}
