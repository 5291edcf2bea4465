/*
 * Holds the configuration key names, format type names and default values shared by the flat-file
 * parsers and their factory.
 */
package milerix.tools.filecrawler.generic.parser.csv;

import org.apache.commons.lang3.StringEscapeUtils;

public class FlatfileConstants {
    public static final String FLATFILE_MAXIMUM_RECORD_SIZE = "flatfile.maximumrecordsize";
    public static final String FLATFILE_RECORD_SEPERATOR = "flatfile.recordseparator";
    public static final String FLATFILE_BUFFER_SIZE="flatfile.buffersize";
    public static final String FLATFILE_INPUT_FILE_ENCODING="flatfile.inputfileencoding";
    public static final String FLATFILE_PARSER="flatfile.parser";
    public static final String FLATFILE_HEADER_COUNT="flatfile.header.count";
    public static final String FLATFILE_FOOTER_COUNT="flatfile.footer.count";
    public static final String FLATFILE_INPUT_SPLIT_SIZE="flatfile.input.splitsize";
    public static final String FLATFILE_TYPE="flatfile.type";
    public static final String FLATFILE_CSV="CSV";
    public static final String FLATFILE_FIXED_WIDTH="FIXED_WIDTH";
    public static final String DEFAULT_INPUT_FILE_ENCODING="UTF-8";
    /**
     * 64 * 1024 * 1024 = 67108864 bytes.
     */
    public static final int DEFAULT_MAXIMUM_RECORD_SIZE = 64 * 1024 * 1024;
    public static final int DEFAULT_BUFFER_SIZE = 64 * 1024;
    /**
     * StringEscapeUtils.escapeJava turns the carriage return and line feed into backslash
     * sequences, so this value is the four-character text \r\n, not the two control chars; it
     * equals CRLF below.
     */
    public static final String DEFAULT_RECORD_SEPARATOR= StringEscapeUtils.escapeJava("\r\n");
    public static final String SYBASE_INPUT_SPLIT_SIZE="sybase.input.splitsize";
    /**
     * CR, LF and CRLF are also escaped text, and the OpenCSV and Univocity constructors compare
     * the given record separator against these three values.
     */
    public static final String CR = StringEscapeUtils.escapeJava("\r");
    public static final String LF = StringEscapeUtils.escapeJava("\n");
    public static final String CRLF = StringEscapeUtils.escapeJava("\r\n");

    public static final String HANDLE_ZIPPED_FILES = "HANDLE_ZIPPED_FILES";
    public static final String FLATFILE_COPYBOOK="COPYBOOK";

    public static final String LAYOUTFILE_ENCODING = "layout.fileencoding";
    public static final String FILE_DIALECT="file.dialect";
    public static final String FILE_ORG="file.org";
    public static final String FILE_FONT="file.font";
    public static final String LAYOUTFILE_CONTENT = "layout.content";
    public static final String USE_COBOL_SPLITS = "use.cobol.splits";
    public static final String COBOL_SPLITS="cobol.splits";

}
