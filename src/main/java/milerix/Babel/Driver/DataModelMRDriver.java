/*
 * Runs the transformation rules of every table in a data model as MapReduce jobs. The constructor
 * keeps only the job id, so initialize() must run before transform(), because it loads datamodelId
 * from the job's params in the "jobs" collection. transform() goes through the model's tables one
 * at a time and skips any table without a non-empty transform_rules array. For each remaining
 * table it parses every rule with the Babel lexer and parser against the table's stored column
 * schema and walks the tree with a BabelEventListner. It then generates one combined Java file,
 * builds a jar with TransformAllMR as its main class and runs that jar as a MapReduce job. Any
 * exception is logged to Mongo and reported as a false result.
 */
package milerix.Babel.Driver;

import com.google.common.collect.Lists;
import com.mongodb.DBObject;

import milerix.Babel.BabelEventListner;
import milerix.Babel.BabelLexer;
import milerix.Babel.BabelParser;
import milerix.tools.config.IWConf;
import milerix.tools.config.IWConstants;
import milerix.tools.hadoop.mapreduce.IWJob;
import org.json.JSONArray;
import org.json.JSONObject;
import milerix.tools.mongoLogger.MongoDbLogger;
import milerix.tools.mongodb.store;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.utils.IWPathUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.bson.types.ObjectId;

/**
 *
 * This is for a MapReduce job.
 */
public class DataModelMRDriver implements TransformDriver {
	/**
	 * Passed to every BabelEventListner so that generated code targets the MapReduce variant.
	 */
	private static final IWConstants.TRANSFORM_JOB_TYPE jobType = IWConstants.TRANSFORM_JOB_TYPE.TRANSFORM_DW_MR;
	/**
	 * Logging category, also passed to the helpers that remove and generate the per-table Java
	 * files.
	 */
	private static final String process = IWJob.JOB_TYPE.TRANSFORMATION.name();
	/**
	 * Stays null until initialize() reads it from the job's params.
	 */
	private String datamodelId = null;
	private String jobId = null;
	/**
	 * Filled by transform() from DriverUtils.setDatamodelTableIdList for the current data model.
	 */
	private Set<String> datamodelTableIdList = null;

	private static final MongoDbLogger LOGGER = new MongoDbLogger(
			DataModelMRDriver.class.getName());

	public DataModelMRDriver(String jobId) {
		this.jobId = jobId;
	}

	@Override
	public void initialize() {
		// The job id must be a valid ObjectId hex string; if the job or its params object is
		// missing, the unchecked get and cast fail with an exception here.
		DBObject job = store.getObjectById("jobs", new ObjectId(jobId));
		DBObject params = (DBObject) job.get("params");
		datamodelId = (String) params.get("datamodelId");
	}

	/**
	 * Returns the ids of tables whose document holds a non-empty transform_rules array, in the
	 * set's iteration order; for example, tables A (no key), B ([]) and C (one rule) give [C].
	 */
	public static List<String> getDataModelTableIdsWithTransformations(String datamodelId) {
		Set<String> datamodelTableIdList = DriverUtils.setDatamodelTableIdList(datamodelId);
		List<String> datamodelTableIdWithTransformations = Lists.newArrayList();
		Iterator<String> iterator = datamodelTableIdList.iterator();
		while (iterator.hasNext()) {
			String datamodelTableId = iterator.next();
			DBObject datamodelTablesObj = store.getObjectById("datamodel_tables", new ObjectId(datamodelTableId));
			JSONObject datamodelTableJson = new JSONObject(datamodelTablesObj.toString());
			if (!datamodelTableJson.has("transform_rules"))
				continue;
			// The cast assumes transform_rules is stored as a JSON array; any other type throws
			// ClassCastException.
			JSONArray transformRules = (JSONArray) datamodelTableJson.get("transform_rules");
			if (transformRules.length() == 0)
				continue;
			datamodelTableIdWithTransformations.add(datamodelTableId);
		}
		return datamodelTableIdWithTransformations;
	}

