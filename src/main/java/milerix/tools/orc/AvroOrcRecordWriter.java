/*
 * Converts Avro records to ORC rows and writes them to one file. The constructor parses the ORC
 * struct type from the orc.schema.string setting, reads the Avro output key schema from the job,
 * and builds the field maps that OrcUtils.toOrc uses for each row. The ORC writer is opened on the
 * first write. If nothing was written, close opens one with an empty struct inspector, so the path
 * gets a file even for an empty task.
 */
package milerix.tools.orc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.mapred.AvroKey;
import org.apache.avro.mapreduce.AvroJob;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.io.orc.OrcFile;
import org.apache.hadoop.hive.ql.io.orc.OrcStruct;
import org.apache.hadoop.hive.ql.io.orc.Writer;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.hive.shims.ShimLoader;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public class AvroOrcRecordWriter extends RecordWriter<AvroKey<GenericRecord>, NullWritable> {

    private Writer writer = null;
    private final Path path;
    /**
     * Shared by both places that open the writer; its inspector is set just before each
     * createWriter call.
     */
    private final OrcFile.WriterOptions options;
    private TypeInfo recordTypeInfo = null;
    /**
     * Settable struct inspector over the ORC type, handed to OrcUtils to build field maps and
     * rows.
     */
    private SettableStructObjectInspector recordOip = null;
    Map<String, TypeInfo> avroFieldToOrcType;
    Map<String, String> orcToAvro;
    /**
     * Standard Java inspector for the same type, matching the List<Object> rows that toOrc
     * returns; the writer reads rows through it.
     */
    private ObjectInspector joip = null;

    public AvroOrcRecordWriter(TaskAttemptContext context, Path path) {
        this.path=path;

        this.options = OrcFile.writerOptions(ShimLoader.getHadoopShims()
                .getConfiguration(context));


        // Both this ORC type string and the Avro output key schema must be in the job
        // configuration before the task starts.
        String orcStruc = context.getConfiguration().get("orc.schema.string");

        Schema schema = AvroJob.getOutputKeySchema(context.getConfiguration());


        recordTypeInfo =   TypeInfoUtils.getTypeInfoFromTypeString(orcStruc);


        recordOip =  (SettableStructObjectInspector) OrcStruct
                .createObjectInspector(recordTypeInfo);

        avroFieldToOrcType =   OrcUtils.getAvroToOrcTypeMap(schema,
                recordOip);

        orcToAvro = OrcUtils.getOrcToAvroFldMap(schema, recordOip);
        this.joip = TypeInfoUtils.getStandardJavaObjectInspectorFromTypeInfo(recordTypeInfo);
    }

    @Override
    public void write(AvroKey<GenericRecord> key, NullWritable value)
            throws IOException, InterruptedException {
        if (writer == null) {
            // The writer is created lazily with the standard Java object inspector

            options.inspector(this.joip);
            writer =   OrcFile.createWriter(path, options);
        }

        // Each Avro record becomes a list of column values, built with the maps made in the
        // constructor.
        List<Object> row =  OrcUtils.toOrc(key.datum(),
                recordOip, avroFieldToOrcType, orcToAvro);

        writer.addRow(row);
    }

    @Override
    public void close(TaskAttemptContext context) throws IOException,
            InterruptedException {

        // No row was written, so no writer exists yet. An empty struct inspector is enough to
        // create a file with no columns, and close below then always has a writer to close.
        if (writer == null) {

            ObjectInspector inspector = ObjectInspectorFactory
                    .getStandardStructObjectInspector(new ArrayList<String>(),
                            new ArrayList<ObjectInspector>());
            options.inspector(inspector);
            writer =  OrcFile.createWriter(path, options);

        }
        // Closing flushes buffered rows and finishes the ORC file at path.
        writer.close();

    }

}
