/*
 * Builds an ordered map from destination column name to Postgres column type text for a list of
 * DestinationColumn objects. getHiveToPostgresTypeMap reads each column's SQL type code,
 * destination size, precision and scale, and passes them to getPostgresDataType for formatting.
 */
package milerix.discovery.export.rdbms.type;

import milerix.discovery.export.DestinationColumn;
import milerix.discovery.export.ExportConstants;

import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PostgresTypeUtil {
    private static final Logger LOGGER = Logger.getLogger(PostgresTypeUtil.class.getName());
    private static final String COMMA = ",";
    private static final String CLOSE = ")";
    private static final String OPEN = "(";
    private static final String VARCHAR = "varchar";
    private static final String IW_STRING = "string";
    private static final String DECIMAL = "decimal";
    private static final String BINARY = "binary";
    private static final String CHAR = "char";
    private static final String SCALE = "scale";
    private static final String INTEGER = "integer";
    private static final String IW_INTEGER = "int";
    private static final String PRECISION = "precision";
    private static final String HIVE_TYPE = "hiveType";
    private static final String TYPE = "type";
    private static final String COL_NAME = "name";

    /**
     * LinkedHashMap keeps the columns in the order given. A repeated name keeps its first position
     * but takes the last type. A type with no Postgres form is stored as a null value.
     */
    public static Map<String, String> getHiveToPostgresTypeMap(List<DestinationColumn> columnList) {
        Map<String, String> typeMapFromTableObj = new LinkedHashMap<>();
        for(DestinationColumn col : columnList){
            Integer sqlType = col.getSqlType();
            Integer destinationSize = col.getDestinationSize();
            Integer precision = col.getPrecision();
            Integer scale = col.getScale();
            String postgresType = getPostgresDataType(sqlType, destinationSize, precision, scale);
            typeMapFromTableObj.put(col.getName(), postgresType);
        }
        LOGGER.info("Postgres data type map: " + typeMapFromTableObj);
        return typeMapFromTableObj;
    }

    /**
     * Only VARCHAR, DECIMAL, FLOAT, DOUBLE, DATE, TIMESTAMP, INTEGER, SMALLINT and BIGINT are
     * handled. Any other code, including CHAR and BOOLEAN, returns null. A null type throws
     * NullPointerException on unboxing.
     */
    private static String getPostgresDataType(Integer type, Integer size, Integer precision, Integer scale ){
        if(size!=null && size == 0){
            size = 1;
        }
        if(precision!=null && precision == 0){
            precision = 1;
        }

        if(type == Types.VARCHAR){
            // A missing size falls back to ExportConstants.POSTGRES_VARCHAR_SIZE. A size of 0 has
            // already been raised to 1 and gives "VARCHAR (1)".
            if(size == null){
                return "VARCHAR (" + ExportConstants.POSTGRES_VARCHAR_SIZE + ")";
            }
            return "VARCHAR (" + size + ")";
        }
        else if(type == Types.DECIMAL){
            if(scale!=null && precision !=null){
                return "DECIMAL (" + precision + "," + scale + ")";
            }
            if(precision!=null ) {
                return "DECIMAL (" + precision + ")";
            }
            return "DECIMAL (10,0)";
        }
        else if(type == Types.FLOAT){
            return "FLOAT ("+precision +")";
        }
        else if (type == Types.DOUBLE){
            // DOUBLE maps to the fixed DOUBLE PRECISION type, so its precision is not used.
            return "DOUBLE PRECISION";
        }
        else if(type == Types.DATE){
            return "DATE";
        }
        else if(type == Types.TIMESTAMP){
            return "TIMESTAMP";
        }
        else if(type == Types.INTEGER){
            return "INTEGER";
        }
        else if(type == Types.SMALLINT){
            return "SMALLINT";
        }
        else if(type == Types.BIGINT){
            return "BIGINT";
        }
        return null;
    }
}
