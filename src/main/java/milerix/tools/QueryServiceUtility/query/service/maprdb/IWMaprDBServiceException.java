/*
 * Exception carrying an ERRORCODE and a wrapped cause exception, both set once in the constructor
 * and read back through getters.
 */
package milerix.tools.QueryServiceUtility.query.service.maprdb;

import milerix.tools.ExceptionHandling.IWException;

public class IWMaprDBServiceException extends IWException {

	private static final long serialVersionUID = 1L;
	ERRORCODE code;
	Exception ex;

	public IWMaprDBServiceException(ERRORCODE code, Exception ex) {
		this.code = code;
		this.ex = ex;
	}

	public ERRORCODE getCode() {
		return code;
	}

	public Exception getEx() {
		return ex;
	}
	
}
