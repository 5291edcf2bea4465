/*
 * Fixed set of crawler error kinds, each paired with a numeric value from 1 to 13 that getNumVal
 * returns.
 */
package milerix.tools.filecrawler;

public enum ERRORCODE {
  
  IOERROR(1), FILENOTFOUND(2), INTERNALERROR(3), INVALIDJSON(4), INVALIDSOURCEID(5), EMPTYSOURCEFOLDER(
      6), NOSOURCEFOLDER(7), INVALIDCOLUMN(8), INVALIDXSD(9), INVALIDXSDPATH(
          10), INVALIDXMLROOT(11), INVALIDSELECTEDPATH(12), INVALIDCOLLECTIONID(13), ;
  private int numVal;
  
  private ERRORCODE(int numVal) {
    this.numVal = numVal;
  }
  
  public int getNumVal() {
    return numVal;
  }
  
}
