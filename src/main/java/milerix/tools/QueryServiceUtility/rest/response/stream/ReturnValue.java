/*
 * Pairs a table id with one returned value, both as strings. The value accessors are named
 * getReturnVal and setReturnVal. toString labels the pair as Value, with tableId and Value
 * entries.
 */
package milerix.tools.QueryServiceUtility.rest.response.stream;

public class ReturnValue{
	private String tableId;
	private String returnval;

	public ReturnValue(){

	}
	public ReturnValue(String tableId, String returnval){
		this.tableId = tableId;
		this.returnval = returnval;
	}
	public String getReturnVal() {
		return returnval;
	}
	public void setReturnVal(String returnval) {
		this.returnval = returnval;
	}
	public String getTableId() {
		return tableId;
	}
	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	@Override
	public String toString() {
		return "Value [tableId=" + tableId + ", Value=" + returnval + "]";
	}

}
