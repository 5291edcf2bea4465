/*
 * Names the two ways of authenticating to a SQL Server destination.
 */
package milerix.discovery.export.rdbms.utils;

public enum SqlServerAuthMechanism {
	
	ACTIVE_DIRECTORY_PASSWORD,
	SQL_SERVER_DEFAULT;
}
