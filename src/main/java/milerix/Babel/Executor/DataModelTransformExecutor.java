/*
 * Generates a Java transform class from a Babel Program, then records the columns that transform
 * produces in the data model table's MongoDB document. execute is the entry point: it writes the
 * generated source under the table's temp folder, then calls updateDataModelTableSchema. That
 * method loads the stored column list into cols, appends derived column descriptors and writes the
 * document back. cols and datamodelTablesObj are shared state filled by the load step, so the save
 * step must run after it. A new source adds one typed column, and a Split program adds one VARCHAR
 * column per split part.
 */
package milerix.Babel.Executor;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import milerix.Babel.Program;
import milerix.tools.config.IWConstants;
import milerix.tools.config.MongoDBUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import milerix.tools.mongoLogger.MongoDbLogger;
import milerix.tools.mongodb.store;
import milerix.tools.utils.IWPathUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.bson.types.ObjectId;

public class DataModelTransformExecutor {
    private static final String BABEL_EVALUATOR_TEMP_PATH = "/io/milerix/Babel/Evaluator/";

    private Boolean isNewSource = null;
    private IWConstants.TRANSFORM_JOB_TYPE jobType;
    private String datamodeltableId;
    private Boolean isPrimaryKey = false;
    private String currentRetTypeDecision = "";
    private String jobId = "";
    private JSONArray cols = null;
    private DBObject datamodelTablesObj = null;
    private String num_split_param = "";

    /**
     * Maps the return type name held in currentRetTypeDecision to the MySQL type name stored in a
     * new column's type field.
     */
    private Map<String, String> mapJava2MySQL = new HashMap<String, String>(){{
        put("Double", "DOUBLE");
        put("Float", "FLOAT");
        put("Integer", "INT");
        put("Long", "BIGINT");
        put("Boolean", "BOOLEAN");
        put("String", "VARCHAR");
        put("Date", "TIMESTAMP");
        put("byte[]", "BLOB");
    }};

    /**
     * Uses the same keys as mapJava2MySQL and gives the java.sql.Types code stored as sqlType.
     */
    private Map<String, Integer> mapJava2sqlType = new HashMap<String, Integer>(){{
        put("Double", Types.DOUBLE);
        put("Float", Types.FLOAT);
        put("Integer", Types.INTEGER);
        put("Long", Types.BIGINT);
        put("Boolean", Types.BOOLEAN);
        put("String", Types.VARCHAR);
        put("Date", Types.TIMESTAMP);
        put("byte[]", Types.BLOB);
    }};

	private static final MongoDbLogger LOGGER = new MongoDbLogger(DataModelTransformExecutor.class.getName());
    
	public DataModelTransformExecutor(Boolean isNewSource, IWConstants.TRANSFORM_JOB_TYPE jobType, String datamodeltableId, Boolean isPrimaryKey, String currentRetTypeDecision, String jobId, DBObject datamodelTablesObj, String num_split_param) {
        this.isNewSource = isNewSource;
        this.jobType = jobType;
        this.datamodeltableId = datamodeltableId;
        this.isPrimaryKey = isPrimaryKey;
        this.currentRetTypeDecision = currentRetTypeDecision;
        this.jobId = jobId;
        this.datamodelTablesObj = datamodelTablesObj;
        this.num_split_param = num_split_param;
    }
	
	/**
	 * Program.generate fills in the evaluator source for this job type and class name. The source
	 * is then saved as, for example, <xmlPath>/io/milerix/Babel/Evaluator/Transform3.java, and any
	 * missing directories are created first.
	 */
	public void generateJavaFileTransform(Program p, String xmlPath, String className) throws IOException {
        p.generate(jobType, className);
        String javaFilePath = xmlPath + BABEL_EVALUATOR_TEMP_PATH;

        Files.createDirectories(Paths.get(javaFilePath));
        Files.write(Paths.get(javaFilePath + className + ".java"), p.getEval().getBytes());
	}
	
