/*
 * Merges one change record with the current-view record of the same row inside a Hadoop MapReduce
 * task. It writes the results as Hive-serialized rows through MultipleOutputs under "current/" and
 * "historic/" directories of a per-row partition path, and writes bad input rows to a separate
 * error output. The constructor only stores its inputs; setup() must run next, because it resolves
 * the ZIW_* struct fields, serdes, counters and partition settings from the job Configuration.
 * merge() takes the non-SCD2 path (removeDeletesAndHandleInserts then mergeAll) or the SCD2 path
 * (handleSCD2Inserts then handleExpiredRecord or deleteExpiredRecord), and these edit records in
 * place through the shared currentViewRecord field. cleanup() closes both writers at task end.
 */
package milerix.discovery.incremental;

import com.google.common.collect.Lists;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.format.FormatUtils;
import milerix.tools.mrcommons.IWHelper;
import milerix.tools.mrcommons.PrimaryPartitionerKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.serde2.AbstractSerDe;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.binarysortable.BinarySortableSerDe;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskInputOutputContext;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class MergeHelper {

    /**
     * Task context from the constructor, used for configuration and counters; it is cast to
     * TaskInputOutputContext to build each MultipleOutputs, so it must be a mapper or reducer
     * context.
     */
    TaskAttemptContext context;

    public AbstractSerDe getHiveSerde() {
        return hiveSerde;
    }

    private static final Log LOG = LogFactory.getLog(MergeHelper.class);

    /**
     * The ZIW_* StructFields below stay null until setup() looks them up by lower-cased name in
     * recordOip.
     */
    private StructField startTimeStampField;

    private StructField startDateField;

    private StructField isDeletedField;

    private StructField isActiveField;

    private StructField endTimeStampField;

    private StructField endDateField;

    private StructField targetEndTimeStampField;

    private StructField targetEndDateField;

    private StructField statusFlagField;

    String primaryPartitionName;

    /**
     * Read from "has.primary.partition"; selects the IWHelper key routine and decides whether
     * getPartitionPath adds a primary partition directory.
     */
    boolean hasPrimaryPartition;

    /**
     * Read from "is.scd.two"; picks the merge path in merge().
     */
    boolean isSCD2;

    /**
     * Parsed "table.json" content, or null when the key is absent or empty.
     */
    private JSONObject tableJson;

    private FormatUtils formatUtils;

    /**
     * Defaults to true; when false, no row is ever written under "historic/".
     */
    private boolean isHistVwRequired;

    /**
     * Lower-cased format name, used as the first directory of every output path.
     */
    private String format;

    /**
     * Lower-cased primary partition column names, rebuilt by setUpPartitionDetails.
     */
    private List<String> partitionCols = new ArrayList<>();

    private List<String> naturalKeyColList;

    /**
     * One key object reused for every record by getPartitionPath, so its contents always reflect
     * the last record it handled.
     */
    private PrimaryPartitionerKey partitionerKey;

    /**
     * At least 1 after setup; used as the modulus when choosing a secondary partition.
     */
    private int noOfSecondaryPartitions;

    public PrimaryPartitionerKey getPartitionerKey() {
        return partitionerKey;
    }

    public void setPartitionerKey(PrimaryPartitionerKey partitionerKey) {
        this.partitionerKey = partitionerKey;
    }

    boolean hasPrimaryPartitions=false;

    /**
     * Column name to StructField map over recordOip, passed to IWHelper for key building.
     */
    private Map<String, StructField> fieldMap;

    private Map<String,String> typeMap=null;

    /**
     * Passed to IWHelper.getPrimaryPartitionPath to choose how the primary partition directory is
     * written.
     */
    boolean isEncodedPrimaryPartition;

    /**
     * In SCD2 mode, makes a non-insert change record delete the current row instead of expiring it
     * into a new version.
     */
    public boolean isDeleteCdc;

    private MultipleOutputs errorMos;

    private TypeInfo errTypeInfo;

    /**
     * A single error struct is created once and reused; writeErrorRecord overwrites all four of
     * its fields before each write.
     */
    private SettableStructObjectInspector errorOip;

    private Object errorRecord;

    /**
     * Job id from "iw.job.id"; stored in every error row and used in the error output path.
     */
    private String mongoJobId;

    private Counter insertCounter;

    private Counter updateCounter;

    private Counter deleteCounter;

    /**
     * Only stores its arguments and lower-cases the format name; nothing is usable until setup()
     * runs.
     */
    public MergeHelper(TaskAttemptContext context, FormatUtils formatUtils, TypeInfo recordTypeInfo, SettableStructObjectInspector recordOip) {
        this.context = context;
        this.formatUtils = formatUtils;
        this.format = formatUtils.getFormatName().toLowerCase();
        this.recordOip = recordOip;
        this.recordTypeInfo = recordTypeInfo;
    }

    /**
     * Builds the writers, serdes, field references, partition settings, error record and counters.
     * setUpPartitionDetails needs recordOip and formatUtils, which the constructor has already
     * set.
     */
    public void setup() {
        String hiveSchemaString = context.getConfiguration().get("hive.schema.string");
        hasPrimaryPartition = context.getConfiguration().getBoolean("has.primary.partition", false);
        hiveMos = getNewFile();
        hiveSerde = formatUtils.getSerde();
        // Lookups use lower-case names; a column missing from recordOip leaves its field
        // unresolved and fails later, when a record is read or written.
        rowIdField = recordOip.getStructFieldRef("ZIW_ROW_ID".toLowerCase());
        startTimeStampField = recordOip.getStructFieldRef("ZIW_SOURCE_START_TIMESTAMP".toLowerCase());
        startDateField = recordOip.getStructFieldRef("ZIW_SOURCE_START_DATE".toLowerCase());
        endTimeStampField = recordOip.getStructFieldRef("ZIW_SOURCE_END_TIMESTAMP".toLowerCase());
        endDateField = recordOip.getStructFieldRef("ZIW_SOURCE_END_DATE".toLowerCase());
        targetEndDateField = recordOip.getStructFieldRef("ZIW_TARGET_END_DATE".toLowerCase());
        targetEndTimeStampField = recordOip.getStructFieldRef("ZIW_TARGET_END_TIMESTAMP".toLowerCase());
        isDeletedField = recordOip.getStructFieldRef("ZIW_IS_DELETED".toLowerCase());
        isActiveField = recordOip.getStructFieldRef("ZIW_ACTIVE".toLowerCase());
        statusFlagField = recordOip.getStructFieldRef("ZIW_STATUS_FLAG".toLowerCase());

        if(hasPrimaryPartition){
            List<? extends StructField> allStructFieldRefs = recordOip.getAllStructFieldRefs();
        }
        // Binary sortable serde over the record type; toInMemObj uses it to decode byte rows back
        // into structs.
        outSerde = FormatUtils.createBinarySerde(recordTypeInfo);
        isSCD2 = context.getConfiguration().getBoolean("is.scd.two", false);
        isDeleteCdc = context.getConfiguration().getBoolean("is.delete.cdc", false);
        tableJson = getTableJson(context.getConfiguration());
        isHistVwRequired = context.getConfiguration().getBoolean("is.history.required", true);
        isEncodedPrimaryPartition = context.getConfiguration().getBoolean("is.primary.partition.encoded", false);
        setUpPartitionDetails(context);
        errorMos = new MultipleOutputs((TaskInputOutputContext) context);
        errTypeInfo= FormatUtils.getErrorTypeInfo();
        // The error schema is put into the configuration before its inspector and record are
        // built.
        context.getConfiguration().set("error.schema.string", errTypeInfo.toString());
        errorOip=formatUtils.getSettableStructObjectInspector(errTypeInfo);
        errorRecord = errorOip.create();
        mongoJobId=context.getConfiguration().get("iw.job.id");

        // Insert, update and delete counts are kept in the shared MergeUtils counters so they add
        // up across tasks.
        insertCounter = context.getCounter(MergeUtils.IngestionMetricsCounters.INSERT_RECORD_COUNT);
        updateCounter = context.getCounter(MergeUtils.IngestionMetricsCounters.UPDATE_RECORD_COUNT);
        deleteCounter = context.getCounter(MergeUtils.IngestionMetricsCounters.DELETE_RECORD_COUNT);
    }

    /**
     * Uses the row id text as the natural key, then lets IWHelper fill in the partition parts; a
     * null row id throws NullPointerException through toString().
     */
    public void configureKeyForRec(PrimaryPartitionerKey partitionerKey,Object record) {
        String rowid=recordOip.getStructFieldData(record, rowIdField).toString();
        partitionerKey.setNaturalKey(rowid);
        if(hasPrimaryPartition)
            IWHelper.processPartitionKey_hasPrimaryPartitions(partitionerKey,record,rowid,fieldMap,typeMap,partitionCols,noOfSecondaryPartitions,recordOip);
        else
            IWHelper.processPartitionKey_noPrimaryPartitions(partitionerKey,record,rowid,fieldMap,typeMap,partitionCols,noOfSecondaryPartitions,recordOip);
    }

    /**
     * Example: "Region,Year" gives partitionCols ["region","year"]; entries are split on commas
     * only and are not trimmed.
     */
    private void setUpPartitionDetails(TaskAttemptContext context){
        String partitionColString = context.getConfiguration().get("sqoop.opt.milerix.parimarypartition.col");
        partitionCols = new ArrayList<>();
        if (partitionColString != null && !partitionColString.isEmpty()) {
            hasPrimaryPartitions = true;
            List<String> partitionColsList = Lists.newArrayList(partitionColString.split(","));
            for (String partitionCol : partitionColsList)
                partitionCols.add(partitionCol.toLowerCase());
        }
        // A fresh key replaces any key set through setPartitionerKey before setup() ran.
        partitionerKey = new PrimaryPartitionerKey();
        String naturalKeyCols = context.getConfiguration().get("sqoop.opt.milerix.naturalkey.cols");
        // Only a non-empty value is lower-cased; null or empty goes to getNaturalKeyCols as is.
        if(!StringUtils.isEmpty(naturalKeyCols))
            naturalKeyCols = naturalKeyCols.toLowerCase();
        naturalKeyColList = IWHelper.getNaturalKeyCols(naturalKeyCols);
        // Defaults to -1, so a missing setting fails the check below; 0 becomes 1 so the modulus
        // in getPartitionPath never divides by zero.
        noOfSecondaryPartitions=context.getConfiguration().getInt("sqoop.opt.milerix.secondarypartitions",-1);

        if(noOfSecondaryPartitions <0 )
            throw new IWException("Number of secondary partitions can not be negative.Please check the configured value");
        if(noOfSecondaryPartitions == 0 )
            noOfSecondaryPartitions = 1;
        fieldMap = FormatUtils.getNameToStructFieldMap(recordOip);
        typeMap=IWHelper.getTypeMap(context.getConfiguration(),formatUtils);
    }

    public BinarySortableSerDe getOutSerde() {
        return outSerde;
    }

    private MultipleOutputs<NullWritable, Writable> hiveMos;

    private AbstractSerDe hiveSerde;

    BinarySortableSerDe outSerde;

    private TypeInfo recordTypeInfo = null;
    private SettableStructObjectInspector recordOip = null;
    private StructField rowIdField;

    /**
     * Absent or empty JSON gives null. Unparseable JSON is rethrown as IWException, and a
     * top-level value that is not an object fails the cast with ClassCastException.
     */
    private static JSONObject getTableJson(Configuration conf) {
        String tableJsonString = conf.get("table.json", "");
        if (tableJsonString != null && tableJsonString.isEmpty() == false) {
            JSONParser parser = new JSONParser();
            try {
                return (JSONObject) parser.parse(tableJsonString);
            } catch (ParseException e) {
                throw new IWException(e);
            }
        }
        return null;
    }

    /**
     * Set at the start of every merge() call and edited in place by the helpers; null means the
     * row has no current version, which is what makes a change record count as an insert.
     */
    Object currentViewRecord;
    Map<String, List<byte[]>> cdcFile;

    /**
     * mapSide only suppresses writing inserted rows; inserts are still counted. In SCD2 mode, a
     * non-insert change with no current row produces no output at all.
     */
    public void merge(Object currentViewRecord, Object cdcRecord, boolean mapSide) throws IOException, InterruptedException {
        this.currentViewRecord=currentViewRecord;

        if (!isSCD2) {
            List<Object> recordsToBeMerged = removeDeletesAndHandleInserts(currentViewRecord,cdcRecord, recordOip, mapSide);
            mergeAll(recordsToBeMerged, context);
        } else {
            // The list is empty for an insert and otherwise holds only the change record itself.
            List<Object> expiredRecords = handleSCD2Inserts(cdcRecord,mapSide);
            if(!expiredRecords.isEmpty()) {
                Object expiredRecord = expiredRecords.get(0);
                if(this.currentViewRecord!=null) {
                    if (!isDeleteCdc)
                        handleExpiredRecord(expiredRecord, context);
                    else {
                        // The delete is counted even when no history view is kept, in which case
                        // nothing is written for it.
                        deleteCounter.increment(1L);
                        if (isHistVwRequired) {
                            deleteExpiredRecord(expiredRecord, context);
                        }
                    }
                }

            }
        }
    }

    /**
     * Status "I" is counted as an insert only when no current row exists, and it is written to
     * "current/" unless mapSide is true. Any other status is handed back for expiry handling. A
     * null status field throws NullPointerException.
     */
    private List<Object> handleSCD2Inserts(Object writable,boolean mapSide) throws IOException, InterruptedException {
        List<Object> newList = new ArrayList<>();
        String status = recordOip.getStructFieldData(writable, statusFlagField).toString();
        if (!"I".equals(status)) {
            newList.add(writable);
        } else {
            if(this.currentViewRecord==null)
                insertCounter.increment(1L);
            if(!(mapSide))
                outputHiveRecord(context, writable, "current/");
        }
        return newList;
    }

    /**
     * Closes the current row with the change record's end timestamp and date and marks it
     * inactive. The change record then takes the current row's start timestamp and date. The
     * change record goes to "current/" and the closed row to "historic/" when history is kept. End
     * or start date types other than date or timestamp raise IWException.
     */
    private void handleExpiredRecord(Object expiredRecord, TaskAttemptContext context) throws IOException, InterruptedException {
        String endDateFieldType = endDateField.getFieldObjectInspector().getTypeName();
        Writable endDate;
        if (endDateFieldType.equals("date")) {
            endDate = (Writable) recordOip.getStructFieldData(expiredRecord, endDateField);
        } else if (endDateFieldType.equals("timestamp")) {
            endDate = (Writable) recordOip.getStructFieldData(expiredRecord, endDateField);
        } else {

            throw new IWException("end date field should be either of date or timestamp ");
        }

        Object endTimeStamp = recordOip.getStructFieldData(expiredRecord, endTimeStampField);
        recordOip.setStructFieldData(currentViewRecord, endTimeStampField, endTimeStamp);
        recordOip.setStructFieldData(currentViewRecord, endDateField, endDate);
        recordOip.setStructFieldData(currentViewRecord, isActiveField, new Text("false"));

        String startDateFieldType = startDateField.getFieldObjectInspector().getTypeName();
        Writable startDate;
        if (startDateFieldType.equals("date")) {
            startDate = (Writable) recordOip.getStructFieldData(currentViewRecord, startDateField);
        } else if (startDateFieldType.equals("timestamp")) {
            startDate = (Writable) recordOip.getStructFieldData(currentViewRecord, startDateField);
        } else {
            throw new IWException("start date field should be either of date or timestamp ");
        }
        // Start values are read after the end fields were set on the current row; the two sets of
        // fields do not overlap, so the order is harmless.
        Object startTimeStamp = recordOip.getStructFieldData(currentViewRecord, startTimeStampField);
        recordOip.setStructFieldData(expiredRecord, startTimeStampField, startTimeStamp);
        recordOip.setStructFieldData(expiredRecord, startDateField, startDate);
        updateCounter.increment(1L);
        outputHiveRecord(context, expiredRecord, "current/");

        if (isHistVwRequired()) {

            outputHiveRecord(context, currentViewRecord, "historic/");

        }
    }

    /**
     * Sets the current row's target end date and timestamp from the change record's start values
     * and marks it deleted and inactive. It is written only to "historic/", so the row is left out
     * of the current view.
     */
    private void deleteExpiredRecord(Object expiredRecord, TaskAttemptContext context) throws IOException, InterruptedException {
        recordOip.setStructFieldData(currentViewRecord, targetEndDateField, recordOip.getStructFieldData(expiredRecord, startDateField));
        recordOip.setStructFieldData(currentViewRecord, targetEndTimeStampField, recordOip.getStructFieldData(expiredRecord, startTimeStampField));
        recordOip.setStructFieldData(currentViewRecord, isDeletedField, new Text("true"));
        recordOip.setStructFieldData(currentViewRecord, isActiveField, new Text("false"));
        outputHiveRecord(context, currentViewRecord, "historic/");
    }

    /**
     * Status "I" returns an empty list and emits the insert. "D" with no current row returns
     * empty; otherwise the current row is marked "D", takes its target end from the change's
     * start, and is returned alone. Other statuses return [change, current]; an empty status
     * returns [current]. Example: "U" with a current row gives [change, current], so mergeAll
     * writes the change and expires the old row.
     */
    private List<Object> removeDeletesAndHandleInserts(Object currentViewRecord,Object hiveStruct, SettableStructObjectInspector recordOip, boolean mapSide) throws IOException, InterruptedException {
        List<Object> newList = new ArrayList<>();
        boolean insertFromCDC=false;
        String status = recordOip.getStructFieldData(hiveStruct, statusFlagField).toString();
        if(status!=null && !status.isEmpty()){
            if(status.equals("I"))
                insertFromCDC=true;
            else if(status.equals("D") )
            {
                if(currentViewRecord==null)
                    return newList;
                recordOip.setStructFieldData(currentViewRecord, statusFlagField, new Text("D"));
                recordOip.setStructFieldData(currentViewRecord, targetEndDateField, recordOip.getStructFieldData(hiveStruct, startDateField));
                recordOip.setStructFieldData(currentViewRecord, targetEndTimeStampField, recordOip.getStructFieldData(hiveStruct, startTimeStampField));
            }
            else
                newList.add(hiveStruct);
        }
        if(!insertFromCDC)
                newList.add(currentViewRecord);
        else {
            if(this.currentViewRecord==null)
                insertCounter.increment(1L);
            if(!(mapSide))
                outputHiveRecord(context,hiveStruct, "current/");
        }
        return newList;
    }

    /**
     * The first element is the newest version, and its start timestamp and date become the end
     * values of the second element. A first element already flagged deleted is not written, but an
     * older version behind it is still expired.
     */
    private void mergeAll(List<Object> list, TaskAttemptContext context) throws IOException, InterruptedException {
        if (list == null || list.isEmpty()) {
            return;
        }

        Object latestEntry = list.get(0);
        Object endTimeStamp = recordOip.getStructFieldData(latestEntry, startTimeStampField);
        Writable endDate;
        String starDateFieldType = startDateField.getFieldObjectInspector().getTypeName();

        if (starDateFieldType.equals("date")) {
            endDate = (Writable) recordOip.getStructFieldData(latestEntry, startDateField);
        } else if (starDateFieldType.equals("timestamp")) {
            endDate = (Writable) recordOip.getStructFieldData(latestEntry, startDateField);
        } else {
            throw new IWException("start date field should be either of date or timestamp ");
        }
        boolean isDeleteRec=false;
        // Boolean.valueOf is true only for "true" in any letter case; "1" or "yes" count as not
        // deleted.
        boolean isDeleted = Boolean.valueOf(recordOip.getStructFieldData(latestEntry, isDeletedField).toString());
        if (isDeleted == false) {
            // Set to active before the status check; the delete branch below resets it to
            // inactive.
            recordOip.setStructFieldData(latestEntry, isActiveField, new Text("true"));
            String statusField = recordOip.getStructFieldData(latestEntry, statusFlagField).toString();
            if (statusField.equals("D")) {
                deleteCounter.increment(1L);
                if (isHistVwRequired()) {
                    recordOip.setStructFieldData(latestEntry, isDeletedField, new Text("true"));
                    recordOip.setStructFieldData(latestEntry, isActiveField, new Text("false"));
                    outputHiveRecord(context, latestEntry, "historic/");
                }
                // Marks the delete so the expiry step below is skipped for it.
                isDeleteRec=true;
            } else {
                updateCounter.increment(1L);
                outputHiveRecord(context, latestEntry, "current/");
            }
        }

        // The previous version, if present, is expired and written to the history view
        if (!isDeleteRec && isHistVwRequired() && list.size() > 1 && list.get(1) != null) {
            // The end timestamp comes from FormatUtils.subtractMillis applied to the latest start
            // timestamp with 1000 ms, while the end date is the latest start date unchanged.
            recordOip.setStructFieldData(list.get(1), endTimeStampField, FormatUtils.subtractMillis(endTimeStamp, 1000L));
            recordOip.setStructFieldData(list.get(1), endDateField, endDate);
            recordOip.setStructFieldData(list.get(1), isActiveField, new Text("false"));
            outputHiveRecord(context, list.get(1), "historic/");
        }
    }

    /**
     * Both writers must be closed at task end for MultipleOutputs to finish their files.
     */
    protected void cleanup(TaskAttemptContext context) throws IOException, InterruptedException {
        hiveMos.close();
        errorMos.close();
    }

    /**
     * The named output is the MD5 hex of "mapreduce.job.name", so the job must declare a named
     * output with that name. Example: format "orc" with secondary partition 3 and suffix
     * "current/" writes to base path "orc/3/current/part". SerDe failures are rethrown as
     * IWException.
     */
    public void outputHiveRecord(TaskAttemptContext context, Object record, String suffix) throws IOException, InterruptedException {
        try {
            Writable writable = hiveSerde.serialize(record, recordOip);
            String partitionPath = getPartitionPath(record);
            hiveMos.write(DigestUtils.md5Hex(context.getConfiguration().get("mapreduce.job.name")), NullWritable.get(), writable, format + "/" + partitionPath + "/" + suffix + "part");
        } catch (SerDeException ex) {
            throw new IWException(ex);
        }
    }

    /**
     * Each call builds a new writer; setup() calls it once for hiveMos.
     */
    private MultipleOutputs<NullWritable, Writable> getNewFile() {
        return new MultipleOutputs((TaskInputOutputContext) context);
    }

    /**
     * Reverses binary-sortable encoding with outSerde into a struct readable through recordOip.
     */
    public Object toInMemObj(BytesWritable byteRow) throws SerDeException {
        return FormatUtils.toInMemObj(byteRow, outSerde, recordOip);
    }

    public String getStatus(Object rec) {
        return recordOip.getStructFieldData(rec, statusFlagField).toString();
    }

    /**
     * Marks latestEntry deleted, inactive and with status "D", taking its target end from
     * prevVersion's start values; unlike deleteExpiredRecord it writes nothing.
     */
    public void fillDeleteRec(Object latestEntry, Object prevVersion) {
        recordOip.setStructFieldData(latestEntry, getTargetEndTimeStampField(), recordOip.getStructFieldData(prevVersion, getStartTimeStampField()));
        recordOip.setStructFieldData(latestEntry, getTargetEndDateField(), recordOip.getStructFieldData(prevVersion, getStartDateField()));
        recordOip.setStructFieldData(latestEntry, getIsActiveField(), new Text("false"));
        recordOip.setStructFieldData(latestEntry, getIsDeletedField(), new Text("true"));
        recordOip.setStructFieldData(latestEntry, getStatusFlagField(), new Text("D"));
    }

    /**
     * With primary partitions, the shared partitionerKey is refilled for this record and gives
     * "<primary path>/<secondary number>". Otherwise only the number is returned. Example: a row
     * id hash of -7 masks to 2147483641, and 2147483641 % 4 = 1, so the path is "1".
     */
    public String getPartitionPath(Object record){
        String rowid= recordOip.getStructFieldData(record,rowIdField).toString();
        String primaryPartition = "";
        int secondaryPartition;
        if(hasPrimaryPartition){
            IWHelper.processPartitionKey_hasPrimaryPartitions(partitionerKey,record,rowid,fieldMap,typeMap,partitionCols,noOfSecondaryPartitions,recordOip);
            primaryPartition = IWHelper.getPrimaryPartitionPath(partitionerKey.getPartitionKey(), isEncodedPrimaryPartition)+"/";
            secondaryPartition = partitionerKey.getSecondaryPartition();
            return primaryPartition + secondaryPartition;
        }
        // Without primary partitions the row id hash picks the secondary partition
        return ((rowid.hashCode() & Integer.MAX_VALUE) % noOfSecondaryPartitions)+"";
    }

    /**
     * Fills the shared error record with the bad row, the message, the job id and a fixed file
     * name, logs a warning, and writes the record under "error/<jobId>/records".
     */
    public void writeErrorRecord(String errMessage,String errRec) {
        errorOip.setStructFieldData(errorRecord, errorOip.getStructFieldRef("error_record"),new Text(errRec));
        errorOip.setStructFieldData(errorRecord, errorOip.getStructFieldRef("error_message"), new Text(errMessage));
        errorOip.setStructFieldData(errorRecord, errorOip.getStructFieldRef("iw_job_id"), new Text(mongoJobId));
        errorOip.setStructFieldData(errorRecord, errorOip.getStructFieldRef("file_name"), new Text("Not Applicable"));
        try {
            LOG.warn("error record found "+errRec + ". The error is "+errMessage);
            String uuid = UUID.randomUUID().toString();
            // The named output "errrecords" must be declared on the job; write and serialization
            // failures are rethrown as IWException.
            errorMos.write("errrecords", NullWritable.get(), hiveSerde.serialize(errorRecord, errorOip), "error/"+mongoJobId +"/"+"records");
        } catch (IOException | SerDeException | InterruptedException e) {
            throw  new IWException(e);
        }
    }

    /**
     * The accessors below expose state built by setup(); the fields and counters are null if read
     * before it.
     */
    public TypeInfo getRecordTypeInfo() {
        return recordTypeInfo;
    }

    public SettableStructObjectInspector getRecordOip() {
        return recordOip;
    }

    public StructField getRowIdField() {
        return rowIdField;
    }

    public StructField getStartTimeStampField() {
        return startTimeStampField;
    }

    public StructField getStartDateField() {
        return startDateField;
    }

    public StructField getStatusFlagField() {
        return statusFlagField;
    }

    public StructField getIsActiveField() {
        return isActiveField;
    }

    public StructField getIsDeletedField() {
        return isDeletedField;
    }

    public StructField getEndTimeStampField() {
        return endTimeStampField;
    }

    public StructField getEndDateField() {
        return endDateField;
    }

    public StructField getTargetEndTimeStampField() {
        return targetEndTimeStampField;
    }

    public StructField getTargetEndDateField() {
        return targetEndDateField;
    }


    /**
     * May be null when no table JSON was configured.
     */
    public JSONObject getTableJson() {
        return tableJson;
    }


    /**
     * Also read internally by handleExpiredRecord and mergeAll to decide whether "historic/" rows
     * are written.
     */
    public boolean isHistVwRequired() {
        return isHistVwRequired;
    }

    /**
     * The same counter objects that merge() increments, so callers can add their own counts to the
     * task totals.
     */
    public Counter getInsertCounter() {
        return insertCounter;
    }

    public Counter getUpdateCounter() {
        return updateCounter;
    }

    public Counter getDeleteCounter() {
        return deleteCounter;
    }
}
