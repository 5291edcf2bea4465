/*
 * Collects Impala connection settings, with defaults for sub-protocol, port and database name, and
 * hands them to a new ImpalaJDBCHelper. Host, driver class name, job id and job type come only
 * through the constructor, and the setters return the builder so calls can be chained before
 * createImpalaHelper.
 */
package milerix.tools.impala;

public class ImpalaHelperBuilder {
  private String subProtocol = "impala";
  private String host;
  private String port = "21050";
  private String driver;
  private String dbName = "default";
  private String impalaConfigurationVariables = "";
  private String jobId;
  private String jobType;

  public ImpalaHelperBuilder(String host, String driver, String jobId, String jobType) {
    this.host = host;
    this.driver = driver;
    this.jobId = jobId;
    this.jobType = jobType;
  }

  public ImpalaHelperBuilder setSubProtocol(String subProtocol) {
    this.subProtocol = subProtocol;
    return this;
  }

  public ImpalaHelperBuilder setPort(String port) {
    this.port = port;
    return this;
  }

  public ImpalaHelperBuilder setDbName(String dbName) {
    this.dbName = dbName;
    return this;
  }

  public ImpalaHelperBuilder setImpalaConfigurationVariables(String impalaConfigurationVariables) {
    this.impalaConfigurationVariables = impalaConfigurationVariables;
    return this;
  }

  /**
   * Each call builds a fresh helper from the current values, so later setter calls leave helpers
   * already created unchanged.
   */
  public ImpalaJDBCHelper createImpalaHelper() {
    return new ImpalaJDBCHelper(subProtocol, host, port, driver, dbName, impalaConfigurationVariables, jobId, jobType);
  }
}
