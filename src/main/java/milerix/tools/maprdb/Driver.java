/*
 * Dispatches on the first argument, which names a command; the remaining arguments go to that
 * command's run method. No arguments, an unknown name or any exception thrown by a command prints
 * the usage list.
 */
package milerix.tools.maprdb;

import java.util.Arrays;

/**
 * 
 * Driver class that hands of the control to different classes based on the command
 *
 */

public class Driver {

	public static void main(String[] argv) {
		try {

			if (argv.length == 0) {
				printUsage();
				return;
			}
			String command = argv[0];
			if ("get-tables".equals(command)) {
				GetTables.run(subArray(argv, 1, argv.length - 1));
			} else if ("get-type-info".equals(command)) {
				GetTypeInfo.run(subArray(argv, 1, argv.length - 1));
			} else if ("show".equals(command)) {
				ShowTopN.run(subArray(argv, 1, argv.length - 1));
			} else if ("get-ddl".equals(command)) {
				GetDDL.run(subArray(argv, 1, argv.length - 1));
			} else if (CreateTablesFile.COMMAND.equals(command)) {
				CreateTablesFile.run(subArray(argv, 1, argv.length - 1));
			} else if (CreateTablesFromFile.COMMAND.equals(command)) {
				CreateTablesFromFile.run(subArray(argv, 1, argv.length - 1));
			} else if (CreateTables.COMMAND.equals(command)) {
				CreateTables.run(subArray(argv, 1, argv.length - 1));
			} else {
				System.out.println("unrecognized command " + command);
				printUsage();
			}

		} catch (Exception e) {
			printUsage();

		}
	}

	private static void printUsage() {
		System.out.println("try the following..");
		System.out.println("    get-tables --help");
		System.out.println("    get-type-info --help");
		System.out.println("    show --help");
		System.out.println("    get-ddl --help");
		System.out.println("    " + CreateTablesFile.COMMAND + " --help");
		System.out.println("    " + CreateTablesFromFile.COMMAND + " --help");
		System.out.println("    " + CreateTables.COMMAND + " --help");

	}
	

	/**
	 * end is inclusive, so copyOfRange receives end + 1; subArray(argv, 1, argv.length - 1) drops
	 * the command name, turning [get-ddl, --help] into [--help] and a lone command into an empty
	 * array.
	 */
	public static <T> T[] subArray(T[] array, int beg, int end) {
		return Arrays.copyOfRange(array, beg, end + 1);
	}
}
