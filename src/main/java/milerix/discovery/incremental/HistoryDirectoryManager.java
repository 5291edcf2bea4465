/*
 * Moves files into a destination directory under random UUID names so moved entries do not clash
 * with existing ones. Without Impala support, each listed path is moved whole through HDFSUtils.
 * With it, each listed path is treated as a directory, and its children are renamed one by one to
 * part- prefixed names directly under the destination.
 */
package milerix.discovery.incremental;

import milerix.tools.hadoop.hdfs.HDFSUtils;

import java.io.IOException;
import java.util.UUID;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class HistoryDirectoryManager {
  
  static void move(FileStatus[] filesToMove, Path destination, FileSystem fs, Boolean impalaSupport) throws IOException {
    for (FileStatus fileStatus : filesToMove) {
      if (!impalaSupport) {
        Path uniqueDestPath = new Path(destination.toString() + "/" + UUID.randomUUID().toString());
        HDFSUtils.move(fileStatus.getPath(), uniqueDestPath, fs);
      } else {
        Path historyFilesDirectory = fileStatus.getPath();
        for (FileStatus tempHistoryFile : fs.listStatus(historyFilesDirectory)) {
          Path uniqueHistoryFile = new Path(destination.toString() + "/part-" + UUID.randomUUID().toString());
          fs.rename(tempHistoryFile.getPath(), uniqueHistoryFile);
        }
      }
    }
  }

}
