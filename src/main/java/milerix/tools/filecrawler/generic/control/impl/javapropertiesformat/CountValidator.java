/*
 * At the HIVE stage, checks that success plus error record counts from fileInfo equal the control
 * file's count. Other stages pass without a check.
 */
package milerix.tools.filecrawler.generic.control.impl.javapropertiesformat;

import com.mongodb.DBObject;

import milerix.tools.filecrawler.generic.control.api.ControlVariableValidator;
import milerix.tools.filecrawler.generic.control.api.HostType;

import java.util.Map;

import org.apache.log4j.Logger;

public class CountValidator implements ControlVariableValidator {

	public static final Logger LOG = Logger.getLogger(CountValidator.class);
	@Override
	public boolean validate(Object value, String dataFile, DBObject table, HostType stage, Map<String, Object> fileInfo) {
		if(HostType.HIVE.equals(stage)){
			LOG.info("validating count for " + dataFile + " at "+stage + ".");
			long expectedFileCount =Long.parseLong(value.toString());
			long success = toLong(fileInfo.get("successRecords"));
			long error = toLong(fileInfo.get("errorRecords"));
			// For example, 95 success and 5 error records pass against an expected 100, while 95
			// success and no errors fail.
			long total = success+error;
			if(total != expectedFileCount){
				LOG.error("Error while validating file count for file " + dataFile +  ". The actual file count["+total+"] is not equal to the expected file count["+expectedFileCount+"]");
				return false;
			}
		}
		//Stages against uncovered hosttype values also fallthrough to success;
		return true;
	}

	private long toLong(Object object) {
		// A missing key counts as zero. A value that is present must be a Long, or the cast throws
		// ClassCastException.
		if(object == null)
			return 0l;
		return (Long)object;
	}
	
}
