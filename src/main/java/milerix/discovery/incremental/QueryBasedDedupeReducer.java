/*
 * Collapses the values grouped under one key before handing them to the parent merge reduce.
 * Values are split into existing (non-patch) records, insert patches and update patches, and only
 * the first value of each kind is considered. The list passed on holds an existing record plus at
 * most one patch, or a lone insert patch. The other values of each kind can be written out as
 * duplicate error records when the inherited isCVSDuplicatesErrorVwReq flag is set.
 */
package milerix.discovery.incremental;

import milerix.tools.mrcommons.PrimaryPartitionerKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.Validate;
import org.apache.hadoop.mapreduce.Reducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryBasedDedupeReducer extends AbstractQueryBasedMergeReducer {
    private static final Logger log = LoggerFactory.getLogger(QueryBasedDedupeReducer.class);

    @Override
    protected void reduce(PrimaryPartitionerKey key, List<ReduceValue> values, Reducer.Context context) {
        // When a group has neither an existing record nor an insert patch, handleDedupesCVS throws
        // from Validate.notNull and the exception leaves reduce.
        List<ReduceValue> dedupedValues = handleDedupesCVS(values);
        if (CollectionUtils.isNotEmpty(dedupedValues)) {
            super.reduce(key, dedupedValues, context);
        } else log.warn("Illegal State: No values found for reduce");
    }

    /**
     * The first value of each kind in input order wins. For example, [current A, update U1, insert
     * I1, update U2] yields [A, U1], and U2 is reported as a duplicate while I1 is dropped
     * silently. Patch values that are neither insert nor update records are dropped and not
     * reported.
     */
    private List<ReduceValue> handleDedupesCVS(List<ReduceValue> values) {
        List<ReduceValue> dedupedValues = new ArrayList<>();
        List<ReduceValue> currentRecords = new ArrayList<>();
        List<ReduceValue> cdcInserts = new ArrayList<>();
        List<ReduceValue> cdcUpates = new ArrayList<>();
        ReduceValue currentRecord = null;
        ReduceValue cdcRecordInsert = null;
        ReduceValue cdcRecordUpdate = null;

        for (ReduceValue value : values) {
            if (value.isPatch()){
                if (isInsertRecord(value.getRecord())) {
                    cdcInserts.add(value);
                } else if (isUpdateRecord(value.getRecord())) {
                    cdcUpates.add(value);
                }
            }else {
                currentRecords.add(value);
            }
        }
        // remove(0) takes the kept value out of its list, so each list then holds only the extra
        // values of that kind.
        currentRecord = currentRecords.size() > 0 ? currentRecords.remove(0) : null;
        cdcRecordInsert = cdcInserts.size() > 0 ? cdcInserts.remove(0) : null;
        cdcRecordUpdate = cdcUpates.size() > 0 ? cdcUpates.remove(0) : null;
        // everything beyond the first record of each kind is a duplicate
        List<ReduceValue> errValues = new ArrayList<>();
        errValues.addAll(currentRecords);
        errValues.addAll(cdcInserts);
        errValues.addAll(cdcUpates);
        if (currentRecord != null) { // means that there is an existing record
            dedupedValues.add(currentRecord);
            // With both an insert and an update patch for an existing record, the update wins and
            // the insert is neither kept nor reported.
            if (cdcRecordInsert != null && cdcRecordUpdate != null){
                dedupedValues.add(cdcRecordUpdate);
            }
            else if (cdcRecordInsert != null) {
                dedupedValues.add(cdcRecordInsert);
            }
            else if (cdcRecordUpdate != null) {
                dedupedValues.add(cdcRecordUpdate);
            }
        } else {
            // An update-only group or an empty group throws NullPointerException here. Any update
            // patch is ignored when there is no existing record.
            Validate.notNull(cdcRecordInsert, "No existing record so insert cannot be null");
            dedupedValues.add(cdcRecordInsert);
        }
        if (isCVSDuplicatesErrorVwReq) {
            // A failure while writing error records is logged and swallowed, so the deduplicated
            // list is still returned.
            try {
                for (ReduceValue errValue : errValues) {
                    // String concatenation writes the record's toString form, or "null" for a null
                    // record.
                    helper.writeErrorRecord("Duplicate Record", "" + errValue.getRecord());
                }
            } catch (Exception e) {
                log.warn("Failed to write error records due to ", e);
            }
        }
        return dedupedValues;
    }

    /**
     * Maps each value's position in the list to the value, starting at index 0.
     */
    private Map<Integer, ReduceValue> populateErrorValuesMap(List<ReduceValue> values) {
        Map<Integer, ReduceValue> errorValuesMap = new HashMap<>();
        int index = 0;
        for (ReduceValue reduceValue : values) {
            errorValuesMap.put(index, reduceValue);
            index++;
        }
        return errorValuesMap;
    }
}
