/*
 * Tags each change-data-capture row as an insert or an update and stamps it with a source start
 * timestamp and date. processRecord picks a path by which timestamp columns are configured: both,
 * ingest only, or update only. It converts the column values through getTimestampValue and writes
 * ZIW_STATUS_FLAG, ZIW_SOURCE_START_TIMESTAMP and ZIW_SOURCE_START_DATE back into the same map.
 * Any failure is rethrown as IWException.
 */
package milerix.tools.cdc;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.mrcommons.IWRecordProcessor;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;

public class CDCRecordProcessor extends IWRecordProcessor<Map<String, Object>, Void> {


	private Logger logger = Logger.getLogger(this.getClass().getName());

	@Override
	protected void initialize(Void schema) {
	}

	@Override
	public Map<String, Object> processRecord(Map<String, Object> colValMap, Configuration conf) {
		try{
			// A row whose ingest value is present but whose update value is null matches neither
			// inner branch and is returned untouched.
			if(bothTimeStampColsSpecified){
				Object startObj = colValMap.get(ingestTimestamp);
				Object updateObj = colValMap.get(updateTimestamp);
				if(startObj != null && updateObj != null){
					String startStr = startObj.toString();
					String updateStr = updateObj.toString();

					//check for empty string here
					if (!StringUtils.isEmpty(startStr) && !StringUtils.isEmpty(updateStr)) {
						Timestamp recStartTime = null;
						Timestamp recUpdTime = null;

						recStartTime = getTimestampValue(colValMap,startStr,ingestTimestamp);
						recUpdTime = getTimestampValue(colValMap,updateStr,updateTimestamp);
						logger.info("cdcStartTime : "+cdcStartTime+"recordStartTimestamp : "+recStartTime+"recordUpdateTimestamp : "+recUpdTime);

						// Equal start and update times are treated as an insert stamped with the
						// start time, with no comparison against the cutoff.
						if(recStartTime != null && recUpdTime != null)
						{
							if(recStartTime.equals(recUpdTime))
							{
								colValMap.put("ZIW_SOURCE_START_TIMESTAMP", recStartTime);
								colValMap.put("ZIW_SOURCE_START_DATE", new Date(recStartTime.getTime()));
								colValMap.put("ZIW_STATUS_FLAG", "I");
							}else{
								// This assignment overwrites the cdcStartTime field itself, not a
								// local copy, so the sliding window start stays as the cutoff
								// after this record.
								if (isSlidingWindowSpecified) {
									cdcStartTime = slidingWindowStartTimestamp;
								}
								// Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss[.f] form. Any
								// other text throws IllegalArgumentException, which surfaces as
								// IWException.
								Timestamp cdcTimeStamp = Timestamp.valueOf(cdcStartTime);
								// A start strictly after the cutoff counts as an insert stamped
								// with the start time. Otherwise the row counts as an update
								// stamped with the update time. For example, start 09:00, update
								// 11:00 and cutoff 10:00 give U with 11:00.
								if(recStartTime.after(cdcTimeStamp) ){
									colValMap.put("ZIW_STATUS_FLAG", "I");
									colValMap.put("ZIW_SOURCE_START_TIMESTAMP", recStartTime);
									colValMap.put("ZIW_SOURCE_START_DATE", new Date(recStartTime.getTime()));
								}
								else{
									colValMap.put("ZIW_STATUS_FLAG", "U");
									colValMap.put("ZIW_SOURCE_START_TIMESTAMP", recUpdTime);
									colValMap.put("ZIW_SOURCE_START_DATE", new Date(recUpdTime.getTime()));
								}
							}
						}
					}
				}else if(startObj == null && updateObj != null){
					String str = updateObj.toString();
					Timestamp recUpdTime = null;
					recUpdTime = getTimestampValue(colValMap,str,updateTimestamp);
					// An empty update string yields null from getTimestampValue, so in that case
					// the row is left untagged.
					if(recUpdTime != null){
						colValMap.put("ZIW_STATUS_FLAG", "U");
						colValMap.put("ZIW_SOURCE_START_TIMESTAMP", recUpdTime);
						colValMap.put("ZIW_SOURCE_START_DATE", new Date(recUpdTime.getTime()));
					}
				}
			}else if(ingestTimestampColSpecified){
				Object obj =  colValMap.get(ingestTimestamp);
				if(obj != null){
					Timestamp recStartTime = null;
					String str = obj.toString();
					if(!StringUtils.isEmpty(str))
					{
						recStartTime = getTimestampValue(colValMap,str,ingestTimestamp);
						colValMap.put("ZIW_SOURCE_START_TIMESTAMP", recStartTime);
						colValMap.put("ZIW_SOURCE_START_DATE", new Date(recStartTime.getTime()));
						colValMap.put("ZIW_STATUS_FLAG", "I");
					}
				}

			}else if(updateTimestampColSpecified){
				Object obj =  colValMap.get(updateTimestamp);
				if(obj != null){
					Timestamp recUpdTime = null;
					String str = obj.toString();
					if(!StringUtils.isEmpty(str))
					{
						recUpdTime = getTimestampValue(colValMap,str,updateTimestamp);
						colValMap.put("ZIW_STATUS_FLAG", "U");
						colValMap.put("ZIW_SOURCE_START_TIMESTAMP", recUpdTime);
						colValMap.put("ZIW_SOURCE_START_DATE", new Date(recUpdTime.getTime()));
					}
				}
			}
			return colValMap;
		}catch(Exception ex){
			throw new IWException(ex);
		}
	}

	// Date-only values get a midnight time; values with a time part are taken as stored
	private Timestamp getTimestampValue(Map<String, Object> colValMap, String str,String timestampCol){
		Timestamp timeStampValue = null;
		try {
			if(!StringUtils.isEmpty(str))
			{
				// Text without a colon is read as date only, so yyyy-mm-dd becomes yyyy-mm-dd
				// 00:00:00 before parsing. Text in any other shape throws.
				if(!str.contains(":"))
				{
					str = str+" 00:00:00";
					timeStampValue = Timestamp.valueOf(str);
				}else {
					// Text with a colon is not parsed. The map's own object is cast instead, so
					// the column must already hold a Timestamp, or the ClassCastException comes
					// out wrapped in IWException.
					timeStampValue = (Timestamp)colValMap.get(timestampCol);
				}
			}
			return timeStampValue;
		}catch(Exception ex){
			throw new IWException(ex);
		}

	}
}
