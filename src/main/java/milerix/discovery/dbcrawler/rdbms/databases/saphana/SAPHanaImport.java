/*
 * Builds SAP HANA SQL for a source table and runs it as a Sqoop-based import into a Hadoop
 * filesystem directory. getQuery assembles a select list of fixed ZIW_ audit columns and the
 * table's source columns, with optional masking and derived split columns. It stores a chunk where
 * clause in the shared sqoopParams map and, for non-CDC runs, closes the query with a from clause
 * and the where text. importTable and importTableSchemaPatch read a prebuilt query from params
 * under "query" and pass it to runSqoop, which turns the connection fields and params into import
 * arguments. Table metadata is reread from the "tables" collection by ObjectId in several places,
 * and the "sync_type" setting (cdc-timestamp-column, cdc-batch-id, cdc-query or other) picks how
 * queries and where clauses are built.
 */
package milerix.discovery.dbcrawler.rdbms.databases.saphana;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.dbcrawler.rdbms.utils.DBImport;
import milerix.discovery.dbcrawler.rdbms.utils.DBUtils;
import milerix.discovery.dbcrawler.rdbms.utils.IWDataTransfer;
import milerix.discovery.sqoop.SqoopUtil;
import milerix.discovery.utils.CrawlUtils;
import milerix.discovery.utils.DataMaskingUtils;
import milerix.discovery.utils.QueryUtils;
import milerix.discovery.utils.TaskListExecutor;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.ExceptionHandling.IngestionException;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.model.RDBMSMappings;
import milerix.tools.mongodb.store;
import milerix.tools.utils.Chunk;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;
import milerix.tools.utils.IngestionFileSystemUtil;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.bson.types.ObjectId;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SAP HANA implementation of DBImport; the connection fields url, driver, id, pw, jdbc_str, jobId,
 * isCDC and isTPTorBCP are inherited and set by the constructor, and every import path ends in
 * runSqoop.
 */
public class SAPHanaImport extends DBImport {

    private static final Logger LOGGER = LoggerFactory.getLogger(SAPHanaImport.class.getName());

    /**
     * Same text that getDBType returns as a literal.
     */
    private String dbType = "SAP Hana";
    /**
     * Hadoop configuration fetched once in the constructor and handed to every
     * IWDataTransfer.runImport call made by runSqoop.
     */
    private Configuration conf;

    /**
     * Both url and jdbc_str receive the same url; runSqoop passes jdbc_str as --connect, and
     * dbUser and dbPassword, kept as id and pw, as --username and --password.
     */
    public SAPHanaImport(String url, String dbUser, String dbPassword, String driver, String jobId,
                         boolean isCDC, boolean isTPTorBCP) {
        this.url = url;
        this.driver = driver;
        this.id = dbUser;
        this.pw = dbPassword;
        this.jdbc_str = url;
        this.jobId = jobId;
        this.isCDC = isCDC;
        this.isTPTorBCP = isTPTorBCP;

        conf = IngestionFileSystemUtil.getConf();
    }

    /**
     * Appends twelve constant-named audit columns to a select list that ends in "select" or
     * "select TOP n", so the first item carries no leading comma while each source column added
     * later starts with one. The two start arguments are SQL expressions inserted verbatim. The
     * target start values are quoted literals cast to datetime and date, and all four end columns
     * use the END_DATE_STRING and END_TIMESTAMP_STRING constants. ZIW_ACTIVE, ZIW_IS_DELETED and
     * ZIW_STATUS_FLAG are string literals 'true', 'false' and 'I'.
     */
    private String getAuditColumnQualifiedConstruct(
            String startDateString,
            String startTimestampString,
            String query,
            String dateString,
            String timeStampString) {

        query = query + " "
                + "'null' as ZIW_ROW_ID" + ","
                + startDateString + " as ZIW_SOURCE_START_DATE" + ","
                + startTimestampString + " as ZIW_SOURCE_START_TIMESTAMP" + ","
                + " cast('" + timeStampString + "' as datetime) as ZIW_TARGET_START_TIMESTAMP" +
                ", cast('" + dateString + "' as date)  as ZIW_TARGET_START_DATE" +
                "," + "cast('" + IWConstants.END_DATE_STRING + "' as date) as ZIW_SOURCE_END_DATE" + "," +
                "cast('" + IWConstants.END_TIMESTAMP_STRING + "' as datetime) as ZIW_SOURCE_END_TIMESTAMP" +
                "," + "cast('" + IWConstants.END_DATE_STRING + "' as date) as ZIW_TARGET_END_DATE" + "," +
                "cast('" + IWConstants.END_TIMESTAMP_STRING + "' as datetime) as ZIW_TARGET_END_TIMESTAMP" + "," +
                "'true' as ZIW_ACTIVE" + "," + "'false' as ZIW_IS_DELETED" + "," + "'I' as ZIW_STATUS_FLAG";

        return query;
    }

    /**
     * Records the load timestamp as temp_cdc_watermark on the stored table document. It rereads
     * the document by the job table's _id, sets the field and writes it back through a new store
     * instance, matched on _id. getQuery calls it with the same timeStampString it later uses for
     * ZIW_TARGET_START_TIMESTAMP, so the watermark and the audit value agree.
     */
    private void addLastIngestedWatermark(DBObject tableObjectFromJob, String timeStampString) {
        store metadatastore = new store("");
        DBObject searchObj = new BasicDBObject();
        searchObj.put("_id", tableObjectFromJob.get("_id"));
        // Timestamp.valueOf accepts only the yyyy-[m]m-[d]d hh:mm:ss[.f...] form and throws
        // IllegalArgumentException otherwise; getQuery always formats timeStampString with
        // "yyyy-MM-dd HH:mm:ss", so it parses.
        Date targetEndDate = Timestamp.valueOf(timeStampString);
        DBObject modifiedtableObj = store.getObjectById("tables", (ObjectId) tableObjectFromJob.get("_id"));
        modifiedtableObj.put("temp_cdc_watermark", targetEndDate);
        metadatastore.update("tables", modifiedtableObj, searchObj);
    }

