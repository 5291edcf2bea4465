/*
 * Parses delimited text with univocity's CsvParser, configured in the constructor, which also
 * starts parsing over the stream. The delimiter is passed as a String, so this parser alone
 * accepts multi-char delimiters through the factory. hasNext parses the next row into current, and
 * next wraps it, so each next must follow a hasNext. The record separator is checked against the
 * escaped CR, LF and CRLF constants, but it is not put into the settings.
 */
package milerix.tools.filecrawler.generic.parser.csv;

import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.utils.IngestionFileSystemUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

import org.apache.commons.collections.iterators.ArrayIterator;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.Path;

public class UnivocityCSVParser extends AbstractFlatFileParser {
    protected final char quote;
    protected final char escape;
    protected final String delimiter;
    CsvParser parser;
    String[] current;

    protected UnivocityCSVParser(InputStream in) {
        this(in, FlatfileConstants.DEFAULT_INPUT_FILE_ENCODING, '"', '\\', ",", FlatfileConstants.DEFAULT_RECORD_SEPARATOR,FlatfileConstants.DEFAULT_BUFFER_SIZE,FlatfileConstants.DEFAULT_MAXIMUM_RECORD_SIZE);
    }

    protected UnivocityCSVParser(InputStream in, String encodingName, char quote, char escape, String delimiter, String recordSeparator, int fileStreamBufferSize, int maximumRecordSize) {
        super(in, encodingName, recordSeparator, fileStreamBufferSize, maximumRecordSize);
        this.quote = quote;
        this.escape = escape;
        this.delimiter = delimiter;
        if(!(recordSeparator.equals(FlatfileConstants.CR) || recordSeparator.equals(FlatfileConstants.LF) || recordSeparator.equals(FlatfileConstants.CRLF))){
            throw new IWException("record separator"+recordSeparator+"is not supported with commons parser");
        }
        CsvParserSettings settings = new CsvParserSettings();
        // Quoted empty values come back as an empty string.
        settings.setEmptyValue("");
        settings.setMaxCharsPerColumn(maximumRecordSize);
        // A row with more than 10000 columns makes parsing fail, which hasNext rethrows as
        // IWException.
        settings.setMaxColumns(10000);
        // This later call replaces the earlier one, so each column is capped at 1048576 chars
        // whatever maximumRecordSize is.
        settings.setMaxCharsPerColumn(1048576); //1MB
        settings.getFormat().setDelimiter(delimiter);
        settings.getFormat().setQuote(quote);
        settings.getFormat().setQuoteEscape(escape);
        // The escape char also escapes itself.
        settings.getFormat().setCharToEscapeQuoteEscaping(escape);
        settings.setParseUnescapedQuotesUntilDelimiter(false);
        parser = new CsvParser(settings);
        parser.beginParsing(new InputStreamReader(in, encoding));
    }

    @Override
    public boolean hasNext() {
        try {
            // parseNext returns null at end of input, which leaves current null.
            current = parser.parseNext();
            if (current != null)
                return true;
            return false;
        } catch (Throwable ex) {
            throw new IWException(ex);
        }

    }

    @Override
    public Iterator<String> next() {
        return new ArrayIterator(current);
    }

    @Override
    public void close()  {
            parser.stopParsing();
    }

    @Override
    public Class<?> getParserClass() {
        return UnivocityCSVParser.class;
    }


    /**
     * Manual demo: parses one file from the default file system with all defaults, printing each
     * column followed by "##" and then the column count of each row.
     */
    public static void main(String[] args) throws IllegalArgumentException, IOException {
        FSDataInputStream in = IngestionFileSystemUtil.getDefaultFileSystem().open(new Path("/Users/exampleuser/Desktop/trivia/a.csv"));
        final UnivocityCSVParser parser = new UnivocityCSVParser(in);
        while (parser.hasNext()) {
            Iterator<String> cols = parser.next();
            int i=0;
            while (cols.hasNext()) {
                System.out.print(cols.next() + "##");
                i++;
            }
            System.out.println();
            System.out.println(i);
        }
    }
}
