/*
 * Performs a map-side merge: change (CDC) records are loaded from distributed-cache files into
 * memory keyed by row id, and each current-view record is looked up there by its row id. On a hit,
 * the stored bytes are decompressed, a single change record is chosen, and the helper merges it
 * with the current record. On a miss, the current record is written unchanged under the "current/"
 * prefix. All output goes through the helper rather than context.write, and cleanup hands the
 * context back to the helper at the end of the task. setup must finish loading the cache map
 * before map is called.
 */
package milerix.discovery.incremental;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.serde2.binarysortable.BinarySortableSerDe;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Mapper;

public class MergeMapper extends
		Mapper<NullWritable, Writable, NullWritable, NullWritable> {
	/**
	 * Row id to the compressed change records for that row, as read from the cache files; entries
	 * are decompressed only when map looks them up.
	 */
	Map<String, List<byte[]>> cdcFile;
	Writable currentViewRecord;
	private TypeInfo recordTypeInfo = null;
	private SettableStructObjectInspector recordOip = null;
	BinarySortableSerDe outSerde;
	StructField rowIdField;
	private final static Log LOG = LogFactory.getLog(MergeMapper.class);
	private FileSystem fs;
	MergeHelper helper;
	private FormatUtils formatUtils;
	private SettableStructObjectInspector byteRecordOip;
	@Override
	protected void setup(
			Mapper<NullWritable, Writable, NullWritable, NullWritable>.Context context)
			throws IOException, InterruptedException {
		String hiveSchema = context.getConfiguration().get(
				"hive.schema.string");
		formatUtils = FormatUtilsFactory.getFormatUtil(context.getConfiguration());
		recordTypeInfo = TypeInfoUtils.getTypeInfoFromTypeString(hiveSchema);
		recordOip = formatUtils.getSettableStructObjectInspector(
				recordTypeInfo);
		byteRecordOip = formatUtils.getReducerOPOI(recordTypeInfo);
		helper = new MergeHelper(context, formatUtils, recordTypeInfo, recordOip);
		helper.setup();
		// The row id is read through the field the helper resolved, against the same recordOip
		// that it was looked up on.
		rowIdField = helper.getRowIdField();
		// Each cache file must hold a serialized Map<String, List<byte[]>>; with putAll, a row id
		// that appears in several files keeps the entry from the last file read.
		URI[] files = context.getCacheFiles();
		fs = FileSystem.get(context.getConfiguration());
		cdcFile = new HashMap<String, List<byte[]>>();
		for (URI uri : files) {
			cdcFile.putAll((Map<String, List<byte[]>>) SerializationUtils
					.deserialize(fs.open(new Path(uri.getPath()))));
		}
		LOG.info("setup complete");
	}

	@Override
	protected void map(
			NullWritable key,
			Writable value,
			Mapper<NullWritable, Writable, NullWritable, NullWritable>.Context context)
			throws IOException, InterruptedException {
		
		try {
			currentViewRecord = value;

			String rowid = recordOip.getStructFieldData(currentViewRecord,rowIdField).toString(); 
			if (cdcFile.containsKey(rowid)) {
				// The stored bytes are decoded with the helper's serializer and recordOip, giving
				// one object per change record for this row id.
				List<Object> list= formatUtils.decompress(cdcFile.get(rowid), helper.getOutSerde(), recordOip);
				Object cdcRecord;
				// One change record is used as is. Two are accepted only as a pair with different
				// status flags where one is "I". Three or more fail. For example, flags "U" and
				// "I" pick the second record, while "U" and "D" end in "Duplicate rows found in
				// the delta".
				if(list.size()>1) {
					if(list.size()!=2) {
						throw new IWException("Can't have multiple records in the cdc data for same combination of natural keys");
					} else {
						cdcRecord=getInsertRecord(list.get(0),list.get(1));
					}
				}else {
					cdcRecord = list.get(0); 
				}
				helper.merge(currentViewRecord, cdcRecord,true);
			} else {
				// Rows that have no change record pass straight through to the "current/" output.
				helper.outputHiveRecord(context, value,"current/");
			}
		} catch (Exception ex) {
			LOG.error("record " + value.toString());
			throw new IWException(ex);
			
		} 

	}

	/**
	 * Picks the insert record from a pair of change records for one row id, comparing their
	 * status-flag values as strings. Equal flags, such as "I" and "I", are rejected first.
	 * Otherwise whichever record has "I" is returned, and a pair with no "I" is rejected.
	 */
	private Object getInsertRecord(Object object, Object object2) {
		String statusFirst = recordOip.getStructFieldData(object, helper.getStatusFlagField()).toString();
		String statusSecond = recordOip.getStructFieldData(object2, helper.getStatusFlagField()).toString();
		if(statusFirst.equals(statusSecond)) {
			throw new IWException("Can't have multiple records in the cdc data for same combination of natural keys");
		} else if ("I".equals(statusFirst)){
			return object;
		} else if ("I".equals(statusSecond)){
			return object2;
		} else {
			throw new IWException("Duplicate rows found in the delta");
		}
	}

	@Override
	protected void cleanup(
			Mapper<NullWritable, Writable, NullWritable, NullWritable>.Context context)
			throws IOException, InterruptedException {
		helper.cleanup(context);
		LOG.info("setup complete");
	}
}
