/*
 * Static helpers for datamodel transform jobs, backed by metadata documents read through store and
 * external commands run with commons-exec. One group reads metadata: it walks a datamodel's
 * treemap to collect every node's table id, copies a source table's column list onto a datamodel
 * table and reads it back, and records transform status and error. The other group builds and runs
 * code: it clears the Evaluator source folder, writes a TransformAll.java that chains numbered
 * Transform classes, unpacks transform.jar and runs ant, then runs exec_transformations.sh on the
 * Evaluator-<id>.jar under the temp folder. removeOldJavaFiles must run before
 * generateJavaFileTransformAll, because both use the same folder and the delete would remove the
 * new file.
 */
package milerix.Babel.Driver;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import milerix.Babel.ExpressionTemplate;
import milerix.tools.BuildXMLGenerator;
import milerix.tools.config.IWConf;
import milerix.tools.config.MongoDBUtil;
import milerix.tools.hadoop.mapreduce.IWJob;
import org.json.JSONArray;
import org.json.JSONObject;
import milerix.tools.mongoLogger.MongoDbLogger;
import milerix.tools.mongodb.store;
import milerix.tools.utils.IWPathUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.bson.types.ObjectId;

public class DriverUtils {
	/**
	 * Shared by all static methods; each log call passes the job id and a process type.
	 */
	private static final MongoDbLogger LOGGER = new MongoDbLogger(
			DriverUtils.class);

	/**
	 * Depth-first walk of the nested "children" lists that adds each child's datamodelTableId, as
	 * hex, to the caller's set. Recursion ends at a node with no children field, since the list is
	 * then null. A child with no datamodelTableId throws NullPointerException at toHexString.
	 */
	private static void iterateTreemap(BasicDBList children,
			Set<String> datamodelTableIdList) {
		if (children == null)
			return;
		Iterator<Object> childrenIter = children.iterator();
		while (childrenIter.hasNext()) {
			BasicDBObject child = (BasicDBObject) childrenIter.next();
			ObjectId datamodel_TableId = (ObjectId) child
					.get("datamodelTableId");
			datamodelTableIdList.add(datamodel_TableId.toHexString());
			BasicDBList childrenList = (BasicDBList) child
					.get("children");
			DriverUtils.iterateTreemap(childrenList, datamodelTableIdList);
		}
	}

	/**
	 * Builds and returns a new set: the root's id first, then all descendants. Because it is a
	 * HashSet, an id found at several nodes appears once and order is lost. Example: root A with
	 * children B (which has child C) and D gives the four hex ids A, B, C and D.
	 */
	public static Set<String> setDatamodelTableIdList(String datamodelId) {
		Set<String> datamodelTableIdList = new HashSet<String>();
		DBObject datamodelObj = store.getObjectById(
				"datamodels", new ObjectId(datamodelId));
		DBObject treemapObj = (DBObject) datamodelObj
				.get("treemap");
		ObjectId rootDatamodel_TableId = (ObjectId) treemapObj.get("datamodelTableId");
		datamodelTableIdList.add(rootDatamodel_TableId.toHexString());
		BasicDBList rootChildren = (BasicDBList) treemapObj.get("children");
		DriverUtils.iterateTreemap(rootChildren, datamodelTableIdList);
		return datamodelTableIdList;
	}

	/**
	 * A status of exactly "ERROR" keeps the given error text. Any other status sets transformError
	 * to an empty string, so an earlier error is not left next to a new status. The edited
	 * document is then passed to update together with a freshly loaded copy of the same record.
	 */
	public static void updateTransformStatus(String datamodelTableId,
			String transformStatus, String transformError) {
		store metadatastore = new store("");
		DBObject updateObj = store.getObjectById(
				"datamodel_tables",
				new ObjectId(datamodelTableId));
		// Set the transform status and transform error.
		if (transformStatus.equals("ERROR")) {
			updateObj.put("transformError",
					transformError);
		} else {
			updateObj.put("transformError", "");
		}
		updateObj.put("transformStatus",
				transformStatus);
		metadatastore.update("datamodel_tables", updateObj,
				store.getObjectById(
						"datamodel_tables",
						new ObjectId(datamodelTableId)));
	}

