/*
 * Generates evaluator source for a cube's calculated facts, then records the fact's return type in
 * the cube's MongoDB document. execute first writes each Program's generated source into the cube
 * temp folder. It then loads the cube, finds the calculated fact named factName under
 * layout.facts_table.calculated_facts, sets its type to retType and saves the whole document back.
 */
package milerix.Babel.Executor;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

import milerix.Babel.Program;
import milerix.tools.config.IWConstants;
import milerix.tools.config.MongoDBUtil;
import milerix.tools.mongoLogger.MongoDbLogger;
import milerix.tools.utils.IWPathUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.bson.types.ObjectId;

public class StarSchemaTransformExecutor {
	private static final String PROCESS = "CUBE";
	private static final String BABEL_EVALUATOR_TEMP_PATH = "io/milerix/Babel";
	private static final String BABEL_EVALUATOR_CLASSNAME = "Evaluator";
	private static final IWConstants.TRANSFORM_JOB_TYPE jobType = IWConstants.TRANSFORM_JOB_TYPE.TRANSFORM_SS;
	private String jobId;
	private String cubeId;
	private String retType;
	private String factName;
	
	private static final MongoDbLogger LOGGER = new MongoDbLogger(StarSchemaTransformExecutor.class.getName());
	
	public StarSchemaTransformExecutor(String jobId, String cubeId, String factName, String retType) {
		this.jobId = jobId;
		this.cubeId = cubeId;
		this.factName = factName;
		this.retType = retType;
	}
	
	public int execute(List<Program> programs) throws RuntimeException {
		String xmlPath = IWPathUtil.getTransformCubeTempFolder(this.cubeId);
		
		for (Program p:programs) {
			// Every program in the list gets the same class name, so each one writes the same file
			// and the last one written is the file that remains.
			String evalClass = BABEL_EVALUATOR_CLASSNAME + factName;

			p.setEvalClass(evalClass);
	
			p.generate(jobType);
	
	        // For example, <cubeTemp>/io/milerix/Babel/Evaluator/EvaluatorSales.java when
	        // factName is "Sales".
	        String javaFilePath = xmlPath + "/" + BABEL_EVALUATOR_TEMP_PATH + "/" + BABEL_EVALUATOR_CLASSNAME;
	
	        try {
				Files.createDirectories(Paths.get(javaFilePath));
				Files.write(Paths.get(javaFilePath + "/" + evalClass + ".java"), p.getEval().getBytes());
			} catch (IOException e) {
				// A write failure is logged under the CUBE process and ends execute before the
				// cube document is read or changed.
				LOGGER.errorLogToMongo(this.jobId, PROCESS, "Exception occured while building calculated facts.");
				throw new RuntimeException("Please check the rule entered");
			}
		}
		
		//To update the new Column type
		DBCollection cubesCollection = MongoDBUtil.instance().getCollection("cubes");
        BasicDBObject searchObj = new BasicDBObject();
        searchObj.put("_id", new ObjectId(this.cubeId));
		BasicDBObject cubeFields = (BasicDBObject)cubesCollection.findOne(searchObj);
        BasicDBObject layout = (BasicDBObject)cubeFields.get("layout");
        BasicDBObject factsTable = (BasicDBObject)layout.get("facts_table");
		BasicDBList calcFacts = (BasicDBList)factsTable.get("calculated_facts");
		Boolean replaced = false;
		// Only the first fact whose name matches factName is updated.
		for(Object factObj : calcFacts) {
			BasicDBObject fact = (BasicDBObject)factObj;
			if (fact.getString("name").equals(this.factName)) {
				fact.put("type",this.retType);
				replaced = true;
				break;
			}
			
		}
		
		// This check runs only when assertions are enabled. Otherwise, if no fact matches, the
		// document is left unchanged but is still written back.
		assert replaced;
		// Replaces the whole stored cube document with the edited copy instead of using $set.
		cubesCollection.update(searchObj, cubeFields);
		 
		return 0;
	}
}
