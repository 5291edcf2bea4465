/*
 * Default CSV quote, escape and delimiter characters, plus the string keys that parsers use to
 * look up CSV and field settings in configuration.
 */
package milerix.tools.filecrawler.generic.parser.csv;

public class CSVConstants {

    public static final char DEFAULT_QUOTE_CHARACTER = '"';
    public static final char DEFAULT_ESCAPE_CHARACTER = '\\';
    public static final String DEFAULT_DELIMITER_CHARACTER = ",";
    /**
     * A char value of zero, set apart from the printable defaults above.
     */
    public static final char NULL_CHARACTER = '\0'; 
	
    public static final String CSV_OPEN_QUOTE_CHAR = "csv.openquotechar";
    public static final String CSV_CLOSE_QUOTE_CHAR = "csv.closequotechar";
    public static final String CSV_ESCAPE_CHAR = "csv.escapechar";
    /**
     * Lookups must use this exact spelling, because configuration entries match the stored string
     * and not the constant's name.
     */
    public static final String CSV_DELIMITER_CHAR = "csv.delimitierchar";
	public static final String CSV_MULTILINE_MODE = "csv.multiline.mode";
    
	/**
	 * From here on, several constant names differ from the key strings they hold, so search
	 * configuration by value.
	 */
	public static final String isFileName = "isFilename";
	public static final String fromFileName = "isExtractedFromFilename";
	public static final String extractionFromFilenameRegex = "extractionFromFilenameRegex";
	public static final String fileNameRegex = "regex";
	public static final String fileNameRegexExtractFormat = "extract";
	public static final String ORIGINAL_SQL_TYPE = "origSqlType";
	public static final String CVS_CMS_MILLIS_PARSE = "csv.default.df.cms.cvs";
	public static final String CSV_NULL_STRING = "csv.null.string";
	public static final String PARSE_TIME_AS_LOCALTIME = "parse.time.as.localtime";
	
}
