/*
 * Takes and releases Hive table or partition locks by running LOCK TABLE ... EXCLUSIVE and UNLOCK
 * TABLE over a pooled JDBC connection. The constructor makes sure the shared pool exists and
 * borrows one connection, which the object keeps. lock and unlock must run on the same instance,
 * and unlock closes that connection, returning it to the pool, so each instance serves a single
 * lock/unlock cycle. getPartitionPart renders the PARTITION clause that both statements use.
 */
package milerix.tools.hive;

import milerix.tools.lock.LockManager;
import milerix.tools.lock.PartitionInfo;
import milerix.tools.mrcommons.IWHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class HiveJDBCLockManager extends LockManager {

	public static final Logger LOG = Logger.getLogger(HiveJDBCLockManager.class);

	private String jobId;

	private String jobType;

	private String table;

	List<PartitionInfo> partitionKeyValues;

	Connection conn = null;

	private final boolean isPartitionEncoded;

	public HiveJDBCLockManager(String jobId, String jobType, String dbName, String table, List<PartitionInfo> partitionInfos,
			boolean isPartitionEncoded) {
		this.jobId = jobId;
		this.jobType = jobType;
		this.table = table;
		this.partitionKeyValues = partitionInfos;
		// A no-op when the pool already exists, so dbName and the size of 10 apply only to the
		// first manager created in the process.
		HiveConnectionPool.INSTANCE.createPool(jobId.toString(), jobType, dbName, 10);
		// Borrowed here and held until unlock; this waits while all pooled connections are taken.
		conn = HiveConnectionPool.INSTANCE.getConnection();
		this.isPartitionEncoded = isPartitionEncoded;
	}

	@Override
	public void lock() {

		LOG.info("Acquiring lock " + toString());
		// With an empty partition list the clause is "", so the statement becomes "lock table t
		// EXCLUSIVE" and locks the whole table.
		String query = String.format("lock table %s %s EXCLUSIVE",table, getPartitionPart(partitionKeyValues, isPartitionEncoded));
		HiveUtils.execStmtWithoutResulSet(jobId, jobType, query, conn);
		LOG.info("Acquired lock "+toString());
	}

	@Override
	public void unlock() {
		try {
			LOG.info("Releasing lock "+toString());
			String query = String.format("unlock table %s %s",table, getPartitionPart(partitionKeyValues, isPartitionEncoded));
			HiveUtils.execStmtWithoutResulSet(jobId, jobType, query, conn);
			LOG.info("Released lock "+toString());
		} finally {
			// Runs even when the unlock statement fails, so the connection is always returned to
			// the pool.
			try {
				conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * For [(der_column,"09","string"), (city_dummy,"A","string")], unencoded, this gives
	 * "PARTITION (`der_column`='09',`city_dummy`='A')". An int column with value 5 gives `c`=5,
	 * unquoted. When encoded, every value is quoted and escaped, and every value except the one
	 * for ziw_sec_p is decoded first.
	 */
	public static String getPartitionPart(List<PartitionInfo> partitionKeyValues, boolean isPartitionEncoded) {
		if (CollectionUtils.isEmpty(partitionKeyValues)) {
			return "";
		}

		StringBuffer sb = new StringBuffer();

		sb.append("PARTITION ");
		sb.append("(");

		for (PartitionInfo info : partitionKeyValues) {
			sb.append("`");
			sb.append(info.getColumn());
			sb.append("`");
			sb.append("=");
			if (isStringOrDate(info.getHiveType()) || isPartitionEncoded) {
				sb.append("'");
			}
			String value = info.getValue();
			if (isPartitionEncoded && !StringUtils.equals("ziw_sec_p", info.getColumn())){
				value = IWHelper.decodePrimaryPartition(value);
			}
			if (isStringOrDate(info.getHiveType()) || isPartitionEncoded) {
				value = escapeStringLiteral(value);
			}
			sb.append(value);
			if (isStringOrDate(info.getHiveType()) || isPartitionEncoded) {
				sb.append("'");
			}

			sb.append(",");
		}
		// Drops the trailing comma; the list is non-empty here, so at least one comma was
		// appended.
		sb.setLength(sb.length() -1);
		sb.append(")");

		return sb.toString();
	}

	private static String escapeStringLiteral(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again; a'b\ becomes a\'b\\.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Matching is exact and lowercase, so "STRING" or "varchar(10)" return false and leave the
	 * value unquoted.
	 */
	private static boolean isStringOrDate(String hivepeType) {		
		if ("string".equals(hivepeType))
			return true;
		if ("varchar".equals(hivepeType))
			return true;
		if ("char".equals(hivepeType))
			return true;
		if ("date".equals(hivepeType))
			return true;
		if ("datetime".equals(hivepeType))
			return true;
		if ("timestamp".equals(hivepeType))
			return true;
		return false;
	}

	public static void main(String[] args) throws SQLException, IOException {

		HiveConnectionPool.INSTANCE.createPool("", "", "hierarchy_partition_test", 10);
		parallelLockTest();
	}

	/**
	 * Borrowing numConnections connections at once makes the pool open up to that many before they
	 * are all handed back.
	 */
	private static void warmUp(int numConnections) {
		List<Connection> conns = new ArrayList<Connection>();
		for(int i=0;i < numConnections;i++) {
			conns.add(HiveConnectionPool.INSTANCE.getConnection());
		}
		for(int i=0;i < numConnections;i++) {
			try {
				conns.get(i).close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	private static void lockTest() {
		try {
			List<PartitionInfo> partitionKeyValues = new ArrayList<>();
			partitionKeyValues.add(new PartitionInfo("der_column", "09", "string"));
			partitionKeyValues.add(new PartitionInfo("city_dummy", "A", "string"));
			HiveJDBCLockManager lock = new HiveJDBCLockManager("", "", "hierarchy_partition_test","full_ingestion_city", partitionKeyValues, false);
			lock.lock();
			System.out.println(Thread.currentThread().getName() +" acquired lock");
			Thread.sleep(1000);
			lock.unlock();

		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Five threads each build their own manager and request an exclusive lock on the same
	 * two-column partition, which tests contention on that lock.
	 */
	private static void parallelLockTest() {
		final List<PartitionInfo> partitionKeyValues = new ArrayList<>();
		partitionKeyValues.add(new PartitionInfo("der_column", "09", "string"));
		partitionKeyValues.add(new PartitionInfo("city_dummy", "A", "string"));
		for(int i=0;i<5;i++) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					HiveJDBCLockManager lock = new HiveJDBCLockManager("", "", "hierarchy_partition_test","full_ingestion_city", partitionKeyValues, false);
					lock.lock();
					System.out.println(Thread.currentThread().getName() +" acquired lock");
					lock.unlock();
					System.out.println(Thread.currentThread().getName() +" released lock");
				}
			});
			t.start();
		}

}

	@Override
	public String toString() {
		return "HiveJDBCLockManager [jobId=" + jobId + ", jobType=" + jobType + ", table=" + table
				+ ", partitionKeyValues=" + partitionKeyValues + "]";
	}

}
