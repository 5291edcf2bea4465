/*
 * Mutable holder for a table path, a delta-exists flag, a settable struct inspector, a delta file
 * name and a staging path. All are set in the constructor and each can be replaced through its
 * setter. No values are checked, so nulls are stored as given.
 */
package milerix.discovery.incremental;

import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;

public class IncrementalUtils {

  private String path;
  private boolean isDeltaExists;
  private SettableStructObjectInspector inspector;
  private String deltaFileName;
  private String stagingPath;
  
  public IncrementalUtils(String tablePath, boolean isDeltaExists, SettableStructObjectInspector inspector,
      String deltaFileName, String stagingPath) {
    super();
    // The tablePath argument is stored as path and returned by getPath.
    this.path = tablePath;
    this.isDeltaExists = isDeltaExists;
    this.inspector = inspector;
    this.deltaFileName = deltaFileName;
    this.stagingPath = stagingPath;
  }

  public String getStagingPath() {
    return stagingPath;
  }

  public void setStagingPath(String stagingPath) {
    this.stagingPath = stagingPath;
  }

  public String getPath() {
    return path;
  }



  public void setPath(String path) {
    this.path = path;
  }



  public boolean isDeltaExists() {
    return isDeltaExists;
  }



  public void setDeltaExists(boolean isDeltaExists) {
    this.isDeltaExists = isDeltaExists;
  }



  public SettableStructObjectInspector getInspector() {
    return inspector;
  }



  public void setInspector(SettableStructObjectInspector insp) {
    this.inspector = insp;
  }



  public String getDeltaFileName() {
    return deltaFileName;
  }



  public void setDeltaFileName(String deltaFileName) {
    this.deltaFileName = deltaFileName;
  }

}
