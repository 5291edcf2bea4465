/*
 * Supplies new Hive JDBC connections to a DBCP pool by passing the job id, job type and database
 * name given at construction to HiveUtils.getConnection.
 */
package milerix.tools.hive;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp.ConnectionFactory;

public class HiveConnectionFactory implements ConnectionFactory{
	
	private String jobId;
	private String jobType;
	private String dbName;
	
	public HiveConnectionFactory(String jobId,String jobType,String dbName) {
		this.jobId = jobId;
		this.jobType = jobType;
		this.dbName = dbName;
	}
	
	@Override
	public Connection createConnection() throws SQLException {
		try {
			// Locking on the class serializes connection creation across every instance; an
			// IOException is rethrown unchecked because createConnection may only declare
			// SQLException.
			synchronized(HiveConnectionFactory.class) {
				return HiveUtils.getConnection(jobId, jobType, dbName);
			}
		}catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
}
