/*
 * Derives the CDC status flag and the source start time for one row read through JDBC, using
 * timestamp column settings inherited from IWRecordProcessor. The configured columns pick the
 * branch. With both configured, a row whose two timestamps match, or whose start is after the CDC
 * cutoff, is an insert (I) dated by its start; any other row is an update (U) dated by its update
 * time. The row map is changed in place and returned, and any failure is rethrown as IWException.
 */
package milerix.tools.cdc;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.mrcommons.IWRecordProcessor;

import java.sql.Timestamp;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;

public class JTDSRecordProcessor extends IWRecordProcessor<Map<String, Object>, Void> {

    private Logger logger = Logger.getLogger(this.getClass().getName());

    public JTDSRecordProcessor(){
    }


    @Override
    protected void initialize(Void schema) {
    }
    @Override
    public Map<String, Object> processRecord(Map<String, Object> colValMap, Configuration conf) {

        try {
            // When both columns are configured but neither holds a value, or either text is empty,
            // the row passes through without a flag or start columns.
            if (bothTimeStampColsSpecified) {
                Object startObj = colValMap.get(ingestTimestamp);
                Object updateObj = colValMap.get(updateTimestamp);
                if (startObj != null && updateObj != null) {
                    String startStr, updateStr;
                    startStr = startObj.toString();
                    updateStr = updateObj.toString();
                    if (!StringUtils.isEmpty(startStr) && !StringUtils.isEmpty(updateStr)) {
                        Timestamp recStartTime = null; //value in col ingestTimestamp
                        Timestamp recUpdTime = null; //value in col updateTimestamp

                        recStartTime = this.getTimestampValue(colValMap, startStr, ingestTimestamp);
                        recUpdTime = this.getTimestampValue(colValMap, updateStr, updateTimestamp);

                        if (recStartTime != null && recUpdTime != null) {
                            if (recStartTime.equals(recUpdTime)) {

                                colValMap.put("ZIW_SOURCE_START_TIMESTAMP", recStartTime);
                                colValMap.put("ZIW_SOURCE_START_DATE", recStartTime);
                                colValMap.put("ZIW_STATUS_FLAG", "I");
                            } else {
                                // The sliding window start overwrites the inherited cdcStartTime
                                // field, so the change stays for later records handled by this
                                // instance.
                                if(isSlidingWindowSpecified){
                                    cdcStartTime = slidingWindowStartTimestamp;
                                }
                                // Timestamp.valueOf needs text in the form yyyy-[m]m-[d]d
                                // hh:mm:ss[.f...]; any other cutoff text throws and ends up as
                                // IWException.
                                Timestamp cdcTimeStamp = Timestamp.valueOf(cdcStartTime);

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
                } else if (startObj != null && updateObj == null) {
                    // Only the start value is present, so the row counts as an insert; an empty
                    // start text gives null and leaves the row unchanged.
                    Timestamp recStartTime = this.getTimestampValue(colValMap, startObj.toString(), ingestTimestamp);
                    if (recStartTime != null) {
                        colValMap.put("ZIW_STATUS_FLAG", "I");
                        colValMap.put("ZIW_SOURCE_START_TIMESTAMP", recStartTime);
                        colValMap.put("ZIW_SOURCE_START_DATE", recStartTime);
                    }
                } else if (startObj == null && updateObj != null) {
                    String str;
                    str = updateObj.toString();
                    Timestamp recUpdTime = null; //value in col updateTimestamp
                    // With only an update value, an empty text likewise gives null and the row is
                    // left as is.
                    recUpdTime = this.getTimestampValue(colValMap, str, updateTimestamp);

                    if (recUpdTime != null) {
                        colValMap.put("ZIW_STATUS_FLAG", "U");
                        colValMap.put("ZIW_SOURCE_START_TIMESTAMP", recUpdTime);
                        colValMap.put("ZIW_SOURCE_START_DATE", recUpdTime);
                    }
                }
            } else if (ingestTimestampColSpecified) {
                Object obj = colValMap.get(ingestTimestamp);
                if (obj != null) {
                    Timestamp recStartTime = null; //value in col ingestTimestamp
                    String str = obj.toString();
                    if (!StringUtils.isEmpty(str)) {
                        recStartTime = this.getTimestampValue(colValMap, str, ingestTimestamp);

                        // recStartTime cannot be null here: the text is non-empty and the map
                        // value behind it is non-null.
                        colValMap.put("ZIW_SOURCE_START_TIMESTAMP", recStartTime);
                        colValMap.put("ZIW_SOURCE_START_DATE", recStartTime);
                        colValMap.put("ZIW_STATUS_FLAG", "I");
                    }
                }
            } else if (updateTimestampColSpecified) {
                Object obj = colValMap.get(updateTimestamp);
                if (obj != null) {
                    Timestamp recUpdTime = null; //value in col updateTimestamp
                    String str = obj.toString();
                    if (!StringUtils.isEmpty(str)) {
                        recUpdTime = this.getTimestampValue(colValMap, str, updateTimestamp);
                        colValMap.put("ZIW_STATUS_FLAG", "U");
                        colValMap.put("ZIW_SOURCE_START_TIMESTAMP", recUpdTime);
                        colValMap.put("ZIW_SOURCE_START_DATE", recUpdTime);
                    }
                }
            }

            return colValMap;
        } catch (Exception ex) {
            throw new IWException(ex);
        }
    }

    /**
     * Turns a column's text into a Timestamp. Text without ':' is taken as a bare date and padded
     * to midnight, so yyyy-MM-dd becomes yyyy-MM-dd 00:00:00. Text with a time part returns the
     * map's own value for the column, which must already be a Timestamp or the cast throws. Empty
     * text yields null, and any failure becomes IWException.
     */
    private Timestamp getTimestampValue(Map<String, Object> colValMap, String str, String timestampCol) {
        Timestamp timeStampValue = null;
        try{
            if (!StringUtils.isEmpty(str)) {
                if (!str.contains(":")) {
                    str = str + " 00:00:00";
                    timeStampValue = Timestamp.valueOf(str);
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
