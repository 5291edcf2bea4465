/*
 * Opens JDBC connections to Impala and runs metadata statements over them. getConnection loads the
 * driver class, builds the URL from the stored fields, logs a masked copy and connects inside
 * AuthenticationUtil.doAs for the job id and job type. invalidateMetadata and refreshMetadata each
 * pick a statement template and pass it to getMetadataUpdateStatus, which opens one connection,
 * runs the template once per table and reports a flag per table.
 */
package milerix.tools.impala;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.security.authentication.AuthenticationUtil;

import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImpalaJDBCHelper {
  public static final String CLOUDERA_JDBC_DRIVER_FQCN = "com.cloudera.impala.jdbc41.Driver";
  public static final String HIVE2_JDBC_DRIVER_FQCN = "org.apache.hive.jdbc.HiveDriver";
  public static final String IMPALA_SUBPROTOCOL = "impala";
  private final String subProtocol;
  private final String host;
  private final String port;
  private final String driver;
  private final String dbName;
  private final String impalaConfigurationVariables;
  private final String jobId;
  private final String jobType;

  private static final Log log = LogFactory.getLog(ImpalaJDBCHelper.class);

  public ImpalaJDBCHelper(String subProtocol, String host, String port, String driver, String dbName, String impalaConfigurationVariables, String jobId, String jobType) {
    this.subProtocol = subProtocol;
    this.host = host;
    this.port = port;
    this.driver = driver;
    this.dbName = dbName;
    this.impalaConfigurationVariables = impalaConfigurationVariables;
    this.jobId = jobId;
    this.jobType = jobType;
  }

  public Connection getConnection() {
    try {
      // Loading the class by name lets the driver register with DriverManager before the URL is
      // used; a missing class becomes an IWException.
      Class.forName(driver);
    } catch (ClassNotFoundException e) {
      throw new IWException(e);
    }

    String jdbcConnectionString = buildJDBCConnectionString();
    // Every setting value is masked before logging; only the setting keys are shown.
    String jdbcConnectionStringToLog = jdbcConnectionString.replaceAll("=[^;]*", "=***");
    log.debug("Impala connection string: " + jdbcConnectionStringToLog);

    Connection conn;
    try {
      // DriverManager is called inside AuthenticationUtil.doAs with the job id and job type, and
      // any exception from it is rethrown as an IWException that carries only the masked URL.
      conn = AuthenticationUtil.doAs(jobId, jobType, new PrivilegedExceptionAction<Connection>() {
        @Override
        public Connection run() throws Exception {
          return DriverManager.getConnection(jdbcConnectionString);
        }
      });
    } catch (Exception e) {
      throw new IWException("Caught SQLException while trying to connect to jdbc Uri: " + jdbcConnectionStringToLog, e);
    }
    return conn;
  }

  private String buildJDBCConnectionString() {
    String jdbcConnectionStringFormat = "jdbc:%s://%s:%s/%s;";
    String jdbcConnectionString = String.format(jdbcConnectionStringFormat, subProtocol, host, port, dbName);
    if (StringUtils.isNotBlank(impalaConfigurationVariables)) {
      jdbcConnectionString = jdbcConnectionString + impalaConfigurationVariables;
    }
    return jdbcConnectionString;
  }

  public Map<String, Boolean> invalidateMetadata(List<String> tableNames) {
    log.info("Invalidating data for " + tableNames);
    String invalidationFormat = "invalidate metadata `%s`.`%s`";
    return getMetadataUpdateStatus(tableNames, invalidationFormat);
  }


  public Map<String, Boolean> refreshMetadata(List<String> tableNames) {
    log.info("Refreshing data for " + tableNames);
    String refreshMetadataFormat = "refresh `%s`.`%s`";
    return getMetadataUpdateStatus(tableNames, refreshMetadataFormat);
  }

    Map<String, Boolean> getMetadataUpdateStatus(List<String> tableNames, String invalidationFormat) {
        Map<String, Boolean> invalidationMap = new HashMap<>();
        try (Connection connection = getConnection();) {
            try (Statement statement = connection.createStatement();
            ) {
                for (String tableName : tableNames) {
                    String statementToExecute = String.format(invalidationFormat, dbName, tableName);
                    // Statement.execute returns false for an update count or no result, so true is
                    // recorded when no result set comes back; a repeated table name overwrites its
                    // earlier entry.
                    boolean isRefreshed = !statement.execute(statementToExecute);
                    invalidationMap.put(tableName, isRefreshed);
                }
            }
        } catch (SQLException e) {
            throw new IWException(e);
        }
        return invalidationMap;
    }
}
