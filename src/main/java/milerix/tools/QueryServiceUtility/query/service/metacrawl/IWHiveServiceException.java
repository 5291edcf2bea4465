/*
 * Checked exception that pairs an ERRORCODE category with the underlying exception so callers can
 * report both the code and the cause.
 */
package milerix.tools.QueryServiceUtility.query.service.metacrawl;

import milerix.tools.ExceptionHandling.IWException;

public class IWHiveServiceException extends IWException {
	
	ERRORCODE code;
	Exception ex;
	
	public IWHiveServiceException(ERRORCODE code,Exception ex){
		this.code=code;
		this.ex=ex;
	}

	public ERRORCODE getCode() {
		return code;
	}

	public Exception getEx() {
		return ex;
	}
	

}
