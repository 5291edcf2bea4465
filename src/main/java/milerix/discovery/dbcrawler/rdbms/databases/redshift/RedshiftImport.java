/*
 * Builds Redshift extract SQL for one source table and runs it through a Sqoop-style import,
 * recording progress in the Mongo "tables" collection. getQuery assembles a select list with ZIW_*
 * audit columns and one entry per source column, chosen by the table's sync_type; it writes a
 * temporary watermark to the table record and leaves a chunk where clause in the caller's params
 * map. importTable takes the prepared query back from those params, wraps it for CDC modes, and
 * calls runSqoop once, or twice in parallel when query-based inserts and updates are both enabled.
 * runSqoop turns connection fields and params into the argument array handed to
 * IWDataTransfer.runImport. getSchemaDeltaQuery and importTableSchemaPatch follow the same route
 * for columns newly added to the source.
 */
package milerix.discovery.dbcrawler.rdbms.databases.redshift;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.dbcrawler.rdbms.databases.netezza.NetezzaImport;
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

/**
 * Class for Redshift Data Import
 *
 */
public class RedshiftImport extends DBImport {

  private static final Logger LOGGER =
      LoggerFactory.getLogger(NetezzaImport.class.getName());

  /**
   * Returned by getDBType, which feeds RDBMSMappings and CrawlUtils.fetchNullTimestampedRecords,
   * so it selects Redshift behaviour in those helpers.
   */
  private String dbType = "REDSHIFT";

  /**
   * Hadoop configuration read once at construction and passed to every IWDataTransfer.runImport
   * call from runSqoop.
   */
  private Configuration conf;

