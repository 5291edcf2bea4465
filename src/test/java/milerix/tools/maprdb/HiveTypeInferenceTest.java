/*
 * Checks the Hive struct type string that MaprDBUtils.getTableSchema infers from JSON-line
 * documents, and checks that getDDL refuses a schema that holds only the id column. table writes
 * each case's documents into its own folder under target/tools_maprdb/types and returns that path.
 * schema turns the inferred type for a given row bound into a string. Each test builds its own
 * folder, so the cases share no state.
 */
package milerix.tools.maprdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** Hive types inferred from sampled MapR-DB documents (MaprDBUtils over the stand-in's JSON lines). */
public class HiveTypeInferenceTest {

    /**
     * Deleting the folder first means documents left by an earlier run never join the sample. All
     * documents go into one file, one per line, and the file ends with a newline.
     */
    private static String table(String name, String... docs) throws Exception {
        File dir = new File("target/tools_maprdb/types/" + name);
        FileUtils.deleteDirectory(dir);
        FileUtils.writeStringToFile(new File(dir, "part-0.json"), String.join("\n", docs) + "\n", StandardCharsets.UTF_8);
        return dir.getPath();
    }

    private static String schema(String table, int rows) throws Exception {
        return MaprDBUtils.getTableSchema(table, rows).toString();
    }

    @Test
    public void numbersWidenAcrossDocumentsAndPlainJsonNumbersAreDoubles() throws Exception {
        String t = table("numbers", "{\"_id\":\"1\",\"i\":{\"$numberInt\":1},\"l\":{\"$numberInt\":1},\"d\":{\"$numberLong\":5},\"p\":7}",
                "{\"_id\":\"2\",\"i\":{\"$numberInt\":2},\"l\":{\"$numberLong\":9},\"d\":2.5,\"p\":8}");
        // Expected widening: i is int in both rows, so it stays int. l is int and then long, so it
        // becomes bigint. d is a long and then the plain number 2.5, so it becomes double. p holds
        // only plain JSON numbers, so it is double.
        assertEquals("struct<_id:string,i:int,l:bigint,d:double,p:double>", schema(t, 10));
    }

    @Test
    public void nullsMissingFieldsAndEmptyArraysTakeTheTypeOtherDocumentsGive() throws Exception {
        String t = table("sparse", "{\"_id\":\"1\",\"a\":null,\"arr\":[],\"s\":{\"x\":\"u\"}}",
                "{\"_id\":\"2\",\"a\":\"text\",\"arr\":[true],\"s\":{\"x\":\"v\",\"y\":{\"$numberInt\":3}},\"late\":{\"$dateDay\":\"2020-01-02\"}}");
        // The null a, the empty arr and the late field that the first document lacks all take
        // their types from the second document. The struct s merges x from both documents with y
        // from the second.
        assertEquals("struct<_id:string,a:string,arr:array<boolean>,s:struct<x:string,y:int>,late:date>", schema(t, 10));
    }

    @Test
    public void conflictingTypesBecomeStringAndNumRowsBoundsTheSample() throws Exception {
        String t = table("mixed", "{\"_id\":\"1\",\"v\":true,\"w\":{\"$date\":\"2021-03-04T05:06:07.000Z\"}}",
                "{\"_id\":\"2\",\"v\":{\"$numberInt\":1},\"w\":\"later\"}");
        // With a bound of 1 only the first document is read, so v and w keep the boolean and
        // timestamp types of that document.
        assertEquals("struct<_id:string,v:boolean,w:timestamp>", schema(t, 1));
        // With 0 both documents are read, as the conflicting types show, and every field whose
        // types disagree becomes string.
        assertEquals("struct<_id:string,v:string,w:string>", schema(t, 0));
    }

    @Test
    public void ddlRefusesASchemaWithOnlyTheIdColumn() throws Exception {
        String t = table("idonly", "{\"_id\":\"1\"}");
        // The AssertionError is an Error, not a RuntimeException, so the catch below does not
        // swallow it when getDDL returns normally.
        try {
            MaprDBUtils.getDDL(t, "tools_maprdb", "idonly", "_id", 10);
            throw new AssertionError("DDL built for an id-only table");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Got Invalid schema _id"));
        }
    }
}
