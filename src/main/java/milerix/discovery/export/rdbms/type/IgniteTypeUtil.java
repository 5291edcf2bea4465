/*
 * Maps JDBC type codes from java.sql.Types, together with size, precision and scale, to SQL column
 * type text, and answers whether a source type code may be written into a destination type code.
 * getSQLString is a pure mapping that shares no state with the other methods. The two
 * compatibility checks read static lookup tables that are filled once when the class loads.
 */
package milerix.discovery.export.rdbms.type;

import milerix.tools.ExceptionHandling.IWException;

import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;

public class IgniteTypeUtil {
    private static final Logger LOGGER = Logger.getLogger(IgniteTypeUtil.class);
    /**
     * Maps a source type code to the destination codes it may be written into without a warning. A
     * source with no entry is compatible only with itself. For example, source 3 accepts 3 or 2,
     * so areTypesCompatible(3, 4) is false.
     */
    static Map<Integer,List<Integer>> compatibleTypesMap = new HashMap<Integer, List<Integer>>();
    /**
     * Maps a source type code to the destination codes that are accepted but should be flagged. It
     * is read only by areTypesCompatibleWithWarning, which falls back to plain equality for any
     * source not listed here.
     */
    static Map<Integer,List<Integer>> compatibleTypesWithWarningMap = new HashMap<Integer, List<Integer>>();

    static {
        compatibleTypesMap.put(3, Arrays.asList(3,2));
        compatibleTypesMap.put(8, Arrays.asList(8,3,2));
        compatibleTypesMap.put(6, Arrays.asList(6,7,8,3,2));
        compatibleTypesMap.put(4, Arrays.asList(4,-5));
        compatibleTypesMap.put(5, Arrays.asList(5,4,-5));
        compatibleTypesMap.put(-6, Arrays.asList(-6,5,4,-5));
        compatibleTypesMap.put(-2,Arrays.asList(-2,2004,-3,-4));
        compatibleTypesMap.put(16, Arrays.asList(16,-7));
        compatibleTypesMap.put(12, Arrays.asList(12,-9,-16,-1,92,2005));
        compatibleTypesMap.put(1, Arrays.asList(12, 1,-9, -15,-16,-1));
        compatibleTypesMap.put(92, Arrays.asList(92,12));

        compatibleTypesWithWarningMap.put(8, Arrays.asList(6,7));
        compatibleTypesWithWarningMap.put(4, Arrays.asList(5,-6));
        compatibleTypesWithWarningMap.put(12, Arrays.asList(1,-15));
    }

    /**
     * Zero size or precision is raised to 1 first, so a zero-length VARCHAR becomes "VARCHAR (1)";
     * null values stay null. type is unboxed for each comparison, so a null type throws
     * NullPointerException. A code with no branch returns null instead of throwing.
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
            // DECIMAL uses the most specific form available: precision 12 with scale 4 gives
            // "DECIMAL (12,4)", precision alone gives "DECIMAL (12)", and neither gives "DECIMAL
            // (10,0)". A scale without a precision is ignored.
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
            return "TIMESTAMP";
        }
        else if(type == Types.INTEGER){
            return "INTEGER";
        }
        else if(type == Types.TINYINT){
            return "BYTEINT";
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
            return "BOOLEAN";
        }
        else if(type == Types.BINARY){
            return "VARBINARY("+size+")";
        }
        else if(type == Types.ARRAY){
            // ARRAY, JAVA_OBJECT and STRUCT are rejected with IWException instead of returning
            // null, so the caller stops rather than getting a column with no type.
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
     * Looks up the source in compatibleTypesMap. For example, (6, 8) is true because 8 is in the
     * list for 6, while (4, 5) is false because the list for 4 holds only 4 and -5. In the
     * fallback, Objects.equals lets two null codes match.
     */
    public static boolean areTypesCompatible(Integer sourceType, Integer destinationType) {
        if(compatibleTypesMap.containsKey(sourceType)) {
            return compatibleTypesMap.get(sourceType).contains(destinationType);
        }else{
            return Objects.equals(sourceType, destinationType);
        }
    }
    /**
     * Performs the same lookup against the warning table. Here (8, 6) is true, although
     * areTypesCompatible(8, 6) is false. (8, 8) is false here because the warning list for 8 holds
     * only 6 and 7, while an unlisted identical pair such as (2, 2) passes through equality.
     */
    public static boolean areTypesCompatibleWithWarning(Integer sourceType, Integer destinationType) {
        if(compatibleTypesWithWarningMap.containsKey(sourceType)) {
            return compatibleTypesWithWarningMap.get(sourceType).contains(destinationType);
        }else{
            return Objects.equals(sourceType, destinationType);
        }
    }

}
