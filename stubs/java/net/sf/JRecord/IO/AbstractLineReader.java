package net.sf.JRecord.IO;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import net.sf.JRecord.Details.AbstractLine;
import net.sf.JRecord.Details.LayoutDetail;

/*
 * Stands in for JRecord's net.sf.JRecord.IO.AbstractLineReader (not on Maven Central): reads the
 * records of a file one at a time. File organizations: 1 and 9 are text lines (LF or CRLF ends a
 * record), 4 is variable blocked (a 4-byte RDW holding the big-endian length, itself included,
 * before each record), any other value is fixed length, the layout's record length. read()
 * returns null at the end of the data; a short last fixed-length record is returned as it is.
 */
public class AbstractLineReader {

	private final LayoutDetail layout;
	private final DataInputStream in;
	private final int fileOrganization;

	public AbstractLineReader(LayoutDetail layout, InputStream in, int fileOrganization) {
		this.layout = layout;
		this.in = new DataInputStream(in);
		this.fileOrganization = fileOrganization;
	}

	public AbstractLine read() throws IOException {
		byte[] data;
		if (fileOrganization == 1 || fileOrganization == 9) {
			data = readLine();
		} else if (fileOrganization == 4) {
			int length;
			try {
				length = in.readUnsignedShort();
			} catch (EOFException e) {
				return null;
			}
			in.readUnsignedShort();
			data = new byte[length - 4];
			in.readFully(data);
		} else {
			data = new byte[layout.getMaximumRecordLength()];
			int read = in.readNBytes(data, 0, data.length);
			if (read == 0) {
				return null;
			}
			if (read < data.length) {
				data = java.util.Arrays.copyOf(data, read);
			}
		}
		return data == null ? null : new AbstractLine(layout, data);
	}

	private byte[] readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			line.write(b);
		}
		if (b == -1 && line.size() == 0) {
			return null;
		}
		byte[] data = line.toByteArray();
		return data.length > 0 && data[data.length - 1] == '\r' ? java.util.Arrays.copyOf(data, data.length - 1) : data;
	}

	public void close() throws IOException {
		in.close();
	}
}
