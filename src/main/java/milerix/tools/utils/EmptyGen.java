/*
 * Command-line tool that replaces the contents of an ORC location with a single empty ORC file
 * carrying the same Hive schema. main takes --table-id, resolved to a location through IWPathUtil,
 * or --path, and passes it to run. run reads the schema from the existing data, writes an empty
 * file with that schema in the parent directory, deletes the location and moves the empty file
 * into it.
 */
package milerix.tools.utils;

import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;
import milerix.tools.hadoop.hdfs.HDFSUtils;

import java.io.IOException;
import java.util.UUID;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.bson.types.ObjectId;

public class EmptyGen {
  public static final String USAGE_COMMAND_STR = "Usage: yarn jar <jar name> " + EmptyGen.class.getName();

  public static void main(String[] args) {
    CommandLineParser parser = new BasicParser();

    Options options = new Options();
    OptionBuilder.withLongOpt("help");
    OptionBuilder.withDescription("help");
    options.addOption(OptionBuilder.create());
    OptionBuilder.withLongOpt("table-id");
    OptionBuilder.withDescription("id of the table. Path would be inferred from the table id");
    OptionBuilder.hasArg();
    options.addOption(OptionBuilder.create());
    OptionBuilder.withLongOpt("path");
    OptionBuilder.withDescription("if table id is not provided this given hdfs path would be used.");
    OptionBuilder.hasArg();
    options.addOption(OptionBuilder.create());

    try {
      CommandLine line = parser.parse(options, args);
      // printUsage calls System.exit(1), so --help ends the program here even when other options
      // are given.
      if (line.hasOption("help")) {
        printUsage(USAGE_COMMAND_STR, options);
      }

      String path = "";
      if (line.hasOption("table-id")) {
        String tableId = line.getOptionValue("table-id");
        path = IWPathUtil.getSourceTableMergedHivePath(new ObjectId(tableId), "orc");
      }else if(line.hasOption("path")){
        path = line.getOptionValue("path");
      }else{
        // With neither option, printUsage exits, so run is never reached with the empty path.
        System.err.println("Neither table-id nor path is provided. Please specify at least one of these two. See usage!!");
        printUsage(USAGE_COMMAND_STR, options);
      }
      run(path);

    } catch (ParseException e) {
      // Any parse error prints usage and exits with status 1.
      printUsage(USAGE_COMMAND_STR, options);
    }
  }



  private static void run(String loc) {
    try {
      System.out.println("Path is " + loc);
      Configuration configuration = new Configuration();
      Path path = new Path(loc);
      FileSystem fs = null;
      try {
        // A path without a scheme resolves to the local file system; that is rejected and, like
        // any other failure here, the catch falls back to the default FileSystem from a fresh
        // Configuration.
        fs = path.getFileSystem(configuration);
        if (fs instanceof LocalFileSystem) {
          throw new RuntimeException("Path "
              + loc
              + " doesnt have a scheme.path.getFileSystem() returned a org.apache.hadoop.fs.LocalFileSystem object");
        }
      } catch (Throwable ex) {
        fs = FileSystem.get(new Configuration());
      }

      FormatUtils orcUtils = FormatUtilsFactory.getFormatUtil("orc");
      // The schema must be read before the location is deleted below; the ObjectId passed is a new
      // one.
      TypeInfo info = orcUtils.getHiveSchema(path, fs, new ObjectId());
      System.out.println("Type Info:" + info.toString());
      Path parent = path.getParent();
      String uuid = UUID.randomUUID().toString();
      // The temp file goes in the parent directory with a random name, so it survives the delete
      // of loc and is unlikely to clash with existing files.
      Path tempPath = new Path(parent, "schema_" + uuid + ".orc");
      orcUtils.writeEmptyFile(configuration, tempPath, info);
      System.out.println("Wrote schema to " + tempPath);
      HDFSUtils.delete(loc);
      HDFSUtils.move(tempPath, new Path(path, tempPath.getName()), fs);
      System.out.println("moved " + tempPath.toString() + " to " + path.toString()) ;
    } catch (IOException ex) {
      // IO failures surface as unchecked exceptions, ending the tool with a stack trace.
      throw new RuntimeException(ex);
    }
  }

  public static void printUsage(String command, Options options) {
    HelpFormatter formatter = new HelpFormatter();
    formatter.printHelp(command, options);
    System.exit(1);
  }
}
