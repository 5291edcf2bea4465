/*
 * Builds and runs SQL Server statements over JDBC for an export destination: it reads the column,
 * index, partition and primary key metadata of an existing table, and it creates, alters, drops,
 * renames, fills and merges tables. Database, schema, table and column names are put in double
 * quotes after escapeIdentifier doubles any embedded quote, and string literals go through
 * escapeLiteral. Write operations collect their statements in a list and pass it to
 * executeStatements, which opens a new connection on each call and runs the list in order on one
 * Statement. Queries go through executeStatement, which returns a ResultSetWrapper holding the
 * connection, statement and result set, and each caller closes that wrapper in a finally block.
 * Table creation chains getCreateTableStatements, getPartitionValues and getCreateIndexStatements,
 * so partition function and scheme statements come before CREATE TABLE and index statements come
 * after it.
 */
package milerix.discovery.rdbms.helper;

import com.google.common.base.Throwables;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.export.DestinationColumn;
import milerix.discovery.export.rdbms.type.SqlServerTypeUtil;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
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
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * Runs table and data operations on a SQL Server database over JDBC
 */
public class SQLServerHelper {
	/**
	 * Job identifiers passed to ProgressUtil.addToJobSummary and SqlServerTypeUtil.getSQLString;
	 * jobId is also part of generated primary key constraint names and partition function and
	 * scheme names.
	 */
	private String jobId;
	private String jobType;

	/**
	 * Connection settings read on every call to getConnection and executeStatements; driver is the
	 * JDBC driver class name loaded with Class.forName before each connect.
	 */
	private String user;
	private String password;
	private String url;
	private String driver;

	private final Logger LOGGER = Logger.getLogger(SQLServerHelper.class);

	/**
	 * Initialize database connection parameters
	 */
	public SQLServerHelper(String user, String password, String url, String driver, String jobId, String jobType) {
		this.url = url;
		this.user = user;
		this.password = password;
		this.driver = driver;
		this.jobId = jobId;
		this.jobType = jobType;
	}

	/**
	 * Get table's metadata
	 *
	 * @return columns of the existing table
	 */
	public List<DestinationColumn> getColumnListFromExistingTable(
			String sqlServerDB,
			String sqlServerSchema,
			String sqlServerTable
	) throws SQLException {
		ResultSetWrapper rsw = null;
		try {
			List<DestinationColumn> destinationColumns = new ArrayList<>();
			// The WHERE 1=0 predicate returns no rows, so the query only yields result set
			// metadata describing the table's columns.
			String statement = "select * from \"" + escapeIdentifier(sqlServerDB) + "\".\"" + escapeIdentifier(sqlServerSchema) + "\"" +
					".\"" + escapeIdentifier(sqlServerTable) + "\" where 1=0";
			rsw = executeStatement(statement);
			java.sql.ResultSet rs = rsw.getResultSet();

			ResultSetMetaData rsmd = rs.getMetaData();

			// JDBC column indexes start at 1. Name and destination name get the same value, and
			// size and destination size both come from the display size, so a freshly read column
			// compares equal to itself on either pair.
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
			// A failure while closing is only logged, so the list being returned, or the exception
			// already thrown, is what the caller sees.
			try {
				if (rsw != null)
					rsw.close();
			} catch (Exception e) {
				LOGGER.warn("Failed to close resultset due to ", e);
			}
		}
	}

