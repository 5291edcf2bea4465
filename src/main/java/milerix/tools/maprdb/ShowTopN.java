/*
 * Runs the show command: it opens a MapR-DB table and logs its first documents as strings. run
 * parses --table-path and --num-rows (default 10), and showTopN then streams documents until the
 * count runs out, closing the stream and table afterwards.
 */
package milerix.tools.maprdb;

import com.mapr.db.Table;

import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;
import org.ojai.Document;
import org.ojai.DocumentStream;

public class ShowTopN {
    public static final Logger LOG = Logger.getLogger(ShowTopN.class);
    public static final String COMMAND = "show";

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

            // printUsage exits the JVM, so --help ends the run here.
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

            // Here the value only limits how many documents are logged. A value of 0 or less never
            // reaches the zero check in showTopN, so every document is logged.
            if( line.hasOption( "num-rows" ) ) {
                rowCount = Integer.parseInt(line.getOptionValue( "num-rows" ));
            }
            LOG.info(String.format("num-rows is %s", rowCount));

            showTopN(tablePath, rowCount);

        }
        catch( ParseException exp ) {
            System.out.println( "Unexpected exception:" + exp.getMessage() );
            MaprDBUtils.printUsage(COMMAND, options);
        } catch (Exception exp) {
            System.out.println("Unexpected exception:" + exp.getMessage());
        }

    }

    /**
     * Logs up to rowCount documents in the order find() returns them; for rowCount 2 and five
     * documents, two are logged and the loop breaks. A missing table throws IOException and an
     * empty one throws RuntimeException, and run prints both.
     */
    private static void showTopN(String tablePath, int rowCount) throws IOException {
        Table table = MaprDBUtils.getTable(tablePath);
        if (table == null) {
            throw new IOException("Table " + tablePath + " does not exist");
        }
        DocumentStream stream = null;
        try {
            stream = table.find();
            Iterator<Document> docs = stream.iterator();
            boolean atLeastOneRecord = false;
            while (docs.hasNext()) {
                atLeastOneRecord = true;
                Document doc = docs.next();
                LOG.info(doc.toString());
                rowCount--;
                if(rowCount == 0) {
                    break;
                }
            }

            // An empty table is treated as an error, with the same message as the sampling code in
            // MaprDBUtils.
            if (!atLeastOneRecord) {
                throw new RuntimeException("Cant detect schema for " + table.getPath() + ". It doesnt seem to have any " +
                        "docs.");
            }
        } finally {
            // The nested finally closes the stream before the table. The table is still closed if
            // closing the stream throws, or if find() failed and stream stayed null.
            try {
                if (stream != null) {
                    stream.close();
                }
            } finally {
                table.close();
            }
        }
    }

}