	/**
	 * Re-reads the table document, replaces its columns with the current cols array converted to a
	 * BSON list, and applies the result with $set keyed by _id. cols must already have been loaded
	 * by getDataModelTableSchemaFromMongo.
	 */
	public void updateDataModelTableSchemaToMongo() {
    	DBCollection mongocollection = MongoDBUtil.instance().getCollection("datamodel_tables");
    	BasicDBObject search = new BasicDBObject().append("_id", new ObjectId(this.datamodeltableId));
    	BasicDBList colup = (BasicDBList) JSON.parse(this.cols.toString());
        datamodelTablesObj = store.getObjectById("datamodel_tables", new ObjectId(datamodeltableId));
        datamodelTablesObj.removeField("columns");
        datamodelTablesObj.put("columns", colup);
        BasicDBObject newDocument = new BasicDBObject("$set", datamodelTablesObj);
        
        mongocollection.update(search, newDocument);
	}
	
	public void getDataModelTableSchemaFromMongo() {
        this.datamodelTablesObj = store.getObjectById("datamodel_tables", new ObjectId(this.datamodeltableId));
        // Passes the document through its JSON text so that the columns can be edited as an
        // org.json JSONArray.
        JSONObject jsonObj = new JSONObject(this.datamodelTablesObj.toString());
        this.cols = (JSONArray)jsonObj.get("columns");
	}
	
	public void updateDataModelTableSchema(Program p) {
        this.getDataModelTableSchemaFromMongo();
		
        // Unboxes isNewSource, so it must be non-null when this method runs.
        if (this.isNewSource) {
	        JSONObject object = new JSONObject();
	        object.put("origName",p.getNewSourceName());
	        object.put("name",p.getNewSourceName());
	        // For a new source, at holds p.getSource(), while split columns store a position
	        // number instead.
	        object.put("at",p.getSource());
	        
	        if(isPrimaryKey)
	            	object.put("role", "oPK");
	        else
					object.put("role", "o");
	        
	        object.put("type",mapJava2MySQL.get(this.currentRetTypeDecision));
			object.put("sqlType",mapJava2sqlType.get(this.currentRetTypeDecision));
			object.put("scale",0);
	        object.put("precision",0);            
	        object.put("size",50);
	        object.put("derived",true);
			cols.put(object);
        } 
        
        else if(p.getName().equals("Split")){
	        // If num_split_param cannot be parsed, a message is printed and numSplits stays at 0,
	        // so no split columns are added.
	        int numSplits = 0;
	        try {
	            numSplits = Integer.parseInt(this.num_split_param);
	        } catch (NumberFormatException e) {
	            System.out.println("Not a proper number.");
	        }

	        String colName = p.getNewSourceName();
	        int prevColCount = cols.length();

	        // one derived VARCHAR column per split part, appended after the existing columns
	        for (int j = 0; j<numSplits;j++) {
	            JSONObject object = new JSONObject();
	            object.put("name",colName + "_" + (j + 1));
	            object.put("origName",colName + "_" + (j + 1));
	            // Positions continue after the existing columns: with 5 columns and 3 parts, the
	            // new columns are name_1 to name_3 at positions 6, 7 and 8.
	            object.put("at", prevColCount + j + 1);
	            object.put("role", "o");
	            object.put("type","VARCHAR");
				object.put("sqlType",Types.VARCHAR);
				object.put("scale",0);
	            object.put("precision",0);            
	            object.put("size",50);
	            object.put("derived",true);
				cols.put(object);
	        } 
        }
        // Runs for every program, even when no column was appended, in which case the stored
        // columns are written back unchanged.
        this.updateDataModelTableSchemaToMongo();
	}
	
	/**
	 * Does nothing when no table id is set and returns 0 either way. An IOException is logged to
	 * MongoDB against jobId and rethrown as a RuntimeException; if it comes from writing the
	 * source, the schema update is skipped.
	 */
	public int execute(Program p, int transRuleNum) throws RuntimeException {
        if (this.datamodeltableId != null) {
            String className = "Transform" + transRuleNum;
            String xmlPath = IWPathUtil.getTransformDataModelTempFolder(this.datamodeltableId);
            try {
                this.generateJavaFileTransform(p, xmlPath, className);
                this.updateDataModelTableSchema(p);
            } catch (IOException e) {
                e.printStackTrace();
				LOGGER.errorLogToMongo(jobId, "TRANSFORMATION", "Exception occured while building in transformations.");
                throw new RuntimeException("Something went wrong");
            }
        }
		
		return 0;
	}
}
