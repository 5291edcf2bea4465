/*
 * Picks and builds a flat-file parser from a parser name and returns it as an
 * AbstractFlatFileParser, which callers read through hasNext/next as one column iterator per
 * record. The main getParser first checks the delimiter against the parser name, then switches on
 * the name. The four delimited names (COMMONS, JACKSON, OPENCSV, UNIVOCITY) get the quote, escape,
 * delimiter, separator and size arguments. JRECORD reads only the stream and the Hadoop
 * Configuration. The two fixed-width names take their column layout and padding from the
 * Configuration, plus the encoding, separator and sizes. The shorter getParser overloads fill in
 * FlatfileConstants defaults and delegate to the main one.
 */
package milerix.tools.filecrawler.generic.parser.csv;

import com.google.common.base.Throwables;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.filecrawler.generic.parser.copybook.JRecordParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;

public class FlatFileParserFactory {
    /**
     * quote and escape are unboxed to char for the four delimited parsers, so a null there throws
     * NullPointerException; the JRECORD and fixed-width branches never read them.
     */
    public static AbstractFlatFileParser getParser(String parser, InputStream in, String encodingName, Character quote,
                                                   Character escape, String delimiter, String recordSeparator,
                                                   int fileStreamBufferSize, int maximumRecordSize,
                                                   Configuration configuration) {
        // Runs before the switch, so the delimiter check applies to every name other than
        // UNIVOCITY, including JRECORD and the fixed-width names.
        validate(parser, delimiter);
        // Case labels match exactly, so a lower-case name such as "univocity" passes validate but
        // reaches default and throws.
        switch (parser) {
            case "COMMONS": {
                return new CommonsCSVParser(in, encodingName, quote, escape,
                        delimiter, recordSeparator, fileStreamBufferSize, maximumRecordSize);
            }
            case "JACKSON": {
                return new JacksonCSVParser(in, encodingName, quote, escape,
                        delimiter, recordSeparator, fileStreamBufferSize, maximumRecordSize);
            }
            case "OPENCSV": {
                return new OpenCSVParser(in, encodingName, quote, escape,
                        delimiter, recordSeparator, fileStreamBufferSize, maximumRecordSize);
            }
            case "UNIVOCITY": {
                return new UnivocityCSVParser(in, encodingName, quote, escape,
                        delimiter, recordSeparator, fileStreamBufferSize, maximumRecordSize);
            }
            case "JRECORD": {
                return createNewJrecordInstance(in, configuration);
            }
            case "UNIVOCITY_FIXED_WIDTH": {
                return getUniVocityFixedWidthParser(configuration, in, encodingName, recordSeparator,
                        fileStreamBufferSize, maximumRecordSize);
            }
            case "IW_FIXED_WIDTH": {
                return getIWFixedWidthParser(configuration, in, encodingName, recordSeparator,
                        fileStreamBufferSize, maximumRecordSize);
            }
            default: {
                throw new IWException("Parser " + parser + " is not supported!");
            }
        }
    }

    private static void validate(String parser, String delimiter) {
        // For example, delimiter "||" with "COMMONS" throws, while "||" with "univocity" in any
        // case, or "," with any name, passes; a null delimiter always passes.
        if (((parser.equalsIgnoreCase("UNIVOCITY") == false) && delimiter != null && delimiter.length() > 1)) {
            throw new IWException("Only UNIVOCITY parser supports multichar delimiter. Please change the parser to UNIVOCITY and try again");
        }

    }

    private static UnivocityFixedWidthParser getUniVocityFixedWidthParser(Configuration configuration, InputStream in, String encodingName, String recordSeparator, int fileStreamBufferSize, int maximumRecordSize) {
        // Configuration.get returns null for a missing key, so fixedwidth.paddingcharacter must be
        // set and non-empty; only its first char is used.
        Character paddingChar = configuration.get("fixedwidth.paddingcharacter").charAt(0);
        List<StartPositionAndWidth> startPositionAndWidthList = FixedWidthUtil.deserializeList(configuration.get("fixedwidth.column.startposandwidth"));
        Character commentStartChar = null;
        // The comment start is optional and stays null when the key is absent.
        if (configuration.get("fixedwidth.comment.start")!=null){
            commentStartChar = configuration.get("fixedwidth.comment.start").charAt(0);
        }
        // Both flags default to true when their keys are unset.
        boolean skipCharactersUntilNewLine = configuration.getBoolean("fixedwidth.skipcharsuntilnewline", true);
        boolean rowEndsWithNewLine = configuration.getBoolean("fixedwidth.rowendwithsnewline", true);
        return new UnivocityFixedWidthParser(in,encodingName,recordSeparator, fileStreamBufferSize,
                maximumRecordSize, paddingChar, startPositionAndWidthList, commentStartChar, skipCharactersUntilNewLine, rowEndsWithNewLine);
    }
    /**
     * Reads the same keys as the Univocity variant; the IWFixedWidthParser constructor can throw
     * the checked UnsupportedEncodingException for an unknown encoding name, so it is caught here.
     */
    private static IWFixedWidthParser getIWFixedWidthParser(Configuration configuration, InputStream in, String encodingName, String recordSeparator, int fileStreamBufferSize, int maximumRecordSize) {
        try {
            Character paddingChar = configuration.get("fixedwidth.paddingcharacter").charAt(0);
            List<StartPositionAndWidth> startPositionAndWidthList = FixedWidthUtil.deserializeList(configuration.get("fixedwidth.column.startposandwidth"));
            Character commentStartChar = null;
            if (configuration.get("fixedwidth.comment.start") != null) {
                commentStartChar = configuration.get("fixedwidth.comment.start").charAt(0);
            }
            boolean skipCharactersUntilNewLine = configuration.getBoolean("fixedwidth.skipcharsuntilnewline", true);
            boolean rowEndsWithNewLine = configuration.getBoolean("fixedwidth.rowendwithsnewline", true);
            return new IWFixedWidthParser(in, encodingName, recordSeparator, fileStreamBufferSize,
                    maximumRecordSize, paddingChar, startPositionAndWidthList, commentStartChar, skipCharactersUntilNewLine,
                    rowEndsWithNewLine);
        } catch (UnsupportedEncodingException e) {
            // Throwables.propagate rethrows the exception wrapped in a RuntimeException and never
            // returns, so the return below is only there for the compiler.
            Throwables.propagate(e);
        }
        return null;
    }

