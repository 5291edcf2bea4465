/*
 * Parses delimited text with a Jackson CsvMapper. WRAP_AS_ARRAY makes each row come back as a
 * String[]. The schema and the MappingIterator over the stream are built in the constructor.
 * hasNext and next delegate to that iterator.
 */
package milerix.tools.filecrawler.generic.parser.csv;

import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvParser;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import milerix.tools.ExceptionHandling.IWException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Iterator;

public class JacksonCSVParser extends AbstractFlatFileParser {
    protected final char quote;
    protected final char escape;
    protected final char delimiter;
    MappingIterator<String[]> iterator;
    CsvMapper csvMapper;

    protected JacksonCSVParser(InputStream in) {
        this(in, FlatfileConstants.DEFAULT_INPUT_FILE_ENCODING, '"', '\\', ",", FlatfileConstants.DEFAULT_RECORD_SEPARATOR,FlatfileConstants.DEFAULT_BUFFER_SIZE,FlatfileConstants.DEFAULT_MAXIMUM_RECORD_SIZE);
    }

    public JacksonCSVParser(
            InputStream in, String encodingName, char quote, char escape, String delimiter, String recordSeparator,
            int fileStreamBufferSize, int maximumRecordSize) {
        super(in, encodingName, recordSeparator, fileStreamBufferSize, maximumRecordSize);
        this.quote = quote;
        this.escape = escape;
        // Only the first char of the delimiter is used; an empty delimiter throws
        // StringIndexOutOfBoundsException.
        this.delimiter = delimiter.charAt(0);
        csvMapper = new CsvMapper();
        csvMapper.enable(CsvParser.Feature.WRAP_AS_ARRAY);
        try {
            // The record separator is handed to the schema as given, without unescaping.
            CsvSchema schema = csvMapper.schema().withColumnSeparator(delimiter.charAt(0))
                    .withEscapeChar(escape)
                    .withQuoteChar(quote)
                    .withLineSeparator(recordSeparator);
            iterator = csvMapper.readerFor(String[].class).with(schema).readValues(new InputStreamReader(in, encoding));
        } catch (IOException e) {
            throw new IWException("Error while initializing jackson parser");
        }
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public Iterator<String> next() {
        // Here next, not hasNext, advances the iterator, so hasNext can be called repeatedly
        // without losing rows.
        return Arrays.asList(iterator.next()).iterator();
    }

    @Override
    public void close() {

    }

    @Override
    public Class<?> getParserClass() {
        // Reports the Jackson mapper class rather than this wrapper class.
        return CsvMapper.class;
    }
}
