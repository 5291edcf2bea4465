package milerix.tools.filecrawler.generic.control.api;

import com.mongodb.DBObject;

import java.util.Map;

/**
 * Every stage is passed to each validator. A validator returns true for the stages it does not
 * check, so one variable can go through all stages.
 */
public interface ControlVariableValidator {
	/**
	 * 
	 * @param value : Value of control file variable to be validated
	 * @param dataFile : Data filename or directory name
	 * @param tableJson : table json
	 * @param stage : Current stage of validation
	 * @param fileInfo : Contains information about data file(directory) from various validation stages
	 * @return true if validation succeeds or the stage is not covered by the validator
	 */
	public boolean validate(Object value,String dataFile,DBObject tableJson,HostType stage,Map<String,Object> fileInfo);
}
