/*
 * Map-only task that turns each deserialized table row into one text line of selected column
 * values. setup must run first: it reads the separator, format, row type, column list and optional
 * filter from the Configuration. It then resolves each column to a struct field through a settable
 * struct object inspector. map drops rows that fail the filter and joins the chosen fields with
 * the separator, writing the line under a NullWritable key.
 */
package milerix.tools.hive.dump;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;
import milerix.tools.format.Hdp3WritableUtils;
import milerix.tools.mrcommons.IWHelper;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.serde2.io.TimestampWritable;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class HiveDumpMapper extends Mapper<Writable, Object, NullWritable, Text> {
    String fieldSeparator;
    private FormatUtils inFormatUtils;
    String format;
    TypeInfo inputRecordTypeInfo;
    /**
     * Reads field values out of each row object; built once per task from the row type.
     */
    SettableStructObjectInspector oip;
    /**
     * Field references in the order of the configured column list, which fixes the output column
     * order.
     */
    List<StructField> fields;
    StructField filterField;
    List<String> columns;
    WritableComparable filterVal;

    public static final Logger LOG = Logger.getLogger(HiveDumpMapper.class);

    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
        super.setup(context);

        fieldSeparator = getfieldSeparator(context.getConfiguration());

        inFormatUtils = FormatUtilsFactory.getFormatUtil(context.getConfiguration());
        format = inFormatUtils.getFormatName().toLowerCase();

        inputRecordTypeInfo = IWHelper.getTypeInfo(context.getConfiguration());

        oip = inFormatUtils.getSettableStructObjectInspector(inputRecordTypeInfo);

        fields = new ArrayList<>();
        JSONParser parser = new JSONParser();
        JSONArray columnsArray;
        try {
            columnsArray = (JSONArray) parser.parse(context.getConfiguration().get("dump.output.column.list"));
        } catch (ParseException e) {
            LOG.error(e);
            throw new IWException(e);
        }

        columns = new ArrayList<>();
        for (Object jsonObject : columnsArray) {
            // Column names are lowercased before lookup.
            fields.add(oip.getStructFieldRef(jsonObject.toString().toLowerCase()));
        }
        String filterColumn = getFilterColumn(context.getConfiguration());
        if (filterColumn != null) {
            // The filter column is looked up by its name exactly as configured.
            filterField = oip.getStructFieldRef(filterColumn);
            filterVal = getFilterValue(context.getConfiguration());
        }
    }


    private String getfieldSeparator(Configuration configuration) {
        return configuration.get("dump.output.field.delimiter");
    }

    private String getFilterColumn(Configuration configuration) {
        return configuration.get("dump.output.filter.column");
    }

    protected WritableComparable getFilterValue(Configuration configuration) {
        String stringVal = configuration.get("dump.output.filter.value");

        // Timestamp.valueOf accepts only the yyyy-[m]m-[d]d hh:mm:ss[.f...] form and throws
        // IllegalArgumentException otherwise, which fails setup.
        Timestamp timestamp = Timestamp.valueOf(stringVal);
        // Hive 3 reads timestamps as TimestampWritableV2, which TimestampWritable cannot compare with
        if (Hdp3WritableUtils.isHdp3()) {
            return (WritableComparable) Hdp3WritableUtils.getTWV2(timestamp.getTime());
        }
        return new TimestampWritable(timestamp);

    }

    @Override
    public void map(Writable key, Object value, Context context)
            throws IOException, InterruptedException {
        StringBuilder output = new StringBuilder();

        // Null rows produce no output line.
        if (value == null) {
            return;
        }

        // Skip records whose filter column is missing or older than the filter value
        if (filterField != null) {
            Object filterValFromData = oip.getStructFieldData(value, filterField);
            if (filterValFromData == null) {
                return;
            }
            // A row is kept only when its value is equal to or later than the filter value: with a
            // filter of 10:00, a row at 10:00 passes and one at 09:59 is dropped.
            if (filterVal.compareTo(filterValFromData) > 0) {
                return;
            }
        }

        for (int i = 0; i < fields.size(); i++) {
            Object datum = oip.getStructFieldData(value, fields.get(i));
            // A null value contributes an empty field while the separator is still written, so
            // every line has the same field count: fields a, null, c with separator comma give
            // a,,c.
            if (datum != null) {
                // The value's own string form is written.
                output.append(datum);
            }
            if (i < fields.size() - 1) {
                output.append(fieldSeparator);
            }
        }

        context.write(NullWritable.get(), new Text(output.toString()));
    }
}
