/*
 * Builds a map from column name to Phoenix type for a table's export, reading the table's MongoDB
 * DBObject, and supplies a wildcard path pattern with one level per partition.
 * getHiveToPhoenixTypeMap checks the first column to decide whether the configuration carries
 * db_type details. If it does, each column type is formatted by getPhoenixDatatype. Otherwise,
 * Hive type names are translated through a map filled by loadDatatypesFromMappingFile, and audit
 * columns without a type take defaults from a static table. That table is built once at class load
 * from configuration flags, so changing the flags later does not affect it.
 */
package milerix.discovery.export.rdbms.type;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConf;
import milerix.tools.config.IWConstants;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PhoenixTypeUtil {
    private static final String IS_AUDIT_COLUMN = "isAuditColumn";
    private static final String COMMA = ",";
    private static final String CLOSE = ")";
    private static final String OPEN = "(";
    private static final String VARCHAR = "varchar";
    private static final String DECIMAL = "decimal";
    private static final String BINARY = "binary";
    private static final String CHAR = "char";
    private static final String SCALE = "scale";
    private static final String PRECISION = "precision";
    private static final String DATA_TYPE = "data_type";
    private static final String DB_TYPE = "db_type";
    private static final String COL_NAME = "name";
    private static final String HIVE_TYPE = "hiveType";


    private static final Logger LOGGER = Logger.getLogger(PhoenixTypeUtil.class.getName());

    /**
     * Holds default Hive types for audit columns, keyed by exact upper-case column name. It is
     * used only when an older-format column marked as audit has no hiveType.
     */
    private static Map<String, String> auditColumnTypes = new HashMap<>();

    static{
        // Both flags are read once here. IWConstants.CLOUDERA_IMPALA_SUPPORT is unboxed, so it
        // must not be null when the class loads.
        Boolean impalaSupport =  IWConstants.CLOUDERA_IMPALA_SUPPORT;
        Boolean oracleDateToTimestamp = IWConf.getConfig().getBoolean("MAP_ORACLE_DATE_TO_TIMESTAMP", false);
        // date audit columns become timestamps when Impala support or Oracle date-to-timestamp mapping is on
        if(impalaSupport || oracleDateToTimestamp){
            auditColumnTypes.put("ZIW_SOURCE_START_DATE", "timestamp");
            auditColumnTypes.put("ZIW_TARGET_START_DATE", "timestamp");
            auditColumnTypes.put("ZIW_SOURCE_END_DATE", "timestamp");
            auditColumnTypes.put("ZIW_TARGET_END_DATE", "timestamp");
        }else{
            auditColumnTypes.put("ZIW_SOURCE_START_DATE", "date");
            auditColumnTypes.put("ZIW_TARGET_START_DATE", "date");
            auditColumnTypes.put("ZIW_SOURCE_END_DATE", "date");
            auditColumnTypes.put("ZIW_TARGET_END_DATE", "date");
        }
        auditColumnTypes.put("ZIW_FILENAME", "string");
        auditColumnTypes.put("ZIW_ROW_ID", "string");
        auditColumnTypes.put("ZIW_ACTIVE", "string");
        auditColumnTypes.put("ZIW_IS_DELETED", "string");
        auditColumnTypes.put("ZIW_STATUS_FLAG", "string");
        auditColumnTypes.put("ZIW_SOURCE_START_TIMESTAMP", "timestamp");
        auditColumnTypes.put("ZIW_TARGET_START_TIMESTAMP", "timestamp");
        auditColumnTypes.put("ZIW_SOURCE_END_TIMESTAMP", "timestamp");
        auditColumnTypes.put("ZIW_TARGET_END_TIMESTAMP", "timestamp");
        auditColumnTypes.put("ZIW_SCN", "decimal(38,18)");
        auditColumnTypes.put("ZIW_OFFSET", "bigint");
        auditColumnTypes.put("ZIW_CREATED_TIMESTAMP", "timestamp");
        auditColumnTypes.put("ZIW_UPDATED_TIMESTAMP", "timestamp");
    }

    public static String getPartitionRegex(int size){
        StringBuilder regex = new StringBuilder();
        for(int i = 0; i < size; i ++){
            regex
                    .append("*")
                    .append("/");
        }
        regex.append("*");
        return regex.toString();
    }

    /**
     * Throws IWException when export_configuration is missing. The first column alone decides
     * whether the whole list is treated as the older format, and an empty column list makes get(0)
     * throw.
     */
    public static Map<String, String> getHiveToPhoenixTypeMap(DBObject mongoTableObject) {
        Map<String, String> typeMapFromTableObj = new HashMap<>();
        Map<String, String> typeMapFromMappingFile = new HashMap<>();

        DBObject exp = (DBObject) mongoTableObject.get("export_configuration");
        if (exp == null) {
            LOGGER.error("Cannot find export configurations for table: " + mongoTableObject.get("table"));
            throw new IWException("Cannot find export configurations for table: " + mongoTableObject.get("table"));
        }
        List<BasicDBObject> columns = (List<BasicDBObject>) exp.get("columns");
        /**
         * For older version of export configurations, the db_type fields will be missing.
         * In this case prepare hive to phoenix type map from properties file.
         */
        boolean olderVersion = !columns.get(0).containsKey(DB_TYPE);
        if(olderVersion) {
            LOGGER.info("Found older version of export configs. Loading phoenix datatype mappings from properties file.");
            // The file map is loaded only for the older format; newer configurations never read
            // it.
            loadDatatypesFromMappingFile(typeMapFromMappingFile);
        }
        for (BasicDBObject col : columns) {
            if (olderVersion){
                String hiveType = col.getString(HIVE_TYPE);
                // added default types for audit columns. if hive types are null
                if(hiveType == null){
                    // A column counts as audit only when isAuditColumn is the text "true", in any
                    // case. An audit column whose name is absent from auditColumnTypes still gets
                    // string, with a warning.
                    boolean isAuditColumn = col.getString(IS_AUDIT_COLUMN) != null && col.getString(IS_AUDIT_COLUMN).equalsIgnoreCase("true");
                    if(isAuditColumn && auditColumnTypes.get(col.getString(COL_NAME)) != null){
                        hiveType = auditColumnTypes.get(col.getString(COL_NAME));
                    }else{
                        hiveType =  "string";
                        LOGGER.warn("Hive type mappings are not found in table configuration for column: " + col.getString(COL_NAME) + " in table: " + mongoTableObject.get("table") + ". Using string as default.");
                    }
                }
                // Hive types with no entry pass through unchanged. With the built-in defaults,
                // "int" becomes "integer" but "double" stays "double". A later column with the
                // same name overwrites an earlier one.
                String hiveTypeFromMap = typeMapFromMappingFile.get(hiveType);
                if(hiveTypeFromMap == null){
                    hiveTypeFromMap = hiveType;
                }
                typeMapFromTableObj.put(col.getString(COL_NAME), hiveTypeFromMap);
            }else {
                // Newer configurations carry data_type, precision and scale under db_type, and
                // these are formatted directly without the mapping file.
                DBObject dbType = (DBObject) col.get(DB_TYPE);
                String datatype = getPhoenixDatatype(dbType);
                typeMapFromTableObj.put(col.getString(COL_NAME), datatype);
            }
        }
        LOGGER.info("Phoenix data type map: " + typeMapFromTableObj);
        return typeMapFromTableObj;
    }

    /**
     * Keeps the stored spelling of data_type and appends sizes. char or binary always get
     * "(precision)", decimal gets "(precision,scale)" only when both are present, and varchar gets
     * "(precision)" only when precision is present. For example, decimal with precision 10 and
     * scale 2 becomes "decimal(10,2)", while decimal with no scale stays "decimal". precision and
     * scale must be stored as Integer, since they are cast directly.
     */
    private static String getPhoenixDatatype(DBObject dbType) {
        String datatype = (String) dbType.get(DATA_TYPE);
        Integer precision = (Integer) dbType.get(PRECISION);
        Integer scale = (Integer) dbType.get(SCALE);
        if(CHAR.equalsIgnoreCase(datatype) || BINARY.equalsIgnoreCase(datatype)){
            datatype = datatype + OPEN + precision + CLOSE;
        }else if(DECIMAL.equalsIgnoreCase(datatype) && (precision != null && scale != null)){
            datatype = datatype + OPEN + precision + COMMA + scale + CLOSE;
        }else if (VARCHAR.equalsIgnoreCase(datatype) &&  precision != null){
             datatype = datatype + OPEN + precision + CLOSE;
        }
        return datatype;
    }

    /**
     * Fills the given map in place from phoenix.properties under the configuration home. Any
     * failure falls back to two defaults: string to VARCHAR and int to integer. Entries copied
     * before a failure stay in the map.
     */
    private static  void  loadDatatypesFromMappingFile(Map<String, String> typeMapFromMappingFile) {
        try {
            String path = IWPathUtil.getIWConfHome()+"/mappings/phoenix.properties";
            Properties properties = IWUtil.getPropertiesFromPath(path);
            // Throwing here sends a null loader result into the same fallback as a missing or
            // unreadable file.
            if(properties == null){
                throw new Exception("null properties found");
            }
            LOGGER.info("Adding hive to phoenix type map from file");
            for (String propertyName : properties.stringPropertyNames()) {
                typeMapFromMappingFile.put(propertyName, properties.getProperty(propertyName));
            }
        }catch (Exception e){
            LOGGER.info("Adding default hive to phoenix type map");
            // add default from iw code if properties file not found
            typeMapFromMappingFile.put("string", "VARCHAR");
            typeMapFromMappingFile.put("int", "integer");
        }
    }


}
