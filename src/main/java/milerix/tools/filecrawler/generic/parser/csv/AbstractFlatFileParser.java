/*
 * Base for parsers that read records from a flat-file input stream, holding the encoding, record
 * separator, buffer size and maximum record size, which are all fixed at construction. Subclasses
 * supply record iteration through hasNext and next, release the stream in close, and name their
 * own class through getParserClass, which the constructor logs.
 */
package milerix.tools.filecrawler.generic.parser.csv;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractFlatFileParser {

	protected final Charset encoding;
	protected final InputStream in;
	protected final String recordSeparator;
	protected final int fileStreamBufferSize;
	protected final int maximumRecordSize;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractFlatFileParser.class);

	/**
	 * Delegates to the full constructor with the FlatfileConstants defaults, so both paths resolve
	 * the charset and log in the same way.
	 */
	protected AbstractFlatFileParser(InputStream in) {
		this(in, 
			FlatfileConstants.DEFAULT_INPUT_FILE_ENCODING,
			FlatfileConstants.DEFAULT_RECORD_SEPARATOR, 
			FlatfileConstants.DEFAULT_BUFFER_SIZE, 
			FlatfileConstants.DEFAULT_MAXIMUM_RECORD_SIZE
		);
	}
	
	protected AbstractFlatFileParser(final InputStream in, final String encodingName, final String recordSeparator, final int fileStreamBufferSize, final int maximumRecordSize) {
		// Charset.forName throws for a null, illegal or unsupported name, so construction fails
		// before any field is assigned.
		this.encoding = Charset.forName(encodingName);
		this.in = in;
		this.fileStreamBufferSize = fileStreamBufferSize;
		this.maximumRecordSize = maximumRecordSize;
		this.recordSeparator = recordSeparator;
		
		// The subclass getParserClass runs here, before the subclass's own field initializers and
		// constructor body, so it must not depend on subclass state.
		LOGGER.info("Parser details:"+ this.getParserClass().getPackage().toString());
		LOGGER.info("Parser config details:"+ this.toString());
	}
	 
	protected Charset getEncoding() {
		return encoding;
	}
	
    public abstract boolean hasNext() ;
    
    public abstract Iterator<String> next(); 
    
    public abstract void close();
    
    public abstract Class<?> getParserClass();
 
	@Override
	public String toString() {
		return "AbstractFlatFileParser [encoding=" + encoding + ", in=" + in + ", recordSeparator=" + recordSeparator
				+ ", fileStreamBufferSize=" + fileStreamBufferSize + ", maximumRecordSize=" + maximumRecordSize + "]";
	}    
	
	
}
