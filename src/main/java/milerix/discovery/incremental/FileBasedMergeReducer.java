/*
 * Merges, for each primary key, the current-view record with incoming patch records into a new
 * current row and, when history is enabled, a chain of historic rows. reduce separates patch
 * values into the shared cdcRecords list and keeps one view record. It then sorts the patches
 * newest first by start timestamp. writeLatest takes the head as the current row, and writeOthers
 * closes each older record with its newer neighbour's start time. For a delete CDC run, only the
 * view record is closed out into history. The list is cleared after every key.
 */
package milerix.discovery.incremental;

import milerix.discovery.schemachange.mapreduce.MapValue;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.mrcommons.PrimaryPartitionerKey;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Reducer;

public class FileBasedMergeReducer extends MergeReducer {

  @SuppressWarnings("rawtypes")
  static final Log LOG = LogFactory.getLog(FileBasedMergeReducer.class);
  /**
   * Instance field reused across reduce calls, so it must be empty on entry; the finally block in
   * reduce guarantees that.
   */
  LinkedList<Object> cdcRecords = new LinkedList<Object>();

  @Override
  protected void setup(Reducer.Context context) throws IOException, InterruptedException {
    super.setup(context);
  }

  @SuppressWarnings("rawtypes")
  @Override
  protected void reduce(PrimaryPartitionerKey key, List<ReduceValue> values, Reducer.Context context) {
    try {
      // If several non-patch values arrive, the last one wins; null means the key has no view
      // record yet.
      Object currentViewRecord = null;
      for (ReduceValue reduceValue : values) {
        Object rec = reduceValue.getRecord();
        if (reduceValue.isPatch()) { // multiple records for the same column state
          cdcRecords.add(rec);
          continue;
        }
        currentViewRecord = rec;
      }
      // With no patches the view record goes to current unchanged, with no timestamps or status
      // touched.
      if (cdcRecords.isEmpty()) { // nothing in patch, push the view record as is
        helper.outputHiveRecord(context, currentViewRecord, "current/");
      } else if (helper.isDeleteCdc) { // Delete CDC record
        // sort orders newest start timestamp first, so get(0) is the newest patch, whose start
        // time becomes the view record's end time.
        this.sort();
        writeDeleteRecord(currentViewRecord, cdcRecords.get(0), context);
      } else { // patch is present and this is not a delete CDC
        if (currentViewRecord != null) {
          // both view and patch have the same column state,
          // add view record to consider it as a historical record
          cdcRecords.add(currentViewRecord);
        }
        this.sort();
        // writeLatest removes the list head, so writeOthers only sees the older records and chains
        // them from the latest one.
        Object latestEntry = writeLatest(context, currentViewRecord);
        if (helper.isHistVwRequired()) {
          writeOthers(context, latestEntry, currentViewRecord);
        }
      }
    } catch (Throwable ex) {
      LOG.error("rowId " + key.toString());
      // The key is logged before rethrowing so the failing row can be found; any Throwable,
      // including errors, is wrapped.
      throw new IWException(ex);
    } finally {
      // Clearing in finally keeps a failed key's records from leaking into the next reduce call.
      cdcRecords.clear();
    }
  }

  private boolean isDeleteRec(Object object) {
    String status = recordOip.getStructFieldData(object, statusFlagField).toString();
    return "D".equals(status);
  }

  @SuppressWarnings("rawtypes")
  private void writeDeleteRecord(Object currentViewRecord, Object deleteRecord, Reducer.Context context) throws IOException,
      InterruptedException {
    // Counted even when no historic row is written (history off or no view record).
    helper.getDeleteCounter().increment(1);
    if (helper.isHistVwRequired() && currentViewRecord != null) {
      fillTimeStampAndStatus(currentViewRecord, deleteRecord);
      recordOip.setStructFieldData(currentViewRecord, statusFlagField, new Text("D"));
      recordOip.setStructFieldData(currentViewRecord, helper.getIsDeletedField(), new Text("true"));
      helper.outputHiveRecord(context, currentViewRecord, "historic/");
    }
  }

