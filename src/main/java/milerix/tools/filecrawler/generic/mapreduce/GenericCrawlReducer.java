/*
 * Reduce side of the crawl. Each value in a group is decoded from the mapper's binary bytes into
 * an output row, passed through the configured record processor, and optionally given the natural
 * key from the grouping key. The row is then written through MultipleOutputs to a path built from
 * the format name, partition key, secondary partition and status flag. setup must complete before
 * reduce: it initializes the record processor with the output inspector and table JSON and opens
 * the MultipleOutputs that cleanup closes.
 */
package milerix.tools.filecrawler.generic.mapreduce;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;
import milerix.tools.mrcommons.IWHelper;
import milerix.tools.mrcommons.IWPathProcessor;
import milerix.tools.mrcommons.IWRecordProcessor;
import milerix.tools.mrcommons.PrimaryPartitionerKey;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.hadoop.hive.serde2.AbstractSerDe;
import org.apache.hadoop.hive.serde2.binarysortable.BinarySortableSerDe;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.json.simple.JSONObject;

@SuppressWarnings("deprecation")
public class GenericCrawlReducer extends
		Reducer<PrimaryPartitionerKey, BytesWritable, NullWritable, Writable> {

	private NullWritable nullwritable;
	private TypeInfo outputRecordTypeInfo = null;
	private SettableStructObjectInspector outRecOip = null;
	private MultipleOutputs<NullWritable, Writable> hiveMos;
	private AbstractSerDe hiveSerde;
	private int prevPartition;
	private int secondaryPartition;
	private List<String> partitionCols;
	private boolean hasPartitions;
	FastDateFormat iw_dateFormat;
	FastDateFormat iw_timeFormat;
	FastDateFormat iw_dateTimeFormat;
	IWPathProcessor pathProcessor;
	IWRecordProcessor<Object, SettableStructObjectInspector> recordProcessor;
	JSONObject tableJson;
	int maxRecordsPerFile = 0;

	private Logger logger = Logger.getLogger(this.getClass().getName());
	private BinarySortableSerDe binarySerde;
	private String naturalKeyFieldName;
	private Map<String, StructField> fieldMap;
	long redCount = 0;

	/**
	 * Status flag column name, lower-cased like the keys used for the other fieldMap lookups.
	 */
	private String statusFlagField = "ZIW_STATUS_FLAG".toLowerCase();
	private FormatUtils outFormatUtils;
	private String format;

	private boolean encodePrimaryPartition = false;
	Map<Integer, Integer> outputToInputPositionMap;
	private String currentNaturalKey;
	private String prevNaturalKey;
	private boolean detectDuplicates;
	private List<String> naturalKeyColList;
	private String syncType;

	/**
	 * Resolves the output format with the same setting and fallback as the mapper, so the binary
	 * serde here is built from the same output type info the mapper serialized with.
	 */
	@Override
	protected void setup(Reducer.Context context)
			throws IOException, InterruptedException {
		nullwritable = NullWritable.get();
		outFormatUtils = FormatUtilsFactory.getFormatUtil(context.getConfiguration(),
			context.getConfiguration().get("milerix.serial.out.format",
				context.getConfiguration().get("milerix.serial.format"))
		);
		// The lower-cased format name becomes the first path segment of every record written.
		format = outFormatUtils.getFormatName().toLowerCase();

		outputRecordTypeInfo = IWHelper.getOutTypeInfo(context.getConfiguration());
		outRecOip = outFormatUtils.getReducerOPOI(outputRecordTypeInfo);
		hiveSerde = outFormatUtils.getSerde();

		String partitionCol = context.getConfiguration().get("sqoop.opt.milerix.parimarypartition.col");
		// Any non-empty value switches reduce to paths built from the whole partition key and the
		// secondary partition.
		if (!StringUtils.isEmpty(partitionCol)) {
			hasPartitions = true;
			partitionCols = Arrays.asList(partitionCol.split(","));
		}
		encodePrimaryPartition = context.getConfiguration().getBoolean("encode.primary.partition", false);
		pathProcessor = IWHelper.getPathProcessor(context.getConfiguration());
		maxRecordsPerFile = context.getConfiguration().getInt("sqoop.opt.milerix.max.recs.per.file", -1);

		String naturalKeyName = context.getConfiguration().get("sqoop.opt.milerix.naturalkey.name");
		naturalKeyFieldName = naturalKeyName == null ? null : naturalKeyName.toLowerCase();

		tableJson = IWHelper.getTableJson(context.getConfiguration());
		recordProcessor = IWHelper.getRecordProcessor(context.getConfiguration());
		binarySerde = FormatUtils.createBinarySerde(outputRecordTypeInfo);
		fieldMap = FormatUtils.getNameToStructFieldMap(outRecOip);

		// The flag reaches the record processor only through tableJson, so it has to be put there
		// before initialize is called.
		boolean modifyTargetTs = context.getConfiguration().getBoolean("change.target.timestamps", true);
		tableJson.put("change.target.timestamps", modifyTargetTs);
		recordProcessor.initialize(outRecOip, tableJson);

		naturalKeyColList = IWHelper.getNaturalKeyCols(context.getConfiguration().get("sqoop.opt.milerix.naturalkey.cols"));
		detectDuplicates = context.getConfiguration().getBoolean("detect_duplicates_in_data_fetch", false);

		hiveMos = IWHelper.getNewFile(context);
	}

	/**
	 * Each value in the group is handled on its own; the key supplies the natural key, partition
	 * key and secondary partition that all of them share.
	 */
	@Override
	protected void reduce(PrimaryPartitionerKey key, Iterable<BytesWritable> values, Context context)
			throws IOException, InterruptedException {


		System.out.println(fieldMap.toString());

		// Stays empty, so each path is the format prefix followed by exactly what getPath returns.
		String pathSuffix = "";
		try {
			for (BytesWritable byteRow : values) {
				redCount++;
				// Decodes the mapper's bytes with the binary-sortable serde over the output type
				// info.
				Object struct = outFormatUtils.toHiveObj(byteRow, outRecOip, null, binarySerde);

				System.out.println(struct.toString());
				struct = recordProcessor.processRecord(struct, context.getConfiguration());
				// When a natural key field name is configured, the row's natural key column is
				// overwritten with the grouping key's natural key.
				if (naturalKeyFieldName != null && !naturalKeyFieldName.isEmpty()) {
					outRecOip.setStructFieldData(struct, fieldMap.get(naturalKeyFieldName),
							new Text(key.getNaturalKey()));
					currentNaturalKey = key.getNaturalKey();
					prevNaturalKey = currentNaturalKey;
				}
				secondaryPartition = key.getSecondaryPartition();

				String statusFlag = "I";
				if (fieldMap.containsKey(statusFlagField)) {
					statusFlag = outRecOip.getStructFieldData(struct, fieldMap.get(statusFlagField)).toString();
				}

				// Partitioned tables pass the whole partition key array and the secondary
				// partition to getPath, while unpartitioned tables pass only the first element of
				// the partition key and the flag.
				if (hasPartitions) {
					String path = format + "/"
							+ pathProcessor.getPath(key.getPartitionKey(), secondaryPartition + "", statusFlag,
									encodePrimaryPartition)
							+ pathSuffix;
					outputRecord(struct, hiveMos, path, context);
				} else {
					String path = format + "/" + pathProcessor.getPath(key.getPartitionKey()[0], statusFlag)
							+ pathSuffix;
					outputRecord(struct, hiveMos, path, context);
				}
			}
		} catch (Exception ex) {
			logger.severe(ExceptionUtils.getFullStackTrace(ex));
			throw new IWException(ex);
		}
	}

	/**
	 * Throws only when natural key columns exist, duplicate detection is enabled and the two keys
	 * are equal; under StringUtils.equals, two null keys count as equal.
	 */
	private void handleDuplicates(String prevNaturalKey, String currentNaturalKey, Map<String, StructField> fieldMap) {
		boolean hasNaturalKeys = !CollectionUtils.isEmpty(naturalKeyColList);
		if (hasNaturalKeys && detectDuplicates && StringUtils.equals(prevNaturalKey, currentNaturalKey)) {
			throw new IWException(
					String.format("Duplicate records detected during data import for naturalKey: %s and fieldMap: %s ",
							prevNaturalKey, fieldMap));
		}
	}

	/**
	 * Writes to the named output hive with a null key, serializing through the Hive serde. The
	 * path argument is used as the base output path for that record.
	 */
	private void outputRecord(Object hiveRec, MultipleOutputs<NullWritable, Writable> hiveMos, String path,
							  Reducer.Context context) throws IOException, InterruptedException, ParseException {

		try {
			hiveMos.write("hive", NullWritable.get(), hiveSerde.serialize(hiveRec, outRecOip), path);
		} catch (Throwable ex) {
			throw new IWException(ex);
		}
	}

	/**
	 * Closing MultipleOutputs closes every writer opened for the generated paths, so the files
	 * written in reduce are completed.
	 */
	protected void cleanup(Reducer.Context context) throws IOException, InterruptedException {
		logger.info("Reducer counter " + redCount);
		if (hiveMos != null) {
			logger.info("Closing hiveMos ... ");
			hiveMos.close();
		}
	}
}
