package milerix.tools.mrcommons;

/**
 * IMPORTANT NOTE Once this class is released, it should not be changed, Any
 * behaviour change or output change should add a new Processor class
 */
public class CDCCatOnePathProcessor implements IWPathProcessor {
	@Override
	public String getPath(String[] primaryPartitions, String secondaryPartition, Object statusFlag,
			boolean encodePrimaryPartition) {
		String primaryPartition = IWHelper.getPrimaryPartitionPath(primaryPartitions, encodePrimaryPartition);
		// Only the exact string "I" goes under "inserts". Any other flag, including null, goes to
		// the plain "part" path.
		if ("I".equals(statusFlag)) {
			return primaryPartition + "/" + secondaryPartition + "/inserts/part";
		}
		return primaryPartition + "/" + secondaryPartition + "/part";
	}

	@Override
	public String getPath(String secondaryPartition, Object statusFlag) {
		// Same rule without primary partitions. For example, "s1" with flag "I" gives
		// "s1/inserts/part", and otherwise "s1/part".
		if ("I".equals(statusFlag)) {
			return secondaryPartition + "/inserts/part";
		}
		return secondaryPartition + "/part";
	}
}
