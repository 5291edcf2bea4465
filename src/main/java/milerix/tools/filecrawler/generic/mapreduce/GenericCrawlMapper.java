/*
 * Map side of the crawl. Each input record is projected into the output schema by column position,
 * regex-derived columns are computed from their parent columns, a partitioner key is built from
 * the natural-key and partition columns, and the row is emitted as compressed binary-sortable
 * bytes. setup reads all settings from the job configuration and builds the inspectors, column
 * maps and reusable output objects that map depends on. The key object and the output
 * BytesWritable are reused across calls, so each is overwritten for every record before
 * context.write.
 */
package milerix.tools.filecrawler.generic.mapreduce;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;
import milerix.tools.mrcommons.IWHelper;
import milerix.tools.mrcommons.PrimaryPartitionerKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.binarysortable.BinarySortableSerDe;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Mapper;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class GenericCrawlMapper
		extends Mapper<Writable, Object, PrimaryPartitionerKey, BytesWritable> {
	long count = 0;

	private TypeInfo inputRecordTypeInfo = null;
	private TypeInfo outputRecordTypeInfo = null;

	private SettableStructObjectInspector outRecOip = null;
	private SettableStructObjectInspector inRecOip = null;

	/**
	 * Maps each output column position to its input column position; built from the two inspectors
	 * in setup.
	 */
	Map<Integer, Integer> outputToInputPositionMap;
	private FormatUtils inFormatUtils;
	private FormatUtils outFormatUtils;
	private List<String> partitionKeyColList;
	private List<String> naturalKeyColList;
	private PrimaryPartitionerKey partitionerKey;
	private int noOfSecondaryPartitions;
	/**
	 * True only when a non-empty primary partition column list is configured.
	 */
	boolean hasPrimaryPartitions = false;
	JSONObject tableJson;
	private Logger logger = Logger.getLogger(GenericCrawlMapper.class.getName());
	private Map<String, String> typeMap = null;
	private BinarySortableSerDe binarySerde;
	private Map<String, StructField> fieldMap;

	BytesWritable outValueBytesWritable;
	Object outValue;
	
	private boolean isTextCrawl;
	/**
	 * Starts empty so that fillRegexColumns does nothing when no regex columns are configured.
	 */
	private JSONArray regexDerivedColumns = new JSONArray();

	@Override
	protected void setup(Context context)
			throws IOException, InterruptedException {
		super.setup(context);
		inFormatUtils = FormatUtilsFactory.getFormatUtil(context.getConfiguration());
		// When no separate output format is configured, it falls back to milerix.serial.format,
		// so input and output formats match.
		outFormatUtils = FormatUtilsFactory.getFormatUtil(context.getConfiguration(),
			context.getConfiguration().get("milerix.serial.out.format",
				context.getConfiguration().get("milerix.serial.format"))
		);

		inputRecordTypeInfo = IWHelper.getTypeInfo(context.getConfiguration());
		outputRecordTypeInfo = IWHelper.getOutTypeInfo(context.getConfiguration());

		inRecOip = (SettableStructObjectInspector) inFormatUtils.getObjectInspector(inputRecordTypeInfo);
		outRecOip = (SettableStructObjectInspector) outFormatUtils.getObjectInspector(outputRecordTypeInfo);

		outputToInputPositionMap = IWHelper.getOutputToInputPositionMap(inRecOip, outRecOip);

		String partitionKeyCols = context.getConfiguration().get("sqoop.opt.milerix.parimarypartition.col");

		// Partition column names are lower-cased, like the other column-name lookups in this
		// class.
		if (partitionKeyCols != null && !partitionKeyCols.isEmpty()) {
			hasPrimaryPartitions = true;
			partitionKeyColList = new ArrayList<>();
			for (String partitionKey : partitionKeyCols.split(",")) {
				partitionKeyColList.add(partitionKey.toLowerCase());
			}
		}
		partitionerKey = new PrimaryPartitionerKey();

		String naturalKeyCols = context.getConfiguration().get("sqoop.opt.milerix.naturalkey.cols");
		// The value is lower-cased only when it is set; a null or empty value reaches
		// getNaturalKeyCols unchanged.
		if (!StringUtils.isEmpty(naturalKeyCols)) {
			naturalKeyCols = naturalKeyCols.toLowerCase();
		}
		naturalKeyColList = IWHelper.getNaturalKeyCols(naturalKeyCols);

		// Defaults to 10, and zero or negative values are clamped to 1; for example, a configured
		// -3 gives 1 secondary partition.
		noOfSecondaryPartitions = context.getConfiguration().getInt("sqoop.opt.milerix.secondarypartitions", 10);
		if (noOfSecondaryPartitions <= 0) {
			noOfSecondaryPartitions = 1;
		}
		tableJson = IWHelper.getTableJson(context.getConfiguration());
		typeMap = IWHelper.getTypeMap(context.getConfiguration(), outFormatUtils);
		binarySerde = FormatUtils.createBinarySerde(outputRecordTypeInfo);
		fieldMap = FormatUtils.getNameToStructFieldMap(outRecOip);

		// Defaults to true, which makes map cast every key to LongWritable.
		isTextCrawl = context.getConfiguration().getBoolean("text.crawl", true);

		if (fieldMap != null) {
			logger.info("fieldmap " + fieldMap.toString());
		}
		if (naturalKeyColList != null) {
			logger.info("natural keys" + naturalKeyColList.toString());
		}
		// Created once and reused by every map call.
		outValueBytesWritable = new BytesWritable();
		outValue = outRecOip.create();

		String regexDerivedColumnsString = context.getConfiguration().get("sqoop.opt.milerix.regex.columns");
		// Malformed JSON fails setup with IllegalArgumentException, and JSON that is not an array
		// fails the cast.
		try {
			if (!StringUtils.isEmpty(regexDerivedColumnsString))
				regexDerivedColumns = (JSONArray) ((new JSONParser()).parse(regexDerivedColumnsString));
		}catch (ParseException pe) {
			throw new IllegalArgumentException("cannot parse : " + regexDerivedColumnsString);
		}

		logger.info("Setup complete");


	}

	/**
	 * Regex columns are filled before the key is configured, so derived values are already in the
	 * row the key is built from. Any Throwable, including an Error, is wrapped in IWException, so
	 * a single bad record fails the call.
	 */
	@Override
	public void map(Writable key, Object value, Context context) throws IOException, InterruptedException {
		// text crawls mark records to skip with key -1
		if(isTextCrawl && ((LongWritable)key).get()==-1) return;
		try {
			Object converted = convertToOutputRec(value);
			fillRegexColumns(converted);
			IWHelper.configureKeyForRec(partitionerKey, converted, naturalKeyColList, fieldMap, typeMap,
				hasPrimaryPartitions, partitionKeyColList, noOfSecondaryPartitions, outRecOip);
			byte[] bytes = getBinary(converted);

			// Marks only the first bytes.length bytes of the reused buffer as valid, so stale
			// bytes from a longer earlier record are not written.
			outValueBytesWritable.set(bytes, 0, bytes.length);
			context.write(partitionerKey, outValueBytesWritable);
		} catch (Throwable t) {
			throw new IWException(t);
		}
	}

	/**
	 * Flattens the input struct to an array and copies values to their output positions through
	 * outputToInputPositionMap.
	 */
	private Object convertToOutputRec(Object value) {
		return FormatUtils.getInMemObj(outputToInputPositionMap, outRecOip, inRecOip,
			inRecOip.getStructFieldsDataAsList(value).toArray());
	}

	/**
	 * Serializes with the binary-sortable serde built from the output type info, copies out just
	 * the valid bytes, then compresses them; the reducer decodes with a serde built from the same
	 * type info.
	 */
	private byte[] getBinary(Object row) throws SerDeException, IOException {
		return FormatUtils.compress(((BytesWritable)binarySerde.serialize(row, outRecOip)).copyBytes());
	}

	@Override
	protected void cleanup(Context context) throws IOException, InterruptedException {
		super.cleanup(context);
	}

	/**
	 * Handles regex columns in configured order; a date-parse failure in any column aborts the
	 * record with an IWException that names the column.
	 */
	private void fillRegexColumns(Object value) {
		for (Object obj : regexDerivedColumns) {
			JSONObject regexCol = ((JSONObject)obj);
			try {
				fillRegexCol(regexCol, value);
			} catch (java.text.ParseException e) {
				throw new IWException("Error while extracting column " + regexCol.get("name") + ". Please check the regex, parent column and format and the type assigned to this column and try again", e);
			}
		}

	}

	/**
	 * Reads the parent column from the output row and passes its value to CrawlHelper.calculate as
	 * a Writable. A null parent puts the literal text NULL in the derived column instead of a null
	 * value.
	 */
	private void fillRegexCol(JSONObject regexCol, Object value) throws java.text.ParseException {
		String parentCol = regexCol.get("parent_col").toString().toLowerCase();
		Object o = outRecOip.getStructFieldData(value, fieldMap.get(parentCol));
		if (o != null) {
			outRecOip.setStructFieldData(value, fieldMap.get(regexCol.get("name").toString().toLowerCase()), CrawlHelper.calculate(regexCol, (Writable) o));
		} else {
			outRecOip.setStructFieldData(value, fieldMap.get(regexCol.get("name").toString().toLowerCase()), new Text("NULL"));
		}
	}

}
