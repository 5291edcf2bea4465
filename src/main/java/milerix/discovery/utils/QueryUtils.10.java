package milerix.discovery.utils;
import com.mongodb.DBObject;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.mongodb.store;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the incremental change-data-capture SELECT for each source database. Each method reads
 * the table's "ingestion_configuration" and returns null when no branch sets a query. Any failure
 * comes out as an IWException.
 */
public class QueryUtils {

    public static final Logger LOGGER = LoggerFactory.getLogger(QueryUtils.class);

    /**
     * Builds the Netezza query for "cdc-timestamp-column" or "cdc-query" tables. For "cdc-query",
     * queryType must be "insert" or "update" and the matching *_enabled flag must be true;
     * otherwise the result is null.
     */
    public static String getNetezzaIncrementalCDCQuery(DBObject tableObjFromJob,DBObject origTableObject, String dbschema, String queryType, String loadTime){

        String whereClause=null;
        String query = null;
        try {
            // The "_id" string becomes an ObjectId further down, so it must be a valid ObjectId
            // hex string or the call ends in IWException.
            String tableId = tableObjFromJob.get("_id").toString();
            String COMPARATOR = getComparator(tableId);
            // These are the marker texts searched for in user-written CDC queries. They are read
            // per table from the current job object.
            String cdcStartTimeString = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "cdc_start_time_place_holder", "last_ingested_timestamp");
            String cdcEndTimeString = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "cdc_end_time_place_holder", "cdc_end_timestamp");
            String origTableName = (String) origTableObject.get("origTableName");
            DBObject confObj=(DBObject)tableObjFromJob.get("ingestion_configuration");
            // This is read twice on purpose. startTime is then moved by the sliding window, while
            // currStartTime keeps the value as read.
            String startTime = getCDCStartTime(new ObjectId(tableId));
            String currStartTime = getCDCStartTime(new ObjectId(tableId));
            startTime = getSlidingWindowStartTime(startTime, confObj);
            String endTime = loadTime;
            endTime = getSlidingWindowEndTime(endTime, confObj);
            // A date-only end such as "YYYY-MM-DD" becomes "YYYY-MM-DD 00:00:00", so the cast
            // below always gets a full timestamp. Any value that already holds a colon is left as
            // it is.
            if(endTime != null && !endTime.contains(":")){
                endTime+=" 00:00:00";
            }
            // A missing "sync_type" throws a NullPointerException here, which the catch turns into
            // IWException. A value that matches neither branch leaves query null.
            String tableType = (String)confObj.get("sync_type");
            if (tableType.equals("cdc-timestamp-column")){
                String ingestTimestamp = (String)confObj.get("timestamp_column_insert");
                // Configured names are mapped to the source table's column names before quoting.
                // The double quotes keep their case as stored.
                ingestTimestamp = getOriginalColumnName(origTableObject,ingestTimestamp);
                String updateTimestamp = (String)confObj.get("timestamp_column_update");
                updateTimestamp = getOriginalColumnName(origTableObject,updateTimestamp);
                // With both columns set, a row qualifies if either timestamp falls in the window.
                // The lower bound uses the per-table comparator, and the upper bound is always
                // inclusive (<=).
                if(ingestTimestamp != null && !ingestTimestamp.isEmpty() && updateTimestamp != null
                && !updateTimestamp.isEmpty()){
                    whereClause = " where (\""+ingestTimestamp+"\" "+COMPARATOR+" cast( '"+startTime+"' as datetime) AND \""+ingestTimestamp+"\" <= cast( '"+endTime+"' as datetime )) OR (\""+updateTimestamp+"\" "+COMPARATOR+" cast( '"+startTime+"' as datetime) AND \""+updateTimestamp+"\" <= cast( '"+endTime+"' as datetime))";
                }else if(ingestTimestamp != null && !ingestTimestamp.isEmpty()){
                    whereClause = " where \""+ingestTimestamp+"\" "+COMPARATOR+" cast( '"+startTime+"' as datetime) AND \""+ingestTimestamp+"\" <= cast( '"+endTime+"' as datetime )";
                }else if (updateTimestamp != null && !updateTimestamp.isEmpty()){
                    whereClause = " where \""+updateTimestamp+"\" "+COMPARATOR+" cast( '"+startTime+"' as datetime) AND \""+updateTimestamp+"\" <= cast( '"+endTime+"' as datetime)";
                }
                // Schema and table names are double-quoted, so they must match the source's exact
                // case.
                query = "select * from \"" + dbschema + "\".\"" + origTableName + "\" " + whereClause;
                LOGGER.info("Netezza timestamp based incremental CDC query:"+query);
            }else if (tableType.equals("cdc-query")){
                String insertQuery = (String)confObj.get("query_insert");
                String updateQuery = (String)confObj.get("query_update");
                boolean insertEnabled = false;
                boolean updateEnabled = false;
                // A missing enabled flag means disabled. A stored non-Boolean value throws
                // ClassCastException here.
                if(confObj.containsField("query_insert_enabled")){
                    insertEnabled = (Boolean)confObj.get("query_insert_enabled");
                }

                if(confObj.containsField("query_update_enabled")){
                    updateEnabled = (Boolean)confObj.get("query_update_enabled");
                }
                String tableCategory = (String)confObj.get("scd_type");
                if(insertEnabled && queryType.equals("insert")) {
                    // String.replaceAll treats the marker as a regular expression and the
                    // replacement as a pattern too. A '$' or '\' in either changes what is matched
                    // or inserted. Each marker becomes a quoted literal, for example 'startTime'.
                    insertQuery = insertQuery.replaceAll(cdcStartTimeString, "'"+currStartTime+"'");
                    insertQuery = insertQuery.replaceAll(cdcEndTimeString, "'"+endTime+"'");
                    // The user query is nested as derived table ZIW_TEMP1 under the column list
                    // built for this table, and the result is wrapped again as ZIW_TEMP. A
                    // subquery in FROM needs an alias in these dialects.
                    insertQuery = getNetezzaFullyQualifiedQuery(tableObjFromJob, origTableObject, "insert", tableCategory) + " from (" + insertQuery + ") as ZIW_TEMP1";
                    query = "select * from (" + insertQuery +") as ZIW_TEMP";
                    LOGGER.info("Netezza incremental Insert Query:"+query);
                }
                if (updateEnabled && queryType.equals("update")) {
                    // The update path reloads the table document from the "tables" collection.
                    // That stored copy, not the caller's object, drives the column list.
                    DBObject tableObj = store.getObjectById("tables", new ObjectId(tableId));
                    origTableObject = tableObj;
                    updateQuery = updateQuery.replaceAll(cdcStartTimeString, "'"+startTime+"'");
                    updateQuery = updateQuery.replaceAll(cdcEndTimeString, "'"+endTime+"'");
                    updateQuery = getNetezzaFullyQualifiedQuery(tableObjFromJob, origTableObject, "update", tableCategory) + " from (" + updateQuery +") as ZIW_TEMP2";
                    query = "select * from (" + updateQuery + ") as ZIW_TEMP";
                    LOGGER.info("Netezza incremental Update Query:"+query);
                }
            }
        }catch(Exception ex){
            throw new IWException(ex);
        }
        return query;
    }

    /**
     * Same flow as the Netezza method, with the SAP HANA column list builder. Casts use "datetime"
     * here too.
     */
    public static String getSAPHanaIncrementalCDCQuery(DBObject tableObjFromJob,DBObject origTableObject, String dbschema, String queryType, String loadTime){

        String whereClause=null;
        String query=null;
        try{
            String tableId = tableObjFromJob.get("_id").toString();
            String COMPARATOR = getComparator(tableId);
            String cdcStartTimeString = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "cdc_start_time_place_holder", "last_ingested_timestamp");
            String cdcEndTimeString = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "cdc_end_time_place_holder", "cdc_end_timestamp");
            String origTableName = (String) origTableObject.get("origTableName");
            DBObject confObj=(DBObject)tableObjFromJob.get("ingestion_configuration");
            // As above, startTime gets the sliding-window shift and currStartTime keeps the
            // unshifted value.
            String startTime = getCDCStartTime(new ObjectId(tableId));
            String currStartTime = getCDCStartTime(new ObjectId(tableId));
            startTime = getSlidingWindowStartTime(startTime, confObj);
            String endTime = loadTime;
            endTime = getSlidingWindowEndTime(endTime, confObj);
            // Pads a date-only end value with " 00:00:00" so the datetime cast receives a time
            // part.
            if(endTime != null && !endTime.contains(":")){
                endTime+=" 00:00:00";
            }
            String tableType = (String)confObj.get("sync_type");
            if (tableType.equals("cdc-timestamp-column")){
                String ingestTimestamp = (String)confObj.get("timestamp_column_insert");
                ingestTimestamp = getOriginalColumnName(origTableObject,ingestTimestamp);
                String updateTimestamp = (String)confObj.get("timestamp_column_update");
                updateTimestamp = getOriginalColumnName(origTableObject,updateTimestamp);
                // OR of the insert and update windows when both columns exist; otherwise only the
                // one that is set is used.
                if(ingestTimestamp != null && !ingestTimestamp.isEmpty() && updateTimestamp != null
                        && !updateTimestamp.isEmpty()){
                    whereClause = " where (\""+ingestTimestamp+"\" "+COMPARATOR+" cast( '"+startTime+"' as datetime) AND \""+ingestTimestamp+"\" <= cast( '"+endTime+"' as datetime )) OR (\""+updateTimestamp+"\" "+COMPARATOR+" cast( '"+startTime+"' as datetime) AND \""+updateTimestamp+"\" <= cast( '"+endTime+"' as datetime))";
                }else if(ingestTimestamp != null && !ingestTimestamp.isEmpty()){
                    whereClause = " where \""+ingestTimestamp+"\" "+COMPARATOR+" cast( '"+startTime+"' as datetime) AND \""+ingestTimestamp+"\" <= cast( '"+endTime+"' as datetime )";
                }else if (updateTimestamp != null && !updateTimestamp.isEmpty()){
                    whereClause = " where \""+updateTimestamp+"\" "+COMPARATOR+" cast( '"+startTime+"' as datetime) AND \""+updateTimestamp+"\" <= cast( '"+endTime+"' as datetime)";
                }
                query = "select * from \"" + dbschema + "\".\"" + origTableName + "\" " + whereClause;
                LOGGER.info("SAPHana timestamp based incremental CDC query:"+query);
            }else if (tableType.equals("cdc-query")){
                String insertQuery = (String)confObj.get("query_insert");
                String updateQuery = (String)confObj.get("query_update");
                boolean insertEnabled = false;
                boolean updateEnabled = false;
                if(confObj.containsField("query_insert_enabled")){
                    insertEnabled = (Boolean)confObj.get("query_insert_enabled");
                }

                if(confObj.containsField("query_update_enabled")){
                    updateEnabled = (Boolean)confObj.get("query_update_enabled");
                }
                String tableCategory = (String)confObj.get("scd_type");
                if(insertEnabled && queryType.equals("insert")) {
                    // The marker text is a regex for replaceAll, so special characters in it or in
                    // the time value affect the result.
                    insertQuery = insertQuery.replaceAll(cdcStartTimeString, "'"+currStartTime+"'");
                    insertQuery = insertQuery.replaceAll(cdcEndTimeString, "'"+endTime+"'");
                    insertQuery = getSapHanaFullyQualifiedQuery(tableObjFromJob, origTableObject, "insert", tableCategory) + " from (" + insertQuery + ") as ZIW_TEMP1";
                    query = "select * from (" + insertQuery +") as ZIW_TEMP";
                    LOGGER.info("SAPHana incremental Insert Query:"+query);
                }
                if (updateEnabled && queryType.equals("update")) {
                    // Column metadata for updates comes from the stored "tables" document, which
                    // replaces the passed origTableObject.
                    DBObject tableObj = store.getObjectById("tables", new ObjectId(tableId));
                    origTableObject = tableObj;
                    updateQuery = updateQuery.replaceAll(cdcStartTimeString, "'"+startTime+"'");
                    updateQuery = updateQuery.replaceAll(cdcEndTimeString, "'"+endTime+"'");
                    updateQuery = getSapHanaFullyQualifiedQuery(tableObjFromJob, origTableObject, "update", tableCategory) + " from (" + updateQuery +") as ZIW_TEMP2";
                    query = "select * from (" + updateQuery + ") as ZIW_TEMP";
                    LOGGER.info("SAPHana incremental Update Query:"+query);
                }
            }
        }catch(Exception ex){
            throw new IWException(ex);
        }
        return query;
    }

    /**
     * PostgreSQL version of the same flow. It differs in casting to "timestamp", because
     * PostgreSQL has no "datetime" type.
     */
    public static String getPostgresqlncrementalCDCQuery(DBObject tableObjFromJob, DBObject origTableObject, String dbschema, String queryType, String loadTime){

        String whereClause=null;
        String query=null;
        try {
            String tableId = tableObjFromJob.get("_id").toString();
            String COMPARATOR = getComparator(tableId);
            String cdcStartTimeString = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "cdc_start_time_place_holder", "last_ingested_timestamp");
            String cdcEndTimeString = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "cdc_end_time_place_holder", "cdc_end_timestamp");
            String origTableName = (String) origTableObject.get("origTableName");
            DBObject confObj=(DBObject)tableObjFromJob.get("ingestion_configuration");
            String startTime = getCDCStartTime(new ObjectId(tableId));
            // currStartTime stays unshifted; startTime is moved by the sliding-window settings.
            String currStartTime = getCDCStartTime(new ObjectId(tableId));
            startTime = getSlidingWindowStartTime(startTime, confObj);
            String endTime = loadTime;
            endTime = getSlidingWindowEndTime(endTime, confObj);
            // A date-only end value such as "YYYY-MM-DD" gains " 00:00:00" before it is cast to
            // timestamp.
            if(endTime != null && !endTime.contains(":")){
                endTime+=" 00:00:00";
            }
            String tableType = (String)confObj.get("sync_type");
            if (tableType.equals("cdc-timestamp-column")){
                String ingestTimestamp = (String)confObj.get("timestamp_column_insert");
                ingestTimestamp = getOriginalColumnName(origTableObject,ingestTimestamp);
                String updateTimestamp = (String)confObj.get("timestamp_column_update");
                updateTimestamp = getOriginalColumnName(origTableObject,updateTimestamp);
                if(ingestTimestamp != null && !ingestTimestamp.isEmpty() && updateTimestamp != null
                        && !updateTimestamp.isEmpty()){
                    // Keep "timestamp" in these casts; the "datetime" used for the other databases
                    // does not exist in PostgreSQL.
                    whereClause = " where (\""+ingestTimestamp+"\" "+COMPARATOR+" cast( '"+startTime+"' as timestamp) AND \""+ingestTimestamp+"\" <= cast( '"+endTime+"' as timestamp )) OR (\""+updateTimestamp+"\" "+COMPARATOR+" cast( '"+startTime+"' as timestamp) AND \""+updateTimestamp+"\" <= cast( '"+endTime+"' as timestamp))";
                }else if(ingestTimestamp != null && !ingestTimestamp.isEmpty()){
                    whereClause = " where \""+ingestTimestamp+"\" "+COMPARATOR+" cast( '"+startTime+"' as timestamp) AND \""+ingestTimestamp+"\" <= cast( '"+endTime+"' as timestamp )";
                }else if (updateTimestamp != null && !updateTimestamp.isEmpty()){
                    whereClause = " where \""+updateTimestamp+"\" "+COMPARATOR+" cast( '"+startTime+"' as timestamp) AND \""+updateTimestamp+"\" <= cast( '"+endTime+"' as timestamp)";
                }
                // Quoted identifiers in PostgreSQL are case-sensitive, so the schema and table
                // names must match the stored case exactly.
                query = "select * from \"" + dbschema + "\".\"" + origTableName + "\" " + whereClause;
                LOGGER.info("PostgreSQL timestamp based incremental CDC query:"+query);
            }else if (tableType.equals("cdc-query")){
                String insertQuery = (String)confObj.get("query_insert");
                String updateQuery = (String)confObj.get("query_update");
                boolean insertEnabled = false;
                boolean updateEnabled = false;
                if(confObj.containsField("query_insert_enabled")){
                    insertEnabled = (Boolean)confObj.get("query_insert_enabled");
                }

                if(confObj.containsField("query_update_enabled")){
                    updateEnabled = (Boolean)confObj.get("query_update_enabled");
                }
                String tableCategory = (String)confObj.get("scd_type");
                if(insertEnabled && queryType.equals("insert")) {
                    // replaceAll uses regex semantics for both the marker and the substituted
                    // time.
                    insertQuery = insertQuery.replaceAll(cdcStartTimeString, "'"+currStartTime+"'");
                    insertQuery = insertQuery.replaceAll(cdcEndTimeString, "'"+endTime+"'");
                    // The select list comes from getSapHanaFullyQualifiedQuery. The result is
                    // still nested as ZIW_TEMP1 inside ZIW_TEMP.
                    insertQuery = getSapHanaFullyQualifiedQuery(tableObjFromJob, origTableObject, "insert", tableCategory) + " from (" + insertQuery + ") as ZIW_TEMP1";
                    query = "select * from (" + insertQuery +") as ZIW_TEMP";
                    LOGGER.info("PostgreSQL incremental Insert Query:"+query);
                }
                if (updateEnabled && queryType.equals("update")) {
                    // The table document is re-read from "tables" before the update column list is
                    // built.
                    DBObject tableObj = store.getObjectById("tables", new ObjectId(tableId));
                    origTableObject = tableObj;
                    updateQuery = updateQuery.replaceAll(cdcStartTimeString, "'"+startTime+"'");
                    updateQuery = updateQuery.replaceAll(cdcEndTimeString, "'"+endTime+"'");
                    updateQuery = getSapHanaFullyQualifiedQuery(tableObjFromJob, origTableObject, "update", tableCategory) + " from (" + updateQuery +") as ZIW_TEMP2";
                    query = "select * from (" + updateQuery + ") as ZIW_TEMP";
                    LOGGER.info("PostgreSQL incremental Update Query:"+query);
                }
            }
        }catch(Exception ex){
            throw new IWException(ex);
        }
        return query;
    }

    /**
     * Vertica version of the same flow, with its own column list builder and "datetime" casts.
     */
    public static String getVerticaIncrementalCDCQuery(DBObject tableObjFromJob, DBObject origTableObject, String dbschema, String queryType, String loadTime){

        String whereClause=null;
        String query=null;
        try{
            String tableId = tableObjFromJob.get("_id").toString();
            String COMPARATOR = getComparator(tableId);
            String cdcStartTimeString = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "cdc_start_time_place_holder", "last_ingested_timestamp");
            String cdcEndTimeString = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "cdc_end_time_place_holder", "cdc_end_timestamp");
            String origTableName = (String) origTableObject.get("origTableName");
            DBObject confObj=(DBObject)tableObjFromJob.get("ingestion_configuration");
            // Two reads of the start time: one gets the sliding-window shift, the other stays as
            // stored.
            String startTime = getCDCStartTime(new ObjectId(tableId));
            String currStartTime = getCDCStartTime(new ObjectId(tableId));
            startTime = getSlidingWindowStartTime(startTime, confObj);
            String endTime = loadTime;
            endTime = getSlidingWindowEndTime(endTime, confObj);
            // Date-only end values get " 00:00:00" appended before the datetime cast.
            if(endTime != null && !endTime.contains(":")){
                endTime+=" 00:00:00";
            }
            String tableType = (String)confObj.get("sync_type");
            if (tableType.equals("cdc-timestamp-column")){
                String ingestTimestamp = (String)confObj.get("timestamp_column_insert");
                ingestTimestamp = getOriginalColumnName(origTableObject,ingestTimestamp);
                String updateTimestamp = (String)confObj.get("timestamp_column_update");
                updateTimestamp = getOriginalColumnName(origTableObject,updateTimestamp);
                if(ingestTimestamp != null && !ingestTimestamp.isEmpty() && updateTimestamp != null
                        && !updateTimestamp.isEmpty()){
                    // Either timestamp column in the window selects the row. The upper bound is
                    // inclusive, and the lower bound depends on getComparator.
                    whereClause = " where (\""+ingestTimestamp+"\" "+COMPARATOR+" cast( '"+startTime+"' as datetime) AND \""+ingestTimestamp+"\" <= cast( '"+endTime+"' as datetime )) OR (\""+updateTimestamp+"\" "+COMPARATOR+" cast( '"+startTime+"' as datetime) AND \""+updateTimestamp+"\" <= cast( '"+endTime+"' as datetime))";
                }else if(ingestTimestamp != null && !ingestTimestamp.isEmpty()){
                    whereClause = " where \""+ingestTimestamp+"\" "+COMPARATOR+" cast( '"+startTime+"' as datetime) AND \""+ingestTimestamp+"\" <= cast( '"+endTime+"' as datetime )";
                }else if (updateTimestamp != null && !updateTimestamp.isEmpty()){
                    whereClause = " where \""+updateTimestamp+"\" "+COMPARATOR+" cast( '"+startTime+"' as datetime) AND \""+updateTimestamp+"\" <= cast( '"+endTime+"' as datetime)";
                }
                query = "select * from \"" + dbschema + "\".\"" + origTableName + "\" " + whereClause;
                LOGGER.info("Vertica timestamp based incremental CDC query:"+query);
            }else if (tableType.equals("cdc-query")){
                String insertQuery = (String)confObj.get("query_insert");
                String updateQuery = (String)confObj.get("query_update");
                boolean insertEnabled = false;
                boolean updateEnabled = false;
                if(confObj.containsField("query_insert_enabled")){
                    insertEnabled = (Boolean)confObj.get("query_insert_enabled");
                }

                if(confObj.containsField("query_update_enabled")){
                    updateEnabled = (Boolean)confObj.get("query_update_enabled");
                }
                String tableCategory = (String)confObj.get("scd_type");
                if(insertEnabled && queryType.equals("insert")) {
                    // The markers are regular expressions to replaceAll; '$' or '\' in the
                    // replacement text is treated as a group reference or escape.
                    insertQuery = insertQuery.replaceAll(cdcStartTimeString, "'"+currStartTime+"'");
                    insertQuery = insertQuery.replaceAll(cdcEndTimeString, "'"+endTime+"'");
                    insertQuery = getVerticaFullyQualifiedQuery(tableObjFromJob, origTableObject, "insert", tableCategory) + " from (" + insertQuery + ") as ZIW_TEMP1";
                    query = "select * from (" + insertQuery +") as ZIW_TEMP";
                    LOGGER.info("Vertica incremental Insert Query:"+query);
                }
                if (updateEnabled && queryType.equals("update")) {
                    // For updates, the stored "tables" document replaces the caller's table object
                    // before the column list is built.
                    DBObject tableObj = store.getObjectById("tables", new ObjectId(tableId));
                    origTableObject = tableObj;
                    updateQuery = updateQuery.replaceAll(cdcStartTimeString, "'"+startTime+"'");
                    updateQuery = updateQuery.replaceAll(cdcEndTimeString, "'"+endTime+"'");
                    updateQuery = getVerticaFullyQualifiedQuery(tableObjFromJob, origTableObject, "update", tableCategory) + " from (" + updateQuery +") as ZIW_TEMP2";
                    query = "select * from (" + updateQuery + ") as ZIW_TEMP";
                    LOGGER.info("Vertica incremental Update Query:"+query);
                }
            }
        }catch(Exception ex){
            // Every checked or runtime failure above, including casts and null fields, leaves this
            // method as IWException.
            throw new IWException(ex);
        }
        return query;
    }
}