	@Override
	public boolean transform() {
		// Every failure below, including the RuntimeExceptions thrown for build errors, reaches
		// the outer catch. Tables already handled have had their jar run, and later tables are not
		// reached.
		try {
			// Staging directory passed to the jar build.
			String path = IWConf.getConfig().getString("stageDir");
			datamodelTableIdList = DriverUtils.setDatamodelTableIdList(datamodelId);
			Iterator<String> iterator = datamodelTableIdList.iterator();
			while (iterator.hasNext()) {
				String datamodelTableId = iterator.next();
				LOGGER.debugLogToMongo(jobId, process, "Received datamodelTablelId:" + datamodelTableId);
				// Check if the schema of the datamodel table has already exist on mongoDB or not
				DriverUtils.initializeDatamodelTableSchemaInMongo(datamodelTableId);

				DBObject datamodelTablesObj = store.getObjectById("datamodel_tables", new ObjectId(datamodelTableId));

				JSONObject datamodelTableJson = new JSONObject(datamodelTablesObj.toString());

				if (!datamodelTableJson.has("transform_rules"))
					continue;

				JSONArray transformRules = (JSONArray) datamodelTableJson.get("transform_rules");

				if (transformRules.length() == 0)
					continue;
				// String concatenation turns a missing table field into "null" instead of
				// throwing.
				String tableName = ("" + datamodelTablesObj.get("table"));
				ProgressUtil.addToJobSummary(jobId, IWJob.JOB_TYPE.TRANSFORMATION.name(), "Applying " + transformRules.length() + " transformation(s) on table " + tableName);
				// Removing earlier generated transform_X.java files
				DriverUtils.removeOldJavaFiles(jobId, process, datamodelTableId);
				// Declared outside the for loop so its final value, equal to the rule count, can
				// be passed to generateJavaFileTransformAll.
				int loop = 0;
				for (loop = 0; loop < transformRules.length(); loop++) {
					String program = (String) transformRules.get(loop);

					// add terminating semicolon, if absent
					program = program.trim();
					// An empty or blank rule trims to "", and charAt(-1) then throws
					// StringIndexOutOfBoundsException, which fails the whole job. "derive d using
					// $1 / 100 " becomes "derive d using $1 / 100;".
					if (program.charAt(program.length() - 1) != ';')
						program = program + ";";

					// The schema is read again from Mongo for each rule, so each rule's maps
					// reflect whatever is stored at that moment.
					JSONArray cols = DriverUtils.getDataModelTableSchemaFromMongo(datamodelTableId);

					LOGGER.debugLogToMongo(jobId, IWJob.JOB_TYPE.DATAWAREHOUSE.name(), "Rule " + loop + " is : " + program);
					// Create three MAPs needed to store information about
					// columns.
					Map<String, String> colType = new HashMap<String, String>();
					Map<Integer, String> colNameFromLocn = new HashMap<Integer, String>();
					Map<String, Integer> colLocnFromName = new HashMap<String, Integer>();

					// Builds three views of each column (name to type, position to name, name to
					// position); if a name or position appears twice, the last entry wins.
					for (int j = 0; j < cols.length(); j++) {
						JSONObject col_obj = cols.getJSONObject(j);
						String name = (String) col_obj.get("name");
						String type = (String) col_obj.get("type");
						Integer loc = col_obj.getInt("at");
						colType.put(name, type);
						colNameFromLocn.put(loc, name);
						colLocnFromName.put(name, loc);
					}

					InputStream is = new ByteArrayInputStream(program.getBytes());
					ANTLRInputStream input = new ANTLRInputStream(is);
					BabelLexer lexer = new BabelLexer(input);
					CommonTokenStream tokens = new CommonTokenStream(lexer);
					BabelParser parser = new BabelParser(tokens);
					ParseTree tree = parser.prog();
					ParseTreeWalker walker = new ParseTreeWalker();
					// Rules are numbered from 1, so the first rule in the array is passed as 1.
					BabelEventListner extractor = new BabelEventListner(parser, colType,
							colNameFromLocn, colLocnFromName, datamodelTableId, jobType, null, jobId, loop + 1);
					walker.walk(extractor, tree);
				}
				// Code written to create the java code object.
				DriverUtils.generateJavaFileTransformAll(jobId, process, datamodelTableId, loop);
				// The same temp folder is used to build the jar and to run it.
				String xmlPath = IWPathUtil.getTransformDataModelTempFolder(datamodelTableId);
				int buildStatus = 0;

				try {
					// A non-zero return value means the build failed.
					buildStatus = DriverUtils.createAugmentedDMTransformJar(jobId, xmlPath, path, datamodelTableId,
							"milerix.transform.TransformAllMR");
				} catch (IOException e) {
					e.printStackTrace();
					LOGGER.errorLogToMongo(jobId, IWJob.JOB_TYPE.TRANSFORMATION.name(),
							"Exception occured while building in transformation jar");
					// The outer catch logs this and makes transform() return false.
					throw new RuntimeException("Something went wrong");
				}
				if (buildStatus != 0) {
					// inserting the Error in transform status
					LOGGER.errorLogToMongo(jobId, IWJob.JOB_TYPE.TRANSFORMATION.name(),
							"Exception occured while building in transformations.");
					throw new RuntimeException("Please check the rule entered");
				}
				// The jar runs before the next table is processed, so tables are transformed in
				// sequence.
				DriverUtils.runAugmentedDMTransformJarMR(xmlPath, datamodelTableId, jobId);
			}
		} catch (Exception e) {
			LOGGER.errorLogToMongo(jobId, process,
					"Exception occured in driver while applying transformations.");
			// Logs the full stack trace so the failing rule or step can be traced.
			LOGGER.errorLogToMongo(jobId, process, ExceptionUtils.getFullStackTrace(e));
			return false;
		}
		return true;
	}

