/*
 * Reads ORC files as Avro records for MapReduce. Splits come from Hive's OrcNewInputFormat, and
 * each split gets an ORCAvroKeyRecordReader built from an ORC reader over the split's file, plus
 * the split's start offset and length. The date and datetime format keys must be in the
 * configuration before readers are created. setDateTimeFormats puts default patterns there, and
 * createRecordReader refuses to start without them.
 */
package milerix.tools.orc;

import milerix.tools.ExceptionHandling.IWException;

import java.io.IOException;
import java.util.List;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.mapred.AvroKey;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.io.orc.OrcFile;
import org.apache.hadoop.hive.ql.io.orc.OrcNewInputFormat;
import org.apache.hadoop.hive.shims.ShimLoader;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ORCAvroInputFormat extends InputFormat<AvroKey<GenericRecord>,NullWritable> {

    private static final Logger LOG = LoggerFactory.getLogger(ORCAvroInputFormat.class);

    /**
     * Passed to every record reader; it stays null unless a subclass assigns it.
     */
    protected String avroSchemaConfKey = null;


    public static String ORC_DATE_FORMAT_KEY="iw.orc.record.format.date";
    public static String ORC_DATE_TIME_FORMAT_KEY="iw.orc.record.format.datetime";

    /**
     * Call while setting up the job, before submission, so the values reach the task
     * configuration: a year-month-day date pattern and a datetime pattern that adds 24-hour time
     * to the second.
     */
    public static void setDateTimeFormats(Job job) {
        job.getConfiguration().set(ORC_DATE_FORMAT_KEY, "yyyy-MM-dd");
        job.getConfiguration().set(ORC_DATE_TIME_FORMAT_KEY, "yyyy-MM-dd HH:mm:ss");
    }
    @Override
    public RecordReader<AvroKey<GenericRecord>, NullWritable> createRecordReader(InputSplit inputSplit, TaskAttemptContext context) throws IOException, InterruptedException {
        // The cast requires file-based splits.
        FileSplit fileSplit=(FileSplit) inputSplit;
        Path path = fileSplit.getPath();

        Configuration conf = ShimLoader.getHadoopShims().getConfiguration(context);

       // A task stops here if either key is absent, instead of running the reader without a
       // format.
       if(conf.get(ORC_DATE_FORMAT_KEY)==null || conf.get(ORC_DATE_TIME_FORMAT_KEY)==null){
            throw new IWException(ORC_DATE_FORMAT_KEY+" / "+ORC_DATE_TIME_FORMAT_KEY+" config not provided");
        }
        // The split's start and length are passed along with the reader opened over the whole
        // file.
        return new ORCAvroKeyRecordReader(
                                            OrcFile.createReader(path, OrcFile.readerOptions(conf)),ShimLoader.getHadoopShims().getConfiguration(context),avroSchemaConfKey,fileSplit.getStart(),fileSplit.getLength());
    }

    @Override
    public List<InputSplit> getSplits(JobContext job) throws IOException, InterruptedException {
        // Split computation is delegated unchanged, so split boundaries follow Hive's ORC input
        // format.
        return  new OrcNewInputFormat().getSplits(job);
    }
}
