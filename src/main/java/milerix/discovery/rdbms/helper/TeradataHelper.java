/*
 * Builds and runs Teradata SQL for an export job: creating, renaming, dropping, merging and
 * altering tables, checking that a table exists, counting rows and reading column metadata. Each
 * method that touches the database loads the driver class by name, opens its own JDBC connection
 * from the stored url, user and password, and closes it before returning. The table-changing
 * methods assemble SQL text with database, table and column names in double quotes and pass it to
 * executeStatements, which runs the statements in list order. Failures are logged and rethrown as
 * SQLException or wrapped in IWException, and some also add a line to the job summary through
 * ProgressUtil.
 */
package milerix.discovery.rdbms.helper;

import com.google.common.base.Throwables;

import milerix.discovery.dbcrawler.rdbms.utils.DBCrawler;
import milerix.discovery.export.DestinationColumn;
import milerix.discovery.export.rdbms.type.TeradataTypeUtil;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.progress.ProgressUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TeradataHelper implements DBHelper {

	/**
	 * jobId and jobType name the job whose summary receives failure messages, and are also passed
	 * to TeradataTypeUtil and DBCrawler.
	 */
	private String jobId;
	private String jobType;
	private String user;
	private String password;
	/**
	 * url, user, password and driver are read on every connection; driver is a class name loaded
	 * with Class.forName before connecting.
	 */
	private String url;
	private String driver;

	private static final Logger LOGGER = LoggerFactory.getLogger(TeradataHelper.class.getName());

	public TeradataHelper(String user, String password, String url, String driver, String jobId, String jobType) {
		super();
		this.url = url;
		this.user = user;
		this.password = password;
		this.driver = driver;
		this.jobId = jobId;
		this.jobType = jobType;
	}

	/**
	 * This method is used to create table in given DB.
	 * 
	 * @param destinationName
	 *            - A string value specifying the destination DB name
	 * @param tableName
	 *            - A string value specifying the name of table
	 * @param columnList
	 *            - List of columns in the table along with column names &
	 *            datatype.
	 * @param dropAndCreate
	 *            - drop the table first if it already exists.
	 */
	@Override
	public boolean createTable(String destinationName, String tableName, List<DestinationColumn> columnList,
			Map<String, Object> additionalParams, List<String> partitionKeyList, List<String> primaryIndexList,
			boolean dropAndCreate) throws SQLException {
		try {
			// The existence check comes first because dropTable turns any failure into
			// IWException. doesTableExist returns false on any error, so a connection problem here
			// skips the drop and surfaces instead when the CREATE runs.
			if (dropAndCreate && doesTableExist(destinationName, tableName))
				dropTable(destinationName, tableName);
			List<String> sqlStatements = getCreateTableStatements(destinationName, tableName, columnList,
					additionalParams, partitionKeyList, primaryIndexList);
			return executeStatements(sqlStatements);
		} catch (SQLException e) {
			// Only SQLException reaches the job summary here; an IWException from driver loading
			// or from dropTable propagates without this entry.
			ProgressUtil.addToJobSummary(jobId, jobType, "Creating table (" + tableName + ")did not succeed");
			LOGGER.error(Throwables.getStackTraceAsString(e));
			throw e;
		}
	}

	/**
	 * Produces a list holding one CREATE statement. For example, table_type MULTISET, database
	 * stg, table t, columns a and b, and a non-unique primary index on a give CREATE MULTISET
	 * TABLE "stg"."t"("a" <type> , "b" <type>)PRIMARY  INDEX("a"); with each type supplied by
	 * getDatatypeString. additionalParams and primaryIndexList must be non-null.
	 */
	protected List<String> getCreateTableStatements(String destinationName, String tableName,
			List<DestinationColumn> destinationColumnList, Map<String, Object> additionalParams,
			List<String> partitionKeyList, List<String> primaryIndexList) {
		String partitionType = (String) additionalParams.get("partition_type");
		String partitionKey = null;

		// Only the first partition key is used; any further keys are ignored.
		if (partitionKeyList != null && !partitionKeyList.isEmpty()) {
			partitionKey = partitionKeyList.get(0);
		}

		Boolean isPrimaryIndexUnique = (Boolean) additionalParams.get("is_primary_index_unique");

		StringBuilder sb = new StringBuilder();
		// table_type is inserted verbatim between CREATE and TABLE.
		String tableType = (String) additionalParams.get("table_type");
		sb.append("CREATE ").append(tableType).append(" TABLE \"").append(destinationName).append("\".\"")
				.append(tableName).append("\"(");
		boolean isFirstColumn = true;
		LOGGER.debug("destination ColumnList : " + destinationColumnList);

		for (DestinationColumn col : destinationColumnList) {
			if (!isFirstColumn)
				sb.append(" , ");

			sb.append(getDatatypeString(col));
			isFirstColumn = false;
		}
		sb.append(")");

		// A non-empty index list gives a quoted, comma-separated PRIMARY INDEX, and
		// is_primary_index_unique must then be present because it is unboxed; an empty list gives
		// NO PRIMARY INDEX.
		if (!primaryIndexList.isEmpty()) {
			if (isPrimaryIndexUnique)
				sb.append(" UNIQUE ");
			sb.append("PRIMARY ");
			sb.append(" INDEX(");
			for (int i = 0; i < primaryIndexList.size(); i++) {
				if (i > 0)
					sb.append(",");
				sb.append("\"").append(primaryIndexList.get(i)).append("\"");
			}
			sb.append(")");
			// RANGE_N partitioning is emitted only when a primary index exists, straight after the
			// INDEX clause. The start and end dates arrive as month/day/year text and are
			// rewritten as year-month-day for the DATE literals; interval_value 1 with
			// interval_length MONTH renders EACH INTERVAL '1'  MONTH.
			if (partitionKey != null && partitionType != null && partitionType.equals("RANGE_N")) {
				String intervalStartDate = getValidDateFormat((String) additionalParams.get("interval_start_date"));
				String intervalEndDate = getValidDateFormat((String) additionalParams.get("interval_end_date"));
				String intervalLength = (String) additionalParams.get("interval_length");
				// interval_value must be an Integer and interval_length a String, or these casts
				// throw ClassCastException.
				Integer intervalValue = (Integer) additionalParams.get("interval_value");
				sb.append("PARTITION BY (RANGE_N(");
				sb.append("\"").append(partitionKey).append("\"");
				sb.append(" BETWEEN DATE ");
				sb.append("'").append(intervalStartDate).append("'");
				sb.append(" AND DATE ");
				sb.append("'").append(intervalEndDate).append("'");
				sb.append(" EACH INTERVAL ");
				sb.append("'").append(intervalValue).append("' ");
				sb.append(" ").append(intervalLength);
				sb.append(",NO range OR UNKNOWN");
				sb.append("))");

			}
		} else {
			sb.append(" NO PRIMARY INDEX ");
		}
		// COLUMN partitioning is added whether or not a primary index was written.
		if (partitionKey != null && partitionType != null && partitionType.equals("COLUMN")) {
			sb.append(" PARTITION BY COLUMN(");
			sb.append("\"").append(partitionKey).append("\"");
			sb.append(")");
		}
		sb.append(";");
		List<String> listStatements = new ArrayList<>();
		listStatements.add(sb.toString());
		return listStatements;
	}

	/**
	 * Renders one column definition as the quoted destination name, a space, and the type text
	 * TeradataTypeUtil derives from SQL type, size, precision, scale and the special-character
	 * flag. createTable and resizeColumns both use it, so their column definitions match.
	 */
	protected String getDatatypeString(DestinationColumn col) {
		StringBuilder sb = new StringBuilder();
		String destinationName = col.getDestinationName();
		sb.append("\"").append(destinationName).append("\" ");
		Integer sqlType = col.getSqlType();
		Integer destinationSize = col.getDestinationSize();
		Integer precision = col.getPrecision();
		Integer scale = col.getScale();
		Boolean hasSpecialCharacters = col.getHasSpecialCharacters();
		String destType = TeradataTypeUtil.getSQLType(sqlType, destinationSize, precision, scale, hasSpecialCharacters,
				jobId, jobType);
		sb.append(destType);
		return sb.toString();
	}

	/**
	 * Converts MM/dd/yyyy text to yyyy-MM-dd, throwing IWException if it cannot be parsed.
	 * SimpleDateFormat is lenient by default, so a month of 13 rolls into the next year instead of
	 * failing.
	 */
	private String getValidDateFormat(String inputDate) {
		DateFormat format = new SimpleDateFormat("MM/dd/yyyy");
		try {
			Date date = format.parse(inputDate);
			return new SimpleDateFormat("yyyy-MM-dd").format(date);
		} catch (ParseException e) {
			LOGGER.error("Could not parse date" + Throwables.getStackTraceAsString(e));
			throw new IWException(e);
		}
	}

	@Override
	public boolean renameTable(String destinationName, String oldName, String newName) throws SQLException {
		// Both the old and the new name are qualified with the same database, so the table stays
		// in that database.
		String sRenameTable = "RENAME TABLE \"" + destinationName + "\".\"" + oldName + "\" to \"" + destinationName
				+ "\".\"" + newName + "\"";
		List<String> sqlStatements = new ArrayList<>();
		sqlStatements.add(sRenameTable);
		return executeStatements(sqlStatements);
	}

	@Override
	public boolean dropTable(String destinationName, String tableName) {
		// Every failure, including SQLException, is recorded in the job summary and rethrown as
		// IWException, so this method returns true whenever it returns at all.
		try {
			String sDropTbl = "DROP TABLE \"" + destinationName + "\".\"" + tableName + "\"";
			List<String> sqlStatements = new ArrayList<>();
			sqlStatements.add(sDropTbl);
			executeStatements(sqlStatements);
		} catch (Exception e) {
			ProgressUtil.addToJobSummary(jobId, jobType,
					"Dropping table (" + tableName + ")did not succeed: " + e.getMessage());
			throw new IWException(e);
		}
		return true;
	}

	@Override
	public boolean executeStatements(List<String> sqlStatements) throws SQLException {
		// A null list returns false without connecting. An empty list still opens and closes a
		// connection and returns true.
		if (sqlStatements == null)
			return false;
		Connection con = null;
		Statement stmt = null;
		boolean res = true;
		try {
			try {
				Class.forName(driver);
			} catch (ClassNotFoundException e) {
				LOGGER.error("Could not find class : " + driver, e);
				throw new IWException(e);
			}
			con = DriverManager.getConnection(url, user, password);
			stmt = con.createStatement();
			// The statements share one connection and Statement and run in order. The first
			// failure stops the rest, and this method issues no rollback for those already
			// executed.
			for (String statement : sqlStatements) {
				LOGGER.debug("executing statement:" + statement);
				stmt.execute(statement);
			}
		} catch (SQLException e) {
			LOGGER.error(Throwables.getStackTraceAsString(e));
			throw e;
		} finally {
			// Errors while closing are logged and swallowed so they do not replace the
			// SQLException being thrown or the result being returned.
			try {
				if (stmt != null)
					stmt.close();
				if (con != null)
					con.close();
			} catch (Exception e) {
				LOGGER.error("Caught exception while closing resources due to ", e);
			}
		}
		return res;
	}

	@Override
	public boolean doesTableExist(String destinationName, String tableName) {
		Connection con = null;
		Statement stmt = null;
		// SHOW TABLE succeeds only when the table exists, so reaching the return below means it
		// was found.
		StringBuilder sqlStmt = new StringBuilder(" show table \"");
		sqlStmt.append(destinationName);
		sqlStmt.append("\".\"");
		sqlStmt.append(tableName);
		sqlStmt.append("\"");
		try {
			try {
				Class.forName(driver);
			} catch (ClassNotFoundException e) {
				LOGGER.error("Could not find class : " + driver, e);
				throw new IWException(e);
			}
			con = DriverManager.getConnection(url, user, password);
			stmt = con.createStatement();
			stmt.execute(sqlStmt.toString());
			return true;
		} catch (Exception e) {
			// any failure, including a missing table, counts as "does not exist"
			return false;
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				if (con != null)
					con.close();
			} catch (Exception e) {
				LOGGER.error("Caught exception while closing resources due to ", e);
			}
		}
	}

	@Override
	public Long getRowCount(String destinationName, String tableName) {
		StringBuilder sqlStmt = new StringBuilder("SELECT COUNT(*) FROM \"");
		sqlStmt.append(destinationName);
		sqlStmt.append("\".\"");
		sqlStmt.append(tableName);
		sqlStmt.append("\"");
		try {
			Class.forName(driver);
		} catch (ClassNotFoundException e) {
			LOGGER.error("Could not find class : " + driver, e);
			throw new IWException(e);
		}
		try (Connection con = DriverManager.getConnection(url, user, password);
				Statement stmt = con.createStatement();
				ResultSet rs = stmt.executeQuery(sqlStmt.toString());) {
			// COUNT(*) yields a single row; res stays null only if no row comes back.
			Long res = null;
			while (rs.next()) {
				res = rs.getLong(1);
			}
			return res;
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error("Could not get the row count " + Throwables.getStackTraceAsString(e));
			throw new IWException(e);
		}
	}

	@Override
	public Map<String, JSONObject> getColumnMap(String integrationName, String tableName) {
		Map<String, JSONObject> columnMap = new HashMap<String, JSONObject>();
		// DBCrawler builds a table JSON whose "columns" array is indexed by each column's "name";
		// a repeated name keeps the last entry. Errors on close are ignored.
		DBCrawler dbCrawler = new DBCrawler(jobId, new ProgressUtil(), "TERADATA");
		Connection con = null;
		try {
			try {
				Class.forName(driver);
			} catch (ClassNotFoundException e) {
				LOGGER.error("Could not find class : " + driver, e);
				throw new IWException(e);
			}
			con = DriverManager.getConnection(url, user, password);
			DatabaseMetaData dbMeta = dbCrawler.getDbMeta(con);
			JSONObject res = dbCrawler.generateTableJSON(con, integrationName, dbMeta, tableName, "table", "TERADATA");
			JSONArray columns = (JSONArray) res.get("columns");
			for (int i = 0; i < columns.size(); i++) {
				JSONObject column = (JSONObject) columns.get(i);
				String columnName = (String) column.get("name");
				columnMap.put(columnName, column);
			}
		} catch (Exception e) {
			LOGGER.error("Could not get Schema for table" + Throwables.getStackTraceAsString(e));
			throw new IWException(e);
		} finally {
			try {
				if (con != null)
					con.close();
			} catch (Exception e) {
			}
		}
		return columnMap;
	}

	/**
	 * Upserts rows from newTableName into originalTableName, matching on the natural key. With key
	 * id and columns id and name it builds ON "orig"."id" ="new"."id"  WHEN MATCHED THEN UPDATE
	 * SET "name"="new"."name"  WHEN NOT MATCHED THEN INSERT VALUES ("new"."id"  , "new"."name" );
	 */
	public void merge(String destinationName, String originalTableName, String newTableName, List<String> naturalKey,
			List<DestinationColumn> allColumns) throws SQLException {
		List<String> statements = new ArrayList<>();
		// DATABASE sets the default database so the MERGE can use bare table names; it works only
		// because both statements run on the same connection inside one executeStatements call.
		statements.add("DATABASE \"" + destinationName + "\"");
		StringBuilder sb = new StringBuilder();
		sb.append(" MERGE INTO \"");
		sb.append(originalTableName);
		sb.append("\" USING \"");
		sb.append(newTableName);
		sb.append("\" ON ");
		boolean isFirstCondition = true;
		for (int i = 0; i < naturalKey.size(); i++) {
			if (!isFirstCondition)
				sb.append(" AND ");
			sb.append("\"").append(originalTableName).append("\"");
			sb.append(".");
			sb.append("\"").append(naturalKey.get(i)).append("\" ");
			sb.append("=");
			sb.append("\"").append(newTableName).append("\"");
			sb.append(".");
			sb.append("\"").append(naturalKey.get(i)).append("\" ");
			isFirstCondition = false;
		}
		sb.append(" WHEN MATCHED THEN UPDATE SET ");
		boolean isFirstColumn = true;
		for (int i = 0; i < allColumns.size(); i++) {
			DestinationColumn column = allColumns.get(i);
			String columnName = column.getDestinationName();
			// Key columns are left out of SET because they are the match condition; the key is
			// compared against destination names.
			if (!naturalKey.contains(columnName)) {
				if (!isFirstColumn)
					sb.append(" , ");
				sb.append("\"").append(columnName).append("\"");
				sb.append("=");
				sb.append("\"").append(newTableName).append("\"");
				sb.append(".");
				sb.append("\"").append(columnName).append("\" ");
				isFirstColumn = false;
			}

		}
		isFirstColumn = true;
		// INSERT VALUES has no column list, so allColumns must follow the column order of the
		// original table.
		sb.append(" WHEN NOT MATCHED THEN INSERT VALUES (");
		for (int i = 0; i < allColumns.size(); i++) {
			DestinationColumn column = allColumns.get(i);
			String columnName = column.getDestinationName();
			if (!isFirstColumn)
				sb.append(" , ");
			sb.append("\"").append(newTableName).append("\"");
			sb.append(".");
			sb.append("\"").append(columnName).append("\" ");
			isFirstColumn = false;
		}
		sb.append(");");
		statements.add(sb.toString());
		// The boolean result is discarded; failures reach the caller as SQLException.
		executeStatements(statements);

	}

	/**
	 * Builds one ALTER TABLE … ADD statement per column from getDatatypeString and runs them all
	 * on one connection in list order, so a failure leaves the earlier columns altered and skips
	 * the later ones.
	 */
	public void resizeColumns(String teradataDB, String teradataTable, List<DestinationColumn> newColumns)
			throws SQLException {
		List<String> statements = new ArrayList<>();
		for (int i = 0; i < newColumns.size(); i++) {
			DestinationColumn newColumn = newColumns.get(i);
			StringBuilder sb = new StringBuilder();
			sb.append("ALTER TABLE ").append("\"").append(teradataDB).append("\"").append(".");
			sb.append("\"").append(teradataTable).append("\"");
			sb.append(" ADD ").append(getDatatypeString(newColumn));
			sb.append(";");
			statements.add(sb.toString());
		}
		executeStatements(statements);
	}

}
