/*
 * Wraps one Destination as a Callable so an executor can run its export on another thread; call
 * returns export() when isCDC is false, else exportIncremental().
 */
package milerix.discovery.export;

import milerix.discovery.export.api.destination.Destination;

import java.util.concurrent.Callable;

public class ExportWorkerThread implements Callable<Boolean> {
  Destination destination;
  boolean isCDC;

  public Destination getDestination() {
    return destination;
  }

  public boolean isCDC() {
    return isCDC;
  }

  public void setDestination(Destination destination) {
    this.destination = destination;
  }

  public void setCDC(boolean isCDC) {
    this.isCDC = isCDC;
  }

  public ExportWorkerThread(Destination destination, boolean isCDC) {
    this.destination = destination;
    this.isCDC = isCDC;
  }

  @Override
  public Boolean call() throws Exception {
    // Both fields are read only when call runs, so setters used before submission decide the
    // target; a null destination throws NullPointerException here.
    if (!isCDC)
      return destination.export();
    return destination.exportIncremental();
  }
}
