package milerix.tools.mrcommons;

/**
 * IMPORTANT NOTE Once this class is released, it should not be changed, Any
 * behaviour change or output change should add a new Processor class
 */
public class FullLoadPathProcessor implements IWPathProcessor {
	@Override
	public String getPath(String[] primaryPartitions, String secondaryPartition, Object statusFlag,
			boolean encodePrimaryPartition) {
		// The status flag is ignored, and every record goes under "current".
		String primaryPartition = IWHelper.getPrimaryPartitionPath(primaryPartitions, encodePrimaryPartition);
		return primaryPartition + "/" + secondaryPartition + "/current/part";
	}

	@Override
	public String getPath(String secondaryPartition, Object statusFlag) {
		// For example, "s1" gives "s1/current/part", whatever the flag.
		return secondaryPartition + "/current/part";
	}
}
