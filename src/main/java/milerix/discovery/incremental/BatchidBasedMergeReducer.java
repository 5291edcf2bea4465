/*
 * Merges the change records of one key into the current view, and optionally into a history view,
 * ordering them by a batch id column named in the table's ingestion configuration. reduce collects
 * the change records in the shared cdcRecords list, takes out the delete records, adds the
 * current-view record and sorts the list with the highest batch id first. writeLatest writes the
 * head to current/ as an insert or update, or handles it as a delete. When a history view is
 * required, writeOthers chains the rest to historic/.
 */
package milerix.discovery.incremental;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;
import milerix.tools.mrcommons.PrimaryPartitionerKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Reducer;
import org.json.simple.JSONObject;

/**
 * Merge reducer that orders the CDC records of a key by their batch id column.
 *
 * */

public class BatchidBasedMergeReducer extends MergeReducer {

    static final Log LOG = LogFactory.getLog(BatchidBasedMergeReducer.class);

    /**
     * Reused across reduce calls; the finally block in reduce empties it so records of one key
     * never carry into the next.
     */
    LinkedList<Object> cdcRecords = new LinkedList<Object>();
    String batchIdCol;
    private StructField batchIdField;
    protected FormatUtils formatUtils;



    @Override protected void setup(Reducer.Context context) throws java.io.IOException, InterruptedException {
        super.setup(context);
        batchIdCol = getBatchIdColumn();
        // setup must run before reduce, because the sort reads batchIdField; the configured name
        // is lowercased before the field lookup.
        batchIdField = recordOip.getStructFieldRef(batchIdCol.toLowerCase());
        formatUtils = FormatUtilsFactory.getFormatUtil(context.getConfiguration());
    }

    /**
     * Throws when batch_id_cdc_column is missing or empty, which fails setup.
     */
    private String getBatchIdColumn() {
        JSONObject conf = (JSONObject)helper.getTableJson().get("ingestion_configuration");
        String batchIdCol = (String) conf.get("batch_id_cdc_column");
        if(StringUtils.isEmpty(batchIdCol)) {
            throw new IWException("Batch id column not specified");
        }
        return batchIdCol;
    }



    @Override protected void reduce(PrimaryPartitionerKey key, List<ReduceValue> values, Reducer.Context context) {

        try {
            Object currentViewRecord = null;

            for (ReduceValue reduceValue : values) {
                    Object rec = reduceValue.getRecord();
                    if (reduceValue.isPatch()) {
                        cdcRecords.add(rec);
                    } else {
                        currentViewRecord = rec;
                    }
            }

            // A key with no change records keeps its current-view record as it is, under current/.
            if (cdcRecords.isEmpty()) {
               helper.outputHiveRecord(context, currentViewRecord, "current/");
            }

            else {
                // Deletes are taken out before the current-view record is added, so only change
                // records are checked for status D.
                Object deleteRecord = getDltRec();
                if (currentViewRecord != null) {
                    cdcRecords.add(currentViewRecord);
                }
                sort();

                Object latestEntry = writeLatest(context, currentViewRecord, deleteRecord);

                if (helper.isHistVwRequired()) {
                    writeOthers(context, latestEntry,currentViewRecord);
                }
            }
        } catch (Throwable ex){
            LOG.error("rowId " + key.toString());

            throw new IWException(ex);
        }finally {
            cdcRecords.clear();
        }
        return ;
    }
    private Object getDltRec() {
        List< Integer > deleteIndices = new ArrayList<Integer>();
        int i = 0;
        for (Object writable : cdcRecords) {
            if ("D".equals(helper.getStatus(writable))) {
                deleteIndices.add(i);
            }
            i++;
        }

        Object deleteRec = null;
        // Each removal shifts the later records one position to the front
        int removed = 0;
        for(Integer index: deleteIndices) {
            deleteRec= cdcRecords.remove(index.intValue() - removed++);
        }

        return deleteRec;
    }

    /**
     * previous starts as the record handled by writeLatest. With remaining batch ids 7, 5, 3:
     * record 7 is ended at the latest record's start and marked U, record 5 is ended at 7's start
     * and marked U, and record 3, the oldest, is ended at 5's start and marked I.
     */
    private void writeOthers(Reducer.Context context, Object previous, Object currentViewRecord)
            throws IOException, InterruptedException {
        Object current;
        // Write Intermediate Records
        while (cdcRecords.size() > 1) {
            current = cdcRecords.removeFirst();
            fillTimeStampAndStatus(current, previous);
            recordOip.setStructFieldData(current, statusFlagField, new Text("U"));
            helper.outputHiveRecord(context, current, "historic/");
            previous = current;
        }

        if(!cdcRecords.isEmpty()) {
            // Write the First Record
            current = cdcRecords.removeFirst();
            fillTimeStampAndStatus(current, previous);
            recordOip.setStructFieldData(current, statusFlagField, new Text("I"));
            helper.outputHiveRecord(context, current, "historic/");
        }
    }

    /**
     * Ends the current record's validity at the moment the newer record starts, and sets its
     * active flag to false.
     */
    private void fillTimeStampAndStatus(Object current, Object previous) {
        recordOip.setStructFieldData(current, helper.getEndTimeStampField(), recordOip.getStructFieldData(previous, helper.getStartTimeStampField()));
        recordOip.setStructFieldData(current, helper.getEndDateField(), recordOip.getStructFieldData(previous, helper.getStartDateField()));
        recordOip.setStructFieldData(current, helper.getIsActiveField(), new Text("false"));
    }

    private Object writeLatest(Reducer.Context context, Object currentViewRecord, Object deleteRecord) throws IOException, InterruptedException {
        Object latestEntry;
        if (cdcRecords.isEmpty()) {
            return null;
        }
        latestEntry = cdcRecords.removeFirst();
        if(deleteRecord!=null) {
           return writeDeleteRecord(context, latestEntry, deleteRecord);
        }
        else if(currentViewRecord == null ){
            helper.getInsertCounter().increment(1);
            recordOip.setStructFieldData(latestEntry, statusFlagField, new Text("I"));
        } else {
            helper.getUpdateCounter().increment(1);
            recordOip.setStructFieldData(latestEntry, statusFlagField, new Text("U"));
        }
        helper.outputHiveRecord(context, latestEntry, "current/");
        return latestEntry;
    }

    /**
     * The delete row is never written to current/; it goes to historic/ only when a history view
     * is required.
     */
    private Object writeDeleteRecord(Reducer.Context context, Object latestEntry, Object deleteRecord)  throws IOException, InterruptedException {
        helper.fillDeleteRec(latestEntry,deleteRecord);
        helper.getDeleteCounter().increment(1);

        // If history table is required then send this to historic

        if (helper.isHistVwRequired()) {
          helper.outputHiveRecord(context, latestEntry, "historic/");
        }

        return latestEntry;
    }

    private void sort() {
        // Reversing the ascending batch id comparison puts the newest record first: ids 5, 9, 7
        // sort to 9, 7, 5.
        Collections.sort(cdcRecords, Collections.reverseOrder(new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                return compareBatchId(o1, o2);
            }
    }));
    }

    protected int compareBatchId(Object o1, Object o2) {
        WritableComparable t1 = (WritableComparable) recordOip.getStructFieldData(o1, batchIdField);
        WritableComparable t2 = (WritableComparable) recordOip.getStructFieldData(o2, batchIdField);
        return t1.compareTo(t2);
    }

}
