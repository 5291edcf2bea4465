/*
 * Turns each block of a text log split into one Hive struct object. A block opens with a line
 * starting "--" that carries an offset, continues with SQL lines, and closes with a line equal to
 * "GO" in any case. The SQL lines are joined with spaces and parsed by IWSybaseSQLParser into a
 * column-to-string map. That map is tagged with the offset under "ZIW_OFFSET" and converted to
 * Writables in the order of the Hive schema from "hive.schema.string". A LineRecordReader supplies
 * the lines, and one nextKeyValue call consumes a whole block.
 */
package milerix.tools.filecrawler.generic.inputformat.oracle;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.cdc.IWSybaseSQLParser;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.LineRecordReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SybaseRecordReader extends RecordReader<LongWritable, Object> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SybaseInputFormat.class);
    LineRecordReader reader;
    Object hiveRecord;
    private Configuration jobConf;
    private TypeInfo hiveSchema;
    private SettableStructObjectInspector recordOip;
    private FormatUtils formatUtils;
    private Map<String, String> valueMap;
    private LongWritable currentKey;
    @Override
    public void initialize(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
        reader = new LineRecordReader();
        reader.initialize(split, context);
        LOGGER.info("Initializing  " + this.getClass().getName() + ". ");
        formatUtils = FormatUtilsFactory.getFormatUtil(context.getConfiguration());
        jobConf = context.getConfiguration();
        // These fixed end timestamp and date strings are written into the same configuration
        // object later handed to the parser, replacing any values the job set.
        jobConf.set("end.timestamp.string", "2999-12-12 12:12:12");
        jobConf.set("end.date.string", "2999-12-12");
        hiveSchema = TypeInfoUtils.getTypeInfoFromTypeString(jobConf.get("hive.schema.string"));
        recordOip = formatUtils.getSettableStructObjectInspector(hiveSchema);
        // Placeholder record until the first block is converted.
        hiveRecord = recordOip.create();
    }

    @Override
    public boolean nextKeyValue() throws IOException, InterruptedException {


        if(reader.nextKeyValue()){
            // convert advances the line reader through the block, so afterwards the reader sits on
            // the GO line.
            valueMap = convert(reader);
            hiveRecord = fillCurrentKeyValue();
            return true;
        }
        return false;
    }

    /**
     * An empty parse result yields a null value and a key of -1; otherwise the strings become
     * Writables in schema order and are packed into a struct.
     */
    private Object fillCurrentKeyValue() throws IOException {
        if(valueMap.isEmpty()){
            currentKey = new LongWritable(-1);
            return null;
        }
        List<Object> record = FormatUtils.stringMapToWritables(valueMap, recordOip);
        return FormatUtils.getInMemObj(recordOip, record.toArray());
    }

    private Map<String, String> convert(LineRecordReader reader) throws IOException {
        Map<String, String> valueMapwithOffset = null;
        String line = reader.getCurrentValue().toString();
        List<String> lines = new ArrayList<>();
        // The first line of every block must begin with "--"; otherwise IWException is thrown.
        validate(line);
        String offset = extractScn(line);
        while (reader.nextKeyValue()){
            String value = reader.getCurrentValue().toString();
            // The whole line must equal GO ignoring case; surrounding spaces are not trimmed, so "
            // GO" counts as SQL.
            if(!"GO".equalsIgnoreCase(value)){
                lines.add(value);
            } else{
                String singleLineQuery = linesToQuery(lines);
                valueMapwithOffset = IWSybaseSQLParser.parseQuery(singleLineQuery, jobConf);
                // The offset is added only to a non-empty map, so a map with no parsed values
                // stays empty and is treated as a skipped record.
                if(!valueMapwithOffset.isEmpty()) {
                    valueMapwithOffset.put("ZIW_OFFSET", offset);
                }
                return valueMapwithOffset;
            }

        }
        // Reached when the line reader runs out before a GO line closes the block.
        throw new IWException("Not able to find go in the log file split");
    }

    /**
     * Example: "--INSERT-12345-" loses "--INSERT-" to give "12345-", then every remaining dash is
     * removed, leaving "12345". The checks match anywhere in the line, in the order INSERT,
     * UPDATE, DELETE.
     */
    private String extractScn(String line) {
        if (line.contains("INSERT")) {
            line = line.replace("--INSERT-", "");
        } else if (line.contains("UPDATE")) {
            line = line.replace("--UPDATE-", "");
        } else if (line.contains("DELETE")) {
            line = line.replace("--DELETE-", "");
        }
        line = line.replace("-", "");
        return line;
    }

    private String linesToQuery(List<String> lines) {
        String query = "";
        for(String line: lines){
            // Every occurrence of the text FIRST is removed from each line. Each line is followed
            // by one space, so ["insert into t", "values (1)"] becomes "insert into t values (1)
            // ".
            line = line.replace("FIRST", "");
            query= query + line + " ";
        }
        return query;
    }

    private void validate(String line){
        if(!line.startsWith("--")){
            throw new IWException("No comment found in the beginning of the split");
        }
    }

    @Override
    public LongWritable getCurrentKey() throws IOException, InterruptedException {
        // For a real record this returns the line reader's key, which is the byte offset of the
        // block's GO line, because convert left the reader there.
        if(valueMap.isEmpty()){
            return currentKey;
        }
        return reader.getCurrentKey();
    }

    @Override
    public Object getCurrentValue() throws IOException, InterruptedException {
        return hiveRecord;
    }

    @Override
    public float getProgress() throws IOException, InterruptedException {
        // Progress is the line reader's position within the split.
        return reader.getProgress();
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
