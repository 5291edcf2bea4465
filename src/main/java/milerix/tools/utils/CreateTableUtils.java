/*
 * Builds the Hive DDL for a CSV-backed table whose column list is read from a MongoDB "tables"
 * document. getCreateHiveTableStatementForCSV returns an ordered list: create and switch to the
 * database, optional drops, an external table named after the source table plus "_materialized"
 * over the CSV location using OpenCSVSerde, and a view with the source table's own name that casts
 * the text columns through getCastType. Both the table and the view get each column's type from
 * JavaTypeUtil.toHiveType.
 */
package milerix.tools.utils;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import milerix.tools.config.MongoDBUtil;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public class CreateTableUtils {

  private static final Logger LOGGER = Logger.getLogger(CreateTableUtils.class);

  public static final String TPT_FILE_QUOTE_ESCAPE_CHAR = "\\";

  /**
   * Builds the statements for one fixed table and discards the list; only the logged CREATE TABLE
   * text shows.
   */
  public static void main(String[] args) throws SQLException {
    getCreateHiveTableStatementForCSV("teradata_mdars_tpt_cdc_only_hd1",
        new ObjectId("5d573f809b21fc54c0630a3f"), "|", "\"", TPT_FILE_QUOTE_ESCAPE_CHAR, "/iw/sources/Teradata_MDARS_TPT_CDC_Only_HD1/5d573f809b21fc54c0630a3f//csv", true,
        true, 0);

  }

  /**
   * Statements are only built, not executed, and must run in list order because of the USE
   * statement. The document with _id tableId must exist: findOne returns null otherwise and
   * reading the table name throws.
   */
  public static List<String> getCreateHiveTableStatementForCSV(String schemaName, ObjectId tableId,
      String delimiter , String quoteChar , String escapeChar
      , String location,
      boolean addAuditCols, boolean dropCreateTable , int headerCount)
      throws SQLException {

    LOGGER.info("Drop and create table: " + dropCreateTable);

    List<String> stmts = new ArrayList<String>();
    stmts.add("CREATE DATABASE IF NOT EXISTS `" + schemaName + "`");
    stmts.add("USE `" + schemaName + "`");
    DBCollection coll = MongoDBUtil.instance().getCollection("tables");
    BasicDBObject query = new BasicDBObject();
    query.put("_id", tableId);
    final DBObject tableObject = coll.findOne(query);
    String tableName = (String) tableObject.get("table");
    String viewName = tableName;
    tableName = tableName + "_materialized";
    // Drops both the materialized table and the view so the IF NOT EXISTS creates below apply the
    // new definition.
    if (dropCreateTable) {
      stmts.add("DROP TABLE IF EXISTS `" + tableName + "`");
      stmts.add("DROP VIEW IF EXISTS `" + viewName + "`");
    }
    StringBuilder createstmt = new StringBuilder(
        "CREATE EXTERNAL TABLE IF NOT EXISTS `" + tableName + "` ( ");

    if (addAuditCols) {
      createstmt.append("`ziw_row_id` string,");
      createstmt.append("`ziw_source_start_date` date,");
      createstmt.append("`ziw_source_start_timestamp` timestamp,");
      createstmt.append("`ziw_target_start_timestamp` timestamp,");
      createstmt.append("`ziw_target_start_date` date,");
      createstmt.append("`ziw_source_end_date` date, ");
      createstmt.append("`ziw_source_end_timestamp` timestamp,");
      createstmt.append("`ziw_target_end_date` date,");
      createstmt.append("`ziw_target_end_timestamp` timestamp,");
      createstmt.append("`ziw_active` string,");
      createstmt.append("`ziw_is_deleted` string,");
      createstmt.append("`ziw_status_flag` string,");
    }
    BasicDBList columnCursor = (BasicDBList) tableObject.get("columns");
    if (columnCursor != null) {
      for (Object columnObject : columnCursor) {
        DBObject dbColumn = (DBObject) columnObject;
        // Source columns whose names start with uppercase "ZIW" are left out; the check is
        // case-sensitive, so "ziw_x" is kept.
        if (dbColumn.get("name").toString().startsWith("ZIW")) {
          continue;
        }
        int targetSqlType = Integer.parseInt(dbColumn.get("targetSqlType").toString());
        int precision = 0;
        int scale = 0;
        // Only DECIMAL and NUMERIC carry precision and scale; the target values win over the
        // source ones when present, and other types pass 0 and 0.
        if (targetSqlType == Types.DECIMAL || targetSqlType == Types.NUMERIC) {
          precision = dbColumn.containsField("targetPrecison") ? Integer
              .parseInt(dbColumn.get("targetPrecison").toString()) :
              Integer.parseInt(dbColumn.get("precision").toString());
          scale = dbColumn.containsField("targetScale") ? Integer
              .parseInt(dbColumn.get("targetScale").toString()) :
              Integer.parseInt(dbColumn.get("scale").toString());
        }
        String hiveType = JavaTypeUtil
            .toHiveType(targetSqlType, precision, scale, dbColumn.get("name").toString());
        createstmt = createstmt.append("`" + dbColumn.get("name") + "` " + hiveType + ",");
      }
    }
    // Removes the comma after the last column; with no audit columns and no usable source columns
    // there is no comma and deleteCharAt(-1) throws.
    createstmt.deleteCharAt(createstmt.lastIndexOf(","));
    // Values go inside double-quoted Hive literals, so a quote char of " is written as \" and an
    // escape char of \ as \\; e.g. delimiter |, quote ", escape \ give separatorChar "|",
    // quoteChar "\"", escapeChar "\\".
    createstmt = createstmt.append(") PARTITIONED BY (`ziw_ingested_timestamp` string)"
        + " ROW FORMAT SERDE 'org.apache.hadoop.hive.serde2.OpenCSVSerde'"
        + " WITH SERDEPROPERTIES (\"separatorChar\" = \"" + delimiter + "\""
        + ", \"quoteChar\" = \"" + (quoteChar.equals("\"") ? "\\\"" : quoteChar) + "\""
        + ",\"escapeChar\" = \"" + (escapeChar.equals("\\") ? "\\\\" : escapeChar) + "\""
        + ") STORED AS TEXTFILE LOCATION '" + location + "'");

    // A positive headerCount tells Hive to skip that many leading lines of each file; 0 or less
    // adds no TBLPROPERTIES.
    if(headerCount > 0) {
      createstmt.append(" TBLPROPERTIES ");
      createstmt.append("( ");
      createstmt.append("'skip.header.line.count'='" + headerCount + "'");
      createstmt.append(") ");
    }

    LOGGER.info(createstmt);
    stmts.add(createstmt.toString());

    StringBuilder createviewstmt = new StringBuilder(
        "CREATE VIEW IF NOT EXISTS `" + viewName
            + "` partitioned on (ziw_ingested_timestamp) as select ");
    if (addAuditCols) {
      createviewstmt.append("`ziw_row_id`,");
      createviewstmt.append("cast(`ziw_source_start_date` as date) as `ziw_source_start_date`,");
      createviewstmt.append("cast(`ziw_source_start_timestamp` as timestamp) as `ziw_source_start_timestamp`,");
      createviewstmt.append("cast(`ziw_target_start_timestamp` as timestamp) as `ziw_target_start_timestamp`,");
      createviewstmt.append("cast(`ziw_target_start_date` as date) as `ziw_target_start_date`,");
      createviewstmt.append("cast(`ziw_source_end_date` as date) as `ziw_source_end_date`,");
      createviewstmt.append("cast(`ziw_source_end_timestamp` as timestamp) as `ziw_source_end_timestamp`,");
      createviewstmt.append("cast(`ziw_target_end_date` as date) as `ziw_target_end_date`,");
      createviewstmt.append("cast(`ziw_target_end_timestamp` as timestamp) as `ziw_target_end_timestamp`,");
      createviewstmt.append("`ziw_active`,");
      createviewstmt.append("`ziw_is_deleted`,");
      createviewstmt.append("`ziw_status_flag`,");
    }
    // Same filtering and precision rules as the table loop, so the view columns line up with the
    // table columns.
    BasicDBList viewColumnCursor = (BasicDBList) tableObject.get("columns");
    if (viewColumnCursor != null) {
      for (Object columnObject : viewColumnCursor) {
        DBObject dbColumn = (DBObject) columnObject;
        if (dbColumn.get("name").toString().startsWith("ZIW")) {
          continue;
        }
        int targetSqlType = Integer.parseInt(dbColumn.get("targetSqlType").toString());
        int precision = 0;
        int scale = 0;
        if (targetSqlType == Types.DECIMAL || targetSqlType == Types.NUMERIC) {
          precision = dbColumn.containsField("targetPrecison") ? Integer
              .parseInt(dbColumn.get("targetPrecison").toString()) :
              Integer.parseInt(dbColumn.get("precision").toString());
          scale = dbColumn.containsField("targetScale") ? Integer
              .parseInt(dbColumn.get("targetScale").toString()) :
              Integer.parseInt(dbColumn.get("scale").toString());
        }
        // A missing format is passed as null, which turns date and timestamp columns into a plain
        // cast, not a parse.
        String format = dbColumn.containsField("format") ? dbColumn.get("format").toString() : null;
        createviewstmt = createviewstmt
            .append(getCastType(targetSqlType, precision, scale, dbColumn.get("name").toString(),
                format) + ",");
      }
    }
    // Appending the partition column last also absorbs the comma left by the final column.
    createviewstmt.append("ziw_ingested_timestamp");
    createviewstmt.append(" from `" + tableName + "`");
    stmts.add(createviewstmt.toString());

    return stmts;
  }

  /**
   * String columns pass through by name; date and timestamp columns with a format are parsed from
   * text with that pattern; everything else gets a plain cast. For example a date column d with
   * format yyyyMMdd yields cast(to_date(from_unixtime(unix_timestamp(`d`, 'yyyyMMdd'))) as date)
   * as `d`.
   */
  private static String getCastType(int targetSqlType, int precision, int scale, String colName,
      String format) {
    String hiveType = JavaTypeUtil.toHiveType(targetSqlType, precision, scale, colName);
    if (hiveType.equalsIgnoreCase("string")) {
      return "`" + colName + "`";
    } else if (hiveType.equalsIgnoreCase("date") && format != null) {
      String cast = "cast(to_date(from_unixtime(unix_timestamp(`$COLUMN_NAME`, '$FORMAT'))) as date) as `$COLUMN_NAME`";
      // replaceAll treats the name and format as replacement strings, so a $ or backslash in them
      // is read as a group reference or escape, not literally.
      cast = cast.replaceAll("\\$COLUMN_NAME", colName);
      cast = cast.replaceAll("\\$FORMAT", format);
      return cast;
    } else if (hiveType.equalsIgnoreCase("timestamp") && format != null) {
      String cast = "cast(from_unixtime(unix_timestamp(`$COLUMN_NAME`, '$FORMAT')) as timestamp) as `$COLUMN_NAME`";
      cast = cast.replaceAll("\\$COLUMN_NAME", colName);
      cast = cast.replaceAll("\\$FORMAT", format);
      return cast;
    } else {
      return "cast(`" + colName + "` as " + hiveType + ") as `" + colName + "`";

    }
  }
}
