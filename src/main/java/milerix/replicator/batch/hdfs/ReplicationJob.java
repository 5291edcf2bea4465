/*
 * main reads the arguments into a Configuration and an option map, fills in default cluster roots,
 * and runs the one step requested. Step 1, findChanges, walks the source tree on the driver,
 * compares each file with the destination, and writes one tab-separated file. Step 2 reads that
 * file with KeyValueTextInputFormat, which splits each line at its first tab. Stage2InputMapper
 * spreads the records by source file hash over reducers that checksum or copy. With encryption
 * zones, a map-only job copies from the checksum output. Any failed job throws IOException and
 * stops the step.
 */
package milerix.replicator.batch.hdfs;

import milerix.replicator.batch.hive.Stage2CksumCopyMapper;
import milerix.replicator.batch.hive.Stage2CksumReducer;
import milerix.replicator.batch.hive.Stage2DirectoryCopyReducer;
import milerix.replicator.common.FsUtils;
import milerix.replicator.incremental.ReplicationUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.KeyValueTextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.json.simple.JSONArray;
import org.json.simple.JSONValue;

/**
 * Batch HDFS replication of -source into -destination, one step per call.
 * Step 1 compares the two trees and writes "action \t source file \t destination directory \t
 * size" to -log/stage1 for each file to add (a) or update (u), as far as -operations allows.
 * Step 2 copies those files with a MapReduce job whose results go to -log/stage2; when the source
 * has encryption zones a first job computes checksums (-log/stage2_cksum) and a second copies.
 * Options: -Dkey=value, -conf=file, -source, -destination, -log, -temp, -step, -operations,
 * -workflow-run-id, -task-id, -selected-schema (a JSON array of directories under -source, or null).
 */
public class ReplicationJob {
    private static final Log LOG = LogFactory.getLog(ReplicationJob.class);

