/*
 * Serves Hive metadata crawls and sample-row lookups, backed by a MongoDB store, Hive and a
 * relational state database, and replies with JSON objects carrying "result" and "error" keys.
 * getTables reads a cluster document, marks its metacrawl as running, lists Hive schemas and
 * tables through the cluster's thrift URI, and records success or failure back on that cluster.
 * The three execute* methods find one task inside a workflow run, build a select over a JDBC
 * table, turn rows into column-to-string maps with getResult, and save them on the task as
 * sampleRows. A Params object built per call gathers inputs and query text that the reply builders
 * copy back out.
 */
package milerix.tools.QueryServiceUtility.query.service.metacrawl;

import com.google.common.base.Throwables;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConf;
import milerix.tools.config.IWConstants;
import milerix.tools.hive.HiveUtils;
import milerix.tools.mongodb.store;
import milerix.tools.security.authentication.AuthenticationUtil;
import milerix.tools.utils.IWUtil;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class HiveService {
    public static final Logger LOGGER = Logger.getLogger(HiveService.class);


    /**
     * Messages looked up by returnError. Codes with no entry here, such as SQLEXCEPTION and
     * GENERAL_EXCEPTION used by the execute* methods, give a null "message" in the error JSON.
     */
    public static final Map<ERRORCODE, String> errorCodes = new HashMap<ERRORCODE, String>() {{
        put(ERRORCODE.INTERNALERROR,"Internal error. Something went wrong");
        put(ERRORCODE.INVALIDCLUSTERID, "Cluster does not exist");
        put(ERRORCODE.INVALID_THRIFT_URI, "Please check the thrift URI.");
    }};

    /**
     * Returns a fixed status object without touching the store or any database.
     */
    public JSONObject getTrackingJSON() {
        JSONObject obj = new JSONObject();
        obj.put("status", "successfully deployed");
        return obj;
    }

    /**
     * Loads the cluster by id, then crawls Hive for its schemas and tables; constructResponse and
     * returnError also write the outcome back to the same cluster document, so each path ends with
     * last_metacrawl_status set to successful or failed.
     */
    public JSONObject getTables(String cluster_id) {
        LOGGER.info(" Params list ");
        LOGGER.info(" cluster_id " + cluster_id);
        Params params = new Params();
        JSONObject jsonObject = new JSONObject();
        // The cluster id is kept under the "json" param because getClusterId and
        // getResultJsonForError read it from there; it must be added before the first returnError
        // so the failure update can find the cluster.
        jsonObject.put("cluster_id", cluster_id);

        params.addParam("json", jsonObject);
        DBObject cluster = null;
        try {
            // A malformed id makes the ObjectId constructor throw IllegalArgumentException, which
            // falls to the generic catch and is reported as INTERNALERROR.
            cluster = store.getObjectById("clusters", new ObjectId(cluster_id));
            // The exception thrown here is caught by its own catch just below, so an unknown
            // cluster id is reported with INVALIDCLUSTERID, not INTERNALERROR.
            if(cluster == null) throw new IWHiveServiceException(ERRORCODE.INVALIDCLUSTERID, new IWException("the cluster id " + cluster_id + " is invalid."));
        } catch (IWHiveServiceException ex) {
            LOGGER.error("error: " + Throwables.getStackTraceAsString(ex));
            return returnError(ERRORCODE.INVALIDCLUSTERID, ex, params);
        } catch (Exception ex) {
            LOGGER.error("error: " + Throwables.getStackTraceAsString(ex));
            return returnError(ERRORCODE.INTERNALERROR, ex, params);
        }

        try {
        	DBObject update = new BasicDBObject();
        	// Status is set to running before the crawl starts; updateMongoForSuccess or
        	// updateMongoForFailure later overwrites it.
        	update.put("last_metacrawl_status", "running");
        	store ms = new store("");
        	ms.set("clusters", update, cluster_id);
        	JSONArray hive_schemas = null;
        	String cluster_properties = "";
        	// Every failure inside this block, including a bad advance_configurations entry or an
        	// error from HiveUtils, is reported as INVALID_THRIFT_URI, not just an empty URI.
        	try {
        		String thriftURI =  (String) cluster.get("thrift_server_uri");
        		if (StringUtils.isEmpty(thriftURI)){
        			throw new IWHiveServiceException(ERRORCODE.INVALID_THRIFT_URI, new IWException("Thrift Uri is null or empty"));
        		}
        		
        		cluster_properties = getClusterProperties(cluster);
        		
        		hive_schemas = HiveUtils.getListofSchemasandTables(thriftURI, cluster_properties);
        	} catch (Exception ex){
        		ex.printStackTrace();
        		LOGGER.error("error: " + Throwables.getStackTraceAsString(ex));
        		return returnError(ERRORCODE.INVALID_THRIFT_URI, ex, params);
        	}
        	// constructResponse writes to the store; if that throws, the outer catch reports
        	// INTERNALERROR and marks the cluster failed.
        	return constructResponse(hive_schemas, params);
    	} catch (Exception ex) {
    		ex.printStackTrace();
            LOGGER.error("error: " + Throwables.getStackTraceAsString(ex));
            return returnError(ERRORCODE.INTERNALERROR, ex, params);
    	}
    }

    /**
     * Returns the value of the first advance_configurations entry whose "key" is
     * SECURE_CLUSTER_PROPERTIES, an empty string when the list is absent or has no such entry, and
     * null when that entry has no value. A non-document element raises ClassCastException in the
     * caller's try.
     */
    private String getClusterProperties(DBObject cluster) {
		BasicDBList advancedConfigurations = (BasicDBList)(cluster.get("advance_configurations"));
	                if(null != advancedConfigurations) {
	                    for (Object object : advancedConfigurations) {
	                        BasicDBObject entry = (BasicDBObject) object;

							if("SECURE_CLUSTER_PROPERTIES".equals(entry.get("key"))){
								return (String) entry.get("value");
							}
	                    }
		}
		return "";

	}

    /**
     * Runs executeMySQLQuery once with fixed workflow run, task and limit arguments.
     */
    public static void main(String[] args) throws ClassNotFoundException {
        new HiveService().executeMySQLQuery("baa253056c6b70b59798c136" , "IR_XBAF", "replicator_incremental", 100);
    }

	/**
	 * Reads state-table connection settings from configuration, lets the task's
	 * cluster_advance_properties override them, connects to MySQL or Postgres as
	 * REPLICATOR_METASTORE selects, and stores the selected rows on the task. The workflow lookup,
	 * property reads and metastore check run outside the try, so a missing run, unmatched task,
	 * empty override or unsupported metastore throws out of the method instead of returning error
	 * JSON.
	 */
	public JSONObject executeMySQLQuery(String workflowRunId, String taskId, String taskType,
        int limit)
        throws ClassNotFoundException {
        // Adds a console appender to the root log4j logger each time the method runs.
        BasicConfigurator.configure();
        LOGGER.info(" workflowRunId : " + workflowRunId + " taskId : " + taskId + " taskType : "
        + taskType + " limit : " + limit);
        Params params = new Params();
        DBObject queryObj = new BasicDBObject();
        queryObj.put("_id", new ObjectId(workflowRunId));
        DBObject workflowObj = store.findOne("workflow_runs", queryObj);
        params.addParam("workflowRunId", workflowRunId);
        params.addParam("taskId", taskId);
        params.addParam("taskType", taskType);
        DBObject model = (DBObject)workflowObj.get("model");
        BasicDBList tasks = (BasicDBList)model.get("tasks");
        DBObject finaltaskObject = null;
        // The first task whose task_type and task_id both equal the arguments is used; with no
        // match finaltaskObject stays null and the next property read throws NullPointerException.
        Iterator<Object> task = tasks.iterator() ;
        while (task.hasNext()) {
            BasicDBObject taskObject = (BasicDBObject) task.next();
            if(taskObject.containsField("task_type") && taskObject.get("task_type").equals(taskType) &&
                taskObject.containsField("task_id") && taskObject.get("task_id").equals(taskId)
                ) {
                finaltaskObject = taskObject;
                break;
            }
        }
        DBObject taskProperties = (DBObject)finaltaskObject.get("task_properties");

        // Each value starts from IWConf and is replaced by a non-empty cluster_advance_properties
        // entry with the same key; a matching entry with an empty value throws IWException.
        String dbUrl = getEntryFromTaskProperty(taskProperties, "STATE_JDBC_URL", null);
        String dbUser = getEntryFromTaskProperty(taskProperties, "STATE_DB_USER", null);
        String dbPassword = getEntryFromTaskProperty(taskProperties, "STATE_DB_PASSWORD", null);
        dbPassword = IWUtil.decryptPassword(dbPassword);
        String dbTable = getEntryFromTaskProperty(taskProperties, "STATE_DB_TABLE", null);
        String dbSchema = getEntryFromTaskProperty(taskProperties, "STATE_DB_SCHEMA", null);

        // Runs before the connection is opened, so properties from the configured file are already
        // set when the driver connects.
        setSystemPropertiesIfPresent(taskProperties);

        String driver = null;
        String metaStore = IWConf
            .getConfig().getString("REPLICATOR_METASTORE");
        if(StringUtils.isEmpty(metaStore)){ // default to postgres
            metaStore = "postgres";
        }
        // Backtick for MySQL and double quote for Postgres; the query below wraps schema and table
        // names in it.
        char identifierQuote;
        if(metaStore.equalsIgnoreCase("mysql")){
            driver = "com.mysql.jdbc.Driver";
            identifierQuote = '`';
        }
        else if(metaStore.equalsIgnoreCase("postgres")){
            driver = "org.postgresql.Driver";
            identifierQuote = '"';
        }
        else{
            // Thrown outside the try, so no error JSON is built and the task is left unchanged.
            throw new RuntimeException("Replicator metastore is not supported  " + metaStore);
        }
        Connection con = null;
        JSONArray result = new JSONArray();
        try {

            // getConnection returns null instead of throwing when the driver is missing or the
            // connect fails, so the null check turns that into an IWException reported as
            // GENERAL_EXCEPTION.
            con = getConnection(driver,dbUrl,dbUser,dbPassword);
            if (con == null) {
                throw new IWException("Connection to database was not successful ");
            }

            LOGGER.info("Successfully made the connection to MYSQL");
            // With a null schema the prefix is dropped; on MySQL with table t this gives select *
            // from `t`.
            String query = "select * from " + (dbSchema == null ? "" : identifierQuote + dbSchema + identifierQuote + ".") + identifierQuote + dbTable + identifierQuote;
            // -1 means no limit. With a limit of 100 the query becomes: select * from "s"."t" LIMIT
            // 100.
            if(limit != -1) query = query + " LIMIT " + limit;
            params.addParam("QueryToBeExecuted", query);
            result = getResult(con,query);
            // Only reached after the query succeeds, so a failed query leaves the stored
            // sampleRows as they were.
            updateMongoOfTaskType(finaltaskObject,result,workflowRunId);
        } catch (SQLException e) {
            LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
            return returnError(ERRORCODE.SQLEXCEPTION, e, params);
        } catch (Exception e) {
            LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
            return returnError(ERRORCODE.GENERAL_EXCEPTION, e, params);
        }
        finally {
            // The finally runs on both the success path and the error returns, so the connection
            // is closed either way; a failed close is only printed.
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        return constructResponseForQuery(result,workflowRunId,params);
    }

    /**
     * Passes each cluster_advance_properties entry to configureSystemProperties; an absent list
     * does nothing.
     */
    private void setSystemPropertiesIfPresent(DBObject taskProperties) {
        BasicDBList advancedProps = (BasicDBList)(taskProperties.get("cluster_advance_properties"));
        if(null != advancedProps) {
            for (Object object : advancedProps) {
                BasicDBObject entry = (BasicDBObject) object;
                configureSystemProperties(entry);
            }
        }

    }

    /**
     * Only the SYSTEM_PROPERTIES_FILE key acts. The path is Java-unescaped first, so a stored
     * C:\\conf\\a.properties becomes C:\conf\a.properties. Several such entries are loaded in list
     * order, and later files override earlier keys.
     */
    private void configureSystemProperties(BasicDBObject entry) {
        if("SYSTEM_PROPERTIES_FILE".equals(entry.get("key"))){
            String propsFile = (String)entry.get("value");
            if(!StringUtils.isEmpty(propsFile)){
                addSystemPropertiesFromFile(StringEscapeUtils.unescapeJava(propsFile));
            }
            else{
                LOGGER.info("system properties not specified from file.");
            }
        }
    }

    /**
     * Loads a Java properties file and sets each non-empty value as a JVM-wide system property,
     * which stays set after the call and affects the whole process. Empty values are skipped, so
     * they never clear an existing property. A missing or unreadable file becomes a
     * RuntimeException.
     */
    public static void addSystemPropertiesFromFile(String propsFile) {
        try (FileReader reader = new FileReader(propsFile)) {
            Properties properties = new Properties();
            properties.load(reader);
            for(Map.Entry<Object, Object> entry: properties.entrySet()){
                if(StringUtils.isEmpty(entry.getValue().toString())){
                    continue;
                }
                System.setProperty(entry.getKey().toString(), entry.getValue().toString());
                LOGGER.info(String.format("added %s:%s", entry.getKey(),entry.getValue()));
            }
        } catch (FileNotFoundException ex) {
            throw new RuntimeException(ex);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

    }


	/**
	 * Reads a replication task's feedback rows from Hive. The schema is built from the source and
	 * destination cluster names, the table is picked by task type, and rows are filtered by
	 * workflow_run_id. Cluster lookups run outside the try, so an unknown cluster id throws out of
	 * the method.
	 */
	public JSONObject executeQuery( String workflowRunId, String taskId, String taskType, int limit) throws ClassNotFoundException {
    	BasicConfigurator.configure();
        LOGGER.info(" workflowRunId : " + workflowRunId + " taskId : " + taskId + " taskType : " + taskType + " limit : " + limit);
        Params params = new Params();
        DBObject queryObj = new BasicDBObject();
        queryObj.put("_id", new ObjectId(workflowRunId));
        DBObject workflowObj = store.findOne("workflow_runs", queryObj);
        params.addParam("workflowRunId", workflowRunId);
        params.addParam("taskId", taskId);
        params.addParam("taskType", taskType);
        DBObject model = (DBObject)workflowObj.get("model");
        BasicDBList tasks = (BasicDBList)model.get("tasks");
        DBObject finaltaskObject = null;
        Iterator<Object> task = tasks.iterator() ;
        while (task.hasNext()) {
            BasicDBObject taskObject = (BasicDBObject) task.next();
            if(taskObject.containsField("task_type") && taskObject.get("task_type").equals(taskType) &&
                taskObject.containsField("task_id") && taskObject.get("task_id").equals(taskId)
                ) {
                finaltaskObject = taskObject;
                break;
            }
        }
        DBObject taskProperties = (DBObject)finaltaskObject.get("task_properties");

        
        String sourceId = (String)taskProperties.get("source_cluster_id");
        String destId = (String)taskProperties.get("destination_cluster_id");

        String sourceName = extractClusterNameFromId(sourceId);
        String destName = extractClusterNameFromId(destId);
        // Clusters named east and west give the schema east_west.
        String schema =sourceName+"_"+destName;
        // An unmapped task type gives null, and concatenation turns it into the table name null.
        String tableName = getTableNameFromMap(taskType);
        String partitionCol="workflow_run_id";
        params.addParam("source_cluster_id",sourceId);
        params.addParam("destination_cluster_id",destId);
        params.addParam("sourceName",sourceName);
        params.addParam("destName",destName);
        params.addParam("schemaName",schema);
        params.addParam("tableName",tableName);
        params.addParam("partitionCol",partitionCol);
        JSONArray result = new JSONArray();
        Connection connection = null;
        try {
            connection = HiveUtils.getConnection("","", schema);
            LOGGER.info("Successfully made the connection to Hive");
            // The suffix always starts with the quote that closes the workflow id literal. With id
            // r1, limit 10 and task type replicator_diff_computation, the query is select * from
            // east_west.replication_step1_output where workflow_run_id = 'r1' limit 10; with -1 it
            // ends at 'r1'.
            String limitQuery ="'" ;
            if(limit != -1 )
            {
                limitQuery = "' limit " +limit;
            }
            String queryTobeExecuted = "select * from "+schema+"."+tableName+ " where "+partitionCol+ " = '"+workflowRunId + limitQuery ;
            params.addParam("QueryToBeExecuted", queryTobeExecuted);
            LOGGER.info("Query to be executed is : " + queryTobeExecuted);
            result = getResult(connection,queryTobeExecuted);

            updateMongoOfTaskType(finaltaskObject,result,workflowRunId);

        } catch (SQLException e) {
            LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
            return returnError(ERRORCODE.SQLEXCEPTION, e, params);
        } catch (Exception e) {
            LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
            return returnError(ERRORCODE.GENERAL_EXCEPTION, e, params);
        }
        finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }


        return constructResponseForQuery(result,workflowRunId,params);
    }
    
    
    /**
     * Works like executeQuery, but the schema comes from the task's hive_feedback_db property, so
     * no cluster documents are read and no cluster names are added to params.
     */
    public JSONObject executeQueryDFSReplicator( String workflowRunId, String taskId, String taskType, int limit) throws ClassNotFoundException {
    	BasicConfigurator.configure();
        LOGGER.info(" workflowRunId : " + workflowRunId + " taskId : " + taskId + " taskType : " + taskType + " limit : " + limit);
        Params params = new Params();
        DBObject queryObj = new BasicDBObject();
        queryObj.put("_id", new ObjectId(workflowRunId));
        DBObject workflowObj = store.findOne("workflow_runs", queryObj);
        params.addParam("workflowRunId", workflowRunId);
        params.addParam("taskId", taskId);
        params.addParam("taskType", taskType);
        DBObject model = (DBObject)workflowObj.get("model");
        BasicDBList tasks = (BasicDBList)model.get("tasks");
        DBObject finaltaskObject = null;
        Iterator<Object> task = tasks.iterator() ;
        while (task.hasNext()) {
            BasicDBObject taskObject = (BasicDBObject) task.next();
            if(taskObject.containsField("task_type") && taskObject.get("task_type").equals(taskType) &&
                taskObject.containsField("task_id") && taskObject.get("task_id").equals(taskId)
                ) {
                finaltaskObject = taskObject;
                break;
            }
        }
        DBObject taskProperties = (DBObject)finaltaskObject.get("task_properties");

        String schema =(String)taskProperties.get("hive_feedback_db");
        String tableName = getTableNameFromMap(taskType);
        String partitionCol="workflow_run_id";
        params.addParam("schemaName",schema);
        params.addParam("tableName",tableName);
        params.addParam("partitionCol",partitionCol);
        JSONArray result = new JSONArray();
        Connection connection = null;
        try {
            connection = HiveUtils.getConnection("","", schema);
            LOGGER.info("Successfully made the connection to Hive");
            String limitQuery ="'" ;
            if(limit != -1 )
            {
                limitQuery = "' limit " +limit;
            }
            String queryTobeExecuted = "select * from "+schema+"."+tableName+ " where "+partitionCol+ " = '"+workflowRunId + limitQuery ;
            params.addParam("QueryToBeExecuted", queryTobeExecuted);
            LOGGER.info("Query to be executed is : " + queryTobeExecuted);
            result = getResult(connection,queryTobeExecuted);

            updateMongoOfTaskType(finaltaskObject,result,workflowRunId);

        } catch (SQLException e) {
            LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
            return returnError(ERRORCODE.SQLEXCEPTION, e, params);
        } catch (Exception e) {
            LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
            return returnError(ERRORCODE.GENERAL_EXCEPTION, e, params);
        }
        finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        return constructResponseForQuery(result,workflowRunId,params);
    }

    private Connection getHiveConnection(String dbName) throws SQLException, IOException {
    	String hiveHost = IWConf.getConfig().getString("hive");
		
		// Set JVM-wide before connecting. With false, Java GSS may obtain Kerberos credentials
		// from sources other than the current Subject.
		System.setProperty("javax.security.auth.useSubjectCredsOnly","false");
    	
		/*
		 * Retrieve the password, driver, configuration parameters.
		 */
		IWUtil.getHivePassword();
		final String hiveDriver = IWConf.getConfig().getString("hiveJDBCDriver");
		final String hiveConfigurationVariables = IWConf.getConfig().getString("hiveConfigurationVariables");
		final String secure_cluster_properties= IWConf.getConfig().getString("secured_cluster_properties");
		try {
			String hiveUserTemp = IWConf.getConfig().getString("hiveUser");
			// With impersonation on, the job user replaces the configured Hive user.
			if(AuthenticationUtil.isImpersonationEnabled()){
				hiveUserTemp = AuthenticationUtil.getJobUser("");
			}
			final String hiveUser = hiveUserTemp;

			// Load the Hive JDBC driver.
			Class.forName(hiveDriver);

			String jdbcConnectionStringTemp = "jdbc:" + hiveHost + "/"+dbName;
			jdbcConnectionStringTemp+= ";"+secure_cluster_properties;
			if (hiveConfigurationVariables != null) {
			    LOGGER.debug("Using hive configuration variables: " + hiveConfigurationVariables);
				jdbcConnectionStringTemp += IWConstants.HIVE_CONN_STRING_DELIMITER + hiveConfigurationVariables;
			}

			// A final copy is needed because the anonymous action below captures it, and the temp
			// variable is reassigned.
			final String jdbcConnectionString = jdbcConnectionStringTemp;
			return AuthenticationUtil.doAs("", "", new PrivilegedExceptionAction<Connection>() {
				@Override
				public Connection run() throws Exception {
					return DriverManager.getConnection(jdbcConnectionString);
				}
			});
		}
		catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(
					"Error while trying to execute hive queries " + Throwables
					.getStackTraceAsString(e));
			throw new IWException(e);
		}
    }


    /**
     * Runs one query and returns one JSON object per row, keyed by column name with each value
     * read as a string; SQL NULL becomes null. Names lose any table prefix and backticks, so
     * emp.`name` becomes name, and two columns that strip to the same name collide, with the later
     * one kept. SQLException passes through unchanged so callers can report SQLEXCEPTION; other
     * failures are wrapped in IWException. The result set and statement are closed here, and the
     * connection is left to the caller.
     */
    private JSONArray getResult(Connection con, String query) throws SQLException {
		ResultSet resultSet = null;
        Statement getSampleDataStatement = null;
        ResultSetMetaData metaData = null;
    	try {
			
			JSONArray result = new JSONArray();
			getSampleDataStatement = con.createStatement();
			LOGGER.info("Query to be executed is : " + query);
			resultSet = getSampleDataStatement.executeQuery(query);
			metaData = resultSet.getMetaData();
			int columnCount = metaData.getColumnCount();
			List<String> colNames = new ArrayList<>();
			for (int i = 0; i < columnCount; i++) {
				String colNamewithTableName = metaData.getColumnName(i + 1);
				int lastIndexOfDot = colNamewithTableName.lastIndexOf('.');
				String origColumnName = colNamewithTableName.substring(lastIndexOfDot + 1,colNamewithTableName.length()).replace("`","");
				colNames.add(origColumnName);
			}
			while (resultSet.next()) {
				JSONObject row = new JSONObject();
				for (int col = 0; col < columnCount; col++) {
					row.put(colNames.get(col), resultSet.getString(col + 1));
				}
				result.add(row);
			}
			return result;
    	}
    	catch (SQLException e) {
			throw e;
		}
    	catch (Exception e) {
			throw new IWException(e);
		}
		finally {
			if(resultSet != null)
				resultSet.close();
			if(getSampleDataStatement != null)
				getSampleDataStatement.close();
		}
	}


	/**
	 * Loads the driver class and connects with user and password. Both failures are only logged,
	 * so the caller gets null and must check for it.
	 */
	public static Connection getConnection(String driver, String dbUrl, String dbUser, String dbPassword)
    {
        Connection conn = null;
        try {
            Class.forName(driver);
        } catch (ClassNotFoundException e) {
            LOGGER.error("Driver " + driver + " not found");
        }

        try {
            conn = DriverManager.getConnection(dbUrl, dbUser,dbPassword);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage());
        }


        return conn;

    }

    /**
     * Resolves a key in this order: the IWConf value, then defaultVal if that value is empty and
     * the default is not, then each cluster_advance_properties entry with the same key. The loop
     * does not stop at a match, so the last matching entry wins. With config STATE_DB_USER=a and
     * an entry {key: STATE_DB_USER, value: b}, the result is b. A matching entry with an empty
     * value throws IWException.
     */
    private String getEntryFromTaskProperty(DBObject taskProperties, String key, String defaultVal ) {
        BasicDBList advancedProperties = getAdvancedProperties(taskProperties);
        String returnVal = IWConf
            .getConfig().getString(key);
        if(StringUtils.isEmpty(returnVal) && StringUtils.isNotEmpty(defaultVal)){
            returnVal = defaultVal;
        }
        if(!(advancedProperties == null || advancedProperties.isEmpty())) {
            Iterator<Object> property = advancedProperties.iterator();
            while (property.hasNext()) {
                BasicDBObject propertyObject = (BasicDBObject) property.next();
                if(key.equals(propertyObject.get("key"))){
                    String val = (String)propertyObject.get("value");
                    if(!StringUtils.isEmpty(val)){
                        returnVal = val;
                    }
                    else {
                        throw new IWException(String.format("%s can not be empty",key));
                    }
                }
            }

        }
        return returnVal;
    }
    /**
     * Returns the task's cluster_advance_properties list or, when it is absent or empty, a list
     * holding one entry with no "key" field. The returned list is therefore never empty, and the
     * filler entry never matches a lookup.
     */
    private BasicDBList getAdvancedProperties( DBObject taskProperties) {
        BasicDBList advancedProperties = new BasicDBList();

        if(taskProperties.get("cluster_advance_properties") != null) {
             advancedProperties = (BasicDBList) taskProperties.get("cluster_advance_properties");
        }
        if (advancedProperties == null || advancedProperties.isEmpty()) {
            BasicDBObject obj = new BasicDBObject();
            obj.put("foo" , "bar");
            advancedProperties.add(obj);
        }
        return advancedProperties;
    }


    /**
     * Puts the rows on the in-memory task object, then writes that whole object back, so any other
     * changes made to it earlier in the call are saved too.
     */
    private void updateMongoOfTaskType(DBObject taskObjectTobeUpdated,JSONArray result,String workflowRunId) {


        taskObjectTobeUpdated.put("sampleRows", result);
        updateMongoWithResult(workflowRunId, taskObjectTobeUpdated);

    }

    /**
     * params is stored as a serialized JSON string rather than a nested object, so clients have to
     * parse it a second time.
     */
    private JSONObject constructResponseForQuery(JSONArray result, String workflowRunId, Params params) {
    	JSONObject response = new JSONObject();
        response.put("result", result);
        response.put("workflowRunId", workflowRunId);
        response.put("error", null);
        response.put("params", getParamsJson(params).toJSONString());
        return(response);
    }

    /**
     * The positional $ in model.tasks.$ refers to the tasks element the query matched, so that
     * whole element is replaced by the given task object.
     */
    private void updateMongoWithResult( String workflowId, DBObject  taskObjectTobeUpdated) {
        DBObject queryObj = new BasicDBObject();
        queryObj.put("_id", new ObjectId(workflowId));
        queryObj.put("model.tasks.task_type", taskObjectTobeUpdated.get("task_type"));
        queryObj.put("model.tasks.task_id", taskObjectTobeUpdated.get("task_id"));
        DBObject set = new BasicDBObject();
        set.put("model.tasks.$", taskObjectTobeUpdated);
        DBObject update = new BasicDBObject();
        update.put("$set", set);
        new store("").update("workflow_runs", update ,queryObj);


    }


    /**
     * The map is rebuilt on every call, and an unknown task type returns null. The dfs and
     * object_store task types share the data_copy_stage tables.
     */
    private String getTableNameFromMap(String taskType ) {
        Map<String, String> tableNameMap = new HashMap<>();
        tableNameMap.put("replicator_diff_computation", "replication_step1_output");
        tableNameMap.put("replicator_copy_files", "replication_step2_output");
        tableNameMap.put("replicator_update_metadata", "replication_step3_output");
        tableNameMap.put("dfs_replicator_diff_computation", "data_copy_stage1");
        tableNameMap.put("dfs_replicator_copy_files", "data_copy_stage2");
        
        tableNameMap.put("object_store_copy_diff_computation", "data_copy_stage1");
        tableNameMap.put("object_store_copy_files", "data_copy_stage2");
        
        return tableNameMap.get(taskType);
    }

    /**
     * Reads the cluster's name field. A malformed id throws IllegalArgumentException, and a
     * missing cluster makes the name read throw NullPointerException.
     */
    private String extractClusterNameFromId(String clusterId) {
        DBObject queryObj = new BasicDBObject();
        queryObj.put("_id", new ObjectId(clusterId));
        DBObject clusterObj = store.findOne("clusters", queryObj);
        return (String)clusterObj.get("name");
    }

    /**
     * Writes success to the cluster before building the reply; result.params is the "json" param
     * object that holds cluster_id.
     */
    protected JSONObject constructResponse( JSONArray hive_schemas, Params params) {
    	updateMongoForSuccess(hive_schemas,params);
        JSONObject response = new JSONObject();
        JSONObject result = new JSONObject();
        result.put("params", getParamsJson(params).get("json"));
        result.put("hive_schemas", hive_schemas);
        response.put("result", result);
        response.put("error", null);
        return(response);
    }

    /**
     * Stores the crawled schemas on the cluster together with the completion time and the
     * successful status.
     */
    private void updateMongoForSuccess(JSONArray hive_schemas, Params params) {
        String cluster_id = getClusterId(params);
        DBObject success_update = new BasicDBObject();
        success_update.put("hive_schemas", hive_schemas);
        success_update.put("last_metacrawl_status", "successful");
        success_update.put("successful_metacrawl_completion_timestamp", new Date());
        store ms = new store("");
        ms.set("clusters", success_update, cluster_id);

    }

    /**
     * Any exception while marking failure is logged and swallowed, so returnError still builds its
     * reply.
     */
    private void updateMongoForFailure(Params params) {
    	try{
	    	String cluster_id = getClusterId(params);
	        DBObject failed_update = new BasicDBObject();
	        failed_update.put("last_metacrawl_status", "failed");
	    	store ms = new store("");
	        ms.set("clusters", failed_update, cluster_id);
    	}
    	catch (Exception ex){
    		LOGGER.error("error while updating mongo for failure: " + Throwables.getStackTraceAsString(ex));
    	}
    }

    /**
     * Reads cluster_id from the "json" param that getTables adds.
     */
    private String getClusterId( Params params){
        JSONObject jsonObject = (JSONObject) params.getParam("json");
        return (String)jsonObject.get("cluster_id");
    }

    /**
     * Replies with HTTP 201 and a plain-text echo of the track.
     */
    public Response createTrackInJSON(String track) {
         String result = "" + "Track saved : " + track;
         return Response.status(201).entity(result).build();
    }

    /**
     * Tries the cluster failure update on every call, including from the execute* methods, and
     * then builds the error reply. "description" carries the full stack trace, and "result" is a
     * serialized string holding {"params": json param}.
     */
    protected JSONObject returnError(ERRORCODE errorCode, Throwable ex, Params params){
    	updateMongoForFailure(params);
        JSONObject response = new JSONObject();
        JSONObject error_json = getErrorJson(errorCode.getNumVal(), errorCodes.get(errorCode), Throwables.getStackTraceAsString(ex));
        response.put("error", error_json);
        response.put("result", getResultJsonForError(params).toJSONString());
        LOGGER.error("response: " + response.toString());
        return(response);
    }

    private JSONObject getErrorJson( int code, String message, String description){
        JSONObject errorJson = new JSONObject();
        errorJson.put("code", code);
        errorJson.put("message" , message);
        errorJson.put("description" , description);
        return errorJson;
    }

    private JSONObject getResultJsonForError( Params params) {
        JSONObject resultJson = new JSONObject();
        resultJson.put("params", getParamsJson(params).get("json"));
        return resultJson;
    }

    /**
     * Copies each Params entry into a JSONObject as-is; values are not converted.
     */
    private JSONObject getParamsJson( Params params){
        JSONObject paramsJson = new JSONObject();
        Map<String, Object> paramsMap = params.getParams();
        for(Map.Entry<String, Object> entry: paramsMap.entrySet()){
            paramsJson.put(entry.getKey(), entry.getValue());
        }
        return paramsJson;
    }

}
