/*
 * Copies Hive tables from one metastore database to another, using an input file whose rows each
 * name a source database, a table and a target database. main reads the options and the file, and
 * turns each row into a Movable. It then builds the Thrift client with a HiveConf made from the
 * secure properties and stores it in the shared static field. move uses that field for every
 * lookup and create, so initClient must run before move.
 */
package milerix.replicator.batch;

import milerix.replicator.common.HiveMetastoreException;
import milerix.replicator.common.ThriftHiveMetastoreClient;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.common.type.HiveDecimal;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.Table;

public class DBMove {

	/**
	 * Shared by getTable, getParitions and move; it stays null until main assigns it after option
	 * parsing succeeds.
	 */
	static ThriftHiveMetastoreClient metastoreClient;
	
	/**
	 * One parsed input row: where the table is now, its name, and the database it should be
	 * registered under.
	 */
	static class Movable {
		
		String currentDb;
		String tableName;
		String desiredDb;
		
		public Movable(String currentDb, String tableName, String desiredDb) {
			this.currentDb = currentDb;
			this.tableName = tableName;
			this.desiredDb = desiredDb;
		}
		
		
		public String getCurrentDb() {
			return currentDb;
		}
		
		
		public String getTableName() {
			return tableName;
		}
		
		
		public String getDesiredDb() {
			return desiredDb;
		}


		@Override
		public String toString() {
			return "Movable [currentDb=" + currentDb + ", tableName=" + tableName + ", desiredDb=" + desiredDb + "]";
		}


		
	}
	
	
	public static final String USAGE_COMMAND_STR = "Usage: yarn jar <jar name> " + DBMove.class.getName();
	
	
	public static void main(String[] args) throws HiveMetastoreException, IOException {
		
		// Precision 13 with scale 3 fits this value unchanged (10 integer digits plus 3
		// fractional), so the line prints 1545045908.123 before any option is read.
		BigDecimal bd = new BigDecimal("1545045908.123");
		HiveDecimal hd = HiveDecimal.enforcePrecisionScale(HiveDecimal.create(bd), 13, 3);
		System.out.println(hd.toString());
		
		CommandLineParser parser = new BasicParser();

		Options options = new Options();

		OptionBuilder.withLongOpt("help");
		OptionBuilder.withDescription("help");
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("metastore-host");
		OptionBuilder.withDescription("hive metasore server");
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create());

