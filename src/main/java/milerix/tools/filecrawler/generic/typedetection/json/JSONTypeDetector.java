/*
 * Infers a nested schema from JSON by parsing it into the chosen library's element tree and
 * walking that tree recursively. Null, object, array and primitive nodes become null, struct,
 * array and TypeIdentifier types. Array element types are merged with Datatype.getCommonDatatype,
 * so a single element type covers the whole array. toMap then unwraps array levels to return the
 * top-level struct's fields by name.
 */
package milerix.tools.filecrawler.generic.typedetection.json;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConstants;
import milerix.tools.filecrawler.Utils;
import milerix.tools.filecrawler.generic.parser.json.AbstractFileDataParser;
import milerix.tools.filecrawler.generic.parser.json.JsonPaserFactory;
import milerix.tools.filecrawler.generic.typedetection.ArrayDatatype;
import milerix.tools.filecrawler.generic.typedetection.Datatype;
import milerix.tools.filecrawler.generic.typedetection.StructDatatype;
import milerix.tools.filecrawler.generic.typedetection.TypeIdentifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.log4j.Logger;

public class JSONTypeDetector {
	public static final Logger LOGGER = Logger.getLogger(JSONTypeDetector.class);
	/**
	 * Library adapter chosen at construction; every detectTypes call uses it for parsing and node
	 * checks.
	 */
	private AbstractFileDataParser parser;
	/**
	 * Demo entry point that parses a local file with the GSON adapter and prints the detected tree
	 * as a JSON array.
	 */
	public static void main(String[] args) throws FileNotFoundException {
		
		TypeIdentifier.getType("1111111111111111111111");
		InputStream json = new FileInputStream(new File("/home/example/work/jsonDirt.json"));
		JSONTypeDetector jt = new JSONTypeDetector("GSON");
		AbstractFileDataParser parser = jt.parser;
		Object jsonElement = parser.parse(new InputStreamReader(json));
		System.out.println(Utils.treeToJsonArray(jt.detectTypes(jsonElement)));
	}
	
	public AbstractFileDataParser getParser(){
		return parser;
	}
	
	
	public JSONTypeDetector() {
		// The default library comes from IWConstants.JSON_PARSER_LIB.
		parser = JsonPaserFactory.getParser(IWConstants.JSON_PARSER_LIB);	
	}
	
	public JSONTypeDetector(String parser) {
		this.parser = JsonPaserFactory.getParser(parser);	
	}
	
	public Map<String, Datatype> detectTypes(InputStream json, int numRows){

		//TODO check numRows!
		
		Object jsonElement = parser.parse(new InputStreamReader(json, StandardCharsets.UTF_8));
		
		// The whole stream is parsed as UTF-8 before typing starts.
		return toMap(detectTypes(jsonElement));
	}
	
	public static Map<String, Datatype> toMap(Datatype detectedSchema) {
		// Array levels are peeled recursively, so an array of arrays of objects returns the
		// objects' fields; a primitive or null root throws.
		if(detectedSchema instanceof ArrayDatatype){
			return toMap(((ArrayDatatype) detectedSchema).getElementType());
		}
		else if(detectedSchema instanceof StructDatatype){
			return ((StructDatatype) detectedSchema).getElements();
		}
		else{
			throw new IWException("The json seems improper. Please check!!");
		}
		
	}

	public Datatype detectTypes(Object jsonElement){
		
//I) if the token is NULL
		if( parser.isNull(jsonElement))
			return Datatype.getNull();
		
// II) if the token is a STRUCT
		if(parser.isStruct(jsonElement)){
			// The LinkedHashMap keeps keys in the order the parser's entry set yields them.
			LinkedHashMap<String, Datatype> elements = new LinkedHashMap<String, Datatype>();
			Set entrySet = parser.getEntrySet(jsonElement);
			for(Object object : entrySet){
				Entry entry = (Entry) object;
				Datatype detectedType = detectTypes(entry.getValue());
				// Each child is labelled with its key as both node name and Hive name, which
				// StructDatatype uses to map Hive names back to keys.
				detectedType.setNodeName(entry.getKey().toString());
				detectedType.setHiveName(entry.getKey().toString());
				elements.put((String) entry.getKey(), detectedType );
			}
			return Datatype.getStruct(elements);
		}
// III) if the token is an ARRAY
		else if(parser.isArray(jsonElement)){
			Iterator elementIterator =  parser.getIterator(jsonElement);
			// Folding starts from the blank type, so an empty array gives an array of blank;
			// otherwise each element's type is merged into the running result by
			// getCommonDatatype.
			Datatype elementType = Datatype.getBlank();
			while(elementIterator.hasNext()){
				Object object = elementIterator.next();
				
				Datatype current = detectTypes(object);
				elementType = Datatype.getCommonDatatype(current, elementType);
			}
			return Datatype.getArray(elementType);
		}
		
// IV) if the token is some primitive type

		else{
			// Primitives are typed from their string form, with null passed as getAsString's
			// second argument.
			return TypeIdentifier.getType(parser.getAsString(jsonElement,null));
		}
	}

}
