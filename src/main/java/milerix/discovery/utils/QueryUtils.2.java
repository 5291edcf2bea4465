package milerix.discovery.utils;

import com.mongodb.DBObject;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds SQL strings for fetching the maximum timestamp during full loads and incremental windows.
 */
public class QueryUtils {
	public static final Logger LOGGER = LoggerFactory.getLogger(QueryUtils.class);
	
private static String getMaxTSSqlStmtForIgnite(String schema,String tableName,String cdcStartTime,String ingestTimestamp,String slidingWindowEndTimestamp, boolean isSlidingWindowEndSpecified){
		
	    String sqlStmt;
	    // Without a window end the lower bound is open-ended (>=); with one, BETWEEN includes both
	    // endpoints.
	    if(!isSlidingWindowEndSpecified){
    		sqlStmt = "select max(\"" +ingestTimestamp+ "\") as maxTS" + " from " + "\"" + schema + "\"" + "." + "\""+tableName + "\"" + " where \"" + ingestTimestamp
				+ "\" >= CAST("+"'" + cdcStartTime+"'" + " as TIMESTAMP)";	        
	    }else{
	    	sqlStmt = "SELECT max(\"" + ingestTimestamp + "\") as maxTS FROM "+ "\"" + schema +"\""+"."+"\""+tableName +"\""+ " where " + "\"" + ingestTimestamp
					+ "\" BETWEEN CAST("+"'"+cdcStartTime+"'" +" as TIMESTAMP) AND CAST(" +"'"+ slidingWindowEndTimestamp + "'"+" as TIMESTAMP)";
	    }
	    return sqlStmt;
	}
private static String getTimestampBasedFullLoadQuery(String schema, String tableName, DBObject tableObj, String dbType, String sqlStmt,
			DBObject tableObjectFromJob) {
		String timestampFormatSqlServer="datetime2";
		// The jTDS driver flag switches the cast target from datetime2 to datetime; it defaults to
		// datetime2 when the flag is absent.
		if(IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(),"sql_server_jtds",false)) {
    		timestampFormatSqlServer="datetime";
    	}
		// tableObjectFromJob must carry ingestion_configuration, or the next line throws a
		// NullPointerException.
		DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
		String ingestTimestamp = (String) confObj.get("timestamp_column_insert");
		ingestTimestamp = getOriginalColumnName(tableObj, ingestTimestamp);
		String updateTimestamp = (String) confObj.get("timestamp_column_update");
		updateTimestamp = getOriginalColumnName(tableObj, updateTimestamp);
		// The condition reduces to a non-empty update column, so the update column wins whenever
		// it is set and the insert column is used only when it is empty.
		if ((ingestTimestamp != null && !ingestTimestamp.isEmpty()) && (updateTimestamp != null && !updateTimestamp.isEmpty())
				|| (updateTimestamp != null && !updateTimestamp.isEmpty())) {
			// An empty dbType leaves the sqlStmt passed in unchanged, so callers get their own
			// default back.
			if (!StringUtils.isEmpty(dbType)) {
				if (dbType.equalsIgnoreCase("MYSQL") || dbType.equalsIgnoreCase("MARIADB") || "BIGQUERY".equalsIgnoreCase(dbType))
				{
					sqlStmt = "select max(`" + updateTimestamp + "`)" + " from  `" + schema + "`.`" + 
							tableName + "`";
				} else if (dbType.equalsIgnoreCase("SQL Server")) {
					sqlStmt = "select max(cast(\"" + updateTimestamp + "\" as "+ timestampFormatSqlServer +"))" + " from " + "\"" + schema + "\"" + "." + "\"" + tableName + "\"";
				} else {
					sqlStmt = "select max(\"" + updateTimestamp + "\")" + " from " + "\"" + schema + "\"" + "." + "\"" + tableName + "\"";
				}
			}
		} else if (ingestTimestamp != null && !ingestTimestamp.isEmpty()) {
			if (!StringUtils.isEmpty(dbType)) {
				if (dbType.equalsIgnoreCase("MYSQL") || dbType.equalsIgnoreCase("MARIADB")) {
					sqlStmt = "select max(`" + ingestTimestamp + "`)" + " from  `" + schema + "`.`" + tableName + "`";
				} else if (dbType.equalsIgnoreCase("SQL Server")) {
					sqlStmt = "select max(cast(\"" + ingestTimestamp + "\" as "+ timestampFormatSqlServer +")) from "+ "\"" + schema + "\"" + "." + "\"" + tableName + "\"";
				} else {
					sqlStmt = "select max(\"" + ingestTimestamp + "\")" + " from " + "\"" + schema + "\"" + "." + "\"" + tableName + "\"";
				}
			}
		}
		// This is logged even when no branch matched and the incoming statement is returned.
		LOGGER.info("Query For Loadtime FullLoad : " + sqlStmt);
		return sqlStmt;
	}
}
