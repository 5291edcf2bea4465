/*
 * Maps JDBC type codes from java.sql.Types, with size, precision and scale, to SQL Server column
 * type text. It also checks source-to-destination type compatibility through a static table built
 * when the class loads. The two methods are independent.
 */
package milerix.discovery.export.rdbms.type;

import milerix.tools.ExceptionHandling.IWException;

import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SqlServerTypeUtil {
    /**
     * Maps a source type code to its accepted destination codes; an unlisted source must equal the
     * destination. The TIMESTAMP entry lets a timestamp source be written into a DATE destination
     * as well as a TIMESTAMP one.
     */
    static Map<Integer,List<Integer>> compatibleTypesMap = new HashMap<Integer, List<Integer>>();

    static {
        compatibleTypesMap.put(3, Arrays.asList(3,2));
        compatibleTypesMap.put(-2, Arrays.asList(-2,-3));
        compatibleTypesMap.put(6, Arrays.asList(6,8,7));
        compatibleTypesMap.put(8, Arrays.asList(8,7));
        compatibleTypesMap.put(16, Arrays.asList(16, -7));
        compatibleTypesMap.put(Types.TIMESTAMP, Arrays.asList(Types.TIMESTAMP, Types.DATE));
    }

    /**
     * Zero size or precision becomes 1 first. TIMESTAMP becomes DATETIME2, BOOLEAN is stored as
     * "VARCHAR (10)", and BINARY becomes "VARCHAR(size)", so size 16 gives "VARCHAR(16)". A null
     * type throws NullPointerException. Codes with no branch return null, and ARRAY, JAVA_OBJECT
     * and STRUCT throw IWException.
     */
    public static String getSQLString(Integer type, Integer size, Integer precision, Integer scale, Boolean hasSpecialCharacters, String jobId, String jobType){
        if(size!=null && size == 0){
            size = 1;
        }
        if(precision!=null && precision == 0){
            precision = 1;
        }
        if(type == Types.NVARCHAR){
            return "NVARCHAR (" + size + ")";
        }
        else if(type == Types.VARCHAR){
            return "VARCHAR ("+ size+")";
        }
        else if(type == Types.DECIMAL){
            // Scale is used only together with precision. Because of the adjustment above,
            // precision 0 with scale 0 becomes "DECIMAL (1,0)".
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
            return "FLOAT ("+precision +")";
        }
        else if(type == Types.DATE){
            return "DATE";
        }
        else if(type == Types.TIMESTAMP){
            return "DATETIME2";
        }
        else if(type == Types.INTEGER){
            return "INTEGER";
        }
        else if(type == Types.TINYINT){
            return "TINYINT";
        }
        else if(type == Types.SMALLINT){
            return "SMALLINT";
        }
        else if(type == Types.BIGINT){
            return "BIGINT";
        }
        else if(type == Types.CHAR){
            return "CHAR ("+size+")";
        }
        else if(type == Types.BOOLEAN){
            return "VARCHAR (10)";
        }
        else if(type == Types.BINARY){
            return "VARCHAR(" + size +")";
        }
        else if(type == Types.ARRAY){
            throw new IWException("ARRAY data export is not supported, as of now.");
        }
        else if(type == Types.JAVA_OBJECT){
            throw new IWException("JAVA_OBJECT(MAP and Union) data export is not supported, as of now.");
        }
        else if(type == Types.STRUCT){
            throw new IWException("STRUCT data export is not supported, as of now.");
        }
        return null;
    }

    /**
     * For example, (6, 7) is true through the table, (8, 6) is false because 8 lists only 8 and 7,
     * and an unlisted pair such as (4, 4) is true through equality.
     */
    public static boolean areTypesCompatible(Integer sourceType, Integer destinationType) {
        if(compatibleTypesMap.containsKey(sourceType)) {
            return compatibleTypesMap.get(sourceType).contains(destinationType);
        }else{
            return Objects.equals(sourceType, destinationType);
        }
    }
}
