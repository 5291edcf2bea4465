/*
 * Adapts Apache Commons CSV to the flat-file parser contract. The constructor checks the record
 * separator, builds a CSVFormat from the quote, escape and first delimiter character, and reads
 * the input through the encoding held by the superclass. Callers must call hasNext before each
 * next, because hasNext is what reads the next record into current and next only hands out that
 * record's fields. The static helpers open gzip or zip input from a local or Hadoop file system,
 * check the zip signature, extract entries, and print each entry's records through this parser.
 */
package milerix.tools.filecrawler.generic.parser.csv;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.hadoop.hdfs.HDFSUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.IOUtils;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class CommonsCSVParser extends AbstractFlatFileParser {

	protected final char quote;
	protected final char escape;
	/**
	 * Only the first character of the delimiter string passed to the constructor is kept.
	 */
	protected final char delimiter;

	CSVParser parser;
	/**
	 * Record read by the most recent successful hasNext; it is null until then, so calling next
	 * before hasNext throws a NullPointerException.
	 */
	CSVRecord current;

	/**
	 * Uses a double-quote quote, a backslash escape and a comma delimiter, with the
	 * FlatfileConstants defaults for encoding, separator, buffer size and record size.
	 */
	protected CommonsCSVParser(InputStream in) {
		this(in, FlatfileConstants.DEFAULT_INPUT_FILE_ENCODING, '"', '\\', ",", FlatfileConstants.DEFAULT_RECORD_SEPARATOR, FlatfileConstants.DEFAULT_BUFFER_SIZE, FlatfileConstants.DEFAULT_MAXIMUM_RECORD_SIZE);
	}

	/**
	 * Prints a gzip-compressed CSV twice, once read through the JVM and once through the local
	 * Hadoop file system. It then checks that a second file starts with the zip signature and
	 * prints every file entry inside it; a non-zip file ends the run with a RuntimeException.
	 */
	public static void main(String[] args) throws IllegalArgumentException, IOException {
		String filePath = "/Users/sampleuser/Desktop/trivia/csv/berlin.csv.gz";
		printEntry(new GZIPInputStream(new FileInputStream(new File(filePath))), filePath);

		FileSystem fs = HDFSUtils.getLocalFileSystem();
		printEntry(new GZIPInputStream(fs.open(new Path(filePath))), filePath);

		Path file = new Path("/Users/sampleuser/Desktop/trivia/milerix.sql");
		InputStream in = fs.open(file);
		if (!isZip(in)) {
			throw new RuntimeException("not a zip " + file);
		}
		// The probe stream is closed and printAllZippedCsvs reopens the file by path, so the bytes
		// read while probing are not lost.
		in.close();
		printAllZippedCsvs(file, fs, fs);
	}

	/**
	 * Writes each entry under targetPath on outputFs, making directories as they appear, and
	 * returns an open stream on the first written file whose size is positive. Entries whose size
	 * is -1 (unknown to the zip stream) or 0 are written but not returned. If no such entry
	 * exists, including in an empty archive, it throws a RuntimeException.
	 */
	private static InputStream extractFirst(Path zipFile, FileSystem inputFs, FileSystem outputFs, Path targetPath) {
		try {
			FSDataInputStream in = inputFs.open(zipFile);
			ZipInputStream zis = new ZipInputStream(in);

			ZipEntry ze = null;
			while ((ze = zis.getNextEntry()) != null) {
				Path stagingPath = new Path(targetPath.toString() + "/" + ze.getName());

				if (ze.isDirectory()) {
					if (outputFs.exists(stagingPath)) {
						System.out.println(stagingPath + " already exists, skipping");
						continue;
					}
					outputFs.mkdirs(stagingPath);
					continue;
				}

				System.out.println("extracting " + ze.getName() + " to " + stagingPath);

				if (stagingPath.getParent() != null && !outputFs.exists(stagingPath.getParent())) {
					outputFs.mkdirs(stagingPath.getParent());
				}
				OutputStream os = outputFs.create(stagingPath);
				IOUtils.copy(zis, os);
				IOUtils.closeQuietly(os);

				if (ze.getSize() > 0) {
					zis.close();
					return outputFs.open(stagingPath);
				}
			}
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
		throw new RuntimeException("");
	}

	private static void printAllZippedCsvs(Path zipFile, FileSystem inputFs, FileSystem outputFs) {
		ZipInputStream zis = null;
		try {
			InputStream in = inputFs.open(zipFile);
			zis = new ZipInputStream(in);
			// get zipped file list entry
			long offset = 0;
			ZipEntry ze = null;
			while ((ze = zis.getNextEntry()) != null) {

				if (ze.isDirectory()) {
					continue;
				}
				// ZipInputStream yields only the current entry's bytes until getNextEntry, so each
				// parse stops at the entry's end. printEntry never closes its parser, which keeps
				// zis open for the following entry.
				printEntry(zis, ze.getName());
				offset += ze.getSize();
			}

		} catch (Throwable ex) {
			throw new RuntimeException(ex);
		} finally {
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public static byte[] MAGIC = new byte[] { 'P', 'K', 0x3, 0x4 };

	/**
	 * Returns true only when the first MAGIC.length bytes equal MAGIC. A stream without mark
	 * support is wrapped in a BufferedInputStream so that mark and reset work. End of stream reads
	 * -1, which casts to a byte that is not in MAGIC, so a file shorter than four bytes gives
	 * false, as does any IOException.
	 */
	private static boolean isZip(InputStream in) {
		if (!in.markSupported()) {
			in = new BufferedInputStream(in);
		}
		boolean isZip = true;
		try {
			in.mark(MAGIC.length);
			for (int i = 0; i < MAGIC.length; i++) {
				if (MAGIC[i] != (byte) in.read()) {
					isZip = false;
					break;
				}
			}
			in.reset();
		} catch (IOException e) {
			isZip = false;
		}
		return isZip;
	}

	/**
	 * Prints a line with the name, then each record on its own line with its fields separated by
	 * spaces, parsing with the default quote, escape and comma settings.
	 */
	private static void printEntry(InputStream zis, String name) throws IOException {
		System.out.println(name + "--------------------");
		CommonsCSVParser parser = new CommonsCSVParser(zis);
		Iterator<String> cols;
		while (parser.hasNext()) {
			cols = parser.next();
			while (cols.hasNext()) {
				System.out.print(cols.next() + " ");
			}
			System.out.println();
		}
	}

	protected CommonsCSVParser(InputStream in, String encodingName, char quote, char escape, String delimiter, String recordSeparator,
			int fileStreamBufferSize, int maximumRecordSize) {
		super(in, encodingName, recordSeparator, fileStreamBufferSize, maximumRecordSize);

		this.quote = quote;
		this.escape = escape;
		this.delimiter = delimiter.charAt(0);

		// Only CR, LF or CRLF are accepted; any other separator throws IWException. The separator
		// is not passed to the CSVFormat.
		if (!(recordSeparator.equals(FlatfileConstants.CR) || recordSeparator.equals(FlatfileConstants.LF) || recordSeparator
				.equals(FlatfileConstants.CRLF))) {
			throw new IWException("record separator" + recordSeparator + "is not supported with commons parser");
		}

		CSVFormat format = CSVFormat.DEFAULT;
		// Empty lines are skipped. Because only charAt(0) is used, a delimiter such as "||"
		// becomes '|', and an empty string throws StringIndexOutOfBoundsException.
		format = format.withQuote(quote).withEscape(escape).withIgnoreEmptyLines(true).withDelimiter(delimiter.charAt(0));
		try {
			this.parser = new CSVParser(new InputStreamReader(in, encoding), format);
		} catch (IOException e) {
			throw new IWException(e);
		}
	}

	/**
	 * Each call reads and stores one record, so a record is consumed even if next is never called.
	 * Commons CSV signals the end with a NoSuchElementException carrying the message checked here,
	 * and that becomes false; the exception with any other message is rethrown wrapped in
	 * IWException.
	 */
	@Override
	public boolean hasNext() {
		try {
			this.current = parser.iterator().next();
		} catch (NoSuchElementException ex) {
			if (ex.getMessage().equals("No more CSV records available")) {
				return false;
			}
			throw new IWException(ex);
		}
		return true;
	}

	@Override
	public Iterator<String> next() {
		return current.iterator();
	}

	@Override
	public void close() {
		try {
			parser.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public Class<?> getParserClass() {
		return CSVParser.class;
	}

}