  /**
   * writes the remaining records to the historic view
   */
  @SuppressWarnings("rawtypes")
  private void writeOthers(Reducer.Context context, Object latestEntry, Object currentViewRecord) throws IOException,
      InterruptedException {
    // Example: sorted [t3, t2, t1], t3 already removed as latest; t2 gets end=t3 start and status
    // U, then t1 gets end=t2 start and status I.
    Object previous = latestEntry;
    while (cdcRecords.size() > 1) {
      // we poll the first record
      Object current = cdcRecords.removeFirst();
      fillTimeStampAndStatus(current, previous);
      recordOip.setStructFieldData(current, statusFlagField, new Text("U"));
      helper.outputHiveRecord(context, current, "historic/");
      previous = current;

    }
    if (!cdcRecords.isEmpty()) { // the oldest record is written as an insert
      Object current = cdcRecords.removeFirst();
      this.fillTimeStampAndStatus(current, previous);
      recordOip.setStructFieldData(current, statusFlagField, new Text("I"));
      helper.outputHiveRecord(context, current, "historic/");
    }
  }

  /**
   * previous must be the newer record: its start timestamp and start date become current's end
   * values, and current is marked inactive.
   */
  private void fillTimeStampAndStatus(Object current, Object previous) {
    recordOip.setStructFieldData(current, helper.getEndTimeStampField(),
        recordOip.getStructFieldData(previous, helper.getStartTimeStampField()));
    recordOip.setStructFieldData(current, helper.getEndDateField(),
        recordOip.getStructFieldData(previous, helper.getStartDateField()));
    recordOip.setStructFieldData(current, helper.getIsActiveField(), new Text("false"));
  }

  /**
   * creates the current rset based on records
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private Object writeLatest(Reducer.Context context, Object currentViewRecord) throws IOException,
      InterruptedException {
    // Non-empty here because reduce only calls this when patches exist; the head is the newest
    // after sort.
    Object latestEntry = cdcRecords.removeFirst();
    // No view record means the key is new (I); otherwise the row replaces an existing one (U).
    if (currentViewRecord == null) {
      helper.getInsertCounter().increment(1);
      recordOip.setStructFieldData(latestEntry, statusFlagField, new Text("I"));
    } else {
      helper.getUpdateCounter().increment(1);
      recordOip.setStructFieldData(latestEntry, statusFlagField, new Text("U"));
    }
    helper.outputHiveRecord(context, latestEntry, "current/");
    return latestEntry;
  }


  @SuppressWarnings({ "rawtypes", "unchecked" })
  private void sort() {
    // Reversing the ascending timestamp compare gives newest first; records with a null start
    // timestamp compare lowest, so they end up last.
    Collections.sort(cdcRecords, Collections.reverseOrder(new Comparator<Object>() {
      @Override
      public int compare(Object obj1, Object obj2) {
        return compareWritableTimestamp(obj1, obj2);
      }
    }));
  }

  @Override
  protected Object getInMemObj(final MapValue mapValue)
      throws ClassNotFoundException, IOException, SerDeException {
    // The map value's payload is turned into a Hive object through the record inspector and output
    // serde, with no extra argument.
    return formatUtils.toHiveObjFromDecompressed(mapValue.getRecord(), recordOip,
            helper.outSerde, null);
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  protected int compareWritableTimestamp(Object o1, Object o2) {
    WritableComparable wc1 = (WritableComparable) recordOip.getStructFieldData(o1,
        helper.getStartTimeStampField());
    WritableComparable wc2 = (WritableComparable) recordOip.getStructFieldData(o2,
        helper.getStartTimeStampField());

    // Null timestamps sort below any non-null value, and two nulls count as equal.
    if (wc1 != null && wc2 != null) {
      return wc1.compareTo(wc2);
    } else if (wc1 == null && wc2 == null) {
      return 0;
    } else if(wc1 == null) {
      return -1;
    } else {
      return 1;
    }
    
  }

}