    /**
     * Chooses the source-start expressions before delegating to getAuditColumnQualifiedConstruct.
     * For a non-CDC run whose sync type is set but is not one of the three CDC types, the caller's
     * values are replaced by current_timestamp casts, so the database clock is used. For
     * cdc-timestamp-column the column casts survive. For cdc-batch-id the literal load-time casts
     * from getQuery's else branch stay in place.
     */
    private String getAppropriateAuditColumnConstruct(String syncType,String query,
                                                      String startDateString,
                                                      String startTimestampString,
                                                      String dateString,
                                                      String timeStampString) {
        // An empty or null syncType skips the override; getQuery only calls this method when
        // syncType is non-empty, so in practice the override depends on isCDC and the type name,
        // compared case-insensitively.
        if (!isCDC && !StringUtils.isEmpty(syncType) && !syncType.equalsIgnoreCase("cdc-timestamp-column")
                && !syncType.equalsIgnoreCase("cdc-batch-id") && !syncType.equalsIgnoreCase("cdc-query")){
            startDateString = " cast(current_timestamp as date) ";
            startTimestampString = " cast(current_timestamp as datetime) ";
        }
        query = getAuditColumnQualifiedConstruct(startDateString,startTimestampString,query,dateString,timeStampString);

        LOGGER.info("SAPHana Query With Audit Columns : " + query);
        return query;
    }

    /**
     * For cdc-query, joins the source table (alias A) with those rows of the configured external
     * audit table (alias B) whose timestamp column is at or before loadTime. The join matches A's
     * insert or update column to B's join column, and B's timestamp is exposed as ZIW_REC_ADD_TS.
     * Every identifier is wrapped in double quotes so HANA keeps its case.
     */
    private String getInnerQuery(String dbSchema,String loadTime, String tableName,
                                 DBObject origTabObj, DBObject confObj) {
        String auditTableSchema = (String) confObj.get("external_audit_schema");
        String auditTable = (String) confObj.get("external_audit_table");
        String joinColumn = (String) confObj.get("external_audit_join_column");
        String auditTsColumn = (String) confObj.get("external_audit_timestamp_column");
        String insertJoinColumn = (String) confObj.get("query_insert_column");
        String updateJoinColumn = (String) confObj.get("query_update_column");

        // The configured insert and update columns hold modified names;
        // QueryUtils.getOriginalColumnName maps them back to source names for use in the join.
        insertJoinColumn = QueryUtils.getOriginalColumnName(origTabObj, insertJoinColumn);
        updateJoinColumn = QueryUtils.getOriginalColumnName(origTabObj, updateJoinColumn);
        boolean queryInsertEnabled = false;
        boolean queryUpdateEnabled = false;
        // Each flag stays false when its key is absent; a stored value that is not a Boolean fails
        // on the cast.
        if (confObj.containsField("query_insert_enabled")){
            queryInsertEnabled = (Boolean) confObj.get("query_insert_enabled");
        }
        if (confObj.containsField("query_update_enabled")){
            queryUpdateEnabled = (Boolean) confObj.get("query_update_enabled");
        }

        // Only when updates are enabled and inserts are not does the join use the update column;
        // with both enabled, or neither, the insert column is used.
        if ((!queryInsertEnabled) && (queryUpdateEnabled)){
            insertJoinColumn = updateJoinColumn;
        }
        return "select A.*,"+"B."+"\""+auditTsColumn+"\""+" AS ZIW_REC_ADD_TS from " + "\"" + dbSchema + "\"" + "." + "\"" + tableName + "\"" + " A JOIN" +
                " (select " + "\"" + joinColumn + "\"" + "," + "\"" + auditTsColumn + "\"" + " from " + "\"" + auditTableSchema + "\"" + "." + "\""
                + auditTable + "\"" + " where " + "\"" + auditTsColumn + "\"" + " <= CAST(" + "'" + loadTime + "'" + " AS datetime )) B ON A." + "\"" + insertJoinColumn + "\"" + " = B." + "\""
                + joinColumn + "\"";
    }