  /**
   * Stores connection settings in inherited fields; url is kept both as url and as jdbc_str, and
   * jdbc_str is what runSqoop passes to --connect. isCDC later decides whether importTable wraps
   * queries and whether runSqoop adds the record and path processor arguments.
   */
  public RedshiftImport(String url, String dbUser, String dbPassword,
      String driver, String jobId, boolean isCDC, boolean isTPTorBCP) {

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


  private String getAuditColumnQualifiedConstruct(String startDateString,
      String startTimestampString, String query, String dateString, String timeStampString) {
    // ZIW_ROW_ID carries no leading comma, so this must directly follow "select" or "select TOP
    // n"; every source column added afterwards starts with its own comma. Source start values are
    // SQL expressions supplied by the caller, target start values are cast literals, and all four
    // end columns use the fixed end constants, giving twelve audit columns per row with status
    // 'I'.
    query = query + " 'null' as " + "ZIW_ROW_ID" + "," + startDateString + " as "
        + "ZIW_SOURCE_START_DATE" + "," + startTimestampString
        + " as " + "ZIW_SOURCE_START_TIMESTAMP"
        + ", cast('" + timeStampString + "' as datetime) as " + "ZIW_TARGET_START_TIMESTAMP"
        + ", cast('" + dateString + "' as date)  as " + "ZIW_TARGET_START_DATE"
        + ",cast('" + IWConstants.END_DATE_STRING + "' as date) as " + "ZIW_SOURCE_END_DATE"
        + ",cast('" + IWConstants.END_TIMESTAMP_STRING + "' as datetime) as "
        + "ZIW_SOURCE_END_TIMESTAMP" +
        ",cast('" + IWConstants.END_DATE_STRING + "' as date) as " + "ZIW_TARGET_END_DATE"
        + ",cast('" + IWConstants.END_TIMESTAMP_STRING + "' as datetime) as "
        + "ZIW_TARGET_END_TIMESTAMP"
        + ",'true' as " + "ZIW_ACTIVE"
        + ",'false' as " + "ZIW_IS_DELETED"
        + ",'I' as " + "ZIW_STATUS_FLAG";
    return query;
  }

  /**
   * Re-reads the table record by _id, sets temp_cdc_watermark and writes it back through an update
   * matched on the same _id. Timestamp.valueOf needs the "yyyy-mm-dd hh:mm:ss" shape, which
   * getQuery supplies; any other shape throws IllegalArgumentException.
   */
  private void addLastIngestedWatermark(DBObject tableObjectFromJob,
      String timeStampString) {
    milerix.tools.mongodb.store
        metadatastore = new milerix.tools.mongodb.store("");
    DBObject searchObj = new BasicDBObject();
    searchObj.put("_id", tableObjectFromJob.get("_id"));
    Date targetEndDate = Timestamp.valueOf(timeStampString);
    DBObject modifiedtableObj = milerix.tools.mongodb.store
        .getObjectById("tables", (ObjectId) tableObjectFromJob.get("_id"));
    modifiedtableObj.put("temp_cdc_watermark", targetEndDate);
    metadatastore.update("tables", modifiedtableObj, searchObj);
  }

  private String getAppropriateAuditColumnConstruct(String syncType, String query,
      String startDateString, String startTimestampString, String dateString,
      String timeStampString) {
    // Only a non-CDC run with a non-empty sync type other than the three cdc-* types takes this
    // branch, so the load-time literals getQuery set for such types are replaced by
    // current_timestamp evaluated at query time; in CDC runs the caller's values stay.
    if (!isCDC && !StringUtils.isEmpty(syncType) && !syncType
        .equalsIgnoreCase("cdc-timestamp-column") && !syncType
        .equalsIgnoreCase("cdc-batch-id") && !syncType.equalsIgnoreCase("cdc-query")) {
      startDateString = " cast(current_timestamp as date) ";
      startTimestampString = " cast(current_timestamp as datetime) ";
    }
    query = getAuditColumnQualifiedConstruct(startDateString, startTimestampString, query,
        dateString, timeStampString);
    LOGGER.info("Redshift Query With Audit Columns : " + query);
    return query;
  }

  /**
   * Joins the source table (A) to an external audit table (B), keeping only audit rows whose
   * timestamp is at or before loadTime and exposing that timestamp as ZIW_REC_ADD_TS. Join and
   * timestamp columns belong to the audit table and are used as configured, while the source-side
   * insert/update columns are mapped to their origName via QueryUtils. loadTime is placed as a
   * quoted literal cast to datetime.
   */
  private String getInnerQuery(String dbSchema, String loadTime, String tableName,
      DBObject origTabObj, DBObject confObj) {
    String auditTableSchema = (String) confObj.get("external_audit_schema");
    String auditTable = (String) confObj.get("external_audit_table");
    String joinColumn = (String) confObj.get("external_audit_join_column");
    String auditTsColumn = (String) confObj.get("external_audit_timestamp_column");
    String insertJoinColumn = (String) confObj.get("query_insert_column");
    String updateJoinColumn = (String) confObj.get("query_update_column");

    insertJoinColumn = QueryUtils.getOriginalColumnName(origTabObj, insertJoinColumn);
    updateJoinColumn = QueryUtils.getOriginalColumnName(origTabObj, updateJoinColumn);

    boolean queryInsertEnabled = false;
    boolean queryUpdateEnabled = false;
    // Both flags default to false when the configuration lacks them; a present field must hold a
    // Boolean or the cast fails.
    if (confObj.containsField("query_insert_enabled")) {
      queryInsertEnabled = (Boolean) confObj.get("query_insert_enabled");
    }
    if (confObj.containsField("query_update_enabled")) {
      queryUpdateEnabled = (Boolean) confObj.get("query_update_enabled");
    }

    // With only updates enabled the join uses the update column; when both are enabled the insert
    // column wins.
    if (!queryInsertEnabled && queryUpdateEnabled) {
      insertJoinColumn = updateJoinColumn;
    }
    String innerQuery = "select A.*,B.\"" + auditTsColumn + "\" AS "
        + "ZIW_REC_ADD_TS from \"" + dbSchema + "\".\"" + tableName
        + "\" A JOIN (select \"" + joinColumn + "\",\"" + auditTsColumn + "\" from \""
        + auditTableSchema + "\".\"" + auditTable + "\" where \"" + auditTsColumn
        + "\" <= CAST('" + loadTime + "' AS datetime )) B ON " + "A.\""
        + insertJoinColumn + "\" = B.\"" + joinColumn + "\"";
    return innerQuery;
  }

  /**
   * Builds the full-load or CDC select for one table. The row limit, watermark write and date
   * strings are prepared first; the sync type then picks the source start expressions or, for
   * cdc-query, a different query shape. Non-CDC runs also store a chunk where clause in
   * sqoopParams for the Sqoop where helper. Any failure, including Mongo lookups and date parsing,
   * is rethrown as IWException with ERROR_GENERATING_QUERY.
   */
  @Override
  public String getQuery(DBObject tableObjectFromJob, Map<String, String> sqoopParams,
      String dbSchema, Chunk chunk, String loadTime) {
    DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
    String syncType = (String) confObj.get("sync_type");

    DBObject maskedColumns = (DBObject) confObj.get("maskedColumns");
    // This outer derived table is closed later with the table name as its alias, which lets the
    // chunk where clause refer to audit aliases such as ZIW_SOURCE_START_TIMESTAMP.
    String query = "select * from (";
    query = query + " select";

    String tableId = tableObjectFromJob.get("_id").toString();

    // extract_row_limit is read per table with default 0; a positive value such as 500 yields
    // "select * from ( select TOP 500".
    int sqoopLimit = IngestionConfig.getIntFromTable(IngestionGlobalParams.getJobObject(), tableId,
        "extract_row_limit", 0);

    if (sqoopLimit > 0) {
      query += " TOP " + sqoopLimit;
    }
    String mapColumns = "";
    String currTime = IWUtil.getLocalTimeStamp();

    try {
      String startDateString = null;
      String startTimestampString = null;
      SimpleDateFormat iwDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      SimpleDateFormat iwDateFormat = new SimpleDateFormat("yyyy-MM-dd");
      // Parsing with the date-only pattern reads just the leading date and drops the time, so
      // dateString is that date at 00:00:00; timeStampString keeps the full time truncated to
      // seconds.
      String dateString = iwDateTimeFormat.format(iwDateFormat.parse(currTime));
      String timeStampString = iwDateTimeFormat.format(iwDateTimeFormat.parse(currTime));

      String tableName = DBUtils.getTableName(tableObjectFromJob, dbSchema);
      // The watermark is written on every call, before the sync type is even checked, so it
      // records this run's time whatever query follows.
      addLastIngestedWatermark(tableObjectFromJob, timeStampString);
      // Re-read from Mongo because configured column names must be translated to the stored
      // origName values.
      DBObject origtableObjFromMongo = milerix.tools.mongodb.store
          .getObjectById("tables", (ObjectId) tableObjectFromJob.get("_id"));

      if (!StringUtils.isEmpty(syncType)) {
        if (syncType.equalsIgnoreCase("cdc-timestamp-column")) {
          String ingestTimestamp = (String) confObj
              .get("timestamp_column_insert");
          ingestTimestamp = QueryUtils
              .getOriginalColumnName(origtableObjFromMongo, ingestTimestamp);
          String updateTimestamp = (String) confObj
              .get("timestamp_column_update");
          updateTimestamp = QueryUtils
              .getOriginalColumnName(origtableObjFromMongo, updateTimestamp);

          // With both timestamp columns configured the insert column is used; with one, that one.
          // With neither, both strings stay null and Java concatenation writes the word null, so
          // the SQL source start columns become NULL.
          if (ingestTimestamp != null && !ingestTimestamp.isEmpty() && updateTimestamp != null
              && !updateTimestamp.isEmpty()) {

            startDateString = " cast(\"" + ingestTimestamp + "\" as date)";
            startTimestampString = " cast(\"" + ingestTimestamp + "\" as datetime) ";
          } else if (ingestTimestamp != null && !ingestTimestamp.isEmpty()) {
            startDateString = " cast(\"" + ingestTimestamp + "\" as date)";
            startTimestampString = " cast(\"" + ingestTimestamp + "\" as datetime) ";
          } else if (updateTimestamp != null && !updateTimestamp.isEmpty()) {
            startDateString = " cast(\"" + updateTimestamp + "\" as date)";
            startTimestampString = " cast(\"" + updateTimestamp + "\" as datetime) ";
          }

        } else if (syncType.equalsIgnoreCase("cdc-query")) {
          // cdc-query replaces everything built so far with the fully qualified select over the
          // audit join, and closes both derived tables itself, so no from clause is appended
          // later.
          String innerQuery = getInnerQuery(dbSchema, loadTime, tableName,
              origtableObjFromMongo, confObj);
          query = fullyQualifiedQuery(origtableObjFromMongo, origtableObjFromMongo,
                  "full-load", null)
              + " from (" + innerQuery + ") as ZIW_TEMP1) as ZIW_TEMP2";
        } else {
          // Load-time literals for other sync types; in non-CDC runs
          // getAppropriateAuditColumnConstruct swaps them for current_timestamp.
          startDateString = "cast('" + dateString + "' as date) ";
          startTimestampString = "cast('" + timeStampString + "' as datetime) ";
        }

        if (!syncType.equals("cdc-query")) {
          // Audit columns go first, then one entry per source column, matching the comma rule in
          // getAuditColumnQualifiedConstruct.
          query = getAppropriateAuditColumnConstruct(syncType, query, startDateString,
              startTimestampString, dateString, timeStampString);
          DBObject tableObjFromMongo = milerix.tools.mongodb.store
              .getObjectById("tables", (ObjectId) tableObjectFromJob.get("_id"));

          BasicDBList columnList = (BasicDBList) tableObjFromMongo.get("source_columns");

          // The column list is handed to this helper before the loop iterates it, so any column it
          // adds to that same list is also emitted.
          CrawlUtils.addDerivedSplitColumnIfNeeded(tableObjectFromJob, tableObjFromMongo,
              columnList, jobId);

          Iterator<Object> column = columnList.iterator();
          while (column.hasNext()) {
            BasicDBObject col = (BasicDBObject) column.next();
            // A fresh empty mask object per column; it is replaced only when maskedColumns has an
            // entry under the column's modified name, not its origName.
            BasicDBObject maskedColumnObject = new BasicDBObject();
            if (QueryUtils.shouldColumnBeAddedToQuery(col)) {
              String originalName = (String) col.get("origName");
              String modifiedName = (String) col.get("name");
              String coltype = (String) col.get("type");
              Integer sqlType = (Integer) col.get("sqlType");

              //check for masked columns
              boolean maskData = false;
              String maskType = "";
              if (maskedColumns != null && maskedColumns
                  .get(modifiedName) != null) {
                LOGGER.info("The column " + originalName + " is going to be masked");
                maskedColumnObject = (BasicDBObject) maskedColumns.get(modifiedName);
                maskData = true;
                maskType = (String) maskedColumnObject.get("masking_type");
              }
              // addColumnToQuery decides between derived split expression, masked value and plain
              // "orig" as "name" alias.
              query = addColumnToQuery(query, col, originalName, modifiedName, sqlType,
                  maskedColumnObject, maskData, maskType);
            }

          }
        }

        // The chunk clause is only built for non-CDC runs; it is stored under chunkWhereClause,
        // the key the Sqoop where helpers read.
        if (!isCDC && !StringUtils.isEmpty(syncType)) {
          sqoopParams.put("chunkWhereClause",
              getChunkWhereClause(chunk, syncType, loadTime, origtableObjFromMongo, sqoopParams));
          if (!syncType.equalsIgnoreCase("cdc-query")) {
            // Closes the outer derived table opened at the start and aliases it with the quoted
            // table name.
            query = query + " from \"" + dbSchema + "\".\"" + tableName + "\" ) \""
                + tableName + "\"";

            CrawlUtils.addMapColumns(sqoopParams, mapColumns);
          }
          query = CrawlUtils.getWhereClauseAddedQueryForSqoop(query, sqoopParams);
        }
        LOGGER.info("Query : " + query);
      }
      return query;

    } catch (Exception e) {
      throw new IWException(e, IngestionException.ERROR_GENERATING_QUERY);
    }

  }

  /**
   * Appends one select-list fragment, always starting with a comma. Derived split columns become
   * an INT cast of EXTRACT output aliased in upper case; for month-day, month 11 and day 4
   * concatenate to 114. Deriving from an audit column throws. Masking only applies for type
   * "fixed" with a replace_pattern; a missing pattern or any other type logs a warning and emits
   * the column unmasked.
   */
  private String addColumnToQuery(String query, BasicDBObject col, String originalName,
      String modifiedName, Integer sqlType, BasicDBObject maskedColumnObject,
      boolean maskData, String maskType) {
    Boolean replaceColumn = false;
    Boolean removeColumn = false;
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

    // date_format is compared case-insensitively with the constant getSplitFormat returns for each
    // derive function; a format matching neither combined pattern is passed straight to EXTRACT as
    // the field name.
    if (splitByformat != null && splitBy_key_derive_column) {
      if(isAuditColumnSplit) {
        throw new IWException(IngestionException.AUDIT_COLUMN_SPLIT_DERIVE_NOT_SUPPORTED);
      }
      String parent_column = (String) col.get("parent_col");
      if (splitByformat.equalsIgnoreCase(getSplitFormat("year-month"))) {
        query = query + ",CAST(CONCAT(" + extract("y", parent_column) + ", " + extract("mon", parent_column) + ") as INT) as \"" + modifiedName.toUpperCase() + "\"";
      } else if (splitByformat.equalsIgnoreCase(getSplitFormat("month-day"))) {
        query = query + ",CAST(CONCAT(" + extract("mon", parent_column) + ", " + extract("d", parent_column) + ") as INT) as \"" + modifiedName.toUpperCase() + "\"";
      } else {
        query = query + ",CAST(" + extract(splitByformat, parent_column) + " as INT) as \"" +
            modifiedName.toUpperCase() + "\"";
      }

    } else if (maskData) {
      String replaceRegexPattern = (String) maskedColumnObject
          .get("replace_pattern");
      if (replaceRegexPattern == null) {
        LOGGER.warn(
            "The replace pattern needs to be specified. No masking will be performed.");
        query = query + ",\"" + originalName + "\" as \"" + modifiedName
            + "\" ";
      } else if ("fixed".equalsIgnoreCase(maskType)) {
        String replacePattern = (String) maskedColumnObject
            .get("replace_pattern");
        LOGGER.info(
            "Replacing the entire column with a fixed value i.e: " + replacePattern);
        query = query + fixedMaskedColumnAddStatement(
            originalName, modifiedName, replacePattern);
      } else {
        LOGGER.warn("The masking type " + maskType
            + " is not supported. No masking will be performed.");
        query = query + ",\"" + originalName + "\" as \"" + modifiedName
            + "\" ";
      }
    } else {
      query = query + ",\"" + originalName + "\" as \"" + modifiedName
          + "\" ";
    }
    return query;
  }

  /**
   * Extends the incoming mapColumns with "name=javaType" pairs, comma separated, for every
   * non-empty column that has a type and a javaType and whose isJavaTypeGenerated is false. With
   * an empty input and columns A (String) and B (Integer) qualifying, the result is
   * "A=String,B=Integer"; a null input is treated as empty by StringUtils.isEmpty.
   */
  private String handleUnsupportedType(String mapColumns, String tableId) {
    ObjectId tableIdObject = new ObjectId(tableId);
    DBObject tableObj = store.getObjectById("tables", tableIdObject);

    RDBMSMappings m = new RDBMSMappings(getDBType());
    BasicDBList columnList = (BasicDBList) tableObj.get("source_columns");

    Iterator<Object> column = columnList.iterator();
    while (column.hasNext()) {
      BasicDBObject col = (BasicDBObject) column.next();
      if (!col.isEmpty()) {

        String originalName = (String) col.get("origName");
        String modifiedName = (String) col.get("name");
        String coltype = (String) col.get("type");

        if (!StringUtils.isEmpty(coltype)) {

          String javaType = col.getString("javaType");
          if (!StringUtils.isEmpty(javaType)) {
            if (col.getBoolean("isJavaTypeGenerated") == false) {
              LOGGER.info(
                  "Found unsupported type " + coltype + " trying to cast it to " + javaType
                      + " disclimer value might be null for this column");

              if (StringUtils.isEmpty(mapColumns)) {
                mapColumns = modifiedName + "=" + javaType;
              } else {
                mapColumns = mapColumns + "," + modifiedName + "=" + javaType;
              }
            }
          }

        }
      }
    }
    return mapColumns;
  }

  /**
   * Without a chunk only the CDC bound is produced, or "" when none applies; with a chunk it gives
   * an equality or IS NULL test on the chunk column or its derived expression, ANDed with the CDC
   * bound. The clause runs against the outer select, so audit aliases are in scope.
   */
  private String getChunkWhereClause(Chunk chunk, String syncType,
      String loadTime, DBObject tableObjectFromMongo, Map<String, String> sqoopParams) {
    StringBuilder where = new StringBuilder();
    String escapeChar = "\"";
    if (chunk == null) {
      // The parenthesis opened here is left open and the builder is handed to
      // CrawlUtils.fetchNullTimestampedRecords, which appends to it before it is returned.
      if (syncType.equalsIgnoreCase("cdc-timestamp-column") && loadTime != null) {
        where.append(" where (ZIW_SOURCE_START_TIMESTAMP <= cast('"
            + loadTime + "' as datetime)");
        CrawlUtils.fetchNullTimestampedRecords(tableObjectFromMongo, where, getDBType());
        return where.toString();
      } else if (syncType.equalsIgnoreCase("cdc-batch-id") && sqoopParams.get("maxBatchId") != null) {
        // maxBatchId is appended unquoted, so it must be numeric text; "42" with column BATCH_ID
        // gives ` where ("BATCH_ID" <= 42)`.
        String batchIdColName = (String) ((DBObject) tableObjectFromMongo
            .get("ingestion_configuration"))
            .get("batch_id_cdc_column");
        String origBatchIdColName =  QueryUtils
            .getOriginalColumnName(tableObjectFromMongo, batchIdColName);
        where.append(" where (" + escapeChar + origBatchIdColName + escapeChar + " <= ")
            .append(sqoopParams.get("maxBatchId"))
            .append(")");
        return where.toString();
      } else if (syncType.equalsIgnoreCase("cdc-batch-id") && sqoopParams.get("maxBatchId") != null) {
        String batchIdColName = (String) ((DBObject) tableObjectFromMongo
            .get("ingestion_configuration"))
            .get("batch_id_cdc_column");
        String origBatchIdColName = QueryUtils
            .getOriginalColumnName(tableObjectFromMongo, batchIdColName);
        where.append(" where (" + escapeChar + origBatchIdColName + escapeChar + " <= ")
            .append(sqoopParams.get("maxBatchId"))
            .append(")");
        return where.toString();
      } else {
        return "";
      }

    } else {
      where.append(" where ");

      // A non-empty derive function means the chunk column is the parent date column, so the same
      // EXTRACT expression used to build the split column is rebuilt here for comparison.
      if (chunk.getDeriveFunction() != null && !chunk.getDeriveFunction().isEmpty()) {
        if (chunk.getFormat().equalsIgnoreCase(getSplitFormat("year-month"))) {
          where.append(" CONCAT(" + extract("y", chunk.getChunkColumn()) + "," + extract("mon", chunk.getChunkColumn()) + ") ");
        } else if (chunk.getFormat() != null
            && chunk.getFormat().equalsIgnoreCase(getSplitFormat("month-day"))) {
          where.append(" CONCAT(" + extract("mon", chunk.getChunkColumn()) + "," + extract("d", chunk.getChunkColumn()) + ") ");
        } else {
          where.append(" " + extract(chunk.getFormat(), chunk.getChunkColumn()) + " ");
        }
      } else {
        where.append("\"").append(chunk.getChunkColumn()).append("\" ");
      }
      // Single quotes in the value are doubled, so O'Neil becomes 'O''Neil' and stays inside the
      // literal; a null value uses IS NULL because = NULL never matches.
      if (chunk.getChunkValue() == null) {
        where.append("IS NULL ");
      } else {
        where.append(" = '").append(String.valueOf(chunk.getChunkValue()).replace("'", "''"))
            .append("' ");
      }
      // Each chunk is further bounded by the load time or the maximum batch id, mirroring the
      // no-chunk cases.
      if (syncType.equalsIgnoreCase("cdc-timestamp-column")) {
        where.append(" and ZIW_SOURCE_START_TIMESTAMP <= cast('"
            + loadTime + "' as datetime)");
      } else if (syncType.equalsIgnoreCase("cdc-batch-id") && sqoopParams.get("maxBatchId") != null) {
        String batchIdColName = (String) ((DBObject) tableObjectFromMongo
            .get("ingestion_configuration"))
            .get("batch_id_cdc_column");
        String origBatchIdColName = QueryUtils
            .getOriginalColumnName(tableObjectFromMongo, batchIdColName);
        where.append(" and (" + escapeChar + origBatchIdColName + escapeChar + " <= ")
            .append(sqoopParams.get("maxBatchId"))
            .append(")");
      }
      return where.toString();
    }
  }

  /**
   * Prepares directories, then runs the import with the query stored in params. CDC runs with
   * cdc-timestamp-column or cdc-batch-id wrap that query around cdcInsertWhereClause; cdc-query
   * runs build separate insert and update queries. Non-CDC runs, and CDC runs with any other sync
   * type, pass the stored query unchanged. In CDC runs sync_type must be non-null since
   * equalsIgnoreCase is called on it.
   */
  @Override
  public int importTable(String aTableName, String schema, String sourceId,
      DBObject tableObjectFromJob, Map<String, String> params, boolean isAppend, String targetDir,
      String cdcUpdatesDIR, boolean isSchemaChanged, boolean isEncodePartition, String loadTime)
      throws IOException {

    String tableId = tableObjectFromJob.get("_id").toString();
    String baseTableDir = IWPathUtil.getSourceTableBasePath(new ObjectId(tableId));
    boolean insertEnabled = false;
    boolean updateEnabled = false;

    //create the base directory or clean up an existing target directory
    FileSystem fs = IngestionFileSystemUtil.getFileSystem(baseTableDir);
    Path targetPath = new Path(targetDir);
    Path baseTablePath = new Path(baseTableDir);
    // A missing base directory is created; otherwise a leftover target directory from an earlier
    // run is removed recursively so the import starts clean.
    if (fs != null) {
      if (!fs.exists(baseTablePath)) {
        fs.mkdirs(baseTablePath);
      } else if (fs.exists(targetPath)) {
        fs.delete(targetPath, true);
      }
    }

    String query = params.get("query");
    ObjectId tableIdObject = new ObjectId(tableId);
    DBObject tableObj = store.getObjectById("tables", tableIdObject);
    DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");

    String syncType = (String) confObj.get("sync_type");
    String mapColumns = params.get("mapcolumns");
    mapColumns = (mapColumns != null) ? mapColumns : "";
    if (isCDC) {
      String queryBasedInsertQuery = null;
      String queryBasedUpdateQuery = null;
      String insertCDCQuery = null;
      String updateCDCQuery = null;
      int cdcStatus = 1;
      if (syncType.equalsIgnoreCase("cdc-timestamp-column")
          || syncType.equalsIgnoreCase("cdc-batch-id")) {

        // Two derived tables are opened here and three closed below, so the stored query and
        // cdcInsertWhereClause together must open one more for the SQL to balance.
        query = "select * from ( " + query + "from ( ";
        String singleQuery = params.get("cdcInsertWhereClause");

        query = query + singleQuery + ")ziw_cdc_temp1)ziw_cdc_temp2 )IW_REDSHIFT_TABLE";
        query = CrawlUtils.getWhereClauseAddedQueryForSqoop(query, params);

        LOGGER.debug("CDCQuery: " + query);
        return runSqoop(tableId, params, targetDir, query, mapColumns, isEncodePartition);
      } else if (syncType.equalsIgnoreCase("cdc-query")) {

        if (confObj.containsField("query_insert_enabled")) {
          insertEnabled = (Boolean) confObj
              .get("query_insert_enabled");
        }

        if (confObj.containsField("query_update_enabled")) {
          updateEnabled = (Boolean) confObj.get("query_update_enabled");
        }

        if (insertEnabled) {
          query = "select * from (";
          queryBasedInsertQuery = params.get("cdcInsertWhereClause");
          // After a schema change the stored CDC clause may lack new columns, so it is regenerated
          // from the current Mongo table record.
          if (isSchemaChanged) {
            queryBasedInsertQuery = incrementalCDCQuery(tableObj, tableObj, schema,
                    "insert", loadTime);
          }

          insertCDCQuery = query + queryBasedInsertQuery + ") IW_REDSHIFT_TABLE";
          insertCDCQuery = CrawlUtils.getWhereClauseAddedQueryForSqoop(insertCDCQuery, params);

          LOGGER.debug("CDCQuery: " + insertCDCQuery);
        }

        if (updateEnabled) {
          query = "select * from (";
          queryBasedUpdateQuery = params.get("cdcUpdateWhereClause");
          if (isSchemaChanged) {
            queryBasedUpdateQuery = incrementalCDCQuery(tableObj, tableObj, schema,
                    "update", loadTime);
          }

          updateCDCQuery = query + queryBasedUpdateQuery + ") as IW_REDSHIFT_TABLE";
          updateCDCQuery = CrawlUtils.getWhereClauseAddedQueryForSqoop(updateCDCQuery, params);

          LOGGER.debug("CDCQuery: " + updateCDCQuery);

        }

        /*
        Run in parallel if insert/update is enabled
         */
        if (insertEnabled && updateEnabled) {
          // Each parallel job gets its own params copy so the job name and generated class name
          // differ; a job named "load" runs as "load:Inserts" and "load:Updates", with classes
          // suffixed _inserts and _updates.
          HashMap<String, String> cloneMap = new HashMap<>(params);
          HashMap<String, String> paramsMap = new HashMap<>(params);
          // append a : to the original mr job name
          String jobName = paramsMap.get("mrJobName");
          paramsMap.put("mrJobName", jobName + ":Inserts");
          cloneMap.put("mrJobName", jobName + ":Updates");

          String className = paramsMap.get("className");
          paramsMap.put("className", className + "_inserts");
          cloneMap.put("className", className + "_updates");


          // Final copies let the anonymous Callables capture these values. Inserts write to
          // targetDir and updates to cdcUpdatesDIR.
          final String tabId = tableId;
          final String insertQuery = insertCDCQuery;
          final String updateQuery = updateCDCQuery;
          final String tarDir = targetDir;
          final String updatesDir = cdcUpdatesDIR;
          final String mapCols = mapColumns;

          List<FutureTask<Integer>> taskList = new ArrayList<>();
          FutureTask<Integer> futureTask_1 = new FutureTask<Integer>(new Callable<Integer>() {
            @Override
            public Integer call() throws IOException {
              return runSqoop(tabId, paramsMap, tarDir, insertQuery, mapCols,
                  isEncodePartition);
            }
          });

          taskList.add(futureTask_1);

          FutureTask<Integer> futureTask_2 = new FutureTask<Integer>(new Callable<Integer>() {
            @Override
            public Integer call() throws IOException {
              return runSqoop(tabId, cloneMap, updatesDir, updateQuery, mapCols,
                  isEncodePartition);
            }
          });

          taskList.add(futureTask_2);

          TaskListExecutor te = new TaskListExecutor();
          // The combined status comes from TaskListExecutor, given both tasks and the value 2.
          cdcStatus = te.executor(taskList, 2);
        } else if (insertEnabled) {
          // With a single kind enabled the original params and targetDir are used, even for
          // updates; with neither enabled cdcStatus keeps its initial 1.
          cdcStatus = runSqoop(tableId, params, targetDir, insertCDCQuery, mapColumns,
              isEncodePartition);
        } else if (updateEnabled) {
          cdcStatus = runSqoop(tableId, params, targetDir, updateCDCQuery, mapColumns,
              isEncodePartition);
        }
        return cdcStatus;
      }
    }
    return runSqoop(tableId, params, targetDir, query, mapColumns, isEncodePartition);
  }


  /**
   * Turns the query and table settings into Sqoop-style arguments and returns the status of
   * IWDataTransfer.runImport. iw_noReducers, iw_secPartitions, iw_naturalKey, iw_jobId, mrJobName
   * and className are always added, so callers are expected to put them in params; optional keys
   * such as natural key columns, partition and regex-derived columns are added only when present.
   */
  public int runSqoop(String tableId, Map<String, String> params,
      String targetDir, String query, String mapColumns, boolean isEncodePartition) {

    // The map-column list is recomputed from the Mongo table record on every call, so the import
    // uses the current javaType settings.
    mapColumns = handleUnsupportedType(mapColumns, tableId);
    List<String> arguments = new ArrayList<>();

    arguments.add("--connect");
    arguments.add(this.jdbc_str);

    arguments.add("--driver");
    arguments.add(this.driver);

    arguments.add("--username");
    arguments.add(this.id);

    arguments.add("--password");
    arguments.add(this.pw);

    arguments.add("--query");
    arguments.add(query);

    arguments.add("--fetch-size");
    // fetch_size is read per table and defaults to 1000 rows.
    int fetchSize = IngestionConfig.getIntFromTable(IngestionGlobalParams.getJobObject(),
        tableId, "fetch_size", 1000);
    arguments.add(fetchSize + "");

    arguments.add("--target-dir");
    arguments.add(targetDir);

    SqoopUtil.setSqoopDirectoryArguments(arguments);

    arguments.add("--compress");

    arguments.add("--compression-codec");
    arguments.add("org.apache.hadoop.io.compress.SnappyCodec");

    // Split arguments are added by IWUtil.setSplitBy from params.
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

    // iw_noReducers
    arguments.add("--iw-reducers");
    arguments.add(params.get("iw_noReducers"));

    // iw_secPartitions
    arguments.add("--iw-secondary-partitions");
    arguments.add(params.get("iw_secPartitions"));

    // iw_natural-key"
    arguments.add("--iw-natural-key-name");
    arguments.add(params.get("iw_naturalKey"));

    // iw_jobId
    arguments.add("--iw-jobId");
    arguments.add(params.get("iw_jobId"));
    if (!StringUtils.isEmpty(mapColumns)) {
      arguments.add("--map-column-java");
      arguments.add(mapColumns);
    }

    // CDC runs expect the processor class names in params under keys that themselves start with
    // "--".
    if (isCDC) {
      arguments.add("--iw-record-processor");
      arguments.add(params.get("--iw-record-processor"));

      arguments.add("--iw-path-processor");
      arguments.add(params.get("--iw-path-processor"));

    }

    // mrJobName"
    arguments.add("--mapreduce-job-name");
    arguments.add(params.get("mrJobName"));

    //className
    arguments.add("--class-name");
    arguments.add(params.get("className"));

    // iw_tableId"
    arguments.add("--iw-tableId");
    arguments.add(tableId);

    arguments.add("--iw-encode-primary-partition");
    arguments.add(String.valueOf(isEncodePartition));

    //store dsplit data if configured for the table
    boolean storeDSplitData =
        IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(),
            tableId, "STORE_DSPLIT_DATA", false);
    if (storeDSplitData) {
      arguments.add("--iw-store-dsplit-data");
    }

    String[] options = new String[arguments.size()];

    arguments.toArray(options);

    return IWDataTransfer.runImport(jobId, options, conf);
  }