	/**
	 * Copies the "columns" array from the "tables" document named by originalTableId onto the
	 * datamodel table, clears transformError, and writes the result as a $set matched by _id. The
	 * columns pass through org.json and back through JSON.parse, so what gets stored is a
	 * BasicDBList.
	 */
	public static void initializeDatamodelTableSchemaInMongo(
			String datamodelTableId) {
		DBObject datamodelTablesObj = store.getObjectById(
				"datamodel_tables",
				new org.bson.types.ObjectId(datamodelTableId));
		ObjectId tableId = (ObjectId) datamodelTablesObj
				.get("originalTableId");
		DBObject tablesObj = store.getObjectById(
				"tables", tableId);
		JSONObject jsonObj = new JSONObject(tablesObj.toString());
		JSONArray cols = (JSONArray) jsonObj.get("columns");
		BasicDBList colup = (BasicDBList) JSON.parse(cols.toString());
		DBCollection mongocollection = MongoDBUtil.instance().getCollection(
				"datamodel_tables");
		BasicDBObject search = new BasicDBObject().append("_id",
				new org.bson.types.ObjectId(datamodelTableId));
		datamodelTablesObj.removeField("columns");
		datamodelTablesObj.put("columns", colup);
		datamodelTablesObj.put(
				"transformError", "");
		BasicDBObject newDocument = new BasicDBObject("$set",
				datamodelTablesObj);
		mongocollection.update(search, newDocument);
	}

	/**
	 * Serialises the stored document to JSON and returns its "columns" array. If the key is
	 * absent, org.json's get throws JSONException.
	 */
	public static JSONArray getDataModelTableSchemaFromMongo(
			String datamodelTableId) {
		DBObject datamodelTablesObj = store.getObjectById(
				"datamodel_tables",
				new org.bson.types.ObjectId(datamodelTableId));
		JSONObject jsonObj = new JSONObject(datamodelTablesObj.toString());
		return (JSONArray) jsonObj.get("columns");
	}

	/**
	 * This function generates the evaluate method of generated
	 * <code>TransformAll</code> class.
	 */
	public static String generateDriverEval(int numTransRules) {
		String funcBody = "\t\t//System.out.println(Arrays.toString(cells0));\n\n";
		// Each step passes the previous array to the next Transform class. Example: numTransRules
		// 2 emits cells1 = new Transform1().evaluate(cells0), cells2 = new
		// Transform2().evaluate(cells1), and return cells2. With 0 it returns cells0 unchanged.
		// cells0 is never declared here, so the surrounding generated method must supply it.
		for (int i = 0; i < numTransRules; i++) {
			funcBody += "\t\tString[] cells" + (i + 1) + " = new Transform"
					+ (i + 1) + "().evaluate(cells" + i + ");\n";
			funcBody += "\t\t//System.out.println(Arrays.toString(cells"
					+ (i + 1) + "));\n\n";
		}
		funcBody += "\t\treturn cells" + numTransRules + ";\n";
		return funcBody;
	}

	/**
	 * This function adds a <code>TransformAll</code> java file having all
	 * transformations which needs to be applied on the record.
	 *
	 * @param datamodelTableId
	 * @param ruleNum
	 */
	public static void generateJavaFileTransformAll(String jobId,
			String processType, String datamodelTableId, int ruleNum) {
		ExpressionTemplate template = new ExpressionTemplate();
		template.setEvaluatorClassName("TransformAll");
		// ruleNum must equal the number of Transform classes present, because Transform1 through
		// TransformN are referenced by name.
		template.generateEvaluateAllFunction(generateDriverEval(ruleNum));
		String xmlPath = IWPathUtil.getTransformDataModelTempFolder(datamodelTableId);
		/*
		 * Add this TransformAll.java file in the /io/milerix/Babel/Evaluator/
		 * directory.
		 */
		try {
			// Files.write creates or truncates the file. Its parent directories must already
			// exist, otherwise an IOException is thrown.
			Files.write(Paths.get(xmlPath
					+ "/io/milerix/Babel/Evaluator/TransformAll.java"), template.generate().getBytes());
		} catch (IOException e) {

			// A write failure is logged and then rethrown as an unchecked exception.
			LOGGER.debugLogToMongo(jobId, processType,
					ExceptionUtils.getFullStackTrace(e));
			throw new RuntimeException(e);
		}
	}

	/**
	 * This function removes the old java files.
	 *
	 * @param datamodelTableId
	 */
	public static void removeOldJavaFiles(String jobId,
			String processType, String datamodelTableId) {
		// Only direct entries are deleted. delete's result is ignored, so an entry that cannot be
		// removed, such as a non-empty subdirectory, stays and no error is raised.
		String javaFilesPath = IWPathUtil.getTransformDataModelTempFolder(datamodelTableId)
				+ "/io/milerix/Babel/Evaluator/";

		File dir = new File(javaFilesPath);
		if (dir.exists()) {
			for (File file : dir.listFiles()) {
				LOGGER.debugLogToMongo(jobId, processType, "deleting file " + file.getAbsolutePath());
				file.delete();
			}
		}
	}



