/*
 * Declares the table operations an export target must offer: creating, renaming, dropping and
 * probing tables, running raw SQL, counting rows and mapping columns; the Ignite and Netezza
 * helpers here implement it over plain JDBC.
 */
package milerix.discovery.rdbms.helper;

import milerix.discovery.export.DestinationColumn;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

public interface DBHelper {

	/**
	 * When dropAndCreate is true, any table with that name is dropped before the new one is
	 * created.
	 */
	public boolean createTable(String database, String tableName, List<DestinationColumn> columnList, Map<String, Object> additionalParams, List<String> organizeOnColumns,List<String> distributeOnColumns, boolean dropAndCreate) throws SQLException;
	
	public boolean renameTable(String database, String oldName, String newName) throws SQLException;
	
	public boolean dropTable(String database, String tableName);
	
	public boolean doesTableExist(String database, String tableName) throws SQLException;
	
	public boolean executeStatements(List<String> statements) throws SQLException;

	public Long getRowCount(String database, String tableName) throws SQLException;

	public Map<String, JSONObject> getColumnMap(String database, String tableName);
	
}
