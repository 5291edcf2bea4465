/*
 * Rewrites an already-ingested table's stored data and Hive objects when the table's ingestion
 * configuration in a job differs from its current configuration in ways that change layout or
 * schema. main loads the job and calls the public runReorgIfReq. That compares the intended
 * configuration against the current one: each breaking setting either needs a MapReduce rewrite or
 * queues a named post-job. When a rewrite is needed, reorg runs one DataRestructure job in
 * parallel for each data folder that holds data, moves the outputs over the inputs and recreates
 * Hive tables. Static maps keyed by table id carry the schemas computed inside each job's
 * configureHiveSchema to the later static steps that update the stored schema and rebuild Hive
 * objects.
 */
package milerix.discovery.filecrawler.generic.mapreduce;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;
import com.mongodb.util.JSONParseException;

import milerix.discovery.filecrawler.generic.csv.CSVCrawlHelper;
import milerix.discovery.incremental.FileBasedMergeReducer;
import milerix.discovery.incremental.MergeUtils;
import milerix.discovery.notification.NotificationSender;
import milerix.discovery.sqoop.SqoopUtil;
import milerix.discovery.utils.CrawlUtils;
import milerix.discovery.utils.QueryUtils;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.ExceptionHandling.JobExceptions;
import milerix.tools.Governor;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.config.SourceConfig;
import milerix.tools.dao.Column;
import milerix.tools.filecrawler.Utils;
import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.filecrawler.generic.mapreduce.MRCrawler;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;
import milerix.tools.format.WritableCombineFileInputFormat;
import milerix.tools.hadoop.hdfs.HDFSUtils;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.hive.HiveUtils;
import milerix.tools.manifest.ManifestUtil;
import milerix.tools.mongodb.store;
import milerix.tools.notification.EVENT;
import milerix.tools.notification.EVENT_MESSAGE;
import milerix.tools.notification.NOTIFICATION_JOB_TYPE;
import milerix.tools.notification.Notification;
import milerix.tools.notification.helper.NotificationHelper;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.security.authentication.AuthenticationUtil;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;
import milerix.tools.utils.IngestionFileSystemUtil;
import milerix.tools.utils.IngestionPreJobHook;
import milerix.tools.utils.MergeOnReadUtils;

