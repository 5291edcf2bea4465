/*
 * Builds every file path from the table name joined directly to configured directories. The steps
 * run in this order: genScript writes the .sqd script and creates the dump directory;
 * runSqdataParseCommand turns the script into the .prc file; runSqdataEngine runs that file;
 * copyFilesFromLocalToHdfs moves the dump to the cluster. Each external command writes its
 * combined output to a per-table file, and its exit code is returned to the caller.
 */
package milerix.discovery.sqdata;

import com.mongodb.DBObject;

import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IngestionFileSystemUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the SQData engine script of a table (its DB2 CDC capture into JSON files), parses it with
 * sqdparse, runs it with sqdata, and copies the JSON dump to the table's SQData CDC path.
 */
public class EngineScriptGenerator {
	private static final Logger LOGGER = LoggerFactory.getLogger(EngineScriptGenerator.class.getName());
	private final DBObject tableObj;
	private final String jobId;
	private final String sourceId;
	private final String timestamp;
	private final String name;

	public EngineScriptGenerator(DBObject tableObj, String jobId, String sourceId, String timestamp) {
		this.tableObj = tableObj;
		this.jobId = jobId;
		this.sourceId = sourceId;
		this.timestamp = timestamp;
		// Taken from the table's "table" field. It names every file and is upper-cased for
		// JOBNAME.
		this.name = tableObj.get("table").toString();
	}

	private String scriptFile() {
		// No separator is added between the directory and the file name.
		return IWPathUtil.getEngineScriptPath() + name + ".sqd";
	}

	private String procFile() {
		return IWPathUtil.getEngineProcScriptPath() + name + ".prc";
	}

	private String dumpDir() {
		return IWPathUtil.getTargetDataPathForSqdataTable(tableObj.get("_id").toString(), timestamp);
	}

	public void genScript() throws IOException {
		// The capture URL comes from the job's source settings, and it is empty when unset.
		String captureUrl = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(), "sqdata_capture_url", "");
		// DESCRIPTION points at the file GenerateDDL writes, so runDDLQueryAndSave must run before
		// sqdparse reads this script. For table orders, the dump target is the dump directory plus
		// orders.json.
		String script = "JOBNAME " + name.toUpperCase() + ";\n"
				+ "DESCRIPTION DB2 " + GenerateDDL.getDDLFilePath(tableObj, sourceId) + " AS " + name + ";\n"
				+ "DATASTORE " + captureUrl + "\n  OF UTSCDC AS CDCIN DESCRIBED BY " + name + ";\n"
				+ "DATASTORE file:" + dumpDir() + name + ".json\n  OF JSON AS TARGET DESCRIBED BY " + name + ";\n"
				+ "PROCESS INTO TARGET SELECT { REPLICATE(TARGET) } FROM CDCIN;\n";
		FileUtils.writeStringToFile(new File(scriptFile()), script, StandardCharsets.UTF_8);
		// Creates the directory the second DATASTORE writes into.
		new File(dumpDir()).mkdirs();
		LOGGER.info("Engine script for job " + jobId + " written to " + scriptFile());
	}

	public int runSqdataParseCommand() throws IOException, InterruptedException {
		// sqdparse reads the .sqd script and writes the .prc file that runSqdataEngine runs; its
		// listing goes to the .lst file.
		return run(IWPathUtil.getEngineLstFilePath() + name + ".lst", sqdataBin("sqdparse"), scriptFile(), procFile(), "LIST=ALL");
	}

	public int runSqdataEngine() throws IOException, InterruptedException {
		return run(IWPathUtil.getEngineRptFilePath() + name + ".rpt", sqdataBin("sqdata"), procFile());
	}

	private String sqdataBin(String command) {
		String binPath = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(), "sqdata_bin_path", "");
		// With no bin path configured, the bare command name is resolved through the process PATH;
		// otherwise the configured directory is prefixed.
		return binPath.isEmpty() ? command : IWPathUtil.addSeparatorIfNotExists(binPath) + command;
	}

	private int run(String outputFile, String... command) throws IOException, InterruptedException {
		// Creates the output file's directory so the redirect can open the file.
		new File(outputFile).getParentFile().mkdirs();
		// stderr is merged into stdout and both overwrite outputFile, so the caller sees the
		// command's output only there.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(outputFile)).start();
		// Blocks until the command exits.
		int status = process.waitFor();
		LOGGER.info(String.join(" ", command) + " exited with " + status + ", output in " + outputFile);
		return status;
	}

	/**
	 * The timestamp parameter hides the field, so both the local dump path and the target use the
	 * argument, not the timestamp genScript used.
	 */
	public int copyFilesFromLocalToHdfs(String timestamp) {
		String target = IWPathUtil.getSourceTableSqdataCDCPath((ObjectId) tableObj.get("_id")) + timestamp;
		try {
			FileSystem fs = IngestionFileSystemUtil.getFileSystem(target);
			// copyFromLocalFile(true, true, ...) deletes the local dump after copying and
			// overwrites anything already at the target.
			fs.copyFromLocalFile(true, true, new Path(IWPathUtil.getTargetDataPathForSqdataTable(tableObj.get("_id").toString(), timestamp)), new Path(target));
			return 0;
		} catch (IOException e) {
			LOGGER.error("Error copying sqdata files to " + target, e);
			return 1;
		}
	}
}
