/*
 * Deletes "part" files inside numerically named subfolders of a directory whose path ends in /cdc.
 * main checks the path and lists its children. For each child whose name parses as a long, it
 * calls deletePartFiles, which removes only plain files whose names start with "part".
 */
package milerix.tools.debug;

import milerix.tools.utils.IngestionFileSystemUtil;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.GenericOptionsParser;

public class PurgeEPF {
  
  public static void main(String[] args) throws IOException {
    Configuration conf = IngestionFileSystemUtil.getConf();
    // GenericOptionsParser moves Hadoop options such as -D into conf and leaves the path as the
    // first remaining argument.
    String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
    if (otherArgs.length < 1) {
      System.err.println("Usage: list <path_till_cdc>");
      System.exit(2);
    }
    String cdcPathString = otherArgs[0];
    FileSystem fs = IngestionFileSystemUtil.getFileSystem(cdcPathString);
    if(validateCDCPath(cdcPathString)){
      Path cdcPath = new Path(cdcPathString);
      FileStatus[] statuses = fs.listStatus(cdcPath);
      for (FileStatus tsFolder: statuses) {
        Path tsPath = tsFolder.getPath();
        if(validateTsFolder(tsPath)) {
          deletePartFiles(tsPath, fs);
        }
      }
    }
  }

  private static void deletePartFiles(Path tsPath, FileSystem fs) throws FileNotFoundException, IOException {
    FileStatus[] tsFileStatus = fs.listStatus(tsPath);
    for (FileStatus fileStatus : tsFileStatus) {
      Path path = fileStatus.getPath();
      // The isFile check skips subdirectories even when they are named part*, and the delete is
      // not recursive.
      if(fs.isFile(path) && path.getName().startsWith("part")) {
        fs.delete(path, false);
      }
    }
  }

  private static boolean validateTsFolder(Path tsPath) {
    try{
      // A folder named 12345 passes. A folder named tmp throws, its stack trace is printed and it
      // is skipped.
      Long.parseLong(tsPath.getName());
      return true;
    } catch (NumberFormatException ex){
      ex.printStackTrace();
      return false;
    }
  }

  private static boolean validateCDCPath(String path) {
    // matches must fit the whole string, so "/a/cdc" passes but "/a/cdc/" fails.
    if(path.matches(".*/cdc")){
      return true;
    }
    System.err.println("the provided path should end with /cdc");
    return false;
  }

}