  /**
   * Same path processor for every sync type and loader flag.
   */
  @Override
  public String getPathProcessor(String syncType, boolean isTPTorBCP) {
    return "milerix.tools.mrcommons.CDCCatOnePathProcessor";
  }

  @Override
  public String getRecordProcessor(String syncType, boolean isTPTorBCP) {
    // Null or empty sync types and unknown values return null; the TPT/BCP flag only changes the
    // cdc-timestamp-column choice.
    if (syncType != null && !syncType.equals("")) {
      if (syncType.equals("cdc-timestamp-column")) {
        if (isTPTorBCP) {
          return "milerix.tools.cdc.HiveStructCDCRecordProcessor";
        }
        return "milerix.tools.cdc.RedshiftCDCRecordProcessor";
      } else if (syncType.equals("cdc-query")) {
        return "milerix.tools.mrcommons.IWFullLoadRecordProcessor";
      } else if (syncType.equals("cdc-batch-id")) {
        return "milerix.tools.mrcommons.IWFullLoadRecordProcessor";
      }
    }
    return null;
  }

  /**
   * Builds a select carrying ZIW_ROW_ID, the key columns and the new columns, read from the same
   * table as the main extract. A source column is added once at most: natural key first, then
   * partition key (skipping derived partition and audit columns), then the split key, then any
   * parent of a regex-derived column. New columns from newColumns are appended after that in
   * HashMap iteration order.
   */
  @Override
  public String getSchemaDeltaQuery(DBObject tableObjectFromJob,
      Map<String, String> sqoopParams, String dbSchema,
      Chunk chunk, HashMap<String, DBObject> newColumns) {

    StringBuilder query = new StringBuilder("select * from(select  'null' as ZIW_ROW_ID");

    DBObject origtableObjFromMongo = store
        .getObjectById("tables", (ObjectId) tableObjectFromJob.get("_id"));
    String tableName = DBUtils.getTableName(origtableObjFromMongo, dbSchema);
    List<String> naturalKeyComponents = IWUtil.naturalKeyFromTable(tableObjectFromJob);
    List<String> partitionKeyComponents = IWUtil.partitionKey(tableObjectFromJob);
    String splitKey = QueryUtils.getSplitByKey(tableObjectFromJob);

    BasicDBList columnList = (BasicDBList) origtableObjFromMongo.get("source_columns");

    String regexJsonString = null;

    if (sqoopParams.containsKey("regex_derived_columns")) {
      regexJsonString = sqoopParams.get("regex_derived_columns");
    }

    // regex_derived_columns holds a JSON array of objects with parent_col; absent or empty text
    // yields no entries, and text that fails to parse throws IllegalArgumentException.
    JSONArray regexDerivedColumns = new JSONArray();
    try {
      if (regexJsonString != null && !regexJsonString.isEmpty()) {
        regexDerivedColumns = (JSONArray) new JSONParser().parse(regexJsonString);
      }

    } catch (ParseException pe) {
      throw new IllegalArgumentException("cannot parse : " + regexJsonString, pe);
    }

    DBObject tableObjectFromMongo = store
        .getObjectById("tables", (ObjectId) tableObjectFromJob.get("_id"));

    CrawlUtils.addDerivedSplitColumnIfNeeded(tableObjectFromJob, tableObjectFromMongo,
        columnList, jobId);

    Iterator<Object> column = columnList.iterator();
    while (column.hasNext()) {
      BasicDBObject col = (BasicDBObject) column.next();
      if (QueryUtils.shouldColumnBeAddedToQuery(col)) {
        String originalName = (String) col.get("origName");
        String modifiedName = (String) col.get("name");
        boolean columnAdded = false;
        if (!naturalKeyComponents.isEmpty()) {
          if (naturalKeyComponents.contains(modifiedName) ||
              naturalKeyComponents.contains(originalName)) {
            query.append(",\"").append(originalName).append("\" as \"").append(
                modifiedName).append("\" ");
            columnAdded = true;

          }
        }
        if (!CollectionUtils.isEmpty(partitionKeyComponents) &&
            columnAdded == false) {
          if ((partitionKeyComponents.contains(modifiedName) ||
              partitionKeyComponents.contains(originalName))
              && !col.containsField("partition_key_derive_column")
              && !col.containsField("isAuditColumn")) {
            query.append(",\"").append(originalName).append("\" as \"").append(
                modifiedName).append("\" ");

            columnAdded = true;
          }
        }
        // Comparing lengths before and after shows whether addSplitByKeyToSchemaDeltaQuery
        // appended the column, which feeds columnAdded for the regex step.
        int lengthBeforeSplit = query.length();
        // The split key is considered when there are no partition keys, or when it is not itself a
        // partition key (compared case-insensitively), so it is not emitted twice.
        if (CollectionUtils.isEmpty(partitionKeyComponents) && columnAdded == false) {
          query = new StringBuilder().append(addSplitByKeyToSchemaDeltaQuery(query.toString(), splitKey, col, originalName, modifiedName));
        } else {
          if (!StringUtils.isEmpty(splitKey) &&
              !CollectionUtils.isEmpty(partitionKeyComponents) &&
              !IWUtil.containsIgnoreCase(partitionKeyComponents, splitKey) &&
              columnAdded == false) {

            query = new StringBuilder().append(addSplitByKeyToSchemaDeltaQuery(query.toString(), splitKey, col, originalName, modifiedName));
          }
        }
        columnAdded = columnAdded || query.length() > lengthBeforeSplit;
        String parent_col_name;
        for (int i = 0; i < regexDerivedColumns.size(); i++) {
          JSONObject jsonObject = (JSONObject) regexDerivedColumns.get(i);
          parent_col_name = jsonObject.get("parent_col").toString();
          // The match uses the column's modified name; break stops after the first matching parent
          // so the column is emitted at most once here.
          if (parent_col_name.equals(col.get("name")) && (columnAdded == false)) {
            query.append(",\"").append(originalName).append("\" as \"").append(
                modifiedName).append("\" ");
            break;
          }
        }

      }
    }
    String colName;
    for (Iterator<String> pkeys = newColumns.keySet().iterator(); pkeys.hasNext(); ) {
      colName = pkeys.next();
      DBObject newColumnFromSource = newColumns.get(colName);
      String originalName = (String) newColumnFromSource.get("origName");
      String modifiedName = (String) newColumnFromSource.get("name");
      String coltype = (String) newColumnFromSource.get("type");
      query.append(",\"").append(originalName).append("\" as \"").append(modifiedName).append("\" ");
    }

    query.append(" from \"").append(dbSchema).append("\".\"")
        .append(tableName).append("\") ").append("\"").append(tableName).append("\"");

    LOGGER.info("Redshift Schema change query : " + query);

    return query.toString();
  }

