/*
 * Marks every row as active and not deleted, and, when the inherited modifyTargetTs flag is set,
 * stamps the target-start timestamp and date columns with the processing time. initialize must run
 * first: it resolves field references by lowercase column name, detects whether the target date
 * column holds timestamps, and reads the HDP3 flag. processRecord writes the two text flags and
 * then calls setTargetTSFields with a single clock reading. Failures are logged with the row and
 * stack trace, then rethrown as IWException.
 */
package milerix.tools.filecrawler.generic.mapreduce;

import com.google.common.base.Throwables;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.format.Hdp3WritableUtils;
import milerix.tools.mrcommons.IWRecordProcessor;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.logging.Logger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.serde2.io.DateWritable;
import org.apache.hadoop.hive.serde2.io.TimestampWritable;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.WritableTimestampObjectInspector;
import org.apache.hadoop.io.Text;

public class SqdataCDCRecordProcessor extends IWRecordProcessor<Object, SettableStructObjectInspector> {
	
	Timestamp epoch = new Timestamp(-62135751600000L); //0001-01-01 00:00:00
	
	/**
	 * The inspector used for every field write. It is assigned in initialize.
	 */
	private SettableStructObjectInspector recordOip;
	private StructField sourceStartTSField;
	private StructField sourceStartDateField;
	private StructField targetStartTSField;
	private StructField targetStartDateField;
	private StructField sourceEndTSField;
	private StructField sourceEndDateField;
	private StructField targetEndTSField;
	private StructField targetEndDateField;
	private StructField statusFlagField;
	private StructField isActiveField;
	private StructField isDeletedField;

	/**
	 * Set from the target-start date column's inspector in initialize. When true, that column
	 * receives a timestamp writable instead of a date.
	 */
	private boolean impalaSupport=false;
	/**
	 * Stays false until initialize reads Hdp3WritableUtils.isHdp3(), so writes made before
	 * initialize would take the non-HDP3 path.
	 */
	private boolean hdp3Support = false;
	private Logger logger = Logger.getLogger(this.getClass().getName());
	

	@Override
	public String toString() {
		return "SqdataCDCRecordProcessor [recordOip=" + recordOip + ", sourceStartTSField=" + sourceStartTSField
				+ ", sourceStartDateField=" + sourceStartDateField + ", statusFlagField=" + statusFlagField
				+ ", isFileBasedTimestamp =" + isfileBasedTimestamp
				+ "]";
	}

	@Override
	protected void initialize(SettableStructObjectInspector recordOip) {		
		this.recordOip=recordOip;
		
		this.sourceStartTSField = recordOip.getStructFieldRef("ZIW_SOURCE_START_TIMESTAMP".toLowerCase());
		this.sourceStartDateField = recordOip.getStructFieldRef("ZIW_SOURCE_START_DATE".toLowerCase());
		this.targetStartTSField = recordOip.getStructFieldRef("ZIW_TARGET_START_TIMESTAMP".toLowerCase());
		this.targetStartDateField = recordOip.getStructFieldRef("ZIW_TARGET_START_DATE".toLowerCase());
		this.sourceEndTSField = recordOip.getStructFieldRef("ZIW_SOURCE_END_TIMESTAMP".toLowerCase());
		this.sourceEndDateField = recordOip.getStructFieldRef("ZIW_SOURCE_END_DATE".toLowerCase());
		this.targetEndTSField = recordOip.getStructFieldRef("ZIW_TARGET_START_TIMESTAMP".toLowerCase());
		this.targetEndDateField = recordOip.getStructFieldRef("ZIW_TARGET_START_DATE".toLowerCase());
		this.statusFlagField = recordOip.getStructFieldRef("ZIW_STATUS_FLAG".toLowerCase());
		this.isActiveField = recordOip.getStructFieldRef("ZIW_ACTIVE".toLowerCase());
		this.isDeletedField = recordOip.getStructFieldRef("ZIW_IS_DELETED".toLowerCase());

		// The target-start date column must exist in the schema, since its inspector is
		// dereferenced here.
		if(this.targetStartDateField.getFieldObjectInspector() instanceof WritableTimestampObjectInspector) {
			impalaSupport=true;
		}
		this.logger.info("Sqdata based cdc record processor details "+toString());
        // Read after the first log line, so that toString output precedes the HDP3 flag, which is
        // logged separately below.
        this.hdp3Support = Hdp3WritableUtils.isHdp3();
        this.logger.info("hdp3 support enabled: " + this.hdp3Support);
	}

	@Override
	public Object processRecord(Object row, Configuration conf) {
		// Read once per row, so the timestamp and date columns of one row get the same instant,
		// while different rows get their own times.
		long timestamp= System.currentTimeMillis();
		try {
			// The flags are stored as Text "true"/"false" rather than boolean writables.
			recordOip.setStructFieldData(row, isActiveField, new Text("true"));
			recordOip.setStructFieldData(row, isDeletedField, new Text("false"));
			setTargetTSFields(row,timestamp);
			return row;
		}catch (Exception ex){
			// The whole row is rendered through toString to identify the failing record in the
			// log.
			logger.severe("error occured for record: "+row.toString()+" . Stacktrace:"+Throwables.getStackTraceAsString(ex));
			throw new IWException(ex);
		}
	}

	/**
	 * Does nothing unless the inherited modifyTargetTs flag is true. When it runs, the timestamp
	 * column and the date column are both derived from the one timestamp passed in.
	 */
	private void setTargetTSFields(Object row, long timestamp) {
		if(modifyTargetTs) {
			if(hdp3Support)
				this.recordOip.setStructFieldData(row,targetStartTSField,Hdp3WritableUtils.getTWV2(timestamp));
			else
				this.recordOip.setStructFieldData(row,targetStartTSField,new TimestampWritable(new Timestamp(timestamp)));
			// With impalaSupport, the date column holds the full processing instant rather than
			// just its day.
			if(this.impalaSupport){
				this.recordOip.setStructFieldData(row, targetStartDateField, hdp3Support ? Hdp3WritableUtils.getTWV2(timestamp) : new TimestampWritable(new Timestamp(timestamp)));
			}
			else{
				// Without impalaSupport, the date column gets a DateWritable or its HDP3
				// equivalent built from the same milliseconds.
				if(hdp3Support)
					this.recordOip.setStructFieldData(row, targetStartDateField, Hdp3WritableUtils.getDWV2(timestamp));
				else
					this.recordOip.setStructFieldData(row, targetStartDateField, new DateWritable(new Date(timestamp)));
			}
		}
	}

}
