package milerix.tools.QueryServiceUtility.query.service.filecrawler.exceptions;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.filecrawler.ERRORCODE;

/**
 * Pairs an error code with the exception behind it, so handlers can pass both to returnError.
 */
public class FileCrawlerServiceException extends IWException {
	ERRORCODE code;
	Exception ex;

	public FileCrawlerServiceException(ERRORCODE code, Exception ex) {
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
