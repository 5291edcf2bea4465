/*
 * Runs the evaluate method of a TransformAll class, loaded by name, over every sampleData row of
 * the datamodel table given in args[0]. For each row, the values of the table's non-derived
 * columns go into an input array at their 1-based "at" positions. The method is invoked
 * reflectively, and the returned array is read back by the same positions for every column,
 * derived ones included, to replace the row's data. The class needs a public no-argument
 * constructor, and its result must reach the highest column position.
 */
package milerix.transform;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import milerix.tools.config.MongoDBUtil;
import milerix.tools.mongodb.store;

import java.lang.reflect.Method;
import java.util.List;

import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

/**
 * Main class of a sample evaluator jar (args: datamodel table id, job id): runs the generated
 * TransformAll.evaluate over the table's sampleData rows and stores each row's values back under
 * the table's columns, derived ones included.
 */
public class TransformAllSample {
	private static final Logger LOGGER = Logger.getLogger(TransformAllSample.class.getName());

	/** evaluate(String[]) of the TransformAll generated into the evaluator jar. */
	static Method evaluator() throws ReflectiveOperationException {
		return Class.forName("milerix.transform.TransformAll").getMethod("evaluate", String[].class);
	}

	public static void main(String[] args) throws Exception {
		String datamodelTableId = args[0];
		Method evaluate = evaluator();
		Object transformAll = evaluate.getDeclaringClass().getDeclaredConstructor().newInstance();
		List<?> cols = (List<?>) store.getObjectById("datamodel_tables", new ObjectId(datamodelTableId)).get("columns");
		// Input columns are taken to sit at positions 1..inputCols. For example, a, b, c at 1-3
		// and a derived d at 4 give inputCols 3, so d is left out of the input array.
		int inputCols = 0;
		for (Object col : cols)
			if (!Boolean.TRUE.equals(((DBObject) col).get("derived")))
				inputCols++;
		DBCollection sampleData = MongoDBUtil.instance().getCollection("sampleData");
		int rows = 0;
		for (DBObject row : sampleData.find(new BasicDBObject("entityId", datamodelTableId)).toArray()) {
			DBObject data = (DBObject) row.get("data");
			String[] cells = new String[inputCols];
			for (Object c : cols) {
				DBObject col = (DBObject) c;
				int at = ((Number) col.get("at")).intValue();
				Object value = data.get((String) col.get("name"));
				if (at <= inputCols)
					cells[at - 1] = value == null ? null : value.toString();
			}
			// The cast passes the array as the single argument instead of letting reflection
			// spread it as varargs.
			String[] out = (String[]) evaluate.invoke(transformAll, (Object) cells);
			BasicDBObject outData = new BasicDBObject();
			for (Object c : cols) {
				DBObject col = (DBObject) c;
				outData.put((String) col.get("name"), out[((Number) col.get("at")).intValue() - 1]);
			}
			// $set replaces the whole data subdocument, so any stored key that is not a column
			// name is dropped.
			sampleData.update(new BasicDBObject("_id", row.get("_id")), new BasicDBObject("$set", new BasicDBObject("data", outData)));
			rows++;
		}
		LOGGER.info("Transformed " + rows + " sample rows of datamodel table " + datamodelTableId);
	}
}
