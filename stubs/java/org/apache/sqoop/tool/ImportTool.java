// Stand-in for the import tool of the platform's patched Sqoop 1.4.7 (stock Sqoop rejects the --iw-* options). It
// runs the --query over JDBC as a local MapReduce job and writes the rows under --target-dir the way the crawl reads
// them: <format>/<partition path> through the --iw-path-processor, in the table's storage format, with the Hive
// schema of the table document (--iw-tableId) narrowed to the query's columns, and the --iw-record-processor applied
// to each row.
package org.apache.sqoop.tool;

import com.cloudera.sqoop.SqoopOptions;
import com.cloudera.sqoop.lib.SqoopRecord;
import com.cloudera.sqoop.mapreduce.db.DataDrivenDBInputFormat;
import com.cloudera.sqoop.tool.SqoopTool;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import milerix.tools.config.IWConstants;
import milerix.tools.filecrawler.generic.mapreduce.GenericCrawlMapper;
import milerix.tools.filecrawler.generic.mapreduce.GenericCrawlReducer;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.dao.Column;
import milerix.tools.mongodb.store;
import milerix.tools.mrcommons.KeyPartitioner;
import milerix.tools.mrcommons.PartitionKeyGroupingComparator;
import milerix.tools.mrcommons.PartitionerKeyComparator;
import milerix.tools.mrcommons.PrimaryPartitionerKey;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.utils.IWUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.MRJobConfig;
import org.apache.hadoop.mapreduce.TaskCounter;
import org.apache.hadoop.mapreduce.lib.db.DBConfiguration;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.LazyOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.sqoop.mapreduce.DBWritable;
import org.apache.sqoop.mapreduce.QueryInputFormat;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportTool extends SqoopTool {
	private static final Logger LOGGER = LoggerFactory.getLogger(ImportTool.class);
	private static final Map<String, Integer> ARITY = new HashMap<>();
	static {
		for (String flag : new String[] { "--compress", "--iw-import", "--iw-store-dsplit-data", "--iw-ssl-enabled",
				"--iw-map-oracle-date-to-timestamp", "--iw-use-gen-crawler", "--iw-start-oracle-log-miner",
				"--as-avrodatafile", "--iw-ignite" })
			ARITY.put(flag, 0);
		for (String opt : new String[] { "--connect", "--driver", "--username", "--password", "--query", "--target-dir",
				"--fetch-size", "--bindir", "--outdir", "--compression-codec", "--split-by", "--boundary-query", "-m",
				"--num-mappers", "--iw-max-number-of-parallel-map-tasks", "--map-column-java", "--mapreduce-job-name",
				"--class-name", "--iw-natural-key-cols", "--iw-primary-partition-key", "--iw-regex-derived-columns",
				"--iw-reducers", "--iw-secondary-partitions", "--iw-natural-key-name", "--iw-jobId", "--iw-tableId",
				"--iw-encode-primary-partition", "--iw-record-processor", "--iw-path-processor", "--iw-ssl-props",
				"--iw-log-based-cdc-default-timestamp-format", "--iw-log-based-cdc-default-date-format",
				"--iw-gen-crawl-inputformat", "--iw-oracle-log-mnr-dtnry-path", "--iw-last-log-ingested-timestamp",
				"--inline-lob-limit" })
			ARITY.put(opt, 1);
	}

	@Override
	protected Map<String, Integer> getOptionArity() {
		return ARITY;
	}

	@Override
	public int run(SqoopOptions o) {
		if (!o.has("--iw-import")) {
			LOGGER.error("Only --iw-import imports are supported");
			return 1;
		}
		try {
			String jobId = o.get("--iw-jobId"), jobName = o.get("--mapreduce-job-name");
			DBObject table = store.getObjectById("tables", new ObjectId(o.get("--iw-tableId")));
			String tableJson = IWUtil.tableJsonForMR(table, jobId);
			FormatUtils formatUtils = FormatUtilsFactory.getFormatUtil((DBObject) JSON.parse(tableJson));
			Job job = Job.getInstance(o.getConf(), jobName);
			Configuration conf = job.getConfiguration();
			boolean genCrawler = o.has("--iw-use-gen-crawler");
			set(conf, "sqoop.opt.milerix.naturalkey.cols", o.get("--iw-natural-key-cols"));
			set(conf, "sqoop.opt.milerix.naturalkey.name", o.get("--iw-natural-key-name"));
			set(conf, "sqoop.opt.milerix.parimarypartition.col", o.get("--iw-primary-partition-key"));
			set(conf, "sqoop.opt.milerix.secondarypartitions", o.get("--iw-secondary-partitions"));
			set(conf, "sqoop.opt.milerix.regex.columns", o.get("--iw-regex-derived-columns"));
			set(conf, "sqoop.opt.milerix.path.processor", o.get("--iw-path-processor"));
			// The processors named for a plain import take the row as a column map, so they run as rows are read;
			// the generic crawl's reducer applies sqoop.opt.milerix.record.processor to Hive records.
			set(conf, genCrawler ? "sqoop.opt.milerix.record.processor" : QueryInputFormat.ROW_PROCESSOR,
					o.get("--iw-record-processor"));
			set(conf, "sqoop.opt.milerix.table.json", tableJson);
			set(conf, "iw.job.id", jobId);
			conf.setBoolean("encode.primary.partition", Boolean.parseBoolean(o.get("--iw-encode-primary-partition")));
			set(conf, "source.timestamp.format", o.get("--iw-log-based-cdc-default-timestamp-format"));
			set(conf, "source.date.format", o.get("--iw-log-based-cdc-default-date-format"));
			conf.setBoolean("map.oracle.date.to.timestamp", o.has("--iw-map-oracle-date-to-timestamp"));
			conf.set("end.timestamp.string", IWConstants.END_TIMESTAMP_STRING);
			conf.set("end.date.string", IWConstants.END_DATE_STRING);
			conf.set("table.columns", JSON.serialize(table.get("columns")));

			List<String> partitionCols = o.has("--iw-primary-partition-key")
					? Arrays.asList(o.get("--iw-primary-partition-key").toLowerCase().split(",")) : new ArrayList<>();
			TypeInfo schema = hiveSchema((DBObject) JSON.parse(tableJson), formatUtils, partitionCols, genCrawler ? null : queryColumns(o));
			conf.set("milerix.serial.format", formatUtils.getFormatName());
			conf.set("hive.schema.string", schema.toString());

			DBConfiguration.configureDB(conf, o.get("--driver"), o.get("--connect"), o.get("--username"), o.get("--password"));
			String query = o.get("--query"), splitBy = o.get("--split-by"), bounding = o.get("--boundary-query");
			if (bounding == null && splitBy != null)
				bounding = "SELECT MIN(" + splitBy + "), MAX(" + splitBy + ") FROM ("
						+ query.replace(DataDrivenDBInputFormat.SUBSTITUTE_TOKEN, "(1 = 1)") + ") t1";
			conf.set(DBConfiguration.INPUT_QUERY, query);
			set(conf, DBConfiguration.INPUT_BOUNDING_QUERY, bounding);
			conf.setClass(DBConfiguration.INPUT_CLASS_PROPERTY, SqoopRecord.class, DBWritable.class);
			set(conf, DBConfiguration.INPUT_ORDER_BY_PROPERTY, splitBy);
			// With neither -m nor --num-mappers the stub runs a single map task, unlike stock
			// Sqoop, whose default is four mappers.
			conf.set(MRJobConfig.NUM_MAPS, o.has("-m") ? o.get("-m") : o.has("--num-mappers") ? o.get("--num-mappers") : "1");
			set(conf, "mapreduce.local.map.tasks.maximum", o.get("--iw-max-number-of-parallel-map-tasks"));
			job.setInputFormatClass(genCrawler
					? conf.getClassByName(o.get("--iw-gen-crawl-inputformat")).asSubclass(InputFormat.class)
					: QueryInputFormat.class);

			job.setJarByClass(ImportTool.class);
			job.setMapperClass(GenericCrawlMapper.class);
			job.setMapOutputKeyClass(PrimaryPartitionerKey.class);
			job.setMapOutputValueClass(BytesWritable.class);
			job.setPartitionerClass(KeyPartitioner.class);
			job.setGroupingComparatorClass(PartitionKeyGroupingComparator.class);
			job.setSortComparatorClass(PartitionerKeyComparator.class);
			job.setReducerClass(GenericCrawlReducer.class);
			job.setNumReduceTasks(o.has("--iw-reducers") ? Integer.parseInt(o.get("--iw-reducers")) : 1);
			LazyOutputFormat.setOutputFormatClass(job, formatUtils.getOuputFormatClass());
			MultipleOutputs.addNamedOutput(job, "hive", formatUtils.getOuputFormatClass(), NullWritable.class, Writable.class);
			Path target = new Path(o.get("--target-dir"));
			FileOutputFormat.setOutputPath(job, target);
			conf.setBoolean(FileOutputCommitter.SUCCESSFUL_JOB_OUTPUT_DIR_MARKER, false);
			if (o.has("--compress")) {
				formatUtils.setCompressOutput(job, true);
				set(conf, FileOutputFormat.COMPRESS_CODEC, o.get("--compression-codec"));
			}

			IWJob iwJob = new IWJob(job, IWJob.JOB_TYPE.CRAWL, jobId);
			if (!iwJob.submitAndMonitor())
				return 1;
			long rows = iwJob.getProxyJob().getCounters().findCounter(TaskCounter.MAP_OUTPUT_RECORDS).getValue();
			LOGGER.info("Imported " + rows + " records into " + target);
			IWUtil.updateRetrievedRecs(jobId, rows, jobName);
			// No rows: an empty file still carries the schema the Hive table is made from.
			Path data = new Path(target, formatUtils.getFormatName().toLowerCase());
			FileSystem fs = target.getFileSystem(conf);
			if (!fs.exists(data)) {
				fs.mkdirs(data);
				formatUtils.writeEmptyFile(conf, new Path(data, "part-r-00000"), schema);
			}
			return 0;
		} catch (Exception e) {
			LOGGER.error("Import failed: " + e.getMessage(), e);
			ProgressUtil.addError(o.get("--iw-jobId"), "Import of " + o.get("--mapreduce-job-name") + " failed: " + e.getMessage(), e);
			return 1;
		}
	}

	/**
	 * The table's columns in document order with their Hive types, only those the query returns (when given), then the
	 * query's columns the document lacks yet (a schema patch's new column, typed from the query); primary partition
	 * columns last.
	 */
	static TypeInfo hiveSchema(DBObject table, FormatUtils formatUtils, List<String> partitionCols, Map<String, Column> queryColumns) {
		DBObject masked = (DBObject) ((DBObject) table.get("ingestion_configuration")).get("maskedColumns");
		Map<String, Column> columns = FormatUtils.getQueryOrderColumnsMap(table);
		if (queryColumns != null) {
			columns.keySet().retainAll(queryColumns.keySet());
			queryColumns.forEach(columns::putIfAbsent);
		}
		List<String> names = new ArrayList<>();
		for (String name : columns.keySet())
			if (!partitionCols.contains(name))
				names.add(name);
		names.addAll(partitionCols);
		List<TypeInfo> types = new ArrayList<>();
		for (String name : names)
			types.add(formatUtils.getHiveType(name, columns.get(name), masked != null && masked.get(columns.get(name).getName()) != null));
		return TypeInfoFactory.getStructTypeInfo(names, types);
	}

	/** The --query's columns (cleaned, lower-cased name) in query order, read as Sqoop does: run with (1 = 0) for $CONDITIONS. */
	static Map<String, Column> queryColumns(SqoopOptions o) throws SQLException {
		Map<String, Column> columns = new LinkedHashMap<>();
		try (Connection c = DriverManager.getConnection(o.get("--connect"), o.get("--username"), o.get("--password"));
				Statement s = c.createStatement();
				ResultSet rs = s.executeQuery(o.get("--query").replace(DataDrivenDBInputFormat.SUBSTITUTE_TOKEN, "(1 = 0)"))) {
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++)
				columns.put(IWUtil.removeNonAlplaNumericChars(md.getColumnLabel(i)).toLowerCase(), new Column(new BasicDBObject("name",
						md.getColumnLabel(i)).append("sqlType", md.getColumnType(i)).append("precision", md.getPrecision(i)).append("scale", md.getScale(i))));
		}
		return columns;
	}

	private static void set(Configuration conf, String key, String value) {
		if (value != null)
			conf.set(key, value);
	}
}
