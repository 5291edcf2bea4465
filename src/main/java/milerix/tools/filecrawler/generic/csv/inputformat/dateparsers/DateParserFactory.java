/*
 * Maps a configured parser name to a DateParser. Each call builds a fresh, uninitialized parser,
 * so callers must still pass it the configuration through initialize.
 */
package milerix.tools.filecrawler.generic.csv.inputformat.dateparsers;

import milerix.tools.ExceptionHandling.IWException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateParserFactory {
    
    private final static Logger LOG = LoggerFactory.getLogger(DateParserFactory.class);
    
    public static DateParser getDateParser(String parserName) {
        LOG.info("trying to get parser " + parserName);
        // Names match exactly, case included. A null name makes the string switch throw
        // NullPointerException, and an unknown name throws IWException.
        switch (parserName) {
            case "fastdateformat":
                return new FDFParser();
            case "simpledateformat":
                return new SDFParser();
            case "jodaformat":
                return new JODAParser();
            case "jdbc":
                return new JDBCParser();
            case "cms":
                return new CMSDateParser();
            case "jodaformatlocalTime":
                return new JodaLocalTimeParser();
            case "cmsLocalTime":
            	return new CMSLocalDateParser();
            default:
                throw new IWException("parser " + parserName + " is not supported");
        }
    }

}
