/*
 * Abstract base for per-database importers. Subclasses build extraction queries, import a table or
 * add new columns to an imported table, and name the path and record processors and the database
 * type. The protected fields hold connection details, the job id and the isCDC and isTPTorBCP
 * flags for subclasses to use.
 */
package milerix.discovery.dbcrawler.rdbms.utils;

import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.utils.Chunk;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public abstract class DBImport 
{
	private String metadatajar = "metadata.jar";
    protected String id, pw, url, driver, exec_cmd, jdbc_str;
    protected boolean isCDC, isTPTorBCP;
    protected String jobId;
    private static String userID="";
	
	public abstract String getQuery(DBObject tableObj, Map<String, String> sqoopParams, String dbSchema, Chunk chunk, String loadTime);
	public abstract String getSchemaDeltaQuery(DBObject tableObj, Map<String, String> sqoopParams, String dbSchema, Chunk chunk, HashMap<String, DBObject> newColumns);
	
	public abstract int importTable(String tableName, String schema, String sourceId, DBObject tableObj, Map<String,String> params, boolean isAppend, String targetDir, String cdcUpdatesDIR, boolean isSchemaChanged, boolean isEncodePartition, String loadTime) throws IOException, ParseException;
	
	//incremental 
	public abstract int importTableSchemaPatch(String tableName, String schema, String sourceId, DBObject tableObj, Map<String,String> params, HashMap<String, DBObject> newColumns, boolean isEncodePartition) throws IOException;
	
	public abstract String getPathProcessor(String syncType, boolean isTPTorBCP);
	public abstract String getDBType();
	public abstract String getRecordProcessor(String syncType, boolean isTPTorBCP);
	/**
	 * By default mapDateToTimestamp is ignored and null is returned, so callers get a processor
	 * from this overload only when a subclass overrides it.
	 */
	public String getRecordProcessor(String syncType, boolean isTPTorBCP, boolean mapDateToTimestamp){
		return null;
	}
	/**
	 * Split-by support is opt-in: this hook and the next two throw IWException for any importer
	 * that does not override them.
	 */
	public String getSplitFormat(String derive_function){
		throw new IWException("Split by functionality is not implemented yet for the database");
	}	
	public Integer getSQLTypeForSplit(){
		throw new IWException("Split by functionality is not implemented yet for the database");
	}	
	public String getDataTypeForSplit(){
		throw new IWException("Split by functionality is not implemented yet for the database");
	}
}
