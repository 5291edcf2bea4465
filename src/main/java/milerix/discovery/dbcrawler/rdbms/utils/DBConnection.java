/*
 * Wraps one JDBC connection built from a driver class, URL and credentials, and reuses it while it
 * stays open. connect loads the driver, builds the connection properties, may merge encryption
 * properties into the JVM system properties, and opens the connection through DriverManager; close
 * releases it. Each failure in connect is logged, added to the job summary under the crawl job
 * type, and rethrown wrapped in IWException.
 */
package milerix.discovery.dbcrawler.rdbms.utils;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.security.authentication.AuthenticationUtil;
import milerix.tools.security.encryption.DatabaseEncryptionUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBConnection 
{
	private static final Logger LOGGER = LoggerFactory.getLogger(DBConnection.class.getName());
    public String driver;
    public String user;
    public String password;
    public String url;
    public String dbSchema;
    public String jobId;
    public String jobType;
    public String ORACLE_DRIVER = "oracle.jdbc.driver.OracleDriver";
    
    /**
     * This is the cached connection. connect returns it while it is open and replaces it
     * otherwise; close closes it but keeps the reference, so a later connect sees it closed and
     * opens a new one.
     */
    Connection conn = null; 
        
    //to initialize the variables
    public DBConnection(String driver, String url, String user, String password, String dbSchema, String jobId, String jobType)
    {
    	this.driver = driver;
    	this.url = url;
		this.user = user;
		this.password = password;
		this.dbSchema = dbSchema;
		this.jobId = jobId;
		this.jobType = jobType;
    }
    
    //to connect to database
    public Connection connect()
    {
		try {
			// The cached connection is checked first so repeated connect calls share one session.
			// isClosed can itself throw, and that is treated as a fatal error.
			if (this.conn != null &&  !this.conn.isClosed() )
				return this.conn;
		} catch (SQLException e1) {
			LOGGER.error("Error while getting connection state " + e1.getMessage(), e1);
			ProgressUtil.addToJobSummary(this.jobId, IWJob.JOB_TYPE.CRAWL.name(), "Error while getting connection state " + e1.getMessage());
			throw new IWException(e1);
		}
		
        try 
        {
            // The driver class is loaded so it can register with DriverManager before
            // getConnection runs; a missing class stops the attempt here.
            Class.forName(this.driver);
        } 
        catch (ClassNotFoundException e) 
        {
            LOGGER.error("Could not load driver "+this.driver+". " + e.getMessage(), e);
            ProgressUtil.addToJobSummary(this.jobId, IWJob.JOB_TYPE.CRAWL.name(), "Could not load driver "+this.driver+". " + e.getMessage());
            throw new IWException(e);
        }	   
        
        try
        {
            Properties props = new Properties();
            // Current system properties are copied as entries of this copy, so they stay visible
            // after setProperties installs the copy.
            Properties systemProps = new Properties();
            systemProps.putAll(System.getProperties());
            props.put("user", this.user);
            props.put("password", this.password);
            // For the ORACLE_DRIVER class, the driver property oracle.jdbc.mapDateToTimestamp is
            // set to false unless the job sets MAP_ORACLE_DATE_TO_TIMESTAMP to true (default
            // false).
            if (this.driver.equalsIgnoreCase(ORACLE_DRIVER) && !IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "MAP_ORACLE_DATE_TO_TIMESTAMP", false))
            	props.put("oracle.jdbc.mapDateToTimestamp", "false");

            try {
	            if (AuthenticationUtil.isRDBMSIngestionTLSEnabled()) {
	            	// Encryption properties are merged over the copied system properties, and the
	            	// whole set then replaces the JVM system properties. The change is
	            	// process-wide and stays after this call returns.
	            	systemProps.putAll(DatabaseEncryptionUtils.getIngestionEncryptionProperties());
	            	System.setProperties(systemProps);
	            }
            }
            catch(Exception e)
            {
            	// Any failure while reading or applying the encryption settings aborts before a
            	// connection is attempted.
            	LOGGER.error("Could not set encryption properties. Check Truststore path and credentials." + e.getMessage(), e);
                ProgressUtil.addToJobSummary(this.jobId, IWJob.JOB_TYPE.CRAWL.name(), "Could not set encryption properties. Check Truststore path and credentials." + e.getMessage());
                throw new IWException(e);
            }
            conn =  DriverManager.getConnection(this.url, props);

        } 
        catch (SQLException e) 
        {
        	LOGGER.error("Could not get database connection to " + this.url +". " +e.getMessage(), e);
        	ProgressUtil.addToJobSummary(this.jobId, IWJob.JOB_TYPE.CRAWL.name(), "Could not get database connection to " + this.url +". " + e.getMessage());
            throw new IWException(e);
        }
        return conn;
    }
    
    // to close the connection 
    public void close()
    {
    	 try 
    	 {
			// The null check covers close being called before any successful connect; a failure
			// while closing is only logged.
			if(this.conn != null)
				 this.conn.close();
		} catch (SQLException e) 
		{
			LOGGER.error("Error while closing connection " + e.getMessage(), e);
		}
    }
}
