/*
 * Runs the get-type-info command: it reads a table path and an optional row count, samples that
 * many documents from the MapR-DB table, and logs the Hive TypeInfo inferred from them. The schema
 * comes from MaprDBUtils.getTableSchema, which opens and closes the table itself.
 */
package milerix.tools.maprdb;

import java.io.IOException;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.log4j.Logger;

public class GetTypeInfo {
    public static final Logger LOG = Logger.getLogger(GetTypeInfo.class);
    public static final String COMMAND = "get-type-info";

    public static void main(String[] args) {
        run(args);
    }

    public static void run(String[] args) {
        CommandLineParser parser = new BasicParser();
        Options options = new Options();
        OptionBuilder.withLongOpt( "help" );
        OptionBuilder.withDescription( "help" );
        options.addOption( OptionBuilder.create() );

        OptionBuilder.withLongOpt( "table-path" );
        OptionBuilder.withDescription( "path for maprdb table" );
        OptionBuilder.hasArg();
        options.addOption( OptionBuilder.create() );

        OptionBuilder.withLongOpt( "num-rows" );
        OptionBuilder.withDescription( "number of rows to generate schema" );
        OptionBuilder.hasArg();
        options.addOption( OptionBuilder.create() );

        String tablePath = "";
        int rowCount = 10;

        try {
            // parse the command line arguments
            CommandLine line = parser.parse( options, args );

            // printUsage calls System.exit(1), so --help ends the run before the table is read.
            if( line.hasOption( "help" ) ) {
                MaprDBUtils.printUsage(COMMAND, options);
            }

            if( !line.hasOption( "table-path" ) ) {
                System.err.println("table-path not specified");
                MaprDBUtils.printUsage(COMMAND, options);
                return;
            }
            tablePath = line.getOptionValue( "table-path" );
            LOG.info(String.format("table path is %s", tablePath));

            // The default is 10 sampled rows. A value of 0 or less never stops the sampler early,
            // so the whole table is scanned, and a non-numeric value is caught below and only
            // printed.
            if( line.hasOption( "num-rows" ) ) {
                rowCount = Integer.parseInt(line.getOptionValue( "num-rows" ));
            }
            LOG.info(String.format("num-rows is %s", rowCount));

            printSchema(tablePath, rowCount);

        }
        catch( ParseException exp ) {
            System.out.println( "Unexpected exception:" + exp.getMessage() );
            MaprDBUtils.printUsage(COMMAND, options);
        } catch (Exception exp) {
            System.out.println("Unexpected exception:" + exp.getMessage());
        }

    }

    /**
     * getTableSchema throws IOException when no table exists at the path and RuntimeException when
     * the table has no documents. run catches both and prints their messages.
     */
    private static void printSchema(String tablePath, int rowCount) throws IOException {
        TypeInfo schema = MaprDBUtils.getTableSchema(tablePath, rowCount);
        LOG.info("Schema: ");
        LOG.info(schema.toString());
    }
}
