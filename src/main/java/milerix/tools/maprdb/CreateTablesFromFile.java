/*
 * Reads a pipe-delimited file of table rows, such as the allTables.csv CreateTablesFile writes,
 * and for each row runs Hive statements through HiveUtils, appending the outcome to a job report.
 * When column six is filled, a row's statements come from that DDL file, split by readLines.
 * Otherwise createDDL builds them from the MapR-DB table and the other columns. run checks the
 * options and calls createTablesFromFile, which owns the input stream and the loop; a failing row
 * is reported as SKIPPED and the loop moves to the next.
 */
package milerix.tools.maprdb;

import com.mapr.db.Table;

import milerix.tools.filecrawler.generic.parser.csv.AbstractFlatFileParser;
import milerix.tools.filecrawler.generic.parser.csv.FlatFileParserFactory;
import milerix.tools.filecrawler.generic.parser.csv.FlatfileConstants;
import milerix.tools.hive.HiveUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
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
import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;

public class CreateTablesFromFile {
	public final static String COMMAND = "create-tables-from-file";

	public static final Logger LOG = Logger.getLogger(CreateTablesFromFile.class);

	public static void main(String argv[] ) {
		run(argv);
	}

	@SuppressWarnings("static-access")
	static void run(final String argv[] )  {

		final CommandLineParser parser = new BasicParser();
		final Options options = new Options();

		OptionBuilder.withLongOpt("help");
		OptionBuilder.withDescription("help");
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("file-path");
		OptionBuilder.withDescription(
				"A csv file with table specific details for each table. "
						+ "The columns are table_path,hive_table_name,hive_schema_name,id_col,num_rows,ddl_file_path");
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("job-report-path");
		OptionBuilder.withDescription("Path for success and failure status of the tables");
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("parser");
		OptionBuilder.withDescription(
				"parser to use for parsing the csv. choices are UNIVOCITY,COMMONS,JACKSON,OPENCSV. Default is UNIVOCITY");
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create());

		String filePath = "";
		String jobReportPath = "";
		// UNIVOCITY unless --parser names another; the name goes unchanged to
		// FlatFileParserFactory.
		String csvParser = "UNIVOCITY";

		try {
			// parse the command line arguments
			final CommandLine line = parser.parse(options, argv);
			if (line.hasOption("help")) {
				MaprDBUtils.printUsage(COMMAND, options);
			}
			if (line.hasOption("file-path")) {
				filePath = line.getOptionValue("file-path");
				LOG.info(String.format("file-path is %s", filePath));

			} else {
				System.err.println("file-path not specified");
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
			createTablesFromFile(filePath, csvParser, jobReportPath);
			

		} catch (final ParseException exp) {
			System.out.println("Unexpected exception:" + exp.getMessage());
			MaprDBUtils.printUsage(COMMAND, options);
		} catch (final Exception exp) {
			System.out.println("Unexpected exception:" + exp.getMessage());
			LOG.info(ExceptionUtils.getStackTrace(exp));
		}

	}

	private static void createTablesFromFile(String filePath, String csvParser, String jobReportPath) throws IOException {
		FileInputStream in = new FileInputStream(new File(filePath));
		try {
		// Quote is a double quote, escape a backslash and the delimiter a pipe, matching the
		// pipe-joined rows CreateTablesFile appends.
		AbstractFlatFileParser parser = FlatFileParserFactory.getParser(csvParser, //parser type
				in, "UTF-8", //inputstream + charset
				'"', //quote character
				'\\', //escape character
				"|", //delimeter
				FlatfileConstants.DEFAULT_RECORD_SEPARATOR, //record separator
				FlatfileConstants.DEFAULT_BUFFER_SIZE, //chunk size
				FlatfileConstants.DEFAULT_MAXIMUM_RECORD_SIZE, //max file size
				new Configuration()); //hadoop configuration
		
		File jobReport = MaprDBUtils.deleteAndCreate(jobReportPath);
		List<String> colList = new ArrayList<String>();
		List<String> stmts = new ArrayList<String>();
		while(parser.hasNext()){
			try {
				// stmts is reset per row, so a row that fails before its statements are built
				// reports an empty list.
				stmts = new ArrayList<String>();
				colList=getNextRow(parser);
				// A row with fewer than six columns makes get(5) throw, which the catch below
				// records as a skipped row.
				String ddlPath = colList.get(5);
				if(StringUtils.isNotEmpty(ddlPath)){
					stmts = readLines(ddlPath);
				}else{
					 stmts = createDDL(colList);
				}				
				HiveUtils.execStmts("","",stmts);
				jobReportEntry(jobReport, colList, stmts, true, "");
			} catch (Exception ex) {
				jobReportEntry(jobReport, colList, stmts, false, ex.getMessage());
			}
		}
		} finally {
			// The stream is closed even if building the parser or the report file throws; in that
			// case the exception goes up to run.
			in.close();
		}
		
	}



