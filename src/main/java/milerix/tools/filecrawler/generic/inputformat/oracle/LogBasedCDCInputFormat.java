/*
 * Reads database rows through Sqoop's DataDrivenDBInputFormat and turns each one into a Hive
 * struct object. Splits and configuration pass straight through to the wrapped Sqoop format. The
 * inner record reader wraps the Sqoop reader for the same split. For each row it reads the Sqoop
 * record's field map and hands the OPERATION, CDCTIMESTAMP, CDCDATE, SQL_REDO and SCN columns to
 * IWOracleSQLParser. It then converts the returned string map into Writables shaped by the Hive
 * schema in "hive.schema.string". initialize must run before nextKeyValue, because it builds the
 * object inspector that every conversion uses.
 */
package milerix.tools.filecrawler.generic.inputformat.oracle;

import com.cloudera.sqoop.lib.SqoopRecord;
import com.cloudera.sqoop.mapreduce.db.DataDrivenDBInputFormat;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.cdc.IWOracleSQLParser;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.parser.CCJSqlParserManager;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.sqoop.mapreduce.DBWritable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A binder class for {@link DataDrivenDBInputFormat} and {@link LogBasedCDCRecordReader}.
 */
public class LogBasedCDCInputFormat  extends InputFormat <LongWritable, Object> implements Configurable {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogBasedCDCInputFormat.class);

    /**
     * Holds the job configuration on this class's behalf, since setConf and getConf delegate to
     * it, and supplies both splits and the underlying row reader.
     */
    private DataDrivenDBInputFormat<DBWritable> dbInputFormat;

    public LogBasedCDCInputFormat() {
        dbInputFormat = new DataDrivenDBInputFormat() ;
        LOGGER.info("Using logbased input format");
    }

    public List<InputSplit> getSplits(JobContext context) throws IOException, InterruptedException {
        LOGGER.info("Getting splits");
        // Splits are returned unchanged, so each split is whatever range of the query the Sqoop
        // format produces.
        return dbInputFormat.getSplits(context);
    }

    @Override
    public RecordReader<LongWritable,Object> createRecordReader(InputSplit split, TaskAttemptContext context)
            throws IOException, InterruptedException {
        LOGGER.info("Creating instance of " + this.getClass().getName() + ". ");
        // The Sqoop reader is created for the same split but not initialized here; the wrapper's
        // initialize does that after building the schema.
        return new LogBasedCDCRecordReader(dbInputFormat.createRecordReader(split, context), context);
    }

    /**
     * Wraps the record reader of {@link DataDrivenDBInputFormat} and converts its records to in-memory Hive objects.
     */
    class LogBasedCDCRecordReader extends RecordReader<LongWritable,Object> {
        RecordReader <LongWritable,DBWritable> dbRecordReader;
        private TypeInfo hiveSchema;
        private SettableStructObjectInspector recordOip;
        /**
         * Starts as an empty struct from the inspector, then is replaced by each converted row, or
         * by null when the parser yields no values.
         */
        private Object  currentValue;
        private LongWritable currentKey;
        private Configuration jobConf;
        private FormatUtils formatUtils;

        public LogBasedCDCRecordReader(RecordReader<LongWritable, DBWritable> dbRecordReader, TaskAttemptContext context) {
            this.dbRecordReader = dbRecordReader;
        }

        @Override
        public void initialize(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
            LOGGER.info("Initializing  " + this.getClass().getName() + ". ");
            formatUtils = FormatUtilsFactory.getFormatUtil(context.getConfiguration());
            jobConf = context.getConfiguration();
            // The property must hold a Hive struct type string, for example
            // "struct<id:int,name:string>"; the inspector built from it fixes the field order and
            // types of every record produced.
            hiveSchema = TypeInfoUtils.getTypeInfoFromTypeString(jobConf.get("hive.schema.string"));
            recordOip = formatUtils.getSettableStructObjectInspector(hiveSchema);
            currentValue = recordOip.create();
            dbRecordReader.initialize(split, context);
        }

        @Override
        public boolean nextKeyValue() throws IOException, InterruptedException {
            // Conversion runs only when the Sqoop reader advanced; at end of input the key and
            // value keep the last row's contents.
            boolean flag = dbRecordReader.nextKeyValue();
            if (flag) {
                fillCurrentKeyAndValue();
            }
            return flag;
        }


        private void fillCurrentKeyAndValue() throws IOException, InterruptedException {
            // The Sqoop value is cast to SqoopRecord, so any other DBWritable type fails here with
            // ClassCastException.
            currentValue = convertToInMemObj((SqoopRecord) dbRecordReader.getCurrentValue());
            if (currentValue == null) {
                // A key of -1 paired with a null value marks a row whose parsed map was empty;
                // otherwise the Sqoop reader's own key is passed on.
                currentKey = new LongWritable(-1);
            } else {
                currentKey = dbRecordReader.getCurrentKey();
            }
        }

        @Override
        public LongWritable getCurrentKey() throws IOException, InterruptedException {
            return currentKey;
        }

        @Override
        public Object getCurrentValue() throws IOException, InterruptedException {
            return currentValue;
        }

        /**
         * Converts Sqoop generated SqoopRecord to In Memory Object.
         */
        protected Object convertToInMemObj(SqoopRecord currentValue) {
            Map<String, Object> in = currentValue.getFieldMap();
            return convertToInMemObj(in, recordOip);
        }


        /**
         * Columns are looked up by fixed upper-case names; CDCTIMESTAMP, CDCDATE and SCN go
         * through toString, so a missing one raises NullPointerException, which is then wrapped
         * like any other failure.
         */
        protected Object convertToInMemObj(Map<String, Object> recordMap, SettableStructObjectInspector recordOip) {
            try {
                CCJSqlParserManager pm = new CCJSqlParserManager();
                String operation = (String) recordMap.get("OPERATION");
                String timestamp = recordMap.get("CDCTIMESTAMP").toString() ;
                String date = recordMap.get("CDCDATE").toString() ;
                String sql_redo = (String) recordMap.get("SQL_REDO");
                String scn = recordMap.get("SCN").toString();
                String ROWID = null;

                // The parser also receives the job configuration; an empty map means the statement
                // produced no values, and null is returned instead of a record.
                Map<String, String> valueMap = IWOracleSQLParser.parseQuery(operation, timestamp, sql_redo, scn, jobConf, date);
                if (valueMap.isEmpty()) {
                    return null;
                }
                // Strings become Writables in the inspector's field order and are then packed into
                // one struct object.
                List<Object> record = FormatUtils.stringMapToWritables(valueMap, recordOip);
                return FormatUtils.getInMemObj(recordOip, record.toArray());
            } catch (Exception e) {
                e.printStackTrace();
                throw new IWException(e);
            }
        }


        @Override
        public float getProgress() throws IOException, InterruptedException {
            // Progress is the Sqoop reader's progress through its split.
            return dbRecordReader.getProgress();
        }

        @Override
        public void close() throws IOException {
            dbRecordReader.close();
        }
    }

    @Override
    public void setConf(Configuration conf) {
        // This class keeps no configuration of its own; the wrapped format holds it.
        dbInputFormat.setConf(conf);
    }

    @Override
    public Configuration getConf() {
        return dbInputFormat.getConf();
    }
}
