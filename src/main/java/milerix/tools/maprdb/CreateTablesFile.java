/*
 * Lists the MapR-DB tables under a base path. For each table it has GetDDL write a .sql file into
 * the tables-list directory and appends a pipe-separated row describing the table to
 * allTables.csv. A table whose step throws goes to failedTables.csv with the error text instead.
 * run validates the options and hands them to createFile, which does all the file work. The six
 * columns match the order CreateTablesFromFile reads back: table path, Hive table name, schema, id
 * column, row count, DDL file path.
 */
package milerix.tools.maprdb;

import com.mapr.db.Table;
import com.mapr.db.exceptions.DBException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;

public class CreateTablesFile {
	public static final Logger LOG = Logger.getLogger(CreateTablesFile.class);
	public final static String COMMAND = "create-tables-file";

	public static void main(String argv[] ) {
		run(argv);
	}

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

		OptionBuilder.withLongOpt("schema");
		OptionBuilder.withDescription("hive schema name");
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("num-rows");
		OptionBuilder.withDescription("number of rows to generate schema");
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create());

		String basePath = "";
		File tableListDir = null;
		String hiveSchema = "";
		// Ten rows unless num-rows is given; a non-numeric value makes Integer.parseInt throw,
		// which the generic catch below reports.
		int rowCount = 10;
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
			if (line.hasOption("tables-list-dir")) {
				tableListDir = new File(line.getOptionValue("tables-list-dir"));
				// The directory must already exist; it is never created here, and the run stops
				// with only an error log otherwise.
				if (!tableListDir.isDirectory()) {
					LOG.error(String.format("%s is not a directory", tableListDir.toString()));
					return;
				}
				LOG.info(String.format("tables-list-dir is %s", tableListDir.toString()));
			} else {
				System.err.println("tables-list-dir not specified");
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
				rowCount = Integer.parseInt(line.getOptionValue("num-rows"));
			}

			LOG.info(String.format("num-rows is %s", rowCount));

			createFile(basePath, tableListDir, hiveSchema, rowCount);

		} catch (final ParseException exp) {
			System.out.println("Unexpected exception:" + exp.getMessage());
			MaprDBUtils.printUsage(COMMAND, options);
		} catch (final Exception exp) {
			System.out.println("Unexpected exception:" + exp.getMessage());
			LOG.info(ExceptionUtils.getStackTrace(exp));
		}

	}

	private static void createFile(String basePath, File tableListDir, String db, int rowCount)
			throws DBException, IOException, JSONException {
		List<Table> tables = MaprDBUtils.listTables(basePath);
		// Both output files come from MaprDBUtils.deleteAndCreate and each row is then appended,
		// so the rows for all tables in this run collect in the same two files.
		File allTable = MaprDBUtils.deleteAndCreate(new File(tableListDir, "allTables.csv"));
		File failed = MaprDBUtils.deleteAndCreate(new File(tableListDir, "failedTables.csv"));
		for (Table table : tables) 
		{
			try {
				// The DDL file is named after the table, so for a table named N in dir /out it is
				// /out/N.sql, and that path also becomes the sixth column.
				File fileNameForDDl = new File(tableListDir, table.getName() + ".sql");
				GetDDL.printDDL(table.getPath().toString(), db, table.getName(), "_id", rowCount,
						fileNameForDDl.toString());
				// The row is built only after printDDL returns, so a table whose DDL step fails
				// never appears in allTables.csv; for path P, name N, schema db and 10 rows it
				// reads P|N|db|_id|10|/out/N.sql.
				List<String> list = new ArrayList<String>();
				list.add(table.getPath().toString());
				list.add(table.getName());
				list.add(db);
				list.add("_id");
				list.add(rowCount + "");
				list.add(fileNameForDDl.toString());
				FileUtils.writeStringToFile(allTable, StringUtils.join(list, "|") + "\n", true);
			} catch (Exception ex) {
				LOG.warn("Skipping table " + table.getName(), ex);
				String message = "Got an exception! " + ex.getMessage();
				// Line breaks in the message become ## so each failed table stays on one line of
				// failedTables.csv, whose rows are path|name|message.
				message = message.replaceAll("[\r\n]+", "##");
				List<String> list = new ArrayList<String>();
				list.add(table.getPath().toString());
				list.add(table.getName());
				list.add(message);
				FileUtils.writeStringToFile(failed, StringUtils.join(list, "|") + "\n", true);
			} finally {
				table.close();
			}

		}
	}

}
