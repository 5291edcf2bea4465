/*
 * Builds and runs Sqoop imports that copy PostgreSQL tables into the ingestion file system.
 * getQuery assembles a free-form SELECT from the table's metadata document. The SELECT carries
 * audit columns, renamed, masked or derived columns, a chunk or CDC filter and the Sqoop
 * $CONDITIONS token. importTable prepares the target directories, wraps the query in its CDC form
 * and runs one or two jobs through runSqoop, which turns the settings into Sqoop command-line
 * arguments. The connection fields, the Hadoop conf and the isCDC flag are set once in the
 * constructor and shared by all calls. getQuery also stores the chunk filter in the params map
 * that the where-clause helpers read back.
 */
package milerix.discovery.dbcrawler.rdbms.databases.postgresql;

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
import java.sql.Types;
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

public class PostgreSQLImport extends DBImport {
    private static final Logger LOGGER = LoggerFactory.getLogger(PostgreSQLImport.class.getName());
    /**
     * Passed to RDBMSMappings when resolving unsupported column types, and returned by getDBType.
     */
    private String dbType = "POSTGRESQL";
    /**
     * Fetched once per instance and handed to every import run.
     */
    private Configuration conf;

    /**
     * Copies the connection and job settings into the inherited fields; the URL is stored both as
     * url and as the JDBC string later given to Sqoop.
     */
    public PostgreSQLImport(String url, String dbUser, String dbPassword, String driver, String jobId, boolean isCDC, boolean isTPTorBCP) {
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
     * Appends the audit column list to a query that currently ends right after "select", so the
     * first item needs no leading comma. Every column added later starts with a comma, so the
     * audit columns must be added first. The start values arrive as ready SQL expressions; the
     * target start values are literals cast from varchar. The end values come from IWConstants,
     * and ZIW_ROW_ID is the literal text 'null'.
     */
    private String getAuditColumnQualifiedConstruct(String startDateString, String startTimestampString, String query, String dateString, String timeStampString) {
        return query +
                " 'null'::varchar as " +
                "ZIW_ROW_ID" +
                "," +
                startDateString +
                " as " +
                "ZIW_SOURCE_START_DATE" +
                "," +
                startTimestampString +
                " as " +
                "ZIW_SOURCE_START_TIMESTAMP" +
                ", cast('" +
                timeStampString +

                "'::varchar as timestamp) as " +
                "ZIW_TARGET_START_TIMESTAMP" +

                ", cast('" +
                dateString +

                "'::varchar as date)  as " +
                "ZIW_TARGET_START_DATE" +

                ",cast('" +
                milerix.tools.config.IWConstants.END_DATE_STRING +

                "'::varchar as date) as " +
                "ZIW_SOURCE_END_DATE" +

                ",cast('" +
                milerix.tools.config.IWConstants.END_TIMESTAMP_STRING +

                "'::varchar as timestamp) as " +
                "ZIW_SOURCE_END_TIMESTAMP" +

                ",cast('" +
                milerix.tools.config.IWConstants.END_DATE_STRING +

                "'::varchar as date) as " +
                "ZIW_TARGET_END_DATE" +

                ",cast('" +
                milerix.tools.config.IWConstants.END_TIMESTAMP_STRING +

                "'::varchar as timestamp) as " +
                "ZIW_TARGET_END_TIMESTAMP" +


                ",'true'::varchar as " +
                "ZIW_ACTIVE" +

                ",'false'::varchar as " +
                "ZIW_IS_DELETED" +

                ",'I'::varchar as " +
                "ZIW_STATUS_FLAG";
    }

    /**
     * Reloads the table document by its _id, sets temp_cdc_watermark to this run's timestamp and
     * writes the document back, matched on the same _id.
     */
    private void addLastIngestedWatermark(DBObject tableObjectFromJob, String timeStampString) {
        store metadatastore = new store("");
        DBObject searchObj = new BasicDBObject();
        searchObj.put("_id", tableObjectFromJob.get("_id"));

        // Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss form, which is the format getQuery
        // produces; any other text throws IllegalArgumentException.
        Date targetEndDate = Timestamp.valueOf(timeStampString);
        DBObject modifiedtableObj = store.getObjectById("tables", (ObjectId)tableObjectFromJob.get("_id"));
        modifiedtableObj.put("temp_cdc_watermark", targetEndDate);
        metadatastore.update("tables", modifiedtableObj, searchObj);
    }

    /**
     * For runs that are not CDC and have a sync type other than the three CDC types (for example a
     * full load), the source start values become the database's current_timestamp. With isCDC set
     * or an empty sync type, the caller's expressions are passed through unchanged.
     */
    private String getAppropriateAuditColumnConstruct(String syncType, String query, String startDateString, String startTimestampString, String dateString, String timeStampString) {
        if (!isCDC && !StringUtils.isEmpty(syncType) && !syncType.equalsIgnoreCase("cdc-timestamp-column") && !syncType.equalsIgnoreCase("cdc-batch-id") && !syncType.equalsIgnoreCase("cdc-query")) {
            startDateString = " cast(current_timestamp as date) ";
            startTimestampString = " cast(current_timestamp as timestamp) ";
        }
        query = getAuditColumnQualifiedConstruct(startDateString, startTimestampString, query, dateString, timeStampString);
        LOGGER.info("PostgreSQL Query With Audit Columns : " + query);
        return query;
    }

    /**
     * Joins the source table A with the external audit table B, keeping only audit rows whose
     * timestamp is at or before loadTime. B's timestamp is exposed as ZIW_REC_ADD_TS. Every
     * identifier is double-quoted, so PostgreSQL matches it case-sensitively, and loadTime is
     * inserted as a literal.
     */
    private String getInnerQuery(String dbSchema, String loadTime, String tableName, DBObject origTabObj, DBObject confObj) {

        String auditTableSchema = (String) confObj.get("external_audit_schema");
        String auditTable = (String) confObj.get("external_audit_table");
        String joinColumn = (String) confObj.get("external_audit_join_column");
        String auditTsColumn = (String) confObj.get("external_audit_timestamp_column");

        String insertJoinColumn = (String) confObj.get("query_insert_column");
        String updateJoinColumn = (String) confObj.get("query_update_column");

        // The configured insert and update columns are stored under their target names, so they
        // are mapped back to the source names before being used in the join.
        insertJoinColumn = QueryUtils.getOriginalColumnName(origTabObj, insertJoinColumn);
        updateJoinColumn = QueryUtils.getOriginalColumnName(origTabObj, updateJoinColumn);

        boolean queryInsertEnabled = false;
        boolean queryUpdateEnabled = false;

        // Missing flags count as false; when present, the stored values must be Booleans for the
        // cast to succeed.
        if (confObj.containsField("query_insert_enabled")) {
            queryInsertEnabled = (Boolean) confObj.get("query_insert_enabled");
        }
        if (confObj.containsField("query_update_enabled")) {
            queryUpdateEnabled = (Boolean) confObj.get("query_update_enabled");
        }

        // With only updates enabled the join uses the update column. For example, with insert off,
        // update on and an update column of upd_id, the condition becomes A."upd_id" = B."<join
        // column>".
        if (!queryInsertEnabled && queryUpdateEnabled) {
            insertJoinColumn = updateJoinColumn;
        }

        return "select A.*,B." + "\"" + auditTsColumn + "\"" + " AS ZIW_REC_ADD_TS from " +
                "\"" + dbSchema + "\"" + "." + "\"" + tableName + "\"" +
                " A JOIN " +
                "(select " + "\"" + joinColumn + "\"" + "," +
                "\"" + auditTsColumn + "\"" + " from " +
                "\"" + auditTableSchema + "\"" + "." + "\"" + auditTable + "\"" +
                " where " +
                "\"" + auditTsColumn + "\"" +
                " <= CAST('" + loadTime + "' AS timestamp )) B ON A." + "\"" + insertJoinColumn + "\"" + " = B." + "\"" + joinColumn+"\"";
    }

    @Override
    public String getQuery(DBObject tableObjectFromJob, Map<String, String> sqoopParams, String dbSchema, Chunk chunk, String loadTime) {
        String query;
        BasicDBList columnList;
        DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
        String syncType = (String) confObj.get("sync_type");
        DBObject maskedColumns = (DBObject) confObj.get("maskedColumns");
        query = "select * from (";
        query = query + " select";
        String escapeChar = "\"";
        String tableId = tableObjectFromJob.get("_id").toString();
        // A per-table extract_row_limit of 0 (the default) means no limit. A positive value such
        // as 500 yields " limit 500" inside the subquery.
        int sqoopLimit = IngestionConfig.getIntFromTable(IngestionGlobalParams.getJobObject(), tableId, "extract_row_limit", 0);
        String limitClause = "";
        if (sqoopLimit > 0)
            limitClause = " limit " + sqoopLimit;
        String mapColumns = "";
        String currTime = IWUtil.getLocalTimeStamp();

        try {

            String startDateString = null;
            String startTimestampString = null;
            SimpleDateFormat iwDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat iwDateFormat = new SimpleDateFormat("yyyy-MM-dd");

            // Parsing with the date-only pattern drops the time part, so formatting with the
            // date-time pattern gives the run date at 00:00:00. The next line keeps the full time,
            // truncated to seconds.
            String dateString = iwDateTimeFormat.format(iwDateFormat.parse(currTime));
            String timeStampString = iwDateTimeFormat.format(iwDateTimeFormat.parse(currTime));

            // Any ParseException from currTime, and any other failure below, is rethrown as an
            // IWException by the catch block.
            String tableName = DBUtils.getTableName(tableObjectFromJob, dbSchema);

            DBObject origtableObjFromMongo;
            // Uses the same timeStampString as ZIW_TARGET_START_TIMESTAMP, so the stored watermark
            // matches the audit value written into the rows. It runs before the table is reloaded,
            // so the reloaded document already contains it.
            addLastIngestedWatermark(tableObjectFromJob, timeStampString);
            origtableObjFromMongo = store.getObjectById("tables", (ObjectId) tableObjectFromJob.get("_id"));

            if (!StringUtils.isEmpty(syncType)) {
                if (syncType.equalsIgnoreCase("cdc-timestamp-column")) {
                    String ingestTimestamp = (String) confObj.get("timestamp_column_insert");
                    // Column names in the configuration are target names; they are mapped back to
                    // the source names before being quoted into SQL.
                    ingestTimestamp = QueryUtils.getOriginalColumnName(origtableObjFromMongo, ingestTimestamp);
                    String updateTimestamp = (String) confObj.get("timestamp_column_update");
                    updateTimestamp = QueryUtils.getOriginalColumnName(origtableObjFromMongo, updateTimestamp);
                    // When both timestamp columns are set, the insert column is preferred; the
                    // update column is used only when the insert column is empty.
                    if (ingestTimestamp != null && !ingestTimestamp.isEmpty() && (updateTimestamp != null && !updateTimestamp.isEmpty())) {
                        startDateString = " cast(" + "\"" + ingestTimestamp + "\" as date)";
                        startTimestampString = " cast(" + "\"" + ingestTimestamp + "\" as timestamp) ";

                    } else if (ingestTimestamp != null && !ingestTimestamp.isEmpty()) {
                        startDateString = " cast(" + "\"" + ingestTimestamp + "\" as date)";
                        startTimestampString = " cast(" + "\"" + ingestTimestamp + "\" as timestamp) ";
                    } else if (updateTimestamp != null && !updateTimestamp.isEmpty()) {
                        startDateString = " cast(" + "\"" + updateTimestamp + "\" as date)";
                        startTimestampString = " cast(" + "\"" + updateTimestamp + "\" as timestamp) ";
                    }
                } else if (syncType.equalsIgnoreCase("cdc-query")) {
                    String innerQuery = getInnerQuery(dbSchema, loadTime, tableName, origtableObjFromMongo, confObj);
                    // Query-based CDC replaces the whole prefix with a fully qualified select over
                    // the audit join and closes both derived tables itself. For that reason it
                    // skips the audit-column and from-clause steps below.
                    query = QueryUtils.getPostgreSQLFullyQualifiedQuery(origtableObjFromMongo, origtableObjFromMongo, "full-load", null) + " from (" + innerQuery + ") as ZIW_TEMP1) as ZIW_TEMP2";
                } else {
                    // Other sync types stamp every row with the run's date and timestamp as
                    // literals.
                    startDateString = "cast('" + dateString + "'::varchar as date) ";
                    startTimestampString = "cast('" + timeStampString + "'::varchar as timestamp) ";
                }
                if (!syncType.equals("cdc-query")) { //Append Audit columns for all except Query based CDC
                    query = getAppropriateAuditColumnConstruct(syncType, query, startDateString, startTimestampString, dateString, timeStampString);

                    // The table is read again here, and the split-column helper runs before the
                    // loop, so the loop iterates columnList as it stands after that call.
                    DBObject tableObjFromMongo = store.getObjectById("tables", (ObjectId) tableObjectFromJob.get("_id"));
                    columnList = (BasicDBList) tableObjFromMongo.get("source_columns");
                    CrawlUtils.addDerivedSplitColumnIfNeeded(tableObjectFromJob, tableObjFromMongo, columnList,jobId);
                    Iterator<Object> column = columnList.iterator();
                    while (column.hasNext()) {
                        BasicDBObject col = (BasicDBObject) column.next();
                        BasicDBObject maskedColumnObject = new BasicDBObject();
                        if(QueryUtils.shouldColumnBeAddedToQuery(col)) {
                            String originalName = (String) col.get("origName");
                            String modifiedName = (String) col.get("name");
                            String coltype = (String) col.get("type");
                            Integer sqlType = (Integer) col.get("sqlType");
                            boolean maskData = false;
                            String maskType = "";
                            // Masking rules are keyed by the column's target name, not by its
                            // source name; masking_type comes from the matching rule object.
                            if (maskedColumns != null && maskedColumns.get(modifiedName) != null) {
                                LOGGER.info("The column " + originalName + " is going to be masked");
                                maskedColumnObject = (BasicDBObject) maskedColumns.get(modifiedName);
                                maskData = true;

                                maskType = (String) maskedColumnObject.get("masking_type");
                            }
                            query = addColumnToQuery(query, col, originalName, modifiedName, sqlType, maskedColumnObject, maskData, maskType);

                        }
                    }

                }

                if (!isCDC && !StringUtils.isEmpty(syncType)) {
                    // The chunk filter is stored in sqoopParams so that the CrawlUtils helper
                    // below, and later readers of the same map, append it together with
                    // $CONDITIONS.
                    sqoopParams.put("chunkWhereClause", getChunkWhereClause(chunk, syncType, loadTime, origtableObjFromMongo, sqoopParams));
                    if (!syncType.equalsIgnoreCase("cdc-query")) { //Query based CDC already carries its own from clause
                        // Closes the opening "select * from (". For example, schema public, table
                        // orders and limit 500 give from "public"."orders" limit 500 ) "orders".
                        // The outer alias lets the where clause refer to the audit column aliases.
                        query = query + " from " + escapeChar + dbSchema + escapeChar + "." + escapeChar + tableName + escapeChar + limitClause + " ) " + escapeChar + tableName + escapeChar;
                        CrawlUtils.addMapColumns(sqoopParams, mapColumns);
                    }
                    query = CrawlUtils.getWhereClauseAddedQueryForSqoop(query, sqoopParams);
                }
                LOGGER.info("Query : " + query);
            }
        } catch (Exception e) {
            // Wraps every failure, including IWExceptions raised while adding columns, as
            // ERROR_GENERATING_QUERY.
            throw new IWException(e, IngestionException.ERROR_GENERATING_QUERY);
        }
        return query;
    }

    /**
     * Appends one select item, always starting with a comma, and handles three cases. A derived
     * split column becomes an INT computed from its parent column. A masked column with
     * masking_type fixed and a replace_pattern goes through DataMaskingUtils. Everything else is a
     * plain rename, such as ,"Order Id" as "order_id".
     */
    private String addColumnToQuery(String query, BasicDBObject col, String originalName,
                                    String modifiedName, Integer sqlType, BasicDBObject maskedColumnObject,
                                    boolean maskData, String maskType) {
        Boolean current_date_column = false;
        Boolean current_ts_column = false;
        Boolean splitBy_key_derive_column = false;
        Boolean isAuditColumnSplit = false;
        String format = null;
        String splitByformat = null;
        if (col.containsField("split_by_key_derive_column")) {
            splitBy_key_derive_column = (Boolean) col.get("split_by_key_derive_column");
            if (col.containsField("isAuditColumn")) {
                isAuditColumnSplit = (Boolean) col.get("isAuditColumn");
            }
            splitByformat = (String) col.get("date_format");
        }
        // A column is derived only when it has both a date_format and a true derive flag. A derive
        // flag without a format falls through to the plain or masked handling.
        if (splitByformat != null && splitBy_key_derive_column) {
            if (isAuditColumnSplit) {
                throw new IWException(IngestionException.AUDIT_COLUMN_SPLIT_DERIVE_NOT_SUPPORTED);
            } else {
                String parent_column = (String) col.get("parent_col");
                // For example, parent created_at with format 'YYYY' yields
                // ,CAST(to_char("created_at", 'YYYY') as INT) as "<name>", an integer that matches
                // getSQLTypeForSplit.
                query += ",CAST(to_char(" + "\"" + parent_column + "\"" + ", " + "'" + splitByformat + "'" + ") as INT) as " + "\"" + modifiedName + "\"";
            }
        } else {
            if (maskData) {

                String replaceRegexPattern = (String) maskedColumnObject.get("replace_pattern");
                // Without a replace pattern the column is still selected, unmasked, so the column
                // list keeps its shape.
                if (replaceRegexPattern == null) {
                    LOGGER.warn("The replace pattern needs to be specified. No masking will be performed.");
                    query += ",\"" + originalName + "\" as \"" + modifiedName + "\" ";
                } else {

                    if ("fixed".equalsIgnoreCase(maskType)) {
                        String replacePattern = (String) maskedColumnObject.get("replace_pattern");
                        LOGGER.info("Replacing the entire column with a fixed value i.e: " + replacePattern);
                        query += DataMaskingUtils.getPostgreSQLFixedMaskedColumnAddStatement(originalName, modifiedName, replacePattern);
                    } else {
                        LOGGER.warn("The masking type " + maskType + " is not supported. No masking will be performed.");
                        query += ",\"" + originalName + "\" as \"" + modifiedName + "\" ";
                    }
                }
            } else {
                query += ",\"" + originalName + "\"" + " as " + "\"" + modifiedName + "\" ";
            }
        }
        return query;
    }

    /**
     * Adds one name=javaType pair to mapColumns for each column that has a type and a javaType not
     * marked as generated. The pairs are comma-separated after any existing entries. For example,
     * an empty input plus a column geo mapped to String gives "geo=String", and a further column a
     * mapped to Integer gives "geo=String,a=Integer". Keys use the target column names.
     */
    private String handleUnsupportedType(String mapColumns, String tableId) {
        ObjectId tableIdObject = new ObjectId(tableId);
        DBObject tableObj = store.getObjectById("tables",
            tableIdObject);
        RDBMSMappings rdbmsMappings = new RDBMSMappings(dbType);
        BasicDBList columnList = (BasicDBList) tableObj.get("source_columns");
        Iterator<Object> column = columnList.iterator();
        while (column.hasNext()) {
            BasicDBObject col = (BasicDBObject) column.next();
            // Empty column entries are skipped rather than read.
            if (!col.isEmpty()) {
                String originalName = (String) col.get("origName");
                String modifiedName = (String) col.get("name");
                String coltype = (String) col.get("type");
                if (!StringUtils.isEmpty(coltype)) {
                    String javaType = col.getString("javaType");
                    if (!StringUtils.isEmpty(javaType) &&
                        !col.getBoolean("isJavaTypeGenerated")) {
                        LOGGER.info("Found unsupported type " + coltype + " trying to cast it to "
                            + javaType + " disclaimer value might be null for this column");
                        if (StringUtils.isEmpty(mapColumns)) {
                            mapColumns = modifiedName + "=" + javaType;
                        } else {
                            mapColumns = mapColumns + "," + modifiedName + "=" + javaType;
                        }
                    }
                }
            }
        }
        return mapColumns;
    }

    /**
     * Builds the row filter applied outside the subquery, so it can refer to aliases such as
     * ZIW_SOURCE_START_TIMESTAMP. Without a chunk, it returns only the CDC bound, or an empty
     * string when no bound applies. With a chunk, it matches the chunk value and then adds the CDC
     * bound with "and".
     */
    private String getChunkWhereClause(Chunk chunk, String syncType, String loadTime, DBObject tableObjectFromMongo, Map<String, String> sqoopParams) {
        StringBuilder where = new StringBuilder();
        String escapeChar = "\"";
        if (chunk == null) {
            if (syncType.equalsIgnoreCase("cdc-timestamp-column") && loadTime != null) {
                where.append(" where (ZIW_SOURCE_START_TIMESTAMP <= cast('").append(loadTime).append("'::varchar as timestamp)");
                // Receives the builder, which still has an open parenthesis, before the clause is
                // returned.
                CrawlUtils.fetchNullTimestampedRecords(tableObjectFromMongo, where, getDBType());
                return where.toString();
            } else if (syncType.equalsIgnoreCase("cdc-batch-id") && sqoopParams.get("maxBatchId") != null) {
                String batchIdColName = (String) ((DBObject) tableObjectFromMongo.get("ingestion_configuration")).get("batch_id_cdc_column");
                String origBatchIdColName = QueryUtils.getOriginalColumnName(tableObjectFromMongo, batchIdColName);
                where.append(" where (" + escapeChar + origBatchIdColName + escapeChar + " <= ").append(sqoopParams.get("maxBatchId")).append(")");
                return where.toString();
            } else if (syncType.equalsIgnoreCase("cdc-batch-id") && sqoopParams.get("maxBatchId") != null) {
                String batchIdColName = (String) ((DBObject) tableObjectFromMongo.get("ingestion_configuration")).get("batch_id_cdc_column");
                String origBatchIdColName = QueryUtils.getOriginalColumnName(tableObjectFromMongo, batchIdColName);
                where.append(" where (" + escapeChar + origBatchIdColName + escapeChar + " <= ").append(sqoopParams.get("maxBatchId")).append(")");
                return where.toString();
            } else {
                return "";
            }
        }
        where.append(" where ");
        // With a derive function, the chunk column is compared through to_char with the chunk's
        // format; otherwise the quoted column itself is compared.
        if (chunk.getDeriveFunction() != null && !chunk.getDeriveFunction().isEmpty()) {
            where.append(" to_char(").append("\"").append(chunk.getChunkColumn()).append("\"").append(", '").append(chunk.getFormat()).append("') ");
        } else {
            where.append(escapeChar).append(chunk.getChunkColumn()).append(escapeChar).append(" ");
        }
        // A null chunk value matches rows with IS NULL. Other values are compared as quoted text
        // with single quotes doubled, so O'Brien becomes = 'O''Brien'.
        if (chunk.getChunkValue() == null) {
            where.append("IS NULL ");
        } else {
            where.append(" = '").append(String.valueOf(chunk.getChunkValue()).replace("'", "''")).append("' ");
        }
        // Unlike the case without a chunk, loadTime is not checked for null here before it is
        // inserted.
        if (syncType.equalsIgnoreCase("cdc-timestamp-column")) {
            where.append(" and ZIW_SOURCE_START_TIMESTAMP <= cast('").append(loadTime).append("'::varchar as timestamp)");
        } else if (syncType.equalsIgnoreCase("cdc-batch-id") && sqoopParams.get("maxBatchId") != null) {
            String batchIdColName = (String) ((DBObject) tableObjectFromMongo.get("ingestion_configuration")).get("batch_id_cdc_column");
            String origBatchIdColName = QueryUtils.getOriginalColumnName(tableObjectFromMongo, batchIdColName);
            where.append(" and (" + escapeChar + origBatchIdColName + escapeChar + " <= ").append(sqoopParams.get("maxBatchId")).append(")");
        }
        return where.toString();
    }


    @Override
    public int importTable(String aTableName, String schema, String sourceId, DBObject tableObjectFromJob, Map<String, String> params, boolean isAppend, String targetDir, String cdcUpdatesDIR, boolean isSchemaChanged, boolean isEncodePartition, String loadTime) throws IOException {
        String query;
        String tableId = tableObjectFromJob.get("_id").toString();
        String baseTableDir = IWPathUtil.getSourceTableBasePath(new ObjectId(tableId));
        boolean insertEnabled = false;
        boolean updateEnabled = false;
        FileSystem fs = IngestionFileSystemUtil.getFileSystem(baseTableDir);
        Path targetPath = new Path(targetDir);
        Path baseTablePath = new Path(baseTableDir);
        if (fs != null) {
            if (!fs.exists(baseTablePath))
                fs.mkdirs(baseTablePath);
            else {
                if (fs.exists(targetPath))
                    fs.delete(targetPath, true);
            }
        }
        query = params.get("query");
        ObjectId tableIdObject = new ObjectId(tableId);
        DBObject tableObj = store.getObjectById("tables",
            tableIdObject);
        DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
        String syncType = (String) confObj.get("sync_type");

        String mapColumns = params.get("mapcolumns");
        if (mapColumns == null) {
            mapColumns = "";
        }
        if (isCDC) {
            String queryBasedInsertQuery = null;
            String queryBasedUpdateQuery = null;
            String insertCDCQuery = null;
            String updateCDCQuery = null;
            // Returned as is when neither query_insert_enabled nor query_update_enabled is true.
            int cdcStatus = 1;
            if (syncType.equalsIgnoreCase("cdc-timestamp-column") || syncType.equalsIgnoreCase("cdc-batch-id")) {
                // Produces select * from ( <query>from ( <cdcInsertWhereClause>
                // )ziw_cdc_temp1)ziw_cdc_temp2 )IW_POSTGRESQL_TABLE, then appends the filter and
                // $CONDITIONS. query is expected to be a select list still waiting for its from
                // clause.
                query = "select * from ( " + query + "from ( ";
                String singleQuery = params.get("cdcInsertWhereClause");
                query += singleQuery + ")ziw_cdc_temp1)ziw_cdc_temp2 )IW_POSTGRESQL_TABLE";
                query = CrawlUtils.getWhereClauseAddedQueryForSqoop(query, params);
                LOGGER.debug("CDCQuery: " + query);
                return runSqoop(tableId, params, targetDir, query, mapColumns, isEncodePartition);
            } else if (syncType.equalsIgnoreCase("cdc-query")) {
                if (confObj.containsField("query_insert_enabled")) {
                    insertEnabled = (Boolean) confObj.get("query_insert_enabled");
                }
                if (confObj.containsField("query_update_enabled")) {
                    updateEnabled = (Boolean) confObj.get("query_update_enabled");
                }

                if (insertEnabled) {
                    query = "select * from (";
                    queryBasedInsertQuery = params.get("cdcInsertWhereClause");
                    // After a schema change, the stored clause is replaced by one rebuilt from the
                    // current table document for this load time.
                    if (isSchemaChanged) {
                        queryBasedInsertQuery = QueryUtils.getPostgresqlncrementalCDCQuery(tableObj, tableObj, schema, "insert", loadTime);
                    }
                    insertCDCQuery = query + queryBasedInsertQuery + ")" + " " + "IW_POSTGRESQL_TABLE";
                    insertCDCQuery = CrawlUtils.getWhereClauseAddedQueryForSqoop(insertCDCQuery, params);
                    LOGGER.debug("CDCQuery: " + insertCDCQuery);
                }
                if (updateEnabled) {
                    query = "select * from (";
                    queryBasedUpdateQuery = params.get("cdcUpdateWhereClause");
                    if (isSchemaChanged) {
                        queryBasedUpdateQuery = QueryUtils.getPostgresqlncrementalCDCQuery(tableObj, tableObj, schema, "update", loadTime);
                    }
                    updateCDCQuery = query + queryBasedUpdateQuery + ")" + " " + "as " + "IW_POSTGRESQL_TABLE";
                    updateCDCQuery = CrawlUtils.getWhereClauseAddedQueryForSqoop(updateCDCQuery, params);
                    LOGGER.debug("CDCQuery: " + updateCDCQuery);
                }
                // Each job gets its own map. The insert job gets the :Inserts / _inserts suffixes
                // and the update job gets :Updates / _updates, for example job1:Inserts and
                // job1:Updates. A shared map would give both Sqoop runs the same job and class
                // names.
                if (insertEnabled && updateEnabled) {
                    // separate copies of params so the insert and update jobs get their own job and class names
                    HashMap<String, String> cloneMap = new HashMap<>(params);
                    //for inserts job
                    HashMap<String, String> paramsMap = new HashMap<>(params);
                    String jobName = paramsMap.get("mrJobName");
                    paramsMap.put("mrJobName", jobName + ":Inserts");
                    // for updates job
                    cloneMap.put("mrJobName", jobName + ":Updates");
                    String className = paramsMap.get("className");
                    paramsMap.put("className", className + "_inserts");
                    cloneMap.put("className", className + "_updates");

                    //creating the base tableId variable
                    String tabId = tableId;
                    //creating the copy variable for various queries
                    String insertQuery = insertCDCQuery;
                    String updateQuery = updateCDCQuery;
                    //creating copy variable of table directories
                    String tarDir = targetDir;
                    String updatesDir = cdcUpdatesDIR;
                    //mapcolumns
                    String mapCols = mapColumns;


                    List<FutureTask<Integer>> taskList = new ArrayList<>();
                    FutureTask<Integer> futureTask_1 = new FutureTask<Integer>(new Callable<Integer>() {
                        @Override
                        public Integer call() throws IOException {
                            // Inserts are written to targetDir; the update task writes to
                            // cdcUpdatesDIR.
                            return runSqoop(tabId, paramsMap, tarDir, insertQuery, mapCols, isEncodePartition);
                        }
                    });
                    taskList.add(futureTask_1);


                    //the insert and update jobs run in parallel
                    FutureTask<Integer> futureTask_2 = new FutureTask<Integer>(new Callable<Integer>() {
                        @Override
                        public Integer call() throws IOException {
                            return runSqoop(tabId, cloneMap, updatesDir, updateQuery, mapCols, isEncodePartition);
                        }
                    });
                    taskList.add(futureTask_2);
                    TaskListExecutor te = new TaskListExecutor();
                    // Both tasks are handed to TaskListExecutor with the value 2, one for each
                    // task; the method returns whatever status the executor reports.
                    cdcStatus = te.executor(taskList, 2);

                } else if (insertEnabled) {
                    cdcStatus = runSqoop(tableId, params, targetDir, insertCDCQuery, mapColumns, isEncodePartition);
                } else if (updateEnabled) {
                    // With only updates enabled, the update query runs with the original params
                    // and writes to targetDir, not to cdcUpdatesDIR.
                    cdcStatus = runSqoop(tableId, params, targetDir, updateCDCQuery, mapColumns, isEncodePartition);
                }
                return cdcStatus;
            }
        }

        return runSqoop(tableId, params, targetDir, query, mapColumns, isEncodePartition);
    }


    /**
     * Turns the run settings into a Sqoop argument array and passes it, with jobId and conf, to
     * IWDataTransfer.runImport, returning its result. Unsupported-type mappings are merged in
     * first. The argument order is connection, query, fetch size, target, Snappy compression,
     * split, the custom --iw options, column mappings, CDC processors and names.
     */
    public int runSqoop(String tableId, Map<String, String> params, String targetDir, String query, String mapColumns, boolean isEncodePartition) {
        mapColumns = handleUnsupportedType(mapColumns, tableId);
        List<String> arguments = new ArrayList<>();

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
        // The per-table fetch_size setting falls back to 1000 rows.
        int fetchSize = IngestionConfig.getIntFromTable(IngestionGlobalParams.getJobObject(), tableId, "fetch_size", 1000);
        arguments.add(fetchSize + "");
        arguments.add("--target-dir");
        arguments.add(targetDir);
        // Directory arguments are added by SqoopUtil, which receives the same list.
        SqoopUtil.setSqoopDirectoryArguments(arguments);
        arguments.add("--compress");
        arguments.add("--compression-codec");
        arguments.add("org.apache.hadoop.io.compress.SnappyCodec");

        IWUtil.setSplitBy(params, arguments);
        arguments.add("--iw-import");

        if (params.containsKey("iw_naturalKeyColNames")) {
            arguments.add("--iw-natural-key-cols");
            arguments.add(params.get("iw_naturalKeyColNames"));

        }
        if (params.containsKey("iw_partition")) {
            arguments.add("--iw-primary-partition-key");
            arguments.add(params.get("iw_partition"));
        }
        if (params.containsKey("regex_derived_columns")) {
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


        if (!StringUtils.isEmpty(mapColumns)) {
            LOGGER.info("mapcolumns before : " + mapColumns);
            // Mappings for columns that do not appear in the double-quoted query are dropped. The
            // option is added only if something remains, since an empty --map-column-java value
            // would be passed as an empty argument.
            mapColumns = IWUtil.clearNonUsedMappedColumns(query, mapColumns, "\"");
            LOGGER.info("mapcolumns after : " + mapColumns);
            if (!StringUtils.isEmpty(mapColumns.trim())) {
                arguments.add("--map-column-java");
                arguments.add(mapColumns);
            }
        }

        if (isCDC) {
            arguments.add("--iw-record-processor");
            // The processor class names are stored in params under keys that themselves start with
            // "--".
            arguments.add(params.get("--iw-record-processor"));

            arguments.add("--iw-path-processor");
            arguments.add(params.get("--iw-path-processor"));
        }

        arguments.add("--mapreduce-job-name");
        arguments.add(params.get("mrJobName"));
        arguments.add("--class-name");
        arguments.add(params.get("className"));
        arguments.add("--iw-tableId");
        arguments.add(tableId);
        arguments.add("--iw-encode-primary-partition");
        arguments.add(String.valueOf(isEncodePartition));
        // the password is masked in the logged copy of the arguments
        List<String> loggedArguments = new ArrayList<>(arguments);
        int passwordIndex = loggedArguments.indexOf("--password");
        if (passwordIndex >= 0 && passwordIndex + 1 < loggedArguments.size()) {
            loggedArguments.set(passwordIndex + 1, "********");
        }
        LOGGER.info("arguments: {}", loggedArguments);
        // The dsplit flag is appended after logging, so it does not appear in the logged
        // arguments.
        boolean storeDSplitData = IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(), tableId, "STORE_DSPLIT_DATA", false);
        if (storeDSplitData) {
            arguments.add("--iw-store-dsplit-data");
        }
        String[] options = new String[arguments.size()];
        arguments.toArray(options);
        return IWDataTransfer.runImport(jobId, options, conf);

    }

    @Override
    public String getPathProcessor(String syncType, boolean isTPTorBCP) {
        // Returns the same path processor class for every sync type and flag.
        return "milerix.tools.mrcommons.CDCCatOnePathProcessor";
    }

    @Override
    public String getRecordProcessor(String syncType, boolean isTPTorBCP) {
        // Returns null for a null or empty sync type and for any unrecognised value. The match is
        // case-sensitive. Timestamp-column CDC picks the Hive struct processor when TPT or BCP is
        // in use, and query and batch-id CDC both use the full-load processor.
        if (syncType == null || syncType.equals("")) {
            return null;
        } else if (syncType.equals("cdc-timestamp-column")) {
            {
                if (isTPTorBCP) {
                    return "milerix.tools.cdc.HiveStructCDCRecordProcessor";
                } else {
                    return "milerix.tools.cdc.CDCRecordProcessor";
                }
            }
        } else if (syncType.equals("cdc-query")) {
            return "milerix.tools.mrcommons.IWFullLoadRecordProcessor";
        } else if (syncType.equals("cdc-batch-id")) {
            return "milerix.tools.mrcommons.IWFullLoadRecordProcessor";
        }
        return null;
    }

    @Override
    public String getSchemaDeltaQuery(DBObject tableObjectFromJob, Map<String, String> sqoopParams, String dbSchema, Chunk chunk, HashMap<String, DBObject> newColumns) {

        StringBuilder query = new StringBuilder("select * from(select  'null'::varchar as ZIW_ROW_ID");
        BasicDBList columnList;
        String escapeChar = "\"";
        DBObject origtableObjFromMongo = store.getObjectById("tables", (ObjectId) tableObjectFromJob.get("_id"));

        String tableName = DBUtils.getTableName(origtableObjFromMongo, dbSchema);
        List<String> naturalKeyComponents = IWUtil.naturalKeyFromTable(tableObjectFromJob);
        List<String> partitionKeyComponents = IWUtil.partitionKey(tableObjectFromJob);
        String splitKey = QueryUtils.getSplitByKey(tableObjectFromJob);
        columnList = (BasicDBList) origtableObjFromMongo.get("source_columns");
        String regexJsonString = null;
        if (sqoopParams.containsKey("regex_derived_columns"))
            regexJsonString = sqoopParams.get("regex_derived_columns");
        JSONArray regexDerivedColumns = new JSONArray();
        JSONParser parser = new JSONParser();
        try {
            if (regexJsonString != null && !regexJsonString.isEmpty()) {
                regexDerivedColumns = (JSONArray) parser.parse(regexJsonString);
            }
        } catch (ParseException pe) {
            // Malformed regex_derived_columns JSON fails with an IllegalArgumentException that
            // includes the text it could not parse.
            throw new IllegalArgumentException("cannot parse : " + regexJsonString, pe);
        }
        DBObject tableObjectFromMongo = store.getObjectById("tables", (ObjectId) tableObjectFromJob.get("_id"));
        CrawlUtils.addDerivedSplitColumnIfNeeded(tableObjectFromJob, tableObjectFromMongo, columnList,jobId);
        Iterator<Object> column = columnList.iterator();
        while (column.hasNext()) {
            BasicDBObject col = (BasicDBObject) column.next();
            if (QueryUtils.shouldColumnBeAddedToQuery(col)) {
                String originalName = (String) col.get("origName");
                String modifiedName = (String) col.get("name");
                boolean columnAdded = false;
                // columnAdded makes sure each existing column is selected at most once, even when
                // it is a natural key, a partition key and a split key at the same time.
                if (!naturalKeyComponents.isEmpty() && (naturalKeyComponents.contains(modifiedName) || naturalKeyComponents.contains(originalName))) {
                    query.append(",").append(escapeChar).append(originalName).append(escapeChar).append(" as ").append(escapeChar).append(modifiedName).append(escapeChar).append(" ");
                    columnAdded = true;
                }
                // Partition key columns that are derived or are audit columns are left out here.
                if (!CollectionUtils.isEmpty(partitionKeyComponents) && !columnAdded &&
                    (partitionKeyComponents.contains(modifiedName) ||
                        partitionKeyComponents.contains(originalName)) &&
                    !col.containsField("partition_key_derive_column") && !col.containsField("isAuditColumn")) {
                    query.append(",").append(escapeChar).append(originalName).append(escapeChar).append(" as ").append(escapeChar).append(modifiedName).append(escapeChar).append(" ");
                    columnAdded = true;
                }
                // addSplitByKeyToSchemaDeltaQuery returns the query unchanged unless the column is
                // the split key, so a longer query shows that the column was added.
                int lengthBeforeSplit = query.length();
                // The split key is added only when there are no partition keys, or when it is not
                // one of them (compared ignoring case).
                if (CollectionUtils.isEmpty(partitionKeyComponents) && !columnAdded) {
                    query = new StringBuilder(addSplitByKeyToSchemaDeltaQuery(query.toString(), splitKey, col, originalName, modifiedName));
                } else if (!StringUtils.isEmpty(splitKey) && !CollectionUtils.isEmpty(partitionKeyComponents) && !IWUtil.containsIgnoreCase(partitionKeyComponents, splitKey) && !columnAdded) {
                    query = new StringBuilder(addSplitByKeyToSchemaDeltaQuery(query.toString(), splitKey, col, originalName, modifiedName));
                }
                columnAdded = columnAdded || query.length() > lengthBeforeSplit;
                for (int i = 0; i < regexDerivedColumns.size(); i++) {
                    JSONObject jsonObject = (JSONObject) regexDerivedColumns.get(i);
                    String parent_col_name = jsonObject.get("parent_col").toString();
                    // A regex rule's parent_col is compared with the column's target name; the
                    // first matching rule adds the column and stops the scan.
                    if (parent_col_name.equals(col.get("name")) && !columnAdded) {
                        query.append(",").append(escapeChar).append(originalName).append(escapeChar).append(" as ").append(escapeChar).append(modifiedName).append(escapeChar).append(" ");
                        break;
                    }
                }

            }
        }

        // New columns are added without the checks above; the map key is ignored and the names
        // come from each column object, in HashMap iteration order, which is unspecified.
        for (String colName : newColumns.keySet()) {
            DBObject newColumnFromSource = newColumns.get(colName);
            String originalName = (String) newColumnFromSource.get("origName");
            String modifiedName = (String) newColumnFromSource.get("name");
            String coltype = (String) newColumnFromSource.get("type");
            query.append(",").append(escapeChar).append(originalName).append(escapeChar).append(" as ").append(escapeChar).append(modifiedName).append(escapeChar).append(" ");
        }

        query.append(" from ").append(escapeChar).append(dbSchema).append(escapeChar).append(".").append(escapeChar).append(tableName).append(escapeChar).append(") ").append(escapeChar).append(tableName).append(escapeChar);
        LOGGER.info("PostgreSQL Schema change query : " + query);
        return query.toString();
    }

    /**
     * Acts only when the column's target or source name equals the split key, ignoring case. It
     * applies the same derived INT cast as addColumnToQuery, but rejects audit-column derivation
     * with a plain message.
     */
    private String addSplitByKeyToSchemaDeltaQuery(String query, String splitKey, BasicDBObject col, String originalName, String modifiedName) {

        if (!StringUtils.isEmpty(splitKey) && (splitKey.equalsIgnoreCase(modifiedName) || splitKey.equalsIgnoreCase(originalName))) {
            String escapeChar = "\"";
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
            if (splitByformat != null && splitBy_key_derive_column) {
                if (isAuditColumnSplit) {
                    throw new IWException("Derive from audit column is not supported");
                } else {
                    String parent_column = (String) col.get("parent_col");
                    query += ",CAST(to_char(" + escapeChar + parent_column + escapeChar + ", " + "'" + splitByformat + "'" + ") as INT) as " + escapeChar + modifiedName + escapeChar;
                }
            } else {
                query += "," + escapeChar + originalName + escapeChar + " as " + escapeChar + modifiedName + escapeChar + " ";
            }
        }
        return query;
    }

    /**
     * Sqoop replaces the $CONDITIONS token with each mapper's split range, so the token must be
     * present. An existing chunk filter such as where "c" = '5' is extended with " and
     * $CONDITIONS"; otherwise " where  $CONDITIONS" is added.
     */
    public String getWhereClauseAddedQueryForSqoop(String query, Map<String, String> params) {
        String conditionString = "";
        String whereClause = params.get("chunkWhereClause");
        LOGGER.info("WhereClause : " + whereClause);
        if (whereClause != null && !whereClause.isEmpty()) {
            whereClause = whereClause + " and ";
        } else {
            whereClause = " where ";
        }
        conditionString = whereClause + " $CONDITIONS";
        query += conditionString;
        return query;
    }


    @Override
    public int importTableSchemaPatch(String aTableName, String schema, String sourceId, DBObject tableObjectFromJob, Map<String, String> params, HashMap<String, DBObject> newColumns, boolean isEncodePartition) throws IOException {
        String tableId = tableObjectFromJob.get("_id").toString();
        String query = params.get("query");
        String fullQuery = getWhereClauseAddedQueryForSqoop(query, params);
        ObjectId tableIdObject = new ObjectId(tableId);
        String targetDir = IWUtil.getSchemaPatchTargetDir(tableIdObject, isTPTorBCP);
        String mapColumns = params.get("mapcolumns");
        return runSqoop(tableId, params, targetDir, fullQuery, mapColumns, isEncodePartition);
    }

    @Override
    public Integer getSQLTypeForSplit() {
        return Types.INTEGER;
    }

    @Override
    public String getDataTypeForSplit() {
        return "INTEGER";
    }

    @Override
    public String getSplitFormat(String derive_function) {
        if (derive_function.equals("day-num-in-month"))
            return IWConstants.SPLIT_DAY_NUM_IN_MONTH_FORMAT;
        else if (derive_function.equals("month"))
            return IWConstants.SPLIT_MONTH_FORMAT;
        else if (derive_function.equals("month-num-overall"))
            return IWConstants.SPLIT_MONTH_NUM_OVERALL_FORMAT;
        else if (derive_function.equals("quarter"))
            return IWConstants.SPLIT_QUARTER_FORMAT;
        else if (derive_function.equals("quarter-year"))
            return IWConstants.SPLIT_QUARTER_YEAR_FORMAT;
        else if (derive_function.equals("year"))
            return IWConstants.SPLIT_YEAR_FORMAT;
        else if (derive_function.equals("year-month"))
            return IWConstants.SPLIT_YEAR_MONTH_FORMAT;
        else if (derive_function.equals("month-day"))
            return IWConstants.SPLIT_MONTH_DAY_FORMAT;
        else if (derive_function.equals("year-month-day"))
            return IWConstants.SPLIT_YEAR_MONTH_DAY_FORMAT;
        return null;
    }

    @Override
    public String getDBType() {
        return dbType;
    }

}
