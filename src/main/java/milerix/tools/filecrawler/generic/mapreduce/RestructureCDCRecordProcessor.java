/*
 * Fills each row's source-start timestamp and source-start date columns from its ingest and/or
 * update timestamp columns. initialize must run first: it resolves the struct field references by
 * lowercase column name and checks whether the date column holds timestamps. processRecord then
 * reads the configured columns through the inspector and parses them with getTimestampValue. When
 * both columns are configured, getMax picks the later value. The result is written back into the
 * same row as Hive writables, using either the Hdp3WritableUtils variants or
 * TimestampWritable/DateWritable, and any failure surfaces as IWException.
 */
package milerix.tools.filecrawler.generic.mapreduce;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.format.Hdp3WritableUtils;
import milerix.tools.mrcommons.IWRecordProcessor;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.serde2.io.DateWritable;
import org.apache.hadoop.hive.serde2.io.TimestampWritable;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.WritableTimestampObjectInspector;

public class RestructureCDCRecordProcessor extends IWRecordProcessor<Object, SettableStructObjectInspector> {
		
	/**
	 * Every read and write on a row goes through this inspector. It stays null until initialize
	 * assigns it.
	 */
	private SettableStructObjectInspector recordOip;
	private StructField sourceStartTSField;
	private StructField sourceStartDateField;
	private StructField statusFlagField;
	private StructField ingestTimeStampField;
	private StructField updateTimeStampField;
	
	/**
	 * Becomes true in initialize when the date column's inspector handles timestamps. The date
	 * column then receives a full timestamp writable instead of a DateWritable.
	 */
	private boolean impalaSupport=false;
	/**
	 * Evaluated once per instance. It selects between getTWV2/getDWV2 and
	 * TimestampWritable/DateWritable in every write below.
	 */
	private boolean hdp3Support = Hdp3WritableUtils.isHdp3();
	private Logger logger = Logger.getLogger(this.getClass().getName());
	

	@Override
	public String toString() {
		return "RestructureCDCRecordProcessor [recordOip=" + recordOip + ", sourceStartTSField=" + sourceStartTSField
				+ ", sourceStartDateField=" + sourceStartDateField + ", statusFlagField=" + statusFlagField
				+ ", ingestTimeStampField=" + ingestTimeStampField + ", updateTimeStampField=" + updateTimeStampField
				+ "]";
	}

	@Override
	protected void initialize(SettableStructObjectInspector recordOip) {		
		this.recordOip=recordOip;
		
		this.sourceStartTSField=recordOip.getStructFieldRef("ZIW_SOURCE_START_TIMESTAMP".toLowerCase());
		this.sourceStartDateField=recordOip.getStructFieldRef("ZIW_SOURCE_START_DATE".toLowerCase());
		this.statusFlagField = recordOip.getStructFieldRef("ZIW_STATUS_FLAG".toLowerCase());
		// The optional columns are resolved only when the inherited flags say they are configured.
		// Otherwise the reference stays null, and processRecord only reads it in a branch guarded
		// by the same flag.
		if(this.ingestTimestampColSpecified){
			this.ingestTimeStampField = recordOip.getStructFieldRef(ingestTimestamp.toLowerCase());
		}
		if(this.updateTimestampColSpecified){
			this.updateTimeStampField = recordOip.getStructFieldRef(updateTimestamp.toLowerCase());
		}
		// The date column must exist in the schema, because its inspector is dereferenced here.
		if(this.sourceStartDateField.getFieldObjectInspector() instanceof WritableTimestampObjectInspector) {
			impalaSupport=true;
		}
		this.logger.info("writable record processor details "+toString());
	}

