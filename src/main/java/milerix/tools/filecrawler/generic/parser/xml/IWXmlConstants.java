package milerix.tools.filecrawler.generic.parser.xml;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class IWXmlConstants {
    /** Primitive type names */
    public static final Set<String> primitiveTypeNames = new HashSet<>();
    /**
     * Keys are Short, so a lookup made with an int or Integer argument never matches. Values are
     * java.sql.Types codes.
     */
    public static Map<Short, Integer> primitives = new HashMap<>();

    static {
        // Names are stored in lowercase, and HashSet matching is case-sensitive, so a mixed-case
        // name does not match.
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
        // The (short) cast is required because an int literal will not box to Short. A repeated
        // key replaces the earlier value.
        primitives.put((short)3,16);
        primitives.put((short)34,java.sql.Types.INTEGER);
        primitives.put((short)36,java.sql.Types.INTEGER);
        primitives.put((short)35,java.sql.Types.INTEGER);
        primitives.put((short)41,java.sql.Types.INTEGER);
        primitives.put((short)40,java.sql.Types.INTEGER);

        primitives.put((short)30, java.sql.Types.INTEGER);
        primitives.put((short)32, java.sql.Types.INTEGER);
        primitives.put((short)37, java.sql.Types.INTEGER);
        primitives.put((short)42, java.sql.Types.INTEGER);
        primitives.put((short)31, java.sql.Types.INTEGER);
        primitives.put((short)33, java.sql.Types.BIGINT);
        primitives.put((short)39, java.sql.Types.INTEGER);

        primitives.put((short)5, java.sql.Types.DOUBLE);
        primitives.put((short)6, java.sql.Types.DOUBLE);
        primitives.put((short)4, java.sql.Types.DECIMAL);


        primitives.put((short)8, java.sql.Types.TIMESTAMP);
        primitives.put((short)10, java.sql.Types.DATE);

    }

}
