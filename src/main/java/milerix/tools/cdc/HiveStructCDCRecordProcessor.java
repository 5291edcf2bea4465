/*
 * Fills the change-data-capture columns of each Hive struct row: source start timestamp, source
 * start date and a status flag of "I" or "U", all taken from the configured ingest and/or update
 * timestamp columns. initialize must run first because it resolves the struct fields that
 * processRecord reads and writes, and it decides whether the date column holds a timestamp.
 * processRecord picks a branch from the inherited column flags, reads the raw values through
 * getTimestampValue, and writes the results into the row in place. Writable types depend on
 * hdp3Support, fixed once per instance, and on impalaSupport.
 */
package milerix.tools.cdc;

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
import org.apache.hadoop.io.Text;

public class HiveStructCDCRecordProcessor extends IWRecordProcessor<Object, SettableStructObjectInspector>
{

	/**
	 * Inspector kept from initialize; every field read and write in processRecord goes through it
	 * against the passed row.
	 */
	private SettableStructObjectInspector	recordOip;
	private StructField						sourceStartTSField;
	private StructField						sourceStartDateField;
	private StructField						statusFlagField;
	/**
	 * Stays null unless an ingest timestamp column is configured, and likewise for the update
	 * field below; processRecord reads each one only under the matching flag.
	 */
	private StructField						ingestTimeStampField;
	private StructField						updateTimeStampField;
	/**
	 * True when the source start date column is typed as a timestamp, so a timestamp writable is
	 * stored there instead of a date writable.
	 */
	private boolean impalaSupport = false;
	/**
	 * Evaluated once when the instance is created, not on each row.
	 */
	private boolean hdp3Support = Hdp3WritableUtils.isHdp3();
	private Logger logger = Logger.getLogger(getClass().getName());


	/**
	 * Used by initialize to log the resolved fields; it leaves out the two support flags.
	 */
	@Override
	public String toString() {
		return "HiveStructCDCRecordProcessor [recordOip=" + recordOip + ", sourceStartTSField=" + sourceStartTSField
				+ ", sourceStartDateField=" + sourceStartDateField + ", statusFlagField=" + statusFlagField
				+ ", ingestTimeStampField=" + ingestTimeStampField + ", updateTimeStampField=" + updateTimeStampField
				+ "]";
	}

	@Override
	protected void initialize(SettableStructObjectInspector recordOip)
	{
		this.recordOip = recordOip;
		// Column names are lower-cased before lookup, so the inspector has to expose them in lower
		// case for the refs to resolve.
		sourceStartTSField = recordOip.getStructFieldRef("ZIW_SOURCE_START_TIMESTAMP".toLowerCase());
		sourceStartDateField = recordOip.getStructFieldRef("ZIW_SOURCE_START_DATE".toLowerCase());
		statusFlagField = recordOip.getStructFieldRef("ZIW_STATUS_FLAG".toLowerCase());

		if (ingestTimestampColSpecified)
		{
			ingestTimeStampField = recordOip.getStructFieldRef(ingestTimestamp.toLowerCase());
		}

		if (updateTimestampColSpecified)
		{
			updateTimeStampField = recordOip.getStructFieldRef(updateTimestamp.toLowerCase());
		}

		// Must come after the date field is resolved. The check is on the field's inspector type,
		// not on any row data.
		if (sourceStartDateField.getFieldObjectInspector() instanceof WritableTimestampObjectInspector)
		{
			impalaSupport = true;
		}
		logger.info("writable record processor details "+this.toString());
	}

