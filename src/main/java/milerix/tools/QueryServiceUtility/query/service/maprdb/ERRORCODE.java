/*
 * Enumerates service error kinds, each carrying the fixed numeric code returned by getNumVal.
 */
package milerix.tools.QueryServiceUtility.query.service.maprdb;

public enum ERRORCODE {

    INTERNALERROR(1),
    INVALIDJSON(2),
    INVALIDSOURCEID(3),
    INVALID_BASE_PATH(4),
    GENERAL_EXCEPTION(5);

	private int numVal;
	
	private ERRORCODE(int numVal) {
		this.numVal = numVal;
	}
	public int getNumVal() {
		return numVal;
	}
}
