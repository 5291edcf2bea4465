/*
 * Performs table maintenance and data movement for a Netezza target over JDBC. Statements are
 * built as quoted text and sent through executeStatements, which runs a list in order on one new
 * connection. Because of this, transferData and merge can wrap their lists in BEGIN and COMMIT and
 * send them as one transaction block. Queries, including the lookups on _v_table_organize_column
 * and _v_table_dist_map, go through executeStatement, whose ResultSetWrapper must be closed by the
 * caller. Generated SQL upper-cases column names but quotes schema and table names as given, and
 * types come from NetezzaTypeUtil.
 */
package milerix.discovery.rdbms.helper;

import com.google.common.base.Throwables;

import milerix.discovery.export.DestinationColumn;
import milerix.discovery.export.rdbms.type.NetezzaTypeUtil;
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
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class NetezzaHelper implements DBHelper {

	/**
	 * jobId and jobType select the job summary that receives failure notes, and they are also
	 * passed to NetezzaTypeUtil.
	 */
	private String jobId;
	private String jobType;
	private String user;
	private String password;
	private String url;
	private String driver;
	private final Logger LOGGER = Logger.getLogger(NetezzaHelper.class);

	public NetezzaHelper(String user, String password, String url, String driver, String jobId, String jobType) {
		this.url = url;
		this.user = user;
		this.password = password;
		this.driver = driver;
		this.jobId = jobId;
		this.jobType = jobType;
	}

	/**
	 * The organize and distribute lists must not be null, because getCreateTableStatements calls
	 * isEmpty on both. A failed drop arrives as the IWException from dropTable, which this
	 * SQLException catch does not handle.
	 */
	@Override public boolean createTable(String databaseName, String tableName, List<DestinationColumn> columnList, Map<String, Object> additionalParams, List<String> organizeOnColumns, List<String> distributeOnColumns, boolean dropAndCreate) throws SQLException {
		try {
			// Drop the table if it exists
			if (dropAndCreate) {
				dropTable(databaseName, tableName);
			}
			// Create the table
			List<String> createTableStatements = getCreateTableStatements(databaseName, tableName, columnList, additionalParams, organizeOnColumns, distributeOnColumns);
			return executeStatements(createTableStatements);
		} catch (SQLException e) {
			ProgressUtil.addToJobSummary(jobId, jobType, "Creating table (" + tableName + ")did not succeed");
			LOGGER.error(Throwables.getStackTraceAsString(e));
			throw e;
		}

	}

	/**
	 * Builds one statement: quoted columns with upper-cased names, then a distribution clause,
	 * then an optional organize clause. Example: distribute ["id","region"] and organize ["dt"]
	 * append DISTRIBUTE ON ("ID","REGION") ORGANIZE ON ("DT").
	 */
	protected List<String> getCreateTableStatements(String databaseName, String tableName, List<DestinationColumn> destinationColumnList, Map<String, Object> additionalParams, List<String> organizeOnColumns,
			List<String> distributeOnColumns) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE  TABLE ").append("\"").append(databaseName).append("\".\"").append(tableName).append("\"(");
		boolean isFirstColumn = true;
		LOGGER.debug("destination ColumnList : "+destinationColumnList);
		for (DestinationColumn col : destinationColumnList) {
			if (!isFirstColumn) {
				sb.append(" , ");
			}
			sb.append(getDatatypeString(col));
			isFirstColumn = false;
		}
		sb.append(")");

		if (!distributeOnColumns.isEmpty()) {
			sb.append(" DISTRIBUTE ON (");
			for (int i = 0; i < distributeOnColumns.size(); i++) {
				if (i > 0) {
					sb.append(",");
				}
				sb.append("\"").append(distributeOnColumns.get(i).toUpperCase()).append("\"");
			}
		sb.append(")");
		}else {
			// An empty distribution list falls back to random distribution. An empty organize list
			// simply leaves its clause out.
			sb.append(" DISTRIBUTE ON RANDOM ");
		}

		if (!organizeOnColumns.isEmpty()) {
			sb.append(" ORGANIZE ON (");
			for (int i = 0; i < organizeOnColumns.size(); i++) {
				if (i > 0) {
					sb.append(",");
				}
				sb.append("\"").append(organizeOnColumns.get(i).toUpperCase()).append("\"");
			}
			sb.append(")");
		}

		List<String> listStatements = new ArrayList<String>();
		listStatements.add(sb.toString());
		return listStatements;
	}


	/**
	 * Upper-cases the destination name, so that name must not be null, and appends the
	 * NetezzaTypeUtil type text after it.
	 */
	protected String getDatatypeString(DestinationColumn col) {
		StringBuilder sb = new StringBuilder();
		String destinationName = col.getDestinationName();
		sb.append("\"").append(destinationName.toUpperCase()).append("\" ");
		Integer sqlType = col.getSqlType();
		Integer destinationSize = col.getDestinationSize();
		Integer precision = col.getPrecision();
		Integer scale = col.getScale();
		Boolean hasSpecialCharacters = col.getHasSpecialCharacters();
		String destType = NetezzaTypeUtil.getSQLString(sqlType, destinationSize, precision, scale, hasSpecialCharacters, jobId, jobType);
		sb.append(destType);
		return sb.toString();

	}

	/**
	 * The table stays in the same database: both the old and the new name are qualified with
	 * databaseName.
	 */
	@Override public boolean renameTable(String databaseName, String oldName, String newName) throws SQLException {
		
		String sRenameTable = "ALTER TABLE " + "\"" + databaseName + "\".\"" + oldName + "\" RENAME TO " + "\"" + databaseName + "\".\"" + newName + "\"";
		List<String> sqlStatements = new ArrayList<String>();
		sqlStatements.add(sRenameTable);
		return executeStatements(sqlStatements);
	}

	/**
	 * Any failure, an SQLException included, is noted in the job summary and rethrown as the
	 * unchecked IWException. On success the method returns true.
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
	 * Uses a JDBC pattern lookup with databaseName as the schema and returns true if any row
	 * matches. The finally block closes the connection whether the lookup succeeds or throws.
	 */
	@Override public boolean doesTableExist(String databaseName, String tableName) throws SQLException {

		Connection con = getConnection();
		try {
			DatabaseMetaData dbm = con.getMetaData();
			ResultSet tables = dbm.getTables(null, databaseName, tableName, null);
			return (tables.next());
		} finally {
			con.close();
		}

	}

	/**
	 * All statements share one connection, so a BEGIN…COMMIT list stays in one session. If a
	 * statement fails, its SQLException is logged and rethrown before any later statement, COMMIT
	 * included, is sent. The method returns false only for a null list.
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
	 * Returns the value from the last row read, or null if no row arrives. The finally block
	 * closes the wrapper only when the query produced one.
	 */
	@Override public Long getRowCount(String databaseName, String tableName) throws SQLException {
		ResultSetWrapper rsw = null;
		try {
			String sqlStmt = "SELECT COUNT(*) FROM "+ "\"" + databaseName+ "\".\"" + tableName + "\"";
			rsw = executeStatement(sqlStmt);
			ResultSet rs = rsw.getResultSet();
			Long res = null;
			while (rs.next()) {
				res = rs.getLong(1);
			}
			return res;
		} finally {
			if (rsw != null) {
				rsw.close();
			}
		}
	}

	@Override public Map<String, JSONObject> getColumnMap(String database, String table) {
		return null;
	}

	/**
	 * The caller owns the returned wrapper and must close it. If the query fails, only the
	 * connection is closed here, and a close error is logged without hiding the original
	 * exception.
	 */
	public ResultSetWrapper executeStatement(String statement) throws SQLException {
		Connection con = getConnection();
		try {
			Statement stmt = con.createStatement();
			LOGGER.debug("executing statement:" + statement);
			ResultSet rs = stmt.executeQuery(statement);
			ResultSetWrapper rsw = new ResultSetWrapper(con);
			rsw.setResultSet(rs);
			rsw.setStatement(stmt);
			return rsw;
		} catch (SQLException e) {
			try {
				con.close();
			} catch (SQLException ce) {
				LOGGER.error("Caught exception while closing resources due to ", ce);
			}
			throw e;
		}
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

	// Doubles single quotes so the value cannot break out of a SQL string literal
	private static String escapeLiteral(String value) {
		// String.valueOf turns null into the text null. Example: it's becomes it''s.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Reads the organize-on column names from the system view in the order the rows arrive. Schema
	 * and table are compared as escaped literals without any case change, and the list is empty
	 * when no rows match.
	 */
	public List<String> getOrganizeOnColumns(String schema, String tableName) throws SQLException {

		ResultSetWrapper rsw = null;
		try {
			List<String> organiseOnColumns = new ArrayList<String>();
			String statement = "select * from  _v_table_organize_column where TABLENAME='" + escapeLiteral(tableName) + "' and SCHEMA='" + escapeLiteral(schema) + "'";
			rsw = executeStatement(statement);
			ResultSet rs = rsw.getResultSet();
			while (rs.next()) {
				organiseOnColumns.add(rs.getString("ATTNAME"));
			}
			return organiseOnColumns;
		} finally {
			try {
				rsw.close();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Reads the distribution column names the same way, using _v_table_dist_map. The result is
	 * empty when the table has no row in that view.
	 */
	public List<String> getDistributeOnColumns(String schema, String tableName) throws SQLException {

		ResultSetWrapper rsw = null;
		try {
			List<String> distributeOnColumns = new ArrayList<String>();
			String statement = "select * from  _v_table_dist_map where TABLENAME='" + escapeLiteral(tableName) + "' and SCHEMA='" + escapeLiteral(schema) + "'";
			rsw = executeStatement(statement);
			ResultSet rs = rsw.getResultSet();

			while (rs.next()) {
				distributeOnColumns.add(rs.getString("ATTNAME"));
			}
			return distributeOnColumns;

		} finally {
			try {
				rsw.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * WHERE 1=0 fetches only the metadata. JDBC columns are 1-based, and the name and size fields
	 * are each filled twice from the same metadata value.
	 */
	public List<DestinationColumn> getColumnListFromExistingTable(String netezzaDB, String netezzaTable) throws SQLException {
		ResultSetWrapper rsw = null;
		try {
			List<DestinationColumn> destinationColumns = new ArrayList<DestinationColumn>();
			String statement = "select * from \"" + netezzaDB + "\".\"" + netezzaTable + "\" where 1=0";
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

	/**
	 * BEGIN and COMMIT bracket the list so that the optional DELETE of the destination rows and
	 * the INSERT…SELECT * are sent as one block. SELECT * matches the columns of the two tables by
	 * position.
	 */
	public boolean transferData(String schema, String sourceTable, String destinationTable, boolean deleteDataFromOriginal) throws SQLException {
		List<String> statements = new ArrayList<String>();
		statements.add("BEGIN");
		if (deleteDataFromOriginal) {
			statements.add("DELETE FROM \"" + schema + "\".\"" + destinationTable + "\"");
		}

		statements.add("INSERT INTO \"" + schema + "\".\"" + destinationTable + "\" SELECT * FROM \"" + schema + "\".\"" + sourceTable + "\"");
		statements.add("COMMIT");
		return executeStatements(statements);
	}

	/**
	 * Builds one ALTER per column. Example: a column named note with size 200 and the
	 * special-character flag true gives MODIFY COLUMN  "NOTE" NVARCHAR(200). A null or false flag
	 * gives VARCHAR. An empty list still opens a connection and runs nothing.
	 */
	public void increaseVarcharColumnSize(String schema, String tableName, List<DestinationColumn> lessSizeColumns) throws SQLException {
		List<String> statements = new ArrayList<String>();
		for (DestinationColumn col : lessSizeColumns) {
			String statement = "ALTER TABLE \"" + schema + "\".\"" + tableName + "\" MODIFY COLUMN  \"" + col.getDestinationName().toUpperCase() + "\"";
			if (col.getHasSpecialCharacters() != null && col.getHasSpecialCharacters()) {
				statement += " NVARCHAR(" + col.getDestinationSize() + ")";
			} else {
				statement += " VARCHAR(" + col.getDestinationSize() + ")";
			}
			statements.add(statement);
		}
		executeStatements(statements);
	}

	/**
	 * Deletes rows of originalTable whose natural key also appears in newTable, then appends every
	 * row of newTable, all between BEGIN and COMMIT. Keys are compared as a row:
	 * ["a","b"] gives WHERE ("a","b") IN ( SELECT "a","b" FROM "schema"."newTable" ).
	 */
	public boolean merge(String schema, String originalTable, String newTable, List<String> naturalKeyList, List<DestinationColumn> allColumns) throws SQLException {
		// The delete and insert go in one list, so BEGIN, DELETE, INSERT and COMMIT run in order
		// on a single connection.
		List<String> statements = new ArrayList<String>();
		statements.add("BEGIN");

		// delete
		StringBuilder deleteSB = new StringBuilder();
		deleteSB.append("DELETE FROM \"");
		deleteSB.append(schema);
		deleteSB.append("\".\"");
		deleteSB.append(originalTable);
		deleteSB.append("\" WHERE ");
		StringBuilder naturalKeySB = new StringBuilder();

		naturalKeySB.append("\"");
		int i;
		// Key names are upper-cased and joined into one quoted list. Example: keys id and code
		// give "ID","CODE", which is used both as the row left of IN and as the subquery's select
		// list.
		for (i = 0; i < naturalKeyList.size(); i++) {
			naturalKeySB.append(naturalKeyList.get(i).toUpperCase());
			if (i < naturalKeyList.size() - 1) {
				// Closes the current quoted name, adds a comma, then opens the
				// next name.
				naturalKeySB.append("\",\"");
			}
		}
		naturalKeySB.append("\"");

		deleteSB.append("(").append(naturalKeySB.toString()).append(")");
		deleteSB.append(" IN ");
		deleteSB.append("( SELECT ");
		deleteSB.append(naturalKeySB.toString());
		deleteSB.append(" FROM \"");
		deleteSB.append(schema);
		deleteSB.append("\".\"");
		deleteSB.append(newTable);
		deleteSB.append("\" )");
		statements.add(deleteSB.toString());

		// insert
		statements.add("INSERT INTO \"" + schema + "\".\"" + originalTable + "\" SELECT * FROM \"" + schema + "\".\"" + newTable + "\"");
		statements.add("COMMIT");
		return executeStatements(statements);
	}

	/**
	 * Runs GROOM TABLE … RECORDS READY as a single statement on a new connection. An SQLException
	 * from it propagates to the caller.
	 */
	public void groomTable(String schema, String table) throws SQLException {
		List<String> statements = new ArrayList<String>();
		statements.add("GROOM TABLE \"" + schema + "\".\"" + table + "\"" + " RECORDS READY");
		executeStatements(statements);
	}

	/**
	 * A VARCHAR column whose special-character flag is true becomes NVARCHAR. The same object is
	 * changed in place and returned, and every other column comes back unchanged.
	 */
	public DestinationColumn setEffectiveSQLType(DestinationColumn destinationColumn){
		if (destinationColumn.getSqlType()==Types.VARCHAR && destinationColumn.getHasSpecialCharacters()!=null && destinationColumn.getHasSpecialCharacters() ){
			destinationColumn.setSqlType(Types.NVARCHAR);
		}
		return destinationColumn;
	}
	
}
