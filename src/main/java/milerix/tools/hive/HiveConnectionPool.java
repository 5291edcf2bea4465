/*
 * Holds one process-wide DBCP pooled DataSource of Hive connections. createPool must run before
 * getConnection, since ds is only assigned there. It builds a GenericObjectPool capped at
 * numConnections and fed by HiveConnectionFactory, and a shutdown hook closes the pool when the
 * JVM exits. main runs one query from 100 threads that share a pool of 10.
 */
package milerix.tools.hive;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

public enum HiveConnectionPool {

	INSTANCE;

	private DataSource ds;
	private GenericObjectPool connectionPool;
	private static Logger LOGGER = Logger.getLogger(HiveConnectionPool.class);


	static {
		// Registered once, at class initialization, so the pool is closed at JVM exit even if no
		// caller runs destroyPool.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				INSTANCE.destroyPool();
			}
		});
	}

	/**
	 * Closing the returned connection hands it back to the pool; a SQLException is rethrown
	 * unchecked.
	 */
	public Connection getConnection() {
		try {
			return this.ds.getConnection();
		} 
		catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public void closeConnection(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public void destroyPool() {
		try {
			if (connectionPool != null) {
				connectionPool.close();
			}
		} catch (Exception e) {
			LOGGER.error(e);
		}
	}

	/**
	 * Only the first call builds the pool, so the first caller's job id, job type, database and
	 * size apply to everyone and later arguments are ignored.
	 */
	public void createPool(String jobId, String jobType, String dbName,int numConnections) {
		synchronized(this) {
			if (this.ds == null) {
				connectionPool = new GenericObjectPool(null);
				connectionPool.setMaxActive(numConnections);
				// by default exhausted pool blocks for ever (-1)
				ConnectionFactory connectionFactory = new HiveConnectionFactory(jobId, jobType, dbName);
				// Passes no statement pool factory and no validation query, with connections not
				// read-only and in auto-commit mode.
				PoolableConnectionFactory poolableConnectionFactory = new PoolableConnectionFactory(
						connectionFactory, connectionPool, null, null, false,
						true);
				connectionPool.setFactory(poolableConnectionFactory);
				ds = new PoolingDataSource(connectionPool);
			}
		}
	}

	public static void main(String[] args)  {
		HiveConnectionPool connectionPool = HiveConnectionPool.INSTANCE;
		connectionPool.createPool("", "", "hierarchy_partition_test", 10);
		try {
			runQueries(connectionPool);
		} finally {
			connectionPool.destroyPool();
		}
	}

	private static void runQueries(HiveConnectionPool connectionPool) {
		List<Thread> threads = new ArrayList<Thread>();
		// 100 threads share at most 10 active connections, so most threads wait inside
		// getConnection until another thread returns one.
		for(int j = 0; j < 100; j++) {
			Thread t = new Thread(new Runnable() {

				Connection conn=null;
				ResultSet rset=null;
				@Override
				public void run() {
					// try-with-resources returns the connection to the pool when each thread
					// finishes, which lets the waiting threads proceed.
					try (Connection conn = connectionPool.getConnection()) {

						LOGGER.info("Creating connection.");
						long start = System.currentTimeMillis();
						long end = System.currentTimeMillis();
						LOGGER.info("Time to get the connection " + (end-start));
							
						ResultSetWrapper rsw=HiveUtils.execStmt("","","select * from full_ingestion_city",conn);
								
						rset=rsw.getResultSet();                          	
						LOGGER.info("Results:");
						int numcols=rset.getMetaData().getColumnCount();
						while (rset.next()) {


							for (int i=1;i<=numcols;i++)

								System.out.print("\t" + rset.getString(i));

							LOGGER.info("");

						}

					} catch(SQLException sqlFailure) {
						LOGGER.error(sqlFailure);
					}
					finally {
						try {rset.close();} catch (Exception d) {}
					}
				}
			});
			threads.add(t);
			t.start();
		}
		for(Thread thread : threads) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				LOGGER.error(e);
			}
		}
	}


}
