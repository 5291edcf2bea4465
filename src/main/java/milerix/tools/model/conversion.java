/*
 * Converts source column types into target type names by going through a Java type. The
 * constructor selects one TypeMapping and loads the mysqltoJava file, mapping normalised source
 * types to Java types. On first use, get builds the target map for that mapping from a
 * Java-to-target file and caches it in the instance. getJavaType returns the Java type alone, with
 * fallbacks, and createJavaToType returns a Java-to-target file uncomposed. All files are read
 * from the mappings folder under a static configuration path that each construction resets.
 */
package milerix.tools.model;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.utils.IWPathUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class conversion implements Serializable {
	public static final String MAP_JAVA_2_PROTOBUF = "mapJava2Protobuf";
	public static final String MAP_JAVA_2_PIG = "mapJava2Pig";
	public static final String MAP_JAVA_2_MR = "mapJava2MR";
	public static final String MAP_JAVA_2_HIVE = "mapJava2Hive";
	public static final String MAP_JAVA_2_HBASE = "mapJava2Hbase";
	public static final String MAP_JAVA_2_AVRO = "mapJava2Avro";
	public static final String MAP_JAVA_2_KYLIN = "mapJava2Kylin";
	
	/**
	 * The numbers 0 to 14 are what the int constructor matches against; the MySQL-named constants
	 * and the Java-named ones each have a branch in get.
	 */
	public static enum TypeMapping {
		MySQL2Protobuf(0),
		MySQL2PIG(1),
		MySQL2MR(2),
		MySQL2Hive(3),
		MySQL2HBase(4),
		MySQL2Java(5),
		MySQL2Avro(6),
		MySQL2KYLIN(7),
		Java2Protobuf(8),
		Java2PIG(9),
		Java2MR(10),
		Java2Hive(11),
		Java2HBase(12),
		Java2Avro(13),
		Java2KYLIN(14);

		public final int choice; 
		
		TypeMapping(int choice){
			this.choice = choice;
		};
	};
	

	private static final long serialVersionUID = -4592601850714284270L;
	/**
	 * Stays null when the int constructor finds no constant with a matching number, so achoice
	 * should be one of 0 to 14.
	 */
	private TypeMapping choice=null;
	 
	/**
	 * Static and shared across instances; set by initialize and read by create and
	 * createJavaToType to build file paths.
	 */
	private static String appHConf;

	/**
	 * Lazily filled caches keyed by normalised source type; each is built on the first get for its
	 * mapping and reused after that.
	 */
	private Map<String,String> mapMySQL2Protobuf;
	private Map<String,String> mapMySQL2KYLIN;
	private Map<String,String> mapMySQL2PIG;
	private Map<String,String> mapMySQL2Hive;
	private Map<String,String> mapMySQL2HBase;
	private Map<String,String> mapMySQL2MR;
	private Map<String,String> mapMySQL2Java;
	private Map<String,String> mapMySQL2Avro;

	private Map<String,String> mapJava2Protobuf;
	private Map<String,String> mapJava2KYLIN;
	private Map<String,String> mapJava2PIG;
	private Map<String,String> mapJava2Hive;
	private Map<String,String> mapJava2HBase;
	private Map<String,String> mapJava2MR;
	private Map<String,String> mapJava2Java;
	private Map<String,String> mapJava2Avro;

	/**
	 * The first constant whose number equals achoice is chosen, then initialize loads the
	 * source-to-Java map that every lookup needs.
	 */
	public conversion(int achoice){
		for(TypeMapping t : TypeMapping.values()){
			if(t.choice == achoice){
				this.choice = t;
				break;
			}
		}
		
		try {
			initialize();			
		} catch (IOException e) {
			throw new IWException("Error Occured!! ", e);
		}
	}
	

	/**
	 * Delegates through the constant's number, so both constructors select the same mapping.
	 */
	public conversion(TypeMapping tmchoice) {
		this(tmchoice.choice);
	}

	/**
	 * Same format rules as the other map readers: trimmed lines, # comments and blank lines
	 * skipped, key=value required, and all duplicates reported together after the whole file is
	 * read.
	 */
	private void initialize() throws IOException{		
		appHConf = IWPathUtil.getIWConfHome();
		List<String> lines = FileUtils.readLines(new File(appHConf + "mappings/mysqltoJava"));
		mapMySQL2Java = new HashMap<String, String>();
		StringBuilder errorBuilder = new StringBuilder();
		for(String line:lines){
			line = line.trim();
			if(line.startsWith("#") || line.isEmpty()){
				continue;
			}else{
				if(line.contains("=")){
					String[] splits = line.split("=");
					if(mapMySQL2Java.containsKey(splits[0])){
						errorBuilder.append(splits[0] + " is specified more than once \n");
					}
					mapMySQL2Java.put(splits[0], splits[1]);
				}else{
					throw new IWException("Format is not proper at " + line);
				}
			}
		}
		if(errorBuilder.length() > 0){
			throw new IWException(errorBuilder.toString());
		}
		
	}
	
	public String get(String type){
		// Normalises as elsewhere: INTERVAL DAY(2) TO SECOND(6) becomes INTERVAL DAY TO SECOND
		// before the lookup.
		type = type.replaceAll("\\((\\d+|,)+\\)","");
		type = type.toUpperCase();
		String convertedType = null;
		String javaType = mapMySQL2Java.get(type);
		// An unknown type throws here, whereas getJavaType falls back to String.
		if(javaType == null){
		 throw new  IWException("columns with type " + type + " are not supported.");
		}
		// Types marked unsupported return that marker before any target file is read.
		if(mapMySQL2Java.get(type).equalsIgnoreCase("unsupported")){
			 return "unsupported";
		}
		// For example, if mysqltoJava holds INT=Integer and mapJava2Hive holds Integer=int,
		// get("int(11)") looks up INT, finds Integer, builds the Hive map once and returns int.
		switch (choice) {
			case MySQL2Protobuf:
				if(mapMySQL2Protobuf == null){
					mapMySQL2Protobuf = create(MAP_JAVA_2_PROTOBUF);
				}
				convertedType = mapMySQL2Protobuf.get(type);
				break;
			case MySQL2PIG:
				if(mapMySQL2PIG == null){
					mapMySQL2PIG = create(MAP_JAVA_2_PIG);
				}
				convertedType = mapMySQL2PIG.get(type);
				break;
			case MySQL2MR:
				if(mapMySQL2MR == null){
					mapMySQL2MR = create(MAP_JAVA_2_MR);
				}
				convertedType = mapMySQL2MR.get(type);
				break;
			case MySQL2Hive:
				if(mapMySQL2Hive == null){
					mapMySQL2Hive = create(MAP_JAVA_2_HIVE);
				}
				convertedType = mapMySQL2Hive.get(type);
				break;
			case MySQL2HBase:
				if(mapMySQL2HBase == null){
					mapMySQL2HBase = create(MAP_JAVA_2_HBASE);
				}
				convertedType = mapMySQL2HBase.get(type);
				break;
			// Needs no extra file; the value is the Java type itself.
			case MySQL2Java:
				convertedType = mapMySQL2Java.get(type);
				break;
			case MySQL2Avro:
				if(mapMySQL2Avro == null){
					mapMySQL2Avro = create(MAP_JAVA_2_AVRO);
				}
				convertedType = mapMySQL2Avro.get(type);
				break;
			case MySQL2KYLIN:
				if(mapMySQL2KYLIN == null){
					mapMySQL2KYLIN = create(MAP_JAVA_2_KYLIN);
				}
				convertedType = mapMySQL2KYLIN.get(type);
				break;
			// These Java-named cases call the same create as the MySQL-named ones, so their maps
			// are also keyed by the normalised source type, not by a Java type.
			case Java2Protobuf:
				if(mapJava2Protobuf == null){
					mapJava2Protobuf = create(MAP_JAVA_2_PROTOBUF);
				}
				convertedType = mapJava2Protobuf.get(type);
				break;
			case Java2PIG:
				if(mapJava2PIG == null){
					mapJava2PIG = create(MAP_JAVA_2_PIG);
				}
				convertedType = mapJava2PIG.get(type);
				break;
			case Java2MR:
				if(mapJava2MR == null){
					mapJava2MR = create(MAP_JAVA_2_MR);
				}
				convertedType = mapJava2MR.get(type);
				break;
			case Java2Hive:
				if(mapJava2Hive == null){
					mapJava2Hive = create(MAP_JAVA_2_HIVE);
				}
				convertedType = mapJava2Hive.get(type);
				break;
			case Java2HBase:
				if(mapJava2HBase == null){
					mapJava2HBase = create(MAP_JAVA_2_HBASE);
				}
				convertedType = mapJava2HBase.get(type);
				break;	
			case Java2Avro:
				if(mapJava2Avro == null){
					mapJava2Avro = create(MAP_JAVA_2_AVRO);
				}
				convertedType = mapJava2Avro.get(type);
				break;
			case Java2KYLIN:
				if(mapJava2KYLIN == null){
					mapJava2KYLIN = create(MAP_JAVA_2_KYLIN);
				}
				convertedType = mapJava2KYLIN.get(type);
				break;	
		}
		return convertedType;
	}

	/**
	 * Never throws for an unknown type: unknown or unsupported types give String, a byte[] mapping
	 * gives null, and any other mapped Java type is returned as stored.
	 */
	public String getJavaType( String type) {
		type = type.replaceAll("\\((\\d+|,)+\\)", "");
		type = type.toUpperCase();
		String convertedType = null;
		String javaType = mapMySQL2Java.get(type);
		if(javaType != null && !javaType.equalsIgnoreCase("unsupported")){
			if(javaType.equalsIgnoreCase("byte[]")){
				return null;
				
			}
			return javaType;
		}
		return "String";
	}
	
	/**
	 * Runs every mapping on one interval type and prints each result, which reads every target
	 * file once.
	 */
	public static void main(String[] args) {
		for(TypeMapping tm : TypeMapping.values()){
			conversion	conv = new conversion(tm);
			System.out.println(conv.get("INTERVAL DAY(2) TO SECOND(6)"));
		}
	}
	
	/**
	 * Reads a Java-to-target file, then combines it with mapMySQL2Java, so initialize must already
	 * have run.
	 */
	private HashMap<String,String> create(String input){
		List<String> lines = new ArrayList<String>();
		StringBuilder errorBuilder = new StringBuilder();
		HashMap<String, String> javaToType = new HashMap<String, String>();
		HashMap<String, String> mysqlToType = new HashMap<String, String>();

		try {
			lines = FileUtils.readLines(new File(appHConf + "mappings/"+input));
		} catch (IOException e) {
			throw new IWException("Error while reading " + appHConf + "mappings/"+input);
		}
		
		
		//creating the java to type map
		errorBuilder.setLength(0);
		for (String line : lines) {
			line = line.trim();
			if (line.startsWith("#") || line.isEmpty()) {
				continue;
			} else {
				if (line.contains("=")) {
					String[] splits = line.split("=");
					if (javaToType.containsKey(splits[0])) {
						errorBuilder.append(splits[0] + " is specified more than once \n");
					}
					javaToType.put(splits[0], splits[1]);
				} else {
					throw new IWException("Format is not proper at " + line);
				}
			}
		}
		if (errorBuilder.length() > 0) {
			throw new IWException(errorBuilder.toString());
		}
		

		// Composes the two maps: each source type keeps its Java type's target. A Java type
		// missing from the file is stored with a null value, so get returns null for that source
		// type.
		for (Map.Entry<String, String> dataTypeEntry : mapMySQL2Java.entrySet()) {
			String dataType = dataTypeEntry.getKey();
			String javaType = dataTypeEntry.getValue();
			String toType = javaToType.get(javaType);
			mysqlToType.put(dataType, toType);
		}
		
		return mysqlToType;
	}
	
	// creating the java to type map
	public HashMap<String, String> createJavaToType(String input) {
		// Unlike create, the result stays keyed by Java type and is not cached; parsing and
		// duplicate handling are the same.
		List<String> lines = new ArrayList<String>();
		StringBuilder errorBuilder = new StringBuilder();
		HashMap<String, String> javaToType = new HashMap<String, String>();

		try {
			lines = FileUtils.readLines(new File(appHConf + "mappings/" + input));
		} catch (IOException e) {
			// Keeps the IOException as the cause, which create's message-only exception does not.
			throw new IWException("Error while reading " + appHConf + "mappings/" + input, e);
		}

		errorBuilder.setLength(0);
		for (String line : lines) {
			line = line.trim();
			if (line.startsWith("#") || line.isEmpty()) {
				continue;
			} else {
				if (line.contains("=")) {
					String[] splits = line.split("=");
					if (javaToType.containsKey(splits[0])) {
						errorBuilder.append(splits[0] + " is specified more than once \n");
					}
					javaToType.put(splits[0], splits[1]);
				} else {
					throw new IWException("Format is not proper at " + line);
				}
			}
		}
		if (errorBuilder.length() > 0) {
			throw new IWException(errorBuilder.toString());
		}
		return javaToType;
	}
	
}
