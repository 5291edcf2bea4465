package milerix.tools.utils;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import milerix.tools.ExceptionHandling.GenricException;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.ExceptionHandling.IngestionException;
import milerix.tools.SerializationFormat;
import milerix.tools.config.IWConf;
import milerix.tools.config.IWConfigManager;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.config.SourceConfig;
import milerix.tools.dao.Column;
import milerix.tools.filecrawler.Utils;
import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.filecrawler.generic.parser.json.JsonPaserFactory;
import milerix.tools.filecrawler.generic.typedetection.Datatype;
import milerix.tools.filecrawler.generic.typedetection.StructDatatype;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;
import milerix.tools.hadoop.hdfs.HDFSUtils;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.hive.HiveUtils;
import milerix.tools.mongodb.store;
import milerix.tools.security.aes.AES256;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.mapreduce.Job;
import org.apache.sqoop.orm.ClassWriter;
import org.bson.types.ObjectId;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Base64;

public class IWUtil {

    public static String getCDTableName(String schema, String tableName, DBObject confObj) {
        if (confObj.containsField("captured_instance_name")) {
            return (String) confObj.get("captured_instance_name");
        } else {
            throw new IWException("Change Table Name not specified");
        }
    }

    public static String getCDSchemaName(String schema, DBObject confObj) {
        if (confObj.containsField("captured_schema_name")) {
            return (String) confObj.get("captured_schema_name");
        } else {
            throw new IWException("Change schema name not specified");
        }
    }

    public static String getPartitionFormat(String databaseType, String derive_function) {
        if (derive_function.equalsIgnoreCase("day-num-in-month")) {
            if ("TERADATA".equalsIgnoreCase(databaseType) || "ORACLE".equalsIgnoreCase(databaseType)
                    || "SQL Server".equalsIgnoreCase(databaseType) || "Netezza".equalsIgnoreCase(databaseType)
                    || "SAP Hana".equalsIgnoreCase(databaseType) || "SybaseIQ".equalsIgnoreCase(databaseType)
                    || "DB2".equalsIgnoreCase(databaseType) || "IGNITE".equalsIgnoreCase(databaseType)) {
                return IWConstants.DAY_NUM_IN_MONTH_FORMAT;
            } else if ("MYSQL".equalsIgnoreCase(databaseType) || "MARIADB".equalsIgnoreCase(databaseType)) {
                return IWConstants.MYSQL_DAY_NUM_IN_MONTH_FORMAT;
            } else if ("VERTICA".equalsIgnoreCase(databaseType)) {
                return IWConstants.VERTICA_SPLIT_DAY_NUM_IN_MONTH_FORMAT;
            } else if ("REDSHIFT".equalsIgnoreCase(databaseType)) {
                return IWConstants.REDSHIFT_SPLIT_DAY_NUM_IN_MONTH_FORMAT;
            } else if("BIGQUERY".equalsIgnoreCase(databaseType)){
                return IWConstants.BIGQUERY_DAY_NUM_IN_MONTH_FORMAT_FORMAT;
            } else {
                return null;
            }
        } else if (derive_function.equalsIgnoreCase("month")) {
            if ("TERADATA".equalsIgnoreCase(databaseType) || "ORACLE".equalsIgnoreCase(databaseType)
                    || "SQL Server".equalsIgnoreCase(databaseType) || "Netezza".equalsIgnoreCase(databaseType)
                    || "SAP Hana".equalsIgnoreCase(databaseType) || "SybaseIQ".equalsIgnoreCase(databaseType)
                    || "DB2".equalsIgnoreCase(databaseType) || "IGNITE".equalsIgnoreCase(databaseType)) {
                return IWConstants.MONTH_FORMAT;
            } else if ("MYSQL".equalsIgnoreCase(databaseType) || "MARIADB".equalsIgnoreCase(databaseType)) {
                return IWConstants.MYSQL_MONTH_FORMAT;
            } else if ("VERTICA".equalsIgnoreCase(databaseType)) {
                return IWConstants.VERTICA_SPLIT_MONTH_FORMAT;
            } else if ("REDSHIFT".equalsIgnoreCase(databaseType)) {
                return IWConstants.REDSHIFT_SPLIT_MONTH_FORMAT;
            } else if("BIGQUERY".equalsIgnoreCase(databaseType)){
                return IWConstants.BIGQUERY_MONTH_FORMAT;
            }else {
                return null;
            }
        } else if (derive_function.equalsIgnoreCase("month-num-overall")) {
            if ("TERADATA".equalsIgnoreCase(databaseType) || "ORACLE".equalsIgnoreCase(databaseType)
                    || "SQL Server".equalsIgnoreCase(databaseType) || "Netezza".equalsIgnoreCase(databaseType)
                    || "SAP Hana".equalsIgnoreCase(databaseType) || "SybaseIQ".equalsIgnoreCase(databaseType)
                    || "DB2".equalsIgnoreCase(databaseType) || "IGNITE".equalsIgnoreCase(databaseType)) {
                return IWConstants.MONTH_NUM_OVERALL_FORMAT;
            } else if ("MYSQL".equalsIgnoreCase(databaseType) || "MARIADB".equalsIgnoreCase(databaseType)) {
                return IWConstants.MYSQL_MONTH_NUM_OVERALL_FORMAT;
            } else if ("VERTICA".equalsIgnoreCase(databaseType)) {
                return IWConstants.VERTICA_SPLIT_MONTH_NUM_OVERALL_FORMAT;
            } else if ("REDSHIFT".equalsIgnoreCase(databaseType)) {
                return IWConstants.REDSHIFT_SPLIT_MONTH_NUM_OVERALL_FORMAT;
            } else {
                return null;
            }
        } else if (derive_function.equalsIgnoreCase("quarter")) {
            if ("TERADATA".equalsIgnoreCase(databaseType) || "ORACLE".equalsIgnoreCase(databaseType)
                    || "SQL Server".equalsIgnoreCase(databaseType) || "Netezza".equalsIgnoreCase(databaseType)
                    || "SAP Hana".equalsIgnoreCase(databaseType) || "DB2".equalsIgnoreCase(databaseType)
                    || "IGNITE".equalsIgnoreCase(databaseType)) {
                return IWConstants.QUARTER_FORMAT;
            } else if ("SybaseIQ".equalsIgnoreCase(databaseType)) {
                return IWConstants.SYBASE_QUARTER_FORMAT;
            } else if ("VERTICA".equalsIgnoreCase(databaseType)) {
                return IWConstants.VERTICA_SPLIT_QUARTER_FORMAT;
            } else if ("REDSHIFT".equalsIgnoreCase(databaseType)) {
                return IWConstants.REDSHIFT_SPLIT_QUARTER_FORMAT;
            } else if("BIGQUERY".equalsIgnoreCase(databaseType)){
                return IWConstants.BIGQUERY_SPLIT_QUARTER_FORMAT;
            } else {
                return null;
            }
        } else if (derive_function.equalsIgnoreCase("quarter-year")) {
            if ("TERADATA".equalsIgnoreCase(databaseType) || "ORACLE".equalsIgnoreCase(databaseType)
                    || "SQL Server".equalsIgnoreCase(databaseType) || "Netezza".equalsIgnoreCase(databaseType)
                    || "SAP Hana".equalsIgnoreCase(databaseType) || "SybaseIQ".equalsIgnoreCase(databaseType)
                    || "DB2".equalsIgnoreCase(databaseType) || "IGNITE".equalsIgnoreCase(databaseType)) {
                return IWConstants.QUARTER_YEAR_FORMAT;
            } else {
                return null;
            }
        } else if (derive_function.equalsIgnoreCase("year")) {
            if ("TERADATA".equalsIgnoreCase(databaseType) || "ORACLE".equalsIgnoreCase(databaseType)
                    || "SQL Server".equalsIgnoreCase(databaseType) || "Netezza".equalsIgnoreCase(databaseType)
                    || "SAP Hana".equalsIgnoreCase(databaseType) || "DB2".equalsIgnoreCase(databaseType)
                    || "IGNITE".equalsIgnoreCase(databaseType)) {
                return IWConstants.YEAR_FORMAT;
            } else if ("SybaseIQ".equalsIgnoreCase(databaseType)) {
                return IWConstants.SYBASE_YEAR_FORMAT;
            } else if ("MYSQL".equalsIgnoreCase(databaseType) || "MARIADB".equalsIgnoreCase(databaseType)) {
                return IWConstants.MYSQL_YEAR_FORMAT;
            } else if ("VERTICA".equalsIgnoreCase(databaseType)) {
                return IWConstants.VERTICA_SPLIT_YEAR_FORMAT;
            } else if ("REDSHIFT".equalsIgnoreCase(databaseType)) {
                return IWConstants.REDSHIFT_SPLIT_YEAR_FORMAT;
            } else if("BIGQUERY".equalsIgnoreCase(databaseType)){
                return IWConstants.BIGQUERY_YEAR_FORMAT;
            } else {
                return null;
            }
        } else if (derive_function.equalsIgnoreCase("year-month")) {
            if ("TERADATA".equalsIgnoreCase(databaseType) || "ORACLE".equalsIgnoreCase(databaseType)
                    || "SQL Server".equalsIgnoreCase(databaseType) || "Netezza".equalsIgnoreCase(databaseType)
                    || "SAP Hana".equalsIgnoreCase(databaseType) || "DB2".equalsIgnoreCase(databaseType)
                    || "IGNITE".equalsIgnoreCase(databaseType)) {
                return IWConstants.YEAR_MONTH_FORMAT;
            } else if ("MYSQL".equalsIgnoreCase(databaseType) || "MARIADB".equalsIgnoreCase(databaseType)) {
                return IWConstants.MYSQL_YEAR_MONTH_FORMAT;
            } else if ("VERTICA".equalsIgnoreCase(databaseType)) {
                return IWConstants.VERTICA_SPLIT_YEAR_MONTH_FORMAT;
            } else if ("REDSHIFT".equalsIgnoreCase(databaseType)) {
                return IWConstants.REDSHIFT_SPLIT_YEAR_MONTH_FORMAT;
            } else if ("SybaseIQ".equalsIgnoreCase(databaseType)) {
                throw new IWException("This Derive Function is not supported in Sybase ");
            } else if("BIGQUERY".equalsIgnoreCase(databaseType)){
                return IWConstants.BIGQUERY_YEAR_MONTH_FORMAT;
            } else {
                return null;
            }
        } else if (derive_function.equalsIgnoreCase("month-day")) {
            if ("TERADATA".equalsIgnoreCase(databaseType) || "ORACLE".equalsIgnoreCase(databaseType)
                    || "SQL Server".equalsIgnoreCase(databaseType) || "Netezza".equalsIgnoreCase(databaseType)
                    || "SAP Hana".equalsIgnoreCase(databaseType) || "DB2".equalsIgnoreCase(databaseType)
                    || "IGNITE".equalsIgnoreCase(databaseType)) {
                return IWConstants.MONTH_DAY_FORMAT;
            } else if ("MYSQL".equalsIgnoreCase(databaseType) || "MARIADB".equalsIgnoreCase(databaseType)) {
                return IWConstants.MYSQL_MONTH_DAY_FORMAT;
            } else if ("VERTICA".equalsIgnoreCase(databaseType)) {
                return IWConstants.VERTICA_SPLIT_MONTH_DAY_FORMAT;
            } else if ("REDSHIFT".equalsIgnoreCase(databaseType)) {
                return IWConstants.REDSHIFT_SPLIT_MONTH_DAY_FORMAT;
            } else if ("SybaseIQ".equalsIgnoreCase(databaseType)) {
                throw new IWException("This Derive Function is not supported in Sybase ");
            } else if("BIGQUERY".equalsIgnoreCase(databaseType)){
                return IWConstants.BIGQUERY_MONTH_DAY_FORMAT;
            } else {
                return null;
            }
        } else {
            throw new IWException("Unsupported derive function " + derive_function);
        }
    }


