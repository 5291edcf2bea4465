/*
 * Applies patch rows to current rows on the map side. setup deserializes a map from row id to
 * encoded patch rows, read from the first distributed-cache file, and map looks up each current
 * row by its ziw_row_id. A hit must decode to at most one patch row. The current row, that patch
 * row or null, and the new schema's inspector and field map go to FormatUtils.combine. The
 * combined row is then serialized and written under a named output derived from the job name.
 */
package milerix.discovery.schemachange.mapreduce;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.serde2.AbstractSerDe;
import org.apache.hadoop.hive.serde2.binarysortable.BinarySortableSerDe;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;

public class SchemaPatchMapper extends Mapper<NullWritable, Writable, NullWritable, Writable> {

	private static final Log LOG = LogFactory.getLog(SchemaPatchMapper.class);
	private TypeInfo currentRecordTypeInfo = null;
	private SettableStructObjectInspector currentRecordOip = null;
	private TypeInfo patchRecordTypeInfo = null;
	private SettableStructObjectInspector patchRecordOip = null;
	private TypeInfo newRecordTypeInfo = null;
	private SettableStructObjectInspector newRecordOip = null;
	private Map<String, StructField> fieldMap;
	private StructField rowIdField;
	private Writable currentRecord;
	/**
	 * Maps a row id to the encoded patch rows for that id. It is loaded once in setup and only
	 * read by map afterwards.
	 */
	private Map<String, List<byte[]>> patchFile;
	private FileSystem fs;
	private BinarySortableSerDe binarySerde;
	private AbstractSerDe newRecSerde;
	private FormatUtils formatUtils;
	private SettableStructObjectInspector patchRecordRedOip;
	private AbstractSerDe pathRecSerde;
	private MultipleOutputs<NullWritable, Writable> hiveMos;
	private String mosName;

	protected void setup(Context context) throws IOException, InterruptedException {
		Configuration conf = context.getConfiguration();
		formatUtils = FormatUtilsFactory.getFormatUtil(conf);
		currentRecordTypeInfo = TypeInfoUtils.getTypeInfoFromTypeString(conf.get("hive.schema.current"));
		currentRecordOip = formatUtils.getSettableStructObjectInspector(currentRecordTypeInfo);
		patchRecordTypeInfo = TypeInfoUtils.getTypeInfoFromTypeString(conf.get("hive.schema.patch"));
		patchRecordOip = formatUtils.getSettableStructObjectInspector(patchRecordTypeInfo);
		newRecordTypeInfo = TypeInfoUtils.getTypeInfoFromTypeString(conf.get("hive.schema.string"));
		newRecordOip = formatUtils.getSettableStructObjectInspector(newRecordTypeInfo);
		fieldMap = FormatUtils.getNameToStructFieldMap(newRecordOip);
		URI[] patchFiles = context.getCacheFiles();
		fs = FileSystem.get(context.getConfiguration());
		// Only the first cache file is read, so the job must register the serialized patch map as
		// cache file zero before this mapper runs.
		patchFile = (Map<String, List<byte[]>>) SerializationUtils
				.deserialize(fs.open(new Path(patchFiles[0].getPath())));
		// The row id is read through the current schema's inspector, so the current schema must
		// contain the lowercase ziw_row_id column.
		rowIdField = currentRecordOip.getStructFieldRef("ZIW_ROW_ID".toLowerCase());
		newRecSerde = formatUtils.getSerde();
		pathRecSerde = formatUtils.getSerde();
		binarySerde = FormatUtils.createBinarySerde(patchRecordTypeInfo);
		patchRecordRedOip = formatUtils.getReducerOPOI(patchRecordTypeInfo);
		formatUtils = FormatUtilsFactory.getFormatUtil(conf);
		// Output goes to schema_applied/ like the reducer's, which SchemaMerge moves into place.
		hiveMos = new MultipleOutputs<>(context);
		// Hashing the job name yields a hex-only name that MultipleOutputs accepts. It must match
		// a named output the job has registered, and the reducer derives it the same way.
		mosName = DigestUtils.md5Hex(conf.get("mapreduce.job.name"));
		LOG.info("set up complete");
	}

	@Override
	protected void map(NullWritable key, Writable value, Context context) throws IOException, InterruptedException {
		try {
			currentRecord = value;
			Object resultRec = null;
			List<Object> list = null;
			String rowid = currentRecordOip.getStructFieldData(currentRecord, rowIdField).toString();
			// The && order matters: decompress runs only for ids present in the map, and an id
			// whose list decodes to nothing falls through to the null-patch branch.
			if (patchFile.containsKey(rowid)
					&& !(list = formatUtils.decompress(patchFile.get(rowid), binarySerde, patchRecordOip)).isEmpty()) {
				// Two or more patch rows for one id mean the patch side's key is not unique, so
				// the row is rejected rather than patched with an arbitrary choice.
				if (list.size() > 1) {
					throw new IWException("Natural Key combination not unique. Same rowid found twice!! ");
				}
			} else {
				// no patch row for this record: combine with null
				list = new ArrayList<>();
				list.add(null);
			}
			resultRec = FormatUtils.combine(currentRecord, currentRecordOip, list.get(0), patchRecordOip, newRecordOip,
					fieldMap);
			hiveMos.write(mosName, NullWritable.get(), newRecSerde.serialize(resultRec, newRecordOip), "schema_applied/part-");
		} catch (Throwable ex) {
			LOG.error("ERROR" + ex.getMessage());
			LOG.error("For record " + value.toString());
			throw new IWException(ex);
		}
	}

	protected void cleanup(Context context) throws IOException, InterruptedException {
		// Closing MultipleOutputs flushes and closes its writers; without this call the named
		// output files can be left incomplete.
		hiveMos.close();
		LOG.info("clean up complete");
	}
}