	/**
	 * Each line before the first one starting with CREATE EXTERNAL TABLE is its own statement, and
	 * that line and all after it are joined with spaces into one last statement. For lines USE db;
	 * / CREATE EXTERNAL TABLE t ( / a int) the result is [USE db;, CREATE EXTERNAL TABLE t ( a
	 * int) ]. With no such line each line stands alone and the last element is an empty string.
	 */
	private static List<String> readLines(String ddlPath) throws IOException {
		List<String> lines = FileUtils.readLines(new File(ddlPath));
		List<String> ddl = new ArrayList<String>();
		boolean beforeCreateTable = true;
		StringBuffer sb = new StringBuffer();
		for(String string : lines){
			if(string.startsWith("CREATE EXTERNAL TABLE")){
				beforeCreateTable = false;
			}
			if(!beforeCreateTable){
				 sb.append(string + " ");
			}else
			{
				ddl.add(string);
			}
		}
		ddl.add(sb.toString());
		return ddl;
	}

	/**
	 * An entry is the row's own columns, then SUCCESS, or SKIPPED followed by the message prefixed
	 * with Got an exception!, then the statement list in List.toString form, all joined by pipes,
	 * e.g. P|N|db|_id|10|/out/N.sql|SUCCESS|[USE db;, CREATE ...].
	 */
	private static void jobReportEntry(File jobReport, List<String> colList, List<String> stmts, boolean status, String msg)
			throws IOException {
		msg = "Got an exception! " + msg;
		List<String> list = new ArrayList<String>();
		list.addAll(colList);
		if(status){
			list.add("SUCCESS");
		}else{
			list.add("SKIPPED");
			list.add(msg);
		}
		list.add(stmts.toString());
		String entry = StringUtils.join(list, "|")+"\n";
		LOG.info(entry);
		FileUtils.writeStringToFile(jobReport,entry,true);
	}

	
	/**
	 * Columns are path, Hive table name, schema, id column and row count. Path and schema are
	 * required and throw when empty. The name defaults to the table's own name and the id column
	 * to _id. The row count becomes 10 when its text is not an integer, such as an empty cell.
	 */
	private static List<String> createDDL(List<String> colList) throws IOException {
		String tablePath = colList.get(0);
		if (StringUtils.isEmpty(tablePath)) {
			throw new RuntimeException("table path is empty. If ddl path is not provided, table path is mandatory");
		}
		// The table is opened only to check it exists and to supply a default name, and is closed
		// before the schema check.
		Table table = MaprDBUtils.getTable(tablePath);
		if (table == null) {
			throw new RuntimeException("no table found for path" + tablePath);
		}
		
		String hiveTableName = colList.get(1);
		if (StringUtils.isEmpty(hiveTableName)) {
			hiveTableName = table.getName();
			LOG.warn("hive table name not specified  for table " +tablePath+ ". Assuming  " +hiveTableName);
		}
		table.close();
		String hiveSchemaName = colList.get(2);
		if (StringUtils.isEmpty(hiveSchemaName)) {
			throw new RuntimeException("schema name is empty for "+tablePath);
		}
		String idCol = colList.get(3);
		if (StringUtils.isEmpty(idCol)) {
			idCol = "_id";
			LOG.warn("id col not specified  for table "+tablePath+". Assuming  " +idCol);
		}
		
		int rowCount = 10;
		try {
			rowCount = Integer.parseInt(colList.get(4));
		} catch (NumberFormatException ex) {
			LOG.warn("cant parse rownum " + colList.get(4) + " as a string for table " +tablePath+". Assuming default " +rowCount);
		}
		return MaprDBUtils.getDDL(tablePath, hiveSchemaName, hiveTableName, idCol, rowCount);
	}



	/**
	 * Copies the columns of the parser's next record into a list in their file order.
	 */
	private static List<String> getNextRow(AbstractFlatFileParser parser) {
		Iterator<String> colIterator = parser.next();
		List<String> colList = new ArrayList<String>();
		while(colIterator.hasNext()){
			colList.add(colIterator.next());
		}
		return colList;
	}
}
