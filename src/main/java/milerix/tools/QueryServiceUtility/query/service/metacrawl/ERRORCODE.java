/*
 * Lists the error categories for the metacrawl service, each with a numeric code that getNumVal
 * returns.
 */
package milerix.tools.QueryServiceUtility.query.service.metacrawl;

public enum ERRORCODE {

	INTERNALERROR(1),
	INVALIDJSON(2),
	INVALIDCLUSTERID(3),
	INVALID_THRIFT_URI(4),
	SQLEXCEPTION(5),
	GENERAL_EXCEPTION(5);

	private int numVal;
	
	private ERRORCODE(int numVal){
		this.numVal=numVal;
	}
	
	public int getNumVal() {
		return numVal;
	}
}
