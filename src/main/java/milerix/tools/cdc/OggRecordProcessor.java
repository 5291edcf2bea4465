package milerix.tools.cdc;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.mrcommons.IWRecordProcessor;

import java.util.Map;

import org.apache.hadoop.conf.Configuration;

public class OggRecordProcessor extends IWRecordProcessor<Map<String, Object>, Void>
{

    @Override
    protected void initialize(Void schema) {

    }
    @Override
    public Map<String, Object> processRecord(Map<String, Object> colValMap, Configuration conf) {
        try {
            String operation = (String) colValMap.get("ZIW_STATUS_FLAG");
            if (operation.equalsIgnoreCase("D")) {
                colValMap.put("ZIW_STATUS_FLAG", "D");
            } else if (operation.equalsIgnoreCase("I")) {
                colValMap.put("ZIW_STATUS_FLAG", "I");
            } else if (operation.equalsIgnoreCase("S")) {
                colValMap.put("ZIW_STATUS_FLAG", "U");
            }
            return colValMap;
        }catch(Exception ex){
            throw new IWException(ex);
        }
    }
}