    /**
     * Returns the extraction query and has two side effects: it writes the load-time watermark to
     * the table document, and for non-CDC runs it puts "chunkWhereClause" into sqoopParams. For a
     * non-CDC run of a non-query sync type the result looks like select * from ( select [TOP n]
     * <audit columns>,<columns> from "S"."T" ) "T" followed by the where text. With an empty sync
     * type none of the type-specific steps run. Any exception, including date parsing, is rethrown
     * as IWException with ERROR_GENERATING_QUERY.
     */
    @Override
    public String getQuery(DBObject tableObjectFromJob, Map<String, String> sqoopParams, String dbSchema,
                           Chunk chunk, String loadTime) {
        DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
        String syncType = (String)confObj.get("sync_type");
        DBObject maskedColumns = (DBObject) confObj.get("maskedColumns");
        // The subselect opened here is closed at the from clause added for non-CDC runs, or by the
        // wrapping that importTable's CDC branch adds.
        String query = "select * from (";
        query += " select";

        String tableId = tableObjectFromJob.get("_id").toString();
        // extract_row_limit is read per table with default 0; only a positive value adds HANA's
        // TOP, so 500 gives "select * from ( select TOP 500".
        int sqoopLimit = IngestionConfig.getIntFromTable(IngestionGlobalParams.getJobObject(), tableId,
                "extract_row_limit", 0);
        if (sqoopLimit > 0) {
            query += " TOP " + sqoopLimit;
        }

        String mapColumns = "";
        // currTime must begin in the yyyy-MM-dd HH:mm:ss form, or the parse below throws
        // ParseException.
        String currTime = IWUtil.getLocalTimeStamp();
        try {
            String startDateString = null;
            String startTimestampString = null;

            SimpleDateFormat iwDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat iwDateFormat = new SimpleDateFormat("yyyy-MM-dd");

            // Parsing with the date-only pattern reads just the day part and ignores the rest, so
            // formatting it with the full pattern yields that day at 00:00:00; a value with time
            // 14:22:10 gives dateString ending in 00:00:00 and timeStampString ending in 14:22:10.
            String dateString = iwDateTimeFormat.format(iwDateFormat.parse(currTime));
            String timeStampString = iwDateTimeFormat.format(iwDateTimeFormat.parse(currTime));

            String tableName = DBUtils.getTableName(tableObjectFromJob, dbSchema);
            addLastIngestedWatermark(tableObjectFromJob, timeStampString);

            // Column metadata and name mapping come from the stored table document, not from the
            // job's copy.
            DBObject origtableObjFromMongo = store.getObjectById("tables", (ObjectId) tableObjectFromJob.get("_id"));

            if (!StringUtils.isEmpty(syncType)) {
                // An insert timestamp column takes priority over an update column, including when
                // both are set. If neither is set, both strings stay null and concatenation writes
                // the word null as the ZIW_SOURCE_START expressions.
                if (syncType.equalsIgnoreCase("cdc-timestamp-column")) {
                    String ingestTimestamp = (String) confObj.get("timestamp_column_insert");
                    ingestTimestamp = QueryUtils.getOriginalColumnName(origtableObjFromMongo, ingestTimestamp);

                    String updateTimestamp = (String) confObj.get("timestamp_column_update");
                    updateTimestamp = QueryUtils.getOriginalColumnName(origtableObjFromMongo, updateTimestamp);

                    if ((ingestTimestamp != null && !ingestTimestamp.isEmpty()) &&
                            (updateTimestamp != null && !updateTimestamp.isEmpty())) {
                        startDateString = " cast(" + "\"" + ingestTimestamp + "\"" + " as date)";
                        startTimestampString = " cast(" + "\"" + ingestTimestamp + "\"" + " as datetime) ";
                    } else if ((ingestTimestamp != null && !ingestTimestamp.isEmpty())) {
                        startDateString = " cast(" + "\"" + ingestTimestamp + "\"" + " as date)";
                        startTimestampString = " cast(" + "\"" + ingestTimestamp + "\"" + " as datetime) ";
                    } else if ((updateTimestamp != null && !updateTimestamp.isEmpty())) {
                        startDateString = " cast(" + "\"" + updateTimestamp + "\"" + " as date)";
                        startTimestampString = " cast(" + "\"" + updateTimestamp + "\"" + " as datetime) ";
                    }
                } else if(syncType.equalsIgnoreCase("cdc-query")){
                    String innerQuery = getInnerQuery(dbSchema,loadTime,tableName,origtableObjFromMongo,confObj);
                    query = QueryUtils.getSapHanaFullyQualifiedQuery(origtableObjFromMongo,origtableObjFromMongo,
                            "full-load",null)+
                            " from ("+innerQuery+") as ZIW_TEMP1)"+ " as ZIW_TEMP2";
                }else{
                    // Every other sync type stamps the source start with the literal load time;
                    // getAppropriateAuditColumnConstruct may still swap these for
                    // current_timestamp on non-CDC runs.
                    startDateString = "cast(" + "'" + dateString + "'" + " as date) ";
                    startTimestampString = "cast(" + "'" + timeStampString + "'" + " as datetime) ";
                }

                // This comparison is case-sensitive, while the branch choice above ignores case.
                if(!syncType.equals("cdc-query")) {
                    // Audit columns go first, so the source columns appended in the loop follow
                    // them in the select list.
                    query = getAppropriateAuditColumnConstruct(syncType,query,
                            startDateString,startTimestampString,
                            dateString,timeStampString);

                    DBObject tableObjFromMongo = store.getObjectById("tables", (ObjectId) tableObjectFromJob.get("_id"));
                    BasicDBList columnList = (BasicDBList) tableObjFromMongo.get("source_columns");
                    // Runs before the iterator is taken, so whatever it does to columnList is seen
                    // by the loop below.
                    CrawlUtils.addDerivedSplitColumnIfNeeded(tableObjectFromJob, tableObjFromMongo, columnList, jobId);
                    Iterator<Object> column = columnList.iterator();
                    while (column.hasNext()) {
                        BasicDBObject col = (BasicDBObject) column.next();
                        BasicDBObject maskedColumnObject = new BasicDBObject();
                        // Only columns accepted by QueryUtils.shouldColumnBeAddedToQuery reach the
                        // select list; the rest of the stored columns are skipped.
                        if (QueryUtils.shouldColumnBeAddedToQuery(col)) {
                            String originalName = (String) col.get("origName");
                            String modifiedName = (String) col.get("name");
                            String coltype = (String) col.get("type");
                            Integer sqlType = (Integer)col.get("sqlType");
                            boolean maskData= false;
                            String maskType = "";
                            // The masking map is keyed by the modified column name, not origName,
                            // and the masked entry supplies masking_type.
                            if (maskedColumns != null && maskedColumns.get(modifiedName)!=null){
                                LOGGER.info("The column " + originalName + " is going to be masked");
                                maskedColumnObject = (BasicDBObject) maskedColumns.get(modifiedName);
                                maskData = true;
                                maskType = (String) maskedColumnObject.get("masking_type");
                            }
                            query = addColumnToQuery(query, col,originalName, modifiedName, sqlType,maskedColumnObject,maskData,maskType);
                        }
                    }
                }

                // Chunk filtering and the from clause apply only to non-CDC runs. In CDC runs the
                // select list is returned open, and importTable's CDC branch supplies the from
                // part.
                if(!isCDC && !StringUtils.isEmpty(syncType)) {
                    // The clause is stored in sqoopParams first because the CrawlUtils helper
                    // called below receives that map.
                    sqoopParams.put("chunkWhereClause", getChunkWhereClause(chunk,syncType,loadTime,
                            origtableObjFromMongo,sqoopParams));
                    if (!syncType.equalsIgnoreCase("cdc-query")) {
                        // Closes the subselect and aliases it with the table name; schema S and
                        // table T give from "S"."T" ) "T".
                        query += " from " + "\"" + dbSchema + "\"" + "." + "\"" + tableName + "\" )" + " " + "\"" + tableName + "\"";
                        CrawlUtils.addMapColumns(sqoopParams, mapColumns);
                    }
                    query = CrawlUtils.getWhereClauseAddedQueryForSqoop(query, sqoopParams);
                }
                LOGGER.info("Query : " + query);
            }
        }catch(Exception e){
            throw new IWException(e, IngestionException.ERROR_GENERATING_QUERY);
        }
        return query;
    }