    public static String getChunkDeriveFormat(String databaseType, String derive_function) {
        if (derive_function.equalsIgnoreCase("day-num-in-month")) {
            if ("TERADATA".equalsIgnoreCase(databaseType) || "ORACLE".equalsIgnoreCase(databaseType)
                    || "SQL Server".equalsIgnoreCase(databaseType) || "DB2".equalsIgnoreCase(databaseType)
                    || "SybaseIQ".equalsIgnoreCase(databaseType) || "Netezza".equalsIgnoreCase(databaseType)
                    || "SAP Hana".equalsIgnoreCase(databaseType) || "IGNITE".equalsIgnoreCase(databaseType)) {
                return IWConstants.DAY_NUM_IN_MONTH_FORMAT;
            } else if ("MYSQL".equalsIgnoreCase(databaseType) || "MARIADB".equalsIgnoreCase(databaseType)) {
                return IWConstants.MYSQL_DAY_NUM_IN_MONTH_FORMAT;
            } else if ("VERTICA".equalsIgnoreCase(databaseType)) {
                return IWConstants.VERTICA_SPLIT_DAY_NUM_IN_MONTH_FORMAT;
            } else if ("REDSHIFT".equalsIgnoreCase(databaseType)) {
                return IWConstants.REDSHIFT_SPLIT_DAY_NUM_IN_MONTH_FORMAT;
            } else if("BIGQUERY".equalsIgnoreCase(databaseType)){
                return IWConstants.BIGQUERY_DAY_NUM_IN_MONTH_FORMAT_FORMAT;
            }
            else {
                return null;
            }
        } else if (derive_function.equalsIgnoreCase("month")) {
            if ("TERADATA".equalsIgnoreCase(databaseType) || "ORACLE".equalsIgnoreCase(databaseType)
                    || "SQL Server".equalsIgnoreCase(databaseType) || "DB2".equalsIgnoreCase(databaseType)
                    || "SybaseIQ".equalsIgnoreCase(databaseType) || "Netezza".equalsIgnoreCase(databaseType)
                    || "SAP Hana".equalsIgnoreCase(databaseType) || "IGNITE".equalsIgnoreCase(databaseType)) {
                return IWConstants.MONTH_FORMAT;
            } else if ("MYSQL".equalsIgnoreCase(databaseType) || "MARIADB".equalsIgnoreCase(databaseType)) {
                return IWConstants.MYSQL_MONTH_FORMAT;
            } else if ("VERTICA".equalsIgnoreCase(databaseType)) {
                return IWConstants.VERTICA_SPLIT_MONTH_FORMAT;
            } else if ("REDSHIFT".equalsIgnoreCase(databaseType)) {
                return IWConstants.REDSHIFT_SPLIT_MONTH_FORMAT;
            } else if("BIGQUERY".equalsIgnoreCase(databaseType)){
                return IWConstants.BIGQUERY_MONTH_FORMAT;
            }
            else {
                return null;
            }
        } else if (derive_function.equalsIgnoreCase("month-num-overall")) {
            if ("TERADATA".equalsIgnoreCase(databaseType) || "ORACLE".equalsIgnoreCase(databaseType)
                    || "SQL Server".equalsIgnoreCase(databaseType) || "DB2".equalsIgnoreCase(databaseType)
                    || "SybaseIQ".equalsIgnoreCase(databaseType) || "Netezza".equalsIgnoreCase(databaseType)
                    || "SAP Hana".equalsIgnoreCase(databaseType) || "IGNITE".equalsIgnoreCase(databaseType)) {
                return IWConstants.MONTH_NUM_OVERALL_FORMAT;
            } else if ("MYSQL".equalsIgnoreCase(databaseType) || "MARIADB".equalsIgnoreCase(databaseType)) {
                return IWConstants.MYSQL_MONTH_NUM_OVERALL_FORMAT;
            } else if ("VERTICA".equalsIgnoreCase(databaseType)) {
                return IWConstants.VERTICA_SPLIT_MONTH_NUM_OVERALL_FORMAT;
            } else if ("REDSHIFT".equalsIgnoreCase(databaseType)) {
                return IWConstants.REDSHIFT_SPLIT_MONTH_NUM_OVERALL_FORMAT;
            } else {
                return null;
            }
        } else if (derive_function.equalsIgnoreCase("quarter")) {
            if ("TERADATA".equalsIgnoreCase(databaseType) || "ORACLE".equalsIgnoreCase(databaseType)
                    || "SQL Server".equalsIgnoreCase(databaseType) || "DB2".equalsIgnoreCase(databaseType)
                    || "Netezza".equalsIgnoreCase(databaseType) || "SAP Hana".equalsIgnoreCase(databaseType)
                    || "IGNITE".equalsIgnoreCase(databaseType)) {
                return IWConstants.QUARTER_FORMAT;
            } else if ("SybaseIQ".equalsIgnoreCase(databaseType)) {
                return IWConstants.SYBASE_SPLIT_QUARTER_FORMAT;
            } else if ("VERTICA".equalsIgnoreCase(databaseType)) {
                return IWConstants.VERTICA_SPLIT_QUARTER_FORMAT;
            } else if ("REDSHIFT".equalsIgnoreCase(databaseType)) {
                return IWConstants.REDSHIFT_SPLIT_QUARTER_FORMAT;
            } else if("BIGQUERY".equalsIgnoreCase(databaseType)){
                return IWConstants.BIGQUERY_SPLIT_QUARTER_FORMAT;
            } else {
                return null;
            }
        } else if (derive_function.equalsIgnoreCase("quarter-year")) {
            if ("TERADATA".equalsIgnoreCase(databaseType) || "ORACLE".equalsIgnoreCase(databaseType)
                    || "SQL Server".equalsIgnoreCase(databaseType) || "DB2".equalsIgnoreCase(databaseType)
                    || "SybaseIQ".equalsIgnoreCase(databaseType) || "Netezza".equalsIgnoreCase(databaseType)
                    || "SAP Hana".equalsIgnoreCase(databaseType) || "IGNITE".equalsIgnoreCase(databaseType)) {
                return IWConstants.QUARTER_YEAR_FORMAT;
            } else {
                return null;
            }
        } else if (derive_function.equalsIgnoreCase("year")) {
            if ("TERADATA".equalsIgnoreCase(databaseType) || "ORACLE".equalsIgnoreCase(databaseType)
                    || "SQL Server".equalsIgnoreCase(databaseType) || "DB2".equalsIgnoreCase(databaseType)
                    || "Netezza".equalsIgnoreCase(databaseType) || "SAP Hana".equalsIgnoreCase(databaseType)
                    || "IGNITE".equalsIgnoreCase(databaseType)) {
                return IWConstants.YEAR_FORMAT;
            } else if ("SybaseIQ".equalsIgnoreCase(databaseType)) {
                return IWConstants.SYBASE_SPLIT_YEAR_FORMAT;
            } else if ("MYSQL".equalsIgnoreCase(databaseType) || "MARIADB".equalsIgnoreCase(databaseType)) {
                return IWConstants.MYSQL_YEAR_FORMAT;
            } else if ("VERTICA".equalsIgnoreCase(databaseType)) {
                return IWConstants.VERTICA_SPLIT_YEAR_FORMAT;
            } else if ("REDSHIFT".equalsIgnoreCase(databaseType)) {
                return IWConstants.REDSHIFT_SPLIT_YEAR_FORMAT;
            } else if("BIGQUERY".equalsIgnoreCase(databaseType)){
                return IWConstants.BIGQUERY_YEAR_FORMAT;
            } else {
                return null;
            }
        } else if (derive_function.equalsIgnoreCase("year-month")) {
            if ("TERADATA".equalsIgnoreCase(databaseType) || "ORACLE".equalsIgnoreCase(databaseType)
                    || "SQL Server".equalsIgnoreCase(databaseType) || "DB2".equalsIgnoreCase(databaseType)
                    || "Netezza".equalsIgnoreCase(databaseType) || "SAP Hana".equalsIgnoreCase(databaseType)
                    || "IGNITE".equalsIgnoreCase(databaseType)) {
                return IWConstants.YEAR_MONTH_FORMAT;
            } else if ("MYSQL".equalsIgnoreCase(databaseType) || "MARIADB".equalsIgnoreCase(databaseType)) {
                return IWConstants.MYSQL_YEAR_MONTH_FORMAT;
            } else if ("VERTICA".equalsIgnoreCase(databaseType)) {
                return IWConstants.VERTICA_SPLIT_YEAR_MONTH_FORMAT;
            } else if ("REDSHIFT".equalsIgnoreCase(databaseType)) {
                return IWConstants.REDSHIFT_SPLIT_YEAR_MONTH_FORMAT;
            } else if("BIGQUERY".equalsIgnoreCase(databaseType)){
                return IWConstants.BIGQUERY_YEAR_MONTH_FORMAT;
            } else {
                return null;
            }
        } else if (derive_function.equalsIgnoreCase("month-day")) {
            if ("TERADATA".equalsIgnoreCase(databaseType) || "ORACLE".equalsIgnoreCase(databaseType)
                    || "SQL Server".equalsIgnoreCase(databaseType) || "DB2".equalsIgnoreCase(databaseType)
                    || "Netezza".equalsIgnoreCase(databaseType) || "SAP Hana".equalsIgnoreCase(databaseType)
                    || "IGNITE".equalsIgnoreCase(databaseType)) {
                return IWConstants.MONTH_DAY_FORMAT;
            } else if ("MYSQL".equalsIgnoreCase(databaseType) || "MARIADB".equalsIgnoreCase(databaseType)) {
                return IWConstants.MYSQL_MONTH_DAY_FORMAT;
            } else if ("VERTICA".equalsIgnoreCase(databaseType)) {
                return IWConstants.VERTICA_SPLIT_MONTH_DAY_FORMAT;
            } else if ("REDSHIFT".equalsIgnoreCase(databaseType)) {
                return IWConstants.REDSHIFT_SPLIT_MONTH_DAY_FORMAT;
            } else if("BIGQUERY".equalsIgnoreCase(databaseType)){
                return IWConstants.BIGQUERY_MONTH_DAY_FORMAT;
            } else {
                return null;
            }
        } else {
            throw new IWException("Unsupported derive function " + derive_function);
        }
    }

    private static final Logger LOGGER = LoggerFactory
            .getLogger(IWUtil.class);

    private static List<String> lines;

    public static String removeNonAlplaNumericCharsAndKeyWords(String input) {
        String javaCompilable = ClassWriter.toJavaIdentifier(input);
        String formattedCandidate = javaCompilable.replaceAll("\\W+", "");
        if (formattedCandidate.substring(0, 1).matches("[a-zA-Z_]"))
            return formattedCandidate;
        else
            return "IW_" + formattedCandidate;
    }


    public static String replaceNonAlplaNumericChars(String input, String replace) {
        return input.replaceAll("[^A-Za-z0-9_ ]|[\\s]", replace);
    }

    public static ObjectId addfakeTPTJobStatus(String tableName, String jobId, String jobName) {
        store metadatastore = new store("");
        BasicDBObject q = new BasicDBObject();
        q.put("hadoopJobId", "extract-" + tableName);
        q.put("jobType", IWJob.JOB_TYPE.METADATA.name());
        q.put("jobId", new ObjectId(jobId));
        q.put("mapPercent", 0);
        q.put("reducePercent", 0);
        q.put("description", jobName);
        q.put("status", "RUNNING");
        q.put("duration", 0);
        q.put("createdAt", new Date());
        return metadatastore.insert("mr_jobs", q);
    }

    public static ObjectId addfakeExportJobStatus(String tableName, String jobId, String jobName) {
        store metadatastore = new store("");
        BasicDBObject q = new BasicDBObject();
        q.put("hadoopJobId", "exporting to " + tableName);
        q.put("jobType", IWJob.JOB_TYPE.METADATA.name());
        q.put("jobId", new ObjectId(jobId));
        q.put("mapPercent", 0);
        q.put("reducePercent", 0);
        q.put("description", jobName);
        q.put("status", "RUNNING");
        q.put("duration", 0);
        q.put("createdAt", new Date());
        return metadatastore.insert("mr_jobs", q);
    }

    public static boolean assertSchemaCrawled(String sourceID) {
        BasicDBObject sourceObj = (BasicDBObject) store.getObjectById("sources", new ObjectId(sourceID));
        if (sourceObj == null || sourceObj.isEmpty())
            return false;
        else
            return true;
    }

    public static String getSearchString(JSONObject table) {
        List<String> names = new ArrayList<String>();
        String tableName = (String) table.get("table");
        names.add(tableName);
        JSONArray keys = (JSONArray) table.get("columns");
        if (keys != null) {
            ListIterator<JSONObject> columnIterator = keys.listIterator();
            while (columnIterator.hasNext()) {

                JSONObject column = columnIterator.next();
                String colDescription = (String) column.get("description");
                String ColName = (String) column.get("name");
                if (colDescription != null) {
                    String[] description = colDescription.split(" ");
                    names.addAll(Arrays.asList(description));
                }
                names.add(ColName);
            }
        }
        return StringUtils.join(names, " ");
    }

    /**
     * @param encryptedPassword Encrypted password string
     * @return Decrypted Password String
     */
    public static String decryptPassword(String encryptedPassword) {
        try {
            String decryptedPassword = AES256.decryptData(Base64.getMimeDecoder().decode(encryptedPassword));
            return decryptedPassword;
        } catch (Exception ioEx) {
            throw new IWException("Error while decrypting password. ", GenricException.DECRYPT_PASSWORD_EXCEPTION);
        }
    }

    public static void addfakeFileDownloadJobStatus(String fileName, long duration, String jobId, int status) {

        store metadatastore = new store("");
        boolean success = status == 0;
        BasicDBObject q = new BasicDBObject();
        q.put("hadoopJobId", "Download-" + fileName);
        q.put("jobType", IWJob.JOB_TYPE.METADATA.name());
        q.put("jobId", new ObjectId(jobId));

        q.put("mapPercent", 100);
        q.put("reducePercent", 0);
        q.put("description", "Downloading file :" + fileName);
        if (success) {
            q.put("mapPercent", 100);
            q.put("reducePercent", 100);
            q.put("description", "Downloading file :" + fileName);
            q.put("status", "SUCCEEDED");
        } else {
            q.put("mapPercent", 100);
            q.put("reducePercent", 100);
            q.put("status", "FAILED");
        }
        q.put("duration", duration);
        q.put("createdAt", new Date());
        metadatastore.insert("mr_jobs", q);
    }

    public static void updatefakeTPTJobStatus(ObjectId mrjobID, long duration, int status) {
        store metadatastore = new store("");
        boolean success = status == 0;
        DBObject searchObj = new BasicDBObject();
        searchObj.put("_id", mrjobID);
        DBObject mrJobObject = store.getObjectById("mr_jobs", mrjobID);
        mrJobObject.removeField("status");
        mrJobObject.removeField("duration");
        mrJobObject.removeField("mapPercent");
        if (success) {

            mrJobObject.put("status", "SUCCEEDED");
            mrJobObject.put("mapPercent", 100);
        } else {
            mrJobObject.put("status", "FAILED");
            mrJobObject.put("mapPercent", 0);
        }
        mrJobObject.put("duration", duration);
        metadatastore.update("mr_jobs", mrJobObject, searchObj);
    }

    public static String getCurrentTimeStamp() {
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date now = new Date();
        return sdfDate.format(now);
    }

    public static String getLocalDate() {
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
        Date now = new Date();
        return sdfDate.format(now);
    }

    public static String getCurrentDate(){
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
        Date now = new Date();
        return sdfDate.format(now);
    }

    public static String getCharSet(DBObject tableObjectFromJob) {
        if (tableObjectFromJob.containsField("ingestion_configuration")) {
            DBObject configuration = (DBObject) tableObjectFromJob.get("ingestion_configuration");
            if (configuration.containsField("tpt_characterset")) {
                String charSet = (String) configuration.get("tpt_characterset");
                if (StringUtils.isEmpty(charSet))
                    charSet = "UTF8";
                return charSet;
            }
        }
        return "UTF8";
    }

    /**
     * Fails Table.
     *
     * @param tableId Table id of table failed
     * @param message failed reason
     * @param jobId internal job id
     * @param isCDC when true the isCrawled flag is left unchanged
     */
    public static void failTable(ObjectId tableId, String message, String jobId, boolean isCDC) {
        DBObject obj = store.getObjectById("tables", tableId);
        if(!isCDC ) {
            obj.put("isCrawled", false);
        }
        obj.get("origTableName").toString();
        store st = new store("");
        BasicDBObject search = new BasicDBObject();
        search.put("_id", obj.get("_id"));
        st.update("tables", obj, search);

        LOGGER.warn("********************************");
        LOGGER.warn(formatLogMessage("Crawl for table {} failed. " + message , tableId.toHexString(), "tables"));
        LOGGER.warn("********************************");
    }

    public static void successTable(ObjectId tableId, String jobCategory) throws IllegalArgumentException {
        DBObject obj = store.getObjectById("tables", tableId);
        LOGGER.info(jobCategory + " is the job category ");
        if(!jobCategory.equals("source_crawl_stage_tpt") && !jobCategory.equals("source_crawl_stage_bcp")
                && obj.get("target_columns") != null){
            obj.put("isCrawled", true);
        }
        store st = new store("");
        BasicDBObject search = new BasicDBObject();
        search.put("_id", obj.get("_id"));
        st.update("tables", obj, search);
    }

    public static String getUpdateStartTimeStringDateFormat(
            Date date) {
        if (date == null)
            return null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    public static void updateMaxLogSequenceNumber(String entityId, long maxLogSequenceNumber) {
        store metadatastore = new store("");
        LOGGER.info("Updating log sequence number to :" + maxLogSequenceNumber);
        ObjectId entityIDO = new ObjectId(entityId);
        DBObject tablesObj = store.getObjectById("tables", entityIDO);
        DBObject searchObj = new BasicDBObject();
        searchObj.put("_id", new ObjectId(entityId));
        tablesObj.put("maxLogSequenceNumber", maxLogSequenceNumber);
        metadatastore.update("tables", tablesObj, searchObj);
    }

    public static String extractHiveSchema(
            DBObject sourceObject) {
        String schema = null;
        String sourceType = (String) sourceObject.get("sourceType");
        if ("rdbms".equalsIgnoreCase(sourceType) || "csv".equalsIgnoreCase(sourceType) || "json".equalsIgnoreCase(sourceType) || "xml".equalsIgnoreCase(sourceType)) {
            schema = (String) ((DBObject) sourceObject.get("connection")).get("schema");
        }
        return schema.replace('.', '_');

    }

    public static Map<String, String> wrap(String[] keys, String[] values) {
        if (keys.length != values.length) {
            throw new IWException("Cannot have unequal length parallel arrays");
        }
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < keys.length; i++) {
            map.put(keys[i], values[i]);
        }
        return map;
    }

    public static int getNumReducers(long totalSizeInBytes, int numberOfSecondaryPartitions, ObjectId tableId) {
        int sec_partition_merge_red = IngestionConfig.getIntFromTable(IngestionGlobalParams.getJobObject(),
                tableId.toString(), "SEC_PARTITION_MERGE_RED", -1);
        if (sec_partition_merge_red == -1) {
            int numReducers = (int) (totalSizeInBytes / (IWConstants.MERGE_REDUCER_BLOCK_FACTOR * 1024L * 1024L));
            numReducers = numReducers > 1 ? numReducers : 2;
            if (numberOfSecondaryPartitions > 0) {
                if (numReducers > numberOfSecondaryPartitions) {
                    if (numReducers % numberOfSecondaryPartitions == 0) {
                        numReducers += 1;
                    }
                } else {
                    if (numberOfSecondaryPartitions % numReducers == 0) {
                        numReducers += 1;
                    }
                }
            }
            return numReducers;
        }
        return sec_partition_merge_red;
    }

    public static void sendToDistCache(Serializable object, Path path, Job job, boolean deleteIfExists) throws IOException {
        FileSystem fs = IngestionFileSystemUtil.getFileSystem(path.toString(), job.getConfiguration());
        if (deleteIfExists && fs.exists(path)) {
            fs.delete(path, true);
        }
        serialize(object, fs.create(path));
        job.addCacheFile(path.toUri());
    }

    public static void serialize(Serializable object, Path path, FileSystem fs, boolean deleteIfExists) throws IOException {
        if (deleteIfExists && fs.exists(path)) {
            fs.delete(path, true);
        }
        serialize(object, fs.create(path));
    }

