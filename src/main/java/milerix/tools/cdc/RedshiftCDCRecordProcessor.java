package milerix.tools.cdc;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.mrcommons.IWRecordProcessor;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;

public class RedshiftCDCRecordProcessor extends IWRecordProcessor<Map<String, Object>, Void> {

    private Logger logger = Logger.getLogger(this.getClass().getName());

    public RedshiftCDCRecordProcessor(){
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
                // With both columns configured, a row holding only the start value gets no flag,
                // while a row holding only the update value is handled below as U.
                if (startObj != null && updateObj != null) {
                    String startStr,updateStr;
                    startStr = startObj.toString();
                    updateStr = updateObj.toString();

                    if (!StringUtils.isEmpty(startStr) && !StringUtils.isEmpty(updateStr)) {
                        Timestamp recStartTime = null; //value in col ingestTimestamp
                        Timestamp recUpdTime = null; //value in col updateTimestamp

                        recStartTime = this.getTimestampValue(colValMap, startStr, ingestTimestamp);
                        recUpdTime = this.getTimestampValue(colValMap, updateStr, updateTimestamp);

                        // Logged at INFO once per row where both texts are non-empty.
                        logger.info("cdcStartTime : " + cdcStartTime + "recordStartTimestamp : " + recStartTime + "recordUpdateTimestamp : " + recUpdTime );

                        if (recStartTime != null && recUpdTime != null) {
                            if (recStartTime.equals(recUpdTime)) {
                                colValMap.put("ZIW_SOURCE_START_TIMESTAMP".toLowerCase(), recStartTime);
                                // new Date(getTime()) keeps the same instant but types it as
                                // java.sql.Date, whose string form shows only the date.
                                colValMap.put("ZIW_SOURCE_START_DATE".toLowerCase(),  new Date(recStartTime.getTime()));
                                colValMap.put("ZIW_STATUS_FLAG".toLowerCase(), "I");
                            } else {
                                // The sliding window start overwrites the inherited cdcStartTime
                                // field, so it stays set for every later row on this instance.
                                if(isSlidingWindowSpecified){
                                    cdcStartTime = slidingWindowStartTimestamp;
                                }
                                // cdcStartTime must be in Timestamp.valueOf form, yyyy-[m]m-[d]d
                                // hh:mm:ss[.f...], or this throws.
                                Timestamp cdcTimeStamp = Timestamp.valueOf(cdcStartTime);

                                // This is strictly after, so a start equal to the cutoff is
                                // treated as an update and dated by the update time.
                                if (recStartTime.after(cdcTimeStamp)) {
                                    colValMap.put("ZIW_STATUS_FLAG".toLowerCase(), "I");
                                    colValMap.put("ZIW_SOURCE_START_TIMESTAMP".toLowerCase(), recStartTime);
                                    colValMap.put("ZIW_SOURCE_START_DATE".toLowerCase(),  new Date(recStartTime.getTime()));
                                } else {
                                    colValMap.put("ZIW_STATUS_FLAG".toLowerCase(), "U");
                                    colValMap.put("ZIW_SOURCE_START_TIMESTAMP".toLowerCase(), recUpdTime);
                                    colValMap.put("ZIW_SOURCE_START_DATE".toLowerCase(),  new Date(recUpdTime.getTime()));
                                }
                            }
                        }
                    }
                } else if (startObj == null && updateObj != null) {
                    String str;
                    str = updateObj.toString();
                    Timestamp recUpdTime = null; //value in col updateTimestamp
                    recUpdTime = this.getTimestampValue(colValMap, str, updateTimestamp);
                    if (recUpdTime != null) {
                        colValMap.put("ZIW_STATUS_FLAG".toLowerCase(), "U");
                        colValMap.put("ZIW_SOURCE_START_TIMESTAMP".toLowerCase(), recUpdTime);
                        colValMap.put("ZIW_SOURCE_START_DATE".toLowerCase(),  new Date(recUpdTime.getTime()));
                    }
                }
            } else if (ingestTimestampColSpecified) {
                Object obj = colValMap.get(ingestTimestamp);
                if (obj != null) {
                    Timestamp recStartTime = null; //value in col ingestTimestamp
                    String str = obj.toString();
                    if (!StringUtils.isEmpty(str)) {
                        recStartTime = this.getTimestampValue(colValMap, str, ingestTimestamp);

                        colValMap.put("ZIW_SOURCE_START_TIMESTAMP".toLowerCase(), recStartTime);
                        // recStartTime cannot be null here, because the text is non-empty and the
                        // map value behind it is non-null, so getTime is always reached.
                        colValMap.put("ZIW_SOURCE_START_DATE".toLowerCase(),  new Date(recStartTime.getTime()));
                        colValMap.put("ZIW_STATUS_FLAG".toLowerCase(), "I");
                    }

                }
            } else if (updateTimestampColSpecified) {
                Object obj = colValMap.get(updateTimestamp);
                if (obj != null) {
                    Timestamp recUpdTime = null; //value in col updateTimestamp
                    String str = obj.toString();
                    if (!StringUtils.isEmpty(str)) {
                        recUpdTime = this.getTimestampValue(colValMap, str, updateTimestamp);

                        colValMap.put("ZIW_STATUS_FLAG".toLowerCase(), "U");
                        colValMap.put("ZIW_SOURCE_START_TIMESTAMP".toLowerCase(), recUpdTime);
                        colValMap.put("ZIW_SOURCE_START_DATE".toLowerCase(),  new Date(recUpdTime.getTime()));
                    }
                }
            }

            return colValMap;
        } catch (Exception ex) {
            throw new IWException(ex);
        }
    }

    /**
     * Text without ':' is read as a bare date and padded to midnight, so yyyy-MM-dd becomes
     * yyyy-MM-dd 00:00:00. Text with a time returns the map's own value, which must already be a
     * Timestamp. Empty text yields null, and any parse or cast failure becomes IWException.
     */
    private Timestamp getTimestampValue(Map<String, Object> colValMap, String str, String timestampCol) {
        Timestamp timeStampValue = null;
        try{
            if (!StringUtils.isEmpty(str)) {
                if (!str.contains(":")) {
                    str = str + " 00:00:00";
                    timeStampValue = java.sql.Timestamp.valueOf(str);
                } else {
                    timeStampValue = (Timestamp) colValMap.get(timestampCol);
                }
            }
            return timeStampValue;
        }catch(Exception ex){
            throw new IWException(ex);
        }
    }

}
