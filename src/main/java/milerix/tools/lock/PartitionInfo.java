/*
 * Read-only holder of one partition column, its value and its Hive type, passed in lists to the
 * lock managers.
 */
package milerix.tools.lock;

public class PartitionInfo {

	private String column;
	private String value;
	private String hiveType;

	public PartitionInfo(String column, String value, String hiveType) {
		super();
		this.column = column;
		this.value = value;
		this.hiveType = hiveType;
	}

	public String getColumn() {
		return column;
	}

	public String getValue() {
		return value;
	}

	public String getHiveType() {
		return hiveType;
	}

}