	@Override
	public Object processRecord(Object row, Configuration conf) {
		try {				
			// The branches are checked in order: both columns, then ingest only, then update only.
			// When none is configured, the row is returned unchanged.
			if(bothTimeStampColsSpecified){
				Object ingestColValue = this.recordOip.getStructFieldData(row, ingestTimeStampField);
				Object updateColValue = this.recordOip.getStructFieldData(row, updateTimeStampField);
				Timestamp sourceStartTs = getMax(getTimestampValue(ingestColValue), getTimestampValue(updateColValue));
				// A null timestamp writes null, so an empty or missing source value clears the
				// target column instead of leaving an old value.
				if(hdp3Support)
					this.recordOip.setStructFieldData(row,sourceStartTSField,sourceStartTs!=null?Hdp3WritableUtils.getTWV2(sourceStartTs.getTime()):null);
				else
					this.recordOip.setStructFieldData(row,sourceStartTSField,sourceStartTs!=null?new TimestampWritable(sourceStartTs):null);
				// With impalaSupport, the date column gets the same full instant. Otherwise it
				// gets a date built from the same milliseconds.
				if(this.impalaSupport){
					this.recordOip.setStructFieldData(row, sourceStartDateField, sourceStartTs==null?null:(hdp3Support?Hdp3WritableUtils.getTWV2(sourceStartTs.getTime()):new TimestampWritable(sourceStartTs)));
				}
				else{
					if(hdp3Support)
						this.recordOip.setStructFieldData(row, sourceStartDateField, sourceStartTs!=null?Hdp3WritableUtils.getDWV2(sourceStartTs.getTime()):null);
					else
						this.recordOip.setStructFieldData(row, sourceStartDateField, sourceStartTs!=null?new DateWritable(new Date(sourceStartTs.getTime())):null);
				}
			}else if(ingestTimestampColSpecified){
				Object ingestColValue = this.recordOip.getStructFieldData(row, ingestTimeStampField);
				Timestamp recStartTime=getTimestampValue(ingestColValue);
				if(hdp3Support)
					this.recordOip.setStructFieldData(row,sourceStartTSField,recStartTime!=null?Hdp3WritableUtils.getTWV2(recStartTime.getTime()):null);
				else
					this.recordOip.setStructFieldData(row,sourceStartTSField, recStartTime!=null?new TimestampWritable(recStartTime):null);
				if(this.impalaSupport){
					this.recordOip.setStructFieldData(row, sourceStartDateField, recStartTime==null?null:(hdp3Support?Hdp3WritableUtils.getTWV2(recStartTime.getTime()):new TimestampWritable(recStartTime)));
				}
				else{
					if(hdp3Support)
						this.recordOip.setStructFieldData(row, sourceStartDateField, recStartTime!=null?Hdp3WritableUtils.getDWV2(recStartTime.getTime()):null);
					else
						this.recordOip.setStructFieldData(row, sourceStartDateField, recStartTime!=null?new DateWritable(new Date(recStartTime.getTime())):null);
				}				
			}else if(updateTimestampColSpecified){
				Object updateColValue = this.recordOip.getStructFieldData(row, updateTimeStampField);
				Timestamp recUpdTime=getTimestampValue(updateColValue);
				if(hdp3Support)
					this.recordOip.setStructFieldData(row,sourceStartTSField,recUpdTime!=null?Hdp3WritableUtils.getTWV2(recUpdTime.getTime()):null);
				else
					this.recordOip.setStructFieldData(row,sourceStartTSField, recUpdTime!=null?new TimestampWritable(recUpdTime):null);
				if(this.impalaSupport){
					this.recordOip.setStructFieldData(row, sourceStartDateField, recUpdTime==null?null:(hdp3Support?Hdp3WritableUtils.getTWV2(recUpdTime.getTime()):new TimestampWritable(recUpdTime)));					
				}
				else{
					if(hdp3Support)
						this.recordOip.setStructFieldData(row, sourceStartDateField, recUpdTime!=null?Hdp3WritableUtils.getDWV2(recUpdTime.getTime()):null);
					else
						this.recordOip.setStructFieldData(row, sourceStartDateField, recUpdTime!=null?new DateWritable(new Date(recUpdTime.getTime())):null);
				}		
			}
					
			// The same row object is returned after being modified in place.
			return row;
		}catch(Exception ex){
			// Any exception is wrapped, including an IWException already thrown by
			// getTimestampValue.
			throw new IWException(ex);
		}
	}	

	/**
	 * Parses the column value's toString in java.sql.Timestamp escape format. A value with no
	 * colon is treated as date-only, so "yyyy-mm-dd" becomes "yyyy-mm-dd 00:00:00". An empty
	 * string gives null, and an unparseable string makes Timestamp.valueOf throw, which is
	 * rethrown as IWException.
	 */
	private Timestamp getTimestampValue(Object arg) {
		if(arg ==null) return null;
		String tsvalue = arg.toString();
		Timestamp timeStampValue = null;
		try{
			if(!StringUtils.isEmpty(tsvalue)){
				// date-only values are taken as midnight
				if(!tsvalue.contains(":")){
					tsvalue=tsvalue+" 00:00:00";
					timeStampValue = Timestamp.valueOf(tsvalue);					
				}else{
					timeStampValue = Timestamp.valueOf(tsvalue);
				}			
			}			
		}catch(Exception ex){
			throw new IWException(ex);
		}
		return timeStampValue;
	}
	
	/**
	 * Returns the later of two timestamps, with a null side counted as Long.MIN_VALUE so the
	 * non-null one wins. For example, 1000 ms against 2500 ms returns the second, and 3000 ms
	 * against null returns the first. Equal values return the first argument, and null comes back
	 * only when both inputs are null.
	 */
	private Timestamp getMax(Timestamp recStartTime, Timestamp recUpdTime) {
		if(recStartTime==null && recUpdTime==null) return null;		
		long recStartTimestamp = recStartTime!=null?recStartTime.getTime():Long.MIN_VALUE;
		long recUpdTimestamp = recUpdTime!=null?recUpdTime.getTime():Long.MIN_VALUE;
		if(recStartTimestamp >= recUpdTimestamp) return recStartTime;
		else return recUpdTime;
	}

}
