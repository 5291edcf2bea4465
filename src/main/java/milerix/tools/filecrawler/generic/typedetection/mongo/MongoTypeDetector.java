/*
 * Infers a schema tree of Datatype objects from one parsed BSON/JSON value by walking it
 * recursively. Structs become ordered maps of named child types. Arrays fold the types of all
 * their elements into one element type. Leaves are mapped from their Java class. The stream entry
 * point parses with the shared parser and then flattens the top level into columns with toMap.
 */
package milerix.tools.filecrawler.generic.typedetection.mongo;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.filecrawler.generic.parser.json.AbstractFileDataParser;
import milerix.tools.filecrawler.generic.parser.json.JsonPaserFactory;
import milerix.tools.filecrawler.generic.typedetection.ArrayDatatype;
import milerix.tools.filecrawler.generic.typedetection.Datatype;
import milerix.tools.filecrawler.generic.typedetection.StructDatatype;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bson.Document;
import org.bson.types.BSONTimestamp;

public class MongoTypeDetector {

	public static final Logger LOGGER = Logger.getLogger(MongoTypeDetector.class);
	
	public AbstractFileDataParser getParser() {
		return parser;
	}

	/**
	 * One parser per detector, taken from the factory under the key "BSON"; the null, struct,
	 * array and entry-set checks in detectTypes(Object) all go through it.
	 */
	private AbstractFileDataParser parser = JsonPaserFactory.getParser("BSON");
	
	/**
	 * Reads the whole stream into a single element before detection, so a top-level scalar reaches
	 * toMap and fails there.
	 */
	public Map<String, Datatype> detectTypes(InputStream json, int numRows){
		Object jsonElement = parser.parse(new InputStreamReader(json));
		return toMap(detectTypes(jsonElement));
	}

	/********** 
	 * This method converting the detected schema to Map<String, Datatype> table
	 *    @Return: Map of columns in the detected Schema
	 *		with hive name as map key and Datatype object as value. Datatype object contains 	
	         - Node Name
			 - Hive Name
			 - columnSchema
	 *****/ 
	public static Map<String, Datatype> toMap(Datatype detectedSchema) {
		
		/** If detected schema is of type ArrayDatatype, then toMap is retrieved from schema
		 *   mapped to the Array Node element datatype object ***/
		if (detectedSchema instanceof ArrayDatatype) 
			return toMap(((ArrayDatatype) detectedSchema).getElementType());

		/** If detected schema is of type StructDatatype, then top level elements are being 
		 *     retrieved from detected schema**/
		else if (detectedSchema instanceof StructDatatype) 
			return ((StructDatatype) detectedSchema).getElements();

		// Reached when the schema is neither array nor struct, such as a bare string; nested
		// arrays recurse until a struct element type is found.
		throw new IWException("The json seems improper. Please check!!");
	}

    /**
     * The null check runs before the struct and array checks, so a null value maps to the null
     * type and is not treated as a struct, an array or a leaf.
     */
    public Datatype detectTypes(Object jsonElement) {
    	
       if(parser.isNull(jsonElement)){
          return Datatype.getNull();

       }else if (parser.isStruct(jsonElement)) {

    	   // A LinkedHashMap keeps the keys in the order the parser yields them, so the columns
    	   // come out in that order.
    	   LinkedHashMap<String, Datatype> elements = new LinkedHashMap<String, Datatype>();
    	   Set entrySet = parser.getEntrySet(jsonElement);
    	   
    	   for(Iterator iterator = entrySet.iterator(); iterator.hasNext(); ) {
    		    Map.Entry entry = (Map.Entry) iterator.next();

               Datatype detectedType = detectTypes(entry.getValue());
               // Both the node name and the Hive name of each child start out as its raw key.
               detectedType.setNodeName(entry.getKey().toString());
               detectedType.setHiveName(entry.getKey().toString());
               // The key is cast to String here, so a non-String key throws ClassCastException
               // even though toString above succeeded; a repeated key replaces the earlier entry.
               elements.put((String)entry.getKey(), detectedType);
            }
            return Datatype.getStruct(elements);
       }else if (parser.isArray(jsonElement)){
            
    	   Iterator elementIterator = parser.getIterator(jsonElement);
    	   
    	   // The fold starts from blank, so an empty array yields an array of blank, and the first
    	   // element's type is merged against blank.
    	   Datatype elementType = Datatype.getBlank();
    	   while(elementIterator.hasNext()) {
    		   Object object = elementIterator.next();
               Datatype current = detectTypes(object);
               elementType = Datatype.getCommonDatatype(current, elementType);
            }
            return Datatype.getArray(elementType);
      }else {
    	   // Anything that is not null, struct or array is handled as a scalar by getType.
    	   return getType(jsonElement);
      }
    }
      
    @SuppressWarnings("unused")
	public static Datatype getType(Object obj) {
		// A Java null maps to the null type, as parser-level nulls do in detectTypes.
		if (obj == null)
			return Datatype.getNull();
		// The checks run in order and the first match wins. Long and BigInteger both map to
		// bigint, and Date and BSONTimestamp both map to a millisecond timestamp pattern. Only the
		// exact class java.nio.HeapByteBuffer maps to binary, so other buffer classes and any
		// unmatched type fall back to text.
		if (obj instanceof Integer)
			return Datatype.getInt();
		else if (obj instanceof BigInteger)
			return Datatype.getBigInt();
		else if (obj instanceof Long)
			return Datatype.getBigInt();
		else if (obj instanceof Float)
			return Datatype.getFloat();
		else if (obj instanceof Double)
			return Datatype.getDouble();
		else if (obj instanceof BigDecimal)
			return Datatype.getDecimal();
		else if (obj instanceof Character)
			return Datatype.getChar();
		else if (obj instanceof String)
			return Datatype.getText();
		else if (obj instanceof Date)
			return Datatype.getTimestamp("yyyy-MM-dd'T'HH:mm:ss.SSS");
		else if (obj instanceof BSONTimestamp)
			return Datatype.getTimestamp("yyyy-MM-dd'T'HH:mm:ss.SSS");
		else if (obj instanceof Boolean)
			return Datatype.getBool();
		else if (obj.getClass().getName().equals("java.nio.HeapByteBuffer"))
			return Datatype.getBinary();
	    else
	       return Datatype.getText();
	}

    /**
     * Opens a client for the fixed URI, gets the "tables" collection of sampledb and issues find
     * and countDocuments, discarding both results; the client is never closed.
     */
    public static void main(String[] args) {
		MongoClientURI mongoURI = new MongoClientURI("mongodb://<user>:<password>@203.0.113.10:27017/sampledb");

		MongoClient mongoClient = new MongoClient(mongoURI);
		MongoDatabase database = mongoClient.getDatabase("sampledb");
		MongoCollection<Document> col = database.getCollection("tables");
		col.find();
		col.countDocuments();

	}
}
