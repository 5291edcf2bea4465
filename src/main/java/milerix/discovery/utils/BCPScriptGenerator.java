/*
 * Exports a query's result through the bcp command-line utility into a local data file, then
 * copies that file to a target directory on a Hadoop FileSystem and deletes the local copy. The
 * constructor derives file names and paths from the job id, suffix and table name, reads the field
 * separator from the job configuration, and creates the temp data and log directories if they are
 * missing. runCommand parses the host and database from the JDBC URL, picks a charset,
 * shell-quotes each argument and runs the command through execCommand. setTargetDir must be called
 * before runCommand, because the copy step uses targetDir.
 */
package milerix.discovery.utils;

import com.mongodb.DBObject;

import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IngestionFileSystemUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BCPScriptGenerator {
	
	public DBObject tableObject;
	public String query;
	public String tableName = null;
	public boolean isCDC = false;
	public String jobId;
	public String dbHost;
	public String dbName;
	public String username;
	public String password;
	public String dbUrl;
	public ObjectId tableId;
	public String targetDir;
	public String dataFileName;
	public String errorFileName;
	public String dataFilePath;
	public String errorFilePath;
	public String bcpTempDataDirPath;
	public String fieldSeparator;
	public String jobName;

	
	private String logPath;
	private DBObject confObject;
    private boolean isSchemaChanged = false;
	private HashMap<String, DBObject> newColumns = null;

	private static final Logger LOGGER = LoggerFactory.getLogger(BCPScriptGenerator.class.getName());
	
	public BCPScriptGenerator(String jobId, String dbUrl, String username, String password, DBObject tableObject, String query, boolean isCDC, String scriptSuffix,
                              boolean isSchemaChanged, HashMap<String, DBObject> newColumns) {
		this.tableObject = tableObject;
		this.query = query;
		this.isCDC = isCDC;
		this.jobId = jobId;
		this.username = username;
		this.password = password;
		this.dbUrl = dbUrl;
		// tableObject must hold "_id" as an ObjectId and "table" as a String;
		// "ingestion_configuration" is read later by runCommand.
		this.tableId = (ObjectId) tableObject.get("_id");
		this.tableName = (String) tableObject.get("table");
		this.logPath = IWPathUtil.getBCPJobLogPath();
		this.confObject = (DBObject) tableObject.get("ingestion_configuration");
		this.bcpTempDataDirPath= IWPathUtil.getBCPTempDataPath();
		// Example: with jobId "j1", suffix "s" and table "T", the names are "j1_s_T.dat" and
		// "j1_s_T.err". The paths are plain concatenation with the temp directory, with no
		// separator inserted.
		this.dataFileName = jobId +"_"+ scriptSuffix +"_"+this.tableName + ".dat";
		this.errorFileName = jobId +"_"+ scriptSuffix +"_"+this.tableName + ".err";
		this.dataFilePath = bcpTempDataDirPath+dataFileName;
		this.errorFilePath = bcpTempDataDirPath+errorFileName;
		// There is no underscore between the suffix and the table name, so the example above gives
		// "j1_sT".
		this.jobName = jobId +"_"+ scriptSuffix + tableName;
        this.isSchemaChanged = isSchemaChanged;
		this.newColumns = newColumns;

		// The separator is looked up per table id under "bcp_crawl_separator" and defaults to "|".
		this.fieldSeparator = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(), this.tableId.toString(), "bcp_crawl_separator", "|");
		checkDirectoryPath(bcpTempDataDirPath);
		checkDirectoryPath(this.logPath);
	}
	
	public void setTargetDir(String targetDir) {
		this.targetDir = targetDir;
	}


	/**
	 * mkdirs also creates parent directories. If it fails, a RuntimeException is thrown, which
	 * makes the constructor fail.
	 */
	private void checkDirectoryPath(String dirPath) {
		File directory = new File(dirPath);
		if (!directory.exists()) {
			boolean success = directory.mkdirs();
			if (!success) {
				LOGGER.error("error while crating BCP directory at " + dirPath);
				throw new RuntimeException("Error while creating directory");
			}
			LOGGER.info("BCP directory created at "+ dirPath);
		}
	}

	public int runCommand(){
		int status = 0;
		dbUrl=dbUrl.replace(";","/");
		if(dbUrl.contains("databaseName=")){
			dbName = dbUrl.split("databaseName=")[1].split("/")[0];
		}
		else {
			dbName = dbUrl.split("database=")[1].split("/")[0];
		}
		String cleanURI=dbUrl.substring(5);
		URI uri = URI.create(cleanURI);
		dbHost = uri.getHost();

		String charset = null;
		// The charset falls back to IWConstants.BCP_DEFAULT_CHARSET when the key is absent or its
		// value is empty.
		if (confObject.containsField("bcp_characterset")) {
			charset = (String) confObject.get("bcp_characterset");
		}
		if (StringUtils.isEmpty(charset)) {
			charset = IWConstants.BCP_DEFAULT_CHARSET;
		}
		StringBuilder command = new StringBuilder();
		command.append("bcp ");
		// The query is formatted for bcp, then backslash escapes that bash would remove inside
		// double quotes are undone. Finally it is single-quoted so bash passes it through
		// literally.
		command.append(shellQuote(unescapeDoubleQuoted(QueryUtils.formatQueryForBCP(query))));
		command.append(" queryout ");
		command.append(shellQuote(dataFilePath));
		command.append(" -t " + shellQuote(unescapeDoubleQuoted(fieldSeparator)) + " ");
		// The dash and the charset value are quoted together as one option word.
		command.append(" " + shellQuote("-" + charset));
		command.append(" -S " + shellQuote(dbHost));
		command.append(" -U " + shellQuote(username));
		command.append(" -P " + shellQuote(password));
		command.append(" -d " + shellQuote(dbName));
		command.append(" -e "+ shellQuote(errorFilePath));

		LOGGER.info("BCP command to import data to data file: " + BCPScriptGenerator.maskPassword(command.toString()));
		status = execCommand(command.toString());
		// A non-zero status returns before the copy, so the data file stays on local disk.
		if (status != 0) {
			return status;
		}
		copyToTargetDir(dataFileName, dataFilePath, targetDir);
		return status;
	}
	
	public static String maskPassword(String command) {
		// The non-space run after "-P " is replaced. For example, "-P 'pw' -d" becomes "-P *******
		// -d".
		return command.replaceAll("(-P\\s)(\\S+)", "$1*******");
	}

	private static String shellQuote(String value) {
		// Each embedded quote closes the string, adds an escaped quote and reopens it, so "it's"
		// becomes 'it'\''s'. A null value becomes 'null'.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	private static String unescapeDoubleQuoted(String value) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// This follows bash double-quote rules: a backslash is dropped only before $,
			// backquote, double quote, backslash or newline. For example, a\$b becomes a$b, while
			// a\x is kept as a\x. A trailing backslash is kept.
			if (c == '\\' && i + 1 < value.length() && "$`\"\\\n".indexOf(value.charAt(i + 1)) >= 0) {
				c = value.charAt(++i);
				// A backslash followed by a newline is a line continuation, so both characters are
				// dropped.
				if (c == '\n') {
					continue;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}


	
	
	/**
	 * This reads the stream to its end, appending the platform line separator after each line, and
	 * closes the reader, which also closes the stream.
	 */
	public String logBuildOutput(InputStream inputStream) throws IOException {
	    StringBuilder sb = new StringBuilder();
	    BufferedReader br = null;
	    try {
	        br = new BufferedReader(new InputStreamReader(inputStream));
	        String line;
	        while ((line = br.readLine()) != null) {
	            sb.append(line + System.getProperty("line.separator"));
	        }
	    } finally {
	        br.close();
	    }
	    return sb.toString();
	}
	
	public int execCommand(String command) {
		String sourceCommand = "source ~/.bashrc; ";
		// The command runs under bash -c after sourcing ~/.bashrc, so settings made there, such as
		// PATH, are in effect when bcp is looked up.
		ProcessBuilder processBuilder = new ProcessBuilder("bash", "-c", sourceCommand + command.toString());
		// Because stderr is merged into stdout, the later getErrorStream read always returns empty
		// output.
		processBuilder.redirectErrorStream(true);
		Process proc = null;
		int exitVal = 1;
		try {
			proc = processBuilder.start();
			// Standard output is drained before waitFor, so a full output pipe cannot stall the
			// process.
			LOGGER.info("Output:\n" + logBuildOutput(proc.getInputStream()));
			exitVal = proc.waitFor();
			LOGGER.info("command executed, any errors? " + (exitVal == 0 ? "No" : "Yes"));
			LOGGER.info("Error Output:\n" + logBuildOutput(proc.getErrorStream()));
		} catch (Exception e) {
			LOGGER.info("ERROR LOG "+ e.getMessage());
			// Any failure here, including an interrupt, becomes this RuntimeException; the
			// original message is only logged.
			throw new RuntimeException("Error while running BCP script");
		}
		LOGGER.info("BCP Script exit val  "+ exitVal );
		// exit value 4 is treated as success
		if (exitVal == 4) {
			exitVal = 0;
		}
		return exitVal;
	}
	
	public void copyToTargetDir(String fileName, String srcFilePath, String targetDir) {
		try {
			FileSystem fs = IngestionFileSystemUtil.getFileSystem(targetDir);
			LOGGER.info("Copying file "+ srcFilePath+" from local to hdfs dir "+targetDir);
			// The file is copied to targetDir + "/" + fileName on the FileSystem resolved for
			// targetDir. A failed local delete is only logged and does not fail the copy.
			fs.copyFromLocalFile(new Path(srcFilePath), new Path(targetDir+"/"+fileName));
			File dataFile = new File(srcFilePath);
			if(dataFile.delete())
				LOGGER.info(dataFile.getName() + " is deleted from local");
			else
				LOGGER.error("Delete operation is failed for " + dataFile.getName());
		} catch (IOException e) {
			LOGGER.error("ERROR LOG "+ e.getMessage());
			throw new RuntimeException("Error while copying data file to target hdfs location");
		}	
	}

	
}
