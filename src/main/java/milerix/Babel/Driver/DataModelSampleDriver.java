/*
 * Applies one data model table's transformation rules to its sample data on the local machine.
 * initialize() must run before transform(). It reads datamodelTableId from the job's params and
 * throws AssertionError if the job, its params or that field is missing. transform() replaces the
 * table's sample data with a fresh copy from its original table, then parses each rule against the
 * stored schema in the same way as the MapReduce driver. It generates code, builds a jar with
 * TransformAllSample as its main class and runs it locally. It records SUCCESS, or ERROR with a
 * message, as the table's transform status.
 */
package milerix.Babel.Driver;

import com.mongodb.DBObject;

import milerix.Babel.BabelEventListner;
import milerix.Babel.BabelLexer;
import milerix.Babel.BabelParser;
import milerix.tools.SampleDataUtil;
import milerix.tools.config.IWConf;
import milerix.tools.config.IWConstants;
import milerix.tools.hadoop.mapreduce.IWJob;
import org.json.JSONArray;
import org.json.JSONObject;
import milerix.tools.mongoLogger.MongoDbLogger;
import milerix.tools.mongodb.store;
import milerix.tools.utils.IWPathUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.bson.types.ObjectId;

/**
 * 
 * This is for handling transformations on sampled data of a datamodel table.
 */
public class DataModelSampleDriver implements TransformDriver {
	/**
	 * Tells BabelEventListner to generate code for the local sample run.
	 */
	private static final IWConstants.TRANSFORM_JOB_TYPE jobType = IWConstants.TRANSFORM_JOB_TYPE.TRANSFORM_DW_LOCAL;
	private static final MongoDbLogger LOGGER = new MongoDbLogger(
			DataModelSampleDriver.class.getName());
	/**
	 * Key read from the job's params.
	 */
	private static final String DATAMODELTABLE_ID = "datamodelTableId";
	private String datamodelTableId = null;
	private String datamodelId = null;
	private String jobId = null;

	public DataModelSampleDriver(String jobId) {
		this.jobId = jobId;
	}

	@Override
	public void initialize() {
		// AssertionError is an Error and not an Exception, so callers that catch only Exception do
		// not catch these failures.
		DBObject job = store.getObjectById("jobs", new ObjectId(jobId));
		if (job != null) {
			DBObject params = (DBObject) job.get("params");
			if (params == null)
				throw new java.lang.AssertionError("Job ID:" + jobId
						+ " does not contain param object in MongoDB");
			else if (params.containsField(DATAMODELTABLE_ID))
				datamodelTableId = (String) params.get(DATAMODELTABLE_ID);
			else
				throw new java.lang.AssertionError(DATAMODELTABLE_ID
						+ " for job is not specified");
		} else
			throw new java.lang.AssertionError("Job ID:" + jobId
					+ " not found in MongoDB.");
	}