    /**
     * Appends one comma-led select item for a source column and picks one of three forms. A
     * derived split column, needing split_by_key_derive_column true and a date_format, becomes an
     * integer cast of the formatted parent column. A masked column uses the fixed-value masking
     * statement. Anything else becomes "orig" as "name".
     */
    private String addColumnToQuery(String query, BasicDBObject col, String originalName, String modifiedName, Integer sqlType,
                                    BasicDBObject maskedColumnObject, boolean maskData, String maskType){
        Boolean isTimestampOrDate = false;
        Boolean isInteger = false;
        Boolean splitBy_key_derive_column = false;
        Boolean isAuditColumnSplit = false;
        String format = null;
        String splitByformat = null;
        if (col.containsField("split_by_key_derive_column")){
            splitBy_key_derive_column = (Boolean)col.get("split_by_key_derive_column");
            if (col.containsField("isAuditColumn")){
                isAuditColumnSplit = (Boolean)col.get("isAuditColumn");
            }
            splitByformat = (String)col.get("date_format");
        }
        // Both a date_format and a true derive flag are needed. A derived split on an audit column
        // is rejected with IWException, because the audit values are not source columns that
        // TO_VARCHAR can read.
        if((null != splitByformat) && (splitBy_key_derive_column)){
            if (isAuditColumnSplit){
                throw new IWException(IngestionException.AUDIT_COLUMN_SPLIT_DERIVE_NOT_SUPPORTED);
            }
            String parent_column;
            parent_column =(String)col.get("parent_col");
            // With parent ORDER_DATE, format YYYYMM and name ym this appends
            // ,CAST(TO_VARCHAR("ORDER_DATE", 'YYYYMM') as INT) as "YM"; the alias is upper-cased.
            query += ",CAST(TO_VARCHAR(" + "\"" + parent_column + "\"" + ", '" + splitByformat+"'" + ")" + " as INT) as \""+modifiedName.toUpperCase()+"\"";
        }
        else if (maskData){
            String replaceRegexPattern = (String)maskedColumnObject.get("replace_pattern");
            // Without a replace_pattern the column is copied unmasked and only a warning is
            // logged.
            if (replaceRegexPattern == null){
                LOGGER.warn("The replace pattern needs to be specified. No masking will be performed.");
                query += ",\"" + originalName + "\" as \"" + modifiedName + "\" ";
            }else if ("fixed".equalsIgnoreCase(maskType)){
                String replacePattern = (String)maskedColumnObject.get("replace_pattern");
                LOGGER.info("Replacing the entire column with a fixed value i.e: "+replacePattern);
                query += DataMaskingUtils.getSAPHanaFixedMaskedColumnAddStatement(originalName, modifiedName, replacePattern);
            }else{
                LOGGER.warn("Unsupported masking type " + maskType + ". No masking will be performed.");
                query += ",\"" + originalName + "\" as \"" + modifiedName + "\" ";
            }
        }

        else {
            query += ",\"" + originalName + "\" as \"" + modifiedName + "\" ";
        }

        return query;
    }

    /**
     * Extends the Sqoop column-to-Java-type mapping from the stored table document. Each non-empty
     * column with a non-empty type and a javaType, whose isJavaTypeGenerated flag is false, adds
     * name=javaType. Entries are joined by commas: "" becomes "amount=String", and "a=Long"
     * becomes "a=Long,amount=String". Entries are appended without checking what mapColumns
     * already holds, and a null input stays null when no column qualifies.
     */
    private String handleUnsupportedType(String mapColumns, String tableId){

        ObjectId tableIdObject= new ObjectId(tableId);
        DBObject tableObj = store.getObjectById("tables", tableIdObject);

        RDBMSMappings mappings = new RDBMSMappings(getDBType());
        BasicDBList columnList = (BasicDBList) tableObj.get("source_columns");
        Iterator<Object> column = columnList.iterator();

        while (column.hasNext()) {
            BasicDBObject col = (BasicDBObject) column.next();
            if (!col.isEmpty()) {
                String originalName = (String)col.get("origName");
                String modifiedName = (String)col.get("name");
                String coltype = (String) col.get("type");
                if (!StringUtils.isEmpty(coltype)) {
                    String javaType = col.getString("javaType");
                    if (!StringUtils.isEmpty(javaType) && !col.getBoolean("isJavaTypeGenerated")) {
                        LOGGER.info("Found unsupported type " + coltype + " trying to cast it to " + javaType +
                                " disclaimer value might be null for this column");

                        if (StringUtils.isEmpty(mapColumns))
                            mapColumns = modifiedName + "=" + javaType;
                        else
                            mapColumns = mapColumns + "," + modifiedName + "=" + javaType;
                    }
                }

            }

        }
        return mapColumns;
    }

    /**
     * Builds the where text for one chunk, or for no chunk. Without a chunk, cdc-timestamp-column
     * with a load time limits ZIW_SOURCE_START_TIMESTAMP to that time and lets
     * CrawlUtils.fetchNullTimestampedRecords extend the same builder. cdc-batch-id with a
     * maxBatchId limits the batch column, and every other case returns "". With a chunk, the chunk
     * column is matched first, and the same CDC limit is added with "and".
     */
    private String getChunkWhereClause(Chunk chunk, String syncType,String loadTime,
                                       DBObject tableObjectFromMongo,Map<String, String> sqoopParams){
        StringBuilder where= new StringBuilder();
        String escapeChar = "\"";
        if(chunk == null) {
            // The opening parenthesis here is left for fetchNullTimestampedRecords to continue on
            // the same builder.
            if(syncType.equalsIgnoreCase("cdc-timestamp-column") && loadTime != null){
                where.append(" where (" + "ZIW_SOURCE_START_TIMESTAMP <= cast('").append(loadTime).append("' as datetime)");
                CrawlUtils.fetchNullTimestampedRecords(tableObjectFromMongo, where, getDBType());
                return where.toString();
            } else if (syncType.equalsIgnoreCase("cdc-batch-id") && sqoopParams.get("maxBatchId") != null){
                // The batch column is stored as a modified name and is mapped back to the source
                // name before quoting.
                String batchIdColName = (String)((DBObject)tableObjectFromMongo.get("ingestion_configuration")).get("batch_id_cdc_column");
                String origBatchIdColName = QueryUtils.getOriginalColumnName(tableObjectFromMongo, batchIdColName);

                where.append(" where (" + escapeChar + origBatchIdColName + escapeChar + " <= ").append(sqoopParams.get("maxBatchId")).append(")");
                return where.toString();
            }else if (syncType.equalsIgnoreCase("cdc-batch-id") &&
                    sqoopParams.get("maxBatchId") != null) {
                String batchIdColName = (String) ((DBObject) tableObjectFromMongo.get("ingestion_configuration")).get("batch_id_cdc_column");
                String origBatchIdColName = QueryUtils.getOriginalColumnName(tableObjectFromMongo, batchIdColName);

                where.append(" where (" + escapeChar + origBatchIdColName + escapeChar + " <= ").append(sqoopParams.get("maxBatchId")).append(")");
                return where.toString();
            }
            else {
                return "";
            }
        }

        where.append(" where ");
        // A derived chunk is compared on the formatted parent value, TO_VARCHAR("col", 'fmt'), so
        // the comparison runs on text, not on the raw column.
        if(chunk.getDeriveFunction() != null && !chunk.getDeriveFunction().isEmpty()) {
            where.append(" TO_VARCHAR(").append("\"").append(chunk.getChunkColumn()).append("\", '").append(chunk.getFormat()).append("') ");
        } else {
            where.append("\"").append(chunk.getChunkColumn()).append("\" ");
        }

        // A null chunk value must use IS NULL, since = NULL never matches. Other values are quoted
        // with single quotes doubled, so O'Brien becomes = 'O''Brien'.
        if(chunk.getChunkValue() == null)
            where.append("IS NULL ");
        else
            where.append(" = " ).append("'").append(String.valueOf(chunk.getChunkValue()).replace("'", "''")).append("' ");

        // The CDC limits are joined with "and" because the chunk predicate already opened the
        // where clause.
        if (syncType.equalsIgnoreCase("cdc-timestamp-column")){
            where.append(" and ZIW_SOURCE_START_TIMESTAMP <= cast(" + "'").append(loadTime).append("' as datetime)");
        }else if (syncType.equalsIgnoreCase("cdc-batch-id") && sqoopParams.get("maxBatchId") != null){
            String batchIdColName = (String)((DBObject)tableObjectFromMongo.get("ingestion_configuration")).get("batch_id_cdc_column");
            String origBatchIdColName = QueryUtils.getOriginalColumnName(tableObjectFromMongo, batchIdColName);

            where.append(" and (" + escapeChar + origBatchIdColName + escapeChar + " <= ").append(sqoopParams.get("maxBatchId")).append(")");
        }
        return where.toString();
    }

