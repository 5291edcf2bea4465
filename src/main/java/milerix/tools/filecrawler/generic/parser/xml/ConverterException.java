package milerix.tools.filecrawler.generic.parser.xml;

import milerix.tools.filecrawler.ERRORCODE;

/**
 * A schema conversion failure carrying the file crawler error code the caller reports.
 */
public class ConverterException extends milerix.tools.QueryServiceUtility.query.service.filecrawler.xml.ConverterException {
    private final ERRORCODE errorCode;

    public ConverterException(String message, ERRORCODE errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public ERRORCODE getErrorCode() {
        return errorCode;
    }
}
