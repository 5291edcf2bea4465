package milerix.tools.cdc;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.mrcommons.IWRecordProcessor;

import java.util.Map;

import org.apache.hadoop.conf.Configuration;

public class SQLServerLogRecordProcessor extends IWRecordProcessor<Map<String, Object>, Void>
{

    @Override
    protected void initialize(Void schema) {

    }
    @Override
    public Map<String, Object> processRecord(Map<String, Object> colValMap, Configuration conf) {
        try {
            // A missing flag throws and is rethrown as IWException. Codes other than 1, 2 and 4
            // are left unchanged.
            String operation = (String) colValMap.get("ZIW_STATUS_FLAG");
            if (operation.equalsIgnoreCase("1")) {
                colValMap.put("ZIW_STATUS_FLAG", "D");
            } else if (operation.equalsIgnoreCase("2")) {
                colValMap.put("ZIW_STATUS_FLAG", "I");
            } else if (operation.equalsIgnoreCase("4")) {
                colValMap.put("ZIW_STATUS_FLAG", "U");
            }

            return colValMap;
        }catch(Exception ex){
            throw new IWException(ex);
        }
    }
}
