/*
 * Builds Hive ALTER TABLE ADD PARTITION statements by scanning a table's directory tree on a
 * Hadoop file system. Folders named current or history are collected from each secondary partition
 * directory. A secondary partition directory sits either directly under the scanned root or under
 * nested primary partition directories, one level per primary column. Each collected folder path
 * becomes one statement: the folder's parent name is the ziw_sec_p value, and the directory names
 * above it are the primary column values. getPartitionStatements scans a whole table, while
 * getIncrementalAddPartitionStatements scans one directory whose children are secondary
 * partitions.
 */
package milerix.tools.hive;

import com.google.common.collect.Lists;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.utils.IngestionFileSystemUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;

public class SQLStatementGenerator {

    private static final Log log = LogFactory.getLog(SQLStatementGenerator.class);

    /**
     * Used only when there are no primary partition columns; the placeholders are table name,
     * partition column, partition value and location, and the last two are passed through
     * escapeSqlLiteral before formatting.
     */
    private static final String ALTER_TABLE_FORMAT_STRING_WITHOUT_PARTITION = "ALTER TABLE `%s` ADD IF NOT EXISTS PARTITION (`%s`='%s') LOCATION '%s'";

    /**
     * Returns one statement per current or history folder found under tableHdfsPath. A null
     * primaryCols is treated as an unpartitioned table, so folders are searched one level below
     * the root rather than through primary partition levels.
     */
    public static List<String> getPartitionStatements(String tableHdfsPath, String tableName, List<String> primaryCols, Map<String, Boolean> isPartitionColStringMap, Boolean isPartitionEncoded) {
        if (primaryCols == null) {
            primaryCols = new ArrayList<>();
        }
        log.info(String.format("Generating partition statements for tableName %s partitionCols %s isPartitionEncoded %s", tableName,
                StringUtils.join(primaryCols, ","), isPartitionEncoded));
        List<String> sqlStatements = Lists.newArrayList();
        List<String> partitionLocations = getCurrentAndHistoryFolders(tableHdfsPath, primaryCols);
        List<String> addPartitionStatements = createAddPartitionStatements(partitionLocations, tableName, primaryCols, isPartitionColStringMap, isPartitionEncoded);
        sqlStatements.addAll(addPartitionStatements);
        return sqlStatements;
    }

    /**
     * Derives every partition value from location itself, which is expected to be a current or
     * history folder. Its parent's name is the secondary value and, with N primary columns, the N
     * directory names above that are the primary values, outermost first. isPartitionColStringMap
     * is modified in place when primary columns are present.
     */
    public static String addPartitionWithLocation(Path location, String tableName, List<String> primaryColNames, Map<String, Boolean> isPartitionColStringMap, Boolean isPartitionEncoded) {
        if (primaryColNames == null) {
            primaryColNames = new ArrayList<>();
        }
        log.info(String.format("Adding a partition with location '%s' for table '%s' and partitionCol(s) '%s'", location, tableName, StringUtils.join(primaryColNames, ",")));
        String secondaryPartitionValue = location.getParent().getName();
        String statement;

        Boolean hasPartitions = !org.apache.commons.collections.CollectionUtils.isEmpty(primaryColNames);
        if (hasPartitions) {
            List<String> partitionNames = new ArrayList<>();
            // The list is pre-filled with nulls so the loop below can write by index from the end.
            for(int i = 0; i < primaryColNames.size(); i++){
                partitionNames.add(null);
            }
            // Primary partition values are the directory names above the secondary partition, innermost last
            Path loc = location.getParent().getParent();
            // For location /t/us/east/s1/current and columns [region, zone], loc starts at
            // /t/us/east; i=0 stores east at index 1, i=1 stores us at index 0, giving [us, east],
            // then [us, east, s1] once the secondary value is appended.
            for(int i = 0; i < primaryColNames.size(); i++){
                partitionNames.set(primaryColNames.size() - i - 1, loc.getName());
                loc = loc.getParent();
            }
            List<String> newPartitionNames = new ArrayList<>(partitionNames);
            newPartitionNames.add(secondaryPartitionValue);

            ArrayList<String > partitionColsWithSecondary = new ArrayList<>(primaryColNames);
            partitionColsWithSecondary.add("ziw_sec_p");
            // When the caller supplies no type information, every primary column is marked as
            // non-string; a non-empty map is used as given. Either way the map must be non-null
            // and mutable here, and the secondary column is always marked as a string.
            if (isPartitionColStringMap.isEmpty()) {
                for (String primaryColName : primaryColNames) {
                    isPartitionColStringMap.put(primaryColName, false);
                }
            }
            isPartitionColStringMap.put("ziw_sec_p", true);
            statement = PartitionUtils.getPartitionAlterStatements(null, tableName, location.toString(), partitionColsWithSecondary, newPartitionNames, isPartitionEncoded, isPartitionColStringMap);
        } else {
            // Unpartitioned table: only the secondary partition is added, e.g. location
            // /t/s1/current gives ziw_sec_p='s1' with location '/t/s1/current'.
            statement = String.format(ALTER_TABLE_FORMAT_STRING_WITHOUT_PARTITION, tableName, "ziw_sec_p", escapeSqlLiteral(secondaryPartitionValue), escapeSqlLiteral(location.toString()));
        }
        return statement;
    }

