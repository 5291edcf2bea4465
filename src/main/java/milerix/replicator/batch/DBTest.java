/*
 * Tests one JDBC connection to a Postgres database, with optional SSL trust and key stores given
 * on the command line. main parses the options, copies any store paths and passwords into the
 * standard javax.net.ssl system properties, and turns on SSL debug logging. It then prints where
 * the driver class was loaded from, and opens one connection through StaticDbConnectionFactory and
 * closes it.
 */
package milerix.replicator.batch;

import milerix.replicator.db.StaticDbConnectionFactory;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class DBTest {

	private static final String JDBC_URL = "jdbc-url";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String TRUSTSTORE = "truststore";
	private static final String TRUSTSTORE_PASSWORD = "truststore-password";
	private static final String KEYSTORE = "keystore";
	private static final String KEYSTORE_PASSWORD = "keystore-password";

	public static void main(String[] args) throws SQLException, ClassNotFoundException {
		CommandLineParser cmdLineParser = new BasicParser();
		Options options = constructOptions();

		String dbType = null;
		CommandLine commandLine = null;
		// Username and password default to empty strings when their options are absent; jdbcUrl
		// needs no default because the option is required.
		String jdbcUrl = null,username = "", password = "";

		try {
			// Parsing fails when jdbc-url is missing, because constructOptions marks it required.
			commandLine = cmdLineParser.parse(options, args);
		} catch (ParseException exp) {
			System.err.println("Encountered exception while parsing using GnuParser: ");
			exp.printStackTrace();
			printUsage(options, System.out);
			// Exiting here keeps commandLine from being used while it is still null.
			System.exit(1);
		}
		if (commandLine.hasOption(JDBC_URL)) {
			jdbcUrl = commandLine.getOptionValue(JDBC_URL);
		}
		
		if (commandLine.hasOption(USERNAME)) {
			username = commandLine.getOptionValue(USERNAME);
		}
		
		if (commandLine.hasOption(PASSWORD)) {
			password = commandLine.getOptionValue(PASSWORD);
		}

		// The JSSE default context reads these properties when it is first built, so they are set
		// before any connection is attempted.
		if (commandLine.hasOption(TRUSTSTORE)) {
			System.setProperty("javax.net.ssl.trustStore", commandLine.getOptionValue(TRUSTSTORE));
		}
		if (commandLine.hasOption(TRUSTSTORE_PASSWORD)) {
			System.setProperty("javax.net.ssl.trustStorePassword", commandLine.getOptionValue(TRUSTSTORE_PASSWORD));
		}
		if (commandLine.hasOption(KEYSTORE)) {
			System.setProperty("javax.net.ssl.keyStore", commandLine.getOptionValue(KEYSTORE));
		}
		if (commandLine.hasOption(KEYSTORE_PASSWORD)) {
			System.setProperty("javax.net.ssl.keyStorePassword", commandLine.getOptionValue(KEYSTORE_PASSWORD));
		}
		
		// Makes the SSL layer print handshake and certificate details to the console during
		// getConnection.
		System.setProperty("javax.net.debug", "ssl");

		dbType = "postgres";
		// print where the postgres driver class is loaded from
		Class<?> driverClass = Class.forName("org.postgresql.Driver");
		// Turns org.postgresql.Driver into the resource /org/postgresql/Driver.class, so location
		// names the jar or directory the class came from.
		URL location = driverClass.getResource('/' + driverClass.getName().replace('.', '/') + ".class");
		System.out.println("jdbc url" + jdbcUrl);
		System.out.println("location" + location.toString());
		
		StaticDbConnectionFactory factory = new StaticDbConnectionFactory(dbType, jdbcUrl,username, password);
		Connection connection = null;
		// A failed getConnection propagates its SQLException out of main; the finally block closes
		// only a connection that was actually opened.
		try {
			connection = factory.getConnection();
			System.err.println("connected...");
		} finally {
			if (connection != null) {
				connection.close();
			}
		}

	}

	public static Options constructOptions() {
		Options options = new Options();

		OptionBuilder.withLongOpt(JDBC_URL);
		OptionBuilder.withDescription("the jdbc url to connect to the required database.");
		OptionBuilder.hasArg();
		OptionBuilder.isRequired();
		// withArgName sets only the label shown for the argument in the usage text; the options
		// are still matched by their long names.
		OptionBuilder.withArgName("j");
		options.addOption(OptionBuilder.create());
		
		
		OptionBuilder.withLongOpt(USERNAME);
		OptionBuilder.withDescription("username of the database");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("u");
		options.addOption(OptionBuilder.create());
		
		
		OptionBuilder.withLongOpt(PASSWORD);
		OptionBuilder.withDescription("password to access the db");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("p");
		options.addOption(OptionBuilder.create());
		
		OptionBuilder.withLongOpt(TRUSTSTORE);
		OptionBuilder.withDescription("path of the truststore");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("t");
		options.addOption(OptionBuilder.create());
		
		OptionBuilder.withLongOpt(TRUSTSTORE_PASSWORD);
		OptionBuilder.withDescription("password of the truststore");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("tp");
		options.addOption(OptionBuilder.create());
		
		OptionBuilder.withLongOpt(KEYSTORE);
		OptionBuilder.withDescription("path of the keystore");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("k");
		options.addOption(OptionBuilder.create());
		
		
		OptionBuilder.withLongOpt(KEYSTORE_PASSWORD);
		OptionBuilder.withDescription("password of the keystore");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("kp");
		options.addOption(OptionBuilder.create());

		
		return options;
	}
	
	/**
	 * Prints a usage summary wrapped at 80 columns. The writer is flushed but not closed, because
	 * closing it would also close the stream it wraps, such as System.out.
	 */
	public static void printUsage(Options options, OutputStream out) {
		PrintWriter writer = new PrintWriter(out);
		HelpFormatter usageFormatter = new HelpFormatter();
		usageFormatter.printUsage(writer, 80, "Usage:" + "<jar name> " + DBTest.class.getName(), options);
		writer.flush();
	}

}