	/**
	 * Get databaseMetadata
	 */
	public DatabaseMetaData getDbMeta(Connection connection) {
		// Returns null when getMetaData throws; the exception is printed and not rethrown.
		DatabaseMetaData sqlserverDbmd = null;
		try {
			sqlserverDbmd = connection.getMetaData();
			return sqlserverDbmd;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return sqlserverDbmd;
	}

	/**
	 * Get table's indexes
	 *
	 * @param tableName table name
	 * @return index type and columns of each index
	 */
	public List<DBObject> getIndexes(String db, String schema, String tableName) throws SQLException {
		LOGGER.info("Getting existing index columns from DB Metadata");
		ArrayList<DBObject> indexes = new ArrayList<DBObject>();
		// getConnection opens a new connection for this call.
		DatabaseMetaData sqlserverDbmd = getDbMeta(getConnection());
		ResultSet tableResult = null;

		try {
			// getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
			tableResult = sqlserverDbmd.getIndexInfo(db, schema, tableName, false, true);
			// Groups the metadata rows by INDEX_NAME. Each row describes one column of one index,
			// so an index on (A, B) arrives as two rows that end up in one list in row order.
			// Passing unique=false asks for all indexes, not only unique ones.
			Map<String, List<Map<String, String>>> indexesFromResultSet = new HashMap<>();
			while (tableResult.next()) {
				// Rows of an index already seen append their column entry to that index's existing
				// list.
				if (indexesFromResultSet.containsKey(tableResult.getString("INDEX_NAME"))) {
					List<Map<String, String>> indexColInfoList = indexesFromResultSet.get(tableResult.getString("INDEX_NAME"));
					Map<String, String> columnInfoMap = new HashMap<>();
					columnInfoMap.put("COLUMN_NAME", tableResult.getString("COLUMN_NAME"));
					columnInfoMap.put("TYPE", tableResult.getString("TYPE"));
					columnInfoMap.put("NON_UNIQUE", tableResult.getString("NON_UNIQUE"));
					indexColInfoList.add(columnInfoMap);
					indexesFromResultSet.put(tableResult.getString("INDEX_NAME"), indexColInfoList);
				} else {
					List<Map<String, String>> indexColInfoList = new ArrayList<>();
					Map<String, String> columnInfoMap = new HashMap<>();
					columnInfoMap.put("COLUMN_NAME", tableResult.getString("COLUMN_NAME"));
					columnInfoMap.put("TYPE", tableResult.getString("TYPE"));
					columnInfoMap.put("NON_UNIQUE", tableResult.getString("NON_UNIQUE"));
					indexColInfoList.add(columnInfoMap);
					indexesFromResultSet.put(tableResult.getString("INDEX_NAME"), indexColInfoList);

				}
				LOGGER.info(tableResult.getString("COLUMN_NAME") + "    " + tableResult.getString("TYPE") + "    " +
						tableResult.getString("NON_UNIQUE") + "    " + tableResult.getString("INDEX_NAME"));
			}
			for (String key : indexesFromResultSet.keySet()) {
				// Under JDBC, statistics rows (TYPE tableIndexStatistic) carry a null INDEX_NAME.
				// They are grouped under the null key and skipped here.
				if (null == key) {
					continue;
				}
				List<String> indexColumns = new ArrayList<>();
				boolean isClustered = false;
				boolean isUnique = false;
				List<Map<String, String>> indexColList = indexesFromResultSet.get(key);
				for (Map<String, String> columnInfo : indexColList) {
					// One column row with NON_UNIQUE "0" marks the whole index unique.
					if (columnInfo.get("NON_UNIQUE").equalsIgnoreCase("0")) {
						isUnique = true;
					}
					// TYPE follows the JDBC DatabaseMetaData constants: 1 is tableIndexClustered
					// and 3 is tableIndexOther. Type 2 (hashed) leaves the flag unchanged, and the
					// last row decides, so rows with TYPE 1 and 1 give a clustered index.
					if (columnInfo.get("TYPE").equalsIgnoreCase("3")) {
						isClustered = false;
					} else if (columnInfo.get("TYPE").equalsIgnoreCase("1")) {
						isClustered = true;
					}
					indexColumns.add(columnInfo.get("COLUMN_NAME"));
				}
				// The four flag combinations map to the index_type strings that
				// getCreateIndexStatements puts after CREATE. index_columns keeps the metadata row
				// order.
				DBObject indexInfo = new BasicDBObject();
				if (isClustered && isUnique) {
					indexInfo.put("index_type", "UNIQUE CLUSTERED");
				} else if (isClustered && !isUnique) {
					indexInfo.put("index_type", "CLUSTERED");
				} else if (!isClustered && isUnique) {
					indexInfo.put("index_type", "UNIQUE NONCLUSTERED");
				} else if (!isClustered && !isUnique) {
					indexInfo.put("index_type", "NONCLUSTERED");
				}
				indexInfo.put("index_columns", indexColumns);
				indexes.add(indexInfo);
			}
			LOGGER.info("Table indexes: " + indexes);
		} catch (Exception e) {
			// Any failure, including SQLException, surfaces as IWException.
			throw new IWException(e);
		} finally {
			try {
				if (tableResult != null) {
					LOGGER.info("closing resultset");
					tableResult.close();
				}
			} catch (Exception e) {
				LOGGER.warn("Failed to close resultset due to ", e);
			}
		}
		return indexes;
	}

	/**
	 * Get table partition_key_columns
	 */
	public List<String> getPartitionKeyColumns(String db, String schema, String tableName) throws SQLException {
		LOGGER.info("Getting existing partition key columns from DB Metadata");
		ResultSetWrapper rsw = null;
		try {
			List<String> partitionKeyColumns = new ArrayList<>();
			// sys.indexes rows with index_id below 2 are the heap (0) or the clustered index (1),
			// which hold the table's data. Rows with partition_ordinal above 0 are the
			// partitioning columns. object_id takes the quoted three-part name as a string
			// literal, so identifier quotes are doubled first and single quotes are doubled
			// afterwards. For example, table O'x becomes "O'x" inside the literal
			// 'db.schema."O''x"'.
			String statement = "select c.name \n" +
					"from  sys.tables          t\n" +
					"join  sys.indexes         i \n" +
					"      on(i.object_id = t.object_id \n" +
					"      and i.index_id < 2)\n" +
					"join  sys.index_columns  ic \n" +
					"      on(ic.partition_ordinal > 0 \n" +
					"      and ic.index_id = i.index_id and ic.object_id = t.object_id)\n" +
					"join  sys.columns         c \n" +
					"      on(c.object_id = ic.object_id \n" +
					"      and c.column_id = ic.column_id)\n" +
					"where t.object_id  = object_id('" + escapeLiteral("\"" + escapeIdentifier(db) + "\".\"" + escapeIdentifier(schema) + "\".\"" + escapeIdentifier(tableName) + "\"") + "')";
			rsw = executeStatement(statement);
			java.sql.ResultSet rs = rsw.getResultSet();
			// A table that is not partitioned, or does not exist, yields no rows, so the list
			// comes back empty.
			while (rs.next()) {
				partitionKeyColumns.add(rs.getString("name"));
			}
			return partitionKeyColumns;
		} finally {
			try {
				if (rsw != null)
					rsw.close();
			} catch (Exception e) {
				LOGGER.warn("Failed to close resultset due to ", e);
			}
		}
	}

	/**
	 * Get table's primaryKeys
	 *
	 * @param tableName table name
	 * @return primary key column names
	 */
	public List<String> getPrimaryKeyColumns(String db, String schema, String tableName) throws SQLException {
		LOGGER.info("Getting existing primary key columns from DB Metadata");
		ArrayList<String> primaryKeys = new ArrayList<String>();
		// Opens a new connection through getConnection for this lookup.
		DatabaseMetaData sqlserverDbmd = getDbMeta(getConnection());
		ResultSet tableResult = null;
		try {
			// Under JDBC, getPrimaryKeys rows are ordered by COLUMN_NAME, so the list is in name
			// order rather than key sequence order.
			tableResult = sqlserverDbmd.getPrimaryKeys(db, schema,
					tableName);
			while (tableResult.next()) {
				primaryKeys.add(tableResult
						.getString("COLUMN_NAME"));
			}
			// Closing a ResultSet that is already closed has no effect under JDBC, so the second
			// close in finally is harmless.
			tableResult.close();
		} catch (Exception e) {
			throw new IWException(e);
		} finally {
			try {
				if (tableResult != null) {
					LOGGER.info("closing resultset");
					tableResult.close();
				}
			} catch (Exception e) {
				LOGGER.warn("Failed to close resultset due to ", e);
			}
		}
		return primaryKeys;
	}

	/**
	 * Update existing table's varchar column size
	 *
	 * @param tableName           table name
	 * @param lessSizeColumns     columns whose size must be increased
	 * @throws SQLException
	 */
	public void increaseVarcharColumnSize(String db, String schema, String tableName,
										  List<DestinationColumn> lessSizeColumns) throws SQLException {
		List<String> statements = new ArrayList<String>();
		//Alter columns which do not have sufficient size.
		for (DestinationColumn col : lessSizeColumns) {
			// Builds one ALTER statement per column, and executeStatements runs them in list order
			// on one connection. A null hasSpecialCharacters counts as false. For example,
			// destination name NAME with size 200 and special characters gives ALTER COLUMN "NAME"
			// NVARCHAR(200).
			String statement = "ALTER TABLE \"" + escapeIdentifier(db) + "\".\"" + escapeIdentifier(schema) + "\".\"" + escapeIdentifier(tableName) + "\"" +
					" ALTER  COLUMN  \"" + escapeIdentifier(col.getDestinationName()) + "\"";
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
	 * Create table
	 *
	 * @param tableName  name of the table
	 * @param columnList list of column Metadata
	 * @throws SQLException
	 */
	public boolean createTable(String databaseName, String schemaName, String tableName, List<DestinationColumn> columnList,
							   Map<String, Object> additionalParams, List<DBObject> indexesList, List<String> partitionKeyList,
							   String primaryKeyIndexType, List<String> primaryKeyList, String entity_id, boolean dropAndCreate, boolean isTemp) throws SQLException {

		try {
			// The drop runs through its own executeStatements call on a separate connection before
			// any create statement is built.
			if (dropAndCreate)
				dropTable(databaseName, schemaName, tableName);
			List<String> createTableStatements = getCreateTableStatements(databaseName, schemaName, tableName, columnList,
					additionalParams, partitionKeyList, indexesList, primaryKeyIndexType, primaryKeyList, entity_id, isTemp);

			// Creating Partition Function and Partition Scheme, then the table and its indexes
			return executeStatements(createTableStatements);

		} catch (SQLException e) {
			// Records the failure in the job summary and rethrows, so the caller stops before any
			// later step.
			ProgressUtil.addToJobSummary(jobId, jobType, "Creating table (" + tableName + ")did not succeed");
			LOGGER.error(Throwables.getStackTraceAsString(e));
			//make sure further statments are not executed
			throw e;
		}

	}

	/**
	 * Turns index descriptions of the form produced by getIndexes into CREATE INDEX statements
	 * named index1, index2 and so on by list position. A missing index_type defaults to
	 * NONCLUSTERED. Column names are uppercased to match getDatatypeString. For example, entry 0
	 * {index_type: UNIQUE CLUSTERED, index_columns: [a, b]} gives CREATE UNIQUE CLUSTERED INDEX
	 * index1 ON "db"."s"."t"("A","B"). An entry with an empty column list still adds an element,
	 * an empty string.
	 */
	protected List<String> getCreateIndexStatements(String databaseName, String schemaName, String tableName, List<DBObject> indexes) {
		List<String> createIndexStatements = new ArrayList<>();

		for (int i = 0; i < indexes.size(); i++) {
			DBObject indexInfo = indexes.get(i);
			String indexType = null;
			List<String> indexColums = null;
			if (indexInfo.containsField("index_type")) {
				indexType = (String) indexInfo.get("index_type");
			}
			if (indexInfo.containsField("index_columns")) {
				indexColums = (List) indexInfo.get("index_columns");
			}
			StringBuilder createIndexStatement = new StringBuilder();
			if (null == indexType) {
				indexType = "NONCLUSTERED";
			}
			if (!indexColums.isEmpty()) {
				createIndexStatement.append("CREATE ").append(indexType).append(" INDEX ")
						.append("index").append(i + 1).append(" ON \"").append(escapeIdentifier(databaseName))
						.append("\".\"").append(escapeIdentifier(schemaName)).append("\".\"").append(escapeIdentifier(tableName))
						.append("\"(");
				for (int j = 0; j < indexColums.size(); j++) {
					if (j > 0)
						createIndexStatement.append(",");
					createIndexStatement.append("\"").append(escapeIdentifier(indexColums.get(j).toUpperCase())).append("\"");
				}
				createIndexStatement.append(")");
			}
			createIndexStatements.add(createIndexStatement.toString());
		}
		return createIndexStatements;
	}

	/**
	 * Builds the comma-separated boundary list for the partition function, chosen by the partition
	 * key's java.sql.Types code. partition_type must be exactly RANGE_N. interval_start and
	 * interval_end are strings, and interval_value is an Integer.
	 */
	protected String getPartitionValues(Integer partitionKeySqlType, Map<String, Object> additionalParams) {
		try {
			String partitionValues = "";
			String partitionType = "";
			if (additionalParams.containsKey("partition_type"))
				partitionType = (String) additionalParams.get("partition_type");
			// A missing partition_type key leaves the empty string, which fails the equals check
			// and throws just like an unsupported value.
			if (partitionType == null || !partitionType.equals("RANGE_N"))
				throw new IWException("Partition Type is wither null or not supported");

			// A key type outside these sets yields an empty value list.
			Set<Integer> charTypeSet = new HashSet<Integer>(Arrays.asList(Types.NVARCHAR, Types.VARCHAR, Types.CHAR));
			Set<Integer> numericTypeSet = new HashSet<Integer>(Arrays.asList(Types.BIGINT, Types.SMALLINT, Types.INTEGER, Types.FLOAT, Types.DOUBLE, Types.DECIMAL, Types.TINYINT));
			Set<Integer> dateTypeSet = new HashSet<Integer>(Arrays.asList(Types.DATE));
			// For character keys, string_partition_value is used verbatim as the boundary list. If
			// that key is missing, the result is empty.
			if (charTypeSet.contains(partitionKeySqlType)) {
				if (additionalParams.containsKey("string_partition_value"))
					partitionValues = (String) additionalParams.get("string_partition_value");
			} else if (numericTypeSet.contains(partitionKeySqlType)) {
				Double intervalStart = Double.valueOf((String) additionalParams.get("interval_start"));
				Double intervalEnd = Double.valueOf((String) additionalParams.get("interval_end"));
				Integer intervalValue = (Integer) additionalParams.get("interval_value");
				StringBuilder tempPartitionValues = new StringBuilder();

				// Number of partition keys of type RANGE PARTITION(intervalValue)
				for (int i = 1; i < (intervalEnd - intervalStart) / intervalValue; i++) {
					tempPartitionValues.append(intervalStart + i * intervalValue).append(",");
				}
				tempPartitionValues.append(intervalEnd); //Last Partition key
				partitionValues = tempPartitionValues.toString();
			} else if (dateTypeSet.contains(partitionKeySqlType)) {
				// Both interval dates are parsed as MM/dd/yyyy through getValidDateFormat.
				Date intervalStartDate = getValidDateFormat((String) additionalParams.get("interval_start"));
				Calendar intervalStartCal = Calendar.getInstance();
				intervalStartCal.setTime(intervalStartDate);

				Date intervalEndDate = getValidDateFormat((String) additionalParams.get("interval_end"));
				Calendar intervalEndCal = Calendar.getInstance();
				intervalEndCal.setTime(intervalEndDate);

				String intervalLength = (String) additionalParams.get("interval_length");
				Integer intervalValue = (Integer) additionalParams.get("interval_value");
				// Step in approximate days: year is value*365, month is value*30 and day is value
				// itself. Any other interval_length leaves 0.
				Integer intervalValueDays = 0;
				if (intervalLength.equalsIgnoreCase("year")) {
					intervalValueDays = intervalValue * (365);
				} else if (intervalLength.equalsIgnoreCase("month")) {
					intervalValueDays = intervalValue * 30;
				} else if (intervalLength.equalsIgnoreCase("day")) {
					intervalValueDays = intervalValue;
				}

				LOGGER.info("intervalStartDate: " + intervalStartDate +
						", yr, month, day: " + intervalStartCal.get(Calendar.YEAR) + " " + intervalStartCal.get(Calendar.MONTH) + " " + intervalStartCal.get(Calendar.DATE));

				//Convert each date to a day number: (year - 1) * 365 + month * 30 + day
				Integer startDateInt = ((intervalStartCal.get(Calendar.YEAR) - 1) * 365) +
						((intervalStartCal.get(Calendar.MONTH)) * 30) + intervalStartCal.get(Calendar.DATE);
				Integer endDateInt = ((intervalEndCal.get(Calendar.YEAR) - 1) * 365) +
						((intervalEndCal.get(Calendar.MONTH)) * 30) + intervalEndCal.get(Calendar.DATE);
				LOGGER.info("startDateInt, endDateInt: " + startDateInt + " " + endDateInt);

				// Number of partitions of type RANGE PARTITION(intervalValue)
				List<Integer> dateIntPartitions = new ArrayList<>();
				// Inner boundaries only. For example, 01/01/2020 (736936) to 01/01/2021 (737301)
				// with a 3-month step (90 days): 365/90 is 4 in integer division, so i runs 1 to 3
				// and gives 737026, 737116 and 737206.
				for (int i = 1; i < ((endDateInt - startDateInt) / intervalValueDays); i++) {
					dateIntPartitions.add(startDateInt + (i * intervalValueDays));
				}

				//converting partitions back to date format
				List<String> datePartitions = new ArrayList<>();
				for (Integer dateNumber : dateIntPartitions) {
					// Reverses the day numbering. For 737026: 737026/365 = 2019, so the year is
					// 2020; the remainder 91 gives month 91/30+1 = 4 and day 91%30 = 1, so the
					// result is '20200401'.
					int year = dateNumber / 365 + 1;
					int dayOfYear = dateNumber % 365; //day within the year
					int month = (dayOfYear / 30) + 1; //Add 1 to represent the month correctly
					int remainingDays = dayOfYear % 30;
					String monthStr = month + "";
					String dayStr = remainingDays + "";
					if (month < 10) monthStr = "0" + month;
					if (remainingDays < 10) dayStr = "0" + remainingDays;
					// Each boundary becomes a quoted yyyyMMdd literal, with month and day
					// zero-padded to two digits.
					datePartitions.add("'" + year + monthStr + dayStr + "'");
				}
				// Unlike the numeric branch, the end date itself is not added to the list.
				partitionValues = StringUtils.join(datePartitions, ',');
			}
			return partitionValues;
		} catch (Exception ex) {
			// Logs the stack trace, then rethrows so statement building stops.
			LOGGER.error("Exception occured while preparing create table statements for partition values: " + Throwables.getStackTraceAsString(ex));
			throw ex;
		}
	}

	private Date getValidDateFormat(String inputDate) {
		// A new SimpleDateFormat is made per call. It is lenient by default, so an out-of-range
		// month such as 13/01/2020 rolls over into the next year instead of failing.
		DateFormat format = new SimpleDateFormat("MM/dd/yyyy");
		try {
			return format.parse(inputDate);
		} catch (ParseException e) {
			LOGGER.error("Could not parse date" + Throwables.getStackTraceAsString(e));
			throw new IWException(e);
		}
	}

	/**
	 * Gives, for example, CREATE PARTITION FUNCTION "pf_J_T" (INT ) AS RANGE RIGHT FOR VALUES
	 * (25.0,50.0). With RANGE RIGHT, each boundary value belongs to the partition on its right, so
	 * n boundaries give n+1 partitions.
	 */
	protected StringBuilder getCreatePartitionFunctionStatement(String partitionFunctionName, String partitionKeyType, String partitionValues) {
		return new StringBuilder("CREATE PARTITION FUNCTION ")
				.append(partitionFunctionName)
				.append(" (").append(partitionKeyType).append(" ) ")
				.append("AS RANGE RIGHT FOR VALUES ").append("(").append(partitionValues).append(")");
	}

	/**
	 * ALL TO ([PRIMARY]) places every partition on the PRIMARY filegroup. The statement names the
	 * partition function, so it must run after the function is created.
	 */
	protected StringBuilder getCreatePartitionSchemeStatement(String partitionSchemeName, String partitionFunctionName) {
		return new StringBuilder("CREATE PARTITION SCHEME ")
				.append(partitionSchemeName).append(" AS PARTITION ").append(partitionFunctionName)
				.append(" ALL TO ([PRIMARY])");
	}

	/**
	 * Appends ON scheme("col") using only the first key column, which is not uppercased here. A
	 * null or empty list returns the builder unchanged.
	 */
	protected StringBuilder appendCreatePartitionsStatement(List<String> partitionKeyColumns, String partitionSchemeName, StringBuilder createTableStatement) {
		String partitionKey = null;
		if (partitionKeyColumns != null && !partitionKeyColumns.isEmpty()) {
			//only the first partition key column is used
			partitionKey = partitionKeyColumns.get(0);

			createTableStatement.append(" ON ").append(partitionSchemeName)
					.append("(\"").append(escapeIdentifier(partitionKey)).append("\")");
		}
		return createTableStatement;
	}

	protected List<String> getCreateTableStatements(String databaseName, String schemaName, String tableName, List<DestinationColumn> destinationColumnList,
													Map<String, Object> additionalParams, List<String> partitionKeyColumns, List<DBObject> indexes,
													String primaryKeyIndexType, List<String> primaryKeyColumns, String entityId, boolean isTemp) {

		try {
			// Produces the ordered statement list: partition function, then partition scheme (both
			// only when partition keys are given), then CREATE TABLE, then indexes. Each later
			// statement depends on an object created by an earlier one.
			StringBuilder createTableStatement = new StringBuilder();
			List<String> listStatements = new ArrayList<>();

			createTableStatement.append("CREATE TABLE \"") //to control case sensitivity
					.append(escapeIdentifier(databaseName)).append("\".\"")
					.append(escapeIdentifier(schemaName)).append("\".\"")
					.append(escapeIdentifier(tableName)).append("\"(");

			boolean isFirstColumn = true;
			LOGGER.debug("destination ColumnList : " + destinationColumnList);

			//Get the datatype string for all the columns
			for (DestinationColumn col : destinationColumnList) {
				if (!isFirstColumn)
					createTableStatement.append(" , ");

				createTableStatement.append(getDatatypeString(col));
				isFirstColumn = false;
			}
			// A null or empty primary key index type defaults to CLUSTERED.
			if (StringUtils.isEmpty(primaryKeyIndexType))
				primaryKeyIndexType = "CLUSTERED";

			if (primaryKeyColumns != null && !primaryKeyColumns.isEmpty()) {
				// SQL Server constraint names must be unique within a schema. The _temp suffix
				// keeps the temporary table's constraint name apart from the one on the final
				// table built for the same job and entity.
				if (isTemp)
					createTableStatement.append(" CONSTRAINT PK_" + jobId + entityId + "_temp PRIMARY KEY ").append(primaryKeyIndexType).append(" (");
				else
					createTableStatement.append(" CONSTRAINT PK_" + jobId + entityId + " PRIMARY KEY ").append(primaryKeyIndexType).append(" (");

				// Key columns are uppercased and quoted the same way getDatatypeString writes
				// column names, so they refer to the columns just defined.
				for (int i = 0; i < primaryKeyColumns.size(); i++) {
					if (i > 0)
						createTableStatement.append(",");
					createTableStatement.append("\"").append(escapeIdentifier(primaryKeyColumns.get(i).toUpperCase())).append("\"");
				}

				createTableStatement.append(")");
			}


			createTableStatement.append(")"); //close the column list
			
			// Reads the entity's add_properties_ss_table setting from the job configuration,
			// defaulting to the empty string. A non-empty value is placed verbatim inside WITH
			// (...).
			String additional_properties = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), entityId.toString(), "add_properties_ss_table", "");

			if (!additional_properties.isEmpty())
				createTableStatement.append(" WITH (" + additional_properties + ")");

			//If partition keys' size if greater than 0, then only create partitions
			if (partitionKeyColumns != null && !partitionKeyColumns.isEmpty()) {
				//only the first partition key column is used
				String partitionKey = partitionKeyColumns.get(0);

				//Fetch the sql type, size and precision for the partition key
				int partitionKeySqlType = 0;
				String partitionKeyType = null;
				// Finds the column whose destination name matches the first partition key,
				// ignoring case. If several match, the last one wins. Its SQL type string becomes
				// the partition function's parameter type.
				for (DestinationColumn col : destinationColumnList) {
					if (partitionKey.equalsIgnoreCase(col.getDestinationName())) {

						partitionKeySqlType = col.getSqlType();
						Integer destinationSize = col.getDestinationSize();
						Integer precision = col.getPrecision();
						Integer scale = col.getScale();
						Boolean hasSpecialCharacters = col.getHasSpecialCharacters();
						partitionKeyType = SqlServerTypeUtil.getSQLString(partitionKeySqlType, destinationSize,
								precision, scale, hasSpecialCharacters, jobId, jobType);
					}
				}
				// Function and scheme names are derived from jobId and the table name. The same
				// quoted names link the table to the scheme and the scheme to the function.
				String partitionFunctionName = "\"" + escapeIdentifier("pf" + "_" + jobId + "_" + tableName) + "\"";
				String partitionSchemeName = "\"" + escapeIdentifier("ps" + "_" + jobId + "_" + tableName) + "\"";

				// The ON clause is appended before the boundary values are computed. If
				// getPartitionValues throws, no list is returned and nothing runs.
				createTableStatement = appendCreatePartitionsStatement(partitionKeyColumns, partitionSchemeName, createTableStatement);
				String partitionValues = getPartitionValues(partitionKeySqlType, additionalParams);
				listStatements.add(getCreatePartitionFunctionStatement(partitionFunctionName, partitionKeyType, partitionValues).toString());

				listStatements.add(getCreatePartitionSchemeStatement(partitionSchemeName, partitionFunctionName).toString());
			}

			// CREATE TABLE follows the partition statements because it names the scheme they
			// create.
			listStatements.add(createTableStatement.toString());

			if (indexes != null && !indexes.isEmpty()) {
				List<String> createIndexStatements = getCreateIndexStatements(databaseName, schemaName, tableName, indexes);
				listStatements.addAll(createIndexStatements);
			}
			LOGGER.info("Create table statement : " + listStatements);
			return listStatements;
		} catch (Exception ex) {
			LOGGER.error("Exception occured while preparing create table statements: " + Throwables.getStackTraceAsString(ex));
			throw ex;
		}
	}

	/*
	Returns string like:
	"COL1" datatype(size)
	 */
	protected String getDatatypeString(DestinationColumn col) {

		StringBuilder sb = new StringBuilder();
		// Uppercases the destination name. This is why primary key and index column names are
		// uppercased too. For example, order_id gives "ORDER_ID " followed by the type string from
		// SqlServerTypeUtil.getSQLString.
		String destinationName = col.getDestinationName().toUpperCase();
		sb.append("\"").append(escapeIdentifier(destinationName)).append("\" ");
		Integer sqlType = col.getSqlType();
		Integer destinationSize = col.getDestinationSize();
		Integer precision = col.getPrecision();
		Integer scale = col.getScale();
		Boolean hasSpecialCharacters = col.getHasSpecialCharacters();

		String destType = SqlServerTypeUtil.getSQLString(sqlType, destinationSize, precision, scale, hasSpecialCharacters, jobId, jobType);
		sb.append(destType);
		return sb.toString();
	}

	public boolean renameTable(String databaseName, String schemaName, String oldName, String newName) throws SQLException {
		String sRenameTable = "ALTER TABLE \"" + escapeIdentifier(databaseName) + "\".\"" + escapeIdentifier(schemaName) + "\".\"" + escapeIdentifier(oldName) +
				"\" RENAME TO \"" + escapeIdentifier(databaseName) + "\".\"" + escapeIdentifier(newName) +  "\"";

		List<String> sqlStatements = new ArrayList<String>();
		sqlStatements.add(sRenameTable);
		// Returns true unless executeStatements throws.
		return executeStatements(sqlStatements);
	}

	public boolean dropTable(String databaseName, String schemaName, String tableName) {
		try {
			String qualifiedName = "\"" + escapeIdentifier(databaseName) + "\".\"" + escapeIdentifier(schemaName) + "\".\"" + escapeIdentifier(tableName) + "\"";
			// OBJECT_ID with type 'U' is non-null only for an existing user table, so a missing
			// table is skipped rather than raising an error. The quoted name is escaped again as a
			// literal; for example, table O'x appears as "O''x" inside the quotes.
			String sDropTbl = "IF OBJECT_ID('" + escapeLiteral(qualifiedName) + "', 'U') IS NOT NULL "
					+ "DROP TABLE " + qualifiedName;
			List<String> sqlStatements = new ArrayList<String>();
			LOGGER.info("Executing drop table command: " + sDropTbl);
			sqlStatements.add(sDropTbl);
			executeStatements(sqlStatements);
			return true;
		} catch (Exception e) {
			// Any failure is recorded in the job summary and rethrown as IWException. Success
			// always returns true.
			ProgressUtil.addToJobSummary(jobId, jobType, "Dropping table (" + tableName + ")did not succeed" + ": " + e.getMessage());
			throw new IWException(e);
		}
	}

	public boolean doesTableExist(String databaseName, String schemaName, String tableName) {
		try {
			// Probes the table with a query that returns no rows. SQL Server reports a missing
			// table with the message "Invalid object name", which is treated as "does not exist".
			// Any other failure is rethrown as IWException.
			String sDropTbl = "SELECT * FROM " + "\"" + escapeIdentifier(databaseName) + "\".\"" + escapeIdentifier(schemaName) + "\".\"" + escapeIdentifier(tableName) + "\" WHERE 1=0";
			List<String> sqlStatements = new ArrayList<String>();
			sqlStatements.add(sDropTbl);
			executeStatements(sqlStatements);
			return true;
		} catch (Exception e) {
			if (Throwables.getStackTraceAsString(e).contains("Invalid object name")) {
				LOGGER.info("Exception expected.");
			} else {
				throw new IWException("Couldn't execute query on sql server: " + e);
			}
		}
		return false;
	}

	/**
	 * Runs every statement in order on one new connection and one Statement. A null list returns
	 * false without connecting, an empty list connects and returns true, and otherwise the result
	 * is true or the first SQLException. New JDBC connections start in auto-commit mode, so
	 * statements that ran before a failure stay committed.
	 */
	public boolean executeStatements(List<String> statements) throws SQLException {
		if (statements == null)
			return false;

		Connection con = null;
		Statement stmt = null;

		boolean res = true;

		try {
			try {
				// ClassNotFoundException is not a SQLException, so it leaves as IWException
				// without the error log in the catch below.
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
			// finally block used to close resources

			try {
				// The statement is closed before the connection that created it.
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

	/**
	 * COUNT(*) returns a single row. The loop keeps the last value, so null comes back only if no
	 * row is returned.
	 */
	public Long getRowCount(String databaseName, String schemaName, String tableName) throws SQLException {
		ResultSetWrapper rsw = null;
		try {
			String sqlStmt = "SELECT COUNT(*) FROM \"" + escapeIdentifier(databaseName) + "\".\"" + escapeIdentifier(schemaName) + "\".\"" + escapeIdentifier(tableName) + "\"";
			rsw = executeStatement(sqlStmt);

			java.sql.ResultSet rs = rsw.getResultSet();
			Long res = null;
			while (rs.next()) {
				res = rs.getLong(1);
			}
			return res;
		} finally {
			try {
				if (rsw != null)
					rsw.close();
			} catch (Exception e) {
				LOGGER.warn("Failed to close resultset due to ", e);
			}
		}
	}

	public Map<String, JSONObject> getColumnMap(String databaseName, String tableName) {
		return null;
	}

	/**
	 * Doubles embedded double quotes so a name stays one quoted identifier: a"b becomes a""b,
	 * written as "a""b". Null stays null, which string concatenation renders as the text null.
	 */
	private static String escapeIdentifier(String name) {
		return name == null ? null : name.replace("\"", "\"\"");
	}

	/**
	 * Doubles single quotes for use inside a T-SQL string literal: O'Neil becomes O''Neil.
	 */
	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Ownership of the connection, statement and result set passes to the returned wrapper, and
	 * the caller must close it. Any failure, including SQLException, is rethrown as IWException.
	 */
	public ResultSetWrapper executeStatement(String statement) throws SQLException {
		Connection con = null;
		ResultSetWrapper rsw = null;
		try {
			con = getConnection();
			Statement stmt = con.createStatement();
			LOGGER.debug("executing statement:" + statement);
			ResultSet rs = stmt.executeQuery(statement);
			rsw = new ResultSetWrapper(con);
			rsw.setResultSet(rs);
			rsw.setStatement(stmt);
			return rsw;
		} catch (Exception e) {
			throw new IWException(e);
		}
	}

	/**
	 * Loads the driver class and opens a new connection on every call. A missing driver class is
	 * printed and rethrown as IWException.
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


	public boolean transferData(String db, String sourceSchema, String sourceTable, String destinationSchema, String destinationTable, boolean deleteDataFromOriginal) throws SQLException {
		// Both tables live in the same database. INSERT ... SELECT * needs the source and
		// destination to have the same column count and a compatible column order. When the flag
		// is set, the DELETE runs first in the same list.
		List<String> statements = new ArrayList<>();
		LOGGER.info("deleteDataFromOriginal value: " + deleteDataFromOriginal);
		if (deleteDataFromOriginal) {
			// delete all rows from the destination table first
			statements.add("DELETE FROM \"" + escapeIdentifier(db) + "\".\"" + escapeIdentifier(destinationSchema) + "\".\"" + escapeIdentifier(destinationTable) + "\"");
		}
		statements.add("INSERT INTO \"" + escapeIdentifier(db) + "\".\"" + escapeIdentifier(destinationSchema) + "\".\"" + escapeIdentifier(destinationTable) + "\"" +
				" SELECT * FROM \"" + escapeIdentifier(db) + "\".\"" + escapeIdentifier(sourceSchema) + "\".\"" + escapeIdentifier(sourceTable) + "\"");
		LOGGER.info("Statements to be executed: " + statements);
		return executeStatements(statements);
	}

	/*
	Syntax:
	MERGE <target_table> USING <table_source> ON (condition)
		WHEN MATCHED THEN <merge_matched>
		WHEN NOT MATCHED [BY TARGET] THEN <merge_not_matched>
		WHEN NOT MATCHED BY SOURCE THEN <merge_matched>;
	 */
	public boolean merge(String db, String schema, String originalTable, String stagingSchema,
						 String newTable, List<String> naturalKeyList, List<DestinationColumn> allColumns) throws SQLException {

		// Builds one MERGE with the target aliased orig_table and the source aliased new_table.
		// For example, keys [ID] and columns [ID, NAME] give ON "orig_table"."ID"
		// ="new_table"."ID" WHEN MATCHED THEN UPDATE SET "NAME"="new_table"."NAME" WHEN NOT
		// MATCHED BY TARGET THEN INSERT VALUES ("new_table"."ID" , "new_table"."NAME" );
		List<String> statements = new ArrayList<>();
		StringBuilder mergeStatement = new StringBuilder();
		mergeStatement.append(" MERGE ");
		mergeStatement.append("\"" + escapeIdentifier(db) + "\".\"" + escapeIdentifier(schema) + "\".\"" + escapeIdentifier(originalTable) + "\" orig_table "); // original table specified as target table for merging
		mergeStatement.append(" USING ");
		mergeStatement.append("\"" + escapeIdentifier(db) + "\".\"" + escapeIdentifier(stagingSchema) + "\".\"" + escapeIdentifier(newTable) + "\" new_table "); // new table - source containing new data
		mergeStatement.append(" ON ");

		boolean isFirstCondition = true;
		// Natural key equalities are joined with AND, so a row matches only when every key column
		// is equal.
		for (int i = 0; i < naturalKeyList.size(); i++) {
			if (!isFirstCondition)
				mergeStatement.append(" AND ");

			mergeStatement.append("\"").append("orig_table").append("\"");
			mergeStatement.append(".");
			mergeStatement.append("\"").append(escapeIdentifier(naturalKeyList.get(i))).append("\" ");
			mergeStatement.append("=");
			mergeStatement.append("\"").append("new_table").append("\"");
			mergeStatement.append(".");
			mergeStatement.append("\"").append(escapeIdentifier(naturalKeyList.get(i))).append("\" ");
			isFirstCondition = false;

		}

		mergeStatement.append(" WHEN MATCHED THEN UPDATE SET ");

		boolean isFirstColumn = true;
		for (int i = 0; i < allColumns.size(); i++) {
			DestinationColumn column = allColumns.get(i);
			String destinationName = column.getDestinationName();
			// Key columns are left out of the SET list by an exact, case-sensitive List.contains
			// on destination names.
			if (!naturalKeyList.contains(destinationName)) {
				if (!isFirstColumn)
					mergeStatement.append(" , ");

				mergeStatement.append("\"").append(escapeIdentifier(destinationName)).append("\"");
				mergeStatement.append("=");
				mergeStatement.append("\"").append("new_table").append("\"");
				mergeStatement.append(".");
				mergeStatement.append("\"").append(escapeIdentifier(destinationName)).append("\" ");
				isFirstColumn = false;
			}
		}

		isFirstColumn = true;
		// INSERT VALUES has no column list, so allColumns must be in the same order as the target
		// table's columns.
		mergeStatement.append(" WHEN NOT MATCHED BY TARGET THEN INSERT VALUES (");
		for (int i = 0; i < allColumns.size(); i++) {
			DestinationColumn column = allColumns.get(i);
			String destinationName = column.getDestinationName();

			if (!isFirstColumn)
				mergeStatement.append(" , ");

			mergeStatement.append("\"").append("new_table").append("\"");
			mergeStatement.append(".");
			mergeStatement.append("\"").append(escapeIdentifier(destinationName)).append("\" ");
			isFirstColumn = false;
		}
		// T-SQL requires a MERGE statement to end with a semicolon.
		mergeStatement.append(");");
		LOGGER.info("Merge command: " + mergeStatement);
		statements.add(mergeStatement.toString());

		// Returns true whenever executeStatements does not throw.
		executeStatements(statements);
		return true;
	}

	/**
	 * Check if column has a special character like - , '  then set sql type as NVARCHAR
	 */
	public DestinationColumn setEffectiveSQLType(DestinationColumn destinationColumn) {
		// Only VARCHAR columns flagged with special characters switch to NVARCHAR. The same object
		// is changed in place and returned.
		if ((destinationColumn.getSqlType() == Types.VARCHAR) &&
				(destinationColumn.getHasSpecialCharacters() != null && destinationColumn.getHasSpecialCharacters())) {
			destinationColumn.setSqlType(Types.NVARCHAR);
		}
		return destinationColumn;
	}

	public static void main(String[] args) {
		// Builds a helper with empty connection values and the SQL Server driver class name, then
		// runs one primary key lookup, printing any SQLException.
		SQLServerHelper helper = new SQLServerHelper("", "", "", "com.microsoft.sqlserver.jdbc.SQLServerDriver", "", "");
		try {
			helper.getPrimaryKeyColumns("auto_db", "auto_db", "BATCH_INSERTS_UPDATES_EXPORT");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