    /**
     * Prepares the output location, then runs one import or, for CDC, the inserts and updates. If
     * the table's base path is missing it is created; otherwise an existing targetDir is deleted
     * recursively so the import starts empty. A non-CDC run, or a CDC run whose sync type matches
     * none of the three CDC branches, makes a single runSqoop call with the query from params. The
     * returned int is the import status.
     */
    @Override
    public int importTable(String aTableName, String schema, String sourceId, DBObject tableObjectFromJob, Map<String, String> params,
                           boolean isAppend, String targetDir, String cdcUpdatesDIR,
                           boolean isSchemaChanged,boolean isEncodePartition,String loadTime) throws IOException  {

        String tableId = tableObjectFromJob.get("_id").toString();
        String baseTableDir = IWPathUtil.getSourceTableBasePath(new ObjectId(tableId));
        boolean insertEnabled = false;
        boolean updateEnabled = false;

        FileSystem fs = IngestionFileSystemUtil.getFileSystem(baseTableDir);
        Path targetPath = new Path(targetDir);
        Path baseTablePath = new Path(baseTableDir);

        if(fs != null) {
            if (!fs.exists(baseTablePath)) {
                fs.mkdirs(baseTablePath);
            } else if (fs.exists(targetPath)) {
                fs.delete(targetPath, true);
            }
        }

        String query = params.get("query");
        ObjectId tableIdObject= new ObjectId(tableId);
        DBObject tableObj = store.getObjectById("tables", tableIdObject);
        DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
        String syncType = (String)confObj.get("sync_type");
        String mapColumns = params.get("mapcolumns");
        // runSqoop merges further mappings into this value, so an absent "mapcolumns" becomes ""
        // rather than null.
        if(mapColumns == null)
            mapColumns="";

        if(isCDC) {
            String queryBasedInsertQuery = null;
            String queryBasedUpdateQuery = null;

            String insertCDCQuery =null;
            String updateCDCQuery = null;
            int cdcStatus = 1;

            // Completes the open select list from getQuery with the stored cdcInsertWhereClause.
            // The three parentheses opened outside the clause, by the outer select, getQuery's
            // subselect and "from ( ", match the three closing ones before ziw_cdc_temp1,
            // ziw_cdc_temp2 and IW_SAPHANA_TABLE.
            if(syncType.equalsIgnoreCase("cdc-timestamp-column") || syncType.equalsIgnoreCase("cdc-batch-id")) {

                query = "select * from ( " + query + "from ( ";
                String singleQuery = params.get("cdcInsertWhereClause");
                query += singleQuery + ")ziw_cdc_temp1)ziw_cdc_temp2 )"+"IW_SAPHANA_TABLE";
                query = CrawlUtils.getWhereClauseAddedQueryForSqoop(query, params);
                LOGGER.debug("CDCQuery: "+query);

                return runSqoop(tableId, params, targetDir, query,mapColumns, isEncodePartition);

            }else if (syncType.equalsIgnoreCase("cdc-query")) {
                // Both flags default to false when their keys are absent.
                if (confObj.containsField("query_insert_enabled")) {
                    insertEnabled = (Boolean) confObj.get("query_insert_enabled");
                }
                if (confObj.containsField("query_update_enabled")) {
                    updateEnabled = (Boolean) confObj.get("query_update_enabled");
                }
                if (insertEnabled) {
                    query = "select * from (";
                    queryBasedInsertQuery = params.get("cdcInsertWhereClause");
                    // After a schema change the stored where clause is replaced by a query rebuilt
                    // from the current table document in insert mode; updates do the same in
                    // update mode below.
                    if (isSchemaChanged) {
                        queryBasedInsertQuery = QueryUtils.getSAPHanaIncrementalCDCQuery(tableObj, tableObj, schema,
                                "insert",loadTime);
                    }

                    insertCDCQuery = query + queryBasedInsertQuery + ") "+"IW_SAPHANA_TABLE";
                    insertCDCQuery = CrawlUtils.getWhereClauseAddedQueryForSqoop(insertCDCQuery, params);
                    LOGGER.debug("CDCQuery: " + insertCDCQuery);
                }
                if (updateEnabled) {
                    query = "select * from (";
                    queryBasedUpdateQuery = params.get("cdcUpdateWhereClause");
                    if (isSchemaChanged) {
                        queryBasedUpdateQuery = QueryUtils.getSAPHanaIncrementalCDCQuery(tableObj, tableObj, schema,
                                "update",loadTime);
                    }

                    updateCDCQuery = query + queryBasedUpdateQuery + ")"+" as IW_SAPHANA_TABLE";
                    updateCDCQuery = CrawlUtils.getWhereClauseAddedQueryForSqoop(updateCDCQuery, params);
                    LOGGER.debug("CDCQuery: " + updateCDCQuery);
                }

                // With both kinds enabled, the two imports run as parallel tasks: inserts go to
                // targetDir and updates go to cdcUpdatesDIR. Each task gets its own copy of params
                // with suffixed mrJobName and className, so the jobs and generated classes do not
                // collide. The value returned by TaskListExecutor.executor becomes the status.
                if (insertEnabled && updateEnabled) {

                    // The copies keep the two tasks from sharing one mutable map and leave the
                    // caller's params unchanged.
                    HashMap<String, String> cloneMap = new HashMap<String, String>(params);
                    HashMap<String, String> paramsMap = new HashMap<String, String>(params);

                    String jobName = paramsMap.get("mrJobName");
                    paramsMap.put("mrJobName", jobName + ":Inserts");
                    cloneMap.put("mrJobName", jobName + ":Updates");
                    String className = paramsMap.get("className");
                    paramsMap.put("className", className + "_inserts");
                    cloneMap.put("className", className + "_updates");
                    // insertCDCQuery and the other locals are reassigned above and so are not
                    // effectively final; these final copies let the anonymous Callables capture
                    // them.
                    final String tabId = tableId; final String insertQuery = insertCDCQuery; final String updateQuery = updateCDCQuery; final  String tarDir = targetDir; final String updatesDir = cdcUpdatesDIR; final String mapCols = mapColumns;

                    List<FutureTask<Integer>> taskList = new ArrayList<>();
                    FutureTask<Integer> futureTask_1 = new FutureTask<>(new Callable<Integer>() {
                        @Override
                        public Integer call() throws IOException {
                            return runSqoop(tabId, paramsMap, tarDir, insertQuery,mapCols, isEncodePartition);
                        }
                    });
                    taskList.add(futureTask_1);
                    FutureTask<Integer> futureTask_2 = new FutureTask<>(new Callable<Integer>() {
                        @Override
                        public Integer call() throws IOException {
                            return runSqoop(tabId, cloneMap,updatesDir, updateQuery,mapCols, isEncodePartition);
                        }
                    });
                    taskList.add(futureTask_2);
                    TaskListExecutor te = new TaskListExecutor();
                    cdcStatus = te.executor(taskList, 2);
                } else if (insertEnabled) {
                    cdcStatus = runSqoop(tableId, params, targetDir, insertCDCQuery,mapColumns, isEncodePartition);
                } else if (updateEnabled) {
                    cdcStatus = runSqoop(tableId, params, targetDir, updateCDCQuery,mapColumns, isEncodePartition);
                }
                // If neither kind is enabled, no import runs and the initial value 1 is returned.
                return cdcStatus;
            }
        }

        return runSqoop(tableId, params, targetDir, query,mapColumns, isEncodePartition);

    }