    public static void serialize(Serializable obj, OutputStream outputStream) throws IOException {
        if (outputStream == null) {
            throw new IllegalArgumentException("The OutputStream must not be null");
        }
        ObjectOutputStream out = null;
        try {
            // stream closed in the finally
            out = new ObjectOutputStream(outputStream);
            out.writeObject(obj);

        } catch (IOException ex) {
            throw ex;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                throw ex;
            }
        }
    }

    /**
     * Tells whether a table  exists in  different source.
     */
    public static Boolean isDuplicateTable(
            String tableName, String sourceID) {
        store metadatastore = new store("");
        Boolean isTableExistsInOtherSources = false;
        DBObject query = new BasicDBObject();
        query.put("table", tableName);
        DBCursor dbc = metadatastore.find("tables", query);
        int tableCount = dbc.count();
        if (tableCount == 1) {
            DBObject table = store.findOne("tables", query);
            if (table.containsField("source")) {
                ObjectId tableSourceId = (ObjectId) table.get("source");
                if (!sourceID.equals(tableSourceId.toHexString())) {
                    isTableExistsInOtherSources = true;
                }
            } else {
                isTableExistsInOtherSources = false;
            }
        } else if (tableCount > 1) {
            isTableExistsInOtherSources = true;
        } else {
            isTableExistsInOtherSources = false;
        }
        return isTableExistsInOtherSources;
    }

    public static void createDirectory(String path, String jobId, String process) {
        LOGGER.info("Creating directory " + path);
        File directory = new File(path);
        if (!directory.exists()) {
            boolean success = directory.mkdirs();
            if (success) {
                LOGGER.info("Directory created");
            } else {
                LOGGER.info("Directory not created");
            }
        } else {
            LOGGER.info("Directory already exists skipping");
        }
    }

    public static void createDirectory(String path) {
        LOGGER.info("Creating directory " + path);
        File directory = new File(path);
        if (!directory.exists()) {
            boolean success = directory.mkdirs();
            if (success) {
                LOGGER.info("Directory created");
            } else {
                LOGGER.info("Directory not created");
            }
        } else {
            LOGGER.info("Directory already exists skipping");
        }
    }

    public static void addColumnsToMongo(ObjectId tableId, HashMap<String, DBObject> newColumns) {
        store metadatastore = new store("");
        DBObject searchObj = new BasicDBObject();
        searchObj.put("_id", tableId);
        DBObject obj = store.getObjectById("tables", tableId);
        BasicDBList source_columnList = (BasicDBList) obj.get("source_columns");
        BasicDBList columnList = (BasicDBList) obj.get("columns");
        for (String colName : newColumns.keySet()) {
            if (newColumns.containsKey(colName)) {
                DBObject newColumn = newColumns.get(colName);
                DBObject newColumnCopy = new BasicDBObject(newColumn.toMap());
                newColumn.put("at", source_columnList.size() + 1);
                source_columnList.add(newColumn);
                newColumnCopy.put("at", columnList.size() + 1);
                columnList.add(newColumnCopy);
            }
        }
        obj.put("source_columns", source_columnList);
        obj.put("columns", columnList);
        metadatastore.update("tables", obj, searchObj);
    }

    public static void removeIsCrawledFromMongo(ObjectId tableId){
        LOGGER.info("Removing isCrawled flag: ");
        DBObject tableObj = store.getObjectById("tables", tableId);
        tableObj.removeField("isCrawled");
        store st = new store("");
        BasicDBObject search = new BasicDBObject();
        search.put("_id", tableObj.get("_id"));
        st.update("tables", tableObj, search);
    }

    public static BasicDBObject getParentColumn(String partitionKey, DBObject obj){
        BasicDBList columnList = (BasicDBList) obj.get("columns");
        Iterator<Object> column = columnList.iterator();
        while (column.hasNext()){
            BasicDBObject col = (BasicDBObject) column.next();
            String name = (String) col.get("name");
            if(name.equalsIgnoreCase(partitionKey)){
                return col;
            }
        }
        return null;
    }

    public static BasicDBList getTableList(String jobId) {
        DBObject job = store.getObjectById("jobs", new ObjectId(jobId));
        BasicDBList tablesList = new BasicDBList();
        ObjectId sourceId = null;
        if (job != null) {
            DBObject params = (DBObject) job.get("params");
            sourceId = (ObjectId) job.get("entityId");
            DBObject source = store.getObjectById("sources", sourceId);
            if (params == null) {
                throw new AssertionError("Job ID:" + jobId + " does not contain param object in MongoDB");
            } else if (source == null) {
                throw new AssertionError("Source ID:" + sourceId + " not found in MongoDB");
            }
            if (source.containsField("sourceType") && "csv".equals(source.get("sourceType"))) {
                if (!source.containsField("tables")) {
                    Object jobCategoryObj = job.get("jobType");
                    String jobCategeory = null;
                    if (jobCategoryObj != null) {
                        jobCategeory = jobCategoryObj.toString();
                    }
                    if (jobCategeory.equalsIgnoreCase("fetch_metadata")) {
                        return null;
                    } else {
                        throw new AssertionError("tables for job is not specified");
                    }
                }
                BasicDBList oldtablesList = (BasicDBList) source.get("tables");
                for (Object tableIdObj : oldtablesList) {
                    ObjectId tableId = (ObjectId) tableIdObj;
                    DBObject newTable = new BasicDBObject();
                    newTable.put("_id", tableId);
                    tablesList.add(newTable);
                }
            } else {
                if (!params.containsField("tables")) {
                    Object jobCategoryObj = job.get("jobType");
                    String jobCategeory = null;
                    if (jobCategoryObj != null) {
                        jobCategeory = jobCategoryObj.toString();
                    }
                    if (jobCategeory.equalsIgnoreCase("fetch_metadata")) {
                        return null;
                    } else {
                        throw new AssertionError("tables for job is not specified");
                    }
                }
                BasicDBList tables = (BasicDBList) params.get("tables");
                Iterator<Object> iter = tables.iterator();
                while (iter.hasNext()) {
                    DBObject tableObj = (DBObject) iter.next();
                    tablesList.add(tableObj);
                }
            }
            return tablesList;

        } else {
            throw new AssertionError("Job ID:" + jobId + " not found in MongoDB.");
        }
    }

    public static BasicDBList getTablesFromSource(ObjectId sourceId) {
        DBObject source = store.getObjectById("sources", sourceId);
        if (source == null) {
            throw new IWException("source for sourceId " + sourceId + " doesnt exist.");
        } else {
            if (source.containsField("tables")) {
                BasicDBList tableIdList = (BasicDBList) source.get("tables");
                if (CollectionUtils.isEmpty(tableIdList))
                    throw new IWException("no tables in the source");
                return new store("").getObjectsByIds("tables", tableIdList);
            } else {
                throw new IWException("no tables field in the source");
            }
        }
    }

    public static BasicDBList getTablesFromSource(String sourceId) {
        return getTablesFromSource(new ObjectId(sourceId));
    }

    public static BasicDBList getTablesFromJob(String jobId) {
        ObjectId jobIDO = new ObjectId(jobId);
        DBObject job = store.getObjectById("jobs", jobIDO);
        BasicDBList tablesList = new BasicDBList();
        ObjectId sourceId = null;
        if (job != null) {
            DBObject params = (DBObject) job.get("params");
            sourceId = (ObjectId) job.get("entityId");
            DBObject source = store.getObjectById("sources", sourceId);
            if (params == null) {
                throw new AssertionError("Job ID:" + jobId + " does not contain param object in MongoDB");
            } else if (source == null) {
                throw new AssertionError("Source ID:" + sourceId + " not found in MongoDB");
            }
            if (source.containsField("sourceType") && "csv".equals(source.get("sourceType"))) {
                if (!source.containsField("tables")) {
                    throw new AssertionError("tables for job is not specified");
                }
                tablesList = (BasicDBList) source.get("tables");
            } else {
                if (!params.containsField("tables")) {
                    throw new AssertionError("tables for job is not specified");
                }
                BasicDBList tables = (BasicDBList) params.get("tables");
                Iterator<Object> iter = tables.iterator();
                while (iter.hasNext()) {
                    DBObject tableObj = (DBObject) iter.next();
                    tablesList.add(tableObj);
                }
            }
            return tablesList;

        } else {
            throw new AssertionError("Job ID:" + jobId + " not found in MongoDB.");
        }
    }

    public static String getMRJobName(String tableName, boolean isCDC, Chunk chunk, boolean isTPTorBCP) {
        return getMRJobName(tableName, isCDC, chunk, null, isTPTorBCP);
    }


    public static Boolean isDerivedColumn(String columnName, String sourceId, String tableId) {
        DBObject tableObject = store.getObjectById("tables", new ObjectId(tableId));
        BasicDBList columnList = (BasicDBList) tableObject.get("source_columns");
        Iterator<Object> column = columnList.iterator();
        while (column.hasNext()) {
            BasicDBObject col = (BasicDBObject) column.next();
            if (col.isEmpty())
                continue;
            String originalName = (String) col.get("origName");
            String modifiedName = (String) col.get("name");
            if ((columnName.equalsIgnoreCase(originalName) || columnName.equalsIgnoreCase(modifiedName))
                    && col.containsField("partition_key_derive_column")) {
                Boolean partition_key_derive_column = (Boolean) col.get("partition_key_derive_column");
                if (partition_key_derive_column) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String getParentColumn(String columnName, String sourceId, String tableId) {
        DBObject tableObject = store.getObjectById("tables", new ObjectId(tableId));
        BasicDBList columnList = (BasicDBList) tableObject.get("source_columns");
        Iterator<Object> column = columnList.iterator();
        while (column.hasNext()) {
            BasicDBObject col = (BasicDBObject) column.next();
            if (col.isEmpty())
                continue;
            String originalName = (String) col.get("origName");
            String modifiedName = (String) col.get("name");
            if ((columnName.equalsIgnoreCase(originalName) || columnName.equalsIgnoreCase(modifiedName))) {
                return (String) col.get("parent_col");
            }
        }
        return columnName;
    }

    public static void setSplitBy(Map<String, String> params, List<String> arguments) {
        int numMappers = 1;
        int numberOfSplits = 1;
        if (params.containsKey("iw_noMappers") && StringUtils.isNotEmpty(params.get("iw_noMappers"))) {
            numMappers = Integer.parseInt(params.get("iw_noMappers"));
        }
        if (params.containsKey("numberOFTableSplits") && StringUtils.isNotEmpty(params.get("numberOFTableSplits"))) {
            numberOfSplits = Integer.parseInt(params.get("numberOFTableSplits"));
        } else {
            numberOfSplits = numMappers;
        }
        if (params.containsKey("iw_splitBy")) {
            arguments.add("--split-by");
            arguments.add(params.get("iw_splitBy"));
            if (params.containsKey("boundary_query")) {
                String boundaryQuery = params.get("boundary_query");
                arguments.add("--boundary-query");
                arguments.add(boundaryQuery);
            }
            arguments.add("-m");
            arguments.add(numberOfSplits + "");
            arguments.add("--iw-max-number-of-parallel-map-tasks");
            arguments.add(numMappers + "");
        } else {
            arguments.add("-m");
            arguments.add("1");
            arguments.add("--iw-max-number-of-parallel-map-tasks");
            arguments.add("1");
        }
    }


    public static String getCurrentTime() {
        String startTime = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date now = new Date();
            startTime = sdf.format(now);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return startTime;
    }


    /**
     * @param job_Id        JobID
     * @param table_Id      TableID
     * @param nameValuePairs Map containing metrics name and value
     */
    public static void recordIngestMetrics(
            String job_Id,
            String table_Id,
            Map<String, Object> nameValuePairs) {
        recordMetrics(job_Id, table_Id, nameValuePairs, "metrics_table_ingestion");
    }

    public static void recordMetrics(
            String job_Id,
            String table_Id,
            Map<String, Object> nameValuePairs,
            String collectionName) {
        LOGGER.info("writing  for " + table_Id + " to " + collectionName);
        store mongoStore = new store("");
        BasicDBObject commands = new BasicDBObject();
        DBObject query = new BasicDBObject();
        query.put("job_id", new ObjectId(job_Id));
        query.put("table_id", new ObjectId(table_Id));

        DBObject object = new BasicDBObject();
        object.put("job_id", new ObjectId(job_Id));
        object.put("table_id", new ObjectId(table_Id));
        if (nameValuePairs != null) {
            for (Map.Entry<String, Object> pair : nameValuePairs.entrySet()) {
                if (pair.getKey().startsWith("$")) {
                    commands.put(pair.getKey(), pair.getValue());
                } else {
                    object.put(pair.getKey(), pair.getValue());
                }
            }
        }
        commands.put("$set", object);

        mongoStore.update(collectionName, commands, query);
    }

    public static void removePendingCDCJobIds(BasicDBList pendingCDCJobIdList, ObjectId tableId) {
        BasicDBObject deleteQuery = new BasicDBObject();
        deleteQuery.put("table_id", tableId);
        BasicDBObject in = new BasicDBObject();
        in.put("$in", pendingCDCJobIdList);
        deleteQuery.put("job_id", in);
        new store("").remove("pending_cdcs", deleteQuery);
    }

    public static void removePendingCDCJobIds(ObjectId pendingCDCJobId, ObjectId tableId) {
        BasicDBList list = new BasicDBList();
        list.add(pendingCDCJobId);
        removePendingCDCJobIds(list, tableId);
    }

    public static long getCurrentRowCount(ObjectId tableId) {
        DBObject tablesObj = store.getObjectById("tables", tableId);
        if (tablesObj != null && tablesObj.containsField("rowCount") && tablesObj.containsField("last_job_execution_time")) {
            return ((Long) tablesObj.get("rowCount"));
        }
        return 0L;
    }

    public static void toLowerCase(List<String> strings) {
        if (CollectionUtils.isEmpty(strings))
            return;
        ListIterator<String> iterator = strings.listIterator();
        while (iterator.hasNext()) {
            iterator.set(removeNonAlplaNumericChars(iterator.next()).toLowerCase());
        }
    }

    public static long updateMongoRowCount(
            String tableId,
            String jobId,
            String jobType,
            long sqoopCount,
            boolean isFullLoad) {
        DBObject tablesObj = store.getObjectById("tables", new ObjectId(tableId));
        tablesObj.get("origTableName").toString();
        LOGGER.warn(formatLogMessage("Updating row count for table {}.", tableId, "tables"));
        long currentCount = tablesObj.get("rowCount") == null ? 0 : Long.parseLong(tablesObj.get("rowCount").toString());
        long ret = currentCount;
        store metadataStore = new store("");
        DBObject query = new BasicDBObject();
        query.put("_id", new ObjectId(tableId));

        try {
            if (isFullLoad) {
                //Truncate Load
                LOGGER.info("Current number of records for this table is " + currentCount);
                LOGGER.info("Truncate reload brought  " + sqoopCount + " records.");
                LOGGER.info("Updating current records to " + sqoopCount + ".");
                tablesObj.put("rowCount", sqoopCount);
                ret = sqoopCount;
                metadataStore.update("tables", tablesObj, query);
                return ret;
            } else {
                LOGGER.info("Current number of records for this table is " + currentCount);
                LOGGER.info("Merged " + sqoopCount + " new records");
                long totalCount = sqoopCount + currentCount;
                LOGGER.info("Updating current records to " + sqoopCount +
                        " + " + currentCount + " = " + totalCount);
                ret = totalCount;
                DBObject update = new BasicDBObject();
                update.put("rowCount", sqoopCount);
                DBObject incr = new BasicDBObject();
                incr.put("$inc", update);
                metadataStore.update("tables", incr, query);
            }
        } catch (Exception ex) {
            LOGGER.warn(formatLogMessage("Couldnt update row count in mongo for table {} " + ex.getMessage(), tableId, "tables"));
        }
        return ret;
    }


    public static byte[] compress(
            byte[] bytes) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gzipOut = new GZIPOutputStream(baos);
        ObjectOutputStream objectOut = new ObjectOutputStream(gzipOut);
        objectOut.writeObject(bytes);
        objectOut.close();
        return baos.toByteArray();
    }

    public static byte[] decompress(
            byte[] compressed) throws IOException, ClassNotFoundException {
        ByteArrayInputStream bais = new ByteArrayInputStream(compressed);
        GZIPInputStream gzipIn = new GZIPInputStream(bais);
        ObjectInputStream objectIn = new ObjectInputStream(gzipIn);
        byte[] bytes = (byte[]) objectIn.readObject();
        objectIn.close();
        return bytes;
    }

    public static String[] convertToLowerCase(
            String[] array) {
        if (array == null)
            return array;

        String[] lowerCaseArray = new String[array.length];
        for (int i = 0; i < array.length; i++)
            lowerCaseArray[i] = array[i].toLowerCase();
        return lowerCaseArray;

    }

    public static String getNaturalKey(Map<String, String> map, List<String> naturalKeyColList) {
        StringBuilder sb = new StringBuilder();
        for (String columnName : naturalKeyColList) {
            if (map.get(columnName) != null) {
                sb.append(map.get(columnName).toString() + ":##:");
            } else
                sb.append("NULL:##:");
        }
        return DigestUtils.md5Hex(sb.toString());

    }

    /**
     * Sample method to add chunks
     */
    public static BasicDBList addChunks(String tableId) {
        ObjectId table_id = new ObjectId(tableId);
        BasicDBList list = new BasicDBList();
        DBObject chunk1 = new BasicDBObject();
        chunk1.put("value", "Thomas");
        chunk1.put("count", 0);
        chunk1.put("status", "");
        DBObject chunk2 = new BasicDBObject();
        chunk2.put("value", "Jhon");
        chunk2.put("count", 0);
        chunk2.put("status", "");
        list.add(chunk1);
        list.add(chunk2);

        DBObject table_chunk = new BasicDBObject();
        table_chunk.put("table_id", table_id);
        table_chunk.put("chunks", list);
        store store = new store("");

        DBObject query = new BasicDBObject();
        query.put("_id", table_id);
        store.update("table_chunks", table_chunk, query);

        DBObject returnChunk = new BasicDBObject();
        returnChunk.put("table_id", table_id);

        return (BasicDBList) store.findOne("table_chunks", returnChunk).get("chunks");
    }

    public static BasicDBList getChunks(DBObject tableObj) {
        if (tableObj.containsField("crawl_chunks")) {
            return (BasicDBList) tableObj.get("crawl_chunks");
        } else return new BasicDBList();
    }

    public static void updateChunkStatus(String jobId, String jobType, ObjectId tableId,
                                         String chunkValue, int count, String status) {
        LOGGER.info("Updating chunk " + chunkValue + " status to " + status);
        store store = new store("");
        DBObject query = new BasicDBObject();
        query.put("table_id", tableId);

        DBCursor cursor = store.find("table_chunks", query);
        if (cursor.size() == 0) {
            throw new IWException("No entries for the table in chunk collection");
        }
        if (cursor.size() > 1) {
            throw new IWException(
                    "More than one entries for the same table in chunk collection");
        }
        DBObject chunks = cursor.next();
        BasicDBList chunkList = (BasicDBList) chunks.get("chunks");

        if (chunkList == null || chunkList.isEmpty()) {
            throw new IWException("Chunklist for table" + tableId.toString() + " is empty");
        } else {
            Iterator<Object> iterator = chunkList.iterator();
            while (iterator.hasNext()) {
                Object object = iterator.next();
                DBObject chunk = (DBObject) object;
                if (((chunk.get("value") == null) && (chunkValue == null))
                        || ((chunk.get("value") != null) && (chunk.get("value").equals(chunkValue)))) {
                    chunk.put("count", count);
                    query.put("chunks.value", chunkValue);
                    DBObject chunkUpdate = new BasicDBObject();
                    chunkUpdate.put("chunks.$.status", status);
                    DBObject totalUpdate = new BasicDBObject();
                    totalUpdate.put("$set", chunkUpdate);
                    store.update("table_chunks", totalUpdate, query);
                }
            }
        }
    }

    public static long getChunkCount(String jobId, String jobType, ObjectId tableId,
                                     String chunkValue) {
        LOGGER.info("Retrieving chunk count for " + chunkValue + ".");
        store store = new store("");
        DBObject query = new BasicDBObject();
        query.put("table_id", tableId);

        DBCursor cursor = store.find("table_chunks", query);
        if (cursor.size() == 0) {
            throw new IWException("No entries for the table in chunk collection");
        }
        if (cursor.size() > 1) {
            throw new IWException(
                    "More than one entries for the same table in chunk collection");
        }
        DBObject chunks = cursor.next();
        BasicDBList chunkList = (BasicDBList) chunks.get("chunks");

        if (chunkList == null || chunkList.isEmpty()) {
            throw new IWException("Chunklist for table" + tableId.toString() + " is empty");
        } else {
            Iterator<Object> iterator = chunkList.iterator();
            while (iterator.hasNext()) {
                Object object = iterator.next();
                DBObject chunk = (DBObject) object;
                if (((chunk.get("value") == null) && (chunkValue == null))
                        || ((chunk.get("value") != null) && (chunk.get("value").equals(chunkValue)))) {
                    if (chunk.get("count") != null)
                        return Double.valueOf(chunk.get("count").toString()).longValue();
                    else
                        return 0L;
                }
            }
            throw new IWException("Chunk " + chunkValue + " not found");
        }
    }

    public static boolean validateChunkCount(String jobId, String jobType, ObjectId tableId, String chunkValue, String mrJobName) {
        boolean status = false;
        LOGGER.info(" validating chunk " + mrJobName);
        try {
            if (IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(), tableId.toString(), "validate_chunks", true)) {
                long chunkCount = getChunkCount(jobId, jobType, tableId, chunkValue);
                long retrievedRecords = getRetrievedRecords(jobId, mrJobName);
                status = retrievedRecords >= chunkCount;
                LOGGER.info(" chunk " + mrJobName + " validation " + (status ? "successful." : "unsuccessful."));
            } else {
                LOGGER.info(" chunk validation disabled.");
                status = true;
            }
        } catch (Throwable ex) {
            LOGGER.error("Error while validating chunk " + mrJobName);
            LOGGER.debug("Error while validating chunk " + Throwables.getStackTraceAsString(ex));
        }
        return status;
    }

    public static Set<String> crawledChunks(ObjectId tableId) {
        Set<String> crawledChunks = new HashSet<String>();
        store store = new store("");
        DBObject query = new BasicDBObject();
        query.put("table_id", tableId);

        DBCursor cursor = store.find("table_chunks", query);
        if (cursor.size() == 0) {
            throw new IWException("No entries for the table in chunk collection");
        }
        if (cursor.size() > 1) {
            throw new IWException(
                    "More than one entries for the same table in chunk collection");
        }
        DBObject chunks = cursor.next();
        BasicDBList chunkList = (BasicDBList) chunks.get("chunks");

        if (chunkList == null || chunkList.isEmpty()) {
            throw new IWException("Chunklist for table" + tableId.toString() + " is empty");
        } else {
            Iterator<Object> iterator = chunkList.iterator();
            while (iterator.hasNext()) {
                Object object = iterator.next();
                DBObject chunk = (DBObject) object;
                final String chunkStatus = (String) chunk.get("status");
                if (chunkStatus != null && chunkStatus.equals("success")) {
                    if (chunk.get("value") != null)
                        crawledChunks.add(chunk.get("value").toString());
                    else
                        crawledChunks.add(null);
                }
            }
        }
        return crawledChunks;
    }

    public static String getChunkStatus(String chunkValue, ObjectId tableId) {
        store store = new store("");
        DBObject query = new BasicDBObject();
        query.put("table_id", tableId);
        String chunkStatus = null;

        DBCursor cursor = store.find("table_chunks", query);
        if (cursor.size() == 0) {
            throw new IWException("No entries for the table in chunk collection");
        }
        if (cursor.size() > 1) {
            throw new IWException(
                    "More than one entries for the same table in chunk collection");
        }
        DBObject chunks = cursor.next();
        BasicDBList chunkList = (BasicDBList) chunks.get("chunks");

        if (chunkList == null || chunkList.isEmpty()) {
            throw new IWException("Chunklist for table" + tableId.toString() + " is empty");
        } else {
            Iterator<Object> iterator = chunkList.iterator();
            while (iterator.hasNext()) {
                Object object = iterator.next();
                DBObject chunk = (DBObject) object;
                if (((chunk.get("value") == null) && (chunkValue == null))
                        || ((chunk.get("value") != null) && (chunk.get("value").equals(chunkValue)))) {
                    if (chunk.containsField("status"))
                        chunkStatus = (String) chunk.get("status");
                }
            }
        }
        return chunkStatus;
    }

    public static String getSyncType(DBObject tableObj) {
        DBObject confObj = (DBObject) tableObj.get("ingestion_configuration");
        String syncType = (String) confObj.get("sync_type");
        if (syncType != null && !syncType.equals(""))
            return syncType;
        else
            return "";
    }

    public static String getSyncTypeFromCommittedConfiguration(DBObject tableObj) {
        DBObject confObj = (DBObject) tableObj.get("configuration");
        String syncType = (String) confObj.get("sync_type");
        if (syncType != null && !syncType.equals(""))
            return syncType;
        else
            return "";
    }

    public static String getSCDType(DBObject tableObjectFromJob) {
        DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
        String scdTyoe = (String) confObj.get("scd_type");
        if (scdTyoe != null && !scdTyoe.equals(""))
            return scdTyoe;
        else
            return "";
    }

    public static int getNumParallelMergeTasks(DBObject tableObjectFromJob) {
        DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
        Object obj = confObj.get("number_of_merge_parallel_secondary_partitions");
        if (obj != null) {
            int numTasks = Integer.parseInt(obj.toString());
            if (numTasks <= 0)
                throw new IWException("Field:(Number of Secondary Partitions to Merge in Parallel)" + " has to be greater than 0");
            return numTasks;
        }
        return IWConstants.NUM_PARALLEL_MEREGE_TASKS;
    }

    public static int getNumParallelInMemLoads(DBObject tableObjectFromJob) {
        DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
        Object obj = confObj.get("number_of_merge_parallel_inmemory_secondary_partitions");
        if (obj != null) {
            int numTasks = Integer.parseInt(obj.toString());
            if (numTasks <= 0)
                throw new IWException("Field:(Number of Secondary Partitions to load in-memory for Merge)" + " has to be greater than 0");
            return numTasks;
        }
        return IWConstants.NUM_PARALLEL_MERGE_INMEM_LOADS;
    }

    public static boolean isChunkingSupported(int sqlType) {
        if (((sqlType == Types.DATE) || (sqlType == Types.TIMESTAMP) || (sqlType == Types.CHAR) ||
                (sqlType == Types.VARCHAR) || (sqlType == Types.LONGVARCHAR) ||
                (sqlType == Types.NCHAR) || (sqlType == Types.NVARCHAR) ||
                (sqlType == Types.LONGNVARCHAR) || (sqlType == Types.INTEGER) ||
                (sqlType == Types.BIGINT) || (sqlType == Types.FLOAT) ||
                (sqlType == Types.NUMERIC) || (sqlType == Types.DECIMAL) || (sqlType == Types.DOUBLE) ||
                (sqlType == Types.TINYINT) || (sqlType == Types.SMALLINT) || (sqlType == Types.BIT))) {
            return true;
        } else {
            return false;
        }
    }


    public static boolean haveAllChunksCrawled(ObjectId tableId, String jobId, String jobType) {
        boolean status = false;
        try {
            LOGGER.info(formatLogMessage("Checking if all chunks for table {} are crawled successfully.", tableId.toHexString(), "tables"));
            store store = new store("");
            DBObject query = new BasicDBObject();
            query.put("table_id", tableId);

            DBCursor cursor = store.find("table_chunks", query);
            if (cursor.size() == 0)
                throw new IWException("No entries for the table in chunk collection");
            if (cursor.size() > 1)
                throw new IWException("More than one entries for the same table in chunk collection");
            DBObject chunks = cursor.next();
            BasicDBList chunkList = (BasicDBList) chunks.get("chunks");
            if (chunkList == null || chunkList.isEmpty()) {
                throw new IWException("Chunklist for table" + tableId.toString() + " is empty");
            } else {
                Iterator<Object> iterator = chunkList.iterator();
                while (iterator.hasNext()) {
                    Object object = iterator.next();
                    DBObject chunk = (DBObject) object;
                    final String chunkStatus = (String) chunk.get("status");
                    if (!"success".equals(chunkStatus)) {
                        LOGGER.info(formatLogMessage("One or more chunks are failed or not crawled for {}.", tableId.toHexString(), "tables"));
                        return false;
                    }
                }

            }
            LOGGER.info(formatLogMessage("All chunks crawled {}.", tableId.toHexString(), "tables"));
            status = true;
        } catch (Throwable ex) {
            LOGGER.info(formatLogMessage("Error occured while validating table {}.", tableId.toHexString(), "tables"));
        }
        return status;
    }

    public static String getTargetDir(ObjectId tableIdObject, String jobId, boolean isAppend, String name,
                                      boolean isTPTorBCP, boolean isCDC, boolean isSqdataLogBased) {
        if (IWConstants.isTextStorageEnabled && isTextStorageSelected(tableIdObject)) {
            return IWPathUtil.getSourceTableTPTPathWithTimestamp(tableIdObject);
        } else if (isCDC) {
            if (isTPTorBCP) {
                return IWPathUtil.getSourceTableTPTCDCTimestampPath(tableIdObject);
            } else if (isSqdataLogBased) {
                return IWPathUtil.getSourceTableSqdataCDCTimestampPath(tableIdObject);
            } else
                return IWPathUtil.getSourceTableTempPath(tableIdObject) + "/" + jobId + "/" + name + "/";
        } else if (isAppend) {
            if (isTPTorBCP) {
                return IWPathUtil.getSourceTableTPTTempPath(tableIdObject) + "/" + name + "/";
            } else {
                return IWPathUtil.getSourceTableTempPath(tableIdObject) + "/" + jobId + "/" + name + "/";
            }
        } else {
            if (isTPTorBCP) {
                return IWPathUtil.getSourceTableTPTFullLoadPath(tableIdObject);
            }
            return IWPathUtil.getSourceTableMergedTempPath(tableIdObject);
        }
    }

    public static boolean isTextStorageSelected(ObjectId tableIdObject) {
        DBObject tableObject = store.getObjectById("tables", tableIdObject);

        return isTextStorageSelected(tableObject);
    }

    public static boolean isTextStorageSelected(DBObject tableObject) {
        BasicDBObject ingestionConf = (BasicDBObject) tableObject.get("ingestion_configuration");
        if (ingestionConf.getString("storage_format").equalsIgnoreCase("text")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean renameTempTargetToOriginal(ObjectId tableIdObject, FileSystem fs) {
        Path tempPath = new Path(new Path(IWPathUtil.getSourceTableMergedTempPath(tableIdObject)).getParent().toString() + "/merged_temp");
        Path hiveLocation = new Path(IWPathUtil.getSourceTableMergedPath(tableIdObject));
        Path freshDataLocation = new Path(IWPathUtil.getSourceTableMergedTempPath(tableIdObject));
        try {
            if (fs.exists(hiveLocation)) {
                LOGGER.info("Moving data to temp location. " + hiveLocation + " to " + tempPath + " .");
                HDFSUtils.move(hiveLocation, tempPath, fs);
            }
            try {
                //If move fails. roll back to original.
                LOGGER.info("Moving new data to destination. " + freshDataLocation + " to " + hiveLocation + " .");
                HDFSUtils.move(freshDataLocation, hiveLocation, fs);
            } catch (Exception ex) {
                LOGGER.error("Moving data from " + freshDataLocation + " to " + hiveLocation + " failed with error: ", ex);
                LOGGER.info("Rolling back. Moving  " + tempPath + " to " + hiveLocation);
                HDFSUtils.move(tempPath, hiveLocation, fs);
                return false;
            }
            LOGGER.info("Deleting old data . Deleting   " + tempPath + ". ");
            HDFSUtils.delete(tempPath.toString());
            return true;
        } catch (IllegalArgumentException e) {
            LOGGER.error("Couldnt switch between temp and orig full load location. Data is crawled though." + Throwables.getStackTraceAsString(e));

        } catch (IOException e) {
            LOGGER.error("Couldnt switch between temp and orig full load location. Data is crawled though." + Throwables.getStackTraceAsString(e));
        }
        return false;
    }

    public static String getHiveTargetDir(ObjectId tableIdObject, String jobId, boolean isAppend, String name, boolean isCDC) {
        if (isCDC) {
            return IWPathUtil.getSourceTableCDCPath(tableIdObject);
        } else if (isAppend) {
            return IWPathUtil.getSourceTableTempPath(tableIdObject) + "/" + jobId + "/" + name + "/";
        }
        return IWPathUtil.getSourceTableMergedPath(tableIdObject);
    }

    public static String getCSVSourcePath(ObjectId tableIdObject, String jobId, boolean isAppend, String name, boolean isCDC) {
        if (isCDC) {
            return IWPathUtil.getSourceTableTPTCDCPath(tableIdObject);
        } else if (isAppend) {
            return IWPathUtil.getSourceTableTPTTempPath(tableIdObject) + "/" + name + "/";
        }
        return IWPathUtil.getSourceTableTPTFullLoadPath(tableIdObject);
    }

    public static void append(ObjectId tableIdObject, String targetDir, boolean isAppend,
                              String prefix, String jobId, String jobType, FileSystem fs,
                              FormatUtils formatUtils) throws IOException {
        if (isAppend) {
            Path path = new Path(IWPathUtil.getSourceTableMergedHivePath(tableIdObject, formatUtils.getFormatName()));
            if (!fs.exists(path)) {
                fs.mkdirs(path);
            }
            if (!IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(),
                    tableIdObject.toString(), "SKIP_RELOADED_CHUNKS", true)) {
                long deletedRecs = formatUtils.recursiveDeleteAndCount(path, fs, prefix + "_");
                updateMongoRowCount(tableIdObject.toString(), jobId, jobType, -deletedRecs, false);
            }
            HDFSUtils.recusriveDirMerge(new Path(targetDir),
                    path.getParent(), fs, prefix + "_", jobId, jobType, true);
        }
    }

    public static long getRetrievedRecords(String jobId, String description) {
        DBObject query = new BasicDBObject();
        store store = new store("");
        query.put("jobId", new ObjectId(jobId));
        query.put("description", description);
        DBCursor mrJobs = store.find("mr_jobs", query);
        if (mrJobs == null || mrJobs.size() == 0) {
            return 0L;
        } else {
            if (mrJobs.size() > 1)
                throw new IWException("MR job name " + description + " is not unique.");
            DBObject mrJob = mrJobs.next();
            boolean success = "SUCCEEDED".equals(mrJob.get("status"));
            if (!success) {
                return 0L;
            } else {
                Object ret = mrJob.get("numRecords");
                if (ret == null) {
                    return 0;
                } else {
                    return (long) ret;
                }
            }
        }
    }

    public static void resetTableRowCount(ObjectId tableId) {
        store store = new store("");
        DBObject query = new BasicDBObject();
        query.put("_id", tableId);
        DBObject rowCount = new BasicDBObject();
        rowCount.put("rowCount", 0L);
        DBObject update = new BasicDBObject();
        update.put("$set", rowCount);
        store.update("tables", update, query);
    }

    public static Connection getConnection(String driver, String url, String user, String password,
                                           String jobId, String jobType) {

        Connection conn = null;
        try {
            Class.forName(driver);
        } catch (ClassNotFoundException e) {
            LOGGER.error(e.getMessage());
        }
        try {
            conn = DriverManager.getConnection(url, user, password);


        } catch (SQLException e) {
            LOGGER.error(e.getMessage());
            throw new IWException("Error while connecting to database", e);
        }
        return conn;
    }

    public static void close(Connection conn, String jobId, String jobType) {

        try {
            if (conn != null)
                conn.close();
        } catch (SQLException e) {
            LOGGER.error(e.getMessage());
        }
    }

    public static String getFormattedTime(
            String timestamp) {
        String formattedTime = null;
        if (StringUtils.isEmpty(timestamp))
            return null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date now = sdf.parse(timestamp);
            formattedTime = sdf.format(now);
        } catch (Exception ex) {
            LOGGER.error(ExceptionUtils.getStackTrace(ex));
            throw new IWException("Error while formating time", ex);
        }
        return formattedTime;
    }

    public static long getMaxLogSequeceNumber(ObjectId tableId) {
        long sequenceNumber = 0;
        try {
            DBObject tableObject = store.getObjectById("tables", tableId);
            sequenceNumber = (long) tableObject.get("maxLogSequenceNumber");
            return sequenceNumber;
        } catch (Exception ex) {
            throw new IWException(ex);
        }

    }

    public static boolean isNotAdhocIngestion(String loadTime, String currCDCStartTime, String syncType) {
        if (syncType.equalsIgnoreCase("cdc-batch-id")) {
            return false;
        } else {
            boolean status = false;
            try {
                if (!currCDCStartTime.isEmpty() && currCDCStartTime != null) {
                    if (loadTime != null && !loadTime.contains(":"))
                        loadTime = loadTime + " 00:00:00";
                    if (currCDCStartTime != null && !currCDCStartTime.contains(":"))
                        currCDCStartTime = currCDCStartTime + " 00:00:00";

                    Timestamp recordTime = Timestamp.valueOf(loadTime);
                    Timestamp currTime = Timestamp.valueOf(currCDCStartTime);
                    if (recordTime.after(currTime))
                        status = true;
                    else status = false;
                } else status = true;
            } catch (Exception ex) {
                ex.printStackTrace();
                new IWException(ex);
            }
            LOGGER.info("STATUS:" + status);
            return status;
        }
    }

    public static String getHiveTableNameForTable(DBObject tableObjFromJob) {
        DBObject conf = (DBObject) tableObjFromJob.get("ingestion_configuration");
        if (conf == null) {
            return null;
        }
        return (String) conf.get("hive_table_name");
    }

    public static String getHiveTableNameForTable(String tableId) {
        DBObject query = new BasicDBObject();
        query.put("_id", new ObjectId(tableId));

        DBObject tableObj = store.findOne("tables", query);
        if (tableObj == null) {
            return null;
        }

        DBObject conf = (DBObject) tableObj.get("configuration");
        if (conf == null) {
            return null;
        }
        return (String) conf.get("hive_table_name");
    }

    public static String getHiveSchemaNameForTable(String tableId) {
        DBObject query = new BasicDBObject();
        query.put("_id", new ObjectId(tableId));

        DBObject tableObj = store.findOne("tables", query);
        if (tableObj == null) {
            return null;
        }

        ObjectId sourceId = (ObjectId) tableObj.get("source");

        try {
            return HiveUtils.getHiveSchemaName(sourceId.toHexString());
        } catch (Exception e) {
            throw new IWException(e);
        }
    }

    public static void registerForShutDown(int priority){
        LOGGER.info("registering job for shutdown hook");
        Thread runnable = new Thread() {
            public void run() {
                IWJob.processShutDownHook();
                TptBcpShutdownHookHandler.processShutDownHook();
            }
        };
        registerForShutDown(runnable,priority);
    }

    public static void registerForShutDown(Thread runnable, int priority) {
        runnable.setPriority(priority);
        ShutdownHookHandler.addHandler(runnable);
    }

    public static double getSpoolSpaceInTB(Connection con, String id)  {
        float spoolSpace=0;
        String accountName = id.toUpperCase();
        String splSpaceQry = "select sum(spoolspace)/1024/1024/1024/1024 as spoolSpace from dbc.dbase where accountname= ?";
        try {
            try (PreparedStatement prepStmt = con.prepareStatement(splSpaceQry)) {
                prepStmt.setString(1, accountName);
                try (ResultSet resultSet = prepStmt.executeQuery()) {
                    while (resultSet.next()) {
                        spoolSpace = resultSet.getFloat(1);
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
            throw new IWException("Error while getting spool space", ex);
        }
        return (double)spoolSpace;
    }

    public static String getUpdateDeltaTargetDir(ObjectId tableIdObject, String jobId, String suffix, boolean isCDC) {
        return IWPathUtil.getSourceTableTempPath(tableIdObject) + "/" + jobId + "/" + suffix + "/";
    }

    public static List<Column> getQueryOrderColumnsList(DBObject tableObject) {
        List<Column> colsList = new ArrayList<Column>();
        List<Column> tablecols= new ArrayList<Column>();
        final BasicDBList cols = (BasicDBList) tableObject.get("columns");
        Iterator<Object> iter = cols.iterator();
        while (iter.hasNext()) {
            DBObject colObj = (DBObject) iter.next();
            Boolean isAuditColumn = false ;
            if(colObj.containsField("isAuditColumn")){
                isAuditColumn = (Boolean)colObj.get("isAuditColumn");
            }

            if(isAuditColumn){
                colsList.add(new Column(colObj));
            }
            else {
                tablecols.add(new Column(colObj));
            }

        }
        colsList.addAll(tablecols);
        return colsList;
    }

    public static String getSchemaPatchTargetDir(ObjectId tableIdObject, boolean isTPTorBCP) {
        if (isTPTorBCP) {
            return IWPathUtil.getSourceTableSchemaPatchTPTPath(tableIdObject);
        }
        return IWPathUtil.getSourceTableSchemaPatchPath(tableIdObject);
    }

    public static boolean isExportOperatorSupported(DBObject tableObject) {
        final BasicDBList cols = (BasicDBList) tableObject.get("columns");
        Iterator<Object> iter = cols.iterator();
        while (iter.hasNext()) {
            DBObject colObj = (DBObject) iter.next();
            String type = (String) colObj.get("type");
            if (type.equalsIgnoreCase("CLOB") || type.equalsIgnoreCase("BLOB") ||
                    type.equalsIgnoreCase("LOB") || type.equalsIgnoreCase("JSON") ||
                    type.equalsIgnoreCase("XML")) {
                return false;
            }
        }
        return true;
    }

    public static boolean canCrawl(String chunkValue, ObjectId tableId) {
        String chunkStatus = getChunkStatus(chunkValue, tableId);
        if (chunkStatus == null)
            return true;
        if (IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(),
                tableId.toString(), "SKIP_RELOADED_CHUNKS", true)) {
            if ("failed".equals(chunkStatus))
                return true;
            else
                return false;
        }
        return true;
    }

    public static boolean convertToHiveFormat(String chunkValue, ObjectId tableId) {
        String chunkStatus = getChunkStatus(chunkValue, tableId);
        if("data_fetch_complete".equalsIgnoreCase(chunkStatus))
            return true;
        else
            return false;
    }

    public static void updateRetrievedRecs(String iwJobId, long numRecords, String jobName) {
        if (iwJobId == null || iwJobId.isEmpty())
            return;

        store store = new store("");
        ObjectId iwJobIdObj = new ObjectId(iwJobId);
        DBObject jobQuery = new BasicDBObject();
        jobQuery.put("_id", iwJobIdObj);
        DBObject jobObj = new BasicDBObject();
        jobObj.put("numRecords", numRecords);
        DBObject update = new BasicDBObject("$set", jobObj);
        store.update("jobs", update, jobQuery);

        DBObject query = new BasicDBObject();
        query.put("description", jobName);
        query.put("jobId", iwJobIdObj);
        store.update("mr_jobs", update, query);
    }

    public static List<String> getNamesOfErrorTables(String tableName){
        List<String> errorTableList = new ArrayList<String>();
        errorTableList.add(tableName+"_ERR_1");
        errorTableList.add(tableName+"_ERR_2");
        return errorTableList;
    }

    public static String getTempTableName(String origTableName){
        return "TEMP_IW_"+origTableName;
    }

    public static String getHiveDateCastTableName(String origTableName){
        return "date_cast_"+origTableName;
    }

    public static String cleanHDFSPath(String path){
        return path.replace(":", "");
    }

    public static void clearMongoCatalogTable(ObjectId tableId) {
        clearMongoCatalogTable(tableId, "files_ingestion",
                "files_ingestion_audit");
    }

    public static void clearMongoCatalogTable(ObjectId tableId,
            String collectionName, String auditCollectionName){
        LOGGER.info("Clearing mongo for old files");
        BasicDBObject queryObj = new BasicDBObject();
        queryObj.put("tableId", tableId);
        store mongoStore = new store("");
        mongoStore.remove(collectionName, queryObj);
        mongoStore.remove(auditCollectionName, queryObj);
        LOGGER.info("mongo for old files cleared");
    }

    public static String getLogBasedCDCBoundingQuery(String dbSchema, String tableName, String startTime, String loadTime) {

        return "SELECT MIN(scn), MAX(scn) " +
                "FROM sys.v_$logmnr_contents " +
                "WHERE seg_owner = '" + escapeLiteral(dbSchema) + "' AND TABLE_NAME = '" + escapeLiteral(tableName.toUpperCase()) + "' AND OPERATION IN ('INSERT', 'DELETE', 'UPDATE') " +
                "";
    }

    public static void createDictionary(Connection conn, boolean isCDC, String syncType, String sourceId) {
        boolean useRedoLogDict = IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "USE_REDO_LOG_DICTIONARY", false);
        boolean buildDictBeforeCDC = IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "BUILD_DICTIONARY_BEFOR_CDC", IWConstants.BUILD_DICTIONARY_BEFOR_CDC);
        try {
            if (buildDictBeforeCDC && isCDC && syncType.equalsIgnoreCase("cdc-log")) {
                LOGGER.info("Building Dictionary for log miner");
                String dictionaryFileName = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(), "ORACLE_LOGMINER_DICTIONARY_FILE_NAME", IWConstants.ORACLE_LOGMINER_DICTIONARY_FILE_NAME);
                String procedure = "BEGIN dbms_logmnr_d.build(dictionary_filename => '" + escapeLiteral(dictionaryFileName) + "', dictionary_location =>'" + escapeLiteral(removeLastPathSeperator(IWPathUtil.getLogBasedDicitionaryPath(sourceId))) + "'); END;";
                if (useRedoLogDict){
                    procedure = "BEGIN dbms_logmnr_d.build(OPTIONS => DBMS_LOGMNR_D.STORE_IN_REDO_LOGS); END;";
                }
                executeStoredProcedure(conn, procedure);
                LOGGER.info("Building Dictionary completed successfully");
            }
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getStackTrace(e));
            throw new AssertionError("Exception while creating dictionary ", e);
        }
    }

    private static String escapeLiteral(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    private static String quoteIdentifier(String name, String escapeChar) {
        return escapeChar + String.valueOf(name).replace(escapeChar, escapeChar + escapeChar) + escapeChar;
    }

    private static String numericLiteral(String value) {
        try {
            new BigDecimal(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            throw new IWException("Batch id is not numeric: " + value);
        }
        return value;
    }

    private static <T> T extractColFromResultSet(ResultSet resultSet, T loadTime, String colName) throws SQLException {
        if (resultSet.next()) {
            do {
                loadTime = (T) resultSet.getObject(colName);
                LOGGER.info("next load time " + loadTime);
            } while (resultSet.next());
            return loadTime;
        }
        throw new IWException("No results found");
    }

    public static ResultSet executeQuery(Connection con, String query) {
        LOGGER.info("executing query " + query);
        try {
            ResultSet resultSet = null;
            PreparedStatement statement = con.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            resultSet = statement.executeQuery();
            return resultSet;
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getStackTrace(e));
            throw new AssertionError("Exception while running query " + query, e);
        }
    }

    public static int executeUpdate(Connection con, String query) throws SQLException {
        LOGGER.info("executing query " + query);
        PreparedStatement statement = null;
        try {
            statement = con.prepareStatement(query);
            int retVal = statement.executeUpdate();
            if (IWConstants.ENABLE_COMMIT_TRANSACTION) {
                con.commit();
            }
            return retVal;
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getStackTrace(e));
            LOGGER.error("Error while running statement " + query);
            throw new IWException(e, IngestionException.ERROR_RUNNING_QUERY);
        } finally {
            if (statement != null)
                statement.close();
        }
    }

    public static void executeStoredProcedure(Connection con, String procedure) throws SQLException {
        try {
            try (CallableStatement callableStatement = con.prepareCall(procedure + "")) {
                callableStatement.execute();
            }
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getStackTrace(e));
            throw new IWException(e);
        }
    }

    public static String removeLastPathSeperator(String str) {
        if (str != null && str.length() > 0 && str.charAt(str.length() - 1) == '/') {
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }

    public static Boolean writeSFTPFile(InputStream is, String fileName,
                                        String tempLocalPath, ObjectId tableId, long fileSize,
                                        int bufferSize) {
        String filePath = tempLocalPath + "/" + fileName;
        String partFilePath = filePath + ".part";
        File newFile = null;
        try {
            byte data[] = new byte[bufferSize];
            int count;
            newFile = new File(partFilePath);
            try (BufferedInputStream bis = new BufferedInputStream(is);
                 OutputStream os = new FileOutputStream(newFile);
                 BufferedOutputStream bos = new BufferedOutputStream(os)) {
                while ((count = bis.read(data)) > 0) {
                    bos.write(data, 0, count);
                }
            }
            LOGGER.debug(partFilePath + "Downloaded successfully");
            return renameFile(partFilePath, filePath);
        } catch (Exception e) {
            LOGGER.error(" failed downloading file : " + fileName + " because of " + Throwables.getStackTraceAsString(e));
            if (newFile != null)
                newFile.delete();
            return false;
        }
    }

    public static boolean renameFile(String origFilePath, String newFilePath) {
        LOGGER.debug("renaming file " + origFilePath + " to " + newFilePath);
        File partfile = new File(origFilePath);
        File newFile = new File(newFilePath);
        if (newFile.exists())
            newFile.delete();
        return partfile.renameTo(newFile);
    }

    public static long getMaxLogFileSequenceNumber(DBObject tableObject, Connection conn, boolean isCDC, String syncType, boolean isChunkLoad, boolean isFirstChunk, String dbtype, String sourceId) {
        long maxLogSequenceNumber = 0;
        if (!dbtype.equalsIgnoreCase("ORACLE")) {
            return 0;
        }
        ObjectId tableId = (ObjectId) tableObject.get("_id");
        if (isChunkLoad && !isFirstChunk) {
            maxLogSequenceNumber = getMaxLogSequeceNumber(tableId);
            return maxLogSequenceNumber;
        }
        try {
            if (syncType.equalsIgnoreCase("cdc-log")) {
                if (isCDC) {
                    maxLogSequenceNumber = getMaxLogSequeceNumber(tableId);
                } else {
                    maxLogSequenceNumber = getMaxLogSequenceNumberFromDB(conn, sourceId);
                }
            }
            return maxLogSequenceNumber;
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getStackTrace(e));
            throw new IWException(e);
        }
    }

    public static int getMaxLogSequenceNumberFromDB(Connection conn, String sourceId) {
        int maxLogSequenceNumber = 0;
        try {
            String view_name = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(), "ORACLE_ARCHIVE_LOG_INFO_OBJECT_NAME", "sys.v_$archived_log");
            String logFileSequenceColumnName = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(), "LOG_FILE_SEQUENCE_COLUMN_NAME", "SEQUENCE#");
            LOGGER.info("getting max log sequence number");
            Boolean IS_SECENDORY_LOG_LOCATION = SourceConfig.getBoolean(sourceId, "IS_SECENDORY_LOG_LOCATION", IWConstants.INCLUDE_CURRENT_LOG);
            int dest_id = SourceConfig.getInt(sourceId, "ORACLE_LOG_DESTINATION_ID", IWConstants.ORACLE_LOG_DESTINATION_ID);
            String query = null;
            if (IS_SECENDORY_LOG_LOCATION) {
                query = "SELECT max(" + logFileSequenceColumnName + ") as maxSequenceNumber FROM " + view_name + " where dest_id = " + dest_id + " and name is not null";
            } else {
                query = "SELECT max(" + logFileSequenceColumnName + ") as maxSequenceNumber FROM " + view_name + " where name is not null";
            }
            try (PreparedStatement statement = conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                 ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    do {
                        maxLogSequenceNumber = resultSet.getInt("maxSequenceNumber");
                    } while (resultSet.next());
                    LOGGER.info("Got max log sequence number" + maxLogSequenceNumber);
                } else {
                    throw new IWException("No results found");
                }
            }
            return maxLogSequenceNumber;
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getStackTrace(e));
            throw new IWException("Exception while getting max log number ", e);
        }
    }


    /**
     * Replaces each {} placeholder in the message with the entity id, the entity name, or both,
     * depending on IWConstants.LOG_ENTITY_LEVEL (id / name / id-name).
     */
    public static String formatLogMessage(String logMessage, String entityId, String collectionName) {
        return formatLogMessage(logMessage, Arrays.asList(entityId), collectionName);
    }

    public static String formatLogMessage(String logMessage, List<String> entityIdList, String collectionName) {
        List<String> entityNameList = new ArrayList<>();
        try {
            Preconditions.checkNotNull(entityIdList, "entityIdList can't be null");
            if (!IWConstants.LOG_ENTITY_LEVEL.equalsIgnoreCase("id")) {
                for (String entityId : entityIdList) {
                    entityNameList.add(getEntityName(entityId, collectionName));
                }
            }
            if (IWConstants.LOG_ENTITY_LEVEL.equalsIgnoreCase("id")) {

                for (String entityId : entityIdList) {
                    logMessage = logMessage.replaceFirst("[{][}]", entityId);
                }


            } else if (IWConstants.LOG_ENTITY_LEVEL.equalsIgnoreCase("name")) {

                for (int i = 0; i < entityIdList.size(); i++) {
                    String entityName = entityNameList.get(i);

                    if (entityName != "") {
                        logMessage = logMessage.replaceFirst("[{][}]", entityName);
                    } else
                        logMessage = logMessage.replaceFirst("[{][}]", entityIdList.get(i));
                }

            } else if (IWConstants.LOG_ENTITY_LEVEL.equalsIgnoreCase("id-name")) {

                for (int i = 0; i < entityIdList.size(); i++) {
                    logMessage = logMessage.replaceFirst("[{][}]", entityIdList.get(i) + " " + entityNameList.get(i));

                }
            }
        } catch (Exception ex) {
            LOGGER.error(ExceptionUtils.getMessage(ex));
        }
        return logMessage;
    }

    public static String getEntityName(String entityId, String collectionName) {
        String entityName = "";
        try {
            DBObject entityObj = store.getObjectById(collectionName, new ObjectId(entityId));
            Preconditions.checkNotNull(entityObj, "entityObj is null for entity-id: " + entityId);

            if (collectionName.equalsIgnoreCase("tables")) entityName = (String) entityObj.get("table");
            else entityName = (String) entityObj.get("name");
            return entityName;
        } catch (Exception ex) {
            LOGGER.error(ExceptionUtils.getMessage(ex));
            LOGGER.error("Mongo object doesn't found for entity-id {} " + entityId);
            return entityName;
        }
    }

    public static String getColAsStringFromDB(Connection conn, String tableName, String colName,
                                              String dbSchema, String dbType, String cdcType) {
        String maxColAsString = null;
        String escapeChar = null;
        try {
            String query = maxBatchIdInitalLoadSQLStmt(tableName, colName, dbSchema, dbType);
            if (CrawlHelper.isECBSource(IngestionGlobalParams.sourceObj) && !"HIVE".equalsIgnoreCase(dbType)) {
                return String.format("{{{%s}}}", query);
            }
            try (PreparedStatement statement = conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                 ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    do {
                        Object col = resultSet.getObject("maxColString");
                        if (col == null) {
                            col = cdcType.equalsIgnoreCase("cdc-batch-id") ? Integer.MIN_VALUE : "0001-01-01 00:00:00";
                        }
                        maxColAsString = col.toString();
                    } while (resultSet.next());
                    LOGGER.info("max " + colName + " from " + tableName + " is " + maxColAsString);
                } else {
                    throw new IWException("No results found");
                }
                return maxColAsString;
            } catch (SQLException e) {
                LOGGER.error(ExceptionUtils.getStackTrace(e));
                throw new IWException("Exception while closing sql exception ", e);
            }
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getStackTrace(e));
            throw new IWException("Exception while getting col name as string ", e);
        }
    }

    public static String maxBatchIdInitalLoadSQLStmt(String tableName, String colName, String dbSchema, String dbType) {
        String query;
        String escapeChar = null;
        if (dbType.equalsIgnoreCase("MYSQL") || dbType.equalsIgnoreCase("MARIADB") || dbType.equalsIgnoreCase("HIVE")) {
            escapeChar = "`";
        } else {
            escapeChar = "\"";
        }
        LOGGER.info("getting max " + colName + " from " + tableName);
        query = "SELECT max(" + quoteIdentifier(colName, escapeChar) + ") as maxColString FROM " + quoteIdentifier(dbSchema, escapeChar) + "." + quoteIdentifier(tableName, escapeChar) + "";
        LOGGER.info("getting max query: " + query);
        return query;
    }

    public static String getColAsStringFromDBForCDC(Connection conn, String tableName, String colName,
                                                    String dbSchema, String dbType, String cdcType, String maxBatchId) {
        String maxColAsString = null;
        String escapeChar = null;
        try {
            String query = cdcMaxBatchIdSQLStmt(tableName, colName, dbSchema, dbType, maxBatchId);
            if (CrawlHelper.isECBJob(IngestionGlobalParams.getJobObject())) {
                return String.format("{{{%s}}}", query);
            }
            try (PreparedStatement statement = conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                 ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    do {
                        Object col = resultSet.getObject("maxColString");
                        if (col == null) {
                            col = cdcType.equalsIgnoreCase("cdc-batch-id") ? Integer.MIN_VALUE : "0001-01-01 00:00:00";
                        }
                        maxColAsString = col.toString();
                    } while (resultSet.next());
                    LOGGER.info("max " + colName + " from " + tableName + " is " + maxColAsString);
                } else {
                    throw new IWException("No results found");
                }
            } catch (SQLException e) {
                LOGGER.error(ExceptionUtils.getStackTrace(e));
                throw new IWException("Exception while closing sql exception ", e);
            }
            return maxColAsString;
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getStackTrace(e));
            throw new IWException("Exception while getting col name as string ", e);
        }
    }

    public static String cdcMaxBatchIdSQLStmt(String tableName, String colName, String dbSchema, String dbType, String maxBatchId) {
        String query;
        String escapeChar = null;
        if (dbType.equalsIgnoreCase("MYSQL") || dbType.equalsIgnoreCase("MARIADB") || dbType.equalsIgnoreCase("HIVE")) {
            escapeChar = "`";
        } else {
            escapeChar = "\"";
        }
        LOGGER.info("getting max " + colName + " from " + tableName + " for cdc");

        query = "SELECT max(" + quoteIdentifier(colName, escapeChar) + ") as maxColString FROM " + quoteIdentifier(dbSchema, escapeChar) + "."
                + quoteIdentifier(tableName, escapeChar) + " where " + quoteIdentifier(colName, escapeChar) + " >= " + numericLiteral(maxBatchId);

        LOGGER.info("getting max query for cdc: " + query);
        return query;
    }

    public static void updateMaxBatchId(String tableId, String maxbatchidStr, boolean isCDC) {
        if (StringUtils.isEmpty(maxbatchidStr)) return;
        store metadatastore = new store("");

        ObjectId entityIDO = new ObjectId(tableId);
        DBObject tablesObj = store.getObjectById("tables", entityIDO);
        String finalMaxBatchId = null;
        if (isCDC) {
            String maxBatchIdFromTableObj = (String) tablesObj.get("last_ingested_cdc_value");
            if (isNotAdhocIngestionForBatchId(maxbatchidStr, maxBatchIdFromTableObj)) {
                finalMaxBatchId = maxbatchidStr;
            } else {
                LOGGER.info("The max Batch-ID for the given job is less that that of previous max Batch-ID. This is Adhoc Ingestion ...");
                finalMaxBatchId = maxBatchIdFromTableObj;
            }
        }
        else {
            finalMaxBatchId = maxbatchidStr;
        }

        LOGGER.info("Updating max batch id to :" + finalMaxBatchId);
        DBObject searchObj = new BasicDBObject();
        searchObj.put("_id", new ObjectId(tableId));
        tablesObj.put("last_ingested_cdc_value", finalMaxBatchId);
        metadatastore.update("tables", tablesObj, searchObj);
    }

    private static boolean isNotAdhocIngestionForBatchId(String maxbatchidStr, String maxBatchIdFromTableObj) {
        BigDecimal newBatchId = new BigDecimal(maxbatchidStr);
        BigDecimal storedBatchId = new BigDecimal(maxBatchIdFromTableObj);
        BigDecimal maxBatchId = newBatchId.max(storedBatchId);

        if (maxBatchId.compareTo(newBatchId) == 0) {
            return true;
        } else {
            return false;
        }
    }

    private static Object getObject(DBObject dbObject, String fieldName, Object _default) {
        Object field = get(dbObject, fieldName);
        if (field == null) {
            LOGGER.info(field + " not specified. Using default " + _default);
            return _default;
        }
        LOGGER.info(" Using " + field + " as " + fieldName);
        return field;
    }

    private static char getChar(DBObject dbObject, String fieldName, char _default) {
        String field;
        field = (String) get(dbObject, fieldName);
        if (StringUtils.isEmpty(field)) {
            LOGGER.info(field + " not specified. Using default " + _default);
            return _default;
        }
        if (field.length() > 1) {
            throw new IWException(field + " field is supposed to be a char. Looks like it is a string.");
        }
        LOGGER.info(" Using " + field + " as " + fieldName);
        return field.charAt(0);
    }

    private static Object get(DBObject obj, String name) {
        if (obj.containsField(name)) {
            return obj.get(name);
        }
        throw new IWException("Object does not contain " + name + " field");
    }

    private static Object getNonNull(DBObject obj, String name) {
        Object result = get(obj, name);
        if (result != null) {
            return result;
        }
        throw new IWException(name + "is null.");
    }

    private static String getNonEmpty(DBObject obj, String name) {
        String val = (String) getNonNull(obj, name);
        if (val.trim().isEmpty()) {
            throw new IWException((name + " cannot be empty"));
        }
        return val;
    }

    public static String getStorageFormat(DBObject tableObjectFromJob) {
        DBObject conf = (DBObject) get(tableObjectFromJob, "ingestion_configuration");
        return getStorageFormat(tableObjectFromJob, conf);
    }

    public static String getStorageFormatFromGlobalConf(DBObject tableObjectFromJob) {
        DBObject conf = (DBObject) get(tableObjectFromJob, "configuration");
        return getStorageFormat(tableObjectFromJob, conf);
    }

    public static String getStorageFormat(DBObject tableObjectFromJob, DBObject conf) {
        String format = null;
        if (conf.containsField("storage_format")) {
            format = getObject(conf, "storage_format", IWConstants.SERIALFORMAT).toString();
            return SerializationFormat.valueOf(format.toUpperCase()).name();
        } else {
            throw new IWException("storage_format is not specified for the table " + tableObjectFromJob.get("origTableName"));
        }

    }

    public static boolean isHistoryViewRequired(DBObject tableObjectFromJob) {
        DBObject conf = (DBObject) get(tableObjectFromJob, "ingestion_configuration");
        if (conf.containsField("generate_history_view") && conf.get("generate_history_view") != null) {
            return (Boolean) conf.get("generate_history_view");
        } else {
            throw new IWException("generate_history_view is not specified for the table " + tableObjectFromJob.get("origTableName"));
        }
    }

    public static boolean isAppendOnlyTable(DBObject tableObj) {
        return IngestionConfig.getBooleanFromTable(
                IngestionGlobalParams.getJobObject(),
                tableObj.get("_id").toString(),
                "INCREMENTAL_APPEND_MODE",
                false);
    }

    public static Object getColumnsFromTable(String fieldName, ObjectId tableId) {
        DBObject tableObj = store.getObjectById("tables", tableId);
        return tableObj.get(fieldName);
    }

    public static String getTempDBName(String dbSchema, String sourceID) {
        String tempDBName = IngestionConfig.getStringFromSource(
                IngestionGlobalParams.getJobObject(),
                "TEMP_DATABASE_NAME", "");
        if (StringUtils.isEmpty(tempDBName)) {
            LOGGER.info("No temp database specified trying to create table in same schema");
            return dbSchema;
        } else {
            LOGGER.info("Temp database is specified for temp log table");
            return tempDBName;
        }
    }

    public static String getDatabaseType(DBObject sourceObject) {
        DBObject conf = (DBObject) get(sourceObject, "connection");
        if (conf.containsField("database"))
            return (String) conf.get("database");
        else
            return null;
    }

    public static String getHivePassword() {
        return decryptPassword(IWConf.getConfig().getString("hiveUserPassword"));
    }

    public static String getImpalaPassword() {
        return decryptPassword(IWConf.getConfig().getString("impalaUserPassword", ""));

    }

    public static void storeLastMergedTimeStamp(ObjectId tableId) {
        DBObject update = new BasicDBObject();
        update.put("last_merged_timestamp", new Date());
        store.set("tables", update, tableId);
    }

    public static void storeLastIngestedCDCWatermark(ObjectId tableId) {
        DBObject update = new BasicDBObject();
        update.put("last_ingested_cdc_watermark", new Date());
        store.set("tables", update, tableId);
    }

    public static boolean isTsDir(FileStatus tsDir) {
        if (!tsDir.isDirectory()) {
            return false;
        }
        try {
            Long.parseLong(tsDir.getPath().getName());
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    public static DBObject getTableFromJob(String jobId, String tableId) {
        BasicDBList tableForJobs = getTableList(jobId);
        for (Object object : tableForJobs) {
            DBObject tableFromJob = (DBObject) object;
            ObjectId tableIdFromJob = (ObjectId) tableFromJob.get("_id");
            if (tableId.equals(tableIdFromJob.toString())) {
                return tableFromJob;
            }
        }
        throw new IWException("table with tableid " + tableId + " not found in the job table list");
    }

    public static String tableJsonForMR(DBObject tableObj, DBObject tableObjFromJob) {
        DBObject newTableObject = (DBObject) JSON.parse(tableObj.toString());
        newTableObject.put("ingestion_configuration", CrawlHelper.getTableConf(tableObjFromJob));
        return newTableObject.toString();
    }

    public static String tableJsonForMR(DBObject tableObj, String jobId) {
        DBObject tableObjFromJob = getTableFromJob(jobId, tableObj.get("_id").toString());
        return tableJsonForMR(tableObj, tableObjFromJob);
    }

    public static void overwriteTableConf(DBObject intendedConf, ObjectId tableId, ObjectId sourceId) {
        BasicDBObject updatedKeys = new BasicDBObject();
        Set<String> keysToUpdate = new HashSet<String>();
        keysToUpdate.addAll(intendedConf.keySet());
        keysToUpdate.addAll(IWConstants.restructure_changes);
        if(!keysToUpdate.isEmpty()) {
            for (String key : keysToUpdate) {
                Object value = intendedConf.get(key);
                putIntendedValToTableConf(updatedKeys, key, value, getDefaultConfig(key, sourceId.toString(), tableId.toString()));
            }
        }
        boolean isParquet = intendedConf.get("storage_format").toString().equalsIgnoreCase("parquet");
        addExecutionEngines(IWConfigManager.isClouderaImpalaSupportEnabled(), updatedKeys, isParquet
        );
        LOGGER.info("updating following conf in table configurations " + updatedKeys);
        BasicDBObject dbObject = new BasicDBObject();
        dbObject.put("configuration", updatedKeys);
        store.set("tables", dbObject, tableId);
    }

    public static void addDefaultsAfterSchemaCrawl(DBObject tableObject) {
        Object ingestionConfigurationObject = tableObject.get("ingestion_configuration");
        Object configurationObject = tableObject.get("configuration");
        DBObject configuration;
        if (configurationObject != null) {
            configuration = (BasicDBObject) configurationObject;
        } else
            configuration = new BasicDBObject();
        if (ingestionConfigurationObject != null && ((BasicDBObject) ingestionConfigurationObject).get("hive_table_name") != null) {
            DBObject ingestionConfiguration = (BasicDBObject) ingestionConfigurationObject;

            String hiveTableName = (String) ingestionConfiguration.get("hive_table_name");
            configuration.put("hive_table_name", hiveTableName);
        }
        if (configuration.get("read_supported_engines") == null) {
            addExecutionEngines(IWConfigManager.isClouderaImpalaSupportEnabled(), configuration, false);
        }
        tableObject.put("configuration", configuration);
    }

    public static boolean isTableCrawled(DBObject tableObject) {
        return !isTableNotCrawled(tableObject);
    }

    public static boolean isTableNotCrawled(DBObject tableObject) {
        Object stateObject = tableObject.get("state");
        if(stateObject == null) return true;
        String state = (String) stateObject;
        if (state.isEmpty() || state.equalsIgnoreCase("blank") || state.equalsIgnoreCase("data_inconsistent") || state.equalsIgnoreCase("crawling")
                || state.equalsIgnoreCase("seg_load_blank") || state.equalsIgnoreCase("seg_load_crawling") || state.equalsIgnoreCase("seg_load_ready")) {
            return true;
        }
        return false;
    }

    public static void addDefaultsAfterSchemaCrawl(ObjectId tableId) {
        DBObject tableObject = store.getObjectById("tables", tableId);
        addDefaultsAfterSchemaCrawl(tableObject);
        store tablestore = new store("");
        tablestore.update("tables", (BasicDBObject) tableObject, tableId);
    }

    public static void addDefaultsAfterSchemaCrawl(JSONObject tableObject) {
        DBObject tableDBObject = (DBObject) JSON.parse(tableObject.toString());
        addDefaultsAfterSchemaCrawl(tableDBObject);
        for (Object key : tableDBObject.keySet()) {
            tableObject.put(key, tableDBObject.get((String) key));
        }
    }

    public static Object getDefaultConfig(String key, String sourceId, String tableId) {

        if (key.equals("partition_key")) {
            return new BasicDBList();
        } else if (key.equals("natural_key")) {
            return new BasicDBList();
        } else if (key.equals("number_of_secondary_partitions")) {
            return SourceConfig.getInt(sourceId.toString(), "number_of_secondary_partitions", IWConstants.numberOfSecondaryPartition);
        } else if (key.equals("storage_format")) {
            return SourceConfig.getString(sourceId.toString(), "storage_format", IWConstants.SERIALFORMAT);
        } else if (key.equals("sync_type")) {
            return SourceConfig.getString(sourceId.toString(), "sync_type", "full-load");
        } else if (key.equals("history_view_required")) {
            return IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(), tableId, "history_view_required", true);
        }

        return null;
    }

    private static void putIntendedValToTableConf(BasicDBObject updatedKeys, String key, Object value, Object _default) {
        if (value != null) {
            updatedKeys.put(key, value);
        } else {
            updatedKeys.put(key, _default);
        }
    }

    /**
     * Builds the MR job name for a table crawl, a chunk crawl or a CDC fetch.
     */
    public static String getMRJobName(String tableName, boolean isCDC, Chunk chunk, Map<String, String> iwParams, boolean isTPTorBCP) {
        String prefix = "CRAWLING ";
        if (isTPTorBCP) {
            prefix = "EXTRACTING ";
        }
        if (isCDC) return tableName + ":Fetching cdc records";

        if (chunk == null) {
            return prefix + tableName;
        }
        if (iwParams != null) iwParams.put("chunk_value", chunk.getChunkValue());

        if (chunk.getChunkValue() == null) return prefix + tableName + ",chunk:NULL";

        return prefix + tableName + ",chunk:" + chunk.getChunkValue();
    }

    public static void main(String args[]) throws ParseException {

        String json = "{\"object_name\":\"SQDATA.EMP\",\"alias\":\"T_EMP\",\"stck\":\"00d628d513cafd79c0\",\"timestamp\":\"2019-05-22T17:09:50Z\",\"change_op\":\"I\",\"seq\":\"1\",\"after_image\":{\"empno\":\"995251\",\"firstnme\":\"HOMER\",\"midinit\":\"X\",\"lastname\":\"DUDE\",\"workdept\":\"A00\",\"phoneno\":\"A1A1\",\"hiredate\":\"1965-12-01\",\"job\":\"CEO     \",\"edlevel\":18,\"sex\":\"M\",\"birthdate\":\"1933-08-14\",\"salary\":78999.00,\"bonus\":1000.00,\"comm\":4220.00}}";
        JsonParser p = new JsonParser();
        JsonElement ele = p.parse(json.toString());
        ObjectId tableId = new ObjectId("5d036b2462f97c39457e9373");
        BasicDBObject tableObject = (BasicDBObject) store.getObjectById("tables", tableId);
        String tableJsonString = tableObject.toJson();
        StructDatatype structDatatype = Utils.getDatatype(tableJsonString, false);
        System.out.println(structDatatype);
        Utils.toTypeInfo(structDatatype, FormatUtilsFactory.getFormatUtil("ORC"));
        Object hiveObj = Utils.getHiveObject(prepare(ele), preprocess(structDatatype), JsonPaserFactory.getParser("GSON"));
        System.out.println(hiveObj.toString());
    }

    private static StructDatatype preprocess(StructDatatype structDatatype) {
        Map<String, Datatype> elements = structDatatype.getElements();
        Map<String, Datatype> elementsNew = new LinkedHashMap<>();
        for (Map.Entry<String, Datatype> entry : elements.entrySet()) {
            String name = entry.getKey();
            Datatype datatype = entry.getValue();
            datatype.setNodeName(name.toLowerCase());
            if (datatype.getSqlType() == Types.DATE) {
                datatype.setHiveName(name.toLowerCase());
                datatype.setFormat("yyyy-MM-dd");
                DateTimeFormatter joda = DateTimeFormat.forPattern("yyyy-MM-dd");
                datatype.setDateParser(joda);
                elementsNew.put(name.toLowerCase(), datatype);
            } else {
                elementsNew.put(name.toLowerCase(), datatype);
            }
        }
        StructDatatype newDt = new StructDatatype(elementsNew);
        newDt.getHiveNameToOrigName();
        Utils.toTypeInfo(newDt, FormatUtilsFactory.getFormatUtil("ORC"));
        return newDt;
    }

    private static Object prepare(JsonElement ele) {
        return ele.getAsJsonObject().get("after_image").getAsJsonObject();
    }

    public static String removeNonAlplaNumericChars(
            String input) {
        String javaCompilable = ClassWriter.toJavaIdentifier(input);
        String formattedCandidate = javaCompilable.replaceAll("\\W+", "");
        if (formattedCandidate.substring(0, 1).matches("[a-zA-Z_]"))
            return formattedCandidate;
        else
            return "IW_" + formattedCandidate;
    }

    public static List<String> removeNonAlphaNumericChars(List<String> inputs) {
        List<String> cleanedInput = new ArrayList<>();
        for(String input : inputs){
            cleanedInput.add(removeNonAlplaNumericChars(input));
        }
        return cleanedInput;
    }

    public static String getString(DBObject dbObject, String fieldName, String _default) {
        String field;
        field = (String) get(dbObject, fieldName);
        if (StringUtils.isEmpty(field)) {
            LOGGER.info(fieldName + " not specified. Using default " + _default);
            return _default;
        }
        LOGGER.info(" Using " + field + " as " + fieldName);
        return field;
    }

    public static String getLocalTimeStamp() {
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date now = new Date();
        return sdfDate.format(now);
    }

    public static Integer getNumberOfReducers(DBObject tableObjFromJob) {
        Integer numOfReducers = IWConstants.sqoopNumberOfReducers;   //default number of reducers
        if (tableObjFromJob.containsField("ingestion_configuration")) {
            DBObject configuration = (DBObject) tableObjFromJob.get("ingestion_configuration");
            if (configuration.containsField("number_of_reducers")) {
                Integer numOfReducersPerTable = (Integer) configuration.get("number_of_reducers");
                if (numOfReducersPerTable != null && numOfReducersPerTable > 0)

                    numOfReducers = numOfReducersPerTable;
            }
        }
        return numOfReducers;
    }


    public static Integer getNumberOfSecondaryPartitions(DBObject tableObjectFromJob) {
        if (tableObjectFromJob.containsField("ingestion_configuration")) {
            DBObject configuration = (DBObject) tableObjectFromJob.get("ingestion_configuration");
            if (configuration.containsField("number_of_secondary_partitions")) {
                Integer numberOfSecondaryPartitionPerTable = (Integer) configuration.get("number_of_secondary_partitions");
                if (numberOfSecondaryPartitionPerTable != null && numberOfSecondaryPartitionPerTable > 0) {
                    return numberOfSecondaryPartitionPerTable;
                }
            }
        }
        throw new IWException("number_of_secondary_partitions is not specified for the table " + tableObjectFromJob.get("origTableName"));
    }


    public static List<String> partitionKey(DBObject tableObjectFromJob) {

        List<String> partitionKeys = new ArrayList<>();

        if (tableObjectFromJob.containsField("ingestion_configuration")) {
            DBObject configuration = (DBObject) tableObjectFromJob.get("ingestion_configuration");
            partitionKey(configuration, partitionKeys);
        }

        return partitionKeys;
    }

    public static List<String> partitionKeyFromGlobalConf(DBObject tableObjectFromJob) {

        List<String> partitionKeys = new ArrayList<>();

        if (tableObjectFromJob.containsField("configuration")) {
            DBObject configuration = (DBObject) tableObjectFromJob.get("configuration");
            partitionKey(configuration, partitionKeys);
        }

        return partitionKeys;
    }


    public static List<String> partitionKey(DBObject configuration, List<String> partitionKeys) {
        if (configuration.containsField("partition_key")) {
            BasicDBList partitionKeyList = (BasicDBList) configuration.get("partition_key");
            if (!CollectionUtils.isEmpty(partitionKeyList)) {
                for (int i = 0; i < partitionKeyList.size(); i++) {
                    DBObject partitionObj = (DBObject) partitionKeyList.get(i);
                    String partitionKey = (String) partitionObj.get("partition_key_column");
                    if (partitionObj.containsField("partition_key_derive_column") && (partitionObj.containsField("partition_key_derive_function") || (partitionObj.containsField("partition_key_regex") && partitionObj.containsField("partition_key_regex_extract_format")))) {
                        String deriveColumn = (String) partitionObj.get("partition_key_derive_column");
                        if (deriveColumn != null && !deriveColumn.isEmpty()) partitionKeys.add(deriveColumn);
                        else partitionKeys.add(partitionKey);
                    } else partitionKeys.add(partitionKey);
                }
            }
        }
        return partitionKeys;
    }

    public static String getOriginalColumnName(DBObject tableObj, String columnName) {
        LOGGER.info(tableObj.get("source_columns").toString());
        String originalName = null;
        BasicDBList columnList = (BasicDBList) tableObj.get("source_columns");
        Iterator<Object> column = columnList.iterator();
        while (column.hasNext()) {
            LOGGER.info("Inside column list");
            BasicDBObject col = (BasicDBObject) column.next();
            if (col.isEmpty())
                continue;
            LOGGER.info(col.get("name").toString());
            String modifiedName = (String) col.get("name");
            LOGGER.info("modifiedName" + modifiedName);
            String modified = col.get("name").toString();
            LOGGER.info("modified" + modified);
            if (modifiedName != null && !modifiedName.isEmpty() && modifiedName.equals(columnName)) {
                LOGGER.info("Inside if");
                LOGGER.info(col.get("origName").toString());
                originalName = (String) col.get("origName");
                LOGGER.info(originalName);
                break;
            }
        }
        return originalName;
    }

    public static List<String> naturalKeyFromTable(DBObject tableObjectFromJob) {
        DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
        BasicDBList naturalKeyObj = (BasicDBList) confObj.get("natural_key");
        List<String> naturalKey = new ArrayList<String>();
        if (naturalKeyObj != null && !naturalKeyObj.isEmpty()) {
            for (int i = 0; i < naturalKeyObj.size(); i++) {
                naturalKey.add((String) naturalKeyObj.get(i));
            }
            Collections.sort(naturalKey);
            return naturalKey;
        }
        return null;
    }

    public static void saveToMongo(String tableId, String jobId, TypeInfo orderedSchema) {
        BasicDBObject orderedHiveSchema = new BasicDBObject();
        orderedHiveSchema.put("orderedHiveSchema", orderedSchema.toString());
        store.set("tables", orderedHiveSchema, new ObjectId(tableId));
    }

    public static String getSlidingWindowMaxBatchId(Connection conn, DBObject confObj, String tableName, String colName,
                                                    String dbSchema, String dbType, boolean isStartbatchIdSpecified, boolean isEndbatchIdSpecified) {
        String maxColAsString = null;
        String escapeChar = null;
        ResultSet rs = null;
        try {
            if (dbType.equalsIgnoreCase("MYSQL") || dbType.equalsIgnoreCase("MARIADB")) {
                escapeChar = "`";
            } else {
                escapeChar = "\"";
            }
            LOGGER.info("getting max " + colName + " from " + tableName + " within given sliding window");
            String startBatchId = null;
            String endBatchId = null;
            String query = null;
            if (isStartbatchIdSpecified && isEndbatchIdSpecified) {
                startBatchId = (String) confObj.get("cdc_start_batchid");
                endBatchId = (String) confObj.get("cdc_end_batchid");
                query = "SELECT max(" + quoteIdentifier(colName, escapeChar) + ") as maxColString FROM " +
                        quoteIdentifier(dbSchema, escapeChar) + "." + quoteIdentifier(tableName, escapeChar) + " where ( " + quoteIdentifier(colName, escapeChar) + " > " +
                        numericLiteral(startBatchId) + " and " + quoteIdentifier(colName, escapeChar) + " <= " + numericLiteral(endBatchId) + ")";
            } else if (isStartbatchIdSpecified) {
                startBatchId = (String) confObj.get("cdc_start_batchid");
                query = "SELECT max(" + quoteIdentifier(colName, escapeChar) + ") as maxColString FROM " +
                        quoteIdentifier(dbSchema, escapeChar) + "." + quoteIdentifier(tableName, escapeChar) + " where " + quoteIdentifier(colName, escapeChar) + " > " + numericLiteral(startBatchId);
            } else {
                endBatchId = (String) confObj.get("cdc_end_batchid");
                query = "SELECT max(" + quoteIdentifier(colName, escapeChar) + ") as maxColString FROM " +
                        quoteIdentifier(dbSchema, escapeChar) + "." + quoteIdentifier(tableName, escapeChar) + " where " + quoteIdentifier(colName, escapeChar) + " <= " + numericLiteral(endBatchId);
            }

            rs = executeQuery(conn, query);
            if (rs.next()) {
                do {
                    Object col = rs.getObject("maxColString");
                    if (col == null) {
                        throw new IWException("Got null value for max " + colName + " from " + tableName);
                    }
                    maxColAsString = col.toString();
                } while (rs.next());
                LOGGER.info("max " + colName + " from " + tableName + " is " + maxColAsString);
            } else {
                throw new IWException("No results found");
            }
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getStackTrace(e));
            throw new AssertionError("Exception while getting max log number ", e);
        }
        finally {
            if(rs != null)
            {
                try {
                    Statement statement = rs.getStatement();
                    rs.close();
                    statement.close();
                } catch (SQLException e) {
                    throw new IWException("Exception while getting column name as string and closing result set ", e);
                }
            }
        }
        return maxColAsString;
    }

    public static Boolean containsIgnoreCase(List<String> list, String value){
        for(int i=0;i<list.size();i++){
            if(list.get(i).equalsIgnoreCase(value))
                return true;
        }
        return false;
    }

    public static String combineIterableToRegex(Iterable<String> iterable){
        final String joined = StringUtils.join(iterable, ".*|.*");
        return ".*"+joined+".*";
    }



    public static BasicDBList getBasicDbList(Iterable<String> pendingCDCJobIds) {
        BasicDBList list = new BasicDBList();
        for (String cdcJobId : pendingCDCJobIds) {
            list.add(new ObjectId(cdcJobId));
        }
        return list;
    }

    /**
     * @return Decrypted SSL Trust Store Password String
     */
    public static String  getSSLTrustPassword(){
        return decryptPassword(IWConf.getConfig().getString("iw_hive_ssl_truststore_passwd"));
    }

    /**
     * @return Decrypted Ingestion Trust Store Password String
     */
    public static String  getIngestionTrustStorePassword(){
        return decryptPassword(IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(), "ingestion_truststore_password", ""));
    }

    /**
     * @return Decrypted Sqoop Trust Store Password String
     */
    public static String  getSqoopTrustStorePassword(){
        return decryptPassword(IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(), "sqoop_truststore_password", ""));
    }

    public static void removePendingCDCJobIdsForTable(ObjectId tableId) {
        BasicDBObject deleteQuery = new BasicDBObject();
        deleteQuery.put("table_id", tableId);
        new store("").remove("pending_cdcs", deleteQuery);
    }

    public static void removePendingStageprocessJobsForTable(ObjectId tableId) {
        BasicDBObject deleteQuery = new BasicDBObject();
        deleteQuery.put("table_id", tableId);
        new store("").remove("pending_stage_processes", deleteQuery);
    }

    public static void removePendingMergeJobIdsForTable(ObjectId tableId) {
        BasicDBObject deleteQuery = new BasicDBObject();
        deleteQuery.put("table_id", tableId);
        new store("").remove("pending_merges", deleteQuery);
    }

    public static String getSparkMaster() {
        return IWConf.getConfig().getString("spark_master");
    }

    public static String getSparkConfigPath() {
        return IWConf.getConfig().getString("spark_config_path", "/etc/spark2/conf/spark-defaults.conf");
    }

    public static String getSparkMaster(DBObject config) throws Exception {
        String sparkMaster = "local[4]";
        if (config.containsField("streaming_engine_configuration")) {
            DBObject obj = (DBObject) config.get("streaming_engine_configuration");
            if (obj.containsField("engine_master")) {
                sparkMaster = (String) obj.get("engine_master");
                if (sparkMaster.equalsIgnoreCase("yarn")) return sparkMaster;

                String val = IWConstants.SPARK_STREAMING_MASTER;
                if (StringUtils.isEmpty(val))
                    throw new IWException("Spark master cannot be empty please specify spark_master at conf.properties");
                return val;
            }
        }

        return sparkMaster;
    }

    public static String getSparkDeployMode(DBObject config) throws Exception {
        String deploy_mode = "client";
        if (config.containsField("streaming_engine_configuration")) {
            DBObject obj = (DBObject) config.get("streaming_engine_configuration");
            if (obj.containsField("deploy_mode")) {
                deploy_mode = (String) obj.get("deploy_mode");

            }
        }
        return deploy_mode;
    }

    public static void rollBackCDCFileMove(String jobId, ObjectId tableId, FileSystem fs){
        Path sourceTableCDCPath = null;
        try {
            sourceTableCDCPath = new Path(IWPathUtil.getSourceTableCDCPath(tableId));
            removePendingCDCJobIds(new ObjectId(jobId), tableId);
            HDFSUtils.recursiveDelete(sourceTableCDCPath, fs, jobId);
        } catch (Throwable ex) {
            String error =
                    "Rollback failed!!. Please perform the following steps to make sure there are no consistency issues in data.\n" +
                            "1.Please manually delete the pending cdc entries for tableId:"
                            + tableId.toString() + " and jobId:" + jobId + " from milerix metastore.\n" +
                            "2.Pleany manually delete all the files(recursively) in the path" + sourceTableCDCPath + " where the file starts with " + jobId;
            LOGGER.error(error);
            throw new RuntimeException(error, ex);
        }
    }

    public static Properties getPropertiesFromPath(String path) {
        try {
            Properties properties = new Properties();
            File file = new File(path);
            try (FileInputStream inputStream = new FileInputStream(file)) {
                properties.load(inputStream);
            }
            return properties;
        } catch (IOException e) {
            LOGGER.error("Error reading file " + path, e);
            return null;
        }
    }

    public static void addSupportingEngines(String databaseType, JSONObject newConfiguration) {
        if (databaseType.equalsIgnoreCase("HIVE")) {
            ArrayList<String> readSupportedEngines = new ArrayList<>(Arrays.asList("HIVE", "IMPALA", "SPARK"));
            newConfiguration.put("read_supported_engines", readSupportedEngines);
            newConfiguration.put("write_supported_engines", new ArrayList<>());
        } else if (databaseType.equalsIgnoreCase("MAPRDB")) {
            ArrayList<String> readSupportedEngines = new ArrayList<>(Arrays.asList("HIVE", "IMPALA"));
            newConfiguration.put("read_supported_engines", readSupportedEngines);
            newConfiguration.put("write_supported_engines", new ArrayList<>());
        }
    }

    public static void addExecutionEngines(boolean isImpala, DBObject updatedKeys, boolean isParquet) {
        ArrayList<String> readSupportedEngines = new ArrayList<>(Arrays.asList("HIVE"));
        ArrayList<String> writeSupportedEngines = new ArrayList<>(Arrays.asList("HIVE"));
        if (isImpala) {
            readSupportedEngines.add("IMPALA");
        }
        readSupportedEngines.add("SPARK");
        updatedKeys.put("read_supported_engines", readSupportedEngines);
        updatedKeys.put("write_supported_engines", writeSupportedEngines);
    }

    public static String buildOriginalCsvFromColList(List<String> columnList, Character escape,
                                                     String delimiter, Character openQuote,
                                                     String nullString) {
        List<String> cols = new ArrayList<String>();
        String esc = escape == '\\' ? "\\\\" : escape.toString();
        String openQuo = openQuote.toString();
        for (String col : columnList) {
            if (col != null) {
                if (openQuote != '\u0000') {
                    col = col.replaceAll(Pattern.quote(openQuo), esc + Matcher.quoteReplacement(openQuo));
                    col = openQuo + col + openQuo;
                } else
                    col = col.replaceAll(Pattern.quote(delimiter), esc + Matcher.quoteReplacement(delimiter));
                cols.add(col);
            } else {
                cols.add(nullString);
            }
        }
        return StringUtils.join(cols, delimiter);
    }

    public static void setDefaultIngestionConfigurationOptions(JSONObject obj, String hiveTableName, String sourceID, String databaseType) {
        JSONObject newConfiguration = new JSONObject();
        newConfiguration.put("hive_table_name", hiveTableName);
        newConfiguration.put("sync_type", SourceConfig.getString(sourceID, "sync_type", "full-load"));
        newConfiguration.put("storage_format", SourceConfig.getString(sourceID, "storage_format", IWConstants.SERIALFORMAT));
        newConfiguration.put("natural_key", obj.get("natural_key"));
        obj.remove("natural_key");
        newConfiguration.put("partition_key", obj.get("partition_key"));
        obj.remove("partition_key");
        newConfiguration.put("split_by_key", obj.get("split_by_key"));
        obj.remove("split_by_key");
        newConfiguration.put("number_of_secondary_partitions", SourceConfig.getInt(sourceID, "number_of_secondary_partitions", IWConstants.numberOfSecondaryPartition));
        newConfiguration.put("generate_history_view", SourceConfig.getBoolean(sourceID, "history_view_required", IWConstants.HISTORY_VW_REQUIRED));
        if (databaseType.equalsIgnoreCase("HIVE") || databaseType.equalsIgnoreCase("MAPRDB")) {
            addSupportingEngines(databaseType, newConfiguration);
        }
        obj.put("ingestion_configuration", newConfiguration);
        if (databaseType.equalsIgnoreCase("HIVE") || databaseType.equalsIgnoreCase("MAPRDB")) {
            addSupportingEngines(databaseType, newConfiguration);
            obj.put("configuration", newConfiguration);
        }

    }

    public static boolean isMaprDbSource(String sourceID) {
        store metadatastore = new store("");
        DBObject source = store.getObjectById("sources", new ObjectId(sourceID));
        String sourceSubType = (String) source.get("sourceSubtype");
        if ("MAPRDB".equalsIgnoreCase(sourceSubType)) return true;
        else return false;
    }

    public static BasicDBList findCategoricalInfoOnSampleData(BasicDBList columnlist, Map<String, ArrayList<String>> colNameValMap) {
        Map<String, Map<String, Long>> colValFreqMap = new HashMap<>();
        for (Map.Entry<String, ArrayList<String>> entry : colNameValMap.entrySet()) {
            String colName = entry.getKey();
            ArrayList<String> valList = entry.getValue();
            Map<String, Long> valFreqMap = new HashMap<>();
            for (String val : valList) {
                if (valFreqMap.containsKey(val)) {
                    valFreqMap.put(val, valFreqMap.get(val) + 1L);
                } else valFreqMap.put(val, new Long(1L));
            }
            colValFreqMap.put(colName, valFreqMap);
        }

        for (Map.Entry<String, Map<String, Long>> entry : colValFreqMap.entrySet()) {
            String colName = entry.getKey();
            Map<String, Long> valFreqMap = entry.getValue();
            List<String> values = new ArrayList<>();
            List<Long> frequencies = new ArrayList<>();
            for (Map.Entry<String, Long> innerEntry : valFreqMap.entrySet()) {
                values.add(innerEntry.getKey());
                frequencies.add(innerEntry.getValue());
            }
            int pos = getPosInList(columnlist, colName);
            if (pos == -1) {
                LOGGER.info(colName + " columnName not found in table");
                continue;
            }
            BasicDBObject col_obj = (BasicDBObject) columnlist.get(pos);
            col_obj.put("categoricalType", "categorical");
            col_obj.put("numCategories", values.size());
            col_obj.put("categories", StringUtils.join(values, ","));
            col_obj.put("categoryFrequencies", StringUtils.join(frequencies, ","));
            columnlist.put(pos, col_obj);
        }
        return columnlist;
    }

    private static int getPosInList(BasicDBList columnlist, String colName) {
        for (int i = 0; i < columnlist.size(); i++) {
            BasicDBObject col = (BasicDBObject) columnlist.get(i);
            if (col.getString("name").equalsIgnoreCase(colName)) return i;
        }
        return -1;
    }

    public static boolean isNumericType(String type) {
        if (type.equalsIgnoreCase("DEC")
                || type.equalsIgnoreCase("NUMBER")
                || type.equalsIgnoreCase("DOUBLE PRECISION")
                || type.equalsIgnoreCase("NUMERIC")
                || type.equalsIgnoreCase("DECIMAL")
                || type.equalsIgnoreCase("MONEY")
                || type.equalsIgnoreCase("SMALLMONEY")
                || type.equalsIgnoreCase("DOUBLE_PRECISION")) return true;
        return false;
    }

    public static String clearNonUsedMappedColumns(String query, String mapColumns, String quoteChar){
        String[] allMappedColumns=mapColumns.split(",");
        for(int i=0; i<allMappedColumns.length; i++){
            String mappedCol = allMappedColumns[i];
            String[] mappedColSplit = mappedCol.split("=");
            if(!query.contains(quoteChar+mappedColSplit[0]+quoteChar)){
                mapColumns = mapColumns.replaceAll(mappedCol+",?", "");
            }
        }
        if(mapColumns.endsWith(",")) mapColumns= mapColumns.substring(0, mapColumns.length()-1);
        return mapColumns;
    }

    public static void replicateMergeDirStructureToHistory(Path source, Path destination, FileSystem fs) throws FileNotFoundException, IOException{
        FileStatus[] paths = fs.listStatus(source);
        for(FileStatus fileStatus : paths){
            if(fileStatus.isDirectory()){
                Path destinationPath = new Path(destination.toString()+"/"+fileStatus.getPath().getName());
                if(!"current".equalsIgnoreCase(fileStatus.getPath().getName()) && !fs.exists(destinationPath)){
                    fs.mkdirs(destinationPath);
                }
                replicateMergeDirStructureToHistory(fileStatus.getPath(), destinationPath, fs);
            }
        }
    }

    public static boolean getBringSchemaChangeSync(String tableId) {
        DBObject tableObj = store.getObjectById("tables", tableId);
        Boolean bringSchemaChange = false;
        DBObject ingestionObject = (DBObject) tableObj.get("ingestion_configuration");
        if (ingestionObject.containsField("schema_synchronization_enabled")) {
            bringSchemaChange = ((Boolean) ingestionObject.get("schema_synchronization_enabled"));
        }
        return bringSchemaChange;
    }

    public static String getJSONSourcePath(ObjectId tableId, boolean isCDC) {
        if(isCDC){
            return IWPathUtil.getSourceTableSqdataCDCPath(tableId);
        }
        throw new IWException("Full-load will not be processed through this");
    }

    public static String getConfigAsString(String tableId, String sourceId, String key, String defaultVal) {
        String valueFromTable = getEntityConfigAsString(tableId, key);
        if(!StringUtils.isEmpty(valueFromTable)) return valueFromTable;
        String valueFromSource = getEntityConfigAsString(sourceId, key);
        if(!StringUtils.isEmpty(valueFromSource)) return valueFromSource;
        return IWConf.getConfig().getString(key,defaultVal);
    }

    public static String getEntityConfigAsString(String entityId, String key) {
        store metadatastore = new store("");
        DBObject searchObjSource = new BasicDBObject();
        searchObjSource.put("entityId", new ObjectId(entityId));
        searchObjSource.put("key", key);
        DBObject obj = store.findOne("entity_configs",searchObjSource);
        if(obj != null) return obj.get("value").toString();
        return null;
    }

    public static boolean getMaintainColumnOrder(String tableId) {
        DBObject tableObj = store.getObjectById("tables", tableId);
        String sourceId = tableObj.get("source").toString();
        DBObject sourceObj = store.getObjectById("sources", sourceId);
        sourceObj.get("sourceType").toString();

        if(getBringSchemaChangeSync(tableId)) return true;
        return false;
    }

    public static boolean checkWhetherFilterConditionIsPresent(DBObject tableObjFromMongo) {
        DBObject ingestion_config = (DBObject) tableObjFromMongo.get("ingestion_configuration");
        if(!ingestion_config.containsField("crawl_data_filter_enabled"))
        {
            LOGGER.info("Filter Condition key is not present since its an old table");
            return false;
        }
        else{
            return (Boolean) ingestion_config.get("crawl_data_filter_enabled");
        }
    }
    public static String getCrawlFilterCondition(DBObject tableObjFromMongo) {
        DBObject ingestion_config = (DBObject) tableObjFromMongo.get("ingestion_configuration");
        String filterQuery="";
        BasicDBList filterConditions = (BasicDBList) ingestion_config.get("crawl_filter_conditions");
        Iterator<Object> filterConditionIterator = filterConditions.iterator();
        while(filterConditionIterator.hasNext()){
            String combineCondition=null;
            boolean filterValueDisabled=false;
            BasicDBObject filterConditionObj = (BasicDBObject) filterConditionIterator.next();
            String filterColumnName = (String) filterConditionObj.get("filter_column");
            String filterOperator = (String) filterConditionObj.get("filter_operator");
            if(filterConditionObj.containsField("filter_value_disabled")){
                filterValueDisabled = (Boolean) filterConditionObj.get("filter_value_disabled");
            }
            String filterValue = (String) filterConditionObj.get("filter_value");
            combineCondition = (String) filterConditionObj.get("combine_condition");
            filterQuery+=" " + constructFilterQuery(filterColumnName,filterOperator,filterValueDisabled,filterValue,combineCondition);
        }
        if(!filterQuery.equalsIgnoreCase("")){
            filterQuery="("+filterQuery+")";
        }
        LOGGER.info("Filter Condition Query : "+filterQuery);
        return filterQuery;
    }

    private static String constructFilterQuery(String filterColumnName, String filterOperator, boolean filterValueDisabled, String filterValue, String combineCondition){
        String conditionQuery="";
        if(filterValueDisabled){
            conditionQuery="\""+filterColumnName+"\" "+filterOperator;
        }else{
            conditionQuery="\""+filterColumnName+"\" "+filterOperator+" "+filterValue;
        }
        if(combineCondition.equalsIgnoreCase("-")){
            return conditionQuery;
        }else {
            return combineCondition+" "+conditionQuery;
        }
    }

	public static boolean checkWhetherSeqValColisPresent(DBObject tableObjectFromMongo) {
		 BasicDBList columns = (BasicDBList) tableObjectFromMongo.get("columns");
	        Iterator<Object> sourceCol = columns.iterator();
	        while (sourceCol.hasNext()) {
	            BasicDBObject col = (BasicDBObject) sourceCol.next();
	            String colName= (String)col.get("name");
	            if(colName.equalsIgnoreCase("ZIW_SEQVAL")) {
	            	return true;
	            }
	        }
	        return false;
	}

}