    /**
     * @param partitionPath   path to the directory that has primary and secondary partitions.
     */
    public static List<String> getIncrementalAddPartitionStatements(Path partitionPath, String tableName, List<String> partitionColNames, Map<String, Boolean> isPartitionColStringMap, Boolean isPartitionEncoded) {
        // Children of partitionPath are treated as secondary partitions. partitionColNames still
        // decides how many directory levels above each secondary partition are read as primary
        // values when statements are built.
        List<String> sqlStatements = Lists.newArrayList();
        log.info("Generating statements for secondary partitions in partitionPath " + partitionPath);
        try {
            FileSystem fs = IngestionFileSystemUtil.getFileSystem(partitionPath.toString());

            // Creating a missing directory makes the listing below find nothing instead of
            // failing, so a partition with no data yet yields an empty list.
            if (!fs.exists(partitionPath)) {
                fs.mkdirs(partitionPath);
            }

            List<String> partitionLocations = Lists.newArrayList();
            addSecondaryPartitionDirectories(partitionLocations, new CurrentHistoryFolderPathFilter(), fs, partitionPath);
            List<String> partitionStmts = createAddPartitionStatements(partitionLocations, tableName, partitionColNames, isPartitionColStringMap, isPartitionEncoded);
            sqlStatements.addAll(partitionStmts);
        } catch (IOException e) {
            // Any listing or creation failure surfaces as IWException carrying only the path in
            // its message.
            throw new IWException("Could not generate Partitions for partitionPath " + partitionPath);
        }
        log.info("Got statements " + sqlStatements);
        return sqlStatements;
    }

    /* Generate add partition statements for the given partition locations
   *
   */
    private static List<String> createAddPartitionStatements(List<String> partitionLocations, String tableName, List<String> partitionCol, Map<String, Boolean> isPartitionColStringMap, Boolean isPartitionEncoded) {
        // Statements come out in the same order as partitionLocations, one per entry.
        List<String> sqlStatements = Lists.newArrayList();
        for (String partitionLocation : partitionLocations) {
            String partitionStatement = addPartitionWithLocation(new Path(partitionLocation), tableName, partitionCol, isPartitionColStringMap, isPartitionEncoded);
            sqlStatements.add(partitionStatement);
        }
        return sqlStatements;
    }

