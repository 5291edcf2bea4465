/*
 * Flat-file parser that yields no records: hasNext always returns false, next and getParserClass
 * return null, and close does nothing.
 */
package milerix.tools.filecrawler.generic.parser.csv;

import java.io.InputStream;
import java.util.Iterator;

public class CopyBookParser extends AbstractFlatFileParser {

	protected CopyBookParser(InputStream in) {
		super(in);
	}

	@Override
	public boolean hasNext() {
		return false;
	}

	@Override
	public Iterator<String> next() {
		return null;
	}

	@Override
	public void close() {

	}

	@Override
	public Class<?> getParserClass() {
		return null;
	}

}
