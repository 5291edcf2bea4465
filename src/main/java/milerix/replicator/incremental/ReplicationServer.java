/*
 * Turns audit log entries into jobs, one per changed table, partition or path, and runs them on a
 * fixed worker pool, batch by batch. The constructor picks where reading starts and loads jobs
 * still runnable from the job store. run finishes those first, then loops over new entries until
 * enough jobs are done or time is up. Each job re-reads the source and either copies metadata and
 * data or drops the destination object. Paths are translated by mapPath, and copyTable's lock
 * keeps workers from creating the same database or table twice.
 */
package milerix.replicator.incremental;

import milerix.replicator.common.FsUtils;
import milerix.replicator.common.HiveMetastoreException;
import milerix.replicator.common.ThriftHiveMetastoreClient;
import milerix.replicator.db.DbKeyValueStore;
import milerix.replicator.incremental.auditlog.AuditLogEntry;
import milerix.replicator.incremental.auditlog.AuditLogEntryException;
import milerix.replicator.incremental.auditlog.AuditLogReader;
import milerix.replicator.incremental.configuration.Cluster;
import milerix.replicator.incremental.db.PersistedJobInfo;
import milerix.replicator.incremental.db.PersistedJobInfoStore;
import milerix.replicator.incremental.filter.ReplicationFilter;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.Table;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Follows the audit log and, for every table, partition or path a logged command wrote, makes the
 * destination match the source as it is now: created or updated when the source has it, dropped
 * when it no longer does. Entries are taken up to maxJobsInMemory at a time; once such a batch is
 * done its last audit log id is stored under LAST_PERSISTED_ID_KEY, where a restart continues.
 */
public class ReplicationServer {
    private static final Logger LOG = LoggerFactory.getLogger(ReplicationServer.class);
    /**
     * Key in keyValueStore holding the last audit log id whose whole batch has been run.
     */
    private static final String LAST_PERSISTED_ID_KEY = "last_persisted_audit_log_id";
    /**
     * Longest sleep when the audit log has no new entries.
     */
    private static final long POLL_WAIT_MS = 5000;

    private final Configuration conf;
    private final Cluster srcCluster;
    private final Cluster destCluster;
    private final AuditLogReader auditLogReader;
    private final DbKeyValueStore keyValueStore;
    private final PersistedJobInfoStore jobInfoStore;
    private final List<ReplicationFilter> filters;
    private final DirectoryCopier directoryCopier;
    private final int numWorkers;
    private final int maxJobsInMemory;
    private final long endTime;
    /**
     * Jobs loaded at construction that run before any new audit log entry is read.
     */
    private final List<PersistedJobInfo> resumedJobs;

    public ReplicationServer(Configuration conf, Cluster srcCluster, Cluster destCluster, AuditLogReader auditLogReader,
                             DbKeyValueStore keyValueStore, PersistedJobInfoStore jobInfoStore,
                             List<ReplicationFilter> filters, DirectoryCopier directoryCopier, int numWorkers,
                             int maxJobsInMemory, Optional<Long> startAfterAuditLogId)
            throws SQLException, AuditLogEntryException {
        this.conf = conf;
        this.srcCluster = srcCluster;
        this.destCluster = destCluster;
        this.auditLogReader = auditLogReader;
        this.keyValueStore = keyValueStore;
        this.jobInfoStore = jobInfoStore;
        this.filters = filters;
        this.directoryCopier = directoryCopier;
        this.numWorkers = numWorkers;
        this.maxJobsInMemory = maxJobsInMemory;
        // Days, hours and minutes add up to milliseconds: 1 day, 2 hours and 30 minutes give ((24
        // + 2) * 60 + 30) * 60 * 1000 = 95,400,000.
        long duration = ((conf.getLong("milerix.replicator.incremental.job.days", 0) * 24
                + conf.getLong("milerix.replicator.incremental.job.hours", 0)) * 60
                + conf.getLong("milerix.replicator.incremental.job.minutes", 0)) * 60 * 1000;
        // A total of zero (the default) or less means no time limit.
        this.endTime = duration > 0 ? System.currentTimeMillis() + duration : Long.MAX_VALUE;
        // An explicit start id wins over the stored one; with neither, the reader keeps its own
        // starting point.
        Optional<Long> readAfterId = startAfterAuditLogId.isPresent() ? startAfterAuditLogId
                : keyValueStore.get(LAST_PERSISTED_ID_KEY).map(Long::valueOf);
        readAfterId.ifPresent(auditLogReader::setReadAfterId);
        LOG.info("Reading the audit log after id " + readAfterId.orElse(null));
        this.resumedJobs = jobInfoStore.getRunnableFromDb();
    }

