/*
 * Runs the get-tables command: it requires --base-path, lists the MapR-DB tables under that folder
 * through MaprDBUtils.listTables, and logs each table's name. The table handles that come back
 * open are closed after logging.
 */
package milerix.tools.maprdb;

import com.mapr.db.Table;
import com.mapr.db.exceptions.DBException;

import java.io.IOException;
import java.util.List;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;
import org.json.JSONException;

public class GetTables {
    public static final Logger LOG = Logger.getLogger(GetTables.class);
    public static final String COMMAND = "get-tables";

    public static void main(String[] args) {
        run(args);
    }

    static void run(String[] args) {
        CommandLineParser parser = new BasicParser();
        Options options = new Options();
        OptionBuilder.withLongOpt( "help" );
        OptionBuilder.withDescription( "help" );
        options.addOption( OptionBuilder.create() );

        OptionBuilder.withLongOpt( "base-path" );
        OptionBuilder.withDescription( "base path for maprdb tables" );
        OptionBuilder.hasArg();
        options.addOption( OptionBuilder.create() );

        String basePath = "";
        try {
            // parse the command line arguments
            CommandLine line = parser.parse( options, args );

            // printUsage exits with status 1, so --help stops the program here.
            if( line.hasOption( "help" ) ) {
                MaprDBUtils.printUsage(COMMAND, options);
            }

            // The listing runs only when --base-path is present; otherwise usage is printed and
            // the process exits.
            if( line.hasOption( "base-path" ) ) {
                basePath = line.getOptionValue( "base-path" );
                LOG.info(String.format("base path is %s", basePath));

                printTableList(basePath);

            } else {
                System.err.println("base-path not specified");
                MaprDBUtils.printUsage(COMMAND, options);
                return;
            }

        }
        catch( ParseException exp ) {
            System.out.println( "Unexpected exception:" + exp.getMessage() );
            MaprDBUtils.printUsage(COMMAND, options);
        } catch (Exception exp) {
            System.out.println("Unexpected exception:" + exp.getMessage());
        }
    }

    /**
     * Each Table from listTables is open, so the finally block closes every one even if logging a
     * name throws. An empty folder gives an empty list, so nothing is logged or closed.
     */
    private static void printTableList(String basePath) throws DBException, IOException, JSONException {
        List<Table> tables = MaprDBUtils.listTables(basePath);
        try {
            for (Table table : tables) {
                LOG.info(table.getName());
            }
        } finally {
            for (Table table : tables) {
                table.close();
            }
        }
    }
}
