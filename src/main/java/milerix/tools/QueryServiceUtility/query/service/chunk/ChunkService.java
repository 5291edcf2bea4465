/*
 * Finds the distinct values of one column in a source table, together with each value's row count,
 * and returns them as a ChunkResponse. getChunks validates its arguments and loads the table
 * document from the store. It follows the table's source reference to a connection subdocument and
 * decrypts the password. It then opens a JDBC connection through getConnection and runs the
 * dialect-specific GROUP BY statement built by getChunkQuery. Most failures come back as a
 * response that carries an Error and the echoed Params, rather than as an exception.
 * getDistinctRowCount is a separate static helper that issues a COUNT(DISTINCT) statement on a
 * connection the caller supplies.
 */
package milerix.tools.QueryServiceUtility.query.service.chunk;

import com.mongodb.DBObject;

import milerix.tools.QueryServiceUtility.rest.response.chunk.ChunkResponse;
import milerix.tools.QueryServiceUtility.rest.response.chunk.Params;
import milerix.tools.QueryServiceUtility.rest.response.chunk.Result;
import milerix.tools.QueryServiceUtility.rest.response.chunk.Value;
import milerix.tools.config.IWConstants;
import milerix.tools.mongodb.store;
import milerix.tools.utils.IWUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.bson.types.ObjectId;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * This is the class, which is helping in providing service for fetching chunks from RDBMS
 */
public class ChunkService {

	 public final static Logger LOGGER = Logger.getLogger(ChunkService.class);
	 
