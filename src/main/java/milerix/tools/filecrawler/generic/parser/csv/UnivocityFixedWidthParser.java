/*
 * Reads fixed-width records from a byte stream through the univocity FixedWidthParser and hands
 * each record out as an iterator over its field strings. The constructor turns the list of start
 * positions and widths into the field layout. It applies the padding, comment, trailing-character
 * and newline settings and starts parsing straight away. Callers then call hasNext, which fetches
 * the next record into current, before each next, which iterates over that record; close stops
 * parsing. Since hasNext itself consumes a record, calling it twice without next skips one.
 */
package milerix.tools.filecrawler.generic.parser.csv;

import com.univocity.parsers.fixed.FixedWidthFields;
import com.univocity.parsers.fixed.FixedWidthFormat;
import com.univocity.parsers.fixed.FixedWidthParser;
import com.univocity.parsers.fixed.FixedWidthParserSettings;

import milerix.tools.ExceptionHandling.IWException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.iterators.ArrayIterator;

public class UnivocityFixedWidthParser extends AbstractFlatFileParser {

    char paddingChar;
    /**
     * Field layout in the caller's order; after construction it is only read back by toString.
     */
    List<StartPositionAndWidth> startPositionAndWidths;
    FixedWidthParser parser;
    /**
     * Record fetched by the latest hasNext and shared with next; null before the first call and
     * once input runs out.
     */
    String[] current;

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("UnivocityFixedWidthParser{");
        sb.append("encoding=").append(encoding);
        sb.append(", recordSeparator='").append(recordSeparator).append('\'');
        sb.append(", fileStreamBufferSize=").append(fileStreamBufferSize);
        sb.append(", maximumRecordSize=").append(maximumRecordSize);
        sb.append(", paddingChar=").append(paddingChar);
        sb.append(", startPositionAndWidths=").append(startPositionAndWidths);
        sb.append(", parser=").append(parser);
        sb.append(", current=").append(Arrays.toString(current));
        sb.append('}');
        return sb.toString();
    }

    public UnivocityFixedWidthParser(InputStream inputStream,
                                     String inEncoding,
                                     String recordSeparator,
                                     int fileStreamBufferSize, int maximumRecordSize, char paddingCharacter, List<StartPositionAndWidth> startPositionAndWidthList,   Character commentStarter,
                                                Boolean skipTraillingCharactersUntilNewLine,
                                                boolean setRecordEndsOnNewline
                                     ) {
        super(inputStream, inEncoding, recordSeparator, fileStreamBufferSize, maximumRecordSize);
        paddingChar = paddingCharacter;
        startPositionAndWidths = startPositionAndWidthList;

        int[] array = new int[startPositionAndWidthList.size()];

        // Starts with no fields, so the loop below adds each entry as an explicit start and end
        // pair rather than as a bare width.
        FixedWidthFields lengths = new FixedWidthFields(new int[0]);

        for(int i =0; i < startPositionAndWidthList.size(); i++)
        {
            array[i] = startPositionAndWidthList.get(i).getWidth();
            int startPos = startPositionAndWidthList.get(i).getStartPosition();
            // End is start plus width, so an entry with start 5 and width 3 becomes the range 5 to
            // 8.
            int endPos = startPos + startPositionAndWidthList.get(i).getWidth();
            lengths.addField(startPos,endPos);
        }

        FixedWidthParserSettings settings = new FixedWidthParserSettings(lengths);
        // Only CR, LF or CRLF pass; any other separator stops construction before a parser exists,
        // and a null separator fails here with a NullPointerException from equals.
        if(!recordSeparator.equals(FlatfileConstants.CR) && !recordSeparator.equals(FlatfileConstants.LF) && !recordSeparator.equals(FlatfileConstants.CRLF)){
            throw new IWException("record separator"+recordSeparator+"is not supported with UnivocityFixedWidthParser");
        }
        settings.getFormat().setPadding(paddingCharacter);
        // Whitespace trimming is off at both ends, so spaces in field values are kept rather than
        // trimmed by the parser.
        settings.setIgnoreTrailingWhitespaces(false);
        settings.setIgnoreLeadingWhitespaces(false);
        // Without a comment starter the format keeps the library's default comment setting.
        if(commentStarter != null){
        settings.getFormat().setComment(commentStarter);
        }
        // The Boolean argument is unboxed here, so passing null throws a NullPointerException.
        settings.setSkipTrailingCharsUntilNewline(skipTraillingCharactersUntilNewLine);
        settings.setRecordEndsOnNewline(setRecordEndsOnNewline);

        parser = new FixedWidthParser(settings);
        // Decodes with the inherited encoding field rather than the inEncoding argument; parsing
        // begins here, so the stream is already in use once construction returns.
        parser.beginParsing(new InputStreamReader(inputStream, encoding));

    }

    public boolean hasNext() {


        try {
            // parseNext returns null at end of input, which becomes false here.
            current = parser.parseNext();
            if(current != null) {
                return true;
            }
            return false;
        }
        catch (Throwable ex)
        {
            // Any failure, errors included since Throwable is caught, comes out as an IWException
            // wrapping the cause.
            throw new IWException(ex);
        }
    }

    public Iterator<String> next() {
        // Iterates the fields of the record the last hasNext fetched; repeated calls without
        // hasNext give the same record again.
        return new ArrayIterator(current);
    }

    public void close() {
        // Ends the parse begun in the constructor.
        parser.stopParsing();
    }

    public Class<?> getParserClass() { return UnivocityFixedWidthParser.class;}

}
