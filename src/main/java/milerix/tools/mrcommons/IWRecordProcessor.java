/*
 * Abstract base for record processors that reads the table-level ingestion settings from a JSON
 * table object, then lets a subclass set itself up from its schema before records are passed to
 * processRecord. The public initialize(schema, tableObject) runs the private JSON reader before
 * the abstract schema initializer. Subclass code therefore finds the CDC flags, column names,
 * sliding-window start and timestamp formatter already set. getOffsetComputedTS is a standalone
 * helper that moves a day back by a job offset and returns that day's end-of-day timestamp.
 */
package milerix.tools.mrcommons;

import milerix.tools.ExceptionHandling.IWException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.json.simple.JSONObject;

public abstract  class IWRecordProcessor<ROW,SCHEMA> {

	private Logger logger = Logger.getLogger(getClass().getName());
	protected boolean isTimeStampCDC;
	protected String ingestTimestamp;
	protected String updateTimestamp;
	protected boolean isfileBasedTimestamp;
	protected String cdcStartTime;
	protected boolean ingestTimestampColSpecified;
	protected boolean updateTimestampColSpecified;
	protected boolean bothTimeStampColsSpecified;
	protected boolean isSlidingWindowSpecified;
	protected boolean modifyTargetTs;
	protected String slidingWindowStartTimestamp;
	protected SimpleDateFormat sdfDate;

	public String descr() {
		return "IWRecordProcessor [isTimeStampCDC=" + isTimeStampCDC + ", ingestTimestamp=" + ingestTimestamp
				+ ", updateTimestamp=" + updateTimestamp + ", cdcStartTime=" + cdcStartTime
				+ ", ingestTimestampColSpecified=" + ingestTimestampColSpecified + ", updateTimestampColSpecified="
				+ updateTimestampColSpecified + ", bothTimeStampColsSpecified=" + bothTimeStampColsSpecified
				+ ", isSlidingWindowSpecified=" + isSlidingWindowSpecified + ", slidingWindowStartTimestamp="
				+ slidingWindowStartTimestamp + ", isFileBasedTimestamp =" +isfileBasedTimestamp+ "]";
	}

	protected abstract  void initialize(SCHEMA schema);
	public abstract ROW processRecord(ROW record,Configuration conf);
	
	
	@SuppressWarnings("unchecked")
	private final void initialize(JSONObject tableObject) {
		// The table object must carry ingestion_configuration, because confObj is dereferenced
		// straight away.
		JSONObject confObj = (JSONObject) tableObject.get("ingestion_configuration");
		String syncType = (String) confObj.get("sync_type");
		// The following if has no braces, so only the CDC block depends on this check; the
		// formatter and modifyTargetTs lines after it run for every sync type, including an empty
		// one.
		if(!StringUtils.isEmpty(syncType))
		if (syncType.equals("cdc-timestamp-column")) {
			isTimeStampCDC = true;
			ingestTimestamp = (String) confObj.get("timestamp_column_insert");
			updateTimestamp = (String) confObj.get("timestamp_column_update");
			ingestTimestampColSpecified = (!StringUtils.isEmpty(ingestTimestamp)) ? true : false;
			updateTimestampColSpecified = (!StringUtils.isEmpty(updateTimestamp)) ? true : false;
			bothTimeStampColsSpecified = ingestTimestampColSpecified && updateTimestampColSpecified;
			// File-based timestamping applies only when neither column is named; for example, an
			// insert column with an empty update column gives ingest true, update false, both
			// false and file-based false.
			isfileBasedTimestamp = !(ingestTimestampColSpecified || updateTimestampColSpecified);
			cdcStartTime=(String)tableObject.get("last_ingested_cdc_value");
			// The window is detected by the key alone, so a present key with a null value still
			// sets the flag and leaves slidingWindowStartTimestamp null.
			isSlidingWindowSpecified = confObj.containsKey("cdc_start_date");
			
			if (isSlidingWindowSpecified)
				slidingWindowStartTimestamp = (String) confObj.get("cdc_start_date");
			logger.info("record processor details "+descr());
		}
		sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// A present change.target.timestamps value must be a Boolean for the cast to succeed; an
		// absent key gives false.
		modifyTargetTs = tableObject.containsKey("change.target.timestamps")?(boolean)tableObject.get("change.target.timestamps"):false;
	}

	/**
	 * JSON settings are read first so the subclass initialize(schema) can rely on the fields they
	 * set.
	 */
	public final void initialize(SCHEMA schema, JSONObject tableObject) {
			initialize(tableObject);
			initialize(schema);
	}

	/**
	 * Returns null for null or empty input; otherwise the day part is parsed, moved back jobOffset
	 * days and formatted with a fixed 23:59:59 time. DateFormat.parse stops after the pattern, so
	 * a trailing time of day is ignored.
	 */
	public String getOffsetComputedTS(String  timeStamp,long jobOffset) {
		String offSetTimestamp = null;
		try{
		if(timeStamp!=null&&!timeStamp.isEmpty()){
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
			Date date=sdf.parse(timeStamp.trim());
			Calendar cal=Calendar.getInstance();
			cal.setTimeInMillis(date.getTime());
			// Calendar arithmetic rolls across month and year ends, so an offset of 2 turns day D
			// into D minus two days, and a negative offset moves forward. The negated offset is
			// narrowed to int.
			cal.add(Calendar.DATE, (int)-jobOffset);
			java.sql.Date  offsetDate=new java.sql.Date(cal.getTime().getTime());
			offSetTimestamp=sdf.format(offsetDate)+" 23:59:59";
		}	
		
		}catch(Exception ex){
			// Parse failures and any other exception reach the caller wrapped in IWException.
			throw new IWException(ex);
		}
		return offSetTimestamp;
	}
}
