/*
 * Merges, for each key, the existing current-view record with the change records that arrive for
 * it. reduce splits the grouped values into one current-view record and at most one surviving
 * change record. When two change records arrive, getInsertRecord picks one by its status flag. A
 * surviving change record is passed with the current-view record to the helper's merge; otherwise
 * the current-view record is written unchanged under current/. Any failure is logged with the key
 * and rethrown as IWException.
 */
package milerix.discovery.incremental;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.mrcommons.PrimaryPartitionerKey;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.mapreduce.Reducer;

/**
 * Merge reducer that keeps at most one CDC record per key, preferring the insert record.
 *
 * */
public class AbstractQueryBasedMergeReducer extends MergeReducer {
    static final Log LOG = LogFactory.getLog(QueryBasedMergeReducer.class);

    @Override protected void reduce(PrimaryPartitionerKey key, List<ReduceValue> values, Reducer.Context context) {

        try {
            Object currentViewRecord = null;
            Object cdcRecord = null;
            long count = 0;

            for (ReduceValue reduceValue : values) {
                count++;
                // At most three values per key pass this check; a fourth one throws.
                if (count > 3) {
                    throw new IWException("Can't have multiple records in the cdc data for same combination of natural keys");
                } else {
                    Object rec = reduceValue.getRecord();
                    if (reduceValue.isPatch()) {
                        if (cdcRecord == null) {
                            cdcRecord = rec;
                        } else {
                            // A second change record is resolved against the first by status, and
                            // a third one is resolved against that winner.
                            cdcRecord = getInsertRecord(cdcRecord, rec);
                        }
                    } else {
                        currentViewRecord = rec;
                    }
                }

            }

            if(cdcRecord !=null) {
                helper.merge(currentViewRecord, cdcRecord, false);
            } else {
                helper.outputHiveRecord(context, currentViewRecord, "current/");
            }
        }catch (Throwable ex){
            // The key is logged before rethrowing so that the failing row can be traced, and the
            // wrapped throwable keeps the cause.
            LOG.error("rowId " + key.toString());

            throw new IWException(ex);
           }
        return;
    }


    private Object getInsertRecord(Object first, Object second) {
        String statusFirst = recordOip.getStructFieldData(first, statusFlagField).toString();
        String statusSecond= recordOip.getStructFieldData(second, statusFlagField).toString();

        if(statusFirst.equals(statusSecond)) {
            throw new IWException("Can't have multiple records in the cdc data for same combination of natural keys");
        } else {
            if("I".equals(statusFirst)) {
                return first;
            } else if("I".equals(statusSecond)) {
                return second;
            } else {
                throw new IWException("Duplicate rows found in the delta");
            }
        }

    }

    protected Boolean isInsertRecord(Object record) {
        return isRecordTypeMatching(record, "I");
    }

    protected Boolean isUpdateRecord(Object record) {
        return isRecordTypeMatching(record,"U");
    }
    /**
     * A null record, such as an absent current-view record, matches no type.
     */
    private Boolean isRecordTypeMatching(Object record, String type) {
        if(record == null){
            return false;
        }
        String status  = recordOip.getStructFieldData(record, statusFlagField).toString();
        if(type.equals(status)){
            return true;
        } else {
            return false;
        }
    }



}
