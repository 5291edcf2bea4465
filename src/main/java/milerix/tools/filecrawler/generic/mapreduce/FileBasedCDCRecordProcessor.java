/*
 * Stamps each reducer row with change-data-capture bookkeeping columns. initialize resolves the
 * ZIW_ column handles once from the record inspector. processRecord then marks each row as an
 * active, non-deleted insert and fills its start timestamp and date columns. Source start values
 * come from the configured update-timestamp column or from the current clock, and are left as read
 * when isfileBasedTimestamp is set; target start values are written only when modifyTargetTs is
 * set. The Writable type for each column depends on two flags fixed in initialize, so initialize
 * must run before processRecord.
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

public class FileBasedCDCRecordProcessor extends IWRecordProcessor<Object , SettableStructObjectInspector> {
	/**
	 * Fallback instant for the source start date when the start time taken from the row is null.
	 */
	Timestamp epoch = new Timestamp(-62135751600000L);

	/**
	 * Inspector used for every get and set on rows; assigned in initialize.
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
	private StructField ingestTimeStampField;
	private StructField updateTimeStampField;
	/**
	 * Set in initialize when the source end date column has a timestamp inspector; the date
	 * columns then receive timestamp Writables instead of date Writables.
	 */
	private boolean impalaSupport = false;
	/**
	 * When true, every setter uses the HDP3 Writable helpers instead of TimestampWritable and
	 * DateWritable.
	 */
	private boolean hdp3Support = false;

	private Logger logger = Logger.getLogger(this.getClass().getName());

	@Override
	public String toString() {
		return "FileBasedCDCRecordProcessor [recordOip=" + recordOip + ", sourceStartTSField=" + sourceStartTSField
				+ ", sourceStartDateField=" + sourceStartDateField + ", statusFlagField=" + statusFlagField
				+ ", ingestTimeStampField=" + ingestTimeStampField + ", updateTimeStampField=" + updateTimeStampField
				+ ", isFileBasedTimestamp =" + isfileBasedTimestamp + "]";
	}

	/**
	 * Column names are lower-cased before lookup, and each handle is cached in a field so that
	 * processRecord does no name lookups per row.
	 */
	@Override
	protected void initialize(SettableStructObjectInspector recordOip) {
		this.recordOip = recordOip;

		sourceStartTSField = recordOip.getStructFieldRef("ZIW_SOURCE_START_TIMESTAMP".toLowerCase());
		sourceStartDateField = recordOip.getStructFieldRef("ZIW_SOURCE_START_DATE".toLowerCase());

		targetStartTSField = recordOip.getStructFieldRef("ZIW_TARGET_START_TIMESTAMP".toLowerCase());
		targetStartDateField = recordOip.getStructFieldRef("ZIW_TARGET_START_DATE".toLowerCase());

		sourceEndTSField = recordOip.getStructFieldRef("ZIW_SOURCE_END_TIMESTAMP".toLowerCase());
		sourceEndDateField = recordOip.getStructFieldRef("ZIW_SOURCE_END_DATE".toLowerCase());

		targetEndTSField = recordOip.getStructFieldRef("ZIW_TARGET_START_TIMESTAMP".toLowerCase());
		targetEndDateField = recordOip.getStructFieldRef("ZIW_TARGET_START_DATE".toLowerCase());

		statusFlagField = recordOip.getStructFieldRef("ZIW_STATUS_FLAG".toLowerCase());
		isActiveField = recordOip.getStructFieldRef("ZIW_ACTIVE".toLowerCase());
		isDeletedField = recordOip.getStructFieldRef("ZIW_IS_DELETED".toLowerCase());

		// The update-timestamp column is optional; when its lookup finds nothing, only a log line
		// is written and updateTimeStampField stays null for setSourceTSFields.
		if (updateTimestampColSpecified) {
			updateTimeStampField = recordOip.getStructFieldRef(updateTimestamp.toLowerCase());
			if (updateTimeStampField == null) {
				logger.info("updateTimeStampField is null ");
			}
		}

		// Timestamp-typed date columns mean the table is stored for Impala
		if (sourceEndDateField.getFieldObjectInspector() instanceof WritableTimestampObjectInspector) {
			impalaSupport = true;
		}
		logger.info("File based cdc record processor details " + toString());

		hdp3Support = Hdp3WritableUtils.isHdp3();
		logger.info("hdp3 support enabled: " + hdp3Support);
	}

	/**
	 * Takes one clock reading per row, so the source and target columns of a row get the same
	 * instant. Any failure is logged with the row's text and rethrown wrapped in IWException.
	 */
	@Override
	public Object processRecord(Object row, Configuration conf) {
		long timestamp = System.currentTimeMillis();
		try {
			// Assign status flag as insert, Active flag as true and deleted flag as false.
			this.recordOip.setStructFieldData(row, statusFlagField, new Text("I"));
			this.recordOip.setStructFieldData(row, isActiveField, new Text("true"));
			this.recordOip.setStructFieldData(row, isDeletedField, new Text("false"));

			// assign source start timestamp
			if (!isfileBasedTimestamp) {
				setSourceTSFields(row, timestamp);
			}
			setTargetTSFields(row, timestamp);

			return row;
		} catch (Exception ex) {
			logger.severe("error occured for record: " + row.toString() + " . Stacktrace:"
					+ Throwables.getStackTraceAsString(ex));
			throw new IWException(ex);
		}
	}

	/**
	 * Writes the target start timestamp and date from the given millis only when modifyTargetTs is
	 * set; otherwise the row's existing target values stay. The date column gets a timestamp
	 * Writable under impalaSupport, an HDP3 date Writable under hdp3Support, and a DateWritable
	 * otherwise.
	 */
	private void setTargetTSFields(Object row, long timestamp) {

		if (modifyTargetTs) {
			if (hdp3Support)
				this.recordOip.setStructFieldData(row, targetStartTSField, Hdp3WritableUtils.getTWV2(timestamp));
			else
				this.recordOip.setStructFieldData(row, targetStartTSField,
						new TimestampWritable(new java.sql.Timestamp(timestamp)));
			if (impalaSupport) {
				this.recordOip.setStructFieldData(row, targetStartDateField, hdp3Support ? Hdp3WritableUtils.getTWV2(timestamp) :
						new TimestampWritable(new java.sql.Timestamp(timestamp)));
			} else if (hdp3Support)
				this.recordOip.setStructFieldData(row, targetStartDateField, Hdp3WritableUtils.getDWV2(timestamp));
			else {
				this.recordOip.setStructFieldData(row, targetStartDateField,
						new DateWritable(new java.sql.Date(timestamp)));
			}
		}
	}

	/**
	 * Takes the start time from the update-timestamp column when one is configured, and otherwise
	 * from the given clock reading. It writes that value to the source start timestamp and then
	 * derives the source start date from the same value.
	 */
	private void setSourceTSFields(Object row, long timestamp) {
		Object recStartTime = null;
		if (updateTimestampColSpecified) {
			// Can be null when the row holds no value in that column; the date steps below then
			// fall back to epoch.
			recStartTime = this.recordOip.getStructFieldData(row, updateTimeStampField);

		} else {
			if (hdp3Support)
				recStartTime = Hdp3WritableUtils.getTWV2(timestamp);
			else
				recStartTime = new TimestampWritable(new java.sql.Timestamp(timestamp));
		}

		if (hdp3Support)
			this.recordOip.setStructFieldData(row, sourceStartTSField, recStartTime);
		else
			this.recordOip.setStructFieldData(row, sourceStartTSField, recStartTime);

		// The date is derived from the same instant as the timestamp: under impalaSupport it is
		// stored as a full timestamp, otherwise as a date Writable. The non-HDP3 branches cast
		// recStartTime to TimestampWritable, so the update-timestamp column must hold that type.
		if (impalaSupport) {
			this.recordOip.setStructFieldData(row, sourceStartDateField, hdp3Support ? Hdp3WritableUtils.getTWV2(
				recStartTime == null ? epoch.getTime() : Hdp3WritableUtils.getLongFromTWV2(recStartTime)) : new TimestampWritable(
				recStartTime == null ? new java.sql.Timestamp(epoch.getTime()) : ((TimestampWritable) recStartTime).getTimestamp()
			));
		}
		else if (hdp3Support)
			this.recordOip.setStructFieldData(row, sourceStartDateField, Hdp3WritableUtils.getDWV2(
					recStartTime == null ? epoch.getTime() : Hdp3WritableUtils.getLongFromTWV2(recStartTime)));
		else {
			this.recordOip.setStructFieldData(row, sourceStartDateField, new DateWritable(
				recStartTime == null ? new java.sql.Date(epoch.getTime()) : new java.sql.Date(((TimestampWritable) recStartTime).getTimestamp().getTime())
			));
		}
	}

}
