/*
 * Runs the get-ddl command, which samples a MapR-DB JSON table, infers a Hive schema from its
 * documents and emits the Hive DDL for an external table over it. run collects the table path,
 * Hive database, target table, key column, sample size and optional output file. It then hands
 * them to printDDL, which gets the statements from MaprDBUtils.getDDL, writes them to the file if
 * one was named, and logs each one. A missing --table-path, --schema or --hive-table ends the
 * process through MaprDBUtils.printUsage.
 */
package milerix.tools.maprdb;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class GetDDL {
    public static final Logger LOG = Logger.getLogger(GetDDL.class);
    public static final String COMMAND = "get-ddl";

    public static void main(String[] args) {
        run(args);
    }

    /**
     * OptionBuilder keeps its settings in static state that create() consumes and resets, so all
     * withLongOpt, withDescription and hasArg calls for one option must come before that option's
     * create() and must not interleave with another option's calls.
     */
    static void run(String[] args) {
        CommandLineParser parser = new BasicParser();
        Options options = new Options();
        OptionBuilder.withLongOpt( "help" );
        OptionBuilder.withDescription( "help" );
        options.addOption( OptionBuilder.create() );

        OptionBuilder.withLongOpt( "table-path" );
        OptionBuilder.withDescription( "path for maprdb table" );
        OptionBuilder.hasArg();
        options.addOption( OptionBuilder.create() );

        OptionBuilder.withLongOpt( "schema" );
        OptionBuilder.withDescription( "hive schema name" );
        OptionBuilder.hasArg();
        options.addOption( OptionBuilder.create() );

        OptionBuilder.withLongOpt( "hive-table" );
        OptionBuilder.withDescription( "name of the new target external table" );
        OptionBuilder.hasArg();
        options.addOption( OptionBuilder.create() );

        OptionBuilder.withLongOpt( "id-col" );
        OptionBuilder.withDescription( "the name of the id column. default is _id" );
        OptionBuilder.hasArg();
        options.addOption( OptionBuilder.create() );

        OptionBuilder.withLongOpt( "num-rows" );
        OptionBuilder.withDescription( "number of rows to generate schema" );
        OptionBuilder.hasArg();
        options.addOption( OptionBuilder.create() );

        OptionBuilder.withLongOpt( "out-path" );
        OptionBuilder.withDescription( "File path of the output file.If you want the output ddl to go to a " +
                "file" );
        OptionBuilder.hasArg();
        options.addOption( OptionBuilder.create() );


        // These are the defaults when an optional flag is absent: ten sampled rows, _id as the key
        // column, and an empty out-path, which means the DDL is only logged.
        String tablePath = "";
        int rowCount = 10;
        String hiveSchema = "";
        String hiveTableName = "";
        String idCol = "_id";
        String filePath = "";

        try {
            // parse the command line arguments
            CommandLine line = parser.parse( options, args );

            // printUsage exits the JVM with status 1, so --help prints usage and stops before any
            // table is read, even if other options are present.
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

            if( line.hasOption( "schema" ) ) {
                hiveSchema = line.getOptionValue( "schema" );
                LOG.info(String.format("hive schema is %s", hiveSchema));
            } else {
                System.err.println("hive schema name not specified");
                MaprDBUtils.printUsage(COMMAND, options);
            }

            if( line.hasOption( "hive-table" ) ) {
                hiveTableName = line.getOptionValue( "hive-table" );
                LOG.info(String.format("hive table name is %s", hiveTableName));
            } else {
                System.err.println("hive table name not specified");
                MaprDBUtils.printUsage(COMMAND, options);
            }

            if( line.hasOption( "id-col" ) ) {
                idCol = line.getOptionValue( "id-col" );
            }
            LOG.info(String.format("id-col is %s", idCol));

            if( line.hasOption( "out-path" ) ) {
                filePath = line.getOptionValue( "out-path" );
            }
            LOG.info(String.format("out-path is %s", filePath));

            // A non-numeric value throws NumberFormatException, which the generic catch below only
            // prints. A value of 0 or less never meets the sampler's zero check after
            // decrementing, so the whole table is sampled; for example, 0 becomes -1 after the
            // first row and keeps falling.
            if( line.hasOption( "num-rows" ) ) {
                rowCount = Integer.parseInt(line.getOptionValue( "num-rows" ));
            }
            LOG.info(String.format("num-rows is %s", rowCount));

            printDDL(tablePath, hiveSchema, hiveTableName, idCol, rowCount, filePath);

        }
        catch( ParseException exp ) {
            System.out.println( "Unexpected exception:" + exp.getMessage() );
            MaprDBUtils.printUsage(COMMAND, options);
        } catch (Exception exp) {
            System.out.println("Unexpected exception:" + exp.getMessage());
        }

    }


    /**
     * When filePath is non-empty, any existing file there is replaced by one holding a statement
     * per line. The statements are logged either way, so with an empty filePath the log is the
     * only output.
     */
    public static void printDDL(String tablePath, String dbName, String hiveTableName, String idCol, int rowCount, String filePath) throws IOException {
        List<String> ddl = MaprDBUtils.getDDL(tablePath, dbName, hiveTableName, idCol, rowCount);

        if (StringUtils.isNotEmpty(filePath)) {
            File file = MaprDBUtils.deleteAndCreate(filePath);
            FileUtils.writeLines(file, ddl);
        }

        for (String query : ddl) {
            LOG.info(query);
        }
    }
}
