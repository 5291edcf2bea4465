/*
 * Bundles a connection, statement and result set so a caller can release all three with a single
 * close().
 */
package milerix.tools.hive;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ResultSetWrapper {
	private ResultSet resultSet;
	private Connection connection;
	private Statement statement;

	public ResultSetWrapper(Connection con) {
		this.connection = con;
	}
	public ResultSetWrapper(Connection con, Statement stmt) {
		this(con);
		this.statement = stmt;
	}
	public ResultSetWrapper(Connection con, Statement stmt, ResultSet rs) {
		this(con, stmt);
		this.resultSet = rs;
	}
	public void setStatement(Statement stmt) {
		this.statement = stmt;
	}
	public Statement getStatement() {
		return this.statement;
	}
	public ResultSet getResultSet() {
		return this.resultSet;
	}
	public void setResultSet(ResultSet rs) {
		this.resultSet = rs;
	}

	/**
	 * Closes in the order result set, statement, connection and skips nulls; if one close throws,
	 * the closes after it do not run.
	 */
	public void close() throws SQLException {
		if(this.resultSet != null)
			this.resultSet.close();
		if(this.statement != null)
			this.statement.close();
		if(this.connection != null)
			this.connection.close();
	}
}
