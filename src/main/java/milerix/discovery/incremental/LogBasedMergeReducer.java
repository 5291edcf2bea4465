package milerix.discovery.incremental;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.mrcommons.PrimaryPartitionerKey;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Reducer;

/**
 * Like the file-based merge, but each CDC record carries its own I, U or D status. Subclasses
 * choose the sort key through extract and break ties through handleEquals.
 */
public abstract class LogBasedMergeReducer extends MergeReducer {

  @SuppressWarnings("rawtypes")
  static final Log LOG = LogFactory.getLog(LogBasedMergeReducer.class);
  LinkedList<Object> cdcRecords = new LinkedList<Object>();

  @SuppressWarnings("rawtypes")
  @Override
  protected void reduce(PrimaryPartitionerKey key, List<ReduceValue> values, Reducer.Context context) {
    try {
      Object currentViewRecord = null;
      for (ReduceValue reduceValue : values) {
        Object rec = reduceValue.getRecord();
        if (reduceValue.isPatch()) { // multiple records for the same column state
          cdcRecords.add(rec);
          continue;
        }
        currentViewRecord = rec;
      }
      if (cdcRecords.isEmpty()) { // nothing in patch, push the view record as is
        helper.outputHiveRecord(context, currentViewRecord, "current/");
      } else {
        // Sorting happens before the view record is appended. The view record therefore always
        // ends up oldest, whatever its timestamp.
        this.sort();
        if (currentViewRecord != null) {
          handleDuplicates(currentViewRecord);
          // both view and patch have the same column state,
          // add view record to consider it as a historical record
          cdcRecords.addLast(currentViewRecord);
        }
        validate();

        Object latestEntry = writeLatest(context, currentViewRecord);
        if (helper.isHistVwRequired()) {
          writeOthers(context, latestEntry, currentViewRecord);
        }
      }
    } catch (Throwable ex) {
      LOG.error("rowId " + key.toString());
      throw new IWException(ex);
    } finally {
      cdcRecords.clear();
    }
  }

  private void validate() {
    cdcRecords.iterator();
  }

  private void handleDuplicates(Object currentViewRec) {
    // The list is non-empty in this branch, so getLast cannot fail.
    String lastRecStatus = getStatus(cdcRecords.getLast());
    if (lastRecStatus.equals("I")) // todo: also check if view status is I
    {
      cdcRecords.removeLast();
    }
  }

  /**
   * writes the remaining records to the historic view
   */
  @SuppressWarnings("rawtypes")
  private void writeOthers(Reducer.Context context, Object latestEntry, Object currentViewRecord)
      throws IOException, InterruptedException {
    Object previous = latestEntry;
    while (!cdcRecords.isEmpty()) { // todo: when current view is I || U, pick up any corev / delete
                                    // rec
      // we poll the first record
      Object current = cdcRecords.removeFirst();
      // A delete takes its start from the next older record. That record is consumed and never
      // written; with none left, the view record is used.
      if ("D".equals(getStatus(current))) { // we now know that a delete rec cannot
                                            // be corev
        Object prevVersion;
        if (!cdcRecords.isEmpty()) {
          prevVersion = cdcRecords.removeFirst();
        } else {
          prevVersion = currentViewRecord;
        }
        fillDeleteRec(current, prevVersion);
      } else {
        fillTimeStampAndStatus(current, previous);
      }
      helper.outputHiveRecord(context, current, "historic/");
      // The delete becomes previous, so the next older record ends at the start the delete copied.
      previous = current;
    }
  }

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
  @SuppressWarnings({"unchecked", "rawtypes"})
  private Object writeLatest(Reducer.Context context, Object currentViewRecord)
      throws IOException, InterruptedException {
    Object latestEntry = cdcRecords.removeFirst(); // take the first record as the latest one
    String latestEntryStatus = getStatus(latestEntry);
    // A latest delete is never written to "current/", so the row drops out of the current view.
    // The next older version supplies its start and is consumed.
    if ("D".equals(latestEntryStatus)) {
      Object prevVersion;
      if (!cdcRecords.isEmpty()) {
        prevVersion = cdcRecords.removeFirst();
        helper.getDeleteCounter().increment(1);
      } else {
        // take the view as the prev version
        // someone manually deleted a record in the table
        prevVersion = currentViewRecord;
        // Counted only when there was a version to delete.
        if (currentViewRecord != null) {
          helper.getDeleteCounter().increment(1);
        }
      }
      // we dont write a delete record in view, we just has the case if someone delete
      // twice and we take an exception of the value of the start time stamp
      fillDeleteRec(latestEntry, prevVersion);
      if (helper.isHistVwRequired()) {
        helper.outputHiveRecord(context, latestEntry, "historic/");
      }

    } else {
      if (currentViewRecord == null) {
        helper.getInsertCounter().increment(1);
      } else {
        helper.getUpdateCounter().increment(1);
      }
      helper.outputHiveRecord(context, latestEntry, "current/");
    }
    return latestEntry;
  }

  /**
   * With a null prevVersion, the record keeps its own start timestamp and date.
   */
  private void fillDeleteRec(Object latestEntry, Object prevVersion) {
    if (prevVersion != null) {
      recordOip.setStructFieldData(latestEntry, helper.getStartTimeStampField(),
          recordOip.getStructFieldData(prevVersion, helper.getStartTimeStampField()));
      recordOip.setStructFieldData(latestEntry, helper.getStartDateField(),
          recordOip.getStructFieldData(prevVersion, helper.getStartDateField()));
    }
  }

  /**
   * Throws NullPointerException if the status field is null.
   */
  protected String getStatus(Object rec) {
    return recordOip.getStructFieldData(rec, statusFlagField).toString();
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  public void sort() {
    // Newest first. Records whose extracted key is null sort last.
    Collections.sort(cdcRecords, Collections.reverseOrder(new Comparator<Object>() {
      @Override
      public int compare(Object obj1, Object obj2) {
        return compareCDCRecords(obj1, obj2);
      }
    }));
  }

  /**
   * If there is a clash, we need the end time stamp of one to match with the start of next
   * records, so the case the clash happened then the day boundary we calculated by the end time
   * stamp gives the same number, also in case of deletes can be take care this way
   * 
   * @param o1
   * @param o2
   * @return
   */
  protected int compareCDCRecords(Object o1, Object o2) {

    WritableComparable wc1 = extract(o1);
    WritableComparable wc2 = extract(o2);
    return nullSafeCompare(o1, o2, wc1, wc2);
  }

  protected abstract WritableComparable extract(Object o1);

  /**
   * A non-null key sorts above null. Equal keys defer to handleEquals, whose result decides ties
   * in the sort.
   */
  protected int nullSafeCompare(Object o1, Object o2, WritableComparable wc1,
      WritableComparable wc2) {
    if (wc1 != null && wc2 != null) {
      int cmp = wc1.compareTo(wc2);
      if (cmp == 0) {
        return handleEquals(o1, o2, wc1, wc2);
      } else {
        return cmp;
      }
    } else if (wc1 == null && wc2 == null) {
      return 0;
    } else if(wc1 == null) {
      return -1;
    } else {
      return 1;
    }
    
  }

  protected abstract int handleEquals(Object o1, Object o2, WritableComparable wc1, WritableComparable wc2);
  

}
