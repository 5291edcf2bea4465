/*
 * Checks the type rules used by the metadata crawl: TypeIdentifier's type for single values,
 * Datatype.getCommonDatatype for widening two types, and the CSV TypeDetector over whole inputs
 * including rows with the wrong field count. type() renders a result as its java.sql.Types code,
 * followed by the format when one is set.
 */
package milerix.tools.filecrawler.generic.typedetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.filecrawler.generic.typedetection.csv.TypeDetector;

import java.io.ByteArrayInputStream;
import java.sql.Types;
import java.util.Map;

import org.junit.Test;

/** The type rules the metadata crawl rests on: a value's type, widening two types, and the CSV detector over rows. */
public class TypeDetectionTest {

    private static String type(String value) {
        Datatype t = TypeIdentifier.getType(value);
        return t.getSqlType() + (t.getFormat() == null ? "" : " " + t.getFormat());
    }

    @Test
    public void valuesGetTheNarrowestType() {
        // Codes come from java.sql.Types: 4 INTEGER, -5 BIGINT, 8 DOUBLE, 16 BOOLEAN, 91 DATE, 93
        // TIMESTAMP, 12 VARCHAR.
        assertEquals("4", type("12"));
        // 3000000000 is above the int maximum of 2147483647, so it becomes BIGINT rather than
        // INTEGER.
        assertEquals("-5", type("3000000000"));
        assertEquals("8", type("2.5"));
        assertEquals("16", type("TRUE"));
        assertEquals("91 yyyy-MM-dd", type("2020-01-15"));
        assertEquals("93 yyyy-MM-dd HH:mm:ss.SSS", type("2020-01-15 10:11:12.123"));
        // Month 13 and day 45 fail the date pattern, so the value falls back to VARCHAR.
        assertEquals("12", type("2020-13-45"));
        assertEquals("12", type("abc"));
    }

    @Test
    public void widenedTypesHoldBothValues() {
        assertEquals(Types.BIGINT, Datatype.getCommonDatatype(Datatype.getInt(), Datatype.getBigInt()).getSqlType());
        assertEquals(Types.DOUBLE, Datatype.getCommonDatatype(Datatype.getDouble(), Datatype.getInt()).getSqlType());
        assertEquals(Types.VARCHAR, Datatype.getCommonDatatype(Datatype.getInt(), Datatype.getText()).getSqlType());
        // A blank value does not widen the other type.
        assertEquals(Types.INTEGER, Datatype.getCommonDatatype(Datatype.getBlank(), Datatype.getInt()).getSqlType());
        // Dates in two different formats have no common format, so they widen to VARCHAR.
        assertEquals(Types.VARCHAR, Datatype.getCommonDatatype(Datatype.getDate("yyyy-MM-dd"), Datatype.getDate("dd/MM/yyyy")).getSqlType());
        Datatype decimal = Datatype.getCommonDatatype(Datatype.getDecimal(5, 2), Datatype.getDecimal(10, 0));
        // decimal(5,2) has 3 integer digits and decimal(10,0) has 10; the larger integer part (10)
        // plus the larger scale (2) gives precision 12, scale 2.
        assertEquals(Types.DECIMAL + " 12,2", decimal.getSqlType() + " " + decimal.getPrecision() + "," + decimal.getScale());
    }

    private static TypeDetector detector(String csv, int threshold) {
        // The last argument is the number of rows with a wrong column count that detection
        // tolerates, as the last test shows.
        return new TypeDetector("UNIVOCITY", new ByteArrayInputStream(csv.getBytes()), 1, 0, 100, threshold);
    }

    @Test
    public void csvColumnsAreNamedByTheHeaderAndTypedOverAllRows() {
        // Key order follows the header. For amount, 2 and 2.5 widen to DOUBLE; note holds "x" and
        // a blank, which stays VARCHAR.
        Map<String, Datatype> types = detector("id,amount,note\n1,2,x\n2,2.5,\n", 100).detectTypes();
        assertEquals("[id, amount, note]", types.keySet().toString());
        assertEquals(Types.INTEGER, types.get("id").getSqlType());
        assertEquals(Types.DOUBLE, types.get("amount").getSqlType());
        assertEquals(Types.VARCHAR, types.get("note").getSqlType());
    }

    /**
     * The timeout makes the test fail instead of hanging if the detector stalls on the over-long
     * row.
     */
    @Test(timeout = 10000)
    public void aRowWithMoreFieldsThanTheHeaderIsSkippedOver() {
        // The row 3,4,x is skipped, so a sees 1 and 6 and b sees 2 and 7, all INTEGER.
        Map<String, Datatype> types = detector("a,b\n1,2\n3,4,x\n6,7\n", 100).detectTypes();
        assertEquals("[a, b]", types.keySet().toString());
        assertEquals(Types.INTEGER, types.get("a").getSqlType());
        assertEquals(Types.INTEGER, types.get("b").getSqlType());
    }

    @Test
    public void tooManyRowsWithTheWrongColumnCountFailTheDetection() {
        try {
            // The rows "1" and "2" each have one field against two header columns; two such rows
            // exceed the threshold of 1.
            detector("a,b\n1\n2\n3,4\n", 1).detectTypes();
            fail("two short rows exceed the threshold of one");
        } catch (IWException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("mismatch between the number of columns"));
        }
    }
}
