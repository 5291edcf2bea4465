/*
 * Input format for Avro files that leaves split planning and Avro reading to Sqoop's
 * AvroInputFormat and wraps each created reader in AvroToHiveWritableReader, so mappers receive
 * record counters as keys and Hive writable structs as values.
 */
package milerix.discovery.filecrawler.generic.avro.inputformat;

import java.io.IOException;
import java.util.List;

import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.sqoop.mapreduce.AvroInputFormat;

public class AvroToHivewritableInputFormat extends InputFormat<LongWritable,Object> {


    AvroInputFormat<GenericRecord> inputformat = new AvroInputFormat();

    public List<InputSplit> getSplits(JobContext jobContext) throws IOException, InterruptedException {
        return inputformat.getSplits(jobContext);
    }

    public RecordReader<LongWritable, Object> createRecordReader(InputSplit inputSplit, TaskAttemptContext taskAttemptContext) throws IOException, InterruptedException {
        // The delegate reader is returned uninitialized; the wrapper's initialize initializes it
        // first.
        RecordReader reader = inputformat.createRecordReader(inputSplit,taskAttemptContext);
        return new AvroToHiveWritableReader(reader);
    }
}