	/**
	 * Builds a constant status object; it touches neither the store nor any database.
	 */
	public JSONObject getTrackInJSON() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("status", "successfully deployed");
		return obj;
	}

	/**
	 * 
	 * @param table_id
	 * @param column
	 * @param derive_function
	 * @param max_results
	 * @return ChunkResponse
	 * @throws SQLException
	 * 
	 */
	public ChunkResponse getChunks(String table_id, String column,
			String derive_function, int max_results) throws SQLException {
		
		// the passed limit is always replaced by the fixed maximum number of chunks
		max_results = IWConstants.max_number_of_chunks;
		LOGGER.info(" Params list ");
		LOGGER.info(" table_id " + table_id);
		LOGGER.info(" column " + column);
		LOGGER.info(" derive_function " + derive_function);
		LOGGER.info(" max_results " + max_results);
		
		// Params is built after max_results has been overwritten, so every response reports the
		// cap that was actually applied rather than the caller's value.
		Params params = new Params(table_id, column, derive_function,
				max_results);
		
		// These are the key names read from the source's connection subdocument, not the
		// connection values themselves.
		String DB_URL_OPTION = "connection_string";
		String DB_USER = "username";
		String DB_PASSWORD = "password";
		String DB_DRIVER = "driver_name";
		String DB_SCHEMA = "schema";
		String DB_TYPE = "database";

		// These checks run before any store lookup. A non-empty table_id that is not a valid hex
		// ObjectId is reported as an error response.
		if (column == null || column.isEmpty()) {
			return returnError(1021, "something went wrong (unknown error)",
					"column name is null or empty", params);
		}

		if (table_id == null || table_id.isEmpty()) {
			return returnError(1021, "something went wrong (unknown error)",
					"table_id name is null or empty", params);
		}

		if (!ObjectId.isValid(table_id)) {
			return returnError(1021, "something went wrong (unknown error)",
					"table_id is not a valid object id", params);
		}

		// Obtaining the connection from table object
		DBObject table = store.getObjectById("tables", new ObjectId(table_id));

		// Code 1001 is used only when the table document is missing; every other setup failure in
		// this method uses 1021.
		if (table == null) {

			return returnError(1001,
					"table does not exist in source",
					"table does not exist in source", params);
		}
		Object tableNameObj = table.get("origTableName");
		if (tableNameObj == null || tableNameObj.toString().isEmpty()) {
			return returnError(1021, "something went wrong (unknown error)",
					"original table name is not present in the table", params);
		}
		String tableName = tableNameObj.toString();

		ObjectId sourceIdObj = (ObjectId) table.get("source");
		if (sourceIdObj == null || sourceIdObj.toString().isEmpty()) {
			return returnError(1021, "something went wrong (unknown error)",
					"no source specified in the table object "
							+ table_id.toString(), params);
		}
		DBObject source = store.getObjectById("sources", sourceIdObj);
		// The check on the connection key comes before the null check below, so the error text is
		// the same whether the key is absent or holds null.
		if (source == null || !source.containsField("connection")) {
			return returnError(1021, "something went wrong (unknown error)",
					"connection for table:" + table_id.toString()
							+ " is not specified", params);
		}

		DBObject connObj = (DBObject) source.get("connection");
		LOGGER.info("Connection Object:" + connObj);
		if (connObj == null) {
			return returnError(1021, "something went wrong (unknown error)",
					"connection for table:" + table_id.toString()
							+ " is not specified", params);
		}
		String dbUrl, dbUser, dbPassword, databaseType, driver, dbSchema;
		// The required keys are checked in a fixed order, and the first one missing decides the
		// message. For example, a connection lacking both username and driver_name reports
		// username.
		if (!connObj.containsField(DB_URL_OPTION)) {
			return returnError(1021, "something went wrong (unknown error)",
					DB_URL_OPTION + " for job is not specified", params);
		}

		dbUrl = (String) connObj.get(DB_URL_OPTION);

		if (!connObj.containsField(DB_USER)) {
			return returnError(1021, "something went wrong (unknown error)",
					DB_USER + " for job is not specified", params);
		}

		dbUser = (String) connObj.get(DB_USER);

		if (!connObj.containsField(DB_PASSWORD)) {
			return returnError(1021, "something went wrong (unknown error)",
					DB_PASSWORD + " for job is not specified", params);
		}

		// The password is stored encrypted. If decryption fails, the exception message becomes the
		// error description instead of propagating.
		try {
			dbPassword = IWUtil.decryptPassword((String) connObj
					.get(DB_PASSWORD));
		} catch (Exception ex) {
			return returnError(1021, "something went wrong (unknown error)",
					ex.getMessage(), params);
		}

		if (!connObj.containsField(DB_TYPE)) {
			return returnError(1021, "something went wrong (unknown error)",
					DB_TYPE + " for job is not specified", params);
		}

		databaseType = (String) connObj.get(DB_TYPE);

		if (!connObj.containsField(DB_DRIVER)) {
			return returnError(1021, "something went wrong (unknown error)",
					DB_DRIVER + " for job is not specified", params);
		}

		driver = (String) connObj.get(DB_DRIVER);

		if (!connObj.containsField(DB_SCHEMA)) {
			return returnError(1021, "something went wrong (unknown error)",
					DB_SCHEMA + " for job is not specified", params);
		}

		dbSchema = (String) connObj.get(DB_SCHEMA);
		
		//incase of ignite schema should be taken as mentioned in the table, not the connection
		if(databaseType.equalsIgnoreCase("IGNITE"))
		{
			dbSchema = (String) table.get("origSchemaName");
		}

		// getConnection swallows both a missing driver class and a connect failure and returns
		// null, so this single null check covers both cases.
		Connection conn = getConnection(driver, dbUrl, dbUser, dbPassword);

		if (conn == null) {
			
			return returnError(1021, "something went wrong (unknown error)",
					"Could not connect to database", params);
		}

		long count = -1;
		String chunkSQL = null;
		PreparedStatement statement = null;
		try 
		{
			// The connection is closed here explicitly because this exit happens before the
			// try/finally below that would otherwise close it. getChunkQuery throws for any
			// database type it has no branch for.
			chunkSQL = getChunkQuery(databaseType, dbSchema, tableName, column,
					derive_function,table);
			LOGGER.info("Chunk SQL:" + chunkSQL);
		} 
		catch (Exception ex) 
		{
			conn.close();
			return returnError(1021, "something went wrong (unknown error)",
					ex.getMessage(), params);
		}

		List<Value> chunks = new ArrayList<Value>();
		try 
		{

			// Rows are read once in order, so a forward-only, read-only cursor is enough.
			statement = conn.prepareStatement(chunkSQL,
					ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			LOGGER.info(chunkSQL);
			ResultSet rs = statement.executeQuery();
			count = 0;
			// Each row is one distinct value. count is checked after the row is added, so with a
			// cap of 100 the 101st row triggers code 1011 and reading stops. At that point count
			// equals max_results + 1. Returning from inside the try still runs the finally block,
			// which closes the statement and connection.
			while (rs.next()) {
				String chunk = rs.getString("CHUNK");
				long chunkCount = rs.getLong("CHUNK_COUNT");
				chunks.add(new Value(chunk, chunkCount));
				count++;
				if (count > max_results) {
					
					return returnError(1011, "max results exceeded", "The selected column has "+ count + " distinct values. The maximum supported distinct values for segmented loading is "+max_results+". Please select a different column and try again.", params);
					
				}
			}
		} catch (SQLException ex) {
			// Failures during prepare, execute or row reading become a 1021 response carrying the
			// driver's message.
			LOGGER.error("Error while fetching chunks");
			return returnError(1021, "something went wrong (unknown error)",
					ex.getMessage(), params);
		} 
		finally {
			// A SQLException thrown by close itself is not caught; it leaves getChunks through its
			// throws clause.
			if(statement != null)
				statement.close();
			if (conn != null) {
				conn.close();
			}
		}

		// On success the Error is null, and the chunks keep the order the database returned them
		// in, since the SQL has no ORDER BY.
		ChunkResponse response = new ChunkResponse(null, new Result(params, chunks));
		LOGGER.info("response: " + response.toString());
		return response;
	}

	/**
	 * Error is fully qualified because the simple name would otherwise resolve to java.lang.Error.
	 * The Result carries the params with a null chunk list.
	 */
	protected ChunkResponse returnError(int errorCode, String message,
			String descr, Params params) 
	{
		ChunkResponse response = new ChunkResponse(
				new milerix.tools.QueryServiceUtility.rest.response.Error(errorCode, message, descr), new Result(params, null));
		LOGGER.info("response: " + response.toString());
		return response;

	}

	/**
	 * Every branch aliases its output as CHUNK and CHUNK_COUNT, because getChunks reads those two
	 * columns by name.
	 */
	private static String getChunkQuery(String databaseType, String schemaName,
			String tableName, String colName, String deriveFunction,DBObject tableObj) throws Exception {
		String format = null;
		String column = null;
		String table = null;
		String sql = null;

		// map the given column name to the original column name before applying a function
		LOGGER.info("Column Name: " + colName);
		// The incoming name is first mapped to the table's original column name. Quote characters
		// are then escaped for the identifier style used later: BigQuery gets backslash escapes
		// and is wrapped in backticks here, MySQL and MariaDB double the backtick, and all others
		// double the double quote. For example, my"col becomes "my""col" once the branch below
		// wraps it.
		colName = IWUtil.getOriginalColumnName(tableObj,colName);
		LOGGER.info("Column Name: " + colName);
		if (colName != null) {
			if ("BIGQUERY".equalsIgnoreCase(databaseType)) {
				colName = "`" + colName.replace("\\", "\\\\").replace("`", "\\`") + "`";
			} else if ("MYSQL".equalsIgnoreCase(databaseType)
					|| "MARIADB".equalsIgnoreCase(databaseType)) {
				colName = colName.replace("`", "``");
			} else {
				colName = colName.replace("\"", "\"\"");
			}
		}
		
		// Without a derive function, format stays null and the raw column value itself is the
		// chunk.
		if (deriveFunction != null && !deriveFunction.isEmpty()) {
			format = IWUtil.getChunkDeriveFormat(databaseType, deriveFunction);
		}
		LOGGER.info("format Name: " + colName);

		// TERADATA is matched case-sensitively. It groups by the CHUNK alias directly, with no
		// subquery, and a derived value is formatted and then cast to varchar(20). For example,
		// with format F and column c the select list is "c" (format 'F') (varchar(20)) as CHUNK.
		if ("TERADATA".equals(databaseType)) {
			column = format == null ? "\"" + colName + "\"" : "\"" + colName
					+ "\" (format '" + format + "') (varchar(20))";
			table = "\"" + schemaName + "\".\"" + tableName + "\"";
			sql = "select " + column + " as CHUNK , count(*) as CHUNK_COUNT from " + table + " group by CHUNK";
		}

		else if ("ORACLE".equals(databaseType)
				|| "Netezza".equalsIgnoreCase(databaseType) || "IGNITE".equals(databaseType)
				|| "POSTGRESQL".equalsIgnoreCase(databaseType)) {
			column = format == null ? "\"" + colName + "\""
					: "TO_CHAR(\"" + colName + "\", '" + format + "')";
			table = "\"" + schemaName + "\".\"" + tableName + "\"";
			// Trace for schema S, table T, column c and no format: select CHUNK,count(*) as
			// CHUNK_COUNT from ( select "c" as CHUNK from "S"."T") temp group by CHUNK.
			sql = "select CHUNK,count(*) as CHUNK_COUNT from ( select " + column
					+ " as CHUNK from " + table + ") temp group by CHUNK";
		}

		else if ("SAP Hana".equalsIgnoreCase(databaseType)) {
			column = format == null ? "\"" + colName + "\""
					: "TO_VARCHAR(\"" + colName + "\", '" + format + "')";
			table = "\"" + schemaName + "\".\"" + tableName + "\"";
			sql = "select CHUNK,count(*) as CHUNK_COUNT from ( select " + column
					+ " as CHUNK from " + table + ") temp group by CHUNK";
		}

		else if ("SQL Server".equalsIgnoreCase(databaseType)) {

			// Format is the name of the format specifier
			column = format == null ? "\"" + colName + "\""
					: "format(\"" + colName + "\", '" + format + "')";
			table = "\"" + schemaName + "\".\"" + tableName + "\"";
			sql = "select CHUNK,count(*) as CHUNK_COUNT from ( select " + column
					+ " as CHUNK from " + table + ") temp group by CHUNK";
		}

		else if ("DB2".equalsIgnoreCase(databaseType)) {
			column = format == null ? "\"" + colName + "\""
					: "varchar_format(\"" + colName + "\", '" + format + "')";
			table = "\"" + schemaName + "\".\"" + tableName + "\"";
			sql = "select CHUNK,count(*) as CHUNK_COUNT from ( select " + column
					+ " as CHUNK from " + table + ") temp group by CHUNK";

		}

		else if ("SybaseIQ".equalsIgnoreCase(databaseType)) {
			// For SybaseIQ the format is used unquoted as the datepart unit, not as a pattern
			// string.
			column = format == null ? "\"" + colName + "\""
					: "datepart(" + format + ",\"" + colName + "\")";
			table = "\"" + schemaName + "\".\"" + tableName + "\"";
			sql = "select CHUNK,count(*) as CHUNK_COUNT from ( select " + column
					+ " as CHUNK from " + table + ") temp group by CHUNK";

		}

		else if ("MYSQL".equalsIgnoreCase(databaseType)
				|| "MARIADB".equalsIgnoreCase(databaseType)) {
			// MySQL and MariaDB quote the column, schema and table with backticks instead of
			// double quotes.
			column = format == null ? "`" + colName + "`"
					: "date_format(`" + colName + "`, '" + format + "')";
			table = "`" + schemaName + "`.`" + tableName + "`";
			sql = "select CHUNK,count(*) as CHUNK_COUNT from ( select " + column
					+ " as CHUNK from " + table + ") temp group by CHUNK";

		}

		else if ("VERTICA".equalsIgnoreCase(databaseType)) {
			// rollup is handled for month_day, year_month
			if (format != null && format
					.equalsIgnoreCase(IWConstants.VERTICA_SPLIT_YEAR_MONTH_FORMAT)) {
				column = "CONCAT(" + "DATE_PART('YEAR', \"" + colName
						+ "\")," + "DATE_PART('MONTH', \"" + colName + "\")" + ")";
			}

			else if (format != null && format.equalsIgnoreCase(IWConstants.VERTICA_SPLIT_MONTH_DAY_FORMAT)) {
				column = "CONCAT(" + "DATE_PART('MONTH', \"" + colName
						+ "\")," + "DATE_PART('DAY', \"" + colName + "\")" + ")";
			}

			else {
				column = format == null ? "\"" + colName + "\""
						: "DATE_PART('" + format + "', \"" + colName + "\")";
			}
			table = "\"" + schemaName + "\".\"" + tableName + "\"";
			sql = "select CHUNK,count(*) as CHUNK_COUNT from ( select " + column
					+ " as CHUNK from " + table + ") temp group by CHUNK";

		}

		else if ("REDSHIFT".equalsIgnoreCase(databaseType)) {

			// rollup is handled for month_day, year_month
			if (format != null && format
					.equalsIgnoreCase(IWConstants.REDSHIFT_SPLIT_YEAR_MONTH_FORMAT)) {
				column = "CONCAT(" + "EXTRACT( y from  \"" + colName
						+ "\")," + "EXTRACT( mon from \"" + colName + "\")" + ")";
			}

			else if (format != null && format.equalsIgnoreCase(
					IWConstants.REDSHIFT_SPLIT_MONTH_DAY_FORMAT)) {
				column = "CONCAT(" + "EXTRACT( mon from \"" + colName + "\")"
						+ "," + "EXTRACT( d from \"" + colName + "\")" + ")";
			}

			else {
				column = format == null ? "\"" + colName + "\""
						: "EXTRACT( " + format + " from  \"" + colName + "\")";
			}
			table = "\"" + schemaName + "\".\"" + tableName + "\"";
			sql = "select CHUNK,count(*) as CHUNK_COUNT from ( select " + column
					+ " as CHUNK from " + table + ") temp group by CHUNK";

		}
		else if ("BIGQUERY".equalsIgnoreCase(databaseType)) 
		{
			
			
			// rollup is handled for month_day, year_month
			if (format != null && format
					.equalsIgnoreCase(IWConstants.BIGQUERY_YEAR_MONTH_FORMAT)) 
			{
				// colName already carries its backticks from the escaping step, so it is not
				// wrapped again. The extracted parts are cast to STRING before CONCAT.
				column = "CONCAT(" + "CAST(EXTRACT(YEAR from " + colName
						+ ") AS STRING),CAST(EXTRACT(MONTH from "
						+ colName + ") AS STRING))";
			}

			else if (format != null && format
					.equalsIgnoreCase(IWConstants.BIGQUERY_MONTH_DAY_FORMAT)) {
				column = "CONCAT(" + "CAST(EXTRACT(MONTH from " + colName
						+ ") AS STRING),CAST(EXTRACT(DAY from "
						+ colName + ") AS STRING))";
			}

			else {
				column = format == null ?  colName
						: "EXTRACT(" + format + " from " + colName +")";
			}
			// BigQuery takes the schema and table as a single backtick-quoted dotted path.
			table = "`" + schemaName + "." + tableName + "`";
			sql = "select CHUNK,count(*) as CHUNK_COUNT from ( select " + column
					+ " as CHUNK from " + table + ") temp group by CHUNK";
			LOGGER.info("**** SQL statement ****"+sql);

		}
		
		else 
		{
			// getChunks catches this exception and returns it as a 1021 response whose description
			// is this message.
			throw new Exception(
					" Chunking not supported for " + databaseType);
		}

		return sql;
	}

	

	/**
	 * A missing driver class is only logged, and the connect attempt still runs. Callers must
	 * treat a null return as failure.
	 */
	public static Connection getConnection(String driver, String dbUrl,
			String dbUser, String dbPassword) {
		Connection conn = null;
		try {
			// Register JDBC driver name.
			Class.forName(driver);

		} catch (ClassNotFoundException e) {
			LOGGER.error("Driver " + driver + " not found");
		}

		try {
			conn = DriverManager.getConnection(dbUrl, dbUser, dbPassword);
		} catch (SQLException e) {
			LOGGER.error(e.getMessage());
		}
		return conn;
	}

	/**
	 * Only TERADATA gets past the first check; every other type throws. Because of that, the later
	 * condition always takes the branch that uses the formatted column.
	 */
	public static long getDistinctRowCount(Connection conn,
			String databaseType, String schemaName, String tableName,
			String colName, String deriveFunction) throws Exception {
		String rowCountQuery = null;
		String format = null;
		String table = null;
		String column = null;
		if (deriveFunction != null && !deriveFunction.isEmpty()) {
			format = IWUtil.getChunkDeriveFormat(databaseType, deriveFunction);
		}

		if ("TERADATA".equals(databaseType)) {
			// This path does not go through getOriginalColumnName, so the quote doubling is
			// applied here directly to the name passed in.
			String quotedCol = colName == null ? null : colName.replace("\"", "\"\"");
			column = format == null ? "\"" + quotedCol + "\"" : "\"" + quotedCol
					+ "\" (format '" + format + "') (varchar(20))";
			table = "\"" + schemaName + "\".\"" + tableName + "\"";
		}

		else {
			throw new Exception(
					" Chunking not supported for " + databaseType);
		}

		if (!databaseType.equals("ORACLE") && !databaseType.equals("TERADATA")
				&& !databaseType.equalsIgnoreCase("SQL Server") && !databaseType.equalsIgnoreCase("Netezza") && !databaseType.equalsIgnoreCase("IGNITE")) {
			rowCountQuery = "select count(distinct(`" + colName
					+ "`)) as numOfRows from " + table;
		} else {
			rowCountQuery = "select count(distinct(" + column + ")) as numOfRows from "
					+ table;

		}

		LOGGER.info(rowCountQuery);
		ResultSet rowCount = null;
		Statement getRowCountStatement = null;
		long number = -1;
		try {
			getRowCountStatement = conn.createStatement();
			rowCount = getRowCountStatement.executeQuery(rowCountQuery);

			// Extract data from result set
			while (rowCount.next()) {
				String numOfRows = rowCount.getString("numOfRows");
				number = Long.parseLong(numOfRows);
			}
			// Clean-up environment
			rowCount.close();
			getRowCountStatement.close();
		} finally {
			if (rowCount != null) {
				rowCount.close();
			}
			if (getRowCountStatement != null) {
				getRowCountStatement.close();
			}
		}

		LOGGER.info(number + " number of chunks");
		return number;
	}

	/**
	 * Returns HTTP 201 with text that echoes the input; nothing is written anywhere.
	 */
	public Response createTrackInJSON(String track) {

		String result = "Track saved : " + track;
		return Response.status(201).entity(result).build();

	}
}
