/*
 * Builds an evaluator for a cube's calculated facts and places the jar in a per-job HDFS folder.
 * initialize must run before transform: it reads the job's cubeId parameter and loads the base and
 * calculated fact lists from the cube's layout.facts_table. transform parses each calculated
 * fact's rule with the Babel ANTLR lexer and parser, then walks the tree with BabelEventListner,
 * giving it column maps built from the current fact list. It then appends that fact so later rules
 * see it. Once all rules have run, buildJar runs ant and copies Evaluator-<cubeId>.jar to HDFS as
 * Evaluator-<jobId>.jar.
 */
package milerix.Babel.Driver;

import com.google.common.base.Throwables;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import milerix.Babel.BabelEventListner;
import milerix.Babel.BabelLexer;
import milerix.Babel.BabelParser;
import milerix.tools.BuildXMLGenerator;
import milerix.tools.config.IWConf;
import milerix.tools.config.IWConstants;
import milerix.tools.mongoLogger.MongoDbLogger;
import milerix.tools.mongodb.store;
import milerix.tools.utils.IWPathUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.bson.types.ObjectId;

/**
 * This class is responsible for building the transformation rules.
 */
public class StarSchemaDriver implements TransformDriver {

	private static final IWConstants.TRANSFORM_JOB_TYPE jobType = IWConstants.TRANSFORM_JOB_TYPE.TRANSFORM_SS;

	private static final String PROCESS = "CUBE";
	private static final String BABEL_EVALUATOR_TEMP_PATH = "io/milerix/Babel";
	private static final String BABEL_EVALUATOR_CLASSNAME = "Evaluator";
	/**
	 * Read once per instance from the stageDir setting and used as the base path when the build
	 * file is generated.
	 */
	private String path = IWConf.getConfig().getString("stageDir");
	private String jobId = null;
	private String cubeId = null;
	/**
	 * transform appends calculated facts to this list, so it grows with every call until
	 * initialize reloads it.
	 */
	private BasicDBList facts = null;
	private BasicDBList calculatedFacts = null;

	private static final MongoDbLogger LOGGER = new MongoDbLogger(
			StarSchemaDriver.class.getName());

	public StarSchemaDriver(String jobId) {
		this.jobId = jobId;
	}

	@Override
	public void initialize() {
		// The job's params.cubeId must be a 24-hex ObjectId string, otherwise new ObjectId throws
		// IllegalArgumentException.
		BasicDBObject jobObj = (BasicDBObject) store.getObjectById("jobs",
				new ObjectId(jobId));
		BasicDBObject params = (BasicDBObject) jobObj.get("params");
		cubeId = params.getString("cubeId");
		BasicDBObject cubeObj = (BasicDBObject) store.getObjectById("cubes",
				new ObjectId(cubeId));
		populateFacts(cubeObj);
	}

	/**
	 * A missing layout or facts_table throws NullPointerException. A missing calculated_facts
	 * leaves the field null, and transform treats that as nothing to build.
	 */
	private void populateFacts(BasicDBObject cubeObj) {
		facts = (BasicDBList) ((BasicDBObject) ((BasicDBObject) cubeObj
				.get("layout")).get("facts_table")).get("facts");
		calculatedFacts = (BasicDBList) ((BasicDBObject) ((BasicDBObject) cubeObj
				.get("layout")).get("facts_table")).get("calculated_facts");
	}

