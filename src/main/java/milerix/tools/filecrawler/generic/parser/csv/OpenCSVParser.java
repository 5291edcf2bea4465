/*
 * Parses delimited text with opencsv's CSVReader, using a single-char delimiter, a quote and an
 * escape. The constructor accepts only the escaped CR, LF or CRLF separator constants and throws
 * for anything else. hasNext reads the next row into nextline, and next returns an iterator over
 * that row, so each next must follow a hasNext.
 */
package milerix.tools.filecrawler.generic.parser.csv;

import com.google.common.collect.Iterators;
import au.com.bytecode.opencsv.CSVReader;

import milerix.tools.ExceptionHandling.IWException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

public class OpenCSVParser extends AbstractFlatFileParser {
    protected final char quote;
    protected final char escape;
    protected final char delimiter;
    CSVReader reader;
    String[] nextline = null;
    protected OpenCSVParser(InputStream in) {
        this(in,FlatfileConstants.DEFAULT_INPUT_FILE_ENCODING,'"','\\',",",FlatfileConstants.DEFAULT_RECORD_SEPARATOR,FlatfileConstants.DEFAULT_BUFFER_SIZE,FlatfileConstants.DEFAULT_MAXIMUM_RECORD_SIZE);
    }

    protected OpenCSVParser(
            InputStream in,
            String encodingName, char quote, char escape, String delimiter, String recordSeparator, int fileStreamBufferSize,
            int maximumRecordSize) {
        super(in, encodingName, recordSeparator, fileStreamBufferSize, maximumRecordSize);
        this.quote = quote;
        this.escape = escape;
        // Only the first char of the delimiter is used.
        this.delimiter = delimiter.charAt(0);
        // The comparison is against escaped text, so the default separator passes, but a raw
        // one-char "\n" differs from LF and is rejected.
        if(!(recordSeparator.equals(FlatfileConstants.CR) || recordSeparator.equals(FlatfileConstants.LF) || recordSeparator.equals(FlatfileConstants.CRLF))){
            throw new IWException("record separator"+recordSeparator+"is not supported with opencsv parser");
        }
        try {
            // The record separator is not passed to CSVReader; it only controls whether
            // construction succeeds.
            reader = new CSVReader(new InputStreamReader(in,encodingName),delimiter.charAt(0),quote,escape);
        } catch (UnsupportedEncodingException e) {
            throw new IWException(e);
        }
    }

    @Override
    public boolean hasNext() {
        try {
            // At end of input nextline becomes null and the method returns false.
            return (nextline=reader.readNext())!=null;
        } catch (IOException e) {
            throw new IWException();
        }
    }

    @Override
    public Class<?> getParserClass() {
        return CSVReader.class;
    }

    @Override
    public Iterator<String> next() {
        return Iterators.forArray(nextline);
    }

    @Override
    public void close()  {
        try {
            reader.close();
        } catch (IOException e) {
            // Close failures are printed, not thrown.
            e.printStackTrace();
        }
    }
}