	@Override
	public Object processRecord(Object row, Configuration conf)
	{
		try
		{
			// When both columns are set, the record is an insert if the two times match or the
			// ingest time is later than the CDC start, and otherwise an update stamped with the
			// update time.
			if (bothTimeStampColsSpecified)
			{
				Object recStartTime = null;
				Object recUpdTime = null;
				Object ingestColValue = recordOip.getStructFieldData(row, ingestTimeStampField);
				Object updateColValue = recordOip.getStructFieldData(row, updateTimeStampField);

				// If either raw column is null, no CDC column is written and the row is returned
				// as it came.
				if(ingestColValue !=null && updateColValue!=null){
					recStartTime = getTimestampValue(row, ingestColValue.toString(), ingestTimestamp, ingestTimeStampField);
					recUpdTime = getTimestampValue(row, updateColValue.toString(), updateTimestamp, updateTimeStampField);

					if (recStartTime != null && recUpdTime != null)
					{
						// Equal ingest and update times mark a new record, e.g. ingest 10:00 and
						// update 10:00 gives "I" with 10:00.
						if (recStartTime.equals(recUpdTime))
						{
							recordOip.setStructFieldData(row, sourceStartTSField, recStartTime);
							// Both branches store the same instant. The impala path keeps the full
							// time in a timestamp writable, while the other paths keep only a date
							// writable built from the epoch milliseconds.
							if (impalaSupport) {
								recordOip.setStructFieldData(row, sourceStartDateField, hdp3Support ? Hdp3WritableUtils.getTWV2(Hdp3WritableUtils.getLongFromTWV2(recStartTime)) : new TimestampWritable(new Timestamp(((TimestampWritable) recStartTime).getTimestamp().getTime())));
							}else if (hdp3Support) {
								recordOip.setStructFieldData(row, sourceStartDateField, Hdp3WritableUtils.getDWV2(Hdp3WritableUtils.getLongFromTWV2(recStartTime)));
							}else{
								recordOip.setStructFieldData(row, sourceStartDateField,
										new DateWritable(new Date(((TimestampWritable)recStartTime).getTimestamp().getTime())));
							}
							recordOip.setStructFieldData(row, statusFlagField, new Text("I"));
						}
						else
						{
							// This overwrites the inherited cdcStartTime itself, so the sliding
							// window start stays in effect for later rows as well.
							if(isSlidingWindowSpecified){
								cdcStartTime = slidingWindowStartTimestamp;
							}
							// Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss[.f...] form; any
							// other text throws, and the catch below wraps the error in
							// IWException.
							Timestamp cdcTimeStamp = Timestamp.valueOf(cdcStartTime);
							java.sql.Timestamp recStartTimestamp = null;
							if(hdp3Support){
								// getLongFromTWV2 is used here as epoch milliseconds for the
								// java.sql.Timestamp constructor.
								recStartTimestamp = new Timestamp(Hdp3WritableUtils.getLongFromTWV2(recStartTime));
							}else{
								recStartTimestamp = ((TimestampWritable) recStartTime).getTimestamp();
							}
							// after is strict. With a CDC start of 09:00, an ingest time of 10:00
							// gives "I", while 09:00 or 08:00 falls to the update branch.
							if (recStartTimestamp.after(cdcTimeStamp))
							{
								recordOip.setStructFieldData(row, sourceStartTSField, recStartTime);
								if (impalaSupport) {
									recordOip.setStructFieldData(row, sourceStartDateField, hdp3Support ? Hdp3WritableUtils.getTWV2(Hdp3WritableUtils.getLongFromTWV2(recStartTime)) : new TimestampWritable(new Timestamp(((TimestampWritable) recStartTime).getTimestamp().getTime())));
								}else if (hdp3Support) {
									recordOip.setStructFieldData(row, sourceStartDateField, Hdp3WritableUtils.getDWV2(Hdp3WritableUtils.getLongFromTWV2(recStartTime)));
								}else{
									recordOip.setStructFieldData(row, sourceStartDateField,
											new DateWritable(new Date(((TimestampWritable)recStartTime).getTimestamp().getTime())));
								}
								recordOip.setStructFieldData(row, statusFlagField, new Text("I"));
							}
							else
							{
								// Updates are stamped with the update time, not the ingest time.
								recordOip.setStructFieldData(row, sourceStartTSField, recUpdTime);
								if (impalaSupport) {
									recordOip.setStructFieldData(row, sourceStartDateField, hdp3Support ? Hdp3WritableUtils.getTWV2(Hdp3WritableUtils.getLongFromTWV2(recUpdTime)) : new TimestampWritable(new Timestamp(((TimestampWritable) recUpdTime).getTimestamp().getTime())));
								}else if (hdp3Support) {
									recordOip.setStructFieldData(row, sourceStartDateField, Hdp3WritableUtils.getDWV2(Hdp3WritableUtils.getLongFromTWV2(recUpdTime)));
								}else{
									recordOip.setStructFieldData(row, sourceStartDateField,
											new DateWritable(new Date(((TimestampWritable)recUpdTime).getTimestamp().getTime())));
								}
								recordOip.setStructFieldData(row, statusFlagField, new Text("U"));
							}

						}
					}
				}
			}
			else if (ingestTimestampColSpecified)
			{
				// With only an ingest column, every row whose column is not null is flagged "I".
				Object recStartTime = null;
				Object colValue = recordOip.getStructFieldData(row, ingestTimeStampField);
				if(colValue !=null){
					recStartTime = getTimestampValue(row, colValue.toString(), ingestTimestamp, ingestTimeStampField);

					recordOip.setStructFieldData(row, sourceStartTSField, recStartTime);
					if (impalaSupport) {
						recordOip.setStructFieldData(row, sourceStartDateField, hdp3Support ? Hdp3WritableUtils.getTWV2(Hdp3WritableUtils.getLongFromTWV2(recStartTime)) : new TimestampWritable(new Timestamp(((TimestampWritable) recStartTime).getTimestamp().getTime())));
					}else if (hdp3Support) {
						recordOip.setStructFieldData(row, sourceStartDateField, Hdp3WritableUtils.getDWV2(Hdp3WritableUtils.getLongFromTWV2(recStartTime)));
					}else{
						recordOip.setStructFieldData(row, sourceStartDateField,
								new DateWritable(new Date(((TimestampWritable)recStartTime).getTimestamp().getTime())));
					}
					recordOip.setStructFieldData(row, statusFlagField, new Text("I"));
				}
			}
			else if (updateTimestampColSpecified)
			{
				// With only an update column, every row whose column is not null is flagged "U".
				Object recUpdTime = null;
				Object colValue = recordOip.getStructFieldData(row, updateTimeStampField);
				if(colValue!=null){
					recUpdTime = getTimestampValue(row, colValue.toString(), updateTimestamp, updateTimeStampField);
					recordOip.setStructFieldData(row, sourceStartTSField, recUpdTime);
					if (impalaSupport) {
						recordOip.setStructFieldData(row, sourceStartDateField, hdp3Support ? Hdp3WritableUtils.getTWV2(Hdp3WritableUtils.getLongFromTWV2(recUpdTime)) : new TimestampWritable(new Timestamp(((TimestampWritable) recUpdTime).getTimestamp().getTime())));
					}else if (hdp3Support) {
						recordOip.setStructFieldData(row, sourceStartDateField, Hdp3WritableUtils.getDWV2(Hdp3WritableUtils.getLongFromTWV2(recUpdTime)));
					}else{
						recordOip.setStructFieldData(row, sourceStartDateField,
								new DateWritable(new Date(((TimestampWritable)recUpdTime).getTimestamp().getTime())));
					}
					recordOip.setStructFieldData(row, statusFlagField, new Text("U"));
				}
			}
			// The row is changed in place and the same object is returned.
			return row;
		}
		catch (Exception ex)
		{
			// Any failure, including the casts to TimestampWritable, reaches the caller as an
			// IWException.
			throw new IWException(ex);
		}
	}

	/**
	 * The value string only decides the path taken. A value with no colon, such as yyyy-mm-dd, is
	 * parsed at midnight into a new writable, while a value with a colon returns the field's
	 * stored object unchanged. A null or empty value returns null.
	 */
	private Object getTimestampValue(Object row, String value, String timestampCol, StructField timeStampField)
	{
		Timestamp timeStampValue = null;
		Object recStartTime = null;
		if (!StringUtils.isEmpty(value)){
			// a date-only value gets a midnight time part
			if (!value.contains(":")){
				value = value + " 00:00:00";
				// The appended text gives the yyyy-mm-dd hh:mm:ss form that valueOf needs; other
				// date layouts throw here.
				timeStampValue = Timestamp.valueOf(value);
				if(hdp3Support){
					recStartTime = Hdp3WritableUtils.getTWV2(timeStampValue.getTime());
				}else{
					recStartTime = new TimestampWritable(timeStampValue);
				}
			} else
			{
				// The stored object is passed on as it is, not re-parsed, so it must already be
				// the writable type that the callers' casts and conversions expect.
				recStartTime = recordOip.getStructFieldData(row, timeStampField);
			}
		}
		return recStartTime;
	}

}
