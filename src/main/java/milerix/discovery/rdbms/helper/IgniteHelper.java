/*
 * Runs table maintenance for an Ignite target over JDBC by building quoted "database"."table" SQL
 * text and passing it to executeStatements, which opens a new connection, runs each statement in
 * order and then closes everything. Queries go through executeStatement instead, which returns a
 * ResultSetWrapper that owns the connection, statement and result set; getRowCount and
 * getTargetTableColumnList close it in finally blocks. Column types come from IgniteTypeUtil, and
 * failures are recorded in the job summary under jobId and jobType.
 */
package milerix.discovery.rdbms.helper;

import com.google.common.base.Throwables;

import milerix.discovery.export.DestinationColumn;
import milerix.discovery.export.rdbms.type.IgniteTypeUtil;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.hive.ResultSetWrapper;
import milerix.tools.progress.ProgressUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IgniteHelper implements DBHelper {

	/**
	 * jobId and jobType pick the job summary that receives failure notes, and they are also passed
	 * to the type mapper.
	 */
	private String jobId;
	private String jobType;
	private String user;
	private String password;
	private String url;
	private String driver;
	private final Logger LOGGER = LoggerFactory.getLogger(NetezzaHelper.class);

	public IgniteHelper(String user, String password, String url, String driver, String jobId, String jobType) {
		this.url = url;
		this.user = user;
		this.password = password;
		this.driver = driver;
		this.jobId = jobId;
		this.jobType = jobType;
	}

	/**
	 * Only the database, table and column list reach the generated SQL here. A failed drop arrives
	 * as the IWException from dropTable, which this catch does not handle, so the 'Creating table'
	 * summary line is written only for SQL errors from the create step.
	 */
	@Override public boolean createTable(String databaseName, String tableName, List<DestinationColumn> columnList, Map<String, Object> additionalParams, List<String> organizeOnColumns, List<String> distributeOnColumns, boolean dropAndCreate) throws SQLException {
		try {
			// Drop the table if it exists
			if (dropAndCreate) {
				dropTable(databaseName, tableName);
			}
			// Create the table
			List<String> createTableStatements = getCreateTableStatements(databaseName, tableName, columnList);
			return executeStatements(createTableStatements);
		} catch (SQLException e) {
			ProgressUtil.addToJobSummary(jobId, jobType, "Creating table (" + tableName + ")did not succeed");
			LOGGER.error(Throwables.getStackTraceAsString(e));
			throw e;
		}

	}

	/**
	 * Produces one statement and quotes names exactly as given. Example: database db, table t and
	 * columns id and name give CREATE  TABLE "db"."t"("id" <type> , "name" <type>). An empty
	 * column list gives empty parentheses.
	 */
	protected List<String> getCreateTableStatements(String databaseName, String tableName, List<DestinationColumn> destinationColumnList) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE  TABLE ").append("\"").append(databaseName).append("\".\"").append(tableName).append("\"(");
		boolean isFirstColumn = true;
		LOGGER.debug("destination ColumnList : "+destinationColumnList);
		for (DestinationColumn col : destinationColumnList) {
			if (!isFirstColumn) {
				sb.append(" , ");
			}
			sb.append(getDataTypeString(col));
			isFirstColumn = false;
		}
		sb.append(")");
		List<String> listStatements = new ArrayList<String>();
		listStatements.add(sb.toString());
		return listStatements;
	}

	/**
	 * Joins the quoted destination name to the type text that IgniteTypeUtil derives from the SQL
	 * type, size, precision, scale and special-character flag.
	 */
	protected String getDataTypeString(DestinationColumn col) {
		StringBuilder sb = new StringBuilder();
		String destinationName = col.getDestinationName();
		sb.append("\"" + destinationName + "\" ");
		Integer sqlType = col.getSqlType();
		Integer destinationSize = col.getDestinationSize();
		Integer precision = col.getPrecision();
		Integer scale = col.getScale();
		Boolean hasSpecialCharacters = col.getHasSpecialCharacters();
		String destType = IgniteTypeUtil.getSQLString(sqlType, destinationSize, precision, scale, hasSpecialCharacters, jobId, jobType);
		sb.append(destType);
		return sb.toString();

	}

	@Override public boolean renameTable(String databaseName, String oldName, String newName) throws SQLException {

		String sRenameTable = "ALTER TABLE " + "\"" + databaseName + "\".\"" + oldName + "\" RENAME TO " + "\"" + databaseName + "\".\"" + newName + "\"";
		List<String> sqlStatements = new ArrayList<String>();
		sqlStatements.add(sRenameTable);
		return executeStatements(sqlStatements);
	}

	/**
	 * Any failure, an SQLException included, is noted in the job summary and rethrown as
	 * IWException, which must be unchecked because the method declares no checked exception. On
	 * success the method returns true.
	 */
	@Override public boolean dropTable(String databaseName, String tableName) {
		try {
				String sDropTbl = "DROP TABLE " + "\"" + databaseName + "\".\""+tableName+"\" IF EXISTS";
			List<String> sqlStatements = new ArrayList<String>();
			sqlStatements.add(sDropTbl);
			executeStatements(sqlStatements);
		} catch (Exception e) {
			ProgressUtil.addToJobSummary(jobId, jobType, "Dropping table (" + tableName + ")did not succeed: " + e.getMessage());
			throw new IWException(e);
		}

		return true;

	}

	/**
	 * databaseName is used as the schema pattern and tableName as the table pattern in a JDBC
	 * metadata lookup, so _ and % in these names act as wildcards. The method returns true when at
	 * least one matching table row comes back.
	 */
	@Override public boolean doesTableExist(String databaseName, String tableName) throws SQLException {
		Connection conn = null;
		ResultSet tables = null;
		try {
			conn = getConnection();
			DatabaseMetaData dbm = conn.getMetaData();
			tables = dbm.getTables(null, databaseName, tableName, null);
			if (tables.next()) {
				return true;
			} else {
				return false;
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (tables != null) {
					tables.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * Runs the statements in list order on one new connection. It returns true when all of them
	 * succeed and false for a null list. The first SQLException is logged and rethrown, and the
	 * statements after it never run.
	 */
	@Override public boolean executeStatements(List<String> statements) throws SQLException {
		if (statements == null) {
			return false;
		}
		Connection con = null;
		Statement stmt = null;
		boolean res = true;
		try {

			try {
				Class.forName(driver);
			} catch (ClassNotFoundException e) {
				LOGGER.error("Could not find class : " + driver);
				throw new IWException(e);
			}
			con = DriverManager.getConnection(url, user, password);
			stmt = con.createStatement();

			for (String statement : statements) {
				LOGGER.debug("executing statement:" + statement);
				stmt.execute(statement);
			}
		} catch (SQLException e) {
			LOGGER.error(Throwables.getStackTraceAsString(e));
			throw e;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (con != null) {
					con.close();
				}
			} catch (Exception e) {
				LOGGER.error("Caught exception while closing resources due to ", e);
			}
		}
		return res;
	}

	/**
	 * Keeps the value from the last row read, which for COUNT(*) is its only row.
	 */
	@Override public Long getRowCount(String databaseName, String tableName) throws SQLException {
		ResultSetWrapper rsw = null;
		try {
			String sqlStmt = "SELECT COUNT(*) FROM " + "\"" + databaseName + "\".\"" + tableName + "\"";
			rsw = executeStatement(sqlStmt);
			ResultSet rs = rsw.getResultSet();
			Long res = null;
			while (rs.next()) {
				res = rs.getLong(1);
			}
			return res;
		} finally {
			try {
				rsw.close();
			} catch (Exception e) {
			}
		}
	}

	@Override public Map<String, JSONObject> getColumnMap(String database, String table) {
		return null;
	}

	/**
	 * WHERE 1=0 returns no rows but still carries result set metadata. JDBC numbers columns from
	 * 1, so the loop runs up to getColumnCount inclusive. Name and destination name come from the
	 * same metadata value, as do size and destination size.
	 */
	public List<DestinationColumn> getTargetTableColumnList(String igniteDB, String igniteTable) throws SQLException {
		ResultSetWrapper rsw = null;
		try {
			List<DestinationColumn> destinationColumns = new ArrayList<DestinationColumn>();
			String statement = "SELECT * FROM \"" + igniteDB + "\".\""+igniteTable+"\" WHERE 1=0";
			rsw = executeStatement(statement);
			ResultSet rs = rsw.getResultSet();
			ResultSetMetaData rsmd = rs.getMetaData();

			for (int i = 1; i <= rsmd.getColumnCount(); i++) {
				DestinationColumn col = new DestinationColumn();
				col.setName(rsmd.getColumnName(i));
				col.setDestinationName(rsmd.getColumnName(i));
				col.setSqlType(rsmd.getColumnType(i));
				col.setPrecision(rsmd.getPrecision(i));
				col.setScale(rsmd.getScale(i));
				col.setDestinationSize(rsmd.getColumnDisplaySize(i));
				col.setSize(rsmd.getColumnDisplaySize(i));
				col.setClassName(rsmd.getColumnClassName(i));
				destinationColumns.add(col);
			}
			return destinationColumns;

		} finally {
			try {
				rsw.close();
			} catch (Exception e) {
			}
		}
	}

	public DestinationColumn setEffectiveSQLType(DestinationColumn destinationColumn){
		return destinationColumn;
	}

	/**
	 * The caller owns the returned wrapper and must close it. If the query fails, the statement
	 * and connection are closed here before the exception is rethrown.
	 */
	public ResultSetWrapper executeStatement(String statement) throws SQLException {
		Connection con = getConnection();
		Statement stmt = null;
		ResultSet rs;
		try {
			stmt = con.createStatement();
			LOGGER.debug("executing statement: " + statement);
			rs = stmt.executeQuery(statement);
		} catch (SQLException e) {
			try {
				if (stmt != null) {
					stmt.close();
				}
				con.close();
			} catch (Exception e2) {
			}
			throw e;
		}
		ResultSetWrapper rsw = new ResultSetWrapper(con);
		rsw.setResultSet(rs);
		rsw.setStatement(stmt);
		return rsw;
	}

	/**
	 * Loads the driver class and then opens a new connection from the stored URL and credentials
	 * on each call.
	 */
	protected Connection getConnection() throws SQLException {
		try {
			Class.forName(driver);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new IWException(e);
		}
		return DriverManager.getConnection(url, user, password);
	}

}
