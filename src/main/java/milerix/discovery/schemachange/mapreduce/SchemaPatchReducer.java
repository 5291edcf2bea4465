/*
 * Joins the current and patch rows that the two mappers emitted under the same row-id key. reduce
 * decompresses and deserializes each value with the serde for its side, keeps every current row
 * and the patch row, then combines each current row with that patch row (or null when none
 * arrived) into the new schema. Each combined row is written to the hashed named output under
 * schema_applied/.
 */
package milerix.discovery.schemachange.mapreduce;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.serde2.AbstractSerDe;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.binarysortable.BinarySortableSerDe;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;

public class SchemaPatchReducer extends Reducer<Text, MapValue, NullWritable, Writable> {

	private static final Log LOG = LogFactory.getLog(SchemaPatchReducer.class);

	private TypeInfo currentRecordTypeInfo = null;
	private SettableStructObjectInspector currentRecordOip = null;
	private TypeInfo patchRecordTypeInfo = null;
	private SettableStructObjectInspector patchRecordOip = null;
	private TypeInfo newRecordTypeInfo = null;
	private SettableStructObjectInspector newRecordOip = null;
	private Map<String, StructField> fieldMap;
	BinarySortableSerDe currentRecSerde;
	BinarySortableSerDe patchRecSerde;
	private AbstractSerDe newRecSerde;
	private FormatUtils formatUtils;
	private MultipleOutputs<NullWritable, Writable> hiveMos;
	private String mosName;

	@Override
	protected void setup(Context context) throws IOException, InterruptedException {
		Configuration conf = context.getConfiguration();
		formatUtils = FormatUtilsFactory.getFormatUtil(conf);
		currentRecordTypeInfo = TypeInfoUtils.getTypeInfoFromTypeString(conf.get("hive.schema.current"));
		currentRecordOip = formatUtils.getReducerOPOI(currentRecordTypeInfo);
		patchRecordTypeInfo = TypeInfoUtils.getTypeInfoFromTypeString(conf.get("hive.schema.patch"));
		patchRecordOip = formatUtils.getReducerOPOI(patchRecordTypeInfo);
		newRecordTypeInfo = TypeInfoUtils.getTypeInfoFromTypeString(conf.get("hive.schema.string"));
		newRecordOip = formatUtils.getReducerOPOI(newRecordTypeInfo);
		fieldMap = FormatUtils.getNameToStructFieldMap(newRecordOip);
		currentRecSerde = FormatUtils.createBinarySerde(currentRecordTypeInfo);
		patchRecSerde = FormatUtils.createBinarySerde(patchRecordTypeInfo);
		newRecSerde = formatUtils.getSerde();
		hiveMos = new MultipleOutputs<>(context);
		// Derived the same way as in SchemaPatchMapper, so both classes write under one named
		// output per job.
		mosName = DigestUtils.md5Hex(context.getConfiguration().get("mapreduce.job.name"));
		LOG.info("set up complete");
	}

	@Override
	protected void reduce(Text key, Iterable<MapValue> values, Context context)
			throws IOException, InterruptedException {
		// Current rows are collected first because the patch row may arrive after them in the
		// value stream, and every current row must be combined with it.
		List<Object> currentRecs = new ArrayList<>();
		Object patchRec = null;
		Object resultRec = null;
		try {
			// Hadoop reuses the value instance across iterations, so each record must be turned
			// into its own object before the loop advances.
			for (MapValue value : values) {
				if (value.isPatch()) {
					// If several patch values share a key, each one overwrites the previous, so
					// only the last in iteration order is combined.
					patchRec = toInMemObj(value.getRecord(), patchRecordOip, patchRecSerde);
				} else {
					currentRecs.add(toInMemObj(value.getRecord(), currentRecordOip, currentRecSerde));
				}
			}
			// A key that received only a patch row has no current rows and writes nothing.
			if (!currentRecs.isEmpty()) {
				for (Object currentRec : currentRecs) {
					resultRec = FormatUtils.combine(currentRec, currentRecordOip, patchRec, patchRecordOip,
							newRecordOip, fieldMap);
					hiveMos.write(mosName, NullWritable.get(), newRecSerde.serialize(resultRec, newRecordOip),
							"schema_applied/part-");
				}
			}
		} catch (Throwable ex) {
			// The exception and key are logged, then the wrapped rethrow makes the task attempt
			// fail.
			logError(ex, key, values);
			throw new IWException(ex);
		}
	}

	private Object toInMemObj(BytesWritable byteRow, SettableStructObjectInspector oip, BinarySortableSerDe serde)
			throws ClassNotFoundException, IOException, SerDeException {
		// copyBytes takes only the valid length. The decompressed bytes are written back into the
		// same BytesWritable so the serde reads the full uncompressed row.
		byte[] bytes = FormatUtils.decompress(byteRow.copyBytes());
		byteRow.set(bytes, 0, bytes.length);
		List<Object> objectList = (ArrayList<Object>) serde.deserialize(byteRow);
		// copy the fields out and clear the serde's reused row
		Object[] copy = objectList.toArray();
		for (int i = 0; i < copy.length; i++) {
			objectList.set(i, null);
		}
		return FormatUtils.getInMemObj(oip, copy);
	}

	private void logError(Throwable ex, Text key, Iterable<MapValue> values) {
		LOG.error(ex);
		LOG.error("key " + key.toString());
	}

	@Override
	protected void cleanup(Context context) throws IOException, InterruptedException {
		// Closing flushes and closes the named output writers opened during reduce.
		hiveMos.close();
		LOG.info("clean up complete");
	}
}
