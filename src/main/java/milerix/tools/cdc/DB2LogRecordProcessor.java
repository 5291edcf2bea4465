package milerix.tools.cdc;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.mrcommons.IWRecordProcessor;

import java.util.Map;

import org.apache.hadoop.conf.Configuration;

public class DB2LogRecordProcessor extends IWRecordProcessor<Map<String,Object>, Void> {

	@Override
	protected void initialize(Void schema) {
	}

	@Override
	public Map<String, Object> processRecord(Map<String, Object> colValMap,Configuration conf) {
		try{
			// A missing flag or a non-String value throws here, and the exception is rethrown as
			// IWException.
			String operation = (String) colValMap.get("ZIW_STATUS_FLAG");
			if(operation.equalsIgnoreCase("D"))
				colValMap.put("ZIW_STATUS_FLAG", "D");
			else if (operation.equalsIgnoreCase("I"))
				colValMap.put("ZIW_STATUS_FLAG", "I");
			else if (operation.equalsIgnoreCase("U"))
				colValMap.put("ZIW_STATUS_FLAG", "U");
			return colValMap;
		}catch(Exception ex){
			throw new IWException(ex);
		}
	}
}
