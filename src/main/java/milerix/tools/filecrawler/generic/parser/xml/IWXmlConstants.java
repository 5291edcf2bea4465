/*
 * Builds two static lookup tables once, when the class is first initialized: a set of lowercase
 * type names and a map from Xerces schema built-in datatype codes to JDBC codes from
 * java.sql.Types. Both are public mutable collections, so every caller shares and sees any change
 * made to them.
 */
package milerix.tools.filecrawler.generic.parser.xml;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.xerces.xs.XSConstants;

public class IWXmlConstants {
    /** Primitive type names */
    public static final Set<String> primitiveTypeNames = new HashSet<>();
    /**
     * Each value is the java.sql.Types code for a schema datatype kind. Kinds not put below, such
     * as string, return null from get, so callers must handle a missing entry.
     */
    public static Map<Short, Integer> primitives = new HashMap<>();

    static {
        // Lookups with contains are case-sensitive, so "INT" is not found while "int" is.
        primitiveTypeNames.add("void");
        primitiveTypeNames.add("boolean");
        primitiveTypeNames.add("tinyint");
        primitiveTypeNames.add("smallint");
        primitiveTypeNames.add("int");
        primitiveTypeNames.add("bigint");
        primitiveTypeNames.add("float");
        primitiveTypeNames.add("double");
        primitiveTypeNames.add("string");
        primitiveTypeNames.add("varchar");
        primitiveTypeNames.add("char");
        primitiveTypeNames.add("date");
        primitiveTypeNames.add("datetime");
        primitiveTypeNames.add("timestamp");
        primitiveTypeNames.add("interval_year_month");
        primitiveTypeNames.add("interval_day_time");
        primitiveTypeNames.add("decimal");
        primitiveTypeNames.add("binary");
        // Keys are the XSConstants built-in kinds. A repeated key replaces the earlier value.
        primitives.put(XSConstants.BOOLEAN_DT,java.sql.Types.BOOLEAN);
        primitives.put(XSConstants.INT_DT,java.sql.Types.INTEGER);
        // Narrower and unsigned integer kinds all collapse to INTEGER, and among the integer kinds
        // only long widens to BIGINT.
        primitives.put(XSConstants.BYTE_DT,java.sql.Types.INTEGER);
        primitives.put(XSConstants.SHORT_DT,java.sql.Types.INTEGER);
        primitives.put(XSConstants.UNSIGNEDBYTE_DT,java.sql.Types.INTEGER);
        primitives.put(XSConstants.UNSIGNEDSHORT_DT,java.sql.Types.INTEGER);

        primitives.put(XSConstants.INTEGER_DT, java.sql.Types.INTEGER);
        primitives.put(XSConstants.NEGATIVEINTEGER_DT, java.sql.Types.INTEGER);
        primitives.put(XSConstants.NONNEGATIVEINTEGER_DT, java.sql.Types.INTEGER);
        primitives.put(XSConstants.POSITIVEINTEGER_DT, java.sql.Types.INTEGER);
        primitives.put(XSConstants.NONPOSITIVEINTEGER_DT, java.sql.Types.INTEGER);
        primitives.put(XSConstants.LONG_DT, java.sql.Types.BIGINT);
        primitives.put(XSConstants.UNSIGNEDINT_DT, java.sql.Types.INTEGER);

        // float is stored as DOUBLE, so both floating-point kinds share one JDBC code.
        primitives.put(XSConstants.FLOAT_DT, java.sql.Types.DOUBLE);
        primitives.put(XSConstants.DOUBLE_DT, java.sql.Types.DOUBLE);
        primitives.put(XSConstants.DECIMAL_DT, java.sql.Types.DECIMAL);


        // dateTime becomes TIMESTAMP while date keeps DATE, and no time-only kind is mapped.
        primitives.put(XSConstants.DATETIME_DT, java.sql.Types.TIMESTAMP);
        primitives.put(XSConstants.DATE_DT, java.sql.Types.DATE);

    }

}
