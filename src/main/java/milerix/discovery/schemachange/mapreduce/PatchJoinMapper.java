/*
 * Emits each input row keyed by its ziw_row_id value, with the row serialized by a binary-sortable
 * serde and compressed into a MapValue. Subclasses supply the patch flag set on every value and
 * the schema string that the inspector and serde are built from. setup must run before map,
 * because map depends on the inspector, row-id field reference and serde that setup builds. The
 * key Text is reused across rows, while each row gets a fresh MapValue.
 */
package milerix.discovery.schemachange.mapreduce;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.binarysortable.BinarySortableSerDe;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Mapper;

public abstract class PatchJoinMapper extends Mapper<NullWritable, Writable, Text, MapValue> {

	private static final Log LOG = LogFactory.getLog(PatchJoinMapper.class);
	Text key = null;
	MapValue value = null;
	private TypeInfo recordTypeInfo = null;
	private SettableStructObjectInspector recordOip = null;
	BinarySortableSerDe outSerde;
	StructField rowIdField;
	Writable currentRecord;
	private FormatUtils formatUtils;

	protected void setup(Context context) throws IOException, InterruptedException {
		formatUtils = FormatUtilsFactory.getFormatUtil(context.getConfiguration());
		key = new Text();
		value = new MapValue();
		setPatch();
		recordTypeInfo = getTypeInfo(context.getConfiguration());
		recordOip = formatUtils.getSettableStructObjectInspector(recordTypeInfo);
		// The column is looked up by its lowercase name. Because both mappers key on it, current
		// and patch rows with equal ids meet in one reduce call.
		rowIdField = recordOip.getStructFieldRef("ZIW_ROW_ID".toLowerCase());
		outSerde = FormatUtils.createBinarySerde(recordTypeInfo);
		LOG.info("set up complete");
	}

	public abstract void setPatch();

	public abstract TypeInfo getTypeInfo(Configuration conf);

	@Override
	protected void map(NullWritable nullKey, Writable writable, Context context)
			throws IOException, InterruptedException {
		try {
			value = new MapValue();
			setPatch();
			currentRecord = writable;
			key.set(recordOip.getStructFieldData(currentRecord, rowIdField).toString());
			byte[] bytes = getBinary(currentRecord);
			value.getRecord().set(bytes, 0, bytes.length);
			context.write(key, value);
		} catch (Throwable ex) {
			LOG.error(ex);
			LOG.error("Mapper failed due to the record " + writable.toString());
			throw new IWException(ex);
		}
	}

	private byte[] getBinary(Writable row) throws SerDeException, IOException {
		// copyBytes keeps only the valid length of the serialized row, since the backing array of
		// a BytesWritable can be longer than its data.
		return FormatUtils.compress(((BytesWritable) outSerde.serialize(row, recordOip)).copyBytes());
	}

	protected void cleanup(Context context) throws IOException, InterruptedException {
		LOG.info("clean up complete");
	}
}
