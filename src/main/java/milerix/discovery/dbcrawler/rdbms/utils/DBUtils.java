/*
 * Picks the DBImport subclass that matches the database name given at construction, comparing
 * case-insensitively. It passes the URL, credentials, driver, job id and flags to that importer's
 * constructor. A name that matches no branch yields null, so callers must check the result before
 * use. getTableName is a static helper that reads a table document's original name.
 */
package milerix.discovery.dbcrawler.rdbms.utils;

import com.mongodb.DBObject;

import milerix.discovery.dbcrawler.rdbms.databases.bigquery.BigQueryImport;
import milerix.discovery.dbcrawler.rdbms.databases.db2.DB2Import;
import milerix.discovery.dbcrawler.rdbms.databases.ignite.IgniteImport;
import milerix.discovery.dbcrawler.rdbms.databases.mysql.MySQLImport;
import milerix.discovery.dbcrawler.rdbms.databases.netezza.NetezzaImport;
import milerix.discovery.dbcrawler.rdbms.databases.oracle.OracleImport;
import milerix.discovery.dbcrawler.rdbms.databases.postgresql.PostgreSQLImport;
import milerix.discovery.dbcrawler.rdbms.databases.redshift.RedshiftImport;
import milerix.discovery.dbcrawler.rdbms.databases.saphana.SAPHanaImport;
import milerix.discovery.dbcrawler.rdbms.databases.sqlserver.SQLServerImport;
import milerix.discovery.dbcrawler.rdbms.databases.sybaseIQ.SybaseIQImport;
import milerix.discovery.dbcrawler.rdbms.databases.teradata.TeradataImport;
import milerix.discovery.dbcrawler.rdbms.databases.vertica.VerticaImport;

public class DBUtils 
{
	private String database;
	
	public DBUtils(String database){
		this.database = database;
	}
	
	/**
	 * The branches are tested in order, and the first match wins. MYSQL and MARIADB share one
	 * importer; each other name maps to its own class.
	 */
	public DBImport getDB(String dbUrl, String dbUser, String dbPassword, String driver, String jobId, boolean isCDC, boolean isTPTorBCP)
	{
        DBImport dbImport = null;
       
        // Names containing spaces must match with the space. For example, "sql server" selects the
        // SQL Server branch, while "SQLSERVER" matches nothing and the method returns null.
        if (database.equalsIgnoreCase("MYSQL") || database.equalsIgnoreCase("MARIADB"))
        {
            dbImport = new MySQLImport(dbUrl, dbUser, dbPassword, driver, jobId, isCDC, isTPTorBCP);
        } 
        else if (database.equalsIgnoreCase("ORACLE"))
        {
            dbImport = new OracleImport(dbUrl, dbUser, dbPassword, driver, jobId, isCDC, isTPTorBCP);
        }
        else if (database.equalsIgnoreCase("TERADATA"))
        {
            // This constructor takes the driver before the user and password, unlike most
            // branches; keep that argument order when editing it.
            dbImport = new TeradataImport(dbUrl, driver, dbUser, dbPassword, jobId, isCDC, isTPTorBCP);
        }
        else if (database.equalsIgnoreCase("SQL Server"))
        {
            dbImport = new SQLServerImport(dbUrl, dbUser, dbPassword, driver, jobId, isCDC, isTPTorBCP);
        }
        else if (database.equalsIgnoreCase("DB2"))
        {
            dbImport = new DB2Import(dbUrl, dbUser, dbPassword, driver, jobId, isCDC, isTPTorBCP);
        }
        else if (database.equalsIgnoreCase("NETEZZA"))
        {
        	dbImport = new NetezzaImport(dbUrl, dbUser, dbPassword, driver, jobId, isCDC, isTPTorBCP);
        }
        else if (database.equalsIgnoreCase("SAP Hana"))
        {
        	dbImport = new SAPHanaImport(dbUrl, dbUser, dbPassword, driver, jobId, isCDC, isTPTorBCP);
        }
        else if (database.equalsIgnoreCase("SybaseIQ"))
        {
        	dbImport = new SybaseIQImport(dbUrl, dbUser, dbPassword, driver, jobId, isCDC, isTPTorBCP);
        }
        else if (database.equalsIgnoreCase("IGNITE"))
        {
        	dbImport = new IgniteImport(dbUrl, dbUser, dbPassword, driver, jobId, isCDC, isTPTorBCP);
        }
        else if (database.equalsIgnoreCase("VERTICA"))
        {
        	dbImport = new VerticaImport(dbUrl, dbUser, dbPassword, driver, jobId, isCDC, isTPTorBCP);
        }
        else if (database.equalsIgnoreCase("REDSHIFT"))
        {
        	dbImport = new RedshiftImport(dbUrl, dbUser, dbPassword, driver, jobId, isCDC, isTPTorBCP);
        }
        else if (database.equalsIgnoreCase("BIGQUERY"))
        {
        	// As in the branch for "TERADATA", the driver comes before the user and password here.
        	dbImport = new BigQueryImport(dbUrl, driver, dbUser, dbPassword, jobId, isCDC, isTPTorBCP);
        }
        else if (database.equalsIgnoreCase("POSTGRESQL"))
        {        	
        	dbImport = new PostgreSQLImport(dbUrl, dbUser, dbPassword, driver, jobId, isCDC, isTPTorBCP);
        }
        // The result is still null here when no branch matched the configured name.
        return dbImport;
	}
	
    /**
     * Returns the origTableName field of the table document cast to String, so a field holding
     * another type fails with ClassCastException.
     */
    public static String getTableName(DBObject tableObj, String dbSchema)
    {
    	return (String) tableObj.get("origTableName");
    }
}
