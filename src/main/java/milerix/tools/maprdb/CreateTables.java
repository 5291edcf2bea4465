/*
 * Runs a two-step job as one command. After checking its own options, it calls Driver.main first
 * with create-tables-file, which lists the tables under the base path and writes allTables.csv
 * into the tables-list directory. It then calls Driver.main with create-tables-from-file, which
 * reads that file back and runs Hive statements for each row. Values pass through as strings, so
 * num-rows is parsed by the first step, not here. The only link between the steps is the name
 * allTables.csv, which this class and CreateTablesFile each build separately.
 */
package milerix.tools.maprdb;

import java.util.Arrays;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;

public class CreateTables {
	public final static String COMMAND = "create-tables";
	public static final Logger LOG = Logger.getLogger(CreateTables.class);

	/**
	 * OptionBuilder keeps its settings in static fields and create() takes them and resets the
	 * builder, so each withLongOpt/withDescription/hasArg chain must end with create() before the
	 * next option starts; the annotation silences the warning about calling these static methods.
	 */
	@SuppressWarnings("static-access")
	static void run(final String argv[] ) {

		final CommandLineParser parser = new BasicParser();
		final Options options = new Options();

		OptionBuilder.withLongOpt("help");
		OptionBuilder.withDescription("help");
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("base-path");
		OptionBuilder.withDescription("base path for maprdb tables");
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("tables-list-dir");
		OptionBuilder.withDescription(
				"The output location dir for this job."
						+ "A csv file with table specific details for each table. "
						+ "The columns are table_path,hive_table_name,hive_schema_name,id_col,num_rows,ddl_file_path. "
						+ "The ddl files for different tables will also be written in this dir");
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("job-report-path");
		OptionBuilder.withDescription("Path for success and failure status of the tables");
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("schema");
		OptionBuilder.withDescription("hive schema name");
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("num-rows");
		OptionBuilder.withDescription("number of rows to generate schema");
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("parser");
		OptionBuilder.withDescription(
				"parser to use for parsing the csv. choices are UNIVOCITY,COMMONS,JACKSON,OPENCSV. Default is UNIVOCITY");
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create());

		// Defaults used when an optional flag is absent are ten rows and the UNIVOCITY parser;
		// tableListDir stays null until the required flag sets it.
		String basePath = "";
		String tableListDir = null;
		String jobReportPath = "";
		String hiveSchema = "";
		String rowCount = "10";
		String csvParser = "UNIVOCITY";

		try {
			// parse the command line arguments
			final CommandLine line = parser.parse(options, argv);
			if (line.hasOption("help")) {
				MaprDBUtils.printUsage(COMMAND, options);
			}
			if (line.hasOption("base-path")) {
				basePath = line.getOptionValue("base-path");
				LOG.info(String.format("base path is %s", basePath));

			} else {
				System.err.println("base-path not specified");
				MaprDBUtils.printUsage(COMMAND, options);
				return;
			}
			if (line.hasOption("schema")) {
				hiveSchema = line.getOptionValue("schema");
				LOG.info(String.format("hive schema is %s", hiveSchema));
			} else {
				System.err.println("hive schema name not specified");
				MaprDBUtils.printUsage(COMMAND, options);
			}
			if (line.hasOption("num-rows")) {
				rowCount = line.getOptionValue("num-rows");
			}

			LOG.info(String.format("num-rows is %s", rowCount));
			if (line.hasOption("tables-list-dir")) {
				tableListDir = line.getOptionValue("tables-list-dir");
				LOG.info(String.format("tables-list-dir is %s", tableListDir));

			} else {
				System.err.println("tables-list-dir not specified");
				MaprDBUtils.printUsage(COMMAND, options);
				return;
			}

			if (line.hasOption("job-report-path")) {
				jobReportPath = line.getOptionValue("job-report-path");
				LOG.info(String.format("job-report-path is %s", jobReportPath));

			} else {
				System.err.println("job-report-path not specified");
				MaprDBUtils.printUsage(COMMAND, options);
				return;
			}

			if (line.hasOption("parser")) {
				csvParser = line.getOptionValue("parser");
			}
			LOG.info(String.format("parser is %s", csvParser));

			// The leading element is the command name that Driver.main reads as argv[0] and strips
			// before the rest reach CreateTablesFile.
			String[] createFile = new String[] { "create-tables-file", "--base-path", basePath, "--schema", hiveSchema,
					"--num-rows", rowCount, "--tables-list-dir", tableListDir };
			// Must match the name CreateTablesFile gives its output inside the tables-list dir;
			// with tables-list-dir /out the second step reads /out/allTables.csv.
			String filePath = tableListDir + "/allTables.csv";
			String[] createTable = new String[] { "create-tables-from-file", "--file-path", filePath,
					"--job-report-path", jobReportPath, "--parser", csvParser };

			LOG.info("Running " + Arrays.toString(createFile));
			// Driver.main and the run methods it calls catch exceptions themselves, so nothing
			// thrown in the first step reaches this method and the second step is started anyway.
			Driver.main(createFile);
			LOG.info("created table files: " + filePath);
			LOG.info("Running " + Arrays.toString(createTable));
			Thread.sleep(5000);
			Driver.main(createTable);

		} catch (final ParseException exp) {
			System.out.println("Unexpected exception:" + exp.getMessage());
			MaprDBUtils.printUsage(COMMAND, options);
		} catch (final Exception exp) {
			System.out.println("Unexpected exception:" + exp.getMessage());
		}

	}
}