	/**
	 * Standalone run over a fixed schema of eleven columns at positions 1 to 5 and 11 to 16, using
	 * twelve sample rules and no Mongo job lookup.
	 */
	public static void main(String[] args) {
		String datamodelTableId = "anothertable";
		// Removal uses an empty job id, while generation below uses "impjob".
		DriverUtils.removeOldJavaFiles("", IWJob.JOB_TYPE.TRANSFORMATION.name(), datamodelTableId);
		Map<String, String> colType = new HashMap<String, String>();
		Map<Integer, String> colNameFromLocn = new HashMap<Integer, String>();
		Map<String, Integer> colLocnFromName = new HashMap<String, Integer>();

		colType.put("a", "Double");
		colType.put("b", "Double");
		colType.put("c", "Double");
		colType.put("d", "Double");
		colType.put("e", "String");
		colType.put("f", "String");
		colType.put("g", "String");
		colType.put("h", "String");
		colType.put("i", "String");
		colType.put("j", "Long");
		colType.put("k", "String");

		colLocnFromName.put("a", 1);
		colNameFromLocn.put(1, "a");

		colLocnFromName.put("b", 2);
		colNameFromLocn.put(2, "b");

		colLocnFromName.put("c", 3);
		colNameFromLocn.put(3, "c");

		colLocnFromName.put("d", 4);
		colNameFromLocn.put(4, "d");

		colLocnFromName.put("e", 5);
		colNameFromLocn.put(5, "e");

		colLocnFromName.put("f", 11);
		colNameFromLocn.put(11, "f");

		colLocnFromName.put("g", 12);
		colNameFromLocn.put(12, "g");

		colLocnFromName.put("h", 13);
		colNameFromLocn.put(13, "h");

		colLocnFromName.put("i", 14);
		colNameFromLocn.put(14, "i");

		colLocnFromName.put("j", 15);
		colNameFromLocn.put(15, "j");

		colLocnFromName.put("k", 16);
		colNameFromLocn.put(16, "k");

		String[] transRules = new String[] {
				"derive d using $1 / 100 ;", "replace c using $2 / 10 ;",
				"derive e using format(\"%f %f\", a, b) ;",
				"split e using splitter(\"[\\\\s]+\",5) ;",
				"derive f using today();",
				"derive g using dayssince(\"2015-09-20\"); ",
				"replace g using monthssince(\"2015-01-20\");",
				"replace g using yearssince(\"2010-09-20\");",
				"derive h using daysbetween(\"2015-09-09\", \"2015-09-22\");",
				"derive i using istodaybetween(\"2010-01-01\", \"2015-12-31\")?\"Y\":\"N\" ;",
				"derive j using longfromdate(\"2010-01-01\");",
				"derive k using equals(\"blah1\", \"blah2\") ? \"Y\" : \"N\" ;" };

		int ruleNum = 0;
		String jobId = "impjob";

		for (String program : transRules) {

			// Incremented before parsing, so the first rule is 1 as in transform(). Rules that
			// fail to parse are still counted, which means generateJavaFileTransformAll receives
			// 12.
			ruleNum++;
			InputStream is = new ByteArrayInputStream(program.getBytes());
			try {
				ANTLRInputStream input = new ANTLRInputStream(is);
				BabelLexer lexer = new BabelLexer(input);
				CommonTokenStream tokens = new CommonTokenStream(lexer);
				BabelParser parser = new BabelParser(tokens);
				ParseTree tree = parser.prog();
				ParseTreeWalker walker = new ParseTreeWalker();
				BabelEventListner extractor = new BabelEventListner(parser,

				colType, colNameFromLocn, colLocnFromName,
						datamodelTableId, jobType, null, jobId, ruleNum);
				walker.walk(extractor, tree);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		DriverUtils.generateJavaFileTransformAll(jobId, process, datamodelTableId, ruleNum);
	}
}