    private static JRecordParser createNewJrecordInstance(InputStream in, Configuration configuration) {
        // Each value comes straight from the configuration and is null when its key is missing,
        // except USE_COBOL_SPLITS: Boolean.parseBoolean yields true only for "true" in any case,
        // so an absent key means false.
        String fileDialect = configuration.get(FlatfileConstants.FILE_DIALECT);
        String fileORG = configuration.get(FlatfileConstants.FILE_ORG);
        String font = configuration.get(FlatfileConstants.FILE_FONT);
        String layoutContent = configuration.get(FlatfileConstants.LAYOUTFILE_CONTENT);
        boolean useCobolSplits = Boolean.parseBoolean(configuration.get(FlatfileConstants.USE_COBOL_SPLITS));
        String cobolSplits = configuration.get(FlatfileConstants.COBOL_SPLITS);
        return new JRecordParser(in, fileDialect, fileORG, font, layoutContent, useCobolSplits, cobolSplits);

    }

    /**
     * Uses UTF-8, quote '"', escape '\\', delimiter ",", the escaped CRLF separator, a 64 KB
     * buffer and a 64 MB maximum record size.
     */
    public static AbstractFlatFileParser getParser(String parser, InputStream in, Configuration conf) {
        return getParser(parser, in, FlatfileConstants.DEFAULT_INPUT_FILE_ENCODING, '"', '\\', ",", FlatfileConstants.DEFAULT_RECORD_SEPARATOR,
                FlatfileConstants.DEFAULT_BUFFER_SIZE, FlatfileConstants.DEFAULT_MAXIMUM_RECORD_SIZE, conf);
    }

    /**
     * This overload takes the delimiter before quote and escape; the call reorders them into the
     * main signature.
     */
    public static AbstractFlatFileParser getParser(String parser, InputStream in, String encodingName, String delimiter,
                                                   Character quote, Character escapeChar, Configuration conf) {
        return getParser(parser, in, encodingName, quote, escapeChar, delimiter, FlatfileConstants.DEFAULT_RECORD_SEPARATOR, FlatfileConstants.DEFAULT_BUFFER_SIZE, FlatfileConstants.DEFAULT_MAXIMUM_RECORD_SIZE, conf);
    }

    /**
     * Same defaults as the overload above, except that the caller sets the maximum record size.
     */
    public static AbstractFlatFileParser getParser(String parser, InputStream in, String encodingName, String delimiter,
                                                   Character quote, Character escapeChar, int max_record_size, Configuration conf) {
        return getParser(parser, in, encodingName, quote, escapeChar, delimiter, FlatfileConstants.DEFAULT_RECORD_SEPARATOR, FlatfileConstants.DEFAULT_BUFFER_SIZE, max_record_size, conf);
    }

    /**
     * Manual demo: joins four sample lines with '\n', parses them with UNIVOCITY (escape '&', max
     * record size 2048) and prints each row as a header-to-value map.
     */
    public static void main(String[] args) throws Exception {
        List<byte[]> source = new ArrayList<>();
        List<String> hrrow = new ArrayList<>();
        hrrow.add("col1");
        hrrow.add("col2");
        hrrow.add("col3");
        source.add("a,b,c".getBytes());
        source.add("c,d,e".getBytes());
        source.add("£g£|£h£|£i£//".getBytes());
        source.add("null record".getBytes());
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (byte[] line : source) {
            baos.write(line, 0, line.length);
            baos.write('\n');
        }

        byte[] bytes = baos.toByteArray();
        InputStream io = new ByteArrayInputStream(bytes);
        AbstractFlatFileParser parser = FlatFileParserFactory.getParser
                ("UNIVOCITY", io, "UTF-8", ",", '"', '&', 2048, new Configuration());
        int j = 0;
        while (parser.hasNext()) {
            // j walks the source lines in step with the parsed rows, so each printed error row
            // carries the raw line it came from, as long as each line yields one record.
            String currentrecord = new String(source.get(j));
            Iterator<String> cols = parser.next();
            // The case-insensitive TreeMap makes header lookups ignore case and prints the keys in
            // sorted order.
            Map<String, String> valueMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            int i = 0;
            while (cols.hasNext()) {
                // Values are paired with headers by position, first column to col1.
                String key = hrrow.get(i);
                String value = cols.next();
                valueMap.put(key, value);
                i++;
            }
            // A row with fewer columns than the three headers, such as "null record" with one
            // column, is marked as an error and keeps its raw text.
            if (valueMap.size() != hrrow.size()) {
                valueMap.put("isErrorrecord", "true");
                valueMap.put("error_record", currentrecord);
            }
            System.out.println(valueMap);
            j++;
        }
    }

}