    /**
     * Turns the connection fields, the query and params into import options and returns the status
     * from IWDataTransfer.runImport. mapColumns is merged with the stored unsupported-type
     * mappings first, then filtered against the query text and added only if something remains.
     * Options under iw_noReducers, iw_secPartitions, iw_naturalKey, iw_jobId, mrJobName and
     * className are always passed; the natural key, partition and regex options only when their
     * keys exist.
     */
    public int runSqoop(String tableId, Map<String, String> params, String targetDir,
                        String query,String mapColumns, boolean isEncodePartition){

        mapColumns = handleUnsupportedType(mapColumns,tableId);

        List<String> arguments = new ArrayList<String>();
        arguments.add("--connect");
        arguments.add(jdbc_str);
        arguments.add("--driver");
        arguments.add(driver);
        arguments.add("--username");
        arguments.add(id);
        arguments.add("--password");
        arguments.add(pw);
        arguments.add("--query");
        arguments.add(query);
        arguments.add("--fetch-size");
        // fetch_size is read per table and defaults to 1000 rows.
        int fetchSize = IngestionConfig.getIntFromTable(IngestionGlobalParams.getJobObject(), tableId,
                "fetch_size", 1000);
        arguments.add(fetchSize + "");
        arguments.add("--target-dir");
        arguments.add(targetDir);
        // Sqoop-side directory options are added through SqoopUtil before the remaining options.
        SqoopUtil.setSqoopDirectoryArguments(arguments);

        arguments.add("--compress");
        arguments.add("--compression-codec");
        arguments.add("org.apache.hadoop.io.compress.SnappyCodec");
        // Split-by options come from params through IWUtil.setSplitBy.
        IWUtil.setSplitBy(params, arguments);

        arguments.add("--iw-import");

        if (params.containsKey("iw_naturalKeyColNames")) {
            arguments.add("--iw-natural-key-cols");
            arguments.add(params.get("iw_naturalKeyColNames"));
        }

        if (params.containsKey("iw_partition")){
            arguments.add("--iw-primary-partition-key");
            arguments.add(params.get("iw_partition"));
        }

        if (params.containsKey("regex_derived_columns")){
            arguments.add("--iw-regex-derived-columns");
            arguments.add(params.get("regex_derived_columns"));
        }

        arguments.add("--iw-reducers");
        arguments.add(params.get("iw_noReducers"));
        arguments.add("--iw-secondary-partitions");
        arguments.add(params.get("iw_secPartitions"));
        arguments.add("--iw-natural-key-name");
        arguments.add(params.get("iw_naturalKey"));
        arguments.add("--iw-jobId");
        arguments.add(params.get("iw_jobId"));

        // StringUtils.isEmpty also covers the null that handleUnsupportedType returns when it gets
        // null and finds no qualifying column.
        if (!StringUtils.isEmpty(mapColumns)){
            LOGGER.info("mapcolumns before : " + mapColumns);
            // The list is filtered against the final query text, with the double quote as the
            // identifier delimiter.
            mapColumns = IWUtil.clearNonUsedMappedColumns(query, mapColumns, "\"");
            LOGGER.info("mapcolumns after : " + mapColumns);
            if (!StringUtils.isEmpty(mapColumns.trim())){
                arguments.add("--map-column-java");
                arguments.add(mapColumns);
            }
        }

        // CDC imports take both processor class names from params keys spelled like the option
        // names.
        if(isCDC == true) {
            arguments.add("--iw-record-processor");
            arguments.add(params.get("--iw-record-processor"));
            arguments.add("--iw-path-processor");
            arguments.add(params.get("--iw-path-processor"));
        }
        //For MapReduce Job Name
        arguments.add("--mapreduce-job-name");
        arguments.add(params.get("mrJobName"));
        arguments.add("--class-name");
        arguments.add(params.get("className"));
        arguments.add("--iw-tableId");
        arguments.add(tableId);
        arguments.add("--iw-encode-primary-partition");
        arguments.add(String.valueOf(isEncodePartition));

        // STORE_DSPLIT_DATA is a per-table flag defaulting to false; the option is added without a
        // value.
        boolean storeDSplitData = IngestionConfig.getBooleanFromTable(
                IngestionGlobalParams.getJobObject(), tableId, "STORE_DSPLIT_DATA", false);
        if(storeDSplitData) {
            arguments.add("--iw-store-dsplit-data");
        }

        String[] options = new String[arguments.size()];
        arguments.toArray(options);
        return IWDataTransfer.runImport(jobId, options, conf);
    }

