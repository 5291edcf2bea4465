/*
 * Emits every input Hive row as a map output that carries the row's row id and its binary-sortable
 * serialized bytes, keyed by a partitioner key that the merge helper fills in. setup reads the
 * schema string from the job configuration and builds, in order, the struct inspector, the row-id
 * field, the serializer and a MergeHelper. It also lets the subclass mark the shared MapValue
 * through setPatch. map then refills that one MapValue and the helper's key for each record before
 * writing. Any failure logs the record and is rethrown wrapped in IWException.
 */
package milerix.discovery.incremental;

import milerix.discovery.schemachange.mapreduce.MapValue;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;
import milerix.tools.mrcommons.PrimaryPartitionerKey;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.serde2.binarysortable.BinarySortableSerDe;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.ArrayWritable;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Mapper;

public abstract class MergeJoinMapper extends
		Mapper<NullWritable, Writable, PrimaryPartitionerKey, MapValue> {
	final private static Log LOG = LogFactory.getLog(MergeJoinMapper.class);
	PrimaryPartitionerKey key = null;
	/**
	 * One MapValue is reused for every record: its patch flag is set once in setup, and map
	 * changes only its row id and record bytes.
	 */
	MapValue value = null;
	private TypeInfo recordTypeInfo = null;
	private SettableStructObjectInspector recordOip = null;
	BinarySortableSerDe outSerde;
	StructField rowIdField;
	Writable writable;
	private FormatUtils formatUtils;
	MergeHelper helper;
	@Override
	protected void setup(
			Mapper<NullWritable, Writable, PrimaryPartitionerKey, MapValue>.Context context)
			throws IOException, InterruptedException {
		formatUtils = FormatUtilsFactory.getFormatUtil(context.getConfiguration());
		value = new MapValue();
		// Must run after value is created, because setPatch sets the flag on that object.
		setPatch();
		String hiveSchema = context.getConfiguration().get(
				"hive.schema.string");
		recordTypeInfo = TypeInfoUtils.getTypeInfoFromTypeString(hiveSchema);

		recordOip = formatUtils.getSettableStructObjectInspector(
				recordTypeInfo);

		rowIdField = recordOip.getStructFieldRef("ZIW_ROW_ID"
				.toLowerCase());
		outSerde = FormatUtils.createBinarySerde(recordTypeInfo);
		helper = new MergeHelper(context, formatUtils, recordTypeInfo, recordOip);
		helper.setup();
		LOG.info(this.getClass() + " set up complete");

	}
	/***
	 * Sets the patch flag of the MapValue emitted by this mapper.
	 */
	public abstract void setPatch();
	
	@Override
	protected void map(
			NullWritable nullKey,
			Writable inrec,
			Mapper<NullWritable, Writable, PrimaryPartitionerKey, MapValue>.Context context)
			throws IOException, InterruptedException {
		try {
			this.writable = inrec;
			// A null row-id column makes toString throw here; the catch block turns that into an
			// IWException.
			String rowid = recordOip.getStructFieldData(writable, rowIdField)
					.toString();
			value.setRowId(rowid);
			// The key is filled through the helper and then fetched again for the write, so
			// configureKeyForRec has to run before context.write.
			helper.configureKeyForRec(helper.getPartitionerKey(),inrec);
			BytesWritable bytesWritable = (BytesWritable) outSerde
					.serialize(writable, recordOip);

			// The framework serializes key and value during write, so overwriting them on the next
			// map call does not change output already written.
			value.getRecord().set(bytesWritable);
			context.write(helper.getPartitionerKey(), value);
		} catch (Throwable ex) {
			LOG.error("record " + inrec.toString() + " " );
			if (inrec instanceof ArrayWritable) {
				// Only when toArray yields an Object[] are the fields joined with commas into a
				// readable log line.
				Object recArr = ((ArrayWritable)inrec).toArray();
				if (recArr instanceof Object[]) {
					Object[] recFields = (Object[])recArr;
					String debugRepresentation = StringUtils.join(recFields, ",");
					LOG.error("Failed Record representation: " + debugRepresentation);
				}
			}
			throw new IWException(ex);
		}

	}

	@Override
	protected void cleanup(
			Mapper<NullWritable, Writable, PrimaryPartitionerKey, MapValue>.Context context)
			throws IOException, InterruptedException {
		LOG.info(this.getClass() + " clean up complete");
	}

}
