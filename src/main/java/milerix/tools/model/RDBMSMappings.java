/*
 * Loads text mapping files from the configuration home's mappings folder into string maps and
 * answers type questions about column types from a source database. The constructor first reads
 * the general mysqltoJava file, which also sets the static configuration path. It then loads one
 * database-specific file chosen by the database name, plus the date/time and numeric files, which
 * are loaded for every database. Each lookup strips digit-and-comma size suffixes and upper-cases
 * the type before matching it against the map keys.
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

public class RDBMSMappings implements Serializable{
	
	private static final long serialVersionUID = -4592601850714284270L;

	/**
	 * Static, so it is shared by every instance and by the static createMap; each construction
	 * resets it before any map file is read.
	 */
	private static String appHConf;
	/**
	 * getJavaType re-reads this name on every call, and only the map for the name given at
	 * construction has been loaded, so the name must stay as it was when the mappings were loaded.
	 */
	public String database;
	
	private Map<String,String> rdbmsToJava;
	
	private Map<String,String> mysqlMappings;
	private Map<String,String> oracleMappings;
	private Map<String,String> teradataMappings;
	private Map<String,String> sqlServerMappings;
	private Map<String,String> hiveMappings;
	private Map<String,String> db2Mappings;
	private Map<String,String> netezzaMappings;
	private Map<String,String> sapHanaMappings;
	private Map<String,String> sybaseMappings;
	private Map<String,String> igniteMappings;
	private Map<String,String> verticaMappings;
	/**
	 * Unlike the database-specific maps above, this map and the numeric one are loaded whatever
	 * the database name.
	 */
	private Map<String,String> dateTimeMappings;
	private Map<String,String> numericDattypeMappings;
	private Map<String, String> redshiftMappings;
	
	/**
	 * loadGeneralMappings must run before loadDBSpecificMappings because it sets appHConf, which
	 * createMap uses to build each file path. Only the IOException from reading mysqltoJava is
	 * wrapped here; createMap already throws IWException, which passes through unchanged.
	 */
	public RDBMSMappings(String database){
		try {
			this.database=database;
			loadGeneralMappings();
			loadDBSpecificMappings(database);
			
			
		} catch (IOException e) {
			throw new IWException("Error Occured!! " + e.getMessage());
		}
	}
	
	/**
	 * Names are compared case-insensitively, and MYSQL and MARIADB share the mysqlMappings file. A
	 * name that matches no branch loads no specific map and raises no error, so getJavaType later
	 * returns null for every type. Each new HashMap is replaced at once by createMap's result.
	 */
	private void loadDBSpecificMappings(String database){
		if("MYSQL".equalsIgnoreCase(database) || "MARIADB".equalsIgnoreCase(database)){
			mysqlMappings = new HashMap<String, String>();
			mysqlMappings  = createMap("mysqlMappings");
			
		}else if("ORACLE".equalsIgnoreCase(database)){
			oracleMappings = new HashMap<String, String>();
			oracleMappings = createMap("oracleMappings"); 
			
			
		}else if("TERADATA".equalsIgnoreCase(database)){
			teradataMappings = new HashMap<String, String>();
			teradataMappings = createMap("teradataMappings"); 
	
			
		}else if("SQL Server".equalsIgnoreCase(database)){
			sqlServerMappings = new HashMap<String, String>();
			sqlServerMappings = createMap("sqlServerMappings"); 
			
			
		}else if("HIVE".equalsIgnoreCase(database)){
			hiveMappings = new HashMap<String, String>();
			hiveMappings  = createMap("hiveMappings"); 
			
			
		}else if("DB2".equalsIgnoreCase(database)){
			db2Mappings = new HashMap<String, String>();
			db2Mappings = createMap("db2Mappings"); 
			
		}else if("Netezza".equalsIgnoreCase(database)){
			netezzaMappings = new HashMap<String, String>();
			netezzaMappings = createMap("netezzaMappings"); 
						
		}else if("SAP Hana".equalsIgnoreCase(database)){
			sapHanaMappings = new HashMap<String, String>();
			sapHanaMappings = createMap("sapHanaMappings"); 
			
			
		}else if("SybaseIQ".equalsIgnoreCase(database)){
			sybaseMappings = new HashMap<String, String>();
			sybaseMappings = createMap("sybaseMappings"); 
			
		}
		else if("IGNITE".equalsIgnoreCase(database)){
			igniteMappings = new HashMap<String, String>();
			igniteMappings = createMap("igniteMappings"); 					
		}
		else if("VERTICA".equalsIgnoreCase(database)){
			verticaMappings = new HashMap<String, String>();
			verticaMappings = createMap("verticaMappings"); 					
		}else if("REDSHIFT".equalsIgnoreCase(database)){
			redshiftMappings = new HashMap<String, String>();
			redshiftMappings = createMap("redshiftMappings"); 					
		}
		
		dateTimeMappings = new HashMap<String, String>();
		dateTimeMappings = createMap("dateTimeMappings");
		numericDattypeMappings = new HashMap<String, String>(); 
		numericDattypeMappings = createMap("numericDattypeMappings"); 
	}
	
	
	/**
	 * Each line is trimmed; lines starting with # and blank lines are skipped, and any other line
	 * without = stops loading with an exception.
	 */
	private void loadGeneralMappings() throws IOException{		
		appHConf = IWPathUtil.getIWConfHome();
		List<String> lines = FileUtils.readLines(new File(appHConf + "mappings/mysqltoJava"));
		rdbmsToJava = new HashMap<String, String>();
		StringBuilder errorBuilder = new StringBuilder();
		for(String line:lines){
			line = line.trim();
			if(line.startsWith("#") || line.isEmpty()){
				continue;
			}else{
				if(line.contains("=")){
					// The key is the text before the first = and the value the text up to any
					// second =, with spaces around = kept, so keys must equal the upper-cased,
					// size-stripped types exactly.
					String[] splits = line.split("=");
					// Duplicates do not stop the loop; every repeated key is collected and all are
					// reported in one exception after the whole file is read.
					if(rdbmsToJava.containsKey(splits[0])){
						errorBuilder.append(splits[0] + " is specified more than once \n");
					}
					rdbmsToJava.put(splits[0], splits[1]);
				}else{
					throw new IWException("Format is not proper at " + line);
				}
			}
		}
		if(errorBuilder.length() > 0){
			throw new IWException(errorBuilder.toString());
		}
		
	}
	
	public Boolean isDateTime( String type) {
		// Removes parenthesised runs of digits and commas: VARCHAR(255) becomes VARCHAR and
		// DECIMAL(10,2) becomes DECIMAL, but a group with a space, such as (10, 2), is left in
		// place.
		type = type.replaceAll("\\((\\d+|,)+\\)", "");
		type = type.toUpperCase();
		if(dateTimeMappings.containsKey(type)){
			return true;
		}else{
			return false;
		}
	}

	
	public Boolean isNumericType( String type) {
		type = type.replaceAll("\\((\\d+|,)+\\)", "");
		type = type.toUpperCase();
		if(numericDattypeMappings.containsKey(type)){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Returns the mapped value for a date/time type, or null when the normalised type is not a
	 * key.
	 */
	public String getDateTimeType( String type) {
		type = type.replaceAll("\\((\\d+|,)+\\)", "");
		type = type.toUpperCase();

		String dateTimeType = null;

		if (dateTimeMappings.containsKey(type)) {
			dateTimeType = dateTimeMappings.get(type);
		}
		return dateTimeType;
 
	}

	/**
	 * The type is normalised as in isDateTime. The result is null when the type is not in the
	 * selected database's map, or when the database name matches none of the checks below.
	 */
	public String getJavaType( String type) {
		type = type.replaceAll("\\((\\d+|,)+\\)", "");
		type = type.toUpperCase();

		String javaType = null;

		// The name test comes first so that, by short-circuit, containsKey is only reached on the
		// map that was loaded for this database; the others are still null.
		if ((database.equalsIgnoreCase("MYSQL") || database.equalsIgnoreCase("MARIADB"))
				&& mysqlMappings.containsKey(type)) {
			javaType = mysqlMappings.get(type);
		} 
		
		if (database.equalsIgnoreCase("ORACLE") && oracleMappings.containsKey(type)) {
			javaType = oracleMappings.get(type);
		}
		
		if (database.equalsIgnoreCase("TERADATA") && teradataMappings.containsKey(type)) {
			javaType = teradataMappings.get(type);
		}
		
		if (database.equalsIgnoreCase("SQL Server") && sqlServerMappings.containsKey(type)) {
			javaType = sqlServerMappings.get(type);
		}
		
		if (database.equalsIgnoreCase("DB2") && db2Mappings.containsKey(type)) {
			javaType = db2Mappings.get(type);
		}		
		
		if (database.equalsIgnoreCase("Netezza") && netezzaMappings.containsKey(type)) {
			javaType = netezzaMappings.get(type);
		}
		
		if (database.equalsIgnoreCase("SAP Hana") && sapHanaMappings.containsKey(type)) {
			javaType = sapHanaMappings.get(type);
		}
		
		if (database.equalsIgnoreCase("SybaseIQ") && sybaseMappings.containsKey(type)) {
			javaType = sybaseMappings.get(type);
		}
		if (database.equalsIgnoreCase("HIVE") && hiveMappings.containsKey(type)) {
			javaType = hiveMappings.get(type);
		}
		if (database.equalsIgnoreCase("IGNITE") && igniteMappings.containsKey(type)) {
			javaType = igniteMappings.get(type);
		}
		if (database.equalsIgnoreCase("VERTICA") && verticaMappings.containsKey(type)) {
			javaType = verticaMappings.get(type);
		}
		if (database.equalsIgnoreCase("REDSHIFT") && redshiftMappings.containsKey(type)) {
			javaType = redshiftMappings.get(type);
		}
		return javaType;
	}
	
	/**
	 * Static, but it builds its path from appHConf, so an instance must have been constructed
	 * first. Parsing and duplicate handling match loadGeneralMappings.
	 */
	public static HashMap<String,String> createMap(String input){
		List<String> lines = new ArrayList<String>();
		StringBuilder errorBuilder = new StringBuilder();
		HashMap<String, String> dbSpecificMapping = new HashMap<String, String>();
		HashMap<String, String> sqlToNativeMapping = new HashMap<String, String>();

		try {
			lines = FileUtils.readLines(new File(appHConf + "mappings/"+input));
		} catch (IOException e) {
			throw new IWException("Error while reading " + appHConf + "mappings/"+input);
		}
		
		
		//creating the database specific type map
		errorBuilder.setLength(0);
		for (String line : lines) {
			line = line.trim();
			if (line.startsWith("#") || line.isEmpty()) {
				continue;
			} else {
				if (line.contains("=")) {
					String[] splits = line.split("=");
					if (dbSpecificMapping.containsKey(splits[0])) {
						errorBuilder.append(splits[0] + " is specified more than once \n");
					}
					dbSpecificMapping.put(splits[0], splits[1]);
				} else {
					throw new IWException("Format is not proper at " + line);
				}
			}
		}
		if (errorBuilder.length() > 0) {
			throw new IWException(errorBuilder.toString());
		}
		return dbSpecificMapping;
	}
		
	
	/**
	 * Builds an Oracle instance, which reads the general, Oracle, date/time and numeric files and
	 * throws if any is missing or badly formed.
	 */
	public static void main(String[] args) {
		RDBMSMappings rdbms = new RDBMSMappings("oracle");
	}
}