    /**
     * Returns the same path processor class whatever syncType and isTPTorBCP are.
     */
    @Override
    public String getPathProcessor(String syncType, boolean isTPTorBCP) {

        return "milerix.tools.mrcommons.CDCCatOnePathProcessor";
    }

    /**
     * Maps the sync type, compared case-sensitively, to a record processor class.
     * cdc-timestamp-column picks the Hive struct variant only when isTPTorBCP is set. cdc-query
     * and cdc-batch-id both use the full-load processor, and null, empty or any other value
     * returns null.
     */
    @Override
    public String getRecordProcessor(String syncType, boolean isTPTorBCP) {
        if(syncType != null && !syncType.equals("")) {
            if (syncType.equals("cdc-timestamp-column")) {
                if (isTPTorBCP)
                    return "milerix.tools.cdc.HiveStructCDCRecordProcessor";
                else
                    return "milerix.tools.cdc.CDCRecordProcessor";
            }else if (syncType.equals("cdc-query")) {

                return "milerix.tools.mrcommons.IWFullLoadRecordProcessor";
            }else if (syncType.equals("cdc-batch-id")) {
                return "milerix.tools.mrcommons.IWFullLoadRecordProcessor";
            }
        }
        return null;
    }

    /**
     * Builds a query for a schema-change patch that selects ZIW_ROW_ID and a subset of the stored
     * columns. It keeps natural-key columns and partition-key columns that are neither
     * partition-derived nor audit columns. It also keeps the split-by key column when it is not a
     * partition component, the parents of regex-derived columns, and every column in newColumns.
     * Each column is added once by the checks in the loop, and the result is wrapped as a
     * subselect aliased with the table name.
     */
    @Override
    public String getSchemaDeltaQuery(DBObject tableObjectFromJob, Map<String, String> sqoopParams, String dbSchema,
                                      Chunk chunk, HashMap<String, DBObject> newColumns) {
        StringBuilder query = new StringBuilder("select * from(select  'null' as ZIW_ROW_ID");
        DBObject origtableObjFromMongo = store.getObjectById("tables", (ObjectId) tableObjectFromJob.get("_id"));
        String tableName = DBUtils.getTableName(origtableObjFromMongo, dbSchema);

        List<String> naturalKeyComponents = IWUtil.naturalKeyFromTable(tableObjectFromJob);
        List<String> partitionKeyComponents = IWUtil.partitionKey(tableObjectFromJob);
        // Split-by key
        String splitKey = QueryUtils.getSplitByKey(tableObjectFromJob);
        BasicDBList columnList  = (BasicDBList) origtableObjFromMongo.get("source_columns");

        String regexJsonString = null;
        if(sqoopParams.containsKey("regex_derived_columns")) {
            regexJsonString = sqoopParams.get("regex_derived_columns");
        }
        JSONParser parser = new JSONParser();
        JSONArray regexDerivedColumns = new JSONArray();
        try {
            // regex_derived_columns must hold a JSON array; invalid JSON is rethrown as
            // IllegalArgumentException carrying the text.
            if(regexJsonString != null && !regexJsonString.isEmpty()) {
                regexDerivedColumns = (JSONArray) parser.parse(regexJsonString);
            }
        } catch (ParseException pe) {
            throw new IllegalArgumentException("cannot parse : " + regexJsonString, pe);
        }

        DBObject tableObjectFromMongo = store.getObjectById("tables", (ObjectId) tableObjectFromJob.get("_id"));

        CrawlUtils.addDerivedSplitColumnIfNeeded(tableObjectFromJob, tableObjectFromMongo,
                columnList, jobId);

        Iterator<Object> column =columnList.iterator();
        while (column.hasNext()) {
            BasicDBObject col = (BasicDBObject) column.next();

            if (QueryUtils.shouldColumnBeAddedToQuery(col)) {
                String originalName = (String) col.get("origName");
                String modifiedName = (String) col.get("name");
                boolean columnAdded = false;

                // Natural-key components may be given by either the modified or the original
                // column name.
                if (!naturalKeyComponents.isEmpty() && (naturalKeyComponents.contains(modifiedName) 
                        || naturalKeyComponents.contains(originalName))) {
                    query.append(",\"").append(originalName).append("\" as \"").append(modifiedName).append("\" ");
                    columnAdded = true;
                }

                //Partition Key

                if (!CollectionUtils.isEmpty(partitionKeyComponents) && !columnAdded
                        && (partitionKeyComponents.contains(modifiedName) || partitionKeyComponents.contains(originalName))
                        && !col.containsField("partition_key_derive_column") && !col.containsField("isAuditColumn")) {
                    query.append(",\"").append(originalName).append("\" as \"").append(modifiedName).append("\" ");
                    columnAdded = true;
                }
                int lengthBeforeSplit = query.length();
                // Without a partition key the split-by column is considered for every column. With
                // one, it is considered only when the split key is not a partition component,
                // compared case-insensitively, since otherwise the partition step would already
                // include it.
                if (CollectionUtils.isEmpty(partitionKeyComponents) &&  !columnAdded) {

                    query = new StringBuilder(addSplitByKeyToSchemaDeltaQuery(query.toString(), splitKey, col, originalName, modifiedName));

                } else if (!StringUtils.isEmpty(splitKey) && !CollectionUtils.isEmpty(partitionKeyComponents)
                        && !IWUtil.containsIgnoreCase(partitionKeyComponents, splitKey) && !columnAdded) {
                    query = new StringBuilder(addSplitByKeyToSchemaDeltaQuery(query.toString(), splitKey, col, originalName, modifiedName));
                }
                // A longer query means the split helper added this column, which keeps the regex
                // step below from adding it a second time.
                columnAdded = columnAdded || query.length() > lengthBeforeSplit;
                //Add parent columns of regex-derived columns
                for (int i = 0; i < regexDerivedColumns.size(); i++) {
                    JSONObject jsonObject = (JSONObject) regexDerivedColumns.get(i);
                    String parent_col_name = jsonObject.get("parent_col").toString();

                    // Regex parents are matched on the modified name only; the break stops a
                    // column listed as parent of several regex columns from being added more than
                    // once.
                    if (parent_col_name.equals(col.get("name")) && !columnAdded) {
                        query.append(",\"").append(originalName).append("\" as \"").append(modifiedName).append("\" ");
                        break;
                    }
                }
            }
        }

        // Every new source column is appended as "orig" as "name", with no filtering by key or
        // split role.
        for (String colName : newColumns.keySet()) {
            DBObject newColumnFromSource = newColumns.get(colName);
            String originalName = (String) newColumnFromSource.get("origName");
            String modifiedName = (String) newColumnFromSource.get("name");
            String coltype = (String) newColumnFromSource.get("type");

            query.append(",\"").append(originalName).append("\" as \"").append(modifiedName).append("\" ");

        }
        query.append(" from \"").append(dbSchema).append("\".\"").append(tableName).append("\") ")
                .append("\"").append(tableName).append("\"");
        LOGGER.info("SAPHana Schema change query : " + query);
        return query.toString();
    }

