/*
 * Configures a map-only Hadoop job, without submitting it, that reads a table's stored files and
 * writes selected columns as delimited text lines. Everything the mapper needs travels through the
 * job Configuration under the keys HiveDumpMapper reads in its setup: the schema, the separators,
 * the column list as a JSON array and an optional timestamp filter.
 */
package milerix.tools.hive.dump;

import milerix.tools.format.FormatUtils;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.utils.IngestionFileSystemUtil;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.json.simple.JSONArray;

public class HiveDumpHelper {
    public IWJob configureMapJob(String hivePath, String outputPath, List<String> columnList, String fieldSeparator,
                                 String rowSeparator, FormatUtils formatUtils, String tableId, String tableName,
                                 String filterColumnName, Timestamp filterColumnValue, String jobId) throws IOException {
        Configuration conf = IngestionFileSystemUtil.getConf();
        // Lets input directories with nested partition subfolders be read in full rather than only
        // their top-level files.
        conf.set("mapreduce.input.fileinputformat.input.dir.recursive", "true");
        conf.set("hive.schema.string", formatUtils.getHiveSchema(new Path(hivePath), FileSystem.get(conf), tableId).toString());
        conf.set("dump.output.field.delimiter", fieldSeparator);
        conf.set(TextOutputFormat.NEWLINE_DELIMITER, rowSeparator);
        conf.set("milerix.serial.format", formatUtils.getFormatName().toLowerCase());
        JSONArray columnJsonArray = new JSONArray();
        for (String columnName : columnList) {
            columnJsonArray.add(columnName);
        }
        conf.set("dump.output.column.list", columnJsonArray.toJSONString());
        // filterColumnValue must be non-null whenever filterColumnName is set. Its toString form,
        // yyyy-mm-dd hh:mm:ss.f, is what the mapper parses back with Timestamp.valueOf.
        if (filterColumnName != null) {
            conf.set("dump.output.filter.column", filterColumnName);
            conf.set("dump.output.filter.value", filterColumnValue.toString());
        }
        Job job = Job.getInstance(conf);
        job.setInputFormatClass(formatUtils.getInputFormatClass());
        job.setOutputFormatClass(TextOutputFormat.class);
        job.setOutputKeyClass(NullWritable.class);
        job.setOutputValueClass(Text.class);
        job.setJobName("Hive Dump " + tableName + " " + tableId);
        job.setMapperClass(HiveDumpMapper.class);
        // With zero reducers, each mapper's output goes straight to the output format under
        // outputPath.
        job.setNumReduceTasks(0);

        FileInputFormat.setInputPaths(job, new Path(hivePath));
        FileOutputFormat.setOutputPath(job, new Path(outputPath));

        IWJob iwJob = new IWJob(job, IWJob.JOB_TYPE.HIVE_DUMP, jobId);
        return iwJob;
    }
}