		OptionBuilder.withLongOpt("port");
		OptionBuilder.withDescription("hive metastore thrift port.");
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create());
		
		OptionBuilder.withLongOpt("secure-props");
		OptionBuilder.withDescription("Secure properties for hive");
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create());
		
		OptionBuilder.withLongOpt("input-file");
		OptionBuilder.withDescription("Input file with comma seprated rows. Each row should look like old_db,table_name,new_db");
		OptionBuilder.hasArg();
		options.addOption(OptionBuilder.create());
		
		String metastoreHost = null;
		String file = null;
		String secureProperties = null;
		String clusterName = "move";
		List<String> lines = null;
		int metastorePort;
		CommandLine line;
		try{
			line = parser.parse(options, args);
			// printUsage calls System.exit(1), so --help ends the run here even when other options
			// are present.
			if (line.hasOption("help")) {
				printUsage(USAGE_COMMAND_STR, options);
			}
			
			if (!line.hasOption("metastore-host")) {
				System.err.println("metastore-host not specified");
				printUsage(USAGE_COMMAND_STR, options);
				return;
			}
			metastoreHost = line.getOptionValue("metastore-host");
			System.out.println(String.format("metastore-host is %s", metastoreHost));

			if (!line.hasOption("port")) {
				System.err.println("hive thrift port not specified");
				printUsage(USAGE_COMMAND_STR, options);
				return;
			}
			// A non-numeric port throws NumberFormatException, which the ParseException handler
			// does not catch.
			metastorePort = Integer.parseInt(line.getOptionValue("port"));
			System.out.println(String.format("thrift port is %d", metastorePort));

			if (line.hasOption("secure-props")) {
				secureProperties = line.getOptionValue("secure-props");
				System.out.println("secure props specified");
			} else {
				System.out.println("secure props not specified");
				printUsage(USAGE_COMMAND_STR, options);
			}
			
			if (!line.hasOption("input-file")) {
				System.out.println("input-file not specified");
				printUsage(USAGE_COMMAND_STR, options);
				return;
			}
			file = line.getOptionValue("input-file");
			File f = new File(file);
			if(!(  f.exists())  )
			{
				System.err.println("File " + file + " doesn't exist");
				printUsage(USAGE_COMMAND_STR, options);
				return;
			}
			// Every line of the file becomes one Movable, including blank lines, which getMovables
			// cannot split into three fields.
			lines = FileUtils.readLines(new File(file));
			System.out.println(String.format("input-file: %s", file));
			
		}catch(ParseException e){
			printUsage(USAGE_COMMAND_STR, options);
			return;
		}
		
		List<Movable> movables = getMovables(lines);
		metastoreClient = initClient(metastoreHost, metastorePort,secureProperties, clusterName);
		move(movables);
		
		
	}
	
	public static void printUsage(String command, Options options) {
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp(command, options);
		System.exit(1);
	}

	/**
	 * Rows are handled one at a time, and any Throwable is logged so the remaining rows still run.
	 * The source table and its partitions are not removed; they are registered again under the
	 * desired database.
	 */
	private static void move(List<Movable> movables) {
		System.out.println("moving..");
		
		for(Movable movable : movables)
		{
			try {
				System.out.println("getting table " + movable.getTableName() + " ..");
				 Table table = getTable(movable);
				if(table != null) {
					// Partitions are read while the table still points at the current database,
					// before setDbName changes it.
					List<Partition> partitions = getParitions(movable);  
					table.setDbName(movable.getDesiredDb());
					System.out.println(movable.toString() + " done");
					// The table is created before its partitions are added, so each addPartition
					// targets an existing table. If createTable fails, none of that row's
					// partitions are added.
					metastoreClient.createTable(table);
					for(Partition partition : partitions) {
						partition.setDbName(movable.getDesiredDb());
						// One failing partition jumps to the catch block and skips the rest of
						// that table's partitions.
						metastoreClient.addPartition(partition);
						System.out.println("Added partition " + partition.getValues()+ "from " + movable.toString() );
					}
					
					
					
				}
			}catch(Throwable ex) {
				System.out.println("Coudnt create table " + movable.toString() + "."+  ExceptionUtils.getStackTrace(ex));
			}
		
		}
	}

	/**
	 * Splits each line on commas and uses the first three fields; for example
	 * "sales,orders,archive" gives Movable(sales, orders, archive). A line with fewer than three
	 * fields throws ArrayIndexOutOfBoundsException, which stops main before the client is built.
	 * Extra fields are ignored.
	 */
	private static List<Movable> getMovables(List<String> lines) {
		List<Movable> movables = new ArrayList<Movable>();
		for(int i = 0 ; i < lines.size(); i++) {
			String[] splits = lines.get(i).split(",");
			movables.add(new Movable(splits[0], splits[1], splits[2]));
		}
		return movables;
	}

	private static ThriftHiveMetastoreClient initClient(String host,
			int port, String properties,  String clusterName) throws HiveMetastoreException {
		return new ThriftHiveMetastoreClient(host, port,getHiveConf(new Configuration(), properties), clusterName);
	}
	
	
	/**
	 * Fetches each partition by name with one metastore call per name. A null or empty name list
	 * gives an empty list, so move then creates only the table.
	 */
	private static List<Partition> getParitions(Movable movable) throws HiveMetastoreException {
		List<String> partitionNames = metastoreClient.getPartitionNames(movable.getCurrentDb(), movable.getTableName());
		List<Partition> partitions = new ArrayList<Partition>();
		if(CollectionUtils.isNotEmpty(partitionNames)) {
			for(String partitionName : partitionNames) {
				Partition partition = metastoreClient.getPartition(movable.getCurrentDb(), movable.getTableName(), partitionName);
				partitions.add(partition);
			}
		}
		return partitions;
	}

	
	private static Table getTable(Movable movable) throws HiveMetastoreException {
		return metastoreClient.getTable(movable.getCurrentDb(), movable.getTableName());
	}

	/**
	 * Turns on HIVE_SERVER2_USE_SSL only when is.ssl.enabled is true in the given Configuration;
	 * the default is false.
	 */
	private static HiveConf getHiveConf(Configuration configuration, String properties) {
		HiveConf hiveConf = new HiveConf();
		if (configuration.getBoolean("is.ssl.enabled", false)) {
			hiveConf.setVar(HiveConf.ConfVars.HIVE_SERVER2_USE_SSL, "true");
		}

		// properties come as "key1=value1;key2=value2"
		if (StringUtils.isNotEmpty(properties)) {
			String[] extraParams = properties.split(";");
			for (String extraParam : extraParams) {
				String[] keyValuePair = extraParam.split("=");
				// "a=b;c=d" sets two keys. "a=b=c" splits into three parts and is skipped, and so
				// is "a=" or "=b". " x = y " is stored as x and y after trimming.
				if (keyValuePair.length == 2) {
					String key = keyValuePair[0];
					String value = keyValuePair[1];
					if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
						hiveConf.set(key.trim(), value.trim());
					}
				}
			}
		}

		return hiveConf;
	}
	
	
}
