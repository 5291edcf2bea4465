/*
 * Splits the values of each reduce key into runs of equal row id and passes each run to the
 * subclass's list-based reduce, with the key's natural key set to that row id. setup builds the
 * reducer-side inspector from the schema string, creates the helper and resolves the status-flag
 * field. It also reads the create_dup_err_table flag, which defaults to false. Each incoming
 * MapValue is decoded into an in-memory object and buffered with its patch flag. Grouping relies
 * on values with the same row id arriving next to each other within a key. cleanup passes the
 * context to the helper and logs how many values were read.
 */
package milerix.discovery.incremental;

import milerix.discovery.schemachange.mapreduce.MapValue;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;
import milerix.tools.mrcommons.PrimaryPartitionerKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

public abstract class MergeReducer extends
		Reducer<PrimaryPartitionerKey, MapValue, NullWritable, Writable> {
	final static Log LOG = LogFactory.getLog(MergeReducer.class);
	protected MergeHelper helper;
	private String workOutputPath;
	protected SettableStructObjectInspector recordOip = null;
	Writable writable;
	private TypeInfo recordTypeInfo = null;
	protected StructField statusFlagField;
	protected FormatUtils formatUtils;
	/**
	 * Row id of the run being collected; reset at the start of every key.
	 */
	private String prev = null;
	/**
	 * One buffer is shared by all runs and cleared after each subclass call, so a subclass must
	 * not keep the list after its reduce returns.
	 */
	private List<ReduceValue> valuesWithSameRowId = new ArrayList<>();
	private long redCount;
	protected Boolean isCVSDuplicatesErrorVwReq;
	
	@Override
	protected void setup(
			Reducer<PrimaryPartitionerKey, MapValue, NullWritable, Writable>.Context context)
			throws IOException, InterruptedException {
		String hiveSchema = context.getConfiguration().get(
				"hive.schema.string");
		formatUtils = FormatUtilsFactory.getFormatUtil(context.getConfiguration());
		this.workOutputPath = FileOutputFormat.getWorkOutputPath(context)
				.toString();

		this.recordTypeInfo = TypeInfoUtils
				.getTypeInfoFromTypeString(hiveSchema);

		recordOip = formatUtils.getReducerOPOI(recordTypeInfo);
		helper = new MergeHelper(context, formatUtils, recordTypeInfo, recordOip);
		statusFlagField = recordOip.getStructFieldRef("ZIW_STATUS_FLAG"
				.toLowerCase());
		helper.setup();
		redCount = 0;
		isCVSDuplicatesErrorVwReq = context.getConfiguration().getBoolean("create_dup_err_table", false);
		LOG.info("setup complete");

	}

	@Override
	protected void reduce(
			PrimaryPartitionerKey key,
			Iterable<MapValue> values,
			Reducer<PrimaryPartitionerKey, MapValue, NullWritable, Writable>.Context context)
			throws IOException, InterruptedException {
		// Resetting per key stops a run from spanning two keys; the buffer is already empty here
		// because the previous key flushed its last run.
		prev = null;
		// values arrive sorted by row id; each run of equal row ids is handed to the abstract reduce
		for(MapValue current: values ) {
			redCount++;
			// Example: row ids a, a, b. Both a values are buffered; b triggers a call for "a" with
			// two values and then starts its own run, which is flushed after the loop.
			if (prev != null && !StringUtils.equals(current.getRowId(), prev)) {
				// The flush has to happen before the current value is added, so that value starts
				// the new run rather than joining the finished one.
				callReduce(key, context, prev);
				prev = current.getRowId();
				valuesWithSameRowId.add(getReduceValue(current));
			} else {
				valuesWithSameRowId.add(getReduceValue(current));
				this.prev = current.getRowId();
			}
		}
		// Guards against an empty values iterable, which would otherwise call the subclass with no
		// values.
		if (!valuesWithSameRowId.isEmpty()) {
			callReduce(key, context, this.prev);
		}
	}

	private ReduceValue getReduceValue(MapValue current) {
		try {
			// Decoding failures are rethrown as unchecked IWException, which the enclosing loop
			// does not catch.
			return new ReduceValue(getInMemObj(current),current.isPatch());
		} catch (ClassNotFoundException | SerDeException | IOException e) {
			throw new IWException(e);
		}
	}

	/**
	 * Protected so subclasses can change how a record's bytes become an in-memory object.
	 */
	protected Object getInMemObj(MapValue current) throws ClassNotFoundException, IOException, SerDeException {
		return helper.toInMemObj(current.getRecord());
	}

	private void callReduce(
			PrimaryPartitionerKey key,
			Reducer<PrimaryPartitionerKey, MapValue, NullWritable, Writable>.Context context,
			String rowId) throws IOException, InterruptedException {
		// The key object is changed in place, so after reduce returns it still holds the row id of
		// the last run.
		key.setNaturalKey(rowId);
		reduce(key, valuesWithSameRowId, context);
		valuesWithSameRowId.clear();
	}

	/**
	 * Called once per run with every buffered value for one row id, in arrival order, and a key
	 * whose natural key is that row id.
	 */
	protected abstract void reduce(
			PrimaryPartitionerKey key,
			List<ReduceValue> values,
			Reducer.Context context);

	@Override
	protected void cleanup(
			Reducer<PrimaryPartitionerKey, MapValue, NullWritable, Writable>.Context context)
			throws IOException, InterruptedException {
		helper.cleanup(context);
		// redCount includes every value of every key this task received, not only the number of
		// runs.
		LOG.info("This reducer processed "+redCount+" records.");
		LOG.info("cleanup complete");
	}
}
