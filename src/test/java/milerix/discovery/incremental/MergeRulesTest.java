/*
 * Checks, one at a time, the pieces the CDC merge is built from. These are MergeUtils' choice of
 * reducer by sync type and source database, the partitioner and raw comparators that route keys
 * through the shuffle, and the _STATUS bookkeeping of which CDC files a partition has merged. Two
 * full CDCParallelMerge runs follow, one with duplicates ignored and one on a partitioned table.
 * The environment from MergeTables.startEnv is shared by every test.
 */
package milerix.discovery.incremental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.testsupport.MergeTables;
import milerix.testsupport.TestEnv;
import milerix.tools.mrcommons.MergeKeyPartitioner;
import milerix.tools.mrcommons.PartitionKeyGroupingComparator;
import milerix.tools.mrcommons.PrimaryPartitionerKey;
import milerix.tools.mrcommons.RowIdComparator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.WritableComparator;
import org.apache.hadoop.util.ReflectionUtils;
import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The rules the CDC merge rests on: which reducer a CDC type gets, how keys meet in the shuffle, which CDC files a
 * partition has merged, duplicates ignored in merge, primary partitions.
 */
public class MergeRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        MergeTables.startEnv();
    }

    /**
     * A minimal source document carrying only connection.database, the field these reducer checks
     * vary.
     */
    private static BasicDBObject source(String database) {
        return new BasicDBObject("connection", new BasicDBObject("database", database));
    }

    @Test
    public void reducerFollowsTheSyncTypeAndForLogsTheDatabase() {
        String job = new ObjectId().toString();
        for (String sync : new String[] {"cdc-timestamp-column", "cdc-query", "full-load"}) {
            // These three sync types are not full-join merges, and with false as the first
            // argument each gets QueryBasedMergeReducer, even with a PostgreSQL source.
            assertFalse(sync, MergeUtils.isFullJoinMerge(sync, job));
            assertEquals(QueryBasedMergeReducer.class, MergeUtils.getReducer(false, sync, job, source("POSTGRESQL")));
        }
        for (String sync : new String[] {"cdc-log", "cdc-agent", "cdc-batch-id", "cdc-ogg"}) {
            assertTrue(sync, MergeUtils.isFullJoinMerge(sync, job));
        }
        // With a full join, batch-id and ogg pick their reducer by sync type; cdc-log picks by
        // database, so ORACLE, DB2 and SybaseIQ each map to a different reducer.
        assertEquals(BatchidBasedMergeReducer.class, MergeUtils.getReducer(true, "cdc-batch-id", job, source("POSTGRESQL")));
        assertEquals(OggReducer.class, MergeUtils.getReducer(true, "cdc-ogg", job, source("ORACLE")));
        assertEquals(OracleLogBasedMergeReducer.class, MergeUtils.getReducer(true, "cdc-log", job, source("ORACLE")));
        assertEquals(SqlServerLogBasedMergeReducer.class, MergeUtils.getReducer(true, "cdc-agent", job, source("SQL Server")));
        assertEquals(TimestampReducer.class, MergeUtils.getReducer(true, "cdc-log", job, source("DB2")));
        assertEquals(SybaseLogBasedMergeReducer.class, MergeUtils.getReducer(true, "cdc-log", job, source("SybaseIQ")));
    }

    /**
     * Builds a key whose partition key is the single bucket string and whose natural key is the
     * row id.
     */
    private static PrimaryPartitionerKey key(String bucket, String rowId) {
        PrimaryPartitionerKey k = new PrimaryPartitionerKey();
        k.setPartitionKey(new String[] {bucket});
        k.setNaturalKey(rowId);
        return k;
    }

    /**
     * Serializes through write and trims to getLength, because the buffer behind getData can be
     * longer than the bytes written.
     */
    private static byte[] bytes(PrimaryPartitionerKey k) throws Exception {
        DataOutputBuffer out = new DataOutputBuffer();
        k.write(out);
        return Arrays.copyOf(out.getData(), out.getLength());
    }

    /**
     * Compares the serialized forms, the way the shuffle calls a raw comparator, rather than
     * comparing key objects.
     */
    private static int compare(WritableComparator c, PrimaryPartitionerKey a, PrimaryPartitionerKey b) throws Exception {
        byte[] x = bytes(a), y = bytes(b);
        return c.compare(x, 0, x.length, y, 0, y.length);
    }

    @Test
    public void currentAndCDCRowsOfOneRowIdMeetInOneReduceCallInKeyOrder() throws Exception {
        MergeKeyPartitioner partitioner = new MergeKeyPartitioner();
        // the comparators' constructors are protected: Hadoop builds them by reflection, as here
        WritableComparator grouping = ReflectionUtils.newInstance(PartitionKeyGroupingComparator.class, null);
        WritableComparator sort = ReflectionUtils.newInstance(RowIdComparator.class, null);
        String a = MergeTables.rowId(1), b = MergeTables.rowId(2);
        // the same row id lands on the same reducer whatever else the key carries
        for (int reducers = 1; reducers < 8; reducers++) {
            assertEquals(partitioner.getPartition(key("0", a), null, reducers), partitioner.getPartition(key("1", a), null, reducers));
        }
        // Grouping: an identical bucket and row id fall into one reduce call, while a different
        // row id starts another.
        assertEquals(0, compare(grouping, key("0", a), key("0", a)));
        assertNotEquals(0, compare(grouping, key("0", a), key("0", b)));
        // sorted by bucket, then row id
        List<PrimaryPartitionerKey> keys = new ArrayList<>(Arrays.asList(key("1", a), key("0", b), key("0", a)));
        keys.sort((x, y) -> {
            try {
                return compare(sort, x, y);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        List<String> order = new ArrayList<>();
        for (PrimaryPartitionerKey k : keys) order.add(k.getPartitionKey()[0] + k.getNaturalKey());
        // The row ids' order is not fixed here, so the expectation follows it: if a < b, then
        // "0"+a, "0"+b, "1"+a; bucket "0" sorts before "1" either way.
        List<String> expected = a.compareTo(b) < 0 ? Arrays.asList("0" + a, "0" + b, "1" + a) : Arrays.asList("0" + b, "0" + a, "1" + a);
        assertEquals(expected, order);
    }

    @Test
    public void aCDCFileCountsAsMergedOnlyOnceItsJobIsInThePartitionStatus() throws Exception {
        FileSystem fs = FileSystem.getLocal(new Configuration());
        // Bucket 0's CDC directory on the local file system; its parent is deleted first so files
        // from an earlier run don't count.
        Path cdc = new Path(new File("target/merge_rules/status/cdc/orc/0").getAbsolutePath());
        fs.delete(cdc.getParent(), true);
        String a = new ObjectId().toString(), b = new ObjectId().toString();
        // Three empty files: one of job a, one whose prefix before "_" is a followed by "x", and
        // one of job b.
        for (String f : new String[] {a + "_part-m-00000", a + "x_part-m-00000", b + "_part-m-00000"}) {
            fs.create(new Path(cdc, f)).close();
        }
        Set<String> pending = new HashSet<>(Arrays.asList(a, b));
        // With no _STATUS written yet, both jobs are still pending.
        assertEquals(pending, MergeUtils.returnPendingForThisSecPartition(pending, cdc, fs));
        // Writing a into the partition status leaves only b pending.
        MergeUtils.markPartitionWithProcessedJobIds(Collections.singleton(a), cdc, fs);
        assertEquals(Collections.singleton(b), MergeUtils.returnPendingForThisSecPartition(pending, cdc, fs));
        // the switch deletes by the job id before the first "_" of the name, nothing else
        List<Path> merged = MergeUtils.getFilesStartingWith(cdc, Collections.singleton(a), fs);
        assertEquals(1, merged.size());
        assertEquals(a + "_part-m-00000", merged.get(0).getName());
    }

    @Test
    public void withDuplicatesIgnoredAnUpdateWinsOverAnInsertForAnExistingRow() throws Exception {
        MergeTables t = new MergeTables("merge_rules", "dedupe");
        t.fullLoad(t.row(1, "a", 10, "I", "2024-01-01 10:00:00"));
        // Id 1 is already loaded; the CDC batch has an insert (11) and an update (12) of id 1 with
        // the same timestamp, plus a new id 2.
        t.cdc(new ObjectId(), t.row(1, "a", 11, "I", "2024-01-02 10:00:00"), t.row(1, "a", 12, "U", "2024-01-02 10:00:00"),
                t.row(2, "b", 20, "I", "2024-01-02 10:00:00"));
        ObjectId job = new ObjectId();
        t.documents(job, "source_cdc_merge", null);
        BasicDBList configs = new BasicDBList();
        // Sets dup_ignored_in_merge on the first table of the job's params through the path
        // params.tables.0.entity_configs.
        configs.add(new BasicDBObject("key", "dup_ignored_in_merge").append("value", "true"));
        TestEnv.db().getCollection("jobs").update(new BasicDBObject("_id", job),
                new BasicDBObject("$set", new BasicDBObject("params.tables.0.entity_configs", configs)));
        CDCParallelMerge.main(new String[] {"-jobId", job.toString()});

        DBObject done = TestEnv.db().getCollection("jobs").findOne(job);
        assertEquals("completed", done.get("status"));
        // Id 1 ends at 12 from the update, not 11 from the insert, and id 2 is added.
        assertEquals(MergeTables.list("1:a:12.0", "2:b:20.0"), t.fileRows("merged"));
    }

    @Test
    public void cdcRowsLandInTheirPrimaryPartitionAndNewPartitionsReachHive() throws Exception {
        // The third argument true makes a partitioned table, as the per-name directory
        // merged/orc/c checked below shows.
        MergeTables t = new MergeTables("merge_rules", "parted", true);
        ObjectId job = new ObjectId();
        t.documents(job, "source_cdc_merge", null);
        t.fullLoad(t.row(1, "a", 10, "I", "2024-01-01 10:00:00"), t.row(2, "b", 20, "I", "2024-01-01 10:00:00"));
        t.cdc(new ObjectId(), t.row(1, "a", 11, "U", "2024-01-02 10:00:00"), t.row(3, "c", 30, "I", "2024-01-02 10:00:00"));
        CDCParallelMerge.main(new String[] {"-jobId", job.toString()});

        assertEquals("completed", TestEnv.db().getCollection("jobs").findOne(job).get("status"));
        // Id 1 is updated to 11, its old value 10 moves to history, and new id 3 appears in Hive.
        assertEquals(MergeTables.list("1:a:11.0", "2:b:20.0", "3:c:30.0"), t.hiveRows("parted"));
        assertEquals(MergeTables.list("1:a:10.0"), t.hiveRows("history_parted"));
        // The new row is written into its own partition directory, named after its name value "c".
        assertEquals(MergeTables.list("3:c:30.0"), t.fileRows("merged/orc/c"));
    }
}