	@Override
	public boolean transform() {
		try {
			String path = IWConf.getConfig().getString("stageDir");
			DBObject datamodelTablesObj = store.getObjectById("datamodel_tables",
					new ObjectId(datamodelTableId));
			// The originalTableId field must be stored as an ObjectId; a missing value causes a
			// NullPointerException at tableId.toString().
			ObjectId tableId = (ObjectId) datamodelTablesObj
					.get("originalTableId");
			
			SampleDataUtil sampleDataUtil = new SampleDataUtil();
			// Old sample data is removed before copying, so the rules run on a fresh copy of the
			// original table's sample rather than on a previous run's output.
			sampleDataUtil.removeSampleData(datamodelTableId);
			sampleDataUtil.copySampleData(tableId.toString(), datamodelTableId);
			
			DriverUtils.initializeDatamodelTableSchemaInMongo(datamodelTableId);
			JSONObject datamodelTableJson = new JSONObject(datamodelTablesObj.toString());
			// There is no has() check here. A missing transform_rules field throws and leads to an
			// ERROR status, while an empty array skips the loop and generates code for 0 rules.
			JSONArray transformRules = (JSONArray) datamodelTableJson
					.get("transform_rules");
			// Removing earlier generated transform_X.java files
			DriverUtils.removeOldJavaFiles(jobId, IWJob.JOB_TYPE.TRANSFORMATION.name(), datamodelTableId);
			
			// Kept outside the for loop so its final value, equal to the rule count, goes to
			// generateJavaFileTransformAll.
			int loop = 0;
			for (loop = 0; loop < transformRules.length(); loop++) {
				String program = (String) transformRules.get(loop);
				// add terminating semicolon, if absent
				program = program.trim();
				// A blank rule trims to "" and charAt(-1) throws, which leads to an ERROR status
				// for the table.
				if (program.charAt(program.length() - 1) != ';')
					program = program + ";";

				JSONArray cols = DriverUtils
						.getDataModelTableSchemaFromMongo(datamodelTableId);

				LOGGER.debugLogToMongo(jobId, IWJob.JOB_TYPE.DATAWAREHOUSE.name(), "Rule " + loop
						+ " is : " + program);
				// Create three MAPs needed to store information about columns.
				Map<String, String> colType = new HashMap<String, String>();
				Map<Integer, String> colNameFromLocn = new HashMap<Integer, String>();
				Map<String, Integer> colLocnFromName = new HashMap<String, Integer>();

				// Maps each column's name to its type, its position to its name and its name to
				// its position; a repeated key keeps the last entry.
				for (int j = 0; j < cols.length(); j++) {
					JSONObject col_obj = cols.getJSONObject(j);
					String name = (String) col_obj
							.get("name");
					String type = (String) col_obj
							.get("type");
					Integer loc = col_obj
							.getInt("at");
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
				// Rules are numbered from 1.
				BabelEventListner extractor = new BabelEventListner(parser,
						colType, colNameFromLocn, colLocnFromName, datamodelTableId,
						jobType, null, jobId, loop + 1);
				walker.walk(extractor, tree);
			}

			
			// The job type's name is passed as the process argument here, while the removal above
			// uses the TRANSFORMATION name.
			DriverUtils.generateJavaFileTransformAll(jobId, jobType.name(), datamodelTableId, loop);
			String xmlPath = IWPathUtil.getTransformDataModelTempFolder(datamodelTableId);

			int buildStatus = 0;
			try{
				buildStatus = DriverUtils.createAugmentedDMTransformJar(jobId, xmlPath, path, datamodelTableId, "milerix.transform.TransformAllSample");
			} catch (IOException e) {
				e.printStackTrace();
				LOGGER.errorLogToMongo(jobId, IWJob.JOB_TYPE.TRANSFORMATION.name(), "Exception occured while building in transformation jar");
				throw new RuntimeException("Something went wrong");
			}
			
			// A non-zero status marks a failed build.
			if (buildStatus != 0) {
				// inserting the Error in transform status
				LOGGER.errorLogToMongo(jobId, IWJob.JOB_TYPE.TRANSFORMATION.name(), "Exception occured while building in transformations.");
				throw new RuntimeException("Please check the rule entered");
			} 
			
			// An ExecuteException from the local run is logged and recorded as an ERROR status.
			try{
				DriverUtils.runAugmentedDMTransformJarLocal(xmlPath, datamodelTableId, jobId);
			} catch(ExecuteException e){
				// Something went wrong
				LOGGER.errorLogToMongo(jobId, IWJob.JOB_TYPE.TRANSFORMATION.name(), "Exception occured while running transformations on sample data.");
				// The cause is kept, and the message becomes the status text in the catch below.
				throw new RuntimeException("Exception occured while running transformations on sample data.", e);
			}
			// Inserting SUCCESS in transform status
			DriverUtils.updateTransformStatus(datamodelTableId.toString(), "SUCCESS", "");
			// Reached only after the status has been set to SUCCESS.
			return true;
		} catch (Exception e) {
			LOGGER.debugLogToMongo(jobId, IWJob.JOB_TYPE.DATAWAREHOUSE.name(),
					"Exception caught in driver: ");
			LOGGER.debugLogToMongo(jobId, IWJob.JOB_TYPE.DATAWAREHOUSE.name(),
					ExceptionUtils.getFullStackTrace(e));
			
			// A build failure, for example, produces "Something went wrong here: Please check the
			// rule entered". If datamodelTableId is still null because initialize() was not
			// called, toString() throws here and the exception escapes transform().
			if (e.getMessage() != null && !e.getMessage().isEmpty()) {
				DriverUtils.updateTransformStatus(datamodelTableId.toString(),
						"ERROR",
						"Something went wrong here: " + e.getMessage());
			} else {
				DriverUtils.updateTransformStatus(datamodelTableId.toString(),
						"ERROR",
						"Please check the rule entered.");
			}
			return false;
		}
	}

}