    /**
     * Appends the column only when the split key equals its modified or original name, compared
     * case-insensitively. A derived split column becomes an integer cast of the formatted parent,
     * and any other column is copied as is. A derived split on an audit column throws IWException.
     */
    private String addSplitByKeyToSchemaDeltaQuery(String query, String splitKey, BasicDBObject col,
                                                   String originalName, String modifiedName) {
        if (!StringUtils.isEmpty(splitKey)) {
            if (splitKey.equalsIgnoreCase(modifiedName) || splitKey.equalsIgnoreCase(originalName)) {
                Boolean splitBy_key_derive_column = false;
                Boolean isAuditColumnSplit = false;
                String splitByformat = null;
                if (col.containsField("split_by_key_derive_column")) {
                    splitBy_key_derive_column = (Boolean) col.get("split_by_key_derive_column");
                    if (col.containsField("isAuditColumn")) {
                        isAuditColumnSplit = (Boolean) col.get("isAuditColumn");
                    }
                    splitByformat = (String) col.get("date_format");
                }
                if ((null != splitByformat) && (splitBy_key_derive_column)) {
                    if (isAuditColumnSplit) {
                        throw new IWException("Derive from audit column is not supported");
                    }
                    String parent_column;
                    parent_column = (String) col.get("parent_col");
                    query += ",CAST(TO_VARCHAR(" + "\"" + parent_column + "\"" + ", '" + splitByformat + "'" + ")" + " as INT) as \"" + modifiedName.toUpperCase() + "\"";
                } else {
                    query += ",\"" + originalName + "\" as \"" + modifiedName + "\" ";
                }
            }
        }
        return query;
    }

    /**
     * Appends the stored chunk where clause followed by Sqoop's $CONDITIONS placeholder, which
     * Sqoop replaces with each mapper's split range. A clause of where "C" = 'x' yields where "C"
     * = 'x' and $CONDITIONS; a missing or empty clause yields where $CONDITIONS.
     */
    public String getWhereClauseAddedQueryForSqoop(String query, Map<String, String> params) {
        String conditionString = "";
        String whereClause = params.get("chunkWhereClause");
        LOGGER.info("WhereClause : " + whereClause);

        if(whereClause != null && !whereClause.isEmpty()) {
            whereClause += " and ";
        } else {
            whereClause = " where ";
        }
        conditionString = whereClause + " $CONDITIONS";
        query += conditionString;

        return query;
    }

    /**
     * Runs a schema-patch import of the query held in params, after adding the where text and
     * $CONDITIONS with this class's helper. Output goes to the directory that
     * IWUtil.getSchemaPatchTargetDir gives for the table and the isTPTorBCP setting. Unlike
     * importTable, no directories are created or deleted here, and a null "mapcolumns" is passed
     * through for runSqoop to handle.
     */
    @Override
    public int importTableSchemaPatch(String aTableName, String schema, String sourceId, DBObject tableObjectFromJob,
                                      Map<String, String> params, HashMap<String, DBObject> newColumns, boolean isEncodePartition) throws IOException {

        String tableId = tableObjectFromJob.get("_id").toString();
        String query = params.get("query");
        String fullQuery = getWhereClauseAddedQueryForSqoop(query, params);

        ObjectId tableIdObject= new ObjectId(tableId);
        String  targetDir = IWUtil.getSchemaPatchTargetDir(tableIdObject,isTPTorBCP);

        String mapColumns = params.get("mapcolumns");
        return runSqoop(tableId, params, targetDir, fullQuery,mapColumns, isEncodePartition);
    }

    @Override
    public Integer getSQLTypeForSplit() {
        // Matches getDataTypeForSplit and the INT cast used for derived split columns.
        return java.sql.Types.INTEGER;
    }

    @Override
    public String getDataTypeForSplit() {
        return "INTEGER";
    }

    /**
     * Returns the IWConstants format for each of eight derive function names and null for any
     * other name; a null argument throws NullPointerException from equals.
     */
    @Override
    public String getSplitFormat(String derive_function) {
        if (derive_function.equals("day-num-in-month")) {
            return IWConstants.SPLIT_DAY_NUM_IN_MONTH_FORMAT;
        } else if (derive_function.equals("month")) {
            return IWConstants.SPLIT_MONTH_FORMAT;
        } else if (derive_function.equals("month-num-overall")) {
            return IWConstants.SPLIT_MONTH_NUM_OVERALL_FORMAT;
        } else if (derive_function.equals("quarter")) {
            return IWConstants.SPLIT_QUARTER_FORMAT;
        } else if (derive_function.equals("quarter-year")) {
            return IWConstants.SPLIT_QUARTER_YEAR_FORMAT;
        } else if (derive_function.equals("year")) {
            return IWConstants.SPLIT_YEAR_FORMAT;
        } else if (derive_function.equals("year-month")) {
            return IWConstants.SPLIT_YEAR_MONTH_FORMAT;
        } else if (derive_function.equals("month-day")) {
            return IWConstants.SPLIT_MONTH_DAY_FORMAT;
        }
        return null;
    }

    /**
     * Also passed to RDBMSMappings in handleUnsupportedType and to
     * CrawlUtils.fetchNullTimestampedRecords in getChunkWhereClause.
     */
    @Override
    public String getDBType() {
        return "SAP Hana";
    }
}