    /**
     * Runs until jobsToComplete jobs are done or the configured run time
     * (milerix.replicator.incremental.job.days/hours/minutes) is over.
     */
    public void run(long jobsToComplete) throws AuditLogEntryException, StateUpdateException {
        ExecutorService workers = Executors.newFixedThreadPool(numWorkers);
        try {
            // Resumed jobs count toward jobsToComplete.
            long done = runJobs(workers, resumedJobs);
            // Both limits are checked only between batches, so a batch that has started always
            // finishes, and done can pass jobsToComplete.
            while (done < jobsToComplete && System.currentTimeMillis() < endTime) {
                List<AuditLogEntry> entries = auditLogReader.nextEntries(maxJobsInMemory);
                if (entries.isEmpty()) {
                    // Sleeps five seconds, or less if the end time is closer, and never a negative
                    // time.
                    Thread.sleep(Math.max(0, Math.min(POLL_WAIT_MS, endTime - System.currentTimeMillis())));
                    continue;
                }
                // Keyed by type and name, so an object written by several entries in one batch
                // becomes one job, created with the id and command of the first such entry;
                // insertion order sets submission order.
                Map<String, PersistedJobInfo> jobs = new LinkedHashMap<>();
                for (AuditLogEntry entry : entries) {
                    for (AuditLogEntry.ChangedObject object : entry.getOutputs()) {
                        String key = object.getType() + ":" + object.getName();
                        if (!jobs.containsKey(key) && accept(object)) {
                            jobs.put(key, jobInfoStore.create(entry.getId(), entry.getCommandType(), object));
                        }
                    }
                }
                done += runJobs(workers, new ArrayList<>(jobs.values()));
                long lastId = entries.get(entries.size() - 1).getId();
                // The id is saved only after every job of the batch has ended, failed jobs
                // included, so a restart before this point reads the whole batch again.
                keyValueStore.set(LAST_PERSISTED_ID_KEY, String.valueOf(lastId));
                LOG.info("Replicated audit log entries up to id " + lastId);
            }
        } catch (InterruptedException e) {
            // An interrupt while sleeping or waiting ends run quietly, with the flag set again for
            // the caller.
            Thread.currentThread().interrupt();
        } finally {
            // Interrupts workers still busy, for example after runJobs threw on one job while
            // others ran.
            workers.shutdownNow();
        }
    }

    private boolean accept(AuditLogEntry.ChangedObject object) {
        // Paths are kept only when under the source root; the filters apply to tables and
        // partitions alone.
        if (object.getType() == AuditLogEntry.ObjectType.PATH) {
            return FsUtils.isSubDirectory(Collections.singletonList(srcCluster.getFsRoot()), new Path(object.getName()));
        }
        // Every filter must accept; an empty list accepts all.
        for (ReplicationFilter filter : filters) {
            if (!filter.accept(object.getDbName(), object.getTableName())) {
                return false;
            }
        }
        return true;
    }

