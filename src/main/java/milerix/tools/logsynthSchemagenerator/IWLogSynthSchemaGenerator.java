/*
 * Turns a CSV of column name and type pairs into a log-synth schema, which is a JSON array with
 * one field object per column, and logs it. main reads the path and the row count. For each row it
 * lowercases both cells, picks one of the static generate methods by type, and appends that
 * method's object followed by a separator. Rows with an unknown type are dropped. The row count is
 * kept in a static field that the numeric generator reads, so it must be set before any row is
 * processed.
 */
package milerix.tools.logsynthSchemagenerator;

import com.opencsv.CSVReader;

import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IWLogSynthSchemaGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(IWLogSynthSchemaGenerator.class.getName());
    /**
     * Defaults to 100 and is replaced by the second argument. It is the max of every int field.
     */
    private static long numRows = 100;

    /**
     * For colName "cust_id" this gives {"name":"cust_id","class":"id"}.
     */
    static String generateIdField(String colName) {
        StringBuilder fieldSchema = new StringBuilder("{");
        fieldSchema.append("\"name\":").append("\"").append(colName).append("\",");
        fieldSchema.append("\"class\":").append("\"").append("id").append("\"");
        fieldSchema.append("}");
        return fieldSchema.toString();
    }

    static String generateNumField(String colName) {
        StringBuilder fieldSchema = new StringBuilder("{");
        fieldSchema.append("\"name\":").append("\"").append(colName).append("\",");
        fieldSchema.append("\"class\":").append("\"").append("int").append("\",");
        // The range runs from 1 to numRows, so with 500 rows the output is "min":1,"max":500.
        fieldSchema.append("\"min\":").append("1,").append("\"max\":").append(numRows);
        fieldSchema.append("}");
        return fieldSchema.toString();
    }

    static String generateDateField(String colName) {
        StringBuilder fieldSchema = new StringBuilder("{");
        fieldSchema.append("\"name\":").append("\"").append(colName).append("\",");
        fieldSchema.append("\"class\":").append("\"").append("date").append("\",");
        fieldSchema.append("\"format\":").append("\"").append("yyyy-MM-dd").append("\",");
        fieldSchema.append("\"start\":").append("\"").append("2010-01-01").append("\",");
        fieldSchema.append("\"end\":").append("\"").append("2016-01-01").append("\"");
        fieldSchema.append("}");
        return fieldSchema.toString();
    }

    /**
     * Weights three values, colName_0 to colName_2, at 0.3 each plus UNKNOWN at 0.1, summing to
     * 1.0. For "city" that is "city_0":0.3,"city_1":0.3,"city_2":0.3,"UNKNOWN":0.1.
     */
    static String generateStringField(String colName) {
        StringBuilder fieldSchema = new StringBuilder("{");
        fieldSchema.append("\"name\":").append("\"").append(colName).append("\",");
        fieldSchema.append("\"class\":").append("\"").append("string").append("\",");
        fieldSchema.append("\"dist\":");
        fieldSchema.append("{");
        for (int i = 0; i < 3; i++) {
            fieldSchema.append("\"").append(colName).append("_" + i).append("\":").append("0.3,");
        }
        fieldSchema.append("\"UNKNOWN\":").append("0.1");
        fieldSchema.append("}");
        fieldSchema.append("}");
        return fieldSchema.toString();
    }

    static String generateNameField(String colName) {
        StringBuilder fieldSchema = new StringBuilder("{");
        fieldSchema.append("\"name\":").append("\"").append(colName).append("\",");
        fieldSchema.append("\"class\":").append("\"").append("name").append("\",");
        fieldSchema.append("\"type\":").append("\"first_last\"");
        fieldSchema.append("}");
        return fieldSchema.toString();
    }

    public static void main(String[] args) throws IOException {
        try {
            // A wrong argument count prints usage and exits with status 0, not an error code.
            if (args.length != 2) {
                LOGGER.info("Usage: GenerateLogSynthSchema <file_path> <num_rows> \n" + "Exiting.");
                System.exit(0);
            }
            String filePath = args[0];
            // A non-numeric count throws here and ends in the catch below with exit code 1.
            numRows = Long.parseLong(args[1]);
            List<String> numberTypes = Arrays.asList("number", "int");
            List<String> dateTypes = Arrays.asList("date", "timestamp");
            List<String> stringTypes = Arrays.asList("varchar", "varchar2", "char", "clob", "bfile", "string");
            StringBuilder tableSchema = new StringBuilder("[\n");
            CSVReader reader = new CSVReader(new FileReader(filePath));
            String[] nextLine;
            while ((nextLine = reader.readNext()) != null) {
                // Each row needs at least two cells, and a shorter row throws and ends the run.
                // Lowercasing lets the type lists hold lowercase names only.
                String colName = nextLine[0].trim().toLowerCase();
                String colType = nextLine[1].trim().toLowerCase();
                if (colType.equalsIgnoreCase("id")) {        // Id type
                    tableSchema.append(generateIdField(colName));
                } else if (numberTypes.contains(colType)) {  // Number type
                    tableSchema.append(generateNumField(colName));
                } else if (dateTypes.contains(colType)) {    // Date or timestamp type
                    tableSchema.append(generateDateField(colName));
                } else if (stringTypes.contains(colType)) {  // String type
                    // Column names containing "name", and all clob or bfile columns, get name
                    // fields. So ("first_name","varchar") and ("notes","clob") become names, while
                    // ("city","varchar") becomes a weighted string.
                    if (!colName.contains("name") && !colType.equalsIgnoreCase("CLOB") &&
                            !colType.equalsIgnoreCase("BFILE")) {
                        tableSchema.append(generateStringField(colName));
                    } else {                                 // Name type
                        tableSchema.append(generateNameField(colName));
                    }
                } else {
                    // Skips the separator too, so an unknown type such as "blob" leaves no entry
                    // and no stray comma.
                    continue;
                }
                tableSchema.append(",\n");
            }
            // Deletes only the comma of the last ",\n", keeping the newline. For example "...},\n"
            // becomes "...}\n". With no field written, "[\n" stays as it is.
            if (tableSchema.length() > 2)
                tableSchema.delete(tableSchema.length() - 2, tableSchema.length() - 1);
            // With no field written, the output is "[\n]".
            tableSchema.append("]");
            LOGGER.info(tableSchema.toString());
            LOGGER.info("Use this JSON to generate log-synth schema.");
        } catch (Exception ex) {
            // Any failure, including a missing file, is printed and exits with status 1.
            LOGGER.info("Exception occured while generating log-synth schema: ");
            ex.printStackTrace();
            System.exit(1);
        }
    }
}
