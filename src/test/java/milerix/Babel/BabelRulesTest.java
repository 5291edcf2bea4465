/*
 * Tests the Babel grammar and its event listener on rules written against a fresh three-column
 * table. Each walked rule makes the listener write a Transform<n> source file. The evaluator test
 * compiles all of these files with the system Java compiler and loads them through a child class
 * loader. It then runs each evaluate on the same row and compares the pipe-joined result. The
 * other tests only parse and walk: one checks functions of different arities, and one checks that
 * malformed rules raise IllegalArgumentException.
 */
package milerix.Babel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.mongodb.BasicDBObject;

import milerix.testsupport.TestEnv;
import milerix.tools.config.IWConstants;
import milerix.tools.utils.IWPathUtil;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.tools.ToolProvider;

/** Babel rules through the grammar and the listener: what parses, what is rejected, and what the generated evaluators compute. */
public class BabelRulesTest {
    /**
     * The values follow the table's layout: a (DOUBLE) at 1, b at 2, c at 3. Each call gets a
     * clone, so one evaluator's changes cannot reach the next.
     */
    private static final String[] ROW = {"250", "north", "x-1"};

    @BeforeClass
    public static void start() throws Exception {
        TestEnv.start();
    }

    /** A fresh datamodel table with columns a DOUBLE, b VARCHAR, c VARCHAR. */
    private static String table() throws Exception {
        // A new id per call keeps generated sources of different tests apart. Deleting the temp
        // folder keeps stale Transform files out of the compile step.
        String id = new ObjectId().toHexString();
        List<BasicDBObject> cols = new ArrayList<>();
        for (String c : new String[] {"a:DOUBLE", "b:VARCHAR", "c:VARCHAR"})
            cols.add(new BasicDBObject("name", c.split(":")[0]).append("type", c.split(":")[1]).append("at", cols.size() + 1));
        TestEnv.db().getCollection("datamodel_tables").insert(new BasicDBObject("_id", new ObjectId(id)).append("columns", cols));
        FileUtils.deleteDirectory(new File(IWPathUtil.getTransformDataModelTempFolder(id)));
        return id;
    }

    /** Parses and walks one rule as the data-model drivers do; the listener writes Transform&lt;n&gt;.java. */
    private static void walk(String table, String rule, int n) throws Exception {
        Map<String, String> types = new HashMap<>();
        Map<Integer, String> names = new HashMap<>();
        Map<String, Integer> locs = new HashMap<>();
        // Builds the same layout as table(): the type by column name, the name by position, and
        // the position by name.
        for (int i = 0; i < 3; i++) {
            String name = "abc".substring(i, i + 1);
            types.put(name, i == 0 ? "DOUBLE" : "VARCHAR");
            names.put(i + 1, name);
            locs.put(name, i + 1);
        }
        BabelParser parser = new BabelParser(new CommonTokenStream(new BabelLexer(new ANTLRInputStream(rule))));
        new ParseTreeWalker().walk(new BabelEventListner(parser, types, names, locs, table,
                IWConstants.TRANSFORM_JOB_TYPE.TRANSFORM_DW_LOCAL, null, "test", n), parser.prog());
    }

    @Test
    public void generatedEvaluatorsComputeWhatTheRulesSay() throws Exception {
        // Worked values with a=250: 250/100=2.5; (250-50)*2 + 250%3 = 400+1 = 401; 250*1.5=375
        // meets >=375, giving 1. Splitting "x-1" on "-" into 2 appends x and 1, while concat
        // replaces c. "x-1" contains a digit, so left("north",2) gives "no". Replacing b with the
        // DOUBLE a gives "250.0".
        String[][] cases = {
                {"derive d using $1 / 100;", "250|north|x-1|2.5"},
                {"derive d using ($1 - 50) * 2 + a % 3;", "250|north|x-1|401"},
                {"derive d using -$1 + 10;", "250|north|x-1|-240"},
                {"derive d using $1 * 1.5 >= 375 ? 1 : 0;", "250|north|x-1|1"},
                {"replace b using upper(b);", "250|NORTH|x-1"},
                {"replace b using a;", "250|250.0|x-1"},
                {"split c using splitter(\"-\", 2);", "250|north|x-1|x|1"},
                {"concat c using format(\"%s/%s\", b, c);", "250|north|north/x-1"},
                {"derive k using equals(b, \"north\") ? \"Y\" : \"N\";", "250|north|x-1|Y"},
                {"derive k using contains(c, \"[0-9]\") ? left(b, 2) : substr(b, 1, 3);", "250|north|x-1|no"},
                {"derive n using daysbetween(\"2015-09-09\", \"2015-09-22\");", "250|north|x-1|13"},
                {"derive n using monthsbetween(\"2015/01/01\", \"2015/07/01\");", "250|north|x-1|6"}};
        String table = table();
        for (int i = 0; i < cases.length; i++)
            walk(table, cases[i][0], i + 1);
        File src = new File(IWPathUtil.getTransformDataModelTempFolder(table) + "io/milerix/Babel/Evaluator");
        File out = Files.createTempDirectory("babel_eval").toFile();
        // The test's own classpath lets the generated sources compile against the same classes the
        // test runs with.
        List<String> args = new ArrayList<>(Arrays.asList("-nowarn", "-d", out.getPath(), "-cp", System.getProperty("java.class.path")));
        for (File f : src.listFiles())
            args.add(f.getPath());
        // The compiler returns 0 only when every file compiled.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        // The test's class loader is the parent, so the generated classes resolve the same runtime
        // classes as the test.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {out.toURI().toURL()}, getClass().getClassLoader())) {
            for (int i = 0; i < cases.length; i++) {
                Class<?> c = loader.loadClass("milerix.transform.Transform" + (i + 1));
                String[] result = (String[]) c.getMethod("evaluate", String[].class).invoke(c.getDeclaredConstructor().newInstance(), (Object) ROW.clone());
                // The rule is the assertion message, so a failure names the case.
                assertEquals(cases[i][0], cases[i][1], StringUtils.join(result, '|'));
            }
        }
        FileUtils.deleteDirectory(out);
    }

    @Test
    public void functionsOfEveryArityParse() throws Exception {
        String table = table();
        // These rules are only parsed and walked; no generated source from this test is compiled
        // or run.
        String[] rules = {"derive t using today();", "derive t using uuid();", "derive t using sqrt(abs(floor($1)));",
                "derive t using addinterval(\"2015-01-01 00:00:00.000\", 0, 1, 0, 0, 0, 0);",
                "derive t using extractmatchgroup(c, \"(x)-(1)\", 2);", "derive t using formatdate(c, \"yyyy\");",
                "derive t using istodaybetween(c, \"2015-12-31\") ? b : c;", "derive t using pow($1, 2) != 4 * 2;"};
        for (int i = 0; i < rules.length; i++)
            walk(table, rules[i], i + 1);
    }

    @Test
    public void syntaxErrorsAreRejected() throws Exception {
        String table = table();
        for (String rule : new String[] {"derive d using $1 / ;", "derive d using upper(b, c);", "derive d using $1 # 2;",
                "derive using 1;", "derive d using 1 2;", "derive d using left(b);"}) {
            // fail throws an AssertionError, which this catch does not take, so an accepted rule
            // still fails the test.
            try {
                walk(table, rule, 1);
                fail("accepted: " + rule);
            } catch (IllegalArgumentException e) {
                // visitErrorNode
            }
        }
    }
}