    /*
  * List paths of all current/history folders.
  * If there are no partition columns, the current/history folders inside the immediate sub-directories
  * of tableHDdfsPath (which correspond to secondary partitions) are reported.
  * Otherwise, this method walks the primary partition dirs and reports
  * the current/history folders of all their secondary partitions.
  *
  * */
    private static List<String> getCurrentAndHistoryFolders(String tableHDdfsPath, List<String> partitionCols) {
        List<String> currentHistoryFolders = Lists.newArrayList();
        PathFilter filter = new CurrentHistoryFolderPathFilter();

        try {
            FileSystem fs = IngestionFileSystemUtil.getFileSystem(tableHDdfsPath);

            // The recursion starts at depth 0 at the table root. The fs obtained above is used
            // only in the unpartitioned branch, because the recursive helper looks up its own.
            if (!org.apache.commons.collections.CollectionUtils.isEmpty(partitionCols)) {
                getCurrentAndHistoryFoldersRecursive(new Path(tableHDdfsPath), partitionCols, currentHistoryFolders, 0);
            } else {
                addSecondaryPartitionDirectories(currentHistoryFolders, filter, fs, new Path(tableHDdfsPath));
            }
            return currentHistoryFolders;
        } catch (IOException e) {
            throw new IWException("Could not list files in " + tableHDdfsPath + " for generating partitions");
        }
    }

    /*
    * Recursive method to accumulate paths for secondary partitions of primary partitions
    *
    * */
    private static void getCurrentAndHistoryFoldersRecursive(Path tableHDFSPath, List<String> partitionCols, List<String> currentHistoryFolders, int index)
            throws IOException {
        // Each level looks up a file system for its own path.
        FileSystem fs = IngestionFileSystemUtil.getFileSystem(tableHDFSPath.toString());
        // At the last primary partition, accumulate secondry partitions into currentHistoryFolders lists.
        if (index == partitionCols.size() - 1) {
            FileStatus[] primaryPartitions = fs.listStatus(tableHDFSPath);
            for (FileStatus primaryPartition : primaryPartitions) {
                if (primaryPartition.isDirectory()) {
                    PathFilter filter = new CurrentHistoryFolderPathFilter();
                    addSecondaryPartitionDirectories(currentHistoryFolders, filter, fs, primaryPartition.getPath());
                }
            }
        } else {
            // Iterate over primary partitions (non-last)
            FileStatus[] primaryPartitions = fs.listStatus(tableHDFSPath);
            // With two primary columns, the walk goes from the root (index 0) to each first-level
            // directory (index 1, the last). The subdirectories of those are the last primary
            // partitions and are passed on as roots of secondary partitions; plain files at any
            // level are skipped.
            for (FileStatus primaryPartition : primaryPartitions) {
                if (primaryPartition.isDirectory()) {
                    getCurrentAndHistoryFoldersRecursive(primaryPartition.getPath(), partitionCols, currentHistoryFolders, index + 1);
                }
            }
        }
    }

    /* Accumulate the current/history folders of all secondary partition directories into currentHistoryFolders
    *
    * */
    private static void addSecondaryPartitionDirectories(List<String> currentHistoryFolders, PathFilter filter, FileSystem fs, Path root) throws IOException {
        log.info("Getting secondary_partitions corresponding to primary partition: " + root);
        // Only directories among root's children count as secondary partitions, and inside each
        // only children accepted by filter are kept.
        FileStatus[] secondaryPartitions = fs.listStatus(root);
        for (FileStatus secondaryPartition : secondaryPartitions) {
            log.debug("Got file status for secondary partition " + secondaryPartition.getPath().toUri().getPath());
            if (secondaryPartition.isDirectory()) {
                FileStatus[] currentDirectories = fs.listStatus(secondaryPartition.getPath(), filter);
                for (FileStatus currentDir : currentDirectories) {
                    String absolutePathToCurrentDirectory = currentDir.getPath().toUri().getPath();
                    log.debug("Got current folder path as " + absolutePathToCurrentDirectory);
                    currentHistoryFolders.add(absolutePathToCurrentDirectory);
                }
            }
        }
    }


    /**
     * Backslashes are doubled before quotes are escaped, because in the other order the backslash
     * added in front of a quote would itself be doubled. For example it's becomes it\'s and a\b
     * becomes a\\b.
     */
    private static String escapeSqlLiteral(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Matches the exact, case-sensitive final path component, so only folders named current or
     * history pass, while Current or current_1 do not.
     */
    static class CurrentHistoryFolderPathFilter implements PathFilter {
        @Override
        public boolean accept(Path path) {
            return "current".equals(path.getName()) || "history".equals(path.getName());
        }
    }
}
