package milerix.tools.cdc;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.mrcommons.IWRecordProcessor;

import java.sql.Timestamp;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;

public class OracleQueryBasedCDCRecordProcessor extends IWRecordProcessor<Map<String, Object>, Void> {

    public OracleQueryBasedCDCRecordProcessor(){
    }


    @Override
    protected void initialize(Void schema) {
    }

    @Override
    public Map<String, Object> processRecord(Map<String, Object> colValMap, Configuration conf) {
        try {
            if (bothTimeStampColsSpecified) {
                Object startObj = colValMap.get(ingestTimestamp);
                Object updateObj = colValMap.get(updateTimestamp);
                // Unlike in the single-column branches, a row with only one of the two values
                // present is left unchanged here.
                if (startObj != null && updateObj != null) {
                    // The values are cast, not parsed, so a value that is not a Timestamp throws
                    // ClassCastException, which is rethrown as IWException.
                    Timestamp recStartTime = (Timestamp) startObj; //value in col ingestTimestamp
                    Timestamp recUpdTime = (Timestamp) updateObj; //value in col updateTimestamp
                    if (recStartTime != null && recUpdTime != null) {
                        if (recStartTime.equals(recUpdTime)) {
                            colValMap.put("ZIW_SOURCE_START_TIMESTAMP", recStartTime);
                            colValMap.put("ZIW_SOURCE_START_DATE", recStartTime);
                            colValMap.put("ZIW_STATUS_FLAG", "I");
                        } else {
                            // Assigning the sliding window start to the inherited cdcStartTime
                            // keeps it for later rows on this instance.
                            if(isSlidingWindowSpecified){
                                cdcStartTime = slidingWindowStartTimestamp;
                            }
                            Timestamp cdcTimeStamp = Timestamp.valueOf(cdcStartTime);

                            // The comparison is strict, so a start equal to the cutoff falls to U
                            // and takes the update time.
                            if (recStartTime.after(cdcTimeStamp)) {
                                colValMap.put("ZIW_STATUS_FLAG", "I");
                                colValMap.put("ZIW_SOURCE_START_TIMESTAMP", recStartTime);
                                colValMap.put("ZIW_SOURCE_START_DATE", recStartTime);
                            } else {
                                colValMap.put("ZIW_STATUS_FLAG", "U");
                                colValMap.put("ZIW_SOURCE_START_TIMESTAMP", recUpdTime);
                                colValMap.put("ZIW_SOURCE_START_DATE", recUpdTime);
                            }
                        }
                    }
                }
            } else if (ingestTimestampColSpecified) {
                Object obj = colValMap.get(ingestTimestamp);
                if (obj != null) {
                    Timestamp recStartTime = (Timestamp) obj; //value in col ingestTimestamp
                    colValMap.put("ZIW_SOURCE_START_TIMESTAMP", recStartTime);
                    colValMap.put("ZIW_SOURCE_START_DATE", recStartTime);
                    colValMap.put("ZIW_STATUS_FLAG", "I");
                }
            } else if (updateTimestampColSpecified && colValMap.get(updateTimestamp)!= null) {
                Object obj = colValMap.get(updateTimestamp);
                if (obj != null) {
                    Timestamp recUpdTime = (Timestamp) obj; //value in col updateTimestamp
                    colValMap.put("ZIW_STATUS_FLAG", "U");
                    colValMap.put("ZIW_SOURCE_START_TIMESTAMP", recUpdTime);
                    colValMap.put("ZIW_SOURCE_START_DATE", recUpdTime);
                }
            }

            return colValMap;
        } catch (Exception ex) {
            throw new IWException(ex);
        }
    }
}
