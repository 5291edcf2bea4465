/*
 * Generates a Teradata Parallel Transporter (TPT) export script for one table, writes it to a file
 * and runs it with tbuild in a bash shell. generate() builds the script from three pieces: a
 * column schema (getSchema, or getSynchronizedSchema through getColumnsSchema), source operator
 * attributes (getSourceAttributes) and destination writer attributes (getDestinationAttributes).
 * genScript() saves that text to filePath, and executeCommand() later runs tbuild against the same
 * filePath and jobName. Most settings come from per-table job config keyed by the table's
 * ObjectId. setTargetDir and setUseHDFSAsDestination must be called before generate(), because the
 * destination attributes read them when the script is built.
 */
package milerix.discovery.utils;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConf;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TPTScriptGenerator {
	/**
	 * Wallet key name that is written as $tdwallet(key) in place of a literal password when
	 * isTDWalletEnabled is true.
	 */
	private final String tdWalletKeyUsedForPassword;
	private boolean isTDWalletEnabled;
	public DBObject tableObject;
	public String query;
	public String tableName = null;
	public boolean isCDC = false;
	public String jobId;
	public String username;
	public String password;
	public String dbUrl;
	public ObjectId tableId;
	public String scriptPath;
	public String fileName;
	public String filePath;
	public String targetDir;
	public String scriptSuffix;
	public String jobName;
	private String checkPointPath;
	private String logPath;
	private DBObject confObject;
	/**
	 * Fixed factor of 3 applied to character column sizes instead of the charset factor, for
	 * charsetCode 2 columns and for masked columns under UTF8 or UTF16.
	 */
	private int UNICODE_MULTIPLICATION_FACTOR = 3;
	/**
	 * Starts as EXPORT in the constructor and is switched to SELECTOR by generate();
	 * getSourceAttributes reads it, so generate must set it before building the attributes. Once
	 * switched, it stays SELECTOR on later generate calls on the same instance.
	 */
	String selectOperatorType;
	private boolean isSchemaChanged = false;
	/**
	 * Columns that are not in the catalog column list; getSynchronizedSchema appends them after
	 * the catalog columns. It must be non-null whenever isSchemaChanged is true and isCDC is
	 * false.
	 */
	private HashMap<String, DBObject> newColumns = null;
	/**
	 * Defaults to the table config use_tpt_destination_as_hdfs (true); decides whether the writer
	 * gets a HadoopHost and whether the TDCH branch can apply.
	 */
	private boolean useHDFSAsDestination;

	public String getScriptPath() {
		return this.scriptPath;
	}

	public void setScriptPath(String scriptPath) {
		this.scriptPath = scriptPath;
	}

	public String getFileName() {
		return this.fileName;
	}

	public String getFilePath() {
		return this.filePath;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getTargetDir() {
		return this.targetDir;
	}

	public void setTargetDir(String targetDir) {
		this.targetDir = targetDir;
	}

	public String getScriptSuffix() {
		return this.scriptSuffix;
	}

	public void setScriptSuffix(String scriptSuffix) {
		this.scriptSuffix = scriptSuffix;
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(TPTScriptGenerator.class.getName());

	/**
	 * tableObject must carry an ObjectId under "_id" and the table name under "table"; the path,
	 * script-name and config lookups all depend on these two values.
	 */
	public TPTScriptGenerator(String jobId, String username, String password, String dbUrl, DBObject tableObject,
			String query, boolean isCDC, String scriptSuffix, boolean isSchemaChanged,
			HashMap<String, DBObject> newColumns, DBObject tableConfig, boolean isTDWalletEnabled,
			String tdWalletKeyUsedForPassword) {
		this.tableObject = tableObject;
		this.query = query;
		this.isCDC = isCDC;
		this.jobId = jobId;
		this.username = username;
		this.password = password;
		this.dbUrl = dbUrl;
		this.tableId = (ObjectId) tableObject.get("_id");
		this.tableName = ((String) tableObject.get("table"));
		this.confObject = tableConfig;
		this.scriptPath = IWPathUtil.getTPTScriptPath();
		this.checkPointPath = IWPathUtil.getTPTCheckPointPath();
		this.logPath = IWPathUtil.getTPTJobLogPath();

		// Example: jobId "J1", scriptSuffix "full_", table "ORDERS" gives fileName
		// "J1_full_ORDERS.txt" and jobName "J1_full_ORDERS", which is the name passed to tbuild
		// -j.
		this.fileName = (jobId + "_" + scriptSuffix + this.tableName + ".txt");
		this.jobName = (jobId + "_" + scriptSuffix + this.tableName);
		// No separator is inserted, so the script directory path has to end with one for the file
		// to land inside it.
		this.filePath = (this.scriptPath + this.fileName);
		this.isSchemaChanged = isSchemaChanged;
		this.newColumns = newColumns;
		this.isTDWalletEnabled = isTDWalletEnabled;
		this.tdWalletKeyUsedForPassword = tdWalletKeyUsedForPassword;
		this.selectOperatorType = "EXPORT";
		this.useHDFSAsDestination = IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(),
				this.tableId.toString(), "use_tpt_destination_as_hdfs", true);

	}

	public String getCheckPointPath() {
		return this.checkPointPath;
	}

	public String getLogPath() {
		return this.logPath;
	}

	/**
	 * Overwrites any existing file at filePath with the freshly generated script; IO failures
	 * surface as IWException from saveScript.
	 */
	public void genScript() {
		String script = generate();
		saveScript(script);

	}

	/**
	 * Only affects scripts generated after the call, since the value is read inside
	 * getDestinationAttributes.
	 */
	public void setUseHDFSAsDestination(boolean useHDFS) {
		this.useHDFSAsDestination = useHDFS;
	}

	/**
	 * Returns the full script text: optional charset line, DEFINE JOB, schema, selector operator,
	 * file writer operator and the APPLY ... SELECT step. The order of the setup steps matters,
	 * because the operator type chosen below is read inside getSourceAttributes.
	 */
	public String generate() {

		// This local name shadows the field; the script's DEFINE JOB uses EXPORT_TABLE_<table>,
		// while the field jobName is what executeCommand passes to tbuild.
		String jobName = "EXPORT_TABLE_" + this.tableName;
		String schemaName = this.tableName + "_schema";
		String selectorOperator = this.tableName + "_SQL_SELECTOR";
		String fileWriterOperator = this.tableName + "_FILE_WRITER";

		StringBuilder script = new StringBuilder();

		// A table-level tpt_characterset wins; an absent or empty value falls back to
		// IWConstants.TPT_DEFAULT_CHARSET, so charset is never empty past this point.
		String charset = null;
		if (this.confObject.containsField("tpt_characterset"))
			charset = (String) this.confObject.get("tpt_characterset");

		if (StringUtils.isEmpty(charset))
			charset = IWConstants.TPT_DEFAULT_CHARSET;

		Integer multiplicationFactor = getMultiplicationFactor(charset);

		String schema = null;
		// For schema-changed non-CDC loads, the schema is limited to the alias names in the query,
		// so the defined columns match the SELECT list.
		if ((this.isSchemaChanged) && (!this.isCDC)) {
			List<String> originalColNames = getOriginalColNamesFromQuery(this.query);
			schema = getSynchronizedSchema(charset, multiplicationFactor, originalColNames);
		} else {
			schema = getSchema(charset, multiplicationFactor);
		}
		// EXPORT is kept only when the table supports it and use_tpt_selector_operator is not set;
		// otherwise SELECTOR is used, and that removes the EXPORT-only attributes and the reader
		// instance count.
		if ((IWUtil.isExportOperatorSupported(this.tableObject)) && (!(IngestionConfig
				.getBooleanFromTable(IngestionGlobalParams.getJobObject(), this.tableId.toString(), "use_tpt_selector_operator", false)))) {
			LOGGER.info("Using TPT EXPORT operator");
		} else {
			this.selectOperatorType = "SELECTOR";
			LOGGER.info("Using TPT SELECTOR operator ");
		}
		String sourceAttributes = getSourceAttributes();
		String destAttributes = getDestinationAttributes();

		script.setLength(0);

		// ASCII gets no USING CHARACTER SET line; any other charset is declared before DEFINE JOB.
		if ((!StringUtils.isEmpty(charset)) && (!(charset.equalsIgnoreCase("ASCII"))))
			script.append("USING CHARACTER SET ").append(charset).append('\n');
		script.append("DEFINE JOB ").append(jobName).append('\n');
		script.append("DESCRIPTION 'Exporting table from teradata to HDFS'").append('\n');
		script.append('(').append('\n');

		// With use_tpt_generated_Schema, TPT derives the schema from the selector operator, and
		// the schema text built above is not emitted.
		if (IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(),
				this.tableId.toString(), "use_tpt_generated_Schema", false)) {
			script.append("DEFINE SCHEMA ").append(schemaName).append(" FROM SELECT OF OPERATOR ")
					.append(selectorOperator).append(";").append('\n');
			this.isSchemaChanged = false;
		} else {
			script.append("DEFINE SCHEMA ").append(schemaName).append('\n');
			script.append('(').append('\n');
			script.append(schema);
			script.append(");").append('\n');
		}

		script.append("DEFINE OPERATOR ").append(selectorOperator).append('\n');
		script.append("TYPE ").append(this.selectOperatorType).append('\n');
		script.append("SCHEMA ").append(schemaName).append('\n');
		script.append("ATTRIBUTES").append('\n');
		script.append('(').append('\n');
		script.append(sourceAttributes);
		script.append(");").append('\n');
		script.append("DEFINE OPERATOR ").append(fileWriterOperator).append('\n');
		script.append("TYPE DATACONNECTOR CONSUMER ").append('\n');
		script.append("SCHEMA *").append('\n');
		script.append("ATTRIBUTES").append('\n');
		script.append('(').append('\n');
		script.append(destAttributes);
		script.append(");").append('\n');

		String selectOperatorWithInstances = selectorOperator;
		String DataConnecotorOperatorWithInstances = fileWriterOperator;

		// Job-level source defaults are 1 reader and 5 writers; table config values replace them
		// and must be stored as Integer, or the casts below fail.
		int readerInstance = IngestionConfig.getIntFromSource(IngestionGlobalParams.getJobObject(),
				"tpt_export_reader_instances", 1);
		int writerInstances = IngestionConfig.getIntFromSource(IngestionGlobalParams.getJobObject(),
				"tpt_export_writer_instances", 5);

		if (this.confObject.containsField("tpt_export_reader_instances"))
			readerInstance = (Integer) this.confObject.get("tpt_export_reader_instances");
		if (this.confObject.containsField("tpt_export_writer_instances")) {
			writerInstances = (Integer) this.confObject.get("tpt_export_writer_instances");
		}
		// Example with the default counts and EXPORT on table T: "APPLY TO OPERATOR (T_FILE_WRITER
		// [5])" and "SELECT * FROM OPERATOR (T_SQL_SELECTOR [1]);". SELECTOR gets no bracketed
		// count.
		if (this.selectOperatorType.equalsIgnoreCase("EXPORT")) {
			selectOperatorWithInstances = selectorOperator + " [" + readerInstance + "]";
		}

		// With the TDCH interface the writer is applied without an instance count.
		if (!(IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(),
				this.tableId.toString(), "use_tpt_tdch_interface", false))) {
			DataConnecotorOperatorWithInstances = fileWriterOperator + " [" + writerInstances + "]";
		}

		script.append("APPLY TO OPERATOR (").append(DataConnecotorOperatorWithInstances).append(")").append('\n');
		script.append("SELECT * FROM OPERATOR (").append(selectOperatorWithInstances).append(");").append('\n');

		script.append(");").append('\n');

		return script.toString();
	}

	/**
	 * Builds schema lines only for names found in originalColNames: catalog columns first, in list
	 * order, then newColumns in HashMap iteration order. Audit columns are placed ahead of the
	 * rest. If nothing matches, the builder is empty and deleteCharAt(-2) throws
	 * StringIndexOutOfBoundsException.
	 */
	private String getSynchronizedSchema(String charset, Integer multiplicationFactor, List<String> originalColNames) {
		BasicDBList cols = (BasicDBList) this.tableObject.get("columns");

		StringBuilder schema = new StringBuilder();
		StringBuilder AuditColumnsSchema = new StringBuilder();

		StringBuilder columnsSchema = new StringBuilder();

		Iterator iter = cols.iterator();

		while (iter.hasNext()) {
			DBObject colObj = (DBObject) iter.next();
			String colName = (String) colObj.get("name");
			if (originalColNames.contains(colName))
				getColumnsSchema(charset, multiplicationFactor, AuditColumnsSchema, columnsSchema, colObj, colName);

		}
		for (String colName : this.newColumns.keySet()) {
			DBObject newColumnFromSource = this.newColumns.get(colName);
			if (originalColNames.contains(colName)) {
				getColumnsSchema(charset, multiplicationFactor, AuditColumnsSchema, columnsSchema, newColumnFromSource,
						colName);
			}
		}
		// Each column line ends with ",\n", so length()-2 is the final comma; removing it leaves
		// the last column without a separator before ");".
		schema.append(AuditColumnsSchema).append(columnsSchema);
		return schema.deleteCharAt(schema.length() - 2).toString();
	}

	/**
	 * Formats one column line into AuditColumnsSchema or columnsSchema, depending on
	 * isAuditColumn. The column object must hold Integer scale, size and precision, or the
	 * unboxing casts fail.
	 */
	private void getColumnsSchema(String charset, Integer multiplicationFactor, StringBuilder AuditColumnsSchema,
			StringBuilder columnsSchema, DBObject colObj, String colName) {
		String type = (String) colObj.get("type");
		Integer charsetCode = null;
		if (colObj.containsField("charsetCode"))
			charsetCode = (Integer) colObj.get("charsetCode");
		int scale = ((Integer) colObj.get("scale")).intValue();
		int size = ((Integer) colObj.get("size")).intValue();
		int precision = ((Integer) colObj.get("precision")).intValue();
		boolean isNewSizeNeeded = true;
		Boolean isAuditColumn = Boolean.valueOf(false);
		if (colObj.containsField("isAuditColumn")) {
			isAuditColumn = (Boolean) colObj.get("isAuditColumn");
		}
		// LONGVARGRAPHIC and LONGVARCHAR become VARGRAPHIC and VARCHAR and keep their raw size;
		// BLOB also keeps its raw size.
		if (type.equalsIgnoreCase("LONGVARGRAPHIC")) {
			type = "VARGRAPHIC";
			isNewSizeNeeded = false;
		}

		if (type.equalsIgnoreCase("LONGVARCHAR")) {
			type = "VARCHAR";
			isNewSizeNeeded = false;
		}
		if (type.equalsIgnoreCase("BLOB")) {
			isNewSizeNeeded = false;
		}
		if (type.equalsIgnoreCase("date")) {
			type = "ANSIDATE";
		}
		// Booleans are exported as text with a base size of 10, which the charset factor below
		// still multiplies, e.g. UTF8 with factor 2 gives VARCHAR(20).
		if (type.equalsIgnoreCase("boolean")) {
			type = "VARCHAR";
			size = 10;
		}
		StringBuilder column = new StringBuilder();
		column.append("\"").append(colName).append("\" ").append(type);

		if ((type.equalsIgnoreCase("varchar")) || (type.equalsIgnoreCase("clob"))
				|| (type.equalsIgnoreCase("blob")) || (type.equalsIgnoreCase("VARGRAPHIC"))
				|| (type.equalsIgnoreCase("char"))) {
			if (isNewSizeNeeded) {
				// Sizing rule: charsetCode null, 0 or 1 uses size times the charset factor; code 2
				// under UTF8 or UTF16 uses size times 3; any other code keeps size. Example: size
				// 50 under UTF8 (factor 2) gives 100 for code 1 and 150 for code 2.
				if ((charsetCode != null) && (charsetCode.intValue() != 1)
						&& (charsetCode.intValue() != 0)) {
					if ((charsetCode.intValue() != 2) || (StringUtils.isEmpty(charset))
							|| ((!(charset.equalsIgnoreCase("UTF8"))) && (!(charset.equalsIgnoreCase("UTF16")))))
						column.append("(").append(size).append(")");
					else {
						int newSize = size * this.UNICODE_MULTIPLICATION_FACTOR;
						column.append("(").append(newSize).append(")");
					}
				} else {
					int newSize = size * multiplicationFactor.intValue();
					column.append("(").append(newSize).append(")");
				}
			} else
				column.append("(").append(size).append(")");
		} else if (type.equalsIgnoreCase("decimal")) {
			// Decimals print precision then scale, e.g. precision 18 and scale 2 give
			// DECIMAL(18,2).
			column.append("(").append(precision).append(",").append(scale).append(")");
		} else {
			// Timestamps carry their scale as fractional precision unless they are audit columns;
			// FLOAT and types not listed get no size at all.
			if (type.equalsIgnoreCase("timestamp")) {
				if (!isAuditColumn.booleanValue()) {
					column.append("(").append(scale).append(")");
				}
			} else if (type.equalsIgnoreCase("float")) {
			} else if (type.equalsIgnoreCase("time")) {
				column.append("(").append(scale).append(")");
			}
		}
		column.append(",").append('\n');
		if (isAuditColumn.booleanValue())
			AuditColumnsSchema.append(column);
		else
			columnsSchema.append(column);
	}

	/**
	 * Extracts the alias names from the query's SELECT list. Each comma-separated item must
	 * contain an AS alias, or colName[1] throws ArrayIndexOutOfBoundsException. Example: SELECT
	 * "a" AS "x", b AS y FROM t gives [x, y].
	 */
	private List<String> getOriginalColNamesFromQuery(String query) {
		// Only the text before the first whole-word FROM is kept, and the part after the first
		// whole-word SELECT in it holds the column list; matching is case-insensitive.
		String[] selectStmt = query.split("(?i)\\bfrom\\b");
		String postSelectStmt = selectStmt[0];
		String[] columnsStmt = postSelectStmt.split("(?i)\\bselect\\b");
		String postColsStmt = columnsStmt[1];
		List<String> listOriginalColNames = new ArrayList<>();
		// A comma inside a column expression also splits here, so only simple item lists give one
		// entry per column.
		String[] colStmt = postColsStmt.split(",");

		for (int i = 0; i < colStmt.length; i++) {
			String postColStmt = colStmt[i];
			String[] colName = postColStmt.split("(?i)\\bas\\b");
			String originalColName = colName[1];
			originalColName = originalColName.replaceAll("\"", "");
			listOriginalColNames.add(originalColName.trim());
		}

		return listOriginalColNames;
	}

	/**
	 * Picks the size multiplier from table config: ASCII defaults to 1, UTF8 and UTF16 default to
	 * 2, and any other or empty charset gives 1.
	 */
	private Integer getMultiplicationFactor(String charset) {
		Integer multiplicationFactor = Integer.valueOf(1);
		if (StringUtils.isEmpty(charset)) {
			return multiplicationFactor;
		}
		if (charset.equalsIgnoreCase("ASCII")) {
			multiplicationFactor = Integer.valueOf(IngestionConfig.getIntFromTable(
					IngestionGlobalParams.getJobObject(), this.tableId.toString(),
					"tpt_ascii_multiplication_factor", 1));
		} else if (charset.equalsIgnoreCase("UTF8")) {
			multiplicationFactor = Integer.valueOf(IngestionConfig.getIntFromTable(
					IngestionGlobalParams.getJobObject(), this.tableId.toString(),
					"tpt_utf8_multiplication_factor", 2));
		} else if (charset.equalsIgnoreCase("UTF16")) {
			multiplicationFactor = Integer.valueOf(IngestionConfig.getIntFromTable(
					IngestionGlobalParams.getJobObject(), this.tableId.toString(),
					"tpt_utf16_multiplication_factor", 2));
		}
		return multiplicationFactor;
	}

	/**
	 * Returns the path it wrote; the enclosing directory has to exist already, since FileWriter
	 * does not create it.
	 */
	private String saveScript(String script) {
		try (BufferedWriter out = new BufferedWriter(new FileWriter(this.filePath))) {
			out.write(script);
		} catch (IOException e) {
			LOGGER.error("Error while saving script due to " + e.getMessage(), e);
			throw new IWException("Error while saving script", e);
		}
		return this.filePath;
	}

	/**
	 * Creates the directory and any missing parents; an existing path is left as is, and a failed
	 * mkdirs raises IWException.
	 */
	private void checkDirectoryPath(String dirPath) {

		File directory = new File(dirPath);
		if (!directory.exists()) {
			boolean success = directory.mkdirs();
			if (!success) {
				LOGGER.error("error while crating tpt_script directory at " + dirPath);
				throw new IWException("Error while creating directory");
			}
			LOGGER.info("tpt_checkpoints directory created at " + dirPath);
		}
	}

	/**
	 * Runs tbuild on the saved script and returns its exit value, with 4 mapped to 0. genScript
	 * must have written filePath first. Launch or wait failures, including interruption, become
	 * IWException.
	 */
	public int executeCommand() {

		int tptCheckPointInterval = getCheckPointInterval().intValue();
		StringBuilder command = new StringBuilder();
		command.setLength(0);
		// Sources $IW_HOME/conf/tpt.sh in the same shell so that its environment applies to
		// tbuild; an unset IW_HOME becomes the literal text null in the path.
		command.append("source ").append(shellQuote(System.getenv("IW_HOME") + "/conf/tpt.sh")).append(" ; ");
		command.append("tbuild");
		if (IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(),
				this.tableId.toString(), "enable_cyclic_data_delivery", IWConstants.ENABLE_TPT_CYCLIC_DATA_DELIVERY_DEFAULT)) {
			command.append(" -C ");
		}
		// String values are single-quoted so spaces and quotes in paths or names reach tbuild as
		// one argument each; the restart limit and interval are integers and are appended
		// unquoted.
		command.append(" -h ").append(shellQuote(getSharedMemorySize()));
		command.append(" -j ").append(shellQuote(this.jobName));
		command.append(" -f ").append(shellQuote(this.filePath));
		command.append(" -r ").append(shellQuote(this.checkPointPath));
		command.append(" -L ").append(shellQuote(this.logPath));
		command.append(" -R ").append(getRestartLimit());
		// The checkpoint interval flag is added only for positive values; the default 0 omits it.
		if (tptCheckPointInterval > 0) {
			command.append(" -Z ").append(tptCheckPointInterval);
		}
		ObjectId tableId = (ObjectId) this.tableObject.get("_id");
		Boolean enableTPTLog = IngestionConfig.getBooleanFromTable(
				IngestionGlobalParams.getJobObject(), tableId.toString(), "enable_tpt_log", false);
		if (enableTPTLog.booleanValue()) {
			command.append(" -o");
		}

		LOGGER.info("Running TPT command " + command.toString());

		int exitVal = 0;
		// bash -c is needed because the command relies on source and the ";" sequencing.
		ProcessBuilder processBuilder = new ProcessBuilder(new String[] { "bash", "-c", command.toString() });
		processBuilder.redirectErrorStream(true);

		try {
			Process proc = processBuilder.start();

			// Standard error is merged into standard output, which is read to the end before
			// waitFor, so the child cannot stall on a full pipe.
			LOGGER.info("Output:\n" + logTbuildOutput(proc.getInputStream()));

			exitVal = proc.waitFor();
			LOGGER.info("command executed, any errors? " + (exitVal == 0 ? "No" : "Yes"));
			LOGGER.info("Error Output:\n" + logTbuildOutput(proc.getErrorStream()));

		} catch (Exception e) {
			LOGGER.info("ERROR LOG " + e.getMessage());
			throw new IWException("Error while running TPT script", e);
		}

		LOGGER.info("TPT Script exit val  " + exitVal);
		// Exit value 4 is reported to callers as 0, so they treat it as success.
		if (exitVal == 4) {
			exitVal = 0;
		}
		return exitVal;
	}

	/**
	 * Wraps the value in single quotes and turns each embedded quote into '"'"'. Example: O'Brien
	 * becomes 'O'"'"'Brien'; null becomes 'null' through String.valueOf.
	 */
	private static String shellQuote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\"'\"'") + "'";
	}

	/**
	 * Value for tbuild -R, from tpt_job_restart_limit, default 2.
	 */
	public Integer getRestartLimit() {
		return Integer.valueOf(IngestionConfig.getIntFromTable(IngestionGlobalParams.getJobObject(),
				this.tableId.toString(), "tpt_job_restart_limit", 2));
	}

	/**
	 * Seconds between checkpoints; 0, the default, means executeCommand adds no -Z flag.
	 */
	public Integer getCheckPointInterval() {
		return Integer.valueOf(IngestionConfig.getIntFromTable(IngestionGlobalParams.getJobObject(),
				this.tableId.toString(), "tpt_checkpoint_interval_in_seconds", 0));
	}

	/**
	 * Same enable_tpt_log key that adds the -o flag in executeCommand.
	 */
	public Boolean isTPTLogEnabled() {
		ObjectId tableId = (ObjectId) this.tableObject.get("_id");
		return IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(),
				tableId.toString(), "enable_tpt_log", false);
	}

	/**
	 * Passed to tbuild -h; the default is the string "10M".
	 */
	public String getSharedMemorySize() {
		return IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(),
				this.tableId.toString(), "TPT_SHARED_MEMORY_SIZE_IN_MB", "10M");
	}

	/**
	 * Reads the stream to its end with the platform default charset, joins the lines with the
	 * platform line separator and closes the reader even when reading fails.
	 */
	private static String logTbuildOutput(InputStream inputStream) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line).append(System.getProperty("line.separator"));
			}
		} finally {
			if (br != null) {
				br.close();
			}
		}
		return sb.toString();
	}

	/**
	 * Builds the DATACONNECTOR CONSUMER attribute list. It has two layouts: a TDCH layout with
	 * HadoopTargetPaths, or a file layout with directory, file name, quoting and escape settings.
	 * In both, the last attribute has no trailing comma, so the list closes cleanly before ");".
	 */
	private String getDestinationAttributes() {

		String hadoopHost = IWConf.getConfig().getString("nameNode");
		String hdfsHost;
		if (StringUtils.isNotEmpty(hadoopHost)) {
			String cleanURI = hadoopHost.substring(5);
			URI uri = URI.create(cleanURI);
			hdfsHost = uri.getHost();
		} else {
			hdfsHost = "default";
		}

		String fileFormat = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(),
				this.tableId.toString(), "tpt_file_format", "DELIMITED");
		String escapeTextDelimiterChar = IngestionConfig.getStringFromTable(
				IngestionGlobalParams.getJobObject(), this.tableId.toString(), "tpt_file_escape_char",
				"\\");
		String escapeQuoteDelimiterChar = IngestionConfig.getStringFromTable(
				IngestionGlobalParams.getJobObject(), this.tableId.toString(), "tpt_file_quote_escape_char",
				"\\");
		String encloseChar = IngestionConfig.getStringFromTable(
				IngestionGlobalParams.getJobObject(), this.tableId.toString(), "tpt_file_enclose_char",
				"\"");
		// ObjectId.toString returns the same hex string as toHexString, so this lookup uses the
		// same table key as the others.
		String delimiter = IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(),
				this.tableId.toHexString(), "tpt_delimiter", "|");

		StringBuilder attributes = new StringBuilder();
		if (IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(),
				this.tableId.toString(), "enable_tpt_trace_level", false)) {
			attributes.append("VARCHAR TraceLevel = 'ALL',").append('\n');
		}
		attributes.append("INTEGER IOBufferSize = ")
				.append(IngestionConfig.getIntFromTable(IngestionGlobalParams.getJobObject(),
						this.tableId.toString(), "tpt_io_buffer_size", Integer.valueOf(1048575)))
				.append(",").append('\n');
		attributes.append("VARCHAR PrivateLogName = '").append(this.tableName).append("_dest_log").append("',")
				.append('\n');
		if (this.useHDFSAsDestination) {
			LOGGER.info("TPT DESTINATION IS SET TO HADOOP");
			attributes.append("VARCHAR HadoopHost = '").append(hdfsHost).append("',").append('\n');
		}
		// TDCH attributes are used only when use_tpt_tdch_interface is on and HDFS is the
		// destination; otherwise the file-writer attributes follow.
		if ((IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(),
				this.tableId.toString(), "use_tpt_tdch_interface", false)) && this.useHDFSAsDestination) {
			LOGGER.info("USING TPT-TDCH INTERFACE");
			attributes.append("VARCHAR HadoopTargetPaths = '").append(this.targetDir).append("',").append('\n');
			attributes.append("VARCHAR HadoopFileFormat = '").append(fileFormat).append("',").append('\n');
			attributes.append("VARCHAR HadoopSeparator = '").append(delimiter).append("'").append('\n');
		} else {
			attributes.append("VARCHAR DirectoryPath = '").append(this.targetDir).append("',").append('\n');
			attributes.append("VARCHAR Format = '").append(fileFormat).append("',").append('\n');
			attributes.append("VARCHAR OpenMode = 'write',").append('\n');
			// Example: jobId "J1" and table "ORDERS" give the output file J1_ORDERS.csv inside
			// targetDir.
			attributes.append("VARCHAR FileName = '").append(jobId).append("_").append(this.tableName).append(".csv',").append('\n');
			attributes.append("VARCHAR QuotedData = 'Y',").append('\n');
			// IWConstants.USE_HEX_ESCAPE_CHARS picks the HEX attribute names; the configured
			// values are written unchanged in either case.
			if (IWConstants.USE_HEX_ESCAPE_CHARS) {
				attributes.append("VARCHAR EscapeTextDelimiterHEX = '").append(escapeTextDelimiterChar).append("',").append('\n');
				attributes.append("VARCHAR EscapeQuoteDelimiterHEX = '").append(escapeQuoteDelimiterChar).append("',").append('\n');
			} else {
				attributes.append("VARCHAR EscapeTextDelimiter = '").append(escapeTextDelimiterChar).append("',").append('\n');
				attributes.append("VARCHAR EscapeQuoteDelimiter = '").append(escapeQuoteDelimiterChar).append("',").append('\n');
			}
			attributes.append("VARCHAR NullColumns = 'Y',").append('\n');
			attributes.append("VARCHAR OpenQuoteMark = '" + encloseChar + "',").append('\n');
			attributes.append("VARCHAR CloseQuoteMark = '" + encloseChar + "',").append('\n');
			attributes.append("VARCHAR TextDelimiter = '").append(delimiter).append("'").append('\n');
		}
		return attributes.toString();
	}

	/**
	 * Builds the EXPORT or SELECTOR operator attributes: connection host, session and tuning
	 * values, logon settings and the SELECT statement. It reads selectOperatorType, so it must run
	 * after generate has chosen the operator type.
	 */
	private String getSourceAttributes() {

		String cleanURI = this.dbUrl.substring(5);
		URI uri = URI.create(cleanURI);
		String tdHost = uri.getHost();
		// When URI parsing yields no host (for example a name with an underscore), the text
		// between "//" and the next "/" is used, but only if it is a valid IP address; otherwise a
		// RuntimeException is thrown.
		if ((tdHost == null) || (tdHost.isEmpty())) {
			tdHost = StringUtils.substringBetween(cleanURI, "//", "/");
			if ((tdHost == null) || (tdHost.isEmpty())
					|| (!(InetAddressValidator.getInstance().isValid(tdHost)))) {
				throw new RuntimeException("Couldn't extract hostname or ip from jdbc-url " + this.dbUrl);
			}

		}

		StringBuilder attributes = new StringBuilder();

		int tptMaxDecimalDigits = IngestionConfig.getIntFromTable(IngestionGlobalParams.getJobObject(),
				this.tableId.toString(), "tpt_export_operator_max_decimal_digits", 38);

		// Spool mode, block size, tenacity, session limits and MaxDecimalDigits are emitted only
		// for the EXPORT operator.
		if (this.selectOperatorType.equalsIgnoreCase("EXPORT")) {

			attributes.append("VARCHAR SpoolMode = '")
					.append(IngestionConfig.getStringFromTable(IngestionGlobalParams.getJobObject(),
							this.tableId.toString(), "tpt_export_spool_mode", "Spool"))
					.append("',").append('\n');
			attributes.append("INTEGER BlockSize = ")
					.append(IngestionConfig.getIntFromTable(IngestionGlobalParams.getJobObject(),
							this.tableId.toString(), "tpt_export_block_size", Integer.valueOf(64330)))
					.append(",").append('\n');
			attributes.append("INTEGER TenacityHours = ")
					.append(IngestionConfig.getIntFromTable(IngestionGlobalParams.getJobObject(),
							this.tableId.toString(), "tpt_export_tencity_hours", Integer.valueOf(4)))
					.append(",").append('\n');
			attributes.append("INTEGER TenacitySleep = ")
					.append(IngestionConfig.getIntFromTable(IngestionGlobalParams.getJobObject(),
							this.tableId.toString(), "tpt_export_retry_interval", Integer.valueOf(1)))
					.append(",").append('\n');
			attributes.append("INTEGER MaxSessions = ")
					.append(IngestionConfig.getIntFromTable(IngestionGlobalParams.getJobObject(),
							this.tableId.toString(), "tpt_export_max_sessions", Integer.valueOf(20)))
					.append(",").append('\n');
			attributes.append("INTEGER MinSessions = ")
					.append(IngestionConfig.getIntFromTable(IngestionGlobalParams.getJobObject(),
							this.tableId.toString(), "tpt_export_min_sessions", Integer.valueOf(1)))
					.append(",").append('\n');

			attributes.append("INTEGER MaxDecimalDigits = ").append(tptMaxDecimalDigits).append(",").append('\n');
			// MaxDecimalDigits outside 1 to 38 aborts generation with IWException; the partial
			// attribute text is discarded along with the builder.
			if ((tptMaxDecimalDigits < 1) || (tptMaxDecimalDigits > 38)) {
				throw new IWException("Max decimal should be between 1-38");
			}
		}
		boolean enableEncryption = IngestionConfig.getBooleanFromTable(
				IngestionGlobalParams.getJobObject(), this.tableId.toString(), "ENABLE_TPT_DATA_ENCRYPTION",
				false);
		if (enableEncryption) {
			attributes.append("VARCHAR DataEncryption = '").append("ON").append("',").append('\n');
		}
		if (IngestionConfig.getBooleanFromTable(IngestionGlobalParams.getJobObject(),
				this.tableId.toString(), "enable_tpt_trace_level", false)) {
			attributes.append("VARCHAR TraceLevel = 'ALL',").append('\n');
		}
		attributes.append("VARCHAR PrivateLogName = '").append(this.tableName).append("_src_log").append("',").append('\n');
		attributes.append("VARCHAR TdpId = '").append(tdHost).append("',").append('\n');

		// LDAP logon is detected only from these three literal spellings in the URL; any other
		// form emits no LogonMech.
		if ((this.dbUrl.contains("LogonMech='LDAP'")) || (this.dbUrl.contains("LogonMech=LDAP"))
				|| (this.dbUrl.contains("LOGMECH=LDAP"))) {
			attributes.append("VARCHAR LogonMech = 'LDAP'").append(",").append('\n');
		}
		attributes.append("VARCHAR UserName = '").append(this.username).append("',").append('\n');
		// Without the wallet the configured password is written into the script text; with it, a
		// $tdwallet(key) reference is written instead.
		if (!this.isTDWalletEnabled)
			attributes.append("VARCHAR UserPassword = '").append(this.password).append("',")
					.append('\n');
		else {
			attributes.append("VARCHAR UserPassword = '$tdwallet(").append(this.tdWalletKeyUsedForPassword).append(")',").append('\n');
		}
		// The query is inserted verbatim between single quotes, so any single quote in it reaches
		// the script unchanged.
		attributes.append("VARCHAR SelectStmt = '").append(this.query).append("'").append('\n');

		return attributes.toString();
	}

	/**
	 * Builds the full schema for non-synchronized loads. Columns that
	 * QueryUtils.shouldColumnBeAddedToQuery rejects are skipped, and masked columns become
	 * VARCHAR. Audit columns are placed first, and the trailing comma is removed as in
	 * getSynchronizedSchema. tableObject must have an ingestion_configuration object, or the
	 * maskedColumns lookup fails.
	 */
	private String getSchema(String charset, Integer multiplicationFactor) {
		BasicDBList cols = (BasicDBList) this.tableObject.get("columns");

		StringBuilder schema = new StringBuilder();
		DBObject confObj = (DBObject) this.tableObject.get("ingestion_configuration");
		DBObject maskedColumns = (DBObject) confObj.get("maskedColumns");

		StringBuilder AuditColumnsSchema = new StringBuilder();

		StringBuilder columnsSchema = new StringBuilder();
		
		// Called before the iterator is created, so the loop sees cols in the state this call
		// leaves it.
		CrawlUtils.addDerivedSplitColumnIfNeeded(tableObject, tableObject, cols, IngestionGlobalParams.getJobId());
		
		Iterator iter = cols.iterator();

		while (iter.hasNext()) {
			BasicDBObject colObj = (BasicDBObject) iter.next();
			
			if(!QueryUtils.shouldColumnBeAddedToQuery(colObj)) {
				continue;
			}
			
			String type = "";
			String maskType = "";
			boolean isMasked=false;
			String colName = (String) colObj.get("name");
			int size = ((Integer) colObj.get("size")).intValue();
			boolean isNewSizeNeeded = true;
			// A masked column is typed VARCHAR whatever its catalog type, so a masked DECIMAL or
			// DATE gets a sized VARCHAR line instead.
			if ((maskedColumns != null) && (maskedColumns.containsField(colName))) {
				type = "VARCHAR";
				 isMasked=true;
				 BasicDBObject maskedColumnObject = (BasicDBObject)maskedColumns.get(colName);
				 maskType = (String)maskedColumnObject.get("masking_type");
				 isNewSizeNeeded = true;
			} else {
				type = (String) colObj.get("type");
			}
			Integer charsetCode = null;
			if (colObj.containsField("charsetCode"))
				charsetCode = (Integer) colObj.get("charsetCode");
			int scale = ((Integer) colObj.get("scale")).intValue();
			int precision = ((Integer) colObj.get("precision")).intValue();
			Boolean isAuditColumn = Boolean.valueOf(false);
			if (colObj.containsField("isAuditColumn")) {
				isAuditColumn = (Boolean) colObj.get("isAuditColumn");
			}
			if (type.equalsIgnoreCase("LONGVARGRAPHIC")) {
				type = "VARGRAPHIC";
				isNewSizeNeeded = false;
			}

			if (type.equalsIgnoreCase("LONGVARCHAR")) {
				type = "VARCHAR";
				isNewSizeNeeded = false;
			}
			if (type.equalsIgnoreCase("BLOB")) {
				isNewSizeNeeded = false;
			}
			if (type.equalsIgnoreCase("date")) {
				type = "ANSIDATE";
			}
			if (type.equalsIgnoreCase("boolean")) {
				type = "VARCHAR";
				size = 10;
			}
			StringBuilder column = new StringBuilder();
			column.append("\"").append(colName).append("\" ").append(type);

			if ((type.equalsIgnoreCase("varchar")) || (type.equalsIgnoreCase("clob"))
					|| (type.equalsIgnoreCase("blob")) || (type.equalsIgnoreCase("VARGRAPHIC"))
					|| (type.equalsIgnoreCase("char"))) {
				// Regex-based masking fixes the base size at 8000, e.g. 24000 under UTF8 after the
				// factor of 3, or 8000 under ASCII with factor 1.
				if((isMasked) && (maskType.equals("Regex-based"))){
					size=8000;
				}
				if (isNewSizeNeeded) {
					// Masked columns under UTF8 or UTF16 always use the factor of 3; under other
					// charsets they fall through to the charsetCode rule below.
					if((isMasked) && ((charset.equalsIgnoreCase("UTF8") || (charset.equalsIgnoreCase("UTF16"))))){
						int newSize = size * UNICODE_MULTIPLICATION_FACTOR;
						column.append("(").append(newSize).append(")");
					}
					else if ((charsetCode != null) && (charsetCode.intValue() != 1)
							&& (charsetCode.intValue() != 0)) {
						if ((charsetCode.intValue() != 2) || (StringUtils.isEmpty(charset))
								|| ((!(charset.equalsIgnoreCase("UTF8"))) && (!(charset.equalsIgnoreCase("UTF16")))))
							column.append("(").append(size).append(")");
						else {
							int newSize = size * this.UNICODE_MULTIPLICATION_FACTOR;
							column.append("(").append(newSize).append(")");
						}
					} else {
						int newSize = size * multiplicationFactor.intValue();
						column.append("(").append(newSize).append(")");
					}
				} else if(isMasked) {
					column.append("(").append("30").append(")");
				}
				else {
					column.append("(").append(size).append(")");
				}
			} else if (type.equalsIgnoreCase("decimal")) {
				column.append("(").append(precision).append(",").append(scale).append(")");
			} else {
				if (type.equalsIgnoreCase("timestamp")) {
					if (!isAuditColumn.booleanValue()) {
						column.append("(").append(scale).append(")");
					}
				} else if (type.equalsIgnoreCase("float")) {
				} else if (type.equalsIgnoreCase("time")) {
					column.append("(").append(scale).append(")");
				}
			}
			column.append(",").append('\n');
			if (isAuditColumn.booleanValue())
				AuditColumnsSchema.append(column);
			else
				columnsSchema.append(column);
		}
		schema.append(AuditColumnsSchema).append(columnsSchema);

		// Same trailing-comma removal as in getSynchronizedSchema; if every column is skipped, the
		// empty builder makes deleteCharAt throw.
		return schema.deleteCharAt(schema.length() - 2).toString();
	}
}