import io.jsonwebtoken.lang.Collections;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.compress.GzipCodec;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DataRestructure extends MRCrawler {

	 public static final Logger LOG = Logger.getLogger(DataRestructure.class);
	  /**
	   * Name of the single required command-line option; its value is the MongoDB id of the job
	   * document.
	   */
	  public static final String JOB_ID = "jobId";
	  /**
	   * Names of post-MR jobs. Each is also the key under which handle stores that job in the
	   * postMrJobs map, so a run holds at most one job of each kind and a later entry replaces an
	   * earlier one.
	   */
	  private static final String TimeStampColChange = "TimeStampColChange";
	  private static final String QueryBasedChange = "QueryBasedChange";
	  private static final String LogBasedChange = "LogBasedChange";
	  private static final String BatchIdChange = "BatchIdChange";
	  private static final String HiveTableNameChange = "HiveTableNameChange";
	  private static final String GenerateHistoryViewChange = "GenerateHistoryViewChange";
	  private static final String StorageFormatChange = "StorageFormatChange";
	  /**
	   * Output struct schema per table id, written by configureHiveSchema and read by
	   * recreateHiveTables after the outputs are moved into place. Every folder job for the same
	   * table writes the same key, so the last job configured wins.
	   */
	  private static ConcurrentHashMap<String,TypeInfo> tableIdToSchemaMap = new ConcurrentHashMap<>();
	  /**
	   * Stored ordered Hive schema with the old derived columns taken out and the new ones added,
	   * per table id. updateOrderedSchema writes it back to the table document.
	   */
	  private static ConcurrentHashMap<String,TypeInfo> tableIdToHiveOrderedSchemaMap = new ConcurrentHashMap<>();
	  /**
	   * Per table id, whether the derived columns differ between the current and intended
	   * configuration. runReorgIfReq resets it to false before any job is built, and
	   * configureHiveSchema sets it. It decides whether the table schema is updated after
	   * restructuring.
	   */
	  private static ConcurrentHashMap<String,Boolean> tableIdToUpdateSchemaFlag = new ConcurrentHashMap<>();
	  private TypeInfo outputTypeInfoSchema;
	  private TypeInfo inputTypeInfoSchema;
	  /**
	   * Field initializers run after the superclass constructor returns, so this takes the
	   * inherited formatUtils value that the constructor left behind. That value is the output
	   * format.
	   */
	  private FormatUtils outFormatUtils = formatUtils;
	  /**
	   * Format of the data being read, detected from the source directory. It can differ from the
	   * output format, for example when storage_format changes.
	   */
	  private FormatUtils inFormatUtils;
	  
	  /**
	   * Private; jobs are built only by createDataReorgJob, one for each input/output folder pair.
	   */
	  private DataRestructure(String srcDir, String targetDir, DBObject tableObjectFromJob, DBObject sourceObj,
	      String mongoJobId, String jobName, boolean deleteSource, String pathProcessor, String recordProcessor,
	          boolean encodePrimaryPartition) {
		  super(srcDir, targetDir, tableObjectFromJob, sourceObj, mongoJobId, jobName, deleteSource, pathProcessor,
				  recordProcessor, encodePrimaryPartition);
		  inFormatUtils = FormatUtilsFactory.getFormatUtil(FormatUtils.getFormat(srcDir).name());
		
	  }
	  
	  @Override
	  protected void configureInputFormatDetails(Job job) {
	    // Combines many small input files into fewer splits.
	    job.setInputFormatClass(WritableCombineFileInputFormat.class);
	  }

	  @Override
	  protected void configureOutputFormatDetails(Job job) {
	    // Output is gzip-compressed in the output format. A named output "hive" with NullWritable
	    // keys and Writable values is also registered for the tasks to write through.
	    job.setOutputFormatClass(outFormatUtils.getOuputFormatClass());
	    outFormatUtils.setCompressOutput(job, true);
	    outFormatUtils.setOutputCompressorClass(job, GzipCodec.class);
	    MultipleOutputs.addNamedOutput(job, "hive",
	        outFormatUtils.getOuputFormatClass(), NullWritable.class,
	        Writable.class);
	  }
	  
	  @Override
	  protected void configureHiveSchema(Job job) {
	    // Derives the input schema from the files and the output schema from the stored ordered
	    // schema, the partition keys and the derived-column changes. It publishes both, plus the
	    // derived columns to add, in the job configuration for the tasks, and records the output
	    // schema and the schema-update flag for the static steps that run after the job.
	    try {
    		job.getConfiguration().set("milerix.serial.format", inFormatUtils.getFormatName());
    		job.getConfiguration().set("milerix.serial.out.format", FormatUtilsFactory.getFormatUtil(tableObjFromJob).getFormatName());
    		// Column metadata in query order, passed to the format utility to type the columns
    		// found in the files under srcDir.
    		Map<String, Column> tableCols = FormatUtils.getQueryOrderColumnsMap(tableId);
    		inputTypeInfoSchema = inFormatUtils.getHiveSchema(new Path(srcDir), inputFs, tableCols, new ArrayList<String>());
    		
    		DBObject intendedConf = (DBObject) CrawlHelper.getNonNull(tableObjFromJob, "ingestion_configuration");
    		DBObject currentConf = (DBObject) CrawlHelper.getNonNull(tableObj, "configuration");
    		// Derived columns are computed twice: from the current configuration they are the ones
    		// to drop, and from the intended configuration they are the ones to add.
    		JSONArray derivedColumnsToBeRemoved = getDerivedColumns(sourceObj, tableObj, currentConf, mongoJobId);
    		JSONArray derivedColumnsToBeAdded = getDerivedColumns(sourceObj, tableObj, intendedConf, mongoJobId);
    	
    		// Compared as JSON text through areDifferent, so an empty string, "[]" and "{}" all
    		// count as no derived columns. Example: "[]" against "[]" gives null against null,
    		// which is not different; both lists are emptied and the flag is false, so the schema
    		// passes through unchanged.
    		if(! areDifferent(derivedColumnsToBeRemoved.toString(), derivedColumnsToBeAdded.toString())){
    			derivedColumnsToBeRemoved = new JSONArray();
    			derivedColumnsToBeAdded = new JSONArray();
    			tableIdToUpdateSchemaFlag.put(tableObj.get("_id").toString(),false);
    		}else{
    			tableIdToUpdateSchemaFlag.put(tableObj.get("_id").toString(),true);
    		}
   		
    		// validate prefers the stored ordered schema over the file schema. getOutputTypeInfo
    		// then drops the removed derived columns and moves the partition keys to the end.
    		outputTypeInfoSchema = getOutputTypeInfo(validate(tableObj,inputTypeInfoSchema),tableObjFromJob,derivedColumnsToBeAdded,derivedColumnsToBeRemoved);
    		// Must run after the derived-column lists are final, because emptied lists leave the
    		// stored ordered schema as it is.
    		createNewOrderedSchema(derivedColumnsToBeRemoved,derivedColumnsToBeAdded);
    		tableIdToSchemaMap.put(tableObj.get("_id").toString(), outputTypeInfoSchema);
    		// Sets the inherited schema field as well, so superclass code that reads
    		// typeInfoSchema sees the output schema.
    		typeInfoSchema = outputTypeInfoSchema;
    		// Configuration keys read by the tasks: the schema the files are read with, the schema
    		// records are written with, and the derived-column descriptors to compute.
    		job.getConfiguration().set("hive.schema.string", inputTypeInfoSchema.toString());
    		job.getConfiguration().set("hive.output.schema.string", outputTypeInfoSchema.toString());
    		job.getConfiguration().set("sqoop.opt.milerix.regex.columns", derivedColumnsToBeAdded.toString());
    		LOG.info("input schema "+ typeInfoSchema.toString());
    		LOG.info("output schema "+  outputTypeInfoSchema.toString());
	    } catch (IllegalArgumentException | IOException e) {
	      throw new IWException(e);
	    }
	  }

	  private void createNewOrderedSchema(JSONArray derivedColumnsToBeRemoved, JSONArray derivedColumnsToBeAdded) {
		  // Without a stored ordered schema nothing is recorded for the table, so
		  // updateOrderedSchema later leaves the table document untouched.
		  if(!tableObj.containsField("orderedHiveSchema")){
			  	LOG.warn(tableObj.get("origTableName")+ " table "+ " doesnt contain field "+ "orderedHiveSchema");
			  	return;
		  }
		  String schemaString = tableObj.get("orderedHiveSchema").toString();
		  TypeInfo orderedHiveSchema = TypeInfoUtils.getTypeInfoFromTypeString(schemaString);
		  // Removal runs before addition, so a column present in both lists ends up with the type
		  // from the intended configuration.
		  TypeInfo newOrderedHiveSchema = addDeriveCols(removeDeriveCols(orderedHiveSchema, derivedColumnsToBeRemoved) ,derivedColumnsToBeAdded);
		  tableIdToHiveOrderedSchemaMap.put(tableObj.get("_id").toString(),newOrderedHiveSchema);
	  }

	  /**
	   * Builds JSON descriptors for the derived columns that the given configuration defines. A
	   * split-by derived column is included only when the table setting STORE_DSPLIT_DATA is on
	   * and the source is an RDBMS; it is marked with the string "true" under isSplitBy. Partition
	   * derived columns follow. The result is empty when neither applies.
	   */
	  private JSONArray getDerivedColumns(DBObject sourceObject, DBObject tableObj, DBObject confObject,String jobId) {
		  // The setting is looked up by the id of the job's table object field, not the tableObj
		  // parameter.
		  boolean storeDSplitData = IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(),
		    		((ObjectId)tableObjFromJob.get("_id")).toHexString(), "STORE_DSPLIT_DATA",false);
				
		  JSONArray regexCols  = new JSONArray();
	     	if(storeDSplitData && CrawlUtils.isRDBMSSource(sourceObject)){
	     		// The split-by column is resolved from the given configuration plus the source's
	     		// database import settings for this job.
	     		DBObject splitByDerivedColumn = SqoopUtil.getSplitByDerivedColumn(confObject, CrawlUtils.getDBImport(sourceObject, jobId,false,false), tableObj);
	     		if(splitByDerivedColumn != null){
	     			Column column = new Column(splitByDerivedColumn);
	     			// A split-by column that is not derived is a real source column already in the
	     			// data, so it gets no descriptor.
	     			if(isDerived(column)){
	     				JSONObject splitByRegexCol = toRegexCol(column);
	     				splitByRegexCol.put("isSplitBy", "true");
	     				regexCols.add(splitByRegexCol);
	     			}
	     		}
		  }
		  
	      // Partition columns that are not derived exist in the data and are skipped by isDerived
	      // below.
	      BasicDBList partitionDerivedColumns = CrawlUtils.getDerivedColumns(confObject, tableObj);
	    for(Object object : partitionDerivedColumns) {
	      DBObject colObj = (DBObject) object;
	      Column column = new Column(colObj);
	      if(isDerived(column)){
	    	  regexCols.add(toRegexCol(column));
	      }
	    }
	    return regexCols;
	   }
	  
	  private boolean isDerived(Column column) {
	    // True when the column is computed from another column, either for partitioning or for
	    // splitting.
	    return column.isPartitionByDerived() || column.isSplitByDerived();
	  }

	  /**
	   * Converts a derived column into the descriptor format that getOutputTypeInfo, addDeriveCols
	   * and the tasks read. The descriptor carries the name, the SQL type and the precision and
	   * scale.
	   */
	  private JSONObject toRegexCol(Column column) {
		  // Mutates the passed Column: its parent column is normalised through
		  // IWUtil.removeNonAlplaNumericChars and lower-cased before the derived name is built
		  // from it.
		  column.setParentCol(IWUtil.removeNonAlplaNumericChars(column.getParentCol()).toLowerCase());
			String cleanedCol = new CSVCrawlHelper().getColName(column);
	      	// The Hive type comes from the output format, because the column is written, not read.
	      	TypeInfo hiveType = outFormatUtils.getHiveType(cleanedCol,column,false);
	      	return Utils.toRegexColJson(column,cleanedCol,hiveType);
	  }
	  
	/**
	 * Returns the table's stored orderedHiveSchema when it has one, otherwise the schema read from
	 * the files. A mismatch between the two is only recorded as a warning in the job summary; it
	 * does not fail the job. The maps are compared with Map.equals, which ignores entry order, so
	 * the same columns in a different order raise no warning.
	 */
	private TypeInfo validate(DBObject tableObject, TypeInfo inputTypeInfoSchema) {
		if(!tableObject.containsField("orderedHiveSchema")){
			LOG.warn(tableObject.get("origTableName")+ " table "+ " doesnt contain field "+ "orderedHiveSchema");
			return inputTypeInfoSchema;
		  }
		String schema = tableObject.get("orderedHiveSchema").toString();
		TypeInfo orderedHiveSchema = TypeInfoUtils.getTypeInfoFromTypeString(schema);
		Map<String, TypeInfo> orderedHiveSchemaMap = FormatUtils.getTypeMap(outFormatUtils.getSettableStructObjectInspector(orderedHiveSchema));
		Map<String, TypeInfo> inputTypeInfoSchemaMap = FormatUtils.getTypeMap(outFormatUtils.getSettableStructObjectInspector(inputTypeInfoSchema));
		if(!orderedHiveSchemaMap.equals(inputTypeInfoSchemaMap)){
			ProgressUtil.addToJobSummary(mongoJobId, "WARNING:"+tableObject.get("origTableName")+ "." + "orderedHiveSchema"+ "=>"+ orderedHiveSchemaMap.toString() + " not equal to schema from file=>"+ inputTypeInfoSchemaMap.toString());
		 }
		return orderedHiveSchema;
	 }

	/**
	 * Builds the output struct in three parts: the kept data columns, the optional split-by
	 * derived column, then the partition keys in configured order. Example: schema {id:int,
	 * name:string, dt:string}, partition key "dt", no derived changes. id and name go first, dt is
	 * held back, and the result is id, name, dt:string.
	 */
	private TypeInfo getOutputTypeInfo(TypeInfo typeInfoSchema, DBObject tableObjFromJob,JSONArray derivedColumnsToBeAdded,JSONArray derivedColumnsToBeRemoved) {
	    // Partition keys come from the job's table object, that is the intended configuration, not
	    // the current table.
	    List<String> newPartitionKeys = IWUtil.partitionKey(tableObjFromJob);
	    List<String> cleanedPartitionKeys = new ArrayList<>();
	    for(String newPartitionKey : newPartitionKeys){
	      LOG.info("cleanedPartitionCol: "+ newPartitionKey);
	      cleanedPartitionKeys.add(IWUtil.removeNonAlplaNumericChars(newPartitionKey).toLowerCase());
	    }
	    
	    Map<String, TypeInfo> currentSchemaMap = FormatUtils.getTypeMap(outFormatUtils.getSettableStructObjectInspector(typeInfoSchema));
	    Map<String, Object> derivedColumnsToBeRemovedMap = new HashMap<>();
	    for(Object object : derivedColumnsToBeRemoved){
	      JSONObject jsonObject = (JSONObject) object;
	      derivedColumnsToBeRemovedMap.put((String) jsonObject.get("name"), object);
	    }
	    
	    Map<String, Object> derivedColumnsToBeAddedMap = new HashMap<>();
	    for (Object object : derivedColumnsToBeAdded) {
	      JSONObject jsonObject = (JSONObject) object;
	      derivedColumnsToBeAddedMap.put((String) jsonObject.get("name"), object);
	    }
	    
	    List<String> colNames = new ArrayList<>();
	    List<TypeInfo> colTypes = new ArrayList<>();
	    HashMap<String, TypeInfo> partitionTypeInfo = new HashMap<>();
	    for(Map.Entry<String,TypeInfo> column : currentSchemaMap.entrySet())
	    {
	      String cleanedCol = column.getKey();
	      LOG.info("cleanedCol: "+cleanedCol);
	      TypeInfo hiveType = column.getValue();
	      // A removed derived column is dropped even when it is a partition key. In that case the
	      // partition loop below re-adds it, typed from the added descriptor or else as string.
	      if(! derivedColumnsToBeRemovedMap.containsKey(cleanedCol)){
	    	  if(! cleanedPartitionKeys.contains(cleanedCol)){
	    		  colNames.add(cleanedCol);
	    		  colTypes.add(hiveType);
	    	  }else{
	    		  // Partition keys found in the schema keep their existing type for the partition
	    		  // loop below.
	    		  partitionTypeInfo.put(cleanedCol, hiveType);
	    	  }
	      }
	    }
	    
		boolean storeDSplitData = IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(),
				       		((ObjectId)tableObjFromJob.get("_id")).toHexString(), "STORE_DSPLIT_DATA",false);
		// The split-by derived column is placed after the data columns and before the partition
		// columns.
		if(storeDSplitData){
			Pair<String, TypeInfo> newDerivedSplitByColumn = getSplitByColumn(derivedColumnsToBeAdded);
			if(newDerivedSplitByColumn != null){
				colNames.add(newDerivedSplitByColumn.getLeft());
				colTypes.add(newDerivedSplitByColumn.getRight());
			}
		}
	    
	   // partition columns go last, typed from the derived columns to be added where present
	    if(!CollectionUtils.isEmpty(cleanedPartitionKeys)){
	      for(String partitionKey : cleanedPartitionKeys){
	    	  colNames.add(partitionKey);
	    	  if(derivedColumnsToBeAddedMap.containsKey(partitionKey)){
	    		  JSONObject toBeAdded = (JSONObject) derivedColumnsToBeAddedMap.get(partitionKey);
	    		  // The descriptor's sqlType, precision and scale must be Integer values, or the
	    		  // casts fail with ClassCastException.
	    		  TypeInfo colType = outFormatUtils.toHiveType((Integer) toBeAdded.get("sqlType"), toBeAdded.get("name").toString(),(Integer)  toBeAdded.get("precision"), (Integer)  toBeAdded.get("scale"));
			      colTypes.add(colType);
	    	  }else if( partitionTypeInfo.containsKey(partitionKey)){
	    		  colTypes.add(partitionTypeInfo.get(partitionKey));
	    	  }else{
	    		  colTypes.add(TypeInfoFactory.stringTypeInfo);
	    	  }
	      }
	    }
	    
	    return TypeInfoFactory.getStructTypeInfo(colNames, colTypes);
	  }

	/**
	 * Returns the first added descriptor whose isSplitBy is the string "true", as set by
	 * getDerivedColumns. It returns null when there is none.
	 */
	private Pair<String, TypeInfo>  getSplitByColumn(JSONArray derivedColumnsToBeAdded) {
		for (Object object : derivedColumnsToBeAdded) {
			    JSONObject newDerivedColumn = (JSONObject) object;
			    if (newDerivedColumn.containsKey("isSplitBy")
			        && "true".equals(newDerivedColumn.get("isSplitBy"))) {
			      String name  =  (String) newDerivedColumn.get("name");
				  TypeInfo info = outFormatUtils.toHiveType((Integer) newDerivedColumn.get("sqlType"), newDerivedColumn.get("name").toString(),(Integer)  newDerivedColumn.get("precision"), (Integer) newDerivedColumn.get("scale"));
				  return Pair.of(name, info);
			    }
		}
		return null;
	}

	/**
	 * Replaces or adds each descriptor's column in the schema, typed from its sqlType, precision
	 * and scale. A null list returns the schema unchanged. The struct is rebuilt from the map's
	 * key and value order.
	 */
	private TypeInfo addDeriveCols(TypeInfo info, JSONArray derivedColumnsToBeAdded) {
		if(derivedColumnsToBeAdded == null){
			return info;
		}
		Map<String, TypeInfo> schemaMap = FormatUtils.getTypeMap(outFormatUtils.getSettableStructObjectInspector(info));	    
		for (Object object : derivedColumnsToBeAdded) {
	    	 JSONObject toBeAdded = (JSONObject) object;
	    	 // Removing before putting means that, in an insertion-ordered map, an existing column
	    	 // moves to the end instead of keeping its old position.
	    	 schemaMap.remove(toBeAdded.get("name"));
	    	 schemaMap.put(toBeAdded.get("name").toString(), outFormatUtils.toHiveType((Integer) toBeAdded.get("sqlType"), toBeAdded.get("name").toString(),(Integer)  toBeAdded.get("precision"), (Integer) toBeAdded.get("scale")));
	     }
	     return TypeInfoFactory.getStructTypeInfo(new ArrayList<String>(schemaMap.keySet()), new ArrayList<TypeInfo>(schemaMap.values()));
	}
	
	/**
	 * Drops every named descriptor column from the struct. Names not in the schema are ignored,
	 * and a null list returns the schema unchanged.
	 */
	private TypeInfo removeDeriveCols(TypeInfo info,JSONArray derivedColumnsToBeRemoved){
		  if(derivedColumnsToBeRemoved == null){
				return info;
			}
		  Map<String, TypeInfo> schemaMap = FormatUtils.getTypeMap(outFormatUtils.getSettableStructObjectInspector(info));	    
		  for (Object object : derivedColumnsToBeRemoved) {
		    	 JSONObject toBeRemoved = (JSONObject) object;
		    	 schemaMap.remove(toBeRemoved.get("name"));
		     }
		   return TypeInfoFactory.getStructTypeInfo(new ArrayList<String>(schemaMap.keySet()), new ArrayList<TypeInfo>(schemaMap.values()));
	     }
	
	  /**
	   * Merges two column maps into an insertion-ordered map, audit columns first. A key in both
	   * keeps its audit position but takes the value from otherCols.
	   */
	  private Map<String, TypeInfo> append(Map<String, TypeInfo> audit_typeInfos,Map<String, TypeInfo> otherCols) {
		  Map<String,TypeInfo> allTypeInfos = new LinkedHashMap<String,TypeInfo>();
		  for(Map.Entry<String, TypeInfo> audit_typeInfo : audit_typeInfos.entrySet()){
			  allTypeInfos.put(audit_typeInfo.getKey(),audit_typeInfo.getValue());
		  }
		  for(Map.Entry<String, TypeInfo> otherCol : otherCols.entrySet()){
			  allTypeInfos.put(otherCol.getKey(),otherCol.getValue());
		  }
		  return allTypeInfos;
	  }

	  @Override
	  protected void configureMr(Job job) {
	    // Tells the shared tasks this is not a text crawl.
	    job.getConfiguration().setBoolean("text.crawl",
	        false);
	  }

	  @Override
	  protected void configurePartitionKey(Job job) {
	    // Partition keys here come from the current table document, while the output schema uses
	    // the job's table object. The raw keys are kept in the inherited field, and the job
	    // configuration gets the cleaned, lower-cased, comma-joined form.
	    partitionKeys = IWUtil.partitionKey(tableObj);
	   
	    List<String> cleanedPartitionKeys = new ArrayList<>();
	    for(String partitionKey : partitionKeys){
	      cleanedPartitionKeys.add(IWUtil.removeNonAlplaNumericChars(partitionKey).toLowerCase());
	    }
	    
	    if (!CollectionUtils.isEmpty(cleanedPartitionKeys)) {
	      LOG.info("Partitioning on " + cleanedPartitionKeys.toString());
	      job.getConfiguration().set("sqoop.opt.milerix.parimarypartition.col",
	          StringUtils.join(cleanedPartitionKeys, ","));
	      job.getConfiguration().setBoolean("encode.primary.partition", encodePrimaryPartition);
	    } else {
	      LOG.info("Won't partition the data.no partition columns specified");
	    }
	  }

	  @Override
	  protected void configureNaturalKeys(Job job) {
	    // Natural keys come from the job's table object and are lower-cased in place. The row id
	    // column name is set even when there are no natural keys.
	    List<String> naturalKeys = IWUtil.naturalKeyFromTable(tableObjFromJob);
	    IWUtil.toLowerCase(naturalKeys);
	    if (!CollectionUtils.isEmpty(naturalKeys)) {
	      LOG.info("Natural keys " + naturalKeys.toString());
	      job.getConfiguration().set("sqoop.opt.milerix.naturalkey.cols",
	          StringUtils.join(naturalKeys, ","));
	    }
	    job.getConfiguration().set("sqoop.opt.milerix.naturalkey.name", "ZIW_ROW_ID".toLowerCase());
	  }

	  @Override
	  protected IWJob wrap(Job job) {
	    IWJob iw_job =  new IWJob(job, IWJob.JOB_TYPE.CRAWL, mongoJobId);
	    // Mapper and reducer memory come from the restructure-specific memory settings.
	    iw_job.configureMemory("restructure_job_map_mem_mb", "restructure_job_red_mem_mb");
	    return iw_job;
	  }
	  
	  @Override
	  protected void configureSecondaryPartition(Job job) {
	    // Secondary partition count is taken from the intended configuration in the job's table
	    // object.
	    int secondary_partitions = IWUtil.getNumberOfSecondaryPartitions(tableObjFromJob);
	    LOG.info("Will create  " + secondary_partitions + " secondary partitions");
	    job.getConfiguration().setInt("sqoop.opt.milerix.secondarypartitions", secondary_partitions);
	  }

	  @Override
	  protected void handleErrorRecords() throws IOException {
	    
	  }

	  /**
	   * Entry point. IngestionGlobalParams must be filled in before runReorgIfReq, because later
	   * steps read the job object through it to look up settings such as STORE_DSPLIT_DATA and
	   * ENCODE_PRIMARY_PARTITION.
	   */
	  public static void main(String[] args) throws IOException {
		ManifestUtil.printManifestFile();
		IWUtil.registerForShutDown(10);
	    String jobId = CrawlHelper.getJobId(args);
	    DBObject jobObj = CrawlHelper.getJobObject(jobId);
	    // Heartbeat for this job; it is started here and shut down at the end of main.
	    milerix.tools.job.Job heartBeatJob = new milerix.tools.job.Job(jobId);
	    heartBeatJob.init();
	    DBObject params = CrawlHelper.getParams(jobObj);
	    String sourceId = getSourceId(params);
	    IngestionGlobalParams.setParams(jobId,sourceId);
	    IngestionGlobalParams.setJobObject();
	    IngestionGlobalParams.setSourceObj();
	    IngestionPreJobHook.configureLoggerForIngestion();
	    String tableId = getTableId(params);
		// Kerberos login happens before any Hive, HDFS or MapReduce work.
		if (AuthenticationUtil.isKerberosEnabled()) {
			AuthenticationUtil.loginWithDefaultKerberosCredentials(jobId,IWJob.JOB_TYPE.CRAWL.name());
		}
	    String jobType = CrawlHelper.getNonEmpty(params, "jobType");
	    // Returns whether the run succeeded, not whether data was rewritten.
	    boolean status = runReorgIfReq(jobId, tableId, sourceId, jobType);
	    String dataLakeSchema = HiveUtils.getHiveSchemaName(sourceId);
    	DBObject tableObject = store.getObjectById("tables", new ObjectId(tableId));
	    String tableName = tableObject.get("table").toString();
    	// Impala metadata is invalidated for the single table either way; the third argument is
    	// the negated success flag.
    	CrawlUtils.invalidateMetadataForImpala(Collections.<String>arrayToList(new String[]{tableName}),true,!status,dataLakeSchema, jobId,jobType); 
	    heartBeatJob.shutdown();
	  }


	
	/**
	 * Reports the outcome to Governor: completed on success, failed together with the job type
	 * otherwise.
	 */
	private static void unlockSource(String jobType, String tableId, String jobId,boolean status) {
		if(status){
		   	Governor.tableReorganizeCompleted(jobId, tableId);
		 }else{
		   	Governor.tableReorganizeFailed(jobId, tableId, jobType);
		}
	}


	/**
	 * Requires exactly one table in the params, otherwise it throws. The loop leaves tableObj on
	 * the last, and only, element.
	 */
	private static String getTableId(DBObject params) {
	    BasicDBList tables = (BasicDBList) params.get("tables");
	    if(tables.size() > 1){
	      throw new RuntimeException("Cant restructure more than one tables together");
	    }
	    if(tables.size() == 0){
	   	  throw new RuntimeException("Empty table list");
	    }
	    DBObject tableObj = null;
	    for (Iterator<Object> iter = tables.iterator(); iter.hasNext(); ) {
	      tableObj = (DBObject) iter.next();
	    }
	    return tableObj.get("_id").toString();
	  }

	  private static HashMap<String,Object> getReducerConf(String[] args) {
	    String jobId = getJobId(args);
	    DBObject jobObj = getJobObj(jobId);
	    DBObject params = getParams(jobObj);
	    String sourceId = getSourceId(params);
	    BasicDBObject sourceObj = (BasicDBObject) store.getObjectById("sources", new ObjectId(sourceId));
	    return getReducerConf(sourceObj);
	  }
	  
	  /**
	   * File sources get a full-join merge with FileBasedMergeReducer; any other source gets an
	   * empty map.
	   */
	  private static HashMap<String,Object> getReducerConf(BasicDBObject sourceObj) {
		HashMap<String,Object> conf = new HashMap<>();
		if (sourceObj.containsField("sourceType") && "file".equals(sourceObj.get("sourceType"))) {
			conf.put("fullJoinMerge", true);
			conf.put("reducer", FileBasedMergeReducer.class);
		}
		return conf;
	}

	  private static DBObject getJobObj(String jobId) {
	    // AssertionError is an Error, so callers that catch only Exception do not intercept it.
	    DBObject jobObj = store.getObjectById("jobs", new ObjectId(jobId));
	    if (jobObj == null) {
	      throw new AssertionError("Job ID:" + jobId + " not found in MongoDB.");
	    }
	    return jobObj;
	  }

	  private static DBObject getParams(DBObject jobObj) {
	    DBObject params = (DBObject) jobObj.get("params");
	    if (params == null) {
	      throw new AssertionError("Job ID:" + jobObj.get("_id") + " does not contain param object in MongoDB");
	    }
	    return params;
	  }
	  
	  private static String getSourceId(DBObject params) {
	    if (params.containsField("source")) {
	      // The source id must be stored as a String; any other type fails the cast.
	      return (String) params.get("source");
	    }
	    throw new AssertionError("source for job is not specified");
	  }
	 
	  
	  /**
	   * Both a parse failure and an absent option end in the same IWException.
	   */
	  private static String getJobId(String[] args) {
		    Options options = createOptions();
		    CommandLine line;
		    try {
		      line = getCommandLine(options, args);
		    } catch (ParseException e) {
		      throw new IWException(JobExceptions.ARGUMENTS_PARSE_EXCEPTION);
		    }

		    if (line.hasOption(JOB_ID)) {
		      String jobId = line.getOptionValue(JOB_ID);
		      LOG.info("Got paramsId:" + jobId);
		      return jobId;
		    }
		    throw new IWException(JobExceptions.ARGUMENTS_PARSE_EXCEPTION);
		  }

	private static Options createOptions() {
		    Options options = new Options();

		    // OptionBuilder keeps these settings in static state, which create consumes and
		    // resets, so the calls must come in this order and complete before create.
		    OptionBuilder.withType(String.class);
		    OptionBuilder.withArgName("jobId");
		    OptionBuilder.hasArg();
		    OptionBuilder.isRequired();
		    OptionBuilder.withDescription("ObjectId for config object");
		    options.addOption(OptionBuilder.create(JOB_ID));

		    return options;
	}
	
	private static CommandLine getCommandLine(Options options, String[] args) throws ParseException {
		    CommandLineParser parser = new GnuParser();
		    return parser.parse(options, args);
	}
	  
	  /**
	   * Runs restructuring with status tracking and notifications. A pending merge refuses to
	   * start: it sends a failure notification and throws before the status is touched. Otherwise
	   * any Throwable from the work is logged and turns into failure. The Governor unlock, job
	   * status, notification records and end time follow in that order. It returns true on success
	   * even when no rewrite was needed.
	   */
	  public static boolean runReorgIfReq(String jobId, String tableId , String sourceId,String jobType) {
	    DBObject tableObject = store.getObjectById("tables",new ObjectId(tableId));
	    String tableName = tableObject.get("table").toString();
	    if(MergeUtils.isMergePending(tableId)){
	       String msg = "This table, " + tableName + " needs to be switched before it restructures";
	       NotificationSender notificationSender = new NotificationSender(jobId, false);
       	   notificationSender.sendRestructureNotification(jobId,false,tableName,tableId,msg);
	      throw new RuntimeException(msg);
	    }
	    
	    ProgressUtil progressUtil = new ProgressUtil();
	    progressUtil.updateStatus(jobId,"running");
	    progressUtil.updateJobStartTime(jobId);
	    boolean jobStatus = true; 
	    try{
	    	// The inner return value, whether an MR rewrite ran, is not used; only a thrown
	    	// failure changes jobStatus.
	    	runReorgIfReq(new ObjectId(jobId), new ObjectId(tableId));
	    }catch(Throwable ex){
	    	LOG.error(ExceptionUtils.getStackTrace(ex));
	    	jobStatus = false;
	    }
	    unlockSource(jobType, tableId,jobId,jobStatus);
	    Notification crawlNotification;
		if(jobStatus){
	    	progressUtil.updateStatus(jobId, "completed");
	    	crawlNotification = new Notification(EVENT.SYSTEM, NOTIFICATION_JOB_TYPE.SOURCE_CRAWL, EVENT_MESSAGE.CRAWL_SUCCESS, new ObjectId(sourceId));
	        LOG.info("\nRESTRUCTURING:Done!\n");
	    }else{
	    	progressUtil.updateStatus(jobId, "failed");
	    	crawlNotification = new Notification(EVENT.SYSTEM, NOTIFICATION_JOB_TYPE.SOURCE_CRAWL, EVENT_MESSAGE.CRAWL_FAILED, new ObjectId(sourceId));
	    }
	    NotificationHelper.addToMongo(crawlNotification);
	    progressUtil.updateJobEndTime(jobId);
		NotificationSender notificationSender = new NotificationSender(jobId, jobStatus);
	    notificationSender.sendRestructureNotification(jobId,jobStatus, tableName, tableId, null);
	    return jobStatus;
	  }

	  private static boolean runReorgIfReq(ObjectId jobId, ObjectId tableId) {
	    // Loads the job's copy of the table, which carries the intended ingestion_configuration.
	    DBObject tableObjectFromJob = IWUtil.getTableFromJob(jobId.toString(), tableId.toString());
	    return runReorgIfReq(jobId, tableObjectFromJob);
	  }

	  /**
	   * Decides whether a rewrite is needed, performs it or rebuilds the realtime view, then
	   * stores the intended configuration. It updates the schema when derived columns changed and
	   * runs the queued post-jobs. It returns true only when an MR rewrite was required, and
	   * returns true without changing anything when ENABLE_RESTRUCTURING is off for the source.
	   */
	  private static boolean runReorgIfReq(ObjectId jobId, DBObject tableObjectFromJob) {
	    DBObject sourceObj = null;
	    ObjectId tableId = (ObjectId) tableObjectFromJob.get("_id");
	    DBObject tableObject = store.getObjectById("tables", tableId);
	    String tableName = tableObject.get("origTableName").toString();
	    // Reset first, so a run in which no restructuring job is configured leaves the schema
	    // update off. This also guarantees that the lookup at the flag check below finds a key.
	    tableIdToUpdateSchemaFlag.put(tableObject.get("_id").toString(),false);
	    
	    DBObject intendedConf = (DBObject) CrawlHelper.getNonNull(tableObjectFromJob, "ingestion_configuration");

	    sourceObj = store.getObjectById("sources", (ObjectId)tableObject.get("source"));

	    if (!SourceConfig.getBoolean(sourceObj.get("_id").toString(), "ENABLE_RESTRUCTURING", IWConstants.ENABLE_RESTRUCTURING)) {
	      LOG.info("restructuring is off. Not restructuring");
	      return true;
	    }

	    Map<String, BasicDBObject> postMrJobs = new HashMap<>();
	    // Non-strict mode: handle runs for every changed setting and fills postMrJobs instead of
	    // stopping at the first change.
	    boolean reorgRequired = isReorgRequired(tableObject, tableObjectFromJob, jobId, sourceObj, postMrJobs,false);
	    if (reorgRequired) {
	    	ProgressUtil.addToJobSummary(jobId.toString(),IWJob.JOB_TYPE.CRAWL.name(), "Restructuring mr is needed for table " + tableName);
	    	// A false return means at least one folder job failed and nothing was moved into
	    	// place.
	    	if (!reorg(jobId, tableObjectFromJob,tableObject,sourceObj)) {
	    		throw new IWException("data restructuring failed for tableId: " + tableId);
	    	}
	    }else{
	    	ProgressUtil.addToJobSummary(jobId.toString(),IWJob.JOB_TYPE.CRAWL.name(), "No restructuring mr is needed for table " + tableName);
	    	LOG.info("recreating realtime view");
	    	// Without a rewrite the realtime view is still rebuilt; this throws when the merged
	    	// folder does not exist.
	    	recreateRealtimeView(tableObjectFromJob,sourceObj,jobId.toString(),true);
	    }
	    
	    // The intended configuration is stored before the post-jobs run, so a post-job failure
	    // still leaves it recorded.
	    IWUtil.overwriteTableConf(intendedConf, (ObjectId) tableObject.get("_id"), (ObjectId) sourceObj.get("_id"));
	    if(tableIdToUpdateSchemaFlag.get(tableObject.get("_id").toString())){
	    	ProgressUtil.addToJobSummary(jobId.toString(),IWJob.JOB_TYPE.CRAWL.name(), "updating table schema " + tableName);
	    	CrawlUtils.updateSchema(sourceObj,tableObjectFromJob ,jobId.toString());
		    updateOrderedSchema(tableObject);
	    }
	    run(postMrJobs);

	    return reorgRequired;
	  }

	  /**
	   * Persists the recomputed ordered schema only when createNewOrderedSchema recorded one for
	   * this table.
	   */
	  private static void updateOrderedSchema(DBObject tableObject) {
		  if(tableIdToHiveOrderedSchemaMap.containsKey(tableObject.get("_id").toString())){
			  TypeInfo newOrderedHiveSchema = tableIdToHiveOrderedSchemaMap.get(tableObject.get("_id").toString());
			  LOG.info("updating ordered hive schema :  "+newOrderedHiveSchema.toString());
			  DBObject orderedHiveSchema = new BasicDBObject();
			  orderedHiveSchema.put("orderedHiveSchema", newOrderedHiveSchema.toString());
			  store.set("tables",orderedHiveSchema,(ObjectId) tableObject.get("_id"));
		  }
        }

	/**
	 * Runs each queued post-job by its name, in HashMap iteration order, which is not defined. A
	 * failure adds a warning to the job summary and is rethrown, so the remaining post-jobs do not
	 * run.
	 */
	private static void run(Map<String, BasicDBObject> postMrJobs) {
	    for (BasicDBObject postJob : postMrJobs.values()) {
	      String name = postJob.getString("name");
	      String jobId = (String) postJob.get("jobId");
	      try {
	        BasicDBObject tableObjectFromJob = (BasicDBObject) postJob.get("tableObjectFromJob");
	        DBObject tableObject = (DBObject) postJob.get("tableObject");
	        DBObject sourceObj = (DBObject) postJob.get("sourceObj");
	        String breakingConf = (String) postJob.get("breakingConf");
	        String currentVal = (String) postJob.get("currentVal");
	        String intendedVal = (String) postJob.get("intendedVal");
	        LOG.info("Changing " + breakingConf + " from " + currentVal
	            + " to " + intendedVal);
	        if (TimeStampColChange.equals(name)) {
	          QueryUtils.handleTimeStampColChange(tableObjectFromJob, tableObject, sourceObj, jobId,
	              (String) postJob.get("tsInsertCol"), (String) postJob.get("tsUpdateCol"), "cdc-timestamp-column", true,
	              true);
	        } else if (QueryBasedChange.equals(name)) {
	          // Query-based and log-based changes reuse the timestamp handler with the
	          // ZIW_SOURCE_START_TIMESTAMP column, no update column and both flags false.
	          QueryUtils.handleTimeStampColChange(tableObjectFromJob, tableObject, sourceObj, jobId,
	              "ZIW_SOURCE_START_TIMESTAMP", null, "cdc-query", false,
	              false);
	        } else if (LogBasedChange.equals(name)) {
	          QueryUtils.handleTimeStampColChange(tableObjectFromJob, tableObject, sourceObj, jobId,
	                  "ZIW_SOURCE_START_TIMESTAMP", null, "cdc-log", false,
	                  false);
	        }else if (BatchIdChange.equals(name)) {
	          QueryUtils.handleBatchIdColChange(tableObjectFromJob, tableObject, sourceObj, jobId,
	              true, true);
	        } else if (GenerateHistoryViewChange.equals(name)) {
	          handleGenerateHistoryView(breakingConf, currentVal, intendedVal,
	              (BasicDBObject) tableObject, jobId, sourceObj);
	        } else if (StorageFormatChange.equals(name)) {
	        	 handleStorageFormatChange(breakingConf, currentVal, intendedVal,
	   	              (BasicDBObject) tableObject, jobId, sourceObj);
	        }
	      } catch (Throwable ex) {
	        ProgressUtil
	            .addToJobSummary(jobId,IWJob.JOB_TYPE.CRAWL.name(), "WARNING: Changes related to " + name
	                + " failed while restructuring. Some manual action might be required. See logs for errors");
	        throw ex;
	      }
	    }
	  }

	  /**
	   * Rewrites the table's error table into the intended storage format; a failure to look up
	   * the Hive schema name is rethrown unchecked.
	   */
	  private static void handleStorageFormatChange(String breakingConf, String currentVal, String intendedVal,
		BasicDBObject tableObject, String jobId, DBObject sourceObj) {
		  String tableName = IWUtil.getHiveTableNameForTable(tableObject);
		  LOG.info(MessageFormat.format("handling post mr handling for format change from {0} to {1} for table {2}", currentVal, intendedVal, tableName));
		  String errorTable = tableName + "_error";
		  String errTablePath = CrawlHelper.getErrDir((ObjectId)tableObject.get("_id")).toString();
		  try {
			String hiveSchemaName = HiveUtils.getHiveSchemaName(sourceObj);
			restructureErrorTable(errorTable,errTablePath,hiveSchemaName, jobId,intendedVal);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	  }

	/**
	 * Converts an error table to a new format through a temporary external copy. Example:
	 * "orders_error" at "/p/err" is copied into "orders_error_tmp" at "/p/err_tmp". The temp table
	 * is then dropped, its folders are renamed and moved onto "/p/err", and "orders_error" is
	 * created again. Any failure is only logged as a warning.
	 */
	public static void restructureErrorTable(String errorTable, String errTablePath, String hiveSchemaName, String jobId, String newFormat ) {
		List<String> statements = new ArrayList<>();
		String tempTable = errorTable + "_tmp";
		String tempErrTablePath = errTablePath + "_tmp";
		LOG.info(MessageFormat.format("Rewriting error table {0} to handle format change to {1}", errorTable, newFormat));
		Connection conn = null;
		try {
			//change database
			String useDb = "use "+hiveSchemaName;
			statements.add(useDb);
			
			//drop the temp table if it exists
			String dropTempIfExists = "DROP TABLE IF EXISTS `" + tempTable + "`";
			statements.add(dropTempIfExists);
			
			//create temp error table
			String createTableLikeQuery = MessageFormat.format("CREATE EXTERNAL TABLE `{0}` LIKE `{1}` STORED AS {2}  LOCATION \"{3}\"", tempTable, errorTable, newFormat.toUpperCase() ,tempErrTablePath);
			statements.add(createTableLikeQuery);
			
			//non-strict
			String changePartitionModeQuery = "set hive.exec.dynamic.partition.mode=nonstrict";
			statements.add(changePartitionModeQuery);
			
			//insert the records again into the temp table
			String insertOverwrite = MessageFormat.format("INSERT OVERWRITE TABLE `{0}` partition(iw_job_id) SELECT * FROM `{1}`", tempTable, errorTable);
			statements.add(insertOverwrite);
			
			//drop the temp table
			String dropTempTable = "DROP TABLE `" + tempTable + "`";
			statements.add(dropTempTable);
			
			conn = HiveUtils.getConnection(jobId,IWJob.JOB_TYPE.CRAWL.name());
			HiveUtils.setHiveQueueName(conn);
			LOG.info(statements.toString());
			HiveUtils.execStmts(jobId, IWJob.JOB_TYPE.CRAWL.name(), statements);
			statements.clear();
			// Dynamic partitioning writes folders named "iw_job_id=<value>"; these are renamed to
			// the bare value before the move onto the error table path.
			changePartitionFolderNames(tempErrTablePath);
			swapPaths(errTablePath, tempErrTablePath);
			createErrorTable(errorTable,errTablePath,hiveSchemaName,jobId,newFormat);
		} catch( Throwable ex) {
			LOG.warn("Couldn't convert error table format for table " + errorTable , ex);
		}finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					LOG.info(ExceptionUtils.getStackTrace(e));
				}
		    }
		}
	}

	/**
	 * Creates the error table over the given path with the shared error schema, partitioned by
	 * iw_job_id and stored in the given format. A failed creation only logs a warning.
	 */
	private static void createErrorTable(String errorTable, String errTablePath, String hiveSchemaName, String jobId,
				String newFormat) throws IOException {
		TypeInfo errorTypeInfo = FormatUtils.getErrorTypeInfo();
		if(! HiveUtils.createHiveTable(hiveSchemaName, errorTable, errTablePath + "/", errorTypeInfo, 
				Lists.newArrayList("iw_job_id"),jobId,IWJob.JOB_TYPE.CRAWL.name(), true, newFormat.toUpperCase(),false, false)) {
          LOG.warn("Couldnt create error table for the crawl");
        }
	}

	/**
	 * Renames each top-level entry whose name contains "=" to the part after the first "=".
	 * Example: "iw_job_id=5" becomes "5", and "a=b=c" becomes "b". Entries without "=" are left
	 * alone.
	 */
	private static void changePartitionFolderNames(String tempErrTablePath) throws FileNotFoundException, IOException {
		FileSystem fs = IngestionFileSystemUtil.getFileSystem(tempErrTablePath);
		Path path = new Path(tempErrTablePath);
		FileStatus[] files = fs.listStatus(path);
		for(FileStatus fileStatus : files) {
			LOG.info("processing partition " + fileStatus.getPath().toString());
			String name = fileStatus.getPath().getName();
			if (name.contains("=")) {
				String newName = name.split("=")[1];
				Path newPath = new Path(fileStatus.getPath().getParent(), newName);
				LOG.info("moving  " + fileStatus.getPath().toString() + " to " + newPath.toString());
				HDFSUtils.move(fileStatus.getPath(), newPath, fs);
			}
		}
	}

	/**
	 * Strict check: the first differing breaking setting returns true, and the post-job map it
	 * fills is thrown away.
	 */
	public static boolean isReorgRequired(DBObject tableObject, DBObject tableObjectFromJob, ObjectId jobId, DBObject sourceObj) {
	    Map<String, BasicDBObject> jobsToRun = new HashMap<>();
	    return isReorgRequired(tableObject, tableObjectFromJob, jobId, sourceObj, jobsToRun, true);
	  }

	  private static boolean isReorgRequired(DBObject tableObject, DBObject tableObjectFromJob, ObjectId jobId,
	      DBObject sourceObj, Map<String, BasicDBObject> postMrJobs, boolean everyChangeIsBreakingChange) {
	    // A table that was never crawled has no configuration to compare against, so this stops
	    // the run instead of reporting no changes.
	    if (!IWUtil.isTableCrawled(tableObject)) {
	      throw new IWException("Conf section is empty. The table :" + tableObject.get("origTableName") + "is probably not crawled yet. Click on initialize and ingest before ingest-now");
	    }
	    DBObject jobObject = CrawlHelper.getJobObject(jobId.toString());
	    DBObject jobParams = CrawlHelper.getParams(jobObject);
	    String jobType = CrawlHelper.getNonEmpty(jobObject, "jobType");
	    String origTableName = tableObject.get("origTableName").toString();

	    // crawl jobs in non-append mode never need a restructuring

	    if (jobType.equals("source_structured_crawl")
	        || jobType.equals("source_semistructured_crawl")) {
	      boolean append = CrawlHelper.getAppendMode((BasicDBObject) jobParams);
	      if (!append) {
	        LOG.info("the crawl job in non-append mode doesnt require a restructuring. Data restructuring is not required.");
	        return false;
	      }
	    }

	    // A table without a configuration section is compared against an empty object, so every
	    // intended value that is not empty counts as a change.
	    BasicDBObject globalConfiguration = new BasicDBObject();
	    if (tableObject.containsField("configuration")) {
	      globalConfiguration = (BasicDBObject) tableObject.get("configuration");
	    }
	    return containsBreakingChanges((BasicDBObject) tableObjectFromJob, globalConfiguration, tableObject, origTableName,
	        jobId.toString(), sourceObj, postMrJobs, everyChangeIsBreakingChange);

	  }

	  /**
	   * Compares each restructure and truncate-reload setting between the intended and current
	   * configuration. In non-strict mode every changed setting goes through handle, which can
	   * queue post-jobs, rename Hive objects or throw. The result is true if any handle call needs
	   * an MR rewrite. An empty intended configuration means nothing changed.
	   */
	  private static boolean containsBreakingChanges(BasicDBObject tableObjectFromJob, BasicDBObject currentConf,
	      DBObject tableObject, String origTableName, String jobId, DBObject sourceObj, Map<String, BasicDBObject> postMrJobs,
	      boolean everyChangeIsBreakingChange) {
	    ArrayList<String> changedConfs = new ArrayList<>();
	    String tableId = tableObject.get("_id").toString();
	    BasicDBObject intendedConf = (BasicDBObject) CrawlHelper.getNonNull(tableObjectFromJob, "ingestion_configuration");
	    LOG.info("current configuration for " + origTableName + ":" + tableId + "=>" + currentConf);
	    LOG.info("proposed configuration for " + origTableName + ":" + tableId + "=>" + intendedConf);
	    if (!intendedConf.isEmpty()) {

	      List<String> restructure_changes = IWConstants.restructure_changes;

	      List<String> truncate_reoload_changes = IWConstants.truncate_reoload_changes;

	      List<String> breakingChanges = (List<String>) ListUtils.union(restructure_changes, truncate_reoload_changes);
	      for (String breakingConf : breakingChanges) {
	    	LOG.info("checking for changes in " + breakingConf);
	        boolean usingDefault = false;
	        // A missing or null intended value is replaced by its default and written back into
	        // the intended configuration object, so later readers of that object see the default.
	        if (!intendedConf.containsField(breakingConf) || intendedConf.get(breakingConf) == null) {
	          intendedConf.put(breakingConf, IWUtil.getDefaultConfig(breakingConf,sourceObj.get("_id").toString(),tableObjectFromJob.get("_id").toString()));
	          usingDefault = true;
	        }

	        // Both sides are compared as strings; a setting absent from the current configuration
	        // reads as null.
	        String intendedVal = intendedConf.getString(breakingConf);
	        String currentVal = currentConf.getString(breakingConf);

	        if (areDifferent(intendedVal,currentVal)) {
	          if (everyChangeIsBreakingChange) {
	            LOG.info(origTableName + ":" + tableId + ". Breaking config " + breakingConf + " has been changed from "
	                + currentVal + " to " + (usingDefault ? "default:" : "intended:") + intendedVal);
	            return true;
	          }

	          boolean requiresMr = handle(breakingConf, currentVal, intendedVal, tableObjectFromJob, tableObject, jobId,
	              sourceObj, postMrJobs);
	          LOG.info(origTableName + ":" + tableId + ". Breaking config " + breakingConf + " has been changed from "
	              + currentVal + " to " + (usingDefault ? "default:" : "intended:") + intendedVal);
	          if (requiresMr) {
	            changedConfs.add(breakingConf);
	          }
	        }
	      }
	      // The loop does not stop at the first rewrite-requiring change, so all post-jobs are
	      // collected before this decision.
	      if (!changedConfs.isEmpty()) {
	        return true;
	      } else {
	        LOG.info("no breaking configs have been changed. Data restructuring is not required for table " + origTableName);
	      }
	    } else {
	      LOG.info("no configs have been changed. Data restructuring is not required for table " + origTableName);
	    }
	    return false;
	  }

	/**
	 * Values are equal when both normalise to the same string or both to null. Example: "{}"
	 * against null gives null and null, which is not different. "a" against null is different.
	 * null against "a" is caught by the following check.
	 */
	private static boolean areDifferent(String intendedVal, String currentVal) {
		intendedVal =  turnEmptyToNull(intendedVal);
	    currentVal =  turnEmptyToNull(currentVal);
		if(Objects.equals(intendedVal, currentVal)){
			return false;
		}
		if(intendedVal == null){
			return true;
		}
		return !intendedVal.equals(currentVal);	
	}

	/**
	 * Empty strings and values that parse to an empty JSON object or array become null. A value
	 * that does not parse as JSON, or parses to anything else, is returned unchanged.
	 */
	private static String turnEmptyToNull(String mongoVal){
	    try{
		    	if(StringUtils.isEmpty(mongoVal)){
		    		return null;
		    	}
		    	if(JSON.parse(mongoVal).equals(new BasicDBObject())){
		    		return null;
		    	}
		    	if(JSON.parse(mongoVal).equals(new BasicDBList())){
		    		return null;
		    	}
		    	return mongoVal;
	    }catch(JSONParseException e){
	    	return mongoVal;
	    }
  }
	  
	  /**
	   * Classifies one changed setting; the order of the checks decides which rule applies.
	   * Split-by with derive settings and structural changes need MR, and a storage_format change
	   * also queues a post-job. A timestamp CDC switch or a timestamp column change needs MR and
	   * queues a job. Query, log and batch-id CDC only queue jobs, while full-load needs nothing.
	   * A table rename happens right away, and a history view change is queued. Any other
	   * truncate-reload setting throws.
	   */
	  private static boolean handle(String breakingConf, String currentVal, String intendedVal,
	      BasicDBObject tableObjectFromJob, DBObject tableObject, String jobId, DBObject sourceObj,
	      Map<String, BasicDBObject> postMrJobs) {
	    String tableId = tableObjectFromJob.get("_id").toString();
	    DBObject intendedConf = (DBObject) CrawlHelper.getNonNull(tableObjectFromJob, "ingestion_configuration");
	    DBObject currentConf = (DBObject) CrawlHelper.getNonNull(tableObject, "configuration");
	    String intendedSyncType = (String) (intendedConf.get("sync_type"));
	    BasicDBObject postMrJob = getPostMrJob(breakingConf, currentVal, intendedVal, tableObjectFromJob, tableObject, jobId,
	        sourceObj, tableId, intendedConf, intendedSyncType);

	    // Only a split_by_key change with a derive column or function on either side needs a
	    // rewrite; other split_by_key changes fall through to the later checks.
	    if ("split_by_key".equals(breakingConf) && checkRestructuringRequiredForSplitByKeyChange((BasicDBObject)currentConf,(BasicDBObject)intendedConf)) {
			return true;
		}
	    if (IWConstants.structural_changes.contains(breakingConf)) {
	    	if("storage_format".equals(breakingConf)) {
	    		postMrJob.put("name", StorageFormatChange);
	    		postMrJobs.put(StorageFormatChange, postMrJob);
	    	}
	      return true;
	    }else if ("sync_type".equals(breakingConf) && "full-load".equals(intendedVal)){
	    	return false;
	    }else if ("sync_type".equals(breakingConf) && "cdc-timestamp-column".equals(intendedVal)) {
    	  String tsInsertCol = (String) intendedConf.get("timestamp_column_insert");
          String tsUpdateCol = (String) intendedConf.get("timestamp_column_update");
          postMrJob.put("tsInsertCol", tsInsertCol);
          postMrJob.put("tsUpdateCol", tsUpdateCol);
          postMrJob.put("name", TimeStampColChange);
          postMrJobs.put(TimeStampColChange, postMrJob);
          return true;
	    }else if ("cdc-timestamp-column".equals(intendedSyncType) && hasTimestampColChanged(breakingConf)) {
            String tsInsertCol = (String) intendedConf.get("timestamp_column_insert");
            String tsUpdateCol = (String) intendedConf.get("timestamp_column_update");
            postMrJob.put("tsInsertCol", tsInsertCol);
            postMrJob.put("tsUpdateCol", tsUpdateCol);
            postMrJob.put("name", TimeStampColChange);
            postMrJobs.put(TimeStampColChange, postMrJob);
            return true;
      }
	 else if ("sync_type".equals(breakingConf) && "cdc-query".equals(intendedVal)) {
          postMrJob.put("name", QueryBasedChange);
          postMrJobs.put(QueryBasedChange, postMrJob);
      	 return false;
	    }else if ("sync_type".equals(breakingConf) && "cdc-log".equals(intendedVal)) {
            postMrJob.put("name", LogBasedChange);
            postMrJobs.put(LogBasedChange, postMrJob);
       	 return false;
	    } 
      else if ("sync_type".equals(breakingConf) && "cdc-batch-id".equals(intendedVal)) {
	      postMrJob.put("name", BatchIdChange);
          postMrJobs.put(BatchIdChange, postMrJob);
	      return false;
	    }else if ("cdc-batch-id".equals(intendedSyncType) && hasBatchIdColChanged(breakingConf)) {
  	      postMrJob.put("name", BatchIdChange);
          postMrJobs.put(BatchIdChange, postMrJob);
  	      return false;
  	    }else if ("sync_type".equals(breakingConf) && "cdc-log".equals(intendedVal)){
	      return false;
	    }else if ("sync_type".equals(breakingConf) && "cdc-query".equals(intendedVal)){
	      return false;
	    }else if ("sync_type".equals(breakingConf) && "cdc-ogg".equals(intendedVal)){
	      return false;
	    }else if ("hive_table_name".equals(breakingConf)){
          // Renames happen here, during detection, before any MR job runs.
          handleHiveTableName(breakingConf, currentVal, intendedVal, tableObjectFromJob,jobId, sourceObj);
          return false;
        }else if("generate_history_view".equals(breakingConf)) {
          postMrJob.put("name", GenerateHistoryViewChange);
          postMrJobs.put(GenerateHistoryViewChange, postMrJob);
          return false;
        }else if (new HashSet<>(IWConstants.truncate_reoload_changes).contains(breakingConf)) { 
	      throw new IWException("cant change " + breakingConf + "or any of " + IWConstants.truncate_reoload_changes
	          + ", please truncate reload the table or change the configuration back to its current value:" + currentVal
	          + " for the table: " + tableId + " " + tableObjectFromJob.getString("name"));
	    }
	    return false;
	  }

	/**
	 * True when split_by_key differs and a derive column or derive function is set in either
	 * configuration. BasicDBObject.getString returns null for absent keys. Example: "id" changed
	 * to "created_at" with no derive settings gives false.
	 */
	private static boolean checkRestructuringRequiredForSplitByKeyChange(BasicDBObject currentConf,BasicDBObject intendedConf) {
		if(areDifferent(currentConf.getString("split_by_key"), intendedConf.getString("split_by_key")) && 
				(currentConf.getString("split_by_key_derive_column") != null || intendedConf.getString("split_by_key_derive_column") != null
					||	currentConf.getString("split_by_key_derive_function") != null || intendedConf.getString("split_by_key_derive_function") != null)
						){
						return true;
		}
		return false;
	}

	/**
	 * Bundles everything the post-job dispatcher in run needs, without the name, which handle
	 * adds.
	 */
	private static BasicDBObject getPostMrJob(String breakingConf, String currentVal, String intendedVal,
	      BasicDBObject tableObjectFromJob, DBObject tableObject, String jobId, DBObject sourceObj, String tableId,
	      DBObject intendedConf, String intendedSyncType) {
	    BasicDBObject postMrJob = new BasicDBObject();
	    postMrJob.put("breakingConf", breakingConf);
	    postMrJob.put("currentVal", currentVal);
	    postMrJob.put("intendedVal", intendedVal);
	    postMrJob.put("tableObjectFromJob", tableObjectFromJob);
	    postMrJob.put("tableObject", tableObject);
	    postMrJob.put("jobId", jobId);
	    postMrJob.put("sourceObj", sourceObj);
	    return postMrJob;
	  }

	private static boolean hasBatchIdColChanged(String breakingConf) {
		return "batch_id_cdc_column".equals(breakingConf);
	}

	private static boolean hasTimestampColChanged(String breakingConf) {
		return "timestamp_column_insert".equals(breakingConf) || "timestamp_column_update".equals(breakingConf);
	}

	/**
	 * Only an intended value that Boolean.valueOf reads as true rebuilds the Hive objects, with
	 * the current view off and the history view on. Turning the view off does nothing here.
	 */
	private static void handleGenerateHistoryView(String breakingConf, String currentVal, String intendedVal,
	      BasicDBObject tableObjectFromJob, String jobId, DBObject sourceObj) {
	    if (Boolean.TRUE.equals(Boolean.valueOf(intendedVal))) {
	      String hiveTableName = IWUtil.getHiveTableNameForTable(tableObjectFromJob);
	      recreateHiveTables(tableObjectFromJob, sourceObj, new ObjectId(jobId), true, false, true, hiveTableName);
	    }
	  }

	  /**
	   * Renames the table's Hive objects from the current name to the intended one. Example:
	   * "orders" to "sales" renames "orders_error", "full_vw_orders", "history_orders" and
	   * "orders". Only the error-table rename may fail and be skipped with a warning.
	   */
	  private static void handleHiveTableName(String breakingConf, String currentVal, String intendedVal,
	      BasicDBObject tableObjectFromJob, String jobId, DBObject sourceObj) {
	    String hiveSchema;
	    try {
	      hiveSchema = HiveUtils.getHiveSchemaName(sourceObj);
	    } catch (IOException e) {
	     throw new IWException(e);
	    }
	    try {
	      // rename error table
	      String currentErrorTableName = currentVal + "_error";
	      String intendedErrorTablename = intendedVal + "_error";
	      try {
	        HiveUtils.renameTable(hiveSchema, currentErrorTableName,
	            intendedErrorTablename, jobId,"CRAWL");
	      }catch(SQLException ex) {
	        LOG.warn("error table already exists", ex);
	      }
	      
	      // rename full_vw_table
	      String currentFullVwTableName = "full_vw_" + currentVal;
	      String intendedFullVwTablename = "full_vw_" + intendedVal;
	      HiveUtils.renameView(hiveSchema, currentFullVwTableName,
	          intendedFullVwTablename, jobId,"CRAWL");
	      
	      // rename history table
	      String currentHistoryTableName = "history_" + currentVal;
	      String intendedHistoryTablename = "history_" + intendedVal;
	      HiveUtils.renameTable(hiveSchema, currentHistoryTableName,
	          intendedHistoryTablename, jobId,"CRAWL");

	      // rename the table itself
	      HiveUtils.renameTable(hiveSchema, currentVal, intendedVal, jobId,"CRAWL");
	    } catch (SQLException e) {
	      throw new IWException(e);
	    }
	  }

	  /**
	   * True only when the CDC folder exists and the format utility reports data in it.
	   */
	  @SuppressWarnings("unused")
	private static boolean isCDCPending(String tableId) {
	    String cdcLoc = IWConstants.IW_PREFIX + IWPathUtil.getSourceTableCDCPath(new ObjectId(tableId));
	    Path cdcPath = new Path(cdcLoc);
	    FileSystem fs = IngestionFileSystemUtil.getFileSystem(cdcLoc);
	    if (!HDFSUtils.exists(fs, cdcPath)) {
	      return false;
	    }
	    if (hasData(cdcPath.toString(), fs, FormatUtilsFactory.getFormatUtil(FormatUtils.getFormat(cdcPath.toString()).name()))) {
	      LOG.info("CDC folder has some data. Wont be reogranizing. Run a merge first");
	      return true;
	    }
	    return false;

	  }

	  /**
	   * Runs the job on the pool; an exception from run reaches the caller as an
	   * ExecutionException from Future.get.
	   */
	  private static Future<Boolean> submitJob(
	      ExecutorCompletionService<Boolean> executorCompletionService, final DataRestructure mr) {
	    return executorCompletionService.submit(new Callable<Boolean>() {

	      @Override
	      public Boolean call() throws Exception {
	        return mr.run();
	      }
	    });
	  }

	  /**
	   * Moves the directory at targetDir to srcDir, putting a job's output where its input was; IO
	   * errors are rethrown as IWException.
	   */
	  private static void swapPaths(String srcDir, String targetDir) {
	    LOG.info("Swapping paths " + srcDir + " " + targetDir);
	    try {
	      FileSystem fs = IngestionFileSystemUtil.getFileSystem(srcDir);
	      HDFSUtils.move(new Path(targetDir), new Path(srcDir), fs);
	    } catch (IOException e) {
	      throw new IWException(e);
	    }
	  }

	  /**
	   * Runs one restructuring job per folder with data, waits for all of them, and moves the
	   * outputs into place only if every job succeeded. It returns false when any job failed, and
	   * wraps any other error in IWException.
	   */
	  private static boolean reorg(ObjectId jobId, DBObject tableObjectFromJob,DBObject tableObject,DBObject sourceObj) {

	    boolean atLeastOneJobFailed = false;
	    ObjectId tableId = (ObjectId) tableObjectFromJob.get("_id");
	    DataRestructure mr = null;
	    TypeInfo outTypeInfo = null;
	    Map<Pair<String, String>, String> ioPairs = getIOPairs(tableId);
	    // newFixedThreadPool rejects a size of zero, so an empty pair map still gets one thread.
	    ExecutorService executor = Executors.newFixedThreadPool(ioPairs.size() > 1 ? ioPairs.size() : 1);
	    ExecutorCompletionService<Boolean> executorCompletionService = new ExecutorCompletionService<>(
	        executor);
	    try {
	    	// Futures are keyed by identity so each completion taken below can be mapped back to
	    	// its input path for error messages.
	    	Map<Future<Boolean>,String> futures = new IdentityHashMap<>();
	    	for (Map.Entry<Pair<String, String>,String> entry : ioPairs.entrySet()) {
	    		Pair<String, String> ioPair = entry.getKey();
	    		String folderType = entry.getValue();
	    		ProgressUtil.addToJobSummary(jobId.toString(),IWJob.JOB_TYPE.CRAWL.name(), "Creating Restructuring mr job for data at " + ioPair.getKey());
	    		mr = createDataReorgJob(tableObjectFromJob, sourceObj, jobId, ioPair, folderType);
	    		futures.put(submitJob(executorCompletionService, mr),ioPair.getLeft());
	    	}
	      int size = ioPairs.size();
	      String tableName = tableObjectFromJob.get("origTableName").toString();

	      // Takes exactly one completion per submitted job, e.g. three pairs give three takes, so
	      // every job is awaited even after a failure.
	      while (size-- > 0) {
	    	boolean status = false;
	    	String errorMsg = "";
	    	String path = null;
		    try {
		    	Future<Boolean> future = executorCompletionService.take();
		    	path = futures.get(future);
		    	status = future.get();
		     } catch (Throwable e) {
		      LOG.error("Restructuring for table " + tableName + " failed for path "+ path +" "+ e.getMessage() + "Stacktrace: " + Throwables.getStackTraceAsString(e));
		      errorMsg = e.getMessage();
		     }
		    if (status) {
		      LOG.info("Restructuring for table " + tableName + " completed successfully");
		      ProgressUtil.addToJobSummary(jobId.toString(),
		        IWJob.JOB_TYPE.CRAWL.name(), "Restructuring for table " + tableName + " completed successfully");
		    } else {
		      failTable("Restructuring for table " + tableName + " failed. " + errorMsg, jobId.toString());
		      atLeastOneJobFailed = true;
		    }
	      }
	      // Cleared only after every job has been awaited.
	      futures.clear();
	      
	      if (atLeastOneJobFailed) {
	        return false;
	      }
	      
	      String hiveTableName = IWUtil.getHiveTableNameForTable(tableObjectFromJob);
	      for (Map.Entry<Pair<String, String>, String> entry : ioPairs.entrySet()) {
	    	  Pair<String, String> pair = entry.getKey();
	    	  String folderType = entry.getValue();
	    	  swapPaths(pair.getLeft(), pair.getRight());
	    	  // Once the CDC data has been restructured and moved, the pending_cdcs metric is
	    	  // recorded for the table.
	    	  if("cdc".equals(folderType)){
	    		  IWUtil.recordMetrics(jobId.toString(), tableId.toString(), null, "pending_cdcs");
	    	  }
	      }
	      // Rebuilt with the output schema stored under this table's id by configureHiveSchema.
	      recreateHiveTables(tableObjectFromJob, sourceObj, jobId, true, true,
	          IWUtil.isHistoryViewRequired(tableObjectFromJob), hiveTableName);

	      return true;
	    } catch (Throwable ex) {
	      LOG.error(Throwables.getStackTraceAsString(ex));
	      throw new IWException(ex);
	    } finally {
	      LOG.info("Shutting down all threads.");
	      // shutdownNow runs on every exit path; all jobs have already completed by then, unless
	      // an earlier exception cut the wait short.
	      executor.shutdownNow();
	    }

	  }

	  /**
	   * Rebuilds the table's Hive objects over the merged folder. It returns silently when that
	   * folder does not exist. The schema comes from tableIdToSchemaMap and is null when no
	   * restructuring job configured one for this table in this process.
	   */
	  private static void recreateHiveTables(DBObject tableObjFromJob, DBObject sourceObj,
	      ObjectId jobId, boolean dropAndCreate, boolean currentViewRequired,
	      boolean historyViewRequired, String hiveTableName) {
	    try {
	      ObjectId tableId = (ObjectId) tableObjFromJob.get("_id");
	      boolean isEncodePartition = IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "ENCODE_PRIMARY_PARTITION", false);
	      Path mergedPath = new Path(IWConstants.IW_PREFIX + IWPathUtil.getSourceTableMergedPath(tableId));
	      FileSystem fs = IngestionFileSystemUtil.getFileSystem(mergedPath.toString());

	      if (!fs.exists(mergedPath)) {
	        return;
	      }
	      TypeInfo hiveTypeInfo = tableIdToSchemaMap.get(tableId.toString());
	      if (!CrawlHelper.createHiveObjects(tableObjFromJob, sourceObj,
	    	        IngestionFileSystemUtil.getConf(), dropAndCreate, fs, jobId.toString(),
	    	        isEncodePartition, hiveTableName, currentViewRequired, historyViewRequired, hiveTypeInfo, false)) {
	        throw new IWException("Couldn't create hive tables");
	      }
	    } catch (IOException e) {
	      throw new IWException(e);
	    }
	  }

	  /**
	   * Rebuilds the realtime view over the table and its CDC table. The schema is read from the
	   * merged Hive path in the table's format, and the method throws when the merged folder does
	   * not exist.
	   */
	  private static void recreateRealtimeView(DBObject tableObjFromJob,DBObject sourceObj, String jobId, boolean dropAndCreate) {
	    try {
	      ObjectId tableId = (ObjectId) tableObjFromJob.get("_id");
	      Path mergedPath = new Path(IWConstants.IW_PREFIX + IWPathUtil.getSourceTableMergedPath(tableId));
	      FileSystem fs = IngestionFileSystemUtil.getFileSystem(mergedPath.toString());

	      if (!fs.exists(mergedPath)) {
	    	throw new IWException("merged path does not exist, exiting ...");
	      }
		  String hiveTableName = IWUtil.getHiveTableNameForTable(tableObjFromJob);
		  FormatUtils formatUtils = FormatUtilsFactory.getFormatUtil(tableObjFromJob);
		  String hiveSchema = HiveUtils.getHiveSchemaName(sourceObj);
		  String hivePath = IWConstants.IW_PREFIX + IWPathUtil.getSourceTableMergedHivePath(tableId, formatUtils.getFormatName());
		  TypeInfo hiveTypeInfo = formatUtils.getHiveSchema(new Path(hivePath), fs, tableId);
		  if(	!CrawlHelper.createRealtimeView(hiveSchema, MergeOnReadUtils.getRealtimeViewName(hiveTableName), hiveTableName, MergeOnReadUtils.getCDCTableName(hiveTableName),
					  	formatUtils.getFormatName(), dropAndCreate, hiveTypeInfo, tableObjFromJob, sourceObj, jobId)){
			  throw new IWException("Couldn't create hive tables");
		  }
	    } catch (IOException e) {
	       throw new IWException(e);
	    }
	  }

	  /**
	   * Builds the job for one folder: input and output paths come from the pair, the source is
	   * not deleted, and subdirectories are ingested. Only the CDC folder is written in append
	   * mode.
	   */
	  private static DataRestructure createDataReorgJob(DBObject tableObjectFromJob,
	      DBObject sourceObj, ObjectId jobId, Pair<String, String> ioPair, String folderType) {
	    String origTableName = tableObjectFromJob.get("origTableName").toString();
	    boolean encodePrimaryPartition = IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(), "ENCODE_PRIMARY_PARTITION", false);
	    Pair<String, String> processorPair = getProcessorPair(tableObjectFromJob,sourceObj,folderType);
	    DataRestructure mr = new DataRestructure(ioPair.getLeft(), ioPair.getRight(), tableObjectFromJob,
	    		sourceObj, jobId.toString(), "data restructuring for " + origTableName + ":" + folderType, false,
	        processorPair.getLeft(), processorPair.getRight(), encodePrimaryPartition);
	    
	    mr.setIngestSubdirs(true);
	    if ("cdc".equals(folderType)) {
	      mr.setAppend(true);
	    }
	    return mr;
	  }

	  /**
	   * Returns the same path and record processor pair whatever the table, source or folder type.
	   */
	  private static Pair<String, String> getProcessorPair(DBObject tableObjectFromJob, DBObject sourceObj,String folderType) {
		String pathProcessor = "milerix.tools.mrcommons.FullLoadPathProcessor"; 
	    String recordProcessor = "milerix.tools.filecrawler.generic.mapreduce.RestructureCDCRecordProcessor";
	    return Pair.of(pathProcessor, recordProcessor);
	  }

	  /**
	   * Records a failure in the job summary and the log without throwing; reorg decides the
	   * outcome.
	   */
	  private static void failTable(String message, String jobId) {
	    ProgressUtil.addToJobSummary(jobId, IWJob.JOB_TYPE.CRAWL.name(), message);
	    LOG.warn(message);
	  }

	  /**
	   * Checks five table folders and maps each one that holds data to an output path under the
	   * table's temp path. Example: merged has data and cdc is empty, so one pair for merged is
	   * returned and the cdc folder is deleted. HashMap order is not defined. Every folder is
	   * accessed through the file system resolved for the merged path.
	   */
	  private static Map<Pair<String, String>, String> getIOPairs(ObjectId tableId) {
	    Map<Pair<String, String>, String> ioPairs = new HashMap<Pair<String, String>, String>();
	    
	    String mergedPath = IWConstants.IW_PREFIX + IWPathUtil.getSourceTableMergedPath(tableId);
	    FileSystem fs = IngestionFileSystemUtil.getFileSystem(mergedPath);
	    addTablePath(tableId, ioPairs, fs, mergedPath, "merged");

	    String historyPath = IWConstants.IW_PREFIX + IWPathUtil.getSourceTableHistoryPath(tableId);
	    addTablePath(tableId, ioPairs, fs, historyPath, "history");

	    String cdcPath = IWConstants.IW_PREFIX + IWPathUtil.getSourceTableCDCPath(tableId);
	    addTablePath(tableId, ioPairs, fs, cdcPath, "cdc");
	    
	    String mergePreSwitch = IWConstants.IW_PREFIX + IWPathUtil.getSourceTableMergePreSwitchPath(tableId);
	    addTablePath(tableId, ioPairs, fs, mergePreSwitch, "merged_pre_switch");

	    String historyPreSwitch = IWConstants.IW_PREFIX + IWPathUtil.getSourceTableHistoryPreSwitchPath(tableId);
	    addTablePath(tableId, ioPairs, fs, historyPreSwitch, "history_pre_switch");

	    LOG.info("io pairs=>" + ioPairs);
	    return ioPairs;
	  }

	  /**
	   * A path counts as having data only when it exists and the format utility finds data in it;
	   * IO and argument errors become IWException.
	   */
	  private static boolean hasData(String inputPath, FileSystem fs, FormatUtils formatUtils) {
	    try {
	      if ((fs.exists(new Path(inputPath)) && formatUtils.hasData(new Path(inputPath), fs))) {
	            return true;
	          } 
	    } catch (IllegalArgumentException | IOException e) {
	      throw new IWException(e);
	    }
	    return false;
	  }

	  private static void delete(String inputPath, FileSystem fs, boolean recursive) {
	    try {
	      // Deletes the path and everything under it.
	      fs.delete(new Path(
	          inputPath),true);
	    } catch (IllegalArgumentException | IOException e) {
	      throw new IWException(e);
	    }
	  }
	  
	 

	  /**
	   * Adds an input/output pair when the folder has data; the output path is the temp path
	   * string with the folder name appended. An empty folder is deleted, except the merged
	   * folder, which is always kept.
	   */
	  private static void addTablePath(ObjectId tableId,
	      Map<Pair<String, String>, String> ioPairs, FileSystem fs, String inputPath, String name) {
		  
	    if (hasData(inputPath, fs, FormatUtilsFactory.getFormatUtil(FormatUtils.getFormat(inputPath).name()))) {
	      String outputPath = IWConstants.IW_PREFIX + IWPathUtil.getSourceTableTempPath(tableId) + name;
	      Pair<String, String> ioPair = Pair.of(inputPath, outputPath);
	      ioPairs.put(ioPair , name);
	    } else if(! "merged".equals(name)){
	      delete(inputPath, fs, true);
	    }
	  }

}
