/*
 * Checks the per-target type helpers, which turn a column's JDBC type code plus its size,
 * precision and scale into the column type text for one target database. No database or stored
 * data is needed.
 */
package milerix.discovery.export.rdbms.type;

import static org.junit.Assert.assertEquals;

import com.mongodb.BasicDBObject;

import milerix.discovery.export.DestinationColumn;
import milerix.tools.ExceptionHandling.IWException;

import java.sql.Types;
import java.util.Arrays;

import org.junit.Test;

/** Hive column (JDBC type, size, precision, scale) to target column type, per export target. */
public class TypeMappingTest {

    /**
     * Builds a DestinationColumn from a document with exactly these keys; null arguments are
     * stored as null values.
     */
    private static DestinationColumn col(String name, int sqlType, Integer size, Integer precision, Integer scale) {
        return new DestinationColumn(new BasicDBObject("name", name).append("sqlType", sqlType).append("destinationSize", size)
                .append("precision", precision).append("scale", scale));
    }

    @Test
    public void postgresKeepsColumnOrderSizesAndDecimals() {
        // The map keeps the input order. A VARCHAR without a size becomes VARCHAR (10485760), and
        // a size of 0 becomes VARCHAR (1). DECIMAL takes precision 10 and scale 2 and ignores the
        // size 12, while INTEGER and DOUBLE ignore their precision.
        assertEquals("{id=INTEGER, name=VARCHAR (10485760), code=VARCHAR (1), amount=DECIMAL (10,2), ts=TIMESTAMP, n=DOUBLE PRECISION}",
                PostgresTypeUtil.getHiveToPostgresTypeMap(Arrays.asList(col("id", Types.INTEGER, null, 10, 0),
                        col("name", Types.VARCHAR, null, null, null), col("code", Types.VARCHAR, 0, null, null),
                        col("amount", Types.DECIMAL, 12, 10, 2), col("ts", Types.TIMESTAMP, null, null, null),
                        col("n", Types.DOUBLE, null, 15, null))).toString());
    }

    @Test
    public void teradataMarksUnicodeAndStoresBooleansAsByteint() {
        // The fifth argument true adds CHARACTER SET UNICODE; null leaves it off.
        assertEquals("VARCHAR (20) CHARACTER SET UNICODE", TeradataTypeUtil.getSQLType(Types.VARCHAR, 20, null, null, true, null, null));
        assertEquals("VARCHAR (20)", TeradataTypeUtil.getSQLType(Types.VARCHAR, 20, null, null, null, null, null));
        // BOOLEAN maps to BYTEINT without any size.
        assertEquals("BYTEINT", TeradataTypeUtil.getSQLType(Types.BOOLEAN, null, null, null, null, null, null));
        assertEquals("DECIMAL (1,0)", TeradataTypeUtil.getSQLType(Types.DECIMAL, 1, 0, 0, null, null, null));
    }

    @Test
    public void netezzaSqlServerAndIgniteDifferOnDoublesTimestampsAndBinaries() {
        // The same DOUBLE that PostgresTypeUtil turns into DOUBLE PRECISION becomes FLOAT with its
        // precision, 15, here.
        assertEquals("FLOAT (15)", NetezzaTypeUtil.getSQLString(Types.DOUBLE, null, 15, null, null, null, null));
        assertEquals("DATETIME2", SqlServerTypeUtil.getSQLString(Types.TIMESTAMP, null, null, null, null, null, null));
        assertEquals("VARCHAR (10)", SqlServerTypeUtil.getSQLString(Types.BOOLEAN, null, null, null, null, null, null));
        // IgniteTypeUtil writes VARBINARY with no space before the size, and a DECIMAL given only
        // precision 12 gets no scale.
        assertEquals("VARBINARY(8)", IgniteTypeUtil.getSQLString(Types.BINARY, 8, null, null, null, null, null));
        assertEquals("DECIMAL (12)", IgniteTypeUtil.getSQLString(Types.DECIMAL, null, 12, null, null, null, null));
    }

    @Test(expected = IWException.class)
    public void complexTypesAreRefused() {
        // STRUCT has no column type, so the helper throws IWException.
        NetezzaTypeUtil.getSQLString(Types.STRUCT, null, null, null, null, null, null);
    }
}
