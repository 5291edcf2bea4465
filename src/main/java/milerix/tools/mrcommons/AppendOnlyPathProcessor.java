package milerix.tools.mrcommons;

/**
 * IMPORTANT NOTE Once this class is released, it should not be changed, Any
 * behaviour change or output change should add a new Processor class
 */
public class AppendOnlyPathProcessor implements IWPathProcessor {
	@Override
	public String getPath(String[] primaryPartitions, String secondaryPartition, Object statusFlag,
			boolean encodePrimaryPartition) {
		// Every record goes under "inserts" whatever its status flag. For example, secondary "s1"
		// gives "s1/inserts/part" after the primary path.
		String primaryPartition = IWHelper.getPrimaryPartitionPath(primaryPartitions, encodePrimaryPartition);
		return primaryPartition + "/" + secondaryPartition + "/inserts/part";
	}

	@Override
	public String getPath(String secondaryPartition, Object statusFlag) {
		// The status flag is ignored here. For example, "s1" gives "s1/inserts/part".
		return secondaryPartition + "/inserts/part";
	}
}