	/**
	 * This function extracts the transform jar, builds the XML based on
	 * template and creates the evaluator jar with ant.
	 *
	 * @param path
	 *            of bin where template XML is present.
	 * @param datamodeltableId
	 *            generated XML has this datamodel-table id.
	 * @throws IOException
	 */
	public static int createAugmentedDMTransformJar(String jobId,
			String xmlPath, String path, String datamodeltableId,
			String executorClass) throws IOException {
		// The build directory is created first because it becomes the working directory for the
		// jar extraction below.
		Files.createDirectories(Paths.get(xmlPath + "/io/milerix/Babel/build"));

		String save_cdr = System.getProperty("user.dir");
		LOGGER.debugLogToMongo(jobId, IWJob.JOB_TYPE.DATAWAREHOUSE.name(), "Save CDR: " + save_cdr);
		// transform.jar is unpacked into the build directory. DefaultExecutor throws
		// ExecuteException on a non-zero exit, so a failed extraction stops the method before ant
		// runs.
		String exec_cmd = "jar xf " + path + "/bin/transform.jar";
		LOGGER.debugLogToMongo(jobId, IWJob.JOB_TYPE.DATAWAREHOUSE.name(), exec_cmd);
		CommandLine cmdLine = CommandLine.parse(exec_cmd);
		DefaultExecutor executor = new DefaultExecutor();
		executor.setWorkingDirectory(new File(xmlPath + "/io/milerix/Babel/build"));
		executor.execute(cmdLine);

		executor = new DefaultExecutor();
		executor.setWorkingDirectory(new File(save_cdr));

		BuildXMLGenerator bxml = new BuildXMLGenerator();
		// The build file is generated from the stage path and the table id before ant reads it.
		bxml.buildTransformXML(path, datamodeltableId, executorClass);

		// Runs the dist and then the clean targets with src=Evaluator. Any non-zero exit throws,
		// so a returned value is always 0.
		exec_cmd = "ant -buildfile " + xmlPath
				+ "/io/milerix/Babel/build.xml -Dsrc=Evaluator dist clean";
		LOGGER.debugLogToMongo(jobId, IWJob.JOB_TYPE.DATAWAREHOUSE.name(), exec_cmd);
		cmdLine = CommandLine.parse(exec_cmd);
		executor = new DefaultExecutor();
		return executor.execute(cmdLine);
	}



	/**
	 * This function runs the "exec_transformations.sh" script with the
	 * evaluator jar, using the driver memory configured for full jobs.
	 *
	 * @param xmlPath
	 * @param datamodelTableId
	 * @param jobId
	 * @throws IOException
	 * @throws ExecuteException
	 */
	public static int runAugmentedDMTransformJarMR(String xmlPath,
			String datamodelTableId, String jobId) throws ExecuteException, IOException {
		// Full jobs read their driver memory from datamodel_transform_driver_xmx_mb.
		return runAugmentedDMTransformJar(xmlPath, datamodelTableId, jobId,
				"datamodel_transform_driver_xmx_mb");
	}
	/**
	 * Same as the full run, except that the memory setting is read from
	 * datamodel_transform_sample_driver_xmx_mb.
	 */
	public static int runAugmentedDMTransformJarLocal(String xmlPath,
			String datamodelTableId, String jobId) throws ExecuteException, IOException {
		return runAugmentedDMTransformJar(xmlPath, datamodelTableId, jobId,
				"datamodel_transform_sample_driver_xmx_mb");
	}
	/**
	 * This function runs the "exec_transformations.sh" script with the driver
	 * memory, the evaluator jar, the datamodel table id and the job id.
	 * @param xmlPath
	 * @param datamodelTableId
	 * @param jobId
	 * @throws ExecuteException
	 * @throws IOException
	 */
	private static int runAugmentedDMTransformJar(String xmlPath,
			String datamodelTableId, String jobId, String driverXmxKey) throws ExecuteException,
			IOException {

		// The configured value must be a decimal integer, otherwise Integer.valueOf throws
		// NumberFormatException.
		Integer driverXmx = Integer
				.valueOf(IWConf
						.getConfig()
						.getStringDefaultKey(
								// job vs sampling job
								driverXmxKey,
								"default_driver_xmx_mb"));
		// The bin path is joined with no separator, so it must end with one.
		String exec_cmd = IWPathUtil
				.getIWBinPath()
				+ "exec_transformations.sh";
		CommandLine cmdLine = CommandLine.parse(exec_cmd);
		// Arguments are passed in this order: memory in MB, jar path, table id, job id. Example:
		// 2048, folder /t and id abc give 2048 /t/Evaluator-abc.jar abc <jobId>.
		cmdLine.addArgument(driverXmx.toString())
				.addArgument(
						xmlPath
								+ "/Evaluator-"
								+ datamodelTableId + ".jar")
				.addArgument(datamodelTableId).addArgument(jobId);
		LOGGER.debugLogToMongo(jobId, IWJob.JOB_TYPE.DATAWAREHOUSE.name(), cmdLine.toString());
		DefaultExecutor executor = new DefaultExecutor();
		// Only exit code 0 counts as success. Any other code throws ExecuteException, so a
		// returned value is always 0.
		executor.setExitValue(0);
		return executor.execute(cmdLine);
	}

}
