/*
 * Reads fixed-width text records line by line through a BufferedReader built over the input stream
 * with the given encoding. Blank lines, lines made only of padding, and comment lines are skipped.
 * Each other line is cut into columns by the configured start positions and widths, and padding is
 * stripped from both ends of each column. hasNext does the reading and stores the record in
 * current, and next only wraps that record, so callers must call hasNext once before each next; a
 * second hasNext skips a record.
 */
package milerix.tools.filecrawler.generic.parser.csv;

import milerix.tools.ExceptionHandling.IWException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.iterators.ArrayIterator;

public class IWFixedWidthParser extends AbstractFlatFileParser {
    private char paddingChar;
    private List<StartPositionAndWidth> startPositionAndWidths;
    /**
     * The record read by the last hasNext; null before the first call and after the input ends.
     */
    private String[] current;
    private Character commentStarter;
    private boolean setRecordEndsOnNewline;
    private Boolean skipTraillingCharactersUntilNewLine;
    private BufferedReader bufferedReader;

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("IWFixedWidthParser{");
        sb.append("encoding=").append(encoding);
        sb.append(", recordSeparator='").append(recordSeparator).append('\'');
        sb.append(", fileStreamBufferSize=").append(fileStreamBufferSize);
        sb.append(", maximumRecordSize=").append(maximumRecordSize);
        sb.append(", paddingChar=").append(paddingChar);
        sb.append(", startPositionAndWidths=").append(startPositionAndWidths);
        sb.append(", current=").append(Arrays.toString(current));

        sb.append('}');
        return sb.toString();
    }

    public IWFixedWidthParser(InputStream in, String encodingName, String recordSeparator, int fileStreamBufferSize,
                              int maximumRecordSize, char paddingCharacter,
                              List<StartPositionAndWidth> startPositionAndWidthList, Character commentStarter,
                              Boolean skipTraillingCharactersUntilNewLine, boolean setRecordEndsOnNewline) throws UnsupportedEncodingException {
        super(in, encodingName, recordSeparator, fileStreamBufferSize, maximumRecordSize);
        this.paddingChar = paddingCharacter;
        this.startPositionAndWidths = startPositionAndWidthList;
        // '/' is the default comment starter when none is configured
        if (commentStarter == null)
            this.commentStarter = '/';
        else
            this.commentStarter = commentStarter;
        this.setRecordEndsOnNewline = setRecordEndsOnNewline;
        this.skipTraillingCharactersUntilNewLine = skipTraillingCharactersUntilNewLine;
        // Lines are split by BufferedReader.readLine, which ends a line at \n, \r or \r\n; the
        // recordSeparator argument does not take part in that split.
        bufferedReader = new BufferedReader(new InputStreamReader(in, encodingName));
    }

    /**
     * A record is produced only when setRecordEndsOnNewline is true and a non-comment line
     * remains. Otherwise this returns null, which callers treat as end of input. An IOException
     * is rethrown as IWException.
     */
    public String[] parseNext() {
        try {
            if (setRecordEndsOnNewline) {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    //check comment line
                    if (!isCommentLine(line)) {
                        return parseLine(line);
                    }
                    // Skipped comment and blank lines are consumed by this loop.
                }
            }
            return null;
        } catch (IOException e) {
            throw new IWException(e);
        }
    }

    @Override
    public boolean hasNext() {
        try {
            // Each call consumes one record, so hasNext is not idempotent.
            current = parseNext();
            if (current != null)
                return true;
            return false;
        } catch (Throwable ex) {
            throw new IWException(ex);
        }
    }

    @Override
    public void close() {
        try {
            // Errors raised while closing are ignored.
            bufferedReader.close();
        } catch (Exception e) {

        }
    }

    @Override
    public Class<?> getParserClass() {
        return IWFixedWidthParser.class;
    }

    @Override
    public Iterator<String> next() {
        // The commons-collections ArrayIterator is a raw type, so it is returned through an
        // unchecked conversion.
        return new ArrayIterator(current);
    }

    /**
     * Start positions are 0-based, and end is clipped to the line length. For example, start 5 and
     * width 4 on a 7-char line give chars 5 and 6. A start at or past the line end, as for
     * trailing columns left off a short line, gives an empty column.
     */
    public String[] parseLine(String line) {
        int lineLength = line.length();
        // The array is sized by the layout, so every record has the same column count whatever the
        // line length. Characters past the last column are dropped: with one column at start 0,
        // width 10, a 15-char line keeps chars 0 to 9.
        String[] stringList = new String[startPositionAndWidths.size()];
        for (int i = 0; i < startPositionAndWidths.size(); i++) {
            int start = startPositionAndWidths.get(i).getStartPosition();
            int end = Math.min(lineLength, start + startPositionAndWidths.get(i).getWidth());
            String col = line.substring(Math.min(start, lineLength), end);
            col = validateData(col, paddingChar);
            stringList[i] = col;
        }
        return stringList;
    }

    private String validateData(String data, char padding) {
        return trim(data, padding);
    }

    /**
     * Strips only leading and trailing padding and keeps it inside the value: with padding '*',
     * "**ab*c**" becomes "ab*c". When every char is padding, i ends past j and the result is the
     * empty string.
     */
    private static String trim(String s, char padding) {
        int i = 0;
        String emptyString = "";
        while (i < s.length() && s.charAt(i) == padding) {
            i++;
        }
        int j = s.length() - 1;
        while (j >= 0 && s.charAt(j) == padding) {
            j--;
        }
        if (i <= j)
            s = s.substring(i, j + 1);
        else
            s = emptyString;
        return s;
    }

    /**
     * Leading padding is skipped first. An empty or all-padding line counts as a comment, so it is
     * skipped. Otherwise the first non-padding char decides: with padding ' ' and starter '/', "
     * // x" is a comment and "  a/b" is not.
     */
    private boolean isCommentLine(String line) {
        try {
            boolean isComment = false;
            int i = 0;
            while (i < line.length() && line.charAt(i) == this.paddingChar)
                i++;
            if (i>=line.length()){
                return true;
            }
            if (i < line.length() && line.charAt(i) == this.commentStarter)
                isComment = true;
            return isComment;
        } catch (Exception e) {
        }
        return false;
    }
}
