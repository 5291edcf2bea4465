/*
 * Shared export helpers. They convert destination column lists to and from MongoDB lists, choose
 * the timestamp column by entity type, and read per-table multiplication factors from ingestion
 * config. They also run a shell command through a temporary script and dump a table's merged Hive
 * data to delimited files with a MapReduce job configured by HiveDumpHelper. The methods share no
 * state beyond the logger.
 */
package milerix.discovery.export.utils;

import com.google.common.base.Throwables;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.export.DestinationColumn;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.hive.dump.HiveDumpHelper;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public class ExportUtils {
	private static final Logger LOGGER = Logger.getLogger(ExportUtils.class.getName());

	/**
	 * A null list maps to null rather than to an empty list, and each column is converted by its
	 * own toDestinationColDBObject.
	 */
	public static BasicDBList convertToDBList(List<DestinationColumn> list) {
		if(list == null)
			return null;
		BasicDBList resList = new BasicDBList();
		for(DestinationColumn col : list) {
			resList.add(col.toDestinationColDBObject());
		}
		return resList;
	}

	/**
	 * Inverse of convertToDBList: every element must be a BasicDBObject, and a null list throws
	 * NullPointerException.
	 */
	public static ArrayList<DestinationColumn> convertToDestinationColumnList(
			BasicDBList destColDBList) {
		ArrayList<DestinationColumn> destinationColumnList = new ArrayList<>();
		for (int i = 0; i < destColDBList.size(); i++)
			destinationColumnList.add(new DestinationColumn((BasicDBObject) destColDBList.get(i)));
		return destinationColumnList;
	}

	/**
	 * The match is exact and case-sensitive, so "Pipeline" gets ZIW_SOURCE_START_TIMESTAMP.
	 */
	public static String getTimestampColumn(String parentEntityType){
		if(parentEntityType.equals("pipeline"))
			return "ZIW_UPDATED_TIMESTAMP";
		return "ZIW_SOURCE_START_TIMESTAMP";
	}

	/**
	 * Reads the export_multiplication_factor setting for the table and parses each entry, so
	 * ["1.5", "2"] gives [1.5, 2.0]; a non-numeric entry throws NumberFormatException.
	 */
	public static List<Float> getMultiplicationFactorList(String database, String tableId){
		String[] multiplicationFactorArray = null;
		multiplicationFactorArray = IngestionConfig.getStringArrayFromTable(IngestionGlobalParams.getJobObject(), tableId,
				"export_multiplication_factor", IWConstants.EXPORT_MULTIPLICATION_FACTOR);
		List<Float> multiplicationFactorList = new ArrayList<>();
		for(int i = 0; i < multiplicationFactorArray.length; i++)
			multiplicationFactorList.add(Float.valueOf(multiplicationFactorArray[i]));
		return multiplicationFactorList;
	}
	
	
	/**
	 * Writes command to a uniquely named script in the temp home, makes it readable, writable and
	 * executable by its owner only, runs it and returns its exit code. The child's stdout and
	 * stderr are appended to the file named by the LOG_FILE_PATH system property. Any failure is
	 * logged with the command text and rethrown as a RuntimeException, and the script is deleted
	 * whether or not it ran.
	 */
	public static int execCommand(String command, boolean addEnv) {
		BufferedWriter bufferedWriter = null;
		File file = null;
		try {
			Path tempScript = Paths.get(IWPathUtil.getIWTempHome(), "phoenix_load_" + UUID.randomUUID().toString() + ".sh");
			LOGGER.info("Temp script path: " + tempScript.toString());
			file = new File(tempScript.toString());
			bufferedWriter = new BufferedWriter(new FileWriter(file));
			bufferedWriter.write(command);
			// The writer is closed before the script runs so that the whole command is on disk;
			// the second close in finally then has no effect.
			bufferedWriter.close();
			file.setExecutable(true, true);
			file.setReadable(true, true);
			file.setWritable(true, true);
			LOGGER.info("Log Path : " + System.getProperty("LOG_FILE_PATH"));
			
			ProcessBuilder processBuilder = new ProcessBuilder(tempScript.toString());
			processBuilder.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(System.getProperty("LOG_FILE_PATH"))));
			processBuilder.redirectError(ProcessBuilder.Redirect.appendTo(new File(System.getProperty("LOG_FILE_PATH"))));
			// With addEnv set, all of this JVM's environment variables are put into the child's
			// environment.
			if(addEnv)
				processBuilder.environment().putAll(System.getenv());
			Process proc = processBuilder.start();
			logBuildOutput(proc.getInputStream());
			// Blocks until the script ends, so exitValue below does not throw.
			proc.waitFor();
			int processExitCode = proc.exitValue();
			LOGGER.info("command executed with status " + processExitCode + " , any errors? " + (processExitCode == 0 ? "No" : "Yes"));
			return processExitCode;
		} catch (Exception e) {
			LOGGER.error("Error while executing command: "+ command);
			LOGGER.error(Throwables.getStackTraceAsString(e));
			throw new RuntimeException("Error while executing command");
		}
		finally {
			if(bufferedWriter != null) {
				try {
					bufferedWriter.close();
				} catch (IOException e) {
					LOGGER.error("Failed to close the file writer");
					e.printStackTrace();
				}
			}
			if(file != null) {
				file.delete();
			}
		}
	}
	
	public static void logBuildOutput(InputStream inputStream) throws IOException {
		try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
			String line;
			while ((line = br.readLine()) != null) {
				LOGGER.info(line);
			}
		}
	}

	/**
	 * Unescapes the separators, finds the table's merged data path from its _id and detects its
	 * storage format. It then configures a map job that writes the chosen columns to outputPath,
	 * passing filterColumnName and filterColumnValue to the helper. Returns the result of
	 * submitAndMonitor; any exception is wrapped in IWException.
	 */
	public static boolean dumpHiveToCSV(DBObject sourceObj, DBObject tableObject, String outputPath, List<String> columnList, String fieldSeparator, 
			String rowSeparator, String filterColumnName, Timestamp filterColumnValue, String jobId) throws IOException {
		boolean status = false;
		try {
			// Separators may arrive as Java escapes, so the two characters backslash and t become
			// a real tab.
			rowSeparator = StringEscapeUtils.unescapeJava(rowSeparator);
			LOGGER.info("rowSeparator: "+ rowSeparator);
			fieldSeparator = StringEscapeUtils.unescapeJava(fieldSeparator);
			LOGGER.info("fieldSeparator: "+ fieldSeparator);
			HiveDumpHelper helper = new HiveDumpHelper();
			ObjectId tableId = (ObjectId) tableObject.get("_id");
			String hiveBasePath = IWPathUtil.getSourceTableMergedPath(tableId);
			FormatUtils formatUtils = FormatUtilsFactory.getFormatUtil(FormatUtils.getFormat(hiveBasePath).name());
			String hivePath = IWPathUtil.getSourceTableMergedHivePath(tableId, formatUtils.getFormatName());
			String tableName = IWUtil.getHiveTableNameForTable(tableId.toString());
			IWJob job = helper.configureMapJob(hivePath, outputPath, columnList, fieldSeparator, rowSeparator, formatUtils, tableId.toHexString(), tableName, filterColumnName, filterColumnValue, jobId);
            job.configureMemory("sql_server_export_hive_dump_mr_map_mem_mb", "iw_jobs_default_mr_red_mem_mb");
			status = job.submitAndMonitor();
		}catch (Exception e) {
			LOGGER.error("caught error while dumping hive to CSV", e);
			throw new IWException(e);
		}

		return status;
	}
}