    private long runJobs(ExecutorService workers, List<PersistedJobInfo> jobs)
            throws StateUpdateException, InterruptedException {
        // All jobs are submitted before any is waited on, so they run up to numWorkers at a time.
        List<Future<?>> futures = new ArrayList<>();
        for (PersistedJobInfo job : jobs) {
            futures.add(workers.submit(() -> {
                execute(job);
                return null;
            }));
        }
        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (ExecutionException e) {
                // Only a failed status update stops the run as StateUpdateException; other
                // unexpected errors come out as RuntimeException. Copy failures never get here,
                // since execute records them as FAILED.
                if (e.getCause() instanceof StateUpdateException) {
                    throw (StateUpdateException) e.getCause();
                }
                throw new RuntimeException(e.getCause());
            }
        }
        // Counts every job given, whatever its outcome.
        return jobs.size();
    }

    private void execute(PersistedJobInfo job) throws StateUpdateException {
        AuditLogEntry.ChangedObject object = job.getObject();
        // Marked RUNNING before any work, then SUCCESSFUL, or FAILED with the exception's text.
        jobInfoStore.changeStatus(job, PersistedJobInfo.Status.RUNNING, null);
        try {
            switch (object.getType()) {
                case TABLE:
                    syncTable(object.getDbName(), object.getTableName());
                    break;
                case PARTITION:
                    syncPartition(object.getDbName(), object.getTableName(), object.getPartitionName());
                    break;
                default:
                    // Any other type is treated as a path name.
                    syncPath(new Path(object.getName()));
            }
            jobInfoStore.changeStatus(job, PersistedJobInfo.Status.SUCCESSFUL, null);
        } catch (IOException | HiveMetastoreException e) {
            LOG.error("Replication of " + object.getName() + " failed", e);
            jobInfoStore.changeStatus(job, PersistedJobInfo.Status.FAILED, String.valueOf(e));
        }
    }

    private void syncTable(String dbName, String tableName) throws HiveMetastoreException, IOException {
        Table srcTable = srcCluster.getMetastoreClient().getTable(dbName, tableName);
        ThriftHiveMetastoreClient dest = destCluster.getMetastoreClient();
        // Gone at the source: the destination table is dropped with its data, if it is there.
        if (srcTable == null) {
            if (dest.getTable(dbName, tableName) != null) {
                LOG.info("Dropping " + dbName + "." + tableName + " on " + destCluster.getName());
                dest.dropTable(dbName, tableName, true);
            }
            return;
        }
        // The returned table carries the mapped destination location used for the data copy.
        Table destTable = copyTable(srcTable);
        // Data is copied here only for unpartitioned tables with a location; partition data moves
        // with partition jobs.
        if (srcTable.getPartitionKeysSize() == 0 && srcTable.getSd().getLocation() != null) {
            directoryCopier.copy(new Path(srcTable.getSd().getLocation()), new Path(destTable.getSd().getLocation()));
        }
    }

    private void syncPartition(String dbName, String tableName, String partitionName)
            throws HiveMetastoreException, IOException {
        ThriftHiveMetastoreClient src = srcCluster.getMetastoreClient();
        ThriftHiveMetastoreClient dest = destCluster.getMetastoreClient();
        Partition srcPartition = src.getPartition(dbName, tableName, partitionName);
        if (srcPartition == null) {
            // Drops only when the destination has both the table and the partition.
            if (dest.getTable(dbName, tableName) != null && dest.getPartition(dbName, tableName, partitionName) != null) {
                LOG.info("Dropping " + dbName + "." + tableName + "/" + partitionName + " on " + destCluster.getName());
                dest.dropPartition(dbName, tableName, partitionName, true);
            }
            return;
        }
        // The table is created first so the partition has a table to be added to.
        if (dest.getTable(dbName, tableName) == null) {
            copyTable(src.getTable(dbName, tableName));
        }
        // Works on a copy, so the source partition keeps its own location for the data copy below.
        Partition partition = srcPartition.deepCopy();
        Path destLocation = mapPath(new Path(srcPartition.getSd().getLocation()));
        partition.getSd().setLocation(destLocation.toString());
        // Files are copied before metadata is written, so a new partition shows up on the
        // destination only once its data is there.
        directoryCopier.copy(new Path(srcPartition.getSd().getLocation()), destLocation);
        if (dest.getPartition(dbName, tableName, partitionName) == null) {
            dest.addPartition(partition);
        } else {
            dest.alterPartition(dbName, tableName, partition);
        }
    }

    /**
     * Creates or updates the table on the destination, with its database, and returns it as the
     * destination now has it.
     */
    private synchronized Table copyTable(Table srcTable) throws HiveMetastoreException {
        ThriftHiveMetastoreClient dest = destCluster.getMetastoreClient();
        String dbName = srcTable.getDbName();
        if (dest.getDatabase(dbName) == null) {
            // The database's location is translated like any other path.
            Database database = srcCluster.getMetastoreClient().getDatabase(dbName).deepCopy();
            database.setLocationUri(mapPath(new Path(database.getLocationUri())).toString());
            dest.createDatabase(database);
        }
        Table table = srcTable.deepCopy();
        // A table without a location is sent as it is.
        if (table.getSd().getLocation() != null) {
            table.getSd().setLocation(mapPath(new Path(table.getSd().getLocation())).toString());
        }
        if (dest.getTable(dbName, table.getTableName()) == null) {
            dest.createTable(table);
        } else {
            dest.alterTable(dbName, table.getTableName(), table);
        }
        // Read back after the write, so the caller sees what the destination stored.
        return dest.getTable(dbName, table.getTableName());
    }

    private void syncPath(Path srcPath) throws IOException {
        Path destPath = mapPath(srcPath);
        // If the source still exists, the destination is made equal to it; if it is gone, the
        // destination is deleted recursively.
        if (srcPath.getFileSystem(conf).exists(srcPath)) {
            directoryCopier.copy(srcPath, destPath);
        } else {
            FileSystem destFs = destPath.getFileSystem(conf);
            if (destFs.exists(destPath)) {
                LOG.info("Deleting " + destPath);
                destFs.delete(destPath, true);
            }
        }
    }

    /**
     * The first matching directory mapping (milerix.replicator.batch.src.dst.map.json) rewrites
     * the path; otherwise a path under the source root moves to the same place under the
     * destination root, and any other path stays as it is.
     */
    private Path mapPath(Path srcPath) {
        String path = srcPath.toString();
        // Mappings are parsed from configuration on every call; an unset key means none.
        Object mappings = JSONValue.parse(conf.get("milerix.replicator.batch.src.dst.map.json", "[]"));
        for (Object mapping : (JSONArray) mappings) {
            String regex = (String) ((JSONObject) mapping).get("regex");
            // matches needs the regex to cover the whole path string, including any scheme;
            // replaceAll then rewrites it, so "/data/(.*)" with "/backup/$1" turns "/data/x" into
            // "/backup/x".
            if (path.matches(regex)) {
                return new Path(path.replaceAll(regex, (String) ((JSONObject) mapping).get("replace")));
            }
        }
        if (!FsUtils.isSubDirectory(Collections.singletonList(srcCluster.getFsRoot()), srcPath)) {
            return srcPath;
        }
        String srcRoot = srcCluster.getFsRoot().toUri().getPath();
        // With source root "/warehouse", "/warehouse/db/t" leaves "db/t", which is placed under
        // the destination root; a path equal to the root leaves "" and maps to the root itself.
        String relative = srcPath.toUri().getPath().substring(srcRoot.length()).replaceFirst("^/", "");
        return relative.isEmpty() ? destCluster.getFsRoot() : new Path(destCluster.getFsRoot(), relative);
    }
}