    public static void main(String[] args) throws Exception {
        Configuration conf = new Configuration();
        Map<String, String> options = new HashMap<>();
        // Options come in pairs: "-source /x" stores source=/x, and the i++ inside skips the
        // value.
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("-D")) {
                // Splits at the first "=" only, so "-Da=b=c" sets a to "b=c".
                String[] keyValue = args[i].substring(2).split("=", 2);
                conf.set(keyValue[0], keyValue[1]);
            } else if (args[i].startsWith("-conf=")) {
                conf.addResource(new Path(args[i].substring("-conf=".length())));
            } else {
                // The option name loses its dash. A trailing option with no value throws
                // ArrayIndexOutOfBoundsException.
                options.put(args[i].substring(1), args[++i]);
            }
        }
        Path source = new Path(options.get("source"));
        Path log = new Path(options.get("log"));
        // setIfUnset keeps values already given by -D or a -conf file; the options are only
        // defaults.
        conf.setIfUnset("milerix.replicator.clusters.src.hdfs.root", options.get("source"));
        conf.setIfUnset("milerix.replicator.clusters.dest.hdfs.root", options.get("destination"));
        conf.setIfUnset("milerix.replicator.clusters.dest.hdfs.tmp", options.get("temp"));
        // The run id is always set from the option and overrides any configured value.
        conf.set("milerix.replicator.workflow.run.id", options.get("workflow-run-id"));
        String jobName = "replication " + options.get("workflow-run-id") + " " + options.get("task-id");
        // step is compared as text, and anything other than "1" or "2" is rejected below.
        if ("1".equals(options.get("step"))) {
            findChanges(conf, source, new Path(options.get("destination")), new Path(log, "stage1"),
                    Arrays.asList(options.get("operations").split(",")), options.get("selected-schema"));
        } else if ("2".equals(options.get("step"))) {
            FileSystem srcFs = source.getFileSystem(conf);
            Path stage1 = new Path(log, "stage1");
            Path stage2 = new Path(log, "stage2");
            // The encryption zone check decides between the single copy job and the
            // checksum-then-copy pair.
            if (ReplicationUtils.getListOfEncryptionZones(conf, srcFs).isEmpty()) {
                run(createJob(conf, jobName + " copy", stage1, stage2, Stage2DirectoryCopyReducer.class));
            } else {
                Path cksum = new Path(log, "stage2_cksum");
                // The checksum job's output, read through the part-* glob, is the copy job's
                // input.
                run(createJob(conf, jobName + " checksum", stage1, cksum, Stage2CksumReducer.class));
                Job copy = Job.getInstance(conf, jobName + " copy");
                copy.setJarByClass(ReplicationJob.class);
                copy.setInputFormatClass(KeyValueTextInputFormat.class);
                FileInputFormat.addInputPath(copy, new Path(cksum, "part-*"));
                copy.setMapperClass(Stage2CksumCopyMapper.class);
                // With zero reducers, each mapper writes its output straight to stage2.
                copy.setNumReduceTasks(0);
                setOutput(copy, stage2);
                run(copy);
            }
        } else {
            throw new IllegalArgumentException("Unknown step " + options.get("step"));
        }
    }

    private static Job createJob(Configuration conf, String name, Path input, Path output,
                                 Class<? extends Reducer> reducer) throws IOException {
        Job job = Job.getInstance(conf, name);
        job.setJarByClass(ReplicationJob.class);
        job.setInputFormatClass(KeyValueTextInputFormat.class);
        FileInputFormat.addInputPath(job, input);
        // Both step-2 jobs built here use the same mapper; only the reducer differs.
        job.setMapperClass(Stage2InputMapper.class);
        job.setMapOutputKeyClass(LongWritable.class);
        job.setMapOutputValueClass(Text.class);
        job.setReducerClass(reducer);
        setOutput(job, output);
        return job;
    }

    private static void setOutput(Job job, Path output) {
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        FileOutputFormat.setOutputPath(job, output);
        // Registers the "output" named output so tasks can write to it through MultipleOutputs.
        MultipleOutputs.addNamedOutput(job, "output", TextOutputFormat.class, Text.class, Text.class);
    }

    private static void run(Job job) throws IOException, InterruptedException, ClassNotFoundException {
        // waitForCompletion(true) blocks and prints progress. A false result becomes an
        // IOException, so the jobs after it never start.
        if (!job.waitForCompletion(true)) {
            throw new IOException("Job " + job.getJobName() + " failed");
        }
    }

    /**
     * Lists the source files (under the selected directories only, when given) and records each
     * one that is missing at the destination (a) or differs from it (u).
     */
    private static void findChanges(Configuration conf, Path source, Path destination, Path output,
                                    List<String> operations, String selectedSchema) throws IOException {
        FileSystem srcFs = source.getFileSystem(conf);
        FileSystem destFs = destination.getFileSystem(conf);
        List<Path> roots = new ArrayList<>();
        // Both Java null and the literal "null" mean the whole source tree.
        if (selectedSchema == null || "null".equals(selectedSchema)) {
            roots.add(source);
        } else {
            // Each array element is a directory under source, e.g. ["db1","db2"] gives source/db1
            // and source/db2.
            for (Object directory : (JSONArray) JSONValue.parse(selectedSchema)) {
                roots.add(new Path(source, directory.toString()));
            }
        }
        // The source path with a trailing slash, cut from each file path to get its relative part.
        // With source /data, /data/db1/t/f becomes db1/t/f, which maps to destination/db1/t/f.
        String sourcePrefix = FsUtils.getPathWithSlash(srcFs.makeQualified(source).toUri().getPath());
        // Defaults to true and is passed to equalFiles for each comparison.
        boolean syncTimes = conf.getBoolean("milerix.replicator.copy.sync_modified_times", true);
        try (Writer writer = new OutputStreamWriter(
                output.getFileSystem(conf).create(new Path(output, "part-m-00000"), true), StandardCharsets.UTF_8)) {
            for (Path root : roots) {
                // Recursive listFiles returns files only, so empty directories produce no record.
                RemoteIterator<LocatedFileStatus> files = srcFs.listFiles(root, true);
                while (files.hasNext()) {
                    FileStatus file = files.next();
                    String relative = file.getPath().toUri().getPath().substring(sourcePrefix.length());
                    Path destFile = new Path(destination, relative);
                    String action = null;
                    // A missing file gives "a", an existing file that differs gives "u", and an
                    // equal file gives nothing.
                    if (!destFs.exists(destFile)) {
                        action = "a";
                    } else if (!FsUtils.equalFiles(srcFs, file, destFs, destFs.getFileStatus(destFile), syncTimes,
                            conf)) {
                        action = "u";
                    }
                    // Actions not listed in -operations are dropped, e.g. "a" alone skips every
                    // update.
                    if (action != null && operations.contains(action)) {
                        // Records the destination's parent directory, not the file path, followed
                        // by the size in bytes.
                        writer.write(ReplicationUtils.genValue(action, file.getPath().toString(),
                                destFile.getParent().toString(), String.valueOf(file.getLen())) + "\n");
                    }
                }
            }
        }
        LOG.info("Changes written to " + output);
    }

    /**
     * Spreads the stage 1 records over the reducers by source file.
     */
    public static class Stage2InputMapper extends Mapper<Text, Text, LongWritable, Text> {
        @Override
        protected void map(Text action, Text value, Context context) throws IOException, InterruptedException {
            // The key is the source path's hash widened to long, so records for one file always
            // reach the same reducer under hash partitioning.
            context.write(new LongWritable(value.toString().split("\t")[0].hashCode()), value);
        }
    }
}