	/**
	 * Returns false when there are no calculated facts (no jar is built), true once the jar is built.
	 */
	@Override
	public boolean transform() {
		if (calculatedFacts == null || calculatedFacts.isEmpty())
			return false;
		for (int i = 0; i < calculatedFacts.size(); i++) {
			Map<String, String> colType = new HashMap<String, String>();
			Map<Integer, String> colNameFromLocn = new HashMap<Integer, String>();
			Map<String, Integer> colLocnFromName = new HashMap<String, Integer>();
			try {
				// The maps are rebuilt for every rule from the growing facts list, with positions
				// starting at 1. Example: with facts qty and price, qty maps to 1 and price to 2.
				// After the first calculated fact total is appended, the next rule sees total at
				// 3. For a duplicate name, the later position wins in the name-keyed maps.
				for (int j = 0; j < facts.size(); j++) {
					BasicDBObject fact = (BasicDBObject) facts.get(j);
					String name = (String) fact.get("name");
					String type = (String) fact.get("type");
					Integer loc = j + 1;
					colType.put(name, type);
					colNameFromLocn.put(loc, name);
					colLocnFromName.put(name, loc);
				}
				LOGGER.debugLogToMongo(jobId, PROCESS, "input columns: "
						+ colNameFromLocn);
				BasicDBObject caluclatedFact = (BasicDBObject) calculatedFacts
						.get(i);
				String factName = caluclatedFact.getString("name");
				String program = caluclatedFact.getString("rule");

				// An empty rule makes charAt(-1) throw StringIndexOutOfBoundsException, which the
				// catch below turns into "Transformation failed".
				if (program.charAt(program.length() - 1) != ';')
					program += ";";
				LOGGER.debugLogToMongo(jobId, PROCESS, "Executing rule: "
						+ program);

				// getBytes uses the platform default charset.
				ANTLRInputStream input = new ANTLRInputStream(
						new ByteArrayInputStream(program.getBytes()));
				BabelLexer lexer = new BabelLexer(input);
				CommonTokenStream tokens = new CommonTokenStream(lexer);
				BabelParser parser = new BabelParser(tokens);
				ParseTree tree = parser.prog();
				ParseTreeWalker walker = new ParseTreeWalker();
				BabelEventListner extractor = new BabelEventListner(parser,
						colType, colNameFromLocn, colLocnFromName, cubeId,
						factName, jobType, jobId);

				walker.walk(extractor, tree);
				// Later rules may reference this calculated fact as an input column.
				BasicDBList calcFacts = (BasicDBList) ((BasicDBObject) ((BasicDBObject) ((BasicDBObject) store
						.getObjectById("cubes", new ObjectId(
								cubeId))).get("layout")).get("facts_table"))
						.get("calculated_facts");
				// Appends the copy at index i from the freshly loaded cube, not the in-memory
				// entry. This relies on the stored list keeping the same order.
				facts.add((BasicDBObject) calcFacts.get(i));
			} catch (Exception e) {
				LOGGER.errorLogToMongo(jobId, PROCESS,
						"Exception occured while building calculated fact.");
				LOGGER.errorLogToMongo(jobId, PROCESS, e.getMessage());
				throw new RuntimeException("Transformation failed", e);
			}
		}
		buildJar();

		return true;
	}

	private void buildJar() {
		BuildXMLGenerator bxml = new BuildXMLGenerator();
		String xmlPath = IWPathUtil.getTransformCubeTempFolder(cubeId);
		bxml.buildTransformXML(path, cubeId, null);


		String exec_cmd = "ant -buildfile " + xmlPath + "/"
				+ BABEL_EVALUATOR_TEMP_PATH + "/build.xml"
				+ " -Dsrc=" + BABEL_EVALUATOR_CLASSNAME + " dist clean";

		System.out.println(exec_cmd);
		DefaultExecutor executor = new DefaultExecutor();
		CommandLine cmdLine = CommandLine.parse(exec_cmd);
		int exitValue;
		cmdLine = CommandLine.parse(exec_cmd);
		executor = new DefaultExecutor();
		// commons-exec reports a non-zero exit as ExecuteException, which is an IOException, so
		// this catch also handles a failed ant run.
		try {
			exitValue = executor.execute(cmdLine);
		} catch (IOException e) {
			LOGGER.errorLogToMongo(jobId, PROCESS, "Exception occured while building calculated facts.");
			throw new RuntimeException("Compilation failed");
		}
		if(exitValue != 0){
			LOGGER.errorLogToMongo(jobId, PROCESS, "Exception occured while building calculated facts.");
			throw new RuntimeException("Compilation failed");
		}



		try{

			String hdfs_temp_dir = IWPathUtil.getCubeTransformationsTempPath(cubeId);
			FileSystem hdfs = FileSystem.get(new Configuration());
			// Any earlier folder is deleted recursively and then recreated, so only this job's jar
			// remains in it.
			if (hdfs.exists(new Path(hdfs_temp_dir))) {
				LOGGER.debugLogToMongo(jobId, PROCESS, "Deleting existing cube trasformations temp folder: " + hdfs_temp_dir);
				hdfs.delete(new Path(hdfs_temp_dir), true);
			}

			LOGGER.debugLogToMongo(jobId, PROCESS, "Creating cube trasformations temp folder: " + hdfs_temp_dir);
			hdfs.mkdirs(new Path(hdfs_temp_dir));

			LOGGER.debugLogToMongo(jobId, PROCESS, "Copying transformation evaluator from " + xmlPath + "/Evaluator-"
					+ cubeId + ".jar" + " to " +  hdfs_temp_dir + "/Evaluator-"
					+ jobId + ".jar");

			// Copy the evaluator jar to HDFS
			hdfs.copyFromLocalFile(new Path(xmlPath + "/Evaluator-"
					+ cubeId + ".jar"), new Path(hdfs_temp_dir + "/Evaluator-"
					+ jobId + ".jar"));


		}catch(IOException e){
			LOGGER.errorLogToMongo(jobId, PROCESS, "Exception occured while building uploading transformation jar.");
			LOGGER.errorLogToMongo(jobId, PROCESS, e.getMessage());
			// Wraps the IOException in a RuntimeException and rethrows it.
			Throwables.propagate(e);
		}
	}
}
