/*
 * Maps JDBC column types to Java class names and to Hive column types for ingestion. getJavaType
 * first looks the column type name up in the given RDBMSMappings. Only when that lookup yields
 * null does it fall back to a switch on the java.sql.Types code. The fallback decides from job
 * config and the database type whether DATE becomes a Timestamp, and it refuses binary types when
 * Impala support is on. toHiveType is a separate switch over the same codes and does no mapping
 * lookup.
 */
package milerix.tools.utils;

import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.model.RDBMSMappings;

import java.sql.Types;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaTypeUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(JavaTypeUtil.class);

    public static String getJavaType(String colType, String colName, int sqlType, int precision, int scale, String dbType, RDBMSMappings rdbmsMap) {
        // Spaces become underscores and the name is upper-cased, so "double precision" is looked
        // up as "DOUBLE_PRECISION". A null colType throws NullPointerException here.
        String javatype = rdbmsMap.getJavaType(colType.replaceAll(" ", "_").toUpperCase());
        if (javatype == null) {
            LOGGER.debug("Java type mapping is not found for columnType: " + colType);
            boolean mapOracleDateToTimestamp = IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "MAP_ORACLE_DATE_TO_TIMESTAMP", false);
            // dbType is compared first, so the jtds flag is read only for SQL Server; a null
            // dbType throws here.
            boolean isSqlServerJTDS = dbType.equalsIgnoreCase("SQL Server") && IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "sql_server_jtds", false);
            boolean isOracle = dbType.equalsIgnoreCase("ORACLE");
            boolean isImpalaSupport = IWConstants.CLOUDERA_IMPALA_SUPPORT;
            // DATE widens to Timestamp for Oracle with MAP_ORACLE_DATE_TO_TIMESTAMP, for SQL
            // Server with sql_server_jtds, or whenever Impala support is on, whatever the
            // database. For example, Oracle without the flag and with Impala off yields
            // java.sql.Date.
            boolean getDateAsTimestamp = ((mapOracleDateToTimestamp && isOracle) || isSqlServerJTDS || isImpalaSupport);
            javatype = generateJavaType(getDateAsTimestamp, isImpalaSupport, sqlType, colName, precision, scale);
            LOGGER.debug("Returning generated type: " + javatype);
        } else {
            LOGGER.debug("Java type mapping found for columnType: " + colType + " is " +
                    javatype);
        }
        return javatype;
    }

    /**
     * Returns a class name as text, fully qualified only for classes outside java.lang. Any code
     * not listed throws IllegalArgumentException naming the column, so an unmapped type stops the
     * caller instead of defaulting to String.
     */
    private static String generateJavaType(Boolean getDateAsTimestamp, Boolean isImpalaSupport, int sqlType, String columnName, int precision, int scale) {

        switch (sqlType) {
            case Types.VARCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CHAR:
            case Types.NCHAR:
            case Types.CLOB:
            case Types.NCLOB:
            case Types.LONGVARCHAR:
            case Types.SQLXML:
            case Types.ROWID:
            case Types.OTHER:
            case Types.STRUCT:
            // vendor-specific type codes
            case -101:
            case -102:
            case -103:
            case -104:
            case -13:
            case 2007:
                return "String";

            case Types.REAL:
                return "Float";

            case Types.DECIMAL:
            case Types.NUMERIC:
                return "java.math.BigDecimal";

            case Types.FLOAT:
            case Types.DOUBLE:
                return "Double";

            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                // With Impala support on, binary columns are rejected instead of mapped, because
                // the message states Impala has no binary type.
                if (isImpalaSupport) {
                    throw new UnsupportedOperationException("Cannot convert SQL type " + sqlType + " for column " + columnName + " with Impala support enabled as 'binary' is not supported type in Impala. See " +
                            "https://www.cloudera.com/documentation/enterprise/latest/topics/impala_datatypes.html" );
                }
                return "byte[]";

            case Types.BOOLEAN:
            case Types.BIT:
                return "Boolean";

            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return "Integer";

            case Types.BIGINT:
                return "Long";

            case Types.DATE:
                if (getDateAsTimestamp) {
                    return "java.sql.Timestamp";
                }
                return "java.sql.Date";

            // TIME has no dedicated mapping and is carried as text in both mappings.
            case Types.TIME:
                return "String";

            case 100:// Oracle BINARY_FLOAT
                return "Float";

            case 101:// Oracle BINARY_DOUBLE
                return "Double";

            case Types.TIMESTAMP:
                return "java.sql.Timestamp";

            default:
                throw new IllegalArgumentException("Cannot convert SQL type " + sqlType + " for column " + columnName);
        }
    }

    /**
     * Unlike the Java mapping, DATE always gives "date" and binary types give "binary" whatever
     * the Impala setting. Decimals keep the source precision and scale, so precision 10 and scale
     * 2 give "decimal(10,2)".
     */
    public static String toHiveType(int sqlType, int precision, int scale, String columnName) {
        switch (sqlType) {
            case Types.VARCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CHAR:
            case Types.NCHAR:
            case Types.CLOB:
            case Types.NCLOB:
            case Types.LONGVARCHAR:
            case Types.SQLXML:
            case Types.ROWID:
            case Types.OTHER:
            case Types.STRUCT:
            // vendor-specific type codes
            case -101:
            case -102:
            case -103:
            case -104:
            case -13:
            case 2007:
                return "string";

            case Types.REAL:
                return "float";

            case Types.DECIMAL:
            case Types.NUMERIC:
                return "decimal(" + precision + "," + scale + ")";

            case Types.FLOAT:
            case Types.DOUBLE:
                return "double";

            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return "binary";

            case Types.BOOLEAN:
            case Types.BIT:
                return "boolean";

            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return "int";

            case Types.BIGINT:
                return "bigint";

            case Types.DATE:
                return "date";

            case Types.TIME:
                return "string";

            case 100:// Oracle BINARY_FLOAT
                return "float";

            case 101:// Oracle BINARY_DOUBLE
                return "double";

            case Types.TIMESTAMP:
                return "timestamp";

            default:
                throw new IllegalArgumentException("Cannot convert sql type " + sqlType + " for column " + columnName);
        }
    }
}
