/*
 * Reads fixed-layout COBOL records from a stream and exposes each record as a row of trimmed
 * string values, one per copybook field in start-position order. The constructor parses the
 * copybook text twice: once through CopybookIOUtils to get and sort the field list, and once
 * through a JRecord COBOL IO builder that creates the reader for the data stream. hasNext reads
 * and decodes the next record into shared state, which next then hands out. Callers must therefore
 * call hasNext exactly once before each next, and close releases the reader.
 */
package milerix.tools.filecrawler.generic.parser.copybook;

import co.cask.hydrator.plugin.batch.CopybookIOUtils;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.filecrawler.generic.parser.csv.AbstractFlatFileParser;
import milerix.tools.filecrawler.generic.parser.csv.FlatfileConstants;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sf.JRecord.Common.IFieldDetail;
import net.sf.JRecord.Details.AbstractLine;
import net.sf.JRecord.Details.LayoutDetail;
import net.sf.JRecord.External.ExternalRecord;
import net.sf.JRecord.IO.AbstractLineReader;
import net.sf.JRecord.JRecordInterface1;
import net.sf.JRecord.def.IO.builders.ICobolIOBuilder;

import org.apache.commons.collections.iterators.ArrayIterator;
import org.apache.commons.csv.CSVParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JRecordParser extends AbstractFlatFileParser {

    protected final char quote;
    protected final char escape;
    protected final String delimiter;

    /**
     * Column order used for every row, built once in the constructor from the parsed layout.
     */
    private Map<String, IFieldDetail> sortedFields;
    private final boolean useCobolSplits;
    private final String cobolSplits;

    protected String layoutContent;
    protected String fileFont;
    protected String fileDialect;
    protected String fileORG;
    /**
     * The last record read and its decoded values; hasNext writes both and next reads current.
     */
    AbstractLine currentLine;
    String[] current;

    AbstractLineReader reader;

    private static final Logger LOGGER = LoggerFactory
            .getLogger(JRecordParser.class.getName());

    public JRecordParser(final InputStream in, String fileDialect,
                                         String fileORG, String fileFont, String layoutContent,
                                         boolean useCobolSplits, String cobolSplits) {
        // Uses the FlatfileConstants defaults for encoding, record separator, buffer size and
        // maximum record size, plus a double-quote, a backslash escape and a comma delimiter; only
        // the COBOL-specific settings come from the caller.
        this(in, FlatfileConstants.DEFAULT_INPUT_FILE_ENCODING, '"',
                '\\', ",",
                FlatfileConstants.DEFAULT_RECORD_SEPARATOR,
                FlatfileConstants.DEFAULT_BUFFER_SIZE,
                FlatfileConstants.DEFAULT_MAXIMUM_RECORD_SIZE, fileDialect,
                fileORG, fileFont, layoutContent, useCobolSplits, cobolSplits);
    }

    protected JRecordParser(final InputStream in,
                                            final String encodingName, final char quote, final char escape,
                                            final String delimiter, final String recordSeparator,
                                            final int fileStreamBufferSize, final int maximumRecordSize,
                                            String fileDialect, String fileORG, String fileFont,
                                            String layoutContent, boolean useCobolSplits, String cobolSplits) {
        super(in, encodingName, recordSeparator, fileStreamBufferSize,
                maximumRecordSize);
        this.quote = quote;
        this.escape = escape;
        this.delimiter = delimiter;
        this.fileDialect = fileDialect;
        this.fileORG = fileORG;
        this.fileFont = fileFont;
        this.layoutContent = layoutContent;
        this.useCobolSplits = useCobolSplits;
        this.cobolSplits = cobolSplits;

        try {
            InputStream inputStream = new ByteArrayInputStream(
                    layoutContent.getBytes());
            BufferedInputStream bufferedInputStream = new BufferedInputStream(
                    inputStream);
            ExternalRecord rec = CopybookIOUtils.getExternalRecord(
                    bufferedInputStream, fileFont);
            LayoutDetail layout = CopybookIOUtils.getLayoutDetail(rec);
            Map<String, IFieldDetail> fields = layout.getFieldNameMap();
            sortedFields = sortFields(fields);

            // Builds the reader from a fresh copy of the layout bytes under the copybook name
            // "REQUEST", with that name dropped from field names. It takes the font reported by
            // the first layout parse, and reads file organization and dialect as integers from
            // their strings. A non-numeric fileORG or fileDialect throws NumberFormatException,
            // which the IOException handler below does not catch.
            ICobolIOBuilder iob = JRecordInterface1.COBOL
                    .newIOBuilder(new ByteArrayInputStream(layoutContent.getBytes()), "REQUEST").setDropCopybookNameFromFields(true).setFont(
                            layout.getFontName()).setFileOrganization(
                                    Integer.parseInt(fileORG)).setDialect(
                                            Integer.parseInt(fileDialect));

            // The data stream gets its own buffer here; calling close on the parser closes this
            // reader.
            reader = iob.newReader(new BufferedInputStream(in));
        } catch (IOException e) {
            LOGGER.info("Error while initializing parser");
            throw new IWException(e);
        }
    }

    /**
     * Uses the same stable, ascending-position ordering as CopybookUtils.sortFields, so equal
     * positions keep the layout map's iteration order.
     */
    private static Map<String, IFieldDetail> sortFields(Map<String, IFieldDetail> fields) {
        List<Map.Entry<String, IFieldDetail>> list = new LinkedList<>(fields.entrySet());

        Collections.sort(list, new Comparator<Map.Entry<String, IFieldDetail>>() {
            public int compare(Map.Entry<String, IFieldDetail> o1,
                               Map.Entry<String, IFieldDetail> o2) {
                if(o1.getValue().getPos() < o2.getValue().getPos())  return -1;
                else if (o1.getValue().getPos() > o2.getValue().getPos()) return  1;
                else return 0;
            }
        });

        HashMap<String, IFieldDetail> sortedMap = new LinkedHashMap<>();
        for (Map.Entry<String, IFieldDetail> entry : list) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }
        return sortedMap;
    }

    /**
     * Advances the reader, so each call consumes one record and two calls without next skip a row.
     * End of input is either a null line or an exception whose message is exactly "No more records
     * available"; any other error is wrapped in IWException.
     */
    @Override
    public boolean hasNext() {
        try {
            currentLine = reader.read();
            if(currentLine == null) {
                return false;
            }
            current = parseLine(currentLine, sortedFields);
            return true;
        } catch (Exception ex) {
            if("No more records available".equals(ex.getMessage())) {
                return false;
            }
            throw new IWException(ex);
        }
    }

    /**
     * Looks up each field by name on the line, in the map's order, and trims its text. If any
     * lookup fails, the error is only logged and the values gathered so far are returned. A bad
     * record therefore yields a shorter row rather than an exception; for example, a failure on
     * the third of five fields gives two values.
     */
    private static String[] parseLine(AbstractLine line, Map<String,IFieldDetail> fields) throws Exception {
        List<String> values = new ArrayList<>();
        try {
            for (Map.Entry e : fields.entrySet()) {
                IFieldDetail val = (IFieldDetail) (e.getValue());
                String colVal = getValue(val, line);
                values.add(colVal.trim());
            }
        } catch (Exception e) {
            LOGGER.info("Unable to parse " +
                    "the line :" + line.getFullLine() +
                    " according to layout");
        }
        return values.toArray(new String[values.size()]);
    }

    private static String getValue(IFieldDetail val, AbstractLine line) {
        return line.getFieldValue(val.getName()).asString();
    }

    /**
     * Only wraps the values decoded by the last hasNext and reads nothing itself, so repeated
     * calls replay the same row.
     */
    @Override
    public Iterator<String> next() {
        return new ArrayIterator(current);
    }

    /**
     * An IOException from the reader is printed and swallowed, so close never throws it to the
     * caller.
     */
    @Override
    public void close() {
        try {
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Class<?> getParserClass() {
        return CSVParser.class;
    }

    /**
     * Shows only the stream and the dialect and organization strings, not the layout content or
     * the font.
     */
    @Override
    public String toString() {
        return "JRecordFlatFileParser [in=" + in + ", fileDialect="
                + fileDialect + ", fileORG=" + fileORG + "]";
    }


}
