/*
 * Runs schema, table, constraint, partition and index operations against a PostgreSQL database
 * over JDBC, building each SQL text by concatenating the given names and handing the list to
 * executeStatements. Each method that reaches the database opens its own connection with the
 * stored url, user and password, and closes it before returning. Progress lines go to the job
 * summary under jobId and jobType, mostly one before and one after a statement. merge chains three
 * steps on one table: it adds a temporary primary-key constraint unless one is named, upserts rows
 * from a second table through ON CONFLICT, then drops that temporary constraint. doesTableExist
 * and checkCreatedByIWComment bind names as query parameters, while every other method splices
 * them into the SQL text.
 */
package milerix.discovery.rdbms.helper;

import com.google.common.base.Throwables;

import milerix.discovery.export.DestinationColumn;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.progress.ProgressUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostgresHelper implements DBHelper {
	/**
	 * jobId and jobType are used only to label entries written through
	 * ProgressUtil.addToJobSummary.
	 */
	private String jobId;
	private String jobType;
	private String user;
	private String password;
	private String url;
	/**
	 * Name of a JDBC driver class, loaded with Class.forName before each connection is opened.
	 */
	private String driver;
	private final static Logger LOGGER = LoggerFactory.getLogger(PostgresHelper.class.getName());
	
	/**
	 * Parameters run user, password, url, driver, then the job identifiers, which is a different
	 * order from the field declarations, so positional callers must follow this signature.
	 */
	public PostgresHelper (String user,String password,String url,String driver,String jobId,String jobType) {
		this.url = url;
		this.user = user;
		this.password = password;
		this.driver = driver;
		this.jobId = jobId;
		this.jobType = jobType;
	}
	
	@Override
	public boolean createTable(String databaseName, String tableName, List<DestinationColumn> columnList, Map<String, Object> additionalParams,List<String> partitionKeyList,List<String> primaryIndexList, boolean dropAndCreate) throws SQLException {
		return false;
	}

	@Override
	public boolean renameTable(String schemaName, String old_table_name, String new_table_name) throws SQLException {
		StringBuilder renameQuery = new StringBuilder();
		// RENAME TO takes a bare name because PostgreSQL keeps the renamed table in its current
		// schema, e.g. "ALTER TABLE s.tmp_orders RENAME TO orders".
		renameQuery.append("ALTER TABLE ").append(schemaName).append(".").append(old_table_name).append(" RENAME TO ").append(new_table_name);	
		List<String> sqlStatements = new ArrayList<>();
		sqlStatements.add(renameQuery.toString());
		
		// Written before execution, so the attempt is recorded even when the statement then
		// throws.
		ProgressUtil.addToJobSummary(jobId, jobType, "renaming temp table ( " + old_table_name + " ) to original table name ( " + new_table_name + " )");
		
		boolean result = executeStatements(sqlStatements);
		
		// executeStatements reports SQL failure by throwing IWException, so this success line
		// appears only after the rename has run.
		if(result) {
			ProgressUtil.addToJobSummary(jobId, jobType,"renaming temp table to original table succeeded");
		}
		
		return result;
	}

	@Override
	public boolean dropTable(String schemaName, String table_name) {
		// Any failure, including the IWException that executeStatements already throws, is logged
		// to the summary with its message and rethrown wrapped in a new IWException.
		try {
			StringBuilder dropQuery = new StringBuilder();
			// IF EXISTS lets dropping a missing table succeed without error.
			dropQuery.append("DROP TABLE IF EXISTS ").append(schemaName).append(".").append(table_name);	
			List<String> sqlStatements = new ArrayList<>();
			sqlStatements.add(dropQuery.toString());
			
			ProgressUtil.addToJobSummary(jobId, jobType, "dropping ( " + schemaName + "." + table_name + ") if it exists");
			
			boolean result = executeStatements(sqlStatements);
			
			if(result) {
				LOGGER.info("dropping table if exists succeeded");
				ProgressUtil.addToJobSummary(jobId, jobType,"dropping table if exists succeeded");
			}
			
			return result;
		} catch (Exception e) {
			ProgressUtil.addToJobSummary(jobId, jobType, "Dropping table (" + table_name +")did not succeed: " + e.getMessage());
			throw new IWException(e);
		}	
	}	
	
	@Override
	public boolean doesTableExist(String schemaName, String table_name) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		// information_schema holds unquoted identifiers folded to lower case, so "Sales" and
		// "Orders" are looked up as sales and orders.
		String schemaLower = schemaName.toLowerCase();
		String tableLower = table_name.toLowerCase();
		StringBuilder existsQuery = new StringBuilder();
		// The names are bound to the two markers below instead of being spliced into the text.
		existsQuery.append("SELECT EXISTS(")
					.append("SELECT 1 FROM information_schema.tables ")
					.append("WHERE table_schema=? ")
					.append("AND table_name=?)");
		String query = existsQuery.toString();
		LOGGER.info(query);
		try {
			try {
				// Loading the class registers the driver with DriverManager before getConnection
				// is called.
				Class.forName(driver);
			} 
			catch (ClassNotFoundException e) {
				LOGGER.error("Could not find class : " + driver, e);
				throw new IWException(e);
			}
			con = DriverManager.getConnection(url, user, password);
			stmt = con.prepareStatement(query);
			stmt.setString(1, schemaLower);
			stmt.setString(2, tableLower);
			 ResultSet rs = stmt.executeQuery();
			 String r;
			 // "t" means the table exists, "f" that it does not; other values are skipped
			 while(rs.next()) {
				 // JDBC matches column labels case-insensitively, so "EXISTS" finds the column
				 // PostgreSQL names exists.
				 r = rs.getString("EXISTS");
				 if(r.equalsIgnoreCase("t"))
					 return true;
				 else if(r.equalsIgnoreCase("f"))
					 return false;
			 }
			 // Reached when no row comes back or the value is neither "t" nor "f".
			 return false;
		} catch(Exception e) {
			LOGGER.error("Could not check whether table exists", e);
			throw new IWException(e);
		} finally {
			// Closing the statement also closes its ResultSet; close errors are only logged so
			// they do not replace the method's result or exception.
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
	public boolean executeStatements (List<String> statements) throws SQLException {
		// A null list returns false without connecting, while an empty list still opens a
		// connection and returns true.
		if(statements == null) {
			return false;
		}
		Connection con = null;
		Statement stmt = null;
		// res stays true: failures leave as IWException, so every return after connecting is true.
		boolean res = true;
		try {
			try {
				Class.forName(driver);
			} 
			catch (ClassNotFoundException e) {
				LOGGER.error("Could not find class : " + driver, e);
				throw new IWException(e);
			}
			
			con = DriverManager.getConnection(url, user, password);
			// One Statement runs the list in order, and under the JDBC default of auto-commit each
			// statement is committed on its own, so earlier ones stay applied if a later one
			// fails.
			stmt = con.createStatement();
			for(String statement : statements) {
				LOGGER.debug("executing statement:" + statement);
				stmt.execute(statement);
			}
		} 
		catch (SQLException e) {
			LOGGER.error(Throwables.getStackTraceAsString(e));
			throw new IWException(e);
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
		return res;
	}

	@Override
	public Long getRowCount(String schemaName, String table_name) throws SQLException {
		return null;
	}

	@Override
	public Map<String, JSONObject> getColumnMap(String schemaName, String table_name) {
		return null;
	}

	/**
	 * SELECT * inserts cdc_table's columns by position, so it must have the same columns in the
	 * same order as original_table.
	 */
	public boolean merge(String schemaName,String original_table,String cdc_table,List<String> naturalKeyList,List<DestinationColumn> columnList,String primaryConstraintName) throws SQLException {
		boolean result = true;
		String constraint;
		// A supplied constraint is used as is and left in place; otherwise a temporary primary key
		// named iw_key_<table> is built on naturalKeyList and removed afterwards.
		if(primaryConstraintName !=null) {
			constraint = primaryConstraintName;
		} else {
			constraint = "iw_key_" + original_table;
			// Adding a primary key fails if the table already has one or holds duplicate key
			// values; that failure arrives as IWException.
			result = createPrimaryConstraint(schemaName,original_table,naturalKeyList,constraint);
			if (result) {
				ProgressUtil.addToJobSummary(jobId,jobType,"Unique constraint created for merge");
			}
		}
			
		StringBuilder mergeQuery = new StringBuilder();
		mergeQuery.append("INSERT INTO ").append(schemaName).append(".").append(original_table);
		mergeQuery.append("\nSELECT * FROM ").append(schemaName).append(".").append(cdc_table);
		// ON CONFLICT ON CONSTRAINT needs a unique or exclusion constraint, which is why one must
		// exist before the insert.
		mergeQuery.append("\nON CONFLICT ON CONSTRAINT ").append(constraint);
		mergeQuery.append("\nDO UPDATE SET\n");
		
		// For columns id and name this appends "id = EXCLUDED.id,name = EXCLUDED.name", EXCLUDED
		// being the incoming row; columnList must be non-empty or SET has no assignment.
		for(int i=0;i<columnList.size();i++) {
			mergeQuery.append(columnList.get(i).getDestinationName());
			mergeQuery.append(" = ");
			mergeQuery.append("EXCLUDED").append(".").append(columnList.get(i).getDestinationName());
			if(i !=columnList.size()-1)
				mergeQuery.append(",");
		}
		List<String> sqlStatements = new ArrayList<>();
		sqlStatements.add(mergeQuery.toString());
		
		
		ProgressUtil.addToJobSummary(jobId, jobType,"Merging table...");
		
		try {
			// The && skips the merge when result is already false.
			result = result && executeStatements(sqlStatements);
		} catch (RuntimeException e) {
			if(primaryConstraintName == null)
				dropPrimaryConstraint(schemaName,original_table,constraint);
			throw e;
		}
		
		if(result) {
			ProgressUtil.addToJobSummary(jobId,jobType,"Merging table succeeded");
		}
		
		// Only a constraint made by this method is dropped, and the && skips the drop when the
		// merge did not succeed.
		if(primaryConstraintName == null) {
			result = result && dropPrimaryConstraint(schemaName,original_table,constraint);
			if(result) {
				ProgressUtil.addToJobSummary(jobId,jobType,"Unique constraint deleted");
			}
		}
				
		return result;
	}
	
	public boolean dropPrimaryConstraint(String schemaName,String original_table,String primaryConstraintName) throws SQLException{
		StringBuilder dropQuery = new StringBuilder();
		dropQuery.append("ALTER TABLE ").append(schemaName).append(".").append(original_table);
		// IF EXISTS lets the drop succeed when the constraint is already gone.
		dropQuery.append(" DROP CONSTRAINT IF EXISTS ").append(primaryConstraintName);
		List<String> sqlStatements = new ArrayList<>();
		sqlStatements.add(dropQuery.toString());
				
		return executeStatements(sqlStatements);
	}
	
	public boolean createSchemaIfNotExists(String schemaName,String user) throws SQLException {
		StringBuilder schemaQuery = new StringBuilder();
		schemaQuery.append("CREATE SCHEMA IF NOT EXISTS ").append(schemaName);
		// AUTHORIZATION makes the given user the schema's owner.
		schemaQuery.append(" AUTHORIZATION ").append(user);
		List<String> sqlStatements = new ArrayList<>();
		sqlStatements.add(schemaQuery.toString());
		
		ProgressUtil.addToJobSummary(jobId, jobType,"creating ( " + schemaName + " ) if it does not exists for user " + user);

		// The lock is on the class object, so it serializes calls across all instances in this JVM
		// only.
		boolean result;
		synchronized (PostgresHelper.class) { // table workers of one export run side by side; PostgreSQL's IF NOT EXISTS races
			result = executeStatements(sqlStatements);
		}
		
		if(result) {
			ProgressUtil.addToJobSummary(jobId, jobType,"Creating schema (" + schemaName + ") succeeded");
		}
		
		return result;
	}
	
	
	private boolean createPrimaryConstraint(String schemaName,String table_name,List<String> naturalKeys,String primary_constraint) throws SQLException {
		StringBuilder constrQuery = new StringBuilder();
		constrQuery.append("ALTER TABLE ").append(schemaName).append(".").append(table_name);
		constrQuery.append(" ADD CONSTRAINT ");
		constrQuery.append(primary_constraint).append(" PRIMARY KEY(");
		// For keys [id, region] and name iw_key_orders this yields "ALTER TABLE s.orders ADD
		// CONSTRAINT iw_key_orders PRIMARY KEY(id,region)".
		for(int i=0;i<naturalKeys.size();i++) {
			constrQuery.append(naturalKeys.get(i));
			if(i !=naturalKeys.size()-1)
				constrQuery.append(",");
		}
		constrQuery.append(")");
		List<String> sqlStatements = new ArrayList<>();
		
		LOGGER.debug(constrQuery.toString());
		sqlStatements.add(constrQuery.toString());
		ProgressUtil.addToJobSummary(jobId, jobType,"creating unique constraint for table " + table_name);
		
		boolean result = executeStatements(sqlStatements);
		
		if(result) {
			ProgressUtil.addToJobSummary(jobId,jobType,"Creating unique constraint iw_key_"+table_name+" succeeded");
		}
		
		return result;
	}
	
	public boolean commentCreatedByIW(String postgresTableNameWithSchema) throws SQLException {
		StringBuilder commentQuery = new StringBuilder();
		commentQuery.append("COMMENT ON TABLE ").append(postgresTableNameWithSchema);
		// checkCreatedByIWComment compares against this exact text, so the two literals must stay
		// identical.
		commentQuery.append(" IS '").append("table created by Milerix").append("'");
		List<String> sqlStatements = new ArrayList<>();
		sqlStatements.add(commentQuery.toString());
		ProgressUtil.addToJobSummary(jobId, jobType,"Commenting on table 'created by Milerix'");
		
		boolean result = executeStatements(sqlStatements);
		
		if(result) {
			ProgressUtil.addToJobSummary(jobId,jobType,"Commenting on table succedded");		
		}
		
		return result;
	}
	
	public boolean checkCreatedByIWComment(String postgresTableNameWithSchema) throws SQLException {
		Connection con = null;
		PreparedStatement stmt = null;
		StringBuilder checkQuery = new StringBuilder();
		// The ::regclass cast turns the schema-qualified name into the table's OID; a name that
		// does not resolve makes the query fail, which is reported as false.
		checkQuery.append("SELECT obj_description(?::regclass, 'pg_class')");
		try {
			try {
				Class.forName(driver);
			} catch (ClassNotFoundException e) {
				LOGGER.error("Could not find class : " + driver, e);
				throw new IWException(e);
			}
			con = DriverManager.getConnection(url, user, password);
			stmt = con.prepareStatement(checkQuery.toString());
			stmt.setString(1, postgresTableNameWithSchema);
			 ResultSet rs = stmt.executeQuery();
			 String r;
			 if(rs.next()) {
				 // obj_description is the default output column name of that function; a table
				 // with no comment yields null here, and the exception that follows is caught
				 // below as false.
				 r = rs.getString("obj_description");
				 if(r.equalsIgnoreCase("table created by Milerix"))
					 return true;
				 else 
					 return false;
			 }
			 return false;
		} catch(Exception e) {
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
	
	public void createListPartitionedTable(String tableName,String schemaName,List <String> partitionKeyList,Map<String,String> colTypeMap,List<Map<String,List<String>>> partitions) throws SQLException {
		String tableNameWithSchema = schemaName + "." + tableName;
		StringBuilder createQuery = new StringBuilder();
		createQuery.append("CREATE TABLE ").append(tableNameWithSchema).append("(");
		// Column order in the CREATE TABLE follows the map's iteration order.
		Iterator it = colTypeMap.entrySet().iterator();
		String partitionKeyDataTypeString = null;
		
		while(it.hasNext()) {
			Map.Entry pair = (Map.Entry) it.next();
			createQuery.append(pair.getKey()).append(" ").append(pair.getValue());
			// Only the first partition key's type is recorded, and it decides how every partition
			// value is written.
			if(pair.getKey().toString().equalsIgnoreCase(partitionKeyList.get(0)))
				partitionKeyDataTypeString = (String)pair.getValue();
			
			if(it.hasNext()) {
				createQuery.append(",");
			}
			
		}
		// Keys [region] give "... ) PARTITION BY LIST(region)".
		createQuery.append(") PARTITION BY LIST(");
		for(int i=0;i<partitionKeyList.size(); i++) {
			createQuery.append(partitionKeyList.get(i));
			if(i!=partitionKeyList.size()-1)
				createQuery.append(",");
		}
		createQuery.append(")");
		System.out.println(createQuery.toString());
		List<String> sqlStatements = new ArrayList<>();
		sqlStatements.add(createQuery.toString());
		for(int i=0;i<partitions.size();i++) {
			createQuery = new StringBuilder();
			createQuery.append("CREATE TABLE ");
			// Each map is meant to hold one name-to-values entry; with several, the last one
			// iterated wins, and an empty map leaves values null.
			it = partitions.get(i).entrySet().iterator();
			String partitionName = null;
			List<String> values = null;
			while(it.hasNext()) {
				Map.Entry pair = (Map.Entry) it.next();
				partitionName = (String) pair.getKey();
				values = (List<String>) pair.getValue();
			}
			// The partition name is appended as given, with no schema prefix added.
			createQuery.append(partitionName);
			createQuery.append(" PARTITION OF ").append(tableNameWithSchema).append(" FOR VALUES IN(");
			for(int j=0;j<values.size();j++) {
				LOGGER.info(partitionKeyDataTypeString);
				// string-typed partition values have to be quoted
				if(partitionKeyDataTypeString.regionMatches(true, 0, "varchar", 0, 7)
						|| partitionKeyDataTypeString.regionMatches(true, 0, "text", 0, 4)
						|| partitionKeyDataTypeString.regionMatches(true, 0, "char", 0, 4)
						|| partitionKeyDataTypeString.regionMatches(true, 0, "date", 0, 4)
						|| partitionKeyDataTypeString.regionMatches(true, 0, "timestamp", 0, 9))
					createQuery.append("'").append(values.get(j).replace("'", "''")).append("'");
				else
					createQuery.append(values.get(j));
				if(j !=values.size()-1)
					createQuery.append(",");
			}
			createQuery.append(")");
			LOGGER.info(createQuery.toString());
			sqlStatements.add(createQuery.toString());
		}
		// The parent table is first in the list and statements run in order, so each partition
		// finds its parent; the boolean result is discarded and failures arrive as IWException.
		executeStatements(sqlStatements);
	}
	
	public void createHashPartitionedTable(String tableName,String schemaName,List<String> partitionKeyList,Map<String,String> colTypeMap,int numberOfPartitions) throws SQLException {
		String tableNameWithSchema = schemaName + "." + tableName;
		StringBuilder createQuery = new StringBuilder();
		createQuery.append("CREATE TABLE ").append(tableNameWithSchema).append("(");
		Iterator it = colTypeMap.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry pair = (Map.Entry) it.next();
			createQuery.append(pair.getKey()).append(" ").append(pair.getValue());
			
			if(it.hasNext()) {
				createQuery.append(",");
			}
		}
		createQuery.append(") PARTITION BY HASH(");
		for(int i=0;i<partitionKeyList.size(); i++) {
			createQuery.append(partitionKeyList.get(i));
			if(i!=partitionKeyList.size()-1)
				createQuery.append(",");
		}
		createQuery.append(")");
		System.out.println(createQuery.toString());
		List<String> sqlStatements = new ArrayList<>();
		sqlStatements.add(createQuery.toString());
		
		// With numberOfPartitions 3 this adds s.t_iw_partition1 to 3 with MODULUS 3 and REMAINDER
		// 0, 1 and 2, so every row's hash falls in exactly one partition; 0 creates only the
		// parent.
		for(int i=0;i<numberOfPartitions;i++) {
			createQuery = new StringBuilder();
			createQuery.append("CREATE TABLE ");
			createQuery.append(tableNameWithSchema).append("_iw_partition").append(i+1);
			createQuery.append(" PARTITION OF ").append(tableNameWithSchema).append(" FOR VALUES WITH(");
			createQuery.append("MODULUS ").append(String.valueOf(numberOfPartitions));
			createQuery.append(", REMAINDER ").append(String.valueOf(i)).append(")");
			sqlStatements.add(createQuery.toString());
		}
		executeStatements(sqlStatements);
	}
	
	public void createBTreeIndex(String schemaName,String tableName,String indexingKey) throws SQLException {
		String tableNameWithSchema = schemaName + "." + tableName;
		StringBuilder indexingQuery = new StringBuilder();
		// The index is named iw_index_<table> and PostgreSQL puts it in the table's schema, so a
		// second index of either kind on the same table fails on the name.
		indexingQuery.append("CREATE INDEX iw_index_").append(tableName);
		indexingQuery.append(" ON ").append(tableNameWithSchema).append("(").append(indexingKey).append(")");
		List<String> sqlStatements = new ArrayList<>();
		sqlStatements.add(indexingQuery.toString());
		executeStatements(sqlStatements);
	}

	public void createHashIndex(String schemaName,String tableName,String indexingKey) throws SQLException {
		String tableNameWithSchema = schemaName + "." + tableName;
		StringBuilder indexingQuery = new StringBuilder();
		// Same name as the B-tree index, so only one of the two can exist per table; USING HASH
		// indexes support only equality lookups.
		indexingQuery.append("CREATE INDEX iw_index_").append(tableName);
		indexingQuery.append(" ON ").append(tableNameWithSchema).append(" USING HASH (").append(indexingKey).append(")");
		List<String> sqlStatements = new ArrayList<>();
		sqlStatements.add(indexingQuery.toString());
		executeStatements(sqlStatements);
	}
}