  /**
   * Appends the column only when it is the split key, matched case-insensitively on either name;
   * derived split columns get the same INT EXTRACT expressions as addColumnToQuery, and deriving
   * from an audit column throws. Any other column leaves the query unchanged.
   */
  private String addSplitByKeyToSchemaDeltaQuery(String query, String splitKey, BasicDBObject col,
      String originalName, String modifiedName) {
    if (!StringUtils.isEmpty(splitKey) &&
            (splitKey.equalsIgnoreCase(modifiedName) ||
                    splitKey.equalsIgnoreCase(originalName))) {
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
            if(isAuditColumnSplit) {
              throw new IWException("Derive from audit column is not supported");
            }
            String parent_column = (String) col.get("parent_col");
            if (splitByformat.equalsIgnoreCase(getSplitFormat("year-month"))) {
              query = query + ",CAST(CONCAT(" + extract("y", parent_column) + ", " + extract("mon", parent_column) + ") as INT) as \"" + modifiedName.toUpperCase() + "\"";
            } else if (splitByformat.equalsIgnoreCase(getSplitFormat("month-day"))) {
              query = query + ",CAST(CONCAT(" + extract("mon", parent_column) + ", " + extract("d", parent_column) + ") as INT) as \"" + modifiedName.toUpperCase() + "\"";
            } else {
              query = query + ",CAST(" + extract(splitByformat, parent_column) + " as INT) as \"" +
                      modifiedName.toUpperCase() + "\"";
            }
          } else {
            query = query + ",\"" + originalName + "\" as \"" + modifiedName + "\" ";
          }
    }
    return query;
  }

  /**
   * Appends the stored chunk clause plus Sqoop's $CONDITIONS placeholder, which Sqoop replaces per
   * split. With chunkWhereClause ` where "R" = 'x' ` the tail is `where "R" = 'x'  and
   * $CONDITIONS`; with none it is ` where  $CONDITIONS`.
   */
  public String getWhereClauseAddedQueryForSqoop(String query, Map<String, String> params) {
    String conditionString = "";
    String whereClause = params.get("chunkWhereClause");
    LOGGER.info("WhereClause : " + whereClause);

    if (whereClause != null && !whereClause.isEmpty()) {
      whereClause = whereClause + " and " ;
    } else {
      whereClause = " where " ;
    }

    conditionString =  whereClause + " $CONDITIONS";
    query += conditionString;
    return query;
  }

  /**
   * Runs the schema-delta query from params into a separate schema-patch directory; unlike
   * importTable it adds the where clause here and does no directory preparation. A null mapcolumns
   * entry is accepted since runSqoop rebuilds the list.
   */
  @Override
  public int importTableSchemaPatch(String aTableName, String schema,
      String sourceId, DBObject tableObjectFromJob, Map<String, String> params,
      HashMap<String, DBObject> newColumns, boolean isEncodePartition) throws IOException {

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
    // Derived split columns are cast to INT in the generated SQL, so the split type is INTEGER in
    // both forms.
    return Types.INTEGER;
  }

  @Override
  public String getDataTypeForSplit() {
    return "INTEGER";
  }

  @Override
  public String getSplitFormat(String derive_function) {
    // Maps a derive function name to the Redshift format constant; unknown names return null,
    // which compares unequal in the callers' equalsIgnoreCase checks.
    if (derive_function.equals("day-num-in-month")) {
      return IWConstants.REDSHIFT_SPLIT_DAY_NUM_IN_MONTH_FORMAT;
    } else if (derive_function.equals("month")) {
      return IWConstants.REDSHIFT_SPLIT_MONTH_FORMAT;
    } else if (derive_function.equals("month-num-overall")) {
      return IWConstants.REDSHIFT_SPLIT_MONTH_NUM_OVERALL_FORMAT;
    } else if (derive_function.equals("quarter")) {
      return IWConstants.REDSHIFT_SPLIT_QUARTER_FORMAT;
    } else if (derive_function.equals("year")) {
      return IWConstants.REDSHIFT_SPLIT_YEAR_FORMAT;
    } else if (derive_function.equals("year-month")) {
      return IWConstants.REDSHIFT_SPLIT_YEAR_MONTH_FORMAT;
    } else if (derive_function.equals("month-day")) {
      return IWConstants.REDSHIFT_SPLIT_MONTH_DAY_FORMAT;
    }
    return null;
  }

  @Override
  public String getDBType() {
    return dbType;
  }

  protected String extract(String field, String column) {
    // extract("mon", "ORDER_DT") gives EXTRACT( mon from "ORDER_DT"); the column is double-quoted,
    // the field is not.
    return "EXTRACT( " + field + " from \"" + column + "\")";
  }

  /**
   * Overridable hook delegating to the Redshift query builder in QueryUtils; cdc-query passes
   * "full-load" with a null category.
   */
  protected String fullyQualifiedQuery(DBObject tableObj, DBObject origTableObject, String queryType, String tableCategory) {
    return QueryUtils.getRedshiftFullyQualifiedQuery(tableObj, origTableObject, queryType, tableCategory);
  }

  /**
   * Overridable hook used when a schema change forces the CDC insert or update query to be
   * rebuilt.
   */
  protected String incrementalCDCQuery(DBObject tableObj, DBObject origTableObject, String schema, String queryType, String loadTime) {
    return QueryUtils.getRedshiftIncrementalCDCQuery(tableObj, origTableObject, schema, queryType, loadTime);
  }

  /**
   * Overridable hook giving the select fragment for a fixed-value masked column.
   */
  protected String fixedMaskedColumnAddStatement(String originalName, String modifiedName, String pattern) {
    return DataMaskingUtils.getRedshiftFixedMaskedColumnAddStatement(originalName, modifiedName, pattern);
  }

}
